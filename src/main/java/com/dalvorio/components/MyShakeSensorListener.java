/*
 * Turns three-axis sensor readings into two reading gestures for ActivityTxt.selfPref. A shake is
 * two quick, opposite swings within 500 ms; it runs the action coded in A.doShakePhone, at most
 * once every 2 s. When tilt_turn_page is on, a tilt along z followed by a return toward the
 * resting z flings one page forward or back. onSensorChanged checks the activity state, passes
 * each event to do_tilt_event first, and then runs the shake detector on readings spaced more than
 * 60 ms apart. Each detector keeps the previous reading in fields, where -1 means no reading yet.
 */
package com.dalvorio.components;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;

import com.dalvorio.books.A;
import com.dalvorio.moonreaderpj.ActivityTxt;

public class MyShakeSensorListener implements SensorEventListener {
	
	private float last_sx = -1, last_sy ;
	private float last_sz;
	public float tilt_x = -1, tilt_y, tilt_z, tilt_base_z;
	public long tilt_down_time, tilt_up_time, tilt_center_time, tilt_hold_time, tilt_action_time;
	public boolean tilt_turn_page, tilt_paused;
	public int tilt_hold_count;
	
	private long lastShakeTime = -1, speedTime1 = -1, lastSensorUpdate = System.currentTimeMillis();
	private float sx_move1;

	public void onSensorChanged(SensorEvent event) {
		try {
			final ActivityTxt act = ActivityTxt.selfPref;
			if (act == null || act.isFinishing()) return;
			// When A.doShakePhone is 15 and tilt paging is off, events are ignored completely.
			if (A.doShakePhone == 15 && !tilt_turn_page) return;
			
			//for the tilt to turn page
			if (tilt_turn_page && !ActivityTxt.selfPref.isPaused && !A.isSpeaking && !A.isInAutoScroll)
				do_tilt_event(event);
			
			// While the activity is paused, shake detection continues only for action code 19,
			// which is handled below by stopping speech and unregistering the listener.
			if (ActivityTxt.selfPref.isPaused && A.doShakePhone != 19) return;
			
			long curTime = System.currentTimeMillis();
	    	if ((curTime - lastSensorUpdate) <=  60) return;	    	
	    	long diffTime = curTime - lastSensorUpdate;
	    	if (diffTime == 0) diffTime = 1;
	    	lastSensorUpdate = curTime;
	    	    	
	    	// A recorded first swing expires after 500 ms, so the opposite second swing must come
	    	// within that window.
	    	if (speedTime1 != -1 && curTime - speedTime1 > 500) speedTime1 = -1;
	    			    	
	    	float sx = event.values[0];
	    	float sy = event.values[1];
	    	float sz = event.values[2];
	    	
	    	// The first reading only sets the baseline, because there is nothing yet to compare it
	    	// with.
	    	if (last_sx == -1) {
	    		last_sx = sx;
	    		last_sy = sy;
	    		last_sz = sz;
	    		return;	    		
	    	}
	    	// speed is the change in the sum of the three axes per millisecond, times 10000. For
	    	// example, a sum that grows by 1.0 over 80 ms gives 1/80*10000 = 125.
	    	int speed = (int) ((sx + sy + sz - last_sx - last_sy - last_sz) / diffTime * 10000);	    	
	    	int xspeed = Math.abs(speed);

	    	int sx_move = (int) (sx - last_sx);
	    	int sy_move = (int) (sy - last_sy);
	    	// A swing needs an x or y change of more than 9 after truncation to int. Its speed
	    	// must be above 500, or above 400 once a first swing is already recorded.
	    	if ((Math.abs(sx_move) > 9 || Math.abs(sy_move) > 9) && (xspeed > 500 || speedTime1 != -1 && xspeed > 400)) {
	    		if (speedTime1 == -1) {
	    			speedTime1 = curTime;
	    			sx_move1 = sx_move;
	    		} else {
	    			//the direction could be right to left or from top to bottom;
	    			if ((sx_move1 < 0 && (sx_move > 8 || (sy_move > 8))) || (sx_move1 > 0 && (sx_move < -8 || (sy_move < -8)))) {
	    				if (act.isPaused && A.doShakePhone == 19) {
	    					if (A.isSpeaking) {
	    						act.stop_speak();
	    				    	act.unregisterShakeSensor();	    						
	    					}
				    	} else {
							// elapsedRealtime keeps a 2 s gap between two shake actions.
							if (SystemClock.elapsedRealtime() - lastShakeTime > 2000) {
								lastShakeTime = SystemClock.elapsedRealtime();
								act.doEvent(A.doShakePhone);
							}		    							 
				    	}
	    			}
	    		}
	    	}
	    	// The baseline moves on every accepted reading, whether or not a shake was detected.
	    	last_sx = sx;
	    	last_sy = sy;
	    	last_sz = sz;
		} catch (Exception ex) {
			A.error(ex);
		}		
	}
	
