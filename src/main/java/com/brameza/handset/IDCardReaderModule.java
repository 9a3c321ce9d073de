/*
 * Wraps a ReaderDriver and the shared MultiReader to give callers an ID-card reader over the
 * serial link. The open path is: power and open the driver, optionally detect or change the module
 * baud rate, pass the driver to MultiReader as its data channel, then build and open an
 * IDcardReader on it. The read and query methods delegate to that IDcardReader, so they need open,
 * tryOpen or tryOpenWithBaudrate to have succeeded first.
 */
package com.brameza.handset;

import android.content.Context;

import com.brameza.idcard.IDCardReaderRetInfo;
import com.brameza.idcard.IDcardReader;
import com.brameza.multireaderlib.MultiReader;

public class IDCardReaderModule {
	private ReaderDriver readerDriver = null;
	Context mContext;
	/**
	 * Shared instance from MultiReader.getReader(); every open variant points it at this module's
	 * driver before building the IDcardReader.
	 */
	MultiReader multiReader = MultiReader.getReader();
	IDcardReader idCardReader;

	public IDCardReaderModule(Context context) {
		mContext = context;
		readerDriver = new ReaderDriver();
	}

	public IDCardReaderModule(Context context, int initBaudrate) {
		mContext = context;
		readerDriver = new ReaderDriver(initBaudrate);
	}

	/**
	 * 内部测试方法，一般不要调用 修改模块波特率, 并同步修改串口的波特率.
	 * 
	 * @param baudrate
	 * @return 0表示修改成功, -1表示修改失败
	 */
	public int changeBaudrate(int baudrate) {
		return readerDriver.changeBaudrate(baudrate);
	}

	/**
	 * 内部测试方法，一般不要调用 尝试用不同的波特率去发送命令给模块
	 */
	public int tryBaudrate() {
		return readerDriver.tryBaudrate();
	}

	/**
	 * 尝试去打开设备.
	 * 
	 * @return 0表示打开成功, -1表示无法打开模块, 可能模块未接好或者接触不良
	 */
	public int tryOpen() {
		// After power-up and a 1.2 s wait, tryBaudrate reopens the port at each candidate rate;
		// only when one answers is the driver given to MultiReader and the IDcardReader opened.
		readerDriver.openReader();

		// 打开读头后延时1.2秒再检测波特率
		try {
			Thread.sleep(1200);
		} catch (Exception e) {
		}
		if (this.tryBaudrate() < 0)
			return -1;

		multiReader.setDataTransInterface(readerDriver);
		idCardReader = new IDcardReader(multiReader);
		idCardReader.open(mContext);
		return 0;
	}
	/**
	 * 尝试去打开设备,并设置模块读头串口速率
	 * 
	 * @param baudrate 配置的串口速率
	 * @return 0表示打开成功, -1表示打开读头模块或设置波特率不成功.
	 */

	public int tryOpenWithBaudrate(int baudrate){
		readerDriver.openReader();

		// 打开读头后延时1.2秒再检测波特率
		try {
			Thread.sleep(1200);
		} catch (Exception e) {
		}
		int res=this.tryBaudrate();
		if (res < 0)
			return -1;
		// A change is sent only when the module answered at 38400 (index 0) and a different rate
		// is wanted; if it answered at 57600 (index 1), it keeps that rate.
		if(res==0 && baudrate !=38400){
			if (this.changeBaudrate(baudrate)!=0){
				return -1;
			}	
		}
		multiReader.setDataTransInterface(readerDriver);
		idCardReader = new IDcardReader(multiReader);
		idCardReader.open(mContext);
		return 0;
	}
	/**
	 * Skips baud detection and uses the rate already held by the driver, so it only works when
	 * that rate matches the module.
	 */
	public void open() {
		readerDriver.openReader();
		multiReader.setDataTransInterface(readerDriver);
		idCardReader = new IDcardReader(multiReader);
		idCardReader.open(mContext);
	}

	public void close() {
		// The try lets closeReader still run when the IDcardReader was never created or its close
		// throws.
		try {
			idCardReader.close();
		} catch (Exception e) {
		}
		readerDriver.closeReader();
	}

	/**
	 * 同步阻塞等待读卡, 返回卡的内容, 不返回指纹
	 * @param readOnce 同一张卡是否只读一次
	 * @param needDecodePhoto 是否要解码照片
	 * @return IDCardReaderRetInfo 对象
	 */
	public IDCardReaderRetInfo getIDcardBlockingNoFp(boolean readOnce, boolean needDecodePhoto) {
		return idCardReader.getIDcardBlockingNoFpRetInfo(readOnce, needDecodePhoto);
	}

	/**
	 * 读卡, 返回卡的内容
	 * @param sameCardReadOnce 是否在同一张卡的情况下, 只读一次的标志位。true表示不能重复读卡。
	 * @param needPhoto 是否要照片
	 * @param needFp 是否需要指纹
	 * @return IDCardReaderRetInfo 对象
	 */
	public IDCardReaderRetInfo getIDcardInfo(boolean sameCardReadOnce, boolean needPhoto, boolean needFp){
		return idCardReader.getIDCardInfo(sameCardReadOnce, needPhoto, needFp);
	}

	/** 读卡, 返回卡的内容和照片, 不返回指纹
	 *
	 * @return IDCardReaderRetInfo 包括身份证信息和照片
	 */
	public IDCardReaderRetInfo getIDcardInfo() {
		return idCardReader.getIDCardInfo(false, true, false);
	}


	public String getSamvIDString() {
		return idCardReader.getSamvIDStr();
	}

	public String getAppendAddress() {
		return idCardReader.readAppendAddress();
	}

	public IDcardReader getIDcardReader() {
		return idCardReader;
	}
}
