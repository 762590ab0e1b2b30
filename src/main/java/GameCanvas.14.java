import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    public Midlet midlet;
    public Image[] images;
    public static int selectedIndex;
    public boolean active;
    public boolean hidden;
    public int mapWidth;
    public int screenState;
    public int dialogType;
    public int mapHeight;
    public int playerCount;
    public int activeSide;
    public int menuPage;
    public int[] coins;
    public int queueIndex;
    public int[] scores;
    public int[][] mapFlags;
    public byte[][] tileTypes;
    public String[] labels2;
    public byte[][] achievementTable;
    public byte[][] buildable;
    public byte[][] actionTable;
    public short[][] itemTable = { { 9, 0, 7, 4 }, { 9, 1, 6, 15 },
            { 9, 2, 28, 2 }, { 9, 3, 31, 15 }, { 9, 4, 17, 19 },
            { 9, 0, 3, 3 }, { 9, 1, 5, 15 }, { 9, 2, 22, 24 },
            { 9, 3, 33, 24 }, { 9, 4, 31, 4 } };
    public int cursorX;
    public int cursorY;
    public Unit2[] units2;
    public City[] units;
    public Player[] players2;
    public String[] texts;
    public String[] messages;
    public boolean[] playerFlags;
    public boolean attackMode;
    public int[][] statTable;
    public long lastTime;
    public boolean needsRedraw;
    public boolean busy2;
    public byte[] saveBuffer;
    public int[][] counters;
    public int[] unitCounts;
    public int[][] cityIds;
    public boolean soundEnabled = true;
    public byte dialogResult = 0;
    public int dialogId;
    public String savedText;
    public String pendingText;
    public int highlightIndex = -1;
    public boolean confirmed;
    public int tickCount;
    public int menuIndex3;
    public boolean wrapped;
    public int enemyCount;
    public int choiceIndex;
    public int animFrame;
    public int viewX;
    public int viewY;
    public int[] candidateCounts;
    public int[] lastChoice;
    public int[] extraCounts;
    public boolean dirty;
    public int loopIndex;
    public int blockingUnit;
    public int drawX;
    public int lastHit;
    public int actionFlag;
    public int adjacentCount;
    public boolean done;
    public static int frame;
    public int scanIndex;
    public RecordStore recordStore;
    public byte[] slotOffsets = {22, 1, 21, 21};
    public int keyCode = -2000;
    public boolean ended = false;
    public int fadeMode;
    public int cellX;
    public int cellY;
    public int fixedCount = 0;
    public int dynamicCount = 0;

    private static short[] slots;

    public static int[] pieceCounts;

    public static int slotSize;
    public static int activePlayers;

    public int prevScreen;

    public void handleInput() {
        // Key 35 ('#') leaves for screen 14. The exception is tab 0 with a tile or specialist
        // cursor open: there '#' only closes that cursor, and keys 2 and 5 move the cursor instead
        // of the tab.
        if ((this.menuIndex3 != 0) || (this.fadeMode == 0)) {
            switch (this.keyCode) {
            case 35:
                this.attackMode = false;
                if (this.queueIndex == 30)
                    refreshSelection(true);
                setScreen(14);
                this.dialogType = 14;
                this.busy2 = false;
                this.confirmed = false;
                break;
            case 2:
                // Four tabs wrap around, so 0 goes back to 3. fadeMode is reset because tab 3 uses
                // it as its list cursor.
                this.menuIndex3 = (--this.menuIndex3 + 4) % 4;
                this.needsRedraw = true;
                this.fadeMode = 0;
                break;
            case 5:
                this.menuIndex3 = ++this.menuIndex3 % 4;
                this.needsRedraw = true;
                this.fadeMode = 0;
                break;
            }
        }
        // The tab handler is skipped only when '#' has already left the screen.
        if (((this.menuIndex3 == 0) && (this.fadeMode != 0)) || (this.keyCode != 35)) {
            switch (this.menuIndex3) {
            case 0:
                setCommands(1, 9);
                handleBoardInput();
                return;
            case 1:
                // This is the length of the production list, whose three sections are laid out in
                // handleMenuSelect.
                this.blockingUnit = (this.candidateCounts[0]
                        + this.lastChoice[0] + this.extraCounts[0]);
                // The commands depend on two things: whether the highlighted entry (enemyCount) is
                // the current production (frame), and whether it is the last entry.
                if (this.enemyCount == this.frame) {
                    if (this.enemyCount == this.blockingUnit - 1)
                        setCommands(-1, 9);
                    else
                        setCommands(2, 9);
                } else
                    setCommands(7, 9);
                handleMenuSelect();
                return;
            case 2:
                setCommands(-1, 9);
                return;
            case 3:
                setCommands(8, 9);
                // Tab 3 lists the buildings present (13 kinds) and then the abilities passing
                // checkUnitAbility (14 kinds). These counts bound the cursor in handleListInput.
                this.fixedCount = 0;
                this.dynamicCount = 0;
                for (this.loopIndex = 0; this.loopIndex < 13; this.loopIndex += 1)
                    if (this.units[this.selectedIndex].buildings[this.loopIndex])
                        this.fixedCount += 1;
                for (this.loopIndex = 0; this.loopIndex < 14; this.loopIndex += 1)
                    if (checkUnitAbility(this.selectedIndex,
                            this.loopIndex, true))
                        this.dynamicCount += 1;
                handleListInput();
                break;
            }
        }
    }

    public void handleBoardInput() {
        // Free citizens are size minus the three specialist counts. The value is taken before this
        // key changes anything. For example, size 6 with 1 entertainer and 1 scientist gives 4.
        int availFlags = this.units[this.selectedIndex].size
                - (this.units[this.selectedIndex].entertainers
                        + this.units[this.selectedIndex].taxCollectors + this.units[this.selectedIndex].scientists);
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
                    if (!hasFlag(256, this.cursorX - 2 + this.cellX,
                            this.cursorY - 2 + this.cellY)) {
                        if ((this.units[this.selectedIndex].workedTiles < this.units[this.selectedIndex].size)
                                && hasFlag(512, this.units[this.selectedIndex].posX - 2
                                        + this.cellX, this.units[this.selectedIndex].posY - 2
                                        + this.cellY)) {
                            setFlag(256, this.cursorX - 2 + this.cellX,
                                    this.cursorY - 2 + this.cellY);
                            setGrid((short) this.selectedIndex,
                                    this.cursorX - 2 + this.cellX, this.cursorY - 2
                                            + this.cellY);

                            this.units[this.selectedIndex].workedTiles += 1;
                            if (availFlags < this.units[this.selectedIndex].workedTiles) {
                                if (this.units[this.selectedIndex].scientists > 0)
                                    this.units[this.selectedIndex].scientists -= 1;
                                else if (this.units[this.selectedIndex].taxCollectors > 0)
                                    this.units[this.selectedIndex].taxCollectors -= 1;
                                else if (this.units[this.selectedIndex].entertainers > 0)
                                    this.units[this.selectedIndex].entertainers -= 1;
                            }
                        }
                    } else if (hasFlag(32, this.cursorX - 2 + this.cellX,
                            this.cursorY - 2 + this.cellY)) {
                        this.blockingUnit = 0;
                        do {
                            // Cell index n in the 5x5 area maps to offsets (n % 5 - 2, n / 5 - 2);
                            // for example, 7 gives (0, -1). x wraps with mapWidth but y does not.
                            // The value -127 means no cell is left.
                            this.blockingUnit = findRemovalCell(this.selectedIndex);
                            if (this.blockingUnit != -127) {
                                clearFlag(
                                        256,
                                        (this.cursorX - 2 + this.blockingUnit % 5)
                                                % this.mapWidth,
                                        this.cursorY - 2 + this.blockingUnit / 5);
                                setGrid((short) -128,
                                        (this.cursorX - 2 + this.blockingUnit % 5)
                                                % this.mapWidth, this.cursorY - 2
                                                + this.blockingUnit / 5);
                            }
                        } while (this.blockingUnit > -127);
                        this.units[this.selectedIndex].workedTiles = 0;
                        this.units[this.selectedIndex].entertainers = 0;
                        this.units[this.selectedIndex].taxCollectors = 0;
                        this.units[this.selectedIndex].scientists = 0;
                        for (this.adjacentCount = 0; this.adjacentCount < this.units[this.selectedIndex].size; this.adjacentCount += 1) {
                            this.lastHit = findPlacement(this.selectedIndex);
                            if (this.lastHit == -127) {
                                if (this.units[this.selectedIndex].entertainers < 8)
                                    this.units[this.selectedIndex].entertainers += 1;
                                else if (this.units[this.selectedIndex].taxCollectors < 8)
                                    this.units[this.selectedIndex].taxCollectors += 1;
                                else if (this.units[this.selectedIndex].scientists < 8)
                                    this.units[this.selectedIndex].scientists += 1;
                            } else {
                                this.units[this.selectedIndex].workedTiles += 1;
                                setFlag(256,
                                        (this.units[this.selectedIndex].posX - 2
                                                + this.lastHit % 5) % this.mapWidth,
                                        this.units[this.selectedIndex].posY - 2
                                                + this.lastHit / 5);
                                setGrid((short) this.selectedIndex, (this.units[this.selectedIndex].posX
                                        - 2 + this.lastHit % 5)
                                        % this.mapWidth, this.units[this.selectedIndex].posY
                                        - 2 + this.lastHit / 5);
                            }
                        }
                    } else if (getGrid(this.cursorX - 2 + this.cellX,
                            this.cursorY - 2 + this.cellY) == this.selectedIndex) {
                        clearFlag(256, this.cursorX - 2 + this.cellX,
                                this.cursorY - 2 + this.cellY);
                        setGrid((short) -128, this.cursorX - 2 + this.cellX,
                                this.cursorY - 2 + this.cellY);
                        this.units[this.selectedIndex].workedTiles -= 1;
                        if (this.units[this.selectedIndex].workedTiles < availFlags) {
                            if (this.units[this.selectedIndex].entertainers < 8)
                                this.units[this.selectedIndex].entertainers += 1;
                            else if (this.units[this.selectedIndex].taxCollectors < 8)
                                this.units[this.selectedIndex].taxCollectors += 1;
                            else if (this.units[this.selectedIndex].scientists < 8)
                                this.units[this.selectedIndex].scientists += 1;
                        }
                    }
                    recalcTown(this.selectedIndex);
                    computeUnitStats(this.selectedIndex);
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
                if ((this.cellX > 0) && (this.units[this.selectedIndex].size < 5))
                    break;
                if ((this.keyCode != 56) && (this.keyCode != 6)) {
                    if (((this.keyCode == 50) || (this.keyCode == 1))
                            && (availFlags > 0)) {
                        if (this.cellX == 0) {
                            if (this.units[this.selectedIndex].entertainers < 8) {
                                this.units[this.selectedIndex].entertainers += 1;
                                this.units[this.selectedIndex].workedTiles -= 1;
                            }
                        } else if (this.cellX == 1) {
                            if (this.units[this.selectedIndex].taxCollectors < 8) {
                                this.units[this.selectedIndex].taxCollectors += 1;
                                this.units[this.selectedIndex].workedTiles -= 1;
                            }
                        } else if (this.units[this.selectedIndex].scientists < 8) {
                            this.units[this.selectedIndex].scientists += 1;
                            this.units[this.selectedIndex].workedTiles -= 1;
                        }
                        this.needsRedraw = true;
                    }
                } else {
                    if (this.cellX == 0) {
                        if (this.units[this.selectedIndex].entertainers <= 0)
                            break;
                        this.units[this.selectedIndex].entertainers -= 1;
                        this.units[this.selectedIndex].workedTiles += 1;
                    } else if (this.cellX == 1) {
                        if (this.units[this.selectedIndex].taxCollectors <= 0)
                            break;
                        this.units[this.selectedIndex].taxCollectors -= 1;
                        this.units[this.selectedIndex].workedTiles += 1;
                    } else {
                        if (this.units[this.selectedIndex].scientists <= 0)
                            break;
                        this.units[this.selectedIndex].scientists -= 1;
                        this.units[this.selectedIndex].workedTiles += 1;
                    }
                    this.needsRedraw = true;
                }
                // After the count change, at most one map tile is released or claimed. Which one
                // depends on how availFlags, taken before the change, compares with workedTiles.
                this.blockingUnit = 0;
                if (availFlags > this.units[this.selectedIndex].workedTiles) {
                    this.blockingUnit = findRemovalCell(this.selectedIndex);
                    if (this.blockingUnit != -127) {
                        clearFlag(256, (this.cursorX - 2
                                + this.blockingUnit % 5)
                                % this.mapWidth, this.cursorY - 2
                                + this.blockingUnit / 5);
                        setGrid((short) -128, (this.cursorX - 2
                                + this.blockingUnit % 5)
                                % this.mapWidth, this.cursorY - 2
                                + this.blockingUnit / 5);
                    }
                } else if (availFlags < this.units[this.selectedIndex].workedTiles) {
                    this.blockingUnit = findPlacement(this.selectedIndex);
                    if (this.blockingUnit != -127) {
                        setFlag(256, (this.units[this.selectedIndex].posX - 2
                                + this.blockingUnit % 5)
                                % this.mapWidth, this.units[this.selectedIndex].posY
                                - 2 + this.blockingUnit / 5);
                        setGrid((short) this.selectedIndex, (this.units[this.selectedIndex].posX - 2
                                + this.blockingUnit % 5)
                                % this.mapWidth, this.units[this.selectedIndex].posY
                                - 2 + this.blockingUnit / 5);
                    }
                }
                recalcTown(this.selectedIndex);
                computeUnitStats(this.selectedIndex);
                break;
            }
            break;
        }
    }

    public void handleMenuSelect() {
        // The list has three sections. The first candidateCounts[0] entries come from buildable
        // for the city's nation. The next lastChoice[0] entries are type 1 and the rest are type
        // 2; both are read from actionTable, counting from the first entry after the buildable
        // ones. Its length is used as a modulus, so the list must not be empty.
        this.blockingUnit = (this.candidateCounts[0] + this.lastChoice[0] + this.extraCounts[0]);
        this.actionFlag = 0;
        switch (this.keyCode) {
        case 1:
            this.enemyCount = ((--this.enemyCount + this.blockingUnit) % this.blockingUnit);
            this.wrapped = false;
            this.needsRedraw = true;
            break;
        case 6:
            this.enemyCount = (++this.enemyCount % this.blockingUnit);
            this.wrapped = false;
            this.needsRedraw = true;
            break;
        case 42:
        case 8:
            // Choosing a different entry makes it the production. Choosing the current one again
            // opens the buy dialog, unless productionItem is -127. Confirmation needs coins[0] of
            // at least computeUpgradeCost(); otherwise a notice is shown with its commands
            // cleared.
            if (this.enemyCount != this.frame) {
                this.frame = this.enemyCount;
                if (this.enemyCount < this.candidateCounts[0]) {
                    this.units[this.selectedIndex].productionType = 0;
                    this.units[this.selectedIndex].productionItem = this.buildable[this.units[this.selectedIndex].nation][this.enemyCount];
                } else {
                    if (this.enemyCount < (this.candidateCounts[0] + this.lastChoice[0]))
                        this.units[this.selectedIndex].productionType = 1;
                    else
                        this.units[this.selectedIndex].productionType = 2;
                    this.units[this.selectedIndex].productionItem = this.actionTable[this.units[this.selectedIndex].nation][(this.enemyCount - this.candidateCounts[0])];
                }
                this.needsRedraw = true;
            } else if (this.units[this.selectedIndex].productionItem != -127) {
                this.actionFlag = 1;
                this.dialogType = this.screenState;
                if (this.coins[0] >= computeUpgradeCost()) {
                    this.done = true;
                    this.pendingText = this.messages[3];
                    openMenu(0);
                    this.dialogId += 5;
                } else {
                    this.pendingText = this.messages[18];
                    openMenu(1);
                    this.dialogId += 3;
                    setCommands(-1, 9);
                }
            }
            break;
        }
        // The command refresh is skipped once a dialog has opened (actionFlag 1), so the dialog
        // keeps its commands. Key 42 never refreshes them.
        if ((this.keyCode == 6) || (this.keyCode == 1) || ((this.keyCode == 8) && (this.actionFlag == 0)))
            if (this.enemyCount == this.frame) {
                if (this.enemyCount == this.blockingUnit - 1) {
                    setCommands(-1, 9);
                } else
                    setCommands(2, 9);
            } else
                setCommands(7, 9);
    }

    /**
     * fadeMode is the cursor, wrapping over buildings and abilities together. Only building
     * entries, with the cursor below fixedCount, can be chosen.
     */
    public void handleListInput() {
        switch (this.keyCode) {
        case 1:
            this.fadeMode -= 1;
            if (this.fadeMode < 0)
                this.fadeMode = (this.fixedCount + this.dynamicCount - 1);
            this.needsRedraw = true;
            break;
        case 6:
            this.fadeMode += 1;
            if (this.fadeMode >= this.fixedCount + this.dynamicCount)
                this.fadeMode = 0;
            this.needsRedraw = true;
            break;
        case 42:
        case 8:
            if (this.fadeMode >= this.fixedCount)
                break;
            this.drawX = 0;
            // Turns the cursor into a building index by counting the buildings present. For
            // example, buildings 1, 4 and 9 with cursor 1 give 4.
            for (this.loopIndex = 0; this.loopIndex < 13; this.loopIndex += 1) {
                if (!this.units[this.selectedIndex].buildings[this.loopIndex])
                    continue;
                if (this.drawX == this.fadeMode)
                    break;
                this.drawX += 1;
            }
            this.dialogType = this.screenState;
            this.done = true;
            this.pendingText = formatPlaceholder(this.messages[23],
                    this.labels2[this.loopIndex]);
            openMenu(1);
            this.dialogId += 3;
            this.choiceIndex = 1;
            break;
        }
    }

    /**
     * A player with an empty slot block and a unitCounts of 0 is eliminated and its block closed.
     * Eliminations of players other than player 0 are passed to pushHistory. If player 0 has
     * nothing left, the game goes to screen 39. Otherwise, once fewer than two players remain, the
     * victory text is shown on screen 36.
     */
    public void checkGameOver() {
        this.drawX = 0;
        for (this.loopIndex = 0; this.loopIndex < this.playerCount; this.loopIndex += 1)
            if (this.players2[this.loopIndex].alive) {
                if ((pieceCounts[this.loopIndex] == 0)
                        && (this.unitCounts[this.loopIndex] == 0)) {
                    this.playerFlags[this.loopIndex] = true;
                    closeSlot(this.loopIndex);
                    if (this.loopIndex != 0)
                        pushHistory(this.cityIds[0][0], 105);
                }
                this.drawX += 1;
            }
        if ((pieceCounts[0] == 0) && (this.unitCounts[0] == 0))
            setScreen(39);
        else if (activePlayers < 2) {
            this.dialogId = wrapText(new StringBuffer().append(
                    formatPlaceholder(this.texts[52], this.texts[51])).append(" &").toString(), true, 110);
            this.savedText = this.pendingText;
            this.pendingText = null;
            this.ended = true;
            this.dirty = false;
            this.dialogResult = 1;
            setScreen(36);
        }
    }

    /**
     * Splits the 150 shared unit slots into equal blocks, one per player. For example, 4 players
     * get 37 entries each and the last two entries stay unused. Every entry starts at -128, the
     * empty marker. This must run before addToSlot, removeFromSlot and closeSlot. Players from
     * playerCount up to index 4 are marked dead, so players2 needs at least five entries.
     */
    public void initSlots() {
        slotSize = (150 / this.playerCount);
        slots = new short[150];
        pieceCounts = new int[this.playerCount];
        activePlayers = this.playerCount;
        for (this.loopIndex = 0; this.loopIndex < 150; this.loopIndex += 1)
            slots[this.loopIndex] = -128;
        for (this.loopIndex = 0; this.loopIndex < 5; this.loopIndex += 1)
            if (this.loopIndex < this.playerCount)
                pieceCounts[this.loopIndex] = 0;
            else
                this.players2[this.loopIndex].alive = false;
    }

    /**
     * A block is found by the owner's rank among alive players, not by its index, because
     * closeSlot drops the blocks of eliminated players. Entries are packed at the start of the
     * block, so the new unit goes at position pieceCounts. When the block is full this returns
     * false and stores nothing.
     */
    public boolean addToSlot(int unitIndex) {
        int ind = 0;
        byte player = this.units2[unitIndex].owner;
        for (int i = 0; i < this.playerCount; i++)
            if (this.players2[i].alive) {
                if (i == player)
                    break;
                ind++;
            }
        if (pieceCounts[player] >= slotSize)
            return false;
        slots[(pieceCounts[player] + ind * slotSize)] = (short) unitIndex;
        pieceCounts[player] += 1;
        // The per-type counter is kept only for player 0.
        if (player == 0)
            this.counters[this.units2[unitIndex].type][0] += 1;
        return true;
    }

    /**
     * The block's last used entry is swapped into the freed position. This keeps the block packed
     * but changes unit order. The count is decremented before the search, so the unit must be in
     * its owner's block.
     */
    public void removeFromSlot(int unitIndex) {
        byte player = this.units2[unitIndex].owner;
        int ind = 0;
        for (int i = 0; i < this.playerCount; i++)
            if (this.players2[i].alive) {
                if (i == player)
                    break;
                ind++;
            }
        int st = ind * slotSize;
        int en = (ind + 1) * slotSize;
        pieceCounts[player] -= 1;
        if (slots[(pieceCounts[player] + st)] != unitIndex) {
            for (int j = st; j < en; j++)
                if (slots[j] == unitIndex) {
                    slots[j] = slots[(pieceCounts[player] + st)];
                    slots[(pieceCounts[player] + st)] = -128;
                    break;
                }
        } else
            slots[(pieceCounts[player] + st)] = -128;
        if ((ind == 0)
                && (this.counters[this.units2[unitIndex].type][0] > 0))
            this.counters[this.units2[unitIndex].type][0] -= 1;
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
            if (this.players2[i].alive) {
                if (i == playerIndex)
                    break;
                ind++;
            }
        // Later blocks move to lower addresses, so they are handled in ascending order.
        // System.arraycopy copes with overlap inside one block.
        if (ind < activePlayers - 1) {
            int j = playerIndex + 1;
            for (int na = ind + 1; na < activePlayers; na++) {
                while ((j < this.playerCount) && (!this.players2[j].alive))
                    j++;
                System.arraycopy(slots, na * slotSize, slots,
                        (na - 1) * newSlotSize, pieceCounts[j]);
                j++;
            }
        }
        // Earlier blocks move to higher addresses; rank 0 stays at 0. They are handled from the
        // highest rank down, and each is copied from its last entry backwards. This way no source
        // entry is overwritten before it is read.
        if (ind > 1) {
            int j = playerIndex - 1;
            for (int na = ind - 1; na > 0; na--) {
                while ((j < this.playerCount) && (!this.players2[j].alive))
                    j--;
                int foStart = na * slotSize;
                int newStart = na * newSlotSize;
                for (int w = pieceCounts[j] - 1; w >= 0; w--)
                    slots[(newStart + w)] = slots[(foStart + w)];
                j--;
            }
        }
        this.players2[playerIndex].alive = false;
        activePlayers -= 1;
        this.activeSide = (30 / activePlayers);
        slotSize = newSlotSize;
        // Entries past each block's count are reset to -128. This clears leftovers of the old
        // layout, which the empty-marker check in nextSlotItem would otherwise read.
        ind = 0;
        for (int i = 0; i < this.playerCount; i++)
            if (this.players2[i].alive) {
                int ner = slotSize * (ind + 1);
                for (int w = slotSize * ind + pieceCounts[i]; w < ner; w++)
                    slots[w] = -128;
                ind++;
            }
    }

    /**
     * Steps forward or backward from itemIndex through player 0's units, reading from entry 0. If
     * itemIndex is not among them, it is returned unchanged. The scan stops at the first unit that
     * has orderState 0, is alive and canMove, or at the starting entry after a full lap. The
     * result is also stored in selectedIndex.
     */
    public int nextSlotItem(int itemIndex, boolean next) {
        int ind = -127;
        for (this.scanIndex = 0; this.scanIndex < pieceCounts[0]; this.scanIndex += 1)
            if (slots[this.scanIndex] == itemIndex) {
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
                    ind = pieceCounts[0] - 1;
            }
            // an empty slot marks the end of the list
            if (slots[ind] == -128)
                ind = 0;
            unit = slots[ind];
        } while (((units2[unit].orderState != 0)
                || (!units2[unit].alive) || (!units2[unit].canMove))
                && (ind != this.scanIndex));
        this.selectedIndex = slots[ind];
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
                    setScreen(31);
                } else
                    setScreen(this.prevScreen);
            } else
                switch (this.screenState) {
                case 2:
                    setScreen(2);
                    break;
                case 3:
                    setScreen(3);
                    break;
                case 4:
                    setScreen(4);
                    break;
                case 5:
                    setScreen(5);
                    break;
                case 7:
                case 6:
                    setScreen(7);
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
}
