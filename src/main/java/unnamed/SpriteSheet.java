/*
 * Draws from one image in two modes: a grid of equal tiles, or a proportional font whose glyph
 * positions come from setGlyphWidths. The tiled constructor or setGrid sets the grid size, and the
 * tiled constructor also builds a Sprite for framed drawing. The glyph constructor plus
 * setGlyphWidths build the per-glyph table used by drawText and measureText. paintTile picks the
 * mode from the tiled flag, clips to one cell and offsets the whole image so that cell lands on
 * the target, then resets the clip to the full screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
   public Sprite sprite;
   private GameScreen canvas;
   public Image image;
   /**
    * One row per glyph holding source x, source y and width, each stored minus 128 so values 0 to
    * 255 fit a signed byte.
    */
   private byte[][] glyphMetrics;
   /**
    * Selects the grid branch in paintTile; set by setGrid and the tiled constructor, cleared by
    * the glyph constructor and setGlyphWidths.
    */
   private boolean tiled;
   public int frameWidth;
   public int frameHeight;
   public int columns;
   public int rows;
   /**
    * Extra pixels added after every glyph by drawText and measureText; starts at 0.
    */
   public int spacing;

   static {
      int[] palette = {16711935, -16086518, -5206237, -7745192, -5831932, -15512813, -13059039, -7236714, -14987852,
            -5780828, -15691542, -2436677, -2911342, -11319130, -3608646, -11760083, -7252946, -11841769, -3696104,
            -7488884, -9598808, -2994650, -16487942, -3036373, -2627590, -3618082, -11688375, -7032863, -5708136,
            -16049786, -2854906, -11045085, -15357170, -15569132, -1119009, -11033364, -13341760, -1256440,
            -11703660, -14696717, -3033426, -1125169, -16362011, -15620879, -3164321, -7038750, -5059085, -9524135,
            -5327132, -4935404, -6070917, -14455981, -11825424, -10747132, -11765778, -394504, -3117208, -2826508,
            -11637679, -2455190, -13208600, -13667025, -1133406, -197114, -9467170, -8125820, -9160060, -720123,
            -10042835, -8597876, -16777216, -13949151, -16106583, -11128305, -7213503, -7375573, -2543837, -9641913,
            -5949145, -7309954, -9709320, -15788950, -7303327, -14398108, -11449001, -798616, -7228310, -14142369,
            -11715997, -5451916, -13685014, -11692468, -5184521, -13267147, -8609573, -1075546, -5485254, -5804747,
            -9125527, -13261008, -896961, -11645470, -332168, -13392161, -9189646, -5868870, -12876299, -16118545,
            -1279990, -13676514, -5598562, -14396487, -994145, -198762, -9285849, -487926, -5131600, -611565,
            -9081308, -9277295, -14393910, -1001903, -10126632, -822677, -9342867, -815520, -839390, -5466552};
   }

   public SpriteSheet() {}

/**
 * Loads a tiled spritesheet.
 */
   public SpriteSheet(GameScreen screen, GameWorld world, String fileName, int columns, int rows) {
      // The image must load, since the catch leaves it null and the following getWidth would
      // throw.
      this.canvas = screen;

      try {
         this.image = Image.createImage("/res/" + fileName);
      } catch (Exception e) {
         ;
      }

      this.tiled = true;
      // Frame size is the image size divided by the grid; a 64 by 32 image in 4 columns and 2 rows
      // has 16 by 16 frames.
      this.frameWidth = this.image.getWidth() / columns;
      this.frameHeight = this.image.getHeight() / rows;
      this.columns = columns;
      this.rows = rows;

      try {
         this.sprite = new Sprite(this.image, this.frameWidth, this.frameHeight);
         // Puts the reference pixel at the frame center.
         this.sprite.setRefPixelPosition(this.frameWidth >> 1, this.frameHeight >> 1);
      } catch (Exception e) {
         ;
      }
   }

   public final void paintFrame(Graphics g, int frame, int x, int y, byte mirror) {
      if(mirror == 0) {
         this.sprite.setTransform(0);
      } else {
         // 2 is Sprite.TRANS_MIRROR, which flips the frame horizontally; 0 is TRANS_NONE.
         this.sprite.setTransform(2);
      }

      this.sprite.setPosition(x, y);
      // Only frames whose index is below columns can be chosen; a larger index keeps the previous
      // frame.
      if(frame < this.columns) {
         this.sprite.setFrame(frame);
      }

      this.sprite.paint(g);
   }

