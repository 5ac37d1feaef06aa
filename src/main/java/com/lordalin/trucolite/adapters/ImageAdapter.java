/*
 * Supplies the three table backgrounds to a Gallery. getItem gives the boxed drawable id that
 * TrucoActivity casts to Integer, and getView draws each background as a 60 by 90 dp thumbnail.
 */
package com.lordalin.trucolite.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.utils.TrucoUtils;

/**
 * The table backgrounds the user can choose in the settings; each item is its drawable id.
 */
public class ImageAdapter extends BaseAdapter {
	/**
	 * Order matters: the saved backpos preference indexes this array, so 0 means wood_back.
	 */
	private static final int[] BACKGROUNDS = { R.drawable.wood_back, R.drawable.back_green,
			R.drawable.back_blue };

	private final Context context;

	public ImageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return BACKGROUNDS.length;
	}

	@Override
	public Object getItem(int position) {
		// Positions outside 0 to 2 throw ArrayIndexOutOfBoundsException.
		return Integer.valueOf(BACKGROUNDS[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is built on every call, because convertView is not reused.
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(BACKGROUNDS[position]);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new Gallery.LayoutParams(TrucoUtils.dipToPixel(60),
				TrucoUtils.dipToPixel(90)));
		return imageView;
	}
}
