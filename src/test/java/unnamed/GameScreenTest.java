/*
 * Drives the game through whole user paths on a test phone with key presses, touches and frame
 * steps, and checks scene ids, canvas fields and whether screen regions hold any ink. Each test
 * starts at the splash, scene 0, and any key opens the menu, scene 1. From there, help is scene 4
 * and about is scene 3. Starting a game passes through scene 18, then 17, then the chapter text in
 * 11, the sub scene in 12 and the level in 10. The calls chain, so each expression reads as its
 * sequence of input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class GameScreenTest {
    @Test
    public void splashBlinksItsPromptAndAnyKeyOpensTheMenu() {
        Phone phone = new Phone();
        assertEquals(0, phone.game.sceneId);
        assertTrue(phone.ink(40, 250, 160, 22) > 0);
        // Four frames later the same strip is blank, so the prompt has blinked off.
        assertEquals(0, phone.frames(4).ink(40, 250, 160, 22));
        assertEquals(1, phone.press(49).game.sceneId);
    }

    @Test
    public void menuPicksByKeysAndByTouch() {
        Phone phone = new Phone().press(49);
        // Key 56 is KEY_NUM8, which moves down one item, and 53 is KEY_NUM5, which picks it; help
        // is the second item.
        assertEquals(4, phone.press(56).press(53).game.sceneId);
        assertEquals(1, phone.press(-7).game.sceneId);
        // the third labelled button, about
        assertEquals(3, phone.touch(130, 260).game.sceneId);
    }

    @Test
    public void helpTurnsItsPagesAndGoesBack() {
        Phone phone = new Phone().press(49).press(56).press(53);
        // 24 lines make two pages of 13
        assertEquals(2, phone.canvas.pageCount);
        assertEquals(1, phone.press(54).canvas.pageIndex);
        // Pressing 6 again on the last page keeps the index at 1; the pages do not wrap.
        assertEquals(1, phone.press(54).canvas.pageIndex);
        assertEquals(0, phone.press(52).canvas.pageIndex);
        assertEquals(1, phone.press(-7).game.sceneId);
    }

    @Test
    public void aboutShowsTheTitleAndVersion() {
        Phone phone = new Phone().press(49).press(56).press(56).press(53);
        assertEquals(3, phone.game.sceneId);
        assertTrue(phone.canvas.title.endsWith(" 1.0.0"));
        assertTrue(phone.ink(0, 130, 240, 30) > 0);
        assertEquals(1, phone.press(-7).game.sceneId);
    }

    @Test
    public void exitFromTheMenuEndsTheMIDlet() throws Exception {
        // up from the first item wraps round to the last, exit
        Phone phone = new Phone().press(49).press(50).press(53);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(phone.midlet));
    }

    @Test
    public void startGameWipesThenTypesTheChapterTextColumnByColumn() {
        Phone phone = new Phone().press(49).press(53);
        assertEquals(18, phone.game.sceneId);
        assertEquals(17, phone.until(17, 20).game.sceneId);
        assertEquals(11, phone.until(11, 20).game.sceneId);
        phone.frames(20);
        // The columns fill from the right: after 20 frames only the strip at x 220 has ink, and 16
        // frames later the column at x 190 has ink too.
        assertTrue(phone.ink(220, 70, 20, 180) > 0);
        assertEquals(0, phone.ink(190, 70, 28, 180));
        phone.frames(16);
        assertTrue(phone.ink(190, 70, 28, 180) > 0);
        // continue only once the text is done
        assertEquals(11, phone.press(53).game.sceneId);
        phone.frames(400);
        // Once 400 frames have finished the text, 5 goes on to scene 18.
        assertEquals(18, phone.press(53).frame().game.sceneId);
    }

    @Test
    public void rightSoftSkipsTheTextScene() {
        Phone phone = new Phone().press(49).press(53).until(11, 40).frames(10);
        assertEquals(18, phone.press(-7).frame().game.sceneId);
    }

    @Test
    public void subScenePlaysToItsEndWithAFullPowerGaugeAndRightSoftSkipsIt() {
        Phone phone = new Phone().press(49).press(53).until(11, 40).press(-7).until(12, 40);
        assertEquals(12, phone.game.sceneId);
        // Full power is 100 units of 1024, so 100 × 1024 = 102400.
        assertEquals(102400, phone.game.stage.player.power);
        assertFalse(phone.game.subScene.isFinished());
        // its four steps take 120 frames, then the story goes on to the first level
        assertEquals(12, phone.frames(100).game.sceneId);
        assertEquals(18, phone.until(18, 40).game.sceneId);
        assertTrue(phone.game.subScene.isFinished());
        assertEquals(10, phone.until(10, 40).game.sceneId);
        // a cleared level leads to the next sub scene, which right soft skips
        phone.game.stage.dataIndex = phone.game.stage.rowCount;
        phone.game.stage.activeMask = 0;
        phone.until(12, 40).frames(5);
        assertEquals(18, phone.press(-7).frame().game.sceneId);
    }
}
