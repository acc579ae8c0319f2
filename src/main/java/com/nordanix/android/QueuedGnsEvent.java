/*
 * Each event adds itself to GlobalNavActivity.eventQueue when constructed. fire passes its fields
 * to GluJNICallback.gnsEvent and removes the queue's first element, so events must be fired in
 * queue order.
 */
package com.nordanix.android;

public class QueuedGnsEvent {

	public QueuedGnsEvent(int eventType_, int eventParam_, byte[] payload_, char[] titleText) {
		this.eventType = eventType_;
		this.eventParam = eventParam_;
		this.payload = payload_;
		this.chars = titleText; 

		GlobalNavActivity.eventQueue.add(this);
	}

	public void fire() {
		GluJNICallback.gnsEvent(eventType, eventParam, payload, chars);
		GlobalNavActivity.eventQueue.removeElementAt(0);
	}

	int eventType;
	int eventParam;
	byte[] payload;
	char[] chars;
}
