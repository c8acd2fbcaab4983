/*
 * Two-button confirmation dialog built on ProgressDialog with the dialog_alert layout. The
 * constructors store the title, button labels and OK listener in fields, and onCreate applies them
 * once the layout is inflated. Both buttons dismiss the dialog; only OK then calls the listener.
 */
package com.telratra.medicalrecords.ui.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telratra.medicalrecords.R;

public class AlertDialog extends ProgressDialog{
    private Button mOk_btn,mCancel_btn;
    private Context mContext;
    private String mOkTitle;
    private String mCancelTitle;
    private String mTitle;

    private TextView mTitle_tv; 
    private okOnclickListener mListener; 
    
    @Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_alert);
		mOk_btn = (Button) findViewById(R.id.ok_btn);
		mCancel_btn = (Button) findViewById(R.id.cancel_btn);
		mTitle_tv = (TextView) findViewById(R.id.title_tv);
		// Labels are read from the fields here, so they must be set by a constructor before the
		// dialog is first shown.
		mOk_btn.setText(mOkTitle);
		mCancel_btn.setText(mCancelTitle); 
		mTitle_tv.setText(mTitle);
		mCancel_btn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v){ 
				dismiss();
			}
		});

		mOk_btn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v){ 
				dismiss();
				// Runs after dismiss. It requires a listener, and only the six-argument
				// constructor sets one.
				mListener.okOnclick(); 
			}
		});
	} 
     
    /**
     * Sets default button labels but no title or listener, so the title field stays null.
     */
    public AlertDialog(Context context) { 
		super(context); 
		this.mContext = context; 
		mCancelTitle = "取消";
		mOkTitle = "确定";
	} 

	public AlertDialog(Context context, int theme,String title,String okTitle,String cancelTitle,okOnclickListener listener) {
		super(context, theme);
		mContext = context;
		mCancelTitle = cancelTitle;
		mTitle = title;
		mOkTitle = okTitle;
		mListener = listener;
	} 
	
    public interface okOnclickListener {
            public void okOnclick();
    }
    
}
