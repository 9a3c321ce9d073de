/*
 * Drives the fingerprint side of the handset library against a FakeModule that speaks the
 * fingerprint frame format. A frame is EF 01 FF FF FF FF, a PID, a big-endian length counting data
 * and checksum, the data, and a 16-bit sum from the PID to the end of the data. frame and ack
 * build these frames, and answer picks the reply to each command by its instruction byte. Each
 * reply goes to the handler, which reads it off the driver's input stream and records the
 * handler's name in handled, so tests check both the frames sent and which replies were handed on.
 * The upload tests feed a patterned image and check the decoded Bitmap.
 */
package com.brameza.handset;

import static com.brameza.handset.FakeModule.bytes;
import static com.brameza.handset.FakeModule.concat;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

	private FakeModule fake;
	/**
	 * Names of the handler methods called, in call order.
	 */
	private final List<String> handled = new ArrayList<>();
	/**
	 * Replies to successive scan commands; once the queue is empty, poll gives null and the fake
	 * stays silent.
	 */
	private final Queue<byte[]> scanReplies = new LinkedList<>();
	/**
	 * Image bytes served by the upload replies; assertUpload sets them before each upload.
	 */
	private byte[] image;

	/** The caller's side: reads each reply from the port right after its command. */
	private final CMDResponseInterface handler = new CMDResponseInterface() {
		private byte[] data;
		private void read(String name) {
			handled.add(name);
			// Takes whatever arrives until the line has been quiet for 200 ms, so one read gets a
			// whole multi-packet image reply.
			data = FakeModule.readReply(HandsetDriver.getHandsetDriver().getInputStream());
		}
		public void handle_VerifyPwd() { read("VerifyPwd"); }
		public void handle_ScanFp() { read("ScanFp"); }
		public void handle_Upload4bitFpImg() { read("Upload4bitFpImg"); }
		public void handle_Upload8bitFpImg() { read("Upload8bitFpImg"); }
		public void handle_UpLoadBinarizedFpImg() { read("UpLoadBinarizedFpImg"); }
		public void handle_SetPackageLen() { read("SetPackageLen"); }
		public void handle_SetBaudrate() { read("SetBaudrate"); }
		public void handle_SetTransDelay() { read("SetTransDelay"); }
		public byte[] getData() { return data; }
	};

	@After
	public void tearDown() throws Exception {
		// Frees the port and ends the acceptor, so the next test's FakeModule starts with no old
		// connections.
		fake.close();
	}

	static byte[] frame(int pid, byte[] data) {
		// The length counts the data plus the 2 checksum bytes; the shift gives its high byte, and
		// bytes() keeps only the low byte of the second.
		byte[] f = concat(bytes(0xEF, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, pid, (data.length + 2) >> 8, data.length + 2), data, new byte[2]);
		int sum = 0;
		// The sum runs from the PID (index 6) to the last data byte. The VerifyPwd frame below,
		// with PID 01, length 00 07 and data 13 00 00 00 00, sums to 0x1B.
		for (int i = 6; i < f.length - 2; i++)
			sum += f[i] & 0xFF;
		f[f.length - 2] = (byte) (sum >> 8);
		f[f.length - 1] = (byte) sum;
		return f;
	}

	static byte[] ack(int code) {
		// PID 07 with one confirmation-code byte makes a 12-byte frame: 9 header bytes, 1 data
		// byte and 2 checksum bytes.
		return frame(0x07, bytes(code));
	}

	/** The ack, then the image in data packets of 256 bytes, the last one PID 08. */
	static byte[] imageReply(byte[] img) {
		byte[] reply = ack(0);
		// Packets are 256 bytes, so a 92160-byte image becomes 360 packets, the last with PID 08
		// and the rest with 02. The tested sizes are all multiples of 256, so copyOfRange never
		// pads.
		for (int at = 0; at < img.length; at += 256)
			reply = concat(reply, frame(at + 256 < img.length ? 0x02 : 0x08, Arrays.copyOfRange(img, at, at + 256)));
		return reply;
	}

	private byte[] answer(int connection, byte[] f) {
		// f[9] is the first data byte after the 9-byte header, the instruction code.
		switch (f[9]) {
			case 0x30: return scanReplies.poll();
			// All three upload instructions get the same image reply; assertUpload decides the
			// image's size.
			case 0x4F: case 0x0A: case 0x52: return imageReply(image);
			// Everything else, including the rate and package-length settings, is confirmed with
			// code 0.
			default: return ack(0);
		}
	}

	private BramezaHandset initModule() throws Exception {
		fake = new FakeModule(this::answer);
		BramezaHandset handset = new BramezaHandset(RuntimeEnvironment.getApplication());
		// The fake answers every setting, so the first rate tried succeeds and later commands go
		// over connection 3, as the scan test checks.
		handset.initFpModule(handler);
		return handset;
	}

	/** Uploads an image of len patterned bytes and checks each 97th pixel against expected(pixel). */
	private void assertUpload(int len, Consumer<FingerprintModule> upload, Function<FingerprintModule, Bitmap> get,
			IntUnaryOperator expected) throws Exception {
		FingerprintModule fp = initModule().fp;
		image = new byte[len];
		// The i / 256 term shifts the pattern by one per 256-byte packet, so a packet repeated or
		// out of order changes the pixels.
		for (int i = 0; i < len; i++)
			image[i] = (byte) (i * 7 + i / 256);
		upload.accept(fp);
		Bitmap bmp = get.apply(fp);
		assertEquals(256, bmp.getWidth());
		assertEquals(360, bmp.getHeight());
		// 256 × 360 = 92160 pixels, sampled every 97th. The expected colour is opaque grey, with
		// the value copied into red, green and blue, so 0x12 gives 0xFF121212.
		for (int p = 0; p < 92160; p += 97)
			assertEquals("pixel " + p, 0xFF000000 | expected.applyAsInt(p) * 0x010101, bmp.getPixel(p % 256, p / 256));
	}

	@Test
	public void initFindsTheModuleRateThenSetsTheRateAndPackageLength() throws Exception {
		// Connection 1 is the first open, 2.. the tried rates 9600, 19200, 57600; the module answers at 57600.
		fake = new FakeModule((n, f) -> n == 4 || n == 5 ? ack(0) : null);
		BramezaHandset handset = new BramezaHandset(RuntimeEnvironment.getApplication());
		assertFalse(handset.FpModuleIsInited());
		handset.initFpModule(handler);
		assertTrue(handset.FpModuleIsInited());

		// Rate code 24 is 230400 / 9600, the rate getBaudrate reports afterwards.
		byte[] setRate = frame(0x01, bytes(0x0E, 0x04, 24));
		// Only connection 4 acks the rate command; connection 5 then carries the package-length
		// setting, code 3, which getPackageLen reports as 256.
		assertEquals(FakeModule.text(Arrays.asList(
				concat(bytes(2), setRate), concat(bytes(3), setRate), concat(bytes(4), setRate),
				concat(bytes(5), frame(0x01, bytes(0x0E, 0x06, 0x03))))), FakeModule.text(fake.frames));
		assertEquals(230400, FingerprintDriver.getBaudrate());
		assertEquals(256, FingerprintDriver.getPackageLen());
		// The rate acks during the search are not passed to the handler; only the package-length
		// reply is.
		assertEquals(Arrays.asList("SetPackageLen"), handled);
		handset.deinitFpModule();
		assertFalse(handset.FpModuleIsInited());
	}

	@Test
	public void initBaudrateGivesUpOnASilentModule() throws Exception {
		fake = new FakeModule((n, f) -> null);
		FingerprintDriver driver = new FingerprintDriver(RuntimeEnvironment.getApplication(), handler);
		driver.openFpModule();
		// Per these assertions, a module that never answers makes InitBaudrate give -1 after six
		// frames.
		assertEquals(-1, driver.InitBaudrate(230400));
		assertEquals(6, fake.frames.size());
	}

	@Test
	public void scanReplyIsOkOnlyForAGoodTwelveByteAck() throws Exception {
		FingerprintModule fp = initModule().fp;
		byte[] badSum = ack(0);
		// Index 11 is the low checksum byte of the 12-byte ack.
		badSum[11]++;
		// In order: a good ack, a broken checksum, a non-zero code, and a good ack with one extra
		// byte, which makes it 13 bytes.
		scanReplies.addAll(Arrays.asList(ack(0), badSum, ack(2), concat(ack(0), bytes(0))));
		boolean[] expected = { true, false, false, false };
		for (boolean ok : expected) {
			fp.ScanFingerprint();
			assertEquals(ok, fp.FpCMDResponseOK());
		}
		// The scan command is instruction 0x30 in a PID 01 frame, sent on connection 3, the
		// connection reopened after the rate setting.
		assertArrayEquals(concat(bytes(3), frame(0x01, bytes(0x30))), fake.frames.get(fake.frames.size() - 1));
	}

	@Test
	public void upload8bitImageGivesTheGreyPixelsTopRowFirst() throws Exception {
		assertUpload(92160, FingerprintModule::Upload8bitFpImg, FingerprintModule::Get8bitFpBitmap, p -> image[p] & 0xFF);
	}

	@Test
	public void upload4bitImageGivesTwoPixelsAByteHighNibbleFirst() throws Exception {
		// The shift applies before the mask. An even pixel keeps the high nibble, and an odd one
		// moves the low nibble up, so byte 0xA7 gives pixels 0xA0 and 0x70.
		assertUpload(46080, FingerprintModule::Upload4bitFpImg, FingerprintModule::Get4bitFpBitmap,
				p -> image[p / 2] << 4 * (p % 2) & 0xF0);
	}

	@Test
	public void uploadBinarizedImageGivesBit7LeftmostAndSetBitsWhite() throws Exception {
		// Pixel p is bit 7 - p % 8 of byte p / 8, and a set bit is white (0xFF); byte 0x80 gives
		// one white pixel, then seven black ones.
		assertUpload(11520, FingerprintModule::UpLoadBinarizedFpImg, FingerprintModule::GetBinarizedBitMap,
				p -> (image[p / 8] >> (7 - p % 8) & 1) * 0xFF);
	}

	@Test
	public void closeEndsTheLineAndSwitchesTheRailsOff() throws Exception {
		FingerprintModule fp = initModule().fp;
		ShadowLog.clear();
		fp.CloseFpModule();
		fake.assertLineClosed();
		// The log was cleared just before, so only the rails switched by CloseFpModule are seen,
		// in this order.
		assertEquals(Arrays.asList("3.3V off", "fingerprint 5V off", "rfid 5V off", "premise 5V off"), FakeModule.logs("PowerOperate"));
	}

	@Test
	public void driverCommandsWriteTheirFramesAndSkipUnsupportedValues() throws Exception {
		fake = new FakeModule(this::answer);
		FingerprintDriver driver = new FingerprintDriver(RuntimeEnvironment.getApplication(), handler);
		driver.openFpModule();
		driver.VerifyPwd();
		// 115200 goes out as code 12, which is 115200 / 9600.
		driver.SetBaudrate(115200);
		driver.SetBaudrate(38400);
		// Of the delays, only 18 produces a frame; 0 and 19 send nothing and call no handler.
		driver.SetTransDelay(0);
		driver.SetTransDelay(19);
		driver.SetTransDelay(18);
		// Package length 100 sends nothing; 64 goes out as code 1 and is reported back as 64.
		driver.SetPackageLen(100);
		driver.SetPackageLen(64);

		// The first frame is spelled out byte by byte rather than built by frame(), so it also
		// checks that helper's checksum.
		List<byte[]> expected = Arrays.asList(
				bytes(0xEF, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0x01, 0x00, 0x07, 0x13, 0, 0, 0, 0, 0x00, 0x1B),
				frame(0x01, bytes(0x0E, 0x04, 12)),
				frame(0x01, bytes(0x0E, 0x04, 6)),
				frame(0x01, bytes(0x50, 18)),
				frame(0x01, bytes(0x0E, 0x06, 0x01)));
		assertEquals(FakeModule.text(expected.stream().map(f -> concat(bytes(1), f)).collect(Collectors.toList())),
				FakeModule.text(fake.frames));
		assertEquals(Arrays.asList("VerifyPwd", "SetBaudrate", "SetBaudrate", "SetTransDelay", "SetPackageLen"), handled);
		assertEquals(64, FingerprintDriver.getPackageLen());
	}
}
