/*
 * Full-screen canvas that draws into an off-screen image and copies it to the display on paint,
 * shifting it sideways while a shake runs. It also keeps keyboard and touch input as static
 * bitmasks: the key callbacks set held bits, updateKeys derives the bits newly pressed since the
 * previous tick, and clearReleased applies releases held back until a press was seen. Touches in
 * the bottom corners are turned into key codes 6 and 7. The static initializer needs
 * GameMIDlet.instance already set, and the constructor needs the font it creates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas {
   public static GameScreen instance;
   public static int viewTop = 0;
   public static int viewBottom = 0;
   /** Set by script command 33: 0 draws scenes in colour, 1 dims them. */
   public static int displayMode = 0;
   public static int screenWidth;
   public static int screenHeight;
   public static int lineHeight;
   public static Font font;
   private Image backBuffer;   // off-screen back buffer
   private Graphics backGraphics; // graphics context for the back buffer
   public static int shakeTicks;  // remaining screen shake ticks
   public static int shakeOffset; // x-offset for the shake oscillation
   public static int savedClipX;
   public static int savedClipY;
   public static int savedClipWidth;
   public static int savedClipHeight;
   /**
    * True when the display offers more than two alpha levels, that is real blending rather than
    * only opaque or fully transparent pixels.
    */
   public static final boolean alphaSupported;
   private static int tickCount;
   // Key bit masks: held now, newly pressed this tick, held at the last tick, released before the next tick
   public static int heldKeys;
   private static int pressedKeys;
   private static int lastHeldKeys;
   private static int pendingReleases;
   public static boolean running;
   // size of the bottom corner touch areas that act as soft keys
   final int cornerWidth;
   final int cornerHeight;
   public static int touchCount;
   public static int touchSlot;
   public static boolean keyActive;
   public static long lastInputTime;
   public static boolean inputDirty;
   public static long lastKeyTime;
   public static boolean repeatEnabled;
   /**
    * Indexed by a key mask's bit number, 0 to 13, as returned by highestBitIndex; written only for
    * the four masks keyPressed times when doubleTapEnabled is on.
    */
   public static int[] lastPressTick = new int[14];
   public static boolean[] repeatReady = new boolean[14];
   public static int[] repeatGap = new int[14];
   public static long holdDeadline;
   public static boolean doubleTapEnabled;
   public static boolean altMode;
   /**
    * Width of a single CJK character in the small system font.
    */
   public static final int sampleCharWidth;
   public static int counterA;
   public static int counterB;
   public static int counterC;
   private static int bottomBarY;

   /**
    * The size is read after switching to full-screen mode so it covers the whole display, and the
    * back buffer is made to match.
    */
   public GameScreen() {
      this.cornerWidth = 30;
      this.cornerHeight = 20;
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      viewBottom = screenHeight;
      lineHeight = font.getHeight() + 1;
      this.backBuffer = Image.createImage(screenWidth, screenHeight);
      this.backGraphics = this.backBuffer.getGraphics();
      this.backGraphics.setFont(font);
      instance = this;
   }

   public Graphics getBackGraphics() {
      return this.backGraphics;
   }

   public void paint(Graphics graphics) {
      if (shakeTicks > 0) {
         --shakeTicks;
         // The offset follows the parity of the ticks left: starting from 4 the paints use -3, 3,
         // -3, 3, then 0.
         shakeOffset = (shakeTicks & 1) == 0 ? 3 : -3;
         graphics.drawImage(this.backBuffer, shakeOffset, 0, 0);
      } else {
         graphics.drawImage(this.backBuffer, 0, 0, 0);
      }
   }

   protected void hideNotify() {
   }

   protected void showNotify() {
      clearKeys();
   }

   /**
    * Saves the old clip into one shared set of statics, so calls do not nest: a second call before
    * restoreClip overwrites the first saved clip. setClip followed by clipRect with the same
    * rectangle leaves the clip equal to that rectangle.
    */
   public static void clipToRect(Graphics graphics, int x, int y, int width, int height) {
      savedClipX = graphics.getClipX();
      savedClipY = graphics.getClipY();
      savedClipWidth = graphics.getClipWidth();
      savedClipHeight = graphics.getClipHeight();
      graphics.setClip(x, y, width, height);
      graphics.clipRect(x, y, width, height);
   }

   public static void restoreClip(Graphics graphics) {
      graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      graphics.clipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
   }

   public static void resetClip(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * serviceRepaints blocks until the pending paint has run, so the back buffer can be drawn on
    * again as soon as this returns.
    */
   public void flushBuffer() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Packs two booleans into bits: high gives 2, low gives 1, and both give 3.
    */
   public static int combineFlags(boolean high, boolean low) {
      return high ? (low ? 3 : 2) : (low ? 1 : 0);
   }

   /**
    * Trims width and height so the source rectangle stays inside the image, since drawRegion
    * rejects a region past its edges; srcX 90 with w 20 on a 100-wide image draws 10 columns.
    */
   public void drawImageRegion(Image image, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY, int anchor) {
      if (srcX + w > image.getWidth()) {
         w = image.getWidth() - srcX;
      }

      if (srcY + h > image.getHeight()) {
         h = image.getHeight() - srcY;
      }

      this.backGraphics.drawRegion(image, srcX, srcY, w, h, transform, dstX, dstY, anchor);
   }

   public static void clearKeys() {
      heldKeys = 0;
      pressedKeys = 0;
      lastHeldKeys = 0;
      pendingReleases = 0;
   }

   public static void updateKeys() {
      if (inputDirty) {
      }

      // A bit counts as pressed only on the first tick it is held; holding longer keeps it in
      // heldKeys but not in pressedKeys.
      pressedKeys = ~lastHeldKeys & heldKeys;
      lastHeldKeys = heldKeys;
      // tickCount feeds the double-tap timing in keyPressed.
      ++tickCount;
   }

   /**
    * Clears keys whose release came before any updateKeys saw them held, so a tap shorter than a
    * tick still shows as pressed for one tick when this runs after updateKeys.
    */
   public static void clearReleased() {
      heldKeys &= ~pendingReleases;
      pendingReleases = 0;
   }

   protected void pointerPressed(int x, int y) {
      // Bottom-left acts as key 6 (mask 4096), bottom-right as key 7 (mask 8192); the tests are
      // strict, so the boundary pixels fall outside.
      if (x < this.cornerWidth && y > screenHeight - this.cornerHeight) {
         this.keyPressed(6);
      }

      if (x > screenWidth - this.cornerWidth && y > screenHeight - this.cornerHeight) {
         this.keyPressed(7);
      }

   }

   protected void pointerReleased(int x, int y) {
      // A corner key is released wherever the finger lifts, so one slid out of the corner does
      // not stay held.
      if (isHeld(4096)) {
         this.keyReleased(6);
      }

      if (isHeld(8192)) {
         this.keyReleased(7);
      }

   }

   protected void keyPressed(int keyCode) {
      inputDirty = true;
      lastInputTime = System.currentTimeMillis();
      int mask = keyToMask(keyCode);
      heldKeys |= mask;
      // Only the four direction masks, from digits 4, 2, 8, 6 or codes 3, 1, 2, 4, are timed.
      if (doubleTapEnabled && (mask == 64 || mask == 1 || mask == 16 || mask == 4)) {
         int bit = highestBitIndex(mask);
         // Both stored ticks carry the same offset of 5, so the gap is the plain tick distance
         // since the previous press of that key: presses at ticks 10 and 14 give 4. On a key's
         // first press the stored value is 0, so the gap is tickCount minus 5.
         repeatGap[bit] = tickCount - 5 - lastPressTick[bit];
         lastPressTick[bit] = tickCount - 5;
         repeatReady[bit] = true;
      }
   }

   protected void keyReleased(int keyCode) {
      lastInputTime = System.currentTimeMillis();
      inputDirty = true;
      int mask = keyToMask(keyCode);
      // A key seen held at the last tick is released at once; otherwise the release waits in
      // pendingReleases so updateKeys can still report the press.
      if ((lastHeldKeys & mask) != 0) {
         heldKeys &= ~mask;
      } else {
         pendingReleases |= mask;
      }

   }

   public static boolean isHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   public static boolean isPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   /**
    * Returns the index of the top set bit, so 4096 gives 12, and both 0 and 1 give 0; a negative
    * value never shifts down to zero, so the value must be non-negative.
    */
   public static int highestBitIndex(int value) {
      int index = 0;
      while (value >> 1 != 0) {
         value >>= 1;
         ++index;
      }

      return index;
   }

   public static boolean isAnyPressed() {
      // 16383 has bits 0 to 13 set, covering every mask keyToMask can return.
      return isPressed(16383);
   }

   private static int keyToMask(int keyCode) {
      // Negative codes map the same as positive ones. Codes 1 to 5 share masks with digits 2, 8, 4,
      // 6 and 5. Unknown codes give 0.
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      switch (keyCode) {
         case 1:
         case KEY_NUM2:
            return 1;
         case 2:
         case KEY_NUM8:
            return 16;
         case 3:
         case KEY_NUM4:
            return 64;
         case 4:
         case KEY_NUM6:
            return 4;
         case 5:
         case KEY_NUM5:
            return 256;
         case 6:
            return 4096;
         case 7:
            return 8192;
         case KEY_POUND:
            return 512;
         case KEY_STAR:
            return 2048;
         case KEY_NUM0:
            return 1024;
         case KEY_NUM1:
            return 128;
         case KEY_NUM3:
            return 2;
         case KEY_NUM7:
            return 32;
         case KEY_NUM9:
            return 8;
         default:
            return 0;
      }
   }

   public static boolean isSelectPressed() {
      // altMode swaps the corner keys: select is the bottom-left key 6 in alt mode and the
      // bottom-right key 7 otherwise.
      if (altMode) {
         return isPressed(4096);
      } else {
         return isPressed(8192);
      }
   }

   public static void startHoldTimer() {
      holdDeadline = System.currentTimeMillis() + 500L;
   }

   /**
    * Returns false until 500 ms after startHoldTimer; after that it reports a new press of the
    * corner key opposite the one isSelectPressed uses, or of mask 256 (digit 5 or code 5).
    */
   public static boolean checkHoldAction() {
      if (System.currentTimeMillis() < holdDeadline) {
         return false;
      } else {
         int mask = 0;
         if (altMode) {
            mask = 8192;
         } else {
            mask = 4096;
         }

         return isPressed(mask | 256);
      }
   }

   public void drawAlignedText(Graphics graphics, String text, int anchorX, int anchorY, int anchor) {
      int x = anchorX;
      // The top-left point is computed here and drawn with TOP|LEFT. Vertical offsets use
      // TextUtil.textHeight, not the font height.
      if ((anchor & Graphics.RIGHT) != 0) {
         // Example: with HCENTER and VCENTER, text 40 pixels wide and textHeight 12, an anchor at
         // (100, 50) draws from (80, 44).
         x -= graphics.getFont().stringWidth(text);
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= graphics.getFont().stringWidth(text) >> 1;
      }

      int y = anchorY;
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= TextUtil.textHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= TextUtil.textHeight >> 1;
      }

      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   static {
      // Created here because the constructor reads its height before anything else can set it.
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      shakeTicks = 0;
      shakeOffset = 0;
      // Display.getDisplay needs the MIDlet, so GameMIDlet.instance must exist before this class
      // is first used.
      alphaSupported = Display.getDisplay(GameMIDlet.instance).numAlphaLevels() > 2;
      tickCount = 0;
      heldKeys = 0;
      pressedKeys = 0;
      lastHeldKeys = 0;
      pendingReleases = 0;
      running = true;
      touchCount = 0;
      touchSlot = 0;
      keyActive = false;
      lastInputTime = 0L;
      inputDirty = false;
      lastKeyTime = 0L;
      repeatEnabled = false;
      holdDeadline = 0L;
      doubleTapEnabled = false;
      altMode = false;
      sampleCharWidth = font.charWidth('\u54c8');
      counterA = 0;
      counterB = 0;
      counterC = 0;
      bottomBarY = screenHeight * 4 / 5;
   }
}
