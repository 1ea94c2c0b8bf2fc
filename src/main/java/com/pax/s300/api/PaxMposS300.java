/*
 * Gives an Android app a single object for driving an S300 card terminal over a serial port
 * through the BaiFuTong protocol. connect must succeed first. It builds the shared proto link, and
 * every later request checks that link before doing anything. Each request builds a '|'-separated
 * key=value string and wraps it in an Apdu using the CLA/INS taken from Cmd.cmdTable. A new worker
 * thread then sends it through the synchronized dataSendAndRecv, and the reply's key=value text is
 * parsed into a result object. Results and errors reach the caller's listener through the
 * main-class handler, not on the worker thread.
 */
package com.pax.s300.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pax.commonlib.algo.Algo;
import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.dataformat.Apdu;
import com.pax.commonlib.init.CommonLibInit;
import com.pax.commonlib.log.AppDebug;
import com.pax.mpos.proto.baifutong.api.BaiFuTong;
import com.pax.mpos.proto.baifutong.api.BaiFuTongException;
import com.pax.s300.listener.CheckCardListener;
import com.pax.s300.listener.ConnectListener;
import com.pax.s300.listener.GetDeviceInfoListener;
import com.pax.s300.listener.LoadMasterKeyListener;
import com.pax.s300.listener.LoadWorkKeyListener;
import com.pax.s300.listener.MagProcessListener;
import com.pax.s300.listener.PBOCOnlineDataProcessListener;
import com.pax.s300.listener.StartPBOCListener;
import com.pax.s300.mis.Cmd;
import com.pax.s300.mis.Enum.CardType;
import com.pax.s300.mis.Enum.CmdType;
import com.pax.s300.mis.Enum.KeyType;
import com.pax.s300.mis.Enum.StartPBOCResultOption;
import com.pax.s300.mis.MagProcessResult;
import com.pax.s300.mis.MposDeviceInfo;
import com.pax.s300.mis.OnlineDataProcessResult;
import com.pax.s300.mis.PBOCOnlineData;
import com.pax.s300.mis.RespCode;
import com.pax.s300.mis.StartPBOCParam;
import com.pax.s300.mis.StartPBOCResult;
import com.pax.uart.api.CommUart;

import java.util.Hashtable;

/**
 * Singleton facade: getInstance creates the one instance, and every device call returns at once
 * and reports later through a listener.
 */
public class PaxMposS300 {
	private static final String TAG = "PaxMposS300";

	private Context context;
	/**
	 * Static and replaced on every connect call; every request method tests it for null and
	 * isConnected before starting a thread.
	 */
	private static BaiFuTong proto = null;
	private IComm icomm = null;
	private CommUart commUart;

	/**
	 * Set once by the first getInstance call and then reused, so the Context of that first call is
	 * the one kept.
	 */
	private static PaxMposS300 instance;

	/**
	 * Error and warning logging stay on whatever flag is passed; only debug, info and verbose
	 * follow it.
	 */
	private void setDebugInfoOpen(boolean flag) {
		AppDebug.DEBUG_D = flag;
		AppDebug.DEBUG_E = true;
		AppDebug.DEBUG_I = flag;
		AppDebug.DEBUG_V = flag;
		AppDebug.DEBUG_W = true;
	}

	/**
	 * The RespCode and Cmd tables are filled here before any request can look up a message or a
	 * command.
	 */
	private PaxMposS300(Context context) {
		this.context = context;
		RespCode.initRespCodeTable();
		Cmd.initCmdTable();
		CommonLibInit.init(context);
		setDebugInfoOpen(true);
	}

	/**
	 * The null check and assignment are not synchronized, so creating the instance on two threads
	 * at once can build two objects; a Context passed after the first call is ignored.
	 */
	public static PaxMposS300 getInstance(Context context) {
		if (instance == null) {
			instance = new PaxMposS300(context);
		}
		return instance;
	}

