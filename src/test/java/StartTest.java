/*
 * These tests build a host themselves and close it in a finally block, so the frame and ticker are
 * released even when an assertion fails. One test checks the state right after start-up on level
 * one. The others start on the probe/ test resources and check an animation entry's size and
 * offsets and a counter rule that compares one counter with another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class StartTest {

   @Test
   public void startShowsLevelOneWithItsMessage() throws Exception {
      GameHost h = new GameHost();
      try {
         assertEquals("Level: 1", h.game.lblLevel.getText());
         assertTrue(h.game.btnOK.isVisible());
         assertFalse(h.game.btnStart.isEnabled());
         assertEquals("00000", h.game.lblScore.getText());
         assertEquals("Level: 1\nOutside the Funhouse", h.get("sMessage"));
         assertEquals(15, h.block("24").alt1); // the step, built from level1.txt
         assertTrue(h.flag("paused"));
      } finally {
         h.close();
      }
   }

   @Test
   public void animEntryGivesFrameSizeAndOffset() throws Exception {
      // The code base is the probe/ test resource folder, so its level and animation files are
      // loaded instead of the built game's.
      GameHost h = new GameHost(StartTest.class.getResource("probe/"));
      try {
         FHAnim a = (FHAnim) ((Vector) h.get("anims")).elementAt(h.game.getAnimNum("tk"));
         assertEquals(88, a.width);
         assertEquals(44, a.height);
         assertEquals(0, a.xOff);
         assertEquals(-10, a.yOff);
      } finally {
         h.close();
      }
   }

   @Test
   public void compareWithOtherCounterFiresWhenEqual() throws Exception {
      GameHost h = new GameHost(StartTest.class.getResource("probe/"));
      try {
         h.ok();
         // The test waits until counter a passes 7; by then hits must be exactly 1, with when at
         // 5.
         h.waitFor("a past b", () -> h.counter("a").count > 7);
         assertEquals(1, h.counter("hits").count);
         assertEquals(5, h.counter("when").count);
      } finally {
         h.close();
      }
   }
}
