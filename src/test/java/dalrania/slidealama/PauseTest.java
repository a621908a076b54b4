/*
 * Runs a two-player game through the pause controls. The right soft key slides the pause panel in
 * and out, and hiding the canvas behind another Displayable opens it too. The left soft key asks
 * to leave, the right one cancels, and two left presses leave for the game menu.
 */
package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    private SlideScreen game;

    private void softKey(int code) {
        Phone.softKey(game, code);
    }

    private void waitForPlay() {
        // Play has resumed once the pause slide has stopped scrolling and side 0 may move.
        Phone.waitFor("play", () -> !(Boolean) Phone.get(game, "scrolling"), 10000);
        Phone.waitForTurn(game, 0);
    }

    @Test
    public void pausesResumesAsksAndLeaves() {
        Phone.startToMenu();
        Phone.newGame(1);
        game = Phone.waitForPlay();

        softKey(Phone.SOFT_RIGHT);
        assertTrue((Boolean) Phone.get(game, "scrolling"));
        softKey(Phone.SOFT_RIGHT);
        waitForPlay();

        // hiding the canvas, as a call does, opens the pause slide
        Display display = Display.getDisplay(My.instance);
        display.setCurrent(new Form("call"));
        Phone.waitFor("pause slide", () -> (Boolean) Phone.get(game, "scrolling"), 5000);
        display.setCurrent(My.display);
        softKey(Phone.SOFT_RIGHT);
        waitForPlay();

        softKey(Phone.SOFT_LEFT);
        // pendingAction is 1 while the leave question is shown and -1 once it is dismissed, and
        // App.dialogImage is set for that question.
        assertEquals(1, Phone.intOf(game, "pendingAction"));
        assertNotNull(App.dialogImage);
        softKey(Phone.SOFT_RIGHT);
        assertEquals(-1, Phone.intOf(game, "pendingAction"));
        assertFalse((Boolean) Phone.get(game, "scrolling"));
        Phone.waitForTurn(game, 0);

        softKey(Phone.SOFT_LEFT);
        softKey(Phone.SOFT_LEFT);
        Phone.waitFor("menu", () -> My.gameScreen == null && My.menuScreen != null && My.display.getScene(2) == null, 20000);
        Phone.waitForMenu(MenuScreen.STATE_GAMEMENU);
    }
}
