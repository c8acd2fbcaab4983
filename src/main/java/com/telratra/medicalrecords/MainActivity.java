/*
 * Hosts the app's three main pages in a ViewPager under a bottom tab bar and a title bar; the
 * family header shows only on the middle page. Tab clicks, notification launches and onNewIntent
 * move the pager, and onPageSelected keeps the tab highlight, title and header in step with the
 * page. The header's more button opens a popup that starts the upload or family-manager screen or
 * shows a reused add-family dialog. That dialog's HTTP result is parsed into a Family, stored in
 * the database and broadcast through ObserversManager. A gesture-lock check runs at start and may
 * run again on resume, and two back presses within two seconds end the process.
 */
package com.telratra.medicalrecords;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.constance.StaticGlobalVariable;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.helper.UploaderHelper;
import com.telratra.medicalrecords.common.manager.ActivityManager;
import com.telratra.medicalrecords.common.manager.DeviceManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.ResponeUtil;
import com.telratra.medicalrecords.ui.activity.FamilyFragment;
import com.telratra.medicalrecords.ui.activity.records.UpLoadMedicalActivity;
import com.telratra.medicalrecords.ui.activity.user.FriendManagerActivity;
import com.telratra.medicalrecords.ui.activity.user.MessageCentreActivity;
import com.telratra.medicalrecords.ui.adapter.BaseFragmentAdapter;
import com.telratra.medicalrecords.ui.base.BaseFragmentActivity;
import com.telratra.medicalrecords.ui.view.FamilyAddDialog;

import java.io.IOException;

