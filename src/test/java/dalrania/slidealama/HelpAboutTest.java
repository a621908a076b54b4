/*
 * Opens the help screen and then the about screen from the main menu. For each, it checks that
 * DOWN scrolls the panel, that UP scrolls partway back and that the right soft key returns to the
 * game menu.
 */
package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    private static void readAndGoBack(MenuScreen menu, int row, int state) {
        Phone.select(row);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(state);
        assertEquals(0, Phone.intOf(menu, "scrollPanel"));
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.DOWN);
        int scrolled = Phone.intOf(menu, "scrollPanel");
        // scrollPanel starts at 0 and goes negative as the text moves up.
        assertTrue("scrolled down: " + scrolled, scrolled < 0);
        Phone.menuKey(Phone.UP);
        assertTrue(Phone.intOf(menu, "scrollPanel") > scrolled);
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitForMenu(MenuScreen.STATE_GAMEMENU);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        MenuScreen menu = Phone.startToMenu();
        readAndGoBack(menu, 3, MenuScreen.STATE_HELPSCREEN);
        readAndGoBack(menu, 4, MenuScreen.STATE_ABOUTSCREEN);
    }
}
