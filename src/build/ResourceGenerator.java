/*
 * Writes the game's data files, placeholder images and silent music under the directory given as
 * the first argument, which main stores in the static out before any writer runs. Each section
 * builds its bytes in memory with a DataOutputStream, in the exact field order a reader expects,
 * and passes them to write, which creates parent folders and overwrites the file. Tables kept as
 * arrays of strings or boxed numbers at the top become files through stringTable, items, map, dat
 * and bin. Images come from sheet, which paints a row of single-colour cells and encodes it as
 * PNG. Apart from out the sections share only read-only tables, so main may call them in any
 * order.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build tool, not game code: writes the game's resources into the class path (its argument,
 * target/classes). The art is blank single-colour placeholders, the music silent MIDI, and the data
 * tables below are in the formats the game's readers expect (StringTable, Equipment, Sprite,
 * TileMap.loadMap, LicenseReader). Run by the build: java src/build/ResourceGenerator.java target/classes
 */
public class ResourceGenerator {
    /**
     * Output root, set once by main and resolved against by write, so every writer must run after
     * main has assigned it.
     */
    static File out;

    // ---- monsters (/m.dat, as UnitDef reads them): name, move range, group size, hp, mp, attack, speed,
    // defense, intelligence, strength, exp, drop items x3, skills x3
    static final String[][] MONSTERS = {
            {"1", "小妖", "3", "2", "60", "0", "18", "8", "6", "4", "3", "60", "1", "91", "0", "0", "0", "0"},
            {"2", "魔王", "4", "1", "999", "40", "90", "20", "60", "10", "5", "500", "90", "89", "0", "5", "0", "0"},
    };

    // ---- skills (/s.dat, as Template reads them): name, description, category, variant, size, MP cost,
    // flag, frame, speed, -, range, kind, delay (s), count
    static final String[][] SKILLS = {
            {"2", "雷火诀", "召唤雷火，攻击射程内的一个敌人", "0", "0", "1", "10", "1", "-1", "1", "0", "6", "0", "0", "1"},
            {"3", "神枪刺", "以神枪刺向两格内的敌人", "0", "0", "1", "8", "1", "-1", "1", "0", "2", "0", "0", "1"},
            {"4", "冰心咒", "寒冰之气，远距离攻击一个敌人", "0", "0", "1", "12", "1", "-1", "1", "0", "12", "0", "0", "1"},
            {"5", "魔焰", "魔王喷出的火焰", "0", "0", "1", "20", "1", "-1", "1", "0", "5", "0", "0", "1"},
    };

    // ---- tasks (/mi.dat)
    static final String[][] TASKS = {{"1", "拜访村中的商人"}, {"2", "讨伐野外的小妖"}, {"3", "击败盘踞东南的魔王"}};

    // ---- potions 1..10: name, price, hp, mp
    static final Object[][] POTIONS = {
            {"小还丹", 30, 60, 0}, {"大还丹", 80, 150, 0}, {"回神散", 40, 0, 30}, {"大回神散", 100, 0, 80},
            {"灵芝", 150, 100, 40}, {"人参", 260, 200, 60}, {"仙桃", 400, 500, 100}, {"玉露", 300, 0, 150},
            {"九转还魂丹", 600, 999, 0}, {"金丹", 800, 999, 200},
    };
    /**
     * Grade prefixes, indexed by an item's offset within its kind (g in items) and not by its
     * computed grade; the 17 entries cover the longest kinds, 1 and 2, which span 17 ids each.
     */
    static final String[] GRADES = {"青铜", "精铁", "寒玉", "赤金", "紫电", "玄冰", "烈焰", "天罡", "太乙", "混元", "乾坤", "鸿蒙",
            "太虚", "万象", "九霄", "紫霞", "无极"};
    // equipment kinds 1..5 (weapon, orb, armour, helmet, accessory): first id, last id, noun
    static final Object[][] EQUIPMENT = {{1, 11, 27, "戟"}, {2, 28, 44, "珠"}, {3, 45, 53, "甲"}, {4, 54, 62, "盔"},
            {5, 63, 74, "佩"}};
    /**
     * Mount names: ids 100..123 pick one with (id - 100) >> 3, eight ids per mount, and the same
     * index plus one becomes the item's target.
     */
    static final String[] MOUNTS = {"四不像", "飞龙", "神鹰"};
    /**
     * Evolved-form names, picked by the low three bits of id - 100, so each mount gets all eight
     * in order.
     */
    static final String[] FORMS = {"麒麟", "青鸾", "白泽", "貔貅", "腾蛇", "毕方", "应龙", "烛龙"};
    /**
     * Stone names for ids 91..98, one per loop step in items.
     */
    static final String[] STONES = {"赤焰石", "青岚石", "紫晶石", "玄黄石", "碧水石", "金刚石", "幽冥石", "混沌石"};
    /**
     * Eleven rank titles; stringTables gives ten levels to each of the first ten and gives the
     * last title alone to level 101.
     */
    static final String[] RANKS = {"无名小卒", "乡野村勇", "初阶校尉", "军中先锋", "偏将", "大将军", "一方侠客", "当世豪杰",
            "盖世英雄", "天界神将", "封神真君"};

