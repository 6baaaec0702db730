/*
 * Runnable that ToneSurfaceView posts to the UI handler to set one EditText's visibility: it finds
 * the view by id in tone, shows it when the mode is 0, otherwise sets it GONE, and skips a missing
 * view.
 */
package jp.co.telladex.asadtone;

import android.widget.EditText;

final class EditHideTask implements Runnable {
	final ToneSurfaceView owner;
	private final int viewId;
	private final int visibilityMode;
	
	EditHideTask(ToneSurfaceView owner, int vId, int visibility){
		this.owner = owner;
		this.viewId = vId;
		this.visibilityMode = visibility;
	}
	
    @Override
    public final void run() {
        EditText back = owner.tone.findViewById(viewId);
        if (back != null) {
        	if(visibilityMode == 0){
        		back.setVisibility(EditText.VISIBLE);
        		ASadTone.logCaller();
        	}else{
        		 back.setVisibility(EditText.GONE);
        		ASadTone.logCaller();
        	}
            
        }
        
    }

}
