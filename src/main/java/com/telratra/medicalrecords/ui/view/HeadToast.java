/*
 * Shows one top-of-screen toast whose content is a full-width, single-line, centred text view,
 * with the text given either as a string or as a string resource. Both overloads post their work
 * to the application handler and share the static toast field, cancelling the previous toast
 * before building the next one, so only the latest message stays visible. The views are built with
 * the application context from MyApplication, not with the context argument.
 */
package com.telratra.medicalrecords.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.MyApplication;

public class HeadToast
{
	/**
	 * Holds the last toast so the next call can cancel it; it is read and written only inside the
	 * posted runnables.
	 */
	static Toast toast;

	public static void showMsg(Context context, String msg, int during)
	{
		MyApplication.getM_Handler().post(new Runnable() {
			@Override
			public void run() {
				if (toast != null)
					toast.cancel();
				Context m_context = MyApplication.getM_Context();
				toast = new Toast(m_context);
				toast.setGravity(Gravity.TOP, 0, 0);
				LinearLayout ll = new LinearLayout(m_context);
				TextView textView = new TextView(m_context);
				textView.setText(msg);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setBackgroundResource(
						R.color.main_theme_background);
				textView.setTextSize(16);
				textView.setTextColor(Color.parseColor("#333333"));
				textView.setSingleLine(true);
				WindowManager mWindowManager = (WindowManager) m_context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				mWindowManager.getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				textView.setPadding(0,0,0,0);
				// The width is set from the display metrics here, and again below through
				// Utils.getDeviceWidthInPixels in the layout params.
				textView.setWidth(width);
				textView.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams lp = new LayoutParams(Utils.getDeviceWidthInPixels(m_context),
						LayoutParams.MATCH_PARENT);
				// One LayoutParams object is shared by the layout and the text view, so the 48dp
				// top margin set after both assignments applies to both.
				ll.setLayoutParams(lp);
				textView.setLayoutParams(lp);
				lp.setMargins(0, Utils.dip2px(m_context, 48), 0, 0);
				ll.addView(textView);
				toast.setView(ll);
				// Any nonzero during selects LENGTH_LONG; for example, 0 gives short, while 1 or
				// 3000 gives long.
				toast.setDuration(during == 0 ? Toast.LENGTH_SHORT
						: Toast.LENGTH_LONG);
				toast.show();
			}
		});

	}

	/**
	 * Same as the string overload, but with the text taken from a resource id; any change to the
	 * toast layout must be made in both methods.
	 */
	public static void showMsg(Context context, int resId, int during)
	{
		MyApplication.getM_Handler().post(new Runnable() {
			@Override
			public void run() {
				if (toast != null)
					toast.cancel();
				Context m_context = MyApplication.getM_Context();
				toast = new Toast(m_context);
				toast.setGravity(Gravity.TOP, 0, 0);
				LinearLayout ll = new LinearLayout(m_context);
				TextView textView = new TextView(m_context);
				textView.setText(resId);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setBackgroundResource(
						R.color.main_theme_background);
				textView.setTextSize(16);
				textView.setTextColor(Color.parseColor("#333333"));
				textView.setSingleLine(true);
				WindowManager mWindowManager = (WindowManager) m_context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				mWindowManager.getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				textView.setPadding(0,0,0,0);
				textView.setWidth(width);
				textView.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams lp = new LayoutParams(Utils.getDeviceWidthInPixels(m_context),
						LayoutParams.MATCH_PARENT);
				ll.setLayoutParams(lp);
				textView.setLayoutParams(lp);
				lp.setMargins(0, Utils.dip2px(m_context, 48), 0, 0);
				ll.addView(textView);
				toast.setView(ll);
				toast.setDuration(during == 0 ? Toast.LENGTH_SHORT
						: Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
}
