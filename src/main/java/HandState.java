/**
 * Adds tile-matching checks to the hand held in MahjongHand2's fields. evaluateWin clears flags 0
 * to 4, runs checkWinFlags and then checkTriplets, which raises flags[1], flags[0] or flags[2] for
 * the first test the tile meets against pairTiles, partialTiles and handTiles. checkDraw runs
 * similar tests on GameScene.selectedTile but also removes the tile from the matching arrays,
 * calling stage trigger 15 after a removal and 16 when nothing matched. removeMarked strips hand
 * tiles that also appear in fixedTiles.
 */
public class HandState extends MahjongHand2 {
   public String name;
   public int pointTotal;
   boolean declared = false;
   /**
    * Filled by checkTriplets with the sequenceType result and even partialTiles offset of the
    * first matching pair, or -1 for both when none matches.
    */
   public int matchIndex = -1;
   public int matchSlot = -1;
   /**
    * Set together with flags[2] by checkDraw: true when the tile was found in fixedTiles, false
    * when it was found in tripleTiles.
    */
   boolean inFixedTiles = false;
   public int[] removedTiles = new int[4];
   public int removedCount = 0;

   public void evaluateWin(int tile) {
      this.flags[4] = false;
      this.flags[1] = false;
      this.flags[2] = false;
      this.flags[0] = false;
      this.flags[3] = false;
      this.selfDrawn = false;
      this.checkWinFlags(tile);
      this.checkTriplets(tile, this.handPos);
   }

   public void checkTriplets(int tile, int position) {
      // With skipRemove set no flag is raised here at all.
      if (!this.skipRemove) {
         // The pair test only wins when more than one pair is held; otherwise the partial and
         // count tests run.
         if (MahjongHand.containsInRange(tile, this.pairTiles, 0, this.pairCount) && this.pairCount > 1) {
            this.flags[1] = true;
         } else {
            this.matchIndex = -1;
            this.matchSlot = -1;

            int n;
            // partialTiles holds two-tile pairs at even offsets; the first pair sequenceType
            // accepts sets flags[0] and ends the check, so flags[2] is never raised alongside it.
            for(n = 0; n < this.partialTiles.length; n += 2) {
               this.matchIndex = MahjongHand.sequenceType(tile, this.partialTiles[n], this.partialTiles[n + 1]);
               if (this.matchIndex != -1) {
                  this.flags[0] = true;
                  this.matchSlot = n;
                  return;
               }
            }

            // Exactly three copies from position onwards raise flags[2]; two or four do not.
            n = MahjongHand.countValue(this.handTiles, position, tile);
            if (n == 3) {
               this.flags[2] = true;
            }

         }
      }
   }

