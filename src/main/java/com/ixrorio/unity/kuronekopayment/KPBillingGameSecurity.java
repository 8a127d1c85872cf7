package com.ixrorio.unity.kuronekopayment;

import android.text.TextUtils;
import android.util.Log;

import com.ixrorio.kuronekopayment.BillingGameInfo;
import com.ixrorio.kuronekopayment.util.Base64;
import com.ixrorio.kuronekopayment.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks purchase data against an RSA signature using a public key given as Base64 X.509 bytes;
 * every failure yields false except a malformed key at construction.
 */
public class KPBillingGameSecurity implements BillingGameInfo.Security {
	
	private static final String TAG = "KPBillingGameSecurity";
	
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	
    /** Public key of the user's application. */
	private PublicKey publishKey;

    /**
     * Creates a new instance with the given publishing public key.
     * @param publishPublicKey Base64-encoded public key associated with the developer account
     */
	public KPBillingGameSecurity(String publishPublicKey) {
		// The key is parsed once here, so a malformed key throws IllegalArgumentException from the
		// constructor and never reaches verify().
		this.publishKey = generatePublicKey(publishPublicKey);
	}

    @Override
	public boolean verify(String signedData, String signature) {
        boolean result = false;
        // A null or empty payload or signature is rejected without touching the key.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(signature)) {
            result = verify(this.publishKey, signedData, signature);
        } else {
            Log.e(TAG, "Purchase verification failed: missing data.");
        }
        
        return result;
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key.
     * @throws IllegalArgumentException if encodedPublicKey is invalid.
     */
    public PublicKey generatePublicKey(String encodedPublicKey) {
    	PublicKey publicKey = null;
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA provider is a platform problem rather than bad input, so it is
            // unchecked instead of IllegalArgumentException.
            throw new RuntimeException(e);
            
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
            
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
        
        return publicKey;
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
	public boolean verify(PublicKey publicKey, String signedData, String signature) {
		// Starts true; each failure path below clears it, so only a successful sigInfo.verify()
		// leaves it set.
		boolean result = true;
        Signature sigInfo;

        try {
        	sigInfo = Signature.getInstance(SIGNATURE_ALGORITHM);
        	sigInfo.initVerify(publicKey);
        	// getBytes() uses the platform default charset, so the bytes must match how the signer
        	// encoded the same text.
        	sigInfo.update(signedData.getBytes());
           
        	// Signature Base64 decoding happens inside the try, so malformed input falls into the
        	// Base64DecoderException branch and returns false.
        	if (!sigInfo.verify(Base64.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
            	result = false;
            }
            
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
            result = false;
            
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
            result = false;
            
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
            result = false;
            
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
            result = false;
        }
        
        return result;
    }
}
