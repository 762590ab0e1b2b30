/*
 * Checks the MIDlet's first start and its exit: the language menu, the loading screens that lead
 * to the title, and the exit prompt in the main menu. The methods run in name order, so
 * languageMenuThenTitle works on the canvas the MIDlet first built while it still shows screen 1.
 * menuExitAsksYesOrNo ends the MIDlet and runs last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet's start and its end. The exit test ends the MIDlet, so its name sorts last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void languageMenuThenTitle() {
        GameCanvas game = GameHarness.game();
        GameHarness.waitForScreen(1, 5000);
        StartMenuTest.assertShows("1. English", "2. Deutsch", "3. Español", "4. Italiano", "5. Français");
        GameHarness.press('3');
        // Key '3' picks Español, index 2.
        assertEquals(2, game.languageIndex);
        String seen = "";
        boolean loadingText = false;
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms for up to 20 s and appends each new screenState, so the string records
        // the order of screens up to the title, 6. The loading text is checked only while screen 5
        // shows.
        for (int screen = 1; screen != 6 && System.currentTimeMillis() < end; GameHarness.pause(5)) {
            if (game.screenState != screen)
                seen += (screen = game.screenState) + " ";
            if (screen == 5)
                loadingText |= GameHarness.screen().indexOf("Cargando...") >= 0;
        }
        assertEquals("2 3 4 5 6 ", seen);
        assertTrue(loadingText);
        StartMenuTest.assertShows("Jugar", "Menú");
        assertEquals(Player.STARTED, game.musicPlayers[1].getState());   // 1.mid
    }

    @Test
    public void menuExitAsksYesOrNo() {
        Midlet midlet = GameHarness.midlet();
        GameCanvas game = StartMenuTest.start('1');
        GameHarness.press('#');
        // Up from the first entry wraps to the last one, which asks its question on screen 34.
        GameHarness.press(GameHarness.UP);           // the last entry
        GameHarness.press(GameHarness.FIRE);
        assertEquals(34, game.screenState);
        StartMenuTest.assertShows("Exit the game?", "Yes", "No");
        GameHarness.press(GameHarness.FIRE);         // No, the default
        assertEquals(7, game.screenState);
        // Fire on the still highlighted last entry asks again; up moves to Yes, and the MIDlet
        // context is null once the MIDlet has ended.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.UP);
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        GameHarness.press(GameHarness.FIRE);         // Yes
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
