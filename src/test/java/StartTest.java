import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void languageMenuThenTitle() {
        GameCanvas game = GameHarness.game();
        GameHarness.waitForScreen(1, 5000);
        String menu = GameHarness.screen();
        assertTrue(menu, menu.indexOf("Deutsch") >= 0 && menu.indexOf("Français") >= 0);
        GameHarness.toTitle();
        assertTrue(GameHarness.screen().indexOf("Play") >= 0);
    }
}
