/*
 * Exposes methods to JavaScript in the app's WebView and forwards each call to MainActivity,
 * LoginActivity or the Account, covering loading indicators, audio recording and playback,
 * encounter and voicemail actions, settings, login and registration. Every annotated method keeps
 * its arguments as finals, posts a Runnable to the bridge's Handler and returns at once.
 * JavaScript therefore gets no return value or error, and any reply has to come back through the
 * activity or the Account. Methods for the signed-in screens use context and user, while the
 * registration and login methods use loginContext, so a bridge needs the reference for the screen
 * it serves. The fragment objects sit in static fields shared by every instance.
 */
package com.caltevex.ringadoc.managers;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.activities.LegalFragmentActivity;
import com.caltevex.ringadoc.activities.LoginActivity;
import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.activities.OAuthActivity;
import com.caltevex.ringadoc.models.Account;

import java.io.IOException;

/**
 * The CommitTransaction lint warning is suppressed for the whole class; the only transaction, in
 * loadPrivacyPolicy, is begun and committed inside the same Runnable.
 */
@SuppressLint("CommitTransaction")
public class AndroidBridge {
	/**
	 * Log tag; recordResponse and recordFwdOffice append "#method encounterId" to it, so their
	 * lines log under a combined tag.
	 */
	final static String TAG = "[AndroidBridge]";
	
	/**
	 * Created in the field initializer, so it binds to the Looper of the thread that constructs
	 * the bridge, and that thread must have one. JavaScript interface calls arrive on a WebView
	 * background thread, and posting here moves every activity and UI call onto the constructing
	 * thread.
	 */
	private final Handler handler = new Handler();
	
	MainActivity context;
	/**
	 * Static, so the manager and transaction are shared by all bridge instances and are
	 * overwritten on each loadPrivacyPolicy call.
	 */
	static FragmentManager fragmentManager;
	static FragmentTransaction fragmentTransaction;
	/**
	 * Public and static, giving other classes access to the legal fragment created most recently.
	 */
	public static LegalFragmentActivity fragmentLegal; 
	
	/**
	 * Account whose requests the bridge starts; updateSettings points its delegate at context
	 * before calling it.
	 */
	Account user;
	WebView webView;
	OAuthActivity oauthContext;
	LoginActivity loginContext;
	
	/**
	 * Only stores references. A method that dereferences context, loginContext or user throws a
	 * NullPointerException on the handler thread if that reference was passed as null.
	 */
	public AndroidBridge(Account user, WebView webView, MainActivity context, LoginActivity loginContext) {
		this.user = user;
		this.webView = webView;
		this.context = context;
		this.loginContext = loginContext;
	}
	
	public void callAndroid() {
		handler .post(new Runnable() {
			public void run() {
			}
		});
	}
	
	/**
	 * All fifteen values arrive as strings exactly as the page sends them, list-like ones such as
	 * phone numbers, their ids and labels included. They are handed to Account.updateSettings
	 * unparsed and in the same order.
	 */
	@JavascriptInterface
	public void updateSettings(final String pushNotification, final String primaryPhoneNumber, final String secondaryNumber,final String pin, final String pinConfirmation, final String currentPin
			,final String mode,final String phoneNumbers, final String phoneNumbersIds, final String emails, final String emailsIds, final String phoneNumberLabels
			,final String notificationsType, final String notificationsTime, final String notificationsIds) {
		
		handler.post(new Runnable() {
			public void run() {
				
				// The full loading state is shown and the delegate is set before updateSettings,
				// so both are in place before the request starts.
				context.loading("full");
				user.setDelegate(context); 
				user.updateSettings(pushNotification, primaryPhoneNumber, secondaryNumber, pin, pinConfirmation, currentPin,
						mode, phoneNumbers, phoneNumbersIds, emails, emailsIds, phoneNumberLabels,
						notificationsType, notificationsTime, notificationsIds);
			}
		});
	}
	
