/*
 * Starts and ends the game as a MIDlet: startApp builds the canvas once per instance and shows it
 * on every start or resume, and clearing running stops the loops that poll it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CGame extends MIDlet {
    static CGame midlet;
    static MainCanvas canvas;
    static boolean running;
    static boolean soundOn;
    static Music music;

    protected void startApp() {
        if( midlet != this ) {
            midlet = this;
            running = true;
            canvas = new MainCanvas();
        }
        Display.getDisplay( this ).setCurrent( canvas );
    }

    protected void pauseApp() {
        MainCanvas.suspend();
    }

    protected void destroyApp( boolean unconditional ) {
        running = false;
    }

    static void init() {
        soundOn = true;
        // Music registers CGame.canvas as its listener, so init must run after startApp has built
        // the canvas.
        music = new Music( "/music.mid" );
        music.refresh();
    }

    static void quit() {
        // notifyDestroyed does not call destroyApp, so quit calls it first to clear running.
        midlet.destroyApp( true );
        midlet.notifyDestroyed();
    }
}
