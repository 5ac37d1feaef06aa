/*
 * Shows the end-of-match points summary. The constructor sorts the match's points and subtracts
 * the points just won from the profile total to get the starting total. It then lays out a
 * progress bar, rank badges and counters for that starting state. A background thread reveals the
 * points one at a time: each addPoint call posts UI work to the render thread. That work's action
 * sequence animates the award and adds its value to the counters and bar; its last step advances
 * mCounter and sets mFinished so the thread posts the next point. Crossing the current rank's
 * limit calls updateRankData and sets mLevelUp, which closeScreen checks to offer a Facebook wall
 * post before leaving, possibly behind a one-second interstitial ad timer.
 */
package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.LoginMode;
import com.lordalin.truco.enums.Provider;
import com.lordalin.truco.model.Level;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Point;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.Rank;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.FacebookWallModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.ui.ScoreLabel;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.Configuration;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements InputProcessor so show() can place it behind the stage in a multiplexer; of its input
 * methods only keyUp does any work, handling the back key.
 */
public class FinalPointsScreen extends BaseScreen implements InputProcessor {

	private Stage mStage; 
	private boolean mIsLandscape;
	
	private Match mMatch;
	
	/**
	 * Handshake with the reveal thread: the thread clears it before posting each point and polls
	 * until that point's final action sets it back to true.
	 */
	private boolean mFinished;
	/**
	 * Index of the point being shown; only the updateMatch action increments it, after a point's
	 * whole animation has run.
	 */
	private int mCounter;
	/**
	 * Sum of point values revealed so far; added to mTotalPoints to find the rank after a
	 * level-up.
	 */
	private int mGainedSum;
	/**
	 * Bar drawn under the pre-match fill; its X scale is re-animated from the running total after
	 * each point, while the pre-match fill keeps the starting percentage.
	 */
	private Image mNewBarImage;
	private Image mEmptyBarImage;
	private ScoreLabel mScoreTotalGainedLabel;
	private ScoreLabel mScoreTotalLabel;
	/**
	 * Player total before this match, derived in the constructor and clamped so it is never
	 * negative.
	 */
	private int mTotalPoints;
	/**
	 * Running total shown by mScoreTotalLabel; starts at mTotalPoints, grows by each revealed
	 * value and drives the bar percentage.
	 */
	private int mMinimum;
	private Rank mActualRank;
	private Group mActualRankGroup;
	/**
	 * Scale applied to both rank badges, also used to compute their group widths and the left
	 * badge's offset from the bar.
	 */
	private float mScaleRank;
	private Group mNextRankGroup;
	private boolean mPaused;
	/**
	 * Set once a level-up has been shown; closeScreen reads and clears it to decide whether to
	 * offer the wall post.
	 */
	private boolean mLevelUp;
	/**
	 * Cleared by hide() so the reveal thread stops before posting its next point.
	 */
	private boolean mRunThread;
	private LabelStyle mLblStyleBold;
	private LabelStyle mLblStyle;
	private BitmapFont bmpFontBold;
	private FacebookWallModal mFacebookModal;
	/**
	 * Delayed popScreen scheduled when an interstitial is shown; checked so a second pop is not
	 * scheduled, and cancelled in pause().
	 */
	Timer.Task exitTimer;
	private final GenericModal mGenericModal;
    
