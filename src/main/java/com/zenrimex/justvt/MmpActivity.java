/*
 * Shows the device's current media parameters read-only. On creation each text view is filled
 * either from the native local profile through Mmp.CfgGetIntParam or from the audio mode strings
 * held in Mmp's static fields, and the close handler ends the screen with RESULT_OK.
 */
package com.zenrimex.justvt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrimex.mdm.Mmp;
import com.zenrimex.mdm.R;

public class MmpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the lookups below, or findViewById finds no views.
		// Concatenating with "" turns each int into text, and it turns a null Mmp string field, as
		// before Mmp.init runs, into the text null.
		setContentView(R.layout.mmp);
		
		((TextView)findViewById(R.id.iVideaTh1)).setText(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "VideoTh1") + "");
        ((TextView)findViewById(R.id.iVideaTh2)).setText(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "VideoTh2") + "");
        ((TextView)findViewById(R.id.iSpkVol)).setText(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "SpkVol") + "");
        ((TextView)findViewById(R.id.pcAudioMode)).setText(Mmp.mAudioMode + "");
        ((TextView)findViewById(R.id.pcAudioRecMode)).setText(Mmp.mAudioRecMode + "");
        ((TextView)findViewById(R.id.pcAudioPlayMode)).setText(Mmp.mAudioPlayMode + "");
        ((TextView)findViewById(R.id.pcAceMode)).setText(Mmp.mAecMode + "");
        ((TextView)findViewById(R.id.iCpuLoad)).setText(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "CpuLoad") + "");
        ((TextView)findViewById(R.id.iEchoDelay)).setText(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "EchoDelay") + "");
        ((TextView)findViewById(R.id.iResRatioX100)).setText(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "ResRatiox100")+ "");
        ((TextView)findViewById(R.id.iScrSizeX10)).setText(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "ScrSizex10")+ ""); 
        ((TextView)findViewById(R.id.iScrRes)).setText(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "ScrRes")+ "");
	}
	
	/**
	 * Takes a View so it can serve as a click handler. It always returns RESULT_OK, since nothing
	 * on this screen is edited.
	 */
	public void onClose(View v) {
		setResult(RESULT_OK);
		finish();
	}
}
