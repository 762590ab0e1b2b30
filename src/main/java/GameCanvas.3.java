import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    // Display / graphics
    public Thread gameThread;                  // game-loop thread
    public Graphics graphics;                  // graphics context used for drawing
    public Font font;                          // default UI font
    public static int lineHeight;              // text line height in pixels

    // Images
    public Image bgImage;
    public Image menuIcon3;                    // image drawn on the title screen
    public Image arrowSheet;                   // panel tile and corner sprite sheet
    public Image introImage1;                  // intro screen image 1
    public Image introImage2;                  // intro screen image 2
    public Image introImage3;                  // intro screen image 3
    public Image borderImage;
    public Image[] images;
    public Image altSheet;

    // Language data
    public int languageCount = 0;              // actual number of available languages
    public int[] languageOrder = { -1, -1, -1, -1, -1 }; // language render order array
    public static int animFrame2;
    public static int fastMode;
    public static int selectedIndex;
    public boolean actionPending;
    public int pageIndex;
    public boolean hidden;
    public int mapWidth;
    public int mapHeight;
    public int scrollX = 0;
    public int scrollY = 0;
    public int screenState;
    public int dialogType;
    public int menuIndex;
    public int selectionIndex;
    public int levelIndex;
    public int playerCount;
    public int menuPage;
    public int queueIndex;
    public int[] scores;
    public int[][] grid;
    public String[] buttonLabels;
    public String[] labels;
    public String[] playerNames;
    public String[][] cardNames;
    public String[] labels2;
    public String[] extraLabels;
    public byte[][] achievementTable;
    public int bonus;
    public String[] dialogText;
    public boolean[][] explored;
    public boolean[][] flagged;
    public byte[][] buildable;
    public byte[][] actionTable;
    public short[][] itemTable = { { 9, 0, 7, 4 }, { 9, 1, 6, 15 }, { 9, 2, 28, 2 }, { 9, 3, 31, 15 }, { 9, 4, 17, 19 }, { 9, 0, 3, 3 }, { 9, 1, 5, 15 }, { 9, 2, 22, 24 }, { 9, 3, 33, 24 }, { 9, 4, 31, 4 } };
    public int iron;
    public int cursorX;
    public int cursorY;
    public Unit2[] units2;
    public Unit[] units;
    public Player2[] players2;
    public String[] texts;
    public String[] messages;
    public int[] cardTypes;
    public boolean[] flags;
    public int levelCount;
    public int level;
    public boolean finished;
    public int colonyCount;
    public int textColor;
    public boolean confirmFlag;
    public boolean busy;
    public boolean needsFontReset;
    public boolean attackMode;
    public int[][] cellTimers;
    public long nowMillis;
    public long startTime;
    public boolean needsRedraw;                // set to true to force redraw
    public boolean busy2;
    public int[] playerColors;
    public int highlightIndex;
    public int difficulty;
    public int boxWidth;                       // left edge of the centered menu
    public byte[] animFrames;
    public int[][] counters;
    public int[] unitCounts;
    public int[][] cityIds;
    public boolean vibrateOn;
    public byte dialogResult = 0;
    public int dialogId;
    public String savedText;
    public String pendingText;
    public int selectedOption = -1;
    public int selectedTarget = -1;
    public boolean confirmed;
    public int turnNumber;
    public int offsetX;
    public int offsetY;
    public boolean moving;
    public boolean dragging;
    public int[][] armyCounts;
    public boolean attackFlag;
    public int menuIndex3;
    public int baseX;
    public int baseY;
    public int panelScroll;
    public int[] barColors;
    public int cursorStep;
    public int listLength;
    public int activeIndex;
    public int techIndex;
    public byte[] mapData;
    public int[][] pathTable;
    public boolean[] visibleFlags;
    public boolean dirty;
    public int boardDirty;
    public int loopIndex;
    public int colIndex;
    public int blockingUnit;
    public int drawX;
    public int lastHit;
    public int adjacentCount;
    public int charPos;
    public int panelY;
    public String cellLabel;
    public int[] valueBuffer;
    public short animTicks;
    public long idleTicks = 0L;                // loop ticks counted toward auto-save
    public int loadStep = 0;
    public boolean hasCredits = false;
    public boolean needsRepaint = false;
    public static int cardIndex;
    public RecordStore recordStore;
    public boolean highScoreChanged = false;
    public int currentSkill = 0;
    public int itemCount2 = 0;
    public byte[] actionCycle = { 22, 1, 21, 21 };
    public byte[][] animations;
    public int keyCode = -2000;
    public boolean running = true;
    public boolean paused = false;
    public int fadeMode;
    public int cellX;
    public int cellY;
    public static short[] valueTable;
    public static int globalCounter;
    public int menuOffset;

    // ====================================================================
    // runAction
    // Processes an event queued for a unit.
    // ====================================================================
    public void runAction(int index) {
        // The scores entry selects which column of this unit's grid row is processed. A negative
        // value drops the entry and moves on to the next queue slot.
        int eventId = scores[index];                                        // event to process
        String name = cardNames[units[index].nameGroup][units[index].nameIndex];   // unit display name
        // Rank 0 shows the bare name and rank n shows n+1, so rank 1 gives "Name2".
        if (units[index].rank > 0)                                          // append numeric suffix when above zero
            name = name + (units[index].rank + 1);
        // paint clears savedText on every frame outside the dialog states. A new event is
        // therefore taken only after a non-dialog frame has been drawn.
        if (savedText == null) {                                            // skip if dialog text is already pending
            if (eventId < 0) {                                              // invalid event index
                scores[index] = -1;
                queueIndex = queueIndex + 1;
                return;
            }
            // busy stops the run loop from starting another queued action until this one is
            // handled.
            busy = true;                                                    // mark that an action is in progress

            confirmFlag = false;
            // The screen to come back to is kept in dialogType. It is not overwritten while a
            // popup (33 to 35) is already open, so chained dialogs still lead back to the first
            // screen.
            if (screenState != 34 && screenState != 33 && screenState != 35)   // save state unless a dialog is open
                dialogType = screenState;
            dialogId = 0;                                                   // reset dialog variant
            // The event value picks the dialog kind: below 50 opens menu 1, 50 to 99 opens menu 0,
            // and 100 and above opens menu 2.
            if (grid[index][eventId] < 50) {                                // events 0-49
                switch (grid[index][eventId]) {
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
                        // Event values 6 to 10 select achievementTable rows 0 to 4. Column 1 of a
                        // row indexes dialogText and column 0 indexes extraLabels.
                        pendingText = formatPlaceholder(messages[14], dialogText[achievementTable[grid[index][eventId] - 6][1]]);
                        pendingText = formatPlaceholder(pendingText, extraLabels[achievementTable[grid[index][eventId] - 6][0]]);
                        break;
                    case 11:
                        pendingText = messages[28];
                        confirmFlag = true;
                        break;
                    case 18:
                        pendingText = formatPlaceholder(messages[30], name);
                        break;
                    case 19:
                        pendingText = formatPlaceholder(messages[24], extraLabels[units[index].eventLabel]);
                        pendingText = formatPlaceholder(pendingText, name);
                        confirmFlag = true;
                        // -128 marks the label as used.
                        units[index].eventLabel = -128;
                        break;
                    case 20:
                        pendingText = messages[26];
                        break;
                    case 21:
                        pendingText = formatPlaceholder(messages[27], labels2[currentSkill]);
                        pendingText = formatPlaceholder(pendingText, name);
                        break;
                }
                openMenu(1);                                // open dialog
                // Confirming variants of a dialog use dialogId 3 and up.
                if (confirmFlag)
                    dialogId += 3;
            } else if (grid[index][eventId] < 100) {        // events 50-99
                switch (grid[index][eventId]) {
                    case 50:
                        if (units[index].targetKind == 0)
                            pendingText = buttonLabels[units[index].targetIndex];
                        else if (units[index].targetKind == 1)
                            pendingText = labels2[units[index].targetIndex];
                        else if (units[index].targetKind == 2)
                            pendingText = extraLabels[units[index].targetIndex];
                        // Kind 0 targets stay as they are. Other kinds are reset to kind 2 with
                        // index -127 after they have been shown once.
                        if (units[index].targetKind != 0) {
                            units[index].targetKind = 2;
                            units[index].targetIndex = -127;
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
                openMenu(0);                                // open dialog
                if (confirmFlag)
                    dialogId += 3;
            } else {                                        // events 100 and above
                switch (grid[index][eventId]) {
                    case 100:
                        pendingText = formatPlaceholder(messages[33], dialogText[techIndex]);
                        // This event replaces the saved return screen with 26.
                        dialogType = 26;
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
                        while (loopIndex < colonyCount) {              // accumulate cost
                            colIndex = colIndex + 100 + loopIndex * 250;
                            loopIndex++;
                        }
                        colIndex /= 100;
                        pendingText = formatPlaceholder(messages[35], playerNames[players2[0].nation]);
                        pendingText = formatPlaceholder(pendingText, (new StringBuffer()).append("").append(colIndex).toString());
                        break;
                    case 105:
                        // Only the first set flag is cleared, and loopIndex is left on that player
                        // for the message below.
                        for (loopIndex = 0; loopIndex < playerCount; ++loopIndex) {
                            if (flags[loopIndex]) {
                                flags[loopIndex] = false;
                                break;
                            }
                        }
                        pendingText = formatPlaceholder(messages[36], playerNames[players2[loopIndex].nation]);
                        break;
                    case 106:
                        // Once per event, this scans 43 entries for one that player 0 cannot reach
                        // but more than one other player can. itemCount2 drops by one whether or
                        // not such an entry is found, and techIndex keeps its old value when none
                        // is found.
                        if (itemCount2 > 0) {
                            for (loopIndex = 0; loopIndex < 43; ++loopIndex) {
                                adjacentCount = 0;
                                if (!findReachableTile(0, loopIndex, false)) {
                                    colIndex = 0;
                                    do {
                                        if (colIndex >= playerCount)
                                            break;
                                        if (colIndex != 0 && findReachableTile(colIndex, loopIndex, false)) {
                                            ++adjacentCount;
                                            // The first rival that reaches the entry is only
                                            // counted. The second one grants the entry to player
                                            // 0, and the outer loop then stops because
                                            // adjacentCount is 2.
                                            if (adjacentCount <= 1)
                                                ;
                                            else {
                                                explored[0][loopIndex] = true;
                                                flagged[0][loopIndex] = false;
                                                collectCandidateA(0);
                                                buildTypeList(0, -1);
                                                techIndex = loopIndex;
                                                break;
                                            }
                                        }
                                        ++colIndex;
                                    } while (true);
                                    if (adjacentCount == 2)
                                        break;
                                }
                            }
                            itemCount2 = itemCount2 - 1;
                        }
                        pendingText = formatPlaceholder(messages[37], dialogText[techIndex]);
                        break;
                    case 107:
                        // This stops at the first of 14 timers whose second field is positive.
                        // That field is then used as a players2 index.
                        for (loopIndex = 0; loopIndex < 14 && cellTimers[loopIndex][1] <= 0; ++loopIndex)
                            ;
                        pendingText = formatPlaceholder(messages[38], playerNames[players2[cellTimers[loopIndex][1]].nation]);
                        pendingText = formatPlaceholder(pendingText, extraLabels[loopIndex]);
                        // The timer is marked as reported so the same notice does not fire again.
                        cellTimers[loopIndex][0] = 1;
                        cellTimers[loopIndex][1] = -127;
                        break;
                }
                openMenu(2);                            // open dialog
            }
            // -127 marks the event as consumed so it is never replayed.
            grid[index][eventId] = -127;    // mark event as consumed (prevent replay)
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
                if (fastMode == 1 && actionPending)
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
                    setScreen(6);
                while (hidden) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ex) {}
                }
                continue;
            }
            // Below 24 ticks, each frame loads the next image set given by loadStep. At 24 ticks
            // it goes to screen 14 when dirty is set and difficulty is 1, otherwise to screen 9.
            if (screenState == 41) {
                if (animTicks >= 24) {
                    if (dirty && difficulty == 1)
                        setScreen(14);
                    else
                        setScreen(9);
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
                    setScreen(i + 1);
                    startTime = System.currentTimeMillis();
                }
            }
            // At most one queued action is started per frame, and only while no action or attack
            // is in progress. queueIndex 30 marks the queue as finished.
            if (screenState == 14 && queueIndex < 30 && !attackMode && !busy) {
                while (cityIds[0][queueIndex] == -127) {
                    if (queueIndex >= unitCounts[0]) {
                        queueIndex = 30;
                        refreshSelection(true);
                        break;
                    }
                }
                if (queueIndex < unitCounts[0])
                    runAction(cityIds[0][queueIndex]);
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
                    if (fastMode == 1) {
                        if (!moving) {
                            // An auto-move is issued only for an active, ready unit in state 6
                            // that has moves left and is not yet on its target.
                            if (units2[selectedIndex].state == 6 && units2[selectedIndex].active && units2[selectedIndex].ready && units2[selectedIndex].movesLeft > 0 && (units2[selectedIndex].posX != units2[selectedIndex].targetX || units2[selectedIndex].posY != units2[selectedIndex].targetY)) {
                                setFlag(selectedIndex, units2[selectedIndex].targetX, units2[selectedIndex].targetY);
                                attackFlag = false;
                            }
                        } else if (armyCounts[2][0] == 0 && armyCounts[2][1] == 0)
                            finishMove();
                    }
                    needsRedraw = true;
                    break;
                case 27:
                    recalcTown(selectedIndex);
                    computeUnitStats(selectedIndex);
                    buildTypeList(units[selectedIndex].owner, selectedIndex);
                    cardIndex = findCardIndex(units[selectedIndex].targetKind, units[selectedIndex].targetIndex);
                    centerOn(units[selectedIndex].mapX, units[selectedIndex].mapY);
                    panelScroll = 0;
                    cellX = 2;
                    cellY = 2;
                    menuIndex3 = 1;
                    fadeMode = 0;
                    textColor = 16777215;
                    setScreen(25);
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
            animFrame2++;
            // Auto-save runs after 4000 map-screen ticks. The loop sleeps at least 20 ms per tick,
            // so that is at least about 80 s.
            if (vibrateOn && screenState == 14) {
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
        paintSquads();
        drawMapObjects();
        drawMapEffects();
    }

    // ====================================================================
    // drawHoverLabel()
    // Shows the name of the unit under the cursor in a bar at the top.
    // ====================================================================
    public void drawHoverLabel() {
        // The cell code under the cursor is used directly as a units index.
        blockingUnit = getCellCode(cursorX, cursorY);
        cellLabel = cardNames[units[blockingUnit].nameGroup][units[blockingUnit].nameIndex];
        if (units[blockingUnit].rank > 0)
            cellLabel = cellLabel + (units[blockingUnit].rank + 1);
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
                        drawMenuPage();
                        break drawLayers;
                    case 9:
                        drawDialogPage();
                        break drawLayers;
                    case 10:
                        drawTextPage();
                        break drawLayers;
                    case 11:
                        drawInfoScreen();
                        break drawLayers;
                    case 12:
                        drawOptionsScreen();
                        break drawLayers;
                    case 14:                        // map screen
                        break;
                    case 19:
                        drawResultScreen();
                        break drawLayers;
                    case 20:
                        drawRecordScreen();
                        break drawLayers;
                    case 21:
                        drawListHeader();
                        if (level < levelCount) drawListEntry(); else drawListEnd();
                        drawListFooter();
                        break drawLayers;
                    case 22:
                        drawStoryScreen();
                        break drawLayers;
                    case 25:
                        drawTurnBanner();
                        break drawLayers;
                    case 26:
                        drawSkillOverlay();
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
                            case 1: case 7: drawInfoPage(); break;
                            case 2: drawStatsPage(); break;
                            case 3: drawDetailPage(); break;
                        }
                        break drawLayers;
                    case 33: case 34:
                        drawPopup();
                        break drawLayers;
                    case 35:
                        drawFlagPopup();
                        break drawLayers;
                    case 36: case 37: case 38:
                        drawConfirmDialog();
                        break drawLayers;
                    case 39:
                        drawSurrenderDialog();
                        break drawLayers;
                    case 41:
                        drawLoadingPanel();
                        break drawLayers;
                    default:
                        break drawLayers;
                }
                drawGameScreen();
                needsRepaint = false;
                if (busy2)
                    drawHoverLabel();
                if (selectedIndex != -127 && moving && (dragging || armyCounts[2][0] != 0 || armyCounts[2][1] != 0))
                    drawMoveMarker();
                // The cursor blinks two frames on and two off. It is hidden while moving, and also
                // while the board is dirty or a confirm is showing, unless finished is set.
                if (moving || !finished && (boardDirty != 0 || animFrame2 % 4 >= 2 || confirmed))
                    ;
                else
                    drawCursor();
                if (fastMode == 1 && actionPending)
                    drawBusyIndicator();
                if (confirmed)
                    drawConfirmOverlay();
            }
            // Soft keys are not drawn on the blank, language, logo and loading screens (0 to 5).
            if (running && screenState != 2 && screenState != 3 && screenState != 4 && screenState != 5 && screenState != 0 && screenState != 1)
                drawSoftKeys();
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
        adjacentCount = 256 / mapWidth;
        while (adjacentCount * mapHeight > 128)
            adjacentCount--;
        // For example, size 4 and width 64 give (128 - 128) / 2 - 20 = -20.
        charPos = (128 - adjacentCount * mapWidth / 2) / 2;
        charPos -= 20;
        // Drawing starts 112 / (2 * size) columns left of scrollX (14 columns at size 4) and wraps
        // around the map width.
        lastHit = scrollX - 112 / (2 * adjacentCount);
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
                blockingUnit = getTileLevel(lastHit, colIndex);
                graphics.setColor(4504403);
                if (!hasFlag(512, lastHit, colIndex)) {
                    graphics.setColor(0);
                } else if (hasFlag(32, lastHit, colIndex)) {
                    drawX = 0;
                    // The unit search stops after 30 units.
                    while (drawX < 30 && (units[drawX].mapX != lastHit || units[drawX].mapY != colIndex))
                        drawX++;
                    graphics.setColor(playerColors[players2[units[drawX].owner].nation]);
                } else if (blockingUnit == 16 || blockingUnit == 3)
                    graphics.setColor(255);
                graphics.fillRect(0 + charPos + loopIndex * adjacentCount, 0 + colIndex * adjacentCount, adjacentCount, adjacentCount);
            }
            lastHit++;
        }
        graphics.setColor(16777215);
        graphics.drawRect(0 + charPos + panelY * adjacentCount, 0 + scrollY * adjacentCount, 8 * adjacentCount, 7 * adjacentCount);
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
            graphics.drawImage(introImage1, 64 - introImage1.getWidth() / 2, 64 - introImage1.getHeight() / 2, 20);
        else if (screenState == 3)
            graphics.drawImage(introImage2, 64 - introImage2.getWidth() / 2, 64 - introImage2.getHeight() / 2, 20);
        else if (screenState == 4)
            graphics.drawImage(introImage3, 64 - introImage3.getWidth() / 2, 64 - introImage3.getHeight() / 2, 20);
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
        if (menuIcon3 != null)
            graphics.drawImage(menuIcon3, 64, 58, 3);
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

}
