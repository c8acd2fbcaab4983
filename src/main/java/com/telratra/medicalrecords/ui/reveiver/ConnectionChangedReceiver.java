/*
 * Listens for connectivity-change broadcasts and, when the device is not on Wi-Fi after such a
 * change, stops all downloads held by the shared PDFfileDownloader instance; every received action
 * is logged first.
 */
package com.telratra.medicalrecords.ui.reveiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.telratra.medicalrecords.common.downloader.filedownloader.PDFfileDownloader;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;

public class ConnectionChangedReceiver extends BroadcastReceiver {

	private static final String TAG = "ConnectionChangedReceiver";
	
	private static final String ACTION_CONNECTION_CHANGED = ConnectivityManager.CONNECTIVITY_ACTION;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		LogManager.d(TAG, "action : " + action );
		// A null action fails this equals check, so the broadcast is only logged and nothing else
		// happens.
		if (ACTION_CONNECTION_CHANGED.equals(intent.getAction())) {
			/** 非wifi连接时, 停止自动下载 */
			if (!NetworkManager.isWiFiEnabled(context)) {
				LogManager.d(TAG, "action : " + action + " is is wifi : yes ! " );
				stopAutoDownloadPDFfile();
			}
		}
	}
	
	private void stopAutoDownloadPDFfile() {
		PDFfileDownloader.getInstance().stopAllDownload();
	}

}