import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,View.OnClickListener {
	private static final String TAG = "MainActivity";

	/**
	 * Indexed by page position in onPageSelected, so its order and length must match the adapter's
	 * three pages.
	 */
	private static final int[] TITLES = new int[] { R.string.title_obtain_record,
		R.string.title_family_record,
		R.string.title_person_center };
	
	private ViewPager mPager;
	private LinearLayout mBottomLayout;		//底部布局
	private BaseFragmentAdapter mAdapter;	//适配器
	private TextView mTitle;				//标题
	private TextView obtain_txt;
	private TextView family_txt;
	private TextView person_txt;
	private RelativeLayout mFamilyTitleLayout;	//顶部标题布局
	
	private FamilyAddDialog addDialog;
	
	private Family curAddedFamily;
	public static ImageView iv_ic_warn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogManager.d(TAG, " oncreate !");
		setContentView(R.layout.activity_main);
		initViews();
		AppConfig.m_FIRST_TIME_SINCE_APP_START = true;		//标识应用启动后首次进入主界面
		gestureLockShow();		//首次进入：设置或验证手势密码
	}
	
	private void initViews(){
		mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);	//底部tab
		mAdapter = new BaseFragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// A limit of two keeps both neighbours of any page alive, so all three pages stay built.
		mPager.setOffscreenPageLimit(2);
		// Registered before the default page is set, so moving to page 1 below fires
		// onPageSelected, which sets up the tab, title and header.
		mPager.addOnPageChangeListener(this);
		
		mTitle = (TextView) findViewById(R.id.title);
		obtain_txt = (TextView) findViewById(R.id.obtain_txt);
		family_txt = (TextView) findViewById(R.id.family_txt);
		person_txt = (TextView) findViewById(R.id.person_txt);
		mFamilyTitleLayout = (RelativeLayout) findViewById(R.id.title_family_layout);
		
		//注册按钮监听事件
		findViewById(R.id.btn_more).setOnClickListener(this);
		findViewById(R.id.btn_bell).setOnClickListener(this);
		findViewById(R.id.tab_obtain).setOnClickListener(this);
		findViewById(R.id.tab_family).setOnClickListener(this);
		findViewById(R.id.tab_person).setOnClickListener(this);
		
		//在UI线程中切换到默认页
		runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				mPager.setCurrentItem(1);	//设置当前item为1 即我的家庭
			}
		});
		
		iv_ic_warn = (ImageView) findViewById(R.id.iv_ic_warn);
	}
	
	private void initIndicator(){
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);		//统计友盟
		if(isNeedShowLockByTimeInerval()){		//后台超过5分钟后回来，验证手势密码
			gestureLockShow();
		}
		
		Intent intent = getIntent();
		// onNewIntent does not replace the intent, so this sees the launch extras on every resume;
		// the notification flag is removed once handled.
		if(intent != null){
			// 判断是否从通知进入
			boolean isFromNotification = intent.getBooleanExtra("IsFromNotification", false);
			if(isFromNotification){		//通知进来的
				// Notification launches always land on page 1.
				mPager.setCurrentItem(1);
				intent.removeExtra("IsFromNotification");
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 手势密码界面返回：取消则退出，通过则本次启动不再验证
		if (requestCode == REQUEST_CODE_START_FOR_RESULT && resultCode == RESULT_CANCELED) {
			finish();
		} else if (requestCode == REQUEST_CODE_START_FOR_RESULT && resultCode == RESULT_OK) {
			AppConfig.m_FIRST_TIME_SINCE_APP_START = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * @param pos
	 * @Declare  设置底部tab的选中状态  当fragment滑动的时候 会改变
	 */
	private void setBottomTabHeightLight(int pos){
		// Marks exactly one child as selected, and an out-of-range pos leaves every state as it
		// was. E.g. pos 1 with three tabs selects child 1 and clears children 0 and 2.
		int childCount = mBottomLayout.getChildCount();
		if (pos < childCount) {
			for (int i = 0; i < childCount; i++) {
				View child = mBottomLayout.getChildAt(i);
				if (i == pos) {
					child.setSelected(true);
				} else {
					child.setSelected(false);
				}
			}
		}
	}
	
	private void setTitleText(int resID){
		mTitle.setText(resID);
	}
	
	/** 根据页面位置设置是否显示顶部家庭标题栏 */
	private void setTitleLayout(int pos){
		// Positions other than 0 to 2 leave the visibility unchanged.
		if(pos == 0)	//就诊记录
			mFamilyTitleLayout.setVisibility(View.GONE);
		else if(pos == 1)	//我的家庭
			mFamilyTitleLayout.setVisibility(View.VISIBLE);
		else if(pos == 2)	//我的账户
			mFamilyTitleLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Show pop dialog : upload , add new family , and families manager 
	 */
	private void showMoreDialog(){
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		
		// The top of the visible frame (below the status bar) plus the header height, so the popup
		// opens just under the header.
		int offset = frame.top + mFamilyTitleLayout.getHeight();	// 偏移量
		int margin = Utils.dip2px(this, 5);			// 边距
		View anchor = mFamilyTitleLayout.findViewById(R.id.btn_more);
		
		View popView = getLayoutInflater().inflate(R.layout.pup_dialog, null);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the whole activity window while the popup is open; the dismiss listener restores
		// full opacity.
		lp.alpha = 0.5f; 
		getWindow().setAttributes(lp);
		
		final PopupWindow popWind = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ,true);			
		// Setting a background drawable, even one with no bitmap, is what lets the
		// outside-touchable popup close on a touch outside it.
		popWind.setBackgroundDrawable(new BitmapDrawable(this.getResources(), (Bitmap) null));
		popWind.setOutsideTouchable(true);
		popWind.setAnimationStyle(android.R.style.Animation_Dialog);
		
		popWind.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f; 
				getWindow().setAttributes(lp);
			}
		});
		
		// With right-top gravity, x is the gap from the right edge and y the gap from the top.
		popWind.showAtLocation(anchor, Gravity.RIGHT|Gravity.TOP, margin, offset+DeviceManager.px2dip(this, 20));
		
		View.OnClickListener onClickListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_upload:
					LogManager.d(TAG, " btn upload");
					Intent it = new Intent(MainActivity.this, UpLoadMedicalActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(it);
					
					popWind.dismiss();
					break;
				case R.id.btn_families:
					LogManager.d(TAG, " btn family manager");
					popWind.dismiss();
					
					Intent intentFamMgr = new Intent(MainActivity.this, FriendManagerActivity.class); 
					intentFamMgr.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity( intentFamMgr );
					break;
					
				case R.id.btn_add:
					LogManager.d(TAG, " btn add family");
					
					FamilyFragment.flag = 2;	// 判断是我的就诊 还是家庭就诊
					
					// Storing the dialog here makes later calls to showAddFamilyDialog return this
					// same instance.
					addDialog = showAddFamilyDialog();
					addDialog .show();
					popWind.dismiss();
					break;
				}
			}
		};
		
		popWind.getContentView().findViewById(R.id.btn_upload).setOnClickListener(onClickListener);
		popWind.getContentView().findViewById(R.id.btn_families).setOnClickListener(onClickListener);
		popWind.getContentView().findViewById(R.id.btn_add).setOnClickListener(onClickListener);
	}

	private FamilyAddDialog showAddFamilyDialog(){

		if(addDialog != null){		// 如果对话框存在 直接返回
			return addDialog;
		}else{
			 // Built only on the first call; later calls return it with the same callbacks.
			 return new FamilyAddDialog(this, R.style.activity_dialog, new HttpHelper.HttpCallback() {
				@Override
				public void onResponse(Response response) throws IOException {
					LogManager.d(TAG, " onResponse : " + response.toString());
					
					dismissLoadingDialog();
					// The body can be read only once, so the string is kept for both the success
					// check and the parsing.
					String responeBody = response.body().string();		//拿到响应体信息
					LogManager.d(TAG, " onResponse : " + responeBody);
					
					response.request().urlString();
					
					// Success needs both a 2xx status and the success marker inside the JSON body;
					// otherwise ResponeUtil handles the failure message.
					if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(responeBody) ) {
						
						JSONObject json = JsonParseUtil.parse2Json(responeBody);	// 转成json对象
						JSONObject data = json.optJSONObject("data");
						Family family = JsonParseUtil.parseJsonObject2Family(data);

						// The family is saved locally, then broadcast with true to registered
						// listeners, and only then is the dialog cleared and closed.
						FamilyDbHelper.insert(MainActivity.this, family);		//存入数据库
						
						ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
						dismissAddDialog();		//dismiss对话框
					} else {
						//如果添加家庭号码失败,弹出对应的吐司提示
						ResponeUtil.parseResponeFailure(responeBody, R.string.toast_add_family_failure);
					}
				}

				@Override
				public void onFailure(Request request, IOException e) {
					// A network failure only toasts and hides the spinner; the dialog stays open
					// with what was typed.
					showToast(MainActivity.this, "请检查网络", true);
					dismissLoadingDialog();
				}
			}, 
			new FamilyAddDialog.OnButtonClickListner() {
				@Override
				public void onButtonClick(boolean isConform, Family family) {
					// 确认时显示等待加载动画
					if(isConform){
						showLoadingDialog(MainActivity.this);
						curAddedFamily = family;
					}
				}
			});
		}
	}
	
	private void dismissAddDialog(){
		// The widget work is posted through mHandler instead of running in the HTTP callback, so
		// that callback thread never touches the dialog directly.
		mHandler.post(new Runnable() {		//切换到主线程执行
			@Override
			public void run() {
				if(addDialog != null){
					addDialog.clearWidget();		//清空dialog窗口
					addDialog.dismiss();			//关闭dialog窗口
				}
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	
	@Override
	protected void onDestroy() {
		mPager.removeOnPageChangeListener(this);		
		ImageloaderHelper.clearCache();									//清除缓存	
		UploaderHelper.getInstance().cancel();							//上传图片取消
		ActivityManager.finishAll(this);								
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogManager.d(TAG, " on New Intent ");
		
		// A missing extra defaults to 1. E.g. 0 opens page 0, while 2 or a missing extra opens
		// page 1.
		int curItemPos = intent.getIntExtra("current_item", 1);
		String data = intent.getStringExtra("data");
		
		if(curItemPos == 0){
			mPager.setCurrentItem(0);
		}else{
			mPager.setCurrentItem(1);
		}
		
		// A non-empty data string is passed to item-selected listeners after the page switch.
		if(!TextUtils.isEmpty(data)){
			ObserversManager.getInstance().notifyOnFragmentItemSelectedListner(data);
		}
		super.onNewIntent(intent);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	/** 当前选中页改变时 更新底部tab、标题和顶部标题栏 */
	@Override
	public void onPageSelected(int position) {
		setBottomTabHeightLight(position);
		setTitleText(TITLES[position]);
		setTitleLayout(position);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_more:		//右上角打开按钮
			showMoreDialog();
			break;
		case R.id.btn_bell:		//右上角铃铛 打开通知中心
			// Hides the unread dot before opening the message centre.
			iv_ic_warn.setVisibility(View.GONE);//如果通知中心打开 隐藏红色小圆点标识
			Intent intent = new Intent(this, MessageCentreActivity.class);
			startActivity(intent);
			break;
		case R.id.tab_obtain:
			mPager.setCurrentItem(0);
			break;
		case R.id.tab_family:
			mPager.setCurrentItem(1);
			break;
		case R.id.tab_person:
			mPager.setCurrentItem(2);
			break;
		}
	}
	
	/**
	 * Time of the last handled back press; because it starts at 0, the first press always shows
	 * the toast.
	 */
	private long backTime;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		//监听返回键
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// E.g. presses at t and t+1500 ms: the first stores t and toasts, and the second
			// exits. A gap of exactly 2000 ms matches neither branch, so that press does nothing
			// but is still consumed.
			if(System.currentTimeMillis() - backTime > 2000){
				backTime = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
				
			}else if(System.currentTimeMillis() - backTime < 2000){
				
				backTime = System.currentTimeMillis();
				ImageLoader.getInstance().clearMemoryCache();
				StaticGlobalVariable.M_Process_STOP = true;
				finish();
				// Kills the process 100 ms after finish is requested, which ends any other
				// activities and background work along with it.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());
					} 
				}, 100);
			}
		}
		else {
			// Keys other than back get the default handling, while back is always consumed.
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
