// Stand-in for WebSphere's JSP runtime skip exception, which no registry serves: a
// SkipPageException that prints its stack trace only when this logger traces (level FINEST).
package com.ibm.ws.jsp.runtime;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.SkipPageException;

public class WsSkipPageException extends SkipPageException {
	private static final Logger logger = Logger.getLogger(WsSkipPageException.class.getName());

	public void printStackTraceIfTraceEnabled() {
		if (logger.isLoggable(Level.FINEST))
			printStackTrace();
	}
}
