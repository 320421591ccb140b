/*
 * Runs on its own thread to upload each entry of a log directory over HTTP. It sends the handler
 * one empty message per file, whose what is the uploader's result code, or -1 if that upload
 * throws. A missing or unlistable directory is only logged and sends no message.
 */
package com.baidu.push.detecttoolsfordeveloper;

import android.os.Handler;
import android.util.Log;

import java.io.File;

class LogUploadThread extends Thread {

	private final String filePath;
	private final Handler handler;

	LogUploadThread(String filePath, Handler handler) {
		this.filePath = filePath;
		this.handler = handler;
	}

	@Override
	public void run() {
		File logDir = new File(filePath);
		if (!logDir.exists()) {
			Log.d(PushAppScanner.TAG, "LOG FILE NOT EXISTS");
			return;
		}

		File[] files = logDir.listFiles();
		// not a readable directory
		if (files == null) {
			Log.d(PushAppScanner.TAG, "LOG FILE NOT EXISTS");
			return;
		}

		for (File file : files) {
			try {
				// An exception on one file is caught here, so the remaining files are still tried.
				int resultCode = HttpUploader.upload(
						"https://monitor.example/rest/2.0/channel/samonitor?method=upload&file_path=test/test",
						file.getAbsolutePath(),
						null);
				handler.sendEmptyMessage(resultCode);
			}
			catch (Exception e) {
				Log.d(PushAppScanner.TAG, "UPLOAD EXCEPTION NOT EXISTS " + e);
				handler.sendEmptyMessage(-1);
			}
		}
	}
}
