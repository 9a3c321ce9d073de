/*
 * Reads a second-generation ID card with three commands sent through the shared MultiReader: find
 * card, select card, then read. Each reply is checked on its SW3 byte, and each failure maps to an
 * IDCardReaderRetInfo code with no card. The first 8 data bytes of the select reply serve as the
 * card's serial, and lastSerial keeps the serial of the last successful read so the same card can
 * be skipped; close clears it. The read reply is cut by its length words into nine UCS-2 text
 * fields, the photo handed to WltPhotoCodec, and optionally the fingerprint bytes. The blocking
 * read polls getIDCardInfo, and two further commands give the SAM number and the appended address.
 */
package com.brameza.idcard;

import android.content.Context;

import com.brameza.multireaderlib.MultiReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import wltphoto.WltPhotoCodec;

/**
 * Reads second-generation ID cards through the reader module's SAM. A reply frame holds SW1 SW2
 * SW3 at 7..9 and its data from 10; SW3 0x90 is success.
 */
public class IDcardReader {

	/**
	 * Index of SW3 and of the first data byte in a whole reply frame as MultiReader returns it: 5
	 * header bytes, 2 length bytes, then SW1 SW2 SW3. MultiReader returns no frame shorter than 11
	 * bytes, so r[SW3] is always in range.
	 */
	private static final int SW3 = 9, DATA = 10;
	/**
	 * Reply timeouts in milliseconds, passed on to MultiReader.command; the read, whose reply
	 * carries the photo and possibly the fingerprint, gets 3 s.
	 */
	private static final long T_FIND = 200, T_SELECT = 300, T_READ = 3000;
	/** Text field lengths in bytes, UCS-2 little-endian: name, sex, nation, birth date, address,
	 *  ID number, issuing authority, valid from, valid to. */
	private static final int[] FIELDS = { 30, 2, 4, 16, 70, 36, 30, 16, 16 };

	private final MultiReader reader;
	/**
	 * Serial of the last card read successfully. It is null before that and after close, and
	 * Arrays.equals against null is false, so the first card is never reported as SAME_CARD.
	 */
	private byte[] lastSerial;

	public IDcardReader(MultiReader reader) {
		this.reader = reader;
	}

	/**
	 * Nothing to keep: every read goes through the MultiReader given to the constructor.
	 */
	public void open(Context context) {
	}

	public void close() {
		lastSerial = null;
	}

	/**
	 * 找卡, 选卡, 读卡. With sameCardReadOnce a card whose serial equals the last one read is not
	 * read again.
	 */
	public IDCardReaderRetInfo getIDCardInfo(boolean sameCardReadOnce, boolean needPhoto, boolean needFp) {
		// Find card succeeds on SW3 0x9F rather than 0x90; any other status, such as 0x80, is
		// reported as NO_CARD.
		byte[] r = reader.command(0x20, 0x01, T_FIND);
		if (r == null)
			return fail(IDCardReaderRetInfo.NO_REPLY);
		if (r[SW3] != (byte) 0x9F)
			return fail(IDCardReaderRetInfo.NO_CARD);

		r = reader.command(0x20, 0x02, T_SELECT);
		if (r == null)
			return fail(IDCardReaderRetInfo.NO_REPLY);
		// DATA + 9 covers the 8 serial bytes plus the trailing checksum byte.
		if (r[SW3] != (byte) 0x90 || r.length < DATA + 9)
			return fail(IDCardReaderRetInfo.SELECT_FAILED);
		byte[] serial = Arrays.copyOfRange(r, DATA, DATA + 8);
		// The serial is compared before the read, so a repeated card costs only the find and
		// select commands.
		if (sameCardReadOnce && Arrays.equals(serial, lastSerial))
			return fail(IDCardReaderRetInfo.SAME_CARD);

		// Parameter 0x10 asks for the fingerprint as well, and its reply then carries a third
		// length word; 0x01 reads text and photo only. The photo is in both replies, and needPhoto
		// only decides whether it is decoded.
		r = reader.command(0x30, needFp ? 0x10 : 0x01, T_READ);
		if (r == null)
			return fail(IDCardReaderRetInfo.NO_REPLY);
		if (r[SW3] != (byte) 0x90)
			return fail(IDCardReaderRetInfo.READ_FAILED);

		// The view starts at DATA and leaves out the final checksum byte. Its position stays an
		// index into r, and its byte order is the default big-endian, so the length bytes 01 00 04
		// 00 give textLen 256 and photoLen 1024.
		ByteBuffer data = ByteBuffer.wrap(r, DATA, r.length - DATA - 1);
		int textLen = data.getShort() & 0xFFFF;
		int photoLen = data.getShort() & 0xFFFF;
		int fpLen = needFp ? data.getShort() & 0xFFFF : 0;
		// Keeps the array copies below within a reply that is shorter than its own length words
		// claim.
		if (data.remaining() < textLen + photoLen + fpLen)
			return fail(IDCardReaderRetInfo.READ_FAILED);

		IDCard card = new IDCard();
		String[] text = new String[FIELDS.length];
		// The nine fields take 220 bytes from the first byte after the length words; they are read
		// at fixed offsets, not bounded by textLen.
		int pos = data.position();
		for (int i = 0; i < FIELDS.length; i++) {
			text[i] = ucs2(r, pos, FIELDS[i]);
			pos += FIELDS[i];
		}
		card.name = text[0];
		card.sex = text[1];
		card.nation = text[2];
		card.birthDate = text[3];
		card.address = text[4];
		card.idNumber = text[5];
		card.authority = text[6];
		card.validFrom = text[7];
		card.validTo = text[8];
		// The photo starts textLen bytes after the length words, so any text bytes past the nine
		// fields are skipped (36 bytes when textLen is 256).
		pos = data.position() + textLen;
		if (needPhoto)
			card.photo = WltPhotoCodec.toBitmap(Arrays.copyOfRange(r, pos, pos + photoLen));
		if (needFp)
			card.fingerprint = Arrays.copyOfRange(r, pos + photoLen, pos + photoLen + fpLen);
		// Only a full success updates the serial, so a card whose read failed is tried again even
		// with sameCardReadOnce.
		lastSerial = serial;
		return new IDCardReaderRetInfo(IDCardReaderRetInfo.SUCCESS, card);
	}

