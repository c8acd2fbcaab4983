/*
 * Shows one saved card (visit, social security, health or citizen card) and sends edits of it to
 * an editor screen, then hands the editor's result straight back to its own caller. showCardInfo
 * reads the card label, number, id and an extra value from the intent and picks the visible rows:
 * the hospital row for visit cards, the area row for the other three. A tap on the number row
 * opens MedicalCardNumActivity (request 4444) or AddInsurancecardActivity (1111/2222/3333). A
 * hospital or area not yet known is first loaded from MedicalCardDbHelper. The pickers update
 * areaId, hospitalName and hospitalCode, which later taps send on.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.ui.activity.records.AutoPickActivity;
import com.telratra.medicalrecords.ui.activity.records.ChooseCityActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;

public class CardDetailActivity extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_CHOOSE_AREA = 1001;

	/**
	 * Request codes 1111, 2222, 3333 and 4444 are written as literals below, so this and
	 * REQUEST_CHOOSE_AREA must differ from them.
	 */
	private static final int REQUEST_PICK_HOSPITAL = 2;

	private static final String EMPTY_VALUE = "";

	/**
	 * cardType is the intent's "extra" label, such as "修改社保卡". Any other label leaves the layout's
	 * default rows, and taps on the number row then do nothing.
	 */
	private String cardId, cardType, cardNum, cardExtra;

	private TextView cardTypeText, cardNumText, titleText, nameText;

	private LinearLayout areaLayout, cardNumLayout, hospitalLayout;

	/**
	 * -1 means the area is not known yet. A number-row tap then looks it up; if no card row is
	 * found, "-1" is sent on to the editor.
	 */
	private int areaId = -1;

	private TextView hospitalText;

	private String hospitalCode, hospitalName;

	/**
	 * Always sent as the picker's "isfirst" extra.
	 */
	private String pickFirst = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_carddetail);
		// The views must be bound before showCardInfo writes to them.
		findViews();
		Utils.goBack(CardDetailActivity.this);
		showCardInfo();
		super.onCreate(savedInstanceState);
	}

	/**
	 * 绑定控件
	 */
	private void findViews() {
		cardTypeText = (TextView) findViewById(R.id.edt_cardtype2);
		cardNumText = (TextView) findViewById(R.id.edt_cardnum2);
		titleText = (TextView) findViewById(R.id.textView2);
		cardNumLayout = (LinearLayout) findViewById(R.id.layout_cardnum2);
		areaLayout = (LinearLayout) findViewById(R.id.layout_area2);
		nameText = (TextView) findViewById(R.id.edt_name);
		hospitalLayout = (LinearLayout) findViewById(R.id.layout_hospital);
		hospitalText = (TextView) findViewById(R.id.tv_auto);

		areaLayout.setOnClickListener(this);
		hospitalLayout.setOnClickListener(this);
		cardNumLayout.setOnClickListener(this);
	}

	/**
	 * 显示卡片信息
	 */
	private void showCardInfo() {
		Intent intent = getIntent();
		cardType = intent.getStringExtra("extra");
		cardNum = intent.getStringExtra("extra2");
		cardId = intent.getStringExtra("extra3");
		cardExtra = intent.getStringExtra("extra4");

		// The labels must match exactly; the three non-visit types share one layout and differ
		// only in the texts they set.
		if (cardType.equals("修改就诊卡")) {
			cardTypeText.setText("就诊卡");
			cardNumText.setText(cardNum);
			titleText.setText("就诊卡详情");

			areaLayout.setVisibility(View.GONE);
			hospitalLayout.setVisibility(View.VISIBLE);

			hospitalText.setText(cardExtra);
		} else if (cardType.equals("修改社保卡")) {
			cardTypeText.setText("社保卡");
			cardNumText.setText(cardNum);
			titleText.setText("社保卡详情");

			nameText.setText(cardExtra);
			areaLayout.setVisibility(View.VISIBLE);
			hospitalLayout.setVisibility(View.GONE);
		} else if (cardType.equals("修改健康卡")) {
			cardTypeText.setText("健康卡");
			cardNumText.setText(cardNum);
			titleText.setText("健康卡详情");

			nameText.setText(cardExtra);
			areaLayout.setVisibility(View.VISIBLE);
			hospitalLayout.setVisibility(View.GONE);
		} else if (cardType.equals("修改市民卡")) {
			cardTypeText.setText("市民卡");
			cardNumText.setText(cardNum);
			titleText.setText("市民卡详情");

			nameText.setText(cardExtra);
			areaLayout.setVisibility(View.VISIBLE);
			hospitalLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.layout_cardnum2) {

			if (cardType.equals("修改就诊卡")) {

				// The database is read only when no hospital has been picked yet, so a hospital
				// picked on this screen wins over the stored one.
				if (Utils.isEmpty(hospitalName)) {

					MedicalCard card = MedicalCardDbHelper.selecte(
							CardDetailActivity.this, cardSelection(), null, false);
					if (card != null) {
						hospitalName = card.hospitalName;
						hospitalCode = card.hospitalCode;
					}

				}

				Intent intent = new Intent(CardDetailActivity.this,
						MedicalCardNumActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Adding the empty string turns a null cardNum into the text "null".
				intent.putExtra("cardnum", cardNum + EMPTY_VALUE);
				intent.putExtra("hospitalname", hospitalName);
				intent.putExtra("hospitalcode", hospitalCode);
				startActivityForResult(intent, 4444);
			} else if (cardType.equals("修改社保卡")) {

				if (areaId == -1) {

					MedicalCard card = MedicalCardDbHelper.selecte(
							CardDetailActivity.this, cardSelection(), null, false);
					if (card != null) {
						// card.area must hold a decimal integer; Integer.parseInt throws
						// otherwise.
						areaId = Integer.parseInt(card.area);
					}

				}

				// areaId becomes text here, for example 12 gives "12" and -1 gives "-1".
				startCardEditActivity(AddInsurancecardActivity.class, 1111,
						cardType, cardNum, cardId, areaId + EMPTY_VALUE);

			} else if (cardType.equals("修改健康卡")) {

				if (areaId == -1) {

					MedicalCard card = MedicalCardDbHelper.selecte(
							CardDetailActivity.this, cardSelection(), null, false);
					if (card != null) {
						areaId = Integer.parseInt(card.area);
					}

				}

				startCardEditActivity(AddInsurancecardActivity.class, 2222,
						cardType, cardNum, cardId, areaId + EMPTY_VALUE);

			} else if (cardType.equals("修改市民卡")) {

				if (areaId == -1) {

					MedicalCard card = MedicalCardDbHelper.selecte(
							CardDetailActivity.this, cardSelection(), null, false);
					if (card != null) {
						areaId = Integer.parseInt(card.area);
					}

				}

				startCardEditActivity(AddInsurancecardActivity.class, 3333,
						cardType, cardNum, cardId, areaId + EMPTY_VALUE);

			}

		}

		// Separate ifs are used, but each view id matches only one branch.
		if (v.getId() == R.id.layout_area2) {
			openAreaChooser();
		}

		if (v.getId() == R.id.layout_hospital) {
			// The hospital picker's answer returns under REQUEST_PICK_HOSPITAL and fills
			// hospitalName and hospitalCode.
			startPickActivity(AutoPickActivity.class, REQUEST_PICK_HOSPITAL,
					getString(R.string.pick_hospital), "filter", pickFirst);
		}

	}

	/**
	 * 当前用户与当前卡片的查询条件
	 */
	private String cardSelection() {
		// cardId is quoted by sqlEscapeString (a'b becomes 'a''b'), and a null id becomes
		// mid=NULL. For uid 7 and cardId "15" the result is "userID=7 AND mid='15'".
		String mid = cardId == null ? "NULL" : DatabaseUtils.sqlEscapeString(cardId);
		// The logged-in user's uid is added without quotes.
		return "userID=" + UserEntityDbHelper.selectLoginUser(this).uid + " AND mid=" + mid;
	}

	/**
	 * 启动选择就诊卡所属医院的Activity
	 */
	private void startPickActivity(Class pActivity, int pRequestCode,
			CharSequence pExtra, String filter, String ifPickFirst) {
		// The picker gets the title text, the filter name and the first-pick flag as extras.
		Intent intent = new Intent(this, pActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", pExtra);
		intent.putExtra("filter", filter);
		intent.putExtra("isfirst", ifPickFirst);
		startActivityForResult(intent, pRequestCode);
	}

	/**
	 * 打开地区选择器
	 */
	public void openAreaChooser() {
		Intent intent = new Intent(this, ChooseCityActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_CHOOSE_AREA);
	}

	/**
	 * 启动三种类型的卡的编辑Activity
	 */
	private void startCardEditActivity(Class pActivity, int pRequestCode,
			String pExtra, String pExtra2, String pExtra3, String pExtra4) {
		Intent intent = new Intent(this, pActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Only the card label is passed as is; the other three values are turned into strings, so
		// null arrives as "null".
		intent.putExtra("extraflag", pExtra);
		intent.putExtra("cardnum", pExtra2 + EMPTY_VALUE);
		intent.putExtra("extra3", pExtra3 + EMPTY_VALUE);
		intent.putExtra("extra4", pExtra4 + EMPTY_VALUE);

		startActivityForResult(intent, pRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The three editor request codes are handled alike: the editor's result, id and extra are
		// passed on under the same keys, and this screen closes.
		if (requestCode == 1111 || requestCode == 2222 || requestCode == 3333) {
			if (resultCode == RESULT_OK) {
				String pResult = data.getStringExtra("result");// 卡号
				String pExtra3 = data.getStringExtra("extra3");// 卡片ID
				String pExtra4 = data.getStringExtra("extra4");
				Intent intent = new Intent();
				intent.putExtra("result", pResult);
				intent.putExtra("extra3", pExtra3);
				intent.putExtra("extra4", pExtra4);

				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (requestCode == 4444) {
			// The visit-card result also carries this screen's cardId as "pkcard", along with the
			// hospital the editor returned.
			if (resultCode == RESULT_OK) {
				String pResult = data.getStringExtra("result");// 就诊卡卡号
				String hName = data.getStringExtra("hospitalname");// 所属医院名称
				String hCode = data.getStringExtra("hospitalcode");// 所属医院代码
				Intent intent = new Intent();

				intent.putExtra("result", pResult);
				intent.putExtra("pkcard", cardId);
				intent.putExtra("hospitalname", hName);
				intent.putExtra("hospitalcode", hCode);

				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (requestCode == REQUEST_CHOOSE_AREA) {
			if (resultCode == RESULT_OK) {
				// The picked area id defaults to -1 if missing, and the area name is shown in
				// nameText, the same view that shows the extra value for these card types.
				areaId = data.getIntExtra("areaid", -1);
				String curArea = data.getStringExtra("choosecity");
				nameText.setText(curArea);
			}
		} else if (requestCode == REQUEST_PICK_HOSPITAL) {
			if (resultCode == RESULT_OK) {
				// The hospital name arrives as a CharSequence and is kept as a String for the next
				// number-row tap.
				hospitalName = data.getCharSequenceExtra("result").toString();
				hospitalCode = data.getStringExtra("hospitalcode");
				hospitalText.setText(data.getCharSequenceExtra("result"));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
