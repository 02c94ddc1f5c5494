/*
 * Activates the SDK from an encrypted licence stream and drives a serial-connected device over
 * streams the caller supplies. Activation decrypts the licence into fields and sets the licence
 * type, the demo and full flags and the peripheral flags; it may also show a dialog. The public
 * stream methods check those flags before they run their private workers. Most command exchanges
 * follow one pattern: discard stray input for a fixed window, write a command, then poll
 * available() until data arrives or a timer task raises a static stop flag. CurrentMode records
 * the last mode switched to, and later calls use it to skip switches that are already done.
 */
package com.telrino.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Library Setup
 * 
 */
public class Setup {
	/**
	 * Message for the dialog posted when the licence header does not match or activation throws;
	 * both of those paths also leave the library in demo state.
	 */
	private static final String WARNING_DEMO = "The Prowess SDK library being used by this Application is a demo version only.\n"+
			"Rights reserved by Northwind Devices Co.";
	
	/**
	 * Title of that same warning dialog; the licence-driven dialog uses a version string instead.
	 */
	private static final String ALEART_Title = "Prowess SDK";
	/**
	 * Appended after the issuer line of the alert text, and only for Demo_Version licences.
	 */
	private static final String WARNING_DEMO_USE="This License is a Demo Version of Prowess SDK\nPartially Activated";
	private static final String WARNING_FULL_USE="This is a Full Version of Prowess SDK";
	/**
	 * Replaces the whole alert text when the licence type is neither demo nor one of the full
	 * types; activation then returns false right after the dialog.
	 */
	private static final String WARNING_ILLEGAL="This is an Illegal Version of Prowess SDK and is Inactivated";

	private static final String SDK_VERSION="1.0";
	/**
	 * Also the prefix of TAG, so every log line of this class starts with the SDK name and
	 * version.
	 */
	static final String SDK = "Prowess SDK "+SDK_VERSION;
	static final String TAG = SDK+"Setup";
	/**
	 * Key for decrypting the licence file.
	 * Decrypted licence lines:
	 * 0: Licence name
	 * 1: Customer name
	 * 2: Customer address
	 * 3: Customer city
	 * 4: Status alert box <Dont_Disp_AlertBox|Other_Than>
	 * 5: Licence type <Demo_Version|Full_Version|Device_List|Validity>
	 * 6: Peripherals
	 * 7: Version
	 * 9 onwards: device serial numbers
	 */
	private static String linkit="YOUR_LICENSE_KEY";
	/**
	 * A Handler built with no Looper binds to the thread that constructs this object, so Setup
	 * must be created on a thread that has a Looper; the activation warning dialogs are posted
	 * through it.
	 */
	Handler mainHandler = new Handler();
	/**
	 * Holds the last warning runnable posted by blActivateLibrary.
	 */
	Runnable myRunnable;

	/**
	 * LicnseTypes
	 * <bR> 0 DEMO_MODE
	 * <bR> 1 FULL_VERSION
	 * <bR> 2 DEVICE_LIST
	 * <bR> 3 VALIDITY 
	 *
	 */
	enum LicnseTypes {DEMO_MODE,FULL_VERSION,DEVICE_LIST,VALIDITY};
	
	/**
	 * Static and volatile, so one switch turns detailed logging on or off for every instance and
	 * for the flush and timer threads; most log calls here check it first, while a few Log.i calls
	 * always run.
	 */
	static volatile boolean help= false;
	
	/**
	 * Every path of blActivateLibrary that gets past the already-activated check and returns sets
	 * this true; the public stream methods refuse with ILLEGAL_LIBRARY while it is false.
	 */
	private boolean bDemoMode = false;
	boolean isDemoMode() {
		return bDemoMode;
	}
	void setDemoMode(boolean bDemoMode) {
		this.bDemoMode = bDemoMode;
	}

	/**
	 * True only after a Full_Version, Device_List or Validity licence is accepted; the public
	 * stream methods return DEMO_VERSION while it is false, so only a full activation, which sets
	 * both flags, reaches their private workers.
	 */
	private boolean bFullMode = false;
	boolean isFullMode() {
		return bFullMode;
	}
	void setFullMode(boolean bFullMode) {
		this.bFullMode = bFullMode;
	}
	/**
	 * Reports the full flag alone; a demo activation returns true from blActivateLibrary yet
	 * leaves this false.
	 */
	public boolean isLibActivated() {
		return isFullMode();
	}
	
	/**
	 * Licence flag for printer and magnetic card, read by iModeChange; only activatePeriphrals
	 * sets it, from bit 0x40 of its mask.
	 */
	private boolean P_PRI_MAG = false;
	boolean isPRI_MAG() {
		return P_PRI_MAG;
	}
	boolean isFPS() {
		return P_FPS;
	}
	boolean isPRI_SC() {
		return P_PRI_SC;
	}
	boolean isSEC_SC() {
		return P_SEC_SC;
	}
	boolean isSER_PORT1() {
		return P_S_PRT1;
	}
	boolean isSER_PORT2() {
		return P_S_PRT2;
	}
	boolean isSAM() {
		return P_SAM;
	}
	boolean isCL_SC() {
		return P_CL_SC;
	}
	boolean isGPS() {
		return P_GPS;
	}

	/**
	 * Each flag maps to one mask bit in activatePeriphrals: FPS 0x01, primary smartcard 0x02,
	 * secondary 0x04, GPS 0x08, contactless 0x10, SAM 0x20, and both serial-port flags share 0x80.
	 * iModeChange refuses a peripheral with SM_INACTIVE_PERIPHERAL while its flag is false.
	 */
	private boolean P_FPS = false;
	private boolean P_PRI_SC = false;
	private boolean P_SEC_SC = false;
	private boolean P_S_PRT1 = false;
	private boolean P_S_PRT2 = false;
	private boolean P_SAM = false;
	private boolean P_CL_SC = false;
	private boolean P_GPS = false;
	private boolean priNadPcb = false;
	private boolean secNadPcb = false;
	
	boolean isPriNadPcb() {
		return priNadPcb;
	}
	void setPriNadPcb(boolean priNadPcb) {
		this.priNadPcb = priNadPcb;
	}
	boolean isSecNadPcb() {
		return secNadPcb;
	}
	void setSecNadPcb(boolean secNadPcb) {
		this.secNadPcb = secNadPcb;
	}
	

	/**
	 * Ordinals line up with the int codes below (PRINTER_MAG_MODE is 1 like PRINTER_MAGCARD,
	 * SAM_MODE is 8 like SAM), and iModeChange relies on that when it logs
	 * Modes.values()[iPeriphral]; keep both lists in the same order.
	 */
	enum Modes {INVALID_MODE,PRINTER_MAG_MODE,FPS_MODE,PRIMARY_SMARTCARD_MODE,SECONDARY_SMARTCARD_MODE,SERIAL_PORT_1_MODE,
		SERIAL_PORT_2_MODE,CLSCR_MODE,SAM_MODE};
		
		/**
		 * Set by iModeChange after an acknowledged smartcard switch: the primary switch sets
		 * priMode and clears secMode, and the secondary switch does the reverse; other switches
		 * leave both as they were.
		 */
		boolean priMode = false;
		boolean secMode = false;

		boolean isPriMode() {
			return priMode;
		}
		void setPriMode(boolean priMode) {
			this.priMode = priMode;
		}
		boolean isSecMode() {
			return secMode;
		}
		void setSecMode(boolean secMode) {
			this.secMode = secMode;
		}

	/**
	 * Peripheral codes taken by iModeChange and returned by iGetCurrentMode.
	 */
	static final int PRINTER_MAGCARD = 1;
	static final int FPS = 2;
	static final int PRIMARYSMARTCARD = 3;
	static final int SECONDARYSMARTCARD = 4;
	static final int SERIALPORT_1 = 5;
	static final int SERIALPORT_2 = 6;
	static final int CLSCR = 7;
	static final int SAM = 8;
	/**
	 * Returned by iGetCurrentMode while CurrentMode is INVALID_MODE, the state before any
	 * activation, reset or acknowledged mode change.
	 */
	static final int INVALIDMODE = -25;

	/**
	 * Public status codes; every one except SUCCESS is negative, so a caller can test for failure
	 * by sign.
	 */
	public static final int SUCCESS = 10;
	public static final int FAILURE = -1;
	public static final int PARAM_ERROR = -3;
	public static final int ILLEGAL_LIBRARY = -50; 
	public static final int DEMO_VERSION = -51;
	/**
	 * Returned when a peripheral's licence flag is off, and by iVerifyDevice when its switch to
	 * printer mode does not succeed.
	 */
	static final int SM_INACTIVE_PERIPHERAL = -52;	

	/**
	 * Returned by doDeviceReset when the serial number cannot be read.
	 */
	public static final int PR_NO_RESPONSE = -11;

	/**
	 * iModeChange returns SUCCESS without sending anything when the requested mode already matches
	 * this. It is set by acknowledged switches and by the reset, reinitialise, connection-check
	 * and activation paths, so it records what this object last did rather than a state read back
	 * from the device.
	 */
	Modes CurrentMode=Modes.INVALID_MODE;

	/**
	 * Flush machinery: a one-shot timer ends the discard thread after junktimeOut milliseconds.
	 */
	private Timer junktimer;
	private TimerTask junktask;
	/**
	 * Length of every flush window in milliseconds; vFlushJunkData does not return sooner unless
	 * the reader thread throws.
	 */
	private long junktimeOut=300;
	/**
	 * Volatile stop flag shared by the caller's wait loop, the timer task and the reader thread:
	 * false while a flush runs, true once it must end.
	 */
	private volatile boolean toWaitForJunkAvailability=false;
	
	/**
	 * Stream that the reader thread drains, and the lock it takes around available() and read();
	 * the command methods lock the same stream object, so the two never read at the same time.
	 */
	InputStream inStGlbFlush;
	/**
	 * Current discard thread; the timer task or cancelJunkTimer sets it back to null.
	 */
	private 	AvailabilityJunkThread checkJunkDataIsAvailabe;
	
	private TimeOutJunkTask timeOutJunkTask()
	{
		return new TimeOutJunkTask();
	}
	/**
	 * Runs once on the Timer thread when the flush window ends. SystemClock.sleep defers
	 * interrupts, so the reader normally leaves through the flag set here rather than through the
	 * interrupt.
	 */
	private class TimeOutJunkTask extends TimerTask{

