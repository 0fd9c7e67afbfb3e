/*
 * Runs the built updater jar with mode=install on a temporary installation and checks the files,
 * backup, log and started software it leaves. installation() seeds a config plus one backup
 * folder, install() puts the fixed in, out and nogui arguments before any extras, and each test
 * first places its archives and the UPATH list in updates, which that mode reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** mode=install on an installation, its backup and the archives listed in UPATH; the log file; jarLib. */
public class InstallIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The backup holds files no archive ships (extra.txt, plugins/p.txt) and an old shipped.cfg,
	 * so a test can tell restored files from shipped ones: the first two come back, while
	 * shipped.cfg keeps the archive's text.
	 */
	File installation(String config) throws Exception {
		File inst = tmp.newFolder("inst");
		Updater.write(inst, "config/updater.cfg", config);
		Updater.write(inst, "updates/backup/01-02-2026_10-00-00/config/updater.cfg", config);
		Updater.write(inst, "updates/backup/01-02-2026_10-00-00/config/shipped.cfg", "old");
		Updater.write(inst, "updates/backup/01-02-2026_10-00-00/config/extra.txt", "extra");
		Updater.write(inst, "updates/backup/01-02-2026_10-00-00/plugins/p.txt", "plugin");
		return inst;
	}

	Updater install(File inst, String... more) throws Exception {
		String[] args = {"mode=install", "in=" + inst + "/updates", "out=" + inst, "nogui"};
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return Updater.run(inst, all);
	}

	@Test
	public void installsFullThenPatchRestoresAndStartsTheSoftware() throws Exception {
		// Exclude keeps data untouched, Restore takes plugins from the backup, and the custom
		// command's relative path must resolve inside the installation, where its mark is
		// expected.
		File inst = installation("Exclude=data\nRestore=plugins\ncustomCMD_before=touch data/custom-before.mark\n");
		Updater.write(inst, "data/keep.txt", "keep");
		Updater.write(inst, "app/old.txt", "old");
		Updater.write(inst, "BoSe.sh", "echo old > started.mark\n");
		// PERMISSIONS makes run.sh executable and must not stay behind as a file; the BEFORE.run
		// and AFTER.run marks only appear where expected if #WORKDIR# becomes the installation
		// path.
		Updater.zip(new File(inst, "updates/full.zip"), "app/a.txt", "a-full", "app/b.txt", "b-full",
			"app/run.sh", "#!/bin/bash\n", "config/shipped.cfg", "new", "BoSe.sh", "echo new > started.mark\n",
			"PERMISSIONS", "app/run.sh=rwx\n", "BEFORE.run", "touch #WORKDIR#/data/before.mark\n", "AFTER.run", "touch #WORKDIR#/after.mark\n");
		Updater.zip(new File(inst, "updates/patch.zip"), "app/a.txt", "a-patch");
		// Archives are applied in list order, with CRLF between lines: a.txt ends with the patch
		// text while b.txt keeps the full one.
		Updater.write(inst, "updates/UPATH", "full => full.zip\r\npatch => patch.zip");

		Updater run = install(inst, "logging");
		assertEquals(run.output, 0, run.exitCode);
		assertEquals("a-patch", Updater.read(new File(inst, "app/a.txt")));
		assertEquals("b-full", Updater.read(new File(inst, "app/b.txt")));
		assertTrue(new File(inst, "app/run.sh").canExecute());
		assertFalse(new File(inst, "app/old.txt").exists());
		assertFalse(new File(inst, "PERMISSIONS").exists());
		assertEquals("keep", Updater.read(new File(inst, "data/keep.txt")));
		assertTrue(new File(inst, "data/custom-before.mark").exists() && new File(inst, "data/before.mark").exists());
		assertTrue(new File(inst, "after.mark").exists());
		assertEquals("Exclude=data\nRestore=plugins\ncustomCMD_before=touch data/custom-before.mark\n", Updater.read(new File(inst, "config/updater.cfg")));
		assertEquals("extra", Updater.read(new File(inst, "config/extra.txt")));
		assertEquals("new", Updater.read(new File(inst, "config/shipped.cfg")));
		assertEquals("plugin", Updater.read(new File(inst, "plugins/p.txt")));
		// After success one backup remains and updates holds only the backup folder, so the
		// archives and UPATH are gone.
		assertEquals(1, new File(inst, "updates/backup").list().length);
		assertEquals(1, new File(inst, "updates").list().length);
		// The start script from the full archive is launched, not the old one; await polls because
		// it runs in its own process.
		assertEquals("new\n", Updater.read(Updater.await(new File(inst, "started.mark"))));

		// The log sits two folders below logs; the test takes the first entry at each level.
		File[] logs = new File(inst, "logs").listFiles()[0].listFiles()[0].listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName(), logs[0].getName().matches("UPDATE_INSTALLATION_\\d\\d-\\d\\d-\\d\\d\\.log"));
		assertTrue(Updater.read(logs[0]).contains("Deleting file " + inst + "/app/old.txt\r\n"));
		assertTrue(Updater.read(logs[0]).contains("The installation is complete.\r\n"));
	}

	@Test
	public void relativeOutputFolderKeepsTheExcludedFolders() throws Exception {
		File inst = installation("Exclude=data\n");
		Updater.write(inst, "data/keep.txt", "keep");
		Updater.zip(new File(inst, "updates/full.zip"), "app/a.txt", "a-full");
		Updater.write(inst, "updates/UPATH", "full => full.zip");
		Updater run = Updater.run(inst, "mode=install", "in=updates", "out=.", "nogui");
		assertTrue(run.output, run.output.contains("All updates were installed."));
		assertEquals("a-full", Updater.read(new File(inst, "app/a.txt")));
		assertEquals("keep", Updater.read(new File(inst, "data/keep.txt")));
	}

	@Test
	public void missingArchiveFailsTheInstall() throws Exception {
		// An UPATH line naming an absent archive fails with exit code 1, and UPATH stays in place.
		File inst = installation("");
		Updater.write(inst, "updates/UPATH", "patch => missing.zip");
		Updater run = install(inst);
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("The installation failed."));
		assertTrue(new File(inst, "updates/UPATH").exists());
	}

	@Test
	public void logFileFollowsTheConfig() throws Exception {
		File logDir = tmp.newFolder("elsewhere");
		// logDir moves the log to logDir/<first folder>/updater, and no logs folder appears in the
		// installation; mode=update fails here because no update.ini exists.
		File inst = installation("logging=true\nlogDir=" + logDir + "\n");
		Updater run = Updater.run(inst, "mode=update", "nogui");
		assertEquals(1, run.exitCode);
		File[] logs = new File(logDir, new File(logDir.list()[0], "updater").getPath()).listFiles();
		assertTrue(logs[0].getName(), logs[0].getName().startsWith("UPDATE_"));
		assertTrue(Updater.read(logs[0]).contains("update.ini does not exist.\r\n"));
		assertFalse(new File(inst, "logs").exists());
	}

	@Test
	public void jarLibIsReportedAndTheModeRuns() throws Exception {
		// The run must report the jarLib path as Library <path> and still go on to its mode.
		File lib = Updater.zip(new File(tmp.getRoot(), "lib/extra.jar"), "x.txt", "x");
		File inst = installation("jarLib=" + lib + "\n");
		Updater run = Updater.run(inst, "mode=update", "nogui");
		assertTrue(run.output, run.output.contains("Library " + lib));
		assertTrue(run.output, run.output.contains("update.ini does not exist."));
	}
}
