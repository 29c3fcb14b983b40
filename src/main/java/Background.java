/*
 * Paints the stage backdrop each frame: a stage-dependent fill colour, the back image anchored to
 * the scrolled screen bottom, and stage-specific decoration strips that move with
 * GameCanvas.scrollY. The images live in static fields that loadImages fills for the current
 * stageIndex, and render reads only the slots chosen for that stage, so loadImages must run first.
 * Each instance keeps two row counters that say which repeat of a strip is on screen. render moves
 * each counter by one per frame when its strip leaves the visible band, so the strips recycle as
 * the view scrolls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background {
   /**
    * Repeat counter for the first strip, and the only strip in stages 0 and 2; it is multiplied by
    * the strip spacing to place it.
    */
   private int firstRow;
   /**
    * Repeat counter for the second strip, used by stages 1, 3 and 4.
    */
   private int secondRow;
   /**
    * Slots are indexed by image file number; loadImages fills only slots 0, 1, 5 and 6.
    */
   private static Image[] tiles = new Image[7];
   private static Image backImage;
   /**
    * Added to the strip position in stages 0 and 2.
    */
   static int scrollOffset = -500;
   /**
    * Maps stageIndex to a back image number: stages 0 and 3 use back0, 1 and 4 use back1, 2 and 5
    * use back2.
    */
   private static int[] backIndex = new int[]{0, 1, 2, 0, 1, 2};

   public Background(GameCanvas view) {
      this.reset();
   }

   /**
    * tiles is static, so building a Background also drops images loaded earlier; loadImages has to
    * run after construction.
    */
   private void reset() {
      for(int i = 0; i < tiles.length; ++i) {
         if(tiles != null) {
            tiles[i] = null;
         }
      }

      this.firstRow = 0;
   }

   public final void render(Graphics g) {
      int secondY = 0;
      int firstY = 0;
      // Any stageIndex outside 0 to 5 keeps whatever colour g already had.
      if(GameCanvas.stageIndex == 0 || GameCanvas.stageIndex == 2) {
         g.setColor(0);
      } else if(GameCanvas.stageIndex == 1) {
         g.setColor(16252928);
      } else if(GameCanvas.stageIndex == 3) {
         g.setColor(22776);
      } else if(GameCanvas.stageIndex == 4) {
         g.setColor(0);
      } else if(GameCanvas.stageIndex == 5) {
         g.setColor(40);
      }

      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // Anchored at BOTTOM|LEFT, the backdrop's bottom edge moves down as scrollY grows more
      // negative.
      g.drawImage(backImage, 0, 0 - GameCanvas.scrollY + GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      int i;
      // Six copies of tiles[5], 40 px apart from x = -20, sit on the scrolled screen bottom.
      if(GameCanvas.stageIndex == 4) {
         for(i = 0; i < 6; ++i) {
            g.drawImage(tiles[5], -20 + i * 40, 0 - GameCanvas.scrollY + GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

      if(GameCanvas.stageIndex != 0 && GameCanvas.stageIndex != 2) {
         if(GameCanvas.stageIndex == 1) {
            // Strips are spaced two back-image heights apart, with the second offset one height
            // from the first. Example: height 100, screenHeight 320, scrollY -400 and firstRow 0
            // give firstY = 400 + 320 - 200 = 520.
            secondY = -GameCanvas.scrollY + GameCanvas.screenHeight - backImage.getHeight() * 3 - (backImage.getHeight() << 1) * this.secondRow;
            firstY = -GameCanvas.scrollY + GameCanvas.screenHeight - (backImage.getHeight() << 1) - (backImage.getHeight() << 1) * this.firstRow;
            // Rows shift only after scrolling past -300, and only one step per frame. In the
            // example, 520 >= 320 sets firstRow to 1 (y 320), then on the next frame to 2 (y 120).
            if(GameCanvas.scrollY < -300) {
               if(firstY >= GameCanvas.screenHeight) {
                  ++this.firstRow;
               } else if(firstY < -GameCanvas.screenHeight) {
                  --this.firstRow;
               }

               if(secondY >= GameCanvas.screenHeight) {
                  ++this.secondRow;
               } else if(secondY < -GameCanvas.screenHeight) {
                  --this.secondRow;
               }
            }

            g.drawImage(tiles[5], 0, firstY, Graphics.TOP | Graphics.LEFT);
            // The second strip is drawn mirrored (mode 1) against the right screen edge.
            GameUtil.drawClipped(g, 0, 0, tiles[5].getWidth(), tiles[5].getHeight(), GameCanvas.screenWidth - tiles[5].getWidth(), secondY, 1, tiles[5]);
         } else if(GameCanvas.stageIndex == 3) {
            // Stage 3 strips repeat every four tile heights, and the second sits two tile heights
            // above the first, so a strip appears every two heights.
            secondY = -GameCanvas.scrollY + GameCanvas.screenHeight - backImage.getHeight() - tiles[6].getHeight() - (tiles[6].getHeight() << 2) * this.secondRow - (tiles[6].getHeight() << 1);
            firstY = -GameCanvas.scrollY + GameCanvas.screenHeight - backImage.getHeight() - tiles[6].getHeight() - (tiles[6].getHeight() << 2) * this.firstRow;
            if(GameCanvas.scrollY < -300) {
               // The lower bound adds one tile height because a flipped copy is drawn one tile
               // above y.
               if(firstY >= GameCanvas.screenHeight + tiles[6].getHeight()) {
                  ++this.firstRow;
               } else if(firstY < -250) {
                  --this.firstRow;
               }

               if(secondY >= GameCanvas.screenHeight + tiles[6].getHeight()) {
                  ++this.secondRow;
               } else if(secondY < -250) {
                  --this.secondRow;
               }
            }

            for(i = 0; i < 2; ++i) {
               // Restores the full-screen clip, which drawClipped left set to the previous tile
               // rectangle.
               g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               int y;
               if(i == 0) {
                  y = firstY;
               } else {
                  y = secondY;
               }

               g.drawImage(tiles[6], 0, y, Graphics.TOP | Graphics.LEFT);
               // Mode 2 draws the tile mirrored and rotated directly above y, making a pair with
               // the plain copy.
               GameUtil.drawClipped(g, 0, 0, tiles[6].getWidth(), tiles[6].getHeight(), 0, y - tiles[6].getHeight(), 2, tiles[6]);
            }
         } else if(GameCanvas.stageIndex == 4) {
            secondY = -GameCanvas.scrollY + GameCanvas.screenHeight - backImage.getHeight() * 3 - (backImage.getHeight() << 1) * this.secondRow;
            firstY = -GameCanvas.scrollY + GameCanvas.screenHeight - (backImage.getHeight() << 1) - (backImage.getHeight() << 1) * this.firstRow;
            if(GameCanvas.scrollY < -300) {
               if(firstY >= GameCanvas.screenHeight) {
                  ++this.firstRow;
               } else if(firstY < -GameCanvas.screenHeight) {
                  --this.firstRow;
               }

               if(secondY >= GameCanvas.screenHeight) {
                  ++this.secondRow;
               } else if(secondY < -GameCanvas.screenHeight) {
                  --this.secondRow;
               }
            }

            // Stage 4 uses the back image itself as both strips.
            g.drawImage(backImage, 0, firstY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backImage, 0, secondY, Graphics.TOP | Graphics.LEFT);
         }
      } else if(GameCanvas.scrollY < -500) {
         // The bottom of tiles[0] sinks slowly with the scroll: at scrollY -1000 it sits at y 10,
         // 20 px in from the right edge.
         g.drawImage(tiles[0], GameCanvas.screenWidth - tiles[0].getWidth() - 20, -GameCanvas.scrollY / 100, Graphics.BOTTOM | Graphics.LEFT);
         // One strip every 320 px, shifted by scrollOffset. Example: scrollY -600, firstRow 0 and
         // scrollOffset -500 give y 100, drawn at x 10. Odd rows are drawn at x 130.
         if((secondY = -GameCanvas.scrollY - 320 * this.firstRow + scrollOffset) > GameCanvas.screenHeight) {
            ++this.firstRow;
         } else if(secondY < 0) {
            --this.firstRow;
         }

         g.drawImage(tiles[1], 10 + this.firstRow % 2 * 120, secondY, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * The old back image is released before the new load. Stages 1 and 4 load tiles[5], and stages
    * 0, 2, 3 and 5 load tiles 0, 1 and 6. Slots loaded for an earlier stage keep their images.
    */
   public static void loadImages() {
      backImage = null;
      backImage = GameUtil.loadImage("/map/back" + backIndex[GameCanvas.stageIndex] + ".png");
      if(GameCanvas.stageIndex != 0 && GameCanvas.stageIndex != 2 && GameCanvas.stageIndex != 3 && GameCanvas.stageIndex != 5) {
         if(GameCanvas.stageIndex == 1 || GameCanvas.stageIndex == 4) {
            tiles[5] = GameUtil.loadImage("/map/5.png");
         }

      } else {
         tiles[0] = GameUtil.loadImage("/map/0.png");
         tiles[1] = GameUtil.loadImage("/map/1.png");
         tiles[6] = GameUtil.loadImage("/map/6.png");
      }
   }
}
