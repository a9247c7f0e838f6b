/*
 * Runs one Slither Link board on a 10×10 grid of cells. It draws the clues, the player's edges and
 * a moving cursor, turns key events into cursor moves and edge changes, checks the player's edges
 * against the stored answer, and saves or restores the whole position in a record store. handleKey
 * only changes state, chooses which screen to paint and requests a repaint. paintScreen then
 * redraws either the whole board or only the old and new cursor spots, and sets inputAccepted
 * again so the next key is taken. The answer grids, clues, level and score are shared through the
 * resources object, and update drives the per-tick timer and animation.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every paint method uses the same 19-pixel pitch. Grid point (c, r) sits at pixel (25 + 19c, 37 +
 * 19r). A horizontal edge is drawn from (28 + 19c, 37 + 19r) and a vertical one from (25 + 19c, 40
 * + 19r).
 */
public class SlitherLinkGameScreen extends GameScene {
   /**
    * Clue grid indexed [row][col]. Values 0–3 are drawn as digits and 4 marks an empty cell. It
    * stays null until newPuzzle allocates it, and loadGame writes rows into it, so it must be
    * allocated before a load.
    */
   private int[][] clues = null;
   private Image levelIcon;
   /**
    * Cursor position whose meaning follows editMode: a horizontal edge (x 0–9, y 0–10), a vertical
    * edge (x 0–10, y 0–9) or a cell (both 0–9).
    */
   int cursorX;
   int cursorY;
   /**
    * Where the cursor was before the last move. drawPreviousCell repaints that spot in its normal
    * look, choosing the kind of spot by prevEditMode.
    */
   int prevCursorX;
   int prevCursorY;
   private Image answerIcon;
   int lastRow;
   private static final int cellOffset = 18;
   private static final int margin = 30;
   
   /**
    * drawing keeps the partial repaints from re-entering. inputAccepted is cleared by each handled
    * key and set again only after the repaint for that key has run, so a key arriving in between
    * is dropped by the branches that test it.
    */
   private boolean drawing = true;
   private boolean inputAccepted = true;
   int lastCol;
   int hintCount;
   int solvedCount;
   int spareCount;
   int spareIndex;
   private Image background;
   private Image[] horizontalChoiceImages;
   private Image[] verticalChoiceImages;
   private Image boxSprites;
   private Image numberSprites;
   private Image boardBackground;
   private Image crossImage;
   private Image dotImage;
   private Image bugImage;
   private Image cursorImage;
   private Image levelDigits;
   private Image answerDigits;
   /**
    * 0 means a horizontal edge, 1 a vertical edge and 2 a cell. It decides which array the cursor
    * indexes and which key branch in handleKey runs.
    */
   private int editMode;
   private int prevEditMode;
   /**
    * Edge states indexed [col][row]: this array is 10 columns by 11 rows of top and bottom edges,
    * and verticalLines is 11 columns by 10 rows of left and right edges. Cell (c, r) is bounded by
    * horizontalLines[c][r] and [c][r+1] and by verticalLines[c][r] and [c+1][r].
    */
   private int[][] horizontalLines;
   private int[][] verticalLines;
   private static final int STATE_NONE = 0;
   private static final int STATE_LINE = 1;
   private static final int STATE_CROSS = 2;
   /**
    * Set by a press and cleared by the matching release. While it is set, handleKey replaces the
    * repeat event with savedKeyCode and savedKeyArg.
    */
   private boolean keyHeld;
   private int savedKeyCode;
   private int savedKeyArg;

   /**
    * The cursor starts on the vertical edge at (0,0). clues remain null here until newPuzzle runs,
    * which drawBoard calls in entry mode 5.
    */
   public SlitherLinkGameScreen(SlitherLink link, Resources resources) {
      super(link, resources);
      this.cursorX = 0;
      this.cursorY = 0;
      this.prevCursorX = 0;
      this.prevCursorY = 0;
      this.lastRow = 0;
      this.keyHeld = false;
      this.lastCol = 0;
      this.editMode = 1;
      this.prevEditMode = 1;
      this.hintCount = 0;
      this.solvedCount = 0;
      this.spareCount = 0;
      this.spareIndex = 0;
      this.horizontalLines = new int[10][11];
      this.verticalLines = new int[11][10];
      this.reset();
   }

   /**
    * Puts the scene back to phase 0 at step 0. In phase 0, update neither runs the timer nor
    * animates.
    */
   public void reset() {
      this.phase = 0;
      this.phaseStep = 0;
   }

   /**
    * Draws the timer only when the game is not paused, and advances elapsed by one per call up to
    * a cap of 3600. The digits are taken before the increment, so the shown value lags the counter
    * by one call: elapsed 59 shows 59 and leaves 60. The area is blanked white and the background
    * strip is copied back before the digits go on, 8 pixels apart from x=168.
    */
   protected void drawTimer() {
      short[][] digits = this.resources.timeDigits(this.elapsed, 1);
      if (!this.paused) {
         if (this.elapsed < 3600) {
            this.elapsed++;
         }

         this.bufferGraphics.setColor(255, 255, 255);
         this.bufferGraphics.fillRect(167, 3, 42, 16);
         this.drawSprite(this.background, 165, 2, 165, 3, 45, 17);
         Image image = this.resources.loadImage("rgcllink_time_all.png");

         for (int i = 0; i < digits.length; i++) {
            this.drawSprite(image, 168 + i * 8, 4, digits[i][0], digits[i][1], 8, 14);
         }

         this.flushBuffer();
      }
   }

