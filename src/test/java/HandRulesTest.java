import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The hand rules a battle rests on: win shapes, a claimed pung and chow, the fans of a known hand. */
public class HandRulesTest {
   static MahjongHand2 hand(int[] tiles) {
      MahjongHand.wall = MahjongHand.shuffleDeck();
      MahjongHand2 h = new MahjongHand2();
      h.reset();
      System.arraycopy(tiles, 0, h.handTiles, 0, tiles.length);
      return h;
   }

   @Test
   public void winShapes() {
      assertTrue(MahjongHand.canWinWithCounts(new int[] { 11, 12, 13, 22, 22, 22, 37, 38, 39, 45, 45, 45, 41, 41 }, 0));
      assertFalse(MahjongHand.canWinWithCounts(new int[] { 11, 12, 14, 22, 22, 22, 37, 38, 39, 45, 45, 45, 41, 41 }, 0));
      // a run never crosses suits
      assertFalse(MahjongHand.canWinWithCounts(new int[] { 18, 19, 21, 22, 22, 22, 37, 38, 39, 45, 45, 45, 41, 41 }, 0));
      assertTrue(MahjongHand.isSevenPairs(new int[] { 11, 11, 23, 23, 35, 35, 41, 41, 42, 42, 47, 47, 19, 19 }));
      assertFalse(MahjongHand.isSevenPairs(new int[] { 11, 11, 23, 23, 35, 35, 41, 41, 42, 42, 47, 47, 19, 18 }));
      assertTrue(MahjongHand.isThirteenOrphans(new int[] { 11, 19, 21, 29, 31, 39, 41, 42, 43, 44, 45, 46, 47, 47 }));
      assertFalse(MahjongHand.isThirteenOrphans(new int[] { 11, 19, 21, 29, 31, 39, 41, 42, 43, 44, 45, 46, 46, 46 }));
   }

   @Test
   public void aClaimedPungThenChowAreLaidOutAsMelds() {
      Utils.soundEnabled = false;
      MahjongHand2 h = hand(new int[] { 11, 12, 13, 15, 15, 21, 22, 23, 31, 32, 41, 41, 45 });
      MahjongHand.drawnCount = 1; // the claimed discard is logged
      h.evaluateWin(15);
      h.checkPairSequence(15);
      assertFalse(h.flags[4]);
      assertTrue(h.flags[1]);
      assertFalse(h.flags[2]);
      assertFalse(h.flags[0]);
      h.addPair(15);
      assertArrayEquals(new int[] { 15, 15, 15, 11, 12, 13, 21, 22, 23, 31, 32, 41, 41, 45, 50 },
            Arrays.copyOf(h.handTiles, 15));
      assertEquals(45, h.discardTile(13));

      h.evaluateWin(33);
      h.checkPairSequence(33);
      assertTrue(h.flags[0]);
      assertFalse(h.flags[1]);
      boolean[] runs = MahjongHand.sequenceFlags(h.handTiles, h.handPos, 33);
      assertTrue(runs[0] && !runs[1] && !runs[2]);
      h.addChow(33, 0);
      assertArrayEquals(new int[] { 15, 15, 15, 31, 32, 33, 11, 12, 13, 21, 22, 23, 41, 41, 50 },
            Arrays.copyOf(h.handTiles, 15));
      assertEquals(6, h.handPos);
   }

   @Test
   public void fansOfAPureStraightWonOnADiscard() {
      MahjongHand2 h = hand(new int[] { 11, 12, 13, 14, 15, 16, 17, 18, 19, 21, 22, 23, 35 });
      GameScene.selectedTile = 35;
      h.evaluateWin(35);
      assertTrue(h.flags[4]);
      h.scoreAllPatterns();
      assertEquals("清龙 16番|门前清 2番|平胡 2番|喜相逢 1番|单调 1番|总番数为 22 番|", MahjongHand2.scoreText.toString());
      assertEquals(22, MahjongHand2.bestFan);
   }
}
