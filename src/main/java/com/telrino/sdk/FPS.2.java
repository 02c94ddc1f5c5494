package com.telrino.sdk;

import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class has methods pertaining to FPS.
 */

public class FPS {
	private byte[] res;
	private int returnCode = 0x00;
	/**
	 * Copied once when the class loads. Later changes to Setup.help are not seen here.
	 */
	private static volatile boolean help = Setup.help;
    private ByteBuffer buffer=null;

	private OutputStream outSt;
	private InputStream inSt;
	private static byte[] ENROLL_INIT_ASYNC ;
    private static byte[] ENROLL_PK_MAT_INIT_ASYNC;
	private enum TemplateModes {INVALID_MODE, Template_Mode, Compresed_Mode,
			Uncompressed_Mode, Wsq_Mode;
	}

	private TemplateModes CurrentTempMode = TemplateModes.INVALID_MODE;

	Setup gSetup;

	private Timer junktimer;
	private TimerTask junktask;
	/**
	 * Milliseconds the drain thread runs before the timer stops it.
	 */
	private long junktimeOut = 200;
	/**
	 * Volatile because the timer thread writes this flag while the caller and drain threads read
	 * it.
	 */
	private volatile boolean toWaitForJunkAvailability = false;
	private AvailabilityJunkThread checkJunkDataIsAvailabe;

	private class AvailabilityJunkThread extends Thread {
		@Override
		public void run() {
			// Reads and discards junk data until the timer stops the wait
			try {
				int avi = 0;
				while (true) {
					avi = 0;
					do {
						// The drain thread and any other reader of this stream lock the same
						// object, so available() and read() never run alongside another read.
						synchronized (inSt) {
							avi = inSt.available();
						}
						SystemClock.sleep(50);
					} while (avi == 0 && !toWaitForJunkAvailability);
					SystemClock.sleep(25);
					if (toWaitForJunkAvailability) {
						break;
					}
					int readnow = 0;
					if (avi > 0 && !toWaitForJunkAvailability) {
						// Reads up to the count reported by available() and drops the bytes. A
						// shorter read is not retried.
						byte[] junkData = new byte[avi];
						synchronized (inSt) {
							readnow = inSt.read(junkData);
						}
					}
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				// Any stream error also raises the stop flag, so the waiting loop in
				// vFlushJunkData still ends.
				toWaitForJunkAvailability = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	/** Timer Task for junk data wait time out */
	private TimerTask timeOutJunkTask() { // - timer task
		TimerTask timer = new TimerTask() {
			@Override
			public void run() {
				// Runs once, junktimeOut ms after scheduling. SystemClock.sleep ignores
				// interrupts, so the drain thread stops only when it sees the flag set here.
				checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
				checkJunkDataIsAvailabe.interrupt();
				checkJunkDataIsAvailabe = null;
				toWaitForJunkAvailability = true;
			}
		};
		return timer;
	}

	/**
	 * Private Method to flush Junk Data , starts a junk data consuming
	 * thread , wait for junk data to clear for certain time Thread
	 * paused handled by time
	 */
	private void startJunkTimer() {
		try {

			checkJunkDataIsAvailabe = new AvailabilityJunkThread();
			checkJunkDataIsAvailabe.start();

			junktimer = new Timer();
			junktask = timeOutJunkTask();
			junktimer.schedule(junktask, junktimeOut);
		}

		catch (Exception e) {
			returnCode = -1;
		}
	}

	/** Private Method to Close Junk Data Thread and remaining services stopped */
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
			returnCode = -1;
		}
	}

	/** Private Method to flush Junk Data */
	private void vFlushJunkData() {
		try {
			if (help)
				Log.i("Prowess SDK 1.0FPS", "FlushJunkData");
			// Cleared before the thread starts so the loop below blocks until the timer or a
			// stream error sets it.
			toWaitForJunkAvailability = false;
			startJunkTimer();
			do {
				SystemClock.sleep(50);
			} while (!toWaitForJunkAvailability);

			cancelJunkTimer();

			cancelJunkTimer(); // repeat ,ensures cancel
			// With the 200 ms timer, one flush takes at least about 700 ms.
			SystemClock.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

   /**
	* Constructor to link with setup class
	* @param setup
	* @param out
	* @param in
	* @throws Exception
	*/
	public FPS(Setup setup, OutputStream out, InputStream in) throws Exception {
		// All three arguments are required. Any null throws before a field is set.
		if (setup != null && out != null && in != null) {
			this.inSt = in;
			this.outSt = out;
			gSetup = setup;

		} else {
			throw new Exception("Null Parameters");
		}
	}


	/**
	 * Private Method to reload the FPS streams from the global setup streams
	 */
	private void InitializeFpsStreams() {
		inSt = gSetup.getInpStGlb();
		outSt = gSetup.getOutstGlb();
		// Clearing the FPS flag means the streams are reloaded only after Setup flags a change
		// again.
		gSetup.setIOstFPScnrChanged(false);
		if (help) {
			Log.d("Prowess SDK 1.0FPS", "IO streams FPS re initialized");
		}
	}

	/**
	 * Method to do FPS verification before capture
	 * 
	 * @return CONST INT is reason for success and failure
	 */

	private synchronized int iDoFpsVerification() {


		if(!gSetup.isFPS())
			return -52;
		if(!gSetup.isDemoMode())
		returnCode = -50;

		// The device is reset on every call, before any license check.
		gSetup.doDeviceReset(outSt, inSt);
		// A device already verified is not verified again. Otherwise only a result of 10 from
		// iVerifyDevice counts as success.
		if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEVICE_LIST) {
			if (gSetup.isDeviceVerified()) {
				return -5;
			}

			int res = gSetup.iVerifyDevice(null, outSt, inSt);
			if (res == 10)
				return -5;
			else
				return -53;
		}

		else if (gSetup.getCurrLicense() == Setup.LicnseTypes.FULL_VERSION)
		    return -5;

		else if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEMO_MODE)
			return -5;
        // Any other license type fails with -50, whatever returnCode was set to above.
        return -50;

	}


    /** Public method to capture PK MAT template data */
    public byte[] bFpsCapturePKMAT(FpsConfig fpsConfig) {

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged()) { // check i/o stream changed
            InitializeFpsStreams();
        }
        int tmp = iDoFpsVerification();
        // -5 is the success code. Any other code is kept in returnCode and null is returned.
        if (tmp != -5) { //  verification
            returnCode = tmp;
            return null;
        }

        if (inSt != null && outSt != null) {

            // Switches to mode 2 only when needed. A change result other than 10 gives -52.
            if (gSetup.iGetCurrentMode() != 2) { //Setup Mode change
                int i = gSetup.iModeChange(2, outSt, inSt);
                if (i != 10) {
                    returnCode = -52;
                    return null;
                }
            }

            CurrentTempMode = TemplateModes.INVALID_MODE;
            return   bFPsCapturePKMAT1(outSt, inSt,fpsConfig);

        }
        returnCode = -1;
        return null;
    }

