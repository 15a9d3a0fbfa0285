/*
 * Implements OperateDproExtension by writing a door position as decimal text into the tvPosition
 * view, which is found in the view passed to the constructor. Position limits are accepted and
 * ignored.
 */
package galritix;

import android.view.View;
import android.widget.TextView;

import com.ellelix.application.Global;
import com.ellelix.industrial.R;
import com.ellelix.galritix.OperateDproExtension;

public class OperateDproActivityExt implements OperateDproExtension
{
	private TextView	tvPosition;
	private Global		gData	         = Global.getInstance();

	public OperateDproActivityExt(View v)
	{
		tvPosition = (TextView) v.findViewById(R.id.tvPosition);
	}

	/**
	 * Displays a position value
	 * 
	 * @param position the position to show
	 */
	@Override
	public void showDoorPosition(Integer position)
	{
		tvPosition.setText(position.toString());
	}

    @Override
    public void setPositionLimits(int pgMin, int pgMax) {

    }
}
