/*
 * Describes a place by name, description, author credits and a latitude and longitude kept as
 * text, with an optional image. Its image handling mirrors an event's: the constructor decodes a
 * Base64 preview into a Bitmap, and loadImage shows that preview while LoadImageTask downloads the
 * full image. The finished image is then wired to open in a viewer app. Only the decoded preview
 * is stored, not its Base64 text, and both bitmaps are transient. After deserialization neither
 * bitmap is present, so loadImage shows no preview and downloads the image again.
 */
package org.torrolia.pamplona.domain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.Serializable;

import org.torrolia.pamplona.R;
import org.torrolia.pamplona.utils.FileUtils;
import org.torrolia.pamplona.utils.ImageDownloader;

public class Location implements Serializable {
	private static final long serialVersionUID = -4688521642016506458L;

	private String name;
	private String description;
	private String descriptionAuthor;
	private String imageAuthor;
	private String latitude;
	private String longitude;
	private String imageStr;
	private transient Bitmap imageBM;
	private transient Bitmap preview;
	private int id;

	public Location(String latitude, String longitude, String name,
			String description, String imageStr, String imageAuthor,
			String previewStr, int id, String descriptionAuthor) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.description = description;
		this.imageStr = imageStr;
		this.imageAuthor = imageAuthor;
		// With a null previewStr the preview stays null, and loadImage shows an empty image while
		// the download runs.
		if (previewStr != null) {
			byte[] b = Base64.decode(previewStr, Base64.DEFAULT);
			this.preview = BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		this.id = id;
		this.descriptionAuthor = descriptionAuthor;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return description;
	}

	public String getImageAuthor() {
		return imageAuthor;
	}

	/**
	 * With the full image cached, the progress bar is hidden and the click handler is set at once;
	 * with no image URL, the whole view is hidden.
	 */
	public void loadImage(View v) {
		if (this.imageBM == null) {
			if (this.imageStr != null) {
				((ImageView) v.findViewById(R.id.event_image))
						.setImageBitmap(this.preview);
				// Try to load the image in a background task
				new LoadImageTask().execute(this.imageStr, v);
			} else {
				v.setVisibility(View.GONE);
			}
		} else {
			((ProgressBar) v.findViewById(R.id.progressBar1))
					.setVisibility(View.INVISIBLE);
			((ImageView) v.findViewById(R.id.event_image))
					.setImageBitmap(this.imageBM);
			prepareOpenInGallery(v);
		}
	}

	private void prepareOpenInGallery(View v) {
		String[] ss = this.imageStr.split("/");
		final String fileName = ss[ss.length - 1];
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Context context = v.getContext();
				intent.setDataAndType(Uri.parse("file://"
						+ FileUtils.getSavedImagePath(context, fileName)),
						"image/*");
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Expects the image URL and then the container View; doInBackground downloads off the UI
	 * thread into the location's imageBM, and onPostExecute updates the views on the UI thread.
	 */
	private class LoadImageTask extends AsyncTask<Object, Void, Void> {
		ImageView imageView;
		ProgressBar progress;
		String imageUrl;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress bar is hidden even when the download returned null, which leaves the
			// preview in place with no click handler.
			progress.setVisibility(View.INVISIBLE);
			if (Location.this.imageBM != null) {
				imageView.setImageBitmap(Location.this.imageBM);
				prepareOpenInGallery(imageView);
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			this.imageUrl = (String) params[0];
			View v = (View) params[1];
			imageView = (ImageView) v.findViewById(R.id.event_image);
			progress = (ProgressBar) v.findViewById(R.id.progressBar1);
			Location.this.imageBM = ImageDownloader.downloadToBitmap(
					v.getContext(), imageUrl);
			return null;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDescriptionAuthor() {
		return descriptionAuthor;
	}

	public void setDescriptionAuthor(String descriptionAuthor) {
		this.descriptionAuthor = descriptionAuthor;
	}

}
