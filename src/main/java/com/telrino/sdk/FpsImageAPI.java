/*
 * Decodes and converts fingerprint images held as a 12-byte header followed by one grayscale byte
 * per pixel, with the row count at header bytes 2-3 and the column count at bytes 4-5, low byte
 * first. A compressed image is expanded in stages: the header gives the output size, each pack
 * reads a symbol histogram and runs a 16-bit arithmetic decoder over it, and an inverse 2x2
 * transform rebuilds the pixels from the decoded component planes. Other public methods turn raw
 * data into an 8-bit grayscale BMP, an ISO record with a fixed header, or a WSQ stream; turn WSQ
 * back into raw or BMP; and pad an Android bitmap into a 24-bit BMP. The histogram tables are
 * static and shared by the decode steps, so one decompression must finish before another starts.
 * Most public methods catch exceptions and return null on failure.
 */
package com.telrino.sdk;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jnbis.api.Jnbis;

public class FpsImageAPI {

	private static final String TAG = "Prowess SDK 1.0FpsImageAPI";
	private static final boolean help = Setup.help;

	/**
	 * After COMP_read_histo runs, holds the cumulative upper bound for each symbol; before that it
	 * holds raw counts. Only the first 256 of the 1024 slots are used. COMP_read_histo writes it,
	 * and the arithmetic decoder and the symbol search read it.
	 */
	static private int[] g_pui_HistoCount; /* histo : list of symbol count */

	/**
	 * Holds the exclusive lower bound for each symbol. For counts 3, 0, 5 the upper bounds are 3,
	 * 3, 8 and these lower bounds are 0, 3, 3, so symbol 2 owns the interval from 3 up to 8.
	 */
	static private int[] g_pui_HistoLeftCount; /* histo : list of symbol
												 * cumulated to left count */
	static private int g_i_HistoTotalCount; /*
											 * histo : total count of samples
											 */

	private static final int ONE = 65535;
	/**
	 * These are the quarter, half and three-quarter points of the 16-bit coding interval whose top
	 * is ONE. The decoder rescales whenever low and high fall on the same side of these marks.
	 */
	private static final int QTR = 16384;
	private static final int HALF = 32768;
	private static final int THREEQTR = 49152;

	private static int Rawsizereq = 5;

	/* Compression return codes */
	private static final int COMPRESS_RET_BAD_PARAMETER = (-691);
	/**
	 * COMP_uncompress_image returns these low-level codes. COMPRESS_uncompress_image maps them
	 * onto the MORPHOERR codes further down.
	 */
	private static final int COMPRESS_INVALID_IMAGE = (-692);
	private static final int COMPRESS_RET_ALLOC_FAILED = (-6);
	private static final int MORPHOERR_BADPARAMETER = (-5);

	private static final int COMPRESS_OVER_SIZE = (-376);
	private static final int COMPRESS_RET_CORRUPTED_IMAGE = (-690);

	/* return codes (in addition to MORPHOERR_ codes) */
	private static final int MORPHOERR_MEMORY_PC = (-6);
	private static final int MORPHOERR_INTERNAL = (-1);

	private static final int MORPHO_OK = 0;

	/**
	 * BMP rows must span a multiple of 4 bytes. BYTE_PER_PIXEL is the 3 bytes each 24-bit pixel
	 * takes in bGetBmpFileData.
	 */
	private static final int BMP_WIDTH_OF_TIMES = 4;
	private static final int BYTE_PER_PIXEL = 3;

