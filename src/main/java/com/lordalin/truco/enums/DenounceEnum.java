/*
 * Four categories a report can name, as plain constants with no data.
 */
package com.lordalin.truco.enums;

public enum DenounceEnum {
    LANGUAGE, AVATAR, NAME, CHEAT
}
