/*
 * Turns a user id into an opaque string. The id's UTF-8 bytes are hashed with SHA-1, the 20-byte
 * digest is AES-encrypted with a key fitted by getKeyBytes, and the ciphertext is Base64-encoded.
 * Any failure is printed and the result is null.
 */
package com.ixrorio.kuronekopayment;

import com.ixrorio.kuronekopayment.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class KuronekoSecurity {
    private static final String TAG = "KuronekoSecurity";

    /**
     * Fits the key's UTF-8 bytes to exactly 16 bytes, an AES-128 key: shorter keys are zero-padded
     * and longer ones truncated. For example, a 10-byte key gets 6 zero bytes appended and a
     * 20-byte key loses its last 4.
     */
    private static byte[] getKeyBytes(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] bKey = key.getBytes("UTF-8");
        byte[] newArray = new byte[16];

        if (16 > bKey.length) {
            System.arraycopy(bKey, 0, newArray, 0, bKey.length);
            Arrays.fill(newArray, bKey.length, newArray.length, (byte)0);
        } else {
            System.arraycopy(bKey, 0, newArray, 0, 16);
        }

        return newArray;
    }

    private static byte[] encode(byte[] src, byte[] skey) throws NoSuchAlgorithmException, NoSuchPaddingException,
                                                                InvalidKeyException, IllegalBlockSizeException,
                                                                BadPaddingException {
        // Only the algorithm is named, so the cipher mode and padding are the provider's defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(skey, "AES"));
        return cipher.doFinal(src);
    }

    /**
     * 1. user_id
     * 2. SHA-1 해시
     * 3. AES 암호화 한 후, Base64 Encoding한다.
     * @param user_id
     * @return encryptedUserId
     */
    static String getEncodedUserId(String user_id) {

        String result = null;

        try {

            String key = "YOUR_AES_KEY_HERE";

            byte[] keys = getKeyBytes(key);

            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // A null user_id throws NullPointerException here, and the catch below turns it into a
            // null result.
            sha.update(user_id.getBytes("UTF-8"));
            byte[] hashedSrc = sha.digest();
            byte[] encoded = encode(hashedSrc, keys);

            result = Base64.encode(encoded);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
