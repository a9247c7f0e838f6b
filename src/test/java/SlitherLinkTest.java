/*
 * Plays the game end to end under MicroEmulator. startGame boots or restarts the MIDlet headless
 * and waits for a ready screen, press and action send key events straight into that screen and
 * flush repaints, and pixel reads the off-screen buffer back so colours can be asserted. Each test
 * starts with the save store deleted and ends by stopping the loop thread. cursorTo and markEdges
 * replay the loaded answer arrays as cursor moves and FIRE presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Each test starts the SlitherLink MIDlet under MicroEmulator, headless, and plays it through the
 * screen's key events.
 */
public class SlitherLinkTest {
   /**
    * Colours expected in the buffer, compared after pixel masks off alpha.
    */
   private static final int LINE = 0x2020a0;
   private static final int CURSOR_LINE = 0xff8000;
   private static final int CROSS = 0xe00000;
   private static final int CLUE = 0xf0a0a0;
   private SlitherLinkGameScreen screen;

   @Before
   public void clearSave() throws Exception {
      System.setProperty("java.awt.headless", "true");
      // The store can only be reached once the emulator has started. It is opened with create
      // first so that the delete never fails on a missing store.
      if (MIDletBridge.getMicroEmulator() != null) {
         RecordStore.openRecordStore("scratchpad3", true).closeRecordStore();
         RecordStore.deleteRecordStore("scratchpad3");
      }
   }

   @After
   public void stopLoop() {
      this.screen.running = false;
   }

