/*
 * Drives IDCardReaderModule and ReaderDriver against a FakeModule that speaks the reader frame
 * format, checking open, rate change, card reads and close. answer chooses each reply by the
 * command and parameter bytes. The fields findsWithoutCard, finds, selects and badChecksum let
 * each test script when a card appears, when its serial changes and when a reply is damaged. TEXT,
 * PHOTO and FP are the bodies of the read replies, laid out as IDcardReader cuts them.
 */
package com.brameza.handset;

import static com.brameza.handset.FakeModule.bytes;
import static com.brameza.handset.FakeModule.concat;
import static org.junit.Assert.*;

import com.brameza.idcard.IDCard;
import com.brameza.idcard.IDCardReaderRetInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {

	/**
	 * Nine fields padded to the lengths IDcardReader reads, plus 36 zero bytes, make 256 bytes, to
	 * match the text length 01 00 in the read replies.
	 */
	private static final byte[] TEXT = concat(ucs2("张三", 30), ucs2("1", 2), ucs2("01", 4), ucs2("19900101", 16),
			ucs2("北京市东城区东华门大街1号", 70), ucs2("11010119900101123X", 36), ucs2("北京市公安局东城分局", 30),
			ucs2("20200101", 16), ucs2("20400101", 16), ucs2("", 36));
	/**
	 * Photo and fingerprint are filled with different bytes, so a fingerprint taken from the
	 * photo's place fails the compare.
	 */
	private static final byte[] PHOTO = new byte[1024], FP = new byte[1024];
	static {
		Arrays.fill(PHOTO, (byte) 0x57);
		Arrays.fill(FP, (byte) 0x43);
	}

	private FakeModule fake;
	/** What the fake reader module answers to find card: no card until this many finds. */
	private int findsWithoutCard;
	/**
	 * Counters shared with the fake's line thread: finds decides whether a card is present, and
	 * selects decides its serial.
	 */
	private final AtomicInteger finds = new AtomicInteger(), selects = new AtomicInteger();
	/**
	 * When set, the text-and-photo read reply gets a wrong checksum.
	 */
	private boolean badChecksum;

	@After
	public void tearDown() throws Exception {
		fake.close();
	}

	static byte[] ucs2(String s, int len) {
		// copyOf pads with zeros, or cuts, to exactly len bytes.
		return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_16LE), len);
	}

	/** A reply frame: AA AA AA 96 69, length, 00 00 SW3, data, XOR of the bytes from the length on. */
	static byte[] reply(int sw3, byte[]... data) {
		byte[] body = concat(data);
		// The length is body + 4: SW1, SW2, SW3 and the checksum. With no data, reply(0x90) is AA
		// AA AA 96 69 00 04 00 00 90 94.
		byte[] f = concat(bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, (body.length + 4) >> 8, body.length + 4, 0, 0, sw3), body, new byte[1]);
		for (int i = 5; i < f.length - 1; i++)
			f[f.length - 1] ^= f[i];
		return f;
	}

	private byte[] answer(int connection, byte[] f) {
		// The key is CMD << 8 | PARA from bytes 7 and 8, so find card (20 01) is 0x2001.
		switch ((f[7] & 0xFF) << 8 | f[8] & 0xFF) {
			// Until findsWithoutCard finds have passed, the reply is SW3 0x80, which IDcardReader
			// reports as NO_CARD.
			case 0x2001: return reply(finds.incrementAndGet() > findsWithoutCard ? 0x9F : 0x80);
			// The serial's last byte is 1 for the first two selects and 2 from the third on; the
			// same-card tests count on this.
			case 0x2002: return reply(0x90, bytes(0, 0, 0, 0, 0, 0, 0, selects.incrementAndGet() > 2 ? 2 : 1));
			// The length words 01 00 and 04 00 give 256 text bytes and 1024 photo bytes.
			case 0x3001: byte[] r = reply(0x90, bytes(1, 0, 4, 0), TEXT, PHOTO);
				// Flipping the checksum's lowest bit makes MultiReader drop the frame, so the read
				// sees no reply.
				r[r.length - 1] ^= badChecksum ? 1 : 0;
				return r;
			// With the fingerprint, a third length word 04 00 gives its 1024 bytes after the
			// photo.
			case 0x3010: return reply(0x90, bytes(1, 0, 4, 0, 4, 0), TEXT, PHOTO, FP);
			case 0x3003: return reply(0x90, ucs2("朝阳区建国路88号", 70));
			// Little-endian 05 00, 01 00, then 20100242, 123456 and 0xFFFFFFFF as 32-bit numbers,
			// which samIdAndAppendAddress expects formatted.
			case 0x12FF: return reply(0x90, bytes(5, 0, 1, 0, 0x92, 0xB4, 0x32, 0x01, 0x40, 0xE2, 0x01, 0, 0xFF, 0xFF, 0xFF, 0xFF));
			// Swapping bytes 3 and 4 leaves the checksum valid, since the checksum starts at byte
			// 5.
			case 0x210F: byte[] ok = reply(0x90);	// the change-rate reply keeps that command's header
				ok[3] = 0x69;
				ok[4] = (byte) 0x96;
				return ok;
			default: return null;
		}
	}

	private IDCardReaderModule openModule() throws Exception {
		fake = new FakeModule(this::answer);
		IDCardReaderModule module = new IDCardReaderModule(RuntimeEnvironment.getApplication());
		module.open();
		return module;
	}

	private static void assertCard(IDCardReaderRetInfo info) {
		assertEquals(IDCardReaderRetInfo.SUCCESS, info.errCode);
		IDCard card = info.card;
		assertEquals(Arrays.asList("张三", "1", "01", "19900101", "北京市东城区东华门大街1号", "11010119900101123X",
				"北京市公安局东城分局", "20200101", "20400101"), Arrays.asList(card.name, card.sex, card.nation,
				card.birthDate, card.address, card.idNumber, card.authority, card.validFrom, card.validTo));
	}

	@Test
	public void tryOpenFindsTheModuleAt38400AndFailsOnASilentOne() throws Exception {
		// Only connection 2 is answered, which by the test's name is the open at 38400.
		fake = new FakeModule((n, f) -> n == 2 ? answer(n, f) : null);
		IDCardReaderModule module = new IDCardReaderModule(RuntimeEnvironment.getApplication());
		assertEquals(0, module.tryOpen());
		assertCard(module.getIDcardInfo());
		module.close();
		fake.close();

		fake = new FakeModule((n, f) -> null);
		// A module that listens but stays silent makes tryOpen give -1.
		assertEquals(-1, module.tryOpen());
		module.close();
		fake.close();	// nothing listens: the port cannot open
		// With the server closed, the serial stub's connect fails and openSerialPort reports
		// false.
		assertFalse(HandsetDriver.getHandsetDriver().openSerialPort(0, 38400));
		assertEquals(-1, module.tryOpen());
	}

	@Test
	public void tryOpenWithBaudrateMovesTheModuleAndThePort() throws Exception {
		fake = new FakeModule((n, f) -> n >= 2 ? answer(n, f) : null);
		IDCardReaderModule module = new IDCardReaderModule(RuntimeEnvironment.getApplication());
		assertEquals(0, module.tryOpenWithBaudrate(115200));
		// The second frame recorded, on connection 2, is the change-rate command: header AA AA AA
		// 69 96, length 7, then 21 0F and 00 01 C2 00, which is 115200 big-endian.
		assertArrayEquals(bytes(2, 0xAA, 0xAA, 0xAA, 0x69, 0x96, 0x00, 0x07, 0x21, 0x0F, 0x00, 0x01, 0xC2, 0x00, 0xBF),
				fake.frames.get(1));
		assertCard(module.getIDcardInfo());
		// The read after the change comes on connection 3, the port reopened at the new rate.
		assertEquals(3, fake.frames.get(fake.frames.size() - 1)[0]);
		module.close();
		fake.close();

		// The module takes the new rate, but the port then fails to reopen at it.
		fake = new FakeModule((n, f) -> {
			// By the time a frame arrives, the field fake holds this second FakeModule. The
			// change-rate command therefore closes it, and the reopen that follows finds no
			// listener.
			if (f[7] == 0x21)
				fake.close();
			return n >= 2 ? answer(n, f) : null;
		});
		assertEquals(-1, module.tryOpenWithBaudrate(115200));
	}

	@Test
	public void getIDcardInfoReadsTextPhotoAndFingerprint() throws Exception {
		IDCardReaderModule module = openModule();
		IDCardReaderRetInfo info = module.getIDcardInfo();
		assertCard(info);
		// 102 × 126 is the fixed size of the photo stub's Bitmap.
		assertEquals(102, info.card.photo.getWidth());
		assertEquals(126, info.card.photo.getHeight());
		assertNull(info.card.fingerprint);

		// Per the assertions, the third argument asks for the fingerprint and the second for the
		// photo.
		info = module.getIDcardInfo(false, false, true);
		assertCard(info);
		assertNull(info.card.photo);
		assertArrayEquals(FP, info.card.fingerprint);
		module.close();
	}

	@Test
	public void getIDcardInfoReportsNoCardSameCardAndBadReplies() throws Exception {
		IDCardReaderModule module = openModule();
		// Only the first find sees no card.
		findsWithoutCard = 1;
		assertEquals(IDCardReaderRetInfo.NO_CARD, module.getIDcardInfo().errCode);
		// Read with select 1, so the serial ends in 01.
		assertCard(module.getIDcardInfo(true, false, false));
		// Select 2 gives the same serial, so with read-once no read is made.
		assertEquals(IDCardReaderRetInfo.SAME_CARD, module.getIDcardInfo(true, false, false).errCode);
		// Without read-once, a card is read whatever its serial (select 3 gives a new one).
		assertCard(module.getIDcardInfo(false, false, false));
		badChecksum = true;
		// A frame with a bad checksum counts as no reply at all, not as a failed read.
		assertEquals(IDCardReaderRetInfo.NO_REPLY, module.getIDcardInfo().errCode);
		module.close();
	}

	@Test
	public void blockingReadWaitsForACardNotReadBefore() throws Exception {
		IDCardReaderModule module = openModule();
		assertCard(module.getIDcardInfo(true, false, false));
		findsWithoutCard = 4;
		// Finds 2 to 4 see no card, the select at find 5 the card already read, find 6 a new card.
		IDCardReaderRetInfo info = module.getIDcardBlockingNoFp(true, true);
		assertCard(info);
		assertNotNull(info.card.photo);
		assertEquals(6, finds.get());
		assertEquals(3, selects.get());
		module.close();
	}

	@Test
	public void samIdAndAppendAddress() throws Exception {
		IDCardReaderModule module = openModule();
		assertEquals("05.01-20100242-0000123456-4294967295", module.getSamvIDString());
		assertEquals("朝阳区建国路88号", module.getAppendAddress());
		module.close();
		fake.close();
		// Every command now gets SW3 0x41 with no data, a complete frame that is not a success.
		fake = new FakeModule((n, f) -> reply(0x41));
		module.open();
		assertNull(module.getSamvIDString());
		assertNull(module.getAppendAddress());
		module.close();
	}

	@Test
	public void closeEndsTheLineAndTestSerialLogsTheSelectReply() throws Exception {
		IDCardReaderModule module = openModule();
		module.close();
		// Waits for the module's connection to end before the logs are checked.
		fake.assertLineClosed();
		assertTrue(FakeModule.logs("PowerOperate").containsAll(Arrays.asList("3.3V off", "rfid 5V off", "premise 5V off")));

		ReaderDriver driver = new ReaderDriver();
		driver.openReader();
		ShadowLog.clear();
		driver.testSerial();
		// Select card is sent on connection 2, after the module's connection 1 has closed.
		assertArrayEquals(bytes(2, 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21), fake.frames.get(fake.frames.size() - 1));
		// testSerial logs the hex of the first 10 bytes of the select reply, the header through
		// SW3.
		assertEquals(util_debug.bytesToHexString(Arrays.copyOf(reply(0x90, new byte[8]), 10)),
				ShadowLog.getLogsForTag("testSerial()").get(0).msg);
		driver.closeReader();
	}
}
