import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Casual mode before the story is cleared: the unlock is offered, the stand-in refuses it and
 * the menu stays; paid (set here, in test code), the map and the opponent list lead to a battle,
 * played with the keys, and back.
 */
public class CasualTest {
   @Test
   public void casualModeNeedsTheUnlock() throws Exception {
      GameHarness.toMainMenu(GameHarness.SOFT_RIGHT);
      assertFalse(Utils.soundEnabled);

      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("开通休闲模式");
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("付费失败");
      assertEquals("MJ8", Connection.lastSent);
      GameHarness.waitShown("主菜单");
      assertFalse(MenuScreen.isTutorialDone);

      Connection.paid = true;
      GameHarness.press(GameHarness.FIRE);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("选择对手");
      assertTrue(MenuScreen.isTutorialDone);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitShown("挑选对手");
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitFor("the battle with opponent 1", new GameHarness.Condition() {
         public boolean holds() {
            return GameScene.shown != null && GameMain.currentStage == 1;
         }
      }, 20000);
      assertEquals(GameMain.progress, GameScene.playerCoins);
      assertEquals(GameMain.armData[1].luck, GameScene.opponentCoins);
      // the deal, at the player's first turn: 13 tiles a side (and the player's draw), taken off
      // the wall, so no tile kind is there more than four times
      int[] count = new int[51];
      for (int i = 0; i < 22; i++) {
         count[GameScene.player.handTiles[i]]++;
         count[GameScene.opponentHand.handTiles[i]]++;
      }
      for (int i = MahjongHand.wallPos; i < MahjongHand.wall.length; i++) {
         count[MahjongHand.wall[i] / 10]++;
      }
      for (int i = 0; i < 13; i++) {
         assertTrue(GameScene.player.handTiles[i] != 50 && GameScene.opponentHand.handTiles[i] != 50);
      }
      assertEquals(50, GameScene.opponentHand.handTiles[13]);
      for (int kind = 0; kind < 50; kind++) {
         assertTrue("tile " + kind, count[kind] <= 4);
      }
      // round 1, played with FIRE alone, ends in a fan list or a drawn wall; the coins move by the
      // amount it names
      int mine = GameScene.playerCoins;
      int coins = mine + GameScene.opponentCoins;
      long end = System.currentTimeMillis() + 300000;
      while (GameScene.result == null) {
         assertTrue("round 1 never ended", System.currentTimeMillis() < end);
         GameHarness.press(GameHarness.FIRE);
      }
      String result = GameScene.result;
      int won = result.lastIndexOf("赢 "), lost = result.lastIndexOf("输 ");
      if (won > 0) {
         mine += Integer.parseInt(result.substring(won + 2));
      } else if (lost > 0) {
         mine -= Integer.parseInt(result.substring(lost + 2));
      } else {
         assertEquals("流局", result);
      }
      assertTrue(result, result.equals("流局") || result.indexOf("番") > 0);
      assertEquals(mine, GameScene.playerCoins);
      assertEquals(coins, GameScene.playerCoins + GameScene.opponentCoins);
      while (GameScene.round == 1) {
         assertTrue("round 1 never ended", System.currentTimeMillis() < end);
         GameHarness.press(GameHarness.FIRE);
      }
      // the next round won by either side ends the battle; a lost one is not bought back
      Connection.paid = false;
      GameScene.playerCoins = 1;
      GameScene.opponentCoins = 1;
      while (Script.battleRunning) {
         assertTrue("the battle never ended", System.currentTimeMillis() < end);
         GameHarness.press(GameHarness.FIRE);
      }
      GameHarness.waitFor("back to the opponents or, lost, to the menu", new GameHarness.Condition() {
         public boolean holds() {
            return "选择对手".equals(MenuScreen.shown) || "主菜单".equals(MenuScreen.shown);
         }
      }, 20000);
      assertEquals(GameScene.opponentCoins == 0, "选择对手".equals(MenuScreen.shown));
   }
}
