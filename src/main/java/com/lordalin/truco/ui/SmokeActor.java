/*
 * Wraps a particle smoke effect whose file is chosen by region: NORTE uses the strong one,
 * MALVINAS the regular one, and other regions the light one. The effect follows the actor
 * position, raised by 50 scaled pixels in CUYO, and starts only on devices that are neither low
 * density nor iOS.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.utils.Tools;

public class SmokeActor extends Actor{

	private RegionEnum mRegion;
	private ParticleEffect mParticleEffect;

	private enum Type {
		
		LIGHT("smoke_light"),
		REGULAR("smoke"),
		STRONG("smoke_strong");
		
		String resource;
		
		Type(String pResource){
			resource = pResource;
		}
		
	}
	
	public SmokeActor(RegionEnum pRegion) {
		mRegion = pRegion;
		Type type = Type.LIGHT;
		
		switch (pRegion){
			case CUYO:
				type = Type.LIGHT;
				break;
			case NORTE:
				type = Type.STRONG;
				break;
			case BUENOS_AIRES:
				type = Type.LIGHT;
			break;
			case MALVINAS:
				type = Type.REGULAR;
			break;
		}
		
		mParticleEffect = new ParticleEffect();
		// Effect definition from pfx/, with its images looked up in the gfx folder that
		// Tools.getDefFolder picks.
		mParticleEffect.load(Gdx.files.internal("pfx/" + type.resource + ".p"), Gdx.files.internal("gfx/" + Tools.getDefFolder()));
		
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		mParticleEffect.setPosition(getX(), getY());
		// Advanced by the global frame delta rather than by an act delta.
		mParticleEffect.draw(batch, Gdx.graphics.getDeltaTime());
		super.draw(batch, parentAlpha);
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, RegionEnum.CUYO.equals(mRegion)?y + Tools.getScreenPixels(50):y);
	}

	public void turnOn() {
		if (!Tools.isLowDensity() && !Tools.isIOS()){
			mParticleEffect.start();
		}
	}
	
	public void turnOff() {
		// Stops emitting but lets particles already alive finish.
		mParticleEffect.allowCompletion();
		
	}
	
	public void disponse() {
		if (mParticleEffect != null){
			mParticleEffect.dispose();
		}
	}
	
}
