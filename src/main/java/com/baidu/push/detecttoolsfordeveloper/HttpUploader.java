/*
 * Sends one file, after optional text fields, as a single multipart/form-data POST and returns the
 * HTTP status. Connection and file errors surface as IOException.
 */
package com.baidu.push.detecttoolsfordeveloper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

final class HttpUploader {

	/** Posts the file as multipart/form-data after the fields (may be null). */
	static int upload(String url, String filePath, Map<String, String> fields) throws IOException {
		String boundary = "----" + System.currentTimeMillis();
		File file = new File(filePath);
		StringBuilder head = new StringBuilder();
		if (fields != null) {
			for (Map.Entry<String, String> field : fields.entrySet())
				head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
						+ "\"\r\n\r\n" + field.getValue() + "\r\n");
		}
		// The file part has no Content-Type header: a blank line ends its headers and the raw
		// bytes follow. For fields {a=1}, the head starts with the delimiter, a
		// Content-Disposition line naming a, a blank line, then 1.
		head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ file.getName() + "\"\r\n\r\n");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// With doOutput set, asking for the output stream makes the request a POST. Both streams
		// close before the status is read.
		try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
			out.write(head.toString().getBytes("UTF-8"));
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1;)
				out.write(buffer, 0, count);
			// The leading CRLF ends the file content, and the two trailing dashes mark the last
			// part.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		return connection.getResponseCode();
	}
}
