/*
 * Draws a frame's pixel region with an adjustable overall alpha and orientation by editing one
 * cached ARGB buffer in place. onTick sets the target alpha. paint then updates the buffer lazily:
 * applyMode re-transforms it when the requested mode changes, and resolveAlpha rewrites its alpha
 * bytes when the target differs from the alpha already baked in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class AlphaSprite extends TileFrame
{
    private int[] pixels;
    private byte[] alphas;
    /**
     * Target alpha read as an unsigned byte, where -1 means 255; a value of 0 makes paint draw
     * nothing.
     */
    private byte alpha = -1;
    /**
     * Alpha currently baked into pixels; 0 means the buffer has not been prepared yet.
     */
    private byte lastAlpha;
    /**
     * Transform currently applied to pixels and alphas, compared by XOR in applyMode.
     */
    private byte mode;
    private AlphaSprite mirror;

    AlphaSprite(TileFrame frame)
    {
        frame.copyTo(this);
        pixels = new int[width * height];
        BaseCanvas.copyRegion(frame.sheet, pixels, width, frame.regionX, frame.regionY, width, height);
    }

    private AlphaSprite() {
    }

    private void resolveAlpha()
    {
        if (alpha == 0) {
            return;
        }
        // On first preparation, a buffer holding only fully opaque or fully clear pixels is
        // normalized so that one XOR can later retarget it. If any pixel is semi-transparent, the
        // original alphas are saved for scaling instead.
        if (lastAlpha == 0)
        {
            // At a full target alpha the copied pixels are already right, so they stay untouched
            // and lastAlpha stays 0.
            if ((alpha & 0xFF) == 255) {
                return;
            }
            boolean semi = false;
            int i = pixels.length - 1;
            while (i >= 0) {
                int c = pixels[i] >>> 24;
                if ((c != 0) && (c != 255))
                {
                    semi = true;
                    break;
                }
                i--;
            }
            if (semi)
            {
                alphas = new byte[pixels.length];
                i = pixels.length - 1;
                while (i >= 0)
                {
                    alphas[i] = ((byte)(pixels[i] >> 24));
                    i--;
                }
            }
            else
            {
                i = pixels.length - 1;
                while (i >= 0)
                {
                    int c = pixels[i];
                    if ((c & 0xFF000000) != 0) {
                        pixels[i] = (0xFF000000 | c & 0xFFFFFF);
                    } else {
                        // fully transparent pixels get a marker value that the alpha XOR skips
                        pixels[i] = 16711935;
                    }
                    i--;
                }
            }
            lastAlpha = -1;
        }
        int i;
        if (alphas != null)
        {
            // Scales each original alpha by (alpha+1)/256 inside the top byte; for example, an
            // original 128 at target 127 gives 128*128/256 = 64.
            int a = ((alpha & 0xFF) + 1 << 16);
            i = pixels.length - 1;
            while (i >= 0)
            {
                pixels[i] = (alphas[i] & 0xFF) * a & 0xFF000000 | pixels[i] & 0xFFFFFF;
                i--;
            }
        }
        else
        {
            // Every non-marker pixel's alpha byte equals lastAlpha, so XOR with the difference
            // turns it into alpha; going from 255 to 128 flips by 127.
            int a = (alpha ^ lastAlpha) << 24;
            i = pixels.length - 1;
            while (i >= 0)
            {
                if (pixels[i] != 16711935) {
                    pixels[i] ^= a;
                }
                i--;
            }
        }
        lastAlpha = alpha;
    }

    public final void paint(Graphics g, int x, int y, int mode)
    {
        if (alpha == 0) {
            return;
        }
        x += getX(mode);
        y += getY(mode);
        AlphaSprite frame = this;
        // Bit 0x4 draws from mirror. It is built once from a full-alpha buffer whose transforms
        // applyMode(0) has undone, and its width and height are swapped. Restoring this.alpha
        // afterwards leaves lastAlpha out of step, so the next plain paint resolves again.
        if ((mode & 0x4) != 0)
        {
            if (mirror == null)
            {
                mirror = new AlphaSprite();
                copyTo(mirror);
                mirror.width = height;
                mirror.height = width;

                int alpha = this.alpha & 0xFF;
                this.alpha = -1;
                resolveAlpha();
                applyMode(0);
                mirror.pixels = TileFrame.rotateInts(pixels, width, height);
                TileFrame.flipInts(mirror.pixels, mirror.width, mirror.height);

                this.alpha = ((byte)alpha);
            }
            frame = mirror;
            mirror.alpha = alpha;
            mode = TileFrame.rotateIndex(mode);
        }
        if (frame.mode != mode) {
            frame.applyMode(mode);
        }
        if (frame.alpha != frame.lastAlpha) {
            frame.resolveAlpha();
        }
        BaseCanvas.drawPixels(g, frame.pixels, 0, frame.width, x, y, frame.width, frame.height);
    }

    public final void onTick(int ticks)
    {
        // Only the low byte counts, so 256 ticks gives alpha 0 and hides the sprite.
        alpha = ((byte)ticks);
    }

    public final TileFrame cloneFrame()
    {
        // Returns the same instance, so every clone shares pixels, mode and alpha.
        return this;
    }

    private void applyMode(int mode)
    {
        // The XOR of the old and new mode is the transform needed from the current orientation.
        // alphas is transformed too, so it stays aligned with pixels.
        int m = this.mode ^ mode;
        TileFrame.transformInts(pixels, width, height, m);
        if (alphas != null) {
            TileFrame.transformBytes(alphas, width, height, m);
        }
        this.mode = ((byte)mode);
    }

    public final boolean isAnimated()
    {
        return true;
    }
}
