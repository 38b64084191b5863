/*
 * Persists Java-serialized objects and JPEG bitmaps in the app's private cache, files and external
 * cache directories, and removes them again. Each writer deletes an existing file of the same name
 * first, and the object writers also delete the file when serialization fails, so a later read
 * finds a whole object or no file. Readers return null instead of throwing. cacheObject pairs with
 * getCachedObject, saveFile with getSavedObject, and the three image methods share the "Torrolia"
 * subfolder of the external cache.
 */
package org.torrolia.pamplona.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileUtils {

	/**
	 * Every object reachable from obj must be serializable, or writeObject throws and the partial
	 * file is removed in the finally block.
	 */
	public static void cacheObject(Context context, Serializable obj,
			String filename) {

		ObjectOutputStream objectOut = null;
		FileOutputStream fos = null;
		// Cleared only by the catch; the finally block uses it to decide whether to delete the
		// partly written file.
		boolean success = true;
		File file = null;
		try {
			// get cache folder
			file = new File(context.getCacheDir(), filename);

			// delete if previous cache file exists
			if (file.exists() && file.delete()) {
			}
			fos = new FileOutputStream(file);

			objectOut = new ObjectOutputStream(fos);
			objectOut.writeObject(obj);

		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			try {
				if (objectOut != null)
					objectOut.close();
				if (fos != null)
					fos.close();

				if (!success) {
					file.delete();
				}

			} catch (Exception e) {
			}

		}
	}

	/**
	 * Returns null when the file is missing or unreadable, or when it holds a class that can't be
	 * loaded; callers cast the result.
	 */
	public static Object getCachedObject(Context context, String filename) {

		ObjectInputStream objectIn = null;
		FileInputStream fis = null;
		Object result = null;

		try {
			// get cache folder
			File file = new File(context.getCacheDir(), filename);
			fis = new FileInputStream(file);
			objectIn = new ObjectInputStream(fis);

			result = objectIn.readObject();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (fis != null)
					fis.close();
				if (objectIn != null)
					objectIn.close();

			} catch (Exception e) {
			}

		}
		return result;
	}

	/**
	 * Removes everything under the cache directory, including files from cacheObject, and then the
	 * directory itself; any failure is ignored.
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth-first, removing children before their parent. The first child that can't be
	 * deleted stops the walk and returns false, leaving the remaining entries in place. A plain
	 * file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Writes the bitmap as JPEG at quality 90 into the "Torrolia" folder of the external cache,
	 * replacing a file of the same name.
	 */
	public static void saveImage(Context context, Bitmap myBitmap, String name) {
		File folder = new File(
				context.getExternalCacheDir(), "Torrolia");
		// mkdir creates only this last level, so the external cache directory itself must already
		// exist.
		if (!folder.exists())
			folder.mkdir();

		File file = new File(folder, name);
		if (file.exists())
			file.delete();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null when no decodable image exists at the path saveImage writes to.
	 */
	public static Bitmap getSavedImage(Context context, String name) {
		File folder = new File(
				context.getExternalCacheDir(), "Torrolia");

		return BitmapFactory.decodeFile(folder.getAbsolutePath() + "/" + name);
	}

	/**
	 * Only builds the path; the file may not exist.
	 */
	public static String getSavedImagePath(Context context, String name) {
		File folder = new File(
				context.getExternalCacheDir(), "Torrolia");

		return folder.getAbsolutePath() + "/" + name;
	}

	/**
	 * Acts on the files directory used by saveFile, not on the cache directory.
	 */
	public static void deleteFile(Context context, String filename) {
		try {
			File file = new File(context.getFilesDir(), filename);
			if (file.exists())
				file.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same steps as cacheObject but in the files directory; the object must be serializable at
	 * runtime even though the parameter is typed Object.
	 */
	public static void saveFile(Context context, Object o, String filename) {

		ObjectOutputStream objectOut = null;
		FileOutputStream fos = null;
		boolean success = true;
		File file = null;
		try {
			// get files folder
			file = new File(context.getFilesDir(), filename);

			// delete if previous file exists
			if (file.exists() && file.delete()) {
			}
			fos = new FileOutputStream(file);

			objectOut = new ObjectOutputStream(fos);
			objectOut.writeObject(o);

		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			try {
				if (objectOut != null)
					objectOut.close();
				if (fos != null)
					fos.close();

				if (!success) {
					file.delete();
				}

			} catch (Exception e) {
			}

		}
	}

	/**
	 * Counterpart of saveFile; returns null when the file is missing or unreadable.
	 */
	public static Object getSavedObject(Context context, String filename) {
		ObjectInputStream objectIn = null;
		FileInputStream fis = null;
		Object result = null;

		try {
			// get files folder
			File file = new File(context.getFilesDir(), filename);
			fis = new FileInputStream(file);
			objectIn = new ObjectInputStream(fis);

			result = objectIn.readObject();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (fis != null)
					fis.close();
				if (objectIn != null)
					objectIn.close();

			} catch (Exception e) {
			}

		}
		return result;
	}

}
