import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends Widget implements ScreenListener {
    OptionMenu menuWindow;
    private CharacterPanel optionsScreen;
    private InventoryScreen newGameScreen;
    private FormMenu continueScreen;
    private EvolutionScreen aboutScreen;
    private TaskPanel creditsScreen;

    GameCanvas canvas;
    private GameMain host;
    private Image menuBackground;
    Image[] selectorImages;
    int menuX;
    int menuY;

    public MainMenu(GameMain parent, GameCanvas canvas) {
        this.canvas = canvas;
        this.host = parent;
        setSize(OptionMenu.refWidth, OptionMenu.refHeight);
        Sprite.load("menu", null, false, (byte) 0);
        this.selectorImages = new Image[3];
        this.menuBackground = Sprite.getSprite("menubg", false).getIcon();
        this.selectorImages[0] = Sprite.getSprite("selector0", false).buildImage();
        this.selectorImages[1] = Sprite.getSprite("selector1", false).buildImage();
        Sprite.clearAll();
        this.menuX = (parent.screenWidth - this.menuBackground.getWidth()) >> 1;
        this.menuY = (parent.screenHeight - this.menuBackground.getHeight()) >> 1;
    }

    public final void onShow(Widget sender) {
        if (sender != this.menuWindow) {
            if (sender == this.newGameScreen) {
                this.newGameScreen.useItem();
            } else if (sender == this.optionsScreen) {
                this.optionsScreen.openEquipMenu();
            } else if (sender == this.continueScreen) {
                this.continueScreen.confirm();
            } else if (sender == this.aboutScreen) {
                this.aboutScreen.tryEvolve();
            } else if (sender == this.creditsScreen) {
                this.creditsScreen = null;
                this.canvas.popWidget();
            }
        } else {
            switch (this.menuWindow.getSelectedCode()) {
                case 0:
                    this.newGameScreen = new InventoryScreen(this.host, this.canvas, this.width, this.height);
                    this.newGameScreen.setListener(this);
                    this.newGameScreen.setKeys((byte) 0, (byte) 1);
                    this.canvas.pushWidget(this.newGameScreen);
                    break;
                case 1:
                    this.canvas.clearKeyState();
                    this.optionsScreen = new CharacterPanel(this.host, this.canvas, this.width, this.height);
                    this.optionsScreen.setListener((ScreenListener) this);
                    this.optionsScreen.setKeys((byte) -1, (byte) 1);
                    this.canvas.setBackground(this.canvas.snapshot());
                    this.canvas.pushWidget(this.optionsScreen);
                    break;
                case 2:
                    this.continueScreen = new FormMenu(this.host, this.canvas, this.width, this.height);
                    this.continueScreen.setListener((ScreenListener) this);
                    this.continueScreen.setKeys((byte) 0, (byte) 1);
                    this.canvas.pushWidget(this.continueScreen);
                    break;
                case 3:
                    this.aboutScreen = new EvolutionScreen(this.host, this.canvas, this.width, this.height);
                    this.aboutScreen.setListener(this);
                    this.aboutScreen.setKeys((byte) 0, (byte) 1);
                    this.canvas.setBackground(this.canvas.snapshot());
                    this.canvas.pushWidget(this.aboutScreen);
                    break;
                case 4:
                    OptionMenu chapMenu = new OptionMenu(OptionMenu.refWidth, 3, "故事进度", new String[]{"游戏存档", "游戏加载"}, null, new byte[]{0, 1}, this.canvas, this.host, null);
                    chapMenu.setKeys((byte) 0, (byte) 1);
                    byte chapAction = OptionMenu.runSelect(true, chapMenu, this.canvas);
                    if (chapAction == 0) {
                        this.host.saveGame();
                    } else if (chapAction == 1) {
                        this.host.loadGame();
                    }
                    break;
                case 5:
                    this.creditsScreen = new TaskPanel(this.host, this.canvas, this.width, this.height);
                    this.creditsScreen.setListener(this);
                    this.creditsScreen.setKeys((byte) 0, (byte) 1);
                    this.canvas.setBackground(this.canvas.snapshot());
                    this.canvas.pushWidget(this.creditsScreen);
                    break;
                case 6:
                    this.host.exitMenu();
                    break;
                case 7:
                    this.host.onMenuAction((byte) 7);
                    break;
            }
        }
    }

    public final void onUpdate(Widget sender) {
        onShow(sender);
    }

    public final void onHide(Widget sender) {
        if (sender == this.menuWindow) {
            this.canvas.popWidget();
            this.host.onHide(this);
        } else if (sender == this.optionsScreen) {
            this.optionsScreen = null;
            this.canvas.popWidget();
        } else if (sender == this.newGameScreen) {
            this.newGameScreen = null;
            this.canvas.popWidget();
        } else if (sender == this.continueScreen) {
            this.continueScreen = null;
            this.canvas.popWidget();
        } else if (sender == this.aboutScreen) {
            this.aboutScreen = null;
            this.canvas.popWidget();
        } else if (sender == this.creditsScreen) {
            this.creditsScreen = null;
            this.canvas.popWidget();
        }
    }

    public final void onKey(int key) {
    }

    public final void onPaint(Graphics g) {
        this.host.paint(g);
        if (this.menuWindow != null) {
            g.drawImage(this.menuBackground, this.menuX, this.menuY, 20);
            g.drawImage(this.selectorImages[0], this.menuX + 16, this.menuY + 60, 20);
            g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
        }
    }

    public final void release() {
        this.menuWindow = null;
        this.optionsScreen = null;
        this.newGameScreen = null;
        this.continueScreen = null;
        this.aboutScreen = null;
        this.creditsScreen = null;
        this.selectorImages = null;
        this.menuBackground = null;
    }
}
