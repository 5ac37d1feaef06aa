package com.lordalin.trucolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.RadioButton;

import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.activities.SettingsActivity;
import com.lordalin.trucolite.activities.TrucoActivity;
import com.lordalin.trucolite.adapters.PlayerDbAdapter;
import com.lordalin.trucolite.enums.StartMenuAction;
import com.lordalin.trucolite.views.TrucoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/** Each setting is saved, and the menu, the ranking and the next match use it. */
	@Test
	public void settingsAreSavedAndUsed() {
		ActivityController<MenuActivity> menuController = LiteApp.launch();
		MenuActivity menu = menuController.get();
		LiteApp.tapMenu(menu, StartMenuAction.SETTINGS);
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(10, started.requestCode);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();

		// the avatar from the camera
		settings.findViewById(R.id.changeAvatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		shadowOf(settings).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		File avatar = new File(Environment.getExternalStorageDirectory(), "user_avatar.png");
		assertTrue(avatar.exists());

		((EditText) settings.findViewById(R.id.UserName)).setText("Ana");
		((CheckBox) settings.findViewById(R.id.WithFlor)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.WithSounds)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.ReceiveNotifications)).setChecked(false);
		((RadioButton) settings.findViewById(R.id.Lang_Es)).setChecked(true);
		((Gallery) settings.findViewById(R.id.backs_gallery)).setSelection(2);
		settings.findViewById(R.id.SaveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		assertEquals(10, shadowOf(settings).getResultCode());

		SharedPreferences prefs = menu.getSharedPreferences("TrucoPrefs", 0);
		assertEquals("Ana", prefs.getString("playerName", null));
		assertTrue(prefs.getBoolean("withFlor", false));
		assertFalse(prefs.getBoolean("withSounds", true));
		assertFalse(prefs.getBoolean("showNotifications", true));
		assertEquals("es", prefs.getString("lang", null));
		assertEquals(2, prefs.getInt("backpos", 0));
		assertEquals(R.drawable.back_blue, prefs.getInt("background", 0));
		assertEquals(avatar.getAbsolutePath(), prefs.getString("avatarFilePath", null));
		// used: Spanish texts, the name in the ranking, sounds off in the menu
		assertEquals("Desafiar", menu.getResources().getString(R.string.challenge));
		PlayerDbAdapter db = new PlayerDbAdapter(menu).open();
		assertEquals("Ana", db.fetchUser().getName());
		db.close();
		shadowOf(menu).receiveResult(started.intent, 10, new Intent());
		assertFalse(menu.soundOn);

		// the next match: flor on, the user's name, the chosen background
		LiteApp.tapMenu(menu, StartMenuAction.EXHIBITION);
		ActivityController<TrucoActivity> match = Robolectric.buildActivity(TrucoActivity.class,
				shadowOf(menu).getNextStartedActivityForResult().intent).setup();
		TrucoView view = (TrucoView) match.get().findViewById(R.id.TrucoView);
		assertTrue(view.getGame().isWithFlor());
		assertFalse(view.isWithSounds());
		assertEquals("Ana", view.getGame().getPlayerOne().getName());
		assertEquals(R.drawable.back_blue, shadowOf(view.getBackground()).getCreatedFromResId());
		match.get().finish();
		match.pause().stop().destroy();
	}
}
