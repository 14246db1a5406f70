/*
 * Turns a string into a display program for an LED sign and writes it to a BLE characteristic in
 * two packets. sendText rasterizes each character into a fixed 8x16 glyph, wraps the bitmap in a
 * content header, adds a program header and LZSS-compresses the block, then computes a CRC32 over
 * the result. sendStartProgramCommand announces that CRC and the length first, and after a 200 ms
 * pause sendProgramContent sends the program itself. Both packets pass through formatCommand,
 * which frames them and escapes control bytes, and ByteArrayBuilder writes every multi-byte number
 * big-endian.
 */
package com.brilator.toplight.bt.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import com.brilator.toplight.util.LZSS;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.zip.CRC32;

public class CoolLEDUHelper {

	private static final String TAG = "BLE";

	private Context context;

	private BluetoothAdapter bluetoothAdapter;

	private BluetoothGatt bluetoothGatt;

	private BluetoothGattCharacteristic writeCharacteristic;

	private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

	private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

	public CoolLEDUHelper(Context context) {
	}

	/**
	 * Callers pass an already connected GATT and its write characteristic, because the methods
	 * here are static and never use the instance fields; with either argument null it logs and
	 * sends nothing.
	 */
	public static void sendText(String text, BluetoothGattCharacteristic writeCharacteristic, BluetoothGatt bluetoothGatt) {
		if (writeCharacteristic == null || bluetoothGatt == null) {
			Log.e(TAG, "Device not ready");
			return;
		}

		// The colour variant is the one sent: content type 0x05, no effect byte, and a show-mode
		// byte after the colours.
		byte[] textContents = buildTextContentWithColor(text);

		{
			// TEST LZSS compression
			try {
				// Round-trips a fixed sample through LZSS encode and decode only to log the three
				// forms; nothing here feeds the packets, and an exception from the codec is caught
				// so the send still goes ahead.
				byte[] data = new byte[] { 0, 0, 0, 0, 107, 0, 0, 0, 107, 90, -19, 21, 4, -19, 17, 43, 6, -19, 19, 64, -2, 20, -1, 16, 4, -10, 3, 0, 0, 5, 0, -1, 33, 8, 8, 5, 5, 7, 15, 0, -116, 25, 5, -19, 16, 108, 1, -19, 20, 39, 3, 9, 4, 64, -6, 16, 0, 0, 18, 0, 0, 64, 4, 127, -4, -1, 127, -4, 2, 0, 4, 0, 7, -4, -1, 3, -4, 0, 0, 8, 0, 3, -8, -17, 7, -4, 4, 68, 91, 1, 7, -52, 3, -95, -56, 15, 1, 69, 3, 76, 0, 102, 10, 7, 86, 2, 6, 95, 12, 4, 4, 6, 12, 79, 0, -8, 79 };

				LZSS compressor = new LZSS();
				byte[] compressedData = compressor.encode(data);
				Log.d(TAG, "original data: " + BluetoothSignService.bytesToHex(data));

				Log.d(TAG, "compressed data: " + BluetoothSignService.bytesToHex(compressedData));

				compressor = new LZSS();
				byte[] decompressedData = compressor.decode(compressedData);
				Log.d(TAG, "decompressed data: " + BluetoothSignService.bytesToHex(decompressedData));
			} catch (Exception exc) {

			}
		}

		Log.d(TAG, "text contents: " + BluetoothSignService.bytesToHex(textContents));

		// programContent is what the CRC and the length in the start command describe: the leading
		// 0x03 plus the LZSS data, measured before formatCommand adds framing and escape bytes.
		byte[] programContent = buildProgramContent(textContents);
		Log.d(TAG, "program contents: " + BluetoothSignService.bytesToHex(programContent));

		// compute crc32
		int crc32 = computeCRC32(programContent);
		Log.d(TAG, "crs32: " + crc32);

		// send start program command
		sendStartProgramCommand(crc32, programContent.length, writeCharacteristic, bluetoothGatt);

		try {
			// Android lets a GATT connection have only one operation pending, so writing the
			// content packet at once could be refused while the start command is still going out;
			// the pause gives that first write time to finish.
			Thread.sleep(200);
		} catch (InterruptedException exc) {

		}

		// send program content
		sendProgramContent(programContent, writeCharacteristic, bluetoothGatt);
	}


