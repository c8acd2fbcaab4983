/*
 * Lets the user pick a hospital from the list stored locally for one city, refreshes that list
 * from the server, and returns the chosen entry's id to the caller. onCreate takes the city from
 * the current or located city. refreshHospitals then posts that city id to the server. On a
 * successful reply, the stored rows for that city are replaced and LoadHospitalsTask reads them
 * back into the list. cityId is the state shared by the task, the response handler and the
 * city-picker result. Tapping the location text opens the picker, and its result switches cityId
 * and repeats the refresh. Tapping a row finishes with result code 1001.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LocateManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.db.CityDbHelper;
import com.telratra.medicalrecords.entities.City;
import com.telratra.medicalrecords.entities.Location;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.RequestManager;
import com.telratra.medicalrecords.ui.activity.records.ChooseCityActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseHospital extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,HttpHelper.HttpCallback {
	private TextView locationView;
	ListView listView;
	/**
	 * Rows from the last LoadHospitalsTask run; onItemClick indexes it by list position, so it
	 * must stay in the same order as cityNames.
	 */
	List<City> cities;
	ArrayAdapter<String> adapter;
	private String TAG = "ChooseHospital";
	List<String> cityNames = new ArrayList<>();
	/**
	 * -1 means no city is known yet; onCreate then skips the server request and shows the default
	 * city text.
	 */
	int cityId = -1;
	private CharSequence label;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_hospital);
		LocateManager.locate(this);
		initViews();
		// The task is posted rather than run here, so it reads cityId at whatever time the handler
		// executes it.
		loadHospitals();
		// A city the user chose earlier takes priority over the located one.
		City city = Location.getInstance().currentCity != null ? Location.getInstance().currentCity
				: Location.getInstance().locationCity;
		if (city == null) {
			HeadToast.showMsg(this,
					R.string.location_fail,Toast.LENGTH_SHORT);
		} else {
			cityId = city.cid;
		}
		if (cityId != -1){
			refreshHospitals(cityId);
		} else {
			locationView.setText(R.string.default_city);
		}
		label = getLabelExtra();
	}

	private CharSequence getLabelExtra() {
		// The empty string is used only when there is no intent; a missing "label" extra with an
		// intent present gives null.
		return getIntent() != null ? getIntent().getCharSequenceExtra("label") : "";
	}

	private boolean matchesLabel(String labelViewText) {
		return label.equals(labelViewText);
	}

	public void initViews(){
		locationView = (TextView) findViewById(R.id.hospital_location);
		listView = (ListView) findViewById(R.id.hospital_listview);

		locationView.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		findViewById(R.id.backBtn).setOnClickListener(this);

		String city = Location.getInstance().cityName;
		locationView.setText(city);
	}

	private void refreshHospitals(int id) {
		// The stored list is shown first while the server request is still in progress.
		loadHospitals();
		Map<String, String> params = RequestManager.getParam(this);
		params.put("cityid", String.valueOf(id));
		// This activity is the callback, so the reply arrives in onResponse or onFailure.
		HttpHelper.postAsync(RequestUrls.URL_CITY_HOSPITALS, null, params, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.hospital_location:
                openChooseArea();
                break;
            default:
                break;
		}
	}

	public void openChooseArea() {
		Intent it = new Intent(this, ChooseCityActivity.class);
		// Request code 10 is the one onActivityResult checks, together with RESULT_OK.
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(it, 10);
	}

	/**
	 * 加载医院列表
	 */
	private void loadHospitals(){
		LoadHospitalsTask loadHospitalsTask = new LoadHospitalsTask(this);
		mHandler.post(loadHospitalsTask);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the area screen's RESULT_OK for request 10 changes the city. A missing "areaid"
		// gives -1.
		if (requestCode == 10 && resultCode == RESULT_OK){
			int areaid = data.getIntExtra("areaid", -1);
			String city = data.getStringExtra("choosecity");
			LogManager.d(TAG, "**********" + areaid);
			// The area id becomes the city id used for both the server query and the local filter.
			cityId = areaid;
			locationView.setText(city);
			refreshHospitals(this.cityId);
		}
	}



	@Override
	public void onFailure(Request request, IOException e) {
		LogManager.d(TAG,"获取医院名称请求失败 request: " + request.toString());
	}

	@Override
	public void onResponse(Response response) throws IOException {
		LogManager.d(TAG,"获取医院名称请求成功 response: " + response.toString());
		// Reading the body consumes it, so dataStr is the only copy parsed below.
		String dataStr = response.body().string();
		JSONArray dataArray;
		try {
			if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(dataStr)) {
				// Existing rows for the city are deleted before the new ones are inserted, so a
				// refresh replaces the set rather than adding to it: 3 stored rows and a reply of
				// 2 leave 2.
				List<City> cities = CityDbHelper.selecteAll(this, "cityId=" + this.cityId, null, false);
				if (cities != null){
					CityDbHelper.deleteAll(this, cities);
				}
				JSONObject json = new JSONObject(dataStr);
				dataArray = json.getJSONArray("data");
				LogManager.d(TAG, "获取医院名称请求成功3 dataArray: " + dataArray.toString());
				for (int i = 0; i < dataArray.length(); i++) {
					City city = JsonParseUtil.parseCity((JSONObject)dataArray.opt(i));
					// Tagging each entry with the current cityId lets the task's "cityId=" filter
					// find it.
					city.cityId = cityId;
					CityDbHelper.insert(this, city);
				}
				// Reloads so the list shows the rows just inserted.
				loadHospitals();
			} else {
				HeadToast.showMsg(this, "请检查网络",Toast.LENGTH_SHORT);
			}
			// This check runs whether or not the reply counted as successful.
			if (JsonParseUtil.parseIsLoginByOtherDevices(dataStr)){
				updateState(1);
				start2LoginRegister(this);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * 读出本地保存的列表并显示
	 */
	private class LoadHospitalsTask implements Runnable {
		private final Context context;

		LoadHospitalsTask(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			// 城市表里还有城市和别的城市的医院，只列出当前城市的
			cities = CityDbHelper.selecteAll(context, "cityId=" + cityId, null, false);
			// A null query result becomes an empty list, so the adapter and onItemClick never see
			// null.
			if (cities == null) {
				cities = new ArrayList<City>();
			}
			cityNames.clear();
			for (City city : cities) {
				cityNames.add(city.name);
			}
			// cityNames is reused and refilled, and each run builds a new adapter over it.
			adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, cityNames);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent resultIntent = new Intent();
		// The position lines up with cities because cityNames was built from it in the same order;
		// the row's cid is returned as "hid".
		resultIntent.putExtra("hid", cities.get(position).cid);
		LogManager.d(TAG, "==============");
		// The caller must check for result code 1001, not RESULT_OK.
		ChooseHospital.this.setResult(1001, resultIntent);
		finish();
	}
}
