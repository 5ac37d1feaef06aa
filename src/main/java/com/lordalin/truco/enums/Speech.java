/*
 * Maps each voice set to an ordered array of string keys, one per numbered variant of a call such
 * as truco, envido, quiero or mazo, held in the public values field. getMaleValues and
 * getFemaleValues filter the constants into fixed gender sub-lists in declaration order. find
 * turns a constant into its position in such a list, and getText resolves a display label through
 * the LanguagesManager singleton. getRandomSpeech draws a different constant from the sub-list
 * that matches the gender. Four constants belong to neither sub-list and have no label case, so
 * none of the helpers here return them or give them a label.
 */
package com.lordalin.truco.enums;

import com.badlogic.gdx.math.MathUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;

import java.util.ArrayList;

public enum Speech {
    /**
     * 52 keys, opening with contra_flor_al_resto before contra_flor, so the same index does not
     * name the same call in every constant. Position 0 in getMaleValues and labelled by the
     * british key in getText.
     */
    MALE_BRITISH("male_british_contra_flor_al_resto_0",
                  "male_british_contra_flor_0",
                  "male_british_contra_flor_1",
                  "male_british_contra_flor_2",
                  "male_british_envido_0",
                  "male_british_envido_1",
                  "male_british_envido_2",
                  "male_british_envido_3",
                  "male_british_envido_4",
                  "male_british_envido_5",
                  "male_british_envido_6",
                  "male_british_faltaenvido_0",
                  "male_british_faltaenvido_1",
                  "male_british_flor_0",
                  "male_british_flor_1",
                  "male_british_flor_2",
                  "male_british_mazo_0",
                  "male_british_mazo_1",
                  "male_british_mazo_2",
                  "male_british_noquiero_0",
                  "male_british_noquiero_1",
                  "male_british_noquiero_2",
                  "male_british_noquiero_3",
                  "male_british_noquiero_4",
                  "male_british_quiero_0",
                  "male_british_quiero_1",
                  "male_british_quiero_2",
                  "male_british_quiero_3",
                  "male_british_quiero_4",
                  "male_british_quiero_5",
                  "male_british_quiero_6",
                  "male_british_realenvido_0",
                  "male_british_realenvido_1",
                  "male_british_realenvido_2",
                  "male_british_retruco_0",
                  "male_british_retruco_1",
                  "male_british_retruco_2",
                  "male_british_truco_0",
                  "male_british_truco_1",
                  "male_british_truco_2",
                  "male_british_truco_3",
                  "male_british_truco_4",
                  "male_british_truco_5",
                  "male_british_truco_6",
                  "male_british_truco_7",
                  "male_british_truco_8",
                  "male_british_truco_9",
                  "male_british_truco_10",
                  "male_british_truco_11",
                  "male_british_valecuatro_0",
                  "male_british_valecuatro_1",
                  "male_british_valecuatro_2"),

    /**
     * 21 keys, mostly one per call; position 1 in getMaleValues, and it shares the originals label
     * key with FEMALE_ORIGINAL.
     */
    MALE_ORIGINAL("male_original_contra_flor_0",
                   "male_original_contra_flor_al_resto_0",
                   "male_original_envido_0",
                   "male_original_envido_1",
                   "male_original_envido_2",
                   "male_original_envido_3",
                   "male_original_faltaenvido_0",
                   "male_original_flor_0",
                   "male_original_mazo_0",
                   "male_original_noquiero_0",
                   "male_original_noquiero_1",
                   "male_original_noquiero_2",
                   "male_original_quiero_0",
                   "male_original_quiero_1",
                   "male_original_quiero_2",
                   "male_original_realenvido_0",
                   "male_original_retruco_0",
                   "male_original_truco_0",
                   "male_original_truco_1",
                   "male_original_truco_2",
                   "male_original_valecuatro_0"),

