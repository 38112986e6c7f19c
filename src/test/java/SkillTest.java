import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Which skill groups are open, the purchases that open them, the deal a target of each fan group
 * but 48 presets, and what a deal tracks of the tiles it takes out and draws.
 */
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

   static boolean opened;

   /** openSkill(group) on its own thread; the questions come in order, each declined but the last. */
   static boolean open(final int group, boolean yes, String... questions) throws Exception {
      Thread buyer = new Thread() {
         public void run() {
            opened = GameScene.openSkill(group);
         }
      };
      buyer.start();
      for (int i = 0; i < questions.length; i++) {
         boolean accept = yes && i == questions.length - 1;
         GameHarness.waitShown(questions[i]);
         GameHarness.press(accept ? GameHarness.FIRE : GameHarness.SOFT_RIGHT);
         GameHarness.waitShown(accept ? "付费成功" : "取消付费");
         GameHarness.press(GameHarness.FIRE);
      }
      buyer.join(5000);
      assertFalse("asked again: " + MenuScreen.shown, buyer.isAlive());
      return opened;
   }

   /** The purchases a closed group offers, paid (the stand-in, set here), and what each opens. */
   @Test
   public void closedGroupsOfferTheirPurchases() throws Exception {
      // the story waits on the name form, so only the purchases read the keys
      GameHarness.toMainMenu(GameHarness.SOFT_RIGHT);
      GameHarness.toNameForm();
      Connection.paid = true;
      MenuScreen.learned = new boolean[3];
      MenuScreen.charges = new int[3];
      assertFalse(open(48, false, "永久开启六十四番以下"));
      assertTrue(open(64, true, "永久开启六十四番以下", "购买64番"));
      assertEquals(15, MenuScreen.charges[1]);
      assertFalse(MenuScreen.learned[1] || GameScene.skillOpen(48));
      assertTrue(open(88, true, "永久开启所有番型", "购买88番"));
      assertEquals(10, MenuScreen.charges[2]);
      assertFalse(MenuScreen.learned[2]);
      assertTrue(open(24, true, "永久开启二十四番") && GameScene.skillOpen(16));
      assertTrue(open(32, true, "永久开启六十四番以下") && GameScene.skillOpen(48));
      assertTrue(open(88, true, "永久开启所有番型") && MenuScreen.learned[2]);
   }

   /**
    * Dealt as the game deals it (meldChance 80, no run kept a closed wait): one set is left open
    * and any other may be hidden behind a wall tile, tracked as a single. Without its singles and
    * completed with what it tracks, the preset wins; in one deal of twelve the fan list names the
    * target (a partial run may be completed at its other end, or a preset read another way). 48 fan
    * has no code here: its one-suit target, 4800, uses every copy of three tiles, so a hidden run's
    * wall tile may take one that a later run needs, and its preset comes up short.
    */
   @Test
   public void aTargetOfEachGroupIsDealtShortOfWhatItTracks() {
      int[] codes = { 8801, 6404, 3200, 2402, 1600 };
      boolean[] named = new boolean[codes.length];
      for (int t = 0; t < 12 * codes.length; t++) {
         int c = t % codes.length;
         MahjongHand.wall = MahjongHand.shuffleDeck();
         HandState h = new HandState();
         h.generateScenario(codes[c], 3, 80, TextUtil.randomInt(1, 3), false);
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
         // the singles out, then a copy for every tracked pair but the eyes (tracked last) and the
         // missing tile of every partial run
         for (int i = 0; i < h.singleCount; i++) {
            int j = 0;
            while (full[j] != h.singleTiles[i]) {
               j++;
            }
            assertTrue(codes[c] + ": a single in the hand", j < n);
            full[j] = full[--n];
         }
         for (int i = 0; i < h.pairCount - 1; i++) {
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
         h.reset();
         System.arraycopy(full, 0, h.handTiles, 0, 13);
         GameScene.selectedTile = full[13];
         h.evaluateWin(full[13]);
         h.scoreAllPatterns();
         named[c] |= MahjongHand2.scoreText.toString().indexOf(GameScene.skillName(codes[c])) >= 0;
      }
      for (int c = 0; c < codes.length; c++) {
         assertTrue(GameScene.skillName(codes[c]), named[c]);
      }
   }

   /**
    * 8803 (九宝莲灯) and 8804 (连七对) take tiles out of their shape and draw others: the hand
    * keeps 13 tiles, and what 8804 takes out is tracked, so its hand without its singles and with
    * its tracked tiles is the seven pairs.
    */
   @Test
   public void shapesTrackWhatTheyTakeOut() {
      for (int t = 0; t < 80; t++) {
         int code = t % 2 == 0 ? 8803 : 8804;
         MahjongHand.wall = MahjongHand.shuffleDeck();
         HandState h = new HandState();
         h.generateScenario(code, 3, 80, TextUtil.randomInt(1, 3), false);
         int[] tiles = new int[20];
         int n = 0;
         for (int i = 0; i < h.handTiles.length; i++) {
            if (h.handTiles[i] != 50) {
               tiles[n++] = h.handTiles[i];
            }
         }
         assertEquals(code + ": 13 tiles", 13, n);
         if (code == 8803) {
            continue;
         }
         for (int i = 0; i < h.singleCount; i++) {
            int j = 0;
            while (j < n && tiles[j] != h.singleTiles[i]) {
               j++;
            }
            assertTrue("a single in the hand", j < n);
            tiles[j] = tiles[--n];
         }
         for (int i = 0; i < h.fixedCount; i++) {
            tiles[n++] = h.fixedTiles[i];
         }
         int[] pairs = Arrays.copyOf(tiles, n);
         Arrays.sort(pairs);
         assertEquals(Arrays.toString(pairs), 14, n);
         for (int i = 0; i < 14; i += 2) {
            assertEquals(Arrays.toString(pairs), pairs[0] + i / 2, pairs[i]);
            assertEquals(Arrays.toString(pairs), pairs[i], pairs[i + 1]);
         }
      }
   }

   /** A run dealt with a tile hidden, one copy of each of its tiles left: the draw takes none it keeps. */
   @Test
   public void aHiddenTileIsDrawnOnceTheRunsTilesAreTaken() {
      for (int t = 0; t < 30; t++) {
         MahjongHand.wall = new int[136];
         MahjongHand.wall[133] = 111;
         MahjongHand.wall[134] = 121;
         MahjongHand.wall[135] = 131;
         MahjongHand.wallPos = 133;
         HandState h = new HandState();
         int[] run = new int[3];
         assertTrue(h.fillSequence(run, 0, 11, true, false, false));
         Arrays.sort(run);
         assertArrayEquals(new int[] { 11, 12, 13 }, run);
      }
   }
}