   private void startGame() throws Exception {
      this.screen = null;
      // The first test boots the emulator with in-memory RMS on a 240x320 device; later tests
      // start the MIDlet again inside the same emulator.
      if (MIDletBridge.getMicroEmulator() == null) {
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "SlitherLink"});
      } else {
         ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      }

      // Polls every 50 ms, up to 100 times or about 5 s, until the current displayable is the game
      // screen and its board is ready.
      for (int i = 0; i < 100 && (this.screen == null || !this.screen.boardReady); i++) {
         Thread.sleep(50);
         Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
         this.screen = current instanceof SlitherLinkGameScreen ? (SlitherLinkGameScreen)current : null;
      }

      assertTrue(this.screen.boardReady);
   }

   private void press(int keyCode) {
      this.screen.keyPressed(keyCode);
      this.screen.keyReleased(keyCode);
      // serviceRepaints makes sure the buffer shows the keys' effect before any pixel is read.
      this.screen.serviceRepaints();
   }

   private void action(int gameAction) {
      this.press(this.screen.getKeyCode(gameAction));
   }

   private int pixel(int x, int y) {
      int[] rgb = new int[1];
      this.screen.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   /**
    * Moves the cursor along horizontal edges, or along vertical edges when onVertical: the move
    * across the edges passes through a cell.
    */
   private void cursorTo(int x, int y, boolean onVertical) {
      while (this.screen.cursorY != y) {
         int key = this.screen.cursorY < y ? Canvas.DOWN : Canvas.UP;
         this.action(key);
         if (!onVertical) {
            this.action(key);
         }
      }

      while (this.screen.cursorX != x) {
         int key = this.screen.cursorX < x ? Canvas.RIGHT : Canvas.LEFT;
         this.action(key);
         if (onVertical) {
            this.action(key);
         }
      }
   }

   /** Marks every edge that is 1 in edges, indexed [col][row], row by row. */
   private void markEdges(int[][] edges, boolean onVertical) {
      // Goes row by row and then column by column, matching the [col][row] layout of the answer
      // arrays.
      for (int row = 0; row < edges[0].length; row++) {
         for (int col = 0; col < edges.length; col++) {
            if (edges[col][row] == 1) {
               this.cursorTo(col, row, onVertical);
               this.action(Canvas.FIRE);
            }
         }
      }
   }

   @Test
   public void startShowsTheFirstPuzzle() throws Exception {
      this.startGame();
      String firstRow = "0.....0..0";
      for (int col = 0; col < 10; col++) {
         // A cell shows the clue colour at this point of its 19 px square exactly when the first
         // puzzle's file row has a digit there.
         assertEquals(firstRow.charAt(col) != '.', this.pixel(25 + col * 19 + 8, 37 + 6) == CLUE);
      }

      assertEquals(1, this.screen.resources.levelNumber);
      assertEquals(0, this.screen.resources.puzzleId);
      // At most one tick can have passed since the board became ready.
      assertTrue(this.screen.elapsed <= 1);
   }

   @Test
   public void cursorMovesBetweenEdgesAndCells() throws Exception {
      this.startGame();
      // LEFT at column 0 leaves the cursor where it is.
      this.action(Canvas.LEFT);
      assertEquals(0, this.screen.cursorX);
      this.action(Canvas.RIGHT);
      this.action(Canvas.RIGHT);
      this.action(Canvas.DOWN);
      assertEquals(1, this.screen.cursorX);
      assertEquals(1, this.screen.cursorY);
      this.action(Canvas.LEFT);
      this.action(Canvas.UP);
      assertEquals(0, this.screen.cursorX);
      assertEquals(1, this.screen.cursorY);
      // A held DOWN with one repeat ends just one row lower, at row 2.
      int down = this.screen.getKeyCode(Canvas.DOWN);
      this.screen.keyPressed(down);
      this.screen.serviceRepaints();
      this.screen.keyRepeated(down);
      this.screen.serviceRepaints();
      this.screen.keyReleased(down);
      assertEquals(0, this.screen.cursorX);
      assertEquals(2, this.screen.cursorY);
   }

   @Test
   public void fireCyclesTheEdgeLineCrossEmpty() throws Exception {
      this.startGame();
      this.action(Canvas.FIRE);
      // FIRE cycles an edge through line, cross and empty. A line under the cursor shows the
      // cursor colour and takes the plain line colour once the cursor moves away.
      assertEquals(CURSOR_LINE, this.pixel(26, 45));
      this.action(Canvas.FIRE);
      assertEquals(CROSS, this.pixel(26, 47));
      this.action(Canvas.FIRE);
      this.action(Canvas.DOWN);
      assertEquals(0xffffff, this.pixel(26, 47));
      this.action(Canvas.UP);
      this.action(Canvas.FIRE);
      this.action(Canvas.DOWN);
      assertEquals(LINE, this.pixel(26, 45));
   }

   @Test
   public void timerRunsOnlyInPlay() throws Exception {
      this.startGame();
      Thread.sleep(2200);
      assertTrue(this.screen.elapsed >= 1);
      Display display = Display.getDisplay(this.screen.link);
      // Showing another displayable calls hideNotify; the 300 ms wait lets a tick already running
      // finish before elapsed is sampled.
      display.setCurrent(new Form(""));
      Thread.sleep(300);
      int paused = this.screen.elapsed;
      Thread.sleep(1500);
      assertEquals(paused, this.screen.elapsed);
      display.setCurrent(this.screen);
      Thread.sleep(2200);
      assertTrue(this.screen.elapsed > paused);
      // Menu, DOWN to the answer option, then FIRE enters phase 2, where the timer must stand
      // still.
      this.press(this.screen.leftSoftKey);
      this.action(Canvas.DOWN);
      this.action(Canvas.FIRE);
      int over = this.screen.elapsed;
      Thread.sleep(1500);
      assertEquals(over, this.screen.elapsed);
   }

   @Test
   public void markingTheAnswerSolvesAndFireBringsTheNextPuzzle() throws Exception {
      this.startGame();
      Resources resources = this.screen.resources;
      this.action(Canvas.RIGHT);
      this.action(Canvas.UP);
      // Marks every horizontal answer edge, then returns to row 0 and steps onto the vertical
      // edges before marking those; the last FIRE triggers the solve check in playKey.
      this.markEdges(resources.answerHorizontal, false);

      this.cursorTo(this.screen.cursorX, 0, false);
      this.action(Canvas.DOWN);
      this.action(Canvas.LEFT);
      this.markEdges(resources.answerVertical, true);

      assertEquals(2, this.screen.phase);
      assertEquals(1, resources.totalScore);
      // FIRE on the solved screen loads puzzle 1 and returns to play with that puzzle unsolved.
      this.action(Canvas.FIRE);
      assertEquals(4, this.screen.phase);
      assertEquals(1, resources.puzzleId);
      assertFalse(this.screen.isSolved());
   }

   @Test
   public void menuResumesShowsTheAnswerAndExits() throws Exception {
      this.startGame();
      this.press(this.screen.leftSoftKey);
      assertEquals(5, this.screen.phase);
      this.action(Canvas.FIRE);
      assertEquals(4, this.screen.phase);
      this.press(this.screen.leftSoftKey);
      this.action(Canvas.DOWN);
      this.action(Canvas.FIRE);
      assertEquals(2, this.screen.phase);
      assertEquals(0, this.screen.resources.totalScore);
      // The answer is drawn, so a loop edge of the first puzzle shows the line colour without the
      // score changing.
      assertEquals(LINE, this.pixel(25, 37 + 5 * 19 + 6));
      this.action(Canvas.FIRE);
      this.press(this.screen.leftSoftKey);
      // Two DOWNs reach menu index 2, which exits and clears running.
      this.action(Canvas.DOWN);
      this.action(Canvas.DOWN);
      this.action(Canvas.FIRE);
      assertFalse(this.screen.running);
      assertNotSame(this.screen.link, MIDletBridge.getCurrentMIDlet());
   }

   @Test
   public void saveIsRestoredByANewGame() throws Exception {
      this.startGame();
      // Each pass shows the answer and then moves to the next puzzle, so after two passes puzzleId
      // is 2.
      for (int i = 0; i < 2; i++) {
         this.press(this.screen.leftSoftKey);
         this.action(Canvas.DOWN);
         this.action(Canvas.FIRE);
         this.action(Canvas.FIRE);
      }

      this.action(Canvas.FIRE);
      this.action(Canvas.RIGHT);
      this.action(Canvas.DOWN);
      this.screen.resources.totalScore = 3;
      // The wait lets at least one tick pass, so the saved elapsed time is above 0.
      Thread.sleep(1200);
      this.press(this.screen.rightSoftKey);
      assertEquals(6, this.screen.phase);
      assertTrue(this.screen.saved);
      byte[] record = RecordStore.openRecordStore("scratchpad3", false).getRecord(1);
      // The record is 2597 bytes, and its last four bytes, read as a big-endian int, hold the
      // elapsed seconds.
      assertEquals(2597, record.length);
      this.screen.running = false;
      // Restarting keeps the store, so the new screen restores the cursor, time, puzzle, level,
      // score and the marked edge.
      this.startGame();
      assertEquals(0, this.screen.cursorX);
      assertEquals(1, this.screen.cursorY);
      assertEquals(ByteBuffer.wrap(record).getInt(2593), this.screen.elapsed);
      assertTrue(this.screen.elapsed > 0);
      assertEquals(2, this.screen.resources.puzzleId);
      assertEquals(2, this.screen.resources.levelNumber);
      assertEquals(3, this.screen.resources.totalScore);
      assertEquals(LINE, this.pixel(26, 45));
      this.press(this.screen.rightSoftKey);
      RecordStore.deleteRecordStore("scratchpad3");
   }

   @Test
   public void loadGameRefusesAnEmptyStoreAndLevelZero() throws Exception {
      this.startGame();
      // loadGame must return false with no store, with an empty store, and with a five-byte record
      // whose leading bytes are zero.
      assertFalse(this.screen.loadGame());
      RecordStore store = RecordStore.openRecordStore("scratchpad3", true);
      store.closeRecordStore();
      assertFalse(this.screen.loadGame());
      RecordStore.deleteRecordStore("scratchpad3");
      store = RecordStore.openRecordStore("scratchpad3", true);
      store.addRecord(new byte[] {0, 0, 0, 0, 1}, 0, 5);
      store.closeRecordStore();
      assertFalse(this.screen.loadGame());
      RecordStore.deleteRecordStore("scratchpad3");
   }
}
