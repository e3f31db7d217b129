/*
 * Loads the item table from /i.dat into a static registry keyed by item id and derives each item's
 * stat contributions. loadAll must run before findById or count return anything. Each record is
 * parsed field by field in a fixed order, and its description gets a level requirement appended,
 * plus a target name when it has one.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Equipment {

   /**
    * targetNames and targetCodes are parallel arrays: each code string lists the hero ids allowed
    * by that entry as digits, e.g. entry 0 allows ids 0, 1 and 2.
    */
   private static String[] targetNames = new String[]{"全部", "吕子望", "黄天化", "殷姬", "四不像", "飞龙", "神鹰"};
   private static String[] targetCodes = new String[]{"012", "0", "1", "2", "0", "1", "2"};
   byte id;
   String name;
   String description;
   short price;
   private byte targetIndex;
   private byte requiredLevel;
   byte kind;
   byte rank;
   private short bonus;
   short attackLevel;
   short speedLevel;
   short defenseLevel;
   short baseAttack;
   short baseDefense;
   short baseSpeed;
   short baseHp;
   short baseMp;
   byte type;
   private static Hashtable registry = new Hashtable();

   /**
    * Reads one record. The reads whose results are dropped skip fields so the stream stays aligned
    * for the next record, so the order of reads must match the file layout exactly.
    */
   private Equipment(DataInputStream stream) throws IOException {
      this.id = stream.readByte();
      this.name = stream.readUTF();
      this.kind = stream.readByte();
      stream.readByte();
      this.price = stream.readShort();
      this.targetIndex = stream.readByte();
      this.requiredLevel = stream.readByte();
      this.description = stream.readUTF();
      this.rank = stream.readByte();
      this.baseHp = stream.readShort();
      this.baseMp = stream.readShort();
      this.baseAttack = stream.readShort();
      this.baseSpeed = stream.readShort();
      this.baseDefense = stream.readShort();
      stream.readShort();
      this.attackLevel = stream.readShort();
      this.defenseLevel = stream.readShort();
      this.bonus = stream.readShort();
      this.speedLevel = stream.readShort();
      stream.readByte();
      this.type = stream.readByte();
      stream.readByte();
      // For kinds 1, 2, 3 and 9 the target name is taken three entries further into targetNames
      // than for other kinds; a targetIndex of -1 appends no target name.
      if(this.kind != 1 && this.kind != 2 && this.kind != 3 && this.kind != 9) {
         if(this.kind != 1 && this.kind != 2 && this.kind != 3 && this.kind != 9) {
            this.description += "；要求:" + this.requiredLevel + "级";
            if(this.targetIndex != -1) {
               this.description += "；适用对象:" + targetNames[this.targetIndex];
            }

         }
      } else {
         this.description += "；要求:" + this.requiredLevel + "级";
         if(this.targetIndex != -1) {
            this.description += "；适用对象:" + targetNames[this.targetIndex + 3];
         }

      }
   }

   /**
    * True when the hero's level is at least requiredLevel and the hero id's digits occur in the
    * target code, e.g. targetIndex 5 has code "1" and matches only id 1. targetIndex has to be in
    * 0..6 here.
    */
   final boolean matchesHero(Unit hero) {
      boolean matches = false;
      if(hero.level >= this.requiredLevel) {
         String heroId = hero.id + "";
         if(targetCodes[this.targetIndex].indexOf(heroId) != -1) {
            matches = true;
         }
      }

      return matches;
   }

   /**
    * Each derived stat adds a multiple of a level field to a base value, truncated to short; HP
    * adds defenseLevel * 8, e.g. base 100 with level 5 → 140.
    */
   final short getHp() {
      return (short)(this.baseHp + (this.defenseLevel << 3));
   }

   final short getMp() {
      return (short)(this.baseMp + this.bonus * 6);
   }

   final short getAttack() {
      return (short)(this.baseAttack + this.attackLevel * 3);
   }

   final short getDefense() {
      return (short)(this.baseDefense + this.defenseLevel);
   }

   final short getSpeed() {
      return this.speedLevel;
   }

   /**
    * The first byte is the record count, read as a signed byte. A duplicate id replaces the
    * earlier entry, and a read error stops loading while keeping the records already read.
    */
   public static void loadAll() {
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/i.dat"));

      try {
         byte count = stream.readByte();

         for(byte index = 0; index < count; ++index) {
            Equipment equipment = new Equipment(stream);
            registry.put(new Byte(equipment.id), equipment);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Returns null for an id that was not loaded.
    */
   public static Equipment findById(byte id) {
      return (Equipment)registry.get(new Byte(id));
   }

   public static int count() {
      return registry.size();
   }
}
