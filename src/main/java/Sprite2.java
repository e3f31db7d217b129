/*
 * A Unit subclass built either from a stream or from a byte array: data[0] sets the rank, the last
 * byte is the first skill learned, and base stats come from the whole array.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Sprite2 extends Unit 
{
	public Sprite2(DataInputStream is, boolean active) throws IOException {
		super(is,(byte)0,active);
	}
	
	public Sprite2(byte id, String name, byte x, byte[] data,boolean active )
	{
		super(id,name,x,(byte)0,(byte)0,(byte)0,(byte)0,active);
		level=(byte)1;
		rank=data[0];
		skills = new byte[10];
		// The array must be non-empty; a one-byte array uses the same byte as rank and skill.
		learnSkill(data[data.length-1]);
		 applyBaseStats(data);
	}

	public final void readExtra(DataInputStream d) throws IOException { super.readState(d); }
	
}
