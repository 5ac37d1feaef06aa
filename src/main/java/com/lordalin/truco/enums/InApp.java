/*
 * Five plain tags for in-app purchase events, with no attached data.
 */
package com.lordalin.truco.enums;

public enum InApp {
    RESTORE, PURCHASE, CANCEL, ERROR, ALREADY_PURCHASED
}
