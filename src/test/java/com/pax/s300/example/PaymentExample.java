/*
 * Runs a chip-card payment as a chain of jobs. Each listener's onSucc prints its result and starts
 * the next job: connect, device info, master key, TPK, TDK, card check, PBOC start, online
 * processing, then closeDevice. Any onError prints the job, the code in hex and the message, then
 * closes the device. pay starts only the first job, and its loop idles the main looper so the
 * callbacks run, stopping once finished is set.
 */
package com.pax.s300.example;

import com.pax.commonlib.algo.Algo;
import com.pax.commonlib.convert.Convert;
import com.pax.s300.api.PaxMposS300;
import com.pax.s300.listener.CheckCardListener;
import com.pax.s300.listener.ConnectListener;
import com.pax.s300.listener.GetDeviceInfoListener;
import com.pax.s300.listener.LoadMasterKeyListener;
import com.pax.s300.listener.LoadWorkKeyListener;
import com.pax.s300.listener.PBOCOnlineDataProcessListener;
import com.pax.s300.listener.StartPBOCListener;
import com.pax.s300.mis.Enum.CardType;
import com.pax.s300.mis.Enum.KeyType;
import com.pax.s300.mis.MposDeviceInfo;
import com.pax.s300.mis.OnlineDataProcessResult;
import com.pax.s300.mis.PBOCOnlineData;
import com.pax.s300.mis.StartPBOCParam;
import com.pax.s300.mis.StartPBOCResult;
import com.pax.s300.stub.TerminalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A chip-card payment against the terminal stand-in, each job started from the listener of the
 * one before, printing each result. Run it with: mvn -B test -Dtest=PaymentExample
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {
	private static final byte[] MASTER_KEY = Convert.str2Bcd("0123456789ABCDEFFEDCBA9876543210");
	// work keys as the host sends them: encrypted under the master key
	private static final byte[] TPK = Algo.tdes(MASTER_KEY, Convert.str2Bcd("1C964F57D995648A55C131FAC8541261"), 1);
	private static final byte[] TDK = Algo.tdes(MASTER_KEY, Convert.str2Bcd("A1BA13C7DCAF8846544503BE9A28BE30"), 1);

	private PaxMposS300 mpos;
	/**
	 * Set by closeDevice, after success or after any error, and it ends the wait in pay.
	 */
	private boolean finished = false;

	@Test
	public void pay() throws Exception {
		TerminalStandIn terminal = new TerminalStandIn();
		terminal.model = "S300";
		terminal.vendor = "Maker";
		terminal.productSN = "8A4C2E61";
		terminal.customerSN = "C0001";
		terminal.appVersion = "2.1";
		// a chip card is presented and PIN 1234 keyed in
		terminal.cardType = 'I';
		terminal.track2 = "4000001234567899=25121011234567890";
		terminal.pan = "4000001234567899";
		terminal.cardSeq = "01";
		terminal.expiry = "2512";
		terminal.pin = "1234";
		terminal.start();
		try {
			mpos = PaxMposS300.getInstance(RuntimeEnvironment.getApplication());
			// Only the first job starts here; each later job starts from a callback run while the
			// loop below idles the looper.
			connect();
			// an app's main looper runs by itself; here it is idled until the last step
			for(int i = 0; i < 3000 && !finished; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
		} finally {
			// Stops socat even when the chain failed or an exception left the loop.
			terminal.stop();
		}
	}

	private void connect() {
		mpos.connect("COM1", new ConnectListener() {
			@Override
			public void onSucc() {
				System.out.println("connect: ok");
				getDeviceInfo();
			}

			@Override
			public void onError(int errcode, String msg) {
				error("connect", errcode, msg);
			}
		});
	}

	private void getDeviceInfo() {
		mpos.getDeviceInfo(new GetDeviceInfoListener() {
			@Override
			public void onSucc(MposDeviceInfo info) {
				System.out.println("getDeviceInfo: " + info.getModel() + " " + info.getVendor() + " SN " + info.getProductSN()
						+ " customer SN " + info.getCustomerSN() + " version " + info.getAppVersion());
				loadMasterKey();
			}

			@Override
			public void onError(int errcode, String msg) {
				error("getDeviceInfo", errcode, msg);
			}
		});
	}

	private void loadMasterKey() {
		mpos.loadMasterKey(MASTER_KEY, new LoadMasterKeyListener() {
			@Override
			public void onSucc() {
				System.out.println("loadMasterKey: ok");
				// TPK goes first; its listener then loads TDK, and TDK's listener moves on to
				// checkCard.
				loadWorkKey(KeyType.TPK, TPK);
			}

			@Override
			public void onError(int errcode, String msg) {
				error("loadMasterKey", errcode, msg);
			}
		});
	}

	private void loadWorkKey(KeyType keyType, byte[] key) {
		mpos.loadWorkKey(keyType, key, new LoadWorkKeyListener() {
			@Override
			public void onSucc(KeyType keyType) {
				System.out.println("loadWorkKey: " + keyType);
				// Branches on the key type the listener reports, so one method serves both loads.
				if(keyType == KeyType.TPK) {
					loadWorkKey(KeyType.TDK, TDK);
				}else {
					checkCard();
				}
			}

			@Override
			public void onError(int errcode, String msg) {
				error("loadWorkKey", errcode, msg);
			}
		});
	}

	private void checkCard() {
		// The timeout is 30 seconds; with cardType 'I' preset, the terminal answers at once when
		// the requested types include it.
		mpos.checkCard(CardType.CLSS_MAG_IC_CARD, 30, new CheckCardListener() {
			@Override
			public void onSucc(CardType cardType) {
				System.out.println("checkCard: " + cardType);
				startPBOC();
			}

			@Override
			public void onError(int errcode, String msg) {
				error("checkCard", errcode, msg);
			}
		});
	}

	private void startPBOC() {
		StartPBOCParam param = new StartPBOCParam();
		param.setTransType((byte) 0x00);
		// 200000 is above the terminal's FLOOR_LIMIT of 100000, so the result is ONLINE, the state
		// that command 0x17 needs.
		param.setAuthAmount("000000200000");
		param.setOtherAmount("000000000000");
		param.setDateTime("20251130120000");
		mpos.startPBOC(param, new StartPBOCListener() {
			@Override
			public void onSucc(StartPBOCResult result) {
				// The PIN block printed here is still encrypted under TPK.
				System.out.println("startPBOC: " + result.getOptionl() + " PAN " + result.getPan() + " seq " + result.getCardSeq()
						+ " expiry " + result.getExpiry() + " PIN block " + Convert.bcd2Str(result.getPinBlock())
						+ " ICC data " + Convert.bcd2Str(result.getIccData()));
				onlineDataProcess();
			}

			@Override
			public void onError(int errcode, String msg) {
				error("startPBOC", errcode, msg);
			}
		});
	}

	private void onlineDataProcess() {
		// the host's answer: approved, with its issuer data
		PBOCOnlineData data = new PBOCOnlineData();
		// In its answer the terminal puts 8A02 and "00" as hex text 3030 ahead of these bytes.
		data.setAuthRespCode("00");
		data.setOnlineData(Convert.str2Bcd("910A1122334455667788990A"));
		mpos.onlineDataProcess(data, new PBOCOnlineDataProcessListener() {
			@Override
			public void onSucc(OnlineDataProcessResult result) {
				System.out.println("onlineDataProcess: ICC data " + Convert.bcd2Str(result.getIccData()));
				closeDevice();
			}

			@Override
			public void onError(int errcode, String msg) {
				error("onlineDataProcess", errcode, msg);
			}
		});
	}

	private void closeDevice() {
		// Both the success path and every error path end here, so the chain stops the same way.
		mpos.closeDevice();
		System.out.println("closeDevice: done");
		finished = true;
	}

	private void error(String job, int errcode, String msg) {
		// toHexString prints, for example, 0x6985 as 6985.
		System.out.println(job + ": error " + Integer.toHexString(errcode) + " " + msg);
		closeDevice();
	}
}
