/*
 * Stand-in for the Bluetooth handheld terminal (a device is not rebuilt here). It hands out a
 * stream pair that the library can be given, reads what the library writes on a thread of its
 * own, and answers as the terminal would from the mode it was last switched to. Each reply goes
 * into the input stream in one piece; the input stream is fed from a queue and never locks
 * itself, since the library polls available() inside synchronized (inSt).
 */
package com.telrino.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class SimulatedTerminal {
	/** Mode selectors of the mode command 8A C9 sel 04 chk. */
	public static final int MODE_PRINTER_MAG = 0x92, MODE_FPS = 0x91, MODE_PRIMARY_SC = 0x93,
			MODE_SECONDARY_SC = 0x94, MODE_SERIAL_PORT_1 = 0x96, MODE_SERIAL_PORT_2 = 0x99,
			MODE_SAM = 0x90, MODE_CLSCR = 0x98;

	private final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<byte[]>();
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final ArrayDeque<Byte> toHost = new ArrayDeque<Byte>();
	private final Thread worker;
	private volatile int mode = MODE_PRINTER_MAG;
	private volatile boolean silent = false;
	private volatile String serialNumber = "SLNO0001";
	private volatile String firmware = "V2.2";

	private final InputStream in = new InputStream() {
		@Override
		public int available() {
			swipeWhenListening();
			synchronized (toHost) {
				return toHost.size();
			}
		}

		@Override
		public int read() {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			synchronized (toHost) {
				while (toHost.isEmpty()) {
					try {
						toHost.wait();
					} catch (InterruptedException e) {
						return -1;
					}
				}
				int n = 0;
				while (n < len && !toHost.isEmpty())
					b[off + n++] = toHost.poll();
				return n;
			}
		}
	};

	private final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			byte[] c = new byte[len];
			System.arraycopy(b, off, c, 0, len);
			received.add(HexString.bufferToHex(c));
			written.add(c);
		}

		@Override
		public void flush() {
			flushedAt = received.size();
		}
	};

	public SimulatedTerminal() {
		worker = new Thread("SimulatedTerminal") {
			public void run() {
				try {
					while (true)
						handle(written.take());
				} catch (InterruptedException e) {
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	/** The stream the library reads the terminal's replies from. */
	public InputStream getInputStream() {
		return in;
	}

	/** The stream the library writes its commands to. */
	public OutputStream getOutputStream() {
		return out;
	}

	/** A silent terminal answers nothing at all. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** The serial number text, e.g. "SLNO..." (Impress) or "LEP..." (Leopard). */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/** The firmware text, e.g. "V2.2". */
	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	/** The mode selector the terminal was last switched to. */
	public int getMode() {
		return mode;
	}

	/** Each write the library made so far, as hex. */
	public List<String> getReceived() {
		return received;
	}

	/** Stops the terminal's thread. */
	public void close() {
		worker.interrupt();
	}

	/** Puts one reply into the input stream in one piece. */
	void reply(byte[] b) {
		if (silent)
			return;
		synchronized (toHost) {
			for (byte x : b)
				toHost.add(x);
			toHost.notifyAll();
		}
	}

	/** The head bytes, the text, then 04. */
	private static byte[] packet(String text, int... head) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int h : head)
			o.write(h);
		o.writeBytes(text.getBytes());
		o.write(0x04);
		return o.toByteArray();
	}

	private void handle(byte[] c) {
		if (c.length == 5 && c[0] == (byte) 0x8A && c[1] == (byte) 0xC9 && c[3] == 0x04) {
			mode = c[2] & 0xFF;
			reply(new byte[] { (byte) 0x80 });
			openSerialPort();
			return;
		}
		if (c.length == 4 && c[0] == (byte) 0x8A && c[1] == (byte) 0xCD && c[2] == (byte) 0x99) {
			reply(packet(serialNumber, 0x8A, 0xCD, 0x99));
		} else if (c.length == 3 && c[0] == (byte) 0x8A && c[1] == (byte) 0xCA) {
			reply(packet(firmware, 0x8A, 0xCA));
		} else if (c.length == 3 && c[0] == (byte) 0x8A && c[1] == (byte) 0xC8) {
			// reset
			mode = MODE_PRINTER_MAG;
			reply(new byte[] { (byte) 0x80 });
		} else if (!handleBaudChange(c)) {
			switch (mode) {
			case MODE_SERIAL_PORT_1: case MODE_SERIAL_PORT_2: handleSerial(c); break;
			default:
				break;
			}
		}
	}

	// ---- serial ports 1 and 2 ----
	/** The device on one serial port. */
	private static final class SerialPeer {
		volatile byte[] push;
		volatile java.util.function.UnaryOperator<byte[]> answer;
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	}

	private final SerialPeer[] serialPeers = { new SerialPeer(), new SerialPeer() };

	private SerialPeer serialPeer(int selector) {
		return selector == MODE_SERIAL_PORT_1 ? serialPeers[0] : selector == MODE_SERIAL_PORT_2 ? serialPeers[1] : null;
	}

	/** Bytes the device on port 1 or 2 sends once, when the library next opens that port. */
	public void setSerialPush(int port, byte[] data) {
		serialPeers[port - 1].push = data;
	}

	/** A scan on port 1 or 2: the text in ASCII ended by CR LF, as a barcode scanner sends it. */
	public void setBarcode(int port, String text) {
		setSerialPush(port, (text + "\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
	}

	/** How the device on port 1 or 2 answers each write the library makes there (null: no answer). */
	public void setSerialAnswer(int port, java.util.function.UnaryOperator<byte[]> answer) {
		serialPeers[port - 1].answer = answer;
	}

	/** All bytes the library sent to the device on port 1 or 2, as hex. */
	public String getSerialSent(int port) {
		SerialPeer p = serialPeers[port - 1];
		synchronized (p.sent) {
			return HexString.bufferToHex(p.sent.toByteArray());
		}
	}

	/** The port's pending bytes follow its ack 80 once the library has read the ack, in one piece. */
	private void openSerialPort() {
		SerialPeer p = serialPeer(mode);
		byte[] b = p == null ? null : p.push;
		if (b == null)
			return;
		p.push = null;
		try {
			for (int i = 0; i < 1000 && in.available() > 0; i++)
				Thread.sleep(5);
		} catch (Exception e) {
			return;
		}
		reply(b);
	}

	/** In a serial port's mode the data passes to the device untouched; its answer comes back. */
	private void handleSerial(byte[] c) {
		SerialPeer p = serialPeer(mode);
		synchronized (p.sent) {
			p.sent.writeBytes(c);
		}
		java.util.function.UnaryOperator<byte[]> a = p.answer;
		byte[] r = a == null ? null : a.apply(c);
		if (r != null && r.length > 0)
			reply(r);
	}

	// ---- mag card reader and baud changes ----
	private static final String SCRAMBLE_KEY = "IMPRESSIVE";
	/** The swipe's frames, sent once the library listens; null when no card is being swiped. */
	private List<byte[]> swipe;
	/** How many writes the library had made when it last flushed its output stream. */
	private volatile int flushedAt = -1;
	private volatile int peripheralMask = 0x07;

	/**
	 * A card swipe with these track texts (null for a track the card lacks). The terminal sends it
	 * when the library listens in printer/mag mode: it flushed its output and then polls without
	 * having written anything since.
	 */
	public synchronized void swipe(String track1, String track2, String track3) {
		swipe = new ArrayList<byte[]>();
		String[] texts = { track1, track2, track3 };
		int[] kinds = { 0xD0, 0xD1, 0xD3 };
		for (int t = 0; t < 3; t++)
			if (texts[t] != null)
				swipe.add(magFrame(kinds[t], texts[t]));
		flushedAt = -1;
	}

	/** A swipe the reader could not read: one swipe-error frame. */
	public synchronized void swipeError() {
		swipe = new ArrayList<byte[]>();
		swipe.add(magFrame(0xD2, ""));
		flushedAt = -1;
	}

	/** The peripherals the identity query reports (bit0 FPS, bit1/bit2 cards, bit5 SAM). */
	public void setPeripheralMask(int peripheralMask) {
		this.peripheralMask = peripheralMask;
	}

	private void swipeWhenListening() {
		List<byte[]> frames;
		synchronized (this) {
			if (swipe == null || mode != MODE_PRINTER_MAG || flushedAt != received.size())
				return;
			frames = swipe;
			swipe = null;
		}
		for (byte[] f : frames)
			reply(f);
	}

	/** 8A T data 04 LRC: each byte inverted, then rotated left by its key bits; LRC = XOR of T..04. */
	private static byte[] magFrame(int track, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x8A);
		o.write(track);
		int lrc = track ^ 0x04;
		for (int i = 0; i < text.length(); i++) {
			int k = SCRAMBLE_KEY.charAt(i % 10) & 7, x = ~text.charAt(i) & 0xFF;
			x = (x << k | x >> (8 - k)) & 0xFF;
			o.write(x);
			lrc ^= x;
		}
		o.write(0x04);
		o.write(lrc);
		return o.toByteArray();
	}

	/** Answers the baud change exchanges, whatever the mode; false for any other command. */
	private boolean handleBaudChange(byte[] c) {
		String hex = HexString.bufferToHex(c);
		boolean card = mode == MODE_PRIMARY_SC || mode == MODE_SECONDARY_SC || mode == MODE_SAM;
		if (hex.equals("8ACD9504"))
			reply(new byte[] { c[0], c[1], c[2], (byte) (peripheralMask >> 8), (byte) peripheralMask, 0x04 });
		else if (hex.equals("8AC704"))
			reply(new byte[] { (byte) 0x80 });
		else if (card && c.length == 6 && c[0] == 0x42 && c[2] == 0x02 && c[3] == 0x0A)
			reply(new byte[] { (byte) (c[1] == 0x40 ? 0xE6 : 0xF6) });
		else if (mode == MODE_FPS && c.length > 3 && c[0] == 0x02 && c[1] == 0x61 && c[3] == (byte) 0xEE)
			reply(fpsBaudReply(c[2], c[3]));
		else if (hex.matches("(AA){8}|010[15]|0080")) // the Bluetooth module
			reply(new byte[] { c[0], c[0] == (byte) 0xAA ? c[0] : 0 });
		else
			return false;
		return true;
	}

	/** The module's ack 02 E2 RC, then its reply 02 E1 stuff(RC id 01 00 00 CRC) 1B 03 (status 00). */
	private static byte[] fpsBaudReply(byte rc, byte id) {
		int[] body = { rc & 0xFF, id & 0xFF, 0x01, 0x00, 0x00, 0, 0 };
		int crc = 0;
		for (int i = 1; i < 5; i++) {
			crc ^= body[i] << 8;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		body[5] = crc & 0xFF;
		body[6] = (crc >> 8) & 0xFF;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(new byte[] { 0x02, (byte) 0xE2, rc, 0x02, (byte) 0xE1 });
		for (int x : body) {
			if (x == 0x11 || x == 0x13 || x == 0x1B) {
				o.write(0x1B);
				x = x == 0x1B ? x : x + 1;
			}
			o.write(x);
		}
		o.write(0x1B);
		o.write(0x03);
		return o.toByteArray();
	}
}
