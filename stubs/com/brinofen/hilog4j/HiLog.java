// Stand-in for the transaction framework's class HiLog: 取日志
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {

	public static Logger getLogger(HiMessage msg) {
		return new Logger(java.util.logging.Logger.getLogger("hilog4j"));
	}
}