   /**
    * Paints the whole board: a header with level and score, the dots, the clues, every edge state,
    * the cursor and the soft-key labels. In entry mode 5 it first builds a fresh puzzle if none
    * exists; other modes draw whatever clues already holds. Setting boardReady lets update start
    * the timer, and setting active lets handleKey accept keys.
    */
   private void drawBoard(Graphics graphics) {
      if (this.entryMode != 1) {
         if (this.entryMode == 5) {
            if (this.clues == null) {
               this.newPuzzle();
            }
         } else if (this.entryMode == 4) {
         }
      }

      this.boardReady = true;
      graphics.drawImage(this.background, 0, 0, 20);
      graphics.drawImage(this.levelIcon, 18, 3, 20);
      this.drawSprite(this.levelDigits, 63, 3, this.resources.levelOffset(this.resources.levelNumber), 0, 12, 14);
      graphics.drawImage(this.answerIcon, 80, 3, 20);
      // Digit i is placed at x = 140 - 6i, so later entries of the digit array land further left.
      short[][] digits = this.resources.digits(this.resources.totalScore, 1);

      for (int i = 0; i < digits.length; i++) {
         this.drawSprite(this.answerDigits, 140 - i * 6, 5, digits[i][0], digits[i][1], 6, 9);
      }

      graphics.drawImage(this.boardBackground, 14, 26, 20);

      // The dots sit on an 11×11 lattice, 19 pixels apart, starting at (25, 37).
      int row;
      for (int col = 0; col < 11; col++) {
         for (row = 0; row < 11; row++) {
            graphics.drawImage(this.dotImage, 25 + col * 19, 37 + row * 19, 20);
         }
      }

      // A clue digit is cut from numberSprites at source x = clue × 9, so clue 3 uses the strip at
      // 27. It is drawn offset (7, 5) into its cell.
      for (int col = 0; col < 10; col++) {
         for (row = 0; row < 10; row++) {
            int clue = this.clues[row][col];
            if (clue != 4) {
               this.drawSprite(this.numberSprites, 25 + col * 19 + 7, 37 + row * 19 + 5, clue * 9, 0, 9, 12);
            }
         }
      }

      // One pair of loops covers both edge arrays by swapping indices. It draws
      // horizontalLines[col][row] with col 0–9 and row 0–10, and verticalLines[row][col] with row
      // serving as the 0–10 column.
      for (int col = 0; col < 10; col++) {
         for (row = 0; row < 11; row++) {
            this.drawHorizontalLineAt(graphics, col, row);
            this.drawVerticalLineAt(graphics, row, col);
         }
      }

      this.drawCursor(graphics);
      graphics.drawImage(this.bugImage, 220, 217, 20);
      this.active = true;
      this.drawSoftKey(this.leftSoftKey, "\u83dc\u5355");
      this.drawSoftKey(this.rightSoftKey, "\u4fdd\u5b58");
   }

   /**
    * Partial repaint after a cursor move. It restores the spot the cursor left, then draws the
    * cursor in its new place. It acts only once a key has cleared inputAccepted, and it sets
    * inputAccepted again so the next key is taken.
    */
   private void redrawMove(Graphics graphics) {
      if (this.drawing && !this.inputAccepted) {
         this.drawing = false;
         this.drawPreviousCell(graphics);
         this.drawCursor(graphics);
         this.drawing = true;
         this.inputAccepted = true;
      }
   }

   /**
    * Partial repaint after FIRE changed the edge under the cursor. The board background is painted
    * over the edge first so the old line or cross does not show through, then the highlighted
    * image for the new state is drawn. An edge with a line uses image 2; an empty or crossed edge
    * uses image 1, and a crossed edge also gets the cross mark on top.
    */
   private void drawPendingChoice(Graphics graphics) {
      if (this.drawing && !this.inputAccepted) {
         this.drawing = false;
         if (this.editMode == 0) {
            int state = this.horizontalLines[this.cursorX][this.cursorY];
            if (state == STATE_LINE) {
               this.drawSprite(this.boardBackground, 28 + this.cursorX * 19, 36 + this.cursorY * 19, 5, 5, 16, 5);
               graphics.drawImage(this.horizontalChoiceImages[2], 28 + this.cursorX * 19, 37 + this.cursorY * 19, 20);
            } else if (state == STATE_CROSS) {
               this.drawSprite(this.boardBackground, 28 + this.cursorX * 19, 36 + this.cursorY * 19, 5, 5, 16, 7);
               graphics.drawImage(this.horizontalChoiceImages[1], 28 + this.cursorX * 19, 37 + this.cursorY * 19, 20);
               graphics.drawImage(this.crossImage, 28 + this.cursorX * 19 + 5, 36 + this.cursorY * 19, 20);
            } else if (state == STATE_NONE) {
               this.drawSprite(this.boardBackground, 28 + this.cursorX * 19, 36 + this.cursorY * 19, 5, 5, 16, 7);
               graphics.drawImage(this.horizontalChoiceImages[1], 28 + this.cursorX * 19, 37 + this.cursorY * 19, 20);
            }
         } else if (this.editMode == 1) {
            int state = this.verticalLines[this.cursorX][this.cursorY];
            if (state == STATE_LINE) {
               this.drawSprite(this.boardBackground, 24 + this.cursorX * 19, 40 + this.cursorY * 19, 5, 5, 5, 16);
               graphics.drawImage(this.verticalChoiceImages[2], 25 + this.cursorX * 19, 40 + this.cursorY * 19, 20);
            } else if (state == STATE_CROSS) {
               this.drawSprite(this.boardBackground, 23 + this.cursorX * 19, 40 + this.cursorY * 19, 5, 5, 7, 16);
               graphics.drawImage(this.verticalChoiceImages[1], 25 + this.cursorX * 19, 40 + this.cursorY * 19, 20);
               graphics.drawImage(this.crossImage, 24 + this.cursorX * 19, 40 + this.cursorY * 19 + 5, 20);
            } else if (state == STATE_NONE) {
               this.drawSprite(this.boardBackground, 23 + this.cursorX * 19, 40 + this.cursorY * 19, 5, 5, 7, 16);
               graphics.drawImage(this.verticalChoiceImages[1], 25 + this.cursorX * 19, 40 + this.cursorY * 19, 20);
            }
         }

         this.drawing = true;
         this.inputAccepted = true;
      }
   }

