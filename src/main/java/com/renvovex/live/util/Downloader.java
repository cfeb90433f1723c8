/*
 * Saves a remote video or photo into a shared media folder and shows its progress in a dialog. One
 * constructor streams the whole file over HTTP. The other runs a bundled ffmpeg to cut a clip of
 * duration seconds, starting at start. Both build a DownloadTask whose doInBackground sets
 * saveFile and error; the shared callbacks then update the dialog, delete a failed file or hand a
 * good one to the media scanner. execute must be called once after construction: it stores the
 * context, which the clip task needs to find ffmpeg, and shows the dialog before starting the
 * task.
 */
package com.renvovex.live.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.renvovex.live.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class Downloader {
	/**
	 * The match is case-sensitive, so only names ending in uppercase .JPG count as photos and go
	 * to the Pictures folder.
	 */
	private static boolean isPhoto(String uri) {
		return uri.endsWith(".JPG");
	}

	private static File createSaveFile(String uri) {
		File saveFile = null;
		int i = 1;
		String path;
		if (isPhoto(uri))
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
			                  .toString();
		else
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
							  .toString();
		// Both kinds share an EgoLS subfolder; mkdirs has no effect when it already exists.
		File saveDir = new File(path + "/EgoLS");
		saveDir.mkdirs();
		// Every LRV in the last segment becomes MP4, so such files are saved under an MP4 name.
		String lastPathSegment = Uri.parse(uri)
									.getLastPathSegment()
									.replace("LRV", "MP4");
		// A counter goes before every dot, trying 1, 2 and so on until a name is free;
		// GOPR0001.MP4 yields GOPR0001-1.MP4, then GOPR0001-2.MP4 if the first exists.
		do {
			String fileName = lastPathSegment.replace(".", "-" + i++ + ".");
			saveFile = new File(saveDir, fileName);
		} while (saveFile.exists());
		return saveFile;
	}

	public Downloader(final String uri) {
		// Plain download: copies the HTTP body to saveFile in 1 KB chunks and reports the percent
		// of the Content-Length.
		this.task = new DownloadTask() {
			@Override
			protected Void doInBackground(Void... params) {
				saveFile = createSaveFile(uri);
				FileOutputStream fileOutputStream = null;
				HttpURLConnection connection = null;
				try {
					fileOutputStream = new FileOutputStream(saveFile);
					URL url = new URL(uri);
					connection = (HttpURLConnection)url.openConnection();
					connection.setRequestMethod("GET");
					connection.connect();
					InputStream inputStream = connection.getInputStream();
					int totalSize = connection.getContentLength();
					int downloadedSize = 0;
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					// isCancelled is checked before each read because cancel(false) does not
					// interrupt the thread; the loop ends when read returns -1.
					while (!isCancelled() && (bufferLength = inputStream.read(buffer)) > 0 ) {
						fileOutputStream.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;
						// Percent of bytes so far, e.g. 512000 of 1024000 gives 50.
						publishProgress((int)(100f * downloadedSize / totalSize));
					}
					inputStream.close();
					// A cancelled download leaves a partial file, so it is deleted here; AsyncTask
					// skips onPostExecute after a cancel.
					if (isCancelled())
						saveFile.delete();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// Kept for onPostExecute, which deletes the file and shows the failure.
					error = e;
				} catch (IOException e) {
					e.printStackTrace();
					error = e;
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (connection != null)
						connection.disconnect();
				}
				return null;
			}
		};
	}

	/**
	 * Built by a constructor and started by execute.
	 */
	AsyncTask<Void, Integer, Void> task;
	/**
	 * Set by execute before the task starts; the clip task reads it on the worker thread to locate
	 * ffmpeg.
	 */
	Context context;
	/**
	 * Created in execute; the DownloadTask callbacks update and dismiss it on the UI thread.
	 */
	ProgressDialog progressDialog;

	public Downloader(final String uri, final float start, final float duration) {
		// Clip save: runs ffmpeg on the worker thread and takes progress from the time= values it
		// prints on stderr.
		this.task = new DownloadTask() {
			private void runProcess(String commandline) {
				runProcess(commandline.trim().split("\\s+"));
			}

			private void runProcess(String[] command) {
				Process p;
				try {
					p = Runtime.getRuntime().exec(command);
					// stdout is drained on its own thread while stderr is read here, so neither
					// pipe can fill and stall ffmpeg.
					consumeOutStream(p);
					parseErrorStreamForProgress(p);
					// ffmpeg that fails, e.g. when the camera drops the connection, has saved no
					// whole file.
					if (p.waitFor() != 0)
						error = new IOException("ffmpeg exited with " + p.exitValue());
				} catch (IOException e) {
					e.printStackTrace();
					error = e;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			private void parseErrorStreamForProgress(final Process p) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				// Captures a time=HH:MM:SS.cc value on a line; the dot before the hundredths
				// matches any character.
				Pattern pattern = Pattern.compile(".*time=(\\d\\d:\\d\\d:\\d\\d.\\d\\d)");
				try {
					String line;
					while (null != (line = reader.readLine())) {
						if (isCancelled()) {
							// Cancellation is noticed only between stderr lines; destroying the
							// process ends it so the waitFor in runProcess can return.
							p.destroy();
							return;
						}
						Matcher matcher = pattern.matcher(line);
						if (matcher.find()) {
							String s = matcher.group(1);
							if (s != null) {
								String[] time = s.split(":");
								// Elapsed seconds, e.g. 00:01:30.50 gives 90.5; with duration 181
								// the dialog shows 50.
								double progress = Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1])*60 + Double.parseDouble(time[2]);
								publishProgress((int)(100.0 * progress / duration));
							}
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Reads and discards stdout on a separate thread until the end of the stream.
			private void consumeOutStream(final Process p) {
				new Thread(new Runnable() {
					public void run() {
						BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
						int c = 0;
						try {
							char[] buffer = new char[1024];
							while (-1 != (c = reader.read(buffer, 0, buffer.length)))
								;
							reader.close();
						} catch (Exception e) {
						}
					}
				}).start();
			}

			@Override
			protected Void doInBackground(Void... params) {
				String ffmpegPath = ffmpegPath(context);
				saveFile = createSaveFile(uri);
				// start is truncated to whole seconds, so 75.9 becomes 00:01:15.
				String timeFrom = DurationFormatUtils.formatDuration(((long)(start) * 1000), "HH:mm:ss");
				// -ss before -i seeks the input. The -t length is duration rounded up and at least
				// 1, so 0.3 gives 1 and 12.2 gives 13. Both streams are copied without
				// re-encoding, and -y lets ffmpeg write to the chosen path.
				String[] command = new String[] {
						ffmpegPath, "-y", "-ss", timeFrom, "-i", uri,
						"-t", String.valueOf(Math.max((int)Math.ceil(duration), 1)),
						"-vcodec", "copy", "-acodec", "copy", saveFile.getAbsolutePath() };
				runProcess(command);
				return null;
			}
		};
	}

	/**
	 * Shared progress and completion handling. Subclasses set saveFile in doInBackground, and error
	 * when the save failed.
	 */
	private abstract class DownloadTask extends AsyncTask<Void, Integer, Void> {
		protected File saveFile;
		protected Exception error;

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread; values[0] is the 0 to 100 percent published by the background
			// work.
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed save is removed and reported instead of scanned.
			if (error != null) {
				saveFile.delete();
				progressDialog.dismiss();
				FailureAlert.show(context, error);
				return;
			}
			// On success the dialog stays up until the media scanner has indexed the new file.
			MediaScannerConnection.scanFile(context, new String[]{ saveFile.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							progressDialog.dismiss();
						}
					});
		}
	};

	/**
	 * AsyncTask allows one execution, so each Downloader can be executed only once.
	 */
	public void execute(Context context, String message) {
		this.context = context;
		progressDialog = makeDownloadProgressDialog(context, message);
		progressDialog.setCanceledOnTouchOutside(false);
		// Dismissing with the back key cancels the task as well.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
		progressDialog.show();
		// The thread pool executor lets several downloads run at once instead of queuing on the
		// serial default.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
	}

	public void cancel() {
		// false means the running thread is not interrupted; both tasks poll isCancelled instead.
		task.cancel(false);
	}

	/**
	 * Copies the stream to copyTo, closes both streams, then sets mode 700 so the app alone can
	 * run the file through exec. A copy that fails is removed.
	 */
	private static void copyBinary(final InputStream ins, String copyTo) throws IOException {
		FileOutputStream fos = new FileOutputStream(copyTo);

		try {
			int size = 0;
			byte[] buffer = new byte[1024];
			// Loops until read returns -1; a zero-length read writes nothing and continues.
			while ((size = ins.read(buffer, 0, 1024)) >= 0)
				fos.write(buffer, 0, size);
		} catch (IOException e) {
			new File(copyTo).delete();
			throw e;
		} finally {
			ins.close();
			fos.close();
		}

		final Process process = Runtime.getRuntime().exec(new String[] { "/system/bin/chmod", "700", copyTo });
		// The chmod output is drained so that waitFor can return.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				try {
					while (-1 != reader.read())
						;
					reader.close();
				} catch (Exception ignored) {}
			}
		}).start();
		try { process.waitFor(); } catch (InterruptedException ignored) {}
	}

	private static String ffmpegPath(Context context) {
		// API 21 and up get the ffmpeg_pie binary and older versions get ffmpeg_pic, each at its
		// own path in the app data directory.
		boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		String ffmpegPath = context.getApplicationInfo().dataDir + (lollipop ? "/ffmpeg_pie" : "/ffmpeg_pic");
		try {
			File ffmpeg = new File(ffmpegPath);
			// The binary is copied from raw resources only when absent; a failed copy is ignored
			// and the path is still returned.
			if (!ffmpeg.exists())
				copyBinary(context.getResources().openRawResource(lollipop ? R.raw.ffmpeg_pie : R.raw.ffmpeg_pic), ffmpegPath);
		} catch (IOException ignored) {
		}
		return ffmpegPath;
	}

	private ProgressDialog makeDownloadProgressDialog(Context context, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Max 100 matches the percent values; the null formats hide the number and percent labels.
		progressDialog.setMax(100);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setProgressPercentFormat(null);
		return progressDialog;
	}
}
