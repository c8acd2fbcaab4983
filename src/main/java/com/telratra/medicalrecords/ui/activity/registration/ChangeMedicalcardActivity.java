/*
 * Screen for replacing a family member's medical card number, showing the person, the old number
 * and the hospital, and letting the user pick a hospital and a new number in other activities.
 * Picks return through onActivityResult into fields and views. On confirm, an empty "extra" makes
 * the screen hand the picks straight back to its caller. Otherwise, when a family id is known, it
 * calls the change-card API and rewrites the family row and its card rows in the local database.
 * It then finishes with the new values as its result.
 */
package com.telratra.medicalrecords.ui.activity.registration;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.api.FamilyService;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.ui.activity.records.AutoPickActivity;
import com.telratra.medicalrecords.ui.activity.user.MedicalCardNumActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class ChangeMedicalcardActivity extends BaseActivity implements View.OnClickListener {
	private Button sureButton;
	private TextView hospitalView, newCardNumView, oldCardNumView, titleView;
	/**
	 * Request codes tell the two picker results apart in onActivityResult.
	 */
	private static final int requestHospital = 2, requestCardNum = 3;
	private static final String logTag = "AddMedicalcardActivity";
	private String extra;
	private String hospitalNameExtra;
	private String extraFlag;
	private String cardNum;
	private String pkCard;
	private CharSequence hint;
	/**
	 * Set only by a card-number pick, so it stays empty until the user picks one, and it is the
	 * number sent to the server.
	 */
	private String medicalCardNum = "";
	/**
	 * Passed to the hospital picker under the "isfirst" key.
	 */
	private String orderValue = "1";
	private String hospitalName;
	private String hospitalCode;
	private Button confirmButton;
	private FamilyService familyApi = new ApiFactory<FamilyService>().create(ApiFactory.ApiType.FAMILY);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_medicalcard);
		findViewById(R.id.backTV).setOnClickListener(this);
		initViews();
		// Must run after initViews, because it writes into oldCardNumView and hospitalView, which
		// initViews looks up.
		loadIntentExtras();
	}

	/**
	 * A result of -1 means the caller gave no family id; onClick uses it to skip the server
	 * update.
	 */
	private int getFamilyId() {
		return getIntent().getIntExtra("fid", -1);
	}

	private int getHospitalId() {
		return getIntent().getIntExtra("hid", -1);
	}
	
	private int getOrder() {
		return getIntent().getIntExtra("order", 1);
	}

	private void loadIntentExtras() {
		Intent intent = getIntent();
		extra = intent.getStringExtra("extra");
		extraFlag = intent.getStringExtra("extraflag");
		cardNum = intent.getStringExtra("cardnum");
		pkCard = intent.getStringExtra("pkcard");
		hospitalNameExtra = intent.getStringExtra("hospitalname");
		LogManager.d(logTag, "hospitalname=" + hospitalNameExtra);
		int hid = getHospitalId();
		if (hid != -1) {
			// When a hospital id is given, name and code come from the local hospital table
			// matching that id and the order extra (default 1), and the hospital can no longer be
			// changed.
			Hospital hospital = HospitalDbHelper.selecte(this, "hid='"+hid+"' AND isorder='"+getOrder()+"'", "id", true);
			hospitalNameExtra = hospital.name;
			hospitalCode = hospital.code;
			showFixedHospital();
		}
		oldCardNumView.setText(cardNum);
	}

	/**
	 * Disabling both the row and the text view keeps onClick from opening the hospital picker.
	 */
	private void showFixedHospital() {
		hospitalView.setText(hospitalNameExtra);
		hospitalView.setEnabled(false);
		findViewById(R.id.layout_hospital).setEnabled(false);
		hospitalView.setCompoundDrawables(null, null, null, null);
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.textView2);
		hospitalView = (TextView) findViewById(R.id.tv_auto);
		newCardNumView = (TextView) findViewById(R.id.tv_new_num);
		sureButton = (Button) findViewById(R.id.btn_sure);
		oldCardNumView = (TextView) findViewById(R.id.tv_old_num);
		TextView tvPerson = (TextView) findViewById(R.id.tv_person);
		// Without a family id (-1) no row matches, and the person stays empty.
		Family person = FamilyDbHelper.selecte(ChangeMedicalcardActivity.this,
				"familyid='" + getFamilyId() + "'", "id", true);
		tvPerson.setText(person == null ? "" : person.name);
		confirmButton = (Button)findViewById(R.id.btn_confirm);

		hospitalView.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		findViewById(R.id.layout_hospital).setOnClickListener(this);
		findViewById(R.id.layout_new_num).setOnClickListener(this);
	}

	/**
	 * The parameter shadows the cardNum field and carries the newly picked number, not the old
	 * one.
	 */
	private void updateMedicalCard(String cardNum) {
		showLoadingDialog(this);
		familyApi.changeMedicalCard(
				this,
				String.valueOf(getFamilyId()),
				pkCard,
				String.valueOf(extra),
				cardNum,
				hospitalCode,
				hospitalNameExtra,
				"", new ApiCallbacks.ResponseCallback() {

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						dismissLoadingDialog();
						// The body can be read only once, so the same string feeds both the JSON
						// parse and handleCommonError.
						String res = response.body().string();
						try {
							JSONObject json = new JSONObject(res);
							// A "status" of "0" counts as success; any other value goes to the
							// error branch.
							if (json.getString("status").equals("0")) {
								JSONObject data = json.optJSONObject("data");
								Family family = JsonParseUtil.parseJsonObject2Family(data);
								Family stored = FamilyDbHelper.selecte(
										ChangeMedicalcardActivity.this,
										"familyid='" + getFamilyId() + "'",
										"id", true);
								// The locally stored userId and row id replace whatever the parsed
								// family carries, so the stored row is updated and keeps its owner.
								family.userID = stored.userID;
								family.id = stored.id;
								FamilyDbHelper.update(ChangeMedicalcardActivity.this,
										family);
								// Cards are parsed from the "medicalcardlist" string inside data,
								// with the family's fid passed along.
								List<MedicalCard> cardList = JsonParseUtil
										.parseJsonObject2MedicalList(data.getString("medicalcardlist"),
												family.fid);
								// Current rows are found by subjection equal to the fid before
								// deletion, so only this member's cards are replaced.
								List<MedicalCard> cards = MedicalCardDbHelper.selecteAll(
										ChangeMedicalcardActivity.this,
										"subjection" + "='" + family.fid + "'",
										null, false);
								// replace the locally stored cards of this family member
								MedicalCardDbHelper.deleteAll(ChangeMedicalcardActivity.this,
										cards);

								for (MedicalCard card : cardList) {
									MedicalCardDbHelper.insert(
											ChangeMedicalcardActivity.this, card);
								}
								// Finishing after the database writes lets the caller read the
								// updated rows.
								finishWithResult(getFamilyId());
							} else {
								// The generic message is shown only when handleCommonError did not
								// already handle the status.
								if (!handleCommonError(res)) {
									showToast(ChangeMedicalcardActivity.this,
											json.getString("msg"), true);
								}
							}
						} catch (Exception e) {
							// Parse errors, including missing keys, are only printed; the dialog
							// is already closed and the screen stays open.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Call call, IOException e) {
						// A network failure only closes the dialog, with no message, leaving the
						// user on the screen.
						dismissLoadingDialog();
					}

				});

	}

	/**
	 * hospitalName is set only by a hospital pick or the fallback lookup in onClick, so it can be
	 * null here.
	 */
	private void finishWithResult(int fid) {
		Intent data = new Intent();
		data.putExtra("strHospital", hospitalName);
		data.putExtra("hospitalcode", hospitalCode);
		data.putExtra("strMedicalCard", medicalCardNum);
		data.putExtra("fid", fid);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTV:
			finish();
			break;
		case R.id.layout_hospital:
		case R.id.tv_auto:
			// The title is passed through the "extra" key, the word "filter" as the filter and
			// orderValue as "isfirst".
			openPageForResult(AutoPickActivity.class, requestHospital, getString(R.string.pick_hospital),
					"filter", orderValue);
			break;
		case R.id.layout_new_num:
			// The card-number picker receives this screen's own "extra" value as its "isfirst"
			// flag.
			openPageForResult(MedicalCardNumActivity.class, requestCardNum, "",
					"", extra);
			break;
		case R.id.btn_sure:
			// Validation checks the displayed text, so a fixed hospital from loadIntentExtras
			// passes without a pick.
			if (Utils.isEmpty(hospitalView.getText().toString())) {
				HeadToast.showMsg(this, "请选择医院", Toast.LENGTH_SHORT);
				break;
			}
			if (Utils.isEmpty(newCardNumView.getText().toString())) {
				HeadToast.showMsg(this, "请选择卡号", Toast.LENGTH_SHORT);
				break;
			}
			// An empty "extra" means the caller only wants the selection back, with no server
			// call.
			if (Utils.isEmpty(extra)) {
				Intent intent = new Intent();
				// With no picked hospital, the name and code come from the logged-in user's card
				// whose mid equals pkCard. A null pkCard yields "mid=NULL", which SQL never
				// matches, so the fields stay unchanged.
				if (Utils.isEmpty(hospitalName)) {
					MedicalCard card = MedicalCardDbHelper.selecte(this,
							"userID=" + UserEntityDbHelper.selectLoginUser(this).uid + " AND mid="
									+ (pkCard == null ? "NULL" : DatabaseUtils.sqlEscapeString(pkCard)),
							null, false);
					if (card != null) {
						hospitalName = card.hospitalName;
						hospitalCode = card.hospitalCode;
					}
				}
				intent.putExtra("result", newCardNumView.getText().toString());
				intent.putExtra("pkcard", pkCard);
				intent.putExtra("hospitalname", hospitalName);
				intent.putExtra("hospitalcode", hospitalCode);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// A known family id triggers the server update; without one, the result carries
				// fid -1 and nothing is sent.
				if (getFamilyId() != -1) {
					updateMedicalCard(medicalCardNum);
				} else {
					finishWithResult(-1);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == requestHospital && resultCode == RESULT_OK) {
			// Both hospital fields take the pick, so the result intent and the API call use the
			// same name. A cancelled pick changes nothing.
			hospitalName = data.getCharSequenceExtra("result").toString();
			hospitalNameExtra = hospitalName;
			hospitalCode = data.getStringExtra("hospitalcode");
			hospitalView.setText(data.getCharSequenceExtra("result"));
		} else if (requestCode == requestCardNum && resultCode == RESULT_OK) {
			// The picked number goes into medicalCardNum for the API call and into the view for
			// validation.
			medicalCardNum = data.getCharSequenceExtra("result").toString();
			newCardNumView.setText(data.getCharSequenceExtra("result"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void openPageForResult(Class<?> cls, int requsetCode,
			CharSequence title, String filter, String isFirst) {
		Intent intent = new Intent(this, cls);
		// SINGLE_TOP keeps a second tap from stacking another copy of a picker that is already on
		// top.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", title);
		intent.putExtra("filter", filter);
		intent.putExtra("isfirst", isFirst);

		startActivityForResult(intent, requsetCode);
	}
}
