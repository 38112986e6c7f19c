/*
 * Runs a mahjong battle between the player and one opponent as a state machine that runFrame steps
 * once per frame. START and DEAL deal a round, DRAW takes the next wall tile for the side to move,
 * TURN waits on the player's option bar or discard cursor, and END shows the result until a key is
 * pressed. The hands, coins, round and win count are static fields shared with scripts and saves,
 * and both sides draw from MahjongHand's static wall and wallPos. The opponent answers within the
 * same frame through opponentDraw, opponentClaims and opponentDiscard, while the player's choices
 * go through offer and take. Menus such as the skill list, the tile picker and the save between
 * rounds block inside the frame until they are answered.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle: the player against one opponent, round by round, until one side has no coins.
 * runFrame is one tick of a round; the menus inside it (skills, the tile picker, the save between
 * rounds, purchases) are small loops that block until answered.
 */
public class GameScene {
   /**
    * The last discarded tile, set by discarded; take's chow and checkReady use it, and
    * opponentDraw reads it right after drawNextTile as the tile just drawn.
    */
   public static int selectedTile;
   /** Set when the wall's last tile has been drawn; the last-tile fan reads it. */
   public static boolean timeUp = false;
   /**
    * Odd rounds let the player draw first (round 1 the player, round 2 the opponent); nextRound
    * adds one, and slot 1 saves it.
    */
   public static int round = 1;
   /** Battles won (event 30); scripts read it as variable 31. */
   public static int winCount = 0;
   /** The helper chosen for a story battle, -1 for none. */
   public static int opponentLevel = -1;
   /**
    * A HandState: its tracked pair, partial and single lists decide its claims and which tile it
    * throws.
    */
   public static HandState opponentHand = new HandState();
   public static int opponentCoins;
   public static int playerCoins;
   public static int playerCoinsCopy;
   /**
    * Winning pays bestFan * coinsBase + bonusScore, capped at the loser's coins; e.g. 8 fan, base
    * 100 and bonus 50 pay 850, or 600 if the loser holds only 600.
    */
   public static int coinsBase;
   public static int bonusScore;
   public static int tempCounter;
   /**
    * The value, not the index, of the label picked in showChoicesAt.
    */
   public static int lastMenuSelection = 0;
   /** The prompt, options, fan list or message the battle shows now. */
   public static String shown;
   /** The last round's fan list and coins, or 流局. */
   static String result;
   static MahjongHand2 player = new MahjongHand2();
   /** The player's skill: it follows the player's draws towards the chosen hand; null for none. */
   static HandState helper;
   /** MahjongHand2's last-tile fan counts from wallPos 97: the wall ends there. */
   static final int WALL_END = 97;
   /**
    * The fan groups in skill-menu order; a target code belongs to group g when code / 100 == g, so
    * 2401 is in group 24.
    */
   static final int[] GROUPS = { 88, 64, 48, 32, 24, 16 };
   static final int AI_MELD_CHANCE = 30;
   /**
    * Kept apart from -1 (no skill) and from the positive target codes that chooseSkill also
    * returns.
    */
   private static final int PICK = -2;
   private static final int START = 0, DEAL = 1, DRAW = 2, TURN = 3, END = 4;
   /**
    * tileName indexes both strings: a suit by tile / 10 - 1 and an honour by tile - 41.
    */
   private static final String SUITS = "万筒条";
   private static final String HONOURS = "东南西北中发白";
   /**
    * One sheet per drawTile side; a null entry leaves just the tile face colour and its name.
    */
   private static Image[] sheets = new Image[3];
   private final GameScreen screen;
   private int state = START;
   private boolean playerTurn;
   /** The options answer the opponent's discard (else the player's own draw). */
   private boolean claiming;
   /** 听 was chosen: the discard must keep the hand waiting. */
   private boolean declaring;
   /** The self-draw skill: the player's next draw is a winning tile. */
   private boolean forceWin;
   /**
    * An index into player.handTiles from handPos to 13 + handSize; the last index holds the drawn
    * tile.
    */
   private int cursor;
   /**
    * The stage event that nextRound triggers, chosen by endRound from the outcome.
    */
   private int event;
   /**
    * drawRiver frames the last tile of this side's river only.
    */
   private MahjongHand2 lastDiscarder;
   private String waits;
   /**
    * Parallel option slots filled by offer without a bounds check; the most offered at once is 7
    * (胡, 杠, 碰, three 吃 and 过).
    */
   private final int[] optAction = new int[8];
   private final int[] optArg = new int[8];
   private final String[] optLabel = new String[8];
   private int optCount;
   private int optSel;

   public GameScene(GameScreen screen) {
      this.screen = screen;
      // the table is empty until the first deal
      player.reset();
      opponentHand.reset();
   }

   public static void loadImages() {
      for (int i = 0; i < 3; i++) {
         // Sheets /pai0.png to /pai2.png, matching drawTile's sides 0 to 2.
         sheets[i] = GameMain.getCachedImage("/pai" + i + ".png");
      }
   }

