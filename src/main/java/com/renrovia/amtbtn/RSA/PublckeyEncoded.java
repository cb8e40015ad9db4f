/*
 * Encrypts text with an RSA public key read from assets and returns the ciphertext as Base64.
 * initKey must run first to create the cipher. encryptRSA reads and parses the key on its first
 * call and keeps it for later calls.
 */
package com.renrovia.amtbtn.RSA;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;

import javax.crypto.Cipher;

public class PublckeyEncoded {
    //assets內的公鑰(X.509 DER的Base64)
    private static final String PUBLIC_KEY = "rsa_public_key.txt";
    private Cipher cipher;
    private PublicKey publicKey;

    public void initKey() {
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (GeneralSecurityException e) {
            // Wrapped as an unchecked exception so callers of initKey need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    //以公鑰加密,回傳Base64字串
    public String encryptRSA(Context context, String text) throws Exception {
        if (publicKey == null) {
            InputStream in = context.getAssets().open(PUBLIC_KEY);
            // The \A delimiter makes the scanner return the whole asset as one token, and trim
            // drops trailing line breaks before Base64 decoding.
            String key = new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
            in.close();
            publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        }
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding limits the plaintext to the key size in bytes minus 11, e.g. 245
        // bytes of UTF-8 for a 2048-bit key; doFinal throws for longer input.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
