/*
 * Checks single rules of the game one at a time. Play tests start from playing(), which leaves the
 * hero landed and facing right. They then place actors next to him with inFront and force fields
 * such as alive, visible or health to reach a case quickly. The rest call the canvas's own methods
 * with chosen input, such as submitScore, calcDirection, readTable and loadImages, or static
 * methods of classes loaded from the game jar.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the jobs rest on, each through the game as it runs in the host. */
public class RulesTest {

	private static Game playing() throws Exception {
		final Game game = new Game().toMenu().toPlay(0);
		// Twenty frames cover the 14 that the hero takes to land after dropping in.
		game.steps(20);
		return game;
	}

	private static boolean waveReached(final Game game) throws Exception {
		return (Boolean) Game.get(game.canvas.getClass(), "waveReached");
	}

	/** Puts the actor in front of the hero, who faces right. */
	private static void inFront(final Game game, final Object actor, final int dx) throws Exception {
		Game.set(actor, "posX", Game.i(game.hero(), "posX") + dx);
		Game.set(actor, "posY", Game.i(game.hero(), "posY"));
	}

	/** The hero attacks the actor in front of him until the condition holds. */
	private static void hitUntil(final Game game, final Object actor, final String field, final Object value)
			throws Exception {
		// Up to 20 rounds of four frames of Fire. The target is put back 30 in front each round,
		// and the final assertion fails if the value never came.
		for (int i = 0; i < 20 && !value.equals(Game.get(actor, field)); i++) {
			inFront(game, actor, 30);
			game.press(Game.FIRE);
			game.steps(4);
			game.release(Game.FIRE);
		}
		assertEquals(value, Game.get(actor, field));
	}

	@Test
	public void waveLocksTheScrollUntilItsEnemiesAreGoneThenGoShows() throws Exception {
		final Game game = playing();
		final Object hero = game.hero();
		game.press(Game.RIGHT);
		// Right stays held through the search, for at most 80 frames, and for three frames after
		// it, to show that the scroll no longer follows.
		for (int i = 0; i < 80 && !waveReached(game); i++) {
			game.step();
		}
		assertTrue(waveReached(game));
		final int offset = game.i("scrollOffset");
		game.steps(3);
		game.release(Game.RIGHT);
		assertEquals(offset, game.i("scrollOffset"));
		// With the scroll held, the hero walks past 88, the x at which he stays while the level
		// scrolls.
		assertTrue(Game.i(hero, "posX") > 88);
		assertEquals(0, game.i("waveIndex"));
		assertFalse((Boolean) game.get("waveEmpty"));

		for (Object enemy : (Object[]) game.get("enemies")) {
			if ((Boolean) Game.get(enemy, "visible")) {
				Game.set(enemy, "alive", false);
				Game.set(enemy, "visible", false);
			}
		}
		// One frame after the wave is emptied, the next wave starts and the scroll frees; the sign
		// reaches the HUD codes a frame later.
		game.step();
		assertEquals(1, game.i("waveIndex"));
		assertFalse(waveReached(game));
		assertTrue((Boolean) game.get("waveEmpty"));
		game.step();
		assertEquals(0x12d, ((int[]) game.get("hudCodes"))[22]);
		game.press(Game.RIGHT);
		game.steps(3);
		game.release(Game.RIGHT);
		assertTrue(game.i("scrollOffset") < offset);
	}

	@Test
	public void brokenItemsReleaseTheirEnemyAndItem() throws Exception {
		final Game game = playing();
		// Enemy 2 starts dead and comes alive within 10 frames of item 0 breaking.
		final Object held = game.enemy(2);
		assertTrue((Boolean) Game.get(held, "dead"));
		hitUntil(game, game.item(0), "alive", false);
		for (int i = 0; i < 10 && (Boolean) Game.get(held, "dead"); i++) {
			game.step();
		}
		assertFalse((Boolean) Game.get(held, "dead"));

		final Object heldItem = game.item(4);
		assertTrue((Boolean) Game.get(heldItem, "dead"));
		// Item 3 is brought within reach for a frame before it is killed by hand; six frames later
		// item 4 is free and item 3 is hidden.
		inFront(game, game.item(3), 40);
		game.step();
		Game.set(game.item(3), "alive", false);
		game.steps(6);
		assertFalse((Boolean) Game.get(heldItem, "dead"));
		assertFalse((Boolean) Game.get(game.item(3), "visible"));
	}

