import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that holds the whole game state: the map, 150 unit slots, 30 town slots and 5 players,
 * plus images and text helpers. The loop counters and temp fields are shared between methods. A
 * method that uses them must not call another method that uses them while it still needs their
 * values.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public Graphics graphics;
    public static int charHeight;
    public static int lineHeight;
    public static int baseOffset;
    public Image sprite;
    public Image bgImage;
    public Image icon;
    public Image sprite2;
    public Image imgIntro4;
    public Image sprLogo;
    public Image cursor;
    public Image imgIntro1;
    public Image imgIntro2;
    public Image imgIntro3;
    public Image imgCards;
    public Image imgTiles;
    public Image imgBorder;
    public Image imgVsIcons6;
    public Image arrow;
    public Image[] sprites;
    public Image[] markerImages;
    public Image[] panelImages;
    public Image sprUI3;
    public Image sprUI2;
    public Image sprUI4;
    public short[] keys;
    public static int cursorMode;
    public static int activeUnit;
    public boolean initialized;
    public int mapW;
    public int mapH;
    public int gameState;
    public int subState;
    public int startLevel;
    public int playerCount;
    public int zones;
    public int menuState;
    public int[] startValues;
    public int historyPos;
    public int[] historyCount;
    public int[][] history;
    public byte[][] unitTypes;
    public boolean[] unclaimed;
    public byte[] tileLookup;
    public byte[][] advanceTable;
    public byte[][] buildingTypes;
    public byte[][] wonderTable;
    public byte[][] levelTable;
    public byte[][] playerLists;
    public byte[][] playerSlots;
    public short[][] tileFlags;
    public byte[][] tileOwner;
    public short[][] startPositions = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
            {9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};
    public short[][] playerStarts;
    public int turnNumber;
    public int startX;
    public int startY;
    public Unit2[] units;
    public Unit[] towns;
    public Player[] players;
    public int[] playerScores;
    public boolean[] playerMarked;
    public int roundCount;
    public boolean awaitingUnit;
    public int rank;
    public int textColor;
    public byte[][] terrain;
    public boolean autoContinue;
    public boolean soundEnabled;
    public long startTime;
    public boolean runningFlag;
    public int difficulty;
    public int mapIndex;
    public byte[] saveBuffer;
    public int[][] eventSlots;
    public int[] cityCount;
    public int[][] playerCities;
    public boolean dialogOpen;
    public int lineCount;
    public String lastMessage;
    public String message;
    public int selection = -1;
    public int menuIndex;
    public int[][] messageSlots;
    public int luxury;
    public int tax;
    public int science;
    public int totalTax;
    public int totalUpkeep;
    public int[] playerChoices;
    public int attackPower;
    public int foodYield;
    public int evasion;
    public int scrollY;
    public int scrollX;
    public byte[] choiceIndex;
    public int gold;
    public int[] listSizes;
    public int[] slotSizes;
    public int waitFrames;
    public byte[][] choiceTable;
    public int loopIndex;
    public int innerIndex;
    public int temp;
    public int temp2;
    public int temp3;
    public int counter;
    public String buildCinematicText;
    public int[] workArray;
    public short loadProgress;
    public boolean continueFlag;
    public String[] mapNames = {"wu", "jz"};
    public static int frame;
    public RecordStore recordStore;
    public int recordId = 0;
    public byte[] defaultSettings = {22, 1, 21, 21};
    public byte[][] mapPoints;
    public int timerBase = -2000;
    public boolean firstRun = true;
    public static short[] selectedUnits;
    public static int[] unitCount;
    public static int unitsPerPlayer;
    public static int alivePlayers;

    /**
     * Rebuilds every derived table from towns, units and players: city lists, unit slots, wonder
     * claims, scores, totals and rank. Those must already be loaded or created.
     */
    public void resetTables() {
        loopIndex = 0;
        while (loopIndex < 3) {
            messageSlots[loopIndex][0] = 0;
            messageSlots[loopIndex][1] = 0;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 10) {
            eventSlots[loopIndex][0] = 0;
            eventSlots[loopIndex][1] = 0;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 5) {
            innerIndex = 0;
            while (innerIndex < 30) {
                playerCities[loopIndex][innerIndex] = -127;
                innerIndex++;
            }
            cityCount[loopIndex] = 0;
            playerMarked[loopIndex] = false;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 30) {
            if (towns[loopIndex].founded) {
                // Founded towns are appended in slot order. With only 30 town slots, no owner's
                // list can overflow its 30 entries.
                playerCities[towns[loopIndex].owner][cityCount[towns[loopIndex].owner]] = loopIndex;
                cityCount[towns[loopIndex].owner]++;
            }
            // Starts at -1 so the first pushHistory lands at index 0.
            historyCount[loopIndex] = -1;
            innerIndex = 0;
            while (innerIndex < 10) {
                history[loopIndex][innerIndex] = -127;
                innerIndex++;
            }
            loopIndex++;
        }
        if (difficulty == 1) {
            alivePlayers = 0;
            loopIndex = 0;
            while (loopIndex < 5) {
                if (players[loopIndex].alive) {
                    alivePlayers++;
                }
                loopIndex++;
            }
            // This needs at least one living player. The 150 unit slots are split evenly, so 3
            // living players get 50 each. zones further down divides by the same count, which is
            // only recounted when difficulty is 1.
            unitsPerPlayer = 150 / alivePlayers;
            loopIndex = 0;
            while (loopIndex < 150) {
                if (units[loopIndex].inUse) {
                    addToSlot(loopIndex);
                }
                loopIndex++;
            }
        }
        checkGameOver();
        loopIndex = 0;
        // A wonder counts as unclaimed only if none of the first playerCount players holds it.
        while (loopIndex < 14) {
            unclaimed[loopIndex] = true;
            innerIndex = 0;
            while (innerIndex < playerCount) {
                if (players[innerIndex].wonders[loopIndex]) {
                    unclaimed[loopIndex] = false;
                    break;
                }
                innerIndex++;
            }
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < playerCount) {
            playerScores[loopIndex] = 0;
            choiceIndex[loopIndex] = 0;
            innerIndex = 0;
            while (innerIndex < 42) {
                if (hasAdvance(loopIndex, innerIndex, false)) {
                    getPlayerCenterX(loopIndex);
                }
                innerIndex++;
            }
            if (loopIndex > 0) {
                // Player 0 has no row in choiceTable, so player n reads row n - 1 at its
                // choiceIndex, which was just reset to 0.
                playerChoices[loopIndex] = choiceTable[loopIndex - 1][choiceIndex[loopIndex]];
            }
            collectCandidateA(loopIndex);
            buildTypeList(loopIndex, -1);
            loopIndex++;
        }
        totalTax = 0;
        totalUpkeep = 0;
        loopIndex = 0;
        // Only player 0's cities feed the totals. tax is read right after recalcTown for each
        // city, and upkeep comes from column 2 of buildingTypes.
        while (loopIndex < cityCount[0]) {
            recalcTown(playerCities[0][loopIndex]);
            totalTax += tax;
            innerIndex = 0;
            while (innerIndex < 13) {
                if (towns[playerCities[0][loopIndex]].buildings[innerIndex]) {
                    totalUpkeep += buildingTypes[innerIndex][2];
                }
                innerIndex++;
            }
            loopIndex++;
        }
        temp = 0;
        temp2 = 100;
        loopIndex = 0;
        while (loopIndex < cityCount[0]) {
            temp += triangularNumber(towns[playerCities[0][loopIndex]].size);
            loopIndex++;
        }
        // each rank needs a growing threshold of total city size
        rank = 0;
        // The thresholds run 100, 450, 1050, 1900 and so on, so a total of 500 reaches rank 2.
        while (temp > temp2) {
            rank++;
            temp2 = temp2 + 100 + rank * 250;
        }
        // For example, 30 town slots over 2 living players gives 15.
        zones = 30 / alivePlayers;
        if (difficulty == 0) {
            startX = playerStarts[0][2];
            startY = playerStarts[0][3];
            centerOn(startX, startY);
            revealArea(unitTypes[units[0].type][4], units[0].x, units[0].y);
            cursorMode = 1;
            activeUnit = 0;
        }
        refreshSelection(true);
    }

    /**
     * activeUnit and cursorMode use -127 for none. cursorMode becomes 1 only when player 0 has
     * units, and drops to -127 when findReachableTile finds nothing.
     */
    public void refreshSelection(boolean pood) {
        activeUnit = -127;
        if (unitCount[0] > 0) {
            cursorMode = 1;
        }
        activeUnit = findReachableTile(selectedUnits[0], pood);
        if (activeUnit == -127) {
            cursorMode = -127;
        }
        if (cursorMode == 1) {
            centerOn(units[activeUnit].x, units[activeUnit].y);
            return;
        }
        // With no selectable unit, the view goes to player 0's first city, or to the first
        // selected unit if player 0 has no city.
        if (awaitingUnit) {
            if (cityCount[0] > 0) {
                centerOn(towns[playerCities[0][0]].x, towns[playerCities[0][0]].y);
                return;
            }
            centerOn(units[selectedUnits[0]].x, units[selectedUnits[0]].y);
        }
    }

    public void loadCommonImages() {
        imgIntro1 = loadSprite("nt", 0);
        imgIntro2 = loadSprite("nt", 1);
        imgIntro3 = loadSprite("nt", 2);
        imgIntro4 = loadSprite("nt", 3);
        cursor = loadSprite("wb", 0);
        sprLogo = loadSprite("wb", 2);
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
                    imgIntro1 = null;
                    imgIntro2 = null;
                    imgIntro3 = null;
                    imgVsIcons6 = null;
                    imgBorder = null;
                    sprite2 = null;
                    bgImage = null;
                    imgTiles = null;
                    sprite = null;
                    imgCards = null;
                    icon = null;
                    arrow = null;
                    System.gc();
                    sprUI3 = loadSprite("vs", 8);
                    break;
                case 1:
                    imgVsIcons6 = loadSprite("vs", 4);
                    break;
                case 2:
                    sprUI4 = loadSprite("vs", 10);
                    break;
                case 3:
                    sprUI2 = loadSprite("vs", 9);
                    break;
                case 4:
                    loadProgress++;
                    break;
                case 5:
                    imgBorder = loadSprite("wb", 1);
                    break;
                case 6:
                    sprite2 = loadSprite("vs", 0);
                    break;
                case 7:
                    bgImage = loadSprite("vs", 5);
                    break;
                case 8:
                    imgTiles = loadSprite("vs", 1);
                    break;
                case 9:
                    sprite = loadSprite("vs", 3);
                    break;
                case 10:
                    imgCards = loadSprite("vs", 7);
                    break;
                case 11:
                    icon = loadSprite("vs", 2);
                    break;
                case 12:
                    arrow = loadSprite("vs", 6);
                    break;
                case 13:
                    panelImages = new Image[2];
                    for (int i = 0; i < 2; i++) {
                        panelImages[i] = loadSprite("at", 0 + i);
                    }
                    break;
                case 14:
                    markerImages = new Image[3];
                    for (int i = 0; i < 3; i++) {
                        markerImages[i] = loadSprite("at", 2 + i);
                    }
                    break;
                case 15:
                    sprites = new Image[5];
                    for (int i = 0; i < 5; i++) {
                        sprites[i] = loadSprite("at", 5 + i);
                    }
                    break;
                case 16:
                    // This needs step 15 done first, since it reads the height of sprites[0]. With
                    // a 12-pixel font, lineHeight is 14.
                    lineHeight = 2 + Math.max(7, charHeight);
                    baseOffset = Math.max(sprites[0].getHeight(), charHeight);
                    loadProgress++;
                    break;
                case 17:
                    loadProgress++;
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
            graphics.drawString(text, x, y - charHeight / 2, Graphics.TOP | Graphics.HCENTER);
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
            mapStream.read(tmp);
            mapStream.close();
        } catch (Exception e) {
        }
        // Byte 0 is the width and byte 1 the height. If the resource can't be read, the buffer
        // stays zero and the map is 0 by 0.
        mapW = tmp[0];
        mapH = tmp[1];
        loopIndex = 0;
        while (loopIndex < mapW) {
            innerIndex = 0;
            while (innerIndex < mapH) {
                // Tiles are stored row by row after the header. On a 40-wide map, tile (3, 2) is
                // byte 6 + 3 + 2*40 = 89. Each byte goes through tileLookup before it lands in
                // terrain.
                terrain[loopIndex][innerIndex] = tileLookup[tmp[6 + loopIndex + (innerIndex * mapW)]];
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
                mapPoints[loopIndex][innerIndex] = tmp[6 + (mapW * mapH) + (loopIndex * 3) + innerIndex];
                innerIndex++;
            }
            loopIndex++;
        }
        buildRoutingTable((short) 8);
        tmp = null;
    }

    public void resetCursor() {
        gold = -4000;
        loopIndex = 0;
        while (loopIndex < 5) {
            startValues[loopIndex] = levelTable[startLevel][1];
            loopIndex++;
        }
        initPlayers();
    }

    public void initPlayers() {
        loopIndex = 0;
        while (loopIndex < 5) {
            players[loopIndex] = new Player(this);
            players[loopIndex].id = (byte) loopIndex;
            players[loopIndex].government = 1;
            // -127 stands for none in target, the capital coordinates and wonderCities.
            players[loopIndex].target = -127;
            players[loopIndex].score = 0;
            players[loopIndex].alive = true;
            players[loopIndex].capitalX = -127;
            players[loopIndex].capitalY = -127;
            players[loopIndex].treasury = 0;
            players[loopIndex].luxuryRate = 0;
            players[loopIndex].taxRate = 5;
            players[loopIndex].scienceRate = 5;
            players[loopIndex].techProgress = 0;
            players[loopIndex].wonders = new boolean[14];
            players[loopIndex].wonderCities = new short[14];
            innerIndex = 0;
            while (innerIndex < 14) {
                players[loopIndex].wonders[innerIndex] = false;
                players[loopIndex].wonderCities[innerIndex] = -127;
                innerIndex++;
            }
            loopIndex++;
        }
    }

    public void clearGrid() {
        loopIndex = 0;
        while (loopIndex < mapW) {
            innerIndex = 0;
            while (innerIndex < mapH) {
                tileFlags[loopIndex][innerIndex] = 0;
                // -128 means no town owns the tile.
                tileOwner[loopIndex][innerIndex] = -128;
                innerIndex++;
            }
            loopIndex++;
        }
    }

    public void placeRandomItems() {
        counter = 0;
        while (counter < 20) {
            temp2 = randomInt(mapW);
            temp3 = randomInt(mapH);
            temp = terrainAt(temp2, temp3);
            // Accepts only terrain other than 16 and 3, with no unit (bit 64) and no earlier pick
            // (bit 2048), so the 20 picks never repeat a tile. There must be at least 20 such
            // tiles or the loop never ends.
            if (temp != 16 && temp != 3 && !getTerritoryOwner(64, temp2, temp3) && !getTerritoryOwner(2048, temp2, temp3)) {
                setTerritoryOwner(2048, temp2, temp3);
                counter++;
            }
        }
    }

    // the map wraps around horizontally
    public int wrapX(int mx) {
        // This is correct only for mx no lower than -mapW: with mapW 40, -1 gives 39 and 40 gives
        // 0. Rows do not wrap, and the methods below ignore y outside 0 to mapH - 1.
        return (mx + mapW) % mapW;
    }

    public void setTerritoryOwner(int type, int mx, int my) {
        int x = wrapX(mx);
        if (my >= 0 && my < mapH) {
            tileFlags[x][my] |= type;
        }
    }

    public boolean getTerritoryOwner(int type, int mx, int my) {
        int x = wrapX(mx);
        if (my >= 0 && my < mapH) {
            if ((tileFlags[x][my] & type) != 0) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public void clearTerritoryOwner(int type, int mx, int my) {
        int x = wrapX(mx);
        if (my >= 0 && my < mapH) {
            tileFlags[x][my] &= ~type;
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
            temp = randomInt(playerCount);
            if (playerStarts[temp][0] == -128) {
                loopIndex = 0;
                while (loopIndex < 4) {
                    playerStarts[temp][loopIndex] = startPositions[mapIndex * 5 + counter][loopIndex];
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
            units[loopIndex] = new Unit2(this);
            loopIndex++;
        }
        // The unit objects must exist first, since spawnUnit scans them for a free slot.
        assignStarts();
        loopIndex = 0;
        while (loopIndex < playerCount) {
            temp = spawnUnit((byte) playerStarts[loopIndex][0], (byte) loopIndex, playerStarts[loopIndex][2], playerStarts[loopIndex][3]);
            units[temp].targetX = playerStarts[loopIndex][2];
            units[temp].targetY = playerStarts[loopIndex][3];
            units[temp].order = 0;
            units[temp].starter = true;
            loopIndex++;
        }
    }

    public void removeUnit(int slot) {
        removeFromSlot(slot);

        units[slot].inUse = false;
        units[slot].active = false;
        units[slot].movePoints = 0;
        units[slot].active = false;
        if (units[slot].owner == 0) {
            cursorMode = -127;
        }
        if (unitCount[units[slot].owner] == 0 && cityCount[units[slot].owner] == 0) {
            checkGameOver();
        }
        // The count is taken after inUse is cleared, so it excludes the removed unit. 0 left
        // clears the one-unit bit 64, 1 left clears the several-units bit 128, and 2 or more leave
        // both bits set.
        int count = collectUnitsAt(units[slot].x, units[slot].y);
        if (count == 0) {
            clearTerritoryOwner(64, units[slot].x, units[slot].y);
        }
        if (count == 1) {
            clearTerritoryOwner(128, units[slot].x, units[slot].y);
        }
        // Unlinks the unit from the town that supports it. -128 means there is no such town or no
        // matching entry.
        int townSlot = findHolderOf(slot);
        if (townSlot != -128) {
            int index = slotIndexOf(townSlot, slot);
            if (index != -128) {
                towns[townSlot].units[index] = -127;
                towns[townSlot].unitSupport[index] = -127;
            }
        }
    }

    public void removeTown(int slot) {
        this.temp = -1;
        short owner = towns[slot].owner;
        for (int i = 0; i < 30; i++) {
            if (playerCities[owner][i] == slot) {
                this.temp = i;
                playerCities[owner][i] = -127;
                break;
            }
        }
        if (this.temp >= 0) {
            // close the gap in the owner's city list
            for (int pos = this.temp; pos < 30 && playerCities[owner][pos + 1] != -127; pos++) {
                playerCities[owner][pos] = playerCities[owner][pos + 1];
                playerCities[owner][pos + 1] = -127;
            }
            cityCount[owner]--;
        }
        clearTerritoryOwner(32, towns[slot].x, towns[slot].y);
        // Units supported by this town are removed along with it.
        for (int i = 0; i < 10; i++) {
            this.temp = towns[slot].units[i];
            if (this.temp != -127) {
                removeUnit(this.temp);
            }
            towns[slot].units[i] = -127;
        }
        // The owner loses any wonder held in this town.
        for (int i = 0; i < 14; i++) {
            if (players[owner].wonderCities[i] == slot) {
                players[owner].wonders[i] = false;
                players[owner].wonderCities[i] = -127;
            }
        }
        if (players[owner].capitalX == towns[slot].x &&
                players[owner].capitalY == towns[slot].y) {
            removeSkill(slot, 10);
        }
        // This must come after the clears above, which still read the town's x and y; resetTown
        // sets them back to 0.
        resetTown(slot);
        if (unitCount[owner] == 0 && cityCount[owner] == 0) {
            checkGameOver();
        }
    }

    /**
     * Takes the first free of the 150 unit slots and returns its index. When all slots are in use
     * it returns -127 and writes nothing.
     */
    public int spawnUnit(byte type, byte owner, short mx, short my) {
        int unitIdx = 0;
        while (unitIdx < 150 && units[unitIdx].inUse) {
            unitIdx++;
        }
        if (unitIdx == 150) {
            unitIdx = -127;
        }
        if (unitIdx != -127) {
            units[unitIdx].type = type;
            units[unitIdx].owner = owner;
            units[unitIdx].x = mx;
            units[unitIdx].y = my;
            // 64 marks one unit on the tile, 128 marks more than one
            if (getTerritoryOwner(64, mx, my)) {
                setTerritoryOwner(128, mx, my);
            } else {
                setTerritoryOwner(64, mx, my);
            }
            units[unitIdx].visible = true;
            units[unitIdx].inUse = true;
            units[unitIdx].state = 0;
            units[unitIdx].active = true;
            // Move points are stored at three times the type's value, so a type with 2 moves
            // starts with 6.
            units[unitIdx].movePoints = unitTypes[type][2];
            units[unitIdx].movePoints *= 3;
            units[unitIdx].experience = 0;
            units[unitIdx].targetX = -128;
            units[unitIdx].targetY = -128;
            units[unitIdx].order = -128;
            if (owner == 0) {
                revealArea(1, mx, my);
            }
            addToSlot(unitIdx);
            awaitingUnit = false;
        }
        return unitIdx;
    }

    public void resetShortcuts() {
        for (int i = 0; i < 10; i++) {
            keys[i] = -127;
        }
    }

    public void initTowns() {
        loopIndex = 0;
        while (loopIndex < 30) {
            towns[loopIndex] = new Unit(this);
            resetTown(loopIndex);
            loopIndex++;
        }
    }

    public void resetTown(int slot) {
        towns[slot].x = 0;
        towns[slot].y = 0;
        towns[slot].founded = false;
        towns[slot].foodStock = 0;
        towns[slot].shieldStock = 0;
        towns[slot].size = 0;
        towns[slot].happyCount = 0;
        towns[slot].unhappyCount = 0;
        towns[slot].attackTotal = 0;
        towns[slot].foodTotal = 0;
        towns[slot].evasionTotal = 0;
        towns[slot].contentCount = 0;
        towns[slot].pollution = 0;
        towns[slot].corruption = 0;
        towns[slot].waste = 0;
        towns[slot].specialists = 0;
        towns[slot].buildItem = 6;
        towns[slot].buildings = new boolean[13];
        towns[slot].units = new short[10];
        towns[slot].unitSupport = new short[10];
        towns[slot].buildTarget = -128;
        towns[slot].celebrating = false;
        innerIndex = 0;
        while (innerIndex < 13) {
            towns[slot].buildings[innerIndex] = false;
            innerIndex++;
        }
        innerIndex = 0;
        while (innerIndex < 10) {
            // -127 marks an empty entry.
            towns[slot].units[innerIndex] = -127;
            towns[slot].unitSupport[innerIndex] = -127;
            innerIndex++;
        }
        towns[slot].inDisorder = false;
    }

    public void clearTables() {
        loopIndex = 0;
        while (loopIndex < 5) {
            innerIndex = 0;
            while (innerIndex < 10) {
                // -128 marks an empty entry in both tables.
                playerLists[loopIndex][innerIndex] = -128;
                innerIndex++;
            }
            innerIndex = 0;
            while (innerIndex < 28) {
                playerSlots[loopIndex][innerIndex] = -128;
                innerIndex++;
            }
            listSizes[loopIndex] = 0;
            slotSizes[loopIndex] = 0;
            loopIndex++;
        }
    }

    /**
     * Returns the town slot that owns the tile, or -128 for an unowned tile or a row off the map.
     */
    public byte buttonX(int mx, int my) {
        int x = wrapX(mx);
        if (my >= 0 && my < mapH) {
            return tileOwner[x][my];
        } else {
            return -128;
        }
    }

    public void buttonX(short zi, int mx, int my) {
        int x = wrapX(mx);
        if (my >= 0 && my < mapH) {
            tileOwner[x][my] = (byte) zi;
        }
    }

    public void eventCinematic(int slot) {
        towns[slot].attackTotal = 0;
        towns[slot].foodTotal = 0;
        towns[slot].evasionTotal = 0;
        // The totals are zeroed and then summed over the 21 tiles (25 less 4 corners) that belong
        // to this town and have bit 256 set.
        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < 5; dy++) {
                // 5x5 area around the town without its four corners
                if (((dx != 0 && dx != 4) || (dy != 0 && dy != 4))
                        && buttonX(towns[slot].x - 2 + dx, towns[slot].y - 2 + dy) == slot
                        && getTerritoryOwner(256, towns[slot].x - 2 + dx, towns[slot].y - 2 + dy)) {
                    calcCombatStats(dx + towns[slot].x - 2,
                            dy + towns[slot].y - 2,
                            slot);
                    towns[slot].attackTotal += attackPower;
                    towns[slot].foodTotal += foodYield;
                    towns[slot].evasionTotal += evasion;
                }
            }
        }
        // Rates are in tenths: a total of 8 with a rate of 5 gives 8*10*5/100 = 4. Science takes
        // what is left, so rounding losses go to it.
        luxury = towns[0].evasionTotal * 10 * players[0].luxuryRate / 100;
        tax = towns[0].evasionTotal * 10 * players[0].taxRate / 100;
        science = towns[0].evasionTotal - luxury - tax;
    }

    /**
     * Replaces the first %...% span in zz with s and keeps the text around it. "a %b% c" with "X"
     * gives "a X c", and with null gives "a b c". zz needs two '%' marks, and only the first pair
     * is handled.
     */
    public String formatPlaceholder(String zz, String s) {
        buildCinematicText = null;
        int pos = zz.indexOf("%");
        if (s == null) {
            // no replacement: keep the text between the two '%' marks
            if (pos == 0) {
                buildCinematicText = zz.substring(pos + 1, zz.indexOf("%", pos + 1)) + zz.substring(zz.indexOf("%", pos + 1) + 1);
            } else {
                buildCinematicText = zz.substring(0, pos) + zz.substring(pos + 1, zz.indexOf("%", pos + 1)) + zz.substring(zz.indexOf("%", pos + 1) + 1);
            }

        } else if (pos == 0) {
            buildCinematicText = s + zz.substring(zz.indexOf("%", pos + 1) + 1);
        } else {
            buildCinematicText = zz.substring(0, pos) + s + zz.substring(zz.indexOf("%", pos + 1) + 1);
        }
        return buildCinematicText;
    }

    /**
     * Wraps the message to width 105, moves it to lastMessage and clears message. An option of -1
     * opens no dialog; any other opens dialog 33 + option.
     */
    public void showMenu(int option) {
        lineCount = wrapText(message + " &", true, 105);
        lastMessage = message;
        message = null;
        if (autoContinue) {
            continueFlag = true;
        }
        if (option != -1) {
            showDialog(33 + option);
        }
    }

    /**
     * Every push is counted, but only the first 10 values per index are stored; later values are
     * dropped while the count keeps rising. A negative index is ignored.
     */
    public void pushHistory(int index, int value) {
        if (index >= 0) {
            historyPos = 0;
            historyCount[index]++;
            if (historyCount[index] < 10) {
                history[index][historyCount[index]] = value;
            }
        }
    }
}
