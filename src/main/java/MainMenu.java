/*
 * Controls the in-game pause menu. It loads the menu background and selector art once, centres
 * them on the host screen, and listens both to the option window and to each sub-screen it opens.
 * A pick in the option window creates the matching screen, registers this object as its listener
 * and pushes it on the canvas widget stack. When that screen hides, its field is cleared and the
 * widget is popped. While the option window is set, onPaint draws the menu art over the game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends Widget implements ScreenListener {
    /**
     * Never assigned in this class; onShow treats events from it as menu picks, and onPaint draws
     * the menu art only while it is set.
     */
    OptionMenu menuWindow;
    private CharacterPanel characterPanel;
    private InventoryScreen inventoryScreen;
    private FormMenu formMenu;
    private EvolutionScreen evolutionScreen;
    private TaskPanel taskPanel;

    GameCanvas canvas;
    private GameMain host;
    private Image menuBackground;
    Image[] selectorImages;
    int menuX;
    int menuY;

    public MainMenu(GameMain game, GameCanvas canvas) {
        this.canvas = canvas;
        this.host = game;
        setSize(OptionMenu.refWidth, OptionMenu.refHeight);
        // The menu sprite set must be loaded before getSprite can find menubg and the selectors.
        // clearAll then drops every cached sprite, and only the images kept in fields stay
        // referenced.
        Sprite.load("menu", null, false, (byte) 0);
        // Only slots 0 and 1 are filled here; slot 2 stays null.
        this.selectorImages = new Image[3];
        this.menuBackground = Sprite.getSprite("menubg", false).getIcon();
        this.selectorImages[0] = Sprite.getSprite("selector0", false).buildImage();
        this.selectorImages[1] = Sprite.getSprite("selector1", false).buildImage();
        Sprite.clearAll();
        // Centres the background: a 240-wide screen and a 200-wide image give (240 - 200) >> 1 =
        // 20 for menuX.
        this.menuX = (game.screenWidth - this.menuBackground.getWidth()) >> 1;
        this.menuY = (game.screenHeight - this.menuBackground.getHeight()) >> 1;
    }

    /**
     * Dispatches by sender. Events from the option window open a sub-screen chosen by the selected
     * code. Events from a sub-screen that is open run that screen's own action, except the task
     * panel, which is closed here instead.
     */
    public final void onShow(Widget sender) {
        if (sender != this.menuWindow) {
            if (sender == this.inventoryScreen) {
                this.inventoryScreen.useItem();
            } else if (sender == this.characterPanel) {
                this.characterPanel.openEquipMenu();
            } else if (sender == this.formMenu) {
                this.formMenu.confirm();
            } else if (sender == this.evolutionScreen) {
                this.evolutionScreen.tryEvolve();
            } else if (sender == this.taskPanel) {
                this.taskPanel = null;
                this.canvas.popWidget();
            }
        } else {
            switch (this.menuWindow.getSelectedCode()) {
                case 0:
                    this.inventoryScreen = new InventoryScreen(this.host, this.canvas, this.width, this.height);
                    this.inventoryScreen.setListener(this);
                    this.inventoryScreen.setKeys((byte) 0, (byte) 1);
                    this.canvas.pushWidget(this.inventoryScreen);
                    break;
                case 1:
                    this.canvas.clearKeyState();
                    this.characterPanel = new CharacterPanel(this.host, this.canvas, this.width, this.height);
                    this.characterPanel.setListener(this);
                    this.characterPanel.setKeys((byte) -1, (byte) 1);
                    this.canvas.setBackground(this.canvas.snapshot());
                    this.canvas.pushWidget(this.characterPanel);
                    break;
                case 2:
                    this.formMenu = new FormMenu(this.host, this.canvas, this.width, this.height);
                    this.formMenu.setListener(this);
                    this.formMenu.setKeys((byte) 0, (byte) 1);
                    this.canvas.pushWidget(this.formMenu);
                    break;
                case 3:
                    this.evolutionScreen = new EvolutionScreen(this.host, this.canvas, this.width, this.height);
                    this.evolutionScreen.setListener(this);
                    this.evolutionScreen.setKeys((byte) 0, (byte) 1);
                    this.canvas.setBackground(this.canvas.snapshot());
                    this.canvas.pushWidget(this.evolutionScreen);
                    break;
                case 4:
                    OptionMenu chapMenu = new OptionMenu(OptionMenu.refWidth, 3, "故事进度", new String[]{"游戏存档", "游戏加载"}, null, new byte[]{0, 1}, this.canvas, this.host, null);
                    chapMenu.setKeys((byte) 0, (byte) 1);
                    // runSelect returns one of the codes {0, 1} given to the chapter menu: 0 saves
                    // and 1 loads, and any other result does nothing.
                    byte chapAction = OptionMenu.runSelect(true, chapMenu, this.canvas);
                    if (chapAction == 0) {
                        this.host.saveGame();
                    } else if (chapAction == 1) {
                        this.host.loadGame();
                    }
                    break;
                case 5:
                    this.taskPanel = new TaskPanel(this.host, this.canvas, this.width, this.height);
                    this.taskPanel.setListener(this);
                    this.taskPanel.setKeys((byte) 0, (byte) 1);
                    this.canvas.setBackground(this.canvas.snapshot());
                    this.canvas.pushWidget(this.taskPanel);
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

    /**
     * Updates are handled exactly like show events, so each update from a sub-screen repeats its
     * action.
     */
    public final void onUpdate(Widget sender) {
        onShow(sender);
    }

    /**
     * Each close clears that screen's field before popping it, so later sender checks no longer
     * match a closed screen. Closing the option window also notifies the host.
     */
    public final void onHide(Widget sender) {
        if (sender == this.menuWindow) {
            this.canvas.popWidget();
            this.host.onHide(this);
        } else if (sender == this.characterPanel) {
            this.characterPanel = null;
            this.canvas.popWidget();
        } else if (sender == this.inventoryScreen) {
            this.inventoryScreen = null;
            this.canvas.popWidget();
        } else if (sender == this.formMenu) {
            this.formMenu = null;
            this.canvas.popWidget();
        } else if (sender == this.evolutionScreen) {
            this.evolutionScreen = null;
            this.canvas.popWidget();
        } else if (sender == this.taskPanel) {
            this.taskPanel = null;
            this.canvas.popWidget();
        }
    }

    public final void onKey(int key) {
    }

    /**
     * The game is painted first so the menu appears over it. Anchor 20 is Graphics.TOP |
     * Graphics.LEFT, and the clip is reset to the full screen afterwards.
     */
    public final void onPaint(Graphics g) {
        this.host.paint(g);
        if (this.menuWindow != null) {
            g.drawImage(this.menuBackground, this.menuX, this.menuY, 20);
            // The selector is drawn at a fixed offset of 16, 60 from the background's corner.
            g.drawImage(this.selectorImages[0], this.menuX + 16, this.menuY + 60, 20);
            g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
        }
    }

    /**
     * Drops references to sub-screens and images so they can be collected.
     */
    public final void release() {
        this.menuWindow = null;
        this.characterPanel = null;
        this.inventoryScreen = null;
        this.formMenu = null;
        this.evolutionScreen = null;
        this.taskPanel = null;
        this.selectorImages = null;
        this.menuBackground = null;
    }
}
