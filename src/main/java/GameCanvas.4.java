import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen Nokia canvas whose layouts assume a 128 by 128 area centered on x 64.
 * Fields such as loopIndex, blockingUnit, drawX, lastHit and cellLabel are shared scratch space
 * reused by every draw method, so their values do not carry over between calls.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public Graphics graphics;
    public Font font;
    public static int lineHeight;
    public static int charWidth;
    public static int rowHeight;
    public static int baseOffset;
    public Image bgImage;
    public Image barSheet;
    public Image arrowImage;
    public Image borderImage;
    public Image[] images;
    public int languageIndex = 0;
    public static int animFrame2;
    public int pageIndex;
    public int menuIndex;
    public int menuIndex2;
    public int pageIndex2;
    public int selectedRow;
    public int panelMode;
    public int dialogMode;
    public int menuCursor;
    public int cursorIndex;
    public int[] scores;
    public int[][] grid;
    public String[] buttonLabels;
    public String[] labels;
    public String[] playerNames;
    public String[][] cardNames;
    public byte[][] cardData;
    public byte[][] achievementTable;
    public int bonus;
    public String[] dialogText;
    public byte[][] actionTable;
    public short[][] itemTable = {
            {9, 0, 7, 4},
            {9, 1, 6, 15},
            {9, 2, 28, 2},
            {9, 3, 31, 15},
            {9, 4, 17, 19},
            {9, 0, 3, 3},
            {9, 1, 5, 15},
            {9, 2, 22, 24},
            {9, 3, 33, 24},
            {9, 4, 31, 4}};
    public Unit[] units;
    public Player2[] players2;
    public String[] texts;
    public int[] cardTypes;
    public int textColor;
    public int difficulty;
    public int iconFrame;
    public int difficulty2;
    public int mapIndex;
    public int playerIndex;
    public int boxWidth;
    public byte[] animFrames;
    public int[][] counters;
    public int[] unitCounts;
    public int[][] cityIds;
    public int dialogId;
    public String savedText;
    public String pendingText;
    public int lastIndex = -1;
    public int attack;
    public int countB;
    public int countC;
    public int goldGained;
    public int animFrame;
    public int itemCount;
    public int[] barColors;
    public int[] barValues;
    public int[] barLabelIds;
    public int[] bonusStats;
    public int[] baseStock;
    public int[] armorValues;
    public int attackPower;
    public int cursor;
    public int[][] availableIds;
    public boolean[] achievementFired;
    public boolean dirty;
    public int loopIndex;
    public int colIndex;
    public int blockingUnit;
    public int drawX;
    public int lastHit;
    public int charPos;
    public int panelY;
    public String cellLabel;
    public int[] bonusList;
    public int pageRows = 0;
    public int listOffset = 0;
    public byte[] presetBytes = {22, 1, 21, 21};
    public byte[][] byteRows;

    /**
     * This draws the seven options texts[6] to texts[12] and highlights menuIndex2.
     */
    public void drawSelectionMenu() {
        cellLabel = "";
        // A negative boxWidth means the current menu's labels must be measured again. Otherwise
        // the stored left edge is reused.
        if (boxWidth < 0) {
            measureLabels(6, 7);
        }
        drawFrame(128, 128);
        textColor = 0xffffff;
        for (loopIndex = 0; loopIndex <= 6; loopIndex++) {
            // The selected row is skipped here and drawn after its highlight panel, so the panel
            // does not cover it.
            if (loopIndex != menuIndex2) {
                drawText(texts[6 + loopIndex], 64, 12 + 14 * loopIndex, 17);
            }
        }
        // Shift binds looser than subtraction, so the width is (64 - boxWidth) * 2 + 10, the
        // widest label plus 5 pixels on each side. With a widest label of 50, boxWidth is 39 and
        // the panel starts at x 34 and is 60 wide.
        drawPanel(boxWidth - 5, 10 + menuIndex2 * 14, (64 - boxWidth << 1) + 10);
        drawText(texts[6 + menuIndex2], 64, 12 + 14 * menuIndex2, 17);
    }

    public void drawConfirmPrompt() {
        resetBoard();
        // The frame is sized to the prompt text plus 20 pixels and three lines high.
        drawFrame(font.stringWidth(texts[33]) + 20, lineHeight * 3);
        drawText(texts[33], 64, 59, 3);
    }

    /**
     * This draws dialogId lines of savedText in a frame two lines taller than the text.
     */
    public void drawTextBlock() {
        resetBoard();
        drawFrame(128, lineHeight * (dialogId + 2));
        charPos = -1;
        // lines in savedText are terminated by '&'
        for (loopIndex = 0; loopIndex < dialogId; loopIndex++) {
            // The ++charPos runs before indexOf, so each substring starts one past the previous
            // '&' (index 0 for the first line, since charPos starts at -1), and charPos then holds
            // the new '&'. If savedText has fewer than dialogId '&' marks, indexOf returns -1 and
            // substring throws.
            cellLabel = savedText.substring(++charPos, charPos = savedText.indexOf("&", charPos));
            // This centers the block on y 61. With lineHeight 12 and three lines, the rows start
            // at 42, 55 and 68.
            drawText(cellLabel, 15, 61 - (lineHeight + 1) * dialogId / 2 + loopIndex * (lineHeight + 1), 20);
        }
    }

    /**
     * dialogMode -1 draws a two-option menu, 0 draws the three percentage settings, and 1 draws
     * the label list filtered by flags.
     */
    public void drawDialog() {
        cellLabel = null;
        drawFrame(128, 128);
        switch (dialogMode) {
            case -1:
                if (boxWidth < 0) {
                    measureLabels(24, 2);
                }
                textColor = 0xffffff;
                for (loopIndex = 0; loopIndex <= 1; loopIndex++) {
                    drawText(texts[24 + loopIndex], 64, 40 + 16 * loopIndex, 17);
                }
                drawPanel(boxWidth - 5, 39 + menuCursor * 16, (64 - boxWidth << 1) + 10);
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
                drawProgressBar(100, players2[0].middleSetting * 10, 44, blockingUnit + lineHeight * 3 + 1, 63, 6);
                drawProgressBar(100, players2[0].topSetting * 10, 44, blockingUnit + lineHeight + 1, 63, 6);
                drawProgressBar(100, players2[0].bottomSetting * 10, 44, blockingUnit + lineHeight * 6 + 1, 63, 6);
                textColor = 0xffffff;
                drawText((players2[0].middleSetting * 10) + "%", 44 + players2[0].middleSetting * 5, blockingUnit + lineHeight * 3, 33);
                drawText((players2[0].topSetting * 10) + "%", 44 + players2[0].topSetting * 5, blockingUnit + lineHeight, 33);
                drawText((players2[0].bottomSetting * 10) + "%", 44 + players2[0].bottomSetting * 5, blockingUnit + lineHeight * 6, 33);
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
                    boxWidth = font.stringWidth(labels[1]);
                    for (loopIndex = 1; loopIndex < 5; loopIndex++) {
                        blockingUnit = font.stringWidth(labels[loopIndex]);
                        if (blockingUnit > boxWidth) {
                            boxWidth = blockingUnit;
                        }
                    }
                    boxWidth = 64 - boxWidth / 2;
                }
                textColor = 0xffffff;
                drawPanel(boxWidth - 5, 29 + cursorIndex * 16, (64 - boxWidth << 1) + 10);
                drawText(labels[1], 64, 30, 17);
                blockingUnit = 1;
                cellLabel = labels[1];
                // labels[1] is always the first row. Labels 2 to 4 appear only when hasFlag passes
                // for their animFrames entry, and they are packed into consecutive rows. So
                // cursorIndex counts visible rows, and cellLabel takes the label under it.
                for (loopIndex = 2; loopIndex < 5; loopIndex++) {
                    if (hasFlag(0, animFrames[loopIndex], false)) {
                        if (blockingUnit == cursorIndex) {
                            cellLabel = labels[loopIndex];
                        }
                        drawText(labels[loopIndex], 64, 30 + 16 * blockingUnit, 17);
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
        drawFrame(128, 128);
        // This resets the clip to the whole 128 by 128 area before the panel is drawn.
        graphics.setClip(0, 0, 128, 128);
        // Mode 5 is the section list itself and has no title header.
        if (panelMode != 5) {
            drawHeader(panelY + 8, font.stringWidth(texts[13 + selectedRow]) + 20);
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
                        total += triangularNumber(units[cityIds[0][lastHit]].level) * 10000;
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
                    cellLabel = String.valueOf(animFrame);
                    lastHit = cellLabel.getBytes().length;
                    if (animFrame >= 1000000) {
                        cellLabel = String.valueOf(animFrame / 1000000) + texts[37].substring(texts[37].indexOf("%") + 1);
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
                    int unitIndex = -127;
                    String label = "";
                    // Rows are paged in blocks of drawX. Slots past unitCounts[0] keep -127 and
                    // draw only their divider line.
                    if (loopIndex + pageIndex2 * drawX < unitCounts[0]) {
                        unitIndex = cityIds[0][loopIndex + pageIndex2 * drawX];
                        label = cardNames[units[unitIndex].groupIndex][units[unitIndex].nameIndex];
                        if (units[unitIndex].nameSuffix > 0) {
                            // Compound assignment adds nameSuffix + 1 as a number before
                            // appending, so suffix 1 appends "2" and suffix 0 appends nothing.
                            label += units[unitIndex].nameSuffix + 1;
                        }
                    }
                    graphics.setColor(0x6a3f09);
                    graphics.drawLine(baseX + 7, panelY + 11 + baseOffset + loopIndex * rowHeight, baseX + 120, panelY + 11 + baseOffset + loopIndex * rowHeight);
                    if (panelMode == 0) {
                        // Column dividers and header icons are drawn during the first four row
                        // passes, so all four appear only when at least four rows fit.
                        if (loopIndex < 4) {
                            graphics.drawLine(blockingUnit - (loopIndex + 1) * 14, panelY + 10, blockingUnit - (loopIndex + 1) * 14, panelY + 11 + baseOffset + drawX * rowHeight);
                            graphics.drawImage(images[loopIndex], blockingUnit - (4 - loopIndex) * 14 + 7, panelY + 11 + baseOffset / 2, 3);
                        }
                        if (unitIndex != -127) {
                            drawText(label, baseX + 8, panelY + 14 + baseOffset + loopIndex * rowHeight, 20);
                            drawNumber(units[unitIndex].level, blockingUnit - 47, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(units[unitIndex].strength, blockingUnit - 33, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(units[unitIndex].intellect, blockingUnit - 19, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(units[unitIndex].charm, blockingUnit - 5, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                        }
                    } else if (panelMode == 1 && colIndex < 10) {
                        lastHit = 0;
                        colIndex = 0;
                        while (colIndex < 10) {
                            if (counters[colIndex][0] > 0 || counters[colIndex][1] > 0) {
                                if (lastHit == loopIndex + pageIndex2 * drawX) {
                                    break;
                                }
                                lastHit++;
                            }
                            colIndex++;
                        }
                        if (colIndex < 10) {
                            drawText(buttonLabels[colIndex], baseX + 8, panelY + 14 + baseOffset + loopIndex * rowHeight, 20);
                            drawNumber(counters[colIndex][0], (blockingUnit - 4 * (charWidth + 2)) - 5, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(counters[colIndex][1], blockingUnit - 5, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                        }
                    } else if (panelMode == 2) {
                        if (loopIndex < 3) {
                            graphics.drawLine(blockingUnit - (loopIndex + 1) * 14, panelY + 10, blockingUnit - (loopIndex + 1) * 14, panelY + 11 + baseOffset + drawX * rowHeight);
                            drawClippedImage(barSheet, blockingUnit - spriteRects[11 + loopIndex][2] / 2 - (3 - loopIndex) * 14 + 7, panelY + 6 + baseOffset / 2, spriteRects[11 + loopIndex][0], spriteRects[11 + loopIndex][1], spriteRects[11 + loopIndex][2], 9);
                        }
                        if (unitIndex != -127) {
                            computeUnitStats(unitIndex);
                            drawText(label, baseX + 8, panelY + 14 + baseOffset + loopIndex * rowHeight, 20);
                            drawNumber(bonusStats[4], blockingUnit - 33, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(baseStock[4], blockingUnit - 19, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(armorValues[4], blockingUnit - 5, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                        }
                    } else if (panelMode == 3) {
                        if (loopIndex < 3) {
                            graphics.drawLine(blockingUnit - (loopIndex + 1) * 14, panelY + 10, blockingUnit - (loopIndex + 1) * 14, panelY + 11 + baseOffset + drawX * rowHeight);
                            drawClippedImage(barSheet, blockingUnit - spriteRects[19 + loopIndex][2] / 2 - (3 - loopIndex) * 14 + 7, panelY + 10 + baseOffset / 2 - spriteRects[19 + loopIndex][3] / 2, spriteRects[19 + loopIndex][0], spriteRects[19 + loopIndex][1], spriteRects[19 + loopIndex][2], spriteRects[19 + loopIndex][3]);
                        }
                        if (unitIndex != -127) {
                            drawText(label, baseX + 8, panelY + 14 + baseOffset + loopIndex * rowHeight, 20);
                            computeUnitStats(unitIndex);
                            drawNumber(attack, blockingUnit - 33, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(countB, blockingUnit - 19, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
                            drawNumber(countC, blockingUnit - 5, panelY + baseOffset + 16 + loopIndex * rowHeight, 0);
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
                int barValue = barValues[0];
                int maxValue = computeScore(0);
                graphics.setColor(0x3e020a);
                graphics.fillRoundRect(9, panelY + 8, 110, lineHeight + 4 - 1, 7, 5);
                graphics.setColor(0xffffff);
                graphics.fillRect(11, panelY + 29, 106, 6);
                // A label id of -127 means no entry and is shown with texts[32].
                if (barLabelIds[0] == -127) {
                    drawText(texts[32], 64, panelY + 10 + lineHeight / 2, 3);
                } else {
                    drawText(dialogText[barLabelIds[0]], 64, panelY + 10 + lineHeight / 2, 3);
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
                if (barLabelIds[0] == -127) {
                    drawText(texts[32], 11, panelY + lineHeight + 38, 20);
                    return;
                }
                // an entry of 42 means no linked text
                blockingUnit = linkedTextIds[barLabelIds[0]].length;
                // Several linked ids are drawn one per line, skipping entries of 42. A single
                // entry of 42 falls back to texts[32].
                if (blockingUnit > 1) {
                    for (loopIndex = 0; loopIndex < blockingUnit; loopIndex++) {
                        if (linkedTextIds[barLabelIds[0]][loopIndex] != 42) {
                            drawText(dialogText[linkedTextIds[barLabelIds[0]][loopIndex]], 11, panelY + lineHeight + 40 + loopIndex * lineHeight, 20);
                        }
                    }
                    return;
                }
                blockingUnit = linkedTextIds[barLabelIds[0]][0];
                if (blockingUnit != 42) {
                    drawText(dialogText[blockingUnit], 11, panelY + lineHeight + 40, 20);
                    return;
                }
                drawText(texts[32], 11, panelY + lineHeight + 40, 20);
                return;
            case 5:
                if (boxWidth < 0) {
                    measureLabels(13, 5);
                }
                textColor = 0xffffff;
                for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
                    // As in the other menus, the selected row is drawn last, over its panel.
                    if (loopIndex != selectedRow) {
                        drawText(texts[13 + loopIndex], 64, panelY + 25 + 16 * loopIndex, 17);
                    }
                }
                drawPanel(boxWidth - 5, panelY + 24 + selectedRow * 16, (64 - boxWidth << 1) + 10);
                drawText(texts[13 + selectedRow], 64, panelY + 25 + 16 * selectedRow, 17);
                return;
            default:
                return;
        }
    }

    /**
     * This draws the title or menu behind the box, then a two-row choice whose highlight follows
     * difficulty.
     */
    public void drawChoiceBox() {
        if (menuIndex == 6) {
            drawTitle();
        } else {
            drawMenu();
        }
        // Language 2 uses the wider frame only when dirty is set.
        if (languageIndex == 2 && dirty) {
            drawFrame(120, 60);
        } else {
            drawFrame(100, 60);
        }
        drawX = font.stringWidth(texts[27]);
        lastHit = font.stringWidth(texts[28]);
        // For language 2 without dirty, only texts[28] sets the panel width.
        if (languageIndex == 2 && !dirty) {
            drawX = lastHit;
        }
        // The highlight is centered on x 64 and sized to the wider label plus 10. It moves 16
        // pixels per difficulty step.
        drawPanel(64 - ((drawX > lastHit ? drawX : lastHit) + 10) / 2, 44 + difficulty * 16, (drawX > lastHit ? drawX : lastHit) + 10);
        textColor = 0xffffff;
        // This shows texts[27] when dirty is set and texts[26] otherwise.
        drawText(texts[26 + (dirty ? 1 : 0)], 64, 45, 17);
        drawText(texts[28], 64, 61, 17);
    }

    public void drawMainScreen() {
        if (boxWidth < 0) {
            measureLabels(19, 5);
        }
        drawFrame(128, 128);
        drawHeader(10, font.stringWidth(texts[18]) + 24);
        textColor = 0xffffff;
        drawText(texts[18], 64, 9, 17);
        drawClippedImage(arrowImage, 9, 51, 0, 0, 36, 36);
        drawClippedImage(arrowImage, 21, 39, 37, 0, 13, 8);
        drawClippedImage(arrowImage, 21, 91, 37, 9, 13, 8);
        drawClippedImage(borderImage, 12, 54, iconFrame * 29, 0, 30, 30);
        // This keeps animFrame2 in 0 to 3 while it is not negative. Java's % keeps the sign of a
        // negative value.
        animFrame2 %= 4;
        // This centers five rows of lineHeight + 4 on y 72. With lineHeight 12, the first row is
        // at 32.
        blockingUnit = 72 - (lineHeight + 4) * 5 / 2;
        drawPanel(49, blockingUnit + iconFrame * (lineHeight + 4), (64 - boxWidth << 1) + 10);
        textColor = 0xffffff;
        for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
            drawText(texts[19 + loopIndex], 54, blockingUnit + loopIndex * (lineHeight + 4) + 1, 20);
        }
    }

    public void drawOptionMenu() {
        if (boxWidth < 0) {
            measureLabels(74, 2);
        }
        drawFrame(128, 128);
        drawHeader(10, font.stringWidth(texts[73]) + 24);
        textColor = 0xffffff;
        drawText(texts[73], 63, 9, 17);
        // This equals 64 - (lineHeight + 4), which centers the two rows on y 64.
        blockingUnit = 64 - (lineHeight + 4 << 1) / 2;
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            if (loopIndex == mapIndex) {
                drawPanel(boxWidth - 5, blockingUnit + loopIndex * (lineHeight + 4), (64 - boxWidth << 1) + 10);
            }
            drawText(texts[74 + loopIndex], 64, blockingUnit + loopIndex * (lineHeight + 4) + 1, 17);
        }
    }

    public void drawCountMenu() {
        if (boxWidth < 0) {
            // The sample value 3 sets the width for all three rows, which show the counts 3 to 5.
            boxWidth = 64 - font.stringWidth(formatPlaceholder(texts[77], String.valueOf(3))) / 2;
        }
        drawFrame(128, 128);
        drawHeader(10, font.stringWidth(texts[76]) + 24);
        textColor = 0xffffff;
        drawText(texts[76], 63, 9, 17);
        blockingUnit = 72 - (lineHeight + 4) * 3 / 2;
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            // difficulty2 values 0 to 2 select the rows for 3, 4 and 5.
            if (loopIndex == difficulty2) {
                drawPanel(boxWidth - 5, blockingUnit + loopIndex * (lineHeight + 4), (64 - boxWidth << 1) + 10);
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
        drawFrame(128, 128);
        drawHeader(10, font.stringWidth(texts[29]) + 24);
        textColor = 0xffffff;
        drawText(texts[29], 63, 9, 17);
        blockingUnit = 72 - (lineHeight + 1) * 5 / 2;
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            if (loopIndex == playerIndex) {
                drawPanel(boxWidth - 5, blockingUnit + loopIndex * (lineHeight + 1), (64 - boxWidth << 1) + 10);
            }
            drawText(playerNames[loopIndex], 64, blockingUnit + loopIndex * (lineHeight + 1) + 1, 17);
        }
    }

    public static short[] offsets;
}
