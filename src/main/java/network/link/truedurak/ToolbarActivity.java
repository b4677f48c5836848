/*
 * A base activity for every screen with a toolbar. onCreate sets up window transitions, debug
 * logging, the subclass's content layout and, if one is present, a toolbar whose up arrow acts as
 * back. It also starts an ad consent lookup. The result of that lookup decides between loading ads
 * and hiding the banner. It also tracks a running flag through the lifecycle and hides the
 * keyboard on touches elsewhere.
 */
package network.link.truedurak;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import network.link.platform.Platform;
import network.link.utilities.Misc;

public abstract class ToolbarActivity extends AppCompatActivity implements ConsentInfoUpdateListener {
	private Toolbar toolbar;
	private boolean running;
	
	/**
	 * Stays true until a consent update says otherwise; while true, no ads are loaded.
	 */
	protected boolean gdprMayApply = true;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so these come before
		// super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
		supportRequestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		super.onCreate(savedInstanceState);
		// Debug mode is on only when the COMPILE_MODE string resource is exactly "debug".
		Platform.setDebug(getString(R.string.COMPILE_MODE).equals("debug"));
		setContentView(getLayoutId());
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		consentInformation.addTestDevice("YOUR_TEST_DEVICE_ID");
		String[] publisherIds = {"YOUR_PUBLISHER_ID"};
		// The answer comes back to this activity in onConsentInfoUpdated or
		// onFailedToUpdateConsentInfo.
		consentInformation.requestConsentInfoUpdate(publisherIds, this);
		running = true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		running = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		running = true;
	}
	
	@Override
	protected void onPause() {
		// Running is false from pause until the next onStart or onResume.
		running = false;
		super.onPause();
	}

	@Override
	public boolean onSupportNavigateUp() {
        // The up arrow goes through onBackPressed, so subclass rules such as Player's double press
        // also apply to it.
        onBackPressed();
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is still passed on after the keyboard check.
		Misc.hideKeyboardOnTouchElsewhere(ev, this);
		return super.dispatchTouchEvent(ev);
	}

	protected abstract int getLayoutId();
	
	public final Toolbar getToolbar() {
		return toolbar;
	}

	protected final String getTextFrom(TextView widget) {
		return widget.getText().toString().trim();
	}
	
	public final void showToast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_LONG).show();
	}
	
	public final boolean isRunning() {
		return running;
	}
	
	protected final SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	protected void loadAds() {
		AdView ad = (AdView) findViewById(R.id.ad);
		// The banner is optional; layouts without R.id.ad skip it.
		if(ad != null) {
			Bundle extras = new Bundle();
			extras.putString("npa", "0");
			ad.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).addTestDevice("YOUR_TEST_DEVICE_ID").build());
		}
	}
	
	@Override
	public void onConsentInfoUpdated(ConsentStatus consentStatus) {
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		// Inside the EEA or with an unknown location, no ads are loaded and the banner is hidden;
		// only a known location outside it calls loadAds.
		gdprMayApply = consentInformation.isRequestLocationInEeaOrUnknown();
		if(!gdprMayApply)
			loadAds();
		else {
			View ad = findViewById(R.id.ad);
			if(ad != null)
				ad.setVisibility(View.GONE);
		}
	}

	@Override
	public void onFailedToUpdateConsentInfo(String errorDescription) {
		// A failure is only logged; gdprMayApply stays true, so ads are never loaded in this
		// activity.
		Platform.log("onFailedToUpdateConsentInfo: " + errorDescription);
	}
}
