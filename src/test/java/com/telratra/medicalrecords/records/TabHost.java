/*
 * Test activity that shows BaseFragment.newInstance(0) on its own, inside a FrameLayout built in
 * code.
 */
package com.telratra.medicalrecords.records;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.telratra.medicalrecords.ui.base.BaseFragment;
import com.telratra.medicalrecords.ui.base.BaseFragmentActivity;

/** Hosts the "get records" tab as MainActivity's pager does: BaseFragment.newInstance(0) in a BaseFragmentActivity. */
public class TabHost extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The transaction finds its container by id; android.R.id.custom is used so that no layout
        // resource is needed.
        content.setId(android.R.id.custom);
        setContentView(content);
        getSupportFragmentManager().beginTransaction().add(android.R.id.custom, BaseFragment.newInstance(0)).commit();
    }
}
