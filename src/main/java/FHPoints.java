import java.awt.Color;
import java.awt.Graphics;

class FHPoints {
	// Display for floating numbers

	public String text;
	public int count;
	public int x;
	public int y;
	
	// Methods
	FHPoints(int points, int time, int x, int y) {
		this.text = String.valueOf(points);
		this.count = time;
		this.x = x;
		this.y = y;
		
	}  // end of Constructor

	public void drawPoints(Graphics g, int xPan, int yPan) {
		
		// x sways 0..12 px with period 6. y drops 6 px per decrement of count, so the text rises.
		int deltaX = this.x - xPan + Math.abs(this.count % 6 - 3) * 4;
		int deltaY = this.y - yPan + this.count * 6;
		g.setColor(Color.black);
		g.drawString(this.text, deltaX + 2, deltaY + 2);
		// The shadow is drawn 2 px offset first. The color flips every two draws.
		if (this.count % 4 < 2) {
			g.setColor(Color.orange);
		} else {
			g.setColor(Color.yellow);
		}
		
		g.drawString(this.text, deltaX, deltaY);
		this.count--;
		
	}  // end of method drawPoints
	
}  // end of class FHPoints
