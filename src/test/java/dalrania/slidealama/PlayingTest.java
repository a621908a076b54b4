package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Two players on one phone; the cases run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayingTest {
    private static SlideScreen game;
    private static Piece[][] board;
    private static Slider[] slots;

    @BeforeClass
    public static void startGame() {
        Phone.startToMenu();
        Phone.newGame(1);
        game = Phone.waitForPlay();
        board = (Piece[][]) Phone.get(game, "board");
        slots = (Slider[]) Phone.get(game, "slots");
    }

    /** Fills the board with kinds (col + 2 * row) % 5: no run of three, and no push makes one. */
    private static int[][] fill() {
        int[][] kinds = new int[5][5];
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 5; row++) {
                kinds[col][row] = (col + 2 * row) % 5;
                board[col][row].setIndex(kinds[col][row]);
                Piece.setPlaced(board[col][row], true);
            }
        }
        return kinds;
    }

    private static void moveTo(int selector) {
        while (Phone.intOf(game, "selector") != selector) {
            Phone.key(Phone.RIGHT);
        }
    }

    private static int push() {
        int cube = slots[2].value;
        Phone.key(Phone.FIRE);
        Phone.waitFor("drop", () -> Phone.intOf(game, "state") != 0, 5000);
        return cube;
    }

    @Test
    public void a_bothSidesMoveAndDropWithTheKeys() {
        assertEquals(0, App.gameMode);
        Phone.waitForTurn(game, 0);
        fill();
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.intOf(game, "selector"));
        push();
        Phone.waitForTurn(game, 1);
        fill();
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.intOf(game, "selector"));
        push();
        Phone.waitForTurn(game, 0);
        assertEquals(2, Phone.intOf(game, "movesMade"));
    }

    @Test
    public void b_pushesFromTheLeftTheTopAndTheRight() {
        int[][] kinds = fill();
        moveTo(0);
        int cube = push();
        // into the bottom row from the left: the row moves right and its last cube drops off
        assertEquals(cube, board[0][4].index);
        for (int col = 1; col < 5; col++) {
            assertEquals(kinds[col - 1][4], board[col][4].index);
        }

        Phone.waitForTurn(game, 1);
        kinds = fill();
        moveTo(5);
        cube = push();
        // into the first column from the top: the column moves down
        assertEquals(cube, board[0][0].index);
        for (int row = 1; row < 5; row++) {
            assertEquals(kinds[0][row - 1], board[0][row].index);
        }

        Phone.waitForTurn(game, 0);
        kinds = fill();
        moveTo(10);
        cube = push();
        // into the top row from the right: the row moves left
        assertEquals(cube, board[4][0].index);
        for (int col = 0; col < 4; col++) {
            assertEquals(kinds[col + 1][0], board[col][0].index);
        }
    }

    @Test
    public void c_countdownDropsTheCubeAtZero() {
        Phone.waitForTurn(game, 1);
        fill();
        int moves = Phone.intOf(game, "movesMade");
        Phone.set(game, "secondsLeft", 1);
        Phone.waitFor("drop at zero", () -> Phone.intOf(game, "state") != 0, 5000);
        assertEquals(0, Phone.intOf(game, "secondsLeft"));
        assertEquals(moves, Phone.intOf(game, "movesMade"));
    }

    @Test
    public void d_runOfFourIsHighlightedCrushedAndScoredTimesTheCombo() {
        Phone.waitForTurn(game, 0);
        fill();
        // kind 2 pushed into the bottom row [2, 2, 2, 1, 2] makes a run of four
        for (int col = 0; col < 3; col++) {
            board[col][4].setIndex(2);
        }
        slots[2].value = 2;
        moveTo(0);
        // as if a match had already been crushed in this turn
        Phone.set(game, "combo", 1);
        int before = Phone.intOf(game, "player0Score");
        push();
        Phone.waitFor("match", () -> Phone.intOf(game, "state") == 3, 5000);
        for (int col = 0; col < 4; col++) {
            assertTrue((Boolean) Phone.get(board[col][4], "highlighted"));
        }
        assertEquals("30x2x2", ((WrappedText) Phone.get(game, "pointsLabel")).text);
        Phone.waitFor("crush", () -> Phone.intOf(game, "player0Score") != before, 10000);
        // base 30 for kind 2, times 2 for four, times combo 2
        assertEquals(before + 120, Phone.intOf(game, "player0Score"));
        for (int col = 0; col < 4; col++) {
            // the cubes above fell into the crushed cells
            assertEquals((col + 2 * 3) % 5, board[col][4].index);
        }
    }

    @Test
    public void e_leadOf300EndsTheMatchAndFireReturnsToTheMenu() {
        Phone.waitForTurn(game, 1);
        Phone.set(game, "player1Score", Phone.intOf(game, "player0Score") + 300);
        Phone.waitFor("result screen", () -> Phone.intOf(game, "state") == 10, 20000);
        assertTrue((Boolean) Phone.get(game, "finishing"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("menu", () -> My.gameScreen == null && My.menuScreen != null && My.display.getScene(2) == null, 20000);
        Phone.waitForMenu(MenuScreen.STATE_GAMEMENU);
        assertSame(My.menuScreen, My.display.getScene(0));
    }
}
