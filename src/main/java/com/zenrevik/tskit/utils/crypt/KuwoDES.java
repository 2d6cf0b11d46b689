package com.zenrevik.tskit.utils.crypt;

/**
 * DES for the account requests and replies: encrypt/decrypt are DES's. KEY is the request key;
 * the replies use their own key (see DataParser).
 */
public class KuwoDES extends DES {
    public static final byte[] KEY = "REQUEST_DES_KEY_PLACEHOLDER".getBytes();
}
