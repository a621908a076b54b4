package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RecordTest {

    @Test
    public void winningWithANewBestScoreSavesTheTypedName() {
        Phone.startToMenu();
        // one move is already on record, so only the score table takes the new entry
        App.addBest(1, "bob");
        SlideScreen game = Phone.gameAgainstComputer(0, 0);
        Phone.waitForTurn(game, 0);
        Phone.key(Phone.FIRE);
        Phone.set(game, "player0Score", 300);

        Phone.waitFor("name prompt", () -> My.display.getScene(1) instanceof InputPrompt, 30000);
        InputPrompt prompt = (InputPrompt) My.display.getScene(1);
        assertEquals(1, My.display.controlMode);
        Phone.waitFor("prompt's soft keys", () -> prompt.settled, 5000);
        int score = Phone.intOf(game, "player0Score");
        // multi-tap: 2 = a, 6 twice = n, a pause, n again, then d and F1 to delete it
        Phone.key('2');
        Phone.key('6');
        Phone.key('6');
        Phone.sleep(1100);
        Phone.key('6');
        Phone.key('6');
        Phone.key('3');
        assertEquals("annd", prompt.getText());
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_RIGHT);

        assertNull(My.display.getScene(1));
        assertEquals(0, My.display.controlMode);
        assertEquals(score, App.scores[0]);
        assertEquals("ann", App.scoreNames[0]);
        assertEquals(1, App.fewestMoves[0]);
        assertEquals("bob", App.fewestMovesNames[0]);
        assertEquals("", App.fewestMovesNames[1]);
    }
}
