package dalrania.slidealama;

import javax.microedition.lcdui.Graphics;

/**
 * Scene in slot 1 that asks for a short text over a plain panel. Phone keys 2 to 9 type letters by
 * repeated presses, 1 and 0 their digit; the left soft key deletes the last letter and the right
 * soft key confirms, which GameScene.paint hands to the listener as choice 1.
 */
public final class InputPrompt extends GameScene {

	// letters of phone keys 1 to 9 and 0, in the order of the InputState slots 5 to 14
	private static final String[] KEY_LETTERS = { "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "0" };

	private WrappedText message;
	private WrappedText input;
	private String text = "";
	private int maxLength;
	private int lastKey = -1;
	private int letterIndex;
	private long lastPressTime;

	public InputPrompt(String message, int maxLength) {
		this.maxLength = maxLength;
		this.message = new WrappedText(App.instance.templateFont, message);
		this.message.wrapText(GameCanvas.screenWidth - 2 * App.instance.templateFont.getWidth());
		this.message.setAlignWidth(GameCanvas.screenWidth);
		this.message.lineSpacing = 2;
		this.input = new WrappedText(App.instance.templateFont, "");
		this.input.setAlignWidth(GameCanvas.screenWidth);
		setSoftKeys(App.instance.backKeyImage, App.instance.okKeyImage);
	}

	public final void paint(Graphics g) {
		super.paint(g);

		int charHeight = App.instance.templateFont.getHeight();
		int height = message.getTextHeight() + 5 * charHeight;
		int top = (GameCanvas.screenHeight - height) / 2;

		g.setColor(15721376);
		g.fillRect(0, top, GameCanvas.screenWidth, height);
		g.setColor(6901760);
		g.drawRect(-1, top, GameCanvas.screenWidth + 1, height - 1);

		// the typed text sits in a white box wide enough for maxLength letters
		int boxWidth = (maxLength + 1) * App.instance.templateFont.getWidth();
		int boxY = top + message.getTextHeight() + 2 * charHeight;
		g.setColor(16777215);
		g.fillRect((GameCanvas.screenWidth - boxWidth) / 2, boxY - 2, boxWidth, charHeight + 4);

		message.setOffset(0, top + charHeight);
		message.draw(g);
		input.setOffset(0, boxY);
		input.draw(g);

		if (active) {
			for (int key = 0; key < KEY_LETTERS.length; key++) {
				if (InputState.keyStates[key + 5]) {
					type(key);
				}
			}
		}

		// keys are read without reset, so a held key would type again on every frame
		InputState.clearKeys();
	}

	private void type(int key) {
		String letters = KEY_LETTERS[key];
		long now = System.currentTimeMillis();

		// the same key pressed again within a second steps the last letter through its letters
		if (key == lastKey && letters.length() > 1 && now - lastPressTime < 1000) {
			letterIndex = (letterIndex + 1) % letters.length();
			text = text.substring(0, text.length() - 1) + letters.charAt(letterIndex);
		} else if (text.length() < maxLength) {
			letterIndex = 0;
			text = text + letters.charAt(0);
		} else {
			return;
		}

		lastKey = key;
		lastPressTime = now;
		input.setText(text);
	}

	public final void onLeftPressed() {
		if (text.length() > 0) {
			setText(text.substring(0, text.length() - 1));
		}
	}

	public final void setText(String text) {
		this.text = text;
		lastKey = -1;
		input.setText(text);
	}

	public final String getText() {
		return text;
	}
}
