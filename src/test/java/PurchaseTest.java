import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The story unlock (purchase 1): declined, answered unpaid by the SMS stand-in, and paid (set
 * here, in test code). The dialog runs on the test's thread while the story waits on the name
 * form, so no other screen reads the keys.
 */
public class PurchaseTest {
   static boolean result;

   static void buyStoryUnlock(int key, String answer) throws Exception {
      Thread buyer = new Thread() {
         public void run() {
            result = GameMain.purchaseItem(1);
         }
      };
      buyer.start();
      GameHarness.waitShown("永久开启剧情限制");
      GameHarness.press(key);
      GameHarness.waitShown(answer);
      GameHarness.press(GameHarness.FIRE);
      buyer.join(5000);
   }

   @Test
   public void storyUnlock() throws Exception {
      GameHarness.toMainMenu(GameHarness.SOFT_RIGHT);
      GameHarness.toNameForm();

      buyStoryUnlock(GameHarness.SOFT_RIGHT, "取消付费");
      assertFalse(result);
      assertNull(Connection.lastSent);

      buyStoryUnlock(GameHarness.FIRE, "付费失败");
      assertFalse(result);
      assertEquals("MJ1", Connection.lastSent);
      assertFalse(GameMain.paidUnlock);
      assertFalse(MenuScreen.learned[0]);

      Connection.paid = true;
      buyStoryUnlock(GameHarness.FIRE, "付费成功");
      assertTrue(result);
      assertTrue(GameMain.paidUnlock);
      assertTrue(MenuScreen.learned[0]);
   }
}
