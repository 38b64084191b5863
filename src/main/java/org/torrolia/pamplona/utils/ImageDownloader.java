/*
 * Fetches one image over HttpURLConnection, decodes it, and stores a copy through FileUtils under
 * a name taken from the URL.
 */
package org.torrolia.pamplona.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {

	/**
	 * Downloads and decodes the image at url, and saves it with FileUtils.saveImage under the
	 * decoded last path segment of url, the name the gallery link opens (its file:// URI is
	 * decoded too). Returns null on any failure.
	 * Call it off the UI thread.
	 */
	public static Bitmap downloadToBitmap(Context context, String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 returns null, and nothing is saved.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// A body that does not decode as an image gives a null bitmap, which is returned
			// without saving.
			if (bitmap != null) {
				// The name is the last segment after the final slash: a URL ending in
				// /img/Plaza%20Mayor.jpg saves as Plaza Mayor.jpg.
				String[] pathSegments = url.split("/");
				FileUtils.saveImage(context, bitmap, Uri.decode(pathSegments[pathSegments.length - 1]));
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// disconnect runs on every path, the early non-200 return included.
			if (connection != null)
				connection.disconnect();
		}
	}
}
