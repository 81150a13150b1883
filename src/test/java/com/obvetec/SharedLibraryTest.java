/*
 * Runs the shared library the way its callers do: logging, loading and saving settings, Base64
 * round trips, the object pool, request counting and the statistics cleaner thread. Several tests
 * change JVM-wide state such as system properties, System.err and static settings, and each saves
 * the old value first and puts it back in a finally block so later tests start from the same
 * state.
 */
package com.obvetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvetec.components.Manager;
import com.obvetec.components.StatisticsManager;
import com.obvetec.util.Base64;
import com.obvetec.util.Base64Internal;
import com.obvetec.util.ConfigFileSettings;
import com.obvetec.util.Pool;
import com.obvetec.util.SessionUnique;
import com.obvetec.util.Settings;
import com.obvetec.util.VersaSettings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/**
 * The shared library as its callers use it, with conf/vsecid.conf and the log4j file it names.
 */
public class SharedLibraryTest {

	@Test
	public void loggerWritesSessionPrefixedLineToConfiguredFile() throws Exception {
		// The nanoTime suffix makes the message unique, so a line left in vsecid.log by an earlier
		// run cannot satisfy the check.
		String msg = "shared library test " + System.nanoTime();
		VersaLogger.writeInfo(msg);
		String line = "<session_id>" + SessionUnique.get() + "</session_id> " + msg;
		// Only the end of each line is compared, so whatever the log layout writes before the
		// session tag is ignored.
		assertTrue(Files.readAllLines(Paths.get("vsecid.log")).stream().anyMatch(l -> l.endsWith(line)));
	}

	@Test
	public void settingsSaveWritesPropertiesToTheLoadedFile() throws Exception {
		Path dir = Files.createTempDirectory("settings");
		String file = dir.resolve("saved.conf").toString();
		Files.write(Paths.get(file), Arrays.asList("a=1"));
		// Reloading through a new ConfigFileSettings proves that saveFile wrote both the key read
		// from the file (a) and the key set in memory (b).
		ConfigFileSettings config = new ConfigFileSettings(file, null);
		config.setString("b", "2");
		config.saveFile("header", file);
		config = new ConfigFileSettings(file, null);
		assertEquals("1", config.getString("a"));
		assertEquals("2", config.getString("b"));
		// the configured path is unreadable, so the file is found in the search directories
		String path = System.getProperty("path");
		// The old value is kept and restored afterwards; when it was unset the property is
		// cleared, because System.setProperty rejects a null value.
		System.setProperty("path", dir.toString());
		try {
			Settings settings = new Settings(Settings.confType_FILE, "saved.conf", dir.resolve("missing.conf").toString());
			settings.setString("c", "3");
			settings.save();
		} finally {
			if (path == null) System.clearProperty("path"); else System.setProperty("path", path);
		}
		// Finding c=3 in the temp file shows that save() wrote back to the file found by the
		// search, not to the missing configured path.
		assertEquals("3", new ConfigFileSettings(file, null).getString("c"));
	}

	@Test
	public void versaSettingsWithoutConfigFileReportsTheCause() throws Exception {
		// All three search properties point at a fresh empty directory, so vsecid.conf cannot be
		// found anywhere.
		String[] keys = {"java.library.path", "path", "java.class.path"};
		String[] old = new String[keys.length];
		String dir = Files.createTempDirectory("noconf").toString();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		for (int i = 0; i < keys.length; i++) {
			old[i] = System.getProperty(keys[i]);
			System.setProperty(keys[i], dir);
		}
		URL classes = VersaSettings.class.getProtectionDomain().getCodeSource().getLocation();
		// A new loader whose parent is the platform loader loads VersaSettings again, so its
		// static initialiser runs a second time and its stderr output can be captured;
		// Class.forName with true forces that initialisation.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
			System.setErr(new PrintStream(err, true));
			Class.forName(VersaSettings.class.getName(), true, loader);
		} finally {
			System.setErr(stderr);
			for (int i = 0; i < keys.length; i++) {
				if (old[i] == null) System.clearProperty(keys[i]); else System.setProperty(keys[i], old[i]);
			}
		}
		// The captured text is passed as the failure message, so a failing run shows what was
		// actually printed.
		assertTrue(err.toString(), err.toString().contains("Can not fetch property file: vsecid.conf."));
	}

	@Test
	public void base64DecodeGivesBackLatin1Text() throws Exception {
		// Both characters lie in Latin-1, and each codec is checked through both its String and
		// its char[] decode overloads.
		String text = "caf\u00e9 \u00ff";
		assertEquals(text, Base64.decode(Base64.encode(text)));
		assertEquals(text, Base64.decode(Base64.encode(text).toCharArray()));
		assertEquals(text, Base64Internal.decode(Base64Internal.encode(text)));
		assertEquals(text, Base64Internal.decode(Base64Internal.encode(text).toCharArray()));
	}

	@Test
	public void poolWithoutRetryDelayTimesOut() throws Exception {
		Pool pool = new Pool(1, 2, 0L);
		assertEquals(0, pool.getObjectId());
		try {
			// The slot from the first call is still held, so this second call is expected to give
			// up with the timeout message rather than hand out the same id.
			pool.getObjectId();
			fail("slot in use handed out");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Search for free object in pool timed out"));
		}
	}

	@Test
	public void stringArraySplitsTrimsAndRefusesEmpty() throws Exception {
		VersaSettings.setString("test_list", " a ; b;c ");
		assertArrayEquals(new String[] {"a", "b", "c"}, VersaSettings.getStringArray("test_list"));
		// A value made only of blanks and separators must be rejected with an exception, not
		// returned as an empty array.
		VersaSettings.setString("test_list", " ;; ");
		try {
			VersaSettings.getStringArray("test_list");
			fail("empty list accepted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void reqExitStaysAtZeroAndFeedsStatistics() throws Exception {
		// The statistics are static and shared with other tests, so the counts are read first and
		// only the increase of one each is asserted.
		long ok = StatisticsManager.getSummary(true), bad = StatisticsManager.getSummary(false);
		Manager.reqEnter();
		assertEquals(1, Manager.reqs());
		Manager.reqExit(true);
		// Two exits after a single enter; the count is expected to stop at zero rather than go
		// negative.
		Manager.reqExit(false);
		assertEquals(0, Manager.reqs());
		assertEquals(ok + 1, StatisticsManager.getSummary(true));
		assertEquals(bad + 1, StatisticsManager.getSummary(false));
	}

	@Test
	public void statisticsCleanerDoesNotKeepTheJvmAlive() throws Exception {
		Manager.reqExit(true); // the first recorded call starts the cleaner
		boolean found = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("[Statistics cleaner thread]")) {
				found = true;
				// A daemon thread does not keep the JVM running after the last non-daemon thread
				// ends.
				assertTrue(t.isDaemon());
			}
		}
		assertTrue(found);
	}
}
