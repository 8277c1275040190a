// Stand-in for the transaction framework's class HiException: 带信息码的异常
package com.brinofen.exception;

public class HiException extends Exception {

	public HiException(String code, String text, Throwable cause) {
		super(code + ": " + text, cause);
	}
}
