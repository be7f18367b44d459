import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Isometric block on a tile grid. Screen points come from row4, column4 and alt1 via makePoints,
 * and face colors are shaded by altitude. Callers must keep alt2 equal to alt1 + dAlt.
 */
class FHBlock {
	// The data for a single block

	// Specific constants for a block
	public static final int BLOCK_WIDTH = 88;  // Width of block (top, front, bottom)
	public static final int BLOCK_WIDTH4 = BLOCK_WIDTH / 4;  // Width of block / 4
	public static final int BLOCK_HEIGHT = 64;  // Height of block's front and right sides
	public static final int BLOCK_DEPTH = 44;  // Depth of block
	public static final int BLOCK_DEPTH4 = BLOCK_DEPTH / 4;  // Depth of block / 4
	
	/**
	 * These bits combine, e.g. 7 selects all three sides. setShow reads them, and so does
	 * postBits.
	 */
	public static final int SHOW_U = 1;  // Bit mask for showing upper side
	public static final int SHOW_F = 2;  // Bit mask for showing front side
	public static final int SHOW_R = 4;  // Bit mask for showing right side

	// Block layout
	public int row4;  // Row & Col of block tile
	public int column4;
	public int alt1;  // Altitude of block
	public int alt2;  // Altitude of block + roof
	public int dAlt;  // Delta altitude (Roof height)

	// Block colors
	public Color baseColor = Color.gray;  // Block color
	public Color baseRoof = Color.cyan;  // Roof color

	// Block points
	public int x0;
	public int x1;  // Left of front edge
	public int x2;  // Left of back edge
	public int x3;  // Right of front edge
	public int x4;  // Right of back edge
	public int y0;  // "Foot" of block
	public int y1;  // "Foot" of block - alt
	public int y2;  // Bottom of upper face
	public int y3;  // Equals y0
	public int y4;  // y2 without altitude
	public int[] polyX;
	public int[] polyY;
	public Rectangle front;  // Front surface of block

	// Derived colors (updated as needed)
	private float red;
	private float green;
	private float blue;
	private float roofRed;
	private float roofGreen;
	private float roofBlue;
	public Color roofColor;  // Roof face
	public Color roofSide;  // Roof right side
	public Color roofFront;  // Roof front side
	public Color topColor;  // Block top
	public Color sideColor;  // Block right side
	public Color frontColor;  // Block front side
	public Color NSEdgeColor;  // Block top north-south edge
	public Color EWEdgeColor;  // Block top east-west edge

	// Animations (or gadgets)
	public FHAnim upperAnim;
	public FHAnim frontAnim;
	public FHAnim rightAnim;
	public int upperXoff;
	public int upperYoff;
	public int upperSync;
	public int upperRate = 1;
	public int frontXoff;
	public int frontYoff;
	public int frontSync;
	public int frontRate = 1;
	public int rightXoff;
	public int rightYoff;
	public int rightSync;
	public int rightRate = 1;
	
	// Block display
	public int xMin;
	public int xMax;
	public int yMin;
	public int yMax;
	
	// Mover fields
	public int pushes = Funhouse.NOSLIDE;  // 0: Move N, 1: Move E, 2: Move S, 3: Move W
	public int increment;  // Speed up/down of block altitude
	public boolean reachTop = false;  // True when reached top
	public boolean reachBottom = false;  // True when reached bottom
	public int topLimit;  // Top of block travel
	public int bottomLimit;  // Bottom of block travel
	/**
	 * Bit (1 << stair) makes getAlt(y, stair) report 10000.
	 */
	public int halts;  // Bit fields telling which stairs report a very high altitude

	// Misc fields
	public boolean showUpper = true;
	public boolean showFront = true;
	public boolean showRight = true;
	public boolean limitStops = false;  // Should the block stop at the limits (true) or reverse (false)?
	/**
	 * Uses the SHOW_ bits. A set bit moves that side's animation from drawBlockPre to
	 * drawBlockPost.
	 */
	public int postBits;  // Which animations should be drawn after other objects?

