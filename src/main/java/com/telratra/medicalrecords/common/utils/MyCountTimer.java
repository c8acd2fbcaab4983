/*
 * Drives a countdown on a TextView: each tick disables it and shows the whole seconds left, and on
 * finish it shows the reload text and enables it again. startTimer builds and starts an instance
 * with the fixed length and interval below, using the view's own context for the tip text.
 */
package com.telratra.medicalrecords.common.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.telratra.medicalrecords.R;

public class MyCountTimer extends CountDownTimer {

	private TextView btn;
	private int endStrRid;
	private String strTip;
	/**
	 * 1000 * 60 * 2 = 120,000 ms, that is two minutes, ticking every 1000 ms.
	 */
	private final static long TIME_LEGHTN = 1000 * 60 * 2;
	private final static long COUNTDOWN_INTERVAL = 1000;

	public MyCountTimer(long millisInFuture, long countDownInterval, TextView btn, String strTip) {
		super(millisInFuture, countDownInterval);
		this.btn = btn;
		this.endStrRid = R.string.reload;
		this.strTip = strTip;
	}

	public static MyCountTimer startTimer(TextView tv) {
		MyCountTimer countTimer = new MyCountTimer(TIME_LEGHTN, COUNTDOWN_INTERVAL, tv, tv.getContext().getString(R.string.erification_code_obtain));
		countTimer.start();
		return countTimer;
	}

	@Override
	public void onFinish() {
		this.btn.setText(this.endStrRid);
		this.btn.setEnabled(true);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		this.btn.setEnabled(false);
		// Integer division truncates, so 119,400 ms left shows 119秒.
		this.btn.setText(millisUntilFinished / 1000 + "秒");
	}

}
