/**
 * Holds one player's mahjong hand and runs its claim, win and scoring logic. handTiles keeps
 * declared melds packed in [0, handPos) and concealed tiles after them, with the drawn or claimed
 * tile at index 13 + handSize. The draw, discard and meld methods edit that layout and also write
 * MahjongHand's shared wall and drawnTiles arrays. checkDraw and evaluateWin clear the flags and
 * call checkWinFlags, which builds fullHand and sets the win-type booleans that scoreAllPatterns
 * later reads. Scoring results sit in static fields, so every instance shares the latest score.
 * The generator methods fill a 22-slot array, with 50 as an empty slot, and install it as
 * handTiles.
 */
public class MahjongHand2 {
	/**
	 * Tiles of the four-slot melds made by addMeldedKong, either upgraded from an exposed pung or
	 * claimed from a discard; meldedKongCount is the used length, and scoring reads it for the 明杠
	 * and 双明杠 fans.
	 */
	public int[] meldedKongs;
	public int meldedKongCount;
	/**
	 * Tiles declared by addConcealedKong. Scoring treats kongCount as the number of concealed
	 * kongs, for example in the fully concealed test handPos == kongCount * 4.
	 */
	public int[] kongTiles;
	public int kongCount;
	/**
	 * Tiles of exposed pungs made by addPung. findKongTiles looks up concealed tiles here to offer
	 * a pung upgrade, and addMeldedKong drops the entry when that upgrade happens.
	 */
	public int[] pungTiles;
	public int pungCount;
	/**
	 * Lowest tile of each run made by addChow; prepareTileCounts appends these after the concealed
	 * run starts to build chowTiles.
	 */
	public int[] sequenceStarts;
	public int sequenceCount;
	/**
	 * Number of kongs declared. A kong keeps a fourth tile in the meld area, so the hand grows by
	 * one: with one kong the full hand is 15 tiles and the drawn tile sits at index 14 instead of
	 * 13.
	 */
	public int handSize;
	/**
	 * Tiles in the concealed part that match an exposed pung and so can upgrade it; filled by
	 * findKongTiles and emptied by clearCandidates.
	 */
	public int[] candidateTiles;
	public int candidateCount;
	/**
	 * Tiles held four times in the concealed part, offered as concealed kongs by findKongTiles.
	 */
	public int[] quadTiles;
	public int quadCount;
	/**
	 * Every tile findKongTiles recorded this turn. The four-copies branch consults it so a tile
	 * held four times is listed once, not once per copy.
	 */
	public int[] usedTiles;
	public int usedCount;
	/**
	 * isReady makes the claim checks drop pung, chow and ready options, makes findKongTiles look
	 * only at the drawn slot, and adds one fan in scoring; isComplete is read only by checkReady
	 * here.
	 */
	public boolean isReady;
	public boolean isComplete;
	/**
	 * 22 slots: melds in [0, handPos), concealed tiles from handPos, the drawn tile at 13 +
	 * handSize. reset fills unused slots with 50, which is above every tile code, so sorting keeps
	 * the empty slots at the end.
	 */
	public int[] handTiles;
	/**
	 * Index where concealed tiles start. Pungs and chows add 3, kongs add 4 and an upgraded pung
	 * adds 1; sortHand and the counting calls start here so melds are never reordered.
	 */
	public int handPos;
	/**
	 * Meld methods write 1 (addPung), 2 (addChow), 3 (addMeldedKong) or 4 (addConcealedKong).
	 * Walking this array tells how many slots each meld occupies in handTiles.
	 */
	public int[] actionTypes;
	/**
	 * Number of melds recorded in actionTypes; a pung upgrade changes an entry in place and leaves
	 * this count alone.
	 */
	public int actionCount;
	/**
	 * Tiles this player discarded, in order, with room for 80; discardTile appends and reset only
	 * zeroes historyCount.
	 */
	public int[] discardHistory;
	public int historyCount;
	/**
	 * Claim and win options: checkChow sets [0], checkTriplets sets [1] for a pung and [2] for a
	 * kong, findKongTiles also sets [2], checkReady sets [3] and checkWinFlags sets [4]. checkDraw
	 * and evaluateWin clear all of them and set [5] to true before checking.
	 */
	public boolean[] flags;
	public final int actionKong = 4;
	public final int actionPung = 1;
	public final int actionChow = 2;
	public final int actionNone = 0;
	public final int actionWin = 5;
	public final int actionDiscard = 3;
	/**
	 * True after checkDraw and false after evaluateWin. addMeldedKong uses it to choose between
	 * upgrading a pung and claiming a discard, and scoring uses it for the self-drawn fans.
	 */
	public boolean selfDrawn;
	public int extraA = 0;
	public int extraB = 0;
	/**
	 * One entry per handTiles index, set by computeWaits when replacing the tile at that index can
	 * complete the hand.
	 */
	boolean[] waitFlags = new boolean[22];
	/**
	 * Winning tile kinds collected by pickWaitingTile; winTileCount is the used length.
	 */
	public int[] winTiles = new int[34];
	public int winTileCount = 0;
	/**
	 * Win shapes found by checkWinFlags for the last candidate tile; scoreAllPatterns runs one
	 * scoring section for each flag that is true.
	 */
	public boolean sevenPairs = false;
	public boolean regular = false;
	public boolean thirteenOrphans = false;
	public boolean patternWin = false;
	public boolean validPattern = false;
	/**
	 * Full hand used by the checks and scoring: 13 + handSize tiles from handTiles plus one more
	 * tile at the end, sorted from handPos so the meld order stays.
	 */
	public int[] fullHand;
	public static int baseValue = 1;
	/**
	 * Fan names and values, each entry ending in '|'; scoreAllPatterns starts a new buffer on
	 * every call.
	 */
	public static StringBuffer scoreText = null;
	/**
	 * Static results of the count pass: concealedPungs and concealedChows hold tiles and run
	 * starts of the concealed part, and pairTile the pair. They are shared by every instance and
	 * hold whatever the last pass wrote.
	 */
	public static int[] concealedPungs = new int[5];
	public static int concealedPungCount = 0;
	public static int[] concealedChows = new int[5];
	public static int concealedChowCount = 0;
	public static int pairTile = 0;
	/**
	 * chowTiles holds the sorted run starts of the whole hand and groupTiles the sorted pung and
	 * kong tiles; chowNumbers, groupNumbers and ranks are derived from these by prepareTileCounts.
	 */
	public static int[] chowTiles = new int[5];
	public static int chowCount = 0;
	public static int[] groupTiles = new int[5];
	public static int groupCount = 0;
	public static int[] chowNumbers;
	public static int[] groupNumbers;
	public static int[] ranks;
	/**
	 * Which tile ranges the scored hand holds: 11-19, 21-29, 31-39, 41-44 and 45-47; suitCount
	 * counts how many of the first three are present.
	 */
	public static boolean hasManzu = false;
	public static boolean hasPinzu = false;
	public static boolean hasSouzu = false;
	public static boolean hasWinds = false;
	public static boolean hasDragons = false;
	public static int suitCount = 0;
	/**
	 * Read when scoring to add the 杠上开花 fan; no method in this class sets it.
	 */
	public static boolean afterKong = false;
	/**
	 * totalFan sums the regular reading, sevenPairFan the seven-pairs reading and bestFan the
	 * reading that scoreText finally describes.
	 */
	public static int totalFan = 0;
	public static int sevenPairFan = 0;
	public static int bestFan = 0;
	/**
	 * Bookkeeping of the hand generators, each list padded with 50: pairTiles for pairs and
	 * two-copy pungs, partialTiles for the two kept tiles of broken runs stored as consecutive
	 * entries, singleTiles for random fill-ins and unmatched draws.
	 */
	int[] pairTiles;
	int pairCount;
	int[] partialTiles;
	int partialCount;
	int[] singleTiles;
	int singleCount;
	/**
	 * fixedTiles records tiles taken out of a pattern hand and lockedTiles the full pattern; draws
	 * that match either are removed from them, and other draws are added to singleTiles.
	 */
	int[] fixedTiles;
	int fixedCount;
	int[] lockedTiles;
	int lockedCount;
	/**
	 * Pungs placed whole in a generated hand; quadPicks is only cleared here.
	 */
	int[] tripleTiles;
	int tripleCount;
	int[] quadPicks;
	int quadPickCount;
	/**
	 * specialDraw is set only by scenario 2400. skipRemove makes generateScenario skip
	 * cleanSingles for the pattern hands.
	 */
	public boolean specialDraw;
	public boolean skipRemove;

	/**
	 * Allocates every array at its fixed size. handTiles starts as zeros here; reset replaces it
	 * with an array filled with 50.
	 */
	public MahjongHand2() {
		this.meldedKongs = new int[4];
		this.meldedKongCount = 0;
		this.kongTiles = new int[4];
		this.kongCount = 0;
		this.pungTiles = new int[4];
		this.pungCount = 0;
		this.sequenceStarts = new int[15];
		this.sequenceCount = 0;
		this.handSize = 0;
		this.candidateTiles = new int[4];
		this.candidateCount = 0;
		this.quadTiles = new int[4];
		this.quadCount = 0;
		this.usedTiles = new int[4];
		this.usedCount = 0;
		this.isReady = false;
		this.isComplete = false;
		// 22 slots cover four kongs: 14 + 4 = 18 tiles, with room to spare.
		this.handTiles = new int[22];
		this.actionTypes = new int[6];
		this.actionCount = 0;
		this.discardHistory = new int[80];
		this.historyCount = 0;
		this.flags = new boolean[6];
		this.extraA = 0;
		this.extraB = 0;
		this.waitFlags = new boolean[22];
		this.winTiles = new int[34];
		this.winTileCount = 0;
		this.sevenPairs = false;
		this.regular = false;
		this.thirteenOrphans = false;
		this.patternWin = false;
		this.validPattern = false;
		this.pairTiles = new int[5];
		this.pairCount = 0;
		this.partialTiles = new int[8];
		this.partialCount = 0;
		this.singleTiles = new int[10];
		this.singleCount = 0;
		this.fixedTiles = new int[10];
		this.fixedCount = 0;
		this.lockedTiles = new int[20];
		this.lockedCount = 0;
		this.tripleTiles = new int[4];
		this.tripleCount = 0;
		this.quadPicks = new int[4];
		this.quadPickCount = 0;
		this.specialDraw = false;
		this.skipRemove = false;
	}

	/**
	 * Returns the hand to an empty state before a new deal. Counts go to zero and tile lists are
	 * refilled with 50, the empty marker. Flags, selfDrawn, the win-type booleans and the
	 * kong-option lists are not touched here; clearCandidates covers the last of these.
	 */
	public void reset() {
		this.handPos = 0;
		this.actionCount = 0;
		this.handSize = 0;
		this.meldedKongCount = 0;
		this.kongCount = 0;
		this.pungCount = 0;
		this.sequenceCount = 0;
		this.historyCount = 0;
		// A fresh array is made rather than filling the old one, so an array a caller still holds
		// from before keeps its old tiles.
		this.handTiles = new int[22];
		TextUtil.fill(this.handTiles, 50);
		this.fixedCount = 0;
		TextUtil.fill(this.fixedTiles, 50);
		this.lockedCount = 0;
		TextUtil.fill(this.lockedTiles, 50);
		this.singleCount = 0;
		TextUtil.fill(this.singleTiles, 50);
		TextUtil.fill(this.pairTiles, 50);
		this.pairCount = 0;
		TextUtil.fill(this.partialTiles, 50);
		this.partialCount = 0;
		TextUtil.fill(this.singleTiles, 50);// 单张
		this.singleCount = 0;
		TextUtil.fill(this.tripleTiles, 50);
		this.tripleCount = 0;
		TextUtil.fill(this.quadPicks, 50);
		this.quadPickCount = 0;
		this.isComplete = false;
		this.isReady = false;
	}

	/**
	 * Empties the three kong-option lists; checkDraw calls it before findKongTiles so options from
	 * an earlier draw never carry over.
	 */
	public void clearCandidates() {
		TextUtil.fill(this.candidateTiles, 0);
		this.candidateCount = 0;
		TextUtil.fill(this.quadTiles, 0);
		this.quadCount = 0;
		TextUtil.fill(this.usedTiles, 0);
		this.usedCount = 0;
	}

	/**
	 * Moves the next wall entry into the drawn slot. Wall entries are stored times ten, so
	 * dividing by 10 gives the tile code; with handSize 1 the tile lands at index 14.
	 * GameScene.selectedTile is set too, and checkDraw and scoring read it as the drawn tile.
	 * wallPos must lie inside the wall.
	 */
	public void drawNextTile() {
		this.handTiles[13 + this.handSize] = MahjongHand.wall[MahjongHand.wallPos] / 10;
		MahjongHand.wallPos++;
		GameScene.selectedTile = this.handTiles[13 + this.handSize];
	}

	/**
	 * Puts a claimed tile into the drawn slot; addPung calls it so the claimed copy is in the hand
	 * when three copies are removed.
	 */
	public void setTileAt(int tile) {
		this.handTiles[13 + this.handSize] = tile;
	}

	/**
	 * Removes the tile at idx and returns it. The tile is recorded in discardHistory, in
	 * discardPile at discardCount, which this method does not advance, and in drawnTiles, the
	 * shared record of seen tiles that the 胡绝张 test counts. sortHand then closes up the concealed
	 * part.
	 */
	public int discardTile(int idx) {
		this.discardHistory[this.historyCount] = this.handTiles[idx];
		this.historyCount++;
		MahjongHand.discardPile[MahjongHand.discardCount] = this.handTiles[idx];
		MahjongHand.drawnTiles[MahjongHand.drawnCount] = this.handTiles[idx];
		MahjongHand.drawnCount++;
		int tile = MahjongHand.takeTile(this.handTiles, idx);
		this.sortHand();
		TextUtil.playSound("/pa.wav");
		return tile;
	}

	/**
	 * Declares a kong from four concealed copies of tile: the copies are removed, four slots are
	 * opened at handPos and filled with tile. Example: with handPos 3 and a kong of 15, slots 3 to
	 * 6 become 15 and handPos becomes 7. handSize grows because the kong holds a fourth tile.
	 * Nothing is added to drawnTiles.
	 */
	public void addConcealedKong(int tile) {
		MahjongHand.removeTiles(this.handTiles, this.handPos, tile, 4);
		// Sorting between the removal and insertGap puts the concealed tiles in order before the
		// meld slots are opened in front of them.
		this.sortHand();
		MahjongHand.insertGap(this.handTiles, this.handPos, 4);
		MahjongHand.fillRange(this.handTiles, this.handPos, tile, 4);
		this.actionTypes[this.actionCount] = 4;
		this.actionCount++;
		this.handSize++;
		this.handPos += 4;
		this.kongTiles[this.kongCount] = tile;
		this.kongCount++;
	}

	/**
	 * Makes a four-tile kong in one of two ways. When selfDrawn is set, the drawn copy upgrades an
	 * exposed pung in place; otherwise four copies in the concealed part, three held plus the
	 * claimed one, become a new meld at handPos. Both paths add an entry to meldedKongs and raise
	 * handSize by one.
	 */
	public void addMeldedKong(int tile) {
		if (this.selfDrawn) {
			int slot = 0;
			int meld;
			// find the exposed pung of this tile and turn it into a kong
			for (meld = 0; meld < this.actionCount; ++meld) {
				if (this.actionTypes[meld] != 1) {
					if (this.actionTypes[meld] == 4 || this.actionTypes[meld] == 3) {
						slot += 4;
					} else {
						slot += 3;
					}
				} else {
					if (this.handTiles[slot] == tile) {
						break;
					}
					slot += 3;
				}
			}
			// The loop leaves slot at the start of the matching pung. Kongs (types 3 and 4)
			// take four slots and every other meld takes three. For example, melds [chow,
			// concealed kong, pung of tile] put slot at 3 + 4 = 7. Callers must hold an exposed
			// pung of tile before taking this branch.
			MahjongHand.insertGap(this.handTiles, slot, 1);
			// fillRange writes 2 and then 4 copies from the same slot; the second write covers the
			// first, so slot to slot + 3 hold tile: the three old copies plus the opened gap.
			MahjongHand.fillRange(this.handTiles, slot, tile, 2);
			MahjongHand.fillRange(this.handTiles, slot, tile, 4);
			// The meld keeps its place in actionTypes and only changes type to 3, so actionCount
			// stays the same and later slot walks count it as four slots.
			this.actionTypes[meld] = 3;
			++this.handSize;
			// The meld area grew by one slot, so handPos moves with it; the removal below then
			// searches only the concealed part for the drawn copy.
			++this.handPos;
			this.meldedKongs[this.meldedKongCount] = tile;
			++this.meldedKongCount;
			// Takes the drawn copy, which now also appears in the meld, out of the concealed part.
			MahjongHand.removeTiles(this.handTiles, this.handPos, tile, 1);
			// The tile is no longer an exposed pung, so it is dropped from pungTiles, which
			// findKongTiles checks.
			MahjongHand.removeTiles(this.pungTiles, 0, tile, 1);
			TextUtil.sortFirst(this.pungCount, this.pungTiles);
			--this.pungCount;
			this.sortHand();
			// Only one new copy becomes visible on an upgrade, so one entry is added to
			// drawnTiles.
			MahjongHand.fillRange(MahjongHand.drawnTiles, MahjongHand.drawnCount, tile, 1);
			++MahjongHand.drawnCount;
		} else {
			// Claim path: the concealed part must hold four copies, so the claimed tile has to be
			// in the hand already, for example in the drawn slot.
			MahjongHand.removeTiles(this.handTiles, this.handPos, tile, 4);
			this.sortHand();
			MahjongHand.insertGap(this.handTiles, this.handPos, 4);
			MahjongHand.fillRange(this.handTiles, this.handPos, tile, 4);
			this.actionTypes[this.actionCount] = 3;
			++this.actionCount;
			++this.handSize;
			this.handPos += 4;
			this.meldedKongs[this.meldedKongCount] = tile;
			++this.meldedKongCount;
			// Three entries are added because discardTile already put the claimed copy in
			// drawnTiles, bringing that tile to four seen copies.
			MahjongHand.fillRange(MahjongHand.drawnTiles, MahjongHand.drawnCount, tile, 3);
			MahjongHand.drawnCount += 3;
		}
	}