	/**
	 * Holds only the most recently started worker thread; each request overwrites it and nothing
	 * here joins or interrupts it.
	 */
	private Thread threadHandleDevice = null;

	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
	 * instance, and every posted listener callback runs on that thread.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Runs the whole open sequence on a new thread, because proto.connect blocks on serial I/O.
	 */
	public void connect(final String port, final ConnectListener listener) {
		threadHandleDevice = new Thread(new Runnable() {
			@Override
			public void run() {
				commUart = new CommUart(context);

				// Only COM1, COM2 and COM3 are mapped to device nodes; any other port string
				// leaves CommUart at whatever port it starts with, and a null port throws on the
				// worker thread.
				if(port.equals("COM1")) {
					commUart.setComPort("/dev/ttyS1");
				}else if(port.equals("COM2")) {
					commUart.setComPort("/dev/ttyS3");
				}else if(port.equals("COM3")) {
					commUart.setComPort("/dev/ttyS4");
				}
				commUart.setBaudrate(115200);
				// Replaces the shared proto on every call, so a second connect drops the reference
				// to the previous link without closing it.
				proto = new BaiFuTong(context, commUart);
				try {

					if(proto.connect()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onSucc();
							}
						});
					}else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A false return from connect and a thrown BaiFuTongException
								// produce the same 0xD001 error, so the listener cannot tell them
								// apart.
								listener.onError(0xD001, RespCode.getRespCodeMsg(0xD001));
							}
						});
					}
				}catch (final BaiFuTongException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD001, RespCode.getRespCodeMsg(0xD001));
						}
					});
				}
			}
		});
		threadHandleDevice.start();
	}

	/**
	 * Closes on a background thread and reports nothing back; proto keeps its reference after
	 * closing, so later requests depend on isConnected turning false.
	 */
	public void closeDevice() {
		threadHandleDevice = new Thread(new Runnable() {
			@Override
			public void run() {
				AppDebug.d(TAG, "try close device...");
				if (proto != null) {
					try {
						proto.close();
					} catch (BaiFuTongException e) {
						e.printStackTrace();
					}
				}
			}
		});
		threadHandleDevice.start();
	}

	/**
	 * Sends a bare command with no data and turns the key=value reply into an MposDeviceInfo.
	 */
	public void getDeviceInfo(final GetDeviceInfoListener listener) {

		// The same gate opens every request method: with no open link, 0xD002 is posted and no
		// worker thread is started.
		if(proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}

		threadHandleDevice = new Thread(new Runnable() {
			@Override
			public void run() {
				Cmd cmd = Cmd.cmdTable.get(CmdType.GET_DEVICE_INFO);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS);
				// A null return means the send or receive threw inside dataSendAndRecv; it is
				// reported as 0xD002, the same code as a missing link.
				final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);

				if(apduRecv == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
						}
					});
					return;
				}

				// Once the status check passes, a null body is reported separately as 0xD003.
				if(apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}

				byte[] respData = apduRecv.getRspData();

				if(respData == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD003, RespCode.getRespCodeMsg(0xD003));
						}
					});
					AppDebug.e(TAG, "no resp data");
					return;
				}

				// Keys absent from the reply leave the matching MposDeviceInfo fields unset, and a
				// malformed reply yields an info object with no fields set.
				final MposDeviceInfo deviceInfo = parseDeviceInfo(respData);

				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onSucc(deviceInfo);
					}
				});
			}
		});
		threadHandleDevice.start();
	}

	/**
	 * Needs the product SN to build the encryption key, so it first calls getDeviceInfo and only
	 * sends the key from that success callback, costing two round trips.
	 */
	public void loadMasterKey(final byte[] masterKey, final LoadMasterKeyListener listener) {

		if(proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}

		// Errors from getDeviceInfo are forwarded unchanged. They already arrive on the handler
		// thread, so no second post is needed.
		getDeviceInfo(new GetDeviceInfoListener() {
			@Override
			public void onSucc(final MposDeviceInfo devInfo) {
				threadHandleDevice = new Thread(new Runnable() {
					@Override
					public void run() {
						// the master key is encrypted with a key derived from the product SN
						String doubleSn = Convert.bcd2Str(devInfo.getProductSN().getBytes());
						// The product SN string is passed through bcd2Str and its bytes are used
						// as the key for Algo.tdes over masterKey. A product SN that getDeviceInfo
						// left unset makes getProductSN null, which fails here on the worker
						// thread.
						byte[] cipherMasterKey = Algo.tdes(doubleSn.getBytes(), masterKey, 1);
						// Only the enciphered key leaves the app; it goes out as
						// masterKey=<bcd2Str of the cipher bytes>, and it is not written to the
						// debug log.
						String sendData = "masterKey=" + Convert.bcd2Str(cipherMasterKey);

						AppDebug.d(TAG, "send master key data");
						Cmd cmd = Cmd.cmdTable.get(CmdType.LOAD_MASTER_KEY);
						Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte) 0, (byte) 0, sendData.getBytes());
						final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);

						if(apduRecv == null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
								}
							});
							return;
						}

						if(apduRecv.getStatus() != RespCode.SUCCESS) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
								}
							});
							AppDebug.e(TAG, "resp code != 9000");
							return;
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onSucc();
							}
						});

					}
				});
				threadHandleDevice.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				listener.onError(errCode, errDesc);
			}
		});

	}

	/**
	 * Sends keyType=<name of the enum>|keyData=<bcd2Str of workKey> and returns the same keyType
	 * on success, so one listener can follow several loads.
	 */
	public void loadWorkKey(final KeyType keyType ,final byte[] workKey, final LoadWorkKeyListener listener) {

		if(proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}

		threadHandleDevice = new Thread(new Runnable() {
			@Override
			public void run() {
				String sendData = "keyType="+keyType.toString();
				sendData += "|keyData="+Convert.bcd2Str(workKey);

				// Logs only the key type; the key bytes are left out of the debug log, unlike the
				// full sendData logged by the other requests.
				AppDebug.d(TAG, "send data string: keyType=" + keyType.toString());

				Cmd cmd = Cmd.cmdTable.get(CmdType.LOAD_WORKING_KEY);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte) 0, (byte) 0, sendData.getBytes());
				final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);

				if(apduRecv == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
						}
					});
					return;
				}

				if(apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onSucc(keyType);
					}
				});

			}
		});
		threadHandleDevice.start();
	}

	/**
	 * Asks the terminal to wait for a card of the given kinds for timeout seconds and reports
	 * which kind was presented.
	 */
	public void checkCard(final CardType type, final int timeout, final CheckCardListener listener) {

		if(proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}

		threadHandleDevice = new Thread(new Runnable() {
			@Override
			public void run() {

				// Maps the requested CardType to its letter code. A CardType not listed here, such
				// as CLSS_CARD, is sent as an empty cardType= value.
				String inputType = "";
				if(type == CardType.MAGNETIC_CARD) {
					inputType = "S";
				}else if(type == CardType.IC_CARD) {
					inputType = "I";
				}else if(type == CardType.MAGNETIC_IC_CARD) {
					inputType = "SI";
				}else if(type == CardType.CLSS_MAG_IC_CARD) {
					inputType = "SIT";
				}

				String sendData = "cardType="+inputType;
				sendData += "|timeout="+timeout;

				AppDebug.d(TAG, "send data string: " + sendData);

				Cmd cmd = Cmd.cmdTable.get(CmdType.WAITING_CARD);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte) 0, (byte) 0, sendData.getBytes());
				// The receive wait is the card timeout plus five seconds, in milliseconds. For
				// timeout 60 it is 65000 ms, and dataSendAndRecv then allows 21666 ms for the
				// send.
				final Apdu apduRecv = dataSendAndRecv(apduSend, (timeout + 5) * 1000);

				if(apduRecv == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
						}
					});
					return;
				}

				if(apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}

				byte[] respData = apduRecv.getRspData();

				if(respData == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD003, RespCode.getRespCodeMsg(0xD003));
						}
					});
					AppDebug.e(TAG, "no resp data");
					return;
				}

				// Parsed on the worker thread; the map is only read inside the posted runnable.
				final Hashtable<String, String> items = parseKeyValue(respData);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if(items.size() != 0 && items.containsKey("cardType")) {
							CardType cardType = null;
							String cardTypeStr = items.get("cardType");
							if(cardTypeStr.equals("S")) {
								cardType = CardType.MAGNETIC_CARD;
							}else if(cardTypeStr.equals("I")) {
								cardType = CardType.IC_CARD;
							}else if(cardTypeStr.equals("T")) {
								cardType = CardType.CLSS_CARD;
							}else {
								listener.onError(0xD003, RespCode.getRespCodeMsg(0xD003));
								return;
							}
							listener.onSucc(cardType);
						}else {
							listener.onError(0xD003, RespCode.getRespCodeMsg(0xD003));
						}
					}
				});
			}
		});
		threadHandleDevice.start();
	}

	/**
	 * Runs a magnetic-stripe transaction for the amount string as given and collects the encrypted
	 * tracks, PAN and PIN block. The receive wait is again timeout plus five seconds in
	 * milliseconds.
	 */
	public void magProcess(final String amount,final int timeout, final MagProcessListener listener) {

		if(proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}

		threadHandleDevice = new Thread(new Runnable() {
			@Override
			public void run() {
				String sendData = "amount="+amount;
				sendData += "|timeout="+timeout;

				AppDebug.d(TAG, "send data string: " + sendData);

				Cmd cmd = Cmd.cmdTable.get(CmdType.MAG_CARD_PROCESS);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte) 0, (byte) 0, sendData.getBytes());
				final Apdu apduRecv = dataSendAndRecv(apduSend, (timeout + 5) * 1000);

				if(apduRecv == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
						}
					});
					return;
				}

				if(apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}

				byte[] respData = apduRecv.getRspData();

				if(respData == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD003, RespCode.getRespCodeMsg(0xD003));
						}
					});
					AppDebug.e(TAG, "no resp data");
					return;
				}

				final Hashtable<String, String> items = parseKeyValue(respData);

				handler.post(new Runnable() {
					@Override
					public void run() {
						MagProcessResult result = new MagProcessResult();

						// The cipher track values are kept as the raw bytes of their text, not
						// converted with str2Bcd as the PIN block is.
						if(items.containsKey("cipherTrack2")) {
							result.setCipherTrack2(items.get("cipherTrack2").getBytes());
						}

						if(items.containsKey("cipherTrack3")) {
							result.setCipherTrack3(items.get("cipherTrack3").getBytes());
						}

						if(items.containsKey("pan")) {
							result.setPan(items.get("pan"));
						}

						// Every field is optional. A reply with none of these keys still reaches
						// onSucc with an empty MagProcessResult.
						if(items.containsKey("pinblock")) {
							result.setPinblock(Convert.str2Bcd(items.get("pinblock")));
						}

						listener.onSucc(result);
					}
				});
			}
		});
		threadHandleDevice.start();
	}

	/**
	 * Starts a PBOC transaction using the type, amounts and date-time in param; the reply's result
	 * key says how the terminal decided.
	 */
	public void startPBOC(final StartPBOCParam param, final StartPBOCListener listener) {

		if(proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}

		threadHandleDevice = new Thread(new Runnable() {
			@Override
			public void run() {
				// The single transaction type byte is sent as its bcd2Str text, while the amounts
				// and date-time are sent as their string values unchanged.
				String sendData = "transType="+Convert.bcd2Str(new byte[] { param.getTransType() });
				sendData += "|authAmt="+param.getAuthAmount();
				sendData += "|otherAmt="+param.getOtherAmount();
				sendData += "|dateTime="+param.getDateTime();

				AppDebug.d(TAG, "send data string: " + sendData);

				Cmd cmd = Cmd.cmdTable.get(CmdType.START_PBOC);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte) 0, (byte) 0, sendData.getBytes());
				final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);

				if(apduRecv == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
						}
					});
					return;
				}

				if(apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}

				final byte[] respData = apduRecv.getRspData();

				if(respData == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD003, RespCode.getRespCodeMsg(0xD003));
						}
					});
					AppDebug.e(TAG, "no resp data");
					return;
				}

				// Unlike checkCard and magProcess, the reply is parsed on the handler thread
				// inside this runnable.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Hashtable<String, String> items = parseKeyValue(respData);
						StartPBOCResult result = new StartPBOCResult();
						// Only APPROVED, DENIAL, FALLBACK and ONLINE are accepted; any other value
						// stops with 0xD003. A reply without a result key still succeeds, with the
						// option left unset.
						if(items.containsKey("result")) {
							String optionResult = items.get("result");
							if(optionResult.equals("APPROVED")) {
								result.setOptionl(StartPBOCResultOption.APPROVED);
							}else if(optionResult.equals("DENIAL")) {
								result.setOptionl(StartPBOCResultOption.DENIAL);
							}else if(optionResult.equals("FALLBACK")) {
								result.setOptionl(StartPBOCResultOption.FALLBACK);
							}else if(optionResult.equals("ONLINE")) {
								result.setOptionl(StartPBOCResultOption.ONLINE);
							}else {
								listener.onError(0xD003, RespCode.getRespCodeMsg(0xD003));
								return;
							}
						}

						// track2Cipher is kept as the bytes of its text, while pinBlock and
						// iccData go through str2Bcd.
						if(items.containsKey("track2Cipher")) {
							result.setTrack2Cipher(items.get("track2Cipher").getBytes());
						}

						if(items.containsKey("pan")) {
							result.setPan(items.get("pan"));
						}

						if(items.containsKey("cardSeq")) {
							result.setCardSeq(items.get("cardSeq"));
						}

						if(items.containsKey("expiry")) {
							result.setExpiry(items.get("expiry"));
						}

						if(items.containsKey("pinBlock")) {
							result.setPinBlock(Convert.str2Bcd(items.get("pinBlock")));
						}

						if(items.containsKey("iccData")) {
							result.setIccData(Convert.str2Bcd(items.get("iccData")));
						}

						listener.onSucc(result);
					}
				});
			}
		});

		threadHandleDevice.start();
	}

    /**
     * Sends the host's authorisation response code and online data back to the terminal after an
     * ONLINE decision and returns its iccData.
     */
    public void onlineDataProcess(final PBOCOnlineData onlineData, final PBOCOnlineDataProcessListener listener) {
		if(proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}

		threadHandleDevice = new Thread(new Runnable() {
			@Override
			public void run() {
				String sendData = "authRespCode="+onlineData.getAuthRespCode();
				sendData += "|onlineData="+Convert.bcd2Str(onlineData.getOnlineData());

				AppDebug.d(TAG, "send data string: " + sendData);
				Cmd cmd = Cmd.cmdTable.get(CmdType.PBOC_ONLINE_PROCESS);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte) 0, (byte) 0, sendData.getBytes());
				final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);

				if(apduRecv == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(0xD002, RespCode.getRespCodeMsg(0xD002));
						}
					});
					return;
				}

				if(apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}

				// There is no separate null-body branch here; parseKeyValue turns a null or empty
				// body into an empty map, so the call still succeeds with no iccData.
				final byte[] respData = apduRecv.getRspData();
				final Hashtable<String, String> items = parseKeyValue(respData);

				// Built on the worker thread and only handed to the listener through the handler.
				final OnlineDataProcessResult result = new OnlineDataProcessResult();

				if(items.containsKey("iccData")) {
					result.setIccData(Convert.str2Bcd(items.get("iccData")));
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onSucc(result);
					}
				});
			}
		});
		threadHandleDevice.start();
    }

	// the send timeout is a third of the receive timeout
	private synchronized Apdu dataSendAndRecv(Apdu apduSend, int timeout)	{
		// Synchronized on the instance, so worker threads from overlapping requests queue here and
		// only one exchange uses proto at a time. With timeout 30000 the send gets 10000 ms and
		// the receive 30000 ms.
		byte[] sendData = apduSend.packReqBytes();

		try {
			proto.send(sendData, timeout/3);
			byte[] recvData = proto.recv(timeout);

			// The raw reply goes into a fresh Apdu, whose getStatus and getRspData callers then
			// compare against RespCode.SUCCESS and read for the body.
			Apdu apduRecv = new Apdu();
			apduRecv.setRspData(recvData);

			return apduRecv;

		} catch (BaiFuTongException e) {
			AppDebug.e(TAG, "send && recv error");
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Parses text like "model=X|vendor=Y" into a map, splitting each segment at its first '='. For
	 * example, "a=1|b=x=y" yields a→"1" and b→"x=y".
	 */
	private Hashtable<String, String> parseKeyValue(byte[] data) {
		Hashtable<String, String> items = new Hashtable<String, String>();

		// Null or empty input gives an empty map rather than null, so callers can call containsKey
		// without a null check.
		if(data == null || data.length <= 0) {
			return items;
		}

		// The bytes are decoded with the platform default charset. String.split drops trailing
		// empty strings, so "a=1|" gives one pair, while an empty segment in the middle has no '='
		// and fails the check below.
		String[] pairs = new String(data).split("\\|");
		for (int i = 0; i < pairs.length; ++ i) {
			// A single segment without '=' discards every pair already read and returns an empty
			// map, so callers see a malformed reply the same as a missing key.
			if (!pairs[i].contains("=")) {
				AppDebug.e(TAG, "data format error, not format \"key=value\"");
				return new Hashtable<String, String>();
			}
			int position = pairs[i].indexOf("=");
			String key = pairs[i].substring(0, position);
			String value = pairs[i].substring(position + 1);
			AppDebug.d(TAG, "key=\"" + key + "\"");
			// A repeated key keeps its last value, and "=v" stores an empty-string key.
			items.put(key, value);
		}

		return items;
	}

	/**
	 * Fills only the fields whose keys are present; unknown keys in the reply are ignored.
	 */
	private MposDeviceInfo parseDeviceInfo(byte[] data) {
		MposDeviceInfo deviceInfo = new MposDeviceInfo();
		Hashtable<String, String> items = parseKeyValue(data);

		if(items.containsKey("model")) {
			deviceInfo.setModel(items.get("model"));
		}
		if(items.containsKey("vendor")) {
			deviceInfo.setVendor(items.get("vendor"));
		}
		if(items.containsKey("productSN")) {
			deviceInfo.setProductSN(items.get("productSN"));
		}
		if(items.containsKey("customerSN")) {
			deviceInfo.setCustomerSN(items.get("customerSN"));
		}
		if(items.containsKey("appVersion")) {
			deviceInfo.setAppVersion(items.get("appVersion"));
		}

		return deviceInfo;
	}
}
