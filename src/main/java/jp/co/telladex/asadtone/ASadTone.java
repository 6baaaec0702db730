/*
 * Loads a comma-separated script from the app's assets and runs it one line at a time. It keeps
 * all the scene state that drawing reads: three ordered image sets, five text lists, rectangles,
 * clickable cells, registers and flags. loadScriptData must run before hsValueAt, tolValueAt or
 * any JUMP, because it cuts the bytes into per-line ranges, reads each line's hs and tol and
 * records the SCENE rows that JUMP indexes. analyzeLine picks a branch by the first field; most
 * branches only fill collections or set flags, while JUMP and END also set exitLoop. A touch or a
 * finished auto delay ends a key wait by clearing keyWait.
 */
package jp.co.telladex.asadtone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start: a full-screen ToneSurfaceView whose render thread steps assets/script.txt. The
 * script state lives here; the render thread changes it while it holds the surface holder.
 */
public final class ASadTone extends Activity {
	/**
	 * Static, so it is shared by every instance; it becomes true on the first focus change and
	 * nothing here resets it.
	 */
	static boolean statusBarMeasured = false;
	/**
	 * Replaced on each onCreate; the tests reach the sound pool through this field.
	 */
	static TypeSound typeSound;
	
	RenderThread renderThread;
	SurfaceHolder surfaceHolder;
	/**
	 * A handler on the main looper, so other threads can post work to the UI thread with it.
	 */
	Handler uiHandler;
	/**
	 * Set by INPUT; only the latest INPUT is kept until clearPendingUiTask drops it.
	 */
	Runnable pendingUiTask;
	
	// Screen figures, set in onCreate
	float scaleX, scaleY, screenWidth, cellWidth, cellHeight, marginDivisor, textSize, lineWidth;
	/**
	 * Square cells of one eighth of the screen width in pixels, rounded.
	 */
	int clickableWidth, clickableHeight, statusBarHeight;
	/**
	 * lastFrame holds the bitmap an EXTRA line loaded, and drawExtraLayer draws it.
	 */
	Bitmap baseBitmap, cachedBackground, lastFrame;
	
	// Frame and script state
	volatile boolean keyWait = false;
	boolean renderingEnabled, exitLoop, drawImageFlag, redrawPending, analyzePending, scriptPaused, scriptRunning;
	boolean backgroundFrozen, extraLayerEnabled, editTextVisible, layer101Hidden, layer102Hidden, layer103Hidden;
	boolean backgroundSetVisible = true, typeSoundEnabled = true;
	int sceneState = 1, scriptAnalysisRow, drawnImageCount, typewriterPosition, textOffsetY;
	/**
	 * sceneRows[k] is the row of the k-th SCENE line, counted from 0; JUMP indexes it.
	 */
	int[] sceneRows, sortedSceneRows;
	/**
	 * Each entry is {offset, length} of one line in scriptBytes, with its line break and any
	 * carriage return left out.
	 */
	int[][] scriptByteRanges;
	String resourcePath = "img/";
	private byte[] scriptBytes;
	/**
	 * Fields 1 and 2 of each row, or 0 for a row with fewer than three fields.
	 */
	private int[] hsValues, tolValues;
	/**
	 * -1 for both means no auto delay has been started.
	 */
	private int autoDelayIndex = -1, autoDelayFrames = -1;
	
