/*
 * Checked exception carrying only a message, raised when an interface request fails.
 */
package com.qh.utils;

//接口请求失败异常
class ApiException extends Exception {

	ApiException(String sMssage){
		super(sMssage);
	}
}
