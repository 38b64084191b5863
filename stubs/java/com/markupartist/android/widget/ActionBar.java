// Stand-in for the android-actionbar library's ActionBar: a small bar built in code with a home
// button, a title and one image button per action.
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

	public interface Action {
		int getDrawable();
		void performAction(View view);
	}

	private final ImageButton home;
	private final TextView title;

	public ActionBar(Context context) {
		this(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		if (getBackground() == null)
			setBackgroundColor(0xFF303030);
		home = new ImageButton(context);
		home.setVisibility(GONE);
		addView(home);
		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setPadding(12, 0, 12, 0);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setHomeAction(Action action) {
		home.setImageResource(action.getDrawable());
		home.setOnClickListener(click(action));
		home.setVisibility(VISIBLE);
	}

	/**
	 * In this stub, one button serves as both logo and home action, so a logo set after
	 * setHomeAction replaces the action's image but keeps its click listener.
	 */
	public void setHomeLogo(int resId) {
		home.setImageDrawable(getResources().getDrawable(resId));
		home.setVisibility(VISIBLE);
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setTitle(int resId) {
		title.setText(resId);
	}

	public void addAction(Action action) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(click(action));
		addView(button);
	}

	private static OnClickListener click(final Action action) {
		return new OnClickListener() {
			public void onClick(View v) {
				action.performAction(v);
			}
		};
	}
}
