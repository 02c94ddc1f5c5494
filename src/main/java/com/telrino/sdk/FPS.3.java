package com.telrino.sdk;

import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class FPS
{
	private int returnCode = 0;
	/**
	 * This is taken from Setup.help when the class is initialised and gates all logging in this
	 * class.
	 */
	private  static volatile boolean 	help = Setup.help;
	private ByteBuffer buffer = null;
	private OutputStream outSt;
	private InputStream inSt;
	/**
	 * This command template is static, so all FPS instances share it. Each capture rewrites bytes
	 * 4 (timeout), 6 (threshold) and 7 (finger mode) before sending it.
	 */
	private static byte[] ENROLL_IMG_TEMPL_NEW;
	private static boolean isCompresses;
	Setup gSetup;

	/* Capture mode of the current GetFP request. */
    private enum TemplateModes
    {
        INVALID_MODE 		,        // This is invalid mode
        Template_Mode		,		 // GetFp mode
        Compresed_Mode       , 		 //compresed mode
        Uncompressed_Mode    , 		 // Uncompressed mode
        Wsq_Mode		     ,	     // WSQ Mode
    }
    /**
     * This is cleared at the start of every public capture and on each capture failure path. It is
     * set to the requested mode just before the device call.
     */
    private TemplateModes CurrentTempMode = TemplateModes.INVALID_MODE;


	/**
	 * @return if successful, the length of the minutiae data. If error, negative
	 * integer which is error code is returned here. It returns -3 if parameter error.
	 */
	public int iGetFingerImageCompressed(byte[] bDatabuf, FpsConfig fpsConfig)
	{
		// Capture is refused with -51 unless Setup reports full mode.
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

		// The device is switched to mode 2 if it is not already in it. The switch must return 10,
		// otherwise -52 is returned.
		if(gSetup.iGetCurrentMode() != 2)
		{
			//perform mode change here.
			int i = gSetup.iModeChange(2,outSt, inSt);
			if(i != 10)
				return -52;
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
				
		
		// A ratio of 0 selects 15. Only 2..255 is accepted otherwise, so a ratio of 1 or anything
		// above 255 returns -3.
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
			return -3;
		}
		
		if((fpsConfig.getNoOfFinger() == 0) || (fpsConfig.getNoOfFinger() == 1))
			{				
				verify = true;
				if (fpsConfig.getNoOfFinger() == 0) {
					// A finger count of 0 writes 1 into byte 7, and a count of 1 writes 3. Any
					// other count is rejected with -3 before the template is touched.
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
			return -3;
		}
		if (verify)
		{
			// The timeout must be within 0..120 and the threshold within 0..100. Either one
			// outside its range returns -3.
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
				// A timeout of 0 writes 0 into byte 4. Any positive timeout writes byByTimeOut as
				// is.
				if (fpsConfig.getTimeOut() > 0) {
					ENROLL_IMG_TEMPL_NEW[4] = fpsConfig.byTimeOut;
				}
				else {
					ENROLL_IMG_TEMPL_NEW[4] =(byte) 0;
				}
				
				// The ratio is already within 2..255, so the mask keeps its value. The byte cast
				// keeps the same bits: 200 becomes (byte)-56, which is 0xC8 on the wire.
				iCompressionRatio &= 0xFF;
			byte bCmpRatioWsq = (byte) iCompressionRatio;
			
				this.CurrentTempMode = TemplateModes.Wsq_Mode;
				ENROLL_IMG_TEMPL_NEW[6] = (byte)(fpsConfig.getThreshold() & 0xFF);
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
				
				resp6 = HexString.bufferToHex(data, 4, 3);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Check 2 resp6 : " + resp6);
				
				// Bytes 4 to 6 of the reply, shown as hex, equal 0500FA only when the device
				// reports a timeout. The comparison ignores case.
				if ( resp6.equalsIgnoreCase("0500FA"))// For Timeout condition
				{
					if (help)
					Log.d("Prowess SDK 1.0FPS", "Capture FPS with image compressed WSQ Timeout");
					this.buffer = new ByteBuffer();
					this.CurrentTempMode = TemplateModes.INVALID_MODE;
					return -2;
					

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
				// databuf must hold at least data.length bytes. If it is shorter, the copy throws
				// and the method returns -3.
				System.arraycopy(data, 0, databuf, 0, data.length);
			}catch(Exception e){
				e.printStackTrace();
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Parameter Error  ARRAY OUT BOUND");
				return -3;
			}

			if (help)
            if((data != null) && (data.length > 10))
                Log.d("Prowess SDK 1.0FPS", " recv fps capture final data "+ HexString.bufferToHex(databuf,0,10));

			// On success the length of the minutiae data is returned. If there is none, the last
			// value stored in returnCode is returned instead.
			byte[] bgg = this.bGetMinutiaeData();
			if(bgg != null && bgg.length > 0)
				return bgg.length;
			else
				return returnCode;
		}
		else
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "Parameter error");
			this.CurrentTempMode =TemplateModes.INVALID_MODE;
			return -3;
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
		// This static flag records whether the latest compressed or uncompressed capture was
		// compressed. Both paths rewrite it before capturing.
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
			return -3;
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
					ENROLL_IMG_TEMPL_NEW[4] =(byte) 0;
				}
				ENROLL_IMG_TEMPL_NEW[6] = (byte)(fpsConfig.getThreshold() & 0xFF);
				this.CurrentTempMode = TemplateModes.Compresed_Mode;
				// Compressed and uncompressed captures pass 0 as the ratio byte. Only WSQ passes a
				// real ratio.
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

				if ( resp6.equalsIgnoreCase("0500FA"))// For Timeout condition
				{
					if (help)
					Log.d("Prowess SDK 1.0FPS", "Capture FPS with image compressed Timeout");
					this.buffer = new ByteBuffer();
					this.CurrentTempMode = TemplateModes.INVALID_MODE;
					return -2;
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
				System.arraycopy(data, 0, databuf, 0, data.length);
			}catch(Exception e){
				e.printStackTrace();
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Parameter Error  ARRAY OUT BOUND");
				return -3;
			}

			if (help)
            if((data != null) && (data.length > 10))
                Log.d("Prowess SDK 1.0FPS", " recv fps capture final data "+ HexString.bufferToHex(databuf,0,10));

			byte[] bgg = this.bGetMinutiaeData();
			if(bgg != null && bgg.length > 0)
				return bgg.length;
			else
				return returnCode;
		}
		else
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "Parameter error");
			this.CurrentTempMode =TemplateModes.INVALID_MODE;
			return -3;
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
				return -52;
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
			return -3;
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
					ENROLL_IMG_TEMPL_NEW[4] =(byte) 0;
				}
				ENROLL_IMG_TEMPL_NEW[6] = (byte)(fpsConfig.getThreshold() & 0xFF);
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
					return -2;
					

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
				System.arraycopy(data, 0, databuf, 0, data.length);
			}catch(Exception e){
				e.printStackTrace();
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Parameter Error  ARRAY OUT BOUND");
				return -3;
			}
			if (help)
			Log.d("Prowess SDK 1.0FPS", "recv fpscapture"+HexString.bufferToHex(databuf, 0, data.length));
			byte[] bgg = this.bGetMinutiaeData();
			if(bgg != null && bgg.length > 0)
				return bgg.length;
			else
				return returnCode;
		}
		else
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "Parameter error");
			this.CurrentTempMode = TemplateModes.INVALID_MODE;
			return -3;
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
		// Streams and the data are checked before anything else, and a failure stores -1 in
		// returnCode as well as returning it.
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
				returnCode = -52;
				return -52;
			}
		}

		byte[] bFpData = null;
		try 
		{
			ByteBuffer buff = new ByteBuffer();
			byte[] hdr = new byte [12];
			
			int iLen = bMinutiaedata.length;
			byte il = (byte)(iLen & 0xFF);
			// The length goes into header bytes 10 and 11, low byte first, and only its low 16
			// bits are kept. For example, 300 bytes (0x012C) gives hdr[10] = 0x2C and hdr[11] =
			// 0x01. Bytes 0 to 9 stay zero.
			byte ih = (byte)(iLen>>8 & 0xFF);
			hdr[10] = il;
			hdr[11] = ih;

			//add header to minutaedata.
			buff.appendBytes(hdr);
			buff.appendBytes(bMinutiaedata);
			// If building the header throws, bFpData stays null and the verification below returns
			// -1.
			bFpData = buff.getBuffer();
		} 
		catch (Exception e)
		{
			if (help)
			Log.d("Prowess SDK 1.0FPS", "The Minutae conversion error occoured");
			e.printStackTrace();
		}
		// Unlike iFpsVerifyTemplate(byte[], FpsConfig), this passes the freshly built header and
		// data straight to the private verifier.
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
				returnCode = -52;
				return -52;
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
				// The template length is read from offset 10 of the 12 byte header that
				// iFpsVerifyMinutiae builds, and the template is copied from offset 12.
				len = getLen(fpdata, 10, false);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Length is "+len);
				byte[] dout = new byte[len];
				System.arraycopy(fpdata, 12, dout, 0, dout.length);
				if (help)
				Log.d("Prowess SDK 1.0FPS", "Template: "+HexString.bufferToHex(dout));
				
				Vector v = new Vector();
				v.addElement(dout);
				// The template is wrapped in a Vector holding a single element.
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
				
				// The reply is only examined after this 500 ms pause. Byte 3 equal to 0xFA means
				// timeout (-2). Byte 4 equal to 0x01 means a match (-5). Anything else returns -1.
				Wait(500);
				if (responseveri[3] == (byte) 0xFA) {
					returnCode =  -2; 
					return -2;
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
					returnCode =  -5; 
					return -5;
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
				// Any exception in this block, including a null fpdata or a length longer than the
				// data, ends here as -1.
				if (help)
				Log.d("Prowess SDK 1.0FPS", ""+e);
				returnCode =  -1; 
				return -1;
			}
		}
		else
		{
			// A timeout outside 0..120 returns -3 without updating returnCode.
			return -3;
		}
	}


}
