/*
 * Robolectric tests that feed script lines to a fresh activity and check pixels of frames that the
 * surface view draws. Most tests call analyzeLine directly without loading the script; the first
 * two use Launch to start the render thread and tap through the real script. frame() draws one
 * frame into a new bitmap, and shows() looks for a pixel near a colour inside a rectangle.
 */
package jp.co.telladex.asadtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Native graphics mode gives bitmaps real pixels to check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ASadToneTest {
	// The colours of the shipped placeholder images
	private static final int BG = Color.rgb(32, 48, 96);
	private static final int LAYER = Color.rgb(48, 160, 64);
	private static final int BADGE = Color.rgb(224, 192, 32);
	private static final int EXTRA = Color.rgb(96, 32, 32);
	private static final int FIELD = Color.rgb(112, 112, 112);
	
	private ASadTone tone;
	private ToneSurfaceView view;
	
	@Before
	public void create(){
		// setup runs onCreate through onResume; onCreate adds the surface view at index 0, which
		// the next line relies on.
		tone = Robolectric.buildActivity(ASadTone.class).setup().get();
		view = (ToneSurfaceView) Launch.root(tone).getChildAt(0);
	}
	
	private void run(String... lines){
		for(String line : lines){
			tone.analyzeLine(line);
		}
	}
	
	/** One frame, drawn as the render thread draws it. */
	private Bitmap frame(){
		// A fresh bitmap of the screen size per call, so nothing carries over from an earlier
		// frame.
		Bitmap bitmap = Bitmap.createBitmap(tone.baseBitmap.getWidth(), tone.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		view.onDraw(new Canvas(bitmap));
		return bitmap;
	}
	
	/** Whether a pixel close to the colour shows in the rectangle. */
	private static boolean shows(Bitmap bitmap, int color, int left, int top, int right, int bottom){
		for(int y = top; y < bottom; y++){
			for(int x = left; x < right; x++){
				int p = bitmap.getPixel(x, y);
				// Sums the channel differences: (240,250,10) against yellow (255,255,0) is 15 + 5
				// + 10 = 30, under 60, so it counts.
				if(Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
						+ Math.abs(Color.blue(p) - Color.blue(color)) < 60){
					return true;
				}
			}
		}
		return false;
	}
	
	@Test
	public void startedAppRunsItsScriptToEachWaitAndByTouchesToTheEnd() throws Exception {
		ASadTone started = Launch.start();
		Launch.awaitStop(started);
		Bitmap screen = Launch.screen(started);
		assertEquals(BG, screen.getPixel(300, 230));
		assertTrue(shows(screen, Color.WHITE, 16, 105, 200, 140));
		// keyWait is false straight after a tap because onTouchEvent clears it on the tapping
		// thread.
		while(!started.scriptPaused){
			Launch.tap(started);
			assertFalse(started.keyWait);
			Launch.awaitStop(started);
		}
		// END stops the script, and the frames go on.
		Thread.sleep(100);
		RenderThread first = started.renderThread;
		assertTrue(first.isAlive());
		// Destroying the surface stops the render thread; creating it again starts a new one.
		Launch.surface(started, false);
		assertFalse(first.isAlive());
		Launch.surface(started, true);
		assertNotSame(first, started.renderThread);
		assertTrue(started.renderThread.isAlive());
		Launch.surface(started, false);
	}
	
	@Test
	public void jumpStartsTheNamedSceneOnTheNextFrame() throws Exception {
		ASadTone started = Launch.start();
		Launch.awaitStop(started);
		// The render thread changes script state only while it holds the holder, so the jump and
		// the end of the wait land between frames.
		synchronized (started.surfaceHolder) {
			started.analyzeLine("JUMP,0,0,2");
			started.keyWait = false;
		}
		Launch.awaitStop(started);
		Bitmap screen = Launch.screen(started);
		assertEquals(EXTRA, screen.getPixel(10, 400));
		assertEquals(BG, screen.getPixel(270, 170)); // the first scene's badge is gone
		Launch.surface(started, false);
	}
	
	@Test
	public void lateFrameWaitsNothingAndRestartsTheTicks() throws Exception {
		FrameLimiter limiter = new FrameLimiter();
		// The first tick was due about 33 ms after construction, so it is late after 100 ms: the
		// call returns false at once, and the next call sleeps through one whole frame.
		Thread.sleep(100);
		long start = System.currentTimeMillis();
		assertFalse(limiter.waitNextFrame());
		long late = System.currentTimeMillis();
		assertTrue(limiter.waitNextFrame());
		assertTrue(late - start < 25);
		assertTrue(System.currentTimeMillis() - late >= 25);
	}
	
	@Test
	public void typingSoundPlaysOnlyWhenNotMutedAndSwitchedOn(){
		AudioManager audio = (AudioManager) tone.getSystemService(Context.AUDIO_SERVICE);
		ShadowSoundPool pool = shadowOf(ASadTone.typeSound.soundPool);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		run("PRINT,0,0,0,A long line to type");
		frame();
		frame();
		assertFalse(pool.wasResourcePlayed(R.raw.type));
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		frame();
		frame();
		assertTrue(pool.wasResourcePlayed(R.raw.type));
		pool.clearPlayed();
		run("SHOW,0,0,SOUND,0");
		frame();
		frame();
		assertFalse(pool.wasResourcePlayed(R.raw.type));
	}
	
	@Test
	public void backgroundIsRebuiltOnRowsWithZeroHsAndTolOrWhenR22Forces(){
		tone.loadScriptData();
		int row = 0;
		// Finds the first row with a non-zero hs or tol. row - 1 then reads as 0 and 0 even when
		// row is 0, because valueAt gives 0 for -1.
		while(row < tone.scriptByteRanges.length && tone.hsValueAt(row) == 0 && tone.tolValueAt(row) == 0){
			row++;
		}
		run("IMAGE,0,0,0,bg.png,0,0,0,0");
		tone.cachedBackground = Bitmap.createBitmap(tone.baseBitmap.getWidth(), tone.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		tone.cachedBackground.eraseColor(Color.RED);
		tone.scriptAnalysisRow = row;
		// A red cached background shows on a row with non-zero hs or tol, while the row before it
		// rebuilds to BG, and R22 = 1 forces a rebuild.
		assertEquals(Color.RED, frame().getPixel(10, 200));
		tone.scriptAnalysisRow = row - 1;
		assertEquals(BG, frame().getPixel(10, 200));
		tone.cachedBackground.eraseColor(Color.RED);
		tone.scriptAnalysisRow = row;
		run("SET,0,0,R22,1");
		assertEquals(BG, frame().getPixel(10, 200));
	}
	
	@Test
	public void textLayersShowWhileEditFieldsAreHiddenAndOverlaysWhileShown(){
		// A key wait before any image has no background to reuse, and its text still shows.
		run("TEXT,0,0,2,255,255,0,20,40,IIIIIIII", "WAIT,0,0");
		assertTrue(shows(frame(), Color.YELLOW, 20, 25, 120, 45));
		run("IMAGE,0,0,0,bg.png,0,0,0,0", "TEXT,0,0,3,255,0,255,20,100,IIIIIIII");
		Bitmap hidden = frame();
		assertTrue(shows(hidden, Color.YELLOW, 20, 25, 120, 45));
		assertFalse(shows(hidden, Color.MAGENTA, 20, 85, 120, 105));
		// After this image, the yellow text in list 2 is gone and the magenta text in list 3
		// appears.
		run("IMAGE,0,0,0,field.png,0,240,6,99");
		Bitmap shown = frame();
		assertFalse(shows(shown, Color.YELLOW, 20, 25, 120, 45));
		assertTrue(shows(shown, Color.MAGENTA, 20, 85, 120, 105));
		// The type-99 image baked the layers into the background that the key wait reuses.
		run("WAIT,0,0");
		assertTrue(shows(frame(), Color.YELLOW, 20, 25, 120, 45));
	}
	
	@Test
	public void showHidesAndShowsALayerAndTheBackgroundSet(){
		// The layer image carries mode 101, so SHOW 101 hides it; the badge is in set 2, which
		// SHOW BACK hides.
		run("IMAGE,0,0,1,layer.png,0,0,101,0", "IMAGE,0,0,2,badge.png,100,0,0,0");
		Bitmap before = frame();
		assertEquals(LAYER, before.getPixel(10, 10));
		assertEquals(BADGE, before.getPixel(110, 10));
		run("SHOW,0,0,101,0", "SHOW,0,0,BACK,0");
		Bitmap hidden = frame();
		assertEquals(Color.BLACK, hidden.getPixel(10, 10));
		assertEquals(Color.BLACK, hidden.getPixel(110, 10));
		run("SHOW,0,0,101,1", "SHOW,0,0,BACK,1");
		assertEquals(BADGE, frame().getPixel(110, 10));
	}
	
	@Test
	public void extraLayerLiesUnderAllAndFreezeSkipsOneBackground(){
		// FREEZE makes the first frame skip the background, so only EXTRA shows; on the next frame
		// BG covers it above but EXTRA still shows lower down.
		run("EXTRA,0,0,extra.png", "IMAGE,0,0,0,bg.png,0,0,0,0", "FREEZE,0,0");
		assertEquals(EXTRA, frame().getPixel(10, 10));
		Bitmap next = frame();
		assertEquals(BG, next.getPixel(10, 10));
		assertEquals(EXTRA, next.getPixel(10, 300));
		Bitmap extra = tone.lastFrame;
		run("EXTRA,0,0");
		assertEquals(Color.BLACK, frame().getPixel(10, 300));
		// Destroying the surface recycles the EXTRA bitmap.
		Launch.surface(tone, false);
		assertTrue(extra.isRecycled());
	}
	
	@Test
	public void editFieldsFollowTheEditModesAndInputFillsThem(){
		run("EDIT,0,0,0,edit0,1", "INPUT,0,0,0,Typed", "IMAGE,0,0,0,field.png,0,240,6,0");
		frame();
		// Runs the work posted to the main looper, which includes the INPUT text.
		shadowOf(Looper.getMainLooper()).idle();
		EditText edit0 = (EditText) tone.findViewById(R.id.edit0);
		assertEquals(View.VISIBLE, edit0.getVisibility());
		assertEquals("Typed", edit0.getText().toString());
		// A new scene without the field image hides the edit field again.
		run("SCENE,0,0", "IMAGE,0,0,0,bg.png,0,0,0,0");
		frame();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, edit0.getVisibility());
	}
	
	@Test
	public void autoDelayCountsItsWaitCounterDownAndEndsTheKeyWait(){
		// Starting from 11 in I5, two calls leave 9, under the 10 that shades the cell; eight more
		// leave 1, and the eleventh call reaches 0 and ends the wait.
		run("IMAGE,0,0,0,field.png,0,240,6,0", "CLICK,0,0,5,0,240", "SET,0,0,R23,1", "SET,0,0,R4,5", "SET,0,0,I5,11");
		frame();
		run("WAIT,0,0");
		// A wait counter of 10 or more shades its clickable area.
		assertNotEquals(FIELD, frame().getPixel(20, 260));
		tone.prepareFrame();
		tone.prepareFrame();
		assertEquals(FIELD, frame().getPixel(20, 260));
		for(int i = 0; i < 8; i++){
			tone.prepareFrame();
		}
		assertTrue(tone.keyWait);
		tone.prepareFrame();
		assertFalse(tone.keyWait);
	}
	
	@Test
	public void rectanglesAndTheGridCellAreDrawnWhereTheirFieldsSay(){
		// The RECT fields place a blue box that ends before x 55 and y 125; R3 moves the red grid
		// cell, from (100,0) at 3 to (300,40) at 16.
		run("RECT,0,0,10,100,50,20,255,0,0,255", "SET,0,0,R3,3");
		Bitmap drawn = frame();
		assertEquals(Color.BLUE, drawn.getPixel(45, 115));
		assertEquals(Color.BLACK, drawn.getPixel(55, 115));
		assertEquals(Color.BLACK, drawn.getPixel(45, 125));
		assertEquals(Color.RED, drawn.getPixel(100, 0));
		run("SET,0,0,R3,16");
		assertEquals(Color.RED, frame().getPixel(300, 40));
	}
}
