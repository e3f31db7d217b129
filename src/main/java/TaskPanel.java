/*
 * Shows the player's current tasks as a scrolling text list over the game scene. The constructor
 * builds the task names once, caching one ConfigLoader entry per task id in ConfigLoader's static
 * cache. It joins the names as numbered lines and wraps the result to the panel width. onKey moves
 * scrollTop within the wrapped lines, and onPaint draws one page starting there, with arrows when
 * more lines lie above or below.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TaskPanel extends Widget {

   private GameMain parent;
   private Sprite arrowUp;
   private Sprite arrowDown;
   private String[] lines;
   private int lineHeight;
   private int scrollTop;
   private int pageSize;
   private StringTable textData;
   private int imageX;
   private int imageY;

   public TaskPanel(GameMain game, GameCanvas canvas, int panelWidth, int panelHeight) {
      this.lineHeight = GameCanvas.fontHeight + 2;
      this.parent = game;
      this.setSize(panelWidth, panelHeight);
      Sprite.load("compbg", null, false, (byte)0);
      this.panelImage = Sprite.getSprite("componentbg", false).getIcon();
      Sprite.load("arrow", null, false, (byte)0);
      this.arrowUp = Sprite.getSprite("arrowup", false);
      this.arrowDown = Sprite.getSprite("arrowdown", false);
      // The text for each task entry comes from ConfigLoader.loadInfo.
      if(this.textData == null) {
         this.textData = ConfigLoader.loadInfo();
      }

      // Empties the shared cache before rebuilding it, so afterwards it holds entries only for the
      // listed tasks.
      if(ConfigLoader.cache != null) {
         ConfigLoader.cache.clear();
         ConfigLoader.cache = null;
      }

      String text = "";

      // Stops at the first task id of 0 or at the end of the array, so ids after a 0 are never
      // shown.
      for(int index = 0; index < game.taskIds.length && game.taskIds[index] != 0; ++index) {
         String[] taskStrings = this.textData.getStrings(game.taskIds[index] + "");
         byte taskId = game.taskIds[index];

         try {
            if(ConfigLoader.cache == null) {
               ConfigLoader.cache = new Hashtable();
            }

            Byte key = new Byte(taskId);
            // An id that is already cached keeps its first entry.
            if(!ConfigLoader.cache.containsKey(key)) {
               ConfigLoader entry = new ConfigLoader(taskId, taskStrings);
               ConfigLoader.cache.put(key, entry);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Each task becomes one line, numbered from 1 and ending in a newline, which the wrapping
         // below uses as a line break.
         text = text + "任务" + (index + 1) + ":" + ((ConfigLoader)ConfigLoader.cache.get(new Byte(game.taskIds[index]))).name + "\n";
      }

      // Lines per page, e.g. height 160, marginY 5 and fontHeight 12 (so lineHeight 14) → (160 -
      // 17 - 10) / 14 = 9.
      this.pageSize = (panelHeight - 17 - Widget.marginY - Widget.marginY) / this.lineHeight;
      this.scrollTop = 0;
      if(text != null) {
         Vector wrapped = new Vector();
         // Splits the text to fit between the horizontal margins; lines keeps the wrapped pieces
         // in order.
         GameCanvas.wrapText(wrapped, text, panelWidth - Widget.marginX - Widget.marginX);
         this.lines = null;
         this.lines = new String[wrapped.size()];
         wrapped.copyInto(this.lines);
      } else {
         this.lines = null;
      }

   }

   public final void release() {
      this.arrowUp = null;
      this.arrowDown = null;
      this.textData = null;
   }

   public final void onPaint(Graphics g) {
      this.parent.paint(g);
      // Centres the background; subtracting 14 before halving places it 7 px above true vertical
      // centre.
      this.imageX = this.parent.screenWidth - this.panelImage.getWidth() >> 1;
      this.imageY = this.parent.screenHeight - this.panelImage.getHeight() - 14 >> 1;
      g.drawImage(this.panelImage, this.imageX, this.imageY, 20);
      int boxTop = OptionMenu.offsetY + Widget.marginY + 13;
      g.setColor(9351768);
      g.fillRect(this.x + OptionMenu.offsetX, boxTop, this.width - 1, this.height - Widget.marginY - 13);
      g.setColor(16777215);
      g.drawRect(this.x + OptionMenu.offsetX + 1, boxTop + 1, this.width - 2, this.height - Widget.marginY - 14);
      g.setColor(19968);
      g.drawRect(this.x + OptionMenu.offsetX, boxTop, this.width - 1, this.height - Widget.marginY - 13);
      int lineY = OptionMenu.offsetY + 17 + Widget.marginY;

      // Draws at most pageSize lines starting at scrollTop, each lineHeight apart.
      for(int line = this.scrollTop; line < this.scrollTop + this.pageSize && line < this.lines.length; ++line) {
         GameCanvas.drawText(this.lines[line], OptionMenu.offsetX + Widget.marginX, lineY, 16777215, 2036747, 20, g);
         lineY += this.lineHeight;
      }

      // Each arrow animates only while it is shown, advancing one frame per paint.
      if(this.scrollTop != 0) {
         this.arrowUp.paint(OptionMenu.offsetX + (this.width >> 1) - 2, OptionMenu.offsetY + 18 + Widget.marginY + 3, g);
         this.arrowUp.nextFrameWrapped();
      }

      if(this.scrollTop + this.pageSize < this.lines.length) {
         this.arrowDown.paint(OptionMenu.offsetX + (this.width >> 1) - 2, OptionMenu.offsetY + this.height - 3, g);
         this.arrowDown.nextFrameWrapped();
      }

      GameCanvas.drawText("任   务", this.parent.screenWidth - GameCanvas.textWidth("任   务") >> 1, OptionMenu.offsetY - 2, 3355443, 16777215, 20, g);
   }

   public final void onKey(int key) {
      if(this.isRepeat(key)) {
         ;
      } else {
         if(key == 1) {
            if(this.scrollTop > 0) {
               --this.scrollTop;
            }
         } else if(key == 2 && this.scrollTop + this.pageSize < this.lines.length) {
            ++this.scrollTop;
         }

      }
   }
}
