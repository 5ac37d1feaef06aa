/*
 * Shows a logo centred on a white view while the constructor runs the game's one-time setup. It
 * stores the screen density in TrucoUtils, then loads configuration, game images and menu maps
 * from resources through static calls.
 */
package com.lordalin.trucolite.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.model.menu.MenuEngine;
import com.lordalin.trucolite.utils.TrucoUtils;

public class InitView extends View{

	private Bitmap background;
	/**
	 * Contructor de Toda la Vista, en esta se cargan todas las imagenes
	 * y datos iniciales del juego.
	 * 
	 * @param context
	 * @param attrs
	 */
	public InitView(Context context, AttributeSet attrs){
		
		super(context,attrs);
		background = BitmapFactory
				.decodeResource(this.getResources(), R.drawable.logo_lordalin);
		
		this.setBackgroundColor(Color.WHITE);
		float density  = context.getResources().getDisplayMetrics().density;	
		
		TrucoUtils.density = density;
		TrucoUtils.updateConfInit(context, this.getResources());
		
		TrucoView.initImages(this.getResources());
		MenuEngine.initMaps(this.getResources());

		
	}

	
	@Override
	protected void onDraw(Canvas canvas){
		// Centres the logo: a 480-wide view and a 200-wide logo give 240 - 100 = 140, and a logo
		// wider than the view gets a negative offset.
		int upLeftX = this.getWidth()/2 - background.getWidth()/2;
		int upLeftY = this.getHeight()/2 - background.getHeight()/2;
		
		canvas.drawBitmap(background, upLeftX, upLeftY, null);
		super.onDraw(canvas);
	}
	
}