	/**
	 * Function to get uncompressed raw data from compressed raw data
	 * 
	 * @param bCompressedRawData
	 * @return Returns byte array of Uncompressed data, returns null if data
	 *         uncompression fails
	 */
	public static byte[] bGetUncompressedRawData(final byte[] bCompressedRawData) {
		Setup.Log.d(TAG, "bGetUncompressedRawData");
		try {
			if (bCompressedRawData == null || bCompressedRawData.length == 0) {
				if (bCompressedRawData == null) {
					Setup.Log.e(TAG, "Invalid bCompressedRawData ");
				} else {
					Setup.Log.e(TAG, "Invalid bCompressedRawData Length "
							+ bCompressedRawData.length);
				}
				return null;
			}
			int UncompressedImageSize = 0;

			// The size comes from the header: 12 plus columns times rows, so 256 columns and 400
			// rows give 102412 bytes. If the header is rejected, the helper returns a negative
			// code, the allocation below throws, and the catch returns null.
			UncompressedImageSize = Compress_Getrawimagesize(
					bCompressedRawData, bCompressedRawData.length);
			byte[] bUcompressedImageData = new byte[UncompressedImageSize];
			// A negative result means decoding failed, and the partly filled buffer is dropped.
			if (COMPRESS_uncompress_image(bCompressedRawData,
					bCompressedRawData.length, bUcompressedImageData,
					bUcompressedImageData.length) < 0)
				return null;

			return bUcompressedImageData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*------------------------------------------------
	 * function : Compress_Getrawimagesize.
	 *------------------------------------------------*/
	private static int Compress_Getrawimagesize(
			byte[] Compressedimagewh,
			int Compressedimagesize)
	{
		int Headersize;
		int Colomnsize0byte;
		int Colomnsize1byte;
		int Rowsize0byte;
		int Rowsize1byte;
		int NoofColumns;
		int NoofRows;
		// Returns the raw size including its 12-byte header, or MORPHOERR_BADPARAMETER.
		if (Compressedimagewh == null) {
			return MORPHOERR_BADPARAMETER;
		}

		if (Compressedimagesize <= 0) {
			return MORPHOERR_BADPARAMETER;
		}
		// Only data starting with bytes 0x00 0x0A is accepted. Masking with 0xff keeps each byte
		// unsigned, so row bytes 0x90, 0x01 give 0x90 + 1 * 256 = 400.
		if ((Compressedimagewh[0] == 0) && (Compressedimagewh[1] == 0x0a)) {
			Colomnsize0byte = (Compressedimagewh[4] & 0xff);
			Colomnsize1byte = (Compressedimagewh[5] & 0xff);
			Rowsize0byte = (Compressedimagewh[2] & 0xff);
			Rowsize1byte = (Compressedimagewh[3] & 0xff);
			NoofColumns = Colomnsize0byte + (Colomnsize1byte * 256);
			NoofRows = Rowsize0byte + (Rowsize1byte * 256);

			Headersize = 12;
			int UncompressedImageSize = Headersize + (NoofColumns * NoofRows);

			return UncompressedImageSize;
		}

		return MORPHOERR_BADPARAMETER;
	}

	/*
	 * ---------------------------------------------- * Function: uncompress
	 * image data with its 12-byte header *
	 * ----------------------------------------------
	 */
	private static int COMPRESS_uncompress_image(
			byte[] CompressedImageWithHeader,
			int CompressedImageWithHeaderSize,
			byte[] RawImageWithHeader,
			int RawImageWithHeaderSize)
	{
		int l_i_Ret1;
		int NoofColumns;
		int NoofRows;
		int Colomnsize0byte;
		int Colomnsize1byte;
		int Rowsize0byte;
		int Rowsize1byte;
		byte[] Header;
		byte[] Ucompressedimagewoh;
		byte[] CompressedImage;
		// Returns 0 on success or a MORPHOERR code.
		if (CompressedImageWithHeader == null) {
			return MORPHOERR_BADPARAMETER;
		}
		if (CompressedImageWithHeaderSize < 12) {
			return MORPHOERR_BADPARAMETER;
		}

		if (RawImageWithHeader == null) {
			return MORPHOERR_BADPARAMETER;
		}
		// The raw buffer must be strictly larger than the compressed input. Both payloads lose the
		// same 12 header bytes, so CompressedImage below is always big enough to hold the
		// compressed payload.
		if (RawImageWithHeaderSize <= CompressedImageWithHeaderSize) {
			return MORPHOERR_BADPARAMETER;
		}

		// Ucompressedimagewoh holds exactly the pixel bytes. CompressedImage has the same length,
		// but only its first (compressed size - 12) bytes are filled.
		Header = new byte[12];
		Ucompressedimagewoh = new byte[RawImageWithHeaderSize - 12];
		CompressedImage = new byte[RawImageWithHeaderSize - 12];
		/* Copy the compressed data, skipping the 12-byte header */
		System.arraycopy(CompressedImageWithHeader, 12, CompressedImage, 0,
				(CompressedImageWithHeaderSize - 12));

		// The dimensions are read from the compressed header, so the caller's raw size must equal
		// columns times rows plus 12 for the final copy to fill the buffer exactly.
		Colomnsize0byte = (CompressedImageWithHeader[4] & 0xff);
		Colomnsize1byte = (CompressedImageWithHeader[5] & 0xff);
		Rowsize0byte = (CompressedImageWithHeader[2] & 0xff);
		Rowsize1byte = (CompressedImageWithHeader[3] & 0xff);

		NoofColumns = Colomnsize0byte + (Colomnsize1byte * 256);
		NoofRows = Rowsize0byte + (Rowsize1byte * 256);

		Setup.Log.d(TAG, "NoofRows : " + NoofRows);
		Setup.Log.d(TAG, "NoofColumns: " + NoofColumns);

		// Mode 0 is the only mode the decoder accepts.
		l_i_Ret1 = COMP_uncompress_image(
				0,
				Ucompressedimagewoh,
				NoofColumns,
				NoofRows,
				CompressedImage,
				CompressedImageWithHeaderSize - 12);

		if (l_i_Ret1 < 0) {
			// Bad parameter becomes internal error, and allocation failure stays -6. Invalid,
			// corrupted or over-size data become bad parameter. Any other code, such as the -11
			// from a malformed histogram, becomes internal error.
			switch (l_i_Ret1) {
			case COMPRESS_RET_BAD_PARAMETER:
				return MORPHOERR_INTERNAL;
			case COMPRESS_RET_ALLOC_FAILED:
				return MORPHOERR_MEMORY_PC;

			case COMPRESS_INVALID_IMAGE:
			case COMPRESS_RET_CORRUPTED_IMAGE:
			case COMPRESS_OVER_SIZE:
				return MORPHOERR_BADPARAMETER;

			default:
				return MORPHOERR_INTERNAL;
			}
		} else {
			// On success, the first 10 header bytes, dimensions included, are carried over
			// unchanged. Bytes 10 and 11 get fixed values, and the pixels follow from offset 12.
			System.arraycopy(CompressedImageWithHeader, 0, RawImageWithHeader,
					0, 10);

			RawImageWithHeader[10] = 44;
			RawImageWithHeader[11] = 8;

			System.arraycopy(Ucompressedimagewoh, 0, RawImageWithHeader, 12,
					(RawImageWithHeaderSize - 12));
			l_i_Ret1 = 0;
		}

		return l_i_Ret1;
	}

	/*
	 * ---------------------------------------------- * Function: uncompress
	 * image * ----------------------------------------------
	 */
	private static int COMP_uncompress_image(
			int i_i_Mode,
			byte[] o_puc_Image,
			int i_i_NCol,
			int i_i_NLin,
			byte[] i_puc_CompressedImage,
			int i_i_CompressedImageSize)
	{
		/* we apply the inverse operator */
		int[] l_i_Param = new int[4]; // pack count, then one per component
		int[] l_i_Offset = new int[4];
		int[] l_i_Size = new int[4];
		int l_i_Ret; // Returned error code
		int l_i_LoopIndex;
		int l_i_SizeUsed = 0;
		byte[] l_puc_TempoImage; // intermediate buffer, used to unpack

		int k = 0;

		// Returns a non-negative value on success, or one of the COMPRESS codes above.
		if (i_i_Mode != 0) {
			return COMPRESS_RET_BAD_PARAMETER;
		}

		if (o_puc_Image == null) {
			return COMPRESS_RET_BAD_PARAMETER;
		}

		l_i_Ret = 0;
		// read the image process mask
		l_i_Param[0] = (i_puc_CompressedImage[k] >> 4);
		l_i_Param[1] = (i_puc_CompressedImage[k] & 0xF);
		l_i_Param[2] = (i_puc_CompressedImage[k + 1] >> 4);
		l_i_Param[3] = (i_puc_CompressedImage[k + 1] & 0xF);

		l_i_SizeUsed = 2;

		if (l_i_Param[1] == 0) {
			return COMPRESS_INVALID_IMAGE;
		}

		// The last plane cannot be present without the middle pair.
		if (l_i_Param[2] == 0 && (l_i_Param[3] != 0)) {
			return COMPRESS_INVALID_IMAGE;
		}

		// Sizes are counted in lines of the temporary image: a quarter for DC, a half for the pair
		// and a quarter for the last plane. With 400 lines that is 100, 200 and 100, which add up
		// to the full 400 when all planes are present.
		l_i_Size[0] = i_i_NLin / 4;
		l_i_Size[1] = l_i_Param[2] != 0 ? i_i_NLin / 2 : 0;
		l_i_Size[2] = l_i_Param[3] != 0 ? i_i_NLin / 4 : 0;

		// Gives global size for each pack
		switch (l_i_Param[0]) {
		// A single pack covers every plane, for example all 400 lines starting at offset 0.
		case 0: // all components in one pack
			l_i_Offset[0] = 0;
			l_i_Size[0] = l_i_Size[0] + l_i_Size[1] + l_i_Size[2];
			break;

		// Pack 0 holds the DC quarter. Pack 1 holds everything else and starts right after it, at
		// 100 * 256 = 25600 bytes for a 256 by 400 image.
		case 1: // two packs
			if (l_i_Param[1] == 0) {
				return COMPRESS_INVALID_IMAGE;
			}
			l_i_Offset[0] = 0;
			l_i_Size[0] = l_i_Size[0];

			l_i_Offset[1] = l_i_Size[0] * i_i_NCol;
			l_i_Size[1] = l_i_Size[1] + l_i_Size[2];

			break;

		// The three packs start at 0, after the DC quarter, and after the middle half. For 256 by
		// 400 those offsets are 0, 25600 and 76800.
		case 2: // three packs
			if (l_i_Param[2] == 0) {
				return COMPRESS_INVALID_IMAGE;
			}

			l_i_Offset[0] = 0;
			l_i_Size[0] = l_i_Size[0];

			l_i_Offset[1] = l_i_Size[0] * i_i_NCol;
			l_i_Size[1] = l_i_Size[1];

			l_i_Offset[2] = l_i_Offset[1] + (l_i_Size[1] * i_i_NCol);
			l_i_Size[2] = l_i_Size[2];

			break;

		default:
			return COMPRESS_INVALID_IMAGE;
		}

		// Convert the quantization shifts into multipliers
		if (l_i_Param[1] != 0) {
			// A field value n becomes the multiplier 2^(n-1), so 3 becomes 4. A zero stays zero,
			// so later code can still test whether the plane is present.
			l_i_Param[1] = 1 << (l_i_Param[1] - 1);
		}

		if (l_i_Param[2] != 0) {
			l_i_Param[2] = 1 << (l_i_Param[2] - 1);
		}

		if (l_i_Param[3] != 0) {
			l_i_Param[3] = 1 << (l_i_Param[3] - 1);
		}

		// This must run before COMP_read_histo, which writes into the arrays allocated here.
		COMP_init_hiso();

		// The temporary buffer is laid out in quarters: DC at 0, the middle pair at one quarter
		// and one half, and the last plane at three quarters. COMP_unprocess_image splits it apart
		// along the same boundaries.
		l_puc_TempoImage = new byte[i_i_NCol * i_i_NLin];
		if (l_puc_TempoImage == null) {
			Setup.Log.d(TAG, "COMPRESS_RET_ALLOC_FAILED");
			return COMPRESS_RET_ALLOC_FAILED;
		}
		// Loops on the number of packs to be handled
		for (l_i_LoopIndex = 0; l_i_LoopIndex <= l_i_Param[0]; l_i_LoopIndex++) {
			// Each pack is a histogram followed by arithmetic-coded data. The unread tail is
			// copied into a fresh array so that both helpers can start reading at index 0.
			byte[] i_puc_CompressedImageari = new byte[i_i_CompressedImageSize
					- l_i_SizeUsed];

			System.arraycopy(i_puc_CompressedImage, l_i_SizeUsed,
					i_puc_CompressedImageari, 0, i_i_CompressedImageSize
							- l_i_SizeUsed);

			// Returns the number of bytes the histogram used, or -11. A -11 ends the loop and
			// becomes the result.
			l_i_Ret = COMP_read_histo(i_puc_CompressedImageari); // Builds the
																	// cumulated
																	// function
			if (l_i_Ret < 0)
				break;

			l_i_SizeUsed += l_i_Ret;

			byte[] i_puc_CompressedImagearit = new byte[i_i_CompressedImageSize
					- l_i_SizeUsed];

			System.arraycopy(i_puc_CompressedImage, l_i_SizeUsed,
					i_puc_CompressedImagearit, 0, i_i_CompressedImageSize
							- l_i_SizeUsed);

			// The decoder gets all remaining bytes and returns how many it used. The next pack's
			// histogram therefore starts right after them.
			l_i_Ret = COMP_arit_decode(
					i_puc_CompressedImagearit,
					i_i_CompressedImageSize - l_i_SizeUsed, // all the size left
					i_i_NCol,
					l_i_Size[l_i_LoopIndex],
					l_puc_TempoImage,
					l_i_Offset[l_i_LoopIndex]);

			if (l_i_Ret < 0)
				break;

			l_i_SizeUsed += l_i_Ret;
		}

		if (l_i_Ret >= 0) {
			// Dequantizes and rebuilds the pixels
			COMP_unprocess_image(
					o_puc_Image,
					i_i_NCol,
					i_i_NLin,
					l_puc_TempoImage,
					l_i_Param[1],
					l_i_Param[2],
					l_i_Param[3]);

			l_i_Ret = 0;
		}

		// The tables are released on success and on failure alike, and the next call allocates
		// fresh ones.
		COMP_free_histo();
		l_puc_TempoImage = null;
		Setup.Log.d(TAG, "retval l_i_Ret : " + l_i_Ret);

		return l_i_Ret;
	}

	/*
	 * ---------------------------------------------------------- * Functions:
	 * histogram management *
	 * ----------------------------------------------------------
	 */

	private static int COMP_init_hiso()
	{
		/* initialise histo */

		g_i_HistoTotalCount = 0;
		g_pui_HistoCount = new int[1024];
		g_pui_HistoLeftCount = new int[1024];

		return (0);
	}

	/**
	 * Each of the 256 symbols is coded in one of three ways. A byte below 0x80 is a count from 0
	 * to 127. A byte with 0x80 set and 0x40 clear starts a run of zero counts whose length is in
	 * its low six bits. A byte with both bits set gives a 14-bit count from its low six bits plus
	 * the next byte shifted left by 6, so C5 02 is 5 + 2 * 64 = 133. The method returns the number
	 * of bytes read.
	 */
	private static int COMP_read_histo(byte[] i_puc_ReadHisto)
	{
		int i, j, l_i_Tempo;
		byte[] l_puc_HistoDump = i_puc_ReadHisto;

		j = 0;

		for (i = 0; i < 256; i++)
		{
			l_i_Tempo = l_puc_HistoDump[j++];

			if ((l_i_Tempo & 0x80) != 0) {
				l_i_Tempo = l_i_Tempo & 0x7f;
				if ((l_i_Tempo & 0x40) == 0) { // run of empty symbols
					while (l_i_Tempo != 0) {
						if (i == 256) {
							return (-11);
						}
						if (g_pui_HistoCount != null) {
							g_pui_HistoCount[i++] = 0;
						}
						l_i_Tempo--;
					}
					// The run loop has already moved past its last zero, so stepping back one
					// cancels the for-loop increment.
					i--;
				} else {
					if (g_pui_HistoCount != null) {
						g_pui_HistoCount[i] = (l_i_Tempo & 0x3f)
								+ ((l_puc_HistoDump[j++] & 0xFF) << 6);
					}
				}

			} else {
				if (g_pui_HistoCount != null) {
					g_pui_HistoCount[i] = l_i_Tempo & 0x7f;
				}
			}
		}

		if (g_pui_HistoLeftCount != null) {
			g_pui_HistoLeftCount[0] = 0;
		}

		// This turns the counts into inclusive running sums while recording each symbol's
		// exclusive lower bound. The last running sum is the total count.
		for (i = 1; i < 256; i++) {
			if (g_pui_HistoCount != null && g_pui_HistoLeftCount != null) {
				g_pui_HistoCount[i] += g_pui_HistoCount[i - 1];
				g_pui_HistoLeftCount[i] = g_pui_HistoCount[i - 1];
			}
		}
		if (g_pui_HistoCount != null) {
			g_i_HistoTotalCount = g_pui_HistoCount[256 - 1];
		}
		return (j);
	}

	/*
	 * --------------------------------------------------- * Function decodes
	 * arithmetic code *
	 * ---------------------------------------------------
	 */
	private static int COMP_arit_decode(
			byte[] i_puc_Image,
			int i_i_CompressedSize,
			int i_i_NCol,
			int i_i_NLin,
			byte[] o_puc_Output,
			int i_i_Offset)
	{
		// The starting size is kept so that the number of bytes used can be returned as a
		// difference at the end.
		int l_i_Compressed_size = i_i_CompressedSize; // Initial size to be
														// decompressed

		int l_i_bit_to_read = 7;
		long l_ul_Low;
		long l_ul_High;
		long l_ul_Range;

		int l_i_decoded_bytes;
		int l_i_Value;
		int l_i_Cum;

		int l_i_DecodedByte;
		int k = 0;

		// Low and high bound the current interval inside 0..65535. Value holds the 16 most recent
		// code bits.
		l_ul_Low = 0;
		l_ul_High = ONE;
		l_i_decoded_bytes = 0;
		l_i_Value = 0;

		// Value is primed with the first 16 bits, most significant first. bit_to_read counts down
		// from 7, and k moves to the next byte after bit 0.
		for (int i = 0; i < 16; i++) {
			/*
			 * get a bit (the first 16 bits) by shifting the current byte
			 * right and isolating the lowest bit
			 */
			l_i_Value = (l_i_Value << 1)
					+ ((i_puc_Image[k] >> l_i_bit_to_read) & 0x00000001); // Reads
																			// bits
																			// from
																			// most
																			// significant
																			// to
																			// least
																			// significant
			if ((l_i_bit_to_read--) == 0) {
				l_i_bit_to_read = 7;
				k++;
				// The remaining byte count drops once for each finished byte. If it was already
				// zero, the stream is reported as corrupted.
				if ((i_i_CompressedSize--) == 0) {
					return (COMPRESS_RET_CORRUPTED_IMAGE);
				}
			}
		}

		// Each pack is written at its own offset in the output
		int z = i_i_Offset;

		/*
		 * we decode all the image
		 */
		while (l_i_decoded_bytes < i_i_NCol * i_i_NLin) {
			// The interval is inclusive at both ends, hence the +1.
			l_ul_Range = l_ul_High - l_ul_Low + 1;
			// This maps Value into count space. With low 0, range 65536, total 8 and value 40000,
			// the result is (40001 * 8 - 1) / 65536 = 4.
			l_i_Cum = (int) ((((l_i_Value - l_ul_Low + 1)
					* g_i_HistoTotalCount - 1) / l_ul_Range));

			// Returns the symbol between the 2 limits of the cumulative
			// frequency function
			l_i_DecodedByte = COMP_histo_fnd_symbol(l_i_Cum);
			o_puc_Output[z++] = (byte) (l_i_DecodedByte);
			l_i_decoded_bytes++;

			// Narrow the range to the decoded symbol
			l_ul_High = l_ul_Low + (l_ul_Range * g_pui_HistoCount[l_i_DecodedByte])
					/ g_i_HistoTotalCount - 1;
			// The interval narrows to the decoded symbol's share using its lower and upper
			// cumulative counts. For symbol 2 in the example, low becomes 65536 * 3 / 8 = 24576,
			// and high becomes 65536 * 8 / 8 - 1 = 65535.
			l_ul_Low = l_ul_Low + (l_ul_Range * g_pui_HistoLeftCount[l_i_DecodedByte])
					/ g_i_HistoTotalCount;

			/*
			 * we throw away all the equal bits positions in the low and high
			 * ranges
			 */
			while (true) {
				// The interval is shifted down and doubled while it lies wholly in the lower half,
				// wholly in the upper half, or between one quarter and three quarters, and one new
				// code bit enters Value each time. The loop stops once the interval straddles the
				// middle and is wider than a quarter of the range.
				if (l_ul_High < HALF) {
					// both in the lower half: nothing to subtract
				} else if (l_ul_Low >= HALF) {
					// both in the upper half
					l_i_Value -= HALF;
					l_ul_Low -= HALF;
					l_ul_High -= HALF;
				} else if (l_ul_Low >= QTR
						&& l_ul_High < THREEQTR) {
					// both in the middle half
					l_i_Value -= QTR;
					l_ul_Low -= QTR;
					l_ul_High -= QTR;
				} else
					break;

				// Doubling low, and doubling high plus one, keeps the inclusive top of the
				// interval filled with one bits.
				l_ul_Low *= 2;
				l_ul_High = 1 + l_ul_High * 2;
				l_i_Value = (l_i_Value << 1)
						+ ((i_puc_Image[k] >> l_i_bit_to_read) & 0x00000001);

				if ((l_i_bit_to_read--) == 0) {
					l_i_bit_to_read = 7;
					k++;
					if ((i_i_CompressedSize--) == 0) {
						Setup.Log.d(TAG, "loop :end y " + k);
						Setup.Log.d(TAG, "loop :end " + i_i_CompressedSize);
						return (COMPRESS_RET_CORRUPTED_IMAGE);
					}
				}
			}
		}

		// Count a partially read last byte as used
		if (l_i_bit_to_read != 7) {
			// A partly read last byte counts as used, so the next pack starts on a byte boundary.
			if ((i_i_CompressedSize--) == 0) {
				Setup.Log.d(
						TAG,
						"COMP_arit_decode i_i_CompressedSize in if loop :end "
								+ i_i_CompressedSize);
				return (COMPRESS_RET_CORRUPTED_IMAGE);
			}
		}

		// The return value is the number of bytes this pack consumed.
		return (l_i_Compressed_size - i_i_CompressedSize);
	}

	/*
	 * ----------------------------------------------------- * Function inverse
	 * operator: rebuilds the image from its packed components *
	 * -----------------------------------------------------
	 */
	private static int COMP_unprocess_image(
			byte[] o_puc_Image,
			int i_i_NCol,
			int i_i_NLin,
			byte[] i_puc_ProcessedImage,
			int i_i_Param0,
			int i_i_Param12,
			int i_i_Param3)
	{
		int a, b, c, d;
		byte[] l_puc_Image0;
		byte[] l_puc_Image1;
		byte[] l_puc_Image2;
		byte[] l_puc_Image3;

		// There are four planes, each a quarter of the image, holding one value per 2x2 block. An
		// absent plane stays all zero.
		l_puc_Image0 = new byte[i_i_NCol * i_i_NLin / 4];
		l_puc_Image1 = new byte[i_i_NCol * i_i_NLin / 4];
		l_puc_Image2 = new byte[i_i_NCol * i_i_NLin / 4];
		l_puc_Image3 = new byte[i_i_NCol * i_i_NLin / 4];

		System.arraycopy(i_puc_ProcessedImage, 0, l_puc_Image0, 0, i_i_NCol
				* i_i_NLin / 4);

		// The middle pair shares one multiplier, so both planes are copied whenever it is nonzero.
		if (i_i_Param12 != 0) {
			System.arraycopy(i_puc_ProcessedImage, (i_i_NCol * i_i_NLin / 4),
					l_puc_Image1, 0, i_i_NCol * i_i_NLin / 4);
			System.arraycopy(i_puc_ProcessedImage,
					(2 * (i_i_NCol * i_i_NLin) / 4), l_puc_Image2, 0, i_i_NCol
							* i_i_NLin / 4);
		}

		if (i_i_Param3 != 0) {
			System.arraycopy(i_puc_ProcessedImage,
					(3 * (i_i_NCol * i_i_NLin) / 4), l_puc_Image3, 0, i_i_NCol
							* i_i_NLin / 4);
		}

		int k = 0;
		d = 0;
		c = 0;
		b = 0;
		a = 0;

		for (int i = 0; i < i_i_NLin; i += 2) {
			// Each pass reads index k of every plane and writes one 2x2 block at rows i, i+1 and
			// columns j, j+1. The row and column counts are therefore taken to be even.
			for (int j = 0; j < i_i_NCol; j += 2) {
				// Restore DC first using k as index of image0
				if (k != 0) {
					// DC values are stored as differences. Each one adds the previous restored
					// value, wrapping at 256, so stored values 10, 5, 250 restore to 10, 15, 9.
					l_puc_Image0[k] = (byte) ((l_puc_Image0[k] + l_puc_Image0[k - 1]) & 0xFF);
				}

				// After scaling, DC is masked to 0..255. The other planes are cast to byte, which
				// makes them signed values in -128..127.
				a = (l_puc_Image0[k] * i_i_Param0) & 0xFF;

				if (i_i_Param12 != 0) {
					// b, c and d are only assigned here, so each stays 0 when its plane is absent.
					b = (byte) (l_puc_Image1[k] * i_i_Param12);
					c = (byte) (l_puc_Image2[k] * i_i_Param12);
				}

				if (i_i_Param3 != 0) {
					d = (byte) (l_puc_Image3[k] * i_i_Param3); 
				}

				k++;

				// Inverse Hadamard transform, clamped to 0..255
				int l_i_Interm;
				// For a 100, b 10, c -5 and d 2, the four pixels are 107, 83, 113 and 97. Any
				// result outside 0..255 is clamped.
				l_i_Interm = (a + b + c + d);

				if (l_i_Interm < 0)
					l_i_Interm = 0;
				else if (l_i_Interm > 255)
					l_i_Interm = 255;
				o_puc_Image[i_i_NCol * i + j] = (byte) (l_i_Interm & 0xFF);

				l_i_Interm = (a - b + c - d);
				if (l_i_Interm < 0)
					l_i_Interm = 0;
				else if (l_i_Interm > 255)
					l_i_Interm = 255;

				o_puc_Image[i_i_NCol * i + j + 1] = (byte) (l_i_Interm & 0xFF);

				l_i_Interm = (a + b - c - d);
				if (l_i_Interm < 0)
					l_i_Interm = 0;
				else if (l_i_Interm > 255)
					l_i_Interm = 255;

				o_puc_Image[i_i_NCol * (i + 1) + j] = (byte) (l_i_Interm & 0xFF);

				l_i_Interm = (a - b - c + d);
				if (l_i_Interm < 0)
					l_i_Interm = 0;
				else if (l_i_Interm > 255)
					l_i_Interm = 255;
				o_puc_Image[i_i_NCol * (i + 1) + j + 1] = (byte) (l_i_Interm & 0xFF);
			}
		}

		return (0);
	}

	/*
	 * ---------------------------------------------------------- * Function:
	 * free the histogram * ----------------------------------------------------------
	 */

	private static int COMP_free_histo()
	{

		g_pui_HistoLeftCount = null;
		g_pui_HistoCount = null;

		return (0);
	}

	/*
	 * ------------------------------------------------------------------------------
	 * * Function: return the symbol found in the histo between the 2 limits *
	 * ------------------------------------------------------------------------------
	 */

	private static int COMP_histo_fnd_symbol(int i_i_cum)
	{
		int i;

		// This is a linear search for the first symbol whose cumulative upper bound exceeds the
		// count, that is, the symbol whose interval contains it. If no symbol qualifies, 0 is
		// returned.
		for (i = 0; i < 256; i++) {
			if (g_pui_HistoCount[i] > i_i_cum)
				return (i);
		}
		return (0);
	}

	/*******************************************************************/
	/*******************************************************************/
	/** Function bConvertRaw2bmp... **/
	/*******************************************************************/
	/*******************************************************************/

	/**
	 * Function to convert uncompressed raw data to BMP file
	 * 
	 * @param bUncompressedRawImageData
	 * @return Returns byte array of BMP file data, returns null if bmp
	 *         conversion fails
	 */
	public static byte[] bConvertRaw2bmp(final byte[] bUncompressedRawImageData) {
		Setup.Log.d(TAG, "ConvertRaw2bmp");
		try {
			if (bUncompressedRawImageData == null
					|| bUncompressedRawImageData.length == 0) {
				if (bUncompressedRawImageData == null) {
					Setup.Log.e(TAG, "Invalid bUncompressedRawImageData ");
				} else {
					Setup.Log.e(TAG, "Invalid bUncompressedRawImageData Length "
							+ bUncompressedRawImageData.length);
				}
				return null;
			}

			int j = 0;
			final int rawDataLength = bUncompressedRawImageData.length;
			// A 102412-byte raw image becomes 102400 pixel bytes plus 1078 header and palette
			// bytes, which is 103478 bytes in all.
			final byte[] rawbuffer = new byte[rawDataLength];
			// 1078 is 14 bytes of file header, 40 bytes of info header and 256 four-byte palette
			// entries; the 12-byte raw header is not copied.
			final byte[] bmpbuffer = new byte[rawDataLength + 1078 - 12];

			// --------bmp file header data
			class BMPFHDR {
				/**
				 * These local holder classes only group header fields before the fields are
				 * written out byte by byte below.
				 */
				byte bmid0;
				byte bmid1;
				int filesize;
				int rfu;
				int bmoffset;
			}
			final BMPFHDR bmpfhdr = new BMPFHDR();
			// -----------------------------

			// ---------New Info Header
			class BMINFOHEADER {
				int headersize;
				int hor_width;
				int ver_width;
				short planes;
				short bpp;
				int comptype;
				int imagesize;
				int hor_res;
				int ver_res;
				int used_colors;
				int imp_colors;
			}
			final BMINFOHEADER bminfoheader = new BMINFOHEADER();
			// --------------------

			System.arraycopy(bUncompressedRawImageData, 0, rawbuffer, 0,
					rawDataLength);

			// BMP File Header info
			bmpfhdr.bmid0 = 'B';
			bmpfhdr.bmid1 = 'M';
			bmpfhdr.filesize = rawDataLength + 1078 - 12;
			bmpfhdr.rfu = 0x00;
			// pixel data follows the headers and the 256-entry color table
			bmpfhdr.bmoffset = 1078;

			// New Info header definitions
			bminfoheader.headersize = 40;
			// The width comes from raw bytes 4 and 5, low byte first.
			bminfoheader.hor_width = ((rawbuffer[5] & 0xff) << 8) | (rawbuffer[4] & 0xff);
			bminfoheader.ver_width = (rawbuffer[3] << 8) | (rawbuffer[2]);
			bminfoheader.planes = 1;
			bminfoheader.bpp = rawbuffer[11];
			bminfoheader.comptype = 0;
			bminfoheader.imagesize = 0;
			bminfoheader.hor_res = 0;
			bminfoheader.ver_res = 0;
			bminfoheader.used_colors = 0;
			bminfoheader.imp_colors = 0;

			// Copy the BMP Header into Buffer..........start

			bmpbuffer[0] = bmpfhdr.bmid0;
			bmpbuffer[1] = bmpfhdr.bmid1;
			// Every multi-byte field is written low byte first, as the BMP format requires.
			bmpbuffer[2] = (byte) bmpfhdr.filesize;
			bmpbuffer[3] = (byte) (bmpfhdr.filesize >> 8);
			bmpbuffer[4] = (byte) (bmpfhdr.filesize >> 16);
			bmpbuffer[5] = (byte) ((bmpfhdr.filesize) >> 24);
			bmpbuffer[6] = (byte) bmpfhdr.rfu;
			bmpbuffer[7] = (byte) bmpfhdr.rfu;
			bmpbuffer[8] = (byte) bmpfhdr.rfu;
			bmpbuffer[9] = (byte) bmpfhdr.rfu;
			bmpbuffer[10] = (byte) bmpfhdr.bmoffset;
			bmpbuffer[11] = (byte) (bmpfhdr.bmoffset >> 8);
			bmpbuffer[12] = (byte) (bmpfhdr.bmoffset >> 16);
			bmpbuffer[13] = (byte) (bmpfhdr.bmoffset >> 24);

			bmpbuffer[14] = (byte) bminfoheader.headersize;
			bmpbuffer[15] = (byte) (bminfoheader.headersize >> 8);
			bmpbuffer[16] = (byte) (bminfoheader.headersize >> 16);
			bmpbuffer[17] = (byte) (bminfoheader.headersize >> 24);
			bmpbuffer[18] = (byte) bminfoheader.hor_width;
			bmpbuffer[19] = (byte) (bminfoheader.hor_width >> 8);
			bmpbuffer[20] = (byte) (bminfoheader.hor_width >> 16);
			bmpbuffer[21] = (byte) (bminfoheader.hor_width >> 24);
			// The height bytes are copied straight from raw bytes 2 and 3, and its upper two bytes
			// are zero, so the height is never negative.
			bmpbuffer[22] = rawbuffer[2];
			bmpbuffer[23] = rawbuffer[3];
			bmpbuffer[24] = 0;
			bmpbuffer[25] = 0;

			bmpbuffer[26] = (byte) bminfoheader.planes;
			bmpbuffer[27] = (byte) (bminfoheader.planes >> 8);

			// 8 bits per pixel matches the one byte per pixel and the 256-entry palette.
			bmpbuffer[28] = 8;
			bmpbuffer[29] = 0;
			bmpbuffer[30] = (byte) bminfoheader.comptype;
			bmpbuffer[31] = (byte) (bminfoheader.comptype >> 8);
			bmpbuffer[32] = (byte) (bminfoheader.comptype >> 16);
			bmpbuffer[33] = (byte) (bminfoheader.comptype >> 24);
			bmpbuffer[34] = (byte) bminfoheader.imagesize;
			bmpbuffer[35] = (byte) (bminfoheader.imagesize >> 8);
			bmpbuffer[36] = (byte) (bminfoheader.imagesize >> 16);
			bmpbuffer[37] = (byte) (bminfoheader.imagesize >> 24);
			bmpbuffer[38] = (byte) bminfoheader.hor_res;
			bmpbuffer[39] = (byte) (bminfoheader.hor_res >> 8);
			bmpbuffer[40] = (byte) (bminfoheader.hor_res >> 16);
			bmpbuffer[41] = (byte) (bminfoheader.hor_res >> 24);
			bmpbuffer[42] = (byte) bminfoheader.ver_res;
			bmpbuffer[43] = (byte) (bminfoheader.ver_res >> 8);
			bmpbuffer[44] = (byte) (bminfoheader.ver_res >> 16);
			bmpbuffer[45] = (byte) (bminfoheader.ver_res >> 24);
			bmpbuffer[46] = (byte) bminfoheader.used_colors;
			bmpbuffer[47] = (byte) (bminfoheader.used_colors >> 8);
			bmpbuffer[48] = (byte) (bminfoheader.used_colors >> 16);
			bmpbuffer[49] = (byte) (bminfoheader.used_colors >> 24);
			bmpbuffer[50] = (byte) bminfoheader.imp_colors;
			bmpbuffer[51] = (byte) (bminfoheader.imp_colors >> 8);
			bmpbuffer[52] = (byte) (bminfoheader.imp_colors >> 16);
			bmpbuffer[53] = (byte) (bminfoheader.imp_colors >> 24);

			// The color table starts right after the 14-byte file header and the 40-byte info
			// header.
			j = 54;

			// Grayscale color table
			for (int i = 0; i <= 255; i++) {
				// Entry i sets blue, green and red all to i, so each pixel byte displays as that
				// gray level.
				bmpbuffer[j++] = (byte) i;
				bmpbuffer[j++] = (byte) i;
				bmpbuffer[j++] = (byte) i;
				bmpbuffer[j++] = 0;
			}

			// Rows are copied in raw order with no padding, so each row takes exactly width bytes.
			// With 256 columns that is already a multiple of 4.
			System.arraycopy(rawbuffer, 12, bmpbuffer, j, rawDataLength - 12);

			return bmpbuffer;

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*******************************************************************/
	/*******************************************************************/
	/** Function bConvertRaw2ISOFIR... **/
	/*******************************************************************/
	/*******************************************************************/
	/**
	 * Function to convert uncompressed raw data to ISO FIR file
	 * 
	 * @param bUncompressedRawImageData
	 * @return Returns byte array of ISO FIR file data, returns null if bIso
	 *         conversion fails
	 */
	public static byte[] bConvertRaw2ISOFIR(final byte[] bUncompressedRawImageData) {
		try {
			Setup.Log.d(TAG, "ConvertRaw2ISOFIR");
			if (bUncompressedRawImageData == null
					|| bUncompressedRawImageData.length == 0) {
				if (bUncompressedRawImageData == null) {
					Setup.Log.e(TAG, "Invalid bUncompressedRawImageData ");
				} else {
					Setup.Log.e(TAG, "Invalid bUncompressedRawImageData Length "
							+ bUncompressedRawImageData.length);
				}
				return null;
			}

			int j = 0;
			final int rawDataLength = bUncompressedRawImageData.length;
			final byte[] rawbuffer = new byte[rawDataLength];
			// The output is a fixed 46-byte header followed by the raw pixels without their
			// 12-byte header.
			final byte[] isobuffer = new byte[rawDataLength + 46 - 12];

			System.arraycopy(bUncompressedRawImageData, 0, rawbuffer, 0,
					rawDataLength);

			final String sHdr = "464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000";

			// The header text is converted to bytes and written at offset 0, and j then points at
			// the first pixel byte.
			final byte bHdr[] = HexString.hexToBuffer(sHdr);

			System.arraycopy(bHdr, 0, isobuffer, j, bHdr.length);
			j = bHdr.length;

			System.arraycopy(rawbuffer, 12, isobuffer, j, rawDataLength - 12);

			return isobuffer;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*******************************************************************/
	/*******************************************************************/
	/** Function bConvertRaw2Wsq... **/
	/*******************************************************************/
	/*******************************************************************/

	/**
	 * This function is used to compress the raw data into WSQ format
	 * 
	 * @param bRAWImageData
	 *            RAW image data
	 * @param fBitrate
	 *            valid Bit rate value 0.75 - 2.25
	 * @param blNistHdrRequired
	 *            whether a NIST header is required
	 * @return returns the WSQ Image Data else it returns the null
	 */
	public static byte[] bConvertRaw2Wsq(
			final byte[] bRAWImageData,
			final float fBitrate,
			final boolean blNistHdrRequired
			) {

		try {
			// Only 102412 bytes is accepted, meaning 12 header bytes plus 256 by 400 pixels,
			// because the flip and the WSQ bitmap below assume those dimensions.
			if (bRAWImageData == null || bRAWImageData.length != 102412) {

				if (bRAWImageData == null) {
					Setup.Log.e(TAG, "Invalid bRAWImageData ");
				} else {
					Setup.Log.e(TAG, "Invalid bRAWImageData Length "
							+ bRAWImageData.length);
				}
				return null;
			}
			// The bit rate must lie in 0.75..2.25 inclusive. A NaN rate also fails this test.
			if (!(fBitrate >= 0.75F && fBitrate <= 2.25F)) {
				Setup.Log.e(TAG, "fBitrate out of Range [0.75 - 2.25]");
				return null;
			}

			Setup.Log.i(TAG, "fBitrate is in Range [0.75 - 2.25]");
			Setup.Log.i(TAG, "bConvertRAW2WSQ Raw_Len: " + bRAWImageData.length);

			if (blNistHdrRequired) {
				Setup.Log.i(TAG, "NIST Header is Required");
			} else {
				Setup.Log.i(TAG, "NIST Header is NOT Required");
			}

			final byte[] pixels1 = new byte[bRAWImageData.length - 12];
			System.arraycopy(bRAWImageData, 12, pixels1, 0, pixels1.length);

			Setup.Log.e(TAG, "Creating Bitmap");
			final byte[] pixels = new byte[pixels1.length];

			// Flip the rows vertically
			int k = 0;
			// Output row 0 takes input row 399, row 1 takes row 398, and so on, so the image is
			// flipped top to bottom before encoding.
			for (int i = 399; i >= 0; i--) {

				for (int j = 0; j < 256; j++, k++) {
					pixels[k] = pixels1[i * 256 + j];
				}
			}

			Setup.Log.e(TAG, "Bitmap Rotated");

			// The flipped pixels are wrapped as a 256-wide, 400-high, 8-bit image for the encoder.
			final org.jnbis.api.model.Bitmap bitmap = new org.jnbis.api.model.Bitmap(
					pixels,
					256,
					400,
					-1,
					8,
					1);

			Setup.Log.e(TAG, "Bitmap Generated.... Encoding WSQ.... ");
			final String commentText = "";

			final ByteArrayOutputStream bytos = new ByteArrayOutputStream();
			// The encoded stream is collected in memory, with an empty comment and with or without
			// a NIST header as the flag requests.
			WSQEncoder.encode(bytos, bitmap, fBitrate, blNistHdrRequired,
					commentText);

			final byte[] bOut = bytos.toByteArray();

			if (bOut != null) {
				Setup.Log.e(TAG, "Error bout len ....... " + bOut.length);
			} else {
				Setup.Log.e(TAG, "Error due to bytos.......");
			}
			return bOut;

		} catch (final Exception e) {
			Setup.Log.e(TAG, "Exception in conversion.... "); 
			e.printStackTrace();
		}
		return null;
	}

	/*******************************************************************/
	/*******************************************************************/
	/** Function bConvertWsq2Raw... **/
	/*******************************************************************/
	/*******************************************************************/

	/**
	 * This function is used to decompress WSQ data into the Raw format
	 * 
	 * @param bWSQImageData
	 *            WSQ image data
	 * @return returns the RAW data
	 */
	public static byte[] bConvertWsq2Raw(final byte[] bWSQImageData) {
		try {
			Setup.Log.d(TAG, "bConvertWSQ2RAW");
			if (bWSQImageData == null || bWSQImageData.length == 0) {
				if (bWSQImageData == null) {
					Setup.Log.e(TAG, "Invalid bWSQImageData ");
				} else {
					Setup.Log.e(TAG, "Invalid bWSQImageData Length "
							+ bWSQImageData.length);
				}
				return null;
			}
			final ByteArrayInputStream bytis = new ByteArrayInputStream(
					bWSQImageData);
			// Jnbis decodes the WSQ stream into a grayscale bitmap.
			final org.jnbis.api.model.Bitmap bitmapx = Jnbis.wsq().decode(bytis).asBitmap();
			// convertBit places a fixed 12-byte header in front of the decoded pixels.
			byte[] bOut = convertBit(bitmapx);
			Setup.Log.e(TAG, ">>>>> Len of bOut : " + bOut.length);

			// The header is set aside while the pixels are flipped.
			byte[] bHdr = new byte[12];

			System.arraycopy(bOut, 0, bHdr, 0, bHdr.length);

			byte[] pixels = new byte[bOut.length - 12];
			byte[] pixelout = new byte[bOut.length - 12];
			System.arraycopy(bOut, 12, pixels, 0, pixels.length);

			Setup.Log.e(TAG, "Copy Complete....");

			// Flip the rows vertically
			int k = 0;
			// This is the same top-to-bottom flip as in bConvertRaw2Wsq, so a raw image sent to
			// WSQ and back returns in its original row order. A decoded image smaller than 256 by
			// 400 makes the indexing throw, and null is returned.
			for (int i = 399; i >= 0; i--) {

				for (int j = 0; j < 256; j++, k++) {
					pixelout[k] = pixels[i * 256 + j];
				}
			}

			Setup.Log.e(TAG, "INVERT Complete....");
			byte[] bRet = new byte[bOut.length];

			System.arraycopy(bHdr, 0, bRet, 0, bHdr.length);
			System.arraycopy(pixelout, 0, bRet, 12, pixelout.length);
			Setup.Log.e(TAG, "Hdr + Data Complete....");

			return bRet;

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*******************************************************************/
	/*******************************************************************/
	/** Function bConvertWsq2Bmp... **/
	/*******************************************************************/
	/*******************************************************************/

	/**
	 * This function is used to decompress WSQ data into the BMP format
	 * 
	 * @param bWSQImageData
	 *            WSQ image data
	 * @return returns the BMP data
	 */
	public static byte[] bConvertWsq2Bmp(final byte[] bWSQImageData) {
		try {
			Setup.Log.d(TAG, "bConvertWSQ2BMP");
			if (bWSQImageData == null || bWSQImageData.length == 0) {
				if (bWSQImageData == null) {
					Setup.Log.e(TAG, "Invalid bWSQImageData ");
				} else {
					Setup.Log.e(TAG, "Invalid bWSQImageData Length "
							+ bWSQImageData.length);
				}
				return null;
			}
			// If this first step returns null, bConvertRaw2bmp logs the problem and also returns
			// null.
			byte[] bTmp = bConvertWsq2Raw(bWSQImageData);

			byte[] bOut = bConvertRaw2bmp(bTmp);

			return bOut;
		} catch (final Exception e) {
			return null;
		}
	}

	/*******************************************************************/
	/*******************************************************************/
	/** Function ConvertBit... **/
	/*******************************************************************/
	/*******************************************************************/
	private static byte[] convertBit(final org.jnbis.api.model.Bitmap bitmap) {
		Setup.Log.d(TAG, "convertBit");
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final byte[] data = bitmap.getPixels();

		// The header is fixed. The decoded width and height are only logged and are not written
		// into it.
		final String sHdr = "000a90010001f401f4012c08";

		final byte[] bHdr = HexString.hexToBuffer(sHdr);
		Setup.Log.d(TAG, "Header Data : " + HexString.bufferToHex(bHdr));

		byte[] bFinal = new byte[data.length + 12];
		System.arraycopy(bHdr, 0, bFinal, 0, bHdr.length);
		System.arraycopy(data, 0, bFinal, 12, data.length);

		Setup.Log.e(TAG, "Processed Image Width:" + width + ", Height:"
				+ height + ", Len:" + data.length);
		Setup.Log.w(TAG, "Processed Raw Data Len : " + bFinal.length);
		return bFinal;
	}

	/**
	 * Pads a fingerprint image with white columns on both sides and returns
	 * it as 24-bit BMP file data.
	 * 
	 * @param bFpsImage
	 *            Fps Image in the format of 256 * 400
	 * @return the BMP file data in a byte array, or null if the image size
	 *         is invalid.
	 */
	public static byte[] bGetFpsImageBmpData(final Bitmap bFpsImage) {

		// Only 256 by 400 is accepted, so the padded result is 64 + 256 + 64 = 384 wide, the one
		// width bGetBmpFileData takes.
		if (bFpsImage.getWidth() != 256 || bFpsImage.getHeight() != 400) {
			Setup.Log.e(TAG, "Invalid Input Fps Image, " + " Width:"
					+ bFpsImage.getWidth() + ", Height:" + bFpsImage.getHeight());

			return null;
		}
		final Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG
				| Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);

		// Two white panels, each 64 by 400, are filled with the paint and placed left and right of
		// the fingerprint.
		final Bitmap bLeft = Bitmap.createBitmap(64, 400, Config.RGB_565);
		final Canvas cLeft = new Canvas(bLeft);
		cLeft.drawPaint(paint);
		cLeft.save();
		cLeft.restore();

		final Bitmap bRight = Bitmap.createBitmap(64, 400, Config.RGB_565);
		final Canvas cRight = new Canvas(bRight);
		cRight.drawPaint(paint);
		cRight.save();
		cRight.restore();

		// The merged bitmap is RGB_565 and 384 wide. The log shows the input's height, which
		// matches because all three parts are 400 high.
		final Bitmap bmpOut = mergeBitmap(bLeft, bFpsImage, bRight);

		Setup.Log.d(TAG, "The Final bitmap is " + "  Width:"
						+ bmpOut.getWidth() + ", Height:"
						+ bFpsImage.getHeight());

		final byte[] bFpsImageData = bGetBmpFileData(bmpOut);

		return bFpsImageData;
	}

	/**
	 * RGB_565 bitmaps are returned unchanged. Any other configuration is redrawn onto a new
	 * RGB_565 bitmap of the same size, and null is returned if that fails.
	 */
	private static Bitmap bmpConvertTo_24Bit(final Bitmap bitmap) {
		try {
			if (bitmap.getConfig() == Config.RGB_565) {
				return bitmap;
			}

			final Bitmap convertedBitmap = Bitmap.createBitmap(
					bitmap.getWidth(),
					bitmap.getHeight(),
					Config.RGB_565);
			final Canvas canvas = new Canvas(convertedBitmap);
			final Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			return convertedBitmap;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap mergeBitmap(
			final Bitmap bmpLeft,
			final Bitmap bmpCenter,
			final Bitmap bmpRight) 
	{

		Setup.Log.d(TAG, "mergeBitmap");

		// Returns null when the heights differ, because the result is one row of equal-height
		// images.
		if (bmpLeft.getHeight() != bmpCenter.getHeight()
				|| bmpLeft.getHeight() != bmpRight.getHeight()) {
			return null;
		}
		// The width is the sum of the three widths, and the height is taken from the left bitmap.
		final int width = bmpLeft.getWidth() + bmpCenter.getWidth()
				+ bmpRight.getWidth();
		Setup.Log.d(TAG, "Resultant Width : " + width);

		final int height = bmpLeft.getHeight();
		final Bitmap comboBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);

		final Canvas comboImage = new Canvas(comboBitmap);

		// The parts are drawn left to right at x offsets 0, the left width, and the left plus
		// center width.
		comboImage.drawBitmap(bmpLeft, 0, 0, null);
		comboImage.drawBitmap(bmpCenter, bmpLeft.getWidth(), 0, null);
		comboImage.drawBitmap(bmpRight, bmpLeft.getWidth()
				+ bmpCenter.getWidth(), 0, null);

		return comboBitmap;
	}

	/*
	 * Convert Bitmap to byte array of bitmap file with header details.
	 */
	public static byte[] bGetBmpFileData(final Bitmap bmpInput) {
		if (bmpInput == null) {
			return null;
		}
		
		// Only a 384-pixel width is accepted, which is the width bGetFpsImageBmpData produces.
		if (bmpInput.getWidth() != 384) {
			Setup.Log.e(TAG, "Invalid Input BMP Image, " + " Width:"
							+ bmpInput.getWidth() + ", Height:"
							+ bmpInput.getHeight());
			return null;
		}
		
		Bitmap orgBitmap;

		// Input that is not RGB_565 is converted first. If the conversion returns null, the code
		// below throws and the catch returns null.
		if (bmpInput.getConfig() == Config.RGB_565) {
			orgBitmap = bmpInput;
		} else {
			orgBitmap = bmpConvertTo_24Bit(bmpInput);
		}

		int width;
		int height;
		int dummy = 0;
		byte dummyBytesPerRow[] = null;
		boolean hasDummy = false;

		try {
			width = orgBitmap.getWidth();
			height = orgBitmap.getHeight();
			// isBmpWidth4Times is true when the width is not a multiple of 4. Each row then gets
			// enough 0xFF dummy pixels to round up, so width 383 gets one pixel of 3 bytes. With
			// 384 required above, no padding is added.
			if (isBmpWidth4Times(width)) {
				hasDummy = true;
				dummy = BMP_WIDTH_OF_TIMES - width % BMP_WIDTH_OF_TIMES;
				dummyBytesPerRow = new byte[dummy * BYTE_PER_PIXEL];
				for (int i = 0; i < dummyBytesPerRow.length; i++) {
					dummyBytesPerRow[i] = (byte) 0xFF;
				}
			}
			final int[] pixels = new int[width * height];
			// The file is 54 header bytes plus 3 bytes per pixel, so 384 by 400 gives 460800 + 54
			// = 460854 bytes.
			final int imageSize = (pixels.length * BYTE_PER_PIXEL) + (height * dummy * BYTE_PER_PIXEL);
			final int imageDataOffset = 0x36;
			final int fileSize = imageSize + imageDataOffset;

			// getPixels fills packed ARGB ints row by row, starting from the top row.
			orgBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			// The buffer is sized exactly. Writing past fileSize would throw and fall into the
			// catch.
			final ByteBuffer buffer = ByteBuffer.allocate(fileSize);

			// Bitmap file header is 14 bytes long
			buffer.put((byte) 'B');
			buffer.put((byte) 'M');
			buffer.put(writeInt(fileSize));
			buffer.put(writeShort((short) 0));
			buffer.put(writeShort((short) 0));
			buffer.put(writeInt(imageDataOffset));

			// The bitmap information header (DIB header) is 40 bytes long
			buffer.put(writeInt(40));
			buffer.put(writeInt(width));
			// A positive height tells readers the rows are stored bottom-up, which the row loop
			// below matches.
			buffer.put(writeInt(height));
			buffer.put(writeShort((short) 1));
			buffer.put(writeShort((short) 24));
			buffer.put(writeInt(0));
			buffer.put(writeInt(imageSize));
			buffer.put(writeInt(0));
			buffer.put(writeInt(0));
			buffer.put(writeInt(0));
			buffer.put(writeInt(0));

			// Bitmap data as 3 bytes pixels (BGR)
			int col = width;
			int i = 0;
			int startPosition = 0;
			int endPosition = 0;
			// Rows are written from the bottom row of the bitmap up to the top row.
			for (int row = height; row > 0; row--) {
				startPosition = (row - 1) * col;
				endPosition = row * col;
				for (i = startPosition; i < endPosition; i++) {
					// Each pixel contributes its low three bytes, blue first, then green, then
					// red. Alpha is dropped.
					buffer.put(write24BitForPixcel(pixels[i]));
					if (hasDummy && isBitmapWidthLastPixcel(width, i)) {
						buffer.put(dummyBytesPerRow);
					}
				}
			}

			return buffer.array();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * Get bitmap width is last pixcel or not? for saving bitmap image for 4
	 * times bitmap width.
	 */
	private static boolean isBitmapWidthLastPixcel(final int width,
			final int currentPosition) {
		// Returns true for each positive position that is a multiple of width - 1.
		if (currentPosition > 0 && currentPosition % (width - 1) == 0) {
			return true;
		}
		return false;
	}

	/*
	 * Bitmap image saving required witdh for 4 times. If bitmap image width not
	 * times 4, then need to fill dummy bytes.
	 */
	private static boolean isBmpWidth4Times(final int width2) {
		// Returns true when the width is not a multiple of 4, meaning rows need dummy bytes.
		if (width2 % BMP_WIDTH_OF_TIMES > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the value low byte first, so 460854 (0x00070836) becomes 36 08 07 00.
	 */
	private static byte[] writeInt(final int value) throws IOException {
		final byte[] b = new byte[4];
		b[0] = (byte) (value & 0x000000FF);
		b[1] = (byte) ((value & 0x0000FF00) >> 8);
		b[2] = (byte) ((value & 0x00FF0000) >> 16);
		b[3] = (byte) ((value & 0xFF000000) >> 24);
		return b;
	}

	/**
	 * For ARGB 0xFF336699 this gives 99 66 33, that is, blue, green, red.
	 */
	private static byte[] write24BitForPixcel(final int i) throws IOException {
		final byte[] b = new byte[3];
		b[0] = (byte) (i & 0x000000FF);
		b[1] = (byte) ((i & 0x0000FF00) >> 8);
		b[2] = (byte) ((i & 0x00FF0000) >> 16);
		return b;
	}

	/**
	 * Writes the value low byte first, so 24 becomes 18 00.
	 */
	private static byte[] writeShort(final short value) throws IOException {
		final byte[] b = new byte[2];
		b[0] = (byte) (value & 0x00FF);
		b[1] = (byte) ((value & 0xFF00) >> 8);
		return b;
	}
}
