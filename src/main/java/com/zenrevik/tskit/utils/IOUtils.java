/*
 * Writes a string to a stream and reads a whole file into memory, returning null on any read
 * failure.
 */
package com.zenrevik.tskit.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class IOUtils {

	public static void writeString(OutputStream os, String str)
									throws IOException {
		// getBytes() without arguments uses the platform default charset.
		os.write(str.getBytes());
		os.flush();
	}

	public static byte[] readFileBytes(File f) {
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				// The buffer is sized from available(), and any exception, including a missing
				// file, yields null.
				byte[] data = new byte[in.available()];
				in.read(data);
				return data;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
