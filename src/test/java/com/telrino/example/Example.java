/*
 * Drives the public API end to end: main runs the HostApp test through JUnitCore, prints each
 * failure's trace and exits with 0 on success or 1 otherwise. HostApp activates the library first,
 * then opens one SimulatedTerminal and hands the same Setup and stream pair to every peripheral
 * class in turn, printing each return code. All steps share the terminal's streams, so they run
 * one after another and the terminal is closed only after the last one.
 */
package com.telrino.example;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.telrino.sdk.BaudChange;
import com.telrino.sdk.Clscr;
import com.telrino.sdk.FPS;
import com.telrino.sdk.FpsConfig;
import com.telrino.sdk.MagCard;
import com.telrino.sdk.SAM;
import com.telrino.sdk.SerialPort1;
import com.telrino.sdk.SerialPort2;
import com.telrino.sdk.Setup;
import com.telrino.sdk.SimulatedTerminal;
import com.telrino.sdk.SmartCard;

/**
 * The library's example: a host app's part through the public API, on the simulated terminal.
 * The licence file is named on the command line; with none the library stays a demo. It runs on
 * the main looper that Robolectric gives, since Setup needs a Looper.
 */
public class Example {
	/**
	 * Static because JUnit builds HostApp itself; main sets it before runClasses so the test can
	 * read it.
	 */
	static String licenceFile;

	public static void main(String[] args) {
		licenceFile = args.length > 0 ? args[0] : null;
		Result result = JUnitCore.runClasses(HostApp.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class HostApp {
		@Test
		public void run() throws Exception {
			Setup setup = new Setup();
			// With no path an empty stream is passed, so activation is still called with something
			// to read.
			InputStream licence = licenceFile == null ? new ByteArrayInputStream(new byte[0])
					: new FileInputStream(licenceFile);
			System.out.println("blActivateLibrary: " + setup.blActivateLibrary(RuntimeEnvironment.getApplication(), licence));

			SimulatedTerminal terminal = new SimulatedTerminal();
			OutputStream out = terminal.getOutputStream();
			InputStream in = terminal.getInputStream();
			// Reset runs once, before any peripheral call, on the same streams they all use.
			System.out.println("Setup.iResetDevice: " + setup.iResetDevice(out, in));

			MagCard mag = new MagCard(setup, out, in);
			mag.vReadMagCardData(2000);
			System.out.println("MagCard.vReadMagCardData: " + mag.iGetReturnCode() + " " + mag.sGetTrack1Data());

			SmartCard card = new SmartCard(setup, out, in);
			System.out.println("SmartCard.iSelectSCReader: " + card.iSelectSCReader(SmartCard.SC_PrimarySCReader));

			SAM sam = new SAM(setup, out, in);
			System.out.println("SAM.iGetCardStatus: " + sam.iGetCardStatus());

			Clscr clscr = new Clscr(setup, out, in);
			System.out.println("Clscr.iInitialize: " + clscr.iInitialize());

			SerialPort1 port1 = new SerialPort1(setup, out, in);
			// The argument is hex text; the outcome is read back through iGetReturnCode because
			// vSendData returns nothing.
			port1.vSendData("48656C6C6F");
			System.out.println("SerialPort1.vSendData: " + port1.iGetReturnCode());

			SerialPort2 port2 = new SerialPort2(setup, out, in);
			port2.vSendData("48656C6C6F");
			System.out.println("SerialPort2.vSendData: " + port2.iGetReturnCode());

			FPS fps = new FPS(setup, out, in);
			// The config stays inside the documented ranges: finger count 0, threshold 50,
			// time-out 10.
			fps.bFpsCaptureTemplate(new FpsConfig(0, 50, (byte) 10));
			System.out.println("FPS.bFpsCaptureTemplate: " + fps.iGetReturnCode());

			BaudChange baud = new BaudChange(setup, out, in);
			System.out.println("BaudChange.iResetPeripheral9600: " + baud.iResetPeripheral9600());
			terminal.close();
		}
	}
}
