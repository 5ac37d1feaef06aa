/*
 * Shows the rules screen from the help layout; it has no behaviour of its own.
 */
package com.lordalin.trucolite.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * The rules of the game.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
