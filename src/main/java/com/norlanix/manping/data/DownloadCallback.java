/*
 * Reports a download's start with its total bytes, its read progress, and its completion.
 */
package com.norlanix.manping.data;

public interface DownloadCallback {
	public void onStart(long totalBytes);
	public void onProgress(long readBytes);
	public void onCompleted(long totalBytes);
}
