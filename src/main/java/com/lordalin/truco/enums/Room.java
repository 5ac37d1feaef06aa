/*
 * Four room identifiers as plain constants; their names keep the mixed case shown.
 */
package com.lordalin.truco.enums;

public enum Room {
    Chat, Lobby, Participants, Gameplay22
}