    /**
     * Takes the output directory from args[0]; with no argument it fails with an index exception
     * before anything is written.
     */
    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        stringTables();
        items();
        licence();
        map();
        music();
        images();
        sprites();
    }

    // ------------------------------------------------------------------ data tables

    static void stringTables() throws IOException {
        // Each row's first cell becomes the lookup key and the rest its values, so monster and
        // skill ids are stored as string keys.
        stringTable("m.dat", MONSTERS);
        stringTable("s.dat", SKILLS);
        stringTable("mi.dat", TASKS);
        // Builds the 101 rank titles: level k uses RANKS[(k - 1) / 10] plus the step (k - 1) % 10
        // + 1, so k = 23 gives RANKS[2] with step 3, and k = 101 reaches RANKS[10] with no suffix.
        String[][] titles = new String[101][];
        for (int k = 1; k <= 101; k++) {
            titles[k - 1] = new String[]{"" + k, RANKS[(k - 1) / 10] + (k == 101 ? "" : "·" + ((k - 1) % 10 + 1) + "段")};
        }
        stringTable("ti.dat", titles);
    }

    /** byte count; per entry: UTF key, byte n, n x UTF */
    static void stringTable(String name, String[][] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // writeByte keeps only the low eight bits, so the row count and each value count must stay
        // within 255; the 101 title rows fit.
        d.writeByte(rows.length);
        for (String[] row : rows) {
            d.writeUTF(row[0]);
            // The key is not counted: a skill row of 15 cells writes 14.
            d.writeByte(row.length - 1);
            for (int i = 1; i < row.length; i++) {
                d.writeUTF(row[i]);
            }
        }
        write(name, bytes.toByteArray());
    }

    /** /i.dat as Equipment(DataInputStream) reads it */
    static void items() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Record count: 10 potions, 64 equipment ids (17 + 17 + 9 + 9 + 12 over ids 11..74), 10
        // materials (89, 90 and stones 91..98), 24 mount forms and the gift pack; it must match
        // the number of item calls below.
        int count = 10 + 64 + 10 + 24 + 1;
        d.writeByte(count);
        for (int i = 0; i < POTIONS.length; i++) {
            Object[] p = POTIONS[i];
            int hp = (Integer) p[2], mp = (Integer) p[3];
            // Potions take ids 1..10 and kind 0; the description names only the nonzero restores,
            // so 回神散 (hp 0, mp 30) reads 恢复法力30 and 灵芝 reads 恢复生命100法力40.
            item(d, i + 1, (String) p[0], 0, (Integer) p[1], 0, 1, "恢复" + (hp > 0 ? "生命" + hp : "") + (mp > 0 ? "法力" + mp : ""),
                    hp, mp, 0, 0, 0, 0, 0, 0, 0);
        }
        for (Object[] e : EQUIPMENT) {
            int kind = (Integer) e[0];
            for (int id = (Integer) e[1]; id <= (Integer) e[2]; id++) {
                // g is the id's offset within its kind.
                int g = id - (Integer) e[1];
                // Kinds 1..3 cycle the target through 1, 2, 3 and raise the grade every three ids;
                // kinds 4 and 5 have no target and one grade per id.
                int target = kind <= 3 ? g % 3 + 1 : 0;
                int grade = kind <= 3 ? g / 3 : g;
                // Each kind raises one stat from the grade: kind 1 attack 5 + 4·grade plus attack
                // level, kind 2 mp, kind 3 defense plus defense level, kind 4 hp, kind 5 speed
                // level 1 + grade. Id 15 (kind 1, g 4, grade 1) gets price 900, level 3, attack 9
                // and attack level 1.
                item(d, id, GRADES[g] + e[3], kind, 600 + grade * 300, target, 1 + grade * 2, "上品" + e[3],
                        kind == 4 ? 20 + 10 * grade : 0, kind == 2 ? 10 + 5 * grade : 0, kind == 1 ? 5 + 4 * grade : 0, 0,
                        kind == 3 ? 3 + 2 * grade : 0, kind == 1 ? grade : 0, kind == 3 ? grade : 0, 0,
                        kind == 5 ? 1 + grade : 0);
            }
        }
        // Kinds 6, 7 and 8 carry no stats; only name, price and description differ.
        item(d, 89, "锆石", 6, 50, 0, 1, "打造形态的材料", 0, 0, 0, 0, 0, 0, 0, 0, 0);
        item(d, 90, "进化天书", 7, 300, 0, 1, "记载进化之法的天书", 0, 0, 0, 0, 0, 0, 0, 0, 0);
        for (int j = 0; j < 8; j++) {
            item(d, 91 + j, STONES[j], 8, 100 + 50 * j, 0, 1, "打造形态的灵石", 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        for (int id = 100; id <= 123; id++) {
            // id 113 gives 13, so hero 1 and j 5: FORMS[5] for MOUNTS[1], target 2, hp 120, mp 60,
            // attack 24, defense 12 and speed level 6.
            int hero = (id - 100) >> 3, j = (id - 100) & 7;
            item(d, id, MOUNTS[hero] + "·" + FORMS[j], 9, 0, hero + 1, 1, MOUNTS[hero] + "的进化形态", 20 * (j + 1),
                    10 * (j + 1), 4 * (j + 1), 0, 2 * (j + 1), 0, 0, 0, j + 1);
        }
        // The gift pack, whose purchase texts licence writes to u.u.
        item(d, 124, "金币礼包", 10, 0, 0, 1, "发送短信购买20000金钱", 0, 0, 0, 0, 0, 0, 0, 0, 0);
        write("i.dat", bytes.toByteArray());
    }

    /**
     * Writes one record; writeByte keeps the low eight bits and writeShort the low sixteen, so ids
     * must fit a byte and prices and stats a short; the largest price here is 600 + 11 · 300 =
     * 3900.
     */
    static void item(DataOutputStream d, int id, String name, int kind, int price, int target, int level, String description,
            int hp, int mp, int attack, int speed, int defense, int attackLevel, int defenseLevel, int bonus, int speedLevel)
            throws IOException {
        d.writeByte(id);
        d.writeUTF(name);
        d.writeByte(kind);
        // This and the other constant fields written below are the same in every record.
        d.writeByte(0);
        d.writeShort(price);
        d.writeByte(target);
        d.writeByte(level);
        d.writeUTF(description);
        d.writeByte(1);
        d.writeShort(hp);
        d.writeShort(mp);
        d.writeShort(attack);
        d.writeShort(speed);
        d.writeShort(defense);
        d.writeShort(0);
        d.writeShort(attackLevel);
        d.writeShort(defenseLevel);
        d.writeShort(bonus);
        d.writeShort(speedLevel);
        d.writeByte(0);
        // kind is written a second time near the end of the record.
        d.writeByte(kind);
        d.writeByte(0);
    }

    /** /u.u for item 124 (LicenseReader): skip byte, then per page: type (messages), title, description, extra */
    static void licence() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(2);
        // Both pages carry the same type byte and the same three texts: title, success message,
        // failure prompt.
        for (int page = 0; page < 2; page++) {
            d.writeByte(2);
            d.writeUTF("金币礼包");
            d.writeUTF("购买成功，获得20000金钱！");
            d.writeUTF("短信发送失败，是否重试？");
        }
        write("u.u", bytes.toByteArray());
    }

    // ------------------------------------------------------------------ map

    static final int GRASS = 0, PATH = 1, TREE = 2 | 0x80, ROCK = 3 | 0x80, WATER = 4 | 0x80;

    /** /map/0.me as TileMap.loadMap reads it; tile sheet /map/t0.png, bit 7 of a tile = blocked */
    static void map() throws IOException {
        // A 20 × 16 grid in row-major order: trees on the border and grass inside, then a path, a
        // pond and four obstacles drawn over it.
        int cols = 20, rows = 16;
        int[][] t = new int[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Blocked tiles carry 0x80 (TREE 130, ROCK 131, WATER 132), which also makes the
                // byte negative when read back as a signed Java byte.
                t[r][c] = r == 0 || c == 0 || r == rows - 1 || c == cols - 1 ? TREE : GRASS;
            }
        }
        // Row 5 overwrites the border trees at columns 0 and 19.
        for (int c = 0; c < cols; c++) {
            t[5][c] = PATH; // the path runs to both edges of the map
        }
        // A 4 × 4 pond at rows 10..13 and columns 3..6, all blocked.
        for (int r = 10; r <= 13; r++) {
            for (int c = 3; c <= 6; c++) {
                t[r][c] = WATER;
            }
        }
        // Single cells index the grid as t[row][col].
        t[2][3] = ROCK;
        t[3][12] = ROCK;
        t[8][9] = TREE;
        t[9][16] = TREE;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Header: the size goes in as last column and last row (19 and 15), not as counts.
        d.writeByte(0);
        d.writeByte(cols - 1);
        d.writeByte(rows - 1);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(1); // sheets
        d.writeByte(7); // last tile index: /map/37.png
        // Tile width and height in pixels, matching the 24 × 24 cells sheet paints below.
        d.writeByte(24);
        d.writeByte(24);
        // Name of the single tile sheet, stored as /map/t0.png.
        d.writeUTF("t0");
        d.writeByte(1); // animations: water tile 4, frames 4..6
        d.writeByte(4);
        d.writeByte(3);
        // Tile bytes follow row by row, 320 in all.
        for (int[] row : t) {
            for (int tile : row) {
                d.writeByte(tile);
            }
        }
        write("map/0.me", bytes.toByteArray());
        // Seven 24-pixel cells make a 168 × 24 sheet; cells 4, 5 and 6 are three blue shades for
        // the animated water.
        write("map/t0.png", sheet(24, 24, 0x3c9a3c, 0xc8a86a, 0x1e5a1e, 0x808080, 0x2060d0, 0x3078e0, 0x4890f0));
        write("map/37.png", png(24, 24, 0x3c9a3c));
    }

    // ------------------------------------------------------------------ music

    /** a valid, silent MIDI file: one track with a tempo and an end after one bar */
    static void music() throws IOException {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0xFF,
                0x51, 3, 0x07, (byte) 0xA1, 0x20, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
        // The same bytes are written to 0.mid, 1.mid and 2.mid, the names the game plays by track
        // number.
        for (int track = 0; track < 3; track++) {
            write(track + ".mid", midi);
        }
    }

    // ------------------------------------------------------------------ plain images

    static void images() throws IOException {
        write("title.png", png(176, 220, 0x6a1a1a));
        write("sprite/splogo.png", png(120, 60, 0x2050a0));
        write("sprite/logo.png", png(120, 60, 0xa05020));
        int[] heroColours = {0x3050e0, 0xe0a020, 0xc040c0};
        // l0..l2.bin hold bare PNG bytes without the slice header that bin adds to sprite images.
        for (int i = 0; i < 3; i++) {
            write("r" + i + ".png", png(24, 24, heroColours[i]));
            write("sprite/l" + i + ".bin", png(32, 32, heroColours[i]));
        }
        // One 32 × 32 swatch per evolved form, in the colour formColour gives that form's sprite
        // image.
        for (int id = 100; id <= 123; id++) {
            write("sprite/l" + id + ".bin", png(32, 32, formColour(id)));
        }
        // Item icon sheets of 10, 4, 20 and 5 cells, each 16 × 16, in shades stepped by colours.
        write("i0.png", sheet(16, 16, colours(10, 0xd03030)));
        write("i1.png", sheet(16, 16, colours(4, 0x9090a0)));
        write("i2.png", sheet(16, 16, colours(20, 0x30a0a0)));
        write("i3.png", sheet(16, 16, colours(5, 0xd0c030)));
    }

    /**
     * Adds 0x080a06 per step to each channel separately; at id 123 (step 23) that is 0xb8e68a,
     * giving 0xf8e68a with no channel spilling into the next.
     */
    static int formColour(int id) {
        return 0x400000 + (id - 100) * 0x080a06;
    }

    /**
     * Colour i is base + i · 0x000804, raising green by 8 and blue by 4 per cell; the tenth cell
     * of i0.png is 0xd07854.
     */
    static int[] colours(int n, int base) {
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            c[i] = base + i * 0x000804;
        }
        return c;
    }

    // ------------------------------------------------------------------ sprites

    static void sprites() throws IOException {
        simple("edge", new String[]{"edge"}, new int[][]{{40, 5, 0x9bcb40}}, false);
        simple("title", new String[]{"list"}, new int[][]{{120, 36, 0x8b5a2b}}, false);
        simple("arrow", new String[]{"arrowup", "arrowdown", "arrowleft", "arrowright"},
                new int[][]{{8, 5, 0xffe000}, {8, 5, 0xffe000}, {5, 8, 0xffe000}, {5, 8, 0xffe000}}, true);
        simple("menu", new String[]{"menubg", "selector0", "selector1"},
                new int[][]{{150, 190, 0x5a3a1a}, {16, 16, 0xffd040}, {16, 16, 0xc0a030}}, false);
        simple("cg", new String[]{"CG0"}, new int[][]{{176, 140, 0x203060}}, false);
        simple("loadui", new String[]{"load0", "load1"}, new int[][]{{120, 8, 0x505050}, {120, 8, 0xf0a020}}, false);
        simple("compbg", new String[]{"componentbg", "nametitle"}, new int[][]{{176, 206, 0x7a5230}, {48, 16, 0xc4df9c}},
                false);
        // Six 24 × 24 menu icons whose colour steps by 0x201008.
        String[] icons = new String[6];
        int[][] iconSizes = new int[6][];
        for (int i = 0; i < 6; i++) {
            icons[i] = "menuicon" + i;
            iconSizes[i] = new int[]{24, 24, 0x4060a0 + i * 0x201008};
        }
        simple("menuicon", icons, iconSizes, false);
        simple("sysatt", new String[]{"atthp", "attmp", "attexp", "attlv"},
                new int[][]{{10, 8, 0xe03030}, {10, 8, 0x3060e0}, {10, 8, 0x30c030}, {10, 8, 0xe0e030}}, false);
        simple("evolubg", new String[]{"evobg"}, new int[][]{{176, 70, 0x305070}}, false);
        simple("equipbg", new String[]{"equipbg"}, new int[][]{{120, 60, 0x506070}}, false);
        // battle commands: attack red, skill blue, item green, defend grey, retreat yellow
        int[] commands = {0xd03030, 0x3060e0, 0x30b030, 0x909090, 0xe0c020};
        // Big (32) and small (24) icons alternate, icon0_i then icon1_i for each command, giving
        // ten sprites before the two arrows.
        List<String> names = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            names.add("icon0_" + i);
            sizes.add(new int[]{32, 32, commands[i]});
            names.add("icon1_" + i);
            sizes.add(new int[]{24, 24, commands[i]});
        }
        // The extra names left and right become sprites 10 and 11, using frames 10..13 after the
        // ten icon frames.
        simple("warmenu", names.toArray(new String[0]), sizes.toArray(new int[0][]), false, "left", "right");
        // One effect set per skill id, ef2 to ef5, taken from the key column of SKILLS.
        for (String[] skill : SKILLS) {
            effect("ef" + skill[0]);
        }
        // Hero image names differ from the sprite-set names hero0..hero2; unit writes the image
        // under the first and the .dat under the second.
        String[] heroImages = {"2_6", "3_1", "4_8"};
        int[] heroColours = {0x3050e0, 0xe0a020, 0xc040c0};
        for (int i = 0; i < 3; i++) {
            unit("hero" + i, heroImages[i], heroColours[i]);
        }
        // Evolved forms get an image with the unit slices but no .dat of their own.
        for (int id = 100; id <= 123; id++) {
            write("sprite/" + id + ".bin", bin(png(16, 22, formColour(id)), UNIT_SLICES));
        }
        unit("npc0", "npc0", 0x20a060);
        unit("mon1", "mon1", 0xa02020);
        unit("mon2", "mon2", 0x400040);
    }

    /** a slice: height, width, source x, source y */
    static final int[][] UNIT_SLICES = {{22, 16, 0, 0}, {4, 4, 0, 0}};

    /** a unit: frames 0 up, 1 down, 2 left (the game mirrors it for right); a small mark shows the facing side */
    static void unit(String file, String image, int colour) throws IOException {
        // Slice 0 is the whole 16 × 22 body; slice 1 is a 4 × 4 piece of the same colour from its
        // top-left corner, used as the facing mark.
        write("sprite/" + image + ".bin", bin(png(16, 22, colour), UNIT_SLICES));
        // Each frame draws the body at (-8, -22), so the anchor is its bottom centre, then the
        // mark above the body (up), just below it (down) or beside its left edge (left).
        int[][][] frames = {
                {{0, 0, -8, -22}, {0, 1, -2, -27}},
                {{0, 0, -8, -22}, {0, 1, -2, 1}},
                {{0, 0, -8, -22}, {0, 1, -13, -13}},
        };
        // One sprite named after the file, playing frames 0, 1, 2 in that order.
        dat(file, new String[]{image}, frames, new String[]{file}, new int[][]{{0, 1, 2}});
    }

    /** a skill effect: sprite ef<id>_0, three frames growing from the centre */
    static void effect(String file) throws IOException {
        // Three slices of 8, 16 and 24 pixels cut from the top-left corner of one 24 × 24 image.
        write("sprite/" + file + ".bin", bin(png(24, 24, 0xfff0a0), new int[][]{{8, 8, 0, 0}, {16, 16, 0, 0}, {24, 24, 0, 0}}));
        // Each frame is offset by half its slice size, so the three grow around the anchor.
        int[][][] frames = {{{0, 0, -4, -4}}, {{0, 1, -8, -8}}, {{0, 2, -12, -12}}};
        dat(file, new String[]{file}, frames, new String[]{file + "_0"}, new int[][]{{0, 1, 2}});
    }

    /**
     * A set of one-frame sprites, each with its own image of the same name (w, h, colour);
     * centred ones are drawn around the point they are painted at. Extra names become two-frame
     * arrows (8 x 8, white) that blink by moving.
     */
    static void simple(String file, String[] names, int[][] sizes, boolean centred, String... arrows)
            throws IOException {
        // One image per name, plus one shared arrow image when arrows are given.
        int n = names.length + (arrows.length > 0 ? 1 : 0);
        String[] images = new String[n];
        List<int[][]> frames = new ArrayList<>();
        String[] spriteNames = new String[names.length + arrows.length];
        int[][] refs = new int[spriteNames.length][];
        for (int i = 0; i < names.length; i++) {
            int w = sizes[i][0], h = sizes[i][1];
            images[i] = names[i];
            write("sprite/" + names[i] + ".bin", bin(png(w, h, sizes[i][2]), new int[][]{{h, w, 0, 0}}));
            // Frame i draws image i, slice 0; a centred 8 × 5 arrow gets (-4, -2) from integer
            // halving.
            frames.add(new int[][]{{i, 0, centred ? -w / 2 : 0, centred ? -h / 2 : 0}});
            spriteNames[i] = names[i];
            // Plain sprites are one-frame sprites whose frame index equals their position.
            refs[i] = new int[]{i};
        }
        if (arrows.length > 0) {
            String image = file + "arrow";
            images[n - 1] = image;
            write("sprite/" + image + ".bin", bin(png(8, 8, 0xffffff), new int[][]{{8, 8, 0, 0}}));
            for (int a = 0; a < arrows.length; a++) {
                // The first arrow moves 3 pixels left on its second frame and every later arrow 3
                // pixels right, so each sprite alternates between two positions.
                int shift = a == 0 ? -3 : 3;
                frames.add(new int[][]{{n - 1, 0, -4, -4}});
                frames.add(new int[][]{{n - 1, 0, -4 + shift, -4}});
                spriteNames[names.length + a] = arrows[a];
                // Arrow a uses the two frames just added: with 10 names, arrow 0 gets frames 10
                // and 11 and arrow 1 gets 12 and 13.
                refs[names.length + a] = new int[]{frames.size() - 2, frames.size() - 1};
            }
        }
        dat(file, images, frames.toArray(new int[0][][]), spriteNames, refs);
    }

    /**
     * /sprite/<file>.dat: byte images {byte index, UTF name}; byte frames {index, -, 0, -, 0, byte slices
     * {image, slice, x, y, transform}}; byte sprites {UTF name, byte frames {frame}}
     */
    static void dat(String file, String[] images, int[][][] frames, String[] sprites, int[][] refs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Images are numbered by their position in the array.
        d.writeByte(images.length);
        for (int i = 0; i < images.length; i++) {
            d.writeByte(i);
            d.writeUTF(images[i]);
        }
        d.writeByte(frames.length);
        for (int f = 0; f < frames.length; f++) {
            // Frame header: its index, four zero bytes and the number of slices that follow.
            d.write(new byte[]{(byte) f, 0, 0, 0, 0, (byte) frames[f].length});
            for (int[] s : frames[f]) {
                // Offsets are cast to byte, so they must stay within -128..127; the last byte is a
                // transform of 0.
                d.write(new byte[]{(byte) s[0], (byte) s[1], (byte) s[2], (byte) s[3], 0});
            }
        }
        d.writeByte(sprites.length);
        for (int i = 0; i < sprites.length; i++) {
            d.writeUTF(sprites[i]);
            // Each sprite lists frame indices into the frame table written above.
            d.writeByte(refs[i].length);
            for (int r : refs[i]) {
                d.writeByte(r);
            }
        }
        write("sprite/" + file + ".dat", bytes.toByteArray());
    }

    /** /sprite/<image>.bin: byte slices {-, height, width, x, y}, then the PNG */
    static byte[] bin(byte[] png, int[][] slices) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // write(int) keeps only the low eight bits of the slice count.
        bytes.write(slices.length);
        for (int[] s : slices) {
            // A leading zero, then height, width, source x and source y of the slice.
            bytes.write(new byte[]{0, (byte) s[0], (byte) s[1], (byte) s[2], (byte) s[3]});
        }
        bytes.write(png);
        return bytes.toByteArray();
    }

    static byte[] png(int w, int h, int colour) throws IOException {
        return sheet(w, h, colour);
    }

    /** a row of single-colour cells */
    static byte[] sheet(int w, int h, int... colours) throws IOException {
        // The image is as wide as all cells side by side: w = 16 with 10 colours gives 160 × 16.
        BufferedImage image = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < colours.length; i++) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    image.setRGB(i * w + x, y, colours[i]);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        File file = new File(out, name);
        // Folders such as sprite and map are created on demand.
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }
}
