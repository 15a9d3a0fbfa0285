/*
 * Declares one method that takes a request type and an untyped data payload.
 */
package com.ellelix.galritix;

import com.ellelix.events.EnRequest;

public interface LigiDemoRequest  {
	public void sendLigiRequest(EnRequest req, Object data);
}
