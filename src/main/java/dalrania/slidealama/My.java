package dalrania.slidealama;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class My extends MIDlet
{
	public static My instance;
	public static GameCanvas display;
	public static SlideScreen menuScreen;
	public static LoadingScreen gameScreen;
	public static SplashScreen introScreen;
	public static MenuScreen levelScreen;
	public static boolean started = false;

	public My()
	{
        super();
		// Initialize instance
        instance = this;
    }

	public final void startApp() throws MIDletStateChangeException
	{
        // startApp may run again after the app is resumed, so this flag keeps the canvas and
        // splash screen from being built a second time.
        if ( started == false )
        {
            display = new GameCanvas(this);
            display.fps = 20;
            display.backgroundColor = 6901760;
            display.showFps = false;
            App.initStores();
            introScreen = new SplashScreen();
            display.setSprite(introScreen, 0);
            started = true;
        }
    }
	public static void showMenu()
	{
        // The game's images are loaded before the new screen is built and shown.
        App.instance.loadAnimations();
        menuScreen = new SlideScreen();
        display.setSprite(menuScreen, 0);
    }
    public static void showLevel(int levelNum)
	{
        App.instance.loadScreenImages();
        levelScreen = new MenuScreen(levelNum);
        display.setSprite(levelScreen, 0);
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
