/*
 * Five tag constants with no fields or methods of their own.
 */
package com.lordalin.truco.enums;

public enum Tag {
    Online, Lobby, Playing, Playing_Check, Participants
}
