/*
 * Supplies the Android thread id as the value of the Logback conversion word "tid". It reads the
 * id of whichever thread calls convert, not a value stored in the event.
 */
package com.motorola.ptt.frameworks.logger;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class ThreadIdConverter extends ClassicConverter {
	public static final String WORD = "tid";
	
	/* (non-Javadoc)
	 * @see ch.qos.logback.core.pattern.Converter#convert(java.lang.Object)
	 */
	@Override
	public String convert(ILoggingEvent values) {
		Integer tid = android.os.Process.myTid();
		return tid.toString();
	}
}
