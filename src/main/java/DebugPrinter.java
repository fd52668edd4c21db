/**
 * Static helpers write debug text to standard output: log prints one line, and the three matrix
 * printers do the same job for int, byte and short arrays. Each printer first logs the matrix size
 * as "w=…, h=…", then prints one row per line with its index and every value followed by a comma.
 * The boolean and level constants are fixed at compile time, and callCount and errorString are
 * shared static state that these methods never touch.
 */
public abstract class DebugPrinter {

	public final static boolean TRACE_ENABLED = false;

	public final static boolean INFO_ENABLED = true;

	public final static boolean ERROR_ENABLED = true;

	public final static boolean DEBUG_ENABLED = true;

	public final static boolean FATAL_ENABLED = true;

	public final static int LEVEL_NONE = 0;

	public final static int LEVEL_MIN = 1;

	public final static int LEVEL_MAX = 9;

	public static int callCount = 0;

	public static String errorString = "errString=";

	public static void log(final String message) {
		System.out.println(message);
	}

	public static void printIntMatrix(final int[][] m) {
		// The width is read from row 0 and used for every row, so an empty matrix throws at m[0].
		final int h = m.length;
		final int w = m[0].length;
		log("w=" + w + ", h=" + h);
		for (int i = 0; i < h; ++i) {
			// Row indices are padded to three digits: 7 prints "i=007: ", 42 prints "i=042: ", and
			// 100 or more is printed as is.
			if (i < 10) {
				System.out.print("i=00" + i + ": ");
			} else if (i < 100) {
				System.out.print("i=0" + i + ": ");
			} else {
				System.out.print("i=" + i + ": ");
			}

			for (int j = 0; j < w; ++j) {
				System.out.print(m[i][j] + ",");
			}
			System.out.println("");
		}
	}

	public static void printByteMatrix(final byte[][] m) {
		final int h = m.length;
		final int w = m[0].length;
		log("w=" + w + ", h=" + h);
		for (int i = 0; i < h; ++i) {
			if (i < 10) {
				System.out.print("i=00" + i + ": ");
			} else if (i < 100) {
				System.out.print("i=0" + i + ": ");
			} else {
				System.out.print("i=" + i + ": ");
			}

			for (int j = 0; j < w; ++j) {
				System.out.print(m[i][j] + ",");
			}
			System.out.println("");
		}
	}

	public static void printShortMatrix(final short[][] m) {
		final int h = m.length;
		final int w = m[0].length;
		log("w=" + w + ", h=" + h);
		for (int i = 0; i < h; ++i) {
			if (i < 10) {
				System.out.print("i=00" + i + ": ");
			} else if (i < 100) {
				System.out.print("i=0" + i + ": ");
			} else {
				System.out.print("i=" + i + ": ");
			}

			for (int j = 0; j < w; ++j) {
				System.out.print(m[i][j] + ",");
			}
			System.out.println("");
		}
	}
}
