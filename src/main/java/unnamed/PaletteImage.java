package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image together with its table of 2-byte palette entries.
 */
public final class PaletteImage {
	public Image image;
	public short[] palette;

	public final void setData(Image image, short[] palette) {
		this.image = image;
		this.palette = palette;
	}
}