   public void checkDraw() {
      this.flags[4] = false;
      this.flags[1] = false;
      this.flags[2] = false;
      this.flags[0] = false;
      // Unlike evaluateWin, this sets flags[5] and selfDrawn before checkWinFlags, and if flags[4]
      // is true afterwards nothing else happens.
      this.flags[5] = true;
      this.flags[3] = false;
      this.selfDrawn = true;
      this.checkWinFlags(GameScene.selectedTile);
      if (!this.flags[4]) {
         // One tile left while isReady is false only raises flags[3]; nothing is removed.
         if (this.handSize == 1 && !this.isReady) {
            this.flags[3] = true;
            System.out.println("哈哈哈可以上听啦啦啦");
         } else {
            int n;
            if (this.skipRemove) {
               // selfDrawn was set true above, so this returns only when checkWinFlags cleared it.
               if (!this.selfDrawn) {
                  return;
               }

               if (this.specialDraw) {
                  n = GameScene.selectedTile;
                  // Needs at least two copies in handTiles; with fewer nothing is removed and no
                  // trigger fires.
                  if (MahjongHand.hasCountFrom(this.handTiles, 0, n, 2)) {
                     MahjongHand.removeTiles(this.handTiles, 0, n, 2);
                     TextUtil.sort(this.handTiles);
                     this.handSize -= 2;
                     GameMain.stage.trigger(15);
                  }
               } else {
                  n = GameScene.selectedTile;
                  if (MahjongHand.containsFrom(this.singleTiles, 0, n)) {
                     MahjongHand.removeTiles(this.singleTiles, 0, n, 1);
                     TextUtil.sort(this.singleTiles);
                     --this.singleCount;
                     MahjongHand.removeTiles(this.handTiles, 0, GameScene.selectedTile, 1);
                     --this.handSize;
                     GameMain.stage.trigger(15);
                  } else if (MahjongHand.containsFrom(this.lockedTiles, 0, n) && this.lockedCount > 0) {
                     MahjongHand.removeTiles(this.lockedTiles, 0, n, 1);
                     TextUtil.sort(this.lockedTiles);
                     --this.lockedCount;
                     MahjongHand.removeTiles(this.handTiles, 0, GameScene.selectedTile, 1);
                     --this.handSize;
                     GameMain.stage.trigger(15);
                  } else {
                     System.out.println(new StringBuffer().append("找到不需要的牌= ").append(n).toString());
                     GameMain.stage.trigger(16);
                  }
               }

            } else {
               // Same more-than-one-pair condition as checkTriplets.
               if (MahjongHand.containsInRange(GameScene.selectedTile, this.pairTiles, 0, this.pairCount) && this.pairCount > 1) {
                  MahjongHand.removeTiles(this.pairTiles, 0, GameScene.selectedTile, 1);
                  TextUtil.sort(this.pairTiles);
                  --this.pairCount;
                  MahjongHand.removeTiles(this.handTiles, 0, GameScene.selectedTile, 1);
                  --this.handSize;
                  GameMain.stage.trigger(15);
                  // The pair tile taken out is also recorded in fixedTiles.
                  this.fixedTiles[this.fixedCount] = GameScene.selectedTile;
                  ++this.fixedCount;
               } else {
                  // The first pair sequenceType accepts with the tile is used up and the tile
                  // leaves the hand; later pairs are not checked.
                  for(n = 0; n < this.partialTiles.length; n += 2) {
                     this.matchIndex = MahjongHand.sequenceType(GameScene.selectedTile, this.partialTiles[n], this.partialTiles[n + 1]);
                     if (this.matchIndex != -1) {
                        // 50 marks a used slot
                        this.partialTiles[n] = 50;
                        this.partialTiles[n + 1] = 50;
                        MahjongHand.removeTiles(this.handTiles, 0, GameScene.selectedTile, 1);
                        --this.handSize;
                        GameMain.stage.trigger(15);
                        return;
                     }
                  }

                  // A tile found in fixedTiles or tripleTiles is not removed: only flags[2] and
                  // inFixedTiles are set, and no trigger fires.
                  if (MahjongHand.containsFrom(this.fixedTiles, 0, GameScene.selectedTile)) {
                     this.inFixedTiles = true;
                     this.flags[2] = true;
                     return;
                  }

                  if (MahjongHand.containsFrom(this.tripleTiles, 0, GameScene.selectedTile)) {
                     this.inFixedTiles = false;
                     this.flags[2] = true;
                     return;
                  }

                  // Reached only when no array matched the tile.
                  GameMain.stage.trigger(16);
               }

            }
         }
      }
   }

   /**
    * Moves every hand tile also found in fixedTiles into removedTiles and marks it 50. removedTiles
    * holds four, so at most four hand tiles may match. handSize then shrinks by that count, so 50
    * must sort after every real tile.
    */
   public void removeMarked() {
      this.removedCount = 0;

      // handSize changes only after the loop, so every original slot is checked even as matches
      // are overwritten with 50.
      for(int i = 0; i < this.handSize; ++i) {
         if (MahjongHand.containsFrom(this.fixedTiles, 0, this.handTiles[i])) {
            this.removedTiles[this.removedCount] = this.handTiles[i];
            ++this.removedCount;
            this.handTiles[i] = 50;
         }
      }

      TextUtil.sort(this.handTiles);
      this.handSize -= this.removedCount;
   }
}
