/**
 * Holds the shared state of a mahjong table (a shuffled wall, drawn tiles and a discard pile) and
 * the helpers that search, count and blank tile arrays and test hands for a win. Hand tiles are
 * two-digit kind codes: 11–19, 21–29 and 31–39 for the three suits and 41–47 for honours, with 50
 * marking an emptied slot. Wall entries add a copy digit. shuffleDeck resets the game arrays and
 * builds the deck, and drawTile and the removeFromWall methods move tiles in front of wallPos. The
 * win tests turn a hand into per-kind counts in tileCounts and strip melds from them recursively,
 * sharing the static pairUsed flag.
 */
public class MahjongHand {

	public static int[] discardPile; // 弃牌堆
	public static int discardCount=0; // 弃牌堆的数量
	/**
	 * Each entry is kind*10+copy, so wall[i]/10 gives the tile kind; for example 474 is copy 4 of
	 * kind 47.
	 */
	public static int[] wall; // 牌墙
	public static int[] drawnTiles; // 摸牌
	public static int drawnCount; // 摸牌的数量
	/**
	 * Entries before this index have been taken; the remove methods swap a taken entry to this
	 * index and advance it, and shuffles and searches of the wall start here.
	 */
	public static int wallPos=0; // 已摸牌数, 剩余牌数
	public static int totalTiles=135; // 总牌数和剩余牌数
	
	//判定胡牌用
	public static int[] tileCounts=new int[40];
	/**
	 * Both recursive win checks use this to allow at most one pair per split, and countTileKinds
	 * resets it, so a count must come before each check; tileCounts above is indexed by tile code
	 * minus 10.
	 */
	public static boolean pairUsed=false;
	
	/**
	 * 十三幺
	 */
	public static final int[] thirteenOrphanTiles={11,19,21,29,31,39,41,42,43,44,45,46,47};
	
	/**
	 * The 1 and the 9 of each suit.
	 */
	public static final int[] terminalTiles={11,19,21,29,31,39};
	public static final int[] reversibleTiles={21,22,23,24,25,28,29,32,34,35,38,39,47};
	public static final int[] greenTiles={32,33,34,36,38,46};
	/**
	 * Ranks only, with no suit digit: three 1s, 2 through 8 once each, and three 9s.
	 */
	public static final int[] nineGatesPattern={1,1,1,2,3,4,5,6,7,8,9,9,9};
	/**
	 * Each row spreads the rank groups 1-4-7, 2-5-8 and 3-6-9 over the three suits, and the six
	 * rows are the six ways to assign those groups; row 0, for example, puts 1-4-7 in the first
	 * suit.
	 */
	public static final int[][] knittedPatterns={{11,14,17,22,25,28,33,36,39},{12,15,18,21,24,27,33,36,39},
			{13,16,19,21,24,27,32,35,38},{12,15,18,23,26,29,31,34,37},{13,16,19,22,25,28,31,34,37},
			{11,14,17,23,26,29,32,35,38}};
	public static final String[] handNamesFirst={"大四喜","大三元","绿一色","九宝莲灯","连七对","十三幺"};
	public static final String[] handNamesSecond={"清幺九","小三元","小四喜","字一色","四暗刻",
			"一色双龙会","一色四同顺","一色四节高","一色四步高","混幺九"};
	public static final String[] handNamesThird={"七对","全双刻","清一色","一色三同顺","一色三节高",
	        "全大","全中","全小","清龙","三色双龙会","一色三步高","全带五","三同刻"};
	public static final int[][] fanCodeRules={{8800,8802,6400},{8801,8802,6400},{8802,6400,6403},{8803,8803},{8804,8804}
	,{8805,8802,6400,6403,8805},{6400,8802,6403,6404},{6401},{6402,8802,6400},{6403,8802,6400},{6404,8802},{6405,6403},
	{4800,6400,6403,4800},{4801,6400,6403,4801},{3200,6400,6403,3200},{3201,6403,3201},{2400,2400},{2401,6400,6403,2401},
	{2402,6400,6403,2402},{2403,6403,2403},{2404,6403,2404},{2405,6403,2405},{2406,6400,6403,2406},{2407,6400,6403,2407},
	{2408,6400,6403,2408},{1600,6403,2408},{1601,6403},{1602,6403,1602},{1603,6400,6403},{1604,6403,1604}};
	public static final int[] codeList={8800,8801,8803,8804,8805,6401,6402,6404,4800,4801,3200,3201,2400,
		2401,2402,2403,2404,2405,2406,2407,2408,1600,1602,1603,1604};
	/**
	 * 所有种类的牌
	 */
	public static final int[] allTileKinds={11,12,13,14,15,16,17,18,19,21,22,23,24,25,26,27,28,29,31,32,33,
		34,35,36,37,38,39,41,42,43,44,45,46,47};
	/**
	 * Three copies each of kinds 45, 46 and 47.
	 */
	public static final int[] dragonTriplets={45,45,45,46,46,46,47,47,47};
	/**
	 * Four flags, all set back to true by shuffleDeck.
	 */
	public static boolean[] seatFlags=new boolean[4];

