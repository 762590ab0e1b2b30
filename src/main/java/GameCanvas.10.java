import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Save and load of the game state, sound playback and a few drawing helpers.
public class GameCanvas extends FullCanvas implements Runnable {
  public Midlet midlet;
  public Graphics graphics;
  public Image bgImage;
  public Image overlayImage;
  public static int fastMode;
  public int cursor;
  public int mapWidth;
  public int mapHeight;
  public int levelIndex;
  public int playerCount;
  public int[] coins;
  public int[] scores;
  public int[][] valueGrid;
  public boolean[][] explored;
  public short[][] flagGrid;
  public byte[][] cellCodes;
  public short[][] playerStarts;
  public int grain;
  public int iron;
  public int cursorX;
  public int cursorY;
  public Unit2[] units2;
  public Unit[] units;
  public Player2[] players2;
  public byte[][] gridState;
  public boolean confirmFlag;
  public int[][] cellTimers;
  public byte[] animFrames;
  public boolean musicOn;
  public boolean vibrateOn;
  public byte dialogResult = 0;
  public int selectedIndex = -1;
  public int turn;
  public int[] barValues;
  public int[] barLabelIds;
  public int phase;
  public int gold;
  public boolean[] achievementFired;
  public boolean dirty;
  public int currentSide;
  public int sideIndex;
  public int offsetX;
  public int offsetY;
  public int menuIndex;
  public byte[][] slots;
  public boolean abilityUsed;
  public int loopIndex;
  public InputStream resourceStream;
  public int[] bonusList;
  public byte newScoreRank;
  public short animTicks;
  public static int frame;
  public RecordStore dataCiv;
  public boolean highScoreChanged = false;
  public Player[] musicPlayers = new Player[2];
  private InputStream musicStream;
  private int audio = -1;
  public int idleTimer = 0;
  public byte[] sequence = {22, 1, 21, 21};
  public byte[][] animations;
  public int lastTime = -2000;
  public boolean redraw = true;

  // Big-endian packing helpers used by the record store codec
  public int  readInt(int k, byte[] r)    { return (r[k+0] & 0xff) << 24 | (r[k+1] & 0xff) << 16 | (r[k+2] & 0xff) << 8 | (r[k+3] & 0xff) << 0; }
  public void writeInt(int k, byte[] r, int v) { r[k+0]=(byte)((v>>24)&0xff); r[k+1]=(byte)((v>>16)&0xff); r[k+2]=(byte)((v>>8)&0xff); r[k+3]=(byte)((v>>0)&0xff); }
  /**
   * The cast makes the result signed, so FF FF reads as -1.
   */
  public short readShort(int k, byte[] r) { return (short)(((r[k+0] & 0xff) << 8) | (r[k+1] & 0xff)); }
  public void writeShort(int k, byte[] r, short v) { r[k+0]=(byte)((v>>8)&0xff); r[k+1]=(byte)((v>>0)&0xff); }