	/**
	 * Claims a discarded tile into an exposed pung. The tile goes into the drawn slot, three
	 * copies are removed from the concealed part, and the gap at handPos is filled with three
	 * copies. Example: holding 22, 22 with handPos 0, a claimed 22 gives slots 0 to 2 of 22 and
	 * handPos 3. handSize is unchanged because a pung has three tiles.
	 */
	public void addPung(int tileCode) {
		this.setTileAt(tileCode);
		MahjongHand.removeTiles(this.handTiles, this.handPos, tileCode, 3);
		this.sortHand();
		MahjongHand.insertGap(this.handTiles, this.handPos, 3);
		MahjongHand.fillRange(this.handTiles, this.handPos, tileCode, 3);
		this.actionTypes[this.actionCount] = 1;
		++this.actionCount;
		this.pungTiles[this.pungCount] = tileCode;
		++this.pungCount;
		this.handPos += 3;
		// Two entries, because the claimed copy was already added to drawnTiles when it was
		// discarded.
		MahjongHand.fillRange(MahjongHand.drawnTiles, MahjongHand.drawnCount, tileCode, 2);
		MahjongHand.drawnCount += 2;
	}

	/**
	 * Claims a discard into a run. offset tells where the claimed tile sits: 0 means it is the top
	 * tile, 1 the middle, any other value the bottom. Example: claimed 24 with offset 0 removes 22
	 * and 23 and builds 22, 23, 24. Only the two held tiles are removed; the claimed tile enters
	 * the meld from triple, not from handTiles.
	 */
	public void addChow(int tileCode, int offset) {
		int[] triple = new int[3];
		if (offset == 0) {
			MahjongHand.removeTiles(this.handTiles, this.handPos, tileCode - 2, 1);
			MahjongHand.removeTiles(this.handTiles, this.handPos, tileCode - 1, 1);
			triple[0] = tileCode - 2;
			triple[1] = tileCode - 1;
			triple[2] = tileCode;
		} else if (offset == 1) {
			MahjongHand.removeTiles(this.handTiles, this.handPos, tileCode - 1, 1);
			MahjongHand.removeTiles(this.handTiles, this.handPos, tileCode + 1, 1);
			triple[0] = tileCode - 1;
			triple[1] = tileCode;
			triple[2] = tileCode + 1;
		} else {
			MahjongHand.removeTiles(this.handTiles, this.handPos, tileCode + 1, 1);
			MahjongHand.removeTiles(this.handTiles, this.handPos, tileCode + 2, 1);
			triple[0] = tileCode;
			triple[1] = tileCode + 1;
			triple[2] = tileCode + 2;
		}
		this.sortHand();
		MahjongHand.insertGap(this.handTiles, this.handPos, 3);
		MahjongHand.copyInto(this.handTiles, this.handPos, triple);
		this.actionTypes[this.actionCount] = 2;
		++this.actionCount;
		this.handPos += 3;
		// The lowest tile is stored, which is what prepareTileCounts expects each chowTiles entry
		// to be.
		this.sequenceStarts[this.sequenceCount] = triple[0];
		++this.sequenceCount;
		// The three run tiles are written from drawnCount - 1, over the last seen entry, which is
		// the claimed discard when it was the most recent one recorded. Example: drawnCount 10
		// with 24 at index 9 writes 22, 23, 24 at 9 to 11, and drawnCount ends at 12.
		MahjongHand.copyInto(MahjongHand.drawnTiles, MahjongHand.drawnCount - 1, triple);
		MahjongHand.drawnCount += 2;
	}

	public void checkDraw() {
		// This is the self-drawn check on GameScene.selectedTile: flags[4] win, flags[2] kong
		// options, flags[3] set by checkReady. A hand already marked isReady never gets flags[3].
		this.flags[4] = false;
		this.flags[1] = false;
		this.flags[2] = false;
		this.flags[0] = false;
		this.flags[5] = true;
		this.flags[3] = false;
		this.selfDrawn = true;
		this.clearCandidates();
		// checkWinFlags runs before checkReady because checkReady sets the ready flag at once when
		// the win flag is already up.
		this.checkWinFlags(GameScene.selectedTile);
		this.findKongTiles();
		this.checkReady(GameScene.selectedTile);
		if (this.isReady) {
			this.flags[3] = false;
		}
	}

	/**
	 * Scans for kong options. A tile with four copies in the concealed part goes to quadTiles, and
	 * a tile that matches an exposed pung goes to candidateTiles; either sets flags[2]. When
	 * isReady is set only the drawn slot is scanned, so a ready hand considers only the tile just
	 * drawn. The scan runs to the end of the array, past the hand's own tiles.
	 */
	public void findKongTiles() {
		for (int idx = this.isReady ? (13 + this.handSize) : this.handPos; idx < this.handTiles.length; ++idx) {
			// The < 48 test keeps the 50 filler out: with four kongs the hand fills 18 of 22
			// slots, leaving exactly four filler slots that would otherwise count as four of a
			// kind.
			if (MahjongHand.countValue(this.handTiles, this.handPos, this.handTiles[idx]) == 4
					&& this.handTiles[idx] < 48
					&& !MahjongHand.hasCountInRange(this.usedTiles, 0, this.usedCount, this.handTiles[idx], 1)) {
				this.flags[2] = true;
				this.quadTiles[this.quadCount] = this.handTiles[idx];
				++this.quadCount;
				this.usedTiles[this.usedCount] = this.handTiles[idx];
				++this.usedCount;
			}
			if (MahjongHand.hasCountInRange(this.pungTiles, 0, this.pungCount, this.handTiles[idx], 1)) {
				this.flags[2] = true;
				this.candidateTiles[this.candidateCount] = this.handTiles[idx];
				++this.candidateCount;
				this.usedTiles[this.usedCount] = this.handTiles[idx];
				++this.usedCount;
			}
		}
	}

	/**
	 * Sets flags[3] when swapping one tile of the hand for some tile kind gives a winning hand.
	 * Each position from handPos through 13 + handSize is tried with every kind in allTileKinds
	 * against the five win tests; the first success sets the flag and returns. Example: 14
	 * concealed positions times 34 kinds gives up to 476 hands, each tested up to five ways. A
	 * hand already ready or complete gets the flag cleared instead.
	 */
	public void checkReady(int tileCode) {
		if (!this.isReady && !this.isComplete) {
			// A hand that wins as it stands counts as ready without the search.
			if (this.flags[4]) {
				this.flags[3] = true;
				return;
			}
			for (int idx = this.handPos; idx < 14 + this.handSize; ++idx) {
				// A fresh copy per position means only one slot differs from the real hand at a
				// time; that slot is overwritten for each kind.
				int[] testHand = new int[14 + this.handSize];
				TextUtil.copy(testHand, this.handTiles, 14 + this.handSize);
				// Only a hand without melds is sorted here; with melds the copy keeps handTiles'
				// order.
				if (this.handPos == 0) {
					TextUtil.sort(testHand);
				}
				for (int idx2 = 0; idx2 < MahjongHand.allTileKinds.length; ++idx2) {
					testHand[idx] = MahjongHand.allTileKinds[idx2];
					boolean wins = false;
					if (MahjongHand.canWinWithCounts(testHand, this.handPos)) {
						wins = true;
					}
					// Seven pairs, thirteen orphans and isValidPattern are only tried with handPos
					// 0, where every tile is concealed.
					if (!wins && this.handPos == 0 && MahjongHand.isSevenPairs(testHand)) {
						wins = true;
					}
					if (!wins && this.handPos == 0 && MahjongHand.isThirteenOrphans(testHand)) {
						wins = true;
					}
					if (!wins && MahjongHand.isPatternWin(testHand, this.handPos)) {
						wins = true;
					}
					if (!wins && this.handPos == 0 && MahjongHand.isValidPattern(testHand)) {
						wins = true;
					}
					if (wins) {
						this.flags[3] = true;
						return;
					}
				}
			}
			return;
		}
		this.flags[3] = false;
	}

	/**
	 * Marks in waitFlags each hand position whose tile could be replaced by some tile kind to give
	 * a winning hand, using the same tests and bounds as checkReady. Unlike checkReady it does not
	 * sort the copy, and the flag index is the handTiles index, so a reader must match it against
	 * the current handTiles order.
	 */
	public void computeWaits() {
		// All 22 entries are cleared, so positions outside this hand's range stay false.
		for (int idx = 0; idx < this.waitFlags.length; ++idx) {
			this.waitFlags[idx] = false;
		}
		for (int idx = this.handPos; idx < 14 + this.handSize; ++idx) {
			int[] testHand = new int[14 + this.handSize];
			TextUtil.fill(testHand, 50);
			TextUtil.copy(testHand, this.handTiles, 14 + this.handSize);

			for (int idx2 = 0; idx2 < MahjongHand.allTileKinds.length; ++idx2) {
				testHand[idx] = MahjongHand.allTileKinds[idx2];
				if (MahjongHand.canWinWithCounts(testHand, this.handPos)) {
					this.waitFlags[idx] = true;
					break;
				}
				if (this.handPos == 0 && MahjongHand.isSevenPairs(testHand)) {
					this.waitFlags[idx] = true;
					break;
				}
				if (this.handPos == 0 && MahjongHand.isThirteenOrphans(testHand)) {
					this.waitFlags[idx] = true;
					break;
				}
				if (MahjongHand.isPatternWin(testHand, this.handPos)) {
					this.waitFlags[idx] = true;
					break;
				}
				if (this.handPos == 0 && MahjongHand.isValidPattern(testHand)) {
					this.waitFlags[idx] = true;
					break;
				}
			}
		}
	}

	/**
	 * Tests whether candidate completes the hand: the first 13 + handSize tiles are copied,
	 * candidate goes in the last slot, and the five win tests run in turn. The copy is not sorted,
	 * unlike in checkWinFlags.
	 */
	public boolean isWinningWith(int candidate) {
		int[] testHand = new int[14 + this.handSize];
		TextUtil.copy(testHand, this.handTiles, 13 + this.handSize);
		testHand[13 + this.handSize] = candidate;
		if (MahjongHand.canWinWithCounts(testHand, this.handPos)) {
			return true;
		}
		if (this.handPos == 0 && MahjongHand.isSevenPairs(testHand)) {
			return true;
		}
		if (this.handPos == 0 && MahjongHand.isThirteenOrphans(testHand)) {
			return true;
		}
		if (MahjongHand.isPatternWin(testHand, this.handPos)) {
			return true;
		}
		if (this.handPos == 0 && MahjongHand.isValidPattern(testHand)) {
			return true;
		}
		return false;
	}

	/**
	 * Picks a random tile that would complete the hand and still has a copy available, or returns
	 * -1 if none. Every kind is tried in the drawn slot, winning kinds are collected, the copy is
	 * shuffled and the first kind with a copy left is returned. Example: if 13 and 16 both win but
	 * no 16 remains, 13 is returned whatever the shuffle order.
	 */
	public int pickWaitingTile() {
		// winTiles holds at most one entry per tile code, which allTileKinds caps at 34.
		this.winTileCount = 0;
		int[] testHand = new int[14 + this.handSize];

		for (int idx = 0; idx < MahjongHand.allTileKinds.length; ++idx) {
			// The concealed tiles are copied again each round, so only the last slot differs
			// between kinds.
			TextUtil.copy(testHand, this.handTiles, 13 + this.handSize);
			testHand[13 + this.handSize] = MahjongHand.allTileKinds[idx];
			if (MahjongHand.canWinWithCounts(testHand, this.handPos)) {
				this.winTiles[this.winTileCount] = MahjongHand.allTileKinds[idx];
				++this.winTileCount;
			} else if (this.handPos == 0 && MahjongHand.isSevenPairs(testHand)) {
				this.winTiles[this.winTileCount] = MahjongHand.allTileKinds[idx];
				++this.winTileCount;
			} else if (this.handPos == 0 && MahjongHand.isThirteenOrphans(testHand)) {
				this.winTiles[this.winTileCount] = MahjongHand.allTileKinds[idx];
				++this.winTileCount;
			} else if (MahjongHand.isPatternWin(testHand, this.handPos)) {
				this.winTiles[this.winTileCount] = MahjongHand.allTileKinds[idx];
				++this.winTileCount;
			} else if (this.handPos == 0 && MahjongHand.isValidPattern(testHand)) {
				this.winTiles[this.winTileCount] = MahjongHand.allTileKinds[idx];
				++this.winTileCount;
			}
		}

		int[] winTilesClone = new int[this.winTileCount];
		TextUtil.copy(winTilesClone, this.winTiles, this.winTileCount);

		// Each index is swapped with a random index drawn from the whole array.
		for (int idx = 0; idx < winTilesClone.length; ++idx) {
			int other = TextUtil.randomInt(0, winTilesClone.length - 1);
			int tile = winTilesClone[idx];
			winTilesClone[idx] = winTilesClone[other];
			winTilesClone[other] = tile;
		}

		for (int idx = 0; idx < winTilesClone.length; ++idx) {
			// hasTilesOfKind(tile, 1) asks for at least one copy, so the returned tile can still
			// be dealt.
			if (MahjongHand.hasTilesOfKind(winTilesClone[idx], 1)) {
				return winTilesClone[idx];
			}
		}

		return -1;
	}

	/**
	 * Checks another player's discard newTile: clears the flags, marks selfDrawn false, then sets
	 * the win flag and the pung and kong flags. The chow flag is left to checkChow. A ready hand
	 * keeps only the win and kong options.
	 */
	public void evaluateWin(int newTile) {
		this.flags[4] = false;
		this.flags[1] = false;
		this.flags[2] = false;
		this.flags[0] = false;
		this.flags[5] = true;
		this.flags[3] = false;
		this.selfDrawn = false;
		this.checkWinFlags(newTile);
		// The count starts at handPos, so only concealed copies count toward a pung or kong.
		this.checkTriplets(newTile, this.handPos);
		if (this.isReady) {
			this.flags[1] = false;
			this.flags[0] = false;
		}
	}

	/**
	 * Builds fullHand from the hand plus candidate and records which win shapes it makes. regular
	 * and sevenPairs are tested independently and can both be true. A thirteen-orphans hand skips
	 * the rest; patternWin and validPattern are only tested when neither regular nor sevenPairs
	 * holds, and validPattern only when patternWin fails.
	 */
	public void checkWinFlags(int candidate) {
		this.regular = false;
		this.sevenPairs = false;
		this.thirteenOrphans = false;
		this.patternWin = false;
		this.validPattern = false;
		fullHand = null;
		fullHand = new int[14 + this.handSize];
		TextUtil.copy(fullHand, this.handTiles, 13 + this.handSize);
		fullHand[13 + this.handSize] = candidate;
		// Sorting from handPos leaves the melds in place, so the tests see the concealed tiles in
		// order.
		TextUtil.sortFrom(fullHand, this.handPos);
		if (MahjongHand.canWinWithCounts(fullHand, this.handPos)) {
			this.flags[4] = true;
			this.regular = true;
		}
		if (this.handPos == 0 && MahjongHand.isSevenPairs(fullHand)) {
			this.flags[4] = true;
			this.sevenPairs = true;
		}
		if (this.handPos == 0 && MahjongHand.isThirteenOrphans(fullHand)) {
			this.flags[4] = true;
			this.thirteenOrphans = true;
		} else {
			if (!this.regular && !this.sevenPairs && MahjongHand.isPatternWin(fullHand, this.handPos)) {
				this.flags[4] = true;
				this.patternWin = true;
			} else if (!this.regular && !this.sevenPairs && this.handPos == 0 && MahjongHand.isValidPattern(fullHand)) {
				this.flags[4] = true;
				this.validPattern = true;
			}
		}
	}

