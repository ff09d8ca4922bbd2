/*
 * A frame cut from a sprite sheet: an offset, size and anchor, plus the sheet region it is drawn
 * from. The getters compute its box and anchor under a MIDP Sprite transform, where bit 4 swaps
 * the axes and bits 2 and 1 mirror horizontally and vertically. paint passes the untransformed
 * region to drawRegion at the transformed offset. setData unpacks a ten-short record, and setSheet
 * gives a whole frame array one shared image. The static helpers mirror or rotate raw int and byte
 * pixel arrays with the same transform bits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileFrame extends Drawable {
	public short srcX;
	public short srcY;
	public short width;
	public short height;
	public short anchorX;
	public short anchorY;
	public short transform;
	public short frameFlags;
	private byte mirrorFlag;
	short regionX;
	short regionY;
	Image sheet;

	static {
		short[] transformTable = new short[]{0, 16384, 8192, 24576, 16474, 270, 90, 16654};
	}

	/**
	 * Keeps the low two bits and swaps 1 and 2, while 0 and 3 are unchanged: 5 gives 2, and 6
	 * gives 1.
	 */
	static int rotateIndex(int rotation) {
		int newRot;

		if((newRot = rotation & 3) == 2)
		{
			newRot = 1;
		}
		else if ( newRot == 1)
		{
			newRot = 2;
		}

		return newRot;

	}
	/**
	 * Copies geometry, transform and flags, but not regionX, regionY or the sheet image.
	 */
	final void copyTo(TileFrame other)  {
		other.srcX = this.srcX;
		other.srcY = this.srcY;
		other.width = this.width;
		other.height = this.height;
		other.anchorX = this.anchorX;
		other.anchorY = this.anchorY;
		other.transform = this.transform;
		other.frameFlags = this.frameFlags;
		other.mirrorFlag = this.mirrorFlag;
	}

	public static boolean isMirroredIndex(int transform) {
		return(((transform & 4) != 0));
	}

	public final int getX(int transform) {
		// With srcX -4 and width 10, transform 2 gives -(-4+10) = -6, so the box spans -6 to 4,
		// the mirror of -4 to 6. With bit 4 set, the value comes from the y extent instead.
		return (transform & 4) != 0 ?((transform & 1) == 0 ? this.srcY : -(this.srcY + this.height)):((transform & 2) == 0 ? this.srcX : -(this.srcX + this.width));
	}

	public final int getY(int transform) {
		return (transform & 4) != 0 ?((transform & 2) == 0 ? this.srcX : -(this.srcX + this.width)):((transform & 1) == 0 ? this.srcY : -(this.srcY + this.height));
	}

	/**
	 * The anchor point under the transform: swapped when rotated, negated when mirrored.
	 */
	public final int getAnchorX(int transform) {
		return (transform & 4) != 0 ? ((transform & 1) == 0 ? this.anchorY : -this.anchorY) : ((transform & 2) == 0 ? this.anchorX : -this.anchorX);
	}

	public final int getAnchorY(int transform) {
		return (transform & 4) != 0 ? ((transform & 2) == 0 ? this.anchorX : -this.anchorX) : ((transform & 1) == 0 ? this.anchorY : -this.anchorY);
	}

	/**
	 * Transforms with bit 4 rotate by 90 degrees, so width and height trade places.
	 */
	public final int getWidthFor(int transform) {
		return (transform & 4) == 0 ? this.width : this.height;
	}

	public final int getHeightFor(int transform) {
		return (transform & 4) == 0 ? this.height : this.width;
	}

	/**
	 * data is row-major with stride columns and height rows. Transform 3 is done as a single
	 * whole-array reversal, which turns [a b; c d] into [d c; b a]. Otherwise bit 2 reverses each
	 * row and bit 1 reverses the rows, both in place. Bit 4 is not handled here, and rotateInts is
	 * the helper that swaps axes.
	 */
	static void transformInts(int[] data, int stride, int height, int transform) {
		if(transform == 3)
		{
			// full reversal of the pixel array
			int[] pixels = data;
			int end = pixels.length - 1;
			for(int start = 0; start < end; ++start, --end) {
				int swap = pixels[start];
				pixels[start] = pixels[end];
				pixels[end] = swap;
			}
			return;
		}
		if((transform & 2) != 0) {
			flipInts(data, stride, height);
		}
		if((transform & 1) != 0 ) {
			int[] pixels = data;
			for(int column = 0;
					column < stride; ++column)
			{
				int offset = column;
				// offset1 starts on the last row of the same column. height/2 swaps meet in the
				// middle, so with an odd height the middle row stays put.
				int offset1 = column + stride * (height - 1);

				for(int rot = height >>> 1;
						rot > 0; --rot)
				{
					int swap = pixels[offset];
					pixels[offset] = pixels[offset1];
					pixels[offset1] = swap;
					offset += stride;
					offset1 -= stride;
				}
			}
		}
	}

	/**
	 * Reverses each row of stride pixels in place. With an odd stride the middle pixel stays.
	 */
	static void flipInts(int[] data, int stride, int rows) {
		int rowStart = 0;
		for(int row = 0;
				row < rows; ++row) {
			int left = rowStart;
			int right = rowStart + stride - 1;

			for(int rot = stride >>> 1; rot > 0; --rot) {
				int swap = data[left];
				data[left] = data[right];
				data[right] = swap;
				++left;
				--right;
			}

			rowStart += stride;
		}
	}


	/**
	 * Returns a new array rotated 90 degrees clockwise, with height as its new stride: source
	 * (row, column) goes to column*height + (height-1-row). For example, [a b; c d] becomes [c a;
	 * d b].
	 */
	static int[] rotateInts(int[] pixels, int width, int height) {
		int[] newPixels;
		newPixels = new int[height * width];
		int	srcOffset = 0;
		for(int row = 0; row < height; ++row) {
			int column = 0;
			int dest = height - 1;

			for(; column < width; dest += height) {
				newPixels[dest - row] = pixels[srcOffset + column];
				++column;
			}

			srcOffset += width;
		}
		return newPixels;

	}


	/**
	 * The byte-array version of transformInts: same bit rules, done in place.
	 */
	static void transformBytes(byte[] data, int stride, int height, int transform) {

		if(transform == 3) {
			byte[] datam = data;
			int offset = datam.length - 1;
			for(int offset1 = 0; offset1 < offset; ++offset1, --offset) {
				byte swap = datam[offset1];
				datam[offset1] = datam[offset];
				datam[offset] = swap;
			}
			return;
		}
		if((transform & 2) != 0) {
			byte[] datam = data;
			int rowStart = 0;
			for(int row = 0;
					row < height; ++row) {
				int offset1 = rowStart;
				int offset2 = rowStart + stride - 1;
				for(int half = stride >>> 1;
						half > 0; --half) {
					byte swap = datam[offset1];
					datam[offset1] = datam[offset2];
					datam[offset2] = swap;
					++offset1;
					--offset2;
				}
				rowStart += stride;
			}
		}
		if((transform & 1) != 0) {
			byte[] datam = data;
			for(int column = 0;
					column < stride; ++column) {
				int offset1 = column;
				int offset = column + stride * (height - 1);
				for(int half = height >>> 1; half > 0;  --half) {
					byte swap = datam[offset1];
					datam[offset1] = datam[offset];
					datam[offset] = swap;
					offset1 += stride;
					offset -= stride;
				}
			}
		}
	}

	/**
	 * drawRegion applies the transform to the untransformed width and height itself, so only the
	 * offset needs the transform here. Frames of zero or negative size draw nothing.
	 */
	public void paint(Graphics graphics, int x, int y, int transform) {
		int newX = x + this.getX(transform);
		int newY = y + this.getY(transform);
		short frameWidth = this.width;
		short frameHeight = this.height;
		if(frameWidth > 0 && frameHeight > 0) {
			graphics.drawRegion(this.sheet, this.regionX, this.regionY, frameWidth, frameHeight, transform, newX, newY, GameScreen.leftAnchor);
		}

	}
	/**
	 * Loads the image once and shares that single Image among all frames in the array.
	 */
	static void setSheet(TileFrame[]tf, int sheetIndex) {
		Image sheet = Resources.loadImageAlt(sheetIndex);
		for(int i = 0; i < tf.length; ++i) {
			tf[i].sheet = sheet;
		}
	}

	/**
	 * data must hold at least ten shorts. Element 8 packs the transform in its low 15 bits and a
	 * flag in its top bit. 0x8005 gives transform 5 and mirrorFlag -1, since the short is
	 * sign-extended before the shift. Without the top bit, mirrorFlag is 0.
	 */
	final void setData( short[] data) {
		this.srcX = data[0];
		this.srcY = data[1];
		this.regionX = data[2];
		this.regionY = data[3];
		this.width = data[4];
		this.height = data[5];
		this.anchorX = data[6];
		this.anchorY = data[7];
		this.transform = (short)(data[8] & 32767);
		this.frameFlags = data[9];
		this.mirrorFlag = (byte)(data[8] >>> 15);
	}

	/**
	 * Wraps this frame in a new AlphaSprite, which simplifyFrames uses to replace non-animated
	 * frames.
	 */
	public TileFrame cloneFrame() {
		return new AlphaSprite(this);
	}

	public boolean isAnimated() {
		return false;
	}

	public void onTick(int ticks) {
	}

	public static void simplifyFrames(TileFrame[]frames) {

		// Only the first frame's isAnimated decides for the whole array, and an empty array is
		// left as it is.
		if(frames.length > 0 && !frames[0].isAnimated()) {
			for(int i = 0; i < frames.length; ++i) {
				frames[i] = frames[i].cloneFrame();
			}

		}

	}
	TileFrame() {
	}

}
