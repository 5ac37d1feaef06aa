/*
 * Walks the app's information screens. It launches to the menu through LiteApp, taps menu buttons
 * at the centres of their areas, and builds each activity from the intent the previous screen
 * queued. Each step reads the next started intent off the launching activity's shadow, so every
 * tap must be followed by its own read, or a later step would pick up the wrong intent. The store
 * intent from the menu's buy dialog is kept and compared with the one from the buy screen, so both
 * paths must end at the same page.
 */
package com.lordalin.trucolite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lordalin.trucolite.activities.AboutActivity;
import com.lordalin.trucolite.activities.BuyActivity;
import com.lordalin.trucolite.activities.HelpActivity;
import com.lordalin.trucolite.activities.LiteActivity;
import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.enums.StartMenuAction;
import com.lordalin.trucolite.utils.TrucoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreensTest {

	/** Help and About open from the menu; Buy, and the lite start screen, offer the full version's page in the store. */
	@Test
	public void helpAboutAndBuy() {
		MenuActivity menu = LiteApp.launch().get();
		LiteApp.tapMenu(menu, StartMenuAction.HELP);
		Intent help = shadowOf(menu).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		Robolectric.buildActivity(HelpActivity.class, help).setup();

		LiteApp.tapMenu(menu, StartMenuAction.ABOUT);
		Intent about = shadowOf(menu).getNextStartedActivity();
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("Version 1.0", ((TextView) aboutScreen.findViewById(R.id.AboutVersion)).getText().toString());

		LiteApp.tapMenu(menu, StartMenuAction.BUY);
		// The buy button opens a dialog first. Clicking its positive button and then idling the
		// main looper runs the click's posted work before the store intent is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The page is checked piece by piece: a view action, the market scheme, and the full
		// version's package as the id query parameter.
		assertEquals("market", store.getData().getScheme());
		assertEquals("com.lordalin.truco.activities", store.getData().getQueryParameter("id"));

		// the lite start screen: "start" opens the menu; "full version" the buy screen, whose
		// button opens the same page
		LiteActivity lite = Robolectric.buildActivity(LiteActivity.class).setup().get();
		View liteView = lite.findViewById(R.id.LiteView);
		// Touch points are written in dp and turned into pixels, so they land on the same spot of
		// the lite screen at any density. A tap at 220 dp across and 417 dp down hits the start
		// area.
		LiteApp.tap(liteView, TrucoUtils.dipToPixel(220), TrucoUtils.dipToPixel(417));
		ShadowActivity.IntentForResult start = shadowOf(lite).getNextStartedActivityForResult();
		assertEquals(MenuActivity.class.getName(), start.intent.getComponent().getClassName());
		// The menu is started for a result with request code 50. A tap on the same row at 100 dp
		// across opens the buy screen instead.
		assertEquals(50, start.requestCode);
		LiteApp.tap(liteView, TrucoUtils.dipToPixel(100), TrucoUtils.dipToPixel(417));
		Intent buy = shadowOf(lite).getNextStartedActivity();
		BuyActivity buyScreen = Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
		buyScreen.findViewById(R.id.BuyButton).performClick();
		Intent page = shadowOf(buyScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(store.getData(), page.getData());
	}
}
