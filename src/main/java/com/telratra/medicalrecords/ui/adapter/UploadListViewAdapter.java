/*
 * Backs a photo grid of up to 9 file paths, each starting with "/", plus an optional trailing "add
 * photo" entry that holds a drawable id as a string. In normal mode, tapping a photo opens
 * ViewPagerActivity, and tapping the add entry opens GalleryActivity for a result. A long press
 * switches to delete mode, which drops the add entry and shows a delete marker on each item;
 * cancelDeleteModle puts the add entry back. Deleting through a marker updates the list and then
 * calls the registered OnItemDeleteListner.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.telratra.gallery.activity.GalleryActivity;
import com.telratra.gallery.activity.ViewPagerActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.AbViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	
	private static final String TAG = "UploadListViewAdapter";
	private List<String> data = new ArrayList<String>();	
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Request code for the gallery; the result arrives in the hosting Activity's onActivityResult.
	 */
	private static final int ACTIVITY_REQUEST_CODE = 1;
	private boolean isDeleteModle = false;
	private OnItemDeleteListner onItemDeleteListner;
	
	private DisplayImageOptions thumbnailOptions;
 
	
	public interface OnItemDeleteListner{
		/**
		 * Called after the entry is already removed, with its path and former position.
		 */
		public void onItemDelete(String url, final int position);
	}
	
	// Drawable resource id of the "add photo" item, kept as a string in the list
	private String lastItem(){
		return "" + R.drawable.ic_add_photo_nor;
	}
	
	public UploadListViewAdapter(Context context, List<String> data ){
		this.context = context;		
		// Entries are copied, so the caller's list is not changed later.
		this.data.addAll(data);
		// The "add photo" entry is appended only below the 9-photo cap.
		if(data.size() < 9){
			this.data.add(lastItem());
		}
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Rebuilds the rows from the given list. In delete mode, fewer than 9 photos means the last
	 * entry is dropped: 3 photos plus add gives 3 rows. Otherwise, the add entry is appended only
	 * when the list is empty or ends in a path, so no second add entry is added.
	 */
	public void refreshData(List<String> data){
		this.data.clear();
		this.data.addAll(data);
		if(isDeleteModle){
			if(size() < 9){
				this.data.remove(this.data.size() - 1);
			}
		} else if(data.isEmpty() || (size() < 9 && data.get(data.size() - 1).startsWith("/"))){
			LogManager.d(TAG, "refreshData -- >> ");
			this.data.add(lastItem());
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Counts photos: with 3 paths plus the add entry, the last entry is not a path, so 4 - 1 = 3.
	 */
	private int size(){
		if(!data.isEmpty() && data.get(data.size() - 1).startsWith("/")){
			return data.size();
		} else {
			return  data.size() - 1;
		}
	}
	
	public void setOnItemDeleteListner(OnItemDeleteListner l){
		this.onItemDeleteListner = l;
	}
	
	private void start2BrowsePics(int position){
		Intent intent = new Intent(context, ViewPagerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ArrayList<String> datas =new ArrayList<String>();
        ArrayList<String> selected_datas =new ArrayList<String>();
        // The add entry, if present, is never passed as a photo to browse.
        if(data.get(data.size() - 1).startsWith("/")){
        	datas.addAll(data);
        } else {
        	datas.addAll(data.subList(0, data.size()-1));
        }
        // selected_datas always leaves out the last entry, whatever it holds.
        selected_datas.addAll(data.subList(0, data.size()-1));
        String filePath = data.get(position);
        File file = new File(filePath);
        String dirPath = file.getParent();
        String fileName = file.getName();
        intent.putExtra("dirPath", dirPath);
        intent.putExtra("fileName", fileName);
        intent.putExtra("index", position);
        intent.putStringArrayListExtra("datas", datas);
        intent.putStringArrayListExtra("selected_datas",selected_datas );
        intent.putExtra("showpick", false);
        context.startActivity(intent);
	}
	
	private void start2PhotoAlbum(){	
		List<String> datas = new ArrayList<String>();	
		// The trailing entry is left out, so only current paths are passed to the gallery.
		datas.addAll(data.subList(0, data.size()-1));
		Intent intent = new Intent(context, GalleryActivity.class);
		intent.putStringArrayListExtra("datas", (ArrayList<String>) datas);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		((Activity) context).startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
	}
	
	public void cancelDeleteModle(){
		isDeleteModle = false;
		List<String>  tmpData = new ArrayList<String>();
		tmpData.addAll(data);
		LogManager.d(TAG, " cancelDeleteModle size : " +data.size());
		// A copy is needed because refreshData clears data before reading its argument; with
		// delete mode off, the add entry returns below 9.
		refreshData(tmpData);
	}
	
	public boolean isDeleteModle(){
		return isDeleteModle;
	}
	
	public void clearCache(){
		ImageloaderHelper.clearCache();		
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.medical_upload_list_item, parent, false);
		}
		final String url = data.get(position);
		ImageView imgChoosen = (ImageView) convertView.findViewById(R.id.img_choose);
		if(isDeleteModle){
			imgChoosen.setVisibility(View.VISIBLE);
			// The position is captured at bind time, and the notify rebinds every row after the
			// removal.
			imgChoosen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					data.remove(position);
					LogManager.d(TAG, " get view size : " +data.size());
					notifyDataSetChanged();
					if(onItemDeleteListner != null){
						onItemDeleteListner.onItemDelete(url,position);
					}
				}
			});
		} else {
			imgChoosen.setVisibility(View.GONE);
		}
		LogManager.d(TAG, "getView -- >> url " + url);
		ImageView iconVw = (ImageView) convertView.findViewById(R.id.img_thumbnail);
		// Only the trailing non-path entry outside delete mode is parsed back to a resource id;
		// all others load as files.
		if(isDeleteModle || position != data.size() - 1 || url.startsWith("/")){
			ImageloaderHelper.display("file://" + url, iconVw, getThumbnailOption());
		} else {
			iconVw.setImageResource(Integer.parseInt(url));
		}		
		return convertView;
	}
	
	/**
	 * Built once on first use and reused for every thumbnail.
	 */
	private DisplayImageOptions getThumbnailOption(){
		if(thumbnailOptions != null){
			return thumbnailOptions;
		}
		thumbnailOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.empty_photo)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.displayer(new FadeInBitmapDisplayer(300))
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		return thumbnailOptions;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Same test as getView, so the click matches what the cell shows.
		if(isDeleteModle || position != data.size() - 1 || data.get(position).startsWith("/")){
			start2BrowsePics(position);
		} else {
			start2PhotoAlbum();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press on the add entry does nothing; any photo, or a full set of 9, enters delete
		// mode.
		if(size() == 9 || position != data.size() - 1){
			if(!isDeleteModle){
				LogManager.d(TAG, " onItemLongClick size : " + data.size());
				isDeleteModle = true;
				List<String> tmpdata = new ArrayList<String>();
				tmpdata.addAll(data);
				refreshData(tmpdata);				
				// The parent list is resized after the rows change.
				AbViewUtil.setAbsListViewHeight((AbsListView) parent, 3, Utils.dip2px(context, 3.0F));
			}
		} 
		// Returning true consumes the long press, so onItemClick is not also fired.
		return true;
	}
}
