/*
 * Goes through every setting on the settings screen and then checks where each one is used. It
 * sets the avatar twice: first from a camera result, then from a picked and cropped picture found
 * through the Pictures content provider. The crop must remove the camera file. After saving, the
 * test reads the preferences and checks the Spanish resources, the user's name and avatar in the
 * database and ranking, the menu's sound flag, and a new match's flor, sound, name and background.
 * Results are handed back by hand with receiveResult, in the order the app would deliver them.
 */
package com.lordalin.trucolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.activities.RankingActivity;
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
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/** Each setting is saved, and the menu, the ranking and the next match use it. */
	@Test
	public void settingsAreSavedAndUsed() throws Exception {
		ActivityController<MenuActivity> menuController = LiteApp.launch();
		MenuActivity menu = menuController.get();
		LiteApp.tapMenu(menu, StartMenuAction.SETTINGS);
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		// Settings are opened for a result with request code 10, the same code the screen returns
		// on save below.
		assertEquals(10, started.requestCode);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();

		// the avatar from the camera
		settings.findViewById(R.id.changeAvatar).performClick();
		// The avatar dialog's first item starts the camera and the second the picture picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		// The camera's answer carries a 200×150 bitmap in its data extra. The app writes it to
		// user_avatar.png on external storage and stores that path.
		shadowOf(settings).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		File avatar = new File(Environment.getExternalStorageDirectory(), "user_avatar.png");
		assertTrue(avatar.exists());
		SharedPreferences prefs = menu.getSharedPreferences("TrucoPrefs", 0);
		assertEquals(avatar.getAbsolutePath(), prefs.getString("avatarFilePath", null));

		// then a saved picture, picked and cropped, replaces it
		File picture = new File(Environment.getExternalStorageDirectory(), "beach.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Pictures.file = picture.getAbsolutePath();
		// Registers Pictures under the media authority, so a lookup of the picked content URI
		// resolves to the beach.png file.
		Robolectric.setupContentProvider(Pictures.class, "media");
		settings.findViewById(R.id.changeAvatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		// The crop result is an Intent whose action is the picked URI's string, built with the
		// Intent(String) constructor. The app turns this into a file path through the provider.
		shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, new Intent(picked.toString()));
		assertEquals(picture.getAbsolutePath(), prefs.getString("avatarFilePath", null));
		// The camera file is deleted once the cropped picture replaces it, and the 70-pixel width
		// confirms which bitmap is shown.
		assertFalse(avatar.exists());
		ImageView shown = (ImageView) settings.findViewById(R.id.avatarImage);
		assertEquals(70, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

		((EditText) settings.findViewById(R.id.UserName)).setText("Ana");
		((CheckBox) settings.findViewById(R.id.WithFlor)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.WithSounds)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.ReceiveNotifications)).setChecked(false);
		((RadioButton) settings.findViewById(R.id.Lang_Es)).setChecked(true);
		((Gallery) settings.findViewById(R.id.backs_gallery)).setSelection(2);
		// The main looper is idled after Save so the work it posts runs before the result and
		// preferences are checked.
		settings.findViewById(R.id.SaveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		assertEquals(10, shadowOf(settings).getResultCode());

		assertEquals("Ana", prefs.getString("playerName", null));
		assertTrue(prefs.getBoolean("withFlor", false));
		assertFalse(prefs.getBoolean("withSounds", true));
		assertFalse(prefs.getBoolean("showNotifications", true));
		assertEquals("es", prefs.getString("lang", null));
		assertEquals(2, prefs.getInt("backpos", 0));
		// Gallery position 2 is stored both as backpos and as the background drawable back_blue.
		assertEquals(R.drawable.back_blue, prefs.getInt("background", 0));
		assertEquals(picture.getAbsolutePath(), prefs.getString("avatarFilePath", null));
		// used: Spanish texts, the name in the ranking, sounds off in the menu
		assertEquals("Desafiar", menu.getResources().getString(R.string.challenge));
		PlayerDbAdapter db = new PlayerDbAdapter(menu).open();
		assertEquals("Ana", db.fetchUser().getName());
		db.close();
		ListView list = Robolectric.buildActivity(RankingActivity.class).setup().get().getListView();
		// The user is the last row (15) of the 16-player ranking. The row shows the 70-pixel
		// picture, not the first camera avatar.
		ImageView face = (ImageView) list.getAdapter().getView(15, null, list).findViewById(R.id.faceImage);
		assertEquals(70, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
		shadowOf(menu).receiveResult(started.intent, 10, new Intent());
		// Delivering the settings result to the menu makes it reread the preferences, so sound is
		// now off there.
		assertFalse(menu.soundOn);

		// the next match: flor on, the user's name, the chosen background
		LiteApp.tapMenu(menu, StartMenuAction.EXHIBITION);
		ActivityController<TrucoActivity> match = Robolectric.buildActivity(TrucoActivity.class,
				shadowOf(menu).getNextStartedActivityForResult().intent).setup();
		TrucoView view = (TrucoView) match.get().findViewById(R.id.TrucoView);
		assertTrue(view.getGame().isWithFlor());
		assertFalse(view.isWithSounds());
		assertEquals("Ana", view.getGame().getPlayerOne().getName());
		// The match view's background is created from the resource chosen in the gallery.
		assertEquals(R.drawable.back_blue, shadowOf(view.getBackground()).getCreatedFromResId());
		// The match is finished and then run through pause, stop and destroy, so the activity
		// closes as it would when left.
		match.get().finish();
		match.pause().stop().destroy();
	}

	/** The media store as the crop step's answer is looked up: one picture, with its file. */
	public static class Pictures extends ContentProvider {
		static String file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The column name must match what the app reads, or the crop step finds no path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { file });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not expected, so insert returns no URI and delete and update report zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
