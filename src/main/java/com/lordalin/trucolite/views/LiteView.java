package com.lordalin.trucolite.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lordalin.trucolite.activities.BuyActivity;
import com.lordalin.trucolite.activities.LiteActivity;
import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.model.menu.LiteMenu;

/**
 * Esta es la clase principal de la version LITE de TrucoAR.
 * Se encarga del menu inicial del cual el usuario puede seleccionar crear que 
 * version del juego quiere descargar o empezar a jugar.
 * 
 */
public class LiteView extends View{

	private Bitmap background;
	private LiteMenu menu;
	
	private LiteActivity activity;

	/**
	 * Se instancia el menu principal.
	 * 
	 * @param context
	 * @param attrs
	 */
	public LiteView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.requestFocus();
		this.setFocusableInTouchMode(true);

		// The background must be decoded before the first onDraw, which draws it with no null
		// check.
		this.initMenu();
		
		this.menu = new LiteMenu();
		this.setBackgroundResource(R.drawable.wood_back);
	}

	/**
	 * Se carga la imagen del menu principal.
	 */
	public void initMenu() {
		background = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.buy_truco);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn at its pixel size from the top-left corner, while the touch areas
		// scale with density.
		canvas.drawBitmap(background, 0, 0, null);
		super.onDraw(canvas);
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		
		int action = event.getAction();
		int my_x;
		int my_y;
		
		// Acting only on ACTION_UP means a press that starts on a button only counts once the
		// finger is lifted.
		if (action == MotionEvent.ACTION_UP) {// toque
			my_x = (int) event.getX();
			my_y = (int) event.getY();
			if (menu.hasClickedStart(my_x, my_y)) {
				Intent intent = new Intent(this.getContext(),
						MenuActivity.class);
				// activity must be set through setActivity before any touch, or this throws a
				// NullPointerException.
				activity.startActivityForResult(intent, 50);
			}
			else {
				if (menu.hasClickedFullVersion(my_x, my_y)) {
					Intent buyIntent = new Intent(this.getContext(),BuyActivity.class);
					activity.startActivity(buyIntent);
				}
			}
		}
		// Returning true for every action, including ACTION_DOWN, keeps the later ACTION_UP coming
		// to this view.
		return true;
	}

	public LiteActivity getActivity() {
		return activity;
	}

	public void setActivity(LiteActivity activity) {
		this.activity = activity;
	}

}
