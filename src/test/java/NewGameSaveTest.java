/*
 * Walks the start-up menus with keypad digits ('5' fire, '8' down, '2' up) and checks a new game's
 * opening state, saving, auto-saving and continuing. The first test that needs the title boots the
 * MIDlet through GameHarness. Every later title() call simulates the phone leaving and reopening
 * the MIDlet by replacing its GameCanvas, which keeps the record store. savedState flattens the
 * GameCanvas fields named in SAVED into ordered path=value lines by reflection. assertSameGame
 * compares the lines taken before the restart with the reloaded game, so a field that is not saved
 * shows up as the first path that differs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** New game, save from the game menu or by auto-save, and continue after the MIDlet starts again. */
public class NewGameSaveTest {
    /**
     * Names of public GameCanvas fields. getField finds only public fields, so each name here must
     * stay public.
     */
    private static final String[] SAVED = {"units", "towns", "civilizations", "gameYear", "turn", "coins", "researchProgress",
        "researchTargets", "knownTechs", "researchPlans", "achievementFired", "levelIndex", "playerCount", "flagGrid",
        "tileTowns", "terrainMap", "musicOn", "autoSaveOn"};

    /** Title → Play → New: ends on the level screen (9). */
    private static GameCanvas toLevelScreen() {
        GameCanvas game = title();
        GameHarness.press('5');
        GameHarness.waitForScreen(8, 2000);
        // On the play screen, Continue is entry 1. '2' moves back up to New.
        if (game.continueChoice == 1)
            GameHarness.press('2');
        GameHarness.press('5');
        GameHarness.waitForScreen(9, 10000);
        return game;
    }

    /** Title → Play → New → level, map, number of civilizations, own civilization: ends on the opening dialog. */
    private static GameCanvas newGame(int level, int map, int count, int civ) {
        GameCanvas game = toLevelScreen();
        int[] downs = {level, map, count, civ};
        // For the level, map, count and civilization screens, presses '8' that many times and then
        // '5'.
        for (int step = 0; step < 4; step++) {
            GameHarness.press('8', downs[step]);
            GameHarness.press('5');
        }
        GameHarness.waitForScreen(33, 2000);
        return game;
    }

    /**
     * False until the first title() call boots the MIDlet. Later calls restart it instead.
     */
    private static boolean started;

    /** The title screen, of the first GameCanvas or else of a restarted one. */
    private static GameCanvas title() {
        if (started)
            return restart();
        started = true;
        return GameHarness.toTitle();
    }

    /** The phone leaves the MIDlet and starts it again: a new GameCanvas on the same record store. */
    private static GameCanvas restart() {
        Midlet midlet = GameHarness.midlet();
        // hideNotify lets the old canvas react as when the phone leaves it. A fresh GameCanvas
        // then starts on the same MIDlet and record store.
        midlet.engine.hideNotify();
        midlet.engine = new GameCanvas();
        midlet.engine.start(midlet);
        return GameHarness.toTitle();
    }

    /** Adds one "path=value" line per primitive value under the path. */
    private static void collect(String path, Object value, List<String> lines) throws Exception {
        // Numbers, booleans and nulls are leaves. Arrays recurse by index; other objects recurse
        // by declared field, private ones included.
        if (value == null || value instanceof Number || value instanceof Boolean) {
            lines.add(path + "=" + value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++)
                collect(path + "[" + i + "]", Array.get(value, i), lines);
        } else {
            for (Field field : value.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                // Skips fields that point back at the GameCanvas, such as the game field of Unit,
                // Town and Civilization, which would walk the whole game again.
                if (field.getType() != GameCanvas.class)
                    collect(path + "." + field.getName(), field.get(value), lines);
            }
        }
    }

