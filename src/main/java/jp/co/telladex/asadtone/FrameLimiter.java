package jp.co.telladex.asadtone;

/**
 * Paces the render thread at 30 frames a second.
 */
final class FrameLimiter {
	/**
	 * Integer division gives 33 ms, so about 30.3 frames a second.
	 */
	private static final long FRAME_MILLIS = 1000 / 30;
	private long nextTick = System.currentTimeMillis() + FRAME_MILLIS;
	
	/**
	 * Sleeps to the next tick and returns true. A frame that ends after its tick waits nothing,
	 * restarts the ticks from now and returns false.
	 */
	final boolean waitNextFrame(){
		long wait = nextTick - System.currentTimeMillis();
		if(wait < 0){
			nextTick = System.currentTimeMillis() + FRAME_MILLIS;
			return false;
		}
		try {
			Thread.sleep(wait);
		} catch (InterruptedException e) {
		}
		nextTick += FRAME_MILLIS;
		return true;
	}
}
