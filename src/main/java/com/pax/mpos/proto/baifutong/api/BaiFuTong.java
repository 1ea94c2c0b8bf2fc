package com.pax.mpos.proto.baifutong.api;

import android.content.Context;

import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.log.AppDebug;

import java.io.IOException;
import java.util.Arrays;

/**
 * One frame an APDU: 02, length (2 bytes, big-endian), payload, 03, LRC.
 * The LRC is the XOR of the length bytes, the payload and 03.
 */
public class BaiFuTong {
	private static final String TAG = "BaiFuTong";
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;

	private Context context;
	private IComm comm;
	private boolean connected = false;

	public BaiFuTong(Context context, IComm comm) {
		this.context = context;
		this.comm = comm;
	}

	// opens the link; false when it can't be opened
	public boolean connect() throws BaiFuTongException {
		// A failed open returns false rather than throwing.
		try {
			comm.open();
			connected = true;
		} catch (IOException e) {
			AppDebug.e(TAG, "open failed: " + e.getMessage());
			connected = false;
		}
		return connected;
	}

	public boolean isConnected() {
		return connected;
	}

	// writes to the link don't time out, so the timeout isn't used
	public void send(byte[] data, int timeout) throws BaiFuTongException {
		// Five bytes surround the payload. The length field holds at most 65535.
		byte[] frame = new byte[data.length + 5];
		frame[0] = STX;
		frame[1] = (byte) (data.length >> 8);
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[data.length + 3] = ETX;
		// ETX is set before the LRC because the LRC covers it. The LRC slot is still 0 then and
		// lrc() skips it.
		frame[data.length + 4] = lrc(frame);
		try {
			comm.write(frame);
		} catch (IOException e) {
			throw new BaiFuTongException("send failed: " + e.getMessage());
		}
	}

	// one frame's payload, read within timeout ms
	public byte[] recv(int timeout) throws BaiFuTongException {
		// One deadline covers both reads, so the whole frame must arrive within the timeout.
		long end = System.currentTimeMillis() + timeout;
		byte[] head = read(3, end);
		if(head[0] != STX) {
			throw new BaiFuTongException("bad frame head");
		}
		int len = ((head[1] & 0xff) << 8) | (head[2] & 0xff);
		// The head stays in the frame so that lrc() sees the length bytes.
		byte[] frame = Arrays.copyOf(head, len + 5);
		System.arraycopy(read(len + 2, end), 0, frame, 3, len + 2);
		if(frame[len + 3] != ETX || frame[len + 4] != lrc(frame)) {
			throw new BaiFuTongException("bad frame tail");
		}
		return Arrays.copyOfRange(frame, 3, len + 3);
	}

	public void close() throws BaiFuTongException {
		// Cleared before closing, so the flag is false even when close throws.
		connected = false;
		try {
			comm.close();
		} catch (IOException e) {
			throw new BaiFuTongException("close failed: " + e.getMessage());
		}
	}

	private byte[] read(int len, long end) throws BaiFuTongException {
		byte[] data;
		try {
			// The time left, floored at 0, so a passed deadline still gives one try at bytes
			// already waiting.
			data = comm.read(len, (int) Math.max(0, end - System.currentTimeMillis()));
		} catch (IOException e) {
			throw new BaiFuTongException("recv failed: " + e.getMessage());
		}
		// A short read is taken as a timeout.
		if(data.length < len) {
			throw new BaiFuTongException("recv timeout");
		}
		return data;
	}

	// XOR from the length bytes to ETX
	private static byte lrc(byte[] frame) {
		byte lrc = 0;
		// This skips STX and the last slot. For example, payload 00 gives 00^01^00^03 = 02.
		for(int i = 1; i < frame.length - 1; i++) {
			lrc ^= frame[i];
		}
		return lrc;
	}
}