	/**
	 * Register names such as "R22" or "I5" mapped to string values; SET writes them and a new
	 * scene keeps them.
	 */
	final Map<String,String> registers = new HashMap<String,String>();
	/**
	 * DisplayItem orders by creation, so each set iterates oldest first and never drops a new item
	 * as a duplicate.
	 */
	final TreeSet<DisplayItem> insertionSetDisplay = new TreeSet<DisplayItem>();
	final TreeSet<DisplayItem> insertionSetDisplayLayer = new TreeSet<DisplayItem>();
	final TreeSet<DisplayItem> insertionSetDisplayBackground = new TreeSet<DisplayItem>();
	/**
	 * The five TEXT targets; TEXT field 3 picks them in this order, 0 to 4.
	 */
	final List<TextItem> textLayerBehindFrame = new ArrayList<TextItem>();
	final List<TextItem> textLayerFrontFrame = new ArrayList<TextItem>();
	final List<TextItem> textLayerWithFrame = new ArrayList<TextItem>();
	final List<TextItem> textOverlayTrue = new ArrayList<TextItem>();
	final List<TextItem> textOverlayFalse = new ArrayList<TextItem>();
	final List<String> rectangleSpecs = new ArrayList<String>();
	/**
	 * CLICK numbers in the order they came; a repeated number replaces its map entry but is added
	 * to this list again.
	 */
	final List<Integer> waitVariables = new ArrayList<Integer>();
	final Map<Integer,ClickableArea> clickables = new HashMap<Integer,ClickableArea>();
	final EditTextMap editTextMap = new EditTextMap();
	/**
	 * A null text stands for a typewriter with nothing to type.
	 */
	TextItem typewriter = new TextItem(null, 0, 0, 255, 255, 255);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		uiHandler = new Handler(Looper.getMainLooper());
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Example at density 2 on a 720-pixel-wide screen: screenWidth 360, cells of 90 by 90
		// pixels, textSize 32, lineWidth 4.
		float d = metrics.density;
		scaleX = d;
		scaleY = d;
		screenWidth = metrics.widthPixels / d;
		cellWidth = metrics.widthPixels / 8f;
		cellHeight = cellWidth;
		clickableWidth = Math.round(cellWidth);
		clickableHeight = clickableWidth;
		marginDivisor = 100;
		textSize = 16 * d;
		lineWidth = 2 * d;
		baseBitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		
		// Must be set before AudioState.isMuted is called.
		AudioState.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		typeSound = new TypeSound(this, R.raw.type);
		((FrameLayout) findViewById(R.id.root)).addView(new ToneSurfaceView(this, this), 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		renderingEnabled = true;
	}
	
