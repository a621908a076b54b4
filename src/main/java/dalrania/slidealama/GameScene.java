/*
 * Base scene that checks soft-key input on each paint. Key 17 or a touch on the left image reports
 * choice 0, key 18 or a touch on the right image reports choice 1, and key 4 fires and reports 0.
 * Each calls its overridable hook and the listener, then the soft-key slide animation advances.
 * setSoftKeys starts a slide in or out, scroll moves scrollOffset each frame, and drawSoftKeys
 * draws the images shifted by it.
 */
package dalrania.slidealama;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {

	public GameCanvas owner;
	public boolean visible = true;
	public boolean active = true;
	public Image leftImage;
	public Image rightImage;
	private int scrollSpeed = 1;
	private int baseWidth = 0;
	public boolean settled = true;
	
	public FixedPoint offsetX = new FixedPoint(0);
	public FixedPoint offsetY = new FixedPoint(0);

	private int scrollOffset = 0;
	public ChoiceListener listener;
	public int scrollStep = 5;

	public GameScene() {
		active = true;
	}

	public void paint(Graphics g) {

		if (active) {
			// Passing false leaves the key flag set for other readers. The soft-key choices are
			// accepted only once the slide has settled.
			if ((InputState.consumeKey17(false)
					|| (leftImage != null && InputState
							.hitTest(
									0,
									GameCanvas.screenHeight
											- leftImage.getHeight(),
									leftImage.getWidth(), leftImage.getHeight())))
					&& settled) {
				onLeftPressed();
				if (listener != null) {
					listener.onSelect(this, 0);
				}
			} else if ((InputState.consumeKey18(false)
					|| (rightImage != null && InputState.hitTest(
							GameCanvas.screenWidth - rightImage.getWidth(),
							GameCanvas.screenHeight - rightImage.getHeight(),
							rightImage.getWidth(), rightImage.getHeight())))
					&& settled) {
				onRightPressed();
				if (listener != null) {
					listener.onSelect(this, 1);
				}
			} else if (InputState.consumeKey4(false)) {
				onFire();
				if (listener != null) {
					listener.onSelect(this, 0);
				}
			}
		}

		scroll();
	}

	public void onHide() {
	}

	public void onRightPressed() {
	}

	public void onLeftPressed() {
	}

	public void onFire() {
	}

	/*
	 * EN: Show buttons on the bottom of the screen TH: แสดงปุ่มที่ด้านล่างของหน้าจอ
	 */
	public final void setSoftKeys(Image leftImg, Image rightImg) {
		if (leftImg == null && rightImg == null) {
			// Both null starts a slide out at negative speed, and scroll clears the images once
			// the offset reaches baseWidth.
			scrollSpeed = -scrollStep;
			return;
		}
		if (leftImage != leftImg || rightImage != rightImg) {
			// baseWidth is taken once from the first non-null image and reused as the slide
			// distance for all later images.
			if (baseWidth == 0) {
				baseWidth = leftImg == null ? (rightImg == null ? 0
						: rightImg.getWidth()) : leftImg.getWidth();
			}
			scrollOffset = baseWidth;
			leftImage = leftImg;
			rightImage = rightImg;
		}
		scrollSpeed = scrollStep;
	}

	public final void drawSoftKeys(Graphics g) {
		if (leftImage != null) {
			g.drawImage(leftImage, 0 - scrollOffset, GameCanvas.screenHeight,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightImage != null) {
			g.drawImage(rightImage, GameCanvas.screenWidth + scrollOffset,
					GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	// slides the buttons in or out; settled once they are in place
	private void scroll() {
		// settled is true only on a frame where no sliding is left. For example, with baseWidth 40
		// and scrollStep 5, the offset needs eight frames to reach 0 and the ninth settles.
		settled = false;
		if (scrollOffset > 0 && scrollSpeed > 0) {
			scrollOffset -= scrollSpeed;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		} else if (scrollOffset < baseWidth && scrollSpeed < 0) {
			scrollOffset -= scrollSpeed;
		} else if (scrollSpeed < 0) {
			leftImage = rightImage = null;
		} else {
			settled = true;
		}
	}

	public final int adjustX(int x) {
		return x - offsetX.getWhole();
	}

	public final int adjustY(int y) {
		return y - offsetY.getWhole();
	}
}
