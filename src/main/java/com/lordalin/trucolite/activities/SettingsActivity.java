/*
 * Loads the saved preferences into a form where the user can change name, language, card back,
 * flor, sounds, notifications and avatar. Save writes every value to TrucoPrefs, reloads the
 * language-dependent resources, updates the user's name and descriptions in the player database,
 * and finishes with result code 10. The avatar changes through a chain of activity results. A
 * camera capture is saved as a PNG on external storage, while a picked image first goes to a crop
 * activity and the resulting file path is stored. Every avatar path ends up in avatarFilePath,
 * which hidePicture clears.
 */
package com.lordalin.trucolite.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.lordalin.trucolite.adapters.ImageAdapter;
import com.lordalin.trucolite.adapters.PlayerDbAdapter;
import com.lordalin.trucolite.model.menu.MenuEngine;
import com.lordalin.trucolite.utils.ImageUtil;
import com.lordalin.trucolite.utils.MusicManager;
import com.lordalin.trucolite.utils.TrucoUtils;
import com.lordalin.trucolite.views.TrucoView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * The settings Activity, for changing and saving user's settings.
 */
public class SettingsActivity extends Activity {
	
	private EditText nameText;
	private CheckBox florCheckbox;
	private CheckBox soundsCheckbox;
	private CheckBox notifCheckbox;
	private RadioButton langEnRadio;
	private RadioButton langEsRadio;
	private SharedPreferences prefs;
	private Gallery galleryBacks;
	private ImageView avatarView;
	/**
	 * Root of external storage, where a captured avatar is written as user_avatar.png.
	 */
	private File root;
	private boolean soundOn;
	private boolean continueMusic;
	
