final class Segment {
	int cost;
	int total;
	int estimate;
	int col;
	int row;
	
	public Segment(
			TileMap source, int col, int row,int cost, int estimate) {
		this.col = col;
		this.row 	= row;
		this.cost 	= cost;
		this.estimate 	= estimate;
				
		// Computed only here, so later changes to cost or estimate leave it stale.
		total = cost + estimate;		
	}
	
	/**
	 * The Segment this one is reached from
	 *
	 */
	Segment next = null;
}