	/**
	 * 显示坐标用的
	 */
	public static int[] getDisplayOffset(int place, int handSide) {
		// place is read as a row digit followed by a column digit, and handSide picks the cell
		// size; for example place 23 on side 0 gives (2*16, 1*28) = (32, 28). Any other side
		// prints a message and leaves both sizes at 0.
		int width=0, height=0;
		if(handSide==0){
			width=16;
			height=28;
		}else if(handSide==1){
			width=12;
			height=19;
		}else if(handSide==2){
			width=19;
			height=31;
		}else System.out.println("输入参数错误");
		int[] result=new int[2];
		int y=place/10, x=place%10;
		result[0]=(x-1)*width;
		result[1]=(y-1)*height;
		// A row outside 1–4 or a column of 0 falls back to place 48. The recursion ends because 48
		// is valid, giving (7*width, 3*height).
		if(y<1 || y>4 || x==0) return getDisplayOffset(48,handSide);
		return result;
	}
	
	/**
	 * 对所有种类牌洗牌
	 */
	public static int[] shuffleDeck() {
		// Resets the discard and drawn arrays, their counts and the seat flags, then builds 136
		// entries and swaps each one with a random position. wallPos goes back to 0, but the deck
		// is only returned and wall is not assigned here.
		int[] deck=new int[136];
		discardPile=new int[100];
		discardCount=0;
		drawnTiles=new int[135];
		drawnCount=0;
		TextUtil.fill(seatFlags,true);
		for (int i=0; i<deck.length; i++){
			// Four entries per kind: i=0 gives 111, i=35 gives 194, i=36 gives 211 and i=135 gives
			// 474. The 136/4 = 34 kinds stop honours at 47.
			deck[i] = (i/4/9+1)*100 + (i/4%9+1)*10 + (i%4+1);
		}
		for (int i=0; i<deck.length; i++){
			int r=TextUtil.randomInt(0,deck.length-1);
			int t=deck[i]; deck[i]=deck[r]; deck[r]=t;
		}
		wallPos=0;
		return deck;
	}
	
	public static void shuffleRemainingWall() {
		// Only entries from wallPos on are shuffled, so taken tiles stay at the front.
		for (int i=wallPos; i<wall.length; i++){
			int r=TextUtil.randomInt(wallPos,wall.length-1);
			int t=wall[i]; wall[i]=wall[r]; wall[r]=t;
		}
	}
	
	public static boolean canAddTile(int tile, int[] hand){
		int sum=0;
		for(int i=0; i<hand.length; i++) if(hand[i]==tile) sum++;
		// Returns false only when the hand already holds four or more of this tile.
		if(sum>3) return false; else return true;
	}
	
	public static int takeTile(int[] tiles, int at){
		int tile=tiles[at];
		// 50 marks the slot empty: countTileKinds skips it, and the contains helpers treat wanted
		// values of 49 or more as found.
		tiles[at]=50;
		return tile;
	}
	
	public static void removeTiles(int[] tiles, int i, int tile, int count) {
		// Blanks at most count matches, searching from index i onward.
		for(; i<tiles.length && count>0; i++){
			if(tiles[i]==tile) { tiles[i]=50; count--; }
		}
	}
	
