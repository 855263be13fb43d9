/*
 * An ImageView that slides itself up and down by calling layout() directly, measured against the
 * bounds it first records. Init captures those bounds once, on the first move call after the view
 * has a non-zero bottom. Each move except MoveStop stores the resulting top and bottom, and
 * MoveStop re-applies them.
 */
package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class MoveImageView extends ImageView {
	int left,top,right,bottom = 0;
	int cur_top,cur_bottom ;
	public String titleString="ccc";

	public MoveImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private void Init()
	{
		if (0 == bottom)
		{
			left = this.getLeft();
			top = this.getTop();
			right = this.getRight();
			bottom = this.getBottom();
			cur_bottom = bottom;
			cur_top = top;
		}
	}

	public void MoveUp()
	{
		Init();
		int t = this.getTop();
		int b = this.getBottom();
		this.layout(left, t - 1, right, b - 1);
	
		// Wraps back to half a height above the start once the bottom edge falls under a tenth of
		// the height. With top 0 and bottom 200, a bottom below 20 resets the view to top -100,
		// bottom 100.
		if ((b) < (bottom - top) / 10)
		{
			this.layout(left, top - (bottom - top) / 2, right,
					bottom - (bottom - top) / 2);
		}
		// Toggling visibility requests a redraw at the new position.
		this.setVisibility(View.INVISIBLE);
		this.setVisibility(View.VISIBLE);
		cur_bottom = this.getBottom();
		cur_top = this.getTop();
	}
	
	public void MoveOpen()
	{
		Init();
		this.layout(left, top - (bottom - top) / 8, right, bottom
				- (bottom - top) / 8);
		this.setVisibility(View.INVISIBLE);
		this.setVisibility(View.VISIBLE);
		cur_bottom = this.getBottom();
		cur_top = this.getTop();
	}
	
	public void MoveClose()
	{
		Init();
		this.layout(left, top, right, bottom);    
		this.setVisibility(View.INVISIBLE);      
		this.setVisibility(View.VISIBLE);
		cur_bottom = this.getBottom();
		cur_top = this.getTop();
	}
	
	public void MoveStop()
	{
		Init();
		this.layout(left, cur_top, right, cur_bottom);    
		this.setVisibility(View.INVISIBLE);      
		this.setVisibility(View.VISIBLE);
	}
	
	public void MoveDown()
	{
		Init();
		int t = this.getTop();
		int b = this.getBottom();
		// Near the start (top within a tenth of the height of it), the view jumps to half a height
		// up. With top 0 and height 200, t -19 jumps to -100, while t -80 steps down one pixel.
		if (t + (bottom - top) / 10 > top)
			this.layout(left, top - (bottom - top) / 2, right, bottom
					- (bottom - top) / 2);
		else
		{
			this.layout(left, t + 1, right, b + 1);
		}

		this.setVisibility(View.INVISIBLE);
		this.setVisibility(View.VISIBLE);
		cur_bottom = this.getBottom();
		cur_top = this.getTop();
	
	}
}
