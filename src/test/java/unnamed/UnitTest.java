/*
 * Tests Unit and KeyState without playing a level: how keys queue as nibbles, power doubling the
 * damage of a repeated 5, the rules for when a strike connects, move locking while an action runs,
 * and mirrored drawing. The unit helper builds a unit on the GameScreen of a fresh Phone at y 20
 * with 400 hp. damage runs a move until it lands and returns the hp the target lost.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class UnitTest {
    @Test
    public void keysQueueMoveNibblesTurnedRoundWhenFacingLeft() {
        // The KeyState fields are static, so the test resets them before and after to keep other
        // tests clean.
        KeyState.reset();
        KeyState.handleKey(49);
        assertEquals(0, KeyState.pendingKeys);
        KeyState.handleKey(54);
        KeyState.handleKey(53);
        // The newest key takes the low nibble and the older one shifts up: 54 then 53 gives 0x65.
        assertEquals(0x65, KeyState.pendingKeys);
        // a move taken leaves a free low nibble, and the history keeps the move before the newest
        KeyState.pendingKeys = 0x650;
        // From 0x650 only the 5 is kept, and the new 2 follows it, giving 0x52.
        KeyState.handleKey(50);
        assertEquals(0x52, KeyState.pendingKeys);
        KeyState.pendingKeys = 0;
        KeyState.facingLeft = true;
        KeyState.handleKey(52);
        // While facing left, 52 is queued as 6.
        assertEquals(6, KeyState.pendingKeys);
        KeyState.reset();
    }

    @Test
    public void fiveAfterFiveStrikesHarderWhileThePowerLasts() {
        Phone phone = new Phone();
        Unit player = unit(phone, 0, 0);
        assertEquals(30, damage(player, 0x55, unit(phone, 1, 20)));
        player.power = 8192;
        // The 0x65 move still does 30 and leaves the power unspent, so the next 0x55 can use it.
        assertEquals(30, damage(player, 0x65, unit(phone, 1, 20)));
        // The repeated 5 does double, 60 against 30, and this strike uses the power up to 0.
        assertEquals(60, damage(player, 0x55, unit(phone, 1, 20)));
        assertEquals(0, player.power);
    }

    @Test
    public void aStrikeLandsInFrontInReachOnTheRowAndNotWhileTheTimerRuns() {
        Phone phone = new Phone();
        Unit player = unit(phone, 0, 0);
        // {x, y, timer}: behind, out of reach, two rows off, just respawned
        for (int[] at : new int[][] {{-10, 20, 0}, {40, 20, 0}, {20, 30, 0}, {20, 20, 5}}) {
            Unit target = unit(phone, 1, at[0]);
            target.y = at[1];
            target.timer = at[2];
            // The action is restarted on every pass so that each target meets the same strike
            // frame.
            player.setAction(5, 1);
            // A result of -1 means no hit was landed.
            assertEquals(-1, player.checkHit(target));
        }
        player.setAction(5, 1);
        assertEquals(0, player.checkHit(unit(phone, 1, 20)));
        // the hit that beats a target gives its drop code: kind and variant
        Unit crate = unit(phone, 3, 20);
        crate.hp = 1;
        crate.variant = 21;
        player.setAction(5, 1);
        // For variant 21 the drop code has kind 3 in the high half and 5 in the low half, 0x30005.
        assertEquals(3 << 16 | 5, player.checkHit(crate));
    }

    @Test
    public void aStrikeTakesNoMoveUntilItEndsAndDyingEndsTheUnit() {
        Unit enemy = unit(new Phone(), 1, 0);
        // The first move is taken, and a second move is refused while it runs.
        assertTrue(enemy.tryMove(5));
        assertFalse(enemy.tryMove(6));
        enemy.setAction(2, 0);
        assertEquals(2, enemy.mode);
        // Sixteen steps are enough to run action 2 out and bring the mode back to 0.
        for (int i = 0; i < 16; i++) {
            enemy.continueAction();
        }
        assertEquals(0, enemy.mode);
    }

    @Test
    public void drawMirrorsTheFrameWhenFacingLeft() {
        Phone phone = new Phone();
        Graphics g = phone.screen.getGraphics();
        Unit player = unit(phone, 0, 100);
        player.setAction(5, 1);
        player.draw(g, 0, 100);
        assertTrue(phone.ink(111, 88, 24, 12) > 0);
        // Facing right, the player drawn at x 100 leaves ink from x 111 to 134 and none from 65 to
        // 88.
        assertEquals(0, phone.ink(65, 88, 24, 12));
        // The fill clears the first frame, so ink counts only what the mirrored draw leaves.
        g.fillRect(0, 0, 240, 320);
        player.dir = 1;
        player.draw(g, 0, 100);
        assertEquals(0, phone.ink(111, 88, 24, 12));
        assertTrue(phone.ink(65, 88, 24, 12) > 0);
    }

    static Unit unit(Phone phone, int kind, int x) {
        Unit unit = new Unit(phone.game);
        unit.setType(kind);
        unit.setAction(1, 0);
        unit.x = x;
        unit.y = 20;
        // With hp fixed at 400, damage can measure each hit as 400 minus the remaining hp.
        unit.hp = 400;
        return unit;
    }

    /** Starts the move and runs it on, striking the target, until it lands. */
    static int damage(Unit attacker, int moves, Unit target) {
        attacker.setAction(1, 0);
        // Each call restarts the attacker at x 0 in action 1, so a target built at x 20 is the
        // same distance away every time.
        attacker.x = 0;
        assertTrue(attacker.tryMove(moves));
        // The attack runs for at most 10 steps and stops at the first step where checkHit
        // connects.
        for (int i = 0; i < 10 && attacker.checkHit(target) < 0; i++) {
            attacker.continueAction();
        }
        return 400 - target.hp;
    }
}
