import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Fullscreen game canvas holding all screen, menu and map state. Keys arrive in keyCode, or
 * listKey inside an action list. -127 marks "none" in most index fields.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    public Midlet midlet;
    public Image mainImage;
    public Image[] images;
    public short[] handCards;
    /**
     * -127 means free cursor, 1 means a piece is selected for control, and 2 is set after an
     * attack choice is confirmed.
     */
    public static int fastMode;
    public static int selectedIndex;
    public boolean actionPending;
    public int itemCursor;
    public int pageIndex;
    public int itemsOnPage;
    public boolean active;
    public int mapHeight;
    public int screenState;
    public int parentScreenState;
    public int currentMenu;
    public int optionsReturnState;
    public int levelIndex;
    public int playerCount;
    public int menuIndex;
    public int menuPage;
    public int[] money;
    /**
     * Index into player 0's city list in cityIds; 30 means no queue is pending.
     */
    public int queueIndex;
    public int[] scores;
    public int[][] dataTable;
    public byte[][] mapBytes;
    public byte[][] tileBytes;
    public byte[][] flagBytes;
    /**
     * Each row's length sets how many entries the action list of that group has, as read by
     * updatePageLayout.
     */
    public byte[][] slotLayouts = {{3, 7, 1, 2, 0, 4, 10, 9, 11, 8}, {12, 10, 9, 11}};
    public byte[] keyMap;
    public byte[][] groupTable;
    public int roundNumber;
    public int cursorX;
    public int cursorY;
    public Piece[] units2;
    public City[] units;
    public Player2[] playerData;
    public String[] labelTexts;
    public String[] allTexts;
    public int[] counters;
    public int textLineCount;
    public int extraLineCount;
    public int infoLine;
    public boolean finished;
    public int textColor;
    public boolean confirmFlag;
    public boolean attackFlag;
    public boolean attackMode;
    public int[][] cellTimers;
    public long lastTime;
    public boolean needsRedraw;
    public boolean busy2;
    public int selectedMenuItem;
    public int gameModeIndex;
    public int levelChoice;
    public int difficultyChoice;
    public int reliefIndex;
    public int playerChoice;
    public int scrollOffset;
    public int[] unitCounts;
    public int[][] cityIds;
    public boolean musicOn;
    public boolean vibrateOn;
    public boolean highlightFirst = true;
    public byte dialogResult = 0;
    public int tmpIndex;
    public String savedMessage;
    public String tmpMessage;
    public int markerX = -1;
    public int markerY = -1;
    public boolean confirmed;
    /**
     * Index into handCards, five per row, or -127 for the chosen cell itself.
     */
    public int slotCursor;
    public int itemCount2;
    public short flags2;
    public boolean moving;
    public boolean moveIdle;
    public boolean choosingTarget;
    public int dialogType;
    public int tickCount;
    public int choiceIndex;
    public int[] offsets;
    public int counter;
    public int lineCount;
    public int animFrame;
    public boolean saveAvailable;
    public byte[] dataBytes;
    public int loopIndex;
    public int innerIndex;
    public int tmpValue;
    public boolean quitRequested;
    public static int globalCounter;
    public RecordStore recordStore;
    public boolean highScoreUpdated = false;
    public byte[] layoutValues = {22, 1, 21, 21};
    /**
     * -2000 means no key has been stored yet.
     */
    public int keyCode = -2000;
    public int listKey = -2000;
    public int cursorSlot = 0;
    public boolean ended = false;
    public int pageCount;
    public boolean paused = false;
    public static short[] unitOrder;
    public static int[] pieceCounts;
    public static int currentPlayer;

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
                        changeScreen(10, this);
                        return;
                    }
                    break;
                }
                changeScreen(12, this);
                return;
            case 7:
                if (keyCode == 1) { // 上移
                    // Adding 6 before the modulo keeps the index in 0..5 when moving up from 0 (-1
                    // + 6 = 5). The other menus below wrap the same way with their own sizes.
                    selectedMenuItem = (--selectedMenuItem + 6) % 6;
                    needsRedraw = true;
                } else if (keyCode == 6) { // 下移
                    selectedMenuItem = ++selectedMenuItem % 6;
                    needsRedraw = true;
                } else if (keyCode == 35) {
                    changeScreen(14, this);
                }
                if (keyCode != 8 && keyCode != 42) {
                    break;
                }
                // 记录返回时的页面
                if (selectedMenuItem == 1) {
                    optionsReturnState = screenState;
                } else if (selectedMenuItem > 0) {
                    currentMenu = screenState;
                }
                switch (selectedMenuItem) {
                    case 0:
                        changeScreen(12, this);
                        return;
                    case 1:
                        enterScreen(19);
                        return;
                    case 2:
                        selectedMenuItem = 0;
                        enterScreen(20);
                        return;
                    case 3:
                    case 4:
                        enterScreen(18 + selectedMenuItem);
                        return;
                    case 5: // 退出
                        parentScreenState = screenState;
                        quitRequested = true;
                        tmpMessage = allTexts[31];
                        showDialog(1);
                        tmpIndex += 3;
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
                        changeScreen(14, this);
                    }
                } else {
                    gameModeIndex = ++gameModeIndex % 2;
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
                        cellTimers[loopIndex][innerIndex] = -127;
                        innerIndex++;
                    }
                    loopIndex++;
                }
                // dialogResult 1 is set when player 0's game ends, and it forces a new game
                // whatever mode is highlighted.
                if (dialogResult == 1) {
                    gameModeIndex = 0;
                }
                if (gameModeIndex == 0) {
                    enterScreen(41);
                    return;
                }
                // Loading needs a save; without one, a message dialog opens over this screen
                // instead.
                if (saveAvailable) {
                    loadGame();
                    restoreGame();
                    prepareMap();
                    enterScreen(41);
                    return;
                }
                parentScreenState = screenState;
                tmpMessage = allTexts[17];
                showDialog(1);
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
                        changeScreen(14, this);
                        return;
                    }
                    break;
                }
                levelIndex = levelChoice;
                enterScreen(10);
                return;
            case 10:
                if (keyCode == 1) {
                    reliefIndex = (--reliefIndex + 2) % 2;
                    needsRedraw = true;
                } else if (keyCode == 6) {
                    reliefIndex = ++reliefIndex % 2;
                    needsRedraw = true;
                }
                if (keyCode != 8 && keyCode != 42) {
                    if (keyCode == 35) {
                        changeScreen(14, this);
                        return;
                    }
                    break;
                }
                enterScreen(11);
                return;
            case 11:
                if (keyCode == 1) {
                    difficultyChoice = (--difficultyChoice + 3) % 3;
                    needsRedraw = true;
                } else if (keyCode == 6) {
                    difficultyChoice = ++difficultyChoice % 3;
                    needsRedraw = true;
                }
                if (keyCode != 8 && keyCode != 42) {
                    if (keyCode == 35) {
                        changeScreen(14, this);
                        return;
                    }
                    break;
                }
                // Difficulty 0..2 gives 3 to 5 players.
                playerCount = difficultyChoice + 3;
                enterScreen(12);
                return;
            case 12:
                if (keyCode == 1) {
                    playerChoice = (--playerChoice + 5) % 5;
                    needsRedraw = true;
                } else if (keyCode == 6) {
                    playerChoice = ++playerChoice % 5;
                    needsRedraw = true;
                } else if (keyCode == 35) {
                    changeScreen(14, this);
                }
                if (keyCode != 8 && keyCode != 42) {
                    break;
                }
                tmpValue = 0;
                setupGame(false);
                initLevelData();
                prepareMap();
                // 与所选玩家交换君主类型
                tmpValue = playerData[0].controllerType;
                if (playerChoice != 0) {
                    playerData[0].controllerType = playerData[playerChoice].controllerType;
                    playerData[playerChoice].controllerType = (byte) tmpValue;
                }
                enterScreen(14);
                parentScreenState = screenState;
                tmpMessage = allTexts[9];
                showDialog(0);
                return;
            case 14:
                // 30 means no city queue is pending; it is set once queueIndex passes player 0's
                // last city.
                if (queueIndex == 30) {
                    // A pending list key 8 becomes keypad 5 so it takes the select paths below.
                    // Inside the action list, keypad 5 is turned back into list key 8, which
                    // handleListKey treats as select.
                    if (listKey == 8) {
                        keyCode = 53;
                    }
                    if (fastMode == -127) {
                        handleNavigation();
                        // handleNavigation sets fastMode to 1 when it picks a ready piece; the
                        // command mode then switches to piece control at once.
                        if (fastMode == 1 && !actionPending && !choosingTarget) {
                            setCommandMode(4, 14);
                            return;
                        }
                        break;
                    }
                    if (!actionPending && !choosingTarget) {
                        handlePieceAction();
                    } else if (!choosingTarget) {
                        if (keyCode == 53) {
                            listKey = 8;
                        }
                        handleListKey();
                    } else {
                        handleBoardKey();
                    }
                    // Skipped when handleListKey forced keyCode to 48, or when the step opened
                    // screen 34.
                    if (screenState != 34 && keyCode != 48) {
                        if (actionPending) {
                            setCommandMode(6, 14);
                            return;
                        }
                        if (!choosingTarget) {
                            if (finished) {
                                setCommandMode(3, 0);
                                return;
                            }
                            if (fastMode == 1) {
                                setCommandMode(4, 14);
                                return;
                            }
                            // No pieces and no cities left for player 0.
                            if (pieceCounts[0] == 0 && unitCounts[0] == 0) {
                                setCommandMode(-1, 13);
                                return;
                            }
                            if (pieceCounts[0] == 0 && unitCounts[0] > 0) {
                                setCommandMode(3, 0);
                                if (unitCounts[0] > 0) {
                                    // cursorSlot may be past the current city count, so it is
                                    // wrapped before indexing cityIds.
                                    cursorSlot %= unitCounts[0];
                                    cursorX = units[cityIds[0][cursorSlot]].x;
                                    cursorY = units[cityIds[0][cursorSlot]].y;
                                    centerOn(cursorX, cursorY);
                                    busy2 = true;
                                    finished = true;
                                    return;
                                }
                                break;
                            }
                            setCommandMode(4, 0);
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
                changeScreen(9, this);
                return;
            case 20:
                // Keys 2, 5 and 8 toggle the highlighted option; up and down move the highlight
                // between the two options.
                if (keyCode != 2 && keyCode != 5 && keyCode != 8) {
                    if (keyCode != 1 && keyCode != 6) {
                        if (keyCode == 35) {
                            changeScreen(9, this);
                        }
                    } else {
                        highlightFirst = !highlightFirst;
                    }
                } else if (highlightFirst) { // 第一个选项: 音乐开关
                    // Turning music off stops it at once; turning it on only sets the flag.
                    if (musicOn) {
                        musicOn = false;
                        stopMusic();
                    } else {
                        musicOn = true;
                    }
                } else {
                    vibrateOn = !vibrateOn;
                }
                needsRedraw = true;
                return;
            case 21:
                if (keyCode == 2) {
                    if (infoLine > 0) {
                        infoLine--;
                    }
                    needsRedraw = true;
                } else if (keyCode == 5) {
                    // Keeps infoLine within 0..textLineCount + extraLineCount - 1.
                    if (infoLine < textLineCount + extraLineCount - 1) {
                        infoLine++;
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
                    enterScreen(31);
                    return;
                }
                infoLine = 0;
                enterScreen(7);
                return;
            case 25:
                handleInput();
                return;
            case 26:
                handleSelectKey();
                return;
            case 30:
                handleHelpKey();
                needsRedraw = true;
                return;
            case 31:
                handleAboutKey();
                return;
            case 33:
            case 34:
            case 35:
                dialog: {
                    if (parentScreenState == 25 && (dialogType == 1 || dialogType == 3)) {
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
                            if (dialogType == 3) {
                                sellItem();
                            } else if (dialogType == 1) {
                                tmpValue = computeUpgradeCost();
                                // The upgrade runs only when the cost is positive and player 0 can
                                // pay it in full.
                                if (money[0] > 0 && tmpValue > 0 && money[0] >= tmpValue) {
                                    upgradeUnit();
                                }
                            }
                        }
                        if ((screenState == 33 || screenState == 34) && (parentScreenState == 14 || parentScreenState == 29)) {
                            updateSelection(true);
                        }
                        enterScreen(parentScreenState);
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
                                attackMode = choiceIndex == 0;
                                keyCode = 8;
                                break;
                            case 35:
                                choiceIndex = 1;
                                attackMode = choiceIndex == 0;
                                keyCode = 8;
                                break;
                            default:
                                break;
                        }
                    } else if (parentScreenState == 31 && (menuPage == 6 || menuPage == 1)) {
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
                                        highScoreUpdated = false;
                                        saveGame(false, false);
                                    }
                                    menuPage = 7;
                                    enterScreen(31);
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
                                enterScreen(31);
                                break;
                            default:
                                break;
                        }
                    } else if (parentScreenState == 7) { // 退出游戏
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
                if (attackMode) {
                    selectedIndex = cityIds[0][queueIndex];
                    fastMode = 2;
                }
                if (attackFlag) {
                    attackFlag = false;
                    // Each confirm takes one from the current city's score. The queue moves on
                    // only when the score drops below 0, and the score is then held at -1. Slots
                    // holding -127 are skipped.
                    if (queueIndex < unitCounts[0] && cityIds[0][queueIndex] != -127 && --scores[cityIds[0][queueIndex]] < 0) {
                        scores[cityIds[0][queueIndex]] = -1;
                        queueIndex++;
                    }
                }
                if (queueIndex >= unitCounts[0]) {
                    queueIndex = 30;
                    if (parentScreenState == 14 && !attackMode) {
                        updateSelection(true);
                    }
                }
                confirmFlag = false;
                if (screenState >= 33 && screenState <= 35) {
                    if (attackMode) {
                        enterScreen(27);
                        return;
                    }
                    enterScreen(parentScreenState);
                }
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                if (keyCode != 8 && keyCode != 35) {
                    break;
                }
                changeScreen(13, this);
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
            busy2 = false;
            switch (keyCode) {
                case -4:
                case -3:
                case 2:
                case 5:
                    updateSelection(true);
                    break;
                case -2:
                case 6: // 上一个城市
                    if (unitCounts[0] > 0) {
                        cursorSlot--;
                        if (cursorSlot < 0) {
                            cursorSlot = unitCounts[0] - 1;
                        }
                        cursorX = units[cityIds[0][cursorSlot]].x;
                        cursorY = units[cityIds[0][cursorSlot]].y;
                        centerOn(cursorX, cursorY);
                        busy2 = true;
                    }
                    break;
                case -1:
                case 1: // 下一个城市
                    if (unitCounts[0] > 0) {
                        cursorSlot++;
                        cursorSlot %= unitCounts[0];
                        cursorX = units[cityIds[0][cursorSlot]].x;
                        cursorY = units[cityIds[0][cursorSlot]].y;
                        centerOn(cursorX, cursorY);
                        busy2 = true;
                    }
                    break;
                case 35:
                    menuIndex = 0;
                    menuPage = 7;
                    enterScreen(31);
                    break;
                case 42:
                    updateSelection(true);
                    if (fastMode == -127 && finished) {
                        // When player 0 reaches state 4, the game ends. The save is marked
                        // unavailable, and dialogResult 1 makes the next start a new game.
                        if (playerData[0].state == 4) {
                            tmpIndex = layoutText(new StringBuffer().append(getText(labelTexts[52], null)).append(" &").toString(), true, 110);
                            savedMessage = tmpMessage;
                            tmpMessage = null;
                            saveAvailable = false;
                            ended = true;
                            dialogResult = 1;
                            enterScreen(37);
                            break;
                        }
                        resetTurnState();
                        enterScreen(29);
                    }
                    break;
                case 48:
                    enterScreen(30);
                    break;
                case 49: // 小键盘 1 - 左上
                    if (cursorY > 0) {
                        // Diagonals move only when the vertical step fits. x wraps through wrapX,
                        // while y stops at 0 and at mapHeight - 1.
                        cursorX = wrapX(--cursorX);
                        cursorY--;
                    }
                    break;
                case 50: // 小键盘 2 - 上
                    if (cursorY > 0) {
                        cursorY--;
                    }
                    break;
                case 51: // 小键盘 3 - 右上
                    if (cursorY > 0) {
                        cursorX = wrapX(++cursorX);
                        cursorY--;
                    }
                    break;
                case 52: // 小键盘 4 - 左
                    cursorX = wrapX(--cursorX);
                    break;
                case 53: // 小键盘 5 - 选择
                    // With flags 32 and 64 the cell itself is chosen, marked by slotCursor -127.
                    // With flag 128 the code looks for one of player 0's pieces on the cursor
                    // cell, and slotCursor 0 points at the first item. Other cells go to
                    // selectTile.
                    if (hasFlag(32, cursorX, cursorY)) {
                        if (hasFlag(64, cursorX, cursorY)) {
                            selectedIndex = getCellCode(cursorX, cursorY);
                            slotCursor = -127;
                            confirmed = true;
                        } else {
                            selectTile();
                        }
                    } else if (hasFlag(128, cursorX, cursorY)) {
                        for (loopIndex = 0; loopIndex < pieceCounts[0]; loopIndex++) {
                            if (units2[unitOrder[loopIndex]].x == cursorX && units2[unitOrder[loopIndex]].y == cursorY) {
                                slotCursor = 0;
                                confirmed = true;
                                break;
                            }
                        }
                    } else {
                        selectTile();
                    }
                    if (confirmed) {
                        setCommandMode(11, 9);
                    }
                    break;
                case 54: // 小键盘 6 - 右
                    cursorX = wrapX(++cursorX);
                    break;
                case 55: // 小键盘 7 - 左下
                    if (cursorY < mapHeight - 1) {
                        cursorX = wrapX(--cursorX);
                        cursorY++;
                    }
                    break;
                case 56: // 小键盘 8 - 下
                    if (cursorY < mapHeight - 1) {
                        cursorY++;
                    }
                    break;
                case 57: // 小键盘 9 - 右下
                    if (cursorY < mapHeight - 1) {
                        cursorX = wrapX(++cursorX);
                        cursorY++;
                    }
                    break;
                default:
                    break;
            }
            // After a keypad move, busy2 marks a cell with a valid code under the cursor, but only
            // while nothing is chosen.
            if (keyCode >= 49 && keyCode <= 57 && hasFlag(512, cursorX, cursorY)) {
                tmpValue = getCellCode(cursorX, cursorY);
                if (tmpValue != -127 && !confirmed) {
                    busy2 = true;
                }
            }
            centerOn(cursorX, cursorY);
            return;
        }
        // 已选中格子: 在格子内的单位列表中移动 (每行 5 个, -127 表示格子本身)
        switch (keyCode) {
            case 1:
            case 50:
                // From the first row, up reaches the cell entry only when flag 32 allows it;
                // otherwise nothing changes.
                if (slotCursor < 5) {
                    if (hasFlag(32, cursorX, cursorY)) {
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
                    slotCursor = itemCount2 - 1;
                    return;
                }
                if (slotCursor > 0) {
                    slotCursor--;
                    return;
                }
                if (hasFlag(32, cursorX, cursorY)) {
                    slotCursor = -127;
                    return;
                }
                slotCursor = itemCount2 - 1;
                return;
            case 5:
            case 54:
                // Right mirrors left: from the cell to item 0, and from the last item to the cell
                // or to item 0.
                if (slotCursor == -127) {
                    slotCursor = 0;
                    return;
                }
                if (slotCursor < itemCount2 - 1) {
                    slotCursor++;
                    return;
                }
                if (hasFlag(32, cursorX, cursorY)) {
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
                    // For example, with itemCount2 7, slot 1 moves to 6, and slot 3 has nothing
                    // below so it goes to the last item, 6. Rows from 5 on do not move down.
                    if (itemCount2 - 5 >= slotCursor) {
                        slotCursor += 5;
                        return;
                    }
                    slotCursor = itemCount2 - 1;
                    return;
                }
                break;
            case 35: // # - 取消选中
                confirmed = false;
                if (finished) {
                    setCommandMode(3, 0);
                    return;
                }
                setCommandMode(4, 0);
                break;
            case 42:
            case 53:
                // Choosing the cell entry hands the tile to selectTile and leaves the list.
                if (slotCursor == -127) {
                    selectTile();
                    confirmed = false;
                    return;
                }
                if (handCards[slotCursor] != -127) {
                    // A piece in state 0 that is active becomes the selected piece. fastMode 1
                    // makes the caller switch to piece control.
                    if (units2[handCards[slotCursor]].state == 0 && units2[handCards[slotCursor]].active) {
                        selectedIndex = handCards[slotCursor];
                        fastMode = 1;
                        confirmed = false;
                        return;
                    }
                    // Otherwise a piece with moves left is reactivated and removed from the first
                    // garrison slot holding it, in the city on its tile. confirmed stays set.
                    if (units2[handCards[slotCursor]].movesLeft != 0) {
                        finished = false;
                        units2[handCards[slotCursor]].state = 0;
                        units2[handCards[slotCursor]].active = true;
                        units2[handCards[slotCursor]].refreshed = true;
                        units2[handCards[slotCursor]].waitTime = 0;
                        tmpValue = getCellCode(units2[handCards[slotCursor]].x, units2[handCards[slotCursor]].y);
                        if (tmpValue != -127) {
                            for (loopIndex = 0; loopIndex < 10; loopIndex++) {
                                if (units[tmpValue].garrison[loopIndex] == handCards[slotCursor]) {
                                    units[tmpValue].garrison[loopIndex] = -127;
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
     * Handles keys while a piece is selected: moving, cycling and opening its action list.
     */
    public void handlePieceAction() {
        // Keys are ignored while a move is running or while the piece is not in state 0.
        if (!moving && units2[selectedIndex].state == 0) {
            switch (keyCode) {
                case -4:
                case 5:
                    tmpValue = nextSlotItem(selectedIndex, true);
                    centerOn(units2[tmpValue].x, units2[tmpValue].y);
                    break;
                case -3:
                case 2:
                    tmpValue = nextSlotItem(selectedIndex, false);
                    centerOn(units2[tmpValue].x, units2[tmpValue].y);
                    break;
                case -2:
                case 6:
                    // Leaves piece control and jumps the view to the previous of player 0's
                    // cities, wrapping to the last.
                    fastMode = -127;
                    if (unitCounts[0] > 0) {
                        cursorSlot--;
                        if (cursorSlot < 0) {
                            cursorSlot = unitCounts[0] - 1;
                        }
                        centerOn(units[cityIds[0][cursorSlot]].x, units[cityIds[0][cursorSlot]].y);
                        busy2 = true;
                    }
                    break;
                case -1:
                case 1:
                    fastMode = -127;
                    if (unitCounts[0] > 0) {
                        cursorSlot++;
                        cursorSlot %= unitCounts[0];
                        centerOn(units[cityIds[0][cursorSlot]].x, units[cityIds[0][cursorSlot]].y);
                        busy2 = true;
                    }
                    break;
                case 48:
                    // Opens help, then falls through to drop piece control as # does.
                    enterScreen(30);
                    // falls through
                case 35:
                    fastMode = -127;
                    break;
                case 42: // * - 结束该单位行动
                    // Ends this piece's actions by clearing active and movesLeft, then moves the
                    // selection on.
                    units2[selectedIndex].active = false;
                    units2[selectedIndex].movesLeft = 0;
                    updateSelection(true);
                    break;
                // 方向位: 1 = 下, 2 = 上, 4 = 右, 8 = 左
                case 49:
                    // Diagonal keys always add the horizontal bit, so at the top edge key 1 still
                    // moves left. The straight key 2 does nothing at that edge.
                    if (units2[selectedIndex].y > 0) {
                        flags2 |= 2;
                    }
                    flags2 |= 8;
                    moving = true;
                    startMove();
                    break;
                case 50:
                    if (units2[selectedIndex].y != 0) {
                        flags2 |= 2;
                        moving = true;
                        startMove();
                    }
                    break;
                case 51:
                    if (units2[selectedIndex].y > 0) {
                        flags2 |= 2;
                    }
                    flags2 |= 4;
                    moving = true;
                    startMove();
                    break;
                case 52:
                    flags2 |= 8;
                    moving = true;
                    startMove();
                    break;
                case 53: // 打开行动列表
                    actionPending = true;
                    pageIndex = 0;
                    itemCursor = 0;
                    updatePageLayout();
                    break;
                case 54:
                    flags2 |= 4;
                    moving = true;
                    startMove();
                    break;
                case 55:
                    // At the bottom edge the diagonal moves only sideways.
                    if (units2[selectedIndex].y < mapHeight - 1) {
                        flags2 |= 1;
                    }
                    flags2 |= 8;
                    moving = true;
                    startMove();
                    break;
                case 56:
                    if (units2[selectedIndex].y != mapHeight - 1) {
                        flags2 |= 1;
                        moving = true;
                        startMove();
                    }
                    break;
                case 57:
                    if (units2[selectedIndex].y < mapHeight - 1) {
                        flags2 |= 1;
                    }
                    flags2 |= 4;
                    moving = true;
                    startMove();
                    break;
                default:
                    break;
            }
            if (moving) {
                moveIdle = false;
            }
        }
    }

    /**
     * Updates the page count and items on the current page of the action list (5 items per page).
     */
    public void updatePageLayout() {
        int allItemCount = slotLayouts[getGroupOf(units2[selectedIndex].type)].length;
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
     * Handles keys in the action list of the selected piece.
     */
    public void handleListKey() {
        tmpValue = -1;
        switch (listKey) {
            case 1: // 上一页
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
            case 6: // 下一页
                pageIndex++;
                // Page indexes run 0..pageCount, so this wraps from the last page back to page 0.
                pageIndex %= pageCount + 1;
                updatePageLayout();
                break;
            case 8:
                tmpValue = getFrameCode(units2[selectedIndex].type, itemCursor + pageIndex * 5);
                if (tmpValue != 0) {
                    performAction(tmpValue);
                }
                break;
            case 35:
                actionPending = false;
                break;
            case 42:
                performAction(6);
                break;
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
                // 数字键直接选择对应项
                for (loopIndex = 0; loopIndex < itemsOnPage; loopIndex++) {
                    tmpValue = getFrameCode(units2[selectedIndex].type, loopIndex + 5 * pageIndex);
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
        if (tmpValue == 0 && !hasFlag(32, units2[selectedIndex].x, units2[selectedIndex].y)) {
            performAction(0);
            keyCode = 48;
        }
    }

    /**
     * Handles keys while choosing a target tile for the selected piece.
     */
    public void handleBoardKey() {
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
                // # goes back to the piece's action list, not to the free cursor, and recentres on
                // the piece.
                actionPending = true;
                choosingTarget = false;
                centerOn(units2[selectedIndex].x, units2[selectedIndex].y);
                break;
            case 42:
            case 53:
                tmpValue = getTileLevel(cursorX, cursorY);
                // Tiles of level 16 or 3 are refused as targets, and the key does nothing.
                if (tmpValue != 16 && tmpValue != 3) {
                    // State 6 and the target cell are set before moveTo runs. Coordinates are
                    // narrowed to short.
                    units2[selectedIndex].state = 6;
                    units2[selectedIndex].targetX = (short) cursorX;
                    units2[selectedIndex].targetY = (short) cursorY;
                    moveTo(selectedIndex, units2[selectedIndex].targetX, units2[selectedIndex].targetY);
                    actionPending = false;
                    choosingTarget = false;
                }
                break;
            case 48:
                enterScreen(30);
                break;
            case 49: // 左上
                if (cursorY > 0) {
                    cursorX = wrapX(--cursorX);
                    cursorY--;
                }
                break;
            case 51: // 右上
                if (cursorY > 0) {
                    cursorX = wrapX(++cursorX);
                    cursorY--;
                }
                break;
            case 55: // 左下
                if (cursorY < mapHeight - 1) {
                    cursorX = wrapX(--cursorX);
                    cursorY++;
                }
                break;
            case 57: // 右下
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
}