   public void runFrame() {
      GameScreen.updateKeys();
      Graphics g = GameMain.graphics;
      switch (this.state) {
         case START:
            // A battle that starts with no coins takes GameMain.progress as its stake; START and
            // DEAL otherwise deal alike.
            if (playerCoins <= 0) {
               playerCoins = GameMain.progress;
            }
            this.deal(g);
            break;
         case DEAL:
            this.deal(g);
            break;
         case DRAW:
            // Checked before either side draws, so a played-out wall ends the round as a draw with
            // no further tile taken.
            if (MahjongHand.wallPos >= WALL_END) {
               this.endRound(null);
            } else if (this.playerTurn) {
               this.playerDraw(g);
            } else {
               this.opponentDraw();
            }
            break;
         case TURN:
            this.turn(g);
            break;
         default:
            if (GameScreen.isAnyPressed()) {
               this.nextRound(g);
            }
      }
      // START stays set only when nextRound has just ended the battle, so the table is not redrawn
      // over the stage that takes over.
      if (this.state != START) {
         this.draw(g);
         GameMain.gameView.flushBuffer();
      }
      // Cleared after this frame's handlers so each press acts once.
      GameScreen.clearReleased();
      GameMain.limitFrameRate(80L);
   }

   /** A new round: the wall, the skill menu, 13 tiles to each side; the side to move draws next. */
   private void deal(Graphics g) {
      // The new wall must exist before the hands are filled, because fill draws from it into any
      // empty slot.
      MahjongHand.wall = MahjongHand.shuffleDeck();
      player.reset();
      opponentHand.reset();
      // Round-only state is cleared, so a skill, a declaration or a forced win never carries over
      // into the next round.
      helper = null;
      timeUp = false;
      MahjongHand2.afterKong = false;
      this.declaring = false;
      this.forceWin = false;
      this.waits = null;
      this.lastDiscarder = null;
      this.optCount = 0;
      // The fresh table is drawn first because MenuScreen.choose draws only its own box over what
      // is already there.
      this.draw(g);
      int code = -1;
      // The skill menu appears only in story mode (mode 0), before stage 5, and only when a helper
      // was chosen.
      if (GameMain.mode == 0 && GameMain.currentStage < 5 && opponentLevel >= 0) {
         code = this.chooseSkill(g);
      }
      if (code == PICK) {
         this.pickTiles(g);
      } else if (code > 0) {
         helper = new HandState();
         // The player is dealt the helper's generated hand, so both start alike, and follow then
         // keeps the helper in step with the player's draws.
         helper.generateScenario(code, 3, 80, TextUtil.randomInt(1, 3), false);
         fill(player, helper.handTiles);
      } else {
         // Without a skill the hand is filled from player.handTiles as reset left them, and every
         // 50 slot is drawn from the wall.
         fill(player, player.handTiles);
      }
      // The opponent is dealt after the player, so tiles picked for the player or dealt from the
      // scenario are already off the wall.
      fill(opponentHand, opponentHand.generateHand(AI_MELD_CHANCE, 5, true));
      this.playerTurn = round % 2 == 1;
      this.state = DRAW;
   }

   /** Puts the first 13 tiles of tiles, sorted, into side's hand; empty slots draw from the wall. */
   static void fill(MahjongHand2 side, int[] tiles) {
      // Sorts the caller's array in place before the first 13 entries are taken.
      TextUtil.sort(tiles);
      for (int i = 0; i < 13; i++) {
         // A 50 marks an empty slot; drawTile fills it from the wall and advances wallPos.
         side.handTiles[i] = tiles[i] == 50 ? MahjongHand.drawTile() : tiles[i];
      }
      side.sortHand();
   }

   /**
    * HandState.checkDraw edits handTiles/handSize as its list of needed tiles, so it runs on a copy
    * and the real hand is put back. Returns whether the drawn tile was one it needed.
    */
   static boolean follow(HandState h) {
      int[] hand = h.handTiles;
      int size = h.handSize;
      // checkDraw works on a copy; both handTiles and handSize are put back afterwards, while its
      // flags stay set on h.
      h.handTiles = TextUtil.copyFrom(hand, 0);
      h.checkDraw();
      // For example, checkDraw shrinking handSize from 5 to 4 means the drawn tile was on its
      // list, so follow returns true.
      boolean needed = h.handSize != size;
      h.handTiles = hand;
      h.handSize = size;
      return needed;
   }

   private void offer(int action, int arg, String label) {
      this.optAction[this.optCount] = action;
      this.optArg[this.optCount] = arg;
      this.optLabel[this.optCount] = label;
      this.optCount++;
      // Each offer sets the selection back to 0, so the bar always opens on its first option.
      this.optSel = 0;
   }

