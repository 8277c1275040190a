// Stand-in for the transaction framework's class HiMessage: 持有报文体
package com.brinofen.message;

public class HiMessage {

	private final HiETF body;

	public HiMessage(HiETF body) {
		this.body = body;
	}

	public HiETF getETFBody() {
		return body;
	}
}
