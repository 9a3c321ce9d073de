/*
 * Drives the card-reader module over the handset serial port and implements DataTransInterface so
 * MultiReader can send and receive raw bytes through it. openReader opens and powers the port;
 * tryBaudrate and changeBaudrate reopen it at other rates and refresh the stream fields, which
 * every later read and write uses. Commands are framed byte arrays sent by commandReader, which
 * drains stale input, waits for a header, reads the length-prefixed body within one timeout and
 * checks an XOR sum. Failed replies increment RecvTimeoutCount and a good reply resets it to zero.
 */
package com.brameza.handset;

import android.content.Context;
import android.util.Log;

import com.brameza.idcard.IDCard;
import com.brameza.multireaderlib.DataTransInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReaderDriver implements DataTransInterface {
	private OutputStream mFileOutputStream;
	private InputStream mFileInputStream;
	/**
	 * Static, so the rate passed to either constructor applies to every instance and is what
	 * openReader opens the port with.
	 */
	private static int SERIAL_BAUDRATE = 115200;
	private static final int SWITCH_ZERO = 0;
	private static final int SWITCH_ONE = 1;
	private int RecvTimeoutCount = 0;
	private HandsetDriver handsetDriver;
	Context context;
	/**
	 * Timeout in milliseconds that commandReader uses for the whole reply, header and body
	 * together.
	 */
	private final long Tresponse = 200; // 读头应答延时0.2s
	/**
	 * The last commandReader result and its header-plus-body length are kept here; the array is
	 * null after a failed reply.
	 */
	private byte[] RecvData = null;
	private int RecvDataLen = 0;

	public ReaderDriver(int initBaudrate){
		SERIAL_BAUDRATE = initBaudrate;
		handsetDriver = HandsetDriver.getHandsetDriver();
	}
	public ReaderDriver() {
		handsetDriver = HandsetDriver.getHandsetDriver();
	}

	public void openReader() {
		handsetDriver.openSerialPort(SWITCH_ZERO, SERIAL_BAUDRATE);
		handsetDriver.RFID_ON();
		mFileOutputStream = handsetDriver.getOutputStream();
		mFileInputStream = handsetDriver.getInputStream();
		SetRecvTimeoutCount(0);
	}

	public void closeReader() {
		handsetDriver.closeSerialPort();
		handsetDriver.Power_OFF();
	}

	// 尝试波特率
	// SERIAL_BAUDRATE = 38400 返回 0
	// SERIAL_BAUDRATE = 57600 返回1
	// 调用前提，必须先打开读头设备（读头上电且处于工作状态）
	public int tryBaudrate() {
		// The index doubles as the return value: 0 means the module answered at 38400, 1 at 57600,
		// and -1 means both probes timed out.
		int[] BaudrateArray = new int[] { 38400, 57600 };
		for (int i = 0; i < BaudrateArray.length; i++) {
			handsetDriver.ReOpenPort(BaudrateArray[i]);
			mFileOutputStream = handsetDriver.getOutputStream();
			mFileInputStream = handsetDriver.getInputStream();
			byte ret = startFindIDCard();
			// startFindIDCard returns 0x01 only when commandReader got no valid reply, so status
			// 0x00 or 0x02 both prove the module answered at this rate.
			if (ret != (byte) 0x01) { // 只要不是读头超时，直接返回
				return i;
			}
		}
		return -1;
	}

	// 修改波特率
	// 调用前提，必须先打开读头设备（读头上电且处于工作状态）
	public int changeBaudrate(int baudrate) {
		Log.e("CardReader", "initBaudrate" + baudrate);
		// The frame is a five-byte header, the length 0x0007, request type 0x21, command 0x0f, the
		// rate as four big-endian bytes and a trailing checksum; for example, 115200 = 0x0001C200
		// gives data bytes 00 01 C2 00.
		byte[] cmd = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x69,
				(byte) 0x96, /* lenH */0x00, /* lenL */0x07, /* reqType */0x21,
				/* 命令号CMD */0x0f, /* data */(byte) (baudrate >> 24),
				(byte) (baudrate >> 16), (byte) (baudrate >> 8),
				(byte) baudrate, 0x00, };
		// The last byte is the XOR of all the bytes before it, so the XOR of the whole frame is
		// zero.
		cmd[cmd.length - 1] = xorchk(cmd, 0, cmd.length - 1);
		long t1 = System.currentTimeMillis();
		byte[] recvl = new byte[1024];
		int recvLen = 0;
		int trytimes = 0;
		byte[] head = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x69,
				(byte) 0x96 };
		try {
			// The drain is capped at one second, so a port that keeps receiving data cannot hold
			// the method here forever.
			while (mFileInputStream.available() > 0
					&& System.currentTimeMillis() - t1 < 1000)
				mFileInputStream.read(); // 清空历史数据
			mFileOutputStream.write(cmd);// 发送改变波特率命令
			t1 = System.currentTimeMillis();// 更新时间戳
			int tmplen = 0;
			while ((System.currentTimeMillis() - t1) < 2000) {// 等待返回数据，最久2.0s
				if (mFileInputStream.available() > 0) {
					byte[] tmp = new byte[512];
					tmplen = mFileInputStream.read(tmp);
					System.arraycopy(tmp, 0, recvl, recvLen, tmplen);
					recvLen += tmplen;
					if (recvLen > 10) {
						int headIndex = IndexOf(recvl, head);
						// The check waits until the bytes through headIndex + 9 have arrived (5
						// header + 2 length + 3 status); a reply with status 00 00 90 at offsets 7
						// to 9 counts as accepted.
						if (headIndex + head.length + 2 + 3 <= recvLen) {
							if (recvl[headIndex + 7] == 0
									&& recvl[headIndex + 8] == 0
									&& recvl[headIndex + 9] == (byte) 0x90) {
								// The local port follows the module to the new rate only after the
								// module has confirmed it, and the streams are fetched again
								// because the reopened port supplies new ones.
								boolean reopened = handsetDriver.ReOpenPort(baudrate);// 波特率修改正确，修改串口设备的波特率
								mFileOutputStream = handsetDriver.getOutputStream();
								mFileInputStream = handsetDriver.getInputStream();
								return reopened ? 0 : -1;
							}
						}
					}
				}
			}
			// 走到这里，超时
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Log.e("CardReader", "initBaudrate err");
		return -1;
	}

	// 起始查找身份证
	public byte startFindIDCard() {
		byte Status = 0;
		// Frame: header AA AA AA 96 69, length 0x0003, bytes 20 01 and checksum 0x22, which is the
		// XOR of every byte after the header.
		byte[] cmd = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
				(byte) 0x69, 0x00, 0x03, 0x20, 0x01, 0x22 };
		byte[] recvl = commandReader(cmd, Tresponse);
		if (recvl == null) {
			Status = (byte) 0x01;
			util_debug.DebugLog("startFindIDCard() return null\r\n");
		} else if (recvl[7] != 0
				|| (recvl[8] != 0 || (recvl[9] != (byte) 0x9f && recvl[9] != (byte) 0x80))) {
			Status = (byte) 0x02;
			// 保存卡状态
			IDCard.SW1 = recvl[7];
			IDCard.SW2 = recvl[8];
			IDCard.SW3 = recvl[9];
			util_debug.DebugLog("sw3="
					+ Integer.toHexString(IDCard.SW3));
		}
		return Status;
	}

	/**
	 * Returns the whole reply (7-byte header, body and zero padding) or null on a short,
	 * malformed, late or badly checksummed reply, or on any exception.
	 */
	private byte[] commandReader(byte[] cmd, long timeout) {
		byte[] recv = new byte[7];
		byte[] recvl = null;
		int recvlen = 0;
		RecvDataLen = 0;
		try {
			// 清串口接收Buf
			while (mFileInputStream.available() > 0) {
				mFileInputStream.read();
			}
			util_debug.DebugLog("串口调试Enter commandReader");
			mFileOutputStream.write(cmd);
			long TickCount = System.currentTimeMillis();
			// 接收头 7
			while (mFileInputStream.available() < recv.length
					&& (System.currentTimeMillis() - TickCount) < timeout) {
				Thread.sleep(10);
			}
			// 接收数据长度不足
			if (mFileInputStream.available() < 10) {
				util_debug.DebugLog("接收数据头小于10\r\n");
				RecvTimeoutCountInc();
				if (mFileInputStream.available() > 0) {
					int len = mFileInputStream.read(recv);
					util_debug.DebugLog("recv="
							+ util_debug.bytesToHexString(recv, len));
				}
				while (mFileInputStream.available() > 0) {
					mFileInputStream.read();
				}
				return null;
			}
			// 接收数据头
			if (mFileInputStream.read(recv) != recv.length
					|| recv[0] != (byte) 0xAA || recv[1] != (byte) 0xAA
					|| recv[2] != (byte) 0xAA || recv[3] != (byte) 0x96
					|| recv[4] != (byte) 0x69) {
				while (mFileInputStream.available() > 0) {
					mFileInputStream.read();
				}
				util_debug.DebugLog("接收数据头错误\r\n");
				if (mFileInputStream.available() > 0) {
					int len = mFileInputStream.read(recv);
					util_debug.DebugLog("recv="
							+ util_debug.bytesToHexString(recv, len));
				}
				return null;
			}
			// The big-endian length at header bytes 5 and 6 gives the body size, for example 00 04
			// means 4 more bytes.
			recvlen = (recv[5] & 0xFF) * 256 + (recv[6] & 0xFF);
			// The 2048 spare bytes let each read at offset 7 + RecvdLen ask for up to 2048 bytes
			// without going past the end, since RecvdLen stays below recvlen inside the loop.
			recvl = new byte[recv.length + recvlen + 2048];
			System.arraycopy(recv, 0, recvl, 0, recv.length);
			int RecvdLen = 0;
			while ((RecvdLen < recvlen)
					&& ((System.currentTimeMillis() - TickCount) < timeout)) {
				if (mFileInputStream.available() > 0) {
					int len = mFileInputStream.read(recvl,
							recv.length + RecvdLen, 2048);
					RecvdLen += len;
				}
			}
			// Bodies shorter than 4 bytes are rejected, which guarantees that the status bytes at
			// indexes 7 to 9 that callers read exist.
			if (RecvdLen < recvlen || recvlen < 4) {
				util_debug.DebugLog("接收剩余数据超时，" + "数据长度：" + recvlen + ","
						+ "接收数据长度：" + RecvdLen + "\r\n");
				RecvTimeoutCountInc();
				Log.e("commandReader()", "time out");
				while (mFileInputStream.available() > 0) {
					mFileInputStream.read();
				}
				return null;
			}
			while (mFileInputStream.available() > 0) {
				mFileInputStream.read();
			}
			// The XOR runs from the length bytes to the end of the buffer; the zero padding leaves
			// it unchanged, so a valid frame whose trailing checksum byte matches gives 0.
			if (xorchk(recvl, 5, recvl.length - 5) != 0)
				return null;
			SetRecvTimeoutCount(0);
		} catch (IOException ioe) {
			recvl = null;
		} catch (NullPointerException npe) {
			recvl = null;
		} catch (InterruptedException ie) {
			recvl = null;
		} catch (Exception e) {
			recvl = null;
		}
		RecvData = recvl;
		RecvDataLen = recv.length + recvlen;
		return recvl;
	}

	/**
	 * A plain forward search that returns the first index where pattern fully matches in s, or -1
	 * when there is no match or the pattern is longer than s.
	 */
	static int IndexOf(byte[] s, byte[] pattern) {
		int slen = s.length;
		int plen = pattern.length;
		boolean researchFlag = false;
		for (int i = 0; i <= slen - plen; i++) {
			researchFlag = false;
			for (int j = 0; j < plen; j++) {
				if (s[i + j] != pattern[j]) {
					researchFlag = true;
					break;
				}
			}
			if (!researchFlag) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * XOR of length bytes starting at offset; a result of 0 means a frame's checksum byte matches
	 * the bytes before it.
	 */
	private byte xorchk(byte[] b, int offset, int length) {
		int i;
		byte chk = 0;
		for (i = 0; i < length; i++)
			chk ^= b[offset + i];
		return chk;
	}

	/**
	 * Sends a single 20 02 frame, then for one second logs whatever arrives, up to 10 bytes per
	 * read into the same buffer; it is meant for checking the link by hand.
	 */
	public void testSerial() {
		byte[] cmd = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0x96, (byte) 0x69, 0x00, 0x03, 0x20, 0x02, 0x21 };
		try {
			mFileOutputStream.write(cmd);
			long TickCount = System.currentTimeMillis();
			byte[] recvl = new byte[cmd.length];
			while ((System.currentTimeMillis() - TickCount) < 1000) {
				if (mFileInputStream.available() > 0) {
					mFileInputStream.read(recvl, 0, cmd.length);
					Log.e("testSerial()", util_debug.bytesToHexString(recvl));
				}
			}
			Log.e("testSerial()", "test over");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int GetRecvTimeoutCount() {
		return RecvTimeoutCount;
	}

	public void SetRecvTimeoutCount(int count) {
		RecvTimeoutCount = count;
	}

	public void RecvTimeoutCountInc() {
		RecvTimeoutCount++;
	}

	@Override
	public void sendData(byte[] data, int datalen) {
		try {
			mFileOutputStream.write(data, 0, datalen);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int recvData(byte[] recvbuf, int offset) {
		try {
			if (mFileInputStream.available() > 0) {
				return mFileInputStream.read(recvbuf, offset, recvbuf.length
						- offset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void clear() {
		long t1 = System.currentTimeMillis();
		try {
			while (mFileInputStream.available() > 0
					&& System.currentTimeMillis() - t1 < 1000)
				mFileInputStream.read(); // 清空历史数据
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
