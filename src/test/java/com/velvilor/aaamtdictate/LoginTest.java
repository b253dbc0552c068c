package com.velvilor.aaamtdictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void emptyEmailOrPasswordOnlyShowsAToast() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn2).performClick();
		assertEquals("Please Enter Email", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.ed1)).setText("doctor@example.com");
		login.findViewById(R.id.btn2).performClick();
		assertEquals("Please Enter Passsword", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
