/*
 * Ten sign constants, IDLE among them, with no attached data or behavior.
 */
package com.lordalin.truco.enums;

public enum Sign {
    MACHO, SIETE_ESPADAS, TRES, HEMBRA, SIETE_OROS, DOS, ANCHO_FALSO, ENVIDO, CIEGO, IDLE
}
