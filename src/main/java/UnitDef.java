/*
 * Builds a Unit from one row of a string table read from /m.dat: loadTable fills the shared
 * dataTable, getFields returns the row for an id, and the constructor parses that row into stats,
 * drops and skills.
 */
import java.io.DataInputStream;

public final class UnitDef extends Unit {
	byte[] dropItems;
	static StringTable dataTable;

	/**
	 * fields needs at least 17 entries, and a non-numeric one throws NumberFormatException; field
	 * 3 sets both hp and maxHpBase, so a new unit starts at full hp.
	 */
	public UnitDef(byte id, byte type, String[] fields, byte col, byte row, boolean flag) {
		super(id, fields[0], col, row, (byte)0, Byte.parseByte(fields[1]), (byte)2, false);
		this.typeId = type;
		this.rank = Byte.parseByte(fields[2]);
		this.hp = Short.parseShort(fields[3]);
		this.maxHpBase = Short.parseShort(fields[3]);
		this.mp = Short.parseShort(fields[4]);
		this.attackBase = Short.parseShort(fields[5]);
		this.speedBase = Short.parseShort(fields[6]);
		this.defenseBase = Short.parseShort(fields[7]);
		this.intelligenceBase = Short.parseShort(fields[8]);
		this.strengthBase = Short.parseShort(fields[9]);
		this.exp = Short.parseShort(fields[10]);
		this.dropItems = new byte[3];
		this.dropItems[0] = Byte.parseByte(fields[11]);
		this.dropItems[1] = Byte.parseByte(fields[12]);
		this.dropItems[2] = Byte.parseByte(fields[13]);
		this.skills = new byte[3];
		this.skills[0] = Byte.parseByte(fields[14]);
		this.skills[1] = Byte.parseByte(fields[15]);
		this.skills[2] = Byte.parseByte(fields[16]);
	}

	public final void readExtra(DataInputStream stream) {
	}

	static void loadTable() {
		try {
			// Cleared first so a failed load leaves null rather than the previous table.
			dataTable = null;
			dataTable = new StringTable("/m.dat");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String[] getFields(int id) {
		// The row is looked up under the id written in decimal.
		return dataTable.getStrings(id + "");
	}
}
