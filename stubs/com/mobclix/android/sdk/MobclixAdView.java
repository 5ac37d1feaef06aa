// Stand-in for the Mobclix SDK's ad view (an ad service): an empty view that shows no ad.
package com.mobclix.android.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class MobclixAdView extends FrameLayout {

	public MobclixAdView(Context context) {
		super(context);
	}
}