   private void playerDraw(Graphics g) {
      if (this.forceWin) {
         this.forceWin = false;
         // Swapping a waiting tile into slot wallPos makes drawNextTile take it; when
         // pickWaitingTile returns -1 the normal next tile is drawn.
         int tile = player.pickWaitingTile();
         if (tile != -1) {
            TextUtil.swap(MahjongHand.wall, MahjongHand.wallPos,
                  MahjongHand.findTileByKind(MahjongHand.wall, MahjongHand.wallPos, tile));
         }
      }
      player.drawNextTile();
      // Set after the draw, so the tile that brings wallPos to 97 counts for the last-tile fan.
      timeUp = MahjongHand.wallPos >= WALL_END;
      player.checkDraw();
      if (helper != null) {
         follow(helper);
      }
      this.optCount = 0;
      if (player.flags[4]) {
         this.offer(player.actionWin, 0, "胡");
      }
      if (player.flags[2]) {
         // The kong offered is the first quad if there is one, otherwise the first candidate.
         this.offer(player.actionKong, player.quadCount > 0 ? player.quadTiles[0] : player.candidateTiles[0], "杠");
      }
      if (player.flags[3]) {
         this.offer(player.actionDiscard, 0, "听");
      }
      // The cursor starts on the drawn tile in the last slot.
      this.cursor = 13 + player.handSize;
      this.claiming = false;
      this.state = TURN;
      // 过 comes last and only when other options exist. With no options and a declared hand, the
      // drawn tile is thrown at once, because a declared hand cannot change.
      if (this.optCount > 0) {
         this.offer(player.actionNone, 0, "过");
      } else if (player.isReady) {
         this.playerDiscard(g);
      }
   }

   /** The player's turn: the option bar while options are offered, else the discard cursor. */
   private void turn(Graphics g) {
      if (this.optCount > 0) {
         if (GameScreen.isPressed(64 | 1)) {
            // Adding optCount keeps the index from going negative: with 3 options and selection 0,
            // the result is 2.
            this.optSel = (this.optSel + this.optCount - 1) % this.optCount;
         } else if (GameScreen.isPressed(4 | 16)) {
            this.optSel = (this.optSel + 1) % this.optCount;
         } else if (GameScreen.isPressed(256)) {
            this.take(g, this.optSel);
         }
      } else {
         int last = 13 + player.handSize;
         if (GameScreen.isPressed(64)) {
            // The cursor wraps, from handPos to the drawn slot and back again.
            this.cursor = this.cursor > player.handPos ? this.cursor - 1 : last;
         } else if (GameScreen.isPressed(4)) {
            this.cursor = this.cursor < last ? this.cursor + 1 : player.handPos;
         } else if (GameScreen.isPressed(256) && (!this.declaring || player.waitFlags[this.cursor])) {
            this.playerDiscard(g);
         }
      }
   }

   private void take(Graphics g, int i) {
      int action = this.optAction[i];
      int arg = this.optArg[i];
      // Read before claiming is cleared, because the kong and pass branches need to know whether
      // this answers a discard.
      boolean claim = this.claiming;
      this.optCount = 0;
      this.claiming = false;
      if (action == player.actionWin) {
         this.endRound(player);
      } else if (action == player.actionKong) {
         if (claim) {
            // A claimed discard is put into the hand before it is melded and is then removed from
            // the opponent's river by dropping its historyCount.
            player.setTileAt(arg);
            player.addMeldedKong(arg);
            opponentHand.historyCount--;
         } else if (MahjongHand.countValue(player.handTiles, player.handPos, arg) == 4) {
            player.addConcealedKong(arg);
         } else {
            player.addMeldedKong(arg);
         }
         // After a kong the player draws again, and afterKong marks that draw.
         MahjongHand2.afterKong = true;
         this.playerTurn = true;
         this.state = DRAW;
      } else if (action == player.actionPung || action == player.actionChow) {
         if (action == player.actionPung) {
            player.addPung(arg);
         } else {
            // A chow uses the discard in selectedTile and the run position k from opponentDiscard.
            player.addChow(selectedTile, arg);
         }
         opponentHand.historyCount--;
         this.cursor = 13 + player.handSize;
         // No draw follows a pung or chow; the player discards from the cursor, and checkReady may
         // first offer 听 and 过.
         player.checkReady(selectedTile);
         if (player.flags[3]) {
            this.offer(player.actionDiscard, 0, "听");
            this.offer(player.actionNone, 0, "过");
         }
      } else if (action == player.actionDiscard) {
         this.declaring = true;
         player.computeWaits();
         // The cursor moves to the first marked discard; if none is marked it stops on the last
         // slot.
         this.cursor = player.handPos;
         while (this.cursor < 13 + player.handSize && !player.waitFlags[this.cursor]) {
            this.cursor++;
         }
      } else if (claim) {
         this.playerTurn = true;
         this.state = DRAW;
      } else if (player.isReady) {
         this.playerDiscard(g);
      }
   }

   private void discarded(MahjongHand2 side, int tile) {
      selectedTile = tile;
      this.lastDiscarder = side;
      // A discard ends any kong bonus, so the next draw does not count as a replacement.
      MahjongHand2.afterKong = false;
   }