    /**
     * 44 keys, starting with faltaenvido rather than contra_flor; position 2 in getMaleValues,
     * labelled by the gauchescas key.
     */
    MALE_GAUCHO("male_gaucho_faltaenvido_0",
                 "male_gaucho_faltaenvido_1",
                 "male_gaucho_contra_flor_0",
                 "male_gaucho_contra_flor_1",
                 "male_gaucho_contra_flor_al_resto_0",
                 "male_gaucho_contra_flor_al_resto_1",
                 "male_gaucho_envido_0",
                 "male_gaucho_envido_1",
                 "male_gaucho_envido_2",
                 "male_gaucho_envido_3",
                 "male_gaucho_envido_4",
                 "male_gaucho_envido_5",
                 "male_gaucho_flor_0",
                 "male_gaucho_flor_1",
                 "male_gaucho_mazo_0",
                 "male_gaucho_mazo_1",
                 "male_gaucho_noquiero_0",
                 "male_gaucho_noquiero_1",
                 "male_gaucho_noquiero_2",
                 "male_gaucho_noquiero_3",
                 "male_gaucho_noquiero_4",
                 "male_gaucho_noquiero_5",
                 "male_gaucho_quiero_0",
                 "male_gaucho_quiero_1",
                 "male_gaucho_quiero_2",
                 "male_gaucho_quiero_3",
                 "male_gaucho_quiero_4",
                 "male_gaucho_quiero_5",
                 "male_gaucho_quiero_6",
                 "male_gaucho_realenvido_0",
                 "male_gaucho_realenvido_1",
                 "male_gaucho_realenvido_2",
                 "male_gaucho_retruco_0",
                 "male_gaucho_retruco_1",
                 "male_gaucho_retruco_2",
                 "male_gaucho_truco_0",
                 "male_gaucho_truco_1",
                 "male_gaucho_truco_2",
                 "male_gaucho_truco_3",
                 "male_gaucho_truco_4",
                 "male_gaucho_truco_5",
                 "male_gaucho_valecuatro_0",
                 "male_gaucho_valecuatro_1",
                 "male_gaucho_valecuatro_2"),

    /**
     * 37 keys; position 3 in getMaleValues, labelled by the tangueras key.
     */
    MALE_TANGUERO("male_tanguero_contra_flor_0",
                   "male_tanguero_contra_flor_1",
                   "male_tanguero_contra_flor_al_resto_0",
                   "male_tanguero_contra_flor_al_resto_1",
                   "male_tanguero_envido_0",
                   "male_tanguero_envido_1",
                   "male_tanguero_envido_2",
                   "male_tanguero_envido_3",
                   "male_tanguero_envido_4",
                   "male_tanguero_faltaenvido_0",
                   "male_tanguero_faltaenvido_1",
                   "male_tanguero_faltaenvido_2",
                   "male_tanguero_flor_0",
                   "male_tanguero_flor_1",
                   "male_tanguero_flor_2",
                   "male_tanguero_mazo_0",
                   "male_tanguero_mazo_1",
                   "male_tanguero_noquiero_0",
                   "male_tanguero_noquiero_1",
                   "male_tanguero_noquiero_2",
                   "male_tanguero_noquiero_3",
                   "male_tanguero_quiero_0",
                   "male_tanguero_quiero_1",
                   "male_tanguero_quiero_2",
                   "male_tanguero_quiero_3",
                   "male_tanguero_realenvido_0",
                   "male_tanguero_realenvido_1",
                   "male_tanguero_realenvido_2",
                   "male_tanguero_retruco_0",
                   "male_tanguero_retruco_1",
                   "male_tanguero_truco_0",
                   "male_tanguero_truco_1",
                   "male_tanguero_truco_2",
                   "male_tanguero_truco_3",
                   "male_tanguero_truco_4",
                   "male_tanguero_valecuatro_0",
                   "male_tanguero_valecuatro_1"),

