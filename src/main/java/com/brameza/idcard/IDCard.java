/*
 * Holds what IDcardReader.getIDCardInfo decodes from one card: nine text fields in the card's
 * order, with photo and fingerprint null unless they were requested. SW1 to SW3 are static, so
 * every instance shares one set.
 */
package com.brameza.idcard;

import android.graphics.Bitmap;

/**
 * 身份证内容. Codes stay as the card holds them (sex "1", nation "01").
 */
public class IDCard {

	/**
	 * The status bytes of the last failed find-card reply.
	 */
	public static byte SW1, SW2, SW3;

	public String name;
	public String sex;
	public String nation;
	public String birthDate;
	public String address;
	public String idNumber;
	public String authority;
	public String validFrom;
	public String validTo;
	/** Only when the photo was asked for. */
	public Bitmap photo;
	/** Only when the fingerprint was asked for. */
	public byte[] fingerprint;
}
