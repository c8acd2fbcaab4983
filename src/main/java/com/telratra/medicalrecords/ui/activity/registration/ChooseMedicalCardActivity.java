/*
 * Shows the medical cards cached locally for one family member at one hospital, lets the user pick
 * one, delete one after a long press, or add or change a card, and hands the chosen card number
 * back to the caller. initViews loads the member and the hospital from the local database using
 * intent extras, then loadCards either works from the cache or first asks the HIS for the card,
 * stores the server's card list and redraws the grid. refreshCardList and setCardEditMode post
 * their view work to mHandler, which lets the network callbacks call them too. Both the add screen
 * and the change screen run under REQUEST_ADD_CARD, and their result is passed straight on to this
 * screen's caller.
 */
package com.telratra.medicalrecords.ui.activity.registration;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.FamilyService;
import com.telratra.medicalrecords.api.RegistrationApi;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.ui.activity.user.AddMedicalcardActivity;
import com.telratra.medicalrecords.ui.adapter.MedicalCardGridAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 患者信息， 已有卡，添加病历卡
 */
public class ChooseMedicalCardActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ApiCallbacks.ResponseCallback, MedicalCardGridAdapter.CardSelectListener {

    private static final String TAG = "ChooseMedicalCardActivity";
    private TextView tvPerson;
    private TextView tvHospital;
    private GridView gridCard;
    /**
     * Set once in initViews; loadCards and every later query read family.fid, hospital.code and
     * hospital.hid from these two fields.
     */
    private Hospital hospital;
    private Family family;
    /**
     * A new adapter is built on every refreshCardList run, so this field stays null until the
     * first posted refresh has run.
     */
    private MedicalCardGridAdapter cardAdapter;
    private View layoutAddCard;
    /**
     * The add screen and the change screen both use this request code, so onActivityResult handles
     * their results the same way.
     */
    protected static final int REQUEST_ADD_CARD = 1008;
    /**
     * Used as the key for addCall and cancelCall, and compared with the response URL in onResponse
     * to recognise the search reply.
     */
    protected static final String searchUrl = RequestUrls.URL_SEARCH_CARD;
    /**
     * In this activity this service is used only to delete cards on the server.
     */
    private FamilyService cardApi = new ApiFactory<FamilyService>().create(ApiFactory.ApiType.FAMILY);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_medical_card);
        // initViews must run before loadCards, because loadCards reads the family and hospital
        // fields that initViews sets.
        initViews();
        loadCards();


    }

    /**
     * 加载家庭成员 信息
     */
    private Family loadFamily() {
        // With no "fid" extra the id is -1, and the query becomes familyid='-1'.
        int familyId = getIntent().getIntExtra("fid", -1);
        return FamilyDbHelper.selecte(this, "familyid='" + familyId + "'", null, false);

    }

    /**
     * 加载医院信息
     */
    private Hospital loadHospital() {
        String hid = getIntent().getStringExtra("hospital_id");
        // sqlEscapeString quotes and escapes the id. A missing extra becomes the text "null"
        // through String.valueOf. Only hospitals with isorder='1' match.
        return HospitalDbHelper.selecte(this, "hid=" + DatabaseUtils.sqlEscapeString(String.valueOf(hid)) + " AND isorder='1'", null, false);
    }

    private String getCardId() {
        return getIntent().getStringExtra("cid");
    }

    /**
     * 获取最大办卡数量
     */
    private int getMaxCardNum() {
        // 0 when the extra is absent. loadCards then takes the local branch, and the trimming loop
        // starts at index 0.
        return getIntent().getIntExtra("max_card_num", 0);
    }

    /**
     * 是否需要向HIS查询就诊卡，1为需要
     */
    private int getIsVerifyHis() {
        // Only the value 1 lets loadCards reach the HIS lookup.
        return getIntent().getIntExtra("is_verify_his", 0);
    }

    private void loadCards() {
        // Reads every cached card of type 1 for this member and hospital, ordered by mid, with no
        // row limit, so the count can exceed the maximum.
        List<MedicalCard> tmpCards = MedicalCardDbHelper.selecteAll(this, "subjection='" + family.fid + "' AND hospitalCode='" + hospital.code
                + "' AND cardtype='1'", "mid", true);
        int maxCardNum = getMaxCardNum();
        int isVerifyHis = getIsVerifyHis();
        // && binds tighter than ||. The HIS lookup branch is taken only when there is no cached
        // card, the maximum is not 0 and is_verify_his is 1.
        if (tmpCards != null && !tmpCards.isEmpty() || maxCardNum == 0 || isVerifyHis != 1) {
            // Example: with a maximum of 2 and 3 cached cards, the tip dialog shows and the card
            // at index 2 is deleted, which keeps the first two in mid order.
            if (tmpCards != null && tmpCards.size() > maxCardNum) {
                showCardNumTipDialog(maxCardNum);
                // 超出上限的卡逐张删除
                for (int i = maxCardNum; i < tmpCards.size(); i++) {
                    MedicalCard card = tmpCards.get(i);
                    LogManager.d(TAG, "card : " + card.cardNum);
                    // false means no toast and no refresh from the delete callback. The refresh
                    // below limits its query to maxCardNum rows, so the grid shows only the kept
                    // cards before the deletions finish.
                    deleteCard(card, false);
                }
            } else if (tmpCards == null || tmpCards.isEmpty()) {
                // With nothing cached, the add screen opens at once with scan flag "1" and an
                // empty pkcard and card number.
                startCardActivity(AddMedicalcardActivity.class, REQUEST_ADD_CARD, String.valueOf(1), family.fid, hospital.hid, "", "");
            }
            refreshCardList(family.fid, hospital.hid);
        } else {
            String cardId = getCardId();
            // With a card id, onResponse or onFailure draws the list once the HIS answers. Without
            // one, the cache (empty on this branch) is shown and the add screen opens.
            if (!TextUtils.isEmpty(cardId)) {
                searchCard(cardId);
            } else {
                refreshCardList(family.fid, hospital.hid);
                ensureCardsOrAdd();
            }
        }
    }

    private void initViews() {
        tvPerson = (TextView) findViewById(R.id.tv_person);
        tvHospital = (TextView) findViewById(R.id.tv_hospital);
        gridCard = (GridView) findViewById(R.id.grid_card);
        layoutAddCard = findViewById(R.id.layout_add_card);
        family = loadFamily();
        hospital = loadHospital();
        // family and hospital are dereferenced here, so the intent extras must point to rows that
        // exist in the local database.
        tvPerson.setText(family.name);
        tvHospital.setText(hospital.name);
        gridCard.setOnItemClickListener(this);
        gridCard.setOnItemLongClickListener(this);
        // This is the same view as layoutAddCard.
        findViewById(R.id.layout_add_card).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.tv_change_card).setOnClickListener(this);
    }

    private void searchCard(String cardId) {
        // The loading dialog is closed in onFailure or onResponse.
        showLoadingDialog(this);
        RegistrationApi api = new ApiFactory<RegistrationApi>().create(ApiFactory.ApiType.REGISTRATION);
        // Cancels a search still pending under the same key, so at most one search is registered
        // at a time.
        cancelCall(searchUrl);
        // This activity is the callback, so the reply arrives in its own onFailure and onResponse.
        // The query sends the hospital code, the card id and the member's name.
        Call call = api.queryHisCard(this, hospital.code, cardId, family.name, this);
        addCall(searchUrl, call);
    }

    /**
     * isToast is true when the user confirms in the delete dialog and false when loadCards trims
     * extra cards. It controls both the success toast and the grid refresh after the deletion.
     */
    private void deleteCard(final MedicalCard card, final boolean isToast) {
        //请求服务器
        cardApi.deleteMedicalCard(this, family.fid + "", card.mid + "", new ApiCallbacks.ResponseCallback() {

            @Override
            public void onFailure(Call call, IOException e) {
                ChooseMedicalCardActivity.this.dismissLoadingDialog();
                HeadToast.showMsg(ChooseMedicalCardActivity.this, "删除卡失败,请检查网络", 0);
                LogManager.d(TAG, "删除卡失败＝");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ChooseMedicalCardActivity.this.dismissLoadingDialog();
                // The response body can be read only once, so it is kept in a local for logging
                // and parsing.
                String body = response.body().string();
                LogManager.d(TAG, "xx删除卡返回xx" + body);
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // A "status" of "0" counts as success. Only then is the cached row removed, so
                    // a failed server delete leaves the cache unchanged.
                    if (jsonObject.getString("status").equals("0")) {
                        if (isToast) {
                            ChooseMedicalCardActivity.this.showToast(ChooseMedicalCardActivity.this, "删除卡成功", true);
                        }
                        //删除缓存记录
                        MedicalCard cacheCard = MedicalCardDbHelper.selecte(ChooseMedicalCardActivity.this, "mid='" + card.mid + "'", null, false);
                        MedicalCardDbHelper.delete(ChooseMedicalCardActivity.this, cacheCard);
                        //刷新列表
                        ChooseMedicalCardActivity.this.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isToast) {
                                    refreshCardList(family.fid, hospital.hid);
                                }
                            }
                        });
                    } else if (!ChooseMedicalCardActivity.this.handleCommonError(body)) {
                        ChooseMedicalCardActivity.this.showToast(ChooseMedicalCardActivity.this, jsonObject.getString("msg"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void refreshCardList(final int fid, final int hid) {
        // Runs on mHandler, so network callbacks can call it as well as the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int maxCardNum = getMaxCardNum();
                // This local hospital, re-read by the hid parameter, hides the field inside the
                // runnable.
                Hospital hospital = HospitalDbHelper.selecte(ChooseMedicalCardActivity.this, "hid='" + hid + "' AND isorder='1'", null, false);
                List<MedicalCard> cards = MedicalCardDbHelper.selecte(ChooseMedicalCardActivity.this, "subjection='" + family.fid
                        + "' AND hospitalCode='" + hospital.code + "' AND cardtype='1'", "mid", true, maxCardNum, 0);
                cardAdapter = new MedicalCardGridAdapter(ChooseMedicalCardActivity.this);
                gridCard.setAdapter(cardAdapter);
                cardAdapter.setCards(cards);
                cardAdapter.setCardSelectListener(ChooseMedicalCardActivity.this);
                // -1 starts each new adapter with no card selected.
                cardAdapter.setSelectedPosition(-1);
                // One card with a maximum of 1 shows the tip and the change button. A full grid
                // shows only the tip. Otherwise only the add button shows. Example: a maximum of 3
                // and 2 cards shows the add button. A maximum of 0 and no cards counts as full and
                // hides it.
                if (cardAdapter.getCount() == 1 && maxCardNum == 1) {
                    findViewById(R.id.layout_tip).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_change_card).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_add_card).setVisibility(View.GONE);
                } else if (cardAdapter.getCount() == maxCardNum) {
                    findViewById(R.id.layout_tip).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_change_card).setVisibility(View.GONE);
                    findViewById(R.id.layout_add_card).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.tv_change_card).setVisibility(View.GONE);
                    findViewById(R.id.layout_add_card).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_tip).setVisibility(View.GONE);
                }
            }
        });
    }

    private void returnCardResult(String cardNum) {
        Intent intent = new Intent();
        intent.putExtra("card_num", cardNum);
        // Only sets the result. Each caller calls finish itself.
        setResult(RESULT_OK, intent);
    }

    /**
     * Posted to mHandler like refreshCardList, and it reads the current cardAdapter when it runs.
     */
    private void setCardEditMode(final boolean flag) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cardAdapter.setEditMode(flag);
                cardAdapter.notifyDataSetChanged();
                //重新加载就诊卡，编辑模式去掉添加就诊卡按钮
                if (flag) {
                    layoutAddCard.setVisibility(View.GONE);
                } else {
                    // Example: with a maximum of 2 and 2 cards shown, the add button stays hidden
                    // after edit mode ends.
                    layoutAddCard.setVisibility(cardAdapter.getCount() == getMaxCardNum() ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Colours the delete prompt at fixed offsets: characters 0 to 9 grey, from 9 to length minus 2
     * green, and the last two grey. Changing the delete_medical_card_tip text means changing these
     * offsets.
     */
    private SpannableStringBuilder buildDeleteTip(String cardNum) {
        int textColor = 0xff0fd586;
        int hintColor = 0xff999999;
        ForegroundColorSpan cardNumSpan = new ForegroundColorSpan(textColor);
        ForegroundColorSpan txtSpan = new ForegroundColorSpan(hintColor);
        String tipTxt = getString(R.string.delete_medical_card_tip, cardNum);
        SpannableStringBuilder tmp = new SpannableStringBuilder(tipTxt);
        tmp.setSpan(txtSpan, 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tmp.setSpan(cardNumSpan, 9, tipTxt.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tmp.setSpan(txtSpan, tipTxt.length() - 2, tipTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return tmp;
    }

    /**
     * The green part starts at character 18 and covers the digits of the maximum plus one more
     * character. Example: a maximum of 5 has length 1, so characters 18 to 20 are green and the
     * rest grey.
     */
    private SpannableStringBuilder buildCardNumTip(int maxCardNum) {
        int textColor = 0xff0fd586;
        int hintColor = 0xff999999;
        ForegroundColorSpan cardNumSpan = new ForegroundColorSpan(textColor);
        ForegroundColorSpan txtSpan = new ForegroundColorSpan(hintColor);
        String tipTxt = getString(R.string.medical_card_num_tip, maxCardNum);
        SpannableStringBuilder tmp = new SpannableStringBuilder(tipTxt);
        int len = String.valueOf(maxCardNum).length();
        tmp.setSpan(txtSpan, 0, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tmp.setSpan(cardNumSpan, 18, 18 + len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tmp.setSpan(txtSpan, 18 + len + 1, tipTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return tmp;
    }

    private void showCardNumTipDialog(final int maxCardNum) {
        View layout = View.inflate(this, R.layout.dialog_medica_card_num_tip, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        // 获得屏幕宽度
        int width = Math.round(getResources().getDisplayMetrics().widthPixels * 0.75f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        // The content view is set after show(), with the width computed above.
        dialog.getWindow().setContentView(layout, params);
        //按钮
        TextView btnOk = (TextView) layout.findViewById(R.id.btn_ok);
        TextView tvContent = (TextView) layout.findViewById(R.id.tv_content);
        tvContent.setText(buildCardNumTip(maxCardNum));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示 删除 确认对话框
     */
    private void showDeleteDialog(final MedicalCard card) {
        View layout = View.inflate(this, R.layout.dialog_delete_medical_card, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        // 获得屏幕宽度
        int width = Math.round(getResources().getDisplayMetrics().widthPixels * 0.75f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setContentView(layout, params);
        //按钮
        Button btnOk = (Button) layout.findViewById(R.id.userout_btn_sure);
        Button btnCancel = (Button) layout.findViewById(R.id.userout_btn_cancel);
        TextView tvContent = (TextView) layout.findViewById(R.id.tv_content);
        tvContent.setText(buildDeleteTip(card.cardNum));
        View.OnClickListener dialogListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v.getId() == R.id.userout_btn_sure) {
                    showLoadingDialog(ChooseMedicalCardActivity.this);
                    deleteCard(card, true);
                } else if (v.getId() == R.id.userout_btn_cancel) {

                }
            }
        };
        btnOk.setOnClickListener(dialogListener);
        btnCancel.setOnClickListener(dialogListener);
    }

    /**
     * The extras are read by the add and change screens under these keys. SINGLE_TOP is set on the
     * launch.
     */
    private void startCardActivity(Class cls, int requestCode, String scanFlag, int fid, int hospitalId, String pkCard, String cardNum) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", scanFlag);
        intent.putExtra("cardnum", cardNum);
        intent.putExtra("fid", fid);
        intent.putExtra("hid", hospitalId);
        intent.putExtra("pkcard", pkCard);
        startActivityForResult(intent, requestCode);
    }

    private void ensureCardsOrAdd() {
        int maxCardNum = getMaxCardNum();
        // Uses the same limited query as refreshCardList and opens the add screen only when it
        // returns no card.
        List<MedicalCard> cards = MedicalCardDbHelper.selecte(this, "subjection='" + family.fid + "' AND hospitalCode='" + hospital.code
                + "' AND cardtype='1'", "mid", true, maxCardNum, 0);
        if (cards == null || cards.isEmpty()) {
            startCardActivity(AddMedicalcardActivity.class, REQUEST_ADD_CARD, String.valueOf(1), family.fid, hospital.hid, "", "");
        }
    }

    /**
     * Replaces every cached card of the server's family id, for all hospitals because the delete
     * query filters only on subjection, with the server's list, then copies the local row id into
     * family.
     */
    protected void saveFamilyInfo(String familyJson) {
        List<MedicalCard> list = null;
        JSONObject root = JsonParseUtil.parse2Json(familyJson);
        Family serverFamily = JsonParseUtil.parseJsonObject2Family(root);
        MedicalCardDbHelper.deleteAll(this, MedicalCardDbHelper.selecteAll(this, "subjection=" + serverFamily.fid, null, false));
        list = JsonParseUtil.parseJsonObject2MedicalList(serverFamily.medicalcardlist, serverFamily.fid);
        MedicalCardDbHelper.insertAll(this, list);
        Family familyinfo = FamilyDbHelper.selecte(this, "familyid='" + serverFamily.fid + "'", "id", true);
        family.id = familyinfo.id;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored in edit mode. Otherwise a tap returns that card's number and closes the
        // screen.
        if (!cardAdapter.isEditMode()) {
            String cardNum = ((MedicalCard) cardAdapter.getItem(position)).cardNum;
            cardAdapter.setSelectedPosition(position);
            returnCardResult(cardNum);
            finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        setCardEditMode(true);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_change_card) {
            if (cardAdapter.getCount() > 0) {
                // The change button shows only when the grid holds one card and the maximum is 1,
                // so item 0 is that card.
                MedicalCard card = (MedicalCard) cardAdapter.getItem(0);
                startCardActivity(ChangeMedicalcardActivity.class, REQUEST_ADD_CARD,
                        String.valueOf(1), family.fid, hospital.hid, String.valueOf(card.mid), card.cardNum);
            }
        } else if (v.getId() == R.id.backBtn) {
            finish();
        } else if (v.getId() == R.id.layout_add_card) {
            int maxCardNum = getMaxCardNum();
            // Counts all cached cards without the row limit. A null list also leads to the toast.
            // Example: a maximum of 3 with 3 cached cards shows the toast.
            List<MedicalCard> cards = MedicalCardDbHelper.selecteAll(this, "subjection='" + family.fid + "' AND hospitalCode='" + hospital.code
                    + "' AND cardtype='1'", null, false);
            if (cards != null && cards.size() < maxCardNum) {
                startCardActivity(AddMedicalcardActivity.class, REQUEST_ADD_CARD, String.valueOf(1), family.fid, hospital.hid, "", "");
            } else {
                showToast(this, getString(R.string.max_card_num_tip, maxCardNum), true);
            }
        }
    }

    @Override
    public void onDeleteCard(int position) {
        // Called by the adapter with the position of the card whose delete control was used.
        MedicalCard card = (MedicalCard) cardAdapter.getItem(position);
        showDeleteDialog(card);
    }

    /**
     * 返回时取消编辑卡模式
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In edit mode, Back only leaves edit mode and is consumed. Otherwise the base class
        // handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && cardAdapter.isEditMode()) {
            setCardEditMode(false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the calls registered with addCall, such as a pending card search.
        cancelAllCalls();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_CARD && resultCode == RESULT_OK) {
            // The child screen's "strMedicalCard" is returned as card_num, and this screen closes
            // too. Other results and request codes are ignored.
            String strMedicalCard = data.getStringExtra("strMedicalCard");
            returnCardResult(strMedicalCard);
            finish();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        LogManager.d(" search fail : " + e.toString());
        // A failed search falls back to the cached cards and opens the add screen if there are
        // none.
        refreshCardList(family.fid, hospital.hid);
        ensureCardsOrAdd();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        String res = response.body().string();
        LogManager.d(TAG, " onResponse : " + res);
        // Success needs both an HTTP success code and a body that parseIsSuccessful accepts.
        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(res)) {
            String url = response.request().url().toString();
            // The full request URL must equal searchUrl. A successful reply with any other URL
            // changes nothing.
            if (url.equals(searchUrl)) {
                JSONObject root = JsonParseUtil.parse2Json(res);
                // The "data" field holds the family JSON whose card list replaces the cache.
                String familyJson = root.optString("data");
                saveFamilyInfo(familyJson);
                refreshCardList(family.fid, hospital.hid);
                ensureCardsOrAdd();
            }
        } else {
            // The cache is shown on every error. The add screen and the toast follow only when
            // handleCommonError did not handle the body.
            refreshCardList(family.fid, hospital.hid);
            if (!handleCommonError(res)) {
                ensureCardsOrAdd();
                JSONObject root = JsonParseUtil.parse2Json(res);
                showToast(this, root != null ? root.optString("msg") : "", true);
            }
        }
    }


}