    /**
     * 46 keys; position 4, the last, in getMaleValues, and labelled by the portenas key it shares
     * with FEMALE_PORTENO.
     */
    MALE_PORTENO("male_porteno_contra_flor_0",
                 "male_porteno_contra_flor_1",
                 "male_porteno_contra_flor_al_resto_0",
                 "male_porteno_contra_flor_al_resto_1",
                 "male_porteno_envido_0",
                 "male_porteno_envido_1",
                 "male_porteno_envido_2",
                 "male_porteno_envido_3",
                 "male_porteno_envido_4",
                 "male_porteno_envido_5",
                 "male_porteno_envido_6",
                 "male_porteno_envido_7",
                 "male_porteno_faltaenvido_0",
                 "male_porteno_faltaenvido_1",
                 "male_porteno_faltaenvido_2",
                 "male_porteno_flor_0",
                 "male_porteno_flor_1",
                 "male_porteno_flor_2",
                 "male_porteno_mazo_0",
                 "male_porteno_mazo_1",
                 "male_porteno_mazo_2",
                 "male_porteno_noquiero_0",
                 "male_porteno_noquiero_1",
                 "male_porteno_noquiero_2",
                 "male_porteno_noquiero_3",
                 "male_porteno_noquiero_4",
                 "male_porteno_noquiero_5",
                 "male_porteno_noquiero_6",
                 "male_porteno_quiero_0",
                 "male_porteno_quiero_1",
                 "male_porteno_quiero_2",
                 "male_porteno_realenvido_0",
                 "male_porteno_realenvido_1",
                 "male_porteno_retruco_0",
                 "male_porteno_retruco_1",
                 "male_porteno_retruco_2",
                 "male_porteno_truco_0",
                 "male_porteno_truco_1",
                 "male_porteno_truco_2",
                 "male_porteno_truco_3",
                 "male_porteno_truco_4",
                 "male_porteno_truco_5",
                 "male_porteno_truco_6",
                 "male_porteno_truco_7",
                 "male_porteno_valecuatro_0",
                 "male_porteno_valecuatro_1"),

    /**
     * 21 keys in the same call order as MALE_ORIGINAL; position 0 in getFemaleValues, labelled by
     * the originals key.
     */
    FEMALE_ORIGINAL("female_original_contra_flor_0",
                     "female_original_contra_flor_al_resto_0",
                     "female_original_envido_0",
                     "female_original_envido_1",
                     "female_original_envido_2",
                     "female_original_envido_3",
                     "female_original_faltaenvido_0",
                     "female_original_flor_0",
                     "female_original_mazo_0",
                     "female_original_noquiero_0",
                     "female_original_noquiero_1",
                     "female_original_noquiero_2",
                     "female_original_quiero_0",
                     "female_original_quiero_1",
                     "female_original_quiero_2",
                     "female_original_realenvido_0",
                     "female_original_retruco_0",
                     "female_original_truco_0",
                     "female_original_truco_1",
                     "female_original_truco_2",
                     "female_original_valecuatro_0"),

    /**
     * 26 keys, with contra_flor_al_resto first as in MALE_BRITISH; position 1 in getFemaleValues,
     * labelled by the portenas key.
     */
    FEMALE_PORTENO("female_porteno_contra_flor_al_resto_0",
                   "female_porteno_contra_flor_0",
                   "female_porteno_contra_flor_1",
                   "female_porteno_envido_0",
                   "female_porteno_envido_1",
                   "female_porteno_envido_2",
                   "female_porteno_faltaenvido_0",
                   "female_porteno_faltaenvido_1",
                   "female_porteno_flor_0",
                   "female_porteno_mazo_0",
                   "female_porteno_noquiero_0",
                   "female_porteno_noquiero_1",
                   "female_porteno_noquiero_2",
                   "female_porteno_quiero_0",
                   "female_porteno_quiero_1",
                   "female_porteno_quiero_2",
                   "female_porteno_quiero_3",
                   "female_porteno_realenvido_0",
                   "female_porteno_realenvido_1",
                   "female_porteno_retruco_0",
                   "female_porteno_retruco_1",
                   "female_porteno_truco_0",
                   "female_porteno_truco_1",
                   "female_porteno_truco_2",
                   "female_porteno_truco_3",
                   "female_porteno_valecuatro_0"),

