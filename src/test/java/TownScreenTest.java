/*
 * Tests the town screen in a game with one town. setUp builds that game through the menus with
 * gameWithTown, or reuses it while the map still shows a town. Each test opens the town with
 * openTown, works its tabs and goes back to the map, screen 14, so the next test can start from
 * there. Where keys would take long, fields of the shared GameCanvas are set directly. Tests that
 * change the town or the civilization restore the values in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The town screen: its four tabs, the tiles and citizens, production and buying, selling. */
public class TownScreenTest {
    static final int FIRE = GameHarness.FIRE, STAR = GameHarness.STAR, POUND = GameHarness.POUND;
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    GameCanvas g;

    /** Fire, pressed twice where the first press only brings the soft keys back (map and town). */
    static void select() {
        GameCanvas g = GameHarness.game();
        // On screens 14 and 25, while the game is not running, the first fire only brings the soft
        // keys back, so a second fire performs the action.
        if ((g.screenState == 14 || g.screenState == 25) && !g.running)
            GameHarness.press(FIRE);
        GameHarness.press(FIRE);
    }

    static void waitFor(int screen) {
        GameHarness.waitForScreen(screen, 20000);
    }

    /** Back to the map from a screen or dialog a test left open; stops on the title. */
    static void toMap() {
        GameCanvas g = GameHarness.game();
        // At most twelve steps: screen 29 is only waited on, 19 and 26 are left with fire, and
        // every other screen with '#'. The loop stops on the map or on the title.
        for (int i = 0; i < 12 && g.screenState != 14 && g.screenState != 6; i++) {
            if (g.screenState == 29)
                GameHarness.pause(200);
            else
                GameHarness.press(g.screenState == 19 || g.screenState == 26 ? FIRE : POUND);
        }
    }

    /** Ends the turn with '*' and waits for the next news, choosing the first research offered. */
    static void endTurnUntilNews() {
        GameCanvas g = GameHarness.game();
        GameHarness.press(STAR);
        long end = System.currentTimeMillis() + 20000;
        // News dialogs are screens 33 to 35. A research choice on the way, screen 26, takes the
        // highlighted advance, and twenty seconds is the limit.
        while (g.screenState < 33 || g.screenState > 35) {
            assertTrue("no news, at " + g.screenState, System.currentTimeMillis() < end);
            if (g.screenState == 26)
                GameHarness.press(FIRE);
            GameHarness.pause(20);
        }
    }

    /**
     * Leads to the map of a game with one town, the cursor on it: a new game through the menus
     * (title, Play, New, level, map, count, nation), then the settler founds the town through its
     * order list.
     */
    static GameCanvas gameWithTown() {
        GameCanvas g = GameHarness.game();
        if (g.screenState < 6)
            GameHarness.toTitle();
        toMap();
        // A game left by an earlier test is reused while side 0 still has a town.
        if (g.screenState == 14 && g.townCounts[0] > 0)
            return g;
        GameHarness.press(FIRE);
        waitFor(8);
        // When the play menu highlights Continue, down moves the highlight to New.
        if (g.continueChoice != 0)
            GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        // Screens 9 to 12 are the setup steps, and fire takes the default on each.
        for (int screen = 9; screen <= 12; screen++) {
            waitFor(screen);
            GameHarness.press(FIRE);
        }
        waitFor(33);
        GameHarness.press(FIRE);
        waitFor(14);
        // The first select on the map opens the settler's order list. The index of order 0 in
        // actionMenus[0] is the number of right presses needed to reach it.
        select();
        assertTrue("order list", g.actionListOpen);
        int found = 0;
        while (g.actionMenus[0][found] != 0)
            found++;
        GameHarness.press(RIGHT, found);
        select();
        // Founding shows news dialog 33, and after it side 0 must have exactly one town.
        waitFor(33);
        GameHarness.press(FIRE);
        waitFor(14);
        assertEquals(1, g.townCounts[0]);
        return g;
    }

