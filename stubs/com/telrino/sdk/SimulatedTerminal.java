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
import java.util.Arrays;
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
			case MODE_FPS: handleFps(c); break;
			default:
				break;
			}
		}
	}

	// ---- FPS ----
	// A plain fingerprint module: frames 02 PID stuff(RC payload CRClo CRChi) 1B 03 with payloads
	// as ILV (id, 2-byte little-endian length or FF FF and 4 bytes, value). It acknowledges each
	// host frame with 02 E2 RC and sends its own frames one at a time, the next on each 02 62.

	private volatile byte[] fpsPrint;
	private volatile int fpsQuality;
	private volatile String fpsName = "MSO 1300", fpsVersion = "09.01", fpsLicences = "";
	private final ArrayDeque<byte[]> fpsPending = new ArrayDeque<byte[]>();
	private final ByteArrayOutputStream fpsCommand = new ByteArrayOutputStream();
	private byte[] fpsLast;
	private int fpsRc;

	/**
	 * Places a finger on the scanner: its print is taken as its minutiae (6 bytes each), with a
	 * quality of 0 to 100. null takes the finger away, so captures and verifications time out.
	 */
	public void placeFinger(byte[] print, int quality) {
		fpsPrint = print;
		fpsQuality = quality;
	}

	/** The texts the module gives as its product name (B8), version (74) and licences (BF). */
	public void setFpsDetails(String name, String version, String licences) {
		fpsName = name;
		fpsVersion = version;
		fpsLicences = licences;
	}

	private void handleFps(byte[] c) {
		if (c.length < 3 || c[0] != 0x02)
			return;
		int pid = c[1] & 0xFF;
		if (pid == 0x62 || pid == 0x64) { // the host's ACK takes the next frame, its NACK the last again
			if (pid == 0x62)
				fpsLast = fpsPending.poll();
			if (fpsLast != null)
				reply(fpsLast);
			return;
		}
		byte[] body = fpsStuff(c, 2, c.length - 2, false);
		byte[] payload = Arrays.copyOfRange(body, 1, body.length - 2);
		int crc = fpsCrc(payload);
		boolean good = body[body.length - 2] == (byte) crc && body[body.length - 1] == (byte) (crc >> 8);
		reply(fpsConcat(new byte[] { 0x02, (byte) (good ? 0xE2 : 0xE4) }, fpsStuff(body, 0, 1, true)));
		if (!good)
			return;
		fpsCommand.writeBytes(payload);
		if (pid == 0x41 || pid == 0x01)
			return; // first and middle parts of a long command
		byte[] cmd = fpsCommand.toByteArray();
		fpsCommand.reset();
		fpsPending.clear();
		fpsAnswer(cmd);
		fpsLast = fpsPending.poll();
		if (fpsLast != null)
			reply(fpsLast);
	}

	private void fpsAnswer(byte[] cmd) {
		byte[] print = fpsPrint;
		switch (cmd[0]) {
		case 0x05: { // device details of the type asked for, as an ILV after the status
			String text = cmd[3] == (byte) 0xB8 ? fpsName : cmd[3] == 0x74 ? fpsVersion : fpsLicences;
			fpsSend(fpsIlv(0x05, fpsConcat(new byte[] { 0 }, fpsIlv(cmd[3], text.getBytes()))), 1024);
			break;
		}
		case 0x20: { // the finger on the scanner against one template (ISO in 3F, PKMAT in 35)
			List<byte[]> iso = fpsValues(cmd, 8, 0x3F);
			byte[] t = iso.isEmpty() ? fpsValues(cmd, 8, 0x35).get(0) : fpsValues(iso.get(0), 0, 0x6E).get(0);
			boolean match = print != null && Arrays.equals(t, iso.isEmpty() ? fpsPkmat(print) : fpsTemplate(print));
			fpsSend(fpsIlv(0x20, new byte[] { (byte) (print == null ? 0xFA : 0), (byte) (match ? 1 : 0) }), 1024);
			break;
		}
		case 0x23: { // the search template (first 3F) against the references (the other 3F)
			List<byte[]> blocks = fpsValues(cmd, 5, 0x3F);
			byte[] search = fpsValues(blocks.get(0), 0, 0x6E).get(0);
			int found = -1;
			for (int i = 1; i < blocks.size() && found < 0; i++)
				if (Arrays.equals(search, fpsValues(blocks.get(i), 0, 0x6E).get(0)))
					found = i - 1;
			fpsSend(fpsIlv(0x23, new byte[] { 0, (byte) (found < 0 ? 0 : 1), (byte) found }), 1024);
			break;
		}
		case 0x21: { // capture: status messages as the mask in 34 asks, then template (38) and image (3D)
			int mask = fpsValues(cmd, 11, 0x34).get(0)[0] & 0xFF;
			for (int a = 0; a < cmd[7]; a++)
				for (int sub : new int[] { 0x01, 0x40, 0x80 })
					if ((mask & sub) != 0 && (sub == 0x01 || print != null))
						fpsSend(fpsIlv(0x71, new byte[] { 0, (byte) sub, 1, 0,
								(byte) (sub != 0x01 ? fpsQuality * 255 / 100 : print == null ? 0 : 8) }), 1024);
			if (print == null) {
				fpsSend(fpsIlv(0x21, new byte[] { (byte) 0xFA, 0, 0, 0, 0 }), 1024);
				break;
			}
			byte format = fpsValues(cmd, 11, 0x38).get(0)[0];
			// status 00, 00, no database record (FF FF FF FF), then the template in the format asked for
			byte[] value = fpsConcat(new byte[] { 0, 0, -1, -1, -1, -1 },
					fpsIlv(format, format == 0x03 ? fpsPkmat(print) : fpsTemplate(print)));
			List<byte[]> image = fpsValues(cmd, 11, 0x3D);
			int kind = image.isEmpty() ? 0 : image.get(0)[4] & 0xFF;
			byte[] img = image.isEmpty() ? new byte[0] : fpsImage(print, kind);
			byte[] answer = fpsIlv(0x21, image.isEmpty() ? value : fpsConcat(value, fpsIlv(0x3D, img)));
			// an image's data follows in frames of its own, after the template and the image's header
			fpsSend(answer, image.isEmpty() ? 1024 : answer.length - img.length + (kind == 0x9C ? 24 : 12));
			break;
		}
		default:
			break;
		}
	}

	/** Queues a payload as one E1 frame, or as C1 (first bytes), 81.., A1 frames of up to 1024. */
	private void fpsSend(byte[] payload, int first) {
		for (int off = 0, end; off < payload.length; off = end) {
			end = Math.min(payload.length, off == 0 ? first : off + 1024);
			int pid = 0x81 | (off == 0 ? 0x40 : 0) | (end == payload.length ? 0x20 : 0);
			byte[] part = Arrays.copyOfRange(payload, off, end);
			int crc = fpsCrc(part);
			do // the module's own RC, never one that needs stuffing
				fpsRc = (fpsRc + 1) & 0xFF;
			while (fpsRc == 0x11 || fpsRc == 0x13 || fpsRc == 0x1B);
			byte[] body = fpsConcat(new byte[] { (byte) fpsRc }, part, new byte[] { (byte) crc, (byte) (crc >> 8) });
			fpsPending.add(fpsConcat(new byte[] { 0x02, (byte) pid }, fpsStuff(body, 0, body.length, true),
					new byte[] { 0x1B, 0x03 }));
		}
	}

	/** ISO 19794-2 record: 24-byte header, finger view (quality at 26, minutiae count), minutiae. */
	private byte[] fpsTemplate(byte[] print) {
		int len = 30 + print.length;
		return fpsConcat("FMR\0 20\0".getBytes(), new byte[] { (byte) (len >> 24), (byte) (len >> 16),
				(byte) (len >> 8), (byte) len, 0, 0, 1, 0, 1, (byte) 0x90, 0, (byte) 197, 0, (byte) 197, 1, 0,
				0, 0, (byte) fpsQuality, (byte) (print.length / 6) }, print, new byte[2]);
	}

	/** The 512-byte PKMAT template: the print's bytes over and over. */
	private static byte[] fpsPkmat(byte[] print) {
		byte[] t = new byte[512];
		for (int i = 0; i < t.length; i++)
			t[i] = print[i % print.length];
		return t;
	}

	/**
	 * The 256x400 image, 16x16 tiles each of one print byte's grey, after the 12-byte header
	 * (rows, columns, 500 dpi, kind, 8 bits): raw (2C), compressed (3C) or WSQ (9C, with 12 more
	 * bytes before the stream).
	 */
	private static byte[] fpsImage(byte[] print, int kind) {
		byte[] px = new byte[256 * 400];
		long sum = 0;
		for (int i = 0; i < px.length; i++) {
			px[i] = print[(i / 4096 * 16 + i % 256 / 16) % print.length];
			sum += px[i] & 0xFF;
		}
		byte[] header = { 0, 0x0A, (byte) 0x90, 1, 0, 1, (byte) 0xF4, 1, (byte) 0xF4, 1, (byte) kind, 8 };
		if (kind == 0x3C)
			return fpsConcat(header, fpsCompress(px));
		if (kind == 0x9C)
			return fpsConcat(header, new byte[12], fpsWsq((int) (sum / px.length)));
		return fpsConcat(header, px);
	}

	/**
	 * Compressed form: 11 00 (two packs, the 2x2 block greys at shift 1, no detail components),
	 * then the block greys as differences from the one before, arithmetic coded, and an empty pack.
	 */
	private static byte[] fpsCompress(byte[] px) {
		int[] d = new int[128 * 200];
		for (int k = 0, last = 0; k < d.length; k++) {
			int g = px[k / 128 * 512 + k % 128 * 2] & 0xFF;
			d[k] = (g - last) & 0xFF;
			last = g;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x11);
		o.write(0x00);
		fpsArith(o, d);
		fpsArith(o, new int[0]);
		return o.toByteArray();
	}

	/**
	 * One pack: the 256 symbol counts (scaled to at most 8000; under 128 one byte, else C0 with the
	 * low six bits and a byte of the rest), then the symbols arithmetic coded in 16 bits, padded to
	 * as many bytes as the decoder reads.
	 */
	private static void fpsArith(ByteArrayOutputStream o, int[] sym) {
		int[] count = new int[256], cum = new int[257];
		for (int s : sym)
			count[s]++;
		for (int s = 0; s < 256; s++) {
			if (count[s] > 0)
				count[s] = Math.max(1, count[s] * 8000 / sym.length);
			cum[s + 1] = cum[s] + count[s];
			o.write(count[s] < 128 ? count[s] : 0xC0 | (count[s] & 0x3F));
			if (count[s] >= 128)
				o.write(count[s] >> 6);
		}
		StringBuilder bits = new StringBuilder();
		long low = 0, high = 0xFFFF;
		int pending = 0, shifts = 0;
		for (int s : sym) {
			long range = high - low + 1;
			high = low + range * cum[s + 1] / cum[256] - 1;
			low = low + range * cum[s] / cum[256];
			while (true) {
				if (high < 0x8000 || low >= 0x8000) {
					int bit = high < 0x8000 ? 0 : 1;
					bits.append(bit).append(String.valueOf(1 - bit).repeat(pending));
					pending = 0;
					low -= bit * 0x8000;
					high -= bit * 0x8000;
				} else if (low >= 0x4000 && high < 0xC000) {
					pending++;
					low -= 0x4000;
					high -= 0x4000;
				} else
					break;
				low *= 2;
				high = high * 2 + 1;
				shifts++;
			}
		}
		bits.append(low < 0x4000 ? "0" + "1".repeat(pending + 1) : "1" + "0".repeat(pending + 1));
		while (bits.length() < 16 + shifts || bits.length() % 8 != 0)
			bits.append('0');
		for (int i = 0; i < bits.length(); i += 8)
			o.write(Integer.parseInt(bits.substring(i, i + 8), 2));
	}

	/**
	 * A WSQ stream of a flat grey: SOI, the 7/9 filters (DTT), zero quantizer bins (DQT), the frame
	 * (SOF) with the grey as its shift, EOI.
	 */
	private static byte[] fpsWsq(int grey) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		fpsShorts(o, 0xFFA0, 0xFFA4, 58, 0x0709);
		for (double f : new double[] { 0.78848561640558, -0.41809227322162, -0.04068941760916, 0.06453888262870,
				0.85269867900889, 0.37740285561283, -0.11062440441844, -0.02384946501956, 0.03782845550726 }) {
			long v = Math.round(Math.abs(f) * 1e9);
			fpsShorts(o, (f < 0 ? 0x100 : 0) | 9, (int) (v >> 16), (int) v);
		}
		fpsShorts(o, 0xFFA5, 389);
		o.writeBytes(new byte[3 + 64 * 6]);
		fpsShorts(o, 0xFFA2, 17, 0x00FF, 400, 256);
		o.write(0);
		fpsShorts(o, grey, 0, 0x0102, 0, 0xFFA1); // shift, scale 1, encoder 2, software 0
		return o.toByteArray();
	}

	private static void fpsShorts(ByteArrayOutputStream o, int... v) {
		for (int x : v) {
			o.write(x >> 8);
			o.write(x);
		}
	}

	private static byte[] fpsIlv(int id, byte[] value) {
		int n = value.length;
		byte[] head = n < 0xFFFF ? new byte[] { (byte) id, (byte) n, (byte) (n >> 8) }
				: new byte[] { (byte) id, -1, -1, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
		return fpsConcat(head, value);
	}

	/** The values of the ILVs with this id in the run of ILVs from p[from]. */
	private static List<byte[]> fpsValues(byte[] p, int from, int id) {
		List<byte[]> found = new ArrayList<byte[]>();
		for (int i = from; i + 3 <= p.length;) {
			int n = (p[i + 1] & 0xFF) | (p[i + 2] & 0xFF) << 8, v = i + 3;
			if (n == 0xFFFF) {
				n = (p[i + 3] & 0xFF) | (p[i + 4] & 0xFF) << 8 | (p[i + 5] & 0xFF) << 16 | (p[i + 6] & 0xFF) << 24;
				v = i + 7;
			}
			if ((p[i] & 0xFF) == id)
				found.add(Arrays.copyOfRange(p, v, v + n));
			i = v + n;
		}
		return found;
	}

	/** Stuffs (11 to 1B 12, 13 to 1B 14, 1B to 1B 1B) or unstuffs b[from..to). */
	private static byte[] fpsStuff(byte[] b, int from, int to, boolean stuff) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = from; i < to; i++) {
			int x = b[i] & 0xFF;
			if (stuff && (x == 0x11 || x == 0x13 || x == 0x1B)) {
				o.write(0x1B);
				o.write(x == 0x1B ? x : x + 1);
			} else if (!stuff && x == 0x1B && i + 1 < to) {
				x = b[++i] & 0xFF;
				o.write(x == 0x1B ? x : x - 1);
			} else
				o.write(x);
		}
		return o.toByteArray();
	}

	/** CRC-16/XMODEM. */
	private static int fpsCrc(byte[] b) {
		int crc = 0;
		for (byte x : b) {
			crc ^= (x & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	private static byte[] fpsConcat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.writeBytes(p);
		return o.toByteArray();
	}
}
