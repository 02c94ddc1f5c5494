package com.telrino.sdk;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The <code>SerialPort1</code> class represents the serial port, a.k.a, COM2/USB functionality 
 * of Prowess Mobile Kiosk. This class is used for serial port communication on the basis of Time OUT.
 * Prowess Mobile Kiosk waits for time specified as Timeout for the response data to be arrived.
 * Methods of this class can be used only if, <code>SDK is in FULL MODE</code> as well as <code>Serial Port 1 is only Active Peripheral</code>.
 */

public class SerialPort1 {

    private static final String TAG = "Prowess SDK 1.0" + SerialPort1.class.getSimpleName();

    /**
     * The returnCode variable holds the exit status of all the methods. Default value is <b>SP1_FAILED</b> till exit code is set.
     *
     * @see #iGetReturnCode()
     */
    private int returnCode = SP1_FAILED;

    /**
     * The help variable holds the debug value of all the methods. Debug value provides the log of response in text format.
     */
    private static volatile boolean help = Setup.help;

    /**
     * Every status except success is negative, so a negative returnCode always means the last call
     * did not fully succeed.
     */
    public static final int SP1_SUCCESS = 0;
    /**
     * this return status (-1) denotes some internal error occurred.
     */
    public static final int SP1_FAILED = -1;
    /**
     * This return status (-2) denotes that no data is present for reading.
     */
    public static final int SP1_NO_DATA = -2;
    /**
     * This return status (-6) denotes that time out has occurred while capturing data.
     */
    public static final int SP1_TIME_OUT = -6;
    /**
     * This return status (-7) denotes that incorrect parameters are passed by the user.
     */
    public static final int SP1_PARAM_ERROR = -7;
    /**
     * This return status (-8) denotes that incomplete data is received by the specified timeout.
     */
    public static final int SP1_PARTIAL_DATA_RECEIVED = -8;
    /**
     * This return code (-50) denotes that SDK is still in restricted mode and activation is a must to access peripherals.
     */
    public static final int SP1_ILLEGAL_LIBRARY = -50;

    /**
     * This return code (-51) denotes that SDK is not in full mode and purchase is a must to access peripherals.
     */
    public static final int SP1_DEMO_VERSION = -51;
    /**
     * This return code (-52) denotes that Serial Port 1 is not the active peripheral or the mode change failed.
     */
    public static final int SP1_INACTIVE_PERIPHERAL = -52;
    /**
     * This return code (-53) denotes that since SDK is using device list license file, it checks for the authenticity and availability of device id in the list.
     */
    public static final int SP1_INVALID_DEVICE_ID = -53;

    /**
     * The <code>timer</code> is used to set a timeout to Prowess Mobile Kiosk for capturing and accumulating data.
     */
    private static java.util.Timer timer;

    /**
     * The <code>task</code> is used to keep track of timer used.
     */
    private TimerTask task;

    /**
     * The <code>timeOut</code> variable is used for the default time-out value. Time-out unit is milliseconds(ms).
     */
    private long timeOut = 3600000;

    /**
     * The <code>toWaitSerPortStopRecv</code> is used to keep track of the timer status. If Timer is stopped, toWaitSerPortStopRecv becomes TRUE and control comes out of loop that is used for capturing data to be received from serial port
     */
    private volatile boolean toWaitSerPortStopRecv = false;

    /**
     * The <code>toWaitForAvailability</code> is used to keep track of available data at serial port. If data is available then toWaitForAvailability becomes TRUE
     */
    private volatile boolean toWaitForAvailability = false;

    /**
     * The <code>OutputStream</code> refers to binary output stream of serial port for Prowess Mobile Kiosk.
     */
    private OutputStream outSt;

    /**
     * The <code>InputStream</code> refers to binary input stream of serial port for Prowess Mobile Kiosk.
     */
    private InputStream inSt;

    /**
     * The <code>Setup</code> refers to instance of SDK installer class file for this session.
     */
    Setup gSetup;

    /**
     * The <code>AvailabilityThread</code> used to check the availability of data on serial port regularly till timeOut.
     */

    private AvailabilityThread checkDataIsAvailabe;

    /**
     *  The <code>timerComplete</code> is used to set a timeout for the complete data to be received. The timeout is set equal to the timeout passed by the user.
     */
    private static Timer timerComplete;

    /**
     *  The <code>taskComplete</code> is used to keep track of timer used for complete timeout.
     */
    private TimerTask taskComplete;

    /**
     *  The <code>timeOutComplete</code> variable is used to store the timeout used for the complete timer.
     */
    private static volatile long timeOutComplete = 0;

    /**
     *  The <code>toWaitCompleteStopRecv</code> is used to keep track of the timer status. It becomes TRUE when complete timeout happens. Then the control come out of while loop and error code is returned to user. 
     */
    private static volatile boolean toWaitCompleteStopRecv = false;

    /**
     *  This variable is used to set a timeout to flush the junk data from a serial ports. The default value of timeout is 300ms.
     */
    private Timer junktimer;

    /**
     *  The <code>junktask</code> is used to keep track of timer used for flushing the junk data.
     */
    private TimerTask junktask;

    /**
     *  This variable is used for the default time-out value for flushing the junk data.
     */
    private long junktimeOut = 300;

    /**
     *  The <code>toWaitForJunkAvailability</code> is used to keep track of the junk flushing status. When it becomes true the junk reading stops.
     */
    private volatile boolean toWaitForJunkAvailability = false;

    /**
     *  The <code>AvailabilityJunkThread</code> used to flush out the junk data at serial port.
     */
    private AvailabilityJunkThread checkJunkDataIsAvailabe;

