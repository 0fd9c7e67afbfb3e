/*
 * Starts the built jar in an empty temporary folder and checks the version output, config error
 * reporting, German messages, and that a run without nogui shows the window yet still reaches its
 * mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsVersion() throws Exception {
		Updater run = Updater.run(tmp.getRoot(), "version");
		assertEquals(0, run.exitCode);
		assertEquals("BSC Updater 3.2.2", run.output.trim());
	}

	@Test
	public void badConfigLineIsReportedWithItsLine() throws Exception {
		Updater.write(tmp.getRoot(), "config/updater.cfg", "# Kommentar\nkeepBackups=abc\n");
		Updater run = Updater.run(tmp.getRoot(), "mode=guf", "nogui");
		assertTrue(run.output, run.output.contains("Configuration config/updater.cfg could not be loaded."));
		assertTrue(run.output, run.output.contains("Error in the configuration: For input string: \"abc\" (2: keepBackups=abc)"));
		assertTrue(run.output, !run.output.contains("Searching"));
	}

	@Test
	public void germanMessages() throws Exception {
		Updater run = Updater.run(tmp.getRoot(), "mode=guf", "nogui", "lang=de_DE");
		assertTrue(run.output, run.output.contains("Konfiguration config/updater.cfg konnte nicht geladen werden."));
		// With lang=de_DE the config dump is German too, each key on its own line above its value.
		assertTrue(run.output, run.output.contains("Konfiguration:\n"));
		assertTrue(run.output, run.output.contains("language:\nde_DE"));
	}

	@Test
	public void windowRunReachesItsMode() throws Exception {
		// Nothing listens on a fresh free port, so the search starts, fetches nothing and the run
		// exits with 1.
		Updater.write(tmp.getRoot(), "config/updater.cfg", "StreamManagerUrl=http://127.0.0.1:" + Updater.freePort() + "/stream.php\n");
		Updater run = Updater.run(tmp.getRoot(), "mode=guf", "code=7", "os=linux");
		assertTrue(run.output, run.output.contains("showGui:\ntrue"));
		assertTrue(run.output, run.output.contains("Searching for updates..."));
		assertTrue(run.output, run.output.contains("No update information could be fetched."));
		assertEquals(1, run.exitCode);
	}
}
