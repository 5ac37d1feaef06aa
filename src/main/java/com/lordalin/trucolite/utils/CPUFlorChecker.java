/*
 * Chooses the CPU player's flor moves from player two's envido value and the FlorRanges bands,
 * with no random element: check answers the user's flor call and talk picks an opening call.
 */
package com.lordalin.trucolite.utils;

import com.lordalin.trucolite.enums.FlorRanges;
import com.lordalin.trucolite.enums.TalkAction;
import com.lordalin.trucolite.model.Game;
import com.lordalin.trucolite.model.Player;

public class CPUFlorChecker {

    public static TalkAction check(TalkAction action, Game game){

        Player cpu = game.getPlayerTwo();
        Player user = game.getPlayerOne();

        TalkAction ret;
        int val = cpu.getEnvido();

        // If winning this call would bring the user to 30 or more, the CPU accepts regardless of
        // its hand.
        if(user.getPoints() + action.getWinValue() >= 30 ){
            ret = TalkAction.QUIERO;
        } else {

            FlorRanges cheker = FlorRanges.getByTalkAction(action);

            if (val < cheker.getMinVal()) {

                ret = TalkAction.NOQUIERO;

            } else if (cheker.getMinVal() <= val && val <= cheker.getMaxVal()) {

                ret = TalkAction.QUIERO;

            } else {

                // Above the band the CPU raises to the next band's call, or accepts when none is
                // higher.
                FlorRanges nextLevel =  cheker.getNextLevel();

                ret = nextLevel != null ? nextLevel.getTalkAction() : TalkAction.QUIERO;
            }
        }

        return ret;
    }

    public static TalkAction talk(boolean isHand, int val){

        // Whatever the band lookup gives for val is returned as is, including null.
        TalkAction ret = FlorRanges.getTalkActionByRange(val);

        return ret;
    }

}
