/*
 * Edits a name through a T9Input, keeping the last accepted text in committed and the live text in
 * buffer. begin has to be called to start editing. advance feeds each key to the T9 decoder and
 * ends entry once buffer reaches HighScoreScreen.maxNameLength, while handleKey, called each
 * frame, applies decoded characters to buffer.
 */
package unnamed;

public class TextEntry {
   private BaseCanvas display;

   private T9Input keys;

   private boolean active;

   private String committed;

   private String buffer;

   public boolean finished;

   public TextEntry(BaseCanvas baseCanvas) {
      display = baseCanvas;
      keys = new T9Input();
   }

   public final void begin(String s) {
      active = true;
      committed = s;
      buffer = s;
      keys.reset(true);

   }

   private void finish() {
      active = false;
      keys.reset(false);
      finished = true;
   }

   public final boolean isActive() {
      return active;
   }

   public final String getCommitted() {
      return committed;
   }

   public final String getBuffer() {
      return buffer;
   }

   public final int advance(int i) {
      if (active) {
         i = keys.handleKey(i);
         // At the length limit, entry ends as soon as the T9 timeout has run out or a multi-tap is
         // pending; finish sets finished but leaves committed as it was.
         if (buffer.length() >= HighScoreScreen.maxNameLength) {
            if (keys.timeout <= 0) {
               finish();
            } else if (keys.multiTapPending) {
               keys.multiTapPending = false;
               finish();
            }
         }
      } else if (display.isKeyDown((byte) 3) || display.isKeyDown((byte) 8) || display.isKeyDown((byte) 27)) {
         begin(buffer);
      }
      return i;
   }

   public final boolean handleKey() {
      boolean z = false;
      if (active) {
         keys.tick(display.frameTime);
         char c;
         // A newline or key 8 or 27 copies buffer into committed and stops editing; these paths
         // leave finished unchanged.
         if ((c = keys.getCommittedChar()) != '\n'
                  && !display.isKeyDown((byte) 8) && !display.isKeyDown((byte) 27)) {
            // Backspace, delete or key 3 removes the last character; on an empty buffer it commits
            // and stops in the same way as the newline path.
            if (c != '\b' && c != '\u007f' && !display.isKeyDown((byte) 3)) {
               if (c != ' ' && c > ' ') {
                  // a pending multi-tap character is replaced, not appended
                  if (keys.isCommittedFlag() && buffer.length() > 0)  {
                     buffer = buffer.substring(0, buffer.length() - 1);
                  }
                  buffer = new StringBuffer(String.valueOf(buffer))
                        .append(c).toString();
               }
            } else if (buffer.length() > 0) {
               System.out.println();
               buffer = buffer.substring(0, buffer.length() - 1);
            } else {
               committed = buffer;
               active = false;
               keys.reset(false);
            }
         } else {
            committed = buffer;
            active = false;
            keys.reset(false);
         }
         z = true;
      }
      return z;
   }
}
