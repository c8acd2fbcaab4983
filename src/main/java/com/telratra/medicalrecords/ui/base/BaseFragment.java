/*
 * Base fragment with a main-thread Handler for posting toasts, a factory that maps a tab position
 * to one of three fragments, and login helpers that read and write the user table through
 * UserEntityDbHelper. Its loading-dialog calls go to the host activity, which they cast to
 * BaseFragmentActivity.
 */
package com.telratra.medicalrecords.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.FamilyFragment;
import com.telratra.medicalrecords.ui.activity.ObtainRecordsFragment;
import com.telratra.medicalrecords.ui.activity.PersonCentreFragment;
import com.telratra.medicalrecords.ui.activity.user.LoginActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

/**
 * Function: BaseFragment
 * Desc:BaseFragment基类
 * Tips:所有继承於Fragment的统继承於BaseFragment
 */
public class BaseFragment extends Fragment
{
    protected static final String NEED_FILTER = "filter";
    

    /**
     * 主线程
     */
    protected Handler mHandler = new Handler();

    
    /**
     * 0 gives ObtainRecordsFragment, 1 gives FamilyFragment and 2 gives PersonCentreFragment. Any
     * other value, negative ones included, falls back to ObtainRecordsFragment, so the result is
     * never null.
     */
    public static BaseFragment newInstance(int pos)
    {
        BaseFragment baseFragment = null;
        if (pos == 0)
        {//获取病历

            baseFragment = new ObtainRecordsFragment();

        } else if (pos == 1)
        {//亲友

            baseFragment = new FamilyFragment();

        } else if (pos == 2)
        {//个人中心

            baseFragment = new PersonCentreFragment();

        } else
        {

            baseFragment = new ObtainRecordsFragment();

        }
        return baseFragment;
    }
    
    protected boolean isLogin() {
        UserEntity user = UserEntityDbHelper.selectLoginUser(getActivity());
        boolean flagLogin = true;
        if (user == null) {
            flagLogin = false;
        }
        if (user != null &&
                user.getState() != 0 ) {
            flagLogin = false;
        }
        return flagLogin;
    }

    protected void showToast(final Context ctx, final int id, boolean isShort){
        // A null context is dropped before anything is posted, so a detached fragment that passes
        // getActivity() shows nothing.
        if(null != ctx) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    HeadToast.showMsg(ctx, id, 0);
                }
            });
        }
    }
    
    protected void showToast(final Context ctx, final String content, boolean isShort){
        if(null != ctx) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    HeadToast.showMsg(ctx, content, 0);
                }
            });
        }
    }
    
    protected void showLoadingDialog() {
        // Does nothing while detached. Otherwise it shows the host's loading dialog, which needs
        // the host to be a BaseFragmentActivity.
        if (getActivity() != null) {
            ((BaseFragmentActivity) getActivity()).showLoadingDialog(getActivity());
        }
        
    }
    
    protected void dismissLoadingDialog() {
        if (getActivity() != null) {
            ((BaseFragmentActivity) getActivity()).dismissLoadingDialog();
        }
    }
    
    /**
     * Finds the row whose state is 0 and does nothing when there is none; only the state column
     * goes to update.
     */
    protected void updateState(int state) {
        String where = "state=0";
        UserEntity userEntity = UserEntityDbHelper.selecte(getActivity(), where, null, false);
        if (userEntity != null) {
            userEntity.setState(state);
            UserEntityDbHelper.update(getActivity(), userEntity, "state");
        }
    }
    /**
     * Opens LoginActivity and finishes the host. It calls getActivity() with no null check, so the
     * fragment must be attached.
     */
    protected void start2Login() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }
    
}
