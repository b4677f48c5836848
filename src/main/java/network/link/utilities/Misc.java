/*
 * Holds two UI helpers: one hides the soft keyboard when a touch ends outside the focused text
 * field, and the other shows messages through one reused Toast.
 */
package network.link.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public final class Misc {

	public static void hideKeyboardOnTouchElsewhere(MotionEvent event, Activity activity) {

		View view = activity.getCurrentFocus();

		if (view != null && view instanceof EditText) {

			int[] location = new int[2];
			view.getLocationOnScreen(location);

			// Converts the raw screen touch into the view's parent coordinates: with the view at
			// screen x 100 and left 20, a raw x of 50 gives 50 + 20 - 100 = -30, which lies left
			// of the view.
			float x = event.getRawX() + view.getLeft() - location[0];
			float y = event.getRawY() + view.getTop() - location[1];

			if (event.getAction() == MotionEvent.ACTION_UP
					&& (x < view.getLeft() || x >= view.getRight()
					|| y < view.getTop() || y > view.getBottom()))
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
		}
	}

	// show toast

	private static Toast lastToast;

	public static void showToast(Context context, int textId) {

		// The Toast is built once with the first context given and then reused, so a new message
		// replaces the one on screen instead of queuing behind it.
		if (lastToast == null)
			lastToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		lastToast.setText(textId);
		lastToast.show();
	}

	public static void showToast(Context context, String text) {

		if (lastToast == null)
			lastToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		lastToast.setText(text);
		lastToast.show();
	}
}
