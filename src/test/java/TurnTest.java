/*
 * Plays whole turns through the keys and the game thread. newGame starts a game and founds the
 * first town, and the tests set fields of the shared GameCanvas while the founding dialog keeps
 * the thread idle. endTurn then presses '*' and waits for the year to change. Dialogs that follow
 * are awaited with waitDialog and answered with fire or '#'; the research choice, screen 26, is
 * taken with chooseResearch; and end screens are handled by recordScoreAndLeave. The static g is
 * the canvas of the latest newGame, and whatever a test leaves open is cleared by the next
 * newGame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The end of the turn: the computer players, the towns' economy, research, news and the end of the game. */
public class TurnTest {
    /**
     * NO is the '#' key, which answers No in news dialogs and leaves screens.
     */
    static final int FIRE = GameHarness.FIRE, NO = GameHarness.POUND;
    static GameCanvas g;

    static void press(int key, int times) {
        GameHarness.press(key, times);
    }

    static void press(int key) {
        GameHarness.press(key);
    }

    static boolean shows(String text) {
        // Line breaks become spaces, so a text wrapped over two lines still matches.
        return GameHarness.screen().replace('\n', ' ').indexOf(text) >= 0;
    }

    /**
     * A new game through the menus at the easiest level (or levelsUp above the first entry); the settler
     * founds the first town through its order list. Returns the town with the dialog that tells of it
     * still open: the game thread is idle, so the test can set up.
     */
    static int newGame(int levelsUp) {
        g = GameHarness.game();
        if (g.screenState < 6)
            GameHarness.toTitle();
        // Closes up to 50 screens left open, using fire on a research choice and '#' on others. On
        // the map it waits until queueIndex reaches 30.
        for (int i = 0; i < 50 && g.screenState >= 14 && (g.screenState != 14 || g.queueIndex < 30); i++)
            if (g.screenState != 14) // what the last test left open: news, the town, the research choice
                press(g.screenState == 26 ? FIRE : NO);
            else
                GameHarness.pause(20);
        // Any other screen is replaced directly by the title.
        if (g.screenState != 6)
            g.changeScreen(6);
        press(FIRE);
        // With continueChoice 1 the play menu highlights Continue, and up moves to New.
        if (g.continueChoice == 1)
            press(GameHarness.UP); // New rather than Continue
        press(FIRE);
        GameHarness.waitForScreen(9, 20000);
        // Each press of up moves one level from the first entry; 1 gives the hardest.
        press(GameHarness.UP, levelsUp);
        // Fire four times takes the level, map, nations and nation. The greeting dialog, 33, is
        // then closed, and '5' and four rights reach Found city in the order list.
        press(FIRE, 4);
        GameHarness.waitForScreen(33, 5000);
        press(FIRE);
        press('5');
        press(GameHarness.RIGHT, 4); // Found city
        press(FIRE);
        assertTrue(shows("was founded"));
        // The founding dialog stays open, so the caller must close it with fire.
        return g.cityIds[0][0];
    }

    static int newGame() {
        return newGame(0);
    }

    /** '*' on the map with nothing left to move; returns once the computer players are done. */
    static void endTurn() {
        GameHarness.waitForScreen(14, 5000);
        // '*' may need several presses before the turn ends; the loop stops once the year changes
        // or another screen opens.
        int year = g.gameYear;
        for (int i = 0; i < 20 && g.screenState == 14 && g.gameYear == year; i++)
            press(GameHarness.STAR);
        long end = System.currentTimeMillis() + 30000;
        // Waits while screen 29 shows, or while the map still has the old year. It checks that the
        // game thread is alive and that the turn ends within 30 seconds, with currentSide in the
        // failure message.
        while (g.screenState == 29 || g.gameYear == year && g.screenState == 14) {
            assertTrue("game thread died", g.gameThread.isAlive());
            assertTrue("turn stuck at side " + g.currentSide, System.currentTimeMillis() < end);
            GameHarness.pause(20);
        }
    }

