/*
 * Drives a fingerprint module over a switched serial port: it frames commands, writes them, and
 * turns reply bytes into bitmaps. Each command method builds a frame with makeCmd, drains stale
 * input and writes it through SendCmd, then calls the matching CMDResponseInterface callback; only
 * InitBaudrate reads a reply itself, by polling the port. Image bytes come back through the
 * callback's getData, are split into packets by unpackImg, expanded to one byte per pixel, and
 * copied bottom-up into bmpImg behind a BMP header loaded once at construction. openFpModule must
 * run before any command, since it sets the streams SendCmd writes to. PackLen and SERIAL_BAUDRATE
 * are static, so every instance shares them.
 */
package com.brameza.handset;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FingerprintDriver {
	private InputStream  mFileInputStream;
	private OutputStream mFileOutputStream;
	
	private static int SERIAL_BAUDRATE = 9600;

	private static final int SWITCH_ZERO = 0;
	private static final int SWITCH_ONE = 1;
	
	/**
	 * bmpImg holds the header in its first dataOffset bytes and one byte per pixel after it; 1078
	 * matches an 8-bit BMP's 14-byte file header, 40-byte info header and 256-entry, 4-byte
	 * palette.
	 */
	private int dataOffset = 1078;
	private int bmpWidth 	 = 256;
	private int bmpHeight	 = 360;
	private int bmpRawLen	 = bmpWidth * bmpHeight;
	private int bmpFileLen   = bmpRawLen + dataOffset;
	/**
	 * One buffer for every image: the header is written once by CopyBmpHead, and each genBmp call
	 * overwrites the pixel area, so each get*Bitmap decodes whatever was written last.
	 */
	private byte[] bmpImg	 = new byte[bmpFileLen];	
	private Context mContext;
	
	/**
	 * Payload bytes per image packet; unpackImg steps through replies with it, so it must match
	 * the length the module was last given, and only SetPackageLen changes it.
	 */
	private static int PackLen	  = 128;  	//默认的包大小
	private static final byte[] Cmd_Head =  {(byte) 0xEF, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
	/**
	 * Picks where the first image packet starts in a reply: offset 12 when true, 29 when false.
	 */
	private boolean isNewModule 		= true;
	/**
	 * Called synchronously after each command is written; its getData is the only source of reply
	 * and image bytes.
	 */
	private CMDResponseInterface HandleCmdResponse;
	
	private HandsetDriver hd;
	
	/**
	 * A failed asset read is ignored here, leaving bmpImg without its header.
	 */
	public FingerprintDriver(Context context, CMDResponseInterface HandleCmdResponse){
	
		mContext = context;
		hd = HandsetDriver.getHandsetDriver();
		this.HandleCmdResponse = HandleCmdResponse;
		
		CopyBmpHead();
	}
	
	/**
	 * The port opens first, all rails are cut and the fingerprint rails raised, and the streams
	 * are fetched last so they belong to the port just opened.
	 */
	public void openFpModule(){

		hd.openSerialPort(SWITCH_ONE, SERIAL_BAUDRATE);
    	hd.Power_OFF();
    	hd.FingerprintModule_ON();
    	
    	mFileOutputStream = hd.getOutputStream();
        mFileInputStream = hd.getInputStream();
	}

	public InputStream getInputStream(){
		
		return mFileInputStream;
	}
	
	public OutputStream getOutputStream(){
		
		return mFileOutputStream;
	}
	
	public void closeFpModule(){
		
		hd.closeSerialPort();
    	hd.Power_OFF();
	}
	
	public static int getPackageLen(){
		
		return PackLen;
	}
	
	public static int getBaudrate(){
		
		return SERIAL_BAUDRATE;
	}

	 /*向模块发送验证密码的命令*/
	public void VerifyPwd(){
		// makeCmd wraps these five bytes into a 16-byte frame.
		byte []data = {0x13,0x00,0x00,0x00,0x00};
		byte []cmd = makeCmd((byte)0x01, data);
		
		SendCmd(cmd);

		HandleCmdResponse.handle_VerifyPwd();
	}

	public void ScanFp(){

		byte []data = {0x30};
		// Gives a 12-byte frame: header, PID 0x01, length 0x0003, 0x30, then checksum 0x0034 (0x01
		// + 0x00 + 0x03 + 0x30).
		byte []cmd  = makeCmd((byte)0x01,data);

		SendCmd(cmd);

		HandleCmdResponse.handle_ScanFp();
	}

	public void Upload4bitFpImg(){

		byte []data ={0x0A};
		byte []cmd = makeCmd((byte)0x01, data);

		SendCmd(cmd);

		HandleCmdResponse.handle_Upload4bitFpImg();
	}

	public void UpLoad8bitFpImg(){

		byte []data = {0x4f};
		byte []cmd  = makeCmd((byte)0x01,data);
		
		SendCmd(cmd);

		HandleCmdResponse.handle_Upload8bitFpImg();
	}
	
	public void UpLoadBinarizedFpImg(){
		
		// Byte for byte the frame makeCmd((byte)0x01, {0x52}) would build: length 0x0003 and
		// checksum 0x01 + 0x03 + 0x52 = 0x0056.
		byte []cmd = {(byte)0xEF,0X01,(byte)0XFF,(byte)0XFF,(byte)0XFF,(byte)0XFF,0X01,0X00,0X03,0X52,0X00,0X56};
		SendCmd(cmd);

		HandleCmdResponse.handle_UpLoadBinarizedFpImg();
	}
	
	private void ZAZ_SetSysPara(){

		byte []data = {0x0E,0x04,0x0C};
	}

	public void SetTransDelay(int delay){

		// Out-of-range delays return without sending anything or calling the callback.
		if(delay > 18 || delay < 1)
			return ;

		byte []data = {0x50,(byte)(delay & 0XFF)};
		byte []cmd = makeCmd((byte)0x01, data);

		SendCmd(cmd);

		HandleCmdResponse.handle_SetTransDelay();
	}

	public void SetBaudrate(int baudRate){

		byte b;
		// Listed rates map to baudRate/9600 (115200 gives 12); any other rate sends 6, the same
		// code as 57600. Only the module is told; the local port keeps its speed, unlike
		// InitBaudrate, which reopens it.
		switch (baudRate) {
			case 9600:
				b = 1;
				break;
			case 19200:
				b = 2;
				break;
			case 57600:
				b = 6;
				break;
			case 115200:
				b = 12;
				break;
			case 230400:
				b = 24;
				break;
			case 460800:
				b = 48;
				break;
			default:
				b = 6;
				break;
		}

		byte []data = { 0x0E, 0x04, b};
		byte []cmd = makeCmd((byte)0x01, data);

		SendCmd(cmd);

		HandleCmdResponse.handle_SetBaudrate();

		util_debug.DebugLog("SetBaudrate baudRate=" + baudRate);
	}

	public void SetPackageLen(int len){

		// -1 marks an unsupported length; such calls send nothing and leave PackLen as it is.
		byte b = -1;
		switch (len) {
			case 32:
				b = 0;
				break;
			case 64:
				b = 1;
				break;
			case 128:
				b = 2;
				break;
			case 256:
				b = 3;
				break;
			default:
				break;
		}
		
		if(b == -1)
			return ;

		byte []data = {0x0E, 0x06, b};
		byte []cmd = makeCmd((byte)0x01, data);

		SendCmd(cmd);
		// PackLen changes as soon as the frame is written, without looking at the module's reply,
		// so unpackImg uses the new length from here on.
		PackLen = len;

		HandleCmdResponse.handle_SetPackageLen();

		util_debug.DebugLog("ZAZ_SetPackLen len=" + len);
	}
	
	
	/**
	 * Frame layout: 6 head bytes, PID at 6, big-endian length at 7 and 8 counting data plus the
	 * two checksum bytes, data from 9, checksum last; total 11 + data.length. The checksum covers
	 * PID, length and data, 3 + data.length bytes from index 6. Null data returns null.
	 */
	private byte[] makeCmd(byte PID,byte[] data){
		if(data==null)
			return null;
		
		byte[] cmd = new byte[11+data.length];
		
		System.arraycopy(Cmd_Head, 0, cmd, 0, Cmd_Head.length);
		cmd[6] = PID;
		int dataLen = 2+data.length;
		cmd[7] = (byte)((dataLen>>8)&0xff);
		cmd[8] = (byte)(dataLen&0xff);
		System.arraycopy(data, 0, cmd, 9, data.length);
		System.arraycopy(sum_chk(cmd,6, 3+data.length), 0, cmd,9+data.length,2);
		
		return cmd;
	}
	
	/**
	 * Adds len bytes as unsigned values and returns the low 16 bits, high byte first; anything
	 * above 0xFFFF is dropped.
	 */
	private byte[] sum_chk(byte[] buf, int offset, int len){
		
		byte[] ret = new byte[2];
		int sum = 0;
		for(int i=0; i<len; i++)
			sum += buf[i+offset] & 0xff;
		
		ret[0] = (byte) (sum >> 8 & 0xff);
		ret[1] = (byte) (sum & 0xff);
		
		return ret;
	}
	
	/**
	 * Draining unread input first means the bytes the callback reads next belong to this command's
	 * reply. A write error is only printed; the callback still runs.
	 */
	private void SendCmd(byte[] SendData) {

		try{
			hd.ClearPort();
			mFileOutputStream.write(SendData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Also stores the rate in the static SERIAL_BAUDRATE, which openFpModule and getBaudrate use.
	 */
	private void ReOpenPort(int Baudrate){
		hd.openSerialPort(SWITCH_ONE,Baudrate);
		mFileOutputStream = hd.getOutputStream();
        mFileInputStream = hd.getInputStream();
        
        SERIAL_BAUDRATE = Baudrate;
	}
	
	/**
	 * Tries each candidate rate in turn: at each it sends the set-baudrate command for the target
	 * rate and waits up to 200 ms for a reply. Success reopens the port at the target and returns
	 * 0. If every candidate fails, it returns -1 with the port left at the last rate tried,
	 * 460800.
	 */
	public int InitBaudrate(int Baudrate){
		 
		int[] BaudrateArray = {9600,19200,57600,115200,230400,460800};
		int i=0,tmplen=0;
		
        byte []cmd;
        byte[] tmp = new byte[32];
        byte[] recv = new byte[64];
        int recvLen = 0;
		
		for(i=0; i<BaudrateArray.length; i++){
			ReOpenPort(BaudrateArray[i]);
			util_debug.DebugLog("try baudrate="+BaudrateArray[i]);
			
			// Same code as SetBaudrate for listed rates: 230400/9600 = 24.
			byte []data = {0x0E,0x04,(byte) (Baudrate/9600)};
			cmd = makeCmd((byte)0x01, data);
			
			try {
				ClearPort();
				mFileOutputStream.write(cmd);
				long time = System.currentTimeMillis();
				recvLen = 0;				
				// Each read takes at most 32 bytes and reading stops once 12 have arrived, so
				// recvLen stays below 44 and fits recv.
				while(System.currentTimeMillis() - time < 200){
					if(mFileInputStream.available() <= 0){
						Thread.sleep(10);
					}
					else{
						tmplen = mFileInputStream.read(tmp);
						Log.e("InitBaudrate","tmplen="+tmplen);
						System.arraycopy(tmp, 0, recv, recvLen, tmplen);
						recvLen += tmplen;
						if(recvLen >= 12)
							break;
						Thread.sleep(10);
					}
				}
				
				// Only exactly 12 bytes with a zero first payload byte count; a longer reply, such
				// as 13 bytes in one read, is rejected too.
				if(recvLen == 12 && recv[9] == 0)
				{
					util_debug.DebugLog("InitBaudrate, new baudrate set ok,b="+Baudrate);
					ReOpenPort(Baudrate);
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		util_debug.DebugLog("InitBaudrate new baudrate set failed!");
		return -1;
	}
	
	private void ClearPort(){
		hd.ClearPort();
	}
	
	public void setIsNewFlag(boolean flag){
		this.isNewModule = flag;
	}
	
	private byte[] bitExtended(byte[] src){
		byte[] des = new byte[bmpRawLen];
		
		for(int i=0, i2=0; i<46080; i++,i2+=2){
			des[i2]    = (byte) ((src[i]>>4) + 0x64);
			des[i2 + 1] = (byte) ((src[i]&0xf) + 0x64);
		}
		
		return des;
	}

	private byte[] handleFingerImage(byte[] data){

		// Padding to 184320 bytes lets unpackImg's fixed-offset reads run past short data into
		// zeros; with 256-byte packets and offset 12 it reads up to 12 + 360 × 267 = 96132 bytes.
		// Data longer than 184320 bytes throws.
		byte[] tmpbuf = new byte[184320];
		System.arraycopy(data, 0, tmpbuf, 0, data.length);
		byte[] img = unpackImg(tmpbuf);
		
		return extendImg(img);
	}
	
	private byte[] handleBinarizedImg(byte[] data){

		byte[] tmpbuf = new byte[184320];
		System.arraycopy(data, 0, tmpbuf, 0, data.length);
		byte[] BinarizedImg = unpackImg(tmpbuf);
		int BinarizedImgLen=11520;
		byte[] retImg = new byte[bmpRawLen];
		byte PackedPixel,Pixel;

		int i, j, pos=0;
		// Each of the 11520 packed bytes gives 8 pixels, bit 7 leftmost: bit 0 goes to pos+7 and
		// the byte shifts right, so 0x81 becomes FF 00 00 00 00 00 00 FF. 11520 × 8 = 92160 fills
		// the image.
		for (i = 0; i < BinarizedImgLen; i++) {
			PackedPixel = BinarizedImg[i];
			for (j = 7; j >= 0; j--) {
				Pixel = (byte) (PackedPixel&0X01);
				retImg[pos + j] = (byte) (Pixel == 1 ? 0XFF : 0X00); 
				PackedPixel = (byte) (PackedPixel>>1);
			}
			pos += 8;
		}
		
		return retImg;
	}
	
	
	/**
	 * Each byte holds two 4-bit pixels, high nibble first; each lands in the high nibble of its
	 * own byte, so 0x3A becomes 0x30, 0xA0. Only the first 46080 bytes of img are read.
	 */
	private byte[] extendImg(byte[] img){
		byte[] ret = new byte[bmpRawLen];
		int len = bmpRawLen/2;
		for(int i=0, j=0; i<len; i++, j+=2){
			ret[j] = (byte) (img[i] & 0xF0);
			ret[j+1] = (byte) (img[i] << 4);
		}

		
		return ret;
	}
	
	/**
	 * No padding here, so the reply must already span every packet unpackImg reads.
	 */
	private byte[] handleWholeFingerImg(byte[] data){
		return unpackImg(data);
	}
	
	/**
	 * Packets are PackLen + 11 bytes: PID at 6, payload at 9, checksum after the payload, summed
	 * over PID, length and payload (PackLen + 3 bytes). A mismatch is only logged; the payload is
	 * copied anyway. Each allowed PackLen divides 92160 (360 packets of 256), so the last copy
	 * ends exactly at the array's end.
	 */
	private byte[] unpackImg(byte[] data){
		byte[] img = new byte[bmpRawLen];/*每个byte存放一个像素点的值*/
		int HeadOffset      = 29,/*第一个包的开始位置*/
			DataOffset      = 9, /*数据载荷在包内的偏移*/
			pos             = 0,/*保存点在图片数组中的位置*/
			PID_Offset      = 6, /*PID在包内的偏移*/
			sumCheckoffset  = DataOffset+PackLen;/*校验和*/
		
		byte[] sum = null;

		/*如果是新版本模块*/
		if(isNewModule)
			HeadOffset = 12;
		
		int currentPackage = 0;
		while(pos < bmpRawLen){
			++currentPackage;
			sum = sum_chk(data,HeadOffset+PID_Offset, PackLen+3);
			if(sum[0] != data[HeadOffset + sumCheckoffset] ||
			   sum[1] != data[HeadOffset + sumCheckoffset + 1]){
				Log.e("handleFingerImage()", "sum Check Error!");
			}
			Log.e("handleFingerImage()", "handle currentPackage=" + currentPackage);
			System.arraycopy(data, HeadOffset+DataOffset, img, pos, PackLen);
			pos += PackLen;
			HeadOffset = HeadOffset+PackLen+11;
		}
		
		return img;
	}
	
	private byte[] unpackImg(byte[] data, int packCount){
		byte[] img = new byte[bmpRawLen];/*每个byte存放一个像素点的值*/
		int HeadOffset      = 29,/*第一个包的开始位置*/
			DataOffset      = 9, /*数据载荷在包内的偏移*/
			pos             = 0,/*保存点在图片数组中的位置*/
			PID_Offset      = 6, /*PID在包内的偏移*/
			sumCheckoffset  = DataOffset+PackLen;/*校验和*/
		
		byte[] sum = null;

		/*如果是新版本模块*/
		if(isNewModule)
			HeadOffset = 12;
		
		int currentPackage = 0;
		while(currentPackage < packCount){
			++currentPackage;
			sum = sum_chk(data,HeadOffset+PID_Offset, PackLen+3);
			if(sum[0] != data[HeadOffset + sumCheckoffset] ||
			   sum[1] != data[HeadOffset + sumCheckoffset + 1]){
				Log.e("handleFingerImage()", "sum Check Error!");
			}
			Log.e("handleFingerImage()", "handle currentPackage=" + currentPackage);
			System.arraycopy(data, HeadOffset+DataOffset, img, pos, PackLen);
			pos += PackLen;
			HeadOffset = HeadOffset+PackLen+11;
		}
		
		return img;
	}

	/**
	 * A 12-byte reply passes when bytes 6 to 9 sum to the value in bytes 10 and 11.
	 */
	private boolean ResponseSumChk(byte[] data)
	{
		int allLen = 12;
		byte[] sumck = sum_chk(data, 6, allLen-8);

		if(sumck[0] == data[allLen-2] && sumck[1] == data[allLen-1])
			return true;
		else
			return false;
	}
	
	/*根据串口返回的字节数判断返回的类型*/
	public boolean CMDResponseOK(){
		
		// True only for a 12-byte reply with a matching checksum and a zero byte 9; image replies
		// and any other length give false.
		byte []res = HandleCmdResponse.getData();
		if(res.length != 12)
			return false;
		
		if(ResponseSumChk(res) && res[9] == 0)
			return true;
		
		return false;
	}
	
	/**
	 * BMP rows are stored bottom-up, so rows go to mirrored slots: for 92160 bytes the first row
	 * lands at 1078 + 92160 − 256 = 92982 and the last at 1078.
	 */
	private void genBmp(byte[] data){

		int imgLen = data.length;
		int i,width = bmpWidth;
		for(i=0;i<imgLen;i+=width){
			System.arraycopy(data, i, bmpImg,  imgLen+dataOffset-width-i, width);
		}
	}
	
	private void SaveBmp(String filename){
		if(bmpImg==null)
			return ;
		
		String path;
		
		try {
			path = Environment.getExternalStorageDirectory().getCanonicalPath(); // TF卡的根目录
			path += filename;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The header asset is read into the start of bmpImg with a single read; an IOException gives
	 * false.
	 */
	private boolean CopyBmpHead(){
		
		InputStream inputStream = null;
		AssetManager assetManager = mContext.getAssets(); 
		try { 
			inputStream = assetManager.open("bmp265x360_8bit_Head.bin");
			inputStream.read(bmpImg);
			
			return true;
		} catch(IOException e) { 
			
		} finally {
			try {
				if(inputStream != null)
					inputStream.close();
			} catch(IOException e) {
			}
		}
		
		return false;
	}
	
	/**
	 * Each getRaw method decodes the callback's current data, so the matching upload command must
	 * have run first.
	 */
	public byte[] getRaw4bitBmp(){
		
		return handleFingerImage(HandleCmdResponse.getData());
	}
	
	public byte[] getRawBinarizedBmp(){

		return handleBinarizedImg(HandleCmdResponse.getData());
	}
	
	public byte[] getRaw8bitBmp(){
		
		return handleWholeFingerImg(HandleCmdResponse.getData());
	}
	
	public Bitmap get4bitBitmap(){
		genBmp(getRaw4bitBmp()); 
		// BitmapFactory.decodeByteArray returns null when the buffer cannot be decoded.
		return BitmapFactory.decodeByteArray(bmpImg, 0, bmpImg.length);
	}
	
	public Bitmap get8bitBitmap(){
		genBmp(getRaw8bitBmp());
		return BitmapFactory.decodeByteArray(bmpImg, 0, bmpImg.length);
	}
	
	public Bitmap getBinarizedBmp(){
		genBmp(getRawBinarizedBmp());
		return BitmapFactory.decodeByteArray(bmpImg, 0, bmpImg.length);
	}
}