   /**
    * Redraws any crosses on the four edges of cell (col, row): the left edge verticalLines[col],
    * the right edge [col+1], the top edge horizontalLines[col][row] and the bottom edge [row+1].
    * It is called right after the cell's area is painted, so those marks end up on top. col and
    * row must be at most 9, or col+1 and row+1 run past the arrays.
    */
   private void drawCrossesAround(int col, int row, Graphics graphics) {
      if (this.verticalLines[col][row] == STATE_CROSS) {
         graphics.drawImage(this.crossImage, 24 + col * 19, 40 + row * 19 + 5, 20);
      }

      if (this.verticalLines[col + 1][row] == STATE_CROSS) {
         graphics.drawImage(this.crossImage, 24 + (col + 1) * 19, 40 + row * 19 + 5, 20);
      }

      if (this.horizontalLines[col][row] == STATE_CROSS) {
         graphics.drawImage(this.crossImage, 28 + col * 19 + 5, 36 + row * 19, 20);
      }

      if (this.horizontalLines[col][row + 1] == STATE_CROSS) {
         graphics.drawImage(this.crossImage, 28 + col * 19 + 5, 36 + (row + 1) * 19, 20);
      }
   }

   /**
    * Draws a vertical edge in its normal look. State 1 draws line image 0, state 2 draws the cross
    * mark 5 pixels lower, and state 0 draws nothing because the board background is already there.
    */
   private void drawVerticalLineAt(Graphics graphics, int col, int row) {
      int state = this.verticalLines[col][row];
      if (state == STATE_LINE) {
         graphics.drawImage(this.verticalChoiceImages[0], 25 + col * 19, 40 + row * 19, 20);
      } else if (state == STATE_CROSS) {
         graphics.drawImage(this.crossImage, 24 + col * 19, 40 + row * 19 + 5, 20);
      }
   }

   /**
    * Draws the cursor highlight for the current mode, then redraws the clue of cell (cursorX,
    * cursorY). That cell lies below a horizontal edge or right of a vertical edge. In cell mode
    * the digit comes from boxSprites instead of numberSprites.
    */
   private void drawCursor(Graphics graphics) {
      int state;
      // Images 1 and 2 are the highlighted forms. Image 2 is for an edge holding a line; image 1
      // is for an empty or crossed edge, with the cross mark added over a crossed one.
      switch(this.editMode) {
      case 0:
         state = this.horizontalLines[this.cursorX][this.cursorY];
         if (state == STATE_LINE) {
            graphics.drawImage(this.horizontalChoiceImages[2], 28 + this.cursorX * 19, 37 + this.cursorY * 19, 20);
         } else if (state == STATE_CROSS) {
            graphics.drawImage(this.horizontalChoiceImages[1], 28 + this.cursorX * 19, 37 + this.cursorY * 19, 20);
            graphics.drawImage(this.crossImage, 28 + this.cursorX * 19 + 5, 36 + this.cursorY * 19, 20);
         } else if (state == STATE_NONE) {
            graphics.drawImage(this.horizontalChoiceImages[1], 28 + this.cursorX * 19, 37 + this.cursorY * 19, 20);
         }
         break;
      case 1:
         state = this.verticalLines[this.cursorX][this.cursorY];
         if (state == STATE_LINE) {
            graphics.drawImage(this.verticalChoiceImages[2], 25 + this.cursorX * 19, 40 + this.cursorY * 19, 20);
         } else if (state == STATE_CROSS) {
            graphics.drawImage(this.verticalChoiceImages[1], 25 + this.cursorX * 19, 40 + this.cursorY * 19, 20);
            graphics.drawImage(this.crossImage, 24 + this.cursorX * 19, 40 + this.cursorY * 19 + 5, 20);
         } else if (state == STATE_NONE) {
            graphics.drawImage(this.verticalChoiceImages[1], 25 + this.cursorX * 19, 40 + this.cursorY * 19, 20);
         }
         break;
      case 2:
         graphics.drawImage(this.cursorImage, 28 + this.cursorX * 19, 40 + this.cursorY * 19, 20);
         this.drawCrossesAround(this.cursorX, this.cursorY, graphics);
      }

      // Edges on row 10 or column 10 have no cell at clues[cursorY][cursorX], so the clue redraw
      // is skipped there.
      if (this.cursorY <= 9 && this.cursorX <= 9) {
         int clue = this.clues[this.cursorY][this.cursorX];
         if (clue != 4) {
            if (this.editMode == 2) {
               this.drawSprite(this.boxSprites, 25 + this.cursorX * 19 + 7, 37 + this.cursorY * 19 + 5, clue * 9, 0, 9, 12);
            } else {
               this.drawSprite(this.numberSprites, 25 + this.cursorX * 19 + 7, 37 + this.cursorY * 19 + 5, clue * 9, 0, 9, 12);
            }
         }
      }

   }