	@Test
	public void theFourPickupsHealAndScore() throws Exception {
		final Game game = playing();
		final Object hero = game.hero();
		// Each row holds the item index, the animation state it shows once broken, the health
		// gained and the score gained; for example, item 1 shows state 7 and takes health from 50
		// to 120.
		final int[][] pickups = {{1, 7, 70, 0}, {5, 8, 30, 0}, {2, 5, 0, 500}, {4, 6, 0, 100}};
		for (int[] pickup : pickups) {
			final Object item = game.item(pickup[0]);
			// The item is revived, kept within reach for a frame, then broken by hand, and eight
			// frames let it turn into the pickup.
			Game.set(item, "dead", false);
			inFront(game, item, 40);
			game.step();
			Game.set(item, "alive", false);
			game.steps(8);
			assertEquals(pickup[1], Game.i(item, "animState"));
			Game.set(hero, "health", 50);
			final int score = game.s("totalScore");
			// At 12 ahead, one frame of Right walks into the pickup, which is then used up, with
			// its health at 0.
			inFront(game, item, 12);
			game.press(Game.RIGHT);
			game.step();
			game.release(Game.RIGHT);
			assertEquals(50 + pickup[2], Game.i(hero, "health"));
			assertEquals(score + pickup[3], game.s("totalScore"));
			assertEquals(0, Game.i(item, "health"));
		}
	}

	@Test
	public void levelUpsComeAtTheScoreThresholds() throws Exception {
		final Game game = playing();
		final Object hero = game.hero();
		// 1200 is the threshold for level 2 and displayScore starts just below it. One frame
		// brings the level up, refills health to the new maximum of 160 and sets the next
		// threshold at 3000; 3000 in turn gives level 3 and 5800.
		game.set(game.canvas.getClass(), "totalScore", 1200);
		game.set("displayScore", 1195);
		game.step();
		assertEquals(2, game.i("playerLevel"));
		assertEquals(160, game.i("heroMaxHp"));
		assertEquals(160, Game.i(hero, "health"));
		assertEquals(-22, ((byte[][]) Game.get(hero, "hitboxes"))[0][6]);
		assertEquals(3000, game.i("nextLevelScore"));
		final int[] codes = (int[]) game.get("hudCodes");
		assertArrayEquals(new int[]{26 * 7, 29 * 7, 26 * 7, 26 * 7, 26 * 7}, java.util.Arrays.copyOfRange(codes, 6, 11));
		assertEquals(28 * 7, codes[20]);
		game.set(game.canvas.getClass(), "totalScore", 3000);
		game.set("displayScore", 2995);
		game.step();
		assertEquals(3, game.i("playerLevel"));
		assertEquals(5800, game.i("nextLevelScore"));
	}

	/** Protect hurts both enemies around the hero once, costs 10 health once, and fills the hit ring. */
	@Test
	public void protectFillsTheHitRingOncePerEnemy() throws Exception {
		final Game game = playing();
		final Object hero = game.hero();
		final Object a = game.enemy(3);
		final Object b = game.enemy(1);
		// No close attacks of their own (a combo makes them immune) while they stand by the hero.
		for (int i = 0; i < 5; i++) {
			inFront(game, a, 20);
			inFront(game, b, -20);
			Game.set(a, "attackWait", 100);
			Game.set(b, "attackWait", 100);
			game.step();
		}
		final int health = Game.i(hero, "health");
		inFront(game, a, 20);
		inFront(game, b, -20);
		// lastActionTime is set far past the clock before the '0' press, as the combo and run
		// checks below also do.
		Game.set(hero, "lastActionTime", Long.MAX_VALUE / 2);
		game.press('0');
		game.steps(2);
		game.release('0');
		assertEquals(health - 10, Game.i(hero, "health"));
		// Both enemies drop to 60 health and each enters the hit ring once, a (slot 3) before b
		// (slot 1); twenty frames later the ring has drained and both indices are back at 0.
		assertEquals(60, Game.i(a, "health"));
		assertEquals(60, Game.i(b, "health"));
		assertEquals(2, game.i("queueTail"));
		assertArrayEquals(new int[]{3, 1}, java.util.Arrays.copyOf((int[]) game.get("hitSlots"), 2));
		assertArrayEquals(new byte[]{2, 2}, java.util.Arrays.copyOf((byte[]) game.get("hitTypes"), 2));
		// The width uses integer division: 60 * 51 / 75 = 3060 / 75 = 40, so the bar is 51 - 40 =
		// 11.
		assertEquals(51 - 60 * 51 / 75, ((int[]) game.get("hitBarWidths"))[0]);
		game.steps(20);
		assertEquals(0, game.i("queueHead"));
		assertEquals(0, game.i("queueTail"));
	}

