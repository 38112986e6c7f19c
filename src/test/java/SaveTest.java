import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * A new story saved between rounds of stage 0's battle (the archive bought, paid in test code),
 * the battle lost, then continued from the menu: back in that battle at the saved round, with the
 * saved coins, names and progress.
 */
public class SaveTest {
   static final int ZERO = 48; // any key to the story screens, nothing to the menus

   @Test
   public void betweenRoundsSaveIsContinued() throws Exception {
      Connection.paid = true;
      GameHarness.toMainMenu(GameHarness.SOFT_RIGHT);
      assertFalse(GameMain.hasSave);
      GameHarness.toNameForm();
      GameHarness.enterNames("小芳", "阿明");
      long end = System.currentTimeMillis() + 300000;
      while (!(Script.inBattle && "选择美女".equals(MenuScreen.shown))) {
         assertTrue("no battle", System.currentTimeMillis() < end);
         GameHarness.press(GameHarness.FIRE);
      }
      GameHarness.press(GameHarness.UP); // 不用
      GameHarness.press(GameHarness.FIRE);
      while (!"局间存档".equals(MenuScreen.shown)) {
         assertTrue("round 1 never ended", System.currentTimeMillis() < end);
         GameHarness.press(GameScene.result == null ? GameHarness.FIRE : ZERO);
      }
      GameHarness.press(GameHarness.DOWN); // 存档
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("永久开启局间存档");
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("存档成功");
      assertTrue(GameMain.archiveUnlocked);
      int round = GameScene.round, coins = GameScene.playerCoins, opponent = GameScene.opponentCoins;
      assertEquals(2, round);

      // lose the battle: the coins purchase is refused; what records 1 and 3 keep is dropped
      // until read back
      Connection.paid = false;
      GameMain.girlName = GameMain.nickname = "";
      GameScene.winCount = 5;
      MenuScreen.difficulty = 1;
      GameScene.playerCoins = 1;
      GameScene.opponentCoins = 1 << 20;
      end = System.currentTimeMillis() + 300000;
      while (!"主菜单".equals(MenuScreen.shown)) {
         assertTrue("the battle never ended", System.currentTimeMillis() < end);
         if ("局间存档".equals(GameScene.shown)) {
            GameScene.playerCoins = 1;
         }
         GameHarness.press(Script.battleRunning ? GameHarness.FIRE : ZERO);
      }
      assertTrue(GameMain.hasSave);
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      while (!(Script.inBattle && "选择美女".equals(MenuScreen.shown))) {
         assertTrue("not back in the battle", System.currentTimeMillis() < end);
         GameHarness.press(ZERO);
      }
      assertEquals(0, GameMain.currentStage);
      assertEquals(round, GameScene.round);
      assertEquals(coins, GameScene.playerCoins);
      assertEquals(opponent, GameScene.opponentCoins);
      assertEquals("小芳", GameMain.girlName);
      assertEquals("阿明", GameMain.nickname);
      assertEquals(0, GameScene.winCount);
      assertEquals(2, MenuScreen.difficulty);
   }
}