	/**
	 * Request codes for the three avatar steps, matched in onActivityResult.
	 */
	private static int RESULT_CAPTURE_IMAGE = 2;
	private static int RESULT_PICK_IMAGE = 3;
	private static int RESULT_CROP_IMAGE = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.settings);
		prefs = getSharedPreferences("TrucoPrefs", Context.MODE_PRIVATE);
		nameText = (EditText) this.findViewById(R.id.UserName);
		florCheckbox = (CheckBox) this.findViewById(R.id.WithFlor);
		soundsCheckbox = (CheckBox) this.findViewById(R.id.WithSounds);
		notifCheckbox = (CheckBox) this.findViewById(R.id.ReceiveNotifications);
		langEnRadio = (RadioButton) this.findViewById(R.id.Lang_En);
		langEsRadio = (RadioButton) this.findViewById(R.id.Lang_Es);
		galleryBacks = (Gallery) findViewById(R.id.backs_gallery);
		galleryBacks.setAdapter(new ImageAdapter(this));

		root = Environment.getExternalStorageDirectory();

		avatarView = (ImageView) findViewById(R.id.avatarImage);
		String filePath = prefs.getString("avatarFilePath", "");
		// Shows the default face when no bitmap comes back for the stored path.
		Bitmap b = TrucoUtils.createBitmapResized(filePath);
		if (b != null)
			avatarView.setImageBitmap(b);
		else
			avatarView.setImageResource(R.drawable.face_user);

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Shadows the prefs field but reads the same preferences file.
		SharedPreferences prefs = getSharedPreferences("TrucoPrefs", Context.MODE_PRIVATE);
		boolean soundsConf = prefs.getBoolean("withSounds", true);
		if (soundsConf){
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				soundOn = true;
		}

		// Runs after the gallery adapter is set, because it selects the saved gallery position.
		initializeForm();

		Button saveButton = (Button) this.findViewById(R.id.SaveButton);
		saveButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Editor editor = SettingsActivity.this.prefs.edit();

				//Get the selected back
				int backId = Integer.valueOf(galleryBacks.getSelectedItem().toString()).intValue();
				// backId is the text of the selected gallery item parsed as an int; it is stored
				// with the position so initializeForm can restore the selection.
				editor.putInt("background", backId);
				int backpos = galleryBacks.getSelectedItemPosition();
				editor.putInt("backpos", backpos);

				// Any state other than English checked is saved as Spanish.
				if(langEnRadio.isChecked())
					editor.putString("lang", "en");
				else
					editor.putString("lang", "es");

				String nameValue = nameText.getText().toString();
				// An empty name is stored as Player, the same default used when the name is read
				// back.
				if("".equals(nameValue))
					nameValue = "Player";
				editor.putString("playerName", nameValue);

				editor.putBoolean("withFlor", florCheckbox.isChecked());
				editor.putBoolean("withSounds", soundsCheckbox.isChecked());
				editor.putBoolean("showNotifications", notifCheckbox.isChecked());
				// commit writes synchronously, so the values are saved before the resources and
				// the database are updated below.
				editor.commit();

				//If sounds has been unchecked, we must stop the music.
				if(!soundsCheckbox.isChecked()){
					// Also cleared so that a later onPause pauses the music too.
					continueMusic = false;
					MusicManager.pause();
				}
				
				Context context = getApplicationContext();
				// Reinitializes the language-dependent resources for the settings just saved.
				TrucoUtils.updateConf(SettingsActivity.this.getBaseContext(),
						SettingsActivity.this.getResources());
				TrucoView.initLangImages(context.getResources());
				MenuEngine.initMaps(SettingsActivity.this.getResources());
				TrucoUtils.initTalkResources(SettingsActivity.this.getResources());
				
				//Updating the player data in the ranking
				PlayerDbAdapter playerAdapter = new PlayerDbAdapter(SettingsActivity.this);
				// Copies the new name into the player database so the ranking shows it.
				playerAdapter.open();
				playerAdapter.updatePlayerName(nameValue);
				playerAdapter.updatePlayerDescriptions();
				playerAdapter.close();
				Intent i = new Intent();
				// Result code 10 tells the caller a save happened; the menu button finishes
				// without setting it.
				SettingsActivity.this.setResult(10, i);
				SettingsActivity.this.finish();
			}
		});

		Button changeAvatar = (Button) this.findViewById(R.id.changeAvatar);
		changeAvatar.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				final CharSequence[] items = {"Take a Picture", "From Saved Picture", "Default Picture", "Cancel"};
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle("Change or hide your avatar");
				builder.setItems(items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			        	// The indexes follow items: 0 is the camera, 1 the gallery, 2 the default
			        	// picture, and Cancel (3) matches no branch and only closes the dialog.
			        	if(item == 0){
			        		Intent cameraIntent  = new Intent("android.media.action.IMAGE_CAPTURE"); 
			        		startActivityForResult(cameraIntent, RESULT_CAPTURE_IMAGE);
			        	}
			        	else if(item == 1){
			        		Intent pickPicture =  new Intent(Intent.ACTION_GET_CONTENT);
			        		pickPicture.setType("image/*");
			        		// A picked image goes to the crop step before anything is saved.
			        		startActivityForResult(pickPicture , RESULT_PICK_IMAGE);
			        	}
			        	else if(item == 2){
			        		hidePicture();
			        	}
			        }
			    });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		Button menu = (Button) findViewById(R.id.SettingsMenuButton);
		menu.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SettingsActivity.this.finish();
			}
		});
	}

	/**
	 * Initiates the form related to user preferences.
	 */
	private void initializeForm() {
		// Missing keys default to English, the name Player, flor off, sounds and notifications on,
		// and gallery position 0.
		String lang = prefs.getString("lang", "en");
		String name = prefs.getString("playerName", "Player");
		boolean withFlor = prefs.getBoolean("withFlor", false);
		boolean withSounds = prefs.getBoolean("withSounds", true);
		boolean notifications = prefs.getBoolean("showNotifications", true);
		int backPos = prefs.getInt("backpos", 0);

		// Only the gallery position is restored here; the background id is written on save.
		galleryBacks.setSelection(backPos);
		// Any language other than en checks the Spanish button.
		if ("en".equals(lang)) {
			langEnRadio.setChecked(true);
		} else {
			langEsRadio.setChecked(true);
		}
		nameText.setText(name);
		florCheckbox.setChecked(withFlor);
		soundsCheckbox.setChecked(withSounds);
		notifCheckbox.setChecked(notifications);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			// Results other than RESULT_OK, such as a cancelled camera, are ignored.
			if(requestCode == RESULT_CAPTURE_IMAGE && resultCode == RESULT_OK){  
				takePictureResult(data);  	    		
			}
			else if(requestCode == RESULT_PICK_IMAGE && resultCode == RESULT_OK){
				startCropActivity(data);
			}
			else if(requestCode == RESULT_CROP_IMAGE && resultCode == RESULT_OK){
				savePictureResult(data);
			}
		}
		catch(Exception pe){
			// A failure in any avatar step resets to the default face and clears the stored path.
			hidePicture();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void takePictureResult(Intent data) {
		// The camera result carries a small bitmap in the data extra; without extras nothing
		// changes.
		if(data.getExtras() != null){
			ByteArrayOutputStream bos = new ByteArrayOutputStream();  
			Bitmap bmp = (Bitmap)data.getExtras().get("data"); 
			bmp = ImageUtil.scaleBmp(bmp);
			// PNG is lossless, so the quality value of 100 does not change the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);  
			byte[] bitmapdata = bos.toByteArray();  
    		avatarView.setImageBitmap(bmp);			
			saveAvatarInPhone(bitmapdata);
		}
	}

	private void saveAvatarInPhone(byte[] bitmapdata) {
		try{
			// The file is always named user_avatar.png, so each new capture overwrites the
			// previous one.
			File outputFile = new File(root, "user_avatar.png");
			DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile));
			fos.write(bitmapdata);
			fos.flush();
			fos.close();
			
			Editor editor = prefs.edit();
			// The absolute path is stored only after the write has finished; onCreate reloads the
			// avatar from it.
			editor.putString("avatarFilePath", outputFile.getAbsolutePath());
			editor.commit();
		}
		catch(Exception e){
			hidePicture();
		}
	}

	@SuppressWarnings("unused")
	private void pickPictureResult(Intent data) {
		Uri selectedImage = data.getData();
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = cursor.getString(columnIndex);
		cursor.close();
		
		Editor editor = prefs.edit();
		editor.putString("avatarFilePath", filePath);
		editor.commit();
	}

	private void savePictureResult(Intent data) {
		// Takes the crop result's URI from the intent's action string and maps it to a file path
		// through the MediaStore DATA column.
		Uri selectedImage = Uri.parse(data
				.getAction());
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(
				selectedImage, filePathColumn, null, null,
				null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = cursor.getString(columnIndex);
		cursor.close();
		Bitmap b = BitmapFactory.decodeFile(filePath);

		Editor editor = prefs.edit();
		editor.putString("avatarFilePath", filePath);
		editor.commit();
		
		avatarView.setImageBitmap(b);
		// The capture file is deleted because the stored path now points to the cropped image.
		File f = new File(root, "user_avatar.png");
		if(f.exists())
			f.delete();
	}

	private void startCropActivity(Intent data) {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		// The crop runs on the picked image's URI with a 1:1 aspect ratio, giving a square avatar.
		cropIntent.setData(data.getData());
		cropIntent.putExtra("noFaceDetection", false);
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);

		startActivityForResult(cropIntent, RESULT_CROP_IMAGE);
	}

	private void hidePicture() {
		// Shows the default face and clears the stored avatar path.
		avatarView.setImageResource(R.drawable.face_user);	
		Editor editor = prefs.edit();
		editor.putString("avatarFilePath", "");
		editor.commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A back press sets continueMusic, so leaving with Back keeps the music playing.
		if (!continueMusic)
			MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume so that the next non-back pause stops the music.
		continueMusic = false;
		evaluateMusic();
	}
	
	private void evaluateMusic() {
		try{
			// Music restarts only if soundOn was set in onCreate; errors from MusicManager are
			// ignored.
			if(soundOn)				
				MusicManager.start(this, 0);
		}
		catch(Exception e){}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			continueMusic = true;
		return super.onKeyDown(keyCode, event);
	}
}
