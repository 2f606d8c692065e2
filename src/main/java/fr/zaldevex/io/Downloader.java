package fr.zaldevex.io;

import android.util.Log;

import fr.zaldevex.event.PlaylistViewEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

/**
 * Download facility
 */
public class Downloader {

	/**
	 * Reads go into this buffer, so the first chunk checked for HTML is at most 4096 bytes.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Simple file downloader
	 * @param fromUrl -> full qualified URL
	 * @param toFsPath -> filesystem path
	 * @return false if the file was already on disk, html was received instead of the song or the
	 * transfer failed (its partial file is then deleted), true otherwise
	 */
	public static boolean downloadFromUrl(String fromUrl, String toFsPath) {

		InputStream is = null;
		FileOutputStream fos = null;

		try {
			File file = new File(toFsPath);			
			// Only a non-empty file counts as already downloaded. A zero-length file left by an
			// earlier attempt is fetched again.
			if(file.exists() && file.length() > 0) {
				Log.i("dw content", "skip downloading file since it's already on disk");
				return false;
			}
			Log.d("dw content", "from "+fromUrl);
			URL url = new URL(fromUrl);
			HttpURLConnection huc = (HttpURLConnection) url.openConnection();
			// -1 when the server sends no length. The percentage then stays negative and no
			// progress event is posted.
			int size = huc.getContentLength();
			Log.d("dw content", "content length [B] "+size);
			is = url.openStream();
			if(huc != null) {
				fos = new FileOutputStream(file);

				byte[] buffer = new byte[BUFFER_SIZE];
				int len = 0;
				int downloaded = 0;
				int prevProgress = 0;

				if(is != null) {
					Log.d("dw content", "reading from connection stream");
					// A non-null encoding means the first chunk has not been checked yet. It is
					// cleared once that chunk passes.
					String encoding = "UTF-8";
					while((len = is.read(buffer)) > 0) {
						// only the first chunk is checked for an html answer
						if(encoding != null) {
							try {
								String asString = new String(buffer, encoding);
								if(asString != null && asString.contains("<html")) {
									Log.e("dw content", "got html instead of mp3! (youtubeinmp3 not ready?) try again later");
									fos.close();
									if(file.length() > 0) {
										file.delete();
									}
									return false;
								} else {
									encoding = null;
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						}

						fos.write(buffer, 0, len);
						downloaded += len;
						// For example, 2048 bytes read of 8192 gives 25.
						int prog = Math.round(((downloaded*100.0f)/size));
						// Posts only when the rounded percentage rises, so there are at most about
						// one hundred events per download.
						if(prevProgress < prog) {
							prevProgress = prog;
							Log.d("dw content", "progress "+prevProgress);
							PlaylistViewEvent progEv = new PlaylistViewEvent(PlaylistViewEvent.DOWNLOAD_PROGRESS);
							progEv.setDownloadProgress(prevProgress);
							EventBus.getDefault().post(progEv);
						}
					}
				}
				if(fos != null) fos.close();
			}
			Log.d("dw content", "end (try)");
			return true;
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// A partial file would count as downloaded next time.
			try {
				if(fos != null) fos.close();
			} catch(IOException e) {}
			new File(toFsPath).delete();
		} finally {
			// Runs on every exit, including the early returns.
			try {
				if(is != null) is.close();
			} catch(IOException e) {}
		}
		return false;
	}
}
