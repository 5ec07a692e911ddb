/*
 * Tests of the media layer: a G.711 codec round trip, RTP sending and playback through VoiceCore
 * against a loopback UDP peer, muting, and a Bluetooth routing call on a device without an
 * adapter. Robolectric's audio shadows act as microphone and speaker. The record source repeats
 * SIGNAL, and a track listener counts the bytes played. The @After method stops the shared
 * VoiceCore, so a failing test does not leave its sockets and threads running for the next one.
 */
package com.calbevex.QQVoice;

import static org.junit.Assert.*;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.calbevex.QQVoice.Common.Util;
import com.calbevex.voice.VoiceCore;
import com.calbevex.voice.codecs.Codecs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	/**
	 * Ten samples covering zero and small to near-full-scale values of both signs, so companding
	 * error is checked across the range.
	 */
	private static final short[] SIGNAL = { 0, 1000, 8000, 16000, 32000, -1000, -8000, -16000, -32000, 300 };

	@After
	public void stop() {
		VoiceCore.getInstance(RuntimeEnvironment.getApplication()).stop();
	}

	@Test
	public void bluetoothRoutingOnADeviceWithoutAnAdapterIsSkipped() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		org.robolectric.Shadows.shadowOf((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE))
				.setIsBluetoothScoAvailableOffCall(true);
		// The private static field ba is set to null to act as a missing adapter. The test passes
		// if enableBluetooth(true) returns without throwing.
		java.lang.reflect.Field adapter = com.calbevex.voice.media.Bluetooth.class.getDeclaredField("ba");
		adapter.setAccessible(true);
		adapter.set(null, null);
		com.calbevex.QQVoice.Core.CoreService.appContext = app;
		com.calbevex.voice.media.RtpStreamReceiver.enableBluetooth(true);
	}

	@Test
	public void g711RoundTripKeepsTheSignal() {
		// 8 and 0 are the standard RTP payload types for A-law and mu-law. Each one listed after
		// 18 must be the one chosen, while a list of 18 and 98 must give null.
		for (int payload : new int[] { 8, 0 }) {
			Codecs.Map map = Codecs.getCodec(new int[] { 18, payload });
			assertEquals(payload, map.number);
			byte[] frame = new byte[SIGNAL.length];
			// G.711 encodes one byte per sample, so 10 samples make 10 bytes.
			assertEquals(SIGNAL.length, map.codec.encode(SIGNAL, SIGNAL.length, frame, frame.length));
			short[] out = new short[SIGNAL.length];
			map.codec.decode(frame, out, frame.length);
			for (int i = 0; i < SIGNAL.length; i++) {
				// The tolerance grows with amplitude as |x|/16 + 16: 16 for a sample of 0, and
				// 2016 for 32000.
				assertEquals(SIGNAL[i], out[i], Math.abs(SIGNAL[i]) / 16 + 16);
			}
		}
		assertNull(Codecs.getCodec(new int[] { 18, 98 }));
	}

	@Test
	public void callMediaSendsRtpPlaysTheAnswerAndMutes() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) data[offset + i] = SIGNAL[i % SIGNAL.length];
				return size;
			}
		});
		final AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played.addAndGet(data.length);
			}
		});
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(3000);
		int localPort = Util.getAvailablePort(21000);
		VoiceCore voice = VoiceCore.getInstance(RuntimeEnvironment.getApplication());
		Codecs.Map pcma = Codecs.getCodec(new int[] { 8 });
		assertTrue(voice.start(localPort, "127.0.0.1", peer.getLocalPort(), pcma));

		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		peer.receive(p);
		// The packet is a 12-byte RTP header plus 160 one-byte samples. Masking the second header
		// byte with 0x7f removes the marker bit and leaves the payload type, 8.
		assertEquals(12 + 160, p.getLength());
		assertEquals(8, p.getData()[1] & 0x7f);
		short[] heard = new short[160];
		byte[] payload = java.util.Arrays.copyOfRange(p.getData(), 12, p.getLength());
		pcma.codec.decode(payload, heard, payload.length);
		// This expects the frame to begin at the start of the repeated pattern, so sample 2
		// decodes near 8000, within 600.
		assertEquals(8000, heard[2], 600);
		// The packet is echoed back to VoiceCore. Its 160 decoded samples are written as 16-bit
		// PCM, so 320 bytes must be played.
		peer.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
		long end = System.currentTimeMillis() + 3000;
		while (played.get() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(320, played.get());

		voice.setMute(true);
		Thread.sleep(100);
		boolean silent = false;
		// Frames encoded before the mute may still arrive, so up to 20 packets are read until one
		// is all 0xd5, the A-law code for silence.
		for (int i = 0; i < 20 && !silent; i++) {
			peer.receive(p);
			silent = true;
			for (int j = 12; j < p.getLength(); j++) silent &= p.getData()[j] == (byte) 0xd5;
		}
		assertTrue(silent);

		voice.stop();
		// Binding the local port again succeeds only if stop() released it; otherwise this line
		// throws.
		new DatagramSocket(localPort).close();
		peer.close();
	}
}
