/*
 * Tests Setup's own device commands and its licence handling against a SimulatedTerminal,
 * comparing the exact hex frames it receives (PRINTER_MODE, RESET, SERIAL, FIRMWARE). Setup holds
 * the licence state, peripheral mask, current mode and streams that the peripheral classes use, so
 * several tests build a MagCard on a Setup and check what Setup recorded. Dialogs are posted to
 * the main looper, so tests idle it before reading them through Robolectric shadows.
 */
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
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private static final String PRINTER_MODE = "8AC992045F", RESET = "8AC804", SERIAL = "8ACD9904",
			FIRMWARE = "8ACA04";
	private final SimulatedTerminal term = new SimulatedTerminal();
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		term.close();
	}

	@Test
	public void resetDeviceSendsPrinterModeAndReset() throws Exception {
		Setup setup = TestLicence.fullSetup();
		assertEquals(Setup.SUCCESS, setup.iResetDevice(term.getOutputStream(), term.getInputStream()));
		// Exactly these two frames arrive, in this order, and a null output stream is then refused
		// as PARAM_ERROR.
		assertEquals(Arrays.asList(PRINTER_MODE, RESET), term.getReceived());
		assertEquals(Setup.PARAM_ERROR, setup.iResetDevice(null, term.getInputStream()));
	}

	@Test
	public void reInitializeStreamsMovesPeripheralsToTheNewStreams() throws Exception {
		Setup setup = TestLicence.fullSetup();
		SimulatedTerminal other = new SimulatedTerminal();
		MagCard mag = new MagCard(setup, term.getOutputStream(), term.getInputStream());
		assertEquals(Setup.SUCCESS, setup.iReInitializeStreams(other.getOutputStream(), other.getInputStream()));
		// The new terminal first receives the printer-mode frame, and the flag records that the
		// MagCard's streams are stale.
		assertEquals(PRINTER_MODE, other.getReceived().get(0));
		assertTrue(setup.isIOstMagCrdChanged());

		// The MagCard's next call takes up the new streams. It starts with a SERIAL query on
		// other, clears the flag and leaves term untouched.
		assertEquals(MagCard.MAG_SUCCESS, mag.iGetReturnCode());
		assertTrue(other.getReceived().contains(SERIAL));
		assertTrue(term.getReceived().isEmpty());
		assertFalse(setup.isIOstMagCrdChanged());
		other.close();
	}

	@Test
	public void isDeviceConnectedNeedsTheTerminalsAnswer() throws Exception {
		Setup setup = TestLicence.fullSetup();
		assertEquals(Setup.SUCCESS, setup.iIsDeviceConnected(term.getOutputStream(), term.getInputStream()));
		assertEquals(SimulatedTerminal.MODE_PRINTER_MAG, term.getMode());
		term.setSilent(true);
		// A silent terminal gives FAILURE, so a connected result needs the terminal's reply.
		assertEquals(Setup.FAILURE, setup.iIsDeviceConnected(term.getOutputStream(), term.getInputStream()));
	}

	@Test
	public void modeChangeSwitchesEachPeripheral() throws Exception {
		Setup setup = TestLicence.fullSetup();
		TestLicence.enableAll(setup);
		// These are the expected terminal mode bytes, indexed by the mode code as the loop runs
		// from FPS to SAM.
		int[] selectors = { 0, 0x92, 0x91, 0x93, 0x94, 0x96, 0x99, 0x98, 0x90 };
		for (int code = Setup.FPS; code <= Setup.SAM; code++) {
			assertEquals(Setup.SUCCESS, setup.iModeChange(code, term.getOutputStream(), term.getInputStream()));
			assertEquals(code, setup.iGetCurrentMode());
			assertEquals(selectors[code], term.getMode());
		}
		term.setSilent(true);
		// With the terminal silent, changing to PRINTER_MAGCARD still succeeds but
		// PRIMARYSMARTCARD fails. The failed change leaves the current mode at PRINTER_MAGCARD.
		assertEquals(Setup.SUCCESS, setup.iModeChange(Setup.PRINTER_MAGCARD, term.getOutputStream(), term.getInputStream()));
		assertEquals(Setup.FAILURE, setup.iModeChange(Setup.PRIMARYSMARTCARD, term.getOutputStream(), term.getInputStream()));
		assertEquals(Setup.PRINTER_MAGCARD, setup.iGetCurrentMode());

		Setup masked = TestLicence.fullSetup();
		// fullSetup without enableAll leaves SAM and CLSCR out of the mask.
		assertEquals(Setup.SM_INACTIVE_PERIPHERAL, masked.iModeChange(Setup.SAM, term.getOutputStream(), term.getInputStream()));
		assertEquals(Setup.SM_INACTIVE_PERIPHERAL, masked.iModeChange(Setup.CLSCR, term.getOutputStream(), term.getInputStream()));
	}

	@Test
	public void deviceResetTellsDeviceAndPacketSize() throws Exception {
		Setup leopard = TestLicence.fullSetup();
		term.setSerialNumber("LEP00123");
		term.setFirmware("V2.2");
		// Building a MagCard and reading its return code runs the device reset, which sends
		// SERIAL, FIRMWARE and RESET.
		assertEquals(MagCard.MAG_SUCCESS, new MagCard(leopard, term.getOutputStream(), term.getInputStream()).iGetReturnCode());
		// Serial LEP00123 with firmware V2.2 is taken as Leopard with the CMP_2200 packet size,
		// and FIMP0042 with V0.07R below gives Falcon with CMP_256.
		assertEquals(Setup.EsysDevice.Leopard, leopard.getCurrentDevice());
		assertEquals(Setup.Packet.CMP_2200, leopard.getCurrentPaketSize());
		assertTrue(term.getReceived().containsAll(Arrays.asList(SERIAL, FIRMWARE, RESET)));

		Setup falcon = TestLicence.fullSetup();
		term.setSerialNumber("FIMP0042");
		term.setFirmware("V0.07R");
		assertEquals(Setup.SUCCESS, falcon.doDeviceReset(term.getOutputStream(), term.getInputStream()));
		assertEquals(Setup.EsysDevice.Falcon, falcon.getCurrentDevice());
		assertEquals(Setup.Packet.CMP_256, falcon.getCurrentPaketSize());

		Setup impress = TestLicence.fullSetup();
		term.setSerialNumber("SLNO0007");
		// The log is cleared so the FIRMWARE check covers only this reset; for SLNO0007 the
		// firmware is never asked.
		term.getReceived().clear();
		assertEquals(Setup.SUCCESS, impress.doDeviceReset(term.getOutputStream(), term.getInputStream()));
		assertEquals(Setup.EsysDevice.Impress, impress.getCurrentDevice());
		assertFalse(term.getReceived().contains(FIRMWARE));

		Setup silent = TestLicence.fullSetup();
		term.setSilent(true);
		// With no reply at all, the reset gives PR_NO_RESPONSE and the Setup is not marked as
		// reset.
		assertEquals(Setup.PR_NO_RESPONSE, silent.doDeviceReset(term.getOutputStream(), term.getInputStream()));
		assertFalse(silent.isDeviceReset());
	}

	@Test
	public void publicCallsStayBehindTheLicence() throws Exception {
		Setup setup = new Setup();
		assertEquals(Setup.ILLEGAL_LIBRARY, setup.iResetDevice(term.getOutputStream(), term.getInputStream()));
		assertEquals(Setup.ILLEGAL_LIBRARY, setup.iReInitializeStreams(term.getOutputStream(), term.getInputStream()));
		assertEquals(Setup.ILLEGAL_LIBRARY, setup.iIsDeviceConnected(term.getOutputStream(), term.getInputStream()));

		// a licence stream that fails to read: a demo with the peripherals of mask C7
		assertFalse(setup.blActivateLibrary(context, TestLicence.failingStream()));
		assertTrue(setup.isFPS() && setup.isPRI_SC() && setup.isSEC_SC() && setup.isPRI_MAG()
				&& setup.isSER_PORT1() && setup.isSER_PORT2());
		assertFalse(setup.isSAM() || setup.isCL_SC() || setup.isGPS());
		assertDemoWarningShown(setup);
		// After activation fails, the gates answer DEMO_VERSION instead of ILLEGAL_LIBRARY, and
		// still nothing was sent.
		assertEquals(Setup.DEMO_VERSION, setup.iReInitializeStreams(term.getOutputStream(), term.getInputStream()));
		assertEquals(Setup.DEMO_VERSION, setup.iIsDeviceConnected(term.getOutputStream(), term.getInputStream()));
		assertTrue(term.getReceived().isEmpty());
	}

	private static void assertDemoWarningShown(Setup setup) {
		// In demo mode the null streams are never reached: the call returns DEMO_VERSION and posts
		// the warning, which appears once the main looper is idled.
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
		// The fixed seed 7 gives the same bytes on every run, and unlike the failing stream this
		// leaves FPS off.
		new Random(7).nextBytes(notLicence);
		Setup setup = new Setup();
		assertFalse(setup.blActivateLibrary(context, new ByteArrayInputStream(notLicence)));
		assertFalse(setup.isFPS());
		assertDemoWarningShown(setup);
	}

	@Test
	public void versionDialogShowsTheSupportImage() throws Exception {
		// sampledialog is private, so it is looked up by name and parameter types and made
		// accessible.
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
		// The image view holds a BitmapDrawable with a decoded bitmap, showing that the support
		// image loaded.
		assertNotNull(((BitmapDrawable) ((ImageView) header.getChildAt(0)).getDrawable()).getBitmap());
	}
}
