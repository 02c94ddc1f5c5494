/*
 * Checks SerialPort1 and SerialPort2 against a SimulatedTerminal that can push bytes, answer each
 * sent message through a function, or supply a barcode per port, and that logs what each port
 * sent. Both ports share one licensed Setup and one terminal, created fresh in setUp. Each call is
 * expected to send its port's mode frame, do its transfer and leave the terminal back in
 * MODE_PRINTER_MAG, with the outcome in iGetReturnCode. Bad parameters, and the licence or mask
 * gates, must stop a call before any frame is sent.
 */
package com.telrino.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
	/**
	 * Ports send these frames when they open, so their presence or absence in term.getReceived()
	 * shows whether a call reached the device.
	 */
	private static final String PORT1_MODE = "8AC996045B", PORT2_MODE = "8AC9990454";
	/** A device that answers each message with its bytes reversed. */
	private static final UnaryOperator<byte[]> REVERSED = d -> {
		byte[] r = new byte[d.length];
		for (int i = 0; i < d.length; i++)
			r[i] = d[d.length - 1 - i];
		return r;
	};
	private final SimulatedTerminal term = new SimulatedTerminal();
	/**
	 * Both ports are built on this one Setup, so changing its mode or streams affects sp1 and sp2
	 * together.
	 */
	private Setup setup;
	private SerialPort1 sp1;
	private SerialPort2 sp2;

	@Before
	public void setUp() throws Exception {
		setup = TestLicence.fullSetup();
		sp1 = new SerialPort1(setup, term.getOutputStream(), term.getInputStream());
		sp2 = new SerialPort2(setup, term.getOutputStream(), term.getInputStream());
	}

	@After
	public void tearDown() {
		term.close();
	}

	private static byte[] hex(String s) {
		return HexString.hexToBuffer(s);
	}

	@Test
	public void readBinaryDataTakesTheBytesTheDevicePushes() {
		// setSerialPush queues bytes the device sends unasked on the given port, and asking for
		// exactly that many gives SP1_SUCCESS.
		term.setSerialPush(1, hex("0102030405"));
		assertArrayEquals(hex("0102030405"), sp1.bReadBinaryData(2000, 5));
		assertEquals(SerialPort1.SP1_SUCCESS, sp1.iGetReturnCode());
		term.setSerialPush(2, hex("A1B2C3"));
		assertArrayEquals(hex("A1B2C3"), sp2.bReadBinaryData(2000, 3));
		assertEquals(SerialPort2.SP2_SUCCESS, sp2.iGetReturnCode());
		// Both ports opened during the test, each with its own mode frame, and the terminal was
		// switched back afterwards.
		assertTrue(term.getReceived().containsAll(Arrays.asList(PORT1_MODE, PORT2_MODE)));
		assertEquals(SimulatedTerminal.MODE_PRINTER_MAG, term.getMode());
	}

	@Test
	public void fewerBytesArePartialAndACompleteReadAfterThemSucceeds() {
		term.setSerialPush(1, hex("0102"));
		// Only 2 of the 4 bytes arrive within 300 ms, so the result keeps the requested length,
		// zero-filled as 01020000, and is flagged as partial.
		assertArrayEquals(hex("01020000"), sp1.bReadBinaryData(300, 4));
		assertEquals(SerialPort1.SP1_PARTIAL_DATA_RECEIVED, sp1.iGetReturnCode());
		term.setSerialPush(1, hex("01020304"));
		// Nothing from the partial read is carried over, so the next full push reads back cleanly.
		assertArrayEquals(hex("01020304"), sp1.bReadBinaryData(2000, 4));
		assertEquals(SerialPort1.SP1_SUCCESS, sp1.iGetReturnCode());

		term.setSerialPush(2, hex("0A"));
		assertArrayEquals(hex("0A00"), sp2.bReadBinaryData(300, 2));
		assertEquals(SerialPort2.SP2_PARTIAL_DATA_RECEIVED, sp2.iGetReturnCode());
		term.setSerialPush(2, hex("0A0B"));
		assertArrayEquals(hex("0A0B"), sp2.bReadBinaryData(2000, 2));
		assertEquals(SerialPort2.SP2_SUCCESS, sp2.iGetReturnCode());
	}

	@Test
	public void noDataIsATimeOut() throws Exception {
		// With nothing pushed, the read returns null instead of a zero-filled buffer, and the
		// terminal still goes back to printer mode.
		assertNull(sp1.bReadBinaryData(300, 2));
		assertEquals(SerialPort1.SP1_TIME_OUT, sp1.iGetReturnCode());
		assertNull(sp2.bReadBinaryData(300, 2));
		assertEquals(SerialPort2.SP2_TIME_OUT, sp2.iGetReturnCode());
		assertEquals(SimulatedTerminal.MODE_PRINTER_MAG, term.getMode());
		assertNull(sp1.bSendReceiveBinaryData(300, hex("01"), 2));
		assertEquals(SerialPort1.SP1_TIME_OUT, sp1.iGetReturnCode());
		assertEquals(SimulatedTerminal.MODE_PRINTER_MAG, term.getMode());
		OutputStream out = new OutputStream() { // no byte after the time-out: printer mode goes unanswered
			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Single-byte writes are discarded, and every bulk frame except the printer-mode
				// one is forwarded to the terminal.
				if (!HexString.bufferToHex(b, off, len).equals("8AC992045F"))
					term.getOutputStream().write(b, off, len);
			}
		};
		assertNull(new SerialPort2(setup, out, term.getInputStream()).bReadBinaryData(300, 2));
		// Every live thread is scanned, but only AvailabilityThread instances are checked, each
		// given 1 s to end; if none exists, the loop asserts nothing.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof SerialPort2.AvailabilityThread) { // a timed-out wait stops polling
				t.join(1000);
				assertFalse(t.isAlive());
			}
	}

	@Test
	public void sendReceivePassesTheDataAndReturnsTheAnswer() {
		term.setSerialAnswer(1, REVERSED);
		assertArrayEquals(hex("030201"), sp1.bSendReceiveBinaryData(2000, hex("010203"), 3));
		assertEquals(SerialPort1.SP1_SUCCESS, sp1.iGetReturnCode());
		// 0405 reversed is 0504; 4 bytes were asked for within 300 ms, so two zero bytes pad it
		// and the result is partial.
		assertArrayEquals(hex("05040000"), sp1.bSendReceiveBinaryData(300, hex("0405"), 4));
		assertEquals(SerialPort1.SP1_PARTIAL_DATA_RECEIVED, sp1.iGetReturnCode());
		assertArrayEquals(hex("0706"), sp1.bSendReceiveBinaryData(2000, hex("0607"), 2));
		assertEquals(SerialPort1.SP1_SUCCESS, sp1.iGetReturnCode());
		// The log joins the data of all three calls in order: 010203, 0405, 0607.
		assertEquals("01020304050607", term.getSerialSent(1));

		term.setSerialAnswer(2, REVERSED);
		assertArrayEquals(hex("0B0A"), sp2.bSendReceiveBinaryData(2000, hex("0A0B"), 2));
		assertEquals(SerialPort2.SP2_SUCCESS, sp2.iGetReturnCode());
		assertEquals("0A0B", term.getSerialSent(2));
		assertEquals(SimulatedTerminal.MODE_PRINTER_MAG, term.getMode());
	}

	@Test
	public void scanBarCodeGivesTheTextTrimmed() {
		// The leading space in the scanned text is removed.
		term.setBarcode(1, " 8901234567890");
		assertEquals("8901234567890", sp1.stScanBarCode(2000));
		assertEquals(SerialPort1.SP1_SUCCESS, sp1.iGetReturnCode());
		term.setBarcode(2, "ABC-42");
		assertEquals("ABC-42", sp2.stScanBarCode(2000));
		assertEquals(SerialPort2.SP2_SUCCESS, sp2.iGetReturnCode());
	}

	@Test
	public void sendDataReachesTheDeviceAndBadHexIsAParameterError() {
		sp1.vSendData("A0B1C2");
		assertEquals(SerialPort1.SP1_SUCCESS, sp1.iGetReturnCode());
		// Both the hex-string and the byte-array overloads send, so port 1's log ends up holding
		// A0B1C2 and then 0D0A.
		sp1.vSendData(hex("0D0A"));
		assertEquals(SerialPort1.SP1_SUCCESS, sp1.iGetReturnCode());
		sp2.vSendData("1234");
		sp2.vSendData(hex("FF"));
		assertEquals(SerialPort2.SP2_SUCCESS, sp2.iGetReturnCode());
		// XYZ and G0 are not hex and add nothing to the logs, which hold only the valid sends.
		sp1.vSendData("XYZ");
		assertEquals(SerialPort1.SP1_PARAM_ERROR, sp1.iGetReturnCode());
		sp2.vSendData("G0");
		assertEquals(SerialPort2.SP2_PARAM_ERROR, sp2.iGetReturnCode());
		assertEquals("A0B1C20D0A", term.getSerialSent(1));
		assertEquals("1234FF", term.getSerialSent(2));
		assertEquals(SimulatedTerminal.MODE_PRINTER_MAG, term.getMode());
	}

	@Test
	public void badParametersNeverOpenThePort() {
		// Each of these calls fails validation: a zero time-out, null data, empty data and a zero
		// scan time-out. None of them opens a port, which the last assertion checks for both mode
		// frames.
		sp1.bReadBinaryData(0, 2);
		assertEquals(SerialPort1.SP1_PARAM_ERROR, sp1.iGetReturnCode());
		sp1.vSendData((byte[]) null);
		assertEquals(SerialPort1.SP1_PARAM_ERROR, sp1.iGetReturnCode());
		sp2.bSendReceiveBinaryData(1000, new byte[0], 2);
		assertEquals(SerialPort2.SP2_PARAM_ERROR, sp2.iGetReturnCode());
		sp2.stScanBarCode(0);
		assertEquals(SerialPort2.SP2_PARAM_ERROR, sp2.iGetReturnCode());
		assertFalse(term.getReceived().contains(PORT1_MODE) || term.getReceived().contains(PORT2_MODE));
	}

	/** Port 1 and port 2 both give the code for the Setup's state, and send nothing. */
	private void assertGate(Setup s, int code1, int code2) throws Exception {
		SerialPort1 p1 = new SerialPort1(s, term.getOutputStream(), term.getInputStream());
		assertNull(p1.bReadBinaryData(1000, 1));
		assertEquals(code1, p1.iGetReturnCode());
		SerialPort2 p2 = new SerialPort2(s, term.getOutputStream(), term.getInputStream());
		p2.vSendData("01");
		assertEquals(code2, p2.iGetReturnCode());
		// term is shared, so this assertion also covers every earlier assertGate call in the same
		// test.
		assertTrue(term.getReceived().isEmpty());
	}

	@Test
	public void callsStayBehindTheLicenceAndThePortSwitch() throws Exception {
		// A licensed Setup switched to demo gives DEMO_VERSION on both ports.
		setup.setFullMode(false);
		assertGate(setup, SerialPort1.SP1_DEMO_VERSION, SerialPort2.SP2_DEMO_VERSION);
		// Full mode with no licence and no peripheral mask gives INACTIVE_PERIPHERAL. Once
		// enableAll fills the mask, the same Setup gives ILLEGAL_LIBRARY, so the mask is checked
		// before the licence.
		Setup s = new Setup();
		s.setFullMode(true);
		assertGate(s, SerialPort1.SP1_INACTIVE_PERIPHERAL, SerialPort2.SP2_INACTIVE_PERIPHERAL);
		TestLicence.enableAll(s);
		assertGate(s, SerialPort1.SP1_ILLEGAL_LIBRARY, SerialPort2.SP2_ILLEGAL_LIBRARY);
	}

	@Test
	public void bothPortsTalkOnTheNewStreamsAfterReInitialize() throws Exception {
		SimulatedTerminal other = new SimulatedTerminal();
		// sp1 and sp2 were built on term's streams, but after their Setup is pointed elsewhere
		// they send on other, and term receives nothing.
		assertEquals(Setup.SUCCESS, setup.iReInitializeStreams(other.getOutputStream(), other.getInputStream()));
		sp1.vSendData("11");
		assertEquals(SerialPort1.SP1_SUCCESS, sp1.iGetReturnCode());
		sp2.vSendData("22");
		assertEquals(SerialPort2.SP2_SUCCESS, sp2.iGetReturnCode());
		assertEquals("11", other.getSerialSent(1));
		assertEquals("22", other.getSerialSent(2));
		assertTrue(term.getReceived().isEmpty());
		other.close();
	}
}