	/**
	 * Two concealed copies of tileCode allow a pung and exactly three allow a kong. Example: three
	 * copies set both flags[1] and flags[2]; two copies set only flags[1].
	 */
	public void checkTriplets(int tileCode, int startIdx) {
		if (MahjongHand.countValue(this.handTiles, startIdx, tileCode) >= 2) {
			this.flags[1] = true;
		}
		if (MahjongHand.countValue(this.handTiles, startIdx, tileCode) == 3) {
			this.flags[2] = true;
		}
	}

	/**
	 * Only codes below 40 can form a run, which keeps 41 to 47 out. A ready hand is refused the
	 * chow.
	 */
	public void checkChow(int tileCode) {
		if (tileCode < 40) {
			this.flags[0] = MahjongHand.canFormSequence(this.handTiles, this.handPos, tileCode);
			if (isReady) {
				this.flags[0] = false;
			}
		}
	}

	/**
	 * Sorts only the concealed part; melds before handPos keep their order, which addMeldedKong
	 * relies on when it walks the meld slots.
	 */
	public void sortHand() {
		TextUtil.sortFrom(this.handTiles, this.handPos);
	}

	/*
	 * Builds the fan list in scoreText and the total in bestFan. Each allow flag is
	 * cleared when a fan already counted excludes that pattern.
	 */
	public void scoreAllPatterns() {
		// Each call starts a new score; the allow flags below start true and are only cleared
		// inside this call.
		bestFan = 0;
		sevenPairFan = 0;
		scoreText = null;
		scoreText = new StringBuffer();
		boolean allowSevenShiftedPairs = true;
		boolean allowFourKongs = true;
		boolean allowNineGates = true;
		boolean allowAllGreen = true;
		boolean allowBigFourWinds = true;
		boolean allowBigThreeDragons = true;
		boolean allowPureTerminalChows = true;
		boolean allowFourConcealedPungs = true;
		boolean allowAllHonors = true;
		boolean allowLittleThreeDragons = true;
		boolean allowFourWinds = true;
		boolean allowAllTerminals = true;
		boolean allowFourShiftedPungs = true;
		boolean allowQuadrupleChow = true;
		boolean allowFourShiftedChows = true;
		boolean allowTerminalsAndHonors = true;
		boolean allowThreeKongs = true;
		boolean allowMiddleTiles = true;
		boolean allowLowerTiles = true;
		boolean allowUpperTiles = true;
		boolean allowPureShiftedPungs = true;
		boolean allowPureTripleChow = true;
		boolean allowFullFlush = true;
		boolean allowAllEvenPungs = true;
		boolean allowSevenPairs = true;
		boolean allowThreeConcealedPungs = true;
		boolean allowTriplePung = true;
		boolean allowAllFives = true;
		boolean allowPureShiftedChows = true;
		boolean allowThreeSuitedTerminalChows = true;
		boolean allowPureStraight = true;
		boolean allowThreeWindPungs = true;
		boolean allowLowerFour = true;
		boolean allowUpperFour = true;
		boolean allowKongFlowerWin = true;
		boolean allowLastTileWin = true;
		boolean allowRobbingKong = true;
		boolean allowLastDrawWin = true;
		boolean allowMixedShiftedPungs = true;
		boolean allowMixedTripleChow = true;
		boolean allowReversibleTiles = true;
		boolean allowMixedStraight = true;
		boolean allowAllPungs = true;
		boolean allowHalfFlush = true;
		boolean allowMixedShiftedChows = true;
		boolean allowAllTypes = true;
		boolean allowMeldedHand = true;
		boolean allowTwoConcealedKongs = true;
		boolean allowTwoDragonPungs = true;
		boolean allowOutsideHand = true;
		boolean allowFullyConcealed = true;
		boolean allowTwoMeldedKongs = true;
		boolean allowLastOfKind = true;
		boolean allowDragonPung = true;
		boolean allowPrevalentWind = true;
		boolean allowSeatWind = true;
		boolean allowConcealedHand = true;
		boolean allowAllChows = true;
		boolean allowTileHog = true;
		boolean allowDoublePung = true;
		boolean allowTwoConcealedPungs = true;
		boolean allowConcealedKong = true;
		boolean allowAllSimples = true;
		boolean allowPureDoubleChow = true;
		boolean allowMixedDoubleChow = true;
		boolean allowShortStraight = true;
		boolean allowTwoTerminalChows = true;
		boolean allowTerminalPung = true;
		boolean allowMeldedKong = true;
		boolean allowOneVoidedSuit = true;
		boolean allowNoHonors = true;
		boolean allowEdgeWait = true;
		boolean allowClosedWait = true;
		boolean allowSingleWait = true;
		boolean allowSelfDrawn = true;
		// Regular reading: the hand is split into pair, runs and groups first, and the fans are
		// tested from highest to lowest, so a high fan clears the flags of the lower fans it
		// includes before they are reached.
		if (this.regular) {
			prepareTileCounts();
			totalFan = 0;
			// handSize counts kongs, so 4 means every set is a kong.
			if (allowFourKongs && this.handSize == 4) {
				scoreText.append("四杠 88番|");
				totalFan += 88;
				allowMeldedKong = false;
				allowConcealedKong = false;
				allowTwoMeldedKongs = false;
				allowTwoConcealedKongs = false;
				allowAllPungs = false;
				allowSingleWait = false;
			}
			// The nine gates test needs one suit, no melds and no honors; ranks must include every
			// entry of nineGatesPattern and have rank 1 and rank 9 each checked for three copies.
			TextUtil.sort(ranks);
			boolean isNineGates = suitCount == 1 && handPos == 0 && !hasWinds && !hasDragons
					&& MahjongHand.containsAll(ranks, MahjongHand.nineGatesPattern)
					&& MahjongHand.hasCountFrom(ranks, 0, 1, 3) && MahjongHand.hasCountFrom(ranks, 0, 9, 3);
			if (isNineGates) {
				scoreText.append("九宝莲灯 88番|");
				totalFan += 88;
				allowOneVoidedSuit = false;
				allowTerminalPung = false;
				allowFullFlush = false;
				allowNoHonors = false;
				allowFullyConcealed = false;
				allowConcealedHand = false;
			}
			// containsAll(a, b) asks whether every entry of b is in a: every tile must be a green
			// tile and the only suit present must be 31-39.
			if (allowAllGreen && (suitCount == 1 && hasSouzu && MahjongHand.containsAll(MahjongHand.greenTiles, fullHand))) {
				scoreText.append("绿一色 88番|");
				totalFan += 88;
				allowHalfFlush = false;
			}
			// Counts groups with codes 45 to 47; three means a group of each.
			if (allowBigThreeDragons && groupCount >= 3 && (MahjongHand.countInRange(groupTiles, 0, groupCount, 45, 47) == 3)) {
				scoreText.append("大三元 88番|");
				totalFan += 88;
				allowDragonPung = false;
				allowTwoDragonPungs = false;
				allowOneVoidedSuit = false;
			}
			// Four groups all within 41-44 means every set is a wind group.
			if (allowFourWinds && groupCount == 4 && (MahjongHand.countInRange(groupTiles, 0, groupCount, 41, 44) == 4)) {
				scoreText.append("大四喜 88番|");
				totalFan += 88;
				allowThreeWindPungs = false;
				allowAllPungs = false;
				allowTerminalPung = false;
				allowOneVoidedSuit = false;
				allowSeatWind = false;
				allowPrevalentWind = false;
			}
			// chowNumbers comes from sorted chowTiles, so one suit with runs 11, 11, 17, 17 and
			// pair 15 gives numbers 1, 1, 7, 7 and passes.
			if (allowPureTerminalChows && (suitCount == 1 && !hasWinds && !hasDragons) && chowCount == 4
					&& pairTile % 10 == 5 && chowNumbers[0] == 1 && chowNumbers[1] == 1 && chowNumbers[2] == 7
					&& chowNumbers[3] == 7) {
				scoreText.append("一色双龙会 64番|");
				totalFan += 64;
				allowFullFlush = false;
				allowPureDoubleChow = false;
				allowTwoTerminalChows = false;
				allowOneVoidedSuit = false;
				allowNoHonors = false;
				allowAllChows = false;
			}
			// Concealed groups from the count pass plus concealed kongs; exposed pungs and melded
			// kongs are not counted.
			if (allowFourConcealedPungs && (concealedPungCount + kongCount == 4)) {
				scoreText.append("四暗刻 64番|");
				totalFan += 64;
				allowAllPungs = false;
				allowFullyConcealed = false;
				allowConcealedHand = false;
			}
			// suitCount 0 means only codes 41 to 47 are present.
			if (allowAllHonors && suitCount == 0) {
				scoreText.append("字一色 64番|");
				totalFan += 64;
				allowAllPungs = false;
				allowTerminalPung = false;
				allowOutsideHand = false;
				allowTerminalsAndHonors = false;
				allowOneVoidedSuit = false;
			}
			// The pair is one of 45-47 and exactly two groups are in that range.
			if (allowLittleThreeDragons && groupCount >= 2 && pairTile >= 45 && pairTile <= 47
					&& MahjongHand.countInRange(groupTiles, 0, groupCount, 45, 47) == 2) {
				scoreText.append("小三元 64番|");
				totalFan += 64;
				allowDragonPung = false;
				allowTwoDragonPungs = false;
				allowOneVoidedSuit = false;
			}
			// The pair is in 41-44, exactly three groups are in that range, and at most one suit
			// is present.
			if (allowFourWinds && suitCount <= 1 && groupCount >= 3 && pairTile >= 41 && pairTile <= 44
					&& MahjongHand.countInRange(groupTiles, 0, groupCount, 41, 44) == 3) {
				scoreText.append("小四喜 64番|");
				totalFan += 64;
				allowThreeWindPungs = false;
				allowTerminalPung = false;
				allowOneVoidedSuit = false;
			}
			// No runs, no honors, and every tile in thirteenOrphanTiles.
			if (allowAllTerminals && (chowCount == 0 && !hasWinds && !hasDragons
					&& MahjongHand.containsAll(MahjongHand.thirteenOrphanTiles, fullHand))) {
				scoreText.append("清幺九 64番|");
				totalFan += 64;
				allowAllPungs = false;
				allowTerminalPung = false;
				allowOutsideHand = false;
				allowDoublePung = false;
				allowNoHonors = false;
			}
			// groupTiles is sorted and codes skip from 19 to 21, so four codes each one above the
			// last lie in one suit; 13, 14, 15, 16 passes.
			if (allowFourShiftedPungs && groupCount == 4 && groupTiles[0] < 40 && groupTiles[0] == groupTiles[1] - 1
					&& groupTiles[1] == groupTiles[2] - 1 && groupTiles[2] == groupTiles[3] - 1) {
				scoreText.append("一色四节高 48番|");
				totalFan += 48;
				allowPureTripleChow = false;
				allowPureShiftedPungs = false;
				allowAllPungs = false;
				allowOneVoidedSuit = false;
			}
			// Every tile other than the pair must appear four times in fullHand, with no exposed
			// pungs and no kongs; 14, 15, 16 four times each plus a pair passes.
			if (allowQuadrupleChow) {
				if (pungCount == 0 && handSize == 0) {
					for (int idx = 0; idx < fullHand.length; ++idx) {
						if (fullHand[idx] != pairTile && !MahjongHand.hasCountFrom(fullHand, 0, fullHand[idx], 4)) {
							allowQuadrupleChow = false;
							break;
						}
					}
					if (allowQuadrupleChow) {
						scoreText.append("一色四同顺 48番|");
						totalFan += 48;
						allowPureShiftedPungs = false;
						allowPureTripleChow = false;
						allowTileHog = false;
						allowPureDoubleChow = false;
						allowOneVoidedSuit = false;
						allowThreeConcealedPungs = false;
						allowTwoConcealedPungs = false;
					}
				}
			}
			// Sorted run starts must rise by 1 each, as 12, 13, 14, 15, or by 2 each, as 11, 13,
			// 15, 17.
			if (allowFourShiftedChows && chowCount == 4) {
				if ((chowTiles[0] == chowTiles[1] - 1 && chowTiles[1] == chowTiles[2] - 1
						&& chowTiles[2] == chowTiles[3] - 1) || (chowTiles[0] == chowTiles[1] - 2
								&& chowTiles[1] == chowTiles[2] - 2 && chowTiles[2] == chowTiles[3] - 2)) {
					scoreText.append("一色四步高 32番|");
					totalFan += 32;
					allowPureShiftedChows = false;
					allowOneVoidedSuit = false;
				}
			}
			// The same test as all terminals above, but with honors present.
			if (allowTerminalsAndHonors && (chowCount == 0 && (hasWinds || hasDragons)
					&& MahjongHand.containsAll(MahjongHand.thirteenOrphanTiles, fullHand))) {
				scoreText.append("混幺九 32番|");
				totalFan += 32;
				allowAllPungs = false;
				allowTerminalPung = false;
				allowOutsideHand = false;
			}
			// handSize 3 means three kongs.
			if (allowThreeKongs && handSize == 3) {
				scoreText.append("三杠 32番|");
				totalFan += 32;
				allowMeldedKong = false;
				allowConcealedKong = false;
				allowTwoMeldedKongs = false;
				allowTwoConcealedKongs = false;
			}
			// tile % 10 is the rank, and every rank must be 4 to 6. fullHand includes meld tiles,
			// so melds count too.
			if (allowMiddleTiles && (!hasWinds && !hasDragons)) {
				for (int idx = 0; idx < fullHand.length; ++idx) {
					if (fullHand[idx] % 10 < 4 || fullHand[idx] % 10 > 6) {
						allowMiddleTiles = false;
						break;
					}
				}
				if (allowMiddleTiles) {
					scoreText.append("全中 24番|");
					totalFan += 24;
				}
			}
			// Every rank must be 3 or lower.
			if (allowLowerTiles && (!hasWinds && !hasDragons)) {
				for (int idx = 0; idx < fullHand.length; ++idx) {
					if (fullHand[idx] % 10 > 3) {
						allowLowerTiles = false;
						break;
					}
				}
				if (allowLowerTiles) {
					scoreText.append("全小 24番|");
					totalFan += 24;
					allowNoHonors = false;
					allowLowerFour = false;
				}
			}
			// Every rank must be 7 or higher.
			if (allowUpperTiles && (!hasWinds && !hasDragons)) {
				for (int idx = 0; idx < fullHand.length; ++idx) {
					if (fullHand[idx] % 10 < 7) {
						allowUpperTiles = false;
						break;
					}
				}
				if (allowUpperTiles) {
					scoreText.append("全大 24番|");
					totalFan += 24;
					allowUpperFour = false;
					allowNoHonors = false;
				}
			}
			// Any three neighbouring groups in sorted order that rise by one, such as 24, 25, 26;
			// the < 40 test keeps honors out.
			if (allowPureShiftedPungs && groupCount >= 3) {
				for (int idx = 0; idx < groupCount - 2; ++idx) {
					if (groupTiles[idx] < 40 && groupTiles[idx] == groupTiles[idx + 1] - 1
							&& groupTiles[idx + 1] == groupTiles[idx + 2] - 1) {
						scoreText.append("一色三节高 24番|");
						totalFan += 24;
						break;
					}
				}
			}
			// Three equal neighbouring run starts in sorted order, such as 13, 13, 13.
			if (allowPureTripleChow && chowCount >= 3) {
				for (int idx = 0; idx < chowCount - 2; ++idx) {
					if (chowTiles[idx] == chowTiles[idx + 1]
							&& chowTiles[idx + 1] == chowTiles[idx + 2]) {
						scoreText.append("一色三同顺 24番|");
						totalFan += 24;
						allowPureDoubleChow = false;
						break;
					}
				}
			}
			// One suit and no honors.
			if (allowFullFlush && (suitCount == 1 && !hasWinds && !hasDragons)) {
				scoreText.append("清一色 24番|");
				totalFan += 24;
				allowNoHonors = false;
			}
			// Tens digits are 10, 20 or 30, so code parity is rank parity: 24 is even and 25 odd.
			// Every group and the pair must be even.
			if (allowAllEvenPungs && (groupCount == 4 && !hasWinds && !hasDragons && pairTile % 2 == 0)) {
				for (int idx = 0; idx < groupCount; ++idx) {
					if (groupTiles[idx] % 2 == 1) {
						allowAllEvenPungs = false;
						break;
					}
				}
				if (allowAllEvenPungs) {
					scoreText.append("全双刻 24番|");
					totalFan += 24;
					allowNoHonors = false;
					allowAllPungs = false;
					allowAllSimples = false;
				}
			}
			// Three concealed groups, counting concealed kongs.
			if (allowThreeConcealedPungs && concealedPungCount + kongCount == 3) {
				scoreText.append("三暗刻 16番|");
				totalFan += 16;
			}
			// Three equal neighbouring entries in groupNumbers, which follows the order of the
			// sorted groupTiles.
			if (allowTriplePung && groupCount >= 3) {
				for (int idx = 0; idx < groupNumbers.length - 2; ++idx) {
					if (groupNumbers[idx] == groupNumbers[idx + 1]
							&& groupNumbers[idx + 1] == groupNumbers[idx + 2]) {
						scoreText.append("三同刻 16番|");
						totalFan += 16;
						allowDoublePung = false;
						break;
					}
				}
			}
			// Pair of rank 5, every group of rank 5 and every run starting at rank 3, 4 or 5, so
			// each run holds a 5: run 34 covers 34, 35, 36.
			if (allowAllFives && !hasWinds && !hasDragons) {
				if (pairTile % 10 == 5 && MahjongHand.containsAll(new int[] { 5 }, groupNumbers)
						&& MahjongHand.containsAll(new int[] { 3, 4, 5 }, chowNumbers)) {
					scoreText.append("全带五 16番|");
					totalFan += 16;
					allowAllSimples = false;
					allowNoHonors = false;
				}
			}
			// Three neighbouring run starts rising by 1 each or by 2 each.
			if (allowPureShiftedChows && chowCount >= 3) {
				for (int idx = 0; idx < chowCount - 2; ++idx) {
					if (((chowTiles[idx] == chowTiles[idx + 1] - 1
							&& chowTiles[idx + 1] == chowTiles[idx + 2] - 1))
							|| (chowTiles[idx] == chowTiles[idx + 1] - 2
									&& chowTiles[idx + 1] == chowTiles[idx + 2] - 2)) {
						scoreText.append("一色三步高 16番|");
						totalFan += 16;
						break;
					}
				}
			}
			// Needs four runs over three suits, a pair of rank 5 and run numbers 1 and 7; the loop
			// then requires each rank-1 run to have the rank-7 run of its own suit, so 11 needs
			// 17.
			if (allowThreeSuitedTerminalChows && (!hasWinds && !hasDragons && chowCount == 4 && suitCount == 3 && pairTile % 10 == 5
					&& MahjongHand.containsAll(chowNumbers, new int[] { 1, 7 }))) {

				for (int idx = 0; idx < chowCount; ++idx) {
					if (chowTiles[idx] % 10 == 1 && !MahjongHand.containsInRange(chowTiles[idx] + 6, chowTiles,
							0, chowCount)) {
						allowThreeSuitedTerminalChows = false;
						break;
					}
				}
				if (allowThreeSuitedTerminalChows) {
					scoreText.append("三色双龙会 16番|");
					totalFan += 16;
					allowNoHonors = false;
					allowTwoTerminalChows = false;
					allowMixedDoubleChow = false;
					allowAllChows = false;
				}
			}
			// Runs starting at 1, 4 and 7 of one suit, such as 21, 24, 27.
			if (allowPureStraight && (chowCount >= 3 && (MahjongHand.containsAllIn(chowTiles, chowCount,
					new int[] { 11, 14, 17 }) || MahjongHand.containsAllIn(chowTiles, chowCount,
							new int[] { 21, 24, 27 }) || MahjongHand.containsAllIn(chowTiles, chowCount,
									new int[] { 31, 34, 37 })))) {
				scoreText.append("清龙 16番|");
				totalFan += 16;
				allowTwoTerminalChows = false;
				allowShortStraight = false;
			}
			// Exactly three wind groups.
			if (allowThreeWindPungs && (groupCount >= 3 && (3 == MahjongHand.countInRange(groupTiles, 0, groupCount, 41, 44)))) {
				scoreText.append("三风刻 12番|");
				totalFan += 12;
			}
			// Every rank must be 4 or lower.
			if (allowLowerFour && (!hasWinds && !hasDragons)) {
				for (int idx = 0; idx < fullHand.length; ++idx) {
					if (fullHand[idx] % 10 > 4) {
						allowLowerFour = false;
						break;
					}
				}
				if (allowLowerFour) {
					scoreText.append("小于五 12番|");
					totalFan += 12;
					allowNoHonors = false;
				}
			}
			// Every rank must be 6 or higher.
			if (allowUpperFour && (!hasWinds && !hasDragons)) {
				for (int idx = 0; idx < fullHand.length; ++idx) {
					if (fullHand[idx] % 10 < 6) {
						allowUpperFour = false;
						break;
					}
				}
				if (allowUpperFour) {
					scoreText.append("大于五 12番|");
					totalFan += 12;
					allowNoHonors = false;
				}
			}
			if (allowKongFlowerWin && afterKong) {
				scoreText.append("杠上开花 8番|");
				totalFan += 8;
				allowSelfDrawn = false;
			}
			// The condition groups as (allowLastTileWin && wallPos >= WALL_END) || timeUp, so
			// timeUp alone adds this fan.
			if (allowLastTileWin && MahjongHand.wallPos >= GameScene.WALL_END || GameScene.timeUp) {
				scoreText.append("海底捞月 8番|");
				totalFan += 8;
			}
			if (allowMixedShiftedPungs && groupCount >= 3) {
				for (int idx = 0; idx < groupCount; ++idx) {
					// Each suited tile is matched against the other two suits one and two ranks up.
					// For example, 13 needs 24 and 35, or 25 and 34, and 23 needs 34 and 15.
					if (groupTiles[idx] < 40
							&& ((MahjongHand.containsInRange((groupTiles[idx] + 1) % 30 + 10, groupTiles, 0, groupCount)
							&& MahjongHand.containsInRange((groupTiles[idx] + 12) % 30 + 10, groupTiles, 0,
									groupCount))
							|| (MahjongHand.containsInRange((groupTiles[idx] + 2) % 30 + 10, groupTiles, 0,
									groupCount) && MahjongHand.containsInRange((groupTiles[idx] + 11) % 30 + 10,
											groupTiles, 0, groupCount)))) {
						scoreText.append("三色三节高 8番|");
						totalFan += 8;
						break;
					}
				}
			}
			// x % 30 + 10 moves a run start to the next suit up and x % 30 + 20 two suits up: 14
			// gives 24 and 34. The loop tries every run, so the one in the lowest suit finds the
			// other two.
			if (allowMixedTripleChow && chowCount >= 3) {
				for (int idx = 0; idx < chowCount; ++idx) {
					if (MahjongHand.containsInRange(chowTiles[idx] % 30 + 10, chowTiles, 0, chowCount)
							&& MahjongHand.containsInRange(chowTiles[idx] % 30 + 20, chowTiles, 0,
									chowCount)) {
						scoreText.append("三色三同顺 8番|");
						totalFan += 8;
						break;
					}
				}
			}
			// No 11-19 tiles and every tile in reversibleTiles.
			if (allowReversibleTiles && (!hasManzu && MahjongHand.containsAll(MahjongHand.reversibleTiles, fullHand))) {
				scoreText.append("推不倒 8番|");
				totalFan += 8;
				allowOneVoidedSuit = false;
			}
			// A rank-1 run plus rank-4 and rank-7 runs in the other two suits. For 11, (11 + 3) %
			// 30 + 10 = 24 and (11 + 16) % 30 + 10 = 37, or in the other order 27 and 34.
			if (allowMixedStraight && (chowCount >= 3)) {
				for (int idx = 0; idx < chowCount; ++idx) {
					if ((chowTiles[idx] % 10 == 1)
							&& (MahjongHand.containsInRange((chowTiles[idx] + 3) % 30 + 10, chowTiles, 0,
									chowCount)
									&& MahjongHand.containsInRange((chowTiles[idx] + 16) % 30 + 10, chowTiles, 0,
											chowCount)
									|| (MahjongHand.containsInRange((chowTiles[idx] + 6) % 30 + 10, chowTiles,
											0, chowCount)
											&& MahjongHand.containsInRange((chowTiles[idx] + 13) % 30 + 10,
													chowTiles, 0, chowCount)))) {
						scoreText.append("花龙 8番|");
						totalFan += 8;
						break;
					}
				}
			}
			// Four groups leave no room for a run.
			if (allowAllPungs && groupCount == 4) {
				scoreText.append("碰碰胡 6番|");
				totalFan += 6;
			}
			if (allowHalfFlush && suitCount == 1 && (hasWinds || hasDragons)) {
				scoreText.append("混一色 6番|");
				totalFan += 6;
			}
			if (allowMixedShiftedChows && chowCount >= 3) {
				for (int idx = 0; idx < chowCount; ++idx) {
					// Each run start is matched against the other two suits one and two ranks up.
					// For example, 23 needs 34 and 15, or 14 and 35.
					if ((MahjongHand.containsInRange((chowTiles[idx] + 1) % 30 + 10, chowTiles, 0, chowCount)
							&& MahjongHand.containsInRange((chowTiles[idx] + 12) % 30 + 10, chowTiles, 0,
									chowCount))
							|| (MahjongHand.containsInRange((chowTiles[idx] + 11) % 30 + 10, chowTiles, 0,
									chowCount) && MahjongHand.containsInRange((chowTiles[idx] + 2) % 30 + 10,
											chowTiles, 0, chowCount))) {
						scoreText.append("三色三步高 6番|");
						totalFan += 6;
						break;
					}
				}
			}
			// All three suits plus winds and dragons.
			if (allowAllTypes && (hasManzu && hasPinzu && hasSouzu && hasWinds && hasDragons)) {
				scoreText.append("五门齐 6番|");
				totalFan += 6;
			}
			// No concealed kong, and every tile but one held tile and the winning tile sits in
			// melds: four pungs or chows give handPos 12 with handSize 0, and one melded kong with
			// three other melds gives handPos 13 with handSize 1.
			if (allowMeldedHand && kongCount == 0 && handPos == (12 + this.handSize)) {
				scoreText.append("全求人 6番|");
				totalFan += 6;
			}
			// kongCount counts only addConcealedKong melds; meldedKongCount below counts the
			// four-tile melds from addMeldedKong.
			if (allowTwoConcealedKongs && kongCount == 2) {
				scoreText.append("双暗杠 6番|");
				totalFan += 6;
			}
			// Counts which of 45, 46 and 47 appear among the groups; exactly two gives the fan.
			if (allowTwoDragonPungs) {
				int dragonCount = 0;
				if (MahjongHand.containsInRange(45, groupTiles, 0, groupCount)) {
					++dragonCount;
				}
				if (MahjongHand.containsInRange(46, groupTiles, 0, groupCount)) {
					++dragonCount;
				}
				if (MahjongHand.containsInRange(47, groupTiles, 0, groupCount)) {
					++dragonCount;
				}
				if (dragonCount == 2) {
					scoreText.append("双箭刻 6番|");
					totalFan += 6;
					allowDragonPung = false;
				}
			}
			// Every group, every run start and the pair are checked against terminal and honor
			// lists; run starts must be rank 1 or 7 so each run holds a terminal.
			if (allowOutsideHand && (MahjongHand.containsFirst(MahjongHand.thirteenOrphanTiles, groupTiles, groupCount)
					&& MahjongHand.containsFirst(new int[] { 11, 17, 21, 27, 31, 37 }, chowTiles, chowCount)
					&& MahjongHand.containsFrom(MahjongHand.thirteenOrphanTiles, 0, pairTile))) {
				scoreText.append("全带幺 4番|");
				totalFan += 4;
			}
			// Only concealed kongs may sit in the meld area. For example, one addConcealedKong
			// gives handPos 4 with kongCount 1. A kong from addMeldedKong also takes four slots but
			// leaves kongCount at 0, so it fails this test.
			if (allowFullyConcealed && (selfDrawn && handPos == (kongCount * 4))) {
				scoreText.append("不求人 4番|");
				totalFan += 4;
			}
			// meldedKongCount counts the four-tile melds made by addMeldedKong.
			if (allowTwoMeldedKongs && meldedKongCount == 2) {
				scoreText.append("双明杠 4番|");
				totalFan += 4;
			}
			// drawnTiles counts visible copies. A self-drawn winning tile needs three copies
			// already seen; a discarded one needs four, because discardTile has already recorded
			// the discard itself.
			if (allowLastOfKind && ((selfDrawn && MahjongHand.hasCountInRange(MahjongHand.drawnTiles, 0, MahjongHand.drawnCount,
					GameScene.selectedTile, 3)) || (!selfDrawn && MahjongHand.hasCountInRange(MahjongHand.drawnTiles, 0,
							MahjongHand.drawnCount, GameScene.selectedTile, 4)))) {
				scoreText.append("胡绝张 4番|");
				totalFan += 4;
			}
			// Any group in 45-47.
			if (allowDragonPung && (MahjongHand.containsAny(groupTiles, groupCount, new int[] { 45, 46, 47 }))) {
				scoreText.append("箭刻 2番|");
				totalFan += 2;
			}
			// Like the fully concealed test, but won on a discard.
			if (allowConcealedHand && (!selfDrawn && handPos == (kongCount * 4))) {
				scoreText.append("门前清 2番|");
				totalFan += 2;
			}
			// Four runs and no honors.
			if (allowAllChows && chowCount == 4 && (!hasWinds && !hasDragons)) {
				scoreText.append("平胡 2番|");
				totalFan += 2;
				allowNoHonors = false;
			}
			// A tile with four copies in fullHand that is not a declared kong, such as a pung of
			// 23 plus a run 23, 24, 25; the first such tile adds the fan once.
			if (allowTileHog) {
				for (int idx = 0; idx < (14 + this.handSize); ++idx) {
					if (MahjongHand.hasCountFrom(fullHand, 0, fullHand[idx], 4)
							&& !MahjongHand.containsInRange(fullHand[idx], kongTiles, 0, kongCount)
							&& !MahjongHand.containsInRange(fullHand[idx], meldedKongs, 0, meldedKongCount)) {
						scoreText.append("四归一 2番|");
						totalFan += 2;
						break;
					}
				}
			}
			// Two equal neighbouring entries in groupNumbers.
			if (allowDoublePung) {
				for (int idx = 0; idx < groupNumbers.length - 1; ++idx) {
					if (groupNumbers[idx] == groupNumbers[idx + 1]) {
						scoreText.append("双同刻 2番|");
						totalFan += 2;
						break;
					}
				}
			}
			// Two concealed groups, counting concealed kongs.
			if (allowTwoConcealedPungs && concealedPungCount + kongCount == 2) {
				scoreText.append("双暗刻 2番|");
				totalFan += 2;
			}
			if (allowConcealedKong && kongCount == 1) {
				scoreText.append("暗杠 2番|");
				totalFan += 2;
			}
			// No tile of fullHand is in thirteenOrphanTiles.
			if (allowAllSimples && (!MahjongHand.containsAny(fullHand, (14 + this.handSize), MahjongHand.thirteenOrphanTiles))) {
				scoreText.append("断幺 2番|");
				totalFan += 2;
				allowNoHonors = false;
			}
			// Two equal neighbouring run starts.
			if (allowPureDoubleChow && chowCount >= 2) {
				for (int idx = 0; idx < chowCount - 1; ++idx) {
					if (chowTiles[idx] == chowTiles[idx + 1]) {
						scoreText.append("一般高 1番|");
						totalFan += 1;
						break;
					}
				}
			}
			// (x + 10) % 30 + 10 maps 14 to 34, 24 to 14 and 34 to 24, so each run is matched with
			// the same-rank run of another suit; trying every run covers all three suit pairings.
			if (allowMixedDoubleChow && chowCount >= 2) {
				for (int idx = 0; idx < chowCount; ++idx) {
					if (MahjongHand.containsInRange((chowTiles[idx] + 10) % 30 + 10, chowTiles, 0,
							chowCount)) {
						scoreText.append("喜相逢 1番|");
						totalFan += 1;
						break;
					}
				}
			}
			// Neighbouring run starts three apart, such as 12 and 15, give six tiles in a row.
			if (allowShortStraight && chowCount >= 2) {
				for (int idx = 0; idx < chowCount - 1; ++idx) {
					if (chowTiles[idx] == chowTiles[idx + 1] - 3) {
						scoreText.append("六连 1番|");
						totalFan += 1;
						break;
					}
				}
			}
			// Runs starting at 1 and 7 of the same suit.
			if (allowTwoTerminalChows && ((MahjongHand.containsInRange(11, chowTiles, 0, chowCount)
					&& MahjongHand.containsInRange(17, chowTiles, 0, chowCount))
					|| (MahjongHand.containsInRange(21, chowTiles, 0, chowCount)
							&& MahjongHand.containsInRange(27, chowTiles, 0, chowCount))
					|| (MahjongHand.containsInRange(31, chowTiles, 0, chowCount)
							&& MahjongHand.containsInRange(37, chowTiles, 0, chowCount)))) {
				scoreText.append("老少副 1番|");
				totalFan += 1;
			}
			// Any group in thirteenOrphanTiles.
			if (allowTerminalPung && (MahjongHand.containsAny(groupTiles, groupCount, MahjongHand.thirteenOrphanTiles))) {
				scoreText.append("幺九刻 1番|");
				totalFan += 1;
			}
			if (allowMeldedKong && meldedKongCount == 1) {
				scoreText.append("明杠 1番|");
				totalFan += 1;
			}
			// Exactly two of the three suits present.
			if (allowOneVoidedSuit && ((hasManzu && hasPinzu && !hasSouzu) || (hasManzu && !hasPinzu && hasSouzu)
					|| (!hasManzu && hasPinzu && hasSouzu))) {
				scoreText.append("缺一门 1番|");
				totalFan += 1;
			}
			// No tiles from 41 to 47.
			if (allowNoHonors && (!hasWinds && !hasDragons)) {
				scoreText.append("无字 1番|");
				totalFan += 1;
			}
			// Edge wait: the winning tile is not held twice, and it is rank 3 closing a concealed
			// run that starts at rank 1, or rank 7 opening a run that starts at 7. Example:
			// winning 13 with concealed run 11. The fan is added once per matching run.
			if (allowEdgeWait && (!MahjongHand.hasCountFrom(handTiles, handPos, GameScene.selectedTile, 2))) {
				for (int idx = 0; idx < concealedChowCount; ++idx) {
					if ((GameScene.selectedTile % 10 == 3 && concealedChows[idx] == GameScene.selectedTile - 2)
							|| (GameScene.selectedTile % 10 == 7 && concealedChows[idx] == GameScene.selectedTile)) {
						scoreText.append("边张 1番|");
						totalFan += 1;
					}
				}
			}
			// Closed wait: a concealed run starts one below the winning tile, so 15 fills the
			// middle of 14, 15, 16.
			if (allowClosedWait && (!MahjongHand.hasCountFrom(fullHand, handPos, GameScene.selectedTile, 2))) {
				for (int idx = 0; idx < concealedChowCount; ++idx) {
					if (concealedChows[idx] == GameScene.selectedTile - 1) {
						scoreText.append("坎张 1番|");
						totalFan += 1;
					}
				}
			}
			// The winning tile equals the pair tile, or it appears in concealedPungs as filled by
			// the count pass.
			if (allowSingleWait && (pairTile == GameScene.selectedTile
					|| MahjongHand.containsFrom(concealedPungs, 0, GameScene.selectedTile))) {
				scoreText.append("单调 1番|");
				totalFan += 1;
			}
			if (allowSelfDrawn && (selfDrawn)) {
				scoreText.append("自摸 1番|");
				totalFan += 1;
			}
			// A regular hand that earned nothing else is still scored at 8.
			if (totalFan == 0) {
				scoreText.append("无番胡 8番|");
				totalFan += 8;
			}
			// The ready fan is added after the zero check, so it does not count toward avoiding
			// the 8-fan minimum.
			if (isReady) {
				scoreText.append("上听 1番|");
				totalFan += 1;
			}
			scoreText.append("总番数为 " + totalFan + " 番|");
			// bestFan takes the regular total; the seven-pairs section below replaces it only when
			// its total is higher.
			bestFan = totalFan;
		}
		if (this.sevenPairs) {
			sevenPairFan = 0;
			StringBuffer sevenPairText = new StringBuffer();
			// This refreshes only fullHand and the suit flags. Seven pairs hold no runs, so
			// chowCount is 0 for this reading whatever the last prepareTileCounts call left.
			prepareSelfDrawScoring();
			chowCount = 0;
			// allowNoHonors, allowTileHog and allowSelfDrawn are set true again because the
			// regular section may have cleared them. allowAllGreen, allowReversibleTiles and
			// allowLastTileWin are shared with that section and are never cleared there.
			allowNoHonors = true;
			boolean allowPairsVoidedSuit = true;
			boolean allowPairsAllSimples = true;
			allowTileHog = true;
			allowSelfDrawn = true;
			boolean allowPairsHalfFlush = true;
			boolean allowPairsAllTypes = true;
			boolean allowPairsFullFlush = true;
			boolean allowPairsTerminalsAndHonors = true;
			boolean allowPairsAllTerminals = true;
			if (allowSevenShiftedPairs) {
				// Seven shifted pairs: fullHand is sorted, so each pair's first tile is compared
				// with the next pair's first tile for a rise of one; 12, 12, 13, 13 through 18, 18
				// passes, and any tile above 40 fails.
				for (int idx = 0; idx < this.fullHand.length - 2 && allowSevenShiftedPairs; idx += 2) {
					if (fullHand[idx] != fullHand[idx + 2] - 1 || fullHand[idx] > 40) {
						allowSevenShiftedPairs = false;
					}
				}
				if (allowSevenShiftedPairs) {
					sevenPairText.append("连七对 88番|");
					sevenPairFan += 88;
					allowSevenPairs = false;
					allowPairsFullFlush = false;
					allowPairsHalfFlush = false;
					allowPairsTerminalsAndHonors = false;
					allowNoHonors = false;
					allowPairsVoidedSuit = false;
				}
			}
			if (allowAllGreen && (suitCount == 1 && hasSouzu && MahjongHand.containsAll(MahjongHand.greenTiles, fullHand))) {
				sevenPairText.append("绿一色 88番|");
				sevenPairFan += 88;
				allowPairsHalfFlush = false;
			}
			// With chowCount set to 0, these tests depend only on the suit flags and fullHand.
			if (allowPairsAllTerminals && chowCount == 0 && (!hasWinds && !hasDragons)
					&& MahjongHand.containsAll(MahjongHand.thirteenOrphanTiles, fullHand)) {
				sevenPairText.append("清幺九 64番|");
				sevenPairFan += 64;
				allowTerminalPung = false;
			}
			if (allowPairsTerminalsAndHonors && chowCount == 0 && (hasWinds || hasDragons)
					&& MahjongHand.containsAll(MahjongHand.thirteenOrphanTiles, fullHand)) {
				sevenPairText.append("混幺九 32番|");
				allowTerminalPung = false;
				sevenPairFan += 32;
			}
			// The plain seven-pairs fan is skipped when seven shifted pairs scored.
			if (allowSevenPairs) {
				sevenPairText.append("七对 24番|");
				sevenPairFan += 24;
			}
			if (allowPairsFullFlush && (suitCount == 1 && !hasWinds && !hasDragons)) {
				sevenPairText.append("清一色 24番|");
				sevenPairFan += 24;
				allowNoHonors = false;
			}
			if (allowReversibleTiles && (!hasManzu && MahjongHand.containsAll(MahjongHand.reversibleTiles, fullHand))) {
				sevenPairText.append("推不倒 8番|");
				sevenPairFan += 8;
				allowPairsVoidedSuit = false;
			}
			if (allowLastTileWin && MahjongHand.wallPos >= GameScene.WALL_END || GameScene.timeUp) {
				sevenPairText.append("海底捞月 8番|");
				sevenPairFan += 8;
			}
			if (allowPairsAllTypes && (hasManzu && hasPinzu && hasSouzu && hasWinds && hasDragons)) {
				sevenPairText.append("五门齐 6番|");
				sevenPairFan += 6;
				allowPairsAllSimples = false;
				allowNoHonors = false;
			}
			if (allowPairsHalfFlush && (suitCount == 1 && (hasWinds || hasDragons))) {
				sevenPairText.append("混一色 6番|");
				sevenPairFan += 6;
			}
			// Four copies of one tile can form two of the seven pairs; the test is the same as in
			// the regular section.
			if (allowTileHog) {
				for (int idx = 0; idx < (14 + this.handSize); ++idx) {
					if (MahjongHand.hasCountFrom(fullHand, 0, fullHand[idx], 4)
							&& !MahjongHand.containsInRange(fullHand[idx], kongTiles, 0, kongCount)
							&& !MahjongHand.containsInRange(fullHand[idx], meldedKongs, 0, meldedKongCount)) {
						sevenPairText.append("四归一 2番|");
						sevenPairFan += 2;
						break;
					}
				}
			}
			if (allowPairsAllSimples) {
				if (!MahjongHand.containsAny(fullHand, (14 + this.handSize), MahjongHand.thirteenOrphanTiles)) {
					sevenPairText.append("断幺 2番|");
					sevenPairFan += 2;
					allowNoHonors = false;
				}
			}
			if (allowPairsVoidedSuit) {
				if ((hasManzu && hasPinzu && !hasSouzu) || (hasManzu && !hasPinzu && hasSouzu)
						|| (!hasManzu && hasPinzu && hasSouzu)) {
					sevenPairText.append("缺一门 1番|");
					sevenPairFan += 1;
				}
			}
			if (allowNoHonors) {
				if (!hasWinds && !hasDragons) {
					sevenPairText.append("无字 1番|");
					sevenPairFan += 1;
				}
			}
			if (allowSelfDrawn) {
				if (selfDrawn) {
					sevenPairText.append("自摸 1番|");
					sevenPairFan += 1;
				}
			}
			if (isReady) {
				sevenPairText.append("上听 1番|");
				sevenPairFan++;
			}
			sevenPairText.append("总番数为 " + sevenPairFan + " 番|");
			// A tie keeps the regular text and total.
			if (sevenPairFan > bestFan) {
				bestFan = sevenPairFan;
				scoreText = sevenPairText;
			}
		}
		// Thirteen orphans: this appends to the text already built and sets bestFan from 88 plus
		// the last-tile, self-drawn and ready fans.
		if (this.thirteenOrphans) {
			scoreText.append("十三幺 88番|");
			bestFan = 88;
			if ((allowLastTileWin && MahjongHand.wallPos >= GameScene.WALL_END || GameScene.timeUp)) {
				scoreText.append("海底捞月 8番|");
				bestFan += 8;
			}
			if (selfDrawn) {
				scoreText.append("自摸 1番|");
				bestFan += 1;
			}
			if (isReady) {
				scoreText.append("上听 1番|");
				bestFan += 1;
				scoreText.append("总番数为 " + bestFan + " 番|");
			}
		}
		// patternWin is set only when regular, sevenPairs and thirteenOrphans are false, so
		// scoreText still holds only the new buffer made at the start. prepareWinScoring removes
		// the knitted pattern and splits the rest before the fans below read the counts.
		if (this.patternWin) {
			bestFan = 0;
			this.prepareWinScoring();
			scoreText.append("组合龙+12|");
			bestFan += 12;
			// Allow flags still hold their starting values here, since the regular section did not
			// run.
			if (allowKongFlowerWin && afterKong) {
				scoreText.append("杠上开花 8番|");
				bestFan += 8;
				allowSelfDrawn = false;
			}
			if ((allowLastTileWin && MahjongHand.wallPos >= GameScene.WALL_END || GameScene.timeUp)) {
				scoreText.append("海底捞月 8番|");
				bestFan += 8;
			}
			if (allowAllTypes && (hasManzu && hasPinzu && hasSouzu && hasWinds && hasDragons)) {
				scoreText.append("五门齐 6番|");
				bestFan += 6;
			}
			if (allowFullyConcealed && (selfDrawn && handPos == (kongCount * 4))) {
				scoreText.append("不求人 4番|");
				bestFan += 4;
			}

			if (allowLastOfKind && ((selfDrawn && MahjongHand.hasCountInRange(MahjongHand.drawnTiles, 0, MahjongHand.drawnCount,
					GameScene.selectedTile, 3)) || (!selfDrawn && MahjongHand.hasCountInRange(MahjongHand.drawnTiles, 0,
							MahjongHand.drawnCount, GameScene.selectedTile, 4)))) {
				scoreText.append("胡绝张 4番|");
				bestFan += 4;
			}
			if (allowDragonPung && (MahjongHand.containsAny(groupTiles, groupCount, new int[] { 45, 46, 47 }))) {
				scoreText.append("箭刻 2番|");
				bestFan += 2;
			}
			if (allowConcealedHand && (!selfDrawn && handPos == (kongCount * 4))) {
				scoreText.append("门前清 2番|");
				bestFan += 2;
			}

			if (allowAllChows && chowCount == 4 && (!hasWinds && !hasDragons)) {
				scoreText.append("平胡 2番|");
				bestFan += 2;
				allowNoHonors = false;
			}
			if (allowTileHog) {
				for (int idx = 0; idx < (14 + this.handSize); ++idx) {
					if (MahjongHand.hasCountFrom(fullHand, 0, fullHand[idx], 4)
							&& !MahjongHand.containsInRange(fullHand[idx], kongTiles, 0, kongCount)
							&& !MahjongHand.containsInRange(fullHand[idx], meldedKongs, 0, meldedKongCount)) {
						scoreText.append("四归一 2番|");
						bestFan += 2;
						break;
					}
				}
			}
			if (allowConcealedKong && kongCount == 1) {
				scoreText.append("暗杠 2番|");
				bestFan += 2;
			}
			if (allowTerminalPung && (MahjongHand.containsAny(groupTiles, groupCount, MahjongHand.thirteenOrphanTiles))) {
				scoreText.append("幺九刻 1番|");
				bestFan += 1;
			}

			if (allowMeldedKong && meldedKongCount == 1) {
				scoreText.append("明杠 1番|");
				bestFan += 1;
			}

			if (allowNoHonors && (!hasWinds && !hasDragons)) {
				scoreText.append("无字 1番|");
				bestFan += 1;
			}
			if (allowEdgeWait && (!MahjongHand.hasCountFrom(handTiles, handPos, GameScene.selectedTile, 2))) {
				for (int idx = 0; idx < concealedChowCount; ++idx) {
					if ((GameScene.selectedTile % 10 == 3 && concealedChows[idx] == GameScene.selectedTile - 2)
							|| (GameScene.selectedTile % 10 == 7 && concealedChows[idx] == GameScene.selectedTile)) {
						scoreText.append("边张 1番|");
						bestFan += 1;
					}
				}
			}
			if (allowClosedWait && (!MahjongHand.hasCountFrom(fullHand, handPos, GameScene.selectedTile, 2))) {
				for (int idx = 0; idx < concealedChowCount; ++idx) {
					if (concealedChows[idx] == GameScene.selectedTile - 1) {
						scoreText.append("坎张 1番|");
						bestFan += 1;
					}
				}
			}
			if (allowSingleWait && (pairTile == GameScene.selectedTile
					|| MahjongHand.containsFrom(concealedPungs, 0, GameScene.selectedTile))) {
				scoreText.append("单调 1番|");
				bestFan += 1;
			}
			if (allowSelfDrawn && (selfDrawn)) {
				scoreText.append("自摸 1番|");
				bestFan += 1;
			}

			if (isReady) {
				scoreText.append("上听 1番|");
				bestFan += 1;
			}
			scoreText.append("总番数 " + bestFan + " 番|");
		}
		// Scores 24 when all seven honors 41-47 are present and 12 otherwise, plus 12 more when
		// findPattern finds a knitted pattern.
		if (this.validPattern) {
			bestFan = 0;
			if (MahjongHand.containsAll(fullHand, new int[] { 41, 42, 43, 44, 45, 46, 47 })) {
				scoreText.append("七星不靠 24番|");
				bestFan += 24;
			} else {
				scoreText.append("全不靠 12番|");
				bestFan += 12;
			}
			if (MahjongHand.findPattern(fullHand, handPos) != -1) {
				scoreText.append("组合龙 12番|");
				bestFan += 12;
			}
			if ((allowLastTileWin && MahjongHand.wallPos >= GameScene.WALL_END || GameScene.timeUp)) {
				scoreText.append("海底捞月 8番|");
				bestFan += 8;
			}
			if (allowLastOfKind && ((selfDrawn && MahjongHand.hasCountInRange(MahjongHand.drawnTiles, 0, MahjongHand.drawnCount,
					GameScene.selectedTile, 3)) || (!selfDrawn && MahjongHand.hasCountInRange(MahjongHand.drawnTiles, 0,
							MahjongHand.drawnCount, GameScene.selectedTile, 4)))) {
				scoreText.append("胡绝张 4番|");
				bestFan += 4;
			}

			if (allowSelfDrawn && (selfDrawn)) {
				scoreText.append("自摸 1番|");
				bestFan += 1;
			}

			if (isReady) {
				scoreText.append("上听 1番|");
				bestFan += 1;
			}
			scoreText.append("总番数 " + bestFan + " 番|");
		}
	}

