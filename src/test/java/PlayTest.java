import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

	/** Job 7: the story, the hero and name selection (a blank name is refused), loading, the curtain. */
	@Test
	public void newGameLeadsIntoPlay() throws Exception {
		final Game game = new Game().toMenu();
		game.key(Game.FIRE);
		assertEquals(9, game.i("menuState"));
		game.key(Game.SOFT_LEFT);
		assertEquals(0, game.i("menuState"));
		game.key(Game.RIGHT);
		assertEquals(1, game.i("menuCursorX"));
		game.key(Game.SOFT_LEFT);
		assertEquals(1, game.i("gameState"));
		game.press(Game.DOWN);
		game.step();
		game.release(Game.DOWN);
		game.step();
		assertEquals(1, ((byte[][]) game.get("scoreData"))[9][0]);
		game.key(Game.SOFT_LEFT);
		assertEquals(4, game.i("gameState"));
		game.step();
		assertFalse((Boolean) game.get("isLoading"));
		assertEquals(4, ((Object[]) game.get("enemies")).length);
		for (int i = 0; i < 60 && game.i("gameState") == 4; i++) {
			game.step();
		}
		assertEquals(2, game.i("gameState"));
		assertEquals(1, Game.i(game.hero(), "mode"));
	}

	/** Job 8: the hero drops in, walks, scrolls the level and beats an enemy. */
	@Test
	public void heroDropsInWalksScrollsAndFights() throws Exception {
		final Game game = new Game().toMenu().toPlay(0);
		final Object hero = game.hero();
		game.step();
		assertTrue(Game.i(hero, "pauseTicks") > 0);
		assertEquals(2, game.i("heroScrollX"));
		game.steps(14);
		assertEquals(0, Game.i(hero, "pauseTicks"));
		game.steps(3);
		final int x = Game.i(hero, "posX");
		game.press(Game.RIGHT);
		game.steps(20);
		game.release(Game.RIGHT);
		assertEquals(88, Game.i(hero, "posX"));
		assertTrue(game.i("scrollOffset") < -(88 - x));

		final Object enemy = game.enemy(3);
		Game.set(enemy, "posX", Game.i(hero, "posX") - 30);
		Game.set(enemy, "posY", Game.i(hero, "posY"));
		final int score = game.s("totalScore");
		for (int i = 0; i < 40 && (Boolean) Game.get(enemy, "alive"); i++) {
			game.press(Game.LEFT);
			game.release(Game.LEFT);
			game.press(Game.FIRE);
			game.steps(4);
			game.release(Game.FIRE);
			Game.set(enemy, "posX", Game.i(hero, "posX") - 30);
			Game.set(enemy, "posY", Game.i(hero, "posY"));
		}
		assertFalse((Boolean) Game.get(enemy, "alive"));
		assertEquals(score + 200, game.s("totalScore"));
		game.steps(10);
		assertTrue(game.i("displayScore") > score);
	}
}
