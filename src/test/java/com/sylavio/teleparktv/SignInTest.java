/*
 * Robolectric tests for the sign-in path. LoginController takes a login and password, puts them
 * into Storage and hands over to Launcher, which signs in against the middleware and then opens
 * Main or returns with the error extra. Credentials are pre-filled on the next login screen only
 * when remember was checked.
 */
package com.sylavio.teleparktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sylavio.teleparktv.classes.Channel;
import com.sylavio.teleparktv.classes.Storage;
import com.sylavio.teleparktv.controllers.LoginController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * A null intent opens the login screen as a fresh start, with no error extra.
	 */
	private LoginController openLogin(Intent intent) {
		return Robolectric.buildActivity(LoginController.class, intent).setup().get();
	}

	@Test
	public void signInRemembersCredentialsAndOpensLauncher() {
		LoginController login = openLogin(null);
		assertEquals(View.GONE, login.findViewById(R.id.MainAlertDialog).getVisibility());
		((EditText) login.findViewById(R.id.login)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("demo");
		// Tapping the remember row toggles its checkbox.
		login.findViewById(R.id.remember).performClick();
		assertTrue(((CheckBox) login.findViewById(R.id.rememberbox)).isChecked());
		login.findViewById(R.id.signIn).performClick();

		// Sign-in shows the loading view, starts Launcher and finishes the login screen.
		assertEquals(View.VISIBLE, login.findViewById(R.id.loading).getVisibility());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
		assertEquals("demo", Storage.getInstance().login);
		assertEquals("demo", Storage.getInstance().passwd);
		assertTrue(login.isFinishing());

		// A new login screen pre-fills the remembered credentials.
		LoginController again = openLogin(null);
		assertEquals("demo", ((EditText) again.findViewById(R.id.login)).getText().toString());
		assertEquals("demo", ((EditText) again.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void credentialsAreNotSavedWithoutRemember() {
		LoginController login = openLogin(null);
		((EditText) login.findViewById(R.id.login)).setText("anna");
		login.findViewById(R.id.remember).performClick();
		// Two taps leave remember unchecked: Storage still gets the login, but the next login
		// screen shows nothing.
		login.findViewById(R.id.remember).performClick();
		login.findViewById(R.id.signIn).performClick();
		assertEquals("anna", Storage.getInstance().login);
		assertEquals("", ((EditText) openLogin(null).findViewById(R.id.login)).getText().toString());
	}

	@Test
	public void rightCredentialsLoadChannelsAndGenresAndOpenMain() throws Exception {
		Intent next = Stand.launch("demo", "demo");
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		Storage storage = Storage.getInstance();
		assertNotNull(storage.token);
		assertEquals(storage.token, ((TelePark) RuntimeEnvironment.getApplication()).token);
		assertEquals(14, storage.channels.size());
		int previous = 0;
		// Launcher sorts channels by numeric id, so each id must be larger than the one before.
		for (Channel channel : storage.channels) {
			assertTrue(channel.idint > previous);
			previous = channel.idint;
		}
		Channel adult = storage.channels.get(4);
		assertEquals("Night Club", adult.name);
		assertTrue(adult.adult);
		// record comes from record_period; the 0 for channel 1 is also what optInt gives when the
		// key is absent.
		assertEquals(48, storage.channels.get(2).record);
		assertEquals(0, storage.channels.get(1).record);
		assertEquals(5, storage.genres.size());
		// genres is keyed by numeric id, so get(2) is the genre with id 2, not a position in the
		// list.
		assertEquals("Movies", storage.genres.get(2).name);
	}

	@Test
	public void wrongPasswordReturnsToLoginWithTheAlert() throws Exception {
		// A refused sign-in leaves the token null, so Launcher returns to LoginController with
		// error set to true.
		Intent next = Stand.launch("demo", "wrong");
		assertEquals(LoginController.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("error", false));

		// Opening the login screen with that intent shows the alert, which its close button hides.
		LoginController login = openLogin(next);
		View alert = login.findViewById(R.id.MainAlertDialog);
		assertEquals(View.VISIBLE, alert.getVisibility());
		login.findViewById(R.id.alertClose).performClick();
		assertEquals(View.GONE, alert.getVisibility());
	}
}
