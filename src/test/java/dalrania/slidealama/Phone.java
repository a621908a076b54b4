package dalrania.slidealama;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game headless, as the emulator does, and presses its keys (test helper). */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts the MIDlet; returns once the splash is the scene in slot 0. */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "dalrania.slidealama.My"});
        waitFor("splash", () -> My.display != null && My.display.getScene(0) instanceof SplashScreen, 10000);
    }

    /** Starts the MIDlet, skips the splash and answers the sounds question: the main menu is up. */
    static MenuScreen startToMenu() {
        start();
        waitFor("sounds question", () -> {
            if (My.menuScreen != null) {
                return true;
            }
            if (My.display.getScene(2) == null) {
                key(FIRE);
            }
            return false;
        }, 30000);
        MenuScreen menu = My.menuScreen;
        waitFor("loading done", () -> My.display.getScene(2) == null && My.display.getScene(0) == menu, 10000);
        menuKey(SOFT_LEFT);
        waitForMenu(MenuScreen.STATE_GAMEMENU);
        return menu;
    }

    /**
     * Presses and releases a key. It is held until the canvas has begun three frames, so that a whole
     * frame reads it even when one frame is slow (the game calls System.gc() in some of them).
     */
    static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        long frame = (Long) get(My.display, "lastFrameTime");
        long end = System.currentTimeMillis() + 2000;
        display.keyPressed(code);
        for (int frames = 0; frames < 3 && System.currentTimeMillis() < end; sleep(10)) {
            long now = (Long) get(My.display, "lastFrameTime");
            if (now != frame) {
                frame = now;
                frames++;
            }
        }
        display.keyReleased(code);
        sleep(100);
    }

    /** Presses a soft key once the scene's soft keys are in place. */
    static void softKey(GameScene scene, int code) {
        waitFor("soft keys in place", () -> scene.settled, 5000);
        key(code);
    }

    /** Presses a key once the menu has settled. */
    static void menuKey(int code) {
        waitFor("menu settled", () -> (Boolean) get(My.menuScreen, "ready") && intOf(My.menuScreen, "nextState") == -1
                && My.menuScreen.settled, 10000);
        key(code);
    }

    /** Moves the menu's selection down to the given row. */
    static void select(int row) {
        while (intOf(My.menuScreen, "selected") != row) {
            menuKey(DOWN);
        }
    }

    static void waitForMenu(int state) {
        waitFor("menu state " + state, () -> My.menuScreen != null && intOf(My.menuScreen, "state") == state
                && intOf(My.menuScreen, "nextState") == -1 && (Boolean) get(My.menuScreen, "ready"), 15000);
    }

    /** From the main menu: New game > the given row (0 one player, 1 two players, 2 Bluetooth, 3 AI vs AI). */
    static void newGame(int row) {
        menuKey(FIRE);
        waitForMenu(MenuScreen.STATE_TWOPLAYERMENU);
        for (int i = 0; i < row; i++) {
            menuKey(DOWN);
        }
        menuKey(FIRE);
    }

    /** From the main menu: New game > 1 player > the given level > the given side, until the board plays. */
    static SlideScreen gameAgainstComputer(int level, int side) {
        newGame(0);
        waitForMenu(MenuScreen.STATE_COMPSELECT);
        for (int i = 0; i < level; i++) {
            menuKey(DOWN);
        }
        menuKey(FIRE);
        waitForMenu(MenuScreen.STATE_LEVELSCREEN);
        if (side == 1) {
            menuKey(RIGHT);
        }
        menuKey(FIRE);
        return waitForPlay();
    }

    /** Waits until it is the given side's turn to push and the board is still. */
    static void waitForTurn(SlideScreen game, int turn) {
        waitFor("turn " + turn, () -> intOf(game, "state") == 0 && intOf(game, "turn") == turn && game.ready
                && game.running && My.display.getScene(2) == null, 30000);
    }

    static SlideScreen waitForPlay() {
        waitFor("board", () -> My.gameScreen != null && My.display.getScene(2) == null
                && intOf(My.gameScreen, "state") == 0 && My.gameScreen.ready && My.gameScreen.running, 30000);
        return My.gameScreen;
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    static int intOf(Object target, String name) {
        return (Integer) get(target, name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
