package com.lordalin.truco.standins;

import com.lordalin.truco.utils.IActivityRequestHandler;

/**
 * Stand-in for the ad service: no banner or interstitial ever shows, and a rewarded
 * video "plays" at once and rewards.
 */
public class AdsStandIn implements IActivityRequestHandler {

	@Override
	public void showAds(boolean show) {
	}

	@Override
	public void updateAds() {
	}

	@Override
	public void loadInterstitial() {
	}

	@Override
	public boolean showInterAds() {
		return false;
	}

	@Override
	public void loadOpenBidding() {
	}

	@Override
	public void rotateAds() {
	}

	@Override
	public void loadRewardedVideoAd() {
	}

	@Override
	public boolean rewardedIsLoading() {
		return false;
	}

	@Override
	public void showRewardVideo(Runnable onReward, Runnable onClose, Runnable onLoaded, Runnable onFailed) {
		onLoaded.run();
		onReward.run();
		onClose.run();
	}
}
