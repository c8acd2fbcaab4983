/*
 * Lists the family members stored for the logged-in account and lets the user add new ones through
 * FamilyAddDialog. Each load runs the same query on the Family table for the account's uid,
 * converts the cursor rows into Family objects and puts them in a fresh MyFriendAdapter. The
 * activity registers with ObserversManager in onCreate and unregisters in onDestroy; in between,
 * the add and remove callbacks reload the list. A successful add from the dialog inserts the
 * parsed member locally, then posts an add notification and the dialog's dismissal.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.listener.OnFamiliesChangeListener;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.activity.FamilyFragment;
import com.telratra.medicalrecords.ui.adapter.MyFriendAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.FamilyAddDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendManagerActivity extends BaseActivity implements OnFamiliesChangeListener {
    private final String TAG="FriendManagerActivity";
    private MyFriendAdapter adapter;
    /**
     * Replaced on every reload rather than changed in place.
     */
    List <Family> familyList;
    private ListView friendList;
    private TextView emptyTips;
    /**
     * Set when the add dialog's positive button reports a family.
     */
    private Family curAddedFamily;
    /**
     * The account row matched by "state=0" in onCreate; its uid filters every family query below.
     */
    UserEntity userEntity ;
    private FamilyAddDialog addFamilyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_friends);
        Utils.goBack(this);

        /**
         * my familylist
         */
        friendList = (ListView) findViewById(R.id.list_friends);

        // The query orders rows by isregbyself descending, then birthday ascending, e.g. an
        // isregbyself of 1 comes before 0, and among equal values the smaller birthday comes
        // first.
        userEntity = UserEntityDbHelper.selecte(this, "state=0", null, false);
        String sql="select * from Family where userID='" + userEntity.getUid()+"' order by isregbyself desc,birthday asc";
        Cursor resultCursor = FamilyDbHelper.execQuery(this, sql);
        familyList = manageCursor(resultCursor);

        // With no rows the tip text is shown and set as the list's empty view; with rows the tip
        // view is left as it is.
        if (familyList.size() == 0) {
            emptyTips = (TextView) findViewById(R.id.empty_tv);
            emptyTips.setText("您还没有亲友 请点击右上角的+按钮添加亲友");
            emptyTips.setVisibility(View.VISIBLE);
            friendList.setEmptyView(emptyTips);
        }
        // mHandler is handed to the adapter along with the list.
        adapter = new MyFriendAdapter(this, familyList,mHandler);
        friendList.setAdapter(adapter);

        // Registers this activity as an OnFamiliesChangeListener; onDestroy removes the
        // registration.
        ObserversManager.getInstance().registerOnFamiliesChangListener(this);

    }

    public void gotoaddfriend(View view){
        // The shared flag is set before the dialog is built, so it is already in place when
        // FamilyAddDialog is created.
        FamilyFragment.flag=2;// this is add friend
        // A new dialog is built on each call, replacing any earlier reference in addFamilyDialog.
        addFamilyDialog = addPersion();
        addFamilyDialog.show();
    }

    private void dismissAddDialog(){
        // Runs through mHandler; the null check covers the case where gotoaddfriend never built a
        // dialog, and the widgets are cleared before dismissal.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(addFamilyDialog!=null){
                    addFamilyDialog.clearWidget();
                    addFamilyDialog.dismiss();
                }
            }
        });
    }

    private FamilyAddDialog addPersion() {
        // The HttpCallback handles the reply to the dialog's add request; the second listener
        // records the member when the positive button is pressed.
        return new FamilyAddDialog(this, R.style.activity_dialog, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Request request, IOException e) {

                // On failure only the loading dialog is dismissed; the add dialog stays open.
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                dismissLoadingDialog();

                String resultData = response.body().string();
                LogManager.d(TAG, "亲友管理界面添加亲友返回实体为＝" + resultData);


                try {
                    JSONObject json = new JSONObject(resultData);
                    // Any status other than "0" shows the body's "msg"; a missing field throws
                    // JSONException and only prints a trace.
                    if (json.getString("status").equals("0")) {
                        JSONObject dataObject = JsonParseUtil.parse2Json(resultData).optJSONObject("data");

                        // 解析
                        final Family family = JsonParseUtil.parseJsonObject2Family(dataObject);
                        // The member is inserted into the local table before observers are told,
                        // so a listener that re-queries, such as onAddFamilies here, finds the new
                        // row.
                        FamilyDbHelper.insert(FriendManagerActivity.this, family);

                        // The notification and the dialog dismissal run together through mHandler;
                        // dismissAddDialog posts once more.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
                                dismissAddDialog();
                            }
                        });
                    } else {
                        showRedToast(FriendManagerActivity.this, json.getString("msg"));
                        // When the body reports a login from another device, the state is updated
                        // with 1 and start2LoginRegister is called.
                        if (JsonParseUtil.parseIsLoginByOtherDevices(resultData)) {
                            updateState(1);
                            start2LoginRegister(FriendManagerActivity.this);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new FamilyAddDialog.OnButtonClickListner() {
            @Override
            public void onButtonClick(boolean isPositive, Family addedFamily) {
                // Only a positive click stores the family; a negative click leaves curAddedFamily
                // unchanged.
                if (isPositive) {
                    curAddedFamily = addedFamily;
                }
            }
        });
    }
    @Override
    public void onAddFamilies(final  Family addedFamilies) {
        // Repeats the onCreate query, so the list reflects the table contents rather than just the
        // passed family.
        String sql="select * from Family where userID='" + userEntity.getUid()+"' order by isregbyself desc,birthday asc";
        Cursor resultCursor = FamilyDbHelper.execQuery(this, sql);
        familyList = manageCursor(resultCursor);
        // The tip is set up only when the reloaded list is empty; once set as empty view it stays
        // attached across later reloads.
        if (familyList.size() == 0) {
            emptyTips = (TextView) findViewById(R.id.empty_tv);
            emptyTips.setText("您还没有亲友 请点击右上角的+按钮添加亲友");
            emptyTips.setVisibility(View.VISIBLE);
            friendList.setEmptyView(emptyTips);
        }
        // A new adapter is built and attached for each reload; notifyDataSetChanged then refreshes
        // it.
        adapter = new MyFriendAdapter(this, familyList,mHandler);
        friendList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRemoveFamily(Family removeFamilys) {
        // Same reload as onAddFamilies: the removal shows up through the re-queried table, not
        // through the passed family.
        String sql="select * from Family where userID='" + userEntity.getUid()+"' order by isregbyself desc,birthday asc";
        Cursor resultCursor = FamilyDbHelper.execQuery(this, sql);
        familyList = manageCursor(resultCursor);
        if (familyList.size() == 0) {
            emptyTips = (TextView) findViewById(R.id.empty_tv);
            emptyTips.setText("您还没有亲友 请点击右上角的+按钮添加亲友");
            emptyTips.setVisibility(View.VISIBLE);
            friendList.setEmptyView(emptyTips);
        }
        adapter = new MyFriendAdapter(this, familyList,mHandler);
        friendList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the family change callbacks for this instance.
        ObserversManager.getInstance().unRegisterOnFamiliesChangListener(this);
    }
    /**
     * Reads only the cursor's current row, which the caller positions; columns are looked up by
     * name, e.g. "familyid" fills fid and "relationflag" fills relationFlag.
     */
    protected Family cursorToData(Cursor cursor) {
        Family data = new Family();
        data.fid = cursor.getInt(cursor.getColumnIndex("familyid"));
        data.name = cursor.getString(cursor.getColumnIndex("name"));
        data.nickName = cursor.getString(cursor.getColumnIndex("nickName"));
        data.mobile= cursor.getString(cursor.getColumnIndex("mobile"));
        data.cid = cursor.getString(cursor.getColumnIndex("cid"));
        data.isregbyself = cursor.getInt(cursor.getColumnIndex("isregbyself"));
        data.relation = cursor.getString(cursor.getColumnIndex("relation"));
        data.relationFlag = cursor.getString(cursor.getColumnIndex("relationflag"));
        data.insuranceid = cursor.getString(cursor.getColumnIndex("insuranceid"));
        data.medicalcardlist = cursor.getString(cursor.getColumnIndex("medicalcardlist"));
        data.gender = cursor.getString(cursor.getColumnIndex("gender"));
        data.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
        data.headshoturl = cursor.getString(cursor.getColumnIndex("headshoturl"));
        data.infoCompletion = cursor.getString(cursor.getColumnIndex("infocompletion"));
        data.createtime = cursor.getString(cursor.getColumnIndex("createtime"));
        data.age=cursor.getString(cursor.getColumnIndex("age"));
        data.userID=cursor.getInt(cursor.getColumnIndex("userID"));
        return data;
    }

    /**
     * A null cursor yields an empty list; an empty cursor is after-last at once, so the loop is
     * skipped. Otherwise every row is read in query order, e.g. three rows give three Family
     * objects.
     */
    protected List<Family> manageCursor(Cursor cursor) {
        List<Family> dataScources = new ArrayList<Family>();
        if (cursor != null){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Family data = cursorToData(cursor);
                dataScources.add(data);
                cursor.moveToNext();
            }
            // The cursor is closed here, so callers must not use it after this method returns.
            cursor.close();
        }
        return dataScources;
    }
}
