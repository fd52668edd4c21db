/*
 * Checks the menus one job at a time. Each test starts a fresh game, steps to the main menu,
 * drives it with keys and reads the canvas's fields. The music test listens to the host's log to
 * learn which resources the game opens. The save test runs two games in turn on the file store,
 * and the second reads what the first saved on exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;


import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

import org.junit.Test;

public class MenuTest {

	/** Job 2: the six entries cycle both ways, Fire confirms, the right soft key asks to exit. */
	@Test
	public void mainMenuCyclesConfirmsAndAsksToExit() throws Exception {
		final Game game = new Game().toMenu();
		for (int i = 1; i <= 6; i++) {
			// Odd passes press '6' and even ones press Right, and both move one entry on, so the
			// sixth press wraps 5 to 0, as 6 % 6 expects.
			game.key(i % 2 == 0 ? Game.RIGHT : '6');
			assertEquals(i % 6, game.i("menuSelection"));
		}
		// Left wraps from 0 back to 5, and Down from 5 moves on to 0.
		game.key(Game.LEFT);
		assertEquals(5, game.i("menuSelection"));
		game.key(Game.DOWN);
		assertEquals(0, game.i("menuSelection"));
		// Up and then '4' end on entry 4, where '5' confirms like Fire and opens state 4.
		game.key(Game.UP);
		game.key('4');
		assertEquals(4, game.i("menuSelection"));
		game.key('5');
		assertEquals(4, game.i("menuState"));
		game.key(Game.SOFT_RIGHT);
		assertEquals(7, game.i("menuState"));

		// On the menu the right soft key opens the exit prompt, state 5. Pressed again, it closes
		// the prompt, keeps the selection and leaves the game unsuspended.
		game.key(Game.SOFT_RIGHT);
		assertEquals(5, game.i("menuState"));
		game.key(Game.SOFT_RIGHT);
		assertEquals(7, game.i("menuState"));
		assertEquals(4, game.i("menuSelection"));
		assertFalse((Boolean) game.get("suspended"));
	}

	/** Job 3: the help text wraps into lines and scrolls slowly, Fire stops it, Up/Down scroll. */
	@Test
	public void helpScrolls() throws Exception {
		final Game game = new Game().toMenu();
		game.key(Game.RIGHT);
		game.key(Game.FIRE);
		assertEquals(1, game.i("menuState"));
		assertTrue(((Vector<?>) game.get("textLines")).size() > 20);
		final int top = game.i("menuScrollY");
		game.steps(3);
		assertTrue(game.i("menuScrollY") < top);
		game.key(Game.FIRE);
		final int stopped = game.i("menuScrollY");
		game.steps(3);
		assertEquals(stopped, game.i("menuScrollY"));
		// The press alone sets the speed, before any frame runs; at speed 1 the text moves back
		// and has stopped at 70 within 30 frames.
		game.press(Game.UP);
		game.release(Game.UP);
		assertEquals(1, game.i("menuScrollVel"));
		game.steps(30);
		assertEquals(70, game.i("menuScrollY"));
		game.key(Game.SOFT_RIGHT);
		assertEquals(7, game.i("menuState"));
	}

	/** Job 4: the credits text is wrapped and scrolled the same way. */
	@Test
	public void aboutShowsTheCredits() throws Exception {
		final Game game = new Game().toMenu();
		// Left twice goes from 0 through 5 to 4, and the left soft key confirms there.
		game.key(Game.LEFT);
		game.key(Game.LEFT);
		game.key(Game.SOFT_LEFT);
		assertEquals(4, game.i("menuState"));
		final Vector<?> lines = (Vector<?>) game.get("textLines");
		assertEquals("游戏服务商：", lines.elementAt(0));
		final int top = game.i("menuScrollY");
		game.steps(2);
		assertTrue(game.i("menuScrollY") < top);
	}

	/** Job 5: with no scores the list is empty and the "no scores" line shows. */
	@Test
	public void highScoresWithoutScores() throws Exception {
		final Game game = new Game().toMenu().open(2);
		assertEquals(2, game.i("menuState"));
		final int[] codes = (int[]) game.get("menuCodes");
		assertEquals(-7, codes[0]);
		assertEquals(-7, codes[188]);
	}

	/** Job 6: the volume moves by 5 while a key is held, 0 turns the music off and more turns it on. */
	@Test
	public void optionsVolume() throws Exception {
		final Game game = new Game().toMenu();
		game.open(3);
		assertEquals(3, game.i("menuState"));
		final byte[][] save = (byte[][]) game.get("saveData");
		// The volume starts at 30 and two held frames of Up add 5 each: 30 plus 2 times 5 gives
		// 40.
		game.press(Game.UP);
		game.steps(2);
		game.release(Game.UP);
		game.step();
		assertEquals(40, save[0][0]);
		// Twenty frames of Left are more than the eight needed from 40, and the volume stays at 0
		// with the music off. One frame of Right then brings it to 5 and turns the music on.
		game.press(Game.LEFT);
		game.steps(20);
		game.release(Game.LEFT);
		assertEquals(0, save[0][0]);
		assertFalse((Boolean) game.get("soundOn"));
		game.press(Game.RIGHT);
		game.step();
		game.release(Game.RIGHT);
		assertEquals(5, save[0][0]);
		assertTrue((Boolean) game.get("soundOn"));
	}

	/** The music resources /0../6 that the game opened, in order, as the host logs them. */
	private final List<String> tracks = new CopyOnWriteArrayList<>();

	private final LoggerAppender trackLog = event -> {
		if ("Loading MIDlet resource".equals(event.getMessage()) && String.valueOf(event.getData()).matches("/[0-6]")) {
			tracks.add(String.valueOf(event.getData()));
		}
	};

	private String track() {
		return tracks.get(tracks.size() - 1);
	}

	/** Job 15: each state plays its own track, looping, and the loop follows sound, suspension and volume. */
	@Test
	public void musicFollowsStateSoundAndVolume() throws Exception {
		// The appender and the tracing flag are static, so both are undone in finally even when a
		// check fails.
		MIDletResourceLoader.traceResourceLoading = true;
		Logger.addAppender(trackLog);
		try {
			music();
		} finally {
			Logger.removeAppender(trackLog);
			MIDletResourceLoader.traceResourceLoading = false;
		}
	}

	private void music() throws Exception {
		final Game game = new Game().toMenu();
		assertEquals("/6", track());
		assertTrue((Boolean) game.get("musicPlaying"));
		assertEquals(-1, Game.i(game.get("player"), "iLoopCount"));

		// After hideNotify the music stops on the next frame; the right soft key answers the
		// prompt and restarts it.
		game.call("hideNotify");
		game.step();
		assertFalse((Boolean) game.get("musicPlaying"));
		game.key(Game.SOFT_RIGHT);
		assertTrue((Boolean) game.get("musicPlaying"));

		game.open(3);
		// Six held frames of Down take the volume from 30 to 0, which stops the music and drops
		// the player. Raising it to 10 then opens exactly one more track.
		game.press(Game.DOWN);
		game.steps(6);
		game.release(Game.DOWN);
		game.step();
		assertFalse((Boolean) game.get("musicPlaying"));
		assertEquals(null, game.get("player"));
		final int opened = tracks.size();
		game.press(Game.UP);
		game.steps(2);
		game.release(Game.UP);
		assertTrue((Boolean) game.get("musicPlaying"));
		assertEquals(10, ((byte[][]) game.get("saveData"))[0][0]);
		assertEquals(opened + 1, tracks.size());

		// Back on the menu with 3 still selected, three presses of Right wrap through 4 and 5 to
		// 0, the entry that toPlay confirms.
		game.key(Game.SOFT_RIGHT);
		game.key(Game.RIGHT);
		game.key(Game.RIGHT);
		game.key(Game.RIGHT);
		game.toPlay(0);
		assertEquals("/0", track());
		game.steps(20);
		// No lives and a hidden hero end play on the next frame, and the frame after that opens
		// /4.
		game.set("lives", 0);
		Game.set(game.hero(), "visible", false);
		game.step();
		assertEquals(3, game.i("gameState"));
		game.step();
		assertEquals("/4", track());
	}

	/** Jobs 13 and 14: exit saves the volume and the scores to the store, and the next start reads them. */
	@Test
	public void exitSavesAndTheNextStartReads() throws Exception {
		// Removing the store folder makes the first start see the defaults: volume 30 and a 0
		// digit.
		final java.io.File rms = new java.io.File(System.getProperty("user.home"), ".microemulator");
		deleteTree(rms);
		Game game = new Game("file").toMenu();
		byte[][] save = (byte[][]) game.get("saveData");
		assertEquals(30, save[0][0]);
		assertEquals(0, ((byte[][]) game.get("scoreData"))[0][14]);
		save[0][0] = 45;
		((byte[][]) game.get("scoreData"))[0][14] = 7;
		// Left then Fire opens the exit prompt. The right soft key declines it, then Fire and the
		// left soft key accept, and one more frame ends the game thread.
		game.key(Game.LEFT);
		game.key(Game.FIRE);
		assertEquals(5, game.i("menuState"));
		game.key(Game.SOFT_RIGHT);
		assertEquals(7, game.i("menuState"));
		game.key(Game.FIRE);
		game.key(Game.SOFT_LEFT);
		assertEquals(5, game.i("gameState"));
		game.step();
		assertFalse(game.alive());

		game = new Game("file").toMenu();
		save = (byte[][]) game.get("saveData");
		assertEquals(45, save[0][0]);
		assertEquals(7, ((byte[][]) game.get("scoreData"))[0][14]);
	}

	private static void deleteTree(final java.io.File file) {
		// listFiles gives null for a missing path or a plain file, which is then only deleted;
		// failed deletes are ignored.
		final java.io.File[] children = file.listFiles();
		if (children != null) {
			for (java.io.File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
