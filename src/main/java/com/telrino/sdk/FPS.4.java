package com.telrino.sdk;

import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/*
 * This file shows part of the FPS class. It covers the PKMAT verification, template matching
 * and asynchronous finger data accessors. The members below are declared elsewhere in the class
 * and are used by the code in this file:
 *
 *   private void InitializeFpsStreams()
 *   private synchronized int iDoFpsVerification()
 *   private byte[] bFPsCaptureTemplate(OutputStream outSt, InputStream inSt, FpsConfig fpsConfig)
 *   private int verifyMany(byte[][] templates, OutputStream outSt, InputStream inSt)
 *   private int verifyManyMinutiae(byte[][] templates, OutputStream outSt, InputStream inSt)
 *   private byte[] verifyPKMATFpISO(Vector templates, OutputStream outSt, InputStream inSt, FpsConfig fpsConfig) throws Exception
 *   private int verifyMatch(byte[] searchTemplate, byte[][] templates, int referenceTempateNo, OutputStream outSt, InputStream inSt)
 *   private static int getLen(byte[] data, int pos, boolean isMSBLSB)
 *   private void Wait(int secs)
 */
public class FPS
{
	/**
	 * Template format states. In the code shown, CurrentTempMode is only ever set back to
	 * INVALID_MODE, when a PKMAT response is missing.
	 */
	private enum TemplateModes {
        INVALID_MODE,
        Template_Mode,
        Compresed_Mode,
        Uncompressed_Mode,
        Wsq_Mode
    }
	
    private int returnCode = 0;
    /**
     * This is read from Setup.help when the class is loaded. Every debug log below, including hex
     * dumps of template data, depends on it.
     */
    private static volatile boolean help = Setup.help;
    private ByteBuffer buffer = null;
    private OutputStream outSt;
    private InputStream inSt;
    Setup gSetup;

    //Setting of finger properties for capturing FP
    private byte FingerPosition;
    
    private int iGlbFingerQuality = 0;
    
    /**
     * Set by vSetAsyncInstance and read by the async accessors. A failed check or mode change in
     * those methods leaves it unchanged.
     */
    boolean aSynchDataAvailable = false;
    
    private TemplateModes CurrentTempMode = TemplateModes.INVALID_MODE;
    
