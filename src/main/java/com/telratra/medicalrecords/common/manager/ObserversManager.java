/*
 * Keeps one process-wide set of listener lists, one list per event kind, and passes each event to
 * the listeners on that list. Components get the shared object through getInstance, add themselves
 * with a register method and take themselves off with the matching unregister method. Each notify
 * method walks its list in registration order, calls the callback directly on the calling thread,
 * and then returns. Registration skips a listener that is already present, so one notify call
 * reaches each listener once. Several lists serve more than one notify method, among them the
 * upload, file-upload, fragment-state and city lists.
 */
package com.telratra.medicalrecords.common.manager;

import android.support.v4.app.Fragment;

import com.telratra.medicalrecords.common.helper.UploaderHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.MedicalLRecord;
import com.telratra.medicalrecords.listener.CityChangeListener;
import com.telratra.medicalrecords.listener.DataChangeListener;
import com.telratra.medicalrecords.listener.OnCollectionListener;
import com.telratra.medicalrecords.listener.OnFamiliesChangeListener;
import com.telratra.medicalrecords.listener.OnFragmentItemSelectedListner;
import com.telratra.medicalrecords.listener.OnFragmentStateChangeListner;
import com.telratra.medicalrecords.listener.OnHeadPortraitChangeListner;
import com.telratra.medicalrecords.listener.OnLoginListener;
import com.telratra.medicalrecords.listener.OnMedicalDetailChangedListener;
import com.telratra.medicalrecords.listener.OnMessageUnReadListener;
import com.telratra.medicalrecords.listener.OnNetSwitchChangeListener;
import com.telratra.medicalrecords.listener.OnObtainRecordResultListner;
import com.telratra.medicalrecords.listener.OnUpdateFamiliesListner;
import com.telratra.medicalrecords.listener.OnUpdateMedicalRecordListner;
import com.telratra.medicalrecords.listener.OnUploadListener;
import com.telratra.medicalrecords.ui.view.IncreaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are held by strong references in plain ArrayLists until they are unregistered, so a
 * fragment or activity that registers stays reachable for as long as the shared instance unless it
 * unregisters.
 */
public class ObserversManager {
    /**
     * Both registerOnAddReportListener and registerOnMedicalDetailChangedListener fill this list,
     * and both check it, so a listener added through both names is still stored once.
     */
    private List<OnMedicalDetailChangedListener> mOnMedicalDetailChangedListeners = new ArrayList<>();
    private List<OnUploadListener> mUploadListeners = new ArrayList<>();
    /**
     * Holds the OnFamiliesChangeListener entries that notifyOnAddFriendListenerChanged calls.
     */
    private List<OnFamiliesChangeListener> mAddFriendListeners = new ArrayList<>();
    private List<OnMessageUnReadListener> mMessageUnReadListeners = new ArrayList<>();
    private List<OnNetSwitchChangeListener> mNetSwitchChangeListeners = new ArrayList<>();
    private List<OnLoginListener> mLoginListeners = new ArrayList<>();
    private List<OnCollectionListener> mCollectedListeners = new ArrayList<>();
    /**
     * Both notifyOnFragmentStateCreate and notifyOnFragmentStateDestroy read this list, so every
     * listener here gets both callbacks.
     */
    private List<OnFragmentStateChangeListner> mFragmentStateChanges = new ArrayList<>();
    private List<OnHeadPortraitChangeListner> mHeadPortraitChangeListners = new ArrayList<>();
    private List<OnUpdateFamiliesListner>mOnUpdateFamiliesListners = new ArrayList<>();
    private List<OnUpdateMedicalRecordListner>mOnUpdateMedicalRecordListners = new ArrayList<>();
    private List<OnObtainRecordResultListner>mOnObtainRecordResultListners = new ArrayList<>();
    /**
     * Per-file upload events are kept apart from mUploadListeners, so registering on one list does
     * not deliver the events of the other.
     */
    private List<UploaderHelper.OnUplodFileListener>mOnUplodFileListeners = new ArrayList<>();
    private List<OnFragmentItemSelectedListner>mOnFragmentItemSelectedListners = new ArrayList<>();
    /**
     * Serves two events, notifyCityChange and notifyChange, so every CityChangeListener receives
     * both kinds.
     */
    private List<CityChangeListener> mCityChangeListeners = new ArrayList<>();
    private List<DataChangeListener> mDataChangeListeners = new ArrayList<>();

