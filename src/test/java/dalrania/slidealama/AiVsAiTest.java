package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AiVsAiTest {

    @Test
    public void secretKeysAddTheRowAndTheGamePlaysItself() {
        MenuScreen menu = Phone.startToMenu();
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(MenuScreen.STATE_TWOPLAYERMENU);
        assertFalse(App.cheatsEnabled);
        for (int code : new int[] {'3', '7', '1', '9', '1', '7', '3', '9', '0'}) {
            Phone.key(code);
        }
        Phone.waitForMenu(MenuScreen.STATE_TWOPLAYERMENU);
        assertTrue(App.cheatsEnabled);
        assertEquals(4, Phone.intOf(menu, "itemCount"));

        for (int i = 0; i < 3; i++) {
            Phone.menuKey(Phone.DOWN);
        }
        Phone.menuKey(Phone.FIRE);
        SlideScreen game = Phone.waitForPlay();
        assertEquals(3, App.gameMode);
        // no key from here on: each side plans and drops in turn, before its countdown runs out
        for (int turn : new int[] {0, 1}) {
            Phone.waitForTurn(game, turn);
            Phone.waitFor("drop of side " + turn, () -> Phone.intOf(game, "state") != 0, 15000);
            assertTrue(Phone.intOf(game, "secondsLeft") > 0);
        }
        assertEquals(0, Phone.intOf(game, "movesMade"));
        // with the timer switched off the countdown stays at 10, and each side still plays
        App.timerOn = false;
        Phone.waitForTurn(game, 0);
        Phone.waitFor("drop with the timer off", () -> Phone.intOf(game, "state") != 0, 15000);
        assertEquals(10, Phone.intOf(game, "secondsLeft"));
    }
}
