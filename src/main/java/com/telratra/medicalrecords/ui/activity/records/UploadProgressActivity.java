/*
 * Shows every file queued with the shared UploaderHelper as a list row with a thumbnail, a
 * progress bar and a status label, and offers a retry button for failed files. The nested adapter
 * copies the uploader's path lists and current position when it is built, registers itself with
 * ObserversManager, and then updates only its own copies from upload callbacks. Each callback is
 * posted to a Handler so row views change on the thread that built the adapter. When the uploader
 * is idle with nothing left to send, the adapter reports success or a failure count to the
 * activity's listener, which hides or shows the retry button.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.helper.UploaderHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UploadProgressActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "UploadProgressActivity";

	private TextView mUploadTv;
	private ListView mListView;
	
	private UploadListViewAdapter mAdapter;
	
	/**
	 * Hides the retry label once nothing is left failed, and shows it only for a positive failure
	 * count.
	 */
	private OnupLoadCompleteListner onupLoadCompleteListner = new OnupLoadCompleteListner() {
		
		@Override
		public void onUploadComplete() {
			mUploadTv.setVisibility(View.GONE);
		}
		
		@Override
		public void onUploadFalure(int size) {
			if(size > 0){
				findViewById(R.id.tv_upload_again).setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * setContentView and initView run before the adapter is built, because setAdapter and
	 * setUploadAgainVisible need mListView and the retry label to exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_upload_progress);

		Utils.goBack(this);

		initView();
		setAdapter();
		setUploadAgainVisible();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		mListView = (ListView) this.findViewById(R.id.listView);
		mUploadTv = (TextView) findViewById(R.id.tv_upload_again);
		mUploadTv.setOnClickListener(this);
	}
	
	/**
	 * When the screen opens, the retry label appears only if the uploader has stopped and still
	 * holds failed paths; while an upload runs, the adapter's callbacks decide this instead.
	 */
	private void setUploadAgainVisible(){
		if(!UploaderHelper.getInstance().isUploading() && UploaderHelper.getInstance().getUploadErrorPaths().size() > 0){
			findViewById(R.id.tv_upload_again).setVisibility(View.VISIBLE);
		}
	}
	
	private void setAdapter(){
		if(mAdapter == null){
			mAdapter = new UploadListViewAdapter(this, onupLoadCompleteListner);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemLongClickListener(mAdapter);
		}else{
			mAdapter.refreshData();
		}
	}
	
	/**
	 * Copies the failed paths into a new list before queueing them, so the list handed to the
	 * queue is not the object the uploader returned; a null params map is passed through.
	 */
	private void uploadAgain(){
		List<String> uploadErrorPaths = new ArrayList<String>(UploaderHelper.getInstance().getUploadErrorPaths());
		int familyId = UploaderHelper.getInstance().getFamilyId();
		uploadFiles(uploadErrorPaths, null, familyId);
	}

	/**
	 * An IOException from queueing or starting the upload is only printed, and the caller still
	 * hides the retry label.
	 */
	private void uploadFiles(List<String> filePaths, final Map<String, String> params,final int familyId) {
		try {
			UploaderHelper.getInstance().addToUploadQueue(filePaths, familyId);
			UploaderHelper.getInstance().uploadFile(params);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onDestroy() {
		// Unregisters so that upload callbacks stop reaching this adapter and its row views after
		// the screen closes.
		if(mAdapter != null){
			mAdapter.unregisterOnUplodFileListener();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tv_upload_again){
			uploadAgain();
			// The new adapter re-reads the uploader's lists after the failed paths were queued
			// again, so the retried items show as waiting instead of failed. The old one stops
			// listening, as onDestroy unregisters only the last.
			mAdapter.unregisterOnUplodFileListener();
			mAdapter = new UploadListViewAdapter(this,onupLoadCompleteListner);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemLongClickListener(mAdapter);
			v.setVisibility(View.GONE);;
		}
	}

	/**
	 * Acts as the list model, the long-press handler and the upload observer, all working on the
	 * same path lists and cached row views.
	 */
	static class UploadListViewAdapter extends BaseAdapter  implements AdapterView.OnItemLongClickListener,UploaderHelper.OnUplodFileListener{
		
		/**
		 * Snapshots taken at construction: filePaths drives the row count, and the other two lists
		 * decide each row's label; later changes arrive only through the callbacks below.
		 */
		private List<String> filePaths = new ArrayList<String>(UploaderHelper.getInstance().getAllUploadPath());
		private List<String> uploadedPaths = new ArrayList<String>(UploaderHelper.getInstance().getUploadPath());
		private List<String> uploadErrorPaths = new ArrayList<String>(UploaderHelper.getInstance().getUploadErrorPaths());
		
		private String curUploadPath = UploaderHelper.getInstance().getCurUploadPath();
		private int curUploadPos = UploaderHelper.getInstance().getCurUploadItemPos();
		private int curPercent = UploaderHelper.getInstance().getCurUploadPercent();
		/**
		 * Holds every row view ever inflated, so a callback can find a row by the path stored in
		 * its tag without rebinding the whole list.
		 */
		private List<View> contentViews = new ArrayList<View>();
		
		/**
		 * Created while the adapter is built on the UI thread, so posted callbacks run there and
		 * may touch views.
		 */
		private Handler handler = new Handler();
		
		private Context context;
		private OnupLoadCompleteListner onupLoadCompleteListner;
		
		public UploadListViewAdapter(Context context,OnupLoadCompleteListner listener) {
			this.context = context;
			registerOnUplodFileListener();
			this.onupLoadCompleteListner = listener;
		}
		
		public void refreshData(){
			notifyDataSetChanged();
		}
		
		private boolean removeItem(String path) {
			boolean result = false;
			try {
				result = UploaderHelper.getInstance().removeItem(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		public void registerOnUplodFileListener(){
			ObserversManager.getInstance().registerOnUplodFileListener(this);
		}
		
		public void unregisterOnUplodFileListener(){
			ObserversManager.getInstance().unregisteOnUplodFileListener(this);
			
		}
		
		/**
		 * Takes the list position at the time of the long press; confirming deletes that entry
		 * through the uploader before dropping it from filePaths.
		 */
		public void showDeleteAlertDailog(final int pos) {
			 final Dialog dialog = new Dialog(context, R.style.upload_dialog);
			 //dialog的宽度
			 int popwindWidth = Math.round(0.75f * Utils.getDeviceWidthInPixels(context));
			 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					popwindWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			dialog.setCancelable(true);
			// Back still closes the dialog, but a tap outside it does not.
			dialog.setCanceledOnTouchOutside(false);
			
			View contentView = View.inflate(context, R.layout.dialog_userout, null);
			dialog.addContentView(contentView, params);
			
			TextView 	tip = (TextView) contentView.findViewById(R.id.tip);
			View confirm = contentView.findViewById(R.id.userout_btn_sure);
			View cancel = contentView.findViewById(R.id.userout_btn_cancel);

            tip.setText(R.string.upload_alert_delte);
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if(v.getId() == R.id.userout_btn_sure){
						// The row is dropped from the list only if the uploader reports that it
						// removed the file; otherwise the list stays as it was and a failure
						// message is shown.
						boolean result = removeItem(filePaths.get(pos));
						if(result){
							filePaths.remove(pos);
							HeadToast.showMsg(context, "删除成功", Toast.LENGTH_SHORT);
						}else{
							HeadToast.showMsg(context, "删除失败", Toast.LENGTH_SHORT);
						}
						refreshData();
						// Hides the retry label when the uploader reports no failed paths, whether
						// or not this deletion succeeded.
						if(UploaderHelper.getInstance().getUploadErrorPaths().size() == 0){
							onupLoadCompleteListner.onUploadComplete();
						}
					}else if(v.getId() == R.id.userout_btn_cancel){
					}
				}
			};
			confirm.setOnClickListener(clickListener);
			cancel.setOnClickListener(clickListener);
			dialog.show();
		} 

		@Override
		public int getCount() {
			return filePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return filePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is kept in contentViews, while a recycled row is re-tagged below, so each
			// tag holds the path the row now shows.
			if(convertView == null){
				convertView = View.inflate(context, R.layout.upload_progress_item, null);
				contentViews.add(convertView);
			}
			String path = filePaths.get(position);
			ImageView thumbnail = (ImageView) convertView.findViewById(R.id.img_thumbnail);
			ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.bar);
			TextView indicatoTv = (TextView) convertView.findViewById(R.id.tv_indicator);
			convertView.setTag(path);
			ImageloaderHelper.display("file://" + path, thumbnail, getThumbnailOption());
			
			// Checks run in order: done, then failed, then either the active row or waiting. For
			// example, with curUploadPos 2, row 2 that is in neither list shows curPercent with no
			// label, and row 3 shows waiting at 0.
			if(uploadedPaths.contains(path)){
				indicatoTv.setVisibility(View.VISIBLE);
				indicatoTv.setText(R.string.upload_done);
				bar.setProgress(100);
			}else if(uploadErrorPaths.contains(path)){
				indicatoTv.setVisibility(View.VISIBLE);
				indicatoTv.setText(R.string.upload_faliure);
			}else{
				if(position != curUploadPos){
					indicatoTv.setVisibility(View.VISIBLE);
					indicatoTv.setText(R.string.upload_wait);
					bar.setProgress(0);
				}else{
					indicatoTv.setVisibility(View.GONE);
					bar.setProgress(curPercent);
					LogManager.d(TAG,"bar : " + bar + " positon : " + position + " cur : ");
				}
			}
			
			return convertView;
		}
		
		/**
		 * Returns null when no cached row is tagged with this path, such as a row scrolled out and
		 * re-tagged; callers then skip the direct update.
		 */
		private ProgressBar findProgressBar(String path){
			ProgressBar bar = null;
			for (View v : contentViews) {
				if(v.getTag().toString().equals(path)){
					bar = (ProgressBar) v.findViewById(R.id.bar);
					break;
				}
			}
			return bar;
		}
		
		private TextView findIndicatorView(String path){
			TextView view = null;
			for (View v : contentViews) {
				if(v.getTag().toString().equals(path)){
					view = (TextView) v.findViewById(R.id.tv_indicator);
					break;
				}
			}
			return view;
		}
		
		private DisplayImageOptions thumbnailOptions;
		/**
		 * Built on the first call and reused for every row; RGB_565 stores 2 bytes per pixel
		 * instead of 4.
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
		
		/**
		 * Reports only when the uploader is idle and has no unsent paths: a nonzero failure count
		 * goes to onUploadFalure, otherwise onUploadComplete is called.
		 */
		private void notifyUplaodListner() {
			if(!UploaderHelper.getInstance().isUploading() && UploaderHelper.getInstance().getUnUploadPaths().size() == 0 ){
				LogManager.d(TAG, " unupload size : " + UploaderHelper.getInstance().getUnUploadPaths().size());
				if(UploaderHelper.getInstance().getUploadErrorPaths().size() > 0){
					if(onupLoadCompleteListner != null){
						onupLoadCompleteListner.onUploadFalure(UploaderHelper.getInstance().getUploadErrorPaths().size());
					}
				}else{
					if(onupLoadCompleteListner != null){
						onupLoadCompleteListner.onUploadComplete();
					}
				}
			}
		}
		
		/**
		 * Returning true consumes the long press, so no ordinary item click follows it.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			LogManager.d(TAG,"onItemLongClick : "  + position);
			showDeleteAlertDailog(position);
			return true;
		}

		/**
		 * Only the matching row's bar is set directly, without notifyDataSetChanged, so a percent
		 * update does not rebind the whole list.
		 */
		@Override
		public void onUploading(final String filePath,final int position, final int percent) {
			
			LogManager.d(TAG," onUploading " + " filepath : " + filePath + " position : " + position + " percent :" + percent);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					curUploadPath = filePath;
					curUploadPos = position;
					ProgressBar progressBar = findProgressBar(filePath);
					if(progressBar != null){
						progressBar.setProgress(percent);
					}
				}
			});
		}

		@Override
		public void onSuccess(int position, String message,String documentID, final String filePath) {
			LogManager.d(TAG," onSuccess " + " filepath : " + filePath + " position : " + position + " percent :" );
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Re-reads the uploader's current position so that getView marks the next item
					// as active; removing before adding keeps the path in uploadedPaths only once.
					curUploadPos = UploaderHelper.getInstance().getCurUploadItemPos();
					uploadedPaths.remove(filePath);
					uploadedPaths.add(filePath);
					notifyDataSetChanged();
					TextView textView = findIndicatorView(filePath);
					ProgressBar progressBar = findProgressBar(filePath);
					if(progressBar != null){
						progressBar.setProgress(100);
					}
					if(textView != null){
						textView.setVisibility(View.VISIBLE);
						textView.setText(R.string.upload_done);
					}
					notifyUplaodListner();
				}
			});
			
		}

		@Override
		public void onFailure(int position, String message,final String filePath) {
			LogManager.d(TAG," onFailure " + " filepath : " + filePath + " position : " + position + " percent :" );
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Moves the path to the failed list, and getView checks done before failed, so
					// removing it from uploadedPaths lets the failure label show.
					curUploadPos = UploaderHelper.getInstance().getCurUploadItemPos();
					uploadedPaths.remove(filePath);
					uploadErrorPaths.add(filePath);
					notifyDataSetChanged();
					TextView textView = findIndicatorView(filePath);
					findProgressBar(filePath);
					if(textView != null){
						textView.setVisibility(View.VISIBLE);
						textView.setText(R.string.upload_faliure);
					}
					notifyUplaodListner();
				}
			});
			
		}
	}
	
	/**
	 * Receives the number of failed paths when a run ends with failures, or a completion call when
	 * none remain.
	 */
	public interface OnupLoadCompleteListner{
		void onUploadComplete();
		void onUploadFalure(int failureCount);
	}
}
