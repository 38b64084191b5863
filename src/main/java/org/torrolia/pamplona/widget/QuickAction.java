/*
 * The item row is built as items are added: each addActionItem call appends an icon-over-title
 * cell to the horizontal tracks layout that the PopupWindow wraps, and records its icon so
 * setActionDrawable can reach it later. show drops the window below an anchor. Items must be added
 * before setActionDrawable is called for their index; the listener can be set at any time before a
 * click.
 */
package org.torrolia.pamplona.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

/**
 * A popup under an anchor view listing its action items side by side, each an icon over its
 * title. Icons are set by position, in the order the items were added. Clicking an item closes
 * the popup and reports it to the listener.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		/**
		 * The listener may send a server request and throw; QuickAction catches the exception and
		 * shows its message, so callers do not need to.
		 */
		void onItemClick(QuickAction source, int pos, int actionId) throws ServerErrorException;
	}

	private Context context;
	private PopupWindow window;
	private LinearLayout tracks;
	private ArrayList<ImageView> icons = new ArrayList<ImageView>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this.context = context;
		tracks = new LinearLayout(context);
		tracks.setOrientation(LinearLayout.HORIZONTAL);
		// The last argument makes the window focusable, so it receives key events and back
		// dismisses it.
		window = new PopupWindow(tracks, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		// pos is the item's index at add time, 0 for the first, the same index setActionDrawable
		// takes.
		final int pos = icons.size();
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		view.setPadding(10, 10, 10, 10);
		ImageView icon = new ImageView(context);
		TextView title = new TextView(context);
		title.setText(item.getTitle());
		title.setTextColor(Color.WHITE);
		view.addView(icon);
		view.addView(title);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes on every click, even when no listener is set.
				window.dismiss();
				if (listener != null) {
					try {
						listener.onItemClick(QuickAction.this, pos, item.getActionId());
					} catch (ServerErrorException e) {
						// false: the alert only closes, and the screen that holds the popup stays.
						ViewUtils.showAlert(e.getError(), context, false);
					}
				}
			}
		});
		icons.add(icon);
		tracks.addView(view);
	}

	public void setActionDrawable(int index, Drawable drawable) {
		// index must be below the number of added items, or icons.get throws
		// IndexOutOfBoundsException.
		icons.get(index).setImageDrawable(drawable);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
