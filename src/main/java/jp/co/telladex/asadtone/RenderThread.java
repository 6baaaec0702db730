/*
 * Background loop that, in each frame slot, locks the surface canvas, draws a frame through
 * ToneSurfaceView.onDraw and then advances the script held in tone. Script work runs inside the
 * lock on the holder, after drawing, so its results show on the next drawn frame. The loop runs
 * until setRunning(false); ToneSurfaceView starts it in surfaceCreated and joins it in
 * surfaceDestroyed.
 */
package jp.co.telladex.asadtone;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.util.Arrays;

final class RenderThread extends Thread {
	final ASadTone tone;
	private ToneSurfaceView surfaceView;
	
	/**
	 * Volatile, as it is written from the UI thread in surfaceDestroyed while run reads it in its
	 * loop.
	 */
	private volatile boolean running = false;     // Flag of thread running
		
	/**
	 * Stores the holder in tone.surfaceHolder, which run then uses both to lock the canvas and as
	 * its lock object.
	 */
	public RenderThread( ASadTone tone, SurfaceHolder surfaceHolder, ToneSurfaceView surfaceView) {
		super();
		this.tone = tone;
		tone.surfaceHolder = surfaceHolder;
		this.surfaceView = surfaceView;
		
	}

	public final void setRunning(boolean running) {
		this.running = running;
	}
	
	@Override
	public final void run() {
		Canvas c = null;
		
		FrameLimiter frameLimiter = new FrameLimiter();
		
		// True at start so the first frame is drawn; afterwards it holds FrameLimiter's result,
		// and a false result skips locking, drawing and script work for the next pass, which only
		// waits again.
		boolean onTime = true;
		
		while (running) {
			c = null;
			// Cleared each pass so only a value set during this frame's script work ends the inner
			// loop below.
			tone.exitLoop = false; // Set to false at every frame
			
			if(onTime && tone.renderingEnabled){
				try {
					c = tone.surfaceHolder.lockCanvas();
					
					synchronized (tone.surfaceHolder) {
						if (c != null) {
							tone.prepareFrame();
							surfaceView.onDraw(c);
							ASadTone.afterFrameDrawn();
						}
							
						// State 1 loads the script and keeps a sorted copy of sceneRows, leaving
						// the original order; state 2 takes sceneRows[0] as the current row and
						// falls through into state 3, which analyzes that row once per
						// analyzePending request. Other states do nothing here.
						switch(tone.sceneState){
						case 1:
							ASadTone.logCaller();
							tone.loadScriptData(); // Obtain all the data
							tone.sortedSceneRows = tone.sceneRows.clone();
							Arrays.sort(tone.sortedSceneRows);
							tone.scriptAnalysisRow = -1;
							tone.sceneState = 2;
							break;
						case 2:
							// Finds first SCENE and sets it as the analysis row,
							// then falls through to analyze it
							ASadTone.logCaller();
							tone.analyzePending = true;
							tone.scriptAnalysisRow = tone.sceneRows[0] ;
							String sceneLog_t = "SCENE = " + tone.sceneRows[0];
							ASadTone.logCaller();
							tone.sceneState = 3;
						case 3:
							if(tone.analyzePending){
								ASadTone.logCaller();
								tone.analyzePending = false;
								tone.analyzeScene(tone.scriptAnalysisRow);
							}
						}
						
						if(!(tone.keyWait || tone.scriptPaused)  ){
							tone.scriptRunning = true;
						
							
							String waitLog_t = "keyWait: "+tone.keyWait+ " drawImageFlag: " + tone.drawImageFlag + " exitloop: " + tone.exitLoop;
							ASadTone.logCaller();
							while(!(tone.keyWait || tone.drawImageFlag || tone.exitLoop)  ){
								tone.scriptAnalysisRow++;
								String analysisLog_t = "b4 analysis: scriptAnalysisRow=" + 
																tone.scriptAnalysisRow + ". byte index, byte length: " + 
																tone.scriptByteRanges[tone.scriptAnalysisRow][0] + ", " +
																tone.scriptByteRanges[tone.scriptAnalysisRow][1];
								ASadTone.logCaller();
								tone.analyzeLine(tone.readScriptBytes(tone.scriptByteRanges[tone.scriptAnalysisRow][0], tone.scriptByteRanges[tone.scriptAnalysisRow][1]));
							}
							
							if(tone.drawImageFlag){
								
								tone.drawImageFlag = false;
								ASadTone.onImageDrawn();	
								tone.drawnImageCount++;
							}
						}
					}
						
						
					} finally {
						// In finally so the canvas is posted even when drawing or script work
						// throws; a null canvas was not locked and is not posted.
						if (c != null) {
							tone.surfaceHolder.unlockCanvasAndPost(c);
						}
					}
			}
			
			onTime = frameLimiter.waitNextFrame();
		}
	}
	


}