	public FinalPointsScreen(Match match) {
    	Tools.removeSavedGame();
    	
    	mMatch = match;
    	// A null list becomes empty so sorting and the reveal thread still work; with no points
    	// the thread's loop never runs and nothing is animated.
    	if(mMatch.userPoints == null) {
    		LogUtil.i("Points were NULL");
			mMatch.userPoints = new ArrayList<Point>();
    	}
    	//Sorting the points, this the way we will show them on the summary screen
    	Collections.sort(mMatch.userPoints);

		mIsLandscape = Tools.isLandscape();
		mStage = new SingleTouchStage(Tools.getViewport());
			    	
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
		mLblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		BitmapFont bmpFontBold55 = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
		mLblStyleBold = new Label.LabelStyle(bmpFontBold55, Color.WHITE);
		bmpFontBold = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
		
		Color color;
		if(mMatch.checkIfUserWon())
			color = new Color(0.62352943f,0.9372549f,0.42745098f,1); //Green
		else
			color = new Color(0.8627451f,0.43529412f,0.13333334f,1); //Orange
		
		String headerMsg = Tools.getString(mMatch.checkIfUserWon() ? "you_won" : "you_lost");
		LabelStyle headerStyle = new LabelStyle(bmpFontBold, color);
    	Label headerLbl = new Label(headerMsg, headerStyle);
    	headerLbl.setPosition(mStage.getWidth() / 2 - (headerLbl.getWidth() / 2), mStage.getHeight() - headerLbl.getHeight() - Tools.getScreenPixels(50));

		mEmptyBarImage = new Image(AssetsHandler.getInstance().findRegion("empty_points_rect"));
		mEmptyBarImage.setPosition(mStage.getWidth() / 2 - (mEmptyBarImage.getWidth() / 2), Tools.getScreenPixels(200));
		mEmptyBarImage.setTouchable(Touchable.disabled);
    	
    	if(mIsLandscape) {
        	headerLbl.setX(mStage.getWidth() / 3 - (headerLbl.getWidth() / 2) - Tools.getScreenPixels(85));
           	mEmptyBarImage.setX(Tools.getScreenPixels(150));
    	}
        
        // The points won are subtracted from the profile total so the animation starts from the
        // pre-match value; for example a profile total of 1200 with 150 won starts the bar at
        // 1050.
        mTotalPoints = Profile.getProfile().getTotalPoints();
        
        int pointsGained = Tools.getTotalWinningPoints(mMatch.userPoints);
        LogUtil.i("Total points won: " + pointsGained);
        mTotalPoints -= pointsGained;
        if(mTotalPoints < 0) mTotalPoints = 0; //Not allowed with negative values
        mActualRank = RankUtils.getRankByPoints(mTotalPoints);
        Rank nextRank = RankUtils.getNextRank(mActualRank);
        int percentage = RankUtils.getCompletedeRankPercentage(mTotalPoints);
        LogUtil.i("Percentage: " + percentage);
        
        //Filled bar
        NinePatch mp = new NinePatch(AssetsHandler.getInstance().findRegion("actual_points_rect"), 1, 1, 1, 1);
        Image userfillImg = new Image(new NinePatchDrawable(mp));
        userfillImg.setName("actual_bar_image");
        userfillImg.setPosition(mEmptyBarImage.getX(), mEmptyBarImage.getY() + Tools.getScreenPixels(5));
        // X scale that makes the fill cover the completed percentage of the empty bar: with an
        // empty bar 400 wide, 25 percent done and a fill region 10 wide, (400 * 25 / 100) / 10 =
        // 10.
        float userScale = ((mEmptyBarImage.getWidth() * percentage) / 100) / userfillImg.getWidth();
        userfillImg.setScaleX(userScale);
        
        NinePatch newMp = new NinePatch(AssetsHandler.getInstance().findRegion("new_points_rect"), 1, 1, 1, 1);
        mNewBarImage = new Image(new NinePatchDrawable(newMp));
        mNewBarImage.setPosition(userfillImg.getX(), userfillImg.getY());
        // The new-points bar starts at the same scale and is added to the stage before the
        // pre-match fill, so it is drawn underneath and shows only where it grows past it.
        mNewBarImage.setScaleX(userScale);
        
        mScaleRank = 0.89f;
        mActualRankGroup = new Group();
        Level level = new Level(mActualRankGroup, mActualRank);        
        //Place the scaled rank graphic to the left of the bar
        mActualRankGroup.setPosition((mEmptyBarImage.getX() - level.getWidth() * mScaleRank) - Tools.getScreenPixels(40), mEmptyBarImage.getY());
        mActualRankGroup.setScale(mScaleRank);
        mActualRankGroup.setWidth(level.getWidth() * mScaleRank);
        
        // The next-rank group is created even when there is no next rank, so updateRankData can
        // remove it unconditionally; in that case it stays empty.
        mNextRankGroup = new Group();
        if(nextRank != null) {
        	Level level2 = new Level(mNextRankGroup, nextRank);
        	mNextRankGroup.setPosition((mEmptyBarImage.getX() + mEmptyBarImage.getWidth()) + Tools.getScreenPixels(40), mEmptyBarImage.getY());
        	mNextRankGroup.setScale(mScaleRank);
        	mNextRankGroup.setWidth(level2.getWidth() * mScaleRank);
        }
        
        // The label spans half the stage width with right alignment, so the number ends just
        // before the limit label placed half a stage width further right.
        mScoreTotalLabel = new ScoreLabel(mTotalPoints, mLblStyle);
        mScoreTotalLabel.setWrap(true);
        mScoreTotalLabel.setAlignment(Align.right);
        mScoreTotalLabel.setBounds(Tools.getScreenPixels(80), (mEmptyBarImage.getY() + mEmptyBarImage.getHeight()) + Tools.getScreenPixels(5),
        						mStage.getWidth() / 2, mScoreTotalLabel.getHeight());
        mScoreTotalLabel.setFontScale(0.75f);
        
        if(mIsLandscape)
        	mScoreTotalLabel.setBounds(-Tools.getScreenPixels(230), (mEmptyBarImage.getY() + mEmptyBarImage.getHeight()) + Tools.getScreenPixels(5),
        						mStage.getWidth() / 2, mScoreTotalLabel.getHeight());
        
        // Named so updateRankData can look it up and show the new limit after a level-up.
        Label scoreNextRankLabel = new Label("/ " + mActualRank.limit, mLblStyle);
        scoreNextRankLabel.setName("label_next_rank_points");
        scoreNextRankLabel.setPosition(mScoreTotalLabel.getX() + Tools.getScreenPixels(10) + mStage.getWidth() / 2, mScoreTotalLabel.getY());		
        scoreNextRankLabel.setFontScale(0.75f);
        
        Label plusLabel = new Label("+", mLblStyle);
        plusLabel.setPosition(mEmptyBarImage.getX(), (mEmptyBarImage.getY() + mEmptyBarImage.getHeight()) + Tools.getScreenPixels(5));		
        plusLabel.setFontScale(0.75f);
        
        // Gained counter starts at zero and is spun up by each revealed point.
        mScoreTotalGainedLabel = new ScoreLabel(0, mLblStyle);
        mScoreTotalGainedLabel.setFontScale(0.75f);
        mScoreTotalGainedLabel.setPosition(plusLabel.getX() + plusLabel.getWidth(), plusLabel.getY());		
        mScoreTotalGainedLabel.setWidth(Tools.getScreenPixels(200));		
        
        Tools.addBaseBackground(mStage);
        
        mMinimum = mTotalPoints;
        
		//Add point type background
		Image background = new Image(AssetsHandler.getInstance().findRegion("point_type_background"));

		background.setPosition(mStage.getWidth() / 2 - (background.getWidth() / 2), mStage.getHeight() / 2 - (background.getHeight() / 2) + Tools.getScreenPixels(80));
		
		if(mIsLandscape)
			background.setX(mStage.getWidth() - background.getWidth() - Tools.getScreenPixels(50));
		
		mStage.addActor(background);

		// Actors are drawn in the order they are added, so the header and labels added last sit
		// above the bars.
		mStage.addActor(mEmptyBarImage);
        mStage.addActor(mNewBarImage);
        mStage.addActor(userfillImg);
        mStage.addActor(mActualRankGroup);
        mStage.addActor(mNextRankGroup);
        mStage.addActor(scoreNextRankLabel);
        mStage.addActor(mScoreTotalGainedLabel);
        mStage.addActor(mScoreTotalLabel);
        mStage.addActor(plusLabel);
        mStage.addActor(headerLbl);

        TextButtonStyle tbs = new TextButtonStyle();
        tbs.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_button"));      
        tbs.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_button_over"));
        tbs.font = AssetsHandler.getInstance().findBitmapFont("button_font");
        
	    TextButton scoreBtn = new TextButton(LanguagesManager.getInstance().getString("back"), tbs);
	    scoreBtn.getLabel().setFontScale(0.85f);
	    scoreBtn.setName("back_button");
	    scoreBtn.addListener(new ClickListener() {
			 @Override
			 public void clicked(InputEvent event, float x, float y) {
				 Tools.playMenuClick();
			     closeScreen();
			 }
		});

	    if(Tools.isMedDensity())
	    	scoreBtn.padBottom(Tools.getScreenPixels(20));
	    else if(Tools.isLowDensity())
	    	scoreBtn.padBottom(Tools.getScreenPixels(25));
	    	
    	scoreBtn.setPosition(mStage.getWidth() / 2 - (scoreBtn.getWidth() / 2), Tools.getScreenPixels(20));
    	mStage.addActor(scoreBtn);
    	
    	LogUtil.i("FINAL POINTS: " + mMatch.userPoints);
    	//Start showing the points one by one
    	showAwards();

    	mFacebookModal = new FacebookWallModal(mStage);
    	mGenericModal = new GenericModal(mStage);
	}

