package com.lordalin.truco.enums;

/**
 * The actions of a hand, in the order of the lite game's TalkAction (the switches read
 * ordinal() 6 = QUIERO, 7 = NOQUIERO, 17 = MAZO). Values of -1 mark actions that carry no points.
 */
public enum TrucoAction {
    /**
     * Keep this order: code reads ordinal() (6 QUIERO, 7 NOQUIERO, 17 MAZO), so inserting or
     * moving a value shifts those numbers.
     */
    FLOR_NOQUIERO(-1, -1),
    LUCK(-1, -1),
    THINK(-1, -1),
    TRUCOQUIEROBEFORE(-1, -1),
    TRUCONOQUIEROBEFORE(-1, -1),
    POSSIBLECARDS(-1, -1),
    QUIERO(-1, -1),
    NOQUIERO(-1, -1),
    /**
     * Pairs are points when accepted and points when refused.
     */
    GAME(1, 0),
    TRUCO(2, 1),
    TRUCO_AGAIN(-1, -1),
    RETRUCO(3, 2),
    VALECUATRO(4, 3),
    ENVIDO(2, 1),
    REALENVIDO(3, 1),
    FALTAENVIDO(30, 1),
    FLOR(3, 1),
    MAZO(-1, -1),
    CONTRA_FLOR_AL_RESTO(30, 6),
    CONTRA_FLOR(6, 4),
    CARD_ONE(-1, -1),
    CARD_TWO(-1, -1),
    CARD_THREE(-1, -1),
    BACK(-1, -1);

    /**
     * Points when the call is accepted; -1 where the action scores nothing.
     */
    public int winValue;
    /**
     * Points when the call is refused; -1 where the action scores nothing.
     */
    public int foldValue;

    private TrucoAction(int winValue, int foldValue) {
        this.winValue = winValue;
        this.foldValue = foldValue;
    }
}
