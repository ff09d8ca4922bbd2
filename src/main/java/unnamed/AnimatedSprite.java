/*
 * Paints one glyph from a FontLoader sheet as a sprite. paint(Graphics) looks up a packed entry in
 * the sheet's glyphOffsets table and draws that glyph at offsetX/offsetY with transformFlags. It
 * then clears drawMode. The positioned paint shifts those fields for one call and restores them
 * afterwards. It overrides Drawable's positioned form, so the two paint methods do not call each
 * other in a loop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Drawable
{
	public FontLoader sheet;
	public char frameCount;
	public char frameBase;
	public char frameOffset;
	public short x;
	public short y;
	public short frameWidth;
	public short frameHeight;
	public byte animationMode;
	public byte drawMode;
	public byte transformFlags;
	public short offsetX;
	public short offsetY;
	
	public AnimatedSprite()
	{
		// Empty
	}
	
	public AnimatedSprite(FontLoader sheet)
	{
		this.sheet = sheet;
	}
	
	public final void paint(Graphics graphics)
	{
		if (this.sheet != null)
		{
			if (this.frameCount != 0)
			{
				// The table is indexed by frameBase plus y. The top 10 bits of the entry are the
				// glyph index, so an entry of 0x00C00000 gives glyph 3.
				int glyphIndex = this.sheet.glyphOffsets[this.frameBase + this.y] >>> 22;
				this.sheet.drawRun(graphics, glyphIndex, this.offsetX, this.offsetY, this.transformFlags);
				this.drawMode = 0;
			}
		}
	}

	/**
	 * The shift and the XOR are undone after drawing: XORing the same transform twice cancels, so
	 * the fields are unchanged once the call returns.
	 */
	public final void paint(Graphics graphics, int dx, int dy, int transform)
	{
		this.offsetX += dx;
		this.offsetY += dy;
		this.transformFlags ^= transform;
		this.paint(graphics);
		this.offsetX -= dx;
		this.offsetY -= dy;
		this.transformFlags ^= transform;
	}
}