		@Override
		public void run() {
			// stop the flushing thread when the junk timeout expires
			checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
			checkJunkDataIsAvailabe.interrupt();
			// Nulled so that cancelJunkTimer does not interrupt the same thread a second time.
			checkJunkDataIsAvailabe = null;

			// Releases the caller's loop in vFlushJunkData and both loops of the reader.
			toWaitForJunkAvailability=true;
		}
	}

	/**
	 * Starts the reader before it schedules the timeout, so the thread already exists when the
	 * task dereferences it; any exception here is swallowed.
	 */
	private void startJunkTimer() {
		try {
			checkJunkDataIsAvailabe = new AvailabilityJunkThread();
			checkJunkDataIsAvailabe.start();
			junktimer = new Timer();
			junktask = timeOutJunkTask();
			// One-shot schedule: the task runs once after junktimeOut, 300 ms by default.
			junktimer.schedule(junktask, junktimeOut);
		} catch (Exception e) {
		}

	}

	/**
	 * Interrupts the reader (unless the timer task already let it go), stops the timer and sets
	 * the flag so any loop still polling exits. When the timer is already null, the call ends in a
	 * caught exception and nothing else happens.
	 */
	private void cancelJunkTimer() {
		try {
			if (checkJunkDataIsAvailabe != null)
				checkJunkDataIsAvailabe.interrupt();
			checkJunkDataIsAvailabe=null;
			junktimer.cancel();
			junktask=null;
			junktimer=null;
			checkJunkDataIsAvailabe = null;
			toWaitForJunkAvailability=true;
		} catch (Exception e) {
		}
	}
	/**
	 * Drains and discards stray bytes from inSt for a fixed window before a command is sent, so an
	 * old reply is not taken as the answer to a new command. The caller blocks in a 25 ms polling
	 * loop until the flag turns true. Example: the timer fires at 300 ms, the next poll at about
	 * 325 ms sees the flag, and after the 10 ms pause the method returns near 335 ms.
	 */
	private void vFlushJunkData(InputStream inSt)
	{
		try {
			// Published before the thread starts so that its run() sees this stream.
			inStGlbFlush=inSt;
		Log.i(TAG, "FlushJunkData");
				// Must be reset before startJunkTimer; a true left over from the last flush would
				// end both loops at once.
				toWaitForJunkAvailability=false;
				startJunkTimer();
				do {
					SystemClock.sleep(25);
				} while (!toWaitForJunkAvailability);

				// By now the timer task has normally run, so this mostly stops the Timer thread
				// and sets the flag again.
				cancelJunkTimer();
				
				cancelJunkTimer();
				// Short settling pause before the caller writes its command.
				SystemClock.sleep(10);
				
				Log.i(TAG, "Junk Over ......!");
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Discard thread: it reads how many bytes are waiting, reads that many and throws them away,
	  * and repeats until the stop flag is set or a stream call throws.
	  */
	 private class AvailabilityJunkThread extends Thread
		{
	
	public void run()
	{
		try {
			int avi =0;
			int iRead =0;
			
				while (true) {
				avi =0;
				// Polls every 25 ms until bytes are waiting or the flush window closes.
				do {
					synchronized(inStGlbFlush){
						avi = inStGlbFlush.available();
					}
					SystemClock.sleep(25);
				} while (avi ==0 && !toWaitForJunkAvailability);
					// Leaving on the flag here skips the read, so bytes that arrive during the
					// last poll stay in the stream.
					if (toWaitForJunkAvailability) {
						break;
					}
				iRead=0;
				if (avi >0) {
					if (!toWaitForJunkAvailability) {
						// The buffer is sized from available(), so each pass removes at most the
						// bytes reported; read may return fewer, and the rest is taken on the next
						// pass.
						byte junkDataAgain[] = new byte[avi];
						synchronized (inStGlbFlush) {
							iRead = inStGlbFlush.read(junkDataAgain);
						}
						Log.i(TAG,
						"Something Junk is Available.......: " + avi
						+ ", and read: " + iRead);
					}
				}
				// Short gap before checking again, so a reply that arrives in pieces is drained
				// within the same window.
				SystemClock.sleep(15);
				}

		} catch (Exception e) {
			// A stream call that throws, for example after an interrupt, ends the flush early.
			if (help) {
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
			}
			// Setting the flag here lets vFlushJunkData return without waiting for the timer.
			toWaitForJunkAvailability = true;
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * Converts CurrentMode to its int peripheral code; for example SECONDARY_SMARTCARD_MODE gives
	 * 4 and INVALID_MODE gives INVALIDMODE, -25.
	 */
	int iGetCurrentMode()
	{
		int iDevMode=INVALIDMODE;
		switch (CurrentMode) {
		case PRINTER_MAG_MODE:		
			iDevMode = PRINTER_MAGCARD; 
			break;
		case FPS_MODE:
			iDevMode = FPS; 
			break;
		case PRIMARY_SMARTCARD_MODE:
			iDevMode = PRIMARYSMARTCARD;
			break;
		case SECONDARY_SMARTCARD_MODE:
			iDevMode = SECONDARYSMARTCARD;
			break;
		case SERIAL_PORT_1_MODE:		
			iDevMode =SERIALPORT_1;
			break;
		case SERIAL_PORT_2_MODE:		
			iDevMode =SERIALPORT_2;
			break;
		case CLSCR_MODE:		
			iDevMode =CLSCR;
			break;
		case SAM_MODE:		
			iDevMode =SAM;			
			break;
		default:
			iDevMode = INVALIDMODE;
			break;
		}
		return iDevMode;
	}
	
	/**
	 * Switches the device to one peripheral. It first flushes stray input, about 300 ms even when
	 * no switch is needed. It then picks the command, returning early if the mode is already
	 * current or the peripheral is not licensed. The command is written, the reply is polled for
	 * up to 3 seconds under the stream lock, and one read is checked for the 0x80 acknowledgement
	 * before CurrentMode changes. The method is synchronized, so two switches on one Setup never
	 * interleave.
	 */
	public synchronized int iModeChange(int iPeriphral, OutputStream outSt,
			InputStream inSt) {
		byte cmd[] = new byte[10];

		if (help) {
			Log.d(TAG, "iModeChange From " + CurrentMode.name());
		}
		if (help) {
			Log.d(TAG, "iModeChange to " + Modes.values()[iPeriphral]);
		}

		// Flush Out Junk Data
		vFlushJunkData(inSt);
		// Each mode command is five bytes; they share the first, second and fourth bytes and
		// differ in the third and fifth. PrnMode and ScrMode further down hold the same bytes as
		// cmdPrinterMag and cmdPriSC.
		byte cmdPrinterMag[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92, 0x04,
				(byte) 95 };
		byte cmdFps[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x91, 0x04,
				(byte) 92 };
		byte cmdPriSC[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x93, 0x04,
				(byte) 94 };
		byte cmdSecSC[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x94, 0x04,
				(byte) 89 };
		byte cmdSerPrt1Leo[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x96, 0x04,
				(byte) 91 };
		byte cmdSerPrt2Imp[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x99, 0x04,
				(byte) 84 };
		byte cmdSam[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x90, 0x04,
				(byte) 93 };
		byte cmdClscr[] = { (byte) 0x8A, (byte) 0xC9, (byte) 0x98, 0x04, (byte) 85 };  

		// Unknown codes return FAILURE without writing anything. For printer mode the licence
		// check comes first; for every other peripheral an already-current mode returns SUCCESS
		// before the licence flag is checked.
		switch (iPeriphral) {
		case PRINTER_MAGCARD:
			// Printer and Mag Card
			if (!isPRI_MAG()) {
				return SM_INACTIVE_PERIPHERAL;
			}
			if (CurrentMode == Modes.PRINTER_MAG_MODE) {
				return SUCCESS;
			}
			cmd = cmdPrinterMag;
			break;

		case FPS:
			// FPS Mode
			if (CurrentMode == Modes.FPS_MODE) {
				return SUCCESS;
			}
			if (!isFPS()) {
				return SM_INACTIVE_PERIPHERAL;
			}
			cmd = cmdFps;
			break;

		case PRIMARYSMARTCARD:
			// Primary Smartcard
			if (CurrentMode == Modes.PRIMARY_SMARTCARD_MODE) {
				return SUCCESS;
			}
			if (!isPRI_SC()) {
				return SM_INACTIVE_PERIPHERAL;
			}
			cmd = cmdPriSC;
			break;

		case SECONDARYSMARTCARD:
			// Secondary Smartcard
			if (CurrentMode == Modes.SECONDARY_SMARTCARD_MODE) {
				return SUCCESS;
			}
			if (!isSEC_SC()) {
				return SM_INACTIVE_PERIPHERAL;
			}
			cmd = cmdSecSC;
			break;

		case SERIALPORT_1:
			// Serial port 1
			if (CurrentMode == Modes.SERIAL_PORT_1_MODE) {
				return SUCCESS;
			}
			if (!isSER_PORT1()) {
				return SM_INACTIVE_PERIPHERAL;
			}
			cmd = cmdSerPrt1Leo;
			break;

		case SERIALPORT_2:
			// Serial port 2
			if (CurrentMode == Modes.SERIAL_PORT_2_MODE) {
				return SUCCESS;
			}
			if (!isSER_PORT2()) {
				return SM_INACTIVE_PERIPHERAL;
			}
			cmd = cmdSerPrt2Imp;
			break;

		case CLSCR:
			// CL_SC
			if (CurrentMode == Modes.CLSCR_MODE) {
				return SUCCESS;
			}
			if (!isCL_SC()) {
				return SM_INACTIVE_PERIPHERAL;
			}
			cmd = cmdClscr;
			break;

		case SAM:
			// SAM
			if (CurrentMode == Modes.SAM_MODE) {
				return SUCCESS;
			}
			if (!isSAM()) {
				return SM_INACTIVE_PERIPHERAL;
			}
			cmd = cmdSam;
			break;

		default:
			return FAILURE;
		}

		int result = 0;
		// Only the first result bytes of this buffer are examined.
		byte[] bytebuff = new byte[8192];
		boolean blGoahead = false;

		try {
			// Cleared before the timer starts, so a timeout left over from an earlier exchange
			// does not end this wait.
			toWaitCommStopRecv = false;
			outSt.flush();
			SystemClock.sleep(20);

			if (help) {
				Log.d(TAG,
						"Mode change  command: " + HexString.bufferToHex(cmd));
			}

			outSt.write(cmd);
			// Holding the stream lock from the wait through the read keeps other code that locks
			// this stream, such as the discard thread, away from the reply.
			synchronized (inSt) {
				
				
				// The FPS switch gets 2.5 seconds before polling starts and every other switch
				// gets 200 ms; the 3-second response timer below starts only after this pause.
				if (iPeriphral == FPS) {
					SystemClock.sleep(2500);
				} else {
					SystemClock.sleep(200);
				}
				startTimer(3000);
				// Busy-waits on available() with no sleep until a byte arrives or the timer task
				// sets toWaitCommStopRecv.
				do {
					if (toWaitCommStopRecv) {
						cancelTimer();
						if (help) {
							Log.d(TAG, "Mode Change No Response ");
						}
						// Silence after a printer-mode request still counts as success and updates
						// CurrentMode; silence for any other peripheral gives FAILURE.
						if (iPeriphral == PRINTER_MAGCARD) {
							CurrentMode = Modes.PRINTER_MAG_MODE;
							if (help) {
								Log.d(TAG, "check current mode command: 1 "
										+ CurrentMode);
							}
							return Setup.SUCCESS;
						}
						return Setup.FAILURE;
					}
				} while (inSt.available() <= 0);
				cancelTimer();
				// A single read; any part of the reply that arrives after it is left for the next
				// flush.
				result = inSt.read(bytebuff);

				if (result > 0) {
					if (help) {
						Log.d(TAG, "Mode change resp: "
								+ HexString.bufferToHex(bytebuff, 0, result));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (help) {
				Log.e(TAG, "Mode change Exception is Generated.....!");
			}
			return Setup.FAILURE;
		}

		// serial ports acknowledge in the first byte, the others in the last byte
		if (iPeriphral == SERIALPORT_1 || iPeriphral == SERIALPORT_2) {
			if (bytebuff[0] == (byte) 0x80) {
				blGoahead = true;
			} else {
				blGoahead = false;
			}
		} else {
			// result is the count from that single read, so a four-byte reply is checked at
			// bytebuff[3].
			if (bytebuff[result - 1] == (byte) 0x80) {
				blGoahead = true;
			} else {
				blGoahead = false;
			}
		}

		// Only an acknowledged switch changes CurrentMode; a reply without 0x80 leaves the
		// previous mode in place and returns FAILURE.
		if (blGoahead) {
			switch (iPeriphral) {
			case PRINTER_MAGCARD:
				// Printer and Mag Card
				CurrentMode = Modes.PRINTER_MAG_MODE;
				if (help) {
					Log.d(TAG, "check current mode command: 1 " + CurrentMode);
				}
				break;

			case FPS:
				// FPS Mode
				CurrentMode = Modes.FPS_MODE;
				if (help) {
					Log.d(TAG, "check current mode command: 2 " + CurrentMode);
				}
				break;

			case PRIMARYSMARTCARD:
				// Primary Smartcard
				CurrentMode = Modes.PRIMARY_SMARTCARD_MODE;
				priMode = true;
				secMode = false;
				if (help) {
					Log.d(TAG, "check current mode command: 3 " + CurrentMode);
				}
				break;

			case SECONDARYSMARTCARD:
				// Secondary Smartcard
				CurrentMode = Modes.SECONDARY_SMARTCARD_MODE;
				priMode = false;
				secMode = true;
				if (help) {
					Log.d(TAG, "check current mode command: 4 " + CurrentMode);
				}
				break;

			case SERIALPORT_1:
				// serial port
				CurrentMode = Modes.SERIAL_PORT_1_MODE;
				if (help) {
					Log.d(TAG, "check current mode command: 5 " + CurrentMode);
				}
				break;

			case SERIALPORT_2:
				// serial port
				CurrentMode = Modes.SERIAL_PORT_2_MODE;
				if (help) {
					Log.d(TAG, "check current mode command: 6 " + CurrentMode);
				}
				break;

			case CLSCR:
				CurrentMode = Modes.CLSCR_MODE;
				// CL_SC
				if (help) {
					Log.d(TAG, "check current mode command: 8 " + CurrentMode);
				}
				break;

			case SAM:
				CurrentMode = Modes.SAM_MODE;
				if (help) {
					Log.d(TAG, "check current mode command: 7 " + CurrentMode);
				}
				break;

			default:
				break;
			}
			return SUCCESS;
		} else {
			if (help) {
				Log.e(TAG, "Mode change Fail");
			}
		}
		return Setup.FAILURE;
	}

	/**
	 * doDeviceReset returns at once while this is true, so its full reset runs only once per
	 * object until setDeviceReset(false) is called.
	 */
	boolean isDeviceReset() {
		return bDeviceReset;
	}
	void setDeviceReset(boolean bDeviceReset) {
		this.bDeviceReset = bDeviceReset;
	}

	/**
	 * Device model, chosen by getCurrentDevice(String) from the serial-number prefix; Unknown when
	 * no prefix matches.
	 */
	enum EsysDevice{Impress, Leopard, Falcon, Lily, Identi5, Leopard_Mini, Pride, Legend, Impress_IBC, Unknown};

	/**
	 * Packet-size class chosen by getCurrentPaketSize during doDeviceReset; it is CMP_256 until
	 * then and for any device without a qualifying firmware.
	 */
	Packet pCurrentPacket = Packet.CMP_256;
	/**
	 * Starts as Impress; doDeviceReset replaces it based on the serial number.
	 */
	EsysDevice eCurrentDevice = EsysDevice.Impress;
	enum Packet{CMP_256,CMP_2200,UN_CMP};
	enum Controller{Freescale, Renasys};
	Controller eCurrCntrlr = Controller.Freescale;
	
	Printer prnt;
	Packet getCurrentPaketSize() {
		return pCurrentPacket;
	}
	
	EsysDevice getCurrentDevice() {
		return eCurrentDevice;
	}
	
	Controller getCurrentCtrl() {
		return eCurrCntrlr;
	}
	
	// Packet block support list for devices with the Renasys controller
	// 1. Leopard V0.05R and above
	// 2. Falcon V0.05RV and above
	// 3. Falcon V0.08RV and above
	// 4. Leopard Mini V0.08R and above
	
	// Packet block support list for devices with the Freescale controller
	// 1. Leopard 2.2 and above
	// 2. Falcon V1.9 and above
	// Else the default packet size is 256
	
	Packet getCurrentPaketSize(EsysDevice edev, String firmware) {
		// Only the part of the firmware after the last "V" is used; an "R" in it selects the
		// Renasys rules, otherwise the Freescale rules apply. The version is compared as its
		// digits with the dots removed, cut at the first non-digit. Example: "V0.05R" on Leopard
		// gives "0.05R", then "005", then 5, which is at least 5, so CMP_2200. A version with no
		// leading digit makes Integer.parseInt throw, and this method does not catch it.
		Packet ePkt = Packet.CMP_256;

		// Impress devices use 256-byte packets whatever the firmware; doDeviceReset passes an
		// empty firmware string for them.
		if (edev == EsysDevice.Impress)
			return ePkt;
		
		if (help) {
			Log.e(TAG, "Device : " + edev + ", Firmware : " + firmware);
		}

		// Firmware text without any "V" keeps the default.
		if (!firmware.contains("V"))
			return ePkt;
		
		// The last piece after splitting on "V": for "ABC V1.9" that is "1.9".
		String[] sVerArr = firmware.split("V");
		String sVer = sVerArr[sVerArr.length - 1];

		Controller lController = Controller.Freescale;
		if (help) {
			Log.e(TAG, "Version Only : " + sVer);
		}

		if (sVer.contains("R")) {
			lController = Controller.Renasys;
		} else {
			lController = Controller.Freescale;
		}
		
		if (lController == Controller.Renasys) {
			if (help) {
				Log.e(TAG, "Controller : " + lController);
			}
			switch (edev) {
			case Leopard:
				if (sVer.contains("R")) {
					String s = sVer.replaceAll("R", "");
					// Check Integer and return status
					s = s.replace(".", "").trim();
					if (help) {
						Log.e(TAG, edev + ", s : " + s);
					}
					// The lookaround split cuts between a digit and a following non-digit, so
					// "005b" gives "005" and keeps only the numeric lead.
					String[] part = s.split("(?<=\\d)(?=\\D)");
					s = part[0].trim();
					if (help) {
						Log.e(TAG, "Final val : " + s);
					}
					int iv = Integer.parseInt(s);
					if (help) {
						Log.e(TAG, "Final val INT : " + iv);
					}
					// Leopard on Renasys needs 5 or more, that is 0.05 and up.
					if (iv >= 5) {
						ePkt = Packet.CMP_2200;
						if (help) {
							Log.e(TAG, edev + ", Identified [V0.05R and above]: " + sVer
									+ ", returning " + ePkt);
						}
						break;
					}
				}
				break;
			case Falcon:
				if (sVer.contains("R")) {
					// Check Integer and return status
					String s = sVer.replaceAll("R", "");
					if (sVer.contains("V")) {
						// V0.05RV and above
						s = sVer.replaceAll("V", "").trim();
						s = s.replace(".", "").trim();
						if (help) {
							Log.e(TAG, edev + ", s : " + s);
						}
						String[] part = s.split("(?<=\\d)(?=\\D)");
						s = part[0].trim();
						if (help) {
							Log.e(TAG, "Final val : " + s);
						}
						int iv = Integer.parseInt(s);
						if (help) {
							Log.e(TAG, "Final val INT : " + iv);
						}
						if (iv >= 5) {
							ePkt = Packet.CMP_2200;
							if (help) {
								Log.e(TAG, edev + ", Identified [V0.05RV and above]: " + sVer
										+ ", returning " + ePkt);
							}
							break;
						}

					}
					s = s.replace(".", "").trim();
					if (help) {
						Log.e(TAG, edev + ", s : " + s);
					}
					String[] part = s.split("(?<=\\d)(?=\\D)");
					s = part[0].trim();
					if (help) {
						Log.e(TAG, "Final val : " + s);
					}
					int iv = Integer.parseInt(s);
					if (help) {
						Log.e(TAG, "Final val INT : " + iv);
					}
					// Falcon on Renasys needs 8 or more: "0.08R" becomes "008", which parses to 8.
					if (iv >= 8) {
						ePkt = Packet.CMP_2200;
						if (help) {
							Log.e(TAG, edev + ", Identified [V0.08RV and above]: " + sVer
									+ ", returning " + ePkt);
						}
						break;
					}
				}

				break;
			case Leopard_Mini:
				if (sVer.contains("R")) {
					String s = sVer.replaceAll("R", "");
					s = s.replace(".", "").trim();
					if (help) {
						Log.e(TAG, edev + ", s : " + s);
					}
					String[] part = s.split("(?<=\\d)(?=\\D)");
					s = part[0].trim();
					if (help) {
						Log.e(TAG, "Final val : " + s);
					}
					int iv = Integer.parseInt(s);
					if (help) {
						Log.e(TAG, "Final val INT : " + iv);
					}
					// Leopard_Mini on Renasys needs 8 or more; "0.07R" gives 7 and keeps CMP_256.
					if (iv >= 8) {
						ePkt = Packet.CMP_2200;
						if (help) {
							Log.e(TAG, edev + ", Identified [V0.08R and above]: " + sVer
									+ ", returning " + ePkt);
						}
						break;
					}
				}
				break;
				
			default:
				if (help) {
					Log.e(TAG, edev + ", Identified DEFAULT : " + sVer
							+ ", returning " + ePkt);
				}
				break;
			}
		} else if (lController == Controller.Freescale) {
			if (help) {
				Log.e(TAG, "Controller : " + lController);
			}
			switch (edev) {
			case Leopard:
				// Freescale Leopard: "2.2" becomes "22" and passes; "2.1F" becomes "21F", splits
				// into "21" and "F", and 21 stays below 22. Because the dots are simply removed,
				// "3.0" gives 30 and also passes.
				String s = sVer.replace(".", "").trim();
				if (help) {
					Log.e(TAG, "Final val : " + s);
				}
				String[] part = s.split("(?<=\\d)(?=\\D)");
				if (help) {
					Log.e(TAG, "part[0] : " + part[0].trim());
				}
				boolean blStrVer = false, blIntVer = false;
				if (part.length > 1) {
					if (help) {
						Log.e(TAG, "part[1] : " + part[1].trim());
					}
					int val = 0xFF & part[1].trim().getBytes()[0];
					if (help) {
						Log.e(TAG, "part[1] (A65 B66 C67 D68 E69 F70 G71) INT val : "
								+ val);
					}
					if (val >= 70)
						blStrVer = true;
				}
				int iv = Integer.parseInt(part[0].trim());
				if (help) {
					Log.e(TAG, "Final val INT : " + iv);
				}
				// Only the numeric part decides the packet size here; the letter suffix read above
				// is only logged.
				if (iv >= 22)
					blIntVer = true;

				if (blIntVer) {
					ePkt = Packet.CMP_2200;
					if (help) {
						Log.e(TAG, edev + ", Identified [V2.2 and above]: " + sVer
								+ ", returning " + ePkt);
					}
					break;
				}
				break;
			case Falcon:
				
				
				if (help) {
					Log.e(TAG, edev + ", sVer : " + sVer);
				}
				String s1 = sVer.replace(".", "");
				if (help) {
					Log.e(TAG, edev + ", s : " + s1);
				}
				String[] part1 = s1.split("(?<=\\d)(?=\\D)");
				s1 = part1[0].trim();
				if (help) {
					Log.e(TAG, "Final val : " + s1);
				}
				int iv1 = Integer.parseInt(s1);
				if (help) {
					Log.e(TAG, "Final val INT : " + iv1);
				}
				// Freescale Falcon needs 19 or more, so "1.9" gives 19 and passes while "1.8"
				// gives 18 and keeps CMP_256.
				if (iv1 >= 19) {
					ePkt = Packet.CMP_2200;
					if (help) {
						Log.e(TAG, edev + ", Identified [V1.9 and above]: " + sVer
								+ ", returning " + ePkt);
					}
					break;
				}
				break;
				
			// Leopard_Mini and any other model on Freescale keep CMP_256.
			case Leopard_Mini:
				break;
			default:
				break;
			}
		}

		return ePkt;
	}	
	
	/**
	 * Maps a serial-number string to a model by its leading letters, tested in order; anything
	 * else gives Unknown. Example: "LMP0042" starts with "LMP" and gives Leopard_Mini. A null
	 * argument throws.
	 */
	EsysDevice getCurrentDevice(String sDevName) {
		EsysDevice ede = EsysDevice.Unknown;
		if(sDevName.startsWith("SLNO"))
		{
			ede = EsysDevice.Impress;		
		}else if(sDevName.startsWith("LEP"))
		{
			ede = EsysDevice.Leopard;
		}else if(sDevName.startsWith("LMP"))
		{
			ede = EsysDevice.Leopard_Mini;
		}else if(sDevName.startsWith("FIMP"))
		{
			ede = EsysDevice.Falcon;
		}else if(sDevName.startsWith("IIMP"))
		{
			ede = EsysDevice.Identi5;
		}else if(sDevName.startsWith("LIMP"))
		{
			ede = EsysDevice.Lily;
		}
		return ede;
	}

	/**
	 * Identifies and resets the device once. It puts the device in printer mode without reading a
	 * reply, then reads the serial number, which flushes first, and sets the model. For models
	 * other than Impress it also reads the firmware and chooses the packet size. It then sends the
	 * reset command, waits 1.5 seconds (3 seconds for Impress), marks the device reset and assumes
	 * printer mode.
	 */
	int doDeviceReset(OutputStream outSt, InputStream inSt) {
		if (isDeviceReset())
			return Setup.SUCCESS;
		if (help) {
			Log.d(TAG, "Resetting");
		}
		
		// A short-timeout sendrecv writes the command and returns null without reading, so its
		// reply is left for the flush inside sGetSerialNumber.
		byte res[] = sendrecv(PrnMode, outSt, inSt, false);
		if (res != null) {
			if (help) {
				Log.d(TAG, "Printer Mode: " + HexString.bufferToHex(res));
			}
		}
		
		String serlNo = sGetSerialNumber(outSt,inSt);
		// A missing serial number ends the method before the reset command is sent and before any
		// state changes.
		if(serlNo == null)
			return PR_NO_RESPONSE;
		eCurrentDevice = getCurrentDevice(serlNo);
		String firmware = "";
		long delayDft = 1500;
		if (eCurrentDevice != EsysDevice.Impress) {
			firmware = sGetFirmwareVersion(outSt, inSt);
			delayDft = 1500;
		} else {
			// Impress gets the longer 3-second settling time after the reset.
			delayDft = 3000;
		} 
		pCurrentPacket = getCurrentPaketSize(eCurrentDevice, firmware);
		if (help) {
			Log.e(TAG, "SerNo : " + serlNo + ", F/w No : " + firmware);
		}
		if (help) {
			Log.e(TAG, "pCurrentPacket >>>>>> " + pCurrentPacket);
		}
		if (help) {
			Log.e(TAG, "eCurrentDevice >>>>>> " + eCurrentDevice);
		}

		// Pause between identification and the reset command.
		SystemClock.sleep(300);

		// Long timeout: waits up to 3 seconds for a reply; a missing reply is only logged, and the
		// reset still counts as done.
		res = sendrecv(RESETBaudChange, outSt, inSt, true);
		if(res!=null)
		{
			if(help){
				Log.d(TAG, "Reset Deivce : "+HexString.bufferToHex(res));
			}
		}
		if(help){
			Log.d(TAG, "Delay starts : "+ delayDft);
		}
		SystemClock.sleep(delayDft);
		if(help){
			Log.d(TAG, "Delay ends : "+ delayDft);
		}
		setDeviceReset(true);
		if(help){
			Log.d(TAG, "Device is Reset");
		}
		
		// The device is assumed to be back in printer mode after the reset; no reply is checked
		// for it.
		CurrentMode = Modes.PRINTER_MAG_MODE;
		return SUCCESS;
	}
	
	private boolean checkVal(String firmware) {
		boolean blPass = false;
		
		
		return blPass;
	}

	/**
	 * Status of the last serial or firmware read: SUCCESS, FAILURE, or PR_NO_RESPONSE after a
	 * timeout.
	 */
	private int returnCode = 0;
	
	/**
	 * Writes the command, starts a 1.5-second timer, waits 100 ms and busy-polls available() under
	 * the stream lock, then takes one read of at most 25 bytes. Unlike sGetSerialNumber it does
	 * not flush first. The text drops the first two bytes and the last one: a 12-byte reply gives
	 * new String(bytebuff, 2, 9), which is bytes 2 to 10.
	 */
	private String sGetFirmwareVersion(OutputStream outSt, InputStream inSt)
	{
		int result = 0;
		byte[] bytebuff = new byte[25];
		byte[] cmd = { (byte) 0x8A, (byte) 0xCA, 0x04 };
		try {
			toWaitCommStopRecv=false;
			outSt.flush();

			if (help) {
				Log.d(TAG, "Get Firmware Number Command : " + HexString.bufferToHex(cmd));
			}
			outSt.write(cmd);
			startTimer(1500);
			SystemClock.sleep(100);
			synchronized(inSt){
				do
				{
					if(toWaitCommStopRecv)
					{
						returnCode=FAILURE;
						cancelTimer();
						returnCode=PR_NO_RESPONSE;
						return null;
					}
				}while(inSt.available()<=0);
				cancelTimer();

				result = inSt.read(bytebuff);
			}
			if(help)
			{
				if (result > 0) {
					if(help)
					{
						Log.e(TAG, "Get Firmware Number Status: "+ HexString.bufferToHex(bytebuff));
					}
				}
			}
			
			if(result > 0){
				// A reply of one or two bytes gives a negative length; the String constructor then
				// throws, and the catch returns null with FAILURE.
				String s = new String(bytebuff,2,result-3).trim();
				if (help) {
					Log.e(TAG, "Get Firmware Number Status: " + s);
				}
				returnCode=Setup.SUCCESS;
				return s;
			}else{
				returnCode=Setup.FAILURE;
				return null;
			}
		} catch (Exception e) {
			if(help)
			{
				Log.d(TAG, "Exception Generated...!");
			}
			e.printStackTrace();
			returnCode=FAILURE;
			return null;
		}
	}	
	
	/**
	 * Reads the serial-number text the same way as sGetFirmwareVersion, but it flushes stray input
	 * first, waits 200 ms, and strips three leading bytes and one trailing byte: a 15-byte reply
	 * gives bytes 3 to 13. doDeviceReset matches the start of this text against the known
	 * prefixes.
	 */
	private String sGetSerialNumber(OutputStream outSt, InputStream inSt)
	{
		int result = 0;
		byte[] bytebuff = new byte[25];
		byte[] cmd = { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, 0x04 };
		try {
			vFlushJunkData(inSt);
			toWaitCommStopRecv=false;
			outSt.flush();

			if (help) {
				Log.d(TAG, "Get Serial Number Command : " + HexString.bufferToHex(cmd));
			}
			outSt.write(cmd);
			startTimer(1500);
			SystemClock.sleep(200);
			synchronized(inSt){
				do
				{
					if(toWaitCommStopRecv)
					{
						returnCode=FAILURE;
						cancelTimer();
						returnCode=PR_NO_RESPONSE;
						return null;
					}
				}while(inSt.available()<=0);
				cancelTimer();

				result = inSt.read(bytebuff);
			}
			// Logs all 25 bytes of the buffer, including the unused zero bytes after the reply.
			if(help)
			{
					Log.e(TAG, "Get Serial status: "+ HexString.bufferToHex(bytebuff));
			}
			
			if(result > 0){
				String s = new String(bytebuff,3,result-4).trim();
				if (help) {
					Log.e(TAG, "Get Serial status: " + s);
				}
				returnCode=Setup.SUCCESS;
				return s;
			}else{
				returnCode=Setup.FAILURE;
				return null;
			}
		} catch (Exception e) {
			if(help)
			{
				Log.d(TAG, "Exception Generated...!");
			}
			e.printStackTrace();
			returnCode=FAILURE;
			return null;
		}
	}	
	
	/**
	 * Only a full activation sets both flags this gate needs. Unlike doDeviceReset, the worker
	 * ignores isDeviceReset and resets every time.
	 */
	public int iResetDevice(OutputStream outSt, InputStream inSt) {
		if (help) {Log.d(TAG, "iResetDevice");}
		if (!isDemoMode()) {
			return ILLEGAL_LIBRARY;
		}
		if (!isFullMode()) {
			return DEMO_VERSION;
		}
		return iResetDevice1(outSt, inSt);
	}

	/**
	 * Records the streams as the shared pair and marks every peripheral's streams as changed. It
	 * then flushes, sends printer mode without reading a reply, waits 500 ms, sends the reset and
	 * waits up to 3 seconds for its reply, then pauses 1.5 seconds. Null streams give PARAM_ERROR
	 * before any state changes; an exception after that gives FAILURE with the stream fields
	 * already replaced.
	 */
	private int iResetDevice1(OutputStream outSt,InputStream inSt)
	{
		try {
			if(outSt==null || inSt==null)
				return PARAM_ERROR;
			setInpStGlb(inSt);
			setOutstGlb(outSt);
			setIOstGlbChanged(true);
			
			vFlushJunkData(inSt);
		
			byte res[] = sendrecv(PrnMode,outSt, inSt,false);
			if(res!=null)
			{
				if(help){
					Log.d(TAG, "Sending Printer Mode: "+HexString.bufferToHex(res));
				}
			}
			SystemClock.sleep(500);
			
			res = sendrecv(RESETBaudChange,outSt, inSt,true);
			if(res!=null)
			{
				if(help){
					Log.d(TAG, "Reset Deivce : "+HexString.bufferToHex(res));
				}
			}
			
			SystemClock.sleep(1500);
			
			setDeviceReset(true);
			if(help)
			{
				Log.d(TAG, "Device MODE is Reset");
			}
			CurrentMode = Modes.PRINTER_MAG_MODE;
			return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}
	}
	
	/**
	 * Same licence gate as iResetDevice.
	 */
	public int iReInitializeStreams(OutputStream outSt, InputStream inSt) {
		if (help) {
			Log.d(TAG, "iReInitializeStreams");
		}
		if (!isDemoMode()) {
			return ILLEGAL_LIBRARY;
		}
		if (!isFullMode()) {
			return DEMO_VERSION;
		}
		return iReInitializeStreams1(outSt, inSt);
	}

	/**
	 * Like iResetDevice1 without the reset command: the new streams are recorded, stray input is
	 * flushed and printer mode is sent, then a 1-second pause comes before CurrentMode is set to
	 * printer mode.
	 */
	private int iReInitializeStreams1(OutputStream outSt,InputStream inSt)
	{
		try {
			if(outSt==null || inSt==null)
				return PARAM_ERROR;
			setInpStGlb(inSt);
			setOutstGlb(outSt);
			setIOstGlbChanged(true);
			
			vFlushJunkData(inSt);
		
			byte res[] = sendrecv(PrnMode,outSt, inSt,false);
			if(res!=null)
			{
				if(help){
					Log.d(TAG, "Sending Printer Mode: "+HexString.bufferToHex(res));
				}
			}
			SystemClock.sleep(1000);
			CurrentMode = Modes.PRINTER_MAG_MODE;
			return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}	
	}
	
	/**
	 * Same licence gate as iResetDevice; the worker judges the connection by whether the device
	 * answers a command.
	 */
	public int iIsDeviceConnected(OutputStream outSt, InputStream inSt) {
		if (help) {Log.d(TAG, "iReInitializeStreams");}
		if (!isDemoMode()) {
			return ILLEGAL_LIBRARY;
		}
		if (!isFullMode()) {
			return DEMO_VERSION;
		}
		return iIsDeviceConnected1(outSt, inSt);
	}

	/**
	 * Records the streams and flushes, then sends ScrMode and waits up to 3 seconds for a reply.
	 * Any reply counts as connected: printer mode is then sent, and CurrentMode is set to printer
	 * mode whatever that second reply is. No reply gives FAILURE and leaves CurrentMode unchanged.
	 */
	private int iIsDeviceConnected1(OutputStream outSt,InputStream inSt)
	{
		try {
			if(outSt==null || inSt==null)
				return PARAM_ERROR;
			setInpStGlb(inSt);
			setOutstGlb(outSt);
			setIOstGlbChanged(true);
			
			vFlushJunkData(inSt);
			if(help)
			{Log.d(TAG, "Sending SCR Mode: "+HexString.bufferToHex(ScrMode));}
			byte res[] = sendrecv(ScrMode,outSt, inSt,true);
			
			// This one-second pause runs before the reply is checked, whether or not a reply
			// arrived.
			SystemClock.sleep(1000);
			if(res!=null)
			{
				if(help){
					Log.d(TAG, "Response SCR Mode: "+HexString.bufferToHex(res));
				}
			
				res = sendrecv(PrnMode,outSt, inSt,true);
				if(res!=null)
				{
					if(help){
						Log.d(TAG, "Response Prn Mode: "+HexString.bufferToHex(res));
					}
				}
				
				CurrentMode = Modes.PRINTER_MAG_MODE;
				return SUCCESS;
			}
			if(help){Log.e(TAG, "Response SCR Mode Not Received ");}
			return Setup.FAILURE;
			
		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}	
	}

	
	// Helper Methods
	
	private TimerTask timeOutTask()
	{
		// One-shot timeout task: it raises the static stop flag that the polling loops check, then
		// calls cancelTimer; Timer.cancel called from inside a running task lets that task finish.
		TimerTask timer = new TimerTask()
		{
			public void run()
			{
				if(help){
					Log.d(TAG,"<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");}
				
				toWaitCommStopRecv=true;
				cancelTimer();
			}
		};
		return timer;
	}
	
	/**
	 * Static, so all Setup objects share one timer reference while each has its own task; every
	 * startTimer call overwrites it.
	 */
	private static Timer timer;
	private TimerTask task;
	private long timeOut = 3000;

	/**
	 * Creates a fresh Timer, with its own thread, for each exchange and schedules the timeout
	 * once; exceptions are swallowed.
	 */
	private void startTimer(long lTimeOut)
	{
		try 
		{
			timer = new Timer();
			task = timeOutTask();
			if(help)
			{Log.d(TAG,"<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");}
			timer.schedule(task,lTimeOut);
		} catch (Exception e) 
		{
		}
	}
	
	/**
	 * After a timeout the task has already nulled timer, so the caller's own cancelTimer call
	 * throws NullPointerException inside this try and is ignored; calling it twice does nothing
	 * more.
	 */
	private void cancelTimer()
	{
		try 
		{
			timer.cancel();
			task=null;
			timer=null;
			if(help)
			{Log.d(TAG,"<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");}
		} catch (Exception e) 
		{
		}
	}
		
	/**
	 * Static and volatile: set false before each exchange, set true by the timeout task on its
	 * Timer thread, and read in the polling loops, so the change is seen without locks. It is
	 * shared by all instances.
	 */
	private volatile static boolean toWaitCommStopRecv=false;
	private volatile boolean bDeviceReset = false;
	
	
	/**
	 * Writes a command and, with longTimeOut, returns the reply. A short call checks the flag
	 * once, cancels the timer, sleeps 500 ms and returns null without reading, so its reply stays
	 * in the stream. A long call busy-polls for up to 3 seconds, waits 500 ms for the rest of the
	 * reply, reads up to 25 bytes once and sleeps another second. It returns null on a timeout or
	 * an exception.
	 */
	private synchronized byte[] sendrecv(byte[] cmd, OutputStream outSt,
			InputStream inSt, boolean longTimeOut) {
		int len = 0;
		byte[] bytebuff = new byte[25];

		try {
			if (help)
				Log.d(TAG, "Command is " + HexString.bufferToHex(cmd));
			// Stop Receiving
			toWaitCommStopRecv = false;
			outSt.flush();
			SystemClock.sleep(50);
			long timeout;
			if (longTimeOut) {
				timeout = 3000;
			} else {
				timeout = 1500;
			}

			startTimer(timeout);
			outSt.write(cmd);

			synchronized (inSt) {
				do {
					if (toWaitCommStopRecv) {
						cancelTimer();
						if (help)
							Log.d(TAG, "No Response ");
						return null;
					}
				} while ((longTimeOut) && inSt.available() <= 0);
				cancelTimer();
				SystemClock.sleep(500);
				if (longTimeOut)
					len = inSt.read(bytebuff);
			}
			if (len > 0 && longTimeOut) {
				SystemClock.sleep(1000);
				if (help)
					Log.d(TAG,
							"Response is : " + len + " : "
									+ HexString.bufferToHex(bytebuff, 0, len));
			} else {
				if (help)
					Log.d(TAG, "Response is not Expected");
			}

		} catch (Exception e) {
			if (help)
				Log.e(TAG, "sendrecv Exception Generated : " + e);
			e.printStackTrace();
			return null;
		}
		if (longTimeOut) {
			// Builds the result from only the first len bytes of the 25-byte buffer, passed
			// through HexString in both directions.
			return HexString.hexToBuffer(HexString.bufferToHex(bytebuff, 0, len));
		} else {
			return null;
		}
	}	
	
	/**
	 * Volatile; true after a demo or full licence, and false after a Device_List licence until
	 * iVerifyDevice matches the device.
	 */
	private volatile boolean bDeviceVerified = false;
	boolean isDeviceVerified() {
		return bDeviceVerified;
	}
	void setDeviceVerified(boolean bDeviceVerified) {
		this.bDeviceVerified = bDeviceVerified;
	}

	private InputStream instreamVerifier = null;
	private static String DevGlobal = "";
	/**
	 * Licence type from the last activation; DEMO_MODE until an activation sets another type.
	 */
	LicnseTypes CurrLicense=LicnseTypes.DEMO_MODE;

	LicnseTypes getCurrLicense() {
		return CurrLicense;
	}
	void setCurrLicense(LicnseTypes currLicense) {
		CurrLicense = currLicense;
	}

	/**
	 * Returns at once if the device is already verified. Otherwise it switches to printer mode,
	 * writes the serial-number command, waits one second and does one read with no timer, so the
	 * read blocks until the device sends something. The name taken from the reply is compared with
	 * each decrypted licence line, and a match marks the device verified.
	 */
	synchronized int iVerifyDevice(String stDevSerialNo, OutputStream outSt,
			InputStream inSt) {
		if(isDeviceVerified()){
			return SUCCESS;
		}
		
		// instreamVerifier is only recorded here; null streams give FAILURE.
		if (inSt != null && outSt != null) {
			instreamVerifier = inSt;
		} else {
			return Setup.FAILURE;
		}
		// Send the serial number command to the device and verify
		// the reply against the licensed device list

		byte[] bytebuff = new byte[30];
		int result = 0, i = 0;
		String DevName = "";
		byte cmd[] = null;

		if (iGetCurrentMode() != Setup.PRINTER_MAGCARD) {
			int j = iModeChange(Setup.PRINTER_MAGCARD, outSt, inSt);
			if (j != Setup.SUCCESS) {
				// Any result from the switch other than SUCCESS is reported as
				// SM_INACTIVE_PERIPHERAL.
				return Setup.SM_INACTIVE_PERIPHERAL;
			}
		}
		// start with sending serial no CD 99 "ECHO command"

		byte cmd1[] = { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, 0x04 };

		cmd = cmd1;
		try {
			outSt.flush();
			SystemClock.sleep(100);
			outSt.write(cmd);
			// A fixed one-second pause replaces the timer and polling loop that the other command
			// methods use.
			SystemClock.sleep(1000);
			synchronized (inSt) {
				result = inSt.read(bytebuff);
			}

			if (help) {
				Log.d(TAG, "Response 1 is " + HexString.bufferToHex(bytebuff, 0, result));
			}
			byte name[]= new byte[30];
			// Copies 20 bytes from offset 3 whatever the read returned; the rest of name stays
			// zero, and trim() below removes those zero chars because it strips every char at or
			// below a space.
			System.arraycopy(bytebuff ,3,name, 0, 20);
			if (help) {
				Log.d(TAG, "Response 2 is " + HexString.bufferToHex(name));
			}
			String stName = new String(name);
			if (help) {
				Log.d(TAG, "Response 3 is " + stName.trim());
			}
			DevName = stName.trim();
			// Keeps the text after the first colon: "SLNO:ABC12" becomes "ABC12". With no colon,
			// indexOf gives -1, the start is 0, and the whole name is kept.
			DevName=DevName.substring(DevName.indexOf(":")+1);
			
		} catch (IOException e) {
			if (help) {
				Log.d(TAG, "Exception Generated...!");
			}
			e.printStackTrace();
			return Setup.FAILURE;
		}

		boolean devPresent = false;
		{
			// DevListGlb holds every decrypted licence line, header fields included; each one is
			// trimmed before the comparison.
			String DevList[] = DevListGlb;
			if (help) {
				Log.d(TAG, ">>>> The device is : " + DevName);
			}
			for (i = 0; i < DevList.length; i++) {
				if (DevName.equals(DevList[i].trim())) {
					devPresent = true;
					setDeviceVerified(true);
					if (help) {
						Log.d(TAG, "The impress device " + DevList[i] + " is verified");
					}
					break;
				}
			}
			if (devPresent) {
				if (help) {
					Log.d(TAG, "The impress device " + DevName + " is verified");
				}
				setDeviceVerified(true);
				return Setup.SUCCESS;
			}
			if (help) {
				Log.d(TAG, "The impress device " + DevName
						+ " is NOT verified");
			}
			// No match leaves bDeviceVerified false, so the next call repeats the whole exchange.
			return Setup.FAILURE;
		}
	}

	private static final int IV_LENGTH = 16;
	
	/* 
	* Decryption Handling Operation  
	* 
	*/  
	
	private static String[] decryptDevData(InputStream in,
			String password
			) throws Exception {
		// the first 16 bytes are the IV
		byte[] iv = new byte[16];
		// The stream starts with the IV, and the cipher text follows it directly.
		in.read(iv);
		if (help)
			Log.d(TAG, ">>> Decrypting");

		// CFB8 works byte by byte, so no padding is needed and the plain text has the same length
		// as the cipher text.
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		// The key is the password's bytes in the default charset; they must come to 16, 24 or 32
		// bytes or cipher.init throws, and blActivateLibrary's catch then falls back to demo mode.
		SecretKeySpec keySpec = new SecretKeySpec(password.getBytes(), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

		in = new CipherInputStream(in, cipher);

		byte[] buf = new byte[1024];
		int numRead = 0;
		StringBuffer stBuf = new StringBuffer();
		// Reads to the end of the stream; each chunk is decoded as text on its own, in the default
		// charset.
		while ((numRead = in.read(buf)) >= 0) {
			stBuf= stBuf.append( new String(buf,0,numRead));
		}
		String stFinal = stBuf.toString();
		if (help)
			Log.d(TAG, "Decoded Data : \n" + stFinal);
		// Split on newline; String.split drops trailing empty lines, and a carriage return stays
		// at the end of a line until it is trimmed.
		String[] stFinalData = stFinal.split("\n");
		if (help)
			Log.d(TAG, "Decoded Data Lines: " + stFinalData.length);

		for (int i = 0; i < stFinalData.length; i++) {
			// Only the first eight fields are reduced to their value: "Licence type: Full_Version"
			// becomes "Full_Version". Later lines keep any label and their spacing, and
			// iVerifyDevice trims them when it compares.
			if (i<8)
				stFinalData[i]=stFinalData[i].substring(stFinalData[i].indexOf(":")+1).trim();
			if (help)
				Log.d(TAG, "Data i : " + (i + 1) + " : " + stFinalData[i].trim());
		}
		if (help)
			Log.d(TAG, ">>> Decrypting Over "+stFinalData.length);
		return stFinalData;
	}	
	
	/**
	 * Library activation 
	 * <bR>blActivateLibrary
	 * 
	 * @param context	Context of the Android OS
	 * @param iRawFileId	File Id of Encoded Library
	 */
	public boolean blActivateLibrary(Context context,int iRawFileId)
	{
		// The stream comes from the app's raw resources; all the work is done in the InputStream
		// overload.
		InputStream istream = context.getResources().openRawResource(iRawFileId);
		return blActivateLibrary(context, istream);
	}
	
	/**
	 * Replaced on every activation call, even one that returns early.
	 */
	Context contextofApplication;	
	int iDeviceListFileId;
	/**
	 * Empty until activation; after that it holds every decrypted licence line, which
	 * iVerifyDevice searches.
	 */
	String DevListGlb[]=new String[0];
	
	/**
	 * Shared stream pair, replaced by each public stream method whose streams pass the null check.
	 */
	InputStream inInpStGlb=null;
	OutputStream outOutstGlb= null;
	
	InputStream getInpStGlb() {
		return inInpStGlb;
	}
	void setInpStGlb(InputStream inpStGlb) {
		this.inInpStGlb = inpStGlb;
	}

	OutputStream getOutstGlb() {
		return outOutstGlb;
	}
	void setOutstGlb(OutputStream outstGlb) {
		this.outOutstGlb = outstGlb;
	}
	
	boolean blScrResetCmdOccoured=false;
	boolean blScrToggleRequired=false;
	boolean blSamResetCmdOccoured=false;
	boolean blSamToggleRequired=false;
	
	// stream change flags
	boolean IOstGlbChanged=false;
	boolean IOstFPScnrChanged=false;
	boolean IOstSmtCrdChanged=false;
	boolean IOstPrintrChanged=false;
	boolean IOstMagCrdChanged=false;
	boolean IOstSerPrtChanged=false;
	boolean IOstSerPrt2Changed=false;
	boolean IOstBaudChChanged=false;
	boolean IOstSamChanged=false;
	boolean IOstClscrChanged=false;
	
	
	boolean isScrResetCmdOccoured() {
		return blScrResetCmdOccoured;
	}
	void setScrResetCmdOccoured(boolean resetCmdOccoured) {
		this.blScrResetCmdOccoured = resetCmdOccoured;
	}
	boolean isScrToggleRequired() {
		return blScrToggleRequired;
	}
	void setScrToggleRequired(boolean ToggleRequirement) {
		this.blScrToggleRequired = ToggleRequirement;
	}
	
	boolean isSamResetCmdOccoured() {
		return blSamResetCmdOccoured;
	}
	void setSamResetCmdOccoured(boolean resetCmdOccoured) {
		this.blSamResetCmdOccoured = resetCmdOccoured;
	}
	
	boolean isSamToggleRequired() {
		return blSamToggleRequired;
	}
	void setSamToggleRequired(boolean ToggleRequirement) {
		this.blSamToggleRequired = ToggleRequirement;
	}
	
	boolean isIOstGlbChanged() {
		return IOstGlbChanged;
	}
	/**
	 * Passing true also marks every peripheral's streams as changed; passing false clears only the
	 * global flag and leaves the per-peripheral flags set.
	 */
	void setIOstGlbChanged(boolean iOstGlbChanged) {
		IOstGlbChanged = iOstGlbChanged;
		if(iOstGlbChanged)
		{
		IOstFPScnrChanged=true;
		IOstSmtCrdChanged=true;
		IOstPrintrChanged=true;
		IOstMagCrdChanged=true;
		IOstSerPrtChanged=true;
		IOstSerPrt2Changed=true;
		IOstBaudChChanged=true;
		IOstSamChanged=true;
		IOstClscrChanged=true;
		}
	}
	boolean isIOstSamChanged() {
		return IOstSamChanged;
	}
	void setIOstSamChanged(boolean iOstSamChanged) {
		IOstSamChanged = iOstSamChanged;
	}
	boolean isIOstClscrChanged() {
		return IOstClscrChanged;
	}
	void setIOstClscrChanged(boolean iOstClscrChanged) {
		IOstClscrChanged = iOstClscrChanged;
	}
	boolean isIOstFPScnrChanged() {
		return IOstFPScnrChanged;
	}
	void setIOstFPScnrChanged(boolean iOstFPScnrChanged) {
		IOstFPScnrChanged = iOstFPScnrChanged;
	}
	boolean isIOstSmtCrdChanged() {
		return IOstSmtCrdChanged;
	}
	void setIOstSmtCrdChanged(boolean iOstSmtCrdChanged) {
		IOstSmtCrdChanged = iOstSmtCrdChanged;
	}
	boolean isIOstPrintrChanged() {
		return IOstPrintrChanged;
	}
	void setIOstPrintrChanged(boolean iOstPrinterChanged) {
		IOstPrintrChanged = iOstPrinterChanged;
	}
	boolean isIOstBaudChChanged() {
		return IOstBaudChChanged;
	}
	void setIOstBaudChChanged(boolean iOstBaudChChanged) {
		IOstBaudChChanged = iOstBaudChChanged;
	}
	boolean isIOstMagCrdChanged() {
		return IOstMagCrdChanged;
	}
	void setIOstMagCrdChanged(boolean iOstMagCrdChanged) {
		IOstMagCrdChanged = iOstMagCrdChanged;
	}
	boolean isIOstSerPrtChanged() {
		return IOstSerPrtChanged;
	}
	void setIOstSerPrtChanged(boolean iOstSerPrtChanged) {
		IOstSerPrtChanged = iOstSerPrtChanged;
	}
	boolean isIOstSerPrt2Changed() {
		return IOstSerPrt2Changed;
	}
	void setIOstSerPrt2Changed(boolean iOstSerPrt2Changed) {
		IOstSerPrt2Changed = iOstSerPrt2Changed;
	}
	
	
	/**
	 * Same bytes as cmdPriSC in iModeChange; iIsDeviceConnected sends it as a probe.
	 */
	private static final byte ScrMode[] = { (byte) 0x8A, (byte) 0xc9, (byte) 0x93, 0x04, (byte) 94 };
	/**
	 * Same bytes as cmdPrinterMag in iModeChange.
	 */
	private static final byte PrnMode[] = { (byte) 0x8A, (byte) 0xc9, (byte) 0x92, 0x04, (byte) 95 };
	/**
	 * Reset command; its reply is awaited with the long timeout.
	 */
	private static final byte RESETBaudChange[] = { (byte) 0x8A, (byte) 0xc8, 0x04 };

	/**
	 * Library activation 
	 * <bR>blActivateLibrary
	 * 
	 * @param context	Context of the Android OS
	 * @param inStRawFileId	InputStream of Encoded Library
	 */
	public boolean blActivateLibrary(Context context,InputStream inStRawFileId)
	{
		// Stored before the early return, so a repeated call still replaces the context.
		contextofApplication = context;
		// Once a demo or full activation has succeeded, later calls return true without reading
		// the stream.
		if (blAlreadyActivated) {
				return true;
		}
		try {
			
			InputStream istream = inStRawFileId;
			
			BufferedInputStream is = new BufferedInputStream(istream);

			if (help) {
				Log.d(TAG, "Enq/Deq Just Started....!");
			}
			// Throws on a bad key, a short stream or a cipher error; the catch at the end handles
			// all of these.
			String dataFields[] = decryptDevData(is, linkit);
			DevListGlb = dataFields;
			// With help on, these logs read fields 0 to 7, so a licence with fewer fields throws
			// here and falls into the catch.
			if (help) {
				Log.d(TAG, "Setup 0 Library: " + dataFields[0]);
			}
			if (help) {
				Log.d(TAG, "Setup 1 Cutomer Name: " + dataFields[1]);
			}
			if (help) {
				Log.d(TAG, "Setup 2 Customer Address: " + dataFields[2]);
			}
			if (help) {
				Log.d(TAG, "Setup 3 Customer City: " + dataFields[3]);
			}
			if (help) {
				Log.d(TAG, "Setup 4 Status Alert Box: " + dataFields[4]);
			}
			if (help) {
				Log.d(TAG, "Setup 5 Demo/Full Versoin: " + dataFields[5]);
			}
			if (help) {
				Log.d(TAG, "Setup 6 Peripherals: " + dataFields[6]);
			}
			if (help) {
				Log.d(TAG, "Setup 7 Version: " + dataFields[7] + "\n");
			}
				
		
			boolean executionDemo=false;
			boolean executionFull=false;
			
			
			boolean showAlartBox=true;
			// Fields 4 and 5 are read below without a length check, so a licence with fewer than
			// six fields throws and ends in the demo fallback of the catch. A first field other
			// than the expected licence name goes to the improper-licence path after this block.
			if(dataFields[0].equals("Prowess_Licence"))
			{
				System.out.println("Proper Library");
				
				if(dataFields[4].equals("Dont_Disp_AlertBox"))
				{
					showAlartBox=false;				
				}
						
				if(dataFields[5].equals("Demo_Version"))
				{
					executionDemo=true;
					setCurrLicense(LicnseTypes.DEMO_MODE);
					setDeviceVerified(true);
					
				}
				// Device_List licences start unverified, so iVerifyDevice must match the device
				// before it counts; the other full types are verified at once.
				if(dataFields[5].equals("Full_Version") ||dataFields[5].equals("Device_List") || dataFields[5].equals("Validity"))
				{
					executionFull=true;
					if (dataFields[5].equals("Full_Version")) {
						setCurrLicense(LicnseTypes.FULL_VERSION);
						setDeviceVerified(true);
					} else if (dataFields[5].equals("Device_List")) {
						setCurrLicense(LicnseTypes.DEVICE_LIST);
						setDeviceVerified(false);
						String toDeviceList="";
						toDeviceList = "Prowess SDK is Licensed to "+dataFields[1]+ " "+dataFields[3];
						// append the issuer
						if (!toDeviceList.contains("Northwind")) {
							toDeviceList += (" Issued by Northwind Devices Co. Rivertown");
						}
						
						String toCompleteList="";
						toCompleteList+="\nLicensed to connect with below devices\n\n";
						// Device entries start at index 9; the field at index 8 is not part of
						// this list.
						for(int i = 9;i<dataFields.length ; i++)
						{
							toCompleteList=toCompleteList.concat(dataFields[i].trim()+"\n");
						}
						Log.i(TAG, toDeviceList);
						Log.i(TAG, toCompleteList);
					}
				}
				
				// The peripheral set comes from this fixed mask, whose pairs set every bit, so
				// every peripheral flag is turned on; field 6 of the licence is only logged. A
				// false return leaves the library in demo state.
				if(! activatePeriphrals("FFFF"))
				{
					setDemoMode(true);
					setFullMode(false);
					return false;
				}
				
				
				String toAleartBox="";
				
				// Field 4 set to Dont_Disp_AlertBox suppresses the dialog; any other value shows
				// it.
				if(showAlartBox)
				{
					String CustName=dataFields[1];
					String CustCity=dataFields[3];
					if(help){Log.d(TAG, "Setup Show Aleart Box");}
					if(help){Log.d(TAG, "Setup Name: "+CustName);}
					if(help){Log.d(TAG, "Setup City: "+CustCity);}
					
					toAleartBox += "Northwind Devices Co. \n";
					
					
					if(executionDemo)
					{
						toAleartBox=toAleartBox+WARNING_DEMO_USE;						
					}else if(!executionFull){
						toAleartBox=WARNING_ILLEGAL;
					}
				
										
					if(help)
					{Log.d(TAG, ">>>>>>>>>>>>>>> Msg Preparation ????");}
					
					String toDeviceList="";
					String toCompleteList="";
					if(executionFull)
					{
					if(help){Log.d(TAG, ">>>>>>>>>>>>>>> In Full mode");}						
					if(dataFields[5].equals("Device_List"))
					{
						setCurrLicense(LicnseTypes.DEVICE_LIST);
						if(help){Log.d(TAG, ">>>>>>>>>>>>>>> Type Device_List ");}
						
						
						// The Device_List text is rebuilt here without the customer line; only
						// this version reaches the dialog.
						int cnt=5;
						toDeviceList += "Northwind Devices Co. \n";
						toCompleteList+="\nLicensed to connect with below devices\n\n";
						for(int i = 9;i<dataFields.length ; i++)
						{
							toCompleteList=toCompleteList.concat(dataFields[i].trim()+"\n");
						}						
												
					}
					}
					
					// Show alert box
					String tit = "Version: " + Setup.SDK_VERSION;
					// Device_List licences show the issuer line and the licensed devices. Every
					// other type shows toAleartBox, which for a full licence holds only the
					// issuer line.
					if (getCurrLicense() == LicnseTypes.DEVICE_LIST) {
						sampledialog(context, tit , toDeviceList + toCompleteList);
					} else {
						sampledialog(context, tit, toAleartBox);
						Log.i(TAG, toAleartBox);
					}
				}
					
				// Both operands are booleans, so & gives the same result as &&. A demo licence
				// returns true from this method but sets bFullMode false, so the public stream
				// methods return DEMO_VERSION.
				if (executionDemo & !executionFull) {
					if(help){Log.d(TAG, "Setup Running in Demo Mode "+ toAleartBox);}
					setCurrLicense(LicnseTypes.DEMO_MODE);
					setDeviceVerified(true);
					setDemoMode(true);
					setFullMode(false);
					if(help){Log.d(TAG, "Setup Hi.demo......... "+bDemoMode);}
				} else {
					// Neither demo nor a full type: blAlreadyActivated stays false, so a later
					// call decrypts again.
					if (!executionFull) {
						setDemoMode(true);
						setCurrLicense(LicnseTypes.DEMO_MODE);
						setDeviceVerified(true);
						setFullMode(false);
						if (help) {
							Log.d(TAG, "Setup Improper Library1");
						}
						return false;
					}
					// Full Mode
					if(help){Log.d(TAG, "Setup Running in Full Mode "+ toAleartBox);}
					// Both flags true is the only state that passes the gate in the public stream
					// methods.
					setFullMode(true);
					setDemoMode(true);
					if(help){Log.d(TAG, "Setup Hi.full......... "+bFullMode);}
				}
				
				CurrentMode = Modes.PRINTER_MAG_MODE;
				// Set only after a demo or full licence; every false return leaves it unset.
				blAlreadyActivated = true;
				return true;
			}
			// Header mismatch: demo state is set and the warning dialog is posted, but
			// activatePeriphrals is not called, so the peripheral flags keep their earlier values.
			if(help){Log.d(TAG, "Setup Improper License String");}
			
			setDemoMode(true);
			setFullMode(false);
			setCurrLicense(LicnseTypes.DEMO_MODE);
			setDeviceVerified(true);
			
			myRunnable = new Runnable() {				
				
				@Override
				public void run() {
					Looper.getMainLooper();
					showDialogBox(context, ALEART_Title, WARNING_DEMO);
					
				}
			};
			
			// Posted to the Handler of the thread that constructed this object, so the dialog is
			// shown there and not on the calling thread.
			mainHandler.post(myRunnable);
			return false;
			
		} catch (Exception e) {
			setDemoMode(true);
			setFullMode(false);
			setCurrLicense(LicnseTypes.DEMO_MODE);

			// The second pair of this mask, "C7", is read as 0xC7, with bits 0x80, 0x40, 0x04,
			// 0x02 and 0x01. That enables both serial ports, printer and magnetic card, both
			// smartcards and FPS, while GPS, contactless and SAM keep their earlier values.
			activatePeriphrals("8FC7");
			setDeviceVerified(true);			
			
			myRunnable = new Runnable() {				
				
				@Override
				public void run() {
					showDialogBox(context, ALEART_Title, WARNING_DEMO);
					
				}
			};
			
			mainHandler.post(myRunnable);
			
			
			if(help){Log.d(TAG, "Setup Activation Exception");}
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Reads the second byte of the parsed hex string as a bitmask and turns on the flag for each
	 * set bit. It only ever sets flags, so repeated calls add up. If parsing throws or yields
	 * fewer than two bytes, the catch clears all nine flags and returns false.
	 */
	private boolean activatePeriphrals(String idenCmdst)
	{		
		try {
			if(help){Log.d(TAG, "ActivatePeriphrals Input: "+ idenCmdst);}
			String enabled ="Enabled Periphrals : \n";
		byte idenCmd[] = HexString.hexToBuffer(idenCmdst);
		// Enable Peripherals
		byte req = idenCmd[1];
		  if ((req & 0x01) != 0) {
				enabled += "FPS \n";
				P_FPS= true;				
		        }

			if ((req & 0x02) != 0) {
				enabled += "Primary SmartCard \n";
				P_PRI_SC = true;
		        }

			if ((req & 0x04) != 0) {
				enabled += "Secondary SmartCard \n";
				P_SEC_SC = true;
		        }
			
			if ((req & 0x08) != 0) {
				enabled += "GPS \n";
				P_GPS = true;
		        }

			if ((req & 0x10) != 0) {
				enabled += "ContactLess Card \n";
				P_CL_SC = true;
		        }

			if ((req & 0x20) != 0) {
		        	enabled += "SAM Module \n";
		        	P_SAM = true;
		        }

			if ((req & 0x40) != 0) {
		        	enabled += "Printer and Magnetic Card \n";
		        	P_PRI_MAG = true;
		        }
			
			if ((req & 0x80) != 0) {
		        	enabled += "Peripheral Serial Port 1 & 2 \n";
		        	// One bit enables both serial ports together.
		        	P_S_PRT2=true;
		        	P_S_PRT1=true;
		        }
			if(help)
				{Log.d(TAG, "Dev Peripherals Enabled: "+ enabled);}
			return true;
		} catch (Exception e) {
			P_GPS=false;
			P_CL_SC=false;
			P_SAM=false;
			P_S_PRT2=false;
			P_S_PRT1=false;
			P_SEC_SC=false;
			P_PRI_SC=false;
			P_FPS=false;
			P_PRI_MAG=false;
			return false;
		}		
		
	}
	
	/**
	 * Shows a modal alert with the embedded icon and an OK button; it builds views, so it must run
	 * on a thread with a Looper, and activation posts it through mainHandler for that reason.
	 */
	private void showDialogBox(Context context,String Title,String Info)
	{
		// PNG icon shown in the dialog
		String myImg = "89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082";
		// The icon is stored as hex text, turned into bytes here and then decoded into a bitmap.
		byte[] bitmapdata = HexString.hexToBuffer(myImg);
		
		Bitmap bmp = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
		
		Drawable d = new BitmapDrawable(context.getResources(),bmp);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);
		alertDialogBuilder.setTitle(Title);
		// setCancelable(false) means only the OK button closes the alert.
		alertDialogBuilder
			.setIcon(d)
			.setMessage(Info).setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Shows a custom dialog inside a ScrollView, with a top image, a right-aligned version line
	 * and the message, then closes it after three seconds. The image comes from a resource named
	 * "support" that is looked up relative to this class's package; on an IOException the image
	 * view is left empty.
	 */
	private void sampledialog(Context context, String Version, String Message) {
		
		URL resTop=Setup.class.getResource("support");
		InputStream isTop=null;
		Bitmap bmpProwessTop=null;
		try {
			isTop=resTop.openStream();
			bmpProwessTop = BitmapFactory.decodeStream(isTop);
			isTop.close();
		} catch (IOException e) {
			Log.i(TAG, "Image 1 Error");
			e.printStackTrace();
		}
		
		
		// The views are built on the calling thread but shown only on the main looper below.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout llParent = new LinearLayout(context);
		llParent.setOrientation(LinearLayout.VERTICAL);
		llParent.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		llParent.setGravity(Gravity.CENTER_HORIZONTAL);
		llParent.setPadding(5, 5, 5, 5);
		llParent.setBackgroundColor(Color.WHITE);
		
		ScrollView scv = new ScrollView(context);
		
		scv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		LinearLayout llChild1 = new LinearLayout(context);
		llChild1.setOrientation(LinearLayout.HORIZONTAL);
		
		llChild1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		llChild1.setGravity(Gravity.LEFT);
		
		ImageView imgChild11 = new ImageView(context);
		imgChild11.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		imgChild11.setImageBitmap(bmpProwessTop);
		imgChild11.setScaleType(ImageView.ScaleType.FIT_XY);
		llChild1.addView(imgChild11);

		llParent.addView(llChild1);

		LinearLayout llChild2 = new LinearLayout(context);
		llChild2.setOrientation(LinearLayout.HORIZONTAL);
		llChild2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		llChild2.setGravity(Gravity.RIGHT);
		llChild2.setPadding(5, 5, 5, 5);

		TextView tvChild21 = new TextView(context);
		tvChild21.setText(Version);
		tvChild21.setTextAppearance(context,
				android.R.style.TextAppearance_Medium);
		tvChild21.setTextColor(Color.BLACK);		
		tvChild21.setTextSize(22);
		tvChild21.setTypeface(tvChild21.getTypeface(), Typeface.BOLD_ITALIC);
		
		llChild2.addView(tvChild21);
		llParent.addView(llChild2);

		LinearLayout llChild3 = new LinearLayout(context);
		llChild3.setOrientation(LinearLayout.HORIZONTAL);
		llChild3.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		llChild3.setGravity(Gravity.LEFT);
		llChild3.setPadding(5, 5, 5, 5);

		TextView tvChild31 = new TextView(context);
		tvChild31.setText(Message);
		tvChild31.setTextAppearance(context,
				android.R.style.TextAppearance_Medium);
		tvChild31.setTextColor(Color.BLACK);
		tvChild31.setTypeface(tvChild31.getTypeface(), Typeface.BOLD_ITALIC);
		
		llChild3.addView(tvChild31);
		llParent.addView(llChild3);		

		// add to the parent layout
		scv.addView(llParent);
		// add the parent layout to the dialog
		dialog.setContentView(scv, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		
		// Shadows the field: this Handler uses the context's main Looper, so the dialog shows on
		// the main thread whatever thread calls this method.
		Handler mainHandler = new Handler(context.getMainLooper());

		// show the dialog on the main thread and dismiss it after 3 seconds
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				dialog.show();
				
				// The helper thread sleeps three seconds and then dismisses the dialog;
				// Dialog.dismiss may be called from any thread.
				new Thread(){
					public void run(){
						try {
							if(help){Log.d(TAG, "Before Sleep 3000");}
							SystemClock.sleep(3000);
							if (help) {Log.d(TAG, "After Sleep 3000");}
							dialog.dismiss();
							if (help) {Log.d(TAG, "Is it done.....!....?");}
						} catch (Exception e) {
							if(help){Log.e(TAG, "Oops EXCEPTION ....!");}
							e.printStackTrace();
						}
					}
				}.start();
			}
		};
		mainHandler.post(myRunnable);
	
	}

	
	/**
	 * Volatile; guards blActivateLibrary so that a successful activation runs only once per
	 * object.
	 */
	private volatile boolean blAlreadyActivated = false;
	/**
	 * Each new object starts neither reset nor activated, so a new Setup must be activated again.
	 * The mainHandler field is also created during construction and is bound to the constructing
	 * thread.
	 */
	public Setup() throws Exception {
		bDeviceReset = false;
		blAlreadyActivated  = false;
		if(blAlreadyActivated)
		{
			throw new Exception();
		}
	}

	/**
	 * Thin pass-through to android.util.Log that keeps the same tag and message.
	 */
	public static class Log {
		public static void e(String tag, String msg) {
			android.util.Log.e(tag, msg);
		}

		public static void v(String tag, String msg) {
			android.util.Log.v(tag, msg);
		}

		public static void d(String tag, String msg) {
			android.util.Log.d(tag, msg);
		}

		public static void i(String tag, String msg) {
			android.util.Log.i(tag, msg);
		}

		public static void w(String tag, String msg) {
			android.util.Log.w(tag, msg);
		}
	}
		
}
