/*
 * Seeds both score tables and opens each full table to check its top row. It then opens the erase
 * prompt twice: the right soft key leaves both tables as they were, and the left soft key wipes
 * them.
 */
package dalrania.slidealama;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {

    private static void choose(int row) {
        Phone.select(row);
        Phone.menuKey(Phone.FIRE);
    }

    private static String firstRow(MenuScreen menu) {
        // Reads the menu's scoreRows field by reflection; the first row's text ends in a newline.
        return ((WrappedText[]) Phone.get(menu, "scoreRows"))[0].text;
    }

    @Test
    public void showsBothTablesAndErasesThemOnlyOnYes() {
        MenuScreen menu = Phone.startToMenu();
        // 500 outranks 300, and 12 is the only entry for fewest moves, so ann and cy should head
        // their tables.
        App.addScore(300, "bob");
        App.addScore(500, "ann");
        App.addBest(12, "cy");
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(MenuScreen.STATE_SCORES);

        choose(0);
        Phone.waitForMenu(MenuScreen.STATE_SCORE_FULL);
        assertEquals("1 ann...500\n", firstRow(menu));
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitForMenu(MenuScreen.STATE_SCORES);
        choose(1);
        Phone.waitForMenu(MenuScreen.STATE_SCORE_FULL);
        assertEquals("1 cy...12\n", firstRow(menu));
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitForMenu(MenuScreen.STATE_SCORES);

        // Row 3 of the scores menu opens the erase prompt.
        choose(3);
        Phone.waitForMenu(MenuScreen.STATE_ERASESCORES);
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitForMenu(MenuScreen.STATE_SCORES);
        assertEquals(500, App.scores[0]);
        assertEquals(12, App.fewestMoves[0]);

        choose(3);
        Phone.waitForMenu(MenuScreen.STATE_ERASESCORES);
        Phone.menuKey(Phone.SOFT_LEFT);
        Phone.waitForMenu(MenuScreen.STATE_SCORES);
        assertEquals(0, App.scores[0]);
        assertEquals("", App.scoreNames[0]);
        assertEquals(0, App.fewestMoves[0]);
    }
}
