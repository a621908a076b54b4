/*
 * Changes volume, music, the timer row and the effects row in the settings menu, exits through the
 * menu, then reloads the saved data with the fields set to opposite values and checks that the
 * changes and a recorded score come back.
 */
package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsExitTest {

    @Test
    public void settingsChangeAndExitSavesThemForTheNextStart() {
        Phone.startToMenu();
        assertEquals(50, My.display.volume);
        Phone.select(2);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(MenuScreen.STATE_SOUNDSCREEN);

        Phone.menuKey(Phone.RIGHT);
        assertEquals(60, My.display.volume);
        // Music follows the volume: lowering it to 0 turns music off, and one RIGHT step turns it
        // on again.
        while (My.display.volume > 0) {
            Phone.menuKey(Phone.LEFT);
        }
        assertFalse(My.display.musicOn);
        Phone.menuKey(Phone.RIGHT);
        assertTrue(My.display.musicOn);
        Phone.menuKey(Phone.LEFT);
        assertFalse(My.display.musicOn);

        // the timer row goes off and the effects row on; they take effect on leaving
        Phone.select(1);
        Phone.menuKey(Phone.SOFT_LEFT);
        Phone.select(2);
        Phone.menuKey(Phone.SOFT_LEFT);
        assertTrue(App.timerOn);
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitForMenu(MenuScreen.STATE_GAMEMENU);
        assertFalse(App.timerOn);
        assertTrue(My.display.isAlphaOn());

        App.addScore(250, "eve");
        Phone.select(5);
        Phone.menuKey(Phone.SOFT_LEFT);
        Phone.waitFor("MIDlet ended", () -> !(Boolean) Phone.get(My.display, "running"), 5000);

        // the next start reads what exit saved
        My.display.musicOn = true;
        My.display.alphaOn = false;
        App.timerOn = true;
        App.loadData();
        assertFalse(My.display.musicOn);
        assertTrue(My.display.alphaOn);
        assertFalse(App.timerOn);
        assertEquals(250, App.scores[0]);
        assertEquals("eve", App.scoreNames[0]);
    }
}
