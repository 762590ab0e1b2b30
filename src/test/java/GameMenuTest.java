/*
 * Exercises the game menu that '#' opens from the map (screen 14 to screen 31). Each test starts
 * from TownScreenTest.gameWithTown(), a game in which player 0 owns a town. choose and government
 * count the DOWN presses needed from the cursor's current position, modulo the length of the list,
 * and then press fire; shows paints the screen and searches the recorded texts. Every test ends
 * back on the map, and the paging test restores the towns, counters and row height it changes,
 * because the same GameCanvas serves the tests that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The game menu on the map: government and rates, reports, settings and help, retiring. */
public class GameMenuTest {
    static final int FIRE = GameHarness.FIRE, STAR = GameHarness.STAR, POUND = GameHarness.POUND;
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    GameCanvas g;

    @Before
    public void setUp() {
        // selectionMode 1 means a unit is under control. '#' releases it so the '#' presses in
        // openMenu open the menu instead.
        g = TownScreenTest.gameWithTown();
        if (g.selectionMode == 1)
            GameHarness.press(POUND);
    }

    void openMenu() {
        // Presses '#' only while still on the map, at most three times, then waits for screen 31.
        // The menu must open on page 7, the list of seven entries.
        for (int i = 0; i < 3 && g.screenState == 14; i++)
            GameHarness.press(POUND);
        TownScreenTest.waitFor(31);
        assertEquals(7, g.menuPage);
    }

    /** '#' on the map opens the game menu on page 7; fire chooses one of its seven entries. */
    void choose(int entry) {
        openMenu();
        // The number of DOWN presses, counted with wrap-around, that brings the cursor to the
        // entry. For example, cursor 5 and entry 2 give (2 - 5 + 7) % 7 = 4 presses: 5, 6, 0, 1,
        // 2.
        GameHarness.press(DOWN, (entry - g.gameMenuCursor + 7) % 7);
        GameHarness.press(FIRE);
    }

    static boolean shows(String text) {
        return GameHarness.screen().indexOf(text) >= 0;
    }

    /** Government, then rates (0) or revolution (1). */
    void government(int choice) {
        choose(2);
        assertEquals(2, g.menuPage);
        assertTrue(shows(g.texts[24]) && shows(g.texts[25]));
        // A two-row list, so this gives 0 or 1 press. The dialog that opens is then identified by
        // dialogMode, which must equal the choice.
        GameHarness.press(DOWN, (choice - g.menuCursor + 2) % 2);
        GameHarness.press(FIRE);
        assertEquals(choice, g.dialogMode);
    }

    @Test
    public void hashOpensTheGameMenuAndBackReturnsToTheMap() {
        openMenu();
        // texts[6] to texts[12] are the labels of the seven entries; each is passed as the message
        // so a failure names the missing one.
        for (int k = 6; k <= 12; k++)
            assertTrue(g.texts[k], shows(g.texts[k]));
        // Entry 0 closes the menu and returns to the map.
        choose(0);
        TownScreenTest.waitFor(14);
    }

    @Test
    public void ratesMoveWithTheirSliders() {
        Civilization p = g.civilizations[0];
        government(0);
        // Rates count tenths. Any change to tax or luxury is balanced by scienceRate, as the
        // asserts below show.
        int tax = p.taxRate, luxury = p.luxuryRate, science = p.scienceRate;
        // The labels are drawn row by row: the first beside the taxRate bar, the second
        // beside the luxuryRate bar.
        String rates = "\n" + GameHarness.screen();
        // The newline put in front of the screen text lets the first label also match between two
        // newlines.
        int taxRow = rates.indexOf("\nTax\n"), luxuryRow = rates.indexOf("\nLux\n");
        assertTrue(rates, taxRow >= 0 && taxRow < luxuryRow);
        // DOWN moves from the tax row to the luxury row. RIGHT there raises luxury by one and
        // takes the tenth from science.
        GameHarness.press(DOWN);
        GameHarness.press(RIGHT);
        assertEquals(luxury + 1, p.luxuryRate);
        assertEquals(science - 1, p.scienceRate);
        // Back on the tax row, LEFT lowers tax by one. The tenth returns to science, which is back
        // at its starting value.
        GameHarness.press(UP);
        GameHarness.press(LEFT);
        assertEquals(tax - 1, p.taxRate);
        assertEquals(science, p.scienceRate);
        // Shown as tenths times ten: a tax of 4 becomes 3 and is drawn as "30%".
        assertTrue(shows((tax - 1) * 10 + "%") && shows((luxury + 1) * 10 + "%"));
        // The first '#' closes the rates dialog (dialogMode -1). The next two leave the government
        // page and then the menu.
        GameHarness.press(POUND);
        assertEquals(-1, g.dialogMode);
        GameHarness.press(POUND);
        GameHarness.press(POUND);
        TownScreenTest.waitFor(14);
    }