	public static void insertGap(int[] tiles, int begin, int length){
		// Shifts elements right by length from begin and drops the last length ones. Slots begin
		// to begin+length-1 keep their old values until they are overwritten, for example by
		// fillRange or copyInto; {1,2,3,4} with begin 1 and length 1 becomes {1,2,2,3}.
		for(int i=tiles.length-1; i>=begin+length; i--){
			tiles[i]=tiles[i-length];
		}
	}
	
	public static void fillRange(int[] tiles, int start, int value, int length){
		for(int i=start; i<start+length; i++) tiles[i]=value;
	}
	
	public static void copyInto(int[] tiles, int from, int[] src){
		for(int i=0; i<src.length; i++){
			tiles[from+i]=src[i];
		}
	}
	
	/**
	 * 摸牌。
	 * @return 摸的牌的编码
	 */
	public static int drawTile(){
		int tile;
		// A random remaining entry picks the kind, so each kind is weighted by its copies left.
		// removeFromWall then takes the first entry of that kind at or after wallPos, which may be
		// a different copy than the one picked.
		tile=wall[TextUtil.randomInt(wallPos,135)]/10;
		removeFromWall(tile);
		return tile;
	}
	
	public static boolean containsFrom(int[] tiles, int start, int tile){
		for(int i=start; i<tiles.length; i++){
			if(tiles[i]==tile) return true;
		}
		return false;
	}

	public static boolean containsInRange(int tile, int[] tiles, int start, int length){
		for(int i=start; i<start+length; i++){
			if(tiles[i]==tile) return true;
		}
		return false;
	}
	
	public static boolean hasTilesOfKind(int kind, int times){
		for(int z=wallPos; z<wall.length; z++){
			// Counts the remaining copies of the kind. If times starts at 0 or less, the result is
			// true whenever at least one entry is left.
			if(wall[z]/10==kind) times--;
			if(times<=0) return true;
		}
		return false;
	}
	
	public static boolean hasCountFrom(int[] tiles, int start, int tile, int times){
		for(int i=start; i<tiles.length; i++){
			if(tiles[i]==tile) times--;
			if(times<=0) return true;
		}
		return false;
	}
	
	public static boolean hasCountInRange(int[] tiles, int start, int length, int tile, int times){
		for(int i=start; i<start+length; i++){
			if(tiles[i]==tile) times--;
			if(times<=0) return true;
		}
		return false;
	}
	
	/**
	 * 测试给定手牌是否能吃某张牌
	 * tile为要测试吃的牌
	 */
	public static boolean canFormSequence(int[] tiles, int start, int tile) {
		// Honours (41 and up) never form runs.
		if(tile>40) return false;
		// A run that would cross a suit fails because no tile is coded 10, 20, 30 or 40; for tile
		// 19 the last two tests both need 20.
		if(containsFrom(tiles,start,tile-2)&&containsFrom(tiles,start,tile-1)) return true;
		if(containsFrom(tiles,start,tile-1)&&containsFrom(tiles,start,tile+1)) return true;
		if(containsFrom(tiles,start,tile+1)&&containsFrom(tiles,start,tile+2)) return true;
		return false;
	}
	
	
	/**
	 * Index 0 means tile-2 and tile-1 are held, index 1 means tile-1 and tile+1 are held, and
	 * index 2 means tile+1 and tile+2 are held.
	 */
	public static boolean[] sequenceFlags(int[] tiles, int start, int tile) {
		boolean[] chiNum=new boolean[3];
		if(tile>40) return chiNum;
		// 测试给定手牌能吃哪些牌：
		//0、1、2为吃一、吃二、吃三
		//tile为要测试吃的牌
		chiNum[0]=false;
		if(containsFrom(tiles,start,tile-2)&&containsFrom(tiles,start,tile-1)){
			// Prints a trace line to the console each time a flag is set.
			System.out.println("chiNum[0] = true");
			chiNum[0]=true;
		}
		chiNum[1]=false;
		if(containsFrom(tiles,start,tile-1)&&containsFrom(tiles,start,tile+1)){
			System.out.println("chiNum[1] = true");
			chiNum[1]=true;
		}
		chiNum[2]=false;
		if(containsFrom(tiles,start,tile+1)&&containsFrom(tiles,start,tile+2)){
			System.out.println("chiNum[2] = true");
			chiNum[2]=true;
		}
		return chiNum;
	}
	
