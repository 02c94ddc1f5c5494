package com.telrino.sdk;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FPS
{
	private byte[] res = null;
	private int returnCode = 0;
	private static volatile boolean help = Setup.help;
	private static volatile boolean toWaitFpsStopRecv = false;
	private int count = 0;
	
	private ByteBuffer buffer = null;
	private InputStream inSt = null;

	private static final byte DLE = (byte) 0x1B;
	
	private volatile boolean toWaitForJunkAvailability = false;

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
		ByteBuffer buffer = new ByteBuffer();
		byte[] res = null;
		byte rd = 0;
		synchronized(inSt)
		{
			do
			{		
				rd = (byte)inSt.read();
			}while(rd != STX);
			
			buffer.appendByte(rd);
			byte prev = 0;
			byte pPrev = 0;
			byte DLE = 0x1B;

			do
			{
				pPrev = prev;
				prev = rd;
				rd = (byte) inSt.read();
				buffer.appendByte(rd);
				if(rd == ETX && prev == DLE)
				{
					if(pPrev == DLE)
					{
						// an even run of DLE bytes before the ETX means the ETX is escaped data
						byte[] temp = buffer.getBuffer();
						int DLECNT = 0;
						// The last three bytes are DLE DLE ETX, so counting starts just before
						// them; an odd count here makes the total DLE run odd, so the final DLE is
						// a real prefix and the frame ends.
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
		// STX is always appended, so this is never empty.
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
			outSt.write(data);
			outSt.flush();
			if(help)
				Log.e("Prowess SDK 1.0FPS",">>>>>>> Sent Length: " + data.length);
			if(help)
				Log.e("Prowess SDK 1.0FPS", "Sent data : " + HexString.bufferToHex(data));
			if(resLen>0)
			{
				// The counter is a byte, so at most 127 response bytes can be read.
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
					rd = (byte) inSt.read();        // read from the input stream
					buffer.appendByte(rd);          // append the received byte to the buffer
					count++;
				}
				catch(Exception e)				
				{
					if(help)
					Log.d("Prowess SDK 1.0FPS", "Exception is "+e);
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
			
			while(true)
			{
				// The lock is taken per byte, so other readers of this stream can run between
				// bytes.
				synchronized(inSt)
				{
					rd = (byte) inSt.read();       // read the input stream
					buffer.appendByte(rd);         // append the received byte to the buffer in the variable rd
					count++;

					if(count==3)                  // if the byte received is 3 i.e 3rd byte of the input stream received then,
					{                             // -break out of the while loop     
		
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
		
		return res;
	}
	
	/**
	 * Wait- A private routine used for pausing when called.
	 *
	 * @param 
	 * secs -> delay time in milliseconds
	 */
	
	private void Wait(int secs)
	{
		try{
			SystemClock.sleep(secs);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			returnCode = -1;
		}
	}
	
	// Drains and discards any unsolicited bytes until told to stop
	private class AvailabilityJunkThread extends Thread
	{
		public void run()
		{
			try
			{
				int avi = 0, readnow = 0;

				while(true)
				{
					avi = 0;
					while(true)
					{
						synchronized(inSt)
						{
							avi = inSt.available();
						}
						
						SystemClock.sleep(50L);

						if(avi != 0 || toWaitForJunkAvailability == true)
						{
							SystemClock.sleep(25L);
							break;
						}
					}

					if(toWaitForJunkAvailability == true)
					{
						break;
					}
					readnow = 0;
					if(avi > 0 && toWaitForJunkAvailability == false)
					{
						byte[] junkData = new byte[avi];
						
						synchronized(inSt)
						{
							readnow = inSt.read(junkData);
						}
					}
					
					SystemClock.sleep(50L);
				}
			}
			catch(Exception e)
			{
				// An error stops the loop the same way a stop request does.
				toWaitForJunkAvailability = true;
				e.printStackTrace();
			}
			super.run();
		}
	}
	private enum TemplateModes
	{
		INVALID_MODE,
		Template_Mode,
		Compresed_Mode,
		Uncompressed_Mode,
		Wsq_Mode
	}
}