    /** Waits for a news dialog (33 to 35) over the map. */
    static void waitDialog() {
        // Up to 250 pauses of 20 ms, about five seconds.
        for (int i = 0; i < 250 && (g.screenState < 33 || g.screenState > 35); i++)
            GameHarness.pause(20);
        assertTrue("no dialog, at " + g.screenState, g.screenState >= 33 && g.screenState <= 35);
    }

    /** Closes the dialog and ends the first turn; returns on the research choice that follows it. */
    static void firstTurn() {
        press(FIRE);
        endTurn();
        GameHarness.waitForScreen(26, 5000);
    }

    /** Picks the highlighted advance and goes back to the map. */
    static void chooseResearch() {
        press(FIRE);
        GameHarness.waitForScreen(14, 5000);
    }

    @Test
    public void starEndsTurnComputerPlayersFoundTownsYearAdvances() {
        // Years go up by 20 a turn from -4000, and by the end of the first turn each rival's only
        // unit has become a town.
        newGame();
        press(FIRE);
        assertEquals(-4000, g.gameYear);
        assertEquals(1, GameCanvas.unitCounts[1]);
        endTurn();
        assertEquals(-3980, g.gameYear);
        assertEquals(1, g.townCounts[1]); // each rival's settler founded its town
        assertEquals(1, g.townCounts[2]);
        assertEquals(0, GameCanvas.unitCounts[1]);
        assertEquals(26, g.screenState);
        chooseResearch();
    }

    @Test
    public void townGrowsBuildsPaysUpkeepAndTakesTaxes() {
        int t = newGame();
        firstTurn();
        Town town = g.towns[t];
        // One food short of a full box grows the town from 1 to 2, and progress 10 completes the
        // Warriors, which come out veteran from the Barracks. The two tax collectors give 4 coins
        // and the upkeep takes 1, so the coins end 3 higher.
        town.foodStock = (short) (g.computeFoodBoxSize(t) - 1);
        town.progress = 10; // Warriors cost 10
        town.improvements[2] = true; // Barracks: upkeep 1, veteran units
        town.taxCollectors = 2; // 2 coins each
        g.civilizations[0].taxRate = 0; // the trade goes to science
        g.civilizations[0].scienceRate = 10;
        int coins = g.coins[0], bar = g.researchProgress[0];
        chooseResearch();
        endTurn();
        assertEquals(2, town.size);
        assertEquals(coins + 4 - 1, g.coins[0]);
        assertTrue(g.researchProgress[0] > bar);
        // The new unit is the first one the town supports, and it stands on the town.
        int unit = town.supportedUnits[0];
        assertTrue(unit >= 0 && g.units[unit].alive && g.units[unit].veteran);
        assertEquals(0, g.units[unit].type);
        assertEquals(town.posX, g.units[unit].tileX);
        waitDialog();
        assertTrue(shows("Production of Warriors is complete"));
        // '#' answers No to the news and returns to the map.
        press(NO);
        GameHarness.waitForScreen(14, 5000);
    }

    @Test
    public void famineNewsYesOpensTheTown() {
        int t = newGame();
        firstTurn();
        // Size 2 in disorder starves to 1, and Yes on the famine news opens that town, screen 25.
        g.towns[t].size = 2;
        g.towns[t].phase = 10; // in disorder: no food this turn
        chooseResearch();
        endTurn();
        assertEquals(1, g.towns[t].size);
        waitDialog();
        assertTrue(shows("Famine in") && shows("Yes"));
        press(FIRE); // Yes
        GameHarness.waitForScreen(25, 5000);
        assertEquals(t, g.selectedIndex);
        press(NO);
        GameHarness.waitForScreen(14, 5000);
    }