    /**
     * @param setup  The <code>Setup</code> refers to instance of SDK installer class file for this session.
     * @param outSt  The outputstream of the serialport 1
     * @param inSt   The inputstream of the serialport 1
     * @throws Exception throws an exception for null parameters
     */
    public SerialPort1(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {
        // All three arguments are required. Any null throws, and no instance is created.
        if ((setup != null) && (outSt != null) && (inSt != null)) {
            this.inSt = inSt;
            this.outSt = outSt;
            gSetup = setup;
        } else {
            throw new Exception("Null Parameters");
        }
    }

    /**
     * Used to re-initialize the input output streams to Serial Port 1, if inputstream/outputstream is changed.
     */
    private void InitializeSerStreams() {
        // This takes the current global streams from gSetup and clears the serial-port changed
        // flag. Later calls skip the refresh until that flag is set again.
        inSt = gSetup.getInpStGlb();
        outSt = gSetup.getOutstGlb();
        gSetup.setIOstSerPrtChanged(false);
        if (help) Setup.Log.d(TAG, "IO streams Serial Port re initialized");
    }

    /**
     * Used to verify whether SER_PORT1 is the only active peripheral or not.
     *
     * @return status of verification.
     */
    private synchronized int iDoSerPortVerification() {
        // Checks run in this order: Serial Port 1 must be the active peripheral, then the library
        // mode is checked, then the device is reset, then the license type decides the result.
        if (!gSetup.isSER_PORT1()) {
            return SP1_INACTIVE_PERIPHERAL;
        }

        if (!gSetup.isDemoMode()){
            return SP1_ILLEGAL_LIBRARY;
        }
        // The reset runs on every verification that passes the first two checks, before the
        // license is examined.
        gSetup.doDeviceReset(outSt, inSt);

        if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEVICE_LIST) {
            if (gSetup.isDeviceVerified()) {
                return SP1_SUCCESS;
            } else {
                // Only a result of 10 counts as verified; any other result becomes
                // SP1_INVALID_DEVICE_ID.
                int res = gSetup.iVerifyDevice(null, outSt, inSt);
                if (res == 10) {
                    return SP1_SUCCESS;
                }
                return SP1_INVALID_DEVICE_ID;
            }
        } else if (gSetup.getCurrLicense() == Setup.LicnseTypes.FULL_VERSION) {
            return SP1_SUCCESS;
        } else if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEMO_MODE) {
            return SP1_SUCCESS;
        }
        // Any license type not handled above falls through to SP1_ILLEGAL_LIBRARY.
        return SP1_ILLEGAL_LIBRARY;
    }

    /**
     * The returnCode variable holds the exit status of all the methods. Default value is <b>SP1_FAILED</b> till exit code is set.
     * The returnCode variable is modified by all methods in order to make it accessible to outer world.
     *
     * @return ReturnCode of a particular method.
     * @see #SP1_DEMO_VERSION
     * @see #SP1_ILLEGAL_LIBRARY
     * @see #SP1_INACTIVE_PERIPHERAL
     * @see #SP1_SUCCESS
     * @see #SP1_FAILED
     * @see #SP1_NO_DATA
     * @see #SP1_TIME_OUT
     * @see #SP1_PARAM_ERROR
     * @see #SP1_PARTIAL_DATA_RECEIVED
     */
    public int iGetReturnCode() {
        // The streams are refreshed only when both flags are set. InitializeSerStreams clears the
        // serial-port flag, so the refresh happens once per change.
        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged()) {
            InitializeSerStreams();
        }
        return returnCode;
    }

    /**
     * This method creates a time out task which interrupts the availability thread once time out occurs and sets the time out status.
     */
    private TimerTask timeOutTask() {
        TimerTask timer = new TimerTask() {
            @Override
            public void run() {
                if (help) Setup.Log.d(TAG, "Timer Task to interrupt thread.........");
                // This runs on the Timer thread after timeOut ms. The volatile
                // toWaitSerPortStopRecv it raises is what the caller's wait loop polls every 50 or
                // 100 ms.
                checkDataIsAvailabe.setUncaughtExceptionHandler(null);
                checkDataIsAvailabe.interrupt();
                checkDataIsAvailabe = null;
                toWaitSerPortStopRecv = true;
                returnCode = SP1_TIME_OUT;
            }
        };
        return timer;
    }

    /**
     *  This method start the <code>timer</code> by spawning the background thread using <code>AvailabilityThread()</code> to check the availability of the data at serial port using <code>available()</code> method
     *  of <code>inputStream</code> of Serial Port 1.
     *
     *  @see java.util.Timer#Timer()
     *  @see java.io.InputStream#available()
     */
    private void startTimer() {
        try {
            if (help) Setup.Log.d(TAG, "Start Timer.........");
            checkDataIsAvailabe = new AvailabilityThread();
            checkDataIsAvailabe.start();
            timer = new java.util.Timer();
            task = timeOutTask();
            timer.schedule(task, timeOut);
        } catch (Exception e) {
            returnCode = SP1_FAILED;
        }
    }

    /**
     * This method cancels the <code>timer</code>.
     * This method also sets the variable <code>toWaitForAvailability</code> to TRUE, breaks the wait condition.
     * 
     * @see java.util.Timer#cancel()
     */
    private void cancelTimer() {
        try {
            if (help) Setup.Log.d(TAG, "Cancel Timer.........");
            // Raising toWaitForAvailability below breaks any wait loop still polling it. If timer
            // is already null, the exception is caught and returnCode becomes SP1_FAILED. Callers
            // overwrite that on their timeout and success paths.
            timer.cancel();
            task = null;
            timer = null;
            checkDataIsAvailabe = null;
            toWaitForAvailability = true;
        } catch (Exception e) {
            returnCode = SP1_FAILED;
        }
    }

    /**
     * This method is used to create the task for the timer used to set timeout for complete reading of response.
     * This method sets the variable <code>toWaitCompleteStopRecv</code> to TRUE if data is not received completely within timeout.
     *
     * @see #cancelTimer() #cancelTimerComplete()
     */
    private TimerTask timeOutTaskComplete() {
        TimerTask timerLocal = new TimerTask() {
            @Override
            public void run() {
                Setup.Log.v(TAG, " ### <<<<< <<<< " + timeOutComplete + " Complete Timeout Happened >>>> >>>>>");
                toWaitCompleteStopRecv = true;
                // The first-byte wait is left to its own timer, which fires with this one, so no
                // data at all is a time-out and not iRespLen zero bytes of partial data.
            }
        };
        return timerLocal;
    }

    /**
     * This method is used to start the timer thread for the timer used to set timeout for complete reading of response.
     *
     * @param lTimeOut  the timeout for complete data reception.
     * @param sError    the string used to debug the log.
     * @see #taskComplete
     * @see #timerComplete
     */
    private void startTimerComplete(long lTimeOut, String sError) {
        try {
            // The flag is cleared before scheduling, so a flag left from an earlier call does not
            // end this read at once.
            toWaitCompleteStopRecv = false;
            timerComplete = new java.util.Timer();
            taskComplete = timeOutTaskComplete();
            // timeOutComplete is used only in log messages.
            timeOutComplete = lTimeOut;
            Setup.Log.v(TAG, " ### <<<<< <<<< " + sError + " Complete Timer Started " + timeOutComplete + " >>>> >>>>>");
            timerComplete.schedule(taskComplete, lTimeOut);
        } catch (Exception e) {
        }
    }

    /**
     * This method cancels the Timer thread which is set for complete data packet reading.
     */
    private void cancelTimerComplete() {
        try {
            // Exceptions, such as timerComplete already being null, are ignored so this can be
            // called on every exit path.
            timerComplete.cancel();
            taskComplete = null;
            timerComplete = null;
            Setup.Log.v(TAG, " ### <<<<< <<<< Complete Timer Canceled >>>> >>>>>");
        } catch (Exception e) {
        }
    }

    /**
     * This method obtains the response from the serial port in the form of binary packets.
     * <p>
     * This method includes the following steps:<br>
     * <br>
     * <b>1.</b> Take the response data length and timeout as parameters from the user.<br>
     * <b>2.</b> Flush the OutputStream and wait till the data arrives or timer expired.<br>
     * <b>3.</b> If data is received successfully the control goes to step 4 else to step 6.<br>
     * <b>4.</b> Keep on reading the data till the data received is complete or the timeout is expired or some exception occurred.<br>
     * <b>5.</b> Return the data to the user.<br>
     * <b>6.</b> Return NULL.<br>
     * <br>
     *
     * @param lTimeOut		The time out to abort the reading process, after this period of time the capturing state is disabled.
     * @param iRespLen  	The length of the expected response in bytes.
     * @return          	<code>Byte</code> array possible if no error occurs otherwise returns <pre>null</pre>.
     * @see #SP1_DEMO_VERSION
     * @see #SP1_ILLEGAL_LIBRARY
     * @see #SP1_INACTIVE_PERIPHERAL
     * @see #SP1_SUCCESS
     * @see #SP1_FAILED
     * @see #SP1_NO_DATA
     * @see #SP1_TIME_OUT
     * @see #SP1_PARAM_ERROR
     * @see #SP1_PARTIAL_DATA_RECEIVED
     */
    public byte[] bReadBinaryData(long lTimeOut, int iRespLen) {
        int i, iExpectedData, iReadNow, iLeftToRead, iAvailabe, tmp, cnt;
        byte[] bRespBytes = null;

        // This is checked before the stream refresh and verification, so an SDK not in full mode
        // never touches the device.
        if (!gSetup.isFullMode()) {
            returnCode = SP1_DEMO_VERSION;
            return null;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged()) {
            InitializeSerStreams();
        }

        tmp = iDoSerPortVerification();
        if (tmp != SP1_SUCCESS) {
            returnCode = tmp;
            return null;
        }

        if ((inSt == null) || (outSt == null)) {
            returnCode = SP1_FAILED;
            return null;
        }
        // lTimeOut must be at least 1 ms. Zero and negative values are rejected before the port is
        // switched to mode 5.
        if (lTimeOut < 1) {
            returnCode = SP1_PARAM_ERROR;
            return null;
        }

        byte[] result = null;
        // mode 5: data sending mode
        if (gSetup.iGetCurrentMode() != 5) {
            i = gSetup.iModeChange(5, outSt, inSt);
            // iModeChange must return 10. Any other result is reported as SP1_INACTIVE_PERIPHERAL,
            // and the call ends before any timer is started.
            if (i != 10) {
                returnCode = SP1_INACTIVE_PERIPHERAL;
                return null;
            }
        }
        try {
            // startTimer schedules with this field. The 3600000 ms default would apply only if
            // startTimer ran without this assignment; every caller shown sets it first.
            this.timeOut = lTimeOut;
            toWaitSerPortStopRecv = false;
            toWaitForAvailability = false;
            outSt.flush();
            SystemClock.sleep(50);
            // The timers start after the 50 ms pause, so that pause is not counted against
            // lTimeOut.
            startTimer();
            // Both timers get the same lTimeOut and start together, so the complete timer also
            // counts the wait for the first byte. With lTimeOut 5000 and a first byte at 4000 ms,
            // only about 1000 ms remain to read the rest before SP1_PARTIAL_DATA_RECEIVED.
            startTimerComplete(lTimeOut, " bReadBinaryData ");

            while (true) {
                if (help) {
                    Setup.Log.e(TAG, "I am wating for input - Rcv : " + toWaitSerPortStopRecv + ", Avi : " + toWaitForAvailability);
                }
                // On timeout, both timers are stopped and the port is put back to mode 1 before
                // returning null. A failed mode change replaces SP1_TIME_OUT with
                // SP1_INACTIVE_PERIPHERAL.
                if (toWaitSerPortStopRecv) {
                    cancelTimer();
                    cancelTimerComplete();
                    returnCode = SP1_TIME_OUT;
                    // mode 1: waiting mode
                    if (gSetup.iGetCurrentMode() != 1) {
                        i = gSetup.iModeChange(1, outSt, inSt);
                        if (i != 10) {
                            returnCode = SP1_INACTIVE_PERIPHERAL;
                            return null;
                        }
                    }
                    return null;
                }
                SystemClock.sleep(50);
                if (!toWaitForAvailability) {
                    continue;
                } else {
                    break;
                }
            }

            // This stops the first-byte timer now that data is readable. The flag is rechecked
            // because the timeout task may have fired just as data arrived.
            cancelTimer();
            if (toWaitSerPortStopRecv) {
                cancelTimer();
                cancelTimerComplete();
                returnCode = SP1_TIME_OUT;
                if (gSetup.iGetCurrentMode() != 1) {
                    i = gSetup.iModeChange(1, outSt, inSt);
                    if (i != 10) {
                        returnCode = SP1_INACTIVE_PERIPHERAL;
                        return null;
                    }
                }
                return null;
            }

            // An iRespLen of 0 skips the read loop but still waits for the first byte. A negative
            // value throws NegativeArraySizeException here, which the catch below handles.
            iExpectedData = iRespLen;
            bRespBytes = new byte[iExpectedData];
            BufferedInputStream bis = new BufferedInputStream(inSt);
            ByteBuffer mainbuf = new ByteBuffer();
            iReadNow = 0;
            iLeftToRead = iExpectedData;
            cnt = 0;
            boolean bPartialData = false;
            while (iLeftToRead > 0) {
                iAvailabe = bis.available();
                if (help) Setup.Log.d(TAG, "> Reading...... " + iAvailabe);
                // The complete-timeout flag is checked before every read, so bytes arriving after
                // it are not read. Whatever was appended so far is returned.
                if (!toWaitCompleteStopRecv) {
                    if (iAvailabe == 0) {
                        SystemClock.sleep(30);
                        if (help) Setup.Log.d(TAG, "> Continuing as NO DATA Available " + iAvailabe);
                        continue;
                    }
                } else {
                    cancelTimerComplete();
                    returnCode = SP1_PARTIAL_DATA_RECEIVED;
                    bPartialData = true;
                    if (help) Setup.Log.d(TAG, "> Incomplete data received " + cnt);
                    break;
                }
                // Sizing buf to iLeftToRead stops one read from taking more than was requested.
                // With iRespLen 10 and a first read of 4 bytes, iLeftToRead drops to 6 and the
                // next buffer holds 6.
                byte[] buf = new byte[iLeftToRead];
                iReadNow = bis.read(buf);
                cnt += iReadNow;
                mainbuf.appendBytes(buf, iReadNow);
                if (iReadNow > 0) {
                    iLeftToRead -= iReadNow;
                }
                SystemClock.sleep(30);
                if (help) Setup.Log.i(TAG, ">>> Expected  : " + iExpectedData + ", Read Now : " + iReadNow);
                if (help) Setup.Log.d(TAG, ">>> ReadSoFar : " + cnt + ", Read Again.......? " + iLeftToRead);
            }

            cancelTimerComplete();
            byte[] bRecdData = mainbuf.getBuffer();

            // The copy is capped at iRespLen, and a short response leaves the tail zero. With
            // iRespLen 8 and 5 bytes received, bytes 5 to 7 of the result are 0 and returnCode is
            // SP1_PARTIAL_DATA_RECEIVED.
            int cpyLen = bRecdData.length;
            if (cpyLen > bRespBytes.length) {
                cpyLen = bRespBytes.length;
            }
            System.arraycopy(bRecdData, 0, bRespBytes, 0, cpyLen);
            if (help)
                Setup.Log.d(TAG, "> Total Response : " + HexString.bufferToHex(bRespBytes, 0, cpyLen));

            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }
            }
            // Only a complete read in this call reports success; a partial one keeps the
            // partial-data status. The mode change back to 1 is checked first, so a failed restore
            // overrides both.
            if (!bPartialData)
                returnCode = SP1_SUCCESS;
            result = bRespBytes;
        } catch (Exception e) {
            if (help) Setup.Log.d(TAG, " bReadBinary SP1 Exception generated");
            e.printStackTrace();
            // A timeout already recorded by a timer thread is kept. Any other exception becomes
            // SP1_FAILED, including the one a negative iRespLen raises when the array is
            // allocated.
            if (returnCode != SP1_TIME_OUT) {
                returnCode = SP1_FAILED;
            }
            cancelTimerComplete();

            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }
            }
            return null;
        }
        return result;
    }

    /**
     * This method send some data to the serial port and then obtains the response from the serial port in the form of binary packets.
     * <p>
     * This method includes the following steps:<br>
     * <br>
     * <b>1.</b> Take the data packet, the expected response length and timeout as parameters from the user.<br>
     * <b>2.</b> Perform the verification. If the verification fails return NULL.<br>
     * <b>3.</b> If the I/O streams are null or the parameters are invalid return NULL.<br>
     * <b>4.</b> Send the data packet, then start timers for waiting for input and complete response according to user set timeout.<br>
     * <b>5.</b> If data is received the control goes to step 6 else return NULL.<br>
     * <b>6.</b> Keep on reading the data till the data received is complete or time is expired or some error occurred.<br>
     * <b>7.</b> Return the data to the user.<br>
     * <br>
     *
     * @param lTimeOut		The time out to abort the reading process, after this period of time the capturing state is disabled.
     * @param bDataToSend   The command packet to be sent to the Prowess Mobile Kiosk.
     * @param iRespLen  	The length of the expected response in bytes.
     * @return          	<code>Byte</code> array possible if no error occurs otherwise returns <pre>null</pre>.
     * @see #SP1_DEMO_VERSION
     * @see #SP1_ILLEGAL_LIBRARY
     * @see #SP1_INACTIVE_PERIPHERAL
     * @see #SP1_SUCCESS
     * @see #SP1_FAILED
     * @see #SP1_NO_DATA
     * @see #SP1_TIME_OUT
     * @see #SP1_PARAM_ERROR
     * @see #SP1_PARTIAL_DATA_RECEIVED
     */
    public byte[] bSendReceiveBinaryData(long lTimeOut, byte[] bDataToSend, int iRespLen) {
        int i, iExpectedData, iReadNow, iLeftToRead, iAvailabe, tmp, cnt;
        byte[] bRespBytes = null;

        if (!gSetup.isFullMode()) {
            returnCode = SP1_DEMO_VERSION;
            return null;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged()) {
            InitializeSerStreams();
        }

        tmp = iDoSerPortVerification();
        if (tmp != SP1_SUCCESS) {
            returnCode = tmp;
            return null;
        }

        if ((inSt == null) || (outSt == null)) {
            returnCode = SP1_FAILED;
            return null;
        }
        if (lTimeOut < 1) {
            returnCode = SP1_PARAM_ERROR;
            return null;
        }

        // A null or empty packet is rejected before any mode change, so nothing is sent and the
        // port stays in its current mode.
        if((bDataToSend == null) || (bDataToSend.length == 0) ){
            returnCode = SP1_PARAM_ERROR;
            return null;
        }

        byte[] result = null;
        if (gSetup.iGetCurrentMode() != 5) {
            i = gSetup.iModeChange(5, outSt, inSt);
            if (i != 10) {
                returnCode = SP1_INACTIVE_PERIPHERAL;
                return null;
            }
        }
        this.timeOut = lTimeOut;
        toWaitSerPortStopRecv = false;
        toWaitForAvailability = false;
        try {
            outSt.flush();
            // The packet is written before the timers start, so lTimeOut measures only the wait
            // for the reply.
            outSt.write(bDataToSend);
            SystemClock.sleep(50);
            startTimer();
            startTimerComplete(lTimeOut, " bReadBinaryData ");

            while (true) {
                if (help) {
                    Setup.Log.e(TAG, "I am wating for input - Rcv : " + toWaitSerPortStopRecv + ", Avi : " + toWaitForAvailability);
                }
                if (toWaitSerPortStopRecv) {
                    cancelTimer();
                    cancelTimerComplete();
                    returnCode = SP1_TIME_OUT;
                    if (gSetup.iGetCurrentMode() != 1) {
                        i = gSetup.iModeChange(1, outSt, inSt);
                        if (i != 10) {
                            returnCode = SP1_INACTIVE_PERIPHERAL;
                            return null;
                        }
                    }
                    return null;
                }
                SystemClock.sleep(100);
                if (!toWaitForAvailability) {
                    continue;
                } else {
                    break;
                }
            }

            cancelTimer();
            if (toWaitSerPortStopRecv) {
                cancelTimer();
                cancelTimerComplete();
                returnCode = SP1_TIME_OUT;
                if (gSetup.iGetCurrentMode() != 1) {
                    i = gSetup.iModeChange(1, outSt, inSt);
                    if (i != 10) {
                        returnCode = SP1_INACTIVE_PERIPHERAL;
                        return null;
                    }
                }
                return null;
            }

            iExpectedData = iRespLen;
            bRespBytes = new byte[iExpectedData];
            BufferedInputStream bis = new BufferedInputStream(inSt);
            ByteBuffer mainbuf = new ByteBuffer();
            iReadNow = 0;
            iLeftToRead = iExpectedData;
            cnt = 0;
            boolean bPartialData = false;
            while (iLeftToRead > 0) {
                iAvailabe = bis.available();
                if (help) Setup.Log.d(TAG, "> Reading...... " + iAvailabe);
                if (!toWaitCompleteStopRecv) {
                    if (iAvailabe == 0) {
                        SystemClock.sleep(30);
                        if (help) Setup.Log.d(TAG, "> Continuing as NO DATA Available " + iAvailabe);
                        continue;
                    }
                } else {
                    cancelTimerComplete();
                    returnCode = SP1_PARTIAL_DATA_RECEIVED;
                    bPartialData = true;
                    if (help) Setup.Log.d(TAG, "> Incomplete data received " + cnt);
                    break;
                }
                byte[] buf = new byte[iLeftToRead];
                iReadNow = bis.read(buf);
                cnt += iReadNow;
                mainbuf.appendBytes(buf, iReadNow);
                if (iReadNow > 0) {
                    iLeftToRead -= iReadNow;
                }
                SystemClock.sleep(30);
                if (help) Setup.Log.i(TAG, ">>> Expected  : " + iExpectedData + ", Read Now : " + iReadNow);
                if (help) Setup.Log.d(TAG, ">>> ReadSoFar : " + cnt + ", Read Again.......? " + iLeftToRead);
            }

            cancelTimerComplete();
            byte[] bRecdData = mainbuf.getBuffer();

            int cpyLen = bRecdData.length;
            if (cpyLen > bRespBytes.length) {
                cpyLen = bRespBytes.length;
            }
            System.arraycopy(bRecdData, 0, bRespBytes, 0, cpyLen);
            if (help)
                Setup.Log.d(TAG, "> Total Response : " + HexString.bufferToHex(bRespBytes, 0, cpyLen));

            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }
            }
            if (!bPartialData)
                returnCode = SP1_SUCCESS;
            result = bRespBytes;
        } catch (Exception e) {
            if (help) Setup.Log.d(TAG, " bReadBinary SP1 Exception generated");
            e.printStackTrace();
            if (returnCode != SP1_TIME_OUT) {
                returnCode = SP1_FAILED;
            }
            cancelTimerComplete();

            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }
            }
            return null;
        }
        return result;
    }

    /**
     * This method will obtain the ASCII string from barcode scanner attached to COM2/USB.
     * <p>
     * This method includes the following steps:<br>
     * <br>
     * <b>1.</b> Take Timeout as parameters from the user.<br>
     * <b>2.</b> Wait till any data arrives or timer expired.<br>
     * <b>3.</b> If data is received successfully the control goes to step 4 else to step 6.<br>
     * <b>4.</b> Read the data received and convert it to string.<br>
     * <b>5.</b> Return string to the user.<br>
     * <b>6.</b> Return NULL.<br>
     * <br>
     *
     * @param lTimeOut  The time out to abort the reading process, after this period of time the capturing state is disabled.
     * @return          <code>String</code> is possible if no error occurs otherwise returns <pre>null</pre>.
     * @see #SP1_DEMO_VERSION
     * @see #SP1_ILLEGAL_LIBRARY
     * @see #SP1_INACTIVE_PERIPHERAL
     * @see #SP1_SUCCESS
     * @see #SP1_FAILED
     * @see #SP1_NO_DATA
     * @see #SP1_TIME_OUT
     * @see #SP1_PARAM_ERROR
     * @see #SP1_PARTIAL_DATA_RECEIVED
     */
    public String stScanBarCode(long lTimeOut) {
        int tmp, i;
        String stRespString = null;
        if (!gSetup.isFullMode()) {
            returnCode = SP1_DEMO_VERSION;
            return null;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged()) {
            InitializeSerStreams();
        }

        tmp = iDoSerPortVerification();
        if (tmp != SP1_SUCCESS) {
            returnCode = tmp;
            return null;
        }

        if ((inSt == null) || (outSt == null)) {
            returnCode = SP1_FAILED;
            return null;
        }

        if (lTimeOut < 1) {
            returnCode = SP1_PARAM_ERROR;
            return null;
        }

        if (gSetup.iGetCurrentMode() != 5) {
            i = gSetup.iModeChange(5, outSt, inSt);
            if (i != 10) {
                returnCode = SP1_INACTIVE_PERIPHERAL;
                return null;
            }
        }
        this.timeOut = lTimeOut;
        toWaitSerPortStopRecv = false;
        toWaitForAvailability = false;
        // The scan is read once into this 100-byte buffer, so at most 100 bytes are returned.
        byte[] res = new byte[100];
        try {
            outSt.flush();
            SystemClock.sleep(50);
            startTimer();
            while (true) {
                if (help) {
                    Setup.Log.e(TAG, "I am wating for input - Rcv : " + toWaitSerPortStopRecv + ", Avi : " + toWaitForAvailability);
                }
                if (toWaitSerPortStopRecv) {
                    cancelTimer();
                    returnCode = SP1_TIME_OUT;
                    if (gSetup.iGetCurrentMode() != 1) {
                        i = gSetup.iModeChange(1, outSt, inSt);
                        if (i != 10) {
                            returnCode = SP1_INACTIVE_PERIPHERAL;
                            return null;
                        }
                    }
                    return null;
                }
                SystemClock.sleep(100);
                if (!toWaitForAvailability) {
                    continue;
                } else {
                    break;
                }
            }

            cancelTimer();
            if (toWaitSerPortStopRecv) {
                cancelTimer();
                returnCode = SP1_TIME_OUT;
                if (gSetup.iGetCurrentMode() != 1) {
                    i = gSetup.iModeChange(1, outSt, inSt);
                    if (i != 10) {
                        returnCode = SP1_INACTIVE_PERIPHERAL;
                        return null;
                    }
                }
                return null;
            }

            // After the first byte arrives, this 500 ms pause lets the rest of the scan arrive
            // before the single read. Bytes arriving later are not part of this result.
            SystemClock.sleep(500);

            int BytNo = inSt.read(res);
            if (help) Setup.Log.d("New Data", " Current read data length: " + BytNo);
            // The whole 100-byte buffer is converted, not only the BytNo bytes read. String.trim
            // then strips leading and trailing characters at or below space.
            stRespString = HexString.hexToString(HexString.bufferToHex(res));
            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }
            }
            returnCode = SP1_SUCCESS;
            return stRespString.trim();
        } catch (Exception e) {
            if (help) Setup.Log.d(TAG, "SP1 stScanBarcode Exception generated");
            e.printStackTrace();
            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }
            }

            // The mode is restored first, so a failed restore yields SP1_INACTIVE_PERIPHERAL.
            // Otherwise a timeout set by a timer thread is kept and other errors become
            // SP1_FAILED.
            if (returnCode != SP1_TIME_OUT) {
                returnCode = SP1_FAILED;
            }
            return null;
        }
    }

    /**
     * This method is used to send the data on a serial port.
     * <p>
     * This method includes the following steps:<br>
     * <br>
     * <b>1.</b> First of all, take data to be sent in the form of a hex string as a parameter.<br>
     * <b>2.</b> Perform the verification. If the verification fails the method returns.<br>
     * <b>3.</b> If the I/O streams are null or the data is empty the method returns with an error code.<br>
     * <b>4.</b> Convert the hex string to binary and send it to serial port. If the string can not be converted the parameter error is set.<br>
     * <b>5.</b> Set the return code as command executed successfully or failed. <br>
     * <br>
     *
     * @param stData 	Command string to be sent to the device attached to serial port.
     * @see #SP1_DEMO_VERSION
     * @see #SP1_ILLEGAL_LIBRARY
     * @see #SP1_INACTIVE_PERIPHERAL
     * @see #SP1_SUCCESS
     * @see #SP1_FAILED
     * @see #SP1_NO_DATA
     * @see #SP1_TIME_OUT
     * @see #SP1_PARAM_ERROR
     * @see #SP1_PARTIAL_DATA_RECEIVED
     */
    public void vSendData(String stData) {
        if (!gSetup.isFullMode()) {
            returnCode = SP1_DEMO_VERSION;
            return;
        }
        int tmp;
        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged()) {
            InitializeSerStreams();
        }

        tmp = iDoSerPortVerification();
        if (tmp != SP1_SUCCESS) {
            returnCode = tmp;
            return;
        }

        if ((inSt == null) || (outSt == null)) {
            returnCode = SP1_FAILED;
            return;
        }

        // A null or empty string is rejected before the mode change, so the port stays in its
        // current mode.
        if ((stData == null) || (stData.length() == 0)) {
            returnCode = SP1_PARAM_ERROR;
            return;
        }

        int i;
        if (gSetup.iGetCurrentMode() != 5) {
            i = gSetup.iModeChange(5, outSt, inSt);
            if (i != 10) {
                returnCode = SP1_INACTIVE_PERIPHERAL;
                return;
            }
        }
        byte[] cmd = new byte[0];
        try {
            // A string that hexToBuffer rejects sets SP1_PARAM_ERROR. Mode 1 is still restored
            // afterwards, and a failed restore replaces the code with SP1_INACTIVE_PERIPHERAL.
            cmd = HexString.hexToBuffer(stData);
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
            returnCode = SP1_PARAM_ERROR;
            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return;
                }
            }
            return;
        }
        try {
            outSt.flush();
            outSt.write(cmd);
            // Mode 1 is restored before success is reported. A failed restore returns
            // SP1_INACTIVE_PERIPHERAL even though the bytes were already written.
            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return;
                }
            }
            returnCode = SP1_SUCCESS;
            if (help)
                Setup.Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(cmd));
        } catch (IOException e) {
            // On a write error the port is still returned to mode 1. SP1_FAILED is set last unless
            // that restore fails.
            e.printStackTrace();
            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return;
                }
            }
            returnCode = SP1_FAILED;
        }
    }

    /**
     * This method is used to send the data on a serial port.
     * <p>
     * This method includes the following steps:<br>
     * <br>
     * <b>1.</b> First of all, take data to be sent in the form of a <code>byte</code> array as a parameter.<br>
     * <b>2.</b> Perform the verification. If the verification fails the method returns.<br>
     * <b>3.</b> If the I/O streams are null or the data is empty the method returns with an error code.<br>
     * <b>4.</b> Send the data to serial port.<br>
     * <b>5.</b> Set the return code as command executed successfully or failed. <br>
     * <br>
     *
     * @param bData     The command packet to be sent to the Prowess Mobile Kiosk.
     * @see #SP1_DEMO_VERSION
     * @see #SP1_ILLEGAL_LIBRARY
     * @see #SP1_INACTIVE_PERIPHERAL
     * @see #SP1_SUCCESS
     * @see #SP1_FAILED
     * @see #SP1_NO_DATA
     * @see #SP1_TIME_OUT
     * @see #SP1_PARAM_ERROR
     * @see #SP1_PARTIAL_DATA_RECEIVED
     */
    public void vSendData(byte[] bData) {
        if (!gSetup.isFullMode()) {
            returnCode = SP1_DEMO_VERSION;
            return;
        }
        int tmp;

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged()) {
            InitializeSerStreams();
        }

        tmp = iDoSerPortVerification();
        if (tmp != SP1_SUCCESS) {
            returnCode = tmp;
            return;
        }

        if ((inSt == null) || (outSt == null)) {
            returnCode = SP1_FAILED;
            return;
        }

        // A null or empty array is rejected before the mode change, so nothing is sent.
        if ((bData == null) || (bData.length == 0)) {
            returnCode = SP1_PARAM_ERROR;
            return;
        }

        int i;
        if (gSetup.iGetCurrentMode() != 5) {
            i = gSetup.iModeChange(5, outSt, inSt);
            if (i != 10) {
                returnCode = SP1_INACTIVE_PERIPHERAL;
                return;
            }
        }
        try {
            outSt.flush();
            outSt.write(bData);
            // As with the string variant, a failed return to mode 1 is reported even though bData
            // was already written.
            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return;
                }
            }
            returnCode = SP1_SUCCESS;
            if (help)
                Setup.Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(bData));
        } catch (IOException e) {
            e.printStackTrace();
            if (gSetup.iGetCurrentMode() != 1) {
                i = gSetup.iModeChange(1, outSt, inSt);
                if (i != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return;
                }
            }
            returnCode = SP1_FAILED;
        }
    }


    /**
     * This method creates a time out task for flushing out the junk data present at serial port 1.
     * This method interrupts the thread once time out occurs and sets <code>toWaitForJunkAvailability</code>.
     *
     * @see #checkJunkDataIsAvailabe
     */
    private TimerTask timeOutJunkTask() {
        TimerTask timer = new TimerTask() {
            @Override
            public void run() {
                // This runs on the junk Timer thread after junktimeOut ms. It interrupts the
                // reader and raises toWaitForJunkAvailability, which ends the loop in
                // vFlushJunkData.
                checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
                checkJunkDataIsAvailabe.interrupt();
                checkJunkDataIsAvailabe = null;
                toWaitForJunkAvailability = true;
            }
        };
        return timer;
    }

    /**
     * This method starts the <code>junkTimer</code> by spawning the background thread using AvailabilityJunkThread to check the availability of the junk data at serial port using available() method
     * of InputStream of Serial Port 1.
     *
     * @see #junktimer
     * @see #timeOutJunkTask()
     * @see AvailabilityJunkThread
     */
    private void startJunkTimer() {
        try {
            checkJunkDataIsAvailabe = new AvailabilityJunkThread();
            checkJunkDataIsAvailabe.start();
            junktimer = new java.util.Timer();
            junktask = timeOutJunkTask();
            // junktimeOut is 300 ms, so each flush window has a fixed length, independent of any
            // user timeout.
            junktimer.schedule(junktask, junktimeOut);
        } catch (Exception e) {
            returnCode = SP1_FAILED;
        }
    }

    /**
     * This method cancels the <code>junkTimer</code> and interrupts the checkJunkDataIsAvailabe thread.
     * This method also sets the variable <code>toWaitForJunkAvailability</code> to TRUE.
     *
     * @see #junktimer
     * @see #checkJunkDataIsAvailabe
     */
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
            returnCode = SP1_FAILED;
        }
    }

    /**
     * This method flushes the junk data if present at serial port.
     * The timeout period of this method is <b>300 ms</b>.
     *
     * @see #startJunkTimer()
     * @see #cancelJunkTimer()
     * @see #toWaitForJunkAvailability
     */
    private void vFlushJunkData() {
        try {
            if (help) Setup.Log.i(TAG, "FlushJunkData");
            // The flag is cleared before the thread starts; a flag left from an earlier flush
            // would otherwise stop the reader at once.
            toWaitForJunkAvailability = false;
            startJunkTimer();
            // This waits in 50 ms steps until the junk timer sets the flag, so a flush takes
            // roughly 300 to 350 ms, plus the final 50 ms pause.
            while (true) {
                SystemClock.sleep(50);
                if (!toWaitForJunkAvailability) {
                    continue;
                } else {
                    break;
                }
            }
            cancelJunkTimer();
            cancelJunkTimer();
            SystemClock.sleep(50);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The <code>AvailabilityJunkThread</code> class is used to read and discard the JUNK data on serial port regularly till junkTimeOut.
     */
    private class AvailabilityJunkThread extends Thread {
        @Override
        public void run() {
            try {
                int avi = 0, readnow;
                while (true) {
                    avi = 0;
                    // Polls every 50 ms until bytes are readable or the flush window ends.
                    do {
                        // Only available() runs under the stream lock; the read below is not
                        // synchronized.
                        synchronized (inSt) {
                            avi = inSt.available();
                        }
                        SystemClock.sleep(50);
                    } while ((avi == 0) && (!toWaitForJunkAvailability));
                    SystemClock.sleep(25);
                    if (!toWaitForJunkAvailability) {
                        readnow = 0;
                        // The flag is rechecked right before reading so no bytes are taken after
                        // the window closes. The bytes read are discarded.
                        if ((avi > 0) && (!toWaitForJunkAvailability)) {
                            byte[] junkData = new byte[avi];
                            readnow = inSt.read(junkData);
                        }
                        SystemClock.sleep(50);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception, such as one following the timer's interrupt, ends the flush by
                // raising the flag.
                if (help)
                    Setup.Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                toWaitForJunkAvailability = true;
                e.printStackTrace();
            }
            // This thread was created without a Runnable, so Thread.run does nothing here.
            super.run();
        }
    }

    /**
     * The <code>AvailabilityThread</code> class is used to check the availability of data on serial port regularly till timeOut.
     */
    class AvailabilityThread extends Thread {
        @Override
        public void run() {
            try {
                if (help) Setup.Log.e(TAG, "Checking the availability.......!");
                int avi = 0;
                // This loop ends once at least one byte is readable. With the 200 ms sleep,
                // arrival can be noticed up to about 200 ms late. SystemClock.sleep does not throw
                // on interrupt; it keeps it as the thread's flag. So the interrupt sent by
                // timeOutTask is tested after each sleep and thrown, which the catch turns into a
                // timeout, and a timed-out wait leaves no thread polling.
                do {
                    synchronized (inSt) {
                        avi = inSt.available();
                    }
                    SystemClock.sleep(200);
                    if (isInterrupted())
                        throw new InterruptedException();
                } while (avi == 0);
                toWaitForAvailability = true;
                if (help) Setup.Log.d(TAG, "Something is Available.......: " + avi);
            } catch (Exception e) {
                // Any exception here is reported as a timeout, including one that follows the
                // timeout interrupt. Both wait flags are raised so the caller's wait loop exits
                // and returns SP1_TIME_OUT.
                if (help)
                    Setup.Log.e(TAG, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                toWaitForAvailability = true;
                toWaitSerPortStopRecv = true;
                returnCode = SP1_TIME_OUT;
                e.printStackTrace();
            }
            // This thread was created without a Runnable, so Thread.run does nothing here.
            super.run();
        }
    }
}
