/*
 * Lets the user pick a hospital or department name, or search hospitals, and returns the choice to
 * the calling activity. The caller's "extra" title sets one of three modes, which decides the
 * table queried, the input hint and which panels are shown. Names load on a worker thread into
 * allNames and letterGroups, then a MSG_UPDATE_LIST message makes uiHandler fill hospitalAdapter
 * on the main thread. Each typed character is checked against namePattern and reverted when it
 * fails; the text then filters the adapter and, 150 ms later, the view switches between the full
 * list, a header offering the typed text, and the recent-history list. A chosen name goes back
 * through setResultAndFinish with a hospital code that may be empty.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.DepartmentDbHelper;
import com.telratra.medicalrecords.db.HisHospitalDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.PinYinUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.entities.Department;
import com.telratra.medicalrecords.entities.HisHospital;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.Location;
import com.telratra.medicalrecords.ui.adapter.AutoSearchAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AutoPickActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "AutoPickActivity";
	private static final int MSG_UPDATE_LIST = 3;
	private static final int MODE_PICK_HOSPITAL = 0;
	private static final int MODE_PICK_DEPARTMENT = 1;
	private static final int MODE_SEARCH_HOSPITAL = 2;
	private CharSequence titleText;
	private EditText inputEdit;
	private ListView hospitalList;
	private ListView searchResultList;
	private RelativeLayout headerLayout;
	private TextView headerText;

	// 正则表达式
	private Pattern namePattern = Pattern.compile("^[\u4e00-\u9fa5a-zA-Z0-9\\·]+$");

	// 存放适配器数据的集合
	private List<String> hospitalNames = new ArrayList<String>();
	/**
	 * Holds up to ten names from the history table. The same list object is given to
	 * searchAdapter, and a footer tap clears it before calling notifyDataSetChanged.
	 */
	private List<String> recentNames = new ArrayList<String>();
	/**
	 * Filled on the worker thread in loadDataAsync and read on the main thread only after
	 * MSG_UPDATE_LIST is handled, which then hands the adapter a copy.
	 */
	private List<String> allNames = new ArrayList<String>();
	private List<Hospital> hospitals = new ArrayList<Hospital>();
	/**
	 * Never reset between clicks: it starts as "" and keeps the last matched code, so a name with
	 * no match is returned with whatever code was found before, or "" if none was found.
	 */
	private String hospitalCode = "";

	/**
	 * Replaced as a whole by the worker thread with PinYinUtil's result for allNames, and passed
	 * to hospitalAdapter in the same handler message.
	 */
	private List<Set<String>> letterGroups = new ArrayList<Set<String>>();

	private AutoSearchAdapter<String> hospitalAdapter;
	private AutoSearchAdapter<String> searchAdapter;

	private int mode = MODE_PICK_HOSPITAL;

	/**
	 * Guards the revert in onTextChanged. It is set just before setText(lastText), so the nested
	 * watcher calls skip the snapshot and the filtering, and the nested onTextChanged clears it
	 * again. Example: with text "ab" and the cursor at 2, the user types "!"; beforeTextChanged
	 * saves "ab" and 2, "ab!" fails the match, and the text goes back to "ab" with the cursor at
	 * 2.
	 */
	private boolean ignoreTextChange;
	private String lastText;
	private int lastCursorPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_choice_hospital);
		// The mode must be read before initViews, which picks hints and panels from it, and before
		// loadDataAsync, which picks the table.
		mode = readMode();
		initViews();
		// 获取数据
		loadDataAsync();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Compares the caller's "extra" title to two string resources. The pick_hospital text gives
	 * MODE_PICK_HOSPITAL, the search_hospital text gives MODE_SEARCH_HOSPITAL, and any other text
	 * gives MODE_PICK_DEPARTMENT. The same text is kept in titleText for the title view.
	 */
	private int readMode() {
		Intent intent=getIntent();
		CharSequence tittleText=intent.getCharSequenceExtra("extra");
		titleText=tittleText;

		if (tittleText.equals(getString(R.string.pick_hospital))) {
			return MODE_PICK_HOSPITAL;
		} else if (tittleText.equals(getString(R.string.search_hospital))) {
			return MODE_SEARCH_HOSPITAL;
		}
		return MODE_PICK_DEPARTMENT;
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		inputEdit = (EditText) findViewById(R.id.tv_auto);
		//医院列表
		hospitalList = (ListView) findViewById(R.id.list);
		//搜索结果列表
		searchResultList = (ListView) findViewById(R.id.search_result);
		headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
		headerText = (TextView) findViewById(R.id.item_tv);
		// Starts empty; names arrive only when uiHandler handles MSG_UPDATE_LIST.
		hospitalAdapter = new AutoSearchAdapter<String>(this, R.layout.auto_adapter_list_item, hospitalNames,
				100);
		inputEdit.addTextChangedListener(this);
		hospitalList.setAdapter(hospitalAdapter);
		hospitalList.setOnItemClickListener(this);
		headerLayout.setOnClickListener(this);
		searchResultList = (ListView) findViewById(R.id.search_result);
		//搜索结果列表添加历史地址
		recentNames = loadRecentHospitals();
		searchAdapter = new AutoSearchAdapter<String>(this, R.layout.auto_adapter_list_item,
				recentNames, 100);
		// The footer sits after the adapter's items, so in onItemClick a position equal to
		// searchAdapter.getCount() means the footer was tapped.
		View footerView = View.inflate(this, R.layout.list_footer, null);
		searchResultList.addFooterView(footerView);
		searchResultList.setAdapter(searchAdapter);
		searchResultList.setOnItemClickListener(this);

		if (mode == MODE_PICK_HOSPITAL || mode == MODE_SEARCH_HOSPITAL){
			inputEdit.setHint(R.string.toast_input_hospital_error);
		}else {
			inputEdit.setHint(R.string.toast_input_department_error);
		}


		// Search mode starts on the history list: the title bar is swapped for a cancel button,
		// and the full list stays hidden until the input produces matches.
		if (mode == MODE_SEARCH_HOSPITAL) {
			findViewById(R.id.layout_title).setVisibility(View.GONE);
			findViewById(R.id.tv_cancle).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_cancle).setOnClickListener(this);

			if (!recentNames.isEmpty()) {
				searchResultList.setVisibility(View.VISIBLE);
			}
			hospitalList.setVisibility(View.GONE);
		}

		title.setText(titleText);
		findViewById(R.id.btn_clear).setOnClickListener(this);
		findViewById(R.id.backBtn).setOnClickListener(this);
	}

	/**
	 * Keeps the last ten records in the order selectAll returns them. With 14 records it copies
	 * subList(4, 14), the records at indices 4 to 13. A null or empty result gives a new empty
	 * list.
	 */
	private List<String> loadRecentHospitals() {
		List<HisHospital> records = HisHospitalDbHelper.selectAll(this);

		List<HisHospital> aliveRecords = null;
		List<String> localRecords = new ArrayList<String>();

		if (records != null && !records.isEmpty()) {
			aliveRecords = new ArrayList<HisHospital>();
			final int RECENT_COUNT = 10;
			if (records.size() > RECENT_COUNT) {
				aliveRecords.addAll(records.subList(records.size() - RECENT_COUNT, records.size()));
			} else {
				aliveRecords.addAll(records);
			}
			for (HisHospital dr : aliveRecords) {
				localRecords.add(dr.name);
			}
			return localRecords;
		} else {
			return new ArrayList<String>();
		}
	}

	private void clearHistory() {
		HisHospitalDbHelper.deleteAll(this);
	}

	/**
	 * Doubling the quotes turns a name like O'Neil into the clause name='O''Neil'.
	 */
	private void removeHistory(String name) {
		// 转义单引号，避免名称中断SQL字符串
		String whereClause = "name='" + name.replace("'", "''") + "'";
		HisHospitalDbHelper.delete(this, whereClause);
	}

	/**
	 * Callers remove the name first and then insert it, so one row remains per name and it is the
	 * newly inserted one.
	 */
	private void addHistory(Context context, String name) {
		HisHospitalDbHelper.insert(context, new HisHospital(name));
	}


	/**
	 *	获取医院数据
	 */
	public void loadDataAsync() {
		// Database reads run off the main thread. The thread only fills allNames and letterGroups
		// and leaves all view changes to uiHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mode == MODE_PICK_HOSPITAL) {
					List<Hospital> hospitals = new ArrayList<Hospital>();
					String filter=getIntent().getStringExtra("filter");
					// A "filter" extra equal to "filter" limits the list to rows with isorder='0';
					// otherwise every hospital is loaded.
					if("filter".equals(filter)){
						hospitals = HospitalDbHelper.selectAll(AutoPickActivity.this, "isorder='0'", null, false);
					}else {
						hospitals = HospitalDbHelper.selectAll(AutoPickActivity.this);
					}

					for (Hospital h : hospitals) {
						LogManager.d(TAG, h.toString());
						allNames.add(h.name);
					}
				}else if (mode == MODE_SEARCH_HOSPITAL) {
					List<Hospital> hospitals = new ArrayList<Hospital>();
					// Without a current city the id is -1, which goes into the cityId condition as
					// is.
					int cityId = Location.getInstance().currentCity == null ? -1 : Location.getInstance().currentCity.cid;
					hospitals = HospitalDbHelper.selectAll(AutoPickActivity.this, "cityId='"+ cityId +"'", "id", true);
					for (Hospital h : hospitals) {
						LogManager.d(TAG, h.toString());
						allNames.add(h.name);
					}
				}else {
					List<Department> departments = DepartmentDbHelper.selecteAll(AutoPickActivity.this,
							"name!=''", null, false);
					for (Department d : departments) {
						allNames.add(d.name);
					}
				}

				letterGroups = PinYinUtil.getHanziSpellList(allNames);
				// Sent from the worker thread so that the adapter is changed only on the thread
				// that owns uiHandler.
				uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_LIST, 0);
			}
		}).start();
	}

	private void setResultAndFinish(CharSequence result,String hospitalcode) {

		Intent intent = new Intent();
		intent.putExtra("result", result);
		intent.putExtra("hospitalcode",hospitalcode);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so it is bound to the
	 * main thread's looper and handleMessage runs there.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_LIST:
				hospitalAdapter.addHanziSpellList(letterGroups);
				hospitalAdapter.addAll(new ArrayList<String>(allNames));
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_clear) {
			inputEdit.setText("");
		}else if (v.getId() == R.id.backBtn) {
			finish();
		}else if (v.getId() == R.id.layout_header) {

			// Typed text is accepted only when its length is 2 to 20 inclusive. "A" or a
			// 21-character name shows the mode's error toast instead, and an accepted name is
			// returned with an empty code.
			String typedName = headerText.getText().toString();
			if (typedName.length() >= 2 && typedName.length() <= 20) {
				setResultAndFinish(headerText.getText().toString(),"");
			} else {
				if (mode == MODE_PICK_HOSPITAL || mode == MODE_SEARCH_HOSPITAL) {
					HeadToast.showMsg(this, R.string.toast_hospital_name_error, Toast.LENGTH_SHORT);
				} else if (mode == MODE_PICK_DEPARTMENT) {
					HeadToast.showMsg(this, R.string.toast_department_name_error, Toast.LENGTH_SHORT);
				}
			}
		}else if (v.getId() == R.id.tv_cancle) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In search mode, a pick from the full list is also moved to the history table.
		if (parent.getId() == R.id.list) {
			String result = (String) parent.getAdapter().getItem(position);
			if (mode == MODE_SEARCH_HOSPITAL) {
				removeHistory(result);
				addHistory(this, result);
			}
			//从请求集合中获取医院，如果医院中有用户选择的医院，且该医院是优先式医院，那么点击该优先式医院获得该优先医院的编码
			String isFirst =getIntent().getStringExtra("isfirst");        //判断用户选择的医院是否是优先式医院
			// With "isfirst" equal to 1, the code is taken from the hospital of the clicked name in
			// the isorder='0' list. Otherwise hospitalCode keeps its earlier value, which starts as "".
			if (!Utils.isEmpty(isFirst) && Integer.parseInt(isFirst) == 1) {
				hospitals = HospitalDbHelper.selectAll(this, "isorder='0'", null, false);
				// If several hospitals share the clicked name, the last one in the list sets the
				// code.
				for (int i = 0; hospitals != null && i < hospitals.size(); i++) {
					if (result.equals(hospitals.get(i).name)) {
						hospitalCode = hospitals.get(i).code;
					}
				}
			}
			setResultAndFinish(result,hospitalCode);
		}else if (parent.getId() == R.id.search_result) {
			// Any position below the count is a history item; the footer position clears all
			// history.
			if (position != searchAdapter.getCount()) {
				String result = searchAdapter.getItem(position);
				removeHistory(result);
				addHistory(this, result);
				// History picks look up the code across every hospital, not only the isorder='0'
				// ones.
				hospitals = HospitalDbHelper.selectAll(this);
				for (int i = 0; hospitals != null && i < hospitals.size(); i++) {
					if (result.equals(hospitals.get(i).name)) {
						hospitalCode = hospitals.get(i).code;
					}
				}
				setResultAndFinish(result,hospitalCode);
			} else {
				// Clears the in-memory list and hides the view before deleting every history row.
				recentNames.clear();
				searchResultList.setVisibility(View.GONE);
				searchAdapter.notifyDataSetChanged();
				clearHistory();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Saves the text and cursor only for user edits, so a revert always returns to the text as
		// it was before the rejected keystroke.
		if (!ignoreTextChange) {
			lastCursorPos = inputEdit.getSelectionEnd();
			lastText = s.toString();
		}
		LogManager.d(TAG, "beforeTextChanged :  s : " + s + " start : " + start + " before :  count : " + count + " cur pos : "
				+ lastCursorPos);
	}

	@Override
	public void onTextChanged(final CharSequence s, int start, int before, int count) {
		LogManager.d(TAG, "onTextChanged :  s : " + s + " start : " + start + " before : " + before + " count : "
				+ count);
		if (!ignoreTextChange) {
			// Only insertions are checked; deleting characters is never reverted.
			if (count >= 1) {
				if (!namePattern.matcher(s.toString()).matches()) {
					ignoreTextChange = true;
					inputEdit.setText(lastText);
					inputEdit.setSelection(lastCursorPos);
					inputEdit.invalidate();
				}
			}

			// Reads the view rather than s, so after a revert the filter and the header get the
			// restored text.
			final CharSequence text = inputEdit.getText();
			// The header repeats the typed text so that tapping it can return a name that matches
			// nothing.
			headerText.setText(text);
			hospitalAdapter.getFilter().filter(text);
			// The filter publishes its results later. The 150 ms delay lets getCount reflect
			// the new text before the panels are switched.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 其他面板--有匹配结果，或者无结果但是输入为空
					if (mode == MODE_SEARCH_HOSPITAL || (hospitalAdapter.getCount() == 0 && !TextUtils.isEmpty(text))) {
					} else {
						// Outside search mode, any matches or an empty input show the full list.
						hospitalList.setVisibility(View.VISIBLE);
						headerLayout.setVisibility(View.GONE);
						searchResultList.setVisibility(View.GONE);
					}

					// 医院选择面板-- 无匹配结果，且输入不为空
					if (mode != MODE_SEARCH_HOSPITAL && hospitalAdapter.getCount() == 0 && !TextUtils.isEmpty(text)) {
						// Outside search mode, no match for non-empty text shows the header
						// offering the typed text.
						hospitalList.setVisibility(View.GONE);
						headerLayout.setVisibility(View.VISIBLE);
					}

					// 医院搜索面板--有匹配结果， 且输入不为空
					if (mode == MODE_SEARCH_HOSPITAL && hospitalAdapter.getCount() != 0 && !TextUtils.isEmpty(text)) {
						// In search mode, matches for non-empty text replace the history list with
						// the filtered list.
						hospitalList.setVisibility(View.VISIBLE);
						headerLayout.setVisibility(View.GONE);
						searchResultList.setVisibility(View.GONE);
					}

					// 医院搜索面板--输入为空
					if (mode == MODE_SEARCH_HOSPITAL && TextUtils.isEmpty(text)) {
						// In search mode, clearing the input returns to the history list, which
						// stays hidden when there is no history.
						hospitalList.setVisibility(View.GONE);
						if (!recentNames.isEmpty()) {
							searchResultList.setVisibility(View.VISIBLE);
						}
					}
				}
			}, 150);
		} else {
			ignoreTextChange = false;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		LogManager.d(TAG, "afterTextChanged :  s length : " + s.length() + "  to string ");

		// In search mode this method only ever hides the clear button; it never shows it.
		if (TextUtils.isEmpty(inputEdit.getText())) {
			findViewById(R.id.btn_clear).setVisibility(View.GONE);
		} else if (mode != MODE_SEARCH_HOSPITAL && !TextUtils.isEmpty(inputEdit.getText())) {
			findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
		}
	}
}
