/*
 * Stand-in for the card terminal on the serial port: the device itself is not rebuilt. It starts
 * socat with a pty linked at /dev/ttyS1 (what connect("COM1") opens) and serves the frames on the
 * other end in a thread, answering the seven commands of Cmd.initCmdTable from what it is sent and
 * what its caller set on it. Needs root and Debian's socat.
 */
package com.pax.s300.stub;

import com.pax.commonlib.algo.Algo;
import com.pax.commonlib.convert.Convert;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TerminalStandIn {
	private static final String PORT = "/dev/ttyS1";
	private static final String OTHER = "/tmp/terminal-stand-in";
	// amounts above it go online
	private static final long FLOOR_LIMIT = 100000;

	// the terminal's identity, the card presented ('S', 'I' or 'T'; 0 for none) and the PIN keyed in
	public String model, vendor, productSN, customerSN, appVersion;
	public char cardType;
	public String track2, track3, pan, cardSeq, expiry, pin;
	public boolean chipUnreadable;

	// the keys it was loaded with, in clear
	public byte[] masterKey;
	public Map<String, byte[]> workKeys = new HashMap<String, byte[]>();
	private boolean lastOnline = false;

	private Process socat;

	public void start() throws Exception {
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + OTHER).inheritIO().start();
		for(int i = 0; i < 250 && !(new File(PORT).exists() && new File(OTHER).exists()); i++) {
			Thread.sleep(20);
		}
		final DataInputStream in = new DataInputStream(new FileInputStream(OTHER));
		final FileOutputStream out = new FileOutputStream(OTHER);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(true) {
						serve(in, out);
					}
				} catch (IOException e) {
					// socat has ended
				}
			}
		}).start();
	}

	public void stop() throws Exception {
		socat.destroy();
		socat.waitFor();
	}

	// reads one frame: 02, length, APDU, 03, LRC; answers with data then SW1 SW2 in a frame
	private void serve(DataInputStream in, OutputStream out) throws IOException {
		if(in.readByte() != 0x02) {
			return;
		}
		int len = in.readUnsignedShort();
		byte[] frame = new byte[len + 5];
		frame[1] = (byte) (len >> 8);
		frame[2] = (byte) len;
		in.readFully(frame, 3, len + 2);
		byte[] rsp;
		try {
			if(frame[len + 3] != 0x03 || frame[len + 4] != lrc(frame)) {
				throw new IllegalArgumentException("bad frame");
			}
			int lc = ((frame[7] & 0xff) << 8) | (frame[8] & 0xff);
			if(lc != len - 6) {
				throw new IllegalArgumentException("bad Lc");
			}
			Map<String, String> req = new HashMap<String, String>();
			for(String item : new String(frame, 9, lc).split("\\|")) {
				if(item.length() > 0) {
					req.put(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
				}
			}
			rsp = handle(frame[4], req);
		} catch (RuntimeException e) {
			rsp = answer("", 0x6A00);
		}
		byte[] answer = new byte[rsp.length + 5];
		answer[0] = 0x02;
		answer[1] = (byte) (rsp.length >> 8);
		answer[2] = (byte) rsp.length;
		System.arraycopy(rsp, 0, answer, 3, rsp.length);
		answer[rsp.length + 3] = 0x03;
		answer[rsp.length + 4] = lrc(answer);
		out.write(answer);
		out.flush();
	}

	private byte[] handle(byte ins, Map<String, String> req) {
		byte[] tdk = workKeys.get("TDK");
		byte[] tpk = workKeys.get("TPK");
		switch(ins) {
		case 0x11:
			return answer("model=" + model + "|vendor=" + vendor + "|productSN=" + productSN + "|customerSN=" + customerSN
					+ "|appVersion=" + appVersion, 0x9000);
		case 0x12:
			masterKey = Algo.tdes(Convert.bcd2Str(productSN.getBytes()).getBytes(), Convert.str2Bcd(req.get("masterKey")), 0);
			return answer("", 0x9000);
		case 0x13:
			if(masterKey == null) {
				return answer("", 0x6985);
			}
			workKeys.put(req.get("keyType"), Algo.tdes(masterKey, Convert.str2Bcd(req.get("keyData")), 0));
			return answer("", 0x9000);
		case 0x14:
			if(cardType != 0 && req.get("cardType").indexOf(cardType) >= 0) {
				return answer("cardType=" + cardType, 0x9000);
			}
			try {
				Thread.sleep(Integer.parseInt(req.get("timeout")) * 1000L);
			} catch (InterruptedException e) {
				// answers at once
			}
			return answer("", 0x6F03);
		case 0x15:
			if(tdk == null || tpk == null) {
				return answer("", 0x6985);
			}
			String magPan = track2.substring(0, track2.indexOf('='));
			return answer("cipherTrack2=" + encrypt(tdk, track2) + (track3 == null ? "" : "|cipherTrack3=" + encrypt(tdk, track3))
					+ "|pan=" + magPan + "|pinblock=" + pinBlock(tpk, magPan), 0x9000);
		case 0x16:
			lastOnline = false;
			if(chipUnreadable) {
				return answer("result=FALLBACK", 0x9000);
			}
			if(tdk == null || tpk == null) {
				return answer("", 0x6985);
			}
			String dateTime = req.get("dateTime");
			long amount = Long.parseLong(req.get("authAmt"));
			String result = "APPROVED";
			if(expiry.compareTo(dateTime.substring(2, 6)) < 0) {
				result = "DENIAL";
			}else if(amount > FLOOR_LIMIT) {
				result = "ONLINE";
				lastOnline = true;
			}
			// amount authorised, date, transaction type
			String iccData = "9F0206" + String.format("%012d", amount) + "9A03" + dateTime.substring(2, 8) + "9C01" + req.get("transType");
			return answer("result=" + result + "|pan=" + pan + "|cardSeq=" + cardSeq + "|expiry=" + expiry + "|track2Cipher="
					+ encrypt(tdk, track2) + "|pinBlock=" + pinBlock(tpk, pan) + "|iccData=" + iccData, 0x9000);
		case 0x17:
			if(!lastOnline) {
				return answer("", 0x6985);
			}
			lastOnline = false;
			// authorisation response code, then the issuer's data
			return answer("iccData=8A02" + Convert.bcd2Str(req.get("authRespCode").getBytes()) + req.get("onlineData"), 0x9000);
		default:
			return answer("", 0x6D00);
		}
	}

	private static byte[] answer(String data, int sw) {
		byte[] rsp = Arrays.copyOf(data.getBytes(), data.getBytes().length + 2);
		rsp[rsp.length - 2] = (byte) (sw >> 8);
		rsp[rsp.length - 1] = (byte) sw;
		return rsp;
	}

	// TDES of the text, zero-padded to 8-byte blocks, in hex
	private static String encrypt(byte[] key, String text) {
		return Convert.bcd2Str(Algo.tdes(key, Arrays.copyOf(text.getBytes(), (text.length() + 7) / 8 * 8), 1));
	}

	// ISO format 0: 0, PIN length, PIN, F padding, XOR 0000 and the PAN's 12 digits before the check digit
	private String pinBlock(byte[] tpk, String pan) {
		byte[] block = Convert.str2Bcd(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		byte[] panField = Convert.str2Bcd("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for(int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		return Convert.bcd2Str(Algo.tdes(tpk, block, 1));
	}

	private static byte lrc(byte[] frame) {
		byte lrc = 0;
		for(int i = 1; i < frame.length - 1; i++) {
			lrc ^= frame[i];
		}
		return lrc;
	}
}