	/** A hit followed by Fire starts the combo; two quick taps of a direction start the run. */
	@Test
	public void comboAfterAHitAndRunOnADoubleTap() throws Exception {
		final Game game = playing();
		final Object hero = game.hero();
		hitUntil(game, game.enemy(3), "stunned", true);
		assertTrue((Boolean) Game.get(hero, "recentlyHit"));
		Game.set(hero, "lastActionTime", Long.MAX_VALUE / 2);
		game.steps(4);
		game.press(Game.FIRE);
		game.step();
		game.release(Game.FIRE);
		assertEquals(13, Game.i(hero, "animState"));
		game.steps(8);

		game.press(Game.RIGHT);
		game.step();
		game.release(Game.RIGHT);
		// The second press is checked before any frame runs, so the run starts in keyPressed
		// itself, with state 17 and speed 10.
		Game.set(hero, "lastActionTime", Long.MAX_VALUE / 2);
		game.press(Game.RIGHT);
		assertEquals(17, Game.i(hero, "animState"));
		assertEquals(10, Game.i(hero, "velX"));
		game.release(Game.RIGHT);
	}

	@Test
	public void scoresAreRankedAndListed() throws Exception {
		final Game game = new Game().toMenu();
		final byte[][] scores = (byte[][]) game.get("scoreData");
		// Byte 12 holds a score's hundreds digit, so row 0 holds 500 and row 1 holds 300; row 9
		// holds the name.
		scores[0] = new byte[]{1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0};
		scores[1] = new byte[]{3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0};
		scores[9][0] = 26;
		final Class<?> type = game.canvas.getClass();
		game.set(type, "totalScore", 400);
		// 400 ranks between them, taking row 1 and pushing 300 down to row 2; a second 300 then
		// goes below the equal one, into row 3.
		game.call("submitScore");
		assertEquals(27, game.i("highlightRow"));
		assertEquals(26, scores[1][0]);
		assertEquals(4, scores[1][12]);
		assertEquals(3, scores[2][0]);
		game.set(type, "totalScore", 300);
		game.call("submitScore");
		// The highlighted rows 1 and 3 give 27 and 63, and row 0 gives 9 below; submitScore also
		// opens the list, state 2.
		assertEquals(63, game.i("highlightRow"));
		assertEquals(3, scores[2][0]);
		assertEquals(26, scores[3][0]);
		assertEquals(2, game.i("menuState"));

		final int[] codes = (int[]) game.get("menuCodes");
		assertArrayEquals(new int[]{189, -7, 0, 7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, 182, 182, 217, 182, 182, -2,
				196}, java.util.Arrays.copyOf(codes, 22));
		assertEquals(-2, codes[83]);
		assertEquals(-7, codes[84]);
		assertEquals(-7, codes[188]);

		for (int k = 4; k < 9; k++) {
			scores[k][14] = 1;
		}
		game.set(type, "totalScore", 900);
		game.call("submitScore");
		assertEquals(9, game.i("highlightRow"));
		// With rows 4 to 8 filled with a score of 1, 900 goes to the top and every row moves down
		// one: the old 500 is now row 1 and row 8 holds a 1, whose hundreds digit is 0.
		assertEquals(9, scores[0][12]);
		assertEquals(5, scores[1][12]);
		assertEquals(0, scores[8][12]);
	}

	@Test
	public void nameLettersWrapAndTheCursorCycles() throws Exception {
		final Game game = new Game().toMenu();
		game.key(Game.FIRE);
		game.key(Game.SOFT_LEFT);
		final byte[] name = ((byte[][]) game.get("scoreData"))[9];
		final byte[] buffer = (byte[]) game.get("nameBuffer");
		assertEquals(46, buffer[12]);
		assertEquals(45, buffer[44]);
		// Up from the first letter wraps back to 25, and Down returns it to 0.
		game.press(Game.UP);
		game.steps(2);
		game.release(Game.UP);
		assertEquals(25, name[0]);
		assertEquals(24 * 7, ((int[]) game.get("nameGlyphs"))[28]);
		game.press(Game.DOWN);
		game.steps(2);
		game.release(Game.DOWN);
		assertEquals(0, name[0]);
		// Fire moves the cursor from 12 to 13, and the markers in nameBuffer move one place with
		// it.
		game.key(Game.FIRE);
		assertEquals(13, game.i("nameCursor"));
		assertEquals(0, buffer[12]);
		assertEquals(46, buffer[13]);
		assertEquals(45, buffer[45]);
		// Nine more moves from 13 come back to 12, one full pass round a cycle of ten places.
		for (int i = 0; i < 9; i++) {
			game.key('5');
		}
		assertEquals(12, game.i("nameCursor"));
	}

	@Test
	public void volumeStopsAtAHundred() throws Exception {
		final Game game = new Game().toMenu();
		game.open(3);
		// Twenty held frames of '6' pass the 14 needed from 30, and the volume stops at 100 with
		// volumeStep at 0.
		game.press('6');
		game.steps(20);
		assertEquals(100, ((byte[][]) game.get("saveData"))[0][0]);
		assertEquals(0, game.i("volumeStep"));
		game.release('6');
	}

