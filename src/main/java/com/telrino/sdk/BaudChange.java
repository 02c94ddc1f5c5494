/*
 * Drives a serial device and its BT link through a speed change, using fixed byte commands written
 * to one output stream and answered on one input stream. Each speed-change method first checks
 * Setup's mode and license flags, then sends commands through sendrecv, which writes, polls
 * available() until a reply arrives or a 5000 ms timer raises a flag, sleeps, and reads once.
 * Before a script, vFlushJunkData runs a drain thread for about 600 ms to discard stray input.
 * iSwitchPeripheral1152 reads a peripheral bit mask, resets, then switches the mode and speed of
 * each unit present, recording progress in a text log. The BT methods adopt new streams, also
 * stored in Setup, and number their steps from the static iLastStepNo.
 */
package com.telrino.sdk;

import android.os.SystemClock;

import com.telrino.sdk.Setup.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

//Change speed from 9600 to 115200

public class BaudChange
{
	/**
	 * Progress text for the peripheral script. iSwitchPeripheral1152 restarts it on each call and
	 * appends one line per step, so a caller can read through the getter how far the last run got,
	 * even after a -1 return.
	 */
	private String sLogSwitchPeriphral="";
	/**
	 * Same kind of log for the BT script, restarted by iSendBTSequence.
	 */
	private String sLogSwitchBT ="";
	public String getLogSwitchPeriphral(){return sLogSwitchPeriphral;}
	public String getLogSwitchBT(){return sLogSwitchBT;}
	
	/**
	 * Success is 10, and the scripts also treat 10 from Setup.iModeChange and iVerifyDevice as
	 * success.
	 */
	public static final int BC_SUCCESS = 10;
	public static final int BC_FAILURE = -1;
	public static final int BC_PARAM_ERROR = -2;
	public static final int BC_ILLEGAL_LIBRARY = -50;
	public static final int BC_DEMO_VERSION = -51;
	public static final int BC_INACTIVE_PERIPHERAL = -52;
	public static final int BC_INVALID_DEVICE_ID = -53;
	public static final int BC_DO_PERIPHERAL_CHANGE = -11;
	
	//Constants related to license validation
	final static String TAG ="Prowess SDK 1.0BaudChange";
	final static int COM_FAIL = -123;
	final static int COM_DEMO_MODE = -51;

	/**
	 * Streams every command goes through; InitializeBaudStreams and both BT methods replace them.
	 * The drain thread and the command loops all lock on the inSt object.
	 */
	InputStream inSt = null; 
	OutputStream outSt = null;
	
	Setup gSetup = null;
	
	//Primary SC card AAA Card
	private static final byte []SCModePri = new byte []{(byte)0x8A, (byte)0xC9, (byte)0x93, (byte)0x04, (byte)0x5E};
	//Secondary SC card Reader
	private static final byte []SCModeSec = new byte []{(byte)0x8A, (byte)0xC9, (byte)0x94, (byte)0x04, (byte)0x59};
	/**
	 * Sent to each smart-card reader and to the SAM reader after its mode change. A reply whose
	 * hex is F6 or E6 counts as done; otherwise SCBaudChangeE6 is sent once more with the same
	 * check.
	 */
	private static final byte []SCBaudChangeF6 = new byte []{(byte)0x42, (byte)0x00, (byte)0x02, (byte)0x0A, (byte)0x00, (byte)0x4A};
	private static final byte []SCBaudChangeE6 = new byte []{(byte)0x42, (byte)0x40, (byte)0x02, (byte)0x0A, (byte)0x00, (byte)0x0A};
	
	private static final byte []FpsMode = new byte []{(byte)0x8A, (byte)0xC9, (byte)0x91, (byte)0x04, (byte)0x5C};
	/**
	 * Sent with the long 1500 ms settle. The reply is compared to a fixed hex string only for
	 * logging, and FpsBaudChangeAck then follows with no reply awaited.
	 */
	private static final byte []FpsBaudChange = new byte []{0x02, 0x61, 0x00, (byte)0xee, 0x0d, 0x00, 0x06, 0x0a, 0x00,0x00,(byte)0xc2,0x01,0x00,0x08,0x01,0x00,0x02,0x00,0x00,(byte)0xfd,0x3b,0x1b,0x03};
	private static final byte []FpsBaudChangeAck = new byte []{0x02, 0x62, 0x00};
	
	private static final byte []PrnMode = new byte []{(byte)0x8A, (byte)0xC9, (byte)0x92, (byte)0x04, (byte)0x5F};
	private static final byte []PrnBaudChange = new byte []{(byte)0x8A,(byte)0xC7, (byte)0x04};
	
