package com.telrino.sdk;

import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class FPS {
	
	
  //	Fingerprint Status
  	
  private int returnCode = 0;
	/**
	 * This is copied from Setup.help once, when the class initialises. Later changes to Setup.help
	 * are not seen here.
	 */
	private static volatile boolean help 					= Setup.help;
	private static byte[] fpTemplate 					= null;
	private byte[] resp1										= null;//this will hold the response template data captured
	private ByteBuffer buffer 							= null;
	private OutputStream outSt;
	private InputStream inSt;
	private static byte[] READ_SERIAL_NO;
	private static byte[] ENROLL_INIT_ASYNC;
	private static byte[] ENROLL_PK_MAT_INIT_ASYNC;
	private static byte[] ENROLL_IMG_TEMPL_NEW;
	private static final byte ACK 	= (byte) 0xE2;
	private static final byte NACK 	= (byte) 0xE4;
	private static boolean isCompresses;

	
	Setup gSetup;
	private enum TemplateModes{INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode, Wsq_Mode};
	/**
	 * The mode starts INVALID, so bGetMinutiaeData returns null with -1 until a mode is set. A
	 * failed capture resets it.
	 */
	private TemplateModes CurrentTempMode 		= TemplateModes.INVALID_MODE; //indicates the current fp template mode
	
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
		
	
		
		// Checks run in this order. Full mode gives -51. Streams are rebuilt only when both change
		// flags are set. The verification must give -5, and the device must switch to mode 2 with
		// reply 10, or -52 is returned.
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
				returnCode = -52;
				return null;
			}
		}
		
		template = null;
		if(help){Log.e("Prowess SDK 1.0"+"FPS","> Lcl Mode of API : "+CurrentTempMode.toString());}
		
		// The image modes return the static fpTemplate, which all instances share, rather than
		// parsing resp1.
		if(CurrentTempMode == TemplateModes.Uncompressed_Mode){
			if(help){Log.d("Prowess SDK 1.0"+"FPS","UN COMPRESSED");}

			

			if(fpTemplate != null && fpTemplate.length != 0){
				returnCode = -5;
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
				returnCode = -5;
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
				returnCode = -5;
				return fpTemplate;
				
			}
			else{
				returnCode = -1;
				return null;
			}

		}
		

		else if(CurrentTempMode == TemplateModes.Template_Mode){
			if(help){Log.d("Prowess SDK 1.0"+"FPS","TEMPLATE");}
			
			
			// The first 12 bytes of the stored response are dropped. A 500-byte resp1 yields 488
			// bytes. resp1 must be set and hold at least 12 bytes.
			len = resp1.length;
			template = new byte[len - 12];
			System.arraycopy(resp1, 12, template, 0, len-12);
			returnCode = -5;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Inside Get minutiae data() value = "+HexString.bufferToHex(template));}
			return template;
		
		}
		else{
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
				returnCode = -52;
				return null;
			}
		}
		
		bOutData = null;
		try{
			bOutData = buffer.getBuffer();
			// Only the first 7 bytes are logged, and only for data longer than 10 bytes.
			if(help)
				if(bOutData != null && bOutData.length >10){
					Log.d("Prowess SDK 1.0"+"FPS","Image Data Length = "+bOutData.length);
					Log.d("Prowess SDK 1.0"+"FPS","Obtained Image Data is <"+HexString.bufferToHex(bOutData, 0, 7)+">");
				}
			returnCode = -5;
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
		
		int referenceTempateNo = templates.length;
		byte[][] finalTemplates = new byte[referenceTempateNo][];

		
		for(int i=0; i<referenceTempateNo; i++){
			finalTemplates[i] = formatTemplate(templates[i]);
		}
		
		

		byte[] searchTemplate = CaptureFP1(outSt, inSt, 0);
		
		if(searchTemplate == null){
			if (help) Log.e("Prowess SDK 1.0"+"FPS","Comparision Template Capture Failed");
			
			// This passes on the code CaptureFP1 set, such as -50, -51 or -52.
			return returnCode;
		}

		byte[] finalSearchTemplate = formatTemplate(searchTemplate);
		int ret = verifyMatch(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);
		// Result mapping: a positive match position is returned with -5. No match returns -7. A
		// timeout (-4) returns -2. A result of -1 or -2 returns -1 with code -1 or -8. Any other
		// negative value returns -1 and leaves returnCode unchanged.
		if(ret > 0) {
			returnCode = -5;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Success ");}
			return ret;
		} else if(ret == 0){
			returnCode = -7;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Failed ");}
			return -7;
		} else if(ret == -1){
			returnCode = -1;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Invalid Response for Verify Match Operation ");}
			ret = -1;
		}else if(ret == -4) {
			returnCode = -2;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Operation timeout.....!");}
			ret = -1;
			return -2;
		} else if (ret == -2) {
			returnCode = -8;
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
		
		int referenceTempateNo = templates.length;
		byte[][] finalTemplates = new byte[referenceTempateNo][];

		
		for(int i=0; i<referenceTempateNo; i++){
			// References are formatted with formatTemplate1, while the captured search template
			// below uses formatTemplate.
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
			returnCode = -5;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Success ");}
			return ret;
		} else if(ret == 0){
			returnCode = -7;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Failed ");}
			return -7;
		} else if(ret == -1){
			returnCode = -1;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Invalid Response for Verify Match Operation ");}
			ret = -1;
		} else if(ret == -4) {
			returnCode = -2;
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify Match Operation timeout.....!");}
			ret = -1;
			return -2;
		} else if (ret == -2) {
			returnCode = -8;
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
		
		// Only options 0 and 1 are accepted. Option 0 asks getFPTemplate for 0 and option 1 for 3.
		// Any other value returns null with -13.
		if(option == 0 || option == 1){
			flag = 1;
		}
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
				
				// 0xFA at index 3 marks a failed capture. The response is still returned with
				// returnCode -13, so callers must check the code, not only null.
				String resp6 = HexString.bufferToHex(resp4, 3, 1);	//0xFA at resp[3] is taken as an error response
				
				if (resp6.equalsIgnoreCase("FA")) {
					if (help) Log.d("Prowess SDK 1.0"+"FPS", "Enroll FPS Failed ");
					returnCode = -13;
					return resp4;

				} else {
					if (help) Log.d("Prowess SDK 1.0"+"FPS", "Enroll FPS Success ");

					return resp4;
				}
			} catch (Exception e) {

				if (help) Log.d("Prowess SDK 1.0"+"FPS", "Exception in Capture " + e);

				returnCode = -1;
				// If getFPTemplate throws, this is still the empty array from initialisation, not
				// null.
				return resp4;
			}
		}
		if (help) Log.d("Prowess SDK 1.0"+"FPS", "Enroll FPS Failed ");
		returnCode = -13;
		return null;
	}
	
	private byte[] getDevDetCommand(byte RC) {
		byte cmdSerialNo[] = getCommandPacket(FPS.READ_SERIAL_NO, RC);
		return cmdSerialNo;
	}

	private byte[] getTemplateCommand(byte RC, int option) {
		byte[] cmdSetEnroll;
		
		// This changes the shared static command array. The byte stays set for later calls, so
		// every builder using it must set it first.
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
			 FPS.ENROLL_INIT_ASYNC[7] = 0x01;
		else
			 FPS.ENROLL_INIT_ASYNC[7] = 0x03;
		
		cmdSetEnroll = getCommandPacket(FPS.ENROLL_PK_MAT_INIT_ASYNC, RC);
		return cmdSetEnroll;
	}
	private byte[] getEnrollCommand_New(byte RC, TemplateModes tmode, byte bWsqCmpRatio) {
		byte[] cmdSetEnroll;


		
		// Bytes 22 and 23 of the shared static array select the output format. In WSQ mode byte 23
		// carries the compression ratio. Only uncompressed mode clears isCompresses.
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
			if(help){Log.e("Prowess SDK 1.0"+"FPS","Invalid Command request....! "+tmode.toString());}
			return null;
		}
		cmdSetEnroll = getCommandPacket(
				FPS.ENROLL_IMG_TEMPL_NEW, RC);
		return cmdSetEnroll;
	}


	/**
	 * Frame layout is 0x02 0x61, then the stuffed bytes of RC, data and two CRC bytes, then 0x1B
	 * 0x03. The CRC covers data only, not RC. A 10-byte data array gives 13 unstuffed bytes and a
	 * packet of at least 17.
	 */
	private byte[] getCommandPacket(byte[] data, byte rc) {
		byte[] unStuffedData = new byte[3 + data.length];
		byte[] stuffedData;
		byte[] commandPacket;

		unStuffedData[0] = rc;
		System.arraycopy(data, 0, unStuffedData, 1, data.length);

		byte[] CRC = calculateCRC(data);

		unStuffedData[unStuffedData.length - 2] = CRC[0];
		unStuffedData[unStuffedData.length - 1] = CRC[1];

		stuffedData = stuffing(unStuffedData);

		commandPacket = new byte[2 + stuffedData.length + 2];

		commandPacket[0] = 0x02;
		commandPacket[1] = 0x61;

		System.arraycopy(stuffedData, 0, commandPacket, 2, stuffedData.length);

		commandPacket[commandPacket.length - 2] = 0x1B;
		commandPacket[commandPacket.length - 1] = 0x03;

		return commandPacket;
	}

	/**
	 * ACK and NACK frames are STX, a type byte and the stuffed RC, with no CRC and no 0x1B 0x03
	 * trailer.
	 */
	private byte[] getACKCommand(byte RC) throws Exception {
		byte[] stufedRC = stuffing(RC);
		byte[] ACK = new byte[2 + stufedRC.length];
		ACK[0] = 0x02;//STX
		ACK[1] = 0x62;//type
		System.arraycopy(stufedRC, 0, ACK, 2, stufedRC.length);
		return ACK;

	}
	
	private byte[] getNACK(byte RC) throws Exception {
		byte[] stufedRC = stuffing(RC);
		byte[] NACK = new byte[2 + stufedRC.length];
		NACK[0] = 0x02;//STX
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
		
		
		HEDR2   		  = new byte[8];
		HEDR2[2]  								= 0x05;
		HEDR2[5]		  					= 0x3F;
		byte[] ISOTemp   					= new byte[6];
		ISOTemp[0]    						= 0x40;
		ISOTemp[1]    						= 0x02;
		ISOTemp[3]    						= (byte) 0xFF;
		ISOTemp[4]     						= 0x01;
		ISOTemp[5]    						= 0x6E;
	
		
		
		// Each template is sent as a 6-byte ISOTemp prefix, a 2-byte length and the template
		// bytes. totalsize adds 8 per template.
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
			templatesize2 = getLen(data[i].length, false);
			
			if(help){Log.d("Prowess SDK 1.0"+"FPS","templatesize2  is : "+HexString.bufferToHex(templatesize2));}
		}
		HEDR2[0] = fpsConfig.getTimeOut();//timeout Byte
		if(help){Log.d("Prowess SDK 1.0"+"FPS","Verify time out is : "+fpsConfig.getTimeOut());}
		HEDR2[1] = 0x00;

		// templatesize2 is set only inside the loop, so an empty vector leaves it null here.
		HEDR2[6] = templatesize2[0]; // body pack length
		HEDR2[7] = templatesize2[1];
		if(help){Log.d("Prowess SDK 1.0"+"FPS","ISOTemp loop  is : "+HexString.bufferToHex(ISOTemp));}

		// The length field counts HEDR2 plus all template blocks, and is written to findata high
		// index first.
		totlen = getLen((totalsize + 8), true);
		
		if(help){Log.d("Prowess SDK 1.0"+"FPS","totlen  is : "+HexString.bufferToHex(totlen));}
		
		// Sixteen extra bytes: 6 header bytes, the 8-byte HEDR2 and 2 CRC bytes. One 250-byte
		// template gives a 258-byte block, totalsize 258 and a 274-byte findata.
		findata = new byte[totalsize + 6 + 10];
		if(help){Log.d("Prowess SDK 1.0"+"FPS","findata  length is : "+findata.length);}
		findata[0] = 0x02;
		findata[1] = 0x61;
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
			// The CRC starts at index 3, skipping STX, type and RC, as getCommandPacket does. With
			// one 250-byte template, len is 272 and the CRC covers 269 bytes.
			byte[] crcdata = new byte[len - 3];
			System.arraycopy(findata, 3, crcdata, 0, crcdata.length);
			crc = calculateCRC(crcdata);
		} catch (Exception e) {
			if(help){Log.d("Prowess SDK 1.0"+"FPS","Exc : "+e);}
			System.out.println("Exc :" + e);
		}
		findata[len] = crc[0];// CRC byte-1
		findata[len + 1] = crc[1];// CRC byte-2
		// Stuffing covers RC through the CRC (findata[2] up to len+2). The first two bytes are
		// rebuilt as the unstuffed frame start.
		stuffData = new byte[len];
		System.arraycopy(findata, 2, stuffData, 0, stuffData.length);
		stuffedData = stuffing(stuffData);
		formatedData = new byte[stuffedData.length + 4];
		System.arraycopy(stuffedData, 0, formatedData, 2, stuffedData.length);

		formatedData[0] = 0x02;
		formatedData[1] = 0x61;
		formatedData[formatedData.length - 2] = (byte) 0x1B;
		formatedData[formatedData.length - 1] = 0x03;
		return formatedData;
	}


}
