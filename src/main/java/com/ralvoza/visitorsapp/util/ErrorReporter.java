/*
 * Installs itself as the process-wide handler of uncaught exceptions and writes each crash, with
 * version and device data, to a .stacktrace file in the app's files folder. It then passes the
 * exception on to the handler it replaced. CheckErrorAndSendMail later gathers those files into
 * one e-mail chooser and deletes them. Init must run before a crash, since saving needs its
 * context.
 */
package com.ralvoza.visitorsapp.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves a report of every uncaught exception to the app's files folder, and offers the saved
 * reports by e-mail the next time CheckErrorAndSendMail is called.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static final String REPORT_SUFFIX = ".stacktrace";
	/**
	 * One shared reporter, created lazily under the class lock so concurrent first calls get the
	 * same object.
	 */
	private static ErrorReporter instance;

	private Thread.UncaughtExceptionHandler previousHandler;
	private Context context;
	private String address;
	private String subject;

	public static synchronized ErrorReporter getInstance() {
		if (instance == null)
			instance = new ErrorReporter();
		return instance;
	}

	/**
	 * Becomes the handler of uncaught exceptions. The handler that was there before still gets
	 * every exception after the report is saved.
	 */
	public void Init(Context context, String address, String subject) {
		this.context = context;
		this.address = address;
		this.subject = subject;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Not replaced when Init runs again with this reporter already installed, so the reporter
		// never chains to itself.
		if (current != this)
			previousHandler = current;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try {
			saveReport(e);
		} catch (Exception ex) {
			Util.log_e("ErrorReporter - could not save report: " + ex);
		}
		// With no previous handler the exception goes no further once the report is saved.
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, e);
	}

	/**
	 * Sends the saved reports, if any, in one e-mail and deletes them.
	 */
	public void CheckErrorAndSendMail(Context context) {
		// listFiles returns null when the folder cannot be listed; other files in it are skipped
		// by suffix below.
		File[] reports = context.getFilesDir().listFiles();
		if (reports == null)
			return;

		StringBuilder text = new StringBuilder();
		int count = 0;
		for (File report : reports) {
			if (!report.getName().endsWith(REPORT_SUFFIX))
				continue;
			try {
				text.append(readFile(report)).append("\n\n");
				count++;
			} catch (IOException e) {
				Util.log_e("ErrorReporter - could not read " + report.getName() + ": " + e);
			}
		}
		// No chooser is shown when no report could be read.
		if (count == 0)
			return;

		Util.log_i("ErrorReporter - sending " + count + " crash report(s)");
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
		sendIntent.setType("message/rfc822");
		context.startActivity(Intent.createChooser(sendIntent, "Send crash report"));

		// Deleted once the chooser is started, whether or not a mail goes out, so each report is
		// offered once.
		for (File report : reports) {
			if (report.getName().endsWith(REPORT_SUFFIX))
				report.delete();
		}
	}

	private void saveReport(Throwable e) throws IOException {
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));

		// Stays "unknown" if the package lookup fails, so a report is still written.
		String version = "unknown";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ex) {}

		String report = "Version: " + version + "\n"
				+ "Device: " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + "\n\n"
				+ stackTrace.toString();

		// Named by the current millisecond plus the suffix that CheckErrorAndSendMail filters on.
		File file = new File(context.getFilesDir(), "stack-" + System.currentTimeMillis() + REPORT_SUFFIX);
		FileWriter writer = new FileWriter(file);
		try {
			writer.write(report);
		} finally {
			writer.close();
		}
	}

	private static String readFile(File file) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			// readLine strips line endings, so each line is rejoined with \n.
			while ((line = reader.readLine()) != null)
				text.append(line).append("\n");
		} finally {
			reader.close();
		}
		return text.toString();
	}
}
