/*
 * Checks that the notification service is called on start, shows the message it returns, and
 * applies the preference change it sends. A local HTTP server answers at the URL stored in the
 * preferences and records the request body. The service's static notificationData is cleared
 * before and after the test, so no earlier answer can satisfy the wait. After the message is
 * closed, a fresh menu must show the changed ad provider and open no new dialog.
 */
package com.lordalin.trucolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordalin.trucolite.activities.InitActivity;
import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.utils.NotificationService;
import com.mobclix.android.sdk.MobclixAdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationTest {
	/**
	 * The reply holds two signals. A pref signal sets the string adProvider to mobclix. A modal
	 * signal has a title, an HTML body, a hash and one cancel option labelled Close.
	 */
	private static final String NEWS = "{\"signal\":["
			+ "{\"type\":\"pref\",\"key\":\"adProvider\",\"var\":\"str\",\"value\":\"mobclix\"},"
			+ "{\"type\":\"modal\",\"title\":\"News\",\"body\":\"<b>New rivals</b> in the tour\",\"hash\":\"n1\","
			+ "\"option\":[{\"type\":\"cancel\",\"label\":\"Close\"}]}]}";

	private HttpServer server;

	@After
	public void stop() {
		server.stop(0);
		NotificationService.notificationData = null;
	}

	/** The news service (a local stand-in) shows a message and changes a setting. */
	@Test
	public void newsAreShownAndSettingsChanged() throws Exception {
		AtomicReference<String> posted = new AtomicReference<String>();
		// Port 0 lets the system choose a free port. The actual port is read back when the URL is
		// built below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/news", exchange -> {
			// Keeps the raw request body so the posted parameters can be checked once the reply
			// has been handled.
			posted.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = NEWS.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		NotificationService.notificationData = null;
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TrucoPrefs", 0);
		prefs.edit().putString("notificationUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/news").commit();

		ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).setup();
		// The answer arrives off the main thread, so the test polls until the data is set. The
		// view is null because there is no game screen to draw.
		LiteApp.waitFor("the news", null, () -> NotificationService.notificationData != null);
		assertTrue(posted.get().contains("app_package=com.lordalin.trucolite.activities"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
				shadowOf(init.get()).getNextStartedActivity()).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		TextView message = (TextView) dialog.findViewById(R.id.notif_message);
		// The bold tags in the body are not in the shown text: the dialog shows the HTML as
		// formatted text, not as markup.
		assertEquals("New rivals in the tour", message.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing with the neutral button leaves notifications on, while the pref signal has
		// already changed the ad provider.
		assertTrue(prefs.getBoolean("showNotifications", true));
		assertEquals("mobclix", prefs.getString("adProvider", null));

		// the next menu shows the other ad provider, and not the same message again
		MenuActivity next = Robolectric.buildActivity(MenuActivity.class).setup().get();
		RelativeLayout layout = (RelativeLayout) next.findViewById(R.id.MenuLayout);
		// Child 1 of the menu layout is the ad banner (the menu view is child 0). It is now the
		// Mobclix view chosen by the new preference.
		assertTrue(layout.getChildAt(1) instanceof MobclixAdView);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
	}
}
