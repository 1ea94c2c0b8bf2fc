/*
 * Serial link over a device file. open sets the line's baud rate and raw mode with stty, then
 * opens the file once for reading and once for writing. open uses whatever the setters left and
 * throws when no port is set. write flushes each frame, and read polls until it has the bytes or
 * the timeout passes.
 */
package com.pax.uart.api;

import android.content.Context;

import com.pax.commonlib.comm.IComm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The serial port, through its device file
 */
public class CommUart implements IComm {
	private Context context;
	private String comPort;
	private int baudrate;
	private FileInputStream in;
	private FileOutputStream out;

	public CommUart(Context context) {
		this.context = context;
	}

	public void setComPort(String comPort) {
		this.comPort = comPort;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	@Override
	public void open() throws IOException {
		if(comPort == null) {
			throw new IOException("no port set");
		}
		// baud rate and raw mode
		Process stty = new ProcessBuilder("stty", "-F", comPort, String.valueOf(baudrate), "raw", "-echo").inheritIO().start();
		// A non-zero stty exit code fails open before any stream exists.
		try {
			if(stty.waitFor() != 0) {
				throw new IOException("stty failed on " + comPort);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		in = new FileInputStream(comPort);
		out = new FileOutputStream(comPort);
	}

	@Override
	public void close() throws IOException {
		// The null checks let close run even when open never reached the streams.
		if(in != null) {
			in.close();
		}
		if(out != null) {
			out.close();
		}
	}

	@Override
	public void write(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	// polls available() until len bytes are in or the timeout runs out
	@Override
	public byte[] read(int len, int timeout) throws IOException {
		byte[] data = new byte[len];
		int got = 0;
		long end = System.currentTimeMillis() + timeout;
		while(got < len) {
			int n = in.available();
			if(n > 0) {
				// Never asks for more than len minus got; for example, with len 3, got 1 and 5
				// available, it reads 2.
				got += in.read(data, got, Math.min(n, len - got));
			}else if(System.currentTimeMillis() >= end) {
				break;
			}else {
				try {
					// Polls every 5 ms, and an interrupt ends the read early with whatever has
					// arrived; with timeout 0 it returns only bytes already available.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// A result shorter than len means a timeout or an interrupt, and BaiFuTong's read treats
		// any short result as a timeout.
		return Arrays.copyOf(data, got);
	}
}
