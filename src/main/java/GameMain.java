/*
 * Runs the adventure screen: attach starts a new party with an opening scene or restores a save
 * slot, and each key from the canvas loop opens the menu, talks, or walks the leader a tile.
 * Walks, shop talk and whole battles run inside that call, blocking the loop while they draw into
 * the canvas buffer and sleep. Map units sit in the static Unit.grid, indexed [row][column];
 * startBattle swaps in a battlefield grid and camera and puts the map state back once fight ends.
 * Settings persist in record store efgame02 and each save in its own store, read back by readSlot
 * in the order saveGame writes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Title: 游戏主体</p>
 * <p>Description: 新游戏、地图行走、商人、战斗、游戏菜单、存档和读档</p>
 */
public final class GameMain implements Renderable, ScreenListener {
    /** 设置（efgame02 的记录 1）：[0] 第 0 位音乐开关，[1..3] 存档位已用，[4] 行走速度 4 或 8 */
    static byte[] settings = {1, 0, 0, 0, 4};
    /**
     * Labels of the three save slots; slot i's used flag is settings[i + 1].
     */
    static String[] saveNames = {"进度一", "进度二", "进度三"};
    /** 要继续的存档位，-1 为新游戏 */
    static byte savedSlot = -1;
    /**
     * Track last asked for, so turning music back on restarts the same file.
     */
    private static byte musicTrack;

    private static final String[] heroNames = {"吕子望", "黄天化", "殷姬"};
    /** 英雄初始数据：等级阶、移动、生命、攻击、速度、防御、智力、力量、初始技能 */
    private static final byte[][] heroData = {{1, 3, 120, 22, 12, 10, 10, 12, 2}, {1, 3, 100, 26, 10, 8, 8, 14, 3},
            {1, 4, 90, 16, 14, 6, 14, 8, 4}};
    /** 地图 0 上的单位：种类(1 商人, 2 怪物)、编号、列、行、朝向 */
    private static final byte[][] mapUnits = {{1, 0, 8, 4, 2}, {2, 1, 13, 7, 2}, {2, 2, 15, 12, 2}};
    /** 商人出售的物品 */
    private static final byte[] shopStock = {1, 2, 3, 4, 11, 28, 45, 54, 63, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 124};
    /**
     * Command codes 0..4 that heroTurn branches on.
     */
    private static final byte[] battleCommands = {0, 1, 2, 3, 4};

    int screenWidth;
    int screenHeight;
    int cameraX;
    int cameraY;
    int heroCount;
    int enemyCount;
    Unit[] heroes;
    /** 物品数量，按物品编号；[0] 为金钱 */
    int[] itemCounts = new int[128];
    /** 每位英雄 6 格：器、护、身、首、饰、形态 */
    byte[] equipSlots = new byte[18];
    /** 任务编号，0 结束 */
    byte[] taskIds = new byte[10];
    /**
     * True while startBattle runs: paint draws the battlefield and handleKey skips its own
     * repaint.
     */
    boolean battleMode;
    /**
     * Counts setup steps in startBattle and is set back to 0 before the fight starts.
     */
    byte battleCounter;

    private GameCanvas canvas;
    /**
     * The canvas buffer's graphics: paint(graphics) draws off-screen and canvas.repaintNow puts it
     * on the display.
     */
    private Graphics graphics;
    /**
     * Opening scene; non-null until the first key, and while set handleKey ignores every other
     * action.
     */
    private TileMap cg;
    private TileMap map;
    private String mapName;
    private Unit leader;
    /**
     * Merchant being talked to; onHide turns it back once the shop closes.
     */
    private ToggleSprite merchant;
    private ShopScreen shop;
    private MainMenu menu;
    private boolean suspended;

    private TileMap field;
    private Unit[] enemies;
    private MessagePanel messages;
    /**
     * Per hero array index: set by the defend command and cleared when that hero's next turn
     * begins, halving damage taken in between.
     */
    private boolean[] defending;
    private StringTable skillTable;
    private Template effect;
    /**
     * Unit on whose tile paintBattle draws the running skill effect.
     */
    private Unit effectTarget;

