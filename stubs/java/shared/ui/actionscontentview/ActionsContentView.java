// Stand-in for the ActionsContentView library: a container whose first child (the layout's
// actions pane) and second child (the content pane) are shown one at a time; when the actions
// show, the content slides right by the spacing width.
package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ActionsContentView extends FrameLayout {

	private View actions, content;
	private int spacingWidth;
	private boolean swipingEnabled = true;

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		actions = getChildAt(0);
		content = getChildAt(1);
		showContent();
	}

	public void setSpacingWidth(int width) {
		spacingWidth = width;
		actions.getLayoutParams().width = width;
		actions.requestLayout();
		if (isActionsShown())
			content.setTranslationX(width);
	}

	public void setSwipingEnabled(boolean enabled) {
		// Only stored: no swipe opens or closes the actions here, unlike the library, where swipes
		// slide the panes.
		swipingEnabled = enabled;
	}

	public boolean isActionsShown() {
		return actions.getVisibility() == VISIBLE;
	}

	public void showActions() {
		actions.setVisibility(VISIBLE);
		content.setTranslationX(spacingWidth);
	}

	public void showContent() {
		actions.setVisibility(GONE);
		content.setTranslationX(0);
	}
}