    /** Private Method for Capture executed as challenge and response */
    private byte[] bFPsCapturePKMAT1(OutputStream outSt, InputStream inSt,
                                 FpsConfig fpsConfig) {
        if (help)Log.d("Prowess SDK 1.0FPS", "bFPsCaptureTemplate ");

        boolean flag = false;
        byte res1[] = new byte[0];

        // Check parameters of FpsConfig
        if (fpsConfig.getNoOfFinger() == 0 || fpsConfig.getNoOfFinger() == 1)
            flag = true;

        // Accepts noOfFinger 0 or 1 and a timeout from 0 to 120 inclusive. Anything else gives -3.
        if (flag == true && fpsConfig.getTimeOut() >= 0&& fpsConfig.getTimeOut() <= 120)
            flag = true;
        else
            flag = false;

        if ((flag == false)) {// Parameter Error
            if (help)
                Log.d("Prowess SDK 1.0FPS", "Parameter Error ");
            CurrentTempMode = TemplateModes.INVALID_MODE;
            returnCode = -3;
            return null;
        }
        try {
            int k = 0;
            if (fpsConfig.getNoOfFinger() == 0)
                k = 0;
            else
                k = 3;

            // The command array is static and shared by all instances, so byte 4 keeps this value
            // until the next capture writes it.
            if (fpsConfig.getTimeOut() > 0)
                ENROLL_PK_MAT_INIT_ASYNC[4] = fpsConfig.byTimeOut;
            else
                ENROLL_PK_MAT_INIT_ASYNC[4] = 0;

            CurrentTempMode = TemplateModes.Template_Mode;
            res1 = getPKMATTemplate(outSt, inSt, k);

            if (res1 == null) {

                if (help)
                    Log.e("Prowess SDK 1.0FPS", "Exception occoured in l_getFPTemplate ");
                buffer=new ByteBuffer();
                CurrentTempMode = TemplateModes.INVALID_MODE;
                returnCode = -1;
                return null;
            }
            if (help && res1 != null && res1.length > 2)
                Log.d("Prowess SDK 1.0FPS", "Resp l_getFPTemplate Data is :\n"
                        + HexString.bufferToHex(res1, 0, 2));

            // Only the byte at index 3 is checked. "FA" maps to timeout (-2) and every other value
            // counts as success.
            String responseV = HexString.bufferToHex(res1, 3, 1);
            // Time out Error
            if (responseV.equalsIgnoreCase("FA")) {
                if (help)
                    Log.d("Prowess SDK 1.0FPS", "Enroll FPS Time out occured");
                CurrentTempMode = TemplateModes.INVALID_MODE;
                returnCode = -2;
                return null;
                // Success case
            } else {
                if (help)
                    Log.d("Prowess SDK 1.0FPS", "Enroll FPS Success");
                CurrentTempMode = TemplateModes.Template_Mode;
                returnCode = -5;
            }
        } catch (Exception e) {
            if (help)
                Log.d("Prowess SDK 1.0FPS", "Exception in Capture " + e);

            CurrentTempMode = TemplateModes.INVALID_MODE;
            returnCode = -1;
            return null;
        }



        // Extract the template data from the response
        try {

            byte []bOutSend1 = new byte[512];
            // Responses over 500 bytes give the 512 bytes starting at offset 12, which is bytes 12
            // to 523. A response shorter than 524 bytes makes arraycopy throw, and the whole
            // packet is returned below instead.
            if (res1 != null && res1.length > 500) {

        System.arraycopy(res1, 12, bOutSend1, 0, bOutSend1.length);

        if (help) Log.d("Prowess SDK 1.0FPS", " PKMAT Capture"+HexString.bufferToHex(bOutSend1));
        returnCode = -5;
        return bOutSend1;
            }
    }
        catch (Exception e){
            if (help) Log.d("Prowess SDK 1.0FPS", "Exception in LAST"+e);
            if (help) e.printStackTrace();
        }

        // Default case
        returnCode = -5;
        // Shorter responses come back whole, still with returnCode -5.
        return res1; // return original packet


    }

