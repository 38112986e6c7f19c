import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Array and random helpers shared by the hand logic, and the text layout of the message boxes:
 * '|' breaks a line, "#2" starts a highlighted run and "#0" ends it.
 */
public class TextUtil {
   /** Set by prepare and clear; 0 until the first screen calls one of them. */
   public static int textHeight = 0;
   private static final Random random = new Random();
   private static final Vector lines = new Vector();

   /** A random value from low to high, both included. */
   public static int randomInt(int low, int high) {
      if (high <= low) {
         return low;
      }
      return low + random.nextInt(high - low + 1);
   }

   public static boolean matches(int a, int b) {
      return a == b;
   }

   public static void fill(int[] array, int value) {
      for (int i = 0; i < array.length; i++) {
         array[i] = value;
      }
   }

   public static void fill(boolean[] array, boolean value) {
      for (int i = 0; i < array.length; i++) {
         array[i] = value;
      }
   }

   /** Copies the first count entries of source into target. */
   public static void copy(int[] target, int[] source, int count) {
      copyRange(target, 0, source, 0, count);
   }

   public static void copyRange(int[] target, int targetStart, int[] source, int sourceStart, int count) {
      System.arraycopy(source, sourceStart, target, targetStart, count);
   }

   /** A new array holding source from start to its end. */
   public static int[] copyFrom(int[] source, int start) {
      int[] result = new int[source.length - start];
      copyRange(result, 0, source, start, result.length);
      return result;
   }

   public static void swap(int[] array, int i, int j) {
      int t = array[i];
      array[i] = array[j];
      array[j] = t;
   }

   /** Ascending sort of array[from] to array[to - 1]. */
   private static void sortRange(int[] array, int from, int to) {
      for (int i = from + 1; i < to; i++) {
         int value = array[i];
         int j = i - 1;
         while (j >= from && array[j] > value) {
            array[j + 1] = array[j];
            j--;
         }
         array[j + 1] = value;
      }
   }

   public static void sort(int[] array) {
      sortRange(array, 0, array.length);
   }

   public static void sortFrom(int[] array, int from) {
      sortRange(array, from, array.length);
   }

   public static void sortFirst(int count, int[] array) {
      sortRange(array, 0, count);
   }

   public static void playSound(String name) {
      Utils.playResource(name, "audio/x-wav", false);
   }

   /** Sets the font on g and the line height that drawAlignedText and drawText use. */
   public static void prepare(Graphics g, int height) {
      g.setFont(GameScreen.font);
      textHeight = height;
   }

   /** Drops the lines laid out last and returns to the font's own line height. */
   public static void clear() {
      lines.removeAllElements();
      textHeight = GameScreen.lineHeight;
   }

   /**
    * Lays text out in lines no wider than width, breaking at '|' and where a line is full, and
    * draws them from (x, y); highlighted runs are drawn in highlight. Returns the lines drawn.
    */
   public static int drawText(Graphics g, String text, int x, int y, int width, int color, int highlight) {
      Font font = g.getFont();
      lines.removeAllElements();
      StringBuffer line = new StringBuffer();
      int lineWidth = 0;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '#' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
            line.append(c).append(text.charAt(++i));
            continue;
         }
         if (c == '|' || lineWidth + font.charWidth(c) > width) {
            lines.addElement(line.toString());
            line.setLength(0);
            lineWidth = 0;
            if (c == '|') {
               continue;
            }
         }
         line.append(c);
         lineWidth += font.charWidth(c);
      }
      lines.addElement(line.toString());
      boolean lit = false;
      for (int n = 0; n < lines.size(); n++) {
         String s = (String) lines.elementAt(n);
         int drawX = x;
         for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '#' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
               lit = s.charAt(++i) != '0';
               continue;
            }
            g.setColor(lit ? highlight : color);
            g.drawChar(c, drawX, y + n * textHeight, Graphics.TOP | Graphics.LEFT);
            drawX += font.charWidth(c);
         }
      }
      return lines.size();
   }
}
