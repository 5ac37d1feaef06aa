/*
 * Holds a profile, a table game and a clicked position together as one mutable object.
 */
package com.lordalin.truco.model;

public class Wrapper {

    public int posClicked;
    public Profile profile;
    public TableGame tableGame;

    public Wrapper(Profile profile, TableGame tableGame) {
        this.profile = profile;
        this.tableGame = tableGame;
    }
}
