/*
 * Only the failure type changes: decode turns the JDK's unchecked IllegalArgumentException into
 * the checked Base64DecoderException, and encode passes straight through.
 */
package com.ixrorio.kuronekopayment.util;

/**
 * Standard Base64 (RFC 4648, padded) over java.util.Base64.
 */
public class Base64 {

    private Base64() {}

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            // Only the message is carried over; the IllegalArgumentException is not attached as
            // the cause.
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