	/**
	 * Prepares a knitted-pattern hand for scoring: builds fullHand with GameScene.selectedTile as
	 * the last tile, takes the tiles from handPos on, removes the pattern found by findPattern,
	 * and runs the count pass on the rest so the static pair, group and run results describe the
	 * remainder. The index from findPattern is used directly in knittedPatterns, so this must only
	 * run when a pattern is present. Suit flags are then set from fullHand.
	 */
	public void prepareWinScoring() {
		this.fullHand = new int[14 + this.handSize];
		TextUtil.copy(this.fullHand, this.handTiles, 13 + this.handSize);
		this.fullHand[13 + this.handSize] = GameScene.selectedTile;
		TextUtil.sortFrom(this.fullHand, this.handPos);
		int patternIdx = MahjongHand.findPattern(this.fullHand, this.handPos);
		int[] cleanHand = TextUtil.copyFrom(this.fullHand, this.handPos);
		MahjongHand.removeMatched(MahjongHand.knittedPatterns[patternIdx], cleanHand);
		// The return value is not used; the static results this call writes are what scoring
		// reads.
		MahjongHand.canWinByCounts(cleanHand, 0);
		hasManzu = MahjongHand.hasValueInRange(this.fullHand, 11, 19);
		hasPinzu = MahjongHand.hasValueInRange(this.fullHand, 21, 29);
		hasSouzu = MahjongHand.hasValueInRange(this.fullHand, 31, 39);
		hasWinds = MahjongHand.hasValueInRange(this.fullHand, 41, 44);
		hasDragons = MahjongHand.hasValueInRange(this.fullHand, 45, 47);
		suitCount = 0;
		if (hasManzu) {
			++suitCount;
		}
		if (hasPinzu) {
			++suitCount;
		}
		if (hasSouzu) {
			++suitCount;
		}
	}

