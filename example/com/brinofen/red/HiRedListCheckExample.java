// 示例启动：代替交易框架调用红名单检查，参数为 NAME=VALUE（NAME 可为 GWA.TX_CD 之类的路径）
package com.brinofen.red;

import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

public class HiRedListCheckExample {

	public static void main(String[] args) throws Exception {
		HiETF root = new HiETF();
		for (String arg : args) {
			// The limit of 2 keeps any later '=' inside the value; an argument without '=' gives a
			// one-element array, so nameValue[1] throws ArrayIndexOutOfBoundsException.
			String[] nameValue = arg.split("=", 2);
			root.setGrandChildNode(nameValue[0], nameValue[1]);
		}
		new HiRedListCheck().process(new HiMessageContext(new HiMessage(root)));
		// Prints the whole tree, so fields the check wrote, such as GWA.MSG_CD, show beside the
		// inputs.
		System.out.println(root);
	}
}