    /**
     * 29 keys; position 2, the last, in getFemaleValues, and the only constant labelled by the
     * interior key.
     */
    FEMALE_INTERIOR("female_interior_contra_flor_0",
                    "female_interior_contra_flor_1",
                    "female_interior_contra_flor_al_resto_0",
                    "female_interior_contra_flor_al_resto_1",
                    "female_interior_envido_0",
                    "female_interior_envido_1",
                    "female_interior_envido_2",
                    "female_interior_faltaenvido_0",
                    "female_interior_flor_0",
                    "female_interior_flor_1",
                    "female_interior_mazo_0",
                    "female_interior_mazo_1",
                    "female_interior_noquiero_0",
                    "female_interior_noquiero_1",
                    "female_interior_noquiero_2",
                    "female_interior_quiero_0",
                    "female_interior_quiero_1",
                    "female_interior_quiero_2",
                    "female_interior_quiero_3",
                    "female_interior_realenvido_0",
                    "female_interior_realenvido_1",
                    "female_interior_retruco_0",
                    "female_interior_retruco_1",
                    "female_interior_truco_0",
                    "female_interior_truco_1",
                    "female_interior_truco_2",
                    "female_interior_truco_3",
                    "female_interior_valecuatro_0",
                    "female_interior_valecuatro_1"),

    /**
     * Not returned by getFemaleValues and has no getText case. The four faltaenvido keys occur
     * both before retruco and again at the end, so this array has 60 entries with those four keys
     * repeated.
     */
    FEMALE_CORDOBA("female_cordoba_contra_flor_0",
                   "female_cordoba_contra_flor_1",
                   "female_cordoba_contra_flor_al_resto_0",
                   "female_cordoba_contra_flor_al_resto_1",
                   "female_cordoba_envido_0",
                   "female_cordoba_envido_1",
                   "female_cordoba_envido_2",
                   "female_cordoba_envido_3",
                   "female_cordoba_flor_0",
                   "female_cordoba_flor_1",
                   "female_cordoba_flor_2",
                   "female_cordoba_flor_3",
                   "female_cordoba_flor_4",
                   "female_cordoba_flor_5",
                   "female_cordoba_mazo_0",
                   "female_cordoba_mazo_1",
                   "female_cordoba_mazo_2",
                   "female_cordoba_mazo_3",
                   "female_cordoba_mazo_4",
                   "female_cordoba_mazo_5",
                   "female_cordoba_mazo_6",
                   "female_cordoba_noquiero_0",
                   "female_cordoba_noquiero_1",
                   "female_cordoba_noquiero_2",
                   "female_cordoba_noquiero_3",
                   "female_cordoba_noquiero_4",
                   "female_cordoba_noquiero_5",
                   "female_cordoba_quiero_0",
                   "female_cordoba_quiero_1",
                   "female_cordoba_quiero_2",
                   "female_cordoba_quiero_3",
                   "female_cordoba_quiero_4",
                   "female_cordoba_quiero_5",
                   "female_cordoba_quiero_6",
                   "female_cordoba_realenvido_0",
                   "female_cordoba_realenvido_1",
                   "female_cordoba_realenvido_2",
                   "female_cordoba_realenvido_3",
                   "female_cordoba_faltaenvido_0",
                   "female_cordoba_faltaenvido_1",
                   "female_cordoba_faltaenvido_2",
                   "female_cordoba_faltaenvido_3",
                   "female_cordoba_retruco_0",
                   "female_cordoba_retruco_1",
                   "female_cordoba_retruco_2",
                   "female_cordoba_retruco_3",
                   "female_cordoba_truco_0",
                   "female_cordoba_truco_1",
                   "female_cordoba_truco_2",
                   "female_cordoba_truco_3",
                   "female_cordoba_truco_4",
                   "female_cordoba_truco_5",
                   "female_cordoba_valecuatro_0",
                   "female_cordoba_valecuatro_1",
                   "female_cordoba_valecuatro_2",
                   "female_cordoba_valecuatro_3",
                   "female_cordoba_faltaenvido_0",
                   "female_cordoba_faltaenvido_1",
                   "female_cordoba_faltaenvido_2",
                   "female_cordoba_faltaenvido_3"),

