import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    public Image[] images;
    public Image[] cursorFrames;
    public static int activeUnit;
    public boolean busy;
    public int mapWidth;
    public int screenState;
    public int frameCounter;
    public int levelIndex;
    public int playerCount;
    public int[] coins;
    public int[] scores;
    public int[][] tileData;
    public byte[][] unitStats;
    public boolean[] researched;
    public String[] unitNames;
    public byte[][] skillTable;
    public String[] unitDescriptions;
    public byte[][] cardStacks;
    public byte[][] itemRules;
    public byte[][] terrainTable;
    public byte[][] bonusTable;
    public int hoverIndex;
    public boolean[][] explored;
    public boolean[][] flagged;
    public byte[][] buildable;
    public byte[][] actionTable;
    public short[][] itemTable = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
            {9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};
    public int cursorX;
    public int cursorY;
    public Unit2[] units2;
    public Unit[] units;
    public Player2[] players2;
    public String[] messages;
    public int[] counters;
    public boolean pendingSpawn;
    public int levelIndex2;
    public boolean blocked;
    public int[][] techState;
    public long startTime;
    public boolean needsRedraw;
    public byte[] animFrames;
    public int[] unitCounts;
    public int[][] cityIds;
    public byte dialogResult = 0;
    public int dialogId;
    public String savedText;
    public String pendingText;
    public int selectedIndex = -1;
    public int selectedTarget = -1;
    public int timer;
    public short moveDirection;
    public boolean moving;
    public int[][] armyCounts;
    public boolean attackFlag;
    public int cityIncome;
    public int cityProgress;
    public int countB;
    public int countC;
    public int enemyCount;
    public int[] barValues;
    public int[] barLabelIds;
    public int[] bonusStats;
    public int[] baseStock;
    public int[] armorValues;
    public int selection;
    public int amount;
    public int turnCount;
    public byte[] actionCounts;
    public int gold;
    public int[] lastChoice;
    public int[] extraCounts;
    public boolean dirty;
    public int currentSide;
    public int sideIndex;
    public int offsetX;
    public int offsetY;
    public int phase;
    public int unitLimit;
    public boolean hasEvent;
    public byte[][] cardData;
    public byte[] priorityOrder;
    /**
     * Per side: research id, city unit, countdown, active flag.
     */
    public byte[][] researchPlans;
    public boolean actionTaken;
    public int loopIndex;
    public int moves;
    public int[] buffer;
    public boolean hasCredits = false;
    public static int ticks;
    public RecordStore recordStore;
    private int lastKey = -1;
    public int currentSkill = 0;
    public int deathCount = 0;
    public byte[][] directionOffsets = {{4, 0}, {0, 4}, {-4, 0}, {0, -4}, {3, 3}, {-3, 3}, {-3, -3}, {3, -3}};
    public byte[] actionCycle = {22, 1, 21, 21};
    public byte[][] routeTable;
    public int cameraY = -2000;
    public boolean running = true;
    public boolean ended = false;
    public boolean paused = false;
    /**
     * -128 marks an empty slot.
     */
    public static short[] unitOrder;
    public static int[] pieceCounts;
    public static int animFrame3;

    public void runTurnStep() {
        switch (this.offsetY) {
            case 0: {
                if (!this.players2[this.currentSide].alive) {
                    --this.sideIndex;
                    this.offsetY = 3;
                    return;
                }
                this.updateSide(this.currentSide);
                resetUnits();
                // unitOrder holds one block of animFrame3 entries per live side. For example,
                // animFrame3 20 and sideIndex 2 give entries 40 to 44 for a side with five pieces.
                this.phase = animFrame3 * this.sideIndex;
                this.unitLimit = this.phase + pieceCounts[this.currentSide];
                this.offsetX = this.phase;
                this.offsetY = 2;
                return;
            }
            case 2: {
                if (!this.moving && unitOrder[this.offsetX] != -128) {
                    this.routeUnit(unitOrder[this.offsetX]);
                }
                if (this.moving) {
                    if (this.armyCounts[2][0] == 0 && this.armyCounts[2][1] == 0) {
                        this.advanceMove();
                    }
                    if (this.hasCredits) {
                        this.needsRedraw = true;
                    }
                }
                // A unit stays current across calls until it is inactive or its slot holds -128.
                // Only then does the cursor move to the next slot.
                if (unitOrder[this.offsetX] == -128 || !units2[unitOrder[this.offsetX]].active) {
                    this.hasCredits = false;
                    ++this.offsetX;
                    if (this.offsetX < this.unitLimit) {
                        return;
                    }
                    this.offsetY = 3;
                }
                return;
            }
            case 6: {
                if (!this.moving) {
                    this.phase = 0;
                    this.unitLimit = pieceCounts[0];
                    this.loopIndex = this.phase;
                    while (this.loopIndex < this.unitLimit) {
                        // Only side 0 units are scanned. The first unit in mode 6 that still has
                        // reach and is off its target starts moving, at most one per call.
                        if (units2[unitOrder[this.loopIndex]].mode == 6 && units2[unitOrder[this.loopIndex]].ready && units2[unitOrder[this.loopIndex]].active && units2[unitOrder[this.loopIndex]].reach > 0 && (units2[unitOrder[this.loopIndex]].posX != units2[unitOrder[this.loopIndex]].targetX || units2[unitOrder[this.loopIndex]].posY != units2[unitOrder[this.loopIndex]].targetY)) {
                            this.moveTo(unitOrder[this.loopIndex], units2[unitOrder[this.loopIndex]].targetX, units2[unitOrder[this.loopIndex]].targetY);
                            centerOn(this.cursorX, this.cursorY);
                            attackFlag = false;
                            break;
                        }
                        ++this.loopIndex;
                    }
                }
                if (this.moving) {
                    if (this.armyCounts[2][0] == 0 && this.armyCounts[2][1] == 0) {
                        this.advanceMove();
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

                if (!this.hasEvent) {
                    setScreenState(14);
                    startPlayerTurn();
                    return;
                }
                this.hasEvent = false;
                if (this.barLabelIds[0] == -127 && this.unitCounts[0] > 0) {
                    this.setScreenState(26);
                    this.needsRedraw = true;
                    return;
                }
                return;
            }
            case 3: {
                this.offsetX = 0;
                ++this.currentSide;
                // A dead side leaves offsetY at 3, so the next call skips past it without running
                // case 0.
                if (this.currentSide < 5) {
                    if (!this.players2[this.currentSide].alive) {
                        return;
                    }
                    ++this.sideIndex;
                }
                this.offsetY = 0;
                // The round closes only after every side index up to playerCount has been visited.
                // Then side 0's update runs, and case 6 follows.
                if (this.currentSide >= this.playerCount && (screenState < 36 || screenState > 39)) {
                    this.advanceTurn();
                    if (gold >= 2000) {

                        dialogId = this.wrapText(messages[39] + " &", true, 154);
                        savedText = pendingText;
                        pendingText = null;
                        this.dirty = false;
                        ended = true;
                        dialogResult = 1;
                        setScreenState(38);
                        return;
                    }

                    this.currentSide = 0;

                    this.updateSide(this.currentSide);
                    this.offsetY = 6;
                    return;
                }
            }
        }
    }

    public void updateSide(int side) {
        int pop = 0;
        byte startTime = -1;
        short maxHealth = 0;
        if (this.unitCounts[side] >= 1) {
            this.countB = 0;
            this.countC = 0;

            if (side == 0 && this.coins[0] == 0 && this.countC > 0) {
                this.pushHistory(this.cityIds[0][0], 20);
            }
            for (int i = 0; i < this.unitCounts[side]; ++i) {
                int unitId = this.cityIds[side][i];
                int resource = 0;

                if (units[unitId].state != 10) {
                    this.recalcTown(unitId);
                    units[unitId].progress = (short) (units[unitId].progress + units[unitId].growth);
                    resource = units[unitId].resource;
                    // A research city whose job was cleared turns progress into coins at half
                    // value and keeps the remainder. For example, 7 progress gives 3 coins and
                    // leaves 1.
                    if (units[unitId].job == -127 && units[unitId].jobKind == 2) {
                        this.coins[side] += units[unitId].progress / 2;
                        units[unitId].progress = (short) (units[unitId].progress % 2);
                    }
                }

                // Income minus upkeep of two per size step. For example, resource 10 and size 3
                // give 4.
                int cityMoney = (resource - (units[unitId].size << 1));
                int cap = this.computeUnitCost(unitId);

                // Stock never goes negative. A shortfall empties it and costs the city one size
                // instead.
                if (units[unitId].stock + cityMoney >= 0) {
                    units[unitId].stock = (short) (units[unitId].stock + cityMoney);

                    if (units[unitId].stock > cap) {
                        units[unitId].stock = (short) cap;
                    }
                    if (cityMoney < 0) {
                        if (side == 0) {
                            this.pushHistory(unitId, 11);
                        }
                    }

                } else {
                    units[unitId].stock = 0;

                    // The city shrinks when its stock runs out
                    if (units[unitId].size < 22) {
                        int bestTile = this.findRemovalCell(unitId);
                        if (bestTile == -127) {
                            if (units[unitId].tierThree > 0) {
                                --units[unitId].tierThree;
                            } else if (units[unitId].tierTwo > 0) {
                                --units[unitId].tierTwo;
                            } else if (units[unitId].tierOne > 0) {
                                --units[unitId].tierOne;
                            }

                        } else {
                            Unit unit = units[unitId];
                            --unit.houses;
                            // bestTile indexes a 5×5 square centred on the city: dx = bestTile%5 −
                            // 2, dy = bestTile/5 − 2. For example, tile 7 is dx 0, dy −1. Only x
                            // is reduced modulo mapWidth.
                            this.clearFlag(256, (units[unitId].posX - 2 + bestTile % 5) % this.mapWidth, units[unitId].posY - 2 + bestTile / 5);
                            this.setGrid((short) -128, (units[unitId].posX - 2 + bestTile % 5) % this.mapWidth, units[unitId].posY - 2 + bestTile / 5);
                        }
                    }

                    --units[unitId].size;
                    if (units[unitId].size <= 0) {
                        this.removeTown(unitId);
                    }
                    if (side == 0) {
                        this.pushHistory(unitId, 4);
                    }

                }

                // A city in state 10 does not grow, pay upkeep or fill the bar until bonusStats[4]
                // is back to at least armorValues[4].
                if (units[unitId].state == 10) {
                    this.computeUnitStats(unitId);
                    if (bonusStats[4] < armorValues[4]) {
                        continue;
                    }
                    units[unitId].state = 0;
                } else {
                    if (units[unitId].stock >= cap || this.players2[side].mode == 3 && units[unitId].unrest) {
                        // Side 0 cities of size 10 or more without flag 0 do not grow; they only
                        // log entry 1.
                        if (side == 0 && units[unitId].size >= 10 && !isUnitFlagSet(unitId, 0)) {
                            if (side == 0) {
                                this.pushHistory(unitId, 1);
                            }
                        } else {
                            units[unitId].stock = (short) Math.max(units[unitId].stock - cap, 0);
                            units[unitId].size = (byte) (units[unitId].size + 1);
                            if (isUnitFlagSet(unitId, 7)
                                    || this.checkUnitAbility(unitId, 6, false)) {
                                // The new cost is computed after size has gone up. Half of it is
                                // credited back when flag 7 or ability 6 applies.
                                units[unitId].stock = (short) (units[unitId].stock + (this.computeUnitCost(unitId) / 2));
                            }

                            int area = this.findPlacement(unitId);
                            // If no tile is free, tiers fill in order, each up to 8. When all
                            // three are at 8, size still rises with nothing added.
                            if (area == -127) {
                                if (units[unitId].tierOne < 8) {
                                    ++units[unitId].tierOne;
                                } else if (units[unitId].tierTwo < 8) {
                                    ++units[unitId].tierTwo;
                                } else if (units[unitId].tierThree < 8) {
                                    ++units[unitId].tierThree;
                                }
                            } else {
                                units[unitId].houses++;
                                this.setFlag(256, (units[unitId].posX - 2 + area % 5) % this.mapWidth, units[unitId].posY - 2 + area / 5);
                                this.setGrid((short) unitId, (units[unitId].posX - 2 + area % 5) % this.mapWidth, units[unitId].posY - 2 + area / 5);
                            }

                            if (side != 0) {
                                // Computer cities pick up skills in priorityOrder. They consider
                                // at most min(size, 12) entries and skip -127 slots.
                                for (int j = 0; j < 12; ++j) {
                                    if (units[unitId].size <= j) {
                                        break;
                                    }
                                    if (this.priorityOrder[j] != -127) {
                                        if (this.hasFlag(side, this.cardStacks[this.priorityOrder[j]][0], false)
                                                && !isUnitFlagSet(unitId, this.priorityOrder[j])) {
                                            units[unitId].skills[this.priorityOrder[j]] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                this.computeUnitStats(unitId);
                if (side == 0) {
                    if (bonusStats[4] < armorValues[4]) {
                        units[unitId].state = 10;
                        this.pushHistory(unitId, 18);
                    }

                    int territoryCount = units[unitId].size - units[unitId].houses;
                    if (this.players2[side].capitalX != -127 && units[unitId].size > 2 && bonusStats[4] > 0 && bonusStats[4] > baseStock[4] + territoryCount && armorValues[4] == 0 && !units[unitId].unrest) {
                        units[unitId].unrest = true;
                        this.pushHistory(unitId, 102);
                    }

                    // This clears unrest on exactly the negation of the condition that set it.
                    // Cities whose state does not change log nothing.
                    if (units[unitId].unrest && (this.players2[side].capitalX == -127 || units[unitId].size < 3 || bonusStats[4] <= 0 || bonusStats[4] <= baseStock[4] + territoryCount || armorValues[4] > 0)) {
                        units[unitId].unrest = false;
                        this.pushHistory(unitId, 103);
                    }

                    // pop sums the triangular number of every side 0 city size. It feeds the level
                    // check at the end.
                    pop += this.triangularNumber(units[unitId].size);
                    this.coins[0] += this.cityIncome;

                    this.countB += this.cityIncome;
                    // Pay the upkeep of each skill, or lose it
                    for (int skill = 0; skill < 13; ++skill) {
                        if (units[unitId].skills[skill]) {
                            if (this.coins[0] >= this.cardStacks[skill][2]) {
                                this.coins[0] -= this.cardStacks[skill][2];
                                this.countC += this.cardStacks[skill][2];
                            } else {
                                int refund = this.removeSkill(unitId, skill);
                                this.coins[0] += refund;
                                this.countC -= this.cardStacks[skill][2];
                                this.pushHistory(unitId, 21);
                            }
                        }
                    }
                } else if (this.researchPlans[side][0] == -1) {
                    if (this.extraCounts[side] > 1 && units[unitId].growth > 4) {
                        // A plan is only made while the side has none (slot 0 is -1), has
                        // extraCounts above 1, and the city grows faster than 4.
                        this.researchPlans[side][0] = (byte) this.actionTable[side][this.lastChoice[side]];

                        this.researchPlans[side][1] = (byte) unitId;
                        // Countdown in turns is cost×100 divided by (progress + 1 + levelIndex).
                        // For example, cost 3, progress 49 and levelIndex 0 give 300 / 50 = 6.
                        this.researchPlans[side][2] = (byte) (this.itemRules[this.researchPlans[side][0]][1] * 100 / (units[unitId].progress + 1 + levelIndex));
                        this.researchPlans[side][3] = 1;

                    }
                } else if (!actionTaken) {
                    if (unitId == this.researchPlans[side][1]) {
                        if (--this.researchPlans[side][2] < 0) {
                            actionTaken = true;

                            // When the plan fires, the city's old job and progress are kept in
                            // these locals so the computer side can restore them once the research
                            // completes. They keep their initial -1 and 0 when no plan switched a
                            // city during this call.
                            startTime = units[unitId].job;
                            maxHealth = units[unitId].progress;
                            units[unitId].jobKind = 2;
                            units[unitId].job = (byte) this.researchPlans[side][0];
                            // Progress is set to the full research cost, so the research loop
                            // below finishes the tech during this same call.
                            units[unitId].progress = (short) (this.itemRules[units[unitId].job][1] * 100);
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

                this.barValues[side] += this.cityProgress;
            }

            if (side == 0) {
                // Requiring a positive bar stops a zero score from firing every turn.
                if (this.barValues[side] > 0 && this.barValues[side] >= this.computeScore(0)) {
                    this.barValues[side] = 0;

                    this.hasEvent = true;
                    if (this.computeScore(0) != 0) {
                        this.updateAchievements(side, this.barLabelIds[side]);
                    }
                    this.incrementActionCount(0);
                    if (pendingSpawn) {
                        pendingSpawn = false;

                        // Starting the bar full makes the next update fire again, as long as
                        // computeScore is unchanged.
                        this.barValues[side] = this.computeScore(side);

                    }
                }
            } else if (this.barValues[side] > 0 && this.barValues[side] >= this.computeScore(side)) {
                this.barValues[side] = 0;
                if (this.computeScore(side) != 0) {
                    this.updateAchievements(side, this.barLabelIds[side]);
                }

                // cardData rows start at side 1, hence side - 1.
                this.barLabelIds[side] = (this.cardData[side - 1][this.actionCounts[side]]);
                this.incrementActionCount(side);
            }

            // Advance each city's current job: unit training, skill or research
            for (int i = 0; i < this.unitCounts[side]; ++i) {
                int unitId = this.cityIds[side][i];
                if (units[unitId].jobKind == 0) {
                    boolean flaggg = false;
                    for (int j = 0; j < 10; ++j) {
                        if (this.buildable[side][j] == -128) {
                            break;
                        }
                        if (this.buildable[side][j] == units[unitId].job) {
                            flaggg = true;
                            break;
                        }
                    }
                    if (!flaggg) {
                        this.chooseUnitType(unitId);
                        if (side == 0) {
                            this.pushHistory(unitId, 69);
                        }
                    }
                    int threshold;
                    if (side == 0) {
                        // The player pays ten per cost point. Computer sides pay the bonusTable
                        // factor for the current level.
                        threshold = this.unitStats[units[unitId].job][3] * 10;
                    } else {
                        threshold = this.unitStats[units[unitId].job][3] * this.bonusTable[this.levelIndex][4];
                    }
                    // A unit spawns only while the side's block in unitOrder still has room
                    // (pieceCounts below animFrame3).
                    if (units[unitId].progress > threshold && animFrame3 > pieceCounts[side]) {
                        int slot = this.freeSlotOf(unitId);
                        if (slot == -127) {
                            if (side == 0) {
                                this.pushHistory(unitId, 3);
                            } else {
                                // With no free slot, a computer city removes its first spawned
                                // unit. The new unit waits for a later turn.
                                this.removeUnit(units[unitId].spawned[0]);
                            }
                        } else if (this.collectUnitsAt(units[unitId].posX, units[unitId].posY) < 10) {
                            // Job 9 costs the city one size, so it needs size 2 or more.
                            if (units[unitId].job == 9) {
                                if (units[unitId].size < 2) {
                                    continue;
                                }

                                if (units[unitId].size < 22) {
                                    int bestTile = this.findRemovalCell(unitId);
                                    if (bestTile == -127) {
                                        if (units[unitId].tierThree > 0) {
                                            --units[unitId].tierThree;
                                        } else if (units[unitId].tierTwo > 0) {
                                            --units[unitId].tierTwo;
                                        } else if (units[unitId].tierOne > 0) {
                                            --units[unitId].tierOne;
                                        }

                                    } else {
                                        Unit unit = units[unitId];
                                        --unit.houses;
                                        this.clearFlag(256, (units[unitId].posX - 2 + bestTile % 5) % this.mapWidth, units[unitId].posY - 2 + bestTile / 5);
                                        this.setGrid((short) -128, (units[unitId].posX - 2 + bestTile % 5) % this.mapWidth, units[unitId].posY - 2 + bestTile / 5);
                                    }

                                }

                                --units[unitId].size;
                            }
                            int tideId = this.spawnUnit(units[unitId].job, (byte) units[unitId].owner, units[unitId].posX,
                                    units[unitId].posY);
                            if (tideId != -127) {

                                if (this.isUnitFlagSet(unitId, 2) && !this.hasFlag(units[unitId].owner, 16, true)) {
                                    units2[tideId].marked = true;
                                }
                                units[unitId].spawned[slot] = (short) tideId;
                                units[unitId].progress = 0;
                                if (side == 0) {
                                    this.pushHistory(unitId, 50);
                                }
                            }

                        }
                    }
                } else if (units[unitId].jobKind == 1) {
                    // The same amount, cost×10, is what removeSkill refunds.
                    int bar = this.cardStacks[units[unitId].job][1] * 10;

                    if (units[unitId].progress > bar) {
                        units[unitId].skills[units[unitId].job] = true;

                        // Skill 10 moves the capital: the city at the old capital coordinates
                        // loses the skill first.
                        if (units[unitId].job == 10) {
                            for (int j = 0; j < this.unitCounts[side]; ++j) {
                                int unitIdz = this.cityIds[side][j];
                                if (units[unitIdz].alive) {
                                    if (units[unitIdz].posX == this.players2[side].capitalX && units[unitIdz].posY == this.players2[side].capitalY) {
                                        units[unitIdz].skills[10] = false;
                                    }

                                }
                            }
                            this.players2[side].capitalX = units[unitId].posX;
                            this.players2[side].capitalY = units[unitId].posY;
                        }

                        this.enemyCount--;

                        units[unitId].progress = 0;
                        if (side == 0) {
                            this.pushHistory(unitId, 50);
                        }
                    }
                } else if (units[unitId].jobKind == 2) {
                    // Research completes only while techState slot 0 for the tech is not 1.
                    if (units[unitId].job != -127 && this.techState[units[unitId].job][0] != 1 && units[unitId].progress >= this.itemRules[units[unitId].job][1] * 100) {
                        this.researched[units[unitId].job] = false;

                        this.enemyCount--;

                        this.players2[side].techs[units[unitId].job] = true;
                        this.players2[side].techCities[units[unitId].job] = (short) unitId;
                        units[unitId].progress = 0;
                        this.techState[units[unitId].job][1] = units[unitId].owner;
                        // Other side 0 cities researching the same tech lose the job. Next turn,
                        // their progress turns into coins.
                        for (int j = 0; j < this.unitCounts[0]; ++j) {
                            if (this.cityIds[0][j] != unitId) {
                                if (units[this.cityIds[0][j]].jobKind == 2 && units[this.cityIds[0][j]].job == units[unitId].job) {
                                    units[this.cityIds[0][j]].job = -127;
                                    units[this.cityIds[0][j]].lostJob = (short) units[unitId].job;
                                    this.pushHistory(this.cityIds[0][j], 19);
                                }
                            }
                        }
                        if (side == 0) {
                            this.pushHistory(unitId, 50);
                        } else {
                            this.pushHistory(this.cityIds[0][0], 107);
                        }
                        if (units[unitId].job == 8) {

                            pendingSpawn = true;
                            this.barValues[side] = this.computeScore(side);

                        }
                        if (units[unitId].job == 1) {
                            deathCount = 0;
                            // moves counts, per flag the side lacks, how many other sides hold it.
                            // Two or more holders are enough.
                            for (int j = 0; j < 43; ++j) {
                                moves = 0;
                                if (!this.hasFlag(side, j, false)) {
                                    for (int k = 0; k < playerCount; ++k) {
                                        if (k != side && this.hasFlag(k, j, false)) {
                                            if (++moves > 1) {
                                                if (side == 0) {
                                                    deathCount++;
                                                    this.pushHistory(unitId, 106);
                                                } else {
                                                    this.explored[side][j] = true;
                                                    this.flagged[side][j] = false;

                                                    collectCandidates(side);
                                                    this.buildTypeList(side, -1);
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
                            units[unitId].jobKind = 0;
                            units[unitId].job = (byte) startTime;
                            units[unitId].progress = maxHealth;
                        }
                        for (int j = 0; j < this.playerCount; ++j) {
                            this.buildTypeList(j, -1);
                        }
                    }
                }
            }
            if (side == 0) {
                int nxtScore = 0;
                // The threshold for level L is the sum of 100 + 250a for a = 0..L. For example, it
                // is 100, then 450, then 1050. At most one level is gained per turn.
                for (int a = 0; a <= levelIndex2; a++) {
                    nxtScore += 100 + a * 250;
                }
                if (pop > nxtScore) {
                    levelIndex2++;
                    this.pushHistory(this.cityIds[0][0], 104);
                }
            }
        }
    }

    public void chooseUnitType(int unitId) {
        byte sortBy = units[unitId].job;
        byte statIndex = 1;
        short owner = units[unitId].owner;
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
        units[unitId].job = (byte) max;
    }

    public int removeSkill(int unitId, int skill) {
        int j = skill;

        this.currentSkill = skill;

        units[unitId].skills[j] = false;

        if (j == 10) {
            // Losing skill 10 leaves the side with no capital, marked by -127.
            this.players2[units[unitId].owner].capitalX = -127;
            this.players2[units[unitId].owner].capitalY = -127;
        }
        buildTypeList(units[unitId].owner, unitId);
        return this.cardStacks[j][1] * 10;
    }

    public void routeUnit(int id) {
        int qc = this.findNearestCell(this.units2[id].owner, 0, 5, this.units2[id].posX, this.units2[id].posY);
        // -128 from findNearestCell means nothing was found, so the unit follows its own target
        // and pending action.
        int action = qc == -128 ? 0 : 1;
        this.activeUnit = id;

        if (action == 1) {
            if (this.units2[id].mode == 12 || this.units2[id].mode == 5) {
                this.units2[id].active = false;
            } else {
                this.units2[id].mode = 0;
                qc = this.findNearestCell(this.units2[id].owner, 0, 5, this.units2[id].posX, this.units2[id].posY);
                int d = this.chebyshevDistance(this.units2[id].posX, this.units2[id].posY, this.units2[qc].posX, this.units2[qc].posY);

                int fly = this.getAttackMode(id);

                if (fly == 3) {
                    // A target is in reach when d ≤ reach/3, or when reach%3 > 0 and d < 2. For
                    // example, reach 6 covers d ≤ 2, and reach 2 covers only d ≤ 1.
                    if (this.units2[id].reach / 3 < d
                            && (this.units2[id].reach % 3 <= 0 || d >= 2)) {
                        // Only when neither side can reach the other does the unit close in. If
                        // only the target can reach, action 12 is performed instead.
                        if (this.units2[qc].reach / 3 < d
                                && (this.units2[qc].reach % 3 <= 0 || d >= 2)) {
                            this.moveTo(id, this.units2[qc].posX, this.units2[qc].posY);
                        } else {
                            this.performAction(12);
                        }
                    } else {
                        this.moveTo(id, this.units2[qc].posX, this.units2[qc].posY);
                    }
                } else if (this.getAttackMode(id) == 2) {
                    int b = this.getCellCode(this.units2[id].posX, this.units2[id].posY);
                    byte progress = (byte) this.collectUnitsAt(this.units2[id].posX, this.units2[id].posY);

                    // A unit holds a coded cell with 2 or fewer units on it, switching to mode 12.
                    if (b != -127 && progress <= 2) {
                        this.units2[id].active = false;
                        this.units2[id].mode = 12;
                    } else {
                        this.moveTo(id, this.units2[qc].posX, this.units2[qc].posY);
                    }
                } else {
                    qc = this.findNearestCell(this.units2[id].owner, 1, 1,
                            this.units2[id].posX, this.units2[id].posY);
                    if (qc == -128) {
                        this.units2[id].active = false;
                    } else {
                        this.startMove(id, this.units2[qc].posX, this.units2[qc].posY);
                    }
                }
            }
        } else if (this.units2[id].pendingAction == -128) {
            this.units2[id].active = false;
        } else if (this.units2[id].posX == this.units2[id].targetX && this.units2[id].posY == this.units2[id].targetY) {
            this.performAction(this.units2[id].pendingAction);
            this.units2[id].pendingAction = -128;
        } else if (this.canMoveTo(this.units2[id].posX, this.units2[id].posY, this.units2[id].targetX, this.units2[id].targetY)) {
            this.startMove(id, this.units2[id].targetX, this.units2[id].targetY);
        } else {
            qc = this.nextStepToward(this.units2[id].posX, this.units2[id].posY, this.units2[id].targetX, this.units2[id].targetY);
            // routeTable columns 1 and 2 are the x and y of the next step.
            this.startMove(id, (short) this.routeTable[qc][1], (short) this.routeTable[qc][2]);
        }

    }

    public void moveTo(int id, short x, short y) {
        if (this.canMoveTo(this.units2[id].posX, this.units2[id].posY, x, y)) {
            this.startMove(id, x, y);
        } else {
            int qc = this.nextStepToward(this.units2[id].posX, this.units2[id].posY, x, y);
            this.startMove(id, (short) this.routeTable[qc][1], (short) this.routeTable[qc][2]);
        }
    }

    public void startMove(int id, short x, short y) {
        this.moveDirection = this.directionTowards(this.units2[id].posX, this.units2[id].posY, x, y);
        this.moving = true;
        activeUnit = id;
        this.beginMove();
        // The cursor follows the mover's start cell.
        this.cursorX = this.units2[id].posX;
        this.cursorY = this.units2[id].posY;
    }

    public int findEscapeDirection(int host) {
        int level;

        int direction;

        int cellX, cellY;
        // Straight directions first, then diagonals whose straight neighbour is also free
        for (direction = 0; direction < 4; direction++) {
            cellX = units[host].posX + directionOffsets[direction][0];
            cellY = units[host].posY + directionOffsets[direction][1];

            level = this.getTileLevel(cellX, cellY);
            if (level == 16) {
                continue;
            }
            if (level == 3) {
                continue;
            }

            if (-128 == this.findNearestUnit(units[host].owner, 2, 2, cellX, cellY)) {
                return direction;
            }
        }
        for (direction = 0; direction < 4; direction++) {
            cellX = units[host].posX + directionOffsets[4 + direction][0];
            cellY = units[host].posY + directionOffsets[4 + direction][1];

            level = this.getTileLevel(cellX, cellY);
            if (level == 16) {
                continue;
            }
            if (level == 3) {
                continue;
            }

            // Diagonal 4+d also needs straight d free of units. For example, (3,3) needs (4,0).
            if (-128 == this.findNearestUnit(units[host].owner, 2, 2, cellX, cellY)
                    && -128 == this.findNearestUnit(units[host].owner, 2, 2,
                    units[host].posX + directionOffsets[direction][0],
                    units[host].posY + directionOffsets[direction][1])) {
                return 4 + direction;
            }

        }
        // -127 means every direction is blocked.
        return -127;
    }

    public void resetUnits() {
        // loopIndex is a field also used by case 6 of runTurnStep; this loop leaves it at 30.
        for (loopIndex = 0; loopIndex < 30; ++loopIndex) {
            if (units[loopIndex].alive && units[loopIndex].owner == this.currentSide) {
                this.stepSquad(loopIndex);
            }
        }
    }
}
