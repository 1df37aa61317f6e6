package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A fighter or object in a level, run by its kind's sprite table (game.sprites[kind]): its
 * actions, each a group of steps (frames), and the pieces that the steps draw. An action's prior
 * move is 0 for any, a next action of -1 ends the unit, its cost counts 1024s of power and its
 * flags are 1 (moves may cut in) and 2 (turns round). A step's deltas are dx forward and its speeds
 * dy; a piece is a run of entries, each an image of the frame set and its position.
 */
public class Unit {
    public int x;
    public int y;
    public int hp;
    public int power;
    /** Frames left in which the unit can't be hit; it blinks meanwhile. */
    public int timer;
    /** 0 faces right, 1 faces left. */
    public int dir;
    public int kind;
    public int bonus;
    public int variant;
    /** 1 in play, 2 dying, 0 gone. */
    public int mode;
    private GameScreen game;
    private LevelData table;
    private int action;
    private int frame;
    private int frameTime;

    public Unit(GameScreen game) {
        this.game = game;
    }

    public void setType(int kind) {
        this.kind = kind;
        this.table = this.game.sprites[kind];
    }

    /**
     * Flag 2 flips the direction every time the action starts. Only action 2 sets mode 2.
     */
    public void setAction(int action, int frame) {
        this.action = action;
        this.frame = frame;
        this.frameTime = 0;
        this.mode = action == 2 ? 2 : 1;
        if ((this.table.actionFlags[action] & 2) != 0) {
            this.dir ^= 1;
        }
    }

    /**
     * Starts the action that the newest move nibble asks for, preferring one that follows the move
     * before it, and runs its first frame; false when no move starts.
     */
    public boolean tryMove(int moves) {
        // An action whose prior move matches the previous nibble wins at once. Otherwise the first
        // action with prior 0 is used. Either one needs enough power.
        int move = moves & 15;
        if (move == 0 || this.mode != 1 || (this.table.actionFlags[this.action] & 1) == 0) {
            return false;
        }
        int next = -1;
        for (int a = 0; a < this.table.actionCount; a++) {
            if (this.table.actionMoves[a] == move && this.power >= cost(a)) {
                if (this.table.actionPriorMoves[a] == (moves >> 4 & 15)) {
                    next = a;
                    break;
                }
                if (this.table.actionPriorMoves[a] == 0 && next < 0) {
                    next = a;
                }
            }
        }
        if (next < 0) {
            return false;
        }
        // The cost is deducted before the action's first frame runs.
        this.power -= cost(next);
        setAction(next, 0);
        run();
        return true;
    }

    /** Runs the current action one frame on; at its end the next action starts. */
    public void continueAction() {
        if (++this.frameTime >= this.table.stepTimes[step()]) {
            this.frameTime = 0;
            // When the group ends, a next action of -1 sets mode 0 and the unit is gone.
            if (++this.frame >= this.table.groupSize(this.table.actionGroups[this.action])) {
                int next = this.table.nextActions[this.action];
                if (next < 0) {
                    this.mode = 0;
                } else {
                    setAction(next, 0);
                }
            }
        }
        run();
    }

    /**
     * Lands a striking frame, on its first tick, on a target in reach in front and on the same
     * row. Returns -1 for no hit, 0 for a hit, and for the hit that beats the target its drop code:
     * its kind in bits 16-19 and the drop its variant picks in bits 0-3.
     */
    public int checkHit(Unit target) {
        // ahead is the distance in the facing direction; a negative value means the target is
        // behind.
        int s = step();
        int ahead = this.dir == 0 ? target.x - this.x : this.x - target.x;
        // Testing frameTime 0 means each striking step hits at most once.
        if (this.frameTime != 0 || this.table.stepDamage[s] == 0 || this.mode != 1 || target.mode != 1 || target.timer > 0
                || ahead < 0 || ahead > this.table.stepReach[s] || Math.abs(target.y - this.y) > 5) {
            return -1;
        }
        target.hp -= this.table.stepDamage[s] & 255;
        target.dir = this.dir ^ 1;
        target.setAction(0, 0);
        // For example, kind 2 with variant 3 gives 0x20003.
        return target.hp > 0 ? 0 : target.kind << 16 | target.variant & 15;
    }

    /** Draws the frame's piece, mirrored when facing left, in the palette of the kind. */
    public void draw(Graphics g, int offsetX, int baseY) {
        // Hidden while bit 1 of the timer is set, two frames in every four.
        if ((this.timer & 2) != 0) {
            return;
        }
        // The player's palette follows the level's state; the others' come with the level.
        byte[] palettes = this.kind == 0 ? this.game.stage.playerPalettes : this.game.unitPalettes;
        // The player's states 1-3 use palettes 0-2. Other kinds start at kind 1, hence the -1.
        int palette = this.kind == 0 ? this.game.stage.state - 1 : this.game.kindPalettes[this.kind - 1];
        ResourceArchive frames = this.game.stage.frameSet;
        int piece = this.table.stepPieces[step()];
        int end = this.table.pieceOffsets[piece] + this.table.pieceSize(piece);
        for (int e = this.table.pieceOffsets[piece]; e < end; e++) {
            frames.loadPalettedImage(this.table.entryImages[e] & 255, palettes, palette);
            Image image = frames.currentImage;
            int px = this.table.entryPositions[e] >> 16;
            int py = baseY + this.y + (short) this.table.entryPositions[e];
            if (this.dir == 0) {
                g.drawImage(image, offsetX + this.x + px, py, Graphics.TOP | Graphics.LEFT);
            } else {
                // Anchored at the right edge x - px, the mirrored image covers the same span about
                // the unit's x.
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, offsetX + this.x - px, py, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    private int step() {
        return this.table.pickStep(this.table.actionGroups[this.action], this.frame);
    }

    private int cost(int action) {
        // One cost unit is 1024 power, so a cost of 8 needs 8192.
        return (this.table.actionCosts[action] & 255) << 10;
    }

    /** The frame's movement, forward as the unit faces; the timer runs down. */
    private void run() {
        if (this.timer > 0) {
            this.timer--;
        }
        int s = step();
        // Positive dx always moves the unit forward, whichever way it faces.
        this.x += this.dir == 0 ? this.table.stepDeltas[s] : -this.table.stepDeltas[s];
        this.y += this.table.stepSpeeds[s];
    }
}
