/*
 * Runs one puzzle screen through numbered phases: 0 until the first load, 4 in play, 5 menu, 6
 * save box and 2 puzzle over with the answer shown. The loop thread, the key callbacks and paint
 * all synchronize on the scene, so phase, mode and the buffer only change under one lock.
 * Subclasses supply loading, saving, puzzle state, key handling and drawing, and this class
 * decides when each runs. In play every key goes through playKey, which checks isSolved after each
 * event. Paint builds the board, the answer and any box into the buffer, adds the overlay and then
 * copies the buffer to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Full-screen canvas that draws into an off-screen buffer. Its loop thread starts the game and
 * then calls update() once a second. Keys in play (phase 4) go to handleKey; the menu (phase 5),
 * the save box (phase 6) and the puzzle-over screen (phase 2) take their keys here.
 */
public abstract class GameScene extends Canvas implements Runnable {
   /**
    * Passed as the first argument of handleKey so it can tell a press from a release; keyRepeated
    * passes 7 instead.
    */
   protected final int eventPress = 1;
   protected final int eventRelease = 2;
   /**
    * Compared in drawSoftKey; the tests press the left one to open the menu and the right one to
    * reach the save box.
    */
   protected final int leftSoftKey = -6;
   protected final int rightSoftKey = -7;
   protected final int boardScreen = 0;
   protected final int moveScreen = 1;
   protected final int choiceScreen = 2;
   protected SlitherLink link;
   protected Resources resources;
   protected Image buffer;
   protected Graphics bufferGraphics;
   /**
    * 0 until run has loaded the first puzzle, and paint draws no board while it is 0; then 4 play,
    * 5 menu, 6 save box, 2 puzzle over.
    */
   protected int phase;
   protected int phaseStep;
   protected int screen;
   /**
    * Set by run to 4 when loadGame succeeds and 5 otherwise, and to 5 when FIRE moves on to the
    * next puzzle.
    */
   protected int entryMode;
   /**
    * 1 draws the menu box and 2 the save result box; closeMenu sets it back to 0.
    */
   protected int mode;
   /**
    * Kept in 0..2 by keyPressed; 0 resumes, 1 shows the answer, 2 exits. It is drawn at row
    * menuIndex + 1 because row 0 of the menu box holds the level.
    */
   protected int menuIndex;
   protected int level;
   protected int elapsed;
   protected int animFrame;
   protected boolean paused;
   protected boolean active;
   /**
    * showNotify does nothing until this is true, and the tests wait for it before sending keys.
    */
   protected boolean boardReady;
   protected boolean saved;
   protected boolean solvedByPlayer;
   protected boolean running = true;
   /**
    * paint rebuilds the board only while this is set, so a plain repaint() redraws just the
    * overlay over the old buffer.
    */
   private boolean repaintRequested;

   public GameScene(SlitherLink link, Resources resources) {
      this.link = link;
      this.resources = resources;
      // Full-screen mode is switched on before the buffer is made, so the buffer takes its size
      // from getWidth and getHeight after the switch.
      this.setFullScreenMode(true);
      this.buffer = Image.createImage(this.getWidth(), this.getHeight());
      this.bufferGraphics = this.buffer.getGraphics();
   }

   protected abstract void loadImages();

   protected abstract void releaseImages();

   protected abstract void pause();

   public abstract void saveGame();

   protected abstract boolean loadGame();

   protected abstract void newPuzzle();

   protected abstract boolean isSolved();

   public abstract void handleKey(int keyCode, int keyArg);

   protected abstract void paintScreen(Graphics graphics);

   protected abstract void paintSolution(Graphics graphics);

   protected abstract void paintOverlay(Graphics graphics);

   protected abstract void update();

