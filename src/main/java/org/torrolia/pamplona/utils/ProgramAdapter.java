package org.torrolia.pamplona.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.torrolia.pamplona.R;

/**
 * One row per entry of program_dates: a calendar icon and the date in bold.
 */
public class ProgramAdapter extends BaseAdapter {
	private final String[] mDates;
	private Context c;

	public ProgramAdapter(Context context) {
		c = context;
		Resources res = context.getResources();
		mDates = res.getStringArray(R.array.program_dates);

	}

	public int getCount() {

		return mDates.length;
	}

	@Override
	public Object getItem(int position) {
		return mDates[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// create a new ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is built on every call; convertView is never reused.
		ImageView icon = new ImageView(c);
		icon.setBackgroundDrawable(c.getResources().getDrawable(
				R.drawable.calendar));
		TextView title = new TextView(c);

		String nameSection = mDates[position];
		title.setText(Html.fromHtml("<b>" + nameSection + "</b>"));
		title.setTextColor(c.getResources().getColor(R.color.grey));
		LinearLayout row = new LinearLayout(c);

		// this is needed in order to get the correct padding [dip]
		float mDensity = c.getResources().getDisplayMetrics().density;
		icon.setPadding(10, 10, 10, 10);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Margins and icon padding are raw pixels, unlike the row padding.
		params.setMargins(10, 0, 10, 0);
		// Scaled by the density: at 2.0 this is 20 px sides and 40 px top and bottom; at 1.5, 15
		// and 30.
		row.setPadding((int) (10 * mDensity), (int) (20 * mDensity), (int) (10 * mDensity),
				(int) (20 * mDensity));
		
		row.addView(icon); 
			row.addView(title, params);

		row.setBackgroundDrawable(c.getResources().getDrawable(
				R.drawable.white_grey));

		return row;
	}

}
