package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.BloodTypeDbHelper;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.entities.BloodType;
import com.telratra.medicalrecords.ui.adapter.BloodTypeAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import java.util.List;

/**
 * Lists the blood types from BloodTypeDbHelper. They are read once in onCreate and are not reloaded
 * while the screen is open. The one tapped goes back to the caller.
 */
public class BloodTypeActivity extends BaseActivity {

	private ListView listView;
	private BloodTypeAdapter adapter;
	private static final String TAG = BloodTypeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_bloodtype);
		Utils.goBack(this);

		listView = (ListView) findViewById(R.id.list_departments);

		List<BloodType> items = BloodTypeDbHelper.selectAll(this);
		adapter = new BloodTypeAdapter(this, items);

		listView.setAdapter(adapter);
		// 选中的血型作为 "result" 以 RESULT_OK 返回
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("result", ((BloodType) adapter.getItem(position)).name));
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