    static int town() {
        // Gives the id of side 0's first town from cityIds.
        return GameHarness.game().cityIds[0][0];
    }

    /**
     * Fire on the town (on its box in the list, when units stand in it): screen 27, then the town
     * screen on its production tab.
     */
    static void openTown() {
        GameCanvas g = GameHarness.game();
        // A selectionMode of 1 is left with '#' before the cursor is placed.
        if (g.selectionMode == 1)
            GameHarness.press(POUND);
        // Puts the cursor straight onto the town instead of moving it with keys.
        g.cursorX = g.towns[town()].posX;
        g.cursorY = g.towns[town()].posY;
        select();
        // When units stand in the town, the first select leaves the map showing with confirmed
        // set, and a second select on the town's box opens it.
        if (g.screenState == 14 && g.confirmed)
            select();
        // Screen 25 is the town screen, and selectedIndex holds the id of the town shown.
        waitFor(25);
        assertEquals(town(), g.selectedIndex);
    }

    @Before
    public void setUp() {
        g = gameWithTown();
    }

    @Test
    public void fireOnTownOpensItsTabsAndHashReturns() {
        openTown();
        // The town opens on tab 1, production, where each unit is listed with three numbers in
        // brackets.
        assertEquals(1, g.townTab);
        String production = GameHarness.screen();
        assertTrue(production, production.indexOf("Warriors(1/1/1)") >= 0 && production.indexOf("Settlers(0/1/1)") >= 0);
        GameHarness.press(RIGHT);
        String status = GameHarness.screen();
        assertTrue(status, status.indexOf("In the city") >= 0 && status.indexOf("Supported") >= 0);
        GameHarness.press(RIGHT);
        assertTrue(GameHarness.screen().indexOf("Palace") >= 0);
        // The third right wraps from tab 3 to tab 0, which shows the name from townNames, and left
        // wraps back to 3.
        GameHarness.press(RIGHT);
        Town t = g.towns[town()];
        assertTrue(GameHarness.screen().indexOf(g.townNames[t.nameGroup][t.nameIndex]) >= 0);
        GameHarness.press(LEFT);
        assertEquals(3, g.townTab);
        GameHarness.press(POUND);
        waitFor(14);
    }

    @Test
    public void tileCursorAndSpecialistsMoveCitizens() {
        openTown();
        GameHarness.press(LEFT);
        assertEquals(0, g.townTab);
        Town t = g.towns[town()];
        int worked = -1;
        // Scans the 5 by 5 square row by row, skipping k = 12 (the town's own tile), for the first
        // tile that tileTown gives to this town. Column k % 5 and row k / 5 are the offsets from
        // the centre plus 2.
        for (int k = 0; k < 25 && worked < 0; k++)
            if (k != 12 && g.tileTown(t.posX - 2 + k % 5, t.posY - 2 + k / 5) == town())
                worked = k;
        assertTrue("a worked tile", worked >= 0);
        // '*' switches to the tile cursor, fadeMode 1, which starts on the town centre.
        GameHarness.press(STAR);
        assertEquals(1, g.fadeMode);
        // Moves from column 2 and row 2 to the worked tile. For example, k = 7 is column 2, row 1:
        // no sideways press and one up.
        GameHarness.press(worked % 5 < 2 ? LEFT : RIGHT, Math.abs(worked % 5 - 2));
        GameHarness.press(worked / 5 < 2 ? UP : DOWN, Math.abs(worked / 5 - 2));
        // The first select takes the citizen off the tile as an entertainer, and content[4] drops
        // to 0; the second select puts the citizen back to work.
        select();
        assertEquals(0, t.workedTiles);
        assertEquals(1, t.entertainers);
        assertEquals(0, g.content[4]);
        select();
        assertEquals(1, t.workedTiles);
        assertEquals(0, t.entertainers);
        assertEquals(1, g.content[4]);
        // With the cursor back on the centre, select leaves all size citizens working tiles.
        GameHarness.press(worked % 5 < 2 ? RIGHT : LEFT, Math.abs(worked % 5 - 2));
        GameHarness.press(worked / 5 < 2 ? DOWN : UP, Math.abs(worked / 5 - 2));
        select();
        assertEquals(t.size, t.workedTiles);
        GameHarness.press(POUND);
        assertEquals(0, g.fadeMode);
        // '0' opens specialist mode, fadeMode 2, where up turns a worker into an entertainer and
        // down turns it back.
        GameHarness.press('0');
        assertEquals(2, g.fadeMode);
        GameHarness.press(UP);
        assertEquals(1, t.entertainers);
        assertEquals(0, t.workedTiles);
        assertEquals(0, g.content[4]);
        GameHarness.press(DOWN);
        assertEquals(0, t.entertainers);
        assertEquals(1, t.workedTiles);
        assertEquals(1, g.content[4]);
        // The first '#' leaves the mode and the second leaves the town.
        GameHarness.press(POUND);
        GameHarness.press(POUND);
        waitFor(14);
    }

