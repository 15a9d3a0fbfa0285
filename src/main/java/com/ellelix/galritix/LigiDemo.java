/*
 * Keeps the creating activity as its context and implements the request interface with empty
 * bodies, so neither show nor sendLigiRequest has any effect.
 */
package com.ellelix.galritix;

import android.app.Activity;
import android.content.Context;

import com.ellelix.events.EnRequest;

public class LigiDemo implements LigiDemoRequest { 
	Context myContext;
                                                            
	public LigiDemo(Activity myActivity) {
		myContext = myActivity;
	}
	
	public void show() {
		
	}

	@Override
	public void sendLigiRequest(EnRequest req, Object data) {
	}

}
