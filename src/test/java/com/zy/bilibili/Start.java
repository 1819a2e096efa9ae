/*
 * Starts the launcher's activity under Robolectric and prints the dialog's title, its text and
 * which of the three buttons show, so the screen can be checked without a device.
 */
package com.zy.bilibili;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qk.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as the launcher does and prints its dialog: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.qk.test");
		// The class named by the launch intent is loaded by name, so this follows whatever
		// activity is the launcher; setup runs create through visible.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		TextView text = activity.findViewById(R.id.DescTextView);
		// Waits up to 30 seconds of real time, pumping the main looper every 50 ms; on timeout it
		// prints whatever text is there, possibly none.
		long end = System.currentTimeMillis() + 30000;
		while (text.getText().length() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Title: " + ((TextView) activity.findViewById(R.id.TitleTextView)).getText());
		System.out.println("Text: " + text.getText());
		for (int id : new int[] {R.id.OkButton, R.id.CancelButton, R.id.BackButton}) {
			TextView button = activity.findViewById(id);
			System.out.println("[" + button.getText() + "] " + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}
	}
}
