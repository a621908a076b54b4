/*
 * Loads numbered PNG frames one at a time from a folder, with the counter starting at 1 and
 * zero-padded to three digits.
 */
package dalrania.slidealama;

import javax.microedition.lcdui.Image;

public final class FrameLoader {

	private String folder;
	private int frameIndex;

	public FrameLoader(String folder) {
		this.folder = folder;
		frameIndex = 1;
	}

	public final void reset() {
		frameIndex = 1;
	}

	public final void collectGarbage() {
		System.gc();
	}

	public final Image nextFrame() {
		String indexStr = "" + frameIndex;
		while (indexStr.length() < 3) {
			indexStr = "0" + indexStr;
		}
		String imageName = folder + "/" + indexStr + ".png";

		Image result;
		try {
			result = Image.createImage(imageName);
		} catch (Exception ex) {
			System.out.println("Error while loading \"" + imageName + "\"");
			ex.printStackTrace();
			return null;
		}
		// The counter only advances after a successful load, so a failed frame returns null and
		// the same name is tried again on the next call.
		frameIndex++;
		return result;
	}

	public final void skipFrames(int frames) {
		frameIndex += frames;
	}
}
