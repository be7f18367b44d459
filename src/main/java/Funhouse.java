import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

// ======================================================================================
public class Funhouse extends Applet implements Runnable {
   // Constants:
   public static final int WINDOW_WIDTH = 320, WINDOW_HEIGHT = 220; // Window dimensions
   public static final int WINDOW_XOFF = 30, WINDOW_YOFF = 30;      // Window offset

   public static final int GADGETS_HEIGHT = 32;
   
   public static final int MAX_UP = 15;                  // Maximum climbing distance (per move)
   public static final int MAX_DOWN = 900;               // Maximum fall altitude
   public static final int MAX_FALL = 40;                // Maximum fall velocity
   
   public static final int SPARK_WIDTH = 58;             // Sparky sprite info
   public static final int SPARK_HEIGHT = 72;
   public static final int SPARK_XOFF = 136;
   public static final int SPARK_YOFF = 90;
   
   public static final int LEVEL_INFO = 1;  // Codes for info sections in level files
   public static final int COLOR_INFO = 2;
   public static final int COUNTER_INFO = 3;
   public static final int ANIM_INFO = 4;
   public static final int SOUND_INFO = 5;
   public static final int PROGRAM_INFO = 6;
   public static final int CELL_INFO = 7;
   public static final int INIT_INFO = 8;
   public static final int START_INFO = 9;
   public static final int COMMENT_INFO = 10;
   
   private static final int DELAY = 110;                 // Delay between timer ticks
   
   private static final int STAY = -1;                   // Common walking states
   private static final int JUMP = -2;
   private static final int BOUNCE = -3;
   private static final int WALK = -4;
   private static final int NONE = -5;
   private static final int SLIDE = -6;
   public static final int NOSLIDE = -7;
   
   public static final int NORTH = 0;                    // Sparky's directions
   public static final int EAST = 1;
   public static final int SOUTH = 2;
   public static final int WEST = 3;
   
   /**
    * Indexed by sparkyPos (0 to 3). Position 2, used when standing, shows frame 1.
    */
   private static final int[] STEP_PIC = { 1, 0, 1, 2 }; // Animate Sparky's walk
   
   private static final int MAX_GADGETS = 10;            // Number of gadgets supported
   
   // Keywords:
   public static final int ALTITUDE = 1;
   public static final int BOTTOM_LIMIT = 2;
   public static final int COLOR = 3;
   public static final int DELTA = 4;
   public static final int ENABLE = 5;
   public static final int FRONT_IMG = 6;
   public static final int GADGET = 7;
   public static final int HALTS = 8;
   public static final int INCREMENT = 9;
   public static final int ADJUST_SCORE = 10;
   public static final int KICK = 11;
   public static final int LIMIT_STOPS = 12;
   public static final int MOVE = 13;
   public static final int NEXT_LEVEL = 14;
   public static final int OVERPASS = 15;
   public static final int PUSHES = 16;
   public static final int QUIT_MOVE = 17;
   public static final int RIGHT_IMG = 18;
   public static final int SET_COUNT = 19;
   public static final int TOP_LIMIT = 20;
   public static final int UPPER_IMG = 21;
   public static final int VISIBLE = 22;
   public static final int WITH_CELL = 23;
   public static final int WITH_TARGET = 123;
   public static final int SOUND_FX = 24;
   public static final int YANK_FORWARD = 25;
   public static final int ZENITH_COLOR = 26;
   
   // Conditions (as compact string):
   public static final String CONDITIONS = "ITBNSEWAnsewaMCLGRH";
   
   public static final int ALWAYS = -1;                  // Rule conditions
   public static final int INIT = 0;
   public static final int REACH_TOP = 1;
   public static final int REACH_BOTTOM = 2;
   public static final int ARRIVE_NORTH = 3;
   public static final int ARRIVE_SOUTH = 4;
   public static final int ARRIVE_EAST = 5;
   public static final int ARRIVE_WEST = 6;
   public static final int ARRIVE_ANY = 7;
   public static final int LEAVE_NORTH = 8;
   public static final int LEAVE_SOUTH = 9;
   public static final int LEAVE_EAST = 10;
   public static final int LEAVE_WEST = 11;
   public static final int LEAVE_ANY = 12;
   public static final int MOVES_ANY = 13;
   public static final int COUNT_EQ = 14;
   public static final int COUNT_LT = 15;
   public static final int COUNT_GT = 16;
   public static final int RANDOM_LT = 17;
   public static final int HIT_ANY = 18;
   public static final int HIT_NORTH = 118;
   public static final int HIT_SOUTH = 119;
   public static final int HIT_EAST = 120;
   public static final int HIT_WEST = 121;
   
   // Valuable colors:
   public static final Color GOLD = new Color(0xFFCC00);
   public static final Color RED_FLAG = new Color(0xCC3333);
   public static final Color BLUE_FLAG = new Color(0x3333CC);
   public static final Color CYAN_EDGE = new Color(0x339999);
   public static final Color RED_EDGE = RED_FLAG.brighter();
   public static final Color BLUE_EDGE = BLUE_FLAG.brighter();
   public static final Color CYAN_SHADOW = CYAN_EDGE.darker();
   
   private int worldRows4 = 12; // World geometry
   private int worldCols4 = 12;
   private int worldCells = worldRows4 * worldCols4;
   /**
    * Each block spans four positions per axis, so the default 12 by 12 blocks give 144 cells and
    * 48 by 48 positions.
    */
   private int worldRows = worldRows4 * 4;
   private int worldCols = worldCols4 * 4;
   
   private long restartTime;
   private boolean running = false; // Thread control
   private boolean paused = false;
   private boolean doPause = false;
   private boolean ready = false;
   private Thread ticker;
   
   private Image imgOffScr, imgGadgets; // Off-screen images
   private Graphics gOffScr, gGadgets;
   private Image imgSparky, imgFrame, imgFrame2, imgLogoC, imgMPLogo, imgAbout;
   private MyAudioClip silence;
   
   private int cornerX, cornerY; // Map view position
   private int sparkyDir = SOUTH, slideDir = NONE, sparkyRow = 2, sparkyCol = 2, // Sparky info
       sparkyPos, sparkyAlt, sparkyCell, lastSparkyCell;
   private boolean bounced = false;
   private int hitCell = -1, sparkyCommand = STAY, pushes = NOSLIDE,
       mx, my; // Mouse position
   private boolean oneStep = false, oneSlide = false, mouseDown = false,
       sound = false, bgPlaying = false, message = false;    
   private String levelName = "", sMessage = "";

   private int phase, actionCell, targetCell, startScore, score, newLevel, newScore;
   private MediaTracker tracker;
   private Font pointsFont;
   private int loadMe = -1, currentLevel;
   private boolean restart = false, canMove = true, keyDown = false;
   private Font font1 = new Font("SansSerif", Font.BOLD, 20);
   private FontMetrics fontInfo1 = getFontMetrics(font1);
   
   private MyRandom rand = new MyRandom();
   private int randNum;
   public static int randID;
   
   // Colors:
   public Color backWall = Color.lightGray, leftWall = Color.darkGray;

   // Object lists:
   private Vector levelTokens, inits, progs, colors, images, anims,
       sounds, clips, starts, counters, points; // Dynamic lists
   private FHGadget[] gadgets = new FHGadget[MAX_GADGETS]; // Less dynamic array
   private Hashtable hashColors, hashAnims, hashImages,
       hashSounds, hashClips, hashInits, hashProgs, hashCounters; // Hash tables

   // Arrays:
   private FHBlock[] blocks;

   private boolean onWindows = true; // Running on a Windows platform?

   //======================================================================================
   /**
    *  Handle key pressed events.
    *
    * @param  event  Corresponding event
    */
   void Funhouse_KeyPressed(KeyEvent event) {
      // Holding a key sends one command and ignores auto-repeat until release. Any key, even an
      // unmapped one, sets the latch.
      if (!keyDown) {
         switch (event.getKeyCode()) {
            case KeyEvent.VK_LEFT:  case KeyEvent.VK_J:
               sparkyCommand = WEST;
               break;
            case KeyEvent.VK_UP:    case KeyEvent.VK_I:
               sparkyCommand = NORTH;
               break;
            case KeyEvent.VK_RIGHT: case KeyEvent.VK_L:
               sparkyCommand = EAST;
               break;
            case KeyEvent.VK_DOWN: case KeyEvent.VK_K:
               sparkyCommand = SOUTH;
               break;
         }
         keyDown = true;
      }
   }

   //======================================================================================
   /**
    *  Handle key released events. Stops Sparky when released.
    *
    * @param  event  Corresponding event
    */
   void Funhouse_KeyReleased(KeyEvent event) {
      // On ordinary ground the command is left in place so moveSparky still sees it. Stopping
      // happens there once Sparky is centred.
      if (pushes != NOSLIDE) sparkyCommand = STAY;
      keyDown = false;
   }

   //======================================================================================
   /**
    *  Handle mouse pressed events. Sets direction that Sparky walks.
    *
    * @param  event  Corresponding event
    */
   synchronized void Funhouse_MousePressed(MouseEvent event) {
      int dx, alt;
      double angle;
      mx = event.getX() - WINDOW_XOFF;
      my = event.getY() - WINDOW_YOFF;
      mouseDown = true;
      if (mx >= 0 && mx <= WINDOW_WIDTH && my >= 0 && my <= WINDOW_HEIGHT) {
         // dx is measured from the middle of Sparky's sprite.
         dx = SPARK_XOFF + SPARK_WIDTH / 2 - mx;
         // Altitude is clamped at -50 so that during a deep fall the reference point stays near
         // the visible sprite.
         alt = sparkyAlt; if (alt < -50) alt = -50;
         // Angle is measured with up as positive y. A click straight right of Sparky gives 0
         // (EAST), and one straight above gives PI/2 (NORTH).
         angle = Math.atan2(150 - alt - my, -dx);
         // The four 90-degree sectors are rotated by PI/8 to follow the diagonal grid: SOUTH runs
         // from -7PI/8 to -3PI/8, EAST to PI/8, NORTH to 5PI/8, and WEST is the rest.
         if (angle > -Math.PI * 7.0 / 8.0 && angle <= -Math.PI * 3.0 / 8.0)
            sparkyCommand = SOUTH;
         else if (angle > -Math.PI * 3.0 / 8.0 && angle <= Math.PI / 8.0)
            sparkyCommand = EAST;
         else if (angle > Math.PI / 8.0 && angle <= Math.PI * 5.0 / 8.0)
            sparkyCommand = NORTH;
         else sparkyCommand = WEST;
      }
      resetFocus();
   }

   //======================================================================================
   /**
    *  Handle mouse press released events. Stops Sparky when released.
    *
    * @param  event  Corresponding event
    */
   synchronized void Funhouse_MouseReleased(MouseEvent event) {
      mouseDown = false;
      if (pushes != NOSLIDE) sparkyCommand = STAY;
   }

   //======================================================================================
   /**
    *  Add animation info to the list.
    *
    * @param  name  Animation name
    * @param  fileName  .GIF file name with image
    * @param  x1,y1  Top-left pixel of first frame
    * @param  fw,fh  Frame width and height
    */
   private void addAnimInfo (String name, String fileName, int x1, int y1, int fw, int fh) {
      Image img;
      int num, index = anims.size();
      
      // Animations sharing one image file share one Image and one index.
      if (hashImages.containsKey(fileName)) { // Have image already
         num = ((Integer) hashImages.get(fileName)).intValue();
      } else { // Load image
         num = images.size();
         if ((img = getImage(getCodeBase(), fileName)) != null) {
            tracker.addImage(img, 0);
            images.addElement(img);
         }
         hashImages.put (fileName, new Integer(num));
      }
      // Blocks until every image queued so far has loaded, so each animation entry waits for its
      // picture.
      try {tracker.waitForAll();} catch (InterruptedException ie) {}
      anims.addElement(new FHAnim(((Image)images.elementAt(num)),
                              fw, fh, x1, y1));
      hashAnims.put (name, new Integer(index));
   }

