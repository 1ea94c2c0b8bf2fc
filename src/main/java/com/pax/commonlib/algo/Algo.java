package com.pax.commonlib.algo;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Algo {
	/**
	 * TDES in ECB mode with no padding: mode 1 encrypts, 0 decrypts. A 16-byte key is used as
	 * K1 K2 K1, a 24-byte key as K1 K2 K3; the data is a whole number of 8-byte blocks.
	 */
	public static byte[] tdes(byte[] key, byte[] data, int mode) {
		// A 16-byte key leaves bytes 16 to 23 zero here until K1 is copied into them below.
		byte[] key24 = Arrays.copyOf(key, 24);
		if(key.length == 16) {
			System.arraycopy(key, 0, key24, 16, 8);
		}
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			// A bad key, or data whose length is not a multiple of 8, ends up here as an unchecked
			// exception.
			throw new IllegalArgumentException(e);
		}
	}
}
