/*
 * Shows the current user's family members in a list, reading them from the local Family table and
 * reading them again whenever ObserversManager reports a member added or removed. onCreate loads
 * the user whose state is 0, queries that user's rows, turns each cursor row into a Family, and
 * sets AppConfig.patientMode through updateAppState. An addition is posted to mHandler as a
 * RefreshRunnable, which reuses onRemoveFamily to rebuild the list and a fresh adapter. An empty
 * list shows the add view, whose button opens AddPersonActivity.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.listener.OnFamiliesChangeListener;
import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.adapter.FamilyListAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectiPatientActivity extends BaseActivity implements
		OnFamiliesChangeListener {

	List<Family> families = null;
	UserEntity user;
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
		Utils.goBack(this);
		listView = (ListView) findViewById(R.id.list_friends);

		// getUid is called on the result with no null check, so a user row with state=0 must exist
		// before this screen opens.
		user = UserEntityDbHelper.selecte(SelectiPatientActivity.this, "state=0", null, false);

		// Sorting isregbyself descending puts the self-registered member (value 1) first; ties are
		// then ordered newest familyid first.
		String sql = "select * from Family " + "where userID='" + user.getUid()
				+ "' order by isregbyself desc,familyid desc";
		Cursor cursor = FamilyDbHelper.execQuery(this, sql);
		families = cursorToFamilyList(cursor);

		if ((families.size() == 0))
			showAddFamilyView();
		else
			updateAppState(families);

		if (families.size() == 0) {
			showAddFamilyView();
		}
		String from = getIntent().getStringExtra("extra");
		// The "extra" string becomes the adapter's flag: "2" gives 2, no extra gives -1, and a
		// non-numeric string throws NumberFormatException.
		int from_flag = (from == null) ? -1 : Integer.parseInt(from);
		adapter = new FamilyListAdapter(SelectiPatientActivity.this, families,
				from_flag);
		listView.setAdapter(adapter);

		// Registration lets onAddFamilies and onRemoveFamily be delivered; it is undone in
		// onDestroy.
		ObserversManager.getInstance().registerOnFamiliesChangListener(this);
	}

	public void gotoaddfriend(View v) {
		Intent intent = new Intent(SelectiPatientActivity.this,
				AddPersonActivity.class);
		startActivity(intent);
	}

	/**
	 * Example: flags [0, 1] set the mode to 2 and then to 1 before stopping. An empty list leaves
	 * patientMode unchanged.
	 */
	public void updateAppState(List<Family> families) {
		// Mode 1 as soon as a self-registered member is found, otherwise 2
		for (Family family : families) {
			if (family.isregbyself == 1) {
				AppConfig.patientMode = 1;
				break;
			} else {
				AppConfig.patientMode = 2;
			}
		}
	}

	@Override
	public void onAddFamilies(Family family) {
		// The reload is handed to mHandler rather than run inside the observer callback.
		mHandler.post(new RefreshRunnable(this));
	}

	@Override
	public void onRemoveFamily(Family family) {
		// The family argument is never read; the whole list is queried again with the same query
		// as onCreate, so RefreshRunnable can pass null.
		String sql = "select * from Family " + "where userID='"
				+ user.getUid() + "' order by isregbyself desc,familyid desc";
		Cursor cursor = FamilyDbHelper.execQuery(this, sql);
		families = cursorToFamilyList(cursor);
		if ((families.size() == 0))
			showAddFamilyView();
		else
			updateAppState(families);
		String from = getIntent().getStringExtra("extra");

		int from_flag = (from == null) ? -1 : Integer.parseInt(from);
		// A new adapter is built over the newly read list and set on the ListView in place of the
		// earlier one.
		adapter = new FamilyListAdapter(SelectiPatientActivity.this, families,
				from_flag);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// The adapter is released before the activity stops listening for family changes.
		adapter.release();
		ObserversManager.getInstance().unRegisterOnFamiliesChangListener(this);
		super.onDestroy();
	}

	protected Family cursorToFamily(Cursor cursor) {
		Family family = new Family();
		// Column names must match the Family table exactly, and several differ from the field
		// names, such as relationflag, infocompletion and blood_type.
		family.fid = cursor.getInt(cursor.getColumnIndex("familyid"));
		family.name = cursor.getString(cursor.getColumnIndex("name"));
		family.nickName = cursor.getString(cursor.getColumnIndex("nickName"));
		family.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
		family.cid = cursor.getString(cursor.getColumnIndex("cid"));
		family.isregbyself = cursor.getInt(cursor.getColumnIndex("isregbyself"));
		family.relation = cursor.getString(cursor.getColumnIndex("relation"));
		family.relationFlag = cursor.getString(cursor.getColumnIndex("relationflag"));
		family.insuranceid = cursor.getString(cursor.getColumnIndex("insuranceid"));
		family.medicalcardlist = cursor.getString(cursor.getColumnIndex("medicalcardlist"));
		family.gender = cursor.getString(cursor.getColumnIndex("gender"));
		family.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
		family.headshoturl = cursor.getString(cursor.getColumnIndex("headshoturl"));
		family.infoCompletion = cursor.getString(cursor.getColumnIndex("infocompletion"));
		family.createtime = cursor.getString(cursor.getColumnIndex("createtime"));
		family.age = cursor.getString(cursor.getColumnIndex("age"));
		family.userID = cursor.getInt(cursor.getColumnIndex("userID"));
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
			// On an empty cursor moveToFirst leaves isAfterLast true, so the loop adds nothing.
			// The cursor is closed here, so callers must not use it afterwards.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				familyList.add(cursorToFamily(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return familyList;
	}

	final void showAddFamilyView() {
		emptyView = findViewById(R.id.ll_addSelfOrFriend);
		emptyView.setVisibility(View.VISIBLE);
		// With the empty view set, the ListView shows it whenever the adapter has no rows.
		listView.setEmptyView(emptyView);
		addButton = (Button) findViewById(R.id.addSelfOrFriend);
		addButton.setOnClickListener(new AddButtonClickListener(this));
	}

	/**
	 * 重新读出整个就诊人列表，与哪个就诊人变了无关
	 */
	private static class RefreshRunnable implements Runnable {
		private final SelectiPatientActivity activity;

		RefreshRunnable(SelectiPatientActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Reuses onRemoveFamily's full reload; the null is accepted because that method
			// ignores its argument.
			activity.onRemoveFamily(null);
		}
	}

	private static class AddButtonClickListener implements View.OnClickListener {
		private final SelectiPatientActivity activity;

		AddButtonClickListener(SelectiPatientActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Opens AddPersonActivity through the same method the layout can call.
			activity.gotoaddfriend(v);
		}
	}
}