   //======================================================================================
   /**
    *  Add cell info to the list.
    *
    * @param  name  Init program name
    * @param  cellNum  Cell number to initialize
    */
   private void addCellInfo (String name, int cellNum) {
      Object initObj;
      int num;
      FHProg initProg;
      
      // Unknown init names are ignored and the cell keeps its default block.
      if ((initObj = hashInits.get(name)) != null) {
         // Init actions write to the cell being filled, not to Sparky's cell.
         actionCell = targetCell = cellNum;
         num = ((Integer) initObj).intValue();
         initProg = (FHProg) inits.elementAt(num);
         for (num = 0; num < initProg.rules.size(); num++) // Step through rules
            doAction ((FHRule) initProg.rules.elementAt(num));
      }
   }

   //======================================================================================
   /**
    *  Add color info to the list.
    *
    * @param  name  Color name
    * @param  r,g,b  Color values
    */
   private void addColorInfo (String name, int r, int g, int b) {
      int index = colors.size();
      
      colors.addElement(new Color(r, g, b));
      hashColors.put (name, new Integer(index));
   }

   //======================================================================================
   /**
    *  Add counter info to the list.
    *
    * @param  name  Counter name
    * @param  init,delta  Start count and delta values
    */
   private void addCounterInfo (String name, int init, int delta) {
      int index = counters.size();
      
      counters.addElement(new FHCounter (init, delta));
      hashCounters.put (name, new Integer(index));
   }

   //======================================================================================
   /**
    *  Add init info into the list.
    *
    * @param  name  Initialization program
    */
   private void addInitInfo(String name, String text) {
      int index = inits.size();
      
      inits.addElement(new FHProg (text, true, this));
      hashInits.put (name, new Integer(index));
   }

   //======================================================================================
   /**
    *  Add points for a block to the list.
    *
    * @param  num  Number of points
    * @param  cell  Corresponding cell number
    */
   public void addPoints (int num, int cell) {
      int x, y;

      // Points for a cell outside the level change neither the score nor the display.
      if (cell >= 0 && cell < blocks.length) {
         score += num;
         x = blocks[cell].x1 + 20;
         y = blocks[cell].y1 - 80;
         points.addElement(new FHPoints(num, 12, x, y));
         updateScore();
      }
   }

   //======================================================================================
   /**
    *  Add program info to the list.
    *
    * @param  name  Program name
    * @param  flag  "E" if enabled at start
    * @param  text  Program string
    */
   private void addProgInfo(String name, String flag, String text) {
      Integer progObj;
      int index;
      boolean enabled = flag.equals("E");

      // The name may already hold a slot reserved by getProgNum, in which case that slot is
      // replaced rather than appended.
      progObj = (Integer)hashProgs.get(name);
      if (progObj == null) {
         index = progs.size();
         // The name is registered before the program is built, so any lookup of it in the meantime
         // returns this slot instead of appending another.
         progs.addElement(""); // Placeholder
         hashProgs.put (name, new Integer(index));
         progs.setElementAt(new FHProg (text, enabled, this), index); // Actual program
      } else {
         index = progObj.intValue();
         progs.setElementAt(new FHProg(text, enabled, this), index);
      }
   }

   //======================================================================================
   /**
    *  Add sound info to the list.
    *
    * @param name   Sound name
    * @param fileName   .AU file name with sound (or "-" for none)
    */
   private void addSoundInfo(String name, String fileName) {
      MyAudioClip clip;
      int num, index = sounds.size();
      
      // Clips are shared by file name, so several sound names can point at one clip.
      if (hashClips.containsKey(fileName)) { // Have clip already
         num = ((Integer) hashClips.get(fileName)).intValue();
      } else { // Load clip
         num = clips.size();
         if ((clip = loadClip(fileName)) != null)
            clips.addElement(clip);
         hashClips.put (fileName, new Integer(num));
      }
      sounds.addElement(clips.elementAt(num));
      hashSounds.put (name, new Integer(index));
   }

   //======================================================================================
   /**
    *  Add start info to the list.
    *
    * @param  text  Start program string
    */
   private void addStartInfo(String text) {
      starts.addElement(new FHProg (text, true, this));
   }

   //======================================================================================
   /**
    * Return maximum altitude of cells surrounding cell (r, c).
    *
    * @param r,c   World cell
    * @param alt   Old altitude
    * @return   Highest altitude of surrounding cells, and around corners
    */
   private int altMax(int row, int col, int alt) {
      // The 10000 returned for positions outside the world always exceeds MAX_UP, so walking off
      // the map is refused.
      int result = 10000, altMax = -10000, altLeft = -10000, num;

      // Rows and columns here are positions, four per block. A position on a block's first row or
      // column also counts the block to the north or west, so standing on an edge takes the higher
      // of the two.
      if (row >= 0 && row < worldRows && col >= 0 && col < worldCols) {
         num = cellNum(row, col);
         // Sparky's own block is queried without his direction, and other blocks with it.
         if (num != sparkyCell) result = blocks[num].getAlt(alt, sparkyDir);
         else result = blocks[num].getAlt(alt);
         if (row % 4 == 0 && row > 0) {
            if (num - worldCols4 != sparkyCell) altMax = blocks[num - worldCols4].getAlt(alt, sparkyDir);
            else altMax = blocks[num - worldCols4].getAlt(alt);
         }
         if (col % 4 == 0 && col > 0) {
            if (num - 1 != sparkyCell) altLeft = blocks[num - 1].getAlt(alt, sparkyDir);
            else altLeft = blocks[num - 1].getAlt(alt);
         }
         if (altMax > result) result = altMax;
         if (altLeft > result) result = altLeft;
      }
      return result;
   }

   //======================================================================================
   /**
    * Return maximum altitude of cells surrounding cell (r, c).
    *
    * @param r,c   World cell
    * @param alt   Old altitude
    * @return   Highest altitude of surrounding cells, and around corners
    */
   private int altMax2(int row, int col, int alt) {
      int result = 10000, altMax = -10000, altLeft = -10000, num;

      if (row >= 0 && row < worldRows && col >= 0 && col < worldCols) {
         num = cellNum(row, col);
         result = blocks[num].getAlt(alt);
         // On a pushing block only that block's own height counts, without the edge neighbours.
         if (pushes == NOSLIDE) {
            if (row % 4 == 0 && row > 0) altMax = blocks[num - worldCols4].getAlt(alt);
            if (col % 4 == 0 && col > 0) altLeft = blocks[num - 1].getAlt(alt);
            if (altMax > result) result = altMax;
            if (altLeft > result) result = altLeft;
         }
      }
      return result;
   }

   //======================================================================================
   /**
    * Return minimum altitude of cells surrounding cell (r, c).
    *
    * @param r,c   World cell
    * @param alt   Old altitude
    * @return   Lowest altitude of surrounding cells, and around corners
    */
   private int altMin(int row, int col, int alt) {
      // The -10000 returned outside the world exceeds MAX_DOWN from any normal altitude, so the
      // world edge also blocks on this test.
      int result = -10000, altMax = 10000, altLeft = 10000, num;

      if (row >= 0 && row < worldRows && col >= 0 && col < worldCols) {
         num = cellNum(row, col);
         if (num != sparkyCell) result = blocks[num].getAlt(alt, sparkyDir);
         else result = blocks[num].getAlt(alt);
         if (row % 4 == 0 && row > 0) {
            if (num - worldCols4 != sparkyCell) altMax = blocks[num - worldCols4].getAlt(alt, sparkyDir);
            else altMax = blocks[num - worldCols4].getAlt(alt);
         }
         if (col % 4 == 0 && col > 0) {
            if (num - 1 != sparkyCell) altLeft = blocks[num - 1].getAlt(alt, sparkyDir);
            else altLeft = blocks[num - 1].getAlt(alt);
         }
         if (altMax < result) result = altMax;
         if (altLeft < result) result = altLeft;
      }
      return result;
   }

   //======================================================================================
   /**
    *  Handle About event for the game. Starts the dialog.
    *
    * @param  event  Corresponding event
    */
   void btnAbout_actionPerformed(ActionEvent event) {
      paused = true;
      controlsEnabled(false);
      pnlAbout.setVisible(true);
   }

   //======================================================================================
   /**
    *  Handle Load Level event for the game. Checks code and if OK loads level.
    *
    * @param  event  Corresponding event
    */
   void btnLoad_ActionPerformed(ActionEvent event) {
      checkLoad();
      resetFocus();
   }

   //======================================================================================
   /**
    *  Handle the OK button of a message.
    *
    * @param  event  Corresponding event
    */
   void btnOK_ActionPerformed(ActionEvent event) {
      message = false;
      controlsEnabled(true);
      btnOK.setVisible(false);
      paused = false;
      resetFocus();
   }

   //======================================================================================
   /**
    * Handle Start Level event for the game. Starts a new game at beginning of current level.
    *
    * @param event   Corresponding event
    */
   void btnStart_ActionPerformed(ActionEvent event) {
      restart = true;
      resetFocus();
   }

   //======================================================================================
   /**
    * Return number of a given cell.
    *
    * @param r,c   Cell row and column
    */
   private int cellNum(int row, int col) {
      // Converts position to block: row 10, column 6 in a 12-column world gives 12 * 2 + 1 = 25.
      return worldCols4 * (row / 4) + (col / 4);
   }

   //======================================================================================
   /*
    * Check level code and, if valid, remember its level and score.
    *
    * @param levelCode   Code to check
    * @return valid?
    */
   private boolean checkCode(String levelCode) {
      try { // Turn String into integer
         // Codes are base 36, and parseInt accepts either letter case. The low 17 bits hold score
         // / 10. Input that overflows an int or has a stray character throws and lands in the
         // catch below as invalid.
         int val = Integer.parseInt(levelCode, 36), score = val & 0x1FFFF;
         // Bits 17 to 22 hold the level, so only levels 0 to 63 survive the round trip.
         int level = (val >> 17) & 0x3F;
         // Everything above bit 22 must equal a check byte built from the score and level fields.
         // Any mismatch, including extra high bits, rejects the code.
         if ((val >> 23) == ((0x57 ^ ((score & 0x1FF) ^ level ^ (score >> 8)))
            & 0xFF)) {
            newLevel = level;
            // The code stores tenths, so the restored score always ends in 0.
            newScore = score * 10;
            return true;
         }
      } catch (Exception e) {} // Ignore invalid code
      return false;
   }

   //======================================================================================
   /**
    * Load level code from the text field...
    */
   private void checkLoad() {
      String levCode = txtLevelCode.getText().trim();
      if (!levCode.equals("")) {
         if (checkCode(levCode)) {
            score = newScore;
            loadMe = newLevel;
         } else {
            sMessage = "\nInvalid Level Code: \n" + levCode;
            message = true; doPause = true; controlsEnabled(false); btnOK.setVisible(true);
         }
      }
      txtLevelCode.setText("");
   }

   //======================================================================================
   /**
    * Start/stop play background music clip based on its state.
    *
    * @param event   Corresponding event (ignored)
    */
   void chkSound_ItemStateChanged (ItemEvent event) {
      sound = chkSound.getState();
      if (sound) {
         if (onWindows) { // On Windows platform?
            try {
               silence.clip.loop();
               bgPlaying = true;
            } catch (Exception e) {}
         }
         for (int c = 0; c < clips.size(); c++)
            ((MyAudioClip) clips.elementAt(c)).downLoad(); // Download all sound clips
      } else {
         if (onWindows) {
            silence.clip.stop();
            bgPlaying = false;
         }
      }
      resetFocus();
   }      

   //======================================================================================
   /**
    * Set controls enabled/disabled.
    *
    * @param enable      New enabled value
    */
   private void controlsEnabled (boolean enable) {
      // The OK button appears only while a message is up, and Restart stays disabled during it.
      btnOK.setVisible(enable && message);
      btnAbout.setEnabled(enable);
      btnStart.setEnabled(enable && !message);
      btnLoad.setEnabled(enable);
      chkSound.setEnabled(enable);
      txtLevelCode.setEnabled(enable);
   }

