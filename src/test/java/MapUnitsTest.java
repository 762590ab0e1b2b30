/*
 * Plays the map and unit controls of the shared GameCanvas through key presses, then checks unit,
 * town and tile fields. newGame retires any running game through the game menu and the score
 * screen. It then starts a new one on the requested map, keeping the current level, player count
 * and civilization, releases the settler and clears tile flag 2048 everywhere. Helpers build each
 * situation: spawn places units with spawnUnit, ownTown founds a player 0 town through the order
 * keys, and foreignTown founds and grows a player 1 town by calling performAction directly.
 * MapView records what one paint call draws on each tile, keyed by screen position, so tests can
 * check exploration, town frames and unit sprites.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The map and the units through GameCanvas's own key handling: cursor, world map, unit list,
 * moving, combat and orders. Each test plays a new game (menus, first map); the situation is set
 * up with the game's own methods, mostly on the plain at x 25-33, y 9-12.
 */
public class MapUnitsTest {
    static final int FIRE = GameHarness.FIRE, STAR = GameHarness.STAR, POUND = GameHarness.POUND;
    /**
     * Kept across tests, because GameHarness runs one game per JVM. After the first test, newGame
     * retires the previous game instead of booting again.
     */
    static GameCanvas g;

    @Before
    public void freshGame() {
        newGame(0);
    }

