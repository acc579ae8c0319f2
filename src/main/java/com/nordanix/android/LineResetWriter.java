/*
 * Keeps only the characters of the current unfinished line and outputs nothing; each newline,
 * flush or close discards what was buffered.
 */
package com.nordanix.android;

import java.io.Writer;

class LineResetWriter extends Writer {

	private StringBuilder buffer = new StringBuilder();
	
	private void clearBuffer() {
		if(buffer.length() > 0) {
			buffer.delete(0, buffer.length());
		}
	}
	
	@Override
	public void close() {
		clearBuffer();
	}

	@Override
	public void flush() {
		clearBuffer();
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		for(int i = 0; i < len; i++) {
			char c = cbuf[off + i];
			if(c == '\n') {
				clearBuffer();
				continue;
			}
			buffer.append(c);
		}
	}
}
