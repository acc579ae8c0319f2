/*
 * Declares what a service implementation must provide: status and count queries, key lookups and
 * removal, mode and level settings, event and message notification, string resolution, and the
 * start, stop, pause and release lifecycle.
 */
package com.nordanix.android;

public interface ServiceBridge 
{
	public boolean isActive();	
	public int getCount();
	public boolean isReady();
	public String getName();
	public boolean hasKey(String p0);
	public String getValue(String p0);
	public void removeKey(String p0);
	public void notifyMessage(String p0);
	public void setMode(int p0);
	public void reset();
	public void setLevel(int p0);
	public int getIndex(String p0);
	public void onEvent(int p0);
	public void start();
	public void stop();
	public void pause();
	public void release();
	public String resolveString(int p0, String p1);
}