	// Methods
	public FHBlock(int tr, int tc) {
		this.row4 = tr;
		this.column4 = tc;
		// alt1 is still 0 here, so both limits start at 0. setAlt later widens them.
		this.topLimit = this.alt1;
		this.bottomLimit = this.alt1;
				
		this.polyX = new int[4];
		this.polyY = new int[4];

		// The color components must be filled before makePoints derives shaded colors from them.
		// roofColor stays null until dAlt is set above 0.
		this.setBaseColor(this.baseColor);
		this.setRoofColor(this.baseRoof);
		this.makePoints();
		this.updateExtents();
	}  // end of Constructor

	public synchronized void drawBlockPost(Graphics g, int topX, int topY, int frontY, int rightY, int step) {
		// Draw objects which should be drawn after other objects. Will be drawn in
		//  back-to-front order, so later objects might overlap earlier objects.
		// Expects sorted order. frontY & rightY are Y corner coordinates of tallest
		//  front or right side between self and next object, or -1000 if no others.
		
		int deltaX = x1 - topX;
		int deltaY = y1 - topY;
		// Vertical reach below y1 used for culling. It grows to cover a side filled down to a
		// neighbour, e.g. frontY - y1 = 120 beats yMax = 44. A value of -1000 never wins.
		int extent = this.yMax;
		int dY;
		
		// Adjust extent for neighbouring sides
		dY = frontY - y1;
		if (dY > extent) {
			extent = dY;
		}
		dY = rightY - y1;
		if (dY > extent) {
			extent = dY;
		}
		
	    // Check if visible on screen
	    if (deltaX + this.xMax > 0 &&
	    	deltaX + this.xMin < Funhouse.WINDOW_WIDTH &&
	    	deltaY + extent > 0 &&
	    	deltaY + this.yMin < Funhouse.WINDOW_HEIGHT) {
	    	
	    	// Draw top
	    	if ((this.postBits & SHOW_U) != 0 && this.upperAnim != null) {
	    		// Frame index is (step + sync) / rate, so a rate of 0 throws ArithmeticException.
	    		this.upperAnim.drawAnim(g,
	    			this.x2 - topX + this.upperXoff, this.y1 - topY + this.upperYoff,
	    			(step + this.upperSync) / this.upperRate);
	    	}

	    	// Draw front
	    	if ((this.postBits & SHOW_F) != 0 && this.frontAnim != null) {
	    		this.frontAnim.drawAnim(g,
	    			deltaX + this.frontXoff, this.y2 - topY + this.frontYoff,
	    			(step + this.frontSync) / this.frontRate);
	    	}

	    	// Draw right side
	    	if ((this.postBits & SHOW_R) != 0 && this.rightAnim != null) {
	    		this.rightAnim.drawAnim(g,
	    			this.x3 - topX + this.rightXoff, this.y1 - topY + this.rightYoff,
	    			(step + this.rightSync) / this.rightRate);
	    	}

	    }  // end if

	}  // end method drawBlockPost

