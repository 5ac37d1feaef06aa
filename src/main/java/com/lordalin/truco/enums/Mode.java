/*
 * Nine game modes as plain constants with no attached data.
 */
package com.lordalin.truco.enums;

public enum Mode {
    MULTIPLAYER,
    EXHIBITION,
    NATIONAL_TOUR,
    TWOVSTWO,
    TWOVSTWO_TOUR,
    TOURNAMENT,
    TOURNY,
    FRIENDS_TOURNY,
    TWOVSTWO_MULTIPLAYER;
}
