import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;
import org.microemu.device.ui.CommandUI;

/**
 * A new story with sound on: the difficulty, the name form after stage 0's first screen, the
 * names in its lines, then the helper choice at its battle, where a closed helper is refused.
 */
public class StoryTest {
   @Test
   public void newStoryAsksNamesAndShowsThem() throws Exception {
      GameHarness.toMainMenu(GameHarness.FIRE);
      assertTrue(Utils.soundEnabled);
      assertEquals(0, Utils.musicId);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("选择难度");
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);

      final DisplayAccess display = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
      long end = System.currentTimeMillis() + 20000;
      while (!(display.getCurrent() instanceof Form)) {
         assertTrue("no name form", System.currentTimeMillis() < end);
         GameHarness.press(GameHarness.FIRE);
      }
      assertEquals(3, MenuScreen.difficulty);
      Form form = (Form) display.getCurrent();
      ((TextField) form.get(0)).setString("小芳");
      ((TextField) form.get(1)).setString("一二三四五六七八");
      final String first = MenuScreen.shown;
      Vector commands = display.getCurrentUI().getCommandsUI();
      for (int i = 0; i < commands.size(); i++) {
         Command command = ((CommandUI) commands.elementAt(i)).getCommand();
         if (command.getLabel().equals("确定")) {
            display.commandAction(command, form);
         }
      }
      assertEquals("小芳", GameMain.girlName);
      assertEquals("一二三四五六七", GameMain.nickname);
      GameHarness.waitFor("the game screen back", new GameHarness.Condition() {
         public boolean holds() {
            return display.getCurrent() == GameMain.gameView;
         }
      }, 5000);
      GameHarness.waitFor("the next line", new GameHarness.Condition() {
         public boolean holds() {
            return MenuScreen.shown != first;
         }
      }, 5000);

      StringBuffer seen = new StringBuffer();
      while (!(Script.inBattle && "选择美女".equals(MenuScreen.shown))) {
         assertTrue("no battle", System.currentTimeMillis() < end + 40000);
         seen.append(MenuScreen.shown).append('\n');
         GameHarness.press(GameHarness.FIRE);
      }
      assertTrue(seen.toString(), seen.indexOf("一二三四五六七，") >= 0);
      assertTrue(seen.toString(), seen.indexOf("小芳，") >= 0);

      // 瞳心 is closed: its unlock is offered and refused, and the list comes back
      GameHarness.press(GameHarness.FIRE);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("付费失败");
      assertEquals("MJ9", Connection.lastSent);
      GameHarness.waitShown("选择美女");
      assertFalse(MenuScreen.isSkillUnlocked[0]);
   }
}