	public synchronized void drawBlockPre(Graphics g, int topX, int topY, int frontY, int rightY, int step) {
		// Draw objects that should always be drawn before other objects
		// Expects sorted order. frontY & rightY are Y corner coordinates of tallest
		//  front or right side between self and next object, or -1000 if no others.
		
		int deltaX = x1 - topX;
		int deltaY = y1 - topY;
		int extent = this.yMax;
		int dY;
		
		// Adjust extent for neighbouring sides
		dY = frontY - y1;
		if (dY > extent) {
			extent = dY;
		}
		dY = rightY - y1;
		if (dY > extent) {
			extent = dY;
		}
		
	    // Check if visible on screen
	    if (deltaX + this.xMax > 0 &&
	    	deltaX + this.xMin < Funhouse.WINDOW_WIDTH &&
	    	deltaY + extent > 0 &&
	    	deltaY + this.yMin < Funhouse.WINDOW_HEIGHT) {
	    	
	    	// Draw top
	    	this.polyX[0] = this.x2 - topX;
	    	this.polyY[0] = this.polyY[1] = deltaY;
	    	this.polyX[1] = this.x4 - topX;
	    	this.polyX[2] = this.x3 - topX;
	    	this.polyY[2] = this.polyY[3] = this.y2 - topY;
	    	this.polyX[3] = deltaX;

	    	if (this.showUpper) {
				g.setColor(this.topColor);
		    	g.fillPolygon(this.polyX, this.polyY, 4);
		    	
		    	if (this.pushes != Funhouse.NOSLIDE) {
		    		this.drawTread(g, topX, topY, step);
		    	}
		    	
	    	}
	    	
	    	if ((this.postBits & SHOW_U) == 0 && this.upperAnim != null) {
				this.upperAnim.drawAnim(g,
					this.x2 - topX + this.upperXoff, this.y1 - topY + this.upperYoff,
					(step + this.upperSync) / this.upperRate);
			}
	    	
	    	// Draw front
	    	if (this.showFront) {
				g.setColor(this.frontColor);
	    		// Front is filled from y2 down to the neighbour's corner, or to the screen bottom
	    		// (WINDOW_HEIGHT) with no neighbour. Any other frontY means the neighbour hides it, so
	    		// nothing is drawn.
	    		if (frontY >= this.y2) {
	    			g.fillRect(deltaX, this.y2 - topY,
	    				BLOCK_WIDTH, frontY - this.y2);
	    		} else if (frontY == -1000 && deltaY < Funhouse.WINDOW_HEIGHT) {
	    			g.fillRect(deltaX, this.y2 - topY,
	    				BLOCK_WIDTH, Funhouse.WINDOW_HEIGHT - this.y2 + topY);
	    		}
	    	}

	    	// Draw front gadget
	    	if ((this.postBits & SHOW_F) == 0 && this.frontAnim != null) {
	    		this.frontAnim.drawAnim(g,
	    			deltaX + this.frontXoff, this.y2 - topY + this.frontYoff,
	    			(step + this.frontSync) / this.frontRate);
	    	}

	    	// Draw right side
	    	if (this.showRight) {

				// Only corners 0 and 3 change. Corners 1 and 2 (x4,y1 and x3,y2) are kept from the
				// top polygon, so that polygon must be built first even when showUpper is false.
				this.polyX[0] = this.x4 - topX;
				this.polyX[3] = this.x3 - topX;
				g.setColor(this.sideColor);

		    	if (rightY >= this.y1) {
		    		this.polyY[0] = rightY - topY;
		    		// The right side's lower edge slopes like the top face, so the front corner
		    		// sits BLOCK_DEPTH lower.
		    		this.polyY[3] = rightY + BLOCK_DEPTH - topY;
		    		g.fillPolygon(this.polyX, this.polyY, 4);
		    	} else if (rightY == -1000) {
		    		// Fill to bottom of screen
		    		this.polyY[0] = Funhouse.WINDOW_HEIGHT;
		    		this.polyY[3] = Funhouse.WINDOW_HEIGHT;
		    		g.fillPolygon(this.polyX, this.polyY, 4);		    			
		    	}	    			
	    	}
	    	
	    	// Draw right side gadget
	    	if ((this.postBits & SHOW_R) == 0 && this.rightAnim != null) {
	    		this.rightAnim.drawAnim(g,
	    			this.x3 - topX + this.rightXoff, this.y1 - topY + this.rightYoff,
	    			(step + this.rightSync) / this.rightRate);
	    	}

	    }
	}  // end of method drawBlockPre

