/*
 * Callbacks the fingerprint driver calls right after sending each command, plus getData, which
 * supplies the module's reply bytes.
 */
package com.brameza.handset;

public interface CMDResponseInterface {

	//一些返回的回调函数
	void handle_VerifyPwd();
	
	void handle_ScanFp();
	
	void handle_Upload4bitFpImg();
	
	void handle_Upload8bitFpImg();
	
	void handle_UpLoadBinarizedFpImg();
	
	void handle_SetPackageLen();
	
	void handle_SetBaudrate();
	
	void handle_SetTransDelay();
	
	byte[] getData();
}
