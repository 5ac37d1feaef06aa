package com.lordalin.truco.utils;

/**
 * Fixed game values shared by several screens.
 */
public class Constants {

	/**
	 * Points a player earns for each friend who joins through a referral.
	 */
	public static final int REFERRAL_POINTS = 100;

}
