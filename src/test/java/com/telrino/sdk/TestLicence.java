/*
 * Builds a library Setup for tests without a real licence file: blActivateLibrary is handed a
 * stream that throws on its first read, and the demo and full flags are then set directly.
 */
package com.telrino.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;

/** The tests' own ways behind the licence: no licence file or key is made. */
final class TestLicence {
	/** A licence stream that fails to read. */
	static InputStream failingStream() {
		// Every single-byte read throws, so any attempt to read the licence fails at its first
		// byte.
		return new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		};
	}

	/** A demo activation (peripherals of mask C7), then the test's own demo and full flags. */
	static Setup fullSetup() throws Exception {
		Setup setup = new Setup();
		setup.blActivateLibrary(RuntimeEnvironment.getApplication(), failingStream());
		setup.setDemoMode(true);
		setup.setFullMode(true);
		return setup;
	}

	/** Every peripheral on, by the test's own call. */
	static void enableAll(Setup setup) throws Exception {
		// setAccessible lets this reflective call get past Java's access checks, whatever access
		// activatePeriphrals is declared with. An exception thrown inside it reaches the caller
		// wrapped in InvocationTargetException.
		Method m = Setup.class.getDeclaredMethod("activatePeriphrals", String.class);
		m.setAccessible(true);
		m.invoke(setup, "FFFF");
	}
}
