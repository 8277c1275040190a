// Stand-in for the transaction framework's class Logger: 转交 java.util.logging
package com.brinofen.hilog4j;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger log;

	Logger(java.util.logging.Logger log) {
		this.log = log;
	}

	public boolean isInfoEnabled() {
		return log.isLoggable(Level.INFO);
	}

	public void info(String text) {
		log.info(text);
	}
}