	/**
	 * Leaves the screen, first offering a Facebook wall post after a level-up and, when ads are
	 * enabled, possibly delaying the pop by one second for an interstitial.
	 */
	protected void closeScreen() {
   	 if(mLevelUp) {
	   		boolean showFBWall = Gdx.app.getPreferences("PREFS_TRUCO").getBoolean("prefs_publish_wall", true);
	   		// Cleared before the modal is shown so the callbacks' own closeScreen call skips this
	   		// branch and goes straight to leaving.
	   		mLevelUp = false;	
	   		    		
	   		// The offer needs both the stored preference, which defaults to true, and a Facebook
	   		// login; otherwise the level-up is ignored and the screen exits directly.
	   		if(showFBWall && LoginMode.FACEBOOK.equals(Tools.getLoginMode())) {		   		
	   			mFacebookModal.positiveCallback = new Callback<Object>() {
	   				@Override
	   				public void onCallback(Object object) {
	   		   	   	    publishOnFacebook();
	   		   	   	closeScreen();
	   				}
	   			};
	
	   			mFacebookModal.negativeCallback = new Callback<Object>() {
	   				@Override
	   	   			public void onCallback(Object object) {
	   	   				closeScreen();
	   				}
	   			};
	   			
	   			mFacebookModal.show();
	   			mFacebookModal.toFront();
	   			return;
	   		}   		
   	 }
   	 
	if(!Tools.showAds())
		ScreenManager.getInstance().popScreen();
	else {
	   	// A pop is already pending, so repeated back presses or clicks do nothing until it fires.
	   	if(exitTimer != null && exitTimer.isScheduled())
	   		return;
	   	// When the manager reports an interstitial, the pop waits one second on the libGDX Timer;
	   	// otherwise the resume flag is cleared so a later resume() does not pop a second time.
	   	if(ScreenManager.getInstance().showInterAds()) {
	    	exitTimer = Timer.schedule(new Timer.Task() {
	          @Override
	          public void run() {
	        	  ScreenManager.getInstance().popScreen();
	          }
	      }, 1);
		} else {
	    	ScreenManager.getInstance().resumeFromInterAd = false;
			ScreenManager.getInstance().popScreen();
		}
	}
	}

