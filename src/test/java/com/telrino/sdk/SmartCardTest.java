/*
 * Exercises SmartCard through a SimulatedTerminal that holds a card per reader mode and answers
 * ISO 7816 style commands. Tests compare hex replies, status words included, and check sent frames
 * with sent(). Most calls copy the reply into the shared buf and return its length or a negative
 * code, which reply() turns back into hex or into an "error" string. poweredCard() gives a powered
 * primary-reader card, which the APDU and file tests need. The reader chosen with iSelectSCReader
 * decides which inserted card later calls reach.
 */
package com.telrino.sdk;

import static com.telrino.sdk.SimulatedTerminal.MODE_PRIMARY_SC;
import static com.telrino.sdk.SimulatedTerminal.MODE_SECONDARY_SC;
import static com.telrino.sdk.SmartCard.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartCardTest {
	/**
	 * These are the simulated cards' replies. BINARY_EF and RECORD_EF are passed to iSCCreateFile,
	 * and a select later returns the same FCP bytes.
	 */
	private static final String ATR = "3B6800000073C84013009000", ATR2 = "3B021450", MF_FCP = "62078201388302" + "3F00",
			BINARY_EF = "620B83022F01820101800200" + "08", RECORD_EF = "620783022F02820104", OK = "9000";
	private final SimulatedTerminal term = new SimulatedTerminal();
	/**
	 * One reply buffer is reused by every call in a test, so only the bytes up to the returned
	 * length are meaningful.
	 */
	private final byte[] buf = new byte[300];

	@After
	public void tearDown() {
		term.close();
	}

	private SmartCard poweredCard() throws Exception {
		SmartCard sc = new SmartCard(TestLicence.fullSetup(), term.getOutputStream(), term.getInputStream());
		term.insertCard(MODE_PRIMARY_SC, ATR);
		assertEquals(ATR.length() / 2, sc.iSCPowerUpCommand((byte) 0, buf));
		return sc;
	}

	/** The reply that the call's return value gives the length of. */
	private String reply(int len) {
		// Negative lengths are error codes; they are shown in the assertion message instead of
		// being used to index the buffer.
		return len < 0 ? "error " + len : HexString.bufferToHex(buf, 0, len);
	}

	private boolean sent(String hex) {
		// The check is a substring match across logged frames, so a pattern can sit anywhere
		// inside a frame.
		return term.getReceived().stream().anyMatch(w -> w.contains(hex));
	}

	@Test
	public void readersPowerUpAndDownAndTellTheCardStatus() throws Exception {
		SmartCard sc = new SmartCard(TestLicence.fullSetup(), term.getOutputStream(), term.getInputStream());
		assertEquals(SC_NOT_INSERTED, sc.iSCGetCardStatus());
		// Power-up with no card returns SC_NOT_INSERTED instead of a length.
		assertEquals(SC_NOT_INSERTED, sc.iSCPowerUpCommand((byte) 0, buf));
		term.insertCard(MODE_PRIMARY_SC, ATR);
		term.insertCard(MODE_SECONDARY_SC, ATR2);
		assertEquals(SC_INSERTED_BUT_NOT_POWERED, sc.iSCGetCardStatus());
		// An APDU sent before power-up is refused with CARD_POWERED_DOWN.
		assertEquals(CARD_POWERED_DOWN, sc.iSendReceiveApduCommand("00A4000400", buf));
		assertEquals(ATR, reply(sc.iSCPowerUpCommand((byte) 0, buf)));
		assertEquals(SC_INSERTED_AND_POWERED, sc.iSCGetCardStatus());
		assertEquals(SC_SUCCESS, sc.iSCPowerDown());
		assertEquals(SC_INSERTED_BUT_NOT_POWERED, sc.iSCGetCardStatus());

		assertEquals(SC_SUCCESS, sc.iSelectSCReader(SC_SecondarySCReader));
		// The secondary reader gets its own card and power-up, and the byte 5 passed here appears
		// in the frame right after 12.
		assertEquals(ATR2, reply(sc.iSCPowerUpCommand((byte) 5, buf)));
		assertEquals(SimulatedTerminal.MODE_SECONDARY_SC, term.getMode());
		assertTrue(sent("12" + "05"));
		assertEquals(SC_INSERTED_AND_POWERED, sc.iSCGetCardStatus());
		assertEquals(SC_SUCCESS, sc.iSelectSCReader(SC_PrimarySCReader));
		// Back on the primary reader, whose card was powered down earlier, the status is inserted
		// but not powered; removing that card then gives SC_NOT_INSERTED.
		assertEquals(SC_INSERTED_BUT_NOT_POWERED, sc.iSCGetCardStatus());
		// Reader 0 is not a reader, so the call gives PARAM_ERROR.
		assertEquals(PARAM_ERROR, sc.iSelectSCReader(0));
		term.removeCard(MODE_PRIMARY_SC);
		assertEquals(SC_NOT_INSERTED, sc.iSCGetCardStatus());
	}

	@Test
	public void operatingModeIsEchoed() throws Exception {
		SmartCard sc = new SmartCard(TestLicence.fullSetup(), term.getOutputStream(), term.getInputStream());
		assertEquals(SC_SUCCESS, sc.iSetOperatingMode(SC_ISO_MODE));
		assertEquals(SC_SUCCESS, sc.iSetOperatingMode(SC_EMV_MODE));
		assertTrue(sent("03170047") && sent("03170045"));
		int frames = term.getReceived().size();
		// A mode other than the two constants is rejected without sending, so the frame count
		// stays the same.
		assertEquals(PARAM_ERROR, sc.iSetOperatingMode(0x17));
		assertEquals(frames, term.getReceived().size());
	}

	@Test
	public void apduRepliesComeWithTheStatusWordAnd61xxIsFetched() throws Exception {
		SmartCard sc = poweredCard();
		assertEquals(MF_FCP + OK, reply(sc.iSendReceiveApduCommand("00A4000400", buf)));
		// This select gets a 61xx reply, which is fetched with GET RESPONSE for 9 bytes, the
		// length of MF_FCP, so the caller sees the same FCP followed by 9000.
		assertEquals(MF_FCP + OK, reply(sc.iSendReceiveApduCommand("00A40004023F0000", buf)));
		assertTrue(sent("1500C0000009"));
		// A status word other than 9000 is returned alone as the reply.
		assertEquals("6981", reply(sc.iSendReceiveApduCommand("00B0000000", buf)));
		assertEquals(PARAM_ERROR, sc.iSendReceiveApduCommand("00A4ZZ", buf));
	}

	@Test
	public void aFailedOrCutShortReplyIsAFailure() throws Exception {
		// Only bulk writes go through the override, and once fail is set each such write throws as
		// a lost link.
		boolean[] fail = { false };
		SmartCard sc = new SmartCard(TestLicence.fullSetup(), new FilterOutputStream(term.getOutputStream()) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (fail[0])
					throw new IOException("link lost");
				out.write(b, off, len);
			}
		}, term.getInputStream());
		term.insertCard(MODE_PRIMARY_SC, ATR);
		assertEquals(SC_INSERTED_BUT_NOT_POWERED, sc.iSCGetCardStatus());
		// cutNextReply(4) truncates only the next reply, so the retried power-up gets the whole
		// ATR.
		term.cutNextReply(4);
		assertEquals(SC_FAILURE, sc.iSCPowerUpCommand((byte) 0, buf));
		assertEquals(ATR, reply(sc.iSCPowerUpCommand((byte) 0, buf)));
		term.cutNextReply(4);
		assertEquals(SC_FAILURE, sc.iSendReceiveApduCommand("00A4000400", buf));
		fail[0] = true;
		// With writes throwing, both an APDU and a mode change report SC_FAILURE.
		assertEquals(SC_FAILURE, sc.iSendReceiveApduCommand("00A4000400", buf));
		assertEquals(SC_FAILURE, sc.iSetOperatingMode(SC_ISO_MODE));
	}

	@Test
	public void filesAreCreatedSelectedDeactivatedAndDeleted() throws Exception {
		SmartCard sc = poweredCard();
		assertEquals(OK, reply(sc.iSCCreateFile(BINARY_EF, buf)));
		// Creating the same file twice gives 6A89, the ISO 7816 status for a file that already
		// exists.
		assertEquals("6A89", reply(sc.iSCCreateFile(BINARY_EF, buf)));
		assertEquals(MF_FCP + OK, reply(sc.iSCSelectFile(SC_MASTER_FILE, "", buf)));
		assertEquals(BINARY_EF + OK, reply(sc.iSCSelectFile(SC_ELEMENTARY_FILE_ID, "2F01", buf)));
		assertEquals(OK, reply(sc.iSCDeactivateFile(SC_ELEMENTARY_FILE_ID, "2F01", buf)));
		// After deactivation a select answers 6283, and a read is refused with 6985 until the file
		// is activated again.
		assertEquals("6283", reply(sc.iSCSelectFile(SC_ELEMENTARY_FILE_ID, "2F01", buf)));
		assertEquals("6985", reply(sc.iSCReadBinary(false, (byte) 0, (byte) 0, (byte) 0, buf)));
		assertEquals(OK, reply(sc.iSCActivateFile(SC_ELEMENTARY_FILE_ID, "2F01", buf)));
		assertEquals(OK, reply(sc.iSCDeleteFile(SC_ELEMENTARY_FILE_ID, "2F01", buf)));
		// Once deleted, the file is not found (6A82), and a file-type selector of 9 is rejected
		// before sending.
		assertEquals("6A82", reply(sc.iSCSelectFile(SC_ELEMENTARY_FILE_ID, "2F01", buf)));
		assertEquals(PARAM_ERROR, sc.iSCSelectFile(9, "2F01", buf));
	}

	@Test
	public void binaryReadsBackWhatWasWritten() throws Exception {
		SmartCard sc = poweredCard();
		assertEquals(OK, reply(sc.iSCCreateFile(BINARY_EF, buf)));
		assertEquals(OK, reply(sc.iSCWriteBinary((byte) 0, (byte) 0, "11223344", buf)));
		// SFI 1 (from 2F01), offset 4; writing ORs into the bytes
		assertEquals(OK, reply(sc.iSCWriteBinary(true, (byte) 1, (byte) 4, "0F", buf)));
		// F0 ORed into 0F at offset 4 makes FF, and the update then replaces offset 1, turning 22
		// into AA.
		assertEquals(OK, reply(sc.iSCWriteBinary((byte) 0, (byte) 4, "F0", buf)));
		assertEquals(OK, reply(sc.iSCUpdateBinary(false, (byte) 0, (byte) 1, "AA", buf)));
		// Le 0 reads the whole 8-byte file: 11 AA 33 44 FF 00 00 00.
		assertEquals("11AA3344FF000000" + OK, reply(sc.iSCReadBinary(false, (byte) 0, (byte) 0, (byte) 0, buf)));
		// Erasing from offset 2 up to offset 4 zeroes bytes 2 and 3, so the read with SFI 1 and
		// length 5 shows 11AA0000FF.
		assertEquals(OK, reply(sc.iSCEraseBinary(false, (byte) 0, (byte) 2, "0004", buf)));
		assertEquals("11AA0000FF" + OK, reply(sc.iSCReadBinary(true, (byte) 1, (byte) 0, (byte) 5, buf)));
		// Two bytes at offset 7 would end past the 8-byte file, so the update gives 6A84.
		assertEquals("6A84", reply(sc.iSCUpdateBinary(false, (byte) 0, (byte) 7, "0102", buf)));
	}

	@Test
	public void recordsReadBackWhatWasWritten() throws Exception {
		SmartCard sc = poweredCard();
		assertEquals(OK, reply(sc.iSCCreateFile(RECORD_EF, buf)));
		// Two appends create records 1 and 2, and a P2 of 4 addresses a record by the number in
		// P1.
		assertEquals(OK, reply(sc.iSCAppendRecord((byte) 0, (byte) 0, "A1A2A3", buf)));
		assertEquals(OK, reply(sc.iSCAppendRecord((byte) 0, (byte) 0, "0000", buf)));
		// Write ORs B1B2 into record 2's 0000, and update replaces record 1's three bytes with the
		// single byte C1.
		assertEquals(OK, reply(sc.iSCWriteRecord((byte) 2, (byte) 4, "B1B2", buf)));
		assertEquals(OK, reply(sc.iSCUpdateRecord((byte) 1, (byte) 4, "C1", buf)));
		assertEquals("C1" + OK, reply(sc.iSCReadRecord((byte) 1, (byte) 4, (byte) 0, buf)));
		// P2 (2 << 3 | 4) = 0x14 puts SFI 2, from 2F02, in the upper bits and keeps mode 4.
		assertEquals("B1B2" + OK, reply(sc.iSCReadRecord((byte) 2, (byte) (2 << 3 | 4), (byte) 0, buf)));
		// Only two records exist, so record 3 is not found: 6A83.
		assertEquals("6A83", reply(sc.iSCReadRecord((byte) 3, (byte) 4, (byte) 0, buf)));
	}

	@Test
	public void callsStayBehindTheLicence() throws Exception {
		SmartCard bare = new SmartCard(new Setup(), term.getOutputStream(), term.getInputStream());
		// An unlicensed Setup fails every call, reader selection included, with
		// SC_ILLEGAL_LIBRARY.
		assertEquals(SC_ILLEGAL_LIBRARY, bare.iSelectSCReader(SC_PrimarySCReader));
		assertEquals(SC_ILLEGAL_LIBRARY, bare.iSCPowerUpCommand((byte) 0, buf));
		assertEquals(SC_ILLEGAL_LIBRARY, bare.iSCGetCardStatus());

		Setup demo = TestLicence.fullSetup();
		demo.setFullMode(false);
		SmartCard sc = new SmartCard(demo, term.getOutputStream(), term.getInputStream());
		// Demo mode refuses APDUs, file commands and mode setting without sending anything, yet
		// power-up still works and returns the ATR.
		assertEquals(SC_DEMO_VERSION, sc.iSendReceiveApduCommand("00A4000400", buf));
		assertEquals(SC_DEMO_VERSION, sc.iSCCreateFile(BINARY_EF, buf));
		assertEquals(SC_DEMO_VERSION, sc.iSetOperatingMode(SC_ISO_MODE));
		assertTrue(term.getReceived().isEmpty());
		term.insertCard(MODE_PRIMARY_SC, ATR);
		assertEquals(ATR, reply(sc.iSCPowerUpCommand((byte) 0, buf)));
	}
}
