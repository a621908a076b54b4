/*
 * Starts a game against the computer and checks that after the player's drop the computer takes
 * its turn with time left on its countdown and hands the turn back.
 */
package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VsComputerTest {

    @Test
    public void computerAnswersThePlayersDrop() {
        Phone.startToMenu();
        SlideScreen game = Phone.gameAgainstComputer(1, 0);
        assertEquals(1, App.gameMode);
        assertEquals(1, App.difficulty);
        assertEquals(0, App.side);
        assertEquals(1, Phone.intOf(Phone.get(game, "planner"), "difficulty"));

        Phone.waitForTurn(game, 0);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.intOf(game, "movesMade"));
        Phone.waitForTurn(game, 1);
        // the computer plans with BoardSolver and drops before its countdown runs out
        Phone.waitFor("computer's drop", () -> Phone.intOf(game, "state") != 0, 15000);
        assertTrue(Phone.intOf(game, "secondsLeft") > 0);
        Phone.waitForTurn(game, 0);
        // movesMade is still 1 after the computer's drop, so it counts only the player's drops.
        assertEquals(1, Phone.intOf(game, "movesMade"));
    }
}
