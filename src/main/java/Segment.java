final class Segment {
	int start;
	int end;
	int width;
	int index;
	int top;
	
	public Segment(
			TileMap source, int index, int Y,int X, int w) {
		this.index = index;
		top 	= Y;
		start 	= X;
		width 	= w;
				
		end = start + width;		
	}
	
	/**
	 * Next Segment in the list
	 *
	 */
	Segment next = null;
}
