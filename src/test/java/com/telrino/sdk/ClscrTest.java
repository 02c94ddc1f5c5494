package com.telrino.sdk;

import static com.telrino.sdk.Clscr.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
		assertEquals("00", hex(cl.bGetATQ()));
		term.setClscrCard("0004", "04A1B2C3D4E5F6");
		// targets 1, type 20, length 0D: Tg 01, ATQ, SAK 20, UID length 07, UID, ATS 01
		assertEquals("01" + "20" + "0D" + "01" + "0004" + "20" + "07" + "04A1B2C3D4E5F6" + "01", hex(cl.bGetATQ()));
		assertEquals(SUCCESS, cl.iGetReturnCode());
		// from the command code 41 on: status 00, then the card's reply
		assertEquals("4100" + "62078201388302" + "3F00" + "9000", hex(cl.bSendRecvAPDU(HexString.hexToBuffer("00A4000400"))));
		assertEquals("4100" + "6A82", hex(cl.bSendRecvAPDU(HexString.hexToBuffer("00A40004022F0100"))));
		assertNull(cl.bSendRecvAPDU(new byte[0]));
		assertEquals(PARAM_ERROR, cl.iGetReturnCode());
	}

	@Test
	public void callsStayBehindTheLicenceAndThePeripheralMask() throws Exception {
		Setup bare = new Setup();
		TestLicence.enableAll(bare);
		Clscr cl = new Clscr(bare, term.getOutputStream(), term.getInputStream());
		assertEquals(ILLEGAL_LIBRARY, cl.iInitialize());
		assertNull(cl.bGetATQ());
		assertEquals(ILLEGAL_LIBRARY, cl.iGetReturnCode());
		assertTrue(term.getReceived().isEmpty());

		Clscr off = new Clscr(TestLicence.fullSetup(), term.getOutputStream(), term.getInputStream());
		assertEquals(INACTIVE_PERIPHERAL, off.iPowerdown());
		assertNull(off.bSendRecvAPDU(HexString.hexToBuffer("00A4000400")));
		assertEquals(INACTIVE_PERIPHERAL, off.iGetReturnCode());
	}
}
