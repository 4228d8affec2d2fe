/*
 * Shared error codes and result keys. ERR_SUCCESS (0) is what DAClient and MsgRequestor compare
 * server error codes against.
 */
package com.elrevio.deliveryalarm;

public class LibGlobal
{	
	public static final String KEY_ERROR	= "error";
	public static final String KEY_ERRORMSG	= "errormsg";
	
	public static final int ERR_SUCCESS			= 0;	// 성공
	public static final int ERR_FAIL			= -1;  	// 실패
	public static final int ERR_NOT_INITIALIZE	= -2;	// 생성되지 않음
	public static final int ERR_NOTFOUND_PARAMETER = -3;	// 인자를 찾지 못함
	public static final int ERR_SQL_EXCEPTION 	= -4;
}
