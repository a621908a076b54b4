/*
 * The MIDlet entry point: it builds the game canvas and shows the splash screen, but only on the
 * first startApp, since the platform may call startApp again after a pause. Static fields let
 * other classes reach the canvas and the current screens. showGame and showMenu load their images
 * and then swap the scene, and destroyApp saves data before quitting.
 */
package dalrania.slidealama;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class My extends MIDlet
{
	public static My instance;
	public static GameCanvas display;
	public static SlideScreen gameScreen;
	public static LoadingScreen loadingScreen;
	public static SplashScreen introScreen;
	public static MenuScreen menuScreen;
	public static boolean started = false;

	public My()
	{
        super();
		// Initialize instance
        instance = this;
    }

	public final void startApp() throws MIDletStateChangeException
	{
        if ( started == false )
        {
            display = new GameCanvas(this);
            display.fps = 20;
            display.backgroundColor = 6901760;
            display.showFps = false;
            App.initStores();
            introScreen = new SplashScreen();
            display.setScene(introScreen, 0);
            started = true;
        }
    }
	public static void showGame()
	{
        // The game's images are loaded before the new screen is built and shown.
        App.instance.loadAnimations();
        gameScreen = new SlideScreen();
        display.setScene(gameScreen, 0);
    }
    public static void showMenu(int initialState)
	{
        // Screen images are loaded before the menu is built, as in showGame.
        App.instance.loadScreenImages();
        menuScreen = new MenuScreen(initialState);
        display.setScene(menuScreen, 0);
    }

	public final void pauseApp()
	{
    }

	public final void destroyApp(boolean unconditional)
	{
        App.saveData();
        display.quit();
    }
}