	protected void publishOnFacebook() {
		ScreenManager.getFacebook().publishOnWall(mActualRank);		
	}

	/**
	 * Runs the reveal loop on a plain thread so it can block between points; it only posts work to
	 * the render thread and does not touch actors itself. Each pass clears mFinished, posts one
	 * point, then polls every 100 ms until that point's sequence ends. Any exception, including an
	 * interrupted sleep, ends the loop without notice.
	 */
	private void showAwards() {
		mRunThread = true;
		mGainedSum = 0;
		new Thread() {
			public void run() {
				try {
					while(mCounter < mMatch.userPoints.size() && mRunThread) {
						mFinished = false;
						addPoint();
						while(!mFinished)
							Thread.sleep(100);
					}
				} catch (Exception e) {}
			}

		}.start();
	}

	/**
	 * Posted to the render thread because it rebuilds actors. Recomputes the rank from the
	 * pre-match total plus the points revealed so far, rebuilds both badges, shows the new limit,
	 * hides the pre-match fill, announces the level and sets mLevelUp.
	 */
	private void updateRankData() {
		 Gdx.app.postRunnable(new Runnable() {
			 @Override
			 public void run() {
				Label nextRankLabel = (Label)mStage.getRoot().findActor("label_next_rank_points");
				Image actualBarImage = (Image)mStage.getRoot().findActor("actual_bar_image");
				
				int newPoints = mTotalPoints + mGainedSum;
				mActualRank = RankUtils.getRankByPoints(newPoints);
				Rank nextRank = RankUtils.getNextRank(mActualRank);
		        
		        // Each group is detached before Level repopulates it and is added back to the
		        // stage afterwards.
		        mActualRankGroup.remove();
		        Level level = new Level(mActualRankGroup, mActualRank);
		        
		        //Place the scaled rank graphic to the left of the bar
		        mActualRankGroup.setPosition((mEmptyBarImage.getX() - level.getWidth() * mScaleRank) - Tools.getScreenPixels(40), mEmptyBarImage.getY());
		        mActualRankGroup.setScale(mScaleRank);
		        mActualRankGroup.setWidth(level.getWidth() * mScaleRank);
		        
		        mNextRankGroup.remove();
		        // At the top rank there is no next rank, so the detached next-rank group is not
		        // added back and disappears.
		        if(nextRank != null) {
		        	Level level2 = new Level(mNextRankGroup, nextRank);
		        	mNextRankGroup.setPosition((mEmptyBarImage.getX() + mEmptyBarImage.getWidth()) + Tools.getScreenPixels(40), mEmptyBarImage.getY());
		        	mNextRankGroup.setScale(mScaleRank);
		        	mNextRankGroup.setWidth(level2.getWidth() * mScaleRank);
		        	mStage.addActor(mNextRankGroup);
		        }
		        
		        mStage.addActor(mActualRankGroup);
		        nextRankLabel.setText("/  " + mActualRank.limit);

		        // Hidden so only the new-points bar, whose scale each point recomputes from the
		        // running total, shows progress after the level-up.
		        actualBarImage.setVisible(false);
		        
		        NotificationsBar notifications = new NotificationsBar(mStage);
		        notifications.show(Tools.getString("new_level") + ": " + mActualRank.toString());
		        
		        mLevelUp = true;
		        
		        // While the app is paused the level sound is skipped, but the notification is
		        // still shown.
		        if(!mPaused)
		        	SoundsPlayer.getInstance().playSound("new_level");
			 }
		 });
	}
	
