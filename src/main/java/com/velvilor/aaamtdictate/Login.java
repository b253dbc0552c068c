/*
 * Shows a login form whose state lives in the private "demopref" shared preferences and sends the
 * user on to Downloadlist. onCreate and onResume read the stored username, plain password,
 * remember-me flag and login status, and fill the fields only when remember me is on. A stored
 * status of "loggedin" skips the form entirely. On a tap, status "firsttime" needs the server: the
 * network is checked, then ProgressThread calls the SOAP UserAuthenticate method. Status
 * "loggedout" is checked offline with checkPassword. Both success paths write the same keys,
 * including a salted hash from passwordHash, before opening Downloadlist.
 */
package com.velvilor.aaamtdictate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class Login extends Activity {
	EditText username;
	EditText password;
	Button btn, btn3;
	TextView tv, tv1, tv2;
	StringBuffer site;
	SQLiteDatabase db;
	ProgressDialog mDialog;

	String rememberMeStatus;
	CheckBox rememberMeChkBox;
	ProgressThread progress_thread;
	ConnectivityManager connectivityManager;
	NetworkInfo wifiInfo, mobileInfo;
	Boolean conn;

	String usernametext, useridtext, passwordtext;
	String loginStatus;
	
	@Override
	public void onBackPressed() {
		// With false, the task moves to the background only when this activity is the task's root;
		// the login screen is not finished.
		moveTaskToBack(false);
	}
	
	/**
	 * Returns true when either the Wi-Fi or the mobile network reports connected. Any exception is
	 * printed and gives false, including a null NetworkInfo on a device without that radio.
	 */
	public Boolean checkNow(Context cont) {
		try {
			connectivityManager = (ConnectivityManager) cont
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			wifiInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			mobileInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wifiInfo.isConnected() || mobileInfo.isConnected()) {
				return true;
			}

		} catch (Exception e) {
			System.out.println("CheckConnectivity Exception: "
					+ e.getMessage());

		}
		return false;
	}

	String userid = "";
	String userid1 = "";
	String userid2 = "";
	String userid3 = "";
	String username2 = "";
	String deviceregid = "";
	String editTextPreference = "";
	String useridstored=null;
	Bundle bundle = null;

	Bundle bundle1 = null;

	Bundle bundle2 = null;
	SoapObject request,request1;

	
	// Authenticate
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String URL = "https://www.dictation-service.example/UserClass.asmx";

	private static final String SOAP_ACTION = "http://tempuri.org/UserAuthenticate";
	private static final String METHOD_NAME = "UserAuthenticate";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		try {

			// These defaults mark a fresh install: "firsttime" and "false" steer the branches
			// below.
			SharedPreferences prefs = getSharedPreferences("demopref",
					Context.MODE_PRIVATE);
			usernametext = prefs.getString("username", "not found");
			useridtext = prefs.getString("userid", "0");
			passwordtext = prefs.getString("password", "not found");
			rememberMeStatus = prefs.getString("rememberme", "false");
			loginStatus = prefs.getString("loginstatus", "firsttime");
			

		} catch (Exception e) {
			Log.d("excepion", e.getMessage());

		}
	
		rememberMeChkBox = (CheckBox) findViewById(R.id.rememberMeChkbox);
		username = (EditText) findViewById(R.id.ed1);
		password = (EditText) findViewById(R.id.ed2);

		btn = (Button) findViewById(R.id.btn2);
		bundle2 = new Bundle();
		bundle = new Bundle();
		// The fields are refilled only when remember me was saved as exactly "true".
		if (rememberMeStatus.equals("true")) {
			rememberMeChkBox.setChecked(true);
			username.setText(usernametext);
			password.setText(passwordtext);
		} else {
			rememberMeChkBox.setChecked(false);
			username.setText("");
			password.setText("");

		}

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences("demopref",
						Context.MODE_PRIVATE);
				// The status is read again at tap time, so the branch follows the stored value
				// rather than the one read in onCreate.
				loginStatus = prefs.getString("loginstatus", "firsttime");
				// The email is checked before the password, so each tap shows at most one prompt.
				if (username.getText().toString().length() == 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"Please Enter Email", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if (password.getText().toString().length() == 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"Please Enter Passsword", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if (loginStatus.equals("firsttime")) {
					conn = checkNow(getApplicationContext());
					if (conn) {
						progress_thread = new ProgressThread();
						progress_thread.execute();
					} else {
						connectivityMessage("No network connection");
					}
					} else if (loginStatus.equals("loggedout")) {
					String usernameTxtBoxStr = username.getText().toString();
					String passwordTxtBoxStr = password.getText().toString();

					// The username must equal the stored one exactly, including case.
					if (usernameTxtBoxStr.equals(usernametext)
							&& checkPassword(passwordTxtBoxStr)) {
						SharedPreferences pref = getSharedPreferences(
								"demopref", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("username", username.getText()
								.toString());
						// A new random salt is used each time, so the stored string changes even
						// when the password is the same.
						editor.putString("passwordhash", passwordHash(passwordTxtBoxStr, null));
						editor.putString("userid", username.getText()
								.toString());
						editor.putString("loginstatus", "loggedin");
						// The plain password is kept only when remember me is ticked; otherwise it
						// is removed, and the fields come up empty next time.
						if (rememberMeChkBox.isChecked()) {
							editor.putString("rememberme", "true");
							editor.putString("password", passwordTxtBoxStr);
						} else {
							editor.putString("rememberme", "false");
							editor.remove("password");
						}
						// commit writes synchronously, so the new values are stored before the
						// next screen starts.
						editor.commit();

						Intent i1 = new Intent(Login.this, Downloadlist.class);
						
							i1.putExtras(bundle);
						startActivityForResult(i1, 0);
						} else {
						Toast toast = Toast.makeText(getApplicationContext(),
								"Incorrect Username/Password",
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
		});
		// This runs after the listener is set up and opens Downloadlist straight away for a user
		// who is already logged in.
		if (loginStatus.equals("loggedin")) {
		
			bundle = new Bundle();
			Intent i1 = new Intent(Login.this, Downloadlist.class);
			i1.putExtras(bundle);
			startActivityForResult(i1, 0);
			
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// This rereads the same keys as onCreate, so the fields match any preference change made
		// while the screen was hidden.
		SharedPreferences prefs = getSharedPreferences("demopref",Context.MODE_PRIVATE);
		usernametext = prefs.getString("username", "not found");
		useridtext = prefs.getString("userid", "0");
		passwordtext = prefs.getString("password", "not found");
		rememberMeStatus = prefs.getString("rememberme", "false");
		loginStatus = prefs.getString("loginstatus", "firsttime");
		if (rememberMeStatus.equals("true")) {
			rememberMeChkBox.setChecked(true);
			username.setText(usernametext);
			password.setText(passwordtext);
		} else {
			rememberMeChkBox.setChecked(false);
			username.setText("");
			password.setText("");
		
		}	
	}
	/**
	 * Shows the spinner on the UI thread, runs the SOAP call on a background thread, and then
	 * stores the login and navigates on the UI thread. successfulLogin carries the outcome from
	 * the background step to onPostExecute.
	 */
	private class ProgressThread extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;
		
		boolean successfulLogin;
		@Override
		protected void onPreExecute() {
			successfulLogin=false;
			dialog = new ProgressDialog(Login.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Authorizing User\nPlease Wait...");
			// The dialog cannot be dismissed by the user; the failure paths in doInBackground or
			// onPostExecute close it.
			dialog.setCancelable(false);
			dialog.show();
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			request.addProperty("UserName", username.getText().toString());
			request.addProperty("Password", password.getText().toString());
			
			Log.d("requesttt", request.getName());
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet makes ksoap2 format the request the way a .NET ASMX service expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			final AndroidHttpTransport transport = new AndroidHttpTransport(URL);
			transport.debug = true;
			try {
				transport.call(SOAP_ACTION, envelope);
				// A response whose text contains "0" anywhere counts as a rejection, and any other
				// response counts as success. A null response leaves successfulLogin false.
				if (envelope.getResponse() != null) {
					SoapObject result = (SoapObject) envelope.bodyIn;
					Log.d("resulttttt", result.toString());
					if (result.toString().contains("0")) {
						successfulLogin=false;
						if (dialog.isShowing()) {
							dialog.dismiss();

						}
						// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
						// only the "Invalid username/password" toast appears. That toast is posted
						// to the UI thread because this code runs in the background.
						progress_thread.cancel(true);
						showToast();
					}
					else{
						successfulLogin=true;
						
					}
					
				}
			} catch (Exception e) {
				
				// On a network or parsing error, successfulLogin stays false, so onPostExecute
				// shows "Login failed".
				if (dialog.isShowing()) {
					dialog.dismiss();

				}
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The background step may already have closed the dialog, hence the isShowing check.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (successfulLogin){
			SharedPreferences pref = getSharedPreferences("demopref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("username", username.getText().toString());
			editor.putString("passwordhash", passwordHash(password.getText().toString(), null));
			editor.putString("userid", username.getText().toString());
			editor.putString("loginstatus", "loggedin");

			if (rememberMeChkBox.isChecked()) {
				editor.putString("rememberme", "true");
				editor.putString("password", password.getText().toString());
			} else {
				editor.putString("rememberme", "false");
				editor.remove("password");
			}
			editor.commit();

			Intent i1 = new Intent(Login.this, Downloadlist.class);
			
			
				i1.putExtras(bundle);
			startActivityForResult(i1, 0);

			
		} else {
			connectivityMessage("Login failed. Please try again");
		}}

	}
	// The password is kept in plain text only for remember me; the check after a logout uses a salted
	// hash ("salt:hash" in Base64), made with a new salt when stored is null.
	static String passwordHash(String password, String stored) {
		// With a stored value, the salt comes from the part before the colon, so hashing the same
		// password against that value gives an identical string. The key uses PBKDF2 with
		// HMAC-SHA1, 10000 iterations and 160 bits (20 bytes). The result is 24 Base64 characters
		// of salt, a colon and 28 characters of hash: 53 characters in all.
		byte[] salt = new byte[16];
		if (stored == null) {
			new SecureRandom().nextBytes(salt);
		} else {
			salt = Base64.decode(stored.split(":")[0], Base64.NO_WRAP);
		}
		try {
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 160)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// A missing algorithm becomes an unchecked exception, so callers need no
			// checked-exception handling.
			throw new IllegalStateException(e);
		}
	}

	// An account stored before hashes were kept still has its plain password.
	boolean checkPassword(String typed) {
		String stored = getSharedPreferences("demopref", Context.MODE_PRIVATE).getString("passwordhash", null);
		// With no stored hash, the typed text is compared with the plain password loaded into
		// passwordtext. Otherwise the hash is recomputed with the stored salt and the two whole
		// strings are compared.
		return stored == null ? typed.equals(passwordtext) : stored.equals(passwordHash(typed, stored));
	}

	/**
	 * Toasts must be shown on the UI thread; the callers shown here are the click handler and
	 * onPostExecute, which both run there.
	 */
	public void connectivityMessage(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), "",
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setText(msg);
		toast.show();
	}
	public void showToast() {
	    // Lets background code such as doInBackground show a toast by posting it to the UI thread.
	    runOnUiThread(new Runnable() {

	       @Override
	       public void run() {
				Toast toast = Toast.makeText(getApplicationContext(),
				"Invalid username/password", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
	       }
	    });
	}
	
	}
