/*
 * Tests FpsImageAPI's conversions: the terminal's compressed format, raw to BMP, ISO FIR and WSQ,
 * WSQ back to raw and BMP, and Android Bitmaps to 24-bit BMP files. Compressed input is built here
 * by pack, an arithmetic coder behind a written count table, so the decoder is checked against
 * known 2x2 block values from blocks. Null, empty, short, foreign or wrong-sized input must give
 * null.
 */
package com.telrino.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpsImageAPITest {
	private static final String HDR = "000a90010001f401f4012c08"; // 400 rows of 256 columns

	/* A 256x400 raw image whose pixels run 0..250 over and over (mean grey 125) */
	private static byte[] raw() {
		byte[] raw = new byte[102412];
		System.arraycopy(HexString.hexToBuffer(HDR), 0, raw, 0, 12);
		for (int k = 0; k < 102400; k++) {
			raw[12 + k] = (byte) (k % 251);
		}
		return raw;
	}

	private static int le(byte[] b, int off) {
		// The java.nio import shadows the package's own ByteBuffer here; BMP fields are 4-byte
		// little-endian ints.
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(off);
	}

	/* One pack as the terminal writes it: the count table, then the arithmetic code of the symbols */
	private static void pack(ByteArrayOutputStream out, int[] counts, byte[] symbols) {
		// left holds cumulative counts: left[s] is the sum of the counts below s, and left[256] is
		// the total.
		int[] left = new int[257];
		for (int i = 0; i < 256; i++) {
			left[i + 1] = left[i] + counts[i];
		}
		for (int i = 0; i < 256; i++) {
			// Counts of 128 or more take two bytes, 0xC0 with the low six bits and then the rest:
			// 8192 gives C0 80, and 4096 gives C0 40.
			if (counts[i] >= 128) {
				out.write(0xC0 | (counts[i] & 0x3F));
				out.write(counts[i] >> 6);
			} else if (counts[i] > 0) {
				out.write(counts[i]);
			} else { // run of zero counts
				// Zero counts collapse into runs of at most 63, written as 0x80 plus the run
				// length.
				int n = 1;
				while (n < 63 && i < 255 && counts[i + 1] == 0) {
					n++;
					i++;
				}
				out.write(0x80 | n);
			}
		}
		// A 16-bit coder: each symbol narrows low..high to its share of the counts, equal top bits
		// are sent, and a range straddling the middle waits as pending bits. For the first pack's
		// symbol 100, total 8193 and left 8192 to 8193 give low 65528 and high 65535, so ones are
		// shifted out.
		long low = 0, high = 65535, total = left[256];
		int pending = 0;
		StringBuilder bits = new StringBuilder();
		for (byte s : symbols) {
			long range = high - low + 1;
			high = low + range * left[(s & 0xFF) + 1] / total - 1;
			low = low + range * left[s & 0xFF] / total;
			while (true) {
				if (high < 32768 || low >= 32768) {
					int b = high < 32768 ? 0 : 1;
					bits.append(b);
					for (; pending > 0; pending--) {
						bits.append(1 - b);
					}
					low -= 32768 * b;
					high -= 32768 * b;
				} else if (low >= 16384 && high < 49152) {
					pending++;
					low -= 16384;
					high -= 16384;
				} else {
					break;
				}
				low *= 2;
				high = high * 2 + 1;
			}
		}
		// The final bit picks the quarter that low lies in, followed by pending + 1 opposite bits.
		int b = low < 16384 ? 0 : 1;
		bits.append(b);
		for (pending++; pending > 0; pending--) {
			bits.append(1 - b);
		}
		bits.append("00000000000000"); // the decoder reads 16 bits ahead
		while (bits.length() % 8 != 0) {
			bits.append('0');
		}
		for (int i = 0; i < bits.length(); i += 8) {
			// Each eight chars are read as one byte, most significant bit first.
			out.write(Integer.parseInt(bits.substring(i, i + 8), 2));
		}
	}

	@Test
	public void uncompressesTheTerminalsImage() {
		// Two packs: the mean a (difference coded: 100 then zeros), then b (10) and c (5).
		// Counts of 8192 take the table's two-byte form with a high byte of 0x80.
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.writeBytes(HexString.hexToBuffer(HDR));
		in.write(0x11); // two packs; a's step 1
		in.write(0x10); // b and c, step 1; no d
		int[] counts = new int[256];
		counts[0] = 8192;
		counts[100] = 1;
		// 25600 is a quarter of the 102400 pixels, one symbol for each 2x2 block.
		byte[] symbols = new byte[25600];
		symbols[0] = 100;
		pack(in, counts, symbols);
		counts = new int[256];
		counts[5] = 8192;
		counts[10] = 8192;
		symbols = new byte[51200];
		Arrays.fill(symbols, 0, 25600, (byte) 10);
		Arrays.fill(symbols, 25600, 51200, (byte) 5);
		pack(in, counts, symbols);

		byte[] raw = FpsImageAPI.bGetUncompressedRawData(in.toByteArray());

		assertArrayEquals(blocks(0), raw);
	}

	/* 256x400 in packs of the given numbers of components: a (100, then zeros), b 10, c 5, and d if not 0 */
	private static byte[] compressed(int d, int... components) {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.writeBytes(HexString.hexToBuffer(HDR));
		// The high nibble is the number of packs less one: three packs give 0x21 and one gives
		// 0x01.
		in.write((components.length - 1) << 4 | 1);
		in.write(d == 0 ? 0x10 : 0x11);
		byte[] all = new byte[102400];
		all[0] = 100;
		Arrays.fill(all, 25600, 51200, (byte) 10);
		Arrays.fill(all, 51200, 76800, (byte) 5);
		Arrays.fill(all, 76800, 102400, (byte) d);
		int from = 0;
		for (int n : components) {
			// copyOfRange reads from before the += updates it, so (1, 2, 1) takes symbols 0 to
			// 25600, 25600 to 76800 and 76800 to 102400.
			byte[] symbols = Arrays.copyOfRange(all, from, from += n * 25600);
			int[] counts = new int[256];
			for (byte s : symbols) {
				// Symbol 100 occurs once and gets count 1; every other symbol present gets 4096,
				// which uses the two-byte table form.
				counts[s & 0xFF] = s == 100 ? 1 : 4096;
			}
			pack(in, counts, symbols);
		}
		return in.toByteArray();
	}

	/* The 2x2 blocks a+b+c+d, a-b+c-d over a+b-c-d, a-b-c+d */
	private static byte[] blocks(int d) {
		byte[] want = new byte[102412];
		System.arraycopy(HexString.hexToBuffer(HDR), 0, want, 0, 12);
		for (int k = 0; k < 102400; k++) {
			// With d = 2 the block reads 117, 93 over 103, 87.
			want[12 + k] = (byte) ((k / 256) % 2 == 0 ? (k % 2 == 0 ? 115 + d : 95 - d) : (k % 2 == 0 ? 105 - d : 85 + d));
		}
		return want;
	}

	@Test
	public void uncompressesEachPackAtItsOwnOffsetAndGivesNullWhenItFails() {
		byte[] onePack = compressed(0, 3);
		assertArrayEquals(blocks(0), FpsImageAPI.bGetUncompressedRawData(onePack));
		// Decoding the same input twice gives the same image, so nothing carries over between
		// calls.
		assertArrayEquals(blocks(0), FpsImageAPI.bGetUncompressedRawData(onePack));
		assertArrayEquals(blocks(2), FpsImageAPI.bGetUncompressedRawData(compressed(2, 1, 2, 1)));

		// After 12 header bytes and 2 mode bytes the table starts at 14; five 0xBF runs cover 315
		// symbols, past the 256 there are.
		byte[] pastSymbol255 = Arrays.copyOf(onePack, 19);
		Arrays.fill(pastSymbol255, 14, 19, (byte) 0xBF); // five runs of 63 empty symbols
		for (byte[] in : new byte[][] { Arrays.copyOf(onePack, 12), Arrays.copyOf(onePack, onePack.length / 2), pastSymbol255 }) {
			assertNull(FpsImageAPI.bGetUncompressedRawData(in));
		}
	}

	@Test
	public void uncompressRejectsAForeignHeader() {
		byte[] in = raw();
		// Changing one header byte is enough to get null.
		in[1] = 0x0b;
		assertNull(FpsImageAPI.bGetUncompressedRawData(in));
	}

	@Test
	public void nullOrEmptyInputGivesNull() {
		for (byte[] in : new byte[][] { null, {} }) {
			assertNull(FpsImageAPI.bGetUncompressedRawData(in));
			assertNull(FpsImageAPI.bConvertRaw2bmp(in));
			assertNull(FpsImageAPI.bConvertRaw2ISOFIR(in));
			assertNull(FpsImageAPI.bConvertWsq2Raw(in));
			assertNull(FpsImageAPI.bConvertWsq2Bmp(in));
		}
		assertNull(FpsImageAPI.bGetBmpFileData(null));
	}

	@Test
	public void raw2bmpWritesAGreyPaletteBmp() {
		byte[] raw = raw();
		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
		assertEquals("BM", new String(bmp, 0, 2));
		// 103478 is 54 header bytes, a 1024-byte palette of 256 entries and 102400 pixels; pixels
		// start at 1078, and entry 200 is grey C8C8C8.
		assertEquals(103478, le(bmp, 2));
		assertEquals(1078, le(bmp, 10));
		assertEquals(256, le(bmp, 18));
		assertEquals(400, le(bmp, 22));
		assertEquals(8, bmp[28]);
		assertEquals(0x00c8c8c8, le(bmp, 54 + 4 * 200));
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(bmp, 1078, 1078 + 102400));
	}

	@Test
	public void raw2IsoFirPutsTheIsoHeaderBeforeThePixels() {
		byte[] raw = raw();
		byte[] iso = FpsImageAPI.bConvertRaw2ISOFIR(raw);
		// 102446 is the 46-byte ISO header plus the 102400 pixels, copied unchanged.
		assertEquals(102446, iso.length);
		assertEquals("FIR\0", new String(iso, 0, 4));
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(iso, 46, iso.length));
	}

	@Test
	public void wsqRoundTripKeepsSizeAndGrey() {
		// The ramp image comes back flat at its mean grey of 125, so the round trip keeps size and
		// mean grey but not the ramp.
		byte[] wsq = FpsImageAPI.bConvertRaw2Wsq(raw(), 0.75F, false);
		byte[] back = FpsImageAPI.bConvertWsq2Raw(wsq);
		byte[] want = new byte[102412];
		System.arraycopy(HexString.hexToBuffer(HDR), 0, want, 0, 12);
		Arrays.fill(want, 12, want.length, (byte) 125);
		assertArrayEquals(want, back);

		byte[] bmp = FpsImageAPI.bConvertWsq2Bmp(wsq);
		assertEquals(256, le(bmp, 18));
		assertEquals(400, le(bmp, 22));
		assertArrayEquals(Arrays.copyOfRange(want, 12, want.length), Arrays.copyOfRange(bmp, 1078, 1078 + 102400));
	}

	@Test
	public void raw2WsqRejectsWrongLengthAndBitRateOutOfRange() {
		assertNull(FpsImageAPI.bConvertRaw2Wsq(null, 1F, false));
		// One byte short of 102412 is refused.
		assertNull(FpsImageAPI.bConvertRaw2Wsq(Arrays.copyOf(raw(), 102411), 1F, false));
		// 0.75 is accepted above, while 0.74 and 2.26 are refused.
		assertNull(FpsImageAPI.bConvertRaw2Wsq(raw(), 0.74F, false));
		assertNull(FpsImageAPI.bConvertRaw2Wsq(raw(), 2.26F, false));
	}

	@Test
	public void wsq2RawRejectsNonWsqAndOtherSizes() throws Exception {
		ByteArrayOutputStream small = new ByteArrayOutputStream();
		// A valid 4 by 4 WSQ is refused for its size.
		WSQEncoder.encode(small, new org.jnbis.api.model.Bitmap(new byte[16], 4, 4, -1, 8, 1), 1F, false, "");
		for (byte[] in : new byte[][] { raw(), small.toByteArray() }) {
			assertNull(FpsImageAPI.bConvertWsq2Raw(in));
			assertNull(FpsImageAPI.bConvertWsq2Bmp(in));
		}
	}

	@Test
	public void fpsImageBmpPadsTheImageToWidth384() {
		Bitmap fps = Bitmap.createBitmap(256, 400, Bitmap.Config.ARGB_8888);
		fps.eraseColor(Color.RED);
		byte[] bmp = FpsImageAPI.bGetFpsImageBmpData(fps);
		// 460854 is 54 plus 384 by 400 pixels of 3 bytes each; columns 64 and 319 bound the 256
		// image columns centred in 384.
		assertEquals(460854, bmp.length);
		assertEquals(384, le(bmp, 18));
		assertEquals(400, le(bmp, 22));
		assertEquals(24, bmp[28]);
		byte[] red = { 0, 0, -1 }; // BGR; the strips' white needs a drawing canvas, which the default graphics mode lacks
		for (int x : new int[] { 64, 319 }) {
			assertArrayEquals(red, Arrays.copyOfRange(bmp, 54 + 3 * x, 57 + 3 * x));
		}
	}

	@Test
	public void bmpFileDataConvertsAndWritesTheBottomRowFirst() {
		Bitmap in = Bitmap.createBitmap(384, 2, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 384; x++) {
			in.setPixel(x, 0, Color.BLUE);
			in.setPixel(x, 1, Color.GREEN);
		}
		byte[] bmp = FpsImageAPI.bGetBmpFileData(in);
		assertEquals(54 + 384 * 2 * 3, bmp.length);
		assertEquals(54 + 384 * 2 * 3, le(bmp, 2));
		// Rows go bottom first and each pixel as blue, green, red: the green bottom row comes
		// first, then the blue top row.
		assertArrayEquals(new byte[] { 0, -1, 0 }, Arrays.copyOfRange(bmp, 54, 57));
		assertArrayEquals(new byte[] { -1, 0, 0 }, Arrays.copyOfRange(bmp, 54 + 384 * 3, 57 + 384 * 3));
	}

	@Test
	public void bmpDataRejectsOtherSizes() {
		// Widths 255 and 383 are refused, one short of the required 256 and 384.
		assertNull(FpsImageAPI.bGetFpsImageBmpData(Bitmap.createBitmap(255, 400, Bitmap.Config.RGB_565)));
		assertNull(FpsImageAPI.bGetBmpFileData(Bitmap.createBitmap(383, 400, Bitmap.Config.RGB_565)));
	}
}
