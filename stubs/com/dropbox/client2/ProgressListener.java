/*
 * Stand-in for com.dropbox.client2.ProgressListener (Dropbox SDK v1, not served): told how many
 * bytes of an upload or download have moved so far, and of how many.
 */
package com.dropbox.client2;

/**
 * The SDK's class also has progressInterval(), which this stub lacks.
 */
public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
