/*
 * Stand-in for the bundled WSQ codec's bitmap: hands on to jnbis's org.jnbis.api.model.Bitmap.
 */
package com.telrino.sdk;

import org.jnbis.api.model.Bitmap;

class Z_Bitmap extends Bitmap {
	Z_Bitmap(byte[] pixels, int width, int height, int ppi, int depth, int lossyflag) {
		super(pixels, width, height, ppi, depth, lossyflag);
	}
}
