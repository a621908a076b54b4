package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSplashAndLoadingToTheMenu() {
        Phone.start();
        // no key: the splash runs its stages and the loading screen brings up the sounds question
        Phone.waitFor("sounds question", () -> My.menuScreen != null && My.display.getScene(2) == null, 40000);
        MenuScreen menu = My.menuScreen;
        assertEquals(MenuScreen.STATE_MUSIC, Phone.get(menu, "state"));
        assertTrue(My.display.started);

        Phone.menuKey(Phone.SOFT_LEFT);
        Phone.waitForMenu(MenuScreen.STATE_GAMEMENU);
        assertSame(menu, My.display.getScene(0));
        assertTrue(My.display.musicOn);

        // the first row, New game, leads to the new-game rows
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(MenuScreen.STATE_TWOPLAYERMENU);
        assertEquals(3, Phone.get(menu, "itemCount"));
    }
}
