import java.io.DataInputStream;
import java.io.IOException;

public final class Sprite2 extends Unit 
{
	public Sprite2(DataInputStream is, boolean active) throws IOException {
		super(is,(byte)0,active);
	}
	
	public Sprite2(byte centreX, String fileName, byte posY, byte[] data,boolean active )
	{
		super(centreX,fileName,posY,(byte)0,(byte)0,(byte)0,(byte)0,active);
		level=(byte)1;
		rank=data[0];
		equipment = new byte[10];
		equipItem(data[data.length-1]);
		 applyItemBonus(data);
	}

	public final void readExtra(DataInputStream d) throws IOException { super.readState(d); }
	
}
