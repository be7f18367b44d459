/**
 * Pairs an animation with its step rate, which starts at 1.
 */
class FHGadget {
	// Block gadget
	
	public FHAnim anim;
	public int rate = 1;
	
	// Methods
	public FHGadget() {
	}  // end of Constructor
	
}  // end of class FHGadget
