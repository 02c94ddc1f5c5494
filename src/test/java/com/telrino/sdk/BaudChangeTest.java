/*
 * Checks BaudChange's switch and reset sequences against simulated terminals: term takes the
 * peripheral traffic and bt the Bluetooth module's, and each keeps a log of the frames it
 * received, so a test can tell which link a command went to. Sequences are judged by their return
 * code and the step log they leave; wrapped streams drop, fail or change single frames to reach
 * the failure paths. The last test checks that without activation, or with a demo licence, every
 * entry point answers at once and neither terminal receives anything.
 */
package com.telrino.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaudChangeTest {
	private final SimulatedTerminal term = new SimulatedTerminal(), bt = new SimulatedTerminal();

	@After
	public void tearDown() {
		term.close();
		bt.close();
	}

	/**
	 * Checks only that each step appears somewhere in the log, not their order; the failure
	 * message carries the whole log.
	 */
	private static void assertSteps(String log, String... steps) {
		for (String step : steps)
			assertTrue(step + " in " + log, log.contains(step));
	}

	@Test
	public void switchPeripheralsTo115200() throws Exception {
		Setup setup = TestLicence.fullSetup();
		TestLicence.enableAll(setup);
		// The mask comes back in the identity reply, which is why the log shows 27.
		term.setPeripheralMask(0x27);
		BaudChange bc = new BaudChange(setup, term.getOutputStream(), term.getInputStream());
		assertEquals(BaudChange.BC_SUCCESS, bc.iSwitchPeripheral1152());
		assertSteps(bc.getLogSwitchPeriphral(), "Identity Command Resp  27", "Reset Command Success",
				"PSC Baud Change Success", "FPS Baud Change Success", "Sending FPS Ack", "SSC Baud change success",
				"SAM Baud change success", "Printer Baud Change Complete", "Baud Change PROCESS Complete");
		assertTrue(setup.isScrToggleRequired() && setup.isSamToggleRequired() && setup.isScrResetCmdOccoured());
		// The last frame term received must be this one, so the sequence ends with it.
		assertEquals("8AC704", term.getReceived().get(term.getReceived().size() - 1));
	}

	@Test
	public void switchPeripheralsFailsWhenTheResetGoesUnanswered() throws Exception {
		OutputStream cut = new OutputStream() { // the link goes after the identity query
			boolean gone;

			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] b, int off, int len) throws java.io.IOException {
				// The matching frame is still forwarded before gone is set, so only the writes
				// after it vanish; the |= keeps gone true from then on.
				if (!gone)
					term.getOutputStream().write(b, off, len);
				gone |= HexString.bufferToHex(b, off, len).equals("8ACD9504");
			}
		};
		BaudChange bc = new BaudChange(TestLicence.fullSetup(), cut, term.getInputStream());
		assertEquals(BaudChange.BC_FAILURE, bc.iSwitchPeripheral1152());
		assertTrue(bc.getLogSwitchPeriphral().endsWith("Sending Reset Command\n"));
	}

	@Test
	public void aFailedWriteIsNoReply() throws Exception {
		Setup setup = TestLicence.fullSetup();
		TestLicence.enableAll(setup);
		term.setPeripheralMask(0x01);
		// An array, so the anonymous stream sees the trigger frame the test swaps in later.
		String[] before = { "8ACD9504" }; // the write after this command fails
		OutputStream out = new OutputStream() {
			boolean fail;

			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] b, int off, int len) throws java.io.IOException {
				// One-shot: fail is cleared before throwing, so only the single write after the
				// trigger frame fails and the link then works again.
				if (fail) {
					fail = false;
					throw new java.io.IOException("link lost");
				}
				term.getOutputStream().write(b, off, len);
				fail = HexString.bufferToHex(b, off, len).equals(before[0]);
			}
		};
		BaudChange bc = new BaudChange(setup, out, term.getInputStream());
		assertEquals(BaudChange.BC_FAILURE, bc.iSwitchPeripheral1152()); // the reset
		assertTrue(bc.getLogSwitchPeriphral().endsWith("Sending Reset Command\n"));
		before[0] = "8AC991045C"; // the FPS baud change
		// A failed write during the FPS baud change does not stop the sequence: it still reports
		// success and reaches the printer step, but logs no FPS success.
		assertEquals(BaudChange.BC_SUCCESS, bc.iSwitchPeripheral1152());
		assertSteps(bc.getLogSwitchPeriphral(), "Sending FPS Baud Change", "Printer Baud Change Complete");
		assertFalse(bc.getLogSwitchPeriphral().contains("FPS Baud Change Success"));
	}

	@Test
	public void bluetoothSequenceFailsWithoutTheFirstAck() throws Exception {
		InputStream in = new FilterInputStream(bt.getInputStream()) { // the module answers AA x8 with AA 55
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				int n = super.read(b, off, len);
				// Only a two-byte read whose second byte is AA is changed, to 55; BaudChange then
				// fails and sends nothing after the AA frame, as bt's received list shows.
				if (n == 2 && b[off + 1] == (byte) 0xAA)
					b[off + 1] = 0x55;
				return n;
			}
		};
		BaudChange bc = new BaudChange(TestLicence.fullSetup(), term.getOutputStream(), term.getInputStream());
		assertEquals(BaudChange.BC_FAILURE, bc.iSwitchBT1152(bt.getOutputStream(), in));
		assertEquals(Arrays.asList("AAAAAAAAAAAAAAAA"), bt.getReceived());
	}

	@Test
	public void resetPeripheralsTo9600NeedsThe80() throws Exception {
		Setup setup = TestLicence.fullSetup();
		BaudChange bc = new BaudChange(setup, term.getOutputStream(), term.getInputStream());
		assertEquals(BaudChange.BC_SUCCESS, bc.iResetPeripheral9600());
		assertTrue(setup.isScrResetCmdOccoured() && setup.isSamResetCmdOccoured());
		// A silent terminal gives no answer at all, so the reset fails.
		term.setSilent(true);
		assertEquals(BaudChange.BC_FAILURE, bc.iResetPeripheral9600());
	}

	@Test
	public void bluetoothSequencesGoToTheNewStreamsThatPeripheralsUseNext() throws Exception {
		Setup setup = TestLicence.fullSetup();
		BaudChange bc = new BaudChange(setup, term.getOutputStream(), term.getInputStream());
		MagCard mag = new MagCard(setup, term.getOutputStream(), term.getInputStream());
		assertEquals(BaudChange.BC_SUCCESS, bc.iSwitchBT1152(bt.getOutputStream(), bt.getInputStream()));
		assertSteps(bc.getLogSwitchBT(), "8-aa cmd SUCCESS", "0105 cmd Ack RECEIVED", "0080 cmd Ack RECEIVED", "OVER");
		assertEquals(BaudChange.BC_SUCCESS, bc.iResetBT9600(bt.getOutputStream(), bt.getInputStream()));
		assertSteps(bc.getLogSwitchBT(), "8-aa cmd SUCCESS", "0101 cmd Ack RECEIVED", "0080 cmd Ack RECEIVED", "OVER");
		String aa = "AAAAAAAAAAAAAAAA";
		// bt got each sequence's frames in order and term none, so both Bluetooth sequences use
		// only the streams passed in.
		assertEquals(Arrays.asList(aa, "0105", "0080", aa, "0101", "0080"), bt.getReceived());

		assertEquals(MagCard.MAG_SUCCESS, mag.iGetReturnCode());
		// mag was built on term's streams, yet its frame reached bt and term got nothing, so after
		// the switch peripherals talk over the Bluetooth streams.
		assertTrue(bt.getReceived().contains("8ACD9904"));
		assertTrue(term.getReceived().isEmpty());
		// A null output or input stream is refused with BC_PARAM_ERROR.
		assertEquals(BaudChange.BC_PARAM_ERROR, bc.iSwitchBT1152(null, bt.getInputStream()));
		assertEquals(BaudChange.BC_PARAM_ERROR, bc.iResetBT9600(bt.getOutputStream(), null));
	}

	/**
	 * Runs the four entry points in a fixed order and collects their codes for a single array
	 * comparison.
	 */
	private int[] all(BaudChange bc) {
		return new int[] { bc.iSwitchPeripheral1152(), bc.iResetPeripheral9600(),
				bc.iSwitchBT1152(bt.getOutputStream(), bt.getInputStream()),
				bc.iResetBT9600(bt.getOutputStream(), bt.getInputStream()) };
	}

	@Test
	public void callsStayBehindTheLicence() throws Exception {
		Setup setup = new Setup();
		BaudChange bc = new BaudChange(setup, term.getOutputStream(), term.getInputStream());
		int ill = BaudChange.BC_ILLEGAL_LIBRARY, demo = BaudChange.BC_DEMO_VERSION;
		assertArrayEquals(new int[] { ill, ill, ill, ill }, all(bc));
		// A licence stream that fails to read leaves the library in demo mode, which turns every
		// code from illegal to demo.
		setup.blActivateLibrary(RuntimeEnvironment.getApplication(), TestLicence.failingStream());
		assertArrayEquals(new int[] { demo, demo, demo, demo }, all(bc));
		assertTrue(term.getReceived().isEmpty() && bt.getReceived().isEmpty());
	}
}
