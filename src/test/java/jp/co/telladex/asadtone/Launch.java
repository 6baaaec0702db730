package jp.co.telladex.asadtone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start (mvn test -Dtest=Launch): Robolectric is the host, and this class does the device's
 * part. It gives the view a surface over a screen-sized bitmap, creates that surface, and at each
 * key wait saves the screen as target/screen-N.png and touches it, until the script ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/** The surface: every frame is drawn into one screen-sized bitmap. */
	static final class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap bitmap;
		
		Screen(int width, int height){
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		
		@Override
		public Canvas lockCanvas(){
			// Every frame draws into the same bitmap, so it always holds the latest one.
			return new Canvas(bitmap);
		}
	}
	
	static FrameLayout root(ASadTone tone){
		return (FrameLayout) tone.findViewById(R.id.root);
	}
	
	static ShadowSurfaceView.FakeSurfaceHolder holder(ASadTone tone){
		return (ShadowSurfaceView.FakeSurfaceHolder) ((ToneSurfaceView) root(tone).getChildAt(0)).getHolder();
	}
	
	/** Starts the app, then gives its view a surface and creates it, as a device does. */
	static ASadTone start(){
		ASadTone tone = Robolectric.buildActivity(ASadTone.class).setup().get();
		DisplayMetrics metrics = tone.getResources().getDisplayMetrics();
		// The render side draws through tone.surfaceHolder, so the Screen must be in place before
		// the surface is created.
		tone.surfaceHolder = new Screen(metrics.widthPixels, metrics.heightPixels);
		surface(tone, true);
		return tone;
	}
	
	/** Tells the holder's callbacks that the surface was created, or destroyed. */
	static void surface(ASadTone tone, boolean created){
		// The fake holder only records callbacks, so they are fired here as a device would.
		for(SurfaceHolder.Callback callback : holder(tone).getCallbacks()){
			if(created){
				callback.surfaceCreated(holder(tone));
			}else{
				callback.surfaceDestroyed(holder(tone));
			}
		}
	}
	
	/** Waits (20 s at most) for a key wait whose text is all typed, or for the script's end. */
	static void awaitStop(ASadTone tone) throws InterruptedException {
		// 400 polls of 50 ms make the 20 s limit.
		for(int i = 0; !stopped(tone); i++){
			if(i == 400){
				throw new AssertionError("the script did not stop");
			}
			Thread.sleep(50);
		}
		// Lets tasks queued for the UI thread, such as INPUT text, land before a screenshot.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static boolean stopped(ASadTone tone){
		String text = tone.typewriter.getText();
		// Null text counts as fully typed.
		return (tone.keyWait || tone.scriptPaused) && (text == null || tone.typewriterPosition >= text.length());
	}
	
	/** The last frame, with the views that stand over the surface (the edit fields) on top. */
	static Bitmap screen(ASadTone tone){
		Bitmap shot;
		// The render thread draws while holding this lock, so the copy never catches half a frame.
		synchronized (tone.surfaceHolder) {
			shot = ((Screen) tone.surfaceHolder).bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		Canvas canvas = new Canvas(shot);
		// Starts at 1 because child 0 is the surface view itself.
		for(int i = 1; i < root(tone).getChildCount(); i++){
			View view = root(tone).getChildAt(i);
			if(view.getVisibility() == View.VISIBLE){
				canvas.save();
				canvas.translate(view.getLeft(), view.getTop());
				view.draw(canvas);
				canvas.restore();
			}
		}
		return shot;
	}
	
	static void tap(ASadTone tone){
		// onTouchEvent ignores the position; any down event ends the wait.
		tone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}
	
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ASadTone tone = start();
		for(int n = 1; ; n++){
			awaitStop(tone);
			FileOutputStream out = new FileOutputStream("target/screen-" + n + ".png");
			screen(tone).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Saved target/screen-" + n + ".png");
			// The END screen is saved too before the loop stops.
			if(tone.scriptPaused){
				break;
			}
			tap(tone);
		}
		surface(tone, false);
	}
}
