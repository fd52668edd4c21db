/*
 * Builds a Game, checks its start-up menuState of 6, then calls toMenu and checks that menuState
 * becomes 7, with selection 0, sound on and first save byte 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	/** Job 1: splash, loading stages and the intro lead to the main menu. */
	@Test
	public void startReachesTheMainMenu() throws Exception {
		final Game game = new Game();
		assertEquals(6, game.i("menuState"));
		game.toMenu();
		assertEquals(7, game.i("menuState"));
		assertEquals(0, game.i("menuSelection"));
		assertTrue((Boolean) game.get("soundOn"));
		assertEquals(30, ((byte[][]) game.get("saveData"))[0][0]);
	}
}
