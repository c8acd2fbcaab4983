/*
 * Shows the relation names from a string array resource and returns the tapped one as "result"
 * with RESULT_OK. Leaving by the back control sets no result.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;

/**
 * 选择与就诊人的关系，选中的关系作为 "result" 以 RESULT_OK 返回
 */
public class ChooseRelationActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_page);
        Utils.goBack(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.choose_relation);
        ListView listView = (ListView) findViewById(R.id.list_view);
        // The adapter holds Strings, which is why onItemClick can cast getItemAtPosition to
        // String.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.relations)));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The caller receives the displayed text itself, not its index, so it gets the wording of
        // the current resources.
        setResult(RESULT_OK, new Intent().putExtra("result", (String) parent.getItemAtPosition(position)));
        finish();
    }
}