	/**
	 * Not annotated, so JavaScript cannot reach it. A Java caller gets the full loading state and
	 * the delegate reset to context, but no request is started.
	 */
	public void backLoadInformation() {
		handler.post(new Runnable() {
			public void run() {
				context.loading("full");
				user.setDelegate(context); 
			}
		});
		
	}
	
	/**
	 * The static MainActivity.fromPFLogin flag picks the screen: when it is set the OAuth activity
	 * opens, otherwise the invalid PIN counter is reset to 0 and the login activity opens. Both
	 * branches apply the slide transition right after startActivity and finish MainActivity, so
	 * back does not return to the signed-in screen.
	 */
	@JavascriptInterface
	public void logout() {
		handler.post(new Runnable() {
			public void run() {
				if(MainActivity.fromPFLogin) {
					Intent pf_intent = new Intent(context, OAuthActivity.class);
					context.startActivity(pf_intent);
					context.overridePendingTransition(R.anim.right_in, R.anim.left_out);
					context.finish();
				} else {
					LoginActivity.invalidPin = 0;
					context.startActivity(new Intent(context,LoginActivity.class));
					context.overridePendingTransition(R.anim.right_in, R.anim.left_out);
					context.finish();
				}
			}
		});
	}
	
	/**
	 * Hides the player, then replaces whatever R.id.rlt_main holds with a new legal fragment built
	 * from content. popBackStack is asynchronous, so the pop is queued ahead of this commit. The
	 * transaction is never added to the back stack, so back navigation does not undo the
	 * replacement.
	 */
	@JavascriptInterface
	public void loadPrivacyPolicy(final String content) {
		
		handler.post(new Runnable() {
			public void run() {
				context.hidePlayer();
				
				fragmentManager = context.getFragmentManager();
				// Replace the layout holder with the required Fragment object.
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentLegal = new LegalFragmentActivity(context,content);
				fragmentTransaction.replace(R.id.rlt_main, fragmentLegal);
				
				fragmentManager.popBackStack();
				fragmentTransaction.commit();
				
			}
		});
		
	}
	
