/*
 * Shows the buy screen, whose button fires an ACTION_VIEW intent with a market details URI so that
 * the device's store app opens the full version's page.
 */
package com.lordalin.trucolite.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Tells about the full version and opens its page in the store.
 */
public class BuyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy);
		Button buy = (Button) findViewById(R.id.BuyButton);
		buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=com.lordalin.truco.activities");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	}
}