   private void playerDiscard(Graphics g) {
      int tile = player.discardTile(this.cursor);
      this.discarded(player, tile);
      if (this.declaring) {
         this.declaring = false;
         player.isReady = true;
         StringBuffer text = new StringBuffer("听");
         // Every tile kind is tested with isWinningWith to build the wait line, such as "听 3万 6万".
         for (int i = 0; i < MahjongHand.allTileKinds.length; i++) {
            if (player.isWinningWith(MahjongHand.allTileKinds[i])) {
               text.append(' ').append(tileName(MahjongHand.allTileKinds[i]));
            }
         }
         this.waits = text.toString();
         this.draw(g);
         // The self-draw skill needs the unlock or a purchase of item 4; it takes effect on the
         // player's next draw.
         if (choose(g, "自摸千术", new String[] { "不用", "使用" }) == 1
               && (GameMain.selfTouchUnlocked || GameMain.purchaseItem(4))) {
            this.forceWin = true;
         }
      }
      // When the opponent does not claim, it draws next.
      if (!this.opponentClaims(tile)) {
         this.playerTurn = false;
         this.state = DRAW;
      }
   }

   /** The opponent's answer to the player's discard, by HandState's flags from its tracked lists. */
   private boolean opponentClaims(int tile) {
      HandState h = opponentHand;
      // evaluateWin sets the flags for this discard, and they are tested in order: win, then kong,
      // then pung, then chow.
      h.evaluateWin(tile);
      if (h.flags[4]) {
         this.endRound(h);
         return true;
      }
      if (h.flags[2]) {
         h.setTileAt(tile);
         h.addMeldedKong(tile);
         player.historyCount--;
         MahjongHand2.afterKong = true;
         // After its kong the opponent draws the replacement tile.
         this.playerTurn = false;
         this.state = DRAW;
         return true;
      }
      // A pung needs two of the kind in hand; one tracked pair is then dropped from pairTiles and
      // pairCount.
      if (h.flags[1] && MahjongHand.countValue(h.handTiles, h.handPos, tile) >= 2) {
         h.addPung(tile);
         MahjongHand.removeTiles(h.pairTiles, 0, tile, 1);
         TextUtil.sort(h.pairTiles);
         h.pairCount--;
      } else if (h.flags[0] && MahjongHand.sequenceFlags(h.handTiles, h.handPos, tile)[h.matchIndex]) {
         h.addChow(tile, h.matchIndex);
         h.partialTiles[h.matchSlot] = 50;
         h.partialTiles[h.matchSlot + 1] = 50;
      } else {
         return false;
      }
      // The claimed tile leaves the player's river, and the opponent throws at once with no draw.
      player.historyCount--;
      this.opponentDiscard();
      return true;
   }

   private void opponentDraw() {
      HandState h = opponentHand;
      h.drawNextTile();
      timeUp = MahjongHand.wallPos >= WALL_END;
      int tile = selectedTile;
      boolean needed = follow(h);
      // The flags were set by checkDraw inside follow and survive it.
      if (h.flags[4]) {
         this.endRound(h);
         return;
      }
      // A concealed kong needs all four of the kind; state stays DRAW with the turn unchanged, so
      // the opponent draws again.
      if (h.flags[2] && MahjongHand.countValue(h.handTiles, h.handPos, tile) == 4) {
         h.addConcealedKong(tile);
         MahjongHand2.afterKong = true;
         return;
      }
      // A drawn tile that its lists did not need becomes a tracked single unless the list is full;
      // singles are thrown first.
      if (!needed && h.singleCount < h.singleTiles.length) {
         h.singleTiles[h.singleCount] = tile;
         h.singleCount++;
      }
      this.opponentDiscard();
   }

   /** The opponent throws a tracked single if it holds one, else its last tile; the player may claim. */
   private void opponentDiscard() {
      HandState h = opponentHand;
      // By default the drawn tile in the last slot is thrown.
      int at = 13 + h.handSize;
      for (int i = 0; i < h.singleCount; i++) {
         int p = MahjongHand.findTile(h.handTiles, h.handPos, h.singleTiles[i]);
         // A position beyond 13 + handSize means that single is not held, so the next one is
         // tried; a held one is removed from the list.
         if (p <= 13 + h.handSize) {
            at = p;
            MahjongHand.removeTiles(h.singleTiles, 0, h.singleTiles[i], 1);
            TextUtil.sort(h.singleTiles);
            h.singleCount--;
            break;
         }
      }
      int tile = h.discardTile(at);
      this.discarded(h, tile);
      // The player's flags are rebuilt for this discard before the options are listed.
      player.evaluateWin(tile);
      player.checkChow(tile);
      this.optCount = 0;
      if (player.flags[4]) {
         this.offer(player.actionWin, tile, "胡");
      }
      if (player.flags[2]) {
         this.offer(player.actionKong, tile, "杠");
      }
      if (player.flags[1]) {
         this.offer(player.actionPung, tile, "碰");
      }
      if (player.flags[0]) {
         boolean[] runs = MahjongHand.sequenceFlags(player.handTiles, player.handPos, tile);
         for (int k = 0; k < 3; k++) {
            // The label is built from tile % 10; for 5筒 (25), k = 0, 1 and 2 give 吃345, 吃456 and
            // 吃567.
            int rank = (tile - 2 + k) % 10;
            if (runs[k]) {
               this.offer(player.actionChow, k, "吃" + rank + (rank + 1) + (rank + 2));
            }
         }
      }
      // With nothing to claim the player simply draws. Otherwise 过 is added, and claiming tells
      // take that a pass means drawing.
      if (this.optCount == 0) {
         this.playerTurn = true;
         this.state = DRAW;
      } else {
         this.offer(player.actionNone, 0, "过");
         this.claiming = true;
         this.state = TURN;
      }
   }

