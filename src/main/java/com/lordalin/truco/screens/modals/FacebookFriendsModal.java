/*
 * Shows a scrollable, checkable list of Facebook friends and collects the checked ones for an
 * invite. show() rebuilds one table row per User and starts a background loader thread. Each row
 * whose center stays inside the camera frustum for 50 act calls enqueues its FacebookData. The
 * loader polls facebookQueue and loads the avatar through Tools.loadFacebookImageFromURL, which is
 * given mImagesCache. Each checkbox Image keeps its checked state as a Boolean user object and its
 * name as "name@facebookId", which is split back into a User when checked. close() clears
 * mRunThread, ending the loader loop and further enqueuing.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FacebookFriendsModal {
	private boolean mIsShowing;
	/**
	 * Keeps the loader thread looping and lets rows enqueue; set by processFacebookImages and
	 * cleared by close().
	 */
	private boolean mRunThread;

	public Callback<Object> positiveCallback;
	
	public Callback<Object> negativeCallback;
	
	/**
	 * A concurrent queue, because rows add to it from act() on the render thread while the loader
	 * thread polls it.
	 */
	private Queue<FacebookData> facebookQueue = new ConcurrentLinkedQueue<FacebookData>();
	
	/**
	 * Avatar drawables passed to Tools.loadFacebookImageFromURL; rows check it by facebookId. The
	 * initial capacity is 100.
	 */
	private ObjectMap<String, TextureRegionDrawable> mImagesCache = new ObjectMap<String, TextureRegionDrawable>(100);
	
	private Stage mStage;
	private Group mModalGroup;
	private BitmapFont mBmpFont;
	private Label.LabelStyle mLblStyleWhite;
	private Group modal;
	private Table mTable;
	/**
	 * Users rebuilt from checkbox names; show() clears it, and Invite hands over this same list
	 * object.
	 */
	private ArrayList<User> mCheckedUsers;
	/**
	 * One checkbox per current row, walked by checkAll().
	 */
	private ArrayList<Image> mChecks;
	private TextureAtlas.AtlasRegion mCheckOn;
	private TextureAtlas.AtlasRegion mCheckOff;
	/**
	 * Flipped by every All click; show() resets it to false.
	 */
	private boolean mCheckedAll;

	public FacebookFriendsModal(Stage stage) {
		mStage = stage;

		// Modal background
		Image mBkg = new Image(AssetsHandler.getInstance().findRegion(
				"modal_body"));

		mModalGroup = new Group();
		OverlayerActor mBkgOverlayer = new OverlayerActor(0, 0,
				mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
		mBkgOverlayer.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Closes by itself only when no negativeCallback is set; otherwise the callback
				// decides.
				if (negativeCallback == null) {
					close();
				} else {
					negativeCallback.onCallback(null);
				}
			}
		});

		// Create a group (modal)
		mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
		mLblStyleWhite = new Label.LabelStyle(mBmpFont, new Color(1, 1, 1, 1));
		
		float scale = Tools.isLandscape() ? 0.8f : 1;
		float x = mStage.getWidth() / 2 - mBkg.getWidth() * scale / 2;
		float y = mStage.getHeight() / 2 - mBkg.getHeight() * scale / 2;
		
		modal = new Group();
		modal.setPosition(x, y);
		modal.setWidth(mBkg.getWidth());
		modal.setHeight(mBkg.getHeight());

		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
		
		
		// Create button styles
		TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
		textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
		textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
		textButtonStyle.font = font;
		
		final TextButton btnInvite = new TextButton(LanguagesManager.getInstance().getString("invite").toUpperCase(), textButtonStyle);
		btnInvite.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Without a positiveCallback Invite just closes; with one, the modal stays open
				// and the callback receives mCheckedUsers.
				if (positiveCallback == null) {
					close();
				} else {
					// Return list with checked users.
					LogUtil.i("FINAL CHECKED USERS: " + mCheckedUsers);
					positiveCallback.onCallback(mCheckedUsers);
				}
			}
		});
		
		final TextButton btnAll = new TextButton(LanguagesManager.getInstance().getString("all").toUpperCase(), textButtonStyle);
		// This position is replaced below, where All is right-aligned with a 65-pixel margin.
		btnAll.setPosition(modal.getWidth() / 2 - btnInvite.getWidth() / 2, Tools.getScreenPixels(65));
		btnAll.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				
				checkAll();
				
			}
		});

		btnInvite.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
		btnAll.setPosition(modal.getWidth() - btnInvite.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));
		
		final ImageButton imgCancel = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two_over")));

		imgCancel.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				close();
			}
		});

		// Places the close button in the top-right corner of the modal's bounds.
		imgCancel.setPosition(modal.getWidth() - imgCancel.getWidth() + Tools.getScreenPixels(0), modal.getHeight()
				- imgCancel.getHeight() + Tools.getScreenPixels(0));
		
		modal.addActor(imgCancel);
		
		
		mTable = new Table();
		
		ScrollPane scrollPane;
		
		// Low-density screens get a ScrollPane without a style; other screens use the style from
		// Tools.getScrollPane().
		if (Tools.isLowDensity()) {
			scrollPane = new ScrollPane(mTable);
		} else {
			scrollPane = new ScrollPane(mTable, Tools.getScrollPane());
		}
		
		// Only vertical scrolling is allowed.
		scrollPane.setScrollingDisabled(true, false);
		// The scroll area starts 10 pixels above the buttons and is inset 25 pixels on each side.
		scrollPane.setBounds(Tools.getScreenPixels(25), btnInvite.getY() + btnInvite.getHeight() + Tools.getScreenPixels(10),
				modal.getWidth() - Tools.getScreenPixels(50), modal.getHeight() - btnInvite.getY() - Tools.getScreenPixels(150));
		
		
		mCheckedUsers = new ArrayList<User>();
		mChecks = new ArrayList<Image>();
		
		mCheckOn = AssetsHandler.getInstance().findRegion("checkbox_on");
		mCheckOff = AssetsHandler.getInstance().findRegion("checkbox_off");
		
		// Modal contains
		modal.addActor(mBkg);
		
		modal.addActor(btnInvite);
		modal.addActor(btnAll);
		
		modal.addActor(scrollPane);
		modal.addActor(imgCancel);
		
		// MODAL
		modal.setScale(scale);

		mModalGroup.addActor(mBkgOverlayer);
		mModalGroup.addActor(modal);
		mModalGroup.setVisible(false);

		mStage.addActor(mModalGroup);
		
		mModalGroup.setName("facebook_friends_modal");
		mModalGroup.setZIndex(200);
		
		mCheckedAll = false;
	}

	/**
	 * Starts a new loader thread on every call, then rebuilds the table from facebookFriends and
	 * makes the modal visible; an empty list gives an empty table.
	 */
	public void show(ArrayList<User> facebookFriends) {
		
		processFacebookImages();
				
		mTable.reset();
		mTable.align(Align.top);
		
		// The checked list, the checkbox list and the All state are reset for the new rows.
		mCheckedUsers.clear();
		mChecks.clear();
		mCheckedAll = false;
		
		float modalHeight = modal.getHeight();
		
		// This y falls by one row height per friend, but the table layout decides where the cells
		// actually go.
		float y = modalHeight - Tools.getScreenPixels(219);
		
		int color = 0;
		
		for (final User user : facebookFriends) {
			
			final ImageButton imgBkg = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("f_bkg_bar")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("f_bkg_bar_over")));
			
			imgBkg.setPosition(Tools.getScreenPixels(25), 0);
			
			final Image checkBox = new Image(mCheckOff);
			// The name encodes the row's User; e.g. "Ana Lopez" with id "123" becomes
			// "ana_lopez@123", and split("@") gives back "ana_lopez" and "123".
			checkBox.setName(user.name.replace(" ", "_").toLowerCase() + "@" + user.facebookId);
			checkBox.setPosition(Tools.getScreenPixels(70), imgBkg.getHeight() / 2 - checkBox.getHeight() / 2);
			
			// Starts unchecked; doClickRow and checkAll read and flip this Boolean.
			checkBox.setUserObject(new Boolean(false));
			
			// A single listener serves the checkbox, the bar and the avatar, so a click on any of
			// them toggles the same checkbox.
			ClickListener clickListener = new ClickListener() {

				@Override
				public void clicked(InputEvent event, float x, float y) {
					doClickRow(checkBox);
				}

			};

			mChecks.add(checkBox);
			
			checkBox.addListener(clickListener);
			
			final Image fbImg = new Image(AssetsHandler.getInstance().findRegion("default_man"));
			
			// The avatar is drawn at 0.55 scale, so its vertical centering and the label's x use
			// the scaled size.
			fbImg.setPosition(checkBox.getX() + checkBox.getWidth() + Tools.getScreenPixels(35), imgBkg.getHeight() / 2 - fbImg.getHeight() * 0.55f / 2);
			fbImg.setScale(0.55f);
			
			Image imgFb = new Image(AssetsHandler.getInstance().findRegion("f_facebook"));
			imgFb.setPosition(fbImg.getX() - Tools.getScreenPixels(13), imgBkg.getHeight() / 2 - imgFb.getHeight() / 2);
			
			imgBkg.addListener(clickListener);
			fbImg.addListener(clickListener);
			
			Label lblPlayerName = new Label(user.name, mLblStyleWhite);
			lblPlayerName.setPosition(fbImg.getX() + fbImg.getWidth() * 0.55f + Tools.getScreenPixels(35), imgBkg.getHeight() / 2
					- lblPlayerName.getHeight() / 2);

			if (Tools.isLowDensity()) {
				lblPlayerName
						.setY(lblPlayerName.getY() + Tools.getScreenPixels(5));
			}
			
			
			imgFb.setTouchable(Touchable.disabled);
			// Non-touchable, so clicks on the icon or the name go through to the bar underneath.
			lblPlayerName.setTouchable(Touchable.disabled);
			
			Group group = new Group() {

				private int counter;

				private boolean updated;

				private boolean cached;

				@Override
				public void act(float delta) {
					super.act(delta);
					
					// Tests the row's rough stage position, half its width and its parent's y plus
					// its own y, against the camera frustum.
					FacebookData fb = (FacebookData) getUserObject();
					float x = getWidth() / 2;
					float y = getParent().getY() + getY() + getHeight() / 2;
					boolean inside = getStage().getCamera().frustum
							.pointInFrustum(x, y, 0);

					try {
						if (inside && fb != null) {

							if (mRunThread) {

								// The counter grows once per act() while the row is visible and
								// the loader runs; it never resets, so a row queues its image only
								// once, after its 50th visible frame.
								if (!updated) {
									// Queue the image once the row has stayed visible for a while
									counter++;

									if (counter >= 50) {
										
										updated = true;
										facebookQueue.add(fb);
										
									}
								}

							}

						}

						// If cached, add the image.
						if (mImagesCache != null && fb.user != null) {
							// Once the cache holds this user's facebookId, the image is loaded
							// once more for this row, and cached stops it repeating.
							if (mImagesCache
									.containsKey(fb.user.facebookId) && !cached) {
								loadFacebookImage(fb.user, fb.image);
								cached = true;
							}

						}
					} catch (Exception e2) {
						// Any exception in this block is logged together with the queue contents,
						// so act() goes on running.
						LogUtil.e(e2);
						LogUtil.e("List: " + facebookQueue);
					}
				}

			};
			
			// Set facebook data
			group.setUserObject(new FacebookData(user, fbImg));
			
			group.setHeight(imgBkg.getHeight());
			
			group.addActor(imgBkg);
			group.addActor(fbImg);
			group.addActor(imgFb);
			group.addActor(lblPlayerName);
			
			group.addActor(checkBox);
			
			group.setBounds(0, y, imgBkg.getWidth(), imgBkg.getHeight());
			
			mTable.add(group).padBottom(Tools.getScreenPixels(40));
			
			// color is 0 only for the first row, so the top padding is set once per rebuild.
			if (color == 0) {
				mTable.padTop(Tools.getScreenPixels(20));
			}
			
			mTable.padRight(Tools.getScreenPixels(10));
			
			mTable.row();
			
			y -= group.getHeight();
			
			color++;

		}

		mIsShowing = true;

		mModalGroup.setVisible(true);
		
	}


	/**
	 * Flips mCheckedAll and applies it to every row. Turning it on adds a User built from each
	 * checkbox name, and turning it off removes each row's name from the list. It writes the new
	 * state into each user object so later row clicks toggle from it.
	 */
	protected void checkAll() {
		mCheckedAll = !mCheckedAll;
		
		for (Image img : mChecks) {
			
			if (mCheckedAll) {
				img.setDrawable(new TextureRegionDrawable(mCheckOn));
				
				// Add to list
				String id = img.getName();
				String[] array = id.split("@");
				
				User f = new User(array[0], array[1]);
				mCheckedUsers.add(f);
			} else {
				img.setDrawable(new TextureRegionDrawable(mCheckOff));
				
				// Remove from list
				remove(img.getName());
			}
			
			img.setUserObject(mCheckedAll);
		}
		
	}


	protected void loadFacebookImage(User fb, Image img) {
		Tools.loadFacebookImageFromURL(fb.profile.facebookId, fb.pictureUrl, img, mImagesCache);
	}


	/**
	 * Busy-polls the queue until mRunThread is false; exceptions are swallowed so one failed load
	 * does not end the loop.
	 */
	private void processFacebookImages() {
		mRunThread = true;
		
		new Thread() {
			@Override
			public void run() {
				
				LogUtil.i("Processing fb images..");
				while (mRunThread) {
					try {
						FacebookData fb = facebookQueue.poll();
						
						if (fb != null) {
							loadFacebookImage(fb.user, fb.image);
						}
					} catch (Exception e) {
						
					}
				}
				
				LogUtil.i("Fb thread stopped.");
				
			}
			
		}.start();
		
	}


	/**
	 * Flips one row: if its Boolean is true it shows the off image and removes the user; otherwise
	 * it shows the on image and appends a User parsed from the name. It then stores the inverted
	 * Boolean.
	 */
	protected void doClickRow(Image img) {
		
		Boolean bool = (Boolean) img.getUserObject();
		
		LogUtil.i("bool : " + bool);
		
		if (bool) {
			img.setDrawable(new TextureRegionDrawable(mCheckOff));
			
			remove(img.getName());
			
			LogUtil.i("REMOVED!");
		} else {
			img.setDrawable(new TextureRegionDrawable(mCheckOn));
			
			String id = img.getName();
			String[] array = id.split("@");
			
			User u = new User(array[0], array[1]);
			mCheckedUsers.add(u);
			
			LogUtil.i("CHECKED USER : " + u);
		}
		
		img.setUserObject(!bool);
		
		LogUtil.i("LIST SIZE IS : " + mCheckedUsers.size());
		
	}


	/**
	 * Removes the first checked user whose name equals the part before "@"; if none matches, the
	 * list is unchanged.
	 */
	private void remove(String name) {
		User u = null;
		
		for (User us : mCheckedUsers) {
			String[] array = name.split("@");
			
			if (us.name.equals(array[0])) {
				u = us;
				break;
			}
		}
		
		if (u != null) {
			mCheckedUsers.remove(u);
		}
	}


	public void close() {

		mIsShowing = false;
		// The loader exits after its current poll, and visible rows stop adding to the queue.
		mRunThread = false;
		mModalGroup.setVisible(false);
	}

	public void dispose() {
		mModalGroup.remove();
	}

	public boolean isShowing() {
		return mIsShowing;
	}
}