    static void loadSettings(DataInputStream in) {
        try {
            // A stored record shorter than the five setting bytes is ignored and the defaults
            // stay.
            if (in.available() >= settings.length) {
                in.readFully(settings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveSettings() {
        // The whole settings array is record 1, so slot flags and speed are saved along with the
        // sound switch.
        SaveStore.openWithRecords("efgame02", 1, null);
        SaveStore.writeRecord(settings, 1);
        SaveStore.closeStore();
    }

    static boolean isMusicOn() {
        return (settings[0] & 1) != 0;
    }

    static void applySoundSetting(byte on, boolean silent) {
        settings[0] = on;
        saveSettings();
        // silent stores the choice without starting or stopping playback; otherwise switching on
        // replays musicTrack looping (-1).
        if (!silent) {
            if (on != 0) {
                MusicPlayer.play("/" + musicTrack + ".mid", -1);
            } else {
                MusicPlayer.release();
            }
        }
    }

    static boolean isFastWalk() {
        // settings[4] is also the pixel step per walking frame: 8 fast, 4 normal.
        return settings[4] == 8;
    }

    static void setWalkSpeed(byte speed) {
        settings[4] = speed;
        saveSettings();
    }

    static void playMusic(byte track, byte loops) {
        musicTrack = track;
        if (isMusicOn()) {
            // The track is remembered even while music is off, so it can start later.
            MusicPlayer.play("/" + track + ".mid", loops);
        }
    }

    static void stopMusic(byte track) {
        MusicPlayer.release();
    }

    static void sleep(long ms) {
        try {
            // An interrupted sleep just returns early.
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 把 from 中种类为 kind 的物品加到 to（需要时新建） */
    static Vector filterItems(Equipment[] from, Vector to, byte kind) {
        // Returns to unchanged, possibly null, when nothing matches or from is null; a new Vector
        // is made only on the first match.
        for (int i = 0; from != null && i < from.length; i++) {
            if (from[i].kind == kind) {
                if (to == null) {
                    to = new Vector();
                }
                to.addElement(from[i]);
            }
        }
        return to;
    }

    static byte[] itemIds(Vector items) {
        byte[] ids = new byte[items.size()];
        for (int i = 0; i < ids.length; i++) {
            // The Vector must hold Equipment; the ids serve as menu codes.
            ids[i] = ((Equipment) items.elementAt(i)).id;
        }
        return ids;
    }

    public final void attach(GameCanvas canvas) {
        this.canvas = canvas;
        graphics = canvas.getBufferGraphics();
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        // Unit.world and the item and monster tables are set up before any unit is built.
        Unit.world = this;
        Equipment.loadAll();
        UnitDef.loadTable();
        if (savedSlot < 0) {
            // New game: three heroes on row 5 of map 0, 5000 money, five of item 1 and three of
            // item 3, tasks 1 and 2 open.
            mapName = "0";
            heroCount = 3;
            heroes = new Unit[heroCount];
            for (int i = 0; i < heroCount; i++) {
                heroes[i] = new Sprite2((byte) i, heroNames[i], (byte) 5, heroData[i], true);
                heroes[i].y = 5;
            }
            itemCounts[0] = 5000;
            itemCounts[1] = 5;
            itemCounts[3] = 3;
            taskIds[0] = 1;
            taskIds[1] = 2;
            // The opening scene shows until a key press, and handleKey then calls enterMap.
            cg = new TileMap((short) 0, this);
        } else {
            // A save skips the opening and loads its map at once.
            readSlot(savedSlot);
            enterMap();
        }
    }

    public final void update() {
        // Both soft-key labels are hidden on this screen.
        canvas.setSoftKeys((byte) -1, (byte) -1);
    }

    /** 离开本屏幕：释放地图、精灵和音乐 */
    public final void release() {
        if (map != null) {
            map.release();
        }
        map = null;
        cg = null;
        // Unit.grid is static, so it is cleared here along with the map.
        Unit.grid = null;
        MusicPlayer.release();
        Sprite.clearAll();
        Template.clearAll();
    }

    public final void hide() {
        // The suspended flag makes repeated hide or show notices pause or resume the music only
        // once.
        if (!suspended) {
            MusicPlayer.pause();
            suspended = true;
        }
    }

    public final void resume() {
        if (suspended) {
            if (isMusicOn()) {
                MusicPlayer.resume();
            }
            suspended = false;
        }
    }

    public final void handleKey(int key) {
        if (cg != null) {
            // Any key leaves the opening; key 0 (no key this frame) does not.
            if (key != 0) {
                cg.release();
                cg = null;
                enterMap();
            }
        } else if (key == 25) {
            openMenu();
        } else if (key == 16) {
            talk();
        } else if (key == 1 || key == 2 || key == 4 || key == 8) {
            // Codes 1, 2, 4, 8 become directions 0 (up), 1 (down), 2 (left), 3 (right); 25 (left
            // soft key) and 16 (fire) above open the menu and talk.
            walk(key == 1 ? 0 : key == 2 ? 1 : key == 4 ? 2 : 3);
        }
        // A battle started inside walk has ended by now with battleMode false, so this repaint
        // shows the map again.
        if (!battleMode && (map != null || cg != null)) {
            paint(graphics);
        }
    }

    /** 当前画面：开场动画、地图或战场 */
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Battle takes priority over the map, and the map over the opening.
        if (battleMode) {
            paintBattle(g);
        } else if (map != null) {
            map.scrollTo(cameraX, cameraY);
            map.paint(g);
        } else if (cg != null) {
            cg.paintLoading(g);
        }
    }

    /** 载入进度条（在地图的载入线程中调用） */
    final void drawLoading(int mode, int done, int total, Image[] bar, String name) {
        Graphics g = graphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Bar centred across at three quarters of the height; - binds tighter than >>, so barX is
        // (width - bar) / 2.
        int barX = screenWidth - bar[0].getWidth() >> 1;
        int barY = screenHeight * 3 >> 2;
        g.drawImage(bar[0], barX, barY, Graphics.TOP | Graphics.LEFT);
        if (done > 0 && total > 0) {
            // The clip shows only the filled share: a 120-pixel bar with 2 of 4 done shows 60
            // pixels; done above total counts as full.
            g.setClip(barX, barY, bar[1].getWidth() * Math.min(done, total) / total, bar[1].getHeight());
            g.drawImage(bar[1], barX, barY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        GameCanvas.drawText("载入中……", screenWidth >> 1, barY - GameCanvas.fontHeight - 4, 16777215, 0, Graphics.TOP | Graphics.HCENTER, g);
        // Runs on the map's loading thread, yet draws into the shared buffer and forces the
        // repaint itself.
        canvas.repaintNow();
    }

    /** 载入当前地图，放上领队英雄、商人和怪物，每个单位计入载入进度 */
    private void enterMap() {
        // One progress step for the leader plus one per map unit, four with the current table.
        LoadProgress.total[0] = 1 + mapUnits.length;
        // -1 marks that the loader has not touched the count yet.
        LoadProgress.done[0] = -1;
        map = new TileMap(mapName, this);
        // 等载入线程开始计数
        for (int i = 0; i < 20 && LoadProgress.done[0] < 0; i++) {
            sleep(10);
        }
        // After at most 20 × 10 ms of waiting the count starts from 0 either way.
        LoadProgress.done[0] = 0;
        map.setViewSize(screenWidth, screenHeight);
        // Grid sized from the loaded map, indexed [row][column].
        Unit.grid = new Unit[map.rows][map.cols];
        leader = heroes[0];
        // Every hero loads its form sprite, but only the leader gets a grid cell.
        for (int i = 0; i < heroCount; i++) {
            showForm(heroes[i]);
        }
        Unit.grid[leader.y][leader.x] = leader;
        LoadProgress.done[0]++;
        for (int i = 0; i < mapUnits.length; i++) {
            byte[] u = mapUnits[i];
            Unit unit;
            // Kind 1 makes a merchant; any other kind makes a monster of type u[1] facing u[4].
            if (u[0] == 1) {
                unit = new ToggleSprite("商人", u[1], u[2], u[3], u[4], (byte) 0, false, true);
            } else {
                unit = new UnitDef(u[1], u[1], UnitDef.getFields(u[1]), u[2], u[3], false);
                unit.setDirection(u[4]);
            }
            Unit.grid[u[3]][u[2]] = unit;
            LoadProgress.done[0]++;
        }
        sleep(50);
        followCamera();
        // Track 1 is the map music, looped.
        playMusic((byte) 1, (byte) -1);
    }

    private void showForm(Unit hero) {
        // Slot 5 of the hero's six holds the evolved form's item id, or 0.
        hero.loadSprite(equipSlots[hero.id * 6 + 5]);
        hero.setDirection(hero.direction);
    }

    /** 朝向（0 上，1 下，2 左，3 右）的列、行偏移 */
    private static int dx(int direction) {
        return direction == 2 ? -1 : direction == 3 ? 1 : 0;
    }

    private static int dy(int direction) {
        return direction == 0 ? -1 : direction == 1 ? 1 : 0;
    }

    /** 镜头跟随领队，不超出地图 */
    private void followCamera() {
        // Centre of the leader's tile plus the slide offset, minus half the screen: with 24-pixel
        // tiles, column 1 and a 176-wide screen, 24 + 12 - 88 = -52, which is then clamped to 0.
        int x = leader.x * TileMap.tileWidth + TileMap.halfTile + leader.offsetX - (screenWidth >> 1);
        int y = leader.y * TileMap.tileHeight + TileMap.halfTile + leader.offsetY - (screenHeight >> 1);
        // Out of range, a negative value clamps to 0 and any other to the far edge, mapPixelW -
        // screenWidth.
        if (!map.fitsX(x)) {
            x = x < 0 ? 0 : map.mapPixelW - screenWidth;
        }
        if (!map.fitsY(y)) {
            y = y < 0 ? 0 : map.mapPixelH - screenHeight;
        }
        cameraX = x;
        cameraY = y;
    }

    /** 转向，目标格空闲时按行走速度滑过去；走进怪物开始战斗 */
    private void walk(int direction) {
        // The leader turns even when the move is refused.
        leader.setDirection(direction);
        int col = leader.x + dx(direction);
        int row = leader.y + dy(direction);
        // Cells past the map edge and tiles with a negative id are impassable.
        if (col < 0 || row < 0 || col >= map.cols || row >= map.rows || map.tileIds[row][col] < 0) {
            return;
        }
        Unit other = Unit.grid[row][col];
        // An occupied cell blocks the move; only a monster (kind 2) turns it into a battle.
        if (other != null) {
            if (other.kind == 2) {
                startBattle(other);
            }
            return;
        }
        // Slides in steps of settings[4] pixels short of a full tile: speed 4 gives offsets 4, 8,
        // 12, 16, 20 (five frames of at least 50 ms), speed 8 gives 8 and 16.
        for (int step = settings[4]; step < TileMap.tileWidth; step += settings[4]) {
            leader.offsetX = (col - leader.x) * step;
            leader.offsetY = (row - leader.y) * step;
            followCamera();
            paint(graphics);
            canvas.repaintNow();
            sleep(50);
        }
        leader.offsetX = 0;
        leader.offsetY = 0;
        // The grid move is committed only after the slide, so the leader holds the old cell
        // throughout it.
        Unit.grid[leader.y][leader.x] = null;
        leader.x = (byte) col;
        leader.y = (byte) row;
        Unit.grid[row][col] = leader;
        followCamera();
    }

    /** 和面前的商人说话，然后购买或出售 */
    private void talk() {
        int col = leader.x + dx(leader.direction);
        int row = leader.y + dy(leader.direction);
        // Only a ToggleSprite directly in front starts a talk.
        if (col < 0 || row < 0 || col >= map.cols || row >= map.rows || !(Unit.grid[row][col] instanceof ToggleSprite)) {
            return;
        }
        merchant = (ToggleSprite) Unit.grid[row][col];
        // The merchant turns to the leader; restoreState turns it back on cancel or when the shop
        // closes.
        merchant.faceTowards(leader.direction);
        paint(graphics);
        canvas.repaintNow();
        tell(merchant.name + "：客官，小店货物齐全，要看看吗？");
        paint(graphics);
        OptionMenu choice = new OptionMenu(OptionMenu.refWidth >> 1, 3, null, new String[]{"购买", "出售"}, null, new byte[]{0, 1},
                canvas, this, null);
        choice.setKeys((byte) 0, (byte) 1);
        // A negative result means the player backed out.
        byte action = OptionMenu.runSelect(true, choice, canvas);
        if (action < 0) {
            merchant.restoreState();
            return;
        }
        Equipment[] stock = new Equipment[shopStock.length];
        for (int i = 0; i < stock.length; i++) {
            stock[i] = Equipment.findById(shopStock[i]);
        }
        Vector owned = new Vector();
        // Lists each owned id once, skipping money at index 0 and ids with no item record.
        for (int id = 1; id < itemCounts.length; id++) {
            if (itemCounts[id] > 0 && Equipment.findById((byte) id) != null) {
                owned.addElement(Equipment.findById((byte) id));
            }
        }
        Equipment[] bag = new Equipment[owned.size()];
        owned.copyInto(bag);
        // Action 1 (出售) opens the shop in selling mode.
        shop = new ShopScreen(this, canvas, stock, bag, action == 1);
        shop.setListener(this);
        shop.setKeys((byte) 0, (byte) 1);
        // The shop then runs as a widget; onShow, onUpdate and onHide handle its actions and its
        // closing.
        canvas.pushWidget(shop);
    }

    /** 左软键：打开游戏菜单 */
    private void openMenu() {
        menu = new MainMenu(this, canvas);
        menu.menuWindow = new OptionMenu(OptionMenu.refWidth >> 1, 8, null,
                new String[]{"物品", "角色", "坐骑", "进化", "故事进度", "任务", "返回", "返回主菜单"}, null,
                new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, canvas, this, menu);
        menu.menuWindow.setListener(menu);
        menu.menuWindow.setKeys((byte) 0, (byte) 1);
        // Pushed in this order so the window sits on top; exitMenu pops both.
        canvas.pushWidget(menu);
        canvas.pushWidget(menu.menuWindow);
    }

    final void exitMenu() {
        canvas.popWidget();
        canvas.popWidget();
        menu = null;
    }

    final void onMenuAction(byte action) {
        // Only action 7 is handled here, and only after confirmation does it leave for screen 1.
        if (action == 7 && tell("确定要返回主菜单吗？")) {
            exitMenu();
            canvas.changeState((byte) 1);
        }
    }

    public final void onShow(Widget widget) {
        if (widget == shop) {
            shop.handleAction();
        }
    }

    public final void onUpdate(Widget widget) {
        onShow(widget);
    }

    public final void onHide(Widget widget) {
        if (widget == shop) {
            // Closing the shop pops its widget and turns the merchant back.
            canvas.popWidget();
            shop = null;
            merchant.restoreState();
        } else if (widget == menu) {
            canvas.popWidget();
            menu = null;
        }
    }

    /** 拥有的某种物品 */
    final Vector collectItems(Vector items, byte kind) {
        // Scans ids 1..127, so money at index 0 is never listed.
        for (int id = 1; id < itemCounts.length; id++) {
            Equipment item = Equipment.findById((byte) id);
            if (itemCounts[id] > 0 && item != null && item.kind == kind) {
                if (items == null) {
                    items = new Vector();
                }
                items.addElement(item);
            }
        }
        return items;
    }

    final String[] heroNames() {
        String[] names = new String[heroCount];
        for (int i = 0; i < heroCount; i++) {
            names[i] = heroes[i].name;
        }
        return names;
    }

    final byte[] heroIds() {
        byte[] ids = new byte[heroCount];
        for (int i = 0; i < heroCount; i++) {
            ids[i] = (byte) heroes[i].id;
        }
        return ids;
    }

    /**
     * Maps a unit id to its index in heroes, or -1; callers use the result to index heroes and
     * defending.
     */
    final byte heroSlotOf(byte id) {
        for (byte i = 0; i < heroCount; i++) {
            if (heroes[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /** 对英雄使用物品：补药恢复生命和法力，装备在合适时装上 */
    final boolean useItemOnHero(byte heroIndex, byte itemId) {
        Equipment item = Equipment.findById(itemId);
        // Refused for an unknown item, no hero, or none owned.
        if (item == null || heroIndex < 0 || itemCounts[itemId] <= 0) {
            return false;
        }
        Unit hero = heroes[heroIndex];
        if (item.kind == 0) {
            // Potions restore up to the maxima and use up one.
            hero.hp = (short) Math.min(hero.maxHp(), hero.hp + item.getHp());
            hero.mp = (short) Math.min(hero.maxMp(), hero.mp + item.getMp());
            itemCounts[itemId]--;
            return true;
        }
        // Kinds above 5 are refused here.
        if (item.kind > 5) {
            return false;
        }
        if (!item.matchesHero(hero)) {
            tell(hero.name + "不能装备【" + item.name + "】！");
            return false;
        }
        // applyItem takes the hero's unit id, not the array index.
        applyItem(hero.id, itemId);
        return true;
    }

    final Equipment getItemAt(int heroId, int slot) {
        return Equipment.findById(equipSlots[heroId * 6 + slot]);
    }

    /** 装进物品种类对应的格子，原来的放回背包 */
    final void applyItem(int heroId, byte itemId) {
        Equipment item = Equipment.findById(itemId);
        // Kinds 1..5 go to slots 0..4 and kind 9 (a form) to slot 5: hero 2 equipping kind 3 uses
        // index 2 × 6 + 2 = 14.
        int slot = heroId * 6 + (item.kind == 9 ? 5 : item.kind - 1);
        if (equipSlots[slot] != 0) {
            // The item already there goes back to the bag before the new one is taken out of it.
            itemCounts[equipSlots[slot]]++;
        }
        equipSlots[slot] = itemId;
        itemCounts[itemId]--;
        // A new form changes the hero's sprite.
        if (item.kind == 9) {
            showForm(heroes[heroSlotOf((byte) heroId)]);
        }
        // Stats are capped again, since swapping an item can lower the maxima.
        capStats(heroId);
    }

    final void unequipSlot(byte heroId, byte slot) {
        int i = heroId * 6 + slot;
        // An empty slot (0) is left as is, but stats are still capped.
        if (equipSlots[i] != 0) {
            itemCounts[equipSlots[i]]++;
            equipSlots[i] = 0;
        }
        capStats(heroId);
    }

    /** 换下装备后生命、法力不超过上限 */
    private void capStats(int heroId) {
        Unit hero = heroes[heroSlotOf((byte) heroId)];
        hero.hp = (short) Math.min(hero.hp, hero.maxHp());
        hero.mp = (short) Math.min(hero.mp, hero.maxMp());
    }

    final void addItems(byte itemId, int count) {
        itemCounts[itemId] += count;
    }

    /** 属性数字：小字 */
    final void drawNumber(String text, int x, int y, int color, int height) {
        // Drawn in the small font, then the shared font is put back for later text.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(GameCanvas.font);
    }

    private static String storeName(int slot) {
        return "efslot" + slot;
    }

    /** 选存档位；usedOnly 时只接受有存档的 */
    private byte chooseSlot(boolean usedOnly) {
        OptionMenu slots = new OptionMenu(OptionMenu.refWidth, 4, "故事进度", saveNames, null, null, canvas, this, null);
        slots.setKeys((byte) 0, (byte) 1);
        byte slot = OptionMenu.runSelect(false, slots, canvas);
        // runSelect returns a slot index, or a negative value on cancel; an empty slot is refused
        // only when loading.
        if (usedOnly && slot >= 0 && settings[slot + 1] == 0) {
            tell("这个位置没有存档！");
            return -1;
        }
        return slot;
    }

    /** 存档：英雄、物品、装备、任务和地图位置，每个存档位一个记录库 */
    final void saveGame() {
        byte slot = chooseSlot(false);
        if (slot < 0) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: map name, hero count, each hero's state, 128 ints of item counts, 18
            // equipment bytes, 10 task bytes; readSlot reads the same fields in the same order, so
            // the two must change together.
            out.writeUTF(mapName);
            out.writeByte(heroCount);
            for (int i = 0; i < heroCount; i++) {
                heroes[i].writeState(out);
            }
            for (int i = 0; i < itemCounts.length; i++) {
                out.writeInt(itemCounts[i]);
            }
            out.write(equipSlots);
            out.write(taskIds);
            SaveStore.openWithRecords(storeName(slot), 1, null);
            SaveStore.writeRecord(bytes.toByteArray(), 1);
            SaveStore.closeStore();
            // The slot is marked used only after its record has been written.
            settings[slot + 1] = 1;
            saveSettings();
            tell("存档成功！");
        } catch (Exception e) {
            // On failure the slot flag stays as it was and no confirmation is shown.
            e.printStackTrace();
        }
    }

    /** 读档：关闭菜单，读入存档位并重新载入地图 */
    final void loadGame() {
        byte slot = chooseSlot(true);
        if (slot < 0) {
            return;
        }
        // The menu widgets are popped and the old map released before the new state is read.
        exitMenu();
        map.release();
        readSlot(slot);
        enterMap();
    }

    private void readSlot(int slot) {
        try {
            SaveStore.openWithRecords(storeName(slot), 1, null);
            DataInputStream in = SaveStore.readRecordStream(1);
            // The store is closed before the fields are read from the returned stream.
            SaveStore.closeStore();
            mapName = in.readUTF();
            // Heroes are rebuilt from the stream, replacing the whole party.
            heroCount = in.readByte();
            heroes = new Unit[heroCount];
            for (int i = 0; i < heroCount; i++) {
                heroes[i] = new Sprite2(in, true);
            }
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = in.readInt();
            }
            in.readFully(equipSlots);
            in.readFully(taskIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 走进怪物：布置战场，战斗到胜利、失败或撤退 */
    private void startBattle(Unit monster) {
        // From here paint draws the battlefield and handleKey skips its repaint.
        battleMode = true;
        battleCounter = 1;
        LoadProgress.total[0] = 0;
        LoadProgress.done[0] = 0;
        String[] fields = UnitDef.getFields(monster.typeId);
        // The enemy count is parsed from fields[2] of the monster's record, so one map monster can
        // bring several enemies.
        enemyCount = Byte.parseByte(fields[2]);
        // The map's grid, camera and leader position are kept here because the battle reuses
        // Unit.grid, the camera and the leader unit.
        Unit[][] mapGrid = Unit.grid;
        int mapCameraX = cameraX;
        int mapCameraY = cameraY;
        byte leaderX = leader.x;
        byte leaderY = leader.y;
        int leaderDirection = leader.direction;
        field = new TileMap(this);
        battleCounter++;
        Unit.grid = new Unit[field.rows][field.cols];
        cameraX = 0;
        cameraY = 0;
        battleCounter++;
        skillTable = Template.loadTable();
        battleCounter++;
        for (int i = 0; i < heroCount; i++) {
            if (heroes[i].hp > 0) {
                // Living heroes line up in column 1 at rows 2, 4, 6 facing right; fallen ones stay
                // off the field.
                place(heroes[i], 1, 2 + i * 2);
                heroes[i].setDirection(3);
                Template.loadFor(heroes[i], skillTable);
            }
            battleCounter++;
        }
        enemies = new Unit[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            enemies[i] = new UnitDef(monster.typeId, monster.typeId, fields, (byte) 0, (byte) 0, false);
            // Enemies stand three columns from the right edge at rows 2, 4, ..., each a fresh unit
            // of the map monster's type.
            place(enemies[i], field.cols - 3, 2 + i * 2);
            enemies[i].setDirection(2);
            Template.loadFor(enemies[i], skillTable);
            battleCounter++;
        }
        messages = new MessagePanel(canvas);
        defending = new boolean[heroCount];
        battleCounter++;
        playMusic((byte) 2, (byte) -1);
        // Setup is done; battleCounter goes back to 0 before the fight.
        battleCounter = 0;
        sleep(100);
        say("遭遇" + monster.name + "！");
        byte result = fight();
        if (result == 0) {
            // Only a victory removes the monster from the map; after a retreat it stays where it
            // was.
            mapGrid[monster.y][monster.x] = null;
        }
        // Rewards are computed before enemies is cleared, since reward reads it.
        String rewards = result == 0 ? reward() : null;
        battleMode = false;
        field.release();
        field = null;
        enemies = null;
        messages = null;
        Template.clearAll();
        // Static tile size back to the map's 24-pixel tiles.
        TileMap.tileWidth = 24;
        TileMap.tileHeight = 24;
        TileMap.halfTile = 12;
        Unit.grid = mapGrid;
        cameraX = mapCameraX;
        cameraY = mapCameraY;
        // The leader was moved on the battlefield, so its map cell and facing are restored.
        leader.x = leaderX;
        leader.y = leaderY;
        leader.setDirection(leaderDirection);
        // Defeat (1) ends on screen 1; victory and retreat go back to the map music.
        if (result == 1) {
            tell("全军覆没，胜败乃兵家常事，请重新来过！");
            canvas.changeState((byte) 1);
            return;
        }
        playMusic((byte) 1, (byte) -1);
        paint(graphics);
        if (rewards != null) {
            Template.showText(rewards, 4, (byte) 0, (byte) 1, (byte) 0, canvas, false, OptionMenu.refWidth,
                    OptionMenu.refHeight);
        }
    }

    /** 放到战场的格子上，并标记为阻挡 */
    private void place(Unit unit, int col, int row) {
        unit.x = (byte) col;
        unit.y = (byte) row;
        Unit.grid[row][col] = unit;
        // The tile is set to -1 so path finding treats the cell as blocked; step sets it back to 0
        // when the unit leaves.
        field.setTile(col, row, -1);
    }

    /** 一轮一轮按速度出手，返回 0 胜利，1 失败，2 撤退 */
    private byte fight() {
        while (true) {
            // Turn order is rebuilt every round.
            Unit[] order = turnOrder();
            for (int i = 0; i < order.length; i++) {
                // A unit killed earlier this round is skipped.
                if (order[i].hp <= 0) {
                    continue;
                }
                // kind 0 marks a hero.
                if (order[i].kind == 0) {
                    if (heroTurn(order[i])) {
                        return 2;
                    }
                } else {
                    monsterTurn(order[i]);
                }
                // Checked after every action, so a battle can end mid-round; enemies are checked
                // first.
                if (living(enemies) == 0) {
                    return 0;
                }
                if (living(heroes) == 0) {
                    return 1;
                }
            }
        }
    }

    private static int living(Unit[] units) {
        int count = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].hp > 0) {
                count++;
            }
        }
        return count;
    }

    /** 活着的英雄和怪物，速度快的在前 */
    final Unit[] turnOrder() {
        Vector order = new Vector();
        for (int i = 0; i < heroCount + enemyCount; i++) {
            Unit unit = i < heroCount ? heroes[i] : enemies[i - heroCount];
            if (unit.hp > 0) {
                int at = 0;
                // Inserting after every unit at least as fast keeps ties in array order, heroes
                // before enemies; speeds 12, 10, 14 for the heroes and 8 for an enemy give 14, 12,
                // 10, 8.
                while (at < order.size() && ((Unit) order.elementAt(at)).speed() >= unit.speed()) {
                    at++;
                }
                order.insertElementAt(unit, at);
            }
        }
        Unit[] units = new Unit[order.size()];
        order.copyInto(units);
        return units;
    }

    /** 英雄的回合：0 攻击，1 技能，2 物品，3 防御，4 撤退；返回 true 表示撤退 */
    private boolean heroTurn(Unit hero) {
        // Defence lasts only until this hero's next turn.
        defending[heroSlotOf((byte) hero.id)] = false;
        say(hero.name + "的回合");
        // The command menu returns whenever a sub-choice is cancelled or fails; only the branches
        // that return end the turn.
        while (true) {
            IconCarousel commands = new IconCarousel(null, null, battleCommands, canvas, this);
            commands.setKeys((byte) 0, (byte) 1);
            byte command = IconCarousel.selectItem(commands, canvas);
            paint(graphics);
            if (command == 0) {
                Unit target = chooseEnemy();
                if (target != null) {
                    // Moves first; if the hero is still not adjacent the turn is spent without a
                    // hit.
                    moveToward(hero, target);
                    if (distance(hero, target) == 1) {
                        hit(hero, target, damage(hero, target, null), false);
                    } else {
                        say(hero.name + "够不到" + target.name);
                    }
                    return false;
                }
            } else if (command == 1) {
                if (castSkill(hero)) {
                    return false;
                }
            } else if (command == 2) {
                if (drinkPotion()) {
                    return false;
                }
            } else if (command == 3) {
                defending[heroSlotOf((byte) hero.id)] = true;
                say(hero.name + "进入防御");
                return false;
            } else if (command == 4) {
                return true;
            }
        }
    }

    private Unit chooseEnemy() {
        Vector targets = new Vector();
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].hp > 0) {
                targets.addElement(enemies[i]);
            }
        }
        // Names carry current HP; the chosen index maps back into the same filtered list.
        String[] names = new String[targets.size()];
        for (int i = 0; i < names.length; i++) {
            Unit enemy = (Unit) targets.elementAt(i);
            names[i] = enemy.name + " HP" + enemy.hp;
        }
        OptionMenu choice = new OptionMenu(OptionMenu.refWidth >> 1, 4, "目标", names, null, null, canvas, this, null);
        choice.setKeys((byte) 0, (byte) 1);
        byte index = OptionMenu.runSelect(false, choice, canvas);
        return index < 0 ? null : (Unit) targets.elementAt(index);
    }

    /** 技能：选技能（附说明）、扣法力、在射程内对目标播放效果 */
    private boolean castSkill(Unit hero) {
        Vector skills = new Vector();
        for (int i = 0; i < hero.skills.length; i++) {
            Template skill = Template.get(hero.skills[i]);
            if (skill != null) {
                skills.addElement(skill);
            }
        }
        // With no known skill the command menu reappears.
        if (skills.size() == 0) {
            return false;
        }
        String[] names = new String[skills.size()];
        String[] hints = new String[names.length];
        byte[] codes = new byte[names.length];
        for (int i = 0; i < names.length; i++) {
            Template skill = (Template) skills.elementAt(i);
            names[i] = skill.label + " MP" + skill.mpCost;
            // Value 1 of the skill's table row is its description, shown as the hint.
            hints[i] = skillTable.getStrings(skill.id + "")[1];
            codes[i] = (byte) i;
        }
        OptionMenu choice = new OptionMenu(OptionMenu.refWidth, 3, null, names, null, codes, canvas, this, null);
        choice.setKeys((byte) 0, (byte) 1);
        byte index = OptionMenu.runSelectWithHint(true, choice, hints, canvas, this);
        if (index < 0) {
            return false;
        }
        Template skill = (Template) skills.elementAt(index);
        paint(graphics);
        // Checked after the pick, so low MP is reported only then.
        if (hero.mp < skill.mpCost) {
            tell("法力不足！");
            return false;
        }
        Unit target = chooseEnemy();
        if (target == null) {
            return false;
        }
        // Range is compared with the Manhattan distance from distance().
        if (distance(hero, target) > skill.range) {
            tell("距离太远，施展不到！");
            return false;
        }
        useSkill(hero, target, skill);
        return true;
    }

    private void useSkill(Unit caster, Unit target, Template skill) {
        // MP is spent before the effect plays.
        caster.mp -= skill.mpCost;
        say(caster.name + "施展" + skill.label);
        skill.loadSprite();
        effect = skill;
        effectTarget = target;
        // Ticks the effect every 30 ms until its sprite passes the last frame; meanwhile
        // paintBattle draws it at effectTarget.
        while (skill.sprite != null && skill.sprite.currentFrame < skill.sprite.frameCount) {
            skill.tick();
            paint(graphics);
            canvas.repaintNow();
            sleep(30);
        }
        effect = null;
        // effect is cleared before the hit, so the flash frames are drawn without it.
        hit(caster, target, damage(caster, target, skill), true);
    }

    /** 战斗中喝药：选补药，再选活着的英雄 */
    private boolean drinkPotion() {
        Vector potions = collectItems(null, (byte) 0);
        if (potions == null) {
            tell("没有补药了！");
            return false;
        }
        String[] names = new String[potions.size()];
        for (int i = 0; i < names.length; i++) {
            Equipment potion = (Equipment) potions.elementAt(i);
            names[i] = potion.name + " x" + itemCounts[potion.id];
        }
        // Menu codes are item ids, so runSelect returns the chosen id directly.
        OptionMenu choice = new OptionMenu(OptionMenu.refWidth >> 1, 4, null, names, null, itemIds(potions), canvas, this, null);
        choice.setKeys((byte) 0, (byte) 1);
        byte itemId = OptionMenu.runSelect(true, choice, canvas);
        if (itemId < 0) {
            return false;
        }
        Vector drinkers = new Vector();
        for (int i = 0; i < heroCount; i++) {
            if (heroes[i].hp > 0) {
                drinkers.addElement(heroes[i]);
            }
        }
        String[] drinkerNames = new String[drinkers.size()];
        for (int i = 0; i < drinkerNames.length; i++) {
            drinkerNames[i] = ((Unit) drinkers.elementAt(i)).name;
        }
        paint(graphics);
        OptionMenu who = new OptionMenu(OptionMenu.refWidth >> 1, 4, null, drinkerNames, null, null, canvas, this, null);
        who.setKeys((byte) 0, (byte) 1);
        byte index = OptionMenu.runSelect(false, who, canvas);
        if (index < 0) {
            return false;
        }
        Unit drinker = (Unit) drinkers.elementAt(index);
        // useItemOnHero takes the array index and refuses if none of the potion is left.
        if (!useItemOnHero(heroSlotOf((byte) drinker.id), itemId)) {
            return false;
        }
        say(drinker.name + "服下" + Equipment.findById(itemId).name);
        return true;
    }

    /** 怪物的回合：沿 A* 路径走向最近的英雄，有法力时用技能，相邻时攻击 */
    private void monsterTurn(Unit monster) {
        Unit target = null;
        for (int i = 0; i < heroCount; i++) {
            // Nearest living hero by Manhattan distance; on a tie the earlier hero in the array
            // wins.
            if (heroes[i].hp > 0 && (target == null || distance(monster, heroes[i]) < distance(monster, target))) {
                target = heroes[i];
            }
        }
        // The target's cell is opened for the search so the path can end on it, then blocked
        // again.
        if (distance(monster, target) > 1) {
            field.setTile(target.x, target.y, 0);
            Vector path = field.findPath(monster.x, monster.y, target.x, target.y);
            field.setTile(target.x, target.y, -1);
            // Steps use path cells 1 .. size - 2, at most movement of them: a six-cell path with
            // movement 3 walks cells 1, 2 and 3.
            for (int i = 1; i < path.size() - 1 && i <= monster.movement; i++) {
                byte[] cell = (byte[]) path.elementAt(i);
                step(monster, cell[0], cell[1]);
            }
        }
        // The first skill with enough MP and range is used instead of a plain attack.
        for (int i = 0; i < monster.skills.length; i++) {
            Template skill = Template.get(monster.skills[i]);
            if (skill != null && monster.mp >= skill.mpCost && distance(monster, target) <= skill.range) {
                useSkill(monster, target, skill);
                return;
            }
        }
        if (distance(monster, target) == 1) {
            hit(monster, target, damage(monster, target, null), false);
        }
    }

    /** 在移动范围内走到离目标最近的格子：PathFinder 找路 */
    private void moveToward(Unit unit, Unit target) {
        byte[][] moves = new byte[field.rows][field.cols];
        // Flood fill with a budget: the start holds movement + 1 and each step one less, and a
        // cell holding 1 does not spread, so movement 3 reaches cells up to three steps away.
        moves[unit.y][unit.x] = (byte) (unit.movement + 1);
        Vector open = new Vector();
        open.addElement(new byte[]{unit.x, unit.y});
        int bestX = unit.x;
        int bestY = unit.y;
        while (open.size() > 0) {
            byte[] cell = (byte[]) open.elementAt(0);
            open.removeElementAt(0);
            int d = Math.abs(cell[0] - target.x) + Math.abs(cell[1] - target.y);
            // Keeps the reachable cell nearest the target; on a tie the first found stays, which
            // is the one nearer the start.
            if (d < Math.abs(bestX - target.x) + Math.abs(bestY - target.y)) {
                bestX = cell[0];
                bestY = cell[1];
            }
            for (int dir = 0; dir < 4 && moves[cell[1]][cell[0]] > 1; dir++) {
                int x = cell[0] + dx(dir);
                int y = cell[1] + dy(dir);
                // Occupied cells are never entered, the target's included.
                if (x >= 0 && y >= 0 && x < field.cols && y < field.rows && moves[y][x] == 0 && Unit.grid[y][x] == null) {
                    moves[y][x] = (byte) (moves[cell[1]][cell[0]] - 1);
                    open.addElement(new byte[]{(byte) x, (byte) y});
                }
            }
        }
        // No closer cell was found, so the unit stays put.
        if (bestX == unit.x && bestY == unit.y) {
            return;
        }
        Vector path = new PathFinder((byte) field.cols, (byte) field.rows, moves, this)
                .findPath(moves, unit.x, unit.y, (byte) bestX, (byte) bestY);
        for (int i = 1; i < path.size(); i++) {
            byte[] cell = (byte[]) path.elementAt(i);
            step(unit, cell[0], cell[1]);
        }
    }

    /** 战场上走一格 */
    private void step(Unit unit, int col, int row) {
        // Facing follows the step, vertical moves checked first.
        unit.setDirection(row < unit.y ? 0 : row > unit.y ? 1 : col < unit.x ? 2 : 3);
        Unit.grid[unit.y][unit.x] = null;
        field.setTile(unit.x, unit.y, 0);
        place(unit, col, row);
        paint(graphics);
        canvas.repaintNow();
        sleep(150);
    }

    static int distance(Unit a, Unit b) {
        return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
    }

    /** 伤害：攻击减去一半防御，技能再加两倍智力，至少 1 */
    static int damage(Unit attacker, Unit target, Template skill) {
        // Integer maths: attack 22 against defense 10 gives 22 - 5 = 17; a skill with intelligence
        // 10 adds 20 for 37.
        int damage = attacker.attack() - target.defense() / 2 + (skill == null ? 0 : attacker.intelligence() * 2);
        return damage < 1 ? 1 : damage;
    }

    /** 打中：画面闪一下（技能白、普通攻击红），防御中的英雄伤害减半，倒下的离开战场 */
    private void hit(Unit attacker, Unit target, int damage, boolean skill) {
        if (target.kind == 0 && defending[heroSlotOf((byte) target.id)]) {
            // Halved rounding up: 17 becomes 9.
            damage = damage + 1 >> 1;
        }
        // The screen flashes for 120 ms before the HP change is shown.
        field.flashWhite = skill;
        field.flashRed = !skill;
        paint(graphics);
        canvas.repaintNow();
        sleep(120);
        field.flashWhite = false;
        field.flashRed = false;
        // HP stops at 0.
        target.hp = (short) Math.max(0, target.hp - damage);
        say(attacker.name + "使" + target.name + "损失" + damage + "点生命");
        if (target.hp == 0) {
            // A fallen unit leaves the grid and frees its tile.
            Unit.grid[target.y][target.x] = null;
            field.setTile(target.x, target.y, 0);
            say(target.name + "倒下了");
        }
        paint(graphics);
        canvas.repaintNow();
        sleep(300);
    }

    /** 对话框里的一段话，左软键或确定返回 true */
    private boolean tell(String text) {
        return Template.showText(text, 3, (byte) 0, (byte) 1, (byte) 0, canvas, false, OptionMenu.refWidth,
                OptionMenu.refHeight);
    }

    private void say(String text) {
        messages.addMessage(text, "");
    }

    /** 胜利：经验（升级）、金钱、掉落物品、勇气度 */
    private String reward() {
        int gainedExp = 0;
        StringBuffer drops = new StringBuffer();
        for (int i = 0; i < enemyCount; i++) {
            // Experience is summed over all enemies and money is twice that, so two enemies worth
            // 60 give 120 experience and 240 money.
            gainedExp += enemies[i].exp;
            byte[] items = ((UnitDef) enemies[i]).dropItems;
            for (int k = 0; k < items.length; k++) {
                // Each nonzero drop id gives one item per enemy.
                if (items[k] > 0) {
                    addItems(items[k], 1);
                    drops.append(Equipment.findById(items[k]).name).append(' ');
                }
            }
        }
        itemCounts[0] += gainedExp * 2;
        StringBuffer text = new StringBuffer("战斗胜利！获得经验").append(gainedExp).append("，金钱").append(gainedExp * 2)
                .append("G");
        if (drops.length() > 0) {
            text.append("，物品：").append(drops.toString());
        }
        for (int i = 0; i < heroCount; i++) {
            Unit hero = heroes[i];
            // Only living heroes gain experience and power.
            if (hero.hp > 0) {
                hero.exp += gainedExp;
                hero.power += 10 * enemyCount;
                // Several levels can come at once; each requirement is read before the level
                // rises, and each level-up refills HP and MP.
                while (hero.exp >= hero.expToNextLevel()) {
                    hero.exp -= hero.expToNextLevel();
                    hero.level++;
                    hero.hp = (short) hero.maxHp();
                    hero.mp = (short) hero.maxMp();
                    text.append("\n").append(hero.name).append("升到").append(hero.level).append("级！");
                }
            }
        }
        return text.toString();
    }

    /** 战场：地面、单位、怪物的生命、技能效果、战斗信息，最下一行是英雄的生命/法力 */
    private void paintBattle(Graphics g) {
        field.paintGround(g);
        for (int i = 0; i < enemyCount; i++) {
            Unit enemy = enemies[i];
            if (enemy.hp > 0) {
                // HP label over each living enemy, just above its tile.
                GameCanvas.drawText("HP" + enemy.hp, enemy.x * TileMap.tileWidth + TileMap.halfTile,
                        enemy.y * TileMap.tileHeight - 6 - GameCanvas.fontHeight, 16777215, 0, Graphics.TOP | Graphics.HCENTER, g);
            }
        }
        for (int i = 0; i < heroCount; i++) {
            // The bottom row is split evenly between heroes: first character of the name, then
            // HP/MP, grey (0x808080) for the fallen.
            GameCanvas.drawText(heroes[i].name.substring(0, 1) + heroes[i].hp + "/" + heroes[i].mp, i * screenWidth / heroCount + 1,
                    screenHeight - 1, heroes[i].hp > 0 ? 16777215 : 8421504, 0, Graphics.BOTTOM | Graphics.LEFT, g);
        }
        // Drawn only while a skill effect is playing, centred on the target's tile.
        if (effect != null && effect.sprite.currentFrame < effect.sprite.frameCount) {
            effect.sprite.paint(effectTarget.x * TileMap.tileWidth + TileMap.halfTile,
                    effectTarget.y * TileMap.tileHeight + TileMap.halfTile, g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        messages.onPaint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