	public synchronized void drawRoof(Graphics g, int x, int y) {
		// Draw roof

		// If a roof, draw top, edge, and side
		if (this.dAlt > 0) {

			int deltaX = this.x1 - x;
			// The roof is the block's top face lifted by dAlt.
			int deltaY = this.y1 - y - this.dAlt;
    		if (deltaX > -(BLOCK_WIDTH + BLOCK_DEPTH) && deltaX < Funhouse.WINDOW_WIDTH &&
    		    deltaY > -(BLOCK_HEIGHT + BLOCK_DEPTH) && deltaY < Funhouse.WINDOW_HEIGHT) {
    		    
    			this.polyX[0] = this.x2 - x;
    			this.polyY[0] = this.polyY[1] = deltaY;
    			this.polyX[1] = this.x4 - x;
    			this.polyX[2] = this.x3 - x;
	    		this.polyY[2] = this.polyY[3] = this.y2 - y - this.dAlt;
    			this.polyX[3] = deltaX;

    			g.setColor(this.roofColor);
    			g.fillPolygon(this.polyX, this.polyY, 4);

    			g.setColor(this.roofFront);
    			// The front band is 88 x 8 px. The right band below reuses corners 1 and 2 of the
    			// roof polygon and extends corners 0 and 3 downward by roofEdge.
    			int roofEdge = 8;
    			g.fillRect(deltaX, this.y2 - y - this.dAlt, BLOCK_WIDTH, roofEdge);
    			this.polyX[0] = this.x4 - x;
    			this.polyY[0] = this.y1 - y - this.dAlt + roofEdge;
    			this.polyX[3] = this.x3 - x;
    			this.polyY[3] = this.y2 - y - this.dAlt + roofEdge;
    			g.setColor(this.roofSide);
    			g.fillPolygon(this.polyX, this.polyY, 4);
    			

    		}
	    }

	}  // end of method drawRoof

	/**
	 * Animates a moving band across the top face. step % 4 picks one of four phases.
	 */
	public void drawTread(Graphics g, int x, int y, int step) {
		// Draw effect of moving tread to follow player
		int deltaX = this.x2 - x;
		int deltaY = this.y1 - y;
		
		switch (this.pushes) {
		case Funhouse.NORTH:
			{
				// Phases give push 4, 15, 26, 37, always inside the 44 px depth. 720720 is a
				// multiple of 4, so the phase runs backward while step stays at most 720720.
				// Beyond that the remainder turns negative.
				int push = (720720 - step) % 4 * BLOCK_DEPTH / 4 + 4;
				g.setColor(this.NSEdgeColor);
				g.drawLine(deltaX - push, deltaY + push,
					deltaX - push + BLOCK_WIDTH - 1, deltaY + push);
				g.setColor(this.sideColor);
				g.drawLine(deltaX - push, deltaY + push + 1,
					deltaX - push + BLOCK_WIDTH - 1, deltaY + push + 1);
				g.setColor(Color.black);
				g.drawLine(deltaX, deltaY, deltaX - BLOCK_DEPTH, deltaY + BLOCK_DEPTH);
				g.drawLine(deltaX + BLOCK_WIDTH - 1, deltaY, deltaX - BLOCK_DEPTH + BLOCK_WIDTH - 1, deltaY + BLOCK_DEPTH);
			}
			break;
		case Funhouse.EAST:
			{
				// Phases give push 10, 32, 54, 76 across the 88 px width.
				int push = step % 4 * BLOCK_WIDTH / 4 + 10;
				g.setColor(this.EWEdgeColor);
				g.drawLine(deltaX + push, deltaY,
					deltaX + push - BLOCK_DEPTH + 1, deltaY + BLOCK_DEPTH - 1);
				g.setColor(this.sideColor);
				g.drawLine(deltaX + push - 1, deltaY,
					deltaX + push - BLOCK_DEPTH, deltaY + BLOCK_DEPTH - 1);
				g.setColor(Color.black);
				g.drawLine(deltaX, deltaY, deltaX + BLOCK_WIDTH, deltaY);
				g.drawLine(deltaX - BLOCK_DEPTH, deltaY + BLOCK_DEPTH - 1,
					deltaX - BLOCK_DEPTH + BLOCK_WIDTH, deltaY + BLOCK_DEPTH - 1);
			}
			break;
		case Funhouse.SOUTH:
			{
				int push = step % 4 * BLOCK_DEPTH / 4 + 4;
				g.setColor(this.NSEdgeColor);
				g.drawLine(deltaX - push, deltaY + push,
					deltaX - push + BLOCK_WIDTH - 1, deltaY + push);
				g.setColor(this.sideColor);
				g.drawLine(deltaX - push, deltaY + push + 1,
					deltaX - push + BLOCK_WIDTH - 1, deltaY + push + 1);
				g.setColor(Color.black);
				g.drawLine(deltaX, deltaY, deltaX - BLOCK_DEPTH, deltaY + BLOCK_DEPTH);
				g.drawLine(deltaX + BLOCK_WIDTH - 1, deltaY, deltaX - BLOCK_DEPTH + BLOCK_WIDTH - 1, deltaY + BLOCK_DEPTH);
			}
			break;
		case Funhouse.WEST:
			{
				int push = (720720 - step) % 4 * BLOCK_WIDTH / 4 + 10;
				g.setColor(this.EWEdgeColor);
				g.drawLine(deltaX + push, deltaY,
					deltaX + push - BLOCK_DEPTH + 1, deltaY + BLOCK_DEPTH - 1);
				g.setColor(this.sideColor);
				g.drawLine(deltaX + push - 1, deltaY,
					deltaX + push - BLOCK_DEPTH, deltaY + BLOCK_DEPTH - 1);
				g.setColor(Color.black);
				g.drawLine(deltaX, deltaY, deltaX + BLOCK_WIDTH, deltaY);
				g.drawLine(deltaX - BLOCK_DEPTH, deltaY + BLOCK_DEPTH - 1,
					deltaX - BLOCK_DEPTH + BLOCK_WIDTH, deltaY + BLOCK_DEPTH - 1);
			}
			break;
		}
	}  // end of method drawTread
	