   /**
    * Removes the highlight at the previous cursor spot, choosing by prevEditMode. A cell gets a
    * 16×16 background patch plus its crosses. An edge with a line is redrawn with plain image 0,
    * while an empty or crossed edge gets a background strip and, if crossed, the mark again. The
    * clue there is then redrawn with the normal digit sprites.
    */
   private void drawPreviousCell(Graphics graphics) {
      int state;
      if (this.prevEditMode == 2) {
         this.drawSprite(this.boardBackground, 28 + this.prevCursorX * 19, 40 + this.prevCursorY * 19, 5, 5, 16, 16);
         this.drawCrossesAround(this.prevCursorX, this.prevCursorY, graphics);
      } else if (this.prevEditMode == 0) {
         state = this.horizontalLines[this.prevCursorX][this.prevCursorY];
         if (state == STATE_LINE) {
            graphics.drawImage(this.horizontalChoiceImages[0], 28 + this.prevCursorX * 19, 37 + this.prevCursorY * 19, 20);
         } else if (state == STATE_CROSS) {
            this.drawSprite(this.boardBackground, 28 + this.prevCursorX * 19, 35 + this.prevCursorY * 19, 5, 5, 16, 7);
            graphics.drawImage(this.crossImage, 28 + this.prevCursorX * 19 + 5, 36 + this.prevCursorY * 19, 20);
         } else if (state == STATE_NONE) {
            this.drawSprite(this.boardBackground, 28 + this.prevCursorX * 19, 35 + this.prevCursorY * 19, 5, 5, 16, 7);
         }
      } else if (this.prevEditMode == 1) {
         state = this.verticalLines[this.prevCursorX][this.prevCursorY];
         if (state == STATE_LINE) {
            graphics.drawImage(this.verticalChoiceImages[0], 25 + this.prevCursorX * 19, 40 + this.prevCursorY * 19, 20);
         } else if (state == STATE_CROSS) {
            this.drawSprite(this.boardBackground, 23 + this.prevCursorX * 19, 40 + this.prevCursorY * 19, 5, 5, 7, 16);
            graphics.drawImage(this.crossImage, 24 + this.prevCursorX * 19, 40 + this.prevCursorY * 19 + 5, 20);
         } else if (state == STATE_NONE) {
            this.drawSprite(this.boardBackground, 23 + this.prevCursorX * 19, 40 + this.prevCursorY * 19, 5, 5, 7, 16);
         }
      }

      // Uses the same bound as drawCursor: a previous spot on edge row 10 or column 10 has no cell
      // whose clue needs restoring.
      if (this.prevCursorY <= 9 && this.prevCursorX <= 9) {
         state = this.clues[this.prevCursorY][this.prevCursorX];
         if (state != 4) {
            this.drawSprite(this.numberSprites, 25 + this.prevCursorX * 19 + 7, 37 + this.prevCursorY * 19 + 5, state * 9, 0, 9, 12);
         }
      }

   }

   /**
    * Draws answer edge (col, row) as a plain vertical line when resources marks it 1; any other
    * value draws nothing.
    */
   private void drawSolutionVertical(Graphics graphics, int col, int row) {
      if (this.resources.answerVertical[col][row] == 1) {
         graphics.drawImage(this.verticalChoiceImages[0], 25 + col * 19, 40 + row * 19, 20);
      }
   }

   /**
    * Draws answer edge (col, row) as a plain horizontal line when resources marks it 1; any other
    * value draws nothing.
    */
   private void drawSolutionHorizontal(Graphics graphics, int col, int row) {
      if (this.resources.answerHorizontal[col][row] == 1) {
         graphics.drawImage(this.horizontalChoiceImages[0], 28 + col * 19, 37 + row * 19, 20);
      }
   }

   /**
    * Draws a horizontal edge in its normal look. A line draws image 0 at (28 + 19col, 37 + 19row),
    * and a cross draws the mark 5 pixels right and one pixel up from there.
    */
   private void drawHorizontalLineAt(Graphics graphics, int col, int row) {
      int state = this.horizontalLines[col][row];
      if (state == STATE_LINE) {
         graphics.drawImage(this.horizontalChoiceImages[0], 28 + col * 19, 37 + row * 19, 20);
      } else if (state == STATE_CROSS) {
         graphics.drawImage(this.crossImage, 28 + col * 19 + 5, 36 + row * 19, 20);
      }

   }

   /**
    * Picks the repaint from the screen that handleKey set: the full board, a cursor move, or a
    * changed edge. Any other screen value paints nothing here.
    */
   protected void paintScreen(Graphics graphics) {
      if (this.screen == this.boardScreen) {
         this.drawBoard(graphics);
      } else if (this.screen == this.moveScreen) {
         this.redrawMove(graphics);
      } else if (this.screen == this.choiceScreen) {
         this.drawPendingChoice(graphics);
      }

   }

   /**
    * In each choice array, index 0 is the plain line, 1 the highlighted edge without a line and 2
    * the highlighted line. drawCursor, drawPendingChoice and drawPreviousCell rely on that order.
    * This must run before any paint method.
    */
   protected void loadImages() {
      this.horizontalChoiceImages = new Image[3];
      this.verticalChoiceImages = new Image[3];
      this.levelIcon = this.resources.loadImage("rgcllink_level.png");
      this.answerDigits = this.resources.loadImage("rgcllink_seikai-all.png");
      this.answerIcon = this.resources.loadImage("rgcllink_seikai.png");
      this.levelDigits = this.resources.loadImage("rgcllink_level-all.png");
      this.boxSprites = this.resources.loadImage("rgcllink_pzlbox-all.png");
      this.numberSprites = this.resources.loadImage("0123-red.png");
      this.boardBackground = this.resources.loadImage("rgcllink_pzlbox_bg.png");
      this.dotImage = this.resources.loadImage("logcllink_dot.png");
      this.bugImage = this.resources.loadImage("bug.png");
      this.horizontalChoiceImages[0] = this.resources.loadImage("rgcllink_choice-2_yoko.png");
      this.horizontalChoiceImages[1] = this.resources.loadImage("rgcllink_choice-3_yoko.png");
      this.horizontalChoiceImages[2] = this.resources.loadImage("rgcllink_choice-4_yoko.png");
      this.verticalChoiceImages[0] = this.resources.loadImage("rgcllink_choice-2.png");
      this.verticalChoiceImages[1] = this.resources.loadImage("rgcllink_choice-3.png");
      this.verticalChoiceImages[2] = this.resources.loadImage("rgcllink_choice-4.png");
      this.cursorImage = this.resources.loadImage("logcllink_chice.png");
      this.crossImage = this.resources.loadImage("rgcllink_choice-x.png");
      this.background = this.resources.loadImage("rgcllink_bg.png");
   }

   /**
    * Drops these image references and requests a collection. loadImages has to run again before
    * the next paint.
    */
   protected void releaseImages() {
      this.horizontalChoiceImages = null;
      this.verticalChoiceImages = null;
      this.crossImage = null;
      this.boardBackground = null;
      this.boxSprites = null;
      this.levelIcon = null;
      this.answerIcon = null;
      this.answerDigits = null;
      this.dotImage = null;
      this.bugImage = null;
      this.numberSprites = null;
      this.cursorImage = null;
      System.gc();
   }

