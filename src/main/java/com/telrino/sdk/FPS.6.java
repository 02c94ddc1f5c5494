package com.telrino.sdk;

import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FPS {

	private byte[] res;
	private int returnCode = 0;

	/**
	 * Copied from Setup.help once, when the class initialises. Later changes to Setup.help are not
	 * seen here.
	 */
	private static volatile boolean help = Setup.help;
	/**
	 * Shared sequence byte for every instance. It starts at 0x01 and each accepted ACK increments
	 * it, so after 0x7F it wraps to -128.
	 */
	private static byte RC = 0x01;
	private int totalSize = 2;
	private static byte[] fpTemplate;
	private static int totalPackets = 0;
	private static int currentPacket = 0;
	private int iGlbFingerQuality = 0;


	private enum TemplateModes {
		INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode, Wsq_Mode
	}



	/**
	 * Builds the frame 0x02 0x61, then stuffed(RC + HEADER + template + CRC), then 0x1B 0x03. With
	 * an 11-byte header and a 512-byte template, finData is 528 bytes, len is 526, the CRC covers
	 * 523 bytes and 526 bytes are stuffed.
	 */
	private byte[] getVerifyPKMATCommand(Vector data, byte RC, FpsConfig config) {
		if (help)
			Log.d("Prowess SDK 1.0FPS", "Inside getVerifyPKMATCommand FP ");

		byte[] HEADER = { 0x20, 0x08, 0x02, (byte) (0xFF), 0x00, 0x05, 0x00, 0x00, 0X35, 0x00, 0x02 };

		// byte 3 carries the timeout
		HEADER[3] = config.getTimeOut();

		byte[] template = null, finData = null, formatedData = null;
		int len = 0;
		// Only the last element is kept. An empty vector leaves template null, and the array size
		// below then throws.
		for (int i = 0; i < data.size(); i++) {
			template = (byte[]) data.elementAt(i);
			if (help)
				Log.d("Prowess SDK 1.0FPS", "template is : " + HexString.bufferToHex(template));

		}
		finData = new byte[HEADER.length + 3 + template.length + 2];
		finData[0] = 0x02;
		finData[1] = 0x61;
		finData[2] = RC;
		System.arraycopy(HEADER, 0, finData, 3, HEADER.length);
		System.arraycopy(template, 0, finData, 3 + HEADER.length, template.length);
		len = HEADER.length + 3 + template.length;
		if (help)
			Log.e("Prowess SDK 1.0FPS", " >> FinalData  is :" + HexString.bufferToHex(finData));

		byte[] crc = null;
		try {
			// The CRC covers HEADER and template only, starting after 0x02 0x61 RC.
			byte[] crcdata = new byte[len - 3];
			System.arraycopy(finData, 3, crcdata, 0, crcdata.length);
			crc = calculateCRC(crcdata);
		} catch (Exception e) {
			// A failure is only logged. crc then stays null and the next assignment throws.
			if (help)
				Log.d("Prowess SDK 1.0FPS", "Exc : " + e);
			System.out.println("Exc :" + e);
		}
		finData[len] = crc[0];
		finData[len + 1] = crc[1];

		// The stuffing starts at RC and ends with the two CRC bytes, so the framing bytes added
		// below are never stuffed.
		byte[] stuffData = new byte[len];
		System.arraycopy(finData, 2, stuffData, 0, stuffData.length);

		byte[] stuffedData = stuffing(stuffData);

		formatedData = new byte[stuffedData.length + 4];
		System.arraycopy(stuffedData, 0, formatedData, 2, stuffedData.length);
		formatedData[0] = 0x02;
		formatedData[1] = 0x61;

		formatedData[formatedData.length - 2] = (byte) 0x1B;
		formatedData[formatedData.length - 1] = (byte) 0x03;

		return formatedData;
	}



	private byte[] verifyFpISO(Vector data, OutputStream outSt, InputStream inSt, FpsConfig config) throws Exception {

		final byte[] command = getVerifyISOCommand(data, RC, config);
		vFlushJunkData();
		if (help)
			Log.d("Prowess SDK 1.0FPS", "Verify FP Command: " + HexString.bufferToHex(command));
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
	 * When the ACK check fails, res is not updated and its last value from any earlier exchange is
	 * returned.
	 */
	private byte[] sendDevDet(final byte[][] data, byte RC, OutputStream outSt, InputStream inSt, boolean isVerify)
			throws Exception {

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
				res = bRecvResponseDevDet(outSt, inSt, isVerify);

			}
		}
		return res;
	}

	private byte[] sendFPPackets1(final byte[][] data, byte RC, OutputStream outSt, InputStream inSt, boolean isVerify)
			throws Exception {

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

		for (int i = 0; i < data.length; i++) {
			byte[] cmd = data[i];
			outSt.flush();
			outSt.write(cmd);
			// Cleared before each exchange, so a missing ACK leaves an empty template rather than
			// the previous one.
			fpTemplate = new byte[0];
			if (getACKrNACK(RC, inSt)) {
				res = recvResponseData_new(outSt, inSt, tmode);

			}
		}

		return res;
	}

	private byte[] sendFPPackets2(final byte[][] data, byte RC, OutputStream outSt, InputStream inSt) throws Exception {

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

	/**
	 * Succeeds only when the reply has at least 3 bytes, its second byte is 0xE2 and its first
	 * unstuffed byte from index 2 equals RC. Any other reply returns false and leaves the counter
	 * unchanged.
	 */
	private boolean getACKrNACK(byte RC, InputStream inSt) throws Exception {
		byte[] cmd1 = receiveACKrNACK(inSt);
		if (cmd1.length < 3) {
			return false;
		} else {
			byte c = RC;
			byte[] rxdRC = new byte[cmd1.length - 2];
			System.arraycopy(cmd1, 2, rxdRC, 0, rxdRC.length);

			if (cmd1[1] == (byte) 0xE2 && unStuff(rxdRC)[0] == c) {
				// advance the shared sequence counter, not the parameter
				FPS.RC++;
				return true;
			} else {
				return false;
			}
		}
	}

	private void sendFpACK(byte RC, OutputStream outSt, InputStream inSt) throws Exception {
		byte[] cmd = getACKCommand(RC);
		outSt.flush();
		outSt.write(cmd);
	}

	private void sendFpNACK(byte RC, OutputStream outSt, InputStream inSt) throws Exception {

		byte[] cmd = getNACK(RC);
		outSt.flush();
		outSt.write(cmd);
	}

	/**
	 * Same length and timeout handling as processPacket, but always copies a fixed 512-byte
	 * template and returns the raw packet on every path.
	 */
	private byte[] processPKMATPacket(byte[] dataPacket, boolean blOnlyTemplate, boolean isVerify) {
		byte[] data = dataPacket;
		try {
			byte[] tempByte = new byte[2];
			tempByte[0] = data[2];
			tempByte[1] = data[1];

			// The length is little-endian in bytes 1 and 2. For example, data[1]=0x10 and
			// data[2]=0x02 give 0x0210 = 528.
			this.totalSize = Integer.parseInt(HexString.bufferToHex(tempByte), 16);
			if (help)
				Log.d("Prowess SDK 1.0FPS", "processPKMATPacket totalSize : " + totalSize);
			// For example, 528 gives 1 packet, and an exact 2048 gives 3.
			totalPackets = (totalSize / 1024) + 1;
			currentPacket = 1;
			if (data != null) {
				// A packet with 05 00 FA at bytes 4 to 6 is returned unparsed, with returnCode set
				// to -2.
				if (data[4] == 0x05 && data[5] == 0x00 && data[6] == (byte) 0xFA) {
					if (help)
						Log.e("Prowess SDK 1.0FPS", ">>> >> processPKMATPacket > Timeout has Occourred");
					returnCode = -2;
					return data;
				} else if (isVerify) {
					return data;
				}
				String sData = HexString.bufferToHex(data, 0, 20);

				// The search covers only the first 20 bytes. If the marker is missing, indexOf
				// gives -1 and the offset becomes 6.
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

				fpTemplate = new byte[512];
				iLen = iLen + 0;
				System.arraycopy(data, iLen, fpTemplate, 0, fpTemplate.length);
				if (help)
					Log.e("Prowess SDK 1.0FPS", "processPKMATPacket Current offset : " + iLen
							+ ", fpTemplate Length : " + fpTemplate.length);
				if (help)
					Log.d("Prowess SDK 1.0FPS", "processPKMATPacket Current fpTemplate : "
							+ HexString.bufferToHex(fpTemplate));

				String sQual = String.format("%X", fpTemplate[26]);
				// Quality is not read from this template type, so it is always -1 here.
				iGlbFingerQuality = -1;
				if (help)
					Log.e("Prowess SDK 1.0FPS", "processPKMATPacket Current Quality : NOT SUPPORTED");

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
					returnCode = -2;
					return data;
				} else if (isVerify) {
					return data;
				}
				String sData = HexString.bufferToHex(data, 0, 20);
				// Offset is the byte just after the 5-byte marker. A missing marker gives
				// (−1+10)/2 = 4.
				int iLen = (sData.indexOf("FFFFFFFF6E") + 10) / 2;
				if (help)
					Log.e("Prowess SDK 1.0FPS", "ProcessPacket offset : " + iLen);
				if (help)
					Log.e("Prowess SDK 1.0FPS", "ProcessPacket Data Length: " + data.length);
				if (help)
					Log.e("Prowess SDK 1.0FPS", "ProcessPacket Data Received at ZERO   : " + HexString.bufferToHex(data));
				if (help)
					Log.d("Prowess SDK 1.0FPS", "ProcessPacket Data at offset : " + HexString.bufferToHex(data, iLen, 20));
				// The two length bytes at iLen give the template size, and the copy starts after
				// them.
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
				// Byte 26 of the template is stored signed, so values from 0x80 upward are
				// negative.
				iGlbFingerQuality = fpTemplate[26];
				if (blOnlyTemplate) {
					return data;
				}
				if (help)
					Log.e("Prowess SDK 1.0FPS", "ProcessPacket Current Quality : " + sQual + ", Val: "
							+ fpTemplate[26]);

				iLen = iLen + fpTemplate.length;
				// Skips 7 bytes when 00 0A follows at +7 and +8, otherwise 3, to reach the image
				// data.
				if (data[iLen + 7] == 0x00 && data[iLen + 8] == 0x0A) {
					iLen = iLen + 7;
				} else {
					iLen = iLen + 3;
				}
				byte[] imgHeader = new byte[12];
				System.arraycopy(data, iLen, imgHeader, 0, imgHeader.length);
				// Returns everything from the image start to the end of the packet.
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
		return data;
	}


	/**
	 * Static, so starting a timer from any instance replaces the previous reference without
	 * cancelling it.
	 */
	private static Timer timer;
	private TimerTask task;
	/**
	 * Volatile so a receive loop on another thread sees the timeout flag.
	 */
	private volatile static boolean toWaitFpsStopRecv;

	private TimerTask timeOutTask() {
		TimerTask timer = new TimerTask() {

			@Override
			public void run() {
				if (help)
					Log.d("Prowess SDK 1.0FPS", "<<<<< <<<< <<< << < Timeout Happened > >> >>> >>>> >>>>>");
				toWaitFpsStopRecv = true;
				// Cancelling from inside the running task is allowed and stops this Timer's
				// thread.
				cancelTimer();
				returnCode = -1;
			}
		};
		return timer;
	}

	private void startTimer(long liTimeout) {
		try {
			timer = new Timer();
			task = timeOutTask();
			if (help)
				Log.d("Prowess SDK 1.0FPS", "<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");
			timer.schedule(task, liTimeout);
		} catch (Exception e) {
			returnCode = -1;
		}
	}

	/**
	 * Calling this with no timer running throws on the null reference, which sets returnCode to
	 * -1.
	 */
	private void cancelTimer() {
		try {
			timer.cancel();
			task = null;
			timer = null;
			if (help)
				Log.d("Prowess SDK 1.0FPS", "<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
		} catch (Exception e) {
			returnCode = -1;
		}

	}


}
