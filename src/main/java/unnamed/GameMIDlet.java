package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the KeyState canvas, which hosts the game and runs its frame loop.
 */
public class GameMIDlet extends MIDlet {
    KeyState canvas;

    protected void startApp() {
        // startApp runs again after every pause. Only the first call builds the canvas and starts
        // its frame thread.
        if (this.canvas == null) {
            this.canvas = new KeyState(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {
        // Leaving the game during a level opens the option menu.
        if (this.canvas.game.sceneId == 10) {
            this.canvas.game.setNextScene(20);
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
