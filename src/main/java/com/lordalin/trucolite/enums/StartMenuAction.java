/*
 * Maps each start-menu button to its pressed drawable and a touch area kept in dip.
 */
package com.lordalin.trucolite.enums;

import android.graphics.Rect;

import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.utils.TrucoUtils;

public enum StartMenuAction {
	/**
	 * Rows step down by 56 from top 167; BUY and ABOUT share the last row, split between 157 and
	 * 163.
	 */
	EXHIBITION(R.drawable.menu_btn_clicked_exhibition, new Rect(46,167,274,215)),
	WORLD_TOUR(R.drawable.menu_btn_clicked_worldtour, new Rect(46,223,274,271)),
	SETTINGS(R.drawable.menu_btn_clicked_settings, new Rect(46,279,274,327)),
	HELP(R.drawable.menu_btn_clicked_help, new Rect(46,335,274,383)),
	BUY(R.drawable.menu_btn_clicked_buy, new Rect(46,391,157,439)),
	ABOUT(R.drawable.menu_btn_clicked_about, new Rect(163,391,274,439));
	
	private int rClickedBtn;
	private Rect rectArea;
	
	private StartMenuAction(int resId, Rect rectArea) {
		rClickedBtn = resId;
		this.rectArea = rectArea;
	}
	
	public int getRClickedBtn() {
		return rClickedBtn;
	}
	
	/**
	 * Passes each edge through TrucoUtils.dipToPixel and returns a new Rect, so the stored area
	 * stays unchanged across calls.
	 */
	public Rect getRectArea()  {
		
		int left = TrucoUtils.dipToPixel(this.rectArea.left);
		int top = TrucoUtils.dipToPixel(this.rectArea.top);
		int right = TrucoUtils.dipToPixel(this.rectArea.right);
		int bottom = TrucoUtils.dipToPixel(this.rectArea.bottom);
		
		return new Rect(left, top, right, bottom);
	}
}