 // Loads the saved game; starts a new one if no save exists.
 public void loadGame() {
 	boolean isLoadDone = false;
 	try {
 		dataCiv = RecordStore.openRecordStore("dataCiv", false);
 		isLoadDone = true;
 	} catch (RecordStoreNotFoundException ex) {
 		startNewGame(true);
 	} catch (RecordStoreException ex) {}
 	// Runs only if the store opened. A missing store starts and saves a new game, and any other
 	// open error leaves the current state as it is.
 	if (isLoadDone)
 	try {
 	  // record 1: 150 entries of 20 bytes
 	  byte[] data = dataCiv.getRecord(1);
 	  // Record 1 holds 150 entries of 20 bytes: five flag bytes, five byte fields, then five
 	  // big-endian shorts at offsets 10 to 18.
 	  for (int idx = 0; idx < 150; idx++) {
 	    units2[idx] = new Unit2(this);
 	    int k = idx * 20;
 	    units2[idx].hidden = data[k+0] == 1;
 	    units2[idx].selected = data[k+1] == 1;
 	    units2[idx].active = data[k+2] == 1;
 	    units2[idx].fortified = data[k+3] == 1;
 	    units2[idx].veteran = data[k+4] == 1;
 	    units2[idx].kind = data[k+5];
 	    units2[idx].level = data[k+6];
 	    units2[idx].owner = data[k+7];
 	    units2[idx].side = data[k+8];
 	    units2[idx].stance = data[k+9];
 	    units2[idx].hp = readShort(k+10, data);
 	    units2[idx].attack = readShort(k+12, data);
 	    units2[idx].defense = readShort(k+14, data);
 	    units2[idx].cost = readShort(k+16, data);
 	    units2[idx].experience = readShort(k+18, data);
 	  }
 	  // record 2: 30 entries of 84 bytes
 	  data = dataCiv.getRecord(2);
 	  for (int idx = 0; idx < 30; idx++) {
 	    units[idx] = new Unit(this);
 	    units[idx].skills = new boolean[13];
 	    units[idx].skillRanges = new short[10];
 	    units[idx].skillCosts = new short[10];
 	    // Entry layout: 3 flags, 13 skill flags (3 to 15), 14 bytes (16 to 29), 7 shorts (30 to
 	    // 43), 10 skill ranges (44 to 63), 10 skill costs (64 to 83).
 	    int k = idx * 84;
 	    units[idx].alive = data[k+0] == 1;
 	    units[idx].moved = data[k+1] == 1;
 	    units[idx].fortified = data[k+2] == 1;
 	    for (int s = 0; s < 13; s++) units[idx].skills[s] = data[k+3+s] == 1;
 	    units[idx].kind = data[k+16];
 	    units[idx].owner = data[k+17];
 	    units[idx].tier = data[k+18];
 	    units[idx].stance = data[k+19];
 	    units[idx].facing = data[k+20];
 	    units[idx].level = data[k+21];
 	    units[idx].squad = data[k+22];
 	    units[idx].order = data[k+23];
 	    units[idx].hp = data[k+24];
 	    units[idx].ammo = data[k+25];
 	    units[idx].attackRange = data[k+26];
 	    units[idx].moveRange = data[k+27];
 	    units[idx].defenseBonus = data[k+28];
 	    units[idx].speedBonus = data[k+29];
 	    units[idx].maxHealth = readShort(k+30, data);
 	    units[idx].attack = readShort(k+32, data);
 	    units[idx].defense = readShort(k+34, data);
 	    units[idx].cost = readShort(k+36, data);
 	    units[idx].experience = readShort(k+38, data);
 	    units[idx].upkeep = readShort(k+40, data);
 	    units[idx].kills = readShort(k+42, data);
 	    for (int n = 0; n < 10; n++) {
 	      units[idx].skillRanges[n] = readShort(k+44+(n<<1), data);
 	      units[idx].skillCosts[n] = readShort(k+64+(n<<1), data);
 	    }
 	  }
 	  // record 3: 5 players of 56 bytes
 	  data = dataCiv.getRecord(3);
 	  for (int idx = 0; idx < 5; idx++) {
 	    players2[idx] = new Player2(this);
 	    players2[idx].researched = new boolean[14];
 	    players2[idx].costs = new short[14];
 	    // Entry layout: 14 research flags, 14 cost shorts (14 to 41), 10 bytes (42 to 51), two
 	    // shorts (52 to 55).
 	    int k = idx * 56;
 	    for (int t = 0; t < 14; t++) {
 	      players2[idx].researched[t] = data[k+t] == 1;
 	      players2[idx].costs[t] = readShort(k+14+(t<<1), data);
 	      // A researched entry sets cellTimers[t][0] for any player. It is never cleared here, so
 	      // stale values from earlier state remain.
 	      if (players2[idx].researched[t]) cellTimers[t][0] = 1;
 	    }
 	    players2[idx].isHuman = data[k+42] == 1;
 	    players2[idx].faction = data[k+43];
 	    players2[idx].colour = data[k+44];
 	    players2[idx].strategy = data[k+45];
 	    players2[idx].alliance = data[k+46];
 	    players2[idx].aiLevel = data[k+47];
 	    players2[idx].diplomacy = data[k+48];
 	    players2[idx].personality = data[k+49];
 	    players2[idx].stance = data[k+50];
 	    players2[idx].handicap = data[k+51];
 	    players2[idx].victoryPoints = readShort(k+52, data);
 	    players2[idx].reserveGold = readShort(k+54, data);
 	  }
 	  // record 4: map size, grid state and animations
 	  int idx = 0;
 	  data = dataCiv.getRecord(4);
 	  mapWidth = readInt(0, data);
 	  mapHeight = readInt(4, data);
 	  for (int x = 0; x < mapWidth; x++) {
 	    // Each column copies mapHeight bytes, so every gridState[x] and cellCodes[x] needs at
 	    // least mapHeight entries.
 	    System.arraycopy(data, 8+idx, gridState[x], 0, mapHeight);
 	    idx += mapHeight;
 	  }
 	  for (int n = 0; n < 8; n++) {
 	    System.arraycopy(data, 8+idx, animations[n], 0, 3);
 	    idx += 3;
 	  }
 	  buildRoutingTable((short)8);
 	  // record 5: flag grid
 	  idx = 0;
 	  data = dataCiv.getRecord(5);
 	  for (int x = 0; x < mapWidth; x++)
 	    for (int y = 0; y < mapHeight; y++) {
 	      // Two bytes per cell, column by column: cell (x, y) is at byte 2 * (x * mapHeight + y).
 	      flagGrid[x][y] = readShort(2*idx, data);
 	      idx++;
 	    }
 	  // record 6: cell codes
 	  idx = 0;
 	  data = dataCiv.getRecord(6);
 	  for (int x = 0; x < mapWidth; x++) {
 	    System.arraycopy(data, idx, cellCodes[x], 0, mapHeight);
 	    idx += mapHeight;
 	  }
 	  // record 7: game state
 	  idx = 0;
 	  data = dataCiv.getRecord(7);
 	  for (int n = 0; n < 5; n++) { achievementFired[n] = data[idx] == 1; idx++; }
 	  for (int n = 0; n < 5; n++) {
 	    for (int j = 0; j < 43; j++) { explored[n][j] = data[idx] == 1; idx++; }
 	    System.arraycopy(data, idx, slots[n], 0, 4);
 	    idx += 4;
 	  }
 	  gold = readInt(idx, data); idx += 4;
 	  levelIndex = readInt(idx, data); idx += 4;
 	  grain = readInt(idx, data); idx += 4;
 	  iron = readInt(idx, data); idx += 4;
 	  cursorX = readInt(idx, data); idx += 4;
 	  cursorY = readInt(idx, data); idx += 4;
 	  playerCount = readInt(idx, data); idx += 4;
 	  for (int n = 0; n < 5; n++) {
 	    coins[n] = readInt(idx, data); idx += 4;
 	    barValues[n] = readInt(idx, data); idx += 4;
 	    barLabelIds[n] = readInt(idx, data); idx += 4;
 	  }
 	  turn = readInt(idx, data); idx += 4;
 	  // record 8: settings header
 	  idx = 0;
 	  data = dataCiv.getRecord(8);
 	  dirty = data[idx++] == 1;
 	  musicOn = data[idx++] == 1;
 	  vibrateOn = data[idx++] == 1;
 	  dialogResult = data[idx++];
 	  newScoreRank = data[idx++];
 	  for (int n = 0; n < 5; n++) { bonusList[n] = readInt(idx, data); idx += 4; }
 	  dataCiv.closeRecordStore();
 	  cursor = 0;
 	  fastMode = -127;
 	} catch (Exception ex) {
 	}
 }