    @Test
    public void discoveryIsAnnouncedAndOpensTheResearchChoice() {
        newGame();
        firstTurn();
        // The first advance offered is the highlighted one, and 1000 points of progress finish it
        // this turn.
        int goal = g.availableIds[0][0];
        g.researchProgress[0] = 1000;
        chooseResearch();
        assertEquals(goal, g.researchTargets[0]);
        endTurn();
        waitDialog();
        assertTrue(shows("Your scholars have discovered"));
        assertTrue(g.knownTechs[0][goal]);
        press(FIRE);
        GameHarness.waitForScreen(26, 5000);
        assertTrue(shows("Choose research"));
        // After the discovery the choice opens again, and down picks the second advance.
        int second = g.availableIds[0][1];
        press(GameHarness.DOWN);
        chooseResearch();
        assertEquals(second, g.researchTargets[0]);
        assertFalse(goal == second);
    }

    @Test
    public void manyTurnsComputerPlayersMoveFightAndFoundTowns() {
        int t = newGame(1); // the hardest level: the rivals grow fastest
        // Ten type 8 units with order 12 fill the garrison slots; walls (improvement 4) and 1000
        // coins help the town last while the rivals grow.
        int[] guards = new int[10]; // ten fortified musketeers behind walls hold the town meanwhile
        for (int i = 0; i < 10; i++) {
            guards[i] = g.spawnUnit((byte) 8, (byte) 0, g.towns[t].posX, g.towns[t].posY);
            g.units[guards[i]].order = 12;
            g.towns[t].garrison[i] = (short) guards[i];
        }
        g.towns[t].improvements[4] = true;
        g.coins[0] = 1000;
        press(FIRE);
        int moves = 0, turns = 0, fights = 0;
        int[] at = new int[150];
        // Runs turns until the rivals have founded at least 3 towns, their units have moved at
        // least 20 times, and a guard has fought, with 120 turns at most.
        while (g.civilizations[1].citiesFounded + g.civilizations[2].citiesFounded < 3 || moves < 20 || fights == 0) {
            assertTrue("after " + turns + " turns: " + moves + " moves, " + fights + " fights", turns++ < 120);
            for (int i = 0; i < 150; i++)
                at[i] = g.units[i].alive && g.units[i].owner > 0 ? g.units[i].tileX * 100 + g.units[i].tileY : -1;
            endTurn();
            for (int i = 0; i < 150; i++)
                if (at[i] >= 0 && g.units[i].alive && at[i] != g.units[i].tileX * 100 + g.units[i].tileY)
                    moves++;
            // Recounted every turn: a guard that has become veteran or has died was attacked.
            fights = 0;
            for (int i = 0; i < 10; i++)
                if (g.units[guards[i]].veteran || !g.units[guards[i]].alive)
                    fights++; // a guard was attacked
            // Closes whatever opened during the turn, taking research with fire; every such screen
            // must lie between 25 and 35.
            for (int i = 0; i < 50 && g.screenState != 14; i++) {
                assertTrue("at " + g.screenState, g.screenState >= 25 && g.screenState <= 35);
                press(g.screenState == 26 ? FIRE : NO);
            }
        }
    }

    /** Fire on an end screen records the score (19); fire there returns to the title. */
    static void recordScoreAndLeave() {
        press(FIRE);
        GameHarness.waitForScreen(19, 5000);
        // A rank below 5 means the score entered the table, and the screen must show it.
        assertTrue(g.newScoreRank < 5);
        assertTrue(shows(String.valueOf(g.highScores[g.newScoreRank])));
        press(FIRE);
        GameHarness.waitForScreen(6, 5000);
    }

    @Test
    public void theYear2000EndsTheGame() {
        newGame();
        firstTurn();
        // From 1999, one turn reaches 2000, which ends the game on screen 38.
        g.gameYear = 1999;
        chooseResearch();
        endTurn();
        assertEquals(38, g.screenState);
        assertTrue(shows("The year 2000"));
        recordScoreAndLeave();
    }

    @Test
    public void nothingLeftToResearchEndsTheGame() {
        newGame();
        // With all 43 advances known, the end of the turn shows screen 37 instead of screen 26.
        for (int i = 0; i < 43; i++)
            g.knownTechs[0][i] = true;
        press(FIRE);
        endTurn();
        assertEquals(37, g.screenState); // instead of the research choice
        assertTrue(shows("every advance"));
        recordScoreAndLeave();
    }

