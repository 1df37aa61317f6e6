/*
 * Runs a scene-based game front end on a fixed 240x320 screen. sceneId picks which branch of
 * handleKeyInput, updateFrame and paint runs. Scene changes are only requested through
 * setNextScene and take effect in changeScene, which also does each scene's setup such as images,
 * touch regions and story steps. The story is a byte script whose entries pack a target scene and
 * a chapter: a fade-out scene hands over to a wipe-in scene that steps the script and then opens
 * the level, text panel or sub scene. loadResources must run before any scene that uses stage,
 * subScene, audio or the archives.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
     * Current scene, -1 until the first changeScene; it selects the branch taken by input
     * handling, updateFrame, paint and changeScene.
     */
    public int sceneId;
    /**
     * Pending scene request, -1 when there is none; a later request in the same frame replaces an
     * earlier one, and none takes effect before changeScene runs.
     */
    public int nextSceneId;
    /**
     * Reset to 0 on every scene change; scene 0 cycles it through 0..7 in updateFrame, while
     * scenes 17 and 18 count it up in paint to drive their 16-step wipes.
     */
    public int frameCounter;
    public Sound audio;
    public int phase;
    /**
     * Selected item of the main menu (0..3) or the option menu (0..2); it is reset to 0 when
     * either scene opens.
     */
    private int menuIndex;
    public int transitionOffset;
    private KeyState host;
    public Level stage;
    private static Random random;
    public ResourceArchive resources;
    /**
     * Four 4-character labels read at offset menuIndex*4; the slice at offset 12 is the
     * alternative text for item 1, used when the sound volume is 0.
     */
    private String optionLabels;
    /**
     * Four 4-character labels; its length divided by 4 gives the main menu item count.
     */
    private String menuLabels;
    private final int levelCount;
    public ResourceArchive storyResources;
    public byte[] unitPalettes;
    public byte[] kindPalettes;
    public LevelData[] sprites;
    public byte[] gridMap;
    /**
     * Read as 3-character slices at scriptPos*3, so it needs at least three characters for each
     * script entry.
     */
    private String stepTitles;
    public Image mapImage;
    public Image groundImage;
    public Image cutsceneImage;
    public Image footerImage;
    /**
     * Per-button layout for the ten touch regions registered when the level scene opens; index i
     * pairs with key code KEY_NUM0 + i, and all four tables must keep ten entries.
     */
    private static final int[] keypadLefts = {212, 131, 43, 199, 9, 150, 77, 115, 43, 131};
    private static final int[] keypadTops = {152, 204, 204, 204, 238, 238, 238, 272, 272, 272};
    private static final int[] keypadWidths = {25, 32, 32, 32, 32, 52, 32, 16, 32, 16};
    private static final int[] keypadHeights = {25, 32, 32, 32, 32, 52, 32, 32, 32, 32};
    /**
     * Index of the current story step; -1 before the first step so that advanceScript lands on
     * entry 0.
     */
    private byte scriptPos;
    /**
     * Story steps in order; the low nibble of each byte is the scene to enter (10, 11 and 12 are
     * handled), and the high nibble is a chapter number that the entry formulas reduce by 1.
     */
    private byte[] script;
    private TextData currentText;
    /**
     * Text panel cursor: charColumn counts columns from the right, charRow counts characters down
     * a column; both stay below columnLimit and rowLimit (8).
     */
    private int charColumn;
    private int charRow;
    private int columnLimit;
    private int rowLimit;
    /**
     * Index of the TextData string being revealed; each string supplies one column of the panel.
     */
    private int charIndex;
    /**
     * Paces the text reveal; drawTextPanel masks it each call so that only calls where it is 0
     * draw a character.
     */
    private int blinkTimer;
    private boolean textFinished;
    public SubScene subScene;

    /**
     * Seeds the static generator from the clock; because random is static, each new instance
     * reseeds the one shared generator.
     */
    public GameScreen(KeyState host) {
        this.optionLabels = "继续游戏音效 开退出游戏音效 关";
        this.menuLabels = "开始游戏游戏说明关  于退出游戏";
        this.levelCount = 4;
        this.nextSceneId = -1;
        this.gridMap = new byte[]{-1, -1, -1, -1, -1, -1, 0, 1, -1, -1, -1, 2};
        this.stepTitles = "   第一幕   第二幕   第三幕   最终幕         ";
        this.scriptPos = -1;
        this.script = new byte[]{27, 28, 26, 44, 58, 60, 59, 42, 43};
        this.columnLimit = 8;
        this.rowLimit = 8;
        this.host = host;
        KeyState.reset();
        this.sceneId = -1;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Returns a value from min to max inclusive: for min 3 and max 5 it gives abs(nextInt()) % 3 +
     * 3, so 3, 4 or 5. The constructor must have run first to create random.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % ((max - min) + 1) + min;
    }


    /**
     * Reads archive 'r' strictly in entry order: six images, five LevelData blocks, two palette
     * tables sized by entrySize, then the help text. Each readImage or getStream call moves the
     * archive cursor by one entry, so reordering these reads shifts every later one. Entries 0..2
     * stay in the archive's memory buffer for the later loadImage(2).
     */
    public void loadResources() {
        this.stage = new Level(this);
        this.subScene = new SubScene(this);
        this.sprites = new LevelData[5];
        this.kindPalettes = new byte[4];
        this.host.title = "暗黑破坏神之游侠传 " + this.host.title;
        this.host.volumes[0] = 9;
        this.host.volumes[1] = 1;

        this.resources = new ResourceArchive('r', 3, 0);
        this.stage.blinkImage = this.resources.readImage();
        this.groundImage = this.resources.readImage();
        this.stage.hudIcon = this.resources.readImage();
        this.footerImage = this.resources.readImage();
        this.stage.gaugeImage = this.resources.readImage();
        this.cutsceneImage = this.resources.readImage();
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i] = new LevelData(this.resources.getStream());
        }
        this.stage.resetPlayer();
        try {
            // Each table is sized to the current entry, and readFully leaves the stream at the
            // next one; a failed read is ignored and leaves a table partly filled.
            this.stage.playerPalettes = new byte[this.resources.entrySize()];
            this.resources.getStream().readFully(this.stage.playerPalettes);
            this.unitPalettes = new byte[this.resources.entrySize()];
            this.resources.getStream().readFully(this.unitPalettes);
        } catch (Exception e) {
        }
        this.host.textData = new TextData(this.resources.getStream());
        this.host.lineCount = this.host.textData.length;
        // 13 lines per help page
        this.host.pageCount = this.host.lineCount / 13;
        // Rounds up: 27 lines give 2 full pages plus one page for the leftover line, 3 in all.
        if (this.host.lineCount % 13 != 0) {
            this.host.pageCount++;
        }
        this.resources.close();
        // Only the header of the story archive is read here; with start 0 nothing is buffered, and
        // later reads reopen the archive through openEntry.
        this.storyResources = new ResourceArchive('m', 0, 0);
        this.storyResources.close();
        this.audio = new Sound(1);
    }

    /**
     * Buffers the first 131 entries of archive 'a' in memory with a 60-slot image cache; the
     * stream can be closed because images are later decoded from that buffer.
     */
    public void loadFrameSet() {
        this.stage.frameSet = new ResourceArchive('a', 131, 60);
        this.stage.frameSet.close();
    }

    /**
     * Any clip the caller had set is replaced by the full screen after this call.
     */
    public static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // Draws the width x height part of the image at srcX, srcY to x, y; the clip is then
        // restored to the full 240x320 screen.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * For value 2 and limit 3, wrap gives 0, while no wrap clamps the result to 2.
     */
    public static int wrapIncrement(int value, int limit, boolean wrap) {
        int value2 = value + 1;
        if (value2 >= limit) {
            return wrap ? 0 : limit - 1;
        }
        return value2;
    }

    /**
     * For value 0, wrap gives limit - 1, while no wrap keeps the result at 0.
     */
    public static int wrapDecrement(int value, int limit, boolean wrap) {
        int value2 = value - 1;
        if (value2 < 0) {
            return wrap ? limit - 1 : 0;
        }
        return value2;
    }

    /**
     * Key -7 always resumes the level scene (10). The select keys act on menuIndex: 0 resumes, 1
     * switches Sound.volume between 0 and 255, and 2 opens the exit prompt (21). Left and right
     * cycle the three items with wrap.
     */
    private void handleOptionKey(int key) {
        if (key == -7) {
            setNextScene(10);
            return;
        }
        switch (key) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (this.menuIndex) {
                    case 0:
                        setNextScene(10);
                        return;
                    case 1:
                        Sound.volume = Sound.volume != 0 ? 0 : 255;
                        return;
                    case 2:
                        setNextScene(21);
                        return;
                    default:
                        return;
                }
            case -4:
            case Canvas.KEY_NUM6:
                this.menuIndex = wrapIncrement(this.menuIndex, 3, true);
                return;
            case -3:
            case Canvas.KEY_NUM4:
                this.menuIndex = wrapDecrement(this.menuIndex, 3, true);
                return;
            default:
                return;
        }
    }

    /**
     * Key codes and the touch ids of buttons 1..4 lead to the same four actions: new story, help
     * (4), about (3) and exit. Touch ids act at once, whatever menuIndex holds.
     */
    private void handleMainMenuKey(int key) {
        switch (key) {
            case -6:
            case Canvas.KEY_NUM5:
                switch (this.menuIndex) {
                    case 0:
                        resetStory();
                        return;
                    case 1:
                        setNextScene(4);
                        return;
                    case 2:
                        setNextScene(3);
                        return;
                    case 3:
                        this.host.exitGame();
                        return;
                    default:
                        return;
                }
            case -2:
            case Canvas.KEY_NUM8:
                // With 16 label characters the item count is 4, so index 3 wraps to 0.
                this.menuIndex = wrapIncrement(this.menuIndex, this.menuLabels.length() / 4, true);
                return;
            case -1:
            case Canvas.KEY_NUM2:
                this.menuIndex = wrapDecrement(this.menuIndex, this.menuLabels.length() / 4, true);
                return;
            // touch regions registered by drawMenuButtons (34832 | button)
            case 34833:
                resetStory();
                return;
            case 34834:
                setNextScene(4);
                return;
            case 34835:
                setNextScene(3);
                return;
            case 34836:
                this.host.exitGame();
                return;
            default:
                return;
        }
    }

    /**
     * Only scene 10 passes the four direction digit keys on to KeyState.handleKey; heldFrames is
     * not read.
     */
    public void handleSceneKey(int key, int heldFrames) {
        switch (this.sceneId) {
            case 10:
                switch (key) {
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8:
                        KeyState.handleKey(key);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public void handleKeyRelease(int key) {
        switch (this.sceneId) {
        }
    }

    /**
     * Cases that return end handling here; scenes 11 and 12 break instead, so they also reach the
     * -7 check below.
     */
    public void handleKeyInput(int key) {
        switch (this.sceneId) {
            case 0:
                // Any key except 268435455 leaves this scene for the main menu.
                if (key != 268435455) {
                    setNextScene(1);
                }
                return;
            case 1:
                handleMainMenuKey(key);
                return;
            case 3:
                switch (key) {
                    case -7:
                        setNextScene(1);
                        return;
                    default:
                        return;
                }
            case 4:
                handleHelpKey(key);
                return;
            case 10:
                this.stage.onKey(key);
                return;
            case 11:
                // The select keys only continue once the whole text has been shown; before that
                // only -7 leaves.
                if (this.textFinished) {
                    switch (key) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            setNextScene(18);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 12:
                break;
            case 19:
                switch (key) {
                    case -7:
                        setNextScene(1);
                        return;
                    default:
                        return;
                }
            case 20:
                handleOptionKey(key);
                return;
            case 21:
                switch (key) {
                    case -7:
                        setNextScene(1);
                        return;
                    case -6:
                        setNextScene(10);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
        // text and sub scenes can always be skipped with the right soft key
        if (key == -7) {
            setNextScene(18);
        }
    }

    /**
     * Only scenes 0 and 10 update per frame; the wipe scenes advance their counters in paint.
     */
    public void updateFrame() {
        switch (this.sceneId) {
            case 0:
                this.frameCounter++;
                // The mask keeps the counter in 0..7, so paint shows the prompt during 4 frames of
                // every 8.
                this.frameCounter &= 7;
                return;
            case 10:
                this.stage.update();
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing without a request, so each scene's setup runs once per entry. It prepares the
     * host, makes the request current, clears it, and resets frameCounter and phase before the
     * setup.
     */
    public void changeScene() {
        if (this.nextSceneId < 0) {
            return;
        }
        this.host.prepareScene();
        this.sceneId = this.nextSceneId;
        this.nextSceneId = -1;
        this.frameCounter = 0;
        this.phase = 0;
        switch (this.sceneId) {
            case 0:
                this.resources.loadImage(2);
                this.audio.start();
                KeyState.sleep(50L);
                // One touch region with id 144 covering the whole 240x320 screen.
                this.host.addTouchRegion(144, 0, 0, 240, 320);
                return;
            case 1:
                this.menuIndex = 0;
                Sound.stop();
                KeyState.reset();
                this.resources.loadImage(2);
                return;
            case 4:
                this.host.pageIndex = 0;
                return;
            case 10:
                // One region per digit key 0..9 from the four layout tables; digit 5, for example,
                // gets a 52x52 box at 150,238.
                for (int i = 0; i <= 9; i++) {
                    this.host.addTouchRegion(Canvas.KEY_NUM0 + i, keypadLefts[i], keypadTops[i], keypadWidths[i], keypadHeights[i]);
                }
                // A 38x28 region in the top-right corner, from x 202.
                this.host.addTouchRegion(39321, 240 - 38, 0, 38, 28);
                return;
            case 17:
                // each script entry holds the scene in its low nibble and the chapter in its high nibble
                advanceScript();
                // For example, an entry with high nibble 2 and low nibble 12 makes the sub scene
                // load story entry 3 + (2 - 1) * 2 = 5.
                switch (this.script[this.scriptPos] & 15) {
                    case 10:
                        this.resources.clearCache();
                        // The image cache is cleared before the step starts, so cached images from
                        // the previous step are dropped.
                        this.stage.startLevel(this.script[this.scriptPos] >> 4);
                        return;
                    case 11:
                        this.resources.clearCache();
                        resetTextState();
                        return;
                    case 12:
                        this.resources.clearCache();
                        this.subScene.load(this.storyResources.openEntry(3 + (((this.script[this.scriptPos] >> 4) - 1) * 2)));
                        // A full power gauge (102400) for the HUD of the sub scene.
                        this.stage.player.power = 102400;
                        this.storyResources.close();
                        return;
                    default:
                        return;
                }
            case 20:
                this.menuIndex = 0;
                int y = 107;
                // Left, right and select regions for the option menu, using the key codes of the
                // digits 4, 6 and 5 as ids.
                this.host.addTouchRegion(Canvas.KEY_NUM4, 0, y, 28, 28);
                this.host.addTouchRegion(Canvas.KEY_NUM6, 240 - 28, y, 28, 28);
                this.host.addTouchRegion(Canvas.KEY_NUM5, 70, y, 100, 28);
                return;
            default:
                return;
        }
    }

    public void setNextScene(int scene) {
        this.nextSceneId = scene;
    }

    public void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Besides drawing, scenes 12, 17 and 18 request scene changes from here, and scenes 17 and 18
     * advance frameCounter once per paint, so their timing follows the paint rate.
     */
    public void paint(Graphics g) {
        g.setFont(KeyState.font);
        switch (this.sceneId) {
            case 0:
                g.drawImage(this.resources.currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (this.frameCounter < 4) {
                    // black outline, then the white prompt on top
                    g.setColor(0);
                    g.drawString("按任意键开始", (240 >> 1) - 1, 253, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("按任意键开始", (240 >> 1) + 1, 253, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("按任意键开始", 240 >> 1, 254, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("按任意键开始", 240 >> 1, 252, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(16777215);
                    g.drawString("按任意键开始", 240 >> 1, 253, Graphics.TOP | Graphics.HCENTER);
                }
                g.setColor(0);
                g.drawString("游戏乐园", (240 >> 1) + 1, 320 - 22 + 1, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("www.publisher.example", (240 >> 1) + 1, 320, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString("游戏乐园", 240 >> 1, 320 - 22, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("www.publisher.example", 240 >> 1, 320 - 1, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            case 1:
                g.drawImage(this.resources.currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMainMenu(g);
                return;
            case 3:
                this.host.drawAbout(g);
                return;
            case 4:
                this.host.drawHelp(g);
                return;
            case 10:
                this.stage.render(g);
                g.drawImage(this.footerImage, 0, 180, Graphics.TOP | Graphics.LEFT);
                return;
            case 11:
                drawTextPanel(g);
                return;
            case 12:
                drawSubScene(g);
                g.drawImage(this.footerImage, 0, 180, Graphics.TOP | Graphics.LEFT);
                g.setColor(15783441);
                g.fillRect(0, 320 - 22 - 3, 240, 25);
                drawRightLabel(g, "跳过", 0);
                return;
            case 17:
                // First draws a still of the step being entered: the level background and HUD, the
                // text panel colors, or the sub scene overlay. The wipe then covers it.
                switch (this.script[this.scriptPos] & 15) {
                    case 10:
                        this.stage.drawBackground(g);
                        this.stage.drawHud(g);
                        g.drawImage(this.footerImage, 0, 180, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 11:
                        g.setColor(12948480);
                        g.fillRect(0, 0, 240, 69);
                        g.fillRect(0, 251, 240, 69);
                        g.setColor(15254123);
                        g.fillRect(0, 69, 240, 182);
                        break;
                    case 12:
                        this.subScene.drawOverlay(g);
                        this.stage.drawHud(g);
                        g.drawImage(this.footerImage, 0, 180, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                g.setColor(0);
                // The black cover runs from x = frameCounter*16 to the right edge: 240 wide at
                // frame 0 and 0 wide at frame 15. The counter then reaches 16, which requests the
                // step's own scene.
                g.fillRect(this.frameCounter << 4, 0, 240 - (this.frameCounter << 4), 320);
                this.frameCounter++;
                if (this.frameCounter > 15) {
                    setNextScene(this.script[this.scriptPos] & 15);
                }
                g.setColor(16777215);
                // Title of the current step: characters scriptPos*3 to scriptPos*3+2 of
                // stepTitles, centered at x 120.
                g.drawSubstring(this.stepTitles, this.scriptPos * 3, 3, 120, 40, Graphics.TOP | Graphics.HCENTER);
                return;
            case 18:
                g.setColor(0);
                // The black band grows from the left by 16 pixels per paint and covers the full
                // width at frameCounter 15.
                g.fillRect(0, 0, this.frameCounter << 4, 320);
                this.frameCounter++;
                if (this.frameCounter > 15) {
                    // After the last script entry the story returns to the main menu; otherwise
                    // scene 17 takes the next step.
                    if (this.scriptPos + 1 >= this.script.length) {
                        setNextScene(1);
                        return;
                    } else {
                        setNextScene(17);
                        return;
                    }
                }
                return;
            case 19:
                drawTitleBar(g, 40);
                g.setColor(0);
                g.drawString("游  戏  结  束", 120, 40, Graphics.TOP | Graphics.HCENTER);
                g.setColor(15783441);
                g.fillRect(0, 320 - 22 - 3, 240, 25);
                drawRightLabel(g, "结束", 0);
                return;
            case 20:
                drawOptionMenu(g);
                return;
            case 21:
                drawTitleBar(g, 110);
                g.setColor(0);
                g.drawString("要退出游戏吗", 120, 110, Graphics.TOP | Graphics.HCENTER);
                g.setColor(15783441);
                g.fillRect(0, 320 - 22 - 3, 240, 25);
                drawRightLabel(g, "退出", 0);
                drawLeftLabel(g, "继续", 0);
                return;
            default:
                return;
        }
    }

    public void drawLeftLabel(Graphics g, String text, int mode) {
        this.host.drawLeftText(g, text, mode);
    }

    public void drawRightLabel(Graphics g, String text, int mode) {
        this.host.drawRightText(g, text, mode);
    }

    private void drawOptionMenu(Graphics g) {
        int top = 110;
        drawTitleBar(g, top);
        // Each option label is 4 characters long, so item i starts at offset i*4; item 1 switches
        // to offset 12 while muted.
        int substring = this.menuIndex << 2;
        switch (this.menuIndex) {
            case 1:
                substring = Sound.volume != 0 ? substring : 12;
                break;
        }
        g.drawSubstring(this.optionLabels, substring, 4, 240 >> 1, top, Graphics.TOP | Graphics.HCENTER);
        int bottom = top + 15;
        // left and right arrows
        g.drawLine(21, bottom, 21, bottom - 6);
        g.drawLine(20, bottom, 17, bottom - 3);
        g.drawLine(17, bottom - 3, 20, bottom - 6);
        g.drawLine(240 - 22, bottom, 240 - 22, bottom - 6);
        g.drawLine(240 - 21, bottom, 240 - 18, bottom - 3);
        g.drawLine(240 - 18, bottom - 3, 240 - 21, bottom - 6);
    }

    /**
     * Labels sit on buttons 1..4 of drawMenuButtons. Label k is centered at x 79 + 27k, the middle
     * of the 25-wide button that starts at 66 + 27k. Buttons 0 and 5 carry no label.
     */
    private void drawMainMenu(Graphics g) {
        int top = 320 - 104 - 2;
        drawMenuButtons(g, top);
        g.setColor(0);
        int x = 79;
        int firstRow = top + 8;
        // each label is written vertically, one character per row
        for (int label = 0; label < 4; label++) {
            int y = top + 8;
            for (int ch = 0; ch < 4; ch++) {
                g.drawSubstring(this.menuLabels, (label << 2) + ch, 1, x, y, Graphics.TOP | Graphics.HCENTER);
                y += 22;
            }
            x += 27;
        }
    }

    /**
     * Page moves clamp at the first and last page instead of wrapping; -7 returns to the main
     * menu.
     */
    private void handleHelpKey(int key) {
        if (key == -7) {
            setNextScene(1);
            return;
        }
        switch (key) {
            case -4:
            case Canvas.KEY_NUM6:
                this.host.pageIndex = wrapIncrement(this.host.pageIndex, this.host.pageCount, false);
                return;
            case -3:
            case Canvas.KEY_NUM4:
                this.host.pageIndex = wrapDecrement(this.host.pageIndex, this.host.pageCount, false);
                return;
            default:
                return;
        }
    }

    /**
     * Fills the box and draws two black lines near its top and two near its bottom. A touch region
     * with id 34832 | id is registered every time the button is drawn.
     */
    private void drawButtonFrame(Graphics g, int id, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawLine(x, y + 2, x + w - 1, y + 2);
        g.drawLine(x, y + 4, x + w - 1, y + 4);
        g.drawLine(x, y + h - 3, x + w - 1, y + h - 3);
        g.drawLine(x, y + h - 5, x + w - 1, y + h - 5);
        this.host.addTouchRegion(34832 | id, x, y, w, h);
    }

    /**
     * Six buttons, each 25 wide and 104 tall, at a 27-pixel pitch starting at x 39.
     */
    private void drawMenuButtons(Graphics g, int y) {
        for (int i = 0; i < 6; i++) {
            drawButtonFrame(g, i, (i * 27) + 39, y, 25, 104, 15783441);
        }
    }

    /**
     * Callers read script[scriptPos] right after this, so it must only be called while scriptPos +
     * 1 < script.length, which scene 18 checks before entering scene 17.
     */
    public void advanceScript() {
        this.scriptPos++;
    }

    /**
     * Loads story entry 9 + chapter - 1 as the text, so chapter 1 reads entry 9. The archive
     * stream is closed once TextData has read it, and the reveal cursor goes back to the first
     * character.
     */
    private void resetTextState() {
        this.currentText = null;
        this.currentText = new TextData(this.storyResources.openEntry(9 + ((this.script[this.scriptPos] >> 4) - 1)));
        this.storyResources.close();
        this.charColumn = 0;
        this.charRow = 0;
        this.charIndex = 0;
        this.textFinished = false;
        this.transitionOffset = -100;
    }

    /**
     * Once SubScene reports it is finished, the sub scene ends through the fade-out scene; until
     * then it is drawn with the HUD.
     */
    public void drawSubScene(Graphics g) {
        if (this.subScene.isFinished()) {
            setNextScene(18);
            return;
        }
        this.subScene.render(g);
        this.stage.drawHud(g);
    }

    /**
     * Shows at most one new character per call. At the start of a page the timer is masked to
     * 0..7, so that character waits for every 8th call and the middle band is repainted on that
     * call, clearing the old page. Mid-page the 0..1 mask gives one character every other call;
     * characters already shown are not redrawn here.
     */
    public void drawTextPanel(Graphics g) {
        g.setColor(12948480);
        g.fillRect(0, 0, 240, 69);
        g.fillRect(0, 251, 240, 69);
        this.blinkTimer++;
        if (this.charColumn == 0 && this.charRow == 0) {
            this.blinkTimer &= 7;
            if (this.blinkTimer == 0) {
                g.setColor(15254123);
                g.fillRect(0, 69, 240, 182);
            }
        } else {
            this.blinkTimer &= 1;
        }
        if (this.textFinished) {
            drawLeftLabel(g, "继续", 0);
            return;
        }
        drawRightLabel(g, "跳过", 0);
        if (this.blinkTimer > 0) {
            return;
        }
        // text runs in columns from right to left; shadow first, then the character
        g.setColor(12303291);
        // Draws character charRow of string charIndex. Column c is placed at x 220 - 22c, so the
        // eighth column (c = 7) lands at x 66; rows step down 22 pixels from y 72.
        g.drawSubstring(this.currentText.stringAt(this.charIndex), this.charRow, 1, 221 - this.charColumn * 22, 72 + this.charRow * 22, Graphics.TOP | Graphics.LEFT);
        g.setColor(10052358);
        g.drawSubstring(this.currentText.stringAt(this.charIndex), this.charRow, 1, 220 - this.charColumn * 22, 72 + this.charRow * 22, Graphics.TOP | Graphics.LEFT);
        this.charRow++;
        // After 8 characters the cursor moves to the next column and the next string.
        if (this.charRow >= this.rowLimit) {
            this.charRow = 0;
            this.charColumn++;
            this.charIndex++;
        }
        // Eight full columns fill the panel; the cursor goes back to the right-hand column, and
        // the next call starts a new page.
        if (this.charColumn >= this.columnLimit) {
            this.charRow = 0;
            this.charColumn = 0;
        }
        // Once every string has been shown the text is finished, and later calls only draw the
        // continue label.
        if (this.charIndex >= this.currentText.length) {
            this.charIndex = 0;
            this.textFinished = true;
        }
    }

    /**
     * Rewinds the script to before entry 0 and resets the stage's lives, score, state and
     * bonusFlags. It then opens the fade-out scene, which enters scene 17 for the first step.
     */
    private void resetStory() {
        this.scriptPos = -1;
        this.stage.lives = 2;
        this.stage.score = 0;
        this.stage.state = 1;
        this.stage.bonusFlags = 1;
        setNextScene(18);
    }

    /**
     * Draws a yellow bar 28 tall, starting 3 pixels above y, with black lines at y - 2 and y + 23,
     * to frame one line of text drawn at y.
     */
    public void drawTitleBar(Graphics g, int y) {
        g.setColor(16776960);
        g.fillRect(0, y - 3, 240, 28);
        g.setColor(0);
        g.drawLine(0, y - 2, 240, y - 2);
        g.drawLine(0, y - 3 + 22 + 4, 240, y - 3 + 22 + 4);
    }
}
