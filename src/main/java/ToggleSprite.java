import java.io.DataInputStream;

public final class ToggleSprite extends Unit 
{	
	//Sprite data for changing back when shifting from inactive to active
	private int savedDirection = 0;
	private int savedFrame = 0;
	private int savedCurrentFrame = 0;
	private boolean savedActive = false;
	private byte savedState = 0;
	
	
	public ToggleSprite(String label, int id, byte posX, byte posY,byte direction,byte movement, boolean isActive, boolean isVisible) 
	{
		super(id,label,posX,posY,direction,movement,(byte)1,true);
		active = isActive;
	}

	public final void readExtra(DataInputStream in) {
		//Do nothing
	}
	
	public final void canMove(int update)
	{
		if(visible){
			int up = 0;
			// turn to the opposite direction
			switch(update){
				case 0: up = 1 ; break;
				case 1: up = 0; break;
				case 2: up = 3; break;
				case 3: up = 2; break;
			}		
			savedDirection = direction;
			savedFrame = sprite.getFrame();
			savedCurrentFrame = sprite.currentFrame;
			savedActive = active;
			savedState = state;
			setDirection(up);
			active = false;
			state = 0;
		}
	}
	
	public final void refreshSprite()
	{
		if(visible){
			setDirection(savedDirection);
			sprite.setFrame((byte)savedFrame);
			sprite.currentFrame = (byte)savedCurrentFrame;
			active = savedActive;
			state = savedState;
		}
	}
}
