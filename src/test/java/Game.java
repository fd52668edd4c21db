/*
 * Runs the game in the emulator and moves it on one frame at a time for tests. The constructor
 * starts the host and keeps the first current displayable as the canvas. It counts repaints and
 * raises the frame delay so that the game thread stays asleep at the end of every frame. step
 * wakes that thread with an interrupt, then waits for the next such sleep and for the paint that
 * goes with it. State is read, written and called by reflection, on the canvas unless another
 * object or class is given. toMenu must run before open or toPlay.
 */
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts ZS_Midlet from the built jar in MicroEmulator's Headless host at the game's
 * 176x208 screen, then holds the game thread asleep in BattleCanvas.run and lets it run one frame
 * per step, so that no result depends on the machine's speed.
 */
final class Game {

	/**
	 * Negative codes go straight to keyPressed; tests pass number keys as their character codes
	 * instead, such as '6'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final Object canvas;

	private final Thread thread;

	private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

	/** Paints of the screen, counted by the host's display. */
	private volatile int paints;

	/** A game started with the given record store kind ("memory" or "file"), held on its splash. */
	Game(final String rms) throws Exception {
		// Start-up can return before the MIDlet sets its display, so the loop below spins until a
		// displayable is current.
		Headless.main(new String[]{"--rms", rms, "--resizableDevice", "176", "208", "--appclasspath",
				System.getProperty("game.jar"), "ZS_Midlet"});
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Object current = null;
		while (current == null) {
			Thread.yield();
			current = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
		}
		canvas = current;
		// The host's context is a private field, reached by reflection to count the repaints that
		// step waits for.
		final Object context = get(MIDletBridge.getMicroEmulator(), "emulatorContext");
		((org.microemu.EmulatorContext) context).getDisplayComponent().addDisplayRepaintListener(image -> paints++);
		// With the delay at Integer.MAX_VALUE, each end-of-frame sleep lasts until step interrupts
		// it, so frames never depend on the clock.
		thread = (Thread) get("gameThread");
		set("frameDelayMs", Integer.MAX_VALUE);
		// No real waited count is -1, so any sleep at the frame end ends this wait. The step after
		// it leaves the thread in a sleep that began after the delay was raised.
		while (!asleep(-1)) {
			Thread.yield();
		}
		step();
	}

	Game() throws Exception {
		this("memory");
	}

	/** Steps through the splash and the intro until the main menu shows. */
	Game toMenu() throws Exception {
		for (int i = 0; i < 200 && i("menuState") != 7; i++) {
			step();
		}
		return this;
	}

	/** From the main menu: Right to the entry, then Fire. */
	Game open(final int selection) throws Exception {
		// The loop has no bound, so the selection must be one that Right reaches; Right wraps from
		// 5 to 0.
		while (i("menuSelection") != selection) {
			key(RIGHT);
		}
		key(FIRE);
		return this;
	}

	/**
	 * From the main menu: 新游戏, the story, the name Z for the chosen hero (0 or 1), the left soft
	 * key, then the loading and the curtain until play runs; the game's random source is seeded.
	 */
	Game toPlay(final int hero) throws Exception {
		key(FIRE);
		key(SOFT_LEFT);
		if (hero > 0) {
			key(RIGHT);
		}
		// One held frame of Up changes the first letter, because a blank name is refused.
		press(UP);
		step();
		release(UP);
		step();
		key(SOFT_LEFT);
		for (int i = 0; i < 200 && i("gameState") != 2; i++) {
			step();
		}
		set("random", new java.util.Random(1));
		return this;
	}

	Object hero() throws Exception {
		return get("hero");
	}

	Object enemy(final int index) throws Exception {
		return ((Object[]) get("enemies"))[index];
	}

	Object item(final int index) throws Exception {
		return ((Object[]) get("items"))[index];
	}

	static int i(final Object target, final String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	/** A static field of BattleCanvas. */
	int s(final String name) throws Exception {
		return ((Number) get(canvas.getClass(), name)).intValue();
	}

	private ThreadInfo info() {
		return threads.getThreadInfo(thread.getId(), 2);
	}

	/** Whether the game thread sleeps at the end of a frame, and has waited since the given count. */
	private boolean asleep(final long waited) {
		final ThreadInfo info = info();
		// An unchanged count means the thread is still in the sleep seen before, not in a new one.
		if (info == null || info.getWaitedCount() == waited) {
			return false;
		}
		final StackTraceElement[] stack = info.getStackTrace();
		// Only a sleep called straight from run counts; the depth of two keeps just those two
		// frames.
		return info.getThreadState() == Thread.State.TIMED_WAITING && stack.length == 2
				&& stack[0].getMethodName().equals("sleep") && stack[1].getMethodName().equals("run");
	}

	/**
	 * Wakes the game thread for one frame of BattleCanvas.run and waits until it sleeps again and
	 * the frame's paint is done (serviceRepaints may return before it), or until the thread ends.
	 */
	void step() {
		final long waited = info().getWaitedCount();
		final int painted = paints;
		thread.interrupt();
		// The thread has not left the old sleep while its interrupt flag is still set. The loop
		// also ends if the game thread ends, as it does after exit.
		while (thread.isAlive() && (thread.isInterrupted() || !asleep(waited) || paints == painted)) {
			Thread.yield();
		}
	}

	void steps(final int n) {
		for (int i = 0; i < n; i++) {
			step();
		}
	}

	boolean alive() {
		return thread.isAlive();
	}

	void press(final int key) throws Exception {
		call("keyPressed", key);
	}

	void release(final int key) throws Exception {
		call("keyReleased", key);
	}

	/** A key pressed and released, then one frame. */
	void key(final int key) throws Exception {
		// Both events reach the canvas before the frame runs; a key held across frames needs
		// press, steps and release instead.
		press(key);
		release(key);
		step();
	}

	Object get(final String name) throws Exception {
		return get(canvas, name);
	}

	int i(final String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	void set(final String name, final Object value) throws Exception {
		set(canvas, name, value);
	}

	Object call(final String name, final Object... args) throws Exception {
		return call(canvas, name, args);
	}

	static Object get(final Object target, final String name) throws Exception {
		// A Class target means a static field, read with a null receiver; only fields declared on
		// that exact class are found.
		return field(target, name).get(target instanceof Class ? null : target);
	}

	static void set(final Object target, final String name, final Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(final Object target, final String name) throws Exception {
		final Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Calls the declared method of that name (or the static one, on a Class) with these arguments. */
	static Object call(final Object target, final String name, final Object... args) throws Exception {
		// The first declared method with that name and parameter count wins, so overloads with the
		// same count are not told apart; invoke unboxes the arguments.
		final Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					return method.invoke(target instanceof Class ? null : target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// The method's own exception replaces the reflection wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
