package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A chapter's sub scene: timed steps over the cut scene backdrop, each showing one line of
 * dialogue. Its first entry holds the step count and each step's time in frames, its second the
 * lines (TextData), one a step.
 */
public class SubScene {
    private GameScreen game;
    private byte[] times;
    private TextData lines;
    private int step;
    private int frame;

    public SubScene(GameScreen game) {
        this.game = game;
    }

    /** Reads both entries of the chapter from the one stream. */
    public void load(DataInputStream in) {
        this.step = 0;
        this.frame = 0;
        try {
            // The count is unsigned, so up to 255 steps.
            this.times = new byte[in.readUnsignedByte()];
            in.readFully(this.times);
        } catch (Exception e) {
        }
        // The lines must follow the times directly in the same stream.
        this.lines = new TextData(in);
    }

    public boolean isFinished() {
        return this.step >= this.times.length;
    }

    /** Draws the scene and steps it a frame. */
    public void render(Graphics g) {
        drawOverlay(g);
        // Masking lets times of 128-255 frames count correctly. Call render only while not
        // finished, since times[step] needs step below the count.
        if (++this.frame >= (this.times[this.step] & 255)) {
            this.frame = 0;
            this.step++;
        }
    }

    /** Draws the scene as it stands. */
    public void drawOverlay(Graphics g) {
        g.drawImage(this.game.cutsceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.fillRect(4, 104, 232, 40);
        g.setColor(16777215);
        g.drawRect(4, 104, 231, 39);
        if (!isFinished()) {
            g.drawString(this.lines.stringAt(this.step), 12, 114, Graphics.TOP | Graphics.LEFT);
        }
    }
}