    /**
     * Single-constant enum that holds the one manager; the JVM initializes the enum class once, on
     * first use, so the manager is built lazily and only once, even if several threads call
     * getInstance for the first time together.
     */
    private enum Instance {
        Instance;
        private ObserversManager manager = new ObserversManager();

        private ObserversManager getObserverManager() {
            return manager;
        }
    }

    /**
     * Returns the same object on every call, so a listener registered from one screen hears events
     * notified from any other.
     */
    public static ObserversManager getInstance() {
        return Instance.Instance.getObserverManager();
    }

    /**
     * The flag is fixed for the whole pass: true calls onDetailItemAdd on every listener, and
     * false calls onDetailItemRemove on every listener.
     */
    public void notifyOnMedicalDetailChangedListener(boolean isAdd) {
        // If a callback registers or unregisters on this same list while the loop runs, the
        // ArrayList iterator throws ConcurrentModificationException; the same holds for every
        // notify loop in this class.
        for (OnMedicalDetailChangedListener l : mOnMedicalDetailChangedListeners) {
            if (isAdd) {
                l.onDetailItemAdd();
            } else {
                l.onDetailItemRemove();
            }
        }
    }

    /**
     * The same family object goes to every listener, so a change one listener makes to it is seen
     * by the listeners after it.
     */
    public void notifyOnAddFriendListenerChanged(boolean isAdd, Family family) {
        for (OnFamiliesChangeListener l : mAddFriendListeners) {
            if (isAdd) {
                l.onAddFamilies(family);
            } else {
                l.onRemoveFamily(family);
            }
        }
    }

    public void notifyOnMessageUnReadListenerChanged() {
        for (OnMessageUnReadListener l : mMessageUnReadListeners) {
            l.onMessageUnReadComplete();
        }
    }

    /**
     * All seven values are forwarded unchanged; this class itself reads none of curPos,
     * filePosition or isLast.
     */
    public void notifyUploadDone(int responseCode, String documentId, String filename, String filePath, int filePosition, int curPos, boolean isLast) {
        for (OnUploadListener l : mUploadListeners) {
            // If a callback throws, the exception leaves this method and the listeners later in
            // the list are skipped; this holds for every notify method here.
            l.onUploadEnd(responseCode, documentId, filename, filePath, filePosition, curPos, isLast);
        }
    }

    /**
     * progressPercent is passed on with no range check.
     */
    public void notifyUploading(int progressPercent) {
        for (OnUploadListener l : mUploadListeners) {
            l.onUploading(progressPercent);
        }
    }

    /**
     * showUI is only passed through; nothing in this class acts on it.
     */
    public void notifyUploadBegin(int curPos, int totalCount, boolean showUI) {
        for (OnUploadListener l : mUploadListeners) {
            l.onUploadBegin(curPos, totalCount, showUI);
        }
    }


    public void notifyNetSwitchChanged(boolean isEnable) {
        for (OnNetSwitchChangeListener l : mNetSwitchChangeListeners) {
            l.onSwitchChange(isEnable);
        }
    }

    /**
     * true calls onLogin on each listener; false calls onLogout.
     */
    public void notifyLoginListener(boolean isLogin) {
        for (OnLoginListener l : mLoginListeners) {
            if (isLogin) {
                l.onLogin();
            } else {
                l.onLogout();
            }
        }
    }

    /**
     * 选了新的城市（已存入 Location.currentCity），各页按它重新加载。
     */
    public void notifyCityChange(int cityId) {
        for (CityChangeListener l : mCityChangeListeners) {
            l.onDataRefresh(cityId);
        }
    }

    /**
     * 取得了一个结果，如扫码：id 为结果类型，msg 为内容。
     */
    public void notifyChange(int id, String msg) {
        // Reuses the city listener list, so these results have no registration of their own:
        // registerCityChangeListener subscribes to both onDataRefresh and onChange.
        for (CityChangeListener l : mCityChangeListeners) {
            l.onChange(id, msg);
        }
    }

    public void notifyOnDataChanged() {
        for (DataChangeListener l : mDataChangeListeners) {
            l.onDataChanged();
        }
    }

    /**
     * Covers both collecting and un-collecting; isCollected tells listeners which one happened,
     * and pid is passed unchanged.
     */
    public void notifyOnCollectionListener(boolean isCollected, String pid) {
        for (OnCollectionListener l : mCollectedListeners) {
            l.onCollected(isCollected, pid);
        }
    }