   /**
    * Clearing active makes handleKey ignore every key until drawBoard sets it again.
    */
   protected void pause() {
      this.active = false;
   }

   /**
    * Writes the position into one record of store "scratchpad3". The order is: level as a byte,
    * puzzle id and score, then for each row ten clues followed by ten answer clues, then 110
    * groups of four ints (player horizontal, answer horizontal, player vertical, answer vertical),
    * then mode, cursors and elapsed. That totals 1 + 8 + 800 + 1760 + 28 = 2597 bytes. loadGame
    * reads the same order, so both must change together. saved is set only when every step
    * succeeds; any exception closes what was opened and is swallowed.
    */
   public void saveGame() {
      ByteArrayOutputStream byteArrayOutputStream = null;
      DataOutputStream dataOutputStream = null;
      RecordStore recordStore = null;

      try {
         byteArrayOutputStream = new ByteArrayOutputStream();
         dataOutputStream = new DataOutputStream(byteArrayOutputStream);
         // writeByte keeps only the low 8 bits, and loadGame reads the byte back signed and
         // rejects values of 0 or less, so a level must be 1–127 to round-trip.
         dataOutputStream.writeByte(this.resources.levelNumber);
         dataOutputStream.writeInt(this.resources.puzzleId);
         dataOutputStream.writeInt(this.resources.totalScore);

         int i;
         for (i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
               dataOutputStream.writeInt(this.clues[i][j]);
            }

            for (int j = 0; j < 10; j++) {
               dataOutputStream.writeInt(this.resources.answerClues[i][j]);
            }
         }

         // i is the horizontal column and vertical row (0–9), and j is the horizontal row and
         // vertical column (0–10). Together they cover all 110 entries of each edge array.
         for (i = 0; i < 10; i++) {
            for (int j = 0; j < 11; j++) {
               dataOutputStream.writeInt(this.horizontalLines[i][j]);
               dataOutputStream.writeInt(this.resources.answerHorizontal[i][j]);
               dataOutputStream.writeInt(this.verticalLines[j][i]);
               dataOutputStream.writeInt(this.resources.answerVertical[j][i]);
            }
         }

         dataOutputStream.writeInt(this.editMode);
         dataOutputStream.writeInt(this.prevEditMode);
         dataOutputStream.writeInt(this.cursorX);
         dataOutputStream.writeInt(this.cursorY);
         dataOutputStream.writeInt(this.prevCursorX);
         dataOutputStream.writeInt(this.prevCursorY);
         dataOutputStream.writeInt(this.elapsed);
         byte[] record = byteArrayOutputStream.toByteArray();
         recordStore = RecordStore.openRecordStore("scratchpad3", true);
         dataOutputStream.close();
         byteArrayOutputStream.close();
         // The save always lives in record 1; create it on first save.
         if (recordStore.getNumRecords() < 1) {
            recordStore.addRecord(record, 0, record.length);
         } else {
            recordStore.setRecord(1, record, 0, record.length);
         }

         recordStore.closeRecordStore();
         this.saved = true;
      } catch (Exception e) {
         try {
            if (dataOutputStream != null) {
               dataOutputStream.close();
            }

            if (byteArrayOutputStream != null) {
               byteArrayOutputStream.close();
            }

            if (recordStore != null) {
               recordStore.closeRecordStore();
            }
         } catch (Exception e1) {
         }
      }

