import static org.junit.Assert.*;

import org.junit.Test;

/** From the start to the main menu with sound off; help pages turn; exit ends the MIDlet. */
public class MenuTest {
   @Test
   public void menuHelpAndExit() throws Exception {
      GameHarness.toMainMenu(GameHarness.RIGHT, GameHarness.FIRE);
      assertFalse(Utils.soundEnabled);
      assertEquals(-1, Utils.musicId);

      // no save: 新游戏, 休闲模式, 帮助, 退出
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("帮助");
      assertEquals(0, MenuScreen.helpPage);
      GameHarness.press(GameHarness.RIGHT);
      assertEquals(1, MenuScreen.helpPage);
      GameHarness.press(GameHarness.LEFT);
      GameHarness.press(GameHarness.LEFT);
      assertEquals(78, MenuScreen.helpPage);
      GameHarness.press(GameHarness.SOFT_RIGHT);
      GameHarness.waitShown("主菜单");

      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitFor("the MIDlet destroyed", new GameHarness.Condition() {
         public boolean holds() {
            return GameMIDlet.instance == null;
         }
      }, 10000);
   }

   /** A picture that can't be read gives null, now and when asked again. */
   @Test
   public void aMissingPictureIsNull() {
      assertNull(GameMain.getCachedImage("/none.png"));
      assertNull(GameMain.getCachedImage("/none.png"));
      assertNull(GameMain.getIndexedImage("none.png", 1));
   }
}
