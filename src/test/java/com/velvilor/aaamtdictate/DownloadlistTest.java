/*
 * Drives the Downloadlist activity under Robolectric. It uses real files in the external-storage
 * folder AAAMTDICTATE and the app's "demopref" preferences, which recording() seeds before open()
 * builds the activity. The helpers idle the main looper before reading a row or after pressing a
 * dialog button, so that posted list updates and dialog callbacks have already run. The tests
 * cover which recordings are listed and in what order, the status and expiry line, deleting in
 * edit mode, the patient-name dialog, logout, and status polling against a DictationService
 * started on a temporary upload folder.
 */
package com.velvilor.aaamtdictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dictationservice.DictationService;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadlistTest {

	/**
	 * One day in milliseconds, 86,400,000. The L suffix makes the last multiplication long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * This is the folder whose files the tests expect the activity to list. recording() creates it
	 * on first use.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "AAAMTDICTATE");
	/**
	 * The same preferences file the activity reads, so the expiry times and statuses written here
	 * are the ones it sees.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("demopref", Context.MODE_PRIVATE);
	private Downloadlist list;
	/**
	 * Only the polling test sets this; tearDown stops it so it does not keep running into the next
	 * test.
	 */
	private DictationService service;

	@After
	public void tearDown() {
		if (service != null) {
			service.stop();
		}
	}

	/** A recording of the app's naming, expiring after the given time (none when null). */
	private File recording(String name, Long expiresIn, String status, long modified) throws Exception {
		// Each file is just a blank 44-byte header. The expiry is stored as an absolute time under
		// the file's name, and the status under the name plus "uploaded". commit() writes both
		// before the activity is opened.
		folder.mkdirs();
		File file = new File(folder, name);
		Files.write(file.toPath(), new byte[44]);
		// Each file gets its own last-modified time because the tests expect the list to be
		// ordered newest first.
		file.setLastModified(modified);
		SharedPreferences.Editor editor = prefs.edit();
		if (expiresIn != null) {
			// The expiry is now plus the offset, so a negative offset stores a time that has
			// already passed.
			editor.putLong(name, System.currentTimeMillis() + expiresIn);
		}
		if (status != null) {
			editor.putString(name + "uploaded", status);
		}
		editor.commit();
		return file;
	}

	private void open() {
		// The intent carries an empty extras bundle, and setup() takes the activity through
		// create, start and resume.
		list = Robolectric.buildActivity(Downloadlist.class, new Intent().putExtras(new Bundle())).setup().get();
	}

	private View row(int index) {
		// Idles first so that list updates posted by the activity are in place before the child
		// view is read.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getListView().getChildAt(index);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click runs any work the button's listener posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String expiry(long expiresIn) {
		return new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() + expiresIn));
	}

	@Test
	public void listsUnexpiredRecordingsNewestFirst() throws Exception {
		// Only the two with a future expiry are expected, and 2,000,000 sorts before 1,000,000.
		// The title keeps the first two words, the last two digits of the number ("0012" shows as
		// "12") and the last word. No stored status shows as Not Uploaded, and both the expired
		// file and the file without an expiry are deleted.
		recording("Bob Ray Jones 0012 Ortho.wav", 2 * DAY, "Transcribed", 1000000);
		recording("Ann Lee Smith 0004 Cardio.wav", DAY, null, 2000000);
		File expired = recording("Old One Exp 0001 X.wav", -DAY, null, 3000000);
		File noExpiry = recording("No Exp Set 0002 Y.wav", null, null, 4000000);
		open();
		assertEquals(2, list.getListView().getCount());
		assertEquals("Ann Lee 04 Cardio", text(row(0), R.id.rowtext));
		assertEquals("Not Uploaded, Expires on:" + expiry(DAY), text(row(0), R.id.rowtext1));
		assertEquals("Bob Ray 12 Ortho", text(row(1), R.id.rowtext));
		assertEquals("Transcribed, Expires on:" + expiry(2 * DAY), text(row(1), R.id.rowtext1));
		assertFalse(expired.exists());
		assertFalse(noExpiry.exists());
	}

	@Test
	public void statusLineShowsEachStoredStatus() throws Exception {
		// "true" shows as Uploaded, and "false" and "Not Uploaded" both show as Not Uploaded; any
		// other text is shown as stored. Last-modified times fall as i rises, so row i holds
		// recording i.
		String[] stored = {"Pending", "true", "Not Uploaded", "false"};
		String[] shown = {"Pending", "Uploaded", "Not Uploaded", "Not Uploaded"};
		for (int i = 0; i < stored.length; i++) {
			recording("A B C 000" + (i + 1) + " D.wav", DAY, stored[i], 1000000 - i);
		}
		open();
		for (int i = 0; i < stored.length; i++) {
			assertEquals(shown[i] + ", Expires on:" + expiry(DAY), text(row(i), R.id.rowtext1));
		}
	}

	@Test
	public void editListShowsDeleteWhichAsksBeforeDeleting() throws Exception {
		File file = recording("Ann Lee Smith 0004 Cardio.wav", DAY, null, 1000000);
		open();
		// Delete buttons start hidden. The Edit button toggles them and its own label, which reads
		// Cancel while editing; the third click turns edit mode back on for the deletion checks.
		assertEquals(View.GONE, row(0).findViewById(R.id.btndelete).getVisibility());
		list.findViewById(R.id.Editbtn).performClick();
		assertEquals("Cancel", ((TextView) list.findViewById(R.id.Editbtn)).getText().toString());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.btndelete).getVisibility());
		list.findViewById(R.id.Editbtn).performClick();
		assertEquals(View.GONE, row(0).findViewById(R.id.btndelete).getVisibility());
		list.findViewById(R.id.Editbtn).performClick();

		row(0).findViewById(R.id.btndelete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are You Sure", shadowOf(dialog).getTitle().toString());
		// The negative button must leave the file in place; only the positive one deletes it and
		// removes the row.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(file.exists());
		row(0).findViewById(R.id.btndelete).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals(0, list.getListView().getCount());
	}

	@Test
	public void recordNowAsksForAFilteredPatientNameAndOpensTheRecorder() {
		open();
		// The button with id trash starts a new recording rather than a deletion, and it asks for
		// a patient name first.
		list.findViewById(R.id.trash).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Patient Name", shadowOf(dialog).getTitle().toString());
		EditText name = (EditText) shadowOf(dialog).getView();
		// A name containing '!' is refused as a whole, leaving the field empty, while letters, a
		// hyphen, digits and spaces pass. The surrounding spaces are trimmed in the "patient"
		// extra.
		name.setText("Bob!");
		assertEquals("", name.getText().toString());
		name.setText(" Mary-Ann 2 ");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Mary-Ann 2", started.getStringExtra("patient"));
		assertEquals("false", started.getStringExtra("uploaded"));
	}

	@Test
	public void loadOpensTheRecorderWithTheRow() throws Exception {
		File file = recording("Ann Lee Smith 0004 Cardio.wav", DAY, null, 1000000);
		open();
		// button1 in a row starts MainActivity with that row's file path and file name as extras.
		row(0).findViewById(R.id.button1).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(file.getPath(), started.getStringExtra("path"));
		assertEquals(file.getName(), started.getStringExtra("title"));
	}

	@Test
	public void logoutStoresLoggedOutAndCloses() {
		open();
		list.findViewById(R.id.LogoutBtn).performClick();
		assertEquals("loggedout", prefs.getString("loginstatus", null));
		assertTrue(list.isFinishing());
	}

	@Test
	public void pollsTheServiceForEachRecordingsStatus() throws Exception {
		// The upload folder holds one subfolder per year. The expected statuses show an .aac with
		// its .txt as Transcribed, an .aac alone as Pending, and no file as Not Uploaded, even
		// over a stored "true". Each upload's number is one below its recording's: 0003 for 0004,
		// 0011 for 0012 and 0123 for 0124.
		File uploads = Files.createTempDirectory("service").toFile();
		new File(uploads, "2026").mkdirs();
		new File(uploads, "1970").mkdirs();
		Files.write(new File(uploads, "2026/Ann Lee Smith 0003 Cardio.aac").toPath(), new byte[1]);
		Files.write(new File(uploads, "2026/Ann Lee Smith 0003 Cardio.txt").toPath(), new byte[1]);
		Files.write(new File(uploads, "1970/Bob Ray Jones 0011 Ortho.aac").toPath(), new byte[1]);
		Files.write(new File(uploads, "1970/Dan Eve Kim 0123 Derm.aac").toPath(), new byte[1]);
		// The first recording's year is stored under its name plus "FileYear" as 2026. The other
		// three have no stored year, and their last-modified times fall a few thousand seconds
		// after the epoch, in 1970, which is the folder holding their uploads.
		recording("Ann Lee Smith 0004 Cardio.wav", DAY, null, 3000000);
		prefs.edit().putString("Ann Lee Smith 0004 Cardio.wavFileYear", "2026").commit();
		recording("Bob Ray Jones 0012 Ortho.wav", DAY, null, 2000000);
		recording("Cy Dee Fox 0001 Neuro.wav", DAY, "true", 1000000);
		recording("Dan Eve Kim 0124 Derm.wav", DAY, null, 500000);
		// Another installed app has preferences of the same name; the statuses are in this app's.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.idictator";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// A temporary data directory of its own keeps that package's preferences apart from this
		// app's.
		other.applicationInfo.dataDir = Files.createTempDirectory("other").toString();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		service = new DictationService(uploads, "doctor@example.com:secret");
		service.start();
		open();
		// Two simulated minutes let any polling scheduled within that span run. Idling the looper
		// of list.hThread then runs the work posted to that thread before the rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		shadowOf(list.hThread.getLooper()).idle();
		assertEquals("Transcribed, Expires on:" + expiry(DAY), text(row(0), R.id.rowtext1));
		assertEquals("Pending, Expires on:" + expiry(DAY), text(row(1), R.id.rowtext1));
		assertEquals("Not Uploaded, Expires on:" + expiry(DAY), text(row(2), R.id.rowtext1));
		assertEquals("Pending, Expires on:" + expiry(DAY), text(row(3), R.id.rowtext1));
	}
}
