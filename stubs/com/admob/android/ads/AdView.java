// Stand-in for the AdMob SDK's banner view (an ad service): an empty view that shows no ad.
package com.admob.android.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Context context) {
		super(context);
	}
}
