/*
 * JUnit tests under Robolectric that drive PaxMposS300 against a fresh TerminalStandIn for each
 * test, started in setUp and stopped in tearDown once the device is closed. Each job answers
 * through an Answer, whose await idles the main looper until a callback arrives, and ok then
 * asserts the error code is 0. Expected values follow from how the terminal handles each command:
 * it keeps the loaded keys in clear, picks PBOC outcomes from expiry and amount, and builds PIN
 * blocks and ICC data from its own fields.
 */
package com.pax.s300.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.commonlib.algo.Algo;
import com.pax.commonlib.convert.Convert;
import com.pax.s300.listener.CheckCardListener;
import com.pax.s300.listener.ConnectListener;
import com.pax.s300.listener.GetDeviceInfoListener;
import com.pax.s300.listener.LoadMasterKeyListener;
import com.pax.s300.listener.LoadWorkKeyListener;
import com.pax.s300.listener.MagProcessListener;
import com.pax.s300.listener.PBOCOnlineDataProcessListener;
import com.pax.s300.listener.StartPBOCListener;
import com.pax.s300.mis.Enum.CardType;
import com.pax.s300.mis.Enum.KeyType;
import com.pax.s300.mis.Enum.StartPBOCResultOption;
import com.pax.s300.mis.MagProcessResult;
import com.pax.s300.mis.MposDeviceInfo;
import com.pax.s300.mis.OnlineDataProcessResult;
import com.pax.s300.mis.PBOCOnlineData;
import com.pax.s300.mis.StartPBOCParam;
import com.pax.s300.mis.StartPBOCResult;
import com.pax.s300.stub.TerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.io.BufferedReader;

