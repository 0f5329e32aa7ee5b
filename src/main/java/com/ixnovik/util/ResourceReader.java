/*
 * Loads a raw resource by id, either as text or as bytes. Both helpers log and return null when
 * the resource is missing or reading fails, and try-with-resources closes the stream in every
 * case.
 */
package com.ixnovik.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ResourceReader {
	private static final String LOG_TAG = "ResourceReader";

	public static String getString(Context context, int resourceID) {

		String str = null;
		try (BufferedReader jsonReader = new BufferedReader(new InputStreamReader(context.getResources()
					.openRawResource(resourceID)))) {
			StringBuffer jsonBuilder = new StringBuffer();
			// Lines are appended with no separator, so a resource holding a, a newline and then b
			// yields ab.
			for (String line = null; (line = jsonReader.readLine()) != null;) {
				jsonBuilder.append(line);
			}

			str = jsonBuilder.toString();
		} catch (Resources.NotFoundException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}
		return str;
	}
	
	public static byte[] getByteArray(Context context, int resourceID) {
		byte[] data = null;
		// Reads in 4096-byte chunks. An empty resource yields an empty array, not null.
		byte[] buffer = new byte[4096];
		int n;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (BufferedInputStream in = new BufferedInputStream(context.getResources()
					.openRawResource(resourceID))) {
			while ((n = in.read(buffer)) != -1) {
				if (n> 0) {
					baos.write(buffer, 0, n);
				}
			}
			data = baos.toByteArray();
			
		} catch (Resources.NotFoundException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}
		
		return data;

	}
}