   /** winner null: the wall is played out. A win shows its fans and moves the coins at once. */
   private void endRound(MahjongHand2 winner) {
      this.event = 19;
      result = "流局";
      if (winner != null) {
         winner.scoreAllPatterns();
         // Capping pay at the loser's coins keeps both counts from going below zero.
         int pay = MahjongHand2.bestFan * coinsBase + bonusScore;
         if (winner == player) {
            pay = Math.min(pay, opponentCoins);
            opponentCoins -= pay;
            playerCoins += pay;
            this.event = 17;
         } else {
            pay = Math.min(pay, playerCoins);
            playerCoins -= pay;
            opponentCoins += pay;
            this.event = 18;
         }
         // draw splits result at '|' characters, so a fan text may take several lines.
         result = MahjongHand2.scoreText.toString() + (winner == player ? "赢 " : "输 ") + pay;
      }
      // With no options left, the END screen shows no option bar.
      this.optCount = 0;
      this.state = END;
   }

   /** After the result: the round's event, then the next round or the battle's end. */
   private void nextRound(Graphics g) {
      // The round's event fires before round is advanced.
      GameMain.stage.trigger(this.event);
      round++;
      // A player with no coins may buy item 7 for 3000 more coins and keep playing.
      if (playerCoins <= 0 && GameMain.purchaseItem(7)) {
         playerCoins += 3000;
      }
      if (playerCoins <= 0 || opponentCoins <= 0) {
         Script.battleRunning = false;
         // START makes the next battle deal afresh with the coin check, and it keeps runFrame from
         // drawing this table over the stage.
         this.state = START;
         if (playerCoins <= 0) {
            // A loss clears GameMain.playing and triggers event 32; a win counts in winCount and
            // triggers event 30.
            GameMain.playing = false;
            GameMain.stage.trigger(32);
         } else {
            winCount++;
            // the texts of items 3 and 33: the second stage opens 64 fan for good, the third all
            if (GameMain.mode == 0 && GameMain.currentStage == 1) {
               MenuScreen.learned[1] = true;
            } else if (GameMain.mode == 0 && GameMain.currentStage == 2) {
               MenuScreen.learned[2] = true;
            }
            GameMain.stage.trigger(30);
         }
         return;
      }
      if (GameMain.mode == 0) {
         this.draw(g);
         // Item 6 is needed unless saving between rounds is already unlocked; slot 1 keeps only
         // the round and coins, as writeState shows.
         if (choose(g, "局间存档", new String[] { "下一局", "存档" }) == 1
               && (GameMain.archiveUnlocked || GameMain.purchaseItem(6))) {
            MenuScreen.showMessageBox(g, 1000, GameMain.saveGame(1, true) ? "存档成功" : "存档失败");
         }
      }
      this.state = DEAL;
   }

   static boolean skillOpen(int group) {
      // Groups 16 and 24 need learned[0]; 32 and 48 need learned[1]; 64 also opens with a charge
      // in charges[1], and 88 with learned[2] or a charge in charges[2].
      if (group <= 24) {
         return MenuScreen.learned[0];
      }
      if (group <= 48) {
         return MenuScreen.learned[1];
      }
      if (group == 64) {
         return MenuScreen.learned[1] || MenuScreen.charges[1] > 0;
      }
      return MenuScreen.learned[2] || MenuScreen.charges[2] > 0;
   }

   /** Offers the purchases that open a closed group; returns whether it is open now. */
   static boolean openSkill(int group) {
      // Groups up to 24 offer item 2; 32 to 64 offer item 22, then item 3 for 15 charges (64
      // only); 88 offers item 222, then item 33 for 10 charges.
      if (group <= 24) {
         if (GameMain.purchaseItem(2)) {
            MenuScreen.learned[0] = true;
         }
      } else if (group <= 64) {
         if (GameMain.purchaseItem(22)) {
            MenuScreen.learned[1] = true;
         } else if (group == 64 && GameMain.purchaseItem(3)) {
            MenuScreen.charges[1] += 15;
         }
      } else if (GameMain.purchaseItem(222)) {
         MenuScreen.learned[2] = true;
      } else if (GameMain.purchaseItem(33)) {
         MenuScreen.charges[2] += 10;
      }
      return skillOpen(group);
   }

   /** A use of a group opened only by talismans spends one. */
   static void spend(int group) {
      // Only a group opened by charges alone spends one; learned groups cost nothing.
      if (group == 64 && !MenuScreen.learned[1]) {
         MenuScreen.charges[1]--;
      } else if (group == 88 && !MenuScreen.learned[2]) {
         MenuScreen.charges[2]--;
      }
   }