    static void removeUnitsOf(int side, int but) {
        // Removes every living unit of the side except the one at index but; -1 keeps none.
        for (int i = 0; i < 150; i++)
            if (g.units[i].alive && g.units[i].owner == side && i != but)
                g.removeUnit(i);
    }

    @Test
    public void rivalsDestroyedAreReportedThenTheGameIsWon() {
        newGame();
        // Side 1 has no units and no towns, so it is wiped out once the founding dialog closes.
        // Removing side 2 then leaves no rival and ends the game at once on screen 36.
        removeUnitsOf(1, -1); // its settler, before it founds a town
        press(FIRE);
        waitDialog();
        assertTrue(shows("have been wiped out"));
        assertFalse(g.civilizations[1].alive);
        removeUnitsOf(2, -1);
        assertEquals(36, g.screenState);
        assertTrue(shows("You have conquered the world"));
        recordScoreAndLeave();
    }

    @Test
    public void losingTheLastTownToARivalEndsTheGame() {
        int t = newGame();
        short x = g.towns[t].posX, y = g.towns[t].posY;
        // A side 1 unit of type 3 one tile east, given order 6 onto the town, takes it during the
        // rivals' turn. With no town left, fire after the news brings the defeat screen, 39.
        g.orderUnit(g.spawnUnit((byte) 3, (byte) 1, (short) g.wrapX(x + 1), y), 6, x, y); // a legion next to it
        press(FIRE);
        endTurn();
        waitDialog();
        assertTrue(shows("has been destroyed"));
        assertEquals(0, g.townCounts[0]);
        press(FIRE);
        GameHarness.waitForScreen(39, 5000);
        assertTrue(shows("You are defeated"));
        recordScoreAndLeave();
    }

    /** Our second town, on a free start tile, founded through the order list; returns with the dialog open. */
    /** Closes the news that the town queue still brings, until the map is free. */
    static void settle() {
        // Up to 250 steps of 20 ms: news dialogs get '#' and other screens are waited on, until
        // the map shows with queueIndex at least 30.
        for (int i = 0; i < 250 && (g.screenState != 14 || g.queueIndex < 30); i++)
            if (g.screenState >= 33 && g.screenState <= 35)
                press(NO);
            else
                GameHarness.pause(20);
    }

    static int secondTown() {
        for (int k = 0; k < 5; k++) {
            // Tries the five start positions of this map, rows mapIndex * 5 to mapIndex * 5 + 4,
            // using columns 2 and 3; a tile with flag 64 or 32 set is skipped.
            short x = g.startPositions[g.mapIndex * 5 + k][2], y = g.startPositions[g.mapIndex * 5 + k][3];
            if (!g.hasTileFlag(64, x, y) && !g.hasTileFlag(32, x, y)) {
                // Places a type 9 unit of side 0 there. The first fire closes the dialog newGame
                // left open, the same keys then found the town, and townAt gives its id.
                g.spawnUnit((byte) 9, (byte) 0, x, y);
                press(FIRE);
                press('5');
                press(GameHarness.RIGHT, 4);
                press(FIRE);
                assertTrue(shows("was founded"));
                return g.townAt(x, y);
            }
        }
        // Reached only when all five start tiles have one of the two flags.
        throw new AssertionError("no free start");
    }