   //======================================================================================
   /**
    * Perform a single rule action.
    *
    * @param action   Action to perform
    */
   private void doAction(FHRule action) {
      FHProg progPtr;
      int ival; // Temp value

      switch (action.action) {
         case ALTITUDE:
            blocks[targetCell].setAlt(val(action.arg1));
            break;
         case BOTTOM_LIMIT:
            blocks[targetCell].bottomLimit = val(action.arg1);
            break;
         case COLOR:
            blocks[targetCell].setBaseColor((Color)colors.elementAt(action.arg1));
            break;
         case DELTA:
            ((FHCounter)counters.elementAt(action.arg1)).delta = val(action.arg2);
            break;
         case ENABLE:
            if (action.arg1 < 0 || action.arg1 >= progs.size()) break; // Not in list...
            progPtr = (FHProg)progs.elementAt(action.arg1);
            // 0 turns the program off now and from next tick on, and 1 turns it on for both. 2
            // leaves this tick alone and turns it off afterwards, and 3 leaves this tick alone and
            // turns it on afterwards.
            switch (val(action.arg2)) {
               case 0: // Disabled and won't execute
                  progPtr.enabled = false;
                  progPtr.nextEnabled = false;
                  break;
               case 1: // Enabled and executes
                  progPtr.enabled = true;
                  progPtr.nextEnabled = true;
                  break;
               case 2: // Enabled this frame only
                  progPtr.nextEnabled = false;
                  break;
               case 3: // Enabled next frame only
                  progPtr.nextEnabled = true;
                  break;
         }
         break;
      case FRONT_IMG:
         switch (action.arg1) {
            case FHProg.IMG_NAME: // Set frame image...
               // A negative animation index clears the image. Each change recomputes the block's
               // extents so drawing uses the new size.
               if (action.arg2 >= 0) blocks[targetCell].frontAnim = (FHAnim)anims.elementAt(action.arg2);
               else blocks[targetCell].frontAnim = null;
               blocks[targetCell].updateExtents();
               break;
            case FHProg.IMG_RATE: // Set animation time...
               ival = val(action.arg2);
               // The rate is kept only when an animation is present and the value is at least 1.
               if (blocks[targetCell].frontAnim != null && ival >= 1) blocks[targetCell].frontRate = ival;
               break;
            case FHProg.IMG_XOFF: // Set x offset...
               blocks[targetCell].frontXoff = val(action.arg2);
               blocks[targetCell].updateExtents();
               break;
            case FHProg.IMG_YOFF: // Set y offset...
               blocks[targetCell].frontYoff = val(action.arg2);
               blocks[targetCell].updateExtents();
               break;
            case FHProg.IMG_SYNC: // Set sync...
               blocks[targetCell].setFrontSync(val(action.arg2), phase);
               break;
         }
         break;
      case GADGET:
         ival = val(action.arg1);
         if (ival < 0 || ival >= MAX_GADGETS) break; // Not in list...
         if (action.arg2 >= 0) gadgets[ival].anim = (FHAnim)anims.elementAt(action.arg2);
         else gadgets[ival].anim = null;
         // rate must stay at least 1, because paintScreen divides phase by it.
         if (val(action.arg3) > 0) gadgets[ival].rate = val(action.arg3);
         else gadgets[ival].rate = 1;
         break;
      case HALTS:
         blocks[targetCell].halts = val(action.arg1);
         break;
      case INCREMENT:
         blocks[targetCell].increment = val(action.arg1);
         break;
      case ADJUST_SCORE:
         addPoints (val(action.arg1), targetCell);
         break;
      case KICK:
         FHCounter kickCount = (FHCounter)counters.elementAt(action.arg1);
         kickCount.count += val(action.arg2);
         break;
      case LIMIT_STOPS:
         blocks[targetCell].limitStops = val(action.arg1) != 0;
         break;
      case MOVE:
         // The cell is placed at its block centre: in a 12-column world, cell 25 gives row 2 * 4 +
         // 2 = 10 and column 1 * 4 + 2 = 6. Altitude snaps straight to the ground there.
         sparkyCell = val(action.arg1);
         sparkyRow = (sparkyCell / worldCols4) * 4 + 2;
         sparkyCol = (sparkyCell % worldCols4) * 4 + 2;
         sparkyAlt = altMax2(sparkyRow, sparkyCol, sparkyAlt);
         updateCorners();
         break;
      case NEXT_LEVEL:
         loadMe = val(action.arg1);
         break;
      case OVERPASS:
         blocks[targetCell].setDAlt(val(action.arg1));
         break;
      case PUSHES:
         blocks[targetCell].pushes = val(action.arg1);
         break;
      case QUIT_MOVE:
         // A nonzero argument freezes Sparky and recentres him on his block. An argument of 0 lets
         // him move again.
         canMove = val(action.arg1) == 0;
         if (!canMove) { // Stop sparky here
            sparkyRow = (sparkyCell / worldCols4) * 4 + 2;
            sparkyCol = (sparkyCell % worldCols4) * 4 + 2;
            sparkyAlt = altMax2(sparkyRow, sparkyCol, sparkyAlt);
            updateCorners();
         }
         break;
      case RIGHT_IMG:
         switch (action.arg1) {
            case FHProg.IMG_NAME: // Set frame image...
               if (action.arg2 >= 0) blocks[targetCell].rightAnim = (FHAnim)anims.elementAt(action.arg2);
               else blocks[targetCell].rightAnim = null;
               blocks[targetCell].updateExtents();
               break;
            case FHProg.IMG_RATE: // Set animation time...
               ival = val(action.arg2);
               if (blocks[targetCell].rightAnim != null && ival >= 1) blocks[targetCell].rightRate = ival;
               break;
            case FHProg.IMG_XOFF: // Set x offset...
               blocks[targetCell].rightXoff = val(action.arg2);
               blocks[targetCell].updateExtents();
               break;
            case FHProg.IMG_YOFF: // Set y offset...
               blocks[targetCell].rightYoff = val(action.arg2);
               blocks[targetCell].updateExtents();
               break;
            case FHProg.IMG_SYNC: // Set sync...
               blocks[targetCell].setRightSync(val(action.arg2), phase);
               break;
         }
         break;
      case SET_COUNT:
         FHCounter setCount = (FHCounter)counters.elementAt(action.arg1);
         setCount.count = val(action.arg2);
         break;
      case TOP_LIMIT:
         blocks[targetCell].topLimit = val(action.arg1);
         break;
      case UPPER_IMG:
         switch (action.arg1) {
            case FHProg.IMG_NAME: // Set frame image...
               if (action.arg2 >= 0) blocks[targetCell].upperAnim = (FHAnim)anims.elementAt(action.arg2);
               else blocks[targetCell].upperAnim = null;
               blocks[targetCell].updateExtents();
               break;
            case FHProg.IMG_RATE: // Set animation time...
               ival = val(action.arg2);
               if (blocks[targetCell].upperAnim != null && ival >= 1) blocks[targetCell].upperRate = ival;
               break;
            case FHProg.IMG_XOFF: // Set x offset...
               blocks[targetCell].upperXoff = val(action.arg2);
               blocks[targetCell].updateExtents();
               break;
            case FHProg.IMG_YOFF: // Set y offset...
               blocks[targetCell].upperYoff = val(action.arg2);
               blocks[targetCell].updateExtents();
               break;
            case FHProg.IMG_SYNC: // Set sync...
               blocks[targetCell].setUpperSync(val(action.arg2), phase);
               break;
         }
         break;
      case VISIBLE:
         blocks[targetCell].setShow(val(action.arg1));
         break;
      case WITH_CELL:
         // STAY (-1) selects Sparky's cell, and getCellNum returns -1 for "S". JUMP (-2), from
         // "H", selects the bumped cell only if there was a bump this tick; otherwise actionCell
         // is left unchanged.
         if (action.arg1 >= 0) actionCell = action.arg1;
         else if (action.arg1 == STAY) actionCell = sparkyCell;
         else if (action.arg1 == JUMP && hitCell >= 0) actionCell = hitCell;        
         // WITH_CELL moves both the tested cell and the written cell, whereas WITH_TARGET below
         // moves only the written one.
         targetCell = actionCell;
         break;
      case WITH_TARGET:
         if (action.arg1 >= 0) targetCell = action.arg1;
         else if (action.arg1 == STAY) targetCell = sparkyCell;
         else if (action.arg1 == JUMP && hitCell >= 0) targetCell = hitCell;
         break;
      case SOUND_FX:
         // Effects play only while the Sound box is checked. Playback errors are swallowed so a
         // missing clip never stops the tick.
         if (action.arg1 >= 0 && sound)
         try {
            ((MyAudioClip) sounds.elementAt(action.arg1)).clip.play();
         } catch (Exception e) {}
         break;
      case YANK_FORWARD:
         blocks[targetCell].postBits = val(action.arg1);
         break;
      case ZENITH_COLOR:
         blocks[targetCell].setRoofColor((Color)colors.elementAt(action.arg1));
         break;      
      }
   }
   
   //======================================================================================
   /**
    * Draw the window border.
    *
    * @param g   Graphics context
    */
   public void drawBorder(Graphics g) {
      int[] x = new int[3], y = new int[3];
      int c;

      g.setColor(CYAN_EDGE);
      g.fillRect(0, WINDOW_YOFF, WINDOW_XOFF - 3, 266);
      g.fillRect(WINDOW_WIDTH + WINDOW_XOFF + 3, WINDOW_YOFF, WINDOW_XOFF - 3, 266);
      g.fillRect(WINDOW_XOFF, 0, 99, WINDOW_YOFF - 3);
      g.fillRect(WINDOW_XOFF + WINDOW_WIDTH - 99, 0, 99, WINDOW_YOFF - 3);
      g.setColor (GOLD);
      g.drawRect(WINDOW_XOFF - 3, WINDOW_YOFF - 3,
                  WINDOW_WIDTH + 5, WINDOW_HEIGHT + 5);
      g.drawRect(WINDOW_XOFF - 2, WINDOW_YOFF - 2,
                  WINDOW_WIDTH + 3, WINDOW_HEIGHT + 3);

      // Draw color striping:
      // Left side: top corner:
      x[0] = x[2] = 0;  x[1] = WINDOW_XOFF;
      c = WINDOW_YOFF; y[0] = c; y[1] = c + 11; y[2] = c + 22;
      // Twelve 22-pixel stripes cover 264 pixels, matching the 266-high side panels.
      for (int n = 0; n < 12; n++) {
         if ((n % 2) == 0) g.setColor (BLUE_FLAG); else g.setColor (RED_FLAG);
         g.fillPolygon(x, y, 3);
         
         g.setColor (CYAN_SHADOW);
         g.drawLine(x[2], y[2], x[1], y[1]);

         if ((n % 2) == 0) g.setColor (BLUE_EDGE); else g.setColor (RED_EDGE);
         g.drawLine(x[0], y[0], x[2], y[2]);
         c += 22; y[0] = c; y[1] = c + 11; y[2] = c + 22;
      }
      // Right side: top corner:
      x[0] = x[2] = WINDOW_WIDTH + 2 * WINDOW_XOFF;  x[1] = WINDOW_WIDTH + WINDOW_XOFF;
      c = WINDOW_YOFF; y[0] = c; y[1] = c + 11; y[2] = c + 22;
      for (int n = 0; n < 12; n++) {
         if ((n % 2) == 1) g.setColor (BLUE_FLAG); else g.setColor (RED_FLAG);
         g.fillPolygon(x, y, 3);
         
         g.setColor (CYAN_SHADOW);       
         g.drawLine(x[1], y[1], x[2], y[2]);

         if ((n % 2) == 1) g.setColor (BLUE_EDGE); else g.setColor (RED_EDGE);
         g.drawLine(x[0], y[0], x[1], y[1]);
         c += 22; y[0] = c; y[1] = c + 11; y[2] = c + 22;
      }
      // Top: left corner:
      y[2] = 0;  y[0] = 0;  y[1] = WINDOW_YOFF;
      c = WINDOW_XOFF; x[0] = c; x[1] = c + 11; x[2] = c + 22;
      for (int n = 0; n < 5; n++) {
         if ((n % 2) == 1) g.setColor (BLUE_FLAG); else g.setColor (RED_FLAG);
         g.fillPolygon(x, y, 3);
         
         g.setColor (CYAN_SHADOW);       
         g.drawLine(x[1], y[1], x[2], y[2]);

         if ((n % 2) == 1) g.setColor (BLUE_EDGE); else g.setColor (RED_EDGE);
         g.drawLine(x[0], y[0], x[2], y[2]);
         c += 22; x[0] = c; x[1] = c + 11; x[2] = c + 22;
      }
      // Top: right corner:
      c = WINDOW_WIDTH + WINDOW_XOFF - 22; x[0] = c; x[1] = c + 11; x[2] = c + 22;
      for (int n = 0; n < 5; n++) {
         if ((n % 2) == 1) g.setColor (BLUE_FLAG); else g.setColor (RED_FLAG);
         g.fillPolygon(x, y, 3);

         g.setColor (CYAN_SHADOW);       
         g.drawLine(x[1], y[1], x[2], y[2]);

         if ((n % 2) == 1) g.setColor (BLUE_EDGE); else g.setColor (RED_EDGE);
         g.drawLine(x[0], y[0], x[2], y[2]);
         c -= 22; x[0] = c; x[1] = c + 11; x[2] = c + 22;
      }
      g.drawImage(imgFrame, 14, 252, null);
      g.drawImage(imgFrame2, WINDOW_WIDTH + 60, 0, null);
      g.drawImage(imgLogoC, 0, 0, null);
      g.drawImage(imgLogoC, WINDOW_WIDTH + 30, 0, null);
   }