	/**
	 * A roofed block reports the roof altitude once y is within 15 of it. With alt1 = 0 and dAlt =
	 * 32, any y above 17 yields 32.
	 */
	public int getAlt(int y) {
		// Get altitude of block or roof at given altitude
		
		if (this.dAlt > 0 && y > this.alt2 - 15) {
			return this.alt2;
		}
		return this.alt1;

	}  // end of method getAlt

	public int getAlt(int y, int stair) {
		// Get altitude of a block at a given altitude, honouring halted stairs
		if (this.dAlt > 0 && y > this.alt2 - 15) {
			return this.alt2;
		}
		// Java masks the shift count to 5 bits, so stair 32 tests the same bit as stair 0.
		if ((this.halts & (1 << stair)) != 0) {  // Report a very high altitude
			return 10000;
		}
		return this.alt1;

	}  // end of method getAlt

	/**
	 * Each row shifts the block 44 left and 44 down. With row4 = 1 and column4 = 2: x2 = 132, y0 =
	 * 44, x1 = 88, x3 = 176, x4 = 220. y3 always equals y0. alt2 is not recomputed here, so
	 * callers update it first.
	 */
	public void makePoints() {
		// Make block points

		this.x2 = this.column4 * BLOCK_WIDTH - this.row4 * BLOCK_DEPTH;
		this.y0 = this.row4 * BLOCK_DEPTH;
		this.y1 = this.y0 - this.alt1;
		this.x1 = this.x2 - BLOCK_WIDTH / 2;
		this.x3 = this.x1 + BLOCK_WIDTH;
		this.x4 = this.x2 + BLOCK_WIDTH;
  			
		this.y2 = this.y1 + BLOCK_DEPTH;
		this.y3 = this.y1 + this.alt1;
		this.y4 = this.y2 + this.alt1;
		
		this.updateUpperColors();
		this.updateRoofColors();
	}  // end of method makePoints

