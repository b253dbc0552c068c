/*
 * Launches the app as the launcher would and prints its screens, under Robolectric with a
 * DictationService running on a temporary folder. The launcher intent is resolved through the
 * package manager, so the activity that starts is the one the manifest names. print() walks the
 * tree that views() collects and prints each visible TextView. When the email property is set, the
 * test fills the text fields, presses the first plain button and runs the queued AsyncTasks on the
 * paused executor, then prints any toast and the next started activity.
 */
package com.velvilor.aaamtdictate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import dictationservice.DictationService;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, under Robolectric: the activity the manifest's MAIN/LAUNCHER
 * intent resolves to, with the dictation-service stand-in running (account -Daccount=user:password).
 * It prints what the screen shows; with -Demail and -Dpassword it types them and presses the
 * screen's button, then prints what follows. Run by name only (README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		// The account string comes from the account property, with a default when it is unset.
		DictationService service = new DictationService(Files.createTempDirectory("service").toFile(),
				System.getProperty("account", "doctor@example.com:secret"));
		service.start();
		// Background tasks are held until runAll(), so a pressed button's work finishes at a known
		// point before anything is printed.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
			Activity activity = Robolectric.buildActivity(
					Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
			print(activity);
			String email = System.getProperty("email");
			if (email != null) {
				// The first EditText in tree order gets the email, and every later one gets the
				// password, which is empty when that property is unset.
				int field = 0;
				for (View view : views(activity.getWindow().getDecorView(), new ArrayList<View>())) {
					if (view instanceof EditText) {
						((EditText) view).setText(field++ == 0 ? email : System.getProperty("password", ""));
					}
				}
				for (View view : views(activity.getWindow().getDecorView(), new ArrayList<View>())) {
					// CompoundButton extends Button, so check boxes and switches are skipped and
					// only the first plain button is pressed.
					if (view instanceof Button && !(view instanceof CompoundButton)) {
						System.out.println("> press " + ((Button) view).getText());
						view.performClick();
						break;
					}
				}
				background.runAll();
				// Idling after runAll delivers the results that the tasks posted back to the main
				// thread.
				shadowOf(Looper.getMainLooper()).idle();
				if (ShadowToast.getTextOfLatestToast() != null) {
					System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
				}
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null) {
					print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup().get());
				}
			}
		} finally {
			// The service is stopped even when launching or printing throws.
			service.stop();
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		for (View view : views(activity.getWindow().getDecorView(), new ArrayList<View>())) {
			// Buttons and EditTexts are TextViews too, so they are printed along with their hint
			// and, for compound buttons, their checked state.
			if (view instanceof TextView && view.isShown()) {
				TextView text = (TextView) view;
				System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
						+ (text.getHint() != null ? " [" + text.getHint() + "]" : "")
						+ (view instanceof CompoundButton ? " checked=" + ((CompoundButton) view).isChecked() : ""));
			}
		}
	}

	private static List<View> views(View view, List<View> all) {
		// The walk is pre-order and depth first: each group is added before its children, so the
		// list follows the layout's nesting.
		all.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), all);
			}
		}
		return all;
	}
}