	@JavascriptInterface
	public void recordResponse(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {				
				Log.d(TAG+"#recordResponse encounterId", encounterId);
				context.startRecording(encounterId, "response");
			}
		});

	}
	
	/**
	 * encounterId is ignored, and stopping works the same as stopRecord. An IOException is printed
	 * and swallowed, so the page gets no signal that stopping failed.
	 */
	@JavascriptInterface
	public void stopRecordResponse(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				try {
					context.stopRecording();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * Shows the encounters loading state, then passes all five strings unchanged; isPaid and
	 * pendingPaid stay strings and are not converted to booleans.
	 */
	@JavascriptInterface
	public void downloadEncounterAudio(final String encounterId, final String encounterType, final String voicemailId, final String isPaid, final String pendingPaid) {
		
		handler.post(new Runnable() {
			public void run() {
				context.loading("encounters");
				context.downloadEncounterAudio(encounterId, encounterType, voicemailId, isPaid, pendingPaid);
			}
		});
		
	}
	
	@JavascriptInterface
	public void callbackOverlay(final String encounterId, final String voicemailEncounterId) {
		
		handler.post(new Runnable() {
			public void run() {					
				context.callback(encounterId,voicemailEncounterId);
			}
		});
		
	}
	
	/**
	 * Follows the same sequence as loadEncounters and voicemails: hide the player, show loading,
	 * set currentEncounterId to null so no encounter stays selected, then ask the account for the
	 * list.
	 */
	@JavascriptInterface
	public void pastEncounters() {
		
		handler.post(new Runnable() {
			public void run() {
				context.hidePlayer();
				context.loading("encounters");
				context.currentEncounterId= null;
				user.pastEncounters();
			}
		});
		
	}
	
	@JavascriptInterface
	public void loadEncounters() {
		
		handler.post(new Runnable() {
			public void run() {
				context.hidePlayer();
				context.loading("encounters");
				context.currentEncounterId= null;
				user.loadEncounters();
			}
		});
		
	}
	
	/**
	 * Logs the id before showing loading, so the log records which encounter a send was requested
	 * for even if the activity call fails.
	 */
	@JavascriptInterface
	public void sendResponse(final String encounterId, final String voicemailEncounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				Log.d(TAG+"#sendResponse encounterId", encounterId);
				context.loading("encounters");
				context.sendResponse(encounterId,voicemailEncounterId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void encounterListsCount() {
		
		handler.post(new Runnable() {
			public void run() {
				context.encounterListsCount();
			}
		});
		
	}
	
	@JavascriptInterface
	public void speakerOn() {
		
		handler.post(new Runnable() {
			public void run() {
				context.speakerOn();
			}
		});
		
	}
	
	@JavascriptInterface
	public void speakerOff() {
		
		handler.post(new Runnable() {
			public void run() {
				context.speakerOff();
			}
		});
		
	}
	
	@JavascriptInterface
	public void hideByOpacityPlayer() {
		
		handler.post(new Runnable() {
			public void run() {
				context.hidePlayer();
			}
		});
		
	}
	
	/**
	 * The audio type comes from the page, unlike togglePlayer, which always passes
	 * "patientMessage".
	 */
	@JavascriptInterface
	public void showPlayer(final String audioType) {
		
		handler.post(new Runnable() {
			public void run() {
				context.showPlayer(audioType);
			}
		});
		
	}
	
	@JavascriptInterface
	public void hidePlayer() {
		
		handler.post(new Runnable() {
			public void run() {
				context.hidePlayer();
			}
		});
		
	}
	
	@JavascriptInterface
	public void togglePlayer(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.togglePlayer(encounterId, "patientMessage");
			}
		});
		
	}
	
	/**
	 * The JavaScript number reaches this method already converted to int and is passed on
	 * unchanged.
	 */
	@JavascriptInterface
	public void setPlayerTop(final int top) {
		
		handler.post(new Runnable() {
			public void run() {
				context.setPlayerTop(top);
			}
		});
		
	}
	
	@JavascriptInterface
	public void forwardToOffice(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.forwardToOffice(encounterId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void completeEncounter(final String encounterId, final String encounterIdView) {
		
		handler.post(new Runnable() {
			public void run() {
				context.completeEncounter(encounterId, encounterIdView);
			}
		});
		
	}
	
	@JavascriptInterface
	public void stopTimer() {
		
		handler.post(new Runnable() {
			public void run() {
			}
		});
		
	}
	
	@JavascriptInterface
	public void voicemails() {
		
		handler.post(new Runnable() {
			public void run() {
				context.hidePlayer();
				context.loading("encounters");
				context.currentEncounterId= null;
				user.voicemails();
			}
		});
		
	}
	
	@JavascriptInterface
	public void markAsNewVoicemail(final String voicemailId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.markAsNewVoicemail(voicemailId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void reviewVoicemail(final String voicemailId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.reviewVoicemail(voicemailId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void deleteVoicemail(final String voicemailId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.deleteVoicemail(voicemailId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void playResponse(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.playResponse(encounterId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void pauseResponse(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.pauseResponse(encounterId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void showSendMsg(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.showSendMsg(encounterId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void cancelSendMsg(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.cancelSendMsg(encounterId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void showAudioRoute() {
		
		handler.post(new Runnable() {
			public void run() {
				context.showAudioRoute();
			}
		});
		
	}
	
	@JavascriptInterface
	public void saveEvent() {
		
		handler.post(new Runnable() {
			public void run() {
			}
		});
		
	}
	
	@JavascriptInterface
	public void deleteEvent() {
		
		handler.post(new Runnable() {
			public void run() {
			}
		});
		
	}
	
	/**
	 * Runs against loginContext and user rather than context: shows full loading on the login
	 * screen and passes the six fields unchanged.
	 */
	@JavascriptInterface
	public void providerRegistration(final String name, final String email, final String phoneNumber, final String pin, final String officeName,
			final String officeNumber) {
		
		handler.post(new Runnable() {
			public void run() {
				loginContext.loading("full");
				user.providerRegistration(name,email,phoneNumber,pin,officeName,officeNumber);
			}
		});
	}
	
	/**
	 * Starts a new LoginActivity from loginContext; loginContext itself is not finished.
	 */
	@JavascriptInterface
	public void cancelProviderRegistration() {
		
		handler.post(new Runnable() {
			public void run() {
				loginContext.startActivity(new Intent(loginContext,LoginActivity.class));
			}
		});
	}
	
	@JavascriptInterface
	public void cleanCurrentEncounter() {
	    
	    handler.post(new Runnable() {
	      public void run() {
	      		context.cleanCurrentEncounter();
	      }
	    });
  	}
	
	/**
	 * The first argument is the literal four-letter string "null", not a null reference.
	 */
	@JavascriptInterface
	public void loginProviderRegistration() {
		
		handler.post(new Runnable() {
			public void run() {
				loginContext.performedModel("null", "Account");
			}
		});
	}
	
	@JavascriptInterface
	public void loginWithDoximity() {
		
		handler.post(new Runnable() {
			public void run() {
				Log.i(TAG, "loginDoximity");
			}
		});
	}
	
	/**
	 * Does nothing when checkConnection returns false; loginWithLinkedIn applies the same check.
	 */
	@JavascriptInterface
	public void loginWithFacebook() {
		
		handler.post(new Runnable() {
			public void run() {
				if (loginContext.checkConnection())
					loginContext.loginWithFacebook();
			}
		});
	}
	
	@JavascriptInterface
	public void loginWithLinkedIn() {
		
		handler.post(new Runnable() {
			public void run() {
				if (loginContext.checkConnection())
					loginContext.loginWithLinkedIn();
			}
		});
	}
	
	@JavascriptInterface
	public void chooseContact() {
		
		handler.post(new Runnable() {
			public void run() {
				context.chooseContact();
			}
		});
	}
	
	@JavascriptInterface
	public void referAFriend(final String name, final String email, final String phone) {
		
		handler.post(new Runnable() {
			public void run() {
				context.referAFriend(name,email,phone);
			}
		});
	}
	
	/**
	 * Launched from loginContext with ACTION_VIEW, so the system picks an installed browser or
	 * matching app to open the signup page.
	 */
	@JavascriptInterface
	public void signup() {
		
		handler.post(new Runnable() {
			public void run() {
				loginContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.practicefusion.com/signup/")));
			}
		});
	}
	
	@JavascriptInterface
	public void invalidateTimers() {
		
		handler.post(new Runnable() {
			public void run() {
				context.invalidateTimers();
			}
		});
	}
	
	/**
	 * This method, the stopRecord overload that takes an id, and stopRecordResponse all call
	 * stopRecording and print any IOException. The id arguments go unused.
	 */
	@JavascriptInterface
	public void stopRecord() {
		handler.post(new Runnable() {
			public void run() {
				try {
					context.stopRecording();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * recordFwdOffice/playFwdOffice, recordFwdDoctor/playFwdDoctor,
	 * recordMarkUrgent/playMarkUrgent and recordPhoneConcierge/playPhoneConcierge pass the same
	 * type tag to startRecording and playAudio. Changing one side of a pair without the other
	 * changes which recording is played.
	 */
	@JavascriptInterface
	public void recordFwdOffice(final String encounterId) {

		handler.post(new Runnable() {
			public void run() {
				Log.d(TAG+"#recordFwdOffice encounterId", encounterId);
				context.startRecording(encounterId, "fwdOffice");
			}
		});

	}
	
	@JavascriptInterface
	public void playFwdOffice(final String encounterId) {

		handler.post(new Runnable() {
			public void run() {
				context.playAudio(encounterId, "fwdOffice");
			}
		});

	}
	
	@JavascriptInterface
	public void stopRecord(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				try {
					context.stopRecording();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	@JavascriptInterface
	public void stop(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.stopAudio(encounterId);					
			}
		});
		
	}
	
	@JavascriptInterface
	public void recordFwdDoctor(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.startRecording(encounterId, "fwdDoctor");
			}
		});
		
	}
	
	@JavascriptInterface
	public void playFwdDoctor(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.playAudio(encounterId, "fwdDoctor");					
			}
		});
		
	}
	
	/**
	 * Named forwardToProvider for JavaScript but calls the activity's forwardToDoctor with the
	 * provider id.
	 */
	@JavascriptInterface
	public void forwardToProvider(final String encounterId, final String providerId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.forwardToDoctor(encounterId, providerId);					
			}
		});
		
	}
	
	//MARK URGENT
	@JavascriptInterface
	public void recordMarkUrgent(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.startRecording(encounterId, "markUrgent");
			}
		});
		
	}
	
	//MARK URGENT
	@JavascriptInterface
	public void playMarkUrgent(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.playAudio(encounterId, "markUrgent");					
			}
		});
		
	}
	
	@JavascriptInterface
	public void markUrgent(final String encounterId, final String providerId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.markUrgent(encounterId, providerId);					
			}
		});
		
	}
	
	//PHONE CONCIERGE
	@JavascriptInterface
	public void phoneConcierge(final String encounterId) {
		handler.post(new Runnable() {
			public void run() {
				context.phoneConcierge(encounterId);					
			}
		});
	}
	
	//PHONE CONCIERGE
	@JavascriptInterface
	public void learnMorePhoneConcierge() {
		
		handler.post(new Runnable() {
			public void run() {
				context.learnMorePhoneConcierge();
			}
		});
		
	}
	
	@JavascriptInterface
	public void recordPhoneConcierge(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.startRecording(encounterId, "phoneConcierge");
			}
		});
		
	}
	
	
	@JavascriptInterface
	public void playPhoneConcierge(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.playAudio(encounterId, "phoneConcierge");					
			}
		});
		
	}
	
	/**
	 * Shows the "loading" state, then starts four loads in this order: phone numbers, event
	 * options, emails, PIN.
	 */
	@JavascriptInterface
	public void loadSettings() {
		
		handler.post(new Runnable() {
			public void run() {
				context.loading("loading");
				context.loadPhoneNumbers();
				context.loadEventOptions();
				context.loadEmails();
				context.loadPin();
			}
		});
		
	}
	
	/**
	 * Html.fromHtml turns the message into plain text, dropping tags and decoding entities, so "a
	 * &amp; b" is shown as "a & b". The dialog's title is a fixed string.
	 */
	@JavascriptInterface
	public void alert(final String message) {
		
		handler.post(new Runnable() {
			public void run() {
				Utility.alert(context, "Ringadoc",Html.fromHtml(message).toString());
			}
		});
		
	}
	
	@JavascriptInterface
	public void unarchive(final String encounterId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.unarchive(encounterId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void deletePhoneNumber(final String phoneNumberId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.deletePhoneNumber(phoneNumberId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void deleteEmail(final String emailId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.deleteEmail(emailId);
			}
		});
		
	}
	
	@JavascriptInterface
	public void deleteUrgentFlow(final String urgentFlowId) {
		
		handler.post(new Runnable() {
			public void run() {
				context.deleteUrgentFlow(urgentFlowId);
			}
		});
		
	}
	
	/**
	 * Returns nothing to JavaScript; the two type strings go to sendXdpi, and any reply comes from
	 * there.
	 */
	@JavascriptInterface
	public void getXdpi(final String accountType, final String encounterType) {
		
		handler.post(new Runnable() {
			public void run() {
				context.sendXdpi(accountType, encounterType);
			}
		});
		
	}
	
	public static void removeFragment() {
	}

}
