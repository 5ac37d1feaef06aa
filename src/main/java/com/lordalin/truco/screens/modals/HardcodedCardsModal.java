/*
 * Shows a hidden dialog listing every card, with one row per suit and one small image per rank,
 * where the user picks cards for each player in turn and types two point values. Each tap on a
 * card not yet picked tints it with the color of the current three-card group and appends the
 * card's suit and rank, followed by a comma, to mResponse. OK drops the trailing comma, stores the
 * two parsed fields in LocalCache.POINTS_USER and POINTS_OPP, and passes the string to
 * positiveCallback. show(players) sets how many picks are allowed, so no tap adds a card before it
 * is called. The close image button clears the picks.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;

public class HardcodedCardsModal {

	private Group mModalGroup, mModal;
	private Stage mStage;
	private boolean mIsShowing;

	public Callback<Object> positiveCallback, negativeCallback;

	/**
	 * Holds one "SUIT_RANK," entry per pick, ending in a comma; it is empty when nothing is
	 * picked.
	 */
	protected String mResponse;
	/**
	 * One-based number of the next pick: picks 1–3 go to the first player, 4–6 to the second, and
	 * so on.
	 */
	private int mCant;
	/**
	 * Picked cards, used to reject a card that is tapped again.
	 */
	private ArrayList<Card> mCards;
	/**
	 * Every card image, so the reset can restore the white tint.
	 */
	private ArrayList<Image> mCardImages = new ArrayList<Image>();
	private final TextField textField;
	private final TextField textFieldOpp;
	/**
	 * Set by show. With a value other than 2 or 4, no tap adds a card.
	 */
	private int mPlayers;

	/**
	 * Create a fully populated modal object. It stays hidden until
	 * {@link #show(int)} is called. The chosen cards are collected into a
	 * comma separated response for the positive callback.
	 * 
	 * @param stage
	 */
	public HardcodedCardsModal(Stage stage) {
		mStage = stage;

		Image modalBackground = new Image(AssetsHandler.getInstance()
				.findRegion("modal_body"));
		
		float scale;
		
		if (Tools.isLandscape()){
			scale = 0.8f;
		}else{
			scale = 1;
		}

		// Centers using the scaled size, as scaling is about the lower-left corner. Example: stage
		// height 1920, background height 1000, scale 1 gives 960 - 500 = 460.
		float modalX = (mStage.getWidth() / 2 - modalBackground.getWidth() * scale / 2);
		float modalY = (mStage.getHeight() / 2 - modalBackground.getHeight() * scale / 2);

		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		mModal.setWidth(modalBackground.getWidth());
		mModal.setHeight(modalBackground.getHeight());
		mModal.addActor(modalBackground);

		mModalGroup = new Group();

		OverlayerActor background = new OverlayerActor(0, 0, mStage.getWidth(),
				mStage.getHeight(), new Color(0, 0, 0, 0.5f));

		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");
		LabelStyle style = new LabelStyle(font, Color.WHITE);

		TextButtonStyle buttonStyle = new TextButtonStyle();
		buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("modal_button"));
		buttonStyle.down = new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("modal_button_over"));
		buttonStyle.font = AssetsHandler.getInstance().findBitmapFont(
				"yanone_bold_55");

		final TextButton done = new TextButton(Tools.getString("ok")
				.toUpperCase(), buttonStyle);
		final TextButton cancel = new TextButton(Tools.getString("cancel")
				.toUpperCase(), buttonStyle);

		// Done sits 65 screen pixels from the left edge and cancel 65 from the right edge, both at
		// the same y.
		done.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
		cancel.setPosition(
				mModal.getWidth() - cancel.getWidth() - Tools.getScreenPixels(65),
				Tools.getScreenPixels(65));

		cancel.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (negativeCallback == null) {
					close();
				} else {
					negativeCallback.onCallback(null);
				}
			}
		});

		done.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {

				LogUtil.i(mResponse);

				if (positiveCallback == null) {
					close();
				} else {

					// With no picks the callback gets "" and the point fields are not read.
					if (mResponse.equals("")) {
						positiveCallback.onCallback("");
					} else {
						// Drops the trailing comma, so "S1_R1,S2_R2," becomes "S1_R1,S2_R2".
						String result = mResponse.substring(0,
								mResponse.length() - 1);
						
						
						// Reset to -1 first, so text that fails Tools.isValidString or
						// Integer.valueOf leaves -1 instead of an earlier value.
						LocalCache.POINTS_USER = -1;
						if(Tools.isValidString(textField.getText().toString())){
							try{
								LocalCache.POINTS_USER = Integer.valueOf(textField.getText().toString());
							}catch(Exception e){
								// not a number, keep -1
							}
						
						}
						
						LocalCache.POINTS_OPP = -1;
						
						if(Tools.isValidString(textFieldOpp.getText().toString())){
							try{
								LocalCache.POINTS_OPP = Integer.valueOf(textFieldOpp.getText().toString());
							}catch(Exception e){
								// not a number, keep -1
							}
							
						}
						
						
						

						positiveCallback.onCallback(result);
					}
				}
			}
		});

		mModal.addActor(done);
		mModal.addActor(cancel);
		mResponse = "";

		ImageButton closeButton;
		TextureRegionDrawable closeRegionUp = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("modal_close"));
		TextureRegionDrawable closeRegionDown = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("modal_close_over"));

		closeButton = new ImageButton(closeRegionUp, closeRegionDown);
		// mCant returns to 1, so the next picks start again with the first group's color.
		closeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// resets the chosen cards instead of closing
				mResponse = "";
				mCant = 1;
				mCards.clear();
				for (Image cardImage : mCardImages) {
					cardImage.setColor(Color.WHITE);
				}
			}
		});
		closeButton.setPosition(mModal.getWidth() - closeButton.getWidth(),
				mModal.getHeight() + Tools.getScreenPixels(70));

		mModal.addActor(closeButton);

		// Rows start 20 screen pixels from the left and 250 above the middle. Each card moves x
		// right by its scaled width, and each new suit moves y down by a scaled card height plus
		// 20.
		float x = Tools.getScreenPixels(20);
		float y = mModal.getHeight() / 2 + Tools.getScreenPixels(250);
		mCant = 1;
		mCards = new ArrayList<Card>();

		// last starts as the first suit, so the first row is not shifted down.
		CardSuit last = null;
		for (CardSuit suit : CardSuit.values()) {

			if (last == null) {
				last = suit;
			}

			for (CardRank rank : CardRank.values()) {
				Card card = new Card(suit, rank);
				// The atlas name is built from the lower-cased suit and the rank's value.
				card.region = AssetsHandler.getInstance().findRegion(
						"card-" + card.suit.toString().toLowerCase() + "-"
								+ card.rank.value);

				final Image imageCard = new Image(card.region);
				
				// each suit starts a new row
				if (last != null) {
					if (!suit.equals(last)) {

						y -= (imageCard.getHeight() * 0.2f + Tools
								.getScreenPixels(20));
						x = Tools.getScreenPixels(20);

						last = suit;
					}
				}

				imageCard.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (mCards.contains(card)) {
							LogUtil.i("Repeated card: " + card);
							return;
						}

						boolean add = false;

						// three cards per player, each player marked with its own color
						if (mPlayers == 2) {
							if (mCant < 4) {
								add = true;
								imageCard.setColor(Color.RED);
							} else if (mCant < 7) {
								add = true;
								imageCard.setColor(Color.GREEN);
							}
						} else if (mPlayers == 4) {
							if (mCant < 4) {
								add = true;
								imageCard.setColor(Color.RED);
							} else if (mCant < 7) {
								add = true;
								imageCard.setColor(Color.GREEN);
							} else if (mCant < 10) {
								add = true;
								imageCard.setColor(Color.BLUE);
							} else if (mCant < 13) {
								add = true;
								imageCard.setColor(Color.CYAN);
							}
						}

						if (add) {

							mCards.add(card);

							mResponse += card.suit.toString() + "_"
									+ card.rank.toString() + ",";

							mCant++;
						}

					}
				});

				// getWidth and getHeight return the unscaled size, which is why the spacing
				// multiplies by 0.2.
				imageCard.setScale(0.2f);
				imageCard.setPosition(x, y);

				x += (imageCard.getWidth() * 0.2f);

				mModal.addActor(imageCard);
				mCardImages.add(imageCard);

			}
		}
		
		BitmapFont fieldFont = AssetsHandler.getInstance().findBitmapFont("helvetical");

		AtlasRegion region = AssetsHandler.getInstance().findRegion("input");
		Image bg = new Image(region);
		bg.setScaleX(0.5f);
		// The input background is scaled to half width and placed 20 screen pixels above done. The
		// field is inset 20 and narrowed by 40 so it stays inside.
		bg.setPosition(done.getX(), done.getY() + done.getHeight() + Tools.getScreenPixels(20));
		
		TextFieldStyle style2 = new TextFieldStyle();
		style2.font = fieldFont;
		style2.fontColor = Color.DARK_GRAY;
		style2.cursor = new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("cursor"));
		
		// Half the region width matches the setScaleX(0.5) applied to both field backgrounds.
		float w = (region.getRegionWidth()*0.5f);
		float h = region.getRegionHeight();
		
		textField = new TextField("", style2);
		textField.setWidth(w - Tools.getScreenPixels(40));
		textField.setHeight(h);
		textField.setPosition(bg.getX() + Tools.getScreenPixels(20), bg.getY());

		mModal.addActor(bg);
		mModal.addActor(textField);
		
		
		
		Image bg2 = new Image(region);
		bg2.setScaleX(0.5f);
		bg2.setPosition(cancel.getX(), cancel.getY() + cancel.getHeight() + Tools.getScreenPixels(20));
		
		// Sits above cancel and shares style2; its number goes to LocalCache.POINTS_OPP.
		textFieldOpp = new TextField("", style2);
		textFieldOpp.setWidth(w - Tools.getScreenPixels(40));
		textFieldOpp.setHeight(h);
		textFieldOpp.setPosition(bg2.getX() + Tools.getScreenPixels(20), bg2.getY());

		mModal.addActor(bg2);
		mModal.addActor(textFieldOpp);
		

		mModal.setScale(scale);

		mModalGroup.addActor(background);
		mModalGroup.addActor(mModal);
		mModalGroup.setVisible(false);
		mStage.addActor(mModalGroup);

		// Z index 200 among the stage's children.
		mModalGroup.setZIndex(200);
	}

	/**
	 * Show the modal for the given number of players and clear the list of
	 * chosen cards.
	 * 
	 * @param players
	 */
	public void show(int players) {

		// Only the picked-card list is replaced. mResponse, mCant and the card tints keep their
		// earlier values until the close image button clears them.
		mPlayers = players;

		mIsShowing = true;

		mModalGroup.setVisible(true);

		mCards = new ArrayList<Card>();

	}

	/**
	 * Close the dialog by hiding it.
	 */
	public void close() {
		// Hides the dialog without clearing the picks or the text fields.
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}

	public void dispose() {
		mModalGroup.remove();
	}

	public boolean isShowing() {
		return mIsShowing;
	}

}
