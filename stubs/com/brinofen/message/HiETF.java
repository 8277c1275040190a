// Stand-in for the transaction framework's class HiETF: 报文树，只含本服务及 HiATCUtils 调用的成员
package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiETF {

	// 子节点：值为 String（叶子）或 HiETF（子树）
	private final Map<String, Object> children = new LinkedHashMap<String, Object>();

	public String getChildValue(String name) {
		Object child = children.get(name);
		return child instanceof String ? (String) child : null;
	}

	public void setChildValue(String name, String value) {
		children.put(name, value);
	}

	// 取子树，不存在时新建
	public HiETF getChildNode(String name) {
		Object child = children.get(name);
		if (!(child instanceof HiETF)) {
			child = new HiETF();
			children.put(name, child);
		}
		return (HiETF) child;
	}

	// 路径如 GWA.MSG_CD，沿途节点不存在时新建
	public void setGrandChildNode(String path, String value) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			setChildValue(path, value);
		} else {
			getChildNode(path.substring(0, dot)).setGrandChildNode(path.substring(dot + 1), value);
		}
	}

	public String toString() {
		return children.toString();
	}
}
