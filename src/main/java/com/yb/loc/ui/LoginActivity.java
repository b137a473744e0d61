/*
 * Signs a user in through one of two flows: an SMS code typed beside a phone number, or a one-tap
 * login that reads the device's own number once READ_PHONE_STATE is granted. Both flows post to
 * the shared ApiClient and read a JSON reply whose integer r decides the outcome. On r equal to 0
 * the uid and phone go into UserSession, then MainActivity opens and this screen finishes. The
 * fields agreed and loginMode hold the terms checkbox and the visible panel, and the click
 * handlers check or switch them. Permission handling cycles through checkPhonePermission, the
 * system prompt, a custom dialog and the app's settings page.
 */
package com.yb.loc.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DeviceInfo;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.view.LoadingDialogHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class LoginActivity extends Activity {

    /**
     * Permission explanation dialog; showPermissionDialog dismisses and replaces it on each call,
     * so only the newest one is tracked here.
     */
    private Dialog dialog;
	private EditText phoneInput;
	private EditText codeInput;
	private Button sendCodeButton;
	private TextView timeText;
	private Button loginButton;
	private RelativeLayout agreeLayout;
	private ImageView agreeImage;
	private TextView agreementText;

    // 一键登录界面
    private RelativeLayout oneClickLayout;
    private TextView oneClickButton;

    // 更多登录方式
    private LinearLayout moreLoginLayout;
    private LinearLayout phoneCodeLayout;
    private RelativeLayout phoneCodeButtonLayout;

    /**
     * Request codes that send the return from the settings page to onActivityResult and the system
     * prompt's answer to onRequestPermissionsResult; they must stay distinct so each callback can
     * tell its own result apart.
     */
    private final int REQUEST_CODE_SETTINGS = 10068;
    private final int REQUEST_CODE_PERMISSION = 10069;

	/**
	 * 1 while the terms checkbox is ticked, 0 otherwise; the code login and the one-click button
	 * both refuse to proceed while it is 0.
	 */
	private int agreed;
	/**
	 * Countdown that holds back the send-code button for 60 seconds; kept in a field so onDestroy
	 * can cancel it.
	 */
	private SendCodeTimer sendCodeTimer;

    /**
     * 1 means the one-click panel is visible, 2 means the phone-and-code panel is; every handler
     * that swaps those layouts updates this value along with them.
     */
    private int loginMode;

	/**
	 * Starts unticked in one-click mode, though initViews ticks the box again during onCreate.
	 */
	public LoginActivity() {
		agreed = 0;
		loginMode = 1;
	}
	
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        MobclickAgent.onEvent( this, "onCreate");
        
        // The no-title feature must be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView( R.layout.yb_login);
        
        initViews();
    }
    
    /**
     * Binds every view in the yb_login layout and attaches all click handlers; it runs once from
     * onCreate after the layout has been inflated.
     */
    private void initViews() {
    	phoneInput = findViewById( R.id.qb_login_input_phone);
    	
    	codeInput = findViewById( R.id.qb_login_input_code);
    	
    	sendCodeButton = findViewById( R.id.qb_login_button_code);
    	
    	timeText = findViewById( R.id.qb_login_text_time);
    	
    	agreeLayout = findViewById( R.id.qb_login_layout_agree);
    	agreeImage = findViewById( R.id.qb_login_image_agree);
    	// The box is shown ticked from the start, so agreed is set to 1 to match the image.
    	agreeImage.setImageResource( R.mipmap.qb_check_blue);
    	agreed = 1;
    	// Each tap flips agreed between 0 and 1 and swaps the icon to match.
    	agreeLayout.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( View v) {
				if( agreed == 0) {
					agreeImage.setImageResource( R.mipmap.qb_check_blue);
					agreed = 1;
				}
				else{
					agreeImage.setImageResource( R.mipmap.qb_buy_circle_normal);
					agreed = 0;
				}
			}
		});
    	
    	agreementText = findViewById( R.id.qb_login_text_agreement);
		// The spans use fixed character offsets into this string resource: 7 to 11 for the user
		// agreement link and 12 to 16 for the privacy link, end exclusive, so each covers four
		// characters; if the wording changes, the offsets must move with it, and an end past the
		// string's length makes setSpan throw.
		SpannableString protocolSpan = new SpannableString( getString( R.string.text_login_user_privacy));
		ClickableSpan userSpan = new ClickableSpan() {
			@Override
			public void onClick( View widget ) {
				// Clearing the highlight color stops the TextView from painting a tinted block
				// over the link that was tapped.
				if( widget instanceof TextView) {
					((TextView) widget).setHighlightColor( LoginActivity.this.getResources().getColor(android.R.color.transparent));
				}
				Intent intent = new Intent( LoginActivity.this, WebActivity.class);
				intent.putExtra( "title", LoginActivity.this.getString( R.string.text_user_agreement));
				// WebActivity receives the page title and the URL held by ApiClient under the
				// extra keys title and url.
				intent.putExtra( "url", ApiClient.getInstance(LoginActivity.this).userProtocolUrl);
				LoginActivity.this.startActivity( intent);
			}
			
			@Override
			public void updateDrawState( TextPaint ds ) {
				// Draws the link in the theme's link color with no underline.
				ds.setColor( ds.linkColor);
				ds.setUnderlineText( false );
			}
		};
		protocolSpan.setSpan( userSpan, 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		protocolSpan.setSpan( new ForegroundColorSpan( Color.parseColor("#ff185cee")), 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// Same as userSpan, but it opens the privacy policy page instead.
		ClickableSpan privacySpan = new ClickableSpan() {
			@Override
			public void onClick( View widget ) {
				if( widget instanceof TextView) {
					((TextView) widget).setHighlightColor( LoginActivity.this.getResources().getColor(android.R.color.transparent));
				}
				Intent intent = new Intent( LoginActivity.this, WebActivity.class);
				intent.putExtra( "title", LoginActivity.this.getString( R.string.text_privacy_policy));
				intent.putExtra( "url", ApiClient.getInstance(LoginActivity.this).privacyUrl);
				LoginActivity.this.startActivity( intent);
			}
			
			@Override
			public void updateDrawState( TextPaint ds ) {
				ds.setColor( ds.linkColor);
				ds.setUnderlineText( false );
			}
		};
		protocolSpan.setSpan( privacySpan, 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolSpan.setSpan( new ForegroundColorSpan( Color.parseColor("#ff185cee")), 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText( protocolSpan);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the text only
        // looks like links.
        agreementText.setMovementMethod( LinkMovementMethod.getInstance());
		
    	sendCodeButton.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( View v) {
				final String phone = phoneInput.getText().toString();
				// Only emptiness is checked here; the number's format is left to the server.
				if( DateUtils.isEmpty( phone)) {
					DialogUtils.showShortToast( LoginActivity.this, LoginActivity.this.getString( R.string.please_input_right_phone_number));
					return;
				}
				// The loading dialog shown here is dismissed in the callback's onFinished.
				LoadingDialogHelper.show( LoginActivity.this);
				Map<String,String> params = new HashMap<String,String>();
				params.put( "phone", phone);
				ApiClient.getInstance( LoginActivity.this).sendCode( params, new RequestCallback() {
					
					@Override
					public void onSuccess( String result ) {
						try {
							if( DateUtils.isNotEmpty( result)) {
								JSONObject json = new JSONObject( result);
								// An empty reply, a reply without r, or unparseable JSON changes
								// nothing on screen beyond the dismissed loading dialog.
								if( json.has( "r")) {
									int r = json.getInt( "r");
									String errmsg = "";
									if( json.has( "errmsg")) {
										errmsg = json.getString( "errmsg");
									}
									// r 0 means the code was sent: the button is swapped for the
									// countdown text so it cannot be pressed again until
									// SendCodeTimer.onFinish restores it, and any errmsg still
									// appears as a toast; r -1 shows errmsg in an alert; any other
									// r does nothing.
									if( r == 0) {
										sendCodeButton.setVisibility( View.GONE);
										timeText.setVisibility( View.VISIBLE);
										// 60000 ms in total with one tick every 1000 ms, so the
										// label counts down from about 60 to 1 before onFinish
										// runs.
										sendCodeTimer = new SendCodeTimer( 60000, 1000);
										sendCodeTimer.start();
										if( DateUtils.isNotEmpty( errmsg)) {
											DialogUtils.showShortToast( LoginActivity.this, errmsg);
										}
									}
									else if( -1 == r) {
										DialogUtils.showAlertDialog( LoginActivity.this, errmsg);
									}
								}
							}
						}catch( Exception e) {
							
						}
					}
					
					@Override
					public void onFinished() {
						LoadingDialogHelper.dismiss();
					}
					
					@Override
					public void onError( Throwable ex, boolean isOnCallback) {
						
					}
					
					@Override
					public void onCancelled( Callback.CancelledException cex ) {
						
					}
				});
			}
		});
    	
    	loginButton = findViewById( R.id.qb_login_button_add);
    	loginButton.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				// Checks run in the order phone, code, agreement; the first failure shows its
				// toast and stops the click.
				String phone = phoneInput.getText().toString();
				if( DateUtils.isEmpty( phone)) {
					DialogUtils.showShortToast( LoginActivity.this, LoginActivity.this.getString( R.string.please_input_right_phone_number));
					return;
				}
				String code = codeInput.getText().toString();
				if( DateUtils.isEmpty( code)) {
					DialogUtils.showShortToast( LoginActivity.this, LoginActivity.this.getString( R.string.please_input_right_code));
					return;
				}
				if( agreed == 0) {
					DialogUtils.showShortToast( LoginActivity.this, LoginActivity.this.getString( R.string.please_agree_login_protocol));
					return;
				}
				LoadingDialogHelper.show( LoginActivity.this);
				Map<String,String> params = new HashMap<String,String>();
				params.put( "phone", phone);
				params.put( "code", code);
                // channel is always sent; ua and mac are added only when UserSession holds a
                // non-empty value for them.
                String channel = UserSession.getInstance().getChannel();
                params.put( "channel", channel);
                String userAgent = UserSession.getInstance().getUserAgent();
                if( DateUtils.isNotEmpty( userAgent)) {
                    params.put( "ua", userAgent);
                }
                String mac = UserSession.getInstance().getMac();
                if( DateUtils.isNotEmpty( mac)) {
                    params.put( "mac", mac);
                }
				ApiClient.getInstance( LoginActivity.this).checkCode( params, new RequestCallback() {
					
					@Override
					public void onSuccess( String result ) {
						try {
							if( DateUtils.isNotEmpty( result)) {
								JSONObject json = new JSONObject( result);
								if( json.has( "r")) {
									int r = json.getInt( "r");
									String errmsg = "";
									if( json.has( "errmsg")) {
										errmsg = json.getString( "errmsg");
									}
									// On r 0 the session is filled in before MainActivity starts;
									// uid and phone are read with getString, which throws when a
									// key is absent, so a reply missing either one lands in the
									// catch and the user stays on this screen.
									if( 0 == r) {
										if( DateUtils.isNotEmpty( errmsg)) {
											DialogUtils.showShortToast( LoginActivity.this, errmsg);
										}
                                        UserSession.getInstance().setUserId( json.getString( "uid"));
                                        UserSession.getInstance().setPhone( json.getString( "phone"));
                                        UserSession.getInstance().uploadClientId();
										Intent intent = new Intent( LoginActivity.this, MainActivity.class);
										LoginActivity.this.startActivity( intent);
										// finish removes the login screen so Back from
										// MainActivity does not return to it.
										LoginActivity.this.finish();
									}
									else if( -1 == r) {
										if( DateUtils.isNotEmpty( errmsg)) {
											DialogUtils.showAlertDialog( LoginActivity.this, errmsg);
										}
									}
								}
							}
						}catch( Exception e) {
							
						}
					}
					
					@Override
					public void onFinished() {
						LoadingDialogHelper.dismiss();
					}
					
					@Override
					public void onError( Throwable ex, boolean isOnCallback) {
						
					}
					
					@Override
					public void onCancelled( Callback.CancelledException cex ) {
						
					}
				});
			}
		});

        oneClickLayout = findViewById( R.id.rl_phone_one_click_login);
        oneClickButton = findViewById( R.id.phone_one_click_login_button);
        moreLoginLayout = findViewById( R.id.rl_more_login);
        phoneCodeLayout = findViewById( R.id.ll_phone_code_login);
        phoneCodeButtonLayout = findViewById( R.id.rl_phone_code_login_button);

        moreLoginLayout.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v) {
                // Toggles between the two panels; the phone-code panel is made of two layouts that
                // are always shown or hidden together.
                if( 1 == loginMode) {
                    oneClickLayout.setVisibility( View.GONE);
                    phoneCodeLayout.setVisibility( View.VISIBLE);
                    phoneCodeButtonLayout.setVisibility( View.VISIBLE);
                    loginMode = 2;
                }
                else{
                    oneClickLayout.setVisibility( View.VISIBLE);
                    phoneCodeLayout.setVisibility( View.GONE);
                    phoneCodeButtonLayout.setVisibility( View.GONE);
                    loginMode = 1;
                }
            }
        });

        oneClickButton.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v) {
                // The agreement check comes before any permission work, so the system prompt never
                // appears for a user who has not agreed.
                if( agreed == 0) {
                    DialogUtils.showShortToast( LoginActivity.this, LoginActivity.this.getString( R.string.please_agree_login_protocol));
                    return;
                }
                // true, true: start one-click login right away if the permission is held,
                // otherwise ask for it.
                checkPhonePermission( true, true);
            }
        });
    }
    
    private void readIntent() {
        getIntent();
    }
    
    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // created the activity.
        setIntent( intent);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onEvent( this, "onPause");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        MobclickAgent.onEvent( this, "onStop");
    }
    
    @Override  
    protected void onDestroy() {  
        super.onDestroy();
        MobclickAgent.onEvent( this, "onDestroy");
        // Cancelling stops onTick from writing to timeText after the activity is gone.
        if( null != sendCodeTimer) {
            sendCodeTimer.cancel();
        }
    }  
          
    @Override  
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        MobclickAgent.onEvent( this, "onResume");
		readIntent();
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState);
	}
	
    @SuppressLint( "NewApi")
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Returning from the app settings page: the re-check passes openAfterGranted false, so a
        // granted permission starts nothing here, while a still-missing one triggers another
        // request.
        if( REQUEST_CODE_SETTINGS == requestCode) {
            checkPhonePermission( false, true);
        }
        super.onActivityResult( requestCode, resultCode, data);
	}

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions, int[] grantResults) {
        switch( requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Only the first result is read because each request made here asks for
                // READ_PHONE_STATE alone.
                if( grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startOneClickLogin();
                }
                else{
                    // The name gets a trailing comma that showPermissionDialog strips; an empty
                    // grantResults array, which Android delivers when the request is interrupted,
                    // leaves the name empty, and an empty name makes showPermissionDialog skip its
                    // dialog.
                    String permissionName = "";
                    if( grantResults != null && grantResults.length > 0
                            && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        permissionName += getString( R.string.str_read_phone_state) + ",";
                    }
                    requestPhonePermission( permissionName);
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults);
        }
    }

    /**
     * openAfterGranted starts one-click login when the permission is already held, and
     * requestIfNeeded shows the system prompt when it is not. Below Android 6.0 there are no
     * runtime permissions, so those versions count it as held. On 6.0 and later, an app targeting
     * an older SDK is checked with PermissionChecker, which also consults app-ops, because the
     * plain check would report granted for such apps.
     */
    private void checkPhonePermission( boolean openAfterGranted, boolean requestIfNeeded) {
        boolean hasPermission = false;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // android 6.0以上
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // getPackageInfo can throw NameNotFoundException; the catch below then leaves
                    // nothing started and nothing requested.
                    PackageInfo info = getPackageManager().getPackageInfo( getPackageName(), 0);
                    int targetSdkVersion = info.applicationInfo.targetSdkVersion;
                    boolean compatMode = targetSdkVersion < Build.VERSION_CODES.M;
                    if( compatMode) {
                        hasPermission = PermissionChecker.checkSelfPermission( this,
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                    }
                    else{
                        hasPermission = ActivityCompat.checkSelfPermission( this,
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                    }
                    if( hasPermission) {
                        if( openAfterGranted) {
                            startOneClickLogin();
                        }
                    }
                    else{
                        if( requestIfNeeded) {
                            // The answer arrives in onRequestPermissionsResult under
                            // REQUEST_CODE_PERMISSION.
                            requestPermissions( new String[]{ Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PERMISSION);
                        }
                    }
                }
                else{
                    if( openAfterGranted) {
                        startOneClickLogin();
                    }
                }
            }catch( Exception e) {

            }
        }
        else{
            if( openAfterGranted) {
                startOneClickLogin();
            }
        }
    }

    /**
     * Reads the SIM's number and asks the user to confirm it for one-tap login; when no usable
     * number exists, it tells the user to use the code flow and switches to it.
     */
    private void startOneClickLogin() {
        String phoneNumber = DeviceInfo.getPhoneNumber( LoginActivity.this);
        // Rejects an empty value, the literal n/a in any letter case, and anything
        // DeviceInfo.isValidPhone refuses; for example, N/A fails the second test once lowercased.
        if( !DateUtils.isEmpty( phoneNumber) && !"n/a".equals( phoneNumber.toLowerCase())
                && DeviceInfo.isValidPhone( phoneNumber)) {
            final String phone = phoneNumber;
            // The number goes into the confirm text through String.format, so the resource must
            // hold exactly one string placeholder.
            String message = String.format( getString( R.string.text_confirm_phone_quick_login), phone);
            DialogUtils.showConfirmDialog( LoginActivity.this, message, new OnClickListener() {

                @Override
                public void onClick( View v) {
                    // An analytics event is logged before the request is sent.
                    MobclickAgent.onEvent( LoginActivity.this, "plogin");
                    LoadingDialogHelper.show( LoginActivity.this);

                    // Same parameters as the code login, except that no code is sent.
                    Map<String,String> params = new HashMap<String,String>();
                    params.put( "phone", phone);
                    String channel = UserSession.getInstance().getChannel();
                    params.put( "channel", channel);
                    String userAgent = UserSession.getInstance().getUserAgent();
                    if( DateUtils.isNotEmpty( userAgent)) {
                        params.put( "ua", userAgent);
                    }
                    String mac = UserSession.getInstance().getMac();
                    if( DateUtils.isNotEmpty( mac)) {
                        params.put( "mac", mac);
                    }
                    ApiClient.getInstance( LoginActivity.this).phoneLogin( params, new RequestCallback() {

                        @Override
                        public void onSuccess( String result ) {
                            try {
                                if( DateUtils.isNotEmpty( result)) {
                                    JSONObject json = new JSONObject( result);
                                    if( json.has( "r")) {
                                        int r = json.getInt( "r");
                                        String errmsg = "";
                                        if( json.has( "errmsg")) {
                                            errmsg = json.getString( "errmsg");
                                        }
                                        if( 0 == r) {
                                            if( DateUtils.isNotEmpty( errmsg)) {
                                                DialogUtils.showShortToast( LoginActivity.this, errmsg);
                                            }
                                            UserSession.getInstance().setUserId( json.getString( "uid"));
                                            UserSession.getInstance().setPhone( json.getString( "phone"));
                                            UserSession.getInstance().uploadClientId();
                                            Intent intent = new Intent( LoginActivity.this, MainActivity.class);
                                            LoginActivity.this.startActivity( intent);
                                            LoginActivity.this.finish();
                                        }
                                        else if( -1 == r) {
                                            if( DateUtils.isNotEmpty( errmsg)) {
                                                DialogUtils.showAlertDialog( LoginActivity.this, errmsg);
                                            }
                                        }
                                    }
                                }
                            }catch( Exception e) {

                            }
                        }

                        @Override
                        public void onFinished() {
                            LoadingDialogHelper.dismiss();
                        }

                        @Override
                        public void onError( Throwable ex, boolean isOnCallback) {

                        }

                        @Override
                        public void onCancelled( Callback.CancelledException cex ) {

                        }
                    });
                }
            },new OnClickListener() {

                        // The dialog's second button switches to the phone-code panel, the same
                        // change the more-login toggle makes when loginMode is 1.
                        @Override
                        public void onClick(View v) {
                            try {
                                if( oneClickLayout != null) {
                                    oneClickLayout.setVisibility( View.GONE);
                                }
                                if( phoneCodeLayout != null) {
                                    phoneCodeLayout.setVisibility( View.VISIBLE);
                                }
                                if( phoneCodeButtonLayout != null) {
                                    phoneCodeButtonLayout.setVisibility( View.VISIBLE);
                                }
                                loginMode = 2;
                            } catch (Exception e) {

                            }
                        }
                    }
            );
        }
        else{
            // Shown when no valid number could be read; the listener passed here moves the screen
            // to the phone-code panel.
            String message = getResources().getString( R.string.tips_choose_phone_code_login);
            DialogUtils.showAlertDialogWithClick( LoginActivity.this, message, new OnClickListener() {

                @Override
                public void onClick( View v) {
                    try {
                        if( oneClickLayout != null) {
                            oneClickLayout.setVisibility( View.GONE);
                        }
                        if( phoneCodeLayout != null) {
                            phoneCodeLayout.setVisibility( View.VISIBLE);
                        }
                        if( phoneCodeButtonLayout != null) {
                            phoneCodeButtonLayout.setVisibility( View.VISIBLE);
                        }
                        loginMode = 2;
                    }catch( Exception e) {

                    }
                }
            });
        }
    }

    /**
     * If shouldShowRequestPermissionRationale is true, the user denied without choosing never ask
     * again, so the system prompt can still be shown and is requested again at once; otherwise
     * Android would suppress the prompt, so the user is sent toward settings.
     */
    private void requestPhonePermission( String permissionName) {
        if( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.READ_PHONE_STATE)) {
            checkPhonePermission( false, true);
        }
        else{
            showPermissionDialog( permissionName, REQUEST_CODE_SETTINGS);
        }
    }

    /**
     * With a name, builds a custom one-button dialog whose button opens the app settings; with an
     * empty name, opens the settings at once. For example, a name such as "Phone state," loses its
     * comma and becomes "Phone state" before it is formatted into the message.
     */
    private void showPermissionDialog( String permissionName, final int requestCode) {
        if( DateUtils.isNotEmpty( permissionName)) {
            if( permissionName.endsWith( ",")) {
                permissionName = permissionName.substring( 0, permissionName.lastIndexOf( ","));
            }
            // Any earlier dialog is dismissed and dropped first, so repeated denials do not stack
            // dialogs.
            if( dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                }catch( Exception e) {

                }
            }
            if( dialog != null) {
                dialog = null;
            }
            dialog = new Dialog( this);

            View view = View.inflate( this, R.layout.custom_alert_dlg, null);
            ImageView icon = view.findViewById( R.id.custom_dlg_icon);
            TextView title = view.findViewById( R.id.custom_dlg_title);
            TextView message = view.findViewById( R.id.custom_dlg_message);
            TextView positiveButton = view.findViewById( R.id.custom_dlg_positive);

            icon.setImageResource( R.mipmap.ic_launcher);
            title.setText( getString( R.string.tips_permission_title));
            message.setText( String.format( getString( R.string.tips_phone_permission), permissionName));
            positiveButton.setText( getString( R.string.text_confirm));

            positiveButton.setOnClickListener( new OnClickListener() {

                @Override
                public void onClick( View v) {
                    if( dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    openAppSettings( requestCode);
                }
            });

            dialog.setContentView( view);

            Window window = dialog.getWindow();
            if( window != null) {
                window.setBackgroundDrawableResource( android.R.color.transparent);
                Display d = window.getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams lp = window.getAttributes();
                // Width is 89 percent of the display, e.g. 1080 px gives (int) 961.2 = 961; height
                // wraps the content.
                lp.width = (int)( d.getWidth() * 0.89);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.CENTER);
            }
            // Back dismisses it but an outside touch does not, so the button is the only on-screen
            // way forward.
            dialog.setCancelable( true);
            dialog.setCanceledOnTouchOutside( false);
            dialog.show();
        }
        else{
            openAppSettings( requestCode);
        }
    }

    /**
     * Opens this app's page in system settings for a result, so the return from that page reaches
     * onActivityResult with requestCode; the toast first tells the user what to enable.
     */
    private void openAppSettings( int requestCode) {
        try {
            String packageName = getApplicationContext().getPackageName();
            if( packageName != null) {
                DialogUtils.showShortToast( this, getString( R.string.please_open_permissions));
                Intent intent = new Intent();
                // The two conditions together cover every SDK level, so the intent always gets an
                // action before it is started.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData( Uri.fromParts( "package", packageName, null));
                } else if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    intent.setAction( Intent.ACTION_VIEW);
                    intent.setClassName( "com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra( "com.android.settings.ApplicationPkgName", packageName);
                }
                startActivityForResult( intent, requestCode);
            }
        }catch( Exception e) {

        }
    }

    /**
     * Drives the 60-second resend lockout: each tick writes the whole seconds left into timeText,
     * and onFinish brings the send button back.
     */
    private class SendCodeTimer extends CountDownTimer {

		public SendCodeTimer( long millisInFuture, long countDownInterval ) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick( long millisUntilFinished ) {
			// Integer division truncates, so 59400 ms left shows as 59; the string resource needs
			// one string placeholder.
			timeText.setText( String.format( LoginActivity.this.getString( R.string.text_seconds_left),
					String.valueOf( millisUntilFinished / 1000)));
		}

		@Override
		public void onFinish() {
			// Restores the state that a successful send hid, so another code can be requested.
			sendCodeButton.setVisibility( View.VISIBLE);
			timeText.setVisibility( View.GONE);
		}
    }
}
