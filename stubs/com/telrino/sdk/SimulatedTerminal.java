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
	private volatile int cut;
	private volatile String serialNumber = "SLNO0001";
	private volatile String firmware = "V2.2";

	private final InputStream in = new InputStream() {
		// Unlike a plain InputStream, asking available() here can itself queue a pending card
		// swipe before the count is taken.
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

		// Unlike the InputStream contract, a len of 0 does not return 0 at once: with nothing
		// queued it still waits for a reply. An interrupt while waiting ends the read with -1, as
		// at end of stream, rather than throwing.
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

		// OutputStream.flush does nothing by default. Here it records how many writes have arrived
		// so far, which swipeWhenListening compares against to tell that the library is now
		// listening.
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

	/** Cuts the next reply short to its first n bytes; the rest never comes. */
	public void cutNextReply(int n) {
		cut = n;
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
		if (cut > 0) {
			b = Arrays.copyOf(b, cut);
			cut = 0;
		}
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
			case MODE_PRIMARY_SC: case MODE_SECONDARY_SC: case MODE_SAM: handleGbp(c); break;
			case MODE_CLSCR: handleClscr(c); break;
			case MODE_FPS: handleFps(c); break;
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
		byte[] payload = { id, 0x01, 0x00, 0x00 };
		int crc = fpsCrc(payload);
		byte[] body = concat(new byte[] { rc }, payload, new byte[] { (byte) crc, (byte) (crc >> 8) });
		return concat(new byte[] { 0x02, (byte) 0xE2, rc, 0x02, (byte) 0xE1 }, fpsStuff(body, 0, body.length, true),
				new byte[] { 0x1B, 0x03 });
	}

	// ---- smart cards ----
	/** The card in each slot, by the slot's mode selector; null: no card. */
	private final Card[] slots = new Card[256];

	/** Puts a new card with this ATR (hex) into the slot MODE_PRIMARY_SC, MODE_SECONDARY_SC or MODE_SAM. */
	public void insertCard(int slot, String atr) {
		slots[slot] = new Card(HexString.hexToBuffer(atr), true);
	}

	/** Takes the card out of the slot. */
	public void removeCard(int slot) {
		slots[slot] = null;
	}

	/**
	 * A GBP frame 42 PCB LEN payload LRC to the reader of the current mode; the reader answers
	 * 42 PCB LEN STATUS data LRC, and nothing to what is not a whole frame.
	 */
	private void handleGbp(byte[] c) {
		if (c.length < 5 || c[0] != 0x42 || (c[2] & 0xFF) != c.length - 4 || Card.lrc(c, c.length) != 0)
			return;
		byte[] p = Arrays.copyOfRange(c, 3, c.length - 1);
		Card card = slots[mode];
		int status = 0;
		byte[] data = {};
		if (p[0] == 0x17 && p.length == 1) {
			data = new byte[] { (byte) (card == null ? 0 : card.powered ? 6 : 4) };
		} else if (p[0] == 0x17) {
			// operating mode: 00 47 ISO, 00 45 EMV, echoed
			if (p.length == 3 && p[1] == 0 && (p[2] == 0x47 || p[2] == 0x45))
				data = new byte[] { p[2] };
			else
				status = 0x1B;
		} else if (p[0] != 0x11 && p[0] != 0x12 && p[0] != 0x15) {
			status = 0x04; // unknown reader command
		} else if (card == null) {
			status = 0xFB; // no card
		} else if (p[0] == 0x12) {
			card.reset();
			data = card.atr;
		} else if (p[0] == 0x11) {
			card.powered = false;
		} else if (!card.powered) {
			status = 0x15; // card powered down
		} else {
			data = card.apdu(Arrays.copyOfRange(p, 1, p.length));
			// SW 90 00 is success; any other status word comes with E7
			status = data[data.length - 2] == (byte) 0x90 && data[data.length - 1] == 0 ? 0 : 0xE7;
		}
		byte[] r = new byte[data.length + 5];
		r[0] = 0x42;
		r[1] = c[1];
		r[2] = (byte) (data.length + 1);
		r[3] = (byte) status;
		System.arraycopy(data, 0, r, 4, data.length);
		r[r.length - 1] = Card.lrc(r, r.length - 1);
		reply(r);
	}

	/** A file of a card: its FCP, id, name, SFI, descriptor byte, bytes or records. */
	private static final class CardFile {
		byte[] fcp, name, data = {};
		int fid = -1, sfi = -1, type = -1;
		boolean active = true;
		final List<byte[]> records = new ArrayList<byte[]>();
	}

	/**
	 * A card: its ATR, power, and a flat store of files (the MF 3F00 first) that answers the
	 * ISO 7816-4 commands the library sends. A T=0 card answers 61xx where a command with data
	 * has data to give back, which GET RESPONSE then fetches.
	 */
	private static final class Card {
		private static final byte[] MF = HexString.hexToBuffer("62078201388302" + "3F00");
		final byte[] atr;
		final boolean t0;
		final List<CardFile> files = new ArrayList<CardFile>();
		boolean powered;
		CardFile current;
		byte[] pending;

		Card(byte[] atr, boolean t0) {
			this.atr = atr;
			this.t0 = t0;
			create(MF);
		}

		void reset() {
			powered = true;
			current = files.get(0);
			pending = null;
		}

		static byte lrc(byte[] b, int n) {
			byte x = 0;
			for (int i = 0; i < n; i++)
				x ^= b[i];
			return x;
		}

		static int num(byte[] b) {
			int n = 0;
			for (byte x : b)
				n = n << 8 | (x & 0xFF);
			return n;
		}

		/** data, then the status word */
		static byte[] sw(byte[] data, int sw) {
			byte[] r = java.util.Arrays.copyOf(data, data.length + 2);
			r[data.length] = (byte) (sw >> 8);
			r[data.length + 1] = (byte) sw;
			return r;
		}

		static byte[] sw(int sw) {
			return sw(new byte[0], sw);
		}

		/** CREATE FILE with the FCP 62 L {83 id, 84 DF name, 82 descriptor, 80 size, 88 SFI}. */
		int create(byte[] fcp) {
			if (fcp.length < 2 || fcp[0] != 0x62 || (fcp[1] & 0xFF) != fcp.length - 2)
				return 0x6A80;
			CardFile f = new CardFile();
			f.fcp = fcp;
			for (int i = 2; i + 1 < fcp.length; i += 2 + (fcp[i + 1] & 0xFF)) {
				byte[] v = Arrays.copyOfRange(fcp, i + 2, Math.min(fcp.length, i + 2 + (fcp[i + 1] & 0xFF)));
				switch (fcp[i]) {
				case (byte) 0x83: f.fid = num(v); break;
				case (byte) 0x84: f.name = v; break;
				case (byte) 0x82: f.type = v.length > 0 ? v[0] & 0xFF : -1; break;
				case (byte) 0x80: f.data = new byte[num(v)]; break;
				case (byte) 0x88: f.sfi = num(v) >> 3; break;
				default: break;
				}
			}
			if (f.fid < 0 || f.type < 0)
				return 0x6A80;
			if (find(0, Arrays.copyOfRange(fcp, 0, 0), f.fid) != null)
				return 0x6A89;
			if (f.sfi < 0)
				f.sfi = f.fid & 0x1F;
			files.add(f);
			current = f;
			return 0x9000;
		}

		/** P1 04: the DF of that name; otherwise the file of that id (2 data bytes, or fid). */
		CardFile find(int p1, byte[] d, int fid) {
			for (CardFile f : files)
				if (p1 == 4 ? java.util.Arrays.equals(f.name, d) : f.fid == (d.length == 2 ? num(d) : fid))
					return f;
			return null;
		}

		CardFile bySfi(int sfi) {
			for (CardFile f : files)
				if (f.sfi == sfi && f.type != 0x38)
					return f;
			return null;
		}

		/** One command APDU CLA INS P1 P2 [Lc data] [Le]; gives data and SW1 SW2. */
		byte[] apdu(byte[] a) {
			if (a.length < 4)
				return sw(0x6700);
			// Only short APDUs are parsed here. An extended-length command (an Lc byte of 00
			// followed by two length bytes, as ISO 7816-4 allows) fails the length check and gets
			// 6700. An Le of 00 is kept as 0, which the commands below treat as no limit rather
			// than as 256.
			int ins = a[1] & 0xFF, p1 = a[2] & 0xFF, p2 = a[3] & 0xFF, le = -1;
			byte[] d = {};
			if (a.length == 5) {
				le = a[4] & 0xFF;
			} else if (a.length > 5) {
				int lc = a[4] & 0xFF;
				if (a.length != 5 + lc && a.length != 6 + lc)
					return sw(0x6700);
				d = Arrays.copyOfRange(a, 5, 5 + lc);
				if (a.length == 6 + lc)
					le = a[5 + lc] & 0xFF;
			}
			byte[] r = pending;
			pending = null;
			if (ins == 0xC0) {
				// GET RESPONSE: Le bytes (00: all), 61xx while more is left
				if (r == null)
					return sw(0x6985);
				int n = le > 0 && le < r.length ? le : r.length;
				if (n < r.length)
					pending = Arrays.copyOfRange(r, n, r.length);
				return sw(Arrays.copyOfRange(r, 0, n), pending == null ? 0x9000 : 0x6100 | (pending.length & 0xFF));
			}
			r = run(ins, p1, p2, d, le);
			if (t0 && d.length > 0 && r.length > 2) {
				pending = Arrays.copyOfRange(r, 0, r.length - 2);
				return sw(0x6100 | (pending.length & 0xFF));
			}
			return r;
		}

		private byte[] run(int ins, int p1, int p2, byte[] d, int le) {
			switch (ins) {
			case 0xA4: { // SELECT; no data: the MF
				// Selection by path (ISO 7816-4 P1 08 or 09) is not modelled. Every P1 but 04 is
				// treated as selection by file identifier, so data that is not exactly two bytes
				// finds no file and gives 6A82. Any P2 but 0C returns the FCP, including the P2
				// values that ISO uses for FCI and FMD.
				CardFile f = d.length == 0 ? files.get(0) : find(p1, d, -1);
				if (f == null)
					return sw(0x6A82);
				current = f;
				if (!f.active)
					return sw(0x6283);
				return p2 == 0x0C ? sw(0x9000) : sw(f.fcp, 0x9000);
			}
			case 0xE0: // CREATE FILE
				return sw(create(d));
			case 0xE4: // DELETE FILE
			case 0x44: // ACTIVATE FILE
			case 0x04: { // DEACTIVATE FILE; no data: the current file
				CardFile f = d.length == 0 ? current : find(p1, d, -1);
				if (f == null)
					return sw(0x6A82);
				if (ins != 0xE4) {
					f.active = ins == 0x44;
				} else if (f == files.get(0)) {
					return sw(0x6985);
				} else {
					files.remove(f);
					if (current == f)
						current = files.get(0);
				}
				return sw(0x9000);
			}
			case 0xB0: // READ BINARY
			case 0xD0: // WRITE BINARY (ORs into the bytes)
			case 0xD6: // UPDATE BINARY
			case 0x0E: { // ERASE BINARY (to the offset in the data, or to the end)
				boolean sfi = (p1 & 0x80) != 0;
				CardFile f = sfi ? bySfi(p1 & 0x1F) : current;
				int off = sfi ? p2 : p1 << 8 | p2;
				if (f == null)
					return sw(0x6A82);
				if (f.type != 0x01)
					return sw(0x6981);
				if (!f.active)
					return sw(0x6985);
				current = f;
				if (off > f.data.length)
					return sw(0x6B00);
				if (ins == 0xB0)
					return sw(Arrays.copyOfRange(f.data, off, le > 0 ? Math.min(off + le, f.data.length) : f.data.length), 0x9000);
				if (ins == 0x0E) {
					int end = d.length == 2 ? num(d) : f.data.length;
					if (end < off || end > f.data.length)
						return sw(0x6A80);
					java.util.Arrays.fill(f.data, off, end, (byte) 0);
					return sw(0x9000);
				}
				if (off + d.length > f.data.length)
					return sw(0x6A84);
				for (int i = 0; i < d.length; i++)
					f.data[off + i] = (byte) (ins == 0xD0 ? f.data[off + i] | d[i] : d[i]);
				return sw(0x9000);
			}
			case 0xB2: // READ RECORD
			case 0xD2: // WRITE RECORD (ORs into the record)
			case 0xDC: // UPDATE RECORD
			case 0xE2: { // APPEND RECORD; P2: SFI << 3 | 04 (record number in P1), 00 to append
				CardFile f = (p2 >> 3) != 0 ? bySfi(p2 >> 3) : current;
				if (f == null)
					return sw(0x6A82);
				if (f.type == 0x01 || f.type == 0x38)
					return sw(0x6981);
				if (!f.active)
					return sw(0x6985);
				current = f;
				if (ins == 0xE2) {
					if ((p2 & 7) != 0)
						return sw(0x6A86);
					f.records.add(d);
					return sw(0x9000);
				}
				// Only the P2 low bits 100 (record number in P1) are served. The ISO 7816-4 first,
				// last, next and previous modes and the multi-record forms all give 6A86. P1 00,
				// which ISO uses for the current record, gives 6A83 here.
				if ((p2 & 7) != 4)
					return sw(0x6A86);
				if (p1 < 1 || p1 > f.records.size())
					return sw(0x6A83);
				byte[] rec = f.records.get(p1 - 1);
				if (ins == 0xB2)
					return sw(le > 0 && le < rec.length ? Arrays.copyOfRange(rec, 0, le) : rec, 0x9000);
				if (ins == 0xDC) {
					f.records.set(p1 - 1, d);
				} else {
					if (d.length > rec.length)
						return sw(0x6700);
					for (int i = 0; i < d.length; i++)
						rec[i] |= d[i];
				}
				return sw(0x9000);
			}
			default:
				return sw(0x6D00);
			}
		}
	}

	// ---- contactless ----
	/** The card in the contactless reader's field; null: none. */
	private volatile byte[] clscrAtq, clscrUid;
	private volatile Card clscrCard;

	/** Puts a new ISO 14443-4 A card with this ATQ and UID (hex) into the field; null ATQ: none. */
	public void setClscrCard(String atq, String uid) {
		clscrAtq = atq == null ? null : HexString.hexToBuffer(atq);
		clscrUid = atq == null ? null : HexString.hexToBuffer(uid);
		clscrCard = atq == null ? null : new Card(new byte[0], false);
	}

	/**
	 * A PN532 frame (after any wake-up bytes) 00 00 FF LEN LCS D4 cmd data DCS 00; the reader
	 * answers the ACK 00 00 FF 00 FF 00 and one frame D5 cmd+1 data in one piece.
	 */
	private void handleClscr(byte[] c) {
		int i = 0;
		while (i + 5 < c.length && !(c[i] == 0 && c[i + 1] == 0 && c[i + 2] == (byte) 0xFF))
			i++;
		int len = i + 5 < c.length ? c[i + 3] & 0xFF : 0;
		if (len < 2 || i + 5 + len > c.length || c[i + 5] != (byte) 0xD4)
			return;
		int cmd = c[i + 6] & 0xFF;
		byte[] d = Arrays.copyOfRange(c, i + 7, i + 5 + len);
		Card card = clscrCard;
		byte[] out;
		if (cmd == 0x14 || cmd == 0x16) { // SAMConfiguration; PowerDown gives status 00
			out = cmd == 0x14 ? new byte[0] : new byte[] { 0 };
		} else if (cmd == 0x60 && card == null) { // InAutoPoll: no target
			out = new byte[] { 0 };
		} else if (cmd == 0x60) {
			// 1 target, type 20 (106 kbps 14443-4 A): Tg 01, ATQ, SAK 20, UID length, UID, ATS 01
			byte[] t = { 1, 0x20, (byte) (clscrAtq.length + clscrUid.length + 4), 1 };
			out = concat(concat(t, clscrAtq), concat(new byte[] { 0x20, (byte) clscrUid.length }, concat(clscrUid, new byte[] { 1 })));
		} else if (cmd == 0x40) { // InDataExchange to target 1: status 00 and the card's answer, or 01 (time-out)
			out = card == null || d.length < 1 || d[0] != 1 ? new byte[] { 1 } : concat(new byte[] { 0 }, card.apdu(Arrays.copyOfRange(d, 1, d.length)));
		} else {
			// the ACK, then the syntax error frame
			reply(HexString.hexToBuffer("0000FF00FF00" + "0000FF01FF7F8100"));
			return;
		}
		byte[] body = concat(new byte[] { (byte) 0xD5, (byte) (cmd + 1) }, out);
		int sum = 0;
		for (byte b : body)
			sum += b & 0xFF;
		byte[] head = HexString.hexToBuffer("0000FF00FF00" + "0000FF");
		reply(concat(concat(head, new byte[] { (byte) body.length, (byte) -body.length }), concat(body, new byte[] { (byte) -sum, 0 })));
	}

	// ---- FPS ----
	// A plain fingerprint module: frames 02 PID stuff(RC payload CRClo CRChi) 1B 03 with payloads
	// as ILV (id, 2-byte little-endian length or FF FF and 4 bytes, value). It acknowledges each
	// host frame with 02 E2 RC and sends its own frames one at a time, the next on each 02 62.

	private volatile byte[] fpsPrint;
	private volatile int fpsQuality;
	private volatile String fpsName = "FP MODULE", fpsVersion = "1.0", fpsLicences = "";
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
		reply(concat(new byte[] { 0x02, (byte) (good ? 0xE2 : 0xE4) }, fpsStuff(body, 0, 1, true)));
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
			fpsSend(fpsIlv(0x05, concat(new byte[] { 0 }, fpsIlv(cmd[3], text.getBytes()))), 1024);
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
			byte[] value = concat(new byte[] { 0, 0, -1, -1, -1, -1 },
					fpsIlv(format, format == 0x03 ? fpsPkmat(print) : fpsTemplate(print)));
			List<byte[]> image = fpsValues(cmd, 11, 0x3D);
			int kind = image.isEmpty() ? 0 : image.get(0)[4] & 0xFF;
			byte[] img = image.isEmpty() ? new byte[0] : fpsImage(print, kind);
			byte[] answer = fpsIlv(0x21, image.isEmpty() ? value : concat(value, fpsIlv(0x3D, img)));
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
			byte[] body = concat(new byte[] { (byte) fpsRc }, part, new byte[] { (byte) crc, (byte) (crc >> 8) });
			fpsPending.add(concat(new byte[] { 0x02, (byte) pid }, fpsStuff(body, 0, body.length, true),
					new byte[] { 0x1B, 0x03 }));
		}
	}

	/** ISO 19794-2 record: 24-byte header, finger view (quality at 26, minutiae count), minutiae. */
	private byte[] fpsTemplate(byte[] print) {
		int len = 30 + print.length;
		return concat("FMR\0 20\0".getBytes(), new byte[] { (byte) (len >> 24), (byte) (len >> 16),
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
			return concat(header, fpsCompress(px));
		if (kind == 0x9C)
			return concat(header, new byte[12], fpsWsq((int) (sum / px.length)));
		return concat(header, px);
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

	/** A WSQ stream of a flat grey, as the encoder stand-in writes it. */
	private static byte[] fpsWsq(int grey) {
		byte[] flat = new byte[256 * 400];
		Arrays.fill(flat, (byte) grey);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try {
			WSQEncoder.encode(o, new org.jnbis.api.model.Bitmap(flat, 256, 400, -1, 8, 1), 0.75f, false, "");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return o.toByteArray();
	}

	private static byte[] fpsIlv(int id, byte[] value) {
		int n = value.length;
		byte[] head = n < 0xFFFF ? new byte[] { (byte) id, (byte) n, (byte) (n >> 8) }
				: new byte[] { (byte) id, -1, -1, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
		return concat(head, value);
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

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.writeBytes(p);
		return o.toByteArray();
	}
}
