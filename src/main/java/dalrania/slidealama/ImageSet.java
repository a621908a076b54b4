/*
 * Splits one image resource into named frame sets. FrameLoader hands out frames in order, and each
 * set takes as many frames as its name has characters, so the names must follow the resource's
 * frame order.
 */
package dalrania.slidealama;

import javax.microedition.lcdui.Image;

public final class ImageSet
{
	public Image[] images;
	public String name;

	public static ImageSet[] loadImages(String resource, String[] names)
	{
		ImageSet[] imageSets = new ImageSet[names.length];
		FrameLoader loader = new FrameLoader(resource);
		loader.reset();
		for (int s = 0; s < imageSets.length; s++)
		{
			imageSets[s] = new ImageSet();
			imageSets[s].name = names[s];
			imageSets[s].images = new Image[names[s].length()];
			for (int i = 0; i < imageSets[s].images.length; i++)
			{
				imageSets[s].images[i] = loader.nextFrame();
			}
		}
		loader.collectGarbage();
        return imageSets;
    }

	public final int getWidth()
	{
		// Size comes from the first frame.
		return images[0].getWidth();
	}
	public final int getHeight()
	{
		return images[0].getHeight();
	}
}