    /** The town works every tile around it (5 by 5 less the corners), with the given extra tile flags. */
    static void workAllTiles(int town, int flags) {
        // Covers all 25 offsets from -2 to 2, setting flag 256 with the extra flags and giving
        // each tile to the town.
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++) {
                g.setTileFlag(256 | flags, g.towns[town].posX + dx, g.towns[town].posY + dy);
                g.tileTown((short) town, g.towns[town].posX + dx, g.towns[town].posY + dy);
            }
    }

    @Test
    public void incomeAfterLoadingSumsEachTownsOwnTax() {
        int first = newGame();
        int second = secondTown();
        // Flag 16 on its tiles makes the second town's trade differ from the first town's.
        workAllTiles(second, 16); // roads: more trade than the first town
        g.civilizations[0].taxRate = 10; // all trade to taxes
        g.civilizations[0].scienceRate = 0;
        press(FIRE);
        settle();
        // '#' opens the game menu, down moves to Save, and two fires save and confirm.
        press(NO); // game menu, Save, Yes
        press(GameHarness.DOWN);
        press(FIRE, 2);
        GameHarness.waitForScreen(31, 5000);
        // The title is set directly; fire with Continue highlighted loads the saved game.
        g.changeScreen(6);
        press(FIRE); // Continue
        assertEquals(1, g.continueChoice);
        press(FIRE);
        GameHarness.waitForScreen(14, 20000);
        assertTrue(g.towns[second].trade != g.towns[first].trade);
        // With tax at 10, all trade is tax, so the gold gained after loading must equal the two
        // towns' trade added together.
        assertEquals(g.towns[first].trade + g.towns[second].trade, g.goldGained);
    }

    @Test
    public void aTownLostToFamineLeavesTheNextTownItsFood() {
        int first = newGame();
        int second = secondTown();
        // Size 1 in disorder starves and the town is lost; the second town moves to the front of
        // cityIds and still has food in its box.
        g.towns[first].phase = 10; // in disorder: no food, and size 1 starves away
        press(FIRE);
        endTurn();
        assertFalse(g.towns[first].alive);
        assertEquals(second, g.cityIds[0][0]);
        assertTrue(g.towns[second].foodStock > 0);
        chooseResearch();
    }

    @Test
    public void aComputerWonderPlanCountsDownFromTheWondersCost() {
        newGame();
        // Checks the tile type before placing a side 1 settler there. The settler founds with
        // order 0, and the rival's other units are removed so this becomes its first town.
        assertEquals(1, g.terrainAt(13, 9)); // plains, on the Old World's isthmus
        int s = g.spawnUnit((byte) 9, (byte) 1, (short) 13, (short) 9);
        g.orderUnit(s, 0, 13, 9); // the rival's only settler
        removeUnitsOf(1, s);
        firstTurn();
        int town = g.cityIds[1][0];
        // Flag 256 on every tile lets the town work them all. production -127 leaves no choice
        // made, and the known tech 18 with collectBuildableImprovements rebuilds side 1's list so
        // wonder 11 can be planned.
        workAllTiles(town, 0); // more than 4 shields
        g.towns[town].productionKind = 2; // as a capture leaves a town that was building an improvement
        g.towns[town].production = -127;
        g.knownTechs[1][18] = true; // Invention: Leonardo's Workshop (cost 400) can be planned
        g.collectBuildableImprovements(1, -1);
        chooseResearch();
        endTurn();
        // After one turn the plan names this town with a countdown above 0; after another turn the
        // wonder is still not built.
        assertEquals(town, g.researchPlans[1][1]);
        assertTrue("countdown " + g.researchPlans[1][2], g.researchPlans[1][2] > 0);
        endTurn();
        assertFalse(g.civilizations[1].wonders[11]); // not built at once
    }

    @Test
    public void aComputerUnitThatCannotFortifyInAFullTownEndsItsMove() {
        newGame();
        firstTurn();
        int town = g.cityIds[1][0];
        short x = g.towns[town].posX, y = g.towns[town].posY;
        // Ten type 6 units of side 1 with order 12 fill all ten garrison slots, so the extra
        // warriors have no slot.
        for (int k = 0; k < 10; k++) { // a full garrison
            int u = g.spawnUnit((byte) 6, (byte) 1, x, y);
            g.units[u].order = 12;
            g.towns[town].garrison[k] = (short) u;
        }
        int warriors = g.spawnUnit((byte) 0, (byte) 1, x, y);
        // Our fortified horsemen 2 tiles off: the warriors are in their reach, they are not in the warriors'.
        int[][] offsets = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {-2, -2}, {2, -2}, {-2, 2}};
        // Takes the first offset whose tile is not terrain 3 or 16 and lacks flag 64, and puts a
        // type 1 unit of side 0 there with order 12.
        for (int k = 0; ; k++) {
            int hx = g.wrapX(x + offsets[k][0]), hy = y + offsets[k][1], terrain = g.terrainAt(hx, hy);
            if (terrain != 3 && terrain != 16 && !g.hasTileFlag(64, hx, hy)) {
                g.units[g.spawnUnit((byte) 1, (byte) 0, (short) hx, (short) hy)].order = 12;
                break;
            }
        }
        chooseResearch();
        endTurn();
        // -3960 shows the second turn ended, so the rival's turn went on past the warriors, which
        // stay on the town's column.
        assertEquals(-3960, g.gameYear);
        assertEquals(x, g.units[warriors].tileX);
    }

    @Test
    public void aUnitSentWhereNoWaypointIsVisibleStops() {
        newGame();
        firstTurn();
        int town = g.cityIds[1][0];
        int warriors = g.spawnUnit((byte) 0, (byte) 1, g.towns[town].posX, g.towns[town].posY);
        // The warriors get order 6 to (18, 13); the turn must still end and they must stay on the
        // town.
        assertEquals(16, g.terrainAt(18, 13)); // the inner sea, out of sight of every waypoint
        g.orderUnit(warriors, 6, 18, 13);
        chooseResearch();
        endTurn();
        assertEquals(-3960, g.gameYear);
        assertEquals(g.towns[town].posX, g.units[warriors].tileX);
        assertEquals(g.towns[town].posY, g.units[warriors].tileY);
    }

    @Test
    public void aStrandedComputerTownKeepsGivingOrders() {
        newGame();
        firstTurn();
        Town town = g.towns[g.cityIds[1][0]];
        // A town in phase 1 that cannot expand must still move on to phase 2 during its turn.
        town.phase = 1; // the settler step
        town.expansionBlocked = true; // no room left around it for a new town
        chooseResearch();
        endTurn();
        assertEquals(2, town.phase);
    }

    @Test
    public void aRivalsWonderGivesUsNoExtraDiscovery() {
        newGame();
        firstTurn();
        Town town = g.towns[g.cityIds[1][0]];
        // Progress of wonderStats[8][1] times 100 completes wonder 8 for side 1 this turn, while
        // 1000 points finish our research.
        town.productionKind = 2; // King Richard's Crusade, complete at the end of this turn
        town.production = 8;
        town.progress = (short) (g.wonderStats[8][1] * 100);
        g.researchProgress[0] = 1000; // and our research goal
        chooseResearch();
        endTurn();
        assertTrue(g.civilizations[1].wonders[8]);
        // One discovery uses up the progress, leaving 0, and the rival's wonder adds no second
        // discovery.
        assertEquals(0, g.researchProgress[0]);
    }

    @Test
    public void anEmptyTreasuryIsReportedAndABuildingSold() {
        int t = newGame();
        firstTurn();
        g.towns[t].improvements[2] = true; // Barracks: upkeep 1
        g.civilizations[0].taxRate = 0; // no taxes
        g.civilizations[0].scienceRate = 10;
        // One coin, no tax and 1 coin of upkeep: the first turn ends at 0, and the second reports
        // the empty treasury and sells the Barracks.
        g.coins[0] = 1;
        chooseResearch();
        endTurn(); // the last coin goes
        assertEquals(0, g.coins[0]);
        endTurn();
        waitDialog();
        // The two news items can come in either order, so each of the two dialogs is checked for
        // both texts.
        boolean empty = shows("Your treasury is empty"), sold = shows("Barracks");
        press(FIRE);
        waitDialog();
        empty |= shows("Your treasury is empty");
        sold |= shows("Barracks");
        press(FIRE);
        assertTrue(empty && sold);
        assertFalse(g.towns[t].improvements[2]);
    }
}
