package com.pax.commonlib.dataformat;

import java.util.Arrays;

/**
 * A request packs as CLA INS P1 P2 Lc(2 bytes, big-endian) data; an answer is data then SW1 SW2.
 */
public class Apdu {
	private byte cla;
	private byte ins;
	private byte p1;
	private byte p2;
	private byte[] data = new byte[0];

	private int status;
	private byte[] rspData;

	public Apdu() {
	}

	public Apdu(byte cla, byte ins) {
		this.cla = cla;
		this.ins = ins;
	}

	public Apdu(byte cla, byte ins, byte p1, byte p2, byte[] data) {
		this(cla, ins);
		this.p1 = p1;
		this.p2 = p2;
		// The array is kept as given. A null here makes packReqBytes throw.
		this.data = data;
	}

	public byte[] packReqBytes() {
		// Lc always takes two bytes, even for empty data, so a request is at least 6 bytes.
		byte[] req = new byte[6 + data.length];
		req[0] = cla;
		req[1] = ins;
		req[2] = p1;
		req[3] = p2;
		req[4] = (byte) (data.length >> 8);
		req[5] = (byte) data.length;
		System.arraycopy(data, 0, req, 6, data.length);
		return req;
	}

	public void setRspData(byte[] rsp) {
		int len = rsp.length - 2;
		// The last two bytes are the status, so 90 00 gives 0x9000. Fewer than two bytes throws.
		status = ((rsp[len] & 0xff) << 8) | (rsp[len + 1] & 0xff);
		// An answer of only SW1 SW2 leaves rspData null.
		rspData = len > 0 ? Arrays.copyOf(rsp, len) : null;
	}

	// SW1SW2, unsigned
	public int getStatus() {
		return status;
	}

	// the answer's data, or null when it has none
	public byte[] getRspData() {
		return rspData;
	}
}