	/**
	 * Builds fullHand with GameScene.selectedTile as the last tile and sets the suit flags without
	 * a count pass; the seven-pairs section uses it because that reading has no runs or groups.
	 */
	public void prepareSelfDrawScoring() {
		this.fullHand = new int[14 + this.handSize];
		TextUtil.copy(this.fullHand, this.handTiles, 13 + this.handSize);
		this.fullHand[13 + this.handSize] = GameScene.selectedTile;
		TextUtil.sortFrom(this.fullHand, this.handPos);
		hasManzu = MahjongHand.hasValueInRange(this.fullHand, 11, 19);
		hasPinzu = MahjongHand.hasValueInRange(this.fullHand, 21, 29);
		hasSouzu = MahjongHand.hasValueInRange(this.fullHand, 31, 39);
		hasWinds = MahjongHand.hasValueInRange(this.fullHand, 41, 44);
		hasDragons = MahjongHand.hasValueInRange(this.fullHand, 45, 47);
		suitCount = 0;
		if (hasManzu) {
			++suitCount;
		}
		if (hasPinzu) {
			++suitCount;
		}
		if (hasSouzu) {
			++suitCount;
		}
	}

	/**
	 * Builds fullHand and every count the regular section of scoreAllPatterns reads.
	 * GameScene.selectedTile is taken as the winning tile whether it was drawn or claimed, so it
	 * must hold that tile when scoring runs.
	 */
	public void prepareTileCounts() {
		this.fullHand = new int[14 + this.handSize];
		TextUtil.copy(this.fullHand, this.handTiles, 13 + this.handSize);
		this.fullHand[13 + this.handSize] = GameScene.selectedTile;
		TextUtil.sortFrom(this.fullHand, this.handPos);
		hasManzu = MahjongHand.hasValueInRange(this.fullHand, 11, 19);
		hasPinzu = MahjongHand.hasValueInRange(this.fullHand, 21, 29);
		hasSouzu = MahjongHand.hasValueInRange(this.fullHand, 31, 39);
		hasWinds = MahjongHand.hasValueInRange(this.fullHand, 41, 44);
		hasDragons = MahjongHand.hasValueInRange(this.fullHand, 45, 47);
		suitCount = 0;
		if (hasManzu) {
			++suitCount;
		}
		if (hasPinzu) {
			++suitCount;
		}
		if (hasSouzu) {
			++suitCount;
		}
		concealedPungCount = 0;
		concealedChowCount = 0;
		chowCount = 0;
		groupCount = 0;
		totalFan = 0;
		// concealedChowCount and concealedPungCount are zeroed above and read right after this
		// call, so this call is where they get this hand's values. pairTile is compared with pair
		// ranks below, so it holds the pair's tile.
		MahjongHand.canWinByCounts(this.fullHand, this.handPos);
		// chowTiles lists run starts: the concealed ones from concealedChows, then the melded ones
		// from sequenceStarts, sorted. The checks below treat each entry as the lowest tile of a
		// run.
		TextUtil.copy(chowTiles, concealedChows, concealedChowCount);
		chowCount += concealedChowCount;
		TextUtil.copyRange(chowTiles, chowCount, sequenceStarts, 0, sequenceCount);
		chowCount += sequenceCount;
		TextUtil.sortFirst(chowCount, chowTiles);
		chowNumbers = MahjongHand.toNumbers(chowTiles, chowCount);
		// groupTiles collects melded kongs, concealed kongs, exposed pungs and concealed groups in
		// that order and is then sorted; groupCount was zeroed above, so each call starts from an
		// empty list.
		TextUtil.copyRange(groupTiles, groupCount, meldedKongs, 0, meldedKongCount);
		groupCount += meldedKongCount;
		TextUtil.copyRange(groupTiles, groupCount, kongTiles, 0, kongCount);
		groupCount += kongCount;
		TextUtil.copyRange(groupTiles, groupCount, pungTiles, 0, pungCount);
		groupCount += pungCount;
		TextUtil.copyRange(groupTiles, groupCount, concealedPungs, 0, concealedPungCount);
		groupCount += concealedPungCount;
		TextUtil.sortFirst(groupCount, groupTiles);
		groupNumbers = MahjongHand.toNumbers(groupTiles, groupCount);
		// ranks holds one rank per tile of fullHand; the nine gates test sorts it.
		ranks = MahjongHand.toRanks(fullHand, fullHand.length);

	}

