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
		} else {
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
}
