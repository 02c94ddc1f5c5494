package com.telrino.sdk;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SAM {
	private static final String TAG = "Prowess SDK 1.0Sam";
	/**
	 * Read once when the class loads; later changes to Setup.help are not seen here.
	 */
	private static volatile boolean help = Setup.help;

	private byte curPCB_Pri = (byte) 0x00;
	private byte curNAD_Pri = (byte) 0x42;
	
	String name ;
	private Timer timer;
	private TimerTask task;
	private long timeOut = 5000;
	
	private int returnCode = 0;
	private volatile boolean toWaitSamStopRecv = false;
	

	/** operation successful */
    public static final int SUCCESS = 0;
    /** invalid parameter. */
    public static final int PARAM_ERROR = -2;
    /** read operation timed out. */
    public static final int READ_TIME_OUT = -1;
    /** operation failure. */
    public static final int FAILURE = -3;
    /** library not allowed on this device */
    public static final int ILLEGAL_LIBRARY = -50;
    /** operation not available outside full mode */
    public static final int DEMO_VERSION = -51;
    /** SAM peripheral not active */
    public static final int INACTIVE_PERIPHERAL = -52;
    /** device ID not allowed */
    public static final int INVALID_DEVICE_ID = -53;
    /** SAM is inserted but not powered. */
    public static final int INSERTED_BUT_NOT_POWERED = -11;
    /** SAM is inserted and powered. */
    public static final int INSERTED_AND_POWERED = -12;
    
    
	private OutputStream outSt;
	private InputStream inSt;
	
	
	/**
	 * Position i holds the status byte that getResultStat reports as -(2000 + i). For example,
	 * 0xA0 at index 12 becomes -2012, CARD_RESET_ERROR. Index 0 stays zero, and new bytes must go
	 * at the end to keep existing codes.
	 */
	private static final byte[] GBP_ERROR_CODES = new byte[28];
    
    static { 
        GBP_ERROR_CODES[1] = (byte)0x01; 
        GBP_ERROR_CODES[2] = (byte)0x02;
        GBP_ERROR_CODES[3] = (byte)0x03; 
        GBP_ERROR_CODES[4] = (byte)0x04;
        GBP_ERROR_CODES[5] = (byte)0x05;
        GBP_ERROR_CODES[6] = (byte)0x10;
        GBP_ERROR_CODES[7] = (byte)0x12;
        GBP_ERROR_CODES[8] = (byte)0x13;
        GBP_ERROR_CODES[9] = (byte)0x15;
        GBP_ERROR_CODES[10] = (byte)0x1B;
        
        GBP_ERROR_CODES[11] = (byte)0x1D; 
        GBP_ERROR_CODES[12] = (byte)0xA0;
        GBP_ERROR_CODES[13] = (byte)0xA1; 
        GBP_ERROR_CODES[14] = (byte)0xA2;
        GBP_ERROR_CODES[15] = (byte)0xA3;
        GBP_ERROR_CODES[16] = (byte)0xA4;
        GBP_ERROR_CODES[17] = (byte)0xA5;
        GBP_ERROR_CODES[18] = (byte)0xA6;
        GBP_ERROR_CODES[19] = (byte)0xA7;
        GBP_ERROR_CODES[20] = (byte)0xA8;
        
        GBP_ERROR_CODES[21] = (byte)0xB0; 
        GBP_ERROR_CODES[22] = (byte)0xE4;
        GBP_ERROR_CODES[23] = (byte)0xE5; 
        GBP_ERROR_CODES[24] = (byte)0xE7;
        GBP_ERROR_CODES[25] = (byte)0xF7;
        GBP_ERROR_CODES[26] = (byte)0xF8;
        GBP_ERROR_CODES[27] = (byte)0xFB;
        
    }
    
    public static final int UNKNOWN_DRIVER = -2001;
    public static final int IMPOSSIBLE_OP_DRIVER = -2002;
    public static final int INCORRECT_ARGUMENTS = -2003;
    public static final int UNKNOWN_READER_CMD = -2004;
    public static final int RESP_BUFFER_OVERFLOW = -2005;
    public static final int WRONG_RES_UPON_RESET = -2006;
    public static final int MSG_LEN_EXCEEDS = -2007;
    public static final int BYTE_READING_ERR = -2008;
    public static final int CARD_POWERED_DOWN = -2009;
    public static final int CMD_INCORRECT_PARAM = -2010;
    public static final int INCORRECT_TCK_BYTE = -2011;
    public static final int CARD_RESET_ERROR = -2012;
    public static final int PROTOCOL_ERROR = -2013;
    public static final int CARD_MALFUNCTION = -2014;
    public static final int PARITY_ERROR = -2015;
    public static final int CARD_ABORTED = -2016;
    public static final int READER_ABORTED = -2017;
    public static final int RESYNCH_SUCCESS = -2018;
    public static final int PROTOCOL_PARAM_ERR = -2019;
    public static final int ALREADY_CARD_POWERED_DOWN = -2020;
    public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
    public static final int INVALID_PROCEDUREBYTE = -2022;
    public static final int MORE_DATA_SENT_OR_RECV = -2023;
    public static final int CARD_RESP_ERROR = -2024;
    public static final int CARD_REMOVED = -2025;
    public static final int CARD_CONSUMING_MORE_POWER = -2026;
    public static final int NOT_INSERTED = -2027;
    
    private Setup gSetup;
	
	/**
	 * All three arguments are required; any null throws before a field is set.
	 */
	public SAM(Setup gSetUp, OutputStream outSt, InputStream inSt) throws Exception {
		if(gSetUp != null && outSt != null && inSt != null){
			this.inSt = inSt;
			this.outSt = outSt;
			this.gSetup = gSetUp;
		} else {
			throw new Exception("Null Parameters");
		}
	}
	
	private void initializeSamStreams(){
		this.inSt = gSetup.getInpStGlb();
		this.outSt = gSetup.getOutstGlb();
		gSetup.setIOstSamChanged(false);
		
		if(help )  Setup.Log.d(TAG, "IO streams SmartCard re initialized");
	}
	
	private void resetPCBs(){
		curPCB_Pri = (byte) 0x00;
		curNAD_Pri = (byte) 0x42;
	}
	
	private void togglePCB(){
		if(curPCB_Pri == 0){
			 curPCB_Pri = (byte) 0x40; 
			 }
		else{
			curPCB_Pri = (byte) 0x00;
			}
	}
	
	/**
	 * After Setup reports a SAM reset command, the sequence restarts at PCB 0x00 and NAD 0x42,
	 * moved one step to 0x40 when Setup asks for a toggle. Both flags are cleared so this runs
	 * once per reset.
	 */
	private void verifyPcbResetReqd(){
		if(gSetup.isSamResetCmdOccoured()){
			resetPCBs();
			if(help) Setup.Log.d(TAG,"The PCBs are Reset....!");
			if(gSetup.isSamToggleRequired()){
				togglePCB();
				gSetup.setSamToggleRequired(false);
				if(help) Setup.Log.d(TAG,"The PCBs are Toggled....!");
			}
			gSetup.setSamResetCmdOccoured(false);
		}
	}
	
	/**
	 * Every SAM call needs mode 8; a result of 10 from Setup means success and maps to 0, anything
	 * else to -3.
	 */
	private int iResetMode(){
		int i = gSetup.iModeChange(8, outSt, inSt);
		if(i == 10) return 0;
		return FAILURE;
	}
	
	/**
	 * Resets the device on every call before checking the license. For DEVICE_LIST, a verification
	 * result of 10 counts as success.
	 */
	private synchronized int iDoSamVerification(){
		if(!gSetup.isDemoMode()) return ILLEGAL_LIBRARY;
		if(!gSetup.isSAM()) return INACTIVE_PERIPHERAL;

		gSetup.doDeviceReset(this.outSt, this.inSt);
		if(gSetup.getCurrLicense() == Setup.LicnseTypes.DEVICE_LIST){
			if(gSetup.isDeviceVerified())return SUCCESS;
			int res = gSetup.iVerifyDevice(null,this.outSt, this.inSt);
			if(res == 10) return SUCCESS;
			return INVALID_DEVICE_ID;
		}else	if(gSetup.getCurrLicense() == Setup.LicnseTypes.FULL_VERSION){
			return SUCCESS;
		}else	if(gSetup.getCurrLicense() == Setup.LicnseTypes.DEMO_MODE){
			return SUCCESS;
		}
		return ILLEGAL_LIBRARY;
	}
	
	
	/**
	 * bPowerUpCommand -Powering Up the SAM
	 * This function does Powers Up the SAM Card and returns with SAM ATR. The ATR(Answer To Reset) will not be returned if 
	 * there is any error.<br><br>
	 * @param bLevel If this parameter is zero the power up command is sent without a level byte; otherwise it is appended to the command.<br>
	 * @return byte[] : Returns the ATR(Answer To Reset) code from the Card if successfull else returns NULL, can check with ReturnCode.
	 */
	public byte[] bPowerUpCommand(byte bLevel){
		
		// Streams are refreshed before verification because iDoSamVerification already writes to
		// them.
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstSamChanged()) initializeSamStreams();
		
		int tmp = iDoSamVerification();
		if(tmp != 0){
			returnCode = tmp;
			return null;
		}
		
		if(gSetup.iGetCurrentMode() != 8){
			int i = iResetMode();
			if(i != 0) {
				returnCode = INACTIVE_PERIPHERAL;
				return null;
			}
		}
		
		if(inSt == null || outSt == null ) {
			returnCode = FAILURE;
			return null;
		}
		return iPowerUpCommand(outSt, inSt,bLevel);
	}
	

	private byte[] iPowerUpCommand(OutputStream outSt,InputStream inSt,byte level){
		byte[] cmd1 ;
		// Level 0 sends command 0x12 alone; any other level is appended, so 0x05 gives 12 05.
		if(level == 0){
			cmd1 =HexString.hexToBuffer("12");
		}else{
			
			 cmd1 =HexString.hexToBuffer("12"+String.format("%02X", level));
		}
		byte[] res = new byte[300];
		verifyPcbResetReqd();
		byte[] cmd = makeCommandFormatPri(cmd1);
		if(help) Setup.Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(cmd));
		
		// send power up
		startTimer();
		int len = sendrecv(cmd, (byte)0x02, outSt, inSt,res);
		cancelTimer();
		
		
		if(len<=0) {
			if(returnCode == 6) {
				returnCode = READ_TIME_OUT;
				return null;
			}
			returnCode = FAILURE;
			return null;
		}
		
		if(help) Setup.Log.d(TAG, "PowerUp Respose is: "+res.length + "\n" + HexString.bufferToHex(res,0,len));

		// Reply layout: res[3] is the status, data starts at res[4] and the last byte is dropped.
		// With status 0x00 and len 10, bytes res[4..8] are returned and returnCode becomes 5.
		int resErr = getResultStat(res[3]);
		
		if(res[3] == (byte)0x00 && len >= 5) {
			if(help) Setup.Log.d(TAG, "> Power UP 00 Received");
			byte[] bRespData = new byte[len - 5]; 
			System.arraycopy(res, 4,bRespData,0, len - 5);
			returnCode = len - 5;
			return bRespData;
		}else {
			// A five-byte reply with a non-zero status carries no data, so only the mapped error
			// is reported.
			if(res[3] !=(byte)0x00 && len == 5){
				if(help) Setup.Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
				returnCode = resErr;
				return null;
			}
			else{
				// Longer replies with a non-zero status are returned starting at the status byte,
				// and returnCode is their length.
				if(res[3] !=(byte)0x00){
					if(help) Setup.Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
					byte[] bRespData = new byte[len - 4]; 
					System.arraycopy(res, 3,bRespData,0, len - 4);
					returnCode = len - 4;
					return bRespData;
				}
				else {
					returnCode = FAILURE;
					return null;
				}
			}
		}
	}
	
	
	/**
	 * iPowerDown -to Power Down the SAM 
	 * This function does Powers Down the SAM Card.
	 * @return int : returns int value and success code is 0 for successfull execution.
	 */
	public int iPowerDown(){
		
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstSamChanged()) initializeSamStreams();

		if(inSt == null || outSt == null ) return FAILURE;

		int tmp = iDoSamVerification();
		if(tmp != 0){
			return tmp;
		}
		if(!gSetup.isSAM()) return INACTIVE_PERIPHERAL;
		
		if(gSetup.iGetCurrentMode() != 8){
			int i = iResetMode();
			if(i != 0) {
				return INACTIVE_PERIPHERAL;
			}
		}
		
		return iPowerDown(outSt, inSt);
	}
	
	private int iPowerDown(OutputStream outSt,InputStream inSt){
		byte[] cmd1 =HexString.hexToBuffer("11");
		byte[] res = new byte[100];
		
		if(inSt == null || outSt == null ) return FAILURE;
		verifyPcbResetReqd();
		byte[] cmd = makeCommandFormatPri(cmd1);
		
			if(inSt == null || outSt == null ) return FAILURE;
			
			// send power down
			startTimer();
			int len = sendrecv(cmd, (byte)0x02, outSt, inSt,res);
			cancelTimer();
			
			
			if(len<=0) {
				if(returnCode == 6) return READ_TIME_OUT;
				return FAILURE;
			}
			
			if(help) Setup.Log.d(TAG, "Respose is: "+res.length + "\n" + HexString.bufferToHex(res));
			
			if(len > 3 && res[3] == (byte)00){
				return SUCCESS;
			}else if(res[3] != (byte)00){
				int ret = getResultStat(res[3]);
				return ret;
			}else {
				return FAILURE;
			}
		}
	
	
	/**
	 * iGetCardStatus - For Checking the SAM is inserted and powered up or not 
	 * This function does Checks weather SAM is inserted and powered up or not .
	 * @return int : it returns one of the following return codes,<br><br>
	 * 1.SAM.INSERTED_BUT_NOT_POWERED => SAM is inserted but not powered.<br>
	 * 2.SAM.INSERTED_AND_POWERED => SAM is inserted and powered.<br>check return code for failures.
	 */
	public int iGetCardStatus(){
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstSamChanged()) initializeSamStreams();
		
		int tmp = iDoSamVerification();
		if(tmp != 0){
			return tmp;
		}
		if(!gSetup.isSAM()) return INACTIVE_PERIPHERAL;
		
		if(gSetup.iGetCurrentMode() != 8){
			int i = iResetMode();
			if(i != 0) {
				return INACTIVE_PERIPHERAL;
			}
		}
		
		if(inSt == null || outSt == null ) return FAILURE;
		
		return iGetCardStatus(outSt, inSt);
		
	}
	
	private int iGetCardStatus(OutputStream outSt,InputStream inSt){
	
		byte[] cmd1 =HexString.hexToBuffer("17");
		byte[] res = new byte[100];
		
			if(inSt == null || outSt == null ) return PARAM_ERROR;
			verifyPcbResetReqd();
			 byte[] cmd = makeCommandFormatPri(cmd1);
			// send card status request
				startTimer();
				int len = sendrecv(cmd, (byte)0x05, outSt, inSt,res);
				cancelTimer();
				
				if(len<=0) {
					if(returnCode == 6) return READ_TIME_OUT;
					return FAILURE;
				}
			
			if(help) Setup.Log.d(TAG, "Respose is: "+res.length + "\n" + HexString.bufferToHex(res));
			
			// res[4] holds the card state: 0, 4, 6 or 7 map to the status constants, 0xF8 to
			// CARD_CONSUMING_MORE_POWER, and 0xA2 or any other value to CARD_MALFUNCTION.
			if(len > 4) {
				
			if(res[4] == (byte)0) return NOT_INSERTED;
			if(res[4] == (byte)4) return INSERTED_BUT_NOT_POWERED;
			if(res[4] == (byte)6 || res[4] == (byte)7) return INSERTED_AND_POWERED;
			if(res[4] == (byte)0xA2) return CARD_MALFUNCTION;
			if(res[4] == (byte)0xF8) return CARD_CONSUMING_MORE_POWER;
			return CARD_MALFUNCTION;
			
			}
			
			return FAILURE;
		}
	
	/**
	 * bSendReceiveApduCmd :For Sending Commands  and for Receiving Response from the SAM
	 * This function does Sends Commands to the SAM and Receives responses from the SAM.
	 *  <br><br>
	 * @param stApduCommand: takes String Hex decimal number(the length of parameter must be even) as parameter and that is the Command to send to the SAM.
	 * @return byte[] : returns a byte Array if the execution is successfull.
	 */
	public byte[] bSendReceiveApduCmd(String stApduCommand){
		
		// Refused outside full mode before any stream is touched.
		if(!gSetup.isFullMode()){
			returnCode = DEMO_VERSION;
			return null;
		}
		
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstSamChanged()) initializeSamStreams();
		
		int tmp = iDoSamVerification();
		if(tmp != 0){
			returnCode = tmp;
			return null;
		}
		
		if(gSetup.iGetCurrentMode() != 8){
			int i = iResetMode();
			if(i != 0) {
				returnCode = INACTIVE_PERIPHERAL;
				return null;
			}
		}
		
		if(inSt == null || outSt == null ) {
			returnCode = FAILURE;
			return null;
		}
		
		byte[] bApdu = new byte[0];
		
		// The hex string must decode; a NumberFormatException becomes PARAM_ERROR with nothing
		// sent.
		try {
			bApdu = HexString.hexToBuffer(stApduCommand);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			returnCode = PARAM_ERROR;
			return null;
		}
		
		return bSendReceiveApduCmd(outSt, inSt,bApdu);
	}
	
	private byte[] bSendReceiveApduCmd(OutputStream outSt,InputStream inSt,byte[] bApduCommand){
		
		
		String stApduCommand = HexString.bufferToHex(bApduCommand);
		
		byte[] cmd1 = HexString.hexToBuffer("15"+stApduCommand);
		
		byte[] cmd =new byte[0];
		
		byte[] res = new byte[300];
		
		int len = 0;
		verifyPcbResetReqd();
		cmd = makeCommandFormatPri(cmd1);
		SystemClock.sleep(100);
		
		
	
		try {
				startTimer();
				len = sendrecv(cmd, (byte)0x05, outSt, inSt,res);
				cancelTimer();
		
		} catch (Exception e) {
			if(returnCode == 6) {
				returnCode = READ_TIME_OUT;
				return null;
			}
		}
		// Any empty reply, timed out or not, is reported as READ_TIME_OUT.
		if(len <=0) {
			returnCode = READ_TIME_OUT;
			return null;
		}
		
		
		if(help) Setup.Log.d(TAG, "Respose is: "+res.length + ", " + HexString.bufferToHex(res,0,len));

		int resErr = getResultStat(res[3]);
		
		if(res[3] == (byte)0x00 && len >= 5) {
			if(help) Setup.Log.d(TAG, "> APDU 00 Received");
			byte[] bRespData = new byte[len - 5]; 
			System.arraycopy(res, 4,bRespData,0, len - 5);
			
			returnCode = len - 5;
			return bRespData;
		}else {
			if(res[3] !=(byte)0x00 && len == 5){
				if(help) Setup.Log.d(TAG, "> APDU 00 NOT Received Only one byte Recd");
				returnCode = resErr;
				return null;
			}
			else{
				if(res[3] !=(byte)0x00){
					if(help) Setup.Log.d(TAG, "> APDU 00 NOT Received More than one byte Recd");
					byte[] bRespData = new byte[len - 4]; 
					System.arraycopy(res, 3,bRespData,0, len - 4);
					returnCode = len - 4;
					return bRespData;
				}
				else {
					returnCode = FAILURE;
					return null;
				}
			}
		}
	}
	
	/**
	 * Reads a return code for the previous API. <br>
	 * they are mainly divided into two category General error codes and GBP error codes <br>
	 * GeneralErrorCodes :<br>
	 * INVALID_DEVICE_ID									-53<br>
	 * DEMO_VERSION											-51<br>
	 * ILLEGAL_LIBRARY										-50<br>
	 * INACTIVE_PERIPHERAL									-52	<br><br>
	 * GBPErrorCodes :<br>
	 * UNKNOWN_DRIVER										-2001<br>
	 * IMPOSSIBLE_OP_DRIVER									-2002<br>
	 * INCORRECT_ARGUMENTS									-2003<br>
	 * UNKNOWN_READER_CMD									-2004<br>
	 * RESP_BUFFER_OVERFLOW									-2005<br>
	 * WRONG_RES_UPON_RESET									-2006<br>
	 * MSG_LEN_EXCEEDS										-2007<br>
	 * BYTE_READING_ERR 									-2008<br>
	 * CARD_POWERED_DOWN									-2009<br>
	 * CMD_INCORRECT_PARAM 									-2010<br>
	 * INCORRECT_TCK_BYTE									-2011<br>
	 * CARD_RESET_ERROR 									-2012<br>
	 * PROTOCOL_ERROR										-2013<br>
	 * CARD_MALFUNCTION										-2014<br>
	 * PARITY_ERROR 										-2015<br>
	 * CARD_ABORTED 										-2016<br>
	 * READER_ABORTED 										-2017<br>
	 * RESYNCH_SUCCESS	 									-2018<br>
	 * PROTOCOL_PARAM_ERR									-2019<br>
	 * ALREADY_CARD_POWERED_DOWN							-2020<br>
	 * PCLINK_CMD_NOT_SUPPORTED								-2021<br>
	 * INVALID_PROCEDUREBYTE								-2022<br>
	 * MORE_DATA_SENT_OR_RECV 								-2023<br>
	 * CARD_RESP_ERROR 										-2024<br>
	 * CARD_REMOVED 										-2025<br>
	 * CARD_CONSUMING_MORE_POWER 							-2026<br>
	 * NOT_INSERTED 										-2027<br>	
	 * <br>
	 * @return integer value of the error code 
	 */
	public int iGetReturnCode(){
		// After a successful data call this holds the number of bytes returned, not SUCCESS.
		return returnCode;
	}

	/**
	 * Returns -(2000 + index) of the first match, or FAILURE when the byte is not listed. A zero
	 * byte matches index 0 and gives -2000, which has no constant, so callers test for 0x00 before
	 * using the result.
	 */
	private int getResultStat(byte res){
		
		for (int i =0; i<GBP_ERROR_CODES.length;i++){
			if(GBP_ERROR_CODES[i] == res){
				return ((2000+i) *-1);
			}
		}
		return FAILURE;
	}
	
	/**
	 * Sends one frame and reads once; only the sign of resLen matters. Returns the byte count,
	 * READ_TIME_OUT when the timeout task fires first, -2 on an exception after a timeout, and 0
	 * on other failures.
	 */
	private int sendrecv(byte[] data,byte resLen,OutputStream outSt,InputStream inSt,byte[] resp){
		
		int len= 0;

		toWaitSamStopRecv = false;
		// Cleared here so a 6 left from an earlier call is not taken as this call's timeout.
		returnCode = 0;
		if(inSt == null || outSt == null) return 0;
		 
		try {
			// Stale bytes are drained first so the single read below does not pick up an earlier
			// reply. With the 300 ms flush window, the 300 ms pause after it and the 50, 100 and
			// 400 ms sleeps here, every exchange takes at least about 1.15 s.
			vFlushJunkData();
			
			outSt.flush();
			SystemClock.sleep(50);
			
			outSt.write(data);
			
			SystemClock.sleep(100);
			
			
			Setup.Log.e(TAG, "Sent Data  : "+HexString.bufferToHex(data));

			synchronized (inSt) {
				 
				// Busy-waits until input arrives or the task from startTimer sets
				// toWaitSamStopRecv.
				do{
					if(toWaitSamStopRecv){
						Setup.Log.e(TAG, ">>>Timeout Occourred");
						// 6 is the marker callers test to tell a timeout from other failures.
						returnCode = 6;
						return READ_TIME_OUT;
					}
					
				}while(inSt.available() <= 0);
			
				
	 			// The 400 ms pause lets the rest of the reply arrive, since one read takes only
	 			// what is buffered.
	 			if (resLen > 0){
					SystemClock.sleep(400);
					len = inSt.read(resp);
				}
				if(len > 0){
					Setup.Log.e(TAG, "Response is: "+resp.length+ ", " +
							HexString.bufferToHex(resp,0,len));
				}
			}
			
			return len;
			
			} catch (Exception e) {
				if(help) Setup.Log.d(TAG, "Send Exception generated");
				if(returnCode == 6) return -2;
				return 0;
			}
	
	}
	
	private long junktimeOut = 300;
	private Timer junktimer ;
	private TimerTask junktask;
	
	private volatile boolean toWaitForJunkAvailability= false;
	
	private AvailabilityJunkThread checkJunkDataIsAvailabe;
	
	/**
	 * Reads and discards whatever is buffered on inSt until toWaitForJunkAvailability is set.
	 * SystemClock.sleep does not throw on interrupt, so the flag, not interrupt(), normally ends
	 * the loop.
	 */
	private class AvailabilityJunkThread extends Thread{
		@Override
		public void run() {
			int avi = 0;
			try {
				while (true) {
					avi =0;
					do{
						synchronized (inSt) {
							avi =  inSt.available();
						}
						SystemClock.sleep(50);
					}while(avi == 0 && !toWaitForJunkAvailability);
					SystemClock.sleep(25);
					if(toWaitForJunkAvailability)
						break;
					int readnow = 0;
					if(avi>0 && !toWaitForJunkAvailability){
						byte[] junkData = new byte[avi];
						readnow = inSt.read(junkData);
					}
					SystemClock.sleep(50);	
				}
			} catch (Exception e) {
				Setup.Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				toWaitForJunkAvailability = true;
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * Fires junktimeOut (300 ms) after the drain thread starts and closes the flush window.
	 */
	private TimerTask timeOutJunkTask(){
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
			returnCode = FAILURE;
		}
	}
	
	private void cancelJunkTimer() {
		try {
			// The junk timer task may already have ended the drain thread and nulled the field.
			if(checkJunkDataIsAvailabe != null) checkJunkDataIsAvailabe.interrupt();
			checkJunkDataIsAvailabe = null;
			junktimer.cancel();
			junktask = null;
			junktimer = null;
			checkJunkDataIsAvailabe  =null;
			toWaitForJunkAvailability = true ;
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}
	
	/**
	 * Blocks until the junk timer or the drain thread sets the flag, then waits 300 ms more.
	 */
	private void vFlushJunkData() {
		try {
			if (help)
				Setup.Log.i(TAG, "FlushJunkData");
			toWaitForJunkAvailability = false;
			startJunkTimer();
		 
			do {
				SystemClock.sleep(50);
			} while (!toWaitForJunkAvailability);

			cancelJunkTimer();

			cancelJunkTimer();
			SystemClock.sleep(300);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Builds a frame of NAD, PCB, length byte, command bytes and an XOR checksum over all earlier
	 * bytes. For command {0x12} with NAD 0x42 and PCB 0x00 the frame is 42 00 01 12 51, since
	 * 0x42^0x00^0x01^0x12 = 0x51. Each call flips the PCB between 0x00 and 0x40, so a frame built
	 * but never sent leaves the sequence one step ahead.
	 */
	private byte[] makeCommandFormatPri(byte[] command){
		
		int len = command.length;
		// A 256-byte command is cut to 255 so the length fits in one byte; its last byte is not
		// sent.
		if(len == 256)len = len -1;
		int size = len & 0xFF;
		if(help) Setup.Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : "+(size )+", ipLen: "+command.length +", crLen: "+len);
		byte[] bGbpProtocolData = new byte[size + 4];
		bGbpProtocolData[0] = curNAD_Pri;
		bGbpProtocolData[1] = curPCB_Pri;
		bGbpProtocolData[2] = HexString.hexToBuffer(Integer.toHexString(len))[0];
		
		for(int i =0;i<size;i++){
			bGbpProtocolData[i+3] = command[i];
		}
		
		bGbpProtocolData = findExOr( bGbpProtocolData,size + 3);
		
		if(curPCB_Pri == 0x00){
			curPCB_Pri = (byte) 0x40;
			}else{
				curPCB_Pri = (byte) 0x00;
			}
		
		int outGngDataLen = size+4;
		
		byte[] temp = new byte[outGngDataLen];
		
		System.arraycopy(bGbpProtocolData, 0, temp, 0, outGngDataLen);
		return temp;
	}
	
	
	/**
	 * XORs protocol[0..length-1] into protocol[length], so the array needs at least length + 1
	 * bytes.
	 */
	private static byte[] findExOr(byte[] protocol, int length){
		byte  exOr = (byte)0x00;
		for(int i=0;i<length;i++){
			exOr ^= protocol[i];
		}
		protocol[length] = exOr;
		return protocol;
	}
	
	private TimerTask timeOutTask(){
		TimerTask timer = new TimerTask() {
			
			@Override
			public void run() {
				if(help) Setup.Log.d(TAG, "Timeout Happened..........!");
				toWaitSamStopRecv = true;
				returnCode = READ_TIME_OUT;
			}
		};
		return timer;
	}
	
	/**
	 * The task fires after 10 s and sets toWaitSamStopRecv, which ends the wait in sendrecv.
	 */
	private void startTimer() {
		try {
			if(help) Setup.Log.d(TAG, "Start the Timeout Timer");
			timer = new Timer();
			task = timeOutTask();
			timer.schedule(task, 10000);
		} catch (Exception e) {
			returnCode = 10;
		}
	}
	
	private void cancelTimer() {
		try {
			if(help) Setup.Log.d(TAG, "Cancel the Timeout Timer");
			timer.cancel();
			task = null;
			timer = null;
		} catch (Exception e) {
			returnCode = 10;
		}
	}
}
