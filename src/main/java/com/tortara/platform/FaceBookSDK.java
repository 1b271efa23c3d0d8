/*
 * Connects the game engine to the Facebook SDK for login, friend lists, game requests, link
 * sharing and feed posts. Each request reports back through NDKPlatform.SendToEngineSocialtoLua
 * with a numeric command code, a 1/0 success flag and a message. initFacebookSDK must run first:
 * it creates the shared CallbackManager and the single login callback, and the public request
 * methods do nothing until it has. Each request then calls haveLoginToken, which starts a login
 * when there is no token and records the command in static fields. The login callback later
 * resumes that command or reports it as failed.
 */
package com.tortara.platform;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.tortara.rome.MainAct;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookSDK {
	private final static String TAG = "FaceBookSDK";
	private static final String GRAPHAPI_VERSION = "v2.8";
	/**
	 * These are passed to logInWithReadPermissions in haveLoginToken. publish_actions is requested
	 * on its own, in requestPublishNoDialog.
	 */
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(
			"email", "public_profile", "user_friends");
	
	/**
	 * Marks which request is waiting on a login, so the shared login callback knows what to
	 * resume, or which engine code to report a cancel or error under.
	 */
	private enum CommandType{
		EM_COMMAND_NULL,
		EM_COMMAND_CHECK,
		EM_COMMAND_LOGIN,
		EM_COMMAND_GAMEINVITE,
		EM_COMMAND_SHARELINK,
		EM_COMMAND_GETFRIENDS,
		EM_COMMAND_PUBLISH_NODIALOG
	};
	
	private static boolean mSDKInited = false;
	private static CallbackManager callbackManager;
	/**
	 * Only one pending command is kept. A second request made before the login finishes overwrites
	 * the first.
	 */
	private static CommandType mLastCommand = CommandType.EM_COMMAND_NULL;
	private static String mLastCommandParam = null;
	/**
	 * Engine code of the most recent request, set by each request before its token check.
	 * Share-link resume and share-link failures read it, because that command's code is not stored
	 * in mLastCommandParam.
	 */
	private static int mLastNDKCommandType = 0;
	/**
	 * Every dialog, login call and toast uses the activity held in this static field of MainAct.
	 */
	private static MainAct getActivity() {
		return MainAct.dipanMainAct;
	}

	/**
	 * callbackManager is only created in initFacebookSDK, so this forwarding must happen after
	 * init. Without it, login, game-request and share results never reach their callbacks.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Guarded by mSDKInited, so repeated calls leave the first callbackManager and login callback
	 * in place. The Graph API version is set before any request is built.
	 */
	public void initFacebookSDK()
	{	
		if (!mSDKInited) {
			FacebookSdk.setGraphApiVersion(GRAPHAPI_VERSION);
			
			NDKPlatform.NDKPlatformLogs("facebook sdkInitialize");
			
			callbackManager = CallbackManager.Factory.create();
	
			NDKPlatform.NDKPlatformLogs("facebook callbackManager callbackManager");
			// LoginManager is a singleton, so every login started here reports to this callback.
			// That includes the read-permission login in haveLoginToken and the publish-permission
			// login in requestPublishNoDialog.
			LoginManager.getInstance().registerCallback(callbackManager,
					new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Log.i(TAG, "FacebookCallback:onSuccess");
					// Resume the command that was waiting for the login. It is cleared first, so
					// a resumed call that starts another login, as a post without the publish
					// permission does, records itself again.
					CommandType lastCommand = mLastCommand;
					String lastCommandParam = mLastCommandParam;
					mLastCommand = CommandType.EM_COMMAND_NULL;
					mLastCommandParam = null;
					switch (lastCommand) {
					case EM_COMMAND_CHECK:
						NDKPlatform.SendToEngineSocialtoLua(99, 1, "loggedin", 1);
						break;
					case EM_COMMAND_LOGIN:
						loginFacebookSDK();
						break;
					case EM_COMMAND_SHARELINK:
						// The stored param is the original "a|b|url" string, and the engine code
						// comes from mLastNDKCommandType as set by requestShareLink.
						requestShareLink(lastCommandParam, mLastNDKCommandType);
						break;
					case EM_COMMAND_GAMEINVITE:
						requestGameInvite(lastCommandParam);
						break;
					case EM_COMMAND_GETFRIENDS:
						// For friend requests the param is the engine code as text, e.g. "102",
						// parsed back into the int that requestFriends expects.
						requestFriends(Integer.valueOf(lastCommandParam));
						break;
					case EM_COMMAND_PUBLISH_NODIALOG:
						requestPublishNoDialog(lastCommandParam);
						break;
					default :
						break;
					}
				}
	
				@Override
				public void onCancel() {
					Log.i(TAG, "FacebookCallback:onCancel");
	
					// Cancellation is reported under the code of the pending command, e.g. a
					// pending game invite gives 104 with "Cancel". With nothing pending, no reply
					// is sent.
					switch (mLastCommand) {
					case EM_COMMAND_CHECK:
						NDKPlatform.SendToEngineSocialtoLua(99, 0, "Cancel", 1);
						break;
					case EM_COMMAND_LOGIN:
						NDKPlatform.SendToEngineSocialtoLua(100, 0, "Cancel", 1);
						break;
					case EM_COMMAND_SHARELINK:
						// A share link whose stored code is 0 is reported under 109.
						if (0 == mLastNDKCommandType) {
							NDKPlatform.SendToEngineSocialtoLua(109, 0, "Cancel", 1);
						}
						else {
							NDKPlatform.SendToEngineSocialtoLua(mLastNDKCommandType, 0, "Cancel", 1);
						}
						break;
					case EM_COMMAND_GAMEINVITE:
						NDKPlatform.SendToEngineSocialtoLua(104, 0, "Cancel", 1);
						break;
					case EM_COMMAND_GETFRIENDS:
						NDKPlatform.SendToEngineSocialtoLua(Integer.valueOf(mLastCommandParam), 0, "Cancel", 1);
						break;
					case EM_COMMAND_PUBLISH_NODIALOG:
						NDKPlatform.SendToEngineSocialtoLua(108, 0, "Cancel", 1);
						break;
					default :
						break;
					}
					// The pending command is cleared only after reporting, because the switch
					// above reads it.
					mLastCommand = CommandType.EM_COMMAND_NULL;
					mLastCommandParam = null;
				}
	
				@Override
				public void onError(FacebookException exception) {
					Log.i(TAG, "FacebookCallback:onError:" + exception.getMessage());
	
					// Uses the same code mapping as onCancel, with the SDK exception message
					// appended.
					switch (mLastCommand) {
					case EM_COMMAND_CHECK:
						NDKPlatform.SendToEngineSocialtoLua(99, 0, "facebook Error : " + exception.getMessage(), 1);
						break;
					case EM_COMMAND_LOGIN:
						NDKPlatform.SendToEngineSocialtoLua(100, 0, "facebook Error : " + exception.getMessage(), 1);
						break;
					case EM_COMMAND_SHARELINK:
						if (0 == mLastNDKCommandType) {
							NDKPlatform.SendToEngineSocialtoLua(109, 0, "facebook Error : " + exception.getMessage(), 1);
						}
						else {
							NDKPlatform.SendToEngineSocialtoLua(mLastNDKCommandType, 0, "facebook Error : " + exception.getMessage(), 1);
						}
						break;
					case EM_COMMAND_GAMEINVITE:
						NDKPlatform.SendToEngineSocialtoLua(104, 0, "facebook Error : " + exception.getMessage(), 1);
						break;
					case EM_COMMAND_GETFRIENDS:
						NDKPlatform.SendToEngineSocialtoLua(Integer.valueOf(mLastCommandParam), 0, "facebook Error : " + exception.getMessage(), 1);
						break;
					case EM_COMMAND_PUBLISH_NODIALOG:
						NDKPlatform.SendToEngineSocialtoLua(108, 0, "facebook Error : " + exception.getMessage(), 1);
						break;
					default :
						break;
					}
					mLastCommand = CommandType.EM_COMMAND_NULL;
					mLastCommandParam = null;
				}
			});
			// Set only after the callback is registered, so requests cannot pass the mSDKInited
			// guard before callbackManager exists.
			mSDKInited = true;
		}
		
		
	}
	
	public static void destroyFacebookSDK() {
		
	}

	/**
	 * With a token, 99 success is sent at once. Without one, haveLoginToken starts a login, and
	 * the login callback sends the 99 result.
	 */
	public static void checkFacebookInit() {
		if (haveLoginToken(CommandType.EM_COMMAND_CHECK, null)) {
			NDKPlatform.SendToEngineSocialtoLua(99, 1, "loggedin", 1);
		}
	}
	
	// Without a token, starts a login and remembers the command to resume afterwards
	private static boolean haveLoginToken(CommandType nCommand, String CommandParam) {
		// A RuntimeException from the login call is only logged. The method still returns false
		// and the command stays recorded, so no reply reaches the engine.
		boolean tokenValid = true;
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null) {
			tokenValid = false;
			mLastCommand = nCommand;
			mLastCommandParam = CommandParam;				
			try	{
				LoginManager.getInstance().logInWithReadPermissions(getActivity(), PUBLISH_PERMISSIONS);	
			}
			catch (RuntimeException e) {
				Log.d(TAG, "FacebookSDK Login Excepetion : " + e.getMessage());
			}
		}
		return tokenValid;
	}

	/**
	 * Asks /me for id, name and email and replies 100 with "id|email|name". Without a token, the
	 * reply comes only after the login callback calls this method again.
	 */
	public static void loginFacebookSDK() {
		if (mSDKInited) {
			mLastNDKCommandType = 100;
			if (haveLoginToken(CommandType.EM_COMMAND_LOGIN, null)) {
				GraphRequest request = GraphRequest.newMeRequest(
						AccessToken.getCurrentAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							
							@Override
							public void onCompleted(JSONObject object,
									GraphResponse response) {

								Log.e("facebook", "fblogin");
								if (response.getError() == null)
								{
									String suid = null;
									String semail = null;
									String sname = null;
									try {
										suid = object.getString("id");
		
										// When the user's email is absent, "0" stands in for it,
										// e.g. "123|0|Ann".
										if(!object.has("email")){
											semail = "0";
										}else{
											semail = object.getString("email");
										}
		
										sname = object.getString("name");
		
									} catch (JSONException e) {
										// A missing id or name ends the method with a 100 failure,
										// and nothing more is sent.
										NDKPlatform.SendToEngineSocialtoLua(100, 0, "JSON error", 1);
										Log.i("JSON error ", e.getMessage());
										return;
									}
		
									String str = suid + "|" + semail + "|"
											+ sname;
									Log.d("Facebook", "Login Data Back : " + str);
									NDKPlatform.NDKPlatformLogs("Facebook Login Data Back To Lua : " + str);
									NDKPlatform.SendToEngineSocialtoLua(100, 1, str, 1);
								}
								else {
									String strError = response.getError().getErrorMessage();
									Log.d("Facebook", "Login Error : " + strError);
									NDKPlatform.NDKPlatformLogs("Facebook Login Error : " + strError);
									NDKPlatform.SendToEngineSocialtoLua(100, 0, strError, 1);
								}
							}
						});

				Bundle parameters = new Bundle();
				// Limits the /me response to the three fields read in the callback.
				parameters.putString("fields", "id,name,email");
				request.setParameters(parameters);
				request.executeAsync();
			}
		}
	}

	public static void logoutFacebookSDK() {
		LoginManager.getInstance().logOut();
	}

	/**
	 * Expects "ids|message|action|objectId", where ids is comma-separated. For example,
	 * "11,22|Join me|askfor|o1" sends an ASKFOR request to 11 and 22. Any action other than
	 * "askfor" or "turn" becomes SEND. split drops trailing empty fields, so "a|b|c|" has only
	 * three parts and gets "param error".
	 */
	public static void requestGameInvite(final String conent) {
		NDKPlatform.NDKPlatformLogs("requestGameInvite");
		if (mSDKInited) {
			final String[] sArray = conent.split("\\|");
			
			if (sArray.length < 4) {
				NDKPlatform.SendToEngineSocialtoLua(104, 0, "param error", 1);
			}
			else
			{
				// The code is set before the token check so that login cancel or error report
				// under 104.
				mLastNDKCommandType = 104;
				if (haveLoginToken(CommandType.EM_COMMAND_GAMEINVITE, conent)) {
					String id = sArray[0];
					String message = sArray[1];
					String action_type = sArray[2];
					final String object_id = sArray[3];
					GameRequestContent.ActionType actionType = GameRequestContent.ActionType.SEND;
					if (action_type.equals("askfor"))
						actionType = GameRequestContent.ActionType.ASKFOR;
					else if (action_type.equals("turn"))
						actionType = GameRequestContent.ActionType.TURN;
					String[] recipientsArray = id.split(",");

					try {
						// A new dialog is made on each call, and its callback is registered on the
						// shared callbackManager. The result therefore arrives only through
						// onActivityResult.
						GameRequestDialog requestDialog = new GameRequestDialog(getActivity());
						requestDialog.registerCallback(callbackManager,
								new FacebookCallback<GameRequestDialog.Result>() {
									public void onSuccess(GameRequestDialog.Result result) {
										result.getRequestId();
										Log.i(TAG, "requestDialog:onSuccess");
										NDKPlatform.SendToEngineSocialtoLua(104, 1, "succ", 1);
										Toast.makeText(getActivity().getApplicationContext(), "send requests success", Toast.LENGTH_SHORT).show();
									}
	
									public void onCancel() {
										Log.i(TAG, "requestDialog:onCancel");
										NDKPlatform.SendToEngineSocialtoLua(104, 0, "Cancel", 1);
										Toast.makeText(getActivity().getApplicationContext(), "send requests cancel", Toast.LENGTH_SHORT).show();
									}
	
									public void onError(FacebookException error) {
										Log.i(TAG, error.getMessage());
										NDKPlatform.SendToEngineSocialtoLua(104, 0, "failed", 1);
										Toast.makeText(getActivity().getApplicationContext(), "send requests failed", Toast.LENGTH_SHORT).show();
									}
								});
		
						GameRequestContent content = new GameRequestContent.Builder().setMessage(message).setRecipients(Arrays.asList(recipientsArray))
								.setActionType(actionType).setObjectId(object_id).build();
						requestDialog.show(content);
					} catch (RuntimeException e) {
						Log.i(TAG, e.getMessage());
						NDKPlatform.SendToEngineSocialtoLua(104, 0, "exception : " + e.getMessage(), 1);
						Toast.makeText(getActivity().getApplicationContext(), "send requests exception : " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * The engine code also selects the query: 103 reads /me/friends through newMyFriendsRequest,
	 * and 102 reads invitable friends.
	 */
	public static void requestPlayedFriends() {
		requestFriends(103);
	}
	
	public static void requestInvitableFriends() {
		requestFriends(102);
	}

	/**
	 * Builds "id|name" entries joined by commas, e.g. "1|Ann,2|Bob". An empty array still succeeds
	 * with an empty string. A null array without a Graph error gives "no data", and a Graph error
	 * gives "code : message".
	 */
	private static void handleFriendsResult(final int nSocialtype, JSONArray object, GraphResponse response)
	{
		if ((response.getError() == null) && (object != null))
		{
			try {
	
				String suid = "";
				for (int i = 0; i < object.length(); i++) {
					// An entry missing id or name throws JSONException, which discards the whole
					// list and replies "JSON error".
					JSONObject dataObject = (JSONObject) object.get(i);
					String uid = dataObject.getString("id");
					String name = dataObject.getString("name");
					if (i > 0){
						suid += ",";
					}
					suid += uid; 
					suid += "|" + name;
				}
				Log.d(TAG, "request friends : " + suid);
				NDKPlatform.nativePlatLogs("suid : " + suid);
				NDKPlatform.SendToEngineSocialtoLua(nSocialtype, 1, suid, 1);
			} catch (JSONException e) {
				NDKPlatform.SendToEngineSocialtoLua(nSocialtype, 0, "JSON error", 1);
				Log.i("JSON error ", e.getMessage());
			}
		}
		else 
		{
			String strError = "no data";
			if (response.getError() != null)
				strError = response.getError().getErrorCode() + " : " + response.getError().getErrorMessage();
			NDKPlatform.SendToEngineSocialtoLua(nSocialtype, 0, strError, 1);
		}
	}
	
	/**
	 * The code goes into the pending param as text, so the login callback can call this method
	 * again with the same code.
	 */
	private static void requestFriends(int nSocialtype) {
		if (mSDKInited) {
			mLastNDKCommandType = nSocialtype;
			
			if (haveLoginToken(CommandType.EM_COMMAND_GETFRIENDS, Integer.toString(nSocialtype))) {
				
				if (nSocialtype == 102) {
					new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", null, HttpMethod.GET, new GraphRequest.Callback() {

						@Override
						public void onCompleted(GraphResponse response) {
							JSONObject result = response.getJSONObject();
							JSONArray array  = null;

							// The array stays null if the response body is not a JSON object or
							// has no "data" array, and handleFriendsResult then reports "no data".
							if (result != null)
								array = result.optJSONArray("data");
							
							handleFriendsResult(nSocialtype, array, response);
						}
					}).executeAsync();
				} else { /* playedfriends */
					GraphRequest.newMyFriendsRequest(
							AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {

								@Override
								public void onCompleted(JSONArray object,GraphResponse response) {
									handleFriendsResult(nSocialtype, object, response);
								}
							}).executeAsync();
				}
			}
		}
	}

	/**
	 * Expects "message|link|picture" with all three fields present, e.g. "Hi|0|0" posts only the
	 * message. A link or picture that is "0" or empty is left out. A trailing empty field is
	 * dropped by split, so "Hi|x|" has two parts and gets "param error".
	 */
	public static void requestPublishNoDialog(final String conent) {
		if (mSDKInited) {
			String[] sArray = conent.split("\\|");
			
			if (sArray.length < 3) {
				NDKPlatform.SendToEngineSocialtoLua(108, 0, "param error", 1);
			}
			else
			{
				mLastNDKCommandType = 108;
				if (haveLoginToken(CommandType.EM_COMMAND_PUBLISH_NODIALOG, conent)) {
					String message = sArray[0];
					String link = sArray[1];
					String picture = sArray[2];
					// Not null here, since haveLoginToken returned true.
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					// Without publish_actions this starts a permission login and returns; the
					// login callback posts and replies once the permission is given.
					if (!accessToken.getPermissions().contains(
							"publish_actions")) {
						// The pending command is set directly here because a token exists;
						// haveLoginToken only records commands when the token is missing.
						mLastCommand = CommandType.EM_COMMAND_PUBLISH_NODIALOG;
						mLastCommandParam = conent;
						LoginManager loginManager = LoginManager.getInstance();
						loginManager.logInWithPublishPermissions(
								getActivity(),
								Arrays.asList("publish_actions"));
					} else {
						Bundle params = new Bundle();
						params.putString("message", message);
						if (!picture.equals("0") && !picture.equals(""))
						{
							params.putString("picture", picture);
						}
						if (!link.equals("0") && !link.equals(""))
						{
							params.putString("link", link);
						}
						// Posts to the user's feed and replies 108 with "succ" or the Graph error
						// message.
						new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST, new GraphRequest.Callback() {
							public void onCompleted(GraphResponse response) {
								Log.e("facebook", "fb_publish");
								if (response.getError() == null)
								{
									NDKPlatform.SendToEngineSocialtoLua(108, 1, "succ", 1);
									Toast.makeText(getActivity().getApplicationContext(), "send share success", Toast.LENGTH_SHORT).show();
								}
								else
								{
									NDKPlatform.SendToEngineSocialtoLua(108, 0, response.getError().getErrorMessage(), 1);
									Toast.makeText(getActivity().getApplicationContext(), "send share failed", Toast.LENGTH_SHORT).show();
								}
							}
						}).executeAsync();
					}
				}
			}
		}
	}
	
	/**
	 * Only the third field is used, as the URL; the first two only count toward the three-field
	 * minimum. Every outcome is reported under nNDKCommand.
	 */
	public static void requestShareLink(final String conent, final int nNDKCommand) {
		if (mSDKInited) {
			String[] sArray = conent.split("\\|");
			
			if (sArray.length < 3) {
				NDKPlatform.SendToEngineSocialtoLua(nNDKCommand, 0, "param error", 1);
			}
			else
			{
				mLastNDKCommandType = nNDKCommand;
				
				if (haveLoginToken(CommandType.EM_COMMAND_SHARELINK, conent)) {
					ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(sArray[2]))
						.build();
					ShareDialog dialog = new ShareDialog(getActivity());
					dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

						@Override
						public void onCancel() {
							Log.d(TAG, "requestShareLink:onCancel");
							NDKPlatform.SendToEngineSocialtoLua(nNDKCommand, 0, "cancle", 1);
						}

						@Override
						public void onError(FacebookException error) {
							Log.d(TAG, "requestShareLink:onError" + error.getMessage());
							NDKPlatform.SendToEngineSocialtoLua(nNDKCommand, 0, "error : " + error.getMessage(), 1);
						}

						@Override
						public void onSuccess(Sharer.Result result) {
							Log.d(TAG, "requestShareLink:onSuccess");
							NDKPlatform.SendToEngineSocialtoLua(nNDKCommand, 1, "succ", 1);
						}
					});
					// When the dialog cannot show this content, failure is sent at once and the
					// registered callback never fires.
					if (dialog.canShow(content)) {
						dialog.show(content);
					}
					else {
						NDKPlatform.SendToEngineSocialtoLua(nNDKCommand, 0, "cannot show share link content", 1);
					}
				}
			}
		}
	}
}
