/*
 * A RelativeLayout that, before the input method sees a key, records in
 * AndroidPlatformUtils.IS_PRE_IME_BACK_PRESSED whether Back arrived while the input method was
 * active. It then dispatches the event normally.
 */
package com.lordalin.truco.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

public class LinearLayoutGradient extends RelativeLayout {
	Context context;
	
	public LinearLayoutGradient(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		InputMethodManager imm = (InputMethodManager) this.context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		if (imm.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			AndroidPlatformUtils.IS_PRE_IME_BACK_PRESSED = true;
		} else {
			// The flag is cleared on every other key, so it only describes the most recent event.
			AndroidPlatformUtils.IS_PRE_IME_BACK_PRESSED = false;
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
