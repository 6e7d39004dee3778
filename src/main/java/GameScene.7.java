import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameCanvas {
	// ── Input / state ───────────────────────────────────────────────────────
	public static byte state             = 0;
	private static byte prevState        = 0;

	// ── Camera ──────────────────────────────────────────────────────────────
	private static int viewHeight;
	private static boolean pending;
	private static boolean dirty         = false;

	public static int keyMask            = 0;

	private static int[] camera          = new int[4];

	private static boolean clearedFlag;
	private static boolean backgroundDirty;
	private static boolean headersPending = true;

	// ── Sprite state ─────────────────────────────────────────────────────────
	private static boolean active        = true;
	private static boolean alarmActive   = false;
	private static byte cursorRow        = -1;

	private static int scrollX, scrollY;             // world position (fixed-point 8.8)

	private static boolean hasMoved      = false;
	private static boolean alerted       = false;
	private static boolean active2       = true;
	private static boolean autoMove      = false;

	// ── Objects ──────────────────────────────────────────────────────────────

	private static final short[] iconIds    = {163, 164, 166};

	private static byte bonusIndex          = -1;

	private static boolean gameOver         = false;

	private static int lives;
	private static byte codeStepA;

	private static final byte[] dirOffsets  = {10,0,11,1,12,2,13,3,14,4,15,5,
	                                            16,6,17,7,18,8,19,9};

	public static int currentScreen         = -1;
	private static final int[] keyCodes     = {61,62,63,64,65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,-1,-1};

	private static boolean[] blockFilled;

	private static int screenWidth, screenHeight;

	public static Graphics screenGraphics;

	private static final short[] digitIcons;

	private static byte[] actorTypes2;

	private static final short[] iconIds2;

	private static final short[] altIconIds;

	private static int activeItem;

	public static int ammo;
	public static boolean canFire;

	public static int bonusProgress;
	public static int ammo2;

	public static int armor;

	public static int actionCount;

	public static boolean doorOpen;

	public static int musicVolume;

	public static boolean comboPending;
	public static int comboStart;

	private static byte[] cellX2;
	private static byte[] cellY;

	private static boolean[] cellRevealed;

	private static short[] cellIcon;

	private static byte[] flagPositions;

	private static int hudIndexA;
	private static int hudIndexB;

	private static byte[] hudBytesB;

	private static int hudPosition;

	private static byte[] hudBytesC;

	private static int hudWidth;

	private static int boardTop, boardBottom, boardLeft, boardRight;

	public static boolean canMove;

	public static boolean gamePadFlag;

	public static boolean gameSoundFlag;

	private static byte[] entryKinds;

	private static int[] entrySorts;

	private static byte[] entryData;

	private static int entryCount;

	private static int spriteX2;

	private static int spriteY2;

	private static int spriteVelX, spriteVelY;
	private static int spriteLife;

	private static boolean hasDart;
	private static int spriteTimer;

	private static boolean hasBoard;
	private static int spinTimer;

	private static int heroX;
	private static int heroY;

	private static int heroDx;
	private static int heroDy;

	private static boolean eatenFlag;
	private static boolean cellChanged;

	private static int effectTimer;

	private static int effectIndex;

	private static int effectCount;

	private static boolean blocked;

	private static boolean effectActive;

	private static int effectX;

	private static int effectY;

	private static int[][] effectTable;

	private static int effectDelay;

	private static int cellWidth2;
	private static int cellHeight2;

	private static Animator menuPrimary;
	private static boolean hasParticles;

	private static Animator animator;

	private static boolean hasSparks;

	private static int hintCount;
	private static int[] hintPos;

	private static boolean hasTrail;

	private static boolean fadeIn;

	private static int doorX;

	private static int doorY;

	private static boolean hasAltTiles;

	private static boolean comboActive;

	private static int bossX;
	private static int bossY;

	private static int[] itemXs, itemYs;           // world position (fixed-point 8.8)
	private static boolean[] itemActive;           // per-item active flag
	private static int[] itemTimers;               // per-item animation timer
	private static boolean hasItems;
	private static boolean bossNear;

	private static final short[] itemSprites;

	private static boolean[] alive;

	public static int blockCount;
	private static int[] blockXs, blockYs;
	private static byte[] animState;
	private static int[] blockSpeedsA, blockSpeedsB;
	private static byte[] blockFramesE;

	// ─────────────────────────────────────────────────────────────────────────
	// Core helpers
	// ─────────────────────────────────────────────────────────────────────────

	/** Draw a cell's icon and the UI elements on top of it (cursor, counters, badges). */
	private static void drawCellIcons(int cellX, int cellY, int cellType,
	        boolean isRubbers, Graphics g) {
		if (cellType < 0) return;
		byte actorType = actorTypes2[cellType];
		// The selection frames are drawn before the icon, so the icon lies on top. A cell with no
		// actor type still shows the selection.
		if(isRubbers&&cellType==activeItem)
		{
			Resources.drawFrame(cellX,cellY, 363, g);
			Resources.drawFrame(cellX,cellY, 364, g);
			Resources.drawFrame(cellX,cellY, 366, g);
			Resources.drawFrame(cellX,cellY, 365, g);
		}
		if (actorType < 0) return;

		// A non-negative alternate icon replaces the normal one.
		if (altIconIds[actorType] >= 0) Resources.drawFrame(cellX,cellY, altIconIds[actorType], g);
		else Resources.drawFrame(cellX,cellY, iconIds2[actorType], g);

		if(actorType==29) Resources.drawFrame(cellX,cellY,351,g);
		if(actorType==7&&canFire)drawNumber(g,cellX,cellY,ammo,-1);
		if(actorType==33&&!canFire)drawNumber(g,cellX,cellY,ammo,-1);
		if(actorType==21)drawNumber(g,cellX,cellY,bonusProgress,18);
		if(actorType==6)drawNumber(g,cellX,cellY,armor,-1);
		if(actorType==14)drawNumber(g,cellX,cellY,actionCount,-1);
		if(actorType==29)drawNumber(g,cellX,cellY,ammo2,6);
		if(isRubbers&&comboPending&&comboStart==actorType)Resources.drawFrame(cellX,cellY,362,g);
	}

	/**
	 * Draw a number badge: current, or current / max.
	 * A negative {@code max} draws only {@code current}.
	 */
	private static void drawNumber(Graphics g, int cellX, int cellY,
	        int current, int max) {
		// Base offset: digit width
		int digitW = Resources.getFrameInfo(393, 2) - 1;
		int digitH = Resources.getFrameInfo(393, 3);

		// Each value is drawn with at most two glyphs, so current and max are expected in 0..99.
		// digitIcons[10] is the separator.
		int totalDigits = (current > 9) ? 2 : 1;
		if (max > 0) totalDigits += 2;  // separator + first digit of max

		// Right-aligns the badge in a 10 px cell, with glyphs one pixel narrower than their frame.
		// With current 5, max 18 and digitW 4 there are 4 glyphs, so startX = cellX + 10 - 16 - 1
		// = cellX - 7.
		int startX = cellX + (10 - (totalDigits + (max > 9 ? 1 : 0)) * digitW - 1);
		int startY = cellY + (10 - digitH);

		// current
		if (current > 9) {
			Resources.drawFrame(startX,startY,digitIcons[current/10],g);
			startX += digitW;
		}
		Resources.drawFrame(startX,startY,digitIcons[current%10],g);
		if (max < 0) return;

		// separator
		Resources.drawFrame(startX=startX+digitW,startY,digitIcons[10],g);

		// max
		startX += digitW;
		if (max > 9) {
			Resources.drawFrame(startX,startY,digitIcons[max/10],g);
			startX += digitW;
		}
		Resources.drawFrame(startX,startY,digitIcons[max%10],g);
	}

	private static void restoreClip() {
		Graphics g = screenGraphics;
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void handleKeyAction(int action) {
		switch (action) {
			// Two actions map to each direction bit. Bits are only ORed in here and are cleared in
			// resetGame.
			case 1: case 12: keyMask |= 1; break;
			case 2: case 18: keyMask |= 2; break;
			case 3: case 14: keyMask |= 4; break;
			case 4: case 16: keyMask |= 8; break;
			case 6:           doorOpen    = true;      break;
			case 7: case 15: comboPending = false;
				if(activeItem>=0&&actorTypes2[activeItem]==7)bonusIndex = -1;
				if(activeItem!=-1&&actorTypes2[activeItem]==3){
					// Saves the screen to return to. handleMenuKey goes back to hudWidth from
					// screen 19.
					hudWidth = musicVolume;
					changeScreen(19,(byte)1);return;
				}
				changeScreen(musicVolume, (byte) 3); return;
		}
	}

	private static int readCellGrid(byte[] buf, int pos) {
		// Record layout: an unsigned count byte, then 4 bytes per cell (x, y and a big-endian
		// 16-bit icon id). A count of 3 reads 13 bytes, and the return value points just past
		// them.
		int cellCount = toUnsigned(buf[pos++]);
		boolean resize = cellRevealed == null;
		// Revealed flags survive a reload when the cell count is unchanged. They are cleared only
		// when the array is reallocated.
		if (!resize && cellRevealed.length != cellCount) resize = true;
		cellX2 = new byte[cellCount];
		cellY = new byte[cellCount];
		cellIcon = new short[cellCount];
		if (resize) cellRevealed = new boolean[cellCount];

		for (int i = 0; i < cellCount; i++) {
			cellX2[i] = buf[pos++];
			cellY[i] = buf[pos++];
			if (resize) cellRevealed[i] = false;
			cellIcon[i] = (short) (toUnsigned(buf[pos++]) << 8 | toUnsigned(buf[pos++]));
		}
		return pos;
	}

	/** Unpacks the map size and one bit per map cell. */
	private static void readMapBits(byte[] data) {
		// Layout: data[0] is the width and data[1] the height. From data[2] on there is one bit
		// per cell, least significant bit first. A 10x3 map uses 30 bits, in data[2]..data[5].
		int part=0;
		part++;
		hudIndexA = data[0];
		part++;
		hudIndexB = data[1];
		hudBytesB = new byte[hudIndexA*hudIndexB];
		for(int i=0;i<hudIndexA*hudIndexB;i++)
		{
			hudBytesB[i]=(byte)((data[part]&(1<<(i%8)))>>(i%8));
			// Moves to the next byte after every 8 cells.
			if(i%8==7)part++;
		}
	}

	private static void addMarkPosition(int current, int max) {
		for(int i=0;i<hudPosition;i++)
		{
			// A pair already stored is ignored, so each mark is flooded only once.
			if(hudBytesC[i*2]==current&&hudBytesC[i*2+1]==max)return;
		}
		hudBytesC[hudPosition*2]=(byte)current;
		hudBytesC[hudPosition*2+1]=(byte)max;
		hudPosition++;
	}

	/**
	 * Turns every 4-connected cell of value 1 into 2. Cells already at 2 stop the recursion, so
	 * repeated fills are harmless. Recursion depth can reach width * height.
	 */
	private static void floodFillMap(int x,int y){
		byte i=hudBytesB[x+y*hudIndexA];
		if(i==1){
			hudBytesB[x+y*hudIndexA]=2;
			if(x+1<hudIndexA)floodFillMap(x+1,y);
			if(y+1<hudIndexB)floodFillMap(x,y+1);
			if(x>0)floodFillMap(x-1,y);
			if(y>0)floodFillMap(x,y-1);
		}
	}

	private static void updateDialogs(int dt) {
		// A canMove request becomes exactly one dialog push. handleMenuKey actions 7 and 15
		// request another one through gamePadFlag.
		if (canMove) { canMove = false; gamePadFlag = true; }
		if (gamePadFlag) {
			gamePadFlag = false;
			int[] dialogIds= {129, 130, 131, 132, 133, 134, 135};
			int[] soundIds = {379, 381, 382, 377, 380, 378, 383};
			pushMessages(dialogIds, (String[][]) null, soundIds);
		}
	}

	private static void drawSplash(Graphics g) {
		g.setClip(0,0,GameCanvas.width,GameCanvas.height);
		drawWrapped(g,GameCanvas.width>>1,GameCanvas.height>>1,0,0);
		String txt = Resources.getText(166);
		final MenuPanel panel = new MenuPanel(txt,GameCanvas.width,2);
		g.setColor(0xC8C8C8);
		panel.paint(g, 0, 0);
		// The flag is set on every menu key, so the screens are refreshed once per key and then
		// the flag is cleared.
		if(gameSoundFlag){
			GameController.refreshScreens();
			gameSoundFlag=false;
		}
		renderBottomRightHud(g);
	}

	private static void drawBoardView() {
		final Graphics g = screenGraphics;
		// The marks are flooded before drawing so reached cells (2) get the third colour. Cells of
		// 0 and 1 get the first two.
		for(int i=0;i<hudPosition;i++)floodFillMap(hudBytesC[i*2],hudBytesC[i*2+1]);

		g.setColor(0x000000);
		g.setClip(0, 0,GameCanvas.width,GameCanvas.height);
		g.fillRect(0, 0,GameCanvas.width,GameCanvas.height);
		String txt = Resources.getText(166);
		final MenuPanel panel = new MenuPanel(txt,GameCanvas.width,2);
		int i0T=Resources.getFrameInfo( 368, 3 );
		int i0W=Resources.getFrameInfo( 368, 2 );
		int i0P=0;
		int by=Math.max(6,panel.height - i0T);
		while( i0P < GameCanvas.width ){
			Resources.drawFrame(i0P,by,368,g);
			i0P+=i0W;
		}
		boardTop = by+Resources.getFrameInfo(368,3)+Resources.getFrameInfo(375,3)+6;
		int bW=hudIndexA*4;
		int bH=hudIndexB*4;
		int bL=(GameCanvas.width>>1)-(bW>>1);
		boardLeft=bL;
		boardRight=bL+bW;
		boardBottom=boardTop+bH;
		int c0f1 = 15197903;
		int c0f2 = 12040119;
		int c0f3 = 8552537;
		for(int i=0;i<hudIndexA*hudIndexB;i++){
			if(hudBytesB[i]==0)g.setColor(c0f1);
			else if(hudBytesB[i]==1)g.setColor(c0f2);
			else g.setColor(c0f3);
			// Each map cell is a 4x4 block, and the board is centred horizontally below the header
			// strip.
			g.fillRect((i%hudIndexA)*4+bL,(i/hudIndexA)*4+boardTop,4,4);
		}
		by=boardTop;
		int bsW=Resources.getFrameInfo(375,2);
		int s_c_h=Resources.getFrameInfo(375,3);
		while(by<boardBottom){
			Resources.drawFrame(bL-bsW,by,373,g);
			Resources.drawFrame(boardRight,by,374,g);
			by+=s_c_h;
		}
		bL=boardLeft;
		while(bL<boardRight){
			Resources.drawFrame(bL,boardTop-s_c_h,375,g);
			Resources.drawFrame(bL,boardBottom,376,g);
			bL+=s_c_h;
		}
		int bL_0_offset=Resources.getFrameInfo(371,2);
		int bL_1_offset=Resources.getFrameInfo(371,3);
		int bL_0_2=bL_0_offset-Resources.getFrameInfo(375,2);
		int bL_1_2=bL_1_offset-Resources.getFrameInfo(375,3);
		Resources.drawFrame(boardLeft-bL_0_offset+bL_0_2,boardTop-bL_1_offset+bL_1_2, 369, g);
		Resources.drawFrame(boardRight-bL_0_2,boardTop-bL_1_offset+bL_1_2, 370, g);
		Resources.drawFrame(boardLeft-bL_0_offset+bL_0_2,boardBottom-bL_1_2, 371, g);
		Resources.drawFrame(boardRight-bL_0_2,boardBottom-bL_1_2, 372, g);

		// icon 377 is drawn last, on top of the others
		int act=0;
		// Sized for the worst case where every revealed cell is a flag, at two bytes (x, y) per
		// flag.
		flagPositions=new byte[cellRevealed.length*2];
		for(int i=0;i<cellRevealed.length;i++) {
			if (cellRevealed[i]) {
				if (cellIcon[i] != 377) {
					Resources.drawFrame(cellX2[i] * 4 + boardLeft, cellY[i] * 4 + boardTop, cellIcon[i], g);
				}
				else{
					flagPositions[act*2]=cellX2[i];
					flagPositions[act*2+1]=cellY[i];
					act++;
				}
			}
		}
		for(int i=0;i<act;i++) {
			Resources.drawFrame(flagPositions[i*2]*4+boardLeft,flagPositions[i*2+1]*4+boardTop,377,g);
		}
	}

	private static void handleMenuKey(int action) {
		gameSoundFlag=true;
		switch(action){
			case 6:
				changeScreen(hudWidth,(byte)3);break;
			case 7:
			case 15:
				gamePadFlag=true;break;
			case 10:
				changeScreen(hudWidth,(byte)3);break;
		}
	}

	private static void swapEntries(int a, int b) {
		byte tmpKind = entryKinds[a];
		int  tmpSort = entrySorts[a];
		byte tmpData = entryData[a];
		entryKinds[a] = entryKinds[b];
		entrySorts[a] = entrySorts[b];
		entryData[a]  = entryData[b];
		entryKinds[b] = tmpKind;
		entrySorts[b] = tmpSort;
		entryData[b]  = tmpData;
	}

	/** Quicksort of the draw entries in [lo, hi) by their sort key. */
	private static void sortEntries(int lo, int hi) {
		if (hi > lo + 1) {
			int pivot = entrySorts[lo];
			int left = lo + 1, right = hi;
			// Partition: keys above the pivot are swapped to the shrinking right end, and equal
			// keys stay on the left. The loop exits with left == right.
			while (left < right) {
				if (entrySorts[left] > pivot) { swapEntries(left, --right); }
				else { left++; }
			}
			// Moves the pivot between the two halves. Neither recursive range includes it, so each
			// call shrinks the range by at least one.
			swapEntries(left - 1, lo);
			sortEntries(lo, left - 1);
			sortEntries(right, hi);
		}
	}

	private static void addEntry(byte kind, int mapX, int mapY, byte data) {
		// Entries whose map position falls off screen are never queued.
		if(!isOnScreen(mapX-camera[0]+(GameCanvas.width>>1),mapY-camera[1]+(viewHeight>>1)))return;
		final int i0 = entryCount;
		// When the arrays are full, further entries are silently dropped.
		if( i0 == entryKinds.length ){
			return;
		}
		entryKinds[i0] = kind;
		entrySorts[i0] = mapY;
		entryData[i0] = data;
		++entryCount;
	}

	private static void drawEntries(Graphics g) {
		for( int g8E = 0; g8E < entryCount; g8E++ ){
			byte entryKind = entryKinds[ g8E ];
			if( entryKind == 0 ){
				drawPlayer( g );
			}
			else if( entryKind == 1 ){
				drawEnemy( g, entryData[ g8E ] );
			}
			if( entryKind == 2 ){
				drawAnim( g, entryData[ g8E ] );
			}
			if( entryKind == 3 ){
				drawCharacter( g );
			}
			if( entryKind == 4 ){
				drawTowerLayers( g );
			}
			if( entryKind == 5 && eatenFlag ){
				drawHeroMarker( g );
			}
			// The draw routines may change the clip, so it is reset to the view area after every
			// entry.
			g.setClip(0,0,GameCanvas.width,viewHeight-1);
		}
	}

	private static void collectEntries() {
		entryCount = 0;
		// Positions are 8.8 fixed point, so >> 8 gives pixels. Hero tiles are scaled by 16
		// instead. The sort key is the map Y.
		addEntry( (byte) 0, scrollX >> 8, scrollY >> 8, (byte) -1 );
		if( hasAltTiles ){
			addEntry( (byte) 3, doorX >> 8, doorY >> 8, (byte) -1 );
		}
		if( hasItems ){
			addEntry( (byte) 4, bossX >> 8, bossY >> 8, (byte) -1 );
		}
		if( eatenFlag ){
			addEntry( (byte) 5, heroX * 16, heroY * 16, (byte) -1 );
		}
		// Enemies are not queued on screens 14 and 15.
		if( currentScreen != 14 && currentScreen != 15 ){
			for( byte g8E = 0; g8E < 16; g8E++ ){
				if( blockFramesE[g8E] != 0 ){
					addEntry( (byte) 1, blockSpeedsA[g8E] >> 8, blockSpeedsB[g8E] >> 8, g8E );
				}
			}
		}
		for( byte a = 0; a < 8; a++ ){
			if( animState[a] != 0 ){
				addEntry( (byte) 2, blockXs[a] >> 8, blockYs[a] >> 8, a );
			}
		}
	}

	private static void drawOverlays(Graphics g) {
		if( comboActive ){
			drawHealthBar( g );
		}
		if( bossNear ){
			drawEnergyBar( g );
		}
	}

	private static void drawEffects(Graphics g) {
		if( hasItems ){
			for( int i = 0; i < itemActive.length; i++ ){
				if( itemActive[i] ){
					int x = ( itemXs[i] >> 8 ) - camera[0] + ( GameCanvas.width >> 1 );
					int y = ( itemYs[i] >> 8 ) - camera[1] + ( viewHeight >> 1 );
					// Advances one sprite frame per 200 timer units and wraps around the sprite
					// list.
					int frame = ( itemTimers[i] / 200 ) % itemSprites.length;
					Resources.drawFrame( x, y, itemSprites[frame], g );
				}
			}
		}
		if( hintCount > 0 ){
			drawHints( g );
		}
		if( spriteX2 != 0 ){
			g.setColor( 0xD34906 );
			int hintX = spriteY2 * 16 - camera[0] + ( GameCanvas.width >> 1 );
			int startY = spriteVelX * 16 - 8 - camera[1] + ( viewHeight >> 1 );
			int endY = ( spriteVelX + 3 ) * 16 - camera[1] + ( viewHeight >> 1 );
			g.drawLine( hintX - 1, startY, hintX + spriteVelY, endY + spriteLife );
			if( spriteX2 == 2 ){
				g.drawLine( hintX - 3, startY, hintX + spriteVelY, endY + spriteLife );
			}
		}
		if( hasParticles ){
			for( int i = 0; i <= menuPrimary.lastIndex; i++ ){
				g.setColor( 0xfFC000 );
				// Particle coordinates use 14 fraction bits and are already in screen space, so no
				// camera offset is applied here. drawSparkLines adds the offset.
				int px = menuPrimary.xs[i] >> 14;
				int py = menuPrimary.ys[i] >> 14;
				g.drawLine( px, py, px, py );
			}
		}
		if( hasTrail ){
			drawTarget( g );
		}
		if( blocked ){
			// 7x7 grid of black squares growing with effectTable
			g.setClip( 0, 0, GameCanvas.width, GameCanvas.height );
			g.setColor( 0x000000 );
			for( int i = 0; i < 7; i++ ){
				for( int j = 0; j < 7; j++ ){
					// Each square is centred in its cell and scaled by effectTable/16, where 16 is
					// a full cell. With cellWidth2 34 and a value of 8, the square is 17 px wide,
					// starting at i*34 + 17 - 8.
					int x = i * cellWidth2 + ( cellWidth2 >> 1 ) - ( ( cellWidth2 >> 1 ) * effectTable[i][j] / 16 );
					int y = j * cellHeight2 + ( cellHeight2 >> 1 ) - ( ( cellHeight2 >> 1 ) * effectTable[i][j] / 16 );
					int w = cellWidth2 * effectTable[i][j] / 16;
					int h = cellHeight2 * effectTable[i][j] / 16;
					g.fillRect( x, y, w, h );
				}
			}
			g.setClip( 0, 0, GameCanvas.width, viewHeight - 1 );
		}
	}

	private static void resetGame() {
		for( int i = 0; i < alive.length; i++ ){
			alive[i] = false;
		}
		blocked = true;
		active2 = false;
		// Clears held directions and disables movement until the wipe ends.
		keyMask = 0;
		effectActive = true;
		effectX = 0;
		effectY = 0;
		effectTable = new int[7][7];
		effectDelay = 0;
		// Integer division: on a 240 px screen, 7 cells of 34 px leave the right 2 px uncovered.
		cellWidth2 = GameCanvas.width / 7;
		cellHeight2 = GameCanvas.height / 7;
	}

	private static void drawHeroMarker(Graphics g) {
		int tileX = heroX * 16 - camera[0] + ( GameCanvas.width >> 1 );
		int tileY = heroY * 16 - camera[1] + ( viewHeight >> 1 );
		switch( effectTimer ){
			case 0:
				Resources.drawFrame( tileX, tileY, 148, g );
				Resources.drawFrame( tileX, tileY, 145, g );
				Resources.drawFrame( tileX, tileY, 146, g );
				if( effectIndex == 0 ){
					Resources.drawFrame( tileX + heroDx, tileY + heroDy, 147, g );
				}
				else{
					Resources.drawFrame( tileX + heroDx, tileY + heroDy, 149, g );
				}
				break;
			case 1:
				Resources.drawFrame( tileX, tileY, 150, g );
				Resources.drawFrame( tileX, tileY, 151, g );
				Resources.drawFrame( tileX, tileY, 152, g );
				break;
		}
	}

	private static void updateTimers(int dt) {
		if( hasAltTiles ){
			updateChaser( dt );
		}
		if( hasItems ){
			updateMover( dt );
		}
		if( hasSparks ){
			collectMarkers();
		}
		// Clearing alarmActive makes HUD 12 appear only once after the blocks run out.
		if( blockCount <= 0 && alarmActive ){
			alarmActive = false;
			GameController.menuShown = false;
			HudManager.show( 12, null );
		}
		if( fadeIn ){
			loadTarget();
		}
		if( hasTrail ){
			advanceTimer( dt );
		}
		if( hasBoard ){
			spriteTimer += dt;
			spriteVelY += nextRandom() % 3;
			// Each value drifts by nextRandom() % 3 per frame and snaps back to 0 once its
			// magnitude passes 4.
			if( Math.abs( spriteVelY ) > 4 ){
				spriteVelY = 0;
			}
			spriteLife += nextRandom() % 3;
			if( Math.abs( spriteLife ) > 4 ){
				spriteLife = 0;
			}
			if( hasParticles ){
				spinTimer += dt;
				if( spinTimer > 200 ){
					int cx = spriteY2 * 16 - camera[0] + ( GameCanvas.width >> 1 ) - 3;
					int cy = ( spriteVelX + 3 ) * 16 - camera[1] + ( viewHeight >> 1 ) + spriteLife;
					menuPrimary.emit( 5, cx, cy, 20, 5, 0, 360, 300, 50 );
					// Subtracting 200 instead of zeroing keeps the remainder, so emission stays at
					// one burst per 200 units.
					spinTimer -= 200;
				}
				menuPrimary.update( dt );
			}
			// The effect lasts 6000 timer units. Then input comes back and every related field is
			// reset.
			if( spriteTimer >= 6000 ){
				active2 = true;
				hasBoard = false;
				hasDart = false;
				spriteVelY = 0;
				spriteLife = 0;
				spriteX2 = 0;
				hasParticles = false;
			}
		}
		if( eatenFlag ){
			switch( effectTimer ){
				case 0:
					effectCount += dt;
					int speed = 500;
					// When cellChanged is set, the marker blinks every 150 units instead of 500
					// and shakes by random offsets.
					if( cellChanged ){
						speed = 150;
					}
					if( effectCount >= speed ){
						effectCount -= speed;
						effectIndex = effectIndex == 0 ? 1 : 0;
						if( cellChanged ){
							heroDx = nextRandom() % 3;
							heroDy = nextRandom() % 3;
						}
						else{
							heroDx = 0;
							heroDy = 0;
						}
					}
					break;
			}
		}
		// Wipe timing: every 20 dt is one step, and the while loop catches up several steps after
		// a long frame. Every 8 steps effectDelay grows by one, up to 12. A cell with i + j == k
		// starts growing at step 8k and gains one unit per step, so it reaches 16 at step 8k + 15.
		if( blocked ){
			effectX += dt;
			if( effectX >= 20 ){
				while( effectX >= 20 ){
					effectX -= 20;
					effectY++;
					if( effectY >= 8 ){
						effectY = 0;
						if( effectDelay < 12 ){
							effectDelay++;
						}
					}
					for( int i = 0; i < 7; i++ ){
						for( int j = 0; j < 7; j++ ){
							int sum = i + j;
							if( sum <= effectDelay ){
								effectTable[i][j]++;
							}
							// Cells behind the front (sum < effectDelay) may pass 16 and keep
							// growing. The wipe ends when a cell on the front reaches 16.
							// effectDelay stops at 12 (the sum for cell 6,6), so that cell starts
							// at step 96 and ends the wipe at step 111, about 2220 dt after
							// resetGame.
							if( effectTable[i][j] >= 16 ){
								if( sum < effectDelay ){
									continue;
								}
								effectActive = false;
								active2 = true;
								active = true;
								blocked = false;
								// The transition always ends here. With no lives left it opens HUD
								// 11 instead of resuming play.
								if( lives <= 0 ){
									GameController.menuShown = false;
									HudManager.show( 11, null );
								}
								return;
							}
						}
					}
				}
			}
		}
	}

	private static void drawSparkLines(Graphics g) {
		for (int i = 0; i <= animator.lastIndex; i++) {
			g.setColor(0x000000);
			int px = (animator.xs[i] >> 14) - camera[0] + (GameCanvas.width >> 1);
			int py = (animator.ys[i] >> 14) - camera[1] + (viewHeight >> 1);
			g.drawLine(px, py, px, py);
		}
	}

	private static void drawHints(Graphics g) {
		for (int i = 0; i < hintCount; i++) {
			Resources.drawFrame(hintPos[i * 2] * 16 - camera[0] + (GameCanvas.width >> 1), hintPos[i * 2 + 1] * 16 - camera[1] + (viewHeight >> 1), 129, g );
		}
	}
}