  public void startNewGame(boolean newGame) {
  	loadMap();
  	clearGrid();
  	initTowns();
  	resetCursor();
  	resetPlayerFlags();
  	initUnits();
  	placeRandomItems();
  	cursorX = playerStarts[0][2];
  	cursorY = playerStarts[0][3];
  	// Clears six entries although save and load keep only five, so achievementFired needs at least
  	// six.
  	for (loopIndex = 0; loopIndex < 6; loopIndex++) achievementFired[loopIndex] = false;
  	for (loopIndex = 0; loopIndex < 5   ; loopIndex++) {
  	  slots[loopIndex][0] = -1;
  	  slots[loopIndex][1] = -1;
  	  slots[loopIndex][2] = -1;
  	  slots[loopIndex][3] = -1;
  	}
  	if (newGame) {
  	  musicOn = true;
  	  vibrateOn = true;
  	  highScoreChanged = false;
  	  saveGame(true, false);
  	}
  }

 // Writes the game to the record store; with headerOnly set only the settings header is written.
 public void saveGame(boolean updateDirty, boolean headerOnly) {
 	// dirty is set only when both arguments are false. startNewGame passes true, so a fresh game
 	// keeps its dirty value.
 	if (!updateDirty && !headerOnly) dirty = true;
 	// Unless highScoreChanged is set, the whole store is deleted first, so the records added below
 	// get ids 1 to 8 in write order, which are the ids loadGame reads back. When highScoreChanged
 	// is set, the store is kept and only record 8 is overwritten in place.
 	if (!highScoreChanged) {
 	  try { RecordStore.deleteRecordStore("dataCiv"); }
 	  catch (RecordStoreException ignored) {}
 	}
 	try {
 	  dataCiv = RecordStore.openRecordStore("dataCiv", true);
 	  if (!headerOnly) {
 	    byte[] data = new byte[3000];
 	    for (int idx = 0; idx < 150; idx++) {
 	      int k = idx * 20;
 	      data[k+0] = (byte)(units2[idx].hidden ? 1 : 0);
 	      data[k+1] = (byte)(units2[idx].selected ? 1 : 0);
 	      data[k+2] = (byte)(units2[idx].active ? 1 : 0);
 	      data[k+3] = (byte)(units2[idx].fortified ? 1 : 0);
 	      data[k+4] = (byte)(units2[idx].veteran ? 1 : 0);
 	      data[k+5] = units2[idx].kind;
 	      data[k+6] = units2[idx].level;
 	      data[k+7] = units2[idx].owner;
 	      data[k+8] = units2[idx].side;
 	      data[k+9] = units2[idx].stance;
 	      writeShort(k+10, data, units2[idx].hp);
 	      writeShort(k+12, data, units2[idx].attack);
 	      writeShort(k+14, data, units2[idx].defense);
 	      writeShort(k+16, data, units2[idx].cost);
 	      writeShort(k+18, data, units2[idx].experience);
 	    }
 	    dataCiv.addRecord(data, 0, data.length);
 	    byte[] unit2Data = new byte[2520];
 	    for (int idx = 0; idx < 30; idx++) {
 	      int k = idx * 84;
 	      unit2Data[k+0] = (byte)(units[idx].alive ? 1 : 0);
 	      unit2Data[k+1] = (byte)(units[idx].moved ? 1 : 0);
 	      unit2Data[k+2] = (byte)(units[idx].fortified ? 1 : 0);
 	      for (int s = 0; s < 13; s++) unit2Data[k+3+s] = (byte)(units[idx].skills[s] ? 1 : 0);
 	      unit2Data[k+16] = units[idx].kind;
 	      unit2Data[k+17] = units[idx].owner;
 	      unit2Data[k+18] = units[idx].tier;
 	      unit2Data[k+19] = units[idx].stance;
 	      unit2Data[k+20] = units[idx].facing;
 	      unit2Data[k+21] = units[idx].level;
 	      unit2Data[k+22] = units[idx].squad;
 	      unit2Data[k+23] = units[idx].order;
 	      unit2Data[k+24] = units[idx].hp;
 	      unit2Data[k+25] = units[idx].ammo;
 	      unit2Data[k+26] = units[idx].attackRange;
 	      unit2Data[k+27] = units[idx].moveRange;
 	      unit2Data[k+28] = units[idx].defenseBonus;
 	      unit2Data[k+29] = units[idx].speedBonus;
 	      writeShort(k+30, unit2Data, units[idx].maxHealth);
 	      writeShort(k+32, unit2Data, units[idx].attack);
 	      writeShort(k+34, unit2Data, units[idx].defense);
 	      writeShort(k+36, unit2Data, units[idx].cost);
 	      writeShort(k+38, unit2Data, units[idx].experience);
 	      writeShort(k+40, unit2Data, units[idx].upkeep);
 	      writeShort(k+42, unit2Data, units[idx].kills);
 	      for (int n = 0; n < 10; n++) {
 	        writeShort(k+44+(n<<1), unit2Data, units[idx].skillRanges[n]);
 	        writeShort(k+64+(n<<1), unit2Data, units[idx].skillCosts[n]);
 	      }
 	    }
 	    dataCiv.addRecord(unit2Data, 0, unit2Data.length);
 	    byte[] playerData = new byte[280];
 	    for (int idx = 0; idx < 5; idx++) {
 	      int k = idx * 56;
 	      for (int t = 0; t < 14; t++) {
 	        playerData[k+t] = (byte)(players2[idx].researched[t] ? 1 : 0);
 	        writeShort(k+14+(t<<1), playerData, players2[idx].costs[t]);
 	      }
 	      playerData[k+42] = (byte)(players2[idx].isHuman ? 1 : 0);
 	      playerData[k+43] = players2[idx].faction;
 	      playerData[k+44] = players2[idx].colour;
 	      playerData[k+45] = players2[idx].strategy;
 	      playerData[k+46] = players2[idx].alliance;
 	      playerData[k+47] = players2[idx].aiLevel;
 	      playerData[k+48] = players2[idx].diplomacy;
 	      playerData[k+49] = players2[idx].personality;
 	      playerData[k+50] = players2[idx].stance;
 	      playerData[k+51] = players2[idx].handicap;
 	      writeShort(k+52, playerData, players2[idx].victoryPoints);
 	      writeShort(k+54, playerData, players2[idx].reserveGold);
 	    }
 	    dataCiv.addRecord(playerData, 0, playerData.length);
 	    int idx = 0;
 	    // 8 bytes of size, then one byte per map cell, then 8 animations of 3 bytes, so 1112 = 8 +
 	    // 1080 + 24. mapWidth * mapHeight must stay at most 1080, the same limit as the flag and
 	    // cell records. Past it arraycopy throws, and the catch below drops the rest of the save.
 	    byte[] mapData = new byte[1112];
 	    writeInt(0, mapData, mapWidth);
 	    writeInt(4, mapData, mapHeight);
 	    for (int x = 0; x < mapWidth; x++) {
 	      System.arraycopy(gridState[x], 0, mapData, 8+idx, mapHeight);
 	      idx += mapHeight;
 	    }
 	    for (int n = 0; n < 8; n++) {
 	      System.arraycopy(animations[n], 0, mapData, 8+idx, 3);
 	      idx += 3;
 	    }
 	    dataCiv.addRecord(mapData, 0, mapData.length);
 	    idx = 0;
 	    byte[] flagData = new byte[2160];
 	    for (int x = 0; x < mapWidth; x++)
 	      for (int y = 0; y < mapHeight; y++) {
 	        writeShort(2*idx, flagData, flagGrid[x][y]);
 	        idx++;
 	      }
 	    dataCiv.addRecord(flagData, 0, flagData.length);
 	    idx = 0;
 	    byte[] cellData = new byte[1080];
 	    for (int x = 0; x < mapWidth; x++) {
 	      System.arraycopy(cellCodes[x], 0, cellData, idx, mapHeight);
 	      idx += mapHeight;
 	    }
 	    dataCiv.addRecord(cellData, 0, cellData.length);
 	    idx = 0;
 	    // 5 achievement flags + 5 * (43 explored + 4 slots) + 7 ints + 5 * 3 ints + turn = 5 + 235
 	    // + 28 + 60 + 4 = 332 bytes, all used.
 	    byte[] stateData = new byte[332];
 	    for (int n = 0; n < 5; n++) { stateData[idx] = (byte)(achievementFired[n] ? 1 : 0); idx++; }
 	    for (int n = 0; n < 5; n++) {
 	      for (int j = 0; j < 43; j++) { stateData[idx] = (byte)(explored[n][j] ? 1 : 0); idx++; }
 	      System.arraycopy(slots[n], 0, stateData, idx, 4);
 	      idx += 4;
 	    }
 	    writeInt(idx, stateData, gold); idx += 4;
 	    writeInt(idx, stateData, levelIndex); idx += 4;
 	    writeInt(idx, stateData, grain); idx += 4;
 	    writeInt(idx, stateData, iron); idx += 4;
 	    writeInt(idx, stateData, cursorX); idx += 4;
 	    writeInt(idx, stateData, cursorY); idx += 4;
 	    writeInt(idx, stateData, playerCount); idx += 4;
 	    for (int n = 0; n < 5; n++) {
 	      writeInt(idx, stateData, coins[n]); idx += 4;
 	      writeInt(idx, stateData, barValues[n]); idx += 4;
 	      writeInt(idx, stateData, barLabelIds[n]); idx += 4;
 	    }
 	    writeInt(idx, stateData, turn); idx += 4;
 	    dataCiv.addRecord(stateData, 0, stateData.length);
 	  }
 	  // settings header, stored as record 8
 	  int idx = 0;
 	  // 5 single bytes plus 5 bonus ints: 5 + 20 = 25.
 	  byte[] hdr = new byte[25];
 	  hdr[idx++] = (byte)(dirty ? 1 : 0);
 	  hdr[idx++] = (byte)(musicOn ? 1 : 0);
 	  hdr[idx++] = (byte)(vibrateOn ? 1 : 0);
 	  hdr[idx++] = dialogResult;
 	  hdr[idx++] = newScoreRank;
 	  for (int n = 0; n < 5; n++) { writeInt(idx, hdr, bonusList[n]); idx += 4; }
 	  if (!highScoreChanged) dataCiv.addRecord(hdr, 0, hdr.length);
 	  else                   dataCiv.setRecord(8, hdr, 0, hdr.length);
 	  dataCiv.closeRecordStore();
 	} catch (Exception ex) {
 	}
 }

