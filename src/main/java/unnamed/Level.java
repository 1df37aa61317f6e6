/*
 * Runs one side-scrolling level. It reads a stage and spawn table from a stream, places units in
 * four slots, moves them and the player each tick, resolves hits and item drops, scrolls the
 * camera, and paints the scene and status bars. resetPlayer must run before startLevel, because
 * startLevel writes player fields and then loads the table through loadLevel. Each update moves
 * the player, then the units, clamps positions, resolves hits, scrolls and then advances the
 * stage, and render draws the result. Bit i of activeMask marks units[i] as live, and the four
 * drop arrays share one slot index where dropType 0 means empty.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {
  /**
   * Supplies drop sprites and their widths. Its cache is cleared on every level load and state
   * change.
   */
  public ResourceArchive frameSet;
  public int lives = 3;
  public int score = 0;
  /**
   * Bonus mode: 1 normally, 2 or 3 after the matching drop. In modes 2 and 3, hits raise the bonus
   * of certain unit kinds (see resolveHits).
   */
  public int state = 1;
  /**
   * Reset to 1 on each lost life. collectDrop ORs in 2 for drop type 2 and 4 for drop type 3.
   */
  public int bonusFlags = 1;
  public byte[] playerPalettes;
  private String label;  // name shown on the status bar for kind-4 units
  private String glyphs;  // one name character per unit variant
  public Unit player;
  /**
   * Wanted gap between the camera's left edge and the player, set on each tick by updateScroll.
   */
  private int targetDistance;
  public int activeMask;  // bitmask of active slots
  private int[] moveSeq;  // nibble-packed move sequence per slot
  private Unit[] units;
  private int selected;  // slot highlighted on the status bar (-1 = none)
  /**
   * For a drop still waiting on its unit, dropX holds that unit's slot index and dropY is -100.
   * They stay that way until updateUnits moves the drop to where the unit stopped.
   */
  private int[] dropX;
  private int[] dropY;
  private byte[] dropType;
  /**
   * Counts ticks and wraps as a byte. Only its low three bits are read, for blinking in render.
   */
  private byte frameTick;
  public Image hudIcon;
  public Image blinkImage;
  public Image gaugeImage;
  public GameScreen game;
  /**
   * Indexed by the previous move nibble. A larger weight makes a unit more likely to repeat that
   * move.
   */
  private static byte[] repeatWeights;
  public int stage;
  /**
   * 0 after loading, above 0 while the camera works toward that stage, and -1 once setStage has
   * run.
   */
  public int holdStage;
  /**
   * Next row of the spawn table. Rows are consumed in order and never revisited.
   */
  public int dataIndex;
  public int groupId;
  /**
   * Together with maxScroll, bounds the player, the units and the camera. setStage derives both
   * from segmentLengths.
   */
  public int minScroll;
  public int maxScroll;
  public int scrollX;
  public int baseY;
  private long bgPattern;  // 2 bits per background column
  public int segmentCount;
  public int rowCount;
  public int spawnScale;
  /**
   * Length of each stage's stretch, with 120 already added at load.
   */
  public short[] segmentLengths;
  /**
   * This array and the ones through spawnStrength are parallel and indexed by table row.
   * segmentStage gives each row's stage and spawnGroup gives its group id.
   */
  public byte[] spawnOffset;
  public byte[] spawnHeight;
  public byte[] segmentStage;
  public byte[] spawnGroup;
  public byte[] unitKinds;
  public byte[] spawnFacing;
  public byte[] spawnStrength;

  /**
   * Allocates the four unit slots once. Later spawns reuse these Unit objects and overwrite their
   * fields.
   */
  public Level(GameScreen game) {
    this.label = "\u8840 \u9b54";
    this.glyphs = "\u9b51\u9b45\u9b4d\u9b49\u9b51\u9b45\u9b4d\u9b49\u9b51\u9b45\u9b4d\u9b49\u9b51\u9b45\u9b4d\u9b49\u9b51\u9b45\u9b4d\u9b49\u9b51\u9b45\u9b4d\u9b49\u9b51\u9b45\u9b4d\u9b49\u9b51\u9b45\u9b4d\u9b49";
    this.selected = -1;
    this.groupId = -1;
    this.game = game;
    this.moveSeq = new int[4];
    this.units = new Unit[4];
    for (int i = 0; i < 4; ++i) {
      this.units[i] = new Unit(this.game);
    }
    this.dropX = new int[4];
    this.dropY = new int[4];
    this.dropType = new byte[4];
  }

  /**
   * Creates a fresh type-0 player with 400 hp, which is the hp cap that collectDrop enforces.
   */
  public void resetPlayer() {
    this.player = new Unit(this.game);
    this.player.setType(0);
    this.player.hp = 400;
    this.state = 1;
  }

  /**
   * Loads table entry level - 1, so level is 1-based. It places the player at (20, 20), empties
   * all drops and slots, then spawns the first group; that spawn also sets the stage window
   * through setStage.
   */
  public void startLevel(int level) {
    this.loadLevel(this.game.storyResources.openEntry(level - 1));
    this.game.storyResources.close();
    this.player.hp = 400;
    this.player.x = 20;
    this.player.y = 20;
    this.player.timer = 0;
    this.player.dir = 0;
    this.player.setAction(1, 0);
    for (int slot = 0; slot < 4; ++slot) {
      this.dropType[slot] = 0;
    }
    this.activeMask = 0;
    this.spawnNextGroup();
  }

  /**
   * Draw order is background, then drops, then actors by row, then the black top strip, HUD and
   * unit bar on top.
   */
  public void render(Graphics gfx) {
    this.drawBackground(gfx);
    this.drawDrops(gfx);
    // This loop draws only actors whose y is an exact multiple of 5 from 0 to 50. At equal y the
    // player is drawn first, so units overlap it.
    for (int y = 0; y <= 50; y += 5) {
      if (this.player.y == y) {
        // Player and units are drawn row by row in order of their y.
        this.player.draw(gfx, -this.scrollX, this.baseY);
      }
      for (int slot = 0; slot < 4; ++slot) {
        if ((this.activeMask & 1 << slot) != 0) {
          if (this.units[slot].y == y) {
            this.units[slot].draw(gfx, -this.scrollX, this.baseY);
          }
        }
      }
    }
    // Blanks the top 25 pixels for the unit bar, which drawUnitBar paints next.
    gfx.setColor(0);
    gfx.fillRect(0, 0, 240, 25);
    this.drawHud(gfx);
    // With a kind-4 unit in slot 0, the bar always shows slot 0 and selected is left alone.
    // Otherwise the bar follows the last unit hit, and selected drops to -1 once that slot can no
    // longer be shown.
    if (this.units[0].kind != 4) {
      this.selected = this.drawUnitBar(gfx, this.selected);
    } else {
      this.drawUnitBar(gfx, 0);
    }
    // While a hold is on, the blink image shows on ticks whose low three bits are 4 to 7, so it
    // flashes on an 8-tick cycle.
    if (this.holdStage > 0 && (this.frameTick & 7) > 3) {
      gfx.drawImage(this.blinkImage, 202, 40, Graphics.TOP | Graphics.LEFT);
    }
    gfx.setColor(16777215);
    gfx.drawString("\u6682\u505c", 239, 0, Graphics.TOP | Graphics.RIGHT);  // "pause"
  }

  /**
   * Each gauge is a filled disc with a cover strip drawn down from its top. The strip height is 25
   * minus the scaled value, so a full value leaves the disc uncovered.
   */
  public void drawHud(Graphics gfx) {
    gfx.setColor(2228309);
    gfx.fillRect(0, 148, 240, 32);
    gfx.setColor(10066193);
    gfx.drawRect(1, 149, 237, 29);
    gfx.setColor(16777215);
    gfx.drawString("x" + this.lives, 35, 180, Graphics.BOTTOM | Graphics.LEFT);
    gfx.drawString(this.score + "", 35, 167, Graphics.BOTTOM | Graphics.LEFT);
    gfx.drawImage(this.hudIcon, 0, 149, Graphics.TOP | Graphics.LEFT);
    int gx = 168;
    int gy = 153;
    gfx.setColor(16711680);
    gfx.fillArc(gx, gy, 25, 25, 0, 360);
    // hp 400 gives 400 >> 4 = 25 and a cover of 0. hp 200 gives 12 and covers 13 rows.
    int hpFill = 25 - (this.player.hp >> 4);
    gfx.setColor(2558557);
    gfx.fillRect(gx, gy, 25, hpFill);
    gfx.setColor(255);
    gfx.fillArc(gx + 27, gy, 25, 25, 0, 360);
    // Power 102400, the cap set in collectDrop, gives 102400 >> 12 = 25 and no cover.
    int powerFill = 25 - (this.player.power >> 12);
    gfx.setColor(2558557);
    gfx.fillRect(gx + 27, gy, 25, powerFill);
    gfx.drawImage(this.gaugeImage, gx, gy, Graphics.TOP | Graphics.LEFT);
    gfx.drawImage(this.gaugeImage, gx + 27, gy, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Returns the slot when its bar was drawn. It returns -1 when the slot is negative, holds a
   * kind-3 unit or is not live, so render's selected clears itself once that unit leaves.
   */
  private int drawUnitBar(Graphics gfx, int slot) {
    if (slot < 0) {
      return -1;
    }
    if (this.units[slot].kind == 3) {
      return -1;
    }
    int bx = 30;
    if (this.units[slot].kind == 4) {
      bx = 45;
    }
    if ((this.activeMask & 1 << slot) != 0) {
      gfx.setColor(0);
      // A black shadow one pixel lower spans hp plus bonus. At 8 hp per pixel, 400 hp gives a
      // 50-pixel bar.
      gfx.fillRect(bx, 13, this.units[slot].hp + this.units[slot].bonus >> 3, 4);
      gfx.setColor(16776960);
      gfx.fillRect(bx, 12, this.units[slot].hp >> 3, 4);
      // The bonus segment sits right after the hp bar and shrinks by one point on each frame
      // drawn.
      if (this.units[slot].bonus > 0) {
        gfx.setColor(8912896);
        gfx.fillRect(bx + (this.units[slot].hp >> 3), 12, this.units[slot].bonus >> 3, 4);
        --this.units[slot].bonus;
      }
      if (this.units[slot].kind != 4) {
        gfx.setColor(0);
        // Draws the single character of glyphs at index variant, shadow first and then in yellow.
        gfx.drawSubstring(this.glyphs, this.units[slot].variant, 1, 3, 2, Graphics.TOP | Graphics.LEFT);
        gfx.setColor(16776960);
        gfx.drawSubstring(this.glyphs, this.units[slot].variant, 1, 2, 1, Graphics.TOP | Graphics.LEFT);
      } else {
        gfx.setColor(0);
        gfx.drawString(this.label, 3, 2, Graphics.TOP | Graphics.LEFT);
        gfx.setColor(16776960);
        gfx.drawString(this.label, 2, 1, Graphics.TOP | Graphics.LEFT);
      }
      // A red cross over the name marks a unit with no hp left.
      if (this.units[slot].hp <= 0) {
        gfx.setColor(16711680);
        gfx.drawLine(1, 2, 13, 14);
        gfx.drawLine(13, 2, 1, 14);
      }
      return slot;
    }
    return -1;
  }

  /**
   * Skips drops with a negative dropY, which are still waiting on their unit. The rest are drawn
   * at their level position shifted by the camera.
   */
  private void drawDrops(Graphics gfx) {
    for (int i = 0; i < 4; ++i) {
      if (this.dropType[i] > 0 && this.dropY[i] >= 0) {
        int dx = -this.scrollX + this.dropX[i];
        int dy = this.baseY + this.dropY[i];
        this.frameSet.loadImage(61 + this.dropType[i]);  // drop sprites are indexed from 61
        gfx.drawImage(this.frameSet.currentImage, dx, dy, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
  }

  /**
   * Key 5 collects at most one drop: the first slot in range. Collecting starts the player's
   * action 12 and clears the queued keys.
   */
  public void onKey(int key) {
    switch (key) {
      case Canvas.KEY_NUM5:
        for (int slot = 0; slot < 4; ++slot) {
          if (this.dropType[slot] > 0) {
            // Pickup needs the player within 5 rows of the drop and less than the drop sprite's
            // width from it on x.
            if (Math.abs(this.dropY[slot] - this.player.y) <= 5) {
              int width = this.frameSet.getImageWidth(61 + this.dropType[slot]);
              if (this.player.x < this.dropX[slot] + width && this.player.x > this.dropX[slot] - width) {
                this.collectDrop(slot);
                this.player.setAction(12, 0);
                KeyState.pendingKeys = 0;
                // Leaves only the slot loop; the outer break then ends the switch.
                break;
              }
            }
          }
        }
        break;
      case 39321:
        this.game.setNextScene(21);
        break;
    }
  }

  public void update() {
    // Power regains 16 each tick and is floored at 0.
    this.player.power += 16;
    if (this.player.power < 0) {
      this.player.power = 0;
    }
    // With the player in mode 0, a life is taken and the rest of the tick is skipped.
    if (this.player.mode == 0) {
      this.loseLife();
      return;
    }
    ++this.frameTick;
    // When the queued keys start a move, the queue shifts one nibble left so the low nibble is
    // free for the next key. Otherwise the current action continues.
    if (!this.player.tryMove(KeyState.pendingKeys)) {
      this.player.continueAction();
    } else {
      KeyState.pendingKeys <<= 4;
    }
    KeyState.facingLeft = this.player.dir != 0;
    if (this.player.mode == 1 && this.player.hp <= 0) {
      this.player.setAction(2, 0);
    }
    // Units move before the player is clamped, so their chase test sees the player's unclamped x.
    this.updateUnits();
    if (this.player.y < 0) {
      this.player.y = 0;
    }
    if (this.player.y > 50) {
      this.player.y = 50;
    }
    if (this.player.x < this.minScroll) {
      this.player.x = this.minScroll;
    }
    if (this.player.x > this.maxScroll) {
      this.player.x = this.maxScroll;
    }
    this.resolveHits();
    this.updateScroll();
    this.advanceStage();
  }

  /**
   * While holding, the left bound follows the camera, and live units and drops behind the left
   * edge are removed. Once the camera passes the maxScroll from before the hold, the held stage
   * becomes current.
   */
  private void advanceStage() {
    if (this.holdStage > 0) {
      if (this.scrollX <= this.maxScroll - this.segmentLengths[this.holdStage]) {
        this.minScroll = this.scrollX;
        for (int slot = 0; slot < 4; ++slot) {
          if (((this.activeMask & 1 << slot) != 0) && 
              this.units[slot].x < this.scrollX) {
            this.activeMask &= ~(1 << slot);
          }
        }
        for (int slot = 0; slot < 4; ++slot) {
          if (this.dropType[slot] > 0 && this.dropX[slot] < this.scrollX) {
            this.dropType[slot] = 0;
          }
        }
      } else {
        this.setStage(this.holdStage);
      }
    }
    // A new group spawns only when no live unit other than kind 3 remains. spawnNextGroup itself
    // returns at once during a hold.
    boolean allIdle = true;
    for (int slot = 0; slot < 4; ++slot) {
      if ((this.activeMask & 1 << slot) != 0 && this.units[slot].kind != 3) {
        allIdle = false;
        break;
      }
    }
    if (allIdle) {
      this.spawnNextGroup();
    }
  }

  /**
   * The camera moves 5 pixels a tick toward keeping the player 60 pixels from its left edge at dir
   * 0, or 180 otherwise, and snaps once within 5. Example: player x 300, scrollX 200 and dir 0
   * give an offset of 100, which is 40 off target, so scrollX becomes 205.
   */
  private void updateScroll() {
    if (this.player.dir == 0) {
      this.targetDistance = 60;
    } else {
      this.targetDistance = 180;
    }
    int offset = this.player.x - this.scrollX;
    if (Math.abs(offset - this.targetDistance) < 5) {
      this.scrollX = this.player.x - this.targetDistance;
    } else {
      if (offset > this.targetDistance) {
        this.scrollX += 5;
      }
      if (offset < this.targetDistance) {
        this.scrollX -= 5;
      }
    }
    // The right-edge clamp runs last, so it wins when the window is narrower than the 240-pixel
    // screen.
    if (this.scrollX < this.minScroll) {
      this.scrollX = this.minScroll;
    }
    if (this.scrollX + 240 > this.maxScroll) {
      this.scrollX = this.maxScroll - 240;
    }
  }

  /**
   * Each live unit's moveSeq works like the player's key queue. It holds nibble moves, is filtered
   * by KeyState.moveMask, and shifts left when a move starts.
   */
  public void updateUnits() {
    for (int slot = 0; slot < 4; ++slot) {
      if ((this.activeMask & 1 << slot) != 0) {
        moveSeq[slot] &= KeyState.moveMask;
        if ((this.moveSeq[slot] & 15) != 0) {
          moveSeq[slot] <<= 4;
        }
        // lastMove is the previous move nibble, used as an index into repeatWeights, so it must
        // stay below 10.
        int lastMove = this.moveSeq[slot] >> 4 & 15;
        int keys = 0;
        // A unit more than 20 pixels left of the player with dir 1, or more than 20 pixels right
        // of it with dir 0, queues move 4. Other units pick a move at random.
        if (this.units[slot].x + 20 < this.player.x && this.units[slot].dir == 1 ||
            this.units[slot].x - 20 > this.player.x && this.units[slot].dir == 0) {
          keys = 4;
        } else {
          // A negative draw repeats lastMove. With lastMove 2, weight 6 gives a range from -48 to
          // 9, so repeats are far more likely; weight 0 allows no repeat.
          keys = GameScreen.randomRange(-(repeatWeights[lastMove] << 3), 9);
        }
        if (keys < 0) {
          moveSeq[slot] += lastMove;
        } else {
          moveSeq[slot] += keys;
        }
        if (this.units[slot].tryMove(moveSeq[slot])) {
          moveSeq[slot] <<= 4;
        } else {
          this.units[slot].continueAction();
        }
        // A unit in mode 0 scores 100 per kind value, moves the drop waiting on this slot to where
        // it stopped, and frees the slot.
        if (this.units[slot].mode == 0) {
          this.score += this.units[slot].kind * 100;
          for (int d = 0; d < 4; ++d) {
            if (this.dropX[d] == slot) {
              this.dropX[d] = this.units[slot].x;
              this.dropY[d] = this.units[slot].y;
              break;
            }
          }
          this.activeMask &= ~(1 << slot);
        } else {
          if (this.units[slot].mode == 1 && this.units[slot].hp <= 0) {
            this.units[slot].setAction(2, 0);
          }
          // Hitting any bound clears the unit's queued moves.
          if (this.units[slot].y < 0) {
            moveSeq[slot] = 0;
            this.units[slot].y = 0;
          }
          if (this.units[slot].y > 50) {
            moveSeq[slot] = 0;
            this.units[slot].y = 50;
          }
          if (this.units[slot].x < this.minScroll) {
            moveSeq[slot] = 0;
            this.units[slot].x = this.minScroll;
          }
          if (this.units[slot].x > this.maxScroll) {
            moveSeq[slot] = 0;
            this.units[slot].x = this.maxScroll;
          }
        }
      }
    }
  }

  private void resolveHits() {
    for (int slot = 0; slot < 4; ++slot) {
      if ((this.activeMask & 1 << slot) != 0) {
        // A result of 0 or more counts as a hit, and only a positive result spawns a drop.
        int drop = this.player.checkHit(this.units[slot]);
        if (drop >= 0) {
          // The unit's current bonus is scored first. Then, in state 2, kinds 1 and 4 gain 20 more
          // for the next hit, and in state 3, kinds 2 and 4 do.
          this.score += this.units[slot].bonus;
          switch (this.state) {
            case 2:
              switch (this.units[slot].kind) {
                case 1:
                case 4:
                  this.units[slot].bonus += 20;
                  break;
              }
              break;
            case 3:
              switch (this.units[slot].kind) {
                case 2:
                case 4:
                  this.units[slot].bonus += 20;
                  break;
              }
              break;
          }
          // The hit unit becomes the one shown on the bar, and its queued moves are dropped.
          this.selected = slot;
          this.moveSeq[slot] = 0;
          if (drop > 0) {
            // Packs the slot into the top byte so spawnDrop can find the unit. For example, code 5
            // from slot 2 becomes 5 + 33554432.
            this.spawnDrop(drop + (slot << 24));
          }
        }
        // A unit hitting the player clears the player's queued keys.
        if (this.units[slot].checkHit(this.player) >= 0) {
          KeyState.pendingKeys = 0;
        }
      }
    }
  }

  /**
   * With lives below 0, scene 19 is requested and the player is left as is. Otherwise the player
   * respawns 30 pixels into the view.
   */
  public void loseLife() {
    --this.lives;
    if (this.lives < 0) {
      this.game.setNextScene(19);
      return;
    }
    this.bonusFlags = 1;
    KeyState.pendingKeys = 0;
    this.player.hp = 400;
    this.player.x = this.scrollX + 30;
    this.player.y = 20;
    this.player.timer = 60;
    this.player.dir = 0;
    KeyState.facingLeft = false;
    this.player.setAction(13, 0);
    // Live units other than kind 3 are put into action 4 with a timer of 15.
    for (int slot = 0; slot < 4; ++slot) {
      if ((this.activeMask & 1 << slot) != 0 && this.units[slot].kind != 3) {
        this.units[slot].setAction(4, 0);
        this.units[slot].timer = 15;
      }
    }
    this.setState(1);
  }

  private void spawnDrop(int code) {
    // Nibble table: the low 4 bits of code select the drop type.
    int type = (int)(28258859568345616L >> ((code & 15) << 2) & 15L);
    if (type == 0) {
      return;
    }
    // When bits 16 to 19 of the code equal 3, the drop appears at the unit's spot at once. It goes
    // in the first free slot, or over slot 0 when all four are taken.
    if ((code >> 16 & 15) == 3) {
      for (int slot = 0; slot < 4; ++slot) {
        if (this.dropType[slot] == 0) {
          this.dropType[slot] = (byte)type;
          this.dropX[slot] = this.units[code >> 24].x;
          this.dropY[slot] = this.units[code >> 24].y;
          return;
        }
      }
      this.dropType[0] = (byte)type;
      this.dropX[0] = this.units[code >> 24].x;
      this.dropY[0] = this.units[code >> 24].y;
    } else if (type >= 4) {
      if (GameScreen.randomRange(-type, 1) > 0) {
        for (int slot = 0; slot < 4; ++slot) {
          if (this.dropType[slot] == 0) {
            this.dropType[slot] = (byte)type;
            this.dropX[slot] = code >> 24;
            this.dropY[slot] = -100;
            break;
          }
        }
      }
    }
  }

  private void setState(int state) {
    this.state = state;
    this.frameSet.clearCache();
  }

  /**
   * Types 2 and 3 switch state, which changes whose bonus grows in resolveHits, and add 2000
   * points. The other types give score, hp or power.
   */
  private void collectDrop(int slot) {
    switch (this.dropType[slot]) {
      case 2:
        this.setState(2);
        this.bonusFlags |= 2;
        this.score += 2000;
        break;
      case 3:
        this.setState(3);
        this.bonusFlags |= 4;
        this.score += 2000;
        break;
      case 4:
        this.score += 1000;
        break;
      case 5:
        this.score += 2000;
        break;
      case 6:
        this.player.hp += 80;
        break;
      case 7:
        this.player.power += 51200;
        break;
      case 8:
        this.player.hp = 400;
        this.player.power += 102400;
        break;
    }
    this.dropType[slot] = 0;
    // Excess hp turns into score. For example, hp 380 plus 80 is 460, so the excess of 60 times 10
    // gives 600 points and hp is set back to 400.
    if (this.player.hp > 400) {
      this.score += (this.player.hp - 400) * 10;
      this.player.hp = 400;
    }
    // Excess power scores one point per 16. For example, 80000 plus 51200 is 131200, so the excess
    // 28800 >> 4 gives 1800 points.
    if (this.player.power > 102400) {
      this.score += this.player.power - 102400 >> 4;
      this.player.power = 102400;
    }
  }

  /**
   * Spawns the next group of table rows with the next spawnGroup id, or starts a hold when the next
   * row belongs to a later stage.
   */
  public void spawnNextGroup() {
    if (this.holdStage > 0) {
      return;
    }
    // With every row consumed, an extra life is granted and scene 18 is requested.
    if (this.dataIndex >= this.rowCount) {
      ++this.lives;
      this.game.setNextScene(18);
      return;
    }
    int nextId = this.groupId + 1;
    // When the next row belongs to another stage, a hold for stage + 1 starts instead, widening
    // maxScroll by that stage's length.
    if (this.segmentStage[this.dataIndex] != this.stage) {
      this.enterHold();
      return;
    }
    int slot = 0;
    int startIndex = this.dataIndex;
    // Spawns each consecutive row that has the next group id. If the first row has another id,
    // nothing spawns but groupId still advances.
    while (this.spawnGroup[this.dataIndex] == nextId) {
      // Skips the live slots; the group must fit the free slots or the index passes 3.
      while ((this.activeMask & 1 << slot) != 0) {
        ++slot;
      }
      byte kind = this.unitKinds[this.dataIndex];
      if (kind == 3) {
        // Kind 3 takes its strength as raw hp, while other kinds scale it by spawnScale; strength
        // 20 with scale 4 gives 80 hp.
        this.units[slot].hp = this.spawnStrength[this.dataIndex];
      } else {
        this.units[slot].hp = this.spawnStrength[this.dataIndex] * this.spawnScale;
      }
      this.units[slot].variant = GameScreen.randomRange(0, 31);
      this.units[slot].setType(kind);
      this.activeMask |= 1 << slot;
      // spawnOffset is a signed byte, so a unit appears between -64 and 191 pixels right of the
      // left bound.
      this.units[slot].x = this.minScroll + this.spawnOffset[this.dataIndex] + 64;
      this.units[slot].y = this.spawnHeight[this.dataIndex];
      this.units[slot].timer = 0;
      this.units[slot].setAction(1, 0);
      this.units[slot].dir = this.spawnFacing[this.dataIndex];
      this.moveSeq[slot] = 0;
      ++slot;
      ++this.dataIndex;
      if (this.dataIndex >= this.rowCount) {
        break;
      }
    }
    this.groupId = nextId;
    // Recomputes the window for the stage of the first row spawned, which also ends any hold.
    this.setStage(this.segmentStage[startIndex]);
  }

  /**
   * Fields are reset before reading. A read error then ends parsing silently, so fields not yet
   * read keep their reset values and arrays not yet allocated stay null.
   */
  private void loadLevel(DataInputStream in) {
    this.frameSet.clearCache();
    this.stage = 0;
    this.holdStage = 0;
    this.dataIndex = 0;
    this.groupId = -1;
    this.minScroll = 0;
    this.maxScroll = 0;
    this.segmentLengths = null;
    this.spawnOffset = null;
    this.spawnHeight = null;
    this.segmentStage = null;
    this.spawnGroup = null;
    this.unitKinds = null;
    this.spawnFacing = null;
    this.spawnStrength = null;
    try {
      // Stream layout: a 1-based map id, one skipped byte, the stage count, the row count as an
      // unsigned short, the spawn scale, the background pattern and the kind palettes. Then come
      // one short per stage and seven signed bytes per row.
      byte mapId = in.readByte();
      in.readByte();
      this.game.mapImage = null;
      this.game.mapImage = this.game.resources.getEntryImage(mapId - 1);
      this.segmentCount = in.readUnsignedByte();
      this.rowCount = in.readUnsignedShort();
      this.spawnScale = in.readUnsignedByte();
      this.bgPattern = in.readLong();
      // One palette index for each unit kind but the player, as many as game.kindPalettes holds.
      in.readFully(this.game.kindPalettes);
      this.segmentLengths = new short[this.segmentCount];
      this.spawnOffset = new byte[this.rowCount];
      this.spawnHeight = new byte[this.rowCount];
      this.segmentStage = new byte[this.rowCount];
      this.spawnGroup = new byte[this.rowCount];
      this.unitKinds = new byte[this.rowCount];
      this.spawnFacing = new byte[this.rowCount];
      this.spawnStrength = new byte[this.rowCount];
      for (int seg = 0; seg < this.segmentCount; ++seg) {
        this.segmentLengths[seg] = in.readShort();
        // Each stored length gets 120 added, so a stored 0 still gives a 120-pixel stage.
        this.segmentLengths[seg] += 120;
      }
      for (int row = 0; row < this.rowCount; ++row) {
        this.segmentStage[row] = in.readByte();
        this.spawnGroup[row] = in.readByte();
        this.unitKinds[row] = in.readByte();
        this.spawnOffset[row] = in.readByte();
        this.spawnHeight[row] = in.readByte();
        this.spawnFacing[row] = in.readByte();
        this.spawnStrength[row] = in.readByte();
      }
    } catch (Exception exception) {}
    this.scrollX = 0;
    // Actors are drawn 100 pixels below their y, so rows 0 to 50 land between screen y 100 and
    // 150.
    this.baseY = 100;
  }

  /**
   * Tiles 48-pixel columns. Column n uses bits 2n and 2n+1 of bgPattern, a value v picks the tile
   * at x = (v - 1) times 48 in the map image, and a value of 0 restarts the pattern from column 0.
   * Example: scrollX 100 starts at column 2, drawn at x -4.
   */
  public void drawBackground(Graphics gfx) {
    int col = this.scrollX / 48;
    int xpos = -(this.scrollX % 48);
    while (xpos < 240) {
      int v = (int)(this.bgPattern >> (col << 1) & 3L);
      if (v == 0) {
        col = 0;
        v = (int)(this.bgPattern >> (col << 1) & 3L);
      }
      --v;
      GameScreen.drawClipped(gfx, this.game.mapImage, xpos, 25, v * 48, 0, 48, 73);
      xpos += 48;
      ++col;
    }
    // The ground tile repeats every 64 pixels and scrolls with the camera.
    for (int sx = -(this.scrollX % 64); sx < 240; sx += 64) {
      gfx.drawImage(this.game.groundImage, sx, 98, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Holds for stage + 1 and opens that stage's stretch on the right. advanceStage then follows the
   * camera and calls setStage once the camera passes the old bound.
   */
  public void enterHold() {
    this.holdStage = this.stage + 1;
    this.maxScroll += this.segmentLengths[this.holdStage];
  }

  /**
   * minScroll ends at the total length of the stages before newStage, and maxScroll at that total
   * plus its own length. Lengths 300 and 400 give 300 and 700 for stage 1.
   */
  public void setStage(int newStage) {
    this.stage = newStage;
    // Set to -1 so advanceStage and spawnNextGroup treat the level as not holding.
    this.holdStage = -1;
    this.minScroll = 0;
    this.maxScroll = 0;
    for (int seg = 0; seg <= newStage; ++seg) {
      this.minScroll = this.maxScroll;
      this.maxScroll += this.segmentLengths[seg];
    }
  }

  static {
    // Only previous moves 2, 5, 6 and 8 have any chance of being repeated.
    Level.repeatWeights = new byte[] { 0, 0, 6, 0, 0, 3, 6, 0, 6, 0 };
  }
}