	/**
	 * Posts the UI work for the point at mCounter. The award slides in from the right edge while
	 * growing from half to full size over one second. runUpdate then spins the counters and bar, a
	 * delay lets the spin finish, and hideAction fades the texts. Only points before the last also
	 * fade the award; the last point's award and texts stay on screen. The closing updateMatch
	 * action advances mCounter and releases the waiting thread.
	 */
	protected void addPoint() {
		 Gdx.app.postRunnable(new Runnable() {
			 @Override
			 public void run() {
				final Point point = mMatch.userPoints.get(mCounter);
				// True for the last point, which changes how the action sequence below ends.
				final boolean finished = mCounter == mMatch.userPoints.size() - 1;
				LogUtil.i("Showing: " + point);

				// The award region and the localized title key are both derived from the point
				// type name in lower case.
				Image awardImage = new Image(AssetsHandler.getInstance().findRegion(point.type.toString().toLowerCase()));
				awardImage.setPosition(mStage.getWidth(), mStage.getHeight() / 2  - ((awardImage.getHeight() * 0.5f)/ 2) - Tools.getScreenPixels(90));
				awardImage.setScale(0.5f);

				final Image pointTypeImage = new Image(AssetsHandler.getInstance().findRegion("point_type_circle"));

				pointTypeImage.setPosition(mStage.getWidth() - pointTypeImage.getWidth() - Tools.getScreenPixels(85), awardImage.getY() - Tools.getScreenPixels(20));
				pointTypeImage.setVisible(false);
				
				if(mIsLandscape)
					pointTypeImage.setY(pointTypeImage.getY() - Tools.getScreenPixels(50));
				
				LabelStyle lblStyle = new LabelStyle(bmpFontBold, Color.WHITE);
				final ScoreLabel pointLbl = new ScoreLabel(lblStyle, point.value);
				pointLbl.setVisible(false);

				pointLbl.setAlignment(Align.center);
				pointLbl.setBounds(pointTypeImage.getX(), pointTypeImage.getY(), pointTypeImage.getWidth(), pointTypeImage.getHeight());
				pointLbl.setWrap(true);

				String msg = Tools.getString("point_type_" + point.type.toString().toLowerCase());
				final Label headerLbl = new Label(msg.toUpperCase(), mLblStyleBold);
				headerLbl.setPosition(mStage.getWidth() / 2 - (headerLbl.getWidth() / 2), awardImage.getY() + awardImage.getHeight() + Tools.getScreenPixels(15));
				headerLbl.setVisible(false);
				float posX = mStage.getWidth() / 2 - (awardImage.getWidth() * 0.5f);

				if(mIsLandscape) {
					posX = mStage.getWidth() - awardImage.getWidth() - Tools.getScreenPixels(110);
					headerLbl.setX(mStage.getWidth() / 2 + mStage.getWidth() / 3 - Tools.getScreenPixels(120) - (headerLbl.getWidth()/2));
				}
				MoveToAction moveAction = Actions.moveTo(posX, awardImage.getY(), 1);
				ScaleToAction scaleAction = Actions.scaleTo(1, 1, 1);
				// Waits the point label's spin time plus one second, so the next point starts only
				// after the counters settle.
				DelayAction delayAction = Actions.delay(pointLbl.getTime()+1);
				AlphaAction fadeOut = Actions.fadeOut(1);
				Action updateMatch = new Action() {
					@Override
					public boolean act(float delta) {
						mFinished = true;
						mCounter++;
						return true;
					}
				};
				ParallelAction parallel1 = Actions.parallel(moveAction, scaleAction);
				Action runUpdate = new Action() {
					@Override
					public boolean act(float delta) {
						// Counters spin from old to new values, and the sums are advanced right
						// after so the next point starts where this one ended; with mMinimum at
						// 1050 and a point worth 30, the total spins from 1050 to 1080.
						pointLbl.spin(0, point.value);
						mScoreTotalGainedLabel.spin(mGainedSum, mGainedSum + point.value);
						mGainedSum += point.value;
						
						mScoreTotalLabel.spin(mMinimum, mMinimum + point.value);
						mMinimum += point.value;
						
						headerLbl.setVisible(true);
						pointTypeImage.setVisible(true);
						
						int percentage = RankUtils.getCompletedeRankPercentage(mMinimum);
						LogUtil.i("Percentage: " + percentage);
						// Same scale formula as the constructor, now using the running total; the
						// bar animates to it over the label's spin time.
						float userScale = ((mEmptyBarImage.getWidth() * percentage) / 100) / mNewBarImage.getWidth();
				        mNewBarImage.addAction(Actions.scaleTo(userScale, mNewBarImage.getScaleY(), pointLbl.getTime()));
				        
				        // The level-up test uses the pre-match total plus everything revealed so
				        // far; for example 1050 + 60 against a limit of 1100 calls updateRankData.
				        if((mGainedSum + mTotalPoints) >= mActualRank.limit) {
				        	LogUtil.i("LEVEL UP!!");
				        	updateRankData();
				        }
						return true;
					}
				};
				Action hideAction = new Action() {
					@Override
					public boolean act(float delta) {
						if(!finished) {
							pointLbl.addAction(Actions.fadeOut(1));
							headerLbl.addAction(Actions.fadeOut(1));
							pointTypeImage.addAction(Actions.fadeOut(1));
						}
						return true;
					}
				};
				awardImage.addAction(finished ? Actions.sequence(parallel1, runUpdate, delayAction, hideAction, updateMatch):Actions.sequence(parallel1, runUpdate, delayAction, hideAction, fadeOut, updateMatch));
				headerLbl.setTouchable(Touchable.disabled);
				pointLbl.setTouchable(Touchable.disabled);
				awardImage.setTouchable(Touchable.disabled);

				mStage.addActor(headerLbl);
				mStage.addActor(awardImage);
				mStage.addActor(pointTypeImage);
				mStage.addActor(pointLbl);
				
				// Keeps the wall modal above the actors just added.
				mFacebookModal.toFront();
			 }
		 });
     }

