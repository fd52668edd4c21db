/*
 * Follows play from a new game to its ends: hero and name choice, the worlds, the boss and the
 * tally, losing, pausing and the secret heroes. Most tests reach play with toPlay, then set fields
 * of the hero, enemies or canvas to bring a fight within reach. Each loop runs frame by frame
 * under a bound before the final check, so a rule that never fires fails an assertion instead of
 * hanging.
 */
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
		// Fire on the menu opens the story (state 9), and the left soft key opens the hero choice
		// (state 0), where Right moves the cursor to hero 1.
		game.key(Game.FIRE);
		assertEquals(9, game.i("menuState"));
		game.key(Game.SOFT_LEFT);
		assertEquals(0, game.i("menuState"));
		game.key(Game.RIGHT);
		assertEquals(1, game.i("menuCursorX"));
		// While the name is blank the left soft key leaves gameState at 1. One frame of Down sets
		// the first letter to 1, and the same key then starts loading, state 4.
		game.key(Game.SOFT_LEFT);
		assertEquals(1, game.i("gameState"));
		game.press(Game.DOWN);
		game.step();
		game.release(Game.DOWN);
		game.step();
		assertEquals(1, ((byte[][]) game.get("scoreData"))[9][0]);
		game.key(Game.SOFT_LEFT);
		assertEquals(4, game.i("gameState"));
		// Loading is done within one frame and sets up four enemies; the curtain then takes up to
		// 60 frames before play.
		game.step();
		assertFalse((Boolean) game.get("isLoading"));
		assertEquals(4, ((Object[]) game.get("enemies")).length);
		for (int i = 0; i < 60 && game.i("gameState") == 4; i++) {
			game.step();
		}
		assertEquals(2, game.i("gameState"));
		assertEquals(1, Game.i(game.hero(), "type"));
	}

	/** Job 8: the hero drops in, walks, scrolls the level and beats an enemy; an empty animation stands. */
	@Test
	public void heroDropsInWalksScrollsAndFights() throws Exception {
		final Game game = new Game().toMenu().toPlay(0);
		final Object hero = game.hero();
		game.step();
		assertTrue(Game.i(hero, "z") > 0);
		assertEquals(2, game.i("lives"));
		game.steps(14);
		assertEquals(0, Game.i(hero, "z"));
		game.steps(3);
		final int x = Game.i(hero, "posX");
		game.press(Game.RIGHT);
		game.steps(20);
		game.release(Game.RIGHT);
		// The hero's x stops at 88 and the rest of the walk scrolls the level, so scrollOffset
		// goes below -(88 - x).
		assertEquals(88, Game.i(hero, "posX"));
		assertTrue(game.i("scrollOffset") < -(88 - x));
		final int y = Game.i(hero, "posY");
		game.press('7');
		game.steps(2);
		game.release('7');
		assertTrue(Game.i(hero, "posY") > y);
		assertTrue(Game.i(hero, "posX") < 88);

		final Object enemy = game.enemy(3);
		Game.set(enemy, "posX", Game.i(hero, "posX") - 30);
		Game.set(enemy, "posY", Game.i(hero, "posY"));
		final int score = game.s("totalScore");
		// Each round taps Left and attacks for four frames, then puts the enemy back 30 to the
		// hero's left so that every attack starts from the same gap; there are at most 40 rounds.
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
		// The kill adds 200 to totalScore at once, while displayScore catches up over the next
		// frames.
		assertEquals(score + 200, game.s("totalScore"));
		game.steps(10);
		assertTrue(game.i("displayScore") > score);

		// A state with no frames falls back to standing and shows its first frame.
		final byte[][] animation = ((byte[][]) Game.get(enemy, "animation")).clone();
		// Only the copied outer array gets the empty row, so the table the enemy held before stays
		// as it was.
		animation[2] = new byte[0];
		Game.set(enemy, "animation", animation);
		Game.call(enemy, "setAnimation", 2);
		assertEquals(animation[Game.i(enemy, "animState")][0], Game.i(enemy, "currentFrame"));
	}

	/**
	 * Job 9: killing the boss adds the clear bonus and the score tallies; the next world's story,
	 * loading and level follow, and after the fourth world the score enters the high-score list.
	 */
	@Test
	public void bossKillClearsTheLevel() throws Exception {
		final Game game = new Game().toMenu().toPlay(0);
		final Object hero = game.hero();
		int score = 0;
		for (int world = 0; world < 4; world++) {
			assertEquals(world, game.i("worldIndex"));
			game.steps(20);
			final Object boss = game.enemy(0);
			Game.set(boss, "health", 10);
			final int health = Game.i(hero, "health");
			for (int i = 0; i < 20 && !(Boolean) game.get("levelCleared"); i++) {
				Game.set(boss, "posX", Game.i(hero, "posX") + 30);
				Game.set(boss, "posY", Game.i(hero, "posY"));
				game.press(Game.RIGHT);
				game.release(Game.RIGHT);
				game.press(Game.FIRE);
				game.steps(4);
				game.release(Game.FIRE);
			}
			// The clear bonus is 2000, plus 500 per world, plus ten times the hero's health before
			// the fight: world 1 with 100 health adds 2000 + 500 + 1000 = 3500.
			score += 2000 + 500 * world + 10 * health;
			assertEquals(score, game.s("totalScore"));
			// This hitbox value rises by 1 per world and falls by 2 per player level above 1:
			// world 2 at level 1 gives -17.
			assertEquals(-19 + world - 2 * (game.i("playerLevel") - 1), ((byte[][]) Game.get(hero, "hitboxes"))[0][6]);
			for (int i = 0; i < 100 && game.i("gameState") == 2; i++) {
				game.step();
			}
			assertEquals(3, game.i("gameState"));
			assertEquals(game.s("totalScore"), game.i("displayScore"));
			for (int i = 0; i < 120 && game.i("gameState") == 3; i++) {
				game.step();
			}
			// The first three worlds lead through loading back into play with the same hero
			// object; after the fourth, the score list opens with row 9 highlighted.
			if (world < 3) {
				assertEquals(4, game.i("gameState"));
				for (int i = 0; i < 100 && game.i("gameState") == 4; i++) {
					game.step();
				}
				assertEquals(2, game.i("gameState"));
				assertEquals(hero, game.hero());
			}
		}
		assertEquals(1, game.i("gameState"));
		assertEquals(2, game.i("menuState"));
		assertEquals(9, game.i("highlightRow"));
		final byte[] first = ((byte[][]) game.get("scoreData"))[0];
		assertEquals(26, first[0]);
		// Score digits sit in bytes 10 to 14, most significant first: 11500 puts 1 in byte 10 and
		// 0 in byte 14.
		assertEquals(score / 10000 % 10, first[10]);
		assertEquals(score % 10, first[14]);
	}

	/** Job 10: losing the last life shows the lose title and returns to the menu. */
	@Test
	public void lastLifeLostEndsTheGame() throws Exception {
		final Game game = new Game().toMenu().toPlay(0);
		game.steps(20);
		game.set("lives", 0);
		final Object hero = game.hero();
		final Object enemy = game.enemy(3);
		// With no lives left and 1 health, the hero is worn down by the enemy, which is kept 20 in
		// front of him every frame.
		Game.set(hero, "health", 1);
		for (int i = 0; i < 300 && (Boolean) Game.get(hero, "alive"); i++) {
			Game.set(enemy, "posX", Game.i(hero, "posX") + 20);
			Game.set(enemy, "posY", Game.i(hero, "posY"));
			game.step();
		}
		for (int i = 0; i < 30 && game.i("gameState") == 2; i++) {
			game.step();
		}
		assertEquals(3, game.i("gameState"));
		assertTrue((Boolean) game.get("gameOver"));
		for (int i = 0; i < 120 && game.i("gameState") == 3; i++) {
			game.step();
		}
		assertEquals(1, game.i("gameState"));
		assertEquals(7, game.i("menuState"));
		assertEquals(0, game.i("menuSelection"));
	}

	/** Job 11: the left soft key opens the menu on 继续, which resumes; 退出 restarts from the title. */
	@Test
	public void pauseMenuResumesAndRestarts() throws Exception {
		final Game game = new Game().toMenu().toPlay(0);
		game.steps(20);
		game.key(Game.SOFT_LEFT);
		assertEquals(1, game.i("gameState"));
		// Pausing opens the menu on entry 6, outside the six main entries, and Fire there resumes
		// play.
		assertEquals(6, game.i("menuSelection"));
		game.key(Game.FIRE);
		assertEquals(2, game.i("gameState"));

		game.key(Game.SOFT_LEFT);
		// Right from 6 lands on 1, and Left twice goes 1, 0, 5.
		game.key(Game.RIGHT);
		assertEquals(1, game.i("menuSelection"));
		game.key(Game.LEFT);
		game.key(Game.LEFT);
		assertEquals(5, game.i("menuSelection"));
		game.key(Game.FIRE);
		assertEquals(5, game.i("menuState"));
		// The score is set to 300 before the exit is accepted, so the list shows its hundreds
		// digit, 3, in byte 12; initPending is set as well.
		game.set(game.canvas.getClass(), "totalScore", 300);
		game.key(Game.SOFT_LEFT);
		assertEquals(1, game.i("gameState"));
		assertEquals(2, game.i("menuState"));
		assertEquals(3, ((byte[][]) game.get("scoreData"))[0][12]);
		assertTrue((Boolean) game.get("initPending"));
		game.key(Game.SOFT_RIGHT);
		assertEquals(7, game.i("menuState"));
	}

	/** Job 12: hideNotify pauses play into the prompt, and the right soft key resumes it. */
	@Test
	public void hideNotifyPausesAndRightSoftKeyResumes() throws Exception {
		final Game game = new Game().toMenu().toPlay(0);
		game.steps(20);
		game.call("hideNotify");
		assertTrue((Boolean) game.get("suspended"));
		assertEquals(1, game.i("gameState"));
		assertEquals(5, game.i("menuState"));
		game.step();
		game.key(Game.SOFT_RIGHT);
		assertFalse((Boolean) game.get("suspended"));
		assertEquals(2, game.i("gameState"));
		final int x = Game.i(game.hero(), "posX");
		game.press(Game.RIGHT);
		game.steps(3);
		game.release(Game.RIGHT);
		assertTrue(Game.i(game.hero(), "posX") > x);
	}

	/** Job 16: the secret name unlocks the nine-hero grid, and a secret hero plays. */
	@Test
	public void secretNameUnlocksNineHeroes() throws Exception {
		final Game game = new Game().toMenu();
		game.set("hudImages", game.call("loadImages", 2));
		// Ten name bytes are written into row 9 before the hero choice opens.
		System.arraycopy(new byte[]{23, 26, 20, 26, 26, 0, 19, 8, 0, 0}, 0, ((byte[][]) game.get("scoreData"))[9], 0, 10);
		game.key(Game.FIRE);
		game.key(Game.SOFT_LEFT);
		assertTrue((Boolean) game.get("secretUnlocked"));
		// With nine heroes unlocked, Left from the first wraps to the ninth, index 8.
		game.key(Game.LEFT);
		assertEquals(8, game.i("menuCursorX"));
		game.key(Game.SOFT_LEFT);
		// The name is not blank here, so the left soft key leads straight through loading into
		// play within 100 frames; the ninth pick plays as type 0.
		for (int i = 0; i < 100 && game.i("gameState") != 2; i++) {
			game.step();
		}
		assertEquals(2, game.i("gameState"));
		game.steps(20);
		final Object hero = game.hero();
		assertEquals(0, Game.i(hero, "type"));
		final int x = Game.i(hero, "posX");
		game.press(Game.RIGHT);
		game.steps(3);
		game.release(Game.RIGHT);
		assertTrue(Game.i(hero, "posX") > x);
	}
}