    /**
     * 68 keys; outside getMaleValues and without a getText case, as are MALE_MISIONES and
     * FEMALE_MISIONES below.
     */
    MALE_CORDOBA("male_cordoba_contra_flor_0",
                 "male_cordoba_contra_flor_1",
                 "male_cordoba_contra_flor_2",
                 "male_cordoba_contra_flor_al_resto_0",
                 "male_cordoba_contra_flor_al_resto_1",
                 "male_cordoba_contra_flor_al_resto_2",
                 "male_cordoba_envido_0",
                 "male_cordoba_envido_1",
                 "male_cordoba_envido_2",
                 "male_cordoba_envido_3",
                 "male_cordoba_envido_4",
                 "male_cordoba_envido_5",
                 "male_cordoba_faltaenvido_0",
                 "male_cordoba_faltaenvido_1",
                 "male_cordoba_faltaenvido_2",
                 "male_cordoba_faltaenvido_3",
                 "male_cordoba_faltaenvido_4",
                 "male_cordoba_flor_0",
                 "male_cordoba_flor_1",
                 "male_cordoba_flor_2",
                 "male_cordoba_flor_3",
                 "male_cordoba_mazo_0",
                 "male_cordoba_mazo_1",
                 "male_cordoba_mazo_2",
                 "male_cordoba_mazo_3",
                 "male_cordoba_mazo_4",
                 "male_cordoba_noquiero_0",
                 "male_cordoba_noquiero_1",
                 "male_cordoba_noquiero_2",
                 "male_cordoba_noquiero_3",
                 "male_cordoba_noquiero_4",
                 "male_cordoba_noquiero_5",
                 "male_cordoba_noquiero_6",
                 "male_cordoba_noquiero_7",
                 "male_cordoba_quiero_0",
                 "male_cordoba_quiero_1",
                 "male_cordoba_quiero_2",
                 "male_cordoba_quiero_3",
                 "male_cordoba_quiero_4",
                 "male_cordoba_quiero_5",
                 "male_cordoba_quiero_6",
                 "male_cordoba_quiero_7",
                 "male_cordoba_quiero_8",
                 "male_cordoba_realenvido_0",
                 "male_cordoba_realenvido_1",
                 "male_cordoba_realenvido_2",
                 "male_cordoba_realenvido_3",
                 "male_cordoba_realenvido_4",
                 "male_cordoba_realenvido_5",
                 "male_cordoba_realenvido_6",
                 "male_cordoba_realenvido_7",
                 "male_cordoba_retruco_0",
                 "male_cordoba_retruco_1",
                 "male_cordoba_retruco_2",
                 "male_cordoba_retruco_3",
                 "male_cordoba_retruco_4",
                 "male_cordoba_retruco_5",
                 "male_cordoba_truco_0",
                 "male_cordoba_truco_1",
                 "male_cordoba_truco_2",
                 "male_cordoba_truco_3",
                 "male_cordoba_truco_4",
                 "male_cordoba_valecuatro_0",
                 "male_cordoba_valecuatro_1",
                 "male_cordoba_valecuatro_2",
                 "male_cordoba_valecuatro_3",
                 "male_cordoba_valecuatro_4",
                 "male_cordoba_valecuatro_5"
    ),

