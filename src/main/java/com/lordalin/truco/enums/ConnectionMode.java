/*
 * Three connection kinds as plain constants with no attached data.
 */
package com.lordalin.truco.enums;

public enum ConnectionMode {
    REDIS, BLUETOOTH, GROUP_PLAY
}