	/**
	 * Builds a random partial hand of one pair and setsNeeded - 1 sets from tiles still on the
	 * wall, returning a sorted 22-slot array with 50 in unused slots. Each set is a run or a pung
	 * with even odds. A set stays whole unless a roll beats meldChance or startOpen is set; a
	 * broken set keeps two tiles and gets a random drawn tile, or a 50 gap for the first set when
	 * startOpen is set. Example: setsNeeded 2 gives a pair and one set, five tiles.
	 */
	public int[] generateHand(int meldChance, int setsNeeded, boolean startOpen) {
		this.skipRemove = false;
		int[] hand = new int[22];
		TextUtil.fill(hand, 50);
		boolean gotPair = false;
		while (!gotPair) {
			// Retries until a kind with two copies on the wall comes up; the loop does not end if
			// no kind has two.
			int tile = MahjongHand.allTileKinds[TextUtil.randomInt(0, 33)];
			if (MahjongHand.hasTilesOfKind(tile, 2)) {
				hand[0] = tile;
				hand[1] = tile;
				this.pairTiles[this.pairCount] = tile;
				++this.pairCount;
				MahjongHand.removeAllFromWall(new int[] { tile, tile }, 2);
				gotPair = true;
			}
		}

		boolean handComplete = false;
		int sets = setsNeeded - 1;
		int pos = 2;
		while (!handComplete) {
			if (TextUtil.randomInt(0, 100) < 50) {
				int tile = MahjongHand.allTileKinds[TextUtil.randomInt(0, 33)];
				// tile < 38 keeps tile + 2 at or below 39, and each of the three tiles must still
				// have a copy on the wall.
				if (tile < 38 && MahjongHand.hasTilesOfKind(tile, 1) && MahjongHand.hasTilesOfKind(tile + 1, 1)
						&& MahjongHand.hasTilesOfKind(tile + 2, 1)) {
					hand[pos] = tile;
					hand[pos + 1] = tile + 1;
					hand[pos + 2] = tile + 2;
					// Breaks the run: one random slot is dropped, and the two kept tiles are taken
					// from the wall and recorded in partialTiles as consecutive entries.
					if (startOpen || TextUtil.randomInt(0, 100) > meldChance) {
						int drop = TextUtil.randomInt(0, 2);
						hand[pos + drop] = 50;
						for (int idx = 0; idx < 3; ++idx) {
							if (idx != drop) {
								MahjongHand.removeFromWall(tile + idx);
								this.partialTiles[this.partialCount] = tile + idx;
								++this.partialCount;
							}
						}
						// The dropped slot is filled once the kept tiles are off the wall, so its
						// replacement can't take the last copy of one of them.
						if (!startOpen) {
							hand[pos + drop] = MahjongHand.drawTile();
							this.singleTiles[this.singleCount] = hand[pos + drop];
							++this.singleCount;
						} else {
							// Only the first broken set gets the open gap; later ones draw a
							// replacement.
							startOpen = false;
							hand[pos + drop] = 50;
						}
						pos += 3;
						--sets;
					} else {
						// A whole run takes all three tiles from the wall.
						MahjongHand.removeAllFromWall(new int[] { tile, tile + 1, tile + 2 }, 3);
						pos += 3;
						--sets;
					}
				}
			} else {
				int tile = MahjongHand.allTileKinds[TextUtil.randomInt(0, 33)];
				if (MahjongHand.hasTilesOfKind(tile, 3)) {
					hand[pos] = tile;
					hand[pos + 1] = tile;
					hand[pos + 2] = tile;
					// Broken pung: the first slot is replaced by a drawn tile or left open, the
					// tile is recorded as a pair and only two copies leave the wall.
					if (startOpen || TextUtil.randomInt(0, 100) > meldChance) {
						if (!startOpen) {
							hand[pos] = MahjongHand.drawTile();
							this.singleTiles[this.singleCount] = hand[pos];
							++this.singleCount;
						} else {
							startOpen = false;
							hand[pos] = 50;
						}
						this.pairTiles[this.pairCount] = tile;
						++this.pairCount;
						MahjongHand.removeAllFromWall(new int[] { tile, tile }, 2);
						pos += 3;
						--sets;
					} else {
						MahjongHand.removeAllFromWall(new int[] { tile, tile, tile }, 3);
						pos += 3;
						--sets;
						this.tripleTiles[this.tripleCount] = tile;
						++this.tripleCount;
					}
				}
			}
			// sets reaches 0 only after enough sets are placed; rolls whose tiles are not on the
			// wall simply retry.
			if (sets == 0) {
				handComplete = true;
			}
		}
		// The same clean-up as cleanSingles: a single that forms a run with a recorded partial
		// pair, where sequenceType is not -1, clears both, and a single equal to a recorded pair
		// clears that pair when more than one pair is recorded.
		for (int idx = 0; idx < this.singleCount; ++idx) {
			for (int idx2 = 0; idx2 < this.partialTiles.length; idx2 += 2) {
				if (MahjongHand.sequenceType(this.singleTiles[idx], this.partialTiles[idx2],
						this.partialTiles[idx2 + 1]) == -1) {
					continue;
				} else {
					this.partialTiles[idx2] = 50;
					this.partialTiles[idx2 + 1] = 50;
					this.singleTiles[idx] = 50;
					TextUtil.sort(this.singleTiles);
					--this.singleCount;
					break;
				}
			}
			for (int idx3 = 0; idx3 < this.pairCount; ++idx3) {
				if (this.singleTiles[idx] == this.pairTiles[idx3] && this.pairCount > 1) {
					this.pairTiles[idx3] = 50;
					TextUtil.sort(this.pairTiles);
					--this.pairCount;
					this.singleTiles[idx] = 50;
					TextUtil.sort(this.singleTiles);
					--this.singleCount;
				}
			}
		}
		TextUtil.sort(hand);
		return hand;
	}

	/**
	 * Places a random pair at startIdx from kinds with two copies on the wall, skipping any tile
	 * in avoid, and takes both copies off the wall. With allowProtectedKong the pairTiles entry
	 * records 48 instead of the tile. The loop repeats until a pick succeeds.
	 */
	public void fillPair(int[] handTiles, int startIdx, int[] avoid, boolean allowProtectedKong) {
		boolean gotPair = false;
		while (!gotPair) {
			int tile = MahjongHand.allTileKinds[TextUtil.randomInt(0, 33)];
			if (MahjongHand.hasTilesOfKind(tile, 2)) {
				if (avoid == null || (avoid != null && !MahjongHand.containsFrom(avoid, 0, tile))) {
					handTiles[startIdx] = tile;
					handTiles[startIdx + 1] = tile;
					this.pairTiles[this.pairCount] = tile;
					if (allowProtectedKong) {
						this.pairTiles[this.pairCount] = 48;
					}
					++this.pairCount;
					MahjongHand.removeAllFromWall(new int[] { tile, tile }, 2);
					gotPair = true;
				}
			}
		}
	}

	/**
	 * Like fillPair but picks from pool and skips 50 entries; pool must include a tile with two
	 * copies left or the loop does not end. Example: pool {15} yields a pair of 15 when two
	 * remain.
	 */
	public void fillPairFrom(int[] handTiles, int startIdx, int[] pool) {
		boolean gotPair = false;
		while (!gotPair) {
			int tile = pool[TextUtil.randomInt(0, pool.length - 1)];
			if (tile != 50 && MahjongHand.hasTilesOfKind(tile, 2)) {
				handTiles[startIdx] = tile;
				handTiles[startIdx + 1] = tile;
				this.pairTiles[this.pairCount] = tile;
				++this.pairCount;
				MahjongHand.removeAllFromWall(new int[] { tile, tile }, 2);
				gotPair = true;
			}
		}
	}

	/**
	 * Places three copies of tile at startIdx when the wall has three, and returns false with
	 * nothing changed otherwise. startOpen leaves the first slot as 50 and hideOne replaces it
	 * with a drawn tile; in both cases the tile is logged as a pair and only two copies leave the
	 * wall. A whole pung takes three copies and is logged in tripleTiles.
	 */
	public boolean fillPung(int[] handTiles, int startIdx, int tile, boolean hideOne, boolean startOpen) {
		if (MahjongHand.hasTilesOfKind(tile, 3)) {
			handTiles[startIdx] = tile;
			handTiles[startIdx + 1] = tile;
			handTiles[startIdx + 2] = tile;
			if (hideOne || startOpen) {
				if (startOpen) {
					handTiles[startIdx] = 50;
					this.pairTiles[this.pairCount] = tile;
					++this.pairCount;
					MahjongHand.removeAllFromWall(new int[] { tile, tile }, 2);
				} else {
					handTiles[startIdx] = MahjongHand.drawTile();
					this.singleTiles[this.singleCount] = handTiles[startIdx];
					++this.singleCount;
					this.pairTiles[this.pairCount] = tile;
					++this.pairCount;
					MahjongHand.removeAllFromWall(new int[] { tile, tile }, 2);
				}
			} else {
				MahjongHand.removeAllFromWall(new int[] { tile, tile, tile }, 3);
				this.tripleTiles[this.tripleCount] = tile;
				++this.tripleCount;
			}
			return true;
		}
		return false;
	}

