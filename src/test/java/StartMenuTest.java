/*
 * Drives the start screens through the harness: each test gets a canvas from restart or start,
 * presses keys, and checks screenState, the highlight, the help page and the text on screen.
 * restart replaces the canvas through startApp unless the language menu, screen 1, is still
 * showing. start then picks a language and waits for the title, screen 6. On the title '#' opens
 * the main menu, screen 7, and menuEntry counts its entries from the first one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The screens before a game: main menu, play, high scores, settings, help, about, pause and
 * resume. Each test starts the game anew through Midlet.startApp on the same record store, as
 * the phone does at the next start, so the tests do not depend on their order.
 */
public class StartMenuTest {
    /**
     * BACK is the right soft key; the tests use it to go from the main menu to the title and from
     * the settings to the main menu.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    /** Starts a new canvas through startApp, unless the first one still shows the language menu. */
    static GameCanvas restart() {
        Midlet midlet = GameHarness.midlet();
        // A canvas still on screen 1, the language menu, is kept as it is; any other is hidden
        // first, which releases its music, then dropped, so startApp builds a new one on the same
        // record store.
        if (midlet.engine.screenState != 1) {
            midlet.engine.hideNotify();
            midlet.engine = null;
            midlet.startApp();
        }
        // Both branches end on the language menu, and the new canvas gets five seconds to reach
        // it.
        GameHarness.waitForScreen(1, 5000);
        return midlet.engine;
    }

    /** Restarts, chooses the language with its key ('1' to '5') and waits for the title. */
    static GameCanvas start(int languageKey) {
        GameCanvas game = restart();
        // The key is the digit shown before the language in the menu, so '2' picks Deutsch; the
        // title, screen 6, gets up to twenty seconds because the loading screens come first.
        GameHarness.press(languageKey);
        GameHarness.waitForScreen(6, 20000);
        return game;
    }

    /**
     * Fails on the first text not found anywhere in the screen text, and the message includes the
     * whole screen so a failure shows what was drawn.
     */
    static void assertShows(String... texts) {
        String screen = GameHarness.screen();
        for (String text : texts)
            assertTrue(text + " missing in:\n" + screen, screen.indexOf(text) >= 0);
    }

    /**
     * Presses down entry times and then fire, so it opens the intended entry only while the
     * highlight is on entry 0, as it is when the main menu has just opened.
     */
    static void menuEntry(int entry) {
        GameHarness.press(DOWN, entry);
        GameHarness.press(FIRE);
    }

