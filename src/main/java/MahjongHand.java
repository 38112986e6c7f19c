public class MahjongHand {

	public static int[] discardPile; // 弃牌堆
	public static int discardCount=0; // 弃牌堆的数量
	public static int[] wall; // 牌墙
	public static int[] drawnTiles; // 摸牌
	public static int drawnCount; // 摸牌的数量
	public static int wallPos=0; // 已摸牌数, 剩余牌数
	public static int totalTiles=135; // 总牌数和剩余牌数
	
	//判定胡牌用
	public static int[] tileCounts=new int[40];
	public static boolean pairUsed=false;
	
	/**
	 * 十三幺
	 */
	public static final int[] thirteenOrphanTiles={11,19,21,29,31,39,41,42,43,44,45,46,47};
	
	public static final int[] terminalTiles={11,19,21,29,31,39};
	public static final int[] greenTileSet={21,22,23,24,25,28,29,32,34,35,38,39,47};
	public static final int[] honorTileSet={32,33,34,36,38,46};
	public static final int[] nineGatesPattern={1,1,1,2,3,4,5,6,7,8,9,9,9};
	/**
	 * Each row assigns the runs 147, 258 and 369 to the three suits in a different order. That
	 * gives six rows, one per permutation.
	 */
	public static final int[][] knownPatterns={{11,14,17,22,25,28,33,36,39},{12,15,18,21,24,27,33,36,39},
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
	public static final int[] dragonTriplets={45,45,45,46,46,46,47,47,47};
	public static boolean[] seatFlags=new boolean[4];

	/**
	 * 显示坐标用的
	 */
	public static int[] getDisplayOffset(int place, int handSide) {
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
		// The offset is computed first and then discarded if invalid. Kinds outside suits 1 to 4,
		// or with rank 0 (such as the empty marker 50), fall back to place 48. Since 48 is valid,
		// the recursion stops there. For example, place 23 on side 0 gives (2*16, 1*28) = (32,
		// 28).
		if(y<1 || y>4 || x==0) return getDisplayOffset(48,handSide);
		return result;
	}
	
	/**
	 * 对所有种类牌洗牌
	 */
	public static int[] shuffleDeck() {
		int[] temp=new int[136];
		discardPile=new int[100];
		discardCount=0;
		drawnTiles=new int[135];
		drawnCount=0;
		TextUtil.fill(seatFlags,true);
		for (int i=0; i<temp.length; i++){
			// Each code is kind*10 plus copy, where kind is suit*10 plus rank; for example i=0
			// gives 111 and i=135 gives 474. Four copies of 34 kinds makes 136 tiles, and dividing
			// a code by 10 gives its kind.
			temp[i] = (i/4/9+1)*100 + (i/4%9+1)*10 + (i%4+1);
		}
		for (int i=0; i<temp.length; i++){
			int r=TextUtil.randomInt(0,temp.length-1);
			int t=temp[i]; temp[i]=temp[r]; temp[r]=t;
		}
		wallPos=0;
		return temp;
	}
	
	public static void shuffleRemainingWall() {
		for (int i=wallPos; i<wall.length; i++){
			int r=TextUtil.randomInt(wallPos,wall.length-1);
			int t=wall[i]; wall[i]=wall[r]; wall[r]=t;
		}
	}
	
	public static boolean canAddTile(int tile, int[] hand){
		int sum=0;
		for(int i=0; i<hand.length; i++) if(hand[i]==tile) sum++;
		// This returns false only when the hand already holds all four copies.
		if(sum>3) return false; else return true;
	}
	
	public static int takeTile(int[] p, int i){
		int temp=p[i];
		// 50 marks an emptied slot throughout this class.
		p[i]=50;
		return temp;
	}
	
	public static void removeTiles(int[] p, int i, int p2, int num) {
		for(; i<p.length && num>0; i++){
			if(p[i]==p2) { p[i]=50; num--; }
		}
	}
	
	public static void insertGap(int[] p, int begin, int length){
		// This shifts entries right by length from begin, dropping the last length entries. The
		// gap keeps its old values until it is filled.
		for(int i=p.length-1; i>=begin+length; i--){
			p[i]=p[i-length];
		}
	}
	
	public static void fillRange(int[] p, int i, int val, int length){
		for(int z=i; z<i+length; z++) p[z]=val;
	}
	
	public static void copyInto(int[] p, int from, int[] src){
		for(int i=0; i<src.length; i++){
			p[from+i]=src[i];
		}
	}
	
	/**
	 * 摸牌。
	 * @return 摸的牌的编码
	 */
	public static int drawTile(){
		int tile;
		// This picks a random remaining position at or after wallPos and keeps only its kind.
		// removeFromWall then swaps the first tile of that kind to wallPos, so wall[0..wallPos)
		// always holds the drawn tiles.
		tile=wall[TextUtil.randomInt(wallPos,135)]/10;
		removeFromWall(tile);
		return tile;
	}
	
	public static boolean containsFrom(int[] Hand, int t, int i){
		for(int z=t; z<Hand.length; z++){
			if(Hand[z]==i) return true;
		}
		return false;
	}

	public static boolean containsInRange(int i, int[] Hand, int t, int length){
		for(int z=t; z<t+length; z++){
			if(Hand[z]==i) return true;
		}
		return false;
	}
	
	public static boolean hasTilesOfKind(int i, int times){
		for(int z=wallPos; z<wall.length; z++){
			if(wall[z]/10==i) times--;
			// If the wall has no tiles left from wallPos onward, this returns false even when
			// times is already 0.
			if(times<=0) return true;
		}
		return false;
	}
	
	public static boolean hasCountFrom(int[] Hand, int t, int i, int times){
		for(int z=t; z<Hand.length; z++){
			if(Hand[z]==i) times--;
			if(times<=0) return true;
		}
		return false;
	}
	
	/**
	 * Here i is the start index and t is the tile sought.
	 */
	public static boolean hasCountInRange(int[] Hand, int i, int length, int t, int times){
		for(int z=i; z<i+length; z++){
			if(Hand[z]==t) times--;
			if(times<=0) return true;
		}
		return false;
	}
	
	/**
	 * 测试给定手牌是否能吃某张牌
	 * i为要测试吃的牌
	 */
	public static boolean canFormSequence(int[] Hand, int t, int i) {
		// Honours (41 and up) never form runs.
		if(i>40) return false;
		if(containsFrom(Hand,t,i-2)&&containsFrom(Hand,t,i-1)) return true;
		if(containsFrom(Hand,t,i-1)&&containsFrom(Hand,t,i+1)) return true;
		if(containsFrom(Hand,t,i+1)&&containsFrom(Hand,t,i+2)) return true;
		return false;
	}
	
	
	/**
	 * Index 0 means i-2 and i-1 are held, index 1 means i-1 and i+1 are held, and index 2 means
	 * i+1 and i+2 are held.
	 */
	public static boolean[] sequenceFlags(int[] Hand, int t, int i) {
		boolean[] chiNum=new boolean[3];
		if(i>40) return chiNum;
		// 测试给定手牌能吃哪些牌：
		//0、1、2为吃一、吃二、吃三
		//i为要测试吃的牌
		chiNum[0]=false;
		if(containsFrom(Hand,t,i-2)&&containsFrom(Hand,t,i-1)){
			System.out.println("chiNum[0] = true");
			chiNum[0]=true;
		}
		chiNum[1]=false;
		if(containsFrom(Hand,t,i-1)&&containsFrom(Hand,t,i+1)){
			System.out.println("chiNum[1] = true");
			chiNum[1]=true;
		}
		chiNum[2]=false;
		if(containsFrom(Hand,t,i+1)&&containsFrom(Hand,t,i+2)){
			System.out.println("chiNum[2] = true");
			chiNum[2]=true;
		}
		return chiNum;
	}
	
	/**
	 * 
	 * k是我们要找的牌，i是起始位置，返回值是位置p
	 * 
	 */
	public static int findTile(int[] Hand, int i, int k) {
		int p;
		// Returns Hand.length when k is absent.
		for(p=i; p<Hand.length && Hand[p]!=k; p++);
		return p;
	}
	
	public static int findTileByKind(int[] Hand, int i, int k){
		int p;
		if(k==50){ return -1; }
		for(p=i; p<Hand.length && Hand[p]/10!=k; p++);
		// -1 when absent, as the removeFromWall callers check
		return p<Hand.length ? p : -1;
	}
	
	public static int countValue(int[] Hand, int begin, int val){
		int N=0;
		for(int after=begin; after<Hand.length; after++){
			if(Hand[after]==val) N++;
		}
		return N;
	}
	
	
	/**
	 * 测试给定手牌是否胡牌
	 * 开始位置为begin，主要用来判断是否能自摸
	 */
	public static boolean canWinWithCounts(int[] Hand, int begin)  {
		countTileKinds(Hand, begin);			
		return isWinningHand(tileCounts);
	}
	
	/**
	 * 统计手牌中从begin开始各种牌的数量，存入tileCounts
	 */
	public static void countTileKinds(int[] Hand, int begin) {
		for(int i=0; i<40; ++i) tileCounts[i]=0;
		for(int after=begin; after<Hand.length; after++) 
			if (Hand[after]-10>0&&Hand[after]-10<38) 
			tileCounts[Hand[after]-10]++;
		// pairUsed is shared static state, so it has to be cleared before every new search.
		pairUsed=false;
	}
	
	public static boolean isWinningHand(int[] counts) {
		// Empty counts count as a win. The hand only has to split into triplets, sequences and at
		// most one pair, so a pairless set of melds also passes.
		if (!hasAnyTile(counts)) return true; 
		for(int handKind=1; handKind<40; handKind++) {
 	//思路：从handKind = 1开始，每个牌连刻子移出、将移出的牌循环递归
			 if (counts[handKind]==0) continue;
 		if (counts[handKind]>=3) {
			counts[handKind]-=3;
			// On success, counts and pairUsed are left partly consumed. Callers must not reuse
			// tileCounts afterwards without recounting.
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
		for(int i=1; i<counts.length; i++) {
			if(counts[i]==0) continue;
			else return true;
		}
		return false;
	}


	/**
	 * 仿照canWinWithCounts(), 同时记录胡牌的组合
	 */
	public static boolean canWinByCounts(int[] Hand, int begin){
		countTileKinds(Hand, begin);			
		return collectWinningHand(tileCounts);
	}
	
	public static boolean collectWinningHand(int[] counts) {
		if (!hasAnyTile(counts)) return true;
		for(int i=1; i<40; ++i) {
			if(counts[i]==0) continue;
			if(counts[i]>=3) {
				counts[i]-=3;
				// Results are appended at the current tripletCount and sequenceCount, which are
				// not reset here. pairTile is not cleared when backtracking, so it is only
				// meaningful if the successful split uses a pair.
				MahjongHand2.concealedKongs[MahjongHand2.concealedKongCount]=i+10; MahjongHand2.concealedKongCount++;
				if(collectWinningHand(counts)) return true; 
				counts[i]+=3; MahjongHand2.concealedKongCount--;
			}
			if(!pairUsed && (counts[i]>=2)) {
				pairUsed=true;
				counts[i]-=2;
				MahjongHand2.winTile=i+10; 
				if(collectWinningHand(counts)) return true; 
				counts[i]+=2;
				pairUsed=false;
			}
			if((i%10!=8 && i%10!=9) && (counts[i+1] !=0) && (counts[i+2] !=0) && (i<28)) {
				counts[i]--;  counts[i+1]--;  counts[i+2]--;
				MahjongHand2.pungTiles[MahjongHand2.pungCount]=i+10; MahjongHand2.pungCount++;
				if(collectWinningHand(counts)) return true; MahjongHand2.pungCount--;
				counts[i]++;  counts[i+1]++;  counts[i+2]++;
			}
		}
		return false;
	}
	
	/**
	 * 七对。
	 */
	public static boolean isSevenPairs(int[] Hand){
		int[] Hand2=TextUtil.copyFrom(Hand,0);
		TextUtil.sort(Hand2);
		// The check needs at least 14 entries and compares sorted slots 0-1, 2-3 and so on up to
		// 12-13. Four of a kind counts as two pairs.
		for(int t=0; t<14; t++,t++)
		if(Hand2[t]!=Hand2[t+1]){
			return false;
		}
		System.out.println("七对!!!");
		return true;
	}

	public static boolean containsAll(int[] Hand, int[] p){
		//测试Hand是否包含p中的所有牌
		for(int i=0; i<p.length; i++){
			if(!containsFrom(Hand,0,p[i]))
			if(p[i]<49){
				return false;
			}
		}
		return true;
	}

	public static boolean containsFirst(int[] Hand, int[] p, int num){
		//测试Hand是否包含p中前num张牌
		for(int i=0; i<num; i++){
			if(!containsFrom(Hand,0,p[i]))
			if(p[i]<49){
				return false;
			}
		}
		return true;
	}

	public static boolean containsAllIn(int[] Hand, int length, int[] p){
		//测试Hand中前length张牌是否包含p中的所有牌
		for(int i=0; i<p.length; i++){
			if(!containsInRange(p[i],Hand,0,length))
			if(p[i]<49){
				return false;
			}
		}
		return true;
	}

	public static boolean containsAllInRange(int[] Hand, int begin, int end, int[] p){
		//测试Hand中begin到end之间的牌是否包含p中的所有牌
		for(int i=0; i<p.length; i++){
			if(!containsInRange(p[i],Hand,begin,end-begin))
			if(p[i]<49){
				return false;
			}
		}
		return true;
	}

	public static boolean containsAny(int[] Hand, int length, int[] p){
		//测试Hand前length张牌中是否包含p中的牌
		for(int i=0; i<length; i++){
			if(containsFrom(p,0,Hand[i]))
			return true;
		}
		return false;
	}

	public static int findPattern(int[] Hand, int begin){
		//测试Hand从begin起是否包含knownPatterns中的一组
		for(int i=0; i<knownPatterns.length; i++){
			if(containsAllInRange(Hand,begin,Hand.length,knownPatterns[i]))
			return i;
		}
		return -1;
	}
	
	public static boolean isPatternWin(int[] Hand, int begin){
		int p;
		p= findPattern(Hand,begin);
		if(p!=-1){
			int[] Hand2=TextUtil.copyFrom(Hand,begin);
			// One copy of each pattern tile is blanked to 50. The rest of the hand is then checked
			// for melds and a pair.
			removeMatched(knownPatterns[p],Hand2);
			return canWinWithCounts(Hand2,0);
		}
		return false;
	}

	public static void removeMatched(int[] matched, int[] Hand){
		for(int i=0; i<matched.length; i++){
			for(int p=0; p<Hand.length; p++){
				if(matched[i]==Hand[p]) { Hand[p]=50; break; }
			}
		}
		TextUtil.sort(Hand);
	}
	
	public static boolean isValidPattern(int[] Hand){
		//测试排好序的手牌中没有成对且吻合knownPatterns中的一组
		for(int i=0; i<Hand.length-1; i++){
			if(Hand[i]==Hand[i+1]) return false;
		}
		boolean flag;
		for(int i=0; i<knownPatterns.length; i++){
			flag=true;
			for(int p=0; p<Hand.length; p++){
				if(!containsFrom(knownPatterns[i],0,Hand[p]))
				if(Hand[p]<41){
					flag=false;
					break;
				}
			}
			if(flag) return true;
		}
		return false;
	}

	public static boolean isThirteenOrphans(int[] Hand){
		// The check runs both ways. Each of the 13 tiles must appear, and every hand tile below 49
		// must be one of them.
		return containsAll(thirteenOrphanTiles,Hand)&&containsAll(Hand,thirteenOrphanTiles);
	}

	// 测试Hand中是否有在a到b之间的牌
	public static boolean hasValueInRange(int[] Hand, int a, int b) {
		for(int i=0; i<Hand.length; i++)
			if(a<=Hand[i]&&Hand[i]<=b)
				return true;
		return false;
	}

	public static int[] toNumbers(int[] Hand, int length){
		int[] result=new int[length];
		for(int i=0; i<length; i++){
			if(Hand[i]<40){
				// Suited tiles become their rank and honours stay whole, so 23 becomes 3 and 45
				// stays 45. The result is sorted for comparison with rank patterns such as
				// nineGatesPattern.
				result[i]=Hand[i]%10;
			}else result[i]=Hand[i];
		}
		TextUtil.sort(result);
		return result;
	}

	public static int[] toRanks(int[] Hand, int length){
		int[] result=new int[length];
		for(int i=0; i<length; i++){
			result[i]=Hand[i]%10;
		}
		return result;
	}

	public static void removeAllFromWall(int[] p, int num) {
		int p2;
		for(int i=0; i<num; i++){
			p2=findTileByKind(wall,wallPos,p[i]);
			if(p2>-1){
				TextUtil.swap(wall,wallPos,p2);
				wallPos++;
			}
		}
	}

	public static void removeFromWall(int tile){
		//从牌墙中移除该种类的牌
		int p=findTileByKind(wall,wallPos,tile);
		if(p>-1){
			TextUtil.swap(wall,wallPos,p);
			wallPos++;
		}
	}

	public static int countInRange(int[] p, int begin, int length, int a, int b){
		int N=0;
		for(int i=begin; i<begin+length; i++){
			if(a<=p[i]&&p[i]<=b) N++;
		}
		return N;
	}

	// 1表示第一张牌吃二，0表示第一张牌吃一，2表示第一张牌吃三
	public static int sequenceType(int a, int b, int p) {
		if(a-b<-1) return -1;
		if(a-p>1) return -1;
		if(b-p==-1&&a-b==-1) return 2;
		if(b-p==-1&&a-p==1) return 0;
		if(b-p==-2&&a-b==1) return 1;
		return -1;
	}
}
