/*
 * Copies the device's logcat output on a background thread into one of two files under a fixed
 * directory on external storage, switching files when the current one passes about 800000 bytes.
 * start sets the shared volatile running flag and launches a new LogWriterThread. stop clears the
 * flag, which the thread checks in its file-creation retry loop and before each line read. If
 * external storage is not mounted, the thread returns without starting logcat.
 */
package com.alvanex;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

public final class LogcatRecorder {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static LogcatRecorder instance;

	private LogcatRecorder() {
	}

	final class LogWriterThread extends Thread {
		private File logFile;
		private File logFileBackup;
		private File file = null;

		private String getLocalPath(String fileName) {
			return Environment.getExternalStorageDirectory() + File.separator
					+ "Totalpay" + File.separator + fileName;
		}

		/**
		 * Reads the process id through reflection, first from a private "pid" field and then from
		 * "id". It returns -1 if neither field can be read, and the value is only printed.
		 */
		private int getPid(Process logcatProc) {
			int pId = -1;
			try {
				Field f = logcatProc.getClass().getDeclaredField("pid");
				f.setAccessible(true);
				pId = f.getInt(logcatProc);
			} catch (Exception e1) {
				e1.printStackTrace();
				try {
					// fall back to the "id" field used by other process implementations
					Field f = logcatProc.getClass().getDeclaredField("id");
					f.setAccessible(true);
					pId = f.getInt(logcatProc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return pId;
		}

		// alternates between the two log files
		private void switchFile() {
			// Trace: file starts null, so the first call picks logFile, the next picks
			// logFileBackup, and the one after that picks logFile again.
			if (file != null && file != logFileBackup)
				file = logFileBackup;
			else
				file = logFile;
		}

		@Override
		public final void run() {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				logFile = new File(getLocalPath("TPLogcat0.log"));
				logFileBackup = new File(getLocalPath("TPLogcat1.log"));
				System.out.println("log started");
				setName("TPLogcat-thread");
				switchFile();
				System.out.println("log started 2");
			} else
				return;
			/** make file if not exist. */
			file.getParentFile().mkdirs();
			System.out.println("log started 3");
			// If creation throws, it waits 500 ms and tries again until the file exists or stop()
			// clears running.
			while (running && !file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}

			BufferedReader reader = null;
			BufferedWriter writer = null;
			Process process = null;
			int pId;

			try {
				String command[] = new String[] { "logcat", "-v", "threadtime",
						"2>&1" };
				process = Runtime.getRuntime().exec(command);
				pId = getPid(process);
				System.out.println("log started 4 :" + pId);
				reader = new BufferedReader(new InputStreamReader(process
						.getInputStream()));
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file, true)));

				// running is checked before each readLine, so a stop takes effect only after the
				// next line arrives or the stream ends.
				for (String line = ""; running
						&& (line = reader.readLine()) != null;) {
					writer.write(line);
					writer.write("\r\n");

					// rotate to the other file once the current one grows too large
					if (file.length() > 800000L) {
						writer.close();
						switchFile();
						file.delete();
						reader = new BufferedReader(new InputStreamReader(
								process.getInputStream()));
						writer = new BufferedWriter(new OutputStreamWriter(
								new FileOutputStream(file, true)));
					}
				}

				System.out.println("log started END");

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The logcat process is destroyed before the streams are closed, ending its output
				// whether the loop stopped on running or on end of stream.
				if (process != null)
					process.destroy();
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (writer != null)
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * Written by start/stop on the caller's thread and read by the writer thread; volatile makes
	 * the cleared flag visible there.
	 */
	private volatile boolean running = false;

	public static LogcatRecorder getInstance() {
		if (instance == null)
			instance = new LogcatRecorder();
		return instance;
	}

	/**
	 * Each call starts another writer thread, all sharing this one flag.
	 */
	public final void start() {
		running = true;
		(new LogWriterThread()).start();
	}

	public final void stop() {
		running = false;
	}
}
