/*
 * Draws each frame of the script player onto the canvas the render thread locks, and ties that
 * thread to the surface lifecycle: the constructor registers this view as holder callback and
 * creates the thread, surfaceCreated starts it, replacing a terminated one, and surfaceDestroyed
 * stops and joins it. onDraw paints black, then either rebuilds a composite background from the
 * display set or reuses the cached one, then draws text, layer bitmaps, the background set, wait
 * shading, the R3 grid outline, rectangle specs and typewriter text. It reads state shared through
 * tone, iterating copies of its collections, and posts EditText visibility changes to the UI
 * handler.
 */
package jp.co.telladex.asadtone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

final class ToneSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Counts frames while typewriter text exists; the position advances when it is even, and it
	 * returns to 0 on any frame with no text.
	 */
	private int frameCount = 0;
	
	final ASadTone tone;
		
	/**
	 * The RenderThread created here is only started later, in surfaceCreated.
	 */
	public ToneSurfaceView(ASadTone context, Context mContext){
		super(mContext);
		
		tone = context;
		ASadTone.logCaller();

		//init holder
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		//add callback
		getHolder().addCallback(this);
	
		//init animation thread
		tone.renderThread = new RenderThread(tone, getHolder(),this);
	}

	/**
	 * Draws the textOverlayTrue items, then textOverlayFalse, each in its own RGB at full alpha
	 * with tone.textSize; onDraw uses this instead of drawAllTextLayers while edit texts are
	 * visible, and the same canvas is returned.
	 */
	private Canvas drawTextOverlays(Canvas canvas) {
		// Loops run over copies rather than over tone's lists themselves.
		ArrayList<TextItem> textoverlayTrue_t = new ArrayList<TextItem>(tone.textOverlayTrue);
		ArrayList<TextItem> textoverlayFalse_t = new ArrayList<TextItem>(tone.textOverlayFalse);
		int textR, textG, textB, textX, textY;
		String text;
		
		for (TextItem t : textoverlayTrue_t) {
			textR = t.getRed();
			textG = t.getGreen();
			textB = t.getBlue();
			text = t.getText();
			textX = t.getX();
			textY = t.getY();
			
			Paint paint = new Paint();
			paint.setARGB(255, textR, textG, textB);
			paint.setTextSize(tone.textSize);
			paint.setTypeface(Typeface.DEFAULT); // Font family
			paint.setAntiAlias(true);

			canvas.drawText(text, textX, textY, paint);
		}
		
		for (TextItem t : textoverlayFalse_t) {
			textR = t.getRed();
			textG = t.getGreen();
			textB = t.getBlue();
			text = t.getText();
			textX = t.getX();
			textY = t.getY();
			
			Paint paint = new Paint();
			paint.setARGB(255, textR, textG, textB);
			paint.setTextSize(tone.textSize);
			paint.setTypeface(Typeface.DEFAULT); // Font family
			paint.setAntiAlias(true);

			canvas.drawText(text, textX, textY, paint);
		}
		return canvas;
	}
	
	private void drawTypewriterText(Canvas canvas){
		/*
		 * Draws the typewriter text, revealing one more character every second frame
		 */
		try{
			String output =  tone.typewriter.getText();
			
			if(output != null)
			{				
				// Position grows before frameCount does, so it advances on frames whose count is
				// 0, 2, 4 and so on, one character per two frames.
				if(frameCount % 2 == 0){
					tone.typewriterPosition++;
				}
				
				frameCount++;
				
				int totalLength = output.length();
				// Clamps the position to the text length, e.g. length 5 with position 7 becomes 5,
				// so the substring below stays in range.
				tone.typewriterPosition = totalLength < tone.typewriterPosition?totalLength:tone.typewriterPosition;
				
				// Read after the clamp: true only while characters are still hidden.
				boolean processing = tone.typewriterPosition < totalLength;
				
				int textX,textY;
				
				output = tone.typewriterPosition < totalLength ? output.substring(0, tone.typewriterPosition) : output;
				
				// Left margin is five margin units scaled horizontally; textWidth below subtracts
				// the same margin on both sides.
				textX = (int) (tone.screenWidth/tone.marginDivisor * 5 * tone.scaleX);
				// Baseline sits below the status bar by 120 plus textOffsetY, both scaled
				// vertically and rounded.
				textY = Math.round((tone.statusBarHeight + Math.round(120.0F*tone.scaleY) + Math.round(tone.textOffsetY * tone.scaleY)));
				
				
				Paint paint = new Paint();
				paint.setARGB(255, 255, 255, 255);
				paint.setTextSize(tone.textSize);
				paint.setTypeface(Typeface.DEFAULT); // Font family
				paint.setAntiAlias(true);
				
				int textWidth = canvas.getWidth() - textX*2;
				// Starts at MAX_VALUE only to enter the loop; the loop ends once breakText finds
				// no characters left to fit.
				int textLength = Integer.MAX_VALUE;
				int lineHeight = 0;
				// Each pass draws either the part before the next newline, whole and without width
				// wrapping, or as many characters as fit textWidth, then moves down by textSize.
				// E.g. for ab, newline, cd it draws ab, sets startpos to 3, draws cd via
				// breakText, and stops when the empty remainder measures 0.
				for (int startpos=0; textLength!=0;) {
					String displayText = output.substring(startpos);
					int lineBreak = displayText.indexOf("\n");
					if(lineBreak!=-1){
						displayText = displayText.substring(0, lineBreak);
						canvas.drawText(displayText, textX, textY+lineHeight, paint);
						lineHeight += tone.textSize;
						startpos += lineBreak + 1;
						continue;
					}
					
					textLength = paint.breakText(displayText, true, textWidth, null);
					
					if(textLength == 0){
						break;
					}

					canvas.drawText(output.substring(startpos, startpos+textLength), textX, textY+lineHeight, paint); 
					lineHeight += tone.textSize;
					startpos += textLength;
				}
				
				// Sound plays on frames that advanced the position (frameCount just became odd)
				// while text remains hidden, so the last character appears silently; e.g.
				// revealing 3 characters from 0 plays at positions 1 and 2 only.
				if(totalLength != tone.typewriterPosition && frameCount % 2 != 0 && processing){
						// Play typewriter sound
						if(tone.typeSoundEnabled){
							if(AudioState.isMuted())return;
							if(ASadTone.typeSound != null){
								ASadTone.typeSound.play();
							}
							
						}
				}
				
			}
			else
			{
				// Resetting makes the next text start on an even count, so its first frame already
				// advances.
				frameCount = 0;
				return;
			}
		}catch(Exception e){
			ASadTone.logCaller();
		}
					
	}
	
	/**
	 * Draws textLayerBehindFrame, then textLayerFrontFrame, then textLayerWithFrame, so later
	 * lists paint over earlier ones; onDraw calls it on the frame when edit texts are hidden and
	 * on the cached background under each type 99 item.
	 */
	private Canvas drawAllTextLayers(Canvas canvas){
		ArrayList<TextItem> textLayerBehindFrame_t = new ArrayList<TextItem>(tone.textLayerBehindFrame);
		ArrayList<TextItem> textLayerFrontFrame_t = new ArrayList<TextItem>(tone.textLayerFrontFrame);
		ArrayList<TextItem> textLayerWithFrame_t = new ArrayList<TextItem>(tone.textLayerWithFrame);
		
		int textR, textG, textB, textX, textY;
		String text;
		
		
		for (TextItem t : textLayerBehindFrame_t) {
			textR = t.getRed();
			textG = t.getGreen();
			textB = t.getBlue();
			text = t.getText();
			textX = t.getX();
			textY = t.getY();
			
			Paint paint = new Paint();
			paint.setARGB(255, textR, textG, textB);
			paint.setTextSize(tone.textSize);
			paint.setTypeface(Typeface.DEFAULT); // Font family
			paint.setAntiAlias(true);
					
			canvas.drawText(text, textX, textY, paint);
		}
		
		for (TextItem t : textLayerFrontFrame_t) {
			textR = t.getRed();
			textG = t.getGreen();
			textB = t.getBlue();
			text = t.getText();
			textX = t.getX();
			textY = t.getY();
			
			Paint paint = new Paint();
			paint.setARGB(255, textR, textG, textB);
			paint.setTextSize(tone.textSize);
			paint.setTypeface(Typeface.DEFAULT); // Font family
			paint.setAntiAlias(true);
			
			canvas.drawText(text, textX, textY, paint);
		}
		
		for (TextItem t : textLayerWithFrame_t) {
			textR = t.getRed();
			textG = t.getGreen();
			textB = t.getBlue();
			text = t.getText();
			textX = t.getX();
			textY = t.getY();
			
			Paint paint = new Paint();
			paint.setARGB(255, textR, textG, textB);
			paint.setTextSize(tone.textSize);
			paint.setTypeface(Typeface.DEFAULT); // Font family
			paint.setAntiAlias(true);
			
			canvas.drawText(text, textX, textY, paint);
		}
		
		return canvas;
	}
	
	@Override
	public final void onDraw(Canvas canvas){

		// Every frame starts black, so the background must be redrawn from the display set or the
		// cache to stay visible.
		canvas.drawColor(Color.BLACK);

		if(tone.extraLayerEnabled){
			tone.drawExtraLayer(canvas);

		}


		// Until statusBarMeasured turns true, every frame calls onWindowFocusChanged(true) on tone
		// from this drawing thread.
		if (!ASadTone.statusBarMeasured){
			String statusLog_t = "statusBarHeight:"+tone.statusBarHeight;
			ASadTone.logCaller();
			tone.onWindowFocusChanged(true);
		}

		
		Canvas canvasT = canvas;
		
		try {
			
			// TreeSet copies iterate each set in sorted order and leave tone's sets untouched
			// while drawing.
			TreeSet<DisplayItem> insertionSetDisplay_t = new TreeSet<DisplayItem>(tone.insertionSetDisplay);
			TreeSet<DisplayItem> insertionSetDisplayLayer_t = new TreeSet<DisplayItem>(tone.insertionSetDisplayLayer);
			TreeSet<DisplayItem> insertionSetDisplayBackground_t = new TreeSet<DisplayItem>(tone.insertionSetDisplayBackground);
			int hs = tone.hsValueAt(tone.scriptAnalysisRow);
			int tol = tone.tolValueAt(tone.scriptAnalysisRow);
			boolean gp = (tone.keyWait && tone.redrawPending);
			// Rebuild when waiting for a key with redrawPending set, or when hs and tol are both 0
			// and no key wait is active; e.g. keyWait false, hs 0, tol 2 gives no rebuild unless
			// R22 is 1.
			boolean redraw =  gp || ((hs == 0) && (tol == 0) && (!tone.keyWait));		
			// A missing R22 counts as 0; a non-numeric value throws, and the catch below skips all
			// bitmap drawing for this frame.
			String r22V_t = tone.registers.get("R22") != null ? tone.registers.get("R22") : "0";
			int r22V = Integer.parseInt(r22V_t); 
			redraw = (r22V == 1 && !tone.keyWait)? true:redraw;
			
			// A frozen background suppresses one frame of background work, drawing neither a
			// rebuilt nor the cached bitmap, and clearing the flag lets the next frame decide
			// again.
			boolean bgFreeze = tone.backgroundFrozen;
			
			if(bgFreeze){
				tone.backgroundFrozen = false;
				
			}
			else if(redraw){
				
				Iterator<DisplayItem> it = insertionSetDisplay_t.iterator();
				
				String key;
				Bitmap bgCustom,bg_t = null;
				float xSkip, ySkip;
				Canvas canvasFinal_t;
							
				// Counts items with modes 6 to 9; any such item shows the edit texts below, none
				// hides them.
				int scrollCount = 0;
				
				while (it.hasNext()) {
					DisplayItem d = it.next();
					if(d.getMode() == 6 || d.getMode() == 7 || d.getMode() == 8 || d.getMode() == 9){
						scrollCount++;
					}
					key = d.getFileName();
					bgCustom = d.getBitmap();
					xSkip = d.getX();
					ySkip = d.getY();

					// Checked once per display item, so a pending task is posted only when the set
					// has at least one item, and is then cleared through clearPendingUiTask.
					if (tone.pendingUiTask != null) { // A task waits to run on the UI thread
						synchronized (tone.pendingUiTask) {
							tone.uiHandler.post(tone.pendingUiTask); // Executed by UI
							tone.clearPendingUiTask();
						}
					}
					String drawLog_t = "PB "+d.getMode()+","+d.getType()+", file_name: "+key;
					ASadTone.logCaller();

					// The item goes straight onto the frame at its own offset.
					canvasT.drawBitmap(bgCustom, // Front
							xSkip, ySkip, null);
					Bitmap previous_t = bg_t;
					// Builds the cache cumulatively: each item gets a fresh bitmap, scaled screen
					// width by baseBitmap height, holding the previous bitmap plus this item, so
					// after three items the last bitmap holds all three.
					bg_t = Bitmap.createBitmap(Math.round(tone.screenWidth*tone.scaleX), tone.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					canvasFinal_t = new Canvas(bg_t); // Back
					bgCustom = d.getBitmap();
					xSkip = d.getX();
					ySkip = d.getY();
					
					if(previous_t != null){
						canvasFinal_t.drawBitmap(previous_t, new Matrix(), null);
					}
					
					// Type 99 items get the text layers drawn into the cache beneath their bitmap.
					if(d.getType() == 99){
						canvasFinal_t = drawAllTextLayers(canvasFinal_t);
					}

					canvasFinal_t.drawBitmap(bgCustom, xSkip, ySkip, null);
				}
				String endLog_t = "PB end count: "+insertionSetDisplay_t.size()+"---";
				ASadTone.logCaller();
				// Handle edittext show / hide
				if(scrollCount <= 0){
					// Hide edittext
					tone.editTextVisible = false;
					
					// Each key must parse as an int, else the catch below skips the rest of the
					// display drawing.
					for(Map.Entry<String,String> entry : tone.editTextMap.getEntries().entrySet()) {
					    String key_t = entry.getKey().toString();
					    int keyInt = Integer.parseInt(key_t);
					    int viewId = tone.editTextMap.getViewId(keyInt);
					    int visibilityMode = tone.editTextMap.getMode(keyInt);
					    // Posted rather than run here, since Android views may only be changed on
					    // the UI thread.
					    tone.uiHandler.post(new EditHideTask(this,viewId,visibilityMode)); // Executed by UI

					}

				}else{
					// Show edittext
					tone.editTextVisible = true;
					
					String r23V_t = tone.registers.get("R23") != null ? tone.registers.get("R23") : "0";
					int r23V = Integer.parseInt(r23V_t);
					
					String r4V_t = tone.registers.get("R4") != null ? tone.registers.get("R4") : "-1";
					String i4V_t = tone.registers.get("I"+r4V_t) != null ? tone.registers.get("I"+r4V_t) : "-1";
					if(r23V > 0){
						tone.startAutoDelay(Integer.parseInt(r4V_t), Integer.parseInt(i4V_t));
					}
					
					for(Map.Entry<String,String> entry : tone.editTextMap.getEntries().entrySet()) {
					    String key_t = entry.getKey().toString();
					    int keyInt = Integer.parseInt(key_t);
					    int viewId = tone.editTextMap.getViewId(keyInt);
					    int visibilityMode = tone.editTextMap.getMode(keyInt);
					    tone.uiHandler.post(new EditShowTask(this,viewId,visibilityMode)); // Executed by UI
					}

				}
						
				
						// If the set was empty, bg_t stays null, and the next non-redraw frame
						// draws no background.
						tone.cachedBackground = bg_t;

					// Cleared only after a rebuild, so a key wait keeps requesting one until it
					// happens.
					tone.redrawPending = false;
			}
			else if(tone.cachedBackground != null){
				canvasT.drawBitmap(tone.cachedBackground, // Front
					0, 0, null);
			}
			
			canvasT = canvas;
			
			// editTextVisible is set only in the rebuild branch, so other frames keep the last
			// choice between text layers and overlays.
			if(!tone.editTextVisible){
				
				canvasT = drawAllTextLayers(canvasT);
			}
			else
			{
				canvasT = drawTextOverlays(canvasT);
			}
			

			// Mode is the layer number here; layers 101 to 103 can each be hidden by their flag,
			// all others are always drawn.
			Iterator<DisplayItem> it = insertionSetDisplayLayer_t.iterator(); 
			String key;
			Bitmap bgCustom;
			float xSkip, ySkip; 
			int layer;
			
			while (it.hasNext()) {
				DisplayItem d = it.next();
				key = d.getFileName();
				bgCustom = d.getBitmap();
				xSkip = d.getX();
				ySkip = d.getY();
				layer = d.getMode();
				if(layer == 101 && tone.layer101Hidden){
					continue;
				}else if(layer == 102 && tone.layer102Hidden){
					continue;
				}else if(layer == 103 && tone.layer103Hidden){
					continue;
				}

				canvasT.drawBitmap(bgCustom, xSkip,// Front
						ySkip, null);

			}
			
			// Drawn after the layers, so the background set paints over them when enabled.
			if(tone.backgroundSetVisible){
				Iterator<DisplayItem> it2 = insertionSetDisplayBackground_t.iterator(); 
				
				while (it2.hasNext()) {
					DisplayItem d = it2.next();
					
					bgCustom = d.getBitmap();
					xSkip = d.getX();
					ySkip = d.getY();

					canvasT.drawBitmap(bgCustom, xSkip,// Front
							ySkip, null);
			}
			}
					
		}
		catch (Exception e3) {
			String errorLog_t = "ERROR: unable to draw graphic. "+e3.toString();
			ASadTone.logCaller();
		}
		
		// Shades each clickable whose wait register I<n> has reached 10, e.g. wait variable 5 with
		// I5 = 12 and a clickable at (40,60), width 100 and height 50 gives a half-transparent
		// black rect from (40,60) to (140,110).
		ArrayList<Integer> waitVarList = new ArrayList<Integer>(tone.waitVariables);
		
		HashMap<Integer,ClickableArea> ctMap_t = new HashMap<Integer,ClickableArea>(tone.clickables);
		
		String waitVariableKey_t;
		int waitTimerV;
		ClickableArea tempClickable_t;
		for (Integer wv_t : waitVarList) {
			waitVariableKey_t = "I"+wv_t;
			// A missing register counts as 0, so its clickable stays unshaded.
			waitTimerV = tone.registers.get(waitVariableKey_t) != null ? 
					Integer.parseInt(tone.registers.get(waitVariableKey_t)):0;
			if(waitTimerV >= 10){
				tempClickable_t = ctMap_t.containsKey(wv_t)? ctMap_t.get(wv_t):null;
				
				if(tempClickable_t!=null){	
					
					int leftx_t=tempClickable_t.getLeft();
					int rightx_t = leftx_t+tone.clickableWidth;
					int lefty_t = tempClickable_t.getTop();
					int righty_t = lefty_t+tone.clickableHeight;
					
					Paint paint_t = new Paint();
					paint_t.setColor(Color.BLACK);
					paint_t.setAlpha(128);
					canvasT.drawRect(new Rect(leftx_t, lefty_t, rightx_t, righty_t), paint_t);
				}
			}
		}
		
		int resizeWidth_t = Integer.parseInt(tone.registers.get("R3") != null ? tone.registers.get("R3") : "0");
		if(resizeWidth_t > 0)
		{
			// Display area based on resize
			Paint line_t = new Paint();
			line_t.setStrokeWidth(tone.lineWidth);
			line_t.setColor(Color.RED);
			
			// R3 picks one cell in an 8-wide grid. For 1 to 8 the red outline marks the first row,
			// e.g. R3 = 3 spans x from 2*cellWidth to 3*cellWidth. Larger values use the second
			// row with column 1 to 8.
			if(resizeWidth_t <= 8){
				canvasT.drawLine(resizeWidth_t==1? 0 :Math.round(tone.cellWidth*(resizeWidth_t-1)), 0, Math.round(tone.cellWidth* resizeWidth_t), 0, line_t);
				canvasT.drawLine(resizeWidth_t==1? 0 :Math.round(tone.cellWidth*(resizeWidth_t-1)), tone.cellHeight, Math.round(tone.cellWidth* resizeWidth_t), tone.cellHeight, line_t);
				canvasT.drawLine(resizeWidth_t==1? 0 :Math.round(tone.cellWidth*(resizeWidth_t-1)), 0, resizeWidth_t==1? 0 :Math.round(tone.cellWidth*(resizeWidth_t-1)), tone.cellHeight, line_t);
				canvasT.drawLine(Math.round(tone.cellWidth* resizeWidth_t), 0, Math.round(tone.cellWidth* resizeWidth_t), tone.cellHeight, line_t);
			}else{
				// Column within the second row, e.g. R3 = 11 gives column 3, spanning cellWidth*2
				// to cellWidth*3 between cellHeight and 2*cellHeight; values above 16 wrap onto
				// the same row, so 19 also gives column 3.
				int column_t = ((resizeWidth_t - 1) % 8) + 1;
				
				canvasT.drawLine( column_t==1? 0 : Math.round(tone.cellWidth*(column_t-1)), tone.cellHeight,  Math.round(tone.cellWidth*column_t), tone.cellHeight, line_t);
				canvasT.drawLine(column_t==1? 0 : Math.round(tone.cellWidth*(column_t-1)), tone.cellHeight*2, Math.round(tone.cellWidth* column_t), tone.cellHeight*2, line_t);
				canvasT.drawLine(column_t==1? 0 :Math.round(tone.cellWidth*(column_t-1)), tone.cellHeight,  column_t==1? 0 :Math.round(tone.cellWidth*(column_t-1)), tone.cellHeight*2, line_t);
				canvasT.drawLine(column_t==1? tone.cellWidth : Math.round(tone.cellWidth*column_t), tone.cellHeight, column_t==1? tone.cellWidth : Math.round(tone.cellWidth*column_t), tone.cellHeight*2, line_t);
			}        
		}
		
		// draw V image
		ArrayList<String> arrVimg_t = new ArrayList<String>(tone.rectangleSpecs);
		
		// Each spec splits into x1, y1, right, height, then alpha, red, green, blue; the third
		// field is a right edge while the fourth is a height, so 10, 20, 110, 30 fills from
		// (10,20) to (110,50).
		for(String cv_t: arrVimg_t)
		{
			String[] cvV = ASadTone.splitFields(cv_t);
			int v_x1 = Integer.parseInt(cvV[0]);
			int v_y1 = Integer.parseInt(cvV[1]);
			int v_color_a = Integer.parseInt(cvV[4]);
			int v_color_r = Integer.parseInt(cvV[5]);
			int v_color_g = Integer.parseInt(cvV[6]);
			int v_color_b = Integer.parseInt(cvV[7]);
			int vRight_t = Integer.parseInt(cvV[2]);
			int vheight_t =Integer.parseInt(cvV[3]);
			
			Paint cvPaint = new Paint();
			Rect v_rec = new Rect(v_x1, v_y1, vRight_t, v_y1+vheight_t);
			cvPaint.setARGB(v_color_a, v_color_r, v_color_g, v_color_b);
			canvasT.drawRect(v_rec, cvPaint);

		}
		
		// Typewriter text goes last, over everything else in the frame.
		drawTypewriterText(canvasT);
		
	}

	@Override
	public final void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		ASadTone.logCaller();
	}


	@Override
	public final void surfaceCreated(SurfaceHolder arg0) {
		ASadTone.logCaller();
		// A Thread can be started only once, so once a previous surface has ended the loop, a new
		// RenderThread replaces the terminated one.
		if( tone.renderThread.getState()==Thread.State.TERMINATED){
			tone.renderThread = new RenderThread(tone, getHolder(),this);	
		}
		tone.renderThread.setRunning(true);
		tone.renderThread.start();	
		
		
	}


	@Override
	public final void surfaceDestroyed(SurfaceHolder arg0) {
		boolean retry = true;
		// Stops the loop, then joins until it really ends, retrying after interrupts, so no canvas
		// is locked or drawn once this callback returns.
		tone.renderThread.setRunning(false);
		while (retry) {
			try {
				tone.renderThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		
		
		// Recycled only after the render thread has ended.
		if (tone.lastFrame != null)
		{
			tone.lastFrame.recycle();
			tone.clearLastFrame();
		}
		
	}
	
}
