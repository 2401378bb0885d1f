/*
 * Draws a pie-style progress gauge behind the view's text: a filled disc, a filled wedge for the
 * progress and a thin outline ring.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class ProgressGaugeTV extends TextView {
	public int progress;
	
	public ProgressGaugeTV(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ProgressGaugeTV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressGaugeTV(Context context) {
		super(context);
	}

		@Override
		protected void onDraw(Canvas canvas) {
			// Outside 0 to 100 only the text is drawn, so setting a negative progress hides the
			// gauge.
			if (progress<0 || progress>100) {
				super.onDraw(canvas);
				return;
			}
			
			float density=this.getContext().getResources().getDisplayMetrics().density;
			
			//draw the main body
			int w = this.getWidth();
			int h = this.getHeight();
			
			// set paint
			Paint paint = new Paint();
		    paint.setAntiAlias(true);
		    
		    RectF oval = new RectF();
		    // The circle is centred, with a radius of a third of the width: w=300 and h=200 give
		    // r=100 and bounds from 50,0 to 250,200.
		    int r = w/3;
		    oval.set(w/2-r, h/2-r,
		    		w/2+r, h/2+r);
		    paint.setStrokeWidth(10.0f * density);
		    paint.setColor(1712394538);
		    canvas.drawArc(oval, -90, 360, true, paint);// draw whole oval
		    
		    paint.setColor(-1433688593);
		    // Integer sweep clockwise from the top: progress 25 gives 90 degrees.
		    canvas.drawArc(oval, -90, progress * 360 / 100, true, paint);//draw the progress arc
		    
		    oval.set(w/2-r, h/2-r,
		    		w/2+r, h/2+r);
			// Switches from the default fill style to a 1dp stroke for the outline ring.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(density);
			paint.setColor(-578050577);
		    canvas.drawArc(oval, -90, 360, false, paint);// draw the outline oval
		    
		    // Text is drawn last so it sits on top of the gauge.
		    super.onDraw(canvas);
		}
}
