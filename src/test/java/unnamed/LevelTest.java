/*
 * Drives the game through Phone, which steps a headless emulator one frame at a time, and checks
 * how a level behaves: walking and scrolling, strikes, kills and scoring, drops, which unit slots
 * a new group takes, lives, and the scene changes for game over, a cleared level, pausing and the
 * option menu. Each test sets up a situation by writing fields of Level and Unit directly,
 * reaching the units through reflection. It then runs a set number of frames and asserts on score,
 * slot mask, lives or scene id. The strike helper places the player beside a target and presses 53
 * for every attack.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class LevelTest {
    @Test
    public void walkingMovesThePlayerAndTheViewFollows() {
        Phone phone = new Phone().level();
        Level level = phone.game.stage;
        // the touch keypad's 2 walks up a row
        assertEquals(15, phone.touch(50, 210).game.stage.player.y);
        // Key 54 is held through 40 frames, so the player must end past x 100 and the view must
        // scroll.
        phone.canvas.keyPressed(54);
        phone.frames(40);
        phone.canvas.keyReleased(54);
        assertTrue(level.player.x > 100);
        assertTrue(level.scrollX > 0);
    }

    @Test
    public void anAttackHurtsAnEnemyAndAKillScoresAndFreesTheSlot() throws Exception {
        Phone phone = new Phone().level();
        Level level = phone.game.stage;
        Unit enemy = phone.units()[0];
        // the other one of the group keeps out of reach, so that no new group takes the slot
        phone.units()[1].x = 340;
        strike(phone, enemy);
        assertTrue(enemy.hp < 80);
        // The first strike is given time to finish before the second one, which the enemy at 10 hp
        // cannot survive.
        phone.frames(5);
        enemy.hp = 10;
        int score = level.score;
        strike(phone, enemy);
        phone.frames(20);
        // The kill adds the enemy's kind times 100, so a kind 1 enemy adds 100.
        assertEquals(score + enemy.kind * 100, level.score);
        // Bit 0 of the mask stands for slot 0, and it clears once the killed enemy leaves the
        // slot.
        assertEquals(0, level.activeMask & 1);
    }

    @Test
    public void aBrokenObjectDropsAtOnceAnd5BesideItPicksTheDropUp() throws Exception {
        Phone phone = new Phone().level();
        Level level = phone.game.stage;
        Unit crate = phone.units()[2];
        assertEquals(3, crate.kind);
        // drop 5 is worth 2000
        crate.variant = 5;
        // The score is read after the strike, so the 2000 comes only from the single frame that
        // pressing 53 beside the object runs.
        strike(phone, crate);
        int score = level.score;
        phone.press(53);
        assertEquals(score + 2000, level.score);
    }

    @Test
    public void aGroupSpawnsPastEveryLiveObject() throws Exception {
        Phone phone = new Phone().level();
        Level level = phone.game.stage;
        Unit[] units = phone.units();
        // objects left standing in slots 0 and 1; the next group of two takes slots 2 and 3
        for (int slot = 0; slot < 2; slot++) {
            units[slot].setType(3);
            units[slot].setAction(1, 0);
        }
        // Bits 0 and 1 mark both standing objects as live, so the next spawn must skip these
        // slots.
        level.activeMask = 3;
        // A mask of 15 means slots 2 and 3 were taken, and slot 1 still holding kind 3 shows
        // nothing was overwritten.
        assertEquals(15, phone.frame().game.stage.activeMask);
        assertEquals(3, units[1].kind);
    }

    @Test
    public void aSpriteTableReadsWholeFromAStreamThatGivesAByteAtATime() throws Exception {
        ResourceArchive archive = new ResourceArchive('r', 3, 0);
        // entry 9, after the three preloaded images and the six read one by one, is the player's
        // sprite table
        DataInputStream in = archive.openEntry(9);
        byte[] bytes = new byte[archive.entrySize()];
        in.readFully(bytes);
        LevelData whole = new LevelData(new DataInputStream(new ByteArrayInputStream(bytes)));
        // This stream gives at most one byte per read call, so LevelData must keep reading until
        // each table is full to match the whole read.
        LevelData table = new LevelData(new DataInputStream(new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertArrayEquals(whole.stepTimes, table.stepTimes);
        assertArrayEquals(whole.pieceOffsets, table.pieceOffsets);
        assertArrayEquals(whole.entryPositions, table.entryPositions);
    }

    @Test
    public void theLastLifeLostEndsTheGame() {
        Phone phone = new Phone().level();
        Level level = phone.game.stage;
        level.player.hp = 0;
        // With lives left, losing all hp costs one life and restores hp to 400 within 20 frames.
        phone.frames(20);
        assertEquals(1, level.lives);
        assertEquals(400, level.player.hp);
        level.lives = 0;
        level.player.hp = 0;
        // With no lives left, the same loss leads to scene 19, and pressing -7 there leads to
        // scene 1.
        assertEquals(19, phone.frames(20).game.sceneId);
        assertEquals(1, phone.press(-7).game.sceneId);
    }

    @Test
    public void aClearedLevelGivesALifeAndGoesOn() {
        Phone phone = new Phone().level();
        Level level = phone.game.stage;
        // With the data index at the row count and no live units, the level counts as cleared
        // within two frames.
        level.dataIndex = level.rowCount;
        level.activeMask = 0;
        assertEquals(18, phone.frames(2).game.sceneId);
        assertEquals(3, level.lives);
    }

    @Test
    public void thePauseRegionAsksWhetherToExit() {
        Phone phone = new Phone().level();
        // A touch near the top right corner opens scene 21, and -6 returns to scene 10, where
        // Phone.level stops.
        assertEquals(21, phone.touch(225, 10).game.sceneId);
        assertEquals(10, phone.press(-6).game.sceneId);
        assertEquals(1, phone.touch(225, 10).press(-7).game.sceneId);
    }

    @Test
    public void pausingTheMIDletOpensTheOptionMenuWhoseSoundItemToggles() {
        Phone phone = new Phone().level();
        phone.midlet.pauseApp();
        assertEquals(20, phone.frame().game.sceneId);
        // Volume is a static field of Sound, so its value carries over into any later test.
        phone.press(54).press(53);
        assertEquals(0, Sound.volume);
        phone.press(53);
        assertEquals(255, Sound.volume);
        assertEquals(10, phone.press(-7).game.sceneId);
    }

    /** Holds the target still in front of the free player, and strikes: it lands on the third frame. */
    static void strike(Phone phone, Unit target) {
        // Kind 3 keeps its own action, and every other kind is set to action 12, as the doc
        // comment says, to hold it still.
        if (target.kind != 3) {
            target.setAction(12, 0);
        }
        phone.game.stage.player.setAction(1, 0);
        // The player stands 10 pixels to the left on the target's row with dir 0, which puts the
        // target in front and in reach.
        phone.game.stage.player.x = target.x - 10;
        phone.game.stage.player.y = target.y;
        phone.game.stage.player.dir = 0;
        // The press runs one frame and two more follow, so the strike lands on the third frame.
        phone.press(53).frames(2);
    }
}
