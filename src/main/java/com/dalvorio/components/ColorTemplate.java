/*
 * Highlight picker drawn as five columns in two rows. The top row shows style icons: fill,
 * underline, strikethrough, squiggly and a tip icon. The bottom row shows five color swatches.
 * onTouchEvent stores the last touch position and pressed state. getClicked, isClickTop and the
 * color getters read those fields, so they answer for the most recent touch. initColors rebuilds
 * the swatch list from global settings before each draw and each query.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.R;

import java.util.ArrayList;

public class ColorTemplate  extends View {	
	ArrayList<Integer> colors=new ArrayList<Integer>();
	public ColorTemplate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColorTemplate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorTemplate(Context context) {
		super(context);
	}
	
	/**
	 * The first swatch is A.pdf_highlight_color when A.getBookType() is 7, else highlight_color1.
	 * The fifth follows highlightMode: 3 gives squiggly, 2 gives strikethrough, any other mode
	 * gives underline.
	 */
	void initColors() {
		colors.clear();
		
		int color=A.getBookType()==7?A.pdf_highlight_color:A.highlight_color1;
		colors.add(color);

		colors.add(A.highlight_color2);
		colors.add(A.highlight_color3);
		colors.add(A.highlight_color4);
		int color5=A.highlightMode==3?A.squiggly_color:(A.highlightMode==2?A.strikethrough_color:A.underline_color);
		colors.add(color5);
		
	}
	
	public int getClicked() {
		int w=getWidth();
		// The +1 keeps the divisor at least 1 on widths under 5. With width 500 the divisor is
		// 101, so x=250 gives column 2 and x=499 gives 4. Larger results are clamped to the last
		// swatch.
		int clicked=(int)(x/(w/5+1));
		if (clicked>colors.size()-1) clicked=colors.size()-1;
		
		return clicked;
	}
	
	public boolean isClickTop() {
		int h=getHeight();
		return y<h/2;
	}	

	public int getClickedColor() {
		initColors();
		// A tap on the top row returns the color of the current highlightMode style, with mode 0
		// or 4 giving the first swatch, whatever column was hit. The bottom row returns the tapped
		// swatch.
		if (isClickTop()) {
			return A.highlightMode==3?A.squiggly_color:(A.highlightMode==2?A.strikethrough_color:(A.highlightMode==1?A.underline_color:colors.get(0)));
		}
		else return colors.get(getClicked());
	}
	
	public int getLongClickedColor() {
		initColors();
		if (isClickTop()) {
			// A long press on the top row follows the touched column instead: 1 underline, 2
			// strikethrough, 3 squiggly, and 0 or 4 the first swatch.
			int clicked=getClicked();
			return clicked==3?A.squiggly_color:(clicked==2?A.strikethrough_color:(clicked==1?A.underline_color:colors.get(0)));
		}
		else return colors.get(getClicked());
	}
	public float x, y;
	public boolean pressed;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		x=event.getX();
		y=event.getY();
		// Only down and move count as pressed, so the swatch dimming ends on the redraw after
		// release or cancel.
		pressed=event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE;
		postInvalidate();
		return super.onTouchEvent(event);
	}
	
	Bitmap fontBm, tipBm;
	int fontBmRes;
	private void initCharBounds() {
		int bmRes=A.isNightState()?R.drawable.font_t:R.drawable.font_t2;
		// The font icon is reloaded when the night state changes which drawable applies, or when
		// the old bitmap was recycled. fw, the icon size, is half the height minus 16dp.
		if (fontBmRes!=bmRes || T.isRecycled(fontBm)) {
			T.recycle(fontBm);
			fontBmRes=bmRes;
			fontBm =BitmapFactory.decodeResource(getResources(), fontBmRes);
		}
		if (T.isRecycled(tipBm)) tipBm =BitmapFactory.decodeResource(getResources(), R.drawable.tip);
		
		fw=getHeight()/2-A.d(16);
	}
	int fw;
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (A.txtView==null) return;
		initColors();
		int w=getWidth()/5;
		int h=getHeight();
		int d=A.d(1);
		TextPaint p=new TextPaint();
		p.setAntiAlias(true);
		p.setStrokeWidth(1f);
		p.setColor(0xee999999);
		boolean isNightState=A.isNightState();
		int lineColor=isNightState?0x88ffffff:0xee757575;
		canvas.drawLine(d, h-d, getWidth()-d, h-d, p);
		
		initCharBounds();
		
		ActivityTxt txt = ActivityTxt.selfPref;
		// The whole top row is left out when the reading activity is in PDF no-flow mode and a
		// click landed on an annotation.
		boolean disableTopColors=txt!=null && txt.isPdfNoflow() && txt.isClickOnAnnot();
		if (!disableTopColors) {
			p.setColor(isNightState?0x33cccccc:0x44cccccc);
			// Shades the cell of the active highlightMode column behind its icon.
			canvas.drawRect(new Rect(A.highlightMode*w+A.d(2), A.d(2), A.highlightMode*w+w-A.d(2), h/2-A.d(3)), p);		
			
			for (int i=0;i<5;i++) {
				int x=i*w+d+(w-fw)/2;
				int y=(h/2-fw)/2;
				switch(i) {
				case 0: {
					p.setColor(A.getAlphaColor(colors.get(0), -40));
					canvas.drawRoundRect(new RectF(x+A.d(1),y-A.d(2), x+fw-A.d(1), y+fw+A.d(2)), 5, 10, p);	
					break;
				}
				case 1: {
					p.setColor(lineColor);
					p.setStrokeWidth(A.d(2));
					canvas.drawLine(x+A.d(2.5f), y+fw, x+fw-A.d(2.5f), y+fw, p);
					break;
				}
				case 2: {
					p.setColor(lineColor);
					p.setStrokeWidth(A.d(2));
					canvas.drawLine(x+A.d(2.5f), y+fw/2, x+fw-A.d(2.5f), y+fw/2, p);
					break;
				}
				case 3: {
					p.setColor(lineColor);
					p.setStrokeWidth(A.d(1));
					A.drawSquiggly(canvas, x+A.d(2), y+fw, x+fw-A.d(2), y+fw, p, A.d(2.2f));	
					break;
				}
				}
				
				Bitmap bm=i==4?tipBm:fontBm;
				int off=0;
				canvas.drawBitmap(bm, new Rect(0,0,bm.getWidth(), bm.getHeight()), new Rect(x+off,y+off, x+fw-off,y+fw-off), null);
			}
		}
		
		if (pressed && !isClickTop())
			try	{
				// Dims only the local list entry by -120 alpha. The next initColors call restores
				// it.
				colors.set(getClicked(), A.getAlphaColor(colors.get(getClicked()),-120));
			} catch(Exception e)	{	A.error(e);			}
		
		int r1=24;
		int r2=36;
		p.setStrokeWidth(1f);
		w=getWidth()/5;
		int bgColor=isNightState?0xee999999:0x33aaaaaa;
		for (int i=0;i<5;i++) {
			int x=i*w+d*10;
			int y=h/2+A.d(7);
			int x2=x+w-d*15;
			int y2=h-A.d(12);
			p.setColor(bgColor);
			// The background rect sits one d wider on each side than the color rect, so it shows
			// as a border.
			canvas.drawRoundRect(new RectF(x+d, y+d, x2-d, y2-d), r1, r2, p);		
			p.setColor(colors.get(i));
			canvas.drawRoundRect(new RectF(x+d*2, y+d*2, x2-d*2, y2-d*2), r1, r2, p);			
		}
		
	}

}
