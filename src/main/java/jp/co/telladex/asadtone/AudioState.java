package jp.co.telladex.asadtone;

import android.media.AudioManager;

/**
 * The ringer state that decides whether the typing sound may play.
 */
final class AudioState {
	static AudioManager audioManager;
	
	/** The ringer is silent or on vibrate. */
	static boolean isMuted(){
		// Throws NullPointerException until onCreate sets audioManager.
		return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}
}
