package com.renvovex.live.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Raw resources as text.
 */
public class Raw {
	/**
	 * The whole resource read as UTF-8. A read error is thrown unchecked.
	 */
	public static String stringFromResourceId(Context context, int resourceId) {
		try {
			InputStream in = context.getResources().openRawResource(resourceId);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