	/**
	 * 阻塞等待读卡, 不读指纹: polls until a card is there and reads it; with readOnce a card
	 * already read does not end the wait.
	 */
	public IDCardReaderRetInfo getIDcardBlockingNoFpRetInfo(boolean readOnce, boolean needDecodePhoto) {
		while (true) {
			IDCardReaderRetInfo info = getIDCardInfo(readOnce, needDecodePhoto, false);
			// NO_CARD and SAME_CARD keep the loop waiting, with 100 ms between polls. Success and
			// every failure code end it, and so does an interrupt, which returns the last waiting
			// result.
			if (info.errCode != IDCardReaderRetInfo.NO_CARD && info.errCode != IDCardReaderRetInfo.SAME_CARD)
				return info;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return info;
			}
		}
	}

	/**
	 * SAM 编号, e.g. 05.01-20101010-0000123456-0000654321; null without a success reply.
	 */
	public String getSamvIDStr() {
		byte[] r = reader.command(0x12, 0xFF, T_SELECT);
		// DATA + 17 covers the 16 data bytes and the checksum.
		if (r == null || r[SW3] != (byte) 0x90 || r.length < DATA + 17)
			return null;
		// Little-endian, unlike the length words of the card read: two 16-bit and three 32-bit
		// unsigned numbers. The bytes 05 00 01 00 92 B4 32 01 40 E2 01 00 FF FF FF FF give
		// 05.01-20100242-0000123456-4294967295; the masks keep FF FF FF FF at 4294967295 instead
		// of -1.
		ByteBuffer b = ByteBuffer.wrap(r, DATA, 16).order(ByteOrder.LITTLE_ENDIAN);
		return String.format("%02d.%02d-%08d-%010d-%010d", b.getShort() & 0xFFFF, b.getShort() & 0xFFFF,
				b.getInt() & 0xFFFFFFFFL, b.getInt() & 0xFFFFFFFFL, b.getInt() & 0xFFFFFFFFL);
	}

	/**
	 * 追加住址; null without a success reply.
	 */
	public String readAppendAddress() {
		byte[] r = reader.command(0x30, 0x03, T_READ);
		// DATA + 71 covers 70 bytes of UCS-2 address plus the checksum.
		if (r == null || r[SW3] != (byte) 0x90 || r.length < DATA + 71)
			return null;
		return ucs2(r, DATA, 70);
	}

	private static String ucs2(byte[] b, int offset, int length) {
		// trim drops the zero padding as well as spaces, since U+0000 is below the space
		// character.
		return new String(b, offset, length, StandardCharsets.UTF_16LE).trim();
	}

	private static IDCardReaderRetInfo fail(int errCode) {
		return new IDCardReaderRetInfo(errCode, null);
	}
}
