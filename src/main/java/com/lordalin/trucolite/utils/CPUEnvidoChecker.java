/*
 * Decides the CPU player's envido moves: check answers a call the user has made with a
 * counter-call, QUIERO or NOQUIERO, and talk picks an opening call or null for none. Both methods
 * treat player two as the CPU and compare its envido value against EnvidoRanges bands. Random
 * rolls weighted by the CpuPlayer's lier, fishing and intelligence values mean the same hand can
 * give different results from one call to the next.
 */
package com.lordalin.trucolite.utils;

import com.lordalin.trucolite.enums.EnvidoRanges;
import com.lordalin.trucolite.enums.TalkAction;
import com.lordalin.trucolite.model.CpuPlayer;
import com.lordalin.trucolite.model.Game;
import com.lordalin.trucolite.model.Player;

import java.util.Random;

public class CPUEnvidoChecker {

    public static TalkAction check(TalkAction action, Game game){

        // The cast assumes player two is always a CpuPlayer; any other Player type throws
        // ClassCastException.
        CpuPlayer cpu = (CpuPlayer)game.getPlayerTwo();
        Player user = game.getPlayerOne();

        TalkAction ret;
        int val = cpu.getEnvido();

        // With intelligence above 15, a call whose win value would lift the CPU to 30 or more is
        // raised to FALTAENVIDO, unless it already is one; e.g. at 27 points a call worth 3
        // reaches 30.
        if(cpu.getPoints() + action.getWinValue() >= 30 && !TalkAction.FALTAENVIDO.equals(action) && cpu.getIntelligence() > 15){
            ret = TalkAction.FALTAENVIDO;
        }else if(user.getPoints() + game.getEnvidoWinPointsWithoutFalta() >= 30 ){
            ret = TalkAction.QUIERO;
        }else if(TalkAction.FALTAENVIDO.equals(action) && new Random().nextInt(100) < 70 && cpu.getEnvido() >= 27){
            ret = TalkAction.QUIERO;
        } else {

            EnvidoRanges cheker = EnvidoRanges.getByTalkAction(action);

            if (val < cheker.getMinVal()) {

                // Below the band, a roll under lier bluffs by raising to the next band's call, and
                // with no next band the CPU refuses.
                int rndLier = new Random().nextInt(100);
                if (rndLier < cpu.getLier()) {
                    EnvidoRanges nextLevel = cheker.getNextLevel();
                    if (nextLevel != null) {
                        return nextLevel.getTalkAction();
                    }
                }
                ret = TalkAction.NOQUIERO;

            } else if (cheker.getMinVal() <= val && val <= cheker.getMaxVal()) {

                // At the top two values of the ENVIDO band, rolls 0 to 29 raise instead of
                // accepting: ENVIDO the first time, REALENVIDO once envido-envido has been called.
                if (TalkAction.ENVIDO.equals(action) && val >= cheker.getMaxVal() - 1) {
                    int rnd = new Random().nextInt(100);
                    if (rnd < 30) {
                        return !game.isActionEnvidoEnvidoTalked()? TalkAction.ENVIDO : TalkAction.REALENVIDO;
                    }
                }

                ret = TalkAction.QUIERO;

            } else {

                // Above the band the CPU raises to the next band's call, swapping a repeated
                // ENVIDO for REALENVIDO, and accepts when no higher band exists.
                EnvidoRanges nextLevel = cheker.getNextLevel();

                ret = nextLevel != null && TalkAction.ENVIDO.equals(nextLevel.getTalkAction()) && game.isActionEnvidoEnvidoTalked() ? TalkAction.REALENVIDO : nextLevel != null ? nextLevel.getTalkAction() : TalkAction.QUIERO;
            }
        }

        return ret;
    }

    public static TalkAction talk(boolean isHand, Player cpu){

        CpuPlayer machine = (CpuPlayer)cpu;
        int val = cpu.getEnvido();

        // A null band result is handled as a weak hand in the bluff branch below.
        TalkAction ret = EnvidoRanges.getTalkActionByRange(val);

        // Rolls 0 to 24 tone strong calls down to plain ENVIDO; at exactly 29 points any other
        // call becomes FALTAENVIDO.
        if((TalkAction.FALTAENVIDO.equals(ret) || TalkAction.REALENVIDO.equals(ret)) && new Random().nextInt(100) < 25){
            ret = TalkAction.ENVIDO;
        }else if(ret != null && cpu.getPoints() == 29 ){
            ret = TalkAction.FALTAENVIDO;
        } else {

            if (ret == null) {
                int rndLier = new Random().nextInt(100);
                if (rndLier < machine.getLier()) {
                    int rndType = new Random().nextInt(100);
                    // Bluff choice: rolls below 60 give ENVIDO, 60 to 89 REALENVIDO, 90 to 99
                    // FALTAENVIDO.
                    ret = rndType < 60 ? TalkAction.ENVIDO : rndType < 90 ? TalkAction.REALENVIDO : TalkAction.FALTAENVIDO;
                    return ret;
                }
            }

            //Si empieza la mano, a veces directamente no canta.
            if (isHand && ret != null) {
                // One roll serves both tests: under fishing the CPU stays silent, otherwise under
                // 40 it drops to a random lower band, so with fishing at 40 or more the drop never
                // happens.
                int rnd = new Random().nextInt(100);
                if (rnd < machine.getFishing()) {
                    ret = null;
                } else if(rnd < 40){
                    EnvidoRanges ranges = EnvidoRanges.getByTalkAction(ret);
                    ret = ranges.getRndPrevLevel();
                }

            }
        }
        return ret;
    }

}
