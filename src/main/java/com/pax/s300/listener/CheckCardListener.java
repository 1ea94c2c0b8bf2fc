/*
 * Callback for a card check: onSucc receives the detected CardType, and onError receives an error
 * code and message.
 */
package com.pax.s300.listener;

import com.pax.s300.mis.Enum.CardType;

public interface CheckCardListener {
	public void onSucc(CardType cardType);
	public void onError(int errcode, String msg);
}
