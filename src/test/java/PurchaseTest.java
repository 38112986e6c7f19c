import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The story unlock (purchase 1) where the story asks for it, after stage 0: refused unpaid, bought
 * paid (the stand-in, set here, in test code), then the story to its end. The battles are made
 * short by test data alone: an opponent with no coins ends a stage's battle at once, as won.
 */
public class PurchaseTest {
   /** From the menu, a new story with names, on through stage 0 to the unlock's question. */
   static void storyToTheUnlock() throws Exception {
      GameHarness.toNameForm();
      GameHarness.enterNames("小芳", "阿明");
      long end = System.currentTimeMillis() + 60000;
      while (MenuScreen.shown == null || !MenuScreen.shown.startsWith("永久开启剧情限制")) {
         assertTrue("no unlock asked: " + MenuScreen.shown, System.currentTimeMillis() < end);
         GameHarness.press(GameHarness.FIRE);
      }
   }

   @Test
   public void theStoryGoesOnAfterStageZeroOnlyWhenUnlocked() throws Exception {
      GameHarness.toMainMenu(GameHarness.SOFT_RIGHT);
      for (int i = 0; i < 6; i++) {
         GameMain.armData[i].luck = 0;
      }

      // unpaid: the story stops, nothing is saved and stage 1 never starts
      storyToTheUnlock();
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("付费失败");
      assertEquals("MJ1", Connection.lastSent);
      GameHarness.waitShown("主菜单");
      assertFalse(GameMain.paidUnlock || MenuScreen.isSkillUnlocked[0] || GameMain.hasSave);
      assertEquals(0, GameMain.stage.scriptId);

      // paid: 瞳心 follows, the save question writes the save, and stage 1 begins
      Connection.paid = true;
      storyToTheUnlock();
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("付费成功");
      Connection.paid = false;
      Connection.lastSent = null;
      GameHarness.waitShown("是否保存当前进度?");
      assertTrue(GameMain.paidUnlock && MenuScreen.isSkillUnlocked[0]);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("存档成功");
      GameMain.loadRecord(0);
      assertTrue(GameMain.hasSave);
      GameHarness.waitFor("stage 1", new GameHarness.Condition() {
         public boolean holds() {
            return GameMain.stage.scriptId == 1;
         }
      }, 5000);

      // to the end: stage 5 cleared opens casual mode, and it opens with no purchase asked
      long end = System.currentTimeMillis() + 120000;
      while (!(GameMain.currentStage == 5 && MenuScreen.shown.startsWith("是否保存当前进度?"))) {
         assertTrue("the story never ended", System.currentTimeMillis() < end);
         GameHarness.press(GameHarness.FIRE);
      }
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("恭喜通关");
      GameHarness.waitShown("休闲模式永久开通");
      GameHarness.waitShown("主菜单");
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("选择对手");
      assertNull(Connection.lastSent);
   }

   /** Record 4 read back as at a start: the story unlock holds when it was bought, else not. */
   @Test
   public void theUnlockIsReadBackFromTheSettingsRecord() throws Exception {
      GameHarness.boot();
      GameMain.loadRecord(4);
      boolean[] bought = { true, false };
      for (int i = 0; i < bought.length; i++) {
         MenuScreen.learned[0] = bought[i];
         GameMain.saveGame(3, true);
         MenuScreen.learned[0] = false;
         GameMain.paidUnlock = false;
         GameMain.loadRecord(4);
         assertEquals(bought[i], GameMain.paidUnlock);
      }
   }
}
