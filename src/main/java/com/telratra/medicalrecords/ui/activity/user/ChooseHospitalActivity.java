/*
 * Lists the hospitals stored in the local database by name and returns the tapped one's "hid" with
 * RESULT_OK. The back button closes without setting a result. The hospital list and the adapter's
 * names are built in the same order, so one position indexes both. The activity also calls the
 * locator and shows the current city name above the list.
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
import com.telratra.medicalrecords.common.manager.LocateManager;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.Location;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 从本地保存的医院里选一家，它的 "hid" 以 RESULT_OK 返回
 */
public class ChooseHospitalActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private List<Hospital> hospitals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_hospital);
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The city name is read right after locate is called, and this activity never refreshes
        // it.
        LocateManager.locate(this);
        ((TextView) findViewById(R.id.hospital_location)).setText(Location.getInstance().cityName);
        hospitals = HospitalDbHelper.selectAll(this);
        // A null result becomes an empty list, so the loop below and onItemClick always have a
        // list to use.
        if (hospitals == null) {
            hospitals = new ArrayList<Hospital>();
        }
        List<String> names = new ArrayList<String>();
        for (Hospital hospital : hospitals) {
            names.add(hospital.name);
        }
        ListView listView = (ListView) findViewById(R.id.hospital_listview);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is a valid index into hospitals because the names were added in the same order.
        setResult(RESULT_OK, new Intent().putExtra("hid", hospitals.get(position).hid));
        finish();
    }
}
