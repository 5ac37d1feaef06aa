/*
 * Lists seven play styles, ordered from most passive to most aggressive.
 */
package com.lordalin.truco.enums;

/**
 * Estilos de juego definidos.
 */

public enum Style {
    EXTREMELY_PASIVE,
    VERY_PASIVE,
    PASIVE,
    NEUTRAL,
    AGGRESSIVE,
    VERY_AGGRESSIVE,
    EXTREMELY_AGGRESSIVE
}
