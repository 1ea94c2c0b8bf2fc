package com.pax.commonlib.comm;

import java.io.IOException;

/**
 * A byte link to the terminal
 */
public interface IComm {
	public void open() throws IOException;
	public void close() throws IOException;
	public void write(byte[] data) throws IOException;
	// reads len bytes, or fewer when the timeout (ms) runs out first
	public byte[] read(int len, int timeout) throws IOException;
}
