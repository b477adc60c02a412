/*
 * Parses a packed resource of image parts and composite shapes once, then draws either kind onto a
 * MIDP Graphics. loadParts reads, in stream order, ten image entries (a name plus packed part
 * headers giving source position, size and a flip code), then sixty shapes listing sprite ids with
 * offsets. The read helpers share the instance cursors imageIndex, partIndex and shapeIndex, so
 * they only work when called in that order. drawSprite sends ids below 221 to a clipped blit from
 * a lazily created image, and higher ids to shapes that call drawSprite again for each of their
 * parts. Static helpers draw rounded outlines and stepped panels, and updateBlink toggles a shared
 * flag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PartImageCache {
   static {
      // Registers the class with MultiME under the same tag that loadParts and drawPartImage pass
      // when fetching resources.
      MultiME.classLoaded("ac");
   }

   /**
    * Created and filled by the first getInstance call, and cleared by both static reset routines.
    */
   private static PartImageCache instance = null;
   /**
    * Written only by updateBlink and the reset routines.
    */
   public static boolean blink = false;
   /**
    * Open only while loadParts runs, and closed at its end.
    */
   private DataInputStream data = null;
   /**
    * Parse cursor that runs across all ten images without resetting, so part ids are numbered
    * consecutively over every image.
    */
   private int partIndex;
   private int shapeIndex;
   private int imageIndex;
   /**
    * Per-image slots; imageLoadable turns false after a failed creation so the image is not
    * requested again.
    */
   private String[] imageNames = new String[10];
   private boolean[] imageLoadable = new boolean[10];
   private Image[] images = new Image[10];
   /**
    * Part tables indexed by part id 0..220; partImage holds the image slot the part is cut from.
    */
   private int[] partImage = new int[221];
   private int[] partSourceX = new int[221];
   private int[] partSourceY = new int[221];
   private int[] partWidth = new int[221];
   private int[] partHeight = new int[221];
   private int[] partFlip = new int[221];
   /**
    * Shape tables indexed by sprite id minus 221.
    */
   private int[] shapePartCounts = new int[60];
   private int[] shapeWidths = new int[60];
   private int[] shapeHeights = new int[60];
   private int[][] shapePartIndices = new int[60][];
   private int[][] partOffsetX = new int[60][];
   private int[][] partOffsetY = new int[60][];
   /**
    * Rotation codes that decodeFlip compares against; the reset routines rewrite them.
    */
   private static int codeZero = 0;
   private static int codeOne = 1;
   private static int codeTwo = 2;
   private static int codeThree = 3;

   /**
    * The instance is stored before loadParts runs, so a missing resource or a parse error still
    * leaves a singleton holding whatever was read, and later calls never reload it.
    */
   public static PartImageCache getInstance() {
      if (instance == null) {
         instance = new PartImageCache();
         instance.loadParts();
      }

      return instance;
   }

   private PartImageCache() {
   }

   private void loadParts() {
      // Without the resource every table stays zero and every image slot stays null.
      InputStream stream = MultiME.getResourceAsStream(this.getClass(), "/imgparts.dat", "ac");
      if (stream != null) {
         this.data = new DataInputStream(stream);

         try {
            // imageIndex is a field because readPartHeader records it as the image of each part it
            // reads.
            for(this.imageIndex = 0; this.imageIndex < 10; ++this.imageIndex) {
               this.imageNames[this.imageIndex] = this.data.readUTF();
               this.imageLoadable[this.imageIndex] = true;
               // One byte, so an image holds 0..255 parts.
               int partCount = this.readUnsignedByte();

               for(int part = 0; part < partCount; ++part) {
                  this.readPartHeader();
                  // Advanced only after all the part readers have written at the current index.
                  ++this.partIndex;
               }
            }

            for(this.shapeIndex = 0; this.shapeIndex < 60; ++this.shapeIndex) {
               this.readShape();
            }

            // Reused as the loop index for the offset pass.
            this.shapeIndex = 0;

            // shift each part's offset by its own size
            while(true) {
               if (this.shapeIndex >= 60) {
                  break;
               }

               // This pass runs after every shape is read because getPartWidth of an id at or
               // above 221 reads shapeWidths. For example, a stored X offset of 40 for a part 16
               // wide becomes 24.
               int count = this.shapePartCounts[this.shapeIndex];

               for(int part = 0; part < count; ++part) {
                  int[] offsetsX = this.partOffsetX[this.shapeIndex];
                  offsetsX[part] -= this.getPartWidth(this.shapePartIndices[this.shapeIndex][part]);
                  int[] offsetsY = this.partOffsetY[this.shapeIndex];
                  offsetsY[part] -= this.getPartHeight(this.shapePartIndices[this.shapeIndex][part]);
               }

               ++this.shapeIndex;
            }
         } catch (Exception e) {
         }

         // Runs whether or not parsing threw, and any error from close is ignored.
         try {
            this.data.close();
         } catch (Exception e) {
         }

      }
   }

   /**
    * For example, id 5 draws part 5 and id 224 draws shape 3.
    */
   public final void drawSprite(Graphics g, int id, int x, int y) {
      if (id < 221) {
         this.drawPartImage(g, id, x, y);
      } else {
         this.drawShape(g, id - 221, x, y);
      }

   }

   private void drawPartImage(Graphics g, int part, int x, int y) {
      int image = this.partImage[part];
      // The image is created on first use from its stored name with a leading slash.
      if (this.images[image] == null && this.imageLoadable[image]) {
         String path = new StringBuffer().append("/").append(this.imageNames[image]).toString();

         try {
            this.images[image] = MultiME.createImage(path, "ac");
         } catch (Exception e) {
            // Marking the slot stops every later draw of its parts from retrying the creation.
            this.imageLoadable[image] = false;
         }
      }

      if (this.images[image] != null) {
         int srcX = this.partSourceX[part];
         int srcY = this.partSourceY[part];
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int width = this.partWidth[part];
         int height = this.partHeight[part];
         // Trims the right and bottom edges to the clip. With clipX 0, clipWidth 176, x 170 and
         // width 16, width becomes 6.
         if (clipX + clipWidth < x + width) {
            width = clipX + clipWidth - x;
         }

         if (clipY + clipHeight < y + height) {
            height = clipY + clipHeight - y;
         }

         // Trims the left edge by moving x and the source X together. With clipX 10 and x 4, the
         // overlap is 6, so x becomes 10, width drops by 6 and srcX grows by 6.
         if (clipX > x) {
            int overlap = clipX - x;
            x = clipX;
            width -= overlap;
            srcX += overlap;
         }

         if (clipY > y) {
            int overlap = clipY - y;
            y = clipY;
            height -= overlap;
            srcY += overlap;
         }

         g.setClip(x, y, width, height);
         // The whole image is drawn shifted by the part's source position, and the clip set just
         // before lets only the part's rectangle show. For example, a part at source (32,16) drawn
         // at (100,50) puts the image origin at (68,34).
         g.drawImage(this.images[image], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
         // Restores the caller's clip so later drawing is not limited to this part.
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }

   /**
    * Part sizes come straight from the header, and shape sizes come from readShape after its plus
    * one.
    */
   public final int getPartWidth(int id) {
      return id < 221 ? this.partWidth[id] : this.shapeWidths[id - 221];
   }

   public final int getPartHeight(int id) {
      return id < 221 ? this.partHeight[id] : this.shapeHeights[id - 221];
   }

   /**
    * Outlines a narrower top box of topWidth by topHeight sitting on a wider bottom box, with cut
    * corners and a step at the top box's right edge. When the bottom is less than 10 pixels wider,
    * it draws one rounded border of bottomWidth by the summed heights instead. Each drawRect with
    * a zero width or height draws a line one pixel longer than its other size.
    */
   private void drawPanel(Graphics g, int x, int y, int topWidth, int topHeight, int bottomWidth, int bottomHeight, int color) {
      if (bottomWidth - topWidth < 10) {
         drawRoundBorder(g, x, y, bottomWidth, topHeight + bottomHeight, color);
      } else {
         g.setColor(color);
         // stepY is the row where the top box ends and the bottom box's upper edge runs right.
         int topRight = x + topWidth - 1;
         int stepY = y + topHeight - 1;
         int bottomRight = x + bottomWidth - 1;
         int bottomY = stepY + bottomHeight;
         g.drawRect(x + 1, y + 2, 0, 1);
         g.drawRect(x + 2, y + 1, 1, 0);
         g.drawRect(x + 4, y, topWidth - 9, 0);
         g.drawRect(topRight - 3, y + 1, 1, 0);
         g.drawRect(topRight - 1, y + 2, 0, 1);
         g.drawRect(topRight, y + 4, 0, topHeight - 9);
         g.drawRect(topRight + 1, stepY - 3, 0, 1);
         g.drawRect(topRight + 2, stepY - 1, 1, 0);
         g.drawRect(topRight + 4, stepY, bottomWidth - topWidth - 8, 0);
         g.drawRect(bottomRight - 3, stepY + 1, 1, 0);
         g.drawRect(bottomRight - 1, stepY + 2, 0, 1);
         g.drawRect(bottomRight, stepY + 4, 0, bottomHeight - 8);
         g.drawRect(bottomRight - 1, bottomY - 3, 0, 1);
         g.drawRect(bottomRight - 3, bottomY - 1, 1, 0);
         g.drawRect(x + 4, bottomY, bottomWidth - 9, 0);
         g.drawRect(x + 2, bottomY - 1, 1, 0);
         g.drawRect(x + 1, bottomY - 3, 0, 1);
         g.drawRect(x, y + 4, 0, bottomY - y - 8);
      }
   }

   /**
    * Fills first and then draws the border over the fill, so the border pixels stay in
    * borderColor.
    */
   public final void drawPanelFrame(Graphics g, int x, int y, int topWidth, int topHeight, int bottomWidth, int bottomHeight, int borderColor, int fillColor) {
      if (bottomWidth - topWidth < 10) {
         this.drawOutline(g, x, y, bottomWidth, topHeight + bottomHeight, borderColor, fillColor);
      } else {
         g.setColor(fillColor);
         g.fillRect(x + 1, y + 2, topWidth - 2, topHeight);
         g.drawRect(x + 2, y + 1, topWidth - 5, topHeight);
         g.fillRect(x + 1, y + topHeight + 1, bottomWidth - 2, bottomHeight - 3);
         g.drawRect(x + 2, y + topHeight, bottomWidth - 5, bottomHeight - 2);
         // These small marks fill the inner corner where the top box meets the wider bottom box.
         g.drawRect(x + topWidth - 1, y + topHeight - 4, 0, 3);
         g.drawRect(x + topWidth - 1, y + topHeight - 1, 3, 0);
         g.drawRect(x + topWidth, y + topHeight - 2, 0, 0);
         drawPanel(g, x, y, topWidth, topHeight, bottomWidth, bottomHeight, borderColor);
      }
   }

   /**
    * Width and height are reduced by one so right and bottom name the last pixel column and row.
    * With x 0 and width 20, right is 19. Each corner is cut by two short segments.
    */
   private static void drawRoundBorder(Graphics g, int x, int y, int width, int height, int color) {
      --width;
      --height;
      g.setColor(color);
      int right = x + width;
      int bottom = y + height;
      g.drawRect(x + 1, y + 2, 0, 2);
      g.drawRect(x + 2, y + 1, 2, 0);
      g.drawRect(x + 5, y, width - 10, 0);
      g.drawRect(right - 4, y + 1, 2, 0);
      g.drawRect(right - 1, y + 2, 0, 2);
      g.drawRect(right, y + 5, 0, height - 10);
      g.drawRect(right - 1, bottom - 4, 0, 2);
      g.drawRect(right - 4, bottom - 1, 2, 0);
      g.drawRect(x + 5, bottom, width - 10, 0);
      g.drawRect(x + 2, bottom - 1, 2, 0);
      g.drawRect(x + 1, bottom - 4, 0, 2);
      g.drawRect(x, y + 5, 0, height - 10);
   }

   /**
    * The fill is inset by one to two pixels so it stays inside the cut corners drawn afterwards.
    */
   public final void drawOutline(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor) {
      g.setColor(fillColor);
      g.fillRect(x + 1, y + 2, width - 2, height - 4);
      g.drawRect(x + 2, y + 1, width - 5, height - 3);
      drawRoundBorder(g, x, y, width, height, borderColor);
   }

   /**
    * Same outline as drawRoundBorder but with each corner cut by a single pixel.
    */
   public static void drawCornerBorder(Graphics g, int x, int y, int width, int height, int color) {
      --width;
      --height;
      g.setColor(color);
      int right = x + width;
      int bottom = y + height;
      g.drawRect(x + 1, y + 1, 0, 0);
      g.drawRect(x + 2, y, width - 4, 0);
      g.drawRect(right - 1, y + 1, 0, 0);
      g.drawRect(right, y + 2, 0, height - 4);
      g.drawRect(right - 1, bottom - 1, 0, 0);
      g.drawRect(x + 2, bottom, width - 4, 0);
      g.drawRect(x + 1, bottom - 1, 0, 0);
      g.drawRect(x, y + 2, 0, height - 4);
   }

   /**
    * For example, time 2000 leaves 500, so blink is true, and time 2300 leaves 800, so it is
    * false.
    */
   public static void updateBlink(long time) {
      blink = time % 1500L < 750L;
   }

   /**
    * Header bits 7-5 choose the source format, bits 4-3 the size format, bit 2 mirroring and bits
    * 1-0 the rotation. Source bytes come before size bytes in the stream, so the reads must stay
    * in this order.
    */
   private void readPartHeader() throws IOException {
      this.partImage[this.partIndex] = this.imageIndex;
      int header = this.readUnsignedByte();
      int format = header & 224;
      this.readPartSource(format);
      format = header & 24;
      this.readPartSize(format);
      boolean mirrored = (header & 4) != 0;
      this.decodeFlip(mirrored, header & 3);
   }

   /**
    * Stores a transform code in partFlip for the current part. A mirrored part with rotation 0
    * matches no branch and keeps 0. The comparisons use the static code fields, so the result
    * depends on their current values.
    */
   private void decodeFlip(boolean mirrored, int rotation) {
      int transform = 0;
      if (mirrored) {
         if (rotation == codeOne) {
            transform = 5;
         } else if (rotation == codeTwo) {
            transform = 3;
         } else if (rotation == codeThree) {
            transform = 6;
         }
      } else if (rotation == codeZero) {
         transform = 2;
      } else if (rotation == codeOne) {
         transform = 7;
      } else if (rotation == codeTwo) {
         transform = 1;
      } else if (rotation == codeThree) {
         transform = 4;
      }

      this.partFlip[this.partIndex] = transform;
   }

   /**
    * Format 0 reads nothing and leaves the source at (0,0). For format 128, bytes 18 and 52 give
    * srcX 291 and srcY 4. Formats 160 and 192 use readShort, which is signed.
    */
   private void readPartSource(int format) throws IOException {
      int srcX = 0;
      int srcY = 0;
      if (format == 32) {
         srcY = this.readUnsignedByte();
      } else if (format == 64) {
         srcX = this.readUnsignedByte();
      } else if (format == 96) {
         srcX = this.readUnsignedByte();
         srcY = this.readUnsignedByte();
      } else if (format == 128) {
         int high = this.readUnsignedByte();
         int low = this.readUnsignedByte();
         srcX = high << 4 | low >> 4;
         srcY = low & 15;
      } else if (format == 160) {
         srcY = this.data.readShort();
      } else if (format == 192) {
         srcX = this.data.readShort();
      } else if (format == 224) {
         int first = this.readUnsignedByte();
         int second = this.readUnsignedByte();
         int third = this.readUnsignedByte();
         // two 12-bit values packed into three bytes
         srcX = first << 4 | second >> 4;
         srcY = (second & 15) << 8 | third;
      }

      this.partSourceX[this.partIndex] = srcX;
      this.partSourceY[this.partIndex] = srcY;
   }

   /**
    * For format 0, byte 63 gives width 4 and height 16, and format 8 covers sizes 17 to 32. Every
    * other value, that is 24, reads two 12-bit sizes from three bytes.
    */
   private void readPartSize(int format) throws IOException {
      int width = 0;
      int height = 0;
      int packed;
      if (format == 0) {
         packed = this.readUnsignedByte();
         width = (packed >> 4) + 1;
         height = (packed & 15) + 1;
      } else if (format == 8) {
         packed = this.readUnsignedByte();
         width = (packed >> 4) + 17;
         height = (packed & 15) + 17;
      } else if (format == 16) {
         width = this.readUnsignedByte();
         height = this.readUnsignedByte();
      } else {
         int first = this.readUnsignedByte();
         packed = this.readUnsignedByte();
         int third = this.readUnsignedByte();
         width = first << 4 | packed >> 4;
         height = (packed & 15) << 8 | third;
      }

      this.partWidth[this.partIndex] = width;
      this.partHeight[this.partIndex] = height;
   }

   /**
    * readByte yields -128..127, and adding 256 maps the negatives onto 128..255, so -1 becomes
    * 255.
    */
   private int readUnsignedByte() throws IOException {
      int value;
      if ((value = this.data.readByte()) < 0) {
         value = 256 + value;
      }

      return value;
   }

   /**
    * Each part goes back through drawSprite, so a shape part may itself be a shape. Its offsets
    * were already reduced by its size in loadParts.
    */
   private void drawShape(Graphics g, int shape, int x, int y) {
      if (shape <= 60) {
         int count = this.shapePartCounts[shape];

         for(int part = 0; part < count; ++part) {
            this.drawSprite(g, this.shapePartIndices[shape][part], x + this.partOffsetX[shape][part], y + this.partOffsetY[shape][part]);
         }
      }

   }

   /**
    * Each field is stored minus one. With the top bit set, bytes 150 and 200 give count 1, width
    * 27 and height 8, which become 2, 28 and 9.
    */
   private void readShape() throws IOException {
      int count = 0;
      int width = 0;
      int height = 0;
      int first = this.readUnsignedByte();
      int second = this.readUnsignedByte();
      // the leading bits of the first byte select how wide the packed fields are
      if ((first & 128) != 0) {
         count = first >> 4 & 7;
         width = (first & 15) << 2 | second >> 6;
         height = second & 63;
      } else if ((first & 64) != 0) {
         count = first >> 2 & 15;
         width = (first & 3) << 3 | second >> 5;
         height = second & 31;
      } else if ((first & 32) != 0) {
         count = first & 31;
         width = second;
         height = this.readUnsignedByte();
      } else if ((first & 16) != 0) {
         count = first & 15;
         int third = this.readUnsignedByte();
         width = second << 4 | third >> 4;
         int fourth = this.readUnsignedByte();
         height = (third & 15) << 8 | fourth;
      } else {
         count = (first & 7) << 8 | second;
         int third = this.readUnsignedByte();
         int fourth = this.readUnsignedByte();
         width = third << 4 | fourth >> 4;
         int fifth = this.readUnsignedByte();
         height = (fourth & 15) << 8 | fifth;
      }

      // Because of the plus one, every shape has at least one part and a nonzero size.
      count = count + 1;
      width = width + 1;
      height = height + 1;
      this.shapePartCounts[this.shapeIndex] = count;
      this.shapeWidths[this.shapeIndex] = width;
      this.shapeHeights[this.shapeIndex] = height;
      this.shapePartIndices[this.shapeIndex] = new int[count];
      this.partOffsetX[this.shapeIndex] = new int[count];
      this.partOffsetY[this.shapeIndex] = new int[count];

      // The part records follow the shape header directly in the stream.
      for(int part = 0; part < count; ++part) {
         this.readShapePart(part);
      }

   }

   /**
    * Bytes 28, 16 and 130 give sprite 224, which is shape 3, with offsets (2,2). When bits 4 and 3
    * of the second byte are both clear, five bytes give 13-bit X and 13-bit Y offsets.
    */
   private void readShapePart(int part) throws IOException {
      int offsetX = 0;
      int offsetY = 0;
      int first = this.readUnsignedByte();
      int second = this.readUnsignedByte();
      int third = this.readUnsignedByte();
      // The sprite id is 11 bits (0..2047). Bit 4 of the second byte selects 6-bit offsets, and
      // otherwise bit 3 selects a 10-bit X offset with a 9-bit Y offset.
      int sprite = first << 3 | second >> 5;
      if ((second & 16) != 0) {
         offsetX = (second & 15) << 2 | third >> 6;
         offsetY = third & 63;
      } else {
         int fourth = this.readUnsignedByte();
         if ((second & 8) != 0) {
            offsetX = (second & 7) << 7 | third >> 1;
            offsetY = (third & 1) << 8 | fourth;
         } else {
            int fifth = this.readUnsignedByte();
            offsetX = (second & 3) << 11 | third << 3 | fourth >> 5;
            offsetY = (fourth & 31) << 8 | fifth;
         }
      }

      this.shapePartIndices[this.shapeIndex][part] = sprite;
      this.partOffsetX[this.shapeIndex][part] = offsetX;
      this.partOffsetY[this.shapeIndex][part] = offsetY;
   }

   /**
    * Re-registers the class and sets every static back to its declared starting value, so the next
    * getInstance parses the resource again.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ac");
      blink = false;
      instance = null;
      codeZero = 0;
      codeOne = 1;
      codeTwo = 2;
      codeThree = 3;
   }

   /**
    * Drops the singleton and sets all four rotation codes to zero, so decodeFlip compares every
    * rotation against zero until staticClinitSuperClone runs.
    */
   public static void staticSuperCleaningRoutine() {
      blink = false;
      instance = null;
      codeZero = 0;
      codeOne = 0;
      codeTwo = 0;
      codeThree = 0;
   }
}
