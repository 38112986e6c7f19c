import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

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

   public static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
   }

   /** From the main menu, a new story at the difficulty the keys choose, on to the name form. */
   public static void toNameForm(int... difficultyKeys) throws Exception {
      press(FIRE);
      waitShown("选择难度");
      for (int i = 0; i < difficultyKeys.length; i++) {
         press(difficultyKeys[i]);
      }
      press(FIRE);
      long end = System.currentTimeMillis() + 20000;
      while (!(display().getCurrent() instanceof Form)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no name form");
         }
         press(FIRE);
      }
   }

   /** Enters the two names in the name form and presses its 确定. */
   public static void enterNames(String girlName, String nickname) {
      Form form = (Form) display().getCurrent();
      ((TextField) form.get(0)).setString(girlName);
      ((TextField) form.get(1)).setString(nickname);
      Vector commands = display().getCurrentUI().getCommandsUI();
      for (int i = 0; i < commands.size(); i++) {
         Command command = ((CommandUI) commands.elementAt(i)).getCommand();
         if (command.getLabel().equals("确定")) {
            display().commandAction(command, form);
         }
      }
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
