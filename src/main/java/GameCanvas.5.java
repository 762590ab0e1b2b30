import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    public static int lineHeight;
    public static int charWidth;


    public Graphics graphics;
    public Font font;
    public Image bgImage;
    public Image iconWood, cardSheet, portraitSheet, vsIcon6;
    public Image[] images;
    public Image[] cursorFrames;
    public Image vsIcon10;
    public int languageIndex = 0;
    public short[] handCards;


    public static int animFrame2;
    public static int fastMode;
    public static int selectedIndex;
    public int itemCursor,
    /**
     * 当前页码
     */
    pageIndex,
    /**
     * 当前界面有效选项数目
     */
    itemsOnPage;
    public boolean active;


    public int mapWidth;
    /**
     * 视口左上角地图坐标
     */
    public int scrollX = 0, scrollY = 0;
    public int screenState;
    public int dialogType;
    public int levelIndex;
    public int playerCount;
    public int[] scores;
    public int[][] grid;
    public byte[][] unitStats; //单位统计
    public String[] labels;
    public String[] playerNames;
    public String[][] cardNames;
    public byte[][] cardStats;
    public byte[][] achievementTable;
    public int bonus;
    public byte[][] actionTable;
    public byte[] keyMap;
    /**
     * Each row is {source x, source y, width, height}. Row 0 is drawn when gold is negative, row 1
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
    public byte[][] cardUiRects = {
            {43, 35, 10, 15},
            {0, 35, 17, 17},
            {18, 35, 2, 17},
            {21, 35, 12, 17},
            {34, 35, 2, 17},
            {37, 35, 5, 7}
    };
    public byte[][] cellCodes;
    public int cursorX, cursorY;


    public Unit2[] units2;
    public Unit[] units;
    public Player2[] players2;
    public String[] texts,
    /**
     * 游戏提示
     */
    messages;
    public int[] cardTypes;


    public boolean finished;
    public int textColor;
    public boolean busy;
    public long startTime;
    public boolean needsRedraw;
    public int dialogId;
    public String pendingText;
    /**
     * This must stay declared before leftCommand, whose initializer reads it. -1 means no command,
     * and drawCommandBar skips it.
     */
    public int lastIndex = -1;
    /**
     * 左命令按钮的消息编号
     */
    public int leftCommand = lastIndex;
    /**
     * 右命令按钮的消息编号
     */
    public int rightCommand = hoverIndex;
    public boolean confirmed;
    public int levelIndex3,
    /**
     * 手牌数目
     */
    itemCount2;
    public int delayTicks;
    public int pixelX, pixelY;
    public short flags2, shortState;
    public boolean moving, dragging;
    /**
     * 视口单位阵列
     */
    public int[][] slotGrid;
    /**
     * 攻击画面循环计数
     */
    public int stepCount,
    /**
     * 移动拖尾位置
     */
    armyCounts[][];
    public boolean attackFlag;
    public int turn;
    /**
     * 攻击目标
     */
    public int targetIndex;
    public boolean cancelled;
    public int animFrame, attackPower, cursor, gold,
    /**
     * 循环计数
     */
    loopIndex, colIndex;
    public int blockingUnit, drawX, lastHit, actionFlag, panelY;
    public String cellLabel;
    public int[] messageText;
    public boolean hasCredits = false;
    public static int frame;

    public RecordStore recordStore;
    private int lastKey = -1;
    public byte[] actionCycle = {22, 1, 21, 21};
    public int timeMark = -2000;
    public boolean paused = false;
    public static short[] unitOrder;
    public static int[] pieceCounts;
    public static int animFrame3;


    public void drawTacticalBoard() {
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
            if (this.players2[turn].active) {
                for (int layout = 0; layout < pieceCounts[turn]; layout++) {
                    short index;
                    // Each active player owns a block of animFrame3 entries in unitOrder, picked
                    // by kIndex, which counts active players only. -128 marks an empty entry.
                    if ((index = unitOrder[layout + (animFrame3 * kIndex)]) != -128) {
                        // 视口跨过地图右边界时修正单位列坐标
                        actionFlag = 0;
                        // When the 8-column viewport runs past the right map edge, units with
                        // tileX below scrollX lie on the wrapped part and get mapWidth added. For
                        // example, mapWidth 40, scrollX 36 and tileX 2 give column 42 - 36 = 6.
                        if (this.scrollX + 8 >= this.mapWidth && this.units2[index].tileX < this.scrollX) {
                            actionFlag = this.mapWidth;
                        }
                        drawX = this.units2[index].tileX + actionFlag - this.scrollX;
                        if (this.units2[index].tileY >= this.scrollY && this.units2[index].tileY < this.scrollY + 7
                                && this.units2[index].tileX + actionFlag >= this.scrollX
                                && this.units2[index].tileX + actionFlag < this.lastHit) {
                            if (this.units2[index].visible && hasFlag(512, this.units2[index].tileX,
                                    this.units2[index].tileY)) {
                                // A later unit in the same cell overwrites an earlier one, so each
                                // slot shows one unit.
                                this.slotGrid[drawX][this.units2[index].tileY - this.scrollY] = index;
                            }
                        }
                    }
                }
                kIndex++;
            }
        }
        // The selected unit is placed last, so it is the one shown in its slot while selected.
        if (selectedIndex != -127 && fastMode == 1) {
            actionFlag = 0;
            if (this.scrollX + 8 >= this.mapWidth && this.units2[selectedIndex].tileX < this.scrollX) {
                actionFlag = this.mapWidth;
            }
            drawX = this.units2[selectedIndex].tileX + actionFlag - this.scrollX;
            if (this.units2[selectedIndex].tileY >= this.scrollY && this.units2[selectedIndex].tileY < this.scrollY + 7
                    && this.units2[selectedIndex].tileX + actionFlag >= this.scrollX
                    && this.units2[selectedIndex].tileX + actionFlag < this.lastHit) {
                if (this.units2[selectedIndex].visible && hasFlag(512, this.units2[selectedIndex].tileX,
                        this.units2[selectedIndex].tileY)) {
                    this.slotGrid[this.units2[selectedIndex].tileX + actionFlag
                            - this.scrollX][this.units2[selectedIndex].tileY - this.scrollY] = selectedIndex;
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 7; j++) {
                int idx;
                if ((idx = this.slotGrid[i][j]) != -127) {
                    drawX = 0 + (i * 16);
                    lastHit = 0 + (j * 16);
                    byte nation = this.players2[this.units2[idx].owner].nation;
                    drawClippedImage(this.vsIcon6, drawX + 1, lastHit + 8, nation * 15, 0, 14,
                            5);
                    // Unit sprites are 20 by 20 in 21-pixel cells, five per row, so type 7 comes
                    // from (42, 21).
                    drawClippedImage(this.cardSheet, drawX - 2, lastHit - 10,
                            this.units2[idx].type % 5 * 21,
                            this.units2[idx].type / 5 * 21, 20, 20);
                    drawUnitIcon(idx, drawX + 8, lastHit + 0);
                    // Flag 128 is set when a second unit enters a cell and cleared when only one
                    // is left, so this marker shows stacked cells.
                    if (hasFlag(128, this.units2[idx].tileX, this.units2[idx].tileY)) {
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
     * 在指定位置绘制单位的图标标记。
     *
     * @param unitIndex 单位数组中的索引，用于确定要绘制的单位
     * @param screenX   在屏幕上绘制单位的X坐标
     * @param screenY   在屏幕上绘制单位的Y坐标
     */
    public void drawUnitIcon(int unitIndex, int screenX, int screenY) {
        int iconIndex = -1;
        // Not ready gives icon 12 unless the order picks another icon below. Orders not listed
        // keep it.
        if (!this.units2[unitIndex].ready) {
            iconIndex = 12;
        }
        switch (this.units2[unitIndex].order) {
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
            drawClippedImage(portraitSheet, screenX - this.portraitRects[iconIndex][2] / 2,
                    screenY - this.portraitRects[iconIndex][3] / 2, this.portraitRects[iconIndex][0],
                    this.portraitRects[iconIndex][1], this.portraitRects[iconIndex][2],
                    this.portraitRects[iconIndex][3]);
        }
    }

    /**
     * 在场景中绘制光标
     * 光标可以是普通的框，也可以是带有标记的图像，根据光标类型和状态进行不同的绘制
     */
    public void drawCursor() {
        // 计算光标绘制的X坐标
        this.drawX = 0 + (wrapX(this.cursorX - this.scrollX) * 16);
        // 计算光标绘制的Y坐标
        this.lastHit = 0 + ((this.cursorY - this.scrollY) * 16);
        // fastMode -127 means nothing is selected, and 1 means a unit is selected.
        if (fastMode == -127) {
            // 未选中时，绘制一个白色的边框
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawRect(this.drawX, this.lastHit, 16, 16);
        } else {
            // 如果光标被取消，绘制一个特殊标记
            if (this.cancelled) {
                drawClippedImage(this.portraitSheet, 9 + this.drawX - this.portraitRects[16][2] / 2,
                        9 + this.lastHit - this.portraitRects[16][3] / 2,
                        this.portraitRects[16][0], this.portraitRects[16][1], this.portraitRects[16][2],
                        this.portraitRects[16][3]);
            } else if (fastMode == 1) {
                // 选中单位时，按单位所属玩家的颜色绘制标记
                drawClippedImage(this.vsIcon6, this.drawX + 5, (this.lastHit - 16) + 3,
                        this.players2[this.units2[selectedIndex].owner].nation * 7, 6, 6, 6);
            }
        }
    }

    /**
     * 绘制技能栏
     * 该方法负责在屏幕底部绘制技能栏，包括技能的图标和名称
     */
    public void drawSkillBar() {
        // lastHit raises every part of the bar by 11 pixels.
        this.lastHit = 11;
        this.graphics.setColor(32, 21, 1);
        this.graphics.fillRect(0, 107 - this.lastHit, 128, 21);
        // 如果选中单位的类型为9，则绘制特定的UI元素
        if (this.units2[selectedIndex].type == 9) {
            drawClippedImage(this.iconWood, 125 - this.cardUiRects[0][2], 110 - this.lastHit,
                    this.cardUiRects[0][0], this.cardUiRects[0][1], this.cardUiRects[0][2],
                    this.cardUiRects[0][3]);
        }
        this.graphics.setColor(152, 120, 70);
        // Five items per page, so the item index is loopIndex + 5 * pageIndex. The frame sheet has
        // seven icons per row, so code 9 is drawn from (32, 17).
        for (this.loopIndex = 0; this.loopIndex < this.itemsOnPage; this.loopIndex++) {
            // 使用getFrameCode方法获取当前页面上各个项的帧代码
            this.drawX = getFrameCode(this.units2[selectedIndex].type, this.loopIndex + (5 * this.pageIndex));
            // 绘制每个项的图标
            drawClippedImage(this.iconWood, 12 + (this.loopIndex * 18), 110 - this.lastHit, (this.drawX % 7) * 16,
                    (this.drawX / 7) * 17, 17, 17);
            if (this.itemCursor == this.loopIndex) {
                drawClippedImage(this.iconWood, 12 + (this.loopIndex * 18), 110 - this.lastHit,
                        this.cardUiRects[1][0], this.cardUiRects[1][1], this.cardUiRects[1][2],
                        this.cardUiRects[1][3]);
            }
            // keyMap maps the frame code to a 3 by 5 glyph in row 14 of bgImage.
            drawClippedImage(this.bgImage, 13 + (this.loopIndex * 18), 108 - this.lastHit, this.keyMap[this.drawX] * 5,
                    14, 3, 5);
        }
        this.cellLabel = this.texts[59 + getFrameCode(this.units2[selectedIndex].type,
                this.itemCursor + (this.pageIndex * 5))];
        // The label bubble uses one 12-pixel middle piece per started 12 pixels, with at least 2,
        // so a 30-pixel label needs 3.
        this.blockingUnit = Math.max(2, (this.font.stringWidth(this.cellLabel) / 12)
                + (this.font.stringWidth(this.cellLabel) % 12 > 0 ? 1 : 0));
        this.drawX = 0 + (this.itemCursor * 13) - (this.font.stringWidth(this.cellLabel) / 2);
        // 绘制选中项名称的气泡框
        drawClippedImage(this.iconWood, 26 + this.drawX, (110 - this.lastHit) - 19,
                this.cardUiRects[2][0], this.cardUiRects[2][1], this.cardUiRects[2][2],
                this.cardUiRects[2][3]);
        for (this.loopIndex = 0; this.loopIndex < this.blockingUnit; this.loopIndex++) {
            drawClippedImage(this.iconWood, 28 + this.drawX + (this.loopIndex * 12), (110 - this.lastHit) - 19,
                    this.cardUiRects[3][0], this.cardUiRects[3][1], this.cardUiRects[3][2],
                    this.cardUiRects[3][3]);
        }
        drawClippedImage(this.iconWood,
                28 + this.drawX + (this.blockingUnit * 12), (110 - this.lastHit) - 19,
                this.cardUiRects[4][0], this.cardUiRects[4][1], this.cardUiRects[4][2],
                this.cardUiRects[4][3]);
        drawClippedImage(this.iconWood, 19 + (this.itemCursor * 18), 110 - this.lastHit - 5,
                this.cardUiRects[5][0], this.cardUiRects[5][1], this.cardUiRects[5][2],
                this.cardUiRects[5][3]);
        this.textColor = 16777215;
        // The text is centred over the middle pieces of the bubble, since anchor 3 is horizontal
        // and vertical centre.
        drawText(this.cellLabel, 28 + this.drawX + ((this.blockingUnit * 12) / 2),
                (110 - this.lastHit) - 9, 3);
        // The label is cleared so the string is not held after drawing.
        this.cellLabel = null;
    }

    /**
     * 绘制顶部栏信息。
     * 包括当前金币数量、右侧标签以及选中单位的剩余行动力。
     */
    public void drawTopBar() {
        // 设置图形颜色并填充顶部区域，用于显示金币信息。
        this.graphics.setColor(0);
        this.graphics.fillRoundRect(-4, -5, 50, 13, 10, 15);

        // 根据金币数量绘制相应的图标。
        if (this.gold < 0) {
            drawClippedImage(this.bgImage, 4, 1, this.vsIconRects[0][0], this.vsIconRects[0][1],
                    this.vsIconRects[0][2], this.vsIconRects[0][3]);
        } else {
            drawClippedImage(this.bgImage, 4, 1, this.vsIconRects[1][0], this.vsIconRects[1][1],
                    this.vsIconRects[1][2], this.vsIconRects[1][3]);
        }

        // 显示金币数量。
        drawNumber(this.gold, 38, 1, 0);

        // 根据 languageIndex 绘制右侧标签。
        this.graphics.setColor(0);
        // Index 0 uses the label from bgImage. Other indices take the 6-pixel row (languageIndex -
        // 1) from vsIcon10, and 2 and 4 use a strip 33 pixels wider.
        if (this.languageIndex == 0) {
            this.graphics.fillRoundRect(78, -5, 55, 13, 10, 15);
            drawClippedImage(this.bgImage, 83, 1, this.vsIconRects[2][0], this.vsIconRects[2][1],
                    this.vsIconRects[2][2], this.vsIconRects[2][3]);
        } else if (this.languageIndex == 2 || this.languageIndex == 4) {
            // 取值为2或4时标签更宽
            this.graphics.fillRoundRect(48, -5, 85, 13, 10, 15);
            drawClippedImage(this.vsIcon10, 53, 1, this.vsIconRects[2][0],
                    (this.languageIndex - 1) * 6, this.vsIconRects[2][2] + 33, this.vsIconRects[2][3]);
        } else {
            this.graphics.fillRoundRect(78, -5, 55, 13, 10, 15);
            drawClippedImage(this.vsIcon10, 83, 1, this.vsIconRects[2][0],
                    (this.languageIndex - 1) * 6, this.vsIconRects[2][2], this.vsIconRects[2][3]);
        }

        // 如果有选中单位，则显示其剩余行动力。
        if (selectedIndex != -127) {
            // Move points are stored in thirds, so this rounds up: 7 shows as 3 and 6 as 2.
            int level = (this.units2[selectedIndex].movePoints / 3)
                    + (this.units2[selectedIndex].movePoints % 3 > 0 ? 1 : 0);
            drawNumber(level, 123, 1, 0);
        }

        // 设置文本颜色，并在未确认且当前屏幕为14时显示特定文本。
        this.textColor = 16777215;
        if (!this.confirmed && screenState == 14) {
            drawText(this.texts[94], 126 - charWidth, 126 - lineHeight, 24);
        }
    }

    /**
     * 绘制命令栏
     * 命令栏位于屏幕底部，用于显示左右两个指令按钮
     */
    public void drawCommandBar() {
        // 设置命令栏的颜色为橙红色
        this.graphics.setColor(16266264);
        // 在屏幕底部绘制命令栏的背景矩形
        this.graphics.fillRect(0, 128 - 12, 128, 12);
        // 设置文本颜色为白色
        this.textColor = 16777215;

        // 如果左侧指令按钮存在，则绘制其文本
        if (this.leftCommand != -1) {
            // Command numbers index texts from 79. Anchor 20 is left-top and 24 is right-top.
            drawText(this.texts[79 + this.leftCommand], 2 + 1, (128 - 12) + 1, 20);
        }

        // 如果右侧指令按钮存在，则绘制其文本
        if (this.rightCommand != -1) {
            drawText(this.texts[79 + this.rightCommand], 128 - 3, (128 - 12) + 1, 24);
        }
    }

    /**
     * 在游戏界面上绘制光标所在格的单位面板。
     */
    public void drawHandPanel() {
        // 收集光标所在格的单位
        this.itemCount2 = collectUnitsAt(this.cursorX, this.cursorY);
        // 光标处是据点时绘制其名称
        if (hasFlag(32, this.cursorX, this.cursorY)) {
            this.cellLabel = this.cardNames[this.units[selectedIndex].nameGroup][this.units[selectedIndex].nameIndex];
            // A number above 0 is shown one higher, so 1 appends "2".
            if (this.units[selectedIndex].number > 0) {
                this.cellLabel += this.units[selectedIndex].number + 1;
            }
            // 绘制名称背景
            this.graphics.setColor(58, 2, 9);
            this.graphics.fillRoundRect(22 + 3, 12 + 5, 6 + (10 * 6), 12 + 3, 7, 5);
            this.graphics.setColor(154, 116, 53);
            this.graphics.drawRoundRect(24, 16, 67, 16, 7, 5);
            this.textColor = 16777215;
            drawText(this.cellLabel, 58, 26, 3);
        }
        // 绘制面板的背景
        this.graphics.setColor(229, 201, 153);
        this.graphics.fillRoundRect(2 + 4, 30 + 2, 96 + 12, 42 + 6, 7, 5);
        this.graphics.setColor(154, 116, 53);
        this.graphics.drawRoundRect(2 + 3, (30 + 2) - 1, 96 + 12 + 1, 42 + 6 + 1, 7, 5);
        // 绘制每个单位，每行5个
        for (this.loopIndex = 0; this.loopIndex < this.itemCount2; this.loopIndex++) {
            // collectUnitsAt returns the count and leaves the units in handCards. At most 10 are
            // shown, five per row, so index 7 is drawn in row 1, column 2, at x 51, y 57.
            if (this.loopIndex < 5) {
                this.blockingUnit = 0;
            } else {
                this.blockingUnit = 1;
            }
            this.drawX = this.units2[this.handCards[this.loopIndex]].type;
            drawClippedImage(this.cardSheet, 9 + ((this.loopIndex - (this.blockingUnit * 5)) * 21),
                    36 + (this.blockingUnit * 21), (this.drawX % 5) * 21, (this.drawX / 5) * 21, 20, 20);
            // 绘制单位的状态图标
            drawUnitIcon(this.handCards[this.loopIndex], 17 + ((this.loopIndex - (this.blockingUnit * 5)) * 21),
                    ((30 + 3) + 13) + (this.blockingUnit * 21));
        }
        // 确定当前焦点所在行
        if (this.levelIndex3 < 5) {
            this.blockingUnit = 0;
        } else {
            this.blockingUnit = 1;
        }
        // 根据当前焦点绘制不同的边框
        this.graphics.setColor(16711680);
        // -127 puts the focus on the name box, which reuses the rectangle drawn above.
        if (this.levelIndex3 == -127) {
            this.graphics.drawRoundRect(24, 16, 67, 16, 7, 5);
        } else {
            this.graphics.drawRect(9 + ((this.levelIndex3 - (this.blockingUnit * 5)) * 21),
                    36 + (this.blockingUnit * 21), 21 - 1, 21 - 1);
        }

        this.cellLabel = null;
    }

    /**
     * 选择光标所在格的据点或单位。
     */
    public void selectUnitAt() {
        // A stronghold with owner 0 or below sets fastMode to 2 and opens dialog 27 instead of
        // being selected.
        if (hasFlag(32, cursorX, cursorY)) {
            // 光标处是据点
            selectedIndex = getCellCode(cursorX, cursorY);
            if (units[selectedIndex].owner <= 0) {
                fastMode = 2;
                showDialog(27);
                return;
            }
        } else {
            // 在己方单位中查找位于光标处的单位
            for (loopIndex = 0; loopIndex < pieceCounts[0]; loopIndex++) {
                // Only the first pieceCounts[0] entries of unitOrder are searched, which is the
                // first player's block.
                if (units2[unitOrder[loopIndex]].tileX == cursorX
                        && units2[unitOrder[loopIndex]].tileY == cursorY) {
                    // 单位正在执行命令时选中它并取消命令
                    if (units2[unitOrder[loopIndex]].order != 0
                            && units2[unitOrder[loopIndex]].ready) {
                        // A ready unit with an order is selected, and if it has move points left,
                        // its order is cancelled.
                        fastMode = 1;
                        selectedIndex = unitOrder[loopIndex];
                        if (finished) {
                            finished = false;
                            setCommands(4, 14);
                        }
                        blockingUnit = collectUnitsAt(units2[selectedIndex].tileX, units2[selectedIndex].tileY);
                        if (blockingUnit > 1) {
                            for (colIndex = 0; colIndex < blockingUnit; colIndex++) {
                                if (handCards[colIndex] != selectedIndex
                                        && units2[handCards[colIndex]].type == 9
                                        && units2[handCards[colIndex]].order != 0
                                        && units2[unitOrder[colIndex]].movePoints > 0) {
                                    units2[handCards[colIndex]].orderTimer <<= 1;
                                    units2[unitOrder[colIndex]].order = 0;
                                    units2[unitOrder[colIndex]].ready = true;
                                    return;
                                }
                            }
                        }
                        if (units2[unitOrder[loopIndex]].movePoints > 0) {
                            units2[unitOrder[loopIndex]].order = 0;
                            units2[unitOrder[loopIndex]].ready = true;
                        }
                        return;
                    } else {
                        if (units2[unitOrder[loopIndex]].ready) {
                            fastMode = 1;
                            selectedIndex = unitOrder[loopIndex];
                            return;
                        }
                        // A unit that is not ready only has its order cleared, and the search goes
                        // on.
                        units2[unitOrder[loopIndex]].order = 0;
                    }
                }
            }
        }
    }

    /**
     * 处理一个回合的结束。
     */
    public void finishTurn() {
        // The loop visits 150 entries of units2, so the array must hold at least that many.
        for (loopIndex = 0; loopIndex < 150; loopIndex++) {
            if (units2[loopIndex].alive) {
                // Orders 5, 6 and 12 do not count down. Every other order waits orderTimer turns,
                // then applyAction runs and the order is cleared.
                if (units2[loopIndex].order != 6 && units2[loopIndex].order != 12
                        && units2[loopIndex].order != 5) {
                    if (units2[loopIndex].orderTimer != 0) {
                        units2[loopIndex].orderTimer--;
                    } else {
                        applyAction(loopIndex);
                        units2[loopIndex].order = 0;
                    }
                }
                // Move points are kept in thirds, so a stat of 2 gives 6. drawTopBar shows them
                // rounded up to whole points.
                units2[loopIndex].movePoints = (short) this.unitStats[units2[loopIndex].type][2];
                units2[loopIndex].movePoints *= 3;
                units2[loopIndex].ready = true;
            }
        }
        finished = false;
        refreshSelection(true);
    }

    /**
     * 移动所选单位。
     * 此方法负责处理单位的移动逻辑，包括目标格的通行检测、交战处理以及移动后的状态更新。
     */
    public void moveSelectedUnit() {
        // 移动前所在格是否带有 8 / 16 标记
        boolean flag8Before = false;
        boolean flag16Before = false;
        // 移动结束后要显示的提示
        int msgKind = 0;
        int showUnitMsg = 0;
        int showCellMsg = 0;
        blockingUnit = 0;
        int tmpTarget = 0;
        int cellUnits = 0;
        cellLabel = "";
        String itemName = "";

        // 检查是否在移动
        if (!moving) {
            if (flags2 != 0) {
                flags2 = 0;
            }
            return;
        }

        if (attackFlag) {
            attackFlag = false;
            moving = false; // 重置移动标志
        }

        units2[selectedIndex].visible = false;

        // 保存当前单位信息
        delayTicks = units2[selectedIndex].type;
        short baseX = units2[selectedIndex].tileX;
        short baseY = units2[selectedIndex].tileY;
        short currentX = baseX;
        short currentY = baseY;

        // 根据方向标志位计算目标格坐标
        if ((flags2 & 8) != 0) {
            // Bit 8 moves left, 4 right, 2 up and 1 down. Left wins over right and up over down,
            // and one horizontal plus one vertical bit gives a diagonal step.
            currentX--;
        } else if ((flags2 & 4) != 0) {
            currentX++;
        }
        if ((flags2 & 2) != 0) {
            currentY--;
        } else if ((flags2 & 1) != 0) {
            currentY++;
        }

        // 地图横向循环
        currentX = (short) wrapX(currentX);

        // Columns wrap through wrapX above, but rows do not, so a row outside the map is passed on
        // unchanged.
        int terrainCode = getTileLevel(currentX, currentY);
        boolean finishFlag = false;

        // 不可通行的地形或已满的格子无法进入
        if (terrainCode == 16 || terrainCode == 3) {
            finishFlag = true;
            dialogId = 0;
        } else {
            // A cell takes at most 10 units, matching the two rows of five in the unit panel. The
            // limit is not checked during an engagement.
            if (!dragging && collectUnitsAt(currentX, currentY) >= 10) {
                finishFlag = true;
            }
            if (units2[selectedIndex].owner != 0 && this.cellCodes[currentX][currentY] != -128
                    && units[this.cellCodes[currentX][currentY]].owner == 0) {
                centerOn(currentX, currentY);
            }
        }

        // 无法进入目标格，结束移动
        if (finishFlag) {
            pixelX = 0;
            pixelY = 0;
            flags2 = 0;
            shortState = 0;
            units2[selectedIndex].visible = true;
            dragging = false;
            moving = false;
            if (units2[selectedIndex].owner > 0) {
                units2[selectedIndex].ready = false;
            } else {
                // A blocked player-0 unit on order 6 loses the order and all remaining move
                // points. Units of other owners are just marked not ready.
                if (units2[selectedIndex].order == 6) {
                    units2[selectedIndex].order = 0;
                    units2[selectedIndex].movePoints = 0;
                }
            }
            return;
        }

        // 更新单位的屏幕坐标
        this.pixelX = (units2[selectedIndex].tileX - this.scrollX) * 16;
        if (pixelX < 0) {
            this.pixelX = (units2[selectedIndex].tileX + (this.mapWidth - this.scrollX)) * 16;
        }
        this.pixelY = (units2[selectedIndex].tileY - this.scrollY) * 16;

        // 所在格带有 512 标记时播放移动/交战动画
        if (hasFlag(512, units2[selectedIndex].tileX,
                units2[selectedIndex].tileY)) {
            this.hasCredits = true;
            // 交战中：按帧抖动单位位置
            if (dragging && (units2[selectedIndex].owner == 0
                    || units2[targetIndex].owner == 0)) {
                // The sound and the 25 ms pause run once every four steps. The offset cycles from
                // 0 to 3 pixels to shake the unit.
                if (stepCount % 4 == 0) {
                    try {
                        Thread.sleep(25);
                    } catch (Exception e) {
                    }
                    playMusic(0, 1);
                }
                if ((flags2 & 8) != 0) {
                    this.pixelX -= stepCount % 4;
                } else if ((flags2 & 4) != 0) {
                    this.pixelX += stepCount % 4;
                }
                if ((flags2 & 2) != 0) {
                    this.pixelY -= stepCount % 4;
                } else if ((flags2 & 1) != 0) {
                    this.pixelY += stepCount % 4;
                }
            } else {
                // 记录己方单位移动的拖尾位置
                if (units2[selectedIndex].owner == 0 && moving) {
                    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                        this.armyCounts[loopIndex][0] = this.pixelX;
                        this.armyCounts[loopIndex][1] = this.pixelY;
                        if ((flags2 & 8) != 0) {
                            // Trail points lag the unit by 0, 6 and 12 pixels against the
                            // direction of travel.
                            this.armyCounts[loopIndex][0] -= Math.min(loopIndex * 6, 16);
                        } else if ((flags2 & 4) != 0) {
                            this.armyCounts[loopIndex][0] += Math.min(loopIndex * 6, 16);
                        }
                        if ((flags2 & 2) != 0) {
                            this.armyCounts[loopIndex][1] -= Math.min(loopIndex * 6, 16);
                        } else if ((flags2 & 1) != 0) {
                            this.armyCounts[loopIndex][1] += Math.min(loopIndex * 6, 16);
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
            // 直接移动一整格
            if ((flags2 & 8) != 0) {
                this.pixelX -= 16;
            } else if ((flags2 & 4) != 0) {
                this.pixelX += 16;
            }
            if ((flags2 & 2) != 0) {
                this.pixelY -= 16;
            } else if ((flags2 & 1) != 0) {
                this.pixelY += 16;
            }
            this.attackFlag = true;
        }

        // The origin cell flags are read before the tile changes because they decide the move cost
        // below.
        if (!dragging) {
            // 记录移动前所在格的标记
            flag8Before = hasFlag(8, units2[selectedIndex].tileX,
                    units2[selectedIndex].tileY);
            flag16Before = hasFlag(16, units2[selectedIndex].tileX,
                    units2[selectedIndex].tileY);
            // 更新单位和光标坐标
            units2[selectedIndex].tileX = currentX;
            units2[selectedIndex].tileY = currentY;
            cursorX = currentX;
            cursorY = currentY;
            // 更新原所在格的单位标记
            blockingUnit = collectUnitsAt(baseX, baseY);
            if (blockingUnit == 0) {
                clearFlag(64, baseX, baseY);
            }
            if (blockingUnit == 1) {
                clearFlag(128, baseX, baseY);
            }
            // 更新新所在格的单位标记
            if (hasFlag(64, units2[selectedIndex].tileX,
                    units2[selectedIndex].tileY)) {
                setFlag(128, units2[selectedIndex].tileX,
                        units2[selectedIndex].tileY);
            } else {
                setFlag(64, units2[selectedIndex].tileX,
                        units2[selectedIndex].tileY);
            }
            // 进入据点
            if (hasFlag(32, units2[selectedIndex].tileX,
                    units2[selectedIndex].tileY)) {
                blockingUnit = getCellCode(units2[selectedIndex].tileX,
                        units2[selectedIndex].tileY);
                tmpTarget = units[blockingUnit].owner;
                if (units2[selectedIndex].owner != tmpTarget) {
                    itemName = this.cardNames[this.units[blockingUnit].nameGroup][this.units[blockingUnit].nameIndex];
                    if (this.units[blockingUnit].number > 0) {
                        itemName += this.units[blockingUnit].number + 1;
                    }
                    // The moveUnit result picks the messages below. 0 with a player-0 mover shows
                    // messages[7], and 0 when the cell belonged to player 0 shows messages[22]. 1
                    // when it belonged to player 0 shows messages[25], and 2 with a player-0 mover
                    // shows messages[15].
                    cellUnits = moveUnit((short) units2[selectedIndex].owner,
                            blockingUnit);
                    if (cellUnits == 0) {
                        if (units2[selectedIndex].owner == 0) {
                            showUnitMsg = 1;
                        } else if (tmpTarget == 0) {
                            showCellMsg = 1;
                            this.cellLabel = playerNames[players2[units2[selectedIndex].owner].nation];
                        }
                    }
                    if (tmpTarget == 0 && cellUnits == 1) {
                        msgKind = 1;
                    } else if (units2[selectedIndex].owner == 0
                            && cellUnits == 2) {
                        msgKind = 2;
                    }
                }
            } else {
                // 拾取奖励
                if (hasFlag(2048, units2[selectedIndex].tileX,
                        units2[selectedIndex].tileY)) {
                    clearFlag(2048, (int) units2[selectedIndex].tileX, units2[selectedIndex].tileY);
                    addBonusScore();
                }
            }
        } else {
            // 交战动画播放16帧后结算
            stepCount++;
            // The engagement resolves after 16 frames. Until then the method returns early, so no
            // cost or selection change is applied.
            if (stepCount >= 16) {
                stepCount = 0;
                if (canWinAttack()) {
                    units2[selectedIndex].wonBattle = true; //胜利
                    removeUnit((int) targetIndex);
                    if (hasFlag(32, units2[targetIndex].tileX,
                            units2[targetIndex].tileY)) //目标位置是据点
                    {
                        blockingUnit = getCellCode(units2[targetIndex].tileX,
                                units2[targetIndex].tileY);
                        tmpTarget = units[blockingUnit].owner;
                        itemName = cardNames[units[blockingUnit].nameGroup][units[blockingUnit].nameIndex];
                        if (units[blockingUnit].number > 0) {
                            itemName += units[blockingUnit].number + 1;
                        }
                        cellUnits = moveUnit((short) units2[selectedIndex].owner,
                                blockingUnit);
                        if (tmpTarget == 0 && cellUnits == 1) {
                            msgKind = 1;
                        }
                    }
                } else {
                    units2[targetIndex].wonBattle = true; //败北
                    // The attacker goes back to its starting tile before it is removed.
                    units2[selectedIndex].tileX = baseX; //初始位置
                    units2[selectedIndex].tileY = baseY; //初始位置
                    removeUnit((int) selectedIndex);
                }
            } else {
                return;
            }
        }
        if (units2[selectedIndex].owner == 0) {
            revealArea(this.unitStats[this.units2[selectedIndex].type][4], this.units2[selectedIndex].tileX,
                    this.units2[selectedIndex].tileY);
            centerOn(this.units2[selectedIndex].tileX, this.units2[selectedIndex].tileY);
        }
        // 结束移动流程
        shortState = 0;
        flags2 = 0;
        units2[selectedIndex].visible = true;
        // 扣除行动力
        if (!flag8Before) {
            // Leaving a cell with flag 8 is free, and leaving one with flag 16 costs one third.
            // Otherwise the destination terrain cost is charged in thirds and the result is
            // floored at 0, so a cost of 2 takes 6 thirds from 4 and leaves 0.
            blockingUnit = getTileLevel(units2[selectedIndex].tileX,
                    units2[selectedIndex].tileY);
            if (flag16Before) {
                units2[selectedIndex].movePoints -= 1;
            } else {
                units2[selectedIndex].movePoints -= this.cardStats[blockingUnit][3] * 3;
            }
            if (units2[selectedIndex].movePoints < 0) {
                units2[selectedIndex].movePoints = 0;
            }
        }
        // 判断是否到达命令的目的地
        boolean specialFlag4 = false;
        // Order 6 ends when the unit stands on destX, destY. The unit then stays selected with its
        // order cleared.
        if (units2[selectedIndex].owner == 0 && units2[selectedIndex].order == 6
                && units2[selectedIndex].tileX == units2[selectedIndex].destX
                && units2[selectedIndex].tileY == units2[selectedIndex].destY) {
            specialFlag4 = true;
        }
        attackFlag = true;
        dragging = false;
        if (moving) {
            // 停止移动
            moving = false;
            repaint();
        }
        // 到达目标
        if (specialFlag4) {
            units2[selectedIndex].orderTarget = -128;
            units2[selectedIndex].order = 0;
            units2[selectedIndex].ready = true;
            fastMode = 1;
        }
        // 行动力耗尽
        if (units2[selectedIndex].movePoints == 0) {
            units2[selectedIndex].ready = false;
            if (units2[selectedIndex].owner == 0) {
                // The 500 ms pause follows the repaint of the last step. Screens 33 and 34 skip
                // refreshSelection.
                this.turn++;
                repaint();
                if (units2[selectedIndex].owner == 0 || hasFlag(512, units2[selectedIndex].tileX, units2[selectedIndex].tileY)) {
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
                fastMode = -127;
            }
        }

        // 显示提示文本
        if (showUnitMsg != 0) {
            this.dialogType = screenState;
            this.pendingText = formatPlaceholder(messages[7], itemName);
            openMenu(0);
        }
        if (showCellMsg != 0) {
            this.dialogType = screenState;
            this.pendingText = formatPlaceholder(messages[22], this.cellLabel);
            this.pendingText = formatPlaceholder(this.pendingText, itemName);
            openMenu(1);
        }
        if (msgKind > 0) {
            this.dialogType = screenState;
            if (msgKind == 1) {
                this.pendingText = formatPlaceholder(messages[25], itemName);
                openMenu(1);
            } else {
                if (screenState != 36) {
                    this.pendingText = messages[15];
                    openMenu(1);
                }
            }
        }
        itemName = null;
    }

    /**
     * 渲染当前选中的单位。
     */
    public void drawSelectedUnit() {
        // 取出并清除一个拖尾位置
        if (!dragging) {
            // The first loop reads the earliest non-zero trail point and the second clears that
            // same point, so each frame advances one step. A point at exactly (0, 0) counts as
            // empty.
            for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                if (this.armyCounts[loopIndex][0] != 0 || this.armyCounts[loopIndex][1] != 0) {
                    pixelX = this.armyCounts[loopIndex][0];
                    pixelY = this.armyCounts[loopIndex][1];
                    break;
                }
            }
            for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                if (this.armyCounts[loopIndex][0] != 0 || this.armyCounts[loopIndex][1] != 0) {
                    this.armyCounts[loopIndex][0] = 0;
                    this.armyCounts[loopIndex][1] = 0;
                    break;
                }
            }
            // loopIndex is 2 only when the second loop broke on the last trail slot, so attackFlag
            // is set once, as the final trail point is used.
            if (loopIndex == 2) {
                attackFlag = true;
            }
        }

        // 绘制单位的国籍图标
        drawClippedImage(this.vsIcon6, pixelX + 1, pixelY + 6,
                this.players2[this.units2[selectedIndex].owner].nation * 15, 0, 14, 5);
        // 绘制单位本身
        drawClippedImage(this.cardSheet, pixelX - 2, pixelY - 10, delayTicks % 5 * 21, (delayTicks / 5) * 21, 20,
                20);

        // 交战时绘制单位的位置标记
        if (dragging) {
            this.drawX = (units2[selectedIndex].tileX - this.scrollX) * 16 + 9;
            this.lastHit = (units2[selectedIndex].tileY - this.scrollY) * 16 + 0;
            // 根据单位的方向标志位，调整标记的位置
            if ((flags2 & 8) != 0) {
                drawX -= 8;
            } else if ((flags2 & 4) != 0) {
                drawX += 8;
            }
            if ((flags2 & 2) != 0) {
                lastHit -= 4;
            } else if ((flags2 & 1) != 0) {
                lastHit += 9;
            }
            // Frames 0, 0, 1, 1 repeat over animFrame2, so the marker switches every two frames.
            this.graphics.drawImage(this.cursorFrames[(animFrame2 % 4 > 1 ? 1 : 0)], this.drawX,
                    this.lastHit, 3);
        }
    }

}