    private static List<String> savedState(GameCanvas game) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < SAVED.length; i++)
            collect(SAVED[i], GameCanvas.class.getField(SAVED[i]).get(game), lines);
        return lines;
    }

    private static void assertSameGame(List<String> saved, GameCanvas loaded) throws Exception {
        List<String> state = savedState(loaded);
        // Compares line by line in the same order, so the first differing path is the one
        // reported.
        for (int i = 0; i < saved.size(); i++)
            assertEquals(saved.get(i), state.get(i));
    }

    @Test
    public void newGameOpensTheMapIn4000BC() {
        // Count index 2 means five players, and civilization index 4 becomes nation 4.
        GameCanvas game = newGame(3, 1, 2, 4);
        String dialog = GameHarness.screen();
        assertTrue(dialog, dialog.indexOf("The year is 4000 BC") >= 0);
        assertEquals(-4000, game.gameYear);
        assertEquals(3, game.levelIndex);
        assertEquals(5, game.playerCount);
        assertEquals(4, game.civilizations[0].nation);
        // Exactly 20 tiles carry flag 2048 on a new map.
        int bonus = 0;
        for (int x = 0; x < game.mapWidth; x++)
            for (int y = 0; y < game.mapHeight; y++)
                if ((game.flagGrid[x][y] & 2048) != 0)
                    bonus++;
        assertEquals(20, bonus);
        for (int p = 0; p < 5; p++) {
            // unitOrder[p * slotSize] is player p's first unit. For each player it is a settler on
            // playerStarts[p][2], [3], and the player holds the level's starting coins.
            Unit settler = game.units[game.unitOrder[p * game.slotSize]];
            assertEquals(p, settler.owner);
            assertEquals(9, settler.type);
            assertTrue(settler.tileX == game.playerStarts[p][2] && settler.tileY == game.playerStarts[p][3]);
            assertEquals(game.difficultyTable[3][1], game.coins[p]);
        }
        Unit own = game.units[game.unitOrder[0]];
        // The 3 × 3 block around the player's settler is explored (flag 512).
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                assertTrue(game.hasTileFlag(512, own.tileX + dx, own.tileY + dy));
        assertEquals(1, game.counters[9][0]); // the military report counts the settler
        // '5' closes the opening message onto the map (14).
        GameHarness.press('5');
        assertEquals(14, game.screenState);
    }

    @Test
    public void savedGameContinuesAfterARestart() throws Exception {
        // The next keys close the message, take the settler, found a town with '0' and dismiss the
        // "founded" message.
        GameCanvas game = newGame(1, 0, 0, 2);
        GameHarness.press('5');
        GameHarness.press('5');
        GameHarness.press('0');
        GameHarness.press('5');
        assertEquals(1, game.townCounts[0]);
        // The city screen brings the town's totals up to date, as loading does.
        GameHarness.press('5');
        GameHarness.waitForScreen(25, 2000);
        GameHarness.press(GameHarness.POUND);
        // State a longer game would have: the sixth milestone, a revolution under way, an order at work.
        game.achievementFired[5] = true;
        game.civilizations[0].anarchyTurns = 3;
        Unit rival = game.units[game.unitOrder[game.slotSize]];
        rival.order = 1;
        rival.orderTimer = 4;
        // Back to the game menu. '8' then '5' open the save entry, and '5' answers its question,
        // staying on the menu (31).
        for (int i = 0; i < 3 && game.screenState != 31; i++)
            GameHarness.press(GameHarness.POUND);
        GameHarness.press('8');
        GameHarness.press('5');
        assertTrue(GameHarness.screen().indexOf("Save the game?") >= 0);
        GameHarness.press('5');
        assertEquals(31, game.screenState);
        List<String> saved = savedState(game);

        // The restart keeps the record store. Continue (entry 1) loads the game onto the map,
        // which must then match the saved lines.
        GameCanvas again = restart();
        GameHarness.press('5');
        GameHarness.waitForScreen(8, 2000);
        assertTrue(GameHarness.screen().indexOf("Continue") >= 0);
        GameHarness.press('5');
        GameHarness.waitForScreen(14, 10000);
        assertSameGame(saved, again);
    }

    @Test
    public void autoSaveWritesTheGameAfterItsIdleTicks() throws Exception {
        GameCanvas game = newGame(0, 0, 0, 0);
        GameHarness.press('5');
        Unit settler = game.units[game.unitOrder[0]];
        // One column east of the settler; '6' moves it there while it is under control.
        int x = settler.tileX + 1;
        GameHarness.press('6');
        for (int i = 0; i < 100 && settler.tileX != x; i++)
            GameHarness.pause(20);
        assertTrue(game.autoSaveOn);
        // The game thread's own idleTicks++ may overwrite the value set here: set it again until
        // it holds.
        do {
            game.idleTicks = 3990;
            GameHarness.pause(5);
        } while (game.idleTicks < 3990);
        // Waits up to 4 s for the count to fall below 3990, taken as the moment the auto-save has
        // run.
        for (int i = 0; i < 200 && game.idleTicks >= 3990; i++)
            GameHarness.pause(20);
        List<String> saved = savedState(game);

        // The new start loads the store before the title.
        GameCanvas again = restart();
        assertSameGame(saved, again);
        // unitOrder of the old game still indexes the reloaded units, because it is one of the
        // saved fields.
        assertEquals(x, again.units[game.unitOrder[0]].tileX);
        assertTrue(again.saveAvailable);
    }

    @Test
    public void continueWithoutSavedGameShowsItsMessage() throws Exception {
        GameHarness.game();
        try {
            // Removes the store so Continue finds no saved game.
            RecordStore.deleteRecordStore("dataCiv");
        } catch (RecordStoreNotFoundException e) {
            // the first start of the MIDlet has not reached its loading yet
        }
        GameCanvas game = title();
        GameHarness.press('5');
        GameHarness.waitForScreen(8, 2000);
        // '8' moves to Continue. Fire then shows the message instead of loading, and '5' dismisses
        // it, staying on screen 8.
        GameHarness.press('8');
        GameHarness.press('5');
        assertTrue(GameHarness.screen().indexOf("No saved game") >= 0);
        GameHarness.press('5');
        assertEquals(8, game.screenState);
    }

    @Test
    public void poundStepsBackThroughTheNewGameScreens() {
        GameCanvas game = toLevelScreen();
        // Three fires go from the level screen (9) to screen 12. Each '#' then steps back one
        // screen, down to 8.
        GameHarness.press('5', 3);
        for (int screen = 12; screen > 8; screen--) {
            assertEquals(screen, game.screenState);
            GameHarness.press(GameHarness.POUND);
        }
        assertEquals(8, game.screenState);
    }

    @Test
    public void randomDrawsDifferInARow() {
        GameCanvas game = GameHarness.game();
        int same = 0;
        // Counts draws equal to the one before. Up to 4 repeats in 20 are still accepted.
        int last = game.randomInt(1 << 30);
        for (int i = 0; i < 20; i++)
            if (last == (last = game.randomInt(1 << 30)))
                same++;
        assertTrue(same + " of 20 draws repeat the one before", same < 5);
    }
}
