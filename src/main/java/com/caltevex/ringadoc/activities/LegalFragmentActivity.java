/*
 * Shows one of four legal pages in a WebView inside a fragment, chosen by its title string: three
 * are remote pages and one is a bundled asset. The title is also kept in the fragment arguments,
 * so when the system recreates the fragment through the no-argument constructor, onCreateView
 * restores the activity and title from there. A nested WebChromeClient feeds load progress into
 * the progress bar and hides it at 100. Back removes the fragment; Done first calls
 * MainActivity.closeInformationPage and then removes it.
 */
package com.caltevex.ringadoc.activities;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltevex.ringadoc.R;

public class LegalFragmentActivity extends Fragment{
	
	Button btn_done, btn_back;
	TextView lbl_information_type;
	String str_information_type;
	WebView web_view;
	Context myContext;
	ProgressBar progressBar;
	ViewGroup informationView;
	String TAG;
	
	/**
	 * The system uses this constructor to recreate the fragment; onCreateView then takes the
	 * activity and the page kept in the arguments.
	 */
	public LegalFragmentActivity(){
		
		super();
		
		str_information_type = "";
		TAG = "[InformationActivity]";
	}
	
	public LegalFragmentActivity(MainActivity context, String page) {
		super();
		myContext = context;
		str_information_type = page;
		Bundle arguments = new Bundle();
		arguments.putString("page", page);
		// Arguments survive fragment recreation, while myContext and str_information_type do not.
		setArguments(arguments);
		
		TAG = "[InformationActivity]";
		}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		    // A null context marks a system-recreated instance, whose page title must come from
		    // the arguments.
		    if (myContext == null) {
		    	myContext = getActivity();
		    	str_information_type = getArguments().getString("page");
		    }
		    // Cloning the inflater makes the inflated views use myContext as their context.
		    LayoutInflater localInflater = inflater.cloneInContext(myContext);
		    // Inflating without a parent ignores the root's layout params, which the lint
		    // suppression above allows.
		    informationView = (ViewGroup) localInflater.inflate(R.layout.activity_information, null, false);
		    	    
		    castViews();
		    loadPage();
		    
		    setListener();
		    
		    return informationView;
	}		
	
	private void setListener() {
		
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				removeFragment();
			}
		});

		btn_done.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				MainActivity.closeInformationPage();
				removeFragment();
				
			}
		});
    	
	}
	
	private void removeFragment() {
		
		FragmentManager fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    // this fragment, also when the system has recreated it in place of AndroidBridge.fragmentLegal
	    fragmentTransaction.remove(LegalFragmentActivity.this);
	    // The back stack pop and the removal of this fragment happen together, so the page leaves
	    // both the screen and the stack.
	    fragmentManager.popBackStack();
	    fragmentTransaction.commit();
	    
	}
	
	private void loadPage() {
		
		// Titles must match exactly; any other title loads nothing, leaving the WebView blank with
		// the progress bar as the layout defines it.
		if (str_information_type.equals("Privacy Policy")){
			loadPrivacyPolicy();
		} 
		else if (str_information_type.equals("Terms of Use")){
			loadTermsOfUse();
		} 
		else if (str_information_type.equals("Healthcare Provider User Agreement")){
			loadUserAgreement();
		} 
		else if (str_information_type.equals("Third Party Software")){
			loadThirdPartySoftware();
		} 
		
	}
	
	private void castViews() {
		
		progressBar = (ProgressBar) informationView.findViewById(R.id.progressBar);
		// A maximum of 100 matches the 0 to 100 range WebChromeClient reports.
		progressBar.setMax(100);
		
		btn_back = (Button) informationView.findViewById(R.id.btn_back);
		btn_done = (Button) informationView.findViewById(R.id.btn_done);
		
		lbl_information_type = (TextView) informationView.findViewById(R.id.lbl_information_type);
		
		web_view = (WebView) informationView.findViewById(R.id.web_view);
		lbl_information_type.setText(str_information_type);
	}	

	@SuppressLint({ "SetJavaScriptEnabled" })
	private void loadPrivacyPolicy() {
		
		progressBar.setVisibility(View.VISIBLE);
		
		web_view.setWebChromeClient(new MyWebChromeClient());
		
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.getSettings().setAppCacheMaxSize(1024*1024*8); // 8mb
		web_view.getSettings().setAppCacheEnabled(true);
		// LOAD_DEFAULT serves the cached page while it is still valid and otherwise fetches from
		// the network.
		web_view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		web_view.loadUrl("http://www.legal-pages.example/pages/privacy-policy.html");
		// loadUrl returns before the page loads, so this reset comes before the progress
		// callbacks.
		progressBar.setProgress(0);
	}

	/**
	 * Called from the chrome client for each progress update of the page.
	 */
	public void setValue(int progress) {
		this.progressBar.setProgress(progress);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled" })
	private void loadTermsOfUse() {
		
		progressBar.setVisibility(View.VISIBLE);
		
		web_view.setWebChromeClient(new MyWebChromeClient());
		
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.getSettings().setAppCacheMaxSize(1024*1024*8);
		web_view.getSettings().setAppCacheEnabled(true);
		web_view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		web_view.loadUrl("http://www.legal-pages.example/pages/terms-of-use.html");
		progressBar.setProgress(0);
	}

	@SuppressLint({ "SetJavaScriptEnabled" })
	private void loadUserAgreement() {
				
		progressBar.setVisibility(View.VISIBLE);
		
		web_view.setWebChromeClient(new MyWebChromeClient());
		
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.getSettings().setAppCacheMaxSize(1024*1024*8); // 8mb
		web_view.getSettings().setAppCacheEnabled(true);
		web_view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		web_view.loadUrl("http://www.legal-pages.example/pages/user-agreement.html");
		progressBar.setProgress(0);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled" })
	private void loadThirdPartySoftware() {
		
		progressBar.setVisibility(View.VISIBLE);
		
		web_view.setWebChromeClient(new MyWebChromeClient());
		
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.getSettings().setAppCacheMaxSize(1024*1024*8); // 8mb
		web_view.getSettings().setAppCacheEnabled(true);
		web_view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// Loaded from the app's bundled assets, so this page needs no network.
		web_view.loadUrl("file:///android_asset/third_party_software.html");
		progressBar.setProgress(0);
		
	}
	
	private class MyWebChromeClient extends WebChromeClient {

		@Override
  		public void onProgressChanged(WebView view, int newProgress) {
  		    LegalFragmentActivity.this.setValue(newProgress);
  			super.onProgressChanged(view, newProgress);
	
  			Log.d("Progress", "- " +  String.valueOf(newProgress));
  			// The bar is hidden only at full progress; a page that never reaches 100 leaves it
  			// visible.
  			if(newProgress == 100) {
  				
  				progressBar.setVisibility(View.GONE);
  				
  			}
  		}
  	}
	
}
