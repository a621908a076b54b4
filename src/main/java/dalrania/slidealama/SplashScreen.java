package dalrania.slidealama;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * paint advances the stages; each image fades in through progress 0..100 before its timer counts.
 */
public final class SplashScreen extends GameScene implements Runnable {

	private Image logoImage;
	private Image iconImage;
	private Thread loaderThread;
	private long stageStartTime;

	/**
	 * Stage of the splash sequence:
	 * <ul>
	 * <li>0 = icon image is shown</li>
	 * <li>1 = logo image is shown</li>
	 * <li>2 = title image is shown while resources load</li>
	 * <li>3 = waiting to switch to the loading screen</li>
	 * </ul>
	 */
	private int stage = 0;

	private int progress = 0;
	private int speed = 1;
	private boolean loaded = false;
	private boolean skipRequested = false;
	private boolean firstPaint = true;

	/**
	 * Loads the splash images and prepares the loader thread.
	 */
	public SplashScreen() {
		try {
			logoImage = Image.createImage("/dalrania.png");
			iconImage = Image.createImage("/icq.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		loaderThread = new Thread(this);
		// Starting above 100 makes the first paint clamp progress to 100, so the image appears at
		// once.
		if (!My.display.isAlphaOn()) {
			// skip the fade-in
			progress = 101;
		}
	}

	/**
	 * 
	 * Paints the splash on top of whatever was drawn before.
	 * 
	 * @param g
	 *            Graphics object to be used for drawing.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
		if (firstPaint) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			firstPaint = false;
		}
		// A null image, such as a failed load, throws NullPointerException, and the whole frame is
		// skipped.
		try {
			switch (stage) {
			case 0:
				if (progress > 100) {
					// The 3-second timer starts only once the icon is fully shown.
					stageStartTime = System.currentTimeMillis();
					// after the icon appeared, begin loading resources
					if (!loaderThread.isAlive() && !loaded) {
						loaderThread.start();
					}
					// stop the icon image fading in
					speed = 0;
					progress = 100;
				}
				GameCanvas.drawImageClipped(g, iconImage,
						GameCanvas.screenWidth / 2,
						GameCanvas.screenHeight / 2, progress, 3);

				// wait for a skip request or until some time has passed
				if ((skipRequested || System.currentTimeMillis() - stageStartTime > 3000)
						&& progress == 100) {
					skipRequested = false;
					stage = 1;
					stageStartTime = System.currentTimeMillis();
					progress = 0;
					if (!My.display.isAlphaOn()) {
						progress = 101;
					}
					// resume the animation
					speed = 1;
				}
				break;
			case 1:
				if (progress > 100) {
					// stop the fade-in
					speed = 0;
					progress = 100;
				}
				GameCanvas.drawImageClipped(g, logoImage,
						GameCanvas.screenWidth / 2,
						GameCanvas.screenHeight / 2, progress, 3);
				// Stage 2 draws App.instance.helpImage, so this stage waits until it is non-null.
				if (App.instance.helpImage != null
						&& (skipRequested || System.currentTimeMillis()
								- stageStartTime > 3000) && progress == 100) {
					skipRequested = false;
					// reset the fade for the next image
					speed = 0;
					progress = 0;
					stage = 2;
					if (!My.display.isAlphaOn()) {
						progress = 101;
					}
					// resume the animation
					speed = 1;
					stageStartTime = System.currentTimeMillis();
				}
				break;
			case 2:
				if (progress > 100) {
					// stop the fade-in
					speed = 0;
					progress = 100;
				}
				GameCanvas.drawImageClipped(g, App.instance.helpImage,
						GameCanvas.screenWidth / 2, GameCanvas.screenHeight,
						progress, Graphics.BOTTOM | Graphics.HCENTER);
				if (!loaded) {
					g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
							Font.SIZE_SMALL));
					GameCanvas.drawShadowText(g, My.display.getText("loading"),
							GameCanvas.screenWidth / 2,
							GameCanvas.screenHeight - 2, 0xffffff, 0x000000,
							1, Graphics.BOTTOM | Graphics.HCENTER);
				}
				// wait until the resources are loaded and some time has passed
				if (loaded
						&& (skipRequested || System.currentTimeMillis()
								- stageStartTime > 6000) && progress == 100) {
					skipRequested = false;
					stage = 3;
				}
				break;
			case 3:
				if (!My.display.isAlphaOn()) {
					g.drawImage(App.instance.helpImage, GameCanvas.screenWidth / 2,
							GameCanvas.screenHeight, Graphics.BOTTOM
									| Graphics.HCENTER);
				}
				// A LoadingScreen is created only while scene slot 2 is empty.
				if (My.display.getScene(2) == null) {
					My.loadingScreen = new LoadingScreen(3);
				}
				break;
			default:
				break;
			}
			// At speed 1 progress climbs 6 per frame and passes 100 on the 17th frame (102), where
			// it is clamped.
			progress += 6 * speed;
			// Keys are cleared every frame after super.paint has handled them, so a press never
			// carries into a later stage.
			InputState.clearKeys();
		} catch (NullPointerException ex) {
			// skip this frame
		}
	}

	/**
	 * Loads the game resources in the background.
	 */
	public final void run() {
		App.init();
		App.loadData();

		// Set only after both loading calls return. Stage 2 waits on it.
		loaded = true;
	}

	/**
	 * Cleans up the splash screen images to free up the memory.
	 */
	public final void releaseImages() {
		iconImage = null;
		logoImage = null;
	}

	/**
	 * Fire behaves like the left key and requests a skip.
	 */
	public final void onFire() {
		onLeftPressed();
	}

	public final void onRightPressed() {
		super.onRightPressed();
	}

	public final void onLeftPressed() {
		skipRequested = true;
	}
}
