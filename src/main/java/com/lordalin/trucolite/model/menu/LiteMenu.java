/*
 * Tests whether a touch point falls inside one of two fixed button areas. Each area is given in
 * dip and converted to pixels through TrucoUtils.
 */
package com.lordalin.trucolite.model.menu;

import android.graphics.Rect;

import com.lordalin.trucolite.utils.TrucoUtils;

public class LiteMenu {

	
	public boolean hasClickedStart(int my_x, int my_y){
		int x1 = TrucoUtils.dipToPixel(166);
		int y1 = TrucoUtils.dipToPixel(394);
		int x2 = TrucoUtils.dipToPixel(275);
		int y2 = TrucoUtils.dipToPixel(440);
		
		Rect area = new Rect(x1, y1, x2, y2);
		// Rect.contains counts the left and top edges as inside, but not the right and bottom
		// edges.
		if (area.contains(my_x, my_y)) {
			return true;
		}
		return false;
	}

	public boolean hasClickedFullVersion(int my_x, int my_y) {
		int x1 = TrucoUtils.dipToPixel(52);
		int y1 = TrucoUtils.dipToPixel(394);
		int x2 = TrucoUtils.dipToPixel(157);
		int y2 = TrucoUtils.dipToPixel(440);
		Rect area = new Rect(x1, y1, x2, y2);
		if (area.contains(my_x, my_y)) {
			return true;
		}
		return false;
	}
	
}
