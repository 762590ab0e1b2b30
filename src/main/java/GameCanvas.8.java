import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
	public Graphics graphics;
	public Font font;
	public static int fontHeight;
	public Image improvementIcons;
	public Image sprites;
	public Image unitIcons;
	public short[] tileUnits;
	public static int selectedCity;
	public boolean active;
	public int mapWidth;
	public int mapHeight;
	public int screen;
	public int turn;
	public int difficulty;
	public int playerCount;
	public int cityLimit;
	public int[] values;
	public int[][] grid;
	public String[] labels;
	public byte[][] terrainTable;
	public byte[][] terrainBonusTable;
	public byte[][] foodBonusTable;
	public byte[][] shieldBonusTable;
	public byte[][] tradeBonusTable;
	public String[] improvementNames;
	public byte[][] improvementData;
	public String[] wonderNames;
	public byte[][] milestoneTable;
	public byte[][] difficultyTable;
	public int visibleRows;
	public boolean[][] knownTechs;
	public boolean[][] pendingTechs;
	public byte[][] primaryOrder;
	public byte[][] secondaryOrder;
	public int cursorX;
	public int cursorY;
	public Unit[] units;
	public City[] cities;
	public Player[] players;
	public String[] texts;
	public int[] counters;
	public byte[][] terrainMap;
	public boolean optionEnabled;
	public byte[] data;
	public int[] cityCounts;
	public int[][] playerCities;
	public String message;
	public int selectedIndex = -1;
	public int previousIndex = -1;
	public int frame;
	public int tileUnitCount;
	public boolean destroyMode;
	public int luxury;
	public int tax;
	public int science;
	public int step;
	public int timer;
	public int[] targetTechs;
	public int entertainers;
	public int taxCollectors;
	public int scientists;
	public int[] happy;
	public int[] content;
	public int[] unhappy;
	public int tileFood;
	public int tileShields;
	public int tileTrade;
	public int tileMoveCost;
	public int tileDefense;
	public int currentTech;
	public int[] orderOffsets;
	public boolean[] milestonesReached;
	public int loopIndex;
	public int innerIndex;
	public int work;
	public int tempValue;
	public int auxValue;
	public int rowIndex;
	public int offset;
	public int rowHeight;
	public int[] params;
	public static int phase;
	public int searchIndex;
	public RecordStore recordStore;
	public boolean visible = true;
	public boolean busy = false;
	public int selectedRow;
	public int builtWonders = 0;
	public static int mode;

	// Draws the units standing on the cursor tile and the units supported by the selected city.
	public void drawUnitsPanel() {
		tempValue = font.stringWidth(texts[48]) + 2;
		auxValue = font.stringWidth(texts[49]) + 2;
		graphics.setColor(159, 187, 0);
		graphics.drawRect(4, 16, tempValue - 1, 6);
		graphics.drawRect(4, 73, auxValue - 1, 6);
		graphics.setColor(65, 76, 1);
		graphics.drawRect(4, 0 + (8 + fontHeight) * 1, tempValue - 1, 6);
		graphics.drawRect(4, 6 + (59 + fontHeight) * 1, auxValue - 1, 6);
		graphics.setColor(104, 122, 0);
		graphics.fillRoundRect(4, 17, tempValue, fontHeight, 7, 5);
		graphics.fillRoundRect(4, 74, auxValue, fontHeight, 7, 5);
		graphics.setColor(98, 50, 1);
		graphics.drawRoundRect(3, 15, tempValue + 1, fontHeight + 1, 7, 5);
		graphics.drawRoundRect(3, 15 + fontHeight, 113, 43, 7, 5);
		graphics.drawRoundRect(3, 72, auxValue + 1, fontHeight + 1, 7, 5);
		graphics.drawRoundRect(3, 72 + fontHeight, 113, 43, 7, 5);
		graphics.setColor(57, 3, 1);
		graphics.fillRoundRect(4, 16 + fontHeight, 112, 43, 7, 5);
		graphics.fillRoundRect(4, 73 + fontHeight, 112, 43, 7, 5);
		drawText(texts[48], 5, 17, 20);
		drawText(texts[49], 5, 74, 20);
		tileUnitCount = countUnitsAt(cursorX, cursorY);
		loopIndex = 0;
		while (loopIndex < tileUnitCount) {
			// Tile units are drawn five per row in 21-pixel cells.
			if (loopIndex < 5) {
				rowIndex = 0;
			} else {
				rowIndex = 1;
			}
			// The icon sheet has 5 icons per row in 21-pixel cells. Example: icon 7 is read from
			// (42, 21).
			tempValue = units[tileUnits[loopIndex]].icon;
			drawClip(unitIcons, 2 + 21 * (loopIndex - rowIndex * 5), 15 + 21 * rowIndex + fontHeight, tempValue % 5 * 21,
					tempValue / 5 * 21, 20, 20);
			drawUnitStatus(tileUnits[loopIndex], 12 + 21 * (loopIndex - rowIndex * 5), 29 + 21 * rowIndex + fontHeight);
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 2) {
			innerIndex = 0;
			while (innerIndex < 5) {
				tempValue = cities[selectedCity].supportedUnits[loopIndex * 5 + innerIndex];
				// -127 marks an empty supported-unit slot.
				if (tempValue != -127) {
					drawClip(unitIcons, 2 + 21 * innerIndex, 74 + loopIndex * 21 * 1 + fontHeight,
							units[tempValue].icon % 5 * 21, units[tempValue].icon / 5 * 21, 20, 20);
				}
				innerIndex++;
			}
			loopIndex++;
		}
	}

	// Draws the scrollable list of the selected city's improvements, followed by its wonders.
	public void drawBuildingsPanel() {
		work = 0;
		offset = 0;
		rowHeight = Math.max(11, fontHeight + 2);
		drawFrame(3, 15, 114, 92, 9788962);
		// When the selection is below the visible area, the list scrolls so the selected row is
		// the last row shown. Example: 7 visible rows with row 9 selected shows rows 3..9.
		if (selectedRow >= this.visibleRows) {
			offset = selectedRow + 1 - this.visibleRows;
		}
		loopIndex = 0;
		while (loopIndex < 13) {
			if (cities[selectedCity].improvements[loopIndex]) {
				if (work < offset) {
					work++;
				} else {
					tempValue = (work - offset) * rowHeight;
					if (work == selectedRow) {
						graphics.setColor(157, 184, 3);
						graphics.drawRoundRect(5, 25 + tempValue, 109, 4, 7, 5);
						graphics.setColor(64, 75, 4);
						graphics.drawRoundRect(5, 24 + tempValue + fontHeight, 109, 4, 7, 5);
						graphics.setColor(106, 123, 3);
						graphics.fillRoundRect(5, 26 + tempValue, 110, Math.max(11, fontHeight + 2), 7, 5);
					}
					rowIndex = improvementData[loopIndex][2];
					// up to three coins are drawn one by one, more as one coin with a count
					if (rowIndex < 4) {
						innerIndex = 0;
						while (innerIndex < rowIndex) {
							drawClip(sprites, 98 + innerIndex * 5, 26 + tempValue + (rowHeight - spriteRects[20][3]) / 2,
									spriteRects[20][0], spriteRects[20][1], spriteRects[20][2], spriteRects[20][3]);
							innerIndex++;
						}
					} else {
						drawClip(sprites, 98, 26 + tempValue + (rowHeight - spriteRects[20][3]) / 2, spriteRects[20][0],
								spriteRects[20][1], spriteRects[20][2], spriteRects[20][3]);
						drawText("*", 103 + font.stringWidth("*") / 2, 26 + tempValue + rowHeight / 2, 3);
						drawNumber(rowIndex, 105 + font.stringWidth("*"), 26 + tempValue + (rowHeight - 5) / 2, 1);
					}
					drawClip(improvementIcons, 7, 26 + tempValue + (rowHeight - 9) / 2, loopIndex % 6 * 16,
							loopIndex / 6 * 9, 16, 9);
					drawText(improvementNames[loopIndex], 24 + font.stringWidth(improvementNames[loopIndex]) / 2,
							27 + tempValue + rowHeight / 2, 3);
					work++;
					if (work - offset >= this.visibleRows) {
						break;
					}
				}
			}
			loopIndex++;
		}
		if (builtWonders > 0 && work - offset < this.visibleRows) {
			loopIndex = 0;
			while (loopIndex < 14) {
				if (hasWonder(selectedCity, loopIndex, true)) {
					if (work < offset) {
						work++;
					} else {
						tempValue = (work - offset) * rowHeight;
						if (work == selectedRow) {
							graphics.setColor(157, 184, 3);
							graphics.drawRoundRect(5, 25 + tempValue, 109, 4, 7, 5);
							graphics.setColor(64, 75, 4);
							graphics.drawRoundRect(5, 24 + tempValue + fontHeight, 109, 4, 7, 5);
							graphics.setColor(106, 123, 3);
							graphics.fillRoundRect(5, 26 + tempValue, 110, Math.max(11, fontHeight + 2), 7, 5);
						}
						// Wonder icons follow the 13 improvement icons on the same sheet, 6 per
						// row, each 16x9.
						auxValue = 13 + loopIndex;
						drawClip(improvementIcons, 7, 26 + tempValue + (rowHeight - 9) / 2, auxValue % 6 * 16,
								auxValue / 6 * 9, 16, 9);
						String name;
						// Names are cut to 10 characters to fit the row.
						if (wonderNames[loopIndex].length() > 10) {
							name = wonderNames[loopIndex].substring(0, 10);
						} else {
							name = wonderNames[loopIndex];
						}
						drawText(name, 24 + font.stringWidth(name) / 2, 27 + tempValue + rowHeight / 2, 3);
						work++;
						if (work - offset >= this.visibleRows) {
							return;
						}
					}
				}
				loopIndex++;
			}
		}
	}

	public int findOrderIndex(int list, int value) {
		searchIndex = 0;
		if (list == 0) {
			// The value must be present in the row, or the search runs past the end of the array.
			while (value != primaryOrder[0][searchIndex]) {
				searchIndex++;
			}
			return searchIndex;
		}
		while (value != secondaryOrder[0][searchIndex]) {
			searchIndex++;
		}
		// Secondary positions follow the primary ones, so both lists share one index range.
		return searchIndex + orderOffsets[0];
	}

	public void drawBackground() {
		tempValue = 128 / spriteRects[0][2];
		auxValue = 101 / spriteRects[0][3];
		loopIndex = 0;
		while (loopIndex < tempValue) {
			innerIndex = 0;
			while (innerIndex < auxValue + 2) {
				offset = spriteRects[0][3];
				if (innerIndex * offset > 115) {
					offset -= innerIndex * offset - 141;
				}
				drawClip(sprites, 0 + loopIndex * spriteRects[0][2], 13 + innerIndex * spriteRects[0][3],
						spriteRects[0][0], spriteRects[0][1], spriteRects[0][2], offset);
				innerIndex++;
			}
			loopIndex++;
		}
	}

	// Applies the city's improvements and the owner's wonders to tax, luxury and science, each capped at 99.
	public void applyTradeBuildings(int city) {
		int taxBoosts = 0;
		if (hasImprovement(city, 9)) {
			taxBoosts++;
		}
		if (hasImprovement(city, 1)) {
			taxBoosts++;
		}
		// Each boost adds half of the current value, so two boosts compound. Example: tax 10
		// becomes 15, then 22.
		for (int boost = 0; boost < taxBoosts; boost++) {
			tax += tax * 50 / 100;
			luxury += luxury * 50 / 100;
		}
		int scienceBoosts = 0;
		if (hasImprovement(city, 8)) {
			scienceBoosts++;
		}
		if (hasImprovement(city, 12)) {
			scienceBoosts++;
		}
		int percent = 50;
		if (hasWonder(city, 9, false)) {
			percent = 83;
		}
		for (int boost = 0; boost < scienceBoosts; boost++) {
			science += science * percent / 100;
		}
		// The doubling comes after the percentage boosts. The cap of 99 is applied only once
		// everything is added.
		if (hasWonder(city, 7, false)) {
			science <<= 1;
		}
		tax = Math.min(tax, 99);
		luxury = Math.min(luxury, 99);
		science = Math.min(science, 99);
	}

	// With inThisCity set, tells whether the wonder stands in this city; otherwise whether its owner has its effect.
	public boolean hasWonder(int city, int wonder, boolean inThisCity) {
		if (inThisCity) {
			// A wonder counts as in this city only when the owner's wonder city is this exact city
			// index.
			if (players[cities[city].owner].wonderCities[wonder] == city) {
				return true;
			}
			return false;
		}
		return players[cities[city].owner].wonderActive[wonder];
	}

	public void drawHappinessRow(int y) {
		auxValue = selectedCity;
		entertainers = cities[auxValue].entertainers;
		taxCollectors = cities[auxValue].taxCollectors;
		scientists = cities[auxValue].scientists;
		tempValue = cities[auxValue].size;
		drawNumber(populationFactor(tempValue) * 10000, 100, 20, 0);
		drawNumber(happy[4], 16, y + 10, 2);
		drawNumber(content[4], 33, y + 10, 2);
		drawNumber(unhappy[4], 50, y + 10, 2);
		drawNumber(entertainers, 73, y + 10, 2);
		drawNumber(taxCollectors, 90, y + 10, 2);
		drawNumber(scientists, 107, y + 10, 2);
	}

	public boolean hasImprovement(int city, int improvement) {
		return cities[city].improvements[improvement];
	}

	// With anyPlayer set, tells whether any player knows the tech.
	public boolean hasTech(int player, int tech, boolean anyPlayer) {
		// With anyPlayer set, the player argument is ignored.
		if (anyPlayer) {
			for (int other = 0; other < playerCount; other++) {
				if (knownTechs[other][tech]) {
					return true;
				}
			}
			return false;
		}
		return knownTechs[player][tech];
	}

	// Splits the city's trade and works out its happy, content and unhappy citizens in five steps.
	public void computeHappiness(int city) {
		short owner = cities[city].owner;
		short size = cities[city].size;
		byte cityEntertainers = cities[city].entertainers;
		byte cityTaxCollectors = cities[city].taxCollectors;
		byte cityScientists = cities[city].scientists;
		int military = militaryUnhappiness(city);
		int garrison = countSlots(cities[city].stationedUnits, -127);
		int tradeTenths = cities[city].trade / 10;
		int luxuryRate = players[owner].luxuryRate;
		int taxRate = players[owner].taxRate;
		int scienceRate = players[owner].scienceRate;
		// Each share gets a tenth of the trade times its rate, plus 2 per specialist of that kind.
		// Example: trade 37 with luxury rate 2 and one entertainer gives 3*2+2 = 8 before the
		// leftover is split.
		luxury = tradeTenths * luxuryRate + (cityEntertainers << 1);
		tax = tradeTenths * taxRate + (cityTaxCollectors << 1);
		science = tradeTenths * scienceRate + (cityScientists << 1);
		int remainder = cities[city].trade % 10;
		int rounds = 0;
		// the leftover trade goes to science, tax and luxury in turn
		while (remainder > 0) {
			if (remainder > 0 && scienceRate > 0) {
				science++;
				scienceRate--;
				remainder--;
			}
			if (remainder > 0 && taxRate > 0) {
				tax++;
				taxRate--;
				remainder--;
			}
			if (remainder > 0 && luxuryRate > 0) {
				luxury++;
				luxuryRate--;
				remainder--;
			}
			rounds++;
		}
		applyTradeBuildings(city);
		// The happy, content and unhappy arrays are filled only for player 0. For any other owner
		// they keep their old values.
		if (owner == 0) {
			happy[0] = 0;
			if (size < difficultyTable[difficulty][2]) {
				content[0] = cities[city].workers;
				unhappy[0] = 0;
			} else {
				content[0] = difficultyTable[difficulty][2];
				unhappy[0] = size - content[0];
			}
			// Content and unhappy together may not exceed the workers. Content citizens are
			// removed first.
			while (content[0] + unhappy[0] > cities[city].workers) {
				if (content[0] > 0) {
					content[0]--;
					continue;
				}
				unhappy[0]--;
			}
			if (luxury > 1) {
				if (unhappy[0] == 0) {
					if (luxury / 2 >= content[0]) {
						happy[1] = happy[0] + content[0];
						content[1] = 0;
						unhappy[1] = 0;
					} else {
						happy[1] = happy[0] + luxury / 2;
						content[1] = content[0] - luxury / 2;
						unhappy[1] = 0;
					}
				} else if (luxury / 2 >= (unhappy[0] << 1) + content[0]) {
					happy[1] = happy[0] + unhappy[0] + content[0];
					content[1] = 0;
					unhappy[1] = 0;
				} else if (luxury / 2 >= content[0]) {
					happy[1] = happy[0] + content[0] + (luxury / 2 - content[0]) / 2;
					content[1] = (luxury / 2 - content[0]) % 2;
					unhappy[1] = unhappy[0] - (luxury / 2 - content[0]) / 2 - (luxury / 2 - content[0]) % 2;
				} else {
					happy[1] = happy[0] + luxury / 2;
					content[1] = content[0] - luxury / 2;
					unhappy[1] = unhappy[0];
				}
			} else {
				happy[1] = happy[0];
				content[1] = content[0];
				unhappy[1] = unhappy[0];
			}
			int calmed = 0;
			if (hasImprovement(city, 3)) {
				calmed = 4;
				if (hasWonder(city, 12, false)) {
					calmed = calmed * 3 / 2;
				}
			}
			if (hasImprovement(city, 5)) {
				calmed += 3;
			}
			if (hasImprovement(city, 6)) {
				calmed++;
			}
			int doubled = 0;
			if (hasWonder(city, 5, false) && !hasTech(owner, 34, true)) {
				doubled = 1;
			}
			if (hasImprovement(city, 11)) {
				if (hasTech(owner, 28, false)) {
					calmed += 2;
					if (doubled != 0) {
						calmed += 2;
					}
				} else {
					calmed++;
					if (doubled != 0) {
						calmed++;
					}
				}
			}
			happy[2] = happy[1];
			if (calmed >= unhappy[1]) {
				content[2] = content[1] + unhappy[1];
				unhappy[2] = 0;
			} else {
				content[2] = content[1] + calmed;
				unhappy[2] = unhappy[1] - calmed;
			}
			if (players[owner].government == 0) {
				happy[3] = happy[2];
				content[3] = content[2];
				unhappy[3] = unhappy[2];
			} else if (players[owner].government != 1 && players[owner].government != 2) {
				// Government 4 doubles military unhappiness. Governments 1 and 2 use the garrison
				// count in its place, and government 0 ignores both.
				if (military > 0 && players[owner].government == 4) {
					military <<= 1;
				}
				if (content[2] > military) {
					happy[3] = happy[2];
					content[3] = content[2] - military;
					unhappy[3] = unhappy[2] + military;
				} else if (military > (happy[2] << 1) + content[2]) {
					happy[3] = 0;
					content[3] = 0;
					unhappy[3] = unhappy[2] + content[2] + happy[2];
				} else if (military > content[2]) {
					happy[3] = ((happy[2] << 1) + content[2] - military) / 2;
					content[3] = ((happy[2] << 1) + content[2] - military) % 2;
					unhappy[3] = unhappy[2] + content[2] + (happy[2] - ((happy[2] << 1) + content[2] - military) / 2);
				} else {
					happy[3] = happy[2];
					content[3] = content[2] - military;
					unhappy[3] = unhappy[2] + military;
				}
			} else {
				happy[3] = happy[2];
				if (unhappy[2] > garrison) {
					content[3] = content[2] + garrison;
					unhappy[3] = unhappy[2] - garrison;
				} else {
					content[3] = content[2] + unhappy[2];
					unhappy[3] = 0;
				}
			}
			if (hasWonder(city, 3, false) && !hasTech(owner, 18, true) && content[3] > 0) {
				happy[3]++;
				content[3]--;
			}
			if (hasWonder(city, 13, true)) {
				content[3] = content[3] + unhappy[3];
				unhappy[3] = 0;
			} else if (hasWonder(city, 10, false)) {
				if (unhappy[3] > 2) {
					content[3] = content[3] + 2;
					unhappy[3] = unhappy[3] - 2;
				} else {
					content[3] = content[3] + unhappy[3];
					unhappy[3] = 0;
				}
			}
			// Index 4 holds the final result that the panels display.
			happy[4] = happy[3];
			content[4] = content[3];
			unhappy[4] = unhappy[3];
		}
	}

	// Returns 0 when the city changed hands, 1 or 2 when it was destroyed, -127 when nothing happened.
	public int conquerCity(short attacker, int city) {
		short previousOwner = cities[city].owner;
		this.work = -1;
		// In destroyMode the city never changes hands. It only shrinks, and it is destroyed when
		// it reaches size 0.
		if (cities[city].owner != attacker || destroyMode) {
			// A city with improvement 4 does not lose population here.
			if (!hasImprovement(city, 4)) {
				if (cities[city].size < 22) {
					this.work = findWorkedTile(city);
					if (this.work == -127) {
						if (cities[city].scientists > 0) {
							cities[city].scientists--;
						} else if (cities[city].taxCollectors > 0) {
							cities[city].taxCollectors--;
						} else if (cities[city].entertainers > 0) {
							cities[city].entertainers--;
						}
					} else {
						cities[city].workers--;
						// A worked-tile index of 0..24 covers the 5x5 square around the city, with
						// the column taken as index % 5 and the row as index / 5. Example: 7 is
						// (x, y-1).
						clearTileFlag(256, (cities[city].x - 2 + this.work % 5) % mapWidth,
								cities[city].y - 2 + this.work / 5);
						setTileWorker((short) -128, (cities[city].x - 2 + this.work % 5) % mapWidth,
								cities[city].y - 2 + this.work / 5);
					}
				}
				cities[city].size--;
				computeHappiness(city);
			}
			// A city is removed when it is empty, or when a normal capture would push the attacker
			// past cityLimit. The return value tells these apart: 1 for empty, 2 for over the
			// limit.
			if (cities[city].size == 0 || !destroyMode && cityCounts[attacker] == cityLimit) {
				int overLimit;
				if (cities[city].size == 0) {
					overLimit = 0;
				} else {
					overLimit = 1;
				}
				int left = cities[city].x - 4;
				int top = cities[city].y - 4;
				// This clears the alert flag on any city in the 8x8 block from x-4, y-4 before the
				// city is destroyed.
				for (int dx = 0; dx < 8; dx++) {
					for (int dy = 0; dy < 8; dy++) {
						this.work = cityAt(left + dx, top + dy);
						if (this.work != -127 && cities[this.work].alerted) {
							cities[this.work].alerted = false;
						}
					}
				}
				destroyCity(city);
				if (overLimit != 0) {
					return 2;
				}
				return 1;
			}
			if (!destroyMode) {
				for (int slot = 0; slot < 10; slot++) {
					this.work = cities[city].supportedUnits[slot];
					if (this.work != -127) {
						disbandUnit(this.work);
					}
					cities[city].supportedUnits[slot] = -127;
					cities[city].stationedUnits[slot] = -127;
				}
				if (players[previousOwner].capitalX == cities[city].x && players[previousOwner].capitalY == cities[city].y) {
					removeImprovement(city, 10);
				}
				cities[city].owner = attacker;
				// Removing the city from the previous owner's list must happen after the owner is
				// reassigned. The list is then compacted so entries stay packed before the first
				// -127.
				for (int slot = 0; slot < 30; slot++) {
					if (playerCities[previousOwner][slot] == city) {
						this.work = slot;
						playerCities[previousOwner][slot] = -127;
						break;
					}
				}
				// close the gap in the previous owner's city list
				for (int slot = this.work; slot < 30 && playerCities[previousOwner][slot + 1] != -127; slot++) {
					playerCities[previousOwner][slot] = playerCities[previousOwner][slot + 1];
					playerCities[previousOwner][slot + 1] = -127;
				}
				cityCounts[previousOwner]--;
				// The city is stored at the old count before the count is raised, so cityCounts
				// always equals the number of packed entries.
				playerCities[attacker][cityCounts[attacker]] = city;
				cityCounts[attacker]++;
				if (cities[city].mode == 0) {
					refreshCity(city);
				} else {
					cities[city].mode = 2;
					cities[city].target = -127;
				}
				return 0;
			}
		}
		return -127;
	}

	public int terrainAt(int x, int y) {
		int column = wrapX(x);
		// Rows outside the map read as terrain 16, while columns wrap.
		if (y >= 0 && y < mapHeight) {
			return terrainMap[column][y];
		}
		return 16;
	}

	// Fills tileFood, tileShields, tileTrade, tileMoveCost and tileDefense for the tile as worked by the city.
	public void computeTileYield(int x, int y, int city) {
		int column = 0;
		short owner = cities[city].owner;
		// Government selects the column: 1 uses 1 (2 when celebrating), 2 uses 2 (4 when
		// celebrating), 3 uses 3, and 4 uses 4. Anything else uses 0.
		if (players[owner].government == 1) {
			column = 1;
			if (cities[city].celebrating) {
				column++;
			}
		} else if (players[owner].government == 2) {
			column = 2;
			if (cities[city].celebrating) {
				column = 4;
			}
		} else if (players[owner].government == 3) {
			column = 3;
		} else if (players[owner].government == 4) {
			column = 4;
		}
		int terrain = terrainAt(x, y);
		tileFood = terrainTable[terrain][0];
		tileShields = terrainTable[terrain][1];
		tileTrade = terrainTable[terrain][2];
		tileMoveCost = terrainTable[terrain][3];
		tileDefense = terrainTable[terrain][4] * 10;
		int row;
		// The bonus tables hold one row of five government columns per entry. Column 0 of each row
		// holds the terrain id. If no row matches, the tile gets no bonus.
		for (row = 0; row < 9 && terrain != terrainBonusTable[column + row * 5][0]; row++) {}
		if (row < 9) {
			tileFood += terrainBonusTable[column + row * 5][1];
			tileShields += terrainBonusTable[column + row * 5][2];
			tileTrade += terrainBonusTable[column + row * 5][3];
		}
		if (hasTileFlag(2, x, y)) {
			int bonusRow;
			for (bonusRow = 0; bonusRow < 10 && terrain != foodBonusTable[column + bonusRow * 5][0]; bonusRow++) {}
			if (bonusRow < 10) {
				tileFood += foodBonusTable[column + bonusRow * 5][1];
			}
		}
		if (hasTileFlag(1024, x, y)) {
			int bonusRow;
			for (bonusRow = 0; bonusRow < 6 && terrain != shieldBonusTable[column + bonusRow * 5][0]; bonusRow++) {}
			if (bonusRow < 6) {
				tileShields += shieldBonusTable[column + bonusRow * 5][1];
			}
		}
		if (hasTileFlag(16, x, y)) {
			int bonusRow;
			for (bonusRow = 0; bonusRow < 10 && terrain != tradeBonusTable[column + bonusRow * 5][0]; bonusRow++) {}
			if (bonusRow < 10) {
				tileTrade += tradeBonusTable[column + bonusRow * 5][1];
			}
		}
		// The 50% bonus applies only in columns 0..2 and is rounded down. Example: food 3 becomes
		// 4. It comes before the minimums below, so those are not multiplied.
		if (hasTileFlag(8, x, y) && column < 3) {
			tileFood += tileFood * 50 / 100;
			tileShields += tileShields * 50 / 100;
			tileTrade += tileTrade * 50 / 100;
		}
		if (hasTileFlag(32, x, y)) {
			if (tileFood < 2 && terrain != 4) {
				tileFood++;
			}
			if (tileShields == 0) {
				tileShields++;
			}
			if (tileTrade == 0) {
				tileTrade++;
			}
		}
		// Wonder 0 in this city adds trade only to tiles that already produce some.
		if (tileTrade > 0 && hasWonder(city, 0, true)) {
			tileTrade++;
		}
	}

	public void resetTechs() {
		loopIndex = 0;
		while (loopIndex < playerCount) {
			innerIndex = 0;
			while (innerIndex < 43) {
				knownTechs[loopIndex][innerIndex] = false;
				pendingTechs[loopIndex][innerIndex] = false;
				innerIndex++;
			}
			// Every player starts with tech 42. discoverTech keeps tech 42 from producing the
			// research-target news.
			discoverTech(loopIndex, 42);
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 5) {
			targetTechs[loopIndex] = -127;
			loopIndex++;
		}
	}

	public void discoverTech(int player, int tech) {
		// Tech 15 is only recorded as current. It is never marked known, for any player.
		if (tech == 15) {
			this.currentTech = tech;
			return;
		}
		int shareTech = 0;
		int libraryOwner = -1;
		// the first player with cities whose wonder 1 is active may also receive a tech known by two others
		if (!hasTech(player, 39, true)) {
			for (int other = 0; other < playerCount; other++) {
				if (cityCounts[other] > 0 && hasWonder(playerCities[other][0], 1, false)) {
					if (!hasTech(other, tech, false)) {
						libraryOwner = other;
						shareTech = 1;
					}
					break;
				}
			}
		}
		if (shareTech != 0) {
			int knownBy = 0;
			for (int other = 0; other < playerCount; other++) {
				// The shared tech is granted once at least two other players know it. The
				// discovering player is not yet marked, so it is not counted.
				if (other != libraryOwner && hasTech(other, tech, false) && ++knownBy > 1) {
					if (libraryOwner == 0) {
						this.currentTech = tech;
						showNews(playerCities[0][0], 106);
					}
					knownTechs[libraryOwner][tech] = true;
					pendingTechs[libraryOwner][tech] = false;
					updatePlayerState(libraryOwner);
					chooseResearch(libraryOwner, -1);
					break;
				}
			}
		}
		if (player == 0) {
			this.currentTech = tech;
		}
		knownTechs[player][tech] = true;
		pendingTechs[player][tech] = false;
		// Each milestone is announced once per game, whichever player reaches it. Any player
		// knowing the tech counts.
		for (int milestone = 0; milestone < 5; milestone++) {
			if (!milestonesReached[milestone] && hasTech(player, milestoneTable[milestone][1], true)) {
				milestonesReached[milestone] = true;
				showNews(playerCities[0][0], 6 + milestone);
			}
		}
		if (!milestonesReached[5] && hasTech(player, 16, true)) {
			milestonesReached[5] = true;
			showNews(playerCities[0][0], 5);
		}
		if (player == 0 && tech != 42 && cityCounts[0] > 0 && targetTechs[0] == tech) {
			showNews(playerCities[0][0], 100);
		}
		updatePlayerState(player);
		chooseResearch(player, -1);
	}
}
