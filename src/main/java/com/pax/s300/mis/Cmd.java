/*
 * Maps each CmdType to the CLA and INS bytes of its command. The static table starts as null, so
 * initCmdTable must run before cmdTable is read.
 */
package com.pax.s300.mis;

import java.util.Hashtable;

import com.pax.s300.mis.Enum.CmdType;

/**
 * 命令 CLA-INS 映射表
 * @see CmdType
 *
 */
public class Cmd {
	public byte CLA;
	public byte INS;
	public static Hashtable<CmdType, Cmd> cmdTable;
	public Cmd(byte CLA,byte INS) {
		this.CLA = CLA;
		this.INS = INS;
	}
	
	
	/**
	 * Every call builds a new table, replacing the old one. All seven entries share CLA 0x7e, and
	 * INS runs from 0x11 for GET_DEVICE_INFO to 0x17 for PBOC_ONLINE_PROCESS.
	 */
	public static void initCmdTable(){
		cmdTable = new Hashtable<CmdType,Cmd>();
		cmdTable.put(CmdType.GET_DEVICE_INFO, new Cmd((byte)0x7e, (byte)0x11));
		cmdTable.put(CmdType.LOAD_MASTER_KEY, new Cmd((byte)0x7e, (byte)0x12));
		cmdTable.put(CmdType.LOAD_WORKING_KEY,new Cmd((byte)0x7e, (byte)0x13));
		cmdTable.put(CmdType.WAITING_CARD, new Cmd((byte)0x7e, (byte)0x14));
		cmdTable.put(CmdType.MAG_CARD_PROCESS,new Cmd((byte)0x7e, (byte)0x15));
		cmdTable.put(CmdType.START_PBOC, new Cmd((byte)0x7e, (byte)0x16));
		cmdTable.put(CmdType.PBOC_ONLINE_PROCESS, new Cmd((byte)0x7e, (byte)0x17));
	}
}
