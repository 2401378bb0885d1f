/*
 * Draws a thin horizontal progress bar along the bottom of the view: a full-width background
 * strip, then a filled strip from the left edge to progress percent of the width.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalvorio.books.A;

public class ProgressLineView extends View {
	public int progress=33;
	public float lineHeight=1.2f;
	public int progressLineColor=0xff64B5F6;
	public int progressLineBackgroundColor=0xffE0E0E0;
	
	public ProgressLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ProgressLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressLineView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Recomputed on every draw from the night theme flag, so a value assigned to the field
		// from outside is replaced.
		progressLineBackgroundColor = A.mainNightTheme ? -7829368 : 0xffE0E0E0;
		//----------------draw progress line
		float sw = df(lineHeight);
		float rw=this.getWidth();
		// The bar's top sits two line heights above the bottom, while its height is df(2)
		// regardless of lineHeight.
		float py=this.getHeight()-sw*2;
		
		Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    
	    //draw the background line
	    paint.setAntiAlias(true);
	    paint.setColor(progressLineBackgroundColor);
	    paint.setStrokeWidth(sw);
	    RectF roundRectF=new RectF(0,py,rw,py+df(2));
	    canvas.drawRoundRect(roundRectF, 5, 5, paint);
	    
	    //draw the progress line
	    float px=progress*rw/100f;
	    paint.setColor(progressLineColor);
    	roundRectF=new RectF(0,py,px,py+df(2));
	    canvas.drawRoundRect(roundRectF, 5, 5, paint);
	}
	
	/**
	 * Scales by A.df when an app context exists; otherwise doubles the value.
	 */
	float df(float i) {
		return A.appContext==null ? i*2 : A.df(i);
	}
}
