package com.telrino.sdk;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Response-receiving routines that read framed packets from the fingerprint
 * device, check their CRC, acknowledge or reject them, and assemble the
 * returned template data.
 */
public class FPS {
	/**
	 * Copied once when the class loads, so later changes to Setup.help do not turn logging here on
	 * or off.
	 */
	private static volatile boolean help = Setup.help;

	private int returnCode = 0;

	private int totalSize = 2;
	/**
	 * Static, so every FPS instance shares one count of consecutive CRC failures. Each receive
	 * method resets it to 0 on entry.
	 */
	private static int ER_COUNT = 0;
	private static byte[] fpTemplate;

	private static int totalPackets = 0;
	private static int currentPacket = 0;

	private enum TemplateModes {
		INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode, Wsq_Mode
	};

	private byte[] respData = null;
	private byte[] resp1 = null;
	private int count = 0;

	private ByteBuffer buffer = null;
	private byte FingerPosition;
	private byte bytequality = 0x00;

	private int iGlbFingerQuality = 0;

	boolean aSynchDataAvailable = false;

	/**
	 * Reads frames until one comes that is neither a continuation packet nor a 0x71 notification.
	 * It returns resp1, the payload of the last non-first data packet, or null after any
	 * exception. On a CRC failure hasNextPacket keeps its previous value, so a bad first frame
	 * ends the loop. resp1 is not cleared on entry, so if only a 0xC1 packet arrives the value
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
		ER_COUNT = 0;
		try {
			do {
				// STX = 0x02, ETX = 0x03
				response = receive((byte) 0x02, (byte) 0x03, inSt);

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

				// Offsets 7 and 10 index the raw frame, before unstuffing and before the CRC
				// check. A frame that later fails CRC still updates FingerPosition or the quality.
				if (response[7] == 0x01) {
					FingerPosition = response[10];
				} else if ((response[7] == (byte) 0x80)
						|| (response[7] == 0x40)) {
					bytequality = response[10];

					{
						Byte javaByte = new Byte(bytequality);

						if (help)
							Log.d("Prowess SDK 1.0FPS",
									"recvPKMATResponseData1 print value of bytequality"
											+ bytequality);
						// scale the unsigned quality byte to a percentage
						int unsignedInt = (javaByte.intValue() & 0xFF);
						float qq = (float) unsignedInt;
						qq = qq / 255;
						// Truncates: 0x80 gives 128 / 255 * 100 = 50.19, stored as 50, and 0xFF
						// gives 100, so the result stays between 0 and 100.
						iGlbFingerQuality = (int) (qq * 100);
					}

				}

				packetID = response[1];

				// Drops response[0], the packet ID at [1] and the last two bytes. A frame shorter
				// than 4 bytes throws here and the method returns null.
				data = new byte[response.length - 4];
				System.arraycopy(response, 2, data, 0, data.length);
				response = null;

				unStuffed = unStuff(data);

				// After unstuffing, [0] is the byte echoed back in ACK/NACK, [1..len-3] is the
				// payload the CRC covers, and the last two bytes are the CRC.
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

					// 0x71: capture finger notification
					hasNextPacket = hasNextPacket(packetID)
							|| (functionID == 0x71);

					if (functionID != 0x71) {
						data = new byte[unStuffed.length - 3];
						System.arraycopy(unStuffed, 1, data, 0, data.length);

						// 0xC1: first data packet
						if (packetID != (byte) 0xC1) {
							packet++;
							buffer.appendBytes(data);
							// While totalSize is 2 this gives 2 / 1024 + 1 = 1. Integer division
							// makes any totalSize below 1024 give 1.
							totalPackets = (totalSize / 1024) + 1;
							currentPacket = packet;
							// Only the last non-first packet survives here, and this, not buffer,
							// is what the method returns.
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
							buffer.appendBytes(processPKMATPacket(data, true,
									isVerify));
						}

					}
				} else {
					// After three consecutive NACKs the fourth bad frame is ACKed anyway, so the
					// device stops resending and the loop moves on without that frame's data.
					if (ER_COUNT >= 3) {
						sendFpACK(unStuffed[0], outSt, inSt);
						ER_COUNT = 0;
					} else {
						sendFpNACK(unStuffed[0], outSt, inSt);
						ER_COUNT++;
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

			// Clears shared results so a failed read leaves no stale template or quality behind.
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

	/**
	 * Waits for the first frame with a good CRC and returns its payload without the leading byte
	 * and the CRC. There is no packet ID or 0x71 handling. Bad frames are NACKed, or ACKed on the
	 * fourth try, and reading goes on until one passes or an exception returns null.
	 */
	private byte[] bRecvResponseDevDet(OutputStream outSt, InputStream inSt,
			boolean isVerify) throws Exception {

		byte response[];
		byte data[];

		int packet = 0;
		byte unStuffed[];
		byte temp[];
		byte crc[];

		byte bbbb[] = null;

		ER_COUNT = 0;
		try {
			do {
				response = receive((byte) 0x02, (byte) 0x03, inSt);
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

					bbbb = new byte[unStuffed.length - 3];
					System.arraycopy(unStuffed, 1, bbbb, 0, bbbb.length);
					break;
				} else {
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
			return null;
		}

		if (help)
			Log.d("Prowess SDK 1.0FPS",
					"xrecvResponseData1recvResponse1 asyndata liblog2"
							+ aSynchDataAvailable);
		return bbbb;
	}

	/**
	 * Same flow as recvPKMATResponseData1, but packets go through processPacket.
	 */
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

		ER_COUNT = 0;
		try {
			do {
				response = receive((byte) 0x02, (byte) 0x03, inSt);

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
						Byte javaByte = new Byte(bytequality);

						if (help)
							Log.d("Prowess SDK 1.0FPS",
									"print value of bytequality" + bytequality);
						int unsignedInt = (javaByte.intValue() & 0xFF);
						float qq = (float) unsignedInt;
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
							|| (functionID == 0x71);

					if (functionID != 0x71) {
						data = new byte[unStuffed.length - 3];
						System.arraycopy(unStuffed, 1, data, 0, data.length);

						if (packetID != (byte) 0xC1) {
							packet++;
							buffer.appendBytes(data);
							totalPackets = (totalSize / 1024) + 1;
							currentPacket = packet;
							resp1 = data;

							processPacket(data, true, isVerify);
							data = null;
						} else {
							packet = 1;
							buffer.appendBytes(processPacket(data, true,
									isVerify));
						}

					}
				} else {
					if (ER_COUNT >= 3) {
						sendFpACK(unStuffed[0], outSt, inSt);
						ER_COUNT = 0;
					} else {
						sendFpNACK(unStuffed[0], outSt, inSt);
						ER_COUNT++;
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

	/**
	 * Assembles a multi-packet response in the buffer field. It then returns one of three things:
	 * the unstuffed frame when it signals a timeout (returnCode -2), the minutiae data if
	 * bGetMinutiaeData has any, or a trimmed copy of the kept frame. Every failure returns null.
	 */
	private byte[] recvResponseData_new(OutputStream outSt, InputStream inSt,
			TemplateModes tmode) throws Exception {

		byte response[];
		byte data[];
		byte packetID;
		boolean hasNextPacket = false;
		// Assigns the field, not a local, so the assembled packets stay reachable after return.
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
				response = receive((byte) 0x02, (byte) 0x03, inSt);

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
					Byte javaByte = new Byte(bytequality);
					if (help)
						Log.d("Prowess SDK 1.0FPS",
								"print value of bytequality" + bytequality);
					int unsignedInt = (javaByte.intValue() & 0xFF);
					float qq = (float) unsignedInt;
					qq = qq / 255;
					iGlbFingerQuality = (int) (qq * 100);

				}

				packetID = response[1];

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
							|| (functionID == 0x71);
					if (help)
						Log.i("Prowess SDK 1.0FPS", "hasNextPacket: " + hasNextPacket);

					data = new byte[unStuffed.length - 3];
					System.arraycopy(unStuffed, 1, data, 0, data.length);

					if (packetID != (byte) 0xC1) {
						packet++;
						if (help)
							Log.d("Prowess SDK 1.0FPS", "Packet : " + packet);
						buffer.appendBytes(data);

						totalPackets = (totalSize / 1024) + 1;
						currentPacket = packet;

						data = null;
					} else {
						packet = 1;
						// Discards anything appended before this packet, so a repeated 0xC1
						// restarts assembly.
						buffer = new ByteBuffer();

						// packet was just set to 1, so only tmode decides this branch.
						if (packet == 1
								&& tmode == FPS.TemplateModes.Wsq_Mode) {
							if (help)
								Log.e("Prowess SDK 1.0FPS", ">>>>> Modified for Wsq_Mode ");
							// skip the 24-byte header in WSQ mode
							byte bDataTemp[] = FPS.this.processPacket(data, false,
									false);
							// Needs at least 24 bytes from processPacket. Fewer throws, and the
							// method returns null.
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
					} else {
						sendFpNACK(unStuffed[0], outSt, inSt);
						ER_COUNT++;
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
			// respData is a whole received frame, including the bytes stripped before unstuffing
			// in the loop, so indices 4 to 6 below count from the frame start.
			byte[] bDataOutTmp = new byte[respData.length];
			System.arraycopy(respData, 0, bDataOutTmp, 0, respData.length);
			byte[] bDataOut = unStuff(bDataOutTmp);

			String gg = HexString.bufferToHex(bDataOut, 0, 5);
			if (help)
				Log.d("Prowess SDK 1.0FPS", "<><><> <><> <> Data in resp: " + gg);

			if (bDataOut != null) {
				if ((bDataOut[4] == 0x05) && (bDataOut[5] == 0x00)
						&& (bDataOut[6] == (byte) 0xFA)) // check for timeout
				{
					if (help)
						Log.e("Prowess SDK 1.0FPS",
								">>> >> > Timeout has Occourred");
					// The returned array is the whole unstuffed frame, not template data.
					returnCode = -2;
					return bDataOut;
				}
			}

			// Minutiae data, when present, takes precedence over parsing respData.
			byte bgg[] = this.bGetMinutiaeData();
			if ((bDataOut != null) && (bgg != null)) {
				if (help)
					Log.e("Prowess SDK 1.0FPS", ">>> >> > Just returning back");
				return bgg;
			}

			// the length field follows the "FFFFFFFF6E" marker
			int offset = HexString.bufferToHex(bDataOut, 0, 25).indexOf(
					"FFFFFFFF6E");
			// indexOf counts hex characters, two per byte. Adding 10 steps past the five marker
			// bytes, and /2 converts to a byte index: a marker at char 8 gives (8 + 10) / 2 = 9.
			// Only the first 25 bytes are searched. With no match, (-1 + 10) / 2 = 4.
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
			// Skips the two length bytes, then iNewLen data bytes. Offset 9 with iNewLen 100 ends
			// at 111, so bytes 0 to 110 are returned.
			offset = offset + 2;
			offset = offset + iNewLen;
			if (help)
				Log.e("Prowess SDK 1.0FPS", "Current offset 2 : " + offset);
			if (help)
				Log.d("Prowess SDK 1.0FPS", "========" + "\n"
						+ "Final Packet Data upto offset : " + "\n"
						+ HexString.bufferToHex(bDataOut, 0, 7));
			// The hex round trip yields a new array holding the first offset bytes.
			String sOutData = HexString.bufferToHex(bDataOut, 0, offset);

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
			// Parsing failures return null because respData is cleared first.
			buffer = new ByteBuffer();
			respData = null;
			return respData;
		}
	}

}
