/*
 * Draws the same bottom progress bar as ProgressLineView, plus a rounded label with the percentage
 * above the bar and a short vertical line linking the label to the bar. The label is centred on
 * the progress end but clamped inside the view. When clamping shifts the label away from the
 * progress end, the link line is moved back to it.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvorio.books.A;

public class ProgressNumberView extends View {
	public int progress=33;
	public float lineHeight=1.2f;
	public int progressLineColor=0xff64B5F6;
	public int progressLineBackgroundColor=0xffE0E0E0;
	public int progressTextColor=0xffffffff;
	public int progressTextBackgroundColor=0xff42A5F5;
	public int progressTextLinkColor=0xff42A5F5;
	public float textSize=16;
	
	public ProgressNumberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ProgressNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressNumberView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Every label and line colour except progressLineColor is replaced on each draw according
		// to the night theme.
		progressTextColor = A.mainNightTheme ? 0xffeeeeee : 0xffffffff;
		progressTextBackgroundColor = A.mainNightTheme ? -7829368 : 0xff64B5F6;
		progressLineBackgroundColor = A.mainNightTheme ? -7829368 : 0xffE0E0E0;
		progressTextLinkColor = A.mainNightTheme ? -9079435 : -12409355;
		
		//----------------draw progress line
		float sw = df(lineHeight);
		float rw=this.getWidth();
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
	    
	    //draw the number text
	    TextPaint tpgif=new TextPaint();
	    tpgif.setAntiAlias(true);
	    tpgif.setTextSize(df(textSize));
	    String ps=progress+"%";
	    Rect bounds=new Rect();
	    tpgif.getTextBounds(ps, 0, ps.length(), bounds);
	    
	    float off=df(4);
		float tw=bounds.width()+off*2;
		float th=bounds.height()+off*2/3;
		// The label is centred over the progress end and then clamped: with rw=300 and tw=60,
		// px=10 gives tx=-20, raised to 0, and px=295 gives tx=265, lowered to 240.
		float tx=px-tw/2;
		float ty=py-df(8);
		float offtb=th/4.5f;
		
		//keep the number label inside the view
		if (tx<0) {
			tx=0;
		}
		if (tx>rw-tw) {
			tx=rw-tw;
		}
	    	    
	    tpgif.setColor(progressTextBackgroundColor);
	    roundRectF=new RectF(tx,ty-th+offtb/3,tx+tw,ty+offtb);
	    canvas.drawRoundRect(roundRectF, 5, 5, tpgif);
	    
	    tpgif.setColor(progressTextColor);
	    canvas.drawText(ps, tx+off, ty, tpgif);
	    
	    //draw the link line
	    tpgif.setColor(progressTextLinkColor);
	    sw=sw/2;
	    tpgif.setStrokeWidth(sw);
	    	// Starts at the label's centre, shifted left by half the line width.
	    	float x=tw/2+tx-sw/2;
	    	//check the link line to fit the progress line
	    	if (x<rw/2 && x>px) x=px;
	    	if (x>rw/2 && x<px) x=px;
	    	// Keeps the line inside the right edge.
	    	if (x>=rw) x=rw-sw;
	    	// Runs from the label's bottom edge down to the top of the bar.
	    	canvas.drawLine(x, ty+offtb, x, py, tpgif);
	}
	
	/**
	 * Scales by A.df when an app context exists; otherwise doubles the value.
	 */
	float df(float i) {
		return A.appContext==null ? i*2 : A.df(i);
	}
}