   /**
    * The name of a target. The name lists follow fanCodeRules' rows, except that handNamesThird
    * has no name for 2401 (the knitted pattern with the honours), which scoreAllPatterns calls
    * 七星不靠.
    */
   static String skillName(int code) {
      int row = 0;
      // A linear search for the row with this code. For example, row 7 gives handNamesSecond[1]
      // and row 20 gives handNamesThird[3].
      while (MahjongHand.fanCodeRules[row][0] != code) {
         row++;
      }
      if (row < 6) {
         return MahjongHand.handNamesFirst[row];
      }
      if (row < 16) {
         return MahjongHand.handNamesSecond[row - 6];
      }
      return row == 17 ? "七星不靠" : MahjongHand.handNamesThird[row < 17 ? 0 : row - 17];
   }

   /** The helper's skills by fan group; returns a target code, PICK for item 5, or -1 for none. */
   private int chooseSkill(Graphics g) {
      String[] labels = new String[GROUPS.length + 2];
      while (true) {
         for (int i = 0; i < GROUPS.length; i++) {
            // The labels are rebuilt on each pass, so a purchase shows the group as opened at
            // once.
            labels[i] = GROUPS[i] + "番" + (skillOpen(GROUPS[i]) ? "" : " (未开通)");
         }
         labels[GROUPS.length] = "钦点乾坤";
         labels[GROUPS.length + 1] = "不用";
         this.draw(g);
         int pick = choose(g, GameMain.heroineNames[opponentLevel] + "的千术", labels);
         // 钦点乾坤 costs item 5 each time; when the purchase is refused, the menu comes back.
         if (pick == GROUPS.length) {
            if (GameMain.purchaseItem(5)) {
               return PICK;
            }
         } else if (pick < 0 || pick > GROUPS.length) {
            return -1;
         } else if (skillOpen(GROUPS[pick]) || openSkill(GROUPS[pick])) {
            int[] codes = new int[MahjongHand.codeList.length];
            int count = 0;
            for (int i = 0; i < codes.length; i++) {
               if (MahjongHand.codeList[i] / 100 == GROUPS[pick]) {
                  codes[count++] = MahjongHand.codeList[i];
               }
            }
            String[] names = new String[count + 1];
            for (int i = 0; i < count; i++) {
               names[i] = skillName(codes[i]);
            }
            names[count] = "返回";
            this.draw(g);
            int target = choose(g, GROUPS[pick] + "番", names);
            // 返回 or soft-right goes back to the group menu without spending; a charge is spent
            // only when a target is chosen.
            if (target >= 0 && target < count) {
               spend(GROUPS[pick]);
               return codes[target];
            }
         }
      }
   }

   /** Item 5: the player picks the 13 tiles dealt, off a fresh wall. */
   private void pickTiles(Graphics g) {
      // The 22 slots start as 50 so that fill treats the unused ones as empty; only 13 are ever
      // picked.
      int[] picked = new int[22];
      TextUtil.fill(picked, 50);
      int count = 0;
      int at = 0;
      int[] kinds = MahjongHand.allTileKinds;
      shown = "钦点乾坤";
      // The loop ends only when 13 tiles have been picked.
      while (count < 13) {
         this.draw(g);
         MenuScreen.drawPanel(g, 4, 40, GameScreen.screenWidth - 8, 140);
         g.setColor(0xffcc00);
         g.drawString(shown + " " + count + "/13", 10, 44, Graphics.TOP | Graphics.LEFT);
         for (int i = 0; i < kinds.length; i++) {
            this.drawTile(g, kinds[i], 1, 10 + i % 9 * 13, 62 + i / 9 * 21);
         }
         g.setColor(0xffcc00);
         // The grid holds 9 kinds per row in 13-by-21 cells; at = 10 is column 1, row 1, so its
         // frame sits at (22, 82).
         g.drawRect(9 + at % 9 * 13, 61 + at / 9 * 21, 13, 20);
         for (int i = 0; i < count; i++) {
            this.drawTile(g, picked[i], 1, 10 + i * 12, 152);
         }
         GameMain.gameView.flushBuffer();
         int keys = MenuScreen.keys();
         if ((keys & 64) != 0) {
            at = (at + kinds.length - 1) % kinds.length;
         } else if ((keys & 4) != 0) {
            at = (at + 1) % kinds.length;
         } else if ((keys & 1) != 0) {
            // UP and DOWN move a whole row and stay put at the grid's top or bottom edge.
            at = at >= 9 ? at - 9 : at;
         } else if ((keys & 16) != 0) {
            at = at + 9 < kinds.length ? at + 9 : at;
         } else if ((keys & 256) != 0 && MahjongHand.canAddTile(kinds[at], picked)) {
            MahjongHand.removeFromWall(kinds[at]);
            picked[count++] = kinds[at];
         }
      }
      fill(player, picked);
   }

