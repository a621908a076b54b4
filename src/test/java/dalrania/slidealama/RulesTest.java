/*
 * Starts the game once to its play screen and then checks, against fixed numbers, the rules other
 * code relies on: which entry BoardSolver picks, how the score and fewest-moves tables sort and
 * admit entries, that the text file and fonts are complete, how WrappedText breaks lines, and
 * FixedPoint and Trig arithmetic. The tests share the loaded screen and App's static tables, so
 * the table test resets them with App.initScores before adding anything.
 */
package dalrania.slidealama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the loaded game. */
public class RulesTest {
    /**
     * Every Piece that board builds is handed this screen, so it must be set before any test
     * builds a board.
     */
    private static SlideScreen game;

    /**
     * Runs once before all tests of the class, so the menu start and the wait for play happen a
     * single time.
     */
    @BeforeClass
    public static void loadTheGame() {
        Phone.startToMenu();
        Phone.newGame(1);
        game = Phone.waitForPlay();
    }

    /** A board of kinds (col + 2 * row) % 5, where kind 5 and 6 appear only where set. */
    private static Piece[][] board(int[]... sixes) {
        // Indexed [col][row]. In any row or column the formula gives each kind 0 to 4 once, for
        // example row 2 reads 4, 0, 1, 2, 3, so only the cells set from sixes can put equal kinds
        // side by side.
        Piece[][] board = new Piece[5][5];
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 5; row++) {
                board[col][row] = new Piece(game, (col + 2 * row) % 5);
            }
        }
        for (int[] cell : sixes) {
            // Each cell is {col, row, kind}; a later cell for the same place overwrites an earlier
            // one.
            board[cell[0]][cell[1]].index = cell[2];
        }
        return board;
    }

    @Test
    public void solverTakesTheScoringDrop() {
        // kind 5 pushed into the bottom row from the left makes [5, 5, 5, ...]
        Piece[][] board = board(new int[] {0, 4, 5}, new int[] {1, 4, 5});
        // With the two set cells the bottom row reads 5, 5, 0, 1, 2, so the push from the left
        // puts a third 5 beside them.
        assertEquals(0, new BoardSolver(2).solve(board, 5, 3));
    }

    @Test
    public void solverFindsTheDropThatLeavesTheOtherPieceNothing() {
        // kind 6 pushed into row 2 from the right (entry 12) would score; of the drops of kind 5,
        // none scores, and the first that breaks the pair is entry 2, into row 2 from the left
        Piece[][] board = board(new int[] {3, 2, 6}, new int[] {4, 2, 6});
        // Row 2 reads 4, 0, 1, 6, 6 once the two cells are set, and the 6 passed last is the kind
        // that must be kept from scoring.
        assertEquals(2, new BoardSolver(2).solve(board, 5, 6));
    }

    @Test
    public void solverNeverLeavesTheFifteenEntries() {
        // A fixed seed gives the same 60 boards on every run, so a failure repeats.
        Random random = new Random(7);
        for (int i = 0; i < 60; i++) {
            Piece[][] board = board();
            for (int col = 0; col < 5; col++) {
                for (int row = 0; row < 5; row++) {
                    // A fresh nextInt(3) per cell makes -1 possible only in rows 0 and 1: row 0
                    // gets it when the draw is 1 or 2, row 1 only when it is 2.
                    board[col][row].index = row < random.nextInt(3) ? -1 : random.nextInt(7);
                }
            }
            // The solver argument cycles 0, 1, 2, and both kinds passed range over 0 to 6.
            int entry = new BoardSolver(i % 3).solve(board, random.nextInt(7), random.nextInt(7));
            assertTrue("entry " + entry, entry >= 0 && entry <= 14);
        }
    }

    @Test
    public void scoreTablesKeepTheBestFirst() {
        App.initScores();
        assertArrayEquals(new int[5], App.scores);
        assertEquals("", App.scoreNames[4]);
        assertTrue(App.isNewScore(50));
        App.addScore(300, "b");
        App.addScore(500, "a");
        App.addScore(100, "c");
        assertArrayEquals(new int[] {500, 300, 100, 0, 0}, App.scores);
        assertArrayEquals(new String[] {"a", "b", "c", "", ""}, App.scoreNames);
        // a tie is no new record
        assertFalse(App.isNewScore(300));
        App.addScore(600, "d");
        App.addScore(400, "e");
        assertFalse(App.isNewScore(50));
        // 450 goes in between 500 and 400 and pushes the last score, 100, out of the table; the
        // names move with their scores.
        App.addScore(450, "f");
        assertArrayEquals(new int[] {600, 500, 450, 400, 300}, App.scores);
        assertArrayEquals(new String[] {"d", "a", "f", "e", "b"}, App.scoreNames);

        // fewer moves are better, and 0 is an empty place
        assertFalse(App.isNewBest(0));
        assertTrue(App.isNewBest(40));
        App.addBest(12, "b");
        App.addBest(8, "a");
        App.addBest(20, "c");
        assertArrayEquals(new int[] {8, 12, 20, 0, 0}, App.fewestMoves);
        assertArrayEquals(new String[] {"a", "b", "c", "", ""}, App.fewestMovesNames);
        // A tie with a kept entry is not new even while empty places remain, unlike 25 just below.
        assertFalse(App.isNewBest(12));
        assertTrue(App.isNewBest(15));
        assertTrue(App.isNewBest(25));
        App.addBest(30, "d");
        App.addBest(40, "e");
        assertFalse(App.isNewBest(50));
        App.addBest(9, "f");
        assertArrayEquals(new int[] {8, 9, 12, 20, 30}, App.fewestMoves);
    }

    @Test
    public void langFileHoldsEveryTextTheCodeReads() throws Exception {
        My.display.loadText("/lang.dat");
        // Only literal keys inside getText("...") calls are caught, so keys that appear in no such
        // call, like b3 to b5 below, must be listed by hand.
        Pattern getText = Pattern.compile("getText\\(\"(\\w+)\"\\)");
        // The path is relative, so the test must run from the project's root folder.
        try (Stream<Path> sources = Files.list(Paths.get("src/main/java/dalrania/slidealama"))) {
            for (Path source : (Iterable<Path>) sources::iterator) {
                Matcher m = getText.matcher(new String(Files.readAllBytes(source), "UTF-8"));
                while (m.find()) {
                    assertNotNull(m.group(1), My.display.getText(m.group(1)));
                }
            }
        }
        for (String key : new String[] {"b3", "b4", "b5"}) {
            assertNotNull(key, My.display.getText(key));
        }
        // '|' is a line break; a key's colon is dropped
        assertTrue(My.display.getText("text_help").indexOf('\n') > 0);
        // a glyph for each character of the fonts
        for (ImageSet font : new ImageSet[] {App.instance.templateFont, App.instance.digitFont, App.instance.pointsFont,
                App.instance.template2Font}) {
            for (Object glyph : font.images) {
                assertNotNull(font.name, glyph);
            }
        }
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceOrAtTheLimit() {
        // 6 px glyphs in 60 px: a line may not reach 10 characters
        WrappedText text = new WrappedText(App.instance.templateFont, "aaa bbb ccc ddd");
        text.wrapText(60);
        assertEquals("aaa bbb\nccc ddd", text.text);
        assertEquals(7 * 6, text.textWidth);
        text = new WrappedText(App.instance.templateFont, "abcdefghijklmno");
        text.wrapText(60);
        assertEquals("abcdefghij\nklmno", text.text);
    }

    @Test
    public void fixedPointAndTrig() {
        assertEquals(1500, new FixedPoint("1.5").scaled);
        assertEquals(-50, new FixedPoint("-0.05").scaled);
        // The scale is 1000: digits past the third decimal are dropped, not rounded.
        assertEquals(12345, new FixedPoint("12.3456").scaled);
        assertEquals(-1, new FixedPoint("-1.5").getWhole());
        assertEquals(3000, FixedPoint.multiply(new FixedPoint("1.5"), new FixedPoint(2)).scaled);
        assertEquals(3500, FixedPoint.divideInts(7, 2).scaled);
        assertEquals(2000, FixedPoint.dividedInto(3, new FixedPoint("1.5")).scaled);
        assertEquals(0, FixedPoint.dividedInto(3, new FixedPoint(0)).scaled);
        assertEquals(-500, FixedPoint.subtractFrom(1, new FixedPoint("1.5")).scaled);
        assertEquals(7500, FixedPoint.times(new FixedPoint("2.5"), 3).scaled);
        assertEquals("0.500", new FixedPoint("0.5").toString());
        assertEquals("-1.500", new FixedPoint("-1.5").toString());

        assertEquals(1000, Trig.sin(Trig.HALF_PI).scaled);
        // The expected values fit whole degrees cut down: 2.1 rad is about 120.3°, giving sin 120°
        // = 0.866, and 1.047 rad below is 59.99°, cut to 59°, hence 515 rather than 500.
        assertEquals(866, Trig.sin(new FixedPoint("2.1")).scaled);
        assertEquals(-500, Trig.sin(new FixedPoint("3.666")).scaled);
        assertEquals(-1000, Trig.sin(new FixedPoint("4.713")).scaled);
        // sine is odd, also below one radian
        assertEquals(-469, Trig.sin(new FixedPoint("-0.5")).scaled);
        assertEquals(-Trig.sin(new FixedPoint("2.0")).scaled, Trig.sin(new FixedPoint("-2.0")).scaled);
        // under one degree is 0
        assertEquals(0, Trig.sin(new FixedPoint("0.01")).scaled);
        assertEquals(515, Trig.cos(new FixedPoint("1.047")).scaled);
        // cosine is even, and 1 under one degree
        assertEquals(-500, Trig.cos(new FixedPoint("-2.1")).scaled);
        assertEquals(1000, Trig.cos(new FixedPoint(0)).scaled);
        assertEquals(5, Trig.abs(-5));
    }
}
