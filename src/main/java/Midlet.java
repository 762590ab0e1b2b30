/*
 * Entry point that builds a version label from the MIDlet-Version property and creates and starts
 * a single GameCanvas, passing itself in.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    public String versionLabel = "1.0.0";
    public GameCanvas engine = null;

    public Midlet() { }

    public void startApp() {

        try {
            String versionValue;
            // If the property is absent or the lookup throws, the label keeps its default value.
            if ((versionValue = getAppProperty("MIDlet-Version")) != null) {
                versionLabel = "V. " + versionValue;
            }
        }
        catch (Exception e){ }

        // startApp runs again after each resume, so the null check keeps one engine.
        if (engine==null)
        {
            engine = new GameCanvas();
            engine.start(this);
        }
    }
    public void pauseApp() { }
    public void destroyApp(boolean unconditional) { }
}
