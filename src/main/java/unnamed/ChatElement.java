/*
 * Turns chat text into a flat array of drawable pieces and paints them. wrapText has splitLines
 * cut the text into word-sized chunks that fit the screen width, with recognised smiley codes
 * pulled out as chunks of their own. It then makes one element per chunk: a text element with
 * font, colour and optional shadow, or a sprite element for a smiley when settings allow. Each
 * element carries its pixel width and height for layout, and paint draws whichever kind of content
 * it holds. The static smileysEnabled flag is read by both wrapping steps.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// drawable with width/height; text wrap builds element lists from DataTable strings
public final class ChatElement {
    private Font font;
    private int color;
    /**
     * Holds a String, an Integer sprite id or a DrawableElement; paint checks these in that order
     * and draws nothing for any other type.
     */
    public Object content;
    private boolean shadow;
    public int width;
    public int height;
    /**
     * Off after class load and after either reset routine; while it is off, neither splitLines nor
     * wrapText looks for smileys.
     */
    public static boolean smileysEnabled;

    static {
        MultiME.classLoaded("n");
        smileysEnabled = false;
    }

    public ChatElement(final String text, final Font font, final int color) {
        this(text, font, color, false);
    }

    public ChatElement(final String content, final Font font, final int color, boolean shadow) {
        this.font = font;
        this.color = color;
        this.content = content;
        this.width = font.stringWidth(content);
        this.height = font.getHeight();
        // Shadow is kept only when setting 76 is enabled; with it the element grows by one pixel
        // each way, matching the one-pixel offset that paint draws it at.
        if (shadow && !DataTable.isEnabled(76)) {
            shadow = false;
        }
        this.shadow = shadow;
        if (shadow) {
            ++this.width;
            ++this.height;
        }
    }

    /**
     * Sprite element: its size comes from the part cache, and font, colour and shadow stay unset,
     * which paint never reads for an Integer.
     */
    public ChatElement(final int sprite) {
        this.content = new Integer(sprite);
        this.width  = PartImageCache.getInstance().getPartWidth(sprite);
        this.height = PartImageCache.getInstance().getPartHeight(sprite);
    }

    /**
     * The copy shares font and colour but always has no shadow, since the three-argument
     * constructor passes false.
     */
    public final ChatElement copyWithText(final String text) {
        return new ChatElement(text, this.font, this.color);
    }

    // wrap and convert smiley runs to icon parts
    public static ChatElement[] wrapText(final String text, final Font font, final int color) {
        // A null text is wrapped as an empty string; the later overloads pass their text straight
        // to splitLines and need it non-null.
        String shown = text;
        if (text == null) {
            shown = "";
        }
        return wrapText(shown, font, color, false);
    }

    public static ChatElement[] wrapText(final String text, final Font font, final int color, final boolean shadow) {
        return wrapText(-1, text, font, color, shadow);
    }

    /**
     * A non-negative icon becomes a sprite element at index 0 and shifts every chunk one slot up,
     * so the array length is the chunk count plus one.
     */
    public static ChatElement[] wrapText(final int icon, final String text, final Font font, final int color, final boolean shadow) {
        final Vector splitLines = splitLines(text, font);
        final int size = splitLines.size();
        int first = 0;
        if (icon >= 0) {
            first = 1;
        }
        final ChatElement[] array = new ChatElement[size + first];
        if (icon >= 0) {
            array[0] = new ChatElement(icon);
        }
        for (int i = 0; i < size; ++i) {
            final String line = (String)splitLines.elementAt(i);
            int smiley;
            // A chunk starting with a smiley code becomes sprite 45 plus the smiley index, e.g.
            // index 3 gives sprite 48; this needs both the static flag and setting 69, otherwise
            // the code is drawn as text.
            if (ChatElement.smileysEnabled && DataTable.isEnabled(69) && (smiley = Codec.findSmileyAt(line, 0)) != -1) {
                array[i + first] = new ChatElement(45 + smiley);
            }
            else {
                array[i + first] = new ChatElement(line, font, color, shadow);
            }
        }
        return array;
    }

    public final void paint(final Graphics graphics, final int x, final int y) {
        if (this.content instanceof String) {
            String text;
            // Chunks that end a line keep their newline from splitLines; it is cut off before
            // drawing.
            if ((text = (String)this.content).endsWith("\n")) {
                text = text.substring(0, text.length() - 1);
            }
            graphics.setFont(this.font);
            // Two grey copies, one pixel right and one pixel right and down, sit beneath the
            // coloured text.
            if (this.shadow) {
                graphics.setColor(10066329);
                graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(this.color);
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (this.content instanceof Integer) {
            final int sprite;
            // Sprites 11 and 9 are drawn only while PartImageCache.blink is true; drawing errors
            // are swallowed.
            if (((sprite = ((Integer)this.content).intValue()) == 11 || sprite == 9) && !PartImageCache.blink) {
                return;
            }
            try {
                PartImageCache.getInstance().drawSprite(graphics, sprite, x, y);
            }
            catch (Exception ex) {}
            return;
        }
        if (this.content instanceof DrawableElement) {
            try {
                ((DrawableElement)this.content).paint(graphics, x, y);
            }
            catch (Exception ex2) {}
        }
    }

    // wrap to screen width
    private static Vector splitLines(final String s, final Font font) {
        Theme.ensureLoaded();
        final int n = Theme.screenWidth() - 20;
        int n2 = 0;
        final Vector<String> vector = new Vector<String>();
        final StringBuffer sb = new StringBuffer();
        String string = s;
        // A trailing space is added so the last word is closed like every other.
        if (!s.endsWith(" ")) {
            string = s + " ";
        }
        final int length = string.length();
        for (int i = 0; i < length; ++i) {
            int findSmileyAt = -1;
            if (ChatElement.smileysEnabled) {
                findSmileyAt = Codec.findSmileyAt(string, i);
            }
            // Smiley 25 is ignored when the two preceding characters are a digit after a digit or
            // minus sign, or when an '@' follows before the next space.
            if (findSmileyAt == 25 && i > 2) {
                final char prev;
                final char prev2;
                if ((prev = string.charAt(i - 1)) >= '0' && prev <= '9' && ((prev2 = string.charAt(i - 2)) == '-' || (prev2 >= '0' && prev2 <= '9'))) {
                    findSmileyAt = -1;
                }
                if (findSmileyAt == 25) {
                    int n3;
                    char c;
                    for (n3 = i; n3 < length && (c = string.charAt(n3)) != ' '; ++n3) {
                        if (c == '@') {
                            findSmileyAt = -1;
                            break;
                        }
                    }
                }
            }
            // Any pending chunk is closed first so the smiley stands alone; i then skips past the
            // smiley's text, taken from DataTable entry 958 plus its index.
            if (findSmileyAt != -1) {
                if (sb.length() > 0) {
                    vector.addElement(sb.toString());
                    sb.setLength(0);
                    n2 = 0;
                }
                vector.addElement(DataTable.getString(958 + findSmileyAt));
                i += DataTable.getString(958 + findSmileyAt).length() - 1;
            }
            else {
                final char char3 = string.charAt(i);
                final int charWidth = font.charWidth(char3);
                if (char3 != '\r') {
                    if (sb.length() > 10 && (char3 == '.' || char3 == '@')) {
                        sb.append(char3);
                    }
                    else if (char3 != ' ' && char3 != '\n') {
                        sb.append(char3);
                        if ((n2 += charWidth) <= n - 5) {
                            continue;
                        }
                    }
                    else if (char3 == '\n' && i < length - 2) {
                        sb.append('\n');
                    }
                    else if (char3 == ' ') {
                        sb.append(' ');
                    }
                    vector.addElement(sb.toString());
                    sb.setLength(0);
                    n2 = 0;
                }
            }
        }
        if (sb.length() > 0) {
            vector.addElement(sb.toString());
        }
        return vector;
    }

    /**
     * Repeats the static initializer to restore the class state.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("n");
        smileysEnabled = false;
    }

    public static void staticSuperCleaningRoutine() {
        smileysEnabled = false;
    }
}
