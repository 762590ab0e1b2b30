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
import java.util.Random;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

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
		// initializers run before this body, so languageOrder and languageCount exist at this point.
		detectLanguages();
		graphics = null;
	}
	
	// counts the languages and stores their indices in an array
	public void detectLanguages ()
	{
		// The bound 5 matches the rows of resourcePaths and the five slots of languageOrder, so
		// languageOrder[languageCount] stays in range.
		languages:
		for (int j = 0; j < 5; j++)
		{
			for (int k = 0; k < 4; k++)
			{
				// A resource that cannot be read is caught here: its language is left out, and
				// the scan goes on with the next language.
				try
				{
					InputStream probe = getClass().getResourceAsStream(resourcePaths[j][k]);
					probe.read();
					probe.close();
				}
				catch (Exception e) { continue languages; }
			}
			languageOrder[languageCount] = j;
			languageCount++;
		}
		// With a single language listed, it becomes the active one directly.
		if (languageCount == 1)
		{
			languageIndex = languageOrder[0];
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
		visibleRows = 96 / Math.max(11, lineHeight + 2);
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
			continueFlag = false;
			playerCount = 5;
			turn = 0;
			menuPage = 0;
			selectedRow = 0;
			panelMode = 5;
			dialogMode = 0;
			attackCount = 0;
			gameYear = 0;
			highlightIndex = 0;
			levelChoice = 0;
			playerCountChoice = 0;
			mapIndex = 0;
			playerChoice = 0;
			actionPoints = 0;
			luxury = 0;
			tax = 0;
			science = 0;
			goldGained = 0;
			upkeepPaid = 0;
			techCount = 0;
			tradeCount = 0;
			eventCount = 0;

			techIndex = 42;
			queueIndex = 30;
			saveAvailable = false;
			freeTechPending = false;
			techDiscovered = false;
			finished = false;
			choosingTarget = false;
			attackFlag = false;
			openTownAfterDialog = false;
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
			
			governmentTechs = new byte[5];
			governmentTechs[0] = 0;
			governmentTechs[1] = 0;
			governmentTechs[2] = 27;
			governmentTechs[3] = 35;
			governmentTechs[4] = 11;
			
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

			highScores = new int[5];
			for (loopIndex = 0; loopIndex < 5; loopIndex += 1)
			{
				highScores[loopIndex] = 0;
			}
			
			happy = new int[5];
			content =  new int[5];
			unhappy = new int[5];
			
			slotGrid = new int[8][7];
			trailPoints = new int[3][2];
			researchProgress = new int[5];
			researchTargets = new int[5];
			
			techsDiscovered = new byte[5];
			availableIds = new int[5][20];
			candidateCounts = new int[5];
			lastChoice = new int[5];
			extraCounts = new int[5];
			achievementFired = new boolean[6];
			researchPlans = new byte[5][4];
			techPrerequisites = new byte[43][3];
			knownTechs = new boolean[5][43];
			eliminationPending = new boolean[5];

			flagGrid = new short[40][27];
			tileTowns = new byte[40][27];
			units = new Unit[150];
			towns = new Town[30];
			civilizations = new Civilization[5];
			terrainMap = new byte[40][27];
			
			counters = new int[10][2];
			townCounts = new int[5];
			cityIds = new int[5][30];
			unitStats = new byte[10][7];
			improvementRules = new byte[13][3];
			wonderStats = new byte[14][2];
			tileUnits = new short[10];
			coins = new int[5];
			townEventTop = new int[30];
			townEvents = new int[30][10];
			unbuiltWonders = new boolean[14];
			flagged = new boolean[5][43];

			buildable = new byte[5][10];
			buildableImprovements = new byte[5][28];
			cardTypes = new int[5];
			waypointTable = new byte[8][3];
			nextStep = new short[8][8];
			wonderObsoleteTechs = new byte[5][2];
			irrigationConversions = new byte[6][2];
			mineConversions = new byte[8][2];

			townNames = new String[5][10];
			unitTypeNames = new String[10];
			governmentNames = new String[5];
			playerNames = new String[5];
			improvementNames = new String[13];
			wonderNames = new String[14];
			techNames = new String[42];
			terrainStats = new byte[24][5];

			headerData = new byte[65];
			terrainBonusTable = new byte[45][4];
			irrigationFoodBonus = new byte[50][2];
			mineShieldBonus = new byte[30][2];
			tradeBonusTable = new byte[50][2];
			difficultyTable = new byte[5][10];
			aiResearchOrder = new byte[6][42];
			buffer = new byte[24];

			texts = new String[107];
			messages = new String[41];
			hintText = new String[44];
			
			wonderReports = new int[14][2];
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
			
			// Index 0 and 1 follow the row order of resourcePaths.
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
			if (! saveAvailable)
			{
				continueChoice = 0;
			}
			else
			{
				continueChoice = 1;
			}
			changeScreen(8);
		}
		if (i == 11 || i == 2 || i == 8 || i == 7)
		{
			// keyCode and mappedKey are set to the same value everywhere in this method, so the two
			// stay in step.
			keyCode = 8;
			mappedKey = 8;
		}

		if (i == 1)
		{
			keyCode = 42;
			mappedKey = 42;
		}
		if (i == 0)
		{
			keyCode = 35;
			mappedKey = 35;
		}
		if (i == 3 || i == 4 || i == 6)
		{
			keyCode = 42;
			mappedKey = 42;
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
					mappedKey = 35;
					break;

				case 31:
					switch (menuPage)
					{
						case 2:
						case 3:
							if (dialogMode != -1)
							{
								dialogMode = -1;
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
						mappedKey = 35;
					}
					break;

				case 19:
					changeScreen(highScoresReturnScreen);
					break;

				case 21:
					keyCode = 35;
					mappedKey = 35;
					break;

				case 25:
					keyCode = 35;
					mappedKey = 35;
					break;

				case 30:
					// The offset of 3 is added in both axes before the view is centered.
					centerOn(scrollX + 3, scrollY + 3);
					if (choosingTarget)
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
					mappedKey = 35;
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
				if (musicOn)
				{
					playMusic(1, 250);
				}
				break;

			case 7:
				// This falls through to the shared setup of screens 8 to 31.
				helpPage = 0;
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

				if (actionListOpen)
				{
					setCommands(6, 14);
				}
				else if (! choosingTarget)
				{
					if (finished)
					{
						setCommands(3, 0);
					}
					else if (selectionMode == 1 && ! actionListOpen)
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
				helpPage = 0;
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
				
				if (townTab == 1)
				{
					if (productionCursor == productionIndex)
					{
						setCommands(2, 9);
					}
					else
					{
						setCommands(7, 9);
					}
				}
				else if (townTab == 0)
				{
					setCommands(1, 9);
				}
				else if (townTab == 2)
				{
					setCommands(-1, 9);
				}
				else if (townTab == 3)
				{
					setCommands(8, 9);
				}
				break;

			case 26:
				running = true;
				setCommands(11, -1);
				
				// 1 * 39 + 11 = 50, within the 107-entry texts table.
				pendingText = texts[1 * 39 + 11];
				showMenu(-1);
				cursorPos = 0;

				returnScreen = 14;
				menuItemCount = collectAvailable(0);
				if (menuItemCount == 0)	// nothing to choose: show a message instead
				{
					// index is rewritten so that, after the nested changeScreen(37) returns, the
					// shared tail below keeps screenState at 37 instead of restoring 26.
					index = 37;
					
					// 1 * 39 + 1 = 40 is the last slot of the 41-entry messages table.
					dialogLineCount = wrapText(messages[1 * 39 + 1] + " &", true, 154);
					savedText = pendingText;
					pendingText = null;
					saveAvailable = false;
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
				if (continueFlag)
				{
					continueFlag = false;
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
				loadStep = 0;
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
		clearTechCounts();

		focusIndex = 0;
		selectionMode = -127;

		loopIndex = 0;
		// researchProgress has 5 slots, so playerCount must not exceed 5.
		while (loopIndex < playerCount)
		{
			researchProgress[loopIndex] = 0;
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
	public Image arrowSheet;
	public Image arrowImage;
	public Image firstLogoImage;
	public Image secondLogoImage;
	public Image thirdLogoImage;
	public Image unitSheet;
	public Image markSheet;

	// number of languages
	public int languageCount = 0;

	// index in the array
	public int languageIndex = 0;

	public short[] tileUnits;
	public static int selectionMode;

	public boolean actionListOpen;
	public int focusIndex;
	public boolean active;
	public boolean inCombat;
	public int cursorX;
	public int cursorY;
	public int scrollX = 0;
	public int scrollY = 0;
	public int screenState;
	public int returnScreen;
	public int nextScreen;
	public int menuIndex;
	public int highScoresReturnScreen;
	public int playerCount;
	public int turn;
	public int menuPage;
	public int targetPlayer;
	public int panelMode;
	public int attackCount;
	public int gameYear;
	public int[] coins;
	public int queueIndex;
	public int[] townEventTop;
	public int[][] townEvents;
	public byte[][] unitStats;
	public boolean[] unbuiltWonders;
	public String[] unitTypeNames;
	public String[] governmentNames;
	public String[] playerNames;
	public String[][] townNames;
	public byte[][] terrainStats;
	public byte[] headerData;
	public byte[][] irrigationConversions;
	public byte[][] mineConversions;
	public byte[][] irrigationFoodBonus;
	public byte[][] mineShieldBonus;
	public String[] improvementNames;
	public String[] wonderNames;
	public byte[][] wonderStats;
	public byte[][] wonderObsoleteTechs;
	public byte[][] difficultyTable;
	public String[] techNames;
	public byte[][] techPrerequisites;
	public boolean[][] knownTechs;
	public boolean[][] flagged;
	public byte[][] buildable;
	public byte[][] buildableImprovements;
	public byte[] keyMap;
	public short[][] spriteRects = {{0, 0, 12, 13}, {101, 16, 14, 7}, {54, 29, 24, 14}, {0, 19, 20, 10}, {20, 19, 20, 10},
			{40, 19, 21, 10}, {61, 19, 20, 10}, {81, 19, 18, 10}, {0, 29, 10, 14}, {10, 29, 9, 14}, {19, 29, 9, 14},
			{28, 29, 8, 15}, {36, 29, 8, 14}, {44, 29, 10, 14}, {0, 44, 128, 2}, {85, 0, 16, 16}, {43, 0, 7, 4},
			{50, 0, 6, 6}, {56, 0, 6, 6}, {62, 0, 6, 6}, {68, 0, 6, 6}, {74, 0, 6, 7}, {19, 7, 33, 11}, {52, 7, 33, 11},
			{101, 0, 9, 6}, {101, 7, 8, 8}, {110, 7, 8, 8}};
	public short[][] flagGrid;
	public byte[][] tileTowns;
	public short[][] tileRects;
	public int mapWidth;
	public int mapHeight;
	public int unitCount;
	public int cityCount;
	public Unit[] units;
	public Town[] towns;
	public Civilization[] civilizations;
	public String[] texts;
	public String[] messages;
	public String[] hintText;
	public int[] cardTypes;
	public boolean[] eliminationPending;
	public int contentPages;
	public int menuOptionCount;
	public int linesPerPage;
	public boolean freeTechPending;
	public boolean finished;
	public int textColor;
	public byte[][] terrainMap;
	public boolean confirmFlag;
	public boolean busy;
	public boolean needsFontReset;
	public boolean openTownAfterDialog;
	public long startTime;
	public long lastFrameTime;
	public boolean needsRedraw;
	public boolean paused;
	public byte[] buffer;
	
	// colors
	public int[] playerColors;
	public int highlightIndex;
	public int continueChoice;
	public int boxWidth;
	public byte[] governmentTechs;
	public int animDelay;
	public int[][] counters;
	public int[] townCounts;
	public int[][] cityIds;
	public boolean soundOn = true;
	public byte dialogResult = 0;
	public int dialogLineCount;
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
	public int pathLength;
	public int[][] trailPoints;
	public boolean attackFlag;
	public int actionPoints;
	public int menuCursor;
	public int itemTotal;
	public int productionCursor;
	public int[] barColors;
	public int choiceIndex;
	public int[] researchProgress;
	public int[] researchTargets;
	public int techCount;
	public int tradeCount;
	public int eventCount;
	public int adjacentCount;
	public int opt;
	public int cellHeight;
	public byte[] techsDiscovered;
	public int[][] availableIds;
	public int cursorPos;
	public int menuItemsOnPage;
	public int[] candidateCounts;
	public int[] lastChoice;
	public int[] extraCounts;
	public boolean[] achievementFired;
	public boolean saveAvailable;
	public int stringCount;
	public int playerIndex;
	public int boardLines;
	public int orderScreen;
	public int gameCycles;
	public int iconFrame;
	public boolean techDiscovered;
	public byte[][] aiResearchOrder;
	public byte[] sideCodes;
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
	public DataInputStream dataStream;
	public int[] highScores;
	public byte newScoreRank;
	public short animTicks;

	public String[] mapNames = {"wu", "jz"};
	public boolean needsRepaint = false;
	public boolean hasCredits = false;

	public static int productionIndex;
	public int bestScore;
	public int menuItemCount;

	public RecordStore recordStore;
	public Random random = new Random();

	public boolean highScoreChanged = false;
	
	public int soldImprovement = 0;

	public int libraryTechsPending = 0;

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

	public byte[][] waypointTable;

	public static int[] keyStates = new int[8];

	public short iconWidth;
	public short iconHeight;

	/**
	 * keyCode and mappedKey share the same starting value, as they are paired in handleEvent.
	 */
	public int keyCode = -2000;
	public int mappedKey = -2000;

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
    public Image[] images;
    public int levelIndex;
    public static int selectedIndex;
    public static int[] unitCounts;
    public int bonus;
    public boolean autoSaveOn;
    public boolean moving;
    public static short[] unitOrder;
    public static int animFrame3;
    public int innerIndex;
    public int counter;
    public int[][] wonderReports;
    public int drawX;
    public int lastHit;
    public String cellLabel;
    public int selectedRow;
    public byte[][] cardData;
    public int attackPower;
    public int cursor;
    private int lastKey = -1;
    public int level;
    public long lastTime;
    public String message;
  public boolean musicOn;
  public int turnUnitSlot;
  public int turnStep;
    public int animFrame;
    public short[][] playerStarts;
    public int turnNumber;
    public int mapIndex;
    public byte[] saveBuffer;
    public int luxury;
    public int tax;
    public int science;
    public Image altSheet;
    public boolean hidden;
    public int selectedTarget = -1;
    public int townTab;
    public int colIndex;
    public int charPos;
    public int fadeMode;
    public int cellX;
    public int cellY;
    public static int globalCounter;
    public static int blinkCounter;
    public int goldGained;
    public int tick;
    public int step;
    public int temp;
    public int work;
    public boolean visible = true;
	public int visibleRows;
	public int timer;
	public int auxValue;
  public int iron;
  public int currentSide;
  public int sideIndex;
    public Image[] cursorFrames;
    public int frameCounter;
    public String[] unitNames;
    public byte[][] terrainTable;
    public int upkeepPaid;
    public int phase;
    public int maxTownsPerSide;
    public int levelIndex3;
    public boolean showTownName;
    public int tickCount;
    public int lineCount;
    public static int currentPlayer;
    public boolean wrapped;
    public int viewX;
    public int viewY;
    public boolean done;
    public Image imgTiles;
    public Image levelImage;
    public Image[] columnIcons;
    public Image[] markerImages;
    public Image[] combatMarkers;
    public Image tabLabelSheet;
    public Image statLabelSheet;
    public boolean initialized;
    public int gameState;
    public int subState;
    public int menuState;
    public byte[][] advanceTable;
    public byte[][] wonderTable;
    public short[][] startPositions = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
            {9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};
    public int startX;
    public int startY;
    public int roundCount;
    public int rank;
    public boolean soundEnabled;
    public boolean runningFlag;
    public boolean dialogOpen;
    public int selection = -1;
    public int waitFrames;
    public int randomTileY;
    public String formattedText;
    public int[] workArray;
    public boolean continueFlag;
    public int recordId = 0;
    public byte[] defaultSettings = {22, 1, 21, 21};
    public int timerBase = -2000;
    public boolean firstRun = true;
    public Image titleImage;                  // image drawn on the title screen
    public Image borderImage;
    public int[] languageOrder = { -1, -1, -1, -1, -1 };
    public int selectionIndex;
    public short[][] itemTable = { { 9, 0, 7, 4 }, { 9, 1, 6, 15 }, { 9, 2, 28, 2 }, { 9, 3, 31, 15 }, { 9, 4, 17, 19 }, { 9, 0, 3, 3 }, { 9, 1, 5, 15 }, { 9, 2, 22, 24 }, { 9, 3, 33, 24 }, { 9, 4, 31, 4 } };
    public long nowMillis;
    public int selectedOption = -1;
    public int baseX;
    public int baseY;
    public int cursorStep;
    public int listLength;
    public int activeIndex;
    public int techIndex;
    public byte[] mapData;
    public int[][] pathTable;
    public boolean[] visibleFlags;
    public int[] valueBuffer;
    public long idleTicks = 0L;                // loop ticks counted toward auto-save
    public int loadStep = 0;
    public static short[] valueTable;
    public int menuOffset;
    public int gameMenuCursor;
    public int infoPage;
    public int dialogMode;
    public int cursorIndex;
    public int itemCount;
    public int pageRows = 0;
    public int listOffset = 0;
    public byte[] presetBytes = {22, 1, 21, 21};
    public byte[][] byteRows;

    public static short[] offsets;
    public Image topBarLabelSheet;
    /**
     * Each row is {source x, source y, width, height}. Row 0 is drawn when gameYear is negative, row 1
     * otherwise, and row 2 for the right label.
     */
    public byte[][] vsIconRects = {
            {42, 20, 11, 6},
            {31, 20, 11, 6},
            {0, 20, 31, 6}
    };
    /**
     * The layout matches vsIconRects. Row 0 marks type 9 and row 1 is the highlight frame. Rows 2
     * to 4 are the left, repeated 12-pixel middle and right parts of the name bubble, and row 5 is
     * the pointer.
     */
    public byte[][] orderBarRects = {
            {43, 35, 10, 15},
            {0, 35, 17, 17},
            {18, 35, 2, 17},
            {21, 35, 12, 17},
            {34, 35, 2, 17},
            {37, 35, 5, 7}
    };
    public int movingUnitType;
    public int pixelX, pixelY;
    public short moveDirection, shortState;
    /**
     * The units in the map view, one cell per tile of the 8 by 7 view.
     */
    public int[][] slotGrid;
    /**
     * The unit being attacked.
     */
    public int targetIndex;
    public int[] messageText;
    public int timeMark = -2000;
    public int[] stats;
    public byte[][] extraTable;
    public byte[][] actionMenus = {{3, 7, 1, 2, 0, 4, 10, 9, 11, 8}, {12, 10, 9, 11}};
    public int cursorScreenX;
    public int cursorScreenY;
    public boolean waiting;
    public long timestamp;
    public int pressedIndex = -1;
    public boolean hasMovableUnits;
    public int tempIndex;
    public String cityName;
    public int[] indices;
    public byte[] specialIds = {22, 1, 21, 21};
    public boolean started = false;
    public boolean enabled;
    public int state;
    public boolean[][] cellFlags;
    public int[] options;
    public int currentIndex = -1;
    public int loopX;
    public int loopY;
    public int shift;
    public int number;
    public int span;
    public int listTop;
    public int drawY;
    public String title;
	public int screen;
	public int[] values;
	public byte[][] terrainBonusTable;
	public byte[][] tradeBonusTable;
	public boolean optionEnabled;
	public byte[] data;
	public int previousIndex = -1;
	public int tileUnitCount;
	public int entertainers;
	public int taxCollectors;
	public int scientists;
	public int[] happy;
	public int[] content;
	public int[] unhappy;
	public int tileFood;
	public int tileTrade;
	public int tileMoveCost;
	public int tileDefense;
	public int tempValue;
	public int rowIndex;
	public int offset;
	public int[] params;
	public int searchIndex;
	public static int mode;
        public boolean            ready;
        public int             actionType;
        public int             infoPageCount;
        public int[][]      valueGrid;
        public int          status;
        public int[]               diplomacyStatus;
        public boolean            loaded;
        public int             optionCount;
        public short                selectedValue;
        public int                  column;
        public int                  amount;
        public int          i;
        public int          playerHealthBar;
        public String               headerLine;
        public InputStream          is;
        public DataInputStream      dis;
        public RecordStore          rs;
        private int                 lastSelection = -1;
        public byte[]               sequence = {22, 1, 21, 21};
        public static int           globalState;
  public Image overlayImage;
  public int grain;
  public RecordStore dataCiv;
  public Player[] musicPlayers = new Player[2];
  private InputStream musicStream;
  private int currentMusicId = -1;
  public int idleTimer = 0;
  public boolean redraw = true;
    public int[][] tileData;
    public byte[][] skillTable;
    public String[] unitDescriptions;
    public byte[][] improvementRules;
    public boolean blocked;
    public int turnCount;
    public int unitLimit;
    /**
     * Per side: research id, city unit, countdown, active flag.
     */
    public byte[][] researchPlans;
    public boolean actionTaken;
    public int moves;
    public static int ticks;
    public short[][] nextStep;
    public short pathX;
    public short pathY;
    public Image mainImage;
    public int[][] dataTable;
    public byte[][] mapBytes;
    public byte[][] tileBytes;
    public byte[][] flagBytes;
    public byte[][] groupTable;
    public int roundNumber;
    public int helpPage;
    public int levelChoice;
    public int playerCountChoice;
    public int playerChoice;
    public int scrollOffset;
    public boolean highlightFirst = true;
    public int markerX = -1;
    public int markerY = -1;
    /**
     * Index into tileUnits, five per row, or -127 for the chosen cell itself.
     */
    public int slotCursor;
    public int cursorUnitCount;
    public boolean choosingTarget;
    public byte[] dataBytes;
    public int tmpValue;
    public byte[] layoutValues = {22, 1, 21, 21};
    public int townCycleIndex = 0;
    public int[][] mapFlags;
    public byte[][] tileTypes;
    public int[][] statTable;
    public byte[] slotOffsets = {22, 1, 21, 21};
    public int improvementCount = 0;
    public int wonderCount = 0;

    public static int slotSize;
    public static int activePlayers;

    public int prevScreen;
	public int loopIndex2;
    public int pathTerrain;
    public int adjacentCount2;
	public int innerIndex2;
	public boolean wrapped2;
    public int temp2;
	public int work2;

	// every language has several text files
	public static final String[][] resourcePaths = {
		{"/Civ_Text.en", "/Civ_Text1.en", "/Civ_Notice.en", "/Civ_Inst_ctrl.en"},	// English
		{"/Civ_Text.de", "/Civ_Text1.de", "/Civ_Notice.de", "/Civ_Inst_ctrl.de"},	// German
		{"/Civ_Text.es", "/Civ_Text1.es", "/Civ_Notice.es", "/Civ_Inst_ctrl.es"},	// Spanish
		{"/Civ_Text.it", "/Civ_Text1.it", "/Civ_Notice.it", "/Civ_Inst_ctrl.it"},	// Italian
		{"/Civ_Text.fr", "/Civ_Text1.fr", "/Civ_Notice.fr", "/Civ_Inst_ctrl.fr"}	// French
	};
	public Image nationMarkSheet;
	public byte[][] linkedTextIds = {{8, 22, 24, 41}, {29, 37}, {42}, {33}, {10, 19}, {27, 28}, {13}, {42}, {27, 38, 20, 35},
			{12, 3}, {38, 9}, {42}, {18}, {42}, {7}, {15}, {26, 13}, {7}, {36, 16}, {3, 16}, {11, 18, 30, 35}, {42},
			{29}, {24, 14, 9}, {1, 31, 39}, {6}, {42}, {14}, {1, 30}, {31, 21}, {25, 11, 39, 34}, {21, 36}, {42}, {42},
			{42}, {2}, {33}, {42}, {25, 2}, {6, 26, 37}, {12}, {34, 20}};
	public short[][] markRects = {{0, 0, 16, 16}, {102, 0, 18, 10}, {0, 35, 6, 8}, {6, 35, 4, 8}, {9, 35, 9, 8},
			{17, 0, 16, 16}, {34, 0, 16, 16}, {51, 0, 16, 16}, {84, 23, 18, 18}, {68, 0, 16, 16}, {72, 35, 11, 11},
			{17, 35, 7, 8}, {39, 35, 8, 8}, {48, 35, 9, 9}, {102, 23, 16, 24}, {58, 35, 9, 9}, {85, 0, 16, 16},
			{31, 35, 7, 9}, {25, 35, 7, 9}};
    public int temp22;
    public int stepCount;
    public int wrapOffsetX;
	public int buildingRowHeight;


    /**
     * Rebuilds every derived table from towns, units and players: city lists, unit slots, wonder
     * claims, scores, totals and rank. Those must already be loaded or created.
     */
    public void resetTables() {
        loopIndex = 0;
        while (loopIndex < 3) {
            trailPoints[loopIndex][0] = 0;
            trailPoints[loopIndex][1] = 0;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 5) {
            innerIndex = 0;
            while (innerIndex < 30) {
                cityIds[loopIndex][innerIndex] = -127;
                innerIndex++;
            }
            townCounts[loopIndex] = 0;
            eliminationPending[loopIndex] = false;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 30) {
            if (towns[loopIndex].alive) {
                // Founded towns are appended in slot order. With only 30 town slots, no owner's
                // list can overflow its 30 entries.
                cityIds[towns[loopIndex].owner][townCounts[towns[loopIndex].owner]] = loopIndex;
                townCounts[towns[loopIndex].owner]++;
            }
            // Starts at -1 so the first queueTownNotice lands at index 0.
            townEventTop[loopIndex] = -1;
            innerIndex = 0;
            while (innerIndex < 10) {
                townEvents[loopIndex][innerIndex] = -127;
                innerIndex++;
            }
            loopIndex++;
        }
        if (continueChoice == 1) {
            activePlayers = 0;
            loopIndex = 0;
            while (loopIndex < 5) {
                if (civilizations[loopIndex].alive) {
                    activePlayers++;
                }
                loopIndex++;
            }
            // This needs at least one living player. The 150 unit slots are split evenly, so 3
            // living players get 50 each. zones further down divides by the same count, which is
            // only recounted when continueChoice is 1.
            slotSize = 150 / activePlayers;
            loopIndex = 0;
            while (loopIndex < 150) {
                if (units[loopIndex].alive) {
                    addToSlot(loopIndex);
                }
                loopIndex++;
            }
        }
        checkGameOver();
        loopIndex = 0;
        // A wonder counts as unclaimed only if none of the first playerCount players holds it.
        while (loopIndex < 14) {
            unbuiltWonders[loopIndex] = true;
            innerIndex = 0;
            while (innerIndex < playerCount) {
                if (civilizations[innerIndex].wonders[loopIndex]) {
                    unbuiltWonders[loopIndex] = false;
                    break;
                }
                innerIndex++;
            }
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < playerCount) {
            cardTypes[loopIndex] = 0;
            techsDiscovered[loopIndex] = 0;
            innerIndex = 0;
            while (innerIndex < 42) {
                if (hasTech(loopIndex, innerIndex, false)) {
                    incrementTechCount(loopIndex);
                }
                innerIndex++;
            }
            if (loopIndex > 0) {
                // Player 0 has no row in aiResearchOrder, so player n reads row n - 1 at its
                // techsDiscovered, which was just reset to 0.
                researchTargets[loopIndex] = aiResearchOrder[loopIndex - 1][techsDiscovered[loopIndex]];
            }
            collectBuildableUnits(loopIndex);
            collectBuildableImprovements(loopIndex, -1);
            loopIndex++;
        }
        goldGained = 0;
        upkeepPaid = 0;
        loopIndex = 0;
        // Only player 0's cities feed the totals. tax is read right after computeTownYields for each
        // city, and upkeep comes from column 2 of improvementRules.
        while (loopIndex < townCounts[0]) {
            computeTownYields(cityIds[0][loopIndex]);
            goldGained += tax;
            innerIndex = 0;
            while (innerIndex < 13) {
                if (towns[cityIds[0][loopIndex]].improvements[innerIndex]) {
                    upkeepPaid += improvementRules[innerIndex][2];
                }
                innerIndex++;
            }
            loopIndex++;
        }
        temp2 = 0;
        temp22 = 100;
        loopIndex = 0;
        while (loopIndex < townCounts[0]) {
            temp2 += triangularNumber(towns[cityIds[0][loopIndex]].size);
            loopIndex++;
        }
        // each rank needs a growing threshold of total city size
        rank = 0;
        // The thresholds run 100, 450, 1050, 1900 and so on, so a total of 500 reaches rank 2.
        while (temp2 > temp22) {
            rank++;
            temp22 = temp22 + 100 + rank * 250;
        }
        // For example, 30 town slots over 2 living players gives 15.
        maxTownsPerSide = 30 / activePlayers;
        if (continueChoice == 0) {
            startX = playerStarts[0][2];
            startY = playerStarts[0][3];
            centerOn(startX, startY);
            revealArea(unitStats[units[0].type][4], units[0].tileX, units[0].tileY);
            selectionMode = 1;
            selectedIndex = 0;
        }
        refreshSelection(true);
    }

    /**
     * selectedIndex and selectionMode use -127 for none. selectionMode becomes 1 only when player 0 has
     * units, and drops to -127 when selectNextUnit finds nothing.
     */
    public void refreshSelection(boolean updateCommands) {
        selectedIndex = -127;
        if (unitCounts[0] > 0) {
            selectionMode = 1;
        }
        selectedIndex = selectNextUnit(unitOrder[0], updateCommands);
        if (selectedIndex == -127) {
            selectionMode = -127;
        }
        if (selectionMode == 1) {
            centerOn(units[selectedIndex].tileX, units[selectedIndex].tileY);
            return;
        }
        // With no selectable unit, the view goes to player 0's first city, or to the first
        // selected unit if player 0 has no city.
        if (finished) {
            if (townCounts[0] > 0) {
                centerOn(towns[cityIds[0][0]].posX, towns[cityIds[0][0]].posY);
                return;
            }
            centerOn(units[unitOrder[0]].tileX, units[unitOrder[0]].tileY);
        }
    }

    public void loadCommonImages() {
        firstLogoImage = loadSprite("nt", 0);
        secondLogoImage = loadSprite("nt", 1);
        thirdLogoImage = loadSprite("nt", 2);
        titleImage = loadSprite("nt", 3);
        arrowImage = loadSprite("wb", 0);
        arrowSheet = loadSprite("wb", 2);
        System.gc();
    }

    /**
     * Loads one step per call, so a caller can walk the indices and show progress. Any exception
     * ends the step silently and leaves that step's image unset.
     */
    public void loadImageSet(int index) {
        try {
            switch (index) {
                // The previous images are dropped and collected before loading, so both sets are
                // never held at once.
                case 0:
                    firstLogoImage = null;
                    secondLogoImage = null;
                    thirdLogoImage = null;
                    markSheet = null;
                    levelImage = null;
                    barSheet = null;
                    iconSheet = null;
                    imgTiles = null;
                    bgImage = null;
                    unitSheet = null;
                    iconWood = null;
                    nationMarkSheet = null;
                    System.gc();
                    tabLabelSheet = loadSprite("vs", 8);
                    break;
                case 1:
                    markSheet = loadSprite("vs", 4);
                    break;
                case 2:
                    topBarLabelSheet = loadSprite("vs", 10);
                    break;
                case 3:
                    statLabelSheet = loadSprite("vs", 9);
                    break;
                case 4:
                    animTicks++;
                    break;
                case 5:
                    levelImage = loadSprite("wb", 1);
                    break;
                case 6:
                    barSheet = loadSprite("vs", 0);
                    break;
                case 7:
                    iconSheet = loadSprite("vs", 5);
                    break;
                case 8:
                    imgTiles = loadSprite("vs", 1);
                    break;
                case 9:
                    bgImage = loadSprite("vs", 3);
                    break;
                case 10:
                    unitSheet = loadSprite("vs", 7);
                    break;
                case 11:
                    iconWood = loadSprite("vs", 2);
                    break;
                case 12:
                    nationMarkSheet = loadSprite("vs", 6);
                    break;
                case 13:
                    combatMarkers = new Image[2];
                    for (int i = 0; i < 2; i++) {
                        combatMarkers[i] = loadSprite("at", 0 + i);
                    }
                    break;
                case 14:
                    markerImages = new Image[3];
                    for (int i = 0; i < 3; i++) {
                        markerImages[i] = loadSprite("at", 2 + i);
                    }
                    break;
                case 15:
                    columnIcons = new Image[5];
                    for (int i = 0; i < 5; i++) {
                        columnIcons[i] = loadSprite("at", 5 + i);
                    }
                    break;
                case 16:
                    // This needs step 15 done first, since it reads the height of columnIcons[0].
                    // With a 12-pixel font, lineHeight is 14.
                    rowHeight = 2 + Math.max(7, lineHeight);
                    baseOffset = Math.max(columnIcons[0].getHeight(), lineHeight);
                    animTicks++;
                    break;
                case 17:
                    animTicks++;
                    break;
            }
        } catch (Exception e) {
        }
    }

    public void drawText(String text, int x, int y, int alignment) {
        graphics.setColor(textColor);
        // alignment 3 means: centred horizontally and vertically around (x, y)
        if (alignment == 3) {
            // drawString does not accept VCENTER for text, so the string is anchored at TOP and
            // moved up by half the character height. The value 3 equals HCENTER | VCENTER.
            graphics.drawString(text, x, y - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(text, x, y, alignment);
        }
    }

    public void loadMap() {
        // The whole file must fit in 1200 bytes: a 6-byte header, width*height tile bytes and 24
        // point bytes. So width*height can be at most 1170.
        byte[] tmp = new byte[1200];
        try {
            InputStream mapStream = getClass().getResourceAsStream("/" + mapNames[mapIndex] + ".map");
            // A stream may return fewer bytes per read, so reading goes on until the file ends.
            int length = 0;
            int count;
            while (length < tmp.length && (count = mapStream.read(tmp, length, tmp.length - length)) > 0) {
                length += count;
            }
            mapStream.close();
        } catch (Exception e) {
        }
        // Byte 0 is the width and byte 1 the height. If the resource can't be read, the buffer
        // stays zero and the map is 0 by 0.
        mapWidth = tmp[0];
        mapHeight = tmp[1];
        loopIndex = 0;
        while (loopIndex < mapWidth) {
            innerIndex = 0;
            while (innerIndex < mapHeight) {
                // Tiles are stored row by row after the header. On a 40-wide map, tile (3, 2) is
                // byte 6 + 3 + 2*40 = 89. Each byte goes through headerData before it lands in
                // terrain.
                terrainMap[loopIndex][innerIndex] = headerData[tmp[6 + loopIndex + (innerIndex * mapWidth)]];
                innerIndex++;
            }
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 8) {
            innerIndex = 0;
            while (innerIndex < 3) {
                // Eight points of three bytes follow the tiles. On a 40 by 25 map they span bytes
                // 1006 to 1029.
                waypointTable[loopIndex][innerIndex] = tmp[6 + (mapWidth * mapHeight) + (loopIndex * 3) + innerIndex];
                innerIndex++;
            }
            loopIndex++;
        }
        buildRoutingTable((short) 8);
        tmp = null;
    }

    public void initYearAndTreasury() {
        gameYear = -4000;
        loopIndex = 0;
        while (loopIndex < 5) {
            coins[loopIndex] = difficultyTable[levelIndex][1];
            loopIndex++;
        }
        initPlayers();
    }

    public void initPlayers() {
        loopIndex = 0;
        while (loopIndex < 5) {
            civilizations[loopIndex] = new Civilization(this);
            civilizations[loopIndex].nation = (byte) loopIndex;
            civilizations[loopIndex].government = 1;
            // -127 stands for none in target, the capital coordinates and wonderCities.
            civilizations[loopIndex].pendingGovernment = -127;
            civilizations[loopIndex].citiesFounded = 0;
            civilizations[loopIndex].alive = true;
            civilizations[loopIndex].capitalX = -127;
            civilizations[loopIndex].capitalY = -127;
            civilizations[loopIndex].anarchyTurns = 0;
            civilizations[loopIndex].luxuryRate = 0;
            civilizations[loopIndex].taxRate = 5;
            civilizations[loopIndex].scienceRate = 5;
            civilizations[loopIndex].state = 0;
            civilizations[loopIndex].wonders = new boolean[14];
            civilizations[loopIndex].wonderCities = new short[14];
            innerIndex = 0;
            while (innerIndex < 14) {
                civilizations[loopIndex].wonders[innerIndex] = false;
                civilizations[loopIndex].wonderCities[innerIndex] = -127;
                innerIndex++;
            }
            loopIndex++;
        }
    }

    public void clearGrid() {
        loopIndex = 0;
        while (loopIndex < mapWidth) {
            innerIndex = 0;
            while (innerIndex < mapHeight) {
                flagGrid[loopIndex][innerIndex] = 0;
                // -128 means no town owns the tile.
                tileTowns[loopIndex][innerIndex] = -128;
                innerIndex++;
            }
            loopIndex++;
        }
    }

    public void placeRuins() {
        counter = 0;
        while (counter < 20) {
            temp22 = randomInt(mapWidth);
            randomTileY = randomInt(mapHeight);
            temp2 = terrainAt(temp22, randomTileY);
            // Accepts only terrain other than 16 and 3, with no unit (bit 64) and no earlier pick
            // (bit 2048), so the 20 picks never repeat a tile. There must be at least 20 such
            // tiles or the loop never ends.
            if (temp2 != 16 && temp2 != 3 && !hasTileFlag(64, temp22, randomTileY) && !hasTileFlag(2048, temp22, randomTileY)) {
                setTileFlag(2048, temp22, randomTileY);
                counter++;
            }
        }
    }

    // the map wraps around horizontally
    public int wrapX(int mx) {
        // This is correct only for mx no lower than -mapWidth: with mapWidth 40, -1 gives 39 and 40 gives
        // 0. Rows do not wrap, and the methods below ignore y outside 0 to mapHeight - 1.
        return (mx + mapWidth) % mapWidth;
    }

    public void setTileFlag(int type, int mx, int my) {
        int x = wrapX(mx);
        if (my >= 0 && my < mapHeight) {
            flagGrid[x][my] |= type;
        }
    }

    public boolean hasTileFlag(int type, int mx, int my) {
        int x = wrapX(mx);
        if (my >= 0 && my < mapHeight) {
            if ((flagGrid[x][my] & type) != 0) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public void clearTileFlag(int type, int mx, int my) {
        int x = wrapX(mx);
        if (my >= 0 && my < mapHeight) {
            flagGrid[x][my] &= ~type;
        }
    }

    /**
     * Gives each player a distinct row among the five for this map (rows mapIndex*5 to
     * mapIndex*5+4), in random order, so playerCount must not exceed 5. A -128 in column 0 marks a
     * player without a row yet; real rows start with 9, so it cannot collide.
     */
    public void assignStarts() {
        counter = 0;
        playerStarts = new short[playerCount][4];
        loopIndex = 0;
        while (loopIndex < playerCount) {
            playerStarts[loopIndex][0] = -128;
            loopIndex++;
        }
        while (counter < playerCount) {
            temp2 = randomInt(playerCount);
            if (playerStarts[temp2][0] == -128) {
                loopIndex = 0;
                while (loopIndex < 4) {
                    playerStarts[temp2][loopIndex] = startPositions[mapIndex * 5 + counter][loopIndex];
                    loopIndex++;
                }
                counter++;
            }
        }
    }

    public void initUnits() {
        initSlots();
        loopIndex = 0;
        while (loopIndex < 150) {
            units[loopIndex] = new Unit(this);
            loopIndex++;
        }
        // The unit objects must exist first, since spawnUnit scans them for a free slot.
        assignStarts();
        loopIndex = 0;
        while (loopIndex < playerCount) {
            temp2 = spawnUnit((byte) playerStarts[loopIndex][0], (byte) loopIndex, playerStarts[loopIndex][2], playerStarts[loopIndex][3]);
            units[temp2].targetX = playerStarts[loopIndex][2];
            units[temp2].targetY = playerStarts[loopIndex][3];
            units[temp2].pendingAction = 0;
            units[temp2].fortified = true;
            loopIndex++;
        }
    }

    public void removeUnit(int slot) {
        removeFromSlot(slot);

        units[slot].alive = false;
        units[slot].ready = false;
        units[slot].movePoints = 0;
        units[slot].ready = false;
        if (units[slot].owner == 0) {
            selectionMode = -127;
        }
        if (unitCounts[units[slot].owner] == 0 && townCounts[units[slot].owner] == 0) {
            checkGameOver();
        }
        // The count is taken after alive is cleared, so it excludes the removed unit. 0 left
        // clears the one-unit bit 64, 1 left clears the several-units bit 128, and 2 or more leave
        // both bits set.
        int count = collectUnitsAt(units[slot].tileX, units[slot].tileY);
        if (count == 0) {
            clearTileFlag(64, units[slot].tileX, units[slot].tileY);
        }
        if (count == 1) {
            clearTileFlag(128, units[slot].tileX, units[slot].tileY);
        }
        // Unlinks the unit from the town that supports it. -128 means there is no such town or no
        // matching entry.
        int townSlot = findSupportingCity(slot);
        if (townSlot != -128) {
            int index = findSupportSlot(townSlot, slot);
            if (index != -128) {
                towns[townSlot].supportedUnits[index] = -127;
                towns[townSlot].garrison[index] = -127;
            }
        }
    }

    public void removeTown(int slot) {
        this.temp2 = -1;
        short owner = towns[slot].owner;
        for (int i = 0; i < 30; i++) {
            if (cityIds[owner][i] == slot) {
                this.temp2 = i;
                cityIds[owner][i] = -127;
                break;
            }
        }
        if (this.temp2 >= 0) {
            // close the gap in the owner's city list
            for (int pos = this.temp2; pos < 30 && cityIds[owner][pos + 1] != -127; pos++) {
                cityIds[owner][pos] = cityIds[owner][pos + 1];
                cityIds[owner][pos + 1] = -127;
            }
            townCounts[owner]--;
        }
        clearTileFlag(32, towns[slot].posX, towns[slot].posY);
        // Units supported by this town are removed along with it.
        for (int i = 0; i < 10; i++) {
            this.temp2 = towns[slot].supportedUnits[i];
            if (this.temp2 != -127) {
                removeUnit(this.temp2);
            }
            towns[slot].supportedUnits[i] = -127;
        }
        // The owner loses any wonder held in this town.
        for (int i = 0; i < 14; i++) {
            if (civilizations[owner].wonderCities[i] == slot) {
                civilizations[owner].wonders[i] = false;
                civilizations[owner].wonderCities[i] = -127;
            }
        }
        if (civilizations[owner].capitalX == towns[slot].posX &&
                civilizations[owner].capitalY == towns[slot].posY) {
            removeImprovement(slot, 10);
        }
        // This must come after the clears above, which still read the town's x and y; resetTown
        // sets them back to 0.
        resetTown(slot);
        if (unitCounts[owner] == 0 && townCounts[owner] == 0) {
            checkGameOver();
        }
    }

    /**
     * Takes the first free of the 150 unit slots and returns its index. When all slots are in use
     * it returns -127 and writes nothing.
     */
    public int spawnUnit(byte type, byte owner, short mx, short my) {
        int unitIdx = 0;
        while (unitIdx < 150 && units[unitIdx].alive) {
            unitIdx++;
        }
        if (unitIdx == 150) {
            unitIdx = -127;
        }
        if (unitIdx != -127) {
            units[unitIdx].type = type;
            units[unitIdx].owner = owner;
            units[unitIdx].tileX = mx;
            units[unitIdx].tileY = my;
            // 64 marks one unit on the tile, 128 marks more than one
            if (hasTileFlag(64, mx, my)) {
                setTileFlag(128, mx, my);
            } else {
                setTileFlag(64, mx, my);
            }
            units[unitIdx].visible = true;
            units[unitIdx].alive = true;
            units[unitIdx].order = 0;
            units[unitIdx].ready = true;
            // Move points are stored at three times the type's value, so a type with 2 moves
            // starts with 6.
            units[unitIdx].movePoints = unitStats[type][2];
            units[unitIdx].movePoints *= 3;
            units[unitIdx].orderTimer = 0;
            units[unitIdx].targetX = -128;
            units[unitIdx].targetY = -128;
            units[unitIdx].pendingAction = -128;
            if (owner == 0) {
                revealArea(1, mx, my);
            }
            addToSlot(unitIdx);
            finished = false;
        }
        return unitIdx;
    }

    public void resetShortcuts() {
        for (int i = 0; i < 10; i++) {
            tileUnits[i] = -127;
        }
    }

    public void initTowns() {
        loopIndex = 0;
        while (loopIndex < 30) {
            towns[loopIndex] = new Town(this);
            resetTown(loopIndex);
            loopIndex++;
        }
    }

    public void resetTown(int slot) {
        towns[slot].posX = 0;
        towns[slot].posY = 0;
        towns[slot].alive = false;
        towns[slot].foodStock = 0;
        towns[slot].progress = 0;
        towns[slot].size = 0;
        towns[slot].entertainers = 0;
        towns[slot].taxCollectors = 0;
        towns[slot].food = 0;
        towns[slot].shields = 0;
        towns[slot].trade = 0;
        towns[slot].scientists = 0;
        towns[slot].phase = 0;
        towns[slot].productionKind = 0;
        towns[slot].waste = 0;
        towns[slot].workedTiles = 0;
        towns[slot].production = 6;
        towns[slot].improvements = new boolean[13];
        towns[slot].supportedUnits = new short[10];
        towns[slot].garrison = new short[10];
        towns[slot].lostWonder = -128;
        towns[slot].celebrating = false;
        innerIndex = 0;
        while (innerIndex < 13) {
            towns[slot].improvements[innerIndex] = false;
            innerIndex++;
        }
        innerIndex = 0;
        while (innerIndex < 10) {
            // -127 marks an empty entry.
            towns[slot].supportedUnits[innerIndex] = -127;
            towns[slot].garrison[innerIndex] = -127;
            innerIndex++;
        }
        towns[slot].expansionBlocked = false;
    }

    public void clearTables() {
        loopIndex = 0;
        while (loopIndex < 5) {
            innerIndex = 0;
            while (innerIndex < 10) {
                // -128 marks an empty entry in both tables.
                buildable[loopIndex][innerIndex] = -128;
                innerIndex++;
            }
            innerIndex = 0;
            while (innerIndex < 28) {
                buildableImprovements[loopIndex][innerIndex] = -128;
                innerIndex++;
            }
            candidateCounts[loopIndex] = 0;
            lastChoice[loopIndex] = 0;
            loopIndex++;
        }
    }

    /**
     * Returns the town slot that owns the tile, or -128 for an unowned tile or a row off the map.
     */
    public byte tileTown(int mx, int my) {
        int x = wrapX(mx);
        if (my >= 0 && my < mapHeight) {
            return tileTowns[x][my];
        } else {
            return -128;
        }
    }

    public void tileTown(short zi, int mx, int my) {
        int x = wrapX(mx);
        if (my >= 0 && my < mapHeight) {
            tileTowns[x][my] = (byte) zi;
        }
    }

    public void computeTownYields(int slot) {
        towns[slot].food = 0;
        towns[slot].shields = 0;
        towns[slot].trade = 0;
        // The totals are zeroed and then summed over the 21 tiles (25 less 4 corners) that belong
        // to this town and have bit 256 set.
        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < 5; dy++) {
                // 5x5 area around the town without its four corners
                if (((dx != 0 && dx != 4) || (dy != 0 && dy != 4))
                        && tileTown(towns[slot].posX - 2 + dx, towns[slot].posY - 2 + dy) == slot
                        && hasTileFlag(256, towns[slot].posX - 2 + dx, towns[slot].posY - 2 + dy)) {
                    computeTileYield(dx + towns[slot].posX - 2,
                            dy + towns[slot].posY - 2,
                            slot);
                    towns[slot].food += tileFood;
                    towns[slot].shields += adjacentCount;
                    towns[slot].trade += tileTrade;
                }
            }
        }
        // Rates are in tenths: a total of 8 with a rate of 5 gives 8*10*5/100 = 4. Science takes
        // what is left, so rounding losses go to it.
        luxury = towns[slot].trade * 10 * civilizations[towns[slot].owner].luxuryRate / 100;
        tax = towns[slot].trade * 10 * civilizations[towns[slot].owner].taxRate / 100;
        science = towns[slot].trade - luxury - tax;
    }

    /**
     * Replaces the first %...% span in zz with s and keeps the text around it. "a %b% c" with "X"
     * gives "a X c", and with null gives "a b c". zz needs two '%' marks, and only the first pair
     * is handled.
     */
    public String formatPlaceholder(String zz, String s) {
        formattedText = null;
        int pos = zz.indexOf("%");
        if (s == null) {
            // no replacement: keep the text between the two '%' marks
            if (pos == 0) {
                formattedText = zz.substring(pos + 1, zz.indexOf("%", pos + 1)) + zz.substring(zz.indexOf("%", pos + 1) + 1);
            } else {
                formattedText = zz.substring(0, pos) + zz.substring(pos + 1, zz.indexOf("%", pos + 1)) + zz.substring(zz.indexOf("%", pos + 1) + 1);
            }

        } else if (pos == 0) {
            formattedText = s + zz.substring(zz.indexOf("%", pos + 1) + 1);
        } else {
            formattedText = zz.substring(0, pos) + s + zz.substring(zz.indexOf("%", pos + 1) + 1);
        }
        return formattedText;
    }

    /**
     * Wraps the message to width 105, moves it to savedText and clears message. An option of -1
     * opens no dialog; any other opens dialog 33 + option.
     */
    public void showMenu(int option) {
        dialogLineCount = wrapText(pendingText + " &", true, 105);
        savedText = pendingText;
        pendingText = null;
        if (confirmFlag) {
            continueFlag = true;
        }
        if (option != -1) {
            changeScreen(33 + option);
        }
    }

    /**
     * Every push is counted, but only the first 10 values per index are stored; later values are
     * dropped while the count keeps rising. A negative index is ignored.
     */
    public void queueTownNotice(int index, int value) {
        if (index >= 0) {
            queueIndex = 0;
            townEventTop[index]++;
            if (townEventTop[index] < 10) {
                townEvents[index][townEventTop[index]] = value;
            }
        }
    }

    // ====================================================================
    // showNextTownNotice
    // Processes an event queued for a unit.
    // ====================================================================
    public void showNextTownNotice(int index) {
        // The townEventTop entry selects which column of this town's townEvents row is processed. A negative
        // value drops the entry and moves on to the next queue slot.
        int eventId = townEventTop[index];                                        // event to process
        String name = townNames[towns[index].nameGroup][towns[index].nameIndex];   // unit display name
        // Rank 0 shows the bare name and rank n shows n+1, so rank 1 gives "Name2".
        if (towns[index].number > 0)                                          // append numeric suffix when above zero
            name = name + (towns[index].number + 1);
        // paint clears savedText on every frame outside the dialog states. A new event is
        // therefore taken only after a non-dialog frame has been drawn.
        if (savedText == null) {                                            // skip if dialog text is already pending
            if (eventId < 0) {                                              // invalid event index
                townEventTop[index] = -1;
                queueIndex = queueIndex + 1;
                return;
            }
            // busy stops the run loop from starting another queued action until this one is
            // handled.
            busy = true;                                                    // mark that an action is in progress

            confirmFlag = false;
            // The screen to come back to is kept in returnScreen. It is not overwritten while a
            // popup (33 to 35) is already open, so chained dialogs still lead back to the first
            // screen.
            if (screenState != 34 && screenState != 33 && screenState != 35)   // save state unless a dialog is open
                returnScreen = screenState;
            dialogLineCount = 0;                                                   // reset dialog variant
            // The event value picks the dialog kind: below 50 opens menu 1, 50 to 99 opens menu 0,
            // and 100 and above opens menu 2.
            if (townEvents[index][eventId] < 50) {                                // events 0-49
                switch (townEvents[index][eventId]) {
                    case 1:
                        pendingText = formatPlaceholder(messages[11], name);
                        confirmFlag = true;
                        break;
                    case 3:
                        pendingText = messages[12];
                        confirmFlag = true;
                        break;
                    case 4:
                        pendingText = formatPlaceholder(messages[13], name);
                        confirmFlag = true;
                        break;
                    case 5:
                        // Each call works on the result of the previous one, so placeholders are
                        // filled in call order.
                        pendingText = formatPlaceholder(messages[14], null);
                        pendingText = formatPlaceholder(pendingText, null);
                        break;
                    case 6: case 7: case 8: case 9: case 10:
                        // Event values 6 to 10 select wonderObsoleteTechs rows 0 to 4. Column 1 of a
                        // row indexes techNames and column 0 indexes wonderNames.
                        pendingText = formatPlaceholder(messages[14], techNames[wonderObsoleteTechs[townEvents[index][eventId] - 6][1]]);
                        pendingText = formatPlaceholder(pendingText, wonderNames[wonderObsoleteTechs[townEvents[index][eventId] - 6][0]]);
                        break;
                    case 11:
                        pendingText = messages[28];
                        confirmFlag = true;
                        break;
                    case 18:
                        pendingText = formatPlaceholder(messages[30], name);
                        break;
                    case 19:
                        pendingText = formatPlaceholder(messages[24], wonderNames[towns[index].lostWonder]);
                        pendingText = formatPlaceholder(pendingText, name);
                        confirmFlag = true;
                        // -128 marks the label as used.
                        towns[index].lostWonder = -128;
                        break;
                    case 20:
                        pendingText = messages[26];
                        break;
                    case 21:
                        pendingText = formatPlaceholder(messages[27], improvementNames[soldImprovement]);
                        pendingText = formatPlaceholder(pendingText, name);
                        break;
                }
                showMenu(1);                                // open dialog
                // Confirming variants of a dialog use dialogLineCount 3 and up.
                if (confirmFlag)
                    dialogLineCount += 3;
            } else if (townEvents[index][eventId] < 100) {        // events 50-99
                switch (townEvents[index][eventId]) {
                    case 50:
                        if (towns[index].productionKind == 0)
                            pendingText = unitTypeNames[towns[index].production];
                        else if (towns[index].productionKind == 1)
                            pendingText = improvementNames[towns[index].production];
                        else if (towns[index].productionKind == 2)
                            pendingText = wonderNames[towns[index].production];
                        // Kind 0 targets stay as they are. Other kinds are reset to kind 2 with
                        // index -127 after they have been shown once.
                        if (towns[index].productionKind != 0) {
                            towns[index].productionKind = 2;
                            towns[index].production = -127;
                        }
                        pendingText = formatPlaceholder(messages[0], pendingText);
                        confirmFlag = true;
                        break;
                    case 51:
                        pendingText = messages[1];
                        break;
                    case 69:
                        pendingText = formatPlaceholder(messages[8], name);
                        break;
                }
                showMenu(0);                                // open dialog
                if (confirmFlag)
                    dialogLineCount += 3;
            } else {                                        // events 100 and above
                switch (townEvents[index][eventId]) {
                    case 100:
                        pendingText = formatPlaceholder(messages[33], techNames[techIndex]);
                        // This event replaces the saved return screen with 26.
                        returnScreen = 26;
                        break;
                    case 102:
                        pendingText = formatPlaceholder(messages[34], texts[97]);
                        pendingText = formatPlaceholder(pendingText, name);
                        break;
                    case 103:
                        pendingText = formatPlaceholder(messages[34], texts[98]);
                        pendingText = formatPlaceholder(pendingText, name);
                        break;
                    case 104:
                        colIndex = 0;
                        loopIndex = 0;
                        // Total cost is the sum of 100 + 250*i for each colony i, then divided by
                        // 100 with integer truncation. For example, 3 colonies give 100 + 350 +
                        // 600 = 1050, shown as 10; 0 colonies give 0.
                        while (loopIndex < rank) {              // accumulate cost
                            colIndex = colIndex + 100 + loopIndex * 250;
                            loopIndex++;
                        }
                        colIndex /= 100;
                        pendingText = formatPlaceholder(messages[35], playerNames[civilizations[0].nation]);
                        pendingText = formatPlaceholder(pendingText, (new StringBuffer()).append("").append(colIndex).toString());
                        break;
                    case 105:
                        // Only the first set flag is cleared, and loopIndex is left on that player
                        // for the message below.
                        for (loopIndex = 0; loopIndex < playerCount; ++loopIndex) {
                            if (eliminationPending[loopIndex]) {
                                eliminationPending[loopIndex] = false;
                                break;
                            }
                        }
                        pendingText = formatPlaceholder(messages[36], playerNames[civilizations[loopIndex].nation]);
                        break;
                    case 106:
                        // Once per event, this scans 43 entries for one that player 0 cannot reach
                        // but more than one other player can. libraryTechsPending drops by one whether or
                        // not such an entry is found, and techIndex keeps its old value when none
                        // is found.
                        if (libraryTechsPending > 0) {
                            for (loopIndex = 0; loopIndex < 43; ++loopIndex) {
                                adjacentCount2 = 0;
                                if (!hasTech(0, loopIndex, false)) {
                                    colIndex = 0;
                                    do {
                                        if (colIndex >= playerCount)
                                            break;
                                        if (colIndex != 0 && hasTech(colIndex, loopIndex, false)) {
                                            ++adjacentCount2;
                                            // The first rival that reaches the entry is only
                                            // counted. The second one grants the entry to player
                                            // 0, and the outer loop then stops because
                                            // adjacentCount2 is 2.
                                            if (adjacentCount2 <= 1)
                                                ;
                                            else {
                                                knownTechs[0][loopIndex] = true;
                                                flagged[0][loopIndex] = false;
                                                collectBuildableUnits(0);
                                                collectBuildableImprovements(0, -1);
                                                techIndex = loopIndex;
                                                break;
                                            }
                                        }
                                        ++colIndex;
                                    } while (true);
                                    if (adjacentCount2 == 2)
                                        break;
                                }
                            }
                            libraryTechsPending = libraryTechsPending - 1;
                        }
                        pendingText = formatPlaceholder(messages[37], techNames[techIndex]);
                        break;
                    case 107:
                        // This stops at the first of 14 timers whose second field is positive.
                        // That field is then used as a civilizations index.
                        for (loopIndex = 0; loopIndex < 14 && wonderReports[loopIndex][1] <= 0; ++loopIndex)
                            ;
                        pendingText = formatPlaceholder(messages[38], playerNames[civilizations[wonderReports[loopIndex][1]].nation]);
                        pendingText = formatPlaceholder(pendingText, wonderNames[loopIndex]);
                        // The timer is marked as reported so the same notice does not fire again.
                        wonderReports[loopIndex][0] = 1;
                        wonderReports[loopIndex][1] = -127;
                        break;
                }
                showMenu(2);                            // open dialog
            }
            // -127 marks the event as consumed so it is never replayed.
            townEvents[index][eventId] = -127;    // mark event as consumed (prevent replay)
        }
    }

    // ====================================================================
    // run()
    // ====================================================================
    public void run() {
        startTime = System.currentTimeMillis();
        while (true) {
            // While hidden, the loop only sleeps 500 ms per pass, with no input, logic or redraw.
            if (hidden) {
                try {
                    Thread.sleep(500L);
                    continue;
                } catch (Exception ex) {
                    continue;
                }
            }
            try {
                // In fast mode with an action pending, each frame waits 100 ms instead of 10 ms.
                if (selectionMode == 1 && actionListOpen)
                    Thread.sleep(100L);
                else
                    Thread.sleep(10L);
            } catch (Exception ex) {}
            // The loading screen advances one tick per frame and moves to the title screen at 24
            // ticks. With the three sleeps in this path, that takes at least about 1 s.
            if (screenState == 5) {
                animTicks++;
                repaint();
                try {
                    Thread.sleep(20L);
                } catch (Exception ex) {}
                if (animTicks >= 24)
                    changeScreen(6);
                while (hidden) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ex) {}
                }
                continue;
            }
            // Below 24 ticks, each frame loads the next image set given by loadStep. At 24 ticks
            // it goes to screen 14 when saveAvailable is set and continueChoice is 1, otherwise to screen 9.
            if (screenState == 41) {
                if (animTicks >= 24) {
                    if (saveAvailable && continueChoice == 1)
                        changeScreen(14);
                    else
                        changeScreen(9);
                } else {
                    loadImageSet(loadStep);
                    loadStep++;
                    repaint();
                }
            }
            // Each logo screen stays up for at least 1500 ms. Advancing waits while hidden so a
            // logo is not skipped unseen, and the timer restarts for the next logo.
            if (screenState >= 2 && screenState <= 4) {      // intro logo screens 2, 3, 4
                nowMillis = System.currentTimeMillis();
                if (nowMillis - startTime >= 1500L) {
                    while (hidden) {
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {}
                    }
                    int i = screenState;
                    screenState = i + 1;
                    changeScreen(i + 1);
                    startTime = System.currentTimeMillis();
                }
            }
            // At most one queued action is started per frame, and only while no action or attack
            // is in progress. queueIndex 30 marks the queue as finished.
            if (screenState == 14 && queueIndex < 30 && !openTownAfterDialog && !busy) {
                while (cityIds[0][queueIndex] == -127) {
                    if (queueIndex >= townCounts[0]) {
                        queueIndex = 30;
                        refreshSelection(true);
                        break;
                    }
                }
                if (queueIndex < townCounts[0])
                    showNextTownNotice(cityIds[0][queueIndex]);
            }
            try {
                Thread.sleep(10L);
            } catch (Exception ex) {}
            // -2000 means no key. Keys are handled here on the game thread and the sentinel is
            // then restored.
            if (keyCode != -2000) {
                handleKeyInput();
                keyCode = -2000;
            }
            switch (screenState) {
                case 14:
                    if (selectionMode == 1) {
                        if (!moving) {
                            // An auto-move is issued only for an active, ready unit in state 6
                            // that has moves left and is not yet on its target.
                            if (units[selectedIndex].order == 6 && units[selectedIndex].alive && units[selectedIndex].ready && units[selectedIndex].movePoints > 0 && (units[selectedIndex].tileX != units[selectedIndex].targetX || units[selectedIndex].tileY != units[selectedIndex].targetY)) {
                                moveTo(selectedIndex, units[selectedIndex].targetX, units[selectedIndex].targetY);
                                attackFlag = false;
                            }
                        } else if (trailPoints[2][0] == 0 && trailPoints[2][1] == 0)
                            moveSelectedUnit();
                    }
                    needsRedraw = true;
                    break;
                case 27:
                    computeTownYields(selectedIndex);
                    computeHappiness(selectedIndex);
                    collectBuildableImprovements(towns[selectedIndex].owner, selectedIndex);
                    productionIndex = findOrderIndex(towns[selectedIndex].productionKind, towns[selectedIndex].production);
                    centerOn(towns[selectedIndex].posX, towns[selectedIndex].posY);
                    productionCursor = 0;
                    cellX = 2;
                    cellY = 2;
                    townTab = 1;
                    fadeMode = 0;
                    textColor = 16777215;
                    changeScreen(25);
                    finished = false;
                    break;
                case 29:
                    runTurnStep();
                    break;
            }
            if (needsRedraw) {
                needsRedraw = false;
                repaint();
                // While a move is animating, the repaint is forced to finish before the loop goes
                // on.
                if (moving && needsRepaint)
                    serviceRepaints();
            }
            blinkCounter++;
            // Auto-save runs after 4000 map-screen ticks. The loop sleeps at least 20 ms per tick,
            // so that is at least about 80 s.
            if (autoSaveOn && screenState == 14) {
                idleTicks++;
                if (idleTicks >= 4000L) {
                    dialogResult = 0;
                    highScoreChanged = false;
                    saveGame(false, false);
                    idleTicks = 0L;
                }
            }
        }
    }

    // ====================================================================
    // drawGameScreen()
    // ====================================================================
    public void drawGameScreen() {
        paintMap();
        drawMapUnits();
        drawMapObjects();
        drawTopBar();
    }

    // ====================================================================
    // drawHoverLabel()
    // Shows the name of the unit under the cursor in a bar at the top.
    // ====================================================================
    public void drawHoverLabel() {
        // The cell code under the cursor is used directly as a units index.
        blockingUnit = townAt(cursorX, cursorY);
        cellLabel = townNames[towns[blockingUnit].nameGroup][towns[blockingUnit].nameIndex];
        if (towns[blockingUnit].number > 0)
            cellLabel = cellLabel + (towns[blockingUnit].number + 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, lineHeight + 2);
        textColor = 16777215;
        drawText(cellLabel, 64, 0 + (lineHeight + 2) / 2, 3);
        // The label is released once it has been drawn.
        cellLabel = null;
    }

    // ====================================================================
    // paint(Graphics)
    // ====================================================================
    public void paint(Graphics graphics) {
        // The first Graphics passed in is kept, and all later drawing goes through it.
        if (this.graphics == null)
            this.graphics = graphics;
        this.graphics.setFont(font);
        try {
            // Popup and dialog states (26 and 33 to 39) draw over the previous frame. They skip
            // the background fill and keep savedText.
            if (screenState != 33 && screenState != 34 && screenState != 35 && screenState != 26 && (screenState < 36 || screenState > 39)) {
                if (needsFontReset) {
                    needsFontReset = false;
                    this.graphics.setFont(font);
                }
                if (screenState != 29 || hasCredits)
                    fillBackground(0);
                else if (screenState == 31)
                    drawGameScreen();
                savedText = null;   // clear pending dialog text
            }
            // Cases that break out of drawLayers skip the map layers. Screen 14, and screen 29
            // when hasCredits is set, fall through to the map and its overlays.
            drawLayers: {
                switch (screenState) {
                    case 0:                         // white fill
                        fillBackground(16777215);
                        break drawLayers;
                    case 1:                         // language selection screen
                        drawLanguageMenu(this.graphics);
                        break drawLayers;
                    case 2: case 3: case 4:         // intro logo screen
                        fillBackground(16777215);
                        drawIntroLogo();
                        break drawLayers;
                    case 5:                         // loading progress screen
                        drawLoadingScreen();
                        break drawLayers;
                    case 6:
                        drawTitleScreen();
                        break drawLayers;
                    case 7:
                        drawMainMenu();
                        break drawLayers;
                    case 8:
                        drawChoiceBox();
                        break drawLayers;
                    case 9:
                        drawDifficultyMenu();
                        break drawLayers;
                    case 10:
                        drawOptionMenu();
                        break drawLayers;
                    case 11:
                        drawCountMenu();
                        break drawLayers;
                    case 12:
                        drawSideMenu();
                        break drawLayers;
                    case 14:                        // map screen
                        break;
                    case 19:
                        drawHighScores();
                        break drawLayers;
                    case 20:
                        drawSettingsScreen();
                        break drawLayers;
                    case 21:
                        drawListHeader();
                        if (helpPage < contentPages) drawListEntry(); else drawListEnd();
                        drawListFooter();
                        break drawLayers;
                    case 22:
                        drawAboutScreen();
                        break drawLayers;
                    case 25:
                        drawTabs();
                        break drawLayers;
                    case 26:
                        drawChoiceList();
                        break drawLayers;
                    case 27:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 116, 128, 12);
                        break drawLayers;
                    case 29:
                        if (hasCredits)
                            break;
                        // Screen 29 without credits draws nothing more, not even the soft keys.
                        return;
                    case 30:                        // minimap view
                        drawMiniMap();
                        break drawLayers;
                    case 31:
                        switch (menuPage) {
                            case 1: case 7: drawSelectionMenu(); break;
                            case 2: drawDialog(); break;
                            case 3: drawInfoPanel(); break;
                        }
                        break drawLayers;
                    case 33: case 34:
                        drawPopup();
                        break drawLayers;
                    case 35:
                        drawFlagPopup();
                        break drawLayers;
                    case 36: case 37: case 38:
                        drawTextBlock();
                        break drawLayers;
                    case 39:
                        drawDefeatNotice();
                        break drawLayers;
                    case 41:
                        drawLoadingPanel();
                        break drawLayers;
                    default:
                        break drawLayers;
                }
                drawGameScreen();
                needsRepaint = false;
                if (showTownName)
                    drawHoverLabel();
                if (selectedIndex != -127 && moving && (inCombat || trailPoints[2][0] != 0 || trailPoints[2][1] != 0))
                    drawSelectedUnit();
                // The cursor blinks two frames on and two off. It is hidden while moving, and also
                // while the board is dirty or a confirm is showing, unless finished is set.
                if (moving || !finished && (currentSide != 0 || blinkCounter % 4 >= 2 || confirmed))
                    ;
                else
                    drawCursor();
                if (selectionMode == 1 && actionListOpen)
                    drawOrderBar();
                if (confirmed)
                    drawTileUnitsPanel();
            }
            // Soft keys are not drawn on the blank, language, logo and loading screens (0 to 5).
            if (running && screenState != 2 && screenState != 3 && screenState != 4 && screenState != 5 && screenState != 0 && screenState != 1)
                drawCommandBar();
        } catch (Exception ignored) {
        }
    }

    // ── Language selection screen ─────────────────────────────────────────
    private void drawLanguageMenu(Graphics graphics) {
        String[] names = {"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais"};
        fillBackground(0xFFFFFF);
        int tonguePad   = 10;
        int tongueLen   = tonguePad + 5;
        int tongueTip   = tonguePad + 2;
        int tongueW     = 84;
        // Subtraction binds tighter than the shift, so this is (128 - 84) >> 1 = 22.
        int tongueX     = 128 - tongueW >> 1;
        // (128 - 84 - 15) >> 1 = 14.
        int tongueY     = 128 - tongueW - tongueLen >> 1;
        graphics.setColor(0xC8C8C8);
        graphics.fillArc(tongueX, tongueY, tongueW, tongueW, 180, 180);
        graphics.fillRect(tongueX - tonguePad, tongueY + (tongueW >> 1) - tonguePad, tonguePad << 1, tonguePad);
        graphics.fillRect(tongueX - tonguePad + tongueW, tongueY + (tongueW >> 1) - tonguePad, tonguePad << 1, tonguePad);
        graphics.fillArc(tongueX + ((tongueW >> 1) - tongueTip >> 1) + tonguePad - 3, tongueY + (tongueW >> 1) - tongueLen - tonguePad, tongueTip - 3, tongueLen - 3, 360, 360);
        graphics.fillArc(tongueX - tonguePad + tongueW - ((tongueW >> 1) - tongueTip >> 1) - tonguePad + 3, tongueY + (tongueW >> 1) - tongueLen - tonguePad, tongueTip - 3, tongueLen - 3, 360, 360);
        graphics.setColor(0xFFFFFF);
        graphics.fillArc(tongueX + tonguePad, tongueY + tonguePad, tongueW - (tonguePad << 1), tongueW - (tonguePad << 1), 180, 180);
        // The list is centered vertically. For example, a 12 px font with 5 languages gives (128 -
        // 70) >> 1 = 29.
        int startY = 128 - (font.getHeight() + 2) * languageCount >> 1;
        graphics.setColor(0);
        graphics.setFont(font);
        for (int i = 0; i < languageCount; i++) {
            // languageOrder maps each list slot to a names index. Only the first languageCount
            // slots are read, so the -1 fillers are never used.
            String entry = (new StringBuffer()).append("").append(i + 1).append(". ").append(names[languageOrder[i]]).toString();
            // All entries share one left edge, centered on the width of a sample entry.
            graphics.drawString(entry, 128 - font.stringWidth("2. Deutsch") >> 1, startY + 10 + i * (font.getHeight() + 2), 20);
        }
    }

    // Computes the left edge of a centered menu from its widest entry.
    public void computeMenuLeft(int index, int count) {
        boxWidth = font.stringWidth(texts[index]);
        for (int k = 1; k < count; k++) {
            int stringWidth;
            if ((stringWidth = font.stringWidth(texts[index + k])) > boxWidth)
                boxWidth = stringWidth;
        }
        // boxWidth ends up as the left edge, not a width. For example, a widest entry of 60 px
        // gives 64 - 30 = 34. texts[index] is always read, so count below 1 still measures one
        // entry.
        boxWidth = 64 - boxWidth / 2;
    }

    public void drawMiniMap() {
        panelY = -1;
        charPos = 0;
        // Cell size starts at 256 / mapWidth and shrinks until the map height fits in 128 px. For
        // example, width 64 gives 4, and height 40 then forces 3 because 4 * 40 = 160.
        adjacentCount2 = 256 / mapWidth;
        while (adjacentCount2 * mapHeight > 128)
            adjacentCount2--;
        // For example, size 4 and width 64 give (128 - 128) / 2 - 20 = -20.
        charPos = (128 - adjacentCount2 * mapWidth / 2) / 2;
        charPos -= 20;
        // Drawing starts 112 / (2 * size) columns left of scrollX (14 columns at size 4) and wraps
        // around the map width.
        lastHit = scrollX - 112 / (2 * adjacentCount2);
        lastHit = wrapX(lastHit);
        if (lastHit >= mapWidth)
            lastHit -= mapWidth;
        for (loopIndex = 0; loopIndex < mapWidth / 2 + 20; loopIndex++) {
            if (lastHit >= mapWidth)
                lastHit = 0;
            // This records the column where the view starts, for the 8x7-cell frame drawn at the
            // end.
            if (lastHit == scrollX)
                panelY = loopIndex;
            for (colIndex = 0; colIndex < mapHeight; colIndex++) {
                blockingUnit = terrainAt(lastHit, colIndex);
                graphics.setColor(4504403);
                if (!hasTileFlag(512, lastHit, colIndex)) {
                    graphics.setColor(0);
                } else if (hasTileFlag(32, lastHit, colIndex)) {
                    drawX = 0;
                    // The unit search stops after 30 units.
                    while (drawX < 30 && (towns[drawX].posX != lastHit || towns[drawX].posY != colIndex))
                        drawX++;
                    graphics.setColor(playerColors[civilizations[towns[drawX].owner].nation]);
                } else if (blockingUnit == 16 || blockingUnit == 3)
                    graphics.setColor(255);
                graphics.fillRect(0 + charPos + loopIndex * adjacentCount2, 0 + colIndex * adjacentCount2, adjacentCount2, adjacentCount2);
            }
            lastHit++;
        }
        graphics.setColor(16777215);
        graphics.drawRect(0 + charPos + panelY * adjacentCount2, 0 + scrollY * adjacentCount2, 8 * adjacentCount2, 7 * adjacentCount2);
    }

    public void drawHighlightBar(int x, int y, int width) {
        int height = lineHeight;
        graphics.setColor(58, 2, 9);
        // The fill is lineHeight high, and the outline is drawn 1 px outside it.
        graphics.fillRoundRect(x, y, width, height, 9, 9);
        graphics.setColor(111, 58, 24);
        graphics.drawRoundRect(x - 1, y - 1, width + 1, height + 1, 9, 9);
    }

    public void drawIntroLogo() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        if (screenState == 2)
            graphics.drawImage(firstLogoImage, 64 - firstLogoImage.getWidth() / 2, 64 - firstLogoImage.getHeight() / 2, 20);
        else if (screenState == 3)
            graphics.drawImage(secondLogoImage, 64 - secondLogoImage.getWidth() / 2, 64 - secondLogoImage.getHeight() / 2, 20);
        else if (screenState == 4)
            graphics.drawImage(thirdLogoImage, 64 - thirdLogoImage.getWidth() / 2, 64 - thirdLogoImage.getHeight() / 2, 20);
    }

    public void drawLoadingScreen() {
        blockingUnit = 0;
        drawX = 231;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        textColor = 0;
        drawText(texts[101], 64, 64 - lineHeight * 1, 17);
        // At 24 ticks the bar is 24 * 1024 / 231 - 1 = 105 px long, which fits inside the 107 px
        // outline that starts at x 9.
        blockingUnit = animTicks * 1024 / drawX;
        for (blockingUnit--, loopIndex = 0; loopIndex < 6; loopIndex++) {
            graphics.setColor(barColors[loopIndex]);
            graphics.drawLine(10, 65 + lineHeight * 1 + loopIndex, 10 + blockingUnit, 65 + lineHeight * 1 + loopIndex);
        }
        graphics.setColor(62, 2, 10);
        graphics.drawRoundRect(9, 64 + lineHeight * 1, 107, 7, 7, 5);
    }

    // ====================================================================
    // drawTitleScreen()
    // ====================================================================
    public void drawTitleScreen() {
        if (titleImage != null)
            graphics.drawImage(titleImage, 64, 58, 3);
        textColor = 16777215;
    }

    public void drawLoadingPanel() {
        textColor = 16777215;
        drawPanel(128, 128);
        blockingUnit = 0;
        drawX = 231;
        drawText(texts[101], 64, 64 - lineHeight * 1, 17);
        // Same bar scale as the loading screen: 24 ticks give 105 px.
        blockingUnit = animTicks * 1024 / drawX;
        for (blockingUnit--, loopIndex = 0; loopIndex < 6; loopIndex++) {
            graphics.setColor(barColors[loopIndex]);
            graphics.drawLine(10, 65 + lineHeight * 1 + loopIndex, 10 + blockingUnit, 65 + lineHeight * 1 + loopIndex);
        }
        graphics.setColor(62, 2, 10);
        graphics.drawRoundRect(9, 64 + lineHeight * 1, 107, 7, 7, 5);
    }

    // Tiles the panel background in 20px cells, then draws the frame and corners.
    public void drawPanel(int width, int height) {
        // 12 px are taken off the height, leaving a band at the bottom. For example, height 128
        // tiles 116 px.
        height -= 12;
        blockingUnit = 20;
        drawX = 20;
        // Tiles are 20 px, and the last row and column are cut to fit. Width 128 gives 7 columns
        // with the last one 8 px wide; height 116 gives 6 rows with the last one 16 px high.
        int cols = width / 20 + (width % 20 == 0 ? 0 : 1);
        int rows = height / 20 + (height % 20 == 0 ? 0 : 1);
        for (loopIndex = 0; loopIndex < rows; loopIndex++) {
            drawX = 20;
            if (loopIndex == rows - 1)
                blockingUnit = 20 - (rows * 20 * 1 - height);
            for (colIndex = 0; colIndex < cols; colIndex++) {
                if (colIndex == cols - 1)
                    drawX = 20 - (cols * 20 * 1 - width);
                // The panel is centered on (64, 58).
                drawClippedImage(arrowSheet, 64 - width / 2 + colIndex * 20, 58 - height / 2 + loopIndex * 20, 0, 0, drawX, blockingUnit);
            }
        }
        graphics.setColor(105, 69, 34);
        graphics.drawRect(64 - width / 2, 58 - height / 2, width - 1, height - 1);
        graphics.setColor(136, 93, 54);
        graphics.drawRect(65 - width / 2, 59 - height / 2, width - 3, height - 3);
        graphics.setColor(75, 47, 21);
        graphics.drawRect(66 - width / 2, 60 - height / 2, width - 5, height - 5);
        // The 7x7 corner sprites come from sheet x 21, 29, 37 and 45. The right and bottom corners
        // sit 7 px inside the edge.
        drawClippedImage(arrowSheet, 64 - width / 2, 58 - height / 2, 21, 0, 7, 7);
        drawClippedImage(arrowSheet, 57 + width / 2, 58 - height / 2, 29, 0, 7, 7);
        drawClippedImage(arrowSheet, 64 - width / 2, 51 + height / 2, 37, 0, 7, 7);
        drawClippedImage(arrowSheet, 57 + width / 2, 51 + height / 2, 45, 0, 7, 7);
    }

    public void drawTitleBar(int y, int width) {
        // The bar starts 5 px above y and is lineHeight + 4 high.
        y -= 5;
        graphics.setColor(58, 2, 9);
        graphics.fillRect((128 - width) / 2, y, width, lineHeight + 4);
        graphics.setColor(26, 1, 4);
        graphics.drawRect((128 - width) / 2, y, width - 1, lineHeight + 3);
        // 6x6 sprites mark both ends of the bar.
        drawClippedImage(arrowSheet, (128 - width) / 2 + 2, y + (lineHeight - 2) / 2, 21, 8, 6, 6);
        drawClippedImage(arrowSheet, (128 - width) / 2 + width - 8, y + (lineHeight - 2) / 2, 21, 8, 6, 6);
    }

    // ====================================================================
    // drawMainMenu()
    // ====================================================================
    public void drawMainMenu() {
        // A negative boxWidth means the left edge still has to be measured.
        if (boxWidth < 0)
            computeMenuLeft(0, 6);
        drawPanel(128, 128);
        textColor = 16777215;
        for (loopIndex = 0; loopIndex <= 5; loopIndex++) {
            if (screenState == 7 && loopIndex == highlightIndex)
                drawHighlightBar(boxWidth - 5, 20 + loopIndex * 14, (64 - boxWidth << 1) + 10);
            drawText(texts[0 + loopIndex], 64, 22 + loopIndex * 14, 17);
        }
    }

    /**
     * This draws the seven options texts[6] to texts[12] and highlights gameMenuCursor.
     */
    public void drawSelectionMenu() {
        cellLabel = "";
        // A negative boxWidth means the current menu's labels must be measured again. Otherwise
        // the stored left edge is reused.
        if (boxWidth < 0) {
            computeMenuLeft(6, 7);
        }
        drawPanel(128, 128);
        textColor = 0xffffff;
        for (loopIndex = 0; loopIndex <= 6; loopIndex++) {
            // The selected row is skipped here and drawn after its highlight panel, so the panel
            // does not cover it.
            if (loopIndex != gameMenuCursor) {
                drawText(texts[6 + loopIndex], 64, 12 + 14 * loopIndex, 17);
            }
        }
        // Shift binds looser than subtraction, so the width is (64 - boxWidth) * 2 + 10, the
        // widest label plus 5 pixels on each side. With a widest label of 50, boxWidth is 39 and
        // the panel starts at x 34 and is 60 wide.
        drawHighlightBar(boxWidth - 5, 10 + gameMenuCursor * 14, (64 - boxWidth << 1) + 10);
        drawText(texts[6 + gameMenuCursor], 64, 12 + 14 * gameMenuCursor, 17);
    }

    public void drawDefeatNotice() {
        drawGameScreen();
        // The frame is sized to the prompt text plus 20 pixels and three lines high.
        drawPanel(font.stringWidth(texts[33]) + 20, lineHeight * 3);
        drawText(texts[33], 64, 59, 3);
    }

    /**
     * This draws dialogLineCount lines of savedText in a frame two lines taller than the text.
     */
    public void drawTextBlock() {
        drawGameScreen();
        drawPanel(128, lineHeight * (dialogLineCount + 2));
        charPos = -1;
        // lines in savedText are terminated by '&'
        for (loopIndex = 0; loopIndex < dialogLineCount; loopIndex++) {
            // The ++charPos runs before indexOf, so each substring starts one past the previous
            // '&' (index 0 for the first line, since charPos starts at -1), and charPos then holds
            // the new '&'. If savedText has fewer than dialogLineCount '&' marks, indexOf returns -1 and
            // substring throws.
            cellLabel = savedText.substring(++charPos, charPos = savedText.indexOf("&", charPos));
            // This centers the block on y 61. With lineHeight 12 and three lines, the rows start
            // at 42, 55 and 68.
            drawText(cellLabel, 15, 61 - (lineHeight + 1) * dialogLineCount / 2 + loopIndex * (lineHeight + 1), 20);
        }
    }

    /**
     * dialogMode -1 draws a two-option menu, 0 draws the three percentage settings, and 1 draws
     * the label list filtered by flags.
     */
    public void drawDialog() {
        cellLabel = null;
        drawPanel(128, 128);
        switch (dialogMode) {
            case -1:
                if (boxWidth < 0) {
                    computeMenuLeft(24, 2);
                }
                textColor = 0xffffff;
                for (loopIndex = 0; loopIndex <= 1; loopIndex++) {
                    drawText(texts[24 + loopIndex], 64, 40 + 16 * loopIndex, 17);
                }
                drawHighlightBar(boxWidth - 5, 39 + menuCursor * 16, (64 - boxWidth << 1) + 10);
                drawText(texts[24 + menuCursor], 64, 40 + 16 * menuCursor, 17);
                return;
            case 0:
                // This is the top of a seven-line block centered on y 61. Each setting is drawn as
                // setting * 10 percent with its label at x 44 + setting * 5, so 7 shows "70%" at x
                // 79.
                blockingUnit = 61 - lineHeight * 7 / 2;
                graphics.setColor(0);
                graphics.fillRoundRect(15, blockingUnit - 3, 99, (lineHeight << 2) + 6, 10, 10);
                graphics.setColor(0);
                graphics.fillRoundRect(15, blockingUnit + (lineHeight << 2) + 9, 99, (lineHeight << 1) + 6, 10, 10);
                if (cursorIndex == 0) {
                    textColor = 0xffff00;
                } else {
                    textColor = 0xffffff;
                }
                drawText(texts[35], 17, (blockingUnit + lineHeight) - 1, 20);
                if (cursorIndex == 1) {
                    textColor = 0xffff00;
                } else {
                    textColor = 0xffffff;
                }
                drawText(texts[34], 17, (blockingUnit + lineHeight * 3) - 1, 20);
                textColor = 0xc0c0c0;
                drawText(texts[36], 17, (blockingUnit + lineHeight * 6) - 1, 20);
                drawProgressBar(100, civilizations[0].luxuryRate * 10, 44, blockingUnit + lineHeight * 3 + 1, 63, 6);
                drawProgressBar(100, civilizations[0].taxRate * 10, 44, blockingUnit + lineHeight + 1, 63, 6);
                drawProgressBar(100, civilizations[0].scienceRate * 10, 44, blockingUnit + lineHeight * 6 + 1, 63, 6);
                textColor = 0xffffff;
                drawText((civilizations[0].luxuryRate * 10) + "%", 44 + civilizations[0].luxuryRate * 5, blockingUnit + lineHeight * 3, 33);
                drawText((civilizations[0].taxRate * 10) + "%", 44 + civilizations[0].taxRate * 5, blockingUnit + lineHeight, 33);
                drawText((civilizations[0].scienceRate * 10) + "%", 44 + civilizations[0].scienceRate * 5, blockingUnit + lineHeight * 6, 33);
                // The arrows flank row 1 or row 3 depending on cursorIndex and are spaced out by
                // the width of texts[58].
                drawClippedImage(arrowImage, 55 - font.stringWidth(texts[58]) - 14, (blockingUnit - 2) + lineHeight + (lineHeight << 1) * cursorIndex, 37, 18, 7, 11);
                drawClippedImage(arrowImage, 66 + font.stringWidth(texts[58]) + 14, (blockingUnit - 2) + lineHeight + (lineHeight << 1) * cursorIndex, 43, 18, 7, 11);
                return;
            case 1:
                // Resetting to -1 makes the labels be measured on every call, and boxWidth is left
                // holding this menu's measure.
                boxWidth = -1;
                if (boxWidth < 0) {
                    boxWidth = font.stringWidth(governmentNames[1]);
                    for (loopIndex = 1; loopIndex < 5; loopIndex++) {
                        blockingUnit = font.stringWidth(governmentNames[loopIndex]);
                        if (blockingUnit > boxWidth) {
                            boxWidth = blockingUnit;
                        }
                    }
                    boxWidth = 64 - boxWidth / 2;
                }
                textColor = 0xffffff;
                drawHighlightBar(boxWidth - 5, 29 + cursorIndex * 16, (64 - boxWidth << 1) + 10);
                drawText(governmentNames[1], 64, 30, 17);
                blockingUnit = 1;
                cellLabel = governmentNames[1];
                // governmentNames[1] is always the first row. Labels 2 to 4 appear only when hasTech passes
                // for their governmentTechs entry, and they are packed into consecutive rows. So
                // cursorIndex counts visible rows, and cellLabel takes the label under it.
                for (loopIndex = 2; loopIndex < 5; loopIndex++) {
                    if (hasTech(0, governmentTechs[loopIndex], false)) {
                        if (blockingUnit == cursorIndex) {
                            cellLabel = governmentNames[loopIndex];
                        }
                        drawText(governmentNames[loopIndex], 64, 30 + 16 * blockingUnit, 17);
                        blockingUnit++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * This draws the info screen chosen by panelMode. Modes 0 to 3 are paged tables of units or
     * counters, 4 is a progress bar with linked texts, and 5 is the section list.
     */
    public void drawInfoPanel() {
        drawX = 6;
        lastHit = 0;
        int baseX = 0;
        panelY = 0;
        drawPanel(128, 128);
        // This resets the clip to the whole 128 by 128 area before the panel is drawn.
        graphics.setClip(0, 0, 128, 128);
        // Mode 5 is the section list itself and has no title header.
        if (panelMode != 5) {
            drawTitleBar(panelY + 8, font.stringWidth(texts[13 + selectedRow]) + 20);
            textColor = 0xffffff;
            drawText(texts[13 + selectedRow], 64, panelY + 6, 17);
        }
        colIndex = 0;
        blockingUnit = 0;
        switch (panelMode) {
            case 0:
            case 1:
            case 2:
            case 3:
                panelY += 19;
                blockingUnit = baseX + 122;
                // This is the number of list rows that fit above y 101. With baseOffset 12 and
                // rowHeight 14 it is (101 - 19 - 12) / 14 = 5. pageRows keeps this count before
                // modes 2 and 3 give up rows to their summary lines.
                drawX = (101 - panelY - baseOffset) / rowHeight;
                pageRows = drawX;
                drawFramedBox(baseX + 6, panelY, 116, drawX * rowHeight + baseOffset, 0x230e02);
                if (panelMode == 2) {
                    drawX--;
                    graphics.setColor(0x9a5e16);
                    graphics.drawLine(baseX + 7, panelY + 8, baseX + 121, panelY + 8);
                    graphics.drawLine(baseX + 7, panelY + 9 + lineHeight, baseX + 121, panelY + 9 + lineHeight);
                    graphics.setColor(0x6a3f09);
                    graphics.drawLine(baseX + 7, panelY + 10 + lineHeight, baseX + 121, panelY + 10 + lineHeight);
                    graphics.setColor(0xb36d26);
                    graphics.fillRect(baseX + 7, panelY + 9, 114, lineHeight);
                    // texts[37] must contain '%'. The part before it is the row caption and the
                    // part after it is the millions suffix. Without it, indexOf returns -1 and
                    // substring throws.
                    cellLabel = texts[37].substring(0, texts[37].indexOf("%"));
                    drawText(cellLabel, (baseX + 10) + font.stringWidth(cellLabel) / 2, panelY + 11 + lineHeight / 2, 3);
                    int total = 0;
                    // cityIds[0] is read until a -127 terminator, and each unit adds
                    // triangularNumber(level) * 10000 to an int total.
                    while (cityIds[0][lastHit] != -127) {
                        total += triangularNumber(towns[cityIds[0][lastHit]].size) * 10000;
                        lastHit++;
                    }
                    cellLabel = String.valueOf(total);
                    // The byte count of a decimal string is its digit count. Only one comma is
                    // inserted, which covers every value below 1,000,000: 123456 becomes
                    // "123,456". Larger totals show the count of millions followed by the text
                    // after '%' in texts[37].
                    lastHit = cellLabel.getBytes().length;
                    if (total >= 1000000) {
                        cellLabel = String.valueOf(total / 1000000) + texts[37].substring(texts[37].indexOf("%") + 1);
                    } else if (lastHit > 3) {
                        cellLabel = cellLabel.substring(0, lastHit - 3) + "," + cellLabel.substring(lastHit - 3);
                    }
                    drawText(cellLabel, (baseX + 117) - font.stringWidth(cellLabel) / 2, panelY + 11 + lineHeight / 2, 3);
                    panelY += 2 + lineHeight;
                } else if (panelMode == 3) {
                    drawX -= 2;
                    graphics.setColor(0x9a5e16);
                    graphics.drawLine(baseX + 7, panelY + 8, baseX + 121, panelY + 8);
                    graphics.drawLine(baseX + 7, panelY + 11 + lineHeight, baseX + 121, panelY + 11 + lineHeight);
                    graphics.setColor(0x6a3f09);
                    graphics.drawLine(baseX + 7, panelY + 9 + lineHeight, baseX + 121, panelY + 9 + lineHeight);
                    graphics.drawLine(baseX + 7, panelY + 12 + (lineHeight << 1), baseX + 121, panelY + 12 + (lineHeight << 1));
                    graphics.setColor(0xb36d26);
                    graphics.fillRect(baseX + 7, panelY + 9, 114, lineHeight);
                    graphics.fillRect(baseX + 7, panelY + 12 + lineHeight, 114, lineHeight);
                    drawText(texts[42], baseX + 10, panelY + 10, 20);
                    drawText(texts[43], baseX + 10, panelY + 14 + lineHeight, 20);
                    cellLabel = String.valueOf(goldGained);
                    lastHit = cellLabel.getBytes().length;
                    if (goldGained >= 1000000) {
                        cellLabel = String.valueOf(goldGained / 1000000) + texts[37].substring(texts[37].indexOf("%") + 1);
                    } else if (lastHit > 3) {
                        cellLabel = cellLabel.substring(0, lastHit - 3) + "," + cellLabel.substring(lastHit - 3);
                    }
                    drawText(cellLabel, baseX + 14 + font.stringWidth(texts[42]), panelY + 11, 20);
                    cellLabel = String.valueOf(upkeepPaid);
                    lastHit = cellLabel.getBytes().length;
                    if (upkeepPaid >= 1000000) {
                        cellLabel = String.valueOf(upkeepPaid / 1000000) + texts[37].substring(texts[37].indexOf("%") + 1);
                    } else if (lastHit > 3) {
                        cellLabel = cellLabel.substring(0, lastHit - 3) + "," + cellLabel.substring(lastHit - 3);
                    }
                    drawText(cellLabel, baseX + 14 + font.stringWidth(texts[43]), panelY + 14 + lineHeight, 20);
                    // Shift binds looser than addition, so this adds (2 + lineHeight) * 2, the
                    // height of the two summary rows. With lineHeight 12 it adds 28.
                    panelY += 2 + lineHeight << 1;
                }
                graphics.setColor(0xfe7c50);
                graphics.drawLine(baseX + 7, panelY + 9, baseX + 120, panelY + 9);
                graphics.setColor(0xbe3602);
                graphics.fillRect(baseX + 7, panelY + 10, 114, baseOffset);
                graphics.setColor(0x8a2a02);
                graphics.drawLine(baseX + 7, panelY + 10 + baseOffset, baseX + 120, panelY + 10 + baseOffset);
                graphics.setColor(0x321c03);
                graphics.drawLine(baseX + 7, panelY + 11 + baseOffset + drawX * rowHeight, baseX + 120, panelY + 11 + baseOffset + drawX * rowHeight);
                for (loopIndex = 0; loopIndex < drawX; loopIndex++) {
                    // -127 marks an empty row
                    int townIndex = -127;
                    String label = "";
                    // Rows are paged in blocks of drawX. Slots past townCounts[0] keep -127 and
                    // draw only their divider line.
                    if (loopIndex + infoPage * drawX < townCounts[0]) {
                        townIndex = cityIds[0][loopIndex + infoPage * drawX];
                        label = townNames[towns[townIndex].nameGroup][towns[townIndex].nameIndex];
                        if (towns[townIndex].number > 0) {
                            // Compound assignment adds number + 1 as a number before
                            // appending, so suffix 1 appends "2" and suffix 0 appends nothing.
                            label += towns[townIndex].number + 1;
                        }
                    }
                    graphics.setColor(0x6a3f09);
                    graphics.drawLine(baseX + 7, panelY + 11 + baseOffset + loopIndex * rowHeight, baseX + 120, panelY + 11 + baseOffset + loopIndex * rowHeight);
                    if (panelMode == 0) {
                        // Column dividers and header icons are drawn during the first four row
                        // passes, so all four appear only when at least four rows fit.
                        if (loopIndex < 4) {
                            graphics.drawLine(blockingUnit - (loopIndex + 1) * 14, panelY + 10, blockingUnit - (loopIndex + 1) * 14, panelY + 11 + baseOffset + drawX * rowHeight);
                            graphics.drawImage(columnIcons[loopIndex], blockingUnit - (4 - loopIndex) * 14 + 7, panelY + 11 + baseOffset / 2, 3);
                        }
                        if (townIndex != -127) {
                            drawText(label, baseX + 8, panelY + 14 + baseOffset + loopIndex * rowHeight, 20);
                            drawNumber(towns[townIndex].size, blockingUnit - 47, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(towns[townIndex].food, blockingUnit - 33, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(towns[townIndex].shields, blockingUnit - 19, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(towns[townIndex].trade, blockingUnit - 5, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                        }
                    } else if (panelMode == 1 && colIndex < 10) {
                        lastHit = 0;
                        colIndex = 0;
                        while (colIndex < 10) {
                            if (counters[colIndex][0] > 0 || counters[colIndex][1] > 0) {
                                if (lastHit == loopIndex + infoPage * drawX) {
                                    break;
                                }
                                lastHit++;
                            }
                            colIndex++;
                        }
                        if (colIndex < 10) {
                            drawText(unitTypeNames[colIndex], baseX + 8, panelY + 14 + baseOffset + loopIndex * rowHeight, 20);
                            drawNumber(counters[colIndex][0], (blockingUnit - 4 * (charWidth + 2)) - 5, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(counters[colIndex][1], blockingUnit - 5, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                        }
                    } else if (panelMode == 2) {
                        if (loopIndex < 3) {
                            graphics.drawLine(blockingUnit - (loopIndex + 1) * 14, panelY + 10, blockingUnit - (loopIndex + 1) * 14, panelY + 11 + baseOffset + drawX * rowHeight);
                            drawClippedImage(barSheet, blockingUnit - spriteRects[11 + loopIndex][2] / 2 - (3 - loopIndex) * 14 + 7, panelY + 6 + baseOffset / 2, spriteRects[11 + loopIndex][0], spriteRects[11 + loopIndex][1], spriteRects[11 + loopIndex][2], 9);
                        }
                        if (townIndex != -127) {
                            computeHappiness(townIndex);
                            drawText(label, baseX + 8, panelY + 14 + baseOffset + loopIndex * rowHeight, 20);
                            drawNumber(happy[4], blockingUnit - 33, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(content[4], blockingUnit - 19, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(unhappy[4], blockingUnit - 5, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                        }
                    } else if (panelMode == 3) {
                        if (loopIndex < 3) {
                            graphics.drawLine(blockingUnit - (loopIndex + 1) * 14, panelY + 10, blockingUnit - (loopIndex + 1) * 14, panelY + 11 + baseOffset + drawX * rowHeight);
                            drawClippedImage(barSheet, blockingUnit - spriteRects[19 + loopIndex][2] / 2 - (3 - loopIndex) * 14 + 7, panelY + 10 + baseOffset / 2 - spriteRects[19 + loopIndex][3] / 2, spriteRects[19 + loopIndex][0], spriteRects[19 + loopIndex][1], spriteRects[19 + loopIndex][2], spriteRects[19 + loopIndex][3]);
                        }
                        if (townIndex != -127) {
                            drawText(label, baseX + 8, panelY + 14 + baseOffset + loopIndex * rowHeight, 20);
                            computeHappiness(townIndex);
                            drawNumber(luxury, blockingUnit - 33, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(tax, blockingUnit - 19, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(science, blockingUnit - 5, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                        }
                    }
                }
                if (panelMode == 1) {
                    graphics.setColor(0x6a3f09);
                    // The shift applies after the multiply, so both ends sit at 8 * (charWidth +
                    // 2). Each number column is four characters of charWidth + 2 wide.
                    graphics.drawLine(blockingUnit - (4 * (charWidth + 2) << 1), panelY + 10, blockingUnit - 8 * (charWidth + 2), panelY + 11 + baseOffset + drawX * rowHeight);
                    graphics.drawLine(blockingUnit - 4 * (charWidth + 2), panelY + 10, blockingUnit - 4 * (charWidth + 2), panelY + 11 + baseOffset + drawX * rowHeight);
                    drawText(texts[38], baseX + 7 + (blockingUnit - 8 * (charWidth + 2) - baseX - 7) / 2, panelY + 12 + baseOffset / 2, 3);
                    drawText(texts[40], blockingUnit - 6 * (charWidth + 2), panelY + 12 + baseOffset / 2, 3);
                    drawText(texts[41], blockingUnit - 2 * (charWidth + 2), panelY + 12 + baseOffset / 2, 3);
                    return;
                }
                drawText(texts[39], baseX + 15, panelY + 12, 20);
                return;
            case 4:
                panelY += 16;
                int barValue = researchProgress[0];
                int maxValue = computeResearchCost(0);
                graphics.setColor(0x3e020a);
                graphics.fillRoundRect(9, panelY + 8, 110, lineHeight + 4 - 1, 7, 5);
                graphics.setColor(0xffffff);
                graphics.fillRect(11, panelY + 29, 106, 6);
                // A label id of -127 means no entry and is shown with texts[32].
                if (researchTargets[0] == -127) {
                    drawText(texts[32], 64, panelY + 10 + lineHeight / 2, 3);
                } else {
                    drawText(techNames[researchTargets[0]], 64, panelY + 10 + lineHeight / 2, 3);
                }
                int fillWidth = 0;
                int divisor;
                // Fixed-point scaling gives roughly barValue * 106 / maxValue pixels. With
                // maxValue 200 and barValue 100, divisor is 204800 / 106 = 1932 and fillWidth is
                // 102400 / 1932 = 53. A zero divisor, as when maxValue is 0, leaves the bar empty.
                if ((divisor = maxValue * 1024 / 106) != 0) {
                    fillWidth = barValue * 1024 / divisor;
                }
                for (colIndex = 0; colIndex < 6; colIndex++) {
                    graphics.setColor(barColors[colIndex]);
                    graphics.drawLine(10, panelY + 29 + colIndex, 10 + fillWidth, panelY + 29 + colIndex);
                }
                graphics.setColor(0x3e020a);
                graphics.drawRoundRect(10, panelY + 28, 107, 7, 6, 5);
                drawText("[" + texts[53] + "]", 11, panelY + 38, 20);
                if (researchTargets[0] == -127) {
                    drawText(texts[32], 11, panelY + lineHeight + 38, 20);
                    return;
                }
                // an entry of 42 means no linked text
                blockingUnit = linkedTextIds[researchTargets[0]].length;
                // Several linked ids are drawn one per line, skipping entries of 42. A single
                // entry of 42 falls back to texts[32].
                if (blockingUnit > 1) {
                    for (loopIndex = 0; loopIndex < blockingUnit; loopIndex++) {
                        if (linkedTextIds[researchTargets[0]][loopIndex] != 42) {
                            drawText(techNames[linkedTextIds[researchTargets[0]][loopIndex]], 11, panelY + lineHeight + 40 + loopIndex * lineHeight, 20);
                        }
                    }
                    return;
                }
                blockingUnit = linkedTextIds[researchTargets[0]][0];
                if (blockingUnit != 42) {
                    drawText(techNames[blockingUnit], 11, panelY + lineHeight + 40, 20);
                    return;
                }
                drawText(texts[32], 11, panelY + lineHeight + 40, 20);
                return;
            case 5:
                if (boxWidth < 0) {
                    computeMenuLeft(13, 5);
                }
                textColor = 0xffffff;
                for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
                    // As in the other menus, the selected row is drawn last, over its panel.
                    if (loopIndex != selectedRow) {
                        drawText(texts[13 + loopIndex], 64, panelY + 25 + 16 * loopIndex, 17);
                    }
                }
                drawHighlightBar(boxWidth - 5, panelY + 24 + selectedRow * 16, (64 - boxWidth << 1) + 10);
                drawText(texts[13 + selectedRow], 64, panelY + 25 + 16 * selectedRow, 17);
                return;
            default:
                return;
        }
    }

    /**
     * This draws the title or menu behind the box, then a two-row choice whose highlight follows
     * continueChoice.
     */
    public void drawChoiceBox() {
        if (menuIndex == 6) {
            drawTitleScreen();
        } else {
            drawMainMenu();
        }
        // Language 2 uses the wider frame only when saveAvailable is set.
        if (languageIndex == 2 && saveAvailable) {
            drawPanel(120, 60);
        } else {
            drawPanel(100, 60);
        }
        drawX = font.stringWidth(texts[27]);
        lastHit = font.stringWidth(texts[28]);
        // For language 2 without saveAvailable, only texts[28] sets the panel width.
        if (languageIndex == 2 && !saveAvailable) {
            drawX = lastHit;
        }
        // The highlight is centered on x 64 and sized to the wider label plus 10. It moves 16
        // pixels per difficulty step.
        drawHighlightBar(64 - ((drawX > lastHit ? drawX : lastHit) + 10) / 2, 44 + continueChoice * 16, (drawX > lastHit ? drawX : lastHit) + 10);
        textColor = 0xffffff;
        // This shows texts[27] when saveAvailable is set and texts[26] otherwise.
        drawText(texts[26 + (saveAvailable ? 1 : 0)], 64, 45, 17);
        drawText(texts[28], 64, 61, 17);
    }

    public void drawDifficultyMenu() {
        if (boxWidth < 0) {
            computeMenuLeft(19, 5);
        }
        drawPanel(128, 128);
        drawTitleBar(10, font.stringWidth(texts[18]) + 24);
        textColor = 0xffffff;
        drawText(texts[18], 64, 9, 17);
        drawClippedImage(arrowImage, 9, 51, 0, 0, 36, 36);
        drawClippedImage(arrowImage, 21, 39, 37, 0, 13, 8);
        drawClippedImage(arrowImage, 21, 91, 37, 9, 13, 8);
        drawClippedImage(levelImage, 12, 54, levelChoice * 29, 0, 30, 30);
        // This keeps blinkCounter in 0 to 3 while it is not negative. Java's % keeps the sign of a
        // negative value.
        blinkCounter %= 4;
        // This centers five rows of lineHeight + 4 on y 72. With lineHeight 12, the first row is
        // at 32.
        blockingUnit = 72 - (lineHeight + 4) * 5 / 2;
        drawHighlightBar(49, blockingUnit + levelChoice * (lineHeight + 4), (64 - boxWidth << 1) + 10);
        textColor = 0xffffff;
        for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
            drawText(texts[19 + loopIndex], 54, blockingUnit + loopIndex * (lineHeight + 4) + 1, 20);
        }
    }

    public void drawOptionMenu() {
        if (boxWidth < 0) {
            computeMenuLeft(74, 2);
        }
        drawPanel(128, 128);
        drawTitleBar(10, font.stringWidth(texts[73]) + 24);
        textColor = 0xffffff;
        drawText(texts[73], 63, 9, 17);
        // This equals 64 - (lineHeight + 4), which centers the two rows on y 64.
        blockingUnit = 64 - (lineHeight + 4 << 1) / 2;
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            if (loopIndex == mapIndex) {
                drawHighlightBar(boxWidth - 5, blockingUnit + loopIndex * (lineHeight + 4), (64 - boxWidth << 1) + 10);
            }
            drawText(texts[74 + loopIndex], 64, blockingUnit + loopIndex * (lineHeight + 4) + 1, 17);
        }
    }

    public void drawCountMenu() {
        if (boxWidth < 0) {
            // The sample value 3 sets the width for all three rows, which show the counts 3 to 5.
            boxWidth = 64 - font.stringWidth(formatPlaceholder(texts[77], String.valueOf(3))) / 2;
        }
        drawPanel(128, 128);
        drawTitleBar(10, font.stringWidth(texts[76]) + 24);
        textColor = 0xffffff;
        drawText(texts[76], 63, 9, 17);
        blockingUnit = 72 - (lineHeight + 4) * 3 / 2;
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            // playerCountChoice values 0 to 2 select the rows for 3, 4 and 5.
            if (loopIndex == playerCountChoice) {
                drawHighlightBar(boxWidth - 5, blockingUnit + loopIndex * (lineHeight + 4), (64 - boxWidth << 1) + 10);
            }
            drawText(formatPlaceholder(texts[77], String.valueOf(loopIndex + 3)), 64, blockingUnit + loopIndex * (lineHeight + 4) + 1, 17);
        }
    }

    public void drawSideMenu() {
        if (boxWidth < 0) {
            boxWidth = font.stringWidth(playerNames[0]);
            for (loopIndex = 1; loopIndex < 5; loopIndex++) {
                blockingUnit = font.stringWidth(playerNames[loopIndex]);
                if (blockingUnit > boxWidth) {
                    boxWidth = blockingUnit;
                }
            }
            // boxWidth is the left edge of the widest name centered on x 64.
            boxWidth = 64 - boxWidth / 2;
        }
        drawPanel(128, 128);
        drawTitleBar(10, font.stringWidth(texts[29]) + 24);
        textColor = 0xffffff;
        drawText(texts[29], 63, 9, 17);
        blockingUnit = 72 - (lineHeight + 1) * 5 / 2;
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            if (loopIndex == playerChoice) {
                drawHighlightBar(boxWidth - 5, blockingUnit + loopIndex * (lineHeight + 1), (64 - boxWidth << 1) + 10);
            }
            drawText(playerNames[loopIndex], 64, blockingUnit + loopIndex * (lineHeight + 1) + 1, 17);
        }
    }


    public void drawMapUnits() {
        // The 8 by 7 grid of 16-pixel tiles covers 128 by 112 pixels. -127 marks an empty slot.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 7; j++) {
                this.slotGrid[i][j] = -127;
            }
        }
        int kIndex = 0;
        // lastHit holds the exclusive right bound of the viewport here and is reused as a pixel Y
        // in the drawing loop below.
        this.lastHit = this.scrollX + 8;
        for (int turn = 0; turn < this.playerCount; turn++) {
            if (this.civilizations[turn].alive) {
                for (int layout = 0; layout < unitCounts[turn]; layout++) {
                    short index;
                    // Each active player owns a block of slotSize entries in unitOrder, picked
                    // by kIndex, which counts active players only. -128 marks an empty entry.
                    if ((index = unitOrder[layout + (slotSize * kIndex)]) != -128) {
                        // Corrects the unit's column when the view crosses the right map edge.
                        wrapOffsetX = 0;
                        // When the 8-column viewport runs past the right map edge, units with
                        // tileX below scrollX lie on the wrapped part and get mapWidth added. For
                        // example, mapWidth 40, scrollX 36 and tileX 2 give column 42 - 36 = 6.
                        if (this.scrollX + 8 >= this.mapWidth && this.units[index].tileX < this.scrollX) {
                            wrapOffsetX = this.mapWidth;
                        }
                        drawX = this.units[index].tileX + wrapOffsetX - this.scrollX;
                        if (this.units[index].tileY >= this.scrollY && this.units[index].tileY < this.scrollY + 7
                                && this.units[index].tileX + wrapOffsetX >= this.scrollX
                                && this.units[index].tileX + wrapOffsetX < this.lastHit) {
                            if (this.units[index].visible && hasTileFlag(512, this.units[index].tileX,
                                    this.units[index].tileY)) {
                                // A later unit in the same cell overwrites an earlier one, so each
                                // slot shows one unit.
                                this.slotGrid[drawX][this.units[index].tileY - this.scrollY] = index;
                            }
                        }
                    }
                }
                kIndex++;
            }
        }
        // The selected unit is placed last, so it is the one shown in its slot while selected.
        if (selectedIndex != -127 && selectionMode == 1) {
            wrapOffsetX = 0;
            if (this.scrollX + 8 >= this.mapWidth && this.units[selectedIndex].tileX < this.scrollX) {
                wrapOffsetX = this.mapWidth;
            }
            drawX = this.units[selectedIndex].tileX + wrapOffsetX - this.scrollX;
            if (this.units[selectedIndex].tileY >= this.scrollY && this.units[selectedIndex].tileY < this.scrollY + 7
                    && this.units[selectedIndex].tileX + wrapOffsetX >= this.scrollX
                    && this.units[selectedIndex].tileX + wrapOffsetX < this.lastHit) {
                if (this.units[selectedIndex].visible && hasTileFlag(512, this.units[selectedIndex].tileX,
                        this.units[selectedIndex].tileY)) {
                    this.slotGrid[this.units[selectedIndex].tileX + wrapOffsetX
                            - this.scrollX][this.units[selectedIndex].tileY - this.scrollY] = selectedIndex;
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 7; j++) {
                int idx;
                if ((idx = this.slotGrid[i][j]) != -127) {
                    drawX = 0 + (i * 16);
                    lastHit = 0 + (j * 16);
                    byte nation = this.civilizations[this.units[idx].owner].nation;
                    drawClippedImage(this.nationMarkSheet, drawX + 1, lastHit + 8, nation * 15, 0, 14,
                            5);
                    // Unit sprites are 20 by 20 in 21-pixel cells, five per row, so type 7 comes
                    // from (42, 21).
                    drawClippedImage(this.unitSheet, drawX - 2, lastHit - 10,
                            this.units[idx].type % 5 * 21,
                            this.units[idx].type / 5 * 21, 20, 20);
                    drawUnitIcon(idx, drawX + 8, lastHit + 0);
                    // Flag 128 is set when a second unit enters a cell and cleared when only one
                    // is left, so this marker shows stacked cells.
                    if (hasTileFlag(128, this.units[idx].tileX, this.units[idx].tileY)) {
                        this.graphics.setColor(0, 255, 128);
                        this.graphics.fillRect(drawX + 16, lastHit, 3, 3);
                        this.graphics.setColor(0);
                        this.graphics.drawRect(drawX + 15, lastHit - 1, 4, 4);
                    }
                }
            }
        }
    }

    /**
     * Draws the status mark of a unit at the given position.
     *
     * @param unitIndex index into units of the unit to draw
     * @param screenX   screen x of the unit
     * @param screenY   screen y of the unit
     */
    public void drawUnitIcon(int unitIndex, int screenX, int screenY) {
        int iconIndex = -1;
        // Not ready gives icon 12 unless the order picks another icon below. Orders not listed
        // keep it.
        if (!this.units[unitIndex].ready) {
            iconIndex = 12;
        }
        switch (this.units[unitIndex].order) {
            case 1: {
                iconIndex = 3;
                break;
            }
            case 2: {
                iconIndex = 4;
                break;
            }
            case 12: {
                iconIndex = 2;
                break;
            }
            case 3:
            case 7: {
                iconIndex = 11;
                break;
            }
            case 5: {
                iconIndex = 17;
                break;
            }
            case 6: {
                iconIndex = 18;
                break;
            }
        }
        if (iconIndex > -1) {
            drawClippedImage(markSheet, screenX - this.markRects[iconIndex][2] / 2,
                    screenY - this.markRects[iconIndex][3] / 2, this.markRects[iconIndex][0],
                    this.markRects[iconIndex][1], this.markRects[iconIndex][2],
                    this.markRects[iconIndex][3]);
        }
    }

    /**
     * Draws the map cursor.
     * The cursor is a plain frame or a marked image, depending on the selection.
     */
    public void drawCursor() {
        // The cursor's screen x.
        this.drawX = 0 + (wrapX(this.cursorX - this.scrollX) * 16);
        // The cursor's screen y.
        this.lastHit = 0 + ((this.cursorY - this.scrollY) * 16);
        // selectionMode -127 means nothing is selected, and 1 means a unit is selected.
        if (selectionMode == -127) {
            // With nothing selected, a white frame is drawn.
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawRect(this.drawX, this.lastHit, 16, 16);
        } else {
            // While a target is being chosen, a special mark is drawn.
            if (this.choosingTarget) {
                drawClippedImage(this.markSheet, 9 + this.drawX - this.markRects[16][2] / 2,
                        9 + this.lastHit - this.markRects[16][3] / 2,
                        this.markRects[16][0], this.markRects[16][1], this.markRects[16][2],
                        this.markRects[16][3]);
            } else if (selectionMode == 1) {
                // With a unit selected, the mark of its owner's nation is drawn.
                drawClippedImage(this.nationMarkSheet, this.drawX + 5, (this.lastHit - 16) + 3,
                        this.civilizations[this.units[selectedIndex].owner].nation * 7, 6, 6, 6);
            }
        }
    }

    /**
     * Draws the order bar.
     * It shows the selected unit's orders at the bottom of the screen, with their icons and names.
     */
    public void drawOrderBar() {
        // lastHit raises every part of the bar by 11 pixels.
        this.lastHit = 11;
        this.graphics.setColor(32, 21, 1);
        this.graphics.fillRect(0, 107 - this.lastHit, 128, 21);
        // A selected unit of type 9 gets an extra mark.
        if (this.units[selectedIndex].type == 9) {
            drawClippedImage(this.iconWood, 125 - this.orderBarRects[0][2], 110 - this.lastHit,
                    this.orderBarRects[0][0], this.orderBarRects[0][1], this.orderBarRects[0][2],
                    this.orderBarRects[0][3]);
        }
        this.graphics.setColor(152, 120, 70);
        // Five items per page, so the item index is loopIndex + 5 * pageIndex. The frame sheet has
        // seven icons per row, so code 9 is drawn from (32, 17).
        for (this.loopIndex = 0; this.loopIndex < this.itemsOnPage; this.loopIndex++) {
            // getFrameCode gives the frame code of each entry on the current page.
            this.drawX = getFrameCode(this.units[selectedIndex].type, this.loopIndex + (5 * this.pageIndex));
            // Draws the icon of each entry.
            drawClippedImage(this.iconWood, 12 + (this.loopIndex * 18), 110 - this.lastHit, (this.drawX % 7) * 16,
                    (this.drawX / 7) * 17, 17, 17);
            if (this.itemCursor == this.loopIndex) {
                drawClippedImage(this.iconWood, 12 + (this.loopIndex * 18), 110 - this.lastHit,
                        this.orderBarRects[1][0], this.orderBarRects[1][1], this.orderBarRects[1][2],
                        this.orderBarRects[1][3]);
            }
            // keyMap maps the frame code to a 3 by 5 glyph in row 14 of bgImage.
            drawClippedImage(this.bgImage, 13 + (this.loopIndex * 18), 108 - this.lastHit, this.keyMap[this.drawX] * 5,
                    14, 3, 5);
        }
        this.cellLabel = this.texts[59 + getFrameCode(this.units[selectedIndex].type,
                this.itemCursor + (this.pageIndex * 5))];
        // The label bubble uses one 12-pixel middle piece per started 12 pixels, with at least 2,
        // so a 30-pixel label needs 3.
        this.blockingUnit = Math.max(2, (this.font.stringWidth(this.cellLabel) / 12)
                + (this.font.stringWidth(this.cellLabel) % 12 > 0 ? 1 : 0));
        this.drawX = 0 + (this.itemCursor * 13) - (this.font.stringWidth(this.cellLabel) / 2);
        // Draws the bubble with the chosen entry's name.
        drawClippedImage(this.iconWood, 26 + this.drawX, (110 - this.lastHit) - 19,
                this.orderBarRects[2][0], this.orderBarRects[2][1], this.orderBarRects[2][2],
                this.orderBarRects[2][3]);
        for (this.loopIndex = 0; this.loopIndex < this.blockingUnit; this.loopIndex++) {
            drawClippedImage(this.iconWood, 28 + this.drawX + (this.loopIndex * 12), (110 - this.lastHit) - 19,
                    this.orderBarRects[3][0], this.orderBarRects[3][1], this.orderBarRects[3][2],
                    this.orderBarRects[3][3]);
        }
        drawClippedImage(this.iconWood,
                28 + this.drawX + (this.blockingUnit * 12), (110 - this.lastHit) - 19,
                this.orderBarRects[4][0], this.orderBarRects[4][1], this.orderBarRects[4][2],
                this.orderBarRects[4][3]);
        drawClippedImage(this.iconWood, 19 + (this.itemCursor * 18), 110 - this.lastHit - 5,
                this.orderBarRects[5][0], this.orderBarRects[5][1], this.orderBarRects[5][2],
                this.orderBarRects[5][3]);
        this.textColor = 16777215;
        // The text is centred over the middle pieces of the bubble, since anchor 3 is horizontal
        // and vertical centre.
        drawText(this.cellLabel, 28 + this.drawX + ((this.blockingUnit * 12) / 2),
                (110 - this.lastHit) - 9, 3);
        // The label is cleared so the string is not held after drawing.
        this.cellLabel = null;
    }

    /**
     * Draws the top bar:
     * the year, the label on the right and the selected unit's remaining moves.
     */
    public void drawTopBar() {
        // Fills the top left area that shows the year.
        this.graphics.setColor(0);
        this.graphics.fillRoundRect(-4, -5, 50, 13, 10, 15);

        // The icon depends on the year's sign.
        if (this.gameYear < 0) {
            drawClippedImage(this.bgImage, 4, 1, this.vsIconRects[0][0], this.vsIconRects[0][1],
                    this.vsIconRects[0][2], this.vsIconRects[0][3]);
        } else {
            drawClippedImage(this.bgImage, 4, 1, this.vsIconRects[1][0], this.vsIconRects[1][1],
                    this.vsIconRects[1][2], this.vsIconRects[1][3]);
        }

        // Shows the year.
        drawNumber(this.gameYear, 38, 1, 0);

        // Draws the right label for languageIndex.
        this.graphics.setColor(0);
        // Index 0 uses the label from bgImage. Other indices take the 6-pixel row (languageIndex -
        // 1) from topBarLabelSheet, and 2 and 4 use a strip 33 pixels wider.
        if (this.languageIndex == 0) {
            this.graphics.fillRoundRect(78, -5, 55, 13, 10, 15);
            drawClippedImage(this.bgImage, 83, 1, this.vsIconRects[2][0], this.vsIconRects[2][1],
                    this.vsIconRects[2][2], this.vsIconRects[2][3]);
        } else if (this.languageIndex == 2 || this.languageIndex == 4) {
            // Values 2 and 4 have a wider label.
            this.graphics.fillRoundRect(48, -5, 85, 13, 10, 15);
            drawClippedImage(this.topBarLabelSheet, 53, 1, this.vsIconRects[2][0],
                    (this.languageIndex - 1) * 6, this.vsIconRects[2][2] + 33, this.vsIconRects[2][3]);
        } else {
            this.graphics.fillRoundRect(78, -5, 55, 13, 10, 15);
            drawClippedImage(this.topBarLabelSheet, 83, 1, this.vsIconRects[2][0],
                    (this.languageIndex - 1) * 6, this.vsIconRects[2][2], this.vsIconRects[2][3]);
        }

        // With a unit selected, shows its remaining moves.
        if (selectedIndex != -127) {
            // Move points are stored in thirds, so this rounds up: 7 shows as 3 and 6 as 2.
            int level = (this.units[selectedIndex].movePoints / 3)
                    + (this.units[selectedIndex].movePoints % 3 > 0 ? 1 : 0);
            drawNumber(level, 123, 1, 0);
        }

        // Sets the text colour and, on screen 14 when not confirmed, shows texts[94].
        this.textColor = 16777215;
        if (!this.confirmed && screenState == 14) {
            drawText(this.texts[94], 126 - charWidth, 126 - lineHeight, 24);
        }
    }

    /**
     * Draws the command bar
     * at the bottom of the screen, with the left and right soft key labels.
     */
    public void drawCommandBar() {
        // The command bar is orange-red.
        this.graphics.setColor(16266264);
        // Its background rectangle along the bottom of the screen.
        this.graphics.fillRect(0, 128 - 12, 128, 12);
        // The text is white.
        this.textColor = 16777215;

        // Draws the left command's label, if there is one.
        if (this.leftCommand != -1) {
            // Command numbers index texts from 79. Anchor 20 is left-top and 24 is right-top.
            drawText(this.texts[79 + this.leftCommand], 2 + 1, (128 - 12) + 1, 20);
        }

        // Draws the right command's label, if there is one.
        if (this.rightCommand != -1) {
            drawText(this.texts[79 + this.rightCommand], 128 - 3, (128 - 12) + 1, 24);
        }
    }

    /**
     * Draws the panel of the units on the cursor's tile.
     */
    public void drawTileUnitsPanel() {
        // Collects the units on the cursor's tile.
        this.cursorUnitCount = collectUnitsAt(this.cursorX, this.cursorY);
        // On a town, its name is drawn.
        if (hasTileFlag(32, this.cursorX, this.cursorY)) {
            this.cellLabel = this.townNames[this.towns[selectedIndex].nameGroup][this.towns[selectedIndex].nameIndex];
            // A number above 0 is shown one higher, so 1 appends "2".
            if (this.towns[selectedIndex].number > 0) {
                this.cellLabel += this.towns[selectedIndex].number + 1;
            }
            // The name's background.
            this.graphics.setColor(58, 2, 9);
            this.graphics.fillRoundRect(22 + 3, 12 + 5, 6 + (10 * 6), 12 + 3, 7, 5);
            this.graphics.setColor(154, 116, 53);
            this.graphics.drawRoundRect(24, 16, 67, 16, 7, 5);
            this.textColor = 16777215;
            drawText(this.cellLabel, 58, 26, 3);
        }
        // The panel's background.
        this.graphics.setColor(229, 201, 153);
        this.graphics.fillRoundRect(2 + 4, 30 + 2, 96 + 12, 42 + 6, 7, 5);
        this.graphics.setColor(154, 116, 53);
        this.graphics.drawRoundRect(2 + 3, (30 + 2) - 1, 96 + 12 + 1, 42 + 6 + 1, 7, 5);
        // Draws each unit, five per row.
        for (this.loopIndex = 0; this.loopIndex < this.cursorUnitCount; this.loopIndex++) {
            // collectUnitsAt returns the count and leaves the units in tileUnits. At most 10 are
            // shown, five per row, so index 7 is drawn in row 1, column 2, at x 51, y 57.
            if (this.loopIndex < 5) {
                this.blockingUnit = 0;
            } else {
                this.blockingUnit = 1;
            }
            this.drawX = this.units[this.tileUnits[this.loopIndex]].type;
            drawClippedImage(this.unitSheet, 9 + ((this.loopIndex - (this.blockingUnit * 5)) * 21),
                    36 + (this.blockingUnit * 21), (this.drawX % 5) * 21, (this.drawX / 5) * 21, 20, 20);
            // Draws the unit's status mark.
            drawUnitIcon(this.tileUnits[this.loopIndex], 17 + ((this.loopIndex - (this.blockingUnit * 5)) * 21),
                    ((30 + 3) + 13) + (this.blockingUnit * 21));
        }
        // Finds the row that holds the focus.
        if (this.slotCursor < 5) {
            this.blockingUnit = 0;
        } else {
            this.blockingUnit = 1;
        }
        // The frame depends on the focus.
        this.graphics.setColor(16711680);
        // -127 puts the focus on the name box, which reuses the rectangle drawn above.
        if (this.slotCursor == -127) {
            this.graphics.drawRoundRect(24, 16, 67, 16, 7, 5);
        } else {
            this.graphics.drawRect(9 + ((this.slotCursor - (this.blockingUnit * 5)) * 21),
                    36 + (this.blockingUnit * 21), 21 - 1, 21 - 1);
        }

        this.cellLabel = null;
    }

    /**
     * Selects the town or unit on the cursor's tile.
     */
    public void selectUnitAt() {
        // A stronghold with owner 0 or below sets selectionMode to 2 and opens dialog 27 instead of
        // being selected.
        if (hasTileFlag(32, cursorX, cursorY)) {
            // A town is on the cursor's tile.
            selectedIndex = townAt(cursorX, cursorY);
            if (towns[selectedIndex].owner <= 0) {
                selectionMode = 2;
                changeScreen(27);
                return;
            }
        } else {
            // Searches player 0's units for one on the cursor's tile.
            for (loopIndex = 0; loopIndex < unitCounts[0]; loopIndex++) {
                // Only the first unitCounts[0] entries of unitOrder are searched, which is the
                // first player's block.
                if (units[unitOrder[loopIndex]].tileX == cursorX
                        && units[unitOrder[loopIndex]].tileY == cursorY) {
                    // A unit carrying out an order is selected and its order cancelled.
                    if (units[unitOrder[loopIndex]].order != 0
                            && units[unitOrder[loopIndex]].ready) {
                        // A ready unit with an order is selected, and if it has move points left,
                        // its order is cancelled.
                        selectionMode = 1;
                        selectedIndex = unitOrder[loopIndex];
                        if (finished) {
                            finished = false;
                            setCommands(4, 14);
                        }
                        blockingUnit = collectUnitsAt(units[selectedIndex].tileX, units[selectedIndex].tileY);
                        if (blockingUnit > 1) {
                            for (colIndex = 0; colIndex < blockingUnit; colIndex++) {
                                if (tileUnits[colIndex] != selectedIndex
                                        && units[tileUnits[colIndex]].type == 9
                                        && units[tileUnits[colIndex]].order != 0
                                        && units[unitOrder[loopIndex]].movePoints > 0) {
                                    units[tileUnits[colIndex]].orderTimer <<= 1;
                                    units[unitOrder[loopIndex]].order = 0;
                                    units[unitOrder[loopIndex]].ready = true;
                                    return;
                                }
                            }
                        }
                        if (units[unitOrder[loopIndex]].movePoints > 0) {
                            units[unitOrder[loopIndex]].order = 0;
                            units[unitOrder[loopIndex]].ready = true;
                        }
                        return;
                    } else {
                        if (units[unitOrder[loopIndex]].ready) {
                            selectionMode = 1;
                            selectedIndex = unitOrder[loopIndex];
                            return;
                        }
                        // A unit that is not ready only has its order cleared, and the search goes
                        // on.
                        units[unitOrder[loopIndex]].order = 0;
                    }
                }
            }
        }
    }

    /**
     * Ends the turn.
     */
    public void finishTurn() {
        // The loop visits 150 entries of units, so the array must hold at least that many.
        for (loopIndex = 0; loopIndex < 150; loopIndex++) {
            if (units[loopIndex].alive) {
                // Orders 5, 6 and 12 do not count down. Every other order waits orderTimer turns,
                // then completeUnitOrder runs and the order is cleared.
                if (units[loopIndex].order != 6 && units[loopIndex].order != 12
                        && units[loopIndex].order != 5) {
                    if (units[loopIndex].orderTimer != 0) {
                        units[loopIndex].orderTimer--;
                    } else {
                        completeUnitOrder(loopIndex);
                        units[loopIndex].order = 0;
                    }
                }
                // Move points are kept in thirds, so a stat of 2 gives 6. drawTopBar shows them
                // rounded up to whole points.
                units[loopIndex].movePoints = (short) this.unitStats[units[loopIndex].type][2];
                units[loopIndex].movePoints *= 3;
                units[loopIndex].ready = true;
            }
        }
        finished = false;
        refreshSelection(true);
    }

    /**
     * Moves the selected unit.
     * It checks whether the target tile can be entered, resolves combat and updates the state after
     * the move.
     */
    public void moveSelectedUnit() {
        // Whether the tile left had flag 8 / 16.
        boolean flag8Before = false;
        boolean flag16Before = false;
        // The message to show after the move.
        int msgKind = 0;
        int showUnitMsg = 0;
        int showCellMsg = 0;
        blockingUnit = 0;
        int tmpTarget = 0;
        int cellUnits = 0;
        cellLabel = "";
        String itemName = "";

        // Checks whether a move is under way.
        if (!moving) {
            if (moveDirection != 0) {
                moveDirection = 0;
            }
            return;
        }

        if (attackFlag) {
            attackFlag = false;
            moving = false; // clears the moving flag
        }

        units[selectedIndex].visible = false;

        // Keeps the unit's type.
        movingUnitType = units[selectedIndex].type;
        short baseX = units[selectedIndex].tileX;
        short baseY = units[selectedIndex].tileY;
        short currentX = baseX;
        short currentY = baseY;

        // The target tile from the direction bits.
        if ((moveDirection & 8) != 0) {
            // Bit 8 moves left, 4 right, 2 up and 1 down. Left wins over right and up over down,
            // and one horizontal plus one vertical bit gives a diagonal step.
            currentX--;
        } else if ((moveDirection & 4) != 0) {
            currentX++;
        }
        if ((moveDirection & 2) != 0) {
            currentY--;
        } else if ((moveDirection & 1) != 0) {
            currentY++;
        }

        // The map wraps horizontally.
        currentX = (short) wrapX(currentX);

        // Columns wrap through wrapX above, but rows do not, so a row outside the map is passed on
        // unchanged.
        int terrainCode = terrainAt(currentX, currentY);
        boolean finishFlag = false;

        // Impassable terrain or a full tile can't be entered.
        if (terrainCode == 16 || terrainCode == 3) {
            finishFlag = true;
            dialogLineCount = 0;
        } else {
            // A cell takes at most 10 units, matching the two rows of five in the unit panel. The
            // limit is not checked during an engagement.
            if (!inCombat && collectUnitsAt(currentX, currentY) >= 10) {
                finishFlag = true;
            }
            if (units[selectedIndex].owner != 0 && this.tileTowns[currentX][currentY] != -128
                    && towns[this.tileTowns[currentX][currentY]].owner == 0) {
                centerOn(currentX, currentY);
            }
        }

        // The target tile can't be entered: the move ends.
        if (finishFlag) {
            pixelX = 0;
            pixelY = 0;
            moveDirection = 0;
            shortState = 0;
            units[selectedIndex].visible = true;
            inCombat = false;
            moving = false;
            if (units[selectedIndex].owner > 0) {
                units[selectedIndex].ready = false;
            } else {
                // A blocked player-0 unit on order 6 loses the order and all remaining move
                // points. Units of other owners are just marked not ready.
                if (units[selectedIndex].order == 6) {
                    units[selectedIndex].order = 0;
                    units[selectedIndex].movePoints = 0;
                }
            }
            return;
        }

        // Updates the unit's screen position.
        this.pixelX = (units[selectedIndex].tileX - this.scrollX) * 16;
        if (pixelX < 0) {
            this.pixelX = (units[selectedIndex].tileX + (this.mapWidth - this.scrollX)) * 16;
        }
        this.pixelY = (units[selectedIndex].tileY - this.scrollY) * 16;

        // On a tile with flag 512 the move or combat is animated.
        if (hasTileFlag(512, units[selectedIndex].tileX,
                units[selectedIndex].tileY)) {
            this.hasCredits = true;
            // In combat the unit shakes from frame to frame.
            if (inCombat && (units[selectedIndex].owner == 0
                    || units[targetIndex].owner == 0)) {
                // The sound and the 25 ms pause run once every four steps. The offset cycles from
                // 0 to 3 pixels to shake the unit.
                if (stepCount % 4 == 0) {
                    try {
                        Thread.sleep(25);
                    } catch (Exception e) {
                    }
                    playMusic(0, 1);
                }
                if ((moveDirection & 8) != 0) {
                    this.pixelX -= stepCount % 4;
                } else if ((moveDirection & 4) != 0) {
                    this.pixelX += stepCount % 4;
                }
                if ((moveDirection & 2) != 0) {
                    this.pixelY -= stepCount % 4;
                } else if ((moveDirection & 1) != 0) {
                    this.pixelY += stepCount % 4;
                }
            } else {
                // Records the trail of player 0's moving unit.
                if (units[selectedIndex].owner == 0 && moving) {
                    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                        this.trailPoints[loopIndex][0] = this.pixelX;
                        this.trailPoints[loopIndex][1] = this.pixelY;
                        if ((moveDirection & 8) != 0) {
                            // Trail points lag the unit by 0, 6 and 12 pixels against the
                            // direction of travel.
                            this.trailPoints[loopIndex][0] -= Math.min(loopIndex * 6, 16);
                        } else if ((moveDirection & 4) != 0) {
                            this.trailPoints[loopIndex][0] += Math.min(loopIndex * 6, 16);
                        }
                        if ((moveDirection & 2) != 0) {
                            this.trailPoints[loopIndex][1] -= Math.min(loopIndex * 6, 16);
                        } else if ((moveDirection & 1) != 0) {
                            this.trailPoints[loopIndex][1] += Math.min(loopIndex * 6, 16);
                        }
                    }
                    // Returning here leaves the tile unchanged. drawSelectedUnit then uses one
                    // trail point per frame and sets attackFlag after clearing the last one. On
                    // the next call that clears moving, so this branch is skipped and the tile is
                    // committed.
                    return;
                }
            }
        } else {
            // Moves a whole tile at once.
            if ((moveDirection & 8) != 0) {
                this.pixelX -= 16;
            } else if ((moveDirection & 4) != 0) {
                this.pixelX += 16;
            }
            if ((moveDirection & 2) != 0) {
                this.pixelY -= 16;
            } else if ((moveDirection & 1) != 0) {
                this.pixelY += 16;
            }
            this.attackFlag = true;
        }

        // The origin cell flags are read before the tile changes because they decide the move cost
        // below.
        if (!inCombat) {
            // Records the flags of the tile left.
            flag8Before = hasTileFlag(8, units[selectedIndex].tileX,
                    units[selectedIndex].tileY);
            flag16Before = hasTileFlag(16, units[selectedIndex].tileX,
                    units[selectedIndex].tileY);
            // Updates the unit's and the cursor's position.
            units[selectedIndex].tileX = currentX;
            units[selectedIndex].tileY = currentY;
            cursorX = currentX;
            cursorY = currentY;
            // Updates the unit flags of the tile left.
            blockingUnit = collectUnitsAt(baseX, baseY);
            if (blockingUnit == 0) {
                clearTileFlag(64, baseX, baseY);
            }
            if (blockingUnit == 1) {
                clearTileFlag(128, baseX, baseY);
            }
            // Updates the unit flags of the new tile.
            if (hasTileFlag(64, units[selectedIndex].tileX,
                    units[selectedIndex].tileY)) {
                setTileFlag(128, units[selectedIndex].tileX,
                        units[selectedIndex].tileY);
            } else {
                setTileFlag(64, units[selectedIndex].tileX,
                        units[selectedIndex].tileY);
            }
            // Entering a town.
            if (hasTileFlag(32, units[selectedIndex].tileX,
                    units[selectedIndex].tileY)) {
                blockingUnit = townAt(units[selectedIndex].tileX,
                        units[selectedIndex].tileY);
                tmpTarget = towns[blockingUnit].owner;
                if (units[selectedIndex].owner != tmpTarget) {
                    itemName = this.townNames[this.towns[blockingUnit].nameGroup][this.towns[blockingUnit].nameIndex];
                    if (this.towns[blockingUnit].number > 0) {
                        itemName += this.towns[blockingUnit].number + 1;
                    }
                    // The conquerCity result picks the messages below. 0 with a player-0 mover shows
                    // messages[7], and 0 when the cell belonged to player 0 shows messages[22]. 1
                    // when it belonged to player 0 shows messages[25], and 2 with a player-0 mover
                    // shows messages[15].
                    cellUnits = conquerCity((short) units[selectedIndex].owner,
                            blockingUnit);
                    if (cellUnits == 0) {
                        if (units[selectedIndex].owner == 0) {
                            showUnitMsg = 1;
                        } else if (tmpTarget == 0) {
                            showCellMsg = 1;
                            this.cellLabel = playerNames[civilizations[units[selectedIndex].owner].nation];
                        }
                    }
                    if (tmpTarget == 0 && cellUnits == 1) {
                        msgKind = 1;
                    } else if (units[selectedIndex].owner == 0
                            && cellUnits == 2) {
                        msgKind = 2;
                    }
                }
            } else {
                // Exploring ruins.
                if (hasTileFlag(2048, units[selectedIndex].tileX,
                        units[selectedIndex].tileY)) {
                    clearTileFlag(2048, (int) units[selectedIndex].tileX, units[selectedIndex].tileY);
                    exploreRuins();
                }
            }
        } else {
            // Combat is resolved after 16 frames of animation.
            stepCount++;
            // The engagement resolves after 16 frames. Until then the method returns early, so no
            // cost or selection change is applied.
            if (stepCount >= 16) {
                stepCount = 0;
                if (canWinAttack()) {
                    units[selectedIndex].veteran = true; // won
                    removeUnit(targetIndex);
                    if (hasTileFlag(32, units[targetIndex].tileX,
                            units[targetIndex].tileY)) // the target stands in a town
                    {
                        blockingUnit = townAt(units[targetIndex].tileX,
                                units[targetIndex].tileY);
                        tmpTarget = towns[blockingUnit].owner;
                        itemName = townNames[towns[blockingUnit].nameGroup][towns[blockingUnit].nameIndex];
                        if (towns[blockingUnit].number > 0) {
                            itemName += towns[blockingUnit].number + 1;
                        }
                        cellUnits = conquerCity((short) units[selectedIndex].owner,
                                blockingUnit);
                        if (tmpTarget == 0 && cellUnits == 1) {
                            msgKind = 1;
                        }
                    }
                } else {
                    units[targetIndex].veteran = true; // lost
                    // The attacker goes back to its starting tile before it is removed.
                    units[selectedIndex].tileX = baseX; // starting position
                    units[selectedIndex].tileY = baseY; // starting position
                    removeUnit(selectedIndex);
                }
            } else {
                return;
            }
        }
        if (units[selectedIndex].owner == 0) {
            revealArea(this.unitStats[this.units[selectedIndex].type][4], this.units[selectedIndex].tileX,
                    this.units[selectedIndex].tileY);
            centerOn(this.units[selectedIndex].tileX, this.units[selectedIndex].tileY);
        }
        // Ends the move.
        shortState = 0;
        moveDirection = 0;
        units[selectedIndex].visible = true;
        // Takes off the move points.
        if (!flag8Before) {
            // Leaving a cell with flag 8 is free, and leaving one with flag 16 costs one third.
            // Otherwise the destination terrain cost is charged in thirds and the result is
            // floored at 0, so a cost of 2 takes 6 thirds from 4 and leaves 0.
            blockingUnit = terrainAt(units[selectedIndex].tileX,
                    units[selectedIndex].tileY);
            if (flag16Before) {
                units[selectedIndex].movePoints -= 1;
            } else {
                units[selectedIndex].movePoints -= this.terrainStats[blockingUnit][3] * 3;
            }
            if (units[selectedIndex].movePoints < 0) {
                units[selectedIndex].movePoints = 0;
            }
        }
        // Whether the order's destination is reached.
        boolean reachedTarget = false;
        // Order 6 ends when the unit stands on targetX, targetY. The unit then stays selected with its
        // order cleared.
        if (units[selectedIndex].owner == 0 && units[selectedIndex].order == 6
                && units[selectedIndex].tileX == units[selectedIndex].targetX
                && units[selectedIndex].tileY == units[selectedIndex].targetY) {
            reachedTarget = true;
        }
        attackFlag = true;
        inCombat = false;
        if (moving) {
            // Stops moving.
            moving = false;
            repaint();
        }
        // Target reached.
        if (reachedTarget) {
            units[selectedIndex].pendingAction = -128;
            units[selectedIndex].order = 0;
            units[selectedIndex].ready = true;
            selectionMode = 1;
        }
        // No move points left.
        if (units[selectedIndex].movePoints == 0) {
            units[selectedIndex].ready = false;
            if (units[selectedIndex].owner == 0) {
                // The 500 ms pause follows the repaint of the last step. Screens 33 and 34 skip
                // refreshSelection.
                this.turn++;
                repaint();
                if (units[selectedIndex].owner == 0 || hasTileFlag(512, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                }
                if (screenState != 33 && screenState != 34) {
                    if (screenState == 14) {
                        refreshSelection(true);
                    } else {
                        refreshSelection(false);
                    }
                }
            } else {
                // Units of other owners clear the selection when they run out of points.
                selectionMode = -127;
            }
        }

        // Shows the message.
        if (showUnitMsg != 0) {
            this.returnScreen = screenState;
            this.pendingText = formatPlaceholder(messages[7], itemName);
            showMenu(0);
        }
        if (showCellMsg != 0) {
            this.returnScreen = screenState;
            this.pendingText = formatPlaceholder(messages[22], this.cellLabel);
            this.pendingText = formatPlaceholder(this.pendingText, itemName);
            showMenu(1);
        }
        if (msgKind > 0) {
            this.returnScreen = screenState;
            if (msgKind == 1) {
                this.pendingText = formatPlaceholder(messages[25], itemName);
                showMenu(1);
            } else {
                if (screenState != 36) {
                    this.pendingText = messages[15];
                    showMenu(1);
                }
            }
        }
        itemName = null;
    }

    /**
     * Draws the selected unit.
     */
    public void drawSelectedUnit() {
        // Takes and clears one trail point.
        if (!inCombat) {
            // The first loop reads the earliest non-zero trail point and the second clears that
            // same point, so each frame advances one step. A point at exactly (0, 0) counts as
            // empty.
            for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                if (this.trailPoints[loopIndex][0] != 0 || this.trailPoints[loopIndex][1] != 0) {
                    pixelX = this.trailPoints[loopIndex][0];
                    pixelY = this.trailPoints[loopIndex][1];
                    break;
                }
            }
            for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                if (this.trailPoints[loopIndex][0] != 0 || this.trailPoints[loopIndex][1] != 0) {
                    this.trailPoints[loopIndex][0] = 0;
                    this.trailPoints[loopIndex][1] = 0;
                    break;
                }
            }
            // loopIndex is 2 only when the second loop broke on the last trail slot, so attackFlag
            // is set once, as the final trail point is used.
            if (loopIndex == 2) {
                attackFlag = true;
            }
        }

        // Draws the unit's nation mark.
        drawClippedImage(this.nationMarkSheet, pixelX + 1, pixelY + 6,
                this.civilizations[this.units[selectedIndex].owner].nation * 15, 0, 14, 5);
        // Draws the unit itself.
        drawClippedImage(this.unitSheet, pixelX - 2, pixelY - 10, movingUnitType % 5 * 21, (movingUnitType / 5) * 21, 20,
                20);

        // In combat, draws the unit's position marker.
        if (inCombat) {
            this.drawX = (units[selectedIndex].tileX - this.scrollX) * 16 + 9;
            this.lastHit = (units[selectedIndex].tileY - this.scrollY) * 16 + 0;
            // The marker moves with the unit's direction bits.
            if ((moveDirection & 8) != 0) {
                drawX -= 8;
            } else if ((moveDirection & 4) != 0) {
                drawX += 8;
            }
            if ((moveDirection & 2) != 0) {
                lastHit -= 4;
            } else if ((moveDirection & 1) != 0) {
                lastHit += 9;
            }
            // Frames 0, 0, 1, 1 repeat over blinkCounter, so the marker switches every two frames.
            this.graphics.drawImage(this.combatMarkers[(blinkCounter % 4 > 1 ? 1 : 0)], this.drawX,
                    this.lastHit, 3);
        }
    }

    // Looks for the next unit in the turn order that still waits for orders.
    public int selectNextUnit(int current, boolean updateCommands) {
        // Returns a unit index, or -127 for none; it also returns -127 once the turn has ended.
        // The search runs backwards from current first, then forwards from the start of unitOrder.
        int position = -127;
        if (finished) {
            if (updateCommands) {
                setCommands(3, 0);
            }
            return -127;
        }
        for (int k = 0; k < unitCounts[0]; k++) {
            if (unitOrder[k] == current) {
                position = k;
                break;
            }
        }
        // If current is not in unitOrder, the turn ends. The exception is screen states 36 to 39,
        // where -127 is returned and the turn stays open.
        if (position == -127) {
            if (screenState >= 36 && screenState <= 39) {
                return -127;
            }
            selectionMode = -127;
            finished = true;
            if (updateCommands) {
                setCommands(3, 0);
            }
            return -127;
        }
        while (position > 0) {
            position--;
            tempIndex = unitOrder[position];
            if (units[tempIndex].order == 0 && units[tempIndex].owner == 0 && units[tempIndex].alive && units[tempIndex].ready) {
                break;
            }
        }
        // The backward scan reached the first entry. If that unit cannot act, this scans forward
        // for the first alive, ready unit with order 0; this pass does not test the owner.
        if (position == 0) {
            tempIndex = unitOrder[position];
            if (units[tempIndex].order != 0 || !units[tempIndex].alive || !units[tempIndex].ready) {
                do {
                    position++;
                    tempIndex = unitOrder[position];
                } while ((position >= unitCounts[0] || units[tempIndex].order != 0 || !units[tempIndex].alive || !units[tempIndex].ready) && position < unitCounts[0]);
            }
        }
        // Running off the end of the order means no unit is left, so the turn ends.
        if (position == unitCounts[0]) {
            hasMovableUnits = false;
            selectionMode = -127;
            finished = true;
            if (updateCommands) {
                setCommands(3, 0);
            }
        } else if (updateCommands) {
            if (selectionMode == 1 && !actionListOpen && !choosingTarget) {
                setCommands(4, 14);
            } else {
                setCommands(4, 0);
            }
        }
        // A -128 entry in unitOrder is reported as -127.
        if (unitOrder[position] == -128) {
            return -127;
        }
        return unitOrder[position];
    }

    // Checks the tile in the moving direction for a unit of another owner.
    public void findAttackTarget() {
        int x = units[selectedIndex].tileX;
        int y = units[selectedIndex].tileY;
        // Bit 8 steps left and takes precedence over 4, which steps right. Bit 2 steps up and
        // takes precedence over 1, which steps down. x wraps at the map's seam.
        if ((moveDirection & 8) != 0) {
            x--;
        } else if ((moveDirection & 4) != 0) {
            x++;
        }
        if ((moveDirection & 2) != 0) {
            y--;
        } else if ((moveDirection & 1) != 0) {
            y++;
        }
        x = wrapX(x);
        if (hasTileFlag(64, x, y)) {
            // Flag 64 marks a tile with units on it. The first unit of another owner among the 150
            // slots becomes targetIndex.
            for (int k = 0; k < 150; k++) {
                if (units[k].alive && x == units[k].tileX && y == units[k].tileY && units[k].owner != units[selectedIndex].owner) {
                    targetIndex = k;
                    inCombat = true;
                    // The view only recentres when the defender belongs to player 0.
                    if (inCombat && units[targetIndex].owner == 0) {
                        centerOn(units[selectedIndex].tileX, units[selectedIndex].tileY);
                        return;
                    }
                    return;
                }
            }
            return;
        }
    }

    public boolean canWinAttack() {
        // Strengths are scaled by 1024 so the ×3/2 and terrain steps keep their fractions until
        // the final division. Defence 2 on terrain value 5: 2048 + 2048*5*10/100 = 3072, which
        // becomes 3. A veteran with attack 1 gives 1536, which becomes 1.
        int[] strength = new int[2];
        strength[0] = unitStats[units[selectedIndex].type][0] * 1024;
        if (units[selectedIndex].veteran) {
            strength[0] = strength[0] * 3 / 2;
        }
        strength[1] = unitStats[units[targetIndex].type][1] * 1024;
        if (units[targetIndex].veteran) {
            strength[1] = strength[1] * 3 / 2;
        }
        int terrain = terrainAt((int) units[targetIndex].tileX, (int) units[targetIndex].tileY);
        // Each unit of terrainStats[..][4] adds 10 percent to defence.
        strength[1] += strength[1] * terrainStats[terrain][4] * 10 / 100;
        // Against types 0 and 1, flag 4 doubles defence, or order 12 gives ×3/2. Against all other
        // types, defence is tripled only on a city tile whose cell code has unit flag 4.
        if (units[selectedIndex].type != 1 && units[selectedIndex].type != 0) {
            if (hasTileFlag(32, units[targetIndex].tileX, units[targetIndex].tileY) && hasImprovement(townAt(units[targetIndex].tileX, units[targetIndex].tileY), 4)) {
                strength[1] *= 3;
            }
        } else if (hasTileFlag(4, units[targetIndex].tileX, units[targetIndex].tileY)) {
            strength[1] <<= 1;
        } else if (units[targetIndex].order == 12) {
            strength[1] = strength[1] * 3 / 2;
        }
        strength[0] /= 1024;
        strength[1] /= 1024;
        // Both strengths are whole numbers by here, so anything under 1024 counts as 0. The
        // attacker wins when the roll falls below its strength.
        if (randomInt(strength[0] + strength[1]) < strength[0]) {
            return true;
        }
        return false;
    }

    public void exploreRuins() {
        coins[units[selectedIndex].owner] += 50;
        if (units[selectedIndex].owner == 0) {
            returnScreen = 14;
            pendingText = messages[4];
            showMenu(0);
        }
    }

    // Stores up to 10 living units on the tile in tileUnits and returns their count.
    public int collectUnitsAt(int x, int y) {
        // Without flag 64 this returns 0 before resetShortcuts runs, and tileUnits keeps its old
        // contents. Entries past the returned count are always stale.
        if (!hasTileFlag(64, x, y)) {
            return 0;
        }
        resetShortcuts();
        int count = 0;
        for (int k = 0; k < 150; k++) {
            if (x == units[k].tileX && y == units[k].tileY && units[k].alive) {
                tileUnits[count] = (short) k;
                if (++count >= 10) {
                    return count;
                }
            }
        }
        return count;
    }

    // Scrolls the view so that the given tile stays inside the visible area.
    public void centerOn(int x, int y) {
        // tempIndex is a shared field; this method overwrites it.
        tempIndex = 0;
        // The vertical part is skipped when cursorY is at or below -3, or at or past mapHeight.
        // cursorY itself is only updated inside this branch.
        if (this.cursorY > -3 && this.cursorY < mapHeight) {
            tempIndex = mapHeight / 7;
            this.cursorY = y;
            // Seven rows are shown. A tile outside rows viewY+2 to viewY+4 moves to screen row 3,
            // with viewY kept within -2 to mapHeight-7. For example, y 10 gives viewY 7. The last
            // bound rounds mapHeight down to a multiple of 7: a height of 50 gives 47.
            if (y < scrollY + 2 || y > scrollY + 4 || y < 2 || y > tempIndex * 7 - 2) {
                cursorScreenY = 3;
                scrollY = y - 3;
                if (scrollY < -2) {
                    while (scrollY < -2) {
                        scrollY++;
                    }
                }
                // When both limits conflict, this lower one is applied last. On maps under 5 rows,
                // viewY therefore ends below -2.
                if (scrollY + 7 > mapHeight) {
                    while (scrollY + 7 > mapHeight) {
                        scrollY--;
                    }
                }
                needsRepaint = true;
            }
        }
        tempIndex = mapWidth / 8;
        int column = wrapX(x);
        cursorX = column;
        // Columns wrap, so the visible-range bounds are taken modulo mapWidth. A recentred tile
        // sits at screen column 4.
        if (column < (scrollX + 2) % mapWidth || column > (scrollX + 5) % mapWidth || column < 2 || column > ((tempIndex << 3) - 2) % mapWidth) {
            cursorScreenX = 4;
            scrollX = wrapX(column - 4);
            needsRepaint = true;
        }
    }

    public int townAt(int x, int y) {
        // -127 means the tile has no city.
        if (!hasTileFlag(32, x, y)) {
            return -127;
        }
        return tileTowns[x][y];
    }

    public int findSupportingCity(int unitIndex) {
        // Returns -128 when no city supports the unit. freeSlotOf uses -127 instead, which is also
        // the empty-slot marker.
        for (int city = 0; city < 30; city++) {
            for (int slot = 0; slot < 10; slot++) {
                if (towns[city].supportedUnits[slot] == unitIndex) {
                    return city;
                }
            }
        }
        return -128;
    }

    public int findSupportSlot(int city, int unitIndex) {
        for (int slot = 0; slot < 10; slot++) {
            if (towns[city].supportedUnits[slot] == unitIndex) {
                return slot;
            }
        }
        return -128;
    }

    public int freeSlotOf(int city) {
        for (int slot = 0; slot < 10; slot++) {
            if (towns[city].supportedUnits[slot] == -127) {
                return slot;
            }
        }
        return -127;
    }

    public int getFrameCode(int unitType, int slot) {
        // Type 9 uses the 10-entry menu and every other type the 4-entry one, so slot must be
        // below 4 for them.
        return actionMenus[getGroupOf(unitType)][slot];
    }

    public byte getGroupOf(int unitType) {
        if (unitType == 9) {
            return 0;
        }
        return 1;
    }

    public void performAction(int action) {
        // Carries out a unit command. For player 0, most refusals open a message; other owners
        // fail without one. Accepted orders mostly finish through endSelection.
        int found = 0;
        actionListOpen = false;
        byte owner = units[selectedIndex].owner;
        switch (action) {
            case 0:
                if (!hasTileFlag(32, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                    if (townCounts[owner] >= maxTownsPerSide) {
                        if (owner == 0) {
                            returnScreen = 14;
                            pendingText = messages[15];
                            showMenu(1);
                        }
                        return;
                    }
                    int city = -127;
                    for (int k = 0; k < 30; k++) {
                        if (!towns[k].alive) {
                            city = k;
                            break;
                        }
                    }
                    if (city != -127) {
                        setTileFlag(32, (int) units[selectedIndex].tileX, (int) units[selectedIndex].tileY);
                        // The new city is stored at the owner's current count, which is only
                        // incremented further down.
                        cityIds[owner][townCounts[owner]] = city;
                        towns[city].nameGroup = civilizations[owner].nation;
                        // Names cycle every ten cities with a rising suffix. With citiesFounded 23
                        // the city gets name 3 of its group and suffix 2, shown as the name
                        // followed by "3".
                        towns[city].nameIndex = (byte) (civilizations[owner].citiesFounded % 10);
                        towns[city].number = 0;
                        if (civilizations[owner].citiesFounded >= 10) {
                            towns[city].number = (byte) (civilizations[owner].citiesFounded / 10);
                        }
                        civilizations[owner].citiesFounded++;
                        towns[city].posX = units[selectedIndex].tileX;
                        towns[city].posY = units[selectedIndex].tileY;
                        towns[city].owner = (short) owner;
                        towns[city].alive = true;
                        towns[city].production = (byte) pickBestDefenderType(city);
                        cityName = townNames[towns[city].nameGroup][towns[city].nameIndex];
                        if (towns[city].number > 0) {
                            cityName = new StringBuffer().append(cityName).append(towns[city].number + 1).toString();
                        }
                        // The owner's first city gets building 10 and becomes the capital.
                        if (townCounts[owner] == 0) {
                            towns[city].improvements[10] = true;
                            civilizations[owner].capitalX = units[selectedIndex].tileX;
                            civilizations[owner].capitalY = units[selectedIndex].tileY;
                        }
                        if (owner == 0) {
                            returnScreen = 14;
                            pendingText = formatPlaceholder(messages[5], cityName);
                            pendingText = formatPlaceholder(pendingText, new StringBuffer().append(gameYear < 0 ? "BC" : "AD").append(" ").append(Math.abs(gameYear))
                                    .toString());
                            showMenu(0);
                        }
                        townCounts[owner]++;
                        setTileFlag(256, (int) towns[city].posX, (int) towns[city].posY);
                        tileTown((short) city, (int) towns[city].posX, (int) towns[city].posY);
                        int placement = findPlacement(city);
                        towns[city].workedTiles = 1;
                        // With no free tile, the first citizen becomes an entertainer instead of
                        // working a tile.
                        if (placement == -127) {
                            towns[city].workedTiles--;
                            towns[city].entertainers++;
                        } else {
                            // placement indexes a 5×5 block centred on the city: column placement
                            // % 5 - 2, row placement / 5 - 2. So 7 is the tile directly above the
                            // city. Only x wraps.
                            setTileFlag(256, (towns[city].posX - 2 + placement % 5) % mapWidth, towns[city].posY - 2 + placement / 5);
                            tileTown((short) city, (towns[city].posX - 2 + placement % 5) % mapWidth, towns[city].posY - 2 + placement / 5);
                        }
                        towns[city].size = 1;
                        towns[city].foodStock = 0;
                        towns[city].alive = true;
                        // Only type 9 is used up by founding a city; other types stay on the tile.
                        if (units[selectedIndex].type == 9) {
                            removeUnit(selectedIndex);
                        }
                        selectionMode = -127;
                        // From here on selectedIndex holds the new city's index, not a unit index.
                        selectedIndex = city;
                        actionListOpen = false;
                        return;
                    }
                }
                break;
            case 1:
                if (!hasTileFlag(2, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                    int terrain = terrainAt((int) units[selectedIndex].tileX, (int) units[selectedIndex].tileY);
                    for (int k = 0; k < 6; k++) {
                        if (irrigationConversions[k][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0 && !hasWaterNearby(units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                        if (units[selectedIndex].owner == 0) {
                            returnScreen = screenState;
                            pendingText = messages[16];
                            showMenu(1);
                        }
                        return;
                    }
                    // found is already 1 if the loop above matched. This table only decides the
                    // case where the terrain is not in irrigationConversions but hasWaterNearby was
                    // true.
                    for (int k = 0; k < 10; k++) {
                        // Only every fifth row, up to row 45, is read as a terrain key.
                        if (irrigationFoodBonus[k * 5][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        int count = collectUnitsAt(units[selectedIndex].tileX, units[selectedIndex].tileY);
                        if (count > 1) {
                            for (int k = 0; k < count; k++) {
                                // A type 9 unit already on order 2 here blocks this without a
                                // message. One already on order 1 is joined instead: its remaining
                                // turns are halved and the joining unit copies them.
                                if (units[tileUnits[k]].type == 9 && units[tileUnits[k]].order == 2) {
                                    return;
                                }
                                if (units[tileUnits[k]].type == 9 && units[tileUnits[k]].order == 1) {
                                    units[selectedIndex].order = 1;
                                    units[tileUnits[k]].orderTimer /= 2;
                                    units[selectedIndex].orderTimer = units[tileUnits[k]].orderTimer;
                                    endSelection();
                                    return;
                                }
                            }
                        }
                        units[selectedIndex].order = 1;
                        units[selectedIndex].orderTimer = 5;
                        endSelection();
                        return;
                    }
                }
                break;
            case 2:
                if (!hasTileFlag(1024, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                    int terrain = terrainAt((int) units[selectedIndex].tileX, (int) units[selectedIndex].tileY);
                    for (int k = 0; k < 6; k++) {
                        if (mineShieldBonus[k * 5][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    for (int k = 0; k < 8; k++) {
                        if (mineConversions[k][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        int count = collectUnitsAt(units[selectedIndex].tileX, units[selectedIndex].tileY);
                        if (count > 1) {
                            for (int k = 0; k < count; k++) {
                                // This mirrors the irrigation check: order 1 in progress blocks,
                                // order 2 in progress is joined with halved turns.
                                if (units[tileUnits[k]].type == 9 && units[tileUnits[k]].order == 1) {
                                    return;
                                }
                                if (units[tileUnits[k]].type == 9 && units[tileUnits[k]].order == 2) {
                                    units[selectedIndex].order = 2;
                                    units[tileUnits[k]].orderTimer /= 2;
                                    units[selectedIndex].orderTimer = units[tileUnits[k]].orderTimer;
                                    endSelection();
                                    return;
                                }
                            }
                        }
                        units[selectedIndex].order = 2;
                        units[selectedIndex].orderTimer = 5;
                        endSelection();
                        return;
                    }
                }
                break;
            case 3:
                if (!hasTileFlag(16, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                    int terrain = terrainAt((int) units[selectedIndex].tileX, (int) units[selectedIndex].tileY);
                    // Terrains 19 and 20 need advance 3; any other terrain does not.
                    if (terrain != 19 && terrain != 20 || hasTech(units[selectedIndex].owner, 3, false)) {
                        int count = collectUnitsAt(units[selectedIndex].tileX, units[selectedIndex].tileY);
                        if (count > 1) {
                            for (int k = 0; k < count; k++) {
                                if (units[tileUnits[k]].type == 9 && units[tileUnits[k]].order == 3) {
                                    units[selectedIndex].order = 3;
                                    units[tileUnits[k]].orderTimer /= 2;
                                    units[selectedIndex].orderTimer = units[tileUnits[k]].orderTimer;
                                    endSelection();
                                    return;
                                }
                            }
                        }
                        units[selectedIndex].order = 3;
                        units[selectedIndex].orderTimer = 2;
                        endSelection();
                        return;
                    }
                    if (units[selectedIndex].owner == 0) {
                        returnScreen = screenState;
                        pendingText = messages[20];
                        showMenu(1);
                    }
                    return;
                }
                break;
            case 4:
                if (!hasTech(units[selectedIndex].owner, 9, false)) {
                    returnScreen = screenState;
                    // Unlike most refusals here, this message opens whatever the unit's owner is.
                    pendingText = formatPlaceholder(messages[29], null);
                    pendingText = formatPlaceholder(pendingText, null);
                    showMenu(1);
                    return;
                }
                if (!hasTileFlag(4, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                    int count = collectUnitsAt(units[selectedIndex].tileX, units[selectedIndex].tileY);
                    if (count > 1) {
                        for (int k = 0; k < count; k++) {
                            if (units[tileUnits[k]].type == 9 && units[tileUnits[k]].order == 4) {
                                units[selectedIndex].order = 4;
                                units[tileUnits[k]].orderTimer /= 2;
                                units[selectedIndex].orderTimer = units[tileUnits[k]].orderTimer;
                                endSelection();
                                return;
                            }
                        }
                    }
                    units[selectedIndex].order = 4;
                    units[selectedIndex].orderTimer = 5;
                    endSelection();
                    return;
                }
                break;
            case 6:
                if (owner == 0) {
                    choosingTarget = true;
                    actionListOpen = false;
                    setCommands(11, 14);
                    return;
                }
                break;
            case 7:
                if (!hasTileFlag(8, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                    if (!hasTileFlag(16, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                        returnScreen = screenState;
                        pendingText = messages[32];
                        showMenu(1);
                        return;
                    }
                    // This checks player 0's advances whatever the unit's owner is.
                    if (!hasTech(0, 33, false)) {
                        returnScreen = screenState;
                        pendingText = formatPlaceholder(messages[29], techNames[33]);
                        pendingText = formatPlaceholder(pendingText, techNames[33]);
                        showMenu(1);
                        return;
                    }
                    int count = collectUnitsAt(units[selectedIndex].tileX, units[selectedIndex].tileY);
                    if (count > 1) {
                        for (int k = 0; k < count; k++) {
                            if (units[tileUnits[k]].type == 9 && units[tileUnits[k]].order == 7) {
                                units[selectedIndex].order = 7;
                                units[tileUnits[k]].orderTimer /= 2;
                                units[selectedIndex].orderTimer = units[tileUnits[k]].orderTimer;
                                endSelection();
                                return;
                            }
                        }
                    }
                    units[selectedIndex].order = 7;
                    units[selectedIndex].orderTimer = 5;
                    endSelection();
                    return;
                }
                break;
            case 8:
                if (hasTileFlag(32, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                    int city = townAt(units[selectedIndex].tileX, units[selectedIndex].tileY);
                    // Joining is refused at size 10, and the unit then stays.
                    if (towns[city].size < 10) {
                        towns[city].size++;
                        int placement;
                        if ((placement = findPlacement(city)) == -127) {
                            // The extra citizen becomes an entertainer, then a tax collector, each
                            // up to 8. Past that, size still grows without a specialist.
                            if (towns[city].entertainers < 8) {
                                towns[city].entertainers++;
                            } else if (towns[city].taxCollectors < 8) {
                                towns[city].taxCollectors++;
                            }
                        } else {
                            towns[city].workedTiles++;
                            setTileFlag(256, (towns[city].posX - 2 + placement % 5) % mapWidth, towns[city].posY - 2 + placement / 5);
                            tileTown((short) city, (towns[city].posX - 2 + placement % 5) % mapWidth, towns[city].posY - 2 + placement / 5);
                        }
                        removeUnit(selectedIndex);
                        if (finished) {
                            setCommands(3, 0);
                            return;
                        }
                        setCommands(4, 0);
                        return;
                    }
                }
                break;
            case 9:
                if (hasTileFlag(32, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                    int city = townAt(units[selectedIndex].tileX, units[selectedIndex].tileY);
                    int freeSlot = freeSlotOf(city);
                    int homeCity = findSupportingCity(selectedIndex);
                    if (city != -127 && freeSlot != -127 && homeCity != -128) {
                        towns[city].supportedUnits[freeSlot] = (short) selectedIndex;
                        // When a unit is rehomed to the city that already supports it, the first
                        // matching slot is cleared, so it still ends with exactly one entry. If
                        // the old slot comes first, the old slot is cleared; otherwise the new
                        // slot it was just written into is cleared.
                        int oldSlot = findSupportSlot(homeCity, selectedIndex);
                        towns[homeCity].supportedUnits[oldSlot] = -127;
                        endSelection();
                        return;
                    }
                }
                break;
            case 10:
                units[selectedIndex].order = 10;
                units[selectedIndex].orderTimer = 0;
                endSelection();
                return;
            case 11:
                removeUnit(selectedIndex);
                if (finished) {
                    setCommands(3, 0);
                    return;
                }
                setCommands(4, 0);
                return;
            case 12:
                {
                    if (hasTileFlag(32, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
                        int city = townAt(units[selectedIndex].tileX, units[selectedIndex].tileY);
                        int freeSlot = -127;
                        for (int k = 0; k < 10; k++) {
                            if (towns[city].garrison[k] == -127) {
                                freeSlot = k;
                                break;
                            }
                        }
                        if (freeSlot != -127 && units[selectedIndex].order != 12) {
                            towns[city].garrison[freeSlot] = (short) selectedIndex;
                            units[selectedIndex].inField = false;
                            units[selectedIndex].order = 12;
                            int unitIndex = selectedIndex;
                            endSelection();
                            // endSelection clears ready, and this line sets it back so the
                            // garrisoned unit stays ready. The index was copied first so this hits
                            // the same unit even if selectedIndex changes during endSelection.
                            units[unitIndex].ready = true;
                            return;
                        }
                        // A full garrison, or a unit already on order 12, leaves everything
                        // unchanged.
                        break;
                    }
                    // Outside a city the unit takes order 12 without a garrison slot.
                    units[selectedIndex].order = 12;
                    int unitIndex = selectedIndex;
                    endSelection();
                    units[unitIndex].ready = true;
                    break;
                }
            default:
                break;
        }
    }

    // Looks for a water source or a city with one in the surrounding tiles.
    public boolean hasWaterNearby(int x, int y) {
        // Scans the 3×3 block around the tile. Rows above 0 are clamped to row 0, rows past the
        // bottom are skipped, and x wraps. Flag 2, or terrain 16, 3, 19, 20 or 15, counts as a
        // match.
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                int nx = wrapX(x + dx);
                int ny;
                if ((ny = Math.max(y + dy, 0)) < mapHeight) {
                    if (hasTileFlag(2, nx, ny)) {
                        return true;
                    }
                    int terrain = terrainAt(nx, ny);
                    if (dx != 2 && (terrain == 16 || terrain == 3) || terrain == 19 || terrain == 20 || terrain == 15) {
                        return true;
                    }
                    // A city tile in the block extends the search to its own 3×3 block, reaching
                    // two tiles out.
                    if (hasTileFlag(32, nx, ny)) {
                        for (int cx = -1; cx < 2; cx++) {
                            for (int cy = -1; cy < 2; cy++) {
                                int ox = wrapX(x + dx + cx);
                                int oy;
                                if ((oy = Math.max(y + dy + cy, 0)) >= mapHeight) {
                                    break;
                                }
                                if (hasTileFlag(2, ox, oy)) {
                                    return true;
                                }
                                int nearTerrain = terrainAt(ox, oy);
                                if (dx != 2 && (nearTerrain == 16 || nearTerrain == 3) || nearTerrain == 19 || nearTerrain == 20 || nearTerrain == 15) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void endSelection() {
        // Clears ready and fast mode; only player 0's units trigger refreshSelection.
        actionListOpen = false;
        units[selectedIndex].ready = false;
        selectionMode = -127;
        if (units[selectedIndex].owner == 0) {
            refreshSelection(true);
        }
    }

    public void drawTabs() {
        drawBackground();
        this.graphics.setColor(74, 40, 0);
        this.graphics.drawRect(0, 12, 119, 115);
        drawClippedImage(this.barSheet, 0, 13, spriteRects[14][0], spriteRects[14][1], spriteRects[14][2], spriteRects[14][3]);
        this.temp = 0;
        this.loopX = 0;
        while (this.loopX < 4) {
            // The selected tab's slot is skipped here and drawn last, raised to y 0 over its
            // neighbours.
            if (this.loopX == this.townTab) {
                this.temp += spriteRects[2][2];
            } else {
                drawClippedImage(this.barSheet, 0 + this.temp, 5, spriteRects[1][0], spriteRects[1][1], spriteRects[1][2], spriteRects[1][3]);
                this.temp += spriteRects[1][2];
            }
            this.loopX++;
        }
        drawClippedImage(this.barSheet, 0 + this.townTab * spriteRects[1][2], 0, spriteRects[2][0], spriteRects[2][1], spriteRects[2][2], spriteRects[2][3]);
        if (this.languageIndex == 0) {
            drawClippedImage(this.barSheet, 2 + this.townTab * spriteRects[1][2], 2, spriteRects[3 + this.townTab][0], spriteRects[3 + this.townTab][1], spriteRects[3 + this.townTab][2], spriteRects[3 + this.townTab][3]);
        } else {
            // Translated labels come from tabLabelSheet, one 10-pixel row per language after the
            // first.
            drawClippedImage(this.tabLabelSheet, 2 + this.townTab * spriteRects[1][2], 2, spriteRects[3 + this.townTab][0], (this.languageIndex - 1) * 10, spriteRects[3 + this.townTab][2], spriteRects[3 + this.townTab][3]);
        }
        this.textColor = 16777215;
        switch (this.townTab) {
            case 0:
                drawText(this.texts[84], -8 + 4 * spriteRects[1][2] + spriteRects[7][2], 2, 20);
                drawTownTilesTab();
                return;
            case 1:
                drawText("G", -5 + 4 * spriteRects[1][2] + spriteRects[7][2], 2, 20);
                // count the extra digits of the coin amount
                this.temp = 0;
                this.number = this.coins[0];
                while (true) {
                    this.number /= 10;
                    if (this.number <= 0) {
                        break;
                    }
                    this.temp++;
                }
                // Right-aligns the amount at x 112. An amount of 1234 has three extra digits, so
                // it starts three digit widths further left. Zero or a negative amount counts
                // none.
                drawText(String.valueOf(this.coins[0]), 112 - charWidth * this.temp, 2, 20);
                drawBuildTab();
                return;
            case 2:
                drawUnitsPanel();
                return;
            case 3:
                drawBuildingsPanel();
                break;
            default:
                break;
        }
    }

    public void drawYieldPips(int x, int y) {
        // Attacks
        int attacksLeft = this.tileFood;
        // Food
        int foodLeft = this.adjacentCount;
        // Moves
        int movesLeft = this.tileTrade;
        int total = attacksLeft + foodLeft + movesLeft;
        this.span = 0;
        if (total < 3) {
            this.span = total;
        } else {
            // Pips per row. Up to two pips share one row; more are split over two rows, and the
            // first row takes the odd one. Five pips give rows of three and two.
            this.span = total / 2 + total % 2;
        }
        // The horizontal step between pips starts at 7 pixels and shrinks as a row gets wider. For
        // span 3: 21/16 = 1 and 21%16/5 = 1, so the step is 7 - 3 = 4. Span 4 gives a step of 3.
        this.work = 7;
        this.shift = 0;
        if (this.span * 7 / 16 > 0) {
            this.work -= this.span * 7 / 16 + this.span * 7 % 16 / 5 + 1;
        }
        // With no pips the loop never runs, so k % span never divides by zero. Attack pips come
        // first, then food, then moves.
        for (int k = 0; k < total; k++) {
            // If there are two rows of pips
            if (this.span <= k) {
                this.shift = 8;
            }
            if (attacksLeft > 0) {
                drawClippedImage(this.barSheet, x + k % this.span * this.work, y + this.shift, spriteRects[24][0], spriteRects[24][1], spriteRects[24][2], spriteRects[24][3]);
                attacksLeft--;
            } else if (foodLeft > 0) {
                drawClippedImage(this.barSheet, x + k % this.span * this.work, y + this.shift, spriteRects[25][0], spriteRects[25][1], spriteRects[25][2], spriteRects[25][3]);
                foodLeft--;
            } else if (movesLeft > 0) {
                drawClippedImage(this.barSheet, x + k % this.span * this.work, y + this.shift, spriteRects[26][0], spriteRects[26][1], spriteRects[26][2], spriteRects[26][3]);
                movesLeft--;
            }
        }
    }

    public void drawTownTilesTab() {
        this.drawY = 15;
        this.title = this.townNames[this.towns[selectedIndex].nameGroup][this.towns[selectedIndex].nameIndex];
        if (this.towns[selectedIndex].number > 0) {
            // A level above 0 is shown one higher, so level 1 appears as 2.
            this.title = new StringBuffer().append(this.title).append(this.towns[selectedIndex].number + 1).toString();
        }
        this.graphics.setColor(58, 2, 9);
        this.graphics.fillRect(2, this.drawY, 114, lineHeight + 4);
        this.graphics.setColor(26, 1, 4);
        this.graphics.drawRect(2, this.drawY, 113, lineHeight + 3);
        drawClippedImage(this.arrowSheet, 4, this.drawY + (lineHeight - 2) / 2, 21, 8, 6, 6);
        drawClippedImage(this.arrowSheet, 108, this.drawY + (lineHeight - 2) / 2, 21, 8, 6, 6);
        this.textColor = 16777215;
        drawText(this.title, 64 - (128 - this.font.stringWidth(this.title)) / 2 + 13, this.drawY + lineHeight / 2 + 3, 3);
        this.graphics.setColor(0);
        this.drawY += 16;
        this.graphics.drawRect(2, this.drawY, 115, 80);
        this.graphics.drawRect(83, this.drawY, 34, 80);
        this.graphics.setColor(40, 0, 3);
        this.graphics.fillRect(84, this.drawY + 1, 33, 79);
        this.drawY++;
        this.drawY--;
        this.temp = wrapX(this.cursorX - 2 - this.scrollX);
        // Draws the 5x5 window of 16-pixel cells around the cursor, with the column wrapped by
        // wrapX.
        drawMapWindow(this.temp * 16 - 3, (this.cursorY - 2 - this.scrollY) * 16 - this.drawY, 5, 5);
        drawClippedImage(this.markSheet, 35, this.drawY + 32, markRects[0][0], markRects[0][1], markRects[0][2], markRects[0][3]);
        this.graphics.setColor(16711680);
        // mark the claimed cells around the cursor
        this.loopX = 0;
        while (this.loopX < 5) {
            this.loopY = 0;
            while (this.loopY < 5) {
                if (hasTileFlag(256, this.cursorX - 2 + this.loopX, this.cursorY - 2 + this.loopY)) {
                    // drawYieldPips reads the counts left by computeTileYield, so this call must
                    // come first.
                    computeTileYield(this.loopX + this.cursorX - 2, this.loopY + this.cursorY - 2, selectedIndex);
                    // Cells claimed by the selected unit show their yield. Cells claimed by any
                    // other owner get an outline in the red set above.
                    if (tileTown(this.loopX + this.cursorX - 2, this.loopY + this.cursorY - 2) == selectedIndex) {
                        drawYieldPips(3 + this.loopX * 16, this.drawY + this.loopY * 16);
                    } else {
                        this.graphics.drawRect(4 + this.loopX * 16, this.drawY + this.loopY * 16 + 1, 14, 14);
                    }
                }
                this.loopY++;
            }
            this.loopX++;
        }
        this.loopX = 0;
        while (this.loopX < 2) {
            this.loopY = 0;
            while (this.loopY < 2) {
                drawClippedImage(this.barSheet, 3 + this.loopX * 64, this.drawY + this.loopY * 64, spriteRects[15][0], spriteRects[15][1], spriteRects[15][2], spriteRects[15][3]);
                this.loopY++;
            }
            this.loopX++;
        }
        this.temp = computeFoodBoxSize(selectedIndex);
        this.work = this.towns[selectedIndex].foodStock;
        this.shift = 0;
        // Population beyond half the capacity spills into the second bar. With capacity 10 and
        // population 7, the first bar shows 5 and the second shows 2. The second bar is capped at
        // half the capacity.
        if (this.temp / 2 < this.work) {
            this.shift = this.work - this.temp / 2;
        }
        this.loopX = 0;
        while (this.loopX < 2) {
            drawClippedImage(this.barSheet, 86, this.drawY + (13 + 5 * this.loopX) * 1, spriteRects[16][0], spriteRects[16][1], spriteRects[16][2], spriteRects[16][3]);
            this.loopX++;
        }
        drawProgressBar(this.temp / 2, this.work - this.shift, 95, this.drawY + 14, 20, 2);
        drawProgressBar(this.temp / 2, Math.min(this.temp / 2, this.shift), 95, this.drawY + 19, 20, 2);
        if (this.languageIndex == 0) {
            drawClippedImage(this.barSheet, 84, this.drawY, spriteRects[22][0], spriteRects[22][1], spriteRects[22][2], spriteRects[22][3]);
            drawClippedImage(this.barSheet, 84, this.drawY + 24, spriteRects[23][0], spriteRects[23][1], spriteRects[23][2], spriteRects[23][3]);
        } else {
            // Translated stat labels take one 11-pixel row per language and sit 19 pixels further
            // left than in barSheet.
            drawClippedImage(this.statLabelSheet, 84, this.drawY, spriteRects[22][0] - 19, (this.languageIndex - 1) * 11, spriteRects[22][2], spriteRects[22][3]);
            drawClippedImage(this.statLabelSheet, 84, this.drawY + 24, spriteRects[23][0] - 19, (this.languageIndex - 1) * 11, spriteRects[23][2], spriteRects[23][3]);
        }
        this.loopX = 0;
        while (this.loopX < 3) {
            drawClippedImage(this.barSheet, 90, this.drawY + 36 + this.loopX * 7, spriteRects[16 + this.loopX][0], spriteRects[16 + this.loopX][1], spriteRects[16 + this.loopX][2], spriteRects[16 + this.loopX][3]);
            drawClippedImage(this.barSheet, 90, this.drawY + 57 + this.loopX * 7, spriteRects[19 + this.loopX][0], spriteRects[19 + this.loopX][1], spriteRects[19 + this.loopX][2], spriteRects[19 + this.loopX][3]);
            this.loopX++;
        }
        drawNumber(this.towns[selectedIndex].food, 110, this.drawY + 37, 1);
        drawNumber(this.towns[selectedIndex].shields, 110, this.drawY + 44, 1);
        drawNumber(this.towns[selectedIndex].trade, 110, this.drawY + 51, 1);
        drawNumber(this.luxury, 110, this.drawY + 58, 1);
        drawNumber(this.tax, 110, this.drawY + 65, 1);
        drawNumber(this.science, 110, this.drawY + 72, 1);
        this.drawY += 82;
        // Each slot is drawn as a dark outline, then a light outline one pixel smaller, then a
        // fill shifted one pixel right and down. Together these leave a two-tone edge.
        this.graphics.setColor(0);
        this.loopX = 0;
        while (this.loopX < 3) {
            this.graphics.drawRect(7 + this.loopX * 17, this.drawY, 14, 16);
            this.graphics.drawRect(64 + this.loopX * 17, this.drawY, 14, 16);
            this.loopX++;
        }
        this.graphics.setColor(244, 193, 136);
        this.loopX = 0;
        while (this.loopX < 3) {
            this.graphics.drawRect(7 + this.loopX * 17, this.drawY, 13, 15);
            this.graphics.drawRect(64 + this.loopX * 17, this.drawY, 13, 15);
            this.loopX++;
        }
        this.graphics.setColor(180, 106, 41);
        this.loopX = 0;
        while (this.loopX < 3) {
            this.graphics.fillRect(8 + this.loopX * 17, this.drawY + 1, 13, 15);
            this.graphics.fillRect(65 + this.loopX * 17, this.drawY + 1, 13, 15);
            this.loopX++;
        }
        this.loopX = 0;
        while (this.loopX < 3) {
            // Icon height is clipped to 8 pixels so the icon fits inside the slot.
            drawClippedImage(this.barSheet, 11 + this.loopX * 17, this.drawY + 1, spriteRects[11 + this.loopX][0], spriteRects[11 + this.loopX][1], spriteRects[11 + this.loopX][2], 8);
            drawClippedImage(this.barSheet, 68 + this.loopX * 17, this.drawY + 1, spriteRects[8 + this.loopX][0], spriteRects[8 + this.loopX][1], spriteRects[8 + this.loopX][2], 8);
            this.loopX++;
        }
        drawHappinessRow(this.drawY);
        if (this.fadeMode == 2) {
            this.graphics.setColor(16711680);
            // Focus mode 2 rings the selected slot of the right-hand row. Mode 1 outlines a map
            // cell instead.
            this.graphics.drawRoundRect(63 + this.cellX * 17, this.drawY - 2, 14, 18, 7, 5);
            return;
        }
        if (this.fadeMode == 1) {
            this.graphics.setColor(16777215);
            // 31 is the top of the map window (15 + 16), so the outline lands on the selected
            // 16-pixel cell.
            this.graphics.drawRect(3 + this.cellX * 16, 31 + this.cellY * 16, 16, 16);
        }
    }

    /**
     * Chooses a free cell for the unit to claim. It looks at the 20 cells of the unit's 5x5 area,
     * leaving out the corners and the unit's own cell. Units of kind 0 may only take cells
     * carrying flag 512.
     */
    public int findPlacement(int townIndex) {
        int bestAttacks = 0;
        int bestFood = 0;
        int bestMoves = 0;
        int best = -127;
        int left = wrapX(this.towns[townIndex].posX - 2);
        int top = this.towns[townIndex].posY - 2;
        for (int dx = 0; dx < 5; dx++) {
            // left comes from wrapX, and the modulo wraps columns that run past the right edge.
            // Rows do not wrap; they are bounds-checked below.
            int column = (left + dx) % this.mapWidth;
            for (int dy = 0; dy < 5; dy++) {
                // free cells of the 5x5 area, without its corners and centre
                if ((dx != 0 && dx != 4 || dy != 0 && dy != 4) && (dx != 2 || dy != 2) && top + dy >= 0 && top + dy < this.mapHeight
                        && (this.towns[townIndex].owner != 0 || hasTileFlag(512, column, top + dy)) && !hasTileFlag(256, column, top + dy) && tileTown(column, top + dy) == -128) {
                    computeTileYield(column, top + dy, townIndex);
                    // Picks the highest attack count, breaking ties on food and then on moves. The
                    // comparisons are strict, so among equal cells the first in scan order wins. A
                    // cell yielding nothing never beats the starting zeros.
                    if (bestAttacks < this.tileFood || bestAttacks == this.tileFood && bestFood < this.adjacentCount || bestAttacks == this.tileFood && bestFood == this.adjacentCount && bestMoves < this.tileTrade) {
                        best = dx + dy * 5;
                        bestAttacks = this.tileFood;
                        bestFood = this.adjacentCount;
                        bestMoves = this.tileTrade;
                    }
                }
            }
        }
        // Returns the offset into the 5x5 area as dx + dy * 5 (0 to 24); the cell is recovered
        // with % 5 and / 5. Returns -127 when no cell qualifies.
        return best;
    }

    /**
     * Counterpart of findPlacement. Among the cells this unit already claims, it returns the one
     * with the lowest attack, food and move yield, in that order of priority. It uses the same
     * 0-to-24 encoding, or -127 if there is no such cell.
     */
    public int findRemovalCell(int townIndex) {
        // Because the start is 10, a cell is only chosen if its yield compares below (10, 10, 10).
        int worstAttacks = 10;
        int worstFood = 10;
        int worstMoves = 10;
        int worst = -127;
        int left = wrapX(this.towns[townIndex].posX - 2);
        int top = this.towns[townIndex].posY - 2;
        for (int dx = 0; dx < 5; dx++) {
            int column = (left + dx) % this.mapWidth;
            for (int dy = 0; dy < 5; dy++) {
                // cells claimed by this unit, without the corners and centre
                if ((dx != 0 && dx != 4 || dy != 0 && dy != 4) && (dx != 2 || dy != 2) && top + dy >= 0 && top + dy < this.mapHeight
                        && hasTileFlag(256, column, top + dy) && tileTown(column, top + dy) == townIndex) {
                    computeTileYield(column, top + dy, townIndex);
                    // The comparison is strict, so the first of several equal cells in scan order
                    // is kept.
                    if (worstAttacks > this.tileFood || worstAttacks == this.tileFood && worstFood > this.adjacentCount || worstAttacks == this.tileFood && worstFood == this.adjacentCount && worstMoves > this.tileTrade) {
                        worst = dx + dy * 5;
                        worstAttacks = this.tileFood;
                        worstFood = this.adjacentCount;
                        worstMoves = this.tileTrade;
                    }
                }
            }
        }
        return worst;
    }

    public void drawFramedBox(int x, int y, int width, int height, int color) {
        // The frame adds 18 pixels to the requested height, and the dark body fills height - 16
        // rows from y + 8. The build list asks for 70, giving 88 rows with a 72-row body.
        height += 18;
        int centerX = x + width / 2;
        int bottom = y + height;
        this.graphics.setColor(184, 121, 53);
        this.graphics.fillRoundRect(x + 1, y + 2, width - 2, height - 4, 7, 5);
        this.graphics.setColor(232, 200, 113);
        this.graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        this.graphics.setColor(color);
        this.graphics.drawRoundRect(x, y, width - 1, height - 1, 7, 5);
        this.graphics.drawLine(x + 1, y + 7, x + width - 1, y + 7);
        this.graphics.drawLine(x + 1, bottom - 8, x + width - 1, bottom - 8);
        for (int k = 0; k < 2; k++) {
            this.graphics.drawLine(centerX - 10 + k, y + 6, centerX - 5 + k, y + 1);
            this.graphics.drawLine(centerX + 9 + k, y + 6, centerX + 4 + k, y + 1);
            this.graphics.drawLine(centerX - 10 + k, bottom - 7, centerX - 5 + k, bottom - 2);
            this.graphics.drawLine(centerX + 9 + k, bottom - 7, centerX + 4 + k, bottom - 2);
        }
        this.graphics.setColor(57, 3, 1);
        this.graphics.fillRect(x + 1, y + 8, width - 2, height - 16);
        for (int k = 0; k < 3; k++) {
            this.graphics.drawLine(centerX - 9 + k, y + 7, centerX - 3 + k, y + 1);
            this.graphics.drawLine(centerX + 7 + k, y + 7, centerX + 1 + k, y + 1);
            this.graphics.drawLine(centerX - 9 + k, bottom - 8, centerX - 3 + k, bottom - 2);
            this.graphics.drawLine(centerX + 7 + k, bottom - 8, centerX + 1 + k, bottom - 2);
        }
        centerX -= 6;
        // The 13-pixel arrow ornament is centred by starting 6 pixels left of the middle.
        drawClippedImage(this.arrowImage, centerX, y, 37, 0, 13, 8);
        drawClippedImage(this.arrowImage, centerX, bottom - 8, 37, 9, 13, 8);
    }

    public void drawBuildTab() {
        this.listTop = 0;
        // -127 marks no selection, in which case nothing is drawn.
        if (selectedIndex != -127) {
            // The unit's kind selects the row used in buildable, buildableImprovements and the three count
            // tables.
            this.loopY = this.towns[selectedIndex].owner;
            drawFramedBox(3, 15, 114, 70, 9788962);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(33, 106, 73, 5);
            this.graphics.setColor(60, 0, 10);
            this.graphics.drawRoundRect(32, 105, 74, 6, 3, 3);
            this.graphics.setColor(60, 0, 10);
            this.graphics.fillRoundRect(3, 105, 20, 20, 7, 5);
            this.graphics.fillRoundRect(24, 113, 94, 13, 7, 5);
            // Scrolls so the cursor stays in the bottom visible row. Four visible rows and cursor
            // 6 give a top of 3.
            if (this.productionCursor >= this.itemTotal) {
                this.listTop = this.productionCursor + 1 - this.itemTotal;
            }
            // span counts entries within the current section, and shift names the section: 0 for
            // units, 1 for improvements, 2 for wonders. loopX is the overall entry index.
            this.span = 0;
            this.shift = 0;
            this.loopX = 0;
            this.number = 0;
            // the list holds units, then improvements, then wonders
            while (true) {
                if (this.loopX < this.listTop) {
                    // skip the entries scrolled above the list
                    this.loopX++;
                    this.span++;
                    if (this.shift == 0 && this.span >= this.candidateCounts[this.loopY]) {
                        this.span = 0;
                        this.shift++;
                        continue;
                    }
                    if (this.shift == 1 && (this.lastChoice[this.loopY] == 0 || this.span >= this.lastChoice[this.loopY])) {
                        this.span = 0;
                        this.shift++;
                    }
                    continue;
                }
                this.work = 0 + (this.loopX - this.listTop) * (lineHeight + 2);
                if (this.loopX == this.productionCursor) {
                    this.graphics.setColor(104, 122, 0);
                    this.graphics.fillRoundRect(10, this.work + 24, 104, lineHeight + 2, 7, 5);
                }
                if (productionIndex == this.loopX) {
                    drawClippedImage(this.barSheet, 4, this.work + 28, spriteRects[17][0], spriteRects[17][1], spriteRects[17][2], spriteRects[17][3]);
                }
                if (this.shift == 0) {
                    if (this.buildable[this.loopY][this.loopX] != -128) {
                        this.temp = this.buildable[this.loopY][this.loopX];
                        drawText(new StringBuffer().append(this.unitTypeNames[this.temp]).append("(").append(this.unitStats[this.temp][0]).append("/").append(this.unitStats[this.temp][1])
                                .append("/").append(this.unitStats[this.temp][2]).append(")").toString(), 13, this.work + 27, 0);
                        this.span++;
                        this.loopX++;
                    }
                    if (this.span >= this.candidateCounts[this.loopY]) {
                        this.span = 0;
                        this.shift++;
                    }
                } else if (this.shift == 1) {
                    if (this.lastChoice[this.loopY] == 0) {
                        this.span = 0;
                        this.shift++;
                        continue;
                    }
                    // Improvements and wonders share buildableImprovements and are indexed after the unit entries.
                    this.temp = this.loopX - this.candidateCounts[this.loopY];
                    if (this.buildableImprovements[this.loopY][this.temp] != -128) {
                        drawText(this.improvementNames[this.buildableImprovements[this.loopY][this.temp]], 13, this.work + 27, 0);
                        this.span++;
                        this.loopX++;
                    }
                    if (this.span >= this.lastChoice[this.loopY]) {
                        this.span = 0;
                        this.shift++;
                    }
                } else if (this.shift == 2) {
                    this.temp = this.loopX - this.candidateCounts[this.loopY];
                    if (this.buildableImprovements[this.loopY][this.temp] != -128) {
                        // -127 is a placeholder entry, shown as the text in parentheses.
                        if (this.buildableImprovements[this.loopY][this.temp] == -127) {
                            drawText(new StringBuffer().append("(").append(this.texts[78]).append(")").toString(), 13, this.work + 27, 0);
                        } else {
                            // Spell names are cut to their first ten characters to fit the row.
                            drawText(this.wonderNames[this.buildableImprovements[this.loopY][this.temp]].length() > 10 ? this.wonderNames[this.buildableImprovements[this.loopY][this.temp]].substring(0, 10) : this.wonderNames[this.buildableImprovements[this.loopY][this.temp]], 13, this.work + 27,
                                    0);
                        }
                        this.span++;
                        this.loopX++;
                    }
                    if (this.span >= this.extraCounts[this.loopY]) {
                        break;
                    }
                }
                // Stops once the entry index passes the last visible row.
                if (this.loopX > this.itemTotal - 1 + this.listTop) {
                    break;
                }
            }
            this.temp = 0;
            switch (this.towns[selectedIndex].productionKind) {
                case 0:
                    // Unit pictures sit five to a row in 21-pixel cells of unitSheet.
                    drawClippedImage(this.unitSheet, 3, 105, this.towns[selectedIndex].production % 5 * 21, this.towns[selectedIndex].production / 5 * 21, 20, 20);
                    drawText(this.unitTypeNames[this.towns[selectedIndex].production], 73, 122, 3);
                    // The cost read here is scaled by ten for units and improvements, and by a
                    // hundred for wonders.
                    this.temp = this.unitStats[this.towns[selectedIndex].production][3] * 10;
                    break;
                case 1:
                    this.shift = this.towns[selectedIndex].production;
                    // Icons sit six to a row in 16x9 cells. Spell icons follow the first 13 item
                    // icons in the same sheet.
                    drawClippedImage(this.iconSheet, 5, 110, this.shift % 6 * 16, this.shift / 6 * 9, 16, 9);
                    drawText(this.improvementNames[this.towns[selectedIndex].production], 73, 122, 3);
                    this.temp = this.improvementRules[this.towns[selectedIndex].production][1] * 10;
                    break;
                case 2:
                    // -127 means nothing is being produced, so the progress bar below is skipped
                    // too.
                    if (this.towns[selectedIndex].production == -127) {
                        drawText(this.texts[78], 73, 122, 3);
                        break;
                    }
                    this.shift = 13 + this.towns[selectedIndex].production;
                    drawClippedImage(this.iconSheet, 5, 110, this.shift % 6 * 16, this.shift / 6 * 9, 16, 9);
                    drawText(this.wonderNames[this.towns[selectedIndex].production].length() > 10 ? this.wonderNames[this.towns[selectedIndex].production].substring(0, 10) : this.wonderNames[this.towns[selectedIndex].production], 70, 122, 3);
                    this.temp = this.wonderStats[this.towns[selectedIndex].production][1] * 100;
                    break;
                default:
                    break;
            }
            // progress bar of the current production
            if (this.towns[selectedIndex].production != -127) {
                if (this.loopY != 0) {
                    // For any kind other than 0, the cost is divided by ten and multiplied by the
                    // current level's value at index 4.
                    this.temp = this.temp / 10 * this.difficultyTable[this.levelIndex][4];
                }
                // Progress above the cost raises the cost to match, so the bar stops at full
                // width.
                if (this.temp < this.towns[selectedIndex].progress) {
                    this.temp = this.towns[selectedIndex].progress;
                }
                this.shift = 0;
                // Fixed point with 1024 as one. The cost becomes cost per pixel of the 72-pixel
                // bar, and progress divided by that gives the filled width. A cost of 360 and
                // progress of 180 give 5120, then 36 pixels, which is half the bar.
                this.temp = this.temp * 1024 / 72;
                // A zero cost leaves the bar empty instead of dividing by zero.
                if (this.temp != 0) {
                    this.shift = this.towns[selectedIndex].progress * 1024 / this.temp;
                }
                this.loopX = 0;
                while (this.loopX < 5) {
                    this.graphics.setColor(this.barColors[this.loopX]);
                    // Five one-pixel lines in the barColors shades fill the white 73x5 track drawn
                    // at 33,106.
                    this.graphics.drawLine(33, 106 + this.loopX * 1, 33 + this.shift, 106 + this.loopX * 1);
                    this.loopX++;
                }
            }
            return;
        }
    }

    /**
     * Applies one map event at the event's own cell. Types not listed here change nothing.
     */
    public void completeUnitOrder(int eventIndex) {
        switch (this.units[eventIndex].order) {
            case 1:
                {
                    int matched = 0;
                    this.work = terrainAt((int) this.units[eventIndex].tileX, (int) this.units[eventIndex].tileY);
                    for (int k = 0; k < 10; k++) {
                        // Only every fifth row of the trigger table is checked: rows 0 to 45 here,
                        // and rows 0 to 25 of mineShieldBonus below.
                        if (this.irrigationFoodBonus[k * 5][0] == this.work) {
                            matched = 1;
                            break;
                        }
                    }
                    // A trigger tile sets flag 2 and clears flag 1024. Type 2 does the reverse.
                    if (matched != 0) {
                        if (hasTileFlag(1024, this.units[eventIndex].tileX, this.units[eventIndex].tileY)) {
                            clearTileFlag(1024, this.units[eventIndex].tileX, this.units[eventIndex].tileY);
                        }
                        setTileFlag(2, (int) this.units[eventIndex].tileX, (int) this.units[eventIndex].tileY);
                        return;
                    }
                    // Otherwise the tile is rewritten through the first matching pair in the
                    // conversion table. With no match, the event changes nothing.
                    int converted = 0;
                    for (int k = 0; k < 6; k++) {
                        if (this.irrigationConversions[k][0] == this.work) {
                            this.work = this.irrigationConversions[k][1];
                            converted = 1;
                            break;
                        }
                    }
                    if (converted != 0) {
                        // The conversion gives an index into headerData, not a tile value.
                        this.terrainMap[this.units[eventIndex].tileX][this.units[eventIndex].tileY] = this.headerData[this.work];
                        return;
                    }
                    break;
                }
            case 2:
                {
                    int matched = 0;
                    this.work = terrainAt((int) this.units[eventIndex].tileX, (int) this.units[eventIndex].tileY);
                    for (int k = 0; k < 6; k++) {
                        if (this.mineShieldBonus[k * 5][0] == this.work) {
                            matched = 1;
                            break;
                        }
                    }
                    if (matched != 0) {
                        if (hasTileFlag(2, this.units[eventIndex].tileX, this.units[eventIndex].tileY)) {
                            clearTileFlag(2, this.units[eventIndex].tileX, this.units[eventIndex].tileY);
                        }
                        setTileFlag(1024, (int) this.units[eventIndex].tileX, (int) this.units[eventIndex].tileY);
                        return;
                    }
                    int converted = 0;
                    for (int k = 0; k < 8; k++) {
                        if (this.mineConversions[k][0] == this.work) {
                            this.work = this.mineConversions[k][1];
                            converted = 1;
                            break;
                        }
                    }
                    if (converted != 0) {
                        this.terrainMap[this.units[eventIndex].tileX][this.units[eventIndex].tileY] = this.headerData[this.work];
                        return;
                    }
                    break;
                }
            case 3:
                setTileFlag(16, (int) this.units[eventIndex].tileX, (int) this.units[eventIndex].tileY);
                return;
            case 4:
                setTileFlag(4, (int) this.units[eventIndex].tileX, (int) this.units[eventIndex].tileY);
                return;
            case 7:
                setTileFlag(8, (int) this.units[eventIndex].tileX, (int) this.units[eventIndex].tileY);
                return;
            case 10:
                // With flag 32 set, the unit found at the cell takes the hit instead of a flag
                // being cleared.
                if (hasTileFlag(32, this.units[eventIndex].tileX, this.units[eventIndex].tileY)) {
                    this.temp = townAt(this.units[eventIndex].tileX, this.units[eventIndex].tileY);
                    // Below 22 health, each hit also shrinks the unit. It gives up its weakest
                    // claimed cell; if it has none, it loses one point of walk, fly or swim range,
                    // tried in that order.
                    if (this.towns[this.temp].size < 22) {
                        this.work = findRemovalCell(this.temp);
                        if (this.work == -127) {
                            if (this.towns[this.temp].scientists > 0) {
                                this.towns[this.temp].scientists--;
                            } else if (this.towns[this.temp].taxCollectors > 0) {
                                this.towns[this.temp].taxCollectors--;
                            } else if (this.towns[this.temp].entertainers > 0) {
                                this.towns[this.temp].entertainers--;
                            }
                        } else {
                            // release the weakest claimed cell
                            this.towns[this.temp].workedTiles--;
                            clearTileFlag(256, (this.towns[this.temp].posX - 2 + this.work % 5) % this.mapWidth, this.towns[this.temp].posY - 2 + this.work / 5);
                            tileTown((short) -128, (this.towns[this.temp].posX - 2 + this.work % 5) % this.mapWidth, this.towns[this.temp].posY - 2 + this.work / 5);
                        }
                    }
                    // Health drops on every hit. At zero or below the unit is removed and nothing
                    // else runs.
                    this.towns[this.temp].size--;
                    if (this.towns[this.temp].size < 1) {
                        removeTown(this.temp);
                        return;
                    }
                    break;
                }
                // Without flag 32, each event clears only one flag, tried in the order 2, 1024, 8,
                // 4, 16.
                if (hasTileFlag(2, this.units[eventIndex].tileX, this.units[eventIndex].tileY)) {
                    clearTileFlag(2, this.units[eventIndex].tileX, this.units[eventIndex].tileY);
                    return;
                }
                if (hasTileFlag(1024, this.units[eventIndex].tileX, this.units[eventIndex].tileY)) {
                    clearTileFlag(1024, this.units[eventIndex].tileX, this.units[eventIndex].tileY);
                    return;
                }
                if (hasTileFlag(8, this.units[eventIndex].tileX, this.units[eventIndex].tileY)) {
                    clearTileFlag(8, this.units[eventIndex].tileX, this.units[eventIndex].tileY);
                    return;
                }
                if (hasTileFlag(4, this.units[eventIndex].tileX, this.units[eventIndex].tileY)) {
                    clearTileFlag(4, this.units[eventIndex].tileX, this.units[eventIndex].tileY);
                    return;
                }
                if (hasTileFlag(16, this.units[eventIndex].tileX, this.units[eventIndex].tileY)) {
                    clearTileFlag(16, this.units[eventIndex].tileX, this.units[eventIndex].tileY);
                }
                break;
            default:
                break;
        }
    }

	// Draws the units standing on the cursor tile and the units supported by the selected city.
	public void drawUnitsPanel() {
		tempValue = font.stringWidth(texts[48]) + 2;
		auxValue = font.stringWidth(texts[49]) + 2;
		graphics.setColor(159, 187, 0);
		graphics.drawRect(4, 16, tempValue - 1, 6);
		graphics.drawRect(4, 73, auxValue - 1, 6);
		graphics.setColor(65, 76, 1);
		graphics.drawRect(4, 0 + (8 + lineHeight) * 1, tempValue - 1, 6);
		graphics.drawRect(4, 6 + (59 + lineHeight) * 1, auxValue - 1, 6);
		graphics.setColor(104, 122, 0);
		graphics.fillRoundRect(4, 17, tempValue, lineHeight, 7, 5);
		graphics.fillRoundRect(4, 74, auxValue, lineHeight, 7, 5);
		graphics.setColor(98, 50, 1);
		graphics.drawRoundRect(3, 15, tempValue + 1, lineHeight + 1, 7, 5);
		graphics.drawRoundRect(3, 15 + lineHeight, 113, 43, 7, 5);
		graphics.drawRoundRect(3, 72, auxValue + 1, lineHeight + 1, 7, 5);
		graphics.drawRoundRect(3, 72 + lineHeight, 113, 43, 7, 5);
		graphics.setColor(57, 3, 1);
		graphics.fillRoundRect(4, 16 + lineHeight, 112, 43, 7, 5);
		graphics.fillRoundRect(4, 73 + lineHeight, 112, 43, 7, 5);
		drawText(texts[48], 5, 17, 20);
		drawText(texts[49], 5, 74, 20);
		tileUnitCount = collectUnitsAt(cursorX, cursorY);
		loopIndex2 = 0;
		while (loopIndex2 < tileUnitCount) {
			// Tile units are drawn five per row in 21-pixel cells.
			if (loopIndex2 < 5) {
				rowIndex = 0;
			} else {
				rowIndex = 1;
			}
			// The icon sheet has 5 icons per row in 21-pixel cells. Example: icon 7 is read from
			// (42, 21).
			tempValue = units[tileUnits[loopIndex2]].type;
			drawClippedImage(unitSheet, 2 + 21 * (loopIndex2 - rowIndex * 5), 15 + 21 * rowIndex + lineHeight, tempValue % 5 * 21,
					tempValue / 5 * 21, 20, 20);
			drawUnitIcon(tileUnits[loopIndex2], 12 + 21 * (loopIndex2 - rowIndex * 5), 29 + 21 * rowIndex + lineHeight);
			loopIndex2++;
		}
		loopIndex2 = 0;
		while (loopIndex2 < 2) {
			innerIndex2 = 0;
			while (innerIndex2 < 5) {
				tempValue = towns[selectedIndex].supportedUnits[loopIndex2 * 5 + innerIndex2];
				// -127 marks an empty supported-unit slot.
				if (tempValue != -127) {
					drawClippedImage(unitSheet, 2 + 21 * innerIndex2, 74 + loopIndex2 * 21 * 1 + lineHeight,
							units[tempValue].type % 5 * 21, units[tempValue].type / 5 * 21, 20, 20);
				}
				innerIndex2++;
			}
			loopIndex2++;
		}
	}

	// Draws the scrollable list of the selected city's improvements, followed by its wonders.
	public void drawBuildingsPanel() {
		work2 = 0;
		offset = 0;
		buildingRowHeight = Math.max(11, lineHeight + 2);
		drawFramedBox(3, 15, 114, 92, 9788962);
		// When the selection is below the visible area, the list scrolls so the selected row is
		// the last row shown. Example: 7 visible rows with row 9 selected shows rows 3..9.
		if (fadeMode >= this.visibleRows) {
			offset = fadeMode + 1 - this.visibleRows;
		}
		loopIndex2 = 0;
		while (loopIndex2 < 13) {
			if (towns[selectedIndex].improvements[loopIndex2]) {
				if (work2 < offset) {
					work2++;
				} else {
					tempValue = (work2 - offset) * buildingRowHeight;
					if (work2 == fadeMode) {
						graphics.setColor(157, 184, 3);
						graphics.drawRoundRect(5, 25 + tempValue, 109, 4, 7, 5);
						graphics.setColor(64, 75, 4);
						graphics.drawRoundRect(5, 24 + tempValue + lineHeight, 109, 4, 7, 5);
						graphics.setColor(106, 123, 3);
						graphics.fillRoundRect(5, 26 + tempValue, 110, Math.max(11, lineHeight + 2), 7, 5);
					}
					rowIndex = improvementRules[loopIndex2][2];
					// up to three coins are drawn one by one, more as one coin with a count
					if (rowIndex < 4) {
						innerIndex2 = 0;
						while (innerIndex2 < rowIndex) {
							drawClippedImage(barSheet, 98 + innerIndex2 * 5, 26 + tempValue + (buildingRowHeight - spriteRects[20][3]) / 2,
									spriteRects[20][0], spriteRects[20][1], spriteRects[20][2], spriteRects[20][3]);
							innerIndex2++;
						}
					} else {
						drawClippedImage(barSheet, 98, 26 + tempValue + (buildingRowHeight - spriteRects[20][3]) / 2, spriteRects[20][0],
								spriteRects[20][1], spriteRects[20][2], spriteRects[20][3]);
						drawText("*", 103 + font.stringWidth("*") / 2, 26 + tempValue + buildingRowHeight / 2, 3);
						drawNumber(rowIndex, 105 + font.stringWidth("*"), 26 + tempValue + (buildingRowHeight - 5) / 2, 1);
					}
					drawClippedImage(iconSheet, 7, 26 + tempValue + (buildingRowHeight - 9) / 2, loopIndex2 % 6 * 16,
							loopIndex2 / 6 * 9, 16, 9);
					drawText(improvementNames[loopIndex2], 24 + font.stringWidth(improvementNames[loopIndex2]) / 2,
							27 + tempValue + buildingRowHeight / 2, 3);
					work2++;
					if (work2 - offset >= this.visibleRows) {
						break;
					}
				}
			}
			loopIndex2++;
		}
		if (wonderCount > 0 && work2 - offset < this.visibleRows) {
			loopIndex2 = 0;
			while (loopIndex2 < 14) {
				if (hasWonder(selectedIndex, loopIndex2, true)) {
					if (work2 < offset) {
						work2++;
					} else {
						tempValue = (work2 - offset) * buildingRowHeight;
						if (work2 == fadeMode) {
							graphics.setColor(157, 184, 3);
							graphics.drawRoundRect(5, 25 + tempValue, 109, 4, 7, 5);
							graphics.setColor(64, 75, 4);
							graphics.drawRoundRect(5, 24 + tempValue + lineHeight, 109, 4, 7, 5);
							graphics.setColor(106, 123, 3);
							graphics.fillRoundRect(5, 26 + tempValue, 110, Math.max(11, lineHeight + 2), 7, 5);
						}
						// Wonder icons follow the 13 improvement icons on the same sheet, 6 per
						// row, each 16x9.
						auxValue = 13 + loopIndex2;
						drawClippedImage(iconSheet, 7, 26 + tempValue + (buildingRowHeight - 9) / 2, auxValue % 6 * 16,
								auxValue / 6 * 9, 16, 9);
						String name;
						// Names are cut to 10 characters to fit the row.
						if (wonderNames[loopIndex2].length() > 10) {
							name = wonderNames[loopIndex2].substring(0, 10);
						} else {
							name = wonderNames[loopIndex2];
						}
						drawText(name, 24 + font.stringWidth(name) / 2, 27 + tempValue + buildingRowHeight / 2, 3);
						work2++;
						if (work2 - offset >= this.visibleRows) {
							return;
						}
					}
				}
				loopIndex2++;
			}
		}
	}

	public int findOrderIndex(int list, int value) {
		searchIndex = 0;
		if (list == 0) {
			// The value must be present in the row, or the search runs past the end of the array.
			while (value != buildable[0][searchIndex]) {
				searchIndex++;
			}
			return searchIndex;
		}
		// Wonders follow the improvements in the same row, so their search starts after them.
		if (list == 2) {
			searchIndex = lastChoice[0];
		}
		while (value != buildableImprovements[0][searchIndex]) {
			searchIndex++;
		}
		// Secondary positions follow the primary ones, so both lists share one index range.
		return searchIndex + candidateCounts[0];
	}

	public void drawBackground() {
		tempValue = 128 / spriteRects[0][2];
		auxValue = 101 / spriteRects[0][3];
		loopIndex2 = 0;
		while (loopIndex2 < tempValue) {
			innerIndex2 = 0;
			while (innerIndex2 < auxValue + 2) {
				offset = spriteRects[0][3];
				if (innerIndex2 * offset > 115) {
					offset -= innerIndex2 * offset - 141;
				}
				drawClippedImage(barSheet, 0 + loopIndex2 * spriteRects[0][2], 13 + innerIndex2 * spriteRects[0][3],
						spriteRects[0][0], spriteRects[0][1], spriteRects[0][2], offset);
				innerIndex2++;
			}
			loopIndex2++;
		}
	}

	// Applies the city's improvements and the owner's wonders to tax, luxury and science, each capped at 99.
	public void applyTradeBuildings(int city) {
		int taxBoosts = 0;
		if (hasImprovement(city, 9)) {
			taxBoosts++;
		}
		if (hasImprovement(city, 1)) {
			taxBoosts++;
		}
		// Each boost adds half of the current value, so two boosts compound. Example: tax 10
		// becomes 15, then 22.
		for (int boost = 0; boost < taxBoosts; boost++) {
			tax += tax * 50 / 100;
			luxury += luxury * 50 / 100;
		}
		int scienceBoosts = 0;
		if (hasImprovement(city, 8)) {
			scienceBoosts++;
		}
		if (hasImprovement(city, 12)) {
			scienceBoosts++;
		}
		int percent = 50;
		if (hasWonder(city, 9, false)) {
			percent = 83;
		}
		for (int boost = 0; boost < scienceBoosts; boost++) {
			science += science * percent / 100;
		}
		// The doubling comes after the percentage boosts. The cap of 99 is applied only once
		// everything is added.
		if (hasWonder(city, 7, false)) {
			science <<= 1;
		}
		tax = Math.min(tax, 99);
		luxury = Math.min(luxury, 99);
		science = Math.min(science, 99);
	}

	// With inThisCity set, tells whether the wonder stands in this city; otherwise whether its owner has its effect.
	public boolean hasWonder(int city, int wonder, boolean inThisCity) {
		if (inThisCity) {
			// A wonder counts as in this city only when the owner's wonder city is this exact city
			// index.
			if (civilizations[towns[city].owner].wonderCities[wonder] == city) {
				return true;
			}
			return false;
		}
		return civilizations[towns[city].owner].wonders[wonder];
	}

	public void drawHappinessRow(int y) {
		auxValue = selectedIndex;
		entertainers = towns[auxValue].entertainers;
		taxCollectors = towns[auxValue].taxCollectors;
		scientists = towns[auxValue].scientists;
		tempValue = towns[auxValue].size;
		drawNumber(triangularNumber(tempValue) * 10000, 100, 20, 0);
		drawNumber(happy[4], 16, y + 10, 2);
		drawNumber(content[4], 33, y + 10, 2);
		drawNumber(unhappy[4], 50, y + 10, 2);
		drawNumber(entertainers, 73, y + 10, 2);
		drawNumber(taxCollectors, 90, y + 10, 2);
		drawNumber(scientists, 107, y + 10, 2);
	}

	public boolean hasImprovement(int city, int improvement) {
		return towns[city].improvements[improvement];
	}

	// With anyPlayer set, tells whether any player knows the tech.
	public boolean hasTech(int player, int tech, boolean anyPlayer) {
		// With anyPlayer set, the player argument is ignored.
		if (anyPlayer) {
			for (int other = 0; other < playerCount; other++) {
				if (knownTechs[other][tech]) {
					return true;
				}
			}
			return false;
		}
		return knownTechs[player][tech];
	}

	// Splits the city's trade and works out its happy, content and unhappy citizens in five steps.
	public void computeHappiness(int city) {
		short owner = towns[city].owner;
		short size = towns[city].size;
		byte cityEntertainers = towns[city].entertainers;
		byte cityTaxCollectors = towns[city].taxCollectors;
		byte cityScientists = towns[city].scientists;
		int military = countMilitaryUnitsAway(city);
		int garrison = countUnitsExcluding(towns[city].garrison, -127);
		int tradeTenths = towns[city].trade / 10;
		int luxuryRate = civilizations[owner].luxuryRate;
		int taxRate = civilizations[owner].taxRate;
		int scienceRate = civilizations[owner].scienceRate;
		// Each share gets a tenth of the trade times its rate, plus 2 per specialist of that kind.
		// Example: trade 37 with luxury rate 2 and one entertainer gives 3*2+2 = 8 before the
		// leftover is split.
		luxury = tradeTenths * luxuryRate + (cityEntertainers << 1);
		tax = tradeTenths * taxRate + (cityTaxCollectors << 1);
		science = tradeTenths * scienceRate + (cityScientists << 1);
		int remainder = towns[city].trade % 10;
		int rounds = 0;
		// the leftover trade goes to science, tax and luxury in turn
		while (remainder > 0) {
			if (remainder > 0 && scienceRate > 0) {
				science++;
				scienceRate--;
				remainder--;
			}
			if (remainder > 0 && taxRate > 0) {
				tax++;
				taxRate--;
				remainder--;
			}
			if (remainder > 0 && luxuryRate > 0) {
				luxury++;
				luxuryRate--;
				remainder--;
			}
			rounds++;
		}
		applyTradeBuildings(city);
		// The happy, content and unhappy arrays are filled only for player 0. For any other owner
		// they keep their old values.
		if (owner == 0) {
			happy[0] = 0;
			if (size < difficultyTable[levelIndex][2]) {
				content[0] = towns[city].workedTiles;
				unhappy[0] = 0;
			} else {
				content[0] = difficultyTable[levelIndex][2];
				unhappy[0] = size - content[0];
			}
			// Content and unhappy together may not exceed the workers. Content citizens are
			// removed first.
			while (content[0] + unhappy[0] > towns[city].workedTiles) {
				if (content[0] > 0) {
					content[0]--;
					continue;
				}
				unhappy[0]--;
			}
			if (luxury > 1) {
				if (unhappy[0] == 0) {
					if (luxury / 2 >= content[0]) {
						happy[1] = happy[0] + content[0];
						content[1] = 0;
						unhappy[1] = 0;
					} else {
						happy[1] = happy[0] + luxury / 2;
						content[1] = content[0] - luxury / 2;
						unhappy[1] = 0;
					}
				} else if (luxury / 2 >= (unhappy[0] << 1) + content[0]) {
					happy[1] = happy[0] + unhappy[0] + content[0];
					content[1] = 0;
					unhappy[1] = 0;
				} else if (luxury / 2 >= content[0]) {
					happy[1] = happy[0] + content[0] + (luxury / 2 - content[0]) / 2;
					content[1] = (luxury / 2 - content[0]) % 2;
					unhappy[1] = unhappy[0] - (luxury / 2 - content[0]) / 2 - (luxury / 2 - content[0]) % 2;
				} else {
					happy[1] = happy[0] + luxury / 2;
					content[1] = content[0] - luxury / 2;
					unhappy[1] = unhappy[0];
				}
			} else {
				happy[1] = happy[0];
				content[1] = content[0];
				unhappy[1] = unhappy[0];
			}
			int calmed = 0;
			if (hasImprovement(city, 3)) {
				calmed = 4;
				if (hasWonder(city, 12, false)) {
					calmed = calmed * 3 / 2;
				}
			}
			if (hasImprovement(city, 5)) {
				calmed += 3;
			}
			if (hasImprovement(city, 6)) {
				calmed++;
			}
			int doubled = 0;
			if (hasWonder(city, 5, false) && !hasTech(owner, 34, true)) {
				doubled = 1;
			}
			if (hasImprovement(city, 11)) {
				if (hasTech(owner, 28, false)) {
					calmed += 2;
					if (doubled != 0) {
						calmed += 2;
					}
				} else {
					calmed++;
					if (doubled != 0) {
						calmed++;
					}
				}
			}
			happy[2] = happy[1];
			if (calmed >= unhappy[1]) {
				content[2] = content[1] + unhappy[1];
				unhappy[2] = 0;
			} else {
				content[2] = content[1] + calmed;
				unhappy[2] = unhappy[1] - calmed;
			}
			if (civilizations[owner].government == 0) {
				happy[3] = happy[2];
				content[3] = content[2];
				unhappy[3] = unhappy[2];
			} else if (civilizations[owner].government != 1 && civilizations[owner].government != 2) {
				// Government 4 doubles military unhappiness. Governments 1 and 2 use the garrison
				// count in its place, and government 0 ignores both.
				if (military > 0 && civilizations[owner].government == 4) {
					military <<= 1;
				}
				if (content[2] > military) {
					happy[3] = happy[2];
					content[3] = content[2] - military;
					unhappy[3] = unhappy[2] + military;
				} else if (military > (happy[2] << 1) + content[2]) {
					happy[3] = 0;
					content[3] = 0;
					unhappy[3] = unhappy[2] + content[2] + happy[2];
				} else if (military > content[2]) {
					happy[3] = ((happy[2] << 1) + content[2] - military) / 2;
					content[3] = ((happy[2] << 1) + content[2] - military) % 2;
					unhappy[3] = unhappy[2] + content[2] + (happy[2] - ((happy[2] << 1) + content[2] - military) / 2) - ((happy[2] << 1) + content[2] - military) % 2;
				} else {
					happy[3] = happy[2];
					content[3] = content[2] - military;
					unhappy[3] = unhappy[2] + military;
				}
			} else {
				happy[3] = happy[2];
				if (unhappy[2] > garrison) {
					content[3] = content[2] + garrison;
					unhappy[3] = unhappy[2] - garrison;
				} else {
					content[3] = content[2] + unhappy[2];
					unhappy[3] = 0;
				}
			}
			if (hasWonder(city, 3, false) && !hasTech(owner, 18, true) && content[3] > 0) {
				happy[3]++;
				content[3]--;
			}
			if (hasWonder(city, 13, true)) {
				content[3] = content[3] + unhappy[3];
				unhappy[3] = 0;
			} else if (hasWonder(city, 10, false)) {
				if (unhappy[3] > 2) {
					content[3] = content[3] + 2;
					unhappy[3] = unhappy[3] - 2;
				} else {
					content[3] = content[3] + unhappy[3];
					unhappy[3] = 0;
				}
			}
			// Index 4 holds the final result that the panels display.
			happy[4] = happy[3];
			content[4] = content[3];
			unhappy[4] = unhappy[3];
		}
	}

	// Returns 0 when the city changed hands, 1 or 2 when it was destroyed, -127 when nothing happened.
	public int conquerCity(short attacker, int city) {
		short previousOwner = towns[city].owner;
		this.work2 = -1;
		// In combat the city never changes hands. It only shrinks, and it is destroyed when
		// it reaches size 0.
		if (towns[city].owner != attacker || inCombat) {
			// A city with improvement 4 does not lose population here.
			if (!hasImprovement(city, 4)) {
				if (towns[city].size < 22) {
					this.work2 = findRemovalCell(city);
					if (this.work2 == -127) {
						if (towns[city].scientists > 0) {
							towns[city].scientists--;
						} else if (towns[city].taxCollectors > 0) {
							towns[city].taxCollectors--;
						} else if (towns[city].entertainers > 0) {
							towns[city].entertainers--;
						}
					} else {
						towns[city].workedTiles--;
						// A worked-tile index of 0..24 covers the 5x5 square around the city, with
						// the column taken as index % 5 and the row as index / 5. Example: 7 is
						// (x, y-1).
						clearTileFlag(256, (towns[city].posX - 2 + this.work2 % 5) % mapWidth,
								towns[city].posY - 2 + this.work2 / 5);
						tileTown((short) -128, (towns[city].posX - 2 + this.work2 % 5) % mapWidth,
								towns[city].posY - 2 + this.work2 / 5);
					}
				}
				towns[city].size--;
				computeHappiness(city);
			}
			// A city is removed when it is empty, or when a normal capture would push the attacker
			// past maxTownsPerSide. The return value tells these apart: 1 for empty, 2 for over the
			// limit.
			if (towns[city].size == 0 || !inCombat && townCounts[attacker] == maxTownsPerSide) {
				int overLimit;
				if (towns[city].size == 0) {
					overLimit = 0;
				} else {
					overLimit = 1;
				}
				int left = towns[city].posX - 4;
				int top = towns[city].posY - 4;
				// This clears the alert flag on any city in the 8x8 block from x-4, y-4 before the
				// city is destroyed.
				for (int dx = 0; dx < 8; dx++) {
					for (int dy = 0; dy < 8; dy++) {
						this.work2 = townAt(wrapX(left + dx), top + dy);
						if (this.work2 != -127 && towns[this.work2].expansionBlocked) {
							towns[this.work2].expansionBlocked = false;
						}
					}
				}
				removeTown(city);
				if (overLimit != 0) {
					return 2;
				}
				return 1;
			}
			if (!inCombat) {
				for (int slot = 0; slot < 10; slot++) {
					this.work2 = towns[city].supportedUnits[slot];
					if (this.work2 != -127) {
						removeUnit(this.work2);
					}
					towns[city].supportedUnits[slot] = -127;
					towns[city].garrison[slot] = -127;
				}
				if (civilizations[previousOwner].capitalX == towns[city].posX && civilizations[previousOwner].capitalY == towns[city].posY) {
					removeImprovement(city, 10);
				}
				towns[city].owner = attacker;
				// Removing the city from the previous owner's list must happen after the owner is
				// reassigned. The list is then compacted so entries stay packed before the first
				// -127.
				for (int slot = 0; slot < 30; slot++) {
					if (cityIds[previousOwner][slot] == city) {
						this.work2 = slot;
						cityIds[previousOwner][slot] = -127;
						break;
					}
				}
				// close the gap in the previous owner's city list
				for (int slot = this.work2; slot < 30 && cityIds[previousOwner][slot + 1] != -127; slot++) {
					cityIds[previousOwner][slot] = cityIds[previousOwner][slot + 1];
					cityIds[previousOwner][slot + 1] = -127;
				}
				townCounts[previousOwner]--;
				// The city is stored at the old count before the count is raised, so townCounts
				// always equals the number of packed entries.
				cityIds[attacker][townCounts[attacker]] = city;
				townCounts[attacker]++;
				if (towns[city].productionKind == 0) {
					chooseUnitType(city);
				} else {
					towns[city].productionKind = 2;
					towns[city].production = -127;
				}
				return 0;
			}
		}
		return -127;
	}

	public int terrainAt(int x, int y) {
		int column = wrapX(x);
		// Rows outside the map read as terrain 16, while columns wrap.
		if (y >= 0 && y < mapHeight) {
			return terrainMap[column][y];
		}
		return 16;
	}

	// Fills tileFood, adjacentCount, tileTrade, tileMoveCost and tileDefense for the tile as worked by the city.
	public void computeTileYield(int x, int y, int city) {
		int column = 0;
		short owner = towns[city].owner;
		// Government selects the column: 1 uses 1 (2 when celebrating), 2 uses 2 (4 when
		// celebrating), 3 uses 3, and 4 uses 4. Anything else uses 0.
		if (civilizations[owner].government == 1) {
			column = 1;
			if (towns[city].celebrating) {
				column++;
			}
		} else if (civilizations[owner].government == 2) {
			column = 2;
			if (towns[city].celebrating) {
				column = 4;
			}
		} else if (civilizations[owner].government == 3) {
			column = 3;
		} else if (civilizations[owner].government == 4) {
			column = 4;
		}
		int terrain = terrainAt(x, y);
		tileFood = terrainStats[terrain][0];
		adjacentCount = terrainStats[terrain][1];
		tileTrade = terrainStats[terrain][2];
		tileMoveCost = terrainStats[terrain][3];
		tileDefense = terrainStats[terrain][4] * 10;
		int row;
		// The bonus tables hold one row of five government columns per entry. Column 0 of each row
		// holds the terrain id. If no row matches, the tile gets no bonus.
		for (row = 0; row < 9 && terrain != terrainBonusTable[column + row * 5][0]; row++) {}
		if (row < 9) {
			tileFood += terrainBonusTable[column + row * 5][1];
			adjacentCount += terrainBonusTable[column + row * 5][2];
			tileTrade += terrainBonusTable[column + row * 5][3];
		}
		if (hasTileFlag(2, x, y)) {
			int bonusRow;
			for (bonusRow = 0; bonusRow < 10 && terrain != irrigationFoodBonus[column + bonusRow * 5][0]; bonusRow++) {}
			if (bonusRow < 10) {
				tileFood += irrigationFoodBonus[column + bonusRow * 5][1];
			}
		}
		if (hasTileFlag(1024, x, y)) {
			int bonusRow;
			for (bonusRow = 0; bonusRow < 6 && terrain != mineShieldBonus[column + bonusRow * 5][0]; bonusRow++) {}
			if (bonusRow < 6) {
				adjacentCount += mineShieldBonus[column + bonusRow * 5][1];
			}
		}
		if (hasTileFlag(16, x, y)) {
			int bonusRow;
			for (bonusRow = 0; bonusRow < 10 && terrain != tradeBonusTable[column + bonusRow * 5][0]; bonusRow++) {}
			if (bonusRow < 10) {
				tileTrade += tradeBonusTable[column + bonusRow * 5][1];
			}
		}
		// The 50% bonus applies only in columns 0..2 and is rounded down. Example: food 3 becomes
		// 4. It comes before the minimums below, so those are not multiplied.
		if (hasTileFlag(8, x, y) && column < 3) {
			tileFood += tileFood * 50 / 100;
			adjacentCount += adjacentCount * 50 / 100;
			tileTrade += tileTrade * 50 / 100;
		}
		if (hasTileFlag(32, x, y)) {
			if (tileFood < 2 && terrain != 4) {
				tileFood++;
			}
			if (adjacentCount == 0) {
				adjacentCount++;
			}
			if (tileTrade == 0) {
				tileTrade++;
			}
		}
		// Wonder 0 in this city adds trade only to tiles that already produce some.
		if (tileTrade > 0 && hasWonder(city, 0, true)) {
			tileTrade++;
		}
	}

	public void resetTechs() {
		loopIndex2 = 0;
		while (loopIndex2 < playerCount) {
			innerIndex2 = 0;
			while (innerIndex2 < 43) {
				knownTechs[loopIndex2][innerIndex2] = false;
				flagged[loopIndex2][innerIndex2] = false;
				innerIndex2++;
			}
			// Every player starts with tech 42. discoverTech keeps tech 42 from producing the
			// research-target news.
			discoverTech(loopIndex2, 42);
			loopIndex2++;
		}
		loopIndex2 = 0;
		while (loopIndex2 < 5) {
			researchTargets[loopIndex2] = -127;
			loopIndex2++;
		}
	}

	public void discoverTech(int player, int tech) {
		// Tech 15 is only recorded as current. It is never marked known, for any player.
		if (tech == 15) {
			this.techIndex = tech;
			return;
		}
		int shareTech = 0;
		int libraryOwner = -1;
		// the first player with cities whose wonder 1 is active may also receive a tech known by two others
		if (!hasTech(player, 39, true)) {
			for (int other = 0; other < playerCount; other++) {
				if (townCounts[other] > 0 && hasWonder(cityIds[other][0], 1, false)) {
					if (!hasTech(other, tech, false)) {
						libraryOwner = other;
						shareTech = 1;
					}
					break;
				}
			}
		}
		if (shareTech != 0) {
			int knownBy = 0;
			for (int other = 0; other < playerCount; other++) {
				// The shared tech is granted once at least two other players know it. The
				// discovering player is not yet marked, so it is not counted.
				if (other != libraryOwner && hasTech(other, tech, false) && ++knownBy > 1) {
					if (libraryOwner == 0) {
						this.techIndex = tech;
						queueTownNotice(cityIds[0][0], 106);
					}
					knownTechs[libraryOwner][tech] = true;
					flagged[libraryOwner][tech] = false;
					collectBuildableUnits(libraryOwner);
					collectBuildableImprovements(libraryOwner, -1);
					break;
				}
			}
		}
		if (player == 0) {
			this.techIndex = tech;
		}
		knownTechs[player][tech] = true;
		flagged[player][tech] = false;
		// Each milestone is announced once per game, whichever player reaches it. Any player
		// knowing the tech counts.
		for (int milestone = 0; milestone < 5; milestone++) {
			if (!achievementFired[milestone] && hasTech(player, wonderObsoleteTechs[milestone][1], true)) {
				achievementFired[milestone] = true;
				queueTownNotice(cityIds[0][0], 6 + milestone);
			}
		}
		if (!achievementFired[5] && hasTech(player, 16, true)) {
			achievementFired[5] = true;
			queueTownNotice(cityIds[0][0], 5);
		}
		if (player == 0 && tech != 42 && townCounts[0] > 0 && researchTargets[0] == tech) {
			queueTownNotice(cityIds[0][0], 100);
		}
		collectBuildableUnits(player);
		collectBuildableImprovements(player, -1);
	}

    /**
     * Each of the 43 entries not yet held by idx becomes available when both of its prerequisites
     * are held. Returns how many were found.
     */
    public int collectAvailable(int idx) {
        int rc = 0;
        for(int i = 0; i < 43; i++) {
            if(!hasTech(idx, i, false)) {
                if(hasTech(idx, techPrerequisites[i][0], false) && hasTech(idx, techPrerequisites[i][1], false)) {
                    flagged[0][i] = true;
                    availableIds[0][rc++] = i;
                }
            }            
        }
        return rc;
    }

    /**
     * Draws the header lines from savedText and a scrolling list of techNames entries picked by
     * availableIds[0], with cursorPos highlighted. It overwrites the shared fields i, charPos,
     * drawX, blockingUnit, lastHit, colIndex and adjacentCount.
     */
    public void drawChoiceList() {
        charPos = -1;
        adjacentCount = 0;
        
        drawPanel(128, 128);
        
        
        textColor = 0xFFFFFF;
        blockingUnit = 20;
        drawX = 8;
        if(dialogLineCount == 1) {
            blockingUnit = 3;
            drawX = 64;
        }
        // header lines are '&'-terminated segments of savedText
        for(i = 0; i < dialogLineCount; i++) {
            // The start index is evaluated before charPos is reassigned in the second argument, so
            // each call takes the text between the previous '&' and the next one. A segment
            // without a closing '&' makes indexOf return -1, and substring then throws.
            headerLine = savedText.substring(charPos + 1, charPos = savedText.indexOf("&", charPos + 1));
            drawText(headerLine, drawX, 8 + i * (lineHeight + 2), blockingUnit);
        }

        headerLine = null;

        // i still holds dialogLineCount from the header loop, so entries start below the last header
        // line.
        blockingUnit = i + 0;
        blockingUnit = 8 + blockingUnit * (lineHeight + 2);
        // This is how many entry rows fit, minus the header lines. A lineHeight of 12 gives (128 -
        // 20) / 14 = 7 rows, or 5 after two headers.
        lastHit = (128 - 20) / (lineHeight + 2);
        lastHit -= i + 0;

        colIndex = menuItemCount;
        // The width is measured once per list and cached as the box's left edge. A widest entry of
        // 40 pixels gives 64 - 20 = 44, and the highlight panel then spans (64 - 44) * 2 + 10 = 50
        // pixels from x 39.
        if(boxWidth < 0) {
            boxWidth = font.stringWidth(techNames[availableIds[0][0]]);
            for(i = 1; i < colIndex; i++) {
                drawX = font.stringWidth(techNames[availableIds[0][i]]);
                if(drawX > boxWidth) {
                    boxWidth = drawX;
                }
            }
            boxWidth = 64 - boxWidth / 2;
        }
        // Scroll just far enough that the cursor sits on the last visible row: with lastHit 5 and
        // cursorPos 6, entries 2..6 are shown.
        if(cursorPos >= lastHit) {
         adjacentCount = cursorPos + 1 - lastHit;
        }

        for(i = adjacentCount; i < adjacentCount + lastHit; i++) {
            if(i >= colIndex) break;

            // The cursor row is drawn after the highlight panel so its text stays on top.
            if(i != cursorPos) {
                drawText(techNames[availableIds[0][i]], 64, blockingUnit + (i - adjacentCount) * (lineHeight + 2), 16 | 1);//alignCenter | alignTop
            }
        }

        drawHighlightBar(boxWidth - 5, blockingUnit - 2 + (cursorPos - adjacentCount) * (lineHeight + 2), (64 - boxWidth << 1) + 10);
        
        
        drawText(techNames[availableIds[0][cursorPos]], 64, blockingUnit + (cursorPos - adjacentCount) * (lineHeight + 2), 16 | 1);//alignCenter | alignTop

        if(colIndex > lastHit) {
            // The pre-decrement turns colIndex into the last item index, so cursorPos / colIndex
            // is 1 only on the last item. The source row is then 0, otherwise 9.
            drawClippedImage(arrowImage, 57, 105, 37, 9 - 9 * (cursorPos / --colIndex), 13, 8);
        }
    }
                public void handleGameMenuKey() {
		if (menuPage == 7) {
			if (keyCode == 1) {
				// Adding count - 1 steps back one with wrap-around and keeps the operand
				// non-negative for %.
				gameMenuCursor = (gameMenuCursor + (7 - 1)) % 7;
			} else if (keyCode == 6) {
				gameMenuCursor = (gameMenuCursor + 1) % 7;
			}
			if (keyCode == 8 || keyCode == 42) {//Move selection to menu page
				// Setting -1 makes drawChoiceList measure the entries again and recenter the
				// highlight box.
				boxWidth = -1;
				menuPage = gameMenuCursor;
				panelMode = 5;
				dialogMode = -1;
				if (menuPage == 1) {
					returnScreen = screenState;
					actionType = 7;
					done = true;
					if (saveAvailable) {
						pendingText = messages[19];
						showMenu(1);
					} else {
						pendingText = messages[2];
						showMenu(0);
					}
					dialogLineCount += 3;
				}
				if (menuPage == 0) {
					setCommands(4, 0);
					changeScreen(14);
				}
				if (menuPage == 4) {
					changeScreen(20);
				}
				if (menuPage == 5) {
					changeScreen(21);
				}
				if (menuPage == 6) {
					returnScreen = screenState;
					actionType = 7;
					done = true;
					pendingText = messages[21];
					showMenu(1);
					dialogLineCount += 3;
					choiceIndex = 1;
				}
			} else if (keyCode == 35) {
				handleEvent(14, this);
			}
		} else {
			switch (menuPage) {
			case 2:
				switch (dialogMode) {
				case -1:
					if (keyCode == 1) {
						menuCursor = (menuCursor + (2 - 1)) % (2);
					} else if (keyCode == 6) {
						menuCursor = (menuCursor + 1) % (2);
					} else if (keyCode == 8 || keyCode == 42) {
						dialogMode = menuCursor;
						cursorIndex = 0;
						if (dialogMode == 1) {
							optionCount = 1;
							// Option 1 is always offered, and each held flag among governmentTechs[2..4]
							// adds one. So optionCount ranges from 1 to 4, and the cursor modulo
							// never divides by zero.
							for (i = 2; i < 5; i++) {
								if (hasTech(0, governmentTechs[i], false)) {
									optionCount++;
								}
							}
						}
					} else if (keyCode == 35) {
						handleEvent(14, this);
					}
					break;
				case 0:
					if (keyCode == 8) {
						// Confirm is turned into key 5, so the chain below treats it as the
						// increment key.
						keyCode = 5;
					} else if (keyCode == 35) {
						handleEvent(14, this);
					}
					if (keyCode == 1) {
						cursorIndex = (cursorIndex + (2 - 1)) % (2);
					} else if (keyCode == 6) {
						cursorIndex = (cursorIndex + 1) % (2);
					} else if (keyCode == 2) {
						switch (cursorIndex) {
						case 0:
							// Points only move between a stat and the free pool and never go below
							// zero, so taxRate + luxuryRate + scienceRate stays constant.
							if (civilizations[0].taxRate > 0) {
								civilizations[0].taxRate--;
								civilizations[0].scienceRate++;
							}
							break;
						case 1:
							if (civilizations[0].luxuryRate > 0) {
								civilizations[0].luxuryRate--;
								civilizations[0].scienceRate++;
							}
							break;
						}
						needsRedraw = true;
					} else if (keyCode == 5) {
						if (civilizations[0].scienceRate > 0) {
							switch (cursorIndex) {
							case 0:
								civilizations[0].taxRate++;
								civilizations[0].scienceRate--;
								break;
							case 1:
								civilizations[0].luxuryRate++;
								civilizations[0].scienceRate--;
								break;
							}
							needsRedraw = true;
						}
					}
					break;
				case 1:
					if (keyCode == 1) {
						cursorIndex = (cursorIndex + optionCount - 1) % optionCount;
					} else if (keyCode == 6) {
						cursorIndex = (cursorIndex + 1) % optionCount;
					} else if (keyCode == 8 || keyCode == 42) {
						civilizations[0].government = 0;
						// With no unit, or if the ability check fails, the change waits 5 turns
						// and a message is shown. Otherwise anarchyTurns is 0 and advanceTurn applies
						// pendingGovernment on its next pass.
						if (townCounts[0] <= 0 || !hasWonder(cityIds[0][0], 6, false)) {
							civilizations[0].anarchyTurns = 5;
							returnScreen = screenState;
							actionType = 2;
							pendingText = messages[6];
							showMenu(0);
						} else {							
							civilizations[0].anarchyTurns = 0;
							dialogMode = -1;
						}
						// Map the visible cursor back to an option id. Cursor 0 is option 1, and
						// cursor k is the k-th of options 2..4 whose flag is held. With only 2 and
						// 4 held, cursor 2 gives i = 4.
						blockingUnit = 0;
						i = 1;
						if (cursorIndex > 0) {
							for (i = 2; i < 5; i++) {
								if (hasTech(0, governmentTechs[i], false)) {
									blockingUnit++;
								}
								if (blockingUnit == cursorIndex) {
									break;
								}
							}
						}
						civilizations[0].pendingGovernment = (byte)i;
					} else if (keyCode == 35) {
						handleEvent(14, this);
					}
					break;
				}
				break;
			case 3:
				if (panelMode == 5) {
					if (keyCode == 1) {
						selectedRow = (selectedRow + 5 - 1) % 5;
					} else if (keyCode == 6) {
						selectedRow = (selectedRow + 1) % 5;
					} else if (keyCode == 8 || keyCode == 42) {
						panelMode = selectedRow;
						infoPage = 0;
						boxWidth = -1;
						// A page holds the rows drawInfoPanel fits below its 19-pixel header.
						int rows = (101 - 19 - baseOffset) / rowHeight;
						if (panelMode == 0|| panelMode == 2 || panelMode == 3) {
							// Modes 2 and 3 show one and two rows fewer. For example, 11 units at
							// 4 rows per page gives 2 + 1 = 3 pages. Math.max keeps at least one
							// page, so the paging modulo never divides by zero.
							blockingUnit = rows;
							if (panelMode == 2) blockingUnit--;
							if (panelMode == 3) blockingUnit -= 2;
							infoPageCount = Math.max(1, townCounts[0] / blockingUnit + (townCounts[0] % blockingUnit > 0 ? 1 : 0));
						} else if (panelMode == 1) {
							// Column 1 is recounted from scratch, and only units with state 0 and
							// kind 0 add to their type's count. Column 0 is left as it is.
							for (int idx = 0; idx < 10; idx++) {
								counters[idx][1] = 0;
							}
							for (int idx = 0; idx < townCounts[0]; idx++) {
								lastHit = cityIds[0][idx];
								if (towns[lastHit].productionKind == 0 && towns[lastHit].owner == 0) {
									counters[towns[lastHit].production][1]++;
								}
							}
							blockingUnit = 0;
							for (colIndex = 0; colIndex < 10; colIndex++) {
								// A type gets a row if either column is non-zero.
								if (counters[colIndex][0] > 0|| counters[colIndex][1] > 0) {
									blockingUnit++;
								}
							}
							infoPageCount = Math.max(1, blockingUnit / rows + (blockingUnit % rows > 0 ? 1 : 0));//ceiling
						}
						setCommands(-1, 9);
					} else if (keyCode == 35) {
						handleEvent(14, this);
					}
				} else {
					if (panelMode != 4) {
						if (keyCode == 1) {
							infoPage = (infoPage + infoPageCount - 1) % infoPageCount;
						} else if (keyCode == 6) {
							infoPage = (infoPage + 1) % infoPageCount;
						}
					}
					if (keyCode == 8 || keyCode == 42) {
						boxWidth = -1;
						handleEvent(9, this);
						setCommands(11, 14);
					} else if (keyCode == 35) {
						handleEvent(9, this);
					}
				}
				break;
			}
		}
		// Only these keys force a redraw here; the point changes set needsRedraw themselves.
		if (keyCode == 1 || keyCode == 6 || keyCode == 8 || keyCode == 42 || keyCode == 35) {
			needsRedraw = true;
		}
	}
                public void handleScrollKeys() {
    // Vertical scroll is clamped so scrollY + 7 stays within mapHeight, while horizontal scroll
    // goes through wrapX, so the map wraps sideways only.
    switch (mappedKey) {
        case 1:
            scrollY -= 4;
            if (scrollY < 0) {
                scrollY = 0;
            }
            break;
        // No break: after clamping scrollY, this case falls into case 2 and also scrolls left.
        case 49:
            scrollY -= 4;
            if (scrollY < 0) {
                scrollY = 0;
            }
        case 2:
            scrollX = wrapX(scrollX - 4);
            break;
        // Falls into case 5, so this key scrolls up and right.
        case 51:
            scrollY -= 4;
            if (scrollY < 0) {
                scrollY = 0;
            }
        case 5:
            scrollX = wrapX(scrollX + 4);
            break;
        // Falls into case 6, so this key scrolls left and then down.
        case 55:
            scrollX = wrapX(scrollX - 4);
        case 6:
            scrollY += 4;
            if (scrollY + 7 > mapHeight) {
                scrollY = mapHeight - 7;
            }
            break;
        case 8:
        case 35:
        case 48:
            handleEvent(9, this);
            break;
        case 57:
            scrollX = wrapX(scrollX + 4);
            scrollY += 4;
            if (scrollY + 7 > mapHeight) {
                scrollY = mapHeight - 7;
            }
            break;
        default:
            break;
    }
}

public void handleResearchChoiceKey() {
    switch (keyCode) {
        case 1:
            // menuItemCount must be positive, or the modulo throws.
            cursorPos = (cursorPos + menuItemCount - 1) % menuItemCount;
            needsRedraw = true;
            return;
        case 6:
            cursorPos = (cursorPos + 1) % menuItemCount;
            needsRedraw = true;
            return;
        case 8:
        case 42:
            researchTargets[0] = availableIds[0][cursorPos];
            changeScreen(14);
            finishTurn();
            if (queueIndex == 30) {
                refreshSelection(true);
            }
            break;
        default:
            break;
    }
}

public void advanceTurn() {
    // the step shrinks as the counter approaches its limit
    blockingUnit = 1;
    // From 0 it takes 50 turns to reach 1000, 50 more to reach 1500, 50 to reach 1750 and 50 to
    // reach 1850, then it grows by one per turn.
    if (gameYear < 1000) {
        blockingUnit = 20;
    } else if (gameYear < 1500) {
        blockingUnit = 10;
    } else if (gameYear < 1750) {
        blockingUnit = 5;
    } else if (gameYear < 1850) {
        blockingUnit = 2;
    }
    gameYear += blockingUnit;
    for (i = 0; i < playerCount; i++) {
        if (civilizations[i].government == 0) {
            if (civilizations[i].anarchyTurns > 0) {
                civilizations[i].anarchyTurns--;
            } else {
                // Once anarchyTurns has run out, pendingGovernment becomes active and the slot is
                // reset to -127. Only the first player's change goes through queueTownNotice.
                civilizations[i].government = civilizations[i].pendingGovernment;
                civilizations[i].pendingGovernment = -127;
                if (i == 0) {
                    queueTownNotice(cityIds[0][0], 51);
                }
            }
        }
    }
}
                public int triangularNumber(int n) {
    // n = 4 gives 10.
    return (n * (n + 1)) / 2;
}
                              public int computeFoodBoxSize(int idx) {
    short level = towns[idx].size;
    if (towns[idx].owner == 0) {
        // Level 0 costs 10 and level 2 costs 30.
        return (level + 1) * 10;
    } else {
        return (level + 1) * difficultyTable[levelIndex][3];
    }
}
                                 /**
                                  * Counts members (slots of -127 are empty) whose type has a
                                  * non-zero column 0 and that stand on a different tile from the
                                  * unit.
                                  */
                                 public int countMilitaryUnitsAway(int idx) {
    int rc = 0;
    short x = towns[idx].posX; 
    short y = towns[idx].posY;
    for(int ii = 0; ii < 10; ii++) {
        if(towns[idx].supportedUnits[ii] != -127) {
            if(unitStats[units[towns[idx].supportedUnits[ii]].type][0] > 0) {
                if(units[towns[idx].supportedUnits[ii]].tileX != x || units[towns[idx].supportedUnits[ii]].tileY != y) {
                    rc++;
                }                
            }
        }
    }
    return rc;
}

public void clearTechCounts() {
    for (i = 0; i < playerCount; i++) {
        techsDiscovered[i] = 0;
    }
}
                public void incrementTechCount(int idx) {
    // Capped at 126 so the byte never wraps negative.
    if (techsDiscovered[idx] < 126) {
        techsDiscovered[idx]++;
    }
}
                                public int computeResearchCost(int idx) {
    // The score is doubled while gameYear is non-negative. Player 0 uses bonus column 6 and the others
    // use column 5.
    return (gameYear < 0 ? 1 : 2) * difficultyTable[levelIndex][idx == 0 ? 6 : 5] * techsDiscovered[idx];
}
                                         /**
                                          * A type qualifies when its column-6 flag is held and
                                          * either column 5 is 42 or its column-5 flag is not held.
                                          * Unused slots are filled with -128.
                                          */
                                         public void collectBuildableUnits(int idx) {
    int i = 0;
    for(int ii = 0; ii < 10; ii++) {
        if(hasTech(idx, unitStats[ii][6], false) &&
            (unitStats[ii][5] == 42 ||
                !hasTech(idx, unitStats[ii][5], false))) {
            buildable[idx][i] = (byte)ii;
            i++;
        }
    }

    for(int ii = i; ii < 10; ii++) {
        buildable[idx][ii] = -128;
    }
    candidateCounts[idx] = i;
}

/**
 * Lists the improvements whose tech player idx holds and that town excl lacks (all of them when
 * excl < 0), then the unbuilt wonders whose tech it holds, then a -127 end marker. lastChoice counts the first part and
 * extraCounts counts the rest including the marker, so a row needs room for 28 entries.
 */
public void collectBuildableImprovements(int idx, int excl) {
    int slot = 0;
    for(int i = 0; i < 13; i++) {
        if(excl < 0 || towns[excl].improvements[i] == false) {
            if(hasTech(idx, improvementRules[i][0], false)) {
                buildableImprovements[idx][slot] = (byte)i;
                slot++;
            }
        }
    }
    lastChoice[idx] = slot;
    for(int i = 0; i < 14; i++) {
        if(unbuiltWonders[i] == true)
            if(hasTech(idx, wonderStats[i][0], false))
                {
                    buildableImprovements[idx][slot] = (byte)i;
                    slot++;
                }
    }
        
    buildableImprovements[idx][slot] = -127;
    slot++;
    extraCounts[idx] = slot - lastChoice[idx];
}

public void loadGameData() {
    charPos = 0;//offset
    // 1129 is exactly the sum of every block copied below (65 + 10 + 12 + 16 + 24 + 70 + 120 + 180
    // + 100 + 60 + 100 + 39 + 28 + 50 + 129 + 126), so the copies must stay in file order.
    byte[] dataBuffer = new byte[1129];
    try {
        is = this.getClass().getResourceAsStream("/Civ_Data");
        dis = new DataInputStream(is);
        dis.readFully(dataBuffer);
        is.close();
        dis = null;
        is = null;

        
        System.arraycopy(dataBuffer, charPos, headerData, 0, 65);
        charPos += 65;

        for (i = 0; i < 5; i++) {
            System.arraycopy(dataBuffer, charPos, wonderObsoleteTechs[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 6; i++) {
            System.arraycopy(dataBuffer, charPos, irrigationConversions[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 8; i++) {
            System.arraycopy(dataBuffer, charPos, mineConversions[i], 0, 2);
            charPos += 2;
        }

        System.arraycopy(dataBuffer, charPos, buffer, 0, 24);
        charPos += 24;
  
        for (i = 0; i < 10; i++) {
            System.arraycopy(dataBuffer, charPos, unitStats[i], 0, 7);
            charPos += 7;
        }

        for (i = 0; i < 24; i++) {
            System.arraycopy(dataBuffer, charPos, terrainStats[i], 0, 5);
            charPos += 5;
        }

        for (i = 0; i < 45; i++) {
            System.arraycopy(dataBuffer, charPos, terrainBonusTable[i], 0, 4);
            charPos += 4;
        }

        for (i = 0; i < 50; i++) {
            System.arraycopy(dataBuffer, charPos, irrigationFoodBonus[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 30; i++) {
            System.arraycopy(dataBuffer, charPos, mineShieldBonus[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 50; i++) {
            System.arraycopy(dataBuffer, charPos, tradeBonusTable[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 13; i++) {
            System.arraycopy(dataBuffer, charPos, improvementRules[i], 0, 3);
            charPos += 3;
        }

        for (i = 0; i < 14; i++) {
            System.arraycopy(dataBuffer, charPos, wonderStats[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 5; i++) {
            System.arraycopy(dataBuffer, charPos, difficultyTable[i], 0, 10);
            charPos += 10;
        }

        for (i = 0; i < 43; i++) {
            System.arraycopy(dataBuffer, charPos, techPrerequisites[i], 0, 3);
            charPos += 3;
        }

        for (i = 0; i < 3; i++) {
            System.arraycopy(dataBuffer, charPos, aiResearchOrder[i], 0, 42);
            // Rows 3..5 receive the same bytes as rows 0..2.
            System.arraycopy(dataBuffer, charPos, aiResearchOrder[i + 3], 0, 42);
            charPos += 42;
        }
    } catch (Exception e) {
    }

}
           
             public void loadStringTable() {
    // each line holds '&'-terminated entries; charPos is the line, pos the position within it
    String[] buf = new String[12];
    try {
        is = this.getClass().getResourceAsStream(resourcePaths[languageIndex][0]);
        dis = new DataInputStream(is);
        for (i = 0; i < 12; i++) {
            buf[i] = dis.readUTF();
        }
        is.close();
        dis = null;
        is = null;
        charPos = 0;        
        for (i = 0; i < 5; i++) {
            int pos = -1;
            for (colIndex = 0; colIndex < 10; colIndex++) {
                // Same left-to-right trick as the header parser: pos still holds the previous
                // delimiter when pos + 1 is taken, then moves to the next '&'. A line with fewer
                // '&' than entries throws, and the catch leaves the remaining tables unset.
                townNames[i][colIndex] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
            }
            charPos++;
        }
        int pos = -1;
        for (i = 0; i < 10; i++) {
            unitTypeNames[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 5; i++) {
            governmentNames[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 5; i++) {
            playerNames[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 13; i++) {
            improvementNames[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 14; i++) {
            wonderNames[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 21; i++) {
            techNames[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 21; i++) {
            techNames[21 + i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
    } catch (Exception e) {
    }
}

public 
void loadTextResources() {
    try {
        is = this.getClass().getResourceAsStream(resourcePaths[languageIndex][1]);
        dis = new DataInputStream(is);
        // Entry counts must match the resources exactly. A short file throws on readUTF, and the
        // later tables stay unread.
        for (i = 0; i < 107; i++) {
            texts[i] = dis.readUTF();
        }
        is.close();
        dis = null;
        is = null;

        is = this.getClass().getResourceAsStream(resourcePaths[languageIndex][2]);
        dis = new DataInputStream(is);
        for (i = 0; i < 41; i++) {
            messages[i] = dis.readUTF();
        }
        is.close();
        dis = null;
        is = null;

        is = this.getClass().getResourceAsStream(resourcePaths[languageIndex][3]);
        dis = new DataInputStream(is);
        for (i = 0; i < 44; i++) {
            hintText[i] = dis.readUTF();
        }
        is.close();
        dis = null;
        is = null;

    } catch (Exception e) {
    }

}
         /**
          * Draws the dx by dy region at (sx, sy) of img at screen position (x, y); a negative size
          * means the whole image width or height. Anchor 20 is TOP | LEFT, and the clip goes back
          * to the full 128 by 128 screen.
          */
         public void drawClippedImage(Image img, int x, int y, int sx, int sy, int dx, int dy) {      
		if (dx < 0) {
			dx = img.getWidth();
		}
		if (dy < 0) {
			dy = img.getHeight();
		}
		graphics.setClip(x, y, dx, dy);
		graphics.drawImage(img, x - sx, y - sy, 20);
		graphics.setClip(0, 0, 128, 128);
	}
public void fillBackground(int color) {
        graphics.setColor(color);
        graphics.fillRect(0,0,128, 128);
    }
    public int randomInt(int bound) {
        // >>> 1 clears the sign bit, so the result lies in 0..bound - 1; bound must be positive.
        return (random.nextInt() >>> 1) % bound;
    }
               /**
                * Skips negative slots and excl, then counts active units whose type has a non-zero
                * column 0.
                */
               public int countUnitsExcluding(short[] list, int excl) {
		int number = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i] < 0) continue;
			if (list[i] == excl) continue;
			if (units[list[i]].alive && unitStats[units[list[i]].type][0] != 0) {
				number++;
			}
		}
		return number;
	}

  // Big-endian packing helpers used by the record store codec
  public int  readInt(int k, byte[] r)    { return (r[k+0] & 0xff) << 24 | (r[k+1] & 0xff) << 16 | (r[k+2] & 0xff) << 8 | (r[k+3] & 0xff) << 0; }
  public void writeInt(int k, byte[] r, int v) { r[k+0]=(byte)((v>>24)&0xff); r[k+1]=(byte)((v>>16)&0xff); r[k+2]=(byte)((v>>8)&0xff); r[k+3]=(byte)((v>>0)&0xff); }
  /**
   * The cast makes the result signed, so FF FF reads as -1.
   */
  public short readShort(int k, byte[] r) { return (short)(((r[k+0] & 0xff) << 8) | (r[k+1] & 0xff)); }
  public void writeShort(int k, byte[] r, short v) { r[k+0]=(byte)((v>>8)&0xff); r[k+1]=(byte)((v>>0)&0xff); }

 // Loads the saved game; starts a new one if no save exists.
 public void loadGame() {
 	boolean isLoadDone = false;
 	try {
 		dataCiv = RecordStore.openRecordStore("dataCiv", false);
 		isLoadDone = true;
 	} catch (RecordStoreNotFoundException ex) {
 		startNewGame(true);
 	} catch (RecordStoreException ex) {}
 	// Runs only if the store opened. A missing store starts and saves a new game, and any other
 	// open error leaves the current state as it is.
 	if (isLoadDone)
 	try {
 	  // record 1: 150 entries of 20 bytes
 	  byte[] data = dataCiv.getRecord(1);
 	  // Record 1 holds 150 entries of 20 bytes: five flag bytes, five byte fields, then five
 	  // big-endian shorts at offsets 10 to 18.
 	  for (int idx = 0; idx < 150; idx++) {
 	    units[idx] = new Unit(this);
 	    int k = idx * 20;
 	    units[idx].alive = data[k+0] == 1;
 	    units[idx].visible = data[k+1] == 1;
 	    units[idx].ready = data[k+2] == 1;
 	    units[idx].fortified = data[k+3] == 1;
 	    units[idx].veteran = data[k+4] == 1;
 	    units[idx].type = data[k+5];
 	    units[idx].orderTimer = data[k+6];
 	    units[idx].owner = data[k+7];
 	    units[idx].order = data[k+8];
 	    units[idx].pendingAction = data[k+9];
 	    units[idx].tileX = readShort(k+10, data);
 	    units[idx].tileY = readShort(k+12, data);
 	    units[idx].targetX = readShort(k+14, data);
 	    units[idx].targetY = readShort(k+16, data);
 	    units[idx].movePoints = readShort(k+18, data);
 	  }
 	  // record 2: 30 entries of 84 bytes
 	  data = dataCiv.getRecord(2);
 	  for (int idx = 0; idx < 30; idx++) {
 	    towns[idx] = new Town(this);
 	    towns[idx].improvements = new boolean[13];
 	    towns[idx].supportedUnits = new short[10];
 	    towns[idx].garrison = new short[10];
 	    // Entry layout: 3 flags, 13 improvement flags (3 to 15), 14 bytes (16 to 29), 7 shorts (30 to
 	    // 43), 10 supported units (44 to 63), 10 garrison units (64 to 83).
 	    int k = idx * 84;
 	    towns[idx].alive = data[k+0] == 1;
 	    towns[idx].celebrating = data[k+1] == 1;
 	    towns[idx].expansionBlocked = data[k+2] == 1;
 	    for (int s = 0; s < 13; s++) towns[idx].improvements[s] = data[k+3+s] == 1;
 	    towns[idx].productionKind = data[k+16];
 	    towns[idx].owner = data[k+17];
 	    towns[idx].entertainers = data[k+18];
 	    towns[idx].taxCollectors = data[k+19];
 	    towns[idx].scientists = data[k+20];
 	    towns[idx].size = data[k+21];
 	    towns[idx].workedTiles = data[k+22];
 	    towns[idx].production = data[k+23];
 	    towns[idx].lostWonder = data[k+24];
 	    towns[idx].nameGroup = data[k+25];
 	    towns[idx].nameIndex = data[k+26];
 	    towns[idx].number = data[k+27];
 	    towns[idx].phase = data[k+28];
 	    towns[idx].lostWonder = data[k+29];
 	    towns[idx].posX = readShort(k+30, data);
 	    towns[idx].posY = readShort(k+32, data);
 	    towns[idx].foodStock = readShort(k+34, data);
 	    towns[idx].progress = readShort(k+36, data);
 	    towns[idx].food = readShort(k+38, data);
 	    towns[idx].shields = readShort(k+40, data);
 	    towns[idx].trade = readShort(k+42, data);
 	    for (int n = 0; n < 10; n++) {
 	      towns[idx].supportedUnits[n] = readShort(k+44+(n<<1), data);
 	      towns[idx].garrison[n] = readShort(k+64+(n<<1), data);
 	    }
 	  }
 	  // record 3: 5 players of 56 bytes
 	  data = dataCiv.getRecord(3);
 	  for (int idx = 0; idx < 5; idx++) {
 	    civilizations[idx] = new Civilization(this);
 	    civilizations[idx].wonders = new boolean[14];
 	    civilizations[idx].wonderCities = new short[14];
 	    // Entry layout: 14 wonder flags, 14 wonder town shorts (14 to 41), 10 bytes (42 to 51), two
 	    // shorts (52 to 55).
 	    int k = idx * 56;
 	    for (int t = 0; t < 14; t++) {
 	      civilizations[idx].wonders[t] = data[k+t] == 1;
 	      civilizations[idx].wonderCities[t] = readShort(k+14+(t<<1), data);
 	      // A wonders entry sets wonderReports[t][0] for any player. It is never cleared here, so
 	      // stale values from earlier state remain.
 	      if (civilizations[idx].wonders[t]) wonderReports[t][0] = 1;
 	    }
 	    civilizations[idx].alive = data[k+42] == 1;
 	    civilizations[idx].nation = data[k+43];
 	    civilizations[idx].government = data[k+44];
 	    civilizations[idx].pendingGovernment = data[k+45];
 	    civilizations[idx].citiesFounded = data[k+46];
 	    civilizations[idx].anarchyTurns = data[k+47];
 	    civilizations[idx].state = data[k+48];
 	    civilizations[idx].luxuryRate = data[k+49];
 	    civilizations[idx].taxRate = data[k+50];
 	    civilizations[idx].scienceRate = data[k+51];
 	    civilizations[idx].capitalX = readShort(k+52, data);
 	    civilizations[idx].capitalY = readShort(k+54, data);
 	  }
 	  // record 4: map size, terrainMap and waypointTable
 	  int idx = 0;
 	  data = dataCiv.getRecord(4);
 	  mapWidth = readInt(0, data);
 	  mapHeight = readInt(4, data);
 	  for (int x = 0; x < mapWidth; x++) {
 	    // Each column copies mapHeight bytes, so every terrainMap[x] and tileTowns[x] needs at
 	    // least mapHeight entries.
 	    System.arraycopy(data, 8+idx, terrainMap[x], 0, mapHeight);
 	    idx += mapHeight;
 	  }
 	  for (int n = 0; n < 8; n++) {
 	    System.arraycopy(data, 8+idx, waypointTable[n], 0, 3);
 	    idx += 3;
 	  }
 	  buildRoutingTable((short)8);
 	  // record 5: flag grid
 	  idx = 0;
 	  data = dataCiv.getRecord(5);
 	  for (int x = 0; x < mapWidth; x++)
 	    for (int y = 0; y < mapHeight; y++) {
 	      // Two bytes per cell, column by column: cell (x, y) is at byte 2 * (x * mapHeight + y).
 	      flagGrid[x][y] = readShort(2*idx, data);
 	      idx++;
 	    }
 	  // record 6: cell codes
 	  idx = 0;
 	  data = dataCiv.getRecord(6);
 	  for (int x = 0; x < mapWidth; x++) {
 	    System.arraycopy(data, idx, tileTowns[x], 0, mapHeight);
 	    idx += mapHeight;
 	  }
 	  // record 7: game state
 	  idx = 0;
 	  data = dataCiv.getRecord(7);
 	  for (int n = 0; n < 6; n++) { achievementFired[n] = data[idx] == 1; idx++; }
 	  for (int n = 0; n < 5; n++) {
 	    for (int j = 0; j < 43; j++) { knownTechs[n][j] = data[idx] == 1; idx++; }
 	    System.arraycopy(data, idx, researchPlans[n], 0, 4);
 	    idx += 4;
 	  }
 	  gameYear = readInt(idx, data); idx += 4;
 	  levelIndex = readInt(idx, data); idx += 4;
 	  grain = readInt(idx, data); idx += 4;
 	  iron = readInt(idx, data); idx += 4;
 	  cursorX = readInt(idx, data); idx += 4;
 	  cursorY = readInt(idx, data); idx += 4;
 	  playerCount = readInt(idx, data); idx += 4;
 	  for (int n = 0; n < 5; n++) {
 	    coins[n] = readInt(idx, data); idx += 4;
 	    researchProgress[n] = readInt(idx, data); idx += 4;
 	    researchTargets[n] = readInt(idx, data); idx += 4;
 	  }
 	  turn = readInt(idx, data); idx += 4;
 	  // record 8: settings header
 	  idx = 0;
 	  data = dataCiv.getRecord(8);
 	  saveAvailable = data[idx++] == 1;
 	  musicOn = data[idx++] == 1;
 	  autoSaveOn = data[idx++] == 1;
 	  dialogResult = data[idx++];
 	  newScoreRank = data[idx++];
 	  for (int n = 0; n < 5; n++) { highScores[n] = readInt(idx, data); idx += 4; }
 	  dataCiv.closeRecordStore();
 	  focusIndex = 0;
 	  selectionMode = -127;
 	} catch (Exception ex) {
 	  // A failed read closes the store too, so that the next save can delete and rewrite it.
 	  try { dataCiv.closeRecordStore(); } catch (Exception ignored) {}
 	}
 }

  public void startNewGame(boolean newGame) {
  	loadMap();
  	clearGrid();
  	initTowns();
  	initYearAndTreasury();
  	resetTechs();
  	initUnits();
  	placeRuins();
  	cursorX = playerStarts[0][2];
  	cursorY = playerStarts[0][3];
  	for (loopIndex = 0; loopIndex < 6; loopIndex++) achievementFired[loopIndex] = false;
  	for (loopIndex = 0; loopIndex < 5   ; loopIndex++) {
  	  researchPlans[loopIndex][0] = -1;
  	  researchPlans[loopIndex][1] = -1;
  	  researchPlans[loopIndex][2] = -1;
  	  researchPlans[loopIndex][3] = -1;
  	}
  	if (newGame) {
  	  musicOn = true;
  	  autoSaveOn = true;
  	  highScoreChanged = false;
  	  saveGame(true, false);
  	}
  }

 // Writes the game to the record store; with headerOnly set only the settings header is written.
 public void saveGame(boolean updateDirty, boolean headerOnly) {
 	// saveAvailable is set only when both arguments are false. startNewGame passes true, so a
 	// fresh game keeps its saveAvailable value.
 	if (!updateDirty && !headerOnly) saveAvailable = true;
 	// Unless highScoreChanged is set, the whole store is deleted first, so the records added below
 	// get ids 1 to 8 in write order, which are the ids loadGame reads back. When highScoreChanged
 	// is set, the store is kept and only record 8 is overwritten in place.
 	if (!highScoreChanged) {
 	  try { RecordStore.deleteRecordStore("dataCiv"); }
 	  catch (RecordStoreException ignored) {}
 	}
 	try {
 	  dataCiv = RecordStore.openRecordStore("dataCiv", true);
 	  if (!headerOnly) {
 	    byte[] data = new byte[3000];
 	    for (int idx = 0; idx < 150; idx++) {
 	      int k = idx * 20;
 	      data[k+0] = (byte)(units[idx].alive ? 1 : 0);
 	      data[k+1] = (byte)(units[idx].visible ? 1 : 0);
 	      data[k+2] = (byte)(units[idx].ready ? 1 : 0);
 	      data[k+3] = (byte)(units[idx].fortified ? 1 : 0);
 	      data[k+4] = (byte)(units[idx].veteran ? 1 : 0);
 	      data[k+5] = units[idx].type;
 	      data[k+6] = (byte) units[idx].orderTimer;
 	      data[k+7] = units[idx].owner;
 	      data[k+8] = units[idx].order;
 	      data[k+9] = units[idx].pendingAction;
 	      writeShort(k+10, data, units[idx].tileX);
 	      writeShort(k+12, data, units[idx].tileY);
 	      writeShort(k+14, data, units[idx].targetX);
 	      writeShort(k+16, data, units[idx].targetY);
 	      writeShort(k+18, data, units[idx].movePoints);
 	    }
 	    dataCiv.addRecord(data, 0, data.length);
 	    byte[] townData = new byte[2520];
 	    for (int idx = 0; idx < 30; idx++) {
 	      int k = idx * 84;
 	      townData[k+0] = (byte)(towns[idx].alive ? 1 : 0);
 	      townData[k+1] = (byte)(towns[idx].celebrating ? 1 : 0);
 	      townData[k+2] = (byte)(towns[idx].expansionBlocked ? 1 : 0);
 	      for (int s = 0; s < 13; s++) townData[k+3+s] = (byte)(towns[idx].improvements[s] ? 1 : 0);
 	      townData[k+16] = towns[idx].productionKind;
 	      townData[k+17] = (byte) towns[idx].owner;
 	      townData[k+18] = towns[idx].entertainers;
 	      townData[k+19] = towns[idx].taxCollectors;
 	      townData[k+20] = towns[idx].scientists;
 	      townData[k+21] = towns[idx].size;
 	      townData[k+22] = towns[idx].workedTiles;
 	      townData[k+23] = towns[idx].production;
 	      townData[k+24] = towns[idx].lostWonder;
 	      townData[k+25] = towns[idx].nameGroup;
 	      townData[k+26] = towns[idx].nameIndex;
 	      townData[k+27] = towns[idx].number;
 	      townData[k+28] = towns[idx].phase;
 	      townData[k+29] = towns[idx].lostWonder;
 	      writeShort(k+30, townData, towns[idx].posX);
 	      writeShort(k+32, townData, towns[idx].posY);
 	      writeShort(k+34, townData, towns[idx].foodStock);
 	      writeShort(k+36, townData, towns[idx].progress);
 	      writeShort(k+38, townData, towns[idx].food);
 	      writeShort(k+40, townData, towns[idx].shields);
 	      writeShort(k+42, townData, towns[idx].trade);
 	      for (int n = 0; n < 10; n++) {
 	        writeShort(k+44+(n<<1), townData, towns[idx].supportedUnits[n]);
 	        writeShort(k+64+(n<<1), townData, towns[idx].garrison[n]);
 	      }
 	    }
 	    dataCiv.addRecord(townData, 0, townData.length);
 	    byte[] playerData = new byte[280];
 	    for (int idx = 0; idx < 5; idx++) {
 	      int k = idx * 56;
 	      for (int t = 0; t < 14; t++) {
 	        playerData[k+t] = (byte)(civilizations[idx].wonders[t] ? 1 : 0);
 	        writeShort(k+14+(t<<1), playerData, civilizations[idx].wonderCities[t]);
 	      }
 	      playerData[k+42] = (byte)(civilizations[idx].alive ? 1 : 0);
 	      playerData[k+43] = civilizations[idx].nation;
 	      playerData[k+44] = civilizations[idx].government;
 	      playerData[k+45] = civilizations[idx].pendingGovernment;
 	      playerData[k+46] = (byte) civilizations[idx].citiesFounded;
 	      playerData[k+47] = civilizations[idx].anarchyTurns;
 	      playerData[k+48] = civilizations[idx].state;
 	      playerData[k+49] = civilizations[idx].luxuryRate;
 	      playerData[k+50] = civilizations[idx].taxRate;
 	      playerData[k+51] = civilizations[idx].scienceRate;
 	      writeShort(k+52, playerData, civilizations[idx].capitalX);
 	      writeShort(k+54, playerData, civilizations[idx].capitalY);
 	    }
 	    dataCiv.addRecord(playerData, 0, playerData.length);
 	    int idx = 0;
 	    // 8 bytes of size, then one byte per map cell, then 8 waypointTable rows of 3 bytes, so 1112 = 8 +
 	    // 1080 + 24. mapWidth * mapHeight must stay at most 1080, the same limit as the flag and
 	    // cell records. Past it arraycopy throws, and the catch below drops the rest of the save.
 	    byte[] mapData = new byte[1112];
 	    writeInt(0, mapData, mapWidth);
 	    writeInt(4, mapData, mapHeight);
 	    for (int x = 0; x < mapWidth; x++) {
 	      System.arraycopy(terrainMap[x], 0, mapData, 8+idx, mapHeight);
 	      idx += mapHeight;
 	    }
 	    for (int n = 0; n < 8; n++) {
 	      System.arraycopy(waypointTable[n], 0, mapData, 8+idx, 3);
 	      idx += 3;
 	    }
 	    dataCiv.addRecord(mapData, 0, mapData.length);
 	    idx = 0;
 	    byte[] flagData = new byte[2160];
 	    for (int x = 0; x < mapWidth; x++)
 	      for (int y = 0; y < mapHeight; y++) {
 	        writeShort(2*idx, flagData, flagGrid[x][y]);
 	        idx++;
 	      }
 	    dataCiv.addRecord(flagData, 0, flagData.length);
 	    idx = 0;
 	    byte[] cellData = new byte[1080];
 	    for (int x = 0; x < mapWidth; x++) {
 	      System.arraycopy(tileTowns[x], 0, cellData, idx, mapHeight);
 	      idx += mapHeight;
 	    }
 	    dataCiv.addRecord(cellData, 0, cellData.length);
 	    idx = 0;
 	    // 6 achievement flags + 5 * (43 knownTechs + 4 slots) + 7 ints + 5 * 3 ints + turn = 6 + 235
 	    // + 28 + 60 + 4 = 333 bytes, all used.
 	    byte[] stateData = new byte[333];
 	    for (int n = 0; n < 6; n++) { stateData[idx] = (byte)(achievementFired[n] ? 1 : 0); idx++; }
 	    for (int n = 0; n < 5; n++) {
 	      for (int j = 0; j < 43; j++) { stateData[idx] = (byte)(knownTechs[n][j] ? 1 : 0); idx++; }
 	      System.arraycopy(researchPlans[n], 0, stateData, idx, 4);
 	      idx += 4;
 	    }
 	    writeInt(idx, stateData, gameYear); idx += 4;
 	    writeInt(idx, stateData, levelIndex); idx += 4;
 	    writeInt(idx, stateData, grain); idx += 4;
 	    writeInt(idx, stateData, iron); idx += 4;
 	    writeInt(idx, stateData, cursorX); idx += 4;
 	    writeInt(idx, stateData, cursorY); idx += 4;
 	    writeInt(idx, stateData, playerCount); idx += 4;
 	    for (int n = 0; n < 5; n++) {
 	      writeInt(idx, stateData, coins[n]); idx += 4;
 	      writeInt(idx, stateData, researchProgress[n]); idx += 4;
 	      writeInt(idx, stateData, researchTargets[n]); idx += 4;
 	    }
 	    writeInt(idx, stateData, turn); idx += 4;
 	    dataCiv.addRecord(stateData, 0, stateData.length);
 	  }
 	  // settings header, stored as record 8
 	  int idx = 0;
 	  // 5 single bytes plus 5 bonus ints: 5 + 20 = 25.
 	  byte[] hdr = new byte[25];
 	  hdr[idx++] = (byte)(saveAvailable ? 1 : 0);
 	  hdr[idx++] = (byte)(musicOn ? 1 : 0);
 	  hdr[idx++] = (byte)(autoSaveOn ? 1 : 0);
 	  hdr[idx++] = dialogResult;
 	  hdr[idx++] = newScoreRank;
 	  for (int n = 0; n < 5; n++) { writeInt(idx, hdr, highScores[n]); idx += 4; }
 	  if (!highScoreChanged) dataCiv.addRecord(hdr, 0, hdr.length);
 	  else                   dataCiv.setRecord(8, hdr, 0, hdr.length);
 	  dataCiv.closeRecordStore();
 	} catch (Exception ex) {
 	  // A failed write closes the store too, so that the next save can delete and rewrite it.
 	  try { dataCiv.closeRecordStore(); } catch (Exception ignored) {}
 	}
 }

 public int chebyshevDistance(int x1, int y1, int x2, int y2) {
 	// Larger of the two axis gaps. (0,0) to (3,-5) gives 5.
 	if (Math.abs(x1 - x2) >= Math.abs(y1 - y2)) return Math.abs(x1 - x2);
 	else return Math.abs(y1 - y2);
 }

 // Draws the absolute value right-aligned with digits from bgImage; style selects the digit style.
 public void drawNumber(int value, int x, int y, int style) {
 	// val grows only while a digit was drawn. Once value / val reaches 0 the remaining passes do
 	// nothing, so leading zeros are skipped and 0 still prints one "0".
 	int val = 1;
 	if (value < 0) value *= -1;
 	// At most 8 digits. The last pass draws value / 10^7 % 10, so higher digits are dropped.
 	for (int numPrint = 0; numPrint < 8; numPrint++) {
 	  int tmp = value / val;
 	  if (numPrint == 0 || tmp != 0) {
 	    int digit = tmp % 10;
 	    // The digit with weight 10^numPrint is drawn at x - 1 - 5 * numPrint. 305 puts 5 at x - 1,
 	    // 0 at x - 6, 3 at x - 11. The glyph is taken from column digit * 5, and a style other than 0
 	    // to 2 draws nothing.
 	    if (style == 0) drawClippedImage(bgImage, x + 5 * (7 - numPrint) - 36, y, digit * 5, 7, 5, 7);
 	    else if (style == 1) drawClippedImage(bgImage, x + 5 * (7 - numPrint) - 36, y, digit * 5, 14, 3, 5);
 	    else if (style == 2) drawClippedImage(bgImage, x + 5 * (7 - numPrint) - 36, y, digit * 5, 0, 3, 5);
 	    val *= 10;
 	  }
 	}
 }

 public void drawProgressBar(int maxValue, int value, int x, int y, int width, int height) {
 	int filled = 0;
 	// Fixed point with 1024 as one pixel. maxValue 200 over width 50 gives step 4096, and value
 	// 100 fills 25 pixels. With a nonzero value, maxValue * 1024 must be at least width, or step
 	// is 0 and the division throws.
 	int step = maxValue * 1024 / width;
 	if (value != 0) filled = value * 1024 / step;
 	graphics.setColor(0xFFFFFF);
 	graphics.fillRect(x, y, width, height);
 	graphics.setColor(65280);
 	graphics.fillRect(x, y, filled, height);
 }

 // Reads image number IndexOfImageInsideIDT from the packed resource "/<fileName>.idt".
 public Image loadSprite(String fileName, int IndexOfImageInsideIDT) {
 	byte buffer[] = new byte[4];
 	try {
 	  is = getClass().getResourceAsStream("/" + fileName + ".idt");
 	  // readFully and skipBytes go on until all bytes are read or skipped, as one read or skip of
 	  // the stream may stop short.
 	  DataInputStream in = new DataInputStream(is);
 	  in.readFully(buffer, 0, 4);
 	  int totalImage = readInt(0, buffer);
 	  in.skipBytes(IndexOfImageInsideIDT << 2);
 	  in.readFully(buffer, 0, 4);
 	  int imageStart = readInt(0, buffer);
 	  in.readFully(buffer, 0, 4);
 	  int imageEnd = readInt(0, buffer);
 	  // The stream now sits after the count, the offsets up to IndexOfImageInsideIDT and two more.
 	  // This skips the rest of a count+1 entry offset table plus imageStart, so offsets count
 	  // from the end of that table. Example: count 3, index 1: at byte 16, skip 4 + addr1, landing
 	  // at 20 + addr1.
 	  in.skipBytes(((totalImage - IndexOfImageInsideIDT - 1) << 2) + imageStart);
 	  // Image length is the gap to the next offset, so the table needs one extra entry after the
 	  // last image.
 	  byte imageData[] = new byte[imageEnd - imageStart];
 	  in.readFully(imageData, 0, imageEnd - imageStart);
 	  is.close();
 	  is = null;
 	  // animTicks advances and a repaint is requested once per loaded image, with a 10 ms pause
 	  // before decoding. Any failure returns null.
 	  animTicks++;
 	  repaint();
 	  try {
 	    Thread.sleep(10);
 	  } catch (Exception ignored) {
 	  }
 	  return Image.createImage(imageData, 0, imageEnd - imageStart);
 	} catch (Exception ex) {
 	  return null;
 	}
 }

 public void playMusic(int musicID, int loopCount) {
 	// Does nothing while music is off. Otherwise the current track is stopped first, so at most
 	// one player is held.
 	if (musicOn) {
 	  stopMusic();
 	  try {
 	    musicStream = getClass().getResourceAsStream("/" + musicID + ".mid");
 	    // musicPlayers has two slots, so musicID must be 0 or 1 and names "/0.mid" or "/1.mid".
 	    musicPlayers[musicID] = Manager.createPlayer(musicStream, "audio/midi");
 	    // currentMusicId is set as soon as the player exists, so stopMusic also closes a player whose
 	    // realize or start failed.
 	    currentMusicId = musicID;
 	    musicPlayers[musicID].setLoopCount(loopCount);
 	    musicPlayers[musicID].realize();
 	    musicPlayers[musicID].start();
 	    musicStream = null;
 	  } catch (Exception ignored) {
 	  }
 	}
 }

 public void stopMusic() {
 	if (currentMusicId != -1) {
 	  try {
 	    musicPlayers[currentMusicId].stop();
 	    musicPlayers[currentMusicId].close();
 	    musicPlayers[currentMusicId] = null;
 	    // Reached only if stop and close both succeed. Otherwise currentMusicId stays set and the next
 	    // call tries again.
 	    currentMusicId = -1;
 	  } catch (Exception ignored) {
 	  }
 	}
 }

  public void resetTurnState() {
   turn = 0;
   turnStep = 0;
   currentSide = 1;
   sideIndex = 1;
   turnUnitSlot = 0;
   actionTaken = false;
 }

    public void runTurnStep() {
        switch (this.turnStep) {
            case 0: {
                if (!this.civilizations[this.currentSide].alive) {
                    --this.sideIndex;
                    this.turnStep = 3;
                    return;
                }
                this.updateSide(this.currentSide);
                runComputerTowns();
                // unitOrder holds one block of slotSize entries per live side. For example,
                // slotSize 20 and sideIndex 2 give entries 40 to 44 for a side with five units.
                this.phase = slotSize * this.sideIndex;
                this.unitLimit = this.phase + unitCounts[this.currentSide];
                this.turnUnitSlot = this.phase;
                this.turnStep = 2;
                return;
            }
            case 2: {
                if (!this.moving && unitOrder[this.turnUnitSlot] != -128) {
                    this.routeUnit(unitOrder[this.turnUnitSlot]);
                }
                if (this.moving) {
                    if (this.trailPoints[2][0] == 0 && this.trailPoints[2][1] == 0) {
                        this.moveSelectedUnit();
                    }
                    if (this.hasCredits) {
                        this.needsRedraw = true;
                    }
                }
                // A unit stays current across calls until it is inactive or its slot holds -128.
                // Only then does the cursor move to the next slot.
                if (unitOrder[this.turnUnitSlot] == -128 || !units[unitOrder[this.turnUnitSlot]].ready) {
                    this.hasCredits = false;
                    ++this.turnUnitSlot;
                    if (this.turnUnitSlot < this.unitLimit) {
                        return;
                    }
                    this.turnStep = 3;
                }
                return;
            }
            case 6: {
                if (!this.moving) {
                    this.phase = 0;
                    this.unitLimit = unitCounts[0];
                    this.loopIndex = this.phase;
                    while (this.loopIndex < this.unitLimit) {
                        // Only side 0 units are scanned. The first unit in mode 6 that still has
                        // reach and is off its target starts moving, at most one per call.
                        if (units[unitOrder[this.loopIndex]].order == 6 && units[unitOrder[this.loopIndex]].alive && units[unitOrder[this.loopIndex]].ready && units[unitOrder[this.loopIndex]].movePoints > 0 && (units[unitOrder[this.loopIndex]].tileX != units[unitOrder[this.loopIndex]].targetX || units[unitOrder[this.loopIndex]].tileY != units[unitOrder[this.loopIndex]].targetY)) {
                            this.moveTo(unitOrder[this.loopIndex], units[unitOrder[this.loopIndex]].targetX, units[unitOrder[this.loopIndex]].targetY);
                            centerOn(this.cursorX, this.cursorY);
                            attackFlag = false;
                            break;
                        }
                        ++this.loopIndex;
                    }
                }
                if (this.moving) {
                    if (this.trailPoints[2][0] == 0 && this.trailPoints[2][1] == 0) {
                        this.moveSelectedUnit();
                    }
                    repaint();
                    return;
                }
                // The game-over check and the start of the player turn run only after every such
                // automatic move has finished.
                checkGameOver();

                // Screen states 36 to 39 hold the turn loop; nothing further runs while one is
                // shown.
                if (screenState >= 36 && screenState <= 39) {
                    return;
                }

                if (!this.techDiscovered) {
                    changeScreen(14);
                    finishTurn();
                    return;
                }
                this.techDiscovered = false;
                if (this.researchTargets[0] == -127 && this.townCounts[0] > 0) {
                    this.changeScreen(26);
                    this.needsRedraw = true;
                    return;
                }
                return;
            }
            case 3: {
                this.turnUnitSlot = 0;
                ++this.currentSide;
                // A dead side leaves turnStep at 3, so the next call skips past it without running
                // case 0.
                if (this.currentSide < 5) {
                    if (!this.civilizations[this.currentSide].alive) {
                        return;
                    }
                    ++this.sideIndex;
                }
                this.turnStep = 0;
                // The round closes only after every side index up to playerCount has been visited.
                // Then side 0's update runs, and case 6 follows.
                if (this.currentSide >= this.playerCount && (screenState < 36 || screenState > 39)) {
                    this.advanceTurn();
                    if (gameYear >= 2000) {

                        dialogLineCount = this.wrapText(messages[39] + " &", true, 154);
                        savedText = pendingText;
                        pendingText = null;
                        this.saveAvailable = false;
                        ended = true;
                        dialogResult = 1;
                        changeScreen(38);
                        return;
                    }

                    this.currentSide = 0;

                    this.updateSide(this.currentSide);
                    this.turnStep = 6;
                    return;
                }
            }
        }
    }

    public void updateSide(int side) {
        int pop = 0;
        byte savedProduction = -1;
        short savedProgress = 0;
        if (this.townCounts[side] >= 1) {
            // upkeepPaid still holds side 0's upkeep of the last turn here. Only side 0 adds to the
            // two totals, so only its update resets them.
            if (side == 0 && this.coins[0] == 0 && this.upkeepPaid > 0) {
                this.queueTownNotice(this.cityIds[0][0], 20);
            }
            if (side == 0) {
                this.goldGained = 0;
                this.upkeepPaid = 0;
            }
            for (int i = 0; i < this.townCounts[side]; ++i) {
                int townId = this.cityIds[side][i];
                int resource = 0;

                if (towns[townId].phase != 10) {
                    this.computeTownYields(townId);
                    towns[townId].progress = (short) (towns[townId].progress + towns[townId].shields);
                    resource = towns[townId].food;
                    // A research city whose job was cleared turns progress into coins at half
                    // value and keeps the remainder. For example, 7 progress gives 3 coins and
                    // leaves 1.
                    if (towns[townId].production == -127 && towns[townId].productionKind == 2) {
                        this.coins[side] += towns[townId].progress / 2;
                        towns[townId].progress = (short) (towns[townId].progress % 2);
                    }
                }

                // Income minus upkeep of two per size step. For example, resource 10 and size 3
                // give 4.
                int cityMoney = (resource - (towns[townId].size << 1));
                int cap = this.computeFoodBoxSize(townId);

                // Stock never goes negative. A shortfall empties it and costs the city one size
                // instead.
                if (towns[townId].foodStock + cityMoney >= 0) {
                    towns[townId].foodStock = (short) (towns[townId].foodStock + cityMoney);

                    if (towns[townId].foodStock > cap) {
                        towns[townId].foodStock = (short) cap;
                    }
                    if (cityMoney < 0) {
                        if (side == 0) {
                            this.queueTownNotice(townId, 11);
                        }
                    }

                } else {
                    towns[townId].foodStock = 0;

                    // The city shrinks when its stock runs out
                    if (towns[townId].size < 22) {
                        int bestTile = this.findRemovalCell(townId);
                        if (bestTile == -127) {
                            if (towns[townId].scientists > 0) {
                                --towns[townId].scientists;
                            } else if (towns[townId].taxCollectors > 0) {
                                --towns[townId].taxCollectors;
                            } else if (towns[townId].entertainers > 0) {
                                --towns[townId].entertainers;
                            }

                        } else {
                            Town unit = towns[townId];
                            --unit.workedTiles;
                            // bestTile indexes a 5×5 square centred on the city: dx = bestTile%5 −
                            // 2, dy = bestTile/5 − 2. For example, tile 7 is dx 0, dy −1. Only x
                            // is reduced modulo mapWidth.
                            this.clearTileFlag(256, (towns[townId].posX - 2 + bestTile % 5) % this.mapWidth, towns[townId].posY - 2 + bestTile / 5);
                            this.tileTown((short) -128, (towns[townId].posX - 2 + bestTile % 5) % this.mapWidth, towns[townId].posY - 2 + bestTile / 5);
                        }
                    }

                    --towns[townId].size;
                    if (towns[townId].size <= 0) {
                        // The next town has moved into slot i of the compacted list.
                        this.removeTown(townId);
                        --i;
                        continue;
                    }
                    if (side == 0) {
                        this.queueTownNotice(townId, 4);
                    }

                }

                // A city in state 10 does not grow, pay upkeep or fill the bar until happy[4]
                // is back to at least unhappy[4].
                if (towns[townId].phase == 10) {
                    this.computeHappiness(townId);
                    if (happy[4] < unhappy[4]) {
                        continue;
                    }
                    towns[townId].phase = 0;
                } else {
                    if (towns[townId].foodStock >= cap || this.civilizations[side].government == 3 && towns[townId].celebrating) {
                        // Side 0 cities of size 10 or more without flag 0 do not grow; they only
                        // log entry 1.
                        if (side == 0 && towns[townId].size >= 10 && !hasImprovement(townId, 0)) {
                            if (side == 0) {
                                this.queueTownNotice(townId, 1);
                            }
                        } else {
                            towns[townId].foodStock = (short) Math.max(towns[townId].foodStock - cap, 0);
                            towns[townId].size = (byte) (towns[townId].size + 1);
                            if (hasImprovement(townId, 7)
                                    || this.hasWonder(townId, 6, false)) {
                                // The new cost is computed after size has gone up. Half of it is
                                // credited back when flag 7 or ability 6 applies.
                                towns[townId].foodStock = (short) (towns[townId].foodStock + (this.computeFoodBoxSize(townId) / 2));
                            }

                            int area = this.findPlacement(townId);
                            // If no tile is free, tiers fill in order, each up to 8. When all
                            // three are at 8, size still rises with nothing added.
                            if (area == -127) {
                                if (towns[townId].entertainers < 8) {
                                    ++towns[townId].entertainers;
                                } else if (towns[townId].taxCollectors < 8) {
                                    ++towns[townId].taxCollectors;
                                } else if (towns[townId].scientists < 8) {
                                    ++towns[townId].scientists;
                                }
                            } else {
                                towns[townId].workedTiles++;
                                this.setTileFlag(256, (towns[townId].posX - 2 + area % 5) % this.mapWidth, towns[townId].posY - 2 + area / 5);
                                this.tileTown((short) townId, (towns[townId].posX - 2 + area % 5) % this.mapWidth, towns[townId].posY - 2 + area / 5);
                            }

                            if (side != 0) {
                                // Computer cities pick up improvements in sideCodes. They consider
                                // at most min(size, 12) entries and skip -127 slots.
                                for (int j = 0; j < 12; ++j) {
                                    if (towns[townId].size <= j) {
                                        break;
                                    }
                                    if (this.sideCodes[j] != -127) {
                                        if (this.hasTech(side, this.improvementRules[this.sideCodes[j]][0], false)
                                                && !hasImprovement(townId, this.sideCodes[j])) {
                                            towns[townId].improvements[this.sideCodes[j]] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                this.computeHappiness(townId);
                if (side == 0) {
                    if (happy[4] < unhappy[4]) {
                        towns[townId].phase = 10;
                        this.queueTownNotice(townId, 18);
                    }

                    int territoryCount = towns[townId].size - towns[townId].workedTiles;
                    if (this.civilizations[side].capitalX != -127 && towns[townId].size > 2 && happy[4] > 0 && happy[4] > content[4] + territoryCount && unhappy[4] == 0 && !towns[townId].celebrating) {
                        towns[townId].celebrating = true;
                        this.queueTownNotice(townId, 102);
                    }

                    // This clears celebrating on exactly the negation of the condition that set it.
                    // Cities whose state does not change log nothing.
                    if (towns[townId].celebrating && (this.civilizations[side].capitalX == -127 || towns[townId].size < 3 || happy[4] <= 0 || happy[4] <= content[4] + territoryCount || unhappy[4] > 0)) {
                        towns[townId].celebrating = false;
                        this.queueTownNotice(townId, 103);
                    }

                    // pop sums the triangular number of every side 0 city size. It feeds the level
                    // check at the end.
                    pop += this.triangularNumber(towns[townId].size);
                    this.coins[0] += this.tax;

                    this.goldGained += this.tax;
                    // Pay the upkeep of each improvement, or lose it
                    for (int improvement = 0; improvement < 13; ++improvement) {
                        if (towns[townId].improvements[improvement]) {
                            if (this.coins[0] >= this.improvementRules[improvement][2]) {
                                this.coins[0] -= this.improvementRules[improvement][2];
                                this.upkeepPaid += this.improvementRules[improvement][2];
                            } else {
                                int refund = this.removeImprovement(townId, improvement);
                                this.coins[0] += refund;
                                this.upkeepPaid -= this.improvementRules[improvement][2];
                                this.queueTownNotice(townId, 21);
                            }
                        }
                    }
                } else if (this.researchPlans[side][0] == -1) {
                    if (this.extraCounts[side] > 1 && towns[townId].shields > 4) {
                        // A plan is only made while the side has none (slot 0 is -1), has
                        // extraCounts above 1, and the city grows faster than 4.
                        this.researchPlans[side][0] = this.buildableImprovements[side][this.lastChoice[side]];

                        this.researchPlans[side][1] = (byte) townId;
                        // Countdown in turns is cost×100 divided by (progress + 1 + levelIndex), at
                        // most 127. For example, cost 3, progress 49 and levelIndex 0 give 300 / 50 = 6.
                        this.researchPlans[side][2] = (byte) Math.min(this.wonderStats[this.researchPlans[side][0]][1] * 100 / (towns[townId].progress + 1 + levelIndex), 127);
                        this.researchPlans[side][3] = 1;

                    }
                } else if (!actionTaken) {
                    if (townId == this.researchPlans[side][1]) {
                        if (--this.researchPlans[side][2] < 0) {
                            actionTaken = true;

                            // When the plan fires, the city's old job and progress are kept in
                            // these locals so the computer side can restore them once the research
                            // completes. They keep their initial -1 and 0 when no plan switched a
                            // city during this call.
                            savedProduction = towns[townId].production;
                            savedProgress = towns[townId].progress;
                            towns[townId].productionKind = 2;
                            towns[townId].production = this.researchPlans[side][0];
                            // Progress is set to the full research cost, so the research loop
                            // below finishes the tech during this same call.
                            towns[townId].progress = (short) (this.wonderStats[towns[townId].production][1] * 100);
                            // Every other side planning the same tech drops its whole plan.
                            for (int j = 0; j < 5; ++j) {
                                if (j != side) {
                                    if (this.researchPlans[j][0] == this.researchPlans[side][0]) {
                                        this.researchPlans[j][0] = -1;
                                        this.researchPlans[j][1] = -1;
                                        this.researchPlans[j][2] = -1;
                                        this.researchPlans[j][3] = -1;
                                    }
                                }
                            }
                            this.researchPlans[side][0] = -1;
                            this.researchPlans[side][1] = -1;
                            this.researchPlans[side][2] = -1;
                            this.researchPlans[side][3] = -1;
                        }
                    }
                }

                this.researchProgress[side] += this.science;
            }

            if (side == 0) {
                // Requiring a positive bar stops a zero score from firing every turn.
                if (this.researchProgress[side] > 0 && this.researchProgress[side] >= this.computeResearchCost(0)) {
                    this.researchProgress[side] = 0;

                    this.techDiscovered = true;
                    if (this.computeResearchCost(0) != 0) {
                        this.discoverTech(side, this.researchTargets[side]);
                    }
                    this.incrementTechCount(0);
                    if (freeTechPending) {
                        freeTechPending = false;

                        // Starting the bar full makes the next update fire again, as long as
                        // computeResearchCost is unchanged.
                        this.researchProgress[side] = this.computeResearchCost(side);

                    }
                }
            } else if (this.researchProgress[side] > 0 && this.researchProgress[side] >= this.computeResearchCost(side)) {
                this.researchProgress[side] = 0;
                if (this.computeResearchCost(side) != 0) {
                    this.discoverTech(side, this.researchTargets[side]);
                }

                // cardData rows start at side 1, hence side - 1.
                this.researchTargets[side] = (this.aiResearchOrder[side - 1][this.techsDiscovered[side]]);
                this.incrementTechCount(side);
            }

            // Advance each city's current production: a unit, an improvement or a wonder
            for (int i = 0; i < this.townCounts[side]; ++i) {
                int townId = this.cityIds[side][i];
                if (towns[townId].productionKind == 0) {
                    boolean stillBuildable = false;
                    for (int j = 0; j < 10; ++j) {
                        if (this.buildable[side][j] == -128) {
                            break;
                        }
                        if (this.buildable[side][j] == towns[townId].production) {
                            stillBuildable = true;
                            break;
                        }
                    }
                    if (!stillBuildable) {
                        this.chooseUnitType(townId);
                        if (side == 0) {
                            this.queueTownNotice(townId, 69);
                        }
                    }
                    int threshold;
                    if (side == 0) {
                        // The player pays ten per cost point. Computer sides pay the difficultyTable
                        // factor for the current level.
                        threshold = this.unitStats[towns[townId].production][3] * 10;
                    } else {
                        threshold = this.unitStats[towns[townId].production][3] * this.difficultyTable[this.levelIndex][4];
                    }
                    // A unit spawns only while the side's block in unitOrder still has room
                    // (unitCounts below slotSize).
                    if (towns[townId].progress > threshold && slotSize > unitCounts[side]) {
                        int slot = this.freeSlotOf(townId);
                        if (slot == -127) {
                            if (side == 0) {
                                this.queueTownNotice(townId, 3);
                            } else {
                                // With no free slot, a computer city removes its first spawned
                                // unit. The new unit waits for a later turn.
                                this.removeUnit(towns[townId].supportedUnits[0]);
                            }
                        } else if (this.collectUnitsAt(towns[townId].posX, towns[townId].posY) < 10) {
                            // Job 9 costs the city one size, so it needs size 2 or more.
                            if (towns[townId].production == 9) {
                                if (towns[townId].size < 2) {
                                    continue;
                                }

                                if (towns[townId].size < 22) {
                                    int bestTile = this.findRemovalCell(townId);
                                    if (bestTile == -127) {
                                        if (towns[townId].scientists > 0) {
                                            --towns[townId].scientists;
                                        } else if (towns[townId].taxCollectors > 0) {
                                            --towns[townId].taxCollectors;
                                        } else if (towns[townId].entertainers > 0) {
                                            --towns[townId].entertainers;
                                        }

                                    } else {
                                        Town unit = towns[townId];
                                        --unit.workedTiles;
                                        this.clearTileFlag(256, (towns[townId].posX - 2 + bestTile % 5) % this.mapWidth, towns[townId].posY - 2 + bestTile / 5);
                                        this.tileTown((short) -128, (towns[townId].posX - 2 + bestTile % 5) % this.mapWidth, towns[townId].posY - 2 + bestTile / 5);
                                    }

                                }

                                --towns[townId].size;
                            }
                            int newUnit = this.spawnUnit(towns[townId].production, (byte) towns[townId].owner, towns[townId].posX,
                                    towns[townId].posY);
                            if (newUnit != -127) {

                                if (this.hasImprovement(townId, 2) && !this.hasTech(towns[townId].owner, 16, true)) {
                                    units[newUnit].veteran = true;
                                }
                                towns[townId].supportedUnits[slot] = (short) newUnit;
                                towns[townId].progress = 0;
                                if (side == 0) {
                                    this.queueTownNotice(townId, 50);
                                }
                            }

                        }
                    }
                } else if (towns[townId].productionKind == 1) {
                    // The same amount, cost×10, is what removeImprovement refunds.
                    int bar = this.improvementRules[towns[townId].production][1] * 10;

                    if (towns[townId].progress > bar) {
                        towns[townId].improvements[towns[townId].production] = true;

                        // Improvement 10 moves the capital: the city at the old capital coordinates
                        // loses it first.
                        if (towns[townId].production == 10) {
                            for (int j = 0; j < this.townCounts[side]; ++j) {
                                int otherTown = this.cityIds[side][j];
                                if (towns[otherTown].alive) {
                                    if (towns[otherTown].posX == this.civilizations[side].capitalX && towns[otherTown].posY == this.civilizations[side].capitalY) {
                                        towns[otherTown].improvements[10] = false;
                                    }

                                }
                            }
                            this.civilizations[side].capitalX = towns[townId].posX;
                            this.civilizations[side].capitalY = towns[townId].posY;
                        }

                        this.productionCursor--;

                        towns[townId].progress = 0;
                        if (side == 0) {
                            this.queueTownNotice(townId, 50);
                        }
                    }
                } else if (towns[townId].productionKind == 2) {
                    // The wonder completes only while wonderReports slot 0 for it is not 1.
                    if (towns[townId].production != -127 && this.wonderReports[towns[townId].production][0] != 1 && towns[townId].progress >= this.wonderStats[towns[townId].production][1] * 100) {
                        this.unbuiltWonders[towns[townId].production] = false;

                        this.productionCursor--;

                        this.civilizations[side].wonders[towns[townId].production] = true;
                        this.civilizations[side].wonderCities[towns[townId].production] = (short) townId;
                        towns[townId].progress = 0;
                        this.wonderReports[towns[townId].production][1] = towns[townId].owner;
                        // Other side 0 cities researching the same tech lose the job. Next turn,
                        // their progress turns into coins.
                        for (int j = 0; j < this.townCounts[0]; ++j) {
                            if (this.cityIds[0][j] != townId) {
                                if (towns[this.cityIds[0][j]].productionKind == 2 && towns[this.cityIds[0][j]].production == towns[townId].production) {
                                    towns[this.cityIds[0][j]].production = -127;
                                    towns[this.cityIds[0][j]].lostWonder = towns[townId].production;
                                    this.queueTownNotice(this.cityIds[0][j], 19);
                                }
                            }
                        }
                        if (side == 0) {
                            this.queueTownNotice(townId, 50);
                        } else {
                            this.queueTownNotice(this.cityIds[0][0], 107);
                        }
                        if (towns[townId].production == 8) {

                            // Only side 0's update consumes the flag, so only side 0 sets it.
                            if (side == 0) {
                                freeTechPending = true;
                            }
                            this.researchProgress[side] = this.computeResearchCost(side);

                        }
                        if (towns[townId].production == 1) {
                            libraryTechsPending = 0;
                            // moves counts, per flag the side lacks, how many other sides hold it.
                            // Two or more holders are enough.
                            for (int j = 0; j < 43; ++j) {
                                moves = 0;
                                if (!this.hasTech(side, j, false)) {
                                    for (int k = 0; k < playerCount; ++k) {
                                        if (k != side && this.hasTech(k, j, false)) {
                                            if (++moves > 1) {
                                                if (side == 0) {
                                                    libraryTechsPending++;
                                                    this.queueTownNotice(townId, 106);
                                                } else {
                                                    this.knownTechs[side][j] = true;
                                                    this.flagged[side][j] = false;

                                                    collectBuildableUnits(side);
                                                    this.collectBuildableImprovements(side, -1);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Computer sides go back to their previous job after finishing research
                        if (side > 0) {
                            towns[townId].productionKind = 0;
                            towns[townId].production = savedProduction;
                            towns[townId].progress = savedProgress;
                        }
                        for (int j = 0; j < this.playerCount; ++j) {
                            this.collectBuildableImprovements(j, -1);
                        }
                    }
                }
            }
            if (side == 0) {
                int nextThreshold = 0;
                // The threshold for level L is the sum of 100 + 250a for a = 0..L. For example, it
                // is 100, then 450, then 1050. At most one level is gained per turn.
                for (int a = 0; a <= rank; a++) {
                    nextThreshold += 100 + a * 250;
                }
                if (pop > nextThreshold) {
                    rank++;
                    this.queueTownNotice(this.cityIds[0][0], 104);
                }
            }
        }
    }

    public void chooseUnitType(int townId) {
        byte sortBy = towns[townId].production;
        byte statIndex = 1;
        short owner = towns[townId].owner;
        // Stat index 0 is compared when the current job's stat 0 exceeds stat 1; otherwise index 1
        // is compared.
        if (this.unitStats[sortBy][0] > this.unitStats[sortBy][1]) {
            statIndex = 0;
        }
        byte max = 6;
        for (int i = 0; i < 10; i++) {
            if (this.buildable[owner][i] == -128) {
                break;
            }
            // Ties go to the later entry because of <=. Type 6 is the fallback when the list is
            // empty.
            if (statIndex == 1 && this.unitStats[max][1] <= this.unitStats[this.buildable[owner][i]][1]
                    || statIndex == 0 && this.unitStats[max][0] <= this.unitStats[this.buildable[owner][i]][0]) {
                max = this.buildable[owner][i];
            }
        }
        towns[townId].production = max;
    }

    public int removeImprovement(int townId, int improvement) {
        this.soldImprovement = improvement;

        towns[townId].improvements[improvement] = false;

        if (improvement == 10) {
            // Losing improvement 10 leaves the side with no capital, marked by -127.
            this.civilizations[towns[townId].owner].capitalX = -127;
            this.civilizations[towns[townId].owner].capitalY = -127;
        }
        collectBuildableImprovements(towns[townId].owner, townId);
        return this.improvementRules[improvement][1] * 10;
    }

    public void routeUnit(int id) {
        int nearest = this.findNearestUnit(this.units[id].owner, 0, 5, this.units[id].tileX, this.units[id].tileY);
        // -128 from findNearestUnit means nothing was found, so the unit follows its own target
        // and pending action.
        int action = nearest == -128 ? 0 : 1;
        this.selectedIndex = id;

        if (action == 1) {
            if (this.units[id].order == 12 || this.units[id].order == 5) {
                this.units[id].ready = false;
            } else {
                this.units[id].order = 0;
                nearest = this.findNearestUnit(this.units[id].owner, 0, 5, this.units[id].tileX, this.units[id].tileY);
                int d = this.chebyshevDistance(this.units[id].tileX, this.units[id].tileY, this.units[nearest].tileX, this.units[nearest].tileY);

                int role = this.unitRole(id);

                if (role == 3) {
                    // A target is in reach when d ≤ reach/3, or when reach%3 > 0 and d < 2. For
                    // example, reach 6 covers d ≤ 2, and reach 2 covers only d ≤ 1.
                    if (this.units[id].movePoints / 3 < d
                            && (this.units[id].movePoints % 3 <= 0 || d >= 2)) {
                        // Only when neither side can reach the other does the unit close in. If
                        // only the target can reach, action 12 is performed instead.
                        if (this.units[nearest].movePoints / 3 < d
                                && (this.units[nearest].movePoints % 3 <= 0 || d >= 2)) {
                            this.moveTo(id, this.units[nearest].tileX, this.units[nearest].tileY);
                        } else {
                            this.performAction(12);
                            // Done for this turn, even when a full garrison left it unchanged.
                            this.units[id].ready = false;
                        }
                    } else {
                        this.moveTo(id, this.units[nearest].tileX, this.units[nearest].tileY);
                    }
                } else if (this.unitRole(id) == 2) {
                    int b = this.townAt(this.units[id].tileX, this.units[id].tileY);
                    byte unitsHere = (byte) this.collectUnitsAt(this.units[id].tileX, this.units[id].tileY);

                    // A unit holds a coded cell with 2 or fewer units on it, switching to mode 12.
                    if (b != -127 && unitsHere <= 2) {
                        this.units[id].ready = false;
                        this.units[id].order = 12;
                    } else {
                        this.moveTo(id, this.units[nearest].tileX, this.units[nearest].tileY);
                    }
                } else {
                    nearest = this.findNearestUnit(this.units[id].owner, 1, 1,
                            this.units[id].tileX, this.units[id].tileY);
                    if (nearest == -128) {
                        this.units[id].ready = false;
                    } else {
                        this.startMove(id, this.units[nearest].tileX, this.units[nearest].tileY);
                    }
                }
            }
        } else if (this.units[id].pendingAction == -128) {
            this.units[id].ready = false;
        } else if (this.units[id].tileX == this.units[id].targetX && this.units[id].tileY == this.units[id].targetY) {
            this.performAction(this.units[id].pendingAction);
            this.units[id].pendingAction = -128;
        } else if (this.canMoveTo(this.units[id].tileX, this.units[id].tileY, this.units[id].targetX, this.units[id].targetY)) {
            this.startMove(id, this.units[id].targetX, this.units[id].targetY);
        } else {
            nearest = this.nextStepToward(this.units[id].tileX, this.units[id].tileY, this.units[id].targetX, this.units[id].targetY);
            // waypointTable columns 1 and 2 are the x and y of the next step. With no route the unit
            // stops for this turn.
            if (nearest == -127) {
                this.units[id].ready = false;
            } else {
                this.startMove(id, (short) this.waypointTable[nearest][1], (short) this.waypointTable[nearest][2]);
            }
        }

    }

    public void moveTo(int id, short x, short y) {
        if (this.canMoveTo(this.units[id].tileX, this.units[id].tileY, x, y)) {
            this.startMove(id, x, y);
        } else {
            int waypoint = this.nextStepToward(this.units[id].tileX, this.units[id].tileY, x, y);
            if (waypoint == -127) {
                this.units[id].ready = false;
            } else {
                this.startMove(id, (short) this.waypointTable[waypoint][1], (short) this.waypointTable[waypoint][2]);
            }
        }
    }

    public void startMove(int id, short x, short y) {
        this.moveDirection = this.directionTowards(this.units[id].tileX, this.units[id].tileY, x, y);
        this.moving = true;
        selectedIndex = id;
        this.findAttackTarget();
        // The cursor follows the mover's start cell.
        this.cursorX = this.units[id].tileX;
        this.cursorY = this.units[id].tileY;
    }

    public int findTownSiteDirection(int host) {
        int level;

        int direction;

        int cellX, cellY;
        // Straight directions first, then diagonals whose straight neighbour is also free
        for (direction = 0; direction < 4; direction++) {
            cellX = towns[host].posX + directionOffsets[direction][0];
            cellY = towns[host].posY + directionOffsets[direction][1];

            level = this.terrainAt(cellX, cellY);
            if (level == 16) {
                continue;
            }
            if (level == 3) {
                continue;
            }

            if (-128 == this.findNearestTown(towns[host].owner, 2, 2, cellX, cellY)) {
                return direction;
            }
        }
        for (direction = 0; direction < 4; direction++) {
            cellX = towns[host].posX + directionOffsets[4 + direction][0];
            cellY = towns[host].posY + directionOffsets[4 + direction][1];

            level = this.terrainAt(cellX, cellY);
            if (level == 16) {
                continue;
            }
            if (level == 3) {
                continue;
            }

            // Diagonal 4+d also needs straight d free of units. For example, (3,3) needs (4,0).
            if (-128 == this.findNearestTown(towns[host].owner, 2, 2, cellX, cellY)
                    && -128 == this.findNearestTown(towns[host].owner, 2, 2,
                    towns[host].posX + directionOffsets[direction][0],
                    towns[host].posY + directionOffsets[direction][1])) {
                return 4 + direction;
            }

        }
        // -127 means every direction is blocked.
        return -127;
    }

    public void runComputerTowns() {
        // loopIndex is a field also used by case 6 of runTurnStep; this loop leaves it at 30.
        for (loopIndex = 0; loopIndex < 30; ++loopIndex) {
            if (towns[loopIndex].alive && towns[loopIndex].owner == this.currentSide) {
                this.runComputerTown(loopIndex);
            }
        }
    }

    /**
     * The town's phase indexes actionCycle (22, 1, 21, 21) and advances when an order was given,
     * or when step 1 does not apply. A step that finds no idle unit of the needed role is retried
     * next call.
     */
    public void runComputerTown(int town) {
        int acted = 0;
        if (this.towns[town].phase >= 4) {
            this.towns[town].phase = 0;
        }
        switch (this.actionCycle[this.towns[town].phase]) {
            case 22:
                int idleUnit;
                // -128 means no idle unit of that role; the town then gets a build order for a
                // unit type instead.
                if ((idleUnit = findIdleUnit(town, 2)) == -128) {
                    setProduction(town, (byte) 0, pickBestDefenderType(town));
                    break;
                } else {
                    orderUnit(idleUnit, 12, this.towns[town].posX, this.towns[town].posY);
                    acted = 1;
                    break;
                }
            case 21:
                if ((idleUnit = findIdleUnit(town, 3)) == -128) {
                    setProduction(town, (byte) 0, pickBestAttackerType(town));
                    break;
                }
                int target;
                if ((target = findNearestTown(this.towns[town].owner, 0, 40, this.towns[town].posX, this.towns[town].posY)) == -128) {
                    // pick a random nearby offset that is not blocked
                    int dx;
                    int dy;
                    int tile;
                    do {
                        dx = randomInt(3);
                        dy = randomInt(3);
                    } while ((tile = terrainAt(this.towns[town].posX + dx, this.towns[town].posY + dy)) == 16 || tile == 3);
                    orderUnit(idleUnit, 12, this.towns[town].posX + dx, this.towns[town].posY + dy);
                } else {
                    orderUnit(idleUnit, 6, this.towns[target].posX, this.towns[target].posY);
                }
                acted = 1;
                break;
            case 1:
                if ((!this.towns[town].expansionBlocked) && (this.townCounts[this.towns[town].owner] < this.maxTownsPerSide)) {
                    int dir;
                    if ((idleUnit = findIdleUnit(town, 7)) == -128) {
                        setProduction(town, (byte) 0, 9);
                    } else {
                        // Once no site direction exists the town is marked expansionBlocked, and this
                        // step never runs for it again.
                        if ((dir = findTownSiteDirection(town)) == -127) {
                            this.towns[town].expansionBlocked = true;
                        } else {
                            orderUnit(idleUnit, 0, this.towns[town].posX + this.directionOffsets[dir][0], this.towns[town].posY + this.directionOffsets[dir][1]);
                        }
                        acted = 1;
                    }
                } else {
                    // A blocked town, or a side at its quota of towns, skips this step.
                    acted = 1;
                }
                break;
        }
        int target;
        // Outside the 1 step, every idle supported unit except type 9 is sent at the nearest enemy
        // town within 40. This uses the phase before it is advanced.
        if (this.actionCycle[this.towns[town].phase] != 1) {
            if ((target = findNearestTown(this.towns[town].owner, 0, 40, this.towns[town].posX, this.towns[town].posY)) != -128) {
                for (int slot = 0; slot < 10; slot++) {
                    int unitId;
                    if ((unitId = this.towns[town].supportedUnits[slot]) != -127) {
                        if ((this.units[unitId].pendingAction == -128) && (this.units[unitId].order == 0) && (this.units[unitId].type != 9)) {
                            orderUnit(unitId, 6, this.towns[target].posX, this.towns[target].posY);
                        }
                    }
                }
            }
        }
        if (acted != 0) {
            // Wraps the phase back into 0..3 to match actionCycle's length.
            this.towns[town].phase = ((byte) (++this.towns[town].phase % 4));
        }
    }

    public void orderUnit(int unit, int order, int x, int y) {
        this.units[unit].pendingAction = ((byte) order);
        this.units[unit].targetX = ((short) wrapX(x));
        this.units[unit].targetY = ((short) y);
    }

    /**
     * Returns the first match in slot order. Empty slots hold -127.
     */
    public int findIdleUnit(int town, int type) {
        for (int slot = 0; slot < 10; slot++) {
            int unitId;
            if ((unitId = this.towns[town].supportedUnits[slot]) != -127) {
                if ((this.units[unitId].pendingAction == -128) && (this.units[unitId].order == 0) && (type == unitRole(unitId))) {
                    return unitId;
                }
            }
        }
        return -128;
    }

    /**
     * Types 0-5 give 3, 6 and 7 give 2, 9 gives 7, and any other type gives 2.
     */
    public int unitRole(int unit) {
        switch (this.units[unit].type) {
            case 4:
            case 5:
                return 3;
            case 6:
            case 7:
                return 2;
            case 0:
            case 1:
            case 2:
            case 3:
                return 3;
            case 9:
                return 7;
        }
        return 2;
    }

    public void setProduction(int town, byte order, int value) {
        this.towns[town].productionKind = order;
        this.towns[town].production = ((byte) value);
    }

    /**
     * buildable[t] holds up to 10 entries ending at -128. Entry 0 is the starting choice even if
     * above 9. Later entries must be 9 or less and win on a higher stat 1, ties going to the lower
     * stat 3. Equal entries keep the earlier one.
     */
    public int pickBestDefenderType(int town) {
        int best = 0;
        int t = this.towns[town].owner;
        byte bestA = this.unitStats[this.buildable[t][0]][1];
        byte bestB = this.unitStats[this.buildable[t][0]][3];
        for (int i = 1; (i < 10) && (this.buildable[t][i] != -128); i++) {
            if (this.buildable[t][i] <= 9) {
                if ((this.unitStats[this.buildable[t][i]][1] > bestA) || ((this.unitStats[this.buildable[t][i]][1] == bestA) && (this.unitStats[this.buildable[t][i]][3] < bestB))) {
                    bestA = this.unitStats[this.buildable[t][i]][1];
                    bestB = this.unitStats[this.buildable[t][i]][3];
                    best = i;
                }
            }
        }
        return this.buildable[t][best];
    }

    public int pickBestAttackerType(int town) {
        int t = this.towns[town].owner;
        byte bestValue = this.unitStats[this.buildable[t][0]][0];
        int best = 0;
        for (int i = 1; (i < 10) && (this.buildable[t][i] != -128); i++) {
            if (this.unitStats[this.buildable[t][i]][0] > bestValue) {
                bestValue = this.unitStats[this.buildable[t][i]][0];
                best = i;
            }
        }
        return (int) this.buildable[t][best];
    }

    /**
     * Mode 0 searches other owners, 1 the same owner, 2 both. Mode 3 returns an index into
     * cityIds[0], not a unit index. With <= a later unit at equal distance wins. -128 means none
     * within maxDist.
     */
    public int findNearestTown(int owner, int mode, int maxDist, int x, int y) {
        int bestDist = 1000;
        int bestIndex = -128;
        if (mode == 3) {
            for (int i = 0; i < this.townCounts[0]; i++) {
                int dist;
                if ((dist = chebyshevDistance(x, y, this.towns[this.cityIds[0][i]].posX, this.towns[this.cityIds[0][i]].posY)) <= bestDist) {
                    if (dist <= maxDist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
            }
        } else {
            if ((mode == 0) || (mode == 2)) {
                for (int i = 0; i < 30; i++) {
                    int dist;
                    if ((this.towns[i].owner != owner) && (this.towns[i].alive)) {
                        if ((dist = chebyshevDistance(x, y, this.towns[i].posX, this.towns[i].posY)) <= bestDist) {
                            if (dist <= maxDist) {
                                bestDist = dist;
                                bestIndex = i;
                            }
                        }
                    }
                }
            }
            if ((mode == 1) || (mode == 2)) {
                for (int i = 0; i < 30; i++) {
                    int dist;
                    if ((this.towns[i].owner == owner) && (this.towns[i].alive)) {
                        if ((dist = chebyshevDistance(x, y, this.towns[i].posX, this.towns[i].posY)) <= bestDist) {
                            if (dist <= maxDist) {
                                bestDist = dist;
                                bestIndex = i;
                            }
                        }
                    }
                }
            }
        }
        return bestIndex;
    }

    /**
     * unitOrder is split into blocks of slotSize entries, one per alive player in index order. A
     * player's block starts at the count of alive players before it.
     */
    public int findNearestUnit(int player, int mode, int maxDist, int x, int y) {
        int bestDist = 1000;
        short best = -128;
        int playerSlot = 0;

        if (!this.civilizations[player].alive) {
            return -128;
        }
        if ((mode == 0) || (mode == 2)) {
            for (int p = 0; p < this.playerCount; p++) {
                if (p == player) {
                    playerSlot++;
                } else if (this.civilizations[p].alive) {
                    int base;
                    for (int idx = base = playerSlot * slotSize; idx < base + unitCounts[p]; idx++) {
                        if (this.units[unitOrder[idx]].alive) {
                            int dist;
                            if ((dist = chebyshevDistance(x, y, this.units[unitOrder[idx]].tileX, this.units[unitOrder[idx]].tileY)) <= bestDist) {
                                if (dist <= maxDist) {
                                    bestDist = dist;
                                    best = unitOrder[idx];
                                }
                            }
                        }
                    }
                    playerSlot++;
                }
            }
        }
        if (mode == 1) {
            for (int p = 0; p < this.playerCount; p++) {
                if (this.civilizations[p].alive) {
                    if (p == player) {
                        break;
                    }
                    playerSlot++;
                }
            }
            int base;
            for (int idx = base = playerSlot * slotSize; idx < base + unitCounts[player]; idx++) {
                if (this.units[unitOrder[idx]].alive) {
                    int dist;
                    if ((dist = chebyshevDistance(x, y, this.units[unitOrder[idx]].tileX, this.units[unitOrder[idx]].tileY)) <= bestDist) {
                        if (dist <= maxDist) {
                            // Skips a unit standing on the search point itself.
                            if (dist == 0) {
                                continue;
                            }
                            bestDist = dist;
                            best = unitOrder[idx];
                        }
                    }
                }
            }
        }
        return best;
    }

    // Returns direction bits: 8 = left, 4 = right, 2 = up, 1 = down.
    public short directionTowards(int fromX, int fromY, int toX, int toY) {
        // bestRow and col are the dy and dx offsets, each running -1..1 over a 3x3 block in
        // row-major order. With <= a tie goes to the later cell. The centre (cell 4) yields 0.
        // Example: from (0,0) to (5,-2) the best cell is 2 (dx +1, dy -1), giving 4|2 = 6.
        int bestRow = -1;
        short bestDist = 1000;
        int bestCell = 0;
        for (int row = 0; row < 3; row++) {
            int col = -1;
            for (int c = 0; c < 3; c++) {
                short dist;
                if ((dist = (short) (Math.abs(fromX + col - toX) + Math.abs(fromY + bestRow - toY))) <= bestDist) {
                    bestDist = dist;
                    bestCell = row * 3 + c;
                }
                col++;
            }
            bestRow++;
        }
        short dir = 0;
        if (bestCell % 3 == 0) {
            dir = (byte) (dir | 0x8);
        } else if (bestCell % 3 == 2) {
            dir = (byte) (dir | 0x4);
        }
        if (bestCell < 3) {
            dir = (byte) (dir | 0x2);
        } else if (bestCell > 5) {
            dir = (byte) (dir | 0x1);
        }
        return dir;
    }

    public int nearestNeighborIndex(int x, int y) {
        int bestDist = 999;
        int best = -127;
        for (int i = 0; i < 8; i++) {
            int dist;
            if (canMoveTo(x, y, this.waypointTable[i][1], this.waypointTable[i][2])) {
                if ((dist = chebyshevDistance(x, y, (int) this.waypointTable[i][1], (int) this.waypointTable[i][2])) <= bestDist) {
                    bestDist = dist;
                    best = i;
                }
            }
        }
        return best;
    }

    public int nextStepToward(int fromX, int fromY, int toX, int toY) {
        // Both positions are mapped to their nearest visible waypoint. If either sees none (-127)
        // or the pair is unconnected (-1), there is no route and -127 is returned.
        int from = nearestNeighborIndex(fromX, fromY);
        int to = nearestNeighborIndex(toX, toY);
        if (from == -127 || to == -127 || this.nextStep[from][to] == -1) {
            return -127;
        }
        int step = this.nextStep[from][to];
        // If the next waypoint is not in a straight line from the actual position, head for the
        // nearest waypoint first.
        if (!canMoveTo(fromX, fromY, this.waypointTable[step][1], this.waypointTable[step][2])) {
            step = from;
        }
        return step;
    }

    // Builds the next-waypoint table between every pair of waypoints.
    public void buildRoutingTable(short size) {
        // Row-major matrix: dist[from * size + to] is the direct distance between waypoints, or -1
        // when no straight walk links them.
        short[] dist = new short[size * size];
        short[] prev = new short[size];
        Position[] nodes = new Position[size];

        for (short n = 0; n < size; n = (short) (n + 1)) {
            nodes[n] = new Position(this);
        }
        for (short n = 0; n < size * size; n = (short) (n + 1)) {
            dist[n] = -1;
        }
        for (short from = 0; from < size; from = (short) (from + 1)) {
            for (short to = 0; to < size; to = (short) (to + 1)) {
                if (from == to) {
                    dist[from * size + to] = 0;
                } else if (canMoveTo(this.waypointTable[from][1], this.waypointTable[from][2], this.waypointTable[to][1], this.waypointTable[to][2])) {
                    dist[from * size + to] = ((short) chebyshevDistance(this.waypointTable[from][1], this.waypointTable[from][2], this.waypointTable[to][1], this.waypointTable[to][2]));
                }
            }
        }
        for (short from = 0; from < size; from = (short) (from + 1)) {
            for (short to = 0; to < size; to = (short) (to + 1)) {
                if (from == to) {
                    // A waypoint's step to itself is itself; -1 marks an unreachable pair.
                    this.nextStep[from][to] = to;
                } else if (searchPath(size, prev, dist, nodes, from, to)) {
                    this.nextStep[from][to] = findRoot(prev, from, to);
                } else {
                    this.nextStep[from][to] = -1;
                }
            }
        }
        System.gc();
    }

    // Shortest-path search from one waypoint to another; fills prev with predecessors.
    public boolean searchPath(short size, short[] prev, short[] dist, Position[] nodes, short from, short to) {
        for (int i = 0; i < size; i++) {
            nodes[i].xPos = 32767;
            nodes[i].yPos = -1;
            prev[i] = -1;
        }
        short current = from;
        short open = 1;
        int row = current * size;
        nodes[current].xPos = -1;
        short curDist = dist[row + current];
        while ((current != to) && (0 < open)) {
            open = (short) (open - 1);
            for (int n = 0; n < size; n++) {
                short cand;
                if (n != current) {
                    // A missing edge is -1, so -1 plus curDist is less than curDist and the
                    // candidate is dropped. Zero-length edges are dropped too.
                    if ((cand = (short) (dist[(row + n)] + curDist)) > curDist) {
                        if (cand < nodes[n].xPos) {
                            nodes[n].xPos = cand;
                            nodes[n].yPos = current;
                            open++;
                        }
                    }
                }
            }
            if (0 < open) {
                int best = -1;
                for (int n = 0; n < size; n++) {
                    if (-1 != nodes[n].xPos) {
                        if (32767 > nodes[n].xPos) {
                            if ((-1 == best) || (nodes[n].xPos < nodes[best].xPos)) {
                                curDist = nodes[n].xPos;
                                best = n;
                            }
                        }
                    }
                }
                if (-1 < best) {
                    prev[best] = nodes[best].yPos;
                    current = (short) best;
                    nodes[current].xPos = -1;
                    row = current * size;
                }
            }
        }
        if (current == to) {
            return true;
        }
        return false;
    }

    // Walks the predecessor chain back to the first step after node.
    public short findRoot(short[] prev, short node, short target) {
        while (prev[target] != node) {
            target = prev[target];
        }
        return target;
    }

    public boolean canMoveTo(int fromX, int fromY, int toX, int toY) {
        // Steps one cell at a time toward the target. It fails on the first tile of level 16 or 3,
        // or when no step makes progress. pathTerrain keeps the last tile level read, and
        // pathX/pathY the last passable cell.
        int x = fromX;
        int y = fromY;
        while ((x != toX) || (y != toY)) {
            short dir;
            if (((dir = directionTowards(x, y, toX, toY)) & 0x8) != 0) {
                x--;
            } else if ((dir & 0x4) != 0) {
                x++;
            }
            if ((dir & 0x2) != 0) {
                y--;
            } else if ((dir & 0x1) != 0) {
                y++;
            }

            this.pathTerrain = terrainAt(x, y);

            if ((this.pathTerrain == 16) || (this.pathTerrain == 3)) {
                return false;
            }
            if (dir == 0) {
                return false;
            }
            this.pathX = ((short) x);
            this.pathY = ((short) y);
        }
        return true;
    }

    public void recordScore() {
        int score = 0;
        int displaced = 0;
        for (int u = 0; u < this.townCounts[0]; u++) {
            computeHappiness(this.cityIds[0][u]);
            // Each city adds twice stat 4 of happy plus content's and minus unhappy's.
            // Cities in phase 10 lose 4 more.
            score += (this.happy[4] << 1) + this.content[4] * 1 + this.unhappy[4] * -1;
            if (this.towns[this.cityIds[0][u]].phase == 10) {
                score -= 4;
            }
        }
        for (int u = 0; u < 14; u++) {
            if (this.civilizations[0].wonders[u]) {
                score += 20;
            }
        }
        score += this.techsDiscovered[0] * 5;
        // Example: raw 100 at levelIndex 2 gives 300. States 36-38 then add 60 for 360; any other
        // state adds 30 for 330.
        score *= this.levelIndex + 1;
        if ((this.screenState == 36) || (this.screenState == 37) || (this.screenState == 38)) {
            score += (score << 1) / 10;
        } else {
            score -= score / 10 * -1;
        }
        if (score < 0) {
            score = 0;
        }
        // highScores is kept descending. newScoreRank ends as the insert position, or 5 if the
        // score did not place.
        this.newScoreRank = 0;
        for (int u = 0; u < 5; u++) {
            if (score >= this.highScores[u]) {
                displaced = this.highScores[u];
                this.highScores[u] = score;
                break;
            }
            this.newScoreRank = ((byte) (this.newScoreRank + 1));
        }
        if (this.newScoreRank + 1 < 5) {
            // Pushes later entries down one place and drops the last. For 500,400,300,200,100 and
            // a score of 350 the list becomes 500,400,350,300,200.
            for (int u = this.newScoreRank + 1; u < 5; u++) {
                int carry = displaced;
                displaced = this.highScores[u];
                this.highScores[u] = carry;
            }
        }
        this.highScoreChanged = true;
        saveGame(false, true);
        this.highScoresReturnScreen = 6;
        this.highlightIndex = 1;
        changeScreen(19);
    }

    public void keyPressed(int dt) {
        // -2000 means no key is pending; presses are ignored until keyCode is reset to -2000.
        if (this.keyCode == -2000) {
            if (this.screenState == 1) {
                handleLanguageKey(dt);
            }
            // -6 and -7 are the left and right soft keys. In states 14 and 25 a soft key while
            // paused only resumes.
            if (dt == -6) {
                if (((this.screenState == 14) || (this.screenState == 25)) && (!this.running)) {
                    this.running = true;
                    repaint();
                } else {
                    handleEvent(this.leftCommand, this);
                    if ((this.screenState == 14) || (this.screenState == 25)) {
                        this.running = false;
                        repaint();
                    }
                }
                return;
            }
            if (dt == -7) {
                if (((this.screenState == 14) || (this.screenState == 25)) && (!this.running)) {
                    this.running = true;
                    repaint();
                } else {
                    handleEvent(this.rightCommand, this);
                    if ((this.screenState == 14) || (this.screenState == 25)) {
                        this.running = false;
                        repaint();
                    }
                }
                return;
            }
            this.mappedKey = dt;
            // Keys 2, 8, 4, 6 and 5 map to UP, DOWN, LEFT, RIGHT and FIRE, as do the matching game
            // actions.
            if ((getGameAction(dt) == 1) || (dt == 50)) {
                this.mappedKey = 1;
            }
            if ((getGameAction(dt) == 6) || (dt == 56)) {
                this.mappedKey = 6;
            }
            if ((getGameAction(dt) == 2) || (dt == 52)) {
                this.mappedKey = 2;
            }
            if ((getGameAction(dt) == 5) || (dt == 54)) {
                this.mappedKey = 5;
            }
            if ((getGameAction(dt) == 8) || (dt == 53)) {
                if (((this.screenState == 14) || (this.screenState == 25)) && (!this.running)) {
                    this.running = true;
                    repaint();
                    this.keyCode = dt;
                    return;
                }
                this.mappedKey = 8;
                if ((this.screenState == 14) || (this.screenState == 25)) {
                    this.running = false;
                    this.keyCode = 8;
                    repaint();
                    return;
                }
            }
            // In state 14 keyCode keeps the raw key code rather than the mapped action. keyCode is
            // set once, so the game thread can't take the key twice.
            if (this.screenState != 14) {
                this.keyCode = this.mappedKey;
            } else {
                this.keyCode = dt;
            }
        }
    }

    public void handleLanguageKey(int key) {
        // Keys 1-5 (codes 49-53) pick a languageOrder entry; entries of -1 are ignored.
        if ((key >= 49) && (key <= 53) && (this.languageOrder[(key - 49)] >= 0)) {
            this.languageIndex = this.languageOrder[(key - 49)];
            this.startTime = System.currentTimeMillis();
            changeScreen(2);
        }
    }

    /**
     * Dispatches the stored key by screenState. Screens 2 to 4 ignore keys, and dialogs 33 to 35
     * share one close path.
     */
    public void handleKeyInput() {
        switch (screenState) {
            case 2:
            case 3:
            case 4:
                return;
            case 6:
                if (keyCode != 8 && keyCode != 42) {
                    if (keyCode == 35) {
                        handleEvent(10, this);
                        return;
                    }
                    break;
                }
                handleEvent(12, this);
                return;
            case 7:
                if (keyCode == 1) { // up
                    // Adding 6 before the modulo keeps the index in 0..5 when moving up from 0 (-1
                    // + 6 = 5). The other menus below wrap the same way with their own sizes.
                    highlightIndex = (--highlightIndex + 6) % 6;
                    needsRedraw = true;
                } else if (keyCode == 6) { // down
                    highlightIndex = ++highlightIndex % 6;
                    needsRedraw = true;
                } else if (keyCode == 35) {
                    handleEvent(14, this);
                }
                if (keyCode != 8 && keyCode != 42) {
                    break;
                }
                // Records the screen to return to.
                if (highlightIndex == 1) {
                    highScoresReturnScreen = screenState;
                } else if (highlightIndex > 0) {
                    menuIndex = screenState;
                }
                switch (highlightIndex) {
                    case 0:
                        handleEvent(12, this);
                        return;
                    case 1:
                        changeScreen(19);
                        return;
                    case 2:
                        highlightIndex = 0;
                        changeScreen(20);
                        return;
                    case 3:
                    case 4:
                        changeScreen(18 + highlightIndex);
                        return;
                    case 5: // exit
                        returnScreen = screenState;
                        done = true;
                        pendingText = messages[31];
                        showMenu(1);
                        dialogLineCount += 3;
                        // The dialog opens on option 1. Only choice 0, confirmed with key 8, calls
                        // destroyApp in the dialog handler.
                        choiceIndex = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                if (keyCode != 1 && keyCode != 6) {
                    if (keyCode == 35) {
                        handleEvent(14, this);
                    }
                } else {
                    continueChoice = ++continueChoice % 2;
                    needsRedraw = true;
                }
                if (keyCode != 8 && keyCode != 42) {
                    break;
                }
                loopIndex = 0;
                // Clears all 14 by 2 timers to -127 before either a new or a loaded game starts.
                while (loopIndex < 14) {
                    innerIndex = 0;
                    while (innerIndex < 2) {
                        wonderReports[loopIndex][innerIndex] = -127;
                        innerIndex++;
                    }
                    loopIndex++;
                }
                // dialogResult 1 is set when player 0's game ends, and it forces a new game
                // whatever mode is highlighted.
                if (dialogResult == 1) {
                    continueChoice = 0;
                }
                if (continueChoice == 0) {
                    changeScreen(41);
                    return;
                }
                // Loading needs a save; without one, a message dialog opens over this screen
                // instead.
                if (saveAvailable) {
                    loadGame();
                    initSlots();
                    resetTables();
                    changeScreen(41);
                    return;
                }
                returnScreen = screenState;
                pendingText = messages[17];
                showMenu(1);
                return;
            case 9:
                if (keyCode == 1) {
                    levelChoice = (--levelChoice + 5) % 5;
                    needsRedraw = true;
                } else if (keyCode == 6) {
                    levelChoice = ++levelChoice % 5;
                    needsRedraw = true;
                }
                if (keyCode != 8 && keyCode != 42) {
                    if (keyCode == 35) {
                        handleEvent(14, this);
                        return;
                    }
                    break;
                }
                levelIndex = levelChoice;
                changeScreen(10);
                return;
            case 10:
                if (keyCode == 1) {
                    mapIndex = (--mapIndex + 2) % 2;
                    needsRedraw = true;
                } else if (keyCode == 6) {
                    mapIndex = ++mapIndex % 2;
                    needsRedraw = true;
                }
                if (keyCode != 8 && keyCode != 42) {
                    if (keyCode == 35) {
                        handleEvent(14, this);
                        return;
                    }
                    break;
                }
                changeScreen(11);
                return;
            case 11:
                if (keyCode == 1) {
                    playerCountChoice = (--playerCountChoice + 3) % 3;
                    needsRedraw = true;
                } else if (keyCode == 6) {
                    playerCountChoice = ++playerCountChoice % 3;
                    needsRedraw = true;
                }
                if (keyCode != 8 && keyCode != 42) {
                    if (keyCode == 35) {
                        handleEvent(14, this);
                        return;
                    }
                    break;
                }
                // Difficulty 0..2 gives 3 to 5 players.
                playerCount = playerCountChoice + 3;
                changeScreen(12);
                return;
            case 12:
                if (keyCode == 1) {
                    playerChoice = (--playerChoice + 5) % 5;
                    needsRedraw = true;
                } else if (keyCode == 6) {
                    playerChoice = ++playerChoice % 5;
                    needsRedraw = true;
                } else if (keyCode == 35) {
                    handleEvent(14, this);
                }
                if (keyCode != 8 && keyCode != 42) {
                    break;
                }
                tmpValue = 0;
                startNewGame(false);
                resetGame();
                resetTables();
                // Swaps nations with the chosen civilization.
                tmpValue = civilizations[0].nation;
                if (playerChoice != 0) {
                    civilizations[0].nation = civilizations[playerChoice].nation;
                    civilizations[playerChoice].nation = (byte) tmpValue;
                }
                changeScreen(14);
                returnScreen = screenState;
                pendingText = messages[9];
                showMenu(0);
                return;
            case 14:
                // 30 means no city queue is pending; it is set once queueIndex passes player 0's
                // last city.
                if (queueIndex == 30) {
                    // A pending list key 8 becomes keypad 5 so it takes the select paths below.
                    // Inside the action list, keypad 5 is turned back into list key 8, which
                    // handleListKey treats as select.
                    if (mappedKey == 8) {
                        keyCode = 53;
                    }
                    if (selectionMode == -127) {
                        handleNavigation();
                        // handleNavigation sets selectionMode to 1 when it picks a ready unit; the
                        // command mode then switches to unit control at once.
                        if (selectionMode == 1 && !actionListOpen && !choosingTarget) {
                            setCommands(4, 14);
                            return;
                        }
                        break;
                    }
                    if (!actionListOpen && !choosingTarget) {
                        handleUnitKey();
                    } else if (!choosingTarget) {
                        if (keyCode == 53) {
                            mappedKey = 8;
                        }
                        handleListKey();
                    } else {
                        handleGoToTargetKey();
                    }
                    // Skipped when handleListKey forced keyCode to 48, or when the step opened
                    // screen 34.
                    if (screenState != 34 && keyCode != 48) {
                        if (actionListOpen) {
                            setCommands(6, 14);
                            return;
                        }
                        if (!choosingTarget) {
                            if (finished) {
                                setCommands(3, 0);
                                return;
                            }
                            if (selectionMode == 1) {
                                setCommands(4, 14);
                                return;
                            }
                            // No units and no cities left for player 0.
                            if (unitCounts[0] == 0 && townCounts[0] == 0) {
                                setCommands(-1, 13);
                                return;
                            }
                            if (unitCounts[0] == 0 && townCounts[0] > 0) {
                                setCommands(3, 0);
                                if (townCounts[0] > 0) {
                                    // townCycleIndex may be past the current city count, so it is
                                    // wrapped before indexing cityIds.
                                    townCycleIndex %= townCounts[0];
                                    cursorX = towns[cityIds[0][townCycleIndex]].posX;
                                    cursorY = towns[cityIds[0][townCycleIndex]].posY;
                                    centerOn(cursorX, cursorY);
                                    showTownName = true;
                                    finished = true;
                                    return;
                                }
                                break;
                            }
                            setCommands(4, 0);
                            return;
                        }
                    }
                }
                break;
            case 19:
            case 22:
                if (keyCode != 8 && keyCode != 35) {
                    break;
                }
                handleEvent(9, this);
                return;
            case 20:
                // Keys 2, 5 and 8 toggle the highlighted option; up and down move the highlight
                // between the two options.
                if (keyCode != 2 && keyCode != 5 && keyCode != 8) {
                    if (keyCode != 1 && keyCode != 6) {
                        if (keyCode == 35) {
                            handleEvent(9, this);
                        }
                    } else {
                        highlightFirst = !highlightFirst;
                    }
                } else if (highlightFirst) { // first option: music on/off
                    // Turning music off stops it at once; turning it on only sets the flag.
                    if (musicOn) {
                        musicOn = false;
                        stopMusic();
                    } else {
                        musicOn = true;
                    }
                } else {
                    autoSaveOn = !autoSaveOn;
                }
                needsRedraw = true;
                return;
            case 21:
                if (keyCode == 2) {
                    if (helpPage > 0) {
                        helpPage--;
                    }
                    needsRedraw = true;
                } else if (keyCode == 5) {
                    // Keeps helpPage within 0..contentPages + menuOptionCount - 1.
                    if (helpPage < contentPages + menuOptionCount - 1) {
                        helpPage++;
                    }
                    needsRedraw = true;
                }
                if (keyCode != 8 && keyCode != 35) {
                    break;
                }
                // Opened from menu page 5, this screen returns to page 7 of screen 31 instead of
                // the main menu.
                if (menuPage == 5) {
                    menuPage = 7;
                    changeScreen(31);
                    return;
                }
                helpPage = 0;
                changeScreen(7);
                return;
            case 25:
                handleInput();
                return;
            case 26:
                handleResearchChoiceKey();
                return;
            case 30:
                handleScrollKeys();
                needsRedraw = true;
                return;
            case 31:
                handleGameMenuKey();
                return;
            case 33:
            case 34:
            case 35:
                dialog: {
                    if (returnScreen == 25 && (townTab == 1 || townTab == 3)) {
                        switch (keyCode) {
                            case 1:
                            case 6:
                                choiceIndex = ++choiceIndex % 2;
                                needsRedraw = true;
                                break dialog;
                            case 8:
                            case 42:
                                break;
                            case 35:
                                // # sets choice 1, so the sale or upgrade is skipped and the
                                // dialog closes by the same path.
                                choiceIndex = 1;
                                break;
                            default:
                                break dialog;
                        }
                        if (choiceIndex == 0) {
                            if (townTab == 3) {
                                sellImprovement();
                            } else if (townTab == 1) {
                                tmpValue = computeBuyCost();
                                // The upgrade runs only when the cost is positive and player 0 can
                                // pay it in full.
                                if (coins[0] > 0 && tmpValue > 0 && coins[0] >= tmpValue) {
                                    buyProduction();
                                }
                            }
                        }
                        if ((screenState == 33 || screenState == 34) && (returnScreen == 14 || returnScreen == 29)) {
                            refreshSelection(true);
                        }
                        changeScreen(returnScreen);
                        // 16777215 is 0xFFFFFF, white.
                        textColor = 16777215;
                    } else if (confirmFlag) {
                        switch (keyCode) {
                            case 1:
                            case 6:
                                choiceIndex = ++choiceIndex % 2;
                                needsRedraw = true;
                                break;
                            case 8:
                            case 42:
                                // keyCode is forced to 8 so the shared close code after the label
                                // runs, even when the choice came from 42 or #.
                                openTownAfterDialog = choiceIndex == 0;
                                keyCode = 8;
                                break;
                            case 35:
                                choiceIndex = 1;
                                openTownAfterDialog = choiceIndex == 0;
                                keyCode = 8;
                                break;
                            default:
                                break;
                        }
                    } else if (returnScreen == 31 && (menuPage == 6 || menuPage == 1)) {
                        switch (keyCode) {
                            case 1:
                            case 6:
                                choiceIndex = ++choiceIndex % 2;
                                needsRedraw = true;
                                break;
                            case 8:
                            case 35:
                            case 42:
                                if (keyCode == 35) {
                                    choiceIndex = 1;
                                }
                                // Page 1 saves on choice 0, then always returns to page 7.
                                if (menuPage == 1) {
                                    if (choiceIndex == 0) {
                                        dialogResult = 0;
                                        highScoreChanged = false;
                                        saveGame(false, false);
                                    }
                                    menuPage = 7;
                                    changeScreen(31);
                                    break;
                                }
                                // Page 6 on choice 0 clears active and records the score instead
                                // of returning.
                                if (choiceIndex == 0) {
                                    active = false;
                                    recordScore();
                                    break;
                                }
                                menuPage = 7;
                                changeScreen(31);
                                break;
                            default:
                                break;
                        }
                    } else if (returnScreen == 7) { // exit the game
                        switch (keyCode) {
                            case 1:
                            case 6:
                                choiceIndex = ++choiceIndex % 2;
                                needsRedraw = true;
                                break;
                            case 8:
                                if (choiceIndex == 0) {
                                    midlet.destroyApp(false);
                                    midlet.notifyDestroyed();
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Only select and # reach the shared close code; screen 25 handles its own exit.
                if (keyCode != 8 && keyCode != 35 || screenState == 25) {
                    break;
                }
                if (openTownAfterDialog) {
                    selectedIndex = cityIds[0][queueIndex];
                    selectionMode = 2;
                }
                if (busy) {
                    busy = false;
                    // Each confirm takes one from the current city's score. The queue moves on
                    // only when the score drops below 0, and the score is then held at -1. Slots
                    // holding -127 are skipped.
                    if (queueIndex < townCounts[0] && cityIds[0][queueIndex] != -127 && --townEventTop[cityIds[0][queueIndex]] < 0) {
                        townEventTop[cityIds[0][queueIndex]] = -1;
                        queueIndex++;
                    }
                }
                if (queueIndex >= townCounts[0]) {
                    queueIndex = 30;
                    if (returnScreen == 14 && !openTownAfterDialog) {
                        refreshSelection(true);
                    }
                }
                confirmFlag = false;
                if (screenState >= 33 && screenState <= 35) {
                    if (openTownAfterDialog) {
                        changeScreen(27);
                        return;
                    }
                    changeScreen(returnScreen);
                }
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                if (keyCode != 8 && keyCode != 35) {
                    break;
                }
                handleEvent(13, this);
                return;
            default:
                break;
        }
    }

    /**
     * Free cursor over the map while confirmed is false; otherwise moves within the list of items
     * on the chosen cell.
     */
    public void handleNavigation() {
        if (!confirmed) {
            showTownName = false;
            switch (keyCode) {
                case -4:
                case -3:
                case 2:
                case 5:
                    refreshSelection(true);
                    break;
                case -2:
                case 6: // previous town
                    if (townCounts[0] > 0) {
                        townCycleIndex--;
                        if (townCycleIndex < 0) {
                            townCycleIndex = townCounts[0] - 1;
                        }
                        cursorX = towns[cityIds[0][townCycleIndex]].posX;
                        cursorY = towns[cityIds[0][townCycleIndex]].posY;
                        centerOn(cursorX, cursorY);
                        showTownName = true;
                    }
                    break;
                case -1:
                case 1: // next town
                    if (townCounts[0] > 0) {
                        townCycleIndex++;
                        townCycleIndex %= townCounts[0];
                        cursorX = towns[cityIds[0][townCycleIndex]].posX;
                        cursorY = towns[cityIds[0][townCycleIndex]].posY;
                        centerOn(cursorX, cursorY);
                        showTownName = true;
                    }
                    break;
                case 35:
                    gameMenuCursor = 0;
                    menuPage = 7;
                    changeScreen(31);
                    break;
                case 42:
                    refreshSelection(true);
                    if (selectionMode == -127 && finished) {
                        // When player 0 reaches state 4, the game ends. The save is marked
                        // unavailable, and dialogResult 1 makes the next start a new game.
                        if (civilizations[0].state == 4) {
                            dialogLineCount = wrapText(new StringBuffer().append(formatPlaceholder(texts[52], null)).append(" &").toString(), true, 110);
                            savedText = pendingText;
                            pendingText = null;
                            saveAvailable = false;
                            ended = true;
                            dialogResult = 1;
                            changeScreen(37);
                            break;
                        }
                        resetTurnState();
                        changeScreen(29);
                    }
                    break;
                case 48:
                    changeScreen(30);
                    break;
                case 49: // keypad 1 - up left
                    if (cursorY > 0) {
                        // Diagonals move only when the vertical step fits. x wraps through wrapX,
                        // while y stops at 0 and at mapHeight - 1.
                        cursorX = wrapX(--cursorX);
                        cursorY--;
                    }
                    break;
                case 50: // keypad 2 - up
                    if (cursorY > 0) {
                        cursorY--;
                    }
                    break;
                case 51: // keypad 3 - up right
                    if (cursorY > 0) {
                        cursorX = wrapX(++cursorX);
                        cursorY--;
                    }
                    break;
                case 52: // keypad 4 - left
                    cursorX = wrapX(--cursorX);
                    break;
                case 53: // keypad 5 - select
                    // With flags 32 and 64 the cell itself is chosen, marked by slotCursor -127.
                    // With flag 128 the code looks for one of player 0's units on the cursor
                    // cell, and slotCursor 0 points at the first item. Other cells go to
                    // selectUnitAt.
                    if (hasTileFlag(32, cursorX, cursorY)) {
                        if (hasTileFlag(64, cursorX, cursorY)) {
                            selectedIndex = townAt(cursorX, cursorY);
                            slotCursor = -127;
                            confirmed = true;
                        } else {
                            selectUnitAt();
                        }
                    } else if (hasTileFlag(128, cursorX, cursorY)) {
                        for (loopIndex = 0; loopIndex < unitCounts[0]; loopIndex++) {
                            if (units[unitOrder[loopIndex]].tileX == cursorX && units[unitOrder[loopIndex]].tileY == cursorY) {
                                slotCursor = 0;
                                confirmed = true;
                                break;
                            }
                        }
                    } else {
                        selectUnitAt();
                    }
                    if (confirmed) {
                        setCommands(11, 9);
                    }
                    break;
                case 54: // keypad 6 - right
                    cursorX = wrapX(++cursorX);
                    break;
                case 55: // keypad 7 - down left
                    if (cursorY < mapHeight - 1) {
                        cursorX = wrapX(--cursorX);
                        cursorY++;
                    }
                    break;
                case 56: // keypad 8 - down
                    if (cursorY < mapHeight - 1) {
                        cursorY++;
                    }
                    break;
                case 57: // keypad 9 - down right
                    if (cursorY < mapHeight - 1) {
                        cursorX = wrapX(++cursorX);
                        cursorY++;
                    }
                    break;
                default:
                    break;
            }
            // After a keypad move, showTownName marks a cell with a valid code under the cursor, but only
            // while nothing is chosen.
            if (keyCode >= 49 && keyCode <= 57 && hasTileFlag(512, cursorX, cursorY)) {
                tmpValue = townAt(cursorX, cursorY);
                if (tmpValue != -127 && !confirmed) {
                    showTownName = true;
                }
            }
            centerOn(cursorX, cursorY);
            return;
        }
        // A tile is chosen: moves through its unit list (5 per row, -127 is the tile itself)
        switch (keyCode) {
            case 1:
            case 50:
                // From the first row, up reaches the cell entry only when flag 32 allows it;
                // otherwise nothing changes.
                if (slotCursor < 5) {
                    if (hasTileFlag(32, cursorX, cursorY)) {
                        slotCursor = -127;
                        return;
                    }
                    break;
                }
                slotCursor -= 5;
                return;
            case 2:
            case 52:
                // Left wraps through the cell entry when flag 32 is set: from the cell to the last
                // item, and from item 0 to the cell. Without flag 32 it wraps straight to the last
                // item.
                if (slotCursor == -127) {
                    slotCursor = cursorUnitCount - 1;
                    return;
                }
                if (slotCursor > 0) {
                    slotCursor--;
                    return;
                }
                if (hasTileFlag(32, cursorX, cursorY)) {
                    slotCursor = -127;
                    return;
                }
                slotCursor = cursorUnitCount - 1;
                return;
            case 5:
            case 54:
                // Right mirrors left: from the cell to item 0, and from the last item to the cell
                // or to item 0.
                if (slotCursor == -127) {
                    slotCursor = 0;
                    return;
                }
                if (slotCursor < cursorUnitCount - 1) {
                    slotCursor++;
                    return;
                }
                if (hasTileFlag(32, cursorX, cursorY)) {
                    slotCursor = -127;
                    return;
                }
                slotCursor = 0;
                return;
            case 6:
            case 56:
                if (slotCursor == -127) {
                    slotCursor = 0;
                    return;
                }
                if (slotCursor < 5) {
                    // For example, with cursorUnitCount 7, slot 1 moves to 6, and slot 3 has nothing
                    // below so it goes to the last item, 6. Rows from 5 on do not move down.
                    if (cursorUnitCount - 5 > slotCursor) {
                        slotCursor += 5;
                        return;
                    }
                    slotCursor = cursorUnitCount - 1;
                    return;
                }
                break;
            case 35: // # - deselect
                confirmed = false;
                if (finished) {
                    setCommands(3, 0);
                    return;
                }
                setCommands(4, 0);
                break;
            case 42:
            case 53:
                // Choosing the cell entry hands the tile to selectUnitAt and leaves the list.
                if (slotCursor == -127) {
                    selectUnitAt();
                    confirmed = false;
                    return;
                }
                if (tileUnits[slotCursor] != -127) {
                    // A unit in state 0 that is ready becomes the selected unit. selectionMode 1
                    // makes the caller switch to unit control.
                    if (units[tileUnits[slotCursor]].order == 0 && units[tileUnits[slotCursor]].ready) {
                        selectedIndex = tileUnits[slotCursor];
                        selectionMode = 1;
                        confirmed = false;
                        return;
                    }
                    // Otherwise a unit with moves left is reactivated and removed from the first
                    // garrison slot holding it, in the city on its tile. confirmed stays set.
                    if (units[tileUnits[slotCursor]].movePoints != 0) {
                        finished = false;
                        units[tileUnits[slotCursor]].order = 0;
                        units[tileUnits[slotCursor]].ready = true;
                        units[tileUnits[slotCursor]].refreshed = true;
                        units[tileUnits[slotCursor]].orderTimer = 0;
                        tmpValue = townAt(units[tileUnits[slotCursor]].tileX, units[tileUnits[slotCursor]].tileY);
                        if (tmpValue != -127) {
                            for (loopIndex = 0; loopIndex < 10; loopIndex++) {
                                if (towns[tmpValue].garrison[loopIndex] == tileUnits[slotCursor]) {
                                    towns[tmpValue].garrison[loopIndex] = -127;
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles keys while a unit is selected: moving, cycling and opening its action list.
     */
    public void handleUnitKey() {
        // Keys are ignored while a move is running or while the unit is not in state 0.
        if (!moving && units[selectedIndex].order == 0) {
            switch (keyCode) {
                case -4:
                case 5:
                    tmpValue = nextSlotItem(selectedIndex, true);
                    centerOn(units[tmpValue].tileX, units[tmpValue].tileY);
                    break;
                case -3:
                case 2:
                    tmpValue = nextSlotItem(selectedIndex, false);
                    centerOn(units[tmpValue].tileX, units[tmpValue].tileY);
                    break;
                case -2:
                case 6:
                    // Leaves unit control and jumps the view to the previous of player 0's
                    // cities, wrapping to the last.
                    selectionMode = -127;
                    if (townCounts[0] > 0) {
                        townCycleIndex--;
                        if (townCycleIndex < 0) {
                            townCycleIndex = townCounts[0] - 1;
                        }
                        centerOn(towns[cityIds[0][townCycleIndex]].posX, towns[cityIds[0][townCycleIndex]].posY);
                        showTownName = true;
                    }
                    break;
                case -1:
                case 1:
                    selectionMode = -127;
                    if (townCounts[0] > 0) {
                        townCycleIndex++;
                        townCycleIndex %= townCounts[0];
                        centerOn(towns[cityIds[0][townCycleIndex]].posX, towns[cityIds[0][townCycleIndex]].posY);
                        showTownName = true;
                    }
                    break;
                case 48:
                    // Opens help, then falls through to drop unit control as # does.
                    changeScreen(30);
                    // falls through
                case 35:
                    selectionMode = -127;
                    break;
                case 42: // * - end this unit's actions
                    // Ends this unit's actions by clearing ready and movePoints, then moves the
                    // selection on.
                    units[selectedIndex].ready = false;
                    units[selectedIndex].movePoints = 0;
                    refreshSelection(true);
                    break;
                // Direction bits: 1 = down, 2 = up, 4 = right, 8 = left
                case 49:
                    // Diagonal keys always add the horizontal bit, so at the top edge key 1 still
                    // moves left. The straight key 2 does nothing at that edge.
                    if (units[selectedIndex].tileY > 0) {
                        moveDirection |= 2;
                    }
                    moveDirection |= 8;
                    moving = true;
                    findAttackTarget();
                    break;
                case 50:
                    if (units[selectedIndex].tileY != 0) {
                        moveDirection |= 2;
                        moving = true;
                        findAttackTarget();
                    }
                    break;
                case 51:
                    if (units[selectedIndex].tileY > 0) {
                        moveDirection |= 2;
                    }
                    moveDirection |= 4;
                    moving = true;
                    findAttackTarget();
                    break;
                case 52:
                    moveDirection |= 8;
                    moving = true;
                    findAttackTarget();
                    break;
                case 53: // opens the order list
                    actionListOpen = true;
                    pageIndex = 0;
                    itemCursor = 0;
                    updatePageLayout();
                    break;
                case 54:
                    moveDirection |= 4;
                    moving = true;
                    findAttackTarget();
                    break;
                case 55:
                    // At the bottom edge the diagonal moves only sideways.
                    if (units[selectedIndex].tileY < mapHeight - 1) {
                        moveDirection |= 1;
                    }
                    moveDirection |= 8;
                    moving = true;
                    findAttackTarget();
                    break;
                case 56:
                    if (units[selectedIndex].tileY != mapHeight - 1) {
                        moveDirection |= 1;
                        moving = true;
                        findAttackTarget();
                    }
                    break;
                case 57:
                    if (units[selectedIndex].tileY < mapHeight - 1) {
                        moveDirection |= 1;
                    }
                    moveDirection |= 4;
                    moving = true;
                    findAttackTarget();
                    break;
                default:
                    break;
            }
            if (moving) {
                attackFlag = false;
            }
        }
    }

    /**
     * Updates the page count and items on the current page of the action list (5 items per page).
     */
    public void updatePageLayout() {
        int allItemCount = actionMenus[getGroupOf(units[selectedIndex].type)].length;
        if (allItemCount < 6) {
            pageCount = 0;
        } else {
            // pageCount holds the index of the last page, not the number of pages. For example, 12
            // items give 12/5 - 1 = 1, plus 1 for the remainder of 2, so pageCount is 2 and pages
            // 0..2 hold 5, 5 and 2 items. 10 items give exactly 1, which means two full pages.
            pageCount = allItemCount / 5 - 1;
            if (allItemCount % 5 > 0) {
                pageCount++;
            }
        }

        if (pageCount == 0) {
            itemsOnPage = allItemCount;
        } else if (allItemCount - pageIndex * 5 > 5) {
            itemsOnPage = 5;
        } else {
            itemsOnPage = allItemCount - pageIndex * 5;
        }

        // Pulls the cursor back onto a shorter last page. With an empty layout, itemsOnPage is 0
        // and the cursor becomes -1.
        if (itemCursor >= itemsOnPage) {
            itemCursor = itemsOnPage - 1;
        }
    }

    /**
     * Handles keys in the action list of the selected unit.
     */
    public void handleListKey() {
        tmpValue = -1;
        switch (mappedKey) {
            case 1: // previous page
                pageIndex--;
                if (pageIndex < 0) {
                    // Going back from page 0 wraps to the last page, whose index is pageCount
                    // itself.
                    pageIndex = pageCount;
                }
                updatePageLayout();
                break;
            case 2:
                // Adding itemsOnPage keeps the result non-negative when moving up from 0. This
                // case and the next divide by itemsOnPage, so it must be at least 1 here.
                itemCursor = (--itemCursor + itemsOnPage) % itemsOnPage;
                break;
            case 5:
                itemCursor = ++itemCursor % itemsOnPage;
                break;
            case 6: // next page
                pageIndex++;
                // Page indexes run 0..pageCount, so this wraps from the last page back to page 0.
                pageIndex %= pageCount + 1;
                updatePageLayout();
                break;
            case 8:
                tmpValue = getFrameCode(units[selectedIndex].type, itemCursor + pageIndex * 5);
                if (tmpValue != 0) {
                    performAction(tmpValue);
                }
                break;
            case 35:
                actionListOpen = false;
                break;
            case 42:
                performAction(6);
                break;
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
                // A digit key picks its entry directly.
                for (loopIndex = 0; loopIndex < itemsOnPage; loopIndex++) {
                    tmpValue = getFrameCode(units[selectedIndex].type, loopIndex + 5 * pageIndex);
                    // keyMap is indexed by frame code and holds the digit that picks that entry.
                    // The loop stops at the first match, even one whose code is 0.
                    if (keyMap[tmpValue] == keyCode - 48) {
                        if (tmpValue != 0) {
                            performAction(tmpValue);
                        }
                        break;
                    }
                }
                break;
            default:
                break;
        }
        // tmpValue starts at -1, so this fires only when the chosen entry's frame code is 0.
        // Forcing keyCode to 48 makes the caller skip its command-mode switch afterwards.
        if (tmpValue == 0 && !hasTileFlag(32, units[selectedIndex].tileX, units[selectedIndex].tileY)) {
            performAction(0);
            keyCode = 48;
        }
    }

    /**
     * Handles keys while choosing a target tile for the selected unit.
     */
    public void handleGoToTargetKey() {
        // Only x wraps; y stops at the map edges.
        switch (keyCode) {
            case 1:
            case 50:
                if (cursorY > 0) {
                    cursorY--;
                }
                break;
            case 2:
            case 52:
                cursorX = wrapX(--cursorX);
                break;
            case 5:
            case 54:
                cursorX = wrapX(++cursorX);
                break;
            case 6:
            case 56:
                if (cursorY < mapHeight - 1) {
                    cursorY++;
                }
                break;
            case 35:
                // # goes back to the unit's action list, not to the free cursor, and recentres on
                // the unit.
                actionListOpen = true;
                choosingTarget = false;
                centerOn(units[selectedIndex].tileX, units[selectedIndex].tileY);
                break;
            case 42:
            case 53:
                tmpValue = terrainAt(cursorX, cursorY);
                // Tiles of level 16 or 3 are refused as targets, and the key does nothing.
                if (tmpValue != 16 && tmpValue != 3) {
                    // State 6 and the target cell are set before moveTo runs. Coordinates are
                    // narrowed to short.
                    units[selectedIndex].order = 6;
                    units[selectedIndex].targetX = (short) cursorX;
                    units[selectedIndex].targetY = (short) cursorY;
                    moveTo(selectedIndex, units[selectedIndex].targetX, units[selectedIndex].targetY);
                    actionListOpen = false;
                    choosingTarget = false;
                }
                break;
            case 48:
                changeScreen(30);
                break;
            case 49: // up left
                if (cursorY > 0) {
                    cursorX = wrapX(--cursorX);
                    cursorY--;
                }
                break;
            case 51: // up right
                if (cursorY > 0) {
                    cursorX = wrapX(++cursorX);
                    cursorY--;
                }
                break;
            case 55: // down left
                if (cursorY < mapHeight - 1) {
                    cursorX = wrapX(--cursorX);
                    cursorY++;
                }
                break;
            case 57: // down right
                if (cursorY < mapHeight - 1) {
                    cursorX = wrapX(++cursorX);
                    cursorY++;
                }
                break;
            default:
                break;
        }
        centerOn(cursorX, cursorY);
    }

    public void handleInput() {
        // Key 35 ('#') leaves for screen 14. The exception is tab 0 with a tile or specialist
        // cursor open: there '#' only closes that cursor, and keys 2 and 5 move the cursor instead
        // of the tab.
        if ((this.townTab != 0) || (this.fadeMode == 0)) {
            switch (this.keyCode) {
            case 35:
                this.openTownAfterDialog = false;
                if (this.queueIndex == 30)
                    refreshSelection(true);
                changeScreen(14);
                this.returnScreen = 14;
                this.showTownName = false;
                this.confirmed = false;
                break;
            case 2:
                // Four tabs wrap around, so 0 goes back to 3. fadeMode is reset because tab 3 uses
                // it as its list cursor.
                this.townTab = (--this.townTab + 4) % 4;
                this.needsRedraw = true;
                this.fadeMode = 0;
                break;
            case 5:
                this.townTab = ++this.townTab % 4;
                this.needsRedraw = true;
                this.fadeMode = 0;
                break;
            }
        }
        // The tab handler is skipped only when '#' has already left the screen.
        if (((this.townTab == 0) && (this.fadeMode != 0)) || (this.keyCode != 35)) {
            switch (this.townTab) {
            case 0:
                setCommands(1, 9);
                handleTownTilesKey();
                return;
            case 1:
                // This is the length of the production list, whose three sections are laid out in
                // handleBuildListKey.
                this.blockingUnit = (this.candidateCounts[0]
                        + this.lastChoice[0] + this.extraCounts[0]);
                // The commands depend on two things: whether the highlighted entry (productionCursor) is
                // the current production (productionIndex), and whether it is the last entry.
                if (this.productionCursor == this.productionIndex) {
                    if (this.productionCursor == this.blockingUnit - 1)
                        setCommands(-1, 9);
                    else
                        setCommands(2, 9);
                } else
                    setCommands(7, 9);
                handleBuildListKey();
                return;
            case 2:
                setCommands(-1, 9);
                return;
            case 3:
                setCommands(8, 9);
                // Tab 3 lists the buildings present (13 kinds) and then the abilities passing
                // hasWonder (14 kinds). These counts bound the cursor in handleListInput.
                this.improvementCount = 0;
                this.wonderCount = 0;
                for (this.loopIndex = 0; this.loopIndex < 13; this.loopIndex += 1)
                    if (this.towns[this.selectedIndex].improvements[this.loopIndex])
                        this.improvementCount += 1;
                for (this.loopIndex = 0; this.loopIndex < 14; this.loopIndex += 1)
                    if (hasWonder(this.selectedIndex,
                            this.loopIndex, true))
                        this.wonderCount += 1;
                handleListInput();
                break;
            }
        }
    }

    public void handleTownTilesKey() {
        // Free citizens are size minus the three specialist counts. The value is taken before this
        // key changes anything. For example, size 6 with 1 entertainer and 1 scientist gives 4.
        int availFlags = this.towns[this.selectedIndex].size
                - (this.towns[this.selectedIndex].entertainers
                        + this.towns[this.selectedIndex].taxCollectors + this.towns[this.selectedIndex].scientists);
        // '*' opens the 5x5 tile cursor at its centre (2,2). '0' opens the specialist column
        // cursor, and '#' closes either one.
        if (this.keyCode == 42) {
            this.fadeMode = 1;
            this.cellX = 2;
            this.cellY = 2;
            this.needsRedraw = true;
        } else if (this.keyCode == 48) {
            this.fadeMode = 2;
            this.cellX = 0;
            this.needsRedraw = true;
        } else if (this.keyCode == 35) {
            this.fadeMode = 0;
            this.needsRedraw = true;
        }
        switch (this.fadeMode) {
        case 1:
            // Digit keys move by their keypad position, so '1' moves up-left, '7' down-left and
            // '9' down-right. Codes 1, 2, 5 and 6 move up, left, right and down. Positions wrap
            // modulo 5, so 0 moving left becomes 4. Cases that break fall through to the shared
            // upward step after the switch.
            switch (this.keyCode) {
            case 1:
            case 50:
                break;
            case 55:
                this.cellY = ++this.cellY % 5;
                // fall through
            case 2:
            case 52:
                this.cellX = (--this.cellX + 5) % 5;
                this.needsRedraw = true;
                return;
            case 51:
                this.cellY = (--this.cellY + 5) % 5;
                // fall through
            case 5:
            case 54:
                this.cellX = ++this.cellX % 5;
                this.needsRedraw = true;
                return;
            case 57:
                this.cellX = ++this.cellX % 5;
                // fall through
            case 6:
            case 56:
                this.cellY = ++this.cellY % 5;
                this.needsRedraw = true;
                return;
            case 8:
            case 53:
                // the corner cells of the 5x5 area are skipped
                if (((this.cellX != 0) && (this.cellX != 4))
                        || ((this.cellY != 0) && (this.cellY != 4))) {
                    // An unworked tile is claimed only while workedTiles is below size and the
                    // tile has flag 512. If that leaves more worked tiles than free citizens, one
                    // specialist is taken back, scientists first.
                    if (!hasTileFlag(256, this.cursorX - 2 + this.cellX,
                            this.cursorY - 2 + this.cellY)) {
                        if ((this.towns[this.selectedIndex].workedTiles < this.towns[this.selectedIndex].size)
                                && hasTileFlag(512, this.towns[this.selectedIndex].posX - 2
                                        + this.cellX, this.towns[this.selectedIndex].posY - 2
                                        + this.cellY)) {
                            setTileFlag(256, this.cursorX - 2 + this.cellX,
                                    this.cursorY - 2 + this.cellY);
                            tileTown((short) this.selectedIndex,
                                    this.cursorX - 2 + this.cellX, this.cursorY - 2
                                            + this.cellY);

                            this.towns[this.selectedIndex].workedTiles += 1;
                            if (availFlags < this.towns[this.selectedIndex].workedTiles) {
                                if (this.towns[this.selectedIndex].scientists > 0)
                                    this.towns[this.selectedIndex].scientists -= 1;
                                else if (this.towns[this.selectedIndex].taxCollectors > 0)
                                    this.towns[this.selectedIndex].taxCollectors -= 1;
                                else if (this.towns[this.selectedIndex].entertainers > 0)
                                    this.towns[this.selectedIndex].entertainers -= 1;
                            }
                        }
                    } else if (hasTileFlag(32, this.cursorX - 2 + this.cellX,
                            this.cursorY - 2 + this.cellY)) {
                        this.blockingUnit = 0;
                        do {
                            // Cell index n in the 5x5 area maps to offsets (n % 5 - 2, n / 5 - 2);
                            // for example, 7 gives (0, -1). x wraps with mapWidth but y does not.
                            // The value -127 means no cell is left.
                            this.blockingUnit = findRemovalCell(this.selectedIndex);
                            if (this.blockingUnit != -127) {
                                clearTileFlag(
                                        256,
                                        (this.cursorX - 2 + this.blockingUnit % 5)
                                                % this.mapWidth,
                                        this.cursorY - 2 + this.blockingUnit / 5);
                                tileTown((short) -128,
                                        (this.cursorX - 2 + this.blockingUnit % 5)
                                                % this.mapWidth, this.cursorY - 2
                                                + this.blockingUnit / 5);
                            }
                        } while (this.blockingUnit > -127);
                        this.towns[this.selectedIndex].workedTiles = 0;
                        this.towns[this.selectedIndex].entertainers = 0;
                        this.towns[this.selectedIndex].taxCollectors = 0;
                        this.towns[this.selectedIndex].scientists = 0;
                        for (this.adjacentCount2 = 0; this.adjacentCount2 < this.towns[this.selectedIndex].size; this.adjacentCount2 += 1) {
                            this.lastHit = findPlacement(this.selectedIndex);
                            if (this.lastHit == -127) {
                                if (this.towns[this.selectedIndex].entertainers < 8)
                                    this.towns[this.selectedIndex].entertainers += 1;
                                else if (this.towns[this.selectedIndex].taxCollectors < 8)
                                    this.towns[this.selectedIndex].taxCollectors += 1;
                                else if (this.towns[this.selectedIndex].scientists < 8)
                                    this.towns[this.selectedIndex].scientists += 1;
                            } else {
                                this.towns[this.selectedIndex].workedTiles += 1;
                                setTileFlag(256,
                                        (this.towns[this.selectedIndex].posX - 2
                                                + this.lastHit % 5) % this.mapWidth,
                                        this.towns[this.selectedIndex].posY - 2
                                                + this.lastHit / 5);
                                tileTown((short) this.selectedIndex, (this.towns[this.selectedIndex].posX
                                        - 2 + this.lastHit % 5)
                                        % this.mapWidth, this.towns[this.selectedIndex].posY
                                        - 2 + this.lastHit / 5);
                            }
                        }
                    } else if (tileTown(this.cursorX - 2 + this.cellX,
                            this.cursorY - 2 + this.cellY) == this.selectedIndex) {
                        clearTileFlag(256, this.cursorX - 2 + this.cellX,
                                this.cursorY - 2 + this.cellY);
                        tileTown((short) -128, this.cursorX - 2 + this.cellX,
                                this.cursorY - 2 + this.cellY);
                        this.towns[this.selectedIndex].workedTiles -= 1;
                        if (this.towns[this.selectedIndex].workedTiles < availFlags) {
                            if (this.towns[this.selectedIndex].entertainers < 8)
                                this.towns[this.selectedIndex].entertainers += 1;
                            else if (this.towns[this.selectedIndex].taxCollectors < 8)
                                this.towns[this.selectedIndex].taxCollectors += 1;
                            else if (this.towns[this.selectedIndex].scientists < 8)
                                this.towns[this.selectedIndex].scientists += 1;
                        }
                    }
                    computeTownYields(this.selectedIndex);
                    computeHappiness(this.selectedIndex);
                    this.needsRedraw = true;
                }
                return;
            default:
                return;
            case 49:
                this.cellX = (--this.cellX + 5) % 5;
                break;
            }
            this.cellY = (--this.cellY + 5) % 5;
            this.needsRedraw = true;
            return;
        case 2:
            // Columns 0, 1 and 2 are entertainers, tax collectors and scientists, and they wrap
            // modulo 3. Up keys add a specialist when a free citizen exists; down keys remove one.
            // Each kind stays between 0 and 8.
            switch (this.keyCode) {
            case 52:
            case 2:
                this.cellX = (--this.cellX + 3) % 3;
                this.needsRedraw = true;
                return;
            case 54:
            case 5:
                this.cellX = ++this.cellX % 3;
                this.needsRedraw = true;
                return;
            case 56:
            case 6:
            case 50:
            case 1:
                // below size 5 only the first column can be changed
                if ((this.cellX > 0) && (this.towns[this.selectedIndex].size < 5))
                    break;
                if ((this.keyCode != 56) && (this.keyCode != 6)) {
                    if (((this.keyCode == 50) || (this.keyCode == 1))
                            && (availFlags > 0)) {
                        if (this.cellX == 0) {
                            if (this.towns[this.selectedIndex].entertainers < 8) {
                                this.towns[this.selectedIndex].entertainers += 1;
                                this.towns[this.selectedIndex].workedTiles -= 1;
                            }
                        } else if (this.cellX == 1) {
                            if (this.towns[this.selectedIndex].taxCollectors < 8) {
                                this.towns[this.selectedIndex].taxCollectors += 1;
                                this.towns[this.selectedIndex].workedTiles -= 1;
                            }
                        } else if (this.towns[this.selectedIndex].scientists < 8) {
                            this.towns[this.selectedIndex].scientists += 1;
                            this.towns[this.selectedIndex].workedTiles -= 1;
                        }
                        this.needsRedraw = true;
                    }
                } else {
                    if (this.cellX == 0) {
                        if (this.towns[this.selectedIndex].entertainers <= 0)
                            break;
                        this.towns[this.selectedIndex].entertainers -= 1;
                        this.towns[this.selectedIndex].workedTiles += 1;
                    } else if (this.cellX == 1) {
                        if (this.towns[this.selectedIndex].taxCollectors <= 0)
                            break;
                        this.towns[this.selectedIndex].taxCollectors -= 1;
                        this.towns[this.selectedIndex].workedTiles += 1;
                    } else {
                        if (this.towns[this.selectedIndex].scientists <= 0)
                            break;
                        this.towns[this.selectedIndex].scientists -= 1;
                        this.towns[this.selectedIndex].workedTiles += 1;
                    }
                    this.needsRedraw = true;
                }
                // After the count change, at most one map tile is released or claimed. Which one
                // depends on how availFlags, taken before the change, compares with workedTiles.
                this.blockingUnit = 0;
                if (availFlags > this.towns[this.selectedIndex].workedTiles) {
                    this.blockingUnit = findRemovalCell(this.selectedIndex);
                    if (this.blockingUnit != -127) {
                        clearTileFlag(256, (this.cursorX - 2
                                + this.blockingUnit % 5)
                                % this.mapWidth, this.cursorY - 2
                                + this.blockingUnit / 5);
                        tileTown((short) -128, (this.cursorX - 2
                                + this.blockingUnit % 5)
                                % this.mapWidth, this.cursorY - 2
                                + this.blockingUnit / 5);
                    }
                } else if (availFlags < this.towns[this.selectedIndex].workedTiles) {
                    this.blockingUnit = findPlacement(this.selectedIndex);
                    if (this.blockingUnit != -127) {
                        setTileFlag(256, (this.towns[this.selectedIndex].posX - 2
                                + this.blockingUnit % 5)
                                % this.mapWidth, this.towns[this.selectedIndex].posY
                                - 2 + this.blockingUnit / 5);
                        tileTown((short) this.selectedIndex, (this.towns[this.selectedIndex].posX - 2
                                + this.blockingUnit % 5)
                                % this.mapWidth, this.towns[this.selectedIndex].posY
                                - 2 + this.blockingUnit / 5);
                    }
                }
                computeTownYields(this.selectedIndex);
                computeHappiness(this.selectedIndex);
                break;
            }
            break;
        }
    }

    public void handleBuildListKey() {
        // The list has three sections. The first candidateCounts[0] entries come from buildable
        // for the city's nation. The next lastChoice[0] entries are type 1 and the rest are type
        // 2; both are read from buildableImprovements, counting from the first entry after the buildable
        // ones. Its length is used as a modulus, so the list must not be empty.
        this.blockingUnit = (this.candidateCounts[0] + this.lastChoice[0] + this.extraCounts[0]);
        this.actionType = 0;
        switch (this.keyCode) {
        case 1:
            this.productionCursor = ((--this.productionCursor + this.blockingUnit) % this.blockingUnit);
            this.wrapped = false;
            this.needsRedraw = true;
            break;
        case 6:
            this.productionCursor = (++this.productionCursor % this.blockingUnit);
            this.wrapped = false;
            this.needsRedraw = true;
            break;
        case 42:
        case 8:
            // Choosing a different entry makes it the production. Choosing the current one again
            // opens the buy dialog, unless job is -127. Confirmation needs coins[0] of
            // at least computeBuyCost(); otherwise a notice is shown with its commands
            // cleared.
            if (this.productionCursor != this.productionIndex) {
                this.productionIndex = this.productionCursor;
                if (this.productionCursor < this.candidateCounts[0]) {
                    this.towns[this.selectedIndex].productionKind = 0;
                    this.towns[this.selectedIndex].production = this.buildable[this.towns[this.selectedIndex].owner][this.productionCursor];
                } else {
                    if (this.productionCursor < (this.candidateCounts[0] + this.lastChoice[0]))
                        this.towns[this.selectedIndex].productionKind = 1;
                    else
                        this.towns[this.selectedIndex].productionKind = 2;
                    this.towns[this.selectedIndex].production = this.buildableImprovements[this.towns[this.selectedIndex].owner][(this.productionCursor - this.candidateCounts[0])];
                }
                this.needsRedraw = true;
            } else if (this.towns[this.selectedIndex].production != -127) {
                this.actionType = 1;
                this.returnScreen = this.screenState;
                if (this.coins[0] >= computeBuyCost()) {
                    this.done = true;
                    this.pendingText = this.messages[3];
                    showMenu(0);
                    this.dialogLineCount += 5;
                } else {
                    this.pendingText = this.messages[18];
                    showMenu(1);
                    this.dialogLineCount += 3;
                    setCommands(-1, 9);
                }
            }
            break;
        }
        // The command refresh is skipped once a dialog has opened (actionType 1), so the dialog
        // keeps its commands. Key 42 never refreshes them.
        if ((this.keyCode == 6) || (this.keyCode == 1) || ((this.keyCode == 8) && (this.actionType == 0)))
            if (this.productionCursor == this.productionIndex) {
                if (this.productionCursor == this.blockingUnit - 1) {
                    setCommands(-1, 9);
                } else
                    setCommands(2, 9);
            } else
                setCommands(7, 9);
    }

    /**
     * fadeMode is the cursor, wrapping over buildings and abilities together. Only building
     * entries, with the cursor below improvementCount, can be chosen.
     */
    public void handleListInput() {
        switch (this.keyCode) {
        case 1:
            this.fadeMode -= 1;
            if (this.fadeMode < 0)
                this.fadeMode = (this.improvementCount + this.wonderCount - 1);
            this.needsRedraw = true;
            break;
        case 6:
            this.fadeMode += 1;
            if (this.fadeMode >= this.improvementCount + this.wonderCount)
                this.fadeMode = 0;
            this.needsRedraw = true;
            break;
        case 42:
        case 8:
            if (this.fadeMode >= this.improvementCount)
                break;
            this.drawX = 0;
            // Turns the cursor into a building index by counting the buildings present. For
            // example, buildings 1, 4 and 9 with cursor 1 give 4.
            for (this.loopIndex = 0; this.loopIndex < 13; this.loopIndex += 1) {
                if (!this.towns[this.selectedIndex].improvements[this.loopIndex])
                    continue;
                if (this.drawX == this.fadeMode)
                    break;
                this.drawX += 1;
            }
            this.returnScreen = this.screenState;
            this.done = true;
            this.pendingText = formatPlaceholder(this.messages[23],
                    this.improvementNames[this.loopIndex]);
            showMenu(1);
            this.dialogLineCount += 3;
            this.choiceIndex = 1;
            break;
        }
    }

    /**
     * A player with an empty slot block and a townCounts of 0 is eliminated and its block closed.
     * Eliminations of players other than player 0 are passed to queueTownNotice. If player 0 has
     * nothing left, the game goes to screen 39. Otherwise, once fewer than two players remain, the
     * victory text is shown on screen 36.
     */
    public void checkGameOver() {
        this.drawX = 0;
        for (this.loopIndex = 0; this.loopIndex < this.playerCount; this.loopIndex += 1)
            if (this.civilizations[this.loopIndex].alive) {
                if ((unitCounts[this.loopIndex] == 0)
                        && (this.townCounts[this.loopIndex] == 0)) {
                    this.eliminationPending[this.loopIndex] = true;
                    closeSlot(this.loopIndex);
                    if (this.loopIndex != 0)
                        queueTownNotice(this.cityIds[0][0], 105);
                }
                this.drawX += 1;
            }
        if ((unitCounts[0] == 0) && (this.townCounts[0] == 0))
            changeScreen(39);
        else if (activePlayers < 2) {
            this.dialogLineCount = wrapText(new StringBuffer().append(
                    formatPlaceholder(this.texts[52], this.texts[51])).append(" &").toString(), true, 110);
            this.savedText = this.pendingText;
            this.pendingText = null;
            this.ended = true;
            this.saveAvailable = false;
            this.dialogResult = 1;
            changeScreen(36);
        }
    }

    /**
     * Splits the 150 shared unit slots into equal blocks, one per player. For example, 4 players
     * get 37 entries each and the last two entries stay unused. Every entry starts at -128, the
     * empty marker. This must run before addToSlot, removeFromSlot and closeSlot. Players from
     * playerCount up to index 4 are marked dead, so civilizations needs at least five entries.
     */
    public void initSlots() {
        // The per-type counts are rebuilt with the slots, before the units are added.
        loopIndex = 0;
        while (loopIndex < 10) {
            counters[loopIndex][0] = 0;
            counters[loopIndex][1] = 0;
            loopIndex++;
        }
        slotSize = (150 / this.playerCount);
        unitOrder = new short[150];
        unitCounts = new int[this.playerCount];
        activePlayers = this.playerCount;
        for (this.loopIndex = 0; this.loopIndex < 150; this.loopIndex += 1)
            unitOrder[this.loopIndex] = -128;
        for (this.loopIndex = 0; this.loopIndex < 5; this.loopIndex += 1)
            if (this.loopIndex < this.playerCount)
                unitCounts[this.loopIndex] = 0;
            else
                this.civilizations[this.loopIndex].alive = false;
    }

    /**
     * A block is found by the owner's rank among alive players, not by its index, because
     * closeSlot drops the blocks of eliminated players. Entries are packed at the start of the
     * block, so the new unit goes at position unitCounts. When the block is full this returns
     * false and stores nothing.
     */
    public boolean addToSlot(int unitIndex) {
        int ind = 0;
        byte player = this.units[unitIndex].owner;
        for (int i = 0; i < this.playerCount; i++)
            if (this.civilizations[i].alive) {
                if (i == player)
                    break;
                ind++;
            }
        if (unitCounts[player] >= slotSize)
            return false;
        unitOrder[(unitCounts[player] + ind * slotSize)] = (short) unitIndex;
        unitCounts[player] += 1;
        // The per-type counter is kept only for player 0.
        if (player == 0)
            this.counters[this.units[unitIndex].type][0] += 1;
        return true;
    }

    /**
     * The block's last used entry is swapped into the freed position. This keeps the block packed
     * but changes unit order. The count is decremented before the search, so the unit must be in
     * its owner's block.
     */
    public void removeFromSlot(int unitIndex) {
        byte player = this.units[unitIndex].owner;
        int ind = 0;
        for (int i = 0; i < this.playerCount; i++)
            if (this.civilizations[i].alive) {
                if (i == player)
                    break;
                ind++;
            }
        int blockStart = ind * slotSize;
        int blockEnd = (ind + 1) * slotSize;
        unitCounts[player] -= 1;
        if (unitOrder[(unitCounts[player] + blockStart)] != unitIndex) {
            for (int j = blockStart; j < blockEnd; j++)
                if (unitOrder[j] == unitIndex) {
                    unitOrder[j] = unitOrder[(unitCounts[player] + blockStart)];
                    unitOrder[(unitCounts[player] + blockStart)] = -128;
                    break;
                }
        } else
            unitOrder[(unitCounts[player] + blockStart)] = -128;
        if ((ind == 0)
                && (this.counters[this.units[unitIndex].type][0] > 0))
            this.counters[this.units[unitIndex].type][0] -= 1;
    }

    /**
     * Drops a player's block and spreads the remaining blocks over all 150 entries. For example,
     * with three alive players the blocks sit at 0, 50 and 100. Eliminating rank 1 gives 75-entry
     * blocks, so the block at 100 moves to 75. This divides by activePlayers - 1, so at least two
     * players must be active.
     */
    public void closeSlot(int playerIndex) {
        int newSlotSize = 150 / (activePlayers - 1);
        int ind = 0;
        for (int i = 0; i < this.playerCount; i++)
            if (this.civilizations[i].alive) {
                if (i == playerIndex)
                    break;
                ind++;
            }
        // Later blocks move to lower addresses, so they are handled in ascending order.
        // System.arraycopy copes with overlap inside one block.
        if (ind < activePlayers - 1) {
            int j = playerIndex + 1;
            for (int na = ind + 1; na < activePlayers; na++) {
                while ((j < this.playerCount) && (!this.civilizations[j].alive))
                    j++;
                System.arraycopy(unitOrder, na * slotSize, unitOrder,
                        (na - 1) * newSlotSize, unitCounts[j]);
                j++;
            }
        }
        // Earlier blocks move to higher addresses; rank 0 stays at 0. They are handled from the
        // highest rank down, and each is copied from its last entry backwards. This way no source
        // entry is overwritten before it is read.
        if (ind > 1) {
            int j = playerIndex - 1;
            for (int na = ind - 1; na > 0; na--) {
                while ((j < this.playerCount) && (!this.civilizations[j].alive))
                    j--;
                int oldStart = na * slotSize;
                int newStart = na * newSlotSize;
                for (int w = unitCounts[j] - 1; w >= 0; w--)
                    unitOrder[(newStart + w)] = unitOrder[(oldStart + w)];
                j--;
            }
        }
        this.civilizations[playerIndex].alive = false;
        activePlayers -= 1;
        this.maxTownsPerSide = (30 / activePlayers);
        slotSize = newSlotSize;
        // Entries past each block's count are reset to -128. This clears leftovers of the old
        // layout, which the empty-marker check in nextSlotItem would otherwise read.
        ind = 0;
        for (int i = 0; i < this.playerCount; i++)
            if (this.civilizations[i].alive) {
                int blockEnd = slotSize * (ind + 1);
                for (int w = slotSize * ind + unitCounts[i]; w < blockEnd; w++)
                    unitOrder[w] = -128;
                ind++;
            }
    }

    /**
     * Steps forward or backward from itemIndex through player 0's units, reading from entry 0. If
     * itemIndex is not among them, it is returned unchanged. The scan stops at the first unit that
     * has order 0, is alive and ready, or at the starting entry after a full lap. The
     * result is also stored in selectedIndex.
     */
    public int nextSlotItem(int itemIndex, boolean next) {
        int ind = -127;
        for (this.scanIndex = 0; this.scanIndex < unitCounts[0]; this.scanIndex += 1)
            if (unitOrder[this.scanIndex] == itemIndex) {
                ind = this.scanIndex;
                break;
            }
        if (ind == -127)
            return itemIndex;
        short unit;
        do {
            if (next) {
                ind++;
            } else {
                ind--;
                if (ind < 0)
                    ind = unitCounts[0] - 1;
            }
            // an empty slot marks the end of the list
            if (unitOrder[ind] == -128)
                ind = 0;
            unit = unitOrder[ind];
        } while (((units[unit].order != 0)
                || (!units[unit].alive) || (!units[unit].ready))
                && (ind != this.scanIndex));
        this.selectedIndex = unitOrder[ind];
        return this.selectedIndex;
    }

    public void showNotify() {
        this.needsRedraw = true;
        // Restores the screen that hideNotify saved. While active, the saved screen is reopened,
        // and screen 31 returns on menu page 7. Otherwise only screens 2 to 7 are re-entered, with
        // 6 shown as 7. A show without an earlier hide only requests a redraw.
        if (this.hidden) {
            if (this.active) {
                if (this.prevScreen == 31) {
                    this.menuPage = 7;
                    changeScreen(31);
                } else
                    changeScreen(this.prevScreen);
            } else
                switch (this.screenState) {
                case 2:
                    changeScreen(2);
                    break;
                case 3:
                    changeScreen(3);
                    break;
                case 4:
                    changeScreen(4);
                    break;
                case 5:
                    changeScreen(5);
                    break;
                case 7:
                case 6:
                    changeScreen(7);
                    break;
                }
            repaint();
        }
        this.hidden = false;
    }

    public void hideNotify() {
        // Music stops, and the current screen is kept so showNotify can return to it.
        stopMusic();
        this.prevScreen = this.screenState;
        this.hidden = true;
    }

    /**
     * Breaks text at spaces into lines that fit width pixels in the current font. An '&' forces a
     * break. With store set, the lines go to pendingText, each ending in '&'. Returns the number
     * of lines.
     */
    public int wrapText(String text, boolean store, int width) {
        StringBuffer wrapped = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int lines = 0;
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = start;
            while (end < length && text.charAt(end) != ' ' && text.charAt(end) != '&')
                end++;
            if (end > start) {
                String word = text.substring(start, end);
                if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                    wrapped.append(line).append('&');
                    lines++;
                    line.setLength(0);
                }
                if (line.length() > 0)
                    line.append(' ');
                line.append(word);
            }
            // An '&' ends the line; one that closes the text adds no empty line.
            if (end < length && text.charAt(end) == '&' && (line.length() > 0 || end < length - 1)) {
                wrapped.append(line).append('&');
                lines++;
                line.setLength(0);
            }
            start = end + 1;
        }
        if (line.length() > 0) {
            wrapped.append(line).append('&');
            lines++;
        }
        if (store)
            pendingText = wrapped.toString();
        return lines;
    }

    /**
     * Marks every tile within radius of (x, y) explored (tile flag 512).
     */
    public void revealArea(int radius, short x, short y) {
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                setTileFlag(512, x + dx, y + dy);
            }
        }
    }

    /**
     * The coins that finish the open town's current production: twice the shields still missing.
     * It is 0 or less when nothing is left to buy.
     */
    public int computeBuyCost() {
        Town town = towns[selectedIndex];
        int cost;
        if (town.productionKind == 0)
            cost = unitStats[town.production][3] * 10 + 1;
        else if (town.productionKind == 1)
            cost = improvementRules[town.production][1] * 10 + 1;
        else
            cost = wonderStats[town.production][1] * 100;
        return (cost - town.progress) * 2;
    }

    /**
     * Buys the open town's production: the coins are paid, and the item completes at the town's
     * next turn.
     */
    public void buyProduction() {
        int price = computeBuyCost();
        coins[0] -= price;
        towns[selectedIndex].progress = (short) (towns[selectedIndex].progress + price / 2);
        needsRedraw = true;
    }

    /**
     * Sells the building highlighted on the town's building tab for its cost in coins. The sold
     * building joins the production list again, so the mark of the current production is found
     * anew.
     */
    public void sellImprovement() {
        drawX = 0;
        for (loopIndex = 0; loopIndex < 13; loopIndex++) {
            if (!towns[selectedIndex].improvements[loopIndex])
                continue;
            if (drawX == fadeMode)
                break;
            drawX++;
        }
        coins[0] += removeImprovement(selectedIndex, loopIndex);
        productionIndex = findOrderIndex(towns[selectedIndex].productionKind, towns[selectedIndex].production);
        computeTownYields(selectedIndex);
        computeHappiness(selectedIndex);
        fadeMode = 0;
        needsRedraw = true;
    }

    /**
     * Draws one 16-pixel map tile at (screenX, screenY): black while unexplored, otherwise its
     * terrain with irrigation, road, railroad and mine marks from the tile sheet.
     */
    public void drawMapTile(int mx, int my, int screenX, int screenY) {
        if (!hasTileFlag(512, mx, my)) {
            graphics.setColor(0);
            graphics.fillRect(screenX, screenY, 16, 16);
            return;
        }
        int terrain = terrainAt(mx, my);
        graphics.setColor(terrain == 16 || terrain == 3 ? 255 : 4504403);
        graphics.fillRect(screenX, screenY, 16, 16);
        drawClippedImage(imgTiles, screenX, screenY, terrain % 8 * 16, terrain / 8 * 16, 16, 16);
        int[] marks = {2, 16, 8, 1024};
        for (int k = 0; k < 4; k++) {
            if (hasTileFlag(marks[k], mx, my))
                drawClippedImage(imgTiles, screenX, screenY, k * 16, 48, 16, 16);
        }
    }

    /**
     * The map view's terrain: the 8 by 7 tiles from (scrollX, scrollY), wrapping east to west.
     */
    public void paintMap() {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 7; row++) {
                drawMapTile(wrapX(scrollX + col), scrollY + row, col * 16, row * 16);
            }
        }
    }

    /**
     * The cols by rows tiles around the cursor, placed as in the map view and moved by (-offX,
     * -offY).
     */
    public void drawMapWindow(int offX, int offY, int cols, int rows) {
        int firstCol = wrapX(cursorX - cols / 2 - scrollX);
        int firstRow = cursorY - rows / 2 - scrollY;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                drawMapTile(cursorX - cols / 2 + col, cursorY - rows / 2 + row, (firstCol + col) * 16 - offX, (firstRow + row) * 16 - offY);
            }
        }
    }

    /**
     * The towns in the map view, framed in their owner's colour with their size, and the bonus
     * tiles' marks.
     */
    public void drawMapObjects() {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 7; row++) {
                int mx = wrapX(scrollX + col);
                int my = scrollY + row;
                if (!hasTileFlag(512, mx, my))
                    continue;
                if (hasTileFlag(32, mx, my)) {
                    for (int town = 0; town < 30; town++) {
                        if (towns[town].alive && towns[town].posX == mx && towns[town].posY == my) {
                            graphics.setColor(playerColors[civilizations[towns[town].owner].nation]);
                            graphics.drawRect(col * 16, row * 16, 15, 15);
                            graphics.drawRect(col * 16 + 1, row * 16 + 1, 13, 13);
                            textColor = 16777215;
                            drawText(String.valueOf(towns[town].size), col * 16 + 2, row * 16 + 2, 20);
                            break;
                        }
                    }
                } else if (hasTileFlag(2048, mx, my)) {
                    graphics.setColor(16776960);
                    graphics.fillRect(col * 16 + 6, row * 16 + 6, 4, 4);
                }
            }
        }
    }

    /**
     * The dialogs of screens 33 and 34: the lines of savedText in a frame, over the map when they
     * return to it. When the caller
     * reserved more lines than the text has, the last two rows offer yes and no, with choiceIndex
     * highlighted, and a row before them shows the price of the open town's production.
     */
    public void drawPopup() {
        if (returnScreen == 14)
            drawGameScreen();
        drawPanel(128, (lineHeight + 1) * (dialogLineCount + 2));
        textColor = 16777215;
        int top = 58 - (lineHeight + 1) * dialogLineCount / 2;
        int lines = 0;
        charPos = -1;
        while (lines < dialogLineCount && savedText.indexOf('&', charPos + 1) >= 0) {
            cellLabel = savedText.substring(++charPos, charPos = savedText.indexOf("&", charPos));
            drawText(cellLabel, 64, top + lines * (lineHeight + 1), 17);
            lines++;
        }
        if (dialogLineCount - lines >= 5)
            drawText(String.valueOf(computeBuyCost()), 64, top + (dialogLineCount - 3) * (lineHeight + 1), 17);
        if (dialogLineCount > lines) {
            for (int k = 0; k < 2; k++) {
                int y = top + (dialogLineCount - 2 + k) * (lineHeight + 1);
                if (k == choiceIndex)
                    drawHighlightBar(34, y - 1, 60);
                drawText(texts[30 + k], 64, y, 17);
            }
        }
    }

    /**
     * The news dialog of screen 35, drawn as the other dialogs.
     */
    public void drawFlagPopup() {
        drawPopup();
    }

    /**
     * The title of a screen that fills the panel: a bar with the text at the top.
     */
    public void drawScreenTitle(String title) {
        drawPanel(128, 128);
        drawTitleBar(10, font.stringWidth(title) + 24);
        textColor = 16777215;
        drawText(title, 64, 9, 17);
    }

    /**
     * Screen 19: the five best scores, the newest highlighted.
     */
    public void drawHighScores() {
        drawScreenTitle(texts[1]);
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            if (loopIndex == newScoreRank)
                drawHighlightBar(24, 28 + loopIndex * (lineHeight + 4) - 1, 80);
            drawText((loopIndex + 1) + ".", 30, 28 + loopIndex * (lineHeight + 4), 20);
            drawText(String.valueOf(highScores[loopIndex]), 98, 28 + loopIndex * (lineHeight + 4), 24);
        }
    }

    /**
     * Screen 20: music and auto-save, each on or off; highlightFirst marks the music row.
     */
    public void drawSettingsScreen() {
        drawScreenTitle(texts[2]);
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            if ((loopIndex == 0) == highlightFirst)
                drawHighlightBar(8, 36 + loopIndex * (lineHeight + 8) - 1, 112);
            drawText(texts[44 + loopIndex], 12, 36 + loopIndex * (lineHeight + 8), 20);
            drawText(texts[(loopIndex == 0 ? musicOn : autoSaveOn) ? 46 : 47], 116, 36 + loopIndex * (lineHeight + 8), 24);
        }
    }

    /**
     * Screen 21, the help pages: the title.
     */
    public void drawListHeader() {
        drawScreenTitle(texts[3]);
    }

    /**
     * Draws count '&'-terminated lines of text from line first, below the title.
     */
    public void drawPageLines(String text, int first, int count) {
        charPos = -1;
        for (loopIndex = 0; loopIndex < first + count && text.indexOf('&', charPos + 1) >= 0; loopIndex++) {
            cellLabel = text.substring(++charPos, charPos = text.indexOf("&", charPos));
            if (loopIndex >= first)
                drawText(cellLabel, 8, 22 + (loopIndex - first) * (lineHeight + 1), 20);
        }
    }

    /**
     * A page of the wrapped help text, hintText[0].
     */
    public void drawListEntry() {
        drawPageLines(hintText[0], helpPage * linesPerPage, linesPerPage);
    }

    /**
     * A page of the key instructions after the help text: hintText[1] and on.
     */
    public void drawListEnd() {
        wrapText(hintText[1 + helpPage - contentPages] + " &", true, 115);
        drawPageLines(pendingText, 0, linesPerPage);
        pendingText = null;
    }

    /**
     * The page arrows of the help screen.
     */
    public void drawListFooter() {
        if (helpPage > 0)
            drawClippedImage(arrowImage, 4, 102, 37, 18, 7, 11);
        if (helpPage < contentPages + menuOptionCount - 1)
            drawClippedImage(arrowImage, 117, 102, 43, 18, 7, 11);
    }

    /**
     * Screen 22, about: the wrapped hintText[43] and the version.
     */
    public void drawAboutScreen() {
        drawScreenTitle(texts[4]);
        drawPageLines(hintText[4 * 10 + 3], 0, linesPerPage);
        drawText(midlet.versionLabel, 64, 113, 33);
    }
}
