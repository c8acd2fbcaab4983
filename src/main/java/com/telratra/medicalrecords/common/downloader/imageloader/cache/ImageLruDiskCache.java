/*
 * Disk cache that admits an image only once all of its bytes have arrived, possibly over several
 * interrupted downloads. save() appends the incoming stream to a temp file for that URI. It then
 * compares the temp file's length with the full length stored in the default SharedPreferences
 * under the URI. Only on a match does it pass the temp file to LruDiskCache.save.
 */
package com.telratra.medicalrecords.common.downloader.imageloader.cache;

import android.content.Context;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.telratra.medicalrecords.ui.MyApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/***
 * 配合 OkHttpImageDownloader 断点续传的图片磁盘缓存
 * 下载的字节先存进临时文件 <md5>.0.tmp_1（续传的应答接在后面），达到保存的文件全部长度后才存为缓存并删除临时文件
 * 下载中断时临时文件留着，下次从它的长度续传
 */
public class ImageLruDiskCache extends LruDiskCache
{
	//MyApplication.initImageLoader 时的 context，即 OkHttpImageDownloader 保存文件全部长度所用的
	private final Context context = MyApplication.getM_Context();

	public ImageLruDiskCache(File cacheDir, FileNameGenerator fileNameGenerator, long cacheMaxSize) throws IOException {
		super(cacheDir, fileNameGenerator, cacheMaxSize);
	}

	@Override
	public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
		// The temp name comes from the cache's own FileNameGenerator, so a given URI maps to the
		// same temp file on every attempt.
		File tmpFile = new File(getDirectory(), fileNameGenerator.generate(imageUri) + ".0.tmp_1");
		// Append mode keeps the bytes from earlier attempts, so a resumed stream continues where
		// they stopped.
		OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile, true), bufferSize);
		try {
			IoUtils.copyStream(imageStream, os, listener, bufferSize);
		} finally {
			IoUtils.closeSilently(os);
		}
		//文件全部长度由 OkHttpImageDownloader 以 url 为键保存
		if (tmpFile.length() != PreferenceManager.getDefaultSharedPreferences(context).getInt(imageUri, -1)) {
			// An incomplete file is reported as not saved, and the temp file is kept. When no
			// length was stored, the default -1 never equals a file length, so the image is never
			// cached.
			return false;
		}
		InputStream is = new FileInputStream(tmpFile);
		boolean saved;
		try {
			saved = super.save(imageUri, is, null);
		} finally {
			IoUtils.closeSilently(is);
		}
		// The temp file is deleted only after the parent cache has accepted it, so a failed save
		// can retry from the complete temp file.
		if (saved) tmpFile.delete();
		return saved;
	}
}
