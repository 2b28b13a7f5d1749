/*
 * Serves one HTTP request on its own thread: it reads request lines up to the first blank one and
 * takes the requested path from the GET line. The path then leads to one of three things: a JPEG
 * file read as requested, a file under imgwebserver on external storage, or, when a '?' follows, a
 * generated photo page. Files are buffered whole so the Content-Length can be filled into a header
 * template before anything is sent. After answering, the socket is passed to Server.remove and
 * closed, matching the Connection: close header. Photo pages read StartActivity.imgList, so that
 * list must be filled before requests arrive.
 */
package com.landanix.webserver;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * One instance per accepted socket; all work happens in run().
 */
class ServerHandler extends Thread {

	private Socket toClient;

	private BufferedReader in;

	private PrintWriter out;

	ServerHandler(Socket s) {
		this.toClient = s;
	}

	public void run() {
		// Variable zum Speichern der abgefragten Datei
		String dokument = "";
		try {
			// Readerobjekt initialisieren
			this.in = new BufferedReader(new InputStreamReader(this.toClient
					.getInputStream()));
			// A null from readLine at end of stream, or a line shorter than three characters,
			// throws here and lands in the catch below, dropping the connection.
			while (true) {
				// Aktuelle Zeile einlesen
				String s = this.in.readLine().trim();
				if (s.equals(""))
					break; // Ende der Anfrage
				// GET-Zeile auswerten
				if (s.substring(0, 3).equals("GET")) {
					// Ende des eigentlichen Dateinamens anhand der Position
					// von " HTTP/" feststellen
					int leerstelle = s.indexOf(" HTTP/");
					// Dateinamen extrahieren
					dokument = s.substring(5, leerstelle);
					// The substring skips the five characters of "GET /", so "GET /img.html?3
					// HTTP/1.1" yields "img.html?3"; a GET line without " HTTP/" makes indexOf
					// return -1 and throws.
					dokument = dokument.replaceAll("[/]+", "/");
				}
			}
		} catch (Exception e) {
			// Bei Fehler Verbindung aufräumen
			Server.remove(this.toClient);

			try {
				this.toClient.close();
			} catch (Exception x) {
			}
			return;
		}

		// Ist ein leerer String angegeben worden ?
		if (dokument.equals(""))
			dokument = "index.html";
		// IMPORTANT: Alle Angriffe mit ../ unterbinden
		if (dokument.indexOf("..") != -1)
			dokument = "403.html";

		Log.i("document req", dokument);

		// Vorlage für die 404-Antwort, nur bei HTML-Dokumenten gesetzt
		String header404 = "";
		// Template whose %code% and %length% placeholders are filled later with String.replace.
		String basic = "HTTP/1.1 %code%\n"
				+ "Server: ImgWebServer/1\n"
				+ "Content-Length: %length%\n"
				+ "Connection: close\n"
				+ "Content-Type: text/html; charset=iso-8859-1\n\n";

		// JPEG paths are not prefixed with the imgwebserver root, and %20 is decoded so file names
		// with spaces resolve.
		if (dokument.endsWith(".jpg") || dokument.endsWith(".JPG")
				|| dokument.endsWith(".jpeg")) {

			dokument = correctUrlWithBlank(dokument);

			basic = "HTTP/1.1 %code%\n" + "Server: ImgWebServer/1\n"
					+ "Content-Length: %length%\n" + "Connection: close\n"
					+ "Content-Type: image/jpeg; \n\n";
		} else {
			// Den Dokument Root an Dokumentname heften
			dokument = Environment.getExternalStorageDirectory() + "/imgwebserver/" + dokument;
			// The 404 template is set only for non-JPEG requests; for JPEGs it stays empty.
			header404 = basic;
		}

		// Mehrfache Schrägstriche zusammenfassen
		dokument = dokument.replaceAll("[/]+", "/");
		// Verzeichnisanfragen werden mit der 404-Seite beantwortet
		if (dokument.charAt(dokument.length() - 1) == '/')
			dokument = Environment.getExternalStorageDirectory() + "/imgwebserver/404.html";

		// Starts as 403; a request rewritten to 403.html matches the full path checked further
		// down and keeps this header.
		String header = basic.replace("%code%", "403 Forbidden");
		// Any '?' in the full path selects the photo page, whatever file name precedes it.
		int questionMark = dokument.indexOf('?', 0);

		if (questionMark != -1) {
			String param = dokument.substring(questionMark + 1);

			Log.i("Parameter url", param);

			int id = -1;
			try {
				// Non-numeric parameters leave id at -1, which getFotoUrlById turns into an empty
				// URL, so the page shows only a Next link to index 0.
				id = Integer.parseInt(param);
			} catch (NumberFormatException e) {
			}

			try {
				// showFotoById closes its PrintWriter, and closing a socket's output stream also
				// closes the socket.
				showFotoById(this.toClient.getOutputStream(), id);
				Server.remove(this.toClient);
				this.toClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			// Testen ob die angeforderte Datei existiert
			try {
				File f = new File(dokument);
				if (!f.exists()) {
					header = header404.replace("%code%", "404 File not found");
					// The replacement name is relative and has no imgwebserver prefix.
					dokument = "404.html";
				}
			} catch (Exception e) {
			}

			if (!dokument.equals(Environment.getExternalStorageDirectory() + "/imgwebserver/403.html"))
				header = basic.replace("%code%", "200 OK");

			try {
				File f = new File(dokument);
				if (f.exists()) {
					BufferedInputStream bis = new BufferedInputStream(
							new FileInputStream(dokument));

					BufferedOutputStream dos = new BufferedOutputStream(this.toClient
							.getOutputStream());

					int count;
					// Copy buffer; the whole file still ends up in memory in tempOut.
					byte read[] = new byte[4096];
					// Die Datei zwischenpuffern, um die Byteanzahl für den
					// Header zu erhalten
					ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
					while ((count = bis.read(read)) != -1)
						tempOut.write(read, 0, count);
					bis.close();
					tempOut.flush();
					// The body size goes into the header, e.g. a 1532-byte file gives
					// "Content-Length: 1532".
					String temp = header.replace("%length%", ""
							+ tempOut.size());
					dos.write(temp.getBytes());
					dos.write(tempOut.toByteArray());

					dos.flush();
				} else {
					// Used when even the replacement file is missing: a plain text body of 20
					// characters with a matching length.
					header = basic.replace("%code%", "404 File not found");
					header = header.replace("%length%", ""
							+ "404 - File not Found".length());
					this.out = new PrintWriter(this.toClient.getOutputStream(),
							true);
					// Serverheader ausgeben
					this.out.print(header);
					this.out.print("404 - File not Found");
					this.out.flush();
				}
				Server.remove(this.toClient);
				this.toClient.close();
			} catch (Exception x) {
				// Bei Fehler Verbindung aufräumen
				Server.remove(this.toClient);
				try {
					this.toClient.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same headers as the basic template with the code fixed to 200, leaving only %length% to
	 * fill.
	 */
	public String okHeader() {
		return "HTTP/1.1 200 OK\n" + "Server: ImgWebServer/1\n"
				+ "Content-Length: %length%\n"
				+ "Connection: close\n"
				+ "Content-Type: text/html; charset=iso-8859-1\n\n";
	}

	/**
	 * Returns an empty string for ids outside 0 to imgList.size()-1, including -1 from an
	 * unparsable parameter.
	 */
	private String getFotoUrlById(int id) {
		String fotoUrl = "";
		if (id >= 0 && id < StartActivity.imgList.size()) {
			fotoUrl = StartActivity.imgList.get(id);
			fotoUrl = correctUrlWithBlank(fotoUrl);

			Log.i("URLIMG", fotoUrl);

		}

		return fotoUrl;
	}

	/**
	 * Builds a photo page with Prev, INDEX and Next links around one img element that script.js
	 * resizes. With 5 images and id 4, Next points to img.html?5, which maps to the empty page
	 * whose Next link goes back to 0.
	 */
	public void showFotoById(OutputStream out, int id) {
		PrintWriter putOut = new PrintWriter(out, true);
		String fotoUrl = this.getFotoUrlById(id);
		String content = "<html><head><script type=\"text/javascript\" src=\"script.js\"></script></head><body text=\"#FFFFFF\" bgcolor=\"#000000\">";
		if (fotoUrl.equals("")) {
			// The expression evaluates to 0.
			content += "<div align=\"center\"><h2><a href=\"img.html?" + (-1+1)
					+ "\">Next</a></h2><br/>";
			content += "<img id=\"imgElem\" src=\"" + fotoUrl
			+ "\"><br/></div></body></html>";
		} else {
			content += "<div align=\"center\"><h2>";

			if (id - 1 >= 0) {
				content += "<a href=\"img.html?" + (id - 1) + "\">Prev</a>";
			}

			content += " <a href=\"img.html\">INDEX</a> ";

			if (id + 1 <= StartActivity.imgList.size())
				content += "<a href=\"img.html?" + (id + 1) + "\">Next</a>";

			content += "</h2><br/>";

			content += "<img id=\"imgElem\" src=\"" + TextUtils.htmlEncode(fotoUrl)
					+ "\"><br/></div></body></html>";
		}
		String header = okHeader();
		// getBytes and the PrintWriter both use the platform default charset, so the byte count
		// matches what is written.
		header = header.replace("%length%", "" + content.getBytes().length);
		putOut.print(header);
		putOut.print(content);

		// Flush output
		putOut.flush();
		// Close PrintWriter
		putOut.close();

	}
	
	/**
	 * Only "%20" is decoded; other percent escapes stay as they are.
	 */
	public String correctUrlWithBlank(String dokument) {
		dokument = dokument.replaceAll("%20", " ");
		return dokument;
	}
}
