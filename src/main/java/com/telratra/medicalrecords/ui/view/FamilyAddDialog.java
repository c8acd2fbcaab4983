/*
 * Dialog for adding a family member, with a name field, an ID field and a relation spinner. The
 * name field is filtered as it changes: an edit is reverted when the whole text fails the
 * character pattern. On confirm, the code validates the input, rejects a name and ID pair already
 * stored, builds a new Family, sends the add request with the caller's HttpCallback and reports
 * the Family to OnButtonClickListner. The spinner is preset from FamilyFragment.flag and moved off
 * position 0 when the current user already has a Family row with isregbyself=1.
 */
package com.telratra.medicalrecords.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.RequestManager;
import com.telratra.medicalrecords.ui.activity.FamilyFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FamilyAddDialog extends Dialog implements View.OnClickListener,
        TextWatcher {
    private static final String TAG = "FamilyAddDialog";
    private ImageButton mCloseBtn;
    private Button mConfirmBtn;
    private EditText mEdtName, mEdtCID;
    private Spinner mSpinner;
    /**
     * beforeTextContent and cursorPos snapshot the name field before an edit; resetText marks that
     * the next change is the filter's own revert and must not be checked again.
     */
    private String beforeTextContent;
    private int cursorPos;
    private boolean resetText;
    /**
     * The pattern also accepts underscore and must match the whole text, so a single disallowed
     * character rejects the entire edit.
     */
    private Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5_a-zA-Z]+$"); //只能输入中英文
    private HttpHelper.HttpCallback callback;
    /**
     * Static so that the static setSpinnerItemSelectedByValue can hide it; it refers to the image
     * of the most recently constructed dialog.
     */
    private static ImageView add_img;
    private OnButtonClickListner onButtonClickListner;
    /**
     * Lets the first forced move off position 0 happen without a toast.
     */
    private boolean isFirst = true;

    /**
     * The content view must be set before initWidget, which finds every widget by id within it.
     */
    public FamilyAddDialog(Context context, int theme, HttpHelper.HttpCallback callback, OnButtonClickListner listner) {
        super(context, theme);
        View contentView = View.inflate(context,
                R.layout.activity_add_family, null);
        setContentView(contentView);
        initWidget();
        this.callback = callback;
        onButtonClickListner = listner;
    }


    private void initWidget() {

        mConfirmBtn = (Button) findViewById(R.id.confirm);
        mCloseBtn = (ImageButton) findViewById(R.id.imagebtn);
        add_img = (ImageView) findViewById(R.id.add_img);
        mConfirmBtn.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        mEdtName = (EditText) findViewById(R.id.edit_name);
        mEdtName.addTextChangedListener(this);
        mEdtCID = (EditText) findViewById(R.id.edt_id);
        mSpinner = (Spinner) findViewById(R.id.sp_relative);
        Log.i(TAG, "FamilyFragment.flag=" + FamilyFragment.flag);
        // Must run after add_img is assigned, because flags 0 and 1 hide that image.
        setSpinnerItemSelectedByValue(mSpinner, FamilyFragment.flag);//      设置Spiner
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LogManager.d(TAG, " onItemSelected ! ");
                // Position 0 is treated as the self entry. If a Family row with isregbyself=1
                // exists for the current user, the selection moves to position 1, with a toast
                // every time except the first.
                if (position == 0) {
                    String where = "userID=" + FamilyAddDialog.this.getUid() + " AND isregbyself=1";
                    Family family = FamilyDbHelper.selecte(getContext(), where, null, false);
                    if (family != null) {
                        //已存在自己 提示
                        if (isFirst) {
                            isFirst = false;
                            mSpinner.setSelection(1);
                        } else {
                            Toast.makeText(getContext(), R.string.toast_exsist_myself, Toast.LENGTH_SHORT).show();
                            mSpinner.setSelection(1);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Flags 0 and 1 select that position, make the spinner non-clickable and hide add_img. Any
     * other flag only makes it clickable and leaves the current selection unchanged.
     */
    public static void setSpinnerItemSelectedByValue(Spinner spinner,
                                                     int value) {
        if (value == 0) {
            spinner.setSelection(0);
            spinner.setClickable(false);
            add_img.setVisibility(View.GONE);
        } else if (value == 1) {
            spinner.setSelection(1);
            spinner.setClickable(false);
            add_img.setVisibility(View.GONE);
        } else {
            spinner.setClickable(true);
        }
    }

    /**
     * Looks up the user with state=0 in the local database and returns an empty string when there
     * is none.
     */
    private String getUid() {
        String where = "state=0";
        UserEntity user = UserEntityDbHelper.selecte(getContext(), where, null, false);
        if (user != null) {
            return user.getUid();
        }
        return "";
    }

    public void clearWidget() {
        mEdtName.setText("");
        mEdtCID.setText("");
    }


    @Override
    public void onClick(View v) {
        if (v == mConfirmBtn) {
            String name = mEdtName.getText().toString();
            String cid = mEdtCID.getText().toString();
            // Checks run in order: both fields must be non-empty, then the name must be 2 to 20
            // characters long inclusive. For example, a one-character name shows the name error
            // and sends nothing.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(cid)) {
                Toast.makeText(getContext(), R.string.toast_input_correct_info, Toast.LENGTH_SHORT).show();
                return;
            }
            if (name.length() < 2 || name.length() > 20) {
                Toast.makeText(getContext(), R.string.toast_family_name_error, Toast.LENGTH_SHORT).show();
                return;
            }
            String relation = mSpinner.getSelectedItem().toString();
            // sqlEscapeString quotes and escapes both values, so a name containing a quote cannot
            // break the where clause.
            String where = "name=" + DatabaseUtils.sqlEscapeString(name) + " AND cid=" + DatabaseUtils.sqlEscapeString(cid);
            Family family = FamilyDbHelper.selecte(getContext(), where, null, false);
            LogManager.d(TAG, " It is exsist " + family);
            if (family == null) {
                //请手动 查询 当前 family 是不是 自己
                String isregbyself = "1";
                // isregbyself is "0" only when the selected relation text equals the family_self
                // string; every other relation gives "1".
                if (relation.equals(getContext().getString(R.string.family_self))) {
                    isregbyself = "0";
                } else {
                    isregbyself = "1";

                }
                // getUid must return a number here. With no user of state=0 it returns an empty
                // string, and parseInt throws.
                Family newFamily = new Family(Integer.parseInt(getUid()), name, relation, isregbyself, cid);
                // 新的 家庭登记 框架 直接 发送 网络请求
                RequestManager.reuqestAddFimilies(getContext(), RequestUrls.URL_ADD_FAMILIES, name, relation, cid, callback);
                if (onButtonClickListner != null) {
                    onButtonClickListner.onButtonClick(true, newFamily);
                }
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the input method reports itself active.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0); //强制隐藏键盘
                }
            } else {
                // An existing name and ID pair blocks the add; the spinner is also moved to
                // position 1.
                Toast.makeText(getContext(), R.string.toast_family_exsist, Toast.LENGTH_SHORT).show();
                mSpinner.setSelection(1);
                return;
            }
        } else if (v == mCloseBtn) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0); //强制隐藏键盘
            }
            dismiss();
        } else {
            // Any other view routed to this handler reports false with no Family.
            if (onButtonClickListner != null) {
                onButtonClickListner.onButtonClick(false, null);
            }
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // While resetText is set, the snapshot is left alone so the revert does not overwrite the
        // saved text.
        if (!resetText) {
            cursorPos = mEdtName.getSelectionEnd();
            beforeTextContent = s.toString();
        }
        LogManager.d(TAG, "beforeTextChanged :  " +
                "s : " + s +
                " start : " + start +
                " before :  count : " + count +
                " cur pos : " + cursorPos);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogManager.d(TAG, "onTextChanged :  " +
                "s : " + s +
                " start : " + start +
                " before : " + before +
                " count : " + count);
        // Example: with text "ab", typing "1" gives "ab1", which fails the pattern, so resetText
        // is set and "ab" is restored. That setText triggers this callback again, where the else
        // branch just clears resetText. Deletions have count 0 and are never checked.
        if (!resetText) {
            if (count >= 1) {
                Matcher matcher = pattern.matcher(s.toString());
                if (!matcher.matches()) {
                    resetText = true;
                    mEdtName.setText(beforeTextContent);
                    mEdtName.invalidate();
                }
            }
        } else {
            resetText = false;
        }
    }


    @Override
    public void afterTextChanged(Editable s) {
        LogManager.d(TAG, "afterTextChanged :  s length : " + s.length() + "  to string ");
        // Moves the cursor to the end after every change, including a revert.
        mEdtName.setSelection(mEdtName.getText().length());
    }

    @Override
    public void dismiss() {
        // Detaches the watcher first, so clearing the fields does not pass through the text
        // callbacks.
        mEdtName.removeTextChangedListener(this);
        clearWidget();
        super.dismiss();
    }

    public interface OnButtonClickListner {
        void onButtonClick(boolean isClicked, Family family);
    }

}
