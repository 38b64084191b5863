package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	@Test
	public void emptyEmailAsksToFillTheField() {
		RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
		((Button) activity.findViewById(R.id.register_button)).performClick();
		assertEquals(activity.getString(R.string.fill_register), ShadowToast.getTextOfLatestToast());
	}
}
