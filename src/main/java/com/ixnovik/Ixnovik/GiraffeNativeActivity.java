/*
 * Hosts a Unity player inside a NativeActivity and relays Android events to it. onCreate builds
 * the player, sets up the window, billing, crash reporting, launch counting and analytics, and the
 * lifecycle, configuration, focus and key callbacks then pass through to the player. Images that
 * arrive through a send intent or a gallery pick are copied by JavaUtils and handed to Unity as
 * file URLs through UnitySendMessage. Dialog callbacks turn the user's choices into Unity messages
 * or store purchases. The static isIabReady flag is set once the billing provider reports that it
 * is ready.
 */
package com.ixnovik.Ixnovik;

import android.app.DialogFragment;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixnovik.JavaUtils;
import com.ixnovik.ShareDelegate;
import com.ixnovik.StoreDelegate;
import com.ixnovik.TTSDelegate;
import com.ixnovik.UnityDelegate;
import com.ixnovik.billing.BillingProvider;
import com.ixnovik.billing.BillingProviderFactory;
import com.ixnovik.ui.InformationDialogFragment;
import com.ixnovik.ui.ShareDialogFragment;
import com.ixnovik.ui.YesNoDialogFragment;
import com.ixnovik.util.Analytics;
import com.ixnovik.util.AppRater;
import com.unity3d.player.UnityPlayer;

