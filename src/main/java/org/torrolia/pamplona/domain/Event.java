/*
 * Models one scheduled event built from text fields. It turns them into a Calendar date and
 * Android Time values for start, duration and end, and decodes an optional Base64 preview into a
 * Bitmap. The end time is always derived as start plus duration, both in the constructor and in
 * setStartHour. loadImage shows the preview at once, downloads the full image on a LoadImageTask,
 * and then wires the view to open the image in a viewer app. The attendance State carries a
 * changed flag that isStateChanged can read and clear, so a caller can find which events changed
 * since it last checked.
 */
package org.torrolia.pamplona.domain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.Serializable;
import java.util.Calendar;

import org.torrolia.pamplona.R;
import org.torrolia.pamplona.utils.FileUtils;
import org.torrolia.pamplona.utils.ImageDownloader;
import org.torrolia.pamplona.utils.Sectionable;

public class Event implements Serializable, Sectionable {
	private static final long serialVersionUID = 2857864711586825262L;

	public enum State {
		NOTGOING, TORROLIA_CRITERIA, GOING
	}

	private int id;
	private String name;
	private Location location;
	/**
	 * Transient like the other Bitmap and Time fields, so it is absent after deserialization;
	 * previewStr is kept so loadImage can decode the preview again.
	 */
	private transient Bitmap preview;
	private String previewStr;
	private String description;
	private String descriptionAuthor;
	private String imageAuthor;
	private String color;
	private float rating;
	private String imageStr;
	private transient Bitmap imageBM;
	private String calendar;
	private String fixedPhone;
	private String mobilePhone;
	private String email;
	private String web;
	private String minutes;
	private transient Time duration;
	private Calendar date;
	private transient Time startHour;
	private transient Time endHour;
	private State state;
	/**
	 * Set only by setState; the constructor clears it so the initial state read from the input
	 * does not count as a change.
	 */
	private boolean stateChanged;
	private String activityType;
	private int dayPos;
	private String linkCompra;

