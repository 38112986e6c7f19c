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

   /** One key press and release, then time for the game to read it. */
   public static void press(int code) throws InterruptedException {
      GameScreen.instance.keyPressed(code);
      Thread.sleep(30);
      GameScreen.instance.keyReleased(code);
      Thread.sleep(250);
   }
}
