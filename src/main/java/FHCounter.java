class FHCounter {
	// A counter that can go up or down

	public int count;
	public int delta;
	
	// Methods
	public FHCounter(int initial, int change) {
		this.count = initial;
		this.delta = change;
		
	}  // end of Constructor
	
	/**
	 * Adds delta each call, so a negative delta counts down.
	 */
	public void update() {
		this.count += this.delta;
		
	}  // end of method update
	
}  // end of class FHCounter