	/**
	 * The flags are cleared each call, so they report a limit reached on this call. With
	 * limitStops, a block parked at a limit re-enters its branch each call and sets the flag
	 * again. An increment of 0 never moves.
	 */
	public void moveBlock() {
		// Handle automatic block motion by adjusting point altitudes
		 
		this.reachTop = false;
		this.reachBottom = false;
		
		// Check if moving and if target not yet reached
		if (this.increment > 0 && this.alt1 <= this.topLimit) {
			
			this.alt1 += this.increment;  // Move up
			
		  	// Check if past moving target
		  	if (this.alt1 >= this.topLimit) {
		  		this.alt1 = this.topLimit;
		  		if (!this.limitStops) {
		  			// Without limitStops the block bounces between bottomLimit and topLimit.
		  			this.increment = -this.increment;  // Reverse
		  		}
		  		this.reachTop = true;
		  	}
		  	
		  	this.alt2 = this.alt1 + this.dAlt;
		  	this.makePoints();
		  			  	
		} else if (this.increment < 0 && this.alt1 >= this.bottomLimit) {
			
			this.alt1 += this.increment;  // Move down
			
			// Check if past moving target
			if (this.alt1 <= this.bottomLimit) {
				this.alt1 = this.bottomLimit;
				if (!this.limitStops) {
	  				this.increment = -this.increment;  // Reverse
	  			}
	  			this.reachBottom = true;
	  		}
			
		  	this.alt2 = this.alt1 + this.dAlt;
		  	this.makePoints();

		}
		
	}  // end of method moveBlock

	public boolean overRoof(int y) {
		// See if player is landed on roof

		if (this.dAlt != 0) {  // Roofed block
			
			// Only a nonzero dAlt counts. True when the roof's front edge lies more than 144 below
			// y.
			if (this.y2 - y - this.dAlt > 144) {  // Check altitude
				return true;  // Over roof
			}
			
			return false;  // Not over roof
		}
		
		return false;  // Not over roof
	}  // end of method overRoof

	/**
	 * The limits only ever widen to include the new altitude; they never shrink.
	 */
	public void setAlt(int alt) {
		// Set altitude

		this.alt1 = alt;  // Set altitude
		this.alt2 = this.alt1 + this.dAlt;  // Set roof altitude

		// Set moving limits
		if (this.topLimit < this.alt1) {  // Move up limit
			this.topLimit = this.alt1;

		}
		if (this.bottomLimit > this.alt1) {  // Move down limit
			this.bottomLimit = this.alt1;

		}
		
		this.makePoints();

	}  // end of method setAlt

	public void setBaseColor(Color c) {
		// Set base color of block and update derived colors

		this.baseColor = c;
		
		// Derive color components
		this.red = this.baseColor.getRed() / 255.f;
		this.green = this.baseColor.getGreen() / 255.f;
		this.blue = this.baseColor.getBlue() / 255.f;
		
		this.updateUpperColors();
		this.updateSideColors();
		
	}  // end of method setBaseColor

	/**
	 * Points do not depend on dAlt, so only alt2 and the colors are refreshed.
	 */
	public void setDAlt(int alt) {
		// Set delta altitude (height of roof, if any) and update derived values

		this.dAlt = alt;  // Set delta altitude (height of roof, if any)
		this.alt2 = this.alt1 + this.dAlt;  // Set roof altitude
		
		this.updateUpperColors();
		this.updateRoofColors();
		
	}  // end of method setDAlt

	/**
	 * Picks frontSync so the frame index equals anim (mod animFrames) at the next frame boundary.
	 * Example: rate 3, step 7, 4 frames, anim 1 gives wait 2, next 3, sync 8. At step 9, (9 + 8) /
	 * 3 = 5, and 5 % 4 = 1. animFrames and rate must be positive.
	 */
	public void setFrontSync(int anim, int step) {
		// Sync front animation

		if (this.frontAnim == null) {
			this.frontSync = 0;
			return;
		}

		int frames = frontAnim.animFrames;  // Animation cycle count
		// round up to next full animation step
		int wait = this.frontRate - step % this.frontRate;
		int next = (step + wait) / this.frontRate;  // Time when next full step is taken
		// Adding frames keeps the left operand non-negative before the final %.
		this.frontSync = (frames + (anim % frames) - next % frames) % frames * this.frontRate + wait;

	}  // end of method setFrontSync