	/**
	 * Public Method Module to check if WSQ image supported by device
	 * other cases no WSQ image supported
	 * 
	 * @return true if supported and false not supported
	 */
	public boolean isWSQSupported() {
		// A 0xB8 reply containing "CBM-E3" is enough. Otherwise a 0xBF reply must contain "WSQ".
		// Each query runs the full verification and reset again.
		byte[] bRes = bGetDevDetails((byte) (0xB8));
		if (bRes != null) {
			String sRes = new String(bRes);
			if (sRes.contains("CBM-E3")) {
				if (help)
					Log.e("Prowess SDK 1.0FPS", "CBM-E3 Identified " + sRes);
				return true;
			}
		}
		bRes = bGetDevDetails((byte) (0xBF));
		if (bRes != null) {
			String sRes = new String(bRes);
			if (sRes.contains("WSQ")) {
				if (help)
					Log.e("Prowess SDK 1.0FPS", "WSQ Identified " + sRes);
				return true;
			} 
		}
		return false;
	}

	/** Command for Device Details for device */
    private static byte[] READ_SERIAL_NO ;
	
	/** Public method to get device details */
	public byte[] bGetDevDetails(byte bType)
	{
		if (help)Log.d("Prowess SDK 1.0FPS", "bGetDevDetails ");
        // check i/o stream changed
        if (gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged()) {
            InitializeFpsStreams();
        }
        int tmp = iDoFpsVerification();
        //  verification
        if (tmp != -5) {
            returnCode = tmp;
            return null;
        }
		if (inSt != null && outSt != null) {

            //Setup Mode change
            if (gSetup.iGetCurrentMode() != 2) {
                int i = gSetup.iModeChange(2, outSt, inSt);
                if (i != 10) {
                    returnCode = -52;
                    return null;
                }
            }
			return bGetDevDetails(outSt,inSt, bType);
		}
		returnCode = -1;
		return null;
	}