	/**
	 * Places tile, tile + 1 and tile + 2 at startIdx when each has a copy on the wall, else
	 * returns false. With hideSome or startOpen one slot is dropped, and fixPosition forces the
	 * middle one, so 23, 24, 25 keeps 23 and 25. The kept two go to partialTiles and leave the
	 * wall; the dropped slot gets a drawn tile unless startOpen leaves it as 50.
	 */
	public boolean fillSequence(int[] handTiles, int startIdx, int tile, boolean hideSome, boolean startOpen,
			boolean fixPosition) {
		if (tile < 38 && MahjongHand.hasTilesOfKind(tile, 1) && MahjongHand.hasTilesOfKind(tile + 1, 1)
				&& MahjongHand.hasTilesOfKind(tile + 2, 1)) {
			handTiles[startIdx] = tile;
			handTiles[startIdx + 1] = tile + 1;
			handTiles[startIdx + 2] = tile + 2;
			if (hideSome || startOpen) {
				int drop = startOpen ? TextUtil.randomInt(0, 2) : TextUtil.randomInt(0, 2);
				if (fixPosition) {
					drop = 1;
				}
				handTiles[startIdx + drop] = 50;
				for (int idx = 0; idx < 3; ++idx) {
					if (idx != drop) {
						MahjongHand.removeFromWall(tile + idx);
						this.partialTiles[this.partialCount] = tile + idx;
						++this.partialCount;
					}
				}
				// As in generateHand, the replacement is drawn once the kept tiles are off the wall.
				if (!startOpen) {
					handTiles[startIdx + drop] = MahjongHand.drawTile();
					this.singleTiles[this.singleCount] = handTiles[startIdx + drop];
					++this.singleCount;
				}
			} else {
				MahjongHand.removeAllFromWall(new int[] { tile, tile + 1, tile + 2 }, 3);
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes matched pick records: a single that completes a recorded partial run clears the
	 * single and both partial tiles, and a single equal to a pair tile clears that pair when more
	 * than one pair is recorded. Each list is sorted after a clear so 50 entries move to the end.
	 */
	public void cleanSingles() {
		for (int idx = 0; idx < this.singleCount; ++idx) {
			for (int idx2 = 0; idx2 < this.partialTiles.length; idx2 += 2) {
				if (MahjongHand.sequenceType(this.singleTiles[idx], this.partialTiles[idx2],
						this.partialTiles[idx2 + 1]) == -1) {
					continue;
				} else {
					this.partialTiles[idx2] = 50;
					this.partialTiles[idx2 + 1] = 50;
					this.singleTiles[idx] = 50;
					TextUtil.sort(this.singleTiles);
					--this.singleCount;
					break;
				}
			}
			for (int idx3 = 0; idx3 < this.pairCount; ++idx3) {
				if (this.singleTiles[idx] == this.pairTiles[idx3] && this.pairCount > 1) {
					this.pairTiles[idx3] = 50;
					TextUtil.sort(this.pairTiles);
					--this.pairCount;
					this.singleTiles[idx] = 50;
					TextUtil.sort(this.singleTiles);
					--this.singleCount;
				}
			}
		}
	}

	/* Builds the preset hand for a scenario id; 50 marks an empty slot. */
	public void generateScenario(int scenarioId, int drawCount, int meldChance, int suitIndex, boolean fixPosition) {
		// drawCount is the number of hand slots filled from the wall in the pattern cases,
		// meldChance the value a roll must beat to break a set, suitIndex the suit block so that 1
		// gives codes 11-19, and fixPosition is passed on to fillSequence.
		int[] hand = new int[22];
		int fillPos = 0;
		int drawsLeft = drawCount;
		int group = 50;
		boolean startOpen = false;
		int[] pairAndSet;
		this.skipRemove = false;
		TextUtil.fill(hand, 50);
		// All pick lists are reset to 50 so the clean-up and draw matching below see only this
		// scenario's picks.
		this.fixedCount = 0;
		TextUtil.fill(this.fixedTiles, 50);
		this.lockedCount = 0;
		TextUtil.fill(this.lockedTiles, 50);
		this.singleCount = 0;
		TextUtil.fill(this.singleTiles, 50);
		this.pairCount = 0;
		TextUtil.fill(this.pairTiles, 50);
		this.partialCount = 0;
		TextUtil.fill(this.partialTiles, 50);
		this.singleCount = 0;
		TextUtil.fill(this.singleTiles, 50);
		this.tripleCount = 0;
		TextUtil.fill(this.tripleTiles, 50);
		this.quadPickCount = 0;
		TextUtil.fill(this.quadPicks, 50);
		switch (scenarioId) {
		case 1200:
			this.skipRemove = true;
			// Knitted pattern plus seven honors: pattern tiles from index 0 and the honors written
			// at index 9, 16 tiles in slots 0 to 15.
			int bigScenarioIndex = TextUtil.randomInt(0, 5);
			TextUtil.copy(hand, MahjongHand.knittedPatterns[bigScenarioIndex], MahjongHand.knittedPatterns[bigScenarioIndex].length);
			int wrapTile;
			// drawCount + 3 tiles are taken from slots 0 to 15, leaving 13 - drawCount; picks that
			// land on a 50 slot retry. Example: drawCount 2 takes 5 tiles and keeps 11.
			for (TextUtil.copyRange(hand, 9, new int[] { 41, 42, 43, 44, 45, 46, 47 }, 0, 7), drawsLeft += 3; drawsLeft > 0; ) {
				wrapTile = MahjongHand.takeTile(hand, TextUtil.randomInt(0, 15));
				if (wrapTile != 50) {
					this.fixedTiles[this.fixedCount] = wrapTile;
					++this.fixedCount;
					--drawsLeft;
				}
			}
			TextUtil.sort(hand);
			// The kept tiles, sorted to the front, are taken from the wall; the draws below fill
			// the last drawCount of the 13 slots, from slot 12 down.
			MahjongHand.removeAllFromWall(hand, 13 - drawCount);
			for (int idx = 0; idx < drawCount; ++idx) {
				// Each draw takes the next wall entry divided by 10 and settles it against
				// fixedTiles and then lockedTiles, else records it as a single.
				hand[12 - idx] = MahjongHand.wall[MahjongHand.wallPos] / 10;
				wrapTile = MahjongHand.wall[MahjongHand.wallPos] / 10;
				if (MahjongHand.containsFrom(this.fixedTiles, 0, wrapTile)) {
					MahjongHand.removeTiles(this.fixedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.fixedTiles);
					--this.fixedCount;
				}
				if (MahjongHand.containsFrom(this.lockedTiles, 0, wrapTile) && this.lockedCount > 0) {
					MahjongHand.removeTiles(this.lockedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.lockedTiles);
					--this.lockedCount;
				} else {
					this.singleTiles[this.singleCount] = wrapTile;
					++this.singleCount;
				}
				++MahjongHand.wallPos;
			}
			break;
		case 1201:
			skipRemove = true;
			// Knitted pattern without honors: drawCount + 1 tiles are taken from slots 0 to 9, the
			// kept tiles leave the wall, draws fill slots from 12 down, and then a pair and one
			// set from generateHand are copied into slots 8 to 13.
			bigScenarioIndex = TextUtil.randomInt(0, 5);
			TextUtil.copy(hand, MahjongHand.knittedPatterns[bigScenarioIndex],
					MahjongHand.knittedPatterns[bigScenarioIndex].length);
			drawsLeft += 1;
			for (; drawsLeft > 0;) {
				wrapTile = MahjongHand.takeTile(hand, TextUtil.randomInt(0, 9));
				if (wrapTile != 50) {
					this.fixedTiles[this.fixedCount] = wrapTile;
					++this.fixedCount;
					--drawsLeft;
				}
			}
			TextUtil.sort(hand);
			TextUtil.sort(hand);
			MahjongHand.removeAllFromWall(hand, 13 - drawCount);
			for (int idx = 0; idx < drawCount; ++idx) {
				hand[12 - idx] = MahjongHand.wall[MahjongHand.wallPos] / 10;
				wrapTile = MahjongHand.wall[MahjongHand.wallPos] / 10;
				if (MahjongHand.containsFrom(this.fixedTiles, 0, wrapTile)) {
					MahjongHand.removeTiles(this.fixedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.fixedTiles);
					--this.fixedCount;
				}
				if (this.lockedCount > 0 && MahjongHand.containsFrom(this.lockedTiles, 0, wrapTile)) {
					MahjongHand.removeTiles(this.lockedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.lockedTiles);
					--this.lockedCount;
				} else {
					this.singleTiles[this.singleCount] = wrapTile;
					++this.singleCount;
				}
				++MahjongHand.wallPos;
			}
			TextUtil.sort(hand);
			pairAndSet = this.generateHand(100, 2, false);
			TextUtil.sort(pairAndSet);
			TextUtil.copyRange(hand, 8, pairAndSet, 0, 6);
			break;
		case 1600:
			// Runs at ranks 1, 4 and 7 of one suit, then a pair and a set; suitIndex 2 gives runs
			// 21, 24, 27.
			int suitBase = suitIndex * 10;
			drawsLeft = 0;
			// wrapTile is drawn from 0 to 3, one value per group, counting the pair-and-set part
			// passed to generateHand as the fourth.
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			// Only the group whose index matches wrapTile starts open.
			this.fillSequence(hand, fillPos, suitBase + 1, TextUtil.randomInt(0, 100) > meldChance, startOpen,
					fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, suitBase + 4, TextUtil.randomInt(0, 100) > meldChance, startOpen,
					fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, suitBase + 7, TextUtil.randomInt(0, 100) > meldChance, startOpen,
					fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			pairAndSet = this.generateHand(meldChance, 2, startOpen);
			TextUtil.copyRange(hand, fillPos, pairAndSet, 0, 6);
			break;
		case 1601:
			TextUtil.randomInt(0, 2);
			suitBase = suitIndex * 10;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			// suitBase * 10 % 30 + 10 moves into another suit: with suitIndex 1 the runs start at
			// 21, 27, 31 and 37, and the pair is 15.
			this.fillSequence(hand, fillPos, suitBase * 10 % 30 + 10 + 1, TextUtil.randomInt(0, 100) > meldChance,
					startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, suitBase * 10 % 30 + 10 + 7, TextUtil.randomInt(0, 100) > meldChance,
					startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, (suitBase + 1) * 10 % 30 + 10 + 1,
					TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, (suitBase + 1) * 10 % 30 + 10 + 7,
					TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			this.fillPairFrom(hand, fillPos, new int[] { (suitBase + 2) * 10 % 30 + 10 + 5 });
			break;
		case 1603:
			// A pair from the three fives, then four sets that are runs starting at rank 3 to 5 or
			// pungs of a five; a failed placement repeats the same group index.
			int[] fives = { 15, 25, 35 };
			bigScenarioIndex = 0;
			fillPairFrom(hand, fillPos, fives);
			fillPos += 2;
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			for (int idx = 0; idx < 4; ++idx) {
				startOpen = TextUtil.matches(wrapTile, idx);
				if (TextUtil.randomInt(0, 100) < 50) {
					if (fillSequence(hand, fillPos,
							TextUtil.randomInt(1, 3) * 10 + TextUtil.randomInt(3, 5), TextUtil.randomInt(0, 100) > meldChance, startOpen,
							fixPosition)) {
						fillPos += 3;
					} else {
						--idx;
					}
				} else {
					if (fillPung(hand, fillPos, fives[TextUtil.randomInt(0, fives.length - 1)],
							TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
						fillPos += 3;
					} else {
						--idx;
					}
				}
			}
			break;
		case 1602:
			// Three runs in one suit rising by step, which is 1 or 2; the start rank is capped at
			// 5 or 3 so the last run ends at rank 9 or lower. Example: step 2 and start 13 give
			// runs 13, 15, 17.
			int step = TextUtil.randomInt(1, 2);
			if (step == 1) {
				bigScenarioIndex = TextUtil.randomInt(1, 5);
			} else {
				bigScenarioIndex = TextUtil.randomInt(1, 3);
			}
			int baseTile = suitIndex * 10 + bigScenarioIndex;
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile + 1 * step, TextUtil.randomInt(0, 100) > meldChance,
					startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile + 2 * step, TextUtil.randomInt(0, 100) > meldChance,
					startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			pairAndSet = this.generateHand(meldChance, 2, startOpen);
			TextUtil.copyRange(hand, fillPos, pairAndSet, 0, 6);
			break;
		case 1604:
			// Pungs rising one rank while moving up a suit: base 13 gives 13, 24 and 35.
			baseTile = 10 + TextUtil.randomInt(1, 7);
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			++baseTile;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, baseTile + 1 * 10, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			++baseTile;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, baseTile + 2 * 10, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			++baseTile;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			pairAndSet = this.generateHand(meldChance, 2, startOpen);
			TextUtil.copyRange(hand, fillPos, pairAndSet, 0, 6);
			break;
		case 2400:
			this.skipRemove = true;
			this.specialDraw = true;
			// Seven random pairs fill slots 0 to 13.
			int pairsLeft = 7;
			while (pairsLeft > 0) {
				int guess = MahjongHand.allTileKinds[TextUtil.randomInt(0, 33)];
				if (MahjongHand.hasTilesOfKind(guess, 2)) {
					hand[fillPos] = guess;
					hand[fillPos + 1] = guess;
					MahjongHand.removeAllFromWall(new int[] { guess, guess }, 2);
					--pairsLeft;
					fillPos += 2;
				}
			}
			// take tiles back out of the hand and return them to the wall
			wrapTile = MahjongHand.takeTile(hand, TextUtil.randomInt(0, 13));
			this.singleTiles[this.singleCount] = wrapTile;
			++this.singleCount;
			// The taken tile goes back as the next wall entry, stored times ten, before the rest
			// of the wall is shuffled.
			--MahjongHand.wallPos;
			MahjongHand.wall[MahjongHand.wallPos] = wrapTile * 10;
			MahjongHand.shuffleRemainingWall();
			TextUtil.sort(hand);
			TextUtil.sort(hand);
			// drawsLeft more tiles, each one not already in singleTiles, are moved from slots 0 to
			// 12 back to the wall.
			while (drawsLeft > 0) {
				fillPos = TextUtil.randomInt(0, 12);
				wrapTile = hand[fillPos];
				if (wrapTile != 50 && !MahjongHand.containsFrom(this.singleTiles, 0, wrapTile)) {
					MahjongHand.takeTile(hand, fillPos);
					this.singleTiles[this.singleCount] = wrapTile;
					++this.singleCount;
					--drawsLeft;
					--MahjongHand.wallPos;
					MahjongHand.wall[MahjongHand.wallPos] = wrapTile * 10;
				}
				TextUtil.sort(hand);
			}
			MahjongHand.shuffleRemainingWall();
			// Draws then fill slots from 12 down; a draw that matches a recorded single cancels
			// it, else it is recorded.
			for (int idx = 0; idx < drawCount; ++idx) {
				hand[12 - idx] = MahjongHand.wall[MahjongHand.wallPos] / 10;
				wrapTile = MahjongHand.wall[MahjongHand.wallPos] / 10;
				if (MahjongHand.containsFrom(this.singleTiles, 0, wrapTile) && this.singleCount > 0) {
					MahjongHand.removeTiles(this.singleTiles, 0, wrapTile, 1);
					TextUtil.sort(this.singleTiles);
					--this.singleCount;
				} else {
					this.singleTiles[this.singleCount] = wrapTile;
					++this.singleCount;
				}
				++MahjongHand.wallPos;
			}
			break;
		case 2404:
			// Three identical runs from one start, then a pair and a set.
			baseTile = suitIndex * 10 + TextUtil.randomInt(1, 7);
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			pairAndSet = this.generateHand(meldChance, 2, startOpen);
			TextUtil.copyRange(hand, fillPos, pairAndSet, 0, 6);
			break;
		case 2401:
			this.skipRemove = true;
			// Knitted pattern with honors, but only slots 0 to 8 lose tiles, so the honors copied
			// afterwards at index 9 stay whole.
			bigScenarioIndex = TextUtil.randomInt(0, 5);
			TextUtil.copy(hand, MahjongHand.knittedPatterns[bigScenarioIndex],
					MahjongHand.knittedPatterns[bigScenarioIndex].length);
			drawsLeft += 3;
			while (drawsLeft > 0) {
				wrapTile = MahjongHand.takeTile(hand, TextUtil.randomInt(0, 8));
				if (wrapTile != 50) {
					this.fixedTiles[this.fixedCount] = wrapTile;
					++this.fixedCount;
					--drawsLeft;
				}
			}
			TextUtil.copyRange(hand, 9, new int[] { 41, 42, 43, 44, 45, 46, 47 }, 0, 7);
			TextUtil.sort(hand);
			MahjongHand.removeAllFromWall(hand, 13 - drawCount);
			for (int idx = 0; idx < drawCount; ++idx) {
				hand[12 - idx] = MahjongHand.wall[MahjongHand.wallPos] / 10;
				wrapTile = MahjongHand.wall[MahjongHand.wallPos] / 10;
				if (MahjongHand.containsFrom(this.fixedTiles, 0, wrapTile)) {
					MahjongHand.removeTiles(this.fixedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.fixedTiles);
					--this.fixedCount;
				}
				if (MahjongHand.containsFrom(this.lockedTiles, 0, wrapTile) && this.lockedCount > 0) {
					MahjongHand.removeTiles(this.lockedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.lockedTiles);
					--this.lockedCount;
				} else {
					this.singleTiles[this.singleCount] = wrapTile;
					++this.singleCount;
				}
				++MahjongHand.wallPos;
			}
			break;
		case 2402:
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			// Four pungs of even-rank tiles, then a pair from what remains. A used pool entry
			// becomes 50 and sorts to the end, so the pick range shrinks by one per group: after
			// one pung, picks come from indices 0 to 9.
			int[] pool = { 12, 14, 16, 18, 22, 24, 26, 28, 34, 36, 38 };
			for (group = 0; group < 4; ++group) {
				startOpen = TextUtil.matches(wrapTile, group);
				int placeIdx = TextUtil.randomInt(0, pool.length - 1 - group);
				if (this.fillPung(hand, fillPos, pool[placeIdx], TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
					fillPos += 3;
					pool[placeIdx] = 50;
					TextUtil.sort(pool);
				} else {
					--group;
				}
			}
			fillPairFrom(hand, fillPos, pool);
			break;
		case 2403:
			// One suit: four sets, each a run starting at rank 1 to 7 or a pung of rank 1 to 9,
			// then a pair from that suit.
			baseTile = suitIndex * 10;
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			for (int idx = 0; idx < 4; ++idx) {
				startOpen = TextUtil.matches(wrapTile, idx);
				if (TextUtil.randomInt(0, 100) < 50) {
					if (this.fillSequence(hand, fillPos, baseTile + TextUtil.randomInt(1, 7),
							TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition)) {
						fillPos += 3;
					} else {
						--idx;
					}
				} else {
					if (this.fillPung(hand, fillPos, baseTile + TextUtil.randomInt(1, 9),
							TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
						fillPos += 3;
					} else {
						--idx;
					}
				}
			}
			fillPairFrom(hand, fillPos,
					new int[] { baseTile + 1, baseTile + 2, baseTile + 3, baseTile + 4, baseTile + 5, baseTile + 6,
							baseTile + 7, baseTile + 8, baseTile + 9 });
			break;
		case 2406:
			// Ranks 7 to 9 only: a run starts at rank 7 of a random suit on a roll under 30, else
			// a pung from pool; the pair also comes from pool.
			pool = new int[] { 17, 18, 19, 27, 28, 29, 37, 38, 39 };
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			for (int count = 0; count < 4; ++count) {
				startOpen = TextUtil.matches(wrapTile, count);
				if (TextUtil.randomInt(0, 100) < 30) {
					if (this.fillSequence(hand, fillPos, 7 + TextUtil.randomInt(1, 3) * 10,
							TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition)) {
						fillPos += 3;
					} else {
						--count;
					}
				} else {
					if (this.fillPung(hand, fillPos, pool[TextUtil.randomInt(0, pool.length - 1)],
							TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
						fillPos += 3;
					} else {
						--count;
					}
				}
			}
			fillPairFrom(hand, fillPos, pool);
			break;
		case 2407:
			// Ranks 4 to 6 only, built the same way.
			pool = new int[] { 14, 15, 16, 24, 25, 26, 34, 35, 36 };
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			for (int idx = 0; idx < 4; ++idx) {
				startOpen = TextUtil.matches(wrapTile, idx);
				if (TextUtil.randomInt(0, 100) < 30) {
					if (this.fillSequence(hand, fillPos, 4 + TextUtil.randomInt(1, 3) * 10,
							TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition)) {
						fillPos += 3;
					} else {
						--idx;
					}
				} else {
					if (this.fillPung(hand, fillPos, pool[TextUtil.randomInt(0, pool.length - 1)],
							TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
						fillPos += 3;
					} else {
						--idx;
					}
				}
			}
			fillPairFrom(hand, fillPos, pool);
			break;
		case 2408:
			// Ranks 1 to 3 only, built the same way.
			pool = new int[] { 11, 12, 13, 21, 22, 23, 31, 32, 33 };
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			for (int idx = 0; idx < 4; ++idx) {
				startOpen = TextUtil.matches(wrapTile, idx);
				if (TextUtil.randomInt(0, 100) < 30) {
					if (this.fillSequence(hand, fillPos, 1 + TextUtil.randomInt(1, 3) * 10,
							TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition)) {
						fillPos += 3;
					} else {
						--idx;
					}
				} else {
					if (this.fillPung(hand, fillPos, pool[TextUtil.randomInt(0, pool.length - 1)],
							TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
						fillPos += 3;
					} else {
						--idx;
					}
				}
			}
			fillPairFrom(hand, fillPos, pool);
			break;
		case 2405:
			// Three pungs of one suit rising by one rank, then a pair and a set; a start rank of 1
			// to 7 keeps the top pung at rank 9 or lower.
			baseTile = suitIndex * 10 + TextUtil.randomInt(1, 7);
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, baseTile + 1, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, baseTile + 2, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			pairAndSet = generateHand(meldChance, 2, startOpen);
			TextUtil.copyRange(hand, fillPos, pairAndSet, 0, 6);
			break;
		case 3200:
			// Four runs rising by step; step 2 fixes the start at rank 1, giving runs 1, 3, 5, 7,
			// and step 1 allows ranks 1 to 4, so the top run ends at rank 9 or lower.
			step = TextUtil.randomInt(1, 2);
			if (step == 1) {
				bigScenarioIndex = TextUtil.randomInt(1, 4);
			} else {
				bigScenarioIndex = 1;
			}
			baseTile = suitIndex * 10 + bigScenarioIndex;
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile + 1 * step, TextUtil.randomInt(0, 100) > meldChance, startOpen,
					fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile + 2 * step, TextUtil.randomInt(0, 100) > meldChance, startOpen,
					fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile + 3 * step, TextUtil.randomInt(0, 100) > meldChance, startOpen,
					fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPairFrom(hand, fillPos, MahjongHand.allTileKinds);
			break;
		case 3201:
			bigScenarioIndex = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			// Four terminal or honor pungs without repeats, then a pair from the remaining pool.
			pool = new int[] { 11, 19, 21, 29, 31, 39, 41, 42, 43, 44, 45, 46, 47 };
			for (group = 0; group < 4; ++group) {
				startOpen = TextUtil.matches(wrapTile, group);
				int placeIdx = TextUtil.randomInt(0, pool.length - 1 - group);
				if (this.fillPung(hand, fillPos, pool[placeIdx], TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
					fillPos += 3;
					pool[placeIdx] = 50;
					TextUtil.sort(pool);
				} else {
					--group;
				}
			}
			fillPairFrom(hand, fillPos, pool);
			break;
		case 4800:
			// Four identical runs, and a pair from any kind other than the run's three tiles.
			baseTile = suitIndex * 10 + TextUtil.randomInt(1, 7);
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillSequence(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			this.fillPair(hand, fillPos, new int[] { baseTile, baseTile + 1, baseTile + 2 }, false);
			break;
		case 4801:
			// Four pungs rising one rank each; a start of 1 to 6 keeps the fourth at rank 9 or
			// lower. protectedPair is the start again, so the pair avoids all four pung tiles.
			baseTile = suitIndex * 10 + TextUtil.randomInt(1, 6);
			drawsLeft = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			++baseTile;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			++baseTile;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			++baseTile;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, baseTile, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			int protectedPair = baseTile - 3;
			this.fillPair(hand, fillPos,
					new int[] { protectedPair, protectedPair + 1, protectedPair + 2, protectedPair + 3 }, true);
			break;
		case 6400:
			bigScenarioIndex = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			// Four different terminal pungs, then a pair from the two terminals left.
			pool = new int[] { 11, 19, 21, 29, 31, 39 };
			for (group = 0; group < 4; ++group) {
				startOpen = TextUtil.matches(wrapTile, group);
				int placeIdx = TextUtil.randomInt(0, pool.length - 1 - group);
				if (this.fillPung(hand, fillPos, pool[placeIdx], TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
					fillPos += 3;
					pool[placeIdx] = 50;
					TextUtil.sort(pool);
				} else {
					--group;
				}
			}
			fillPairFrom(hand, fillPos, pool);
			break;
		case 6401:
			bigScenarioIndex = 0;
			// Pungs of 45, 46 and 47, then a pair and a set; wrapTile ranges 0 to 2 here, so one
			// of the three pungs is the group that starts open.
			wrapTile = TextUtil.randomInt(0, 2);
			drawsLeft = 0;
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 45, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 45 + 1, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 45 + 2, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			pairAndSet = generateHand(meldChance, 2, startOpen);
			TextUtil.copyRange(hand, fillPos, pairAndSet, 0, 6);
			break;
		case 6402:
			bigScenarioIndex = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			// Pungs of 41 to 44 and a pair outside them.
			this.fillPung(hand, fillPos, 41, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 41 + 1, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 41 + 2, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 41 + 3, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			fillPair(hand, fillPos, new int[] { 41, 42, 43, 44 }, false);
			break;
		case 6403:
			bigScenarioIndex = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			// Four different honor pungs, then a pair from the three honors left.
			pool = new int[] { 41, 42, 43, 44, 45, 46, 47 };
			for (group = 0; group < 4; ++group) {
				startOpen = TextUtil.matches(wrapTile, group);
				int placeIdx = TextUtil.randomInt(0, pool.length - 1 - group);
				if (this.fillPung(hand, fillPos, pool[placeIdx], TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
					fillPos += 3;
					pool[placeIdx] = 50;
					TextUtil.sort(pool);
				} else {
					--group;
				}
			}
			fillPairFrom(hand, fillPos, pool);
			break;
		case 6404:
			bigScenarioIndex = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			group = 0;
			for (int count = 0; count < 4; ++count) {
				startOpen = TextUtil.matches(wrapTile, count);
				// Four pungs of any kind, then a pair from greenTiles.
				if (this.fillPung(hand, fillPos, MahjongHand.allTileKinds[TextUtil.randomInt(0, MahjongHand.allTileKinds.length - 1)],
						TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
					fillPos += 3;
				} else {
					--count;
				}
			}
			fillPairFrom(hand, fillPos, MahjongHand.greenTiles);
			break;
		case 6405:
			bigScenarioIndex = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			// Runs at rank 1 twice and rank 7 twice in one suit, with a pair of rank 5; drawsLeft
			// is reused as the group counter here.
			baseTile = suitIndex * 10;
			startOpen = TextUtil.matches(wrapTile, drawsLeft);
			++drawsLeft;
			this.fillSequence(hand, fillPos, baseTile + 1, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, drawsLeft);
			++drawsLeft;
			this.fillSequence(hand, fillPos, baseTile + 1, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, drawsLeft);
			++drawsLeft;
			this.fillSequence(hand, fillPos, baseTile + 7, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, drawsLeft);
			++drawsLeft;
			this.fillSequence(hand, fillPos, baseTile + 7, TextUtil.randomInt(0, 100) > meldChance, startOpen, fixPosition);
			fillPos += 3;
			fillPairFrom(hand, fillPos,
					new int[] { baseTile + 5 });
			break;
		case 8800:
			bigScenarioIndex = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			// The same tiles as case 6402, but fillPair records 48 in pairTiles.
			this.fillPung(hand, fillPos, 41, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 41 + 1, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 41 + 2, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 41 + 3, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			fillPair(hand, fillPos, new int[] { 41, 42, 43, 44 }, true);
			break;
		case 8801:
			bigScenarioIndex = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			group = 0;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			// Pungs of 45 to 47, then a pair and a set.
			this.fillPung(hand, fillPos, 45, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 45 + 1, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			this.fillPung(hand, fillPos, 45 + 2, TextUtil.randomInt(0, 100) > meldChance, startOpen);
			fillPos += 3;
			startOpen = TextUtil.matches(wrapTile, group);
			++group;
			pairAndSet = generateHand(meldChance, 2, startOpen);
			TextUtil.copyRange(hand, fillPos, pairAndSet, 0, 6);
			break;
		case 8802:
			bigScenarioIndex = 0;
			wrapTile = TextUtil.randomInt(0, 3);
			drawsLeft = 0;
			group = 0;
			for (int idx = 0; idx < 4; ++idx) {
				startOpen = TextUtil.matches(wrapTile, idx);
				// Runs start only at 32, covering 32, 33, 34; pungs and the pair come from
				// greenTiles.
				if (TextUtil.randomInt(0, 100) < 20) {
					if (this.fillSequence(hand, fillPos, 32, TextUtil.randomInt(0, 100) > meldChance, startOpen,
							fixPosition)) {
						fillPos += 3;
					} else {
						--idx;
					}
				} else {
					if (this.fillPung(hand, fillPos,
							MahjongHand.greenTiles[TextUtil.randomInt(0, MahjongHand.greenTiles.length - 1)],
							TextUtil.randomInt(0, 100) > meldChance, startOpen)) {
						fillPos += 3;
					} else {
						--idx;
					}
				}
			}
			fillPairFrom(hand, fillPos, MahjongHand.greenTiles);
			break;
		case 8803:
			this.skipRemove = true;
			int[] shiftedNines = new int[13];
			// nineGatesPattern shifted into the chosen suit, 13 slots.
			for (bigScenarioIndex = 0; bigScenarioIndex < shiftedNines.length; ++bigScenarioIndex) {
				shiftedNines[bigScenarioIndex] = MahjongHand.nineGatesPattern[bigScenarioIndex] + suitIndex * 10;
			}
			TextUtil.copy(hand, shiftedNines, 13);
			while (drawsLeft > 0) {
				// Only a tile that passes the check is taken, so a second copy of a taken tile stays.
				int takeAt = TextUtil.randomInt(0, 12);
				wrapTile = hand[takeAt];
				if (wrapTile != 50 && !MahjongHand.containsFrom(this.fixedTiles, 0, wrapTile)) {
					MahjongHand.takeTile(hand, takeAt);
					this.fixedTiles[this.fixedCount] = wrapTile;
					++this.fixedCount;
					--drawsLeft;
				}
				TextUtil.sort(hand);
			}
			// lockedTiles holds the full pattern but lockedCount is 1, so only one draw can be
			// matched against it.
			TextUtil.copy(this.lockedTiles, shiftedNines, 13);
			this.lockedCount = 1;
			MahjongHand.removeAllFromWall(hand, 13 - drawCount);
			MahjongHand.shuffleRemainingWall();
			for (int idx = 0; idx < drawCount; ++idx) {
				hand[12 - idx] = MahjongHand.wall[MahjongHand.wallPos] / 10;
				wrapTile = MahjongHand.wall[MahjongHand.wallPos] / 10;
				if (MahjongHand.containsFrom(this.fixedTiles, 0, wrapTile)) {
					MahjongHand.removeTiles(this.fixedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.fixedTiles);
					--this.fixedCount;
				} else if (MahjongHand.containsFrom(this.lockedTiles, 0, wrapTile) && this.lockedCount > 0) {
					MahjongHand.removeTiles(this.lockedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.lockedTiles);
					--this.lockedCount;
				} else {
					this.singleTiles[this.singleCount] = wrapTile;
					++this.singleCount;
				}
				++MahjongHand.wallPos;
			}
			break;
		case 8804:
			this.skipRemove = true;
			bigScenarioIndex = TextUtil.randomInt(1, 3);
			// idx rises by two per round, so seven rounds write seven pairs rising one rank each:
			// start 2 in suit 1 gives 12, 12 through 18, 18.
			for (int idx = 0; idx < 14; ++idx) {
				hand[idx] = bigScenarioIndex + suitIndex * 10;
				++idx;
				hand[idx] = bigScenarioIndex + suitIndex * 10;
				++bigScenarioIndex;
			}
			// One tile is always taken, then drawsLeft more that are not already in fixedTiles.
			wrapTile = MahjongHand.takeTile(hand, TextUtil.randomInt(0, 13));
			this.fixedTiles[this.fixedCount] = wrapTile;
			++this.fixedCount;
			TextUtil.sort(hand);
			while (drawsLeft > 0) {
				int takeAt = TextUtil.randomInt(0, 12);
				wrapTile = hand[takeAt];
				if (wrapTile != 50 && !MahjongHand.containsFrom(this.fixedTiles, 0, wrapTile)) {
					MahjongHand.takeTile(hand, takeAt);
					this.fixedTiles[this.fixedCount] = wrapTile;
					++this.fixedCount;
					--drawsLeft;
				}
				TextUtil.sort(hand);
			}
			MahjongHand.removeAllFromWall(hand, 13 - drawCount);
			MahjongHand.shuffleRemainingWall();
			for (int idx = 0; idx < drawCount; ++idx) {
				hand[12 - idx] = MahjongHand.wall[MahjongHand.wallPos] / 10;
				wrapTile = MahjongHand.wall[MahjongHand.wallPos] / 10;
				if (MahjongHand.containsFrom(this.fixedTiles, 0, wrapTile)) {
					MahjongHand.removeTiles(this.fixedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.fixedTiles);
					--this.fixedCount;
				} else if (MahjongHand.containsFrom(this.lockedTiles, 0, wrapTile) && this.lockedCount > 0) {
					MahjongHand.removeTiles(this.lockedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.lockedTiles);
					--this.lockedCount;
				} else {
					this.singleTiles[this.singleCount] = wrapTile;
					++this.singleCount;
				}
				++MahjongHand.wallPos;
			}
			break;
		case 8805:
			this.skipRemove = true;
			// thirteenOrphanTiles fills slots 0 to 12, and drawsLeft tiles not already in
			// fixedTiles are taken out.
			TextUtil.copy(hand, MahjongHand.thirteenOrphanTiles, 13);
			for (; drawsLeft > 0;) {
				wrapTile = MahjongHand.takeTile(hand, TextUtil.randomInt(0, 12));
				if (wrapTile != 50 && !MahjongHand.containsFrom(this.fixedTiles, 0, wrapTile)) {
					this.fixedTiles[this.fixedCount] = wrapTile;
					++this.fixedCount;
					--drawsLeft;
				}
				TextUtil.sort(hand);
			}
			TextUtil.copy(this.lockedTiles, MahjongHand.thirteenOrphanTiles, 13);
			this.lockedCount = 1;
			MahjongHand.removeAllFromWall(hand, 13 - drawCount);
			MahjongHand.shuffleRemainingWall();
			for (int idx = 0; idx < drawCount; ++idx) {
				hand[12 - idx] = MahjongHand.wall[MahjongHand.wallPos] / 10;
				wrapTile = MahjongHand.wall[MahjongHand.wallPos] / 10;
				if (MahjongHand.containsFrom(this.fixedTiles, 0, wrapTile)) {
					MahjongHand.removeTiles(this.fixedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.fixedTiles);
					--this.fixedCount;
				} else if (MahjongHand.containsFrom(this.lockedTiles, 0, wrapTile) && this.lockedCount > 0) {
					MahjongHand.removeTiles(this.lockedTiles, 0, wrapTile, 1);
					TextUtil.sort(this.lockedTiles);
					--this.lockedCount;
				} else {
					this.singleTiles[this.singleCount] = wrapTile;
					++this.singleCount;
				}
				++MahjongHand.wallPos;
			}
			TextUtil.sort(hand);
			break;
		default:
			break;
		}
		// Cases that set skipRemove keep their pick lists as the draw loops left them.
		if (!this.skipRemove) {
			this.cleanSingles();
		}
		TextUtil.sort(hand);
		// The array replaces handTiles outright; handPos and the meld counts are not changed here.
		this.handTiles = hand;
	}
}