   /**
    * running is checked again inside the lock because exit can clear it while the thread sleeps.
    */
   public void run() {
      while (this.running) {
         synchronized (this) {
            if (!this.running) {
               break;
            } else if (this.phase == 0) {
               this.loadImages();
               // newPuzzle always runs first and loadGame runs after it; only loadGame's result
               // picks entryMode.
               this.newPuzzle();
               this.entryMode = this.loadGame() ? 4 : 5;
               this.phase = 4;
               this.screen = this.boardScreen;
               this.requestRepaint();
            } else {
               this.update();
            }
         }

         try {
            // The sleep runs outside the lock, so keys and paint are not held up between the
            // once-a-second update calls.
            Thread.sleep(1000);
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * Copies the w by h region at srcX, srcY of img into the buffer at x, y, untransformed, which
    * suits the {srcX, srcY} pairs from Resources.digits.
    */
   protected void drawSprite(Image img, int x, int y, int srcX, int srcY, int w, int h) {
      this.bufferGraphics.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
   }

   protected void requestRepaint() {
      this.repaintRequested = true;
      this.repaint();
   }

   /**
    * Unlike requestRepaint this leaves the flag clear, so paint only redraws the overlay and
    * copies the buffer.
    */
   protected void flushBuffer() {
      this.repaint();
   }

   protected void tick() {
      this.requestRepaint();
   }

   protected synchronized void paint(Graphics g) {
      if (this.repaintRequested && this.phase != 0) {
         this.repaintRequested = false;
         this.paintScreen(this.bufferGraphics);
         // When the player solved the puzzle, the one-line box appears only on even animFrame
         // values, so it blinks as animFrame changes.
         if (this.phase == 2) {
            this.paintSolution(this.bufferGraphics);
            if (this.solvedByPlayer && this.animFrame % 2 == 0) {
               this.drawBox(new String[] {"\u6b63\u89e3"}, -1);
            }
         }

         // The menu box lists the level first and then the three options; the highlight is
         // menuIndex + 1.
         if (this.mode == 1) {
            this.drawBox(new String[] {"\u7b49\u7ea7 " + this.level, "\u7ee7\u7eed", "\u7b54\u6848", "\u9000\u51fa"}, this.menuIndex + 1);
         } else if (this.mode == 2) {
            this.drawBox(new String[] {this.saved ? "\u5df2\u4fdd\u5b58" : "\u4fdd\u5b58\u5931\u8d25"}, -1);
         }
      }

      // The overlay is drawn on every paint, even when the board is not rebuilt.
      this.paintOverlay(this.bufferGraphics);
      g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * A white box in the middle of the board, one line of text a row. The selected row is drawn
    * white on black.
    */
   private void drawBox(String[] lines, int selected) {
      Font font = Font.getDefaultFont();
      int rowHeight = font.getHeight() + 4;
      // The box is centred on y 132: with a 16 px font rowHeight is 20, so four lines give top 132
      // - 40 = 92, and the box runs from y 88 with height 88.
      int top = 132 - lines.length * rowHeight / 2;
      this.bufferGraphics.setFont(font);
      this.bufferGraphics.setColor(255, 255, 255);
      // These x values are fixed: the box spans 60..180 and is centred on x 120, where the text is
      // centred too.
      this.bufferGraphics.fillRect(60, top - 4, 120, lines.length * rowHeight + 8);
      this.bufferGraphics.setColor(0, 0, 0);
      this.bufferGraphics.drawRect(60, top - 4, 120, lines.length * rowHeight + 8);

      for (int i = 0; i < lines.length; i++) {
         // Passing -1 highlights no row. A selected row is filled in the current black and its
         // text drawn in white; the colour goes back to black after every row.
         if (i == selected) {
            this.bufferGraphics.fillRect(64, top + i * rowHeight, 112, rowHeight);
            this.bufferGraphics.setColor(255, 255, 255);
         }

         this.bufferGraphics.drawString(lines[i], 120, top + i * rowHeight + 2, Graphics.TOP | Graphics.HCENTER);
         this.bufferGraphics.setColor(0, 0, 0);
      }
   }

   /**
    * Only the two soft key codes draw a label; any other key draws nothing.
    */
   protected void drawSoftKey(int key, String label) {
      this.bufferGraphics.setColor(0, 0, 0);
      this.bufferGraphics.setFont(Font.getDefaultFont());
      if (key == this.leftSoftKey) {
         this.bufferGraphics.drawString(label, 2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
      } else if (key == this.rightSoftKey) {
         this.bufferGraphics.drawString(label, this.getWidth() - 2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   protected boolean isKeyAction(int keyCode, int action) {
      return this.getGameAction(keyCode) == action;
   }

   protected int pickLevel() {
      return this.resources.levelNumber;
   }

   /**
    * Saving is allowed only in play.
    */
   protected boolean isSaveAllowed() {
      return this.phase == 4;
   }

   /**
    * Leaves any menu or box for the board, which is redrawn in full.
    */
   protected void closeMenu() {
      this.phase = 4;
      this.mode = 0;
      this.screen = this.boardScreen;
      this.requestRepaint();
   }

   /**
    * The solve check needs phase 4 after handleKey, so a key that has just left play is not
    * scored. On a solve it adds a point, starts the blink at animFrame 0 and moves to phase 2.
    */
   private void playKey(int keyCode, int keyArg) {
      this.handleKey(keyCode, keyArg);
      if (this.phase == 4 && this.isSolved()) {
         this.resources.totalScore++;
         this.solvedByPlayer = true;
         this.animFrame = 0;
         this.phase = 2;
         this.requestRepaint();
      }
   }

   protected synchronized void keyPressed(int keyCode) {
      if (this.phase == 4) {
         this.playKey(this.eventPress, keyCode);
      } else if (this.phase == 5) {
         // UP at index 0 and DOWN at index 2 are ignored, which keeps menuIndex in 0..2.
         if (this.isKeyAction(keyCode, UP) && this.menuIndex > 0) {
            this.menuIndex--;
         } else if (this.isKeyAction(keyCode, DOWN) && this.menuIndex < 2) {
            this.menuIndex++;
         } else if (this.isKeyAction(keyCode, FIRE)) {
            if (this.menuIndex == 0) {
               this.closeMenu();
            } else if (this.menuIndex == 1) {
               // Showing the answer leaves solvedByPlayer false, so no blinking box appears and
               // the score does not change.
               this.solvedByPlayer = false;
               this.mode = 0;
               this.phase = 2;
            } else {
               this.link.exit();
               // Returns before requestRepaint because exit has already stopped the loop and
               // released the images.
               return;
            }
         }

         this.requestRepaint();
      } else if (this.phase == 6 && this.isKeyAction(keyCode, FIRE)) {
         this.closeMenu();
      } else if (this.phase == 2 && this.isKeyAction(keyCode, FIRE)) {
         // loadPuzzle wraps an id past the last puzzle back to 0, so the last puzzle is followed
         // by the first.
         this.resources.puzzleId++;
         this.resources.loadPuzzle();
         this.newPuzzle();
         this.entryMode = 5;
         this.closeMenu();
      }
   }

   /**
    * When handling the release moves to phase 6, the game is saved. saved is cleared first, so the
    * box shows the failure text unless saveGame sets it.
    */
   protected synchronized void keyReleased(int keyCode) {
      if (this.phase == 4) {
         this.playKey(this.eventRelease, keyCode);
         if (this.phase == 6) {
            this.saved = false;
            this.saveGame();
         }
      }
   }

   protected synchronized void keyRepeated(int keyCode) {
      if (this.phase == 4) {
         // Passes event kind 7 with 0 as the key argument, not the key code.
         this.playKey(7, 0);
      }
   }

   protected synchronized void hideNotify() {
      // The tests show the timer stopping while the screen is hidden.
      this.paused = true;
      this.pause();
   }

   /**
    * Before the board is ready this does nothing; after that it always returns to the board screen
    * with a full redraw.
    */
   protected synchronized void showNotify() {
      if (this.boardReady) {
         this.paused = false;
         this.screen = this.boardScreen;
         this.requestRepaint();
      }
   }
}
