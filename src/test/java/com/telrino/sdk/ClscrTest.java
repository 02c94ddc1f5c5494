/*
 * Tests Clscr on a simulated terminal: enabled() gives a fully licensed Setup with every
 * peripheral on, setClscrCard puts a card in the field, and replies are compared as hex text.
 * Gating is checked for both the licence and the peripheral mask, and a wrapped input stream shows
 * that a reply that stops short, or a dropped connection, ends the call with a code instead of
 * blocking.
 */
package com.telrino.sdk;

import static com.telrino.sdk.Clscr.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClscrTest {
	private final SimulatedTerminal term = new SimulatedTerminal();

	@After
	public void tearDown() {
		term.close();
	}

	private Clscr enabled() throws Exception {
		Setup setup = TestLicence.fullSetup();
		TestLicence.enableAll(setup);
		return new Clscr(setup, term.getOutputStream(), term.getInputStream());
	}

	/**
	 * Maps null to null so a missing reply fails the comparison instead of throwing.
	 */
	private static String hex(byte[] b) {
		return b == null ? null : HexString.bufferToHex(b);
	}

	@Test
	public void initializeAndPowerDownGetTheReadersAnswer() throws Exception {
		Clscr cl = enabled();
		assertEquals(SUCCESS, cl.iInitialize());
		assertEquals(SimulatedTerminal.MODE_CLSCR, term.getMode());
		assertEquals(SUCCESS, cl.iPowerdown());
		assertTrue(term.getReceived().get(term.getReceived().size() - 1).contains("D41610"));
	}

	@Test
	public void atqAndApduComeFromTheCardInTheField() throws Exception {
		Clscr cl = enabled();
		// With no card in the field the reply is just 00, no targets.
		assertEquals("00", hex(cl.bGetATQ()));
		term.setClscrCard("0004", "04A1B2C3D4E5F6");
		// targets 1, type 20, length 0D: Tg 01, ATQ, SAK 20, UID length 07, UID, ATS 01
		assertEquals("01" + "20" + "0D" + "01" + "0004" + "20" + "07" + "04A1B2C3D4E5F6" + "01", hex(cl.bGetATQ()));
		assertEquals(SUCCESS, cl.iGetReturnCode());
		// from the command code 41 on: status 00, then the card's reply
		assertEquals("4100" + "62078201388302" + "3F00" + "9000", hex(cl.bSendRecvAPDU(HexString.hexToBuffer("00A4000400"))));
		assertEquals("4100" + "6A82", hex(cl.bSendRecvAPDU(HexString.hexToBuffer("00A40004022F0100"))));
		// An empty APDU gives null and sets PARAM_ERROR.
		assertNull(cl.bSendRecvAPDU(new byte[0]));
		assertEquals(PARAM_ERROR, cl.iGetReturnCode());
	}

	@Test
	public void callsStayBehindTheLicenceAndThePeripheralMask() throws Exception {
		Setup bare = new Setup();
		TestLicence.enableAll(bare);
		Clscr cl = new Clscr(bare, term.getOutputStream(), term.getInputStream());
		// The licence is checked before the mask: every peripheral is enabled here, yet the answer
		// is ILLEGAL_LIBRARY and term receives nothing.
		assertEquals(ILLEGAL_LIBRARY, cl.iInitialize());
		assertNull(cl.bGetATQ());
		assertEquals(ILLEGAL_LIBRARY, cl.iGetReturnCode());
		assertTrue(term.getReceived().isEmpty());

		// fullSetup without enableAll leaves the mask off, giving INACTIVE_PERIPHERAL from calls
		// that return codes and null from those that return data.
		Clscr off = new Clscr(TestLicence.fullSetup(), term.getOutputStream(), term.getInputStream());
		assertEquals(INACTIVE_PERIPHERAL, off.iPowerdown());
		assertNull(off.bSendRecvAPDU(HexString.hexToBuffer("00A4000400")));
		assertEquals(INACTIVE_PERIPHERAL, off.iGetReturnCode());
	}

	@Test
	public void cutOrDroppedReplyEndsTheCall() throws Exception {
		for (int how = 1; how <= 2; how++) { // 1: the reply's last byte never comes; 2: the connection drops
			SimulatedTerminal t = new SimulatedTerminal();
			InputStream tin = t.getInputStream();
			// Arrays let the stream and the thread see values set after they are made; cut is
			// raised only after iInitialize, so initialisation still succeeds.
			int[] cut = { 0 };
			InputStream in = new InputStream() {
				public int available() throws IOException {
					// In mode 1 one byte is always held back from available, and the count is kept
					// at 0 or more.
					return Math.max(0, tin.available() - (cut[0] == 1 ? 1 : 0));
				}

				public int read() throws IOException {
					if (cut[0] == 2)
						throw new IOException("connection dropped");
					while (cut[0] == 1 && tin.available() <= 1)
						Thread.yield(); // waits, as a stream does, for the byte that never comes
					return tin.read();
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return tin.read(b, off, len);
				}
			};
			Setup setup = TestLicence.fullSetup();
			TestLicence.enableAll(setup);
			Clscr cl = new Clscr(setup, t.getOutputStream(), in);
			assertEquals(SUCCESS, cl.iInitialize());
			cut[0] = how;
			// Starts non-null, so assertNull proves the call stored its result.
			byte[][] got = { new byte[0] };
			Thread call = new Thread(() -> got[0] = cl.bGetATQ());
			call.setDaemon(true);
			call.start();
			// A daemon thread with a bounded join turns a hang into a test failure rather than a
			// stuck run.
			call.join(20000);
			assertFalse(call.isAlive());
			assertNull(got[0]);
			assertEquals(how == 1 ? READ_TIME_OUT : FAILURE, cl.iGetReturnCode());
			t.close();
		}
	}
}
