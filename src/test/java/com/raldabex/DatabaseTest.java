/*
 * Tests database backup, its consolidation by a child process and recovery from the zipped backup,
 * on a runtime started with all three options on. The main test stores a variable and runs
 * housekeeping. It waits for the consolidation status and checks the zip. It then changes the
 * variable, shuts the database down and shows that recovery brings back the value from the backup.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 7: database backup with the "exec dbconso" consolidation child, recovery from it. */
class DatabaseTest {

	@BeforeAll
	static void start() throws Exception {
		TestRuntime.start("DatabaseBackup = true", "DatabaseBackupConsolidation = true", "DatabaseRecovery = true");
		AudioTest.pathingJar(); // raldabex.jar as the consolidation child loads it (-cp raldabex.jar:.)
	}

	/**
	 * Reads the row straight from the variables table, bypassing the in-memory value, and returns
	 * null when no row exists.
	 */
	static String stored(String id) throws Exception {
		PreparedStatement ps = SystemState.getRaldabexDBConnection().prepareStatement("select value from variables where id = ?");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		return rs.next() ? rs.getString(1) : null;
	}

	@Test
	void backupIsConsolidatedAndRecoveryRestoresIt() throws Exception {
		SystemState.varSet("$keep!", "before");
		SystemState.raldabexDatabaseHousekeeping();
		Hashtable<String, String> status = null;
		// Polls the status every 100 ms, for at most 600 rounds (60 s), until the consolidation
		// key appears.
		for (int i = 0; i < 600 && !(status = SystemState.getSystemStatusInfo()).containsKey("database.backup.consolidation.status"); i++)
			Thread.sleep(100);
		assertEquals("done", status.get("database.backup.consolidation.status"));
		File zip = new File("data_backup/raldabex.zip");
		try (ZipFile z = new ZipFile(zip)) {
			assertNotNull(z.getEntry("raldabex.script"));
			assertNotNull(z.getEntry("raldabex.properties"));
		}
		// After consolidation only the zip is left and the loose script file is gone.
		assertFalse(new File("data_backup/raldabex.script").exists());

		SystemState.varSet("$keep!", "after");
		// The row id is stored upper-case, so "$keep!" is looked up as "$KEEP!".
		assertEquals("after", stored("$KEEP!"));
		// the database fails as main finds it at a start: then it recovers from the last backup
		SystemState.getRaldabexDBConnection().createStatement().execute("shutdown");
		// With the database shut down, persisting variables throws.
		assertThrows(Exception.class, SystemState::varSyncPersistent);
		assertTrue(SystemState.attemptRaldabexDBRecovery());
		assertTrue(new File("data_original/raldabex.script").isFile());
		// After recovery the backup's "before" replaces "after", both in memory and in the table.
		SystemState.varSyncPersistent();
		assertEquals("before", SystemState.varGet("$keep!"));
		assertEquals("before", stored("$KEEP!"));
	}

	@Test
	void consolidationOfAMissingBackupFails() {
		// A backup directory that does not exist returns 2.
		assertEquals(2, SystemState.raldabexDatabaseBackupConsolidationExecutor("nobackup", "raldabex", "raldabex", "x"));
	}
}
