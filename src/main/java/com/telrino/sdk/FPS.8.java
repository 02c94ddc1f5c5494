package com.telrino.sdk;

import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;

public class FPS {

	/**
	 * This is copied from Setup.help once when the class initializes, and does not follow later
	 * changes to Setup.help.
	 */
	private static volatile boolean help = Setup.help;

	/**
	 * This sequence byte starts every outgoing frame. It is static, so all instances share and
	 * advance it, and it wraps from 127 to -128.
	 */
	private static byte RC = 1;

	private int totalSize = 2;
	private byte[] res;

	private static int ER_COUNT = 0;

	private static int totalPackets = 0;
	private static int currentPacket = 0;

	private byte[] recvResponseData2(OutputStream outSt, InputStream inSt)
			throws Exception {
		boolean hasNextPacket = false;
		ByteBuffer buf = new ByteBuffer();
		int packet = 0;
		byte[] res = null;
		byte[] temp = null;
		byte[] crc;
		byte pac_ID;
		// The error count starts over for each response, but it is static and therefore shared by
		// every instance.
		ER_COUNT = 0;

		try {
			do {
				byte[] response = receive((byte) 0x02, (byte) 0x03, inSt);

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
				// The two leading bytes are STX and the control byte, and the two trailing ones
				// are ESC and ETX, the same layout verifyMatch builds.
				System.arraycopy(res, 2, data, 0, data.length);

				byte[] unStuffedData = unStuff(data);

				// The first unstuffed byte is the sequence byte echoed in the ACK, and the last
				// two are the CRC. The CRC covers only the bytes between them, so an unstuffed
				// length of 10 checks indices 1 to 7.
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
					hasNextPacket = hasNextPacket(pac_ID) || functionID == 0x71;

					// Frames with function 0x71 are acknowledged but add nothing to buf.
					if (functionID != 0x71) {
						byte[] dData = new byte[unStuffedData.length - 3];
						System.arraycopy(unStuffedData, 1, dData, 0,
								dData.length);
						unStuffedData = null;

						// Packet ID 0xC1 restarts the count at 1, and its payload goes through
						// processPacket instead of being appended as is.
						if (pac_ID != (byte) 0xC1) {

							packet += 1;

							buf.appendBytes(dData);
							
							// With totalSize at its initial 2 this yields 1. A totalSize of 2500
							// would give 3.
							totalPackets = (totalSize / 1024) + 1;
							currentPacket = packet;
							dData = null;

						} else {
							packet = 1;

							buf.appendBytes(processPacket(dData, false, false));
						}
					}
				} else {
					// After three NACKs in a row the bad frame is acknowledged instead and the
					// counter starts over. hasNextPacket keeps the value set by the last good
					// frame.
					if (ER_COUNT >= 3) {
						// Send ACK to Sensor
						sendFpACK(unStuffedData[0], outSt, inSt);
						ER_COUNT = 0;
					} else {
						// send NACK to Sensor
						sendFpNACK(unStuffedData[0], outSt, inSt);
						ER_COUNT++;
					}

				}

			} while (hasNextPacket);
		} catch (Exception e) {
			throw e;
		}
		return res;
	}

	private int verifyMatch(byte[] searchTemplate, byte[][] templates,
			int referenceTempateNo, OutputStream outSt, InputStream inSt) {

		byte[] searchHeader = new byte[] { 0x40, 0x02, 0x00, 0x00, 0x00, 0x6E };
		byte[] templateHeader = new byte[] { 0x40, 0x02, 0x00, (byte) 0xFF,
				0x01, 0x6E };
		byte[] verifyMatchCommand = null;
		


		int i = 0, j = 0, k = 0;
		int offset = 0, pos = 0, t = 0, length = 0, packetLength = 0, remainPackets = 0, noofPackets = 0, result = 0;
		byte[] verifyMatchTempBuff = null;
		byte[] resbuf = null;
		try {
			vFlushJunkData();
			// VERIFY_MATCH command structure

			
			int cSize = searchTemplate.length;
			
			if (searchTemplate == null)
				return -2;

			// Accepts 1 to 19 reference templates. Each gets 650 bytes of buffer, and a template
			// block is its length plus 11 bytes, which the 600 check below caps at 603.
			if ((referenceTempateNo <= 0) || (referenceTempateNo >= 20))
				return -2;

			verifyMatchTempBuff = new byte[13500];

			// For multiple templates
			verifyMatchCommand = new byte[(referenceTempateNo + 1) * 650];
			if (verifyMatchCommand == null)
				return -2;

			i = 0;
			// Bytes 1 and 2 are a placeholder for the total length, filled in after all templates
			// are written.
			verifyMatchCommand[i++] = '#';
			verifyMatchCommand[i++] = 0x00;
			verifyMatchCommand[i++] = 0x00;
			verifyMatchCommand[i++] = 0x05;
			verifyMatchCommand[i++] = 0x00;
			verifyMatchCommand[i++] = 0x3f;

			// The search block after its own length bytes holds 6 header bytes, 2 template-length
			// bytes and the template.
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

				// Same layout as the search block. One block over 600 bytes rejects the whole call
				// with -2.
				length = template.length + 8;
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

			// The total length at bytes 1 and 2 stays zero until here. It counts everything after
			// '#' and the two length bytes, so j = 100 stores 97 as 0x61, 0x00.
			length = j - 3;
			lenBuf = getLen(length, false);
			verifyMatchCommand[1] = lenBuf[0];
			verifyMatchCommand[2] = lenBuf[1];

			packetLength = 0;

			if(help) Log.e("Prowess SDK 1.0FPS", "=============================");
			
			if(help) Log.e("Prowess SDK 1.0FPS", "The real Verify Match Command length : " + j);

			// A frame carries at most 1024 command bytes. For j = 2500 that is 3 frames of 1024,
			// 1024 and 452 bytes, sent with control bytes 0x41, 0x01 and 0x21. A command that fits
			// in one frame uses 0x61.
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
						// The frame body is the sequence byte, the data and two CRC bytes. The CRC
						// covers the data only, and stuffing runs afterwards, so CRC bytes that
						// need escaping are sent escaped.
						byte[] finalPackets = new byte[trama.length + 3];
						finalPackets[0] = RC;
						System.arraycopy(trama, 0, finalPackets, 1,
								trama.length);
						finalPackets[finalPackets.length - 2] = crcBuf[0];
						finalPackets[finalPackets.length - 1] = crcBuf[1];

						finalPackets = stuffing(finalPackets);

						// Four bytes are added unstuffed: 0x02 and the control byte in front, 0x1B
						// and 0x03 behind.
						byte[] command = new byte[finalPackets.length + 4];
						System.arraycopy(finalPackets, 0, command, 2,
								finalPackets.length);
						command[0] = 0x02;
						command[1] = 0x41;
						command[command.length - 2] = 0x1B;
						command[command.length - 1] = 0x03;

						
						if(help) Log.d("Prowess SDK 1.0FPS", "First data packet :\n"
								+ HexString.bufferToHex(command));

						vFlushJunkData();

						// Send first packet
						final String modmsg = "FPS Mode";

						send(modmsg, command, (byte) 0, outSt, inSt);
						if(help) Log.i("Prowess SDK 1.0FPS", "Data is Sent.....");
						RC++;
						// Each frame before the last waits 1.5 s and then expects a 3-byte reply
						// with 0xE2 at index 1. Any other reply aborts with -1. RC advances only
						// after these frames, and the last frame is sent with the current RC.
						SystemClock.sleep(1500L);

						byte[] response = receive(3, inSt);

						if (response[1] != (byte) 0xE2) {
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

							// The last frame holds what remains after the full frames: 452 bytes
							// for j = 2500, or 1024 when j is an exact multiple of 1024.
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
						command[0] = 0x02;
						command[1] = 0x21;
						command[command.length - 2] = 0x1B;
						command[command.length - 1] = 0x03;

						
						if(help) Log.d("Prowess SDK 1.0FPS", "Last data packet :\n"
								+ HexString.bufferToHex(command));

						vFlushJunkData();

						// Send Last packet
						resbuf = sendFPPackets2(new byte[][] { command },
								RC, outSt, inSt);

						// The whole reply is unstuffed, so the indexes checked below count from
						// its first byte.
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
						command[0] = 0x02;
						command[1] = 0x01;
						command[command.length - 2] = 0x1B;
						command[command.length - 1] = 0x03;

						
						if(help) Log.d("Prowess SDK 1.0FPS", "Intermidiate data packet :\n"
								+ HexString.bufferToHex(command));
						vFlushJunkData();

						// Send intermidiate packet

						final String modmsg = "FPS Mode";

						send(modmsg, command, (byte) 0, outSt, inSt);

						RC++;

						SystemClock.sleep(1500L);

						byte[] response = receive(3, inSt);

						if (response[1] != (byte) 0xE2) {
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
				command[0] = 0x02;
				command[1] = 0x61;
				command[command.length - 2] = 0x1B;
				command[command.length - 1] = 0x03;

				
				if(help) Log.d("Prowess SDK 1.0FPS", "First data packet :\n"
						+ HexString.bufferToHex(command));

				vFlushJunkData();

				// Send first packet

				resbuf = sendFPPackets2(new byte[][] { command }, RC,
						outSt, inSt);

				resbuf = unStuff(resbuf);

				
				if(help) Log.d("Prowess SDK 1.0FPS", "responseBuffer is :" + HexString.bufferToHex(resbuf));

			}

			// The status 0x05 is at index 4, or at index 5 when index 2 holds 0x1B. With 0xFA at
			// index 6 or 7 this returns -4, otherwise 0.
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

			// 0x23 at index 3 followed by 0x03 at index 4 is read as a verify reply. 0x23 followed
			// by any other byte returns 0.
			if (resbuf[3] == 0x23) {
				if (resbuf[4] == 0x03) {

					// A match returns the template index plus one, so resbuf[8] = 0 returns 1. The
					// value 0xFF returns 0. resbuf[8] is a signed byte, so values from 0x80 up
					// would give a negative result.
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
		// Reached on an exception or on a reply that matches neither pattern above.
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

		int len = 0;
		try {
			// Each XON, XOFF or ESC becomes two bytes, matching getStuffedDataLen, so {0x11, 0x41}
			// becomes {0x1B, 0x12, 0x41}.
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

		final ByteBuffer unStuffedData = new ByteBuffer();
		try {
			for (int i = 0; i < data.length; i++) {
				switch (data[i]) {
				case 0x1B:
					// An ESC followed by any other byte drops both. A lone ESC as the last byte
					// makes data[i + 1] throw, and the bytes decoded so far are returned.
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
		if (isMSBLSB) {
			dataInt[0] = data[pos];
			dataInt[1] = data[pos + 1];
		} else {
			dataInt[0] = data[pos + 1];
			dataInt[1] = data[pos];
		}
		// The two bytes are parsed as hex, giving an unsigned value from 0 to 65535. With isMSBLSB
		// false, data[pos + 1] is taken as the high byte.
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
		// A one-byte hex result is padded with a zero high byte. With isMSBLSB false the pair
		// comes out low byte first, so 97 becomes 0x61, 0x00.
		final byte[] temp = HexString.hexToBuffer(Integer.toHexString(length));
		
		if(temp.length == 1){
			data[1] = temp[0];
		}else{
			data = temp;
		}
		
		if (isMSBLSB) {
			return data;
		} else {
			final byte x = data[0];
			data[0] = data[1];
			data[1] = x;
			return data;
		}
	}
	
	private static final byte[] LOOKUP1;

	private static final byte[] LOOKUP2;

	/**
	 * A table-driven 16-bit CRC starting from 0, 0, so empty input returns 0, 0. CRC[0] is placed
	 * before CRC[1] in the frame.
	 */
	private static byte[] calculateCRC(final byte[] data) {

		final byte[] CRC = new byte[2]; // 0,0
		short index = 0;
		for (int i = 0; i < data.length; i++) {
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

	/**
	 * Only IDs 0xA1 and 0xE1 end a response. Any other ID, including an unknown one, means another
	 * frame follows.
	 */
	private static boolean hasNextPacket(final byte packetID) {

		boolean hasNextDataPack = true;
		if ((packetID == (byte) 0xA1) || (packetID == (byte) 0xE1))
			hasNextDataPack = false;
		return hasNextDataPack;
	}

	
}
