/*
 * Pages through full images passed as parallel string arrays of URLs and thumbnails in the intent,
 * creating one ImageDetailFragment per page from the entries at that position. The indicator shows
 * the current page number and total, and chooseItemOrgUrl tracks the URL of the selected page. The
 * start page comes from the intent index unless saved state holds a position, which wins. Back key
 * release, gesture-lock results and destruction decide the result returned to the caller and stop
 * the shared image loader.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.ui.base.BaseFragmentActivity;
import com.telratra.medicalrecords.ui.view.CustomViewPager;

public class ImagePagerActivity extends BaseFragmentActivity {

    public static final String EXTRA_IMAGE_INDEX = "image_index";
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    /**
     * The key string is spelled as shown, so senders must use this constant rather than retyping
     * the text.
     */
    public static final String EXTRA_IMAGE_THUMBNAIL = "iamge_thumbnail";

    private static final String STATE_POSITION = "STATE_POSITION";

    private final static String TAG = "ImagePagerActivity";

    private CustomViewPager mPager;
    private TextView indicator;

    private int pagerPosition;
    private String chooseItemOrgUrl = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_detail_pager);

        // Defaults to page 0 when the extra is missing; a saved position replaces it below.
        pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        final String[] urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
        final String[] thumbnail = getIntent().getStringArrayExtra(EXTRA_IMAGE_THUMBNAIL);

        mPager = (CustomViewPager) findViewById(R.id.pager);
        final ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), thumbnail, urls);
        mPager.setAdapter(mAdapter);

        indicator = (TextView) findViewById(R.id.indicator);
        // Starts the indicator at 1 out of the adapter count; onPageSelected rewrites it whenever
        // the pager reports a selected page.
        CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
        indicator.setText(text);
        // 更新下标
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so position 2 of 5 pages shows page 3 and total 5.
                CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter().getCount());
                indicator.setText(text);

                LogManager.i(TAG, "测试" + "pagerPosition=" + position);
                // urls must be at least as long as the adapter count; "" + turns a null element
                // into the text "null".
                chooseItemOrgUrl = "" + urls[position];
                LogManager.i(TAG, "当前选择的" + "chooseItemOrgUrl=" + chooseItemOrgUrl + ">" + "pagerPosition=" + pagerPosition);
            }
        });
        // A position saved by onSaveInstanceState takes priority over the intent index.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        mPager.setCurrentItem(pagerPosition);
        LogManager.i(TAG, "测试" + "pagerPosition=" + pagerPosition);
        // urls must be non-null and pagerPosition within its bounds, or this index throws.
        chooseItemOrgUrl = "" + urls[pagerPosition];

    }


    @Override
    protected void onResume() {
        // Checks the gesture lock before super.onResume runs, using helpers from the base
        // activity.
        if (isNeedShowLockByTimeInerval()) {
            gestureLockShow();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the visible page so that onCreate reopens on it after recreation.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    /**
     * Count comes from fileList alone; thumbnails is indexed with the same position, so it must be
     * at least as long.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public String[] fileList;
        public String[] thumbnails;
        public ImagePagerAdapter(FragmentManager fm, String[] thumbnails, String[] fileList) {
            super(fm);
            this.fileList = fileList;
            this.thumbnails = thumbnails;
        }

        @Override
        public int getCount() {
            // A missing URL array gives zero pages instead of failing.
            return fileList == null ? 0 : fileList.length;
        }

        @Override
        public Fragment getItem(int position) {
            String url = fileList[position];
            String thumbnail = thumbnails[position];
            return ImageDetailFragment.newInstance(thumbnail, url);
        }

    }


    @Override
    protected void onDestroy() {
        // Stops the shared image loader once the pager closes, since its pages are loaded through
        // it.
        ImageloaderHelper.stop();
        super.onDestroy();
        LogManager.i(TAG, "on destroy !");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Releasing back sets RESULT_OK for the caller before the default handling closes the
            // screen.
            setResult(RESULT_OK);
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled gesture-lock result closes this screen too and passes RESULT_CANCELED
        // back. An OK result clears AppConfig's first-time flag.
        if (requestCode == REQUEST_CODE_START_FOR_RESULT && resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (requestCode == REQUEST_CODE_START_FOR_RESULT && resultCode == RESULT_OK) {
            AppConfig.m_FIRST_TIME_SINCE_APP_START = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
