/*
 * Base for paintable items: by default paint(Graphics) forwards to the positioned form at the
 * origin with no flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {
    protected Drawable() {
    }
    public void paint(Graphics graphics) {
        this.paint(graphics, 0, 0, 0);
    }

    public abstract void paint(Graphics graphics, int x, int y, int flags);
}
