/*
 * Extends ViewPager so that paging can be switched off by either of two public flags. While
 * disabled or forceDisabled is set, it neither consumes nor intercepts touches. Otherwise it
 * behaves as the base class, except that failures during interception are logged instead of
 * thrown.
 */
package com.dalvorio.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvorio.books.A;

public class MyViewPager extends ViewPager
{	 
    public MyViewPager(Context context)
    {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public boolean disabled, forceDisabled;

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (disabled || forceDisabled) return false;
		
		return super.onTouchEvent(ev);
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		if (disabled || forceDisabled) return false;
		
		boolean ret = false;
		try {
			// An exception from the base class is logged and treated as "do not intercept".
			ret = super.onInterceptTouchEvent(event);
		} catch (Throwable e) {
			A.error(e);
		}
	    return ret;
    } 

}