    /**
     * Create and destroy go to the same listeners with the same three kinds of argument, so a
     * listener can match a destroy to its earlier create by fragment or position.
     */
    public void notifyOnFragmentStateDestroy(Fragment fragment, IncreaseFragment.Type fragmentType, int position) {
        for (OnFragmentStateChangeListner l : mFragmentStateChanges) {
            l.onDestroy(fragment, fragmentType, position);
        }
    }

    public void notifyOnFragmentStateCreate(Fragment fragment, IncreaseFragment.Type fragmentType, int position) {
        for (OnFragmentStateChangeListner l : mFragmentStateChanges) {
            l.onCreate(fragment, fragmentType, position);
        }
    }

    public void notifyOnHeadPortraitChangeListner(String path) {
        for (OnHeadPortraitChangeListner l : mHeadPortraitChangeListners) {
            l.onChanged(path);
        }
    }

    public void notifyOnUpdateFamiliesListner(){
        for(OnUpdateFamiliesListner l:mOnUpdateFamiliesListners){
            l.onUpdateFamilies();
        }
    }

    public void notifyOnUpdateMedicalRecordListner(MedicalLRecord record){
        for(OnUpdateMedicalRecordListner l:mOnUpdateMedicalRecordListners){
            l.onUpdateMedicalRecords(record);
        }
    }

    /**
     * historySize is forwarded as given; zero is delivered like any other count.
     */
    public void notifyOnObtainRecordResultListner(int historySize){
        for(OnObtainRecordResultListner l:mOnObtainRecordResultListners){
            l.onObtainRecordResult(historySize);
        }
    }


    /**
     * Forwarded unchanged, with no range check on the progress value.
     */
    public void notifyOnUploading(String filename,int filePosition,int progressPrecent){
        for (UploaderHelper.OnUplodFileListener l:mOnUplodFileListeners){
            l.onUploading(filename,filePosition,progressPrecent);
        }
    }

    /**
     * Success and failure for a file both carry filePosition, which matches the value passed to
     * onUploading for that file.
     */
    public void notifyOnUploadSuccess(int filePosition,String message,String fileId,String filePath){
        for (UploaderHelper.OnUplodFileListener l:mOnUplodFileListeners){
            l.onSuccess(filePosition,message,fileId,filePath);
        }
    }

    public void notifyOnUploadFailed(int filePosition,String message,String filepath){
        for (UploaderHelper.OnUplodFileListener l:mOnUplodFileListeners){
            l.onFailure(filePosition,message,filepath);
        }
    }

    public void notifyOnFragmentItemSelectedListner(String title){
        for (OnFragmentItemSelectedListner l:mOnFragmentItemSelectedListners){
            l.onItemSeleted(title);
        }
    }

    /**
     * contains compares with equals, so a listener whose equals matches an entry already present
     * is not added; every register method here does the same check.
     */
    public void registerOnAddReportListener(OnMedicalDetailChangedListener l) {
        if (!mOnMedicalDetailChangedListeners.contains(l)) {
            mOnMedicalDetailChangedListeners.add(l);
        }
    }

    public void registerOnUploadListener(OnUploadListener l) {
        if (!mUploadListeners.contains(l)) {
            mUploadListeners.add(l);
        }
    }

    public void registerOnNetSwitchChangeListener(OnNetSwitchChangeListener l) {
        if (!mNetSwitchChangeListeners.contains(l)) {
            mNetSwitchChangeListeners.add(l);
        }
    }

    public void registerOnLoginListener(OnLoginListener l) {
        if (!mLoginListeners.contains(l)) {
            mLoginListeners.add(l);
        }
    }

    public void registerOnFamiliesChangListener(OnFamiliesChangeListener l) {
        if (!mAddFriendListeners.contains(l)) {
            mAddFriendListeners.add(l);
        }
    }

    public void registerOnMessageUnReadListener(OnMessageUnReadListener l) {
        if (!mMessageUnReadListeners.contains(l)) {
            mMessageUnReadListeners.add(l);
        }
    }

    public void registerCityChangeListener(CityChangeListener l) {
        if (!mCityChangeListeners.contains(l)) {
            mCityChangeListeners.add(l);
        }
    }

    public void registerOnDataChangeListener(DataChangeListener l) {
        if (!mDataChangeListeners.contains(l)) {
            mDataChangeListeners.add(l);
        }
    }

    public void registerOnCollectionListener(OnCollectionListener l) {
        if (!mCollectedListeners.contains(l)) {
            mCollectedListeners.add(l);
        }
    }

