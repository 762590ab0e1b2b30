import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable{
        public Graphics graphics;
        public Font font;
        public static int         lineHeight;
        public static int         rowHeight;
        public static int         baseOffset;
        public Image               arrowImage;
        public Image[]      images;
        public int languageIndex = 0;
        public boolean            ready;
        public int               mapHeight;
        public int                  scrollX = 0;
        public int                  scrollY = 0;
        public int              screenState;
        public int              dialogType;
        public int             actionType;
        public int             levelIndex;
        public int          playerCount;
        public int       menuIndex2;
        public int             menuPage;
        public int             pageIndex2;
        public int             pageCount2;
        public int             selectedRow;
        public int           panelMode;
        public int            dialogMode;
        public int         menuCursor;
        public int          cursorIndex;
        public int         queueIndex;
        public int[][]      valueGrid;
        public byte[][]     unitStats;
        public boolean[]    researched;
        public String[]     buttonLabels;
        public String[]     labels;
        public String[]     playerNames;
        public String[][]   cardNames;
        public byte[][]     cardStats;
        public byte[]       headerData;
        public byte[][]     edgeData;
        public byte[][]     colorCodes;
        public byte[][]     flagCodes;
        public byte[][]     ammoBonuses;
        public byte[][]     costTable;
        public byte[][]     extraRules;
        public String[]     labels2;
        public byte[][]     cardRules;
        public String[]     extraLabels;
        public byte[][]     itemRules;
        public byte[][]     achievementTable;
        public byte[][]     bonusTable;
        public int          status;
        public String[]     dialogText;
        public byte[][]     triggerRules;
        public boolean[][]  flagged;
        public byte[][]     buildable;
        public byte[][]     actionTable;
        public byte[][]     extraTable;
        public Unit2[]          units2;
        public Unit[]           units;
        public Player2[]          players2;
        public String[]             texts;
        public String[]             messages;
        public String[]             hintText;
        public int[]               diplomacyStatus;
        public int                textColor;
        public boolean            loaded;
        public boolean            busy;
        public long                startTime;
        public boolean            needsRedraw;
        public byte[]            buffer;
        public int                boxWidth;
        public byte[]               optionIds;
        public int             optionCount;
        public int[][]          counters;
        public int[]           unitCounts;
        public int[][]        cityIds;
        public int                dialogId;
        public String               savedText;
        public String               pendingText;
        public int                  currentIndex = -1;
        public int                  previousIndex = -1;
        public int                  tick;
        public short                selectedValue;
        public int                  lastIndex;
        public int[]                barLabelIds;
        public int                  column;
        public int                  amount;
        public byte[]               actionCounts;
        public int[][]              availableIds;
        public int             cursorPos;
        public int             gold;
        public int[]           candidateCounts;
        public int[]           lastChoice;
        public int[]           extraCounts;
        public boolean            dirty;
        public byte[][]     paths;
        public byte[]       data;
        public int          i;
        public int          colIndex;
        public int          blockingUnit;
        public int          drawX;
        public int          lastHit;
        public int          adjacentCount;
        public int          charPos;
        public int          playerHealthBar;
        public String               segments;
        public InputStream          is;
        public DataInputStream      dis;
        public int[]               flags;
        public boolean            confirmFlag;
        public static int          frame;
        public int                  menuItemCount;
        public RecordStore          rs;
        private int                 lastSelection = -1;
        public byte[]               sequence = {22, 1, 21, 21};
        public int                  keyCode = -2000;
        public int                  cameraY = -2000;
        public boolean              enabled = true;
        public static int           globalState;

    /**
     * Each of the 43 entries not yet held by idx becomes available when both of its prerequisites
     * are held. Returns how many were found.
     */
    public int collectAvailable(int idx) {
        int rc = 0;
        for(int i = 0; i < 43; i++) {
            if(!hasFlag(idx, i, false)) {
                if(hasFlag(idx, triggerRules[i][0], false) && hasFlag(idx, triggerRules[i][1], false)) {
                    flagged[0][i] = true;
                    availableIds[0][rc++] = i;
                }
            }            
        }
        return rc;
    }

    /**
     * Draws the header lines from savedText and a scrolling list of dialogText entries picked by
     * availableIds[0], with cursorPos highlighted. It overwrites the shared fields i, charPos,
     * drawX, blockingUnit, lastHit, colIndex and adjacentCount.
     */
    public void drawChoiceList() {
        charPos = -1;
        adjacentCount = 0;
        
        drawFrame(128, 128);
        
        
        textColor = 0xFFFFFF;
        blockingUnit = 20;
        drawX = 8;
        if(dialogId == 1) {
            blockingUnit = 3;
            drawX = 64;
        }
        // header lines are '&'-terminated segments of savedText
        for(i = 0; i < dialogId; i++) {
            // The start index is evaluated before charPos is reassigned in the second argument, so
            // each call takes the text between the previous '&' and the next one. A segment
            // without a closing '&' makes indexOf return -1, and substring then throws.
            segments = savedText.substring(charPos + 1, charPos = savedText.indexOf("&", charPos + 1));
            drawText(segments, drawX, 8 + i * (lineHeight + 2), blockingUnit);
        }

        segments = null;

        // i still holds dialogId from the header loop, so entries start below the last header
        // line.
        blockingUnit = i + 0;
        blockingUnit = 8 + blockingUnit * (lineHeight + 2);
        // This is how many entry rows fit, minus the header lines. A lineHeight of 12 gives (128 -
        // 20) / 14 = 7 rows, or 5 after two headers.
        lastHit = (128 - 20) / (lineHeight + 2);
        lastHit -= i + 0;

        colIndex = menuItemCount;
        // The width is measured once per list and cached as the box's left edge. A widest entry of
        // 40 pixels gives 64 - 20 = 44, and the highlight panel then spans (64 - 44) * 2 + 10 = 50
        // pixels from x 39.
        if(boxWidth < 0) {
            boxWidth = font.stringWidth(dialogText[availableIds[0][0]]);
            for(i = 1; i < colIndex; i++) {
                drawX = font.stringWidth(dialogText[availableIds[0][i]]);
                if(drawX > boxWidth) {
                    boxWidth = drawX;
                }
            }
            boxWidth = 64 - boxWidth / 2;
        }
        // Scroll just far enough that the cursor sits on the last visible row: with lastHit 5 and
        // cursorPos 6, entries 2..6 are shown.
        if(cursorPos >= lastHit) {
         adjacentCount = cursorPos + 1 - lastHit;
        }

        for(i = adjacentCount; i < adjacentCount + lastHit; i++) {
            if(i >= colIndex) break;

            // The cursor row is drawn after the highlight panel so its text stays on top.
            if(i != cursorPos) {
                drawText(dialogText[availableIds[0][i]], 64, blockingUnit + (i - adjacentCount) * (lineHeight + 2), 16 | 1);//alignCenter | alignTop
            }
        }

        drawPanel(boxWidth - 5, blockingUnit - 2 + (cursorPos - adjacentCount) * (lineHeight + 2), (64 - boxWidth << 1) + 10);
        
        
        drawText(dialogText[availableIds[0][cursorPos]], 64, blockingUnit + (cursorPos - adjacentCount) * (lineHeight + 2), 16 | 1);//alignCenter | alignTop

        if(colIndex > lastHit) {
            // The pre-decrement turns colIndex into the last item index, so cursorPos / colIndex
            // is 1 only on the last item. The source row is then 0, otherwise 9.
            drawClippedImage(arrowImage, 57, 105, 37, 9 - 9 * (cursorPos / --colIndex), 13, 8);
        }
    }
                public void handleKeyInput2() {
		if (menuPage == 7) {
			if (keyCode == 1) {
				// Adding count - 1 steps back one with wrap-around and keeps the operand
				// non-negative for %.
				menuIndex2 = (menuIndex2 + (7 - 1)) % 7;
			} else if (keyCode == 6) {
				menuIndex2 = (menuIndex2 + 1) % 7;
			}
			if (keyCode == 8 || keyCode == 42) {//Move selection to menu page
				// Setting -1 makes drawChoiceList measure the entries again and recenter the
				// highlight box.
				boxWidth = -1;
				menuPage = menuIndex2;
				panelMode = 5;
				dialogMode = -1;
				if (menuPage == 1) {
					dialogType = screenState;
					actionType = 7;
					confirmFlag = true;
					if (dirty) {
						pendingText = messages[19];
						openMenu(1);
					} else {
						pendingText = messages[2];
						openMenu(0);
					}
					dialogId += 3;
				}
				if (menuPage == 0) {
					setCommands(4, 0);
					switchMode(14);
				}
				if (menuPage == 4) {
					switchMode(20);
				}
				if (menuPage == 5) {
					switchMode(21);
				}
				if (menuPage == 6) {
					dialogType = screenState;
					actionType = 7;
					confirmFlag = true;
					pendingText = messages[21];
					openMenu(1);
					dialogId += 3;
					lastIndex = 1;
				}
			} else if (keyCode == 35) {
				showScreen(14, this);
			}
		} else {
			switch (menuPage) {
			case 2:
				switch (dialogMode) {
				case -1:
					if (keyCode == 1) {
						menuCursor = (menuCursor + (2 - 1)) % (2);
					} else if (keyCode == 6) {
						menuCursor = (menuCursor + 1) % (2);
					} else if (keyCode == 8 || keyCode == 42) {
						dialogMode = menuCursor;
						cursorIndex = 0;
						if (dialogMode == 1) {
							optionCount = 1;
							// Option 1 is always offered, and each held flag among optionIds[2..4]
							// adds one. So optionCount ranges from 1 to 4, and the cursor modulo
							// never divides by zero.
							for (i = 2; i < 5; i++) {
								if (hasFlag(0, optionIds[i], false)) {
									optionCount++;
								}
							}
						}
					} else if (keyCode == 35) {
						showScreen(14, this);
					}
					break;
				case 0:
					if (keyCode == 8) {
						// Confirm is turned into key 5, so the chain below treats it as the
						// increment key.
						keyCode = 5;
					} else if (keyCode == 35) {
						showScreen(14, this);
					}
					if (keyCode == 1) {
						cursorIndex = (cursorIndex + (2 - 1)) % (2);
					} else if (keyCode == 6) {
						cursorIndex = (cursorIndex + 1) % (2);
					} else if (keyCode == 2) {
						switch (cursorIndex) {
						case 0:
							// Points only move between a stat and the free pool and never go below
							// zero, so firstPoints + secondPoints + freePoints stays constant.
							if (players2[0].firstPoints > 0) {
								players2[0].firstPoints--;
								players2[0].freePoints++;
							}
							break;
						case 1:
							if (players2[0].secondPoints > 0) {
								players2[0].secondPoints--;
								players2[0].freePoints++;
							}
							break;
						}
						needsRedraw = true;
					} else if (keyCode == 5) {
						if (players2[0].freePoints > 0) {
							switch (cursorIndex) {
							case 0:
								players2[0].firstPoints++;
								players2[0].freePoints--;
								break;
							case 1:
								players2[0].secondPoints++;
								players2[0].freePoints--;
								break;
							}
							needsRedraw = true;
						}
					}
					break;
				case 1:
					if (keyCode == 1) {
						cursorIndex = (cursorIndex + optionCount - 1) % optionCount;
					} else if (keyCode == 6) {
						cursorIndex = (cursorIndex + 1) % optionCount;
					} else if (keyCode == 8 || keyCode == 42) {
						players2[0].activeOption = 0;
						// With no unit, or if the ability check fails, the change waits 5 turns
						// and a message is shown. Otherwise delay is 0 and advanceTurn applies
						// pendingOption on its next pass.
						if (unitCounts[0] <= 0 || !checkUnitAbility(cityIds[0][0], 6, false)) {
							players2[0].delay = 5;
							dialogType = screenState;
							actionType = 2;
							pendingText = messages[6];
							openMenu(0);
						} else {							
							players2[0].delay = 0;
							dialogMode = -1;
						}
						// Map the visible cursor back to an option id. Cursor 0 is option 1, and
						// cursor k is the k-th of options 2..4 whose flag is held. With only 2 and
						// 4 held, cursor 2 gives i = 4.
						blockingUnit = 0;
						i = 1;
						if (cursorIndex > 0) {
							for (i = 2; i < 5; i++) {
								if (hasFlag(0, optionIds[i], false)) {
									blockingUnit++;
								}
								if (blockingUnit == cursorIndex) {
									break;
								}
							}
						}
						players2[0].pendingOption = (byte)i;
					} else if (keyCode == 35) {
						showScreen(14, this);
					}
					break;
				}
				break;
			case 3:
				if (panelMode == 5) {
					if (keyCode == 1) {
						selectedRow = (selectedRow + 5 - 1) % 5;
					} else if (keyCode == 6) {
						selectedRow = (selectedRow + 1) % 5;
					} else if (keyCode == 8 || keyCode == 42) {
						panelMode = selectedRow;
						pageIndex2 = 0;
						boxWidth = -1;
						if (panelMode == 0|| panelMode == 2 || panelMode == 3) {
							playerHealthBar = 0;
							playerHealthBar += 22;
							// This is the number of rows that fit below the 22-pixel header, plus
							// one; modes 2 and 3 show one and two fewer. For example, 11 units at
							// 4 rows per page gives 2 + 1 = 3 pages. Math.max keeps at least one
							// page, so the paging modulo never divides by zero.
							blockingUnit = 1 + (101 - playerHealthBar - baseOffset) / rowHeight;
							if (panelMode == 2) blockingUnit--;
							if (panelMode == 3) blockingUnit -= 2;
							pageCount2 = Math.max(1, unitCounts[0] / blockingUnit + (unitCounts[0] % blockingUnit > 0 ? 1 : 0));
						} else if (panelMode == 1) {
							// Column 1 is recounted from scratch, and only units with state 0 and
							// kind 0 add to their type's count. Column 0 is left as it is.
							for (int idx = 0; idx < 10; idx++) {
								counters[idx][1] = 0;
							}
							for (int idx = 0; idx < unitCounts[0]; idx++) {
								lastHit = cityIds[0][idx];
								if (units[lastHit].state == 0 && units[lastHit].kind == 0) {
									counters[units[lastHit].typeIndex][1]++;
								}
							}
							blockingUnit = 0;
							for (colIndex = 0; colIndex < 10; colIndex++) {
								// A type gets a row if either column is non-zero, with five rows
								// per page.
								if (counters[colIndex][0] > 0|| counters[colIndex][1] > 0) {
									blockingUnit++;
								}
							}
							pageCount2 = Math.max(1, blockingUnit / 5 + (blockingUnit % 5 > 0 ? 1 : 0));//ceiling
						}
						setCommands(-1, 9);
					} else if (keyCode == 35) {
						showScreen(14, this);
					}
				} else {
					if (panelMode != 4) {
						if (keyCode == 1) {
							pageIndex2 = (pageIndex2 + pageCount2 - 1) % pageCount2;
						} else if (keyCode == 6) {
							pageIndex2 = (pageIndex2 + 1) % pageCount2;
						}
					}
					if (keyCode == 8 || keyCode == 42) {
						boxWidth = -1;
						showScreen(9, this);
						setCommands(11, 14);
					} else if (keyCode == 35) {
						showScreen(9, this);
					}
				}
				break;
			}
		}
		// Only these keys force a redraw here; the point changes set needsRedraw themselves.
		if (keyCode == 1 || keyCode == 6 || keyCode == 8 || keyCode == 42 || keyCode == 35) {
			needsRedraw = true;
		}
	}
                public void handleScrollKeys() {
    // Vertical scroll is clamped so scrollY + 7 stays within mapHeight, while horizontal scroll
    // goes through wrapX, so the map wraps sideways only.
    switch (cameraY) {
        case 1:
            scrollY -= 4;
            if (scrollY < 0) {
                scrollY = 0;
            }
            break;
        // No break: after clamping scrollY, this case falls into case 2 and also scrolls left.
        case 49:
            scrollY -= 4;
            if (scrollY < 0) {
                scrollY = 0;
            }
        case 2:
            scrollX = wrapX(scrollX - 4);
            break;
        // Falls into case 5, so this key scrolls up and right.
        case 51:
            scrollY -= 4;
            if (scrollY < 0) {
                scrollY = 0;
            }
        case 5:
            scrollX = wrapX(scrollX + 4);
            break;
        // Falls into case 6, so this key scrolls left and then down.
        case 55:
            scrollX = wrapX(scrollX - 4);
        case 6:
            scrollY += 4;
            if (scrollY + 7 > mapHeight) {
                scrollY = mapHeight - 7;
            }
            break;
        case 8:
        case 35:
        case 48:
            showScreen(9, this);
            break;
        case 57:
            scrollX = wrapX(scrollX + 4);
            scrollY += 4;
            if (scrollY + 7 > mapHeight) {
                scrollY = mapHeight - 7;
            }
            break;
        default:
            break;
    }
}

public void handleSelectKey() {
    switch (keyCode) {
        case 1:
            // menuItemCount must be positive, or the modulo throws.
            cursorPos = (cursorPos + menuItemCount - 1) % menuItemCount;
            needsRedraw = true;
            return;
        case 6:
            cursorPos = (cursorPos + 1) % menuItemCount;
            needsRedraw = true;
            return;
        case 8:
        case 42:
            barLabelIds[0] = availableIds[0][cursorPos];
            switchMode(14);
            clearSelection();
            if (queueIndex == 30) {
                refreshSelection(true);
            }
            break;
        default:
            break;
    }
}

public void advanceTurn() {
    // the step shrinks as the counter approaches its limit
    blockingUnit = 1;
    // From 0 it takes 50 turns to reach 1000, 50 more to reach 1500, 50 to reach 1750 and 50 to
    // reach 1850, then it grows by one per turn.
    if (gold < 1000) {
        blockingUnit = 20;
    } else if (gold < 1500) {
        blockingUnit = 10;
    } else if (gold < 1750) {
        blockingUnit = 5;
    } else if (gold < 1850) {
        blockingUnit = 2;
    }
    gold += blockingUnit;
    for (i = 0; i < playerCount; i++) {
        if (players2[i].activeOption == 0) {
            if (players2[i].delay > 0) {
                players2[i].delay--;
            } else {
                // Once the delay has run out, the pending option becomes active and the slot is
                // reset to -127. Only the first player's change goes through pushHistory.
                players2[i].activeOption = players2[i].pendingOption;
                players2[i].pendingOption = -127;
                if (i == 0) {
                    pushHistory(cityIds[0][0], 51);
                }
            }
        }
    }
}
                public int triangularNumber(int n) {
    // n = 4 gives 10.
    return (n * (n + 1)) / 2;
}
                              public int computeUnitCost(int idx) {
    short level = units[idx].level;
    if (units[idx].kind == 0) {
        // Level 0 costs 10 and level 2 costs 30.
        return (level + 1) * 10;
    } else {
        return (level + 1) * bonusTable[levelIndex][3];
    }
}
                                 /**
                                  * Counts members (slots of -127 are empty) whose type has a
                                  * non-zero column 0 and that stand on a different tile from the
                                  * unit.
                                  */
                                 public int countNearbyEnemies(int idx) {
    int rc = 0;
    short x = units[idx].posX; 
    short y = units[idx].posY;
    for(int ii = 0; ii < 10; ii++) {
        if(units[idx].members[ii] != -127) {
            if(unitStats[units2[units[idx].members[ii]].typeIndex][0] > 0) {
                if(units2[units[idx].members[ii]].posX != x || units2[units[idx].members[ii]].posY != y) {
                    rc++;
                }                
            }
        }
    }
    return rc;
}

public void clearActionCounts() {
    for (i = 0; i < playerCount; i++) {
        actionCounts[i] = 0;
    }
}
                public void incrementActionCount(int idx) {
    // Capped at 126 so the byte never wraps negative.
    if (actionCounts[idx] < 126) {
        actionCounts[idx]++;
    }
}
                                public int computeScore(int idx) {
    // The score is doubled while gold is non-negative. Player 0 uses bonus column 6 and the others
    // use column 5.
    return (gold < 0 ? 1 : 2) * bonusTable[levelIndex][idx == 0 ? 6 : 5] * actionCounts[idx];
}
                                         /**
                                          * A type qualifies when its column-6 flag is held and
                                          * either column 5 is 42 or its column-5 flag is not held.
                                          * Unused slots are filled with -128.
                                          */
                                         public void collectCandidateA(int idx) {
    int i = 0;
    for(int ii = 0; ii < 10; ii++) {
        if(hasFlag(idx, unitStats[ii][6], false) &&
            (unitStats[ii][5] == 42 ||
                !hasFlag(idx, unitStats[ii][5], false))) {
            buildable[idx][i] = (byte)ii;
            i++;
        }
    }

    for(int ii = i; ii < 10; ii++) {
        buildable[idx][ii] = -128;
    }
    candidateCounts[idx] = i;
}

/**
 * Lists the 13 card ids that are held and not yet used by unit excl (all of them when excl < 0),
 * then the held researched item ids, then a -127 end marker. lastChoice counts the first part and
 * extraCounts counts the rest including the marker, so a row needs room for 28 entries.
 */
public void buildTypeList(int idx, int excl) {
    int slot = 0;
    for(int i = 0; i < 13; i++) {
        if(excl < 0 || units[excl].usedOptions[i] == false) {
            if(hasFlag(idx, cardRules[i][0], false)) {
                actionTable[idx][slot] = (byte)i;
                slot++;
            }
        }
    }
    lastChoice[idx] = slot;
    for(int i = 0; i < 14; i++) {
        if(researched[i] == true)
            if(hasFlag(idx, itemRules[i][0], false))
                {
                    actionTable[idx][slot] = (byte)i;
                    slot++;
                }
    }
        
    actionTable[idx][slot] = -127;
    slot++;
    extraCounts[idx] = slot - lastChoice[idx];
}

public void loadGameData() {
    charPos = 0;//offset
    // 1129 is exactly the sum of every block copied below (65 + 10 + 12 + 16 + 24 + 70 + 120 + 180
    // + 100 + 60 + 100 + 39 + 28 + 50 + 129 + 126), so the copies must stay in file order.
    byte[] dataBuffer = new byte[1129];
    try {
        is = this.getClass().getResourceAsStream("/Civ_Data");
        dis = new DataInputStream(is);
        dis.read(dataBuffer);
        is.close();
        dis = null;
        is = null;

        
        System.arraycopy(dataBuffer, charPos, headerData, 0, 65);
        charPos += 65;

        for (i = 0; i < 5; i++) {
            System.arraycopy(dataBuffer, charPos, achievementTable[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 6; i++) {
            System.arraycopy(dataBuffer, charPos, colorCodes[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 8; i++) {
            System.arraycopy(dataBuffer, charPos, flagCodes[i], 0, 2);
            charPos += 2;
        }

        System.arraycopy(dataBuffer, charPos, buffer, 0, 24);
        charPos += 24;
  
        for (i = 0; i < 10; i++) {
            System.arraycopy(dataBuffer, charPos, unitStats[i], 0, 7);
            charPos += 7;
        }

        for (i = 0; i < 24; i++) {
            System.arraycopy(dataBuffer, charPos, cardStats[i], 0, 5);
            charPos += 5;
        }

        for (i = 0; i < 45; i++) {
            System.arraycopy(dataBuffer, charPos, edgeData[i], 0, 4);
            charPos += 4;
        }

        for (i = 0; i < 50; i++) {
            System.arraycopy(dataBuffer, charPos, ammoBonuses[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 30; i++) {
            System.arraycopy(dataBuffer, charPos, costTable[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 50; i++) {
            System.arraycopy(dataBuffer, charPos, extraRules[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 13; i++) {
            System.arraycopy(dataBuffer, charPos, cardRules[i], 0, 3);
            charPos += 3;
        }

        for (i = 0; i < 14; i++) {
            System.arraycopy(dataBuffer, charPos, itemRules[i], 0, 2);
            charPos += 2;
        }

        for (i = 0; i < 5; i++) {
            System.arraycopy(dataBuffer, charPos, bonusTable[i], 0, 10);
            charPos += 10;
        }

        for (i = 0; i < 43; i++) {
            System.arraycopy(dataBuffer, charPos, triggerRules[i], 0, 3);
            charPos += 3;
        }

        for (i = 0; i < 3; i++) {
            System.arraycopy(dataBuffer, charPos, paths[i], 0, 42);
            // Rows 3..5 receive the same bytes as rows 0..2.
            System.arraycopy(dataBuffer, charPos, paths[i + 3], 0, 42);
            charPos += 42;
        }
    } catch (Exception e) {
    }

}
           
             public void loadStringTable() {
    // each line holds '&'-terminated entries; charPos is the line, pos the position within it
    String[] buf = new String[12];
    try {
        is = this.getClass().getResourceAsStream(resourcePaths[languageIndex][0]);
        dis = new DataInputStream(is);
        for (i = 0; i < 12; i++) {
            buf[i] = dis.readUTF();
        }
        is.close();
        dis = null;
        is = null;
        charPos = 0;        
        for (i = 0; i < 5; i++) {
            int pos = -1;
            for (colIndex = 0; colIndex < 10; colIndex++) {
                // Same left-to-right trick as the header parser: pos still holds the previous
                // delimiter when pos + 1 is taken, then moves to the next '&'. A line with fewer
                // '&' than entries throws, and the catch leaves the remaining tables unset.
                cardNames[i][colIndex] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
            }
            charPos++;
        }
        int pos = -1;
        for (i = 0; i < 10; i++) {
            buttonLabels[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 5; i++) {
            labels[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 5; i++) {
            playerNames[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 13; i++) {
            labels2[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 14; i++) {
            extraLabels[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 21; i++) {
            dialogText[i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
        pos = -1;
        for (i = 0; i < 21; i++) {
            dialogText[21 + i] = buf[charPos].substring(pos + 1, pos = buf[charPos].indexOf("&", pos + 1));
        }
        charPos++;
    } catch (Exception e) {
    }
}

public 
void loadTextResources() {
    try {
        is = this.getClass().getResourceAsStream(resourcePaths[languageIndex][1]);
        dis = new DataInputStream(is);
        // Entry counts must match the resources exactly. A short file throws on readUTF, and the
        // later tables stay unread.
        for (i = 0; i < 107; i++) {
            texts[i] = dis.readUTF();
        }
        is.close();
        dis = null;
        is = null;

        is = this.getClass().getResourceAsStream(resourcePaths[languageIndex][2]);
        dis = new DataInputStream(is);
        for (i = 0; i < 41; i++) {
            messages[i] = dis.readUTF();
        }
        is.close();
        dis = null;
        is = null;

        is = this.getClass().getResourceAsStream(resourcePaths[languageIndex][3]);
        dis = new DataInputStream(is);
        for (i = 0; i < 44; i++) {
            hintText[i] = dis.readUTF();
        }
        is.close();
        dis = null;
        is = null;

    } catch (Exception e) {
    }

}
         /**
          * Draws the dx by dy region at (sx, sy) of img at screen position (x, y); a negative size
          * means the whole image width or height. Anchor 20 is TOP | LEFT, and the clip goes back
          * to the full 128 by 128 screen.
          */
         public void drawClippedImage(Image img, int x, int y, int sx, int sy, int dx, int dy) {      
		if (dx < 0) {
			dx = img.getWidth();
		}
		if (dy < 0) {
			dy = img.getHeight();
		}
		graphics.setClip(x, y, dx, dy);
		graphics.drawImage(img, x - sx, y - sy, 20);
		graphics.setClip(0, 0, 128, 128);
	}
public void fillBackground(int color) {
        graphics.setColor(color);
        graphics.fillRect(0,0,128, 128);
    }
    public int randomInt(int bound) {
        Random r = new Random(System.currentTimeMillis());
        // >>> 1 clears the sign bit, so the result lies in 0..bound - 1; bound must be positive.
        return (r.nextInt() >>> 1) % bound;
    }
               /**
                * Skips negative slots and excl, then counts active units whose type has a non-zero
                * column 0.
                */
               public int countUnitsExcluding(short[] list, int excl) {
		int number = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i] < 0) continue;
			if (list[i] == excl) continue;
			if (units2[list[i]].active && unitStats[units2[list[i]].typeIndex][0] != 0) {
				number++;
			}
		}
		return number;
	}

}
