/*
 * Tests the Login activity under Robolectric, using the app's "demopref" preferences and, where a
 * test needs one, a DictationService on a temporary folder. setUp sends every AsyncTask to a
 * paused executor. signIn() therefore fills the fields, clicks the sign-in button, runs the queued
 * work and idles the main looper before anything is checked. The started activity, the stored
 * values and the toast text together show whether the service or the stored account decided each
 * sign-in.
 */
package com.velvilor.aaamtdictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import dictationservice.DictationService;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("demopref", Context.MODE_PRIVATE);
	/**
	 * Paused, so the sign-in task runs only when signIn() calls runAll().
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Stays null in the tests that run with no service.
	 */
	private DictationService service;
	private Login login;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.stop();
		}
	}

	private void startService() throws Exception {
		service = new DictationService(Files.createTempDirectory("service").toFile(), "doctor@example.com:secret");
		service.start();
	}

	private ActivityController<Login> open() {
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
		login = controller.get();
		return controller;
	}

	private void signIn(String email, String password, boolean remember) {
		((EditText) login.findViewById(R.id.ed1)).setText(email);
		((EditText) login.findViewById(R.id.ed2)).setText(password);
		((CheckBox) login.findViewById(R.id.rememberMeChkbox)).setChecked(remember);
		login.findViewById(R.id.btn2).performClick();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String opened() {
		Intent started = shadowOf(login).getNextStartedActivity();
		// Null when the activity started nothing.
		return started == null ? null : started.getComponent().getClassName();
	}

	private void storeAccount(String status, String remember) {
		// Seeds an account the way an earlier sign-in would have stored it, with the given login
		// status and remember-me flag as the strings the activity reads.
		prefs.edit().putString("username", "doctor@example.com").putString("password", "secret")
				.putString("loginstatus", status).putString("rememberme", remember).commit();
	}

	@Test
	public void emptyEmailOrPasswordOnlyShowsAToast() {
		open();
		// An empty email is reported before an empty password, and neither case starts an
		// activity.
		login.findViewById(R.id.btn2).performClick();
		assertEquals("Please Enter Email", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.ed1)).setText("doctor@example.com");
		login.findViewById(R.id.btn2).performClick();
		assertEquals("Please Enter Passsword", ShadowToast.getTextOfLatestToast());
		assertNull(opened());
	}

	@Test
	public void firstSignInAsksTheService() throws Exception {
		startService();
		open();
		// A wrong password gives the service's "Invalid" message and stores no login status.
		signIn("doctor@example.com", "wrong", true);
		assertEquals("Invalid username/password", ShadowToast.getTextOfLatestToast());
		assertNull(opened());
		assertFalse(prefs.contains("loginstatus"));

		// The accepted sign-in stores the account, the email again as userid, the status loggedin,
		// and the remember-me choice as the string "true".
		signIn("doctor@example.com", "secret", true);
		assertEquals(Downloadlist.class.getName(), opened());
		assertEquals("doctor@example.com", prefs.getString("username", null));
		assertEquals("secret", prefs.getString("password", null));
		assertEquals("doctor@example.com", prefs.getString("userid", null));
		assertEquals("loggedin", prefs.getString("loginstatus", null));
		assertEquals("true", prefs.getString("rememberme", null));
	}

	@Test
	public void unreachableServiceLeavesLoginWithNothingStored() {
		// No service is started here, so the sign-in cannot succeed: nothing is stored and Login
		// stays open.
		open();
		signIn("doctor@example.com", "secret", false);
		assertNull(opened());
		assertFalse(prefs.contains("loginstatus"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void signInAfterLogoutChecksTheStoredAccount() {
		// With an account stored and no service running, the password is checked against the
		// stored one. The "Incorrect" message differs from the service's "Invalid" one.
		storeAccount("loggedout", "false");
		open();
		signIn("doctor@example.com", "other", false);
		assertEquals("Incorrect Username/Password", ShadowToast.getTextOfLatestToast());
		assertNull(opened());
		signIn("doctor@example.com", "secret", false);
		assertEquals(Downloadlist.class.getName(), opened());
		assertEquals("loggedin", prefs.getString("loginstatus", null));
	}

	@Test
	public void withoutRememberMeOnlyAHashOfThePasswordIsStoredAndChecked() throws Exception {
		startService();
		open();
		signIn("doctor@example.com", "secret", false);
		// Because the default is "secret", this check also fails when no hash was stored at all.
		assertFalse(prefs.contains("password"));
		assertFalse(prefs.getString("passwordhash", "secret").contains("secret"));
		// Set to null so tearDown does not stop it a second time. The later sign-ins are checked
		// only against the stored hash.
		service.stop();
		service = null;
		prefs.edit().putString("loginstatus", "loggedout").commit();
		open();
		signIn("doctor@example.com", "other", false);
		assertEquals("Incorrect Username/Password", ShadowToast.getTextOfLatestToast());
		signIn("doctor@example.com", "secret", false);
		assertEquals(Downloadlist.class.getName(), opened());
	}

	@Test
	public void rememberMeFillsTheFieldsAndLoggedInOpensTheList() {
		storeAccount("loggedout", "true");
		ActivityController<Login> controller = open();
		assertEquals("doctor@example.com", ((EditText) login.findViewById(R.id.ed1)).getText().toString());
		assertEquals("secret", ((EditText) login.findViewById(R.id.ed2)).getText().toString());
		prefs.edit().putString("rememberme", "false").commit();
		// Pausing and resuming makes the activity read rememberme again, so turning it off clears
		// the fields without building a new activity.
		controller.pause().resume();
		assertEquals("", ((EditText) login.findViewById(R.id.ed1)).getText().toString());
		assertNull(opened());

		storeAccount("loggedin", "false");
		// A stored loggedin status opens the list as soon as Login is set up, with no click
		// needed.
		open();
		assertEquals(Downloadlist.class.getName(), opened());
	}
}
