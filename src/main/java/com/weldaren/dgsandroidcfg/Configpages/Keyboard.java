/*
 * Closes the soft keyboard of the window that holds the given view, using that view's window
 * token, so the view passed in must be one shown in that window.
 */
package com.weldaren.dgsandroidcfg.Configpages;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard before a tab's refresh or write.
 */
public class Keyboard {
    public static void hide(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
