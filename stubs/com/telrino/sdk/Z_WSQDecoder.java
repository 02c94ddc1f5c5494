/*
 * Stand-in for the bundled WSQ decoder: hands on to jnbis's org.jnbis.internal.WsqDecoder.
 */
package com.telrino.sdk;

import java.io.IOException;
import java.io.InputStream;

import org.jnbis.api.model.Bitmap;
import org.jnbis.internal.WsqDecoder;

class Z_WSQDecoder {
	static Z_Bitmap decode(InputStream in) throws IOException {
		Bitmap b = new WsqDecoder().decode(in.readAllBytes());
		return new Z_Bitmap(b.getPixels(), b.getWidth(), b.getHeight(), b.getPpi(), b.getDepth(), b.getLossyFlag());
	}
}