   //======================================================================================
   /**
    *  Draw a message on the display. Lines are separated by line feed (\n) characters.
    *
    * @param g   Graphics context to modify
    * @param s   String to display
    */
   private void drawMessage(Graphics g, String s) {
      int idx1, a, h, y;
      int oldIdx1 = 0, x = 0;

      a = fontInfo1.getAscent(); h = fontInfo1.getHeight();
      g.setFont (font1);
      // The shadow pass is offset 2 pixels right and down, and the text pass then draws on top.
      for (int b = 0; b < 2; b++) { // Two passes, one for shadow, then one for text proper
         if (b == 0) {
            x = 2; y = 12 + a;
            g.setColor(Color.black);
         } else {
            x = 0; y = 10 + a;
            g.setColor(Color.yellow);
         }

         oldIdx1 = 0;
         idx1 = s.indexOf('\n', oldIdx1);
         while (idx1 >= 0) {
            // Each line is centred in the view width. A leading "\n" leaves an empty first line as
            // spacing.
            g.drawString(s.substring(oldIdx1, idx1),
                   (WINDOW_WIDTH - fontInfo1.stringWidth(s.substring(oldIdx1, idx1))) / 2 + x, y);
            oldIdx1 = idx1 + 1;
            idx1 = s.indexOf('\n', oldIdx1);
            y += h + 5;
         }
         g.drawString(s.substring(oldIdx1),
                (WINDOW_WIDTH - fontInfo1.stringWidth(s.substring(oldIdx1))) / 2 + x, y);
      }
   }

   //======================================================================================
   /**
    * Execute a rule program at given cell.
    *
    * @param prog   Program to execute
    * @param cellNum   Block number to execute at
    */
   private void execProg(FHProg prog, int cellNum) {
      FHRule rulePtr;
      int lastSavedRand = -1;

      // Conditions test actionCell and actions write targetCell. Both start at the cell passed in,
      // Sparky's cell when called from runProgs, and WITH_CELL and WITH_TARGET retarget them for
      // the rest of this run.
      actionCell = targetCell = cellNum;
      for (int n = 0; n < prog.rules.size(); n++) {
         rulePtr = (FHRule)prog.rules.elementAt(n);
         switch (rulePtr.condition) {
            case ALWAYS : // Unconditional action
               doAction (rulePtr);
               break;
            case REACH_TOP : // Action on reaching maximum altitude
               if (blocks[actionCell].reachTop) doAction(rulePtr);
               break;
            case REACH_BOTTOM : // Action on reaching minimum altitude
               if (blocks[actionCell].reachBottom) doAction(rulePtr);
               break;
            case ARRIVE_NORTH : // Arrive from north:
               // Arriving from the north means walking SOUTH into the cell. LEAVE_* conditions
               // instead use the direction of departure.
               if (sparkyCell == actionCell && lastSparkyCell != sparkyCell && sparkyDir == SOUTH) doAction (rulePtr);
               break;
            case ARRIVE_SOUTH : // Arrive from south:
               if (sparkyCell == actionCell && lastSparkyCell != sparkyCell && sparkyDir == NORTH) doAction (rulePtr);
               break;
            case ARRIVE_EAST : // Arrive from east:
               if (sparkyCell == actionCell && lastSparkyCell != sparkyCell && sparkyDir == WEST) doAction (rulePtr);
               break;
            case ARRIVE_WEST : // Arrive from west:
               if (sparkyCell == actionCell && lastSparkyCell != sparkyCell && sparkyDir == EAST) doAction (rulePtr);
               break;
            case ARRIVE_ANY : // Arrive from any direction:
               if (sparkyCell == actionCell && lastSparkyCell != sparkyCell) doAction (rulePtr);
               break;
            case LEAVE_NORTH : // Leave to north:
               if (lastSparkyCell == actionCell && lastSparkyCell != sparkyCell && sparkyDir == NORTH) doAction (rulePtr);
               break;
            case LEAVE_SOUTH : // Leave to south:
               if (lastSparkyCell == actionCell && lastSparkyCell != sparkyCell && sparkyDir == SOUTH) doAction (rulePtr);
               break;
            case LEAVE_EAST : // Leave to east:
               if (lastSparkyCell == actionCell && lastSparkyCell != sparkyCell && sparkyDir == EAST) doAction (rulePtr);
               break;
            case LEAVE_WEST : // Leave to west:
               if (lastSparkyCell == actionCell && lastSparkyCell != sparkyCell && sparkyDir == WEST) doAction (rulePtr);
               break;
            case LEAVE_ANY : // Leave to any direction:
               if (lastSparkyCell == actionCell && lastSparkyCell != sparkyCell) doAction (rulePtr);
               break;
            case MOVES_ANY : // Sparky changes cell:
               if (lastSparkyCell != sparkyCell) doAction (rulePtr);
               break;
            case COUNT_EQ : // Counter equals value
               if (rulePtr.counter >= 0 && ((FHCounter)counters.elementAt(rulePtr.counter)).count == val(rulePtr.compare))
                  doAction (rulePtr);
               break;
            case COUNT_LT : // Counter is less than value
               if (rulePtr.counter >= 0 && ((FHCounter)counters.elementAt(rulePtr.counter)).count < val(rulePtr.compare))
                  doAction (rulePtr);
               break;
            case COUNT_GT : // Counter is greater than a value
               if (rulePtr.counter >= 0 && ((FHCounter)counters.elementAt(rulePtr.counter)).count > val(rulePtr.compare))
                  doAction (rulePtr);
               break;
            case RANDOM_LT : // Random number is less than value
               // A new random number is drawn only when the rule's counter field differs from the
               // previous RANDOM_LT rule in this program. Consecutive rules with the same field
               // therefore test one shared draw. A field of -1 never redraws and reuses whatever
               // randNum held last.
               if (rulePtr.counter != lastSavedRand) {
                  lastSavedRand = rulePtr.counter;
                  randNum = rand.nextInt(1000);
               }
               if (randNum < val(rulePtr.compare))
                  doAction(rulePtr);
               break;
            case HIT_ANY : // Bump into this cell from any side
               // HIT conditions fire only on the tick of a bump, and only if the bumped block has
               // bit 0x10 set in halts.
               if (bounced && hitCell == actionCell && hitCell >= 0 && (blocks[hitCell].halts & 0x10) != 0) doAction (rulePtr);
               break;
            case HIT_NORTH : // Bounce off north wall
               // HIT_NORTH means striking the block's north face, which happens while Sparky walks
               // SOUTH. The other sides mirror this.
               if (bounced && hitCell == actionCell && sparkyDir == SOUTH && hitCell >= 0 &&
                      (blocks[hitCell].halts & 0x10) != 0) doAction (rulePtr);
               break;
            case HIT_SOUTH : // Bounce off south wall
               if (bounced && hitCell == actionCell && sparkyDir == NORTH && hitCell >= 0 &&
                      (blocks[hitCell].halts & 0x10) != 0) doAction (rulePtr);
               break;
            case HIT_EAST : // Bounce off east wall
               if (bounced && hitCell == actionCell && sparkyDir == WEST && hitCell >= 0 &&
                      (blocks[hitCell].halts & 0x10) != 0) doAction (rulePtr);
               break;
            case HIT_WEST : // Bounce off west wall
               if (bounced && hitCell == actionCell && sparkyDir == EAST && hitCell >= 0 &&
                      (blocks[hitCell].halts & 0x10) != 0) doAction (rulePtr);
               break;                                          
            // Any other condition code, including INIT (0), runs its action unconditionally.
            default: doAction (rulePtr); break;
         }
      }
   }

   //======================================================================================
   /**
    * Get number of an animation given its name.
    *
    * @param name   Name to look up
    * @return   Index of animation in list, or ALWAYS if not found
    */
   public int getAnimNum (String name) {
      Integer result = (Integer)hashAnims.get(name);

      if (result != null) return result.intValue();
      else if (!name.equals("-")) System.out.println("Anim? " + name);
         return ALWAYS;
   }

   //======================================================================================
   /**
    * Get number of a cell from its name.
    *
    * @param name   Name to look up
    * @return   Index of cell, or ALWAYS if not found
    */
   public int getCellNum (String name) {
      // A two-character name is row then column in base 36, so "3A" is row 3, column 10. "S"
      // yields -1 (Sparky's cell) without a message, and "H" yields JUMP (the bumped cell).
      int result = ALWAYS;
      
      if (name.length() == 2) { // "RC" format
         int r = Integer.parseInt(name.substring(0, 1), 36);
         int c = Integer.parseInt(name.substring(1, 2), 36);
         // Out-of-range names fall back to -1, which later acts as Sparky's cell.
         if (c < worldCols4 && r < worldRows4) result = r * worldCols4 + c;
      } else if (name.equals("H")) result = JUMP;
      if (result == ALWAYS && !name.equals("S")) System.out.println("Cell? " + name);
      return result;
   }

   //======================================================================================
   /**
    * Get number of a color given its name.
    *
    * @param name   Name to look up
    * @return   Index of color in list, or ALWAYS if not found
    */
   public int getColorNum (String name) {
      Integer result = (Integer)hashColors.get(name);

      if (result != null) return result.intValue();
      else System.out.println("Color? " + name);
      return ALWAYS;
   }

   //======================================================================================
   /**
    * Get number of a counter given its name.
    *
    * @param name   Name to look up
    * @return   Index of counter in list, or ALWAYS if not found
    */
   public int getCounterNum (String name) {
      Integer result = (Integer)hashCounters.get(name);

      if (result != null) return result.intValue();
      else System.out.println("Counter? " + name);
      return ALWAYS;
   }

   //======================================================================================
   /**
    * Get number of a program given its name.
    *
    * @param name   Name to look up
    * @return   Index of program in list (added as placeholder if unknown)
    */
   public int getProgNum (String name) {
      Integer result = (Integer)hashProgs.get(name);

      // A name used before its definition gets a null slot now, and addProgInfo later fills the
      // same index. Stored references therefore stay valid.
      if (result == null) { // Add as placeholder, define later...
         result = new Integer(progs.size());
         hashProgs.put (name, result);
         progs.addElement(null);
      }
      return result.intValue();
   }

