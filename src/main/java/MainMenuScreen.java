/*
 * Runs the title screen. attach loads the title art, menu bar and arrow sprites and starts music;
 * after that, each handleKey call acts as one tick that handles input, moves counters and
 * repaints. paint first slides the menu bar open by widening a clip, and only when that finishes
 * does state become 2, which lets handleKey accept navigation and confirm keys. Confirming an
 * entry starts a new or saved game, opens a settings dialog, shows a text page or asks whether to
 * quit. The settings dialog reports back through onShow, onUpdate and onHide, which apply the
 * change and close it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen implements ScreenListener, Renderable {
   private GameCanvas canvas;
   private String[] menuItems = new String[]{"初出茅庐", "故事进度", "游戏设置", "关于我们", "退出江湖"};
   /**
    * One action code per label in menuItems, set to 0..4 in attach and read by the switch in
    * handleKey.
    */
   private byte[] menuActions;
   private int screenWidth;
   private int screenHeight;
   private OptionMenu dialog;
   /**
    * Static, so the highlighted entry survives when the screen is rebuilt; attach moves it to
    * entry 1 when any save slot flag is set.
    */
   private static int selectedIndex = 0;
   private Graphics graphics;
   private Image titleImage;
   private Image listImage;
   /**
    * Hidden width of the menu bar; it starts at the bar image width and drops by scrollStep on
    * each paint until it reaches 0.
    */
   private int scrollX;
   private int scrollStep;
   private int itemCount;
   /**
    * 0 while the menu bar slides in and 2 once it is open; handleKey ignores input in any state
    * other than 2.
    */
   private byte state;
   private Sprite arrowUpSprite;
   private Sprite arrowDownSprite;
   private int bgOffsetX;
   private int bgOffsetY;
   private String copyright;
   /**
    * Counts 0..16, one step per tick; the up and down arrows show while it is below 8.
    */
   private int blinkTick;
   /**
    * Set by hide and cleared by resume, so each acts only once per pause.
    */
   private boolean suspended;

   public MainMenuScreen() {
      this.scrollStep = 2;
      this.copyright = "© 星河互动 2010 ";
   }

   public final void attach(GameCanvas canvas) {
      this.canvas = canvas;
      this.graphics = canvas.getBufferGraphics();
      this.screenWidth = GameCanvas.screenWidth;
      this.screenHeight = GameCanvas.screenHeight;
      canvas.clearScreen();

      try {
         Sprite.load("title", null, false, (byte)0);
         this.listImage = Sprite.getSprite("list", false).buildImage();
         this.scrollX = this.listImage.getWidth();
         Sprite.load("arrow", null, false, (byte)0);
         this.arrowUpSprite = Sprite.getSprite("arrowup", false);
         this.arrowDownSprite = Sprite.getSprite("arrowdown", false);
         this.menuActions = new byte[]{0, 1, 2, 3, 4};
         this.itemCount = this.menuActions.length;
         // settings[1] to settings[3] hold one flag per save slot, and any non-zero flag
         // preselects entry 1.
         if (GameMain.settings[1] != 0 || GameMain.settings[2] != 0 || GameMain.settings[3] != 0) {
            selectedIndex = 1;
         }

         this.titleImage = GameCanvas.loadImage("/title.png");
         this.state = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

      GameMain.playMusic((byte)0, (byte)-1);
      GameCanvas.prepareFont("一二三四");
   }

   public final void update() {
      this.canvas.setSoftKeys((byte)0, (byte)-1);
   }

   /**
    * Clears the title and arrows and stops music, then requests garbage collection followed by a
    * short pause.
    */
   public final void release() {
      this.titleImage = null;
      this.arrowUpSprite = null;
      this.arrowDownSprite = null;
      GameMain.stopMusic((byte)100);
      System.gc();

      try {
         Thread.sleep(20L);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Called once per tick with the current key.
    */
   public final void handleKey(int key) {
      if (this.state != 0) {
         if (this.state == 2) {
            // Keys 1 and 2 move up and down through the entries with wrap-around, and 16 or 25
            // confirms.
            if (key == 1) {
               --selectedIndex;
               if (selectedIndex < 0) {
                  selectedIndex = this.itemCount - 1;
               }
            } else if (key == 2) {
               ++selectedIndex;
               if (selectedIndex >= this.itemCount) {
                  selectedIndex = 0;
               }
            } else if (key == 16 || key == 25) {
               byte action = this.menuActions[selectedIndex];
               switch(action) {
               case 0:
                  GameMain.savedSlot = -1;
                  this.canvas.changeState((byte)4);
                  break;
               case 1:
                  // Save names are offered only when at least one slot flag is non-zero; with
                  // none, this entry starts a new game just like entry 0.
                  String[] slotNames = null;
                  byte[] slots = new byte[]{GameMain.settings[1], GameMain.settings[2], GameMain.settings[3]};

                  for(int i = 0; i < slots.length; ++i) {
                     if (slots[i] != 0) {
                        slotNames = new String[]{GameMain.saveNames[0], GameMain.saveNames[1], GameMain.saveNames[2]};
                        break;
                     }
                  }

                  if (slotNames != null) {
                     OptionMenu menu;
                     (menu = new OptionMenu(this.screenWidth, slotNames.length + 1, "故事进度", slotNames, null, null, this.canvas, this, null)).setPosition(OptionMenu.offsetX, (this.screenHeight >> 1) - (menu.getHeight() >> 1));
                     menu.setSize(OptionMenu.refWidth, menu.getHeight());
                     menu.setKeys((byte)0, (byte)1);
                     byte slot;
                     // runSelect returns the chosen row, or -1 when cancelled. The game loads only
                     // if that slot's flag at settings[slot + 1] is exactly 1; otherwise the menu
                     // stays.
                     if ((slot = OptionMenu.runSelect(false, menu, this.canvas)) != -1 && GameMain.settings[slot + 1] == 1) {
                        GameMain.savedSlot = slot;
                        this.canvas.changeState((byte)4);
                     }
                  } else {
                     GameMain.savedSlot = -1;
                     this.canvas.changeState((byte)4);
                  }
                  break;
               case 2:
                  byte[] codes = new byte[]{0, 1};
                  String[] options = new String[]{GameMain.isMusicOn() ? "声音-已开" : "声音-已关", GameMain.isFastWalk() ? "移动速度-快" : "移动速度-慢"};
                  // The settings dialog stays open as a pushed widget, and onShow, onUpdate and
                  // onHide close it through the dialog field.
                  this.dialog = new OptionMenu(this.screenWidth, codes.length + 1, "系统选项", options, null, codes, this.canvas, this, null);
                  this.dialog.setPosition(OptionMenu.offsetX, (this.screenHeight >> 1) - (this.dialog.getHeight() >> 1));
                  this.dialog.setSize(OptionMenu.refWidth, this.dialog.getHeight());
                  this.dialog.setListener(this);
                  this.dialog.setKeys((byte)0, (byte)1);
                  this.canvas.pushWidget(this.dialog);
                  break;
               case 3:
                  this.canvas.clearKeyState();
                  this.canvas.clearScreen();
                  String aboutText = "《战驹封神录》V1.0225\n \n[制作团队] \n游戏程序：张三\n游戏策划：李四\n游戏脚本：王五\n人物设计：赵六 、孙七、周八\n场景设计：吴九 \n动画设计：周八\n对白设计：郑十\n音乐编辑：钱一 \n\n星河互动 玩家QQ群：10000000 \n客服邮箱：support@studio.example \n© 星河互动 2010\n青石科技  \n客服电话：000-00000000 \n";
                  this.canvas.showText(aboutText, 60L);
                  this.canvas.setSoftKeys((byte)0, (byte)-1);
                  break;
               case 4:
                  // Quitting only raises GameMIDlet.quitRequested when the confirmation returns
                  // true.
                  if (Template.showText("你确定要退出游戏吗？", 3, (byte)0, (byte)1, (byte)0, this.canvas, true, OptionMenu.refWidth, OptionMenu.refHeight)) {
                     GameMIDlet.quitRequested = true;
                  }
               }
            }

            // Key state is cleared after every handled key so that one press acts only once.
            this.canvas.clearKeyState();
         }
      }

      // Both offsets count down each tick and jump back to screenWidth once they reach
      // -screenWidth.
      --this.bgOffsetX;
      if (this.bgOffsetX <= -this.screenWidth) {
         this.bgOffsetX = this.screenWidth;
      }

      --this.bgOffsetY;
      if (this.bgOffsetY <= -this.screenWidth) {
         this.bgOffsetY = this.screenWidth;
      }

      if (++this.blinkTick > 16) {
         this.blinkTick = 0;
      }

      // Paint runs on every tick, including while input is ignored, so the slide-in keeps moving.
      this.paint(this.graphics);
   }

   public final void paint(Graphics g) {
      Graphics frame = this.canvas.getBufferGraphics();
      // Screen size is re-read from the canvas each frame and copied into the shared GameCanvas
      // fields.
      GameCanvas.screenWidth = this.canvas.getWidth();
      GameCanvas.screenHeight = this.canvas.getHeight();
      this.screenWidth = GameCanvas.screenWidth;
      this.screenHeight = GameCanvas.screenHeight;
      frame.setColor(0);
      frame.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // Anchor 3 centres the title both ways; 17, used elsewhere, is horizontal centre plus top.
      frame.drawImage(this.titleImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
      if (this.copyright != null) {
         GameCanvas.drawText(this.copyright, this.screenWidth >> 1, this.screenHeight - GameCanvas.fontHeight - 2, 16777215, 0, 17, frame);
      }

      boolean sliding;
      // the menu bar slides open before the menu becomes active
      if (this.scrollX != 0) {
         this.scrollX -= this.scrollStep;
      }

      if (this.scrollX <= 0) {
         this.scrollX = 0;
         frame.setClip(0, 0, this.screenWidth, this.screenHeight);
         sliding = false;
      } else {
         // The clip is a window centred on the bar, listImage width minus scrollX wide. With a
         // 100-pixel bar and scrollX at 60, it spans 20 pixels on each side of the centre.
         frame.setClip((this.screenWidth >> 1) - ((this.listImage.getWidth() >> 1) - (this.scrollX >> 1)), this.screenHeight - GameCanvas.fontHeight - 56, this.listImage.getWidth() - this.scrollX, this.listImage.getHeight());
         frame.drawImage(this.listImage, this.screenWidth >> 1, this.screenHeight - GameCanvas.fontHeight - 56, 17);
         sliding = true;
      }

      // Every paint after the slide ends sets state 2 and clears the key state and soft keys.
      if (!sliding) {
         this.state = 2;
         this.canvas.clearKeyState();
         this.canvas.setSoftKeys((byte)0, (byte)-1);
      }

      if (this.state == 2) {
         frame.drawImage(this.listImage, this.screenWidth >> 1, this.screenHeight - GameCanvas.fontHeight - 56, 17);
         String label = this.menuItems[selectedIndex];
         int labelX = this.screenWidth >> 1;
         int labelY = this.screenHeight - GameCanvas.fontHeight - 40;
         // red outline behind the white item label
         frame.setColor(16711680);
         frame.drawString(label, labelX - 1, labelY, 17);
         frame.drawString(label, labelX, labelY - 1, 17);
         frame.drawString(label, labelX + 1, labelY, 17);
         frame.drawString(label, labelX + 1, labelY + 1, 17);
         frame.setColor(16777215);
         frame.drawString(label, labelX, labelY, 17);
         // The arrows blink, drawn for 8 of every 17 ticks.
         if (this.blinkTick < 8) {
            this.arrowUpSprite.paint(this.screenWidth >> 1, this.screenHeight - GameCanvas.fontHeight - 47, frame);
            this.arrowDownSprite.paint(this.screenWidth >> 1, this.screenHeight - 40 + GameCanvas.fontHeight - 7, frame);
         }
      }

   }

   /**
    * Runs when the dialog confirms. Code 0 flips sound, code 1 switches walk speed between 8 and
    * 4, and the row label is updated to match before the dialog is popped.
    */
   public final void onShow(Widget widget) {
      if (widget == this.dialog) {
         if (this.dialog.getSelectedCode() == 0) {
            if (GameMain.isMusicOn()) {
               GameMain.applySoundSetting((byte)0, false);
               this.dialog.setItem("声音-已关", this.dialog.getSelectedIndex());
            } else {
               GameMain.applySoundSetting((byte)1, false);
               this.dialog.setItem("声音-已开", this.dialog.getSelectedIndex());
            }
         } else if (this.dialog.getSelectedCode() == 1) {
            if (GameMain.isFastWalk()) {
               GameMain.setWalkSpeed((byte)4);
               this.dialog.setItem("移动速度-慢", this.dialog.getSelectedIndex());
            } else {
               GameMain.setWalkSpeed((byte)8);
               this.dialog.setItem("移动速度-快", this.dialog.getSelectedIndex());
            }
         }

         this.dialog = null;
         this.canvas.popWidget();
         this.canvas.clearKeyState();
         this.canvas.setSoftKeys((byte)0, (byte)-1);
      }

   }

   /**
    * Closes the dialog without changing any setting.
    */
   public final void onHide(Widget widget) {
      if (widget == this.dialog) {
         this.dialog = null;
         this.canvas.popWidget();
         this.canvas.clearKeyState();
         this.canvas.setSoftKeys((byte)0, (byte)-1);
      }

   }

   public final void onUpdate(Widget widget) {
      this.onShow(widget);
   }

   public final void resume() {
      if (this.suspended) {
         this.graphics = this.canvas.getBufferGraphics();
         // Music resumes only if bit 0 of settings[0] is set.
         if ((GameMain.settings[0] & 1) != 0) {
            MusicPlayer.resume();
         }

         this.suspended = false;
      }
   }

   public final void hide() {
      if (!this.suspended) {
         MusicPlayer.pause();
         this.suspended = true;
      }
   }
}
