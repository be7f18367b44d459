/*
 * Each test drives a freshly started game through the same paths a player uses: key and mouse
 * events on the applet, action events on its buttons and text field, and the About box's own
 * buttons. The GameHost made before each test runs init() and start(), and the one closed after it
 * stops the ticker thread. Results are read from private fields through the host's reflection
 * helpers, and a level's progress is followed with polling waits on cells, flags and the tick
 * counter. The last group calls smaller pieces directly: level codes, script parsing, moving
 * blocks, halts bits and the random source.
 */
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_L;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One test for each thing a player does, on the shipped levels through the game's own controls. */
public class PlayTest {
   private GameHost h;

   @Before
   public void start() throws Exception { h = new GameHost(); }

   @After
   public void close() throws Exception { h.close(); }

   /**
    * Index 0 is the gadget whose animation the level-one script switches on when the ticket is
    * taken and off again at the entrance.
    */
   private FHGadget[] gadgets() throws Exception { return (FHGadget[]) h.get("gadgets"); }

   /** Level 1: from the start down past the apple to the ticket. */
   private void fetchTicket() throws Exception {
      // The path runs from the starting cell over 32, which scores the apple, and ends on 51,
      // where the ticket is taken.
      h.walk(VK_DOWN, "32");
      h.walk(VK_DOWN, "42");
      h.walk(VK_DOWN, "52");
      h.walk(VK_LEFT, "51");
   }

