import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Unit loops cover slots 0 to 149 and city loops 0 to 29. -127 and -128 serve as "none" markers
 * throughout.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public Image[] images;
    public short[] unitsHere;
    public static int fastMode;
    public static int selectedIndex;
    public boolean actionPending;
    public boolean busy;
    public int mapWidth;
    public int mapHeight;
    public int viewX = 0;
    public int viewY = 0;
    public int screenState;
    public int returnState;
    public int tick;
    public int maxCities;
    public int[] scores;
    public int[] stats;
    public int[][] grid;
    public byte[][] unitStats;
    public String[][] cityNames;
    public byte[][] terrainStats;
    public byte[][] irrigableTerrain;
    public byte[][] mineableTerrain;
    public byte[][] irrigationTable;
    public byte[][] mineTable;
    public String[] labels;
    public byte[][] extraTable;
    public String[] advanceNames;
    public byte[][] actionMenus = {{3, 7, 1, 2, 0, 4, 10, 9, 11, 8}, {12, 10, 9, 11}};
    public byte[][] cityMap;
    public int cursorScreenX;
    public int cursorScreenY;
    public int cursorX;
    public int cursorY;
    public Unit2[] units;
    public City[] cities;
    public Player2[] players;
    public String[] messages;
    public int[] counters;
    public boolean turnEnded;
    public boolean waiting;
    public long timestamp;
    public int[] cityCounts;
    public int[][] playerCities;
    public String messageText;
    public int hoverIndex = -1;
    public int pressedIndex = -1;
    /**
     * Bit 8 is left, 4 right, 2 up and 1 down; see updateMovementDirection.
     */
    public short moveDirection;
    public boolean hasMovableUnits;
    public boolean attacking;
    public int blockingUnit;
    public boolean goToMode;
    public int level;
    public int step;
    public int year;
    public int tempIndex;
    public String cityName;
    public int[] indices;
    public boolean needsRepaint = false;
    public byte[][] directionOffsets = {{4, 0}, {0, 4}, {-4, 0}, {0, -4}, {3, 3}, {-3, 3}, {-3, -3}, {3, -3}};
    public byte[] specialIds = {22, 1, 21, 21};
    public boolean started = false;
    public static short[] unitOrder;
    public static int[] pieceCounts;
    public static int animFrame3;

    // Looks for the next unit in the turn order that still waits for orders.
    public int selectNextUnit(int current, boolean updateCommands) {
        // Returns a unit index, or -127 for none; it also returns -127 once the turn has ended.
        // The search runs backwards from current first, then forwards from the start of unitOrder.
        int position = -127;
        if (turnEnded) {
            if (updateCommands) {
                setCommands(3, 0);
            }
            return -127;
        }
        for (int k = 0; k < pieceCounts[0]; k++) {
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
            fastMode = -127;
            turnEnded = true;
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
                } while ((position >= pieceCounts[0] || units[tempIndex].order != 0 || !units[tempIndex].alive || !units[tempIndex].ready) && position < pieceCounts[0]);
            }
        }
        // Running off the end of the order means no unit is left, so the turn ends.
        if (position == pieceCounts[0]) {
            hasMovableUnits = false;
            fastMode = -127;
            turnEnded = true;
            if (updateCommands) {
                setCommands(3, 0);
            }
        } else if (updateCommands) {
            if (fastMode == 1 && !actionPending && !goToMode) {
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
    public void updateMovementDirection() {
        int x = units[selectedIndex].x;
        int y = units[selectedIndex].y;
        // Bit 8 steps left and takes precedence over 4, which steps right. Bit 2 steps up and
        // takes precedence over 1, which steps down. x is not wrapped here.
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
        if (hasFlag(64, x, y)) {
            // Flag 64 marks a tile with units on it. The first unit of another owner among the 150
            // slots becomes blockingUnit.
            for (int k = 0; k < 150; k++) {
                if (units[k].alive && x == units[k].x && y == units[k].y && units[k].owner != units[selectedIndex].owner) {
                    blockingUnit = k;
                    attacking = true;
                    // The view only recentres when the defender belongs to player 0.
                    if (attacking && units[blockingUnit].owner == 0) {
                        centerOn(units[selectedIndex].x, units[selectedIndex].y);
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
        strength[1] = unitStats[units[blockingUnit].type][1] * 1024;
        if (units[blockingUnit].veteran) {
            strength[1] = strength[1] * 3 / 2;
        }
        int terrain = getTileLevel((int) units[blockingUnit].x, (int) units[blockingUnit].y);
        // Each unit of terrainStats[..][4] adds 10 percent to defence.
        strength[1] += strength[1] * terrainStats[terrain][4] * 10 / 100;
        // Against types 0 and 1, flag 4 doubles defence, or order 12 gives ×3/2. Against all other
        // types, defence is tripled only on a city tile whose cell code has unit flag 4.
        if (units[selectedIndex].type != 1 && units[selectedIndex].type != 0) {
            if (hasFlag(32, units[blockingUnit].x, units[blockingUnit].y) && isUnitFlagSet(getCellCode(units[blockingUnit].x, units[blockingUnit].y), 4)) {
                strength[1] *= 3;
            }
        } else if (hasFlag(4, units[blockingUnit].x, units[blockingUnit].y)) {
            strength[1] <<= 1;
        } else if (units[blockingUnit].order == 12) {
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

    public void addBonusScore() {
        scores[units[selectedIndex].owner] += 50;
        if (units[selectedIndex].owner == 0) {
            returnState = 14;
            messageText = messages[4];
            openMenu(0);
        }
    }

    // Stores up to 10 living units on the tile in unitsHere and returns their count.
    public int collectUnitsAt(int x, int y) {
        // Without flag 64 this returns 0 before resetShortcuts runs, and unitsHere keeps its old
        // contents. Entries past the returned count are always stale.
        if (!hasFlag(64, x, y)) {
            return 0;
        }
        resetShortcuts();
        int count = 0;
        for (int k = 0; k < 150; k++) {
            if (x == units[k].x && y == units[k].y && units[k].alive) {
                unitsHere[count] = (short) k;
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
            if (y < viewY + 2 || y > viewY + 4 || y < 2 || y > tempIndex * 7 - 2) {
                cursorScreenY = 3;
                viewY = y - 3;
                if (viewY < -2) {
                    while (viewY < -2) {
                        viewY++;
                    }
                }
                // When both limits conflict, this lower one is applied last. On maps under 5 rows,
                // viewY therefore ends below -2.
                if (viewY + 7 > mapHeight) {
                    while (viewY + 7 > mapHeight) {
                        viewY--;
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
        if (column < (viewX + 2) % mapWidth || column > (viewX + 5) % mapWidth || column < 2 || column > ((tempIndex << 3) - 2) % mapWidth) {
            cursorScreenX = 4;
            viewX = wrapX(column - 4);
            needsRepaint = true;
        }
    }

    public int getCellCode(int x, int y) {
        // -127 means the tile has no city.
        if (!hasFlag(32, x, y)) {
            return -127;
        }
        return cityMap[x][y];
    }

    public int findSupportingCity(int unitIndex) {
        // Returns -128 when no city supports the unit. freeSlotOf uses -127 instead, which is also
        // the empty-slot marker.
        for (int city = 0; city < 30; city++) {
            for (int slot = 0; slot < 10; slot++) {
                if (cities[city].supportedUnits[slot] == unitIndex) {
                    return city;
                }
            }
        }
        return -128;
    }

    public int findSupportSlot(int city, int unitIndex) {
        for (int slot = 0; slot < 10; slot++) {
            if (cities[city].supportedUnits[slot] == unitIndex) {
                return slot;
            }
        }
        return -128;
    }

    public int freeSlotOf(int city) {
        for (int slot = 0; slot < 10; slot++) {
            if (cities[city].supportedUnits[slot] == -127) {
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
        actionPending = false;
        byte owner = units[selectedIndex].owner;
        switch (action) {
            case 0:
                if (!hasFlag(32, units[selectedIndex].x, units[selectedIndex].y)) {
                    if (cityCounts[owner] >= maxCities) {
                        if (owner == 0) {
                            returnState = 14;
                            messageText = messages[15];
                            openMenu(1);
                        }
                        return;
                    }
                    int city = -127;
                    for (int k = 0; k < 30; k++) {
                        if (!cities[k].active) {
                            city = k;
                            break;
                        }
                    }
                    if (city != -127) {
                        setFlag(32, (int) units[selectedIndex].x, (int) units[selectedIndex].y);
                        // The new city is stored at the owner's current count, which is only
                        // incremented further down.
                        playerCities[owner][cityCounts[owner]] = city;
                        cities[city].nameGroup = players[owner].nameGroup;
                        // Names cycle every ten cities with a rising suffix. With citiesFounded 23
                        // the city gets name 3 of its group and suffix 2, shown as the name
                        // followed by "3".
                        cities[city].nameIndex = (byte) (players[owner].citiesFounded % 10);
                        cities[city].nameSuffix = 0;
                        if (players[owner].citiesFounded >= 10) {
                            cities[city].nameSuffix = (byte) (players[owner].citiesFounded / 10);
                        }
                        players[owner].citiesFounded++;
                        cities[city].x = units[selectedIndex].x;
                        cities[city].y = units[selectedIndex].y;
                        cities[city].owner = (short) owner;
                        cities[city].active = true;
                        cities[city].target = (byte) pickPriorityTarget(city);
                        cityName = cityNames[cities[city].nameGroup][cities[city].nameIndex];
                        if (cities[city].nameSuffix > 0) {
                            cityName = new StringBuffer().append(cityName).append(cities[city].nameSuffix + 1).toString();
                        }
                        // The owner's first city gets building 10 and becomes the capital.
                        if (cityCounts[owner] == 0) {
                            cities[city].buildings[10] = true;
                            players[owner].capitalX = units[selectedIndex].x;
                            players[owner].capitalY = units[selectedIndex].y;
                        }
                        if (owner == 0) {
                            returnState = 14;
                            messageText = formatPlaceholder(messages[5], cityName);
                            messageText = formatPlaceholder(messageText, new StringBuffer().append(year < 0 ? "BC" : "AD").append(" ").append(Math.abs(year))
                                    .toString());
                            openMenu(0);
                        }
                        cityCounts[owner]++;
                        setFlag(256, (int) cities[city].x, (int) cities[city].y);
                        setGrid((short) city, (int) cities[city].x, (int) cities[city].y);
                        int placement = findPlacement(city);
                        cities[city].workedTiles = 1;
                        // With no free tile, the first citizen becomes an entertainer instead of
                        // working a tile.
                        if (placement == -127) {
                            cities[city].workedTiles--;
                            cities[city].entertainers++;
                        } else {
                            // placement indexes a 5×5 block centred on the city: column placement
                            // % 5 - 2, row placement / 5 - 2. So 7 is the tile directly above the
                            // city. Only x wraps.
                            setFlag(256, (cities[city].x - 2 + placement % 5) % mapWidth, cities[city].y - 2 + placement / 5);
                            setGrid((short) city, (cities[city].x - 2 + placement % 5) % mapWidth, cities[city].y - 2 + placement / 5);
                        }
                        cities[city].size = 1;
                        cities[city].foodStore = 0;
                        cities[city].active = true;
                        // Only type 9 is used up by founding a city; other types stay on the tile.
                        if (units[selectedIndex].type == 9) {
                            removeUnit(selectedIndex);
                        }
                        fastMode = -127;
                        // From here on selectedIndex holds the new city's index, not a unit index.
                        selectedIndex = city;
                        actionPending = false;
                        return;
                    }
                }
                break;
            case 1:
                if (!hasFlag(2, units[selectedIndex].x, units[selectedIndex].y)) {
                    int terrain = getTileLevel((int) units[selectedIndex].x, (int) units[selectedIndex].y);
                    for (int k = 0; k < 6; k++) {
                        if (irrigableTerrain[k][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0 && !hasAdjacentThreat(units[selectedIndex].x, units[selectedIndex].y)) {
                        if (units[selectedIndex].owner == 0) {
                            returnState = screenState;
                            messageText = messages[16];
                            openMenu(1);
                        }
                        return;
                    }
                    // found is already 1 if the loop above matched. This table only decides the
                    // case where the terrain is not in irrigableTerrain but hasAdjacentThreat was
                    // true.
                    for (int k = 0; k < 10; k++) {
                        // Only every fifth row, up to row 45, is read as a terrain key.
                        if (irrigationTable[k * 5][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        int count = collectUnitsAt(units[selectedIndex].x, units[selectedIndex].y);
                        if (count > 1) {
                            for (int k = 0; k < count; k++) {
                                // A type 9 unit already on order 2 here blocks this without a
                                // message. One already on order 1 is joined instead: its remaining
                                // turns are halved and the joining unit copies them.
                                if (units[unitsHere[k]].type == 9 && units[unitsHere[k]].order == 2) {
                                    return;
                                }
                                if (units[unitsHere[k]].type == 9 && units[unitsHere[k]].order == 1) {
                                    units[selectedIndex].order = 1;
                                    units[unitsHere[k]].orderTurns /= 2;
                                    units[selectedIndex].orderTurns = units[unitsHere[k]].orderTurns;
                                    endSelection();
                                    return;
                                }
                            }
                        }
                        units[selectedIndex].order = 1;
                        units[selectedIndex].orderTurns = 5;
                        endSelection();
                        return;
                    }
                }
                break;
            case 2:
                if (!hasFlag(1024, units[selectedIndex].x, units[selectedIndex].y)) {
                    int terrain = getTileLevel((int) units[selectedIndex].x, (int) units[selectedIndex].y);
                    for (int k = 0; k < 6; k++) {
                        if (mineTable[k * 5][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    for (int k = 0; k < 8; k++) {
                        if (mineableTerrain[k][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        int count = collectUnitsAt(units[selectedIndex].x, units[selectedIndex].y);
                        if (count > 1) {
                            for (int k = 0; k < count; k++) {
                                // This mirrors the irrigation check: order 1 in progress blocks,
                                // order 2 in progress is joined with halved turns.
                                if (units[unitsHere[k]].type == 9 && units[unitsHere[k]].order == 1) {
                                    return;
                                }
                                if (units[unitsHere[k]].type == 9 && units[unitsHere[k]].order == 2) {
                                    units[selectedIndex].order = 2;
                                    units[unitsHere[k]].orderTurns /= 2;
                                    units[selectedIndex].orderTurns = units[unitsHere[k]].orderTurns;
                                    endSelection();
                                    return;
                                }
                            }
                        }
                        units[selectedIndex].order = 2;
                        units[selectedIndex].orderTurns = 5;
                        endSelection();
                        return;
                    }
                }
                break;
            case 3:
                if (!hasFlag(16, units[selectedIndex].x, units[selectedIndex].y)) {
                    int terrain = getTileLevel((int) units[selectedIndex].x, (int) units[selectedIndex].y);
                    // Terrains 19 and 20 need advance 3; any other terrain does not.
                    if (terrain != 19 && terrain != 20 || hasAdvance(units[selectedIndex].owner, 3, false)) {
                        int count = collectUnitsAt(units[selectedIndex].x, units[selectedIndex].y);
                        if (count > 1) {
                            for (int k = 0; k < count; k++) {
                                if (units[unitsHere[k]].type == 9 && units[unitsHere[k]].order == 3) {
                                    units[selectedIndex].order = 3;
                                    units[unitsHere[k]].orderTurns /= 2;
                                    units[selectedIndex].orderTurns = units[unitsHere[k]].orderTurns;
                                    endSelection();
                                    return;
                                }
                            }
                        }
                        units[selectedIndex].order = 3;
                        units[selectedIndex].orderTurns = 2;
                        endSelection();
                        return;
                    }
                    if (units[selectedIndex].owner == 0) {
                        returnState = screenState;
                        messageText = messages[20];
                        openMenu(1);
                    }
                    return;
                }
                break;
            case 4:
                if (!hasAdvance(units[selectedIndex].owner, 9, false)) {
                    returnState = screenState;
                    // Unlike most refusals here, this message opens whatever the unit's owner is.
                    messageText = formatPlaceholder(messages[29], null);
                    messageText = formatPlaceholder(messageText, null);
                    openMenu(1);
                    return;
                }
                if (!hasFlag(4, units[selectedIndex].x, units[selectedIndex].y)) {
                    int count = collectUnitsAt(units[selectedIndex].x, units[selectedIndex].y);
                    if (count > 1) {
                        for (int k = 0; k < count; k++) {
                            if (units[unitsHere[k]].type == 9 && units[unitsHere[k]].order == 4) {
                                units[selectedIndex].order = 4;
                                units[unitsHere[k]].orderTurns /= 2;
                                units[selectedIndex].orderTurns = units[unitsHere[k]].orderTurns;
                                endSelection();
                                return;
                            }
                        }
                    }
                    units[selectedIndex].order = 4;
                    units[selectedIndex].orderTurns = 5;
                    endSelection();
                    return;
                }
                break;
            case 6:
                if (owner == 0) {
                    goToMode = true;
                    actionPending = false;
                    setCommands(11, 14);
                    return;
                }
                break;
            case 7:
                if (!hasFlag(8, units[selectedIndex].x, units[selectedIndex].y)) {
                    if (!hasFlag(16, units[selectedIndex].x, units[selectedIndex].y)) {
                        returnState = screenState;
                        messageText = messages[32];
                        openMenu(1);
                        return;
                    }
                    // This checks player 0's advances whatever the unit's owner is.
                    if (!hasAdvance(0, 33, false)) {
                        returnState = screenState;
                        messageText = formatPlaceholder(messages[29], advanceNames[33]);
                        messageText = formatPlaceholder(messageText, advanceNames[33]);
                        openMenu(1);
                        return;
                    }
                    int count = collectUnitsAt(units[selectedIndex].x, units[selectedIndex].y);
                    if (count > 1) {
                        for (int k = 0; k < count; k++) {
                            if (units[unitsHere[k]].type == 9 && units[unitsHere[k]].order == 7) {
                                units[selectedIndex].order = 7;
                                units[unitsHere[k]].orderTurns /= 2;
                                units[selectedIndex].orderTurns = units[unitsHere[k]].orderTurns;
                                endSelection();
                                return;
                            }
                        }
                    }
                    units[selectedIndex].order = 7;
                    units[selectedIndex].orderTurns = 5;
                    endSelection();
                    return;
                }
                break;
            case 8:
                if (hasFlag(32, units[selectedIndex].x, units[selectedIndex].y)) {
                    int city = getCellCode(units[selectedIndex].x, units[selectedIndex].y);
                    // Joining is refused at size 10, and the unit then stays.
                    if (cities[city].size < 10) {
                        cities[city].size++;
                        int placement;
                        if ((placement = findPlacement(city)) == -127) {
                            // The extra citizen becomes an entertainer, then a tax collector, each
                            // up to 8. Past that, size still grows without a specialist.
                            if (cities[city].entertainers < 8) {
                                cities[city].entertainers++;
                            } else if (cities[city].taxCollectors < 8) {
                                cities[city].taxCollectors++;
                            }
                        } else {
                            cities[city].workedTiles++;
                            setFlag(256, (cities[city].x - 2 + placement % 5) % mapWidth, cities[city].y - 2 + placement / 5);
                            setGrid((short) city, (cities[city].x - 2 + placement % 5) % mapWidth, cities[city].y - 2 + placement / 5);
                        }
                        removeUnit(selectedIndex);
                        if (turnEnded) {
                            setCommands(3, 0);
                            return;
                        }
                        setCommands(4, 0);
                        return;
                    }
                }
                break;
            case 9:
                if (hasFlag(32, units[selectedIndex].x, units[selectedIndex].y)) {
                    int city = getCellCode(units[selectedIndex].x, units[selectedIndex].y);
                    int freeSlot = freeSlotOf(city);
                    int homeCity = findSupportingCity(selectedIndex);
                    if (city != -127 && freeSlot != -127 && homeCity != -128) {
                        cities[city].supportedUnits[freeSlot] = (short) selectedIndex;
                        // When a unit is rehomed to the city that already supports it, the first
                        // matching slot is cleared, so it still ends with exactly one entry. If
                        // the old slot comes first, the old slot is cleared; otherwise the new
                        // slot it was just written into is cleared.
                        int oldSlot = findSupportSlot(homeCity, selectedIndex);
                        cities[homeCity].supportedUnits[oldSlot] = -127;
                        endSelection();
                        return;
                    }
                }
                break;
            case 10:
                units[selectedIndex].order = 10;
                units[selectedIndex].orderTurns = 0;
                endSelection();
                return;
            case 11:
                removeUnit(selectedIndex);
                if (turnEnded) {
                    setCommands(3, 0);
                    return;
                }
                setCommands(4, 0);
                return;
            case 12:
                {
                    if (hasFlag(32, units[selectedIndex].x, units[selectedIndex].y)) {
                        int city = getCellCode(units[selectedIndex].x, units[selectedIndex].y);
                        int freeSlot = -127;
                        for (int k = 0; k < 10; k++) {
                            if (cities[city].garrison[k] == -127) {
                                freeSlot = k;
                                break;
                            }
                        }
                        if (freeSlot != -127 && units[selectedIndex].order != 12) {
                            cities[city].garrison[freeSlot] = (short) selectedIndex;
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
    public boolean hasAdjacentThreat(int x, int y) {
        // Scans the 3×3 block around the tile. Rows above 0 are clamped to row 0, rows past the
        // bottom are skipped, and x wraps. Flag 2, or terrain 16, 3, 19, 20 or 15, counts as a
        // match.
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                int nx = wrapX(x + dx);
                int ny;
                if ((ny = Math.max(y + dy, 0)) < mapHeight) {
                    if (hasFlag(2, nx, ny)) {
                        return true;
                    }
                    int terrain = getTileLevel(nx, ny);
                    if (dx != 2 && (terrain == 16 || terrain == 3) || terrain == 19 || terrain == 20 || terrain == 15) {
                        return true;
                    }
                    // A city tile in the block extends the search to its own 3×3 block, reaching
                    // two tiles out.
                    if (hasFlag(32, nx, ny)) {
                        for (int cx = -1; cx < 2; cx++) {
                            for (int cy = -1; cy < 2; cy++) {
                                int ox = wrapX(x + dx + cx);
                                int oy;
                                if ((oy = Math.max(y + dy + cy, 0)) >= mapHeight) {
                                    break;
                                }
                                if (hasFlag(2, ox, oy)) {
                                    return true;
                                }
                                int nearTerrain = getTileLevel(ox, oy);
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
        actionPending = false;
        units[selectedIndex].ready = false;
        fastMode = -127;
        if (units[selectedIndex].owner == 0) {
            refreshSelection(true);
        }
    }
}
