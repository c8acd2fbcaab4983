package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.dao.DatabaseQuery;
import com.telratra.medicalrecords.dao.UserDao;
import com.telratra.medicalrecords.listener.FamilyChangeListener;
import com.telratra.medicalrecords.common.config.AppState;
import com.telratra.medicalrecords.common.event.EventDispatcher;
import com.telratra.medicalrecords.common.utils.ActivityHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.User;
import com.telratra.medicalrecords.ui.adapter.FamilyListAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectiPatientActivity extends BaseActivity implements
		FamilyChangeListener {

	List<Family> families = null;
	User user;
	FamilyListAdapter adapter;
	private Button addButton;
	private View emptyView;

	private CustomDialog dialog;
	ListView listView = null;

	private Family selectedFamily;

	private final String TAG = SelectiPatientActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_selectfriends);
		ActivityHelper.init(this);
		listView = (ListView) findViewById(R.id.list_friends);

		user = UserDao.query(SelectiPatientActivity.this, "state=0", null, false);

		// Self-registered members sort first, then higher familyid first, which lets
		// updateAppState stop at the first row in most cases.
		String sql = "select * from Family " + "where userID='" + user.getUserId()
				+ "' order by isregbyself desc,familyid desc";
		Cursor cursor = DatabaseQuery.rawQuery(this, sql);
		families = cursorToFamilyList(cursor);

		if ((families.size() == 0))
			showAddFamilyView();
		else
			updateAppState(families);

		if (families.size() == 0) {
			showAddFamilyView();
		}
		String from = getIntent().getStringExtra("extra");
		// A missing "extra" gives -1; a present value must be numeric or parseInt throws
		// NumberFormatException.
		int from_flag = (from == null) ? -1 : Integer.parseInt(from);
		adapter = new FamilyListAdapter(SelectiPatientActivity.this, families,
				from_flag);
		listView.setAdapter(adapter);

		// Registration lets onFamilyAdded and onFamilyUpdated be delivered; it is undone in
		// onDestroy.
		EventDispatcher.getInstance().register(this);
	}

	public void gotoaddfriend(View v) {
		Intent intent = new Intent(SelectiPatientActivity.this,
				AddPersonActivity.class);
		startActivity(intent);
	}

	/**
	 * With an empty list the loop never runs and patientMode keeps its previous value, so callers
	 * only pass a non-empty list.
	 */
	public void updateAppState(List<Family> familiess) {
		// Mode 1 as soon as a self-registered member is found, otherwise 2
		for (Family family : familiess) {
			if (family.isRegBySelf == 1) {
				AppState.patientMode = 1;
				break;
			} else {
				AppState.patientMode = 2;
			}
		}
	}

	@Override
	public void onFamilyAdded(Family family) {
		handler.post(new RefreshRunnable(this));
	}

	@Override
	public void onFamilyUpdated(Family family) {
		java.lang.String sql = "select * from Family " + "where userID='"
				+ user.getUserId() + "' order by isregbyself desc,familyid desc";
		Cursor cursor = DatabaseQuery.rawQuery(this, sql);
		families = cursorToFamilyList(cursor);
		if ((families.size() == 0))
			showAddFamilyView();
		else
			updateAppState(families);
		String from = getIntent().getStringExtra("extra");

		int from_flag = (from == null) ? -1 : Integer.parseInt(from);
		// A fresh adapter is built because families now refers to a new list, not the one the old
		// adapter holds.
		adapter = new FamilyListAdapter(SelectiPatientActivity.this, families,
				from_flag);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// The adapter is always created in onCreate, so it is set here.
		adapter.release();
		EventDispatcher.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * The cursor must be positioned on a row and contain every column read here, or getColumnIndex
	 * returns -1 and the getter fails.
	 */
	protected Family cursorToFamily(Cursor cursor) {
		Family family = new Family();
		family.familyId = cursor.getInt(cursor.getColumnIndex("familyid"));
		family.name = cursor.getString(cursor.getColumnIndex("name"));
		family.nickName = cursor.getString(cursor.getColumnIndex("nickName"));
		family.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
		family.cid = cursor.getString(cursor.getColumnIndex("cid"));
		family.isRegBySelf = cursor.getInt(cursor.getColumnIndex("isregbyself"));
		family.relation = cursor.getString(cursor.getColumnIndex("relation"));
		family.relationFlag = cursor.getString(cursor.getColumnIndex("relationflag"));
		family.insuranceId = cursor.getString(cursor.getColumnIndex("insuranceid"));
		family.medicalCardList = cursor.getString(cursor.getColumnIndex("medicalcardlist"));
		family.gender = cursor.getString(cursor.getColumnIndex("gender"));
		family.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
		family.headshotUrl = cursor.getString(cursor.getColumnIndex("headshoturl"));
		family.infoCompletion = cursor.getString(cursor.getColumnIndex("infocompletion"));
		family.createTime = cursor.getString(cursor.getColumnIndex("createtime"));
		family.age = cursor.getString(cursor.getColumnIndex("age"));
		family.userId = cursor.getInt(cursor.getColumnIndex("userID"));
		family.bloodType = cursor.getString(cursor.getColumnIndex("blood_type"));
		family.height = cursor.getString(cursor.getColumnIndex("height"));
		family.weight = cursor.getString(cursor.getColumnIndex("weight"));
		family.isRealName = cursor.getInt(cursor.getColumnIndex("isrealname"));
		return family;
	}

	/**
	 * 通过游标构造familyList
	 */
	protected List<Family> cursorToFamilyList(Cursor cursor) {
		List<Family> familyList = new ArrayList<Family>();
		if (cursor != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped;
			// a null cursor also yields an empty list.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				familyList.add(cursorToFamily(cursor));
				cursor.moveToNext();
			}
		}
		return familyList;
	}

	final void showAddFamilyView() {
		emptyView = findViewById(R.id.ll_addSelfOrFriend);
		emptyView.setVisibility(View.VISIBLE);
		// The list then shows this view whenever its adapter is empty.
		listView.setEmptyView(emptyView);
		addButton = (Button) findViewById(R.id.addSelfOrFriend);
		addButton.setOnClickListener(new AddButtonClickListener(this));
	}
}
