package com.brilator.mdt.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts card values (ZIP, CVV) before they are sent. AES/CBC/PKCS5Padding with the key given
 * in hex by "payment.key" in the class path file /application.properties; the result is a random
 * 16-byte IV followed by the cipher text of the UTF-8 value. Without a key, encrypt throws.
 */
public class PaymentUtils
{
    private static final String PROPSFILE = "/application.properties";
    private static final String KEY_PROPERTY = "payment.key";
    private static final SecureRandom random = new SecureRandom();

    public static byte[] encrypt(String value) throws Exception
    {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    /**
     * Two upper-case hex digits per byte.
     */
    public static String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    private static byte[] getKey() throws Exception
    {
        Properties p = new Properties();
        try (InputStream is = PaymentUtils.class.getResourceAsStream(PROPSFILE))
        {
            p.load(is);
        }
        String hex = p.getProperty(KEY_PROPERTY).trim();
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return key;
    }
}
