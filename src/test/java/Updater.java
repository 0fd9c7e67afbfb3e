/*
 * Launches the built jar as a user would, in a chosen working folder, and returns its exit code
 * with stdout and stderr merged; the static helpers write, read and zip test files and wait for
 * files that other processes write.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Startet das gebaute target/updater.jar wie ein Benutzer und baut Testdateien. */
class Updater {
	/**
	 * Resolved against the test JVM's working directory, so the jar must be built and the tests
	 * run from the project root.
	 */
	static final File JAR = new File("target/updater.jar").getAbsoluteFile();
	static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	int exitCode;
	String output;

	static Updater run(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-jar", JAR.getPath()));
		command.addAll(Arrays.asList(args));
		return runCommand(dir, command);
	}

	static Updater runCommand(File dir, List<String> command) throws Exception {
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[4096];
		// Output is drained before waiting, so the child cannot stall on a full pipe; the loop
		// ends when the child closes its output.
		for(int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
		if(!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
		Updater result = new Updater();
		result.exitCode = process.exitValue();
		result.output = out.toString("UTF-8");
		return result;
	}

	static File write(File dir, String path, String text) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Wartet bis zu 10 s auf eine Datei, die ein gestarteter Prozess schreibt. */
	static File await(File file) throws Exception {
		// Stops once the file has content or after 100 polls; a missing file has length 0, so its
		// creation is awaited too.
		for(int i = 0; i < 100 && file.length() == 0; i++) Thread.sleep(100);
		return file;
	}

	/** Ein freier Port, auf dem nichts lauscht. */
	static int freePort() throws Exception {
		// Port 0 lets the system choose; the socket is closed again so the updater or server can
		// bind the port.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Zip wie "zip -r": Ordnereinträge vor ihren Dateien; entries = Name, Inhalt (String oder byte[]), ... */
	static File zip(File file, Object... entries) throws Exception {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		List<String> folders = new ArrayList<String>();
		for(int i = 0; i < entries.length; i += 2) {
			String name = (String) entries[i];
			// Adds each leading folder once per archive, e.g. a/b/c.txt gives a/ and a/b/ first; a
			// name starting with / gets no folder entries.
			for(int slash = name.indexOf('/'); slash > 0; slash = name.indexOf('/', slash + 1)) {
				String folder = name.substring(0, slash + 1);
				if(!folders.contains(folder)) {
					folders.add(folder);
					zip.putNextEntry(new ZipEntry(folder));
				}
			}
			zip.putNextEntry(new ZipEntry(name));
			zip.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		return file;
	}
}
