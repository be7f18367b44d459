import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Plays the applet host's part for the tests, as javaws does: creates the game, hands it this stub
 * and context, puts it in a frame, then calls init() and start(). Also reads the game's state.
 */
class GameHost implements AppletStub, AppletContext {
   static final int STAY = -1;

   final Funhouse game = new Funhouse();
   final Frame frame = new Frame("Funhouse");
   final URL codeBase;
   final List<URL> shown = new ArrayList<URL>();
   final Map<String, Integer> plays = new HashMap<String, Integer>();

   /** Starts the game on the built code base (target/web). */
   GameHost() throws Exception {
      this(new File(System.getProperty("web.dir", "target/web")).toURI().toURL());
   }

   GameHost(URL codeBase) {
      this.codeBase = codeBase;
      game.setStub(this);
      frame.setLayout(null);
      frame.add(game);
      frame.setSize(520, 340);
      frame.setVisible(true);
      game.init();
      game.start();
   }

   void close() throws Exception {
      game.stop();
      Thread t = (Thread) get("ticker");
      if (t != null) t.join(2000);
      frame.dispose();
   }

   // ---- state ----
   Object get(String name) throws Exception {
      Field f = Funhouse.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(game);
   }

   int num(String name) throws Exception { return ((Integer) get(name)).intValue(); }

   boolean flag(String name) throws Exception { return ((Boolean) get(name)).booleanValue(); }

   /** A cell by its name in the level file: row then column, base 36. */
   int cell(String name) { return game.getCellNum(name); }

   FHBlock block(String name) throws Exception { return ((FHBlock[]) get("blocks"))[cell(name)]; }

   FHCounter counter(String name) throws Exception {
      return (FHCounter) ((Vector) get("counters")).elementAt(game.getCounterNum(name));
   }

   Object call(String name, Class<?>[] types, Object... args) throws Exception {
      Method m = Funhouse.class.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(game, args);
   }

   String makeCode(int level, int score) throws Exception {
      return (String) call("makeCode", new Class<?>[] {int.class, int.class}, level, score);
   }

   int played(String file) { Integer n = plays.get(file); return n == null ? 0 : n.intValue(); }

   // ---- acting ----
   interface Check { boolean holds() throws Exception; }

   /** Polls until the check holds, for at most ten seconds. */
   void waitFor(String what, Check check) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (!check.holds()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
         Thread.sleep(10);
      }
   }

   void press(Component c) { c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "")); }

   /** Waits until a message stops the game, as a newly loaded level does last of all. */
   void waitMessage() throws Exception {
      waitFor("a message", () -> flag("message") && flag("paused"));
   }

   /** Presses the message's OK and waits for the game to run. */
   void ok() throws Exception {
      press(game.btnOK);
      waitFor("play", () -> !flag("paused"));
   }

   void key(int id, int code) {
      game.dispatchEvent(new KeyEvent(game, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
   }

   /** Holds a key until Sparky reaches the cell, then lets go and waits until he stands still. */
   void walk(int code, String name) throws Exception {
      key(KeyEvent.KEY_PRESSED, code);
      waitFor("cell " + name, () -> num("sparkyCell") == cell(name));
      key(KeyEvent.KEY_RELEASED, code);
      waitFor("a stop", () -> num("sparkyCommand") == STAY);
   }

   void ticksLater(int ticks) throws Exception {
      int start = num("phase");
      waitFor(ticks + " ticks", () -> num("phase") >= start + ticks);
   }

   // ---- AppletStub ----
   public boolean isActive() { return true; }
   public URL getDocumentBase() { return codeBase; }
   public URL getCodeBase() { return codeBase; }
   public String getParameter(String name) { return null; }
   public AppletContext getAppletContext() { return this; }
   public void appletResize(int width, int height) { game.setSize(width, height); }

   // ---- AppletContext ----
   public AudioClip getAudioClip(URL url) {
      final AudioClip clip = Applet.newAudioClip(url);
      final String file = new File(url.getPath()).getName();
      return new AudioClip() {
         public void play() { plays.put(file, played(file) + 1); clip.play(); }
         public void loop() { clip.loop(); }
         public void stop() { clip.stop(); }
      };
   }
   public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
   public Applet getApplet(String name) { return null; }
   public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(game)); }
   public void showDocument(URL url) { shown.add(url); }
   public void showDocument(URL url, String target) { shown.add(url); }
   public void showStatus(String status) {}
   public void setStream(String key, InputStream stream) {}
   public InputStream getStream(String key) { return null; }
   public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