	/**
	 * Offers a rate prompt only when no modal is showing. It never appears during group play, on
	 * the Amazon store, after the player accepted once or declined twice, or outside Android and
	 * iOS. Otherwise it appears only when the played counter is a multiple of 3 (0, 3, 6 and so
	 * on). Accepting opens the provider's store URI and turns the prompt off; declining increments
	 * the decline count.
	 */
	private void checkRateMessage() {
		if(mGenericModal.isShowing() || Tools.isGroupPlay())
			return;

		//Check if we need to show the rate message
	    Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		int counter = prefs.getInteger("prefs_counter_played", 0);

		//Check if we can show this
		boolean showRate = prefs.getBoolean("prefs_show_rate_message", true);
		int limit = prefs.getInteger("prefs_show_rate_message_limit", 0);
		// Two declines stop the prompt; the negative callback below is the only place that raises
		// this count.
		boolean noMoreCalls = limit == 2;

		LogUtil.i("Rate modal appearances: " + limit);

		if(Provider.AMAZON_APPSTORE.equals(Configuration.provider) ||
				noMoreCalls || !showRate)
			return;

		if((counter % 3) != 0
				|| !(Tools.isAndroid() || Tools.isIOS()))
			return;

		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				Gdx.net.openURI(Configuration.provider.uriFree);
				Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
				prefs.putBoolean("prefs_show_rate_message", false);
				prefs.flush();

				//Close the modal
				mGenericModal.close();
			}
		};
		
		mGenericModal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
				int toUpdate = prefs.getInteger("prefs_show_rate_message_limit", 0) + 1;
				prefs.putInteger("prefs_show_rate_message_limit", toUpdate);
				prefs.flush();

				LogUtil.i("Rate modal counter updated to: " + toUpdate);
				
				//Close the modal
				mGenericModal.close();
			}
		};
		
		mGenericModal.show(Tools.getString("modal_rate_title"), Tools.getString("modal_rate_body", Configuration.provider.name), Tools.getString("ok"), Tools.getString("cancel"));
	}
	
	/**
	 * Clears, updates and draws the stage each frame; calling act here is what advances the award
	 * sequences the reveal thread waits on.
	 */
	@Override
	public void render(float delta) {
	   	Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

	   	mStage.act(delta);
		mStage.draw();

		super.render(delta);
		
		checkNotificactions(delta);
	}

	@Override
	public void show() {	
		// The stage gets input first; this screen only sees events the stage leaves unhandled,
		// such as the back key.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
	}

	@Override		
	public void resize(int width, int height) {
		
	}

	@Override	
	public void hide() {
		// Stops the reveal thread from posting more points; a point already in progress still runs
		// its sequence to the end.
		mRunThread = false;
	}

	@Override
	public void pause() {
		super.pause();
        // Cancelling stops the delayed pop from firing; resume() pops instead when the manager's
        // resumeFromInterAd flag is set.
        if(exitTimer != null) {
        	LogUtil.i("exitTimer CANCELED!!!");
			exitTimer.cancel();
       }
		 
		// Read by updateRankData to keep the level sound quiet while paused.
		mPaused = true;
	}

	@Override
	public void resume() {
		super.resume();
		mPaused = false;
		if(ScreenManager.getInstance().resumeFromInterAd) {
			ScreenManager.getInstance().resumeFromInterAd = false;
			ScreenManager.getInstance().popScreen();
		}
	}

	@Override
	public void dispose() {
		mStage.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		// Back closes a visible friend-request modal first, then the generic modal, and only then
		// the screen; the key is consumed in each case.
		if(keycode == Keys.BACK) {
			Actor v = mStage.getRoot().findActor("friend_request_modal");
			if(v != null && v.isVisible()) {
				v.setVisible(false);
				return true;
			}
			
			if(mGenericModal.isShowing()) {
				mGenericModal.close();
				return true;
			}
			
			closeScreen();
			return true;
		}
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		return false;
	}

	@Override
	public void processNewScreen() {
		
	}
	
	@Override
	public void showFriendRequest(Profile profile) {
		// Friend-request hooks delegate to Tools, passing this screen and its stage.
		Tools.showFriendRequestModal(this, mStage, null, profile);
	}
	
	@Override
	public void showTournyFriendRequest(Profile profile) {
		Tools.showTournyFriendRequestModal(this, mStage, null, profile);
	}
	
	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}
}