   public static void showMessage(Graphics g, int x, int y, String text) {
      // The battle table of Script.scene is drawn behind the message box.
      text = GameMain.expandPlaceholders(text);
      shown = text;
      Script.scene.draw(g);
      int width = GameScreen.screenWidth - x - 8;
      // A zero-size clip lets drawText count the lines without drawing anything; resetClip
      // restores the clip afterwards.
      g.setClip(0, 0, 0, 0);
      int lines = TextUtil.drawText(g, text, 0, 0, width, 0, 0);
      GameScreen.resetClip(g);
      MenuScreen.drawPanel(g, x, y, width + 8, lines * TextUtil.textHeight + 8);
      TextUtil.drawText(g, text, x + 4, y + 4, width, 0xffffff, 0xffcc00);
      GameMain.gameView.flushBuffer();
      // The message stays for 1.5 s or until a key is pressed.
      GameMain.waitReadyTimeout(1500L);
   }

   public static void showChoices(Graphics g, int[] values, String[] labels) {
      showChoicesAt(g, -1, -1, values, labels);
   }

   /** Up to five labels (empty ones skipped); the pick stores its value in lastMenuSelection. */
   public static void showChoicesAt(Graphics g, int x, int y, int[] values, String[] labels) {
      int count = 0;
      int[] kept = new int[labels.length];
      String[] names = new String[labels.length];
      for (int i = 0; i < labels.length; i++) {
         // Empty labels are dropped together with their values, so kept[i] stays paired with
         // names[i].
         if (labels[i] != null && labels[i].length() > 0) {
            kept[count] = values[i];
            names[count++] = GameMain.expandPlaceholders(labels[i]);
         }
      }
      String[] items = new String[count];
      System.arraycopy(names, 0, items, 0, count);
      shown = "请选择";
      // Soft-right (-1) is taken as the first kept option.
      lastMenuSelection = kept[Math.max(0, MenuScreen.choose(g, x, y, "请选择", items, 0))];
   }

   static int choose(Graphics g, String title, String[] labels) {
      shown = title;
      return MenuScreen.choose(g, -1, -1, title, labels, 0);
   }

   public void setValue(int key, int value) {
      // Keys other than 0 to 3 are ignored.
      if (key == 0) {
         playerCoins = value;
      } else if (key == 1) {
         opponentCoins = value;
      } else if (key == 2) {
         winCount = value;
      } else if (key == 3) {
         round = value;
      }
   }

   /** Slot 0 goes with the story record, slot 1 is the battle: a new deal at the saved round. */
   public void writeState(DataOutputStream out, int slot) throws IOException {
      // readState must read the fields in this same order; an opponentLevel of -1 survives as a
      // byte because readByte is signed.
      if (slot == 0) {
         out.writeInt(playerCoins);
         out.writeInt(winCount);
         out.writeByte(opponentLevel);
      } else {
         out.writeInt(round);
         out.writeInt(playerCoins);
         out.writeInt(opponentCoins);
      }
   }

   public void readState(DataInputStream in, int slot) throws IOException {
      if (slot == 0) {
         playerCoins = in.readInt();
         winCount = in.readInt();
         opponentLevel = in.readByte();
      } else {
         round = in.readInt();
         playerCoins = in.readInt();
         opponentCoins = in.readInt();
         // Hands are not saved, so returning to START deals a fresh round at the saved round
         // number.
         this.state = START;
      }
   }

   static String tileName(int tile) {
      // For example, 41 gives 东 and 47 gives 白, while 23 gives "3筒" (rank 23 % 10 and suit 23 / 10
      // - 1).
      if (tile > 40) {
         return HONOURS.substring(tile - 41, tile - 40);
      }
      return tile % 10 + SUITS.substring(tile / 10 - 1, tile / 10);
   }

