package com.belmeno.mgpa.toolkit.util;

import android.util.Base64;

import com.belmeno.mgpa.MGPANative;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SdkUtil {
    private SdkUtil() {
    }

    public static String getCacheDir() {
        return AppUtil.getAppContext().getCacheDir().getAbsolutePath();
    }

    /**
     * Decrypts Base64 AES/CBC/PKCS5Padding text with the key and IV of the native library.
     * Throws when the library can't be loaded or the text doesn't decrypt.
     */
    public static String AESdecrypt(String content) throws Exception {
        if (!MGPANative.tryLoadLibrary()) {
            throw new IllegalStateException("native lib not loaded, can't decrypt");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(MGPANative.getKey().getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(MGPANative.getIVParameter().getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