	/**
	 * Lays out monochrome text content: a 4-byte length, a 24-byte header, then the glyph bitmap.
	 * The width is 8 pixels per character, so "HELLO" is declared as 40 by 16.
	 */
	private static byte[] buildTextContent(String text) {
		// rasterize text content
		byte[] textBitmap = rasterizeText(text);

		ByteArrayBuilder builder = new ByteArrayBuilder();
		// Counts every byte after this 4-byte field: 24 header bytes plus the bitmap. For "abc",
		// 48 bitmap bytes give 72.
		builder.appendInt(24 + textBitmap.length);	// content length
		builder.append((byte) 0x01);	// content type
		builder.appendZeros(7);	// reserved
		builder.append((byte) 0x01);	// display effect
		builder.appendShort(1);	// display speed
		builder.appendShort(1);	// show duration
		builder.appendShort(text.length() * 8);	// image pixel width
		builder.appendShort(16);	// image pixel height
		builder.append((byte) 0x02);	// image pixel with bytes = 1, two colors = 2
		builder.append((byte) 0x32);	// pixel fillings color = white
		builder.append((byte) 0x00);	// background color = black
		builder.appendInt(textBitmap.length);	// image pixel data length

		builder.append(textBitmap);	// image pixel data

		return builder.toByteArray();
	}


	/**
	 * The header after the length field is still 24 bytes (1+7+2+2+2+2+1+1+1+1+4), so the 24 +
	 * bitmap formula holds. For "HELLO" the 80-byte bitmap gives a length field of 104, a width of
	 * 40 and 108 bytes in all.
	 */
	private static byte[] buildTextContentWithColor(String text) {
		// rasterize text content
		byte[] textBitmap = rasterizeText(text);

		ByteArrayBuilder builder = new ByteArrayBuilder();
		builder.appendInt(24 + textBitmap.length);	// content length
		builder.append((byte) 0x05);	// content type
		builder.appendZeros(7);	// reserved
		builder.appendShort(1);	// display speed
		builder.appendShort(1);	// show duration
		builder.appendShort(text.length() * 8);	// image pixel width
		builder.appendShort(16);	// image pixel height
		builder.append((byte) 0x02);	// image pixel with bytes
		builder.append((byte) 0x32);	// pixel fillings color = white
		builder.append((byte) 0x00);	// background color = black
		builder.append((byte) 0x00);	// show mode
		builder.appendInt(textBitmap.length);	// image pixel data length

		builder.append(textBitmap);	// image pixel data

		return builder.toByteArray();
	}


	/**
	 * Puts 8 zero bytes, a content count of 1 and a repeat byte of 0xFF before the content,
	 * LZSS-encodes that whole block and puts 0x03 in front. For the 108-byte "HELLO" content the
	 * block is 118 bytes before compression.
	 */
	private static byte[] buildProgramContent(byte[] textBitmap) {
		// build program contents
		ByteArrayBuilder builder = new ByteArrayBuilder();
		builder.appendZeros(8);
		builder.append((byte) 0x01);	// program content count
		builder.append((byte) 0xFF);	// repeat times, 0xFF = infinite
		builder.append(textBitmap);

		byte[] programContents = null;
		byte[] rawContents = builder.toByteArray();
		// A fresh builder is needed because the first one still holds the raw block; either branch
		// below writes its packet into this new one.
		builder = new ByteArrayBuilder();

		try {
			LZSS compressor = new LZSS();
			byte[] compressedContents = compressor.encode(rawContents);
			Log.d(TAG, "compressed program contents: " + BluetoothSignService.bytesToHex(compressedContents));
			builder.append((byte) 0x03); // content packet type = compressed
			builder.append(compressedContents);
			programContents = builder.toByteArray();
		} catch (Exception exc) {
			Log.e(TAG, "error occurred while compressing contents", exc);

			// fall back to the uncompressed contents
			builder.append((byte) 0x03);
			builder.append(rawContents);
			programContents = builder.toByteArray();
		}

		return programContents;
	}


	/**
	 * The payload is 11 bytes (type, CRC, length, two flags) before formatCommand frames it.
	 * JELLY_BEAN_MR2 is API 18, the level that added the BLE GATT client, so on older systems the
	 * method only logs a warning.
	 */
	public static void sendStartProgramCommand(int crc32, int programDataLength, BluetoothGattCharacteristic writeCharacteristic, BluetoothGatt bluetoothGatt) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ByteArrayBuilder builder = new ByteArrayBuilder();
			builder.append((byte) 0x02); // command type = send data
			// The CRC arrives already narrowed to int, but appendInt writes all 32 bits unchanged,
			// so the bytes on the wire equal CRC32.getValue().
			builder.appendInt(crc32);
			builder.appendInt(programDataLength);	// program data length
			builder.append((byte) 0x00);	// allowed compression, 0x00 .. not compressed
			builder.append((byte) 0x01);	// ready to show, 0x00 .. prepare, 0x01 .. show immediatly

