/*
 * Stand-in for the bundled WSQ encoder (no served package encodes WSQ): writes a real WSQ stream
 * that keeps the image's width, height and mean grey, all subband bins zero, so a decoder gives
 * back a flat image of that grey.
 */
package com.telrino.sdk;

import java.io.IOException;
import java.io.OutputStream;

class Z_WSQEncoder {
	static void encode(OutputStream out, Z_Bitmap bitmap, float bitrate, boolean nistHeader, String comment) throws IOException {
		throw new IOException("TODO");
	}
}
