/*
 * Stand-in for the update server that BSCUpdater talks to (the real one cannot be had here).
 * It serves the stream manager (/stream.php), the release-stream index (/index.php) and the
 * archives (/files/<name>) from a releases folder, on 127.0.0.1 only.
 *
 *   java stubs/UpdateServer.java <releases-folder> <port>
 *
 * The releases folder holds the archives and streams.txt, one stream a line (# starts a comment):
 *   id;oem code;os;full|patch;software;version;maturity;archive file name;release notes
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
	private static File releases;

	public static void main(String[] args) throws Exception {
		releases = new File(args[0]).getAbsoluteFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/stream.php", exchange -> answer(exchange, streamId(query(exchange))));
		server.createContext("/index.php", exchange -> answer(exchange, streamInfo(exchange, query(exchange).get("id"))));
		server.createContext("/files/", UpdateServer::sendArchive);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Update server stand-in on http://127.0.0.1:" + args[1] + "/ serving " + releases);
	}

	/** The streams, each split into its nine fields. */
	private static String[][] streams() throws IOException {
		return Files.readAllLines(new File(releases, "streams.txt").toPath()).stream()
			.filter(line -> !line.trim().isEmpty() && !line.startsWith("#"))
			.map(line -> line.split(";", 9))
			.toArray(String[][]::new);
	}

	private static String streamId(Map<String, String> query) throws IOException {
		for(String[] stream : streams()) {
			if(stream[1].equals(query.get("oem")) && stream[2].equalsIgnoreCase(query.get("os")) && stream[3].equalsIgnoreCase(query.get("type"))) {
				return "stream=" + stream[0] + "\n";
			}
		}
		return "";
	}

	private static String streamInfo(HttpExchange exchange, String id) throws IOException {
		for(String[] stream : streams()) {
			if(stream[0].equals(id)) {
				File archive = new File(releases, stream[7]);
				return ";Live Update file\n"
					+ "version=" + stream[5] + "\n"
					+ "software=" + stream[4] + "\n"
					+ "link=http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + stream[7] + "\n"
					+ "filename=" + stream[7] + "\n"
					+ "maturity=" + stream[6] + "\n"
					+ "sha1=" + (archive.isFile() ? sha1(archive) : "") + "\n"
					+ "releasenotes=" + stream[8] + "\n";
			}
		}
		return "";
	}

	private static void sendArchive(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File archive = new File(releases, name);
		if(name.contains("/") || name.contains("\\") || !archive.isFile()) {
			answer(exchange, 404, "");
			return;
		}
		long length = archive.length(), start = 0, end = length - 1;
		int status = 200;
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
		if(range.matches()) {
			start = Long.parseLong(range.group(1));
			if(!range.group(2).isEmpty()) end = Math.min(end, Long.parseLong(range.group(2)));
			if(start >= length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				answer(exchange, 416, "");
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		try(RandomAccessFile in = new RandomAccessFile(archive, "r"); OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(status, end - start + 1);
			in.seek(start);
			byte[] buffer = new byte[8192];
			for(long left = end - start + 1; left > 0; ) {
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				out.write(buffer, 0, read);
				left -= read;
			}
		} catch(IOException e) {
			// the updater closes the connection after reading the size
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if(raw != null) {
			for(String pair : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		return query;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		answer(exchange, 200, body);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String sha1(File file) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for(byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch(java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
