import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The hand rules a battle rests on: win shapes, a claimed pung and chow, the fans of known hands,
 * and the opponent following its hand.
 */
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
      h.checkChow(15);
      assertFalse(h.flags[4]);
      assertTrue(h.flags[1]);
      assertFalse(h.flags[2]);
      assertFalse(h.flags[0]);
      h.addPung(15);
      assertArrayEquals(new int[] { 15, 15, 15, 11, 12, 13, 21, 22, 23, 31, 32, 41, 41, 45, 50 },
            Arrays.copyOf(h.handTiles, 15));
      assertEquals(45, h.discardTile(13));

      h.evaluateWin(33);
      h.checkChow(33);
      assertTrue(h.flags[0]);
      assertFalse(h.flags[1]);
      boolean[] runs = MahjongHand.sequenceFlags(h.handTiles, h.handPos, 33);
      assertTrue(runs[0] && !runs[1] && !runs[2]);
      // winds and dragons never form a run
      int[] honours = { 41, 42, 44, 45, 46 };
      assertFalse(MahjongHand.canFormSequence(honours, 0, 43));
      assertFalse(MahjongHand.canFormSequence(honours, 0, 47));
      runs = MahjongHand.sequenceFlags(honours, 0, 43);
      assertFalse(runs[0] || runs[1] || runs[2]);
      h.addChow(33, 0);
      assertArrayEquals(new int[] { 15, 15, 15, 31, 32, 33, 11, 12, 13, 21, 22, 23, 41, 41, 50 },
            Arrays.copyOf(h.handTiles, 15));
      assertEquals(6, h.handPos);
   }

   /** The fan list of the 13 tiles won on win. */
   static String fans(int[] tiles, int win) {
      MahjongHand2 h = hand(tiles);
      GameScene.selectedTile = win;
      h.evaluateWin(win);
      assertTrue(Arrays.toString(tiles) + " " + win, h.flags[4]);
      h.scoreAllPatterns();
      return MahjongHand2.scoreText.toString();
   }

   @Test
   public void fansAcrossTheThreeSuits() {
      // 三色三步高: runs a rank apart in three suits, the lowest in any suit
      assertTrue(fans(new int[] { 14, 15, 16, 23, 24, 25, 35, 36, 37, 41, 41, 41, 47 }, 47).indexOf("三色三步高 6番") >= 0);
      // 三色三节高 and 花龙 with their lowest set in the second suit
      assertTrue(fans(new int[] { 13, 13, 13, 22, 22, 22, 34, 34, 34, 37, 38, 39, 47 }, 47).indexOf("三色三节高 8番") >= 0);
      assertTrue(fans(new int[] { 17, 18, 19, 21, 22, 23, 34, 35, 36, 41, 41, 41, 47 }, 47).indexOf("花龙 8番") >= 0);
      // a dragon pung is no suit
      assertTrue(fans(new int[] { 45, 45, 45, 26, 26, 26, 37, 37, 37, 11, 12, 13, 47 }, 47).indexOf("三色三节高") < 0);
   }

   @Test
   public void sevenPairsFansAfterAHandWithRuns() {
      fans(new int[] { 11, 12, 13, 14, 15, 16, 17, 18, 19, 21, 22, 23, 35 }, 35);
      assertTrue(fans(new int[] { 11, 11, 19, 19, 21, 21, 29, 29, 31, 31, 41, 41, 45 }, 45).indexOf("混幺九 32番") >= 0);
      assertTrue(fans(new int[] { 11, 11, 22, 22, 33, 33, 41, 41, 43, 43, 45, 45, 47 }, 47).indexOf("五门齐 6番") >= 0);
   }

   /** The knitted pattern wins with a run that uses one of its tiles. */
   @Test
   public void aKnittedPatternSharingATileWithARun() {
      assertTrue(fans(new int[] { 11, 12, 13, 14, 14, 17, 22, 25, 28, 33, 36, 39, 47 }, 47).indexOf("组合龙") >= 0);
   }

   /** The opponent's follow: a draw that completes a partial run in a later slot is taken as one. */
   @Test
   public void theOpponentTakesADrawForALaterPartialRun() throws Exception {
      GameHarness.boot();
      GameMain.stage = new Script();
      HandState h = new HandState();
      h.reset();
      System.arraycopy(new int[] { 11, 12, 22, 23, 24, 24, 24, 31, 35, 37, 41, 43, 45 }, 0, h.handTiles, 0, 13);
      h.partialTiles[0] = 11;
      h.partialTiles[1] = 12;
      h.partialTiles[2] = 22;
      h.partialTiles[3] = 23;
      h.tripleTiles[0] = 24;
      h.tripleCount = 1;
      GameScene.selectedTile = 24;
      h.checkDraw();
      assertFalse(h.flags[2]);
      assertEquals(50, h.partialTiles[2]);
      assertEquals(50, h.partialTiles[3]);
      assertEquals(11, h.partialTiles[0]);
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