	private void do_tilt_event(SensorEvent event) {
		long wakeTime =	SystemClock.elapsedRealtime();
		float x = event.values[0], y = event.values[1], z = event.values[2];	
		try {
			// A tilt needs a previous reading, and tilt_x stays -1 until the finally block below
			// stores the first one.
			if (tilt_x == -1) return;
			int mx = (int) (x - tilt_x);
			int my = (int) (y - tilt_y);
			int mz = (int) (z - tilt_z);			
			int absX = Math.abs(mx);	
			int absY = Math.abs(my);	
			int absZ = Math.abs(mz);	
			//only for the horizontal/vertical
			boolean hori = Math.abs(y) - Math.abs(x) > 5;
			final int tilt_max_time = 1000; 
			// A jump of more than 4 in x or y is treated as moving the device, not tilting it. The
			// hold count resets and tilt_base_z becomes 10000, which blocks noConflict until a new
			// base is taken.
			if (absX > 4 || absY > 4) {
				tilt_hold_count = 0;
				tilt_base_z = 10000;
				return;
			}
			
			// A new base z is taken after more than three readings in a row with no change in any
			// axis, at most once every 500 ms. A base that differs from the old one clears any
			// pending tilt and ends this call.
			if (mx == 0 && my == 0 && mz == 0) {
				tilt_hold_count ++;
				if (tilt_hold_count > 3) {
					if (wakeTime - tilt_hold_time > 500) {
						tilt_hold_time = wakeTime;
						if (tilt_base_z != z) {
							tilt_up = 0;
							tilt_down = 0;
						}
						if (tilt_base_z != z) {
							tilt_base_z = z;
							Log.i("MR2", "base_z:" + tilt_base_z);
							return;
						}
					} 
				}
			} else
				tilt_hold_count = 0;
			float move = z - tilt_base_z;
			float absMove = Math.abs(move);
			float tilt_sensitivity = getSensivityValue(move);
			//only for the horizontal/vertical
			if (hori)
				tilt_sensitivity = tilt_sensitivity * 1.4f;
			
			// A tilt is only acted on when a base exists, at least 300 ms have passed since the
			// last page action, and the z change is at least as large as the x and y changes.
			boolean noConflict = tilt_base_z != 10000 && wakeTime - tilt_action_time > 300 && absZ >= absX && absZ >= absY;
			
			if (noConflict) {				
				// A downward tilt registers when move passes the threshold and outweighs any
				// pending up tilt. tilt_down keeps the largest peak seen.
				if (move > tilt_sensitivity && (tilt_up == 0 || absMove > -tilt_up)) {
					if (absMove > Math.abs(tilt_down)) tilt_down = move;
					tilt_down_time = wakeTime;
					tilt_up = 0;
					Log.i("MR2", "down:" + tilt_down_time + " move:"+move + " z:"+(int)z  + " tilt_sensitivity:"+tilt_sensitivity);
				}
				if (move < -tilt_sensitivity && (tilt_down == 0 || absMove > tilt_down)) {
					if (absMove > -tilt_up) tilt_up = move;
					tilt_up_time = wakeTime;
					tilt_down = 0;
					Log.i("MR2", "up:" + tilt_up_time + " move:"+move + " z:"+(int)z );
				}
				
				// Returning toward centre means move has shrunk below half the recorded peak. For
				// example, with tilt_down at 4, an absMove of 1.5 is under 2 and marks the centre
				// time.
				if ((tilt_down != 0 && absMove < tilt_down / 2) || (tilt_up != 0 && absMove < -tilt_up / 2 && absMove < 0.8)) {
					tilt_center_time = wakeTime;
					Log.i("MR2", "cednter:" + tilt_center_time + " move:"+move  + " z:"+(int)z);
				}
				
				if (tilt_down != 0) {
					// The page turns only when the return to centre comes within 1000 ms after the
					// tilt. A tilt left without a return for 1000 ms is discarded.
					if (tilt_center_time > tilt_down_time && tilt_center_time - tilt_down_time < tilt_max_time) {
						Log.i("MR2", "=========page down: " + tilt_down);
						int orient = A.tilt_forward;
						doTiltEvent(orient);
						tilt_action_time = wakeTime;
						tilt_up = 0;
						tilt_down = 0;
					} else {
						if (wakeTime - tilt_down_time >= tilt_max_time) {
							tilt_down = 0;
						}
					}
				}
				if (tilt_up != 0) {
					if (tilt_center_time > tilt_up_time && tilt_center_time - tilt_up_time < tilt_max_time) {
						Log.i("MR2", "----------page up: " + tilt_up);
						int orient = A.tilt_backward;
						doTiltEvent(orient);
						tilt_action_time = wakeTime;
						tilt_up = 0;
						tilt_down = 0;
					} else {
						if (wakeTime - tilt_up_time >= tilt_max_time) {
							tilt_up = 0;
						}						
					}						
				}				
			}

		} finally {
			// The reading is stored in finally so that every early return still updates the
			// previous values.
			tilt_x = x;
			tilt_y = y;
			tilt_z = z;			
		}
	}
	

	/**
	 * tilt_down holds a positive peak and tilt_up a negative one, and 0 in either means no tilt is
	 * pending.
	 */
	float tilt_down;
	float tilt_up;
	
    /**
     * An orient value of 0 flings forward with the down peak and 1 flings backward with the up
     * peak; any other value does nothing.
     */
    private void doTiltEvent(int orient) {
        if (orient == 0) {
			ActivityTxt.selfPref.flingPageScroll(true, tilt_down);    	
        } else if (orient == 1) {
			ActivityTxt.selfPref.flingPageScroll(false, tilt_up);    	
        }
    } 

    /**
     * A positive move uses the forward setting, and zero or a negative move uses the backward
     * setting.
     */
    private float getSensivityValue(float move) {   	
		float posImage;
		if (move > 0)
			posImage = A.tilt_forward_sensitive;
		else
			posImage = A.tilt_backward_sensitive;
		return posImage;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
