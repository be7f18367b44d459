import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;

class FHAnim {
    public Image img;  // all of animation sequence on one line
    public int width, height, xOff, yOff;	// frame sizes
    public boolean animRev = false;
    public int animFrames;
    
    public FHAnim (Image animImage, int w, int h, int dx, int dy) {
		img = animImage;
		width = w; height = h;
		xOff = dx; yOff = dy;
		if (img != null)
		    animFrames = Math.max (1, img.getWidth(null)/width);
	}

    public void drawAnim (Graphics g, int x, int y, int initialFrame) {
	// beware, int % int preserves sign (-) in any quotient
	if (animFrames > 0) {
	    Shape oldClip = g.getClip();
	    // Clip to one frame so only it shows.
	    g.setClip(x+xOff, y+yOff, width, height);
	    int frameOffset = width*(initialFrame%animFrames);
	    g.drawImage(img, x+xOff-frameOffset, y+yOff, null);
	    g.setClip(oldClip);
	}
    }
}