 public int chebyshevDistance(int x1, int y1, int x2, int y2) {
 	// Larger of the two axis gaps. (0,0) to (3,-5) gives 5.
 	if (Math.abs(x1 - x2) >= Math.abs(y1 - y2)) return Math.abs(x1 - x2);
 	else return Math.abs(y1 - y2);
 }

 // Draws the absolute value of x right-aligned with digits from bgImage; y2 selects the digit style.
 public void drawNumber(int x, int y, int y1, int y2) {
 	// val grows only while a digit was drawn. Once x / val reaches 0 the remaining passes do
 	// nothing, so leading zeros are skipped and 0 still prints one "0".
 	int val = 1;
 	if (x < 0) x *= -1;
 	// At most 8 digits. The last pass draws x / 10^7 % 10, so higher digits are dropped.
 	for (int numPrint = 0; numPrint < 8; numPrint++) {
 	  int tmp = x / val;
 	  if (numPrint == 0 || tmp != 0) {
 	    int tmp2 = tmp % 10;
 	    // The digit with weight 10^numPrint is drawn at y - 1 - 5 * numPrint. 305 puts 5 at y - 1,
 	    // 0 at y - 6, 3 at y - 11. The glyph is taken from column digit * 5, and a y2 other than 0
 	    // to 2 draws nothing.
 	    if (y2 == 0) drawClippedImage(bgImage, y + 5 * (7 - numPrint) - 36, y1, tmp2 * 5, 7, 5, 7);
 	    else if (y2 == 1) drawClippedImage(bgImage, y + 5 * (7 - numPrint) - 36, y1, tmp2 * 5, 14, 3, 5);
 	    else if (y2 == 2) drawClippedImage(bgImage, y + 5 * (7 - numPrint) - 36, y1, tmp2 * 5, 0, 3, 5);
 	    val *= 10;
 	  }
 	}
 }

