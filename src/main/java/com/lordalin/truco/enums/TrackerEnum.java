/*
 * Ten tracking categories, as constants with no fields or methods.
 */
package com.lordalin.truco.enums;

public enum TrackerEnum {
    MENU, GENERAL, LANGUAGE, MODES, PROFILE, LOGIN, REGIONS, GAMEPLAY, DENOUNCE, FRIENDS_TOURNY
}
