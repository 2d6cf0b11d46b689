/*
 * Exposes a native getCipher method and loads the keytool native library when the class
 * initializes.
 */
package com.zenrevik.tskit.utils.crypt;

import android.content.Context;

public class KeyToolJNI {
    public static native byte[] getCipher(Context context, String nonSecret);

    static {
        loadNativeLibrary();
    }

    private static void loadNativeLibrary() {
        System.loadLibrary("keytool");
    }
}
