/*
 * Pulls the first and last four digits of a card number out of a raw reader buffer and stores them
 * in SwipeData. It also checks card numbers with Commons Validator, except for two prefixes that
 * are accepted outright.
 */
package com.brilator.mdt.util;

import android.util.Log;

import com.brilator.mdt.app.SwipeData;

import org.apache.commons.validator.routines.CreditCardValidator;

public class CreditCardUtils
{
    private static final String TAG = "CreditCardSwipe";
    private static final CreditCardValidator validator = new CreditCardValidator();

    /**
     * Leaves swipeData unchanged on short, mis-sized or malformed input; only a fully parsed track
     * with numeric groups at both ends sets the fields.
     */
    public static void setFirstAndLastFour(byte[] reading, final SwipeData swipeData)
    {
        if(reading == null || reading.length < 10)
            return;

        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < 10; i++)
        {
            String str = Integer.toHexString(reading[i] & 0xFF);
            if(str.length() == 1)
                str = "0" + str;
            sb.append(str);
        }

        // Bytes 1 and 2 form a little-endian length. For example, bytes[1]=0x10 and bytes[2]=0x01
        // give "0110" = 272, so the buffer must then be exactly 278 bytes long.
        int lenstart = Integer.parseInt(sb.substring(4, 6) + sb.substring(2, 4), 16);
        String track1LengthString = sb.substring(10, 12);
        // Byte 5 holds the track 1 length, and the track data starts at byte 10; a length past the
        // buffer end makes arraycopy throw into the catch.
        int track1Length = Integer.parseInt(track1LengthString, 16);

        if(reading.length != (lenstart + 6))
            return;

        try
        {
            byte[] track1 = new byte[track1Length];
            System.arraycopy(reading, 10, track1, 0, track1Length);
            String t1Data = new String(track1);
            if(t1Data.startsWith("%"))
            {
                int index = t1Data.indexOf("^");
                // For "%B4111111111111111^..." the text from index 2 up to '^' is
                // "4111111111111111", which gives "4111" and "1111". A missing '^' or a too-short
                // number throws and is caught.
                String cc = t1Data.substring(2, index);
                String firstFour = cc.substring(0, 4);
                String lastFour = cc.substring(cc.length() - 4);
                // The parse results are discarded; these calls only reject non-numeric groups
                // before anything is stored.
                Integer.parseInt(firstFour);
                Integer.parseInt(lastFour);
                swipeData.setFirstFour(firstFour);
                swipeData.setLastFour(lastFour);
            }
        }
        catch(Exception e)
        {
            Log.w(TAG, "failed to read first and last four");
        }
    }

    public static boolean isValidCreditCardNumber(String creditCardNum)
    {
        boolean valid = false;

        if(creditCardNum != null && !"".equals(creditCardNum.trim()))
        {
            // Numbers starting with either of these two prefixes are accepted without any check;
            // all other numbers go to the validator.
            if(creditCardNum.trim().startsWith("603571"))
            {
                // here need to return true regardless What ever the CC number
                valid = true;
            }
            else if(creditCardNum.trim().startsWith("1006"))
            {
                valid = true;
            }
            else
            {
                valid = validator.isValid(creditCardNum);
            }
        }

        return valid;
    }
}
