/*
 * MIDlet entry point that builds the single Game and Display and publishes them in static fields
 * for the rest of the program; startApp starts the game, pauseApp clears key input, and destroyApp
 * stops sound and releases the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    final long protectNum = -5493557086030939450L;

    public static GameMidlet Instance_Midlet;
    public static Game Instance_Game;
    public static Display Instance_Display;
    /**
     * Volatile so other threads reading the flag see pauseApp's write.
     */
    public static volatile boolean bSuspended = true;

    public GameMidlet() {
        Instance_Midlet = this;
        Instance_Game = new Game();
        Instance_Display = Display.getDisplay(this);
    }

    @Override
    public void startApp() {
        if (Instance_Game != null) {
            Instance_Game.start();
        }
    }

    @Override
    public void pauseApp() {
        bSuspended = true;
        // Zeroing every key field drops input held at pause time.
        Instance_Game.currentKey = 0;
        Instance_Game.pressedKey = 0;
        Instance_Game.releasedKey = 0;
        Instance_Game.m_keys = 0;
        notifyPaused();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        Instance_Game.StopSound();
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        notifyDestroyed();
    }
   

}