	/**
	 * 
	 * tile是我们要找的牌，start是起始位置，返回值是位置p
	 * 
	 */
	public static int findTile(int[] tiles, int start, int tile) {
		int p;
		// Returns tiles.length when tile is absent.
		for(p=start; p<tiles.length && tiles[p]!=tile; p++);
		return p;
	}
	
	public static int findTileByKind(int[] tiles, int start, int kind){
		int p;
		if(kind==50){ return -1; }
		// Compares by kind (value/10), so it fits three-digit wall entries; kind 50 is refused up
		// front.
		for(p=start; p<tiles.length && tiles[p]/10!=kind; p++);
		// -1 when absent, as the removeFromWall callers check
		return p<tiles.length ? p : -1;
	}
	
	public static int countValue(int[] tiles, int begin, int value){
		int count=0;
		for(int i=begin; i<tiles.length; i++){
			if(tiles[i]==value) count++;
		}
		return count;
	}
	
	
	/**
	 * 测试给定手牌是否胡牌
	 * 开始位置为begin，主要用来判断是否能自摸
	 */
	public static boolean canWinWithCounts(int[] tiles, int begin)  {
		countTileKinds(tiles, begin);			
		return isWinningHand(tileCounts);
	}
	
	/**
	 * 统计手牌中从begin开始各种牌的数量，存入tileCounts
	 */
	public static void countTileKinds(int[] tiles, int begin) {
		// Tile 11 maps to index 1 and 47 to 37. The 50 marker (index 40) and any code outside
		// 11–47 are not counted.
		for(int i=0; i<40; ++i) tileCounts[i]=0;
		for(int i=begin; i<tiles.length; i++) 
			if (tiles[i]-10>0&&tiles[i]-10<38) 
			tileCounts[tiles[i]-10]++;
		pairUsed=false;
	}
	
	public static boolean isWinningHand(int[] counts) {
		// All counts at zero means every tile has gone into a meld or the pair.
		if (!hasAnyTile(counts)) return true; 
		// At every kind still present, this tries a triplet, then the pair, then a run, undoing
		// each attempt before the next. For 11,11,12,13,14 the pair 11 is taken first, then the
		// run 12-13-14 empties the counts and the result is true.
		for(int handKind=1; handKind<40; handKind++) {
 	//思路：从handKind = 1开始，每个牌连刻子移出、将移出的牌循环递归
			 if (counts[handKind]==0) continue;
 		if (counts[handKind]>=3) {
			counts[handKind]-=3;
			if (isWinningHand(counts)) return true;
			counts[handKind]+=3;
		}
	//至多一个雀头
		if(!pairUsed && (counts[handKind]>=2)) {
			pairUsed=true;
			counts[handKind]-=2;
			if (isWinningHand(counts)) return true;
			counts[handKind]+=2;
			pairUsed=false;
		}
	//顺子检查：从万到条循环
		if ((handKind%10!=8 && handKind%10!=9) && (counts[handKind+1] !=0) && (counts[handKind+2] !=0) && (handKind<28)) {
			counts[handKind]--;
			counts[handKind+1]--;
			counts[handKind+2]--;
			if(isWinningHand(counts)) return true;
			counts[handKind]++;
			counts[handKind+1]++;
			counts[handKind+2]++;
		}
		}
		return false;
	}
	
	public static boolean hasAnyTile(int[]counts) {
		// Index 0 is skipped, since no tile maps to it.
		for(int i=1; i<counts.length; i++) {
			if(counts[i]==0) continue;
			else return true;
		}
		return false;
	}


	/**
	 * 仿照canWinWithCounts(), 同时记录胡牌的组合
	 */
	public static boolean canWinByCounts(int[] tiles, int begin){
		countTileKinds(tiles, begin);			
		return collectWinningHand(tileCounts);
	}
	
