/*
 * Supplies Universal Image Loader with network streams through OkHttp. When a partial temporary
 * file for the URI exists in the cache, it asks only for the remaining byte range.
 * getStreamFromNetwork hands the URI to getConnected, which finds the temporary file through
 * getTmpFile and createReserveDiskCacheDir. getConnected then sends the request and records the
 * reported body length in default shared preferences, keyed by the URI.
 */
package com.telratra.medicalrecords.common.downloader.imageloader.loader;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/***
 * 基于okhttp的图片文件下载
 * 利用使用断点续传功能 使用方法参考  URLHttpConnectionDownloader
 *
 */
public class OkHttpImageDownloader extends BaseImageDownloader
{

	private OkHttpClient client = new OkHttpClient();
	public OkHttpImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		Log.d("OkHttpImageDownloader",imageUri);
		return getConnected(imageUri);

	}


	private InputStream getConnected(String imageUri) throws IOException {
		// The name is the MD5 of the URI plus ".0.tmp_1", so each URI maps to one file;
		// File.length() gives 0 when that file is absent.
		File file =  getTmpFile(imageUri,0);
		long downloadSize = file.length();

		Request request ;
		// For a 2048-byte temporary file the header reads "bytes=2048-", asking only for the bytes
		// from offset 2048 to the end.
		if(file.exists())
		{
			request = new Request.Builder()
					.url(imageUri)
					.addHeader("Range","bytes="+  downloadSize + "-")
					.get()
					.build();
		}
		else
		{
			request = new Request.Builder()
					.url(imageUri)
					.get()
					.build();
		}
		// execute() blocks until the response headers arrive; the body stream returned below is
		// left for the caller to read.
		Response response = client.newCall(request).execute();
		InputStream inputStream = response.body().byteStream();
		//保存文件全部长度
		saveFileLength(imageUri, (int)response.body().contentLength());
		Log.d("OkHttpImageDownloader"," download size : " + downloadSize + " length : " + response.body().contentLength());
		return inputStream;
	}



	/** 得到file的缓存目录 */
	private File createReserveDiskCacheDir(Context context) {
		File cacheDir = StorageUtils.getCacheDirectory(context, false);
		File individualCacheDir = new File(cacheDir, "Image");
		// If the Image subfolder neither exists nor can be created, the base cache directory is
		// returned instead.
		if (individualCacheDir.exists() || individualCacheDir.mkdir()) {
			cacheDir = individualCacheDir;
		}
		return cacheDir;
	}

	/** 得到保存临时文件的文件 */
	private File getTmpFile(String url, int i) {
		String fileName = new Md5FileNameGenerator().generate(url) + "." + i;
		String shuffix = ".tmp_1";
		return new File(createReserveDiskCacheDir(context), fileName + shuffix);
	}

	/** 保存文件的总的长度 */
	private void saveFileLength(String url , int length)
	{
		// getInt returns -1 when the URI has no entry, so only the first length seen for a URI is
		// kept; commit writes before returning.
		if(PreferenceManager.getDefaultSharedPreferences(context).getInt(url,-1) == -1)
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(url,length).commit();
	}

}