	@Test
	public void directionsCoverEightSectors() throws Exception {
		final Game game = new Game();
		// Each case gives an offset from the point (50, 50) and the expected keypad character.
		// Steep offsets such as (1, 100) count as straight, and the zero offset gives '2', as (0,
		// -5) does.
		final int[][] cases = {{10, 0, '6'}, {10, 10, '9'}, {1, 100, '8'}, {10, -10, '3'}, {1, -100, '2'},
				{-10, 0, '4'}, {-10, 10, '7'}, {-10, -10, '1'}, {-1, 100, '8'}, {-1, -100, '2'}, {0, 5, '8'},
				{0, -5, '2'}, {0, 0, '2'}};
		for (int[] c : cases) {
			assertEquals(c[2], game.call("calcDirection", 50 + c[0], 50 + c[1], 50, 50));
		}
	}

	@Test
	public void tablesDecodeLiteralsCommandsAndVariableRows() throws Exception {
		final Game game = new Game();
		final byte[] data = {0, (byte) 0x80, 0x20, 2, 5, 6, // skipped: 1 row of 2
				2, 0x40, 0x60, 22, // 4 rows of their own lengths, 6 values, 22 bytes
				2, 0, 4, 0, 7, -5, -128, 0x10, 2, 1, 44, -2, -44, -128, 0x20, 1, -3, -128, 0x30, 1, 3, -24};
		final short[][] rows = (short[][]) game.call("readTable", new ByteArrayInputStream(data), 1);
		assertEquals(4, rows.length);
		assertArrayEquals(new short[]{7, -5}, rows[0]);
		assertEquals(0, rows[1].length);
		assertArrayEquals(new short[]{300, -300, -3, 1000}, rows[2]);
		assertEquals(0, rows[3].length);
	}

	@Test
	public void imagePackRebuildsItsPngs() throws Exception {
		final Game game = new Game();
		// Pack 1 holds six images of the listed sizes; the first image of pack 9 is 720 wide, and
		// loadImages(17) gives null.
		final Image[] ui = (Image[]) game.call("loadImages", 1);
		final int[] widths = {176, 80, 189, 336, 100, 150};
		final int[] heights = {208, 20, 39, 9, 50, 60};
		assertEquals(6, ui.length);
		for (int i = 0; i < 6; i++) {
			assertEquals(widths[i], ui[i].getWidth());
			assertEquals(heights[i], ui[i].getHeight());
		}
		assertEquals(720, ((Image[]) game.call("loadImages", 9))[0].getWidth());
		assertNull(game.call("loadImages", 17));
	}

	@Test
	public void prefixSumsAndMatrixPrinting() throws Exception {
		final ClassLoader loader = new Game().canvas.getClass().getClassLoader();
		final Class<?> actor = loader.loadClass("Actor");
		// Each entry is the sum of the bytes before it: 0, then 3, then 3 + 5 = 8; an empty input
		// gives an empty array.
		assertArrayEquals(new int[]{0, 3, 8}, (int[]) Game.call(actor, "prefixSums", new byte[]{3, 5, 2}));
		assertEquals(0, ((int[]) Game.call(actor, "prefixSums", new byte[0])).length);

		// DebugPrinter is loaded straight from the jar by a loader with no parent, apart from the
		// loader of the running game.
		final Class<?> printer = new java.net.URLClassLoader(new java.net.URL[]{new java.io.File(System.getProperty("game.jar")).toURI().toURL()}, null).loadClass("DebugPrinter");
		final PrintStream out = System.out;
		final ByteArrayOutputStream text = new ByteArrayOutputStream();
		// System.out is global, so it is put back in finally even if a call fails.
		System.setOut(new PrintStream(text, true, "UTF-8"));
		try {
			Game.call(printer, "printIntMatrix", (Object) new int[][]{{1, 2}, {3, 4}});
			Game.call(printer, "printByteMatrix", (Object) new byte[][]{{-1}});
			Game.call(printer, "printShortMatrix", (Object) new short[11][1]);
		} finally {
			System.setOut(out);
		}
		final String printed = text.toString("UTF-8");
		// Each matrix prints a w=, h= header, then one line per row with a three-digit index and a
		// comma after every value, so the 11-row matrix ends at i=010.
		assertTrue(printed.startsWith("w=2, h=2\ni=000: 1,2,\ni=001: 3,4,\nw=1, h=1\ni=000: -1,\nw=1, h=11\n"));
		assertTrue(printed.endsWith("i=010: 0,\n"));
	}
}
