package com.lordalin.trucolite.model.menu;

import com.lordalin.trucolite.enums.StartMenuAction;

/**
 * Finds the start menu action at a touched point.
 * 
 */
public class StartMenu {

	public StartMenuAction getAction(final int x, final int y) {
		// Returns the first action whose area contains the point, so overlapping areas resolve by
		// enum order; null when none does.
		for (final StartMenuAction sm : StartMenuAction.values()) {
			if (sm.getRectArea().contains(x, y)) {
				return sm;
			}
		}

		return null;
	}
}