 public void drawProgressBar(int maxValue, int value, int x, int y, int width, int height) {
 	int filled = 0;
 	// Fixed point with 1024 as one pixel. maxValue 200 over width 50 gives step 4096, and value
 	// 100 fills 25 pixels. With a nonzero value, maxValue * 1024 must be at least width, or step
 	// is 0 and the division throws.
 	int step = maxValue * 1024 / width;
 	if (value != 0) filled = value * 1024 / step;
 	graphics.setColor(0xFFFFFF);
 	graphics.fillRect(x, y, width, height);
 	graphics.setColor(65280);
 	graphics.fillRect(x, y, filled, height);
 }

 // Reads image number IndexOfImageInsideIDT from the packed resource "/<fileName>.idt".
 public Image loadSprite(String fileName, int IndexOfImageInsideIDT) {
 	byte buffer[] = new byte[4];
 	try {
 	  resourceStream = getClass().getResourceAsStream("/" + fileName + ".idt");
 	  resourceStream.read(buffer, 0, 4);
 	  int totalImage = readInt(0, buffer);
 	  resourceStream.skip(IndexOfImageInsideIDT << 2);
 	  resourceStream.read(buffer, 0, 4);
 	  int addressOfImage1 = readInt(0, buffer);
 	  resourceStream.read(buffer, 0, 4);
 	  int addressOfImage2 = readInt(0, buffer);
 	  // The stream now sits after the count, the offsets up to IndexOfImageInsideIDT and two more.
 	  // This skips the rest of a count+1 entry offset table plus addressOfImage1, so offsets count
 	  // from the end of that table. Example: count 3, index 1: at byte 16, skip 4 + addr1, landing
 	  // at 20 + addr1.
 	  resourceStream.skip(((totalImage - IndexOfImageInsideIDT - 1) << 2) + addressOfImage1);
 	  // Image length is the gap to the next offset, so the table needs one extra entry after the
 	  // last image.
 	  byte imageData[] = new byte[addressOfImage2 - addressOfImage1];
 	  resourceStream.read(imageData, 0, addressOfImage2 - addressOfImage1);
 	  resourceStream.close();
 	  resourceStream = null;
 	  // animTicks advances and a repaint is requested once per loaded image, with a 10 ms pause
 	  // before decoding. Any failure returns null.
 	  animTicks++;
 	  repaint();
 	  try {
 	    Thread.sleep(10);
 	  } catch (Exception ignored) {
 	  }
 	  return Image.createImage(imageData, 0, addressOfImage2 - addressOfImage1);
 	} catch (Exception ex) {
 	  return null;
 	}
 }