    /**
     * 63 keys; not in getMaleValues, so getRandomSpeech never returns it. Called on it with a male
     * gender, that method still accepts its first draw, since no drawn constant can equal it.
     */
    MALE_MISIONES("male_misiones_contra_flor_0",
                   "male_misiones_contra_flor_1",
                   "male_misiones_contra_flor_2",
                   "male_misiones_contra_flor_al_resto_0",
                   "male_misiones_contra_flor_al_resto_1",
                   "male_misiones_contra_flor_al_resto_2",
                   "male_misiones_envido_0",
                   "male_misiones_envido_1",
                   "male_misiones_envido_2",
                   "male_misiones_envido_3",
                   "male_misiones_envido_4",
                   "male_misiones_envido_5",
                   "male_misiones_faltaenvido_0",
                   "male_misiones_faltaenvido_1",
                   "male_misiones_faltaenvido_2",
                   "male_misiones_faltaenvido_3",
                   "male_misiones_faltaenvido_4",
                   "male_misiones_flor_0",
                   "male_misiones_flor_1",
                   "male_misiones_flor_2",
                   "male_misiones_mazo_0",
                   "male_misiones_mazo_1",
                   "male_misiones_mazo_2",
                   "male_misiones_mazo_3",
                   "male_misiones_mazo_4",
                   "male_misiones_mazo_5",
                   "male_misiones_noquiero_0",
                   "male_misiones_noquiero_1",
                   "male_misiones_noquiero_2",
                   "male_misiones_noquiero_3",
                   "male_misiones_noquiero_4",
                   "male_misiones_noquiero_5",
                   "male_misiones_quiero_0",
                   "male_misiones_quiero_1",
                   "male_misiones_quiero_2",
                   "male_misiones_quiero_3",
                   "male_misiones_quiero_4",
                   "male_misiones_quiero_5",
                   "male_misiones_quiero_6",
                   "male_misiones_realenvido_0",
                   "male_misiones_realenvido_1",
                   "male_misiones_realenvido_2",
                   "male_misiones_realenvido_3",
                   "male_misiones_realenvido_4",
                   "male_misiones_realenvido_5",
                   "male_misiones_realenvido_6",
                   "male_misiones_retruco_0",
                   "male_misiones_retruco_1",
                   "male_misiones_retruco_2",
                   "male_misiones_retruco_3",
                   "male_misiones_retruco_4",
                   "male_misiones_retruco_5",
                   "male_misiones_truco_0",
                   "male_misiones_truco_1",
                   "male_misiones_truco_2",
                   "male_misiones_truco_3",
                   "male_misiones_truco_4",
                   "male_misiones_truco_5",
                   "male_misiones_truco_6",
                   "male_misiones_valecuatro_0",
                   "male_misiones_valecuatro_1",
                   "male_misiones_valecuatro_2",
                   "male_misiones_valecuatro_3"
    ),

