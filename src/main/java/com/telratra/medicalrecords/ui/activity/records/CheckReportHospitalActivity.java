/*
 * Shows the current city's hospitals in one list split into three sections (nearby, last chosen,
 * all) and sends the picked hospital on to the next screen. The "label" extra decides both which
 * stored hospitals are listed and where a selection goes. onCreate starts locating, reads the
 * label and asks the server for the city's customer hospitals. onResponse fills the nearby and
 * last-chosen lists and replaces the city's stored hospitals with the nearby ones.
 * loadHospitalList then queries the local table and rebuilds the adapter. Choosing a city
 * publishes it through ObserversManager, with which this activity stays registered as a
 * city-change listener from onCreate until onDestroy.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.BarcodeApi;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.manager.LocateManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.db.HistoryOrderHospitalDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.entities.City;
import com.telratra.medicalrecords.entities.HistoryOrderHospital;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.LastHospital;
import com.telratra.medicalrecords.entities.Location;
import com.telratra.medicalrecords.listener.CityChangeListener;
import com.telratra.medicalrecords.ui.activity.user.QueryTypeActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckReportHospitalActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, CityChangeListener,ApiCallbacks.ResponseCallback {

	/**
	 * Key under which the customer-hospitals call is passed to addCall.
	 */
	private static final String REQUEST_TAG = RequestUrls.URL_CUSTOMER_HOSPITALS;
	private static final String TAG = "CheckReportHospitalActivity";

	/**
	 * Replaced by the result of the table query on every loadHospitalList run.
	 */
	private List<Hospital> hospitals = new ArrayList<Hospital>();
	/**
	 * This list and nearHospitals are refilled in place by onResponse, and the same instances go
	 * to each new adapter; the adapter may add a placeholder row to nearHospitals.
	 */
	private List<Hospital> lastHospitals = new ArrayList<Hospital>();
	private List<Hospital> nearHospitals = new ArrayList<Hospital>();

	private HospitalAdapter hospitalAdapter;
	private ListView listView;
	/**
	 * Compared against string resources to choose the table filter and the screen a selection
	 * opens; null makes every isLabel check false.
	 */
	private CharSequence label;
	/**
	 * Request codes told apart in onActivityResult; a successful REQUEST_QUERY_TYPE result also
	 * closes this screen.
	 */
	private static final int REQUEST_QUERY_TYPE = 14;
	private static final int REQUEST_CITY = 2;
	private static final int REQUEST_SEARCH_HOSPITAL = 15;

	private TextView currentCityView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_report_hospital);
		LocateManager.locate(this);
		initViews();
		label = getLabelExtra();
		// Sends nothing if Location has no current city yet; onDataRefresh asks again later.
		requestHospitals();
		registerListener();
	}

	@Override
	protected void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}

	/**
	 * Gives -1 when no city is known, which loadHospitalList and the intents below pass on as that
	 * value.
	 */
	private int getCurrentCityId() {
		int cityId;
		City area = Location.getInstance().currentCity;
		if (area != null) {
			cityId = area.cid;
		} else {
			cityId = -1;
		}
		return cityId;
	}

	private void initViews() {
		findViewById(R.id.backBtn).setOnClickListener(this);
		findViewById(R.id.search).setOnClickListener(this);
		findViewById(R.id.tv_location).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list_view);
		currentCityView = (TextView) findViewById(R.id.city_cur);
		listView.setOnItemClickListener(this);
		refreshLocationText();
	}

	private void refreshLocationText() {
		if(Location.getInstance().currentCity !=null) {
			((TextView)findViewById(R.id.tv_location)).setText(Location.getInstance().currentCity.name);
		}
	}

	private CharSequence getLabelExtra() {
		return getIntent() != null ? getIntent().getCharSequenceExtra("label")
				: "";
	}

	/**
	 * The loading dialog is shown only when a request is actually sent; onFailure and onResponse
	 * both dismiss it.
	 */
	protected void requestHospitals() {
		BarcodeApi barcodeApi = new ApiFactory<BarcodeApi>()
				.create(ApiFactory.ApiType.MEDICAL);

		City area = Location.getInstance().currentCity;
		if (area != null) {
			showLoadingDialog(this);
			Call request = barcodeApi.getCustomerHospitals(this, area.cid,
					Location.getInstance().latitude, Location.getInstance().longitude, this);
			addCall(REQUEST_TAG, request);
		}
	}

	/**
	 * The table query and setAdapter run in a Runnable posted to mHandler, not on the caller's
	 * thread.
	 */
	private void loadHospitalList() {

		mHandler.post(new Runnable() {
			public void run() {
				String queryString = "";
				int cityId = getCurrentCityId();
				// For city id 12 this gives cityId='12', which the branches below extend.
				String hospitalQueryCondition = "cityId="
						+ "'" + cityId + "'";

				// The four report labels share one filter: any of the four query flags set.
				if (isLabel(getString(R.string.report_scan))) {
					queryString = hospitalQueryCondition
							+ " AND (ismedicalcard='1' OR isbarcode='1' OR isMobile='1' OR isidcard='1')";
				} else if (isLabel(getString(R.string.report_phone_scan))) {
					queryString = hospitalQueryCondition
							+ " AND (ismedicalcard='1' OR isbarcode='1' OR isMobile='1' OR isidcard='1')";
				} else if (isLabel(getString(R.string.report_medical_card))) {
					queryString = hospitalQueryCondition
							+ " AND (ismedicalcard='1' OR isbarcode='1' OR isMobile='1' OR isidcard='1')";
				} else if (isLabel(getString(R.string.report_sfz_card))) {
					queryString = hospitalQueryCondition
							+ " AND (ismedicalcard='1' OR isbarcode='1' OR isMobile='1' OR isidcard='1')";
				} else if (isLabel(getString(R.string.pick_hospital))) {

					// Picking a hospital for a caller lists only barcode hospitals.
					queryString = hospitalQueryCondition
							+ " AND isbarcode='1'";
				} else if (isLabel(getString(R.string.medical_report))) {

					// Checkup reports filter on the checkup flag alone, not on the query flags.
					queryString = "ischeckup='1' AND cityId="
							+ "'" + cityId + "'";
				} else if (isLabel(getString(R.string.report_remaind))) {

					// Same as the report filter, except that the ID-card flag does not count.
					queryString = "(ismedicalcard='1' OR isbarcode='1' OR isMobile='1') AND cityId="
							 + "'" + cityId + "'";
				} else if (isLabel(getString(R.string.order_registration))) {
					queryString = hospitalQueryCondition
							+ " AND isorder='1'";
				} else {
					// An unmatched or missing label lists every hospital of the city.
					queryString = hospitalQueryCondition;
				}

				List<Hospital> list = null;
				// Without a city, only order registration and checkup reports still run the
				// filtered query (with cityId='-1'); every other label lists all stored rows
				// without a filter.
				if (cityId != -1) {
					list = HospitalDbHelper.selectAll(CheckReportHospitalActivity.this,
							queryString, "level", false);
				} else {

					if (isLabel(getString(R.string.order_registration))
							|| isLabel(getString(R.string.medical_report))) {
						list = HospitalDbHelper.selectAll(CheckReportHospitalActivity.this,
								queryString, "level", false);
					} else {
						list = HospitalDbHelper
								.selectAll(CheckReportHospitalActivity.this);
					}

				}
				hospitals = list;

				// A new adapter is built on each load, so its section positions always match the
				// lists passed in.
				hospitalAdapter = new HospitalAdapter(
						CheckReportHospitalActivity.this, hospitals,
						nearHospitals, lastHospitals);
				listView.setAdapter(hospitalAdapter);
			}
		});
	}

	private List<Hospital> getHistoryOrderHospitals() {
		List<Hospital> list = new ArrayList<Hospital>();
		// The subquery keeps the four highest ids; limit 0, 4 means offset 0 and count 4.
		List<HistoryOrderHospital> historyList = HistoryOrderHospitalDbHelper
				.selecteAll(this,
						"id IN (select id from HistoryOrderHospital order by id desc limit 0, 4)", "id", true);
		list.addAll(historyList);
		return list;
	}

	@SuppressWarnings("unused")
	private void saveHistoryOrder(Hospital hospital) {
		HistoryOrderHospital orderHospital = new HistoryOrderHospital(hospital);
		HistoryOrderHospitalDbHelper.insert(this, orderHospital);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			finish();
		} else if (v.getId() == R.id.search) {
			// The name picked there comes back under REQUEST_SEARCH_HOSPITAL as the "result"
			// extra.
			openActivityForResult(AutoPickActivity.class,
					REQUEST_SEARCH_HOSPITAL,
					getString(R.string.search_hospital));
		} else if (v.getId() == R.id.tv_location) {
			openActivityForResult(ChooseCityActivity.class, REQUEST_CITY, "");
		}
	}

	/**
	 * Exact, case-sensitive comparison of the label with a resolved string resource.
	 */
	private boolean isLabel(String target) {
		if (label == null) {
			return false;
		}
		return label.equals(target);
	}

	/**
	 * Lays the three lists out as one flat list; the first row of each section shows that
	 * section's title in its alpha view.
	 */
	public class HospitalAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;
		private List<Hospital> hospitals;
		private List<Hospital> nearList;
		private List<Hospital> lastList;
		ViewHolder holder;
		private List<Hospital> allItems;
		// start positions of the sections: nearby, last chosen, all hospitals
		private int[] sectionStarts = new int[3];

		/**
		 * Fixed at 1 and not read by any code of the adapter.
		 */
		final int headerSize = 1;

		/**
		 * @param hospitals
		 *            完整list
		 */
		public HospitalAdapter(Context context, List<Hospital> hospitals,
				List<Hospital> nearList, List<Hospital> lastList) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.nearList = nearList;
			this.lastList = lastList;
			this.hospitals = hospitals;
			// An empty nearby list gets a placeholder row so the nearby section always has a first
			// row; the row is added to the list passed in.
			if (nearList.isEmpty()) {
				Hospital hospital = new Hospital();
				hospital.name = "无";
				nearList.add(hospital);
			}
			allItems = mergeHospitals();

			// Example: 2 nearby, 3 last, 10 all gives starts 0, 2, 5, so rows 0-1, 2-4 and 5-14
			// form the sections; -1 marks a section with no rows.
			sectionStarts[0] = 0;

			if (!nearList.isEmpty()) {
				sectionStarts[1] = sectionStarts[0] + nearList.size();
			} else {
				sectionStarts[0] = -1;
			}
			if (!lastList.isEmpty()) {
				if (sectionStarts[1] != -1) {
					sectionStarts[2] = sectionStarts[1] + lastList.size();
				} else {
					sectionStarts[2] = sectionStarts[0] + nearList.size();
				}
			} else {
				sectionStarts[1] = -1;
			}

			// The all-hospitals start is set again here from the final values, overriding the one
			// set above.
			if (hospitals.isEmpty()) {
				sectionStarts[2] = -1;
			} else {
				if (sectionStarts[1] == -1) {
					sectionStarts[2] = sectionStarts[0] + nearList.size();
				} else if (sectionStarts[1] == -1 && sectionStarts[0] == -1) {
					sectionStarts[2] = 0;
				} else {
					sectionStarts[2] = sectionStarts[1] + lastList.size();
				}
			}
		}

		/**
		 * The order nearby, last, all must match sectionStarts, or headers would land on the wrong
		 * rows.
		 */
		private List<Hospital> mergeHospitals() {
			List<Hospital> list = new ArrayList<Hospital>();
			if (!nearList.isEmpty()) {
				list.addAll(nearList);
			}
			if (!lastList.isEmpty()) {
				list.addAll(lastList);
			}
			if (!hospitals.isEmpty()) {
				list.addAll(hospitals);
			}
			return list;
		}

		/**
		 * Rebuilds the rows from new hospitals but keeps the section starts computed in the
		 * constructor.
		 */
		public void setHospitals(List<Hospital> hospitals) {
			this.hospitals = hospitals;
			allItems = mergeHospitals();
			notifyDataSetChanged();
		}

		/**
		 * One view type is enough because headers are shown inside item rows, not as rows of their
		 * own.
		 */
		public int getViewTypeCount() {
			return 1;
		}

		public int getCount() {
			return allItems.size();
		}

		public Object getItem(int position) {
			return allItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused through the ViewHolder stored in the view's tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_hospital,
						null);
				holder = new ViewHolder();
				holder.alphaView = (TextView) convertView
						.findViewById(R.id.alpha);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (isSectionHeader(position)) {
				holder.alphaView.setVisibility(View.VISIBLE);
				int titleRes = getSectionTitleRes(position);
				if (titleRes != -1) {
					holder.alphaView.setText(titleRes);
				}
			} else {
				// The header is hidden again because a reused row may have been a header before.
				holder.alphaView.setVisibility(View.GONE);
			}
			holder.nameView.setText(allItems.get(position).name);
			return convertView;
		}

		/**
		 * A -1 start never matches, since positions start at 0.
		 */
		private boolean isSectionHeader(int position) {
			boolean found = false;
			for (int sectionStart : sectionStarts) {
				if (sectionStart == position) {
					found = true;
					break;
				}
			}
			return found;
		}

		/**
		 * Maps section index 0, 1, 2 to its title; a position that starts no section gives -1, and
		 * getView then leaves the title text unchanged.
		 */
		private int getSectionTitleRes(int position) {
			int index = -1;
			for (int i = 0; i < sectionStarts.length; i++) {
				if (sectionStarts[i] == position) {
					index = i;
					break;
				}
			}
			return index == 0 ? R.string.cur_location_hospital
					: index == 1 ? R.string.last_choose_hospital
							: index == 2 ? R.string.all_hospital : -1;
		}

		private class ViewHolder {
			TextView alphaView;
			TextView nameView;
		}

	}

	@SuppressWarnings("unchecked")
	private List<Hospital> parseHospitals(Gson gson,
			JSONArray dataArray) {
		// A reply without this array gives no hospitals.
		if (dataArray == null) {
			return new ArrayList<Hospital>();
		}
		LogManager.d(TAG, "dataArray: " + dataArray.toString());
		// TypeToken keeps the generic element type, so Gson builds Hospital objects rather than
		// maps.
		Type type = new TypeToken<ArrayList<Hospital>>() {
		}.getType();
		ArrayList<Hospital> list = gson
				.fromJson(dataArray.toString(), type);
		for (int i = 0; i < list.size(); i++) {
			Hospital orderHospital = list.get(i);
			// The server's id moves to hid, which selection passes on; id is reset to 0 and
			// isOrder to 0, the value the isorder='0' conditions in this class select on.
			orderHospital.hid = orderHospital.id;
			orderHospital.isOrder = 0;
			orderHospital.id = 0;
		}
		return list;
	}

	/**
	 * Each label group has its own fields in LastHospital; the name is returned only when the
	 * matching id is non-empty, else null.
	 */
	private String getQueryHospitalName(LastHospital lastHospital) {
		 
			if (lastHospital != null) {
				if (isLabel(getString(R.string.report_scan))
						|| isLabel(getString(R.string.report_phone_scan))
						|| isLabel(getString(R.string.report_medical_card))
						|| isLabel(getString(R.string.report_sfz_card))
						|| isLabel(getString(R.string.pick_hospital))) {
					if (!TextUtils.isEmpty(lastHospital.queryHospitalId)) {
						return lastHospital.queryHospitalName;
					}
				} else if (isLabel(getString(R.string.report_remaind))) {
					if (!TextUtils.isEmpty(lastHospital.remindHospitalId)) {
						return lastHospital.remindHospitalName;
					}
				} else if (isLabel(getString(R.string.medical_report))) {
					if (!TextUtils.isEmpty(lastHospital.physicalHospitalId)) {
						return lastHospital.physicalHospitalName;
					}
				} else if (isLabel(getString(R.string.order_registration))) {
					if (!TextUtils.isEmpty(lastHospital.orderHospitalId)) {
						return lastHospital.orderHospitalName;
					}
				}
			}
		 
		return null;
	}

	/**
	 * Same label-to-field mapping as getQueryHospitalName, but the id is returned even when empty.
	 */
	private String getQueryHospitalId(LastHospital lastHospital) {
		if (lastHospital != null) {
			if (isLabel(getString(R.string.report_scan))
					|| isLabel(getString(R.string.report_phone_scan))
					|| isLabel(getString(R.string.report_medical_card))
					|| isLabel(getString(R.string.report_sfz_card))
					|| isLabel(getString(R.string.pick_hospital))) {
				return lastHospital.queryHospitalId;
			} else if (isLabel(getString(R.string.report_remaind))) {
				return lastHospital.remindHospitalId;
			} else if (isLabel(getString(R.string.medical_report))) {
				return lastHospital.physicalHospitalId;
			} else if (isLabel(getString(R.string.order_registration))) {				
				return lastHospital.orderHospitalId;
			}
		}
		return null;
	}

	/**
	 * Checkup and reminder reports open ObtainRecordActivity, a pick for a caller returns hid and
	 * closes, and anything else goes to QueryTypeActivity.
	 */
	private void onHospitalSelected(int hospitalId, String hospitalName) {
		if (isLabel(getString(R.string.medical_report))) {
			Intent intent = new Intent(
					CheckReportHospitalActivity.this,
					ObtainRecordActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("label", getString(R.string.medical_report));
			intent.putExtra("extra", "");
			intent.putExtra("hid", hospitalId);
			startActivity(intent);
		} else if (isLabel(getString(R.string.report_remaind))) {
			int cityId = getCurrentCityId();
			Intent intent = new Intent(
					CheckReportHospitalActivity.this,
					ObtainRecordActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("label", getString(R.string.report_remaind));
			// Only the reminder path sends the city id, as a string such as "12" or "-1".
			intent.putExtra("extra", cityId + "");
			intent.putExtra("hid", hospitalId);
			startActivity(intent);
		} else if (isLabel(getString(R.string.pick_hospital))) {
			Intent intent = new Intent();
			intent.putExtra("hid", hospitalId);
			CheckReportHospitalActivity.this.setResult(Activity.RESULT_OK,
					intent);
			CheckReportHospitalActivity.this.finish();
		} else {
			openQueryType(hospitalId);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows hold the merged lists, so a position indexes nearby, then last, then all.
		Hospital hospital = (Hospital) hospitalAdapter.getItem(position);
		// the "无" placeholder in the first row is not selectable
		if (position != 0 || !hospital.name.equals("无")) {
			onHospitalSelected(hospital.hid, hospital.name);
		}
	}

	private void openQueryType(int hospitalId) {
		Intent intent = new Intent(CheckReportHospitalActivity.this,
				QueryTypeActivity.class);
		// The city id goes as a string, "-1" when no city is known.
		intent.putExtra("from", String.valueOf(getCurrentCityId()));
		intent.putExtra("hospital_id", hospitalId);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_QUERY_TYPE);
	}

	private void openActivityForResult(Class<?> clz, int request,
			CharSequence extra) {
		Intent intent = new Intent(CheckReportHospitalActivity.this, clz);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", extra);
		startActivityForResult(intent, request);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful result from QueryTypeActivity, or for request code 101, closes this screen
		// with RESULT_OK, passing success on to its caller.
		if ((requestCode == REQUEST_QUERY_TYPE || requestCode == 101)
				&& resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (requestCode == REQUEST_SEARCH_HOSPITAL
				&& resultCode == Activity.RESULT_OK) {
			String hosName = data.getStringExtra("result");
			if (hosName != null) {
				// Doubling single quotes keeps the name a valid SQL string literal: a'b becomes
				// a''b.
				hosName = hosName.replace("'", "''");
			}
			// Only rows with isorder='0' match, the kind onResponse stores.
			Hospital hospital = HospitalDbHelper.selecte(
					CheckReportHospitalActivity.this, "name='" + hosName
							+ "' AND isorder='0'", "id", true);
			if (hospital != null) {
				onHospitalSelected(hospital.hid, hospital.name);
			}
			// This screen closes whether or not a hospital was found, after any screen opened by
			// onHospitalSelected.
			finish();

		} else if (data != null && resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CITY) {
				// A missing areaid gives -1, the same value as no city.
				int areaid = data.getIntExtra("areaid", -1);
				String chooseCity = data.getStringExtra("choosecity");
				int isCustomer = data.getIntExtra("isCustomer", 0);
				int isRegHospitalState = data.getIntExtra("isRegHospitalState", 0);
				LogManager.d(TAG, "******主界面手动选择城市后返回的城市id****"
						+ areaid);
				// The Location singleton is shared, so other screens see the chosen city too.
				if (Location.getInstance().currentCity == null) {
					Location.getInstance().currentCity = new City();
				}
				Location.getInstance().currentCity.cid = areaid;
				Location.getInstance().currentCity.name = chooseCity;
				Location.getInstance().currentCity.isCustomer = isCustomer;
				Location.getInstance().currentCity.isRegHospitalState=isRegHospitalState;
				// Passes the new city id on to the listeners registered with ObserversManager.
				ObserversManager.getInstance().notifyCityChange(areaid);
			}
		} 
	}

	private void registerListener() {
		ObserversManager.getInstance().registerCityChangeListener(this);
	}

	private void unregisterListener() {
		ObserversManager.getInstance().unregisterCityChangeListener(this);
	}

	/**
	 * On a network failure the lists and the table stay as they were.
	 */
	@Override
	public void onFailure(Call request, IOException ioexception) {
		dismissLoadingDialog();
	}

	@Override
	public void onResponse(Call httprequest, Response httpresponse)
			throws IOException {
		LogManager.d(TAG, "获取医院名称请求成功 response: "
				+ httpresponse.toString());
		dismissLoadingDialog();

		// The body can be read only once, so it is kept as a string for both parsing and logging.
		String responseBody = httpresponse.body().string();
		LogManager.i(TAG, "获取所有客户医院接口返回实体为=" + responseBody);
		// Both the HTTP status and the success flag in the JSON body must pass.
		if (httpresponse.isSuccessful() && JsonParseUtil.parseIsSuccessful(responseBody)) {
			JSONObject obj = JsonParseUtil.parse2Json(responseBody);
			// The data field is read as a string and parsed again into an object.
			JSONObject dataObj = JsonParseUtil.parse2Json(obj
					.optString("data"));
			Gson gson = new Gson();
			JSONArray lastHospitalArray = dataObj.optJSONArray("lasthospital");
			List<Hospital> tempList = parseHospitals(gson, lastHospitalArray);
			lastHospitals.clear();
			lastHospitals.addAll(tempList);

			JSONArray nearHospitalArray = dataObj.optJSONArray("nearhospital");
			List<Hospital> nearList = parseHospitals(gson, nearHospitalArray);
			nearHospitals.clear();
			if (nearList != null) {
				nearHospitals.addAll(nearList);
			}
			// The city's customer hospitals replace the stored ones of the city: the all-hospitals
			// section, the hospital search and the report screens read them from the table.
			HospitalDbHelper.deleteAll(this, HospitalDbHelper.selectAll(this,
					"cityId='" + getCurrentCityId() + "' AND isorder='0'", null, false));
			HospitalDbHelper.insertAll(this, nearHospitals);
			// Runs after the insert, so the all-hospitals section already contains the new rows.
			loadHospitalList();
		} else if (!handleCommonError(responseBody)) {
			JSONObject obj = JsonParseUtil.parse2Json(responseBody);
			showToast(this, obj != null ? obj.optString("msg")
					: "", true);
		}
	}

	@Override
	public void onDataRefresh(int id) {
		requestHospitals();
		mHandler.post(new Runnable() {
			public void run() {
				refreshLocationText();
			}
		});
	}

	@Override
	public void onChange(int id, String msg) {
		// a code was read (e.g. a scanned report code): the last used hospitals may have changed
		requestHospitals();
	}

}
