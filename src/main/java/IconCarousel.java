/*
 * Shows a full-screen, looping icon picker drawn over the game's own painting, and runs it as a
 * blocking modal loop. selectItem pushes the widget, polls keys, passes arrow presses to onKey and
 * repaints until a choice is made, then pops the widget and returns one of the byte codes given to
 * the constructor. onKey moves the shared index and starts an arrow animation. onPaint plays that
 * animation and, once both arrows rest on frame 0, draws the current icon with its two neighbours.
 * Icons and codes are matched by position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconCarousel extends Widget {
   private GameCanvas canvas;
   private GameMain game;
   private String[] labels;
   private Image[] iconsOff;
   private Image[] iconsOn;
   /**
    * Codes that a selection returns; the length sets the icon count and the point where index
    * wraps.
    */
   private byte[] values;
   /**
    * Position of the centred icon, kept within 0 to values.length - 1 by the wrap-around in onKey.
    */
   private int index;
   private Sprite leftArrow;
   private Sprite rightArrow;
   /**
    * Time of the last arrow frame step, so frames advance at most once per 40 ms of paint calls.
    */
   private long lastTick;

   public IconCarousel(String text, String[] items, byte[] codes, GameCanvas canvas, GameMain game) {
      this.canvas = canvas;
      this.game = game;

      // A failure while loading sprites is only printed; construction goes on, and fields set
      // after the failing call stay null.
      try {
         Sprite.load("warmenu", null, false, (byte)0);
         this.leftArrow = Sprite.getSprite("left", true);
         this.rightArrow = Sprite.getSprite("right", true);
         this.iconsOff = new Image[codes.length];
         this.iconsOn = new Image[codes.length];

         // Icon i takes its off and on images from the sprites named icon0_i and icon1_i, so three
         // codes load icon0_0 to icon0_2 and icon1_0 to icon1_2.
         for(int i = 0; i < codes.length; ++i) {
            this.iconsOff[i] = Sprite.getSprite("icon0_" + i, false).buildImage();
            this.iconsOn[i] = Sprite.getSprite("icon1_" + i, false).buildImage();
         }

         this.setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
         this.setPosition(0, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

      String wrapped = null;
      if (wrapped != null) {
         Vector lines = new Vector();
         GameCanvas.wrapText(lines, wrapped, this.width - marginX - 2);
         this.labels = new String[lines.size()];
         lines.copyInto(this.labels);
      } else {
         this.labels = new String[0];
      }

      this.values = codes;
   }

   public final void onKey(int key) {
      // Repeat events are ignored, so holding a key moves one step. A press also counts only while
      // the arrow for that direction is on frame 0, that is, not in the middle of its animation.
      if (!this.isRepeat(key)) {
         // Keys 1 and 4 step forward and keys 2 and 8 step back; with five codes, stepping forward
         // from index 4 gives 5, which wraps to 0.
         if (key == 1) {
            if (this.rightArrow.currentFrame == 0) {
               this.rightArrow.setFrame((byte)1);
               ++this.index;
               if (this.index == this.values.length) {
                  this.index = 0;
                  return;
               }
            }
         } else if (key == 2) {
            if (this.leftArrow.currentFrame == 0) {
               this.leftArrow.setFrame((byte)1);
               // To wrap backward, index 0 is first raised to values.length so the decrement lands
               // on the last entry; for five codes this goes 0, then 5, then 4.
               if (this.index == 0) {
                  this.index = this.values.length;
               }

               --this.index;
               return;
            }
         } else if (key == 4) {
            if (this.rightArrow.currentFrame == 0) {
               this.rightArrow.setFrame((byte)1);
               ++this.index;
               if (this.index == this.values.length) {
                  this.index = 0;
                  return;
               }
            }
         } else if (key == 8 && this.leftArrow.currentFrame == 0) {
            this.leftArrow.setFrame((byte)1);
            if (this.index == 0) {
               this.index = this.values.length;
            }

            --this.index;
         }

      }
   }

   /**
    * Drops the image and arrow references, which onPaint dereferences, so painting must not run
    * after this.
    */
   public final void release() {
      this.iconsOff = null;
      this.iconsOn = null;
      this.leftArrow = null;
      this.rightArrow = null;
   }

   /**
    * The game scene is painted first so the carousel overlays it, and the clip is then reset to
    * the whole canvas.
    */
   public final void onPaint(Graphics g) {
      this.game.paint(g);
      g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      long now = System.currentTimeMillis();
      // While an arrow has a non-zero frame, only that arrow is drawn, stepping one frame per 40
      // ms; the icons return when both arrows are back on frame 0.
      if (this.leftArrow.currentFrame != 0) {
         this.leftArrow.paint(GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) + 50, g);
         if (now - this.lastTick >= 40L) {
            this.lastTick = now;
            this.leftArrow.nextFrameWrapped();
         }

      } else if (this.rightArrow.currentFrame != 0) {
         this.rightArrow.paint(GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) + 50, g);
         if (now - this.lastTick >= 40L) {
            this.lastTick = now;
            this.rightArrow.nextFrameWrapped();
         }

      } else {
         if (this.leftArrow.currentFrame == 0) {
            this.leftArrow.paint(GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) + 50, g);
            g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            // The current icon sits at the centre in its off image. The next entry (wrapping to 0
            // after the last) goes 48 pixels left, and the previous entry (wrapping to the last
            // before 0) goes 44 pixels right, both in their on images. Anchor 17 is horizontal
            // centre plus top.
            g.drawImage(this.iconsOff[this.index], GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) + 25, 17);
            if (this.index == this.values.length - 1) {
               g.drawImage(this.iconsOn[0], (GameCanvas.getScreenWidth() >> 1) - 48, (GameCanvas.getScreenHeight() >> 1) + 2, 17);
            } else {
               g.drawImage(this.iconsOn[this.index + 1], (GameCanvas.getScreenWidth() >> 1) - 48, (GameCanvas.getScreenHeight() >> 1) + 2, 17);
            }

            if (this.index == 0) {
               g.drawImage(this.iconsOn[this.values.length - 1], (GameCanvas.getScreenWidth() >> 1) + 44, (GameCanvas.getScreenHeight() >> 1) + 2, 17);
            } else {
               g.drawImage(this.iconsOn[this.index - 1], (GameCanvas.getScreenWidth() >> 1) + 44, (GameCanvas.getScreenHeight() >> 1) + 2, 17);
            }
         }

      }
   }

   /**
    * Blocks until a choice is made. Digit shortcuts return fixed positions of values, key 25 or 16
    * returns the code at index (or -1 with no codes), and key 64 returns -3. The last two work
    * only when getLeftKey and getRightKey are not -1. Every exit pops the widget first.
    */
   public static byte selectItem(IconCarousel carousel, GameCanvas canvas) {
      canvas.pushWidget(carousel);
      byte leftKey = carousel.getLeftKey();
      byte rightKey = carousel.getRightKey();
      // Paints once before the loop so the carousel is visible before the first key.
      canvas.getScreen().paint(canvas.getBufferGraphics());

      while(true) {
         int key;
         // digit keys 1, 3, 7 and 9 pick a fixed entry directly
         while((key = canvas.pollKey()) != 49) {
            if (key == 51) {
               canvas.popWidget();
               return carousel.values[2];
            }

            if (key == 55) {
               canvas.popWidget();
               return carousel.values[4];
            }

            if (key == 57) {
               canvas.popWidget();
               return carousel.values[3];
            }

            if (leftKey != -1 && (key == 25 || key == 16)) {
               canvas.popWidget();
               byte result;
               if (carousel.values != null && carousel.values.length > 0) {
                  result = carousel.values[carousel.index];
               } else {
                  result = -1;
               }

               return result;
            }

            if (rightKey != -1 && key == 64) {
               canvas.popWidget();
               return -3;
            }

            // Any other key goes to onKey, and an immediate repaint plus a 25 ms pause pace the
            // loop.
            carousel.onKey(key);
            canvas.repaintNow();

            try {
               Thread.sleep(25L);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         canvas.popWidget();
         return carousel.values[1];
      }
   }
}
