// Stand-in for the ad service: no banner or interstitial ever shows, and there is no rewarded
// video to show, so asking for one answers through onFailed.
package com.lordalin.truco.standins;

import com.lordalin.truco.utils.IActivityRequestHandler;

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
		onFailed.run();
	}
}