      byteArrayOutputStream = null;
      dataOutputStream = null;
      recordStore = null;
      System.gc();
   }

   /**
    * Restores the position that saveGame wrote, reading the fields in exactly the order they were
    * written. It returns false when the store is missing (opening without create throws, which is
    * caught), when the store is empty, when the level byte is 0 or less, or when any read fails.
    * Values read before a failure stay assigned in resources and in this object. clues must
    * already be allocated, because the rows are read into it.
    */
   protected boolean loadGame() {
      RecordStore recordStore = null;
      ByteArrayInputStream byteArrayInputStream = null;
      DataInputStream dataInputStream = null;

      try {
         recordStore = RecordStore.openRecordStore("scratchpad3", false);
         // An empty store means no position has been saved yet.
         if (recordStore.getNumRecords() <= 0) {
            recordStore.closeRecordStore();
            return false;
         }

         byte[] record = recordStore.getRecord(1);
         byteArrayInputStream = new ByteArrayInputStream(record);
         dataInputStream = new DataInputStream(byteArrayInputStream);
         this.resources.levelNumber = dataInputStream.readByte();
         // A level of 0 or below is treated as no usable save.
         if (this.resources.levelNumber <= 0) {
            dataInputStream.close();
            recordStore.closeRecordStore();
            return false;
         }

         this.resources.puzzleId = dataInputStream.readInt();
         this.resources.totalScore = dataInputStream.readInt();

         int i;
         for (i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
               this.clues[i][j] = dataInputStream.readInt();
            }

            for (int j = 0; j < 10; j++) {
               this.resources.answerClues[i][j] = dataInputStream.readInt();
            }
         }

         for (i = 0; i < 10; i++) {
            for (int j = 0; j < 11; j++) {
               this.horizontalLines[i][j] = dataInputStream.readInt();
               this.resources.answerHorizontal[i][j] = dataInputStream.readInt();
               this.verticalLines[j][i] = dataInputStream.readInt();
               this.resources.answerVertical[j][i] = dataInputStream.readInt();
            }
         }

         this.editMode = dataInputStream.readInt();
         this.prevEditMode = dataInputStream.readInt();
         this.cursorX = dataInputStream.readInt();
         this.cursorY = dataInputStream.readInt();
         this.prevCursorX = dataInputStream.readInt();
         this.prevCursorY = dataInputStream.readInt();
         this.elapsed = dataInputStream.readInt();
         dataInputStream.close();
         byteArrayInputStream.close();
         recordStore.closeRecordStore();
         return true;
      } catch (Exception e) {
         try {
            if (dataInputStream != null) {
               dataInputStream.close();
            }

            if (byteArrayInputStream != null) {
               byteArrayInputStream.close();
            }

            if (recordStore != null) {
               recordStore.closeRecordStore();
            }
         } catch (Exception e1) {
         }

         return false;
      }
   }

   /**
    * Starts a fresh attempt. It copies the answer clues into a new clue grid, clears every edge to
    * STATE_NONE, puts the cursor on the vertical edge at (0,0) and zeroes the timer. The answer
    * grids in resources are read but not changed.
    */
   protected void newPuzzle() {
      this.clues = new int[10][10];

      int i;
      int j;
      for (i = 0; i < 10; i++) {
         for (j = 0; j < 10; j++) {
            this.clues[i][j] = this.resources.answerClues[i][j];
         }
      }

      for (i = 0; i < 10; i++) {
         for (j = 0; j < 11; j++) {
            this.horizontalLines[i][j] = STATE_NONE;
            this.verticalLines[j][i] = STATE_NONE;
         }
      }

      this.editMode = 1;
      this.prevEditMode = 1;
      this.cursorX = this.cursorY = 0;
      this.prevCursorX = this.prevCursorY = 0;
      this.elapsed = 0;
   }

   /**
    * The board counts as solved exactly when the player's lines match the answer. Each answer edge
    * (value 1) must hold STATE_LINE, and no other edge may hold STATE_LINE; a cross or a blank is
    * accepted away from the loop. For example, answer 0 with a player cross passes, while answer 1
    * with a player cross returns false.
    */
   protected boolean isSolved() {
      for (int i = 0; i < 10; i++) {
         for (int j = 0; j < 11; j++) {
            if (this.verticalLines[j][i] == STATE_NONE && this.resources.answerVertical[j][i] == 1) {
               return false;
            }

            if (this.verticalLines[j][i] == STATE_LINE && this.resources.answerVertical[j][i] != 1) {
               return false;
            }

            if (this.verticalLines[j][i] == STATE_CROSS && this.resources.answerVertical[j][i] == 1) {
               return false;
            }

            if (this.horizontalLines[i][j] == STATE_NONE && this.resources.answerHorizontal[i][j] == 1) {
               return false;
            }

            if (this.horizontalLines[i][j] == STATE_LINE && this.resources.answerHorizontal[i][j] != 1) {
               return false;
            }

            if (this.horizontalLines[i][j] == STATE_CROSS && this.resources.answerHorizontal[i][j] == 1) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Turns key events into state changes for the current editMode, sets screen to moveScreen or
    * choiceScreen and requests a repaint; the paint then unlocks input. Each move first copies the
    * cursor into prevCursorX, prevCursorY and prevEditMode so redrawMove can erase it. The soft
    * keys are handled after the mode branches, on release, in any mode.
    */
   public void handleKey(int keyCode, int keyArg) {
      if(!this.active) return;
      // While a key is held, the (7, 0) event replays the last pressed key.
      if(this.keyHeld && keyCode == 7 && keyArg == 0) {
         // The replayed event is the stored press, so it runs through the same branch as the
         // original key.
         keyCode = this.savedKeyCode;
         keyArg = this.savedKeyArg;
      }
      // From a cell, the four actions move to one of its four edges. DOWN goes to the bottom
      // edge (y+1), UP to the top edge (same y), LEFT to the left edge (same x), and RIGHT to
      // the right edge (x+1). These stay in range because a cell's x and y are at most
      // 9.
      if(this.editMode == 2) {
         if(keyCode == this.eventRelease && this.isKeyAction(keyArg, DOWN)) this.keyHeld = false;
         if(keyCode == this.eventPress && this.isKeyAction(keyArg, DOWN)) {
            if(this.inputAccepted) {
               this.inputAccepted = false;
               this.screen = this.moveScreen;
               this.editMode = 0;
               this.prevEditMode = 2;
               this.prevCursorY = this.cursorY;
               this.prevCursorX = this.cursorX;
               ++this.cursorY;
            }
            this.keyHeld = true;
            this.savedKeyCode = keyCode;
            this.savedKeyArg = keyArg;
            this.requestRepaint();
         }

         if(keyCode == this.eventRelease && this.isKeyAction(keyArg, UP)) this.keyHeld = false;
         if(keyCode == this.eventPress && this.isKeyAction(keyArg, UP) && this.inputAccepted) {
            this.inputAccepted = false;
            this.screen = this.moveScreen;
            this.editMode = 0;
            this.prevEditMode = 2;
            this.prevCursorY = this.cursorY;
            this.prevCursorX = this.cursorX;
            this.keyHeld = true;
            this.savedKeyCode = keyCode;
            this.savedKeyArg = keyArg;
            this.requestRepaint();
         }

         if(keyCode == this.eventRelease && this.isKeyAction(keyArg, LEFT)) this.keyHeld = false;
         if(keyCode == this.eventPress && this.isKeyAction(keyArg, LEFT) && this.inputAccepted) {
            this.inputAccepted = false;
            this.screen = this.moveScreen;
            this.editMode = 1;
            this.prevEditMode = 2;
            this.prevCursorY = this.cursorY;
            this.prevCursorX = this.cursorX;
            this.keyHeld = true;
            this.savedKeyCode = keyCode;
            this.savedKeyArg = keyArg;
            this.requestRepaint();
         }

         if(keyCode == this.eventRelease && this.isKeyAction(keyArg, RIGHT)) {
            this.keyHeld = false;
            this.requestRepaint();
         }
         if(keyCode == this.eventPress && this.isKeyAction(keyArg, RIGHT) && this.inputAccepted) {
            this.inputAccepted = false;
            this.screen = this.moveScreen;
            this.editMode = 1;
            this.prevEditMode = 2;
            this.prevCursorY = this.cursorY;
            this.prevCursorX = this.cursorX;
            ++this.cursorX;
            this.keyHeld = true;
            this.savedKeyCode = keyCode;
            this.savedKeyArg = keyArg;
            this.requestRepaint();
         }
      } else {
         // From a horizontal edge, UP and DOWN step into the cell above or below, and LEFT and
         // RIGHT slide along the row of edges, kept within columns 0–9. Edge (x, y) is the top of
         // cell (x, y), so DOWN keeps y and UP uses y-1.
         if(this.editMode == 0) {
            if(keyCode == this.eventRelease && this.isKeyAction(keyArg, DOWN)) this.keyHeld = false;
            if(keyCode == this.eventPress && this.isKeyAction(keyArg, DOWN) && this.inputAccepted) {
               this.inputAccepted = false;
               this.screen = this.moveScreen;
               this.editMode = 2;
               this.prevEditMode = 0;
               this.prevCursorY = this.cursorY;
               this.prevCursorX = this.cursorX;
               // Row 10 is the bottom border with no cell below it, so the mode returns to 0 and
               // the cursor stays on the edge.
               if(this.cursorY == 10) {
                  this.editMode = 0;
                  this.prevCursorY = 9;
               }
               this.keyHeld = true;
               this.savedKeyCode = keyCode;
               this.savedKeyArg = keyArg;
               this.requestRepaint();
            }

            if(keyCode == this.eventRelease && this.isKeyAction(keyArg, UP)) this.keyHeld = false;
            if(keyCode == this.eventPress && this.isKeyAction(keyArg, UP) && this.inputAccepted) {
               this.inputAccepted = false;
               this.screen = this.moveScreen;
               this.editMode = 2;
               this.prevEditMode = 0;
               this.prevCursorY = this.cursorY;
               this.prevCursorX = this.cursorX;
               // On row 0 there is no cell above, so cursorY stays and the mode returns to 0.
               if(this.cursorY != 0) --this.cursorY;
               else
                  this.editMode = 0;
               this.keyHeld = true;
               this.savedKeyCode = keyCode;
               this.savedKeyArg = keyArg;
               this.requestRepaint();
            }

            if(keyCode == this.eventRelease && this.isKeyAction(keyArg, LEFT)) this.keyHeld = false;
            if(keyCode == this.eventPress && this.isKeyAction(keyArg, LEFT) && this.inputAccepted) {
               this.inputAccepted = false;
               this.screen = this.moveScreen;
               this.editMode = 0;
               this.prevEditMode = 0;
               this.prevCursorY = this.cursorY;
               this.prevCursorX = this.cursorX;
               if(this.cursorX != 0) --this.cursorX;
               this.keyHeld = true;
               this.savedKeyCode = keyCode;
               this.savedKeyArg = keyArg;
               this.requestRepaint();
            }

            if(keyCode == this.eventRelease && this.isKeyAction(keyArg, RIGHT)) this.keyHeld = false;
            if(keyCode == this.eventPress && this.isKeyAction(keyArg, RIGHT) && this.inputAccepted) {
               this.inputAccepted = false;
               this.screen = this.moveScreen;
               this.editMode = 0;
               this.prevEditMode = 0;
               this.prevCursorY = this.cursorY;
               this.prevCursorX = this.cursorX;
               if(this.cursorX != 9) ++this.cursorX;
               this.savedKeyCode = keyCode;
               this.savedKeyArg = keyArg;
               this.keyHeld = true;
               this.requestRepaint();
            }

            // FIRE cycles the edge under the cursor. It switches to choiceScreen so that only
            // this edge is redrawn.
            if(keyCode == this.eventPress && this.isKeyAction(keyArg, FIRE) && this.inputAccepted) {
               this.inputAccepted = false;
               this.editMode = 0;
               int state = this.horizontalLines[this.cursorX][this.cursorY];
               this.screen = this.choiceScreen;
               // Each press cycles the edge through NONE, LINE, CROSS and back to NONE. Two
               // presses on an empty edge leave a cross.
               switch (state) {
               case STATE_NONE:
                  this.horizontalLines[this.cursorX][this.cursorY] = STATE_LINE;
                  break;
               case STATE_LINE:
                  this.horizontalLines[this.cursorX][this.cursorY] = STATE_CROSS;
                  break;
               case STATE_CROSS:
                  this.horizontalLines[this.cursorX][this.cursorY] = STATE_NONE;
               }

               this.requestRepaint();
            }
         } else {
            // From a vertical edge, UP and DOWN slide along the column, kept within rows 0–9, and
            // LEFT and RIGHT step into a cell. Edge (x, y) is the left side of cell (x, y), so
            // RIGHT keeps x and LEFT uses x-1.
            if(this.editMode == 1) {
               if(keyCode == this.eventRelease && this.isKeyAction(keyArg, DOWN)) this.keyHeld = false;
               if(keyCode == this.eventPress && this.isKeyAction(keyArg, DOWN) && this.inputAccepted) {
                  this.inputAccepted = false;
                  this.screen = this.moveScreen;
                  this.editMode = 1;
                  this.prevEditMode = 1;
                  this.prevCursorY = this.cursorY;
                  this.prevCursorX = this.cursorX;
                  if(this.cursorY != 9) ++this.cursorY;
                  this.savedKeyCode = keyCode;
                  this.savedKeyArg = keyArg;
                  this.keyHeld = true;
                  this.requestRepaint();
               }

               if(keyCode == this.eventRelease && this.isKeyAction(keyArg, UP)) this.keyHeld = false;
               if(keyCode == this.eventPress && this.isKeyAction(keyArg, UP) && this.inputAccepted) {
                  this.inputAccepted = false;
                  this.screen = this.moveScreen;
                  this.editMode = 1;
                  this.prevEditMode = 1;
                  this.prevCursorY = this.cursorY;
                  this.prevCursorX = this.cursorX;
                  if(this.cursorY != 0) --this.cursorY;
                  this.savedKeyCode = keyCode;
                  this.savedKeyArg = keyArg;
                  this.keyHeld = true;
                  this.requestRepaint();
               }

               if(keyCode == this.eventRelease && this.isKeyAction(keyArg, LEFT)) this.keyHeld = false;
               if(keyCode == this.eventPress && this.isKeyAction(keyArg, LEFT) && this.inputAccepted) {
                  this.inputAccepted = false;
                  this.screen = this.moveScreen;
                  this.editMode = 2;
                  this.prevEditMode = 1;
                  this.prevCursorY = this.cursorY;
                  this.prevCursorX = this.cursorX;
                  // At column 0 there is no cell to the left, so the mode returns to 1 and the
                  // cursor stays.
                  if(this.cursorX != 0) --this.cursorX;
                  else
                     this.editMode = 1;
                  this.savedKeyCode = keyCode;
                  this.savedKeyArg = keyArg;
                  this.keyHeld = true;
                  this.requestRepaint();
               }

               if(keyCode == this.eventRelease && this.isKeyAction(keyArg, RIGHT)) this.keyHeld = false;
               if(keyCode == this.eventPress && this.isKeyAction(keyArg, RIGHT) && this.inputAccepted) {
                  this.inputAccepted = false;
                  this.screen = this.moveScreen;
                  this.editMode = 2;
                  this.prevEditMode = 1;
                  this.prevCursorY = this.cursorY;
                  this.prevCursorX = this.cursorX;
                  // Column 10 is the right border with no cell beyond it, so the mode returns to 1
                  // and the cursor stays on the edge.
                  if(this.cursorX == 10) this.editMode = 1;
                  else
                     this.prevCursorX = this.cursorX;
                  this.savedKeyCode = keyCode;
                  this.savedKeyArg = keyArg;
                  this.keyHeld = true;
                  this.requestRepaint();
               }

               if(keyCode == this.eventPress && this.isKeyAction(keyArg, FIRE) && this.inputAccepted) {
                  this.inputAccepted = false;
                  this.editMode = 1;
                  int state = this.verticalLines[this.cursorX][this.cursorY];
                  this.screen = this.choiceScreen;
                  // This uses the same NONE, LINE, CROSS cycle as for horizontal edges, applied to
                  // the vertical edge under the cursor.
                  switch (state) {
                  case STATE_NONE:
                     this.verticalLines[this.cursorX][this.cursorY] = STATE_LINE;
                     break;
                  case STATE_LINE:
                     this.verticalLines[this.cursorX][this.cursorY] = STATE_CROSS;
                     break;
                  case STATE_CROSS:
                     this.verticalLines[this.cursorX][this.cursorY] = STATE_NONE;
                  }

                  this.requestRepaint();
               }
            }
         }
      }

      // Releasing the left soft key closes the menu and sets phase 5, menu index 0, mode 1 and the
      // level from pickLevel. Releasing the right soft key sets phase 6 and mode 2, but only when
      // isSaveAllowed agrees.
      if(keyCode == this.eventRelease && keyArg == this.leftSoftKey) {
         this.closeMenu();
         this.phase = 5;
         this.menuIndex = 0;
         this.mode = 1;
         this.level = this.pickLevel();
         this.requestRepaint();
      } else if(keyCode == this.eventRelease && keyArg == this.rightSoftKey && this.isSaveAllowed()) {
         this.phase = 6;
         this.mode = 2;
         this.requestRepaint();
      }

   }

   /**
    * Paints the header and clues as drawBoard does, but draws the answer edges from resources in
    * place of the player's edges. It draws no cursor or soft keys and changes no flags.
    */
   protected void paintSolution(Graphics g) {
      g.drawImage(this.levelIcon, 18, 3, 20);
      this.drawSprite(this.levelDigits, 63, 3, this.resources.levelOffset(this.resources.levelNumber), 0, 12, 14);
      g.drawImage(this.answerIcon, 80, 3, 20);
      short[][] digits = this.resources.digits(this.resources.totalScore, 1);

      for(int i = 0; i < digits.length; ++i) this.drawSprite(this.answerDigits, 140 - i * 6, 5, digits[i][0], digits[i][1], 6, 9);

      g.drawImage(this.boardBackground, 14, 26, 20);

      int i;
      int row;
      for(i = 0; i < 11; ++i)
         for(row = 0; row < 11; ++row) g.drawImage(this.dotImage, 25 + i * 19, 37 + row * 19, 20);

      for(i = 0; i < 10; ++i) {
         for(row = 0; row < 10; ++row) {
            int clue = this.clues[row][i];
            if(clue != 4) this.drawSprite(this.numberSprites, 25 + i * 19 + 7, 37 + row * 19 + 5, clue * 9, 0, 9, 12);
         }
      }

      // Uses the same index swap as drawBoard, so one pair of loops covers the 10×11 horizontal
      // and 11×10 vertical answer grids.
      for(i = 0; i < 10; ++i)
         for(row = 0; row < 11; ++row) {
            this.drawSolutionHorizontal(g, i, row);
            this.drawSolutionVertical(g, row, i);
         }

      g.drawImage(this.bugImage, 220, 217, 20);
   }

   protected void paintOverlay(Graphics g) {
   }

   /**
    * Per-tick work, chosen by phase. The timer runs in any phase outside 0–3 and 10–14 once
    * drawBoard has set boardReady. Phase 2 instead advances animFrame, wrapping to 0 once it
    * passes animLimit (a limit of 3 gives 0, 1, 2, 3, 0), and then calls tick.
    */
   protected void update() {
      if(this.phase != 14 && this.phase != 0 && this.phase != 1 && this.phase != 2 && this.phase != 3 && this.phase != 12 && this.phase != 10 && this.phase != 11 && this.phase != 13) {
         if(this.boardReady) this.drawTimer();
      } else if(this.phase == 2) {
         ++this.animFrame;
         if(this.animFrame > this.resources.animLimit) this.animFrame = 0;
         this.tick();
      }

   }
}
