/*
 * Drives a magnetic stripe reader over a pair of device streams shared through Setup.
 * vReadMagCardData checks the licence and peripheral state, switches the device to mode 1, waits
 * for a swipe and stores up to three decoded track strings. The sGetTrack*Data getters and
 * iGetReturnCode later read that stored state. A read first drains stale input, then a helper
 * thread polls available() while a Timer enforces the caller's timeout. Each track frame is
 * skipped to a start byte, collected up to an end byte, checked with an XOR LRC and decoded by a
 * per-byte bit rotation. Threads communicate through volatile flags, the static blBreak and
 * returnCode, all of which are fields rather than per-call locals.
 */
package com.telrino.sdk;

import android.os.SystemClock;

import com.telrino.sdk.Setup.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single interface to the magnetic stripe reader. Call vReadMagCardData() to
 * read a card swipe, then use sGetTrack1Data(), sGetTrack2Data() and
 * sGetTrack3Data() to access the track data and iGetReturnCode() for the
 * status of the operation.
 * 
 * */
public class MagCard {

	/**
	 * Supplies the licence, mode and verification state, and the replacement streams that
	 * InitializeMagStreams picks up when Setup's change flags are set.
	 */
	Setup gSetup;
	private OutputStream outSt;
	private InputStream inSt;

	/**
	 * Swipe wait in milliseconds, used by startTimer. The default 1 * 3600 * 1000 = 3,600,000 ms
	 * (one hour) is replaced by the caller's value on each vReadMagCardData1.
	 */
	private long timeOut = 1 * 3600 * 1000;

	/**
	 * Set by the timeout task to end the wait loops with MAG_TIME_OUT, and cleared at the start of
	 * each receive.
	 */
	private volatile boolean toWaitMagStopRecv = false;
	/**
	 * Set by AvailabilityThread or cancelTimer once input is pending, which releases the polling
	 * loop in the receive methods.
	 */
	private volatile boolean toWaitForMagAvailability = false;

	private int msgIndex = 0;

	/**
	 * Status of the last operation. It is written by the read path, the getters, the timer task
	 * and the helper threads, and reported by iGetReturnCode.
	 */
	private int returnCode = 0;

	/**
	 * Copied from Setup.help when the class is initialised, so later changes to Setup.help are not
	 * seen here. It gates the debug logging.
	 */
	private static volatile boolean help = Setup.help;
	private static String TAG = "Prowess SDK 1.0" + MagCard.class.getSimpleName();

	/** Bad mag card swipe. */
	public static final int MAG_TRACK1_READERROR = -7;
	/** Bad mag card swipe. */
	public static final int MAG_TRACK2_READERROR = -8;
	/** Bad mag card swipe. */
	public static final int MAG_TRACK3_READERROR = -9;
	/** No response for read mag card data command. */
	public static final int MAG_TIME_OUT = -6;
	/** Bad data from peripheral */
	public static final int MAG_LRC_ERROR = -4;
	/** No data found from peripherals. */
	public static final int MAG_NO_DATA = -5;
	/** Demo package can't use the Peripheral operation. */
	public static final int MAG_ILLEGAL_LIBRARY = -50;
	/** Operation not available without full mode. */
	public static final int MAG_DEMO_VERSION = -51;
	/** Can't interact with inactive (non configured) peripherals. */
	public static final int MAG_INACTIVE_PERIPHERAL = -52;
	/** Can't interact with unauthorized device ID. */
	public static final int MAG_INVALID_DEVICE_ID = -53;
	/** The constant for fail the operation. */
	public static final int MAG_FAIL = -1;
	/** The constant for success the operation. */
	public static final int MAG_SUCCESS = 0;
	/** Parameter sent is incorrect. */
	public static final int MAG_PARAM_ERROR = -3;

	/**
	 * Decoded tracks from the last read. They are cleared before each read, so an empty string
	 * means that track was not received or failed its LRC.
	 */
	private String CardTrack1Data = "";
	private String CardTrack2Data = "";
	private String CardTrack3Data = "";
	/**
	 * Last message built by vProcessData or vProcessNewData. It is kept between calls, so a buffer
	 * whose first byte matches no marker returns the previous message.
	 */
	private String msg = "";
	/**
	 * Static, so one swipe timer is shared by every MagCard instance; startTimer replaces it and
	 * cancelTimer clears it.
	 */
	private static Timer timer;
	private TimerTask task;

	/**
	 * This is the constructor which takes the parameters needed for mag
	 * operations
	 * 
	 * @param setup
	 *            object of SetUp class
	 * @param ostOutSt
	 *            reference to Setup.getOutstGlb()
	 * @param ostInSt
	 *            reference to Setup.getInpStGlb()
	 * 
	 * @throws Exception
	 *             when one or more the arguments are null
	 * 
	 * 
	 */
	public MagCard(Setup setup, OutputStream ostOutSt,
			InputStream ostInSt) throws Exception {
		// All three arguments are required; any null one rejects construction here instead of
		// failing on first use.
		if (setup != null && ostOutSt != null && ostInSt != null) {
			inSt = ostInSt;
			outSt = ostOutSt;
			gSetup = setup;

		} else {
			throw new Exception("Null Parameters");
		}
	}

