package com.lordalin.truco;

import java.lang.reflect.Field;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.utils.ScreenManager;

/** Finds what a person sees on a stage (call on the game's thread). */
public final class Widgets {

	private Widgets() {
	}

	/** The stage of the screen on top (its own mStage where the screen leaves BaseScreen.stage unset). */
	public static Stage stage() throws ReflectiveOperationException {
		Screen screen = ScreenManager.getInstance().peekScreen();
		// BaseScreen.stage comes first. mStage is looked up on the screen's own class only, not
		// its superclasses.
		if (screen instanceof BaseScreen && ((BaseScreen) screen).stage != null) return ((BaseScreen) screen).stage;
		Field field = screen.getClass().getDeclaredField("mStage");
		field.setAccessible(true);
		return (Stage) field.get(screen);
	}

	/** A visible label (or button text) that reads the text. */
	public static boolean shows(Actor actor, String text) {
		// An invisible actor hides its whole subtree.
		if (!actor.isVisible()) return false;
		// contentEquals, since Label.getText returns a StringBuilder.
		if (actor instanceof Label) return text.contentEquals(((Label) actor).getText());
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				if (shows(child, text)) return true;
			}
		}
		return false;
	}

	/** Clicks the visible button (or label that listens) that reads the text; false when there is none. */
	public static boolean click(Actor actor, String text) {
		if (!actor.isVisible()) return false;
		if (actor instanceof TextButton && text.contentEquals(((TextButton) actor).getText())
				|| actor instanceof Label && !actor.getListeners().isEmpty() && text.contentEquals(((Label) actor).getText())) {
			return click(actor);
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				// Depth-first: only the first match is clicked.
				if (click(child, text)) return true;
			}
		}
		return false;
	}

	/** The visible image or image button that shows the atlas region (for controls without text). */
	public static Actor withRegion(Actor actor, String region) {
		if (!actor.isVisible()) return null;
		Drawable drawable = actor instanceof Image ? ((Image) actor).getDrawable()
				: actor instanceof ImageButton ? ((ImageButton) actor).getStyle().imageUp : null;
		// Compared by texture and rectangle rather than identity, since copied regions are new
		// objects.
		if (drawable instanceof TextureRegionDrawable && same(((TextureRegionDrawable) drawable).getRegion(), AssetsHandler.getInstance().findRegion(region))) {
			return actor;
		}
		// The button itself is the match, so its own image child is not searched.
		if (actor instanceof Group && !(actor instanceof ImageButton)) {
			for (Actor child : ((Group) actor).getChildren()) {
				Actor found = withRegion(child, region);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Types the text into the field as the keyboard would: the field's listener hears the last key. */
	public static void type(TextField field, String text) throws ReflectiveOperationException {
		field.setText(text);
		// A private field of libGDX's TextField, reached by reflection.
		Field listener = TextField.class.getDeclaredField("listener");
		listener.setAccessible(true);
		if (listener.get(field) != null) {
			((TextField.TextFieldListener) listener.get(field)).keyTyped(field, text.charAt(text.length() - 1));
		}
	}

	/** The same part of the same texture (the screens often copy a region). */
	private static boolean same(TextureRegion a, TextureRegion b) {
		return a != null && b != null && a.getTexture() == b.getTexture() && a.getRegionX() == b.getRegionX()
				&& a.getRegionY() == b.getRegionY() && a.getRegionWidth() == b.getRegionWidth() && a.getRegionHeight() == b.getRegionHeight();
	}

	/** Runs the actor's click listeners. */
	public static boolean click(Actor actor) {
		for (EventListener listener : actor.getListeners()) {
			// Calls each listener's clicked with a null event at 0,0, whether or not the actor is
			// disabled.
			if (listener instanceof ClickListener) ((ClickListener) listener).clicked(null, 0, 0);
		}
		// Always true, so a click can end an await condition.
		return true;
	}
}
