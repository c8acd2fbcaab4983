package com.telratra.medicalrecords.ui.activity.user;

import android.os.Bundle;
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
 * while the screen is open.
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
