import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Which skill groups are open, and the deal a target of each fan group presets. */
public class SkillTest {
   @Test
   public void groupsOpenByLearnedAndTalismans() {
      MenuScreen.learned = new boolean[] { true, false, false };
      MenuScreen.charges = new int[3];
      assertTrue(GameScene.skillOpen(16) && GameScene.skillOpen(24));
      assertFalse(GameScene.skillOpen(32) || GameScene.skillOpen(48) || GameScene.skillOpen(64) || GameScene.skillOpen(88));
      MenuScreen.charges[1] = 1;
      assertTrue(GameScene.skillOpen(64));
      assertFalse(GameScene.skillOpen(48));
      GameScene.spend(64);
      assertEquals(0, MenuScreen.charges[1]);
      assertFalse(GameScene.skillOpen(64));
      MenuScreen.learned[1] = true;
      assertTrue(GameScene.skillOpen(32) && GameScene.skillOpen(64));
      GameScene.spend(64);
      assertEquals(0, MenuScreen.charges[1]);
      MenuScreen.charges[2] = 1;
      assertTrue(GameScene.skillOpen(88));
      MenuScreen.learned[2] = true;
      GameScene.spend(88);
      assertEquals(1, MenuScreen.charges[2]);
   }

   @Test
   public void aTargetOfEachGroupIsDealtShortOfWhatItTracks() {
      int[] codes = { 8801, 6404, 4800, 3200, 2404, 1600 };
      for (int c = 0; c < codes.length; c++) {
         MahjongHand.wall = MahjongHand.shuffleDeck();
         HandState h = new HandState();
         h.generateScenario(codes[c], 3, 100, 1 + c % 3, false);
         int[] full = new int[20];
         int n = 0;
         for (int i = 0; i < h.handTiles.length; i++) {
            if (h.handTiles[i] != 50) {
               full[n++] = h.handTiles[i];
            }
         }
         assertEquals(codes[c] + ": 13 tiles", 13, n);
         // they came off the wall: its first 13 places hold the same tiles
         assertEquals(13, MahjongHand.wallPos);
         int[] taken = new int[13];
         for (int i = 0; i < 13; i++) {
            taken[i] = MahjongHand.wall[i] / 10;
         }
         int[] dealt = Arrays.copyOf(full, 13);
         Arrays.sort(taken);
         Arrays.sort(dealt);
         assertArrayEquals(taken, dealt);
         // a copy for every tracked pair but the eyes, the missing tile of every partial run
         for (int i = 1; i < h.pairCount; i++) {
            full[n++] = h.pairTiles[i];
         }
         for (int i = 0; i < h.partialTiles.length; i += 2) {
            int a = h.partialTiles[i];
            int b = h.partialTiles[i + 1];
            if (a != 50) {
               full[n++] = b - a == 2 ? a + 1 : a % 10 > 1 ? a - 1 : b + 1;
            }
         }
         assertEquals(codes[c] + ": one tile short", 14, n);
         assertTrue(codes[c] + " " + Arrays.toString(full), MahjongHand.canWinWithCounts(full, 0));
      }
   }
}