	public void setRightSync(int anim, int step) {
		// Sync right side animation

		if (this.rightAnim == null) {
			this.rightSync = 0;
			return;
		}

		int frames = this.rightAnim.animFrames;  // Animation cycle count
		// round up to next full animation step
		int wait = this.rightRate - step % this.rightRate;
		int next = (step + wait) / this.rightRate;  // Time when next full step is taken
		this.rightSync = (frames + (anim % frames) - next % frames) % frames * this.rightRate + wait;

	}  // end of method setRightSync

	public void setRoofColor(Color c) {
		// Set roof color

		this.baseRoof = c;
		this.roofRed = this.baseRoof.getRed() / 255.f;
		this.roofGreen = this.baseRoof.getGreen() / 255.f;
		this.roofBlue = this.baseRoof.getBlue() / 255.f;
		
		this.updateRoofColors();
		this.updateRoofSideColors();
		
	}  // end of method setRoofColor

	public void setShow(int sides) {
		// Set which sides are shown

		this.showUpper = (sides & SHOW_U) != 0;
		this.showFront = (sides & SHOW_F) != 0;
		this.showRight = (sides & SHOW_R) != 0;
		
	}  // end of method setShow

	public void setUpperSync(int anim, int step) {
		// Sync upper animation

		if (this.upperAnim == null) {
			this.upperSync = 0;
			return;
		}

		int frames = this.upperAnim.animFrames;  // Animation cycle count
		// round up to next full animation step
		int wait = this.upperRate - step % this.upperRate;
		int next = (step + wait) / this.upperRate;  // Time when next full step is taken
		this.upperSync = (frames + (anim % frames) - next % frames) % frames * this.upperRate + wait;

	}  // end of method setUpperSync

	/**
	 * The box is relative to (x1, y1), as the draw methods test it. It must be recomputed after an
	 * animation or its offsets change.
	 */
	public void updateExtents() {
		// Update display extents

		// Start with basic extent
		this.xMin = 0;
		// 132 = 44 of top-face slant + 88 of width, spanning x1 to x4.
		this.xMax = BLOCK_WIDTH + BLOCK_DEPTH;
	  	this.yMin = 0;
	  	this.yMax = BLOCK_DEPTH;

	    // Add upper animation, if any
		if (this.upperAnim != null) {
			if (this.upperAnim.xOff + this.upperXoff < this.xMin) {
				this.xMin = this.upperAnim.xOff + this.upperXoff;
			}
			if (this.upperAnim.xOff + this.upperAnim.width + this.upperXoff > this.xMax) {
				this.xMax = this.upperAnim.xOff + this.upperAnim.width + this.upperXoff;
			}
			if (this.upperAnim.yOff + this.upperYoff < this.yMin) {
				this.yMin = this.upperAnim.yOff + this.upperYoff;
			}
			if (this.upperAnim.yOff + this.upperAnim.height + this.upperYoff > this.yMax) {
				this.yMax = this.upperAnim.yOff + this.upperAnim.height + this.upperYoff;
			}
		}
		
	    // Add front animation, if any
		if (this.frontAnim != null) {
			if (this.frontAnim.xOff + this.frontXoff < this.xMin) {
				this.xMin = this.frontAnim.xOff + this.frontXoff;
			}
			if (this.frontAnim.xOff + this.frontAnim.width + this.frontXoff > this.xMax) {
				this.xMax = this.frontAnim.xOff + this.frontAnim.width + this.frontXoff;
			}
			if (this.frontAnim.yOff + this.frontYoff < this.yMin) {
				this.yMin = this.frontAnim.yOff + this.frontYoff;
			}
			if (this.frontAnim.yOff + this.frontAnim.height + this.frontYoff > this.yMax) {
				this.yMax = this.frontAnim.yOff + this.frontAnim.height + this.frontYoff;
			}
		}
		
	    // Add right animation, if any
		if (this.rightAnim != null) {
			if (this.rightAnim.xOff + this.rightXoff < this.xMin) {
				this.xMin = this.rightAnim.xOff + this.rightXoff;
			}
			if (this.rightAnim.xOff + this.rightAnim.width + this.rightXoff > this.xMax) {
				this.xMax = this.rightAnim.xOff + this.rightAnim.width + this.rightXoff;
			}
			if (this.rightAnim.yOff + this.rightYoff < this.yMin) {
				this.yMin = this.rightAnim.yOff + this.rightYoff;
			}
			if (this.rightAnim.yOff + this.rightAnim.height + this.rightYoff > this.yMax) {
				this.yMax = this.rightAnim.yOff + this.rightAnim.height + this.rightYoff;
			}
		}
		
	}  // end of method updateExtents

