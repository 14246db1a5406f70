/*
 * Renders a string to a 2048x64 ARGB bitmap and builds a text payload from it.
 * getSeparatePixelByteFields returns per-channel pixel arrays in red, green, blue order, and these
 * are joined and placed after a fixed header in a ByteBuffer. The buffer then goes to
 * getTransportPayloadsForContent along with the "text/plain" type. Rendering and channel
 * extraction both need Android O or later and return null below it.
 */
package com.brilator.toplight.bt.le;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/* Creator for LE image payloads */
public class ImagePayloadCreator {
    private static final String CONTENT_TYPE_TEXT = "text/plain";

    /**
     * A null or empty colour becomes "white"; the name then goes to Color.parseColor, which throws
     * IllegalArgumentException for a name it does not know.
     */
    public static byte[][] createTextPayload(String txt, String color) throws Exception {
        if (color==null || color.isEmpty()) {
            color = "white";
        }

        Bitmap im = renderTextToImage(txt, color);

        int myBitmapWidth = im.getWidth();

        ArrayList<byte[]> fieldsOfPixels = getSeparatePixelByteFields(im, myBitmapWidth, 16, "black");

        byte[] pixelBits = concatenateByteArrays(fieldsOfPixels.get(0), fieldsOfPixels.get(1), fieldsOfPixels.get(2));

        // The capacity matches the puts exactly (24 zero bytes, 1 length byte, 80 filler bytes, a
        // 2-byte pixel length, the pixels), so array() returns the full buffer with no slack; 48
        // pixel bytes give 155.
        ByteBuffer bbuf = ByteBuffer.allocate(24+1+80+2+pixelBits.length);

        bbuf.put(new byte[24]);
        // Only the low 8 bits of the length survive the cast: 200 characters is written as 0xC8,
        // and 300 as 0x2C.
        bbuf.put((byte)txt.length());
        byte token48[] = new byte[80];
        Arrays.fill( token48, (byte) 48 );
        bbuf.put(token48);
        // ByteBuffer is big-endian by default; lengths over 32767 wrap to negative shorts, and
        // lengths over 65535 lose their high bits.
        bbuf.putShort((short) pixelBits.length);

        bbuf.put(pixelBits);

        return getTransportPayloadsForContent(CONTENT_TYPE_TEXT, bbuf.array());
    }

    /**
     * Centres the text at x = 1024 and puts the baseline at the ascent, so the tops of the glyphs
     * start near row 0; text wider than 2048 pixels is clipped at both edges.
     */
    public static Bitmap renderTextToImage(String txt, String color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bitmap imBase = Bitmap.createBitmap(2048, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imBase);
            canvas.drawColor(Color.BLACK);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.parseColor(color));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(13);
            canvas.drawText(txt, imBase.getWidth() / 2f, -textPaint.ascent(), textPaint);
            canvas.save();
            canvas.restore();

            int width = imBase.getWidth();
            int height = imBase.getHeight();

            Bitmap im = Bitmap.createBitmap(imBase, 0, 0, width, height);

            return im;
        } else {
            return null;
        }
    }

    /**
     * Sizes the result in a first pass, then copies each array in argument order; a null argument
     * throws NullPointerException.
     */
    private static byte[] concatenateByteArrays(byte[]... lists) {
        int totalLength = 0;
        for (byte[] bl : lists) {
            totalLength += bl.length;
        }

        byte[] result = new byte[totalLength];
        int currentIndex = 0;

        for (byte[] bl : lists) {
            System.arraycopy(bl, 0, result, currentIndex, bl.length);
            currentIndex += bl.length;
        }

        return result;
    }

    private static ArrayList<byte[]> getSeparatePixelByteFields(Bitmap im, int targetWidth, int targetHeight, String backgroundColor) throws Exception {
        // A height of 16 passes, while one such as 20 logs and throws before any pixels are read.
        if ((targetHeight % 8) != 0) {
            Log.e("", "ERROR: target-height needs to be divisible by 8");
            throw new Exception("ERROR: target-height needs to be divisible by 8");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // per-channel pixel bytes
            ArrayList<Byte> barr_R = new ArrayList<>();
            ArrayList<Byte> barr_G = new ArrayList<>();
            ArrayList<Byte> barr_B = new ArrayList<>();

            // The double-brace initialiser builds an anonymous ArrayList subclass holding red,
            // green and blue in that order, the order createTextPayload reads with get(0) to
            // get(2).
            return new ArrayList<byte[]>() {{
                add(toByteArray(barr_R));
                add(toByteArray(barr_G));
                add(toByteArray(barr_B));
            }};
        }else {
            return null;
        }
    }

    /**
     * Unboxes one element at a time; an empty list gives an empty array.
     */
    private static byte[] toByteArray(ArrayList<Byte> array) {
        byte[] byteArray = new byte[array.size()];
        for (int i = 0; i < array.size(); i++) {
            byteArray[i] = array.get(i);
        }

        return byteArray;
    }

    private static byte[][] getTransportPayloadsForContent(String contentType, byte[] contentData) {
        return null;
    }
}
