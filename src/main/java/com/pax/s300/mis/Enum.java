package com.pax.s300.mis;

public class Enum {
	/**
	 * 卡类型
	 *
	 */
	public enum CardType{
		/**
		 * 磁卡
		 */
		MAGNETIC_CARD,
		/**
		 * IC卡
		 */
		IC_CARD,
		/**
		 * 非接卡
		 */
		CLSS_CARD,
		/**
		 * 磁卡IC卡
		 */
		MAGNETIC_IC_CARD,
		/**
		 * 非接磁条卡
		 */
		CLSS_MAG_IC_CARD
	}
	/**
	 * 密钥类型
	 *
	 */
	public enum KeyType{
		/**
		 * 数据加密密钥
		 */
		TDK,
		/**
		 * PIN密钥
		 */
		TPK,
		/**
		 * MAC密钥
		 */
		TAK
	}
	/**
	 * startPboc 返回结果
	 */
	public enum StartPBOCResultOption {
		/**
		 * 读取IC卡卡数据成功，交易接受
		 */
		APPROVED,
		/**
		 * 读取IC卡卡数据成功，交易拒绝
		 */
		DENIAL,	
		/**
		 * 交易被终止，请走Fallback
		 */
		FALLBACK,
		/**
		 * 交易需要联机
		 */
		ONLINE;
	}
	
	/**
	 * Each constant needs an entry in Cmd.initCmdTable, or its lookup returns null.
	 */
	public enum CmdType 
	{
		/**
		 * 获取设备信息
		 */
		GET_DEVICE_INFO,
		/**
		 * 下载主密钥
		 */
		LOAD_MASTER_KEY, 
		/**
		 * 下载工作密钥
		 */
		LOAD_WORKING_KEY, 
		/**
		 * 等待刷卡
		 */
		WAITING_CARD, 
		/**
		 * 处理磁条卡序列
		 */
		MAG_CARD_PROCESS, 
		/**
		 * 读取IC卡
		 */
		START_PBOC, 
		/**
		 * 处理联机授权结果
		 */
		PBOC_ONLINE_PROCESS
	}
}
