/*
 * Shows a character sheet over the running game: a row of hero tabs, the selected hero's name, a
 * rank label chosen from their power, an accessory slot and four stat bars. Key presses move focus
 * between the tab row and the accessory slot, and move between heroes while the tab row has focus.
 * When the slot has focus, openEquipMenu either unequips the accessory or pushes an inventory
 * screen with this panel as its listener. The listener callbacks pop that screen once an item is
 * applied or it is dismissed. onKey also refreshes the equipped item and advances the blink
 * counter that onPaint reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterPanel extends Widget implements ScreenListener {

   private GameCanvas host;
   private GameMain screen;
   private Image[] icons;
   /**
    * Index into the hero arrays of the game screen; onKey keeps it between 0 and heroCount - 1.
    */
   private byte selectedIndex;
   private byte panelTop;
   private Image titleImage;
   private Image[] gemImages;
   private int drawX;
   private int drawY;
   private StringTable textData;
   /**
    * 0 while the hero tab row has focus, 1 while the accessory slot has focus; onKey never moves
    * it outside these two values.
    */
   private byte focusState;
   /**
    * Inventory screen pushed by openEquipMenu; set back to null when onShow or onHide pops it.
    */
   private InventoryScreen popup;
   /**
    * Id of the item in equipment slot 4 of the selected hero, 0 when the slot is empty; refreshed
    * on each onKey call and cleared directly when unequipping.
    */
   private byte accessoryId;
   private Equipment equipData;
   /**
    * Full width in pixels of the stat bars; each bar formula scales its stat against this value.
    */
   private byte ratio;
   private byte barHeight;
   /**
    * Blink counter, advanced once per onKey call and cycling through 0..16.
    */
   private byte frame;
   /**
    * cellX and cellY are scratch drawing coordinates that each section of onPaint overwrites.
    */
   private int cellX;
   private int cellY;
   private int power;
   private int rowGap;

   /**
    * Loads every image the panel draws up front: one portrait per hero, the gem tiles, the panel
    * background and the name title. If the rank text table fails to load, textData stays null and
    * onPaint skips the rank label.
    */
   public CharacterPanel(GameMain game, GameCanvas canvas, int panelWidth, int panelHeight) {
      this.gemImages = null;
      this.focusState = 0;
      this.equipData = null;
      this.ratio = 95;
      this.barHeight = 3;
      this.host = canvas;
      this.screen = game;
      this.setSize(panelWidth, panelHeight);
      this.icons = new Image[3];

      // The array holds three portraits, so heroCount must not exceed 3; each file name is built
      // from the hero id, e.g. id 2 loads /r2.png.
      for(int index = 0; index < game.heroCount; ++index) {
         this.icons[index] = GameCanvas.loadImage("/r" + game.heroes[index].id + ".png");
      }

      // Cuts the sheet into 16x16 tiles; onPaint uses tiles 2 to 4 as accessory icons.
      this.gemImages = GameCanvas.loadImages("/i3.png", 16, 16);
      this.panelTop = 50;
      Sprite.load("compbg", null, false, (byte)0);
      this.panelImage = Sprite.getSprite("componentbg", false).getIcon();
      this.titleImage = Sprite.getSprite("nametitle", false).buildImage();
      // Clears the sprite cache only after panelImage and titleImage have been obtained from it.
      Sprite.clearAll();

      try {
         this.textData = new StringTable("/ti.dat");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The inventory popup calls this with its chosen item. If useItemOnHero applies the item to the
    * selected hero, the popup is dropped and popped off the canvas; if it returns false, the popup
    * stays open. Events from any other widget are ignored.
    */
   public final void onShow(Widget source) {
      if(source == this.popup && this.screen.useItemOnHero(this.selectedIndex, this.popup.getSelectedId())) {
         this.popup = null;
         this.host.popWidget();
      }

   }

   /**
    * Dismissing the popup pops it without using an item.
    */
   public final void onHide(Widget source) {
      if(source == this.popup) {
         this.popup = null;
         this.host.popWidget();
      }

   }

   /**
    * Handled the same as onShow, so an update from the popup also tries to use its selected item.
    */
   public final void onUpdate(Widget source) {
      this.onShow(source);
   }

   /**
    * Drops the images, text and popup; onPaint reads icons and the other images, so the panel must
    * not be painted after this.
    */
   public final void release() {
      this.icons = null;
      this.titleImage = null;
      this.gemImages = null;
      this.textData = null;
      this.equipData = null;
      this.popup = null;
   }

   /**
    * Does nothing while the tab row has focus.
    */
   public final void openEquipMenu() {
      if(this.focusState != 0) {
         // With no accessory equipped, the menu is skipped and choice stays 0, which goes straight
         // to the inventory.
         byte choice = 0;
         if(this.accessoryId > 0) {
            String[] labels = new String[]{"装备", "卸下"};
            byte[] values = new byte[2];
            values[1] = 1;
            // The menu is placed at three quarters of the panel width, e.g. width 176 → 88 + 44 =
            // 132.
            OptionMenu menu = new OptionMenu(((this.width >> 1) + (this.width >> 2)), 4, null, labels, null, values, this.host, null, null);
            menu.setKeys((byte)0, (byte)1);
            choice = OptionMenu.runSelect(true, menu, this.host);
         }

         // 0 opens the inventory, passing 4, the same slot number used by unequipSlot and
         // getItemAt; 1 empties slot 4 of the selected hero; any other result changes nothing.
         if(choice == 0) {
            this.popup = new InventoryScreen(this.screen, this.host, this.width, this.height, (byte)4);
            this.popup.setListener(this);
            this.popup.setKeys((byte)0, (byte)1);
            this.host.pushWidget(this.popup);
         } else if(choice == 1) {
            // Cleared at once so the next paint shows an empty slot without waiting for the
            // refresh in onKey.
            this.accessoryId = 0;
            this.screen.unequipSlot((byte)this.screen.heroes[this.selectedIndex].id, (byte)4);
         }

      }
   }

   /**
    * Keys 1 and 2 move focus between the tab row and the accessory slot; keys 4 and 8 change the
    * hero while the tab row has focus.
    */
   public final void onKey(int key) {
      // Counts 1..16, then wraps to 0, so one cycle is 17 calls long.
      if(++this.frame > 16) {
         this.frame = 0;
      }

      // Refreshed at the start of every call, before this call's key changes the selection;
      // onPaint takes the stat bonuses and the slot icon from these values.
      this.equipData = this.screen.getItemAt(this.screen.heroes[this.selectedIndex].id, 4);
      if(this.equipData != null) {
         this.accessoryId = this.equipData.id;
      } else {
         this.accessoryId = 0;
      }

      // Keys for which isRepeat is true change nothing beyond the counter and the equipment
      // refresh above.
      if(this.isRepeat(key)) {
         ;
      } else {
         // Focus only toggles between 0 and 1: key 1 lowers it to 0, and key 2 raises it only from
         // 0.
         if(key == 1) {
            if(this.focusState > 0) {
               --this.focusState;
            }
         } else if(key == 2) {
            if(this.focusState <= 0) {
               ++this.focusState;
            }
         } else if(key == 4) {
            // Keys 4 and 8 step the hero selection left and right, only while focus is 0, clamped
            // to 0..heroCount - 1.
            if(this.focusState <= 0 && this.selectedIndex > 0) {
               --this.selectedIndex;
            }
         } else if(key == 8 && this.focusState <= 0 && this.selectedIndex < this.screen.heroCount - 1) {
            ++this.selectedIndex;
         }

      }
   }

   /**
    * Repaints everything on each call, in this order so each layer covers the one before: the game
    * scene, then the background, tabs, info box, slot, stat bars, selected-tab highlight and
    * heading.
    */
   public final void onPaint(Graphics g) {
      this.screen.paint(g);
      // Since >> binds after the subtraction, the whole difference is halved; subtracting 14 first
      // places the image 7 px above true vertical centre.
      this.drawX = this.screen.screenWidth - this.panelImage.getWidth() >> 1;
      this.drawY = this.screen.screenHeight - this.panelImage.getHeight() - 14 >> 1;
      g.drawImage(this.panelImage, this.drawX, this.drawY, 20);

      // Tabs start 2 px in and are 34 px apart (a 30 px cell plus its double border), e.g. hero 1
      // sits at offsetX + x + 36.
      for(int index = 0; index < this.screen.heroCount; ++index) {
         this.cellX = OptionMenu.offsetX + this.x + 2 + index * 34;
         this.cellY = OptionMenu.offsetY + this.y + Widget.marginY + 15;
         g.setColor(12902300);
         g.fillRect(this.cellX, this.cellY, 30, 30);
         g.setColor(16777215);
         g.drawRect(this.cellX - 1, this.cellY - 1, 30, 30);
         g.setColor(19968);
         g.drawRect(this.cellX - 2, this.cellY - 2, 32, 32);
         // The 24x24 clip crops a larger portrait. The icon is centred in the 30 px cell and
         // shifted 1 px right, and the clip is reset to the full screen afterwards.
         g.setClip(this.cellX + (30 - this.icons[index].getWidth() >> 1) + 1, this.cellY + 3, 24, 24);
         g.drawImage(this.icons[index], this.cellX + (30 - this.icons[index].getWidth() >> 1) + 1, this.cellY + 3, 20);
         g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
      }

      g.setColor(11522169);
      g.fillRect(this.x + OptionMenu.offsetX, OptionMenu.offsetY + this.panelTop, this.width - 1, this.height - this.panelTop);
      g.setColor(16777215);
      g.drawRect(this.x + OptionMenu.offsetX + 1, OptionMenu.offsetY + this.panelTop + 1, this.width - 2, this.height - this.panelTop - 1);
      g.setColor(19968);
      g.drawRect(this.x + OptionMenu.offsetX, OptionMenu.offsetY + this.panelTop, this.width - 1, this.height - this.panelTop);
      g.setColor(12902300);
      g.fillRect(this.x + OptionMenu.offsetX + 2, OptionMenu.offsetY + this.panelTop + 2, this.width - 3, 40);
      // Anchor 17 is TOP|HCENTER, so adding half the title width puts the image's left edge 7 px
      // into the panel; the name is then centred over the same width.
      g.drawImage(this.titleImage, this.x + OptionMenu.offsetX + 7 + (this.titleImage.getWidth() >> 1), OptionMenu.offsetY + this.panelTop + 15, 17);
      GameCanvas.drawText(this.screen.heroes[this.selectedIndex].name, this.x + OptionMenu.offsetX + 7 + (this.titleImage.getWidth() - GameCanvas.textWidth(this.screen.heroes[this.selectedIndex].name) >> 1), OptionMenu.offsetY + this.panelTop + 15, 3355443, 16777215, 20, g);
      // For power up to 5000, the rank label key is power / 50 + 1, and both branches give the
      // same key, e.g. power 120 → (120 - 20) / 50 + 1 = 3, so entry "3" is shown. Power above
      // 5000 falls back to entry "1".
      this.power = this.screen.heroes[this.selectedIndex].power;
      if(this.textData != null) {
         if(this.power <= 5000) {
            if(this.power % 50 == 0) {
               GameCanvas.drawText("【" + this.textData.getStrings(this.power / 50 + 1 + "")[0] + "】", this.x + OptionMenu.offsetX + 7 + this.titleImage.getWidth(), OptionMenu.offsetY + this.panelTop + 15, 16777215, 7154209, 20, g);
            } else {
               GameCanvas.drawText("【" + this.textData.getStrings((this.power - this.power % 50) / 50 + 1 + "")[0] + "】", this.x + OptionMenu.offsetX + 7 + this.titleImage.getWidth(), OptionMenu.offsetY + this.panelTop + 15, 16777215, 7154209, 20, g);
            }
         } else {
            GameCanvas.drawText("【" + this.textData.getStrings("1")[0] + "】", this.x + OptionMenu.offsetX + 7 + this.titleImage.getWidth(), OptionMenu.offsetY + this.panelTop + 15, 16777215, 7154209, 20, g);
         }
      }

      g.setColor(9351768);
      g.fillRect(this.x + OptionMenu.offsetX + 10, OptionMenu.offsetY + this.panelTop + 50, 56, 96);
      g.setColor(12902300);
      g.fillRect(this.x + OptionMenu.offsetX + 10, OptionMenu.offsetY + this.panelTop + 50, 56, 50);
      g.setColor(16777215);
      g.drawRect(this.x + OptionMenu.offsetX + 11, OptionMenu.offsetY + this.panelTop + 51, 54, 94);
      g.setColor(19968);
      g.drawRect(this.x + OptionMenu.offsetX + 12, OptionMenu.offsetY + this.panelTop + 52, 52, 92);
      g.setColor(19968);
      g.drawRect(this.x + OptionMenu.offsetX + 10, OptionMenu.offsetY + this.panelTop + 50, 56, 96);
      g.setColor(12902300);
      g.fillRect(this.x + OptionMenu.offsetX + 28, OptionMenu.offsetY + this.panelTop + 60, 22, 22);
      g.setColor(16777215);
      g.drawRect(this.x + OptionMenu.offsetX + 27, OptionMenu.offsetY + this.panelTop + 59, 22, 22);
      g.setColor(19968);
      g.drawRect(this.x + OptionMenu.offsetX + 26, OptionMenu.offsetY + this.panelTop + 58, 24, 24);
      // Corner marks blink while the slot has focus: drawn while frame is 0..7 and hidden for
      // 8..16. frame only advances in onKey, so the blink follows key events, not paints.
      if(this.focusState == 1 && this.frame < 8) {
         Widget.drawCorners(this.x + OptionMenu.offsetX + 24, OptionMenu.offsetY + this.panelTop + 56, this.x + OptionMenu.offsetX + 24 + 28, OptionMenu.offsetY + this.panelTop + 56 + 28, 16711935, g);
      }

      if(this.accessoryId > 0) {
         Image gemImage;
         // Accessory ids 63–66, 67–70 and 71–74 map to gem tiles 2, 3 and 4; any other id also
         // uses tile 2. An empty slot shows a single placeholder character instead.
         if(this.accessoryId >= 63 && this.accessoryId <= 66) {
            gemImage = this.gemImages[2];
         } else if(this.accessoryId >= 67 && this.accessoryId <= 70) {
            gemImage = this.gemImages[3];
         } else if(this.accessoryId >= 71 && this.accessoryId <= 74) {
            gemImage = this.gemImages[4];
         } else {
            gemImage = this.gemImages[2];
         }

         g.drawImage(gemImage, this.x + OptionMenu.offsetX + 30, OptionMenu.offsetY + this.panelTop + 63, 20);
      } else {
         GameCanvas.drawText("饰", this.x + OptionMenu.offsetX + 26 + 12, OptionMenu.offsetY + this.panelTop + 59 + (24 - GameCanvas.fontHeight >> 1), 10438694, 16777215, 17, g);
      }

      g.drawImage(this.icons[this.selectedIndex], this.x + OptionMenu.offsetX + 27, OptionMenu.offsetY + this.panelTop + 90, 20);
      // Extra gap between stat rows; it is smaller for fonts taller than 10 px.
      this.rowGap = GameCanvas.fontHeight > 10?4:7;
      this.cellX = this.x + OptionMenu.offsetX + 69;
      this.cellY = OptionMenu.offsetY + this.panelTop + 46;
      // Each shown stat is the hero's power scaled down plus the equipped item's level field.
      // Attack and defence use power / 16 and speed uses power / 50, e.g. power 800 with
      // attackLevel 5 → 55.
      int stat = this.power / 16 + (this.equipData != null?this.equipData.attackLevel:0);
      drawOutlinedText("攻击", this.cellX, this.cellY, 16777215, 7154209, 20, g);
      drawOutlinedText("+" + stat + "%", this.x + OptionMenu.offsetX + this.width - GameCanvas.textWidth("+" + stat + "%") - 6, this.cellY, 16312064, 7154209, 20, g);
      this.cellY += GameCanvas.fontHeight;
      // Integer math gives stat * 95 / 300 px, e.g. stat 55 → 5225000 / 300000 = 17; the bar
      // reaches the full 95 px at stat 300, and the frame and the fill share this width.
      drawBar(this.cellX, this.cellY, stat * 1000 * this.ratio / 300000, this.barHeight, stat * 1000 * this.ratio / 300000, 5809241, 12902300, 0, g);
      this.cellY += this.rowGap;
      stat = this.power / 16 + (this.equipData != null?this.equipData.defenseLevel:0);
      drawOutlinedText("防御", this.cellX, this.cellY, 16777215, 7154209, 20, g);
      drawOutlinedText("+" + stat + "%", this.x + OptionMenu.offsetX + this.width - GameCanvas.textWidth("+" + stat + "%") - 6, this.cellY, 16312064, 7154209, 20, g);
      this.cellY += GameCanvas.fontHeight;
      drawBar(this.cellX, this.cellY, stat * 1000 * this.ratio / 300000, this.barHeight, stat * 1000 * this.ratio / 300000, 1066610, 10591670, 15793967, g);
      this.cellY += this.rowGap;
      stat = this.power / 50 + (this.equipData != null?this.equipData.speedLevel:0);
      drawOutlinedText("速度", this.cellX, this.cellY, 16777215, 7154209, 20, g);
      drawOutlinedText("+" + stat + "%", this.x + OptionMenu.offsetX + this.width - GameCanvas.textWidth("+" + stat + "%") - 6, this.cellY, 16312064, 7154209, 20, g);
      this.cellY += GameCanvas.fontHeight;
      // Speed divides by 100000 instead, so it is full at stat 100, e.g. 16 → 1520000 / 100000 =
      // 15 px.
      drawBar(this.cellX, this.cellY, stat * 1000 * this.ratio / 100000, this.barHeight, stat * 1000 * this.ratio / 100000, 14229329, 15310498, 15793967, g);
      this.cellY += this.rowGap;
      stat = this.power;
      drawOutlinedText("勇气度", this.cellX, this.cellY, 16777215, 7154209, 20, g);
      drawOutlinedText(stat + "", this.x + OptionMenu.offsetX + this.width - GameCanvas.textWidth(stat + "") - 6, this.cellY, 16312064, 7154209, 20, g);
      this.cellY += GameCanvas.fontHeight;
      // The courage bar keeps its full 95 px frame and fills power * 95 / 5000 of it, e.g. power
      // 800 → 15 px, full at 5000.
      drawBar(this.cellX, this.cellY, this.ratio, this.barHeight, stat * 100 * this.ratio / 500000, 13790778, 16755058, 7821406, g);
      // Recomputes the selected tab's cell. The two lines drawn in the tab fill colour overwrite
      // its two bottom border rows, leaving one white pixel at the left end.
      this.cellX = OptionMenu.offsetX + this.x + 2 + this.selectedIndex * 34;
      this.cellY = OptionMenu.offsetY + this.y + Widget.marginY + 15;
      g.setColor(12902300);
      g.drawLine(this.cellX - 1, this.cellY + 29, this.cellX - 2 + 32, this.cellY + 29);
      g.drawLine(this.cellX - 1, this.cellY + 30, this.cellX - 2 + 32, this.cellY + 30);
      g.setColor(16777215);
      g.drawLine(this.cellX - 1, this.cellY + 29, this.cellX - 1, this.cellY + 29);
      g.drawLine(this.cellX - 1, this.cellY + 30, this.cellX - 1, this.cellY + 30);
      // While the tab row has focus, the selected tab is refilled in the slot box colour and its
      // portrait is redrawn 1 px up and left of the unselected position.
      if(this.focusState == 0) {
         g.setColor(9351768);
         g.fillRect(this.cellX, this.cellY, 30, 31);
         g.setColor(16777215);
         g.drawLine(this.cellX - 1, this.cellY + 29, this.cellX - 1, this.cellY + 29);
         g.setClip(this.cellX + (30 - this.icons[this.selectedIndex].getWidth() >> 1), this.cellY + 2, 24, 24);
         g.drawImage(this.icons[this.selectedIndex], this.cellX + (30 - this.icons[this.selectedIndex].getWidth() >> 1), this.cellY + 2, 20);
         g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
      }

      // The heading is centred across the screen, 2 px above the menu's vertical offset.
      GameCanvas.drawText("角   色", this.screen.screenWidth - GameCanvas.textWidth("角   色") >> 1, OptionMenu.offsetY - 2, 3355443, 16777215, 20, g);
   }

   /**
    * Builds an outline by drawing the text four times at one-pixel offsets (left, up, right,
    * down-right) in a fixed colour, then drawing it at x, y in color; every draw uses anchor 20,
    * TOP|LEFT.
    */
   private static void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor, Graphics g) {
      g.setColor(7154209);
      g.drawString(text, x - 1, y, 20);
      g.drawString(text, x, y - 1, 20);
      g.drawString(text, x + 1, y, 20);
      g.drawString(text, x + 1, y + 1, 20);
      g.setColor(color);
      g.drawString(text, x, y, 20);
   }

   /**
    * The outer frame spans width + 4 by height + 4 px, starting 2 px above y. The background is
    * filled inside it, and the fill bar, fillWidth by height at x + 2, y, gets its own border
    * drawn 1 px around it.
    */
   private static void drawBar(int x, int y, int width, int height, int fillWidth, int fillColor, int fillBorderColor, int backColor, Graphics g) {
      g.setColor(19968);
      g.drawRect(x, y - 2, width + 3, height + 3);
      g.setColor(backColor);
      g.fillRect(x + 1, y - 1, width + 2, height + 2);
      g.setColor(fillBorderColor);
      g.drawRect(x + 1, y - 1, fillWidth + 1, height + 1);
      g.setColor(fillColor);
      g.fillRect(x + 2, y, fillWidth, height);
   }
}
