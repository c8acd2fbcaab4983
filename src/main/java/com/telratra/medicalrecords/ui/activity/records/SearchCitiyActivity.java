/*
 * Lets the user pick a city by typing Chinese characters, letters or digits, and returns the
 * choice to the calling activity as a result. On open it loads every stored city into a filterable
 * search adapter, and up to ten recent searches into a history list whose footer clears the
 * history. Each edit is checked against namePattern and rolled back if it fails, then filtered in
 * the background by name or pinyin. 150 ms later a direct database lookup is tried if the filter
 * found nothing. Choosing a search result records it as a recent and a history city before
 * returning; tapping a history entry returns it directly.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.CityDbHelper;
import com.telratra.medicalrecords.db.SearchCityDbHelper;
import com.telratra.medicalrecords.db.RecentCityDbHelper;
import com.telratra.medicalrecords.common.utils.PinYinUtil;
import com.telratra.medicalrecords.entities.City;
import com.telratra.medicalrecords.entities.RecentCity;
import com.telratra.medicalrecords.entities.SearchCity;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class SearchCitiyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "SearchCitiyActivity";
	private EditText searchEdit;
	private ListView searchResultList;
	private ListView historyList;

	private List<City> allCities;
	private List<City> historyCities;
	private CityAdapter searchAdapter;
	CityAdapter historyAdapter;

	private TextView noResultView;

	/**
	 * Set just before the box is rolled back with setText, so the nested text callbacks that the
	 * rollback causes skip validation and filtering; the nested onTextChanged clears it again.
	 */
	private boolean ignoreTextChange;
	/**
	 * Text and cursor end captured in beforeTextChanged while not ignoring; used to restore the
	 * box when an edit fails namePattern.
	 */
	private String previousText;
	private int previousSelection;
	/**
	 * Accepts one or more CJK ideographs (U+4E00 to U+9FA5), ASCII letters, digits or the middle
	 * dot; an empty string does not match, but empty input is handled before this check.
	 */
	private Pattern namePattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_city);

		// 初始化视图
		searchEdit = (EditText) findViewById(R.id.tv_auto);
		searchResultList = (ListView) findViewById(R.id.search_result);
		historyList = (ListView) findViewById(R.id.search_his);
		noResultView = (TextView) findViewById(R.id.tv_noresult);

		findViewById(R.id.tv_cancle).setOnClickListener(this);

		// 加载数据
		allCities = loadAllCities();
		// The search list starts with every city, and each filter pass replaces the adapter's
		// list.
		searchAdapter = new CityAdapter(this, allCities);

		historyCities = loadHistory();
		historyAdapter = new CityAdapter(this, historyCities);

		searchResultList.setAdapter(searchAdapter);

		// 添加footview
		historyList.addFooterView(View.inflate(this, R.layout.list_footer, null));

		historyList.setAdapter(historyAdapter);
		// getCount reports only history cities, not the footer, so an empty history hides the
		// whole list, footer included.
		if (historyAdapter.getCount() == 0) {
			// 隐藏历史记录列表
			historyList.setVisibility(View.GONE);
		}

		searchResultList.setOnItemClickListener(this);
		historyList.setOnItemClickListener(this);

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence source, int start, int before, int count) {
				if ("".equals(source.toString())) {
					// A rollback to an empty box ends here, so the nested call resets the flag too.
					ignoreTextChange = false;
					// 显示历史记录列表
					if (historyAdapter.getCount() != 0) {
						historyList.setVisibility(View.VISIBLE);
					} else {
						historyList.setVisibility(View.GONE);
					}

					searchResultList.setVisibility(View.GONE);
					noResultView.setVisibility(View.GONE);

				} else {
					// 隐藏历史记录列表
					historyList.setVisibility(View.GONE);

					if (!ignoreTextChange) {

						// 输入了不合法的字符时恢复之前的文本
						if (count >= 1 && !namePattern.matcher(source.toString()).matches()) {
							ignoreTextChange = true;
							// setText fires the watcher again; with ignoreTextChange true, that
							// nested pass takes the else branch and clears the flag, so it runs no
							// filter of its own.
							searchEdit.setText(previousText);
							searchEdit.setSelection(previousSelection);
							searchEdit.invalidate();
						}

						// Read after any rollback, so the filter sees the restored text, not the
						// rejected one.
						final CharSequence text = searchEdit.getText();
						// Filtering runs on the filter's worker thread; its results arrive later
						// in publishResults on the UI thread.
						searchAdapter.getFilter().filter(text);

						// The 150 ms delay gives the asynchronous filter time to finish;
						// getFilteredCount reports the count from the last filter that completed
						// by then.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// 打开本页时还没有的城市（城市列表之后才存入）：没匹配上时再到城市表里按名称或拼音查
								if (searchAdapter.getFilteredCount() == 0 && !TextUtils.isEmpty(text)) {
									// Replaces the full city list with direct database matches and
									// swaps in a new adapter, so later filtering searches only
									// within these matches.
									allCities = new ArrayList<City>();
									searchCities(text.toString());
									searchAdapter = new CityAdapter(SearchCitiyActivity.this, allCities);
									searchResultList.setAdapter(searchAdapter);
								}
								// getCount on the current, possibly new, adapter decides between
								// showing the result list and the no-result message.
								if (searchAdapter.getCount() == 0 && !TextUtils.isEmpty(text)) {
									searchResultList.setVisibility(View.GONE);
									noResultView.setVisibility(View.VISIBLE);
								} else {
									searchResultList.setVisibility(View.VISIBLE);
									noResultView.setVisibility(View.GONE);
								}
							}
						}, 150);
					} else {
						ignoreTextChange = false;
					}

				}
			}

			@Override
			public void beforeTextChanged(CharSequence source, int start, int count, int after) {
				// Skipped while rolling back, so the saved state stays the last valid text rather
				// than the rejected one.
				if (!ignoreTextChange) {
					previousSelection = searchEdit.getSelectionEnd();
					previousText = source.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * Copies the helper's rows into a new list; a null result yields an empty list.
	 */
	private List<City> loadAllCities() {
		List<City> cities = new ArrayList<City>();

		List<City>  citiesResult = CityDbHelper.selectAll(this);
		if (citiesResult != null) {
			cities.addAll(citiesResult);
		}

		return cities;
	}

	/**
	 * Returns each city's pinyin in the same order as the given list.
	 */
	private List<String> extractPinyins(List<City> cities) {
		List<String> pinyins = new ArrayList<String>();

		for (City city : cities) {
			pinyins.add(city.pinyin);
		}

		return pinyins;
	}

	/**
	 * Deleting by rid before inserting keeps one recent row per city id, even when the same city
	 * is chosen again.
	 */
	private void saveRecentCity(City city) {
		// 删除此记录
		RecentCityDbHelper.delete(this, "rid=" + city.cid);
		// 添加数据
		RecentCityDbHelper.insert(this, new RecentCity(city.cid, city.name, city.pinyin, city.isCustomer, city.isRegHospitalState));
	}

	/**
	 * Deleting by cid first means a city searched again is stored once, not duplicated.
	 */
	private void saveHistoryCity(SearchCity city) {
		// 删除此记录
		SearchCityDbHelper.delete(this, "cid=" + city.cid);
		// 添加数据
		SearchCityDbHelper.insert(this, city);
	}

	private void clearHistory() {
		 SearchCityDbHelper.deleteAll(this);
	}

	/**
	 * Keeps only the last ten converted rows, in selectAll order. Example: 13 stored searches give
	 * subList(3, 13), the final ten.
	 */
	private List<City> loadHistory() {
		List<City> cities = new ArrayList<City>();
		List<SearchCity> histories = SearchCityDbHelper.selectAll(this);
		if (histories != null && !histories.isEmpty()) {
			// 转换为城市
			List<City> lists = toCities(histories);

			if (lists.size() > 10) {
				List<City> data = new ArrayList<City>();
				data.addAll(lists.subList(lists.size() - 10, lists.size()));

				cities.addAll(data);
			} else {
				cities.addAll(lists);
			}
		}

		return cities;
	}

	/**
	 * Null entries are dropped, so the result may be shorter than the input.
	 */
	private List<City> toCities(List<SearchCity> searchCities) {
		List<City> list = new ArrayList<City>();
		for (SearchCity searchCity : searchCities) {
			if (searchCity != null) {
				list.add(new City(searchCity.cid, searchCity.name, searchCity.pinyin, searchCity.isCustomer, searchCity.isRegHospitalState));
			}
		}
		return list;
	}

	/**
	 * Matches the keyword anywhere in name or pinyin, sorts with PINYIN_COMPARATOR and appends to
	 * allCities, which the caller has just reset.
	 */
	private void searchCities(String keyword) {
		String where = "name like \"%" + keyword
				+ "%\" or pinyin like \"%" + keyword + "%\"";

		List<City> lists = CityDbHelper.selecteAll(this, where, null, false);
		// 对数据进行排序
		Collections.sort(lists, PINYIN_COMPARATOR);

		allCities.addAll(lists);

	}

	/**
	 * Orders cities by the first character of their pinyin only. Cities sharing that letter
	 * compare equal, and because Collections.sort is stable they keep their query order. Pinyin
	 * must be non-null and non-empty, or substring throws.
	 */
	private static final Comparator PINYIN_COMPARATOR = new Comparator() {

		@Override
		public int compare(Object lhs, Object rhs) {
			return comparePinyin((City) lhs, (City) rhs);
		}

		public int comparePinyin(City lhs, City rhs) {
			String lhsSource = lhs.getPinyin();
			String rhsSource = rhs.getPinyin();
			String lhsFirstLetter = lhsSource.substring(0, 1);
			String rhsFirstLetter = rhsSource.substring(0, 1);
			// 比较字母
			int result = lhsFirstLetter.compareTo(rhsFirstLetter);
			if (result == 0) {
				return lhsFirstLetter.compareTo(rhsFirstLetter);
			}
			return result;
		}

	};

	/**
	 * The adapter's city list is replaced by each filter pass, while pinyinSets, built once in the
	 * constructor, is indexed in step with cityNames.
	 */
	private class CityAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<City> cities = new ArrayList<City>();
		private ArrayList<String> cityNames;
		/**
		 * One set of spellings per city from PinYinUtil, in the same order as the constructor's
		 * city list.
		 */
		private List<Set<String>> pinyinSets = new ArrayList<Set<String>>();
		private Context context;
		private CityFilter cityFilter;
		private final Object lock = new Object();

		/**
		 * pinyinSets is computed here from the initial list; its entry i must keep matching
		 * cityNames entry i in performFiltering.
		 */
		public CityAdapter(Context context, List<City> cities) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.cities = cities;
			// 提取拼音集合
			pinyinSets = PinYinUtil.getHanziSpellList(getCityNames());
		}

		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses the recycled row's ViewHolder, so findViewById runs only when a row is first
			// inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.iconView = (ImageView)convertView.findViewById(R.id.item_ic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.iconView.setVisibility(View.VISIBLE);
			holder.nameView.setText(cities.get(position).getName());
			return convertView;
		}

		private List<String> getCityNames() {
			List<String> cityNames = new ArrayList<String>();
			for (City city : cities) {
				cityNames.add(city.name);
			}

			return cityNames;
		}

		/**
		 * Looks up each name by exact match and keeps the rows found; output order follows the
		 * collection's iteration order, which for the HashSet from performFiltering is
		 * unspecified.
		 */
		private List<City> loadCitiesByName(Collection<String> name) {
			List<City> cities = new ArrayList<City>();
			for (String s : name) {
				City city = CityDbHelper.selecte(context, "name='" + s + "'", null, false);
				if (city != null) {
					cities.add(city);
				}
			}

			return cities;
		}

		/**
		 * Zero before any filter has run; otherwise the count from the last non-empty query, since
		 * an empty query leaves resultCount unchanged.
		 */
		public int getFilteredCount() {
			return cityFilter == null ? 0 : cityFilter.getResultCount();
		}

		public Filter getFilter() {
			if (cityFilter == null) {
				cityFilter = new CityFilter();
			}
			return cityFilter;
		}

		private class CityFilter extends Filter {
			int resultCount;

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();

				// cityNames is captured once, from the city list at the first filter, so later
				// filters keep searching the original names even after publishResults has narrowed
				// cities.
				if (cityNames == null) {
					synchronized (lock) {
						cityNames = new ArrayList<String>(getCityNames());
					}
				}

				// Both sides are lower-cased with the Chinese locale. A city matches if any of its
				// spellings, or its name, contains the query; for example, "jing" matches any city
				// one of whose spellings contains "jing".
				if (prefix != null && prefix.length() != 0) {
					String prefixString = prefix.toString().toLowerCase(Locale.CHINESE);

					ArrayList<String> values = cityNames;
					int count = values.size();

					// A set, so a name matched by several spellings, or listed twice, is loaded
					// only once.
					Set<String> newValues = new HashSet<String>(count);
					for (int i = 0; i < count; i++) {
						String name = values.get(i);
						String lowerName = name.toLowerCase(Locale.CHINESE);

						for (String pinyin : pinyinSets.get(i)) {
							if (pinyin.toLowerCase(Locale.CHINESE).indexOf(prefixString) != -1) {
								newValues.add(name);
							} else if (lowerName.indexOf(prefixString) != -1) {
								newValues.add(name);
							}
						}
					}

					List<City> newCities = loadCitiesByName(newValues);
					results.values = newCities;
					results.count = newCities.size();

					// Read later by getFilteredCount to decide on the database fallback.
					resultCount = newCities.size();

				} else {
					// An empty query returns the adapter's current list unchanged.
					synchronized (lock) {
						ArrayList<String> list = new ArrayList<String>(cityNames);
						results.values = cities;
						results.count = cities.size();
					}
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replaces the adapter's list with the filtered cities; an empty result
				// invalidates the list instead of only notifying a change.
				cities = (List<City>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}

			}

			public int getResultCount() {
				return resultCount;
			}

		}

		class ViewHolder {
			TextView nameView;
			ImageView iconView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both lists share this listener, so the view id tells them apart.
		if(parent.getId() == R.id.search_result){
			City currentCity = (City) parent.getAdapter().getItem(position);

            saveRecentCity(currentCity);//保存城市
            //保存到历史列表
            saveHistoryCity(new SearchCity(currentCity.cid, currentCity.name, currentCity.pinyin, currentCity.isCustomer, currentCity.isRegHospitalState));

			returnResult(currentCity);
		}else if(parent.getId() == R.id.search_his){
            // parent.getCount includes the footer, so the footer is the last position. Example:
            // three history cities plus the footer give a count of 4, and position 3 clears the
            // history.
            if (position == parent.getCount() - 1) {
                // 清空历史记录
                noResultView.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                // Clears the in-memory list the adapter shares, then the stored history.
                historyCities.clear();
                historyAdapter.notifyDataSetChanged();

                clearHistory();
            } else {

                City currentCity = (City) parent.getAdapter().getItem(position);

                returnResult(currentCity);
            }
		}
	}

	/**
	 * Returns the chosen city to the caller through these extras with RESULT_OK, then closes this
	 * screen.
	 */
	private void returnResult(City searchCity) {
		Intent intent = new Intent();
		intent.putExtra("areaid", searchCity.cid);
		intent.putExtra("choosecity", searchCity.name);
		intent.putExtra("isCustomer", searchCity.isCustomer);
		intent.putExtra("isRegHospitalState", searchCity.isRegHospitalState);

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancle:
			finish();
			break;

		default:
			break;
		}

	}

}
