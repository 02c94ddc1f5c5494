/*
 * Drives a fingerprint scanner module through a pair of byte streams held by a Setup object. Most
 * public methods run the same gate first: they reload the streams when Setup flags a change, run
 * iDoFpsVerification (which calls Setup's doDeviceReset and checks the license), and put Setup
 * into mode 2. They then build a framed, byte-stuffed, CRC-protected command, drain stray input,
 * write the command, wait for an ACK that echoes the shared RC sequence byte, and read response
 * frames, which are unstuffed, CRC-checked, ACKed or NACKed and assembled. Results come back as
 * return values and through returnCode; a capture also leaves results in resp1, fpTemplate, buffer
 * and CurrentTempMode, which bGetMinutiaeData and bGetImageData read later. The command arrays, RC
 * and several counters are static and edited in place, so every instance in the process shares
 * them.
 */
package com.telrino.sdk;

import android.os.SystemClock;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * This class provides interface between client application and the module.
 */
public class FPS 
{
	/**
	 * Reply of the most recent send routine. Every send helper sets it to null before writing, so
	 * it stays null when no matching ACK arrives and no reply is read.
	 */
	private byte[] res;
	/**
	 * Result of the latest operation, as returned by iGetReturnCode. Success is SUCCESS (-5) and
	 * failures are negative codes. Nearly every method writes this field, so it reflects only the
	 * most recent call on this instance.
	 */
	private int returnCode=0; 
	private static final String TAG = "Prowess SDK 1.0"+ "FPS";
	/**
	 * Logging switch. It is read from Setup.help once, when this class is initialized, so later
	 * changes to Setup.help do not reach it.
	 */
	private static volatile boolean help = Setup.help  ;

	private static final int NO_ERROR = 0;
	
	/** Return value indicating that enrollment failed.*/
	public static final int ENROLL_FAILED = -13;
	
	/** Return value indicating an invalid verify match response.*/
	public static final int VERIFYMATCH_INVALID_RESPONSE = -7;
	
	/** Return value indicating an invalid operation.*/
	public static final int INVALID_OPERATION = -8;
	
	/**Return value indicating some kind of ERROR has occurred.*/
	public static final int FAILURE = -1;
	/**TIME_OUT indicates that no response came from the module in time.*/
	public static final int TIME_OUT = -2;
	/**PARAMETER_ERROR indicates some of the parameters are illegal.*/
	public static final int PARAMETER_ERROR = -3;
	
	
	/** Return value indicating command has executed successfully*/
	public static final int SUCCESS= -5; 

	
	/** Return value indicating that the library does not match the connected device.*/
	public static final int FPS_ILLEGAL_LIBRARY=-50;
	
	
	/**If you have a demo version of the library this will be the result*/
	public static final int FPS_DEMO_VERSION=-51;
	
	/**If the peripheral using which you are expecting to get data is broken or is not functioning properly you get this message.*/
	public static final int FPS_INACTIVE_PERIPHERAL=-52;
	
	
	/**If you are trying to connect to any other device other than that supported by the libraries you get this message.*/
	public static final int FPS_INVALID_DEVICE_ID=-53;
	
	
	/** This constant indicates that no finger is present on the scanner.*/
	public static final int NO_FINGER =  0 ;
	/** This constant indicates that the finger needs to be moved up on the scanner.*/
	public static final int MOVE_FINGER_UP = 1;
	/** This constant indicates that the finger needs to be moved down on the scanner.*/
	public static final int MOVE_FINGER_DOWN = 2;
	/** This constant indicates that the finger needs to be moved left on the scanner.*/
	public static final int MOVE_FINGER_LEFT = 3;
	/** This constant indicates that the finger needs to be moved right on the scanner.*/
	public static final int MOVE_FINGER_RIGHT = 4;
	/** This constant indicates that finger needs to be pressed harder on the scanner.*/
	public static final int PRESS_FINGER_HARDER = 5;
	/** This constant indicates a latent print on the scanner.*/
	public static final int LATENT = 6;
	/** This constant indicates that the finger needs to be removed from the scanner.*/
	public static final int REMOVE_FINGER = 7;
	/** This constant indicates finger is ok.*/
	public static final int FINGER_OK = 8;
	
	
	
	
	
	/**
	 * Sequence byte shared by all instances. It is written right after each command's packet type
	 * byte. getACKrNACK accepts an ACK only if the echoed byte equals it, and then increments it;
	 * verifyMatch also increments it after each first or middle chunk it sends. As a byte it wraps
	 * from 127 to -128.
	 */
	private static byte RC=1;
	/**
	 * Reply size read from bytes 1 and 2 of a data payload by processPacket and
	 * processPKMATPacket. Its only use is recomputing totalPackets.
	 */
	private int totalSize=2;
	/**
	 * Counts consecutive CRC failures inside one receive loop. It is reset to 0 when each loop
	 * starts and after every accepted frame. It is static, so two instances receiving at the same
	 * time share it.
	 */
	private static int ER_COUNT=0;
	/**
	 * Static slot for the template extracted from the latest capture reply. sendFPPackets_new
	 * empties it before each image exchange, failed receives set it to null, and bGetMinutiaeData
	 * returns it in the three image modes.
	 */
	private static byte[] fpTemplate;
	/**
	 * Progress counters for multi-packet replies. totalPackets is totalSize / 1024 + 1, so a
	 * reported size of 2500 gives 3; currentPacket is the number of data packets taken so far.
	 */
	private static int totalPackets=0;
	private static int currentPacket=0;
	/**
	 * Raw frame that recvResponseData_new keeps for its closing timeout test and template search.
	 * Failures set it to null.
	 */
	private byte respData[]=null;
	/**
	 * Payload of the last non-first data packet seen by recvResponseData1 or
	 * recvPKMATResponseData1. In Template_Mode, bGetMinutiaeData returns it without its first 12
	 * bytes.
	 */
	private byte resp1[]=null;				
	/**
	 * Number of calls to recvResponseData_new on this instance.
	 */
	private int count=0;
	/**
	 * Image data assembled by recvResponseData_new and returned by bGetImageData. It stays null
	 * until the first image exchange, and failure paths replace it with an empty buffer.
	 */
	private ByteBuffer buffer=null;
	private OutputStream outSt;
	private InputStream inSt;
	
	/**
	 * Written from byte 10 of any raw frame whose byte 7 is 0x01. iGetCurrentFingerPosition
	 * returns it while aSynchDataAvailable is true.
	 */
	private byte FingerPosition;			// It stores the direction in which finger has to be moved in case of failed enrollment.
	/**
	 * Raw byte 10 of the latest frame whose byte 7 is 0x80 or 0x40; iGlbFingerQuality holds this
	 * value rescaled to 0..100.
	 */
	private byte bytequality=0;
	/**
	 * Finger quality reported by iGetCurrentFingerQuality. Receive loops scale the raw quality
	 * byte to 0..100, processPacket overwrites it with byte 26 of the extracted template,
	 * processPKMATPacket sets -1, and failed receives set 0.
	 */
	private int iGlbFingerQuality=0;
	/**
	 * Set by vSetAsyncInstance and cleared when any template or image receive loop finishes or
	 * fails, so it is true only between those two points.
	 */
	boolean aSynchDataAvailable=false;
	
	
	/** Request code for reading the serial number.*/	
	private static byte READ_SERIAL_NO[]={0x05,0x01,0x00,0x00};
	
	/**
	 * Command body for a template capture. Before each send, byte 4 is overwritten with the
	 * timeout, byte 6 with the threshold, and byte 7 with 0x01 or 0x03. The array is static, so
	 * the last values written stay for every instance, including CaptureFP1, which sends it after
	 * setting only byte 7.
	 */
	private static  byte[] ENROLL_INIT_ASYNC = new byte[]{		
												0x21,         
												0x13,  
												0x00,
												0x00,
												0x00,
												0x00,
												0x00,
												0x01,
												0x01,
												0x00,
												(byte)0xFF,
												0x34, 
												(byte)0x04,
												0x00,
												(byte)0xC1,
												0x00,
												0x00,
												0x00,
												0x38,
												0x01,
												0x00,
												0x6E};

	/**
	 * Command body for a PK MAT capture. Before each send, byte 4 takes the timeout and byte 7 the
	 * finger option; this class never changes byte 6 of this array. All instances share it.
	 */
	private static  byte[] ENROLL_PK_MAT_INIT_ASYNC = new byte[]{		
												0x21,         
												0x13,  
												0x00,
												0x00,
												0x00,
												0x00,
												0x00,
												0x01,
												0x01,
												0x00,
												0x01,
												0x34, 
												(byte)0x04,
												0x00,
												(byte)0xC1,
												0x00,
												0x00,
												0x00,
												0x38,
												0x01,
												0x00,
												0x03};


	/**
	 * Command body for the image captures. Byte 4 takes the timeout, byte 6 the threshold, byte 7
	 * the finger option (1 or 3), and bytes 22 and 23 a mode selector written by
	 * getEnrollCommand_New; in WSQ mode byte 23 carries the ratio. All instances share it, so
	 * values from one capture remain until the next capture overwrites them.
	 */
	private static  byte[] ENROLL_IMG_TEMPL_NEW = new byte[]{		
		0x21,	 //0
		0x27,	 //1
		0x00,	 //2
		0x00,	 //3
		0x00,	 //4
		0x00,	 //5
		0x64,    //6
		0x01,	 //7
		0x01,	 //8
		0x00,	 //9
		0x01,	 //10
		0x38,	 //11
		0x01,	 //12
		0x00,	 //13
		0x6E,	 //14
		0x3D, 	 //15
		0x06,	 //16
		0x00,	 //17
		0x00,	 //18
		0x3E,	 //19
		0x02,	 //20
		0x00,	 //21
		0x3C,	 //22
		0x00,	 //23
		0x34,	 //24
		0x04,	 //25
		0x00,	 //26
		(byte)0xC1,	 //27
		0x00,	 //28
		0x00,	 //29
		0x00,	 //30
		0x44,    //31
		0x04,	 //32
		0x00,	 //33
		0x12,	 //34
		0x00,	 //35
		0x00,    //36
		0x00,	 //37
		(byte)0xAE,	 //38
		0x01,	 //39
		0x00,	 //40
		0x04	 //41
};


	
    
	/**Lookup table 1: low bytes of the CRC-16 (CCITT) table.*/
	private static final byte[] LOOKUP1={ 0x00 , (byte) 0x21 , (byte) 0x42 , (byte) 0x63 , (byte) 0x84 , (byte) 0xA5 , (byte) 0xC6 , (byte) 0xE7 , 0x08 , 0x29 , 0x4A , 0x6B , (byte) 0x8C , (byte) 0xAD , (byte) 0xCE , (byte) 0xEF , 
									49,16,115,82,(byte)181,(byte)148,(byte)247,(byte)214,57,24,123,90,(byte)189,(byte)156,(byte)255,(byte)222,
									98,67,32,1,(byte)230,(byte)199,(byte)164,(byte)133,106,75,40,9,(byte)238,(byte)207,(byte)172,(byte)141,
									83,114,17,48,(byte)215,(byte)246,(byte)149,(byte)180,91,122,25,56,(byte)223,(byte)254,(byte)157,(byte)188,
									(byte)196,(byte)229,(byte)134,(byte)167,64,97,2,35,(byte)204,(byte)237,(byte)142,(byte)175,72,105,10,43,
									(byte)245,(byte)212,(byte)183,(byte)150,113,80,51,18,(byte)253,(byte)220,(byte)191,(byte)158,121,88,59,26,
									(byte)166,(byte)135,(byte)228,(byte)197,34,3,96,65,(byte)174,(byte)143,(byte)236,(byte)205,42,11,104,73,
									(byte)151,(byte)182,(byte)213,(byte)244,19,50,81,112,(byte)159,(byte)190,(byte)221,(byte)252,27,58,89,120,
									(byte)136,(byte)169,(byte)202,(byte)235,12,45,78,111,(byte)128,(byte)161,(byte)194,(byte)227,4,37,70,103,
									(byte)185,(byte)152,(byte)251,(byte)218,61,28,127,94,(byte)177,(byte)144,(byte)243,(byte)210,53,20,119,86,
									(byte)234,(byte)203,(byte)168,(byte)137,110,79,44,13,(byte)226,(byte)195,(byte)160,(byte)129,102,71,36,5,
									(byte)219,(byte)250,(byte)153,(byte)184,95,126,29,60,(byte)211,(byte)242,(byte)145,(byte)176,87,118,21,52,
									76,109,14,47,(byte)200,(byte)233,(byte)138,(byte)171,68,101,6,39,(byte)192,(byte)225,(byte)130,(byte)163,
									125,92,63,30,(byte)249,(byte)216,(byte)187,(byte)154,117,84,55,22,(byte)241,(byte)208,(byte)179,(byte)146,
									46,15,108,77,(byte)170,(byte)139,(byte)232,(byte)201,38,7,100,69,(byte)162,(byte)131,(byte)224,(byte)193,
									31,62,93,124,(byte)155,(byte)186,(byte)217,(byte)248,23,54,85,116,(byte)147,(byte)178,(byte)209,(byte)240};
	/**Lookup table 2: high bytes of the CRC-16 (CCITT) table.*/
	private static final byte[] LOOKUP2={0,16,32,48,64,80,96,112,(byte)129,(byte)145,(byte)161,(byte)177,(byte)193,(byte)209,(byte)225,(byte)241,
									18,2,50,34,82,66,114,98,(byte)147,(byte)131,(byte)179,(byte)163,(byte)211,(byte)195,(byte)243,(byte)227,
									36,52,4,20,100,116,68,84,(byte)165,(byte)181,(byte)133,(byte)149,(byte)229,(byte)245,(byte)197,(byte)213,
									54,38,22,6,118,102,86,70,(byte)183,(byte)167,(byte)151,(byte)135,(byte)247,(byte)231,(byte)215,(byte)199,
									72,88,104,120,8,24,40,56,(byte)201,(byte)217,(byte)233,(byte)249,(byte)137,(byte)153,(byte)169,(byte)185,
									90,74,122,106,26,10,58,42,(byte)219,(byte)203,(byte)251,(byte)235,(byte)155,(byte)139,(byte)187,(byte)171,
									108,124,76,92,44,60,12,28,(byte)237,(byte)253,(byte)205,(byte)221,(byte)173,(byte)189,(byte)141,(byte)157,
									126,110,94,78,62,46,30,14,(byte)255,(byte)239,(byte)223,(byte)207,(byte)191,(byte)175,(byte)159,(byte)143,
									(byte)145,(byte)129,(byte)177,(byte)161,(byte)209,(byte)193,(byte)241,(byte)225,16,0,48,32,80,64,112,96,
									(byte)131,(byte)147,(byte)163,(byte)179,(byte)195,(byte)211,(byte)227,(byte)243,2,18,34,50,66,82,98,114,
									(byte)181,(byte)165,(byte)149,(byte)133,(byte)245,(byte)229,(byte)213,(byte)197,52,36,20,4,116,100,84,68,
									(byte)167,(byte)183,(byte)135,(byte)151,(byte)231,(byte)247,(byte)199,(byte)215,38,54,6,22,102,118,70,86,
									(byte)217,(byte)201,(byte)249,(byte)233,(byte)153,(byte)137,(byte)185,(byte)169,88,72,120,104,24,8,56,40,
									(byte)203,(byte)219,(byte)235,(byte)251,(byte)139,(byte)155,(byte)171,(byte)187,74,90,106,122,10,26,42,58,
									(byte)253,(byte)237,(byte)221,(byte)205,(byte)189,(byte)173,(byte)157,(byte)141,124,108,92,76,60,44,28,12,
									(byte)239,(byte)255,(byte)207,(byte)223,(byte)175,(byte)191,(byte)143,(byte)159,110,126,78,94,46,62,14,30};
	/**Identifier for STX.*/
	private static final byte STX=2;
	/**Identifier for ETX.*/
	private static final byte ETX=3;
	/**Identifier for DLE.*/
	private static final byte DLE=27;
	/**Identifier for ACK.*/
	private static final byte ACK=(byte) 226;
	/**Identifier for NACK.*/
	private static final byte NACK=(byte) 228;
	/**Identifier for PACKET_ID.*/
	private static final byte PACKET_ID=(byte) 97;
	/**Identifier for FIRST_DATA_PACKET_ID.*/
	private static final byte FIRST_DATA_PACKET_ID=(byte)(193);	
	/**Identifier for LAST_DATA_PACKET_ID.*/
	private static final byte LAST_DATA_PACKET_ID=(byte)(161);
	/**Identifier for SINGLE_DATA_PACKET_ID.*/
	private static final byte SINGLE_DATA_PACKET_ID=(byte)(225);
	/**Identifier for ID_ASYNCHRONOUS_MESSAGE.*/
	private static final byte ID_ASYNCHRONOUS_MESSAGE=(byte)(113) ;
	/**
	 * Static flag. The compressed image path sets it true; the uncompressed path and
	 * getEnrollCommand_New in uncompressed mode set it false.
	 */
	private static boolean isCompresses=false;
	/**
	 * Kind of result this instance holds. bGetMinutiaeData uses this value to decide where to read
	 * its result from.
	 */
	private enum TemplateModes 
	{  
			INVALID_MODE,
			Template_Mode,
			Compresed_Mode,
			Uncompressed_Mode,
			Wsq_Mode
	};

	/**
	 * Each capture sets this to INVALID_MODE before starting and to its own mode just before the
	 * exchange. Every failure returns it to INVALID_MODE, so bGetMinutiaeData gives null after a
	 * failed capture.
	 */
	private TemplateModes CurrentTempMode=TemplateModes.INVALID_MODE;
	
	/**
	 * Source of the shared streams, license state, device reset and mode switching that every
	 * gated method consults.
	 */
	Setup gSetup;
	private Timer junktimer;
	private TimerTask junktask;
	/**
	 * Milliseconds the drain thread may run before timeOutJunkTask stops it.
	 */
	private long junktimeOut=200;
	/**
	 * Stop flag shared by the drain thread, the drain timer task and the wait loop in
	 * vFlushJunkData. It is volatile so each thread sees the writes made by the others.
	 */
	private volatile boolean toWaitForJunkAvailability=false;
	/**
	 * Drain thread now running, or null once the timer task or cancelJunkTimer has dropped it.
	 */
	private AvailabilityJunkThread checkJunkDataIsAvailabe;
	/** Reads and discards any data arriving on the input stream until toWaitForJunkAvailability is set. */
	private class AvailabilityJunkThread extends Thread{
		
		/**
		 * Polls for pending bytes and discards them, so that leftovers from an earlier exchange
		 * are not read as the next ACK or reply. It stops when toWaitForJunkAvailability turns
		 * true.
		 */
		@Override
		public void run() {
			
			int avi=0;
			int readnow=0;
			try{
					while (true) {
						
						avi=0;
						// Waits in 50 ms steps until bytes are pending or a stop is requested.
						// available() is read under the inSt lock, the same lock the frame readers
						// take, so a drain step never interleaves with a frame read.
						do{
							synchronized (inSt) {
								avi=inSt.available();
							}
							// SystemClock.sleep does not throw when the thread is interrupted, so
							// the interrupt from the timer task does not end this loop; the
							// volatile flag does.
							SystemClock.sleep(50);
						}while(avi == 0   && !toWaitForJunkAvailability);
					
						// The extra 25 ms lets more of a burst arrive, so it can be read in one
						// go.
						SystemClock.sleep(25);
						if(toWaitForJunkAvailability)
						{
							break;
						}
						
					// Reads only as many bytes as available() reported, and the bytes read are
					// dropped.
					if(avi >0 && !toWaitForJunkAvailability )
					{
						byte[] junkData = new byte[avi];
						synchronized (inSt) {
							readnow=inSt.read(junkData);
						}
					}
						
					SystemClock.sleep(50);
					
				}
			}
			catch(Exception e){
				// Any failure, such as a closed stream, raises the stop flag so the wait loop in
				// vFlushJunkData still ends.
				toWaitForJunkAvailability=true;

				e.printStackTrace();
			}
			
			super.run();
		}
		
	}
	
	
	/**Identifier to get version of the product.*/
	public static final byte ID_FORMAT_BIN_VERSION=(byte)(0x74);
	/**Identifier to get product name.*/
	public static final byte ID_FORMAT_BIN_PRODUCT_NAME=(byte)(0xb8);
	/**Identifier to get products licenses.*/
	public static final byte ID_FORMAT_BIN_LICENSES=(byte)(0xbf);
	/**
	 * Receive timeout timer. It is static, so all instances share one; startTimer replaces it and
	 * cancelTimer cancels and clears it.
	 */
	private static Timer timer;
	private TimerTask task;
	

