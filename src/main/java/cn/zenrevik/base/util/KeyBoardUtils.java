/*
 * Static helpers that show or hide the soft keyboard through the system InputMethodManager, either
 * for a given view or for an activity's window. The no-argument hideKeyboard uses
 * MainActivity.getInstance() as its activity, and setFocusAndOpenIme focuses an EditText before
 * showing the keyboard for it.
 */
package cn.zenrevik.base.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.zenrevik.tingshucar.MainActivity;

public class KeyBoardUtils {
    public static boolean showKeyboard(View view) {
        if (view == null) {
            return false;
        }

        // showSoftInput acts on the view that has input focus, so focus is requested first when
        // the view lacks it.
        if (!view.isFocused()) {
            view.requestFocus();
        }

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns the manager's own result; SHOW_IMPLICIT marks the request as not explicitly made
        // by the user.
        return imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void asyncShowKeyboard(final View view) {
    }

    public static void hideKeyboard(Activity activity) {

        if (activity == null) {
            return;
        }

        // peekDecorView returns null while the window has no decor view yet, and in that case
        // nothing is hidden.
        View v = activity.getWindow().peekDecorView();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (v != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard() {
        // If MainActivity has no instance, the Activity overload gets null and returns without
        // doing anything.
        Activity activity = MainActivity.getInstance();
        hideKeyboard(activity);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void setFocusAndOpenIme(EditText edittext) {
        // Select-all-on-focus is set before requestFocus so the existing text is selected as focus
        // arrives; a null EditText throws NullPointerException here.
        edittext.setSelectAllOnFocus(true);
        edittext.requestFocus();
        showKeyboard(edittext);
    }
}
