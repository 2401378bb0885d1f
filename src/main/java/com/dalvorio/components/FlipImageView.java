/*
 * A page-turn view that animates between two bitmaps: bm1 leaves the screen while bm2 comes in, by
 * push, slide with a shadow strip, or cross-fade. startAnimation sets duration, speed curve and
 * travel, then a timer thread calls postInvalidate every 5 ms. Each onDraw turns the elapsed time
 * into a pixel offset and draws both bitmaps. When the full duration is reached, doFinishAnimation
 * recycles bm1, hides the view and calls the caller's callback. The timer and onDraw share
 * isDrawing, so frames are not queued while one is still being drawn.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.R;

import java.util.Timer;
import java.util.TimerTask;

public class FlipImageView extends ImageView {
	private int mDuration = 800;
	public int animateType = 0;
	public boolean isPageDown, chekcedGPU;
	private A.AfterFlipCurl afterFlipCurl;
	public Bitmap bm1, bm2, shadow_l, shadow_b;
	/**
	 * 1 while an animation runs and 0 when idle; while it is 0, onDraw draws plain ImageView
	 * content.
	 */
	public int animateState = 0;
	/**
	 * isDrawing is written on the UI thread in onDraw and read by the timer thread; for3dCurlCache
	 * makes onDraw draw only bm1.
	 */
	public boolean isDrawing, for3dCurlCache;
	boolean immersive_draw_mode;
	long lastDrawTime, animateStartTime;
	int drawCount, msgCount, shadow_width;
	double frameStep;
	public int speedType;
	public static final int SPEED_NORMAL = 0, SPEED_ACCELERATE = 1,
			SPEED_DECELERATE = 2;

	public FlipImageView(Context context) {
		super(context);
	}

	public FlipImageView(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
	}

	public FlipImageView(Context context, AttributeSet paramAttributeSet,
			int paramInt) {
		super(context, paramAttributeSet, paramInt);
	}

	public void setBitmap1(Bitmap bitmap1) {
		T.recycle(this.bm1);
		this.bm1 = bitmap1;
	}

	public void setBitmap2(Bitmap bitmap2) {
		// bm1 and bm2 may be the same bitmap, so bm2 is not recycled in that case, since bm1 still
		// uses it.
		if (this.bm2 != this.bm1)
			T.recycle(this.bm2);
		this.bm2 = bitmap2;
	}
	
	public void startAnimation(boolean isPageDown, int animateType, final A.AfterFlipCurl afterFlip) {
		this.frameStep = 2;
		this.isPageDown = isPageDown;
		this.animateType = animateType;
		this.speedType = SPEED_ACCELERATE;
		// With A.flipSpeed 20 the duration is 600 ms. Type 6 page-down lowers it to 350 ms and
		// uses the decelerate curve, and type 5 raises it by 100 ms.
		this.mDuration = (800 - A.flipSpeed * 10);
		if (isPageDown && animateType == 6) {
			this.speedType = SPEED_DECELERATE;
			this.mDuration -= 250;
		}
		this.afterFlipCurl = afterFlip;
	
		shadow_width = A.d(A.getDensity() > 2 ? 15 : 10);
		if (animateType == 6) {
			// frameStep is the exponent of the speed curves in onDraw; types other than 6 keep 2.
			this.frameStep = this.isPageDown ? 1.2 : 2.5;
			if (this.shadow_l == null) this.shadow_l = BitmapFactory.decodeResource(this.getResources(), R.drawable.shadow_l);
		} else if (animateType == 7) {
			if (this.shadow_b == null) this.shadow_b = BitmapFactory.decodeResource(this.getResources(), R.drawable.shadow_b);
		} else if (animateType == 5) {
			this.mDuration += 100;
		}
		this.msgCount = 0;
		this.drawCount = 0;
		this.animateStartTime = lastDrawTime = SystemClock.elapsedRealtime();
		animateState = 1;
		this.setVisibility(View.VISIBLE);
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				msgCount++;
				// While onDraw runs, the tick is skipped and the end is not checked, so the task
				// ends only on a tick after a finished draw.
				if (!isDrawing) {
					FlipImageView.this.postInvalidate();
					if (SystemClock.elapsedRealtime() - animateStartTime >= mDuration)
						cancel();
				}
			}
		}, 0, 5);
	}
	
	protected void onDraw(Canvas canvas) {
		if (for3dCurlCache) {
			if (!T.isRecycled(bm1)) {
				Rect r = new Rect(0, 0, getWidth(), getHeight());
				canvas.drawBitmap(bm1, r, r, null);
			}
		} else {
			final ActivityTxt act = ActivityTxt.selfPref;
			// When not animating, or when no activity is alive, the view falls back to normal
			// drawing. It returns early with nothing to draw when it has neither a drawable nor a
			// background.
			if (act == null || act.isFinishing() || animateState == 0) {
				try {
					if (immersive_draw_mode && getDrawable() != null) {
						Bitmap bm = T.drawableToBitmap(getDrawable());
						Rect r = new Rect(0, 0, getWidth(), getHeight());
						canvas.drawBitmap(bm, r, r, null);
					} else {
						if (getDrawable() == null && getBackground() == null)
							return;
						if (act != null && act.isCoverShow) 
							canvas.drawColor(Color.BLACK);
						super.onDraw(canvas);
					}
					return;
				} catch (Exception e) {
					A.error(e);
				}
				return;
			}

			boolean scroll = act.dualPageEnabled();
			// If any of the first 40 frames comes more than 100 ms (200 ms on tablets) after the
			// previous one, the clock restarts at that previous frame, so a stall does not make
			// the page jump ahead.
			if (drawCount < 40 && SystemClock.elapsedRealtime() - lastDrawTime > (A.isTablet ? 200 : 100))
				animateStartTime = lastDrawTime;
			
			// The tag holds the scroll position that bm2 was shot at; if the text has scrolled
			// since then, bm2 is shot again and the clock restarts.
			if (act.pdf == null && getTag() != null && ((Integer) getTag() != act.txtScroll.getScrollY())) {
				this.setTag(act.txtScroll.getScrollY());
				this.setBitmap2(act.getPageShot(true, scroll));
				A.log("*****update AnimationShot(*3*):" + act.txtScroll.getScrollY());
				this.animateStartTime = lastDrawTime;
			}
			this.lastDrawTime = SystemClock.elapsedRealtime();
			int time = (int) (SystemClock.elapsedRealtime() - this.animateStartTime);
			if (time > this.mDuration) {
				time = this.mDuration;
			}
			this.isDrawing = true;
			try {
				int w = getWidth();
				int h = getHeight();
				// l is the distance to travel: the height for vertical types 4 and 7, the width
				// otherwise. Type 6 page-down adds two shadow widths so the shadow can leave the
				// screen.
				int l = (this.animateType == 4 || this.animateType == 7) ? h : w;
				if (this.animateType == 6 && this.isPageDown) {
					l += this.shadow_width * 2;
				} else if (this.animateType == 4 && !scroll) {
					h = A.getPageHeight();
					l = h;
				}
				
				int length = 0;
				switch (this.speedType) {
				case SPEED_ACCELERATE:
					// With l 1000, duration 600, time 300 and frameStep 2: 1000 - 1000*0.25 = 750.
					// Motion is fast at first and slow at the end.
					length = l - (int) (l * Math.pow(this.mDuration - time, this.frameStep) / Math.pow(this.mDuration, this.frameStep));
					break;
				case SPEED_DECELERATE:
					// With l 1000 and frameStep 1.2, halfway gives 1000*0.5^1.2, about 435.
					length = (int) (l * Math.pow(time, this.frameStep) / Math.pow(this.mDuration, this.frameStep));
					break;
				default:
					length = l * time / this.mDuration;
				}
				// The first frame moves at most one shadow width, so the animation does not open
				// with a large jump.
				if (this.drawCount++ == 0 && length > this.shadow_width)
					length = this.shadow_width;
	
				Bitmap tag1 = this.bm1;
				Bitmap tag2 = this.bm2;
				Rect view_r1, view_r2, draw_r1, draw_r2, shadowRect = null, shadowRect_b = null;
				Paint draw_paint1 = null, draw_paint2 = null;
				switch (this.animateType) {
				case 3:// horizontal push
					if (this.isPageDown) {
						draw_r1 = new Rect(length, 0, w, h);
						view_r1 = new Rect(0, 0, w - length, h);
						draw_r2 = new Rect(0, 0, length, h);
						view_r2 = new Rect(w - length, 0, w, h);
					} else {
						draw_r1 = new Rect(0, 0, w - length, h);
						view_r1 = new Rect(length, 0, w, h);
						draw_r2 = new Rect(w - length, 0, w, h);
						view_r2 = new Rect(0, 0, length, h);
					}
					break;
				case 4:// vertical push
					int top = scroll ? 0 : act.txtScroll.getPaddingTop();
					if (this.isPageDown) {
						draw_r1 = new Rect(0, top + length, w, top + h);
						view_r1 = new Rect(0, top, w, top + h - length);
						draw_r2 = new Rect(0, top, w, top + length);
						view_r2 = new Rect(0, top + h - length, w, top + h);
					} else {
						draw_r1 = new Rect(0, top, w, top + h - length);
						view_r1 = new Rect(0, top + length, w, top + h);
						draw_r2 = new Rect(0, top + h - length, w, top + h);
						view_r2 = new Rect(0, top, w, top + length);
					}
					break;
				case 6:// horizontal slide with left shadow
					if (this.isPageDown) {
						draw_r1 = new Rect(length, 0, w, h);
						view_r1 = new Rect(0, 0, w - length, h);
						// length can exceed w here because l includes the shadow, so the left edge
						// is clamped to 0.
						draw_r2 = new Rect(length < w ? w - length : 0, 0, w, h);
						view_r2 = draw_r2;
						shadowRect = new Rect(w - length, 0, w - length + shadow_width, h);
					} else {
						draw_r2 = new Rect(w - length, 0, w, h);
						view_r2 = new Rect(0, 0, length, h);
						draw_r1 = new Rect(length, 0, w, h);
						view_r1 = draw_r1;
						shadowRect = new Rect(length, 0, length + shadow_width, h);
					}
					break;
				case 7:// vertical slide with bottom shadow
					if (this.isPageDown) {
						draw_r1 = new Rect(0, length, w, h);
						view_r1 = new Rect(0, 0, w, h - length);
						draw_r2 = new Rect(0, h - length, w, h);
						view_r2 = draw_r2;
						shadowRect_b = new Rect(0, h - length, w, h - length
								+ this.shadow_width);
					} else {
						draw_r2 = new Rect(0, h - length, w, h);
						view_r2 = new Rect(0, 0, w, length);
						draw_r1 = new Rect(0, length, w, h);
						view_r1 = draw_r1;
						shadowRect_b = new Rect(0, length, w, length + this.shadow_width);
					}
					break;
				default:// cross-fade
					tag1 = this.bm2;
					tag2 = this.bm1;
					draw_paint1 = new Paint();
					draw_paint2 = new Paint();
					// The alphas add up to about 255. At half the duration each is 127 after
					// integer division.
					draw_paint1.setAlpha(255 * time / this.mDuration);
					draw_paint2.setAlpha(255 * (this.mDuration - time) / this.mDuration);
					draw_r1 = draw_r2 = view_r1 = view_r2 = new Rect(0, 0, w, h);
				}
	
				// Rectangles of zero size are skipped, such as bm2's strip at length 0.
				if (draw_r1.width() > 0 && draw_r1.height() > 0)
					canvas.drawBitmap(tag1, draw_r1, view_r1, draw_paint1);
				if (draw_r2.width() > 0 && draw_r2.height() > 0)
					canvas.drawBitmap(tag2, draw_r2, view_r2, draw_paint2);
	
				if (shadowRect != null && this.shadow_l != null)
					canvas.drawBitmap(shadow_l, new Rect(0, 0,
							shadow_l.getWidth(), shadow_l.getHeight()), shadowRect,
							null);
				if (shadowRect_b != null && this.shadow_b != null)
					canvas.drawBitmap(shadow_b, new Rect(0, 0,
							shadow_b.getWidth(), shadow_b.getHeight()),
							shadowRect_b, null);
	
				// In vertical push the moving pages cover the status bar, so it is drawn again on
				// top at its own position.
				if (this.animateType == 4 && act.showStatusbar()) {
					canvas.save();
					canvas.translate(0, act.statusLay.getTop());
					act.statusLay.draw(canvas);
					canvas.restore();
				}
			} catch (OutOfMemoryError e) {
				A.error(e);
			} catch (Exception e) {
				if (!T.isRecycled(bm1)) {
					canvas.drawBitmap(bm1, new Rect(0, 0, bm1.getWidth(), bm1.getHeight()), new Rect(0, 0, this.getWidth(), this.getHeight()), null);
				}
				A.error(e);
			} finally {
				this.isDrawing = false;
			}
			// time was clamped to mDuration above, so the animation ends on the first frame drawn
			// at or after the full duration.
			if (time >= this.mDuration) {
				Log.i("MR2", "draw(********): " + time + ", drawCount:" + this.drawCount + ", msgCount:" + this.msgCount);
				doFinishAnimation();
				act.flippingAnimationTime = 0;
			}
		}
	}

	/**
	 * Resets to idle and recycles bm1 but not bm2. The callback gets Finished(true) only when the
	 * activity is still alive.
	 */
	public void doFinishAnimation() {
		animateState = 0;
		setBitmap1(null);
		setBackgroundDrawable(null);
		setImageDrawable(null);
		this.setTag(null);

		this.setVisibility(View.GONE);
		final ActivityTxt act = ActivityTxt.selfPref;
		if (act == null || act.isFinishing()) return;
		act.contentLay.setAnimationState(false);
		act.contentLay.invalidate();
		if (this.afterFlipCurl != null)
			this.afterFlipCurl.Finished(true);
	}

	public void setImmeriveMode(boolean value) {
		this.immersive_draw_mode = value;
	}
}