	public void updateRoofColors() {
		// Update colors derived from roof color

		if (this.dAlt > 0) {
			// Set color and shade with altitude
			float shade = 1 + this.alt2 / 64.f;
			if (shade < 0) {
				shade = 0;
			}
			if (shade > 1) {
				shade = 1;
			}
	    	this.roofColor = new Color(shade * this.roofRed, shade * this.roofGreen, shade * this.roofBlue);
	    }

	}  // end of method updateRoofColors

	public void updateRoofSideColors() {
		// Update colors derived from roof colors

		// Derive roof side colors
		this.roofSide = new Color(.3f * this.roofRed, .3f * this.roofGreen, .3f * this.roofBlue);
		this.roofFront = new Color(.5f * this.roofRed, .5f * this.roofGreen, .5f * this.roofBlue);

	}  // end of method updateRoofSideColors

	public void updateSideColors() {
		// Update colors derived from block color

		// Derive side colors
		this.sideColor = new Color(.3f * this.red, .3f * this.green, .3f * this.blue);
		this.frontColor = new Color(.5f * this.red, .5f * this.green, .5f * this.blue);

	}  // end of method updateSideColors

	public void updateUpperColors() {
		// Update colors derived from block color

		float shade = 1 + this.alt1 / 64.f;
		if (this.dAlt > 0) {
			// A roofed block's top face is drawn at half shade.
			shade /= 2;
		}

		if (shade < 0) {
			shade = 0;
		}
		if (shade > 1) {
			shade = 1;
		}

		// Derive flat upper face colors from Block color
		this.topColor = new Color(shade * this.red, shade * this.green, shade * this.blue);

		// Edge highlights are 1.2x and 1.44x the top color, capped at 1. With red 0.5 at full
		// shade: top 0.5, NS 0.6, EW 0.72.
		float nsRed = shade * this.red * 1.2f;
		if (nsRed > 1) {
			nsRed = 1;
		}
		float nsGreen = shade * this.green * 1.2f;
		if (nsGreen > 1) {
			nsGreen = 1;
		}
		float nsBlue = shade * this.blue * 1.2f;
		if (nsBlue > 1) {
			nsBlue = 1;
		}
		this.NSEdgeColor = new Color(nsRed, nsGreen, nsBlue);

		float ewRed = nsRed * 1.2f;
		if (ewRed > 1) {
			ewRed = 1;
		}
		float ewGreen = nsGreen * 1.2f;
		if (ewGreen > 1) {
			ewGreen = 1;
		}
		float ewBlue = nsBlue * 1.2f;
		if (ewBlue > 1) {
			ewBlue = 1;
		}
		this.EWEdgeColor = new Color(ewRed, ewGreen, ewBlue);
		
	}  // end of method updateUpperColors

}  // end of class FHBlock
