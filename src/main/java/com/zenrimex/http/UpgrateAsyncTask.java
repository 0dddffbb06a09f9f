/*
 * Checks online for a newer app version. doInBackground builds the check URL from the
 * "VersionCheckUrl" preference plus the current version, fetches the reply through MainActivity,
 * and splits it on colons and tabs, requiring at least ten fields. onPostExecute shows the update
 * dialog only on success and when the versions differ, so context must be a MainActivity.
 */
package com.zenrimex.http;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;

import com.zenrimex.justvt.MainActivity;

public class UpgrateAsyncTask extends AsyncTask<Integer, Integer, String> {
	private Context context;
	private String url = "";
	int resultStatus = 1;
	String appVer = "";
	String onlineVer = "";
	private String force = "0";
	private String downLoadUrl = "";
    public UpgrateAsyncTask(Context context, LayoutInflater inflater){
		this.context = context;
	}
    @Override
	protected void onPreExecute() {
		
	}
    @Override
	protected String doInBackground(Integer... params) { 
    	String html = null;
		appVer = MainActivity.getAppVersion(context);
		url = context.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("VersionCheckUrl", "https://update.example/versioncheck/") + "?version=" + appVer;
	    html = MainActivity.getOnlineVersion(url);
	    if (html != null){
		    String[] subStr = html.split(":|\t");
		    if(subStr.length >= 10){
		    	resultStatus = 0;
			    onlineVer = subStr[4];
			    // Fields 6 and 7 are rejoined because the colon split also cuts the download URL
			    // after its scheme, for example into http and //host/app.
			    downLoadUrl = subStr[6] + ":" + subStr[7];
			    force = subStr[9];
		    }
	    }
		return "";
	}
	@Override
	protected void onPostExecute(String cancelNetReqString) {
		if( resultStatus ==0 && !onlineVer.equals(appVer)){
			((MainActivity)context).showUpdataDialog(onlineVer, downLoadUrl, force);
		}
	}
}
