/*
 * Tests MainActivity's recording, playback, reset and insert or overwrite editing under
 * Robolectric. The microphone is fed fixed samples through ShadowAudioRecord, and the WAV file is
 * read back from external storage. record() presses a button to start, waits until every sample
 * has been handed over, presses again to stop, and then runs the queued background tasks. splice()
 * then checks that the file is the original samples with a chunk of negative samples put in.
 * Because the original samples are all positive, the chunk's position is found by sign alone.
 */
package com.velvilor.aaamtdictate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Length of the original recording in samples, about 0.09 s at 44100 Hz.
	 */
	private static final int N = 4000;
	/** MainActivity keeps its paths from the first test on, so every test gets the same storage. */
	private static File storage;
	private File wav;
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * The values run from 1000 to 4999, all positive and well below the 16-bit limit.
	 */
	private final short[] original = samples(N, 1000);
	private MainActivity activity;
	private Button control;

	@Before
	public void setUp() throws Exception {
		if (storage == null) {
			storage = Files.createTempDirectory("storage").toFile();
		}
		// The folder is shared across tests, so each test empties it first.
		for (File file : storage.listFiles()) {
			file.delete();
		}
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		wav = new File(Environment.getExternalStorageDirectory(), "testwave1.wav");
		// AsyncTasks the activity starts wait on this executor until runTasks() runs them.
		ShadowPausedAsyncTask.overrideExecutor(background);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		control = activity.findViewById(R.id.btnControl);
	}

	/** count samples from start (positive) or from -1 down (start below 0). */
	private static short[] samples(int count, int start) {
		short[] s = new short[count];
		for (int i = 0; i < count; i++) {
			// For example, samples(3, 1000) gives 1000, 1001, 1002 and samples(3, -1) gives -1,
			// -2, -3. The short cast wraps any value above 32767.
			s[i] = (short) (start > 0 ? start + i : start - i);
		}
		return s;
	}

	/** Presses the button to record, lets the microphone give these samples, then presses it to stop. */
	private void record(int button, short[] samples) throws Exception {
		// Little-endian, which is the byte order of 16-bit PCM in a WAV file.
		ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		pcm.asShortBuffer().put(samples);
		CountDownLatch given = new CountDownLatch(1);
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				int n = Math.min(size, pcm.remaining());
				pcm.get(data, offset, n);
				// Once every byte has been given, reads return 0 and the latch opens, so the stop
				// press comes only after the recorder has consumed all the samples.
				if (n == 0) {
					given.countDown();
				}
				return n;
			}
		});
		activity.findViewById(button).performClick();
		assertTrue(given.await(5, TimeUnit.SECONDS));
		activity.findViewById(button).performClick();
		// The stop press can queue background editing work, which runs here.
		runTasks();
	}

	private void runTasks() {
		// A task that finishes on the main thread can queue another background task, so the loop
		// repeats until a pass runs none.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	/** Moves the seek bar as a user does with the keys. */
	private void seek(int progress) {
		SeekBar bar = activity.findViewById(R.id.recordProgressBar);
		// A single key press moves the bar by the increment, so the progress change goes through
		// the bar's own key handling as a user's would.
		bar.setKeyProgressIncrement(progress);
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	private ByteBuffer header() throws Exception {
		return ByteBuffer.wrap(Files.readAllBytes(wav.toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
	}

	private short[] recorded() throws Exception {
		byte[] bytes = Files.readAllBytes(wav.toPath());
		// These are the samples after the 44-byte header.
		short[] s = new short[(bytes.length - 44) / 2];
		ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	/**
	 * Checks that the recording is original[0..p) + chunk + original[q..N) and returns {p, q}: p is
	 * where the chunk (the only negative samples) starts.
	 */
	private int[] splice(short[] chunk) throws Exception {
		short[] result = recorded();
		int p = 0;
		// p is the index of the first non-positive sample, which is where the chunk starts.
		while (p < result.length && result[p] > 0) {
			p++;
		}
		// The tail kept from the original has result.length - p - chunk.length samples, so it
		// starts at q. Inserting 1000 samples at p = 2000 gives a 5000-sample result and q = 4000
		// - 2000 = 2000 = p. Overwriting instead gives 4000 samples and q = 4000 - 1000 = 3000 = p
		// + 1000.
		int q = original.length - (result.length - p - chunk.length);
		for (int i = 0; i < result.length; i++) {
			short expected = i < p ? original[i] : i < p + chunk.length ? chunk[i - p] : original[q + i - p - chunk.length];
			assertEquals("sample " + i, expected, result[i]);
		}
		// The data-size field must hold the whole file length, as the recorder writes it.
		assertEquals(result.length * 2 + 44, header().getInt(40));
		return new int[] {p, q};
	}

	@Test
	public void recordThenStopWritesMonoWavAndShowsPlay() throws Exception {
		// One second at 44100 Hz. The data-size field is 44100 * 2 + 44 = 88244, and sample 29999
		// is still below the point where the short cast wraps.
		record(R.id.btnControl, samples(44100, 1));
		ByteBuffer header = header();
		assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4));
		assertEquals(1, header.getShort(22));
		assertEquals(44100, header.getInt(24));
		assertEquals(16, header.getShort(34));
		assertEquals(88244, header.getInt(40));
		short[] s = recorded();
		assertEquals(44100, s.length);
		assertEquals(1, s[0]);
		assertEquals(30000, s[29999]);
		assertEquals("Play", control.getText().toString());
		assertEquals("0/1.0 sec", ((TextView) activity.findViewById(R.id.songCurrentDurationLabel)).getText().toString());
	}

	@Test
	public void playsFromTheSeekPositionUntilPaused() throws Exception {
		record(R.id.btnControl, original);
		seek(500);
		// Switched to a real thread, so playback runs while the test waits on the latches.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		CountDownLatch playing = new CountDownLatch(1);
		CountDownLatch paused = new CountDownLatch(1);
		// The listener blocks after the first write until the pause click, so exactly one buffer
		// is captured.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			played.write(data, 0, data.length);
			playing.countDown();
			try {
				paused.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		control.performClick();
		assertEquals("Pause", control.getText().toString());
		assertTrue(playing.await(5, TimeUnit.SECONDS));
		control.performClick();
		paused.countDown();
		// Waits up to five seconds for playback to finish, which shows as raf becoming null.
		for (int i = 0; i < 500 && activity.raf != null; i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		short[] s = new short[played.size() / 2];
		ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		// One write of 256 samples is expected, starting at the middle sample N / 2 = 2000 that
		// seek(500) chose.
		assertEquals(256, s.length);
		assertEquals(original[N / 2], s[0]);
		assertEquals("Play", control.getText().toString());
		assertTrue(((SeekBar) activity.findViewById(R.id.recordProgressBar)).getProgress() > 500);
	}

	@Test
	public void resetDeletesTheRecording() throws Exception {
		record(R.id.btnControl, original);
		activity.findViewById(R.id.btnReset).performClick();
		assertFalse(wav.exists());
		assertEquals("Record", control.getText().toString());
		assertFalse(activity.findViewById(R.id.btnInsert).isEnabled());
	}

	@Test
	public void insertsAChunkInTheMiddle() throws Exception {
		record(R.id.btnControl, original);
		seek(500);
		short[] chunk = samples(1000, -1);
		record(R.id.btnInsert, chunk);
		int[] pq = splice(chunk);
		// The insert point lands within 22 samples of the middle, and p equals q because an insert
		// removes nothing.
		assertTrue(Math.abs(pq[0] - N / 2) <= 22);
		assertEquals(pq[0], pq[1]);
		assertEquals("Play", control.getText().toString());
	}

	@Test
	public void insertsAChunkBeforeAndAfter() throws Exception {
		record(R.id.btnControl, original);
		short[] chunk = samples(1000, -1);
		record(R.id.btnInsert, chunk);
		int[] pq = splice(chunk);
		// With no seek, the chunk goes in before sample 0.
		assertEquals(0, pq[0]);
		assertEquals(0, pq[1]);
		// Played to the end, the seek position is the end of the file.
		control.performClick();
		// Running the tasks lets playback reach the end, which leaves the seek position there for
		// the next insert.
		runTasks();
		short[] before = recorded();
		record(R.id.btnInsert, chunk);
		short[] after = recorded();
		// The second insert appends: the earlier file first, then the chunk.
		assertEquals(before.length + chunk.length, after.length);
		for (int i = 0; i < after.length; i++) {
			assertEquals(i < before.length ? before[i] : chunk[i - before.length], after[i]);
		}
	}

	@Test
	public void overwritesFromTheMiddleKeepingTheTail() throws Exception {
		record(R.id.btnControl, original);
		seek(500);
		short[] chunk = samples(1000, -1);
		record(R.id.btnOverwrite, chunk);
		int[] pq = splice(chunk);
		assertTrue(Math.abs(pq[0] - N / 2) <= 22);
		// An overwrite replaces as many original samples as the chunk has, so q = p + 1000.
		assertEquals(pq[0] + chunk.length, pq[1]);
	}

	@Test
	public void overwritesFromStartAndPastTheEnd() throws Exception {
		record(R.id.btnControl, original);
		short[] shorter = samples(1000, -1);
		record(R.id.btnOverwrite, shorter);
		int[] pq = splice(shorter);
		assertEquals(0, pq[0]);
		// A short overwrite from sample 0 replaces up to 1000 samples, so the original tail
		// resumes somewhere from 978 to 1000.
		assertTrue(pq[1] >= shorter.length - 22 && pq[1] <= shorter.length);
		short[] longer = samples(2 * N, -1);
		record(R.id.btnOverwrite, longer);
		// 8000 samples written from sample 0 replace the whole file and run past its end, so no
		// tail is left (q = N).
		assertEquals(N, splice(longer)[1]);
		activity.findViewById(R.id.btnReset).performClick();
		record(R.id.btnControl, original);
		seek(500);
		short[] rest = samples(N, -1);
		record(R.id.btnOverwrite, rest);
		pq = splice(rest);
		assertTrue(Math.abs(pq[0] - N / 2) <= 22);
		// From the middle, N samples run past the end, so nothing of the tail remains.
		assertEquals(N, pq[1]);
	}

	@Test
	public void anEditWhoseSplitOrMergeFailsKeepsTheRecording() throws Exception {
		record(R.id.btnControl, original);
		// A folder stands where the merged file is written.
		File merged = new File(storage, "merged.wav");
		merged.mkdir();
		record(R.id.btnInsert, samples(1000, -1));
		// The failed merge leaves the recorded samples exactly as they were.
		assertArrayEquals(original, recorded());
		merged.delete();
		// A folder stands where the second piece of the split is written.
		new File(storage, "split1.wav").mkdir();
		seek(500);
		record(R.id.btnInsert, samples(1000, -1));
		assertArrayEquals(original, recorded());
		// The failed split leaves no merged file behind, and the control is back to Play.
		assertFalse(merged.exists());
		assertEquals("Play", control.getText().toString());
	}
}