    @Test
    public void revolutionPassesThroughAnarchyToTheChosenGovernment() {
        // Marks government 2's tech as known to player 0, so the revolution list offers it.
        g.knownTechs[0][g.governmentTechs[2]] = true;
        government(1);
        assertTrue(shows(g.governmentNames[1]) && shows(g.governmentNames[2]));
        // The second row of the list is government 2.
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        TownScreenTest.waitFor(33);
        // Government reads 0 during the anarchy the revolution starts.
        assertEquals(0, g.civilizations[0].government);
        GameHarness.press(FIRE);
        TownScreenTest.waitFor(31);
        GameHarness.press(POUND, 3);
        TownScreenTest.waitFor(14);
        boolean told = false;
        // Ends turns for up to 60 s until the message naming the new government appears.
        long end = System.currentTimeMillis() + 60000;
        while (!told) {
            assertTrue("still " + g.civilizations[0].government, System.currentTimeMillis() < end);
            // On message boxes (33 to 35), the first ten characters of messages[1] are searched
            // and the box is dismissed. '|=' keeps told true once the message has been seen.
            if (g.screenState >= 33 && g.screenState <= 35) {
                told |= shows(g.messages[1].substring(0, 10));
                GameHarness.press(POUND);
            } else if (g.screenState == 14 || g.screenState == 25) {
                GameHarness.press(g.screenState == 14 ? STAR : POUND);
            } else if (g.screenState == 26) {
                GameHarness.press(FIRE);
            }
            GameHarness.pause(20);
        }
        assertEquals(2, g.civilizations[0].government);
    }

    @Test
    public void reportsShowTheFiveSections() {
        choose(3);
        assertEquals(3, g.menuPage);
        // Player 0's first town, whose name the first report must show.
        Town t = g.towns[g.cityIds[0][0]];
        // The text each of the five reports must show, in list order: the town name, three labels,
        // and texts[53] inside brackets.
        String[] shown = {g.townNames[t.nameGroup][t.nameIndex], g.texts[38], g.texts[39], g.texts[42], "[" + g.texts[53] + "]"};
        for (int report = 0; report < 5; report++) {
            assertTrue(shows(g.texts[13 + report]));
            GameHarness.press(FIRE);
            // panelMode holds the open report's index, and 5 is the report list itself.
            assertEquals(report, g.panelMode);
            assertTrue(shown[report], shows(g.texts[13 + report]) && shows(shown[report]));
            GameHarness.press(POUND);
            assertEquals(5, g.panelMode);
            // DOWN moves the list to the next report for the following round.
            GameHarness.press(DOWN);
        }
        GameHarness.press(POUND);
        GameHarness.press(POUND);
        TownScreenTest.waitFor(14);
    }

    /** Opens report k of the list and returns the texts of its first two pages. */
    String twoPages(int report) {
        // The same counting with wrap-around as choose, over the five report rows.
        GameHarness.press(DOWN, (report - g.selectedRow + 5) % 5);
        GameHarness.press(FIRE);
        String pages = GameHarness.screen();
        GameHarness.press(DOWN);
        pages += GameHarness.screen();
        GameHarness.press(POUND);
        return pages;
    }

