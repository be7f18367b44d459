/*
 * Draws an AWT button panel with an optional image, double-buffered through an offscreen image.
 * addNotify registers the panel as its own mouse listener and removeNotify removes it; isAdded
 * guards against registering twice. Entering and leaving the panel track buttonOver, and pressing
 * sets buttonDown. Releasing the mouse clears buttonDown and sends a "pressed" ActionEvent to the
 * multicast listeners, but only if the pointer is still over the button. paint draws a flat,
 * sunken face while the button is held over it and a raised 3D face otherwise. update calls paint
 * directly, so the screen is not cleared before each repaint.
 */
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class ImgButtonFH extends Panel implements MouseListener , MouseMotionListener
{
  // Common private members
  private boolean 		isAdded = false;

  // Button defaults
  public boolean buttonDown = false;
  public boolean buttonOver = false;

  // Implementation members
  protected Image 		image;
  /**
   * Integer.MIN_VALUE on an axis means the image is centred on that axis when painted.
   */
  protected int 			imageX = Integer.MIN_VALUE;
  protected int 			imageY = Integer.MIN_VALUE;
  protected ActionListener 	actionListener;
  /**
   * Created on the first paint at the panel's size at that moment, then reused for every later
   * paint.
   */
  private Image			imgOffScr;			// Offscreen image
  private Graphics		gOffScr;			// Offscreen graphics


  public ImgButtonFH()
  {
	setLayout(null);
	setBackground(Color.lightGray);
	setSize(26, 36);
  }



  public void addActionListener(ActionListener l)
  { 
    actionListener = AWTEventMulticaster.add(actionListener, l); 
  }



  /**
   * isAdded prevents a second mouse listener registration if addNotify runs again before
   * removeNotify.
   */
  public synchronized void addNotify() {
      if (!isAdded) {
	  addMouseListener(this);
      }
      super.addNotify();
      isAdded = true;
  }



  public int getImageX()
  {
	return imageX;
  }


  public int getImageY()
  {
	return imageY;
  }

  public void mouseClicked(MouseEvent me)
  {
  }


  public void mouseDragged(MouseEvent me)
  {
  }


  public void mouseEntered(MouseEvent me)
  {
    buttonOver = true;
    repaint();

  }


  public void mouseExited(MouseEvent me)
  {
    buttonOver = false;
    repaint();
  }


  public void mouseMoved(MouseEvent me)
  {
  }


  public void mousePressed(MouseEvent me)
  {
    buttonDown = true;
    buttonOver = true;
    repaint();
  }


  public void mouseReleased(MouseEvent me)
  {
    buttonDown = false;
    repaint();
    // Leaving the panel while the button is held clears buttonOver, so a release outside fires no
    // action.
    if (buttonOver && actionListener != null)
    {
      actionListener.actionPerformed(new ActionEvent(this, 0, "pressed"));
    }
  }

public synchronized void paint(Graphics g)
{	int x = 0;
	int y = 0;

	if (gOffScr == null)
	{
		imgOffScr = createImage(getSize().width, getSize().height);
		gOffScr = imgOffScr.getGraphics();
	}

	if (buttonDown && buttonOver)
	{
		// Button is down, draw the button flat
		gOffScr.setColor(Color.lightGray);
		gOffScr.fillRect(0,0,getSize().width-1, getSize().height-1);
		gOffScr.setColor(Color.darkGray);
		gOffScr.fillRect(1,1,getSize().width-2,2);
		gOffScr.fillRect(1,1,2,getSize().height-2);
		if (image != null)
		{
			if (imageX == Integer.MIN_VALUE)
			{
				// Centring example: panel width 26 with a 20-pixel-wide image gives x = 3.
				x = (getSize().width - image.getWidth(null)) /2;
			}
			else
			{
				x = imageX;
			}

			if (imageY == Integer.MIN_VALUE)
			{
				y = (getSize().height - image.getHeight(null)) /2;
			}
			else
			{
				y = imageY;
			}
			// The image shifts one pixel right and down so it looks pressed in.
			gOffScr.drawImage(image, x+1,y+1, null);
		}
		gOffScr.setColor(Color.black);
		gOffScr.drawRect(0,0,getSize().width-1, getSize().height-1);

	}
	else
	{
		gOffScr.setColor(Color.lightGray);
		gOffScr.fillRect(0,0,getSize().width, getSize().height);
		if (image != null)
		{
			if (imageX == Integer.MIN_VALUE)
			{
				x = (getSize().width - image.getWidth(null)) /2;
			}
			else
			{
				x = imageX;
			}
			if (imageY == Integer.MIN_VALUE)
			{
				y = (getSize().height - image.getHeight(null)) /2;
			}
			else
			{
				y = imageY;
			}
			gOffScr.drawImage(image, x,y, null);
		}
		gOffScr.draw3DRect(1,1,getSize().width-3, getSize().height-3, true);
		gOffScr.setColor(Color.black);
		gOffScr.drawRect(0,0,getSize().width-1, getSize().height-1);
	}
	g.drawImage(imgOffScr,0,0,null);
}



  public void removeActionListener(ActionListener l)
  { 
    actionListener = AWTEventMulticaster.remove(actionListener, l); 
  }



  public synchronized void removeNotify() {
      if (isAdded) {
	  removeMouseListener(this);
      }
    super.removeNotify();
    isAdded = false;
  }



  public void setButtonImage(Image img)
  {
	image = img;
  }

  public void setImageLocation(int x, int y)
  {
	imageX = x;
    imageY = y;
  }


  public void setImageX(int x)
  {
	imageX = x;
  }

  public void setImageY(int y)
  {
	imageY = y;

  }

  /**
   * Paints straight over the old contents; the full offscreen copy in paint covers every pixel, so
   * no clear is needed.
   */
  public void update(Graphics g)
  {
	paint(g);
  }

}
