/*
 * Shows the barcode and/or QR code that the title text tells the user to scan to print a report.
 * onCreate shows a loading dialog and sends the "params" extra through BarcodeApi.getBarcodeImage.
 * The callback dismisses the dialog and then does one of three things: it toasts a network error,
 * parses a "data" array of entries with "type" and "imagepath" and loads each image into its view
 * through ImageloaderHelper, or shows the unsupported layout when handleCommonError returns false.
 * View changes on the response path are posted through mHandler, and tapping the usage text opens
 * InstructionsActivity.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.BarcodeApi;
import com.telratra.medicalrecords.ui.activity.user.InstructionsActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoPrintActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "AutoPrintActivity";
	private final static String BARCODE_URL = RequestUrls.URL_BARCODE_IMAGE;


	/**
	 * One API client per activity, built by ApiFactory for the MEDICAL API type.
	 */
	private BarcodeApi reportApi = new ApiFactory<BarcodeApi>().create(ApiFactory.ApiType.MEDICAL);
	private ImageView barcodeImage, qrCodeImage;
	private TextView usageText,titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_auto_prin);
		bindViews();
		requestBarcode();
		super.onCreate(savedInstanceState);
	}

	private void bindViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		barcodeImage = (ImageView) findViewById(R.id.image_barcode);
		qrCodeImage = (ImageView) findViewById(R.id.image_barcode2);
		usageText = (TextView) findViewById(R.id.tv_usedescripter);
		titleText = (TextView) findViewById(R.id.tv_titlebroad);

		usageText.setOnClickListener(this);
	}

	private String getParamExtra(){
		// Passed to the request unchanged; getStringExtra gives null when the caller set no
		// "params".
		return getIntent().getStringExtra("params");
	}

	private void requestBarcode() {
		// Both callback paths dismiss the dialog shown here first, before any parsing.
		showLoadingDialog(this);
		reportApi.getBarcodeImage(this, getParamExtra(), new ApiCallbacks.ResponseCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogManager.d(TAG, "获取自助报告打印条形码/二维码地址----失败");
				AutoPrintActivity.this.dismissLoadingDialog();
				showToast(AutoPrintActivity.this, "请检查网络", true);
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				AutoPrintActivity.this.dismissLoadingDialog();
					// The body is read into a string once, then logged and reused for the checks
					// and the parsing, since an OkHttp body can be consumed only once.
					String remoteRawContent=response.body().string();
					LogManager.i(TAG, "获取自助报告打印条形码/二维码地址----成功"+"response: "+remoteRawContent);
					try {
						// Only a success body (status "0") is parsed. Any parse or lookup
						// exception is caught and printed, leaving both images hidden.
						if(response.isSuccessful() && isJsonValid(remoteRawContent)){
							// The status check and the parse both work on the same string.
							// getJSONArray throws when "data" is missing or is not an array.
							JSONObject jsonObject = new JSONObject(remoteRawContent);
							jsonObject.getString("data");
							final JSONArray array=jsonObject.getJSONArray("data");

							// The image views and title are updated only inside mHandler.post.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Each "data" entry's "type" selects the view: "0" is the
									// barcode (barcodeImage) and "1" is the QR code
									// (qrCodeImage). With two entries both are shown. With one,
									// the title names the code that was shown. Any other length
									// shows nothing and leaves the title unchanged.
									if(array.length()==2){
										// The loop fills views by type only, and the two-code
										// title is set after it whatever the two types are.
										for(int i=0;i<array.length();i++){
											JSONObject object=(JSONObject)array.opt(i);
											if(object.optString("type").equals("0")){
												barcodeImage.setVisibility(View.VISIBLE);
												ImageloaderHelper.display(object.optString("imagepath"), barcodeImage, buildImageOptions());
											}else if(object.optString("type").equals("1")){
												qrCodeImage.setVisibility(View.VISIBLE);
												ImageloaderHelper.display(object.optString("imagepath"), qrCodeImage, buildImageOptions());
											}
										}
										titleText.setText("扫描条形码或者二维码即可打印报告");
									}else if(array.length()==1){
										JSONObject object=(JSONObject)array.opt(0);
										if(object.optString("type").equals("0")){
											barcodeImage.setVisibility(View.VISIBLE);
											ImageloaderHelper.display(object.optString("imagepath"), barcodeImage, buildImageOptions());
											titleText.setText("扫描条形码即可打印报告");
										}else if(object.optString("type").equals("1")){
											qrCodeImage.setVisibility(View.VISIBLE);
											ImageloaderHelper.display(object.optString("imagepath"), qrCodeImage, buildImageOptions());
											titleText.setText("扫描二维码即可打印报告");
										}
									}

								}
							});
						} else if (!handleCommonError(remoteRawContent)) {
							// the hospital prints no reports by code
							mHandler.post(new Runnable() {
								// As on the success path, the unsupported layout is changed only
								// inside mHandler.post.
								@Override
								public void run() {
									showUnsupported(true);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

			}
		});
	}

	/**
	 * This activity only calls it with true, so the layout is never hidden again once shown.
	 */
	private void showUnsupported(boolean show){
		if(show){
			findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a new options object for each image. An empty imagepath shows R.drawable.empty_photo,
	 * images fade in over 300 ms, and they are cached in memory and on disk.
	 */
	private DisplayImageOptions buildImageOptions(){
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.empty_photo)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new FadeInBitmapDisplayer(300))
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
	}

	/**
	 * Hands the body check to JsonParseUtil.parseIsSuccessful; the caller combines the result with
	 * response.isSuccessful before parsing.
	 */
	private boolean isJsonValid(String response){
		return JsonParseUtil.parseIsSuccessful(response);
	}

	@Override
	public void onClick(View v) {
		// The two checks are separate ifs, but a view has only one id, so at most one branch runs.
		if (v.getId() == R.id.btn_back) {
			AutoPrintActivity.this.finish();
		}
		if (v.getId() == R.id.tv_usedescripter) {
			Intent intent=new Intent(AutoPrintActivity.this,InstructionsActivity.class);
			// SINGLE_TOP keeps a second InstructionsActivity from being stacked when one is
			// already at the top.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}
}