    @Test
    public void productionChangesAndBuyingItFinishesItNextTurn() {
        openTown();
        Town t = g.towns[town()];
        // Down and select pick the second buildable entry; up and select go back to the first, a
        // unit, shown by productionKind 0.
        GameHarness.press(DOWN);
        select();
        assertEquals(g.buildable[0][1], t.production);
        GameHarness.press(UP);
        select();
        assertEquals(0, t.productionKind);
        assertEquals(g.buildable[0][0], t.production);
        // One coin short of the price: the purchase brings dialog 34 with the start of message 18
        // and leaves the coins unchanged.
        int price = g.computeBuyCost();
        g.coins[0] = price - 1;
        select();
        waitFor(34);
        assertTrue(GameHarness.screen().indexOf(g.messages[18].substring(0, 10)) >= 0);
        GameHarness.press(FIRE);
        waitFor(25);
        assertEquals(price - 1, g.coins[0]);
        // With 5 coins over the price, dialog 33 names the price, and after it exactly 5 coins
        // remain.
        g.coins[0] = price + 5;
        select();
        waitFor(33);
        assertTrue(GameHarness.screen().indexOf(String.valueOf(price)) >= 0);
        GameHarness.press(FIRE);
        waitFor(25);
        assertEquals(5, g.coins[0]);
        GameHarness.press(POUND);
        waitFor(14);
        // The bought Warriors appear at the end of the turn: the news names them, side 0 gains one
        // unit, and fire on the news opens the town.
        int units = g.unitCounts[0];
        endTurnUntilNews();
        assertTrue(GameHarness.screen().indexOf("Warriors") >= 0);
        assertEquals(units + 1, g.unitCounts[0]);
        GameHarness.press(FIRE);
        waitFor(25);
        assertEquals(town(), g.selectedIndex);
        GameHarness.press(POUND);
        waitFor(14);
    }

    @Test
    public void sellingABuildingPaysForItAndKeepsTheMarkedProduction() {
        Town t = g.towns[town()];
        // Gives the town improvement 2 before it opens, so the buildings tab lists the Barracks.
        t.improvements[2] = true;
        openTown();
        // Up from the first production entry wraps to the last, which sets productionKind 2 with
        // production -127.
        GameHarness.press(UP);
        select();
        assertEquals(2, t.productionKind);
        assertEquals(-127, t.production);
        // Two lefts go from tab 1 to 0 and wrap to 3, the buildings tab.
        GameHarness.press(LEFT);
        GameHarness.press(LEFT);
        assertEquals(3, g.townTab);
        int coins = g.coins[0];
        // Select on the building asks on dialog 34, and up moves to Yes; the sale pays
        // improvementRules[2][1] times 10 coins.
        select();
        waitFor(34);
        assertTrue(GameHarness.screen().indexOf("Barracks") >= 0);
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        waitFor(25);
        assertFalse(t.improvements[2]);
        assertEquals(coins + g.improvementRules[2][1] * 10, g.coins[0]);
        assertTrue(GameHarness.screen().indexOf("Barracks") < 0);
        // Back on the production tab, the mark is still on the last entry, candidateCounts +
        // lastChoice + extraCounts - 1, after the sale.
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        assertEquals(g.candidateCounts[0] + g.lastChoice[0] + g.extraCounts[0] - 1, g.productionIndex);
        GameHarness.press(POUND);
        waitFor(14);
    }

