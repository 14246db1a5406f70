/*
 * Unit checks of the payment rules. Card numbers are checked against the check digit, except for
 * two accepted numbers that fail it. The first and last four digits are read from reader packets
 * and from the backseat text. ZIP and CVV encryption is checked by decrypting the result with the
 * key read from application.properties.
 */
package com.brilator.mdt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brilator.mdt.app.SwipeData;
import com.brilator.mdt.swipe.CardSwipeTest;
import com.brilator.mdt.ui.PaymentOptionsFragment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the card payments rest on: card number checks, reading the card from reader data, encrypted ZIP and CVV. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    @Test
    public void cardNumbersPassTheCheckDigitUnlessOfAnExemptRange() {
        // Both numbers pass the check digit.
        assertTrue(CreditCardUtils.isValidCreditCardNumber("4111111111111111"));
        assertTrue(CreditCardUtils.isValidCreditCardNumber("5500000000000004"));
        // Changing only the last digit makes the check digit fail.
        assertFalse(CreditCardUtils.isValidCreditCardNumber("4111111111111112"));
        assertFalse(CreditCardUtils.isValidCreditCardNumber(" "));
        // Neither of these numbers passes the check digit, yet both are accepted, as numbers in
        // ranges exempt from it.
        assertTrue(CreditCardUtils.isValidCreditCardNumber("6035710000000001"));
        assertTrue(CreditCardUtils.isValidCreditCardNumber("1006000000000009"));
    }

    @Test
    public void firstAndLastFourAreReadFromReaderAndBackseatData() {
        SwipeData s = new SwipeData();
        byte[] packet = CardSwipeTest.packet("%B5500000000000004^ORTIZ/ANN^2912101?", ";5500000000000004=2912101?");
        // With the packet's last byte cut off, no digits are read and the first four stay empty.
        CreditCardUtils.setFirstAndLastFour(Arrays.copyOf(packet, packet.length - 1), s);
        assertEquals("", s.getFirstFour());
        CreditCardUtils.setFirstAndLastFour(packet, s);
        assertEquals("5500", s.getFirstFour());
        assertEquals("0004", s.getLastFour());

        // Here the card number is read from the backseat text form rather than from reader bytes.
        PaymentOptionsFragment.setFirstAndLastFour(s, "027a%*4111111111111111^ORTIZ/ANN^2912?;41=29?03?*048.20");
        assertEquals("4111", s.getFirstFour());
        assertEquals("1111", s.getLastFour());
    }

    @Test
    public void zipAndCvvAreEncryptedWithTheKeyAndAFreshIv() throws Exception {
        byte[] one = PaymentUtils.encrypt("60614");
        byte[] two = PaymentUtils.encrypt("60614");
        // The 5 bytes of "60614" pad to one 16-byte AES block, and a 16-byte IV comes first, which
        // gives 32 bytes.
        assertEquals(32, one.length);
        // A fresh IV for each call makes two encryptions of the same text differ.
        assertNotEquals(PaymentUtils.toHex(one), PaymentUtils.toHex(two));
        // Hex output is upper case, two characters per byte, so 32 bytes give 64 characters.
        assertTrue(PaymentUtils.toHex(one).matches("[0-9A-F]{64}"));
        Properties p = new Properties();
        try (InputStream in = PaymentUtils.class.getResourceAsStream("/application.properties")) {
            p.load(in);
        }
        byte[] key = HexFormat.of().parseHex(p.getProperty("payment.key").trim());
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes of the result are the IV, and the next 16 are the ciphertext that
        // decrypts back to the ZIP.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(two, 0, 16));
        assertEquals("60614", new String(c.doFinal(two, 16, 16), StandardCharsets.UTF_8));
    }
}
