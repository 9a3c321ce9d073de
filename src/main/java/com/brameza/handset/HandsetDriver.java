/*
 * Owns the handset's shared serial port and power rails through one eagerly built instance that
 * getHandsetDriver returns. openSerialPort routes the electronic switch, closes any open port,
 * opens a new one and caches its streams, so callers must fetch the streams again after each open.
 * The power methods raise or cut 5 V and 3.3 V rails, and the fingerprint and RFID helpers turn on
 * the premise 5 V rail before their own. The static SerialOpenFlag decides whether closeSerialPort
 * closes anything.
 */
package com.brameza.handset;

import android_serialport_api.SerialPort;
import android_serialport_api.sendreceive.SerialCtrol;

import com.lenwotion.electronswitch.ElectronSwitch;
import com.lenwotion.power.PowerOperate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HandsetDriver {
	
	private SerialCtrol mSerialCtrol;
	private SerialPort mSerialPort;
	private InputStream  mFileInputStream;
	private OutputStream mFileOutputStream;
	private int serial_baudrate = 38400;
	private int Serial_PortNo   = -1;

	private PowerOperate mPowerOperate;
	private ElectronSwitch mElectronSwitch;

	private static final int SWITCH_ZERO = 0;
	private static final int SWITCH_ONE = 1;
	
	/**
	 * Set by openSerialPort and cleared by closeSerialPort, so a port that was never opened is not
	 * closed.
	 */
	private static boolean SerialOpenFlag = false;
	
	private static HandsetDriver hd = new HandsetDriver();
	 
	private HandsetDriver() {
		mSerialCtrol     = new SerialCtrol();
		mPowerOperate    = new PowerOperate();
		mElectronSwitch  = new ElectronSwitch();
	}
	
	public static HandsetDriver getHandsetDriver(){
		
		return hd;
	}
	
	/**
	 * Routes the switch before reopening; returns false for a bad port number, a null port or an
	 * exception.
	 */
	public boolean openSerialPort(int PortNo, int baudrate) {

		try {
			
			if(PortNo != SWITCH_ONE && PortNo != SWITCH_ZERO)
				return false;
			
			// The switch and port number change before the old port closes, so both stay changed
			// even if the new port then fails to open.
			mElectronSwitch.SwitchTo(PortNo);
			Serial_PortNo = PortNo;
			
			closeSerialPort();
			mSerialPort = mSerialCtrol.openSerialPort(baudrate);
			
			if(mSerialPort == null)
				return false;
			
			serial_baudrate = baudrate;
			mFileOutputStream = mSerialPort.getOutputStream();
            mFileInputStream = mSerialPort.getInputStream();
            SerialOpenFlag = true;
            
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void closeSerialPort() {
		
    	if(SerialOpenFlag)
    		mSerialCtrol.closeSerialPort();
    	
    	SerialOpenFlag = false;
	}

	/**
	 * Unlike openSerialPort, this leaves SerialOpenFlag and serial_baudrate unchanged. Returns false,
	 * with no streams, when the port does not open.
	 */
	public boolean ReOpenPort(int Baudrate){
		
		if(mSerialCtrol != null)
			mSerialCtrol.closeSerialPort();
		
		mFileOutputStream = null;
		mFileInputStream = null;
		mSerialPort = null;
		
		mSerialCtrol = new SerialCtrol();
		try {
			mSerialPort = mSerialCtrol.openSerialPort(Baudrate);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(mSerialPort == null)
			return false;
        mFileOutputStream = mSerialPort.getOutputStream();
        mFileInputStream = mSerialPort.getInputStream();
        return true;
	}
	
	public int getPortNo(){
		
		return Serial_PortNo;
	}
	
	public int getBaudrate(){
		
		return serial_baudrate;
	}

	public OutputStream getOutputStream(){
		
		return mFileOutputStream;
	}

	public InputStream getInputStream(){
		
		return mFileInputStream;
	}

	/*电源控制函数*/
	public void Power_ON(){
		
		mPowerOperate.enablePremise_5Volt();
	}
	
	/**
	 * Cuts the 3.3 V, fingerprint, RFID and premise rails; FingerprintDriver calls it before
	 * FingerprintModule_ON so only the fingerprint rails end up on.
	 */
	public void Power_OFF(){
		
		mPowerOperate.disable_3_3Volt();
		mPowerOperate.disableFingerprintModule_5Volt();
		mPowerOperate.disableRfid_5Volt();
		mPowerOperate.disablePremise_5Volt();
	}
	
	public void RFID_ON(){
		Power_ON();
		mPowerOperate.enable_3_3Volt();
		mPowerOperate.enableRfid_5Volt();
	}
	
	public void RFID_OFF(){
		mPowerOperate.disableRfid_5Volt();
		mPowerOperate.disable_3_3Volt();
	}
	
	public void FingerprintModule_ON(){
	
		Power_ON();
		mPowerOperate.enableFingerprintModule_5Volt();
	}
	    
	public void FingerprintModule_OFF(){

		mPowerOperate.disableFingerprintModule_5Volt();
	}
	
	/**
	 * Discards only bytes already received, in reads of up to 4096; bytes arriving after
	 * available() reaches zero stay. A read error is printed and ends the drain.
	 */
	public void ClearPort(){

		byte[] buf = new byte[4096];
		try {
			while(mFileInputStream.available() > 0)
				mFileInputStream.read(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
