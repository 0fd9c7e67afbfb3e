/*
 * Runs an updater with three modes chosen by command-line arguments. GET_UPDATE_FILE asks a stream
 * manager for stream ids, fetches the newer of the full and patch descriptions and saves them as a
 * key="value" file. UPDATE reads that file, downloads the zip and its chain of dependency zips,
 * writes a summary list, backs up the work directory and launches the backed-up updater jar in
 * install mode. UPDATE_INSTALLATION extracts every zip in the summary into the output directory,
 * copies selected paths back from the newest backup and starts the main program. All state lives
 * in static fields: defaults first, then arguments, then the config file, so main must keep that
 * order. The modes pass files to each other through the update directory, and every user-visible
 * text is looked up by key in a Properties bundle.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.WindowConstants;

import org.apache.commons.io.FileUtils;

public class BSCUpdater {
	/**
	 * Three-part version of the updater itself. versionToString turns it into the dotted form,
	 * e.g. {3,2,2} becomes "3.2.2", for the "version" argument, printConfig and the LogWindow
	 * title.
	 */
	private static final int[] appVersion = new int[]{3,2,2};
	
	// Globals
	private static String fileSeparator = System.getProperty("file.separator");
	/**
	 * Relative to the process working directory until a config= argument replaces it with an
	 * absolute path. main and loadConfig both read this field, and a missing file is not an error.
	 */
	private static String configPath = "config" + fileSeparator + "updater.cfg";
	/**
	 * Used when no mode= argument is given, so a bare call still needs positive code= and os=
	 * values or it ends with "Invalid call!" and exit code 1.
	 */
	private static Mode mode = Mode.GET_UPDATE_FILE;
	private static OperatingSystem operatingSystem = null;
	/**
	 * Must be greater than zero for GET_UPDATE_FILE. fetchStreamId sends it as the oem query
	 * parameter.
	 */
	private static int updateCode = 0;
	/**
	 * Set only in UPDATE mode from the local update file. In GET_UPDATE_FILE, main keeps the
	 * fetched info in a local variable with the same name instead.
	 */
	private static UpdateInfo updateInfo = null;
	/**
	 * Raw list of UpdateItem objects filled by resolveDependency in discovery order, newest first.
	 * writeSummary reverses this shared list in place.
	 */
	private static ArrayList dependencies = new ArrayList();// DepInfos
	/**
	 * Set only by the in= argument. Install mode needs this field and outputDir; without them main
	 * logs "Invalid call!" and exits with code 1.
	 */
	private static String inputDir = null;
	/**
	 * Unlike inputDir, the out= value is also normalized, which drops "." and ".." segments before
	 * any entry is extracted under it.
	 */
	private static String outputDir = null;
	/**
	 * Both filters are created in main only after the config loaded successfully. listFiles with
	 * the backup filter and deleteUpdateFiles depend on them being set by then.
	 */
	private static FileFilter backupFileFilter;
	private static FilenameFilter updateFileNameFilter;
	// Gui
	private static LogWindow logWindow = null;
	// Custom Commands
	private static String backupFolderName = null;
	/**
	 * Filled per zip by loadCustomCommands and cleared after they run, so commands from one zip
	 * never run again for the next zip in the summary.
	 */
	private static ArrayList preInstallCommands = new ArrayList();
	private static ArrayList postInstallCommands = new ArrayList();
	// Nur für parameter version=n.n.n => global.swuptodate.error !
	private static int[] swVersionParts = new int[3];
	// Logging
	private static BufferedWriter logWriter = null;
	/**
	 * Together with logWriter this forms the log file chain opened in main when logging is
	 * enabled. The chain is closed at the end of main only on paths that don't call System.exit
	 * first.
	 */
	private static OutputStreamWriter logStreamWriter = null;
	private static FileOutputStream logStream = null;
	// Modus
	private static boolean downloadOnly = false;
	// Download Fehler
	private static int downloadAttempts = 0;
	// Config Fehler
	private static ArrayList configErrors = new ArrayList();
	// Language
	private static Properties messages = null;
	/**
	 * Only en_US selects "updater_en_US.properties". Every other constant loads
	 * "updater.properties".
	 */
	private static Language language = Language.en_US;
	// BSC Backoffice
	private static boolean needsVisudbRestore = false;	
	// Default Config Einstellungen / Konstanten
	private static String streamManagerUrl = "https://updates.example/stream.php";
	/**
	 * fetchUpdateInfo appends "&id=" and a stream id to this value, so it must already contain a
	 * query string.
	 */
	private static String streamUrl = "https://updates.example/index.php?option=com_ars&view=update&format=ini";
	/**
	 * The folder backed up in UPDATE mode and passed as out= to the install process. The config
	 * workdir key replaces it only when that folder exists.
	 */
	private static String workDir = normalizeWindowsPath(System.getProperty("user.dir"));
	/**
	 * File name of the install list that writeSummary creates in updateDir and readUpdateList
	 * reads from inputDir.
	 */
	private static String summaryFileName = "UPATH";
	private static String updateFileName = "update.ini";
	/**
	 * Downloads and the update info file go here. main always adds this absolute path, and
	 * backupDir, to excludeList after loadConfig, so config overrides are honoured.
	 */
	private static String updateDir = normalizeWindowsPath(new File("updates").getAbsolutePath());
	/**
	 * Holds one subfolder per backup, named with timestampFormat. cleanBackups, restoreBackups and
	 * the launch step in UPDATE mode all find backups by that name.
	 */
	private static String backupDir = normalizeWindowsPath(new File("updates" + fileSeparator + "backup").getAbsolutePath());
	/**
	 * Resolved inside the newest backup folder. UPDATE mode starts the install step from this
	 * backed-up jar, not from the copy in workDir.
	 */
	private static String updaterBinName = "tools" + fileSeparator + "updater.jar";
	/**
	 * Main program started after a successful install. main sets it per OS before config is read,
	 * so a SwBin config key still overrides it.
	 */
	private static String swBinName = "core.jar";
	private static String jreBinName = "jre" + fileSeparator + "bin" + fileSeparator + "java";
	/**
	 * Holds absolute path strings. Besides updateDir, backupDir and logDir, loadConfig adds
	 * Exclude entries; clearInstallDir keeps every folder whose path is a substring of an entry.
	 */
	static ArrayList excludeList = new ArrayList();
	/**
	 * Paths relative to outputDir that are copied back from the newest backup after install. main
	 * always adds "config", and an empty string stands for the whole folder, as loaded from "*".
	 */
	private static ArrayList restoreList = new ArrayList();
	/**
	 * Maps a zip entry name to permission letters. loadPermissions fills it per zip, and
	 * installUpdate clears it after extracting that zip.
	 */
	private static HashMap filePermissions = new HashMap();
	/**
	 * Run once per install run through runCommand: the before command prior to reading the
	 * summary, the after command only after a successful restore. An empty string means none.
	 */
	private static String customCmdBefore = "";
	private static String customCmdAfter = "";
	/**
	 * Cleared by the nogui and silent arguments, but a later showGui config key can set it again.
	 * log and the progress helpers call LogWindow only while it is true.
	 */
	private static boolean showGui = true;
	private static boolean printToConsole = true;
	/**
	 * Number of older backups kept when a new one is made; 0 deletes all of them first. A negative
	 * value skips cleaning, backup and restore entirely.
	 */
	private static int keepBackups = 0;
	/**
	 * When false, install mode deletes the downloaded zips and the summary file after installing,
	 * even if the restore failed.
	 */
	private static boolean keepUpdates = false;
	/**
	 * Backup folder names are written and parsed with this pattern, so only names that parse count
	 * as backups. Its resolution is one second, which is why backupFiles deletes an existing
	 * folder of the same name.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
	/**
	 * Together with timeFormat, builds log file paths of the form
	 * logDir/dd-MM-yyyy/updater/MODE_HH-mm-ss.log.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH-mm-ss");
	/**
	 * Set by the logging argument, but loadConfig runs afterwards, so a logging config key wins
	 * over the argument.
	 */
	private static boolean loggingEnabled = false;
	/**
	 * Defaults to an absolute "logs" folder in main when the config has no logdir key. It is added
	 * to excludeList only while logging is on.
	 */
	private static String logDir = null;
	/**
	 * Jar files from jarLib config keys that existed at load time. main adds them to the system
	 * class loader before any mode runs.
	 */
	private static ArrayList jarLibs = new ArrayList();
	//
	public static void main(String[] args) {
		// Version?
		if(args.length == 1) {
			// A single "version" argument prints and exits before any config, logging or window
			// setup happens.
			if(args[0].equals("version")) {
				System.out.println("BSC Updater " + versionToString(BSCUpdater.appVersion));
				System.exit(0);
			}
		}
		// OS / Bin prüfen
		String os = System.getProperty("os.name");
		// OS defaults are set before arguments and config are read. On Windows the JRE binary gets
		// the .exe suffix and the main program is BoSe.exe; on mac the defaults stay unchanged.
		if(os.toLowerCase().startsWith("win")){
			BSCUpdater.jreBinName = "jre" + fileSeparator + "bin" + fileSeparator + "java.exe";
			BSCUpdater.swBinName = "BoSe.exe";
		} else if(os.toLowerCase().contains("linux")) {
			BSCUpdater.swBinName = "BoSe.sh";
		} else if(os.toLowerCase().contains("mac")) {
			
		}
		// Parameter holen
		int guiMode = -1; // 0 = -nogui, 1 = -silent
		// Flag arguments are compared exactly in lower case, while key=value arguments are tested
		// with contains in this order, so the first test whose key appears anywhere in the
		// argument wins. The value is everything after the first '=', so "in=C:\a=b" yields
		// "C:\a=b".
		if(args != null && args.length > 0) {
			for(int i = 0; i < args.length; i++) {
				if(args[i].toLowerCase().equals("mode=guf")) {
					BSCUpdater.mode = Mode.GET_UPDATE_FILE;
				} else if(args[i].toLowerCase().equals("mode=update")) {
					BSCUpdater.mode = Mode.UPDATE;
				} else if(args[i].toLowerCase().equals("mode=install")) {
					BSCUpdater.mode = Mode.UPDATE_INSTALLATION;
				} else if(args[i].toLowerCase().contains("code=")) {
					// Integer.valueOf throws NumberFormatException on a non-numeric code, which
					// ends main before config or logging are set up.
					BSCUpdater.updateCode = Integer.valueOf(args[i].split("=", 2)[1]);
				} else if(args[i].toLowerCase().contains("os=")) {
					// The value is upper-cased to match an OperatingSystem constant. An unknown
					// name throws IllegalArgumentException and is not caught here.
					BSCUpdater.operatingSystem = OperatingSystem.valueOf(args[i].split("=", 2)[1].toUpperCase());
				} else if(args[i].toLowerCase().contains("in=")) {
					// Double quotes are removed and the path made absolute. Install mode joins it
					// with summary and zip names.
					BSCUpdater.inputDir = new File(args[i].split("=", 2)[1].replaceAll("\"", "")).getAbsolutePath();
				} else if(args[i].toLowerCase().contains("out=")) {
					// Normalization removes redundant "." and ".." segments, e.g.
					// "/opt/app/../app" becomes "/opt/app". isInsideDir later compares entry paths
					// against this base.
					BSCUpdater.outputDir = new File(args[i].split("=", 2)[1].replaceAll("\"", "")).getAbsoluteFile().toPath().normalize().toString();
				} else if(args[i].toLowerCase().contains("config=")) {
					BSCUpdater.configPath = new File(args[i].split("=", 2)[1].replaceAll("\"", "")).getAbsolutePath();
				} else if(args[i].toLowerCase().equals("nogui")) {
					guiMode = 0;
				} else if(args[i].toLowerCase().equals("silent")) {
					guiMode = 1;
				} else if(args[i].toLowerCase().contains("version=")) {
					// Sets the installed software version that isSwVersionSufficient compares
					// against, e.g. "2.10.0" gives {2,10,0}.
					BSCUpdater.swVersionParts = parseVersion(args[i].split("=", 2)[1]);
				} else if(args[i].toLowerCase().equals("logging")) {
					loggingEnabled = true;
				} else if(args[i].toLowerCase().equals("dlonly")) {
					BSCUpdater.downloadOnly = true;
				} else if(args[i].toLowerCase().contains("lang=")) {
					try{
						// The value must match a Language constant exactly, case included. Any
						// failure falls back to en_US instead of ending the run.
						BSCUpdater.language = Language.valueOf(args[i].split("=", 2)[1]);
					} catch (Exception e){
						BSCUpdater.language = Language.en_US;
					}
					
				}
			}
		}
		//
		switch(guiMode) {
		// No break after case 1, so "silent" turns off both console output and the window, while
		// "nogui" turns off only the window.
		case 1:
			BSCUpdater.printToConsole = false;
		case 0:
			BSCUpdater.showGui = false;
			break;
		}
		// Config einlesen / Output Dir ausschließen
		boolean configOk = false;
		// "config" is always restored after install, so the installed config folder survives a
		// full update that empties the output directory.
		BSCUpdater.restoreList.add("config");
		File configFile = new File(BSCUpdater.configPath);
		// A missing config file counts as a valid config. Defaults are used, and a
		// config.load.failed message is logged once messages are available.
		if(!configFile.exists()) {
			// No config file
			configOk = true;
		} else {
			// Load config
			configOk = loadConfig();
		}
		// Exclude Updaterordner und backupordner IMMER
		if(!BSCUpdater.excludeList.contains(normalizeWindowsPath(BSCUpdater.updateDir))) {
			// Added after loadConfig so that UpdateDir or BackupDir values from the config are the
			// ones excluded; contains prevents duplicate entries.
			BSCUpdater.excludeList.add(normalizeWindowsPath(BSCUpdater.updateDir));
		}
		if(!BSCUpdater.excludeList.contains(normalizeWindowsPath(BSCUpdater.backupDir))) {
			BSCUpdater.excludeList.add(normalizeWindowsPath(BSCUpdater.backupDir));
		}
		//
		if(BSCUpdater.logDir == null) BSCUpdater.logDir = normalizeWindowsPath(new File("logs").getAbsolutePath());
		// The log folder is excluded only when logging is on.
		if(BSCUpdater.loggingEnabled && !BSCUpdater.excludeList.contains(normalizeWindowsPath(BSCUpdater.logDir))) {
			BSCUpdater.excludeList.add(normalizeWindowsPath(BSCUpdater.logDir));
		}
		//
		if(BSCUpdater.messages == null) {
			String messageFile = null;
			switch(BSCUpdater.language) {
			case en_US:
				messageFile = "updater_" + BSCUpdater.language.name() + ".properties";
				break;
			default:
				messageFile = "updater.properties";
				break;
			}
			// The bundle is looked up on the classpath root first, then as a file of the same name
			// in the working directory. A failure only prints the stack trace and leaves messages
			// null.
			InputStream is = null;
			try {
				is = BSCUpdater.class.getResourceAsStream("/" + messageFile);
				if(is == null) is = new FileInputStream(new File(messageFile));
				if(is != null) {
					BSCUpdater.messages = new Properties();
					BSCUpdater.messages.load(is);
					is.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// LogWindow erstellen
		if(BSCUpdater.showGui) {
			// The window is created before the log file, so every log call from here on can append
			// to it.
			BSCUpdater.logWindow = new LogWindow(versionToString(BSCUpdater.appVersion));
		}
		//
		if(BSCUpdater.loggingEnabled) {
			try {
				Date startTime = new Date(System.currentTimeMillis());
				// E.g. a run in UPDATE mode writes to
				// logDir/<dd-MM-yyyy>/updater/UPDATE_<HH-mm-ss>.log, creating the date folder if
				// needed.
				File logDirectory = new File(BSCUpdater.logDir + BSCUpdater.fileSeparator + BSCUpdater.dateFormat.format(startTime) + BSCUpdater.fileSeparator + "updater");			
				if(!logDirectory.exists()) {
					logDirectory.mkdirs();
				}
				File f = new File(logDirectory.getAbsolutePath() + BSCUpdater.fileSeparator + BSCUpdater.mode.name() + "_" + BSCUpdater.timeFormat.format(startTime) + ".log");
				BSCUpdater.logStream = new FileOutputStream(f.getAbsolutePath());
				BSCUpdater.logStreamWriter = new OutputStreamWriter(BSCUpdater.logStream);
				BSCUpdater.logWriter = new BufferedWriter(logStreamWriter);
			} catch(Exception e) {			
				// Logging is switched off before log is called, so log won't write to a writer
				// that was never opened.
				BSCUpdater.loggingEnabled = false;
				log("Message: " + e.getMessage());
				e.printStackTrace();
			}
		}
		// Each jar is reported through formatMessage, which needs the message bundle loaded above.
		Iterator i = BSCUpdater.jarLibs.iterator();
		while(i.hasNext()) {
			File jarFile = (File) i.next();
			boolean jarResult = addJarToClassPath(jarFile);
			if(jarResult) log(formatMessage("global.loadjar.succesfull", new String[]{jarFile.getAbsolutePath()}));
			else log(formatMessage("global.loadjar.error", new String[]{jarFile.getAbsolutePath()}));
		}		
		//
		BSCUpdater.workDir = (new File(BSCUpdater.workDir)).getAbsolutePath();
		// Three cases: no file logs a load failure although the run goes on, a file that parsed
		// logs success, and a file with errors is reported in the final else branch.
		if(!configFile.exists()){
			log(formatMessage("config.load.failed", new String[]{BSCUpdater.configPath}));
		} else if(configOk) {
			log(formatMessage("config.load.succesfull", new String[]{BSCUpdater.configPath}));
		}
		//
		if(configOk) {
			// Config Files OK
			log("");
			// Configuration is printed before any mode runs, so every log starts with the
			// effective settings.
			printConfig();
			//
			BSCUpdater.backupFileFilter = new BackupFileFilter();
			BSCUpdater.updateFileNameFilter = new UpdateFileNameFilter();
			// SSL Kontext für Downloads setzen
			try {
				// Passing null managers makes SSLContext use the default key and trust managers.
				// The factory becomes the default for every later HttpsURLConnection, covering
				// downloads and stream queries.
				SSLContext sc = SSLContext.getInstance("SSL"); 
	        	sc.init(null, null, new SecureRandom()); 
	        	HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch(Exception e) {
				log("Message: " + e.getMessage());
				e.printStackTrace();
			}
			// Absprung in die Main Tasks
			switch(BSCUpdater.mode) {
			case GET_UPDATE_FILE:
				// Exit code 0 or 1 reports to the caller whether the update info file was written.
				if(BSCUpdater.updateCode > 0 && BSCUpdater.operatingSystem != null) {
					BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("get_update_file.searching"));
					UpdateInfo updateInfo = fetchUpdateInfo(BSCUpdater.updateCode);
					if(writeUpdateInfo(updateInfo)) {
						BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("get_update_file.succesfull"));
						System.exit(0);
					} else {
						BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("get_update_file.failed"));
						System.exit(1);
					}
				} else {
					log("Invalid call!");
					System.exit(1);
				}
				break;
			case UPDATE:
				try {
					// Overall progress for UPDATE runs from 0 to 3: 1 after downloads, 2 before
					// the backup, 3 after the backup or when stopping after the download.
					File localUpdateFile = new File(BSCUpdater.updateDir + BSCUpdater.fileSeparator + BSCUpdater.updateFileName);
					setProgressRange(ProgressTarget.GESAMT, 0, 3);
					if(localUpdateFile.exists() && localUpdateFile.isFile()) {
						BSCUpdater.updateInfo = readLocalUpdateInfo(localUpdateFile.getAbsolutePath());
						if(BSCUpdater.updateInfo == null) {
							log(formatMessage("update.file.invalid", new String[]{BSCUpdater.updateFileName}));
							if(!BSCUpdater.showGui) System.exit(1);
						} else {							
							// Update Info ok							
							log("***************************************");
							BSCUpdater.logProgress(ProgressTarget.GESAMT, formatMessage("update.status.workingon", new String[]{BSCUpdater.updateInfo.getSoftware()}));
							BSCUpdater.logProgress(ProgressTarget.GESAMT, formatMessage("update.status.prepare", new String[]{versionToString(BSCUpdater.updateInfo.getVersion())}));
							log("***************************************");
							log("");
							// Update Dateien herunterladen
							BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update.status.download.files"));
							log("");
							// downloadAttempts is still 0 here. downloadFile resets it after a
							// verified download, and resolveDependency resets it before each
							// dependency.
							boolean downloadResult = downloadFile(BSCUpdater.updateInfo.getUrl(),  BSCUpdater.updateInfo.getFileName(), BSCUpdater.updateInfo.getSha1());
							// Only after the main zip is verified does resolveDependency walk the
							// DEPENDENCY chain, downloading each older zip the installed version
							// still needs.
							if(!downloadResult) {
								log(getMessage("update.download.error"));
							} else {
								// Download war erfolgreich
								// Abhängigkeiten ermitteln und Dateien herunterladen
								if(!resolveDependency(BSCUpdater.updateInfo)) {
									log(getMessage("update.download.dep.resolve.error"));
								} else {
									// Anhängigkeiten sind ok
									log("");
									log("***************************************");
									log(getMessage("update.download.succesfull"));
									log("***************************************");
									log("");
									// Liste der zu installierenden Dateien erstellen
									BSCUpdater.setProgress(ProgressTarget.GESAMT, 1);
									BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update.status.summary.write"));
									// The summary lists dependencies oldest first and the main
									// update last, which is the order installUpdates applies them.
									boolean writeResult = writeSummary(BSCUpdater.updateInfo, dependencies);
									if(writeResult) {
										// Update Info Datei erfolgreich erstellt
										log(getMessage("global.done"));
										// With dlonly the zips and summary stay in updateDir and
										// the process exits with 0 before any backup is made.
										if(BSCUpdater.downloadOnly) {
											// Prozess nur bis zum Downlaod durchführen
											BSCUpdater.setProgress(ProgressTarget.GESAMT, 3);
											log("");
											log(getMessage("update.download.onlydl"));
											System.exit(0);
										}
										// Backup des bestehenden Softwarestands
										BSCUpdater.setProgress(ProgressTarget.GESAMT, 2);
										// Before copying, the exclude list is shown so the log
										// records what clearInstallDir will keep.
										log("");
										log("***************************************");
										BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update.status.backup.create"));
										log("***************************************");
										if(BSCUpdater.excludeList.size() > 0) {
											log("");
											Iterator iter = BSCUpdater.excludeList.iterator();
											while(iter.hasNext()) {
												log("Exclude: " + iter.next());
											}
										}
										// A negative keepBackups skips the backup and counts as
										// success.
										boolean backupResult = (BSCUpdater.keepBackups >= 0) ? BSCUpdater.backupFiles(BSCUpdater.workDir) : true;
										if(!backupResult) {
											// Backup nicht erfolgreich
											log("");
											log("***************************************");
											BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update.status.backup.failed"));
											log("***************************************");
											if(!BSCUpdater.showGui) System.exit(1);
										} else {
											// Backup erfolgreich
											BSCUpdater.setProgress(ProgressTarget.GESAMT, 3);
											log("");
											log("***************************************");
											BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update.status.backup.succesfull"));
											log("***************************************");
											//
											File javaBin = null;
											// The JVM for the install step comes from the backup
											// folder just written, except on mac, where the
											// running JVM's java.home is used.
											if(System.getProperty("os.name").toLowerCase().contains("mac")) javaBin = new File(System.getProperty("java.home") + BSCUpdater.fileSeparator + "bin" + BSCUpdater.fileSeparator + "java");
											else javaBin = new File(BSCUpdater.backupDir + BSCUpdater.fileSeparator + BSCUpdater.backupFolderName + BSCUpdater.fileSeparator + BSCUpdater.jreBinName);
											// backupFolderName was set by backupFiles, so this
											// points at the updater jar copied into the new
											// backup.
											File updaterJar = new File(BSCUpdater.backupDir + BSCUpdater.fileSeparator + BSCUpdater.backupFolderName + BSCUpdater.fileSeparator + BSCUpdater.updaterBinName);
											System.out.println(javaBin.getAbsolutePath());
											System.out.println(updaterJar.getAbsolutePath());
											// If either file is missing, nothing is launched, but
											// the process still exits with 0 below.
											if(javaBin.exists() && javaBin.isFile() && updaterJar.exists() && updaterJar.isFile()) {
												// Installer kann gestartet werden
												log("");
												BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update.status.installation.start"));
												if(!javaBin.canExecute()) javaBin.setExecutable(true);
												String java = javaBin.getAbsolutePath();
												String jar = updaterJar.getAbsolutePath();
												// E.g. "<java>" -jar "<jar>" mode=install
												// "in=<updateDir>" "out=<workDir>" lang=en_US, with
												// " nogui" appended when the window is off. Quoting
												// the whole in= and out= arguments keeps paths with
												// spaces together, and main strips the quotes.
												String install = "\"" + java + "\" -jar \"" + jar + "\" mode=install \"in=" + BSCUpdater.updateDir + "\" \"out=" + BSCUpdater.workDir + "\" lang=" + BSCUpdater.language.name();
												if(!BSCUpdater.showGui) install += " nogui";
												// Java Prozess starten
												String[] commands = null;
												// cmd.exe gets the whole line wrapped in one more
												// pair of quotes, and /S makes it strip just that
												// outer pair. Other systems pass the line to bash -c
												// unchanged.
												if(System.getProperty("os.name").toLowerCase().startsWith("win")){
													commands = new String[4];
													commands[0] = "cmd.exe";
													commands[1] = "/S";
													commands[2] = "/C";
													commands[3] = "\"" + install + "\"";
												} else {
													commands = new String[3];
													commands[0] = "bash";
													commands[1] = "-c";
													commands[2] = install;
												}
												System.out.println(install);
												// The child is started without waiting for it, and
												// this process exits right after, so the install
												// runs on its own.
												ProcessBuilder builder = new ProcessBuilder(commands);
												builder.start();
											}
											// Reached whether or not the install process could be
											// started.
											System.exit(0);
										}
									} else {
										// Update Info Datei nicht erfolgreich erstellt
										log("");
										log("***************************************");
										BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update.status.summary.writefailed"));
										log("***************************************");
										if(!BSCUpdater.showGui) System.exit(1);
									}
								}
							}
						}										
					} else {						
						log(formatMessage("update.file.doesntexists", new String[]{localUpdateFile.getAbsolutePath()}));
						if(!BSCUpdater.showGui) System.exit(1);
					}
				} catch(Exception e) {
					log("Message: " + e.getMessage());
					e.printStackTrace();
				}
				break;
			case UPDATE_INSTALLATION:
				// Both directories come only from arguments, so the UPDATE step must pass in= and
				// out=.
				if(BSCUpdater.inputDir != null && BSCUpdater.outputDir != null) {
					// Aktualisierung installieren
					log("*********************");
					BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update_installation.status.install.working"));
					log("*********************");
					//
					if(!BSCUpdater.customCmdBefore.equals("")) BSCUpdater.runCommand(BSCUpdater.customCmdBefore);
					//
					ArrayList updateList = readUpdateList(BSCUpdater.inputDir + fileSeparator + BSCUpdater.summaryFileName);
					if(updateList != null && updateList.size() > 0) {
						// Übersicht gelesen
						if(BSCUpdater.logWindow != null) BSCUpdater.logWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
						// installUpdates stops at the first zip that fails, so later zips in the
						// list are not applied.
						boolean result = installUpdates(updateList);
						if(result) {
							// Updates installiert
							log("");
							log("***************************************");
							BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update_installation.status.updateinstall.succesfull"));
							log("***************************************");
							
							// Jetzt die restore Liste behandeln
							boolean restoreOk = true;
							// restoreList always holds at least "config" from main, so this branch
							// normally runs.
							if(BSCUpdater.restoreList.size() > 0) {
								
								log("");
								log("***************************************");
								BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update_installation.status.restore"));
								log("***************************************");
								
								// needsVisudbRestore is set only when a FULL update emptied the
								// install folder, so "visudb" is restored only in that case.
								if(BSCUpdater.needsVisudbRestore) BSCUpdater.restoreList.add("visudb");
								// restoreBackups uses the newest backup folder by parsed
								// timestamp, which is normally the one made by the UPDATE step.
								restoreOk = restoreBackups();
								if(!restoreOk) {
									// Restore fehlgeschlagen
									if(BSCUpdater.logWindow != null) BSCUpdater.logWindow.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
									log("");
									log("***************************************");
									BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update_installation.status.restore.failed"));
									log("***************************************");
									BSCUpdater.setProgress(ProgressTarget.GESAMT, 4);
									if(!BSCUpdater.showGui) System.exit(1);
								} else {
									// Restore erfolgreich
									log("");
									log("***************************************");
									BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update_installation.status.restore.succesfull"));
									log("***************************************");
									
									if(!BSCUpdater.customCmdAfter.equals("")) BSCUpdater.runCommand(BSCUpdater.customCmdAfter);
									log("***************************************");
									BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update_installation.status.install.succesfull"));									
									log("***************************************");
									log("");
								}
							}
							
							// Updatedateien löschen
							if(BSCUpdater.keepUpdates == false) {
								BSCUpdater.deleteUpdateFiles();
								log(getMessage("global.done"));							
								log("");
							}
							// Software Main Bin suchen und ausführen
							try {
								// The search order is: swBinName relative to the working
								// directory, then under outputDir, then OS-specific fallbacks. The
								// first candidate that exists stops the search.
								if(restoreOk && !BSCUpdater.swBinName.isEmpty()) {
									File swMainBin = new File(BSCUpdater.swBinName);
									if(!swMainBin.exists()) swMainBin = new File((new File(BSCUpdater.outputDir)).getAbsolutePath() + BSCUpdater.fileSeparator + BSCUpdater.swBinName);
									// On mac the fallback is the path up to and including ".app",
									// e.g. "/Applications/X.app/Contents/Java" becomes
									// "/Applications/X.app".
									if(!swMainBin.exists() && System.getProperty("os.name").toLowerCase().contains("mac")) swMainBin = new File(BSCUpdater.outputDir.substring(0, BSCUpdater.outputDir.indexOf(".app") + 4));
									// On Windows the last file name in the listing that contains
									// ".exe" and not "Uninst.exe" is taken.
									if(!swMainBin.exists() && System.getProperty("os.name").toLowerCase().contains("win")) {
										// Uninst.exe ignorieren
										String[] files = (new File(BSCUpdater.outputDir)).list();
										for(int f = 0; f < files.length; f++) {
											if(!files[f].contains("Uninst.exe") && files[f].contains(".exe")) swMainBin = new File((new File(BSCUpdater.outputDir)).getAbsolutePath() + BSCUpdater.fileSeparator + files[f]);
										}
									}
									// On Linux the last file name in the listing that contains
									// ".sh" is taken.
									if(!swMainBin.exists() && System.getProperty("os.name").toLowerCase().contains("linux")) {
										// Nur Package mit .sh Extension erlauben
										String[] files = (new File(BSCUpdater.outputDir)).list();
										for(int f = 0; f < files.length; f++) {
											if(files[f].contains(".sh")) swMainBin = new File((new File(BSCUpdater.outputDir)).getAbsolutePath() + BSCUpdater.fileSeparator + files[f]);
										}
									}
									// The executable flag is set if missing, because extracted
									// files may not carry it.
									if(swMainBin.exists()) {
										// Hauptprogramm ausführen
										if(!swMainBin.canExecute()) swMainBin.setExecutable(true);
										String binPath = swMainBin.getAbsolutePath();
										log(formatMessage("update_installation.swbin.start", new String[]{binPath}));
										String[] commands = null;
										// Windows starts the quoted path directly, mac uses "open
										// -a" through bash so the .app bundle is opened, and other
										// systems run the file with bash.
										if(System.getProperty("os.name").toLowerCase().contains("win")){
											commands = new String[1];
											commands[0] = "\"" + binPath + "\"";
										} else if(System.getProperty("os.name").toLowerCase().contains("mac")){
											commands = new String[3];
											commands[0] = "bash";
											commands[1] = "-c";
											commands[2] = "open -a \"" + binPath + "\"";
										} else {
											commands = new String[2];
											commands[0] = "bash";
											commands[1] = binPath;
										}
										ProcessBuilder builder = new ProcessBuilder(commands);
										builder.start();
									} else {
										log(formatMessage("update_installation.swbin.notexists", new String[]{	swMainBin.getAbsolutePath()}));
									}
								}
							} catch(IOException e) {							
								log("Message: " + e.getMessage());
								e.printStackTrace();
							}
							// With a window the process stays alive so the log can be read, and
							// the window's close operation ends it.
							if(!BSCUpdater.showGui) System.exit(0);
						} else {
							// UpdateInstall fehlgeschlagen!
							log("");
							log("***************************************");
							BSCUpdater.logProgress(ProgressTarget.GESAMT, getMessage("update_installation.status.install.failed"));
							log("***************************************");
							BSCUpdater.setProgress(ProgressTarget.GESAMT, 4);
							if(!BSCUpdater.showGui) System.exit(1);
						}
					}
				} else {
					log("Invalid call!");
					System.exit(1);
				}
				break;
			}
			// Reached only on paths that didn't call System.exit. Closing the window then ends the
			// process, and the log file streams are closed.
			if(BSCUpdater.logWindow != null) BSCUpdater.logWindow.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			try {
				if(BSCUpdater.logWriter != null) BSCUpdater.logWriter.close();
				if(BSCUpdater.logStream != null) BSCUpdater.logStream.close();
			} catch(IOException e) {
				log("Message: " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			// Error Conf Files
			log(formatMessage("config.load.failed", new String[]{BSCUpdater.configPath}));
			// Each entry already carries the line number and text that failed, as recorded by
			// loadConfig.
			Iterator iter = BSCUpdater.configErrors.iterator();
			while(iter.hasNext()){
				log(formatMessage("config.load.error", new String[]{(String)iter.next()}));
			}
			
		}
	}
	
	/**
	 * Writes each message to three sinks: the log file with CRLF, the console, and the window.
	 */
	private static void log(String msg){
		if(BSCUpdater.loggingEnabled) {
			try {
				// The writer is flushed after every line, so the log file is complete even if the
				// process exits abruptly.
				BSCUpdater.logWriter.write(msg+"\r\n");
				BSCUpdater.logWriter.flush();
			} catch(IOException e) {
				// Logging is switched off only for the nested log call, so the error is reported
				// without writing to the failing file again. It is switched back on, so later
				// messages try the file again.
				BSCUpdater.loggingEnabled = false;
				log("Message: " + e.getMessage());
				e.printStackTrace();
				BSCUpdater.loggingEnabled = true;
			}
		}
		if(BSCUpdater.printToConsole) System.out.println(msg);
		if(BSCUpdater.showGui) BSCUpdater.logWindow.appendText(msg+"\r\n");
	}
	
	/**
	 * GESAMT drives the overall progress line and ITEM the per-step line. The text also goes to
	 * the normal log.
	 */
	private static void logProgress(ProgressTarget target, String msg){
		BSCUpdater.log(msg);
		if(BSCUpdater.showGui) BSCUpdater.logWindow.setProgressText(target, msg);		
	}
	
	private static void setProgress(ProgressTarget target, int curValue){
		if(BSCUpdater.showGui) BSCUpdater.logWindow.setProgressValue(target, curValue);
	}
	
	private static void setProgressRange(ProgressTarget target, int min, int max){
		if(BSCUpdater.showGui) BSCUpdater.logWindow.setProgressRange(target, min, max);
	}
	
	/**
	 * Runs one command line through the system shell and copies its output into the log line by
	 * line. Empty or null input does nothing.
	 */
	private static void runCommand(String cmd){		
		if(cmd == null || cmd.isEmpty()) return;		
		log("");
		log("-------------------------------------------------------------------");
		BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("global.cmd.run"));
		log(cmd);
		log("");
		try {
			List commands = new ArrayList();
			// The command is wrapped as cmd.exe /C on Windows and bash -c elsewhere.
			if(System.getProperty("os.name").toLowerCase().startsWith("win")){
				commands.add("cmd.exe");
				commands.add("/C");
			} else {
				commands.add("bash");
				commands.add("-c");
			}
			//
			if(cmd.contains("{") && cmd.contains("}")) {
				// Brace syntax splits the command into separate arguments: "tool {a, b}" gives
				// [shell, flag, "tool", "a", "b"]. Text after the last '}' is dropped, and with
				// bash the items after the command string become its positional parameters.
				int startIdx = cmd.indexOf("{") + 1;
				int endIdx = cmd.lastIndexOf("}");
				String params = cmd.substring(startIdx, endIdx);
				String[] items = params.split(",");
				String command = cmd.substring(0, startIdx-1);
				commands.add(command.trim());
				for(int i = 0; i < items.length; i++) { 
					commands.add(items[i].trim());
				}				
			} else {
				commands.add(cmd);
			}
			//
			ProcessBuilder builder = new ProcessBuilder(commands);
			// stderr is merged into stdout so one reader drains all output. Reading to end of
			// stream before waitFor keeps the child from blocking on a full pipe.
			builder.redirectErrorStream(true);
			Process proc = builder.start();
			InputStream in = proc.getInputStream();
			InputStreamReader ir = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(ir);
			String line = null;
			// Each output line is logged as it arrives, so long commands show progress in the
			// window.
			while((line = br.readLine()) != null) {
				log(line);
			}
			// The exit code is not examined. Any command that starts and finishes is reported as
			// successful; only exceptions give the failed message.
			proc.waitFor();
			br.close();
			ir.close();
			in.close();
			// A failing command never stops the surrounding install, since this method returns
			// nothing.
			BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("global.cmd.run.succesfull"));
		} catch(Exception e) {
			BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("global.cmd.run.failed"));
			log("Message: " + e.getMessage());
			e.printStackTrace();
		}
		log("");
		log("-------------------------------------------------------------------");
	}
	
	/**
	 * Overall progress counts zips. Item i+1 is set only after zip i installed, so a failure
	 * leaves the bar at the last success.
	 */
	private static boolean installUpdates(ArrayList updateList){
		BSCUpdater.setProgressRange(ProgressTarget.GESAMT, 0, updateList.size());
		for(int i = 0; i < updateList.size(); i++) {
			UpdateItem item = (UpdateItem) updateList.get(i);
			boolean result = installUpdate(item);
			if(!result) return false;
			BSCUpdater.setProgress(ProgressTarget.GESAMT, i+1);
		}
		return true;
	}
	
	/**
	 * Installs one summary entry from inputDir into outputDir. A missing zip returns false at
	 * once, before any logging.
	 */
	private static boolean installUpdate(UpdateItem item){
		File updateFile = new File(BSCUpdater.inputDir + fileSeparator + item.getFileName());
		if(!updateFile.exists()) return false;		
		log("");
		log("-------------------------------------------------------------------");
		BSCUpdater.logProgress(ProgressTarget.ITEM, formatMessage("update_installation.workingon", new String[]{item.getFileName()}));
		log("-------------------------------------------------------------------");
		log("");
		// Custom commands and permissions are read from the zip before extraction, so pre commands
		// run before any file changes and the permission map is ready for each entry.
		try {
			// Custom Commands aus Updatedatei laden
			BSCUpdater.loadCustomCommands(updateFile.getAbsolutePath());
			// File Permissions aus Updatedatei laden
			loadPermissions(updateFile.getAbsolutePath());
			// installieren
			if(BSCUpdater.preInstallCommands.size() > 0) {
				Iterator iter = BSCUpdater.preInstallCommands.iterator();
				while(iter.hasNext()) {
					String preCmd = (String) iter.next();
					BSCUpdater.runCommand(preCmd);
				}
				BSCUpdater.preInstallCommands.clear();
			}
			// Only the zip's contents decide what changes. The type only decides whether the
			// install folder is emptied first.
			switch(item.getType()) {
			case FULL:
				// Installationsordner leeren
				File installDir = new File(BSCUpdater.outputDir);
				// clearInstallDir deletes everything not covered by excludeList and returns false
				// as soon as a file stays locked.
				boolean clearResult = clearInstallDir(installDir);
				if(!clearResult) {
					log(getMessage("update_installation.install.clear.failed"));
					return false;
				} else {
					log(getMessage("global.done"));
					// No break after this case, so a FULL update falls through into the PATCH
					// extraction below, which writes the zip's files into the emptied folder.
					BSCUpdater.needsVisudbRestore = true;
					log("");															
				}
			case PATCH:
				//
				ZipFile zipFile = new ZipFile(updateFile);
				// Item progress runs from 0 to the number of zip entries, control entries
				// included.
				Enumeration zipEntries = zipFile.entries();
				BSCUpdater.logProgress(ProgressTarget.ITEM, formatMessage("update_installation.status.install.extract", new String[]{updateFile.getName()}));
				BSCUpdater.setProgressRange(ProgressTarget.ITEM, 0, zipFile.size());
				int c = 0;
				while(zipEntries.hasMoreElements()) {
					// A garbage collection is requested before every entry.
					System.gc();
					c++;
					BSCUpdater.setProgress(ProgressTarget.ITEM, c);
					ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
					String zipEntryName = zipEntry.getName();
					// These control entries are read by other methods and are never written into
					// the install folder.
					if(!zipEntryName.equals("DEPENDENCY")
						&& !zipEntryName.equals("BEFORE.run")
						&& !zipEntryName.equals("AFTER.run")
						&& !zipEntryName.equals("PERMISSIONS")
					) {
						// Zieldatei
						File outFile = new File(BSCUpdater.outputDir + fileSeparator + zipEntryName);
						// Canonical paths are compared, so an entry like "../x" that resolves
						// outside outputDir aborts the whole install with an IOException.
						if(!isInsideDir(new File(BSCUpdater.outputDir), outFile)) {
							zipFile.close();
							throw new IOException("Zip entry outside of output directory: " + zipEntryName);
						}
						// install file
						log(formatMessage("update_installation.install.file", new String[]{zipEntryName, outFile.getAbsolutePath()}));
						// Bei Dateien diese rausschreiben
						if(!zipEntry.isDirectory()) {
							// Only files that already exist are waited on. New files are written
							// straight away.
							if(outFile.exists()) {
								// Nur wenn Datei existiert, wird gewartet bis diese entsperrt ist
								boolean isFileUnlocked = waitForUnlock(outFile);
								if(!isFileUnlocked) {
									// Datei gesperrt / Fehler
									log(getMessage("update_installation.install.file.overwrite.failed"));
									zipFile.close();
									return false;
								}
							}
							// FileOutputStream truncates an existing file, so the entry fully
							// replaces it.
							OutputStream out = new FileOutputStream(outFile);					
							InputStream in = zipFile.getInputStream(zipEntry);
							byte[] buffer = new byte[4096];
							int read;
							while((read = in.read(buffer)) > 0) {
								out.write(buffer, 0, read);
							}
							out.flush();
							in.close();
							out.close();
						} else {
							// Ordner
							outFile.mkdirs();
						}
						// Letzte Änderung setzen
						outFile.setLastModified(zipEntry.getTime());
						// Möglicherweise neue Permissions wieder rauschreiben
						if(filePermissions.containsKey(zipEntryName)){
							// Each letter found anywhere in the value, case-insensitively, turns
							// that permission on and its absence turns it off. E.g. "rx" makes the
							// file readable and executable but not writable; the setters act on
							// the owner only.
							String permissions = (String) filePermissions.get(zipEntryName);
							boolean perm = false;
							if(permissions.toLowerCase().contains("r")) {
								perm = true;
							}
							outFile.setReadable(perm);
							perm = false;
							if(permissions.toLowerCase().contains("w")) {
								perm = true;
							}
							outFile.setWritable(perm);
							perm = false;
							if(permissions.toLowerCase().contains("x")) {
								perm = true;
							}
							outFile.setExecutable(perm);
						}
					}
				}
				// The zip is closed before post commands run, so those commands may modify or
				// delete it.
				zipFile.close();
				// Nach Update ausführen
				if(BSCUpdater.postInstallCommands.size() > 0) {
					Iterator iter = BSCUpdater.postInstallCommands.iterator();
					while(iter.hasNext()) {
						String postCmd = (String) iter.next();
						BSCUpdater.runCommand(postCmd);
					}
					BSCUpdater.postInstallCommands.clear();
				}
				// Permissions zurücksetzen
				BSCUpdater.filePermissions.clear();
				// filePermissions was cleared just before this line, so one zip's permissions
				// never apply to the next zip.
				log(getMessage("global.done"));
				break;
			}
			log("");
			log("-------------------------------------------------------------------");
			BSCUpdater.logProgress(ProgressTarget.ITEM, formatMessage("update_installation.status.install.update.succesfull", new String[]{item.getFileName()}));			
			log("-------------------------------------------------------------------");
			return true;
		} catch(Exception e) {
			// update installation failed
			log("");
			log("-------------------------------------------------------------------");
			BSCUpdater.logProgress(ProgressTarget.ITEM, formatMessage("update_installation.status.install.update.failed", new String[]{item.getFileName()}));
			log("Message: " + e.getMessage());
			log("-------------------------------------------------------------------");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. Adding the separator
	 * to the prefix keeps "/opt/app2" from counting as inside "/opt/app", while the base itself
	 * counts as inside.
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	
	/**
	 * Empties the install folder except excluded paths. Item progress counts deleted entries, and
	 * folders that are kept don't advance it.
	 */
	private static boolean clearInstallDir(File installDir){
		BSCUpdater.logProgress(ProgressTarget.ITEM, formatMessage("update_installation.status.install.clear", null));
		System.gc();
		// listFiles puts each folder's contents before the folder itself, so files are deleted
		// before their folder is reached.
		ArrayList fileList = listFiles(installDir, true);				
		int c = 0;
		BSCUpdater.setProgressRange(ProgressTarget.ITEM, 0, fileList.size());
		Iterator iter = fileList.iterator();
		while(iter.hasNext()) {
			File clearFile = (File) iter.next();			
			// If a file can't be deleted, the method waits until it can be locked. A file that
			// stays locked stops the whole clearing with false.
			if(clearFile.isFile()) {				
				log(formatMessage("update_installation.install.clear.file.delete", new String[]{clearFile.getAbsolutePath()}));
				boolean deleteSuccess = clearFile.delete();
				if(!deleteSuccess) {
					boolean isFileUnlocked = waitForUnlock(clearFile);
					if(!isFileUnlocked) {
						// Datei gesperrt / Fehler
						log(formatMessage("update_installation.install.clear.file.delete.failed", new String[]{clearFile.getAbsolutePath()}));
						return false;
					}
				}		
			} else if(clearFile.isDirectory()) {
				// Nur wenn Ordner nicht in der Ausschlussliste steht löschen,
				// wenn einer in der Ausschlussliste enthalten ist, wird der Ordner nicht gelöscht. 
				boolean delFolder = true;
				// Substring test on absolute paths: a folder is kept when it is an excluded path
				// or one of its ancestors. E.g. exclude "/opt/app/updates/backup" keeps
				// "/opt/app/updates".
				Iterator iterSub = BSCUpdater.excludeList.iterator();
				while(iterSub.hasNext()) {
					String excludeFileName = (String)iterSub.next();
					File excludeFile = new File(excludeFileName);
					if(excludeFile.getAbsolutePath().contains(clearFile.getAbsolutePath())) {
						delFolder = false;
					}
				}
				if(delFolder) {
					log(formatMessage("update_installation.install.clear.folder.delete", new String[]{clearFile.getAbsolutePath()}));
					try {
						// delete() succeeds only on an empty folder. Otherwise
						// FileUtils.deleteDirectory removes the folder with everything still
						// inside it.
						boolean deleteSuccess = clearFile.delete();
						if(!deleteSuccess) {
							FileUtils.deleteDirectory(clearFile);
						}
					} catch(IOException e) {
						log(formatMessage("update_installation.install.clear.folder.delete.failed", new String[]{clearFile.getAbsolutePath()}));
						log("Message: " + e.getMessage());
						e.printStackTrace();
						return false;
					}
				} else {
					// Kept folders skip the progress increment below, which is why the final
					// progress is set to the full count afterwards.
					continue;
				}
			}
			c++;
			BSCUpdater.setProgress(ProgressTarget.ITEM, c);
		}
		BSCUpdater.setProgress(ProgressTarget.ITEM, fileList.size());
		return true;
	}
	
	/**
	 * Opens the file for read and write, then tries a lock up to 60 times with a 500 ms sleep
	 * before each try, so one call can take about 30 seconds. A lock that is obtained is released
	 * at once, and only the answer is returned.
	 */
	private static boolean isFileUnlocked(File file){
		try {
			RandomAccessFile fs = new RandomAccessFile(file.getAbsolutePath(), "rw");
			FileChannel fc = fs.getChannel();
			FileLock lock = null;
			int c = 0;
			while(c < 60 && lock == null) {
				c++;
				Thread.sleep(500);
				lock = fc.tryLock();
			}
			// Any exception, such as an open that fails because another process holds the file,
			// also yields false.
			if(lock == null) {
				fc.close();
				return false;
			} else {
				// alles ok
				lock.release();
				fc.close();
				return true;
			}
		} catch(Exception e) {
			log("Message: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Calls isFileUnlocked up to 10 times with a 3 s pause after each failure, logging the attempt
	 * number each time. In the worst case that is about 10 × (30 + 3) = 330 seconds.
	 */
	private static boolean waitForUnlock(File file){
		boolean result = false;
		int c = 0; 
		while(c < 10 && !result) {
			c++;
			result = isFileUnlocked(file);
			if(!result) {
				log(formatMessage("global.filelock.file.locked", new String[]{file.getAbsolutePath(), String.valueOf(c)}));
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					log("Message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads the summary, one "type => file" line per zip. Lines without " => " are ignored, and an
	 * unknown type throws, which turns the whole result into null.
	 */
	private static ArrayList readUpdateList(String file) {
		try {
			File updateFile = new File(file);
			if(!updateFile.exists()) return null;
			FileReader reader = new FileReader(updateFile);
			BufferedReader buffReader = new BufferedReader(reader);
			String buff = null;
			ArrayList list = new ArrayList();
			while((buff = buffReader.readLine()) != null) {
				// Entspricht: full => fullUpdateFile.zip
				if(buff.contains(" => ")) {
					// Items hinzufügen
					String[] items = buff.split(" => ", 2);
					// E.g. "patch => p1.zip" becomes an UpdateItem of type PATCH for "p1.zip";
					// version, sha1 and url stay null because installation needs none of them.
					list.add(new UpdateItem(null, UpdateType.valueOf(items[0].toUpperCase()), null, null, items[1]));
				}
			}
			buffReader.close();
			return list;
		} catch(Exception e) {
			log("Message: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Deletes the oldest backups so that only keepBackups remain before the new one is added. E.g.
	 * five parseable backups with keepBackups 2 delete the three oldest.
	 */
	private static void cleanBackups(int keepBackups) {
		if(keepBackups < 0) return;
		try {
			File backupFolder = new File(BSCUpdater.backupDir);
			File[] backups = null;
			if(backupFolder.exists() && backupFolder.isDirectory()) {
				backups = backupFolder.listFiles();
				if(backups.length > 0) {
					log("");
					BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("update.status.backup.folder.clean"));
					// The progress range uses the raw listing length, which may include entries
					// that aren't backups.
					BSCUpdater.setProgressRange(ProgressTarget.ITEM, 0, backups.length-keepBackups);
					long[] backupTimestamps = getBackupTimestamps(backups);
					Arrays.sort(backupTimestamps);
					// The timestamps are sorted ascending, so the first length minus keepBackups
					// entries are the oldest. If keepBackups is at least the count, the loop runs
					// zero times.
					for(int i = 0; i < backupTimestamps.length-keepBackups; i++) {
						Date backupDate = new Date(backupTimestamps[i]);
						// The folder path is rebuilt by formatting the parsed time again. This
						// gives the original name because names are written with the same pattern.
						File clearBackup = new File(BSCUpdater.backupDir + BSCUpdater.fileSeparator + timestampFormat.format(backupDate));
						log(formatMessage("update_installation.install.clear.folder.delete", new String[]{clearBackup.getAbsolutePath()}));
						FileUtils.deleteDirectory(clearBackup);
						BSCUpdater.setProgress(ProgressTarget.ITEM, i+1);
					}
					log(getMessage("global.done"));
				}
			}
		} catch(Exception e) {
			log("Message: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns backup folder names into epoch milliseconds. ".DS_Store" and names that don't parse
	 * are skipped, so only timestamp-named folders take part in cleaning.
	 */
	private static long[] getBackupTimestamps(File[] backups){
		ArrayList temp = new ArrayList();
		for(int i = 0; i < backups.length; i++) {
			String filename = backups[i].getName();
			if(!filename.equals(".DS_Store")) {
				Date d = null;
				try {
					// SimpleDateFormat.parse reads from the start of the string, so a name that
					// begins with a valid timestamp parses even with extra text after it.
					d = BSCUpdater.timestampFormat.parse(filename);
				} catch(ParseException e) {
					e.printStackTrace();
					continue;
				}
				if(d != null) temp.add(d.getTime());
			}
		}
		// Return backup time stamps as array
		long[] timestamps = new long[temp.size()];
		for(int i = 0; i < temp.size(); i++) {
			// The boxed longs from the list are unboxed into a primitive array so Arrays.sort can
			// order them.
			timestamps[i] = (Long) temp.get(i);
		}
		return timestamps;
	}
	
	/**
	 * Copies workDir into backupDir/<timestamp> and checks every copied file by SHA-1. The folder
	 * name it sets is what UPDATE mode later uses to find the JRE and updater jar.
	 */
	private static boolean backupFiles(String dir) {
		File sourceFolder = new File(dir);
		if(!sourceFolder.exists()) return false;
		// Cleaning happens before the new folder is made, so the backup being written is never
		// counted among the old ones.
		if(!sourceFolder.isDirectory()) return false;
    	// Alte Backups bereinigen
    	cleanBackups(keepBackups);
        // Start copying files
        try {
        	// Jetzt mit aktuellem Backup starten
            Date backupDate = new Date(System.currentTimeMillis());
            // Stored in a static field because the launch step in main builds its paths from it.
            BSCUpdater.backupFolderName = timestampFormat.format(backupDate);
            File backupPath = new File(BSCUpdater.backupDir + BSCUpdater.fileSeparator + BSCUpdater.backupFolderName);
            // Two runs within the same second get the same name, so an existing folder is removed
            // first.
            if(backupPath.exists()) {
            	log("");
            	log(getMessage("update.backup.folder.exists"));
            	BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("update.backup.folder.clear"));
            	FileUtils.deleteDirectory(backupPath);
            	log(getMessage("global.done"));
            }
            backupPath.mkdirs();
            // Do backup
            log("");
            BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("update.status.backup.copyfiles"));
            // listFilesToBackup applies backupFileFilter and returns children before their
            // folders.
            ArrayList fileList = listFilesToBackup(sourceFolder);
            BSCUpdater.setProgressRange(ProgressTarget.ITEM, 0, fileList.size());
            Iterator iter = fileList.iterator();
            int c = 0;
            while(iter.hasNext()) {
            	File file = (File) iter.next();
            	// The destination is built by removing the source prefix. E.g. source "/opt/app"
            	// and file "/opt/app/lib/a.jar" give "<backup>/lib/a.jar".
            	File destFilePath = new File(backupPath + file.getAbsolutePath().replace(sourceFolder.getAbsolutePath(), ""));
                if(file.isFile()) {
                	// The true flag keeps the file's modification date.
                	FileUtils.copyFile(file, destFilePath, true);
                	// Copy file permissions
                	copyPermissions(file, destFilePath);
                	// Check fileSum
                	try{
	                	// The copy is hashed and compared with the hash of the source. A mismatch
	                	// fails the whole backup, while an exception during hashing is swallowed
	                	// and the file counts as done.
	                	boolean checksum = checksumMatches(file.getAbsolutePath(), sha1Hex(destFilePath.getAbsolutePath()));
	                	if(!checksum) {
	                		log(	file.getAbsolutePath() + " => " + destFilePath.getAbsolutePath() + " | " + 
	                				getMessage("update.backup.checksum.invalid")
	                		);
	                		return false;
	                	} else {
	                		log(	file.getAbsolutePath() + " => " + destFilePath.getAbsolutePath() + " | " + 
	                				getMessage("update.backup.checksum.valid")
	                		);                		
	                	}
	                } catch(Exception e) {}
                } else if(file.isDirectory()) {
                	// Folders are created here so that empty folders also appear in the backup.
                	destFilePath.mkdirs();
                }
                c++;
                BSCUpdater.setProgress(ProgressTarget.ITEM, c);
            }
            BSCUpdater.setProgress(ProgressTarget.ITEM, fileList.size());
            BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("update.status.backup.copyfiles.succesfull"));            
            return true;
        } catch(IOException e) {
        	log("Message: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
	}
	
	/**
	 * Finds the newest backup by parsing folder names and restores from it. It returns true
	 * without work when backups are disabled or nothing is listed for restore.
	 */
	private static boolean restoreBackups(){
		// keepBackups < 0 means no backup was made in UPDATE mode, so there is nothing to restore
		// from.
		if(BSCUpdater.keepBackups < 0) return true;
		if(BSCUpdater.restoreList.size() == 0) return true;
		File backupFolder = new File(BSCUpdater.backupDir);
		if(!backupFolder.exists()) return false;
		File[] backups = backupFolder.listFiles();
		ArrayList timestampsTemp = new ArrayList();
		// ".DS_Store" and folder names that don't parse are ignored, as in getBackupTimestamps.
		for(int i = 0; i < backups.length; i++) {
			if(!backups[i].getName().equals(".DS_Store")) {
				try{		
					Date d = BSCUpdater.timestampFormat.parse(backups[i].getName());				
					timestampsTemp.add(d.getTime());
				} catch(Exception e) {}
			}
		}
		try{
			long[] timestamps = new long[timestampsTemp.size()];
			for(int i = 0; i < timestampsTemp.size(); i++) {
				timestamps[i] = (Long) timestampsTemp.get(i);
			}
			Arrays.sort(timestamps);
			// After the ascending sort the last element is the newest. With no parseable folders
			// the index is -1, which throws and returns false through the catch.
			Date d = new Date(timestamps[timestamps.length-1]);
			return restoreBackup(BSCUpdater.timestampFormat.format(d));
		} catch(Exception e) {
			log("Message: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Copies every restoreList entry from the given backup into outputDir. A failing entry marks
	 * the result false, but the remaining entries are still processed.
	 */
	private static boolean restoreBackup(String backupDirName){
		if(BSCUpdater.restoreList.size() == 0) return true;
		// Wir nehmen immer das jüngste Backup, bzw. das hier
		System.gc();
		// The folder name must come from the same timestamp format, e.g. restoreBackups formats
		// the newest parsed time back into a name.
		File backupRestoreFolder = new File(BSCUpdater.backupDir + BSCUpdater.fileSeparator + backupDirName);
		if(!backupRestoreFolder.exists() || !backupRestoreFolder.isDirectory()) return false;
		int c = 0;
		Iterator iter = BSCUpdater.restoreList.iterator();
		log("");							
		BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("update_installation.status.restore.workingon"));
		BSCUpdater.setProgressRange(ProgressTarget.ITEM, 0, BSCUpdater.restoreList.size());
		boolean result = true;
		while(iter.hasNext()) {
			try{
				c++;
				String dirName = (String) iter.next();
				// An empty entry, from "*", resolves to the backup root and to outputDir itself,
				// so the whole folder is restored.
				File backupDir = new File(backupRestoreFolder.getAbsolutePath() + fileSeparator + dirName);
				File installDir = new File(BSCUpdater.outputDir + fileSeparator + dirName);
				if(backupDir.getName().equals(".DS_Store")) continue;
				// For a single file, a lock that doesn't clear is only logged; the copy is still
				// attempted.
				if(backupDir.isFile()) {
					if(installDir.exists()) {
						// Dann warten wir nun bis DIR entsperrt ist
						if(!waitForUnlock(installDir)) {
							log(formatMessage("update_installation.restore.file.failed", new String[]{installDir.getAbsolutePath()}));
						}
					}
					// Datei  wiederherstellen
					FileUtils.copyFile(backupDir, installDir, true);
					// Copy file permissions
					copyPermissions(backupDir, installDir);
					log("");
					// Both checksum results are only logged, and a mismatch doesn't change the
					// result.
					boolean restoreSumCheck = checksumMatches(backupDir.getAbsolutePath(), sha1Hex(installDir.getAbsolutePath()));
					if(restoreSumCheck) {
						log(formatMessage("update_installation.restore.file.workingon", new String[]{dirName, backupDirName}) + " | " + getMessage("update_installation.restore.file.checksum.valid"));
					} else {
						log(formatMessage("update_installation.restore.file.workingon", new String[]{dirName, backupDirName}) + " | " + getMessage("update_installation.restore.file.checksum.invalid"));
					}
				} else if(backupDir.isDirectory()) {					
					// Ordner wiederherstellen
					log("");
					log(formatMessage("update_installation.restore.folder.workingon", new String[]{dirName, backupDirName}));					
					// Unfiltered recursive listing of the backed-up folder. Folders are skipped
					// because copyFile creates parent folders as needed.
					ArrayList subDirFiles = listFiles(backupDir, false);
					Iterator iterSub = subDirFiles.iterator();
					while(iterSub.hasNext()) {
						File backupSubDirFile = (File) iterSub.next();
						if(backupSubDirFile.isDirectory()) {
							// Ordner überspringen
							continue;
						} else {
							// E.g. "<backup>/config/a.txt" becomes "<outputDir>/config/a.txt".
							File destFile = new File(backupSubDirFile.getAbsolutePath().replace(backupDir.getAbsolutePath(), installDir.getAbsolutePath()));
							// Existing ".cfg" files in the target are left alone, so config files
							// present after install win over the backup. Only files missing from
							// the target are restored.
							if(destFile.exists()) {
								// Config Datei nicht überschreiben!
								if(!destFile.getName().endsWith(".cfg")) {
									// Dann warten wir nun bis DIR entsperrt ist
									if(!waitForUnlock(destFile)) {
										log(formatMessage("update_installation.restore.file.failed", new String[]{installDir.getAbsolutePath()}));
									}
								} else {
									continue;
								}
							}
							// Unlike the single-file branch, this copy doesn't carry over
							// permission flags; only the modification date is kept.
							FileUtils.copyFile(backupSubDirFile, destFile, true);
							// Check checksum
							boolean restoreSubDirFileSumCheck = checksumMatches(destFile.getAbsolutePath(), sha1Hex(backupSubDirFile.getAbsolutePath()));
							if(restoreSubDirFileSumCheck) {
								log(destFile.getAbsolutePath() + " | " + getMessage("update_installation.restore.file.checksum.valid"));
							} else {
								log(destFile.getAbsolutePath() + " | " + getMessage("update_installation.restore.file.checksum.invalid"));
							}
						}
					}
					log(getMessage("global.done"));
				} else {
					log("");
					log(formatMessage("update_installation.restore.folder.notexists", new String[]{dirName}));
				}
				BSCUpdater.setProgress(ProgressTarget.ITEM, c);
			} catch(Exception e) {
				log(getMessage("global.error"));
				log("Message: " + e.getMessage());
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Writes the install list read by readUpdateList. A null updateInfo returns false without
	 * creating the file.
	 */
	private static boolean writeSummary(UpdateInfo updateInfo, ArrayList dependencies) {
		if(updateInfo == null) return false;
		try {
			File updateDir = new File(BSCUpdater.updateDir);
			if(!updateDir.exists()) updateDir.mkdirs();
			File newUpdateFile = new File(BSCUpdater.updateDir + BSCUpdater.fileSeparator + BSCUpdater.summaryFileName);
			FileWriter fileWriter = new FileWriter(newUpdateFile);
			BufferedWriter buffWriter = new BufferedWriter(fileWriter);
			// E.g. dependencies [p2, p1] discovered newest first produce "patch => p1.zip", "patch
			// => p2.zip", then "full => main.zip" as the last line, which gets no CRLF.
			if(dependencies != null) {
				// Abhängigkeiten in umgekehrter Reihenfolge schreiben, ältester Patch zuerst
				Collections.reverse(dependencies);
				Iterator iter = dependencies.iterator();
				while(iter.hasNext()) {
					UpdateItem item = (UpdateItem) iter.next();
					buffWriter.write(item.getType().name().toLowerCase() + " => " + item.getFileName() + "\r\n");
				}
			}
			// Hauptupdate
			buffWriter.write(updateInfo.getType().name().toLowerCase() + " => " + updateInfo.getFileName());
			//
			buffWriter.flush();
			buffWriter.close();
			fileWriter.close();
			return true;
		} catch(Exception e) {
			log("Message: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The known sum must be lowercase hex, as sha1Hex produces, because equals is case-sensitive.
	 * A missing file throws instead of returning false.
	 */
	private static boolean checksumMatches(String filePath, String knownSum) throws IOException, NoSuchAlgorithmException {
		String fileSum = sha1Hex(filePath);
		if(fileSum.equals(knownSum))
			return true;
		else
			return false;
	}
	
	/**
	 * Streams the file in 1 KB blocks through SHA-1 and returns 40 lowercase hex digits.
	 */
	private static String sha1Hex(String filePath) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		FileInputStream fis = new FileInputStream(filePath);
		byte[] dataBytes = new byte[1024];
		int nread = 0;
		while((nread = fis.read(dataBytes)) != -1) {
			md.update(dataBytes, 0, nread);
		}
		fis.close();
		byte[] mdbytes = md.digest();
		//convert the byte to hex format
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < mdbytes.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the first one, so every
			// byte gives exactly two digits. E.g. 0x0a becomes 0x10a, "10a", then "0a".
			sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}
	
	/**
	 * Follows the DEPENDENCY chain recursively. Each zip may name one older zip that it needs,
	 * which is downloaded and then checked for its own dependency. It stops with true at the first
	 * zip without a dependency or whose requirement the installed version already meets.
	 */
	private static boolean resolveDependency(UpdateInfo updateInfo){
		UpdateItem dependency = readDependency(updateInfo.getFileName());
		if(dependency == null) return true; // Kein Dependency vorhanden
		// Depinfos für updateinfodatei übernehmen
		BSCUpdater.dependencies.add(dependency);
		// Dep auffächern und Datei laden
		log("");
		BSCUpdater.logProgress(ProgressTarget.ITEM, formatMessage("update.status.dep.workingon", new String[]{versionToString(dependency.getVersion())}));
		// The attempt counter is shared with downloadFile, so it is reset for every file in the
		// chain.
		BSCUpdater.downloadAttempts = 0;
		boolean result = downloadFile(dependency.getUrl(), dependency.getFileName(), dependency.getSha1());
		if(result) {
			// Dep nochmal prüfen
			UpdateInfo dependencyInfo = new UpdateInfo(null, null, dependency.getVersion(), dependency.getSha1(), dependency.getUrl(), dependency.getFileName(), null, null);
			// The synthetic UpdateInfo carries only version, sha1, url and file name, which is all
			// that readDependency and this method use.
			boolean dependencyFetched = resolveDependency(dependencyInfo);
			if(dependencyFetched) return true;
		} else {
			log(formatMessage("update.dep.download.failed", new String[]{dependency.getUrl()}));
		}
		return false;
	}
	
	/**
	 * Reads the DEPENDENCY entry of a downloaded zip as key=value lines. It returns null for "no
	 * dependency needed": missing zip, no entry, incomplete fields, a sufficient installed
	 * version, or any exception.
	 */
	private static UpdateItem readDependency(String zipFileName){
		File updateFile = new File(BSCUpdater.updateDir + BSCUpdater.fileSeparator + zipFileName);
		if(updateFile.exists() && updateFile.isFile()) {
			try {
				ZipFile zipFile = new ZipFile(updateFile);
				ZipEntry dependencyFile = zipFile.getEntry("DEPENDENCY");
				if(dependencyFile != null) {
					InputStream stream = zipFile.getInputStream(dependencyFile);
					InputStreamReader reader = new InputStreamReader(stream);
					BufferedReader buffReader = new BufferedReader(reader);
					//
					String version = null, type = null, sha1 = null, url = null, filename = null;
					String buff = null;
					// Each line goes to the first key whose text it contains, in the order
					// version, type, sha1, url, filename. Quotes are removed and the value
					// trimmed.
					while((buff = buffReader.readLine()) != null) {
						if(buff.contains("version=")) {
							version = buff.split("=", 2)[1].trim().replaceAll("\"", "");
						} else if(buff.contains("type=")) {
							type = buff.split("=", 2)[1].trim().replaceAll("\"", "");
						} else if(buff.contains("sha1=")) {
							sha1 = buff.split("=", 2)[1].trim().replaceAll("\"", "");
						} else if(buff.contains("url=")) {
							url = buff.split("=", 2)[1].trim().replaceAll("\"", "");
						} else if(buff.contains("filename=")) {
							filename = buff.split("=", 2)[1].trim().replaceAll("\"", "");
						}
					}
					buffReader.close();
					reader.close();
					stream.close();
					zipFile.close();
					// Schauen ob alles da ist
					if(	type != null &&
						version != null &&
						sha1 != null &&
						url != null &&
						filename != null
					) {
						// DepInfos vorhanden
						// Ist installierte SW Uptodate?
						int[] dependencyVersion = parseVersion(version);
						// When the installed version from the version= argument already reaches
						// the required version, the dependency is dropped.
						if(isSwVersionSufficient(dependencyVersion)) {
							return null;
						} else {
							return new UpdateItem(dependencyVersion, UpdateType.valueOf(type.toUpperCase()), sha1, url, filename);
						}
					}
				}
			} catch(Exception e) {
				log("Message: " + e.getMessage());
				e.printStackTrace();				
			}
		} else {
			return null;
		}
		return null;
	}
	
	/**
	 * Returns true when the installed version is at least the given one, comparing part by part.
	 */
	private static boolean isSwVersionSufficient(int[] swVersion) {
		// Without a version= argument swVersionParts stays {0,0,0}, so every dependency is treated
		// as needed.
		if(BSCUpdater.swVersionParts[0] == 0 && BSCUpdater.swVersionParts[1] == 0 && BSCUpdater.swVersionParts[2] == 0) {
			return false;
		}
		// Versions with a different number of parts are not compared, so the dependency is always
		// fetched.
		if(swVersion.length != BSCUpdater.swVersionParts.length) {
			// SW Version is not valid
			log(formatMessage("global.swuptodate.error", null));
			return false;
		}
		// The first differing part decides. E.g. installed {2,4,0} against required {2,3,9}
		// differs at index 1, and 4 > 3 returns true; equal versions also return true.
		for(int i = 0; i < BSCUpdater.swVersionParts.length; i++) {
			if(BSCUpdater.swVersionParts[i] != swVersion[i]) {
				return BSCUpdater.swVersionParts[i] > swVersion[i];
			}
		}
		return true;
	}
	
	/**
	 * Appends BEFORE.run and AFTER.run lines from the zip to the pre and post command lists.
	 * Nothing is run here; installUpdate runs and clears them.
	 */
	private static void loadCustomCommands(String zipFileName){
		File updateFile = new File(zipFileName);
		if(updateFile.exists() && updateFile.isFile()) {
			try {
				ZipFile zipFile = new ZipFile(updateFile);
				ZipEntry preEntry = zipFile.getEntry("BEFORE.run");
				ZipEntry postEntry = zipFile.getEntry("AFTER.run");
				if(preEntry != null) {
					InputStream stream = zipFile.getInputStream(preEntry);
					InputStreamReader reader = new InputStreamReader(stream);
					BufferedReader buffReader = new BufferedReader(reader);
					String cmd = null;
					while((cmd = buffReader.readLine()) != null) {
						// Lines with the self-update marker belong to applyUpdaterSelfUpdate and
						// are not run as commands.
						if(!cmd.contains("#UPDATER_UPDATE#")){
							// Kleine Anpassung ermöglichen
							cmd = cmd.replaceAll("#WORKDIR#", Matcher.quoteReplacement(BSCUpdater.workDir));
							// #WORKDIR# is replaced with workDir, and quoteReplacement keeps
							// backslashes and '$' in Windows paths literal. Empty lines are added
							// too, and runCommand ignores them.
							BSCUpdater.preInstallCommands.add(cmd);
						}
					}
					buffReader.close();
					reader.close();
					stream.close();
				}
				if(postEntry != null) {
					InputStream stream = zipFile.getInputStream(postEntry);
					InputStreamReader reader = new InputStreamReader(stream);
					BufferedReader buffReader = new BufferedReader(reader);
					String cmd = null;
					// Every AFTER.run line is added, with the same #WORKDIR# substitution.
					while((cmd = buffReader.readLine()) != null) {
						// Kleine Anpassung ermöglichen
						cmd = cmd.replaceAll("#WORKDIR#", Matcher.quoteReplacement(BSCUpdater.workDir));	
						BSCUpdater.postInstallCommands.add(cmd);
					}
					buffReader.close();
					reader.close();
					stream.close();
				}
				zipFile.close();
			} catch(Exception e) {
				log("Message: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces the updater's own files from a downloaded zip, before any install step starts.
	 * downloadFile calls it for every verified zip, including ones already present.
	 */
	private static void applyUpdaterSelfUpdate(String fileName){
		File updateFile = new File(fileName);
		if(updateFile.exists() && updateFile.isFile()) {
			try {
				ZipFile zipFile = new ZipFile(updateFile);
				ZipEntry preEntry = zipFile.getEntry("BEFORE.run");
				String[] updaterParts = null;
				if(preEntry != null) {
					InputStream stream = zipFile.getInputStream(preEntry);
					InputStreamReader reader = new InputStreamReader(stream);
					BufferedReader buffReader = new BufferedReader(reader);
					String cmd = null;
					while((cmd = buffReader.readLine()) != null) {
						// When several lines carry the marker, the last one wins.
						if(cmd.contains("#UPDATER_UPDATE#")){
							// A limit of 3 means the second path keeps any spaces, e.g.
							// "#UPDATER_UPDATE# tools/updater.jar lib/x.jar" gives parts[1]
							// "tools/updater.jar" and parts[2] "lib/x.jar".
							updaterParts = cmd.trim().split(" ", 3);
						}
					}
					buffReader.close();
					reader.close();
					stream.close();
				}
				// Each path is used both as the zip entry name and as the local path relative to
				// the process working directory.
				if(updaterParts != null && updaterParts.length > 1) {
					// UpdaterInfo in BEFORE.run gefunden
					File localUpdaterFile = new File(updaterParts[1]);
					// If the zip doesn't contain the named entry, the first file is left
					// untouched, but the optional second one is still processed.
					ZipEntry updaterEntry = zipFile.getEntry(updaterParts[1]);
					if(updaterEntry != null) {
						// Updater in der Updatedatei vorhanden!
						if(localUpdaterFile.exists()) {
							// A file that stays locked ends the whole self-update, and a second
							// file is then not replaced either.
							boolean isFileUnlocked = waitForUnlock(localUpdaterFile);
							if(!isFileUnlocked) {
								// Gesperrt
								log(getMessage("update_installation.install.file.overwrite.failed"));
								return;
							}
						}
						// Laufende Datei nicht überschreiben, sondern ersetzen
						localUpdaterFile.delete();
						// The old file was deleted first, so a new file is created instead of
						// writing into the existing one.
						OutputStream out = new FileOutputStream(localUpdaterFile);					
						InputStream in = zipFile.getInputStream(updaterEntry);
						byte[] buffer = new byte[4096];
						int read;
						while((read = in.read(buffer)) > 0) {
							out.write(buffer, 0, read);
						}
						out.flush();
						in.close();
						out.close();
						// Letzte Änderung setzen
						localUpdaterFile.setLastModified(updaterEntry.getTime());
					}
					// Optionale zweite Datei
					if(updaterParts.length > 2) {
						// Same wait, delete and write steps as for the first file.
						File localUpdateJarFile = new File(updaterParts[2]);
						ZipEntry updateJarEntry = zipFile.getEntry(updaterParts[2]);
						if(updateJarEntry != null) {
							if(localUpdateJarFile.exists()) {
								boolean isFileUnlocked = waitForUnlock(localUpdateJarFile);
								if(!isFileUnlocked) {
									// Gesperrt
									log(getMessage("update_installation.install.file.overwrite.failed"));
									return;
								}
							}
							localUpdateJarFile.delete();
							OutputStream out = new FileOutputStream(localUpdateJarFile);					
							InputStream in = zipFile.getInputStream(updateJarEntry);
							byte[] buffer = new byte[4096];
							int read;
							while((read = in.read(buffer)) > 0) {
								out.write(buffer, 0, read);
							}
							out.flush();
							in.close();
							out.close();
							// Letzte Änderung setzen
							localUpdateJarFile.setLastModified(updateJarEntry.getTime());
						}
					}
				}
				zipFile.close();
			} catch(Exception e) {
				log("Message: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads "entryName=letters" lines from the zip's PERMISSIONS entry into filePermissions. Lines
	 * without '=' are skipped, and a later line for the same name replaces the earlier one.
	 */
	private static void loadPermissions(String zipFileName){
		File updateFile = new File(zipFileName);
		if(updateFile.exists() && updateFile.isFile()) {
			try {
				ZipFile zipFile = new ZipFile(updateFile);
				ZipEntry permEntry = zipFile.getEntry("PERMISSIONS");
				if(permEntry != null) {
					InputStream stream = zipFile.getInputStream(permEntry);
					InputStreamReader reader = new InputStreamReader(stream);
					BufferedReader buffReader = new BufferedReader(reader);
					String cmd = null;
					while((cmd = buffReader.readLine()) != null) {
						if(!cmd.contains("=")) continue;
						String[] items = cmd.split("=", 2);
						// The split is on the first '=', so the key must match a zip entry name
						// exactly, e.g. "bin/run.sh=rwx".
						filePermissions.put(items[0], items[1]);
					}
					buffReader.close();
					reader.close();
					stream.close();
				}
				zipFile.close();
			} catch(Exception e) {
				log("Message: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Downloads one file into updateDir and checks its SHA-1, resuming a partial file when the
	 * server allows it. It returns true only when the file on disk matches the checksum.
	 */
	private static boolean downloadFile(String fileUrl, String fileName, String fileChecksum) {
		// downloadAttempts is static and grows on every pass and recursive retry. Timeouts loop
		// here until the count passes 9, and a verified download resets it to 0.
		while(BSCUpdater.downloadAttempts <= 9) {
			// Updates Ordner erstellen
			File updateFolder = new File(BSCUpdater.updateDir);
			if(!updateFolder.exists()) updateFolder.mkdirs();
			// Download Loop
			BSCUpdater.downloadAttempts++;
			// Download Vorgang starten
			try {
				// Prüfen ob Datei schon existiert 
				File updateFile = new File(BSCUpdater.updateDir + BSCUpdater.fileSeparator + fileName);
				// A file whose checksum already matches is not downloaded again, but the
				// self-update check still runs on it.
				if(updateFile.exists() && checksumMatches(updateFile.getAbsolutePath(), fileChecksum)) {
					// Diese Datei existiert schon, brauchen wir nicht neu holen.
					log(formatMessage("update.download.checksum.exists.valid", new String[]{fileName}));
					applyUpdaterSelfUpdate(BSCUpdater.updateDir + BSCUpdater.fileSeparator + fileName);
					return true;
				}
				// Calling getContentLength sends the request, so this first connection only learns
				// the size. A missing length (-1) is retried up to 5 times, 500 ms apart.
				URL url = new URL(fileUrl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				// Timeouts auf 15 bis 30 Sekunden, damit wir bei hängendem dl die Verbindung abbrechen
				con.setConnectTimeout(15000);
				con.setReadTimeout(30000);
				long fileSize = con.getContentLength();
				con.disconnect();
				// Wir versuchen bis zu 5x die dateigröße zu bekommen
				int sizeAttempts = 0;
				while(sizeAttempts < 5 && fileSize <= 0) {
					log(formatMessage("update.download.filesize.invalid", new String[]{String.valueOf(fileSize)}));
					log(getMessage("update.download.filesize.restart"));
					sizeAttempts++;
					Thread.sleep(500);
					con = (HttpURLConnection) url.openConnection();	
					con.setConnectTimeout(15000);
					con.setReadTimeout(30000);
					fileSize = con.getContentLength();
					con.disconnect();
				}
				if(fileSize <= 0) {
					log(formatMessage("update.download.filesize.invalid", new String[]{String.valueOf(fileSize)}));
					log(getMessage("update.download.filesize.failed"));
					return false;
				}
				// A fresh connection is used for the transfer. If a shorter partial file exists, a
				// Range header from its length is added; a file of full length is fetched again
				// from the start.
				con = (HttpURLConnection) url.openConnection();
				// Timeouts auf 15 bis 30 Sekunden, damit wir bei hängendem dl die Verbindung abbrechen
				con.setConnectTimeout(15000);
				con.setReadTimeout(30000);
				// Ist die Datei schon vorhanden? Dann Download an entsprechender Stelle wieder aufnehmen
				if(updateFile.exists()) {
					// Alte Datei existiert noch, wir versichern uns das sie entsperrt ist
					log(getMessage("update.download.tryresume"));
					// Dateigröße der bestehenden Datei an Get Request anfügen
					// Eine vollständige (aber fehlerhafte) Datei wird neu geholt
					if(updateFile.length() < fileSize) con.setRequestProperty("Range", "bytes=" + updateFile.length() + "-" + fileSize);
					// Warten bis Datei entsperrt wurde
					boolean isUnlocked = waitForUnlock(updateFile);
					if(!isUnlocked) {
						// File can not be overwritten / locked 
						log(formatMessage("update.file.write.error", new String[]{updateFile.getAbsolutePath()}));
						return false;
					}
				}
				// Connect
				con.connect();
				// % Progress Info
				long progress10;
				long progress = 0;
				// The size is split into tenths for progress logging. Anything under 10 bytes
				// gives progress10 = 0 and is rejected.
				if((progress10=fileSize/10) <= 0){
					log(formatMessage("update.download.filesize.invalid.detected", new String[]{String.valueOf(fileSize), String.valueOf(progress10)}));
					return false;
				}
				long totalDownloaded = 0;
				boolean appendOutputFile = false;
				// Only a 206 answer appends to the partial file, e.g. a 1000-byte file with 350
				// bytes on disk starts at 350 with progress 3. Any other answer overwrites the
				// file from the start.
				if(updateFile.exists() && con.getResponseCode() == 206) {
					// Aktuelle Position noch beachtet
					totalDownloaded = updateFile.length();
					progress = totalDownloaded/progress10;
					appendOutputFile = true;
				} else if(updateFile.exists()) {
					// Datei wird wieder von vorne geholt und überschrieben, da kein Resume möglich
					log(getMessage("update.download.tryresume.failed"));
				}
				InputStream fileIn = con.getInputStream();
				BufferedInputStream fileStreamIn = new BufferedInputStream(fileIn);
				// The progress bar takes int values, so the size and counter are cast.
				FileOutputStream fileOut = new FileOutputStream(updateFile, appendOutputFile);
				BSCUpdater.logProgress(ProgressTarget.ITEM, "Download '" + fileName + "'");
				BSCUpdater.setProgressRange(ProgressTarget.ITEM, 0, (int)fileSize);
				BSCUpdater.setProgress(ProgressTarget.ITEM, (int)totalDownloaded);
				log(fileName + " " + progress*10 + "% " + totalDownloaded + BSCUpdater.fileSeparator + fileSize + " Bytes");
				byte[] data = new byte[4096];
				int bytesRead = 0;
				while((bytesRead = fileStreamIn.read(data)) > 0) {
					// A line is logged whenever a new tenth is reached, e.g. with progress10 = 100
					// the count passing 400 logs "40%". The check runs before the bytes of the
					// current block are counted.
					if(progress10 > 0 && totalDownloaded/progress10 > 0){
						if(totalDownloaded/progress10 != progress) {
							progress = totalDownloaded/progress10;
							log(fileName + " " + progress*10 + "% " + totalDownloaded + BSCUpdater.fileSeparator + fileSize + " Bytes");
						}
					}
					fileOut.write(data, 0, bytesRead);
					totalDownloaded += bytesRead;
					BSCUpdater.setProgress(ProgressTarget.ITEM, (int)totalDownloaded);
				}
				// Final line after the stream ends. It shows the bytes actually received.
				progress = totalDownloaded/progress10;
				log(fileName + " " + progress*10 + "% " + totalDownloaded + BSCUpdater.fileSeparator + fileSize + " Bytes");
				// Streams
				fileOut.flush();
				fileOut.close();
				fileStreamIn.close();
				fileIn.close();
				con.disconnect();
				// Prüfsumme
				boolean fileCheck = checksumMatches(BSCUpdater.updateDir + BSCUpdater.fileSeparator + fileName, fileChecksum);
				if(fileCheck) {
					// Prüfsumme ok
					log(formatMessage("update.download.checksum.valid", new String[]{fileName}));
					BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("update.download.succesfull"));
					BSCUpdater.downloadAttempts = 0;
					applyUpdaterSelfUpdate(BSCUpdater.updateDir + BSCUpdater.fileSeparator + fileName);
					return true;
				} else {
					// A mismatch retries recursively while the shared counter is at most 5. A
					// full-length bad file gets no Range header, so the retry downloads it from
					// the start; the sixth mismatch gives up.
					if(BSCUpdater.downloadAttempts <= 5) {
						log(formatMessage("update.download.checksum.invalid", new String[]{fileName}));
						BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("update.download.file.restart"));
						return downloadFile(fileUrl, fileName, fileChecksum);
					} else {
						// we give up
						log(formatMessage("update.download.checksum.invalid", new String[]{fileName}));
						log(getMessage("update.download.restarted.failed"));
						BSCUpdater.logProgress(ProgressTarget.ITEM, getMessage("update.status.download.failed"));
						return false;
					}
				}
			} catch(SocketTimeoutException e) {
				log("Message: " + e.getMessage());
				// A timeout falls back into the loop and tries again; only the message changes
				// after the fifth attempt.
				if(BSCUpdater.downloadAttempts > 5) {
					// File Error, give up
					log(getMessage("update.download.abort"));
				} else {
					log(getMessage("update.download.restart"));
				}
			} catch(Exception e) {
				// Any other exception, such as a bad URL or I/O error, ends with false without
				// retrying.
				log("Message: " + e.getMessage());
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Writes the update description as key="value" lines with CRLF, in the key names that
	 * readLocalUpdateInfo expects. Enum values are written in lower case.
	 */
	private static boolean writeUpdateInfo(UpdateInfo updateInfo) {
		if(updateInfo == null) return false;
		try {
			// Fetched up-to-date version
			String version = versionToString(updateInfo.getVersion());
			File updateDir = new File(BSCUpdater.updateDir);
			if(!updateDir.exists()) updateDir.mkdirs();
			File newUpdateFile = new File(BSCUpdater.updateDir + BSCUpdater.fileSeparator + BSCUpdater.updateFileName);
			FileWriter fileWriter = new FileWriter(newUpdateFile);
			BufferedWriter buffWriter = new BufferedWriter(fileWriter);
			// Values are written as they are, so a value containing a double quote loses it when
			// read back, since the reader removes all quotes.
			buffWriter.write("software=\"" + updateInfo.getSoftware() + "\"" + "\r\n");
			buffWriter.write("version=\"" + version + "\"" + "\r\n");
			buffWriter.write("type=\"" + updateInfo.getType().name().toLowerCase() + "\"" + "\r\n");
			buffWriter.write("maturity=\"" + updateInfo.getMaturity().name().toLowerCase() + "\"" + "\r\n");
			buffWriter.write("sha1=\"" + updateInfo.getSha1() + "\"" + "\r\n");
			buffWriter.write("url=\"" + updateInfo.getUrl() + "\"" + "\r\n");
			buffWriter.write("filename=\"" + updateInfo.getFileName() + "\"" + "\r\n");
			buffWriter.write("notes=\"" + updateInfo.getNotes() + "\"" + "\r\n");
			buffWriter.flush();
			buffWriter.close();
			fileWriter.close();
			return true;
		} catch(Exception e) {
			// Error saving new file
			System.out.println(getMessage("get_update_file.updateinfo.write.error"));
			log("Message: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Opens a GET request with 15 s connect and 30 s read timeouts. The reader uses the platform
	 * default charset, and the caller owns closing it.
	 */
	private static BufferedReader openUrlReader(String url) throws IOException {
		// Verbindung zum Stream herstellen
		URL address = new URL(url);			
		HttpURLConnection connection = (HttpURLConnection) address.openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.connect();
		InputStream in = connection.getInputStream();
		InputStreamReader inReader = new InputStreamReader(in);
		return new BufferedReader(inReader);
	}
	
	/**
	 * Asks the stream manager for the FULL and PATCH stream ids of this code and OS, reads both
	 * descriptions and keeps the newer one. Any exception logs and returns null, which makes
	 * GET_UPDATE_FILE exit with 1.
	 */
	private static UpdateInfo fetchUpdateInfo(int updateCode) {
		try {
			// Stream laden
			log(formatMessage("get_update_file.updateinfo.get", new String[]{String.valueOf(updateCode), BSCUpdater.operatingSystem.name()}));
			// fetchStreamId returns -1 when no id is found, and that value is still sent as
			// "id=-1".
			int fullStream = fetchStreamId(updateCode, BSCUpdater.operatingSystem, UpdateType.FULL);
			int patchStream = fetchStreamId(updateCode, BSCUpdater.operatingSystem, UpdateType.PATCH);
			// Parse streams
			UpdateInfo fullInfo = parseRemoteUpdateInfo(BSCUpdater.streamUrl + "&id=" + fullStream, UpdateType.FULL);
			UpdateInfo patchInfo = parseRemoteUpdateInfo(BSCUpdater.streamUrl + "&id=" + patchStream, UpdateType.PATCH);
			// FULL is passed first, so it wins on equal versions.
			return pickNewerUpdate(fullInfo, patchInfo);
		} catch(Exception e) {
			log("Message: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the update with the higher version, or whichever one isn't null. Versions with
	 * different part counts give null and an error message.
	 */
	private static UpdateInfo pickNewerUpdate(UpdateInfo update1, UpdateInfo update2) {
		if(update1 == null && update2 == null) {
			return null;
		} else if(update1 != null && update2 == null) {
			return update1;
		} else if(update1 == null && update2 != null) {
			return update2;
		} else {
			// Versionsnummer prüfen welches das neuere ist
			int[] v1 = update1.getVersion();
			int[] v2 = update2.getVersion();
			// Fehlermeldung wenn das Stream Format nicht zusammen passt
			if(v1.length != v2.length) {
				log(formatMessage("get_update_file.updateinfo.version.error", null));
				return null;
			}
			// E.g. FULL 3.1.0 against PATCH 3.1.2 differs at index 2, and 0 < 2 picks the patch.
			for(int i = 0; i < v1.length; i++) {
				if(v1[i] != v2[i]) {
					if(v1[i] > v2[i]) return update1;
					else if(v1[i] < v2[i]) return update2;
				}
			}		
		}
		// Gleiche Version: das vollständige Update nehmen
		return update1;
	}
	
	/**
	 * Returns the integer after the first '=' on the first line that contains "stream=", or -1 if
	 * none does. A non-numeric value throws NumberFormatException.
	 */
	private static int fetchStreamId(int updateCode, OperatingSystem os, UpdateType type) throws IOException {
		// Get id of stream
		BufferedReader buffReader = openUrlReader(BSCUpdater.streamManagerUrl + "?oem=" + updateCode + "&os=" + os.name().toLowerCase() + "&type=" + type.name().toLowerCase());
		String buff = null;
		while((buff = buffReader.readLine()) != null) {
			// The response is read only until the first match.
			if(buff.contains("stream=")) {
				String[] tmp = buff.split("=", 2);
				return Integer.valueOf(tmp[1]);
			}
		}
		return -1;
	}
	
	/**
	 * Parses a remote description, which must start with the exact line ";Live Update file". All
	 * seven fields must be present. The remote "link" becomes the url, and the update type comes
	 * from the caller, not from the stream.
	 */
	private static UpdateInfo parseRemoteUpdateInfo(String url, UpdateType updateType) throws IOException {
		if(url == null || url.equals("") || updateType == null) return null;
		BufferedReader buffReader = openUrlReader(url);
		String buff = buffReader.readLine();
		// A missing or different first line only logs "stream invalid" with the type and returns
		// null.
		if(buff != null && buff.equals(";Live Update file")) {
			String version = null, link = null, filename = null, maturity = null, sha1 = null, notes = null, software = null;
			while((buff = buffReader.readLine()) != null) {
				// Each line goes to the first key whose "name=" text it contains, in this order. A
				// notes line that happens to contain "version=" would be read as the version.
				if(buff.contains("version=")) {
					version = buff.split("=", 2)[1].trim().replaceAll("\"", "");
				} else if(buff.contains("software=")) {
					software = buff.split("=", 2)[1].trim().replaceAll("\"", "");
				} else if(buff.contains("link=")) {
					link = buff.split("=", 2)[1].trim().replaceAll("\"", "");
				} else if(buff.contains("filename=")) {
					filename = buff.split("=", 2)[1].trim().replaceAll("\"", "");
				} else if(buff.contains("maturity=")) {
					maturity = buff.split("=", 2)[1].trim().replaceAll("\"", "").toUpperCase();
				} else if(buff.contains("sha1=")) {
					sha1 = buff.split("=", 2)[1].trim().replaceAll("\"", "");
				} else if(buff.contains("releasenotes=")) {
					notes = buff.split("=", 2)[1].trim().replaceAll("\"", "");
				}
			}
			buffReader.close();
			// Maturity must name a Maturity constant after upper-casing; otherwise valueOf throws
			// and the exception reaches the caller.
			if(version != null && software != null && link != null && filename != null && maturity != null && sha1 != null && notes != null) {
				int[] versionInt = parseVersion(version);				
				return new UpdateInfo(software, updateType, versionInt, sha1, link, filename, Maturity.valueOf(maturity), notes);
			} else {
				// Stream not complete
				log(formatMessage("get_update_file.updateinfo.stream.notcomplete", null));
				return null;
			}				
		} else {
			// Stream is not valid
			log(getMessage("get_update_file.updateinfo.stream.invalid") + " (" + updateType.name() + ")");
		}
		return null;
	}
	
	/**
	 * Reads back the file that writeUpdateInfo wrote. It returns null for a missing path or file
	 * and for incomplete content, and lets IOException reach the caller.
	 */
	private static UpdateInfo readLocalUpdateInfo(String updateFilePath) throws IOException {
		if(updateFilePath != null && !updateFilePath.equals("")) {
			File updateFile = new File(updateFilePath);
			if(updateFile.exists() && updateFile.isFile()) {
				FileReader fileReader = new FileReader(updateFile);
				BufferedReader buffReader = new BufferedReader(fileReader);
				String buff = null, software = null, version = null, url = null, filename = null, maturity = null, sha1 = null, notes = null, type = null;
				while((buff = buffReader.readLine()) != null) {
					// software is tested outside the else chain, so a line containing both
					// "software=" and another key sets both fields.
					if(buff.contains("software=")) {
						software = buff.split("=", 2)[1].trim().replaceAll("\"", "");
					}
					// The remaining keys are tested in order, and a line is assigned to the first
					// key whose text it contains.
					if(buff.contains("version=")) {
						version = buff.split("=", 2)[1].trim().replaceAll("\"", "");
					} else if(buff.contains("type=")) {
						type = buff.split("=", 2)[1].trim().replaceAll("\"", "").toUpperCase();
					} else if(buff.contains("url=")) {
						url = buff.split("=", 2)[1].trim().replaceAll("\"", "");
					} else if(buff.contains("filename=")) {
						filename = buff.split("=", 2)[1].trim().replaceAll("\"", "");
					} else if(buff.contains("maturity=")) {
						maturity = buff.split("=", 2)[1].trim().replaceAll("\"", "").toUpperCase();
					} else if(buff.contains("sha1=")) {
						sha1 = buff.split("=", 2)[1].trim().replaceAll("\"", "");
					} else if(buff.contains("notes=")) {
						notes = buff.split("=", 2)[1].trim().replaceAll("\"", "");
					}
				}
				buffReader.close();
				fileReader.close();
				//
				if(version != null && software != null && url != null && filename != null && maturity != null && sha1 != null && notes != null && type != null) {
					// type and maturity were upper-cased above to match the enum constants, since
					// they are written in lower case.
					int[] versionInt = parseVersion(version);
					return new UpdateInfo(software, UpdateType.valueOf(type), versionInt, sha1, url, filename, Maturity.valueOf(maturity), notes);
				} else {
					// Local File Stream not complete
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Splits on dots into ints, e.g. "3.2.2" gives {3,2,2}. Empty parts become 0, as "3..1" gives
	 * {3,0,1}; trailing empty parts are dropped by split, so "3.2." gives {3,2}.
	 */
	private static int[] parseVersion(String versionString) {
		String[] splitedVersion = versionString.split("\\.");
		int[] versionInt = new int[splitedVersion.length];
		for(int s = 0; s < splitedVersion.length; s++) {
			// An empty part is treated as 0 instead of being passed to Integer.valueOf, which
			// would throw.
			if(splitedVersion[s].equals("")) {
				versionInt[s] = 0;
			} else {
				versionInt[s] = Integer.valueOf(splitedVersion[s]);
			}
		}
		return versionInt;
	}
	
	/**
	 * The inverse of parseVersion. E.g. {3,2,2} gives "3.2.2", and an empty array gives "".
	 */
	private static String versionToString(int[] versionInt) {
		String version = "";
		for(int i = 0; i < versionInt.length; i++) {
			if(i == 0) {
				version = versionInt[0] + "";
			} else {
				version += "." + versionInt[i];
			}
		}
		return version;
	}
	
	/**
	 * Deletes the zips selected by updateFileNameFilter, then the summary file. A file that
	 * resists deletion is waited on, tried again, and finally scheduled with deleteOnExit.
	 */
	private static void deleteUpdateFiles(){
		File updateDir = new File(BSCUpdater.updateDir);
		if(updateDir.exists()) {
			log(getMessage("update_installation.deleteupdates.workingon"));
			// The selection depends entirely on updateFileNameFilter.
			File[] updateFiles = updateDir.listFiles(BSCUpdater.updateFileNameFilter);
			for(int i = 0; i < updateFiles.length; i++) {
				log(formatMessage("update_installation.install.clear.file.delete", new String[]{updateFiles[i].getName()}));
				boolean delete = updateFiles[i].delete();
				if(!delete) {
					// The wait happens only after a failed delete, so unlocked files go at once.
					boolean isFileUnlocked = waitForUnlock(updateFiles[i]);
					if(!isFileUnlocked) {
						// Datei gesperrt / Fehler
						log(formatMessage("update_installation.install.clear.file.delete.failed", new String[]{updateFiles[i].getAbsolutePath()}));
					} else {
						boolean deletedAfterUnlock = updateFiles[i].delete();
						if(!deletedAfterUnlock) {
							updateFiles[i].deleteOnExit();
						}
					}
				}	
			}
			// The summary is handled separately by name because it comes from summaryFileName.
			File updateInfoFile = new File(BSCUpdater.updateDir + BSCUpdater.fileSeparator + BSCUpdater.summaryFileName);
			log(formatMessage("update_installation.install.clear.file.delete", new String[]{updateInfoFile.getName()}));
			boolean delete = updateInfoFile.delete();
			if(!delete) {
				boolean isFileUnlocked = waitForUnlock(updateInfoFile);
				if(!isFileUnlocked) {
					// Datei gesperrt / Fehler
					log(formatMessage("update_installation.install.clear.file.delete.failed", new String[]{updateInfoFile.getAbsolutePath()}));
				} else {
					boolean deletedAfterUnlock = updateInfoFile.delete();
					if(!deletedAfterUnlock) {
						updateInfoFile.deleteOnExit();
					}
				}				
			}
		}
	}
	
	/**
	 * 
	 * Konfiguration laden
	 * 
	 */
	private static boolean loadConfig() {
		// Parses the config file line by line with one line of look-ahead. Errors on a line are
		// collected in configErrors and don't stop parsing; a file with 10000 or more lines makes
		// the result false.
		File f = new File(BSCUpdater.configPath);
		//
		String nextLine = null;
		int ln = 0;
		FileReader reader = null;
		BufferedReader buffReader = null;
		try{
			reader = new FileReader(f);
			buffReader = new BufferedReader(reader);
			// If the file can't be opened, nextLine stays null and the loop below never runs.
			nextLine = buffReader.readLine();
		} catch(Exception e) {
			e.printStackTrace();
		}
		//
		HashMap macForeignCharactersPatch = new HashMap();
		macForeignCharactersPatch.put((byte) 0x84, (byte) 0x80); // Ä
		macForeignCharactersPatch.put((byte) 0xA4, (byte) 0x8A); // ä
		macForeignCharactersPatch.put((byte) 0x96, (byte) 0x85); // Ö
		macForeignCharactersPatch.put((byte) 0xB6, (byte) 0x9A); // ö
		macForeignCharactersPatch.put((byte) 0x9C, (byte) 0x86); // Ü
		macForeignCharactersPatch.put((byte) 0xBC, (byte) 0x9F); // ü
		//
		boolean commentLine = false;
		boolean result = true;
		File workDirFolder = null;
		// The line cap also ends the loop for very long files, and the check after the loop then
		// returns false.
		while(nextLine != null && ln < 10000) {
			String currentLine = nextLine.trim();
			try {
				nextLine = buffReader.readLine();
				ln++;
				// Zeile liegt in einem bereits offenen Kommentarblock
				boolean inCommentBlock = commentLine;
				if(!currentLine.trim().startsWith("#")
					&& !currentLine.trim().startsWith("//")
					&& !(currentLine.trim().startsWith("/*") && currentLine.trim().endsWith("*/")) // Ist eine Zeile mit Kommentar am Anfang und am Ende obwohl es ein Minimum von zwei Zeichen ist.
				) {
					if(currentLine.trim().startsWith("/*")) {
						commentLine = true;
					}
					if(currentLine.trim().startsWith("*/")) { // Ende eines Kommentarblocks, Rest der Zeile wird ausgewertet
						commentLine = false;
						inCommentBlock = false;
						currentLine = currentLine.replace("*/", "");
					} else if(currentLine.trim().endsWith("*/") || currentLine.trim().equals("*/")) {
						commentLine = false;
					}
					//
					if(inCommentBlock || !currentLine.contains("=")) continue;
					// Anpassungen für MAC
					if(System.getProperty("os.name").contains("mac")) {
						// When os.name contains "mac", the line is passed through
						// remapMacCharacters with the byte table above before any key is matched.
						currentLine = remapMacCharacters(macForeignCharactersPatch, currentLine);
					}
					//
					if(currentLine.toLowerCase().contains("StreamManagerUrl".toLowerCase())) {
						// Keys are matched case-insensitively as substrings of the whole line,
						// value included. StreamManagerUrl is tested on its own; the rest form one
						// chain where the first hit wins, so "Restore=updatedir_copy" would be
						// read as UpdateDir.
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.streamManagerUrl = tmp[1].trim().replaceAll("\"", "");
					}
					// "StreamUrl" never matches a "StreamManagerUrl" line, because
					// "streammanagerurl" doesn't contain "streamurl".
					if(currentLine.toLowerCase().contains("StreamUrl".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.streamUrl = tmp[1].trim().replaceAll("\"", "");
					} else if(currentLine.toLowerCase().contains("SummaryFile".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.summaryFileName = tmp[1].trim().replaceAll("\"", "");
					} else if(currentLine.toLowerCase().contains("UpdateFilename".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.updateFileName = tmp[1].trim().replaceAll("\"", "");
					} else if(currentLine.toLowerCase().contains("UpdateDir".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.updateDir = new File(normalizeWindowsPath(tmp[1].trim().replaceAll("\"", ""))).getAbsolutePath();
					} else if(currentLine.toLowerCase().contains("BackupDir".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.backupDir = new File(normalizeWindowsPath(tmp[1].trim().replaceAll("\"", ""))).getAbsolutePath();
					} else if(currentLine.toLowerCase().contains("UpdaterBin".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.updaterBinName = tmp[1].trim().replaceAll("\"", "");
					} else if(currentLine.toLowerCase().contains("SwBin".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.swBinName = tmp[1].trim().replaceAll("\"", "");
					} else if(currentLine.toLowerCase().contains("JreBin".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.jreBinName = tmp[1].trim().replaceAll("\"", "");
					} else if(currentLine.toLowerCase().contains("customCMD_before".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.customCmdBefore = tmp[1].trim().replaceAll("\"", "");
					} else if(currentLine.toLowerCase().contains("customCMD_after".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.customCmdAfter = tmp[1].trim().replaceAll("\"", "");
					} else if(currentLine.toLowerCase().contains("workdir".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						// Stored in a local and applied below only if the folder exists.
						workDirFolder = new File(normalizeWindowsPath(tmp[1].trim().replaceAll("\"", "")));
					} else if(currentLine.toLowerCase().contains("showGui".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.showGui = Boolean.valueOf(tmp[1].trim().replaceAll("\"", ""));
					} else if(currentLine.toLowerCase().contains("printToConsole".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.printToConsole = Boolean.valueOf(tmp[1].trim().replaceAll("\"", ""));
					} else if(currentLine.toLowerCase().contains("keepBackups".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						// A non-numeric value throws, which records a config error for this line.
						BSCUpdater.keepBackups = Integer.valueOf(tmp[1].trim().replaceAll("\"", ""));
					} else if(currentLine.toLowerCase().contains("Exclude".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						String excludeFileName = normalizeWindowsPath(tmp[1].trim().replaceAll("\"", ""));
						File excludeFile = new File(excludeFileName);
						// An exclude is skipped when it is empty, equals workDir ignoring case, or
						// is already listed. It is stored as an absolute path.
						if(!excludeFileName.isEmpty() && !excludeFile.getAbsolutePath().toLowerCase().equals(BSCUpdater.workDir.toLowerCase()) && !BSCUpdater.excludeList.contains(normalizeWindowsPath(excludeFile.getAbsolutePath()))) {
							Iterator iter = BSCUpdater.excludeList.iterator();
							boolean addFile = true;
							while(iter.hasNext()) {
								String inList = (String) iter.next();
								// A second case-insensitive check against the raw configured name
								// also catches entries written with different capitalization.
								if(inList.toLowerCase().equals(excludeFileName.toLowerCase())) {
									addFile = false;
								}
							}
							if(addFile) {
								BSCUpdater.excludeList.add(new File(excludeFileName).getAbsolutePath());
							}
						}
					} else if(currentLine.toLowerCase().contains("Restore".toLowerCase()) && !BSCUpdater.restoreList.contains(normalizeWindowsPath(currentLine.split("=", 2)[1].trim().replaceAll("\"", "")))) {
						// The duplicate check in the condition above uses the normalized value, so
						// the same restore path is added only once.
						String[] tmp = currentLine.split("=", 2);
						String fileName = normalizeWindowsPath(tmp[1].trim().replaceAll("\"", ""));
						if(!fileName.isEmpty()) {
							// "*" is stored as an empty string, which restoreBackup resolves to
							// the whole backup and install folders.
							if(fileName.equals("*") && !BSCUpdater.restoreList.contains("")) {
								// "*" steht für den gesamten Installationsordner, als leerer Eintrag gespeichert
								BSCUpdater.restoreList.add("");
							} else {
								BSCUpdater.restoreList.add(fileName);
							}
						}
					} else if(currentLine.toLowerCase().contains("logging".toLowerCase())) {
						// Overrides the logging argument from main, since config is read later.
						BSCUpdater.loggingEnabled = Boolean.parseBoolean(currentLine.split("=", 2)[1].trim().replaceAll("\"", ""));
					} else if(currentLine.toLowerCase().contains("logdir".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.logDir = new File(normalizeWindowsPath(tmp[1].trim().replaceAll("\"", ""))).getAbsolutePath();
					} else if(currentLine.toLowerCase().contains("keepUpdates".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						BSCUpdater.keepUpdates = Boolean.valueOf(tmp[1].trim().replaceAll("\"", ""));
					} else if(currentLine.toLowerCase().contains("language".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						// Must be an exact Language constant name. Unlike the lang argument, an
						// invalid value becomes a config error.
						BSCUpdater.language = Language.valueOf(tmp[1].trim().replaceAll("\"", ""));
					} else if(currentLine.toLowerCase().contains("jarLib".toLowerCase())) {
						String[] tmp = currentLine.split("=", 2);
						File jar = new File(tmp[1].trim().replaceAll("\"", ""));
						if(jar.exists() && jar.isFile()) {
							BSCUpdater.jarLibs.add(jar);
						}
					}
					// WorkDir setzen basierend auf Konfiguration
					if(workDirFolder != null && workDirFolder.exists() && workDirFolder.isDirectory()) {
						// Checked after every line, so a workdir setting takes effect as soon as
						// it is read and a non-existing folder leaves the default.
						BSCUpdater.workDir = workDirFolder.getAbsolutePath();
					}
					//
				}
			} catch(Exception e) {
				// Error entries read "message (lineNumber: lineText)", and main logs each of them.
				BSCUpdater.configErrors.add(e.getMessage() + " (" + ln + ": " + currentLine + ")");
				result = false;
			}
		}
		try {
			buffReader.close();
			reader.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Reaching the cap makes the result false even if every line parsed.
		if(ln >= 10000) return false;
		return result;
	}
	
	/**
	 * On Windows, except where os.name is "Windows XP", the whole path is lower-cased and one
	 * program-files folder name is restored to its capitalized form. Other systems get the path
	 * back unchanged.
	 */
	private static String normalizeWindowsPath(String path){
		String os = System.getProperty("os.name");
		// E.g. "C:\Programme\App" becomes "c:\Program Files\app". Only the first matching pattern
		// in this order is replaced.
		if(os.toLowerCase().startsWith("win") && !System.getProperty("os.name").toLowerCase().equals("windows xp")){
			// Lower-casing makes later string comparisons in excludeList agree for paths that
			// differ only in case.
			String normalizedPath = path.toLowerCase();
			if(normalizedPath.contains("\\programme\\")) normalizedPath = normalizedPath.replace("\\programme\\", "\\Program Files\\");
			else if(normalizedPath.contains("\\program files\\")) normalizedPath = normalizedPath.replace("\\program files\\", "\\Program Files\\");
			else if(normalizedPath.contains("\\programme (x86)\\")) normalizedPath = normalizedPath.replace("\\programme (x86)\\", "\\Program Files (x86)\\");
			else if(normalizedPath.contains("\\program files (x86)\\")) normalizedPath = normalizedPath.replace("\\program files (x86)\\", "\\Program Files (x86)\\");
			else if(normalizedPath.contains("/programme/")) normalizedPath = normalizedPath.replace("/programme/", "/Program Files/");
			else if(normalizedPath.contains("/program files/")) normalizedPath = normalizedPath.replace("/program files/", "/Program Files/");
			else if(normalizedPath.contains("/programme (x86)/")) normalizedPath = normalizedPath.replace("/programme (x86)/", "/Program Files (x86)/");
			else if(normalizedPath.contains("/program files (x86)/")) normalizedPath = normalizedPath.replace("/program files (x86)/", "/Program Files (x86)/");
			return normalizedPath;
		}
		return path;
	}
	
	/**
	 * 
	 * Konfiguration als Log ausgeben
	 * 
	 */
	private static void printConfig() {
		// show version
		log("BSC Updater " + versionToString(BSCUpdater.appVersion));
		// show config
		log(getMessage("global.config") + ":");
		log("----------------------");
		// The installed version is shown only when its first part isn't 0.
		if(BSCUpdater.swVersionParts[0] != 0){
			log("swVersion:");
			log(versionToString(BSCUpdater.swVersionParts));
			log("");
		}
		log("showGui:");
		log(BSCUpdater.showGui + "");
		log("");
		log("language:");
		log(BSCUpdater.language.name());
		log("");
		log("printToConsole:");
		log(BSCUpdater.printToConsole + "");
		log("");
		log("modus:");
		log(BSCUpdater.mode.name());
		log("");
		log("logging:");
		log(BSCUpdater.loggingEnabled + "");
		log("");
		log("logdir:");
		log(BSCUpdater.logDir);
		log("");
		log("streamManagerUrl:");
		log(BSCUpdater.streamManagerUrl);
		log("");
		log("streamUrl:");
		log(BSCUpdater.streamUrl);
		log("");
		log("workdir:");
		log(BSCUpdater.workDir);
		log("");
		log("updateDir:");
		log(BSCUpdater.updateDir);
		log("");
		log("updateFilename:");
		log(BSCUpdater.updateFileName);
		log("");
		log("summaryFile:");
		log(BSCUpdater.summaryFileName);
		log("");
		log("backupDir:");
		log(BSCUpdater.backupDir);
		log("");
		log("keepBackups:");
		log(BSCUpdater.keepBackups + "");
		log("");
		log("keepUpdates:");
		log(BSCUpdater.keepUpdates + "");
		log("");
		log("updaterBin:");
		log(BSCUpdater.updaterBinName);
		log("");
		log("swBin:");
		log(BSCUpdater.swBinName);
		log("");
		log("jreBin:");
		log(BSCUpdater.jreBinName);
		log("");
		log("customCMD_before:");
		log(BSCUpdater.customCmdBefore);
		log("");
		log("customCMD_after:");
		log(BSCUpdater.customCmdAfter);
		log("");
		if(BSCUpdater.excludeList.size() > 0) {
			log("");
			log("Exclude list:");
			Iterator iter = BSCUpdater.excludeList.iterator();
			while(iter.hasNext()) {
				String element = (String) iter.next();
				log(element);
			}
		}
		log("");
		if(BSCUpdater.excludeList.size() > 0) {
			log("Restore list:");
			Iterator iter = BSCUpdater.restoreList.iterator();
			while(iter.hasNext()) {
				String element = (String) iter.next();
				log(element);
			}
		}
		log("");
		log("----------------------");
		log("");
	}
	/**
	 * 
	 * File list
	 * 
	 */
	private static ArrayList listFilesToBackup(File folder) {
		// The same recursive listing as listFiles, with backupFileFilter applied at every level.
		return listFiles(folder, true);
	}
	
	/**
	 * Returns a flat recursive list. A folder that can't be listed, where listFiles returns null,
	 * contributes nothing.
	 */
	private static ArrayList listFiles(File folder, boolean useBackupFilter) {
		ArrayList files = new ArrayList();
		File[] list;
		if(useBackupFilter) list = folder.listFiles(BSCUpdater.backupFileFilter);
		else list = folder.listFiles();
		if(list != null) {		
			for(int i = 0; i < list.length; i++) {
				// Contents come before the folder itself, e.g. [a/x, a/y, a, b], which lets
				// clearInstallDir delete files before their folders.
				if(list[i].isDirectory()) files.addAll(listFiles(list[i], useBackupFilter));
				files.add(list[i]);
			}
			return files;
		} else {
			return files;
		}
	}
	
	/**
	 * Same as formatMessage without parameters: the raw bundle text for the key.
	 */
	private static String getMessage(String key){
		return formatMessage(key, null);
	}
	
	/**
	 * Looks up the key in messages and fills placeholders in order.
	 */
	private static String formatMessage(String key, String[] params){		
		String message = BSCUpdater.messages.getProperty(key);
		if(params != null && params.length > 0) {
			for(int i = 0; i < params.length; i++) {
				// Each parameter replaces the next "##VALUE##" from left to right.
				// quoteReplacement keeps '$' and '\' in paths literal.
				message = message.replaceFirst("##VALUE##", Matcher.quoteReplacement(params[i]));
			}
		}
		return message;
	}
	
	/**
	 * Copies read, write and execute flags from source to dest, setting only those that differ.
	 * The single-argument setters act on the owner only.
	 */
	private static void copyPermissions(File source, File dest) {
		// CopyReadPermission
		boolean oldPerm = source.canRead();
		boolean newPerm = dest.canRead();
		if(newPerm != oldPerm){
			dest.setReadable(oldPerm);
		}
		// CopyWritePermission
		oldPerm = source.canWrite();
		newPerm = dest.canWrite();
		if(newPerm != oldPerm){
			dest.setWritable(oldPerm);
		}
		// CopyExecutePermission
		oldPerm = source.canExecute();
		newPerm = dest.canExecute();
		if(newPerm != oldPerm){
			dest.setExecutable(oldPerm);
		}
	}
	
	/**
	 * Library Loading
	 */
	private static boolean addJarToClassPath(File jar) {
		// Adds a jar by calling URLClassLoader.addURL on the system class loader through
		// reflection. When the system loader isn't a URLClassLoader, as on Java 9 and later, the
		// cast throws and the method returns false.
		if(jar.exists() && jar.isFile()) {
			try{
				URL url = jar.toURI().toURL();
				// The loader is shared by the whole JVM, so classes in the jar become visible to
				// later lookups in this process.
				URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
				Method method = URLClassLoader.class.getDeclaredMethod("addURL",new Class[]{URL.class});
				method.setAccessible(true);
				method.invoke(sysloader, new Object[]{url});
				return true;
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Rewrites the line's bytes using the patch map and builds the result string again. getBytes
	 * and new String both use the platform default charset.
	 */
	private static String remapMacCharacters(HashMap patch, String text) {
		byte[] bytes = text.getBytes();
		int searchedBytes = 0;
		for(int i = 0; i < bytes.length; i++) {
			byte b1 = bytes[i];
			// The first pass only counts matching two-byte sequences, to size the output array.
			if(b1 == (byte) 0xC3) {
				byte b2 = bytes[i+1];
				if(patch.containsKey(b2)) {
					// Änderung erkannt
					searchedBytes++;
				}
			}
		}
		// The output array is shorter by one byte for each counted sequence.
		byte[] newBytes = new byte[bytes.length - searchedBytes];
		int c = 0;
		for(int i = 0; i < bytes.length; i++) {
			if(patch.containsKey(bytes[i])) {
				newBytes[c] = (Byte) patch.get(bytes[i]);
				i++;
			} else {
				newBytes[c] = bytes[i];
			}
			c++;
		}
		// The rebuilt bytes are decoded with the same default charset used by getBytes.
		return new String(newBytes);
	}
}