	/** Private Method for device details executed as challenge and response */
	private byte[] bGetDevDetails(OutputStream outSt, InputStream inSt,
			byte bType) {
        if (help)Log.d("Prowess SDK 1.0FPS", "bGetDevDetails ");
        boolean flag = true;
        byte res1[] = new byte[0];

        // Only these three type bytes are sent. Any other gives -3 and no request.
        if (bType != (byte) 0xB8 && bType != (byte) 0x74 && bType != (byte) 0xBF) {
        	if (help)
        		Log.e("Prowess SDK 1.0FPS", "PARAM ERROR getDevDet ");
        	flag = false;
        }
        // The type byte is written into the shared command before the flag check, so it is stored
        // even when rejected.
        READ_SERIAL_NO[3] = bType;

        if (flag) {
        	try {
        		CurrentTempMode = TemplateModes.Template_Mode;
        		res1 = getDevDet(outSt, inSt);

        		if (res1 == null) {

        			if (help)
        				Log.e("Prowess SDK 1.0FPS", "Exception occoured in getDevDet ");
                    buffer=new ByteBuffer();
        			CurrentTempMode = TemplateModes.INVALID_MODE;
        			returnCode = -1;
        			return null;
        		}
        		if (help && res1 != null && res1.length > 2)
        			Log.d("Prowess SDK 1.0FPS", "Resp bGetDevDetails Data is :\n"
        					+ HexString.bufferToHex(res1, 0, 2));

        		String responseV = HexString.bufferToHex(res1, 3, 1);
        		// Time out Error
        		if (responseV.equalsIgnoreCase("FA")) {
                    if (help)
                        Log.d("Prowess SDK 1.0FPS", "Enroll FPS Time out occured");
                    CurrentTempMode = TemplateModes.INVALID_MODE;
                    returnCode = -2;
                    return null;
        		    // Success case
        		} else {
                    if (help)
                        Log.d("Prowess SDK 1.0FPS", "Enroll FPS Success");
                    CurrentTempMode = TemplateModes.Template_Mode;
                    returnCode = -5;
                }
        	} catch (Exception e) {
        		if (help)
        			Log.d("Prowess SDK 1.0FPS", "Exception in Capture " + e);

        		CurrentTempMode = TemplateModes.INVALID_MODE;
        		returnCode = -1;
        		return null;
        	}

        	if (help)Log.d("Prowess SDK 1.0FPS", "Recv fpscapture"+ HexString.bufferToHex(res1));
        	returnCode = -5;
        	return res1; 
        	}

               else {
        	 if (help)Log.d("Prowess SDK 1.0FPS", "Parameter Error ");
        	 CurrentTempMode = TemplateModes.INVALID_MODE;
        	 returnCode = -3;
        	return null;
        	}

        	}



	/**
	 * Public Method Module to extract minutiae data from fingerprint capture
	 * object
	 * 
	 * @param fpsConfig
	 *            capture settings
	 */
	public byte[] bFpsCaptureMinutiae(FpsConfig fpsConfig) {
		byte[] bdata = bFpsCaptureTemplate(fpsConfig);
		if (bdata != null && bdata.length > 0) 
		{
			// Drops the first 12 bytes of the template response. For example, a 600-byte response
			// yields 588 bytes.
			byte[] bOut = new byte[bdata.length - 12];
			System.arraycopy(bdata, 12, bOut, 0, bOut.length);
			return bOut;
		}
		return null;
	}

	/**
	 * Public Method to Capture with fingerPrint Setting
	 * 
	 * @param fpsConfig
	 *            capture settings
	 * @return captured template response
	 */
	public byte[] bFpsCaptureTemplate(FpsConfig fpsConfig) {
        if (gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged()) { // check i/o stream changed
            InitializeFpsStreams();
        }
        int tmp = iDoFpsVerification();
        if (tmp != -5) { //  verification
            returnCode = tmp;
            return null;
        }
		if (inSt != null && outSt != null) {

			if (gSetup.iGetCurrentMode() != 2) { //Setup Mode change
				int i = gSetup.iModeChange(2, outSt, inSt);
				if (i != 10) {
					returnCode = -52;
					return null;
				}
			}

			CurrentTempMode = TemplateModes.INVALID_MODE;
			return  bFPsCaptureTemplate(outSt, inSt,fpsConfig);

		}
		returnCode = -1;
		return null;
	}

