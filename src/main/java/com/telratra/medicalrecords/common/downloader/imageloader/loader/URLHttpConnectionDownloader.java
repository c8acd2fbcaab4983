/*
 * Fetches images for Universal Image Loader over HttpURLConnection. When a cached temporary file
 * exists for the URI, it resumes from that file's size. getStreamFromNetwork passes the URI to
 * getConnected, which finds the temporary file through getTmpFile and createReserveDiskCacheDir. A
 * fresh download also stores the full content length in default shared preferences, keyed by the
 * URI.
 */
package com.telratra.medicalrecords.common.downloader.imageloader.loader;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLHttpConnectionDownloader extends BaseImageDownloader
{
	private static final String TAG = "URLConnectionDownloader";
	public URLHttpConnectionDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		Log.d(TAG,imageUri);
		return getConnected(imageUri);

	}


	/** 得到file的缓存目录 */
	private File createReserveDiskCacheDir(Context context) {
		File cacheDir = StorageUtils.getCacheDirectory(context, false);
		File individualCacheDir = new File(cacheDir, "Image");
		// Falls back to the base cache directory when the Image subfolder neither exists nor can
		// be created.
		if (individualCacheDir.exists() || individualCacheDir.mkdir()) {
			cacheDir = individualCacheDir;
		}
		return cacheDir;
	}

	/** 得到保存临时文件的文件 */
	private File getTmpFile(String url, int i) {
		// The file is the MD5 of the URL, then "." and i, then ".tmp_1", inside the Image cache
		// folder; getConnected always passes 0.
		String fileName = new Md5FileNameGenerator().generate(url) + "." + i;
		String shuffix = ".tmp_1";
		return new File(createReserveDiskCacheDir(context), fileName + shuffix);
	}

	private InputStream getConnected(String imageUri) throws IOException {
		File file =  getTmpFile(imageUri,0);
		InputStream is =null;
		URL url = new URL(imageUri);
		HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
		// Only a resumed request sets the Range header and a 30-second connect timeout; the fresh
		// path keeps the connection defaults.
		if(file.exists())
		{
			long downloadSize = file.length();
			httpURLConnection.setAllowUserInteraction(true);;
			// A 5000-byte file yields "bytes=5000-", so a server that honours the range sends only
			// the bytes after offset 5000.
			httpURLConnection.setRequestProperty("Range","bytes="+  downloadSize + "-");
			httpURLConnection.setConnectTimeout(30*1000);
			httpURLConnection.connect();
			Log.d(TAG," download size : " + downloadSize + " length : " + httpURLConnection.getContentLength());
			is = httpURLConnection.getInputStream();
		}
		else
		{
			// The length is saved only on this path, where no range was asked, so the response
			// describes the whole resource.
			httpURLConnection.connect();
			is = httpURLConnection.getInputStream();
			//保存文件全部长度
			saveFileLength(imageUri, httpURLConnection.getContentLength());
		}

		return is;
	}

    /** 保存文件的总的长度 */
    private void saveFileLength(String url , int length)
    {
        // Unlike the OkHttp downloader, this overwrites any length already stored for the URL.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(url,length).commit();
    }
}
