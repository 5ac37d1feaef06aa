/*
 * An image button whose touch area follows the opaque pixels of a supplied Pixmap instead of its
 * rectangle; the button owns that Pixmap and frees it on dispose.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;

public class PixHitImageButton extends ImageButton implements Disposable {
	
	private Pixmap mPixmap;
	
	public PixHitImageButton(TextureRegionDrawable pImageUp, TextureRegionDrawable pImageDown, Pixmap pPixmap){
        super(pImageUp, pImageDown);
        mPixmap = pPixmap;
    }

    @Override
    public Actor hit(float x, float y, boolean touchable){
        // Hit only where the pixmap pixel is not transparent
        int yPixel = mPixmap.getHeight() - (int)y;
        // Pixmap rows run top-down while actor y runs bottom-up, hence the flip: height 64 and y
        // 10 read row 54. getPixel returns RGBA8888, so the low byte is alpha and any nonzero
        // alpha counts as a hit.
        if((mPixmap.getPixel((int) x, yPixel) & 0x000000ff) != 0) {
            return this;
        }
        return null;
    }

	@Override
	public void dispose() {
		mPixmap.dispose();
	}

}
