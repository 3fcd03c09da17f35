package com.ixtatec.game;

/**
 * All state is static. The stage tables stay null until initTables runs.
 */
public final class BattleScene {
	/**
	 * Assigned during class initialization like the paths tables. Only stages[4] reads it.
	 */
	protected static final int[] rangeTable;

	private static AnimationPlayer[] effects = new AnimationPlayer[ 20 ];
	private static int[] effectX = new int[ 20 ];
	public static MenuScreen[] stages;
	public static MenuScreen[] bonusStages;
	/**
	 * These final tables are assigned during class initialization, so they are set before
	 * initTables reads them. pathsV needs at least 8 rows, since index 7 is read for stages[39].
	 * pathsR, pathsS, pathsT and pathsU need at least 3 rows, as do pathsA to pathsD; otherwise
	 * the build throws partway.
	 */
	protected static final int[][] pathsR;
	protected static final int[][] pathsS;
	protected static final int[][] pathsT;
	protected static final int[][] pathsU;
	protected static final int[][] pathsV;
	protected static final int[][] pathsA;
	protected static final int[][] pathsB;
	protected static final int[][] pathsC;
	protected static final int[][] pathsD;

	// Builds the stage and bonus stage tables on first call.
	public static void initTables() {
		// Each table has its own null guard. A second call does nothing, and a table already
		// assigned elsewhere is left as is while the other one is still built.
		if ( stages == null ) {
		// The array is assigned before its entries are filled. If any call below throws, stages
		// stays non-null with null slots, and later calls skip rebuilding it.
		stages = new MenuScreen[ 40 ];
		final int[] screenToCond = {
			2, -1 };
		// The same condToDialog instance is passed to every setParamsArray and setPendingItems
		// call in this block.
		final int[] condToDialog = {
			4, -1 };
		// The stages 0 to 3 parameter calls use 0,1,2 for stages 0 and 1, then 3,4,5 for stage 2
		// and 6,7,8 for stage 3.
		stages[  0 ] = new MenuScreen( 0, 5, 99, 3 );
		stages[ 0 ].setLeftAndGap( 0, 0 );
		stages[ 0 ].addSubItem(screenToCond, 1, 2);
		stages[ 0 ].setRange( 2, 0 );
		stages[ 0 ].setParamsArray(condToDialog, 0, 1, 2);
		stages[  1 ] = new MenuScreen( 0, 5, 99, 3 );
		stages[ 1 ].setLeftAndGap( 1, 1 );
		stages[ 1 ].setParamsArray(condToDialog, 0, 1, 2);
		stages[  2 ] = new MenuScreen( 0, 5, 99, 3 );
		stages[ 2 ].setLeftAndGap( 6, 1 );
		stages[ 2 ].setParamsArray(condToDialog, 3, 4, 5);
		stages[  3 ] = new MenuScreen( 0, 5, 99, 3 );
		stages[ 3 ].setLeftAndGap( 3, 3 );
		stages[ 3 ].setParamsArray(condToDialog, 6, 7, 8);
		stages[  4 ] = new MenuScreen( 1, 3, 99, 3 );
		stages[ 4 ].setLeftAndGap( 4, 2 );
		stages[ 4 ].addSubItem(rangeTable, 0, 160);
		stages[ 4 ].screenId = 20;
		// setPendingItems is static and runs between stage builds, so its position in this
		// sequence is kept. In call order its pairs run 12,13 / 14,15 / 16,17 / 18,19 here, then
		// 20 to 23 with -1 in the bonus block.
		MenuScreen.setPendingItems(condToDialog, 12, 13);
		// Stages 5 and 6 share the pathsR rows. The same pattern repeats with pathsS for stages 10
		// to 12, pathsT for 20 to 22 and pathsU for 31 to 34. Each stage adds three sub-items
		// whose third arguments are 101, 102 and 103.
		stages[  5 ] = new MenuScreen( 2, 3, 99, 1 );
		stages[ 5 ].addSubItem(pathsR[0], 1, 101);
		stages[ 5 ].addSubItem(pathsR[1], 2, 102);
		stages[ 5 ].addSubItem(pathsR[2], 3, 103);
		stages[ 5 ].setPosition( 100, 3, 200 );
		stages[  6 ] = new MenuScreen( 2, 5, 99, 1 );
		stages[ 6 ].addSubItem(pathsR[0], 1, 101);
		stages[ 6 ].addSubItem(pathsR[1], 2, 102);
		stages[ 6 ].addSubItem(pathsR[2], 3, 103);
		stages[ 6 ].setPosition( 100, 3, 250 );
		stages[  7 ] = new MenuScreen( 6, 97, 121, 1 );
		stages[ 7 ].setRange( 120, 0 );
		stages[ 7 ].addSubItem(pathsV[0], 13, 122);
		stages[ 7 ].addSubItem(pathsV[0], 14, 123);
		stages[  8 ] = new MenuScreen( 5, 97, 126, 2 );
		stages[ 8 ].setSlotBox( 2, 125, 90000, 0 );
		stages[  9 ] = new MenuScreen( 3, 97, 130, 2 );
		stages[ 9 ].addSubItem(pathsV[1], 15, 132);
		stages[ 9 ].setBox( 1, 6, 120000, 175 );
		MenuScreen.setPendingItems(condToDialog, 14, 15);
		stages[ 10 ] = new MenuScreen( 2, 3, 99, 1 );
		stages[ 10 ].addSubItem(pathsS[0], 4, 101);
		stages[ 10 ].addSubItem(pathsS[1], 5, 102);
		stages[ 10 ].addSubItem(pathsS[2], 6, 103);
		stages[ 10 ].setPosition( 100, 3, 1000 );
		stages[ 11 ] = new MenuScreen( 2, 5, 99, 1 );
		stages[ 11 ].addSubItem(pathsS[0], 4, 101);
		stages[ 11 ].addSubItem(pathsS[1], 5, 102);
		stages[ 11 ].addSubItem(pathsS[2], 6, 103);
		stages[ 11 ].setPosition( 100, 3, 1200 );
		stages[ 12 ] = new MenuScreen( 2, 9, 99, 1 );
		stages[ 12 ].addSubItem(pathsS[0], 4, 101);
		stages[ 12 ].addSubItem(pathsS[1], 5, 102);
		stages[ 12 ].addSubItem(pathsS[2], 6, 103);
		stages[ 12 ].setPosition( 100, 3, 1300 );
		stages[ 13 ] = new MenuScreen( 5, 97, 126, 2 );
		stages[ 13 ].setSlotBox( 1, 125, 31000, 0 );
		stages[ 14 ] = new MenuScreen( 6, 97, 121, 2 );
		stages[ 14 ].setRange( 120, 0 );
		stages[ 14 ].addSubItem(pathsV[2], 16, 122);
		stages[ 15 ] = new MenuScreen( 4, 97, 135, 2 );
		stages[ 15 ].addSubItem(pathsV[2], 17, 136);
		stages[ 15 ].setIndices( 1, -1, 80000, 1000 );
		stages[ 16 ] = new MenuScreen( 5, 161, 126, 2 );
		stages[ 16 ].setSlotBox( 1, 125, 30000, 0 );
		stages[ 17 ] = new MenuScreen( 6, 161, 121, 2 );
		stages[ 17 ].setRange( 120, 0 );
		stages[ 17 ].addSubItem(pathsV[3], 18, 122);
		stages[ 17 ].addSubItem(pathsV[3], 18, 123);
		stages[ 18 ] = new MenuScreen( 3, 161, 130, 2 );
		stages[ 18 ].addSubItem(pathsV[3], 19, 132);
		stages[ 18 ].setBox( 1, 9, 85000, 0 );
		stages[ 18 ].setLeftAndGap( 6, 7 );
		stages[ 19 ] = new MenuScreen( 5, 161, 133, 2 );
		stages[ 19 ].setSlotBox( 1, 134, 30000, 1200 );
		stages[ 19 ].setLeftAndGap( 6, 7 );
		MenuScreen.setPendingItems(condToDialog, 16, 17);
		stages[ 20 ] = new MenuScreen( 2, 3, 99, 1 );
		stages[ 20 ].setLeftAndGap( 2, 2 );
		stages[ 20 ].addSubItem(pathsT[0], 7, 101);
		stages[ 20 ].addSubItem(pathsT[1], 8, 102);
		stages[ 20 ].addSubItem(pathsT[2], 9, 103);
		stages[ 20 ].setPosition( 100, 3, 5000 );
		stages[ 21 ] = new MenuScreen( 2, 5, 99, 1 );
		stages[ 21 ].addSubItem(pathsT[0], 7, 101);
		stages[ 21 ].addSubItem(pathsT[1], 8, 102);
		stages[ 21 ].addSubItem(pathsT[2], 9, 103);
		stages[ 21 ].setPosition( 100, 3, 5200 );
		stages[ 22 ] = new MenuScreen( 2, 9, 99, 1 );
		stages[ 22 ].addSubItem(pathsT[0], 7, 101);
		stages[ 22 ].addSubItem(pathsT[1], 8, 102);
		stages[ 22 ].addSubItem(pathsT[2], 9, 103);
		stages[ 22 ].setPosition( 100, 3, 5300 );
		stages[ 23 ] = new MenuScreen( 5, 97, 126, 2 );
		stages[ 23 ].setLeftAndGap( 2, 2 );
		stages[ 23 ].setSlotBox( 1, 125, 28000, 0 );
		stages[ 24 ] = new MenuScreen( 4, 97, 135, 2 );
		stages[ 24 ].addSubItem(pathsV[3], 20, 136);
		stages[ 24 ].setIndices( 1, -1, 120000, 0 );
		stages[ 25 ] = new MenuScreen( 6, 97, 121, 2 );
		stages[ 25 ].setRange( 120, 4500 );
		stages[ 25 ].addSubItem(pathsV[3], 21, 122);
		stages[ 25 ].addSubItem(pathsV[3], 21, 123);
		stages[ 25 ].addSubItem(pathsV[3], 21, 124);
		stages[ 26 ] = new MenuScreen( 5, 161, 126, 2 );
		stages[ 26 ].setSlotBox( 1, 125, 30000, 0 );
		stages[ 27 ] = new MenuScreen( 4, 161, 135, 2 );
		stages[ 27 ].addSubItem(pathsV[5], 22, 136);
		stages[ 27 ].setIndices( 1, -1, 90000, 0 );
		stages[ 28 ] = new MenuScreen( 3, 161, 130, 2 );
		stages[ 28 ].addSubItem(pathsV[5], 23, 132);
		stages[ 28 ].setBox( 1, 11, 140000, 0 );
		stages[ 28 ].setLeftAndGap( 6, 7 );
		stages[ 29 ] = new MenuScreen( 5, 161, 133, 2 );
		stages[ 29 ].setSlotBox( 1, 134, 28000, 0 );
		stages[ 30 ] = new MenuScreen( 3, 161, 137, 2 );
		stages[ 30 ].addSubItem(pathsV[5], 24, 139);
		stages[ 30 ].setBox( 1, 11, 130000, 5500 );
		MenuScreen.setPendingItems(condToDialog, 18, 19);
		stages[ 31 ] = new MenuScreen( 2, 3, 99, 1 );
		stages[ 31 ].setLeftAndGap( 3, 3 );
		stages[ 31 ].addSubItem(pathsU[0], 10, 101);
		stages[ 31 ].addSubItem(pathsU[1], 11, 102);
		stages[ 31 ].addSubItem(pathsU[2], 12, 103);
		stages[ 31 ].setPosition( 100, 3, 6000 );
		stages[ 32 ] = new MenuScreen( 2, 5, 99, 1 );
		stages[ 32 ].addSubItem(pathsU[0], 10, 101);
		stages[ 32 ].addSubItem(pathsU[1], 11, 102);
		stages[ 32 ].addSubItem(pathsU[2], 12, 103);
		stages[ 32 ].setPosition( 100, 3, 6000 );
		stages[ 33 ] = new MenuScreen( 2, 9, 99, 1 );
		stages[ 33 ].addSubItem(pathsU[0], 10, 101);
		stages[ 33 ].addSubItem(pathsU[1], 11, 102);
		stages[ 33 ].addSubItem(pathsU[2], 12, 103);
		stages[ 33 ].setPosition( 100, 3, 6000 );
		stages[ 34 ] = new MenuScreen( 2, 17, 99, 1 );
		stages[ 34 ].addSubItem(pathsU[0], 10, 101);
		stages[ 34 ].addSubItem(pathsU[1], 11, 102);
		stages[ 34 ].addSubItem(pathsU[2], 12, 103);
		stages[ 34 ].setPosition( 100, 3, 6000 );
		stages[ 35 ] = new MenuScreen( 5, 97, 126, 2 );
		stages[ 35 ].setLeftAndGap( 3, 3 );
		stages[ 35 ].setSlotBox( 1, 125, 30000, 0 );
		stages[ 36 ] = new MenuScreen( 3, 97, 130, 2 );
		stages[ 36 ].addSubItem(pathsV[1], 25, 132);
		stages[ 36 ].setBox( 1, 13, 180000, 0 );
		stages[ 37 ] = new MenuScreen( 4, 97, 135, 2 );
		stages[ 37 ].addSubItem(pathsV[6], 26, 136);
		stages[ 37 ].setIndices( 1, -1, 90000, 0 );
		stages[ 38 ] = new MenuScreen( 5, 97, 133, 2 );
		stages[ 38 ].setSlotBox( 1, 134, 35000, 0 );
		stages[ 39 ] = new MenuScreen( 6, 97, 121, 2 );
		stages[ 39 ].setRange( 120, 90000 );
		stages[ 39 ].addSubItem(pathsV[1], 27, 122);
		stages[ 39 ].addSubItem(pathsV[6], 28, 123);
		// Index 39 is the last slot of the 40-entry array, so another stage needs the size raised.
		stages[ 39 ].addSubItem(pathsV[7], 29, 124);
		}
		if ( bonusStages == null ) {
		// All 32 slots, 0 to 31, are filled below. Any slot left out would stay null.
		bonusStages = new MenuScreen[ 32 ];
		final int[] condToDialog = {
			4, -1 };
		// Bonus stages come in runs of three, each adding one more sub-item than the last. For
		// example, bonusStages[2] gets ids 33, 34 and 35 with third arguments 160, 161 and 162.
		// screenId is 6 for the pathsA run, 10 for pathsB, and 15 for both the pathsC and pathsD
		// runs.
		bonusStages[  0 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 0 ].setLeftAndGap( 4, 2 );
		bonusStages[ 0 ].addSubItem(pathsA[0], 33, 160);
		bonusStages[ 0 ].screenId = 6;
		bonusStages[ 1 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 1 ].setLeftAndGap( 4, 2 );
		bonusStages[ 1 ].addSubItem(pathsA[0], 33, 160);
		bonusStages[ 1 ].addSubItem(pathsA[1], 34, 161);
		bonusStages[ 1 ].screenId = 6;
		bonusStages[ 2 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 2 ].setLeftAndGap( 4, 2 );
		bonusStages[ 2 ].addSubItem(pathsA[0], 33, 160);
		bonusStages[ 2 ].addSubItem(pathsA[1], 34, 161);
		bonusStages[ 2 ].addSubItem(pathsA[2], 35, 162);
		bonusStages[ 2 ].screenId = 6;
		bonusStages[ 3 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 3 ].setLeftAndGap( 4, 2 );
		bonusStages[ 3 ].addSubItem(pathsB[0], 36, 160);
		bonusStages[ 3 ].screenId = 10;
		bonusStages[ 4 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 4 ].setLeftAndGap( 4, 2 );
		bonusStages[ 4 ].addSubItem(pathsB[0], 36, 160);
		bonusStages[ 4 ].addSubItem(pathsB[1], 37, 161);
		bonusStages[ 4 ].screenId = 10;
		bonusStages[ 5 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 5 ].setLeftAndGap( 4, 2 );
		bonusStages[ 5 ].addSubItem(pathsB[0], 36, 160);
		bonusStages[ 5 ].addSubItem(pathsB[1], 37, 161);
		bonusStages[ 5 ].addSubItem(pathsB[2], 38, 162);
		bonusStages[ 5 ].screenId = 10;
		bonusStages[ 6 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 6 ].setLeftAndGap( 4, 2 );
		bonusStages[ 6 ].addSubItem(pathsC[0], 39, 160);
		bonusStages[ 6 ].screenId = 15;
		bonusStages[ 7 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 7 ].setLeftAndGap( 4, 2 );
		bonusStages[ 7 ].addSubItem(pathsC[0], 39, 160);
		bonusStages[ 7 ].addSubItem(pathsC[1], 40, 161);
		bonusStages[ 7 ].screenId = 15;
		bonusStages[ 8 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 8 ].setLeftAndGap( 4, 2 );
		bonusStages[ 8 ].addSubItem(pathsC[0], 39, 160);
		bonusStages[ 8 ].addSubItem(pathsC[1], 40, 161);
		bonusStages[ 8 ].addSubItem(pathsC[2], 41, 162);
		bonusStages[ 8 ].screenId = 15;
		bonusStages[ 9 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 9 ].setLeftAndGap( 4, 2 );
		bonusStages[ 9 ].addSubItem(pathsD[0], 42, 160);
		bonusStages[ 9 ].screenId = 15;
		bonusStages[ 10 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 10 ].setLeftAndGap( 4, 2 );
		bonusStages[ 10 ].addSubItem(pathsD[0], 42, 160);
		bonusStages[ 10 ].addSubItem(pathsD[1], 43, 161);
		bonusStages[ 10 ].screenId = 15;
		bonusStages[ 11 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 11 ].setLeftAndGap( 4, 2 );
		bonusStages[ 11 ].addSubItem(pathsD[1], 42, 160);
		bonusStages[ 11 ].addSubItem(pathsD[1], 43, 161);
		bonusStages[ 11 ].addSubItem(pathsD[2], 44, 162);
		bonusStages[ 11 ].screenId = 15;
		// From here the bonus stages form four groups, each opened by setPendingItems with 20, 21,
		// 22 or 23. Each group has one entry built with first argument 8 and anchorX 156, one with
		// first argument 9 and setParamCount(152), then entries with first argument 10 and anchorX
		// 100. The groups hold 4, 5, 5 and 6 entries.
		MenuScreen.setPendingItems(condToDialog, 20, -1);
		bonusStages[ 12 ] = new MenuScreen( 8, 161, 155, 0 );
		bonusStages[ 12 ].anchorX = 156;
		bonusStages[ 13 ] = new MenuScreen( 9, 161, 151, 3 );
		bonusStages[ 13 ].setParamCount( 152 );
		bonusStages[ 14 ] = new MenuScreen( 10, 3, 101, 0 );
		bonusStages[ 14 ].anchorX = 100;
		bonusStages[ 15 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 15 ].anchorX = 100;
		MenuScreen.setPendingItems(condToDialog, 21, -1);
		bonusStages[ 16 ] = new MenuScreen( 8, 161, 155, 0 );
		bonusStages[ 16 ].anchorX = 156;
		bonusStages[ 17 ] = new MenuScreen( 9, 161, 151, 3 );
		bonusStages[ 17 ].setParamCount( 152 );
		bonusStages[ 18 ] = new MenuScreen( 10, 3, 101, 0 );
		bonusStages[ 18 ].anchorX = 100;
		bonusStages[ 19 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 19 ].anchorX = 100;
		bonusStages[ 20 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 20 ].anchorX = 100;
		MenuScreen.setPendingItems(condToDialog, 22, -1);
		bonusStages[ 21 ] = new MenuScreen( 8, 161, 155, 0 );
		bonusStages[ 21 ].anchorX = 156;
		bonusStages[ 22 ] = new MenuScreen( 9, 161, 151, 3 );
		bonusStages[ 22 ].setParamCount( 152 );
		bonusStages[ 23 ] = new MenuScreen( 10, 3, 101, 0 );
		bonusStages[ 23 ].anchorX = 100;
		bonusStages[ 24 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 24 ].anchorX = 100;
		bonusStages[ 25 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 25 ].anchorX = 100;
		MenuScreen.setPendingItems(condToDialog, 23, -1);
		bonusStages[ 26 ] = new MenuScreen( 8, 161, 155, 0 );
		bonusStages[ 26 ].anchorX = 156;
		bonusStages[ 27 ] = new MenuScreen( 9, 161, 151, 3 );
		bonusStages[ 27 ].setParamCount( 152 );
		bonusStages[ 28 ] = new MenuScreen( 10, 3, 101, 0 );
		bonusStages[ 28 ].anchorX = 100;
		bonusStages[ 29 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 29 ].anchorX = 100;
		bonusStages[ 30 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 30 ].anchorX = 100;
		bonusStages[ 31 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 31 ].anchorX = 100;
		}
	}
}