	@Override
	protected void onPause() {
		// Cleared before super.onPause so the flag is already off while the activity pauses.
		renderingEnabled = false;
		super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Rect frame = new Rect();
		// The top of the visible frame is the status bar height in pixels; it is read here because
		// only a laid-out window reports it.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusBarHeight = frame.top;
		statusBarMeasured = true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any finger-down ends a key wait at once and is consumed; other actions go to the default
		// handling.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			keyWait = false;
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/** One debug line naming the method that called it. */
	static void logCaller() {
		Log.d("ASadTone", Thread.currentThread().getStackTrace()[2].getMethodName());
	}
	
	static void afterFrameDrawn() {
		logCaller();
	}
	
	static void onImageDrawn() {
		logCaller();
	}
	
	/**
	 * A literal comma split; String.split drops trailing empty fields, so "EXTRA,0,0," gives three
	 * fields.
	 */
	static String[] splitFields(String line) {
		return line.split(",");
	}
	
	final void clearPendingUiTask() {
		pendingUiTask = null;
	}
	
	final void clearLastFrame() {
		lastFrame = null;
	}
	
	/**
	 * Drawn at the origin, unscaled; with no bitmap loaded nothing is drawn.
	 */
	final void drawExtraLayer(Canvas canvas) {
		if(lastFrame != null){
			canvas.drawBitmap(lastFrame, 0, 0, null);
		}
	}
	
	/** Keeps the register index and frame count of an auto delay; frames <= 0 is none. */
	final void startAutoDelay(int index, int frames) {
		autoDelayIndex = index;
		autoDelayFrames = frames;
	}
	
	/** Counts the auto delay down once a frame during a key wait, and ends the wait at 0. */
	final void prepareFrame() {
		// Counts only while a key wait is on. Example from 11 frames: each call writes the count
		// into register "I" + index, so after ten calls I5 holds 1, and the eleventh call writes 0
		// and ends the wait.
		if(keyWait && autoDelayFrames > 0){
			autoDelayFrames--;
			registers.put("I" + autoDelayIndex, String.valueOf(autoDelayFrames));
			if(autoDelayFrames == 0){
				keyWait = false;
			}
		}
	}
	
	/**
	 * Reads the whole asset in 8 KB chunks; any IOException becomes an IllegalStateException that
	 * carries the path.
	 */
	private byte[] readAsset(String path) {
		try {
			InputStream in = getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for(int n; (n = in.read(buffer)) != -1;){
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(path, e);
		}
	}
	
	private Bitmap loadBitmap(String file) {
		// Paths are taken under resourcePath.
		byte[] png = readAsset(resourcePath + file);
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}
	
	/** Reads assets/script.txt: the byte range, hs and tol of each line, and the SCENE rows. */
	final void loadScriptData() {
		scriptBytes = readAsset("script.txt");
		List<int[]> ranges = new ArrayList<int[]>();
		// The loop runs one step past the end, so a last line without a newline is kept. "A\r\nB"
		// gives {0,1} and {3,1}; a trailing "\n" adds no empty range, but an empty line in the
		// middle keeps a {start,0} range.
		for(int start = 0, i = 0; i <= scriptBytes.length; i++){
			if(i == scriptBytes.length || scriptBytes[i] == '\n'){
				int end = (i > start && scriptBytes[i - 1] == '\r') ? i - 1 : i;
				if(end > start || i < scriptBytes.length){
					ranges.add(new int[]{start, end - start});
				}
				start = i + 1;
			}
		}
		scriptByteRanges = ranges.toArray(new int[ranges.size()][]);
		hsValues = new int[ranges.size()];
		tolValues = new int[ranges.size()];
		List<Integer> scenes = new ArrayList<Integer>();
		for(int row = 0; row < ranges.size(); row++){
			String[] fields = splitFields(readScriptBytes(ranges.get(row)[0], ranges.get(row)[1]));
			// hs and tol are parsed only when present; a non-numeric value throws
			// NumberFormatException.
			if(fields.length > 2){
				hsValues[row] = Integer.parseInt(fields[1]);
				tolValues[row] = Integer.parseInt(fields[2]);
			}
			// fields[0] always exists, because splitting an empty line gives one empty field.
			if("SCENE".equals(fields[0])){
				scenes.add(row);
			}
		}
		sceneRows = new int[scenes.size()];
		for(int i = 0; i < sceneRows.length; i++){
			sceneRows[i] = scenes.get(i);
		}
	}
	
	final String readScriptBytes(int offset, int length) {
		return new String(scriptBytes, offset, length, StandardCharsets.UTF_8);
	}
	
	final int hsValueAt(int row) {
		return valueAt(hsValues, row);
	}
	
	final int tolValueAt(int row) {
		return valueAt(tolValues, row);
	}
	
	/** A row's value, 0 while no such row is loaded. */
	private static int valueAt(int[] values, int row) {
		// Also covers a row of -1 and calls made before loadScriptData.
		return values != null && row >= 0 && row < values.length ? values[row] : 0;
	}
	
	/** A new scene starts with nothing placed or written. */
	final void analyzeScene(int row) {
		logCaller();
		insertionSetDisplay.clear();
		insertionSetDisplayLayer.clear();
		insertionSetDisplayBackground.clear();
		textLayerBehindFrame.clear();
		textLayerFrontFrame.clear();
		textLayerWithFrame.clear();
		textOverlayTrue.clear();
		textOverlayFalse.clear();
		rectangleSpecs.clear();
		clickables.clear();
		waitVariables.clear();
		typewriter = new TextItem(null, 0, 0, 255, 255, 255);
	}
	
	/** Runs one script line: COMMAND,hs,tol,args... */
	final void analyzeLine(String line) {
		// Layout: f[0] command, f[1] hs, f[2] tol, arguments from f[3]; a line with too few fields
		// throws ArrayIndexOutOfBoundsException.
		String[] f = splitFields(line);
		String command = f[0];
		if("SCENE".equals(command)){
			analyzeScene(scriptAnalysisRow);
		}else if("IMAGE".equals(command)){
			// Set 0 and set 1 pick their own sets, and any other number goes to the background
			// set. "IMAGE,0,0,0,bg.png,0,0,0,0" puts bg.png at x 0, y 0 with mode 0 and type 0
			// into set 0.
			int set = Integer.parseInt(f[3]);
			DisplayItem item = new DisplayItem(f[4], loadBitmap(f[4]),
					Float.parseFloat(f[5]), Float.parseFloat(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]));
			(set == 0 ? insertionSetDisplay : set == 1 ? insertionSetDisplayLayer : insertionSetDisplayBackground).add(item);
			drawImageFlag = true;
			redrawPending = true;
		}else if("TEXT".equals(command)){
			// Index 0 to 4 picks a list, and anything else throws.
			// "TEXT,0,0,2,255,255,0,20,40,IIIIIIII" adds yellow text at 20,40 to
			// textLayerWithFrame; the text cannot hold a comma.
			List<TextItem> layer = Arrays.asList(textLayerBehindFrame, textLayerFrontFrame, textLayerWithFrame,
					textOverlayTrue, textOverlayFalse).get(Integer.parseInt(f[3]));
			layer.add(new TextItem(f[9], Integer.parseInt(f[7]), Integer.parseInt(f[8]),
					Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6])));
		}else if("PRINT".equals(command)){
			// Starts a new typewriter at position 0; a written backslash-n becomes a real line
			// break.
			textOffsetY = Integer.parseInt(f[3]);
			typewriterPosition = 0;
			typewriter = new TextItem(f[4].replace("\\n", "\n"), 0, 0, 255, 255, 255);
		}else if("WAIT".equals(command)){
			keyWait = true;
		}else if("SET".equals(command)){
			registers.put(f[3], f[4]);
		}else if("SHOW".equals(command)){
			// Only "1" shows; any other value hides, and an unknown target is ignored.
			boolean shown = "1".equals(f[4]);
			if("101".equals(f[3])){
				layer101Hidden = !shown;
			}else if("102".equals(f[3])){
				layer102Hidden = !shown;
			}else if("103".equals(f[3])){
				layer103Hidden = !shown;
			}else if("BACK".equals(f[3])){
				backgroundSetVisible = shown;
			}else if("SOUND".equals(f[3])){
				typeSoundEnabled = shown;
			}
		}else if("EXTRA".equals(command)){
			// Without a file field the layer is switched off and lastFrame is left as it was.
			extraLayerEnabled = f.length > 3;
			if(extraLayerEnabled){
				lastFrame = loadBitmap(f[3]);
			}
		}else if("FREEZE".equals(command)){
			backgroundFrozen = true;
		}else if("EDIT".equals(command)){
			// getIdentifier returns 0 when no id has that name.
			editTextMap.put(Integer.parseInt(f[3]), getResources().getIdentifier(f[4], "id", getPackageName()),
					Integer.parseInt(f[5]));
		}else if("INPUT".equals(command)){
			// Captured as finals because the task runs later on another thread; the key needs an
			// earlier EDIT entry, or the lookup finds no entry.
			final int key = Integer.parseInt(f[3]);
			final String text = f[4];
			pendingUiTask = new Runnable() {
				@Override
				public void run() {
					EditText field = findViewById(editTextMap.getViewId(key));
					if(field != null){
						field.setText(text);
					}
				}
			};
		}else if("CLICK".equals(command)){
			int n = Integer.parseInt(f[3]);
			clickables.put(n, new ClickableArea(Integer.parseInt(f[4]), Integer.parseInt(f[5])));
			waitVariables.add(n);
		}else if("RECT".equals(command)){
			// Keeps f[3] to f[10] joined as one string, so a RECT needs eight argument fields.
			rectangleSpecs.add(String.join(",", Arrays.copyOfRange(f, 3, 11)));
		}else if("JUMP".equals(command)){
			// f[3] is a scene number, not a row: "JUMP,0,0,2" goes to the row of the third SCENE
			// line.
			scriptAnalysisRow = sceneRows[Integer.parseInt(f[3])];
			analyzePending = true;
			exitLoop = true;
		}else if("END".equals(command)){
			scriptPaused = true;
			exitLoop = true;
		}
	}
}
