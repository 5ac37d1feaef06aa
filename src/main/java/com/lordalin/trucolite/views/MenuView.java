/*
 * Draws the start menu as one background image and turns touches on it into navigation to other
 * screens. StartMenu maps a touch point to a StartMenuAction, and each action supplies its own
 * pressed-button image and rectangle. On a press the view records the action under the finger so
 * onDraw can overlay the pressed button. On release it clears that highlight, hit-tests the
 * release point again and starts the matching activity or shows the buy dialog. setActivity must
 * be called before any release that lands on an entry, because every branch uses the host
 * activity.
 */
package com.lordalin.trucolite.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lordalin.trucolite.activities.AboutActivity;
import com.lordalin.trucolite.activities.HelpActivity;
import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.activities.RankingActivity;
import com.lordalin.trucolite.activities.SettingsActivity;
import com.lordalin.trucolite.activities.TrucoActivity;
import com.lordalin.trucolite.enums.StartMenuAction;
import com.lordalin.trucolite.model.menu.StartMenu;

/**
 * Custom view widget in charge of showing the menu to the user.
 * 
 */
public class MenuView extends View {

    /**
     * Host activity used to start the other screens and to build the buy dialog; it stays null
     * until setActivity is called.
     */
    private MenuActivity activity;

    private StartMenu menu;

    private Bitmap background;

    /**
     * The entry pressed by the current touch, or null; it is set on ACTION_DOWN and cleared on
     * ACTION_UP, and while set onDraw shows the pressed version of that button.
     */
    private StartMenuAction actionDown;

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        requestFocus();
        setFocusableInTouchMode(true);
        // Called before the first draw so that background is never null in onDraw.
        initMenu();
        menu = new StartMenu();
        setBackgroundResource(R.drawable.wood_back);
    }

    /**
     * Loads the menu screen in a bitmap.
     */
    public void initMenu() {
        background = BitmapFactory.decodeResource(getResources(), R.drawable.app_menu);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(background, 0, 0, null);

        // The pressed image is decoded on every draw and placed at the top-left corner of the
        // entry's rectangle, covering the plain button painted by the background.
        if (actionDown != null) {
            Bitmap btnClicked = BitmapFactory.decodeResource(getResources(),
                    actionDown.getRClickedBtn());
            Rect rectArea = actionDown.getRectArea();

            canvas.drawBitmap(btnClicked, rectArea.left, rectArea.top, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // if event is action pressed
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int X = (int) event.getX();
            int Y = (int) event.getY();

            // Redraw only when the press lands on an entry; a press on empty space leaves the
            // screen unchanged.
            actionDown = menu.getAction(X, Y);
            if (actionDown != null)
                invalidate();
        }

        // if event is action released
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Invalidating before clearing actionDown makes the next draw remove the highlight.
            if (actionDown != null)
                invalidate();
            actionDown = null;

            int X = (int) event.getX();
            int Y = (int) event.getY();

            // The release point is tested on its own and not compared with actionDown, so
            // releasing over an entry fires it wherever the press began.
            StartMenuAction action = menu.getAction(X, Y);
            if (action != null) {
                switch (action) {
                case EXHIBITION:
                    Intent intent = new Intent(getContext(), TrucoActivity.class);
                    intent.putExtra("worldTour", false);
                    intent.putExtra("isNumberOne", false);
                    activity.startActivityForResult(intent, 20);
                    break;

                case WORLD_TOUR:
                    // WORLD_TOUR, SETTINGS, HELP and ABOUT set continueMusic before leaving;
                    // EXHIBITION and BUY do not.
                    activity.continueMusic = true;
                    Intent intent4 = new Intent(getContext(), RankingActivity.class);
                    activity.startActivity(intent4);
                    break;

                case SETTINGS:
                    activity.continueMusic = true;
                    Intent intent1 = new Intent(getContext(), SettingsActivity.class);
                    activity.startActivityForResult(intent1, 10);
                    break;

                case HELP:
                    activity.continueMusic = true;
                    Intent intent2 = new Intent(getContext(), HelpActivity.class);
                    activity.startActivity(intent2);
                    break;

                case BUY:
                    showBuyMessage();
                    break;

                case ABOUT:
                    activity.continueMusic = true;
                    Intent intent3 = new Intent(getContext(), AboutActivity.class);
                    activity.startActivity(intent3);
                    break;
                }
            }
        }
        // Returning true for every event, including ACTION_DOWN, keeps the view receiving the
        // matching ACTION_UP.
        return true;
    }

    private void showBuyMessage() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        dialogBuilder.setTitle(R.string.full_version_title);
        dialogBuilder.setMessage(R.string.full_version_body);
        dialogBuilder.setPositiveButton(activity.getString(R.string.buy),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=com.lordalin.truco.activities");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    }
                });
        // With a null listener, the negative button only closes the dialog.
        dialogBuilder.setNegativeButton(activity.getString(R.string.no_thanks), null);
        dialogBuilder.show();
    }

    public MenuActivity getActivity() {
        return activity;
    }

    public void setActivity(MenuActivity activity) {
        this.activity = activity;
    }
}
