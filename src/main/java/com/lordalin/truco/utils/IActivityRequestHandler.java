package com.lordalin.truco.utils;

/**
 * Requests the game makes to the platform around it (ads and rewarded videos). The platform
 * start hands one to TrucoGame and screens reach it through ScreenManager.getHandler().
 */
public interface IActivityRequestHandler {

	void showAds(boolean show);

	void updateAds();

	void loadInterstitial();

	/**
	 * Returns true when an interstitial was shown.
	 */
	boolean showInterAds();

	void loadOpenBidding();

	void rotateAds();

	void loadRewardedVideoAd();

	boolean rewardedIsLoading();

	/**
	 * Takes one callback for each outcome of a single request: reward earned, video closed, video
	 * loaded, video failed.
	 */
	void showRewardVideo(Runnable onReward, Runnable onClose, Runnable onLoaded, Runnable onFailed);

}