    public void registerOnFragmentStateChangeListner(OnFragmentStateChangeListner l) {
        if (!mFragmentStateChanges.contains(l)) {
            mFragmentStateChanges.add(l);
        }
    }

    public void registerOnUpdateFamiliesListner(OnUpdateFamiliesListner l) {
        if (!mOnUpdateFamiliesListners.contains(l)) {
            mOnUpdateFamiliesListners.add(l);
        }
    }

    public void registerOnHeadPortraitChangeListner(OnHeadPortraitChangeListner l) {
        if (!mHeadPortraitChangeListners.contains(l)) {
            mHeadPortraitChangeListners.add(l);
        }
    }

    public void registerOnUpdateMedicalRecordListner(OnUpdateMedicalRecordListner l){
        if(!mOnUpdateMedicalRecordListners.contains(l)){
            mOnUpdateMedicalRecordListners.add(l);
        }
    }

    public void registerOnObtainRecordResultListner(OnObtainRecordResultListner l){
        if (!mOnObtainRecordResultListners.contains(l)){
            mOnObtainRecordResultListners.add(l);
        }
    }

    public void registerOnUplodFileListener(UploaderHelper.OnUplodFileListener l){
        if (!mOnUplodFileListeners.contains(l)){
            mOnUplodFileListeners.add(l);
        }
    }

    /**
     * Adds to the same list as registerOnAddReportListener.
     */
    public void registerOnMedicalDetailChangedListener(OnMedicalDetailChangedListener l){
        if (!mOnMedicalDetailChangedListeners.contains(l)){
            mOnMedicalDetailChangedListeners.add(l);
        }
    }

    public void registerOnFragmentItemSelectedListner(OnFragmentItemSelectedListner l){
        if (!mOnFragmentItemSelectedListners.contains(l)){
            mOnFragmentItemSelectedListners.add(l);
        }
    }

    /**
     * remove drops the first equal entry; because registration blocks duplicates, that is the only
     * one, and a listener that was never registered leaves the list unchanged. Every unregister
     * method works this way.
     */
    public void unRegisterOnMedicalDetailChangedListener(OnMedicalDetailChangedListener l){
        mOnMedicalDetailChangedListeners.remove(l);
    }
    public void unRegisterOnUploadListener(OnUploadListener l) {
        mUploadListeners.remove(l);
    }

    public void unRegisterOnNetSwitchChangeListener(OnNetSwitchChangeListener l) {
        mNetSwitchChangeListeners.remove(l);
    }

    public void unRegisterOnLoginListener(OnLoginListener l) {
        mLoginListeners.remove(l);
    }

    public void unRegisterOnFamiliesChangListener(OnFamiliesChangeListener l) {
        mAddFriendListeners.remove(l);
    }

    public void unRegisterOnMessageUnReadListener(OnMessageUnReadListener l) {
        mMessageUnReadListeners.remove(l);
    }

    public void unregisterCityChangeListener(CityChangeListener l) {
        mCityChangeListeners.remove(l);
    }

    public void unregisterOnDataChangeListener(DataChangeListener l) {
        mDataChangeListeners.remove(l);
    }

    public void unRegisterOnCollectionListener(OnCollectionListener l) {
        mCollectedListeners.remove(l);
    }

    public void unregisterOnFragmentStateChangeListener(OnFragmentStateChangeListner l) {
        mFragmentStateChanges.remove(l);
    }

    public void unregisterOnHeadPortraitChangeListner(OnHeadPortraitChangeListner l) {
        mHeadPortraitChangeListners.remove(l);
    }

    public void unregisterOnUpdateFamiliesListner(OnUpdateFamiliesListner l) {
        mOnUpdateFamiliesListners.remove(l);
    }

    public void unregisterOnUpdateMedicalRecordListner(OnUpdateMedicalRecordListner l){
        mOnUpdateMedicalRecordListners.remove(l);
    }

    public void unregisterOnObtainRecordResultListner(OnObtainRecordResultListner l){
        mOnObtainRecordResultListners.remove(l);
    }

    /**
     * Removes only from the per-file list; an object that also registered through
     * registerOnUploadListener keeps getting those events until unRegisterOnUploadListener is
     * called.
     */
    public void unregisteOnUplodFileListener(UploaderHelper.OnUplodFileListener l){
        mOnUplodFileListeners.remove(l);
    }

    public void unregisterOnFragmentItemSelectedListner(OnFragmentItemSelectedListner l){
        mOnFragmentItemSelectedListners.remove(l);
    }
}