    @Test
    public void militaryUnhappinessCountsEachCitizenOnce() {
        Town t = g.towns[town()];
        // Saves every value the test changes, so the finally block can restore them for the tests
        // that share this game.
        byte size = t.size, entertainers = t.entertainers, worked = t.workedTiles;
        Civilization p = g.civilizations[0];
        byte government = p.government, tax = p.taxRate, luxury = p.luxuryRate, science = p.scienceRate;
        // Size 5 with two entertainers: three workers, luxury 4 makes two of them happy and one
        // content. Two warriors away from home under government 3 weigh on them.
        t.size = 5;
        t.entertainers = 2;
        t.workedTiles = 3;
        // All trade goes to tax and science, so the only luxury comes from the entertainers.
        p.government = 3;
        p.taxRate = 5;
        p.luxuryRate = 0;
        p.scienceRate = 5;
        int[] abroad = new int[2];
        // Takes the first two unit slots whose alive flag is false, makes them type 0 two tiles
        // east of the town, and enters each one in the first free slot (-127) of supportedUnits.
        // abroad keeps those slots for the cleanup.
        for (int k = 0, n = 0, m = 0; n < 2; k++) {
            if (!g.units[k].alive) {
                g.units[k].type = 0;
                g.units[k].tileX = (short) g.wrapX(t.posX + 2);
                g.units[k].tileY = t.posY;
                while (t.supportedUnits[m] != -127)
                    m++;
                t.supportedUnits[m] = (short) k;
                abroad[n++] = m;
            }
        }
        try {
            openTown();
            // The three workers must add up to exactly 3 over happy, content and unhappy, with one
            // unhappy; a citizen counted twice would push the sum above 3.
            assertEquals(3, g.happy[4] + g.content[4] + g.unhappy[4]);
            assertEquals(1, g.unhappy[4]);
            GameHarness.press(POUND);
            waitFor(14);
        } finally {
            // Marks both support slots free again with -127.
            t.supportedUnits[abroad[0]] = t.supportedUnits[abroad[1]] = -127;
            t.size = size;
            t.entertainers = entertainers;
            t.workedTiles = worked;
            p.government = government;
            p.taxRate = tax;
            p.luxuryRate = luxury;
            p.scienceRate = science;
        }
    }

    @Test
    public void reopenedTownMarksTheWonderItBuilds() {
        // The tech of wonder 2 puts it in the list after improvement 2, Barracks.
        int tech = g.wonderStats[2][0];
        Town t = g.towns[town()];
        byte kind = t.productionKind, job = t.production;
        g.knownTechs[0][tech] = true;
        try {
            openTown();
            // Entry lastChoice[0] of buildableImprovements must be improvement 2, so the wonder
            // sits on line candidateCounts[0] + lastChoice[0] of the list.
            int wonder = g.candidateCounts[0] + g.lastChoice[0];
            assertEquals(2, g.buildableImprovements[0][g.lastChoice[0]]);
            // Moves down from productionCursor to the wonder's line and picks it; productionKind 2
            // is used for wonders as well.
            GameHarness.press(DOWN, wonder - g.productionCursor);
            select();
            assertEquals(2, t.productionKind);
            assertEquals(wonder, g.productionIndex);
            GameHarness.press(POUND);
            waitFor(14);
            // Reopening must put productionIndex back on the wonder's line.
            openTown();
            assertEquals(wonder, g.productionIndex);
            GameHarness.press(POUND);
            waitFor(14);
        } finally {
            // Forgets the tech and restores the production, so later tests find the town as
            // before.
            g.knownTechs[0][tech] = false;
            t.productionKind = kind;
            t.production = job;
        }
    }
}
