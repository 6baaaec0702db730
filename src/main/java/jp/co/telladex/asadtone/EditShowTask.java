/*
 * Runnable posted to the UI handler when edit texts should appear: it finds the EditText by id in
 * tone, makes it visible when the mode is 1, sets it GONE for any other mode, and skips a missing
 * view.
 */
package jp.co.telladex.asadtone;

import android.widget.EditText;

final class EditShowTask implements Runnable {
	final ToneSurfaceView owner;
	private final int viewId;
	private final int visibilityMode;
	
	EditShowTask(ToneSurfaceView owner, int vId, int visibility){
		this.owner = owner;
		this.viewId = vId;
		this.visibilityMode = visibility;
	}
	
    @Override
    public final void run() {
        EditText ft = owner.tone.findViewById(viewId);
        if (ft != null) {
        	if(visibilityMode == 1){
        		ft.setVisibility(EditText.VISIBLE);
        		ASadTone.logCaller();
        	}else{
        		ft.setVisibility(EditText.GONE);
        		ASadTone.logCaller();
        	}
            
        }
        
    }

}