	public static boolean collectWinningHand(int[] counts) {
		if (!hasAnyTile(counts)) return true;
		for(int i=1; i<40; ++i) {
			if(counts[i]==0) continue;
			if(counts[i]>=3) {
				counts[i]-=3;
				// Results are appended at the current concealedPungCount and concealedChowCount,
				// which are not reset here. pairTile is not cleared when backtracking, so it is only
				// meaningful if the successful split uses a pair.
				MahjongHand2.concealedPungs[MahjongHand2.concealedPungCount]=i+10; MahjongHand2.concealedPungCount++;
				if(collectWinningHand(counts)) return true; 
				counts[i]+=3; MahjongHand2.concealedPungCount--;
			}
			if(!pairUsed && (counts[i]>=2)) {
				pairUsed=true;
				counts[i]-=2;
				MahjongHand2.pairTile=i+10; 
				if(collectWinningHand(counts)) return true; 
				counts[i]+=2;
				pairUsed=false;
			}
			if((i%10!=8 && i%10!=9) && (counts[i+1] !=0) && (counts[i+2] !=0) && (i<28)) {
				counts[i]--;  counts[i+1]--;  counts[i+2]--;
				// Records the lowest tile of the run; a run at index 1 is stored as 11.
				MahjongHand2.concealedChows[MahjongHand2.concealedChowCount]=i+10; MahjongHand2.concealedChowCount++;
				if(collectWinningHand(counts)) return true; MahjongHand2.concealedChowCount--;
				counts[i]++;  counts[i+1]++;  counts[i+2]++;
			}
		}
		return false;
	}
	
	/**
	 * 七对。
	 */
	public static boolean isSevenPairs(int[] tiles){
		int[] sorted=TextUtil.copyFrom(tiles,0);
		TextUtil.sort(sorted);
		// Checks pairs over the first 14 sorted entries, so tiles needs at least 14 entries. Four
		// of a kind passes as two pairs.
		for(int i=0; i<14; i++,i++)
		if(sorted[i]!=sorted[i+1]){
			return false;
		}
		System.out.println("七对!!!");
		return true;
	}

	public static boolean containsAll(int[] tiles, int[] wanted){
		//测试tiles是否包含wanted中的所有牌
		for(int i=0; i<wanted.length; i++){
			if(!containsFrom(tiles,0,wanted[i]))
			if(wanted[i]<49){
				return false;
			}
		}
		return true;
	}

	public static boolean containsFirst(int[] tiles, int[] wanted, int count){
		//测试tiles是否包含wanted中前count张牌
		for(int i=0; i<count; i++){
			if(!containsFrom(tiles,0,wanted[i]))
			if(wanted[i]<49){
				return false;
			}
		}
		return true;
	}

	public static boolean containsAllIn(int[] tiles, int length, int[] wanted){
		//测试tiles中前length张牌是否包含wanted中的所有牌
		for(int i=0; i<wanted.length; i++){
			if(!containsInRange(wanted[i],tiles,0,length))
			if(wanted[i]<49){
				return false;
			}
		}
		return true;
	}

	public static boolean containsAllInRange(int[] tiles, int begin, int end, int[] wanted){
		//测试tiles中begin到end之间的牌是否包含wanted中的所有牌
		for(int i=0; i<wanted.length; i++){
			if(!containsInRange(wanted[i],tiles,begin,end-begin))
			if(wanted[i]<49){
				return false;
			}
		}
		return true;
	}

	public static boolean containsAny(int[] tiles, int length, int[] wanted){
		//测试tiles前length张牌中是否包含wanted中的牌
		for(int i=0; i<length; i++){
			if(containsFrom(wanted,0,tiles[i]))
			return true;
		}
		return false;
	}

	public static int findPattern(int[] tiles, int begin){
		//测试tiles从begin起是否包含knittedPatterns中的一组
		for(int i=0; i<knittedPatterns.length; i++){
			// Returns the index of the first row whose nine tiles all appear at or after begin.
			if(containsAllInRange(tiles,begin,tiles.length,knittedPatterns[i]))
			return i;
		}
		return -1;
	}
	
