package com.lordalin.truco.enums;

/**
 * The envido value of each card rank; the figures (10, 11, 12) count 0.
 */
public enum EnvidoEnum {
    ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), TEN(0), ELEVEN(0), TWELVE(0);

    public int value;

    private EnvidoEnum(int value) {
        this.value = value;
    }
}