    /** Retires the running game, starts a new one on the given map and releases the settler. */
    static void newGame(int map) {
        if (g == null) {
            g = GameHarness.toTitle();
        } else {
            // Leaves whatever is open with '#' until the game menu (31) shows, at most ten
            // presses. On screen 29 it waits for the map first instead of pressing.
            for (int i = 0; i < 10 && g.screenState != 31; i++) {
                if (g.screenState == 29)
                    GameHarness.waitForScreen(14, 30000);
                key(POUND);
            }
            // UP and fire on the game menu, then UP and fire in the confirmation box. This retires
            // the game and reaches the score screen 19, which fire leaves for the title (6).
            key(GameHarness.UP);
            key(FIRE);
            key(GameHarness.UP);
            key(FIRE);
            GameHarness.waitForScreen(19, 5000);
            key(FIRE);
            GameHarness.waitForScreen(6, 5000);
        }
        // On the play screen (8), entry 0 is New and entry 1 is Continue. One DOWN moves to New
        // when the cursor rests on Continue.
        key(FIRE);
        GameHarness.waitForScreen(8, 5000);
        if (g.continueChoice != 0)
            key(GameHarness.DOWN);
        key(FIRE);
        GameHarness.waitForScreen(9, 20000);
        key(FIRE);
        GameHarness.waitForScreen(10, 5000);
        // There are two maps here: one DOWN switches to the other.
        if (g.mapIndex != map)
            key(GameHarness.DOWN);
        // Three fires accept the map, the player count and the civilization as they stand, which
        // leads to the opening message (33).
        key(FIRE, 3);
        GameHarness.waitForScreen(33, 5000);
        key(FIRE);
        GameHarness.waitForScreen(14, 5000);
        // Fire in newGame may leave the settler under control; '#' frees the cursor so the tests
        // start from the same mode.
        if (g.selectionMode == 1)
            key(POUND);
        // Runs over all 40 columns; the cursor test shows x wraps at 40.
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 27; y++)
                g.clearTileFlag(2048, x, y); // no ruins to stumble on
    }

    static void key(int k) {
        GameHarness.press(k);
    }

    static void key(int k, int times) {
        GameHarness.press(k, times);
    }

    static void waitFor(BooleanSupplier c) {
        // Fails after 10 s instead of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
            GameHarness.pause(20);
        }
    }

    /** Fire on the map; the first press after an action only brings back the soft keys. */
    static void fire() {
        // running false means the soft keys are hidden, so an extra fire is needed before the real
        // one.
        if (!g.running)
            key(FIRE);
        key(FIRE);
    }

    /** Releases any unit, puts the free cursor on (x, y) and presses fire there. */
    static void fireAt(int x, int y) {
        if (g.selectionMode == 1)
            key(POUND);
        // centerOn also moves the cursor to (x, y), as the cursor test shows with centerOn(0, 10).
        g.centerOn(x, y);
        fire();
    }

    /** Presses a direction digit for the controlled unit and waits until the move is over. */
    static void move(char digit) {
        key(digit);
        // moving stays true while the move is animated; positions and move points are read only
        // after it ends.
        waitFor(() -> !g.moving);
    }

    static int spawn(int type, int owner, int x, int y) {
        // Returns the new unit's index into g.units.
        return g.spawnUnit((byte) type, (byte) owner, (short) x, (short) y);
    }

    /** Takes control of the unit alone on (x, y) and opens its order list. */
    static void orders(int x, int y) {
        // The first fire, on a tile with one unit, takes control of it. The second opens its order
        // list.
        fireAt(x, y);
        fire();
        assertTrue(g.actionListOpen);
    }

    /** Waits for a message box (33, or 34 with a choice) and returns its text. */
    static String message() {
        waitFor(() -> g.screenState == 33 || g.screenState == 34);
        return GameHarness.screen();
    }

    /** Founds a town of player 0 on (x, y) with a settler, through the order list. */
    static int ownTown(int x, int y) {
        // Type 9 is the settler; '0' in its order list founds the town.
        spawn(9, 0, x, y);
        orders(x, y);
        key('0');
        // Waits for the "founded" message box; fire dismisses it and the map returns.
        message();
        key(FIRE);
        GameHarness.waitForScreen(14, 5000);
        if (g.selectionMode == 1)
            key(POUND);
        return g.townAt(x, y);
    }

    /** Founds a town of player 1 on (x, y) and lets settlers join it up to the size. */
    static int foreignTown(int x, int y, int size) {
        // Works without keys, so the cursor and the player's controlled unit are untouched.
        // selectedIndex is borrowed and put back at the end.
        int keep = g.selectedIndex;
        g.selectedIndex = spawn(9, 1, x, y);
        // Action 0 founds the town; afterwards selectedIndex holds the town's index, which is read
        // on the next line.
        g.performAction(0);
        int town = g.selectedIndex;
        // Action 8 makes a new settler join the town. Each join adds one, so size 2 takes one join
        // after the founding.
        while (g.towns[town].size < size) {
            g.selectedIndex = spawn(9, 1, x, y);
            g.performAction(8);
        }
        g.selectedIndex = keep;
        return town;
    }

    static String townName(int town) {
        return g.townNames[g.towns[town].nameGroup][g.towns[town].nameIndex];
    }

    @Test
    public void cursorMovesWithTheDigitsAndWrapsAtTheSeam() {
        // Digits follow the keypad: 4 moves left, 6 right, 2 up and 9 down-right. Trace: x 0 goes
        // to 39, then 0 and 1; '2' takes y to 9; '9' ends on x 2, y 10. selectionMode -127 is the
        // free cursor.
        g.centerOn(0, 10);
        key('4');
        assertEquals(39, g.cursorX);
        key('6', 2);
        key('2');
        key('9');
        assertEquals(2, g.cursorX);
        assertEquals(10, g.cursorY);
        assertEquals(-127, g.selectionMode);
    }

    @Test
    public void arrowsStepToTheNextUnitAndToTheTowns() {
        int town = ownTown(28, 10);
        // RIGHT takes control of the next unit, here unit 0, the player's own settler.
        key(GameHarness.RIGHT);
        assertEquals(1, g.selectionMode);
        assertEquals(0, g.selectedIndex);
        key(POUND);
        // After '#' frees the cursor, UP jumps it to the town at (28, 10), and the map draws the
        // town's name.
        key(GameHarness.UP);
        assertEquals(28, g.cursorX);
        assertEquals(10, g.cursorY);
        assertTrue(GameHarness.screen().indexOf(townName(town)) >= 0);
    }

    @Test
    public void worldMapScrollsAndClosesCentredThere() {
        g.centerOn(20, 10);
        int scroll = g.scrollX;
        // '0' opens the world map (30), where '6' scrolls 4 columns.
        key('0');
        assertEquals(30, g.screenState);
        key('6');
        assertEquals(scroll + 4, g.scrollX);
        fire();
        assertEquals(14, g.screenState);
        // After one '6', closing leaves the cursor at the old scrollX + 7.
        assertEquals(scroll + 7, g.cursorX);
    }

    @Test
    public void unitListWakesOrTakesAUnit() {
        int sentry = spawn(1, 0, 28, 10);
        orders(28, 10);
        // '3' in the order list puts the unit on sentry, order 10.
        key('3');
        assertEquals(10, g.units[sentry].order);
        spawn(1, 0, 28, 10);
        // With two units on the tile, fire opens the unit list (confirmed true) instead of taking
        // a unit.
        fireAt(28, 10);
        assertTrue(g.confirmed);
        // The first fire on the sleeping unit only wakes it (order 0) and keeps the list open. The
        // second takes control of it and closes the list.
        fire();
        assertEquals(0, g.units[sentry].order);
        assertTrue(g.confirmed);
        fire();
        assertFalse(g.confirmed);
        assertEquals(1, g.selectionMode);
        assertEquals(sentry, g.selectedIndex);
    }

    @Test
    public void townBoxOfTheUnitListOpensTheTown() {
        int town = ownTown(28, 10);
        spawn(1, 0, 28, 10);
        fireAt(28, 10);
        // slotCursor -127 puts the list cursor on the town box, not on a unit slot. Fire there
        // opens the town screen (25).
        assertEquals(-127, g.slotCursor);
        assertTrue(GameHarness.screen().indexOf(townName(town)) >= 0);
        fire();
        GameHarness.waitForScreen(25, 5000);
        assertEquals(town, g.selectedIndex);
    }

    @Test
    public void movingPaysTheTerrainAndRoadsCostLess() {
        int u = spawn(1, 0, 28, 10);
        // Flag 16 on the start tile is what makes the first step cheaper: it leaves 5 move points.
        g.setTileFlag(16, 28, 10);
        fireAt(28, 10);
        move('6');
        assertEquals(29, g.units[u].tileX);
        assertEquals(5, g.units[u].movePoints);
        // '7' is down-left. This step spends the rest of the points, so the unit ends its turn
        // (ready false).
        move('7');
        assertEquals(28, g.units[u].tileX);
        assertEquals(11, g.units[u].tileY);
        assertEquals(0, g.units[u].movePoints);
        assertFalse(g.units[u].ready);
    }

    @Test
    public void movingIntoAForeignUnitFightsAndRemovesTheLoser() {
        // A type 4 unit against a player 1 settler. Exactly one of them must survive.
        int u = spawn(4, 0, 28, 10);
        int enemy = spawn(9, 1, 29, 10);
        fireAt(28, 10);
        move('6');
        assertTrue(g.units[u].alive != g.units[enemy].alive);
        int winner = g.units[u].alive ? u : enemy;
        // The winner becomes a veteran. A winning attacker stays on its own tile (28) instead of
        // moving in.
        assertTrue(g.units[winner].veteran);
        assertEquals(winner == u ? 28 : 29, g.units[winner].tileX);
    }

    @Test
    public void movingOntoAnUndefendedTownCapturesIt() {
        // A size 2 town with no unit in it.
        int town = foreignTown(29, 10, 2);
        spawn(1, 0, 28, 10);
        fireAt(28, 10);
        move('6');
        assertTrue(message().indexOf("captured") >= 0);
        assertEquals(0, g.towns[town].owner);
        // The captured town is player 0's only town.
        assertEquals(1, g.townCounts[0]);
    }

    @Test
    public void fireTakesControlStarSkipsAndPoundReleases() {
        int u = spawn(1, 0, 28, 10);
        fireAt(28, 10);
        assertEquals(1, g.selectionMode);
        assertEquals(u, g.selectedIndex);
        // leftCommand 4 is the soft-key command while a unit is under control.
        assertEquals(4, g.leftCommand);
        // '*' skips the unit for this turn, ending its turn and passing control to unit 0.
        key(STAR);
        assertFalse(g.units[u].ready);
        assertEquals(0, g.units[u].movePoints);
        assertEquals(0, g.selectedIndex);
        // '#' releases control back to the free cursor.
        key(POUND);
        assertEquals(-127, g.selectionMode);
    }

    @Test
    public void settlerFoundsATown() {
        int s = spawn(9, 0, 28, 10);
        orders(28, 10);
        // The order list of a settler includes Road.
        assertTrue(GameHarness.screen().indexOf("Road") >= 0);
        key('0');
        assertTrue(message().indexOf("founded") >= 0);
        assertFalse(g.units[s].alive);
        // Flag 32 marks the tile as a town tile, and townCounts[0] counts the new town.
        assertTrue(g.hasTileFlag(32, 28, 10));
        assertEquals(1, g.townCounts[0]);
    }

    @Test
    public void settlerIrrigatesMinesAndBuildsARoad() {
        int irrigator = spawn(9, 0, 25, 10);
        int miner = spawn(9, 0, 28, 10);
        int builder = spawn(9, 0, 29, 10);
        orders(25, 10);
        // In a settler's order list, '7' irrigates (order 1), '9' mines (order 2) and '1' builds a
        // road (order 3).
        key('7');
        orders(28, 10);
        key('9');
        orders(29, 10);
        key('1');
        assertEquals(1, g.units[irrigator].order);
        assertEquals(2, g.units[miner].order);
        assertEquals(3, g.units[builder].order);
        // The road needs two more turns, and the settler is out of moves for this one.
        assertEquals(2, g.units[builder].orderTimer);
        assertFalse(g.units[builder].ready);
    }

    @Test
    public void railroadAndDryIrrigationAreRefused() {
        int s = spawn(9, 0, 28, 10);
        orders(28, 10);
        // '3' asks for a railroad, which is refused with a message. Fire closes it before the next
        // order.
        key('3');
        assertTrue(message().indexOf("railroad") >= 0);
        key(FIRE);
        orders(28, 10);
        key('7');
        assertTrue(message().indexOf("water") >= 0);
        // Irrigation on (28, 10) is refused for lack of water, so the settler keeps no order.
        assertEquals(0, g.units[s].order);
    }

    @Test
    public void settlerJoinsATown() {
        int town = ownTown(28, 10);
        int s = spawn(9, 0, 28, 10);
        fireAt(28, 10);
        // In the unit list, '6' moves past the town box to the settler; fire takes control of it.
        key('6');
        fire();
        assertEquals(s, g.selectedIndex);
        // Fire again opens the order list, where DOWN and '0' join the settler to the town.
        fire();
        key(GameHarness.DOWN);
        key('0');
        assertEquals(2, g.towns[town].size);
        assertFalse(g.units[s].alive);
    }

    @Test
    public void unitsFortifySentryAndDisband() {
        int a = spawn(1, 0, 28, 10);
        int b = spawn(1, 0, 29, 10);
        int c = spawn(1, 0, 30, 10);
        orders(28, 10);
        key('1');
        orders(29, 10);
        key('3');
        orders(30, 10);
        key('9');
        assertEquals(12, g.units[a].order);
        assertEquals(10, g.units[b].order);
        assertFalse(g.units[c].alive);
    }

    @Test
    public void unitChangesItsHomeTown() {
        int home = ownTown(28, 10);
        int other = ownTown(30, 10);
        int u = spawn(1, 0, 30, 10);
        // Ties the unit to home by hand, although it stands in the other town.
        g.towns[home].supportedUnits[0] = (short) u;
        fireAt(30, 10);
        key('6');
        fire();
        fire();
        // With the unit under control in the other town, '7' makes that town its home. Home's slot
        // returns to -127.
        key('7');
        assertEquals(-127, g.towns[home].supportedUnits[0]);
        assertEquals(other, g.findSupportingCity(u));
    }

    @Test
    public void goToWalksToTheTargetOverTheTurns() {
        int u = spawn(1, 0, 26, 10);
        orders(26, 10);
        // '*' in the order list starts choosing a go-to target. Five presses of '6' put the target
        // on x 31, and fire confirms it as order 6.
        key(STAR);
        assertTrue(g.choosingTarget);
        key('6', 5);
        fire();
        assertEquals(6, g.units[u].order);
        // The unit starts at once and has reached x 28 by the end of the move.
        waitFor(() -> g.units[u].tileX == 28 && !g.moving);
        for (int turn = 0; turn < 3 && g.units[u].tileX != 31; turn++) {
            // Any unit still under control is skipped first. '*' on the free map then ends the
            // turn, which is over once gameYear changes and the map is back.
            while (g.selectionMode == 1)
                key(STAR);
            int year = g.gameYear;
            key(STAR);
            waitFor(() -> g.gameYear != year && g.screenState == 14);
        }
        assertEquals(31, g.units[u].tileX);
        // Arriving clears the order back to 0.
        assertEquals(0, g.units[u].order);
    }

    @Test
    public void movingExploresTheSightAndTheMapShowsIt() {
        foreignTown(33, 11, 1);
        int u = spawn(1, 0, 31, 12);
        fireAt(31, 12);
        MapView before = paint();
        // Before the move, tile (34, 12) is filled black (0), and the foreign town has no frame
        // yet.
        assertEquals(0, before.at(34, 12, "tile"));
        assertEquals(null, before.at(33, 11, "frame"));
        move('6');
        // Flag 512 marks explored tiles. After the step to x 32, (34, 10) is explored, two columns
        // and two rows away.
        assertTrue(g.hasTileFlag(512, 34, 10));
        MapView after = paint();
        assertEquals(4504403, after.at(34, 12, "tile"));
        // Across the 8 × 7 visible tiles, a tile is filled black exactly when it is unexplored.
        for (int col = 0; col < 8; col++)
            for (int row = 0; row < 7; row++) {
                int x = g.wrapX(g.scrollX + col), y = g.scrollY + row;
                assertEquals(!g.hasTileFlag(512, x, y), Integer.valueOf(0).equals(after.at(x, y, "tile")));
            }
        // The frame takes the owner's colour by its nation; the text at the frame shows the size,
        // 1.
        assertEquals(g.playerColors[g.civilizations[1].nation], after.at(33, 11, "frame"));
        assertEquals("1", after.at(33, 11, "text"));
        assertEquals(Boolean.TRUE, after.at(g.units[u].tileX, 12, "unit"));
    }

    // Slips on these jobs' paths.

    @Test
    public void unitListCursorStopsAtTheLastUnit() {
        // Seven units on one tile, more than the presses below can move past.
        int[] stack = new int[7];
        for (int i = 0; i < 7; i++)
            stack[i] = spawn(1, 0, 28, 10);
        fireAt(28, 10);
        // However far '6' and '8' push it, the cursor stops on slot 6, the last unit, and fire
        // takes that unit.
        key('6', 2);
        key('8');
        assertEquals(6, g.slotCursor);
        fire();
        assertEquals(stack[6], g.selectedIndex);
    }

    @Test
    public void attackReachesAcrossTheSeam() {
        g.terrainMap[0][10] = 0; // both seam columns are sea on the shipped maps
        g.terrainMap[39][10] = 0;
        int u = spawn(4, 0, 0, 10);
        int enemy = spawn(9, 1, 39, 10);
        fireAt(0, 10);
        // '4' from x 0 steps onto x 39 across the seam and fights the settler there.
        move('4');
        assertTrue(g.units[u].alive != g.units[enemy].alive);
    }

    @Test
    public void destroyingATownNearTheSeamKeepsTheGameRunning() {
        // Uses map 1, with one player 1 town near each side of the seam.
        newGame(1);
        foreignTown(37, 4, 1);
        foreignTown(1, 5, 1);
        int u = spawn(1, 0, 2, 5);
        fireAt(2, 5);
        // Attacking the undefended town at (1, 5) removes it: flag 32 is gone, and the unit stands
        // on x 1.
        move('4');
        assertFalse(g.hasTileFlag(32, 1, 5));
        assertEquals(1, g.units[u].tileX);
        // Player 1 keeps only the town at (37, 4).
        assertEquals(1, g.townCounts[1]);
    }

    @Test
    public void takingOneOfTwoWorkingSettlersLeavesTheOtherAtWork() {
        int other = spawn(1, 0, 31, 10);
        int a = spawn(9, 0, 28, 10);
        int b = spawn(9, 0, 28, 10);
        // All three are mid-job on a road with one turn left. other stands on another tile, as a
        // check that it is left untouched.
        for (int unit : new int[] {other, a, b}) {
            g.units[unit].order = 3;
            g.units[unit].orderTimer = 1;
        }
        // selectUnitAt's branch for a shared job is reached only without the several-units mark
        g.clearTileFlag(128, 28, 10);
        // Fire takes a; its order is cleared, b's timer rises from 1 to 2, and other's road goes
        // on.
        fireAt(28, 10);
        assertEquals(a, g.selectedIndex);
        assertEquals(0, g.units[a].order);
        assertEquals(2, g.units[b].orderTimer);
        assertEquals(3, g.units[other].order);
    }

    /** What one paint call puts on each map tile: fill colour, town frame, text, unit sprite. */
    static class MapView extends GameHarness.TextRecorder {
        /**
         * Keyed by kind plus the screen position, such as "tile48,32". Later draws at the same key
         * replace earlier ones.
         */
        final Hashtable<String, Object> drawn = new Hashtable<String, Object>();
        final Thread painter = Thread.currentThread(); // not the emulator's own repaints
        /**
         * The colour and clip origin most recently set by the painting thread, used when a tile,
         * frame or unit is recorded.
         */
        int color, clipX, clipY;

        /**
         * Draws from other threads are dropped, so only this paint call counts.
         */
        void put(String what, int x, int y, Object value) {
            if (Thread.currentThread() == painter)
                drawn.put(what + x + "," + y, value);
        }

        Object at(int x, int y, String what) {
            // Tile to screen position at 16 pixels a tile: with scrollX 30, x 33 gives sx 48. The
            // column goes through wrapX, so tiles across the seam also map.
            int sx = g.wrapX(x - g.scrollX) * 16, sy = (y - g.scrollY) * 16;
            // Texts are drawn 2 pixels inside the tile. The unit sprite's clip starts 2 pixels
            // left of and 10 pixels above the tile.
            if (what.equals("text"))
                return drawn.get(what + (sx + 2) + "," + (sy + 2));
            if (what.equals("unit"))
                return drawn.get(what + (sx - 2) + "," + (sy - 10));
            return drawn.get(what + sx + "," + sy);
        }

        public void setColor(int rgb) {
            // Drops the alpha byte, so colours compare as plain RGB.
            if (Thread.currentThread() == painter)
                color = rgb & 0xFFFFFF;
        }
        public void setColor(int r, int gr, int b) { setColor((r << 16) | (gr << 8) | b); }
        public void setClip(int x, int y, int w, int h) {
            if (Thread.currentThread() == painter) {
                clipX = x;
                clipY = y;
            }
        }
        public void fillRect(int x, int y, int w, int h) {
            // Only 16 × 16 fills are tile backgrounds.
            if (w == 16 && h == 16)
                put("tile", x, y, Integer.valueOf(color));
        }
        public void drawRect(int x, int y, int w, int h) {
            // A rectangle 15 wide is a town frame.
            if (w == 15)
                put("frame", x, y, Integer.valueOf(color));
        }
        public void drawString(String text, int x, int y, int anchor) { put("text", x, y, text); }
        public void drawImage(Image img, int x, int y, int anchor) {
            // A unit is drawn from the whole sprite sheet through a clip, so the clip origin, not
            // the image position, locates it.
            if (img == g.unitSheet)
                put("unit", clipX, clipY, Boolean.TRUE);
        }
    }

    static MapView paint() {
        MapView view = new MapView();
        synchronized (g) {
            // Puts the canvas's own graphics back afterwards, unlike GameHarness.screen.
            Graphics old = g.graphics;
            g.graphics = view;
            g.paint(view);
            g.graphics = old;
        }
        return view;
    }
}