/**
 * Loads a glyph spritesheet.
 */
   public SpriteSheet(GameScreen screen, GameWorld world, String fileName) {
      // Leaves glyphMetrics unset, so setGlyphWidths must run before any text call.
      this.canvas = screen;

      try {
         this.image = Image.createImage("/res/" + fileName);
      } catch (Exception e) {
         ;
      }

      this.tiled = false;
   }

   public final void setGlyphWidths(byte[] widths, int lineHeight) {
      this.glyphMetrics = new byte[widths.length][3];
      int x = 0;
      int y = 0;
      this.frameHeight = lineHeight;

      for(int i = 0; i < widths.length; ++i) {
         // Shifted down by 128 here and back up in paintTile; for x 200 the stored byte is 72.
         this.glyphMetrics[i][0] = (byte)(x - 128);
         this.glyphMetrics[i][1] = (byte)(y - 128);
         this.glyphMetrics[i][2] = (byte)(widths[i] - 128);
         x += widths[i];
         // A glyph whose end passes the image width moves to the start of the next line. For width
         // 100 and widths 40, 40, 30 the third glyph goes to (0, lineHeight) and x becomes 30; a
         // glyph ending exactly at the edge stays put.
         if(x > this.image.getWidth()) {
            y += lineHeight;
            this.glyphMetrics[i][1] = (byte)(y - 128);
            this.glyphMetrics[i][0] = -128;
            x = 0 + widths[i];
         }
      }

      this.tiled = false;
   }

   public final void setGrid(int columns, int rows) {
      // Switches the sheet to grid mode; glyphMetrics is kept but paintTile no longer reads it.
      this.frameWidth = this.image.getWidth() / columns;
      this.frameHeight = this.image.getHeight() / rows;
      this.columns = columns;
      this.rows = rows;
      this.tiled = true;
   }

/**
 * Paints a single tile or glyph at the specified position.
 */
   public final void paintTile(Graphics g, int index, int x, int y) {
      // In grid mode with 4 columns and 16 by 16 frames, index 6 is row 1, column 2, so srcX is 32
      // and srcY is 16.
      int srcX;
      int srcY;
      if(this.tiled) {
         srcY = index / this.columns * this.frameHeight;
         srcX = (index - index / this.columns * this.columns) * this.frameWidth;
         g.setClip(x, y, this.frameWidth, this.frameHeight);
         // Anchor 20 is Graphics.TOP | Graphics.LEFT.
         g.drawImage(this.image, x - srcX, y - srcY, 20);
      } else {
         srcX = this.glyphMetrics[index][0] + 128;
         srcY = this.glyphMetrics[index][1] + 128;
         g.setClip(x, y, this.glyphMetrics[index][2] + 128, this.frameHeight);
         g.drawImage(this.image, x - srcX, y - srcY, 20);
      }

      // The clip is reset to the whole screen rather than restored, so any clip the caller set is
      // lost.
      g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
   }

   public final void paintImage(Graphics g, int x, int y) {
      g.drawImage(this.image, x, y, 20);
   }

   public final void drawText(Graphics g, String text, int x, int y) {
      int length = text.length();
      int glyph = 0;
      int offset = 0;

      for(int i = 0; i < length; ++i) {
         text.charAt(i);
         glyph = glyphIndex(text.charAt(i));
         this.paintTile(g, glyph, x + offset, y);
         // The advance is glyph width plus spacing, the same sum measureText adds.
         offset += this.glyphMetrics[glyph][2] + 128 + this.spacing;
      }

   }

   /**
    * Maps a character to a glyph row. Below 192, 168 maps to 97, 184 to 130, and any other code to
    * the code minus 32. From 192 up, one is added above 197, another once the index passes 230,
    * and then 101 is subtracted. So 192 gives 91, 198 gives 98 and 230 gives 131, which leaves 97
    * and 130 free for the two special codes.
    */
   private static int glyphIndex(char ch) {
      int index = ch;
      if(ch >= 192) {
         if(index > 197) {
            ++index;
         }

         if(index > 230) {
            ++index;
         }

         index -= 101;
      } else if(index == 168) {
         index = 97;
      } else if(index == 184) {
         index = 130;
      } else {
         index -= 32;
      }

      return index;
   }

   public final int measureText(String text) {
      int length = text.length();
      int glyph = 0;
      int width = 0;

      for(int i = 0; i < length; ++i) {
         glyph = glyphIndex(text.charAt(i));
         // The total includes the spacing after the last glyph.
         width += this.glyphMetrics[glyph][2] + 128 + this.spacing;
      }

      return width;
   }
}
