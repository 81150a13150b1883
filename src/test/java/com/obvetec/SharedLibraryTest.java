package com.obvetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvetec.components.Manager;
import com.obvetec.components.StatisticsManager;
import com.obvetec.util.SessionUnique;
import com.obvetec.util.VersaSettings;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The shared library as its callers use it, with conf/vsecid.conf and the log4j file it names.
 */
public class SharedLibraryTest {

	@Test
	public void loggerWritesSessionPrefixedLineToConfiguredFile() throws Exception {
		String msg = "shared library test " + System.nanoTime();
		VersaLogger.writeInfo(msg);
		String line = "<session_id>" + SessionUnique.get() + "</session_id> " + msg;
		assertTrue(Files.readAllLines(Paths.get("vsecid.log")).stream().anyMatch(l -> l.endsWith(line)));
	}

	@Test
	public void stringArraySplitsTrimsAndRefusesEmpty() throws Exception {
		VersaSettings.setString("test_list", " a ; b;c ");
		assertArrayEquals(new String[] {"a", "b", "c"}, VersaSettings.getStringArray("test_list"));
		VersaSettings.setString("test_list", " ;; ");
		try {
			VersaSettings.getStringArray("test_list");
			fail("empty list accepted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void reqExitStaysAtZeroAndFeedsStatistics() throws Exception {
		long ok = StatisticsManager.getSummary(true), bad = StatisticsManager.getSummary(false);
		Manager.reqEnter();
		assertEquals(1, Manager.reqs());
		Manager.reqExit(true);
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
				assertTrue(t.isDaemon());
			}
		}
		assertTrue(found);
	}
}
