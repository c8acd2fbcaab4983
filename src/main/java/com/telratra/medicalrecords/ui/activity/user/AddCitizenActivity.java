/*
 * Screen class that adds nothing of its own to BaseActivity.
 */
package com.telratra.medicalrecords.ui.activity.user;

import com.telratra.medicalrecords.ui.base.BaseActivity;

public class AddCitizenActivity extends BaseActivity {
}
