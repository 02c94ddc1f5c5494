package com.telrino.sdk;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <h1>SerialPort2 class</h1>
 * 
 * TTL Serial Port2 functionalities related class.
 * 
 * <p>
 * Basically the operation <code>this class</code> performs are related to TTL Serial Port. The functionality
 * contains
 * <ul>
 * <li>Scanning Bar Code.</li>
 * <li>Read binary data.</li>
 * 
 * <li>Send binary data.</li>
 * <li>Send binary data and read the response.</li>
 * 
 * </ul>
 * 
 * Each operation provides the appropriate status code through a function called iGetReturnCode() present in the
 * class. Value <b>-1</b> represents the operation failed value <b>0 </b>represents the operation success.
 * 
 * </p>
 */
public class SerialPort2
 {
	/**
	 * TAG for logs tracking
	 */
	private static final String TAG = "Prowess SDK 1.0SerialPort2";

	// Error Codes
	private int returnCode = SP2_FAILED;
	/**
	 * Copied once when the class loads; later changes to Setup.help do not affect this class's
	 * logging.
	 */
	private static volatile boolean help = Setup.help;

	/**
	 * Indicates Success value.
	 */
	public static final int SP2_SUCCESS = 0;
	/**
	 * Indicates Failed value.
	 */
	public static final int SP2_FAILED = -1;
	/**
	 * Indicates No Data from the peripheral value.
	 */
	public static final int SP2_NO_DATA = -2;
	/**
	 * Indicates Time out value.
	 */
	public static final int SP2_TIME_OUT = -6;

	/**
	 * Indicates Bad Parameter.
	 */
	public static final int SP2_PARAM_ERROR = -7;

	/**
	 * Indicates Partial Data is received.
	 */
	public static final int SP2_PARTIAL_DATA_RECEIVED = -8;

	/**
	 * Indicates trying to call the functionality which was not matched with the platform key.
	 */
	public static final int SP2_ILLEGAL_LIBRARY = -50;
	/***
	 * Indicates calling the functionality which requires full version or device mode, but the SDK library is trial
	 * version.
	 */
	public static final int SP2_DEMO_VERSION = -51;

	/**
	 * Indicates inactive peripheral.
	 */
	public static final int SP2_INACTIVE_PERIPHERAL = -52;
	/**
	 * Indicates device is not authorized or invalid.
	 */
	public static final int SP2_INVALID_DEVICE_ID = -53;

	// ///////////////////////////////////////////////////////////////////////////////

	// Parameter

	private long timeOut = 3600000L;// default time out
	
	/**
	 * Written by the Timer thread and the polling threads and read by the calling thread, hence
	 * volatile.
	 */
	private volatile boolean toWaitSerPortStopRecv = false;
	private volatile boolean toWaitForAvailability = false;

	private OutputStream outSt;
	private InputStream inSt;
	Setup gSetup;

	
	// ////////////////////////////////////////////////////////////////////////////////
	// Availability Thread Timer Implementation
	private static Timer timer;
	private TimerTask task;
	private AvailabilityThread checkDataIsAvailabe;

	private Timer junktimer;
	private TimerTask junktask;
	private long junktimeOut = 600L;
	private volatile boolean toWaitForJunkAvailability = false;
	private AvailabilityJunkThread checkJunkDataIsAvailabe;

	/**
	 * Runs on the Timer thread after timeOut ms. It stops the polling thread and raises
	 * toWaitSerPortStopRecv, which the caller's wait loop turns into SP2_TIME_OUT.
	 */
	private TimerTask timeOutTask() {

		TimerTask timer = new TimerTask() {

			@Override
			public void run() {

				if (help) {
					Setup.Log.d(TAG, "Timer Task to interrupt thread.........");
				}
				checkDataIsAvailabe.setUncaughtExceptionHandler(null);
				checkDataIsAvailabe.interrupt();
				checkDataIsAvailabe = null;
				toWaitSerPortStopRecv = true;
				returnCode = SP2_TIME_OUT;
			}
		};

		return timer;
	}

	/**
	 * The polling thread is created before the timer is scheduled, so timeOutTask has a thread to
	 * interrupt.
	 */
	private void startTimer() {

		try {

			if (help) {
				Setup.Log.d(TAG, "Start Timer.........");
			}
			checkDataIsAvailabe = new AvailabilityThread();
			checkDataIsAvailabe.start();
			timer = new Timer();
			task = timeOutTask();
			timer.schedule(task, timeOut);

		} catch (Exception e) {
			returnCode = SP2_FAILED;
		}

	}

	/**
	 * This also raises toWaitForAvailability, so a caller still in its wait loop leaves it.
	 */
	private void cancelTimer() {

		try {
			if (help) {
				Setup.Log.d(TAG, "Cancel Timer.........");
			}
			timer.cancel();
			task = null;
			timer = null;
			checkDataIsAvailabe = null;
			toWaitForAvailability = true;
		} catch (Exception e) {
			returnCode = SP2_FAILED;
		}
	}

	/**
	 * Ends the drain after junktimeOut ms by raising toWaitForJunkAvailability.
	 */
	private TimerTask timeOutJunkTask() {

		TimerTask timer = new TimerTask() {

			@Override
			public void run() {
				checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
				checkJunkDataIsAvailabe.interrupt();
				checkJunkDataIsAvailabe = null;
				toWaitForJunkAvailability = true;
			}
		};

		return timer;
	}

	private void startJunkTimer() {

		try {
			checkJunkDataIsAvailabe = new AvailabilityJunkThread();
			checkJunkDataIsAvailabe.start();
			junktimer = new Timer();
			junktask = timeOutJunkTask();
			junktimer.schedule(junktask, junktimeOut);
		} catch (Exception e) {
			returnCode = SP2_FAILED;
		}

	}

	private void cancelJunkTimer() {

		try {

			checkJunkDataIsAvailabe.interrupt();
			checkJunkDataIsAvailabe = null;
			junktimer.cancel();
			junktask = null;
			junktimer = null;
			checkJunkDataIsAvailabe = null;
			toWaitForJunkAvailability = true;
		} catch (Exception e) {
			returnCode = SP2_FAILED;
		}
	}

	/**
	 * Drains whatever arrives for junktimeOut (600 ms), then waits a further 500 ms, so the caller
	 * blocks for roughly 1.1 s or more.
	 */
	private void vFlushJunkData() {
		try {
			if (help) {
				Setup.Log.i(TAG, "FlushJunkData");
			}
			toWaitForJunkAvailability = false;
			startJunkTimer();
			do {
				if (help) {
					Setup.Log.e(TAG, "Waiting for Junk......!");
				}
				android.os.SystemClock.sleep(50);
			} while (!toWaitForJunkAvailability);
			cancelJunkTimer();
			cancelJunkTimer();
			if (help) {
				Setup.Log.i(TAG, "Just a sleep......!");
			}
			android.os.SystemClock.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private static Timer timerComplete;
	private TimerTask taskComplete;
	private static volatile long  timeOutComplete = 0L;
	private static volatile boolean toWaitCompleteStopRecv = false;
		
	private TimerTask timeOutTaskComplete() {
		

		
		TimerTask timerLocal = new TimerTask() {
			
	         @Override
	         public void run() {
	        	 Setup.Log.v(TAG," ### <<<<< <<<< "+timeOutComplete+" Complete Timeout Happened >>>> >>>>>");
	        	 toWaitCompleteStopRecv = true;
	        	 // The first-byte wait is left to its own timer, which fires with this one, so no
	        	 // data at all is SP2_TIME_OUT and not SP2_PARTIAL_DATA_RECEIVED.
    		}
		};

		return timerLocal;
	}

	
	/**
	 * Clears the shared toWaitCompleteStopRecv before scheduling, so a flag left by an earlier
	 * read does not cut this one short. sError is used only in the log line.
	 */
	private void startTimerComplete(long lTimeOut,String sError) {
	
	   try
	      {
	            toWaitCompleteStopRecv = false;
	    	    timerComplete = new Timer();
		    	taskComplete = timeOutTaskComplete();
		    	timeOutComplete = lTimeOut;
		    	Setup.Log.v(TAG," ### <<<<< <<<< "+sError+" Complete Timer Started "+timeOutComplete+" >>>> >>>>>");
		    	timerComplete.schedule(taskComplete,lTimeOut); 
	      }catch(Exception e){
	      }
    }

	    private void cancelTimerComplete() {
	    	try {
	    		timerComplete.cancel();
	    		taskComplete = null;
		    	 timerComplete = null;
		    	 Setup.Log.v(TAG, " ### <<<<< <<<< Complete Timer Canceled >>>> >>>>>");
	    	} catch (Exception e) {
	    
			}
	    }	
	
	
	
	// ////////////////////////////////////////////////////////////////////////////////

	private class AvailabilityJunkThread extends Thread {

		@Override
		public void run() {

			try {

				int avi;
				// Discards each batch of available bytes. The 25 ms pause lets the rest of a burst
				// arrive before it is read. The loop ends when toWaitForJunkAvailability is raised
				// or an exception is thrown.
				do {
					avi = 0;
					do {
						synchronized (inSt) {
							avi = inSt.available();
						}
						android.os.SystemClock.sleep(50);
					} while (avi == 0 && !toWaitForJunkAvailability);
					android.os.SystemClock.sleep(25);
					if (toWaitForJunkAvailability)
						break;
					if (avi > 0 && !toWaitForJunkAvailability) {
						byte[] junkData = new byte[avi];
						int readnow = inSt.read(junkData);
					}
					android.os.SystemClock.sleep(50);
				} while (true);

			} catch (Exception e) {
				if (help) {
					Setup.Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}
				toWaitForJunkAvailability = true;
				e.printStackTrace();
			}

			super.run();
		}

	}

	// ////////////////////////////////////////////////////////////////////////////////

	class AvailabilityThread extends Thread {

		@Override
		public void run() {

			try {

				if (help) {
					Setup.Log.e(TAG, "Checking the availability.......!");
				}

				int avi;
				// Polls available() every 200 ms, locking inSt as AvailabilityJunkThread does.
				// SystemClock.sleep keeps timeOutTask's interrupt as the thread's flag, so the
				// flag is tested here; a timed-out wait ends through the catch instead of polling on.
				do {
					avi = 0;
					synchronized (inSt) {
						avi = inSt.available();
					}
					android.os.SystemClock.sleep(200);
					if (isInterrupted())
						throw new InterruptedException();
				} while (avi == 0);
				toWaitForAvailability = true;
				if (help) {
					Setup.Log.d(TAG, "Something is Available.......: " + avi);
				}

			} catch (Exception e) {
				if (help) {
					Setup.Log.e(TAG, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}
				toWaitForAvailability = true;
				toWaitSerPortStopRecv = true;
				returnCode = SP2_TIME_OUT;
				e.printStackTrace();
			}

			super.run();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	/**
	 * Creational maethod to create the object of the class with the below parameters.
	 * 
	 * @param setup
	 *            An object of <code>Setup</code> class.
	 * @param outputStreamForSerialPort
	 *            An object of <code>OutputStream</code>.
	 * @param inputStreamForSerialPort
	 *            An object of <code>InputStream</code>.
	 * @throws Exception
	 */
	public SerialPort2(Setup setup, OutputStream outputStreamForSerialPort, InputStream inputStreamForSerialPort) throws Exception {
		// All three arguments are required. The streams may later be replaced from Setup when the
		// global streams change.
		if (setup == null || outputStreamForSerialPort == null || inputStreamForSerialPort == null) {
			throw new Exception("Null Parameters");

		} else {
			inSt = inputStreamForSerialPort;
			outSt = outputStreamForSerialPort;
			gSetup = setup;
		}

	}

	/**
	 * Takes the current global streams from Setup and clears the SerPrt2 change flag, so the
	 * streams are re-read once per change.
	 */
	private void InitializeSerStreams() {
		inSt = gSetup.getInpStGlb();
		outSt = gSetup.getOutstGlb();
		gSetup.setIOstSerPrt2Changed(false);
		if (help) {
			Setup.Log.d(TAG, "IO streams Serial Port re initialized");
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////

	private synchronized int iDoSerPortVerification() {

		// if Serial port is Free
		if (!gSetup.isSER_PORT1())
			return SP2_INACTIVE_PERIPHERAL;

		// Returns SP2_ILLEGAL_LIBRARY whenever isDemoMode() is false; the license type is checked
		// only after this passes.
		if (!gSetup.isDemoMode())
			return SP2_ILLEGAL_LIBRARY;

		// The device is reset on every verification, before the license check, so each public
		// operation resets it.
		gSetup.doDeviceReset(outSt, inSt);

		// For DEVICE_LIST, verification runs only until isDeviceVerified() is true; iVerifyDevice
		// counts as passed only when it returns 10.
		if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEVICE_LIST) {
			if (gSetup.isDeviceVerified())
				return SP2_SUCCESS;

			else {
				int res = gSetup.iVerifyDevice(null, outSt, inSt);
				if (res == 10)
					return SP2_SUCCESS;
				else
					return SP2_INVALID_DEVICE_ID;
			}

		}

		else if (gSetup.getCurrLicense() == Setup.LicnseTypes.FULL_VERSION)
			return SP2_SUCCESS;

		else if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEMO_MODE)
			return SP2_SUCCESS;

		else
			return SP2_ILLEGAL_LIBRARY;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Method to get the return code of the last triggered method.
	 * 
	 * @return int value that contains error or success code of the last trigged method.
	 */
	public int iGetReturnCode() {
		// Streams are refreshed here too, so a status query after a stream change leaves the
		// object on the new streams.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrt2Changed()) {
			InitializeSerStreams();
		}

		return returnCode;
	}

	/**
	 * Method used to read the binary data from the serial port
	 * 
	 * @param : lTimeOut
	 *            {long Value indicating the wait time}
	 * @param iRespLen {int value specifying how many bytes are expected in the response}
	 * @return : A byte array containing the received binary data. Returns <b>null</b> incase of read error.
	 */
	public byte[] bReadBinaryData(long lTimeOut, int iRespLen) {
		// Full mode is checked first, before streams are refreshed or the device is touched.
		if (!gSetup.isFullMode())
			{
				returnCode = SP2_DEMO_VERSION;
				return null;
			}

		if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrt2Changed()) {
			InitializeSerStreams();
		}

		int tmp = iDoSerPortVerification();
		if (tmp != SP2_SUCCESS) {
			returnCode = tmp;
			return null;
		}

		if (inSt == null || outSt == null) {
			returnCode = SP2_FAILED;
			return null;
		}

		if (lTimeOut < 1) {
			returnCode = SP2_PARAM_ERROR;
			return null;
		}

		// Every operation switches to mode 6 before using the port and back to mode 1 on each exit
		// path. iModeChange counts as succeeding only when it returns 10.
		if (gSetup.iGetCurrentMode() != 6) {
			int i = gSetup.iModeChange(6, outSt, inSt);
			if (i != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		timeOut = lTimeOut;
		// Both flags are cleared before startTimer so a value left by an earlier call cannot end
		// this wait at once.
		toWaitSerPortStopRecv = false;
		toWaitForAvailability = false;

		try {
			outSt.flush();
			android.os.SystemClock.sleep(50);
			startTimer();
			startTimerComplete(lTimeOut, " bReadBinaryData ");

			do {
				if (help) {
					Setup.Log.e(TAG, "I am wating for input - Rcv : " + toWaitSerPortStopRecv + ", Avi : " + toWaitForAvailability);
				}
				if (toWaitSerPortStopRecv) {
					cancelTimer();
					cancelTimerComplete();
					returnCode = SP2_TIME_OUT;

					if (gSetup.iGetCurrentMode() != 1) {
						int i = gSetup.iModeChange(1, outSt, inSt);
						if (i != 10) {
							returnCode = SP2_INACTIVE_PERIPHERAL;
							return null;
						}
					}

					return null;
				}
				// The flags are polled every 100 ms, so a time out is noticed up to about 100 ms
				// after its timer fires.
				android.os.SystemClock.sleep(100);
			} while (!toWaitForAvailability);

			cancelTimer();

			// The flags are checked again because AvailabilityThread's catch sets both
			// toWaitForAvailability and toWaitSerPortStopRecv, so the wait loop can end on a
			// failure rather than on data.
			if (toWaitSerPortStopRecv) {
				cancelTimer();
				cancelTimerComplete();
				returnCode = SP2_TIME_OUT;
				if (gSetup.iGetCurrentMode() != 1) {
					int i = gSetup.iModeChange(1, outSt, inSt);
					if (i != 10) {
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return null;
					}
				}
				return null;
			}

			int iExpectedData = iRespLen;
			// The result always has iRespLen bytes, and on partial data the unfilled tail stays
			// zero. iRespLen 0 skips the read loop and returns an empty array with SP2_SUCCESS; a
			// negative value throws here and is handled by the catch below.
			byte[] bRespBytes = new byte[iExpectedData];

			BufferedInputStream bis = new BufferedInputStream(inSt);
			ByteBuffer mainbuf = new ByteBuffer();
			byte[] buf;
			int iReadNow = 0;
			int iLeftToRead = iExpectedData;
			int cnt = 0;
			boolean bPartialData = false;
			// Reads until iRespLen bytes have arrived or the complete timer fires. Each read asks
			// only for the bytes still missing; e.g. iRespLen 10 with 6 bytes in the first read
			// leaves 4 for the next.
			while (iLeftToRead > 0) {
				int iAvailabe = bis.available();
				if (help) {
					Setup.Log.d(TAG, "> Reading...... " + iAvailabe);
				}
				
				if(!toWaitCompleteStopRecv)
				{
				if (iAvailabe == 0) {
					android.os.SystemClock.sleep(30);
					if (help) {
						Setup.Log.d(TAG, "> Continuing as NO DATA Available " + iAvailabe);
					}
					continue;
				}

				buf = new byte[iLeftToRead];
				iReadNow = bis.read(buf);
				cnt += iReadNow;
				mainbuf.appendBytes(buf, iReadNow);
				if (iReadNow > 0) {
					iLeftToRead -= iReadNow;
				}

				android.os.SystemClock.sleep(30);

				if (help) {
					Setup.Log.i(TAG, ">>> Expected  : " + iExpectedData + ", Read Now : " + iReadNow);
				}
				if (help) {
					Setup.Log.d(TAG, ">>> ReadSoFar : " + cnt + ", Read Again.......? " + iLeftToRead);
				}
				}
				else
				{
					cancelTimerComplete();
					returnCode = SP2_PARTIAL_DATA_RECEIVED;// -8
					bPartialData = true;
					if (help) {
						Setup.Log.d(TAG, "> Incomplete data received " + cnt);
					}
					break;
					
				}
			}
			
			// cancelTimerComplete swallows its own exceptions, so calling it again after the
			// partial-data branch has already cancelled leaves returnCode unchanged.
			cancelTimerComplete();
			byte[] bRecdData = mainbuf.getBuffer();
			int cpyLen = bRecdData.length;
			// The copy is capped at iRespLen bytes even if the buffer holds more.
			if (cpyLen > bRespBytes.length) {
				cpyLen = bRespBytes.length;
			}
			System.arraycopy(bRecdData, 0, bRespBytes, 0, cpyLen);
			if (help) {
				Setup.Log.d(TAG, "> Total Response : " + HexString.bufferToHex(bRespBytes, 0, cpyLen));
			}

			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return null;
				}
			}
			// SP2_SUCCESS is set only after the mode is back to 1, so a failed mode change reports
			// SP2_INACTIVE_PERIPHERAL and returns null even when the data was read.
			if (!bPartialData)
				returnCode = SP2_SUCCESS;

			return bRespBytes;

		} catch (Exception e) {
			if (help) {
				Setup.Log.d(TAG, " bReadBinary SP1 Exception generated");
			}
			e.printStackTrace();
			// A time out already recorded by the timer task or by AvailabilityThread is kept
			// rather than replaced by SP2_FAILED.
			if (returnCode != SP2_TIME_OUT)
				returnCode = SP2_FAILED;
			cancelTimerComplete();
			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return null;
				}
			}
			return null;
		}
	}
	
	
	
	// /////////////////////////////////////////////////////////////////////////////////
	// SendReceive Data Methods
	
	/**
	 * Method used to send binary data to the serial port and read the response
	 * 
	 * @param : lTimeOut
	 *            {long Value indicating the wait time}
	 * @param : bDataToSend
	 *            {Byte value indicating binary data to send}
	 * @param iRespLen {int value specifying how many bytes are expected in the response}
	 * @return : A byte array containing the received binary data. Returns <b>null</b> incase of read error.
	 */
	public byte[] bSendReceiveBinaryData(long lTimeOut, byte[] bDataToSend, int iRespLen) {

		if (!gSetup.isFullMode())
			{
				returnCode = SP2_DEMO_VERSION;
				return null;
			}

		if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrt2Changed()) {
			InitializeSerStreams();
		}

		int tmp = iDoSerPortVerification();
		if (tmp != SP2_SUCCESS) {
			returnCode = tmp;
			return null;
		}

		if (inSt == null || outSt == null) {
			returnCode = SP2_FAILED;
			return null;
		}

		if (lTimeOut < 1) {
			returnCode = SP2_PARAM_ERROR;
			return null;
		}

		// Checked before the mode change, so bad input never switches the mode.
		if (bDataToSend == null || bDataToSend.length == 0) {
			returnCode = SP2_PARAM_ERROR;
			return null;
		}
		if (gSetup.iGetCurrentMode() != 6) {
			int i = gSetup.iModeChange(6, outSt, inSt);
			if (i != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		timeOut = lTimeOut;
		toWaitSerPortStopRecv = false;
		toWaitForAvailability = false;

		try {
			outSt.flush();

			// The request is written before the timers start, so both deadlines count from after
			// the write and the 50 ms pause.
			outSt.write(bDataToSend);

			android.os.SystemClock.sleep(50);
			startTimer();
			startTimerComplete(lTimeOut, " bReadBinaryData ");
			do {
				if (help) {
					Setup.Log.e(TAG, "I am wating for input - Rcv : " + toWaitSerPortStopRecv + ", Avi : " + toWaitForAvailability);
				}
				if (toWaitSerPortStopRecv) {
					cancelTimer();
					cancelTimerComplete();
					returnCode = SP2_TIME_OUT;
					if (gSetup.iGetCurrentMode() != 1) {
						int i = gSetup.iModeChange(1, outSt, inSt);
						if (i != 10) {
							returnCode = SP2_INACTIVE_PERIPHERAL;
							return null;
						}
					}
					return null;
				}
				android.os.SystemClock.sleep(100);
			} while (!toWaitForAvailability);

			cancelTimer();

			if (toWaitSerPortStopRecv) {
				cancelTimer();
				cancelTimerComplete();
				returnCode = SP2_TIME_OUT;
				if (gSetup.iGetCurrentMode() != 1) {
					int i = gSetup.iModeChange(1, outSt, inSt);
					if (i != 10) {
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return null;
					}
				}
				return null;
			}

			int iExpectedData = iRespLen;
			byte[] bRespBytes = new byte[iExpectedData];

			BufferedInputStream bis = new BufferedInputStream(inSt);
			ByteBuffer mainbuf = new ByteBuffer();
			byte[] buf;
			int iReadNow = 0;
			int iLeftToRead = iExpectedData;
			int cnt = 0;
			boolean bPartialData = false;
			while (iLeftToRead > 0) {
				int iAvailabe = bis.available();
				if (help) {
					Setup.Log.d(TAG, "> Reading...... " + iAvailabe);
				}
				if(!toWaitCompleteStopRecv)
				{
					if (iAvailabe == 0) {
						android.os.SystemClock.sleep(30);
						if (help) {
							Setup.Log.d(TAG, "> Continuing as NO DATA Available " + iAvailabe);
						}
						continue;
					}
	
					buf = new byte[iLeftToRead];
					iReadNow = bis.read(buf);
					cnt += iReadNow;
					mainbuf.appendBytes(buf, iReadNow);
					if (iReadNow > 0) {
						iLeftToRead -= iReadNow;
					}
	
					android.os.SystemClock.sleep(30);
	
					if (help) {
						Setup.Log.i(TAG, ">>> Expected  : " + iExpectedData + ", Read Now : " + iReadNow);
					}
					if (help) {
						Setup.Log.d(TAG, ">>> ReadSoFar : " + cnt + ", Read Again.......? " + iLeftToRead);
					}
				}
				else
				{
					cancelTimerComplete();
					returnCode = SP2_PARTIAL_DATA_RECEIVED;// -8 
					bPartialData = true;
					if (help) {
						Setup.Log.d(TAG, "> Incomplete data received " + cnt);
					}
					break;
					
				}
			}
			cancelTimerComplete();
			byte[] bRecdData = mainbuf.getBuffer();
			int cpyLen = bRecdData.length;
			if (cpyLen > bRespBytes.length) {
				cpyLen = bRespBytes.length;
			}
			System.arraycopy(bRecdData, 0, bRespBytes, 0, cpyLen);
			if (help) {
				Setup.Log.d(TAG, "> Total Response : " + HexString.bufferToHex(bRespBytes, 0, cpyLen));
			}

			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return null;
				}
			}
			if (!bPartialData)
				returnCode = SP2_SUCCESS;
			return bRespBytes;

		} catch (Exception e) {
			if (help) {
				Setup.Log.d(TAG, " bReadBinary SP1 Exception generated");
			}
			e.printStackTrace();
			if (returnCode != SP2_TIME_OUT)
				returnCode = SP2_FAILED;
			cancelTimerComplete();
			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return null;
				}
			}
			return null;
		}
	}
	
	/**
	 * Method to scan the bar code. This method waits for the time specified as <code>lTimeOut</code>while waiting for
	 * the bar code reading from the scanner. When successfully read, this method returns String, which carries the read
	 * data.
	 * 
	 * @param : lTimeOut
	 *            {long value indicating the waiting time}
	 * @return : String object containing the read bar code. Returns <b>null</b> incase of error.
	 */
	public String stScanBarCode(long lTimeOut) {
		if (!gSetup.isFullMode())
			{
				returnCode = SP2_DEMO_VERSION;
				return null;
			}

		if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrt2Changed()) {
			InitializeSerStreams();
		}
		int tmp = iDoSerPortVerification();
		if (tmp != SP2_SUCCESS) {
			returnCode = tmp;
			return null;
		}

		if (inSt == null || outSt == null) {
			returnCode = SP2_FAILED;
			return null;
		}

		if (lTimeOut < 1) {
			returnCode = SP2_PARAM_ERROR;
			return null;
		}

		if (gSetup.iGetCurrentMode() != 6) {
			int i = gSetup.iModeChange(6, outSt, inSt);
			if (i != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;

				return null;
			}
		}

		timeOut = lTimeOut;
		toWaitSerPortStopRecv = false;
		toWaitForAvailability = false;

		// Fixed 100-byte buffer read in a single call, so any bytes past 100 stay in the stream
		// for a later read.
		byte[] res = new byte[100];
		try {
			outSt.flush();

			android.os.SystemClock.sleep(50);
			startTimer();

			do {
				if (help) {
					Setup.Log.e(TAG, "I am wating for input - Rcv : " + toWaitSerPortStopRecv + ", Avi : " + toWaitForAvailability);
				}

				if (toWaitSerPortStopRecv) {
					cancelTimer();
					returnCode = SP2_TIME_OUT;
					if (gSetup.iGetCurrentMode() != 1) {
						int i = gSetup.iModeChange(1, outSt, inSt);
						if (i != 10) {
							returnCode = SP2_INACTIVE_PERIPHERAL;
							return null;
						}
					}
					return null;
				}

				android.os.SystemClock.sleep(100);

			} while (!toWaitForAvailability);

			cancelTimer();

			if (toWaitSerPortStopRecv) {
				cancelTimer();
				returnCode = SP2_TIME_OUT;
				if (gSetup.iGetCurrentMode() != 1) {
					int i = gSetup.iModeChange(1, outSt, inSt);
					if (i != 10) {
						returnCode = SP2_INACTIVE_PERIPHERAL;
						return null;
					}
				}
				return null;
			}

			// read all at once
			// There is no complete timer here; once data shows up, the method waits 500 ms so the
			// whole scan arrives before the single read.
			android.os.SystemClock.sleep(500);

			int BytNo = inSt.read(res);
			if (help) {
				Setup.Log.d("New Data", " Current read data length: " + BytNo);
			}
			// The whole buffer is converted, not only BytNo bytes; trim() then drops leading and
			// trailing characters at or below U+0020.
			String readData = HexString.hexToString(HexString.bufferToHex(res));
			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return null;
				}
			}
			returnCode = SP2_SUCCESS;

			return readData.trim();

		} catch (Exception e) {

			if (help) {
				Setup.Log.d(TAG, "SP1 stScanBarcode Exception generated");
			}

			e.printStackTrace();
			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return null;
				}
			}
			if (returnCode != SP2_TIME_OUT)
				returnCode = SP2_FAILED;
			return null;
		}

	}

	/**
	 * Send data through the Serial Port
	 * 
	 * @param : stData
	 *            {String value of the data to send.Data should be converted into HEX before sending.}
	 */

	public void vSendData(String stData) {
		if (!gSetup.isFullMode())
			{
				returnCode = SP2_DEMO_VERSION;
				return;
			}

		if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrt2Changed()) {
			InitializeSerStreams();
		}
		int tmp = iDoSerPortVerification();
		if (tmp != SP2_SUCCESS) {
			returnCode = tmp;
			return;
		}

		if (inSt == null || outSt == null) {
			returnCode = SP2_FAILED;
			return;
		}

		if (stData == null || stData.length() == 0) {
			returnCode = SP2_PARAM_ERROR;
			return;
		}
		if (gSetup.iGetCurrentMode() != 6) {
			int i = gSetup.iModeChange(6, outSt, inSt);
			if (i != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return;
			}
		}
		byte[] cmd = new byte[0];

		try {
			// stData is hex text; malformed input is reported as SP2_PARAM_ERROR after the mode is
			// restored.
			cmd = HexString.hexToBuffer(stData);

		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			returnCode = SP2_PARAM_ERROR;

			// The restore comes after the status is set, so a failed restore overwrites
			// SP2_PARAM_ERROR with SP2_INACTIVE_PERIPHERAL.
			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return;
				}
			}
			return;
		}
		try {
			outSt.flush();
			outSt.write(cmd);
			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return;
				}
			}
			returnCode = SP2_SUCCESS;
			if (help) {
				Setup.Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(cmd));
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The mode is restored before SP2_FAILED is set, so a write failure ends as
			// SP2_FAILED, or as SP2_INACTIVE_PERIPHERAL when the restore fails.
			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return;
				}
			}
			returnCode = SP2_FAILED;
		}
	}

	/**
	 * Same sequence as vSendData(String), but bData is sent as given with no hex decoding. Null or
	 * empty input gives SP2_PARAM_ERROR.
	 */
	public void vSendData(byte[] bData) {
		if (!gSetup.isFullMode())
			{
				returnCode = SP2_DEMO_VERSION;
				return;
			}

		if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrt2Changed()) {
			InitializeSerStreams();
		}
		int tmp = iDoSerPortVerification();
		if (tmp != SP2_SUCCESS) {
			returnCode = tmp;
			return;
		}

		if (inSt == null || outSt == null) {
			returnCode = SP2_FAILED;
			return;
		}

		if (bData == null || bData.length == 0) {
			returnCode = SP2_PARAM_ERROR;
			return;
		}
		if (gSetup.iGetCurrentMode() != 6) {
			int i = gSetup.iModeChange(6, outSt, inSt);
			if (i != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return;
			}
		}
		try {
			outSt.flush();
			outSt.write(bData);
			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return;
				}
			}
			returnCode = SP2_SUCCESS;
			if (help) {
				Setup.Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(bData));
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (gSetup.iGetCurrentMode() != 1) {
				int i = gSetup.iModeChange(1, outSt, inSt);
				if (i != 10) {
					returnCode = SP2_INACTIVE_PERIPHERAL;
					return;
				}
			}
			returnCode = SP2_FAILED;
		}
	}
}