   private void mouse(int id, int x, int y) {
      // The event goes to the game itself, so x and y are game coordinates; it is a single
      // button-1 press with no popup.
      h.game.dispatchEvent(new MouseEvent(h.game, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
   }

   private void loadCode(String code) {
      // The text is set before the action fires, and loadLevelByCode also sends the action to the
      // text field itself, as Enter does.
      h.game.txtLevelCode.setText(code);
      h.press(h.game.btnLoad);
   }

   @Test
   public void okHidesMessageAndRunsTheGame() throws Exception {
      // This skips h.ok() so the asserts run straight after the synchronous dispatch; ticksLater
      // then shows the phase counter moving again.
      h.press(h.game.btnOK);
      assertFalse(h.game.btnOK.isVisible());
      assertFalse(h.flag("message"));
      assertTrue(h.game.btnStart.isEnabled());
      h.ticksLater(3);
   }

   @Test
   public void keysWalkClimbAndBounce() throws Exception {
      // The opening message keeps the game paused, so almost every test dismisses it first.
      h.ok();
      h.walk(VK_RIGHT, "23");
      // VK_L also moves Sparky one column east here, from 23 up the step onto 24.
      h.walk(VK_L, "24");
      assertEquals(15, h.num("sparkyAlt"));     // climbed the step
      // This uses press and release rather than walk(), because Sparky never reaches a new cell;
      // the test waits on the bounced flag and then checks that he is still on 24.
      h.key(KeyEvent.KEY_PRESSED, VK_RIGHT);  // the ledge beyond is too high
      h.waitFor("a bounce", () -> h.flag("bounced"));
      h.key(KeyEvent.KEY_RELEASED, VK_RIGHT);
      h.waitFor("a stop", () -> h.num("sparkyCommand") == GameHost.STAY);
      assertEquals(h.cell("24"), h.num("sparkyCell"));
   }

   @Test
   public void mouseWalksWhileHeld() throws Exception {
      h.ok();
      // A held mouse button on this point, which lies east of Sparky, moves him like a held key
      // until it is released.
      mouse(MouseEvent.MOUSE_PRESSED, 295, 180);  // right of Sparky
      h.waitFor("cell 23", () -> h.num("sparkyCell") == h.cell("23"));
      mouse(MouseEvent.MOUSE_RELEASED, 295, 180);
      h.waitFor("a stop", () -> h.num("sparkyCommand") == GameHost.STAY);
      int cell = h.num("sparkyCell");
      h.ticksLater(3);
      assertEquals(cell, h.num("sparkyCell"));
      // Once he stops, sparkyCol is 2 mod 4, and three more ticks leave his cell unchanged.
      assertEquals(2, h.num("sparkyCol") % 4);
   }

   @Test
   public void levelOneScript() throws Exception {
      h.ok();
      h.walk(VK_DOWN, "32");
      // Stepping onto 32 adds 50, shown zero-padded to five digits, and removes the block's upper
      // animation.
      assertEquals("00050", h.game.lblScore.getText());
      assertNull(h.block("32").upperAnim);
      h.walk(VK_UP, "22");
      h.walk(VK_DOWN, "32");
      // Walking back onto 32 leaves the score at 50, so the item is scored only on the first
      // visit.
      assertEquals("00050", h.game.lblScore.getText());  // once only
      assertNull(gadgets()[0].anim);
      h.walk(VK_DOWN, "42");
      h.walk(VK_DOWN, "52");
      h.walk(VK_LEFT, "51");
      assertNull(h.block("51").upperAnim);
      assertNotNull(gadgets()[0].anim);
      assertEquals(1, h.counter("got").count);
      h.walk(VK_UP, "41");
      h.key(KeyEvent.KEY_PRESSED, VK_RIGHT);
      // Holding right from 41 pushes at the entrance on 47 until its halts value drops to 0; that
      // clears both animations and raises got to 2.
      h.waitFor("the entrance to open", () -> h.block("47").halts == 0);
      h.key(KeyEvent.KEY_RELEASED, VK_RIGHT);
      assertNull(h.block("47").upperAnim);
      assertNull(gadgets()[0].anim);
      assertEquals(2, h.counter("got").count);
   }

   @Test
   public void levelTwoScript() throws Exception {
      h.ok();
      // makeCode is reached by reflection to get a valid code for level 2 with score 0, and the
      // loaded level then shows its message.
      loadCode(h.makeCode(2, 0));
      h.waitMessage();
      assertEquals("Level: 2", h.game.lblLevel.getText());
      h.ok();
      h.key(KeyEvent.KEY_PRESSED, VK_RIGHT);
      // The key is held only until Sparky reaches the conveyor on 11; after release the conveyor
      // alone carries him to 15.
      h.waitFor("the conveyor", () -> h.num("sparkyCell") == h.cell("11"));
      h.key(KeyEvent.KEY_RELEASED, VK_RIGHT);
      h.waitFor("the end of the conveyor", () -> h.num("sparkyCell") == h.cell("15"));
      FHBlock lift = h.block("35"), gate = h.block("30");
      // These waits must succeed in this order: lift 35 rises to 60, its colour changes, and it
      // returns to 0; then gate 30 rises to 40 and falls back to 0.
      h.waitFor("the lift at its top", () -> lift.alt1 == 60);
      h.waitFor("the ?T rule", () -> lift.baseColor.equals(new Color(240, 240, 120)));
      h.waitFor("the lift at its bottom", () -> lift.alt1 == 0);
      h.waitFor("the gate up at clk = shut", () -> gate.alt1 == 40);
      h.waitFor("the gate down at clk = cyc", () -> gate.alt1 == 0);
   }

   @Test
   public void entranceLeadsToLevelTwoWithACode() throws Exception {
      h.ok();
      h.walk(VK_DOWN, "32");
      h.walk(VK_DOWN, "42");
      h.key(KeyEvent.KEY_PRESSED, VK_RIGHT);  // no ticket: the entrance only bounces
      // Without the ticket the push only bounces off 47, which keeps halts at 31.
      h.waitFor("a bounce at the entrance", () -> h.flag("bounced") && h.num("hitCell") == h.cell("47"));
      h.key(KeyEvent.KEY_RELEASED, VK_RIGHT);
      assertEquals(31, h.block("47").halts);
      // The detour through 56 and along row 5 to 51 collects the ticket before returning to 41.
      h.walk(VK_DOWN, "56");
      h.walk(VK_LEFT, "51");
      h.walk(VK_UP, "41");
      h.key(KeyEvent.KEY_PRESSED, VK_RIGHT);
      h.waitMessage();
      h.key(KeyEvent.KEY_RELEASED, VK_RIGHT);
      assertEquals("Level: 2", h.game.lblLevel.getText());
      String message = (String) h.get("sMessage");
      int at = message.indexOf("Level Code: ");
      assertTrue(message, at > 0);
      // The code starts right after the 12-character "Level Code: " prefix; checkCode on it sets
      // newLevel to 2 and newScore to the 150 carried over.
      String code = message.substring(at + 12);
      assertEquals(true, h.call("checkCode", new Class<?>[] {String.class}, code));
      assertEquals(2, h.num("newLevel"));
      assertEquals(150, h.num("newScore"));
   }

   @Test
   public void loadLevelByCode() throws Exception {
      h.ok();
      // 1230 and 450 survive the round trip unchanged, while levelCodeRoundTripAndCheck shows 4567
      // coming back as 4560.
      loadCode(h.makeCode(2, 1230));
      h.waitMessage();
      assertEquals("Level: 2", h.game.lblLevel.getText());
      assertEquals("01230", h.game.lblScore.getText());
      h.ok();
      h.game.txtLevelCode.setText(h.makeCode(2, 450));
      h.press(h.game.txtLevelCode);  // Enter
      h.waitMessage();
      assertEquals("00450", h.game.lblScore.getText());
      h.ok();
      loadCode("ZZZZZZ");
      h.waitMessage();  // the pause is taken after the next tick
      assertTrue(((String) h.get("sMessage")).contains("Invalid Level Code"));
      assertTrue(h.game.btnOK.isVisible());
      h.ok();
      // An empty code brings up no message and keeps the score, checked two ticks later.
      loadCode("");
      h.ticksLater(2);
      assertFalse(h.flag("message"));
      assertEquals("00450", h.game.lblScore.getText());
   }

   @Test
   public void restartPutsTheLevelBack() throws Exception {
      h.ok();
      h.walk(VK_DOWN, "32");
      assertEquals("00050", h.game.lblScore.getText());
      // Start reloads the level: the apple on 32 is back and the score returns to 0.
      h.press(h.game.btnStart);
      h.waitMessage();
      assertNotNull(h.block("32").upperAnim);
      assertEquals("00000", h.game.lblScore.getText());
   }

   @Test
   public void soundPlaysOnlyWhenChecked() throws Exception {
      h.ok();
      fetchTicket();
      assertEquals(0, h.played("take.au"));
      h.game.chkSound.setState(true);
      // Checkbox.setState fires no ItemEvent, so the event is dispatched by hand to switch sound
      // on and load the clips.
      h.game.chkSound.dispatchEvent(new ItemEvent(h.game.chkSound, ItemEvent.ITEM_STATE_CHANGED,
         h.game.chkSound, ItemEvent.SELECTED));
      for (Object clip : (Vector) h.get("clips")) assertTrue(((MyAudioClip) clip).loaded);
      int fetched = h.played("take.au");  // loading plays each clip once
      h.press(h.game.btnStart);
      h.waitMessage();
      h.ok();
      fetchTicket();
      // After the restart, taking the ticket with sound on plays take.au exactly once more.
      assertEquals(fetched + 1, h.played("take.au"));
   }

   @Test
   public void aboutPausesAndResumes() throws Exception {
      h.ok();
      ImgButtonFH about = h.game.btnAbout;
      // The About button is given a mouse press and release rather than an action event.
      about.dispatchEvent(new MouseEvent(about, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
      about.dispatchEvent(new MouseEvent(about, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
      assertTrue(h.game.pnlAbout.isVisible());
      assertFalse(h.game.btnLoad.isEnabled());
      // The first sleep lets the pause take hold; the phase must then stay the same for 400 ms
      // while the box is open.
      Thread.sleep(150);
      int phase = h.num("phase");
      Thread.sleep(400);
      assertEquals(phase, h.num("phase"));
      h.press(h.game.pnlAbout.btnWeb);
      // btnWeb goes through showDocument, which the host records in shown instead of opening a
      // page.
      assertEquals(1, h.shown.size());
      assertEquals(h.game.pnlAbout.webURL, h.shown.get(0));
      h.press(h.game.pnlAbout.btnOK);
      assertFalse(h.game.pnlAbout.isVisible());
      assertTrue(h.game.btnLoad.isEnabled());
      h.ticksLater(2);
   }

   @Test
   public void aboutBoxOnItsOwn() {
      AboutBoxFH.DriverFrame frame = new AboutBoxFH.DriverFrame();
      assertTrue(frame.getComponent(0) instanceof AboutBoxFH);
      frame.dispose();
   }

   @Test
   public void hostStopAndStart() throws Exception {
      h.ok();
      Thread ticker = (Thread) h.get("ticker");
      // stop() must end the ticker within 2 s, and start() must create a new thread that ticks
      // again.
      h.game.stop();
      ticker.join(2000);
      assertFalse(ticker.isAlive());
      h.game.start();
      assertNotSame(ticker, h.get("ticker"));
      h.ticksLater(3);
   }

   // ---- the rules that play rests on ----

   @Test
   public void levelCodeRoundTripAndCheck() throws Exception {
      String code = h.makeCode(7, 4567);
      Class<?>[] str = {String.class};
      assertEquals(true, h.call("checkCode", str, code));
      assertEquals(7, h.num("newLevel"));
      // The score 4567 is returned as 4560.
      assertEquals(4560, h.num("newScore"));
      char c = code.charAt(1);
      // The second character is changed to a different letter, 'A' becomes 'B' and anything else
      // becomes 'A', so the code must fail the check.
      String changed = code.charAt(0) + (c == 'A' ? "B" : "A") + code.substring(2);
      assertEquals(false, h.call("checkCode", str, changed));
   }

   @Test
   public void scriptSkipsBadConditionAndUnknownAction() {
      // This yields three rules: "?C got 1" gives COUNT_EQ, the unknown "?X" falls back to ALWAYS,
      // and "&" is skipped as an action; the J arguments come out as 5, 6 and 7.
      FHProg p = new FHProg("?C got 1 J 5 ?X J 6 & J 7", true, h.game);
      assertEquals(3, p.rules.size());
      int[] conditions = {Funhouse.COUNT_EQ, Funhouse.ALWAYS, Funhouse.ALWAYS};
      for (int r = 0; r < 3; r++) {
         FHRule rule = (FHRule) p.rules.elementAt(r);
         assertEquals(conditions[r], rule.condition);
         assertEquals(Funhouse.ADJUST_SCORE, rule.action);
         assertEquals(5 + r, rule.arg1);
      }
   }

   @Test
   public void movingBlockReversesOrStopsAtLimit() {
      for (boolean stops : new boolean[] {false, true}) {
         FHBlock b = new FHBlock(0, 0);
         b.topLimit = 10;
         b.increment = 4;
         b.limitStops = stops;
         // With a limit of 10 and steps of 4, alt1 goes 4, 8 and then 10, clamped and with
         // reachTop set; the fourth move either reverses to -4, giving 6, or stops at 10.
         b.moveBlock();
         b.moveBlock();
         assertFalse(b.reachTop);
         b.moveBlock();
         assertEquals(10, b.alt1);
         assertTrue(b.reachTop);
         b.moveBlock();
         assertEquals(stops ? 10 : 6, b.alt1);
         assertEquals(stops ? 4 : -4, b.increment);
      }
   }

   @Test
   public void haltsBitsWallOneDirection() {
      FHBlock b = new FHBlock(0, 0);
      b.halts = 1 << Funhouse.EAST;
      // The EAST bit of halts makes only eastward moves meet a height of 10000; north and the form
      // with no direction give 0.
      assertEquals(10000, b.getAlt(0, Funhouse.EAST));
      assertEquals(0, b.getAlt(0, Funhouse.NORTH));
      assertEquals(0, b.getAlt(0));
      b.setDAlt(70);  // a roof above is reported once he is near it
      assertEquals(70, b.getAlt(60, Funhouse.EAST));
   }

   @Test
   public void randomStaysInRange() {
      MyRandom rand = new MyRandom();
      for (int n : new int[] {8, 10}) {
         boolean[] seen = new boolean[n];
         // Any result outside 0..n-1 throws from the array store, and 2000 draws must hit every
         // value for both 8 and 10.
         for (int i = 0; i < 2000; i++) seen[rand.nextInt(n)] = true;
         for (boolean s : seen) assertTrue(s);
      }
      try {
         rand.nextInt(0);
         fail("n 0 accepted");
      } catch (IllegalArgumentException e) {}
   }
}
