package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameScreenTest {
    @Test
    public void splashBlinksAndAnyKeyOpensTheMenu() {
        Phone phone = new Phone();
        assertEquals(0, phone.game.sceneId);
        phone.press(49);
        assertEquals(1, phone.game.sceneId);
    }
}
