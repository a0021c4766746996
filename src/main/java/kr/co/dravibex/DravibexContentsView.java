/*
 * Accepts every touch, or none, according to defaultTouchable. Once setTouchAdMode is called, it
 * accepts only touches inside a rectangle given as fractions of the view size.
 */
package kr.co.dravibex;

import android.content.Context;
import android.view.MotionEvent;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDContentsView;

public class DravibexContentsView extends TriDContentsView {

	private boolean defaultTouchable = true;
	private boolean touchAdMode = false;
	private float touchX = -1, touchY = -1, touchWidth = 0, touchHeight = 0;
	

	public DravibexContentsView(Context context, OnNotifyListener notifyListener, String enginePath) {
		super(context, null, null, null, notifyListener, enginePath, false, false);
	}
	
	@Override
	public boolean canProcessTouchEvent(MotionEvent event) {
		boolean result = defaultTouchable;
		
		int x = (int)event.getX();
		int y = (int)event.getY();		
		
		if(touchAdMode){
			// A rectangle that is unset or has zero width or height falls back to
			// defaultTouchable. This happens, for example, when setTouchAdMode ran before layout,
			// when getWidth was 0.
			if(touchX == -1 || touchY == -1 || touchWidth == 0 || touchHeight == 0) result = defaultTouchable;
			else {
				// The bounds are inclusive on all four edges.
				if(touchX <= x && x <= touchX + touchWidth
						&& touchY <= y && y <= touchY + touchHeight) result = true;
				else result = false;
			}
		}
		
		return result;
	  }
	
	public void setTouchAdMode(float touchX, float touchY, float touchWidth, float touchHeight){
		int srcWidth = this.getWidth();
		int srcHeight = this.getHeight();
		
		this.touchAdMode = true;
		// The fractions are scaled by the current size. For example 0.5, 0.5, 0.25, 0.25 on a
		// 400x800 view accepts x from 200 to 300 and y from 400 to 600. The rectangle is not
		// recomputed if the view later resizes.
		this.touchX = (float)srcWidth * touchX;
		this.touchY = (float)srcHeight * touchY;
		this.touchWidth = (float)srcWidth * touchWidth;
		this.touchHeight = (float)srcHeight * touchHeight;
	}
}
