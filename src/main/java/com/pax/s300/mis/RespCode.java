/*
 * Maps status words to Chinese messages. The table starts as null, so initRespCodeTable must run
 * before getRespCodeMsg, because a lookup on a null table throws NullPointerException.
 */
package com.pax.s300.mis;

import java.util.Hashtable;

/**
 * Response code table
 *
 */
public class RespCode {
	
	/**
	 * Normal return
	 */
	public static int SUCCESS				   			                       = 0x9000;
	/**
	 * Keys are the unsigned status words, as Apdu.getStatus() gives them.
	 */
	public static Hashtable<Integer, String> respcodeArry;  

	/**
	 * Keys are autoboxed ints. The group from 0x6F00 to 0x6F05 covers card-level conditions such
	 * as user cancel (0x6F02) and timeout (0x6F03). The 0xD0xx codes cover connection,
	 * communication and response-parsing failures.
	 */
	public static void initRespCodeTable(){
		respcodeArry = new Hashtable<Integer, String>();
		respcodeArry.put(0x9000, "正确执行");
		
		respcodeArry.put(0x6581, "内存错误");
		respcodeArry.put(0x9000, "正确执行");
		respcodeArry.put(0x6700, "命令长度错误");
		respcodeArry.put(0x6900, "不能处理");
		respcodeArry.put(0x6985, "使用条件不满足");
		respcodeArry.put(0x6A00, "数据域有误");	
		respcodeArry.put(0x6A01, "功能不支持");
		respcodeArry.put(0x6A06, "P1P2参数有误");
		respcodeArry.put(0x6D00, "INS不支持或错误");
		respcodeArry.put(0x6E00, "无效CLA");
		
		respcodeArry.put(0x6F00, "数据无效");
		respcodeArry.put(0x6F01, "未输入PIN");
		respcodeArry.put(0x6F02, "用户取消");
		respcodeArry.put(0x6F03, "操作超时");	
		respcodeArry.put(0x6F04, "FALLBACK");
		respcodeArry.put(0x6F05, "加密处理失败");
		
		respcodeArry.put(0x6F30, "指令执行异常");
		respcodeArry.put(0x6F3E, "交易拒绝");
		respcodeArry.put(0x6F3F, "交易失败");
		respcodeArry.put(0x9403, "密钥索引不支持");
		respcodeArry.put(0xD001, "连接终端失败");
		respcodeArry.put(0xD002, "与终端通讯失败");
		respcodeArry.put(0xD003, "终端应答数据解析错误");
			
	}
	
	/**
	 * An unknown code falls back to "未知消息". For example, 0x6F02 returns "用户取消", while 0x1234 has
	 * no entry, so the default is returned.
	 */
	public static String getRespCodeMsg(int code){
		String msg = "未知消息";
		if(respcodeArry.get(code)!= null){
			msg = respcodeArry.get(code);
		}	
		return msg;
	}

}
