/*
 * Shows a list of cities and returns the one the user picks to the caller as an activity result.
 * onCreate sets up the views and sends a city-list request. onResponse parses the hot and all-city
 * lists and rewrites the local city table. It then rebuilds cityList as three marker rows
 * (located, recent, hot) followed by every stored city sorted by pinyin, and posts a
 * CityListAdapter onto the ListView. Picks from the list, the grids, the located row and the
 * search screen all go through saveRecentCity and then chooseCityAndReturn.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.RecentCityDbHelper;
import com.telratra.medicalrecords.db.CityDbHelper;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LocateManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.PinYinUtil;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.ApiService;
import com.telratra.medicalrecords.entities.City;
import com.telratra.medicalrecords.entities.HotCity;
import com.telratra.medicalrecords.entities.Location;
import com.telratra.medicalrecords.entities.RecentCity;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.MyLetterListView;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择城市
 */
public class ChooseCityActivity extends BaseActivity implements
        View.OnClickListener, AbsListView.OnScrollListener, ApiCallbacks.ResponseCallback {
    private static final String TAG = "ChooseCityActivity";
    /**
     * Set true when the user touch-scrolls or flings the list, and reset to false when a letter on
     * the side bar is touched; onScroll only acts while it is true.
     */
    private boolean userScrolling = false;
    private static final int REQUEST_CODE_SEARCH = 1;
    private TextView currentCityText;
    /**
     * Maps each section title to the index of the first row in that section. The CityListAdapter
     * constructor rebuilds it, and the letter bar reads it to jump.
     */
    private HashMap<String, Integer> letterPositions;
    private TextView overlayText;
    private Handler handler;
    private ListView listView;
    private String defaultAreaName;
    private MyLetterListView letterListView;
    private HideOverlayTask hideOverlayTask;
    /**
     * Rows shown by the list: the three marker rows from addSpecialCities, then every stored city
     * in pinyin order.
     */
    private List<City> cityList;
    /**
     * Sorted copy of the city table, read back from the database in addSpecialCities, not the list
     * parsed from the response.
     */
    private List<City> allCities;
    /**
     * Holds HotCity objects added through addHotCities, which compiles because HotCity is a
     * subtype of City.
     */
    private List<City> hotCities;
    private BaseAdapter adapter;
    /**
     * Recent cities read from the database in loadRecentCities, at most three because of that
     * method's query.
     */
    private List<RecentCity> recentCities;

    /**
     * 按照拼音排序
     */
    @SuppressWarnings("rawtypes")
    private static final Comparator PINYIN_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            City city0 = (City) o1;
            City city1 = (City) o2;
            String word0 = city0.getPinyin();
            String word1 = city1.getPinyin();
            int c = word0.compareTo(word1);
            if (c == 0) {
                c = word0.compareTo(word1);
            }
            return c;
        }
    };

    /**
     * 获取下拉列表每个字母的位置
     */
    private String[] letterTitles;
    /**
     * The city-list URL doubles as the tag under which the request is registered by replaceRequest
     * and cancelled in onDestroy.
     */
    private static final String REQUEST_TAG = RequestUrls.URL_CITY_LIST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_city);
        // 定义ListView
        listView = (ListView) findViewById(R.id.list_view);
        // 要展示的城市列表
        cityList = new ArrayList<City>();
        // 热门城市
        hotCities = new ArrayList<City>();
        recentCities = new ArrayList<RecentCity>();

        findViewById(R.id.search_item).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
        // 城市
        currentCityText = (TextView) findViewById(R.id.city_cur);
        // 监听一些A,B,C的按钮
        letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
        letterListView.setOnTouchingLetterChangedListener(new LetterChangedListener());
        // 初始化汉语拼音首字母弹出提示框
        letterPositions = new HashMap<String, Integer>();
        handler = new Handler();
        hideOverlayTask = new HideOverlayTask();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows 0 to 2 are the located, recent and hot rows, whose clicks are handled
                // inside their own views, so only plain city rows from index 3 on are picked here.
                if (position >= 3) {// 前3个BUTTON
                    City city = (City) parent.getAdapter().getItem(position);
                    saveRecentCity(city);
                    chooseCityAndReturn(city);
                }
            }
        });

        // The adapter field is only created in showCityAdapter once the city list arrives, and
        // that method calls setAdapter again.
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        LocateManager.locate(this);
        // Runs before requestCityList, so defaultAreaName is already set when onResponse checks
        // it.
        showCurrentCity();
        initOverlay();
        requestCityList();
    }

    private void showCurrentCity() {
        // Falls back to the default area string when there is no current city or it has no name.
        // Only in that case is defaultAreaName set, and onResponse then seeds the recent list with
        // it.
        City area = Location.getInstance().currentCity;
        if (area != null && !TextUtils.isEmpty(area.name)) {
            currentCityText.setText(area.name);
        } else {
            defaultAreaName = getString(R.string.default_area2);
            currentCityText.setText(R.string.default_area2);
        }
    }


    private void requestCityList() {
        // The loading dialog opened here is dismissed in both onFailure and onResponse.
        showLoadingDialog(this);
        ApiService service = new ApiFactory<ApiService>().
                create(ApiFactory.ApiType.NONE);
        // 基础数据,不需要token
        Call call = service.getCityList(this, this);
        // Registered under REQUEST_TAG, the same tag onDestroy cancels.
        replaceRequest(REQUEST_TAG, call);
    }

    /**
     * 添加定位、最近、热门三个标题项及全部城市
     */
    private void addSpecialCities() {
        // Marker rows carry pinyin "0", "1" and "2". getSectionTitle maps these to 定位, 最近 and 热门,
        // and getItemViewType turns rows 0 to 2 into the three special row types.
        City locateCity = new City(-1, "定位", "0", -1);
        cityList.add(locateCity);
        City recent = new City(-1, "最近", "1", -1);
        cityList.add(recent);
        City hot = new City(-1, "热门", "2", -1);
        cityList.add(hot);
        //添加城市
        allCities = loadSortedCities();
        cityList.addAll(allCities);

    }

    private void saveCityList(List<City> cities) {
        // Replaces the whole city table by deleting every row and then inserting the new list.
        CityDbHelper.deleteAll(ChooseCityActivity.this);
        CityDbHelper.insertAll(ChooseCityActivity.this, cities);
    }

    // 保存最近的城市
    private void saveRecentCity(City city) {
        // Deleting any row with the same rid before inserting keeps one entry per city, and a
        // re-chosen city is stored again as a new row.
        RecentCityDbHelper.delete(ChooseCityActivity.this, "rid=" + city.cid);
        RecentCityDbHelper.insert(ChooseCityActivity.this, new RecentCity(city.cid,
                city.name, city.pinyin, city.isCustomer,
                city.isRegHospitalState));
    }

    private City findCityByName(String cityName, List<City> allCities) {
        // Linear scan that returns the first city whose name equals cityName, or null when none
        // match. TextUtils.equals does not throw on null names.
        for (City city : allCities) {
            if (TextUtils.equals(cityName, city.name)) {
                return city;
            }
        }
        return null;
    }

    /**
     * 热门城市.
     */
    private void addHotCities(List<HotCity> hotCities) {
        this.hotCities.addAll(hotCities);
    }

    /**
     * 加载数据库中存入的数据
     */
    private void loadRecentCities() {
        // The subquery keeps only the three rows with the largest id, so the recent grid never
        // shows more than three cities.
        recentCities.addAll(RecentCityDbHelper.selecteAll(ChooseCityActivity.this,
                "id IN (select id from RecentCity order by id desc"
                        + " limit 0, 3)", "id", true));
    }

    /**
     * 加载数据库中存入的数据
     */
    private List<City> loadSortedCities() {
        // Sorts a new list holding the helper's rows, leaving the list the helper returned in its
        // own order.
        List<City> copyCities = new ArrayList<City>();
        List<City> cities = CityDbHelper.selectAll(this);
        copyCities.addAll(cities);
        Collections.sort(copyCities, PINYIN_COMPARATOR); // 根据拼音进行排序
        return copyCities;
    }

    private void showCityAdapter(final List<City> cityList,
                                 final List<City> hotCities, final List<RecentCity> recentCities) {
        // 注意adapter也是自己实现的一个类
        mHandler.post(new Runnable() {
            public void run() {
                adapter = new CityListAdapter(
                        ChooseCityActivity.this, cityList, hotCities,
                        recentCities);
                listView.setAdapter(adapter);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 初始化汉语拼音首字母弹出提示框
     */
    private boolean overlayReady;

    private void initOverlay() {
        // Marks the overlay as set up; onScroll does nothing until this flag is true.
        overlayReady = true;
        overlayText = (TextView) findViewById(R.id.tv_overlay);
        overlayText.setVisibility(View.GONE);
    }

    private class LetterChangedListener implements
            MyLetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            // Touching the bar ends user scrolling, so onScroll does not act on the jumps that
            // setSelection causes.
            userScrolling = false;
            // "#" jumps to the top. Another letter jumps only when a section with that title
            // exists, so a letter with no cities leaves the list where it is.
            if (s.equals("#")) {
                listView.setSelection(0);
            } else {
                if (letterPositions.get(s) != null) {
                    int position = letterPositions.get(s);
                    listView.setSelection(position);
                }
            }
            overlayText.setText(s);
            overlayText.setVisibility(View.VISIBLE);
            // Removing the pending hide first restarts the one-second timer, so the overlay stays
            // up while the finger moves across letters.
            handler.removeCallbacks(hideOverlayTask);
            handler.postDelayed(hideOverlayTask, 1000);
        }
    }

    private void chooseCityAndReturn(final City city) {
        Intent data = new Intent();
        // The result carries four extras: areaid, choosecity, isCustomer and isRegHospitalState.
        data.putExtra("areaid", city.cid);
        data.putExtra("choosecity", city.name);
        data.putExtra("isCustomer", city.isCustomer);
        data.putExtra("isRegHospitalState", city.isRegHospitalState);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * A leading ASCII letter gives that letter in upper case, e.g. " beijing" trims to "beijing"
     * and gives "B". Otherwise the untrimmed string is compared with the marker codes "0" to "3".
     * Null, blank or any other input gives "#".
     */
    private String getSectionTitle(String pinyin) {
        String sectionTitile = "#";
        if (pinyin == null) {
            return sectionTitile;
        }
        if (pinyin.trim().length() == 0) {
            return sectionTitile;
        }
        String c = pinyin.trim().substring(0, 1);
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(c).matches()) {
            sectionTitile = (c + "").toUpperCase();
        } else if (pinyin.equals("0")) {
            sectionTitile = "定位";
        } else if (pinyin.equals("1")) {
            sectionTitile = "最近";
        } else if (pinyin.equals("2")) {
            sectionTitile = "热门";
        } else if (pinyin.equals("3")) {
            sectionTitile = "全部";
        }
        return sectionTitile;
    }


    private class HideOverlayTask implements Runnable {

        @Override
        public void run() {
            overlayText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The idle state leaves the flag unchanged, so it stays true after a scroll ends until the
        // letter bar is touched.
        if (scrollState == SCROLL_STATE_FLING
                || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            userScrolling = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (userScrolling && overlayReady) {
            // firstVisibleItem indexes cityList directly, which matches the adapter rows because
            // the adapter is built on this same list.
            cityList.get(firstVisibleItem).getName();

            String name = cityList.get(firstVisibleItem).getPinyin();
            // For rows 0 to 2, name stays the marker code. From row 3 on, it becomes the first
            // character, upper-cased, of PinYinUtil's result for the row's pinyin.
            if (firstVisibleItem >= 3) {
                name = PinYinUtil.getPinyin(name).substring(0, 1)
                        .toUpperCase();
            }
        }
    }

    private List<HotCity> parseHotCities(JSONArray hotCityArray) {
        // Missing fields fall back to id 0, iscustomer -1 and isreghospitalstate 0. The pinyin is
        // computed locally from the name, not taken from the response. hotCityArray must not be
        // null.
        List<HotCity> hotCities = new ArrayList<HotCity>();
        for (int i = 0; i < hotCityArray.length(); i++) {
            JSONObject cityObject = hotCityArray.optJSONObject(i);
            Integer cityId = cityObject.optInt("id");
            String name = cityObject.optString("name");
            int isCustomer = cityObject.optInt("iscustomer", -1);
            int isRegHospitalState = cityObject.optInt("isreghospitalstate", 0);
            String pinyin = PinYinUtil.getPinyin(name);
            hotCities.add(new HotCity(cityId, name, pinyin, isCustomer,
                    isRegHospitalState));
        }
        return hotCities;
    }

    /**
     * Uses the same field defaults and local pinyin as parseHotCities but builds plain City
     * objects; allCityArray must not be null.
     */
    private List<City> parseAllCities(JSONArray allCityArray) {
        List<City> allCities = new ArrayList<City>();
        for (int i = 0; i < allCityArray.length(); i++) {
            JSONObject cityObject = allCityArray.optJSONObject(i);
            Integer cityId = cityObject.optInt("id");
            String name = cityObject.optString("name");
            int isCustomer = cityObject.optInt("iscustomer", -1);
            int isRegHospitalState = cityObject.optInt("isreghospitalstate", 0);
            String pinyin = PinYinUtil.getPinyin(name);
            allCities.add(new City(cityId, name, pinyin, isCustomer,
                    isRegHospitalState));
        }
        return allCities;
    }

    /**
     * 打开城市搜索页面
     */
    private void openSearch() {
        Intent i_search = new Intent(this, SearchCitiyActivity.class);
        // The search result comes back in onActivityResult under REQUEST_CODE_SEARCH.
        startActivityForResult(i_search, REQUEST_CODE_SEARCH);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        showToast(this, "请检查网络", true);
    }

    @Override
    public void onResponse(Call call, Response response)
            throws IOException {
        LogManager.d(TAG, " onResponse : " + response.toString());
        dismissLoadingDialog();
        // An OkHttp body can be read only once, so it is read into jsonStr, and both logging and
        // parsing use that string.
        String jsonStr = response.body().string();
        LogManager.d(TAG, " onResponse : " + jsonStr);
        // Both the HTTP status and the payload's own success flag must pass.
        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(jsonStr)) {
            JSONObject jsonRoot = JsonParseUtil.parse2Json(jsonStr);
            JSONObject jsonData = jsonRoot.optJSONObject("data");
            JSONArray hotCityArray = jsonData.optJSONArray("hotcitylist");
            List<HotCity> hotCities = parseHotCities(hotCityArray);
            JSONArray allCityArray = jsonData.optJSONArray("allcustomercitylist");
            List<City> allCities = parseAllCities(allCityArray);

            // 使用默认定位在最近城市列表中插入
            if (!TextUtils.isEmpty(defaultAreaName)) {
                City city = findCityByName(defaultAreaName, allCities);
                if (city != null) {
                    saveRecentCity(city);
                }
            }

            // Order matters here. The table is rewritten before addSpecialCities reloads and sorts
            // it, and recent cities are saved before loadRecentCities reads them.
            saveCityList(allCities);

            addSpecialCities();
            addHotCities(hotCities);
            loadRecentCities();
            // this.hotCities is the field filled by addHotCities, not the local list parsed above
            // with the same name.
            showCityAdapter(cityList, this.hotCities, recentCities);

        } else {
            JSONObject jsonRoot = JsonParseUtil.parse2Json(jsonStr);
            if (jsonRoot != null) {
                jsonRoot.optString("msg");
            }
            // The error body is passed to handleCommonError. The msg value read above is not used.
            handleCommonError(jsonStr);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK with data from the search screen is passed on unchanged as this
        // screen's result, after which this screen closes. A cancelled search leaves it open.
        if (data != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SEARCH) {
                // 处理搜索页面的返回值
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending overlay hide and cancels the request still in flight, so neither runs
        // after destruction.
        handler.removeCallbacks(hideOverlayTask);
        cancelCall(REQUEST_TAG);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_item) {
            openSearch();
        } else if (v.getId() == R.id.backBtn) {
            finish();
        }
    }

    /**
     * Adapter for the main list. Its constructor also rebuilds the activity's letterPositions and
     * letterTitles, adding an entry wherever a row's section title differs from the one before it.
     * For example, rows 定位, 最近, 热门, "anshan", "aomen", "beijing" give 定位→0, 最近→1, 热门→2, A→3 and
     * B→5.
     */
    public class CityListAdapter extends BaseAdapter {

        private LayoutInflater inflater; // 动态布局映射
        private List<City> cities;
        private List<City> hotCities;
        private List<RecentCity> recentCities;
        private Context context;
        /**
         * Four view types keep ListView recycling from handing a special row's view to a city row.
         */
        final int VIEW_TYPE_COUNT = 4;
        /**
         * Holder of the city row currently being bound, shared across getView calls.
         */
        ItemHolder holder;


        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        public int getItemViewType(int position) {
            // Row 0 is the located city, 1 the recent grid, 2 the hot grid, and every later row is
            // type 3.
            return position >= 3 ? 3 : position;
        }


        public CityListAdapter(Context context, List<City> cities,
                               List<City> hotCities, List<RecentCity> recentCities) {

            this.inflater = LayoutInflater.from(context);
            this.cities = cities;
            this.context = context;
            this.hotCities = hotCities;
            this.recentCities = recentCities;
            letterPositions = new HashMap<String, Integer>();
            letterTitles = new String[cities.size()];

            for (int i = 0; i < cities.size(); i++) {
                // 当前汉语拼音首字母
                String currentStr = getSectionTitle(cities.get(i).getPinyin());
                // 上一个汉语拼音首字母，如果不存在为" "
                String previousStr = (i - 1) >= 0 ? getSectionTitle(cities
                        .get(i - 1).getPinyin()) : " ";
                if (!previousStr.equals(currentStr)) {
                    String name = getSectionTitle(cities.get(i).getPinyin());
                    letterPositions.put(name, i);
                    letterTitles[i] = name;
                }
            }
        }


        /**
         * Exact name match over every row, including the three marker rows.
         */
        private boolean isCityInList(String lngCity) {
            for (City city : cities) {
                if (city.name.equals(lngCity)) {
                    return true;
                }
            }
            return false;
        }


        public int getCount() {
            return cities.size();
        }

        public Object getItem(int position) {
            return cities.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            View itemView = null;

            // The special rows are inflated anew on every call; only type 3 rows reuse
            // convertView.
            if (type == 0) {
                itemView = inflater.inflate(R.layout.frist_list_item, null);
                final TextView lngCity = (TextView) itemView
                        .findViewById(R.id.lng_city);
                final String localCity = Location.getInstance().cityName;
                // With no located name the row shows locate_tip_3. A name not among the listed
                // cities shows locate_tip_4, and otherwise the name itself is shown.
                if (!TextUtils.isEmpty(localCity)) {
                    if (isCityInList(localCity)) {
                        lngCity.setText(Location.getInstance().cityName);
                    } else {
                        lngCity.setText(R.string.locate_tip_4);
                    }
                } else {
                    lngCity.setBackgroundColor(Color.TRANSPARENT);
                    lngCity.setText(R.string.locate_tip_3);
                }

                lngCity.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clicks are ignored while the row shows either tip text, so only a real
                        // located city can be picked.
                        if (lngCity
                                .getText()
                                .toString()
                                .equals(context.getString(R.string.locate_tip_4))
                                || lngCity.getText()
                                .toString()
                                .equals(context
                                        .getString(R.string.locate_tip_3))) {
                            return;
                        }
                        City city;
                        // With no locationCity, the city is looked up by name in the table, with
                        // single quotes doubled to keep the SQL string literal intact. A miss
                        // leaves city null, and nothing happens.
                        if (Location.getInstance().locationCity == null) {
                            city = CityDbHelper.selecte(context, "name='"
                                    + localCity.replace("'", "''") + "'", "id", true);
                        } else {
                            // Otherwise a City is built from locationCity, with its pinyin
                            // computed again from the name.
                            city = new City(
                                    Location.getInstance().locationCity.cid,
                                    Location.getInstance().locationCity.name,
                                    PinYinUtil.getPinyin(Location
                                            .getInstance().locationCity.name),
                                    Location.getInstance().locationCity.isCustomer,
                                    Location.getInstance().locationCity.isRegHospitalState);
                        }
                        if (city != null) {
                            saveRecentCity(city);
                            chooseCityAndReturn(city);
                        }
                    }
                });
            } else if (type == 1) {
                itemView = inflater.inflate(R.layout.recent_city, null);
                TextView recentHintView = (TextView) itemView
                        .findViewById(R.id.recentHint);
                GridView cityGrid = (GridView) itemView
                        .findViewById(R.id.recent_city);
                cityGrid.setAdapter(new RecentCityAdapter(context, recentCities));
                cityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        RecentCity rCity = (RecentCity) parent.getAdapter()
                                .getItem(position);
                        // Converted to City because saveRecentCity and chooseCityAndReturn take
                        // City; rid becomes the city id.
                        City city = new City(rCity.rid, rCity.name, rCity.pinyin,
                                rCity.isCustomer, rCity.isRegHospitalState);
                        saveRecentCity(city);
                        chooseCityAndReturn(city);
                    }
                });
                recentHintView.setText(R.string.recent_city_desc);
            } else if (type == 2) {
                itemView = inflater.inflate(R.layout.recent_city, null);
                GridView hotGrid = (GridView) itemView
                        .findViewById(R.id.recent_city);
                hotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        City city = (City) parent.getAdapter().getItem(position);
                        saveRecentCity(city);
                        chooseCityAndReturn(city);
                    }
                });
                // The hot grid's items are City objects, which its click listener casts back.
                hotGrid.setAdapter(new CityAdapter(context, hotCities));
                TextView hotHintView = (TextView) itemView
                        .findViewById(R.id.recentHint);
                hotHintView.setText(R.string.hot_city_desc);
            } else {
                if (convertView == null) {
                    itemView = inflater.inflate(R.layout.list_item, null);
                    holder = new ItemHolder();
                    holder.alphaView = (TextView) itemView.findViewById(R.id.alpha);
                    holder.nameView = (TextView) itemView
                            .findViewById(R.id.name);
                    itemView.setTag(holder);
                } else {
                    holder = (ItemHolder) convertView.getTag();

                    itemView = convertView;
                }

                // Always true here, since type 3 starts at row 3.
                if (position >= 1) {
                    holder.nameView.setText(cities.get(position).getName());
                    String currentStr = getSectionTitle(cities.get(position)
                            .getPinyin());
                    String previousStr = (position - 1) >= 0 ? getSectionTitle(cities
                            .get(position - 1).getPinyin()) : " ";
                    // Uses the same rule as the constructor, so "aomen" after "anshan" hides the
                    // header. Setting GONE matters because a recycled view may still show a header
                    // from an earlier row.
                    if (!previousStr.equals(currentStr)) {
                        holder.alphaView.setVisibility(View.VISIBLE);
                        holder.alphaView.setText(currentStr);
                    } else {
                        holder.alphaView.setVisibility(View.GONE);
                    }
                }
            }
            return itemView;
        }

        private class ItemHolder {

            TextView nameView;
            TextView alphaView;
        }
    }

    class RecentCityAdapter extends BaseAdapter {
        private List<RecentCity> recentCities;
        private LayoutInflater inflater; // 动态布局映射
        private Context context;

        public RecentCityAdapter(Context context,
                                 List<RecentCity> recentCities) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.recentCities = recentCities;
        }

        public int getCount() {
            return recentCities.size();
        }

        public Object getItem(int position) {
            return recentCities.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new item view on every call without reusing convertView.
            View itemView = inflater.inflate(R.layout.item_city, null);
            TextView btn = (TextView) itemView.findViewById(R.id.name);
            btn.setText(recentCities.get(position).name);
            return itemView;
        }
    }

    class CityAdapter extends BaseAdapter {
        private List<City> cities;
        private LayoutInflater inflater;
        private Context context;

        public CityAdapter(Context context, List<City> cities) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.cities = cities;
        }

        public int getCount() {
            return cities.size();
        }

        public Object getItem(int position) {
            return cities.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Like RecentCityAdapter, inflates a new view per call and shows only the city name.
            View itemView = inflater.inflate(R.layout.item_city, null);
            TextView btn = (TextView) itemView.findViewById(R.id.name);
            btn.setText(cities.get(position).getName());
            return itemView;
        }
    }

    /**
     * Plain name list that reuses convertView and keeps its TextView in a NameHolder tag. The
     * constructor argument replaces the field's initial empty list.
     */
    private class SimpleCityAdapter extends BaseAdapter {
        private List<City> cities = new ArrayList<City>();
        private LayoutInflater inflater;

        public SimpleCityAdapter(Context context, List<City> cities) {
            this.inflater = LayoutInflater.from(context);
            this.cities = cities;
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
            NameHolder nameHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, null);
                nameHolder = new NameHolder();
                nameHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(nameHolder);

            } else {
                nameHolder = (NameHolder) convertView.getTag();
            }
            nameHolder.nameView.setText(cities.get(position).getName());
            return convertView;
        }

        class NameHolder {

            TextView nameView;
        }
    }
}
