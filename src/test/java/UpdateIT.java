/*
 * Drives mode=guf, which writes updates/update.ini from the server's streams, and mode=update,
 * which downloads archives and their dependencies into updates and lists them in UPATH. One HTTP
 * server process, started once, serves a class-wide releases folder; each test gets its own work
 * folder, filled by a guf run whose oem code picks the streams: 100 gives a 3.2.0 patch with a
 * dependency, 200 a release that replaces the updater itself, 300 a full and a patch of equal
 * version.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** mode=guf and mode=update against the update server stand-in (stubs/UpdateServer.java). */
public class UpdateIT {
	@ClassRule
	public static TemporaryFolder releases = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	static Process server;
	static int port;
	static byte[] newUpdaterJar;
	static String config;

	@BeforeClass
	public static void startServer() throws Exception {
		port = Updater.freePort();
		String url = "http://127.0.0.1:" + port;
		config = "StreamManagerUrl=" + url + "/stream.php\nStreamUrl=" + url + "/index.php?option=com_ars&view=update&format=ini\n";
		File dir = releases.getRoot();
		File dep = Updater.zip(new File(dir, "dep.zip"), "app/dep.txt", "dep");
		Updater.zip(new File(dir, "full-3.1.0.zip"), "app/full.txt", "full");
		// dep.zip is described with its real checksum and version 3.1.5; it is fetched for an
		// installed 3.1.4 but not for 3.2.0.
		Updater.zip(new File(dir, "patch-3.2.0.zip"), "app/patch.txt", "patch", "DEPENDENCY",
			"version=3.1.5\ntype=patch\nsha1=" + sha1(dep) + "\nurl=" + url + "/files/dep.zip\nfilename=dep.zip\n");
		// Repacked with padding, the new jar differs in bytes from the running one, so the test
		// can tell which copy ends up in tools.
		newUpdaterJar = paddedCopyOf(Updater.JAR);
		// BEFORE.run names both jars after #UPDATER_UPDATE#; the self-update test expects both to
		// be replaced, the running updater included.
		Updater.zip(new File(dir, "self-4.0.0.zip"), "BEFORE.run", "#UPDATER_UPDATE# tools/updater.jar tools/other.jar\n",
			"tools/updater.jar", newUpdaterJar, "tools/other.jar", "new");
		// Fields are id, oem code, os, type, software, version, maturity, archive and notes; code
		// 300 has a full and a patch, both at 3.1.0.
		Updater.write(dir, "streams.txt", "1;100;linux;full;BoSe;3.1.0;stable;full-3.1.0.zip;Full release\n"
			+ "2;100;linux;patch;BoSe;3.2.0;beta;patch-3.2.0.zip;Patch release\n"
			+ "3;200;linux;patch;BoSe;4.0.0;rc;self-4.0.0.zip;Updater release\n"
			+ "4;300;linux;full;BoSe;3.1.0;stable;full-3.1.0.zip;Full release\n"
			+ "5;300;linux;patch;BoSe;3.1.0;stable;full-3.1.0.zip;Same version\n");
		// Relative paths here and in Updater.JAR assume the tests run from the project root; the
		// server shares the test's console.
		server = new ProcessBuilder(Updater.JAVA, "stubs/UpdateServer.java", dir.getPath(), String.valueOf(port)).inheritIO().start();
		// Up to 300 tries 100 ms apart, about 30 s, until a connection is accepted.
		for(int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch(Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("update server stand-in did not start");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	File work(String code) throws Exception {
		File work = tmp.newFolder("work");
		Updater.write(work, "config/updater.cfg", config);
		Updater guf = Updater.run(work, "mode=guf", "code=" + code, "os=linux", "nogui");
		assertEquals(guf.output, 0, guf.exitCode);
		return work;
	}

	@Test
	public void getUpdateFileTakesTheNewerStream() throws Exception {
		// Code 100 offers a full 3.1.0 and a patch 3.2.0, and the newer patch must win; for code
		// 300, with equal versions, the full one is taken.
		File work = work("100");
		String ini = Updater.read(new File(work, "updates/update.ini"));
		assertTrue(ini, ini.contains("version=\"3.2.0\"") && ini.contains("type=\"patch\"") && ini.contains("maturity=\"beta\""));
		assertTrue(ini, ini.contains("sha1=\"" + sha1(new File(releases.getRoot(), "patch-3.2.0.zip")) + "\""));
		assertTrue(ini, ini.contains("url=\"http://127.0.0.1:" + port + "/files/patch-3.2.0.zip\""));

		Updater same = Updater.run(work, "mode=guf", "code=300", "os=linux", "nogui");
		assertEquals(same.output, 0, same.exitCode);
		ini = Updater.read(new File(work, "updates/update.ini"));
		assertTrue(ini, ini.contains("version=\"3.1.0\"") && ini.contains("type=\"full\""));

		// Code 999 has no stream, so the message names the FULL lookup and the run exits with 1.
		Updater unknown = Updater.run(work, "mode=guf", "code=999", "os=linux", "nogui");
		assertEquals(1, unknown.exitCode);
		assertTrue(unknown.output, unknown.output.contains("The update stream is not valid. (FULL)"));
		assertTrue(unknown.output, unknown.output.contains("No update information could be fetched."));
	}

	@Test
	public void downloadResumesAndListsTheDependencyFirst() throws Exception {
		File work = work("100");
		byte[] dep = Files.readAllBytes(new File(releases.getRoot(), "dep.zip").toPath());
		// Only the first 100 bytes of dep.zip are left, so the download must resume from there and
		// still give the exact file.
		Files.write(new File(work, "updates/dep.zip").toPath(), Arrays.copyOf(dep, 100));
		Updater run = Updater.run(work, "mode=update", "nogui", "dlonly");
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Resuming the download of the existing file..."));
		assertTrue(run.output, run.output.contains("The checksum of dep.zip is valid."));
		assertArrayEquals(dep, Files.readAllBytes(new File(work, "updates/dep.zip").toPath()));
		assertTrue(new File(work, "updates/patch-3.2.0.zip").isFile());
		assertEquals("patch => dep.zip\r\npatch => patch-3.2.0.zip", Updater.read(new File(work, "updates/UPATH")));

		// a complete file with a wrong checksum is fetched anew
		Arrays.fill(dep, (byte) 0);
		// Same length as the real file but zeroed, so a resume has nothing left to fetch and only
		// the checksum reveals the damage.
		Files.write(new File(work, "updates/dep.zip").toPath(), dep);
		run = Updater.run(work, "mode=update", "nogui", "dlonly");
		assertTrue(run.output, run.output.contains("The checksum of dep.zip is valid."));
		assertArrayEquals(Files.readAllBytes(new File(releases.getRoot(), "dep.zip").toPath()), Files.readAllBytes(new File(work, "updates/dep.zip").toPath()));
	}

	@Test
	public void installedVersionDecidesWhetherTheDependencyIsNeeded() throws Exception {
		File work = work("100");
		// version= sets the installed version that decides whether the dependency is needed.
		Updater.run(work, "mode=update", "nogui", "dlonly", "version=3.2.0");
		assertEquals("patch => patch-3.2.0.zip", Updater.read(new File(work, "updates/UPATH")));
		Updater.run(work, "mode=update", "nogui", "dlonly", "version=3.1.4");
		assertEquals("patch => dep.zip\r\npatch => patch-3.2.0.zip", Updater.read(new File(work, "updates/UPATH")));
	}

	@Test
	public void incompleteUpdateFileStopsTheUpdate() throws Exception {
		File work = tmp.newFolder("work");
		// This update.ini lacks checksum, url and file name; update mode must stop with exit code
		// 1.
		Updater.write(work, "updates/update.ini", "software=\"BoSe\"\nversion=\"3.2.0\"\ntype=\"patch\"\n");
		Updater run = Updater.run(work, "mode=update", "nogui");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("The update information file update.ini is incomplete."));
	}

	@Test
	public void updateReplacesTheRunningUpdaterBacksUpAndStartsTheInstaller() throws Exception {
		File work = work("200");
		// keepBackups=1 with two older backups present: the oldest is removed, leaving the newer
		// old one and the fresh backup.
		Updater.write(work, "config/updater.cfg", config + "keepBackups=1\nExclude=data\n");
		Updater.write(work, "data/big.dat", "excluded");
		Updater.write(work, "tools/other.jar", "old");
		// A fake java in jre/bin only records its arguments, so the installer launch can be
		// checked without running it.
		Updater.write(work, "jre/bin/java", "#!/bin/bash\necho \"$@\" > launched.txt\n").setExecutable(true);
		// The updater runs from tools/updater.jar, the same file this update replaces while it
		// runs.
		Files.copy(Updater.JAR.toPath(), new File(work, "tools/updater.jar").toPath());
		new File(work, "updates/backup/01-01-2020_00-00-00").mkdirs();
		new File(work, "updates/backup/01-01-2021_00-00-00").mkdirs();

		Updater run = Updater.runCommand(work, Arrays.asList(Updater.JAVA, "-jar", "tools/updater.jar", "mode=update", "nogui"));
		assertEquals(run.output, 0, run.exitCode);
		assertArrayEquals(newUpdaterJar, Files.readAllBytes(new File(work, "tools/updater.jar").toPath()));
		assertEquals("new", Updater.read(new File(work, "tools/other.jar")));

		String[] backups = new File(work, "updates/backup").list();
		Arrays.sort(backups);
		assertEquals(2, backups.length);
		assertEquals("01-01-2021_00-00-00", backups[0]);
		// The fresh backup keeps config and the execute bit of jre/bin/java, but leaves out the
		// excluded data folder and updates itself.
		File backup = new File(work, "updates/backup/" + backups[1]);
		assertEquals(config + "keepBackups=1\nExclude=data\n", Updater.read(new File(backup, "config/updater.cfg")));
		assertTrue(new File(backup, "jre/bin/java").canExecute());
		assertFalse(new File(backup, "data").exists());
		assertFalse(new File(backup, "updates").exists());

		// Install mode is started from the backup's copy of the updater, with absolute in and out,
		// lang=en_US and nogui.
		assertEquals("-jar " + backup + "/tools/updater.jar mode=install in=" + work + "/updates out=" + work + " lang=en_US nogui\n",
			Updater.read(Updater.await(new File(work, "launched.txt"))));
	}

	/**
	 * Lowercase hex SHA-1 of the whole file, the form that update.ini and DEPENDENCY entries
	 * carry.
	 */
	static String sha1(File file) throws Exception {
		StringBuilder hex = new StringBuilder();
		for(byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** The built jar with a large first entry, so that every other entry lies elsewhere in the file. */
	static byte[] paddedCopyOf(File jar) throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(jar));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes);
		out.putNextEntry(new ZipEntry("PADDING"));
		// A fixed seed gives the same padding on every run, and 200000 random bytes hardly
		// compress, so this entry stays large.
		byte[] padding = new byte[200000];
		new java.util.Random(1).nextBytes(padding);
		out.write(padding);
		byte[] buffer = new byte[4096];
		for(ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
			out.putNextEntry(new ZipEntry(entry.getName()));
			for(int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
		}
		in.close();
		out.close();
		return bytes.toByteArray();
	}
}
