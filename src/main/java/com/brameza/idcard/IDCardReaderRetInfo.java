/*
 * Pairs a result code with the decoded card; IDcardReader gives a card only with SUCCESS, and null
 * with every other code.
 */
package com.brameza.idcard;

/**
 * 读卡结果: errCode, and the card when one was read.
 */
public class IDCardReaderRetInfo {

	public static final int SUCCESS = 0;
	public static final int NO_CARD = 1;
	public static final int SAME_CARD = 2;
	public static final int SELECT_FAILED = 3;
	public static final int READ_FAILED = 4;
	public static final int NO_REPLY = 5;

	public final int errCode;
	public final IDCard card;

	public IDCardReaderRetInfo(int errCode, IDCard card) {
		this.errCode = errCode;
		this.card = card;
	}
}
