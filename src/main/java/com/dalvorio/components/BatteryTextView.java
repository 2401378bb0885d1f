/*
 * TextView that paints a battery bitmap, stretched over its whole bounds, underneath its own text.
 * The bitmap comes from a day or night drawable. Each is converted on first use and kept, and
 * setBatteryIcon switches between them and asks for a redraw.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.R;

public class BatteryTextView extends TextView {
	boolean useDayIcon=true;
	Bitmap dayBm, nightBm;

	public BatteryTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public BatteryTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BatteryTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BatteryTextView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Skips the background while A.appContext is null.
		if (A.appContext!=null) {
			Bitmap bm=useDayIcon?dayBm:nightBm;
			// Each mode's bitmap is built once, so switching back reuses the cached one.
			if (bm==null) {
				if (useDayIcon) bm=dayBm=T.drawableToBitmap(getContext().getResources().getDrawable(R.drawable.battery));
				else bm=nightBm=T.drawableToBitmap(getContext().getResources().getDrawable(R.drawable.battery2));
			}
			// Stretches the entire bitmap to the full view size without keeping its aspect ratio.
			canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), new Rect(0, 0, getWidth(), getHeight()), null);
		}
		
		super.onDraw(canvas);
	}
	
    public void setBatteryIcon(boolean daytime) {
    	this.useDayIcon=daytime;
		// Redraws only after layout has given the view a width. Before that, the first draw picks
		// up the chosen mode anyway.
		if (getWidth()>0) postInvalidate();
    }

}
