package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that hosts GameScreen: it loads the game, runs the frame loop, passes keys
 * and touches on, draws the help and about screens and the soft key labels, and keeps the shared
 * key state: the queue of move nibbles that the player's unit takes its moves from.
 */
public class KeyState extends Canvas implements Runnable {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /** Move nibbles, the newest in the low nibble: 2 up, 8 down, 5 attack, 6 forward, 4 back. */
    public static int pendingKeys;
    public static boolean facingLeft;
    /** The move history kept from frame to frame: the newest move and the one before it. */
    public static int moveMask = 0xFF;
    public String title;
    public int[] volumes = new int[2];
    public TextData textData;
    public int lineCount;
    public int pageCount;
    public int pageIndex;
    public GameScreen game;
    private GameMIDlet midlet;
    /** Touch regions, five ints each: key id, x, y, width, height. */
    private int[] regions = new int[5 * 16];
    private int regionCount;
    private int heldKey;
    private int heldFrames;
    private boolean running = true;

    public KeyState(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        this.title = midlet.getAppProperty("MIDlet-Version");
        this.game = new GameScreen(this);
        this.game.loadResources();
        this.game.loadFrameSet();
        this.game.setNextScene(0);
    }

    public void run() {
        while (this.running) {
            step();
            repaint();
            serviceRepaints();
            // Sleeps 70 ms after each frame on top of the work, so the game runs at most about 14
            // frames a second.
            sleep(70L);
        }
    }

    /** One frame: the scene change, the scene's update and the key held down. */
    public synchronized void step() {
        this.game.changeScene();
        this.game.updateFrame();
        if (this.heldKey != 0) {
            // The repeat count is 1 in the first frame after the press.
            this.game.handleSceneKey(this.heldKey, ++this.heldFrames);
        }
    }

    protected synchronized void paint(Graphics g) {
        this.game.paint(g);
    }

    protected synchronized void keyPressed(int key) {
        this.heldKey = key;
        this.heldFrames = 0;
        handleKey(key);
        this.game.handleKeyInput(key);
    }

    protected synchronized void keyReleased(int key) {
        this.heldKey = 0;
        this.game.handleKeyRelease(key);
    }

    protected synchronized void pointerPressed(int x, int y) {
        // The newest region on top wins.
        for (int i = (this.regionCount - 1) * 5; i >= 0; i -= 5) {
            if (x >= this.regions[i + 1] && y >= this.regions[i + 2] && x < this.regions[i + 1] + this.regions[i + 3] && y < this.regions[i + 2] + this.regions[i + 4]) {
                keyPressed(this.regions[i]);
                return;
            }
        }
    }

    protected synchronized void pointerReleased(int x, int y) {
        // Releases the held key even if it came from a phone key rather than a touch.
        if (this.heldKey != 0) {
            keyReleased(this.heldKey);
        }
    }

    /** Clears the touch regions: each scene registers its own. */
    public void prepareScene() {
        this.regionCount = 0;
    }

    /** A touch region that sends id as a key press; adding it again moves it. */
    public void addTouchRegion(int id, int x, int y, int w, int h) {
        // Holds at most 16 distinct ids. A repeated id overwrites its own slot rather than adding
        // one.
        int i = 0;
        while (i < this.regionCount * 5 && this.regions[i] != id) {
            i += 5;
        }
        if (i == this.regionCount * 5) {
            this.regionCount++;
        }
        this.regions[i] = id;
        this.regions[i + 1] = x;
        this.regions[i + 2] = y;
        this.regions[i + 3] = w;
        this.regions[i + 4] = h;
    }

    /** The label of the left soft key. */
    public void drawLeftText(Graphics g, String text, int mode) {
        g.setColor(0);
        // Positions assume a 240 by 320 screen.
        g.drawString(text, 3, 320 - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** The label of the right soft key. */
    public void drawRightText(Graphics g, String text, int mode) {
        g.setColor(0);
        g.drawString(text, 240 - 3, 320 - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** The about screen: the title and its version. */
    public void drawAbout(Graphics g) {
        this.game.fillScreen(g, 15254123);
        this.game.drawTitleBar(g, 40);
        g.drawString("关  于", 120, 40, Graphics.TOP | Graphics.HCENTER);
        g.drawString(this.title, 120, 140, Graphics.TOP | Graphics.HCENTER);
        drawSoftBar(g);
    }

    /** The help screen: page pageIndex of textData, 13 lines a page. */
    public void drawHelp(Graphics g) {
        this.game.fillScreen(g, 15254123);
        this.game.drawTitleBar(g, 6);
        g.drawString("游戏说明 " + (this.pageIndex + 1) + "/" + this.pageCount, 120, 6, Graphics.TOP | Graphics.HCENTER);
        // A last page shows only the remaining lines. With 24 lines, page 2 shows 11.
        for (int i = 0; i < 13 && this.pageIndex * 13 + i < this.lineCount; i++) {
            g.drawString(this.textData.stringAt(this.pageIndex * 13 + i), 8, 38 + i * 19, Graphics.TOP | Graphics.LEFT);
        }
        drawSoftBar(g);
    }

    private void drawSoftBar(Graphics g) {
        g.setColor(15783441);
        g.fillRect(0, 320 - 22 - 3, 240, 25);
        drawRightText(g, "返回", 0);
    }

    public void exitGame() {
        this.running = false;
        this.midlet.exitGame();
    }

    /** Queues the move of a digit key (phone key or touch keypad); 4 and 6 turn round when facing left. */
    public static void handleKey(int key) {
        int move = key - KEY_NUM0;
        if (move != 2 && move != 4 && move != 5 && move != 6 && move != 8) {
            return;
        }
        if (facingLeft && (move == 4 || move == 6)) {
            // 10 - move swaps 4 and 6, so 6 always means forward in the direction the player
            // faces.
            move = 10 - move;
        }
        pendingKeys &= moveMask;
        // Shifts only when the low nibble is taken, so after reset the first move is not preceded
        // by an empty nibble.
        if ((pendingKeys & 15) != 0) {
            pendingKeys <<= 4;
        }
        pendingKeys |= move;
    }

    public static void reset() {
        pendingKeys = 0;
        facingLeft = false;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
