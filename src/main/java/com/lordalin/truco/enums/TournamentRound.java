/*
 * Orders tournament stages with a numeric val equal to each ordinal. getByRound finds a stage by
 * val and returns null when none matches; getNextRound advances one stage.
 */
package com.lordalin.truco.enums;

public enum TournamentRound {
    NO_START(0), ROUND_32(1), ROUND_16(2), QUARTERFINAL(3), SEMIFINAL(4), FINAL(5), CHAMPION(6);

    public int val;

    TournamentRound(int val){
        this.val = val;
    }

    public static TournamentRound getByRound(int val) {
        TournamentRound[] values = TournamentRound.values();
        for (TournamentRound rnd : values) {
            if (rnd.val == val) {
                return rnd;
            }
        }
        return null;
    }

    public TournamentRound getNextRound(){
        int nextVal = this.ordinal() + 1;
        if(this.ordinal() == TournamentRound.CHAMPION.ordinal()){
            //already champion.
            return TournamentRound.CHAMPION;
        }
        // An unstarted tournament goes straight to ROUND_16, skipping ROUND_32. Other stages use
        // ordinal plus one, so SEMIFINAL (4) gives val 5, which is FINAL.
        if(this.ordinal() == TournamentRound.NO_START.ordinal()){
            return  TournamentRound.ROUND_16;
        }
        TournamentRound next = TournamentRound.getByRound(nextVal);
        return next;
    }
}