   /** A tile of sheet side (0 the hand, 1 small, 2 the drawn tile) with its name over the art. */
   private void drawTile(Graphics g, int tile, int side, int x, int y) {
      // Side 0 is 16x28, side 1 is 12x19 and side 2 is 19x31.
      int width = side == 0 ? 16 : side == 1 ? 12 : 19;
      int height = side == 0 ? 28 : side == 1 ? 19 : 31;
      g.setColor(0xf4f0e0);
      g.fillRect(x, y, width, height);
      if (sheets[side] != null) {
         int[] at = MahjongHand.getDisplayOffset(tile, side);
         this.screen.drawImageRegion(sheets[side], at[0], at[1], width, height, 0, x, y,
               Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0x607060);
      g.drawRect(x, y, width - 1, height - 1);
      String name = tileName(tile);
      // The colour follows the tile's range: honours, then the suits from 31, 21 and 11 up.
      g.setColor(tile > 40 ? 0x000000 : tile > 30 ? 0x008000 : tile > 20 ? 0x0000c0 : 0xc00000);
      g.drawString(name.substring(0, 1), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
      // Small tiles show only the first character of the name.
      if (side != 1 && name.length() > 1) {
         g.drawString(name.substring(1), x + 2, y + height / 2, Graphics.TOP | Graphics.LEFT);
      }
   }

   private void drawRiver(Graphics g, MahjongHand2 side, int top) {
      for (int i = 0; i < side.historyCount; i++) {
         // The river holds 14 tiles per row in 12x19 cells.
         int x = 4 + i % 14 * 12;
         int y = top + i / 14 * 19;
         this.drawTile(g, side.discardHistory[i], 1, x, y);
         if (side == this.lastDiscarder && i == side.historyCount - 1) {
            g.setColor(0xffcc00);
            g.drawRect(x, y, 11, 18);
         }
      }
   }

   /**
    * The opponent's melds and hidden tiles at the top (shown at the round's end), both rivers, the
    * option bar or the waits, the player's melds and hand with the cursor, and the result.
    */
   private void draw(Graphics g) {
      int w = GameScreen.screenWidth;
      int h = GameScreen.screenHeight;
      g.setFont(GameScreen.font);
      g.setColor(0x0c5a34);
      g.fillRect(0, 0, w, h);
      g.setColor(0xffffff);
      g.drawString("第" + round + "局 我" + playerCoins + " 对手" + opponentCoins + " 余"
            + Math.max(0, WALL_END - MahjongHand.wallPos), 2, 1, Graphics.TOP | Graphics.LEFT);
      int x = 2;
      for (int i = 0; i <= 13 + opponentHand.handSize; i++) {
         int tile = opponentHand.handTiles[i];
         if (tile == 50) {
            continue;
         }
         // Tiles before handPos are shown face up, and the hidden tiles appear as backs until the
         // round ends.
         if (i < opponentHand.handPos || this.state == END) {
            this.drawTile(g, tile, 1, x, 16);
            x += 12;
         } else {
            g.setColor(0x2a7a4a);
            g.fillRect(x, 16, 10, 19);
            g.setColor(0xf4f0e0);
            g.drawRect(x, 16, 9, 18);
            x += 10;
         }
      }
      this.drawRiver(g, opponentHand, 38);
      this.drawRiver(g, player, 96);
      for (int i = 0; i < player.handPos; i++) {
         this.drawTile(g, player.handTiles[i], 1, 2 + i * 12, 170);
      }
      int last = 13 + player.handSize;
      int count = last - player.handPos;
      // The tiles are squeezed to fit the screen: a width of 176 with 14 tiles gives a step of
      // (176 - 44) / 13 = 10; the drawn tile sits apart at the right.
      int step = count > 1 ? Math.min(16, (w - 44) / (count - 1)) : 16;
      boolean choosing = this.state == TURN && this.optCount == 0;
      for (int i = player.handPos; i <= last; i++) {
         int tile = player.handTiles[i];
         if (tile == 50) {
            continue;
         }
         int tx = i == last ? w - 21 : 2 + (i - player.handPos) * step;
         // The tile under the cursor is raised 5 px.
         int ty = (i == last ? h - 33 : h - 30) - (choosing && i == this.cursor ? 5 : 0);
         this.drawTile(g, tile, i == last ? 2 : 0, tx, ty);
         if (this.declaring && player.waitFlags[i]) {
            g.setColor(0xff0000);
            g.fillRect(tx + 2, ty + 24, 8, 3);
         }
         if (choosing && i == this.cursor) {
            g.setColor(0xffcc00);
            g.drawRect(tx - 1, ty - 1, i == last ? 20 : 17, i == last ? 32 : 29);
            shown = this.declaring ? "听牌" : "出牌";
         }
      }
      if (this.state == TURN && this.optCount > 0) {
         StringBuffer labels = new StringBuffer();
         x = 4;
         for (int i = 0; i < this.optCount; i++) {
            int width = g.getFont().stringWidth(this.optLabel[i]) + 8;
            g.setColor(i == this.optSel ? 0xffcc00 : 0x202848);
            g.fillRect(x, 152, width, 16);
            g.setColor(i == this.optSel ? 0x000000 : 0xffffff);
            g.drawString(this.optLabel[i], x + 4, 153, Graphics.TOP | Graphics.LEFT);
            x += width + 4;
            labels.append(i > 0 ? " " : "").append(this.optLabel[i]);
         }
         shown = labels.toString();
      } else if (this.waits != null) {
         g.setColor(0xffcc00);
         g.drawString(this.waits, 4, 153, Graphics.TOP | Graphics.LEFT);
      }
      if (this.state == END) {
         shown = result;
         int lines = 1;
         // A '|' in the last position does not add a line, because the loop stops before the last
         // character.
         for (int i = 0; i < result.length() - 1; i++) {
            if (result.charAt(i) == '|') {
               lines++;
            }
         }
         int top = Math.max(16, (h - lines * GameScreen.lineHeight) / 2 - 4);
         MenuScreen.drawPanel(g, 8, top, w - 16, lines * GameScreen.lineHeight + 8);
         g.setColor(0xffffff);
         int start = 0;
         // Each '|'-separated part is drawn on its own line, moving down by lineHeight.
         for (int y = top + 4; start < result.length(); y += GameScreen.lineHeight) {
            int end = result.indexOf('|', start);
            end = end < 0 ? result.length() : end;
            g.drawString(result.substring(start, end), 14, y, Graphics.TOP | Graphics.LEFT);
            start = end + 1;
         }
      }
   }
}
