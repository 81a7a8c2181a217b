import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: a headless MicroEmulator device, the game started as CMIDlet starts it, and its loop
 * stopped so that a test drives the ticks and keys itself.
 */
public class GameHarness {
    /**
     * The device is static in DeviceFactory, so it is built once and shared by every test in the
     * JVM.
     */
    static boolean deviceReady;
    static Image frame;

    public static synchronized void device() throws Exception {
        if (deviceReady) {
            return;
        }
        // Set before any AWT-backed device class loads, so the emulator runs without a display.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Game resources are read from the test classpath.
            public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, GameHarness.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        deviceReady = true;
    }

    /**
     * Starts a fresh game through CMIDlet.startApp and stops its loop thread.
     */
    public static SoccerCanvas start() throws Exception {
        device();
        // These are static and would carry over from the previous test. The fixed seed makes
        // random outcomes such as fouls repeat on every run.
        SoccerCanvas.instance = null;
        SoccerCanvas.random = new Random(7);
        SoccerCanvas.penaltyShootout = false;
        MIDlet midlet = new CMIDlet();
        // Set before startApp so that Display lookups made while starting resolve to this MIDlet.
        MIDletBridge.setCurrentMIDlet(midlet);
        ((CMIDlet) midlet).startApp();
        SoccerCanvas canvas = SoccerCanvas.instance;
        // Clearing the thread stops the game loop. The sleep gives it time to exit before the test
        // drives ticks itself.
        canvas.thread = null;
        Thread.sleep(100);
        return canvas;
    }

    /** Starts a game and runs it past the kick-off scene into open play. */
    public static SoccerCanvas startInOpenPlay() throws Exception {
        SoccerCanvas canvas = start();
        ticks(canvas, 61);
        // Forces open play once the kick-off scene has run.
        canvas.setMode((byte) 4);
        return canvas;
    }

    /** Runs n ticks of the game loop: the update, then the draw that advances the animations. */
    public static void ticks(SoccerCanvas canvas, int n) {
        if (frame == null) {
            // Built once and reused, because the draw is needed only for the animation state it
            // advances.
            frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
        }
        for (int i = 0; i < n; i++) {
            canvas.tick();
            canvas.draw(frame.getGraphics());
        }
    }

    /** Holds the keys for n ticks through the canvas's own key events, then lets them go. */
    public static void hold(SoccerCanvas canvas, int keyCode, int n) {
        canvas.keyPressed(keyCode);
        ticks(canvas, n);
        // The key is released only after all n ticks, so it reads as held throughout.
        canvas.keyReleased(keyCode);
    }

    public static void press(SoccerCanvas canvas, int keyCode) {
        hold(canvas, keyCode, 1);
    }
}
