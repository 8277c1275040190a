// Stand-in for the transaction framework's class HiATCUtils: 交易域（GWA）工具
package com.brinofen.atc.common;

import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

public class HiATCUtils {

	// 报文体的 GWA 节点，不存在时新建
	public static HiETF getGWA(HiMessageContext ctx) {
		return ctx.getCurrentMsg().getETFBody().getChildNode("GWA");
	}

	// 把信息码记在 GWA.MSG_CD
	public static void addMsg(HiMessageContext ctx, String msgCd, String[] args) {
		getGWA(ctx).setChildValue("MSG_CD", msgCd);
	}
}