   //======================================================================================
   /**
    * Get an image from a class resource by name.
    */
   private Image getResourceImage (String fileName, int checkSum) {
      Image ri = null;
      int sum, value;
      InputStream iStr = getClass().getResourceAsStream(fileName);
      if (iStr == null) System.out.println("Resource not found: " + fileName);
      ByteArrayOutputStream bStr = new ByteArrayOutputStream();
      BufferedInputStream bfInStr = new BufferedInputStream(iStr);

      try {
         sum = 0;
         // The checksum is the plain sum of all byte values, so bytes 10, 20 and 30 give 60. A
         // value of 0 or less skips the test.
         while ((value = bfInStr.read()) >= 0) {
            bStr.write(value);
            sum += value;
         }
         if (checkSum > 0 && sum != checkSum) System.out.println("Wrong checksum in " + fileName + ": " + sum);
         else ri = getToolkit().createImage(bStr.toByteArray());
      } catch (IOException ioe) {ioe.printStackTrace();} // Falls through to return
      finally {
         try {
            bfInStr.close();
         } catch (IOException ioe) {}
      }
      return ri;
   }

   //======================================================================================
   /**
    * Get number of a sound given its name.
    *
    * @param name   Name to look up
    * @return   Index of sound in list ("-" is dummy)
    */
   public int getSoundNum (String name) {
      Integer result = (Integer)hashSounds.get(name);

      if (result != null) return result.intValue();
      else if (!name.equals("-")) System.out.println("Sound? " + name);
      return ALWAYS;
   }

   //======================================================================================
   /**
    * Perform the initialization (once during program downloading).
    */
   public void init() {
      try {
         // If the property cannot be read, the earlier default of true is kept.
         onWindows = System.getProperty("os.name").toUpperCase().indexOf("WIN") >= 0;
      } catch (Exception e) {} // Presume Windows

      hashImages = new Hashtable();
      images = new Vector();
      hashClips = new Hashtable();
      clips = new Vector();
      tracker = new MediaTracker (this);

      boolean badImage = false;
      if ((imgSparky = getResourceImage ("spark0.gif", 2686296)) != null) tracker.addImage(imgSparky, 0);
      else badImage = true;
      if ((imgFrame = getResourceImage ("frame1.gif", -1)) != null) tracker.addImage(imgFrame, 0);
      else badImage = true;
      if ((imgFrame2 = getResourceImage ("frame2.gif", -1)) != null) tracker.addImage(imgFrame2, 0);
      else badImage = true;
      if ((imgLogoC = getResourceImage ("logoc1.gif", 52857)) != null) tracker.addImage(imgLogoC, 0);
      else badImage = true;
      if ((imgMPLogo = getResourceImage ("mplg.gif", 92409)) != null) tracker.addImage(imgMPLogo, 0);
      else badImage = true;
      if ((imgAbout = getResourceImage ("mpsm.gif", 52672)) != null) tracker.addImage(imgAbout, 0);
      else badImage = true;
      // Any missing or mismatched built-in image aborts applet start.
      if (badImage) {
         System.out.println("Invalid Image");
         throw new ExceptionInInitializerError();
      } else try {tracker.waitForAll();} catch (InterruptedException ie) {}

      pointsFont = new Font("SansSerif", Font.BOLD, 24);
      hashSounds = new Hashtable();
      sounds = new Vector();
      if (onWindows) silence = loadClip("s4000.au");
      
      for (int g = 0; g < MAX_GADGETS; g++) gadgets[g] = new FHGadget();
      
      //{{INIT_CONTROLS
      setLayout(null);
      setBackground(Color.black);
      setForeground(Color.orange);
      setFont(new Font("SansSerif", Font.PLAIN, 12));
      setSize(480,296);
      btnLoad.setLabel("Load Level");
      add(btnLoad);
      btnLoad.setBackground(java.awt.Color.lightGray);
      btnLoad.setForeground(java.awt.Color.black);
      btnLoad.setFont(new Font("SansSerif", Font.BOLD, 12));
      btnLoad.setBounds(390,175,80,25);
      add(txtLevelCode);
      txtLevelCode.setBounds(390,151,80,20);
      lblLevel.setText("Level 1");
      lblLevel.setAlignment(Label.CENTER);
      add(lblLevel);
      lblLevel.setFont(new Font("SansSerif", Font.BOLD, 12));
      lblLevel.setBounds(142,5,96,16);
      lblScore.setText("00000");
      lblScore.setAlignment(Label.CENTER);
      add(lblScore);
      lblScore.setForeground(java.awt.Color.yellow);
      lblScore.setFont(new Font("SansSerif", Font.BOLD, 24));
      lblScore.setBounds(390,40,80,30);
      btnStart.setLabel("Restart");
      add(btnStart);
      btnStart.setBackground(java.awt.Color.lightGray);
      btnStart.setForeground(java.awt.Color.black);
      btnStart.setFont(new Font("SansSerif", Font.BOLD, 12));
      btnStart.setBounds(390,89,80,25);
      lblScoreTitle.setText("SCORE");
      lblScoreTitle.setAlignment(Label.CENTER);
      add(lblScoreTitle);
      lblScoreTitle.setFont(new Font("SansSerif", Font.BOLD, 16));
      lblScoreTitle.setBounds(390,15,80,21);
      chkSound.setLabel("Sound");
      add(chkSound);
      chkSound.setFont(new Font("SansSerif", Font.BOLD, 12));
      chkSound.setBounds(390,213,80,21);
      lblCodeTitle.setText("Level Code");
      lblCodeTitle.setAlignment(Label.CENTER);
      add(lblCodeTitle);
      lblCodeTitle.setFont(new Font("SansSerif", Font.BOLD, 12));
      lblCodeTitle.setBounds(390,133,80,17);
      btnAbout.setLayout(null);
      add(btnAbout);
      btnAbout.setBackground(java.awt.Color.lightGray);
      btnAbout.setBounds(440,247,28,38);
      pnlAbout.setLayout(null);
      add(pnlAbout);
      pnlAbout.setBackground(java.awt.Color.lightGray);
      pnlAbout.setBounds(27,36,338,223);
      pnlAbout.setVisible(false);
      btnOK.setLabel("OK");
      add(btnOK);
      btnOK.setBackground(java.awt.Color.lightGray);
      btnOK.setForeground(java.awt.Color.black);
      btnOK.setFont(new Font("SansSerif", Font.BOLD, 12));
      btnOK.setBounds(150,213,80,25);
      btnOK.setVisible(false);
      //}}
      
      //{{REGISTER_LISTENERS
      SymMouse aSymMouse = new SymMouse(this);
      addMouseListener(aSymMouse);
      SymAction lSymAction = new SymAction();
      btnStart.addActionListener(lSymAction);
      btnLoad.addActionListener(lSymAction);
      SymKey aSymKey = new SymKey(this);
      addKeyListener(aSymKey);
      btnAbout.addActionListener(lSymAction);
      pnlAbout.addActionListener(lSymAction);
      SymItem lSymItem = new SymItem();
      chkSound.addItemListener(lSymItem);
      txtLevelCode.addActionListener(lSymAction);
      SymFocus aSymFocus = new SymFocus(this);
      txtLevelCode.addFocusListener(aSymFocus);
      txtLevelCode.addKeyListener(aSymKey);
      SymText lSymText = new SymText();
      txtLevelCode.addTextListener(lSymText);
      btnOK.addActionListener(lSymAction);
      //}}
      
      txtLevelCode.setColumns(6);
     
      pnlAbout.setImageX(4); // Configure dialog panel
      pnlAbout.setImageY(8);
      pnlAbout.setImgAbout(imgMPLogo);
      pnlAbout.setAboutText("Instructions:\n\n" +
      	"Help Sparky the Hamster find his way through the Hamster-World Funhouse.\n\n" +
      	"The game starts with Sparky outside of the Funhouse.  He dropped his ticket " +
      	"and it blew away.  Help him find his ticket so that he can enter the Funhouse " +
      	"and begin his journey.  Where will his journey take him?\n\n" +
      	"You can control the direction that Sparky walks with either your computer's " +
      	"mouse or keyboard.  If you click your mouse pointer next to Sparky, he will " +
      	"walk in that direction.  You can also control Sparky using the arrow keys or " +
      	"the IJKL keys on your keyboard." +
      	"\n\n" +
      	"Sparky can pick up objects.  Some objects (like food) will add to your score.  " +
      	"Other objects (like tickets) will be held by Sparky until he needs them.  " +
      	"The held objects appear in the box near the bottom of the screen.  " +
      	"They are used automatically when Sparky either bumps into, or walks over, " +
      	"something that needs that object." +
      	"\n\n" +
      	"At the start of each new level you will be given a level code.  This code " +
      	"will allow you to start your game at that level.  To start a game using a " +
      	"level code, enter the code into the Level Code box and press the Load Level " +
      	"button.  The game and your score will be restored to the beginning of that level." +
      	"\n\n" +
      	"Sometimes Sparky is isn't in the right place at the right time and can't " +
      	"finish a level.  If this happens, press the 'Restart' button and start that " +
      	"level over again.  Your score will be set to the value it had at the start of the level." +
      	"\n\n" +
      	"Check the Sound box to turn on sound effects (if they are supported by your " +
      	"computer).  It is not necessary to hear the sound effects in order to " +
      	"solve the puzzles." +
      	"\n\n" +
      	"To pause the game, press the Tinkerworks button in the lower-right corner." +
      	"\n\n" +
      	"The journey begins...\n\n" +
      	"This program is Copyright \u00a9 2001 by Tinkerworks, all rights reserved.");
      pnlAbout.setWebText("Visit the Tinkerworks Website...");
      try {
         pnlAbout.setWebURL(this, new URL("http://www.tinkerworks.example"));
      } catch (MalformedURLException me) {
         System.out.println("Can't visit Tinkerworks");
      }
      btnAbout.setButtonImage(imgAbout);
      
      // The first level is loaded directly here rather than by the run loop.
      loadMe = 1;
      resetFocus(); // Start the game...
      loadNextLevel();
   }
   
   //======================================================================================
   /**
    * Load an audio clip given its URL (must be under codeBase directory).
    *
    * @param fileName   URL of the clip
    */
   public synchronized MyAudioClip loadClip (String fileName) {
      MyAudioClip mac = new MyAudioClip(getAudioClip(getCodeBase(), fileName));
      if (sound) mac.downLoad();
      return mac;
   }   

   //======================================================================================
   /**
    * Load a level info. Read tokens from level file and turn into level.
    */
   private synchronized void loadLevelInfo() {
      // Sets currentLevel and clears loadMe before reading, so the run loop does not load the same
      // level again on the next tick.
      String fileName = "level" + loadMe + ".txt";
      InputStream textStream = null;   
      Reader r;
      StreamTokenizer st;

      // loadMe of 0 or less means no level is pending for the run loop.
      currentLevel = loadMe;
      loadMe = 0;
      levelTokens = new Vector();
      // startScore is taken here, after checkLoad has already stored the score restored from a
      // level code.
      startScore = score;
      
      if (fileName != null) {
         // The file next to the code base is tried first, and the class resource is used only if
         // that fails to open.
         try { // Next to the code base
            textStream = new URL(getCodeBase(), fileName).openStream();
         } catch (Exception e) {} // Ignore partial failure
         if (textStream == null) { // Try loading as resource from class (if local file failed)
            textStream = getClass().getResourceAsStream(fileName);
         }
         if (textStream != null) {
            try {
               r = new BufferedReader(new InputStreamReader(textStream));
               st = new StreamTokenizer(r);
               // '/' is made ordinary so it no longer starts a comment. Quoted strings become
               // single tokens, and end-of-line tokens are produced but dropped by the switch
               // below.
               st.ordinaryChar('/'); st.ordinaryChar('='); st.quoteChar('"'); st.eolIsSignificant(true);
               do {
                  switch (st.nextToken()) {
                     // Only words, double-quoted strings, numbers and '[' are kept. Single-quoted
                     // text and other punctuation produce tokens this switch ignores, so they
                     // never reach makeLevel.
                     case StreamTokenizer.TT_WORD : case '"':
                        levelTokens.addElement(st.sval);
                        break;
                     case StreamTokenizer.TT_NUMBER :
                        // Numbers are truncated to int text, so 3.7 in a level file becomes "3".
                        levelTokens.addElement(Integer.toString((int) st.nval));
                        break;
                     case '[' :
                        levelTokens.addElement("[");
                        break;
                  }
               } while(st.ttype != StreamTokenizer.TT_EOF);
                  r.close();
            } catch (IOException ioe) {System.out.println("Bad file");}
         } else System.out.println("File not found");
      } else System.out.println("HTML file");
   }
   
