/*
 * Plain holder for a result code, which starts at 9999, plus data and message strings that may be
 * null.
 */
package com.zenrevik.tskit.http;

import android.support.annotation.Nullable;

public class ResultInfo {
   public int code = 9999;
   @Nullable
   public String data;
   @Nullable
   public String message;
}
