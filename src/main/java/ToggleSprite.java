/*
 * A Unit that can turn to face opposite a leader's direction, freezing itself while it does, and
 * later go back to its saved direction, frame, active flag and state. faceTowards must run before
 * restoreState, or restoreState applies the zero defaults.
 */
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
	
	public final void faceTowards(int leaderDirection)
	{
		if(visible){
			int facing = 0;
			// turn to the opposite direction
			switch(leaderDirection){
				case 0: facing = 1 ; break;
				case 1: facing = 0; break;
				case 2: facing = 3; break;
				case 3: facing = 2; break;
			}		
			savedDirection = direction;
			savedFrame = sprite.getFrame();
			savedCurrentFrame = sprite.currentFrame;
			savedActive = active;
			savedState = state;
			setDirection(facing);
			// The unit is deactivated and its state reset while it faces the leader.
			active = false;
			state = 0;
		}
	}
	
	public final void restoreState()
	{
		// Both methods act only when the unit is visible.
		if(visible){
			setDirection(savedDirection);
			sprite.setFrame((byte)savedFrame);
			sprite.currentFrame = (byte)savedCurrentFrame;
			active = savedActive;
			state = savedState;
		}
	}
}
