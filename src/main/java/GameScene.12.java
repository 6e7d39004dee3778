import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameCanvas {

	public static byte mode = 0;
	private static byte level = 0;
	
	private static int levelTimer, shakeX, shakeY, shakeAmount, pauseTimer;
	
	private static byte warmupTimer;
	private static final short[] batHitIndices = {163, 164, 166, };
	public static boolean shopItemOwned = false;
	
	private static byte comboIndex;
	private static final byte[] swipeKeyBuffer = {19, 16, 17, 16, };
	// key sequence that skips to the next level
	private static final byte[] sparkCooldowns = {13, 17, 13, 13, };
	
	private static boolean flashFlag;
	private static int lastKey = -1;
	private static int animTick2;
	public static boolean idle = true;
	
	private static int screenWidth, screenHeight;
	
	public static Graphics sG;
	
	private static boolean drawing = false;
	private static boolean playSync;
	private static boolean isTrial;
	private static boolean needsRedraw;
	private static long randomSeed;
	private static boolean completed;
	
	public static int bSX, bSY;
	
	private static boolean hasDart;
	private static boolean hasBoard;
	private static boolean bonusActive;
	private static boolean cellReady;
	
	private static byte[] grid;
	private static int boardCols;
	private static int boardRows;
	private static int dialogWidth;
	private static int bonusScore;
	private static int dialogRow;
	private static int dialogCol;
	private static int dialogSpacing;
	private static int blinkPhase;
	private static int dialogIndex;
	private static int bestMatch;
	private static int dialogStep, dialogLimit;
	private static int dialogMax, dialogMin;
	private static byte dialogSelected;
	private static boolean dialogOpen;
	private static boolean deathShown;
	private static boolean boardCleared;
	private static boolean canSave;
	private static boolean dialogDirty;
	private static boolean animating;
	private static boolean dialogLocked;
	private static boolean dialogBlink;
	private static byte[] dialogBytesA;
	private static byte[] dialogBytesB;
	private static byte[] dialogBytesC;
	private static int dialogPos;
	private static int dialogHeightMax;
	private static int dialogTimer, dialogTimerB, dialogTimerC, dialogTimerD;
	private static int[]	
		spriteX, cellsD, 
		cellsC, spriteY;
	private static boolean[] cellFlagsA;
	private static boolean[] alive2;
	private static boolean ballFlag;
	private static boolean cellActive;
	private static boolean cellLocked;
	
	
	
	private static boolean moveMonster(int index) {
		int dir = dialogBytesC[index];

		int oldX = dialogBytesA[index];
		int oldY = dialogBytesB[index];

		int newX = oldX;
		int newY = oldY;

		switch (dir)
		{
			default:
				break;

			case 1: // right
				newX++;
				break;

			case 2: // up
				newY--;
				break;

			case 3: // left
				newX--;
				break;

			case 4: // down
				newY++;
				break;
		}

		boolean validMove = true;

		if (newX < 0 || newY < 0 || newX >= boardCols || newY >= boardRows) {
			validMove = false;
		} else {
			// A monster standing on tile 11 may also cross vines (4); stepping onto tile 3 turns
			// the cell it left into 11.
			byte target = grid[oldY * boardCols + oldX];
			byte tile = grid[newY * boardCols + newX];

			if (tile == 1 || tile == 2 || tile == 3 || (target == 11 && tile == 4)) {
				dialogBytesA[index] = (byte) newX;
				dialogBytesB[index] = (byte) newY;

				if (tile == 3) {
					grid[oldY * boardCols + oldX] = 11;
					dialogIndex -= 30;
					// Popups use the same cell-to-pixel mapping as drawCell plus 3 to centre
					// horizontally; cell (0,0) maps to (10,21).
					addPopup("-30", (newX + 1) * 7 + 3, (newY + 3) * 7, 1500,
							512);
				}
				if (tile == 2) {
					dialogIndex -= 60;
					addPopup("-60", (newX + 1) * 7 + 3, (newY + 3) * 7, 1500,
							512);
				}
			} else {
				validMove = false;
			}
		}

		if (!validMove) {
			// choose a random new direction
			dialogBytesC[index] = (byte) ((nextRandom() >>> 1) % 4 + 1);
		}

		return validMove;
	}

	private static void spreadVines() {
		for (int y = 0; y < boardRows; y++)
		{
			for (int x = 0; x < boardCols; x++)
			{
				int index = y * boardCols + x;
				// (r >>> 1) % 100 <= 10 accepts 11 of 100 values, about 11% per vine per call.
				if (grid[index] == 4 && (nextRandom() >>> 1) % 100 <= 10)
				{
					int dx = x;
					int dy = y;

					// Without >>> 1 the remainder can be -1, 0 or 1, so a vine may spread in any
					// direction; the loop repeats until the target differs from the source.
					while (dx == x && dy == y) {
						boolean dir = (nextRandom() >>> 1) % 2 == 0;
						if (dir) {
							dx += nextRandom() % 2;
						} else {
							dy += nextRandom() % 2;
						}
					}

					if (dx < 0 || dy < 0 || dx >= boardCols || dy >= boardRows) {
						continue;
					}

					// A vine created right of or below the scan point is reached later in this
					// same pass and may spread again.
					index = dy * boardCols + dx;
					if (grid[index] == 12)
					{
						grid[index] = 3;
						drawCell(dx, dy);
					} else if (grid[index] == 1) // ground
					{
						grid[index] = 4; // vine
						drawCell(dx, dy);
					}
				}
			}
		}
	}

	private static void dropBoulders() {
		// Scanning bottom-up from the second-last row moves each tile at most one row per call,
		// while a stacked column still drops together.
		for (int y = boardRows - 2; y >= 0; y--)
		{
			for (int x = boardCols - 1; x >= 0; x--)
			{
				int index = y * boardCols + x;
				byte tile = grid[index];
				if (tile != 2 && tile != 3 && tile != (byte) 12)
				{
					continue;
				}

				byte belowTile = grid[index + boardCols];

				boolean fall = false;
				boolean occupied = false;

				if (belowTile == 1) // ground
				{
					fall = true;
				} else if (tile == (byte) 12 && (belowTile == (byte) 10 || belowTile == (byte) 11)) // falling onto a monster
				{
					fall = true;
					occupied = true;
				}

				if (fall)
				{
					grid[index + boardCols] = tile;
					grid[index] = 1; // ground

					if (occupied)
					{
						for (int i = 0; i < dialogPos; i++)
						{
							if (dialogBytesA[i] == x && dialogBytesB[i] == y + 1) {
								dialogBytesA[i] = -1;
								break;
							}
						}
					}

					// redraw
					drawCell(x, y);
					drawCell(x, y + 1);
				}
			}
		}
	}

	private static void showDeath()
	{
		deathShown = true;

		addPopup("SLURTS!", (dialogStep + 1) * 7 + 3, (dialogLimit + 3) * 7,
				1500, 512);
	}

	private static void movePlayer()
	{
		int newStep = dialogStep;
		int newLimit = dialogLimit;

		// the tile left behind points the tail towards the new head position
		int coverTile;
		// Direction codes are 3 left, 1 right, 4 up and anything else down; the cover tile 6, 5, 8
		// or 7 records that direction so moveTail can follow the body.
		if (dialogSelected == 3) {
			coverTile = 6;
			newStep--;
		} else if (dialogSelected == 1) {
			coverTile = 5;
			newStep++;
		} else if (dialogSelected == 4) {
			coverTile = 8;
			newLimit--;
		} else {
			coverTile = 7;
			newLimit++;
		}

		// dont go out of bounds
		if (newStep < 0 || newLimit < 0 || newStep >= boardCols
				|| newLimit >= boardRows) {
			showDeath();
		} else {
			int index = newLimit * boardCols + newStep;
			byte tile = grid[index];
			switch (tile) {
				default:
					break;

				case 0:
					dialogIndex++;
					dialogSpacing++;
					break;

				case 2:
					dialogIndex += 60;
					addPopup("60", (newStep + 1) * 7 + 3, (newLimit + 3) * 7,
							1500, 512);
					break;

				case 3:
					dialogIndex += 30;
					addPopup("30", (newStep + 1) * 7 + 3, (newLimit + 3) * 7,
							1500, 512);
					animating = true;
					dialogSpacing = 0;
					bonusScore += 3;
					break;

				case 10: // monster
				case 11:
					// A monster can be eaten only while lastKey is 15; catching one scores 40 plus
					// the usual 1 for the dug cell.
					if (lastKey != 15)
					{
						showDeath();
						return;
					}

					// catch monster
					for (int i = 0; i < dialogPos; i++)
					{
						if (dialogBytesA[i] == newStep && dialogBytesB[i] == newLimit) {
							dialogBytesA[i] = -1;
							break;
						}
					}

					dialogIndex += 40;
					addPopup("40", (newStep + 1) * 7 + 3, (newLimit + 3) * 7,
							1500, 512);
					dialogIndex++;
					dialogSpacing++;
					break;

				case 4: // vine
				case 5: // own body
				case 6:
				case 7:
				case 8:
				case 12:
					showDeath();
					return;
			}

			// place the cover tile
			grid[dialogLimit * boardCols + dialogStep] = (byte) coverTile;

			// head
			grid[newLimit * boardCols + newStep] = 9;

			// redraw
			drawCell(dialogStep, dialogLimit);
			drawCell(newStep, newLimit);

			// move player head
			dialogStep = newStep;
			dialogLimit = newLimit;

			// Every 10 dug tiles the tail skips one move, so the worm grows by one cell and the
			// counter keeps the remainder.
			if (dialogSpacing >= 10) {
				dialogSpacing -= 10;
			} else {
				moveTail();
			}

			// Clearing this lets handleKey2 accept one new direction per step, so two quick turns
			// cannot reverse the head into its own neck before the worm moves.
			dialogOpen = false;
		}
	}

	private static boolean moveTail()
	{
		int newMax = dialogMax;
		int newMin = dialogMin;

		int oldMax = newMax;
		int oldMin = newMin;

		// follow the direction stored in the body tile
		byte tile;
		// The tile under the tail names where the next body cell lies: 6 left, 5 right, 8 up, 7
		// down.
		if ((tile = grid[newMin * boardCols + newMax]) == 6) {
			newMax--;
		} else if (tile == 5) {
			newMax++;
		} else if (tile == 8) {
			newMin--;
		} else if (tile == 7) {
			newMin++;
		}

		// tail has caught up to head...
		if (newMax == dialogStep && newMin == dialogLimit)
		{
			return true;
		}

		grid[oldMin * boardCols + oldMax] = 1; // ground

		// redraw
		drawCell(oldMax, oldMin);

		dialogMax = newMax;
		dialogMin = newMin;

		return false;
	}

	private static void generateLevel() {
		for (int i = 0; i < (boardRows * boardCols); i++) 
		{
			grid[i] = 0;
		}

		// the level number seeds the generator unless random mode is on
		if (!dialogLocked)
			randomSeed = dialogRow;
		else
			randomSeed = System.currentTimeMillis();

		// Level 5 with bonus 3 gives 350 - 50 + 3 = 303; from level 15 without bonus the value is
		// held at 200.
		dialogWidth = 350 - dialogRow * 10 + bonusScore;
		if (dialogWidth < 200) {
			dialogWidth = 200;
		}
		
		// create ground patches of dirt
		int count = (nextRandom() >>> 1) % 20;

		for (int i = 0; i < count; i++) {
			int px = (nextRandom() >>> 1) % boardCols;
			int py = (nextRandom() >>> 1) % boardRows;

			int pw = (nextRandom() >>> 1) % 5 + 2;
			int ph = (nextRandom() >>> 1) % 5 + 2;

			for (int dy = 0; dy < ph; dy++) {
				for (int dx = 0; dx < pw; dx++) {
					int x = px + dx;
					int y = py + dy;

					if (x < boardCols && y < boardRows) {
						grid[y * boardCols + x] = 1; // ground
					}
				}
			}
		}

		count = (nextRandom() >>> 1) % 10;

		for (int i = 0; i < count; i++) {
			int px = (nextRandom() >>> 1) % boardCols;
			int py = (nextRandom() >>> 1) % boardRows;

			grid[py * boardCols + px] = 12;
		}

		count = (nextRandom() >>> 1) % (3 + (dialogRow >> 2));

		for (int i = 0; i < count; i++) {
			int px = (nextRandom() >>> 1) % boardCols;
			int py = (nextRandom() >>> 1) % boardRows;

			grid[py * boardCols + px] = 3;
		}

		count = (nextRandom() >>> 1) % 6 + 1;
		for (int i = 0; i < count; i++) {
			int px = (nextRandom() >>> 1) % boardCols;
			int py = (nextRandom() >>> 1) % boardRows;

			grid[py * boardCols + px] = 2;
		}

		// place weeds
		count = (nextRandom() >>> 1) % (2 + (dialogRow >> 1));

		for (int i = 0; i < count; i++) {
			int px = (nextRandom() >>> 1) % boardCols;
			int py = (nextRandom() >>> 1) % boardRows;

			// Placement order matters: later tiles overwrite earlier ones, except that weeds never
			// replace tile 2.
			if (grid[py * boardCols + px] != 2) {
				grid[py * boardCols + px] = 4; // vine
			}
		}
		
		// place monsters
		dialogBytesC = new byte[count = ((nextRandom() >>> 1) % (dialogRow + 1))];
		dialogBytesA = new byte[count];
		dialogBytesB = new byte[count];
		dialogPos = count;

		for (int i = 0; i < count; i++)
		{
			dialogBytesA[i] = dialogBytesB[i] = -1;

			// A monster gets 32 tries to find ground; if none succeeds its coordinates stay -1 and
			// it counts as absent.
			for (int j = 0; j < 32; j++) {
				int px = (nextRandom() >>> 1) % boardCols;
				int py = (nextRandom() >>> 1) % boardRows;

				if (grid[py * boardCols + px] != 1) // ground
				{
					continue;
				}

				grid[py * boardCols + px] = 10;

				dialogBytesA[i] = (byte) px;
				dialogBytesB[i] = (byte) py;

				dialogBytesC[i] = (byte) ((nextRandom() >>> 1) % 4 + 1); // random new direction

				break;
			}
		}

		// place the player, avoiding monsters and bombs where possible
		int px = 0;
		int py = 0;

		idLoop: for (int i = 0; i < 256; i++) {
			// px stays below boardCols - 2 so that after up to 3 steps right the tail at px - 1 is
			// still on the board.
			px = (nextRandom() >>> 1) % (boardCols - 2);
			py = (nextRandom() >>> 1) % (boardRows - 1) + 1;

			int j = 0;
			while (j < 3 && grid[py * boardCols + px] != 10 && grid[py * boardCols + px] != 2)
			{
				px++;
				j++;
			}

			// Finding a monster or tile 2 within three cells forces a retry, but after 63 tries
			// the spot is accepted anyway.
			if (j < 3 && i < 63)
				continue;

			// With a clear scan the head and tail sit on the second and third checked cells,
			// heading left.
			dialogStep = px - 2;
			dialogLimit = py;

			dialogMax = px - 1;
			dialogMin = py;

			dialogSelected = 3; // moving left

			grid[py * boardCols + px - 2] = 9; // head
			grid[py * boardCols + px - 1] = 6; // tail

			break idLoop;
		}
		dialogSpacing = 0;
		
		// The rest of the level's randomness is then seeded from the current score.
		if (!dialogLocked)
			randomSeed = dialogIndex;
	}

	private static void renderScreen(Graphics g) {
		drawWrapped(g, SCR_W >> 1, SCR_H >> 1, 0, 0);
		
		drawScore(g);
		drawStatusBar(g);
		
		if (dialogCol > 0) drawCenteredText(0xB8860B, SCR_W >> 1, SCR_H >> 1, "LEVEL " + (dialogRow + 1), g);
		
		if (dialogBlink) drawCenteredText(0xB8860B, SCR_W >> 1, SCR_H >> 1, "PAUSED", g);
		
		renderBottomRightHud(g);
	}
	
	private static void drawBackground() {
		Graphics g = sG;
		
		// The grid is allocated on first draw, so boardCols and boardRows must already be set.
		if (grid == null) 
		{
			grid = new byte[boardCols * boardRows];
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x8B4513);
		g.fillRect(0, 0, screenWidth, screenHeight);

		for (int y = 0; y < boardRows; y++)
		{
			for (int x = 0; x < boardCols; x++)
			{
				drawCell(x, y);
			}
		}
	}
	
	private static void drawCell(int x, int y) 
	{
		Graphics g = sG;
		byte cell = grid[y * boardCols + x];

		// One spare column on the left and three rows on top leave room for the title; each cell
		// is 7 pixels square.
		int drawX = (x + 1) * 7;
		int drawY = (y + 3) * 7;

		switch (cell) {
			case 0:
				g.setColor(0xB8860B);
				g.fillRect(drawX, drawY, 7, 7);
				return;

			case 1: // ground
				g.setColor(0x907007);
				g.fillRect(drawX, drawY, 7, 7);
				return;

			case 2: {
				g.setColor(0x907007);
				g.fillRect(drawX, drawY, 7, 7);
				int sh = 0;
				SpriteRenderer.drawSprite((drawX + sh) + SpriteRenderer.getSpriteOffset(310, 4), drawY + SpriteRenderer.getSpriteOffset(310, 5), 310, g);
				return;
			}

			case 3:
				g.setColor(0);
				g.fillRect(drawX, drawY, 7, 7);
				g.setColor(0xF0F8FF);
				g.fillRect(drawX + 1, drawY + 1, 5, 5);
				g.setColor(0x808080);
				g.drawLine(drawX + 1, drawY + 1, drawX + 5, drawY + 5);
				g.setColor(0xB6B6B6);
				g.drawLine(drawX + 2, drawY + 1, drawX + 5, drawY + 4);
				g.drawLine(drawX + 1, drawY + 2, drawX + 4, drawY + 5);
				g.setColor(0x909090);
				g.fillRect(drawX + 5, drawY + 1, 1, 1);
				g.fillRect(drawX + 1, drawY + 5, 1, 1);
				return;

			// Because 7 is odd, alternating colours continuously across rows yields a
			// checkerboard.
			case 4: { // vine, checkered
				int colorIndex = 0;
				for (int py = 0; py < 7; py++)
				{
					for (int px = 0; px < 7; px++)
					{
						if (colorIndex == 0)
							g.setColor(0x445B20);
						else
							g.setColor(0x004000);

						g.fillRect(drawX + px, drawY + py, 1, 1);

						colorIndex = (colorIndex + 1) & 1;
					}
				}
				break;
			}

			case 5: // body
			case 6:
			case 7:
			case 8:
				g.setColor(0);
				g.fillRect(drawX, drawY, 7, 7);
				return;

			case 9: // head
				if (lastKey == 15) {
					g.setColor(0);
					g.fillRect(drawX, drawY, 7, 7);
					int sprite = 147;
					if ((blinkPhase & 1) == 0) {
						sprite = 149;
					}
					SpriteRenderer.drawSprite(drawX + SpriteRenderer.getSpriteOffset(sprite, 4), drawY + SpriteRenderer.getSpriteOffset(sprite, 5), sprite, g);
					return;
				}
				g.setColor(0x701008);
				g.fillRect(drawX, drawY, 7, 7);
				g.setColor(0);
				g.fillRect(drawX + 1, drawY + 1, 1, 3);
				g.fillRect(drawX + 5, drawY + 1, 1, 3);
				g.fillRect(drawX + 2, drawY + 5, 3, 1);
				return;

			case 10: // monster
			case 11:
				g.setColor(0);
				g.fillRect(drawX, drawY, 7, 7);
				if (cell == 10) {
					g.setColor(0x402090);
				} else {
					g.setColor(0xD02090);
				}
				g.fillRect(drawX + 1, drawY + 1, 5, 4);
				g.fillRect(drawX + 1, drawY + 5, 1, 1);
				g.fillRect(drawX + 3, drawY + 5, 1, 1);
				g.fillRect(drawX + 5, drawY + 5, 1, 1);
				// eyes
				g.setColor(0);
				g.fillRect(drawX + 2, drawY + 2, 1, 2);
				g.fillRect(drawX + 4, drawY + 2, 1, 2);
				return;

			case 12:
				g.setColor(0x8B4513);
				g.fillRect(drawX, drawY, 7, 7);
				g.setColor(0x907007);
				g.fillRect(drawX, drawY, 1, 1);
				g.fillRect(drawX + 6, drawY, 1, 1);
				g.fillRect(drawX, drawY + 6, 1, 1);
				g.fillRect(drawX + 6, drawY + 6, 1, 1);
				return;

			default:
				break;
		}
	}
	
	private static void drawScore(Graphics g)
	{
		Font font = g.getFont();
		
		int fontHeight = font.getHeight();
		
		String gameName = "DARKEST WORM";
		int nameWidth = font.stringWidth(gameName);

		g.setColor(0xB8860B);
		g.drawString(gameName, (screenWidth >> 1) - (nameWidth >> 1), 1, 0);
		
		String text = "SC=" + dialogIndex + " HI=" + bestMatch;
		int textOffset = font.stringWidth(text);
		g.drawString(text, (screenWidth >> 1) - (textOffset >> 1), SCR_H - fontHeight, 0);
		
		if (dialogLocked) 
		{
			g.drawString("R", 1, 1, 0);
		}
	}
	
	private static void handleKey2(int keyCode)
	{
		if (keyCode == 6)
		{
			setMode((byte) 3);
			return;
		}
		
		// After death any key restarts from level 0 with score and bonus cleared.
		if (deathShown)
		{
			deathShown = false;
			canSave = true;
			dialogIndex = 0;
			dialogRow = 0;
			bonusScore = 0;
			return;
		}
		
		if (boardCleared)
		{
			boardCleared = false;
			canSave = true;
			dialogRow ++;
			return;
		}

		if (dialogCol > 0)
		{
			dialogCol = 0;
			return;
		}

		dialogDirty = true;

		// check to see if player is typing in the key combo
		if (sparkCooldowns[comboIndex] == keyCode)
		{
			comboIndex ++;
			if (comboIndex == sparkCooldowns.length)
			{
				boardCleared = true;
				comboIndex = 0;
			}
		} else {
			comboIndex = 0;
		}

		// toggle pause
		if (keyCode == 7 || keyCode == 15)
		{
			if (dialogBlink)
			{
				dialogBlink = false;
				
			} else 
			{
				 dialogBlink = true;
			}
		}

		if (dialogOpen) return;

		// select new direction only if player isnt retracing their tail
		switch (keyCode)
		{
			// Each direction is refused when it is the exact reverse of the current one.
			case 1:
			case 12:
				if (dialogSelected != 2) dialogSelected = 4; // up
				break;

			case 2:
			case 18:	
				if (dialogSelected != 4) dialogSelected = 2; // down
				break;

			case 3:
			case 14:
				if (dialogSelected != 1) dialogSelected = 3; // left
				break;

			case 4:
			case 16:
				if (dialogSelected != 3) dialogSelected = 1; // right
				break;

			// toggle random mode
			case 20:
				if (!dialogLocked)
				{
					dialogLocked = true;
					
				} else 
				{
					dialogLocked = false;
				}
				
				break;
		}

		dialogOpen = true;
	}
	
	private static void updateSprites(int tickDelta)
	{
		if (ballFlag)
		{
			ballFlag = false;
			
			// Positions are fixed point with 8 fraction bits; + binds before <<, so a height of
			// 130 gives (50 + 30) << 8 = 20480.
			dialogTimerC = ((dialogHeightMax - 30) >> 1) + 30 << 8;
			dialogTimerD = ((dialogHeightMax - 30) >> 1) + 30 << 8;
			for (int i = 0; i < 16; i++) alive2[i] = false;
			alive2[0] = true;
			cellFlagsA[0] = false;
			cellsD[0] = dialogTimerC;
			spriteX[0] = (SCR_W >> 1) << 8;
			randomizeVelocity(0);
			
			dialogTimer = 0;
		}
		
		if (!cellActive) return;

		if (cellLocked) return;
		
		updateEnemy(tickDelta);
		
		updateBullets(tickDelta);
		updateParticles(tickDelta);
		
		spawnSprites(tickDelta);
		
		cleanupSprites();

		if (dialogTimer > dialogTimerB) dialogTimerB = dialogTimer;
	}

	private static void spawnSprite(int index)
	{
		// x lies in 40 to SCR_W - 41, y in 30 to dialogHeightMax - 1, both stored shifted by 8.
		int x = ((nextRandom() >>> 1) % (SCR_W - 60 - 20)) + 40;
		int y = ((nextRandom() >>> 1) % (dialogHeightMax - 30)) + 30;
		alive2[index] = true;
		cellFlagsA[index] = false;
		spriteX[index] = x << 8;
		cellsD[index] = y << 8;

		cellsC[index] = spriteY[index] = 0;
	}

	private static void spawnSprites(int tickDelta)
	{
		int step = 2000;
		// Counts 2000-unit boundaries crossed during the last tick: animTick2 4100 with delta 300
		// gives 2 - 1 = 1.
		int num = (animTick2 / step) - (((animTick2 - tickDelta) / step));
		
		for (int i = 0; i < num; i++)
		{
			// about a 21% chance of spawning a sprite
			if (((nextRandom() >>> 1) % (100 + 1)) <= 20)
			{
				// find the first non-active sprite
				int id = -1;
				for (int j = 0; j < 16; j++) {
					if (!alive2[j]) {
						id = j;
						break;
					}
				}

				// if we cant find an empty sprite, quit the function
				if (id == -1) {
					return;
				}

				spawnSprite(id);
			}
		}
	}
	
	private static void randomizeVelocity(int index)
	{
		// find new velocity
		int vx = 0;
		int vy = 0;
		// Without >>> 1 each component can be negative; only vx is forced to a magnitude of at
		// least 8, vy ranges -13 to 13.
		while (Math.abs(vx) < 8) {
			vx = nextRandom() % 14 ;
			vy = nextRandom() % 14;
		}

		cellsC[index] = vx << 8;
		spriteY[index] = vy << 8;
	}
	
}
