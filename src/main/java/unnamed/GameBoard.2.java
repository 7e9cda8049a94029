package unnamed;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends GameCanvas {
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final int[] rowStarts = { 1, 10, 19, 35 };
    public static final String[] helpTexts;
    public static final String[] labels;
    public static final String[] aboutLines;
    public static boolean autoRedraw;
    public static boolean[] bonusUnlocked;
    public static boolean[] cellFilled;
    public static boolean[] achieved;
    public static int counter;
    public static int cursorX2;
    public static byte[][] initialBoard;
    public static int[][] levelMap;
    public static int[][] board;
    public static int[][][] wallFlags;
    public static int[][][] animFrames;
    public static int[][] targetGrid;
    public static int[] pixelBuffer;
    public static int[] colOffsets;
    public static int[][][][] animationFrames;
    public static int[][] bufferD;
    public static int[][] bufferE;
    public static int[][] bufferF;
    public static int[][] bufferG;
    public static int[][] bufferH;
    public static Image background;
    public static int[][] dirtyGrid;
    public static boolean[] animating;
    public static int[] frameCount;
    public static int[] particleFrame;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] levelScores;
    public static int[] lastMoves;
    public static int[] moveCosts;
    public static int[] particleDy;
    public static int[] particleAccelX;
    public static int[] particleAccelY;
    public static int selectedIndex;
    public static int delayFrames;
    public static int lastPicked;
    public static int activeSlot;
    public static int frameCounter;
    public static int baseY2;
    public static boolean[] itemFlags;
    public static int[] cellCodes;
    public static int[] columnWidths;
    public static int[] itemKinds;
    public static int[][] distanceGrid;
    public static int[][] colCosts;
    public static int[] pickedItems;
    public static int[][] cardXs;
    public static int[][] cardYs;
    public static Level componentSheet;
    public static Sprite componentAnim;
    public static Sprite componentAnimAlt;
    public static Level crystalSheet;
    public static Sprite crystalAnim;
    public static Level[] cells;
    public static Sprite[] mirrors;
    public static Level startCell;
    public static Sprite startMirror;
    public static Level endCell;
    public static Sprite endMirror;
    public static Level firstCell;
    public static Sprite firstMirror;
    public static Level lastCell;
    public static Sprite characterSprite;
    public static Sprite digitSprite;
    public static Level mapSheet;
    public static Sprite cardSprite;
    public static Level prevCell;
    public static Sprite markSprite;
    public static Level spareCell;
    public static Sprite dialSprite;
    public static Image backgroundImage;
    public static Graphics scratchGraphics;
    public static DataInputStream dataStream;

	/**
	 * Allocates and builds the data for a scene. Scene -255 loads the shared sheets and sprites
	 * once. Scene 5 builds a board that has only its border wall. Scene 4 loads level cursorX2 of
	 * temple counter together with its hint grid.
	 */
	public final void enterScene(int sceneId)
	{
		switch (sceneId)
		{
		case 5:
			initialBoard = new byte[10][10];
			levelMap = new int[20][20];
			board = new int[10][10];
			wallFlags = new int[8][8][4];
			animFrames = new int[8][8][8];
			pickedItems = new int[8];
			if (autoRedraw)
				colOffsets = new int[25600];
			pixelBuffer = new int[25600];
			animationFrames = new int[2][5][5][400];
			bufferD = new int[4][400];
			bufferE = new int[2][400];
			bufferF = new int[4][400];
			bufferG = new int[3][400];
			bufferH = new int[4][400];
			itemFlags = new boolean[64];
			cellCodes = new int[64];
			columnWidths = new int[64];
			itemKinds = new int[64];
			distanceGrid = new int[10][10];
			colCosts = new int[10][10];
			for (int y = 0; y < 10; y++)
			{
				for (int x = 0; x < 10; x++)
				{
					// The outer ring of the 10x10 board is always wall (-1). Inner cells stay 0.
					if (x == 0 || x == 9 || y == 0 || y == 9)
						initialBoard[x][y] = -1;
				}
			}

			// each wall cell is split into four half-cells; the edge tile follows the neighbouring walls
			for (int y = 0; y < 20; y++)
			{
				for (int x = 0; x < 20; x++)
				{
					// Skipping the outer ring of half-cells keeps every neighbour index (x / 2 - 1
					// or x / 2 + 1) inside 0..9.
					if (x == 0 || x == 19 || y == 0 || y == 19)
						levelMap[x][y] = 0;
					else
					if (x % 2 == 0 && y % 2 == 0)
					{
						// Only quarters of wall cells get an edge tile. All other quarters keep
						// the 0 from allocation.
						if (initialBoard[x / 2][y / 2] == -1)
						{
							// The three bits say which neighbours of this top-left quarter are
							// walls: bit 2 the diagonal up-left cell, bit 1 the cell above, bit 0
							// the cell to the left. Example: walls above and to the left with an
							// open diagonal give 3, so tile 3 is drawn; all three walls give 7, so
							// no edge is drawn. The diagonal bit only matters when both straight
							// neighbours are walls.
							switch ((initialBoard[x / 2 - 1][y / 2 - 1] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2][y / 2 - 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2 - 1][y / 2] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 4: // '\004'
								levelMap[x][y] = 5;
								break;

							case 1: // '\001'
							case 5: // '\005'
								levelMap[x][y] = 13;
								break;

							case 2: // '\002'
							case 6: // '\006'
								levelMap[x][y] = 11;
								break;

							case 3: // '\003'
								levelMap[x][y] = 3;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 1 && y % 2 == 0)
					{
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2][y / 2 - 1] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2 + 1][y / 2 - 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2 + 1][y / 2] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 2: // '\002'
								levelMap[x][y] = 6;
								break;

							case 1: // '\001'
							case 3: // '\003'
								levelMap[x][y] = 14;
								break;

							case 4: // '\004'
							case 6: // '\006'
								levelMap[x][y] = 15;
								break;

							case 5: // '\005'
								levelMap[x][y] = 4;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 0 && y % 2 == 1)
					{
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2 - 1][y / 2] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2 - 1][y / 2 + 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2][y / 2 + 1] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 2: // '\002'
								levelMap[x][y] = 8;
								break;

							case 1: // '\001'
							case 3: // '\003'
								levelMap[x][y] = 12;
								break;

							case 4: // '\004'
							case 6: // '\006'
								levelMap[x][y] = 9;
								break;

							case 5: // '\005'
								levelMap[x][y] = 2;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 1 && y % 2 == 1 && initialBoard[x / 2][y / 2] == -1)
					{
						switch ((initialBoard[x / 2 + 1][y / 2] == -1 ? 1 : 0) << 2
							| (initialBoard[x / 2][y / 2 + 1] == -1 ? 1 : 0) << 1
							| (initialBoard[x / 2 + 1][y / 2 + 1] == -1 ? 1 : 0) << 0)
						{
						case 0: // '\0'
						case 1: // '\001'
							levelMap[x][y] = 7;
							break;

						case 2: // '\002'
						case 3: // '\003'
							levelMap[x][y] = 16;
							break;

						case 4: // '\004'
						case 5: // '\005'
							levelMap[x][y] = 10;
							break;

						case 6: // '\006'
							levelMap[x][y] = 1;
							break;

						case 7: // '\007'
							levelMap[x][y] = 0;
							break;
						}
					}
				}

			}

			backgroundImage = Image.createImage(160, 160);
			scratchGraphics = backgroundImage.getGraphics();
			scratchGraphics.setColor(0);
			scratchGraphics.fillRect(0, 0, 160, 160);
			// 160 * 160 = 25600 fills pixelBuffer exactly. Here the whole board area is opaque
			// black.
			backgroundImage.getRGB(pixelBuffer, 0, 160, 0, 0, 160, 160);
			// The pixels are already copied, so dropping both references lets the temporary image
			// be freed.
			scratchGraphics = null;
			backgroundImage = null;
			// The screen backdrop is composed once: frame 44 at the origin, board pixels at
			// (40,72), then the wall edge tiles.
			background = Image.createImage(240, 272);
			scratchGraphics = background.getGraphics();
			// counter is 1-based, matching temple1..4, and must be 1..4. mirrors exists only after
			// scene -255 has run, so that scene must come first.
			mirrors[counter - 1].setFrame(44);
			mirrors[counter - 1].draw(scratchGraphics, 0, 0);
			scratchGraphics.drawRGB(pixelBuffer, 0, 160, 40, 72, 160, 160, true);
			for (int y = 0; y < 20; y++)
			{
				for (int x = 0; x < 20; x++)
					if (levelMap[x][y] != 0)
					{
						// Tile codes 1..16 map to frames 0..15. Code 0 means no tile and is
						// skipped above.
						mirrors[counter - 1].setFrame(0 + levelMap[x][y] - 1);
						// Half-cells are 10 pixels. Example: x = y = 2 lands at (40,72), the
						// corner where the board pixels were drawn, so the inner half of the
						// border ring sits 10 pixels outside that 160x160 area.
						mirrors[counter - 1].draw(scratchGraphics, x * 20 / 2 + 20, y * 20 / 2 + 52);
					}

			}

			scratchGraphics = null;
			// The pixels are kept only when autoRedraw is set, the same flag that decides whether
			// colOffsets exists.
			if (!autoRedraw)
				pixelBuffer = null;
			initImages();
			baseY2 = Gfx.nextRandom(2) + 1;
			break;

		case 1:
			cardXs = new int[4][4];
			cardYs = new int[4][4];
			break;

		case -255:
			autoRedraw = true;
			if (autoRedraw)
			{
				// brightness falloff: full inside radius 10, fading out towards radius 30
				dirtyGrid = new int[30][30];
				for (int x = 0; x < 30; x++)
				{
					for (int y = 0; y < 30; y++)
					{
						int aux;
						if ((aux = x * x + y * y) < 100)
							dirtyGrid[x][y] = 255;
						else
							dirtyGrid[x][y] = Math.max(0, 255 * (3600 - 4 * ((x + 1) * (x + 1) + (y + 1) * (y + 1))) / 8 / 400);
					}
				}
			}
			animating = new boolean[96];
			frameCount = new int[96];
			particleFrame = new int[96];
			particleX = new int[96];
			particleY = new int[96];
			levelScores = new int[96];
			lastMoves = new int[96];
			moveCosts = new int[96];
			particleDy = new int[96];
			particleAccelX = new int[96];
			particleAccelY = new int[96];
			bonusUnlocked = new boolean[5];
			cellFilled = new boolean[50];
			achieved = new boolean[50];
			frameCounter = 0;
			selectedIndex = 0;
			delayFrames = 0;
			lastPicked = 0;
			activeSlot = 0;
			try
			{
				// A failed read is only printed, and the Sprite below is then built from whatever
				// componentSheet holds. The same pattern applies to every sheet loaded in this
				// scene.
				componentSheet = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/component.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			componentAnim = new Sprite(componentSheet);
			componentAnimAlt = new Sprite(componentSheet);
			try
			{
				crystalSheet = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/crystal.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			crystalAnim = new Sprite(crystalSheet);
			try
			{
				endCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/tip.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			endMirror = new Sprite(endCell);
			try
			{
				firstCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/menuframe.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			firstMirror = new Sprite(firstCell);
			try
			{
				lastCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/text.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			characterSprite = new Sprite(lastCell);
			digitSprite = new Sprite(lastCell);
			cells = new Level[4];
			mirrors = new Sprite[4];
			for (int i = 0; i < 4; i++)
			{
				try
				{
					// Files are numbered from 1, so mirrors[i] holds temple i + 1, which is why
					// other scenes index it with counter - 1.
					cells[i] = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/temple" + (i + 1) + ".dat")));
				}
				catch (IOException iOException)
				{
					iOException.printStackTrace();
				}
				mirrors[i] = new Sprite(cells[i]);
			}

			try
			{
				startCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/templequiz.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			startMirror = new Sprite(startCell);
			try
			{
				mapSheet = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/map.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			cardSprite = new Sprite(mapSheet);
			try
			{
				prevCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/stage.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			markSprite = new Sprite(prevCell);
			try
			{
				spareCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/title.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			dialSprite = new Sprite(spareCell);
			loadImage(21);
			loadImage(20);
			loadImage(40);
			loadSound(0);
			loadSound(1);
			loadSound(2);
			load();
			break;

		case 4:
			initialBoard = new byte[10][10];
			levelMap = new int[20][20];
			board = new int[10][10];
			wallFlags = new int[8][8][4];
			animFrames = new int[8][8][8];
			targetGrid = new int[10][10];
			if (autoRedraw)
				colOffsets = new int[25600];
			pixelBuffer = new int[25600];
			animationFrames = new int[2][5][5][400];
			bufferD = new int[4][400];
			bufferE = new int[2][400];
			bufferF = new int[4][400];
			bufferG = new int[3][400];
			bufferH = new int[4][400];
			dataStream = new DataInputStream(getClass().getResourceAsStream("/dat/temple" + counter + ".bin"));
			try
			{
				// Each record is one id byte followed by 100 board bytes, and records are skipped
				// until the id equals cursorX2. If no id matches, readByte ends in an IOException,
				// which is only printed, and initialBoard keeps whatever was read so far.
				while (cursorX2 != dataStream.readByte())
					dataStream.skipBytes(100);
				for (int y = 0; y < 10; y++)
				{
					for (int x = 0; x < 10; x++)
						initialBoard[x][y] = dataStream.readByte();

				}

				dataStream.close();
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			dataStream = null;
			// Same record layout as the temple file. The grid read here goes to targetGrid.
			dataStream = new DataInputStream(getClass().getResourceAsStream("/dat/hint" + counter + ".bin"));
			try
			{
				while (cursorX2 != dataStream.readByte())
					dataStream.skipBytes(100);
				for (int y = 0; y < 10; y++)
				{
					for (int x = 0; x < 10; x++)
						targetGrid[x][y] = dataStream.readByte();

				}

				dataStream.close();
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			dataStream = null;
			for (int y = 0; y < 10; y++)
			{
				for (int x = 0; x < 10; x++)
				{
					// Wall cells (-1) stay 0 in board. Every other value is copied.
					board[x][y] = 0;
					if (initialBoard[x][y] != -1)
						board[x][y] = initialBoard[x][y];
					// A shift of a signed byte matches only values 0x20 to 0x2F. Example: 0x23 is
					// kept in board as 35 but is turned into a wall in initialBoard, so it gets
					// wall edges and its pixel block is cleared.
					if (initialBoard[x][y] >> 4 == 2)
						initialBoard[x][y] = -1;
				}
			}

			// each wall cell is split into four half-cells; the edge tile follows the neighbouring walls
			for (int y = 0; y < 20; y++)
			{
				for (int x = 0; x < 20; x++)
				{
					if (x == 0 || x == 19 || y == 0 || y == 19)
						levelMap[x][y] = 0;
					else
					if (x % 2 == 0 && y % 2 == 0)
					{
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2 - 1][y / 2 - 1] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2][y / 2 - 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2 - 1][y / 2] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 4: // '\004'
								levelMap[x][y] = 5;
								break;

							case 1: // '\001'
							case 5: // '\005'
								levelMap[x][y] = 13;
								break;

							case 2: // '\002'
							case 6: // '\006'
								levelMap[x][y] = 11;
								break;

							case 3: // '\003'
								levelMap[x][y] = 3;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 1 && y % 2 == 0)
					{
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2][y / 2 - 1] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2 + 1][y / 2 - 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2 + 1][y / 2] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 2: // '\002'
								levelMap[x][y] = 6;
								break;

							case 1: // '\001'
							case 3: // '\003'
								levelMap[x][y] = 14;
								break;

							case 4: // '\004'
							case 6: // '\006'
								levelMap[x][y] = 15;
								break;

							case 5: // '\005'
								levelMap[x][y] = 4;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 0 && y % 2 == 1)
					{
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2 - 1][y / 2] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2 - 1][y / 2 + 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2][y / 2 + 1] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 2: // '\002'
								levelMap[x][y] = 8;
								break;

							case 1: // '\001'
							case 3: // '\003'
								levelMap[x][y] = 12;
								break;

							case 4: // '\004'
							case 6: // '\006'
								levelMap[x][y] = 9;
								break;

							case 5: // '\005'
								levelMap[x][y] = 2;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 1 && y % 2 == 1 && initialBoard[x / 2][y / 2] == -1)
					{
						switch ((initialBoard[x / 2 + 1][y / 2] == -1 ? 1 : 0) << 2
							| (initialBoard[x / 2][y / 2 + 1] == -1 ? 1 : 0) << 1
							| (initialBoard[x / 2 + 1][y / 2 + 1] == -1 ? 1 : 0) << 0)
						{
						case 0: // '\0'
						case 1: // '\001'
							levelMap[x][y] = 7;
							break;

						case 2: // '\002'
						case 3: // '\003'
							levelMap[x][y] = 16;
							break;

						case 4: // '\004'
						case 5: // '\005'
							levelMap[x][y] = 10;
							break;

						case 6: // '\006'
							levelMap[x][y] = 1;
							break;

						case 7: // '\007'
							levelMap[x][y] = 0;
							break;
						}
					}
				}

			}

			backgroundImage = Image.createImage(160, 160);
			scratchGraphics = backgroundImage.getGraphics();
			mirrors[counter - 1].setFrame(32);
			mirrors[counter - 1].draw(scratchGraphics, 0, 0);
			// Captures the board picture (frame 32) as pixels so wall blocks can be cleared before
			// it is composed.
			backgroundImage.getRGB(pixelBuffer, 0, 160, 0, 0, 160, 160);
			scratchGraphics = null;
			backgroundImage = null;
			unloadImage(4 + (counter - 1) * 4 + 2);
			// clear the 20x20 pixel block of every wall cell inside the border
			for (int y = 0; y < 8; y++)
			{
				for (int x = 0; x < 8; x++)
					if (initialBoard[x + 1][y + 1] == -1)
					{
						for (int py = 0; py < 20; py++)
						{
							for (int px = 0; px < 20; px++)
								pixelBuffer[(y * 20 + py) * 20 * 8 + x * 20 + px] = 0;

						}

					}
			}

			background = Image.createImage(240, 272);
			scratchGraphics = background.getGraphics();
			mirrors[counter - 1].setFrame(44);
			mirrors[counter - 1].draw(scratchGraphics, 0, 0);
			scratchGraphics.drawRGB(pixelBuffer, 0, 160, 40, 72, 160, 160, true);
			for (int y = 0; y < 20; y++)
			{
				for (int x = 0; x < 20; x++)
					if (levelMap[x][y] != 0)
					{
						mirrors[counter - 1].setFrame(0 + levelMap[x][y] - 1);
						mirrors[counter - 1].draw(scratchGraphics, x * 20 / 2 + 20, y * 20 / 2 + 52);
					}

			}

			scratchGraphics = null;
			if (!autoRedraw)
				pixelBuffer = null;
			initImages();
			baseY2 = Gfx.nextRandom(2) + 1;
			break;
		}
	}
	/**
	 * Releases what enterScene made for the scene being left. Scenes 4 and 5 share one teardown,
	 * so fields that only one of them allocates are also nulled.
	 */
	public final void exitScene(int sceneId)
	{
		switch (sceneId)
		{
		case 1: // '\001'
			cardXs = null;
			cardYs = null;
			unloadImage(24);
			unloadImage(25);
			unloadImage(26);
			unloadImage(32);
			unloadImage(33);
			for (int i = 0; i < 5; i++)
				unloadImage(34 + i);

			break;

		case 4: // '\004'
		case 5: // '\005'
			initialBoard = null;
			levelMap = null;
			board = null;
			wallFlags = null;
			animFrames = null;
			targetGrid = null;
			pixelBuffer = null;
			colOffsets = null;
			animationFrames = null;
			bufferD = null;
			bufferE = null;
			bufferF = null;
			bufferG = null;
			bufferH = null;
			itemFlags = null;
			cellCodes = null;
			columnWidths = null;
			itemKinds = null;
			unloadImage(0);
			unloadImage(1);
			unloadImage(2);
			unloadImage(3);
			for (int i = 0; i < 16; i++)
				unloadImage(4 + i);

			unloadImage(41);
			unloadImage(22);
			unloadImage(23);
			for (int i = 0; i < 4; i++)
				unloadImage(34 + i);

			break;

		case 2: // '\002'
			unloadImage(24);
			unloadImage(25);
			unloadImage(26);
			break;

		case 3: // '\003'
			unloadImage(27 + counter - 1);
			unloadImage(31);
			for (int i = 0; i < 16; i++)
				unloadImage(4 + i);

			for (int i = 0; i < 5; i++)
				unloadImage(34 + i);

			break;
		}
	}
}