    @Test
    public void mainMenuMovesAndOpensPlay() {
        GameCanvas game = start('2');
        GameHarness.press('#');
        assertEquals(7, game.screenState);
        assertShows("Spielen", "Bestenliste", "Optionen", "Hilfe", "Info", "Beenden", "Wählen", "Zurück");
        // Up from the first of six entries wraps to the last, 5, and down wraps back to 0.
        GameHarness.press(UP);
        assertEquals(5, game.highlightIndex);
        GameHarness.press(DOWN);
        assertEquals(0, game.highlightIndex);
        GameHarness.press(FIRE);
        assertEquals(8, game.screenState);
        assertShows("Start", "Fortsetzen");
        // Down moves from Start to Fortsetzen; the message screen 34 closes with fire back to the
        // play menu, 8.
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);                     // continue, with no saved game
        assertEquals(34, game.screenState);
        assertShows("Kein gespeichertes", "Spiel gefunden.");
        GameHarness.press(FIRE);
        assertEquals(8, game.screenState);
        // '#' leaves the play menu for the main menu, and the right soft key leaves the main menu
        // for the title.
        GameHarness.press('#');
        assertEquals(7, game.screenState);
        GameHarness.press(BACK);
        assertEquals(6, game.screenState);
        GameHarness.press(FIRE);                     // play from the title: a new game
        GameHarness.press(FIRE);
        // Screen 9 is the first setup screen of the new game.
        GameHarness.waitForScreen(9, 20000);
    }

    @Test
    public void highScoresShowTheBestFiveAndTheNewest() {
        GameCanvas game = start('2');
        GameHarness.press('#');
        // Puts a full table in place, then records a game with five advances: 5 times 5 gives 25,
        // and 10% more gives 27 (27.5 cut down). That goes in after 30 at rank 3 and pushes 10
        // out.
        game.highScores = new int[] {50, 40, 30, 20, 10};
        game.techsDiscovered[0] = 5;                    // five advances: 25, and 10% at the end
        game.recordScore();
        assertEquals(19, game.screenState);
        assertEquals(3, game.newScoreRank);
        assertEquals("[50, 40, 30, 27, 20]", java.util.Arrays.toString(game.highScores));
        // A fresh start reads the table back from the record store, and newScoreRank still points
        // at 27.
        game = start('2');
        GameHarness.press('#');
        // Entry 1 of the main menu is the high score list, screen 19.
        menuEntry(1);
        assertEquals(19, game.screenState);
        assertShows("Bestenliste", "1.", "50", "4.", "27", "5.", "20");
        assertEquals(3, game.newScoreRank);
        GameHarness.press('#');
        assertEquals(7, game.screenState);
    }

    @Test
    public void settingsToggleAndAreReadBackAtTheNextStart() {
        GameCanvas game = start('2');
        GameHarness.press('#');
        // Entry 2 opens the settings, screen 20, with music first and autosave second, both on
        // when this test begins.
        menuEntry(2);
        assertEquals(20, game.screenState);
        assertShows("Optionen", "Musik", "Autospeichern", "An");
        // '5' and fire both toggle the highlighted entry: '5' turns the music off, then down and
        // fire turn the autosave off.
        GameHarness.press('5');
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertFalse(game.musicOn || game.autoSaveOn);
        assertShows("Aus");
        GameHarness.press('#');
        assertEquals(7, game.screenState);

        // After the restart both settings are still off, so they were stored, and no title music
        // player exists.
        game = start('2');
        assertFalse(game.musicOn || game.autoSaveOn);
        assertNull(game.musicPlayers[1]);            // no title music
        GameHarness.press('#');
        menuEntry(2);
        // Fire turns the music back on and '5' the autosave; both end on again, as the music test
        // below expects title music to play after a start.
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press('5');
        GameHarness.press(BACK);
        assertEquals(7, game.screenState);
        assertTrue(game.musicOn && game.autoSaveOn);
    }

    @Test
    public void helpPagesTurnWithLeftAndRight() {
        GameCanvas game = start('2');
        GameHarness.press('#');
        // Entry 3 is help, screen 21, which opens on page 0.
        menuEntry(3);
        assertEquals(21, game.screenState);
        assertShows("Hilfe", "Führt euer Volk");
        // Left on page 0 stays on page 0: the pages do not wrap.
        GameHarness.press(LEFT);
        assertEquals(0, game.helpPage);
        GameHarness.press(RIGHT);
        assertEquals(1, game.helpPage);
        // Eight presses beyond the number of content pages all stop on the last page, contentPages
        // + menuOptionCount - 1.
        GameHarness.press(RIGHT, game.contentPages + 8);
        assertEquals(game.contentPages + game.menuOptionCount - 1, game.helpPage);
        assertShows("ZIEL");
        GameHarness.press(LEFT);
        assertShows("REGIERUNG");
        // Leaving help resets helpPage to 0 for the next visit.
        GameHarness.press(BACK);
        assertEquals(7, game.screenState);
        assertEquals(0, game.helpPage);
    }

    @Test
    public void aboutShowsTheGameAndItsVersion() {
        GameCanvas game = start('2');
        GameHarness.press('#');
        // Entry 4 is the about screen, 22, which includes the version text.
        menuEntry(4);
        assertEquals(22, game.screenState);
        assertShows("Info", "Strategiespiel.", "1.0.0");
        GameHarness.press('#');
        assertEquals(7, game.screenState);
    }

    @Test
    public void pauseStopsTheMusicAndResumeReturns() {
        // English this time; after the start, title music player 1 is playing.
        GameCanvas game = start('1');
        assertEquals(javax.microedition.media.Player.STARTED, game.musicPlayers[1].getState());
        // hideNotify releases the player and leaves the title on screen; showNotify then brings
        // back the main menu, 7, instead of the title.
        game.hideNotify();
        assertNull(game.musicPlayers[1]);
        assertEquals(6, game.screenState);
        game.showNotify();
        assertEquals(7, game.screenState);           // the title comes back as the main menu
        menuEntry(3);
        // Inside help the pause keeps both the screen, 21, and the page, 1.
        GameHarness.press(RIGHT);
        game.hideNotify();
        game.showNotify();
        assertEquals(21, game.screenState);
        assertEquals(1, game.helpPage);
    }

    @Test
    public void pauseInAGameReturnsToTheGameMenuPage() {
        GameCanvas game = start('1');
        // Fire twice from the title, for Play and then Start, leads to setup screen 9.
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitForScreen(9, 20000);
        GameHarness.press(FIRE, 4);                  // level, map, nations, nation
        GameHarness.press(FIRE);                     // closes the greeting
        GameHarness.press('#', 2);                   // releases the unit, opens the game menu
        menuEntry(3);                                // reports
        // After the pause the game comes back on screen 31 with menuPage 7, the Resume and Retire
        // page, instead of page 3.
        assertEquals(3, game.menuPage);
        game.hideNotify();
        game.showNotify();
        assertEquals(31, game.screenState);
        assertEquals(7, game.menuPage);
        assertShows("Resume", "Retire");
    }

    @Test
    public void aLanguageWithAMissingFileIsLeftOut() throws Exception {
        // Hides the Italian text file by renaming it; finally renames it back even if startApp
        // fails, so later tests find all five languages.
        File file = new File(GameCanvas.class.getResource("/Civ_Notice.it").toURI());
        File away = new File(file.getPath() + ".away");
        assertTrue(file.renameTo(away));
        Midlet midlet = GameHarness.midlet();
        try {
            midlet.engine.hideNotify();
            midlet.engine = null;
            midlet.startApp();                       // the new canvas looks for the files
        } finally {
            away.renameTo(file);
        }
        // The canvas is read after startApp has set midlet.engine to the new one.
        GameCanvas game = midlet.engine;
        GameHarness.waitForScreen(1, 5000);
        // Without Italiano the menu numbers shift, so Français moves to key 4, and key 5 does
        // nothing, leaving screen 1 showing.
        assertShows("3. Español", "4. Français");
        assertFalse(GameHarness.screen().indexOf("Italiano") >= 0);
        GameHarness.press('5');
        assertEquals(1, game.screenState);
        GameHarness.press('4');
        // languageIndex stays the position in the full list of five, where Français is 4 (Español
        // is 2, as StartTest shows), not the position in the shortened menu.
        assertEquals(4, game.languageIndex);
        GameHarness.waitForScreen(6, 20000);
        assertShows("Jouer");
    }
}
