package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsExitTest {

    private static void select(MenuScreen menu, int row) {
        while (Phone.intOf(menu, "selected") != row) {
            Phone.menuKey(Phone.DOWN);
        }
    }

    @Test
    public void settingsChangeAndExitSavesThemForTheNextStart() {
        MenuScreen menu = Phone.startToMenu();
        assertEquals(50, My.display.volume);
        select(menu, 2);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(MenuScreen.STATE_SOUNDSCREEN);

        Phone.menuKey(Phone.RIGHT);
        assertEquals(60, My.display.volume);
        while (My.display.volume > 0) {
            Phone.menuKey(Phone.LEFT);
        }
        assertFalse(My.display.musicOn);
        Phone.menuKey(Phone.RIGHT);
        assertTrue(My.display.musicOn);
        Phone.menuKey(Phone.LEFT);
        assertFalse(My.display.musicOn);

        // the timer row goes off and the effects row on; they take effect on leaving
        select(menu, 1);
        Phone.menuKey(Phone.SOFT_LEFT);
        select(menu, 2);
        Phone.menuKey(Phone.SOFT_LEFT);
        assertTrue(App.musicEnabled);
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitForMenu(MenuScreen.STATE_GAMEMENU);
        assertFalse(App.musicEnabled);
        assertTrue(My.display.isReady());

        App.addScore(250, "eve");
        select(menu, 5);
        Phone.menuKey(Phone.SOFT_LEFT);
        Phone.waitFor("MIDlet ended", () -> !(Boolean) Phone.get(My.display, "running"), 5000);

        // the next start reads what exit saved
        My.display.musicOn = true;
        My.display.paused = false;
        App.musicEnabled = true;
        App.loadData();
        assertFalse(My.display.musicOn);
        assertTrue(My.display.paused);
        assertFalse(App.musicEnabled);
        assertEquals(250, App.scores[0]);
        assertEquals("eve", App.scoreNames[0]);
    }
}
