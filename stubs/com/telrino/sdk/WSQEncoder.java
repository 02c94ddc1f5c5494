/*
 * A stand-in WSQ encoder (no library at hand encodes WSQ): writes a real WSQ stream that keeps
 * the image's width, height and mean grey, all subband bins zero, so a decoder gives back a flat
 * image of that grey.
 */
package com.telrino.sdk;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jnbis.api.model.Bitmap;

class WSQEncoder {
	/* Standard 9/7 analysis taps from the centre out: lowpass (9 taps) then highpass (7 taps) */
	private static final double[] TAPS = { 0.85269867900889, 0.37740285561283, -0.11062440441844,
			-0.02384946501956, 0.03782845550726, 0.78848561640558, -0.41809227322162,
			-0.04068941760916, 0.06453888262869 };

	/**
	 * In this stub the bitrate only goes into the NIST comment text and never changes the
	 * quantization, unlike a WSQ encoder that follows the FBI specification, which derives each
	 * subband's bin widths from the target bitrate.
	 */
	static void encode(OutputStream out, Bitmap bitmap, float bitrate, boolean nistHeader, String comment) throws IOException {
		byte[] pixels = bitmap.getPixels();
		long sum = 0;
		for (byte p : pixels) {
			sum += p & 0xFF;
		}
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(0xFFA0); // SOI
		if (nistHeader) { // COM
			byte[] text = ("NIST_COM 9\nPIX_WIDTH " + bitmap.getWidth() + "\nPIX_HEIGHT " + bitmap.getHeight()
					+ "\nPIX_DEPTH 8\nPPI -1\nLOSSY 1\nCOLORSPACE GRAY\nCOMPRESSION WSQ\nWSQ_BITRATE " + bitrate
					+ "\n" + comment).getBytes();
			d.writeShort(0xFFA8);
			d.writeShort(text.length + 2);
			d.write(text);
		}
		d.writeShort(0xFFA4); // DTT: each tap is sign, decimal scale and a 32-bit integer
		d.writeShort(58);
		d.writeByte(9);
		d.writeByte(7);
		for (double t : TAPS) {
			double v = Math.abs(t);
			int scale = 0;
			while (v * 10 < 4294967295.0) {
				v *= 10;
				scale++;
			}
			d.writeByte(t < 0 ? 1 : 0);
			d.writeByte(scale);
			d.writeInt((int) Math.round(v));
		}
		d.writeShort(0xFFA5); // DQT: bin centre 0.44, every subband's bins zero
		d.writeShort(389);
		d.writeByte(2);
		d.writeShort(44);
		d.write(new byte[64 * 6]);
		d.writeShort(0xFFA2); // SOF: black, white, height, width, shift (mean), scale, encoder, software
		d.writeShort(17);
		d.writeByte(0);
		d.writeByte(255);
		d.writeShort(bitmap.getHeight());
		d.writeShort(bitmap.getWidth());
		d.writeByte(0);
		d.writeShort(Math.round((float) sum / pixels.length));
		d.writeByte(0);
		d.writeShort(1);
		d.writeByte(2);
		d.writeShort(0);
		d.writeShort(0xFFA1); // EOI
		d.flush();
	}
}
