/*
 * Builds every resource in memory and writes each to DIR under its index as the file name: the
 * tunes 0 to 6, the image pack 7 and the table file 8. images() frames each PNG chunk with
 * record(). tables() emits its tables in sequence through table() and value(), so the order of
 * those calls fixes each table's index.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the placeholder resources that the game reads: the music /0../6 (minimal standard MIDI
 * files), the image pack /7 (blank single-colour PNGs in loadImages' format) and the data tables /8
 * (readTable's format). Run from the project's root: java tools/MakeResources.java
 */
public class MakeResources {

	static final String DIR = "src/main/resources/";

	static final int H = 208;

	public static void main(final String[] args) throws IOException {
		for (int i = 0; i <= 6; i++) {
			write("" + i, midi(60 + i));
		}
		write("7", images());
		write("8", tables());
	}

	static void write(final String name, final byte[] data) throws IOException {
		// The path is relative, so the working directory decides where files land; an existing
		// file is overwritten, and the stream closes even when writing fails.
		try (FileOutputStream out = new FileOutputStream(DIR + name)) {
			out.write(data);
		}
	}

	/** One track: a note on, a note off a beat later, the end of the track. */
	static byte[] midi(final int note) {
		// The header declares a 6-byte body, format 0, one track and 96 ticks per beat. The track
		// length of 12 counts the bytes after it, so adding an event means raising that length.
		return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
				0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xff, 0x2f, 0};
	}

	// ---- /7 ----

	static final String[] TAGS = {"\u0089PNG", "IHDR", "PLTE", "IDAT", "tRNS", "IEND", "\r\n\u001a\n", "\u00aeB`\u0082"};

	static final int[] SPRITE_COLOURS = {0x2050ff, 0xff50a0, 0x808080, 0x806040, 0x800000, 0x408040, 0x404080,
			0x804080, 0x408080, 0xc08020};

	static byte[] images() throws IOException {
		// The pack holds seventeen groups: 0..2 are fixed pictures, 3..6 the four worlds' tiles
		// and 7..16 the ten sprite types.
		final int[][][] groups = new int[17][][];
		// {width, height, colour} per image
		groups[0] = new int[][]{{1, 1, 0xffffff}, {1, 1, 0xffffff}, {120, 60, 0x3366cc}};
		groups[1] = new int[][]{{176, 208, 0x203040}, {80, 20, 0xc0a060}, {189, 39, 0xd04040}, {336, 9, 0xffffff},
				{100, 50, 0x8080c0}, {150, 60, 0x6080a0}};
		groups[2] = new int[][]{{140, 22, 0x404040}, {72, 22, 0x404040}, {135, 18, 0x80c080}, {24, 9, 0xffff80}};
		// the tiles of worlds 0..3, darker in each world
		for (int w = 0; w < 4; w++) {
			// Each step subtracts per channel without borrowing: at w = 3, 0xa0c8e0 - 0x906030 =
			// 0x1068b0. A fifth world would underflow a channel into its neighbour.
			groups[w + 3] = new int[][]{{96, 50, 0xa0c8e0 - 0x302010 * w}, {80, 50, 0x90b8d0 - 0x302010 * w},
					{64, 40, 0x70a070 - 0x201020 * w}, {48, 60, 0xa08060 - 0x201010 * w}, {40, 10, 0x305030}};
		}
		for (int t = 0; t < 10; t++) {
			// A strip's width is the frame width times the frame count: 24 × 30 = 720 for
			// characters and 16 × 9 = 144 for the item. These match the frames written by
			// character() and item(), and the heights match table 4.
			groups[t + 7] = t < 9 ? new int[][]{{24 * 30, 40, SPRITE_COLOURS[t]}, {32, 16, 0xffffa0}, {1, 1, 0}}
					: new int[][]{{16 * 9, 16, SPRITE_COLOURS[t]}, {1, 1, 0}, {1, 1, 0}};
		}

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(groups.length);
		for (int[][] group : groups) {
			out.write(group.length);
		}
		// The tag block's byte length precedes the tags; write() keeps only each char's low byte,
		// so tags must be four chars in 0..255.
		out.write(4 * TAGS.length);
		for (String tag : TAGS) {
			for (int i = 0; i < 4; i++) {
				out.write(tag.charAt(i));
			}
		}
		for (int[][] group : groups) {
			for (int[] image : group) {
				final ByteArrayOutputStream records = new ByteArrayOutputStream();
				final int w = image[0], h = image[1], c = image[2];
				// Width and height are big-endian 32-bit fields with only the low 16 bits set. Bit
				// depth 1 with colour type 3 makes each pixel one palette index.
				record(records, 1, new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 1, 3, 0, 0, 0});
				record(records, 2, new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
				final ByteArrayOutputStream pixels = new ByteArrayOutputStream();
				try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
					// A row is a filter byte plus one bit per pixel, rounded up. A 120 × 60 image
					// deflates 60 × (1 + 15) = 960 zero bytes, so every pixel is palette entry 0,
					// the one colour.
					z.write(new byte[h * (1 + (w + 7) / 8)]);
				}
				record(records, 3, pixels.toByteArray());
				// Each image is written as its byte size in two bytes, the record count 3, then
				// the records, so an image must stay under 65536 bytes.
				out.write(records.size() >> 8);
				out.write(records.size());
				out.write(3);
				records.writeTo(out);
			}
		}
		return out.toByteArray();
	}

	/** short length, byte tag index, the chunk data and its CRC. */
	static void record(final ByteArrayOutputStream out, final int tag, final byte[] data) throws IOException {
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(tag);
		out.write(data);
		final CRC32 crc = new CRC32();
		for (int i = 0; i < 4; i++) {
			// As in PNG, the CRC covers the four-letter type and the data, not the length.
			crc.update(TAGS[tag].charAt(i));
		}
		crc.update(data);
		final long v = crc.getValue();
		out.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
	}

	// ---- /8 ----

	static byte[] tables() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0 volume spectrum
		table(out, new int[]{4, 8, 12, 16, 20, 24, 20, 16, 12, 8, 6, 10, 14, 18, 22, 18, 14, 10, 6, 4});
		// 1 name entry: seven empty lines, then the cursor line (marks at 12..21), the letter line
		// (23..27 the label cells, letters at 28..37) and the underline line (marks at 44..53).
		final int[] name = new int[54];
		for (int i = 0; i < 7; i++) {
			name[i] = -2;
		}
		name[22] = name[38] = -2;
		table(out, name);
		// 2 HUD: score digits 0..4, a gap, the next level-up score 6..10, three line breaks, a mark
		// and the lives 15, a gap, three cells the level label covers, the level 20, a jump, then
		// the GO marker 22..24.
		table(out, new int[]{27, 27, 27, 27, 27, 0, 27, 28, 29, 27, 27, -2, -2, -2, 24, 30, 0, 12, 22, 45, 28, 1, 44, 7,
				15});
		// 3 enemy behaviour, types 2..8: cumulative move chances, then the close attack thresholds
		final int[][] behaviour = new int[7][];
		for (int t = 0; t < 7; t++) {
			// All seven enemy types share one profile: the first seven values rise from 35 to 85,
			// and the last two are the thresholds.
			behaviour[t] = new int[]{35, 45, 55, 65, 75, 80, 85, 50, 85};
		}
		table(out, behaviour);
		// 4 image heights: body, effect, overlay
		final int[][] heights = new int[10][];
		for (int t = 0; t < 10; t++) {
			heights[t] = t < 9 ? new int[]{40, 16, 1} : new int[]{16, 1, 1};
		}
		table(out, heights);
		// 5..9 world 0: spawn map (x, height above the bottom, type, z flag; the last column is
		// the boss), item map (x, height, animation, target, z flag), waves, layer tiles, tiles.
		table(out, new int[]{200, 260, 420, 470}, new int[]{30, 45, 25, 35}, new int[]{2, 3, 2, 4},
				new int[]{0, 0, 0, 0});
		table(out, new int[]{120, 100, 330, 360, 380, 300}, new int[]{50, 20, 40, 20, 30, 55},
				new int[]{0, 1, 0, 0, 0, 0}, new int[]{-2, 7, 5, 14, 6, 8}, new int[]{0, 0, 0, 0, 1, 0});
		table(out, new int[]{60, 260});
		table(out, new int[]{0, 1}, new int[]{2}, new int[]{3}, new int[0], new int[]{4});
		table(out, new int[]{20, 20}, new int[]{20, 20}, new int[]{-100, 20}, new int[]{-60, 20}, new int[]{0, 36});
		// 10..24 worlds 1..3: one wave, an enemy and the boss, an item dropping health; the top
		// tile stands on the bottom edge (-1 from the bottom).
		for (int w = 1; w < 4; w++) {
			// The enemy type 3 + w and the boss 5 + w stay within behaviour's types 2..8: world 3
			// gives 6 and 8.
			table(out, new int[]{200, 330}, new int[]{30, 40}, new int[]{3 + w, 5 + w}, new int[]{0, 0});
			table(out, new int[]{150}, new int[]{20}, new int[]{0}, new int[]{7}, new int[]{0});
			table(out, new int[]{140});
			table(out, new int[]{0, 1}, new int[]{2}, new int[]{3}, new int[0], new int[]{4});
			table(out, new int[]{20, 20}, new int[]{20, 20}, new int[]{-100, 20}, new int[]{-60, 20}, new int[]{-1, 36});
		}
		// 25..74 sprite types 0..9
		for (int t = 0; t < 10; t++) {
			if (t < 9) {
				character(out, t);
			} else {
				item(out);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Thirty 24-pixel frames: even states use the left-facing frames, odd the right-facing ones.
	 * Attack hit frames 7 and 10, combo 20..22 and 23..25, protect 26..27, run 28 and 29.
	 */
	static void character(final ByteArrayOutputStream out, final int type) {
		final int[][] frames = new int[6][30];
		for (int f = 0; f < 30; f++) {
			frames[0][f] = 24;
			frames[1][f] = -12;
			// Row 1 holds minus half the 24-pixel width. Row 2 tags the left-facing hit frames 7,
			// 21 and 22 with 0 and the right-facing 10, 24 and 25 with 2.
			frames[2][f] = f == 7 || f == 21 || f == 22 ? 0 : f == 10 || f == 24 || f == 25 ? 2 : -1;
		}
		table(out, frames);
		table(out, new int[]{16, 0, 16, 0}, new int[]{-34, 0, 18, 0}, new int[]{-30, 0, -30, 0});
		// This is one empty row, not an empty table: varargs wraps the int[] as a single row, so
		// the header records one row of length 0.
		table(out, new int[0]);
		// The table has eighteen animation states of frame indices; for example, state 4 plays
		// frames 6, 7 and 8, and state 5 plays the right-facing 9, 10 and 11.
		table(out, new int[]{0}, new int[]{1}, new int[]{2, 3}, new int[]{4, 5}, new int[]{6, 7, 8},
				new int[]{9, 10, 11}, new int[]{12, 12}, new int[]{13, 13}, new int[]{14, 14, 15, 15, 15, 15},
				new int[]{16, 16, 17, 17, 17, 17}, new int[]{18, 18, 18}, new int[]{19, 19, 19},
				new int[]{20, 21, 22}, new int[]{23, 24, 25}, new int[]{26, 27}, new int[]{26, 27}, new int[]{28, 28},
				new int[]{29, 29});
		if (type < 2) {
			// light 0..3, heavy 4..5, protect 6 (and 7 for hero 1), then the run
			final int[][] boxes = new int[type == 0 ? 8 : 9][];
			boxes[0] = new int[]{7, -40, -10, 40, 20, 7, -20};
			boxes[1] = new int[]{10, 0, -10, 40, 20, 10, -20};
			boxes[2] = new int[]{21, -40, -10, 40, 20, 21, -20};
			boxes[3] = new int[]{24, 0, -10, 40, 20, 24, -20};
			boxes[4] = new int[]{22, -40, -10, 40, 20, 22, -30};
			boxes[5] = new int[]{25, 0, -10, 40, 20, 25, -30};
			// Hero 0's row spans frames 26 and 27; hero 1 uses 26 here and adds row 7 for 27,
			// which pushes the run row to index 8.
			boxes[6] = new int[]{26, -30, -10, 60, 20, type == 0 ? 27 : 26, -15};
			if (type == 1) {
				boxes[7] = new int[]{27, -30, -10, 60, 20, 27, -15};
			}
			boxes[boxes.length - 1] = new int[]{28, -20, -10, 40, 20, 29, -20};
			table(out, boxes);
		} else {
			// the reach in front (never matches a frame), then the attacks
			table(out, new int[]{99, -36, -8, 36, 16, 0, 0}, new int[]{99, 0, -8, 36, 16, 0, 0},
					new int[]{7, -34, -8, 34, 16, 7, -4}, new int[]{10, 0, -8, 34, 16, 10, -4},
					new int[]{21, -34, -8, 34, 16, 22, -6}, new int[]{24, 0, -8, 34, 16, 25, -6});
		}
	}

	/** Nine 16-pixel frames: standing 0 and 1, breaking 2..4, the pickups 5..8. */
	static void item(final ByteArrayOutputStream out) {
		final int[][] frames = new int[6][9];
		for (int f = 0; f < 9; f++) {
			frames[0][f] = 16;
			frames[1][f] = -8;
			frames[2][f] = -1;
		}
		table(out, frames);
		table(out, new int[0]);
		table(out, new int[0]);
		// The states are: 0 and 1 standing, 2..4 sharing the breaking frames, and 5..8 each
		// showing one pickup frame.
		table(out, new int[]{0}, new int[]{0, 1}, new int[]{2, 3, 4}, new int[]{2, 3, 4}, new int[]{2, 3, 4},
				new int[]{5}, new int[]{6}, new int[]{7}, new int[]{8});
		table(out, new int[]{99, 0, 0, 0, 0, 0, 0});
	}

	/**
	 * Header: rows in bits 23..31, the column field in bits 12..22, the body length in bits 0..11.
	 * Rows of one length store that length; others store 0x400 | the value count, the body then
	 * starting with the row lengths. A value outside -127..127 is -128, the command 0x1001 (one
	 * literal short) and the short.
	 */
	static void table(final ByteArrayOutputStream out, final int[]... rows) {
		boolean same = true;
		int count = 0;
		for (int[] row : rows) {
			// A table counts as uniform only when every row matches the first row's length; then
			// no per-row lengths are stored.
			same &= row.length == rows[0].length;
			count += row.length;
		}
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (!same) {
			for (int[] row : rows) {
				value(body, row.length);
			}
		}
		for (int[] row : rows) {
			for (int v : row) {
				value(body, v);
			}
		}
		// The field has 11 bits, so a ragged table needs fewer than 1024 values. For example,
		// {0,1},{2},{3},{},{4} gets field 0x405 and a body of five lengths and five values, 10
		// bytes.
		final int field = rows.length == 0 ? 0 : same ? rows[0].length : 0x400 | count;
		final int header = rows.length << 23 | field << 12 | body.size();
		// For {60, 260}, the body is 60 plus the five-byte escape for 260, 6 bytes in all, so
		// 0x00802006 is written big-endian; the body must stay under 4096 bytes.
		out.write(header >>> 24);
		out.write(header >> 16);
		out.write(header >> 8);
		out.write(header);
		out.write(body.toByteArray(), 0, body.size());
	}

	static void value(final ByteArrayOutputStream out, final int v) {
		// -128 is excluded because that byte starts the escape, so -128 itself takes the five-byte
		// form; values past 16 bits lose their high bits.
		if (v >= -127 && v <= 127) {
			out.write(v);
		} else {
			out.write(-128);
			out.write(0x10);
			out.write(1);
			out.write(v >> 8);
			out.write(v);
		}
	}
}
