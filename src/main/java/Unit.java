/*
 * Keeps one map or battle unit: its cell, facing, sprite, pixel slide offset and stats. A unit is
 * built either from explicit values or from a stream. Both constructors load the sprite before
 * setting the facing, and the stream one ends by passing the rest of the stream to the subclass's
 * readExtra. Derived stats add per-level growth to the stored bases and, for kind 0 only, the
 * bonuses of six equipment slots read from the shared world. writeState first writes the header
 * the stream constructor reads, then the fields in readState's order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * <p>Title: 角色</p>
 * <p>Description: 地图和战斗中的单位：英雄(Sprite2)、NPC(ToggleSprite)、怪物(UnitDef)</p>
 */
public abstract class Unit {
    /** 当前地图上的单位，按 [行][列] */
    static Unit[][] grid;

    /** 战斗中的移动范围，PathFinder 读取 */
    static byte[][] blocked;

    /** 三位英雄的坐骑名，按英雄编号 */
    static String[] mountNames = {"四不像", "飞龙", "神鹰"};

    /** 精灵文件名前缀，按 kind：英雄、NPC、怪物 */
    private static final String[] spriteFiles = {"hero", "npc", "mon"};

    /** 当前游戏：镜头和英雄装备 */
    static GameMain world;

    int id;
    String name;
    byte x;
    byte y;
    /**
     * Facing: 0 up, 1 down, 2 left, 3 right; setDirection turns it into a sprite frame.
     */
    int direction;
    byte movement;
    /**
     * Index into spriteFiles (0 hero, 1 NPC, 2 monster); equipment bonuses apply only to kind 0.
     */
    byte kind;
    boolean active;
    boolean visible = true;
    byte state;
    byte subtype;
    Unit nextInCell;
    Sprite sprite;
    byte level = 1;
    byte rank;
    byte typeId;
    short hp;
    short mp;
    short maxHpBase;
    short attackBase;
    short speedBase;
    short defenseBase;
    short intelligenceBase;
    short strengthBase;
    int exp;
    int power;
    /**
     * Skill ids; a 0 entry is a free slot that learnSkill can fill.
     */
    byte[] skills;

    /** 在两格之间滑动时的像素偏移 */
    int offsetX;
    int offsetY;

    /**
     * The sprite is loaded before setDirection, because setDirection sets a frame only when a
     * sprite exists.
     */
    Unit(int id, String name, byte x, byte y, byte direction, byte movement, byte kind, boolean active) {
        this.id = id;
        this.name = name;
        this.x = x;
        this.y = y;
        this.movement = movement;
        this.kind = kind;
        this.active = active;
        loadSprite((byte) 0);
        setDirection(direction);
    }

    /**
     * Reads id, name, cell and facing in the order writeState writes them, loads the sprite, then
     * leaves the rest of the stream to readExtra; a stream that ends early throws EOFException.
     */
    Unit(DataInputStream in, byte kind, boolean active) throws IOException {
        this.kind = kind;
        this.active = active;
        id = in.readInt();
        name = in.readUTF();
        x = in.readByte();
        y = in.readByte();
        direction = in.readByte();
        loadSprite((byte) 0);
        setDirection(direction);
        readExtra(in);
    }

    public abstract void readExtra(DataInputStream in) throws IOException;

    /** 读存档中的等级、属性和技能 */
    final void readState(DataInputStream in) throws IOException {
        // The field order must match writeState after its direction byte, or every later value is
        // read from the wrong offset.
        level = in.readByte();
        rank = in.readByte();
        typeId = in.readByte();
        movement = in.readByte();
        hp = in.readShort();
        mp = in.readShort();
        maxHpBase = in.readShort();
        attackBase = in.readShort();
        speedBase = in.readShort();
        defenseBase = in.readShort();
        intelligenceBase = in.readShort();
        strengthBase = in.readShort();
        exp = in.readInt();
        power = in.readInt();
        // The skill count is one signed byte; a negative count makes the array allocation throw
        // NegativeArraySizeException.
        skills = new byte[in.readByte()];
        in.readFully(skills);
    }

    final void writeState(DataOutputStream out) throws IOException {
        // Writes id, name, cell and facing first, matching the stream constructor; everything
        // after direction is what readState reads back.
        out.writeInt(id);
        out.writeUTF(name);
        out.writeByte(x);
        out.writeByte(y);
        out.writeByte(direction);
        out.writeByte(level);
        out.writeByte(rank);
        out.writeByte(typeId);
        out.writeByte(movement);
        out.writeShort(hp);
        out.writeShort(mp);
        out.writeShort(maxHpBase);
        out.writeShort(attackBase);
        out.writeShort(speedBase);
        out.writeShort(defenseBase);
        out.writeShort(intelligenceBase);
        out.writeShort(strengthBase);
        out.writeInt(exp);
        out.writeInt(power);
        // Writes the count as one byte and then the ids, as readState expects them.
        out.writeByte(skills.length);
        out.write(skills);
    }

