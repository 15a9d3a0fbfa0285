/*
 * Holds the context and view it is given; show does nothing.
 */
package diagnostics;

import android.content.Context;
import android.view.View;

public class DiagnosticData
{
	Context ctx;
	View v;
	
	public DiagnosticData(Context ctx, View v)
	{
		this.ctx = ctx;
		this.v = v;
	}
	
	public void show()
	{
	}
}
