package com.telrino.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void assertDemoWarningShown(Setup setup) {
		assertEquals(Setup.DEMO_VERSION, setup.iResetDevice(null, null));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("demo version"));
	}

	@Test
	public void notALicenceGivesDemoAndWarning() throws Exception {
		// Decrypted, random bytes give many lines, none of them the licence name
		byte[] notLicence = new byte[4096];
		new Random(7).nextBytes(notLicence);
		Setup setup = new Setup();
		assertFalse(setup.blActivateLibrary(context, new ByteArrayInputStream(notLicence)));
		assertFalse(setup.isFPS());
		assertDemoWarningShown(setup);
	}

	@Test
	public void unreadableLicenceGivesDemoWithPeripheralsC7() throws Exception {
		Setup setup = new Setup();
		assertFalse(setup.blActivateLibrary(context, new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		}));
		assertTrue(setup.isFPS() && setup.isPRI_SC() && setup.isSEC_SC() && setup.isPRI_MAG()
				&& setup.isSER_PORT1() && setup.isSER_PORT2());
		assertFalse(setup.isSAM() || setup.isCL_SC() || setup.isGPS());
		assertDemoWarningShown(setup);
	}

	@Test
	public void versionDialogShowsTheSupportImage() throws Exception {
		Method sampledialog = Setup.class.getDeclaredMethod("sampledialog", Context.class, String.class, String.class);
		sampledialog.setAccessible(true);
		sampledialog.invoke(new Setup(), context, "Version: 1.0", "Northwind Devices Co.");
		shadowOf(Looper.getMainLooper()).idle();
		// shown, though its own thread may already have dismissed it (the shadow clock does not wait)
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// content: ScrollView > LinearLayout > header LinearLayout > ImageView
		ViewGroup scroll = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup header = (ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
		assertNotNull(((BitmapDrawable) ((ImageView) header.getChildAt(0)).getDrawable()).getBitmap());
	}
}