	public static boolean isPatternWin(int[] tiles, int begin){
		int pattern;
		pattern= findPattern(tiles,begin);
		if(pattern!=-1){
			int[] rest=TextUtil.copyFrom(tiles,begin);
			// One copy of each pattern tile is blanked to 50. The rest of the hand is then checked
			// for melds and a pair.
			removeMatched(knittedPatterns[pattern],rest);
			return canWinWithCounts(rest,0);
		}
		return false;
	}

	public static void removeMatched(int[] matched, int[] tiles){
		for(int i=0; i<matched.length; i++){
			for(int j=0; j<tiles.length; j++){
				// The break makes each pattern tile blank only one copy.
				if(matched[i]==tiles[j]) { tiles[j]=50; break; }
			}
		}
		TextUtil.sort(tiles);
	}
	
	public static boolean isValidPattern(int[] tiles){
		//测试排好序的手牌中没有成对且吻合knittedPatterns中的一组
		for(int i=0; i<tiles.length-1; i++){
			// This relies on sorted input, so that equal tiles sit next to each other.
			if(tiles[i]==tiles[i+1]) return false;
		}
		boolean flag;
		for(int i=0; i<knittedPatterns.length; i++){
			flag=true;
			for(int j=0; j<tiles.length; j++){
				if(!containsFrom(knittedPatterns[i],0,tiles[j]))
				if(tiles[j]<41){
					flag=false;
					break;
				}
			}
			if(flag) return true;
		}
		return false;
	}

	public static boolean isThirteenOrphans(int[] tiles){
		// Checks both ways: every hand tile is an orphan (or 49 or more), and every orphan is in
		// the hand.
		return containsAll(thirteenOrphanTiles,tiles)&&containsAll(tiles,thirteenOrphanTiles);
	}

	// 测试tiles中是否有在low到high之间的牌
	public static boolean hasValueInRange(int[] tiles, int low, int high) {
		for(int i=0; i<tiles.length; i++)
			if(low<=tiles[i]&&tiles[i]<=high)
				return true;
		return false;
	}

	public static int[] toNumbers(int[] tiles, int length){
		int[] result=new int[length];
		for(int i=0; i<length; i++){
			if(tiles[i]<40){
				// Suit tiles become their rank while honours keep their code; 27 becomes 7 and 43
				// stays 43.
				result[i]=tiles[i]%10;
			}else result[i]=tiles[i];
		}
		TextUtil.sort(result);
		return result;
	}

	public static int[] toRanks(int[] tiles, int length){
		int[] result=new int[length];
		for(int i=0; i<length; i++){
			// Unlike toNumbers, honours also lose their tens digit (43 becomes 3), and the result
			// is not sorted.
			result[i]=tiles[i]%10;
		}
		return result;
	}

	public static void removeAllFromWall(int[] kinds, int count) {
		int at;
		for(int i=0; i<count; i++){
			// Takes one wall entry for each of the first count kinds; a kind no longer on the wall
			// is skipped.
			at=findTileByKind(wall,wallPos,kinds[i]);
			if(at>-1){
				TextUtil.swap(wall,wallPos,at);
				wallPos++;
			}
		}
	}

	public static void removeFromWall(int tile){
		//从牌墙中移除该种类的牌
		int at=findTileByKind(wall,wallPos,tile);
		if(at>-1){
			TextUtil.swap(wall,wallPos,at);
			wallPos++;
		}
	}

	public static int countInRange(int[] tiles, int begin, int length, int low, int high){
		int count=0;
		for(int i=begin; i<begin+length; i++){
			if(low<=tiles[i]&&tiles[i]<=high) count++;
		}
		return count;
	}

	// 1表示第一张牌吃二，0表示第一张牌吃一，2表示第一张牌吃三
	public static int sequenceType(int tile, int first, int second) {
		// A first tile above tile+1 or a second tile below tile-1 cannot form a run with the tile.
		if(tile-first<-1) return -1;
		if(tile-second>1) return -1;
		// The return codes match the sequenceFlags indices: for tile 15, held 13 and 14 give 0, 14
		// and 16 give 1, and 16 and 17 give 2. The held tiles must be passed in ascending order;
		// reversed, they give -1.
		if(first-second==-1&&tile-first==-1) return 2;
		if(first-second==-1&&tile-second==1) return 0;
		if(first-second==-2&&tile-first==1) return 1;
		return -1;
	}
}
