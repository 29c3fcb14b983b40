/*
 * Static helpers for the game: text for the info, credits and tip screens, a bounded random
 * number, clipped and transformed image drawing, number rendering from a digit strip, and image
 * loading from under /res. drawDigits uses drawClipped in mode 0 to cut one glyph at a time from a
 * horizontal strip in which digit d starts at x = d * digitWidth.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameUtil {
   public static String gameInfo = "This work is a casual action game, players have to play a mysterious swordsman mask over the flying shuttle in the bamboo forest, waving the sword to cut the pumpkin falling from the air, used to practice kendo profound , the game is divided into different difficulty levels for you to challenge. See who is the real fencing master\n Operating Instructions: In the game\uff0cthe use of keys or 4,6, keys to control the characters movement, the OK button or the 5 key attacks, the 2nd key or use the arrow keys on the flying ninja Left soft key to open the system menu right soft key to return to the previous menu or cancel the operation.\n";
   public static String creditsText = "Developers\uff1aBrightleaf Studio \n Contact E-mail\uff1ainfo@brightleaf.example\nMore exciting applications, please pay attention to'Brightleaf Studio'";
   public static String[] tips = new String[]{" Appropriate games help the brain, addicted games pernicious to health.", "Properly grasp the rhythm will have better results"};
   private static Random random = new Random();

   /**
    * Masking the sign bit makes the value non-negative before the %, so the result lies in 0 to
    * bound-1. A bound of 0 throws ArithmeticException.
    */
   public static int nextRandom(int bound) {
      return (random.nextInt() & Integer.MAX_VALUE) % bound;
   }

   /**
    * The clip is set to the target rectangle and stays set after the call. Mode 0 shifts the whole
    * image so only the source rectangle shows. Modes 1 to 3 pass TRANS_MIRROR, TRANS_MIRROR_ROT180
    * and TRANS_ROT180 to drawRegion. Errors are printed, not rethrown.
    */
   public static void drawClipped(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int mode, Image image) {
      try {
         g.setClip(x, y, width, height);
         switch(mode) {
         case 0:
            g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            break;
         case 1:
            g.clipRect(x, y, width, height);
            g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
            break;
         case 2:
            g.clipRect(x, y, width, height);
            g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
            break;
         case 3:
            g.clipRect(x, y, width, height);
            g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
         }

      } catch (Exception e) {
         System.out.println("drawclip error  = " + e);
      }
   }

   /**
    * Every character must be a decimal digit, or parseInt throws NumberFormatException.
    */
   static final void drawDigits(Graphics g, String digits, int digitWidth, int digitHeight, int centerX, int y, Image image, boolean flag) {
      byte[] values = new byte[digits.length()];

      for(int i = 0; i < values.length; ++i) {
         values[i] = (byte)Integer.parseInt(digits.substring(i, i + 1));
      }

      // digits are drawn centred around centerX, one pixel apart
      for(int i = 0; i <= values.length - 1; ++i) {
         // Each glyph takes digitWidth+1 px, and the run is shifted left by half its total.
         // Example: "42" with width 8 takes 18 px, so 4 is drawn at centerX-9 from source x 32,
         // and 2 at centerX from source x 16.
         drawClipped(g, values[i] * digitWidth, 0, digitWidth, digitHeight, centerX + i * (digitWidth + 1) - ((digitWidth + 1) * values.length >> 1), y, 0, image);
      }

   }

   /**
    * The path gets a /res prefix. A failure is printed and gives null, which callers receive as
    * is.
    */
   public static Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage("/res" + path);
      } catch (Exception e) {
         image = null;
         System.out.println("createImage error = " + e + path);
      }

      return image;
   }
}