   //======================================================================================
   /**
    * Load the next level. Create program blocks and initialize everything.
    */
   private synchronized void loadNextLevel() {
      ready = false;
      loadLevelInfo();
      makeLevel();
      ready = true;
   }

   //======================================================================================
   /**
    * Build the level code for a given level and score.
    *
    * @param level, score   Values to work with
    */
   private String makeCode(int level, int score) {
      // Inverse of checkCode. Level 3 with score 4567 stores 456 and reloads as 4560. Level must
      // stay below 64 and score / 10 below 131072, or the added fields overlap. updateScore's cap
      // of 99999 keeps the score well inside.
      score = score / 10;
      return Integer.toString((level << 17) + score
         + (((0x57 ^ ((score & 0x1FF) ^ level ^ (score >> 8))) & 0xFF) << 23),
         36).toUpperCase();
   }

   //======================================================================================
   /**
    * Build the level proper from parsed string tokens.
    */
   private synchronized void makeLevel () {
      int tok, sec = COMMENT_INFO, cnt = 0; // Token number, section
      String check;
      
      points = new Vector(); // Initialize lists
      for (int g = 0; g < MAX_GADGETS; g++) {
         gadgets[g].anim = null;
         gadgets[g].rate = 1;
      }

      tok = 0;
      while (tok < levelTokens.size()) {
         // Tokens are read in file order, and each section consumes a fixed count per entry. A
         // short entry shifts every later token and usually ends in a parse or index exception.
         check = (String) levelTokens.elementAt(tok++); // Get string
         if (check.equals("'")) { // Eat comments
            /* Do nothing */
         } else if (check.equals("[")) { // New section

            // Each section keyword replaces its list and hash table, so names from a previous
            // level or an earlier run are dropped. SOUNDS is never cleared, so sound entries keep
            // accumulating.
            check = (String) levelTokens.elementAt(tok++);
            if (check.equals("LEVEL")) sec = LEVEL_INFO;
            else if (check.equals("COLORS")) { // New list
               sec = COLOR_INFO;
               hashColors = new Hashtable(); colors = new Vector();
            } else if (check.equals("COUNTERS")) { // New list
               sec = COUNTER_INFO;
               hashCounters = new Hashtable(); counters = new Vector();
            } else if (check.equals("ANIMS")) { // New list
               sec = ANIM_INFO;
               hashAnims = new Hashtable(); anims = new Vector();
            } else if (check.equals("SOUNDS")) sec = SOUND_INFO;
            else if (check.equals("INITS")) { // Init programs, each preceded by its name
               sec = INIT_INFO;
               hashInits = new Hashtable(); inits = new Vector();
            } else if (check.equals("PROGRAMS")) { // Programs, each preceded by name and enable flag
               sec = PROGRAM_INFO;
               hashProgs = new Hashtable(); progs = new Vector();
            } else if (check.equals("CELLS")) sec = CELL_INFO; // Init cells in order, by init program name
            else if (check.equals("STARTS")) { // Start programs
               sec = START_INFO;
               starts = new Vector();
            }
         } else {
            switch (sec) {
               case LEVEL_INFO : // New level info
                  setLevelInfo(check,
                               Integer.parseInt((String) levelTokens.elementAt(tok++)), // Random seed
                               Integer.parseInt((String) levelTokens.elementAt(tok++)), // Rows
                               Integer.parseInt((String) levelTokens.elementAt(tok++)), // Cols
                               Integer.parseInt((String) levelTokens.elementAt(tok++)), // Left wall color
                               Integer.parseInt((String) levelTokens.elementAt(tok++))  // Back wall color
                               );
                  // Cell numbering for the CELLS section restarts at 0 with each LEVEL entry.
                  cnt = 0;
                  break;
               case COLOR_INFO :
                  addColorInfo(check,
                               Integer.parseInt((String) levelTokens.elementAt(tok++)),
                               Integer.parseInt((String) levelTokens.elementAt(tok++)),
                               Integer.parseInt((String) levelTokens.elementAt(tok++)));
                  break;
               case COUNTER_INFO :
                  addCounterInfo(check,
                               Integer.parseInt((String) levelTokens.elementAt(tok++)), // Initial value
                               Integer.parseInt((String) levelTokens.elementAt(tok++))); // Delta
                  break;
               case ANIM_INFO :
                  addAnimInfo(check, // Name
                              (String) levelTokens.elementAt(tok++), // Image
                               Integer.parseInt((String) levelTokens.elementAt(tok++)), // X1
                               Integer.parseInt((String) levelTokens.elementAt(tok++)), // Y1
                               Integer.parseInt((String) levelTokens.elementAt(tok++)), // Width
                               Integer.parseInt((String) levelTokens.elementAt(tok++)));// Height
                  break;
               case SOUND_INFO : // Add info...
                  addSoundInfo (check, (String) levelTokens.elementAt(tok++));
                  break;
               case PROGRAM_INFO : // Add info...
                  addProgInfo (check,
                                 (String) levelTokens.elementAt(tok++), // Enabled?
                                 (String) levelTokens.elementAt(tok++)); // Program
                  break;
               case CELL_INFO : // Add info...
                  // Cells are filled in row-major order, one init name per cell, and their init
                  // programs run immediately. LEVEL, COLORS, ANIMS, COUNTERS and INITS must
                  // therefore appear earlier in the file than CELLS.
                  addCellInfo (check, cnt++);
                  break;
               case INIT_INFO : // Add info...
                  addInitInfo (check, (String) levelTokens.elementAt(tok++));
                  break;
               case START_INFO : // Add info...
                  addStartInfo (check);
                  break;
            }
         }
      }
      try {tracker.waitForAll();} catch (InterruptedException ie) {} // Wait for images
      // A restart rebuilds from the same tokens and brings the score back to its value at level
      // start.
      score = startScore;
      updateScore();
      sparkyCommand = STAY;
      canMove = true;
      // Start programs run after every cell is initialised and before the level message is shown.
      runStarts(); // Run the start programs once
      
      sMessage = "Level: " + currentLevel + "\n" + levelName;
      lblLevel.setText("Level: " + currentLevel);
      // Level 1 shows no code. Later levels encode the score at level start, not the current one.
      if (currentLevel > 1) sMessage += "\nLevel Code: " + makeCode(currentLevel, startScore); // Display level info
      btnOK.setVisible(true);
      message = true;
      btnStart.setEnabled(false);
      // The level waits behind the message until OK is pressed.
      paused = true;
   }

   //======================================================================================
   /**
    * Move all blocks, adjusting for new altitude.
    */
   public void moveBlocks() {
      if (!ready) return;
      for (int b = 0; b < worldCells; b++)
         blocks[b].moveBlock();
   }

