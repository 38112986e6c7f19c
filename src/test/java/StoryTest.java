import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * A new story with sound on: the difficulty, the name form after stage 0's first screen, the
 * names in its lines, then the helper choice at its battle, where a closed helper is refused
 * unpaid and bought paid, and her skills at the first deal: a target's deal, followed.
 */
public class StoryTest {
   @Test
   public void newStoryAsksNamesAndShowsThem() throws Exception {
      GameHarness.toMainMenu(GameHarness.FIRE);
      assertTrue(Utils.soundEnabled);
      assertEquals(0, Utils.musicId);
      GameHarness.toNameForm(GameHarness.DOWN);
      assertEquals(3, MenuScreen.difficulty);
      final String first = MenuScreen.shown;
      // names that hold the lines' own placeholders show as typed
      GameHarness.enterNames("小*芳", "一二@四五六七八");
      assertEquals("小*芳", GameMain.girlName);
      assertEquals("一二@四五六七", GameMain.nickname);
      GameHarness.waitFor("the game screen back", new GameHarness.Condition() {
         public boolean holds() {
            return GameHarness.display().getCurrent() == GameMain.gameView;
         }
      }, 5000);
      GameHarness.waitFor("the next line", new GameHarness.Condition() {
         public boolean holds() {
            return MenuScreen.shown != first;
         }
      }, 5000);

      long end = System.currentTimeMillis() + 20000;
      StringBuffer seen = new StringBuffer();
      while (!(Script.inBattle && "选择美女".equals(MenuScreen.shown))) {
         assertTrue("no battle", System.currentTimeMillis() < end + 40000);
         seen.append(MenuScreen.shown).append('\n');
         GameHarness.press(GameHarness.FIRE);
      }
      assertTrue(seen.toString(), seen.indexOf("一二@四五六七，") >= 0);
      assertTrue(seen.toString(), seen.indexOf("小*芳，") >= 0);

      // 瞳心 is closed: its unlock is offered and refused, and the list comes back
      GameHarness.press(GameHarness.FIRE);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("付费失败");
      assertEquals("MJ9", Connection.lastSent);
      GameHarness.waitShown("选择美女");
      assertFalse(MenuScreen.isSkillUnlocked[0]);

      // paid (the stand-in, set here) she follows, and the first deal offers her skills; 16 fan
      // is closed: its unlock (item 2) is refused unpaid, and opens paid
      Connection.paid = true;
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("#2 瞳心");
      GameHarness.press(GameHarness.FIRE);
      for (int paid = 0; paid < 2; paid++) {
         GameHarness.waitShown("瞳心的千术");
         assertFalse(MenuScreen.learned[0]);
         Connection.paid = paid == 1;
         for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.UP);
         }
         GameHarness.press(GameHarness.FIRE);
         GameHarness.waitShown("永久开启二十四番番型");
         GameHarness.press(GameHarness.FIRE);
         GameHarness.waitShown(paid == 0 ? "付费失败" : "付费成功");
      }
      GameHarness.waitShown("16番");
      assertTrue(MenuScreen.isSkillUnlocked[0] && MenuScreen.learned[0]);
      assertEquals("MJ2", Connection.lastSent);
      GameHarness.press(GameHarness.FIRE);

      // 清龙: the player draws first; at a draw her HandState follows, and stage 0 speaks the
      // line of its event 15 or 16. The 13 tiles dealt hold every tile of her preset.
      MahjongHand2 me = GameScene.player;
      int[] dealt = null;
      while (true) {
         assertTrue("no draw line", System.currentTimeMillis() < end + 120000);
         String s = GameScene.shown;
         boolean mine = me.handTiles[13 + me.handSize] != 50;
         boolean line = "嘿，好牌。".equals(s) || "唉，又是废牌。".equals(s);
         if (mine && dealt == null && (line || "出牌".equals(s) || s.endsWith("过"))) {
            dealt = Arrays.copyOf(me.handTiles, 13);
         }
         if (mine && line) {
            break;
         }
         // no line (a draw it tracks as kept): discard it, or pass an option, and go on
         if (mine && "出牌".equals(s)) {
            GameHarness.press(GameHarness.FIRE);
         } else if (s.endsWith("过")) {
            GameHarness.press(GameHarness.UP);
            GameHarness.press(GameHarness.FIRE);
         }
         Thread.sleep(20);
      }
      int[] preset = GameScene.helper.handTiles;
      for (int i = 0; i < preset.length && preset[i] != 50; i++) {
         int j = 0;
         while (j < 13 && dealt[j] != preset[i]) {
            j++;
         }
         assertTrue(Arrays.toString(preset) + " " + Arrays.toString(dealt), j < 13);
         dealt[j] = 0;
      }
   }
}
