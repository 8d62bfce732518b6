package com.velriria.mobileclient.authentication;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
3DES makes use of a 24 byte = 192 bit key; an initialization vector is used in CBC mode.
*/
public class TripleDesImplementation {

    private String key;
    private String initializationVector;

    public TripleDesImplementation(String key, String initializationVector) {
        this.key = key;
        this.initializationVector = initializationVector;
    }

    //Encryption is done using Key and IV. Returns a base64 coded string.
    public String encryptText(String input) throws Exception {
        byte[] inputValue = input.getBytes();
        byte[] keyValue = key.getBytes();
        byte[] ivValue = initializationVector.getBytes();

        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(keyValue, "DESede");
        IvParameterSpec ivSpec = new IvParameterSpec(ivValue);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] results = cipher.doFinal(inputValue);
        String cipherText = Base64.encodeToString(results, Base64.DEFAULT);
        //cut off the trailing newline added by the Base64 encoder
        if (cipherText.endsWith("\n")) {
            cipherText = cipherText.substring(0, cipherText.length() - 1);
        }
        return cipherText;
    }

}