@RunWith(RobolectricTestRunner.class)
public class PaxMposS300Test {
	/**
	 * These keys are in clear; loadKeys sends the work keys encrypted under MASTER_KEY, and the
	 * terminal decrypts them, so assertions compare against these values.
	 */
	private static final byte[] MASTER_KEY = Convert.str2Bcd("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] TPK = Convert.str2Bcd("1C2D3E4F5061728394A5B6C7D8E9FA0B");
	private static final byte[] TDK = Convert.str2Bcd("A1B2C3D4E5F60718293A4B5C6D7E8F90");
	/**
	 * The track is 34 characters, so the terminal zero-pads it to 40 bytes, five TDES blocks,
	 * before encrypting.
	 */
	private static final String TRACK2 = "4000001234567899=25121011234567890";

	private TerminalStandIn terminal;
	private PaxMposS300 mpos;

	// answers every listener, on the main looper
	static class Answer implements ConnectListener, GetDeviceInfoListener, LoadMasterKeyListener, LoadWorkKeyListener,
			CheckCardListener, MagProcessListener, StartPBOCListener, PBOCOnlineDataProcessListener {
		boolean done = false;
		Object result;
		/**
		 * errcode stays 0 after any onSucc, which is how ok tells success.
		 */
		int errcode;
		String msg;

		public void onSucc() { done = true; }
		public void onSucc(MposDeviceInfo info) { result = info; done = true; }
		public void onSucc(KeyType keyType) { result = keyType; done = true; }
		public void onSucc(CardType cardType) { result = cardType; done = true; }
		public void onSucc(MagProcessResult r) { result = r; done = true; }
		public void onSucc(StartPBOCResult r) { result = r; done = true; }
		public void onSucc(OnlineDataProcessResult r) { result = r; done = true; }
		public void onError(int errcode, String msg) { this.errcode = errcode; this.msg = msg; done = true; }

		// idles the main looper until the listener has answered
		Answer await() throws InterruptedException {
			// At most 3000 rounds of 10 ms, about 30 seconds, which covers the terminal sleeping a
			// checkCard timeout given in seconds.
			for(int i = 0; i < 3000 && !done; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			assertTrue("no answer", done);
			return this;
		}

		<T> T ok() throws InterruptedException {
			await();
			assertEquals("error " + msg, 0, errcode);
			// Unchecked cast to whatever type the caller assigns, such as MposDeviceInfo or
			// CardType; a wrong target type fails with ClassCastException at the call site.
			return (T) result;
		}
	}

	@Before
	public void setUp() throws Exception {
		terminal = new TerminalStandIn();
		terminal.model = "S300";
		terminal.vendor = "Maker";
		terminal.productSN = "8A4C2E61";
		terminal.customerSN = "C0001";
		terminal.appVersion = "2.1";
		terminal.pin = "1234";
		terminal.track2 = TRACK2;
		terminal.pan = "4000001234567899";
		terminal.cardSeq = "01";
		terminal.expiry = "2512";
		// The serving thread reads these fields on each command, so tests may change them
		// afterwards, as startPBOCOutcomes does; cardType left at 0 means no card is presented.
		terminal.start();
		mpos = PaxMposS300.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		// The device is closed first and the terminal's socat stopped after.
		closed();
		terminal.stop();
	}

	private void connect() throws InterruptedException {
		Answer a = new Answer();
		mpos.connect("COM1", a);
		a.ok();
	}

	// closes the device and waits until jobs answer "not connected"
	private boolean closed() throws InterruptedException {
		mpos.closeDevice();
		for(int i = 0; i < 100; i++) {
			Answer a = new Answer();
			mpos.getDeviceInfo(a);
			// 0xD002 is the code connectToNothingFailsAndJobsAnswerNotConnected expects from a job
			// when there is no link.
			if(a.await().errcode == 0xD002) {
				return true;
			}
			Thread.sleep(10);
		}
		// Returns false after 100 tries, about a second plus each job's answer time.
		return false;
	}

	private void loadKeys() throws InterruptedException {
		// The order is master key, then TPK, then TDK. The terminal answers 0x6985 to a work key
		// sent before a master key, and to magProcess or startPBOC until both work keys are in.
		Answer a = new Answer();
		mpos.loadMasterKey(MASTER_KEY, a);
		a.ok();
		a = new Answer();
		mpos.loadWorkKey(KeyType.TPK, Algo.tdes(MASTER_KEY, TPK, 1), a);
		a.ok();
		a = new Answer();
		mpos.loadWorkKey(KeyType.TDK, Algo.tdes(MASTER_KEY, TDK, 1), a);
		a.ok();
	}

	private StartPBOCParam pboc(String amount) {
		StartPBOCParam param = new StartPBOCParam();
		param.setTransType((byte) 0x00);
		param.setAuthAmount(amount);
		param.setOtherAmount("000000000000");
		param.setDateTime("20251130120000");
		return param;
	}

	@Test
	public void connectOpensCom1At115200() throws Exception {
		connect();
		// Reads the speed of the pty the terminal links at /dev/ttyS1, expecting the 115200 that
		// open set through stty.
		Process stty = new ProcessBuilder("stty", "-F", "/dev/ttyS1", "speed").start();
		assertEquals("115200", new BufferedReader(new InputStreamReader(stty.getInputStream())).readLine());
	}

	@Test
	public void closeDeviceEndsTheLink() throws Exception {
		connect();
		assertTrue(closed());
	}

	@Test
	public void getDeviceInfo() throws Exception {
		connect();
		Answer a = new Answer();
		mpos.getDeviceInfo(a);
		MposDeviceInfo info = a.ok();
		assertEquals("S300", info.getModel());
		assertEquals("Maker", info.getVendor());
		assertEquals("8A4C2E61", info.getProductSN());
		assertEquals("C0001", info.getCustomerSN());
		assertEquals("2.1", info.getAppVersion());
	}

	@Test
	public void loadMasterKey() throws Exception {
		connect();
		Answer a = new Answer();
		// The terminal decrypts the received key with a key made from productSN's hex text: 8
		// characters give 16 hex characters, a 16-byte TDES key. A match therefore means the key
		// arrived encrypted under that key.
		mpos.loadMasterKey(MASTER_KEY, a);
		a.ok();
		assertArrayEquals(MASTER_KEY, terminal.masterKey);
	}

	@Test
	public void loadWorkKey() throws Exception {
		connect();
		Answer a = new Answer();
		mpos.loadMasterKey(MASTER_KEY, a);
		a.ok();
		a = new Answer();
		// The terminal decrypts keyData with its master key and stores the result under the
		// keyType text, so TPK comes back in clear.
		mpos.loadWorkKey(KeyType.TPK, Algo.tdes(MASTER_KEY, TPK, 1), a);
		assertEquals(KeyType.TPK, a.ok());
		assertArrayEquals(TPK, terminal.workKeys.get("TPK"));
	}

	@Test
	public void checkCard() throws Exception {
		// With 'I' presented, the terminal answers at once when the requested types include it;
		// otherwise it sleeps the 5 seconds and answers 0x6F03.
		terminal.cardType = 'I';
		connect();
		Answer a = new Answer();
		mpos.checkCard(CardType.MAGNETIC_IC_CARD, 5, a);
		assertEquals(CardType.IC_CARD, a.ok());
	}

	@Test
	public void magProcess() throws Exception {
		terminal.cardType = 'S';
		connect();
		loadKeys();
		Answer a = new Answer();
		mpos.magProcess("000000000100", 10, a);
		MagProcessResult r = a.ok();
		assertEquals("4000001234567899", r.getPan());
		// cipherTrack2 holds hex text; decrypting it with TDK gives the track zero-padded to 40
		// bytes, and trim drops those zero characters.
		byte[] track2 = Algo.tdes(TDK, Convert.str2Bcd(new String(r.getCipherTrack2())), 0);
		assertEquals(TRACK2, new String(track2).trim());
		// ISO format 0 of PIN 1234 and the PAN
		assertEquals("041234FEDCBA9876", Convert.bcd2Str(Algo.tdes(TPK, r.getPinblock(), 0)));
	}

	@Test
	public void startPBOC() throws Exception {
		terminal.cardType = 'I';
		connect();
		loadKeys();
		Answer a = new Answer();
		mpos.startPBOC(pboc("000000000100"), a);
		// Amount 100 is within FLOOR_LIMIT 100000, and expiry 2512 is not before 2511, taken from
		// the date, so the outcome is APPROVED.
		StartPBOCResult r = a.ok();
		assertEquals(StartPBOCResultOption.APPROVED, r.getOptionl());
		assertEquals("4000001234567899", r.getPan());
		assertEquals("01", r.getCardSeq());
		assertEquals("2512", r.getExpiry());
		// The same block as in magProcess: 041234FFFFFFFFFF XOR 0000000123456789, which is 0000
		// and the 12 PAN digits before the check digit, gives 041234FEDCBA9876.
		assertEquals("041234FEDCBA9876", Convert.bcd2Str(Algo.tdes(TPK, r.getPinBlock(), 0)));
		// The data is 9F02 06 and the amount in 12 digits, then 9A 03 and 251130 from the date,
		// then 9C 01 and transaction type 00.
		assertEquals("9F02060000000001009A032511309C0100", Convert.bcd2Str(r.getIccData()));
	}

	@Test
	public void onlineDataProcess() throws Exception {
		terminal.cardType = 'I';
		connect();
		loadKeys();
		Answer a = new Answer();
		// 200000 is above FLOOR_LIMIT, so the result is ONLINE and the terminal marks the
		// transaction online; command 0x17 needs that mark, or it answers 0x6985.
		mpos.startPBOC(pboc("000000200000"), a);
		assertEquals(StartPBOCResultOption.ONLINE, ((StartPBOCResult) a.ok()).getOptionl());
		PBOCOnlineData data = new PBOCOnlineData();
		data.setAuthRespCode("00");
		data.setOnlineData(Convert.str2Bcd("910A1122334455667788990A"));
		a = new Answer();
		mpos.onlineDataProcess(data, a);
		OnlineDataProcessResult r = a.ok();
		// The answer is 8A02, then the response code "00" as hex text 3030, then the issuer data
		// as sent.
		assertEquals("8A023030910A1122334455667788990A", Convert.bcd2Str(r.getIccData()));
	}

	@Test
	public void connectToNothingFailsAndJobsAnswerNotConnected() throws Exception {
		Answer a = new Answer();
		// Expects connect on COM2 to fail with 0xD001; jobs started after that answer 0xD002.
		mpos.connect("COM2", a);
		assertEquals(0xD001, a.await().errcode);
		assertEquals("连接终端失败", a.msg);
		a = new Answer();
		mpos.checkCard(CardType.IC_CARD, 1, a);
		assertEquals(0xD002, a.await().errcode);
		assertEquals("与终端通讯失败", a.msg);
	}

	@Test
	public void terminalStatusWordsReachTheListener() throws Exception {
		connect();
		Answer a = new Answer();
		// This fresh terminal has no master key, so it answers status 0x6985, which reaches the
		// listener as the error code with its message.
		mpos.loadWorkKey(KeyType.TDK, TDK, a);
		assertEquals(0x6985, a.await().errcode);
		assertEquals("使用条件不满足", a.msg);
		a = new Answer();
		// cardType is still 0, so the terminal sleeps the 1-second timeout and answers 0x6F03.
		mpos.checkCard(CardType.CLSS_MAG_IC_CARD, 1, a);
		assertEquals(0x6F03, a.await().errcode);
		assertEquals("操作超时", a.msg);
	}

	@Test
	public void startPBOCOutcomes() throws Exception {
		terminal.cardType = 'I';
		connect();
		loadKeys();
		// APPROVED and ONLINE are in startPBOC and onlineDataProcess
		terminal.expiry = "2510";
		Answer a = new Answer();
		mpos.startPBOC(pboc("000000000100"), a);
		assertEquals(StartPBOCResultOption.DENIAL, ((StartPBOCResult) a.ok()).getOptionl());
		// The terminal checks this before the keys and the amount, so the outcome is FALLBACK
		// whatever they are.
		terminal.chipUnreadable = true;
		a = new Answer();
		mpos.startPBOC(pboc("000000000100"), a);
		assertEquals(StartPBOCResultOption.FALLBACK, ((StartPBOCResult) a.ok()).getOptionl());
	}
}
