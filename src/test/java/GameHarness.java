import org.microemu.app.Headless;

/**
 * Boots the game in MicroEmulator, headless, on the test's own class loader, and drives it with
 * key codes as a player would.
 */
public class GameHarness {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   private static boolean booted;

   public static synchronized void boot() throws Exception {
      if (!booted) {
         booted = true;
         Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
         waitFor("the game screen", new Condition() {
            public boolean holds() {
               return GameScreen.instance != null;
            }
         }, 20000);
      }
   }

   public interface Condition {
      boolean holds();
   }

   public static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   /** Waits until MenuScreen shows text, or a text that starts with it. */
   public static void waitShown(final String text) throws InterruptedException {
      waitFor(text, new Condition() {
         public boolean holds() {
            return MenuScreen.shown != null && MenuScreen.shown.startsWith(text);
         }
      }, 20000);
   }

   /** Boots, answers the sound question with keys, passes the title and waits for the menu. */
   public static void toMainMenu(int... soundKeys) throws Exception {
      boot();
      waitShown("是否开启音效?");
      for (int i = 0; i < soundKeys.length; i++) {
         press(soundKeys[i]);
      }
      waitShown("title");
      press(FIRE);
      waitShown("主菜单");
   }

   /** One key press and release, after a tick of the screen shown, then time to read it. */
   public static void press(int code) throws InterruptedException {
      Thread.sleep(100);
      GameScreen.instance.keyPressed(code);
      Thread.sleep(30);
      GameScreen.instance.keyReleased(code);
      Thread.sleep(250);
   }
}
