import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    public Graphics graphics;
    public Font font;
    public static int fontHeight;
    public static int digitWidth;
    public Image iconSheet;
    public Image barSheet;
    public Image arrowSheet;
    public Image arrowImage;
    public Image cardSheet;
    public Image portraitSheet;
    public Image[] images;
    public Image tabLabelSheet;
    public Image statLabelSheet;
    public int languageIndex = 0;
    public static int selectedIndex;
    public boolean enabled;
    public int mapWidth;
    public int mapHeight;
    public int scrollX = 0;
    public int scrollY = 0;
    public int state;
    public int levelIndex;
    public int[] coins;
    public int[] scores;
    public int[][] grid;
    public byte[][] unitStats;
    public String[] unitNames;
    public String[] labels;
    public String[][] nameTable;
    public byte[] tileValues;
    public byte[][] firstConversions;
    public byte[][] secondConversions;
    public byte[][] firstTriggers;
    public byte[][] secondTriggers;
    public String[] itemNames;
    public byte[][] itemData;
    public String[] spellNames;
    public byte[][] spellData;
    public byte[][] levelData;
    public boolean[][] cellFlags;
    public byte[][] unitLists;
    public byte[][] extraLists;
    public int cursorX;
    public int cursorY;
    public MapEvent[] events;
    public Unit[] units;
    public String[] texts;
    public int[] options;
    public int textColor;
    public byte[][] tiles;
    public boolean running;
    public long lastTime;
    public String message;
    public int currentIndex = -1;
    public int storedValue = defaultValue;
    public int counter;
    public int currentTab;
    public int bonusAttack;
    public int bonusDefense;
    public int bonusRange;
    public int visibleRows;
    public int listCursor;
    public int[] barColors;
    public int tick;
    public int attackCount;
    public int foodCount;
    public int moveCount;
    public int auxValue;
    public int[] unitCounts;
    public int[] itemCounts;
    public int[] spellCounts;
    public int loopX;
    public int loopY;
    public int temp;
    public int work;
    public int shift;
    public int number;
    public int span;
    public int listTop;
    public int drawY;
    public String title;
    public static int markedEntry;
    public boolean visible = true;
    public boolean busy = false;
    public int focusMode;
    public int selectedColumn;
    public int selectedRow;
    public static int phase;

    public void drawTabs() {
        drawBackground();
        this.graphics.setColor(74, 40, 0);
        this.graphics.drawRect(0, 12, 119, 115);
        drawRegion(this.barSheet, 0, 13, uiRegions[14][0], uiRegions[14][1], uiRegions[14][2], uiRegions[14][3]);
        this.temp = 0;
        this.loopX = 0;
        while (this.loopX < 4) {
            // The selected tab's slot is skipped here and drawn last, raised to y 0 over its
            // neighbours.
            if (this.loopX == this.currentTab) {
                this.temp += uiRegions[2][2];
            } else {
                drawRegion(this.barSheet, 0 + this.temp, 5, uiRegions[1][0], uiRegions[1][1], uiRegions[1][2], uiRegions[1][3]);
                this.temp += uiRegions[1][2];
            }
            this.loopX++;
        }
        drawRegion(this.barSheet, 0 + this.currentTab * uiRegions[1][2], 0, uiRegions[2][0], uiRegions[2][1], uiRegions[2][2], uiRegions[2][3]);
        if (this.languageIndex == 0) {
            drawRegion(this.barSheet, 2 + this.currentTab * uiRegions[1][2], 2, uiRegions[3 + this.currentTab][0], uiRegions[3 + this.currentTab][1], uiRegions[3 + this.currentTab][2], uiRegions[3 + this.currentTab][3]);
        } else {
            // Translated labels come from tabLabelSheet, one 10-pixel row per language after the
            // first.
            drawRegion(this.tabLabelSheet, 2 + this.currentTab * uiRegions[1][2], 2, uiRegions[3 + this.currentTab][0], (this.languageIndex - 1) * 10, uiRegions[3 + this.currentTab][2], uiRegions[3 + this.currentTab][3]);
        }
        this.textColor = 16777215;
        switch (this.currentTab) {
            case 0:
                drawText(this.texts[84], -8 + 4 * uiRegions[1][2] + uiRegions[7][2], 2, 20);
                drawCardDetail();
                return;
            case 1:
                drawText("G", -5 + 4 * uiRegions[1][2] + uiRegions[7][2], 2, 20);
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
                drawText(String.valueOf(this.coins[0]), 112 - digitWidth * this.temp, 2, 20);
                drawSkillList();
                return;
            case 2:
                drawStatusTab();
                return;
            case 3:
                drawMenuTab();
                break;
            default:
                break;
        }
    }

    public void drawYieldPips(int x, int y) {
        // Attacks
        int attacksLeft = this.attackCount;
        // Food
        int foodLeft = this.foodCount;
        // Moves
        int movesLeft = this.moveCount;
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
                drawRegion(this.barSheet, x + k % this.span * this.work, y + this.shift, uiRegions[24][0], uiRegions[24][1], uiRegions[24][2], uiRegions[24][3]);
                attacksLeft--;
            } else if (foodLeft > 0) {
                drawRegion(this.barSheet, x + k % this.span * this.work, y + this.shift, uiRegions[25][0], uiRegions[25][1], uiRegions[25][2], uiRegions[25][3]);
                foodLeft--;
            } else if (movesLeft > 0) {
                drawRegion(this.barSheet, x + k % this.span * this.work, y + this.shift, uiRegions[26][0], uiRegions[26][1], uiRegions[26][2], uiRegions[26][3]);
                movesLeft--;
            }
        }
    }

    public void drawCardDetail() {
        this.drawY = 15;
        this.title = this.nameTable[this.units[selectedIndex].nameGroup][this.units[selectedIndex].nameIndex];
        if (this.units[selectedIndex].level > 0) {
            // A level above 0 is shown one higher, so level 1 appears as 2.
            this.title = new StringBuffer().append(this.title).append(this.units[selectedIndex].level + 1).toString();
        }
        this.graphics.setColor(58, 2, 9);
        this.graphics.fillRect(2, this.drawY, 114, fontHeight + 4);
        this.graphics.setColor(26, 1, 4);
        this.graphics.drawRect(2, this.drawY, 113, fontHeight + 3);
        drawRegion(this.arrowSheet, 4, this.drawY + (fontHeight - 2) / 2, 21, 8, 6, 6);
        drawRegion(this.arrowSheet, 108, this.drawY + (fontHeight - 2) / 2, 21, 8, 6, 6);
        this.textColor = 16777215;
        drawText(this.title, 64 - (128 - this.font.stringWidth(this.title)) / 2 + 13, this.drawY + fontHeight / 2 + 3, 3);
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
        drawRegion(this.portraitSheet, 35, this.drawY + 32, portraitRegions[0][0], portraitRegions[0][1], portraitRegions[0][2], portraitRegions[0][3]);
        this.graphics.setColor(16711680);
        // mark the claimed cells around the cursor
        this.loopX = 0;
        while (this.loopX < 5) {
            this.loopY = 0;
            while (this.loopY < 5) {
                if (hasFlag(256, this.cursorX - 2 + this.loopX, this.cursorY - 2 + this.loopY)) {
                    // drawYieldPips reads the counts left by computeCellYield, so this call must
                    // come first.
                    computeCellYield(this.loopX + this.cursorX - 2, this.loopY + this.cursorY - 2, selectedIndex);
                    // Cells claimed by the selected unit show their yield. Cells claimed by any
                    // other owner get an outline in the red set above.
                    if (cellOwner(this.loopX + this.cursorX - 2, this.loopY + this.cursorY - 2) == selectedIndex) {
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
                drawRegion(this.barSheet, 3 + this.loopX * 64, this.drawY + this.loopY * 64, uiRegions[15][0], uiRegions[15][1], uiRegions[15][2], uiRegions[15][3]);
                this.loopY++;
            }
            this.loopX++;
        }
        this.temp = getCapacity(selectedIndex);
        this.work = this.units[selectedIndex].population;
        this.shift = 0;
        // Population beyond half the capacity spills into the second bar. With capacity 10 and
        // population 7, the first bar shows 5 and the second shows 2. The second bar is capped at
        // half the capacity.
        if (this.temp / 2 < this.work) {
            this.shift = this.work - this.temp / 2;
        }
        this.loopX = 0;
        while (this.loopX < 2) {
            drawRegion(this.barSheet, 86, this.drawY + (13 + 5 * this.loopX) * 1, uiRegions[16][0], uiRegions[16][1], uiRegions[16][2], uiRegions[16][3]);
            this.loopX++;
        }
        drawBar(this.temp / 2, this.work - this.shift, 95, this.drawY + 14, 20, 2);
        drawBar(this.temp / 2, Math.min(this.temp / 2, this.shift), 95, this.drawY + 19, 20, 2);
        if (this.languageIndex == 0) {
            drawRegion(this.barSheet, 84, this.drawY, uiRegions[22][0], uiRegions[22][1], uiRegions[22][2], uiRegions[22][3]);
            drawRegion(this.barSheet, 84, this.drawY + 24, uiRegions[23][0], uiRegions[23][1], uiRegions[23][2], uiRegions[23][3]);
        } else {
            // Translated stat labels take one 11-pixel row per language and sit 19 pixels further
            // left than in barSheet.
            drawRegion(this.statLabelSheet, 84, this.drawY, uiRegions[22][0] - 19, (this.languageIndex - 1) * 11, uiRegions[22][2], uiRegions[22][3]);
            drawRegion(this.statLabelSheet, 84, this.drawY + 24, uiRegions[23][0] - 19, (this.languageIndex - 1) * 11, uiRegions[23][2], uiRegions[23][3]);
        }
        this.loopX = 0;
        while (this.loopX < 3) {
            drawRegion(this.barSheet, 90, this.drawY + 36 + this.loopX * 7, uiRegions[16 + this.loopX][0], uiRegions[16 + this.loopX][1], uiRegions[16 + this.loopX][2], uiRegions[16 + this.loopX][3]);
            drawRegion(this.barSheet, 90, this.drawY + 57 + this.loopX * 7, uiRegions[19 + this.loopX][0], uiRegions[19 + this.loopX][1], uiRegions[19 + this.loopX][2], uiRegions[19 + this.loopX][3]);
            this.loopX++;
        }
        drawNumber(this.units[selectedIndex].attack, 110, this.drawY + 37, 1);
        drawNumber(this.units[selectedIndex].defense, 110, this.drawY + 44, 1);
        drawNumber(this.units[selectedIndex].range, 110, this.drawY + 51, 1);
        drawNumber(this.bonusAttack, 110, this.drawY + 58, 1);
        drawNumber(this.bonusDefense, 110, this.drawY + 65, 1);
        drawNumber(this.bonusRange, 110, this.drawY + 72, 1);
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
            drawRegion(this.barSheet, 11 + this.loopX * 17, this.drawY + 1, uiRegions[11 + this.loopX][0], uiRegions[11 + this.loopX][1], uiRegions[11 + this.loopX][2], 8);
            drawRegion(this.barSheet, 68 + this.loopX * 17, this.drawY + 1, uiRegions[8 + this.loopX][0], uiRegions[8 + this.loopX][1], uiRegions[8 + this.loopX][2], 8);
            this.loopX++;
        }
        drawActionRow(this.drawY);
        if (this.focusMode == 2) {
            this.graphics.setColor(16711680);
            // Focus mode 2 rings the selected slot of the right-hand row. Mode 1 outlines a map
            // cell instead.
            this.graphics.drawRoundRect(63 + this.selectedColumn * 17, this.drawY - 2, 14, 18, 7, 5);
            return;
        }
        if (this.focusMode == 1) {
            this.graphics.setColor(16777215);
            // 31 is the top of the map window (15 + 16), so the outline lands on the selected
            // 16-pixel cell.
            this.graphics.drawRect(3 + this.selectedColumn * 16, 31 + this.selectedRow * 16, 16, 16);
        }
    }

    /**
     * Chooses a free cell for the unit to claim. It looks at the 20 cells of the unit's 5x5 area,
     * leaving out the corners and the unit's own cell. Units of kind 0 may only take cells
     * carrying flag 512.
     */
    public int findPlacement(int unitIndex) {
        int bestAttacks = 0;
        int bestFood = 0;
        int bestMoves = 0;
        int best = -127;
        int left = wrapX(this.units[unitIndex].x - 2);
        int top = this.units[unitIndex].y - 2;
        for (int dx = 0; dx < 5; dx++) {
            // left comes from wrapX, and the modulo wraps columns that run past the right edge.
            // Rows do not wrap; they are bounds-checked below.
            int column = (left + dx) % this.mapWidth;
            for (int dy = 0; dy < 5; dy++) {
                // free cells of the 5x5 area, without its corners and centre
                if ((dx != 0 && dx != 4 || dy != 0 && dy != 4) && (dx != 2 || dy != 2) && top + dy >= 0 && top + dy < this.mapHeight
                        && (this.units[unitIndex].kind != 0 || hasFlag(512, column, top + dy)) && !hasFlag(256, column, top + dy) && cellOwner(column, top + dy) == -128) {
                    computeCellYield(column, top + dy, unitIndex);
                    // Picks the highest attack count, breaking ties on food and then on moves. The
                    // comparisons are strict, so among equal cells the first in scan order wins. A
                    // cell yielding nothing never beats the starting zeros.
                    if (bestAttacks < this.attackCount || bestAttacks == this.attackCount && bestFood < this.foodCount || bestAttacks == this.attackCount && bestFood == this.foodCount && bestMoves < this.moveCount) {
                        best = dx + dy * 5;
                        bestAttacks = this.attackCount;
                        bestFood = this.foodCount;
                        bestMoves = this.moveCount;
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
    public int findRemovalCell(int unitIndex) {
        // Because the start is 10, a cell is only chosen if its yield compares below (10, 10, 10).
        int worstAttacks = 10;
        int worstFood = 10;
        int worstMoves = 10;
        int worst = -127;
        int left = wrapX(this.units[unitIndex].x - 2);
        int top = this.units[unitIndex].y - 2;
        for (int dx = 0; dx < 5; dx++) {
            int column = (left + dx) % this.mapWidth;
            for (int dy = 0; dy < 5; dy++) {
                // cells claimed by this unit, without the corners and centre
                if ((dx != 0 && dx != 4 || dy != 0 && dy != 4) && (dx != 2 || dy != 2) && top + dy >= 0 && top + dy < this.mapHeight
                        && hasFlag(256, column, top + dy) && cellOwner(column, top + dy) == unitIndex) {
                    computeCellYield(column, top + dy, unitIndex);
                    // The comparison is strict, so the first of several equal cells in scan order
                    // is kept.
                    if (worstAttacks > this.attackCount || worstAttacks == this.attackCount && worstFood > this.foodCount || worstAttacks == this.attackCount && worstFood == this.foodCount && worstMoves > this.moveCount) {
                        worst = dx + dy * 5;
                        worstAttacks = this.attackCount;
                        worstFood = this.foodCount;
                        worstMoves = this.moveCount;
                    }
                }
            }
        }
        return worst;
    }

    public void drawFramedBox(int x, int y, int width, int height, int color) {
        // The frame adds 18 pixels to the requested height, and the dark body fills height - 16
        // rows from y + 8. The skill list asks for 70, giving 88 rows with a 72-row body.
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
        drawRegion(this.arrowImage, centerX, y, 37, 0, 13, 8);
        drawRegion(this.arrowImage, centerX, bottom - 8, 37, 9, 13, 8);
    }

    public void drawSkillList() {
        this.listTop = 0;
        // -127 marks no selection, in which case nothing is drawn.
        if (selectedIndex != -127) {
            // The unit's kind selects the row used in unitLists, extraLists and the three count
            // tables.
            this.loopY = this.units[selectedIndex].kind;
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
            if (this.listCursor >= this.visibleRows) {
                this.listTop = this.listCursor + 1 - this.visibleRows;
            }
            // span counts entries within the current section, and shift names the section: 0 for
            // units, 1 for items, 2 for spells. loopX is the overall entry index.
            this.span = 0;
            this.shift = 0;
            this.loopX = 0;
            this.number = 0;
            // the list holds units, then items, then spells
            while (true) {
                if (this.loopX < this.listTop) {
                    // skip the entries scrolled above the list
                    this.loopX++;
                    this.span++;
                    if (this.shift == 0 && this.span >= this.unitCounts[this.loopY]) {
                        this.span = 0;
                        this.shift++;
                        continue;
                    }
                    if (this.shift == 1 && (this.itemCounts[this.loopY] == 0 || this.span >= this.itemCounts[this.loopY])) {
                        this.span = 0;
                        this.shift++;
                    }
                    continue;
                }
                this.work = 0 + (this.loopX - this.listTop) * (fontHeight + 2);
                if (this.loopX == this.listCursor) {
                    this.graphics.setColor(104, 122, 0);
                    this.graphics.fillRoundRect(10, this.work + 24, 104, fontHeight + 2, 7, 5);
                }
                if (markedEntry == this.loopX) {
                    drawRegion(this.barSheet, 4, this.work + 28, uiRegions[17][0], uiRegions[17][1], uiRegions[17][2], uiRegions[17][3]);
                }
                if (this.shift == 0) {
                    if (this.unitLists[this.loopY][this.loopX] != -128) {
                        this.temp = this.unitLists[this.loopY][this.loopX];
                        drawText(new StringBuffer().append(this.unitNames[this.temp]).append("(").append(this.unitStats[this.temp][0]).append("/").append(this.unitStats[this.temp][1])
                                .append("/").append(this.unitStats[this.temp][2]).append(")").toString(), 13, this.work + 27, 0);
                        this.span++;
                        this.loopX++;
                    }
                    if (this.span >= this.unitCounts[this.loopY]) {
                        this.span = 0;
                        this.shift++;
                    }
                } else if (this.shift == 1) {
                    if (this.itemCounts[this.loopY] == 0) {
                        this.span = 0;
                        this.shift++;
                        continue;
                    }
                    // Items and spells share extraLists and are indexed after the unit entries.
                    this.temp = this.loopX - this.unitCounts[this.loopY];
                    if (this.extraLists[this.loopY][this.temp] != -128) {
                        drawText(this.itemNames[this.extraLists[this.loopY][this.temp]], 13, this.work + 27, 0);
                        this.span++;
                        this.loopX++;
                    }
                    if (this.span >= this.itemCounts[this.loopY]) {
                        this.span = 0;
                        this.shift++;
                    }
                } else if (this.shift == 2) {
                    this.temp = this.loopX - this.unitCounts[this.loopY];
                    if (this.extraLists[this.loopY][this.temp] != -128) {
                        // -127 is a placeholder entry, shown as the text in parentheses.
                        if (this.extraLists[this.loopY][this.temp] == -127) {
                            drawText(new StringBuffer().append("(").append(this.texts[78]).append(")").toString(), 13, this.work + 27, 0);
                        } else {
                            // Spell names are cut to their first ten characters to fit the row.
                            drawText(this.spellNames[this.extraLists[this.loopY][this.temp]].length() > 10 ? this.spellNames[this.extraLists[this.loopY][this.temp]].substring(0, 10) : this.spellNames[this.extraLists[this.loopY][this.temp]], 13, this.work + 27,
                                    0);
                        }
                        this.span++;
                        this.loopX++;
                    }
                    if (this.span >= this.spellCounts[this.loopY]) {
                        break;
                    }
                }
                // Stops once the entry index passes the last visible row.
                if (this.loopX > this.visibleRows - 1 + this.listTop) {
                    break;
                }
            }
            this.temp = 0;
            switch (this.units[selectedIndex].productionType) {
                case 0:
                    // Unit cards sit five to a row in 21-pixel cells of cardSheet.
                    drawRegion(this.cardSheet, 3, 105, this.units[selectedIndex].productionItem % 5 * 21, this.units[selectedIndex].productionItem / 5 * 21, 20, 20);
                    drawText(this.unitNames[this.units[selectedIndex].productionItem], 73, 122, 3);
                    // The cost read here is scaled by ten for units and items, and by a hundred
                    // for spells.
                    this.temp = this.unitStats[this.units[selectedIndex].productionItem][3] * 10;
                    break;
                case 1:
                    this.shift = this.units[selectedIndex].productionItem;
                    // Icons sit six to a row in 16x9 cells. Spell icons follow the first 13 item
                    // icons in the same sheet.
                    drawRegion(this.iconSheet, 5, 110, this.shift % 6 * 16, this.shift / 6 * 9, 16, 9);
                    drawText(this.itemNames[this.units[selectedIndex].productionItem], 73, 122, 3);
                    this.temp = this.itemData[this.units[selectedIndex].productionItem][1] * 10;
                    break;
                case 2:
                    // -127 means nothing is being produced, so the progress bar below is skipped
                    // too.
                    if (this.units[selectedIndex].productionItem == -127) {
                        drawText(this.texts[78], 73, 122, 3);
                        break;
                    }
                    this.shift = 13 + this.units[selectedIndex].productionItem;
                    drawRegion(this.iconSheet, 5, 110, this.shift % 6 * 16, this.shift / 6 * 9, 16, 9);
                    drawText(this.spellNames[this.units[selectedIndex].productionItem].length() > 10 ? this.spellNames[this.units[selectedIndex].productionItem].substring(0, 10) : this.spellNames[this.units[selectedIndex].productionItem], 70, 122, 3);
                    this.temp = this.spellData[this.units[selectedIndex].productionItem][1] * 100;
                    break;
                default:
                    break;
            }
            // progress bar of the current production
            if (this.units[selectedIndex].productionItem != -127) {
                if (this.loopY != 0) {
                    // For any kind other than 0, the cost is divided by ten and multiplied by the
                    // current level's value at index 4.
                    this.temp = this.temp / 10 * this.levelData[this.levelIndex][4];
                }
                // Progress above the cost raises the cost to match, so the bar stops at full
                // width.
                if (this.temp < this.units[selectedIndex].progress) {
                    this.temp = this.units[selectedIndex].progress;
                }
                this.shift = 0;
                // Fixed point with 1024 as one. The cost becomes cost per pixel of the 72-pixel
                // bar, and progress divided by that gives the filled width. A cost of 360 and
                // progress of 180 give 5120, then 36 pixels, which is half the bar.
                this.temp = this.temp * 1024 / 72;
                // A zero cost leaves the bar empty instead of dividing by zero.
                if (this.temp != 0) {
                    this.shift = this.units[selectedIndex].progress * 1024 / this.temp;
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
    public void applyAction(int eventIndex) {
        switch (this.events[eventIndex].type) {
            case 1:
                {
                    int matched = 0;
                    this.work = getTile((int) this.events[eventIndex].x, (int) this.events[eventIndex].y);
                    for (int k = 0; k < 10; k++) {
                        // Only every fifth row of the trigger table is checked: rows 0 to 45 here,
                        // and rows 0 to 25 of secondTriggers below.
                        if (this.firstTriggers[k * 5][0] == this.work) {
                            matched = 1;
                            break;
                        }
                    }
                    // A trigger tile sets flag 2 and clears flag 1024. Type 2 does the reverse.
                    if (matched != 0) {
                        if (hasFlag(1024, this.events[eventIndex].x, this.events[eventIndex].y)) {
                            clearFlag(1024, this.events[eventIndex].x, this.events[eventIndex].y);
                        }
                        setFlag(2, (int) this.events[eventIndex].x, (int) this.events[eventIndex].y);
                        return;
                    }
                    // Otherwise the tile is rewritten through the first matching pair in the
                    // conversion table. With no match, the event changes nothing.
                    int converted = 0;
                    for (int k = 0; k < 6; k++) {
                        if (this.firstConversions[k][0] == this.work) {
                            this.work = this.firstConversions[k][1];
                            converted = 1;
                            break;
                        }
                    }
                    if (converted != 0) {
                        // The conversion gives an index into tileValues, not a tile value.
                        this.tiles[this.events[eventIndex].x][this.events[eventIndex].y] = this.tileValues[this.work];
                        return;
                    }
                    break;
                }
            case 2:
                {
                    int matched = 0;
                    this.work = getTile((int) this.events[eventIndex].x, (int) this.events[eventIndex].y);
                    for (int k = 0; k < 6; k++) {
                        if (this.secondTriggers[k * 5][0] == this.work) {
                            matched = 1;
                            break;
                        }
                    }
                    if (matched != 0) {
                        if (hasFlag(2, this.events[eventIndex].x, this.events[eventIndex].y)) {
                            clearFlag(2, this.events[eventIndex].x, this.events[eventIndex].y);
                        }
                        setFlag(1024, (int) this.events[eventIndex].x, (int) this.events[eventIndex].y);
                        return;
                    }
                    int converted = 0;
                    for (int k = 0; k < 8; k++) {
                        if (this.secondConversions[k][0] == this.work) {
                            this.work = this.secondConversions[k][1];
                            converted = 1;
                            break;
                        }
                    }
                    if (converted != 0) {
                        this.tiles[this.events[eventIndex].x][this.events[eventIndex].y] = this.tileValues[this.work];
                        return;
                    }
                    break;
                }
            case 3:
                setFlag(16, (int) this.events[eventIndex].x, (int) this.events[eventIndex].y);
                return;
            case 4:
                setFlag(4, (int) this.events[eventIndex].x, (int) this.events[eventIndex].y);
                return;
            case 7:
                setFlag(8, (int) this.events[eventIndex].x, (int) this.events[eventIndex].y);
                return;
            case 10:
                // With flag 32 set, the unit found at the cell takes the hit instead of a flag
                // being cleared.
                if (hasFlag(32, this.events[eventIndex].x, this.events[eventIndex].y)) {
                    this.temp = unitIndexAt(this.events[eventIndex].x, this.events[eventIndex].y);
                    // Below 22 health, each hit also shrinks the unit. It gives up its weakest
                    // claimed cell; if it has none, it loses one point of walk, fly or swim range,
                    // tried in that order.
                    if (this.units[this.temp].health < 22) {
                        this.work = findRemovalCell(this.temp);
                        if (this.work == -127) {
                            if (this.units[this.temp].walkRange > 0) {
                                this.units[this.temp].walkRange--;
                            } else if (this.units[this.temp].flyRange > 0) {
                                this.units[this.temp].flyRange--;
                            } else if (this.units[this.temp].swimRange > 0) {
                                this.units[this.temp].swimRange--;
                            }
                        } else {
                            // release the weakest claimed cell
                            this.units[this.temp].cellCount--;
                            clearFlag(256, (this.units[this.temp].x - 2 + this.work % 5) % this.mapWidth, this.units[this.temp].y - 2 + this.work / 5);
                            setOwner((short) -128, (this.units[this.temp].x - 2 + this.work % 5) % this.mapWidth, this.units[this.temp].y - 2 + this.work / 5);
                        }
                    }
                    // Health drops on every hit. At zero or below the unit is removed and nothing
                    // else runs.
                    this.units[this.temp].health--;
                    if (this.units[this.temp].health < 1) {
                        removeUnit(this.temp);
                        return;
                    }
                    break;
                }
                // Without flag 32, each event clears only one flag, tried in the order 2, 1024, 8,
                // 4, 16.
                if (hasFlag(2, this.events[eventIndex].x, this.events[eventIndex].y)) {
                    clearFlag(2, this.events[eventIndex].x, this.events[eventIndex].y);
                    return;
                }
                if (hasFlag(1024, this.events[eventIndex].x, this.events[eventIndex].y)) {
                    clearFlag(1024, this.events[eventIndex].x, this.events[eventIndex].y);
                    return;
                }
                if (hasFlag(8, this.events[eventIndex].x, this.events[eventIndex].y)) {
                    clearFlag(8, this.events[eventIndex].x, this.events[eventIndex].y);
                    return;
                }
                if (hasFlag(4, this.events[eventIndex].x, this.events[eventIndex].y)) {
                    clearFlag(4, this.events[eventIndex].x, this.events[eventIndex].y);
                    return;
                }
                if (hasFlag(16, this.events[eventIndex].x, this.events[eventIndex].y)) {
                    clearFlag(16, this.events[eventIndex].x, this.events[eventIndex].y);
                }
                break;
            default:
                break;
        }
    }
}