	/**
	 * Three BT commands sent in this order by iSendBTSequence, with BTBaudChange2 or
	 * BTBaudChange2Reset as the middle one.
	 */
	private static final byte []BTBaudChange1 = new byte []{(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA};
	private static final byte []BTBaudChange2 = new byte []{(byte)0x01, (byte)0x05};
	private static final byte []BTBaudChange2Reset = new byte []{(byte)0x01, (byte)0x01};
	private static final byte []BTBaudChange3 = new byte []{(byte)0x00, (byte)0x80};
	
	/**
	 * Both iResetPeripheral9600 and iSwitchPeripheral1152 require the single byte 0x80 in reply to
	 * this command.
	 */
	private static final byte []RESETBaudChange = new byte []{(byte)0x8A, (byte)0xC8, (byte)0x04};

	
	private static final byte []TEST_PRINT=new byte []{(byte)0x8A,(byte)0xC1,(byte)0x04};
	
	
	/**
	 * Drain machinery for vFlushJunkData: a reader thread plus a one-shot timer that stops it
	 * after junktimeOut, 600 ms.
	 */
	private Timer junktimer;
	private TimerTask junktask;
	private long junktimeOut = 600L;
	
	/**
	 * Set false to start a flush, and set true by the timer task, by cancelJunkTimer or by the
	 * drain thread's catch. It is volatile because the caller's wait loop and the drain thread
	 * poll it from different threads.
	 */
	private volatile boolean toWaitForJunkAvailability = false;
	private AvailabilityJunkThread checkJunkDataIsAvailabe;
	
	/**
	 * Command response timeout.
	 */
	private static Timer timer;
	private TimerTask task;
	/**
	 * Reply timeout per command: 5L*1000L gives 5000 ms.
	 */
	private long timeOut = 5L*1000L;
	/**
	 * Raised on the timer's thread when no reply came in time. It is read by whichever polling
	 * loop is waiting in sendrecv or identityCmd.
	 */
	private static volatile boolean toWaitCommStopRecv = false;
	/**
	 * Last step number reached by iSwitchPeripheral1152. It is static so a later BT run, even on
	 * another instance, continues the numbering.
	 */
	static int iLastStepNo=0;
	
	
	/**
	 * Any null argument throws, so the three fields start non-null. The Setup flag that asks for a
	 * stream refresh is cleared.
	 */
	public BaudChange(Setup setup, OutputStream outSt, InputStream inSt)
			throws Exception {
		if (setup != null && outSt != null && inSt != null) {
			this.inSt = inSt;
			this.outSt = outSt;
			this.gSetup = setup;
			this.gSetup.setIOstBaudChChanged(false);
		} else {
			throw new Exception("Null Parameters");
		}
	}

	/**
	 * Takes Setup's global streams in place of the ones held here and clears the flag, so the
	 * refresh runs once per change. Callers run it only when both change flags in Setup are set.
	 */
	private void InitializeBaudStreams() {
		inSt = gSetup.getInpStGlb();
		outSt = gSetup.getOutstGlb();
		gSetup.setIOstBaudChChanged(false);
		Log.d(TAG, "IO streams Baud-Change re initialized");
	}

	/**
	 * Gate before each peripheral script. The Setup flags can fail it with BC_INACTIVE_PERIPHERAL
	 * or BC_ILLEGAL_LIBRARY; after that it resets the device and decides by license. DEVICE_LIST
	 * passes if already verified or if iVerifyDevice returns 10, else BC_INVALID_DEVICE_ID;
	 * FULL_VERSION and DEMO_MODE pass; any other value gives BC_ILLEGAL_LIBRARY.
	 */
	private synchronized int iDoCommVerification() {
		if (gSetup.isPRI_MAG() != true)
			return BC_INACTIVE_PERIPHERAL;

		// Check For the Verification
		if (gSetup.isDemoMode() != true)
			return BC_ILLEGAL_LIBRARY;

		
		// The reset is sent before the license check, so a run that then fails that check has
		// still reset the device.
		gSetup.doDeviceReset(outSt, inSt);
		// Verify the Device ID
		if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEVICE_LIST) {
			if (gSetup.isDeviceVerified()) {
				return BC_SUCCESS;
			} else {
				int res = gSetup.iVerifyDevice(null, outSt, inSt);
				if (res == BC_SUCCESS) {
					return BC_SUCCESS;
				} else {
					return BC_INVALID_DEVICE_ID;
				}
			}
		} else if (gSetup.getCurrLicense() == Setup.LicnseTypes.FULL_VERSION) {
			return BC_SUCCESS;
		} else if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEMO_MODE) {
			return BC_SUCCESS;
		}
		// Unknown license type
		return BC_ILLEGAL_LIBRARY;
	}

	/**
	* Builds the task that stops the junk reader thread once junktimeOut
	* has elapsed.
	*/
	private TimerTask timeOutJunkTask() {
		// Runs on the Timer's own thread. The raised flag ends the wait in vFlushJunkData and the
		// drain loop at its next check; SystemClock.sleep does not end early on the interrupt.
		TimerTask timer ;

		timer = new TimerTask() {
			public void run() {
				Log.d(TAG, "Timer Task to interrupt thread.........");
				checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
				checkJunkDataIsAvailabe.interrupt();
				checkJunkDataIsAvailabe = null;
				toWaitForJunkAvailability = true;
			}
		};
		return timer;
	}
	
	/**
	 * Each flush gets a fresh drain thread and a new one-shot Timer, so nothing from an earlier
	 * flush is reused.
	 */
	private void startJunkTimer() {
		try {
			Log.i(TAG, "Start Junk Timer.........");
			checkJunkDataIsAvailabe = new AvailabilityJunkThread();
			checkJunkDataIsAvailabe.start();
			junktimer = new Timer();
			junktask = timeOutJunkTask();
			junktimer.schedule(junktask, junktimeOut);
		} catch ( Exception ex ) {	
		}
	} // end of startJunkTimer()
	
	/**
	 * The thread reference is checked because the timer task usually nulls it first. A call with
	 * junktimer already null throws at cancel, and the catch ends the method there.
	 */
	private void cancelJunkTimer() {
		try {
			Log.i(TAG, "Cancel Junk Timer.........");
			// The timer task has usually nulled the thread already.
			if (checkJunkDataIsAvailabe != null)
				checkJunkDataIsAvailabe.interrupt();
			checkJunkDataIsAvailabe = null;
			junktimer.cancel();
			junktask = null;
			junktimer = null;
			checkJunkDataIsAvailabe = null;
			toWaitForJunkAvailability = true;
		} catch ( Exception ex ) {	
		}
	} // end of cancelJunkTimer()	
	
	/**
	 * Lowers the flag, starts the drain, and polls every 50 ms until the 600 ms task raises the
	 * flag. It then tears down and sleeps 500 ms, about 1.1 s in all before a script starts.
	 */
	private void vFlushJunkData(){
		try{
			Log.i(TAG, "FlushJunkData");
			toWaitForJunkAvailability = false;
			startJunkTimer();
			do{
				Log.e(TAG, "Waiting for Junk......!");
				SystemClock.sleep(50);
			}while(!toWaitForJunkAvailability);
			
			cancelJunkTimer();
			cancelJunkTimer();
			
			Log.i(TAG, "Just a sleep......!");
			SystemClock.sleep(500);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	} // end of vFlushJunkData()
	
	/**
	 * Polls inSt.available() every 50 ms under the inSt lock. When bytes arrive and the flag is
	 * still down, it reads that many and drops them, then repeats. It leaves when it sees the flag
	 * raised after the inner poll, or on any exception, which also raises the flag.
	 */
	private class AvailabilityJunkThread extends Thread{
		
		@Override
		public void run() {
			try{
				int avi = 0;
				Log.e(TAG, "Checking the JUNK availability.......!");
				while(true){
				
					avi = 0;
					do{
						Log.i(TAG, "Check availability : "+avi);
						synchronized (inSt) {
							avi = inSt.available();
						}
						Log.i(TAG, "Current JUNK availabile : "+avi);
						SystemClock.sleep(50);
						
					}while(avi == 0 && !toWaitForJunkAvailability);
					
					SystemClock.sleep(25);
					Log.i(TAG, "toWaitForJunkAvailability: "+toWaitForJunkAvailability);
					if(toWaitForJunkAvailability){
						Log.i(TAG, "Just another try to kill the thread..!");
						break;
					}
					else{
						int readnow =0;
						byte junkData[];
						if(avi > 0 && !toWaitForJunkAvailability){
							junkData = new byte[avi];
							readnow = inSt.read(junkData);
							Log.i(TAG, "Something Junk is Available.......: "+avi+", and read: "+readnow);
						}
						SystemClock.sleep(50);
					}
				}
			}
			catch(Exception ex){
				Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				toWaitForJunkAvailability = true;
				ex.printStackTrace();
			}
			super.run();
		} // end of run()
	} //  end of AvailabilityJunkThread
		
	/**
	 * Builds the task that flags a command timeout and cancels the timer.
	 */
	private TimerTask timeOutTask() {
		// Raises toWaitCommStopRecv so the polling loop gives up, and cancels the timer itself.
		// The waiting loop then calls cancelTimer again, finds timer null, and that method's catch
		// absorbs the error.
		TimerTask timer;

		timer = new TimerTask() {
			public void run() {
				Log.d(TAG,"<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
				toWaitCommStopRecv = true;
				cancelTimer();
			}
		};
		return timer;
	}
	
	/**
	 * Each command gets a new static Timer scheduled 5000 ms ahead. The field is overwritten, so
	 * each path cancels its timer before the next command starts.
	 */
	private void startTimer() {
		try {
			timer = new Timer();
			task = timeOutTask();
			Log.d(TAG,"<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
			timer.schedule(task, timeOut);
		} catch ( Exception ex ) {
		}
	} // end of startTimer()
	
	/**
	 * Called from the timeout task, from each polling loop when a reply arrives or time runs out,
	 * and on IOException.
	 */
	private void cancelTimer() {
		try {
			timer.cancel();
			task = null;
			timer = null;
			Log.d(TAG,"<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
		} catch ( Exception ex ) {
			
		}
	} // end of cancelTimer()
	
	//Write the command and read the response for BAUD serial port.
	private synchronized byte [] sendrecv(byte[] cmd, OutputStream outSt, InputStream inSt, boolean Resp, int req){
		// Returns null on timeout or IOException, and always null when Resp is false. Otherwise it
		// returns the bytes of a single read of at most 25.
		int len=0;
		byte bytebuff[]=new byte [25];
		byte [] RespData = null;
		try{
			Log.d(TAG, "Command is "+ HexString.bufferToHex(cmd));
			// Lowered before the timer starts so that an earlier timeout cannot end this wait.
			toWaitCommStopRecv = false;
			
			//Comment: This will make sure any junk data in output buffer flushed out
			outSt.flush();
			SystemClock.sleep(50);
			// The timer starts after the flush and the 50 ms pause, just before the write, so the
			// 5000 ms covers both the write and the wait.
			startTimer();
			outSt.write(cmd);
			synchronized (inSt) {
				// Busy-polls available() while holding the inSt lock, so the drain thread cannot
				// check availability during a command. With Resp false the loop exits at once
				// without waiting.
				do{
					if(!Resp)
						break;
					if(toWaitCommStopRecv){
						cancelTimer();
						return null;
					}
				}while(inSt.available() <= 0);
				
				cancelTimer();
				// Settle time after the first byte arrives, so more of a reply sent in pieces is
				// in before the single read. For example, req 10 (RESETBaudChange) waits 1500 ms,
				// and req 0 (SCBaudChangeF6) waits 500 ms.
				if(req ==10){
					SystemClock.sleep(1500);
					Log.d(TAG, "LONG SLEEP");
				}
				else {
					SystemClock.sleep(500);
					Log.d(TAG, "SHORT SLEEP");
				}
				
				// A single read of up to 25 bytes; anything arriving later is left for the next
				// command or flush.
				if(Resp)
					len = inSt.read(bytebuff);
			}
			 
			 
			if(Resp){
				Log.d(TAG, "Response is : "+ len+" : "+ HexString.bufferToHex(bytebuff,0,len));
			}
			else
				Log.d(TAG, "Response is not Expected");
			
		}catch (IOException e) {
			// A failed write or read is no reply, as a timeout is.
			Log.d(TAG, "sendrecv IOException generated");
			cancelTimer();
			return null;
		}
		if(Resp){
			// Only the first len bytes go through HexString's text form and back to build the
			// returned array.
			RespData = HexString.hexToBuffer(HexString.bufferToHex(bytebuff, 0, len));
		}
		
		return RespData;
	}

	
	/**
	 * Runs a flush first, then returns -1 on a null stream, timeout or IOException. Its timer
	 * starts before the 50 ms and 500 ms sleeps, so about 4.45 s of the 5000 ms remain for the
	 * reply. It reads at most 10 bytes.
	 */
	private int identityCmd(OutputStream outSt, InputStream inSt) {
        Log.d(TAG, "Inside identity command");
        vFlushJunkData();
        byte[] bytebuff = new byte[10];
        byte[] cmd = new byte[] {(byte)0x8A, (byte)0xCD, (byte)0x95, (byte)0x04};
        // if either the input stream or the output stream is null there is no
        // way that we can send the data.
        if (inSt == null || outSt == null) {
            return -1;


        }

        toWaitCommStopRecv = false;
        try {
            // This will make sure any junk data is flushed out
            outSt.flush();
            Log.d(TAG, "Identity command " +HexString.bufferToHex(cmd));

            startTimer();
            SystemClock.sleep(50);
            outSt.write(cmd);
            // This is required for some systems
            SystemClock.sleep(500);
            synchronized (inSt) {
                do {
                    if (toWaitCommStopRecv) {
                            cancelTimer();
                            return -1;
                    }
                } while (inSt.available() <= 0);
                cancelTimer();
                inSt.read(bytebuff);
            }
            Log.d("response of", "identity command"+HexString.bufferToHex(bytebuff));
        } catch (IOException e) {
            Log.d(TAG, "Exception Generated...!");
            cancelTimer();
            return -1;
        }

        
        
        // Byte 4 of the response holds the peripheral bit mask
        int res = 0xff & bytebuff[4];
        // The 0xff mask keeps the value in 0 to 255, so a set high bit cannot turn negative and
        // look like the -1 failure. A reply shorter than five bytes leaves byte 4 at its initial
        // 0, which reads as no peripherals.
        Log.d(TAG, "Response of identity command : " +  Integer.toHexString(res));
        return res;
    }
	
	/**
	 * Resets the peripherals back to 9600 baud.
	 * 
	 * @return
	 */
	
	public int iResetPeripheral9600() {
		// Same gates, verification and flush as the switch script, then printer mode 1 if not
		// current, then RESETBaudChange with the long settle. Returns -1 on a failed mode change
		// or a wrong reply, and BC_FAILURE if a NullPointerException escapes.
		Log.d(TAG, "Doing RESET BAUD Change Peripheral to 9600..........!");
		// Verify the Activity Socket and Streams
		if(gSetup.isDemoMode() != true)
			return BC_ILLEGAL_LIBRARY;
		if(gSetup.isFullMode() != true)
			return BC_DEMO_VERSION;
		
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstBaudChChanged())
			InitializeBaudStreams();
		
		int tmp = iDoCommVerification();
		if (tmp != BC_SUCCESS) {
			return tmp;
		}
		
		vFlushJunkData();
		
		int iRespMode = 10;
		try {
			// iRespMode starts at 10, so when mode 1 is already current no command is sent and the
			// step passes.
			if(gSetup.iGetCurrentMode() != 1){
				iRespMode = gSetup.iModeChange(1,outSt, inSt);
			}
				
			if(iRespMode != 10)
				return -1;
			
			byte [] resp = sendrecv(RESETBaudChange, outSt, inSt, true, 10);
			String stResp = HexString.bufferToHex(resp);
			Log.d(TAG, "BAUD Change 9600 OVER..........! " +stResp);
			// Only a reply whose hex text equals "80" passes; a longer reply fails even if it
			// starts with 80.
			if (stResp.equals("80") != true) {
				return -1;
			}
			
			// Clear the baud change variables
			gSetup.setScrResetCmdOccoured(true);
			gSetup.setSamResetCmdOccoured(true);
			return BC_SUCCESS;
		} catch (NullPointerException e) {
			return BC_FAILURE;
		}
	}
	
	/**
	 * Sends the Bluetooth module reset sequence over the given streams, which
	 * also become the main streams.
	 * @param outSt
	 * @param inSt
	 * @return
	 */
	
	public int iResetBT9600(OutputStream outSt, InputStream inSt) {
		// Returns BC_PARAM_ERROR on a null stream. Otherwise the given streams replace both the
		// ones here and Setup's globals before the sequence runs, and they stay in place whatever
		// the sequence returns.
		Log.d(TAG, "Doing RESET BAUD Change Bluetooth to 9600..........!");
		// Verify the Activity Socket and Streams
		if(gSetup.isDemoMode() != true)
			return BC_ILLEGAL_LIBRARY;
		if(gSetup.isFullMode() != true)
			return BC_DEMO_VERSION;
		
		try {
			if (outSt == null || inSt == null)
				return BC_PARAM_ERROR;
		} catch (Exception e) {
			return BC_PARAM_ERROR;
		}
		
		// Stores the streams both here and in gSetup and marks the global streams as changed,
		// then sends the Bluetooth sequence over them with 01 01 as its second command.
		this.outSt = outSt;
		this.inSt = inSt;
		
		gSetup.setInpStGlb(inSt);
		gSetup.setOutstGlb(outSt);
		gSetup.setIOstGlbChanged(true);
		return iSendBTSequence(BTBaudChange2Reset);
	}
	
	
	/**
	 * This will perform the mode reset of the peripherals i.e., sets to printer
	 * mode and set the PBump to 115200 baud and the switching of BAD is not
	 * done here.
	 * 
	 * @return -1 Means failure of baudchange
	 */

	public int iSwitchPeripheral1152() {
		// Fixed order: printer mode, identity mask, then a reset that must reply 0x80 or the
		// method returns -1. Each unit present then gets its mode change and speed command: PSC
		// (mode 3), FPS (mode 2), SSC (mode 4), SAM (mode 8). It ends with printer mode 1 and
		// PrnBaudChange. A failed unit step is logged and passed over, so BC_SUCCESS means the
		// gates, identity and reset worked.
		Log.d(TAG,"Doing BAUD Change to 115200..........!");
		sLogSwitchPeriphral ="BAUD Change to 115200\n";
		// Verify the Activity Socket and Streams
		if(gSetup.isDemoMode() != true)
			return BC_ILLEGAL_LIBRARY;
		if(gSetup.isFullMode() != true)
			return BC_DEMO_VERSION;
		
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstBaudChChanged())
			InitializeBaudStreams();
		
		int tmp = iDoCommVerification();
		if (tmp != BC_SUCCESS) {
			return tmp;
		}
		// Step counter shown in the logs; its final value is kept in iLastStepNo.
		int id=0;
		vFlushJunkData();
		try {
			int iRespMode = 10;
			id++;
			Log.e(TAG,": "+id+" : "+"Printer Mode Command ");
			sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending Printer Mode Command\n");
			// The reply to this first printer mode command is not checked.
			sendrecv(PrnMode,outSt,inSt,true,0);/* Printer mode set*/
			sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending Identity Command\n");
			//Identity check
			int iPeripheralsNow = identityCmd(outSt, inSt);
			// Formats the mask for the log; for example, 0x23 gives " 23 ".
			String s = String.format(" %2X ",iPeripheralsNow);

			if(iPeripheralsNow < 0)
			{
				sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Identity Command Failed\n");
				Log.e(TAG,"Periphrals Identification failed "+iPeripheralsNow);
				return -1;
				
			}
			else
				sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Identity Command Resp "+s+"\n");

	
			SystemClock.sleep(500);
			
			id++;
			Log.e(TAG,": "+id+" : "+"Send Reset Command ");
			sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending Reset Command\n");
			// Uses the long 1500 ms settle. A timeout or IOException returns null, and indexing it
			// throws NullPointerException, which the final catch turns into BC_FAILURE rather than
			// -1.
			byte[] ResetResp = sendrecv(RESETBaudChange,outSt,inSt,true,10);
			if(ResetResp[0] != (byte)0x80)
			{
				sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Reset Command Failed\n");
				Log.e(TAG,"Reset of Periphrals Failed");
				return -1; 
			}
			else
			{
				sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Reset Command Success\n");
				Log.e(TAG,"Reset of Periphrals Done.......");
			}
				
			
			

			// The same pair of reset flags that iResetPeripheral9600 sets.
			gSetup.setScrResetCmdOccoured(true);
			gSetup.setSamResetCmdOccoured(true);
			gSetup.CurrentMode = Setup.Modes.PRINTER_MAG_MODE;

			// Request and set appropriate baud rate for the peripherals
			// connected including mode settings
			id++;
			Log.e(TAG,": "+id+" : "+"Primary Smartcard Mode Change");
			/*
			 * Connected Peripherals are
			 * |-------------------------------------------------------------------------------------------|
			 * | Bit 0   |   Bit 1	  |  Bit 2      |  Bit 3	  |  Bit 4    |  Bit 5  |  Bit 6  |  Bit 7  |
			 * |---------|-----------|-------------|-----------|--------------------|---------|----------
			 * | FPS     | PSC       | SSC2        | SSC3      |   RESERVED         | SAM     | SAM2    |
			 * |-------------------------------------------------------------------------------------------|
			 */
			if((1 & (iPeripheralsNow >> 5) )== 1)
			{
				Log.d(TAG, "Sam Reader is Present");
			}
			if((1 & (iPeripheralsNow >>2)) == 1)
			{
				Log.d(TAG, "Secondary Smartcard Reader is Present");
			}
			if((1 & (iPeripheralsNow >> 1))== 1)
			{
				Log.d(TAG, "Primary Smartcard Reader is Present");
			}
			if((1 & (iPeripheralsNow>>0)) == 1)
			{
				Log.d(TAG, "FPS is Present");
			}
			
			
			// With mask 0x23 (binary 0010 0011), bits 0, 1 and 5 are set, so the PSC, FPS and SAM
			// steps run and SSC is passed over. Bits 3, 4, 6 and 7 drive no step.
			if((1 & (iPeripheralsNow >> 1 ))== 1){
				
				sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending PSC Mode Command\n");
				Log.d(TAG, "Primary Smartcard Reader is Present");
				// When mode 3 is already current, iRespMode still holds its starting 10, so the
				// step goes ahead without a mode command.
				if(gSetup.iGetCurrentMode() != 3){
					sLogSwitchPeriphral = sLogSwitchPeriphral.concat("PSC Mode Success\n");
					iRespMode = gSetup.iModeChange(3,outSt, inSt);
				}
				if(iRespMode == 10){
					sLogSwitchPeriphral = sLogSwitchPeriphral.concat("PSC Mode Success\n");
					id++;
					Log.e(TAG,": "+id+" : "+"Smartcard BAUD Change");

					sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending PSC Baud Change\n");
					// Uses the short 500 ms settle. A null reply skips both the check and the
					// retry.
					byte[] SCBaudResp = sendrecv(SCBaudChangeF6, outSt, inSt, true, 0);
					if(SCBaudResp != null){
						String stSCBaudResp = HexString.bufferToHex(SCBaudResp);
						Log.i(TAG,"<><>><><><><><<>>: Smartcard BAUD Change Resp: " +stSCBaudResp);
						if (stSCBaudResp.equals("F6") || stSCBaudResp.equals("E6"))
						{
							// The SSC step sets this same flag, while the SAM step sets
							// setSamToggleRequired instead.
							gSetup.setScrToggleRequired(true);
							Log.e(TAG, "SC Baud change successful verification Ack");
							sLogSwitchPeriphral = sLogSwitchPeriphral.concat("PSC Baud Change Success\n");
						}
						else
						{
							// Retry with the alternate baud change command
							sLogSwitchPeriphral = sLogSwitchPeriphral.concat("PSC Baud Change Try Again\n");
							byte[] SCBaudResp1 = sendrecv(SCBaudChangeE6, outSt, inSt, true, 0);
							if(SCBaudResp1 != null){
								String stSCBaudResp1 = HexString.bufferToHex(SCBaudResp1);
								if (stSCBaudResp1.equals("E6") || stSCBaudResp1.equals("F6"))
								{
									sLogSwitchPeriphral = sLogSwitchPeriphral.concat("PSC Baud Change Success\n");
									gSetup.setScrToggleRequired(true);
									Log.e(TAG, "SC Baud change successful verification Ack");
								}
							}
						}
					}
				}				
			}
			
			id++;
			Log.e(TAG,": "+id+" : "+"FPS Mode Change");
			// With cnt at 1, the mode change is tried at most twice, 1 s apart: a failure drops
			// cnt to 0, and the second pass breaks whatever the result. If mode 2 is already
			// current, iRespMode keeps the value left by the PSC step.
			int cnt = 1;
			if((1 & iPeripheralsNow) == 1){
				Log.d(TAG, "FPS is Present");

				while(true)
				{
					if(gSetup.iGetCurrentMode() != 2){
						sLogSwitchPeriphral = sLogSwitchPeriphral.concat("<"+cnt+">Sending FPS Mode Command\n");
						iRespMode = gSetup.iModeChange(2,outSt, inSt);
					}
					if(iRespMode == 10 || cnt <= 0) break;
					cnt--;
					SystemClock.sleep(1000);
				}
				if(iRespMode == 10){
					sLogSwitchPeriphral = sLogSwitchPeriphral.concat("FPS Mode Success\n");
					id++;
					Log.e(TAG,": "+id+" : "+"FPS BAUD Change");

					sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending FPS Baud Change\n");
					// Any non-null reply is logged as success; the fixed hex compare below only
					// adds a log line.
					byte[] FpsBaudResp = sendrecv(FpsBaudChange,outSt,inSt,true,10);
					if(FpsBaudResp != null){
						sLogSwitchPeriphral = sLogSwitchPeriphral.concat("FPS Baud Change Success\n");
						String stFpsBaudResp = HexString.bufferToHex(FpsBaudResp);
						if(stFpsBaudResp.equals("02E20002E100EE010000801B121B03"))
						Log.e(TAG,"FPS Baud change successful verification Ack");
					}
					id++;
					Log.e(TAG,": "+id+" : "+"FPS Ack");
					sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending FPS Ack\n");
					// With Resp false, the ack is written without waiting but still followed by
					// the 1500 ms sleep; the null return is ignored.
					sendrecv(FpsBaudChangeAck,outSt,inSt,false,10);
				}
			}
			
			id++;
			Log.e(TAG,": "+id+" : "+"Secondary Smartcard Mode Change");
			// Same pattern as PSC, using mode 4. When mode 4 is current, iRespMode carries over
			// from the FPS step.
			if((1 & (iPeripheralsNow >> 2)) == 1){
				sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending SSC Mode Command\n");
				Log.d(TAG, "Secondary Smartcard Reader is Present");
				if(gSetup.iGetCurrentMode() != 4){
					iRespMode = gSetup.iModeChange(4,outSt, inSt);
				}
				if(iRespMode == 10){
					sLogSwitchPeriphral = sLogSwitchPeriphral.concat("SSC Mode Success\n");
					id++;
					Log.e(TAG,": "+id+" : "+"Smartcard BAUD Change");

					sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending SSC Baud Change\n");
					byte[] SCBaudResp = sendrecv(SCBaudChangeF6, outSt, inSt, true, 0);
					if(SCBaudResp != null){
						String stSCBaudResp = HexString.bufferToHex(SCBaudResp);
						Log.i(TAG,"<><>><><><><><<>>: Smartcard BAUD Change Resp: " +stSCBaudResp);
						if (stSCBaudResp.equals("F6") || stSCBaudResp.equals("E6")) {
							sLogSwitchPeriphral = sLogSwitchPeriphral.concat("SSC Baud change success\n");
							gSetup.setScrToggleRequired(true);
							Log.e(TAG, "SC Baud change successful verification Ack");
						}
						else
						{
							// Retry with the alternate baud change command
							sLogSwitchPeriphral = sLogSwitchPeriphral.concat("SSC Baud change again\n");
							byte[] SCBaudResp1 = sendrecv(SCBaudChangeE6, outSt, inSt, true, 0);
							if(SCBaudResp1 != null){
								String stSCBaudResp1 = HexString.bufferToHex(SCBaudResp1);
								if (stSCBaudResp1.equals("E6") || stSCBaudResp1.equals("F6"))
								{
									sLogSwitchPeriphral = sLogSwitchPeriphral.concat("SSC Baud change success\n");
									gSetup.setScrToggleRequired(true);
									Log.e(TAG, "SC Baud change successful verification Ack");
								}
							}
						}
					} 
				}
			}
			
			// Bit 5 selects this step, which uses mode 8 and the same two smart-card commands.
			if((1 & (iPeripheralsNow >> 5)) == 1){
				sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending SAM Mode Command\n");
				Log.d(TAG, "SAM Reader is Present");
				if(gSetup.iGetCurrentMode() != 8){
					iRespMode = gSetup.iModeChange(8,outSt, inSt);
				}
				if(iRespMode == 10){
					sLogSwitchPeriphral = sLogSwitchPeriphral.concat("SAM Mode Success\n");
					id++;
					Log.e(TAG,": "+id+" : "+"SAM BAUD Change");
					sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending SAM Baud Change\n");
					byte[] SCBaudResp = sendrecv(SCBaudChangeF6, outSt, inSt, true, 0);
					if(SCBaudResp != null){
						String stSCBaudResp = HexString.bufferToHex(SCBaudResp);
						Log.i(TAG,"<><>><><><><><<>>: SAM BAUD Change Resp: " +stSCBaudResp);
						if (stSCBaudResp.equals("F6") || stSCBaudResp.equals("E6")) {
							sLogSwitchPeriphral = sLogSwitchPeriphral.concat("SAM Baud change success\n");
							gSetup.setSamToggleRequired(true);
							Log.e(TAG, "SAM Baud change successful verification Ack");
						}
						else{
							// Retry with the alternate baud change command
							sLogSwitchPeriphral = sLogSwitchPeriphral.concat("SAM Baud change again\n");
							byte[] SCBaudResp1 = sendrecv(SCBaudChangeE6, outSt, inSt, true, 0);
							if(SCBaudResp1 != null){
								String stSCBaudResp1 = HexString.bufferToHex(SCBaudResp1);
								if (stSCBaudResp1.equals("E6") || stSCBaudResp1.equals("F6"))
								{
									sLogSwitchPeriphral = sLogSwitchPeriphral.concat("SAM Baud change success\n");
									gSetup.setSamToggleRequired(true);
									Log.e(TAG, "SAM Baud change successful verification Ack");
								}
							}
						}
					}
				}
			}
			
			id++;
			Log.e(TAG,": "+id+" : "+"Printer Mode Change");
			sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending Printer Mode Command\n");
			// Printer mode is set last. The PrnBaudChange reply is read but not checked, and the
			// step is logged as complete either way.
			if(gSetup.iGetCurrentMode() != 1){
				iRespMode = gSetup.iModeChange(1,outSt, inSt);
			}
			if(iRespMode == 10){
				sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Printer Mode Success\n");
				id++;
				Log.e(TAG,": "+id+" : "+"Printer BAUD Change");

				sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Sending Printer Baud Change\n");
				sendrecv(PrnBaudChange,outSt,inSt,true,0);
				sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Printer Baud Change Complete\n");
			}

			Log.d(TAG, "Bluetooth BAUD Change process of peripherals is over please disconnect and"
					+ " reconnect the BT connection");

			// Saved so that iSendBTSequence numbers its steps after these.
			iLastStepNo = id;
			sLogSwitchPeriphral = sLogSwitchPeriphral.concat("Baud Change PROCESS Complete\n");
			return BC_SUCCESS;

		} catch (NullPointerException e) {
			e.printStackTrace();
			return BC_FAILURE;
		}
	}
	
	/**
	 * Sends the Bluetooth module baud change sequence over the given
	 * streams, which also become the main streams.
	 * 
	 * @param outSt
	 * @param inSt
	 * @return
	 */
	public int iSwitchBT1152(OutputStream outSt, InputStream inSt) {
		// Same gates and null checks as iResetBT9600, but with BTBaudChange2 as the middle
		// command.
		Log.d(TAG, "Doing BAUD Change..........!");
		
		if(gSetup.isDemoMode() != true)
			return BC_ILLEGAL_LIBRARY;
		if(gSetup.isFullMode() != true)
			return BC_DEMO_VERSION;
		
		try {
			if (outSt == null || inSt == null)
				return BC_PARAM_ERROR;
		} catch (Exception e) {
			return BC_PARAM_ERROR;
		}
		
		// Same stream hand-over as iResetBT9600; the commands go to these new streams.
		this.outSt = outSt;
		this.inSt = inSt;
		
		gSetup.setInpStGlb(inSt);
		gSetup.setOutstGlb(outSt);
		// A later peripheral run takes these streams through InitializeBaudStreams only if Setup's
		// baud flag is also set.
		gSetup.setIOstGlbChanged(true);
		return iSendBTSequence(BTBaudChange2);
	}
	
	/**
	 * Sends AA x8, then cmd2 (01 05 or 01 01), then 00 80 over the handed-over streams.
	 */
	private int iSendBTSequence(byte[] cmd2) {
		// Step numbers continue from the last peripheral run, or from 0 if none has run in this
		// process.
		int k= iLastStepNo;
		 
		try {
			k++;
			Log.e(TAG,": "+k+" : "+"Bluetooth BAUD Change");
			sLogSwitchBT ="Bluetooth BAUD Change\n";
			
			sLogSwitchBT = sLogSwitchBT.concat("Sending BT Baud Change 8-aa cmd\n");
			// Each of the three commands uses the long 1500 ms settle; a null first reply returns
			// -1 at once.
			byte [] bResp1 = sendrecv(BTBaudChange1, outSt, inSt, true, 10);
			if(bResp1 == null)
			{
				sLogSwitchBT = sLogSwitchBT.concat("BT Baud Change 8-aa cmd Failed\n");
				Log.e(TAG, "1st BT baud change failed");
				return -1;
			}
			String stResp1 = HexString.bufferToHex(bResp1);	
			// Only an exact AAAA reply leads on to the second and third commands. Any other reply
			// skips them and fails as no reply does. The later replies are only logged, never
			// checked.
			if(stResp1.equals("AAAA"))
			{	
				sLogSwitchBT = sLogSwitchBT.concat("BT Baud Change 8-aa cmd SUCCESS\n");
				Log.e(TAG, "<<<<<<<<<<<<<<<< 1 First Ack Received >>>>>>>>>>>>>>>>>>>>");
			
				k++;
				Log.e(TAG,": "+k+" : "+"Bluetooth BAUD Change");
				sLogSwitchBT = sLogSwitchBT.concat("Sending BT Baud Change 2nd "+HexString.bufferToHex(cmd2)+" cmd\n");
				// A NullPointerException anywhere in the sequence returns BC_FAILURE through the
				// catch below.
				byte [] Resp2 = sendrecv(cmd2, outSt, inSt, true, 10);
				
				String stResp2 = HexString.bufferToHex(Resp2);
				if(stResp2.equals("0100")){
					sLogSwitchBT = sLogSwitchBT.concat("BT Baud Change 2nd "+HexString.bufferToHex(cmd2)+" cmd Ack RECEIVED 0x01 0x00\n");
					Log.e(TAG, "<<<<<<<<<<<<<<<< 2 Second Ack Received >>>>>>>>>>>>>>>>>>>>");
				}
				
				k++;
				Log.e(TAG,": "+k+" : "+"Bluetooth BAUD Change");
				sLogSwitchBT = sLogSwitchBT.concat("Sending BT Baud Change 3rd 0080 cmd\n");
				
				byte [] Resp3 = sendrecv(BTBaudChange3, outSt, inSt, true, 10);
				
				String stResp3 = HexString.bufferToHex(Resp3);
				if(stResp3.equals("0000")){
					sLogSwitchBT = sLogSwitchBT.concat("BT Baud Change 3rd 0080 cmd Ack RECEIVED 0x00 0x00\n");
					Log.e(TAG, "<<<<<<<<<<<<<<<< 3 Third Ack Received >>>>>>>>>>>>>>>>>>>>");
				}
			}
			else
			{
				sLogSwitchBT = sLogSwitchBT.concat("BT Baud Change 8-aa cmd Failed\n");
				return -1;
			}
			Log.d(TAG, "Bluetooth BAUD Change process is OVER ");
			sLogSwitchBT = sLogSwitchBT.concat("BT Baud Change OVER\n");
			// Reached only when the first reply was AAAA and nothing threw, whatever the second
			// and third replies were.
			return BC_SUCCESS;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return BC_FAILURE;
		}

	}
	
}
