/*
 * Sends debug text to the Android log under one fixed tag, and formats bytes as space-separated
 * two-digit upper-case hex, such as "0A FF".
 */
package com.brameza.handset;

import android.util.Log;

/**
 * 调试输出工具
 */
public class util_debug {

	private static final String TAG = "BramezaHandset";

	public static void DebugLog(String msg){
		Log.d(TAG, msg);
	}

	public static String bytesToHexString(byte[] src){
		return bytesToHexString(src, src.length);
	}

	public static String bytesToHexString(byte[] src, int len){
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<len; i++)
			sb.append(String.format("%02X ", src[i] & 0xff));
		// The trim drops the space after the last byte; a len of 0 gives an empty string.
		return sb.toString().trim();
	}
}
