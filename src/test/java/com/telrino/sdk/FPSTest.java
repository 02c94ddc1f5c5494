/*
 * Tests FPS against the simulated terminal's fingerprint module: placeFinger puts a print of 300
 * seeded random bytes and a quality on the sensor, or takes the finger away when given null.
 * Captures are checked for the layout of template, minutiae and PKMAT data; verifies and matches
 * for their success, failure, index and time-out answers; images for their raw, compressed and WSQ
 * forms; and the licence gates for answering before any frame is sent. The faulty stream near the
 * end sits between FPS and the terminal's input and injects one garbled frame, an early end of
 * stream, or failing reads.
 */
package com.telrino.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.Function;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FPSTest {
	private final SimulatedTerminal term = new SimulatedTerminal();
	/**
	 * Valid in every field, so failures come only from the case under test.
	 */
	private final FpsConfig cfg = new FpsConfig(0, 50, (byte) 10);

	@After
	public void tearDown() {
		term.close();
	}

	private FPS fps() throws Exception {
		return new FPS(TestLicence.fullSetup(), term.getOutputStream(), term.getInputStream());
	}

	/** A print of 50 minutiae. */
	private static byte[] print(int seed) {
		// Seeded, so the same seed always gives the same bytes for repeated captures.
		byte[] p = new byte[300];
		new Random(seed).nextBytes(p);
		return p;
	}

	@Test
	public void captureGivesTemplateMinutiaeAndPkmat() throws Exception {
		FPS fps = fps();
		byte[] p = print(1);
		term.placeFinger(p, 80);
		byte[] t = fps.bFpsCaptureTemplate(cfg);
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		byte[] m = fps.bFpsCaptureMinutiae(new FpsConfig(1, 0, (byte) 0));
		// A template is a 12-byte header followed by the minutiae; bytes 10 and 11 hold the
		// minutiae length, low byte first.
		assertArrayEquals(m, Arrays.copyOfRange(t, 12, t.length));
		assertEquals(m.length, (t[10] & 0xFF) | (t[11] & 0xFF) << 8);
		// The print itself sits at offset 28 of the minutiae.
		assertArrayEquals(p, Arrays.copyOfRange(m, 28, 328));
		assertArrayEquals(m, fps.bGetMinutiaeData());
		byte[] pk = fps.bFpsCapturePKMAT(cfg);
		assertEquals(512, pk.length);
		assertArrayEquals(p, Arrays.copyOf(pk, 300));

		// Finger count 2 and time-out 121 are just past their ranges, so both calls return null
		// and set PARAMETER_ERROR.
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(2, 50, (byte) 10)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		assertNull(fps.bFpsCapturePKMAT(new FpsConfig(0, 50, (byte) 121)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		// With no finger placed, captures end in TIME_OUT.
		term.placeFinger(null, 0);
		assertNull(fps.bFpsCaptureTemplate(cfg));
		assertEquals(FPS.TIME_OUT, fps.iGetReturnCode());
		assertNull(fps.bFpsCapturePKMAT(cfg));
		assertEquals(FPS.TIME_OUT, fps.iGetReturnCode());
	}

	@Test
	public void deviceDetailsTellWsqSupport() throws Exception {
		FPS fps = fps();
		term.setFpsDetails("FP MODULE", "09.02.a", "WSQ, ISO");
		assertTrue(new String(fps.bGetDevDetails(FPS.ID_FORMAT_BIN_VERSION)).endsWith("09.02.a"));
		assertTrue(new String(fps.bGetDevDetails(FPS.ID_FORMAT_BIN_PRODUCT_NAME)).endsWith("FP MODULE"));
		// WSQ support is read from the format list; the third product name counts as supporting it
		// even with an empty list.
		assertTrue(fps.isWSQSupported());
		term.setFpsDetails("FP MODULE", "09.02.a", "ISO");
		assertFalse(fps.isWSQSupported());
		term.setFpsDetails("CBM-E3", "09.02.a", "");
		assertTrue(fps.isWSQSupported());
		assertNull(fps.bGetDevDetails((byte) 0x10));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
	}

	@Test
	public void imagesComeRawCompressedAndWsq() throws Exception {
		FPS fps = fps();
		byte[] p = print(3);
		term.placeFinger(p, 70);
		byte[] buf = new byte[1000];
		int n = fps.iGetFingerImageUnCompressed(buf, cfg);
		// The image calls fill buf with the minutiae and return their length; the image itself is
		// read afterwards through bGetImageData.
		assertArrayEquals(fps.bGetMinutiaeData(), Arrays.copyOf(buf, n));
		byte[] raw = fps.bGetImageData();
		// Raw data is the 12-byte header plus 256 by 400 pixels, 102412 bytes.
		assertEquals(12 + 256 * 400, raw.length);
		assertEquals(p[1], raw[12 + 16]);
		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
		assertEquals("BM", new String(bmp, 0, 2));
		assertEquals(256, (bmp[18] & 0xFF) | (bmp[19] & 0xFF) << 8);

		assertEquals(n, fps.iGetFingerImageCompressed(buf, cfg));
		byte[] compressed = fps.bGetImageData();
		assertTrue(compressed.length < raw.length / 4);
		assertArrayEquals(raw, FpsImageAPI.bGetUncompressedRawData(compressed));

		assertEquals(n, fps.iGetFingerImageCompressedWSQ(buf, cfg, 0));
		byte[] wsqRaw = FpsImageAPI.bConvertWsq2Raw(fps.bGetImageData());
		// The WSQ image comes back at full size, and one decoded pixel is checked against the
		// integer mean of all raw pixels.
		long sum = 0;
		for (int i = 12; i < raw.length; i++)
			sum += raw[i] & 0xFF;
		assertEquals(raw.length, wsqRaw.length);
		assertEquals(sum / (256 * 400), wsqRaw[12 + 5000] & 0xFF);

		// A third argument of 1 is refused with PARAMETER_ERROR where 0 was accepted.
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetFingerImageCompressedWSQ(buf, cfg, 1));
		term.placeFinger(null, 0);
		assertEquals(FPS.TIME_OUT, fps.iGetFingerImageCompressed(buf, cfg));
	}

	@Test
	public void verifyTellsThePlacedFingerFromAnother() throws Exception {
		FPS fps = fps();
		term.placeFinger(print(4), 60);
		byte[] t = fps.bFpsCaptureTemplate(cfg), m = fps.bGetMinutiaeData(), pk = fps.bFpsCapturePKMAT(cfg);
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(t, cfg));
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyMinutiae(m, cfg));
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyPKMAT(pk, cfg));
		term.placeFinger(print(5), 60);
		assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(t, cfg));
		assertEquals(FPS.FAILURE, fps.iFpsVerifyMinutiae(m, cfg));
		assertEquals(FPS.FAILURE, fps.iFpsVerifyPKMAT(pk, cfg));
		term.placeFinger(null, 0);
		assertEquals(FPS.TIME_OUT, fps.iFpsVerifyTemplate(t, cfg));
	}

	@Test
	public void aRefusedVerifyGivesFailureAndABadTimeOutSetsTheReturnCode() throws Exception {
		boolean[] garble = { false };
		// garble is one-shot and touches only writes longer than 8 bytes that start with 0x02,
		// flipping bit 0x20 of their fifth byte.
		OutputStream out = new OutputStream() { // garbles one byte of the next frame on its way to the module
			@Override
			public void write(int b) throws IOException {
				term.getOutputStream().write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				byte[] c = Arrays.copyOfRange(b, off, off + len);
				if (garble[0] && len > 8 && c[0] == 0x02) {
					c[4] ^= 0x20;
					garble[0] = false;
				}
				term.getOutputStream().write(c);
			}
		};
		FPS fps = new FPS(TestLicence.fullSetup(), out, term.getInputStream());
		FpsConfig late = new FpsConfig(0, 50, (byte) 121);
		term.placeFinger(print(6), 60);
		byte[] t = fps.bFpsCaptureTemplate(cfg), pk = fps.bFpsCapturePKMAT(cfg);
		// Each verify call runs the same three cases: a match succeeds, a garbled request with
		// another finger fails, and time-out 121 is refused and also stored as the return code.
		for (Function<FpsConfig, Integer> verify : Arrays.<Function<FpsConfig, Integer>>asList(
				c -> fps.iFpsVerifyTemplate(t, c), c -> fps.iFpsVerifyPKMAT(pk, c))) {
			term.placeFinger(print(6), 60);
			assertEquals(FPS.SUCCESS, (int) verify.apply(cfg));
			term.placeFinger(print(7), 60);
			garble[0] = true;
			assertEquals(FPS.FAILURE, (int) verify.apply(cfg));
			assertEquals(FPS.PARAMETER_ERROR, (int) verify.apply(late));
			assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		}
	}

	@Test
	public void verifyMatchFindsTheStoredTemplateOverThreeFrames() throws Exception {
		FPS fps = fps();
		byte[][] t = new byte[7][], m = new byte[7][];
		for (int i = 0; i < 7; i++) {
			term.placeFinger(print(10 + i), 90);
			t[i] = fps.bFpsCaptureTemplate(cfg);
			m[i] = fps.bGetMinutiaeData();
		}
		// Match indexes are 1-based: t[3] is the fourth template, so the answer is 4.
		assertEquals(4, fps.iFpsVerifyMatch(t[3], Arrays.copyOf(t, 6)));
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		// Each of these three prefixes must appear among the frames the terminal received.
		for (String pid : new String[] { "0241", "0201", "0221" })
			assertTrue(pid, term.getReceived().stream().anyMatch(s -> s.startsWith(pid)));
		// t[6] is not among the first six, so no index is found.
		assertEquals(FPS.VERIFYMATCH_INVALID_RESPONSE, fps.iFpsVerifyMatch(t[6], Arrays.copyOf(t, 6)));
		assertEquals(6, fps.iFpsVerifyMatchMinutiae(m[5], Arrays.copyOf(m, 6)));
	}

	@Test
	public void verifyManyCapturesThenFindsTheIndex() throws Exception {
		FPS fps = fps();
		byte[][] t = new byte[3][], m = new byte[3][];
		// Captured in reverse, so print(20), which made t[0], is the finger left on the sensor and
		// iFpsVerifyMany answers 1.
		for (int i = 2; i >= 0; i--) {
			term.placeFinger(print(20 + i), 90);
			t[i] = fps.bFpsCaptureTemplate(cfg);
			m[i] = fps.bGetMinutiaeData();
		}
		assertEquals(1, fps.iFpsVerifyMany(t));
		assertEquals(1, fps.iFpsVerifyMany(t, cfg));
		assertEquals(1, fps.iFpsVerifyManyMinutiae(m));
		assertEquals(1, fps.iFpsVerifyManyMinutiae(m, cfg));
		term.placeFinger(print(23), 90);
		assertEquals(FPS.VERIFYMATCH_INVALID_RESPONSE, fps.iFpsVerifyMany(t, cfg));
		term.placeFinger(null, 0);
		// Without a finger the overloads differ: the one without a config answers ENROLL_FAILED,
		// the one with it TIME_OUT.
		assertEquals(FPS.ENROLL_FAILED, fps.iFpsVerifyMany(t));
		assertEquals(FPS.TIME_OUT, fps.iFpsVerifyMany(t, cfg));
	}

	@Test
	public void fingerPositionAndQualityFromTheCapturesStatusMessages() throws Exception {
		FPS fps = fps();
		term.placeFinger(print(30), 80);
		fps.bFpsCaptureTemplate(cfg);
		// Position stays at -1 until vSetAsyncInstance; after it, position and quality report the
		// last capture's finger: FINGER_OK and the quality 80 given to placeFinger.
		assertFalse(fps.blGetAsyncInstance());
		assertEquals(-1, fps.iGetCurrentFingerPosition());
		fps.vSetAsyncInstance();
		assertTrue(fps.blGetAsyncInstance());
		assertEquals(FPS.FINGER_OK, fps.iGetCurrentFingerPosition());
		assertEquals(80, fps.iGetCurrentFingerQuality());
		term.placeFinger(null, 0);
		fps.bFpsCaptureTemplate(cfg);
		fps.vSetAsyncInstance();
		assertEquals(FPS.NO_FINGER, fps.iGetCurrentFingerPosition());
	}

	@Test
	public void gatesAnswerBeforeTheModuleIsAsked() throws Exception {
		// A bare Setup answers FPS_INACTIVE_PERIPHERAL, not FPS_ILLEGAL_LIBRARY; turning demo mode
		// off gives illegal, turning full mode off gives demo, and nothing is sent in any case.
		FPS off = new FPS(new Setup(), term.getOutputStream(), term.getInputStream());
		assertNull(off.bFpsCaptureTemplate(cfg));
		assertEquals(FPS.FPS_INACTIVE_PERIPHERAL, off.iGetReturnCode());

		Setup inactive = TestLicence.fullSetup();
		inactive.setDemoMode(false);
		FPS illegal = new FPS(inactive, term.getOutputStream(), term.getInputStream());
		assertEquals(FPS.FPS_ILLEGAL_LIBRARY, illegal.iFpsVerifyTemplate(new byte[12], cfg));
		assertEquals(FPS.FPS_ILLEGAL_LIBRARY, illegal.iGetReturnCode());

		Setup demo = TestLicence.fullSetup();
		demo.setFullMode(false);
		FPS d = new FPS(demo, term.getOutputStream(), term.getInputStream());
		assertEquals(FPS.FPS_DEMO_VERSION, d.iGetFingerImageCompressed(new byte[1], cfg));
		assertEquals(FPS.FPS_DEMO_VERSION, d.iFpsVerifyMatch(new byte[12], new byte[][] { new byte[12] }));
		assertNull(d.bGetMinutiaeData());
		assertEquals(FPS.FPS_DEMO_VERSION, d.iGetReturnCode());
		assertTrue(term.getReceived().isEmpty());
	}

	/**
	 * The terminal's input with one fault put in: GARBLE spoils a byte of the next module frame,
	 * CLOSE ends the stream after the next ack, FAIL fails every single-byte read. Bulk reads
	 * (the junk flush and the mode replies) pass untouched.
	 */
	private static final int GARBLE = 1, CLOSE = 2, FAIL = 3;
	private final int[] fault = { 0 };
	/**
	 * Tracks frames byte by byte: state 0 waits for 0x02, 1 reads the packet ID, 2 and 3 read an
	 * ack's RC byte (3 after a 1B stuffing byte), 4 reads a data frame, and -1 is the stream
	 * closed by CLOSE.
	 */
	private final InputStream faulty = new InputStream() {
		private int state, pos, dle;

		@Override
		public int read() throws IOException {
			if (fault[0] == FAIL)
				throw new IOException("link lost");
			if (fault[0] == CLOSE && state < 0)
				return -1;
			int b = term.getInputStream().read();
			if (state == 0 && b == 0x02) {
				state = 1;
			} else if (state == 1) {
				// the packet ID: an ack has one RC byte (two when stuffed), a data frame ends at an unescaped 1B 03
				state = b == 0xE2 || b == 0xE4 ? 2 : 4;
				pos = 2;
				dle = 0;
			} else if (state == 2 || state == 3) {
				state = state == 2 && b == 0x1B ? 3 : fault[0] == CLOSE ? -1 : 0;
			} else if (state == 4) {
				// pos is set to 2 at the packet ID, so pos 4 is the frame's fifth byte; the fault
				// clears itself, so only one frame is garbled.
				if (pos++ == 4 && fault[0] == GARBLE) {
					fault[0] = 0;
					b ^= 0x20;
				}
				// dle counts the 1B bytes just before, so 03 ends the frame only after an odd run:
				// 1B 03 ends it, 1B 1B 03 does not.
				if (b == 0x03 && dle % 2 == 1)
					state = 0;
				dle = b == 0x1B ? dle + 1 : 0;
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// A bulk read drops any frame in progress back to 0 but keeps a closed stream closed.
			if (state > 0)
				state = 0;
			return term.getInputStream().read(b, off, len);
		}

		@Override
		public int available() throws IOException {
			return term.getInputStream().available();
		}
	};

	/** Six templates, captured from the prints of seed to seed + 5. */
	private byte[][] templates(FPS fps, int seed) {
		// The last print placed, seed + 5, stays on the sensor, so a fresh capture should equal
		// t[5].
		byte[][] t = new byte[6][];
		for (int i = 0; i < 6; i++) {
			term.placeFinger(print(seed + i), 90);
			t[i] = fps.bFpsCaptureTemplate(cfg);
		}
		return t;
	}

	@Test
	public void aGarbledModuleFrameIsNackedAndItsResentCopyRead() throws Exception {
		FPS fps = new FPS(TestLicence.fullSetup(), term.getOutputStream(), faulty);
		byte[][] t = templates(fps, 40);
		byte[] pk = fps.bFpsCapturePKMAT(cfg), buf = new byte[1000];
		fault[0] = GARBLE;
		// The garbled frame still yields exactly t[5], so FPS asked again and read the resent
		// copy.
		assertArrayEquals(t[5], fps.bFpsCaptureTemplate(cfg));
		fault[0] = GARBLE;
		assertArrayEquals(pk, fps.bFpsCapturePKMAT(cfg));
		fault[0] = GARBLE;
		// The image call returns the minutiae length, which is the template length less its
		// 12-byte header.
		assertEquals(t[5].length - 12, fps.iGetFingerImageCompressed(buf, cfg));
		fault[0] = GARBLE;
		assertEquals(3, fps.iFpsVerifyMatch(t[2], t));
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
	}

	@Test
	public void aClosedOrFailingLinkEndsTheExchangeInsteadOfHanging() throws Exception {
		FPS fps = new FPS(TestLicence.fullSetup(), term.getOutputStream(), faulty);
		byte[][] t = templates(fps, 50);
		Object[] r = new Object[2];
		// Faults are set inside the thread just before each call; a hang would leave the thread
		// alive at the 30-second join.
		Thread call = new Thread(() -> {
			fault[0] = CLOSE;
			r[0] = fps.bFpsCaptureTemplate(cfg);
			fault[0] = FAIL;
			r[1] = fps.iFpsVerifyMatch(t[0], t);
		});
		call.setDaemon(true);
		call.start();
		call.join(30000);
		assertFalse("the call still waits on the link", call.isAlive());
		assertNull(r[0]);
		assertEquals(FPS.FAILURE, r[1]);
	}
}
