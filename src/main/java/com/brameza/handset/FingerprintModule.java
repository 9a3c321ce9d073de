/*
 * Wraps FingerprintDriver with fixed settings: construction opens and powers the module, moves it
 * to 230400 baud and sets 256-byte packets; the other methods pass straight to the driver.
 */
package com.brameza.handset;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

public class FingerprintModule {

	private FingerprintDriver fpDriver = null;

	//默认使用的为230400，256大小
	private int FpSerialBaudrate = 230400;
	private int PackageLen       = 256;
	/**
	 * 初始化指纹操作类
	 * @param context
	 * @param cmdHandler 指纹模块内部的回调函数必须自己提供，还有串口操作函数
	 */
	public FingerprintModule(Context context, CMDResponseInterface cmdHandler){

		fpDriver = new FingerprintDriver(context, cmdHandler);

		fpDriver.openFpModule();
		// The result is ignored; if no rate answers, the port stays at the last rate tried.
		fpDriver.InitBaudrate(FpSerialBaudrate);  //设置波特率
		fpDriver.SetPackageLen(PackageLen);		  //设置包大小
	}

	/**
	 * 发送指纹扫描指令
	 */
	public void ScanFingerprint(){

		fpDriver.ScanFp();
	}
	
	/**
	 * 上传原始灰度图像
	 */
	public void Upload8bitFpImg(){
		fpDriver.UpLoad8bitFpImg();
	}

	public void Upload4bitFpImg(){
		fpDriver.Upload4bitFpImg();
	}
	
	public void UpLoadBinarizedFpImg(){
		
		fpDriver.UpLoadBinarizedFpImg();
	}	
	
	public Bitmap Get8bitFpBitmap(){

		return fpDriver.get8bitBitmap();
	}
	
	public Bitmap GetBinarizedBitMap(){

		return fpDriver.getBinarizedBmp();
	}
	
	public Bitmap Get4bitFpBitmap(){
		
		return fpDriver.get4bitBitmap();
	}
	
	public boolean FpCMDResponseOK(){

		return fpDriver.CMDResponseOK();
	}

	public void CloseFpModule(){ 

		fpDriver.closeFpModule();
		// After this, every other method throws NullPointerException, since fpDriver is null.
		fpDriver = null;
	}
	
	public InputStream GetInputStream(){

		return fpDriver.getInputStream();
	}
	
	public OutputStream GetOutputStream(){

		return fpDriver.getOutputStream();
	}
}