   //======================================================================================
   /**
    * Move Sparky.
    */
   public synchronized void moveSparky() {
      bounced = false; hitCell = -1;
      // A block's pushes value is a direction in which it carries Sparky one position per tick.
      // Standing above the block's roof cancels that.
      pushes = blocks[sparkyCell].pushes; // Set Sparky's pushes value
      if (blocks[sparkyCell].overRoof(cornerY - sparkyAlt)) pushes = NOSLIDE;
      // Precedence groups this as (no button, no key, on a pushing block) or movement frozen. On a
      // pushing block Sparky only walks while input is held, and QUIT_MOVE stops him everywhere.
      if (!mouseDown && !keyDown && pushes != NOSLIDE || !canMove) sparkyCommand = STAY;

      // The carry is applied before the walking step, so a walk and a push in the same tick add
      // up.
      switch (pushes) { // Get sparky onto his block:
         case WEST:
            sparkyCol--;
            // With no walking command, the cross axis snaps to the block centre (position 2 of 4)
            // while being carried.
            if (sparkyCommand == STAY) sparkyRow = 4 * (sparkyRow / 4) + 2; // Center on move
            break;
         case NORTH:
            sparkyRow--;
            if (sparkyCommand == STAY) sparkyCol = 4 * (sparkyCol / 4) + 2; // Center on move
            break;
         case EAST:
            sparkyCol++;
            if (sparkyCommand == STAY) sparkyRow = 4 * (sparkyRow / 4) + 2; // Center on move
            break;
         case SOUTH:
            sparkyRow++;
            if (sparkyCommand == STAY) sparkyCol = 4 * (sparkyCol / 4) + 2; // Center on move
            break;
      }

      // Direction commands from input are turned into WALK with oneStep set. Walking then happens
      // on the following ticks, so a new command always costs one tick before the first step.
      switch (sparkyCommand) {
         // After a step, sparkyPos selects the walk frame. Unpushed, it is the position within the
         // block along the other axis. Pushed, it cycles with phase % 4.
         case JUMP: case BOUNCE: case WALK: // Moving
            // Releasing input drops oneStep. Sparky then keeps walking only until he is centred on
            // a block along his direction of travel.
            if (!mouseDown && !keyDown) oneStep = false;
            // The centring test only checks the axis he is walking along. A tap that is released
            // before the next tick only turns him to face the new direction.
            if (!oneStep && (sparkyDir != NORTH && sparkyDir != SOUTH || sparkyRow % 4 == 2)
                           && (sparkyDir != EAST && sparkyDir != WEST || sparkyCol % 4 == 2)) {
               sparkyCommand = STAY; // Stop once centered on a block unless a step is pending
            } else switch (sparkyDir) {
               case NORTH :
                  int alt1 = altMax (sparkyRow - 1, sparkyCol, sparkyAlt), // Local altitude
                      alt2 = altMin (sparkyRow - 1, sparkyCol, sparkyAlt); // Local altitude
                  // A step is allowed only if the next position is at most MAX_UP (15) higher and
                  // at most MAX_DOWN (900) lower. Positions outside the world read as 10000 and
                  // -10000, so the world edge always blocks.
                  if (alt1 - sparkyAlt <= MAX_UP && sparkyAlt - alt2 <= MAX_DOWN) { // Go on up
                     sparkyRow--;
                     if (pushes == NOSLIDE || pushes == NORTH || pushes == SOUTH) sparkyCol = 4 * (sparkyCol / 4) + 2;
                  } else { // Bounce off and stop when hitting up wall
                     // On a blocked step Sparky is snapped back to his block centre, unless a
                     // sideways push is carrying him.
                     if (pushes == NOSLIDE || pushes == NORTH || pushes == SOUTH) { // Stop on a block (punishment)
                        sparkyRow = 4 * (sparkyRow / 4) + 2; sparkyCol = 4 * (sparkyCol / 4) + 2;
                     }
                     // hitCell is the neighbouring block he ran into, left at -1 when that block
                     // would be outside the grid. HIT_* rules and the JUMP cell selector depend on
                     // it.
                     if (sparkyCell >= worldCols4) { bounced = true; hitCell = sparkyCell - worldCols4; } // Bounce
                  }
                  break;
               case EAST :
                  alt1 = altMax (sparkyRow, sparkyCol + 1, sparkyAlt); // Local altitude
                  alt2 = altMin (sparkyRow, sparkyCol + 1, sparkyAlt); // Local altitude
                  if (alt1 - sparkyAlt <= MAX_UP && sparkyAlt - alt2 <= MAX_DOWN) { // Go on up
                     sparkyCol++;
                     if (pushes == NOSLIDE || pushes == EAST || pushes == WEST) sparkyRow = 4 * (sparkyRow / 4) + 2;
                  } else { // Bounce off and stop when hitting up wall
                     if (pushes == NOSLIDE || pushes == EAST || pushes == WEST) { // Stop on a block (punishment)
                        sparkyRow = 4 * (sparkyRow / 4) + 2; sparkyCol = 4 * (sparkyCol / 4) + 2;
                     }
                     // (sparkyCell + 1) % worldCols4 == 0 means the east neighbour would wrap into
                     // the next row, so no hit is recorded there.
                     if ((sparkyCell + 1) % worldCols4 != 0) { bounced = true; hitCell = sparkyCell + 1; } // Bounce
                  }
                  break;
               case SOUTH :
                  alt1 = altMax (sparkyRow + 1, sparkyCol, sparkyAlt); // Local altitude
                  alt2 = altMin (sparkyRow + 1, sparkyCol, sparkyAlt); // Local altitude
                  if (alt1 - sparkyAlt <= MAX_UP && sparkyAlt - alt2 <= MAX_DOWN) { // Go on up
                     sparkyRow++;
                     if (pushes == NOSLIDE || pushes == SOUTH || pushes == NORTH) sparkyCol = 4 * (sparkyCol / 4) + 2;
                  } else { // Bounce off and stop when hitting up wall
                     if (pushes == NOSLIDE || pushes == SOUTH || pushes == NORTH) { // Stop on a block (punishment)
                        sparkyRow = 4 * (sparkyRow / 4) + 2; sparkyCol = 4 * (sparkyCol / 4) + 2;
                     }
                     if (sparkyCell + worldCols4 < worldCells) { hitCell = sparkyCell + worldCols4; bounced = true; } // Bounce
                  }
                  break;
               case WEST :
                  alt1 = altMax (sparkyRow, sparkyCol - 1, sparkyAlt); // Local altitude
                  alt2 = altMin (sparkyRow, sparkyCol - 1, sparkyAlt); // Local altitude
                  if (alt1 - sparkyAlt <= MAX_UP && sparkyAlt - alt2 <= MAX_DOWN) { // Go on up
                     sparkyCol--;
                     if (pushes == NOSLIDE || pushes == WEST || pushes == EAST) sparkyRow = 4 * (sparkyRow / 4) + 2;
                  } else { // Bounce off and stop when hitting up wall
                     if (pushes == NOSLIDE || pushes == WEST || pushes == EAST) { // Stop on a block (punishment)
                        sparkyRow = 4 * (sparkyRow / 4) + 2; sparkyCol = 4 * (sparkyCol / 4) + 2;
                     }
                     if (sparkyCell % worldCols4 > 0) { hitCell = sparkyCell - 1; bounced = true; } // Bounce
                  }
                  break;
            }
            
            // Stopped or clipped
            if (sparkyRow % 4 == 2) if (pushes == NOSLIDE) sparkyPos = sparkyCol % 4; else sparkyPos = phase % 4;
            else if (pushes == NOSLIDE) sparkyPos = sparkyRow % 4; else sparkyPos = phase % 4;
            break;
         case STAY : // Not moving
            if (pushes == NOSLIDE) { sparkyCol = 4 * (sparkyCol / 4) + 2; sparkyRow = 4 * (sparkyRow / 4) + 2; } // Center on block
            oneStep = false;
            sparkyPos = 2;
            break;
         case SOUTH : sparkyCommand = WALK; oneStep = true; sparkyDir = SOUTH; break; // Walk south under command
         case WEST : sparkyCommand = WALK;  oneStep = true; sparkyDir = WEST;  break; // Walk west under command
         case NORTH : sparkyCommand = WALK; oneStep = true; sparkyDir = NORTH; break; // Walk north under command
         case EAST : sparkyCommand = WALK;  oneStep = true; sparkyDir = EAST;  break; // Walk east under command
      }

      // lastSparkyCell and sparkyCell differ only on the tick a cell boundary was crossed. All
      // ARRIVE, LEAVE and MOVES conditions in execProg key off that.
      lastSparkyCell = sparkyCell; sparkyCell = cellNum (sparkyRow, sparkyCol);
      // Adjust altitude of Sparky:
      int alt2 = altMax2 (sparkyRow, sparkyCol, sparkyAlt);
      // Falls are limited to MAX_FALL (40) per tick, while rising to higher ground is immediate.
      // From 200 onto ground at 100 he drops to 160, then 120, then 100.
      if (sparkyAlt - alt2 > MAX_FALL) sparkyAlt -= MAX_FALL; else sparkyAlt = alt2;
      updateCorners();
   }

   //======================================================================================
   /**
    *  Paint the game. Calls paintScreen().
    *
    * @param  g  Graphics to be modified
    */
   public void paint(Graphics g) {
      paintScreen (g, true);
   }