	/** Private Method for Capture executed as challenge and response */
	private byte[] bFPsCaptureTemplate(OutputStream outSt, InputStream inSt,
			FpsConfig fpsConfig) {
		if (help)Log.d("Prowess SDK 1.0FPS", "bFPsCaptureTemplate ");

		boolean flag = false;
		byte res1[] = new byte[0];

		// Check parameters of FpsConfig
		if (fpsConfig.getNoOfFinger() == 0 || fpsConfig.getNoOfFinger() == 1)
			flag = true;

		// The threshold must be 0 to 100 inclusive, on top of the finger and timeout checks.
		if (flag == true && fpsConfig.getThreshold() >= 0&& fpsConfig.getThreshold() <= 100)
			flag = true;
		else
			flag = false;

		if (flag == true && fpsConfig.getTimeOut() >= 0&& fpsConfig.getTimeOut() <= 120)
			flag = true;
		else
			flag = false;

		if ((flag == false)) {// Parameter Error
			if (help)
				Log.d("Prowess SDK 1.0FPS", "Parameter Error ");
			CurrentTempMode = TemplateModes.INVALID_MODE;
			returnCode = -3;
			return null;
		}
		try {
			// Build as per Protocol
			int k = 0;
			if (fpsConfig.getNoOfFinger() == 0)
				k = 0;
			else
				k = 3;

			if (fpsConfig.getTimeOut() > 0)
				ENROLL_INIT_ASYNC[4] = fpsConfig.byTimeOut;
			else
				ENROLL_INIT_ASYNC[4] = 0;

			CurrentTempMode = TemplateModes.Template_Mode;
			int kx = fpsConfig.getThreshold();
			// The threshold fits in one byte after the range check. For example, 60 becomes 0x3C
			// at byte 6.
			byte kxx = (byte) ((0xFF) & kx);
			ENROLL_INIT_ASYNC[6] = kxx;
			
			if (help)Log.e("Prowess SDK 1.0FPS", ">>>>>>>>>> cmdNow = " + HexString.bufferToHex(ENROLL_INIT_ASYNC));
			if (help)Log.e("Prowess SDK 1.0FPS", ">>>>>>>>>>      k = " + ENROLL_INIT_ASYNC[6]);
			res1 = getFPTemplate(outSt, inSt, k);

			if (res1 == null) {

				if (help)
					Log.e("Prowess SDK 1.0FPS", "Exception occoured in l_getFPTemplate ");
				buffer=new ByteBuffer();
				CurrentTempMode = TemplateModes.INVALID_MODE;
				returnCode = -1;
				return null;
			}
			if (help && res1 != null && res1.length > 2)
				Log.d("Prowess SDK 1.0FPS", "Resp l_getFPTemplate Data is :\n"
						+ HexString.bufferToHex(res1, 0, 2));

			String responseV = HexString.bufferToHex(res1, 3, 1);
			// Time out Error
			if (responseV.equalsIgnoreCase("FA")) {
				if (help)
					Log.d("Prowess SDK 1.0FPS", "Enroll FPS Time out occured");
				CurrentTempMode = TemplateModes.INVALID_MODE;
				returnCode = -2;
				return null;
				// Success case
			} else {
				if (help)
					Log.d("Prowess SDK 1.0FPS", "Enroll FPS Success");
				CurrentTempMode = TemplateModes.Template_Mode;
				returnCode = -5;
			}
		} catch (Exception e) {
			if (help)
				Log.d("Prowess SDK 1.0FPS", "Exception in Capture " + e);

			CurrentTempMode = TemplateModes.INVALID_MODE;
			returnCode = -1;
			return null;
		}

		if (help)
			Log.d("Prowess SDK 1.0FPS", "Recv fpscapture"
					+ HexString.bufferToHex(res1));
		returnCode = -5;
		return res1; // return original packet

	}



	/**
	 * Method to get a WSQ compressed finger image
	 * @param bDatabuf
	 *            buffer receiving the image
	 * @param fpsConfig
	 *            {@link com.telrino.sdk.FpsConfig} capture settings
	 * @param iCompressionRatio
	 *            WSQ compression ratio
	 * @return result code
	 */
	public int iGetFingerImageCompressedWSQ(byte[] bDatabuf,
			FpsConfig fpsConfig, int iCompressionRatio) {


		// Needs full mode, otherwise -51. This method returns its codes directly and leaves
		// returnCode untouched.
		if(!gSetup.isFullMode())
			return -51;

		if (gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged()) { // check i/o stream changed
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp != -5) { //  verification
			return tmp;
		}

		if (inSt != null && outSt != null) {

			if (gSetup.iGetCurrentMode() != 2) { //Setup Mode change
				int i = gSetup.iModeChange(2, outSt, inSt);
				if (i != 10) {
					return -52;
				}
			}

			CurrentTempMode = TemplateModes.INVALID_MODE;
			return iGetFingerImageCompressed_new_wsq(outSt, inSt, bDatabuf,fpsConfig, iCompressionRatio);

		}
		return -1;
	}
}