public class GiraffeNativeActivity extends NativeActivity implements YesNoDialogFragment.YesNoDialogListener,
		InformationDialogFragment.InformationDialogListener, ShareDialogFragment.ShareDialogListener,
		BillingProvider.BillingReadyListener
{
	protected UnityPlayer mUnityPlayer;
	/**
	 * Starts true so that the intent which launched the activity is checked on the first onResume,
	 * not just intents delivered later.
	 */
	protected boolean gotNewIntent = true;
	
	private static final String LOG_TAG = "GiraffeNativeActivity";
	
	private static final boolean ENABLE_ANALYTICS = true;
		
	private static final boolean TEST_BUILD = false;
	
	private static final String BUILD_GOOGLE_PLAY = "googleplay";
	private static final String BUILD_SAMSUNG_APPS = "samsungapps";
	private static final String BUILD_AMAZON_APPS = "amazonapps";
	private static final String BUILD_AMPLIFY = "amplify";
	
	private static final String FLURRY_KEY_GOOGLE_PLAY = "YOUR_FLURRY_KEY_GOOGLE_PLAY";
	private static final String FLURRY_KEY_AMAZON_APPS = "YOUR_FLURRY_KEY_AMAZON_APPS";
	private static final String FLURRY_KEY_SAMSUNG_APPS = "YOUR_FLURRY_KEY_SAMSUNG_APPS";
	private static final String FLURRY_KEY_AMPLIFY = "YOUR_FLURRY_KEY_AMPLIFY";
	
	public static boolean isExporting = false;
	public static boolean isIabReady = false;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		mUnityPlayer = new UnityPlayer(this);
		
		// Window features have to be requested before any content is added to the window.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		super.onCreate( savedInstanceState );
		
		// Passing null removes the surface callback that NativeActivity's onCreate installs, so
		// the Unity view gets the surface; this is why it comes after super.onCreate.
		getWindow().takeSurface( null );
		setTheme( android.R.style.Theme_NoTitleBar_Fullscreen );
        getWindow().setFormat( PixelFormat.RGB_565 );
		UnityDelegate.setContext(this);		
		TTSDelegate.prepareTTSEngine();
		
		// The listener is set before setupProvider so the ready callback reaches onBillingReady.
		// StoreDelegate gets the provider first so it can use it once setup finishes.
		mBillingProvider = BillingProviderFactory.getBillingProvider(this, getBillingProviderType(), JavaUtils.isDebugBuild());
        mBillingProvider.setBillingReadyListener(this);
        StoreDelegate.setupBillingProvider(mBillingProvider);
        mBillingProvider.setupProvider();
        
		Crashlytics.start( this );
		
		// If the player settings have no such key, the default is true, so the status bar is
		// hidden.
		if( mUnityPlayer.getSettings().getBoolean( "hide_status_bar", true ) )
		{
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN );
		}
		
		mUnityPlayer.init( mUnityPlayer.getSettings().getInt( "gles_mode", 1 ), false);
		
		View playerView = mUnityPlayer.getView();
		setContentView( playerView );
		// Focus goes to the player view so key events reach it.
		playerView.requestFocus();
		
		// let the app rater count this launch
		AppRater.app_launched(this);
		
		// initialize analytics
		if (ENABLE_ANALYTICS && JavaUtils.getEnvironment() == JavaUtils.BuildEnvironment.production)
			Analytics.initWithProvider(Analytics.ProviderType.Flurry, this, getFlurryKey());
	}
	
	@Override
	protected void onDestroy() 
	{
		// The field is cleared after the provider is destroyed, so a second call skips the
		// destroy.
		if(mBillingProvider != null)
        	mBillingProvider.destroyProvider();
        mBillingProvider = null;
        
		mUnityPlayer.quit();
		
		super.onDestroy();
	}
	
	@Override
    protected void onNewIntent(Intent intent) 
	{ 
	 super.onNewIntent(intent);
	 // Replacing the stored intent lets onResume read the new intent through getIntent().
	 setIntent(intent);
	 gotNewIntent = true;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// start analytics
		Analytics.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// stop analytics
		Analytics.onStop();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
        
		// When the activity is finishing, the player is shut down here without waiting for
		// onDestroy.
		if (isFinishing())
			mUnityPlayer.quit();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (gotNewIntent) {
			// The flag is cleared first so the same intent is handled only once.
			gotNewIntent = false;
			Intent intent = this.getIntent();
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
					Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);

					// push the selected image into the scene as a background
					String imagePath = JavaUtils.processCameraRollImage(uri);
					// The story screen is opened before the background is set, so the image lands
					// on that screen.
					UnityPlayer.UnitySendMessage("UnityGate", "AndroidGoToStoryScreen", "junk");
					UnityPlayer.UnitySendMessage("UnityGate", "AndroidSetBackgroundFromCameraRoll", "file://" + imagePath);
				}
			}
		}
		mUnityPlayer.resume();

        // Billing resumes after the player does.
        mBillingProvider.resume();
        
        // When a share was in progress, coming back shows one completion toast, and resetting the
        // flag keeps it from showing again.
        if(ShareDelegate.isSharing()) {
		    Toast.makeText(this, R.string.share_complete, Toast.LENGTH_LONG).show();
            
	        ShareDelegate.resetSharing();
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch(requestCode) { 
		// Request code 0 is the gallery pick; a cancelled pick sends nothing to Unity.
		case 0:
			// select from camera roll
	        if(resultCode == RESULT_OK){  
	            Uri targetUri = imageReturnedIntent.getData();
	            
	            // push the selected image into the scene as a background
	            String imagePath = JavaUtils.processCameraRollImage(targetUri);
	            UnityPlayer.UnitySendMessage("UnityGate", "AndroidSetBackgroundFromCameraRoll", "file://" + imagePath);
	        }
	        break;
	    
        case StoreDelegate.REQUEST_CODE_INAPP_PURCHASE:
            // Purchase results go to the billing provider unchanged, with the original request
            // code.
            mBillingProvider.handleActivityResult(requestCode, resultCode, imageReturnedIntent);
            
            break;
            
		default:
			break;
		}
	}
	
	private BillingProvider mBillingProvider;
    public BillingProvider getBillingProvider()
    {
    	return mBillingProvider;
    }
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		mUnityPlayer.configurationChanged( newConfig );
	}
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
		mUnityPlayer.windowFocusChanged( hasFocus );
	}
	
	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		if( event.getAction() == KeyEvent.ACTION_MULTIPLE )
		{
			// Only ACTION_MULTIPLE events go straight to the player; all other key events use the
			// default dispatch.
			return mUnityPlayer.onKeyMultiple( event.getKeyCode(), event.getRepeatCount(), event );
		}
		
		return super.dispatchKeyEvent( event );
	}
	
	public Rect getScreenSize()
	{
		View v = mUnityPlayer.getView();
		// The size comes from the player view, so a 1280x720 view gives Rect(0, 0, 1280, 720).
		// Before layout the view has not been measured yet, so width and height are 0.
		return new Rect( 0, 0, v.getWidth(), v.getHeight() );
	}
	
	///////////////
	/// DIALOGS ///
	///////////////
	
	@Override
	public void onDialogPositiveClick( DialogFragment dialog, int id )
	{
		// Id 0 is the reset confirmation. The purchase id carries the product SKU in the dialog's
		// extra.
		if( id == 0 )
		{
			UnityPlayer.UnitySendMessage( "UnityGate", "AndroidExecuteReset", "BlahBlah" );
		}
		else if(id == StoreDelegate.REQUEST_CODE_INAPP_PURCHASE)
		{
			YesNoDialogFragment frag = (YesNoDialogFragment) dialog;
			String sku = frag.getExtra();
			StoreDelegate.purchaseProduct(sku);
		}
	}
	
	@Override
	public void onDialogNegativeClick( DialogFragment dialog, int id )
	{
		if( id == StoreDelegate.REQUEST_CODE_INAPP_PURCHASE )
		{
			// The declined SKU is reported back so Unity can react to the cancelled purchase.
			UnityPlayer.UnitySendMessage( "UnityGate", "AndroidDeclinePurchase", ((YesNoDialogFragment)dialog).getExtra());
		}
	}
	
    @Override
    public void onDialogNeutralClick(DialogFragment dialog)
    {
        // Only a dialog shown with the tag "server" reports that the server message was seen.
        if ("server".equals(dialog.getTag()))
        {
            UnityPlayer.UnitySendMessage("ServerMessageController", "AndroidServerMessageSeen", "blah");
        }
    }
	
	@Override
	public void onShareChoiceClick(DialogFragment dialog, String pckg, String cls)
	{
		ShareDelegate.finishShare(dialog, pckg, cls);
	}
	
    //////////////////////
    /// BUILD VARIANTS ///
    //////////////////////

    private BillingProvider.ProviderType getBillingProviderType()
    {
        // valueOf needs the build name to match an enum constant name exactly, including case; any
        // other name throws IllegalArgumentException.
        return BillingProvider.ProviderType.valueOf(JavaUtils.getBuildName());
    }
    
    private String getFlurryKey()
    {
    	// Each known build name maps to its own analytics key, and names that match none of them
    	// fall through to the final return.
    	String build = JavaUtils.getBuildName();
    	
    	if (build.equals(BUILD_GOOGLE_PLAY))
    		return FLURRY_KEY_GOOGLE_PLAY;
    	if (build.equals(BUILD_AMPLIFY))
    		return FLURRY_KEY_AMPLIFY;
    	if (build.equals(BUILD_SAMSUNG_APPS))
    		return FLURRY_KEY_SAMSUNG_APPS;
    	if (build.equals(BUILD_AMAZON_APPS))
    		return FLURRY_KEY_AMAZON_APPS;
    	return "";
    }
    
    @Override
    public void onBillingReady()
    {
    	// The flag is static, so it stays set for the rest of the process no matter which instance
    	// set it.
    	isIabReady = true;
    }
}