    /** 载入精灵；英雄的形态(100..123)作为 variant 换图 */
    final void loadSprite(byte variant) {
        // The file name is the kind's prefix plus the id, e.g. kind 2 with id 3 gives mon3.
        String file = spriteFiles[kind] + id;
        Hashtable set = new Hashtable();
        // Sprite.load stores what it reads in the table under the file name; with no entry, sprite
        // stays null, and setDirection and paint both check for that.
        Sprite.load(file, set, false, variant);
        sprite = (Sprite) set.get(file);
    }

    /** 帧 0 上，1 下，2 左；右为左的镜像 */
    final void setDirection(int direction) {
        this.direction = direction;
        if (sprite != null) {
            // Right (3) reuses the left frame 2, mirrored; e.g. direction 1 shows frame 1
            // unmirrored, and direction 3 shows frame 2 mirrored.
            sprite.mirrored = direction == 3;
            sprite.setFrame((byte) (direction == 3 ? 2 : direction));
        }
    }

    /** 画在所在格子的底部中央，减去镜头 */
    final void paint(Graphics g) {
        if (sprite != null) {
            // E.g. cell (5,2) with 24-pixel tiles and no slide gives x = 120 + halfTile and y = 3
            // * tileHeight, both before the camera is subtracted.
            sprite.paint(x * TileMap.tileWidth + TileMap.halfTile + offsetX - world.cameraX,
                    (y + 1) * TileMap.tileHeight + offsetY - world.cameraY, g);
        }
    }

    /** 把技能放进第一个空位 */
    final void learnSkill(byte skillId) {
        // Scans in order: a copy of the id found first ends the call with nothing changed, and the
        // first 0 slot found first takes the id; with neither, the skill is not added.
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] == skillId) {
                return;
            }
            if (skills[i] == 0) {
                skills[i] = skillId;
                return;
            }
        }
    }

    /** 新英雄的初始数据：等级阶、移动、生命、攻击、速度、防御、智力、力量、初始技能 */
    final void applyBaseStats(byte[] data) {
        // data[0] is not read here. Each base comes from one signed byte, so it is at most 127.
        // The bases are stored first because maxHp and maxMp are derived from them, so hp and mp
        // start full.
        movement = data[1];
        maxHpBase = data[2];
        attackBase = data[3];
        speedBase = data[4];
        defenseBase = data[5];
        intelligenceBase = data[6];
        strengthBase = data[7];
        hp = (short) maxHp();
        mp = (short) maxMp();
    }

    /** 这位英雄所有装备（含形态）的某项加成：0 生命，1 法力，2 攻击，3 防御，4 速度 */
    private int equipBonus(int stat) {
        int sum = 0;
        // The kind test sits in the loop condition, so non-heroes skip the loop and get 0. Hero id
        // owns slots id*6 to id*6+5, e.g. hero 1 reads equipSlots[6] to [11].
        for (int slot = 0; kind == 0 && slot < 6; slot++) {
            Equipment item = Equipment.findById(world.equipSlots[id * 6 + slot]);
            if (item != null) {
                // Stats 0 to 3 each pick their own getter; any other value, not only 4, reads
                // speed.
                sum += stat == 0 ? item.getHp() : stat == 1 ? item.getMp() : stat == 2 ? item.getAttack()
                        : stat == 3 ? item.getDefense() : item.getSpeed();
            }
        }
        return sum;
    }

    final int maxHp() {
        // 12 per level above 1, e.g. maxHpBase 120 at level 3 with no gear gives 120 + 2*12 = 144.
        return maxHpBase + (level - 1) * 12 + equipBonus(0);
    }

    final int maxMp() {
        // Max mp comes from intelligence rather than a stored base: intelligenceBase 10 at level 2
        // gives 40 + 4 = 44 before gear.
        return intelligenceBase * 4 + (level - 1) * 4 + equipBonus(1);
    }

    final int attack() {
        // 3 per level above 1, e.g. base 22 at level 1 with a +5 weapon gives 27.
        return attackBase + (level - 1) * 3 + equipBonus(2);
    }

    final int defense() {
        // 2 per level above 1, plus the gear's defence.
        return defenseBase + (level - 1) * 2 + equipBonus(3);
    }

    /** 速度：决定出手顺序 */
    final int speed() {
        // 1 per level above 1, e.g. speedBase 12 at level 1 with a +1 accessory gives 13.
        return speedBase + level - 1 + equipBonus(4);
    }

    /** 智力：技能威力 */
    final int intelligence() {
        // No equipment bonus is added here, although maxMp does take one.
        return intelligenceBase + (level - 1) * 2;
    }

    /** 力量 */
    final int strength() {
        return strengthBase + (level - 1) * 2;
    }

    /** 体质 */
    final int constitution() {
        // Integer division, e.g. maxHpBase 125 at level 1 gives 12.
        return maxHpBase / 10 + level - 1;
    }

    final int expToNextLevel() {
        // Grows linearly with level: level 2 needs 200.
        return level * 100;
    }
}