	private void InitializeMagStreams() {
		// Takes the current global streams and clears the mag-card change flag, so the two-flag
		// check in the public methods stops reinitialising until Setup sets it again.
		inSt = gSetup.getInpStGlb();
		outSt = gSetup.getOutstGlb();
		gSetup.setIOstMagCrdChanged(false);
		if (help)
			Log.d(TAG, "IO streams MagCard re initialized");

	}

	/**
	 * This does validation/verification of the application using license type &
	 * deviceId
	 * 
	 */
	private synchronized int iDoMagVerification() {
		// Checks run in a fixed order: peripheral enabled, the demo-mode flag, a device reset,
		// then the licence type. The first failing check decides the code.
		if (!gSetup.isPRI_MAG()) {
			return MAG_INACTIVE_PERIPHERAL;
		}
		if (!gSetup.isDemoMode()) {
			return MAG_ILLEGAL_LIBRARY;
		}

		// Runs on every verification, so each getter and each iGetReturnCode call also resets the
		// device through Setup.
		gSetup.doDeviceReset(outSt, inSt);

		// For a device-list licence, a device already marked verified passes at once. Otherwise
		// iVerifyDevice is asked, and only a result of 10 counts as success.
		if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEVICE_LIST ) {
			if(gSetup.isDeviceVerified()){
			return MAG_SUCCESS;}
			else{
				int res = gSetup.iVerifyDevice(null, outSt, inSt);
				if(res == 10){
					return MAG_SUCCESS;
				}else{
					return	MAG_INVALID_DEVICE_ID;
				}
			}
		}else if(gSetup.getCurrLicense() == Setup.LicnseTypes.FULL_VERSION) {
				return MAG_SUCCESS;

		} else if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEMO_MODE) {
			return MAG_SUCCESS;
		} else {
			return MAG_ILLEGAL_LIBRARY;
		}
	}
	
	/**
	 * This method reads magnetic stripe card data. The status is available
	 * through iGetReturnCode() afterwards.
	 * 
	 * @param lTimeout
	 *            time in milliseconds to wait for the magnetic stripe card
	 *            swipe; must be at least 1
	 * 
	 */
	public void vReadMagCardData(long lTimeout) {
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstMagCrdChanged()) {
			InitializeMagStreams();
		}
		// Each failed check stores its code and returns before any swipe wait. For example,
		// lTimeout 0 after a passing verification stores MAG_PARAM_ERROR.
		if (inSt == null || outSt == null) {
			this.returnCode = MAG_FAIL;
			return;
		}

		int tmp = iDoMagVerification();

		if (tmp != MAG_SUCCESS) {
			this.returnCode = tmp;
			return;
		}

		if (lTimeout < 1) {
			this.returnCode = MAG_PARAM_ERROR;
			return;
		}

		

		// The reader works in device mode 1. A mode change returning anything but 10 is reported
		// as MAG_INACTIVE_PERIPHERAL.
		if (gSetup.iGetCurrentMode() != 1) {
			int i = gSetup.iModeChange(1, outSt, inSt);
			if (i != 10) {
				this.returnCode = MAG_INACTIVE_PERIPHERAL;
				return;
			}
		}
		vReadMagCardData1(inSt, lTimeout);
	}

	private void vReadMagCardData1(InputStream ipInSt, long timeout) {
		// Clears earlier tracks first, so a failed read never leaves the previous swipe's data for
		// the getters.
		CardTrack1Data = "";
		CardTrack2Data = "";
		CardTrack3Data = "";
		this.timeOut = timeout;
		// iReceiveMagneticStripData returns 0, MAG_TIME_OUT, MAG_NO_DATA or -1 (MAG_FAIL), and
		// that value replaces any per-track status set by vProcessNewData. A track with an LRC
		// mismatch therefore shows up later only as an empty track in the getter.
		this.returnCode = iReceiveMagneticStripData(ipInSt);
	}


	/**
	 * Returns the Track 1 Data from the swiped card. NULL will be returned if
	 * the data is not available or an error occurred
	 * 
	 * @return the Track 1 Data, or null if no Track 1 data was read
	 * 
	 */
	public String sGetTrack1Data() {
		// Track getters do not read the device. After a full-mode check and the same gating as a
		// read, they return what the last vReadMagCardData stored.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstMagCrdChanged()) {
			InitializeMagStreams();
		}
		if (!gSetup.isFullMode()) {
			this.returnCode = MAG_DEMO_VERSION;
			return null;
		}
		int tmp = iDoMagVerification();

		if (tmp != MAG_SUCCESS) {
			this.returnCode = tmp;
			return null;
		}
		if (inSt == null || outSt == null) {
			this.returnCode = MAG_FAIL;
			return null;
		}

		if (gSetup.iGetCurrentMode() != 1) {
			int i = gSetup.iModeChange(1, outSt, inSt);
			if (i != 10) {
				this.returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		// An empty track 1 string stores MAG_TRACK1_READERROR and returns null.
		if (null == CardTrack1Data || CardTrack1Data.length() == 0) {
			this.returnCode = MAG_TRACK1_READERROR;
			return null;
		}

		return CardTrack1Data;
	}

	/**
	 * Returns the Track 2 Data from the swiped card. NULL will be returned if
	 * the data is not available or an error occurred
	 * 
	 * @return the Track 2 Data, or null if no Track 2 data was read
	 * 
	 */
	public String sGetTrack2Data() {
		// Same gating as sGetTrack1Data; only the stored field and the MAG_TRACK2_READERROR code
		// differ.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstMagCrdChanged()) {
			InitializeMagStreams();
		}
		if (!gSetup.isFullMode()) {
			this.returnCode = MAG_DEMO_VERSION;
			return null;
		}
		int tmp = iDoMagVerification();

		if (tmp != MAG_SUCCESS) {
			this.returnCode = tmp;
			return null;
		}
		if (inSt == null || outSt == null) {
			this.returnCode = MAG_FAIL;
			return null;
		}

		if (gSetup.iGetCurrentMode() != 1) {
			int i = gSetup.iModeChange(1, outSt, inSt);
			if (i != 10) {
				this.returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		if (null == CardTrack2Data || CardTrack2Data.length() == 0) {
			this.returnCode = MAG_TRACK2_READERROR;
			return null;
		}

		return CardTrack2Data;
	}

	/**
	 * Returns the Track 3 Data from the swiped card. NULL will be returned if
	 * the data is not available or an error occurred
	 * 
	 * @return the Track 3 Data, or null if no Track 3 data was read
	 * 
	 */
	public String sGetTrack3Data() {
		// Same gating as sGetTrack1Data, returning the stored track 3 string or null with
		// MAG_TRACK3_READERROR.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstMagCrdChanged()) {
			InitializeMagStreams();
		}
		if (!gSetup.isFullMode()) {
			this.returnCode = MAG_DEMO_VERSION;
			return null;
		}

		int tmp = iDoMagVerification();

		if (tmp != MAG_SUCCESS) {
			this.returnCode = tmp;
			return null;
		}
		if (inSt == null || outSt == null) {
			this.returnCode = MAG_FAIL;
			return null;
		}
		if (gSetup.iGetCurrentMode() != 1) {
			int i = gSetup.iModeChange(1, outSt, inSt);
			if (i != 10) {
				this.returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		if (null == CardTrack3Data || CardTrack3Data.length() == 0) {
			this.returnCode = MAG_TRACK3_READERROR;
			return null;
		}

		return CardTrack3Data;
	}

	/**
	 * This returns the status code of earlier operation on the mag card reader
	 * 
	 * 
	 * @return returns a constant values
	 * 
	 */
	public int iGetReturnCode() {
		// The stored code is returned only when verification and the mode check pass. Otherwise
		// their failure code is stored and returned instead of the last read's result.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstMagCrdChanged()) {
			InitializeMagStreams();
		}
		int tmp = iDoMagVerification();

		if (tmp != MAG_SUCCESS) {
			this.returnCode = tmp;
			return tmp;
		}

		if (gSetup.iGetCurrentMode() != 1) {
			int i = gSetup.iModeChange(1, outSt, inSt);
			if (i != 10) {
				this.returnCode = MAG_INACTIVE_PERIPHERAL;
				return MAG_INACTIVE_PERIPHERAL;
			}
		}
		return returnCode;
	}
	
	/**
	 * Static stop flag for AvailabilityThread, shared by every instance. startTimer clears it and
	 * cancelTimer sets it.
	 */
	private static boolean blBreak = false;
	private AvailabilityThread checkDataIsAvailabe;

	private TimerTask timeOutTask() {
		TimerTask obj = new TimerTask() {

			@Override
			public void run() {
				// Runs once timeOut milliseconds pass without cancelTimer. It interrupts and drops
				// the polling thread, then sets toWaitMagStopRecv so the receive loop returns
				// MAG_TIME_OUT on its next pass.
				if (help) {
					Log.d(TAG, "Timer Task to interrupt thread.........");
				}
				checkDataIsAvailabe
						.setUncaughtExceptionHandler(null);
				checkDataIsAvailabe.interrupt();
				checkDataIsAvailabe = null;
				toWaitMagStopRecv = true;
				returnCode = MAG_TIME_OUT;
			}
		};
		return obj;
	}

	private void startTimer() {
		try {
			// blBreak is cleared before the thread starts so its poll loop does not stop at once.
			// The timer is scheduled afterwards, so the timeout counts from the start of polling.
			blBreak = false;
			if (help) {
				Log.d(TAG, "Start Timer......... blBreak : " + blBreak);
			}
			checkDataIsAvailabe = new AvailabilityThread();
			checkDataIsAvailabe.start();
			timer = new Timer();
			task = timeOutTask();
			timer.schedule(task, timeOut);
		} catch (Exception e) {
			// Keeps MAG_TIME_OUT if the timeout task already stored it.
			if (returnCode != MAG_TIME_OUT) {
				returnCode = MAG_FAIL;
			}
		}
	}

	private void cancelTimer() {
		try {
			// Setting blBreak first stops the poll loop even if a later step throws.
			blBreak = true;
			if (help) {
				Log.d(TAG, "Cancel Timer......... blBreak : " + blBreak);
			}
			timer.cancel();
			task = null;
			timer = null;
			// After a timeout, the timer task has already set checkDataIsAvailabe to null, so this
			// call throws into the catch below. Its guard keeps MAG_TIME_OUT instead of MAG_FAIL.
			if (checkDataIsAvailabe.isAlive()) {
				Log.e(TAG, "checkDataIsAvailabe.isAlive().........");
				checkDataIsAvailabe.interrupt();
				Log.e(TAG, "checkDataIsAvailabe.isAlive() Interrupted.........");

			} else {
				Log.e(TAG, "checkDataIsAvailabe.isNOTAlive().........");
			}
			checkDataIsAvailabe = null;
			toWaitForMagAvailability = true;
		} catch (Exception e) {
			if (returnCode != MAG_TIME_OUT) {
				returnCode = MAG_FAIL;
			}
		}
	}

	/*
	 * 
	 * Reads and decodes the card tracks one after another
	 * 
	 * @param InputStream inSt
	 */

	private void MagneticStripCardTest(InputStream ipInSt) {
		// Reads the tracks one after another with receiveMagneticStripData and vProcessData. A
		// track is read only if the previous one did not report an LRC error.
		int lrcRecv = 0;
		String response;
		try {
			CardTrack1Data = "";
			CardTrack2Data = "";
			CardTrack3Data = "";
			lrcRecv = 0;

			StringBuffer readBuffer = new StringBuffer();
			// Drains stale bytes before waiting, so leftovers from an earlier swipe are not taken
			// as a frame.
			vFlushJunkData();

			lrcRecv = receiveMagneticStripData(readBuffer, ipInSt);
			String responseTrack2 = "";
			// -1 means a timeout, an exception, or a first byte that is not a track byte, so no
			// LRC was read.
			if (lrcRecv != -1) {
				response = vProcessData(readBuffer, lrcRecv);
				if (response == null) {
					this.returnCode = MAG_TRACK1_READERROR;
				}

				if (response != null) {
					this.returnCode = MAG_SUCCESS;
				}

				responseTrack2 = "";
				// vProcessData returns exactly "LRC ERROR " on a mismatch; that stops further
				// tracks and stores MAG_LRC_ERROR.
				if (!response.equals("LRC ERROR ")) {
					StringBuffer readBufferTrack2 = new StringBuffer();
					lrcRecv = receiveMagneticStripData(readBufferTrack2, ipInSt);
					responseTrack2 = vProcessData(readBufferTrack2, lrcRecv);
					if (responseTrack2 == null) {
						this.returnCode = MAG_TRACK2_READERROR;
					}

					if (!responseTrack2.equals("LRC ERROR ")) {

						StringBuffer readBufferTrack3 = new StringBuffer();
						lrcRecv = receiveMagneticStripData(readBufferTrack3, ipInSt);
						// An empty track 3 buffer or a missing LRC marks MAG_TRACK3_READERROR, but
						// the buffer is still passed to vProcessData.
						if (lrcRecv == -1 || 0 == readBufferTrack3.length()) {
							this.returnCode = MAG_TRACK3_READERROR;
						}
						responseTrack2 = vProcessData(readBufferTrack3, lrcRecv);
						if (responseTrack2 == null) {
							this.returnCode = MAG_TRACK3_READERROR;
						}
					} else {
						this.returnCode = MAG_LRC_ERROR;
					}
				} else {
					this.returnCode = MAG_LRC_ERROR;
				}
			} else {

				if (help)
					Log.d(TAG, ">>> ReturnCode: " + returnCode);

				// A 0xD2 first byte is the swipe-error frame: the code waits, reads up to ten
				// leftover bytes to clear them and reports MAG_NO_DATA. After a timeout the buffer
				// is empty, so charAt throws into the catch, which keeps MAG_TIME_OUT.
				if (readBuffer.charAt(0) == 0xD2) {
					this.returnCode = MAG_NO_DATA;
					byte[] bytebuff = new byte[10];
					SystemClock.sleep(200);
					ipInSt.read(bytebuff);
					SystemClock.sleep(200);
					if (help)
						Log.d(TAG, "The leftover junk data is : " + HexString.bufferToHex(bytebuff));
				}
			}
			SystemClock.sleep(1000);
		} catch (Exception e) {
			if (help)
				Log.d(TAG, "Exception occoured...." + e);
			// Keeps a timeout code stored by the timer task rather than replacing it with
			// MAG_FAIL.
			if (returnCode != MAG_TIME_OUT) {
				returnCode = MAG_FAIL;
			}
		}

	}

	/**
	 * Polls inSt.available() every 50 ms until a byte is pending or blBreak is set, then sets
	 * toWaitForMagAvailability. It only peeks and never consumes input, leaving the frame for the
	 * receive method.
	 */
	class AvailabilityThread extends Thread {

		@Override
		public void run() {
			try {
				Log.e(TAG, "Checking the availability.......!");
				int avi = 0;
				do {
					synchronized (inSt) {
						avi = inSt.available();
					}
					SystemClock.sleep(50);
				} while (avi == 0 && !blBreak);

				if (blBreak && help)
					Log.d(TAG, "Closing..due..to..blBreak : " + blBreak);
				toWaitForMagAvailability = true;

				if (help)
					Log.d(TAG, "Something is Available.......: " + avi);
			} catch (Exception e) {
				// An exception while polling is handled as a timeout: both wait flags are set and
				// MAG_TIME_OUT is stored.
				Log.e(TAG,
						"AvailabilityThread SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				toWaitForMagAvailability = true;
				toWaitMagStopRecv = true;
				returnCode = MAG_TIME_OUT;
				e.printStackTrace();
			}
			super.run();
		}
	}

	private String vProcessData(StringBuffer readBuffer, int lrcRecv) {

		int lrcCalc = 0;
		try {
			// The LRC covers the track byte and the payload but not the received LRC. For example,
			// bytes 0xD1, 0x12 give 0xD1 ^ 0x12 = 0xC3, then ^ 0x04 = 0xC7, which must equal
			// lrcRecv.
			lrcCalc = CalcLRC(new String(readBuffer));

			if (lrcCalc != lrcRecv) {
				msg = "LRC ERROR ";
			} else {

				// The first byte selects the field: 0xD0 fills track 1, 0xD1 track 2 and 0xD3
				// track 3, while 0xD2 only builds a swipe-error message.
				if (readBuffer.charAt(0) == 0xD0) {
					CardTrack1Data = Decryption(new String(readBuffer));
					msg = "Track1Data-----\n" + CardTrack1Data + "\n";
					this.returnCode = MAG_SUCCESS;
				}
				if (readBuffer.charAt(0) == 0xD1) {
					CardTrack2Data = Decryption(new String(readBuffer));
					msg = "Track2Data-----\n" + CardTrack2Data + "\n";
					this.returnCode = MAG_SUCCESS;
				}
				if (readBuffer.charAt(0) == 0xD3) {
					CardTrack3Data = Decryption(new String(readBuffer));
					msg = "Track3Data-----\n" + CardTrack3Data + "\n";
					this.returnCode = MAG_SUCCESS;
				}
				if (readBuffer.charAt(0) == 0xD2) {
					msg = "Swipe Error-----\n" + readBuffer;
				}

			}
		} catch (Exception e) {
			// Any exception, such as charAt(0) on an empty buffer, stores MAG_FAIL and returns the
			// last msg.
			this.returnCode = MAG_FAIL;
		}

		return msg;
	}

	/*
	 * 
	 * Decodes a track buffer (without its leading track byte) by rotating each
	 * byte right by the key dependent count and inverting it
	 * 
	 */

	private String Decryption(String encText) {
		int count, count1;
		// Key characters are used in turn at index count % 10, and only their low three bits
		// count, giving 0 to 7 rotations.
		String EncDecKey = "IMPRESSIVE";
		String TempInp = "";
		// tempEnc has one char per payload byte because substring(1) drops the leading track byte.
		// An empty input makes the array size negative and throws.
		char[] tempEnc = new char[encText.length() - 1];
		int[] decrypted_info = new int[encText.length()];

		TempInp = encText.substring(1, encText.length());
		for (count = 0; count < TempInp.length(); count++) {
			decrypted_info[count] = TempInp.charAt(count);
			// Each pass is a one-bit right rotation within eight bits, moving the low bit to bit
			// 7. For example, key 'I' (0x49) has low bits 1, so input 0x03 rotates once to 0x81,
			// and inverting it gives 0x7E.
			for (count1 = 0; count1 < ((EncDecKey.charAt(count % 10) & 7) & 0xFF); count1++) {
				if ((decrypted_info[count] & 1) > 0) {
					decrypted_info[count] = decrypted_info[count] >> 1;
					decrypted_info[count] = decrypted_info[count] | 0x80;
				} else {
					decrypted_info[count] = decrypted_info[count] >> 1;
				}
			}
			decrypted_info[count] = decrypted_info[count] ^ 0xFF;
			tempEnc[count] = (char) decrypted_info[count];
		}
		String s = new String(tempEnc);
		return s;

	}

	/**
	 * After the first byte arrives, each further track must begin within 500 ms or it is treated
	 * as absent.
	 */
	private long timeOutNew = 500;
	private volatile boolean toWaitFurtherTrackRecv = false;

	private TimerTask timeOutTaskNew() {
		TimerTask obj = new TimerTask() {

			@Override
			public void run() {
				if (help) {
					Log.d(TAG, "...Timer Task to NEXT Track NOT AVAILABLE ...!");
				}
				toWaitFurtherTrackRecv = true;
			}
		};
		return obj;
	}

	/**
	 * Static like timer, so this per-track timer is shared by every instance and replaced for each
	 * track.
	 */
	private static Timer timerNew;
	private TimerTask taskNew;

	private void startFurtherTimer() {
		try {
			if (help) {
				Log.d(TAG, "...Start Further Timer for NEXT TRACK.........");
			}
			timerNew = new Timer();
			taskNew = timeOutTaskNew();
			timerNew.schedule(taskNew, timeOutNew);
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}

	private void cancelFurtherTimer() {
		try {
			if (help) {
				Log.d(TAG, "...Cancel Further Timer for NEXT TRACK.........");
			}
			timerNew.cancel();
			taskNew = null;
			timerNew = null;
			toWaitFurtherTrackRecv = false;
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}

	private String vProcessNewData(StringBuffer readBuffer, int lrcRecv, int trackcnt) {
		Log.e(TAG, "vProcessNewData Track input cnt " + trackcnt);
		int lrcCalc = 0;
		try {
			lrcCalc = CalcLRC(new String(readBuffer));

			// Unlike vProcessData, a mismatch stores MAG_LRC_ERROR and returns "" without touching
			// the track fields, so that track stays empty.
			if (lrcCalc != lrcRecv) {
				msg = "LRC ERROR ";
				Log.e(TAG, " Processing Track " + trackcnt + " : LRC ERROR OCCOURED ");
				this.returnCode = MAG_LRC_ERROR;
				return "";
			} else {

				if (readBuffer.charAt(0) == 0xD0) {
					CardTrack1Data = Decryption(new String(readBuffer));
					msg = "Track1Data----- " + CardTrack1Data + "\n";
					if (help)
						Log.d(TAG, "Track1Data received, length " + CardTrack1Data.length());
					this.returnCode = MAG_SUCCESS;
				}
				if (readBuffer.charAt(0) == 0xD1) {
					CardTrack2Data = Decryption(new String(readBuffer));
					msg = "Track2Data----- " + CardTrack2Data + "\n";
					if (help)
						Log.d(TAG, "Track2Data received, length " + CardTrack2Data.length());
					this.returnCode = MAG_SUCCESS;
				}
				if (readBuffer.charAt(0) == 0xD3) {
					CardTrack3Data = Decryption(new String(readBuffer));
					msg = "Track3Data----- " + CardTrack3Data + "\n";
					if (help)
						Log.d(TAG, "Track3Data received, length " + CardTrack3Data.length());
					this.returnCode = MAG_SUCCESS;
				}
				// The 0xD2 swipe-error frame stores MAG_NO_DATA and keeps no track data.
				if (readBuffer.charAt(0) == 0xD2) {
					msg = "Swipe Error----- " + readBuffer;
					this.returnCode = MAG_NO_DATA;
					if (help)
						Log.d(TAG, msg);
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "Exception Occoured ...! ");
			this.returnCode = MAG_FAIL;
		}

		return msg;
	}

	private int iReceiveMagneticStripData(InputStream inSt) {
		// Main receive. It drains stale input, waits up to timeOut for the first byte, then
		// collects up to three frames, each led by a start byte and a track byte and closed by
		// 0x04 and an LRC byte.
		CardTrack1Data = "";
		CardTrack2Data = "";
		CardTrack3Data = "";
		int iTmp = -1;

		int avi = 0;
		byte rd = 0;

		vFlushJunkData();

		toWaitMagStopRecv = false;
		toWaitForMagAvailability = false;

		Log.e(TAG, "iReceiveMagneticStripData ");

		toWaitFurtherTrackRecv = false;

		if (inSt == null) {
			this.returnCode = MAG_FAIL;
			return -1;
		}

		int lrcRecv = -1;
		try {
			// Bytes that arrived after the drain are discarded too, so the wait below only sees a
			// new swipe.
			if (inSt.available() > 0) {
				byte[] bJunk = new byte[inSt.available()];
				iTmp = inSt.read(bJunk);
				Log.e(TAG, "Removing Initial Junk : " + iTmp + " : "
						+ HexString.bufferToHex(bJunk));
			}
			outSt.flush();

			SystemClock.sleep(50);
			// The loop checks both flags every 100 ms: the timer task sets toWaitMagStopRecv on
			// timeout, and the helper thread sets toWaitForMagAvailability when a byte is pending.
			startTimer();
			do {

				if (help)
					Log.d(TAG, "I am wating for input - Rcv : " + toWaitMagStopRecv + ", Avi : " + toWaitForMagAvailability);

				if (toWaitMagStopRecv) {
					returnCode = MAG_TIME_OUT;
					Log.e(TAG, "Time out Happened..1..");
					cancelTimer();
					return MAG_TIME_OUT;
				}

				SystemClock.sleep(100);

			} while (!toWaitForMagAvailability);

			Log.e(TAG, "Timer canceling");
			cancelTimer();

			// Covers a timeout that fires just after the availability flag released the loop.
			if (toWaitMagStopRecv) {
				returnCode = MAG_TIME_OUT;
				Log.e(TAG, "Time out Happened..2..");
				cancelTimer();
				return MAG_TIME_OUT;
			}
			int countTracks = 1;
			// countTracks only counts waits. Each frame's own track byte decides which field it
			// fills.
			for (countTracks = 1; countTracks <= 3; countTracks++) {
				 StringBuffer readBuffer = new StringBuffer();
				toWaitFurtherTrackRecv = false;
				avi = 0;
				boolean breakflag = false;
				boolean continueflag = false;

				startFurtherTimer();
				do {
					avi = inSt.available();

					Log.e(TAG, "I am wating for Track <" + countTracks + "> data");

					// The flag is checked after available() in the same pass, so once the timer
					// has fired the track counts as absent even if bytes just arrived. Tracks 1
					// and 2 move on; track 3 ends the loop.
					if (toWaitFurtherTrackRecv) {
						if (help)
							Log.d(TAG, "...Track <" + countTracks + "> data NOT AVAILABLE");
						cancelFurtherTimer();

						if (countTracks == 3)
							breakflag = true;
						if (countTracks != 3)
							continueflag = true;
						break;
					}

					SystemClock.sleep(50);
				} while (avi <= 0);
				cancelFurtherTimer();
				if (breakflag) {
					Log.e(TAG, "Break flag occoured");
					break;
				} else if (continueflag)
					continue;
				else {
					// skip everything up to the 0x8A start marker
					do {
						// iReadByte throws at end of stream, which ends the whole read with -1
						// through the catch.
						rd = (byte) iReadByte(inSt);
					} while (rd != -118);
					toWaitMagStopRecv = true;
					int c = -1;

					c = inSt.read();
					readBuffer.append((char) c);
					// A 0xD2 track byte ends the read with MAG_NO_DATA and skips later tracks. Any
					// other unknown byte leaves a one-byte buffer for vProcessNewData.
					if (c == 0xD0 || c == 0xD1 || c == 0xD3) {
						// Payload bytes are appended until the 0x04 end byte, which is not stored;
						// the byte after it is the reader's LRC.
						while ((c = iReadByte(inSt)) != 0x4) {

							readBuffer.append((char) c);
						}
						lrcRecv = inSt.read();
					} else if (c == 0xD2) {
						return MAG_NO_DATA;

					}
					if (help)
						Log.d(TAG, ">>> Response length: " + readBuffer.length());
					vProcessNewData(readBuffer, lrcRecv, countTracks);
				}

			}

		} catch (Exception e) {

			if (help)
				Log.d(TAG, "Exc in receive: exc" + e);
			// Any exception, including end of stream, gives -1, which vReadMagCardData1 stores as
			// MAG_FAIL.
			return -1;
		}

		// Returns 0 (MAG_SUCCESS) even when some tracks timed out or failed their LRC; the getters
		// expose those as empty tracks.
		return 0;
	}

	/**
	 * One byte of a frame; the end of the stream (device gone) throws, since read() would give -1
	 * for ever and the frame loops would never end.
	 */
	private static int iReadByte(InputStream inSt) throws IOException {
		int b = inSt.read();
		if (b < 0)
			throw new EOFException("Device is not connected...");
		return b;
	}

	private int receiveMagneticStripData(StringBuffer readBuffer, InputStream inSt) {

		// Single-frame receive for MagneticStripCardTest. It waits like iReceiveMagneticStripData
		// but does not drain input itself, then returns the received LRC, or -1 on timeout,
		// exception or a non-track first byte.
		toWaitMagStopRecv = false;
		toWaitForMagAvailability = false;

		Log.e(TAG, "receiveMagneticStripData");

		byte rd = 0;

		// Throws outside the try, so the exception reaches the caller, whose catch stores
		// MAG_FAIL.
		if (inSt == null) {
			throw new RuntimeException("Device is not connected...");
		}

		int lrcRecv = -1;
		try {
			outSt.flush();

			SystemClock.sleep(50);
			startTimer();
			do {

				if (help)
					Log.d(TAG, "I am wating for input - Rcv : " + toWaitMagStopRecv + ", Avi : " + toWaitForMagAvailability);

				if (toWaitMagStopRecv) {
					returnCode = MAG_TIME_OUT;
					Log.e(TAG, "Time out Happened..1..");
					cancelTimer();
					return -1;
				}

				SystemClock.sleep(200);

			} while (!toWaitForMagAvailability);

			Log.e(TAG, "Timer canceling");
			cancelTimer();

			if (toWaitMagStopRecv) {
				returnCode = MAG_TIME_OUT;
				Log.e(TAG, "Time out Happened..2..");
				cancelTimer();
				return -1;
			}

			Log.e(TAG, "Timer cancelled");

			do {
				Log.e(TAG, ">>>>BLOCK..........?");
				rd = (byte) inSt.read();
				Log.e(TAG, ">>>>Really.....?");
			} while (rd != -118);
			toWaitMagStopRecv = true;
			int c = -1;

			c = inSt.read();
			readBuffer.append((char) c);
			// For 0xD2 or any other byte, only that byte is kept and the LRC stays -1; the caller
			// uses this to detect the swipe-error frame.
			if (c == 0xD0 || c == 0xD1 || c == 0xD3) {
				while ((c = inSt.read()) != 0x4) {

					readBuffer.append((char) c);
				}
				lrcRecv = inSt.read();
			}
			if (help)
				Log.d("Response:", "resp length " + readBuffer.length());
		} catch (Exception e) {

			if (help)
				Log.d("Exc in receive:", "exc" + e);

		}

		return lrcRecv;

	}

	/**
	 * Calculate the LRC (XOR of all characters and the end marker 0x04)
	 * 
	 */
	private int CalcLRC(String encText) {
		int count;
		int lrcCalc = 0;

		// XOR of every char including the leading track byte, then 0x04 for the end byte that the
		// readers drop from the buffer.
		for (count = 0; count < encText.length(); count++) {
			int temp = encText.charAt(count);
			lrcCalc ^= temp;
		}
		lrcCalc ^= 4;
		return lrcCalc;
	}

	/**
	 * Drain window: bytes are discarded for 200 ms before vFlushJunkData's extra 500 ms pause.
	 */
	private long junktimeOut = 200;
	private volatile boolean toWaitForJunkAvailability = false;
	private AvailabilityJunkThread checkJunkDataIsAvailabe;

	private TimerTask timeOutJunkTask() {
		TimerTask obj = new TimerTask() {

			@Override
			public void run() {
				// Fires after junktimeOut. It stops the drain thread and sets the flag that ends
				// vFlushJunkData's wait loop.
				checkJunkDataIsAvailabe
						.setUncaughtExceptionHandler(null);
				checkJunkDataIsAvailabe.interrupt();
				checkJunkDataIsAvailabe = null;
				toWaitForJunkAvailability = true;
			}
		};
		return obj;
	}

	private Timer junktimer;
	private TimerTask junktask;

	private void startJunkTimer() {
		try {
			checkJunkDataIsAvailabe =new AvailabilityJunkThread();
			checkJunkDataIsAvailabe.start();
			junktimer = new Timer();
			junktask = timeOutJunkTask();
			junktimer.schedule(junktask, junktimeOut);
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}

	private void cancelJunkTimer() {
		try {
			// The junk timer task may already have ended the drain thread and nulled the field.
			if (checkJunkDataIsAvailabe != null)
				checkJunkDataIsAvailabe.interrupt();
			checkJunkDataIsAvailabe = null;
			junktimer.cancel();
			junktask = null;
			junktimer = null;
			checkJunkDataIsAvailabe = null;
			toWaitForJunkAvailability = true;
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}

	private void vFlushJunkData() {
		try {
			Log.e(TAG, "FlushJunkData");
			// The flag is cleared before the thread starts so its loop does not exit at once. The
			// caller then polls every 40 ms until the timer sets it, about 200 ms later, and waits
			// 500 ms more, so each drain takes at least 0.7 s.
			toWaitForJunkAvailability = false;
			startJunkTimer();
			do {
				SystemClock.sleep(40);
			} while (!toWaitForJunkAvailability);
			cancelJunkTimer();
			cancelJunkTimer();
			SystemClock.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class AvailabilityJunkThread extends Thread {

		@Override
		public void run() {
			try {
				int avi = 0;
				// Repeatedly waits for pending bytes, then reads and discards them, until the
				// timer task or cancelJunkTimer sets toWaitForJunkAvailability.
				while (true) {
					do {
						synchronized (inSt) {
							avi = inSt.available();
						}
						SystemClock.sleep(20);
					} while (avi == 0 && !toWaitForJunkAvailability);

					SystemClock.sleep(25);
					// Rechecks the flag after the 25 ms pause so no read starts once the window
					// has closed.
					if (toWaitForJunkAvailability)
						break;
					int readnow = 0;
					if (avi > 0 && !toWaitForJunkAvailability) {
						byte[] junkData = new byte[avi];
						readnow = inSt.read(junkData);
					}
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				// An exception while draining also ends the caller's wait by setting the flag.
				toWaitForJunkAvailability = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

}
