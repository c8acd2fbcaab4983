/*
 * Shows a swipeable full-screen gallery of image files and, when picking is enabled, lets the user
 * toggle up to MAX_COUNT of them. onCreate reads the file list, the current selection, the folder
 * path and the start position from the launching intent, then hands the same selection set to the
 * adapter. The adapter builds one zoomable page per entry and resolves bare names against the
 * folder path. As toggles change, it adds full paths to that shared set or removes them. finish
 * returns the set as a list in the result intent, but only after a toggle has been released at
 * least once; tapping a photo also calls finish.
 */
package com.telratra.gallery.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.telratra.gallery.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 *@ClassName ViewPagerActivity
 *@Declare  图片浏览的activity  带有选取功能
 */
public class ViewPagerActivity extends Activity {

	/**
	 * Upper bound on the selection; both the touch guard and the checked-change handler enforce
	 * it.
	 */
	private static final int MAX_COUNT =9;
	private static final String TAG = "ViewPagerActivity";
	private SamplePagerAdapter<String> mAdapter;
	private List<String> mDatas = new ArrayList<String>();
	/**
	 * Holds full file paths in pick order; the adapter is given this very instance, so its edits
	 * are what finish returns.
	 */
	private Set<String> mSelectedDatas = new LinkedHashSet<String>();
	private ViewPager mViewPager;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_activity_view_pager);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);

		mDatas.addAll(getIntent().getStringArrayListExtra("datas"));
		mSelectedDatas.addAll(getIntent().getStringArrayListExtra("selected_datas"));
		
		String dirPath = getIntent().getStringExtra("dirPath");
		String fileName = getIntent().getStringExtra("fileName");
		// -1 means no index was passed, which triggers the name lookup below.
		int position = getIntent().getIntExtra("index", -1); // 上一个组件传递的图片下标
		boolean showPick = getIntent().getBooleanExtra("showpick", true);
		
		if(position == -1){		//如果传递过来的position为-1 根据filename来计算position
			position = getPositionByFileName(fileName);
		}
		
		Log.d(TAG, " oncreate -- datas size : "+mDatas.size()+" mselected datas :"+mSelectedDatas.size()+" fileName : "+fileName);

		// The constructor stores these references directly, so the adapter and the activity work
		// on the same list and set.
		mAdapter = new SamplePagerAdapter<String>(ViewPagerActivity.this, dirPath, mDatas, mSelectedDatas,showPick);

		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(position);
	}

	/**
	 * 由filename获得在集合中的position
	 */
	private int getPositionByFileName(String fileName) {
		int position = 0;		//没找到的话默认为0(集合中的第一个)

		// The scan never stops early, so if a name appears twice the later index wins; e.g.
		// matches at 2 and 5 give 5.
		for (int i = 0; i < mDatas.size(); i++) {
			String itemName = mDatas.get(i);
			if (itemName.equals(fileName)) {
				position = i;
			}
		}
		return position;
	}

	/**
	 * 如果选择有任何改变,把选中的数据传递给上一级组件
	 */
	@Override
	public void finish() {
		// True once any toggle has been released; otherwise no result is set and the caller gets
		// the default cancelled result.
		if (mAdapter.IsChanged()) {
			List<String> datas = new ArrayList<String>();
			// Copies the set into a list in insertion order, because the extra must be an
			// ArrayList.
			datas.addAll(mSelectedDatas);

			Intent data = new Intent();
			data.putStringArrayListExtra("datas", (ArrayList<String>) datas);
			setResult(RESULT_OK, data);
		}

		super.finish();
	}

	/**
	 * @ClassName SamplePagerAdapter
	 * @Declare  ViewPager的适配器
	 * 				适配器包含2种数据,一种是需要展示的数据, 另一种是选取的数据
	 */
	static class SamplePagerAdapter<T> extends PagerAdapter {

		/**
		 * Set by the touch listener on each release of a toggle and never cleared; read through
		 * IsChanged.
		 */
		private boolean mIsChanged;		//标识{如果选中的值改变,返回给上一级组件}
		private DisplayImageOptions options;		//ImageLoader
		private Context mContext;
		private String mDirPath;		//文件夹的path ,name
		private List<T> mDatas;
		private Set<T> mSelectedDatas;
		private boolean showPick;
		
		public SamplePagerAdapter(Context context, String dirPath,
				List<T> datas, Set<T> selectedDatas,boolean showPick) {
			this.mDirPath = dirPath;
			this.mDatas = datas;
			this.mSelectedDatas = selectedDatas;
			this.mContext = context;
			this.showPick = showPick;
		}

		/**
		 * ViewPager滑动的item数 等于list的size
		 */
		@Override
		public int getCount() {
			return mDatas.size();
		}

		/**
		 * ViewPager滑动改变的时候会调用这个方法  参数为(ViewContainer,position),返回Object
		 */
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = null;
			Log.d(TAG, "instantiateItem : " + position);
			// A position past the list end returns null and adds nothing to the container.
			if (mDatas.size() > position) {
				
				/** 包含/的是完整路径  否则拼接文件夹路径*/
				String fileName = (String) mDatas.get(position);
				String filePath = "";
				// A name containing a slash is taken as a full path already; e.g. "a.jpg" with
				// folder "/sd/DCIM" becomes "/sd/DCIM/a.jpg". The checked-change handler uses the
				// same rule, and both must stay in step because the selected set is matched on
				// this path.
				if(fileName.contains("/")){
					filePath = fileName;
				}else{
					filePath = mDirPath + "/" + mDatas.get(position);
				}
				
				view = View.inflate(mContext, R.layout.show_big_pic, null);

				PhotoView photoView = (PhotoView) view
						.findViewById(R.id.iv_show_big_pic);
				
				photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View view, float x, float y) {
						// Finishing the host runs its finish override, so a tap also returns the
						// selection.
						if (mContext != null) {
							((Activity) mContext).finish();
						}
					}
				});		//初始化单击事件
				
				ToggleButton toggleButton = (ToggleButton) view
						.findViewById(R.id.photo_select);
				// With showPick false the button is hidden and gets no listeners, so a page cannot
				// change the selection.
				if(showPick){
					toggleButton.setVisibility(View.VISIBLE);			//显示选择按钮
					initToggleButtonEvent(toggleButton, position);					//初始化选择
				}else{
					toggleButton.setVisibility(View.GONE);
				}
				
				/**	判断被选择的条目 */
				if (mSelectedDatas.contains(filePath)) {
					toggleButton.setChecked(true);	
				}

				container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);		//提交展示的图片
				setImageByUrl(photoView, filePath);		//通过photoview显示图片
				Log.d(TAG, "instantiateItem : " + filePath);
			}

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d(TAG, "destroyItem : " + position);
			// The page object is the inflated View itself, which is why isViewFromObject compares
			// by identity.
			container.removeView((View) object);
		}

		/**
		 * 判断view和object是否是同一个对象
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * 必须重写,不然没法在滑动的过程中保存选择状态
		 * @param toggleButton
		 * @Declare  初始化ToggleButton的监听事件
		 */
		private void initToggleButtonEvent(ToggleButton toggleButton,final int position) {

			toggleButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// On release the button still shows its state from before the tap, because the
					// toggle happens in the click that follows. Returning true consumes the
					// release, so that click never happens.
					if (event.getAction() == MotionEvent.ACTION_UP) {

						mIsChanged = true;		//如果有一次改变
						
						if (((ToggleButton) v).isChecked()) {		//之前是选中的 目前执行的操作是取消选中 不拦截
							;
						} else { // 判断单击之前的状态 已达上限时返回true拦截选中
							// Only a select is blocked: with nine paths already chosen, a tap on
							// an unchecked button shows a toast and the button stays unchecked.
							if (mSelectedDatas.size() >= MAX_COUNT) {
								Toast.makeText(mContext, R.string.upload_num_file_decs, Toast.LENGTH_SHORT).show();
								return true;
							}
						}
					}
					return false;
				}
			});

			toggleButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {		//随着Chanked变化记录变化
							Log.d(TAG, "  onCheckedChanged -- position : "+position);

							String data = (String) mDatas.get(position);		//路径
							
							String path = "";
							if(data.contains("/")){
								path = data;			//完整路径
							}else{
								path = mDirPath + "/" + data;		//拼接文件夹路径
							}
							
							if (isChecked) {
								// If the set is already full the check is ignored, so this handler
								// never grows the set past MAX_COUNT.
								if (mSelectedDatas.size() < MAX_COUNT) {
									mSelectedDatas.add((T) path);		//如果选中
								}
							} else {
								mSelectedDatas.remove(path);	//如果取消选中
							}
						}
					});
		}

		/**
		 * @param imageUrl  本地文件路径
		 * @param view
		 * @Declare  设置显示选中的view,通过photoView
		 */
		public void setImageByUrl(PhotoView view, String imageUrl) {
			imageUrl = "file://" + imageUrl;
			ImageLoader.getInstance().displayImage(imageUrl, view,
					getOptions());
		}

		public boolean IsChanged() {
			return mIsChanged;
		}

		private DisplayImageOptions getOptions() {
			// Builds the options on first use and reuses them for every page.
			if (options != null) {
				return options;
			}

			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.empty_photo)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.NONE_SAFE)
					.displayer(new FadeInBitmapDisplayer(300))
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			return options;
		}
	}

}
