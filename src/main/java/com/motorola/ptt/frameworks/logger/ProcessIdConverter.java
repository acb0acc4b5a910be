/*
 * Supplies the Android process id as the value of the Logback conversion word "pid". It ignores
 * the event and reads the id at each conversion.
 */
package com.motorola.ptt.frameworks.logger;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class ProcessIdConverter extends ClassicConverter {
	public static final String WORD = "pid";
	
	/* (non-Javadoc)
	 * @see ch.qos.logback.core.pattern.Converter#convert(java.lang.Object)
	 */
	@Override
	public String convert(ILoggingEvent values) {
		Integer pid = android.os.Process.myPid();
		return pid.toString();
	}
}