	/**
	 * Set true by timeOutTask when the receive timeout fires.
	 */
	private static volatile boolean toWaitFpsStopRecv=false;
	
	
	/** Timer Task for junk data wait time out */
	private TimerTask timeOutJunkTask() { // - timer task
		// Builds the one-shot task that ends a drain. It detaches and interrupts the drain thread
		// and clears the field, and only then raises the stop flag, which ends both the drain loop
		// and the wait in vFlushJunkData.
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

	/**
	 * Private Method to flush Junk Data , starts a junk data consuming
	 * thread , wait for junk data to clear for certain time Thread
	 * paused handled by time
	 */
	private void startJunkTimer() {
		// Starts the drain thread, then schedules the stop task to fire after junktimeOut (200
		// ms).
		try {

			checkJunkDataIsAvailabe = new AvailabilityJunkThread();
			checkJunkDataIsAvailabe.start();

			junktimer = new Timer();
			junktask = timeOutJunkTask();
			junktimer.schedule(junktask, junktimeOut);
		}

		catch (Exception e) {
			// A failure here is recorded only in returnCode.
			returnCode = -1;
		}
	}

	/** Private Method to Close Junk Data Thread and remaining services stopped */
	private void cancelJunkTimer() {
		// Stops whatever remains of a drain. It interrupts the thread if one is still referenced,
		// cancels the timer so a pending stop task does not run, and raises the stop flag so a
		// drain loop that is still running exits.
		try {

			// The junk timer task may already have ended the drain thread and nulled the field.
			if (checkJunkDataIsAvailabe != null)
				checkJunkDataIsAvailabe.interrupt();
			checkJunkDataIsAvailabe = null;

			// Timer.cancel has no effect on a task that has already run, so calling it after the
			// stop task fired is harmless.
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
		// Called before every command is written. With junktimeOut at 200 ms and 50 ms polling,
		// one call blocks for about 200 to 250 ms of draining plus the 500 ms pause, roughly 0.7 s
		// in all.
		try {
			if (help)
				Log.i("Prowess SDK 1.0FPS", "FlushJunkData");
			// The flag must be cleared before the thread starts; otherwise the drain loop and the
			// wait below would end at once.
			toWaitForJunkAvailability = false;
			startJunkTimer();
			do {
				SystemClock.sleep(50);
			} while (!toWaitForJunkAvailability);

			cancelJunkTimer();

			cancelJunkTimer(); // repeat ,ensures cancel
			// Settling pause after the drain, before the caller writes its command.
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
		// All three arguments are required. The streams given here stay in use until Setup reports
		// new global streams, at which point InitializeFpsStreams replaces them.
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
		// Clearing the FPS-changed flag makes the reload happen once per stream change, even
		// though every gated method checks the flags.
		inSt = gSetup.getInpStGlb();
		outSt = gSetup.getOutstGlb();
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


		// Returns -5 (SUCCESS) as the pass value that every caller compares against. The checks
		// run in order: a non-FPS device gives -52 and isDemoMode false gives -50. After that the
		// license type decides, and for a device-list license an unverified device goes through
		// iVerifyDevice, where 10 means pass and any other value gives -53. The method is
		// synchronized on this instance, so two threads cannot run the checks on one instance at
		// the same time.
		if(!gSetup.isFPS())
			return -52;
		if(!gSetup.isDemoMode())
			return -50;

		// The device is reset on every call that gets this far, before any license check.
		gSetup.doDeviceReset(outSt, inSt);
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
        // Any other license type fails with -50.
        return -50;

	}


    /** Public method to capture PK MAT template data */
    public byte[] bFpsCapturePKMAT(FpsConfig fpsConfig) {

        // Streams are reloaded only when both Setup flags are set: the global streams changed and
        // this scanner has not yet picked them up.
        if (gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged()) { // check i/o stream changed
            InitializeFpsStreams();
        }
        // Any gate result other than -5 is passed back through returnCode, together with a null
        // result.
        int tmp = iDoFpsVerification();
        if (tmp != -5) { //  verification
            returnCode = tmp;
            return null;
        }

        if (inSt != null && outSt != null) {

            // Fingerprint operations run with Setup in mode 2. iModeChange returning 10 counts as
            // success, and any other value ends the call with -52.
            if (gSetup.iGetCurrentMode() != 2) { //Setup Mode change
                int i = gSetup.iModeChange(2, outSt, inSt);
                if (i != 10) {
                    returnCode = FPS_INACTIVE_PERIPHERAL;
                    return null;
                }
            }

            // Reset first, so that a capture failing part way leaves no older mode for
            // bGetMinutiaeData to act on.
            CurrentTempMode = TemplateModes.INVALID_MODE;
            return   bFPsCapturePKMAT1(outSt, inSt,fpsConfig);

        }
        // Reached only when a stream is null.
        returnCode = -1;
        return null;
    }

    /** Private Method for Capture executed as challenge and response */
    private byte[] bFPsCapturePKMAT1(OutputStream outSt, InputStream inSt,
                                 FpsConfig fpsConfig) {
        if (help)Log.d("Prowess SDK 1.0FPS", "bFPsCaptureTemplate ");

        // Accepted parameters are a finger count of 0 or 1 and a timeout of 0 to 120. Unlike the
        // template capture, the threshold is neither checked nor sent. For example, a timeout of
        // 121 returns null with PARAMETER_ERROR.
        boolean flag = false;
        byte res1[] = new byte[0];

        // Check parameters of FpsConfig
        if (fpsConfig.getNoOfFinger() == 0 || fpsConfig.getNoOfFinger() == 1)
            flag = true;

        if (flag == true && fpsConfig.getTimeOut() >= 0&& fpsConfig.getTimeOut() <= 120)
            flag = true;
        else
            flag = false;

        if ((flag == false)) {// Parameter Error
            if (help)
                Log.d("Prowess SDK 1.0FPS", "Parameter Error ");
            CurrentTempMode = TemplateModes.INVALID_MODE;
            returnCode = PARAMETER_ERROR;
            return null;
        }
        try {
            // k becomes the option for getPKMATTemplateCmd, which writes 0x01 into byte 7 for 0
            // and 0x03 for 3.
            int k = 0;
            if (fpsConfig.getNoOfFinger() == 0)
                k = 0;
            else
                k = 3;

            // The static command keeps this timeout byte until the next PK MAT capture writes it
            // again.
            if (fpsConfig.getTimeOut() > 0)
                ENROLL_PK_MAT_INIT_ASYNC[4] = fpsConfig.byTimeOut;
            else
                ENROLL_PK_MAT_INIT_ASYNC[4] = 0;

            CurrentTempMode = TemplateModes.Template_Mode;
            // getPKMATTemplate drains input, sends the command, waits for the ACK, and returns
            // resp1 from recvPKMATResponseData1. It returns null when no matching ACK came or the
            // receive failed.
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

            // Byte 3 of the reply payload, as hex text, is compared with FA to detect a timeout
            // reported by the module.
            String responseV = HexString.bufferToHex(res1, 3, 1);
            // Time out Error
            if (responseV.equalsIgnoreCase("FA")) {
                if (help)
                    Log.d("Prowess SDK 1.0FPS", "Enroll FPS Time out occured");
                CurrentTempMode = TemplateModes.INVALID_MODE;
                returnCode = TIME_OUT;
                return null;
                // Success case
            } else {
                if (help)
                    Log.d("Prowess SDK 1.0FPS", "Enroll FPS Success");
                CurrentTempMode = TemplateModes.Template_Mode;
                returnCode = SUCCESS;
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

            // Replies longer than 500 bytes have exactly 512 bytes copied from offset 12. A reply
            // of 501 to 523 bytes makes the copy throw; the catch only logs, and the method goes
            // on to return the whole reply.
            byte []bOutSend1 = new byte[512];
            if (res1 != null && res1.length > 500) {

        System.arraycopy(res1, 12, bOutSend1, 0, bOutSend1.length);

        if (help) Log.d("Prowess SDK 1.0FPS", " PKMAT Capture"+HexString.bufferToHex(bOutSend1));
        returnCode = SUCCESS;
        return bOutSend1;
            }
    }
        catch (Exception e){
            if (help) Log.d("Prowess SDK 1.0FPS", "Exception in LAST"+e);
            if (help) e.printStackTrace();
        }

        // Default case
        returnCode = SUCCESS;
        // Replies of 500 bytes or fewer, and replies whose copy failed, are returned unchanged
        // with SUCCESS.
        return res1; // return original packet


    }

	/**
	 * Public Method Module to check if WSQ image supported by device
	 * other cases no WSQ image supported
	 * 
	 * @return true if supported and false not supported
	 */
	public boolean isWSQSupported() {
		// Each bGetDevDetails call runs the full gate, so this check can cost two complete
		// exchanges. The product name (type 0xB8) is requested first, and a fixed model string
		// inside it answers true.
		byte[] bRes = bGetDevDetails((byte) (0xB8));
		if (bRes != null) {
			String sRes = new String(bRes);
			if (sRes.contains("CBM-E3")) {
				if (help)
					Log.e("Prowess SDK 1.0FPS", "CBM-E3 Identified " + sRes);
				return true;
			}
		}
		// If that does not answer true, the license list (type 0xBF) is requested, and any text
		// containing WSQ answers true. Both replies become Strings in the platform default
		// charset.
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
                    returnCode = FPS_INACTIVE_PERIPHERAL;
                    return null;
                }
            }
			// Returns the payload with its sequence byte and CRC removed, or null with returnCode
			// set.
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

        // Only 0xB8, 0x74 and 0xBF are accepted, the product name, version and license identifiers
        // declared above. Any other type ends with PARAMETER_ERROR, and nothing is sent.
        if (bType != (byte) 0xB8 && bType != (byte) 0x74 && bType != (byte) 0xBF) {
        	if (help)
        		Log.e("Prowess SDK 1.0FPS", "PARAM ERROR getDevDet ");
        	flag = false;
        }
        // Byte 3 of the shared request array selects which detail is read.
        READ_SERIAL_NO[3] = bType;

        if (flag) {
        	try {
        		// With Template_Mode set here, a later bGetMinutiaeData returns header-stripped
        		// resp1. This exchange does not write resp1, so it still holds the last template
        		// or PK MAT reply.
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

        		// As with captures, 0xFA at payload index 3 is treated as a timeout.
        		String responseV = HexString.bufferToHex(res1, 3, 1);
        		// Time out Error
        		if (responseV.equalsIgnoreCase("FA")) {
                    if (help)
                        Log.d("Prowess SDK 1.0FPS", "Enroll FPS Time out occured");
                    CurrentTempMode = TemplateModes.INVALID_MODE;
                    returnCode = TIME_OUT;
                    return null;
        		    // Success case
        		} else {
                    if (help)
                        Log.d("Prowess SDK 1.0FPS", "Enroll FPS Success");
                    CurrentTempMode = TemplateModes.Template_Mode;
                    returnCode = SUCCESS;
                }
        	} catch (Exception e) {
        		if (help)
        			Log.d("Prowess SDK 1.0FPS", "Exception in Capture " + e);

        		CurrentTempMode = TemplateModes.INVALID_MODE;
        		returnCode = -1;
        		return null;
        	}

        	if (help)Log.d("Prowess SDK 1.0FPS", "Recv fpscapture"+ HexString.bufferToHex(res1));
        	returnCode = SUCCESS;
        	return res1; 
        	}

               else {
        	 if (help)Log.d("Prowess SDK 1.0FPS", "Parameter Error ");
        	 CurrentTempMode = TemplateModes.INVALID_MODE;
        	 returnCode = PARAMETER_ERROR;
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
		// The minutiae are the template reply minus its first 12 bytes, so a 300-byte reply gives
		// 288 bytes.
		byte[] bdata = bFpsCaptureTemplate(fpsConfig);
		if (bdata != null && bdata.length > 0) 
		{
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
					returnCode = FPS_INACTIVE_PERIPHERAL;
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

		// Accepted parameters are a finger count of 0 or 1, a threshold of 0 to 100 and a timeout
		// of 0 to 120. Any other value returns null with PARAMETER_ERROR, and nothing is sent.
		boolean flag = false;
		byte res1[] = new byte[0];

		// Check parameters of FpsConfig
		if (fpsConfig.getNoOfFinger() == 0 || fpsConfig.getNoOfFinger() == 1)
			flag = true;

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
			returnCode = PARAMETER_ERROR;
			return null;
		}
		try {
			// Build as per Protocol
			int k = 0;
			// Finger count 0 gives option 0, which getTemplateCommand writes into byte 7 as 0x01.
			// Count 1 gives option 3, written as 0x03.
			if (fpsConfig.getNoOfFinger() == 0)
				k = 0;
			else
				k = 3;

			// A timeout of 0 writes 0, and a positive timeout writes the config's byte field
			// unchanged.
			if (fpsConfig.getTimeOut() > 0)
				ENROLL_INIT_ASYNC[4] = fpsConfig.byTimeOut;
			else
				ENROLL_INIT_ASYNC[4] = 0;

			CurrentTempMode = TemplateModes.Template_Mode;
			// The threshold goes into byte 6 masked to one byte, so 70 becomes 0x46.
			ENROLL_INIT_ASYNC[6] = (byte) (fpsConfig.getThreshold() & 0xFF);
			
			if (help)Log.e("Prowess SDK 1.0FPS", ">>>>>>>>>> cmdNow = " + HexString.bufferToHex(ENROLL_INIT_ASYNC));
			if (help)Log.e("Prowess SDK 1.0FPS", ">>>>>>>>>>      k = " + ENROLL_INIT_ASYNC[6]);
			// getFPTemplate returns resp1 from recvResponseData1: the payload of the last
			// non-first data packet, with the sequence byte and CRC removed.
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

			// 0xFA at index 3 of that payload is the timeout marker.
			String responseV = HexString.bufferToHex(res1, 3, 1);
			// Time out Error
			if (responseV.equalsIgnoreCase("FA")) {
				if (help)
					Log.d("Prowess SDK 1.0FPS", "Enroll FPS Time out occured");
				CurrentTempMode = TemplateModes.INVALID_MODE;
				returnCode = TIME_OUT;
				return null;
				// Success case
			} else {
				if (help)
					Log.d("Prowess SDK 1.0FPS", "Enroll FPS Success");
				CurrentTempMode = TemplateModes.Template_Mode;
				returnCode = SUCCESS;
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
		returnCode = SUCCESS;
		// The whole reply, header included, is returned; bFpsCaptureMinutiae and formatTemplate
		// strip the first 12 bytes.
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


		// Image captures require full mode and return -51 otherwise, before any stream or device
		// work.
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
					return FPS_INACTIVE_PERIPHERAL;
				}
			}

			CurrentTempMode = TemplateModes.INVALID_MODE;
			// The result is the length of whatever bGetMinutiaeData returns after the capture, not
			// the number of image bytes written.
			return iGetFingerImageCompressed_new_wsq(outSt, inSt, bDatabuf,fpsConfig, iCompressionRatio);

		}
		return -1;
	}

	/**
	 * @return if successful, the length of the minutiae data. If error, negative
	 * integer which is error code is returned here. It returns -3 if parameter error.
	 */
	public int iGetFingerImageCompressed(byte[] bDatabuf, FpsConfig fpsConfig)
	{
		if(gSetup.isFullMode() == false)
		{
			return -51;
		}
		//here we require to create input output streams.
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
			InitializeFpsStreams();

		//to do enrollment or verification from FPS
		int tmp = iDoFpsVerification();
		if(tmp != -5)
			return tmp;

		if(inSt == null || outSt==null)
			return -1;

		if(gSetup.iGetCurrentMode() != 2)
		{
			//perform mode change here.
			int i = gSetup.iModeChange(2,outSt, inSt);
			if(i != 10)
				return FPS_INACTIVE_PERIPHERAL;
		}

		this.CurrentTempMode = TemplateModes.INVALID_MODE;
		return iGetFingerImageCompressed_new(outSt, inSt ,bDatabuf, fpsConfig);
	}

	/**
	 * Capture a WSQ compressed image of the fingerprint into databuf.
	 * A compression ratio of 0 selects 15.
	 * @return if successful, the length of the minutiae data. Otherwise, negative
	 * integer which is error code is returned here. -3 if Parameter error
	 */
	private int iGetFingerImageCompressed_new_wsq(OutputStream outSt,
												 InputStream inSt,byte[] databuf,FpsConfig fpsConfig,int iCompressionRatio) {
		boolean verify = false;
		if (help)
		Log.d("Prowess SDK 1.0FPS", "FP1 ");
		byte[] data = new byte[0];
				
		
		// Values from 2 to 255 pass unchanged. 1, negative values and anything above 255 end with
		// PARAMETER_ERROR before any device work; for example 300 is rejected and 40 is sent as
		// 0x28.
		if (iCompressionRatio == 0)
		{
			iCompressionRatio = 15;
		}
		else if((iCompressionRatio < 2) || (iCompressionRatio > 255))
		{
			if (help)
			Log.e("Prowess SDK 1.0FPS", "WSQ Invalid iCompressionRatio : " + iCompressionRatio);
			this.buffer = new ByteBuffer();
			this.CurrentTempMode =TemplateModes.INVALID_MODE;
			return PARAMETER_ERROR;
		}
		
		// Unlike getTemplateCommand, this code writes the finger option straight into byte 7:
		// count 0 writes 1 and count 1 writes 3.
		if((fpsConfig.getNoOfFinger() == 0) || (fpsConfig.getNoOfFinger() == 1))
			{				
				verify = true;
				if (fpsConfig.getNoOfFinger() == 0) {
					ENROLL_IMG_TEMPL_NEW[7] = 1;
				}
				else {
					ENROLL_IMG_TEMPL_NEW[7] = 3;
				}
				
			}
		else
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "Parameter error");
			verify = false;
			this.CurrentTempMode = TemplateModes.INVALID_MODE;
			return PARAMETER_ERROR;
		}
		if (verify)
		{
			// The timeout must be 0 to 120 and the threshold 0 to 100. A failure in either drops
			// to the final else with PARAMETER_ERROR.
			if((fpsConfig.getTimeOut() >= 0) && (fpsConfig.getTimeOut() <= 120))
			{
				verify  = true;
			}
			else
			{
				verify  = false;
			}
		}
		if (verify)
		{
			if((fpsConfig.getThreshold() >= 0) && (fpsConfig.getThreshold() <= 100))
			{
				verify = true;
			}
			else
			{
				verify = false;
			}
		}
		
		if(verify)
		{ 
			try
			{
				// A timeout of 0 writes 0 into byte 4. Any positive timeout writes byTimeOut as
				// is.
				if (fpsConfig.getTimeOut() > 0) {
					ENROLL_IMG_TEMPL_NEW[4] = fpsConfig.byTimeOut;
				}
				else {
					ENROLL_IMG_TEMPL_NEW[4] = 0;
				}
				
				// After the range check the mask changes nothing. The cast keeps the unsigned
				// value on the wire, so 200 is sent as 0xC8 even though Java reads it as -56.
				iCompressionRatio &= 0xFF;
			byte bCmpRatioWsq = (byte) iCompressionRatio;
			
				// The mode is set before the exchange because recvResponseData_new calls
				// bGetMinutiaeData, which reads the mode to decide whether to return fpTemplate.
				this.CurrentTempMode = TemplateModes.Wsq_Mode;
				ENROLL_IMG_TEMPL_NEW[6] = (byte)(fpsConfig.getThreshold() & 0xFF);
				// getFpImage_new returns the stored template from bGetMinutiaeData, a
				// header-and-template slice of the raw frame, or the raw frame on timeout. Null
				// means no ACK came or the receive failed.
				data = getFpImage_new(outSt ,inSt,TemplateModes.Wsq_Mode,bCmpRatioWsq);						
				if(data == null)
				{
					if (help)
					Log.e("Prowess SDK 1.0FPS", "Exception occoured in l_getFpImage_new WSQ ");
					this.buffer = new ByteBuffer();
					this.CurrentTempMode = TemplateModes.INVALID_MODE;
					return -1;
				}
				if (help)
				if((data != null) && (data.length > 7))
					Log.d("Prowess SDK 1.0FPS", "Resp l_getFpImage_new WSQ Data is :\n" + HexString.bufferToHex(data, 0, 7));
				
				String resp6 = HexString.bufferToHex(data, 6, 1);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Check 1 resp6 : " + resp6);
				
				// The unstuffed frame carries 05 00 FA at indices 4 to 6 on a timeout. Only this
				// three-byte test decides the timeout; the single byte read just above is only
				// logged.
				resp6 = HexString.bufferToHex(data, 4, 3);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Check 2 resp6 : " + resp6);
				
				if ( resp6.equalsIgnoreCase("0500FA"))// For Timeout condition
				{
					if (help)
					Log.d("Prowess SDK 1.0FPS", "Capture FPS with image compressed WSQ Timeout");
					this.buffer = new ByteBuffer();
					this.CurrentTempMode = TemplateModes.INVALID_MODE;
					return TIME_OUT;
					

				}
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Capture FPS with image compressed WSQ Success");
				this.CurrentTempMode = TemplateModes.Wsq_Mode;
				
			}
			catch(Exception e)
			{
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Exception occoured in iGetCmpImg WSQ ");
				e.printStackTrace();
				this.CurrentTempMode =TemplateModes.INVALID_MODE;
				return -1;
			}
			try{
				
				if (help)
				Log.d("Prowess SDK 1.0FPS", "continuing frm here am in try 2 "+ data.length);
				// The caller's buffer must be at least as long as the returned data. A shorter
				// buffer makes the copy throw, and the method returns PARAMETER_ERROR.
				System.arraycopy(data, 0, databuf, 0, data.length);
			}catch(Exception e){
				e.printStackTrace();
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Parameter Error  ARRAY OUT BOUND");
				return PARAMETER_ERROR;
			}

			if (help)
            if((data != null) && (data.length > 10))
                Log.d("Prowess SDK 1.0FPS", " recv fps capture final data "+ HexString.bufferToHex(databuf,0,10));

			// bGetMinutiaeData runs the full gate again and, in Wsq_Mode, returns fpTemplate. Its
			// length is the result; when it yields nothing, its returnCode is the result.
			byte[] bMinutiae = this.bGetMinutiaeData();
			if(bMinutiae != null && bMinutiae.length > 0)
				return bMinutiae.length;
			else
				return returnCode;
		}
		else
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "Parameter error");
			this.CurrentTempMode =TemplateModes.INVALID_MODE;
			return PARAMETER_ERROR;
		}
	}

	/**
	 * Capture a compressed image of the fingerprint into databuf.
	 * @return if successful, the length of the minutiae data. Otherwise, negative
	 * integer which is error code is returned here. -3 if Parameter error
	 */
	private int iGetFingerImageCompressed_new(OutputStream outSt,
												 InputStream inSt,byte[] databuf,FpsConfig fpsConfig) {
		boolean verify = false;
		if (help)
		Log.d("Prowess SDK 1.0FPS", "FP1 ");
		// Marks the compressed path in the static flag; the uncompressed path clears it.
		isCompresses = true;
		byte[] data = new byte[0];

		if((fpsConfig.getNoOfFinger() == 0) || (fpsConfig.getNoOfFinger() == 1))
			{
				verify = true;
				if (fpsConfig.getNoOfFinger() == 0) {
					ENROLL_IMG_TEMPL_NEW[7] = 1;
				}
				else {
					ENROLL_IMG_TEMPL_NEW[7] = 3;
				}

			}
		else
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "Parameter error");
			verify = false;
			this.CurrentTempMode = TemplateModes.INVALID_MODE;
			return PARAMETER_ERROR;
		}
		if (verify)
		{
			if((fpsConfig.getTimeOut() >= 0) && (fpsConfig.getTimeOut() <= 120))
			{
				verify  = true;
			}
			else
			{
				verify  = false;
			}
		}
		if (verify)
		{
			if((fpsConfig.getThreshold() >= 0) && (fpsConfig.getThreshold() <= 100))
			{
				verify = true;
			}
			else
			{
				verify = false;
			}
		}

		if(verify)
		{
			try
			{
				if (fpsConfig.getTimeOut() > 0) {
					ENROLL_IMG_TEMPL_NEW[4] = fpsConfig.byTimeOut;
				}
				else {
					ENROLL_IMG_TEMPL_NEW[4] = 0;
				}
				ENROLL_IMG_TEMPL_NEW[6] = (byte)(fpsConfig.getThreshold() & 0xFF);
				// The 0x00 ratio argument is not used outside WSQ mode, where getEnrollCommand_New
				// writes 0 into byte 23 instead.
				this.CurrentTempMode = TemplateModes.Compresed_Mode;
				data = getFpImage_new(outSt ,inSt,TemplateModes.Compresed_Mode,(byte)0x00);
				if(data == null)
				{
					if (help)
					Log.e("Prowess SDK 1.0FPS", "Exception occoured in l_getFpImage_new ");
					this.buffer = new ByteBuffer();
					this.CurrentTempMode = TemplateModes.INVALID_MODE;
					return -1;
				}
				if (help)
				if((data != null) && (data.length > 7))
					Log.d("Prowess SDK 1.0FPS", "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(data, 0, 7));

				String resp6 = HexString.bufferToHex(data, 6, 1);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Check 1 resp6 : " + resp6);

				resp6 = HexString.bufferToHex(data, 4, 3);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Check 2 resp6 : " + resp6);

				// Same 05 00 FA timeout test as in the WSQ path.
				if ( resp6.equalsIgnoreCase("0500FA"))// For Timeout condition
				{
					if (help)
					Log.d("Prowess SDK 1.0FPS", "Capture FPS with image compressed Timeout");
					this.buffer = new ByteBuffer();
					this.CurrentTempMode = TemplateModes.INVALID_MODE;
					return TIME_OUT;
				}
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Capture FPS with image compressed Success");
				this.CurrentTempMode = TemplateModes.Compresed_Mode;

			}
			catch(Exception e)
			{
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Exception occoured in iGetCmpImg ");
				e.printStackTrace();
				this.CurrentTempMode =TemplateModes.INVALID_MODE;
				return -1;
			}
			try{

				if (help)
				Log.d("Prowess SDK 1.0FPS", "continuing frm here am in try 2 "+ data.length);
				// databuf receives the returned data, which is the template from bGetMinutiaeData
				// when one was extracted. The image itself stays in buffer for bGetImageData.
				System.arraycopy(data, 0, databuf, 0, data.length);
			}catch(Exception e){
				e.printStackTrace();
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Parameter Error  ARRAY OUT BOUND");
				return PARAMETER_ERROR;
			}

			if (help)
            if((data != null) && (data.length > 10))
                Log.d("Prowess SDK 1.0FPS", " recv fps capture final data "+ HexString.bufferToHex(databuf,0,10));

			byte[] bMinutiae = this.bGetMinutiaeData();
			if(bMinutiae != null && bMinutiae.length > 0)
				return bMinutiae.length;
			else
				return returnCode;
		}
		else
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "Parameter error");
			this.CurrentTempMode =TemplateModes.INVALID_MODE;
			return PARAMETER_ERROR;
		}
	}
	
	/**
	 * @return if successful, the length of the minutiae data. If error, negative
	 * integer which is error code is returned here. It returns -3 if parameter error.
	 */
	public int iGetFingerImageUnCompressed(byte[] bDatabuf, FpsConfig fpsConfig)
	{
		if(gSetup.isFullMode() == false)
		{
			return -51;
		}
		//here we require to create input output streams.
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
			InitializeFpsStreams();

		//to do enrollment or verification from FPS
		int tmp = iDoFpsVerification();
		if(tmp != -5)
			return tmp;

		if(inSt == null || outSt==null)
			return -1;

		if(gSetup.iGetCurrentMode() != 2)
		{
			//perform mode change here.
			int i = gSetup.iModeChange(2,outSt, inSt);
			if(i != 10)
				return FPS_INACTIVE_PERIPHERAL;
		}
		this.CurrentTempMode =TemplateModes.INVALID_MODE;
		return iGetFingerImageUnCompressed_new(outSt, inSt,bDatabuf, fpsConfig);
	}

	/**
	 * Capture an uncompressed image of the fingerprint into databuf.
	 * @return if successful, the length of the minutiae data. Otherwise, negative 
	 * integer which is error code is returned here. -3 if Parameter error
	 */
	private int iGetFingerImageUnCompressed_new(OutputStream outSt, 
										InputStream inSt, byte[] databuf,FpsConfig fpsConfig) {
	
		byte[] data = new byte[0];
		// The static flag is cleared here and again in getEnrollCommand_New, so it is false after
		// an uncompressed capture.
		isCompresses = false;
		boolean verify  = false;
		     
	if((fpsConfig.getNoOfFinger() == 0) || (fpsConfig.getNoOfFinger() == 1))
			{				
				verify = true;
				if (fpsConfig.getNoOfFinger() == 0) {
					ENROLL_IMG_TEMPL_NEW[7] = 1;
				}
				else {
					ENROLL_IMG_TEMPL_NEW[7] = 3;
				}
				
			}
		else
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "Parameter error");
			verify = false;
			this.CurrentTempMode = TemplateModes.INVALID_MODE;
			return PARAMETER_ERROR;
		}
		if (verify)
		{
			if((fpsConfig.getTimeOut() >= 0) && (fpsConfig.getTimeOut() <= 120))
			{
				verify = true;
			}
			else
			{
				verify = false;
			}
		}
		if (verify)
		{
			if((fpsConfig.getThreshold() >= 0) && (fpsConfig.getThreshold() <= 100))
			{
				verify = true;
			}
			else
			{
				verify = false;
			}
		}
		
		if(verify)
		{ 
			try
			{
				if (fpsConfig.getTimeOut() > 0) {
					ENROLL_IMG_TEMPL_NEW[4] = fpsConfig.byTimeOut;
				}
				else {
					ENROLL_IMG_TEMPL_NEW[4] = 0;
				}
				ENROLL_IMG_TEMPL_NEW[6] = (byte)(fpsConfig.getThreshold() & 0xFF);
				// Uncompressed_Mode makes getEnrollCommand_New write the uncompressed selector,
				// and it makes bGetMinutiaeData return fpTemplate afterwards.
				this.CurrentTempMode = TemplateModes.Uncompressed_Mode;
				data = getFpImage_new(outSt ,inSt,TemplateModes.Uncompressed_Mode,(byte)0x00);		
				if(data == null)
				{
					if (help)
					Log.e("Prowess SDK 1.0FPS", "Exception occoured in uncmp l_getFpImage_new ");
					this.buffer = new ByteBuffer();
					this.CurrentTempMode = TemplateModes.INVALID_MODE;
					return -1;
				}
				
				if (help)
				if((data != null) && (data.length > 7))
					Log.d("Prowess SDK 1.0FPS", "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(data, 0, 7));
				
				
				 
				String resp6 = HexString.bufferToHex(data, 6, 1);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Check 1 resp6 : " + resp6);
				
				resp6 = HexString.bufferToHex(data, 4, 3);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Check 2 resp6 : " + resp6);
				
				if ( resp6.equalsIgnoreCase("0500FA"))// For Timeout condition
				{
					if (help)
					Log.d("Prowess SDK 1.0FPS", "Uncompressed Enroll FPS Timeout");
					this.buffer = new ByteBuffer();
					this.CurrentTempMode = TemplateModes.INVALID_MODE;
					return TIME_OUT;
					

				}
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Uncompressed Enroll FPS Success");
				this.CurrentTempMode = TemplateModes.Uncompressed_Mode;
				
			}
			catch(Exception e)
			{
				if (help)
				{
					Log.d("Prowess SDK 1.0FPS", "Exception occoured iGetUncmpImg  "+e);
					e.printStackTrace();
				}
				this.CurrentTempMode =TemplateModes.INVALID_MODE;
				return -1;
			}	
			try{
				// The same rule applies as on the compressed path: a caller buffer shorter than
				// the returned data gives PARAMETER_ERROR.
				System.arraycopy(data, 0, databuf, 0, data.length);
			}catch(Exception e){
				e.printStackTrace();
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Parameter Error  ARRAY OUT BOUND");
				return PARAMETER_ERROR;
			}
			if (help)
			Log.d("Prowess SDK 1.0FPS", "recv fpscapture"+HexString.bufferToHex(databuf, 0, data.length));
			byte[] bMinutiae = this.bGetMinutiaeData();
			if(bMinutiae != null && bMinutiae.length > 0)
				return bMinutiae.length;
			else
				return returnCode;
		}
		else
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "Parameter error");
			this.CurrentTempMode = TemplateModes.INVALID_MODE;
			return PARAMETER_ERROR;
		}
	
	}
	
	/**
	 * Wraps the minutiae data in a 12 byte header carrying its length and
	 * verifies it as a template.
	 * @return -5 if verified, -1 if the parameter is null or verification fails,
	 * -2 on timeout, -3 if Parameter error, otherwise a negative error code.
	 */
	public int iFpsVerifyMinutiae(byte[] bMinutiaedata, FpsConfig fpsConfig)
	{
		// A null stream or null data returns -1 before any device work.
		if(inSt == null || outSt==null || bMinutiaedata == null)
		{
			returnCode = -1;
			return -1;
		}
		//here we require to create input output streams.
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
			InitializeFpsStreams();

		//to do enrollment or verification from FPS
		int tmp = iDoFpsVerification();
		if(tmp != -5)
		{
			returnCode = tmp;
			return tmp;
		}

		if(gSetup.iGetCurrentMode() != 2)
		{
			//perform mode change here.
			int i = gSetup.iModeChange(2,outSt, inSt);
			if(i != 10)
			{
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		byte[] bFpData = null;
		try 
		{
			ByteBuffer buff = new ByteBuffer();
			byte[] hdr = new byte [12];
			
			// The length goes into header bytes 10 and 11 low byte first, and the other ten header
			// bytes stay 0. For example, 250 bytes of minutiae give FA 00 and 300 bytes give 2C
			// 01. Lengths above 65535 keep only their low 16 bits.
			int iLen = bMinutiaedata.length;
			byte il = (byte)(iLen & 0xFF);
			byte ih = (byte)(iLen>>8 & 0xFF);
			hdr[10] = il;
			hdr[11] = ih;

			//add header to minutaedata.
			buff.appendBytes(hdr);
			buff.appendBytes(bMinutiaedata);
			bFpData = buff.getBuffer();
		} 
		catch (Exception e)
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "The Minutae conversion error occoured");
			e.printStackTrace();
		}
		// If the header could not be built, null reaches the private verify, whose catch turns the
		// failure into -1.
		return iFpsVerifyTemplate(outSt , inSt , bFpData,fpsConfig);
	}

	/**
	 * @return -5 if verified, -1 if the parameter is null or verification fails,
	 * -2 on timeout, -3 if Parameter error, otherwise a negative error code.
	 */
	public int iFpsVerifyTemplate(byte[] bFpdata, FpsConfig fpsConfig)
	{
		if(inSt == null || outSt==null || bFpdata == null)
		{
			returnCode = -1;
			return -1;
		}
		//here we require to create input output streams.
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
			InitializeFpsStreams();

		//to do enrollment or verification from FPS
		int tmp = iDoFpsVerification();
		if(tmp != -5)
		{
			returnCode = tmp;
			return tmp;
		}

		if(gSetup.iGetCurrentMode() != 2)
		{
			//perform mode change here.
			int i = gSetup.iModeChange(2,outSt, inSt);
			if(i != 10)
			{
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		return iFpsVerifyTemplate(outSt , inSt , bFpdata,fpsConfig);
	}
	
	
	/**
	 * The template length is read from bytes 10-11 and the template follows at offset 12.
	 * @return -5 if verified, -1 if verification fails or an error occurs,
	 * -2 on timeout, -3 if Parameter error.
	 */

	private int iFpsVerifyTemplate(OutputStream outSt ,
			InputStream inSt , byte[] fpdata ,FpsConfig fpsConfig) {
		int len = 0;
		if((fpsConfig.getTimeOut() >= 0) && (fpsConfig.getTimeOut() <= 120))
		{
			try { 
				if (help)
				Log.d("Prowess SDK 1.0FPS", "fpdata is : "+HexString.bufferToHex(fpdata));
				// Bytes 10 and 11 are read low byte first, so 2C 01 gives 300, and 300 bytes are
				// then copied from offset 12. Data shorter than 312 bytes makes the copy throw,
				// and the call returns -1.
				len = getLen(fpdata, 10, false);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Length is "+len);
				byte[] dout = new byte[len];
				System.arraycopy(fpdata, 12, dout, 0, dout.length);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Template: "+HexString.bufferToHex(dout));
				
				// verifyFpISO takes a Vector of templates; here it holds only this one.
				Vector v = new Vector();
				v.addElement(dout);
				// The reply is the payload from recvResponseData1 with isVerify true, so
				// processPacket leaves the stored template and quality untouched.
				byte[] responseveri = verifyFpISO(v,outSt, inSt ,fpsConfig);
				
				if(responseveri == null)
				{
					if (help)
					Log.e("Prowess SDK 1.0FPS", "Exception occoured in l_getFPTemplate ");
					this.buffer = new ByteBuffer();
					this.CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode =  -1; 
					return -1;
				}
				
				if (help)
				if((responseveri != null) && (responseveri.length > 2))
					Log.d("Prowess SDK 1.0FPS", "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(responseveri, 0, 2));
				
				// Half-second pause after the reply, before it is inspected.
				Wait(500);
				// 0xFA at payload index 3 means timeout. Otherwise a payload byte 4 of 0x01 means
				// a match, and anything else is a failed match.
				if (responseveri[3] == (byte) 0xFA) {
					returnCode = TIME_OUT;
					return TIME_OUT;
				}
				boolean fpv = false;
				if((responseveri != null) && (responseveri.length > 4))
				{
					fpv = (responseveri[4] == (byte) 0x01);
				}
				if(fpv)
				{
					if (help)
					Log.d("Prowess SDK 1.0FPS", "Verify FPS Success ");
					returnCode = SUCCESS;
					return SUCCESS;
				}
				else
				{
					if (help)
					Log.d("Prowess SDK 1.0FPS", "Verify FPS Failed ");
					returnCode =  -1; 
					return -1;
				}				
			} 
			catch (Exception e)
			{
				if (help)
				Log.d("Prowess SDK 1.0FPS", ""+e);
				returnCode =  -1; 
				return -1;
			}
		}
		else
		{
			// A timeout outside 0..120 returns -3.
			returnCode = PARAMETER_ERROR;
			return PARAMETER_ERROR;
		}
	}

    //Validating security mode before operation
    public int iFpsVerifyPKMAT(byte[] bFpdata, FpsConfig fpsConfig)
    {
    
        if(inSt==null || outSt==null || bFpdata==null)
        {
            returnCode = -1;
            return -1;
        }

        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return tmp;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return FPS_INACTIVE_PERIPHERAL;
            }
        }
        
        return(this.iFpsVerifyPKMAT(outSt,inSt,bFpdata,fpsConfig));    
    }
    
    private int iFpsVerifyPKMAT(OutputStream outSt, InputStream inSt, byte[] fpdata, FpsConfig fpsConfig)
    {
    
        int responselength=0;
        // The timeout must be within 0..120 inclusive, else -3.
        if(fpsConfig.getTimeOut() < 0 || fpsConfig.getTimeOut() > 120)
        {
        	returnCode = PARAMETER_ERROR;
        	return PARAMETER_ERROR;
        }

        try
        {
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","iFpsVerifyPKMAT fpdata is : "+HexString.bufferToHex(fpdata));
            }

            Vector v = new Vector();
            
            // The PK MAT template is sent whole, with no header stripped, unlike in
            // iFpsVerifyTemplate.
            v.addElement(fpdata);
            // verifyPKMATFpISO frames the template behind a fixed header and reads the reply
            // through recvPKMATResponseData1 with isVerify true.
            byte[] responseveri = this.verifyPKMATFpISO(v, outSt, inSt, fpsConfig);
            if(responseveri == null)
            {
                if(help)
                {
                    Log.e("Prowess SDK 1.0FPS","iFpsVerifyPKMAT Exception occoured in l_getFPTemplate ");
                }
    
                buffer = new ByteBuffer();
                CurrentTempMode = TemplateModes.INVALID_MODE;
                returnCode = -1;
                return -1;
            }
            else
            {
                if(help)
                {
                    if(responseveri!=null && responseveri.length>2)
                    {
                        Log.e("Prowess SDK 1.0FPS","Resp l_getPKMATFPTemplate Data is :\n"+HexString.bufferToHex(responseveri,0, 2));
                    }
                }
            }
            Wait(500);
            // -6 is 0xFA read as a signed byte, the timeout marker.
            if( responseveri[3] == -6)
            {
                returnCode = TIME_OUT;
                return TIME_OUT;
            }
            else
            {
                boolean fpv=false;
                if(responseveri!=null && responseveri.length>4)
                {
                    // A payload byte 4 of 1 means a match; a reply of four bytes or fewer counts
                    // as no match.
                    fpv = responseveri[4] == 1; 
                }
                
                if(fpv)
                {
                    if(help)
                    {
                        Log.d("Prowess SDK 1.0FPS","Verify FPS Success ");
                    }
    
                    returnCode = SUCCESS;
                    return SUCCESS;
                }
                else
                {
                    if(help)
                    {
                        Log.d("Prowess SDK 1.0FPS","Verify FPS Failed ");
                    }
                    returnCode = -1;
                    return -1;
                }
            }
        }
        catch(Exception e)
        {
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS",""+e);
            }
            returnCode = -1;
            return -1;    
        }

    
    }
    
    //Validating security mode and SDK type before operation
    public int iFpsVerifyMatchMinutiae(byte[] bFindTemplateData, byte[][] bTemplates)
    {
        // Matching one template against a list requires full mode; otherwise -51 is returned and
        // stored.
        if(!gSetup.isFullMode())
        {
            returnCode = -51;
            return -51;
        }

        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return tmp;
        }

        if(inSt==null || outSt==null)
        {
            returnCode = -1;
            return -1;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return FPS_INACTIVE_PERIPHERAL;
            }
        }
    
        // The search template and the references are passed as raw minutiae, with no 12-byte
        // header.
        return(this.verifyMatchMinutae(bFindTemplateData,bTemplates,outSt, inSt));    
    }
    
    private int verifyMatchMinutae(byte[] searchTemplate,byte[][] templates,OutputStream outSt, InputStream inSt)
    {
        // formatTemplate1 copies each template unchanged. verifyMatch then limits the list to 19
        // references of at most 592 bytes each.
        int referenceTempateNo = templates.length;
        byte[][] finalTemplates = new byte[referenceTempateNo][];
        for(int i=0; i<referenceTempateNo; i++)
        {
            finalTemplates[i] = this.formatTemplate1(templates[i]);
        }

        byte[] finalSearchTemplate = this.formatTemplate1(searchTemplate);
    
        // Device results are mapped: 0 becomes VERIFYMATCH_INVALID_RESPONSE (-7), -1 stays -1, -2
        // becomes -1 with returnCode INVALID_OPERATION (-8), and -4 becomes TIME_OUT (-2). Any
        // other non-positive value gives -1 without touching returnCode.
        int ret = this.verifyMatch(finalSearchTemplate,finalTemplates,referenceTempateNo,outSt, inSt);
        
        // A positive device result is returned to the caller unchanged, while returnCode is set
        // to SUCCESS.
        if(ret > 0)
        {
            returnCode = SUCCESS;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Success ");
            }
            return ret;
        }
        else if(ret == 0)
        {
            returnCode = VERIFYMATCH_INVALID_RESPONSE;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Failed ");
            }
            return VERIFYMATCH_INVALID_RESPONSE;
        }
        else if(ret == -1)
        {
            returnCode = -1;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Invalid Response for Verify Match Operation ");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -2)
        {
            returnCode = INVALID_OPERATION;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Invalid Operation");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -4)
        {
            returnCode = TIME_OUT;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Operation timeout.....!");
            }
            ret = -1;
            return TIME_OUT;
        }
        else
        {
            return -1;
        }
    }
    
    //Validating security mode and SDK type before operation
    public int iFpsVerifyMatch(byte[] bFindTemplateData, byte[][] bTemplates)
    {
        if(!gSetup.isFullMode())
        {
            returnCode = -51;
            return -51;
        }

        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return tmp;
        }

        if(inSt==null || outSt==null)
        {
            returnCode = -1;
            return -1;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return FPS_INACTIVE_PERIPHERAL;
            }
        }
    
        // Here the search template and every reference must carry the 12-byte header, with the
        // length at bytes 10 and 11; formatTemplate strips it.
        return(this.verifyMatch(bFindTemplateData,bTemplates,outSt, inSt));    
    }
    
    private int verifyMatch(byte[] searchTemplate,byte[][] templates,OutputStream outSt, InputStream inSt)
    {
        // formatTemplate runs outside any try block, so a short or inconsistent template throws
        // IllegalArgumentException out to the caller of iFpsVerifyMatch instead of producing a
        // return code.
        int referenceTempateNo = templates.length;
        byte[][] finalTemplates = new byte[referenceTempateNo][];
        for(int i=0; i<referenceTempateNo; i++)
        {
            finalTemplates[i] = this.formatTemplate(templates[i]);
        }

        byte[] finalSearchTemplate = this.formatTemplate(searchTemplate);
    
        int ret = this.verifyMatch(finalSearchTemplate,finalTemplates,referenceTempateNo,outSt, inSt);
        
        if(ret > 0)
        {
            returnCode = SUCCESS;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Success ");
            }
            return ret;
        }
        else if(ret == 0)
        {
            returnCode = VERIFYMATCH_INVALID_RESPONSE;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Failed ");
            }
            return VERIFYMATCH_INVALID_RESPONSE;
        }
        else if(ret == -1)
        {
            returnCode = -1;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Invalid Response for Verify Match Operation ");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -2)
        {
            returnCode = INVALID_OPERATION;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Invalid Operation");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -4)
        {
            returnCode = TIME_OUT;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Operation timeout.....!");
            }
            ret = -1;
            return TIME_OUT;
        }
        else
        {
            return -1;
        }
    }

    //Copies the minutiae template as it is
    private byte[] formatTemplate1(byte[] data)
    {
        // A new array is made, so later changes to the caller's array do not reach the command.
        int len = data.length;
        byte[] template = new byte[len];
        System.arraycopy(data, 0, template, 0, len);
        if(help)
        {
            Log.d("Prowess SDK 1.0FPS","Template: "+HexString.bufferToHex(template));
        }
        return template;
    }

    //Template length is read at offset 10, the template data starts at offset 12
    private byte[] formatTemplate(byte[] data)
    {
        int len = 0;
        // Example: 312 bytes with 2C 01 at bytes 10 and 11 give a 300-byte template. The same
        // header on 311 bytes is rejected, because 300 exceeds 311 - 12.
        if(data.length < 12)
        {
            throw new IllegalArgumentException("Template data too short");
        }
        len = getLen(data, 10, false);
        if(help)
        {
            Log.d("Prowess SDK 1.0FPS","Length is "+len);
        }
        if(len < 0 || len > data.length - 12)
        {
            throw new IllegalArgumentException("Template length out of range");
        }
        byte[] template = new byte[len];
        System.arraycopy(data, 12, template, 0, len);
        if(help)
        {
            Log.d("Prowess SDK 1.0FPS","Template: "+HexString.bufferToHex(template));
        }
        return template;
    }

    //Validating security mode and SDK type before operation
    public int iFpsVerifyManyMinutiae(byte[][] bTemplates)
    {
        if(!gSetup.isFullMode())
        {
            returnCode = -51;
            return -51;
        }

        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return tmp;
        }

        if(inSt==null || outSt==null)
        {
            returnCode = -1;
            return -1;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return FPS_INACTIVE_PERIPHERAL;
            }
        }
    
        // This overload captures the search finger through CaptureFP1, which reuses whatever
        // timeout and threshold the shared capture command still holds.
        return(this.verifyManyMinutiae(bTemplates,outSt, inSt));    
    }
    
    /**
     * Reference templates keep their 12-byte header, which formatTemplate strips. The search
     * template comes from a fresh capture with fpsConfig, whose values bFPsCaptureTemplate
     * validates, and its header is stripped the same way.
     */
    private int verifyMany(byte[][] templates,OutputStream outSt, InputStream inSt, FpsConfig fpsConfig)
    {
        int referenceTempateNo = templates.length;
        byte[][] finalTemplates = new byte[referenceTempateNo][];
        for(int i=0; i<referenceTempateNo; i++)
        {
            finalTemplates[i] = this.formatTemplate(templates[i]);
        }

        byte[] searchTemplate = this.bFPsCaptureTemplate(outSt, inSt, fpsConfig); 
        // When the capture fails, its own returnCode is passed back, for example PARAMETER_ERROR
        // or TIME_OUT.
        if(searchTemplate == null)
        {
            if(help)
            {
                Log.e("Prowess SDK 1.0FPS","Comparision Template Capture Failed");
            }
            return returnCode;
        }
        byte[] finalSearchTemplate = this.formatTemplate(searchTemplate);
    
        // Results are mapped as in verifyMatchMinutae: a positive value is returned, 0 gives -7,
        // -1 gives -1, -2 gives -1 with returnCode -8, and -4 gives TIME_OUT.
        int ret = this.verifyMatch(finalSearchTemplate,finalTemplates,referenceTempateNo,outSt, inSt);
        
        if(ret > 0)
        {
            returnCode = SUCCESS;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Success ");
            }
            return ret;
        }
        else if(ret == 0)
        {
            returnCode = VERIFYMATCH_INVALID_RESPONSE;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Failed ");
            }
            return VERIFYMATCH_INVALID_RESPONSE;
        }
        else if(ret == -1)
        {
            returnCode = -1;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Invalid Response for Verify Match Operation ");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -2)
        {
            returnCode = INVALID_OPERATION;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Invalid Operation");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -4)
        {
            returnCode = TIME_OUT;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Operation timeout.....!");
            }
            ret = -1;
            return TIME_OUT;
        }
        else
        {
            return -1;
        }
    }

    //Validating security mode and SDK type before operation
    public int iFpsVerifyManyMinutiae(byte[][] bTemplates, FpsConfig fpsConfig)
    {
        if(!gSetup.isFullMode())
        {
            returnCode = -51;
            return -51;
        }

        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return tmp;
        }

        if(inSt==null || outSt==null)
        {
            returnCode = -1;
            return -1;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return FPS_INACTIVE_PERIPHERAL;
            }
        }
    
        return(this.verifyManyMinutiae(bTemplates,outSt, inSt,fpsConfig));    
    }

    //Reference templates are used as they are, the captured template has its header stripped
    private int verifyManyMinutiae(byte[][] templates,OutputStream outSt, InputStream inSt, FpsConfig fpsConfig)
    {
        int referenceTempateNo = templates.length;
        byte[][] finalTemplates = new byte[referenceTempateNo][];
        for(int i=0; i<referenceTempateNo; i++)
        {
            finalTemplates[i] = this.formatTemplate1(templates[i]);
        }

        // The capture uses the streams passed in and the caller's fpsConfig. It also overwrites
        // resp1 and CurrentTempMode, so a later bGetMinutiaeData returns this capture's template.
        byte[] searchTemplate1 = this.bFPsCaptureTemplate(outSt, inSt, fpsConfig);
        if(searchTemplate1 == null)
        {
            if(help)
            {
                Log.e("Prowess SDK 1.0FPS","Comparision Template Capture Failed");
            }
            return returnCode;
        }
        byte[] finalSearchTemplate = this.formatTemplate(searchTemplate1);
    
        int ret = this.verifyMatch(finalSearchTemplate,finalTemplates,referenceTempateNo,outSt, inSt);
        
        if(ret > 0)
        {
            returnCode = SUCCESS;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Success ");
            }
            return ret;
        }
        else if(ret == 0)
        {
            returnCode = VERIFYMATCH_INVALID_RESPONSE;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Failed ");
            }
            return VERIFYMATCH_INVALID_RESPONSE;
        }
        else if(ret == -1)
        {
            returnCode = -1;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Invalid Response for Verify Match Operation ");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -2)
        {
            returnCode = INVALID_OPERATION;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Invalid Operation");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -4)
        {
            returnCode = TIME_OUT;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Operation timeout.....!");
            }
            ret = -1;
            return TIME_OUT;
        }
        else
        {
            return -1;
        }
    }
    
    //Validating security mode and SDK type before operation
    public int iFpsVerifyMany(byte[][] bTemplates, FpsConfig fpsConfig)
    {
        if(!gSetup.isFullMode())
        {
            returnCode = -51;
            return -51;
        }

        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return tmp;
        }

        if(inSt==null || outSt==null)
        {
            returnCode = -1;
            return -1;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return FPS_INACTIVE_PERIPHERAL;
            }
        }
    
        return(this.verifyMany(bTemplates,outSt, inSt,fpsConfig));    
    }
    
    //Marks the async finger data as available after the usual checks
    public synchronized void vSetAsyncInstance()
    {
        
        // The capture methods are not synchronized and hold this monitor only inside
        // iDoFpsVerification, so this method and the other synchronized getters can run while a
        // capture on another thread is receiving.
        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return;
            }
        }
        
        // The flag stays true until a template or image receive loop finishes or fails and clears
        // it.
        aSynchDataAvailable = true;
        
        return;
    }
    
    //Method to check the Async instance is created or not ?
    public synchronized boolean blGetAsyncInstance()
    {
        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return false;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return false;
            }
        }
        
        // A gate failure reports false and sets returnCode; otherwise the stored flag is returned
        // with no further device exchange.
        return aSynchDataAvailable;
    }

    //Validating security mode and SDK type before operation
    public synchronized int iGetCurrentFingerPosition()
    {
        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        if(inSt==null || outSt==null)
        {
            return -1;
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return tmp;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return FPS_INACTIVE_PERIPHERAL;
            }
        }
        
        if(aSynchDataAvailable)
        {
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","asyncdata libpos"+aSynchDataAvailable);
            }
            // The byte sign-extends, so a stored position of 0x85 is returned as -123. A
            // stored 0xFF gives -1, which cannot be told apart from "no async data".
            return FingerPosition;
        }
        else
        {
            return -1;
        }
    }
    
    //Validating security mode and SDK type before operation
    public synchronized int iGetCurrentFingerQuality()
    {
        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        if(inSt==null || outSt==null)
        {
            return -1;
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return tmp;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return FPS_INACTIVE_PERIPHERAL;
            }
        }
        if(help)
        {
            Log.d("Prowess SDK 1.0FPS","asyncdata liblog3qual"+aSynchDataAvailable);
        }
        if(help)
        {
            Log.d("Prowess SDK 1.0FPS","print value of iGlbFingerQuality"+iGlbFingerQuality);
        }
        // Returned whether or not async data is flagged. After a receive it holds the scaled
        // quality, byte 26 of the template, -1 after a PK MAT capture, or 0 after a failed
        // receive.
        return iGlbFingerQuality;
    }

    //Validating security mode and SDK type before operation
    public int iFpsVerifyMany(byte[][] bTemplates)
    {
        if(!gSetup.isFullMode())
        {
            returnCode = -51;
            return -51;
        }
        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        int tmp = 0;
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return tmp;
        }

        if(inSt==null || outSt==null)
        {
            returnCode = -1;
            return -1;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = FPS_INACTIVE_PERIPHERAL;
                return FPS_INACTIVE_PERIPHERAL;
            }
        }
    
        // This overload captures with CaptureFP1 option 0 and expects reference templates that
        // carry the 12-byte header.
        return(this.verifyMany(bTemplates,outSt, inSt));    
    }

	/**
	 * This method gets the Minutiae Template from the Finger Print scanning device for Set.
	 * @return Returns the template in the form of byte array.
	 */
	public byte[] bGetMinutiaeData() {
		if(help){Log.d("Prowess SDK 1.0"+"FPS","bGetMinutiaeData");}
		int tmp;
		int i;
		int len = 0;
		byte[] template;
		
	
		
		// Runs the full gate itself, including iDoFpsVerification, before reading stored results;
		// no new capture is made.
		if(!gSetup.isFullMode()){
			returnCode = -51;
			return null;
		}
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged()){
			
			InitializeFpsStreams();
		}
		tmp = iDoFpsVerification();
		if(tmp != -5){
			returnCode = tmp;
			return null;
		}

		
		
		if(gSetup.iGetCurrentMode() != 2){
			i = gSetup.iModeChange(2, outSt, inSt);
			if(i != 10){
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		
		template = null;
		if(help){Log.e("Prowess SDK 1.0"+"FPS","> Lcl Mode of API : "+CurrentTempMode.toString());}
		
		// Each of the three image modes returns the static fpTemplate itself, not a copy, when it
		// is non-empty. An empty or null fpTemplate gives null with -1.
		if(CurrentTempMode == TemplateModes.Uncompressed_Mode){
			if(help){Log.d("Prowess SDK 1.0"+"FPS","UN COMPRESSED");}

			

			if(fpTemplate != null && fpTemplate.length != 0){
				returnCode = SUCCESS;
				return fpTemplate;
				
			}
			else{
				returnCode = -1;
				return null;
			}
			
		}
		
		else if(CurrentTempMode == TemplateModes.Compresed_Mode){
			if(help){Log.d("Prowess SDK 1.0"+"FPS","COMPRESSED");}

		

			if(fpTemplate != null && fpTemplate.length != 0){
				returnCode = SUCCESS;
				return fpTemplate;
				
			}
			else{
				returnCode = -1;
				return null;
			}
			
		}
		
		
		else if(CurrentTempMode == TemplateModes.Wsq_Mode){
			if(help){Log.d("Prowess SDK 1.0"+"FPS","WSQ MODE");}
			
			
			if(fpTemplate != null && fpTemplate.length != 0){
				returnCode = SUCCESS;
				return fpTemplate;
				
			}
			else{
				returnCode = -1;
				return null;
			}

		}
		

		else if(CurrentTempMode == TemplateModes.Template_Mode){
			if(help){Log.d("Prowess SDK 1.0"+"FPS","TEMPLATE");}
			
			
			len = resp1.length;
			// Template_Mode returns resp1 without its first 12 bytes, so a 300-byte resp1 gives
			// 288 bytes.
			template = new byte[len - 12];
			System.arraycopy(resp1, 12, template, 0, len-12);
			returnCode = SUCCESS;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Inside Get minutiae data() value = "+HexString.bufferToHex(template));}
			return template;
		
		}
		else{
			// INVALID_MODE, as left by any failed capture, gives null with -1.
			if(help){Log.d("Prowess SDK 1.0"+"FPS","INVALID");}
			returnCode = -1;
			template = null;
		}
		return template;
	}
	
	/**
	 * This method gets the Image data from the Finger Print scanning device for Set.
	 * @return Returns the image in the form of byte array.
	 */
	public byte[] bGetImageData() {
		byte[] bOutData;
		int tmp;
		int i;

	
		
		if(!gSetup.isFullMode()){
			returnCode = -51;
			return null;
		}
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged()){
			
			InitializeFpsStreams();
		}
		tmp = iDoFpsVerification();
		if(tmp != -5){
			returnCode = tmp;
			return null;
		}

		
		
		if(gSetup.iGetCurrentMode() != 2){
			i = gSetup.iModeChange(2, outSt, inSt);
			if(i != 10){
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		
		bOutData = null;
		try{
			// Returns the contents of buffer from the latest image exchange. Before the first
			// exchange buffer is null, so the call ends in the catch and returns null with -1.
			bOutData = buffer.getBuffer();
			if(help)
				if(bOutData != null && bOutData.length >10){
					Log.d("Prowess SDK 1.0"+"FPS","Image Data Length = "+bOutData.length);
					Log.d("Prowess SDK 1.0"+"FPS","Obtained Image Data is <"+HexString.bufferToHex(bOutData, 0, 7)+">");
				}
			returnCode = SUCCESS;
		}
		catch(Exception e){
			returnCode = -1;
			bOutData = null;
			if(help)Log.e("Prowess SDK 1.0"+"FPS","Get Image Data Exception");
		}
		
		return bOutData;

	}
	
	/**
	 * This method returns a return code after the call to any of the methods of SDK for Set.
	 * @return Returns an integer value of various return codes.
	 */
	public int iGetReturnCode(){
		return returnCode;
	}
	
	/**
	 * This method gets the Template from the Finger Print scanning device for Set and compares 
	 * with the list of many other templates.
	 * @return Returns position of the same match in other set of templates.
	 * @param templates Other Templates.
	 */
	private int verifyMany(byte[][] templates, OutputStream outSt, InputStream inSt) {
		
		// References must carry the 12-byte header; the search finger is captured by CaptureFP1
		// with option 0.
		int referenceTempateNo = templates.length;
		byte[][] finalTemplates = new byte[referenceTempateNo][];

		
		for(int i=0; i<referenceTempateNo; i++){
			finalTemplates[i] = formatTemplate(templates[i]);
		}
		
		

		byte[] searchTemplate = CaptureFP1(outSt, inSt, 0);
		
		if(searchTemplate == null){
			if (help) Log.e("Prowess SDK 1.0"+"FPS","Comparision Template Capture Failed");
			
			return returnCode;
		}

		byte[] finalSearchTemplate = formatTemplate(searchTemplate);
		int ret = verifyMatch(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);
		// Unlike the other verify helpers, results -1 and -2 set returnCode and then fall through
		// to the final return of -1.
		if(ret > 0) {
			returnCode = SUCCESS;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Success ");}
			return ret;
		} else if(ret == 0){
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Failed ");}
			return VERIFYMATCH_INVALID_RESPONSE;
		} else if(ret == -1){
			returnCode = -1;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Invalid Response for Verify Match Operation ");}
			ret = -1;
		}else if(ret == -4) {
			returnCode = TIME_OUT;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Operation timeout.....!");}
			ret = -1;
			return TIME_OUT;
		} else if (ret == -2) {
			returnCode = INVALID_OPERATION;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Invalid Operation");}
			ret = -1;
		}
		
			
		return -1;
	}

	/**
	 * This method gets the Template from the Finger Print scanning device and compares 
	 * with the list of many other minutiae templates.
	 * @param templates Other Templates.
	 * @return Returns position of the same match in other set of templates.
	 */
	private int verifyManyMinutiae(byte[][] templates, OutputStream outSt, InputStream inSt) {
		
		// References are used as given; only the captured search template has its header removed.
		int referenceTempateNo = templates.length;
		byte[][] finalTemplates = new byte[referenceTempateNo][];

		
		for(int i=0; i<referenceTempateNo; i++){
			finalTemplates[i] = formatTemplate1(templates[i]);
		}
		
		

		byte[] searchTemplate1 = CaptureFP1(outSt, inSt, 0);
		
		if(searchTemplate1 == null){
			if (help) Log.e("Prowess SDK 1.0"+"FPS","Comparision Template Capture Failed");
			
			return returnCode;
		}

		byte[] finalSearchTemplate = formatTemplate(searchTemplate1);
		int ret = verifyMatch(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);
		if(ret > 0) {
			returnCode = SUCCESS;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Success ");}
			return ret;
		} else if(ret == 0){
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Failed ");}
			return VERIFYMATCH_INVALID_RESPONSE;
		} else if(ret == -1){
			returnCode = -1;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Invalid Response for Verify Match Operation ");}
			ret = -1;
		} else if(ret == -4) {
			returnCode = TIME_OUT;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Operation timeout.....!");}
			ret = -1;
			return TIME_OUT;
		} else if (ret == -2) {
			returnCode = INVALID_OPERATION;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Invalid Operation");}
			ret = -1;
		}
		
			
		return -1;
	}
	

	/**
	 * This method gets the Template from the Finger Print scanning device for Verification.
	 * @param option 0 or 1
	 * @return Returns the template in the form of byte array.
	 */
	private byte[] CaptureFP1(OutputStream outSt, InputStream inSt,	int option) {
		
		// These checks run in a different order from iDoFpsVerification and do no reset or mode
		// change; the public callers have already run the full gate.
		if(!gSetup.isDemoMode()){
			returnCode = -50;
			return null;
		}
		if(!gSetup.isFullMode()){
			returnCode = -51;
			return null;
		}
		if(!gSetup.isFPS()){
			returnCode = -52;
			return null;
		}
		int flag = 0;
		byte[] resp4 = new byte[0];
		
		if(option == 0 || option == 1){
			flag = 1;
		}
		// Option 0 maps to k 0, which sets byte 7 to 0x01, and option 1 maps to k 3, which sets
		// 0x03. The timeout and threshold bytes stay as the last template capture wrote them.
		if (flag == 1) {
			try {
				int k=0;
				if(option == 0)
					k=0;
				else
					k=3;
				
				resp4 = getFPTemplate(outSt, inSt, k);
				if (resp4 == null) {
					if (help) Log.e("Prowess SDK 1.0"+"FPS","Exception occoured in l_getFPTemplate ");
					CurrentTempMode = TemplateModes.INVALID_MODE;

					returnCode = -1;
					return null;
				}
				if (help && resp4 != null && resp4.length >2)Log.d("Prowess SDK 1.0"+"FPS", "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(resp4, 0, 2));
				
				// 0xFA at index 3 marks a failed capture, which returns null with returnCode -13.
				String resp6 = HexString.bufferToHex(resp4, 3, 1);	//0xFA at resp[3] is taken as an error response
				
				if (resp6.equalsIgnoreCase("FA")) {
					if (help) Log.d("Prowess SDK 1.0"+"FPS", "Enroll FPS Failed ");
					returnCode = ENROLL_FAILED;
					return null;

				} else {
					if (help) Log.d("Prowess SDK 1.0"+"FPS", "Enroll FPS Success ");

					// On success, returnCode and CurrentTempMode are left unchanged, and the reply
					// still includes its 12-byte header.
					return resp4;
				}
			} catch (Exception e) {

				if (help) Log.d("Prowess SDK 1.0"+"FPS", "Exception in Capture " + e);

				returnCode = -1;
				return null;
			}
		}
		if (help) Log.d("Prowess SDK 1.0"+"FPS", "Enroll FPS Failed ");
		returnCode = ENROLL_FAILED;
		return null;
	}
	
	private byte[] getDevDetCommand(byte RC) {
		byte cmdSerialNo[] = getCommandPacket(FPS.READ_SERIAL_NO, RC);
		return cmdSerialNo;
	}

	private byte[] getTemplateCommand(byte RC, int option) {
		byte[] cmdSetEnroll;
		
		// Any option other than 0 selects 0x03, so option 3 from the capture paths and any other
		// value behave the same.
		if(option == 0)
			 FPS.ENROLL_INIT_ASYNC[7] = 0x01;
		else
			 FPS.ENROLL_INIT_ASYNC[7] = 0x03;
		
		cmdSetEnroll = getCommandPacket(FPS.ENROLL_INIT_ASYNC, RC);
		return cmdSetEnroll;
	}
	
	
	private byte[] getPKMATTemplateCmd(byte RC, int option) {
		byte[] cmdSetEnroll;
		
		if(option == 0)
			 FPS.ENROLL_PK_MAT_INIT_ASYNC[7] = 0x01;
		else
			 FPS.ENROLL_PK_MAT_INIT_ASYNC[7] = 0x03;
		
		cmdSetEnroll = getCommandPacket(FPS.ENROLL_PK_MAT_INIT_ASYNC, RC);
		return cmdSetEnroll;
	}
	private byte[] getEnrollCommand_New(byte RC, TemplateModes tmode, byte bWsqCmpRatio) {
		byte[] cmdSetEnroll;


		
		// Bytes 22 and 23 of the shared image command select the image kind. In WSQ mode byte 23
		// carries the ratio; for the other two modes it is 0.
		if (tmode == TemplateModes.Uncompressed_Mode){
			FPS.ENROLL_IMG_TEMPL_NEW[22] = 0x2C;
			FPS.ENROLL_IMG_TEMPL_NEW[23] = 0x00;

			isCompresses = false;
		}
		else if(tmode == TemplateModes.Compresed_Mode){	
			FPS.ENROLL_IMG_TEMPL_NEW[22] = 0x3C;
			FPS.ENROLL_IMG_TEMPL_NEW[23] = 0x00;
		}
		else if(tmode == TemplateModes.Wsq_Mode){
			FPS.ENROLL_IMG_TEMPL_NEW[22] = (byte)0x9C;
			FPS.ENROLL_IMG_TEMPL_NEW[23] = bWsqCmpRatio;

		}else{
			// Any other mode, including INVALID_MODE and Template_Mode, yields null, which
			// getFpImage_new returns without sending anything.
			if(help){Log.e("Prowess SDK 1.0"+"FPS","Invalid Command request....! "+tmode.toString());}
			return null;
		}
		cmdSetEnroll = getCommandPacket(
				FPS.ENROLL_IMG_TEMPL_NEW, RC);
		return cmdSetEnroll;
	}


	private byte[] getCommandPacket(byte[] data, byte rc) {
		// Frame layout is STX, PACKET_ID, then the stuffed sequence of rc, the body and two CRC
		// bytes, then DLE, ETX. The CRC covers only the body, not rc. For the 4-byte
		// device-details body with no byte needing escape, the frame is 2 + 7 + 2 = 11 bytes.
		byte[] unStuffedData = new byte[3 + data.length];
		byte[] stuffedData;
		byte[] commandPacket;

		unStuffedData[0] = rc;
		System.arraycopy(data, 0, unStuffedData, 1, data.length);

		byte[] CRC = calculateCRC(data);

		unStuffedData[unStuffedData.length - 2] = CRC[0];
		unStuffedData[unStuffedData.length - 1] = CRC[1];

		// Stuffing happens after the CRC is computed, so the CRC is taken over the real bytes and
		// the receiver checks it after unstuffing. The trailing DLE, ETX is added unstuffed so
		// that it can end the frame.
		stuffedData = stuffing(unStuffedData);

		commandPacket = new byte[2 + stuffedData.length + 2];

		commandPacket[0] = STX;
		commandPacket[1] = PACKET_ID;

		System.arraycopy(stuffedData, 0, commandPacket, 2, stuffedData.length);

		commandPacket[commandPacket.length - 2] = DLE;
		commandPacket[commandPacket.length - 1] = ETX;

		return commandPacket;
	}

	private byte[] getACKCommand(byte RC) throws Exception {
		// An ACK frame is STX, 0x62 and the stuffed sequence byte, with no trailer. Sequence 0x05
		// gives 02 62 05, while 0x1B gives 02 62 1B 1B.
		byte[] stufedRC = stuffing(RC);
		byte[] ACK = new byte[2 + stufedRC.length];
		ACK[0] = STX;
		ACK[1] = 0x62;//type
		System.arraycopy(stufedRC, 0, ACK, 2, stufedRC.length);
		return ACK;

	}
	
	private byte[] getNACK(byte RC) throws Exception {
		// Same shape as the ACK, with type 0x64.
		byte[] stufedRC = stuffing(RC);
		byte[] NACK = new byte[2 + stufedRC.length];
		NACK[0] = STX;
		NACK[1] = 0x64;//type
		System.arraycopy(stufedRC, 0, NACK, 2, stufedRC.length);
		return NACK;

	}

	private byte[] getVerifyISOCommand(Vector templates, byte RC, FpsConfig fpsConfig) {
		
		if(help){Log.d("Prowess SDK 1.0"+"FPS","Inside verify FP ");}
		if(help){Log.d("Prowess SDK 1.0"+"FPS","v: "+templates);}
	
		byte[] temp = null;
		byte[][] data = new byte[templates.size()][];
		byte[] templatesize2 = null, templatesize = null;
		byte[] HEDR2 = null;
		byte[] findata = null, totlen = null;
		int totalsize = 0, len = 0;
		byte[] stuffData =null, stuffedData = null;
		byte[] formatedData = null;
		
		
		// HEDR2 holds the timeout at byte 0, fixed bytes at 2 and 5, and the length of a template
		// block at bytes 6 and 7. ISOTemp holds the six fixed bytes placed in front of each
		// template.
		HEDR2   		  = new byte[8];
		HEDR2[2]  								= 0x05;
		HEDR2[5]		  					= 0x3F;
		byte[] ISOTemp   					= new byte[6];
		ISOTemp[0]    						= 0x40;
		ISOTemp[1]    						= 0x02;
		ISOTemp[3]    						= (byte) 0xFF;
		ISOTemp[4]     						= 0x01;
		ISOTemp[5]    						= 0x6E;
	
		
		
		// Each template becomes a block of ISOTemp, then its length as getLen(len, false) gives it
		// (low byte first), then the template. A 300-byte template makes a 308-byte block.
		for (int i = 0; i < templates.size(); i++) {
			temp = (byte[]) templates.elementAt(i);
			if(help){Log.d("Prowess SDK 1.0"+"FPS","template is : "+HexString.bufferToHex(temp));}
			len = temp.length;

			if(help){Log.d("Prowess SDK 1.0"+"FPS","Int to Hex "+Integer.toHexString(temp.length));}
			
			if(help){Log.d("Prowess SDK 1.0"+"FPS","template length is : "+ len);}

			templatesize = getLen(len, false);
			
			if(help){Log.d("Prowess SDK 1.0"+"FPS","template size is : "+HexString.bufferToHex(templatesize));}
			totalsize += len + 8;
			data[i] = new byte[len + 8];
			data[i][0] = ISOTemp[0];
			data[i][1] = ISOTemp[1];
			data[i][2] = ISOTemp[2];
			data[i][3] = ISOTemp[3];
			data[i][4] = ISOTemp[4];
			data[i][5] = ISOTemp[5];
			data[i][6] = templatesize[0]; // Template length
			data[i][7] = templatesize[1];
			System.arraycopy(temp, 0, data[i], 8, len);

			if(help){Log.d("Prowess SDK 1.0"+"FPS","data in loop  is : "+HexString.bufferToHex(data[i]));}
			// templatesize2 is overwritten on every pass, so HEDR2 bytes 6 and 7 hold the size of
			// the last block. With the single template the callers pass, that is the only block.
			templatesize2 = getLen(data[i].length, false);
			
			if(help){Log.d("Prowess SDK 1.0"+"FPS","templatesize2  is : "+HexString.bufferToHex(templatesize2));}
		}
		HEDR2[0] = fpsConfig.getTimeOut();//timeout Byte
		if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify time out is : "+fpsConfig.getTimeOut());}
		HEDR2[1] = 0x00;

		HEDR2[6] = templatesize2[0]; // body pack length
		HEDR2[7] = templatesize2[1];
		if(help){Log.d("Prowess SDK 1.0"+"FPS","ISOTemp loop  is : "+HexString.bufferToHex(ISOTemp));}

		// getLen returns the total high byte first, and the two bytes are written swapped, so
		// bytes 4 and 5 carry it low byte first. One 308-byte block gives a total of 316.
		totlen = getLen((totalsize + 8), true);
		
		if(help){Log.d("Prowess SDK 1.0"+"FPS","totlen  is : "+HexString.bufferToHex(totlen));}
		
		// Unframed layout is STX, PACKET_ID, RC, 0x20, two length bytes, HEDR2, the blocks and two
		// CRC bytes. For one 308-byte block that is 6 + 8 + 308 + 2 = 324 bytes.
		findata = new byte[totalsize + 6 + 10];
		if(help){Log.d("Prowess SDK 1.0"+"FPS","findata  length is : "+findata.length);}
		findata[0] = STX;
		findata[1] = PACKET_ID;
		findata[2] = RC;
		findata[3] = 0x20;
		findata[4] = totlen[1];
		findata[5] = totlen[0];
		if(help){Log.d("Prowess SDK 1.0"+"FPS","HERD2  length is : "+HexString.bufferToHex(HEDR2));}
		
		System.arraycopy(HEDR2, 0, findata, 6, HEDR2.length);
		if(help){Log.d("Prowess SDK 1.0"+"FPS","findata  is : "+HexString.bufferToHex(findata));}
		len = 6 + HEDR2.length;
		for (int i = 0; i < templates.size(); i++) {
			System.arraycopy(data[i], 0, findata, len, data[i].length);
			len += data[i].length;
		}
		
		if(help){Log.d("Prowess SDK 1.0"+"FPS","findata  is :"+HexString.bufferToHex(findata));}

		byte[] crc = null;
		try {
			// The CRC runs from the 0x20 byte through the last block, leaving out STX, PACKET_ID
			// and RC.
			byte[] crcdata = new byte[len - 3];
			System.arraycopy(findata, 3, crcdata, 0, crcdata.length);
			crc = calculateCRC(crcdata);
		} catch (Exception e) {
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Exc : "+e);}
			System.out.println("Exc :" + e);
		}
		findata[len] = crc[0];// CRC byte-1
		findata[len + 1] = crc[1];// CRC byte-2
		stuffData = new byte[len];
		// Stuffing covers RC through the CRC, len bytes starting at index 2; STX, PACKET_ID and
		// the DLE, ETX trailer stay unescaped.
		System.arraycopy(findata, 2, stuffData, 0, stuffData.length);
		stuffedData = stuffing(stuffData);
		formatedData = new byte[stuffedData.length + 4];
		System.arraycopy(stuffedData, 0, formatedData, 2, stuffedData.length);

		formatedData[0] = STX;
		formatedData[1] = PACKET_ID;
		formatedData[formatedData.length - 2] = DLE;
		formatedData[formatedData.length - 1] = ETX;
		return formatedData;
	}

	private byte[] getVerifyPKMATCommand(Vector data, byte RC, FpsConfig config) {
		if (help)
			Log.d("Prowess SDK 1.0FPS", "Inside getVerifyPKMATCommand FP ");

		// Fixed 11-byte header placed between RC and the template.
		byte[] HEADER = { 0x20, 0x08, 0x02, (byte) (0xFF), 0x00, 0x05, 0x00, 0x00, 0X35, 0x00, 0x02 };

		// byte 3 carries the timeout
		HEADER[3] = config.getTimeOut();

		byte[] template = null, finData = null, formatedData = null;
		int len = 0;
		// The loop leaves template pointing at the last Vector element, so only that one is sent;
		// the callers pass a single element.
		for (int i = 0; i < data.size(); i++) {
			template = (byte[]) data.elementAt(i);
			if (help)
				Log.d("Prowess SDK 1.0FPS", "template is : " + HexString.bufferToHex(template));

		}
		// Layout is STX, PACKET_ID, RC, header, template and two CRC bytes. A 512-byte template
		// gives 3 + 11 + 512 + 2 = 528 bytes before stuffing.
		finData = new byte[HEADER.length + 3 + template.length + 2];
		finData[0] = STX;
		finData[1] = PACKET_ID;
		finData[2] = RC;
		System.arraycopy(HEADER, 0, finData, 3, HEADER.length);
		System.arraycopy(template, 0, finData, 3 + HEADER.length, template.length);
		len = HEADER.length + 3 + template.length;
		if (help)
			Log.e("Prowess SDK 1.0FPS", " >> FinalData  is :" + HexString.bufferToHex(finData));

		byte[] crc = null;
		try {
			// The CRC covers the header and the template, not RC.
			byte[] crcdata = new byte[len - 3];
			System.arraycopy(finData, 3, crcdata, 0, crcdata.length);
			crc = calculateCRC(crcdata);
		} catch (Exception e) {
			if (help)
				Log.d("Prowess SDK 1.0FPS", "Exc : " + e);
			System.out.println("Exc :" + e);
		}
		finData[len] = crc[0];
		finData[len + 1] = crc[1];

		// RC, header, template and CRC are stuffed together; the frame markers are not.
		byte[] stuffData = new byte[len];
		System.arraycopy(finData, 2, stuffData, 0, stuffData.length);

		byte[] stuffedData = stuffing(stuffData);

		formatedData = new byte[stuffedData.length + 4];
		System.arraycopy(stuffedData, 0, formatedData, 2, stuffedData.length);
		formatedData[0] = STX;
		formatedData[1] = PACKET_ID;

		formatedData[formatedData.length - 2] = DLE;
		formatedData[formatedData.length - 1] = ETX;

		return formatedData;
	}



	private byte[] verifyFpISO(Vector data, OutputStream outSt, InputStream inSt, FpsConfig config) throws Exception {

		// The command is built with the current RC before the drain, and getACKrNACK later
		// compares the echoed byte against this same value.
		final byte[] command = getVerifyISOCommand(data, RC, config);
		vFlushJunkData();
		if (help)
			Log.d("Prowess SDK 1.0FPS", "Verify FP Command: " + HexString.bufferToHex(command));
		// isVerify true makes processPacket stop after its size and timeout checks, so a verify
		// reply does not disturb the stored capture template.
		return sendFPPackets1(new byte[][] { command }, RC, outSt, inSt, true);
	}

	private byte[] verifyPKMATFpISO(Vector data, OutputStream outSt, InputStream inSt, FpsConfig config) throws Exception {

		final byte[] command = getVerifyPKMATCommand(data, RC, config);
		vFlushJunkData();
		if (help)
			Log.d("Prowess SDK 1.0FPS", "Verify PKMAT FP Command: " + HexString.bufferToHex(command));

		return sendPKMATFPPackets1(new byte[][] { command }, RC, outSt, inSt, true);
	}



	private byte[] getDevDet(OutputStream outSt, InputStream inSt) throws Exception {
		// The reply is read through bRecvResponseDevDet, which returns the first frame whose CRC
		// passes.
		final byte[] command = getDevDetCommand(RC);
		vFlushJunkData();
		if (help)
			Log.e("Prowess SDK 1.0FPS", "Command is : " + HexString.bufferToHex(command));
		byte[] result = sendDevDet(new byte[][] { command }, RC, outSt, inSt, false);
		return result;
	}

	private byte[] getFPTemplate(OutputStream outSt, InputStream inSt, int option) throws Exception {

		final byte[] command = getTemplateCommand(RC, option);
		vFlushJunkData();
		if (help)
			Log.e("Prowess SDK 1.0FPS", "Command is : " + HexString.bufferToHex(command));

		byte[] result = sendFPPackets1(new byte[][] { command }, RC, outSt, inSt, false);

		return result;
	}

	private byte[] getPKMATTemplate(OutputStream outSt, InputStream inSt, int option) throws Exception {
		final byte[] command = getPKMATTemplateCmd(RC, option);
		vFlushJunkData();
		if (help)
			Log.e("Prowess SDK 1.0FPS", "getPKMATTemplate Command is:\n" + HexString.bufferToHex(command));
		byte[] result = sendPKMATFPPackets1(new byte[][] { command }, RC, outSt, inSt, false);
		return result;
	}

	private byte[] getFpImage_new(OutputStream outSt, InputStream inSt, TemplateModes tmode, byte bWsqCmpRatio)
			throws Exception {
		// A null command, meaning the mode is not an image mode, returns before the drain, so
		// nothing is written.
		final byte[] command = getEnrollCommand_New(RC, tmode, bWsqCmpRatio);
		if (command == null) {
			return null;
		}
		vFlushJunkData();
		if (help)
			Log.e("Prowess SDK 1.0FPS", ">>> The Command is :\n" + HexString.bufferToHex(command));

		byte[] result = sendFPPackets_new(new byte[][] { command }, RC, outSt, inSt, tmode);
		return result;
	}

	/**
	 * res is cleared first, so when the ACK check fails null is returned, not an earlier exchange's
	 * reply.
	 */
	private byte[] sendDevDet(final byte[][] data, byte RC, OutputStream outSt, InputStream inSt, boolean isVerify)
			throws Exception {
		res = null;

		// Loops over the packets given, although every caller passes one; res keeps the reply of
		// the last packet whose ACK matched.
		for (int i = 0; i < data.length; i++) {
			if (help)
				Log.e("Prowess SDK 1.0FPS", "Packet i: " + i + "\n" + HexString.bufferToHex(data[i]));
			byte[] cmd = data[i];
			// The flush and the 50 ms pause come before the write. The other send helpers differ
			// only in which receive routine they call, and sendFPPackets_new and sendFPPackets2
			// also skip the pause.
			outSt.flush();
			SystemClock.sleep(50);
			outSt.write(cmd);

			// Without an ACK that echoes RC, no reply is read and null is returned.
			if (getACKrNACK(RC, inSt)) {
				if (help)
					Log.d("Prowess SDK 1.0FPS", "ack rcvd");
				res = bRecvResponseDevDet(outSt, inSt, isVerify);

			}
		}
		return res;
	}

	private byte[] sendFPPackets1(final byte[][] data, byte RC, OutputStream outSt, InputStream inSt, boolean isVerify)
			throws Exception {
		res = null;

		for (int i = 0; i < data.length; i++) {
			if (help)
				Log.e("Prowess SDK 1.0FPS", "Packet i: " + i + "\n" + HexString.bufferToHex(data[i]));
			byte[] cmd = data[i];
			outSt.flush();
			SystemClock.sleep(50);
			outSt.write(cmd);

			if (getACKrNACK(RC, inSt)) {
				if (help)
					Log.d("Prowess SDK 1.0FPS", "ack rcvd");
				res = recvResponseData1(outSt, inSt, isVerify);

			}
		}
		return res;
	}

	private byte[] sendPKMATFPPackets1(final byte[][] data, byte RC, OutputStream outSt, InputStream inSt,
			boolean isVerify) throws Exception {
		res = null;

		for (int i = 0; i < data.length; i++) {
			if (help)
				Log.e("Prowess SDK 1.0FPS", "sendPKMATFPPackets1 Packet i: " + i + "\n"
						+ HexString.bufferToHex(data[i]));
			byte[] cmd = data[i];
			outSt.flush();
			SystemClock.sleep(50);
			outSt.write(cmd);

			if (getACKrNACK(RC, inSt)) {
				if (help)
					Log.d("Prowess SDK 1.0FPS", "sendPKMATFPPackets1 ack rcvd");
				res = recvPKMATResponseData1(outSt, inSt, isVerify);

			}
		}
		return res;
	}

	private byte[] sendFPPackets_new(final byte[][] data, byte RC, OutputStream outSt, InputStream inSt,
			TemplateModes tmode) throws Exception {
		res = null;

		for (int i = 0; i < data.length; i++) {
			byte[] cmd = data[i];
			outSt.flush();
			outSt.write(cmd);
			// fpTemplate is emptied before the ACK wait, so bGetMinutiaeData cannot return an
			// earlier capture's template when this exchange produces none.
			fpTemplate = new byte[0];
			if (getACKrNACK(RC, inSt)) {
				res = recvResponseData_new(outSt, inSt, tmode);

			}
		}

		return res;
	}

	/**
	 * verifyMatch uses this for its last or only chunk; it returns the raw last frame from
	 * recvResponseData2.
	 */
	private byte[] sendFPPackets2(final byte[][] data, byte RC, OutputStream outSt, InputStream inSt) throws Exception {
		res = null;

		for (int i = 0; i < data.length; i++) {
			if (help)
				Log.d("Prowess SDK 1.0FPS", "resp12 and 13 ");
			final byte[] cmd = data[i];
			outSt.flush();
			if (help)
				Log.e("Prowess SDK 1.0FPS", "SendFpPackets Command :\n" + HexString.bufferToHex(cmd));
			outSt.write(cmd);

			if (getACKrNACK(RC, inSt)) {
				res = recvResponseData2(outSt, inSt);
			}
		}
		return res;
	}

	private boolean getACKrNACK(byte RC, InputStream inSt) throws Exception {
		// The reply is expected as STX, type and sequence byte, with the sequence byte possibly
		// escaped, so it is 3 or 4 bytes long. Fewer than 3 bytes means no ACK.
		byte[] cmd1 = receiveACKrNACK(inSt);
		if (cmd1.length < 3) {
			return false;
		} else {
			// Everything after the type byte is unstuffed, so an echoed 1B 1B compares as 0x1B.
			byte[] rxdRC = new byte[cmd1.length - 2];
			System.arraycopy(cmd1, 2, rxdRC, 0, rxdRC.length);

			// The type must be ACK (0xE2) and the echoed byte must equal the RC the command
			// carried. A NACK, or an echo of another sequence, returns false and the caller reads
			// no reply.
			if (cmd1[1] == ACK && unStuff(rxdRC)[0] == RC) {
				// advance the shared sequence counter, not the parameter
				FPS.RC++;
				return true;
			} else {
				return false;
			}
		}
	}

	private void sendFpACK(byte RC, OutputStream outSt, InputStream inSt) throws Exception {
		// Acknowledges with the frame's own sequence byte, which callers pass in, not the shared
		// RC.
		byte[] cmd = getACKCommand(RC);
		outSt.flush();
		outSt.write(cmd);
	}

	private void sendFpNACK(byte RC, OutputStream outSt, InputStream inSt) throws Exception {

		byte[] cmd = getNACK(RC);
		outSt.flush();
		outSt.write(cmd);
	}

	private byte[] processPKMATPacket(byte[] dataPacket, boolean blOnlyTemplate, boolean isVerify) {
		byte[] data = dataPacket;
		try {
			// Bytes 1 and 2 of the payload hold the reply size, low byte first. A data[1] of 0x00
			// and a data[2] of 0x04 give 1024, so totalPackets becomes 2.
			byte[] tempByte = new byte[2];
			tempByte[0] = data[2];
			tempByte[1] = data[1];

			this.totalSize = Integer.parseInt(HexString.bufferToHex(tempByte), 16);
			if (help)
				Log.d("Prowess SDK 1.0FPS", "processPKMATPacket totalSize : " + totalSize);
			totalPackets = (totalSize / 1024) + 1;
			currentPacket = 1;
			if (data != null) {
				// 05 00 FA at indices 4 to 6 marks a timeout: returnCode becomes TIME_OUT and the
				// payload is returned unchanged.
				if (data[4] == 0x05 && data[5] == 0x00 && data[6] == (byte) 0xFA) {
					if (help)
						Log.e("Prowess SDK 1.0FPS", ">>> >> processPKMATPacket > Timeout has Occourred");
					returnCode = TIME_OUT;
					return data;
				} else if (isVerify) {
					return data;
				}
				String sData = HexString.bufferToHex(data, 0, 20);

				// The template starts right after a seven-byte marker searched for in the first 20
				// bytes. A marker at hex index 8 gives byte offset (8 + 14) / 2 = 11; if the
				// marker is missing, indexOf gives -1 and the offset becomes 6.
				int iLen = (sData.indexOf("FFFFFFFF030002") + 14) / 2;
				if (help)
					Log.d("Prowess SDK 1.0FPS", "processPKMATPacket offset : " + iLen + ", Data Length: "
							+ data.length);
				if (help)
					Log.e("Prowess SDK 1.0FPS", "processPKMATPacket Data Received at ZERO   : "
							+ HexString.bufferToHex(data, 0, 25));

				if (help)
					Log.d("Prowess SDK 1.0FPS", "processPKMATPacket Data at offset : "
							+ HexString.bufferToHex(data, iLen, 20));

				// Exactly 512 bytes are taken. If the payload is too short, the copy throws after
				// fpTemplate has already been replaced by a zero-filled 512-byte array, and the
				// catch returns the payload unchanged.
				fpTemplate = new byte[512];
				System.arraycopy(data, iLen, fpTemplate, 0, fpTemplate.length);
				if (help)
					Log.e("Prowess SDK 1.0FPS", "processPKMATPacket Current offset : " + iLen
							+ ", fpTemplate Length : " + fpTemplate.length);
				if (help)
					Log.d("Prowess SDK 1.0FPS", "processPKMATPacket Current fpTemplate : "
							+ HexString.bufferToHex(fpTemplate));

				// No quality is read from PK MAT replies; -1 marks it as not available.
				iGlbFingerQuality = -1;
				if (help)
					Log.e("Prowess SDK 1.0FPS", "processPKMATPacket Current Quality : NOT SUPPORTED");

				// Both branches return the payload unchanged; only the side effects on fpTemplate,
				// quality and the counters matter.
				if (!blOnlyTemplate) {
					return data;
				}
				return data;
			}
		} catch (Exception e) {
			if (help) {
				Log.e("Prowess SDK 1.0FPS", "processPKMATPacket Ignore Exception during verify template ");
				Log.d("Prowess SDK 1.0FPS", "Exception in processPKMATPacket " + e);
				e.printStackTrace();
			}
		}
		return data;

	}

	private byte[] processPacket(byte[] dataPacket, boolean blOnlyTemplate, boolean isVerify) {
		byte[] data = dataPacket;
		try {
			byte[] tempByte = new byte[2];
			tempByte[0] = data[2];
			tempByte[1] = data[1];

			// Same size field as in processPKMATPacket: data[2] is the high byte and data[1] the
			// low byte.
			this.totalSize = Integer.parseInt(HexString.bufferToHex(tempByte), 16);
			if (help)
				Log.d("Prowess SDK 1.0FPS", "ProcessPacket totalSize : " + this.totalSize);
			totalPackets = (totalSize / 1024) + 1;
			Log.e("Prowess SDK 1.0FPS", "check 1");
			currentPacket = 1;
			Log.e("Prowess SDK 1.0FPS", "check 2");
			if (data != null) {
				if (data[4] == 0x05 && data[5] == 0x00 && data[6] == (byte) 0xFA) {
					if (help)
						Log.e("Prowess SDK 1.0FPS", ">>> >> processPacket > Timeout has Occourred");
					returnCode = TIME_OUT;
					return data;
				} else if (isVerify) {
					return data;
				}
				String sData = HexString.bufferToHex(data, 0, 20);
				// The length field follows a five-byte marker searched for in the first 20 bytes.
				// A marker at hex index 8 gives (8 + 10) / 2 = 9; a missing marker gives (-1 + 10)
				// / 2 = 4.
				int iLen = (sData.indexOf("FFFFFFFF6E") + 10) / 2;
				if (help)
					Log.e("Prowess SDK 1.0FPS", "ProcessPacket offset : " + iLen);
				if (help)
					Log.e("Prowess SDK 1.0FPS", "ProcessPacket Data Length: " + data.length);
				if (help)
					Log.e("Prowess SDK 1.0FPS", "ProcessPacket Data Received at ZERO   : " + HexString.bufferToHex(data));
				if (help)
					Log.d("Prowess SDK 1.0FPS", "ProcessPacket Data at offset : " + HexString.bufferToHex(data, iLen, 20));
				// A two-byte length, low byte first, sits at the offset, and the template follows
				// it. With 2C 01 at indices 9 and 10, a 300-byte template is copied from index 11.
				fpTemplate = new byte[getLen(data, iLen, false)];
				iLen = iLen + 2;
				System.arraycopy(data, iLen, fpTemplate, 0, fpTemplate.length);
				if (help)
					Log.e("Prowess SDK 1.0FPS", "ProcessPacket Current offset : " + iLen);
				if (help)
					Log.e("Prowess SDK 1.0FPS", "ProcessPacket Current fpTemplate Length : " + fpTemplate.length);
				if (help)
					Log.d("Prowess SDK 1.0FPS", "ProcessPacket Current fpTemplate : " + HexString.bufferToHex(fpTemplate));
				String sQual = String.format("%X", fpTemplate[26]);
				// Byte 26 of the template is stored as the quality as a signed byte, so 0xB4
				// becomes -76.
				iGlbFingerQuality = fpTemplate[26];
				// Receive loops that need only the template stop here. recvResponseData_new and
				// recvResponseData2 pass false and go on to cut out the image part.
				if (blOnlyTemplate) {
					return data;
				}
				if (help)
					Log.e("Prowess SDK 1.0FPS", "ProcessPacket Current Quality : " + sQual + ", Val: "
							+ fpTemplate[26]);

				// The image starts 7 bytes past the template's end when bytes 7 and 8 past that
				// end are 00 0A, and 3 bytes past it otherwise. With the template ending at 311,
				// the test reads 318 and 319, and the image starts at 318 or 314.
				iLen = iLen + fpTemplate.length;
				if (data[iLen + 7] == 0x00 && data[iLen + 8] == 0x0A) {
					iLen = iLen + 7;
				} else {
					iLen = iLen + 3;
				}
				byte[] imgHeader = new byte[12];
				System.arraycopy(data, iLen, imgHeader, 0, imgHeader.length);
				// Everything from that point to the end of the payload is returned as image data.
				byte[] imgData = new byte[data.length - iLen];
				System.arraycopy(data, iLen, imgData, 0, imgData.length);
				return imgData;
			}
		} catch (Exception e) {
			if (help) {
				Log.e("Prowess SDK 1.0FPS", "Ignore Exception during verify template ");
				Log.e("Prowess SDK 1.0FPS", "Exception in ProcessPacket " + e);
				e.printStackTrace();
			}
		}
		// Any exception returns the payload unchanged, so a caller that appends the result gets
		// the raw packet bytes rather than nothing.
		return data;
	}

	private TimerTask timeOutTask() {
		// When the receive timeout fires, the task raises toWaitFpsStopRecv, cancels the timer
		// from inside its own task, and sets returnCode to -1 from the timer thread.
		TimerTask timer = new TimerTask() {

			@Override
			public void run() {
				if (help)
					Log.d("Prowess SDK 1.0FPS", "<<<<< <<<< <<< << < Timeout Happened > >> >>> >>>> >>>>>");
				toWaitFpsStopRecv = true;
				cancelTimer();
				returnCode = -1;
			}
		};
		return timer;
	}

	private void startTimer(long liTimeout) {
		try {
			// Creates a new static Timer on each call and schedules one timeOutTask to run after
			// liTimeout milliseconds.
			timer = new Timer();
			task = timeOutTask();
			if (help)
				Log.d("Prowess SDK 1.0FPS", "<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");
			timer.schedule(task, liTimeout);
		} catch (Exception e) {
			returnCode = -1;
		}
	}

	private void cancelTimer() {
		try {
			// Cancelling discards any task that has not yet run, and both fields are cleared so
			// the next startTimer begins fresh.
			timer.cancel();
			task = null;
			timer = null;
			if (help)
				Log.d("Prowess SDK 1.0FPS", "<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
		} catch (Exception e) {
			returnCode = -1;
		}

	}

	/*
	 * Response-receiving routines that read framed packets from the fingerprint
	 * device, check their CRC, acknowledge or reject them, and assemble the
	 * returned template data.
	 */

	/**
	 * Reads frames until one comes that is neither a continuation packet nor a 0x71 notification.
	 * It returns resp1, the payload of the last non-first data packet, or null after any
	 * exception. A frame that fails its CRC is NACKed and its resent copy read. resp1 is not
	 * cleared on entry, so if only a 0xC1 packet arrives the value
	 * from the previous call is returned.
	 */
	private byte[] recvPKMATResponseData1(OutputStream outSt, InputStream inSt,
			boolean isVerify) throws Exception {

		byte response[];
		byte data[];
		byte packetID;
		boolean hasNextPacket = false;
		ByteBuffer buffer = new ByteBuffer();
		int packet = 0;
		byte unStuffed[];
		byte temp[];
		byte crc[];
		byte functionID;
		if (help)
			Log.d("Prowess SDK 1.0FPS", "recvPKMATResponseData1");
		// The counter is reset so that CRC failures from an earlier reply do not count here.
		ER_COUNT = 0;
		try {
			do {
				// STX = 0x02, ETX = 0x03
				response = receive(STX, ETX, inSt);

				if ((response.length == 0) || (response == null)) {
					throw new RuntimeException(
							"Not able to receive Sagem Response");
				}
				if (help)
					Log.d("Prowess SDK 1.0FPS", "Got STX & ETX ");

				if (help)
					Log.d("Prowess SDK 1.0FPS",
							"recvPKMATResponseData1 Respnse "
									+ HexString.bufferToHex(response));

				// Notification fields are read from the raw frame before unstuffing: byte 7
				// selects the kind and byte 10 holds the value.
				if (response[7] == 0x01) {
					FingerPosition = response[10];
				} else if ((response[7] == (byte) 0x80)
						|| (response[7] == 0x40)) {
					bytequality = response[10];

					{
						if (help)
							Log.d("Prowess SDK 1.0FPS",
									"recvPKMATResponseData1 print value of bytequality"
											+ bytequality);
						// scale the unsigned quality byte to a percentage
						int unsignedInt = bytequality & 0xFF;
						float qq = unsignedInt;
						qq = qq / 255;
						// Quality is scaled to a percentage and truncated: a raw 0xC0 (192) gives
						// 192 / 255 * 100 = 75.29, stored as 75.
						iGlbFingerQuality = (int) (qq * 100);
					}

				}

				// The packet ID is raw byte 1, which is never escaped because stuffing starts at
				// byte 2.
				packetID = response[1];

				// STX and the packet ID are dropped from the front and DLE, ETX from the back
				// before unstuffing.
				data = new byte[response.length - 4];
				System.arraycopy(response, 2, data, 0, data.length);
				response = null;

				unStuffed = unStuff(data);

				// The CRC covers the unstuffed bytes between the leading sequence byte and the two
				// trailing CRC bytes.
				temp = new byte[unStuffed.length - 3];

				System.arraycopy(unStuffed, 1, temp, 0, temp.length);

				crc = calculateCRC(temp);

				if ((crc[0] == unStuffed[unStuffed.length - 2])
						&& (crc[1] == unStuffed[unStuffed.length - 1])) {
					// A good frame is ACKed with its own sequence byte at once, before its content
					// is examined.
					sendFpACK(unStuffed[0], outSt, inSt);
					ER_COUNT = 0;
					if (help)
						Log.d("Prowess SDK 1.0FPS", "CRC OK : "
								+ packet);
					// Function 0x71 frames are notifications: they are ACKed, add no data, and
					// keep the loop reading.
					functionID = unStuffed[1];

					// 0x71: capture finger notification
					hasNextPacket = hasNextPacket(packetID)
							|| (functionID == ID_ASYNCHRONOUS_MESSAGE);

					if (functionID != ID_ASYNCHRONOUS_MESSAGE) {
						data = new byte[unStuffed.length - 3];
						System.arraycopy(unStuffed, 1, data, 0, data.length);

						// 0xC1: first data packet
						if (packetID != FIRST_DATA_PACKET_ID) {
							// Any packet other than the first (0xC1), including a single packet
							// (0xE1), lands here. resp1 then holds this payload, which the method
							// returns at the end.
							packet++;
							buffer.appendBytes(data);
							totalPackets = (totalSize / 1024) + 1;
							currentPacket = packet;
							resp1 = data;
							if (help)
								Log.d("Prowess SDK 1.0FPS",
										"Going via != FIRST_DATA_PACKET_ID");
							processPKMATPacket(data, true, isVerify);
							data = null;
						} else {
							packet = 1;
							if (help)
								Log.d("Prowess SDK 1.0FPS",
										"Going via packet = 1");
							// For the first packet of a multi-packet reply, only
							// processPKMATPacket runs. resp1 is not set, so the returned value
							// comes from a later packet.
							buffer.appendBytes(processPKMATPacket(data, true,
									isVerify));
						}

					}
				} else {
					// A NACKed frame is sent again, so reading goes on. After three consecutive
					// NACKs the fourth bad frame is ACKed anyway, so the device stops resending and
					// the loop moves on without that frame's data.
					if (ER_COUNT >= 3) {
						sendFpACK(unStuffed[0], outSt, inSt);
						ER_COUNT = 0;
						hasNextPacket = hasNextPacket(packetID);
					} else {
						sendFpNACK(unStuffed[0], outSt, inSt);
						ER_COUNT++;
						hasNextPacket = true;
					}
					if (help)
						Log.d("Prowess SDK 1.0FPS", "CRC Failed : "
								+ packet);
				}
			} while (hasNextPacket);

			aSynchDataAvailable = false;

			if (help)
				Log.d("Prowess SDK 1.0FPS",
						"recvResponse1 asyndata liblog1"
								+ aSynchDataAvailable);
		} catch (Exception e) {

			if (help)
				Log.e("Prowess SDK 1.0FPS",
						">>> >> > IOException in l_recvResponseData1 " + e);
			if (help)
				e.printStackTrace();

			// Any exception, including end of stream, clears the stored template and quality, and
			// the method returns null.
			respData = null;
			fpTemplate = null;
			iGlbFingerQuality = 0;
			aSynchDataAvailable = false;

			return null;
		}

		aSynchDataAvailable = false;

		if (help)
			Log.d("Prowess SDK 1.0FPS", "recvResponse1 asyndata liblog2"
					+ aSynchDataAvailable);
		return resp1;
	}

	private byte[] bRecvResponseDevDet(OutputStream outSt, InputStream inSt,
			boolean isVerify) throws Exception {

		byte response[];
		byte data[];

		int packet = 0;
		byte unStuffed[];
		byte temp[];
		byte crc[];

		byte bPayload[] = null;

		// Reads frames until one passes its CRC, and returns that frame's payload alone. Packet
		// IDs are not examined, so a reply that spans several packets yields only the first good
		// one.
		ER_COUNT = 0;
		try {
			do {
				response = receive(STX, ETX, inSt);
				if (help)
					Log.d("Prowess SDK 1.0FPS",
							"xrecvResponseData1 ====== > "
									+ HexString.bufferToHex(response));

				if ((response.length == 0) || (response == null)) {
					throw new RuntimeException(
							"Not able to receive Sagem Response");
				}
				if (help)
					Log.d("Prowess SDK 1.0FPS",
							"xrecvResponseData1 Got STX & ETX ");

				if (help)
					Log.d("Prowess SDK 1.0FPS",
							"xrecvResponseData1 Respnse "
									+ HexString.bufferToHex(response));

				data = new byte[response.length - 4];
				System.arraycopy(response, 2, data, 0, data.length);
				response = null;

				unStuffed = unStuff(data);

				temp = new byte[unStuffed.length - 3];

				System.arraycopy(unStuffed, 1, temp, 0, temp.length);

				crc = calculateCRC(temp);

				if ((crc[0] == unStuffed[unStuffed.length - 2])
						&& (crc[1] == unStuffed[unStuffed.length - 1])) {
					sendFpACK(unStuffed[0], outSt, inSt);
					ER_COUNT = 0;
					if (help)
						Log.d("Prowess SDK 1.0FPS",
								"xrecvResponseData1 CRC OK : " + packet);

					// The payload excludes the leading sequence byte and the two CRC bytes.
					bPayload = new byte[unStuffed.length - 3];
					System.arraycopy(unStuffed, 1, bPayload, 0, bPayload.length);
					break;
				} else {
					// After three NACKs the fourth bad frame is ACKed so the device stops
					// resending, but the loop keeps waiting for a good frame.
					if (ER_COUNT >= 3) {
						sendFpACK(unStuffed[0], outSt, inSt);
						ER_COUNT = 0;
					} else {
						sendFpNACK(unStuffed[0], outSt, inSt);
						ER_COUNT++;
					}
					if (help)
						Log.d("Prowess SDK 1.0FPS",
								"xrecvResponseData1 CRC Failed : " + packet);
				}

			} while (true);

		} catch (Exception e) {
			if (help)
				Log.d("Prowess SDK 1.0FPS",
						"xrecvResponseData1>>> >> > IOException in l_recvResponseData1 "
								+ e);
			if (help)
				e.printStackTrace();
			// Any read or parse exception gives null, which the caller reports as -1.
			return null;
		}

		if (help)
			Log.d("Prowess SDK 1.0FPS",
					"xrecvResponseData1recvResponse1 asyndata liblog2"
							+ aSynchDataAvailable);
		return bPayload;
	}

	private byte[] recvResponseData1(OutputStream outSt, InputStream inSt,
			boolean isVerify) throws Exception {

		byte response[];
		byte data[];
		byte packetID;
		boolean hasNextPacket = false;
		ByteBuffer buffer = new ByteBuffer();
		int packet = 0;
		byte unStuffed[];
		byte temp[];
		byte crc[];
		byte functionID;

		// Framing, CRC and retry handling are the same as in recvPKMATResponseData1. The
		// difference is that payloads go to processPacket, which reads a length-prefixed template
		// and its quality byte.
		ER_COUNT = 0;
		try {
			do {
				response = receive(STX, ETX, inSt);

				if ((response.length == 0) || (response == null)) {
					throw new RuntimeException(
							"Not able to receive Sagem Response");
				}
				if (help)
					Log.d("Prowess SDK 1.0FPS", "Got STX & ETX ");

				if (help)
					Log.d("Prowess SDK 1.0FPS", "Respnse "
							+ HexString.bufferToHex(response));

				if (response[7] == 0x01) {
					FingerPosition = response[10];
				} else if ((response[7] == (byte) 0x80)
						|| (response[7] == 0x40)) {
					bytequality = response[10];

					{
						if (help)
							Log.d("Prowess SDK 1.0FPS",
									"print value of bytequality" + bytequality);
						int unsignedInt = bytequality & 0xFF;
						float qq = unsignedInt;
						qq = qq / 255;
						iGlbFingerQuality = (int) (qq * 100);
					}

				}

				packetID = response[1];

				data = new byte[response.length - 4];
				System.arraycopy(response, 2, data, 0, data.length);
				response = null;

				unStuffed = unStuff(data);

				temp = new byte[unStuffed.length - 3];

				System.arraycopy(unStuffed, 1, temp, 0, temp.length);

				crc = calculateCRC(temp);

				if ((crc[0] == unStuffed[unStuffed.length - 2])
						&& (crc[1] == unStuffed[unStuffed.length - 1])) {
					sendFpACK(unStuffed[0], outSt, inSt);
					ER_COUNT = 0;
					if (help)
						Log.d("Prowess SDK 1.0FPS", "CRC OK : "
								+ packet);
					functionID = unStuffed[1];

					hasNextPacket = hasNextPacket(packetID)
							|| (functionID == ID_ASYNCHRONOUS_MESSAGE);

					if (functionID != ID_ASYNCHRONOUS_MESSAGE) {
						data = new byte[unStuffed.length - 3];
						System.arraycopy(unStuffed, 1, data, 0, data.length);

						if (packetID != FIRST_DATA_PACKET_ID) {
							packet++;
							buffer.appendBytes(data);
							totalPackets = (totalSize / 1024) + 1;
							currentPacket = packet;
							// resp1 takes each non-first payload, so when there are several data
							// packets the last one wins and is returned.
							resp1 = data;

							// With isVerify true, as verifyFpISO passes, processPacket stops after
							// the size and timeout checks.
							processPacket(data, true, isVerify);
							data = null;
						} else {
							// The first packet goes through processPacket with blOnlyTemplate
							// true, which fills fpTemplate and returns the payload unchanged for
							// the local buffer.
							packet = 1;
							buffer.appendBytes(processPacket(data, true,
									isVerify));
						}

					}
				} else {
					if (ER_COUNT >= 3) {
						sendFpACK(unStuffed[0], outSt, inSt);
						ER_COUNT = 0;
						hasNextPacket = hasNextPacket(packetID);
					} else {
						sendFpNACK(unStuffed[0], outSt, inSt);
						ER_COUNT++;
						hasNextPacket = true;
					}
					if (help)
						Log.d("Prowess SDK 1.0FPS", "CRC Failed : "
								+ packet);
				}
			} while (hasNextPacket);

			aSynchDataAvailable = false;

			if (help)
				Log.d("Prowess SDK 1.0FPS", "recvResponse1 asyndata liblog1"
						+ aSynchDataAvailable);
		} catch (Exception e) {

			if (help)
				Log.e("Prowess SDK 1.0FPS",
						">>> >> > IOException in l_recvResponseData1 " + e);
			if (help)
				e.printStackTrace();

			respData = null;
			fpTemplate = null;
			iGlbFingerQuality = 0;
			aSynchDataAvailable = false;

			return null;
		}

		aSynchDataAvailable = false;

		if (help)
			Log.d("Prowess SDK 1.0FPS", "recvResponse1 asyndata liblog2"
					+ aSynchDataAvailable);
		return resp1;
	}

	private byte[] recvResponseData_new(OutputStream outSt, InputStream inSt,
			TemplateModes tmode) throws Exception {

		byte response[];
		byte data[];
		byte packetID;
		boolean hasNextPacket = false;
		// Replaces the field, so from here on bGetImageData sees only this exchange's data.
		buffer = new ByteBuffer();
		int packet = 0;
		byte unStuffed[];
		byte temp[];
		byte crc[];
		byte functionID;
		int attempt = 0;

		ER_COUNT = 0;
		this.count++;
		try {
			do {
				if (help)
					Log.e("Prowess SDK 1.0FPS", ">>>>>>>>>>>>> Receiving DATA START ");
				response = receive(STX, ETX, inSt);

				if ((response.length == 0) || (response == null)) {
					if (help)
						Log.e("Prowess SDK 1.0FPS",
								"NO DATA RECEIVED THROWING RUNTIME EXCEPTION ");
					throw new RuntimeException("Not able to receive Response");
				}

				if (help)
					Log.d("Prowess SDK 1.0FPS",
							">>>>>>>>>>>>> Received Data START\n"
									+ HexString.bufferToHex(response));
				if (help)
					Log.e("Prowess SDK 1.0FPS", ">>>>>>>>>>>>> Received Data DONE");

				// keep only the first long response; short ones always replace it
				if (response.length > 25) {
					// Example: frames of 1030, 1030 and 400 bytes leave respData on the 400-byte
					// frame, while frames of 1030 and 1030 alone leave it on the first frame.
					if (attempt < 1) {
						respData = response;
						attempt++;
					}
				} else {
					respData = response;
				}

				if (response[7] == 0x01) {
					FingerPosition = response[10];
				} else if ((response[7] == (byte) 0x80)
						|| (response[7] == 0x40)) {
					bytequality = response[10];
					if (help)
						Log.d("Prowess SDK 1.0FPS",
								"print value of bytequality" + bytequality);
					int unsignedInt = bytequality & 0xFF;
					float qq = unsignedInt;
					qq = qq / 255;
					iGlbFingerQuality = (int) (qq * 100);

				}

				packetID = response[1];

				// The frame is stripped of STX, the packet ID and the DLE, ETX trailer, then
				// unstuffed and CRC-checked as in the other receive loops.
				data = new byte[response.length - 4];
				System.arraycopy(response, 2, data, 0, data.length);
				response = null;

				unStuffed = unStuff(data);
				if (help)
					Log.d("Prowess SDK 1.0FPS", "Unstuffed Response New : "
							+ HexString.bufferToHex(unStuffed, 0, 5));

				temp = new byte[unStuffed.length - 3];

				System.arraycopy(unStuffed, 1, temp, 0, temp.length);

				crc = calculateCRC(temp);

				if ((crc[0] == unStuffed[unStuffed.length - 2])
						&& (crc[1] == unStuffed[unStuffed.length - 1])) {
					sendFpACK(unStuffed[0], outSt, inSt);
					ER_COUNT = 0;

					if (help)
						Log.d("Prowess SDK 1.0FPS", "CRC OK : <" + packet
								+ "> Packet Over");

					functionID = unStuffed[1];

					hasNextPacket = hasNextPacket(packetID)
							|| (functionID == ID_ASYNCHRONOUS_MESSAGE);
					if (help)
						Log.i("Prowess SDK 1.0FPS", "hasNextPacket: " + hasNextPacket);

					data = new byte[unStuffed.length - 3];
					System.arraycopy(unStuffed, 1, data, 0, data.length);

					// Non-first packets, including a single packet 0xE1, are appended raw.
					// processPacket does not run on them, so fpTemplate keeps the empty array left
					// by sendFPPackets_new, and the result then comes from the marker search
					// further down.
					if (packetID != FIRST_DATA_PACKET_ID) {
						packet++;
						if (help)
							Log.d("Prowess SDK 1.0FPS", "Packet : " + packet);
						buffer.appendBytes(data);

						totalPackets = (totalSize / 1024) + 1;
						currentPacket = packet;

						data = null;
					} else {
						// A first packet empties the buffer and then adds the image part that
						// processPacket cuts from it.
						packet = 1;
						buffer = new ByteBuffer();

						if (packet == 1
								&& tmode == FPS.TemplateModes.Wsq_Mode) {
							if (help)
								Log.e("Prowess SDK 1.0FPS", ">>>>> Modified for Wsq_Mode ");
							// skip the 24-byte header in WSQ mode
							byte bDataTemp[] = FPS.this.processPacket(data, false,
									false);
							// In WSQ mode, 24 more bytes are cut from the start of the image part,
							// so a 1000-byte part leaves 976 bytes.
							byte[] bToPut = new byte[bDataTemp.length - 24];
							System.arraycopy(bDataTemp, 24, bToPut, 0,
									bToPut.length);
							buffer.appendBytes(bToPut);
						} else {
							if (help)
								Log.e("Prowess SDK 1.0FPS",
										">>>>> Original Code");
							buffer.appendBytes(processPacket(data, false, false));
						}

					}
				} else {
					if (ER_COUNT >= 3) {
						sendFpACK(unStuffed[0], outSt, inSt);
						ER_COUNT = 0;
						hasNextPacket = hasNextPacket(packetID);
					} else {
						sendFpNACK(unStuffed[0], outSt, inSt);
						ER_COUNT++;
						hasNextPacket = true;
					}
					if (help)
						Log.d("Prowess SDK 1.0FPS", "CRC Failed : "
								+ packet);
				}
			} while (hasNextPacket);

			aSynchDataAvailable = false;

		} catch (IOException e) {
			if (help)
				Log.e("Prowess SDK 1.0FPS",
						">>> >> > IOException in recvResponseData_new " + e);
			if (help)
				e.printStackTrace();

			// An I/O failure resets the buffer and the stored results and returns null; the
			// generic catch below does the same.
			buffer = new ByteBuffer();
			respData = null;
			fpTemplate = null;
			iGlbFingerQuality = 0;
			aSynchDataAvailable = false;

			return null;
		} catch (Exception e) {
			if (help)
				Log.e("Prowess SDK 1.0FPS",
						">>> >> > Exception in recvResponseData_new " + e);
			if (help)
				e.printStackTrace();
			buffer = new ByteBuffer();
			respData = null;
			fpTemplate = null;
			iGlbFingerQuality = 0;
			aSynchDataAvailable = false;

			return null;
		}

		aSynchDataAvailable = false;

		try {
			// Post-processing works on respData, the frame kept above, unstuffed as a whole.
			// unStuff drops the DLE, ETX trailer along the way, because an escape byte followed by
			// anything other than 0x12, 0x14 or 0x1B is dropped together with that byte.
			byte[] bDataOutTmp = new byte[respData.length];
			System.arraycopy(respData, 0, bDataOutTmp, 0, respData.length);
			byte[] bDataOut = unStuff(bDataOutTmp);

			String sHead = HexString.bufferToHex(bDataOut, 0, 5);
			if (help)
				Log.d("Prowess SDK 1.0FPS", "<><><> <><> <> Data in resp: " + sHead);

			if (bDataOut != null) {
				// 05 00 FA at indices 4 to 6 of that frame marks a timeout, and the frame itself
				// is returned so the caller can run its own timeout test.
				if ((bDataOut[4] == 0x05) && (bDataOut[5] == 0x00)
						&& (bDataOut[6] == (byte) 0xFA)) // check for timeout
				{
					if (help)
						Log.e("Prowess SDK 1.0FPS",
								">>> >> > Timeout has Occourred");
					returnCode = TIME_OUT;
					return bDataOut;
				}
			}

			// bGetMinutiaeData runs the full gate again and, in an image mode with a non-empty
			// fpTemplate, returns that template, which becomes this method's result.
			byte bMinutiae[] = this.bGetMinutiaeData();
			if ((bDataOut != null) && (bMinutiae != null)) {
				if (help)
					Log.e("Prowess SDK 1.0FPS", ">>> >> > Just returning back");
				return bMinutiae;
			}

			// the length field follows the "FFFFFFFF6E" marker
			int offset = HexString.bufferToHex(bDataOut, 0, 25).indexOf(
					"FFFFFFFF6E");
			// Fallback when no template was stored: the marker is searched for in the first 25
			// bytes, and the result runs from the frame start through the end of the
			// length-prefixed template. A marker at hex index 14 gives offset 12, and a length of
			// 300 there gives 12 + 2 + 300 = 314 bytes.
			offset = (offset + 10) / 2;
			if (help)
				Log.e("Prowess SDK 1.0FPS", "Current offset 1 : " + offset);
			if (help)
				Log.e("Prowess SDK 1.0FPS", "Current resp Length: " + bDataOut.length);

			int iNewLen = FPS.getLen(bDataOut, offset, false);

			if (help)
				Log.d("Prowess SDK 1.0FPS",
						"Current data at offset: "
								+ HexString.bufferToHex(bDataOut, 0, offset));
			offset = offset + 2;
			offset = offset + iNewLen;
			if (help)
				Log.e("Prowess SDK 1.0FPS", "Current offset 2 : " + offset);
			if (help)
				Log.d("Prowess SDK 1.0FPS", "========" + "\n"
						+ "Final Packet Data upto offset : " + "\n"
						+ HexString.bufferToHex(bDataOut, 0, 7));
			String sOutData = HexString.bufferToHex(bDataOut, 0, offset);

			// Converting to hex text and back yields a plain copy of those bytes.
			byte[] bOutTemp = HexString.hexToBuffer(sOutData);

			if (help)
				Log.e("Prowess SDK 1.0FPS", ">>>>>>>>> Returning Template.......!");
			return bOutTemp;

		} catch (Exception e) {
			if (help)
				Log.e("Prowess SDK 1.0FPS",
						"Exception in parsing data recvResponseData_new : " + e);
			if (help)
				e.printStackTrace();
			// A parse failure empties the buffer and returns null.
			buffer = new ByteBuffer();
			respData = null;
			return respData;
		}
	}

	private byte[] recvResponseData2(OutputStream outSt, InputStream inSt)
			throws Exception {
		// Collects a verify-match reply. The result is res, the last raw frame, still stuffed and
		// framed, which verifyMatch unstuffs and reads; the assembled buf is not returned.
		boolean hasNextPacket = false;
		ByteBuffer buf = new ByteBuffer();
		int packet = 0;
		byte[] res = null;
		byte[] temp = null;
		byte[] crc;
		byte pac_ID;
		ER_COUNT = 0;

		try {
			do {
				byte[] response = receive(STX, ETX, inSt);

				if (response.length == 0 || response == null) {
					throw new RuntimeException(
							"Not able to receive Sagem Response");
				}
				
				if(help) Log.d("Prowess SDK 1.0FPS", "Got STX & ETX ");

				if (help)
					Log.d("Prowess SDK 1.0FPS", "Respnse " + HexString.bufferToHex(response));

				res = response;
				pac_ID = response[1];
				response = null;

				// Strip the two leading and two trailing frame bytes
				byte[] data = new byte[res.length - 4];
				System.arraycopy(res, 2, data, 0, data.length);

				byte[] unStuffedData = unStuff(data);

				temp = new byte[unStuffedData.length - 3];
				System.arraycopy(unStuffedData, 1, temp, 0, temp.length);

				crc = calculateCRC(temp);

				if ((crc[0] == unStuffedData[unStuffedData.length - 2])
						&& (crc[1] == unStuffedData[unStuffedData.length - 1])) {

					// Send ACK to Sensor
					sendFpACK(unStuffedData[0], outSt, inSt);

					ER_COUNT = 0;

					byte functionID = unStuffedData[1];
					// Function 0x71 carries no payload and is always followed by another packet
					hasNextPacket = hasNextPacket(pac_ID) || functionID == ID_ASYNCHRONOUS_MESSAGE;

					if (functionID != ID_ASYNCHRONOUS_MESSAGE) {
						byte[] dData = new byte[unStuffedData.length - 3];
						System.arraycopy(unStuffedData, 1, dData, 0,
								dData.length);
						unStuffedData = null;

						if (pac_ID != FIRST_DATA_PACKET_ID) {

							packet += 1;

							buf.appendBytes(dData);
							
							totalPackets = (totalSize / 1024) + 1;
							currentPacket = packet;
							dData = null;

						} else {
							packet = 1;

							// A first packet here still goes through processPacket with both flags
							// false, which refreshes fpTemplate, totalSize and the quality as a
							// side effect.
							buf.appendBytes(processPacket(dData, false, false));
						}
					}
				} else {
					// A NACKed frame is sent again, so reading goes on. After three NACKs in a
					// row the bad frame is acknowledged instead, the counter starts over and its
					// packet ID decides whether more follow.
					if (ER_COUNT >= 3) {
						// Send ACK to Sensor
						sendFpACK(unStuffedData[0], outSt, inSt);
						ER_COUNT = 0;
						hasNextPacket = hasNextPacket(pac_ID);
					} else {
						// send NACK to Sensor
						sendFpNACK(unStuffedData[0], outSt, inSt);
						ER_COUNT++;
						hasNextPacket = true;
					}

				}

			} while (hasNextPacket);
		} catch (Exception e) {
			// Exceptions are rethrown to verifyMatch, whose catch returns -2.
			throw e;
		}
		return res;
	}

	private int verifyMatch(byte[] searchTemplate, byte[][] templates,
			int referenceTempateNo, OutputStream outSt, InputStream inSt) {

		// searchHeader and templateHeader are six fixed bytes placed in front of the search
		// template and of each reference; they differ only at indices 3 and 4.
		byte[] searchHeader = new byte[] { 0x40, 0x02, 0x00, 0x00, 0x00, 0x6E };
		byte[] templateHeader = new byte[] { 0x40, 0x02, 0x00, (byte) 0xFF,
				0x01, 0x6E };
		byte[] verifyMatchCommand = null;
		


		int i = 0, j = 0, k = 0;
		int offset = 0, pos = 0, t = 0, length = 0, packetLength = 0, remainPackets = 0, noofPackets = 0, result = 0;
		byte[] verifyMatchTempBuff = null;
		byte[] resbuf = null;
		try {
			// The drain runs first, and again before every chunk sent below.
			vFlushJunkData();
			// VERIFY_MATCH command structure

			
			int cSize = searchTemplate.length;
			
			if (searchTemplate == null)
				return -2;

			// Only 1 to 19 references are allowed; 0 or 20 and above return -2 before anything is
			// sent.
			if ((referenceTempateNo <= 0) || (referenceTempateNo >= 20))
				return -2;

			verifyMatchTempBuff = new byte[13500];

			// For multiple templates
			verifyMatchCommand = new byte[(referenceTempateNo + 1) * 650];
			if (verifyMatchCommand == null)
				return -2;

			i = 0;
			// Command layout: '#', two length bytes filled in at the end, three fixed bytes, then
			// the search block (its size plus 8, searchHeader, its size, template). Then, for each
			// reference: 0x3F, its size plus 8, templateHeader, its size, template. Every size is
			// written low byte first.
			verifyMatchCommand[i++] = '#';
			verifyMatchCommand[i++] = 0x00;
			verifyMatchCommand[i++] = 0x00;
			verifyMatchCommand[i++] = 0x05;
			verifyMatchCommand[i++] = 0x00;
			verifyMatchCommand[i++] = 0x3f;

			// Worked size: a 300-byte search template and one 250-byte reference give j = 316 +
			// 261 = 577, a length field of 574, and a single packet.
			length = cSize + 8;
			byte[] lenBuf = getLen(length, false);
			verifyMatchCommand[i++] = lenBuf[0];
			verifyMatchCommand[i++] = lenBuf[1];
			for (k = 0; k < searchHeader.length; k++)
				verifyMatchCommand[i + k] = searchHeader[k];

			j = i + k;// search_header_len;
			byte[] templateLenBuf = getLen(cSize, false);
			verifyMatchCommand[j++] = templateLenBuf[0];
			verifyMatchCommand[j++] = templateLenBuf[1];
			for (i = 0; i < cSize; i++)
				verifyMatchCommand[j + i] = searchTemplate[i];

			j += i;

			for (t = 0; t < referenceTempateNo; t++) {

				byte[] template = templates[t];

				pos = j;

				verifyMatchCommand[pos++] = 0x3F;

				length = template.length + 8;
				// A reference longer than 592 bytes (size plus 8 over 600) returns -2. The buffer
				// holds (n + 1) * 650 bytes, which is 13000 for 19 references.
				if (length > 600)
					return -2;

				lenBuf = getLen(length, false);
				verifyMatchCommand[pos++] = lenBuf[0];
				verifyMatchCommand[pos++] = lenBuf[1];

				for (i = 0; i < templateHeader.length; i++)
					verifyMatchCommand[pos + i] = templateHeader[i];
				pos += i;

				templateLenBuf = getLen(template.length, false);
				verifyMatchCommand[pos++] = templateLenBuf[0];
				verifyMatchCommand[pos++] = templateLenBuf[1];
				for (i = 0; i < template.length; i++)
					verifyMatchCommand[pos + i] = template[i];
				pos += i;
				j = pos;

			}

			// The length field counts everything after '#' and its own two bytes, and is written
			// low byte first.
			length = j - 3;
			lenBuf = getLen(length, false);
			verifyMatchCommand[1] = lenBuf[0];
			verifyMatchCommand[2] = lenBuf[1];

			packetLength = 0;

			if(help) Log.e("Prowess SDK 1.0FPS", "=============================");
			
			if(help) Log.e("Prowess SDK 1.0FPS", "The real Verify Match Command length : " + j);

			// Commands over 1024 bytes are split into 1024-byte chunks. 2500 bytes give three
			// chunks, the last of 452 bytes; exactly 2048 bytes give two full chunks.
			if (j > 1024) {
				
				if(help) Log.d("Prowess SDK 1.0FPS", "More than One Packet");

				noofPackets = j / 1024;
				remainPackets = j % 1024;

				if (remainPackets != 0)
					noofPackets = noofPackets + 1;
				
				if(help) Log.d("Prowess SDK 1.0FPS", "Total Packets: " + noofPackets + ", : "
						);

				if(help) Log.e("Prowess SDK 1.0FPS", ">>>>>>>=============================");

				for (i = 0; i < noofPackets; i++) {
					verifyMatchTempBuff = null;
					verifyMatchTempBuff = new byte[10500];
					// Each chunk is sent as STX, a position type (0x41 first, 0x01 middle, 0x21
					// last, PACKET_ID when there is only one), then the stuffed RC, chunk and CRC
					// of the chunk, then DLE, ETX.
					if (i == 0) {
						// 1st Packet
						
						if(help) Log.d("Prowess SDK 1.0FPS", "Expecting First Packet n=0 :" + i);
						if(help) Log.e("Prowess SDK 1.0FPS", "=============================");
						offset = 0;
						System.arraycopy(verifyMatchCommand, offset,
								verifyMatchTempBuff, 3, 1024);
						byte[] trama = new byte[1024];
						System.arraycopy(verifyMatchCommand, offset, trama, 0,
								1024);
						packetLength = 1024;

						byte[] crcBuf = calculateCRC(trama);

						packetLength = 1024 + 3;
						byte[] finalPackets = new byte[trama.length + 3];
						finalPackets[0] = RC;
						System.arraycopy(trama, 0, finalPackets, 1,
								trama.length);
						finalPackets[finalPackets.length - 2] = crcBuf[0];
						finalPackets[finalPackets.length - 1] = crcBuf[1];

						finalPackets = stuffing(finalPackets);

						byte[] command = new byte[finalPackets.length + 4];
						System.arraycopy(finalPackets, 0, command, 2,
								finalPackets.length);
						command[0] = STX;
						command[1] = 0x41;
						command[command.length - 2] = DLE;
						command[command.length - 1] = ETX;

						
						if(help) Log.d("Prowess SDK 1.0FPS", "First data packet :\n"
								+ HexString.bufferToHex(command));

						vFlushJunkData();

						// Send first packet
						final String modmsg = "FPS Mode";

						// First and middle chunks are written through send without reading. RC is
						// advanced here directly, and after a 1.5 s pause three bytes are read, of
						// which only byte 1 is checked for ACK; the echoed sequence is not
						// compared.
						send(modmsg, command, (byte) 0, outSt, inSt);
						if(help) Log.i("Prowess SDK 1.0FPS", "Data is Sent.....");
						RC++;
						SystemClock.sleep(1500L);

						byte[] response = receive(3, inSt);

						// Any reply other than ACK aborts with -1.
						if (response[1] != ACK) {
							return -1;
						}

					} else if (i == noofPackets - 1) {
						
						if(help) Log.d("Prowess SDK 1.0FPS", "Expecting Last Packet n=noofPackets "
								+ i);
						
						if(help) Log.e("Prowess SDK 1.0FPS", ">>>>>>>=============================");

						// Last Packet
						byte[] trama = null;
						if (remainPackets == 0) {

							if(help) Log.i("Prowess SDK 1.0FPS", "Current offsets> j: " + j);

							// The last chunk holds j minus the bytes already sent in full chunks.
							int currentPacketSize = j - (noofPackets - 1)
									* 1024;
							if(help) Log.i("Prowess SDK 1.0FPS", "Current offsets>  packetLength: "
									+ currentPacketSize);

							offset = (noofPackets - 1) * 1024;

							System.arraycopy(verifyMatchCommand, offset,
									verifyMatchTempBuff, 3, currentPacketSize);
							trama = new byte[currentPacketSize];
							System.arraycopy(verifyMatchCommand, offset, trama,
									0, currentPacketSize);
							packetLength = currentPacketSize;

						} else {

							if(help) Log.i("Prowess SDK 1.0FPS", "Current offsets> j: " + j);

							int currentPacketSize = j - (noofPackets - 1)
									* 1024;
							if(help) Log.i("Prowess SDK 1.0FPS", "Current offsets>  packetLength: "
									+ currentPacketSize);

							offset = (noofPackets - 1) * 1024;

							System.arraycopy(verifyMatchCommand, offset,
									verifyMatchTempBuff, 3, currentPacketSize);
							trama = new byte[currentPacketSize];
							System.arraycopy(verifyMatchCommand, offset, trama,
									0, currentPacketSize);
							packetLength = currentPacketSize;

						}

						// =====================================================

						byte[] crcBuf = calculateCRC(trama);

						packetLength = packetLength + 3;
						byte[] finalPackets = new byte[trama.length + 3];
						finalPackets[0] = RC;
						System.arraycopy(trama, 0, finalPackets, 1,
								trama.length);
						finalPackets[finalPackets.length - 2] = crcBuf[0];
						finalPackets[finalPackets.length - 1] = crcBuf[1];

						finalPackets = stuffing(finalPackets);

						byte[] command = new byte[finalPackets.length + 4];
						System.arraycopy(finalPackets, 0, command, 2,
								finalPackets.length);
						command[0] = STX;
						command[1] = 0x21;
						command[command.length - 2] = DLE;
						command[command.length - 1] = ETX;

						
						if(help) Log.d("Prowess SDK 1.0FPS", "Last data packet :\n"
								+ HexString.bufferToHex(command));

						vFlushJunkData();

						// Send Last packet
						resbuf = sendFPPackets2(new byte[][] { command },
								RC, outSt, inSt);

						// The last chunk went through sendFPPackets2, which checks the ACK against
						// RC, advances RC, and returns the raw final reply frame; that frame is
						// unstuffed here for parsing.
						resbuf = unStuff(resbuf);

						
						if(help) Log.d("Prowess SDK 1.0FPS", "responseBuffer is :"
								+ HexString.bufferToHex(resbuf));

					} else {

						if(help) Log.d("Prowess SDK 1.0FPS", "Expecting Intermediate Packets n= "
								+ i);
						
						if(help) Log.e("Prowess SDK 1.0FPS", ">>>>>>>=============================");
						// Intermendiate Packets
						offset = i * 1024;
						byte[] trama = new byte[1024];
						System.arraycopy(verifyMatchCommand, offset, trama, 0,
								1024);
						packetLength = 1024;

						// =========================================
						byte[] crcBuf = calculateCRC(trama);

						packetLength = 1024 + 3;
						byte[] finalPackets = new byte[trama.length + 3];
						finalPackets[0] = RC;
						System.arraycopy(trama, 0, finalPackets, 1,
								trama.length);
						finalPackets[finalPackets.length - 2] = crcBuf[0];
						finalPackets[finalPackets.length - 1] = crcBuf[1];

						finalPackets = stuffing(finalPackets);

						byte[] command = new byte[finalPackets.length + 4];
						System.arraycopy(finalPackets, 0, command, 2,
								finalPackets.length);
						command[0] = STX;
						command[1] = 0x01;
						command[command.length - 2] = DLE;
						command[command.length - 1] = ETX;

						
						if(help) Log.d("Prowess SDK 1.0FPS", "Intermidiate data packet :\n"
								+ HexString.bufferToHex(command));
						vFlushJunkData();

						// Send intermidiate packet

						final String modmsg = "FPS Mode";

						send(modmsg, command, (byte) 0, outSt, inSt);

						RC++;

						SystemClock.sleep(1500L);

						byte[] response = receive(3, inSt);

						if (response[1] != ACK) {
							return -1;
						}

					}

				}

			} // End If
			else // When data is not more than 1024
			{

				if(help) Log.d("Prowess SDK 1.0FPS", "Only One Packet");
				if(help) Log.e("Prowess SDK 1.0FPS", ">>>>>>>=============================");
				offset = 0;
				// A command of 1024 bytes or fewer goes out as one frame typed PACKET_ID.
				packetLength = j;
				System.arraycopy(verifyMatchCommand, offset,
						verifyMatchTempBuff, 3, packetLength);
				byte[] trama = new byte[packetLength];
				System.arraycopy(verifyMatchCommand, offset, trama, 0,
						packetLength);

				byte[] crcBuf = calculateCRC(trama);

				packetLength = packetLength + 3;
				byte[] finalPackets = new byte[trama.length + 3];
				finalPackets[0] = RC;
				System.arraycopy(trama, 0, finalPackets, 1, trama.length);
				finalPackets[finalPackets.length - 2] = crcBuf[0];
				finalPackets[finalPackets.length - 1] = crcBuf[1];

				finalPackets = stuffing(finalPackets);

				byte[] command = new byte[finalPackets.length + 4];
				System.arraycopy(finalPackets, 0, command, 2,
						finalPackets.length);
				command[0] = STX;
				command[1] = PACKET_ID;
				command[command.length - 2] = DLE;
				command[command.length - 1] = ETX;

				
				if(help) Log.d("Prowess SDK 1.0FPS", "First data packet :\n"
						+ HexString.bufferToHex(command));

				vFlushJunkData();

				// Send first packet

				resbuf = sendFPPackets2(new byte[][] { command }, RC,
						outSt, inSt);

				resbuf = unStuff(resbuf);

				
				if(help) Log.d("Prowess SDK 1.0FPS", "responseBuffer is :" + HexString.bufferToHex(resbuf));

			}

			// The status byte is read at index 5 when index 2 is 0x1B, and at index 4 otherwise. A
			// 0x05 there ends parsing: 0xFA at index 6 or 7 gives -4, and anything else gives 0.
			if (((resbuf[2] == 0x1B) && (resbuf[5] == 0x05))
					|| ((resbuf[2] != 0x1B) && (resbuf[4] == 0x05))) {
				if ((resbuf[6] == (byte) 0xFA) || (resbuf[7] == (byte) 0xFA)) {

					result = -4;

					if(help) Log.e("Prowess SDK 1.0FPS", "Resbuff FA Timeout happened Verify Match : "
							+ result);

					return result;
				}
				return result;
			}

			// A reply with 0x23 at index 3 is read as a match result. If index 4 is 0x03, index 7
			// is 1 and index 8 is not 0xFF, the result is index 8 plus 1, so 0 becomes 1 and 2
			// becomes 3. Every other case gives 0.
			if (resbuf[3] == 0x23) {
				if (resbuf[4] == 0x03) {

					if ((resbuf[7] == (byte) 0x01) && (resbuf[8] != (byte) 0xFF)) {
						result = resbuf[8] + 1;
						if(help) Log.d("Prowess SDK 1.0FPS", "Resbuff Verify Match : " + result
								+ ", resbuf: " + resbuf[8]);
					} else {
						result = 0;
						if(help) Log.d("Prowess SDK 1.0FPS", "In else Verify DID NOT Match : "
								+ result);
					}
				}
				if(help) Log.e("Prowess SDK 1.0FPS", "Result of Verify Match : " + result);
				return result;
			}

		} catch (Exception e) {
			if (help) {
				Log.d("Prowess SDK 1.0FPS", ">>> Exception in Verify Match : " + e);
				e.printStackTrace();
			}
		}
		// Replies that match neither pattern, and any exception, give -2.
		return -2;
	}

	/**
	 * Stuffs a given byte
	 * 
	 * @param data
	 *            Input data
	 * @return Stuffed byte array
	 */
	private static byte[] stuffing(final byte data) {
		// Wraps a single byte so that sequence bytes in ACK and NACK frames are escaped like any
		// other data.
		byte[] dataArr = { data };
		return stuffing(dataArr);
	}

	/**
	 * Stuffs a given byte array
	 * 
	 * @param data
	 *            Input data
	 * @return Stuffed byte array
	 */
	private static byte[] stuffing(final byte[] data) {

		// Byte stuffed data array is longer than actual data
		byte[] stuData = new byte[getStuffedDataLen(data)];

		// Worked example: 05 11 1B 13 becomes 05 1B 12 1B 1B 1B 14, seven bytes, which matches
		// getStuffedDataLen's 4 + 3.
		int len = 0;
		try {
			for (int i = 0; i < data.length; i++) {

				switch (data[i]) {
				case 0x11: // XON:
					stuData[len++] = 0x1B; // ESC
					stuData[len++] = 0x12; // 'ESC + 0x12' for 'XON'
					break;
				case 0x13: // XOFF:
					stuData[len++] = 0x1B; // ESC
					stuData[len++] = 0x14; // 'ESC + 0x14' for 'XOFF'
					break;
				case 0x1B: // ESC:
					stuData[len++] = 0x1B; // ESC
					stuData[len++] = 0x1B; // ESC + ESC for single 'ESC'
					break;
				default:
					stuData[len++] = data[i];
					break;
				}
			}
		} catch (final Exception e) {
		}

		// getStuffedDataLen sizes the array exactly, so every write fits.
		return stuData;
	}

	/**
	 * Unstuffs the given byte array
	 * 
	 * @param data
	 *            Input data
	 * @return Unstuffed byte array
	 */
	private static byte[] unStuff(final byte[] data) {

		// Reverses stuffing: 1B 12 gives 11, 1B 14 gives 13, and 1B 1B gives 1B. An escape
		// followed by any other byte is dropped together with that byte.
		final ByteBuffer unStuffedData = new ByteBuffer();
		try {
			for (int i = 0; i < data.length; i++) {
				switch (data[i]) {
				case 0x1B:
					// A 0x1B as the last byte reads past the end of the array; the catch logs it
					// and returns the bytes gathered so far.
					switch (data[i + 1]) {
					case 0x12:
						unStuffedData.appendByte((byte) 0x11);
						break;
					case 0x14:
						unStuffedData.appendByte((byte) 0x13);
						break;
					case 0x1B:
						unStuffedData.appendByte((byte) 0x1B);
						break;
					}
					i++;
					break;
				default:
					unStuffedData.appendByte(data[i]);
					break;
				}
			}
		} catch (final Exception e) {
			if(help) Log.d("Prowess SDK 1.0FPS", "Exception while unstuffing: " + e);
		}
		return unStuffedData.getBuffer();
	}

	/**
	 * @param data
	 *            Input byte array
	 * @param pos
	 *            Position in the byte array
	 * @param isMSBLSB
	 *            Whether data is kept as MSB, LSB or not
	 * @return Integer of the data bytes
	 */
	private static int getLen(final byte[] data, final int pos,
			final boolean isMSBLSB) {
		final byte[] dataInt = new byte[2];
		// With isMSBLSB true, data[pos] is the high byte; with false it is the low byte. For
		// example, 2C 01 read low byte first gives 0x012C = 300.
		if (isMSBLSB) {
			dataInt[0] = data[pos];
			dataInt[1] = data[pos + 1];
		} else {
			dataInt[0] = data[pos + 1];
			dataInt[1] = data[pos];
		}
		return Integer.parseInt(HexString.bufferToHex(dataInt), 16);
	}

	/**
	 * @param length
	 *            Integer to be converted to hex array
	 * @param isMSBLSB
	 *            Mode of the bytes (MSB or LSB)
	 * @return Byte array of length 2
	 */
	private static byte[] getLen(final int length, final boolean isMSBLSB) {

		byte[] data = new byte[2];
		// The value's hex text is converted to bytes. A one-byte result becomes the low byte of a
		// pair whose high byte is 0; a longer result is used as it is, high byte first.
		final byte[] temp = HexString.hexToBuffer(Integer.toHexString(length));
		
		if(temp.length == 1){
			data[1] = temp[0];
		}else{
			data = temp;
		}
		
		// With false, the pair is swapped to put the low byte first, so a high-first 01 2C comes
		// back as 2C 01.
		if (isMSBLSB) {
			return data;
		} else {
			final byte x = data[0];
			data[0] = data[1];
			data[1] = x;
			return data;
		}
	}

	private static byte[] calculateCRC(final byte[] data) {

		// Table-driven CRC starting from 00 00. For each byte, CRC[1] combined with the byte picks
		// a table entry; CRC[1] becomes the LOOKUP2 entry combined with the old CRC[0], and CRC[0]
		// becomes the LOOKUP1 entry. The pair is returned in this order and written after the data
		// in the same order. An empty input returns 00 00.
		final byte[] CRC = new byte[2]; // 0,0
		short index = 0;
		for (int i = 0; i < data.length; i++) {
			// The mask keeps the index in 0..255 even though the bytes are signed.
			index = (short) ((CRC[1] ^ data[i]) & 0xFF);
			CRC[1] = (byte) (LOOKUP2[index] ^ CRC[0]);
			CRC[0] = LOOKUP1[index];
		}
		return CRC;
	}	
	
	
	/**
	 * @param data
	 *            Input data
	 * @return Length of the stuffed data
	 */
	private static int getStuffedDataLen(final byte[] data) {
		// Each 0x11, 0x13 or 0x1B adds one byte, so 10 bytes containing two of them need 12.
		int length = data.length;
		for (int i = 0; i < data.length; i++) {
			switch (data[i]) {
			case 0x11: // XON:
			case 0x13: // XOFF:
			case 0x1B: // ESC:
				length = length + 1;
				break;
			default:
				break;
			}
		}
		return length;
	}

	private static boolean hasNextPacket(final byte packetID) {

		// Only the last (0xA1) and single (0xE1) packet IDs end a reply; the first packet ID and
		// any unknown ID mean more frames follow.
		boolean hasNextDataPack = true;
		if ((packetID == LAST_DATA_PACKET_ID) || (packetID == SINGLE_DATA_PACKET_ID))
			hasNextDataPack = false;
		return hasNextDataPack;
	}

	/**
	 * recieve- A private method to recieve a framed response from the device
	 * 
	 * @param 
	 * STX -> Start of Text byte
	 * ETX -> End of Text byte
	 * inSt -> Input Stream
	 * @return byte[] received response data .
	 */
	private byte[] receive(byte STX, byte ETX, InputStream inSt) throws Exception
	{
		// The parameters shadow the class constants, and callers pass STX and ETX. The method
		// blocks until a whole frame arrives and holds the inSt lock throughout, so the drain
		// thread cannot take bytes from the middle of a frame.
		ByteBuffer buffer = new ByteBuffer();
		byte[] res = null;
		byte rd = 0;
		synchronized(inSt)
		{
			int r;
			// Bytes before the first STX are skipped, and end of stream throws IOException.
			do
			{		
				if((r = inSt.read()) < 0)
					throw new IOException("End of stream");
				rd = (byte)r;
			}while(rd != STX);
			
			buffer.appendByte(rd);
			byte prev = 0;
			byte pPrev = 0;

			do
			{
				pPrev = prev;
				prev = rd;
				if((r = inSt.read()) < 0)
					throw new IOException("End of stream");
				rd = (byte) r;
				buffer.appendByte(rd);
				// A DLE, ETX pair ends the frame only when the run of DLE bytes before the ETX is
				// odd, because stuffing doubles every data 0x1B. So 1B 1B 03 is data, while 1B 1B
				// 1B 03 is a data 1B followed by the trailer.
				if(rd == ETX && prev == DLE)
				{
					if(pPrev == DLE)
					{
						// an even run of DLE bytes before the ETX means the ETX is escaped data
						byte[] temp = buffer.getBuffer();
						int DLECNT = 0;
						// Counting starts at the byte before the two DLE bytes already seen, so
						// the run length is DLECNT plus 2, and an odd DLECNT ends the frame. The
						// STX at index 0 stops the count.
						int i = temp.length-4;
						while(temp[i] == DLE)
						{
							DLECNT++;
							i--;
						}

						if(DLECNT%2!=0)
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}while(true);
			
		}
		// The returned frame keeps STX, the packet ID and the DLE, ETX trailer, still stuffed.
		res = buffer.getBuffer();
		if(res.length == 0)
		{
			return null;
		}

		return res;
		
	}
	/**
	 * Send- A private method to send command data and read its response
	 * 
	 * @param 
	 * modmsg -> Command in string format
	 * data -> input command data to send out the device
	 * resLen -> response data length to read
	 * outSt -> Output Stream
	 * inSt -> InputStream
	 * @return byte[] received response data .
	 */
	private byte[] send(String modmsg,byte[] data,byte resLen, OutputStream outSt, InputStream inSt )
	{
		byte rd = 0;
		ByteBuffer buffer = new ByteBuffer();
		byte[] res=null;
		try
		{			
			// Writes, then flushes. With resLen 0, as verifyMatch passes, nothing is read and null
			// is returned, which leaves the ACK for a later receive.
			outSt.write(data);
			outSt.flush();
			if(help)
				Log.e("Prowess SDK 1.0FPS",">>>>>>> Sent Length: " + data.length);
			if(help)
				Log.e("Prowess SDK 1.0FPS", "Sent data : " + HexString.bufferToHex(data));
			if(resLen>0)
			{
				// The byte-typed loop counter limits resLen to 127.
				for(byte i=0;i<resLen;i++)
				{
					rd = (byte)inSt.read();
					buffer.appendByte(rd);
				}
						
				res = buffer.getBuffer();
				 
				if(help)
					Log.d("Prowess SDK 1.0FPS","Response: " + HexString.bufferToHex(res));				
			}
			else
			{
				if(help)
					Log.d("Prowess SDK 1.0FPS","Not reading any Response");
			}
		}

		catch(IOException ioe)
		{
		
			// Write failures are only logged; the ACK read that follows decides the outcome.
			if(help)
				Log.e("Prowess SDK 1.0FPS","...Exc in Sending: " + ioe);
		}catch(NumberFormatException ioe1)
		{
			if(help)
				Log.e("Prowess SDK 1.0FPS","...no excep Exc in Sending: " + ioe1);
		}catch(Exception exp)
		{
			if(help)
				Log.e("Prowess SDK 1.0FPS","...Exception Caught " + exp);
			
		}
		
		return res;
	}


	/**
	 * Receive- A private method to read a given number of bytes from the device
	 * 
	 * @param 
	 * noOfBytes -> number of bytes to read
	 * inSt -> InputStream
	 * @return byte[] received response data
	 */
	private byte[] receive(int noOfBytes, InputStream inSt)
	{
		// Reads exactly noOfBytes under the inSt lock, blocking until they arrive.
		if(inSt == null)
		{
			throw new RuntimeException("Device is not connected...");
		}
		
		ByteBuffer buffer = new ByteBuffer();	   // byte buffer for storing input data
		byte rd = 0;
		int count=0;                            // keeps count of the total number of bytes
		byte[] temp = null;
        synchronized(inSt)
        {
			while(count<noOfBytes)
			{
				try
				{
					// A -1 from read() at end of stream is stored as 0xFF and counted like data.
					rd = (byte) inSt.read();        // read from the input stream
					buffer.appendByte(rd);          // append the received byte to the buffer
					count++;
				}
				catch(Exception e)				
				{
					if(help)
					Log.d("Prowess SDK 1.0FPS", "Exception is "+e);
					// A read exception is rethrown unchecked, and verifyMatch's catch turns it
					// into -2.
					throw new RuntimeException(e);
				}
			}
        }
		temp = buffer.getBuffer();

		if(temp.length == 0)
		{
			return null;
		}
		   if(help)
			  Log.d("Prowess SDK 1.0FPS","Response: " + HexString.bufferToHex(temp));

			return temp;
	}
	/**
	 * ReceiveACKrNACK- A private method used to receive Ack and Nak
	 * 
	 * @param 
	 * inSt -> InputStream
	 * @return byte[] received response data
	 */
	private byte[] receiveACKrNACK(InputStream inSt)throws Exception
	{
		byte[] res = null;
		
		try
		{
			ByteBuffer buffer = new ByteBuffer();
			int count=0;
			byte rd = 0;
			
			if(help)
				Log.d("Prowess SDK 1.0FPS", "inside in ACKrNAK: ");
			
			// No STX search is done: the next three bytes are taken as they come, so input left
			// over from an earlier exchange would be read here.
			while(true)
			{
				synchronized(inSt)
				{
					rd = (byte) inSt.read();       // read the input stream
					buffer.appendByte(rd);         // append the received byte to the buffer in the variable rd
					count++;

					if(count==3)                  // if the byte received is 3 i.e 3rd byte of the input stream received then,
					{                             // -break out of the while loop     
		
						// An escaped sequence byte arrives as 1B plus a second byte, so one more
						// byte is read to keep the pair whole.
						if(rd == (byte)0x1B)
						{
							buffer.appendByte((byte) inSt.read());
						}
						break;
					}
				}
			}
			
			res = buffer.getBuffer();
			
			if(help)
				Log.d("Prowess SDK 1.0FPS", "ACKrNAK: " + HexString.bufferToHex(res));
			
			if(res.length == 0)
			{
				return null;
			}
			
			return res;
			
		}catch(Exception e)
		{
			if(help)
				Log.d("Prowess SDK 1.0FPS", "Exc in ACKrNAK: " + e);
		}
		
		// After an exception, res is still null, so null is returned.
		return res;
	}
	
	/**
	 * Wait- A private routine used for pausing when called.
	 *
	 * @param 
	 * millis -> delay time in milliseconds
	 */
	
	private void Wait(int millis)
	{
		// SystemClock.sleep does not throw when the thread is interrupted, so interrupts never
		// reach this catch.
		try{
			SystemClock.sleep(millis);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			returnCode = -1;
		}
	}

}