			byte[] command = formatCommand(builder.toByteArray());
			// Without response, writeCharacteristic only hands the packet to the stack, and
			// delivery is never confirmed back to this code.
			writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			writeCharacteristic.setValue(command);
			bluetoothGatt.writeCharacteristic(writeCharacteristic);
			Log.d(TAG, "sendStartProgramCommand() :: sent start program command, packet: " + BluetoothSignService.bytesToHex(command));
		} else {
			Log.w(TAG, "sendStartProgramCommand() :: cannot send start program command, unsupported SDK version '" + Build.VERSION.SDK_INT + "', min required version '18'");
		}
	}


	/**
	 * The 0x03 command type is followed by programContent, which itself starts with 0x03, so the
	 * unframed payload begins 03 03. The whole program goes out as one characteristic value.
	 */
	public static void sendProgramContent(byte[] programContent, BluetoothGattCharacteristic writeCharacteristic, BluetoothGatt bluetoothGatt) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ByteArrayBuilder builder = new ByteArrayBuilder();
			builder.append((byte) 0x03); // command type = program contents
			builder.append(programContent);

			byte[] command = formatCommand(builder.toByteArray());
			writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			writeCharacteristic.setValue(command);
			bluetoothGatt.writeCharacteristic(writeCharacteristic);
			Log.d(TAG, "sendProgramContent() :: sent program contents, packet: " + BluetoothSignService.bytesToHex(command));
		} else {
			Log.w(TAG, "sendProgramContent() :: cannot send program content, unsupported SDK version '" + Build.VERSION.SDK_INT + "', min required version '18'");
		}
	}


	/**
	 * Each character adds its 16-byte 8×16 glyph, so the output is 16 × text length bytes. Empty
	 * text yields an empty array.
	 */
	private static byte[] rasterizeText(String text) {
		ByteArrayBuilder bitmap = new ByteArrayBuilder();
		char[] textChars = text.toCharArray();

		// every character is rendered as its 8x16 glyph
		for (char textChar : textChars) {
			bitmap.append(getCharBitmap16x8(textChar));
		}

		return bitmap.toByteArray();
	}


	/**
	 * Matches on the upper-case form, so "hello" and "HELLO" give the same glyphs. Only space, H,
	 * E, L and O have cases, and each call returns a new 16-byte array.
	 */
	private static byte[] getCharBitmap16x8(char textChar) {
		switch (Character.toUpperCase(textChar)) {
			case ' ':
				return new byte[] {
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000,
					0b00000000
				};
			case 'H':
				return new byte[] {
					(byte) 0b10000001,
					(byte) 0b10000001,
					(byte) 0b10000001,
					(byte) 0b11111111,
					(byte) 0b10000001,
					(byte) 0b10000001,
					(byte) 0b10000001,
					(byte) 0b00000000,
					(byte) 0b10000001,
					(byte) 0b10000001,
					(byte) 0b10000001,
					(byte) 0b11111111,
					(byte) 0b10000001,
					(byte) 0b10000001,
					(byte) 0b10000001,
					(byte) 0b00000000
				};
			case 'E':
				return new byte[] {
					(byte) 0b11111111,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b11111110,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b11111111,
					(byte) 0b00000000,
					(byte) 0b11111111,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b11111110,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b11111111,
					(byte) 0b00000000
				};
			case 'L':
				return new byte[] {
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b11111111,
					(byte) 0b00000000,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b10000000,
					(byte) 0b11111111,
					(byte) 0b00000000
				};
			case 'O':
				return new byte[] {
						(byte) 0b01111110,
						(byte) 0b10000001,
						(byte) 0b10000001,
						(byte) 0b10000001,
						(byte) 0b10000001,
						(byte) 0b10000001,
						(byte) 0b01111110,
						(byte) 0b00000000,
						(byte) 0b01111110,
						(byte) 0b10000001,
						(byte) 0b10000001,
						(byte) 0b10000001,
						(byte) 0b10000001,
						(byte) 0b10000001,
						(byte) 0b01111110,
						(byte) 0b00000000
				};
		}

		// Any character without a case, such as a digit or punctuation, gets this blank glyph, so
		// it still takes its 8-pixel width in the content header.
		return new byte[] {
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000,
				(byte) 0b00000000
		};
	}


	/**
	 * Draws the text in bold white on a 64x16 black bitmap, then packs it column by column: each
	 * column gives two bytes, for rows 0-7 and then rows 8-15, and bit n is set when row y2+n is
	 * lit. The result is 128 bytes whatever the length of the text, and anything wider than 64
	 * pixels is clipped.
	 */
	private static byte[] rasterizeTextWithFont(String text) {
		int width = 64;
		int height = 16;
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.BLACK);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(14);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		int x = (width - bounds.width()) / 2;
		// y is the baseline, and (16 + bounds height) / 2 roughly centres the measured box: a
		// string 10 pixels tall gets a baseline of 13.
		int y = (height + bounds.height()) / 2;
		canvas.drawText(text, x, y, paint);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		for (int x2 = 0; x2 < width; x2++) {
			for (int y2 = 0; y2 < height; y2 += 8) {
				byte b = 0;

				for (int bit = 0; bit < 8; bit++) {
					int rowY = y2 + bit;

					if (rowY < height) {
						int pixelColor = bmp.getPixel(x2, rowY);
						// Only the red channel is tested; with white text on black, antialiased
						// edge pixels count as lit once they are above half brightness.
						int v = Color.red(pixelColor);

						if (v > 127) {
							b |= 1 << bit;
						}
					}
				}

				stream.write(b);
			}
		}

		return stream.toByteArray();
	}


	/**
	 * getValue returns the unsigned 32-bit checksum in a long; the int cast keeps the same bits,
	 * so checksums above 0x7FFFFFFF log as negative numbers.
	 */
	private static int computeCRC32(byte[] data) {
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		long crc32Result = crc32.getValue();

		return (int) crc32Result;
	}


	// TODO add test cases
	public static byte[] formatCommand(byte[] data) {
		// Frames a payload as 0x01, a two-byte big-endian length of the unescaped payload, the
		// payload, then 0x03. The length bytes and the payload both pass through convert, so no
		// byte from 0x01 to 0x03 appears between the markers. Payload {02, 05} becomes 01 00 02 06
		// 02 06 05 03, and lengths above 65535 keep only their low 16 bits.
		ByteArrayBuilder builder = new ByteArrayBuilder();
		builder.append((byte) 0x01);

		short dataContentLen = (short) data.length;
		byte dataContentLenBytes[] = new byte[2];
		dataContentLenBytes[0] = (byte) ((dataContentLen >> 8) & 0xff);
		dataContentLenBytes[1] = (byte) (dataContentLen & 0xff);

		builder.append(convert(dataContentLenBytes[0]));
		builder.append(convert(dataContentLenBytes[1]));

		for (byte b : data) {
			builder.append(convert(b));
		}

		builder.append((byte) 0x03);

		return builder.toByteArray();
	}
	
	
	// TODO add test cases
	private static boolean needsConversion(byte b) {
		// Bytes are signed, so only 0x01, 0x02 and 0x03 qualify; 0x00 and every value from 0x80
		// up, which is negative, pass through unchanged.
		return b > 0 && b < 4;
	}
	
	
	// TODO add test cates
	private static byte[] convert(byte b) {
		if (needsConversion(b)) {
			// XOR with 0x04 maps 01, 02 and 03 to 05, 06 and 07, outside the marker range, and
			// applying the same XOR again restores the original byte.
			b = (byte) (b ^ 0x04);
			return new byte[] { (byte) 0x02, b };
		} else {
			return new byte[] { b };
		}
	}
	
	
	/* ByteArrayBuilder HELPER class */
	private static class ByteArrayBuilder {
		private ByteArrayOutputStream stream;
		
		public ByteArrayBuilder() {
			this.stream = new ByteArrayOutputStream();
		}
		
		public void append(byte b) {
			stream.write(b);
		}
		
		public void append(byte[] bytes) {
			stream.write(bytes, 0, bytes.length);
		}
		
		/**
		 * A zero or negative count writes nothing.
		 */
		public void appendZeros(int times) {
			for (int i = 0; i < times; i++) {
				stream.write(0x00);
			}
		}
		
		/**
		 * Writes only the low 16 bits, high byte first, so 0x12345 becomes 23 45.
		 */
		public void appendShort(int value) {
			stream.write(((value >> 8) & 0xFF));
			stream.write((value & 0xFF));
		}
		
		/**
		 * Most significant byte first: 72 is written as 00 00 00 48.
		 */
		public void appendInt(int value) {
			stream.write(((value >> 24) & 0xFF));
			stream.write(((value >> 16) & 0xFF));
			stream.write(((value >> 8) & 0xFF));
			stream.write((value & 0xFF));
		}
		
		public byte[] toByteArray() {
			return stream.toByteArray();
		}
	}


}
