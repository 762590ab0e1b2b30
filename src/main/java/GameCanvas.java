import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas also implements Runnable. start() uses it as the body of the single game thread.
 */
public class GameCanvas extends FullCanvas
implements Runnable
{

	public GameCanvas ()
	{
		gameThread = null;
		// Language detection runs here so that start() already knows languageCount. Field
		// initializers run before this body, so languages and languageCount exist at this point.
		detectLanguages();
		graphics = null;
	}

	// every language has several text files
	public static final String[][] languageFiles = {
		{"/Civ_Text.en", "/Civ_Text1.en", "/Civ_Notice.en", "/Civ_Inst_ctrl.en"},	// English
		{"/Civ_Text.de", "/Civ_Text1.de", "/Civ_Notice.de", "/Civ_Inst_ctrl.de"},	// German
		{"/Civ_Text.es", "/Civ_Text1.es", "/Civ_Notice.es", "/Civ_Inst_ctrl.es"},	// Spanish
		{"/Civ_Text.it", "/Civ_Text1.it", "/Civ_Notice.it", "/Civ_Inst_ctrl.it"},	// Italian
		{"/Civ_Text.fr", "/Civ_Text1.fr", "/Civ_Notice.fr", "/Civ_Inst_ctrl.fr"}	// French
	};
	
	// counts the languages and stores their indices in an array
	public void detectLanguages ()
	{
		// The bound 5 matches the rows of languageFiles and the five slots of languages, so
		// languages[languageCount] stays in range.
		for (int j = 0; j < 5; j++)
		{
			for (int k = 0; k < 4; k++)
			{
				// A resource that cannot be read is caught here, so one bad file does not stop the
				// scan of the remaining files and languages.
				try
				{
					getClass().getResourceAsStream(languageFiles[j][k]).read();
				}
				catch (Exception e) {}
			}
			languages[languageCount] = j;
			languageCount++;
		}
		// With a single language listed, it becomes the active one directly.
		if (languageCount == 1)
		{
			languageIndex = languages[0];
		}
	}
	
	// start the midlet
	public void start (Midlet mid)
	{
		midlet = mid;

		Display.getDisplay(mid).setCurrent(this);

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 8);
		charWidth = font.stringWidth("a");
		lineHeight = font.getHeight();
		// Rows are at least 11 pixels high, so at most 8 fit. For example, lineHeight 12 gives 96
		// / 14 = 6 rows.
		pageRows = 96 / Math.max(11, lineHeight + 2);
		// For example, lineHeight 12 gives 84 / 13 = 6 lines per page. contentPages later divides
		// by this, so it must be set before screen 4 loads the texts.
		linesPerPage = 84 / (lineHeight + 1);
		// For example, lineHeight 12 gives 75 / 14 = 5 items.
		itemTotal = 75 / (lineHeight + 2);
		newScoreRank = -1;
		scheduleRefresh();
		
		// Screen 1 is entered only when more than one language is listed; otherwise start goes to
		// screen 2.
		if (languageCount > 1)
		{
			changeScreen(1);
		}
		else
		{
			changeScreen(2);
		}

		repaint();
		setCommands(-1, -1);
		needsFontReset = true;
		
		// The null check keeps repeated calls to start from launching a second game thread.
		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
	
	// runs the refresh task once
	public synchronized void scheduleRefresh ()
	{
		// Each call creates a new Timer. A delay of 0 runs the task once, as soon as possible.
		Timer t = new Timer();
		t.schedule(new RefreshTask(this), 0L);
	}

	// allocates the game tables (1) or loads the game data and texts (2)
	public void prepareScreen (int index)
	{
		// Every per-player table is sized 5, matching playerCount. Code that loops to playerCount
		// relies on it not exceeding 5.
		if (index == 1)
		{
			moving = false;
			playerCount = 5;
			turn = 0;
			menuPage = 0;
			year = 0;
			panelMode = 5;
			selectedEntry = 0;
			attackCount = 0;
			gold = 0;
			highlightIndex = 0;
			goldGained = 0;
			mana = 0;
			stamina = 0;
			luck = 0;
			actionPoints = 0;
			unitsLost = 0;
			unitsKilled = 0;
			citiesBuilt = 0;
			citiesLost = 0;
			wondersBuilt = 0;
			techCount = 0;
			tradeCount = 0;
			eventCount = 0;

			frameCounter = 42;
			queueIndex = 30;
			dirty = false;
			pendingSpawn = false;
			hasEvent = false;
			finished = false;
			cancelled = false;
			attackFlag = false;
			attackMode = false;
			busy = false;
			confirmFlag = false;
			
			keyMap = new byte[13];
			keyMap[0] = 0;
			keyMap[1] = 7;
			keyMap[2] = 9;
			keyMap[3] = 1;
			keyMap[4] = 1;
			keyMap[5] = 1;
			keyMap[6] = 17;
			keyMap[7] = 3;
			keyMap[8] = 0;
			keyMap[9] = 7;
			keyMap[10] = 3;
			keyMap[11] = 9;
			keyMap[12] = 1;
			
			playerColors = new int[5];
			playerColors[0] = 0xff42ff;
			playerColors[1] = 0x00f7ff;
			playerColors[2] = 0x00ff6b;
			playerColors[3] = 0xff7b00;
			playerColors[4] = 0xffff00;
			
			animFrames = new byte[5];
			animFrames[0] = 0;
			animFrames[1] = 0;
			animFrames[2] = 27;
			animFrames[3] = 35;
			animFrames[4] = 11;
			
			barColors = new int [7];
			barColors[0] = 0xc00000;
			barColors[1] = 0xff0000;
			barColors[2] = 0xff6666;
			barColors[3] = 0xff0000;
			barColors[4] = 0xc00000;
			barColors[5] = 0xc00000;
			barColors[6] = 0x920202;
			
			sideCodes = new byte[12];
			sideCodes[0] = -127;
			sideCodes[1] = -127;
			sideCodes[2] = 2;
			sideCodes[3] = -127;
			sideCodes[4] = 7;
			sideCodes[5] = -127;
			sideCodes[6] = 8;
			sideCodes[7] = -127;
			sideCodes[8] = 0;
			sideCodes[9] = -127;
			sideCodes[10] = -127;
			sideCodes[11] = 12;

			bonusList = new int[5];
			for (loopIndex = 0; loopIndex < 5; loopIndex += 1)
			{
				bonusList[loopIndex] = 0;
			}
			
			bonusStats = new int[5];
			baseStock =  new int[5];
			armorValues = new int[5];
			
			pathCosts = new int[8][7];
			armyCounts = new int[3][2];
			barValues = new int[5];
			barLabelIds = new int[5];
			
			actionCounts = new byte[5];
			availableIds = new int[5][20];
			candidateCounts = new int[5];
			lastChoice = new int[5];
			extraCounts = new int[5];
			achievementFired = new boolean[6];
			slots = new byte[5][4];
			triggerRules = new byte[43][3];
			explored = new boolean[5][43];
			flags = new boolean[5];

			flagGrid = new short[40][27];
			cellCodes = new byte[40][27];
			units2 = new Unit2[150];
			units = new Unit[30];
			players2 = new Player2[5];
			gridState = new byte[40][27];
			
			counters = new int[10][2];
			unitCounts = new int[5];
			cityIds = new int[5][30];
			unitStats = new byte[10][7];
			cardData = new byte[13][3];
			itemRules = new byte[14][2];
			handCards = new short[10];
			coins = new int[5];
			scores = new int[30];
			grid = new int[30][10];
			researched = new boolean[14];
			flagged = new boolean[5][43];

			buildable = new byte[5][10];
			actionTable = new byte[5][28];
			cardTypes = new int[5];
			animations = new byte[8][3];
			upgradeTable = new short[8][8];
			achievementTable = new byte[5][2];
			colorCodes = new byte[6][2];
			flagCodes = new byte[8][2];

			cardNames = new String[5][10];
			buttonLabels = new String[10];
			labels = new String[5];
			playerNames = new String[5];
			labels2 = new String[13];
			extraLabels = new String[14];
			dialogText = new String[42];
			cardStats = new byte[24][5];

			headerData = new byte[65];
			edgeData = new byte[45][4];
			ammoBonuses = new byte[50][2];
			costTable = new byte[30][2];
			bonusPairs = new byte[50][2];
			bonusTable = new byte[5][10];
			paths = new byte[6][42];
			buffer = new byte[24];

			texts = new String[107];
			messages = new String[41];
			hintText = new String[44];
			
			positions = new int[14][2];
		}
		else if (index == 2)
		{
			// The data and string tables are loaded before the texts, and the saved game is loaded
			// last, after all of them are ready.
			loadGameData();
			loadStringTable();
			loadTextResources();

			// hint text
			textColor = 0xffffff;
			// wrapText returns a line count and leaves the wrapped text in pendingText. The
			// wrapped form replaces the raw entry and pendingText is cleared for the next use.
			blockingUnit = wrapText(hintText[0] + " &", true, 115);
			hintText[0] = pendingText;
			pendingText = null;
			// number of pages needed for the hint text
			contentPages = blockingUnit / linesPerPage + (blockingUnit % linesPerPage > 0? 1: 0);
			
			// 4 * 10 + 3 = 43 is the last slot of the 44-entry hintText array.
			wrapText(hintText[4 * 10 + 3] + " &", true, 115);
			hintText[4 * 10 + 3] = pendingText;
			pendingText = null;
			
			// Index 0 and 1 follow the row order of languageFiles.
			if (languageIndex == 0      // English or German
			|| languageIndex == 1)
			{
				menuOptionCount = 7;
			}
			else
			{
				menuOptionCount = 8;
			}

			loadGame();
		}
	}
	
	// sets the left and right softkey commands
	private void setCommands (int s, int c)
	{
		// Both softkeys are always updated together.
		if (rightCommand != c || leftCommand != s)
		{
			leftCommand = s;
			rightCommand = c;
		}
	}
	
	// react on input
	public void handleEvent (int i, Displayable d)
	{
		if (i == 10)
		{
			stopMusic();
			changeScreen(7);
		}
		if (i == 12)
		{
			stopMusic();
			// menuIndex records the screen to return to; the default branches below go back to it.
			menuIndex = screenState;
			if (! dirty)
			{
				difficulty = 0;
			}
			else
			{
				difficulty = 1;
			}
			changeScreen(8);
		}
		if (i == 11 || i == 2 || i == 8 || i == 7)
		{
			// keyCode and cameraY are set to the same value everywhere in this method, so the two
			// stay in step.
			keyCode = 8;
			cameraY = 8;
		}

		if (i == 1)
		{
			keyCode = 42;
			cameraY = 42;
		}
		if (i == 0)
		{
			keyCode = 35;
			cameraY = 35;
		}
		if (i == 3 || i == 4 || i == 6)
		{
			keyCode = 42;
			cameraY = 42;
		}
		
		if (i == 13 && (screenState >= 36 || screenState <= 39)
		&& (screenState >= 36 || screenState <= 39 || screenState == 38))
		{
			recordScore();
		}

		if (i == 14)
		{
			switch (screenState)
			{
				
				case 7:
					changeScreen(6);
					break;
					
				case 9:
				case 10:
				case 11:
				case 12:
					// The pre-decrement writes screenState first and then passes the lower value,
					// so screens 9 to 12 each step back one screen. Screen 9 goes to 8.
					changeScreen(--screenState);
					break;
					
				case 14:
					keyCode = 35;
					cameraY = 35;
					break;

				case 31:
					switch (menuPage)
					{
						case 2:
						case 3:
							if (selectedEntry != -1)
							{
								selectedEntry = -1;
							}
							else
							{
								menuPage = 7;
							}
							boxWidth = -1;
							needsRedraw = true;
							setCommands(11, 14);
							break;
							
						case 7:
							setCommands(4, 0);
							changeScreen(14);
							break;
							
						default:
							break;
					}
					break;
					
				default:
					changeScreen(menuIndex);
					break;
			}
		}
		
		if (i == 9)
		{
			if (screenState == 20)
			{
				highScoreChanged = true;
				// The save runs before the switch below. After changeScreen(31) the switch reads
				// the new state 31, so this same event also goes through the case 31 branch.
				saveGame(false, true);
				if (menuPage == 4)
				{
					changeScreen(31);
				}
				else
				{
					highlightIndex = 2;
				}
			}
			
			switch (screenState)
			{
				case 14:
					if (confirmed)
					{
						keyCode = 35;
						cameraY = 35;
					}
					break;

				case 19:
					changeScreen(boardDirty);
					break;

				case 21:
					keyCode = 35;
					cameraY = 35;
					break;

				case 25:
					keyCode = 35;
					cameraY = 35;
					break;

				case 30:
					// The offset of 3 is added in both axes before the view is centered.
					centerOn(scrollX + 3, scrollY + 3);
					if (cancelled)
					{
						setCommands(11, 14);
					}
					changeScreen(14);
					break;

				case 31:
					switch (menuPage)
					{
						case 3:
							if (panelMode != 5)
							{
								panelMode = 5;
							}
							boxWidth = -1;
							needsRedraw = true;
							setCommands(11, 14);
							break;
							
						default:
							menuPage = 7;
							break;
					}
					break;
					
				case 33:
				case 34:
				case 35:
					keyCode = 35;
					cameraY = 35;
					break;
					
				default:
					changeScreen(menuIndex);
					break;
			}
		}
	}
	
	// set some attributes for a new screen
	public void changeScreen (int index)
	{
		// needsRedraw is cleared first and set again only at the end, so screen 29 is left without
		// a redraw request.
		needsRedraw = false;
		
		switch (index)
		{
			case 2:
			case 3:
			case 4:
				// Screen 3 maps to prepareScreen(1), which allocates the tables. Screen 4 maps to
				// prepareScreen(2), which loads the data. Screen 2 maps to 0, which prepareScreen
				// ignores.
				prepareScreen(index - 2);
				screenState = index;

			// Screens 2 to 4 fall through to here, so they also reset animTicks.
			case 5:
				animTicks = 0;
				screenState = index;
				break;

			case 6:
				active = false;
				setCommands(12, 10);
				if (vibrateOn)
				{
					playMusic(1, 250);
				}
				break;

			case 7:
				// This falls through to the shared setup of screens 8 to 31.
				level = 0;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 31:
				running = true;
				setCommands(11, 14);
				break;
		
			case 14:
				
				active = true;
				running = false;
				ended = false;

				if (actionPending)
				{
					setCommands(6, 14);
				}
				else if (! cancelled)
				{
					if (finished)
					{
						setCommands(3, 0);
					}
					else if (fastMode == 1 && ! actionPending)
					{
						setCommands(4, 14);
					}
					else
					{
						setCommands(4, 0);
					}
				}
				break;
				
			case 21:
			case 35:
				// This falls through to the softkey setup of screens 19 and 22.
				highlightIndex = 3;
				level = 0;
			case 19:
			case 22:
				setCommands(-1, 9);
				break;

			case 20:
				running = true;
				setCommands(-1, 9);
				break;

			case 25:
				running = false;
				
				if (levelIndex3 == 1)
				{
					if (enemyCount == frame)
					{
						setCommands(2, 9);
					}
					else
					{
						setCommands(7, 9);
					}
				}
				else if (levelIndex3 == 0)
				{
					setCommands(1, 9);
				}
				else if (levelIndex3 == 2)
				{
					setCommands(-1, 9);
				}
				else if (levelIndex3 == 3)
				{
					setCommands(8, 9);
				}
				break;

			case 26:
				running = true;
				setCommands(11, -1);
				
				// 1 * 39 + 11 = 50, within the 107-entry texts table.
				pendingText = texts[1 * 39 + 11];
				openMenu(-1);
				cursorPos = 0;

				dialogType = 14;
				menuItemCount = collectAvailable(0);
				if (menuItemCount == 0)	// nothing to choose: show a message instead
				{
					// index is rewritten so that, after the nested changeScreen(37) returns, the
					// shared tail below keeps screenState at 37 instead of restoring 26.
					index = 37;
					
					// 1 * 39 + 1 = 40 is the last slot of the 41-entry messages table.
					dialogId = wrapText(messages[1 * 39 + 1] + " &", true, 154);
					savedText = pendingText;
					pendingText = null;
					dirty = false;
					ended = true;
					dialogResult = 1;
					
					changeScreen(37);
				}
				break;
				
			case 29:
				setCommands(-1, -1);
				break;
				
			case 30:
				running = true;
				setCommands(-1, 9);
				break;

			case 33:
			case 34:
				running = true;
				if (moving)
				{
					moving = false;
					setCommands(11, 9);
				}
				else
				{
					setCommands(-1, 9);
				}
				break;

			case 36:
			case 37:
			case 38:
			case 39:
				running = true;
				setCommands(-1, 13);
				break;
				
			case 41:
				animTicks = 0;
				introFrame = 0;
				setCommands(-1, -1);
				screenState = 41;
				break;
				
			default:
				break;
		}
		boxWidth = -1;
		choiceIndex = 0;
		// Every branch ends here, so screenState always equals the requested index, including
		// after the nested call from screen 26.
		screenState = index;
		if (screenState != 29)
		{
			needsRedraw = true;
		}
	}
	
	// reset
	public void resetGame ()
	{
		clearTables();
		resetShortcuts();
		clearActionCounts();

		focusIndex = 0;
		fastMode = -127;

		loopIndex = 0;
		// barValues has 5 slots, so playerCount must not exceed 5.
		while (loopIndex < playerCount)
		{
			barValues[loopIndex] = 0;
			loopIndex++;
		}
		finished = false;
		actionPoints = 0;
	}
	
	public Midlet midlet;
	public Thread gameThread;
	public Graphics graphics;
	public Font font;

	/**
	 * These metrics are static, so they are shared by every instance. start sets lineHeight and
	 * charWidth.
	 */
	public static int lineHeight;
	public static int charWidth;
	public static int rowHeight;
	public static int baseOffset;

	// images
	public Image bgImage;
	public Image iconSheet;
	public Image iconWood;
	public Image barSheet;
	public Image seaIcon;
	public Image arrowSheet;
	public Image arrowImage;
	public Image introImage1;
	public Image introImage2;
	public Image introImage3;
	public Image cardSheet;
	public Image tileSheet;
	public Image borderImage;
	public Image portraitSheet;
	public Image panelImage;
	public Image images[];
	public Image bannerFrames[];
	public Image unitFrames[];
	public Image altSheet;
	public Image altButtonSheet;
	public Image altIconSheet;

	// number of languages
	public int languageCount = 0;

	// index in the array
	public int languageIndex = 0;

	// list of languages. each item contains the index of the language
	// -1 => no real index
	public int[] languages = {-1, -1, -1, -1, -1};

	public short[] handCards;

	public static int currentPlayer;
	public static int fastMode;
	public static int turnPhase;

	public boolean actionPending;
	public int focusIndex;
	public int viewX;
	public int viewY;
	public boolean active;
	public boolean dragging;
	public int cursorX;
	public int cursorY;
	public int scrollX = 0;
	public int scrollY = 0;
	public int screenState;
	public int dialogType;
	public int nextScreen;
	public int menuIndex;
	public int boardDirty;
	public int selectedCity;
	public int playerCount;
	public int humanCount;
	public int turn;
	public int menuPage;
	public int selectedTech;
	public int targetPlayer;
	public int year;
	public int panelMode;
	public int selectedEntry;
	public int attackCount;
	public int gold;
	public int[] coins;
	public int queueIndex;
	public int[] scores;
	public int[][] grid;
	public byte[][] unitStats;
	public boolean[] researched;
	public String[] buttonLabels;
	public String[] labels;
	public String[] playerNames;
	public String[][] cardNames;
	public byte[][] cardStats;
	public byte[] headerData;
	public byte[][] edgeData;
	public byte[][] colorCodes;
	public byte[][] flagCodes;
	public byte[][] ammoBonuses;
	public byte[][] costTable;
	public byte[][] bonusPairs;
	public String[] labels2;
	public byte[][] cardData;
	public String[] extraLabels;
	public byte[][] itemRules;
	public byte[][] achievementTable;
	public byte[][] bonusTable;
	public int pageRows;
	public String[] dialogText;
	public byte[][] triggerRules;
	public boolean[][] explored;
	public boolean[][] flagged;
	public byte[][] buildable;
	public byte[][] actionTable;
	public byte[][] techLinks = {{8, 22, 24, 41}, {29, 37}, {42}, {33}, {10, 19}, {27, 28}, {13}, {42}, {27, 38, 20, 35},
			{12, 3}, {38, 9}, {42}, {18}, {42}, {7}, {15}, {26, 13}, {7}, {36, 16}, {3, 16}, {11, 18, 30, 35}, {42},
			{29}, {24, 14, 9}, {1, 31, 39}, {6}, {42}, {14}, {1, 30}, {31, 21}, {25, 11, 39, 34}, {21, 36}, {42}, {42},
			{42}, {2}, {33}, {42}, {25, 2}, {6, 26, 37}, {12}, {34, 20}};
	public byte[][] menuOrder = {{3, 7, 1, 2, 0, 4, 10, 9, 11, 8}, {12, 10, 9, 11}};
	public byte[] keyMap;
	public short[][] spriteRects = {{0, 0, 12, 13}, {101, 16, 14, 7}, {54, 29, 24, 14}, {0, 19, 20, 10}, {20, 19, 20, 10},
			{40, 19, 21, 10}, {61, 19, 20, 10}, {81, 19, 18, 10}, {0, 29, 10, 14}, {10, 29, 9, 14}, {19, 29, 9, 14},
			{28, 29, 8, 15}, {36, 29, 8, 14}, {44, 29, 10, 14}, {0, 44, 128, 2}, {85, 0, 16, 16}, {43, 0, 7, 4},
			{50, 0, 6, 6}, {56, 0, 6, 6}, {62, 0, 6, 6}, {68, 0, 6, 6}, {74, 0, 6, 7}, {19, 7, 33, 11}, {52, 7, 33, 11},
			{101, 0, 9, 6}, {101, 7, 8, 8}, {110, 7, 8, 8}};
	public byte[][] buttonRects = {{42, 20, 11, 6}, {31, 20, 11, 6}, {0, 20, 31, 6}};
	public byte[][] panelRects = {{43, 35, 10, 15}, {0, 35, 17, 17}, {18, 35, 2, 17}, {21, 35, 12, 17}, {34, 35, 2, 17},
			{37, 35, 5, 7}};
	public short[][] iconRects = {{0, 0, 16, 16}, {102, 0, 18, 10}, {0, 35, 6, 8}, {6, 35, 4, 8}, {9, 35, 9, 8},
			{17, 0, 16, 16}, {34, 0, 16, 16}, {51, 0, 16, 16}, {84, 23, 18, 18}, {68, 0, 16, 16}, {72, 35, 11, 11},
			{17, 35, 7, 8}, {39, 35, 8, 8}, {48, 35, 9, 9}, {102, 23, 16, 24}, {58, 35, 9, 9}, {85, 0, 16, 16},
			{31, 35, 7, 9}, {25, 35, 7, 9}};
	public short[][] flagGrid;
	public byte[][] cellCodes;
	public short[][] layoutTable = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
			{9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};
	public short[][] tileRects;
	public int mapWidth;
	public int mapHeight;
	public int unitCount;
	public int cityCount;
	public Unit2[] units2;
	public Unit[] units;
	public Player2[] players2;
	public String[] texts;
	public String[] messages;
	public String[] hintText;
	public int[] cardTypes;
	public boolean[] flags;
	public int contentPages;
	public int menuOptionCount;
	public int level;
	public int linesPerPage;
	public boolean pendingSpawn;
	public boolean finished;
	public int selectedOption;
	public int textColor;
	public byte[][] gridState;
	public boolean confirmFlag;
	public boolean busy;
	public boolean needsFontReset;
	public boolean attackMode;
	public int[][] positions;
	public long startTime;
	public long lastFrameTime;
	public boolean needsRedraw;
	public boolean paused;
	public byte[] buffer;
	
	// colors
	public int[] playerColors;
	public int highlightIndex;
	public int difficulty;
	public int goldGained;
	public int mana;
	public int stamina;
	public int luck;
	public int boxWidth;
	public byte[] animFrames;
	public int animDelay;
	public int[][] counters;
	public int[] unitCounts;
	public int[][] cityIds;
	public boolean vibrateOn;
	public boolean musicOn;
	public boolean soundOn = true;
	public byte dialogResult = 0;
	public int dialogId;
	public String savedText;
	public String pendingText;
	
	// softkey commands
	public int lastIndex = -1;
	public int hoverIndex = -1;
	/**
	 * Field initializers run in order, so both softkeys start at -1.
	 */
	public int leftCommand = lastIndex;
	public int rightCommand = hoverIndex;

	public boolean confirmed;
	public int itemsOnPage;
	public int pageIndex;
	public int pageCount;
	public int itemCursor;
	public int panelY;
	public short selectedX;
	public short selectedY;
	public boolean abilityUsed;
	public boolean wrapped;
	public int[][] pathCosts;
	public int pathLength;
	public int[][] armyCounts;
	public boolean attackFlag;
	public int actionPoints;
	public int menuCursor;
	public boolean cancelled;
	public int levelIndex3;
	public int unitsLost;
	public int unitsKilled;
	public int citiesBuilt;
	public int citiesLost;
	public int wondersBuilt;
	public int itemTotal;
	public boolean done;
	public int enemyCount;
	public int[] barColors;
	public int choiceIndex;
	public int[] barValues;
	public int[] barLabelIds;
	public int techCount;
	public int tradeCount;
	public int eventCount;
	public int[] bonusStats;
	public int[] baseStock;
	public int[] armorValues;
	public int cellBudget;
	public int adjacentCount;
	public int viewCount;
	public int opt;
	public int cellHeight;
	public int frameCounter;
	public byte[] actionCounts;
	public int[][] availableIds;
	public int cursorPos;
	public int menuItemsOnPage;
	public int[] candidateCounts;
	public int[] lastChoice;
	public int[] extraCounts;
	public boolean[] achievementFired;
	public boolean dirty;
	public int stringCount;
	public int playerIndex;
	public int boardLines;
	public int orderScreen;
	public int gameCycles;
	public int iconFrame;
	public boolean hasEvent;
	public byte[][] paths;
	public byte[] sideCodes;
	public byte[][] slots;
	public boolean focused;
	public int loopIndex;
	public int scanIndex;
	public int blockingUnit;
	public int stateCode;
	public int windowX;
	public int windowY;
	public int windowWidth;
	public int windowHeight;
	public int score;
	public String playerName;
	public InputStream resourceStream;
	public DataInputStream dataStream;
	public int[] bonusList;
	public byte newScoreRank;
	public short animTicks;
	public boolean moving;

	public String[] mapNames = {"wu", "jz"};

	public long lastTick = 0L;
	public int introFrame = 0;
	public int idleTicks = 0;
	public boolean needsRepaint = false;
	public boolean hasCredits = false;

	public static int frame;
	public int bestScore;
	public int menuItemCount;

	public RecordStore recordStore;

	public boolean highScoreChanged = false;
	
	public Player[] players = new Player[2];

	private InputStream midiStream;

	private int lastKey = -1;
	
	public int currentSkill = 0;

	public int deathCount = 0;

	/**
	 * The diagonal steps use 3 in each axis. That is about 4.24 in length, close to the straight
	 * step of 4.
	 */
	public byte[][] directionOffsets = {{4, 0}, {0, 4}, {-4, 0}, {0, -4}	// +x, +y, -x, -y
									   , {3, 3}
									   , {-3, 3}
									   , {-3, -3}
									   , {3, -3}
									   };

	public byte[] actionCycle = {22, 1, 21, 21};

	public byte[][] animations;
	public short[][] upgradeTable;

	public static int[] keyStates = new int[8];

	public short iconWidth;
	public short iconHeight;

	/**
	 * keyCode and cameraY share the same starting value, as they are paired in handleEvent.
	 */
	public int keyCode = -2000;
	public int cameraY = -2000;

	public boolean keyAction = false;
	public boolean running = true;
	public int round = 0;
	public boolean ended = false;
	public int enemiesToKill;
	public boolean aboutGame = false;
	public int tileX;
	public int tileY;
	public int tileType;
	public int bodyCount = 0;
	public int deadCount = 0;

	public static short[] colorTable;
	public static int[] lineStarts;
	public static int lineCount;
	public static int textWidth;
	public int selectedIndex;

}
