/*
 * Drives a contactless card reader over the byte streams held by a Setup object, sending fixed or
 * assembled command frames and parsing the framed replies. Each public method follows the same
 * order: reload the streams if Setup flagged them as changed, pass iDoClscrVerification, switch
 * the device to mode 7 if needed, then call a private worker that does the I/O. Workers use either
 * sendrecv, which drains stale input and reads raw bytes into a caller buffer, or sendrecv2, which
 * reads a 10-byte header and then the length it announces; both are bounded by a 10 s Timer whose
 * task sets the volatile flag toWaitClscrStopRecv. Methods returning byte[] give null on error and
 * leave the cause in returnCode for iGetReturnCode, while int methods return their status. The
 * timer, flags and status are per-instance fields, so overlapping calls on one instance share
 * them.
 */
package com.telrino.sdk;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Clscr {
	private Setup gSetup;
	/**
	 * Set by the timeout task on the Timer thread and polled by the wait loops. sendrecv,
	 * sendrecv1 and sendrecv2 clear it before writing, so a timeout from an earlier exchange does
	 * not end the next wait.
	 */
	private volatile boolean toWaitClscrStopRecv = false;

	final static public String TAG = "Prowess SDK 1.0" + "Clscr";
	/**
	 * Read once from Setup.help when the class loads. When false, the log calls guarded by it are
	 * skipped; several Setup.Log.e calls are not guarded and always run.
	 */
	private static boolean help = Setup.help;

	/**
	 * SUCCESS is zero and the named failure codes are negative; the timer helpers store 10 in
	 * returnCode if scheduling or cancelling throws.
	 */
	public static final int SUCCESS = 0;
	public static final int PARAM_ERROR = -2;
	public static final int READ_TIME_OUT = -1;
	public static final int FAILURE = -3;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int DEMO_VERSION = -51;
	public static final int INACTIVE_PERIPHERAL = -52;
	public static final int INVALID_DEVICE_ID = -53;
	private static final String[] GBP_ERROR_CODES_STRINGS = { "Time_Out", "CRC_error", "Parity_error", "erroneous_Bit_Count_has_been_detected", "Framing_error", "abnormal_bit-collision", "Communication_buffer_size_insufficient", "RF_Buffer_overflow", "RF_field_has_not_beeN_switched_on_in_time", "RF_Protocol_error", "Temperature_error",
			"Internal_buffer_overflow", "Invalid_parameter", "Reference_source_not_found", "Bad_length_of_RF_received_frame", "Authentication_error", "UID_Check_byte_is_wrong", "Invalid_device_state", "Operation_not_allowed", "not_acceptable", "released", "ID_of_the_card_doesnot_match", "card_previously_activated_has_disappeared", "Mismatch", "over-current", "NAD_missing" };

	/**
	 * Last status of this instance, written by the workers and by the timeout task; byte[] methods
	 * signal failure with null and leave the reason here.
	 */
	private int returnCode = 0;
	/**
	 * Set by the constructor and replaced by InitializeClscrStreams when Setup reports new
	 * streams. inSt also serves as the lock for every read.
	 */
	private OutputStream outSt;
	private InputStream inSt;
	/**
	 * Each instance's own, so cancelTimer cancels the timer this instance started last.
	 */
	private Timer timer;
	private TimerTask task;
	/**
	 * Kept apart from timer so the 300 ms junk-drain window and the 10 s reply timeout are
	 * scheduled independently.
	 */
	private Timer junktimer;
	private TimerTask junktask;

	public Clscr(Setup setup, OutputStream out, InputStream in) throws Exception {
		// All three arguments are required; any null stops construction with a plain Exception.
		if (setup == null || out == null || in == null) {
			throw new Exception("Null Parameters");
		} else {
			inSt = in;
			outSt = out;
			gSetup = setup;
		}
	}

	/**
	 * Runs on the timer thread. Setting toWaitClscrStopRecv is what releases the busy-wait in the
	 * send methods.
	 */
	private TimerTask timeOutTask() {
		TimerTask timer = new TimerTask() {

			public void run() {
				if (help) {
					Setup.Log.i(TAG, "Timeout Happened..........!");
				}
				toWaitClscrStopRecv = true;
				returnCode = READ_TIME_OUT;
			}
		};
		return timer;
	}

	private void startTimer() {
		try {
			if (help) {
				Setup.Log.i(TAG, "Start the Timeout Timer");
			}
			// Each call creates a new Timer with its own thread, so every startTimer is paired
			// with a cancelTimer in the callers. The task fires once after 10000 ms.
			timer = new Timer();
			task = timeOutTask();
			timer.schedule(task, 10000);
		} catch (Exception e) {
			returnCode = 10;
		}
	}

	private void cancelTimer() {
		try {
			if (help) {
				Setup.Log.i(TAG, "Cancel the Timeout Timer");
			}
			// With no timer running this throws NullPointerException, which the catch turns into
			// returnCode 10 instead of propagating.
			timer.cancel();
			task = null;
			timer = null;
		} catch (Exception e) {
			returnCode = 10;
		}
	}

	private void InitializeClscrStreams() {

		// Clears only the contactless change flag and leaves the global one as it is, so this
		// reader reloads once per change.
		inSt = gSetup.getInpStGlb();
		outSt = gSetup.getOutstGlb();
		gSetup.setIOstClscrChanged(false);

		if (help) {
			Setup.Log.d(TAG, "IO streams FPS re initialized");
		}
	}

	/**
	 * Runs on every public call. An inactive peripheral, a library that is not activated, a failed
	 * device verification or an unknown license type stops the call.
	 */
	private synchronized int iDoClscrVerification() {

		// Check order matters: the peripheral flag is tested first, then demo mode, and only after
		// both pass is the device reset and the license examined.
		if (!gSetup.isCL_SC()) {
			return INACTIVE_PERIPHERAL;
		} else if (!gSetup.isDemoMode()) {
			return ILLEGAL_LIBRARY;
		}

		// Sent on every verification, before the license is looked at, so each public call starts
		// with a device reset on the current streams.
		gSetup.doDeviceReset(outSt, inSt);

		if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEVICE_LIST) {

			if (gSetup.isDeviceVerified()) {
				return SUCCESS;
			} else {
				// iVerifyDevice reports success as 10, like iModeChange; any other value maps to
				// INVALID_DEVICE_ID and the call stops.
				int res = gSetup.iVerifyDevice(null, outSt, inSt);
				if (res == 10) {
					return SUCCESS;
				} else {
					return INVALID_DEVICE_ID;
				}

			}

		} else if (gSetup.getCurrLicense() == Setup.LicnseTypes.FULL_VERSION) {
			return SUCCESS;
		} else if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEMO_MODE) {
			return SUCCESS;
		} else {
			return ILLEGAL_LIBRARY;
		}
	}

	// initializes the contactless reader
	public int iInitialize() {

		// Both flags must be set; a change flagged only globally, or only for this reader, keeps
		// the current streams.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstClscrChanged()) {
			InitializeClscrStreams();
		}

		int tmp = iDoClscrVerification();
		if (tmp != SUCCESS) {
			return tmp;
		}

		if (inSt == null || outSt == null) {
			return FAILURE;
		}

		// Every public method switches to mode 7 before talking to the reader; iModeChange answers
		// 10 on success and anything else becomes INACTIVE_PERIPHERAL.
		if (gSetup.iGetCurrentMode() != 7) {
			int i = gSetup.iModeChange(7, outSt, inSt);
			if (i != 10) {
				return INACTIVE_PERIPHERAL;
			}
		}
		return iInitialize1(outSt, inSt);
	}

	private int iInitialize1(OutputStream outSt, InputStream inSt) {

		try {

			String sIni = "55550000000000FF03FDD414011700";
			byte[] cmd = HexString.hexToBuffer(sIni);

			// read(resp) in sendrecv takes at most 300 bytes in one call; anything beyond stays in
			// the stream until a later drain.
			byte[] res = new byte[300];

			if (help) {
				Setup.Log.d(TAG, "Initiaer Command:\n" + HexString.bufferToHex(cmd));
			}

			// sendrecv gives the byte count, or READ_TIME_OUT or FAILURE, which are passed
			// straight back to the caller.
			int len = sendrecv(cmd, outSt, inSt, res);
			if (len < 0) {
				Setup.Log.e(TAG, "Error Occoured ");
				return len;
			}
			// The reply counts as accepted only with at least 14 bytes and 0x15, 0x16 at offsets
			// 12 and 13; the length test runs first, so bytes never filled by the read are not
			// compared.
			if ((len < 14) || ((res[12] != 0x15) || (res[13] != 0x16))) {
				returnCode = FAILURE;
				return returnCode;
			}

			if (len <= 0) {
				return len;
			}

			if (help) {
				Setup.Log.d(TAG, "Initiator Respose is: " + len + "\n" + HexString.bufferToHex(res, 0, len));
			}
			return SUCCESS;

		} catch (Exception e) {
			e.printStackTrace();
			return SUCCESS;
		}
	}

	// get the ATQ for the card when it is arrived
	public byte[] bGetATQ() {
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstClscrChanged()) {
			InitializeClscrStreams();
		}

		int tmp = iDoClscrVerification();
		if (tmp != SUCCESS) {
			returnCode = tmp;
			return null;
		}

		// Unlike iInitialize, failures here go to returnCode and the method returns null.
		if (inSt != null && outSt != null) {

			if (gSetup.iGetCurrentMode() != 7) {
				int i = gSetup.iModeChange(7, outSt, inSt);
				if (i != 10) {
					returnCode = INACTIVE_PERIPHERAL;
					return null;
				}
			}

			return bGetATQ1(outSt, inSt);

		} else {
			returnCode = FAILURE;
		}

		return null;
	}

	private byte[] bGetATQ1(OutputStream outSt, InputStream inSt) {
		try {
			int len = -1;
			String sGet = "0000FF05FBD460010100CA00";
			byte[] cmd = HexString.hexToBuffer(sGet);

			if (help) {
				Setup.Log.d(TAG,"GetATQ&UID Command:\n" + HexString.bufferToHex(cmd));
			}

			// sendrecv2 returns the whole frame, 10 header bytes plus res[9] + 3 more, or null
			// with returnCode set to READ_TIME_OUT when the wait timed out.
			byte[] res = sendrecv2(cmd, outSt, inSt);
			if (res == null) {
				Setup.Log.e(TAG,"NULL Resp recd.....");
				// Any null other than a timeout, such as a short or unreadable frame, is reported
				// as FAILURE.
				if (returnCode == READ_TIME_OUT) {
					returnCode = READ_TIME_OUT;
					return null;
				} else {
					returnCode = FAILURE;
					return null;
				}
			}

			len = res.length;

			if (len < 0) {
				Setup.Log.e(TAG,"Error Occoured : " + len);
				return null;
			}
			if (len < 10) {
				Setup.Log.e(TAG,"Less Data received : " + len);
				returnCode = FAILURE;
				return null;
			}

			// The payload is res[9] minus 2 bytes, starting at offset 13. Example: res[9] = 7
			// gives a 20-byte frame and copies res[13..17], 5 bytes.
			int iDataReceived = 0xFF & res[9];
			if (help) {
				Setup.Log.d(TAG,"Out Data Len: " + iDataReceived);
			}
			// Values 0, 1 and 2 all become 2, which yields an empty array instead of a negative
			// array size.
			if (iDataReceived <= 2) {
				iDataReceived = 2;
			}

			byte[] bOut = new byte[iDataReceived - 2];
			System.arraycopy(res, 13, bOut, 0, iDataReceived - 2);

			if (help) {
				Setup.Log.d(TAG,"Final Out Data : " + HexString.bufferToHex(bOut));
			}

			returnCode = SUCCESS;
			return bOut;

		} catch (Exception e) {
			e.printStackTrace();
			returnCode = FAILURE;
			return null;
		}
	}

	/**
	 * Returns returnCode as left by the last call on this instance, including a READ_TIME_OUT
	 * written by the timeout task.
	 */
	public int iGetReturnCode() {
		return returnCode;
	}

	// sends an APDU to the card and returns its response
	public byte[] bSendRecvAPDU(byte[] bApdu) {

		if (gSetup.isIOstGlbChanged() && gSetup.isIOstClscrChanged()) {
			InitializeClscrStreams();
		}

		int tmp = iDoClscrVerification();
		if (tmp != SUCCESS) {
			returnCode = tmp;
			return null;
		}

		if (inSt != null && outSt != null) {

			if (gSetup.iGetCurrentMode() != 7) {
				int i = gSetup.iModeChange(7, outSt, inSt);
				if (i != 10) {
					returnCode = INACTIVE_PERIPHERAL;
					return null;
				}
			}

			return bSendRecvAPDU1(outSt, inSt, bApdu);

		} else {
			returnCode = FAILURE;
		}

		return null;
	}

	private byte[] bSendRecvAPDU1(OutputStream outSt, InputStream inSt, byte[] bApdu) {
		try {
			// A null or empty APDU is rejected before anything is sent, with PARAM_ERROR in
			// returnCode.
			if (bApdu == null || bApdu.length == 0) {
				returnCode = PARAM_ERROR;
				return null;
			}

			// Frame assembled below, in order: 00 00 FF, length, length checksum, D4 40 01, the
			// APDU, data checksum, 00.
			ByteBuffer bCmdForm = new ByteBuffer();
			ByteBuffer btmp;
			byte[] bHdr;
			String sHdr = "0000FF";

			bHdr = HexString.hexToBuffer(sHdr);
			bCmdForm.appendBytes(bHdr);

			// The length covers the three bytes D4 40 01 plus the APDU; a byte holds it only up to
			// 255, so APDUs longer than 252 bytes wrap modulo 256.
			byte bLen = (byte) (bApdu.length + 3);

			// length checksum: two's complement of the length byte
			int c = 0xff & (bApdu.length + 3);
			int d = 0xff;
			int s = d - c + 1;

			// Example: a 5-byte APDU gives length 8 and s = 255 - 8 + 1 = 248, formatted
			// "000000F8"; byte 3 of the parsed buffer is 0xF8, and 0x08 + 0xF8 = 0x100 has a zero
			// low byte.
			String sLenRev = String.format("%08X", s);
			byte[] bOut2 = HexString.hexToBuffer(sLenRev);

			byte bLenRev = bOut2[3];

			bCmdForm.appendByte(bLen);
			bCmdForm.appendByte(bLenRev);

			String sBtn;
			byte[] bBtn;
			sBtn = "D44001";
			bBtn = HexString.hexToBuffer(sBtn);
			bCmdForm.appendBytes(bBtn);
			bCmdForm.appendBytes(bApdu);

			// btmp holds only the command bytes and the APDU, the part the data checksum covers;
			// header and length bytes are left out.
			btmp = new ByteBuffer();
			btmp.appendBytes(bBtn);
			btmp.appendBytes(bApdu);

			byte[] bCalcDcsArr = btmp.getBuffer();

			byte bDcs = bCalcDCS(bCalcDcsArr);
			bCmdForm.appendByte(bDcs);

			// A zero byte ends the frame, as it does in the fixed command strings.
			bCmdForm.appendByte((byte) 0x00);

			byte[] bCmd = bCmdForm.getBuffer();
			if (help) {
				Setup.Log.d(TAG, "APDU Command : " + HexString.bufferToHex(bCmd));
			}
			byte[] res1;

			int len = -1;
			// sendrecv2 does not drain the input before writing, so any bytes already waiting are
			// read as the start of this reply.
			res1 = sendrecv2(bCmd, outSt, inSt);

			if (res1 == null) {
				Setup.Log.e(TAG, "NULL Resp recd.....");
				if (returnCode == READ_TIME_OUT) {
					returnCode = READ_TIME_OUT;
					return null;
				} else {
					returnCode = FAILURE;
					return null;
				}
			}

			len = res1.length;

			Setup.Log.e(TAG, "Data received len....." + len);

			if (len < 0) {
				Setup.Log.e(TAG, "Error Occoured  " + len);
				return null;
			}
			if (len < 10) {
				Setup.Log.e(TAG,"Less Data Received Len : "+ len);
				returnCode = FAILURE;
				return null;
			}

			// The data is res1[9] minus 1 bytes from offset 12, one byte earlier and one longer
			// than in bGetATQ1. Example: res1[9] = 5 gives an 18-byte frame and copies
			// res1[12..15].
			int iDataReceived = 0xFF & res1[9];

			if (help) {
				Setup.Log.d(TAG,"Out Data Len: " + iDataReceived);
			}
			// A value of 2 or less leaves a single byte, res1[12].
			if (iDataReceived <= 2) {
				iDataReceived = 2;
			}

			byte[] bOut = new byte[iDataReceived - 1];
			System.arraycopy(res1, 12, bOut, 0, iDataReceived - 1);

			if (help) {
				Setup.Log.d(TAG,"Final Out Data : " + HexString.bufferToHex(bOut));
			}
			returnCode = SUCCESS;
			return bOut;

		} catch (Exception e) {
			Setup.Log.e(TAG,"Exception in SendRecvAPDU " + e);
			e.printStackTrace();
			returnCode = FAILURE;
			return null;
		}

	}

	// sends the power-down command to the reader
	public int iPowerdown() {

		// Like iInitialize, this returns its status directly instead of through returnCode.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstClscrChanged()) {
			InitializeClscrStreams();
		}

		int tmp = iDoClscrVerification();
		if (tmp != SUCCESS) {
			return tmp;
		}

		if (inSt != null && outSt != null) {

			if (gSetup.iGetCurrentMode() != 7) {
				int i = gSetup.iModeChange(7, outSt, inSt);
				if (i != 10) {
					return INACTIVE_PERIPHERAL;
				}
			}

			return iPowerdown1(outSt, inSt);

		} else {
			return FAILURE;
		}

	}

	private int iPowerdown1(OutputStream outSt, InputStream inSt) {
		try {
			String sPowrdwn = "0000FF04FCD41610000600";
			byte[] cmd = HexString.hexToBuffer(sPowrdwn);
			if (help) {
				Setup.Log.d(TAG, "Powerdown Command:\n" + HexString.bufferToHex(cmd));
			}
			int len = -1;
			byte[] res = sendrecv2(cmd, outSt, inSt);

			if (res == null) {
				Setup.Log.e(TAG,"NULL Resp recd.....");
				if(returnCode==READ_TIME_OUT){
					returnCode=READ_TIME_OUT;
					return READ_TIME_OUT;
				}else{
					returnCode=FAILURE;
					return FAILURE;
				}
			}

			len = res.length;

			// Any non-null reply counts as success; its content is not checked.
			if (len <= 0) {
				return FAILURE;
			}

			if (help) {
				Setup.Log.d(TAG,"Powerdown Respose is: "+ res.length+"\n"+HexString.bufferToHex(res, 0, len));
			}
			return SUCCESS;

		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}
	}

	/**
	 * Sums the bytes as unsigned values 0..255 into an int, so the result can exceed 255; bCalcDCS
	 * keeps only its low byte. The local help, fixed at false, keeps the per-byte logging off
	 * whatever Setup.help says.
	 */
	private int addArray(byte[] bArray) {
		int k = 0;
		boolean help=false;
		if (help) {
			if (help) {
				Setup.Log.d(TAG,"addArray");
			}
		}
		for (int i = 0; i < bArray.length; i++) {
			if (help) {
				if (help) {
					Setup.Log.d(TAG," "+ i	+ ">> bArray i "
									+ "Dec: " + bArray[i] + ", Hex: "
									+ HexString.bufferToHex(new byte[] { bArray[i] }));
				}
			}

			int tmp = 0xFF & bArray[i];
			String s = String.format("%08X", tmp);
			if (help) {
				if (help) {
					Setup.Log.d(TAG,"  >> tmp val  Dec: "+ tmp+ ", Hex: "+ s);
				}
			}
			k = k + tmp;

			String stmp = String.format("%08X", k);
			if (help) {
				if (help) {
					Setup.Log.d(TAG,"  >> k value  Dec: "+ k+ ", Hex: "+ stmp);
				}
			}
			if (help) {
				if (help) {
					Setup.Log.d(TAG,"-----" + i + "-----");
				}
			}
		}

		return k;
	}

	// data checksum: two's complement of the low byte of the byte sum
	private byte bCalcDCS(byte[] bArray) {
		byte b = 0;
		int x = 0;
		x = addArray(bArray);

		// Example: D4 40 01 00 A4 sums to 0x1B9, low byte 0xB9 = 185, and 255 - 185 + 1 = 71 =
		// 0x47, so 0xB9 + 0x47 = 0x100. A low byte of 0 gives 256, whose last formatted byte is
		// 0x00.
		String s = String.format("%08X", x);
		byte[] bOut = HexString.hexToBuffer(s);
		b = bOut[bOut.length - 1];

		int c = 0xff & b;
		int d = 0xff;
		int sub = d - c + 1;
		String s1 = String.format("%08X", sub);

		byte[] bOut1 = HexString.hexToBuffer(s1);
		byte b2 = bOut1[bOut1.length - 1];

		return b2;
	}

	/**
	 * Length of the junk-drain window in milliseconds, after which the timer task ends the drain
	 * thread.
	 */
	private long junktimeOut = 300;
	/**
	 * Shared by the drain thread, its timer task and vFlushJunkData: false while draining, raised
	 * by the timer task, by cancelJunkTimer or by the thread's catch.
	 */
	private volatile boolean toWaitForJunkAvailability = false;

	/**
	 * Drains the input: polls available() every 50 ms, reads and discards whatever is there, and
	 * repeats until the flag is raised.
	 */
	private class AvailabilityJunkThread extends Thread {

		public void run() {
			try {
				Setup.Log.e(TAG, "Checking the JUNK availability.......!");

				int avi = 0;

				while (true) {
					avi = 0;
					do {
						if (help) {
							Setup.Log.i(TAG, "Check availability : " + avi);
						}
						// Locks inSt as the reply loops do, so the drain and a reply read do not
						// interleave on the stream.
						synchronized (inSt) {
							avi = inSt.available();
						}
						SystemClock.sleep(50);
					} while ((avi == 0) && (!toWaitForJunkAvailability));

					SystemClock.sleep(25);

					if (toWaitForJunkAvailability) {
						break;
					}

					int readnow = 0;
					if (avi > 0 && !toWaitForJunkAvailability) {
						byte[] junkData = new byte[avi];
						// read may return fewer than avi bytes; the rest are picked up on the next
						// pass.
						readnow = inSt.read(junkData);
						if (help) {
							Setup.Log.i(TAG, "Something Junk is Available.......: " + avi + ", and read: "+ readnow);
						}
					}
					SystemClock.sleep(50);
				}

			} catch (Exception e) {

				Setup.Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				// Raising the flag here also releases the wait in vFlushJunkData if the thread
				// dies before the timer fires.
				toWaitForJunkAvailability = true;
				e.printStackTrace();

			}

			super.run();
		}
	}

	private TimerTask timeOutJunkTask() {
		TimerTask timer = new TimerTask() {

			public void run() {
				if (help) {
					Setup.Log.d(TAG, "Timer Task to interrupt thread.........");
				}
				// The field is cleared after the interrupt so cancelJunkTimer skips a second one.
				// SystemClock.sleep does not throw on interrupt, so the drain loop usually ends by
				// seeing the flag set below.
				checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
				checkJunkDataIsAvailabe.interrupt();
				checkJunkDataIsAvailabe = null;
				toWaitForJunkAvailability = true;

			}
		};
		return timer;
	}

	private AvailabilityJunkThread checkJunkDataIsAvailabe;

	private void startJunkTimer() {
		try {
			if (help) {
				Setup.Log.i(TAG, "Start Junk Timer.........");
			}
			// A fresh thread and a fresh Timer per drain; the timer stops the drain after
			// junktimeOut ms.
			checkJunkDataIsAvailabe = new AvailabilityJunkThread();
			checkJunkDataIsAvailabe.start();

			junktimer = new Timer();

			junktask = timeOutJunkTask();
			junktimer.schedule(junktask, junktimeOut);
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	private void cancelJunkTimer() {
		try {
			if (help) {
				Setup.Log.i(TAG, "Cancel Junk Timer.........");
			}
			// The field is already null when the timer task ran first.
			if (checkJunkDataIsAvailabe != null) {
				checkJunkDataIsAvailabe.interrupt();
			}
			checkJunkDataIsAvailabe = null;

			junktimer.cancel();
			junktask = null;
			junktimer = null;
			checkJunkDataIsAvailabe = null;
			toWaitForJunkAvailability = true;
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	private void vFlushJunkData() {

		try {

			if (help) {
				Setup.Log.i(TAG, "FlushJunkData");
			}

			if (help) {
				Setup.Log.i(TAG, "FlushJunkData");
			}
			// Sequence: clear the flag, start the drain thread and its 300 ms timer, wait in 50 ms
			// steps until the flag is raised, tear down, then pause 300 ms more, so one drain
			// takes about 600 ms before the command is written.
			toWaitForJunkAvailability = false;
			startJunkTimer();
			do {
				Setup.Log.e(TAG, "Waiting for Junk......!");
				SystemClock.sleep(50);
			} while (!toWaitForJunkAvailability);
			cancelJunkTimer();

			cancelJunkTimer();

			if (help) {
				Setup.Log.i(TAG, "Just a sleep......!");
			}
			SystemClock.sleep(300);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by iInitialize1. Unlike sendrecv2 it drains stale input first and returns the byte
	 * count of one read into resp; with a null stream it returns 0 without any I/O.
	 */
	private int sendrecv(byte[] data, OutputStream outSt, InputStream inSt, byte[] resp) {
		int len = 0;

		toWaitClscrStopRecv = false;
		returnCode = SUCCESS;

		if (inSt == null || outSt == null) {
			return len;
		}
		try {
			vFlushJunkData();

			outSt.flush();
			outSt.write(data);
			// The 100 ms pause comes before the 10 s timer starts, so the timeout counts from
			// after the pause.
			SystemClock.sleep(100);

			startTimer();

			if (help) {
				Setup.Log.d(TAG, "Sent Data:" + HexString.bufferToHex(data));
			}

			// The wait spins on available() without sleeping. It ends when data arrives or the
			// timer thread sets toWaitClscrStopRecv.
			synchronized (inSt) {
				do {
					if (toWaitClscrStopRecv) {
						Setup.Log.e(TAG, "Timeout Occourred");
						cancelTimer();
						returnCode = READ_TIME_OUT;
						return READ_TIME_OUT;
					}
				} while (inSt.available() <= 0);

				cancelTimer();

				// Waits 100 ms after the first byte so the single read below takes in what arrived
				// meanwhile; bytes arriving later are not read here.
				SystemClock.sleep(100);
				len = inSt.read(resp);
				if (help) {
					if (len > 0) {
						Setup.Log.e(TAG, ">>>>>Resp: " + HexString.bufferToHex(resp, 0, len));
					}
				}
			}

			return len;
		} catch (Exception e) {
			Setup.Log.e(TAG, "Send Exception generated");
			cancelTimer();
			returnCode = FAILURE;
			return FAILURE;
		}
	}

	/**
	 * Same exchange as sendrecv, without the junk drain before writing.
	 */
	private int sendrecv1(byte[] data, OutputStream outSt, InputStream inSt, byte[] resp) {
		int len = 0;
		toWaitClscrStopRecv = false;
		returnCode = SUCCESS;

		if (inSt == null || outSt == null) {
			return len;
		}
		try {

			outSt.flush();
			outSt.write(data);
			if (help) {
				Setup.Log.d(TAG, "Sent 2 Data:" + HexString.bufferToHex(data));
			}
			SystemClock.sleep(100);

			startTimer();

			synchronized (inSt) {

				do {
					if (toWaitClscrStopRecv) {
						Setup.Log.e(TAG, "Timeout 2 Occourred");
						cancelTimer();
						returnCode = READ_TIME_OUT;
						return READ_TIME_OUT;
					}
				} while (inSt.available() <= 0);

				cancelTimer();

				SystemClock.sleep(100);

				len = inSt.read(resp);

				if (help) {
					if (len > 0) {
						Setup.Log.e(TAG, ">>>>> 2 Resp: " + HexString.bufferToHex(resp, 0, len));
					}
				}
			}
			return len;
		} catch (Exception e) {
			Setup.Log.e(TAG, "Send 2 Exception generated");
			cancelTimer();
			returnCode = FAILURE;
			return FAILURE;
		}
	}

	/**
	 * Writes without draining or pausing, waits up to 10 s for the first byte, then reads a frame
	 * sized by its own header. Returns null for null streams, a timeout (READ_TIME_OUT), a short
	 * frame or an exception (FAILURE).
	 */
	private byte[] sendrecv2(byte[] data, OutputStream outSt, InputStream inSt) {

		if (help) {
			Setup.Log.d(TAG, "sendrecv2");
		}
		byte[] resp = new byte[0];

		int len = 0;
		toWaitClscrStopRecv = false;
		returnCode = SUCCESS;

		if (inSt == null || outSt == null) {
			return null;
		}
		try {

			outSt.flush();
			outSt.write(data);
			if (help) {
				Setup.Log.d(TAG, "Sent 3 Data:" + HexString.bufferToHex(data));
			}

			startTimer();

			synchronized (inSt) {

				do {
					if (toWaitClscrStopRecv) {
						Setup.Log.e(TAG, "Timeout 3 Occourred");
						cancelTimer();
						returnCode = READ_TIME_OUT;
						return null;
					}
				} while (inSt.available() <= 0);

				// The first-byte timer is cancelled here; each iReadNoofBytes call below starts
				// its own 10 s timer.
				cancelTimer();

				// header of 10 bytes, the last one gives the length of the rest
				ByteBuffer buf = new ByteBuffer();
				byte[] bIni = iReadNoofBytes(10,inSt);
				if (bIni == null || bIni.length != 10) {
					Setup.Log.e(TAG,
							"Data 3 Reception Error");
					resp = new byte[0];
					return null;
				}

				// Example: bIni[9] = 0x05 makes x + 3 = 8 further bytes to read, for an 18-byte
				// frame.
				int x = 0xFF & bIni[9];
				Setup.Log.e(TAG,
						"Reading 3 Rest data Len : " + x + ", +3:" + (x + 3));

				x = x + 3;

				byte[] bNxt = iReadNoofBytes(x,inSt);

				// iReadNoofBytes gives null unless it got every byte, so a non-null bNxt holds
				// exactly x bytes.
				if (bNxt == null || bNxt.length == 0) {
					Setup.Log.e(TAG,
							"Data 3 Reception Error");
					resp = new byte[0];
					return null;
				}
				buf.appendBytes(bIni);
				buf.appendBytes(bNxt);

				resp = buf.getBuffer();

				Setup.Log.e(TAG,
						"Total Data 3 : " + HexString.bufferToHex(resp));

				len = resp.length;
				return resp;
			}
		} catch (Exception e) {
			Setup.Log.e(TAG, "Send Exception generated");
			cancelTimer();
			returnCode = FAILURE;
			return null;
		}
	}

	/**
	 * Reads exactly iNoofBytes bytes, each only once available() reports it. A stream exception or
	 * 10 s without the rest of the reply (the timer sets toWaitClscrStopRecv and READ_TIME_OUT) ends
	 * the read, and fewer bytes than asked give null. Locking inSt again inside sendrecv2 does not
	 * block, since Java monitors are reentrant.
	 */
	private byte[] iReadNoofBytes(int iNoofBytes, InputStream inSt) {
		if (help) {
			Setup.Log.d(TAG,
					"<<<<<<<<<<  iReadNoofBytes : " + iNoofBytes);
		}
		ByteBuffer buffer = new ByteBuffer();
		byte rd;

		int count = 0;

		synchronized (inSt) {
			startTimer();
			// Spins without sleeping while nothing is available; continue goes straight back to
			// this test, which also checks the timeout flag.
			while (count < iNoofBytes && !toWaitClscrStopRecv) {
				try {
					if (inSt.available() <= 0) {
						continue;
					}
					rd = (byte) inSt.read();
					buffer.appendByte(rd);
					count++;
				} catch (Exception e) {
					if (help) {
						Setup.Log.d(TAG,
								"Exception is " + e);
					}
					break;
				}
			}
			cancelTimer();
		}

		byte[] res = buffer.getBuffer();

		if (res.length == 0 || res.length < iNoofBytes) {
			return null;
		}

		if (help) {
			Setup.Log.d(TAG,
					">>>>>>>>>>  Response  <" + iNoofBytes + "> "
							+ HexString.bufferToHex(res));
		}

		if (help) {
			Setup.Log.d(TAG,
					"Response: " + HexString.bufferToHex(res));
		}

		return res;
	}

}
