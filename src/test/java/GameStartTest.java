/*
 * Starts a game through GameHarness and checks that its resources loaded, that each kit's colour
 * went into its player image, and that a drawn frame shows the pitch and both teams.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game starts as CMIDlet starts it, loads its resources and draws the pitch and both kits. */
public class GameStartTest {

    /**
     * getRGB returns ARGB, so the alpha byte is masked off to compare plain RGB values.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startLoadsResourcesAndDrawsPitchAndKits() throws Exception {
        SoccerCanvas canvas = GameHarness.start();
        assertNull(SoccerCanvas.errorMessage);
        for (int kind : new int[] {0, 1, 2, 3, 5, 6}) {
            assertNotNull("sheet for kind " + kind, SoccerCanvas.tilesets[kind]);
        }
        assertNotSame(SoccerCanvas.leftKeeper, SoccerCanvas.rightKeeper);
        assertTrue(SoccerCanvas.rightKeeper.flipFlags[0]);
        // The ternary turns a home player 0 without role 0 into -1, failing the check.
        assertEquals(10, SoccerCanvas.homePlayers[0].role == 0 ? SoccerCanvas.homePlayers[0].formation[8] : -1);
        // Shirts (PNG index 8, row 4) take the kit's first colour: red at home, blue away.
        assertEquals(0xd02020, pixel(Tileset.playerImages[0], 3, 4));
        assertEquals(0x2030d0, pixel(Tileset.playerImages[1], 3, 4));

        Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
        GameHarness.ticks(canvas, 60);
        canvas.draw(frame.getGraphics());
        // The 128 by 140 pitch view is centred in the canvas, so its top-left corner is half the
        // spare width and height in.
        int left = (canvas.getWidth() - 128) / 2;
        int top = (canvas.getHeight() - 140) / 2;
        assertEquals(0x288c28, pixel(frame, left + 5, top + 100));
        int reds = 0;
        int blues = 0;
        // Only the top 116 rows of the view are scanned, counting pixels in the exact red and blue
        // kit colours.
        for (int y = top; y < top + 116; y++) {
            for (int x = left; x < left + 128; x++) {
                reds += pixel(frame, x, y) == 0xd02020 ? 1 : 0;
                blues += pixel(frame, x, y) == 0x2030d0 ? 1 : 0;
            }
        }
        assertTrue("home players drawn", reds > 0);
        assertTrue("away players drawn", blues > 0);
    }
}