 public void playMusic(int musicID, int loopCount) {
 	// Does nothing while music is off. Otherwise the current track is stopped first, so at most
 	// one player is held.
 	if (musicOn) {
 	  stopMusic();
 	  try {
 	    musicStream = getClass().getResourceAsStream("/" + musicID + ".mid");
 	    // musicPlayers has two slots, so musicID must be 0 or 1 and names "/0.mid" or "/1.mid".
 	    musicPlayers[musicID] = Manager.createPlayer(musicStream, "audio/midi");
 	    musicPlayers[musicID].setLoopCount(loopCount);
 	    musicPlayers[musicID].realize();
 	    musicPlayers[musicID].start();
 	    // audio is set only once start succeeds. After a failure no track is recorded, and
 	    // stopMusic has nothing to stop.
 	    audio = musicID;
 	    musicStream = null;
 	  } catch (Exception ignored) {
 	  }
 	}
 }

 public void stopMusic() {
 	if (audio != -1) {
 	  try {
 	    musicPlayers[audio].stop();
 	    musicPlayers[audio].close();
 	    musicPlayers[audio] = null;
 	    // Reached only if stop and close both succeed. Otherwise audio stays set and the next call
 	    // tries again.
 	    audio = -1;
 	  } catch (Exception ignored) {
 	  }
 	}
 }

  public void resetTurnState() {
   turn = 0;
   offsetY = 0;
   currentSide = 1;
   sideIndex = 1;
   offsetX = 0;
   abilityUsed = false;
 }

}