    /**
     * 70 keys, the longest array; not in getFemaleValues and with no getText case.
     */
    FEMALE_MISIONES("female_misiones_contra_flor_0",
                   "female_misiones_contra_flor_1",
                   "female_misiones_contra_flor_2",
                   "female_misiones_contra_flor_3",
                   "female_misiones_contra_flor_al_resto_0",
                   "female_misiones_contra_flor_al_resto_1",
                   "female_misiones_envido_0",
                   "female_misiones_envido_1",
                   "female_misiones_envido_2",
                   "female_misiones_envido_3",
                   "female_misiones_envido_4",
                   "female_misiones_envido_5",
                   "female_misiones_envido_6",
                   "female_misiones_faltaenvido_0",
                   "female_misiones_faltaenvido_1",
                   "female_misiones_faltaenvido_2",
                   "female_misiones_faltaenvido_3",
                   "female_misiones_faltaenvido_4",
                   "female_misiones_flor_0",
                   "female_misiones_flor_1",
                   "female_misiones_flor_2",
                   "female_misiones_flor_3",
                   "female_misiones_mazo_0",
                   "female_misiones_mazo_1",
                   "female_misiones_mazo_2",
                   "female_misiones_mazo_3",
                   "female_misiones_mazo_4",
                   "female_misiones_mazo_5",
                   "female_misiones_mazo_6",
                   "female_misiones_mazo_7",
                   "female_misiones_noquiero_0",
                   "female_misiones_noquiero_1",
                   "female_misiones_noquiero_2",
                   "female_misiones_noquiero_3",
                   "female_misiones_noquiero_4",
                   "female_misiones_noquiero_5",
                   "female_misiones_noquiero_6",
                   "female_misiones_noquiero_7",
                   "female_misiones_quiero_0",
                   "female_misiones_quiero_1",
                   "female_misiones_quiero_2",
                   "female_misiones_quiero_3",
                   "female_misiones_quiero_4",
                   "female_misiones_quiero_5",
                   "female_misiones_quiero_6",
                   "female_misiones_realenvido_0",
                   "female_misiones_realenvido_1",
                   "female_misiones_realenvido_2",
                   "female_misiones_realenvido_3",
                   "female_misiones_realenvido_4",
                   "female_misiones_realenvido_5",
                   "female_misiones_realenvido_6",
                   "female_misiones_retruco_0",
                   "female_misiones_retruco_1",
                   "female_misiones_retruco_2",
                   "female_misiones_retruco_3",
                   "female_misiones_retruco_4",
                   "female_misiones_retruco_5",
                   "female_misiones_retruco_6",
                   "female_misiones_truco_0",
                   "female_misiones_truco_1",
                   "female_misiones_truco_2",
                   "female_misiones_truco_3",
                   "female_misiones_truco_4",
                   "female_misiones_truco_5",
                   "female_misiones_valecuatro_0",
                   "female_misiones_valecuatro_1",
                   "female_misiones_valecuatro_2",
                   "female_misiones_valecuatro_3",
                   "female_misiones_valecuatro_4"
    );

    /**
     * Holds the very array built for the constructor's varargs, and is public and non-final, so
     * writing an element or reassigning the field changes the keys for every user of this
     * constant. This field named values is distinct from the static Speech.values() method, which
     * returns the constants themselves.
     */
    public String[] values;

    /**
     * Java packs each constant's listed strings into a new array at its declaration, and the
     * constructor keeps that array as is, with no copy and no check for repeated keys.
     */
    Speech(String... values) {
        this.values = values;
    }

    /**
     * Builds a new list on each call by scanning all constants in declaration order and keeping
     * FEMALE_ORIGINAL, FEMALE_PORTENO and FEMALE_INTERIOR. The result is therefore always those
     * three in that order, and FEMALE_CORDOBA and FEMALE_MISIONES are left out.
     */
    public static ArrayList<Speech> getFemaleValues() {
        ArrayList<Speech> speeches = new ArrayList<Speech>();
        for (Speech speech : Speech.values()) {
            // equals on enum constants is identity, so this acts like ==. The order of these tests
            // has no effect on the result order, which comes from the outer loop. A new female
            // constant is only returned once it is named in this condition.
            if (FEMALE_INTERIOR.equals(speech) || FEMALE_PORTENO.equals(speech) || FEMALE_ORIGINAL.equals(speech)){
                speeches.add(speech);
            }
        }
        // The caller owns the returned list; the enum keeps no reference to it, so changing it
        // does not affect later calls.
        return speeches;
    }

