/*
 * Holds the state shared across puzzles together with asset helpers. loadPuzzle reads the whole
 * text resource, keeps its trimmed non-blank lines, and fills the level and the answer arrays for
 * puzzleId. The digit helpers turn a number into x offsets in a horizontal strip of digit images,
 * with 0 at offset 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Images, digit sprites and the puzzle data. A puzzle in /puzzles.txt is 32 lines: its level, 10
 * lines of clues ('.' for none), 11 lines of horizontal edges and 10 lines of vertical edges, '1'
 * for an edge on the loop. Blank lines between puzzles are skipped.
 */
public class Resources {
   public byte levelNumber;
   public int puzzleId;
   /**
    * Raised by GameScene each time the player solves a puzzle.
    */
   public int totalScore;
   public int animLimit = 1;
   /**
    * Indexed [row][col]; holds 0..9 from the file's digits, or 4 where the file has '.'.
    */
   public int[][] answerClues = new int[10][10];
   /** Indexed [col][row], with col 0..9 and row 0..10. */
   public int[][] answerHorizontal = new int[10][11];
   /** Indexed [col][row], with col 0..10 and row 0..9. */
   public int[][] answerVertical = new int[11][10];

   /**
    * Returns null when the image cannot be read.
    */
   public Image loadImage(String name) {
      try {
         return Image.createImage("/" + name);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * One {srcX, srcY} pair a digit of a strip of w px wide digits, least significant first, with
    * at least min digits.
    */
   private short[][] strip(int value, int min, int w) {
      int count = 0;
      // Counts the decimal digits of value, but never fewer than min. For example, 7 with min 2
      // gives 2 pairs, {42, 0} then {0, 0} at w 6, and 0 with min 0 gives an empty array.
      for (int rest = value; rest > 0 || count < min; rest /= 10) {
         count++;
      }

      short[][] pairs = new short[count][];
      for (int i = 0; i < count; i++) {
         pairs[i] = new short[] {(short)(value % 10 * w), 0};
         value /= 10;
      }

      return pairs;
   }

   public short[][] digits(int value, int min) {
      return this.strip(value, min, 6);
   }

   /**
    * Minutes, a colon and two digits of seconds, left to right, in the 8 px time strip whose
    * colon follows the 9.
    */
   public short[][] timeDigits(int seconds, int min) {
      // The minute digits come least significant first and are reversed here so they read left to
      // right.
      short[][] minutes = this.strip(seconds / 60, min, 8);
      short[][] pairs = new short[minutes.length + 3][];
      for (int i = 0; i < minutes.length; i++) {
         pairs[i] = minutes[minutes.length - 1 - i];
      }

      // Example: 125 seconds with min 1 gives minutes {16, 0}, colon {80, 0}, then {0, 0} and {40,
      // 0} for 05.
      pairs[minutes.length] = new short[] {80, 0};
      pairs[minutes.length + 1] = new short[] {(short)(seconds % 60 / 10 * 8), 0};
      pairs[minutes.length + 2] = new short[] {(short)(seconds % 10 * 8), 0};
      return pairs;
   }

   public int levelOffset(int level) {
      // Returns level times 12; level 2 gives 24.
      return level * 12;
   }

   /**
    * Loads puzzle puzzleId into the answer arrays and levelNumber. An id past the last puzzle
    * goes back to the first.
    */
   public void loadPuzzle() {
      Vector lines = new Vector();
      try {
         InputStream in = this.getClass().getResourceAsStream("/puzzles.txt");
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         // The whole resource is read byte by byte into memory; an IOException returns and keeps
         // the puzzle already loaded.
         for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
         }

         in.close();
         String text = new String(out.toByteArray());
         int start = 0;
         // A last line with no newline is taken up to the end of the text, and trim also drops a
         // trailing '\r'.
         for (int end = text.indexOf('\n'); start < text.length(); end = text.indexOf('\n', start)) {
            String line = text.substring(start, end < 0 ? text.length() : end).trim();
            if (line.length() > 0) {
               lines.addElement(line);
            }

            start = end < 0 ? text.length() : end + 1;
         }
      } catch (IOException e) {
         return;
      }

      // lines.size() / 32 is the number of complete puzzles, so an id at or past that count falls
      // back to 0.
      if (this.puzzleId >= lines.size() / 32) {
         this.puzzleId = 0;
      }

      int base = this.puzzleId * 32;
      this.levelNumber = Byte.parseByte((String)lines.elementAt(base));
      // One 11 by 11 loop fills all three arrays, and the guards limit clues to 10x10, horizontal
      // edges to 10 chars by 11 lines, and vertical edges to 11 chars by 10 lines.
      for (int row = 0; row < 11; row++) {
         for (int col = 0; col < 11; col++) {
            if (row < 10 && col < 10) {
               char clue = ((String)lines.elementAt(base + 1 + row)).charAt(col);
               this.answerClues[row][col] = clue == '.' ? 4 : clue - '0';
            }

            if (col < 10) {
               this.answerHorizontal[col][row] = ((String)lines.elementAt(base + 11 + row)).charAt(col) - '0';
            }

            if (row < 10) {
               this.answerVertical[col][row] = ((String)lines.elementAt(base + 22 + row)).charAt(col) - '0';
            }
         }
      }
   }
}
