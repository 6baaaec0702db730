/*
 * Loads one sound resource into a one-stream SoundPool; each play call plays it once, at full
 * volume and normal speed.
 */
package jp.co.telladex.asadtone;

import android.content.Context;
import android.media.SoundPool;

/**
 * The typewriter click, loaded once into a SoundPool.
 */
final class TypeSound {
	final SoundPool soundPool;
	private final int soundId;
	
	TypeSound(Context context, int resId){
		soundPool = new SoundPool.Builder().setMaxStreams(1).build();
		soundId = soundPool.load(context, resId, 1);
	}
	
	final void play(){
		soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
	}
}