    /**
     * Returns the index of this constant in the given list by linear scan with identity
     * comparison. When this is absent it also returns 0, the same as when it is first, so a caller
     * can't tell the two apart. For example, MALE_GAUCHO.find(getMaleValues()) is 2, while
     * MALE_CORDOBA.find(getMaleValues()) is 0. An empty list gives 0, and a null list throws
     * NullPointerException from the loop.
     */
    public int find(ArrayList<Speech> found){
        // i tracks the list position alongside the enhanced for loop, which exposes no index of
        // its own.
        int i = 0;
        for(Speech cm : found){
            if(this == cm){
                // The first match wins, so if the list holds this constant more than once the
                // lowest index is returned.
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Works like getFemaleValues for the male voices. It returns a new list of MALE_BRITISH,
     * MALE_ORIGINAL, MALE_GAUCHO, MALE_TANGUERO and MALE_PORTENO, in declaration order rather than
     * the order tested below. MALE_CORDOBA and MALE_MISIONES are not included.
     */
    public static ArrayList<Speech> getMaleValues() {
        ArrayList<Speech> speeches = new ArrayList<Speech>();
        for (Speech speech : Speech.values()) {
            // Membership is fixed by this condition, so adding a male constant to the enum does
            // not add it here unless it is also named in this test.
            if (MALE_GAUCHO.equals(speech) || MALE_ORIGINAL.equals(speech) || MALE_PORTENO.equals(speech) || MALE_TANGUERO.equals(speech) || MALE_BRITISH.equals(speech)){
                speeches.add(speech);
            }
        }
        return speeches;
    }

    /**
     * Looks up a localized label for this constant through the LanguagesManager singleton on every
     * call, without caching. Male and female variants of the same style share a key: MALE_PORTENO
     * and FEMALE_PORTENO both ask for portenas, and both originals constants ask for originals.
     */
    public String getText(){
        String text = "";

        // There is no default branch. FEMALE_CORDOBA, MALE_CORDOBA, MALE_MISIONES and
        // FEMALE_MISIONES match no case and get back the initial value of text, without any
        // lookup.
        switch (this){
            case MALE_GAUCHO:
                // Each branch calls getInstance() afresh, so the label comes from whatever
                // instance it returns at the moment of the call.
                text = LanguagesManager.getInstance().getString("gauchescas");
                break;
            case MALE_PORTENO:
                text = LanguagesManager.getInstance().getString("portenas");
                break;
            case MALE_ORIGINAL:
                text = LanguagesManager.getInstance().getString("originals");
                break;
            case MALE_TANGUERO:
                text = LanguagesManager.getInstance().getString("tangueras");
                break;
            case MALE_BRITISH:
                text = LanguagesManager.getInstance().getString("british");
                break;
            case FEMALE_INTERIOR:
                text = LanguagesManager.getInstance().getString("interior");
                break;
            case FEMALE_PORTENO:
                text = LanguagesManager.getInstance().getString("portenas");
                break;
            case FEMALE_ORIGINAL:
                text = LanguagesManager.getInstance().getString("originals");
                break;
        }
        return text;
    }

    /**
     * Draws a random constant of the requested gender that differs from this one, rebuilding the
     * candidate list on each attempt. A draw equal to this is discarded and the method calls
     * itself again. It can only end if the list holds some other constant; the male list has five
     * and the female list three.
     */
    public Speech getRandomSpeech(Gender gender) {
        ArrayList<Speech> list;
        // Gender.MALE is the receiver of equals, so a null gender does not throw. Any gender other
        // than MALE, null included, takes the female branch.
        if(Gender.MALE.equals(gender)){
            list = getMaleValues();
        } else {
            list = getFemaleValues();
        }
        // MathUtils.random(int) returns a value from 0 to its argument inclusive, so passing
        // size() - 1 covers every index. With the five male constants it picks 0 to 4, each with
        // chance 1/5.
        Speech sp = list.get(MathUtils.random(list.size() - 1));
        // When this is in the list, each draw repeats it with chance one over the list size, for
        // example 1/3 for FEMALE_PORTENO. When this is not in the list, such as MALE_CORDOBA or a
        // male constant asked for a female voice, the first draw is always accepted.
        if(this.equals(sp)){
            // Logs the rejected pick before retrying, so each repeat leaves one log line.
            LogUtil.i("Got the same speech: " + sp + " Recursing...");
            // Each retry adds a stack frame and builds a fresh list, and the number of retries has
            // no fixed bound. On average it is small: (1/5)/(4/5) = 1/4 extra draws for a listed
            // male constant, and (1/3)/(2/3) = 1/2 for a listed female one.
            return getRandomSpeech(gender);
        } else {
            LogUtil.i("Got speech: " + sp);
            return sp;
        }
    }
}