    @Test
    public void reportsPageByTheRowsTheyDraw() {
        // Rows of 16 pixels (a larger font) leave room for four rows a page; five towns and five
        // kinds of units (none of them in production) need a second page.
        int rowHeight = g.rowHeight;
        // Keeps player 0's counters so the finally block can put them back.
        int[] counted = new int[10];
        Town first = g.towns[g.cityIds[0][0]];
        byte kind = first.productionKind;
        // The test sets productionKind to 2 on all five towns.
        first.productionKind = 2;
        int[] extra = new int[4];
        // Takes the first four town slots with alive false and turns them into player 0 towns.
        // Their cityIds entries follow the existing town at 0.
        for (int k = 0, n = 0; n < 4; k++) {
            if (!g.towns[k].alive) {
                Town t = g.towns[k];
                t.alive = true;
                t.owner = 0;
                t.size = 1;
                t.productionKind = 2;
                t.nameGroup = first.nameGroup;
                // Distinct names within the first town's group: if nameIndex is 8, the new ones
                // get 9, 0, 1 and 2.
                t.nameIndex = (byte) ((first.nameIndex + 1 + n) % 10);
                g.cityIds[0][1 + n] = (byte) k;
                extra[n++] = k;
            }
        }
        // townCounts[0] must match the five entries now in cityIds[0].
        g.townCounts[0] = 5;
        for (int k = 0; k < 10; k++) {
            counted[k] = g.counters[k][0];
            // One unit each of the first five kinds, and none of the other five, for the military
            // report.
            g.counters[k][0] = k < 5 ? 1 : 0;
        }
        g.rowHeight = 16;
        try {
            choose(3);
            String towns = twoPages(0);
            for (int n = 0; n < 5; n++) {
                Town t = g.towns[g.cityIds[0][n]];
                assertTrue(towns, towns.indexOf(g.townNames[t.nameGroup][t.nameIndex]) >= 0);
            }
            String military = twoPages(1);
            for (int k = 0; k < 5; k++)
                assertTrue(military, military.indexOf(g.unitTypeNames[k]) >= 0);
            GameHarness.press(POUND, 2);
            TownScreenTest.waitFor(14);
        } finally {
            first.productionKind = kind;
            g.rowHeight = rowHeight;
            g.townCounts[0] = 1;
            for (int n = 0; n < 4; n++) {
                g.towns[extra[n]].alive = false;
                g.cityIds[0][1 + n] = -127;
            }
            for (int k = 0; k < 10; k++)
                g.counters[k][0] = counted[k];
        }
    }

    @Test
    public void settingsAndHelpReturnToTheGameMenu() {
        // Entry 4 opens screen 20, which shows texts[2]. '#' there returns to the game menu.
        choose(4);
        TownScreenTest.waitFor(20);
        assertTrue(shows(g.texts[2]));
        GameHarness.press(POUND);
        TownScreenTest.waitFor(31);
        // Entry 5 opens screen 21, which shows texts[3], and '#' returns to the game menu, still
        // on page 7.
        choose(5);
        TownScreenTest.waitFor(21);
        assertTrue(shows(g.texts[3]));
        GameHarness.press(POUND);
        TownScreenTest.waitFor(31);
        assertEquals(7, g.menuPage);
        GameHarness.press(POUND);
        TownScreenTest.waitFor(14);
    }

    @Test
    public void retiringRecordsTheScoreAndReturnsToTheTitle() {
        // Entry 6 asks in a choice box (34) whose text starts like messages[21].
        choose(6);
        TownScreenTest.waitFor(34);
        assertTrue(shows(g.messages[21].substring(0, 10)));
        // UP and then fire confirm, which leads to the high-score screen 19.
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        TownScreenTest.waitFor(19);
        // newScoreRank is the row of highScores that holds the new score and must be one of the
        // five rows; fire then goes back to the title (6).
        assertTrue(g.newScoreRank < 5);
        assertTrue(shows(String.valueOf(g.highScores[g.newScoreRank])));
        GameHarness.press(FIRE);
        TownScreenTest.waitFor(6);
    }
}
