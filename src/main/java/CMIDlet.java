/*
 * MIDlet entry point: the constructor stores itself in instance, startApp creates the shared
 * SoccerCanvas on first start and calls start2 each time, and pause and destroy only report the
 * change.
 */
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    public static CMIDlet instance;

    public static long buildStamp = 1376913256L;

    public CMIDlet()
    {
        System.gc();
        instance = this;
    }

    public void startApp()
    {
        if(SoccerCanvas.instance == null)
            SoccerCanvas.instance = new SoccerCanvas();
        SoccerCanvas.instance.start2();
    }

    public void pauseApp()
    {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
