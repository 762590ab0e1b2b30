import com.nokia.mid.ui.FullCanvas;

public class GameCanvas
        extends FullCanvas
        implements Runnable {
    public int screenState;
    public int boardDirty;
    public int levelIndex;
    public int playerCount;
    public int activeSide;
    public int[] scores;
    public int[][] grid;
    public byte[][] unitStats;
    public String[] labels2;
    public byte[][] achievementTable;
    public int bonus;
    public boolean[][] flagged;
    public byte[][] buildable;
    public byte[][] actionTable;
    public Unit2[] units2;
    public Unit[] units;
    public Player2[] players2;
    public int[] cardTypes;
    public boolean finished;
    public boolean busy;
    public long startTime;
    public int highlightIndex;
    public int[] unitCounts;
    public int[][] cityIds;
    public int lastIndex = -1;
    public int leftCommand = lastIndex;
    public int rightCommand = hoverIndex;
    public int levelIndex3;
    public int[] bonusStats;
    public int[] baseStock;
    public int[] armorValues;
    public int attackPower;
    public int cursor;
    public byte[] difficulty;
    public int blockingUnit;
    public int[] bonusList;
    public byte newScoreRank;
    public static int frame;
    public int languageIndex = 0;
    public int[] languageOrder = {-1,
                                  -1,
                                  -1,
                                  -1,
                                  -1};
    public boolean highScoreChanged = false;
    /**
     * Step vectors: four straight moves of length 4, then four diagonals of 3 in each axis.
     */
    public byte[][] directionOffsets = {
            {4, 0} // 0
            , {0, 4} // 1
            , {-4, 0} // 2
            , {0, -4} // 3
            , {3, 3} // 4
            , {-3, 3} // 5
            , {-3, -3} // 6
            , {3, -3}};
    public byte[] actionCycle = {
            22,
            1,
            21,
            21
    };
    public byte[][] animations;
    public short[][] nextStep;
    public short pathX;
    public short pathY;
    public int keyCode = -2000;
    public int cameraY = -2000;
    public boolean running = true;
    public static short[] unitOrder;
    public static int[] pieceCounts;
    public static int animFrame3;

    /**
     * The squad's phase indexes actionCycle (22, 1, 21, 21) and advances only when an order was
     * given. A step that finds no idle unit of the needed range is retried next call.
     */
    public void stepSquad(int unit) {
        int acted = 0;
        if (this.units[unit].phase >= 4) {
            this.units[unit].phase = 0;
        }
        switch (this.actionCycle[this.units[unit].phase]) {
            case 22:
                int idleUnit;
                // -128 means no idle member of that range; the squad then gets a build order for a
                // unit type instead.
                if ((idleUnit = findIdleUnit(unit, 2)) == -128) {
                    setSquadOrder(unit, (byte) 0, pickPriorityTarget(unit));
                    break;
                } else {
                    orderUnit(idleUnit, 12, this.units[unit].posX, this.units[unit].posY);
                    acted = 1;
                    break;
                }
            case 21:
                if ((idleUnit = findIdleUnit(unit, 3)) == -128) {
                    setSquadOrder(unit, (byte) 0, pickStrongestTarget(unit));
                    break;
                }
                int target;
                if ((target = findNearestUnit(this.units[unit].owner, 0, 40, this.units[unit].posX, this.units[unit].posY)) == -128) {
                    // pick a random nearby offset that is not blocked
                    int dx;
                    int dy;
                    int tile;
                    do {
                        dx = randomInt(3);
                        dy = randomInt(3);
                    } while ((tile = getTileLevel(this.units[unit].posX + dx, this.units[unit].posY + dy)) == 16 || tile == 3);
                    orderUnit(idleUnit, 12, this.units[unit].posX + dx, this.units[unit].posY + dy);
                } else {
                    orderUnit(idleUnit, 6, this.units[target].posX, this.units[target].posY);
                }
                acted = 1;
                break;
            case 1:
                if ((!this.units[unit].stranded) && (this.unitCounts[this.units[unit].owner] != this.activeSide)) {
                    int dir;
                    if ((idleUnit = findIdleUnit(unit, 7)) == -128) {
                        setSquadOrder(unit, (byte) 0, 9);
                    } else {
                        // Once no escape direction exists the squad is marked stranded, and this
                        // step never runs for it again.
                        if ((dir = findEscapeDirection(unit)) == -127) {
                            this.units[unit].stranded = true;
                        } else {
                            orderUnit(idleUnit, 0, this.units[unit].posX + this.directionOffsets[dir][0], this.units[unit].posY + this.directionOffsets[dir][1]);
                        }
                        acted = 1;
                    }
                }
                break;
        }
        int target;
        // Outside the 1 step, every idle member except type 9 is sent at the nearest enemy within
        // 40. This uses the phase before it is advanced.
        if (this.actionCycle[this.units[unit].phase] != 1) {
            if ((target = findNearestUnit(this.units[unit].owner, 0, 40, this.units[unit].posX, this.units[unit].posY)) != -128) {
                for (int slot = 0; slot < 10; slot++) {
                    int unitId;
                    if ((unitId = this.units[unit].members[slot]) != -127) {
                        if ((this.units2[unitId].order == -128) && (this.units2[unitId].state == 0) && (this.units2[unitId].type != 9)) {
                            orderUnit(unitId, 6, this.units[target].posX, this.units[target].posY);
                        }
                    }
                }
            }
        }
        if (acted != 0) {
            // Wraps the phase back into 0..3 to match actionCycle's length.
            this.units[unit].phase = ((byte) (++this.units[unit].phase % 4));
        }
    }

    public void orderUnit(int unit, int order, int x, int y) {
        this.units2[unit].order = ((byte) order);
        this.units2[unit].targetX = ((short) wrapX(x));
        this.units2[unit].targetY = ((short) y);
    }

    /**
     * Returns the first match in slot order. Empty slots hold -127.
     */
    public int findIdleUnit(int unit, int type) {
        for (int slot = 0; slot < 10; slot++) {
            int unitId;
            if ((unitId = this.units[unit].members[slot]) != -127) {
                if ((this.units2[unitId].order == -128) && (this.units2[unitId].state == 0) && (type == unitRange(unitId))) {
                    return unitId;
                }
            }
        }
        return -128;
    }

    /**
     * Types 0-5 give 3, 6 and 7 give 2, 9 gives 7, and any other type gives 2.
     */
    public int unitRange(int unit) {
        switch (this.units2[unit].type) {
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

    public void setSquadOrder(int unit, byte order, int value) {
        this.units[unit].order = order;
        this.units[unit].orderValue = ((byte) value);
    }

    /**
     * buildable[t] holds up to 10 entries ending at -128. Entry 0 is the starting choice even if
     * above 9. Later entries must be 9 or less and win on a higher stat 1, ties going to the lower
     * stat 3. Equal entries keep the earlier one.
     */
    public int pickPriorityTarget(int unit) {
        int best = 0;
        int t = this.units[unit].owner;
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

    public int pickStrongestTarget(int unit) {
        int t = this.units[unit].owner;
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
    public int findNearestUnit(int owner, int mode, int maxDist, int x, int y) {
        int bestDist = 1000;
        int bestIndex = -128;
        if (mode == 3) {
            for (int i = 0; i < this.unitCounts[0]; i++) {
                int dist;
                if ((dist = chebyshevDistance(x, y, this.units[this.cityIds[0][i]].posX, this.units[this.cityIds[0][i]].posY)) <= bestDist) {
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
                    if ((this.units[i].owner != owner) && (this.units[i].alive)) {
                        if ((dist = chebyshevDistance(x, y, this.units[i].posX, this.units[i].posY)) <= bestDist) {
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
                    if ((this.units[i].owner == owner) && (this.units[i].alive)) {
                        if ((dist = chebyshevDistance(x, y, this.units[i].posX, this.units[i].posY)) <= bestDist) {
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
     * unitOrder is split into blocks of animFrame3 entries, one per alive player in index order. A
     * player's block starts at the count of alive players before it.
     */
    public int findNearestCell(int player, int mode, int maxDist, int x, int y) {
        int bestDist = 1000;
        short best = -128;
        int playerSlot = 0;

        if (!this.players2[player].alive) {
            return -128;
        }
        if ((mode == 0) || (mode == 2)) {
            for (int p = 0; p < this.playerCount; p++) {
                if (p == player) {
                    playerSlot++;
                } else if (this.players2[p].alive) {
                    int base;
                    for (int idx = base = playerSlot * animFrame3; idx < base + pieceCounts[p]; idx++) {
                        if (this.units2[unitOrder[idx]].alive) {
                            int dist;
                            if ((dist = chebyshevDistance(x, y, this.units2[unitOrder[idx]].posX, this.units2[unitOrder[idx]].posY)) <= bestDist) {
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
                if (this.players2[p].alive) {
                    if (p == player) {
                        break;
                    }
                    playerSlot++;
                }
            }
            int base;
            for (int idx = base = playerSlot * animFrame3; idx < base + pieceCounts[player]; idx++) {
                if (this.units2[unitOrder[idx]].alive) {
                    int dist;
                    if ((dist = chebyshevDistance(x, y, this.units2[unitOrder[idx]].posX, this.units2[unitOrder[idx]].posY)) <= bestDist) {
                        if (dist <= maxDist) {
                            // Skips a piece standing on the search point itself.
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
            if (canMoveTo(x, y, this.animations[i][1], this.animations[i][2])) {
                if ((dist = chebyshevDistance(x, y, (int) this.animations[i][1], (int) this.animations[i][2])) <= bestDist) {
                    bestDist = dist;
                    best = i;
                }
            }
        }
        return best;
    }

    public int nextStepToward(int fromX, int fromY, int toX, int toY) {
        // Both positions are mapped to their nearest visible waypoint. If either sees none (-127)
        // or the pair is unconnected (-1), the lookups below index out of range.
        int from = nearestNeighborIndex(fromX, fromY);
        int to = nearestNeighborIndex(toX, toY);
        int step = this.nextStep[from][to];
        // If the next waypoint is not in a straight line from the actual position, head for the
        // nearest waypoint first.
        if (!canMoveTo(fromX, fromY, this.animations[step][1], this.animations[step][2])) {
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
                } else if (canMoveTo(this.animations[from][1], this.animations[from][2], this.animations[to][1], this.animations[to][2])) {
                    dist[from * size + to] = ((short) chebyshevDistance(this.animations[from][1], this.animations[from][2], this.animations[to][1], this.animations[to][2]));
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
            target = (short) prev[target];
        }
        return target;
    }

    public boolean canMoveTo(int fromX, int fromY, int toX, int toY) {
        // Steps one cell at a time toward the target. It fails on the first tile of level 16 or 3,
        // or when no step makes progress. blockingUnit keeps the last tile level read, and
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

            this.blockingUnit = getTileLevel(x, y);

            if ((this.blockingUnit == 16) || (this.blockingUnit == 3)) {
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
        for (int u = 0; u < this.unitCounts[0]; u++) {
            computeUnitStats(this.cityIds[0][u]);
            // Each city adds twice stat 4 of bonusStats plus baseStock's and minus armorValues'.
            // Cities in phase 10 lose 4 more.
            score += (this.bonusStats[4] << 1) + this.baseStock[4] * 1 + this.armorValues[4] * -1;
            if (this.units[this.cityIds[0][u]].phase == 10) {
                score -= 4;
            }
        }
        for (int u = 0; u < 14; u++) {
            if (this.players2[0].completed[u]) {
                score += 20;
            }
        }
        score += this.difficulty[0] * 5;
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
        // bonusList is kept descending. newScoreRank ends as the insert position, or 5 if the
        // score did not place.
        this.newScoreRank = 0;
        for (int u = 0; u < 5; u++) {
            if (score >= this.bonusList[u]) {
                displaced = this.bonusList[u];
                this.bonusList[u] = score;
                break;
            }
            this.newScoreRank = ((byte) (this.newScoreRank + 1));
        }
        if (this.newScoreRank + 1 < 5) {
            // Pushes later entries down one place and drops the last. For 500,400,300,200,100 and
            // a score of 350 the list becomes 500,400,350,300,200.
            for (int u = this.newScoreRank + 1; u < 5; u++) {
                int carry = displaced;
                displaced = this.bonusList[u];
                this.bonusList[u] = carry;
            }
        }
        this.highScoreChanged = true;
        saveGame(false, true);
        this.boardDirty = 6;
        this.highlightIndex = 1;
        setState(19);
    }

    public void keyPressed(int dt) {
        // -2000 means no key is pending; presses are ignored until keyCode is reset to -2000.
        if (this.keyCode == -2000) {
            if (this.screenState == 1) {
                handleSlotKey(dt);
            }
            // -6 and -7 are the left and right soft keys. In states 14 and 25 a soft key while
            // paused only resumes.
            if (dt == -6) {
                if (((this.screenState == 14) || (this.screenState == 25)) && (!this.running)) {
                    this.running = true;
                    repaint();
                } else {
                    showScreen(this.leftCommand, this);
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
                    showScreen(this.rightCommand, this);
                    if ((this.screenState == 14) || (this.screenState == 25)) {
                        this.running = false;
                        repaint();
                    }
                }
                return;
            }
            this.keyCode = dt;
            this.cameraY = dt;
            // Keys 2, 8, 4, 6 and 5 map to UP, DOWN, LEFT, RIGHT and FIRE, as do the matching game
            // actions.
            if ((getGameAction(dt) == 1) || (dt == 50)) {
                this.cameraY = 1;
            }
            if ((getGameAction(dt) == 6) || (dt == 56)) {
                this.cameraY = 6;
            }
            if ((getGameAction(dt) == 2) || (dt == 52)) {
                this.cameraY = 2;
            }
            if ((getGameAction(dt) == 5) || (dt == 54)) {
                this.cameraY = 5;
            }
            if ((getGameAction(dt) == 8) || (dt == 53)) {
                if (((this.screenState == 14) || (this.screenState == 25)) && (!this.running)) {
                    this.running = true;
                    repaint();
                    return;
                }
                this.cameraY = 8;
                if ((this.screenState == 14) || (this.screenState == 25)) {
                    this.running = false;
                    this.keyCode = 8;
                    repaint();
                    return;
                }
            }
            // In state 14 keyCode keeps the raw key code rather than the mapped action.
            if (this.screenState != 14) {
                this.keyCode = this.cameraY;
            }
        }
    }

    public void handleSlotKey(int key) {
        // Keys 1-5 (codes 49-53) pick a languageOrder entry; entries of -1 are ignored.
        if ((key >= 49) && (key <= 53) && (this.languageOrder[(key - 49)] >= 0)) {
            this.languageIndex = this.languageOrder[(key - 49)];
            this.startTime = System.currentTimeMillis();
            setState(2);
        }
    }
}