	public Event(int id, String name, Location location, String previewStr,
			String imageAuthor, String description, String color, String rating,
			String imageStr, String calendar, String fixedPhone,
			String mobilePhone, String email, String web, String minutes,
			String date, String startHour, String duration, int state,
			String activityType, int dayPos, String linkCompra,
			String descriptionAuthor) {

		this.id = id;
		this.name = name;
		this.location = location;
		this.imageAuthor = imageAuthor;
		if (previewStr != null) {
			byte[] b = Base64.decode(previewStr, Base64.DEFAULT);
			this.preview = BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		this.previewStr = previewStr;
		this.description = description;
		this.descriptionAuthor = descriptionAuthor;
		this.color = color;
		// Throws NumberFormatException on text that isn't a number.
		this.rating = Float.parseFloat(rating);
		this.imageStr = imageStr;
		this.imageBM = null;
		this.calendar = calendar;
		this.fixedPhone = fixedPhone;
		this.mobilePhone = mobilePhone;
		this.email = email;
		this.web = web;
		this.minutes = minutes;
		// Duration must be "hours:minutes:seconds" with all three parts, for example "01:30:00".
		String[] s = duration.split(":");
		this.duration = new Time();
		this.duration.hour = Integer.parseInt(s[0]);
		this.duration.minute = Integer.parseInt(s[1]);
		this.duration.second = Integer.parseInt(s[2]);
		// The date and start hour are handled together: if either is null, date, start and end all
		// stay null, and getDate, getStartHour and getEndHour return null.
		if ((date != null) && (startHour != null)) {
			s = date.split("-");
			this.date = Calendar.getInstance();
			// Calendar months are zero-based, so a month of "03" is stored as index 2. Only the
			// date is set, so the hour and minutes keep the moment of creation; getDate prints
			// only the date.
			this.date.set(Integer.parseInt(s[0]), Integer.parseInt(s[1]) - 1,
					Integer.parseInt(s[2]));
			s = startHour.split(":");
			this.startHour = new Time();
			this.startHour.hour = Integer.parseInt(s[0]);
			this.startHour.minute = Integer.parseInt(s[1]);
			this.startHour.second = Integer.parseInt(s[2]);
			// The end is start plus duration field by field, and normalize then carries the
			// overflow. Start 22:30:00 with duration 02:45:00 gives hour 24 and minute 75, which
			// normalize turns into 01:15 of the next day. Passing true makes normalize ignore
			// daylight saving.
			this.endHour = new Time(this.startHour);
			this.endHour.hour += this.duration.hour;
			this.endHour.minute += this.duration.minute;
			this.endHour.second += this.duration.second;
			this.endHour.normalize(true);
		} else {
			this.date = null;
			this.startHour = null;
			this.endHour = null;
		}
		// The int is the State ordinal: 0 NOTGOING, 1 TORROLIA_CRITERIA, 2 GOING. Reordering the
		// enum changes the meaning. A value outside 0–2 throws.
		this.state = State.values()[state];
		this.stateChanged = false;
		this.activityType = activityType;
		this.dayPos = dayPos;
		this.linkCompra = linkCompra;
	}

	public String getImageStr() {
		return imageStr;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Location getLocation() {
		return location;
	}

	public Bitmap getPreview() {
		return preview;
	}

	public String getDescription() {
		return description;
	}

	public String getImageAuthor() {
		return imageAuthor;
	}

	public String getColor() {
		return color;
	}

	public float getRating() {
		return rating;
	}

	/**
	 * Stores whole stars only, while the constructor accepts a fractional rating.
	 */
	public void setRating(int stars) {
		rating = stars;
	}

	public String getCalendar() {
		return calendar;
	}

	public String getFixedPhone() {
		return fixedPhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getEmail() {
		return email;
	}

	public String getWeb() {
		return web;
	}

	public String getDate() {
		return date == null ? null : DateFormat.format("dd/MM/yyyy", date)
				.toString();
	}

	/**
	 * Expects "yyyy-MM-dd", not the "dd/MM/yyyy" that getDate returns.
	 */
	public void setDate(String date) {
		String[] s = date.split("-");
		this.date = Calendar.getInstance();
		this.date.set(Integer.parseInt(s[0]), Integer.parseInt(s[1]) - 1,
				Integer.parseInt(s[2]));
	}

	/**
	 * Android's DateFormat prints "kk" as "HH" (00–23), so midnight shows as "00:00".
	 */
	public String getStartHour() {
		return startHour == null ? null : DateFormat.format("kk:mm",
				startHour.toMillis(true)).toString();
	}

	/**
	 * Recomputes the end from the current duration, so the end always follows a new start:
	 * "18:00:00" with duration 01:30:00 gives an end of 19:30.
	 */
	public void setStartHour(String startHour) {
		String[] s = startHour.split(":");
		this.startHour = new Time();
		this.startHour.hour = Integer.parseInt(s[0]);
		this.startHour.minute = Integer.parseInt(s[1]);
		this.startHour.second = Integer.parseInt(s[2]);
		this.endHour = new Time(this.startHour);
		this.endHour.hour += this.duration.hour;
		this.endHour.minute += this.duration.minute;
		this.endHour.second += this.duration.second;
		this.endHour.normalize(true);
	}

	public String getEndHour() {
		return endHour == null ? null : DateFormat.format("kk:mm",
				endHour.toMillis(true)).toString();
	}

	public String getMinutes() {
		return minutes;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	/**
	 * Prints only hours and minutes, so 01:30:45 becomes "01:30".
	 */
	public String getDuration() {
		return DateFormat.format("kk:mm", duration.toMillis(true)).toString();
	}

	public State getState() {
		return state;
	}

	/**
	 * Uses the same ordinal mapping the constructor reads, so the value round-trips through it.
	 */
	public int getStateInt() {
		return state.ordinal();
	}

	public void setState(State state) {
		this.state = state;
		this.stateChanged = true;
	}

	/**
	 * Reads and clears when resetValue is true: after setState, a first isStateChanged(true)
	 * returns true and a second returns false until the next setState. With false, the flag is
	 * left as it is.
	 */
	public boolean isStateChanged(boolean resetValue) {
		boolean res = this.stateChanged;
		if (resetValue)
			this.stateChanged = false;
		return res;
	}

	public String getActivityType() {
		return activityType;
	}

	public int getDayPos() {
		return dayPos;
	}

	public void setDayPos(int pos) {
		this.dayPos = pos;
	}

	/**
	 * A cached full image is shown at once with the progress bar hidden. Otherwise the preview is
	 * shown while the download runs, rebuilt from previewStr if deserialization dropped it. With
	 * no image URL, the whole view is hidden.
	 */
	public void loadImage(View v) {
		if (this.imageBM == null) {
			if (this.imageStr != null) {
				if (this.preview == null && this.previewStr != null) {
					byte[] b = Base64.decode(previewStr, Base64.DEFAULT);
					this.preview = BitmapFactory
							.decodeByteArray(b, 0, b.length);
				}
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
	 * Parameters must come in order as the image URL string and then the container View, matching
	 * the execute call in loadImage. doInBackground runs off the UI thread and stores the download
	 * in the event's imageBM; onPostExecute runs on the UI thread and updates the views.
	 */
	private class LoadImageTask extends AsyncTask<Object, Void, Void> {
		ImageView imageView;
		ProgressBar progress;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null bitmap leaves the preview in place with no click handler set; the progress
			// bar is hidden either way.
			if (Event.this.imageBM != null) {
				imageView.setImageBitmap(Event.this.imageBM);
				Event.this.prepareOpenInGallery(imageView);
			}
			progress.setVisibility(View.INVISIBLE);
		}

		@Override
		protected Void doInBackground(Object... params) {
			String imageUrl = (String) params[0];
			View v = (View) params[1];
			imageView = (ImageView) v.findViewById(R.id.event_image);
			progress = (ProgressBar) v.findViewById(R.id.progressBar1);
			Event.this.imageBM = ImageDownloader.downloadToBitmap(
					v.getContext(), imageUrl);
			return null;
		}
	}

	@Override
	public boolean isSection() {
		return false;
	}

	public String getLinkCompra() {
		return linkCompra;
	}

	public void setLinkCompra(String linkCompra) {
		this.linkCompra = linkCompra;
	}

	public String getDescriptionAuthor() {
		return descriptionAuthor;
	}

	public void setDescriptionAuthor(String descriptionAuthor) {
		this.descriptionAuthor = descriptionAuthor;
	}
}
