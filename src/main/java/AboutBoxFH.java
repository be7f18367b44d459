/*
 * Shows an about box as an AWT panel: a read-only text area, an OK button, a web button and an
 * optional logo image, all drawn over a gray panel with a 3D border. Both buttons feed one inner
 * listener, which dispatches by event source. OK hides the panel and sends an "AboutClose" action
 * event to every listener added through addActionListener. The web button opens webURL through the
 * applet context passed to setWebURL, so that call must come before the button is used.
 * setImageURL loads the logo synchronously and then repaints, and main shows the panel inside a
 * small test frame.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AboutBoxFH extends Panel {

    protected Image imgAbout;
    protected int imageY;
    protected int imageX;
    protected URL imageURL;
    protected URL webURL;
    protected Applet callingApplet;
    protected ActionListener actionListener;

    Button btnOK = new Button();
    Button btnWeb = new Button();
    /**
     * Zero rows and columns are given because the text area's size comes only from setBounds
     * below.
     */
    TextArea txtAboutText = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);

    public AboutBoxFH() {
        // With a null layout every child keeps the exact bounds set here or later through
        // setOKBounds, setTextBounds and setWebBounds.
        setLayout(null);
        setBackground(Color.lightGray);
        setSize(338, 223);
        btnOK.setLabel("OK");
        add(btnOK);
        btnOK.setForeground(Color.black);
        btnOK.setFont(new Font("SansSerif", Font.BOLD, 12));
        btnOK.setBounds(145, 170, 48, 24);
        // The web button has no label until setWebText is called.
        add(btnWeb);
        btnWeb.setForeground(Color.black);
        btnWeb.setFont(new Font("SansSerif", Font.PLAIN, 12));
        btnWeb.setBounds(75, 202, 187, 16);
        txtAboutText.setEditable(false);
        txtAboutText.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        add(txtAboutText);
        txtAboutText.setForeground(Color.black);
        txtAboutText.setFont(new Font("Dialog", Font.PLAIN, 12));
        txtAboutText.setBounds(41, 6, 290, 157);

        // Instantiate listener for events
        SymAction lSymAction = new SymAction();
        // One SymAction instance serves both buttons and picks the handler by comparing the event
        // source by identity.
        btnOK.addActionListener(lSymAction);
        btnWeb.addActionListener(lSymAction);

    }

    public void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }
    class SymAction implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent event) {
            Object object = event.getSource();
            if (object == btnOK)
            btnOK_ActionPerformed(event);
            else if (object == btnWeb)
        btnWeb_ActionPerformed(event);
        }
    }

    /**
     * Hides the panel first, then hands the event to processEvent, which ignores it and builds a
     * fresh "AboutClose" event whose source is this panel.
     */
    void btnOK_ActionPerformed(java.awt.event.ActionEvent event) {
        setVisible(false);
        processEvent(event);
    }

    /**
     * Nothing happens when no URL is set; otherwise the page opens through the applet stored
     * alongside the URL.
     */
    void btnWeb_ActionPerformed(java.awt.event.ActionEvent event) {
        if (webURL != null) {
            callingApplet.getAppletContext().showDocument(webURL);
        }
    }

    public int getImageX() {
        return imageX;
    }

    public int getImageY() {
        return imageY;
    }

    public Image getImgAbout() { return imgAbout; }

    public static void main(String args[]) {
        DriverFrame dframe = new DriverFrame();
        dframe.show();
    }

    /**
     * At the default 338x223 size, the fill covers 337x222, and the 3D rectangles sit at (1,1)
     * 335x220 and (2,2) 333x218. The black outline is drawn last, over the outer edge.
     */
    public void paint(Graphics g) {
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, getSize().width - 1, getSize().height - 1);
        // Carve out 3D area
        g.draw3DRect(1, 1, getSize().width - 3, getSize().height - 3, true);
        g.draw3DRect(2, 2, getSize().width - 5, getSize().height - 5, true);
        // Frame border
        g.setColor(Color.black);
        g.drawRect(0,0,getSize().width - 1, getSize().height - 1);
        // Paint the logo
        if (imgAbout != null) {
            // The null observer means no repaint follows a late load, which is why setImageURL
            // waits for the image first.
            g.drawImage(imgAbout, imageX, imageY, null);
        }
    }

    public void processEvent(AWTEvent e) {
        if (actionListener != null) {
            ActionEvent actionEvent =  new ActionEvent(this, 0, "AboutClose");
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void removeActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    public void setAboutText(String txtText) {
        txtAboutText.setText(txtText);
    }

    public void setImageLocation(int xImage, int yImage) {
        imageX = xImage;
        imageY = yImage;
    }

    /**
     * Flushes any previous logo and stores the new position before loading, so the position holds
     * even when the load fails.
     */
    public void setImageURL(URL dImageURL, int xImage, int yImage) {
        if (imgAbout != null) {
            imgAbout.flush();
        }
        imgAbout = null;
        imageURL = dImageURL;
        imageX = xImage;
        imageY = yImage;
        if (imageURL != null) {
            imgAbout = getToolkit().getImage(imageURL);
            if (imgAbout != null) {
                MediaTracker mt = new MediaTracker(this);
                if (mt != null) {
                    try {
                        mt.addImage(imgAbout, 0);
                        // If interrupted, the wait can end early; the error check below still
                        // runs.
                        mt.waitForAll();
                    }
                    catch (InterruptedException e) {
                        // Ignore error
                    }
                    // On a load error this returns without repainting, and imgAbout keeps the
                    // failed image.
                    if (mt.isErrorAny()) {
                        System.err.println("ErrorLoadingImage");
                        return;
                    }
                }
            }
        }
        // Also reached when the URL is null, so the repaint clears the old logo.
        repaint();
    }

    public void setImageX(int xImage) {
        imageX = xImage;
    }

    public void setImageY(int yImage) {
        imageY = yImage;
    }

    public void setImgAbout(Image newImgAbout) { imgAbout = newImgAbout; }

    public void setOKBounds(int x, int y, int width, int height) {
        btnOK.setBounds(x, y, width, height);
    }

    public void setTextBounds(int x, int y, int width, int height) {
        txtAboutText.setBounds(x, y, width, height);
    }

    public void setWebBounds(int x, int y, int width, int height) {
        btnWeb.setBounds(x, y, width, height);
    }

    public void setWebText(String webText) {
        btnWeb.setLabel(webText);
    }

    public void setWebURL(Applet callingApp, URL dWebURL) {
        callingApplet = callingApp;
        webURL = dWebURL;
    }

    public void setWebVisible(boolean vis) {
        btnWeb.setVisible(vis);
    }

    /**
     * Calls paint directly and skips the default background clear, since paint fills the whole
     * area itself.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Test frame for main: with a null layout, the about panel keeps its constructor size at the
     * frame's origin, and closing the window ends the program.
     */
    static class DriverFrame extends Frame {
        public DriverFrame() {
            this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                    System.exit(0);
                }
            });
            this.setLayout(null);
            this.setSize(400,300);
            AboutBoxFH win = new AboutBoxFH();
            this.add(win);
       }
    }
}