    //Validating security mode before operation
    public int iFpsVerifyPKMAT(byte[] bFpdata, FpsConfig fpsConfig)
    {
    
        // Streams and input are checked before any stream re-initialisation, so a null stream
        // fails here even if re-initialisation would supply one.
        if(inSt==null || outSt==null || bFpdata==null)
        {
            returnCode = -1;
            return -1;
        }

        // Streams are rebuilt only when both the global and the scanner stream flags report a
        // change.
        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        int tmp = 0;
        // -5 is the pass value of the verification check. Any other value is stored in returnCode
        // and handed back to the caller unchanged.
        tmp = this.iDoFpsVerification();
        if( tmp != -5)
        {
            returnCode = tmp;
            return tmp;
        }

        // The operations here need device mode 2. iModeChange must answer 10, otherwise the caller
        // gets -52.
        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = -52;
                return -52;
            }
        }
        
        // Unlike the match and many-template entry points, this one does not require full mode.
        return(this.iFpsVerifyPKMAT(outSt,inSt,bFpdata,fpsConfig));    
    }
    
    /**
     * Returns -5 when byte 4 of the response is 1, -2 when byte 3 is -6, -3 for a bad timeout, and
     * -1 for everything else, including any exception.
     */
    private int iFpsVerifyPKMAT(OutputStream outSt, InputStream inSt, byte[] fpdata, FpsConfig fpsConfig)
    {
    
        int responselength=0;
        // The timeout must be within 0..120 inclusive. -3 is returned without updating returnCode.
        if(fpsConfig.getTimeOut() < 0 || fpsConfig.getTimeOut() > 120)
        	return -3;

        try
        {
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","iFpsVerifyPKMAT fpdata is : "+HexString.bufferToHex(fpdata));
            }

            // verifyPKMATFpISO takes a list of templates, so the single template is wrapped in a
            // one-element Vector.
            Vector v = new Vector();
            
            v.addElement(fpdata);
            byte[] responseveri = this.verifyPKMATFpISO(v, outSt, inSt, fpsConfig);
            if(responseveri == null)
            {
                if(help)
                {
                    Log.e("Prowess SDK 1.0FPS","iFpsVerifyPKMAT Exception occoured in l_getFPTemplate ");
                }
    
                // When there is no response, the buffer is replaced and the template mode is reset
                // so no stale capture state carries over.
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
            // -6 in byte 3 is reported as -2, the same code that the match paths use for a
            // timeout.
            if( responseveri[3] == -6)
            {
                returnCode = -2;
                return -2;
            }
            else
            {
                boolean fpv=false;
                if(responseveri!=null && responseveri.length>4)
                {
                    fpv = responseveri[4] == 1 && true; 
                }
                
                if(fpv)
                {
                    if(help)
                    {
                        Log.d("Prowess SDK 1.0FPS","Verify FPS Success ");
                    }
    
                    returnCode = -5;
                    return -5;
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
                returnCode = -52;
                return -52;
            }
        }
    
        // Minutiae templates go to the device as supplied, with no header removed (see
        // formatTemplate1).
        return(this.verifyMatchMinutae(bFindTemplateData,bTemplates,outSt, inSt));    
    }
    
    private int verifyMatchMinutae(byte[] searchTemplate,byte[][] templates,OutputStream outSt, InputStream inSt)
    {
        // An empty array gives a reference count of 0, which is passed on to verifyMatch as it is.
        int referenceTempateNo = templates.length;
        byte[][] finalTemplates = new byte[referenceTempateNo][];
        for(int i=0; i<referenceTempateNo; i++)
        {
            finalTemplates[i] = this.formatTemplate1(templates[i]);
        }

        byte[] finalSearchTemplate = this.formatTemplate1(searchTemplate);
    
        int ret = this.verifyMatch(finalSearchTemplate,finalTemplates,referenceTempateNo,outSt, inSt);
        
        // The (byte)0x00 casts are plain 0. A positive device result is returned to the caller
        // unchanged, while returnCode is set to -5.
        if(ret > (byte)0x00)
        {
            returnCode = -5;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Success ");
            }
            return ret;
        }
        else if(ret == (byte)0x00)
        {
            returnCode = -7;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Failed ");
            }
            return -7;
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
            returnCode = -8;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Invalid Operation");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -4)
        {
            returnCode = -2;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Operation timeout.....!");
            }
            ret = -1;
            return -2;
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
                returnCode = -52;
                return -52;
            }
        }
    
        // Templates here carry a 12-byte header. formatTemplate can throw
        // IllegalArgumentException, and nothing in this path catches it.
        return(this.verifyMatch(bFindTemplateData,bTemplates,outSt, inSt));    
    }
    
    private int verifyMatch(byte[] searchTemplate,byte[][] templates,OutputStream outSt, InputStream inSt)
    {
        // Every reference is stripped before the search template. A malformed reference therefore
        // throws before anything is sent to the device.
        int referenceTempateNo = templates.length;
        byte[][] finalTemplates = new byte[referenceTempateNo][];
        for(int i=0; i<referenceTempateNo; i++)
        {
            finalTemplates[i] = this.formatTemplate(templates[i]);
        }

        byte[] finalSearchTemplate = this.formatTemplate(searchTemplate);
    
        int ret = this.verifyMatch(finalSearchTemplate,finalTemplates,referenceTempateNo,outSt, inSt);
        
        if(ret > (byte)0x00)
        {
            returnCode = -5;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Success ");
            }
            return ret;
        }
        else if(ret == (byte)0x00)
        {
            returnCode = -7;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Failed ");
            }
            return -7;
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
            returnCode = -8;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Invalid Operation");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -4)
        {
            returnCode = -2;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Operation timeout.....!");
            }
            ret = -1;
            return -2;
        }
        else
        {
            return -1;
        }
    }

    //Copies the minutiae template as it is
    private byte[] formatTemplate1(byte[] data)
    {
        // A null array throws NullPointerException here. The copy keeps later changes to the
        // caller's array away from the bytes being sent.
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
        // Layout: bytes 0..9 are not used here, bytes 10..11 hold the payload length, and the
        // payload starts at byte 12. The false flag selects the byte order getLen uses.
        int len = 0;
        if(data.length < 12)
        {
            throw new IllegalArgumentException("Template data too short");
        }
        len = getLen(data, 10, false);
        if(help)
        {
            Log.d("Prowess SDK 1.0FPS","Length is "+len);
        }
        // The length must fit inside the array. For a 40-byte array, a length of up to 28 is
        // accepted. Any bytes after 12+len are dropped.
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
                returnCode = -52;
                return -52;
            }
        }
    
        // This goes to the three-argument verifyManyMinutiae, not the overload below that takes a
        // FpsConfig.
        return(this.verifyManyMinutiae(bTemplates,outSt, inSt));    
    }
    
    private int verifyMany(byte[][] templates,OutputStream outSt, InputStream inSt, FpsConfig fpsConfig)
    {
        // References are formatted before the capture, so a bad reference template fails fast
        // without asking for a finger.
        int referenceTempateNo = templates.length;
        byte[][] finalTemplates = new byte[referenceTempateNo][];
        for(int i=0; i<referenceTempateNo; i++)
        {
            finalTemplates[i] = this.formatTemplate(templates[i]);
        }

        byte[] searchTemplate = this.bFPsCaptureTemplate(outSt, inSt, fpsConfig); 
        // When the capture fails, whatever code bFPsCaptureTemplate left in returnCode is
        // returned.
        if(searchTemplate == null)
        {
            if(help)
            {
                Log.e("Prowess SDK 1.0FPS","Comparision Template Capture Failed");
            }
            return returnCode;
        }
        // The captured template is expected to carry the same 12-byte header as the references.
        byte[] finalSearchTemplate = this.formatTemplate(searchTemplate);
    
        int ret = this.verifyMatch(finalSearchTemplate,finalTemplates,referenceTempateNo,outSt, inSt);
        
        if(ret > (byte)0x00)
        {
            returnCode = -5;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Success ");
            }
            return ret;
        }
        else if(ret == (byte)0x00)
        {
            returnCode = -7;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Failed ");
            }
            return -7;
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
            returnCode = -8;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Invalid Operation");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -4)
        {
            returnCode = -2;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Operation timeout.....!");
            }
            ret = -1;
            return -2;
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
                returnCode = -52;
                return -52;
            }
        }
    
        return(this.verifyManyMinutiae(bTemplates,outSt, inSt,fpsConfig));    
    }

    //Reference templates are used as they are, the captured template has its header stripped
    private int verifyManyMinutiae(byte[][] templates,OutputStream outSt, InputStream inSt, FpsConfig fpsConfig)
    {
        // References are sent as supplied. Only the captured template has its 12-byte header
        // stripped, so the two formats differ within one call.
        int referenceTempateNo = templates.length;
        byte[][] finalTemplates = new byte[referenceTempateNo][];
        for(int i=0; i<referenceTempateNo; i++)
        {
            finalTemplates[i] = this.formatTemplate1(templates[i]);
        }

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
        
        if(ret > (byte)0x00)
        {
            returnCode = -5;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Success ");
            }
            return ret;
        }
        else if(ret == (byte)0x00)
        {
            returnCode = -7;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Failed ");
            }
            return -7;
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
            returnCode = -8;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Invalid Operation");
            }
            ret = -1;
            return -1;
        }
        else if(ret == -4)
        {
            returnCode = -2;
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","Verify Match Operation timeout.....!");
            }
            ret = -1;
            return -2;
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
                returnCode = -52;
                return -52;
            }
        }
    
        return(this.verifyMany(bTemplates,outSt, inSt,fpsConfig));    
    }
    
    //Marks the async finger data as available after the usual checks
    public synchronized void vSetAsyncInstance()
    {
        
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
                returnCode = -52;
                return;
            }
        }
        
        // The flag is set only after the verification and mode checks both pass.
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
            // A failed check returns false, which looks the same as "no async data". Callers must
            // look at returnCode to tell them apart.
            returnCode = tmp;
            return false;
        }

        if(gSetup.iGetCurrentMode()!=2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i != 10)
            {	
                returnCode = -52;
                return false;
            }
        }
        
        return aSynchDataAvailable;
    }

    //Validating security mode and SDK type before operation
    public synchronized int iGetCurrentFingerPosition()
    {
        if(gSetup.isIOstGlbChanged()==true && gSetup.isIOstFPScnrChanged()==true){
            this.InitializeFpsStreams();
        }

        // In the accessors, streams are checked after possible re-initialisation. A null stream
        // returns -1 without touching returnCode.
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
                returnCode = -52;
                return -52;
            }
        }
        
        if(aSynchDataAvailable)
        {
            if(help)
            {
                Log.d("Prowess SDK 1.0FPS","asyncdata libpos"+aSynchDataAvailable);
            }
            // Byte.intValue sign-extends, so a stored position of 0x85 is returned as -123. A
            // stored 0xFF gives -1, which cannot be told apart from "no async data".
            Byte b = new Byte(FingerPosition);
            return(b.intValue());
        }
        else
        {
            // -1 here means no async data has been flagged. returnCode is not updated.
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
                returnCode = -52;
                return -52;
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
        // Quality is returned whether or not async data is flagged, so it may hold a value from an
        // earlier capture or its initial 0.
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
                returnCode = -52;
                return -52;
            }
        }
    
        // This goes to the three-argument verifyMany overload, not the one above that takes a
        // FpsConfig.
        return(this.verifyMany(bTemplates,outSt, inSt));    
    }
    
}
