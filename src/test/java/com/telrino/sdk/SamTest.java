/*
 * Exercises SAM over a SimulatedTerminal: a card inserted in the terminal's SAM mode is reported
 * by iGetCardStatus, powered by bPowerUpCommand and addressed by bSendReceiveApduCmd. Each call
 * leaves its outcome in iGetReturnCode. enabled() adds enableAll to the full licence, because the
 * plain full setup lacks SAM in its peripheral mask, which the last test relies on. The streams
 * belong to the Setup, so iReInitializeStreams moves a SAM and a SmartCard that share one Setup.
 */
package com.telrino.sdk;

import static com.telrino.sdk.SAM.*;
import static com.telrino.sdk.SimulatedTerminal.MODE_SAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SamTest {
	/**
	 * ATR and MF_FCP are the bytes the simulated card returns, held as hex text to compare with
	 * hex(...) of the replies.
	 */
	private static final String ATR = "3B9F96801FC78031E073FE211B6301EA0100", MF_FCP = "62078201388302" + "3F00";
	private final SimulatedTerminal term = new SimulatedTerminal();

	@After
	public void tearDown() {
		term.close();
	}

	private static Setup enabled() throws Exception {
		Setup setup = TestLicence.fullSetup();
		TestLicence.enableAll(setup);
		return setup;
	}

	private static String hex(byte[] b) {
		// Null stays null, so a failed call compares unequal to the expected hex instead of
		// throwing.
		return b == null ? null : HexString.bufferToHex(b);
	}

	@Test
	public void powerUpGivesTheAtrAndStatusFollowsPower() throws Exception {
		SAM sam = new SAM(enabled(), term.getOutputStream(), term.getInputStream());
		assertEquals(NOT_INSERTED, sam.iGetCardStatus());
		term.insertCard(MODE_SAM, ATR);
		assertEquals(INSERTED_BUT_NOT_POWERED, sam.iGetCardStatus());
		assertEquals(ATR, hex(sam.bPowerUpCommand((byte) 0)));
		// After a power-up the return code is the ATR's byte count: 36 hex characters, so 18.
		assertEquals(ATR.length() / 2, sam.iGetReturnCode());
		assertEquals(MODE_SAM, term.getMode());
		assertEquals(INSERTED_AND_POWERED, sam.iGetCardStatus());
		assertEquals(SUCCESS, sam.iPowerDown());
		assertEquals(INSERTED_BUT_NOT_POWERED, sam.iGetCardStatus());
		term.removeCard(MODE_SAM);
		// Once the card is removed, power-up gives null and NOT_INSERTED becomes the return code.
		assertNull(sam.bPowerUpCommand((byte) 0));
		assertEquals(NOT_INSERTED, sam.iGetReturnCode());
	}

	@Test
	public void apduGivesTheCardsReply() throws Exception {
		SAM sam = new SAM(enabled(), term.getOutputStream(), term.getInputStream());
		term.insertCard(MODE_SAM, ATR);
		sam.bPowerUpCommand((byte) 0);
		assertEquals(MF_FCP + "9000", hex(sam.bSendReceiveApduCmd("00A4000400")));
		// The 9 FCP bytes (18 hex characters) plus the two status bytes give 11.
		assertEquals(11, sam.iGetReturnCode());
		// a status word other than 90 00 comes after the reader's status E7
		assertEquals("E76A82", hex(sam.bSendReceiveApduCmd("00A40004022F0100")));
		// Command text that is not hex is refused before sending, as PARAM_ERROR.
		assertNull(sam.bSendReceiveApduCmd("00A4ZZ"));
		assertEquals(PARAM_ERROR, sam.iGetReturnCode());
	}

	@Test
	public void aReplyCutShortIsAFailure() throws Exception {
		SAM sam = new SAM(enabled(), term.getOutputStream(), term.getInputStream());
		term.insertCard(MODE_SAM, ATR);
		assertEquals(INSERTED_BUT_NOT_POWERED, sam.iGetCardStatus());
		// cutNextReply truncates only the next reply, so the failed power-up is followed by one
		// that returns the full ATR. The APDU step repeats this with a cut of 4.
		term.cutNextReply(3);
		assertNull(sam.bPowerUpCommand((byte) 0));
		assertEquals(FAILURE, sam.iGetReturnCode());
		assertEquals(ATR, hex(sam.bPowerUpCommand((byte) 0)));
		term.cutNextReply(4);
		assertNull(sam.bSendReceiveApduCmd("00A4000400"));
		assertEquals(FAILURE, sam.iGetReturnCode());
		assertEquals(MF_FCP + "9000", hex(sam.bSendReceiveApduCmd("00A4000400")));
	}

	@Test
	public void samTakesTheNewStreamsAfterSmartCardRefreshedFirst() throws Exception {
		Setup setup = enabled();
		SmartCard sc = new SmartCard(setup, term.getOutputStream(), term.getInputStream());
		SAM sam = new SAM(setup, term.getOutputStream(), term.getInputStream());
		SimulatedTerminal other = new SimulatedTerminal();
		other.insertCard(MODE_SAM, ATR);
		// The shared Setup is pointed at another terminal. The SmartCard, queried first, finds no
		// card there, the SAM finds the ATR inserted on other, and the original terminal receives
		// nothing.
		assertEquals(Setup.SUCCESS, setup.iReInitializeStreams(other.getOutputStream(), other.getInputStream()));
		assertEquals(SmartCard.SC_NOT_INSERTED, sc.iSCGetCardStatus());
		assertEquals(INSERTED_BUT_NOT_POWERED, sam.iGetCardStatus());
		assertTrue(term.getReceived().isEmpty());
		other.close();
	}

	@Test
	public void callsStayBehindTheLicenceAndThePeripheralMask() throws Exception {
		// With an unlicensed Setup, both power-up and status report ILLEGAL_LIBRARY.
		SAM bare = new SAM(new Setup(), term.getOutputStream(), term.getInputStream());
		assertNull(bare.bPowerUpCommand((byte) 0));
		assertEquals(ILLEGAL_LIBRARY, bare.iGetReturnCode());
		assertEquals(ILLEGAL_LIBRARY, bare.iGetCardStatus());

		// This Setup is licensed but has no enableAll, so SAM is outside the mask and every call,
		// iPowerDown included, gives INACTIVE_PERIPHERAL.
		SAM off = new SAM(TestLicence.fullSetup(), term.getOutputStream(), term.getInputStream());
		assertEquals(INACTIVE_PERIPHERAL, off.iPowerDown());
		assertNull(off.bPowerUpCommand((byte) 0));
		assertEquals(INACTIVE_PERIPHERAL, off.iGetReturnCode());

		Setup demo = enabled();
		// With the mask enabled but demo mode set, the APDU is refused with DEMO_VERSION, and none
		// of the three SAMs in this test sent a frame.
		demo.setFullMode(false);
		SAM sam = new SAM(demo, term.getOutputStream(), term.getInputStream());
		assertNull(sam.bSendReceiveApduCmd("00A4000400"));
		assertEquals(DEMO_VERSION, sam.iGetReturnCode());
		assertTrue(term.getReceived().isEmpty());
	}
}