   //======================================================================================
   /**
    *  Paint the game screen. Draws everything: block maze, gadgets, messages, etc.
    *
    * @param  g  Graphics to be modified
    * @param  drawFrame  Draw the border frame, too? Only when called from paint()
    */
   public synchronized void paintScreen(Graphics g, boolean drawFrame) {
      int pos, x;

      if (gOffScr == null) {
         imgOffScr = this.createImage(WINDOW_WIDTH, WINDOW_HEIGHT); gOffScr = imgOffScr.getGraphics();
         imgGadgets = this.createImage(WINDOW_WIDTH, GADGETS_HEIGHT); gGadgets = imgGadgets.getGraphics();
      }
      if (drawFrame) drawBorder (g);

      if (!ready) return; // No level yet!
      
      // Draw walls:
      if (cornerX < 0) { // Draw left interior wall
         gOffScr.setColor (leftWall);
         if (-cornerX > WINDOW_WIDTH) gOffScr.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT); else
                                      gOffScr.fillRect(0, 0,-cornerX, WINDOW_HEIGHT);
      }
      if (-cornerX < WINDOW_WIDTH) { // Draw back interior wall
         gOffScr.setColor (backWall);
         // When cornerX is positive the left wall is off screen, and the back wall fills the whole
         // view.
         if (cornerX > 0) gOffScr.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT); else
                          gOffScr.fillRect(-cornerX, 0, WINDOW_WIDTH + cornerX, WINDOW_HEIGHT);
      }

      // Draw interior blocks:
      for (int b = 0; b < worldCells; b++) {
         int belowY, neighborY;
         // belowY and neighborY are the top edges of the blocks south and south-east, or -1000
         // when there is none. Computing neighborY this way also stops it wrapping to the next
         // row.
         if (b + worldCols4 < worldCells) belowY = blocks[b + worldCols4].y1; else belowY = -1000;
         if (b + worldCols4 + 1 < worldCells && (b + worldCols4 + 1) % worldCols4 != 0) neighborY = blocks[b + worldCols4 + 1].y1; else neighborY = -1000;
         blocks[b].drawBlockPre(gOffScr, cornerX, cornerY, belowY, neighborY, phase);
         // If Sparky is above this block's roof, the roof is drawn before him so he appears on
         // top. Otherwise it is drawn after his block.
         boolean overRoof = blocks[b].overRoof(cornerY - sparkyAlt);
         if (overRoof) blocks[b].drawRoof(gOffScr, cornerX, cornerY); // Roof goes under Sparky
         if (b == sparkyCell) { // Draw Sparky as needed
            // The sprite sheet holds every frame, and the clip exposes just one SPARK_WIDTH by
            // SPARK_HEIGHT cell. The column is his direction and the row is the frame, with a
            // higher frame index shifting the sheet up.
            gOffScr.setClip(SPARK_XOFF, SPARK_YOFF - sparkyAlt, SPARK_WIDTH, SPARK_HEIGHT);
            pos = STEP_PIC[sparkyPos];
            // About 6% of the time (values 941 to 999 of 1000), frame 1 is swapped for frame 3.
            if (pos == 1 && (int)(Math.random() * 1000.0) > 940) pos = 3;
            gOffScr.drawImage (imgSparky, SPARK_XOFF - sparkyDir * SPARK_WIDTH,
               SPARK_YOFF - pos * SPARK_HEIGHT - sparkyAlt, null);
            gOffScr.setClip(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
         }
         blocks[b].drawBlockPost(gOffScr, cornerX, cornerY, belowY, neighborY, phase);
         if (!overRoof) blocks[b].drawRoof(gOffScr, cornerX, cornerY);
      }

      // Draw points floating up:
      if (points.size() > 0) {
         gOffScr.setFont(pointsFont);
         // Iterating backwards lets finished entries be removed without skipping the next one.
         for (int n = points.size() - 1; n >= 0; n--) {
            FHPoints ptPtr = (FHPoints)points.elementAt(n);
            ptPtr.drawPoints(gOffScr, cornerX, cornerY);
            if (ptPtr.count <= 0) points.removeElementAt(n); // Done!
         }
      }

      gGadgets.setColor(Color.black); // Clear space for status display
      gGadgets.fillRect(0, 0, WINDOW_WIDTH, GADGETS_HEIGHT);
      x = 0; // Draw the gadgets...
      // Gadgets are packed left to right by animation width, and empty slots take no space.
      for (int g1 = 0; g1 < MAX_GADGETS; g1++) {
         if (gadgets[g1].anim != null) {
            gadgets[g1].anim.drawAnim (gGadgets, x, 0, phase / gadgets[g1].rate);
            x += gadgets[g1].anim.width;
         }
      }

      // The message is drawn last, over the maze.
      if (message) drawMessage (gOffScr, sMessage); // Draw current message (if any)
      g.drawImage (imgOffScr, WINDOW_XOFF, WINDOW_YOFF, null);
      g.drawImage (imgGadgets, WINDOW_XOFF, WINDOW_YOFF + WINDOW_HEIGHT + 6, null);
   }

   //======================================================================================
   /**
    * Deal with events from the About panel, returning focus to the main window...
    */
   void pnlAbout_actionPerformed(ActionEvent event) {
      // Closing About keeps the game paused if a message is still waiting for OK.
      paused = message;
      controlsEnabled(true);
      resetFocus();
   }

   //======================================================================================
   /**
    * Give keyboard focus back to the applet.
    */
   public void resetFocus() {
      try {
         requestFocus();
      } catch (Exception e) {}
   }

   //======================================================================================
   /**
    *  This thread keeps time.
    */
   public void run() {
      long theSleep;

      restartTime = System.currentTimeMillis();
      while (running) {
         if (!paused && ready) { // Tick...
            // Level loads and restarts happen only here on the timer thread, between ticks, so
            // block arrays are never swapped while moveSparky or runProgs is using them.
            if (loadMe > 0) loadNextLevel(); // Load a level if so commanded...
            if (restart) { // Restart current level...
               restart = false;
               ready = false;
               makeLevel();
               ready = true;
            }
            // At 110 ms per tick the wrap comes about every 22 hours. Cycles such as phase % 4
            // continue without a jump across it.
            if (++phase >= 720720) phase = 0; // 720720 is divisible by every number from 1 to 16
            moveBlocks();
            moveSparky();
            updateCounters();
            runProgs();
            Graphics g = this.getGraphics();
            paintScreen (g, false);
            g.dispose();
            // A pause requested from an event handler takes effect after this tick's paint, so the
            // message it set is drawn once before the game stops.
            if (doPause) { doPause = false; paused = true; }
         }
         try { // Sleep for the specified time...
            // Sleep targets an advancing schedule rather than a fixed delay, so time spent in the
            // tick is absorbed and the rate stays near one tick per DELAY.
            restartTime += DELAY;
            theSleep = Math.max(0, restartTime - System.currentTimeMillis());
            Thread.sleep(theSleep);
            // When the tick overran its slot, the schedule restarts from now instead of firing a
            // burst of catch-up ticks.
            if (theSleep == 0) restartTime = System.currentTimeMillis(); // Correct for a *major* discrepency
         } catch (InterruptedException e) { /* Ignore... */ }
      }
   }

   //======================================================================================
   /**
    *  Execute active programs, then update their status.
    */
   private void runProgs() {
      FHProg progPtr;

      // First pass runs every enabled program against Sparky's cell. The second pass then applies
      // nextEnabled. ENABLE modes 2 and 3 therefore take effect only from the next tick, while
      // modes 0 and 1 also change enabled immediately.
      for (int n = 0; n < progs.size(); n++) {
         progPtr = (FHProg)progs.elementAt(n);
         if (progPtr.enabled) execProg(progPtr, sparkyCell);
      }
      for (int n = 0; n < progs.size(); n++) {
         progPtr = (FHProg)progs.elementAt(n);
         progPtr.enabled = progPtr.nextEnabled;
      }
   }

   //======================================================================================
   /**
    *  Execute starts for new level only.
    */
   private void runStarts() {
      FHProg startPtr;

      for (int s = 0; s < starts.size(); s++) {
         startPtr = (FHProg) starts.elementAt(s);
         for (int r = 0; r < startPtr.rules.size(); r++)
            doAction((FHRule) startPtr.rules.elementAt(r));
      }
   }

   //======================================================================================
   /**
    *  Set info for a new level.
    *
    * @param  lCol  Left interior wall rgb color
    * @param  bCol  Back interior wall rgb color
    */
   private void setLevelInfo(String name, int seed, int rows, int cols, int lCol, int bCol) {
      int cellNum = 0;

      levelName = name;
      worldRows4 = rows; worldCols4 = cols;
      worldCells = worldRows4 * worldCols4;
      worldRows = worldRows4 * 4; worldCols = worldCols4 * 4;
      blocks = new FHBlock[worldCells];
      for (int r = 0; r < worldRows4; r++)
         for (int c = 0; c < worldCols4; c++)
            blocks[cellNum++] = new FHBlock (r, c);
      leftWall = new Color (lCol);
      backWall = new Color (bCol);
   }

   //======================================================================================
   /**
    *  Start the timer when the browser starts this applet.
    */
   public synchronized void start() {
      if (bgPlaying && sound && onWindows) { // Restart sound
         try {
            silence.clip.loop();
         } catch (Exception e) {}
      }
      // A new timer thread starts only if none is alive, so repeated starts do not double the tick
      // rate. One that a stop() has not yet ended keeps running.
      running = true;
      if (ticker == null || !ticker.isAlive()) {
         ticker = new Thread(this);
         ticker.setPriority(2);
         ticker.start();
      }
   }

   //======================================================================================
   /**
    *  Stop the timer when the browser stops this applet.
    */
   public synchronized void stop() {
      if (bgPlaying && onWindows) { // Stop sound
         try {
            silence.clip.stop();
         } catch (Exception e) {}
      }
      // The loop sees this flag after its current sleep and the thread ends. A start() before then
      // keeps that thread; a later one makes a fresh thread.
      running = false;
   }

   //======================================================================================
   /**
    * Handle text box events (return key).
    *
    * @param event   Corresponding event
    */
   void txtLevelCode_ActionPerformed(ActionEvent event) {
      checkLoad();
      resetFocus();
   }

   //======================================================================================
   /**
    * Handle text box events (gain focus).
    *
    * @param event   Corresponding event
    */
   void txtLevelCode_FocusGained(FocusEvent event) {
      txtLevelCode.selectAll();
      // The game pauses while the code field has focus, so typing a code does not steer Sparky.
      paused = true;
   }

   //======================================================================================
   /**
    * Handle text box events (lost focus).
    *
    * @param event   Corresponding event
    */
   void txtLevelCode_FocusLost(FocusEvent event) {
      txtLevelCode.select(0, 0);
      // Leaving the field keeps the game paused if a message is still waiting for OK. One that
      // doPause still has to show pauses the game after the next tick's paint.
      paused = message && !doPause;
   }

   //======================================================================================
   /**
    * Handle text box events (restrict to letters and digits).
    *
    * @param event   Corresponding event
    */
   void txtLevelCode_KeyPressed(KeyEvent event) {
      switch (event.getKeyCode()) {
         case KeyEvent.VK_BACK_SPACE: case KeyEvent.VK_DELETE: case KeyEvent.VK_SHIFT:
         case KeyEvent.VK_ENTER: case KeyEvent.VK_LEFT: case KeyEvent.VK_RIGHT:
         case KeyEvent.VK_HOME: case KeyEvent.VK_END: case KeyEvent.VK_TAB:
            // Allow these keys
            break;
         default:
            int c = txtLevelCode.getColumns();
            int s = txtLevelCode.getText().length();
            int t = txtLevelCode.getSelectionEnd() - txtLevelCode.getSelectionStart();
            
            // Only letters and digits are accepted, and nothing more once the field is full,
            // unless a selection is being replaced.
            if (!Character.isLetter(event.getKeyChar()) && !Character.isDigit(event.getKeyChar()))
               event.consume(); // Letters and digits only
            if (s >= c && t == 0) event.consume(); // Too much text already?

      }
   }

   //======================================================================================
   /**
    * Handle text box events (converting to upper-case).
    *
    * @param event   Corresponding event
    */
   void txtLevelCode_KeyTyped(KeyEvent event) {
      event.setKeyChar(Character.toUpperCase(event.getKeyChar()));
   }

   //======================================================================================
   /**
    * Handle text box events (upper-case"ify").
    *
    * @param event   Corresponding event
    */
   void txtLevelCode_TextValueChanged(TextEvent event) {
      int pos;
      String text = txtLevelCode.getText().toUpperCase();

      pos = txtLevelCode.getCaretPosition();
      // Covers pasted or otherwise non-typed text. The caret is restored because setText moves it.
      if (!text.equals(txtLevelCode.getText())) {
         txtLevelCode.setText(text);
         txtLevelCode.setCaretPosition(pos);
      }
   }

   //======================================================================================
   /**
    *  Paint like paint(), without erasing the screen first.
    *
    * @param  g  Graphics to be modified
    */
   public void update(Graphics g) {
      // Applet's default update clears the area before painting. Skipping that avoids a blank
      // flash on each repaint.
      paint(g);
   }

   //======================================================================================
   /**
    *  Update corners of Sparky-view screen.
    */
   public void updateCorners() {
      // Places the view so Sparky stays at a fixed spot on screen. Row 10, column 6 gives cornerY
      // -40 and cornerX -143.
      int sparkX = sparkyRow * 11, sparkY = sparkyCol * 22;
      cornerY = -110 + sparkX - 40;
      cornerX = -160 - sparkX + sparkY - 5;
   }

   //======================================================================================
   /**
    *  Update all counts...
    */
   private void updateCounters () {
      if (!ready) return;
      for (int n = 0; n < counters.size(); n++)
         ((FHCounter)counters.elementAt(n)).update();
   }

   //======================================================================================
   /**
    *  Update the score.
    */
   public void updateScore() {
      String scoreBuf;
      
      // The score is clamped to 0 to 99999 and written back. It is then zero-padded to five
      // digits, so 42 shows as "00042".
      if (score > 99999) score = 99999; if (score < 0) score = 0;
      scoreBuf = "00000" + String.valueOf(score);
      lblScore.setText(scoreBuf.substring(scoreBuf.length() - 5));
   }
   
   //======================================================================================
   /**
    * Special function to determine value of a counter, if needed.
    */
   private final int val(int arg) {
      // Arguments above Integer.MAX_VALUE / 2 (1073741823) name a counter rather than a literal,
      // and the counter's current count is returned. 1073741824 reads counter 0 and 1073741826
      // reads counter 2. Smaller and negative values, including the STAY and JUMP selectors, pass
      // through unchanged.
      if (arg > Integer.MAX_VALUE / 2)
         return ((FHCounter)counters.elementAt(arg - Integer.MAX_VALUE / 2 - 1)).count;
      else return arg;
   }

   //======================================================================================
   static class SymMouse extends MouseAdapter {
      private Funhouse funhouse;
      
      SymMouse(Funhouse adaptee) {
         this.funhouse = adaptee;
      }
      
      public void mousePressed(MouseEvent event) {
         Object object = event.getSource();
         if (object == funhouse) funhouse.Funhouse_MousePressed(event);
      }
      
      public void mouseReleased(MouseEvent event) {
         Object object = event.getSource();
         if (object == funhouse) funhouse.Funhouse_MouseReleased(event);
      }
   }

   //======================================================================================
   class SymAction implements java.awt.event.ActionListener {
      public void actionPerformed(java.awt.event.ActionEvent event) {
         Object object = event.getSource();
         if (object == btnStart)
            btnStart_ActionPerformed(event);
         else if (object == btnLoad)
            btnLoad_ActionPerformed(event);
         else if (object == btnAbout)
            btnAbout_actionPerformed(event);
         else if (object == pnlAbout)
            pnlAbout_actionPerformed(event);
         else if (object == txtLevelCode)
            txtLevelCode_ActionPerformed(event);
         else if (object == btnOK)
            btnOK_ActionPerformed(event);
      }
   }

   //======================================================================================
   static class SymKey extends java.awt.event.KeyAdapter {
      private Funhouse funhouse;
      
      SymKey(Funhouse adapter) {
         funhouse = adapter;
      }
      
      public void keyPressed(java.awt.event.KeyEvent event) {
         Object object = event.getSource();
         if (object == funhouse.txtLevelCode)
            funhouse.txtLevelCode_KeyPressed(event);
         else
            funhouse.Funhouse_KeyPressed(event);
      }
      
      public void keyReleased(java.awt.event.KeyEvent event) {
         // Key release is routed here even from the level-code field, which keeps the keyDown
         // latch from sticking.
         funhouse.Funhouse_KeyReleased(event);
      }
      
      public void keyTyped(java.awt.event.KeyEvent event) {
         Object object = event.getSource();
         if (object == funhouse.txtLevelCode)
            funhouse.txtLevelCode_KeyTyped(event);
      }
   }

   //======================================================================================
   class SymItem implements java.awt.event.ItemListener {
      public void itemStateChanged(java.awt.event.ItemEvent event) {
         Object object = event.getSource();
         if (object == chkSound)
            chkSound_ItemStateChanged(event);
      }
   }

   //======================================================================================
   static class SymFocus extends java.awt.event.FocusAdapter {
      private Funhouse funhouse;
      
      SymFocus(Funhouse adapter) {
         funhouse = adapter;
      }
      
      public void focusGained(java.awt.event.FocusEvent event) {
         Object object = event.getSource();
         if (object == funhouse.txtLevelCode)
            funhouse.txtLevelCode_FocusGained(event);
      }
      
      public void focusLost(java.awt.event.FocusEvent event) {
         Object object = event.getSource();
         if (object == funhouse.txtLevelCode)
            funhouse.txtLevelCode_FocusLost(event);
      }
   }

   //======================================================================================
   class SymText implements java.awt.event.TextListener {
      public void textValueChanged(java.awt.event.TextEvent event) {
         Object object = event.getSource();
         if (object == txtLevelCode)
            txtLevelCode_TextValueChanged(event);
      }
   }
   //{{DECLARE_CONTROLS
   java.awt.Button btnLoad = new java.awt.Button();
   java.awt.TextField txtLevelCode = new java.awt.TextField(6);
   java.awt.Label lblLevel = new java.awt.Label();
   java.awt.Label lblScore = new java.awt.Label();
   java.awt.Button btnStart = new java.awt.Button();
   java.awt.Label lblScoreTitle = new java.awt.Label();
   java.awt.Checkbox chkSound = new java.awt.Checkbox();
   java.awt.Label lblCodeTitle = new java.awt.Label();
   ImgButtonFH btnAbout = new ImgButtonFH();
   AboutBoxFH pnlAbout = new AboutBoxFH();
   java.awt.Button btnOK = new java.awt.Button();
   //}}
}
