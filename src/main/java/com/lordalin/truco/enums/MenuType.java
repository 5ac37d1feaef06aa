/*
 * Eleven menu states, from blank and main through the envido, flor and truco responses, as plain
 * constants.
 */
package com.lordalin.truco.enums;

public enum MenuType {
    BLANK,
    MAIN,
    ENVIDO,
    ENVIDO_AFTER_TRUCO,
    ENVIDO_RESPONSE,
    FLOR_RESPONSE,
    CONTRA_FLOR_RESPONSE,
    CONTRA_FLOR_AL_RESTO_RESPONSE,
    TRUCO_RESPONSE,
    RETRUCO_RESPONSE,
    VALECUATRO_RESPONSE;

}
