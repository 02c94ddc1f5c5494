/*
 * Drives MagCard against a SimulatedTerminal, which is created for each test and closed after it.
 * A test queues swipes on the terminal, calls vReadMagCardData, and reads the outcome back through
 * iGetReturnCode and the track getters. Each test builds its own MagCard on the terminal's
 * streams, so the Setup passed in decides which licence and peripheral gates apply.
 */
package com.telrino.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagCardTest {
	/**
	 * These are whole track strings with their start and end sentinels, because the getters must
	 * return exactly what was swiped.
	 */
	private static final String T1 = "%B4111111111111111^DOE/JOHN^2512101?", T2 = ";4111111111111111=2512101?",
			T3 = ";011234567890123456789=1234?";
	private final SimulatedTerminal term = new SimulatedTerminal();

	@After
	public void tearDown() {
		term.close();
	}

	private MagCard mag(Setup setup) throws Exception {
		return new MagCard(setup, term.getOutputStream(), term.getInputStream());
	}

	@Test
	public void swipedTracksComeBackAsTheirText() throws Exception {
		MagCard mag = mag(TestLicence.fullSetup());
		term.swipe(T1, T2, T3);
		mag.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_SUCCESS, mag.iGetReturnCode());
		assertEquals(T1, mag.sGetTrack1Data());
		assertEquals(T2, mag.sGetTrack2Data());
		assertEquals(T3, mag.sGetTrack3Data());

		// Tracks 1 and 3 are left out of this swipe, so only track 2 reaches the reader.
		term.swipe(null, T2, null);
		mag.vReadMagCardData(5000);
		assertEquals(T2, mag.sGetTrack2Data());
		assertNull(mag.sGetTrack1Data());
		// Track 2 is still returned, but the return code reports the track 1 error instead of
		// success.
		assertEquals(MagCard.MAG_TRACK1_READERROR, mag.iGetReturnCode());
	}

	@Test
	public void swipeErrorBadTimeoutAndNoSwipe() throws Exception {
		MagCard mag = mag(TestLicence.fullSetup());
		term.swipeError();
		mag.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_NO_DATA, mag.iGetReturnCode());
		// A time-out of 0 is rejected as MAG_PARAM_ERROR, while 300 ms with nothing swiped runs
		// out as MAG_TIME_OUT and leaves no track 2 data.
		mag.vReadMagCardData(0);
		assertEquals(MagCard.MAG_PARAM_ERROR, mag.iGetReturnCode());
		mag.vReadMagCardData(300);
		assertEquals(MagCard.MAG_TIME_OUT, mag.iGetReturnCode());
		assertNull(mag.sGetTrack2Data());
	}

	@Test
	public void aStreamEndingMidSwipeFailsInsteadOfHanging() throws Exception {
		// ends inside track 1's data, then just before track 2's start marker
		for (int reads : new int[] { 4, T1.length() + 4 }) {
			// A one-element array lets the anonymous stream count down. After that many bytes (4,
			// then 36 + 4 = 40 for this T1) every read returns end of stream.
			int[] left = { reads };
			MagCard mag = new MagCard(TestLicence.fullSetup(), term.getOutputStream(),
					new FilterInputStream(term.getInputStream()) {
						@Override
						public int read() throws IOException {
							if (left[0] == 0)
								return -1;
							left[0]--;
							return super.read();
						}
					});
			term.swipe(T1, T2, null);
			// The read runs on a daemon thread joined for 15 s, so a read loop that never notices
			// end of stream fails the assertion instead of stalling the run.
			Thread t = new Thread(() -> mag.vReadMagCardData(5000));
			t.setDaemon(true);
			t.start();
			t.join(15000);
			assertFalse(t.isAlive());
			assertEquals(MagCard.MAG_FAIL, mag.iGetReturnCode());
		}
	}

	@Test
	public void callsStayBehindTheLicence() throws Exception {
		// A Setup that was never activated refuses the read as MAG_INACTIVE_PERIPHERAL, and no
		// frame reaches the terminal.
		MagCard off = mag(new Setup());
		off.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_INACTIVE_PERIPHERAL, off.iGetReturnCode());
		assertTrue(term.getReceived().isEmpty());

		Setup demo = new Setup();
		// A licence stream that fails to read leaves a demo Setup that still has the mag reader
		// enabled, so the getter answers null with MAG_DEMO_VERSION.
		demo.blActivateLibrary(RuntimeEnvironment.getApplication(), TestLicence.failingStream());
		MagCard mag = mag(demo);
		assertNull(mag.sGetTrack1Data());
		assertEquals(MagCard.MAG_DEMO_VERSION, mag.iGetReturnCode());
	}
}
