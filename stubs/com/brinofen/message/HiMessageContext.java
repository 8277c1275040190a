// Stand-in for the transaction framework's class HiMessageContext: 持有当前报文
package com.brinofen.message;

public class HiMessageContext {

	private final HiMessage currentMsg;

	public HiMessageContext(HiMessage currentMsg) {
		this.currentMsg = currentMsg;
	}

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}
}
