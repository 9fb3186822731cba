/*
 * Shows the licence page bundled in the app's assets inside a web view, then either collects
 * acceptance or just displays it, depending on the stored acceptance flag. On first showing, agree
 * saves the flag and closes the activity, disagree only shows a warning dialog, and the back
 * button does nothing. Once the flag is set, the toolbars are swapped and a dismiss button closes
 * the activity with RESULT_OK.
 */
package com.evlenex.internal.ent2.cloud.management;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;

public class EulaActivity extends Activity {

	private EulaActivity mContext;
	private SharedPreferencesHandler prefs;
	/**
	 * Captured once in onCreate and never changed afterwards; tapping agree does not update it.
	 */
	private boolean accepted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		setContentView(R.layout.eula);
		String eulaUrl = "file:///android_asset/www/EULA.html";
		// Show the bundled licence agreement page in the webview
		WebView eulaView = findViewById(R.id.eula_pdf_view);
		eulaView.loadUrl(eulaUrl);
		prefs = SharedPreferencesHandler.getInstance(getApplicationContext());
		
		accepted = prefs.getBoolean(Constants.PREFERENCE_EULA_ACCEPTED);
		if (!accepted) {
			setupViewForAcceptance();
		} else {
			setupViewForViewing();
		}
	}

	public void setupViewForAcceptance() {
		
		// Agree click function
		final Button agree = findViewById(R.id.eula_button_agree);
		agree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saved before finish so the next creation opens in view-only mode.
				prefs.saveBoolean(Constants.PREFERENCE_EULA_ACCEPTED, true);
				// No result is set here, so the caller receives Android's default RESULT_CANCELED.
				finish();
			}
		});
	
		// Disagree click function
		final Button disagree = findViewById(R.id.eula_button_disagree);
		disagree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(mContext);
				// Disagreeing records nothing and does not finish, so the user stays on the
				// licence page.
				builder.setMessage(R.string.legal_terms_disagree_text).setTitle(R.string.warning);
				builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User closed the warning
					}
				});
			    AlertDialog dialog = builder.create();
			    dialog.show();
			}
		});
	}
	
	public void setupViewForViewing() {
		findViewById(R.id.eula_toolbar).setVisibility(View.GONE);
		findViewById(R.id.eula_view_toolbar).setVisibility(View.VISIBLE);
		
		// Dismiss view function
		final Button dismiss = findViewById(R.id.eula_button_dismiss);
		dismiss.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// While acceptance is still pending, the back press is swallowed.
		if (accepted) {
			super.onBackPressed();
		}
	}
}
