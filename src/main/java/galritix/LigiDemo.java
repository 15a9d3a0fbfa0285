/*
 * Stores the activity as its context and keeps the given LigiDemoRequest; neither is used, since
 * show has an empty body.
 */
package galritix;

import android.app.Activity;
import android.content.Context;

import com.ellelix.galritix.LigiDemoRequest;

public class LigiDemo
{
	Context	myContext;

    private LigiDemoRequest requestInterface;

	public LigiDemo(Activity ctx, LigiDemoRequest requestInterface)
	{
		myContext = ctx;

        this.requestInterface = requestInterface;
	}

	public void show()
	{
	}
}
