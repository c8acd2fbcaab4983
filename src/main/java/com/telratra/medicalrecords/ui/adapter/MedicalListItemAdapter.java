/*
 * Shows a medical record's attachments as thumbnails, building on ImageGridAdapter, which supplies
 * the datas list and the display options. getView loads each attachment's smallimgurl into the
 * row's image view through ImageloaderHelper, and refreshData swaps in a new list and redraws.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.entities.MedicalRecordAttach;

import java.util.List;

public  class MedicalListItemAdapter extends ImageGridAdapter {
	private static final String TAG = "MedicalListItemAdapter";
	Context mContext;
	public MedicalListItemAdapter(Context context,
								  List<MedicalRecordAttach> medicalRecordAttaches) {
		super(context, medicalRecordAttaches);
		mContext = context;
		datas = medicalRecordAttaches;
	}

	
	/**
	 * Shows empty_photo for an empty URI, caches in memory and on disk, follows EXIF orientation
	 * and decodes as RGB_565.
	 */
	private DisplayImageOptions buildOptions() {
		return new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_photo)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * Refresh data 
	 * 
	 * @param medicalRecordAttaches
	 */
	@Override
	public void refreshData(List<MedicalRecordAttach> medicalRecordAttaches){
		// Keeps the caller's list reference rather than a copy.
		datas = medicalRecordAttaches;
		notifyDataSetChanged();
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LogManager.d(TAG, " get view position : " + position + " medicalRecordAttaches : " + datas.size());
		// When the list is null or empty, or the position is past its end, convertView is returned
		// as it came in.
		if (datas != null && !datas.isEmpty() &&
                datas.size() > position) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.medical_hlist_item, null);
			}

			String url = datas.get(position).smallimgurl;
			ImageView imageView = (ImageView) convertView.findViewById(R.id.img_thumbnail);
			// options is inherited from ImageGridAdapter.
			ImageloaderHelper.display(url, imageView, options);
		}
		return convertView;
	}
}
