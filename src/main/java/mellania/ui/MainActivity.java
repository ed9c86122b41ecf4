/*
 * Hosts the main screen: a navigation drawer plus one content container whose fragments are
 * swapped by replaceFragment and addFragment. onCreate applies the theme, starts a version check
 * whose OK callback may trigger an initial text refresh, opens the last used category and toasts
 * the last update time. It also keeps one interstitial ad that is reloaded after each close and on
 * resume, and is shown from onBackPressed. onResume publishes the activity in the static _instance
 * and creates the speech helper, and onPause clears that reference.
 */
package mellania.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import mellania.app.PApp;
import mellania.app.R;
import mellania.app.VersionChecker;
import mellania.common.MyTTS;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.NewsTextRefresher;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Set only between onResume and onPause, so it is null while the activity is not in the
	 * foreground.
	 */
	public static MainActivity _instance;
	public static final String TAG="WXC.Activity";

//Attributes:
	MyTTS _mytts=null;
	private long _lastBackPressedTime=0;
	private static final long BACK_INTERVAL=3000;
	/**
	 * Counts back presses outside HeaderFragment; every tenth one shows the interstitial instead
	 * of running the rating check.
	 */
	private int _adCount=0;
	InterstitialAd _interstitialAd;
	AdRequest _adRequest;	//Same AdRequest for all Activity

//Operations:
	protected void onCreate(Bundle savedInstanceState) 
	{
		if(Util.instance().isDarkTheme())
			setTheme(R.style.AppTheme_Dark);
		super.onCreate(savedInstanceState);
		VersionChecker.checkVersion(this,_okListener);	//To check for UPDATE
		setContentView(R.layout.a_main);
		getSupportActionBar().setTitle(R.string.app_name);

		DrawerFragment drawerFragment=(DrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		drawerFragment.setUp(R.id.navigation_drawer,(DrawerLayout)findViewById(R.id.drawer_layout));

		replaceFragment(HeaderFragment.newInstance(
				Util.instance().getPref(PApp.PREF_LAST_CATEGORY, 1),false));

	//Show last update datetime
		String str=Util.instance().getPref(Util.PREF_LAST_UPDATE,"");
		if(Util.instance().getPref(Util.PREF_TERMINATED_ON_NET,false))
			{
			// The flag is cleared before the message is shown, so it is reported only once.
			Util.instance().setPref(Util.PREF_TERMINATED_ON_NET,false);	//Reset
			String msg=PApp.instance().getString(R.string.e_terminate_on_network);
			if(!str.isEmpty())
				{
				msg+="\n";
				msg+=PApp.instance().getString(R.string.app_last_update);
				msg+=str;
				}
			Util.instance().showToast(msg);
			}
		else if(!str.isEmpty())
			Util.instance().showToast(PApp.instance().getString(R.string.app_last_update)+str);

	//Ads
		_interstitialAd=new InterstitialAd(this);
		_interstitialAd.setAdUnitId(getString(R.string.ad_interstitial_id));
		_adRequest=new AdRequest.Builder().build();
		_interstitialAd.setAdListener(new AdListener()
			{
				public void onAdClosed()
				{
					super.onAdClosed();
					// Loads the next ad right after one closes, so a later back press can show it.
					_interstitialAd.loadAd(_adRequest);
				}
			});
	}

    private AdvertiseDialog.OkListener _okListener=new AdvertiseDialog.OkListener()
		{
			//for version check
			public void okClicked()
			{	//Auto refresh in case
				// Refreshes only when the header table is empty: with text-capable network it
				// starts at once, with some other network it asks first, and without network it
				// does nothing.
				Cursor cursor=DB.instance().query(DB._header,null);
				if(cursor.getCount()==0)
					{
					if(Util.instance().networkOk(Util.CHECK_NET_TEXT))
						new NewsTextRefresher(true,-1).kickOff();
					else if(Util.instance().hasNetwork())
						{
						AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
						builder.setMessage(R.string.refresh_no_wifi)
							.setCancelable(true)
							.setPositiveButton("YES",new DialogInterface.OnClickListener()
								{
								public void onClick(DialogInterface dialog,int id)
									{
									Util.instance().setPref(
										Util.PREF_MOBILE_TEXT,true);
									new NewsTextRefresher(true,-1).kickOff();
									dialog.cancel();
									}
								})
							.setNegativeButton("NO",new DialogInterface.OnClickListener()
								{
								public void onClick(DialogInterface dialog,int id)
									{
									dialog.cancel();
									}
								});
						AlertDialog alertDialog=builder.create();
						alertDialog.show();
						}
					}
				// The cursor is closed on every path, including when rows exist.
				cursor.close();
			}
		};	//okListener

    public DrawerFragment getDrawer()
    {
        return (DrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

	public void onResume()
	{
		super.onResume();
		_instance=this;
		if(_mytts==null)
			_mytts=new MyTTS(this);
		if(!_interstitialAd.isLoaded())
			_interstitialAd.loadAd(_adRequest);
	}

    public void onPause()
    {
        super.onPause();
        // Speech stops on pause only when the continue preference is false; that preference
        // defaults to true.
        if(!Util.instance().getPref(Util.PREF_TTS_CONTINUE,true) &&
                _mytts!=null)
            _mytts.stop();
        _instance=null;
    }

    public void onDestroy()
    {
        super.onDestroy();
        _mytts.shutdown();
        _mytts=null;
    }

////////////////////////////
//Fragment operations:
	public Fragment getCurrentFragment()
	{
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

	public void onBackPressed()
	{
		if(getCurrentFragment() instanceof HeaderFragment)
			{ //Press back twice in short time to exit
			long curTime=System.currentTimeMillis();
			// A first press, or one more than 3000 ms after the last, only shows the hint and
			// returns; a second press within that time falls through to super.onBackPressed.
			if(curTime-_lastBackPressedTime>BACK_INTERVAL)
				{
				_lastBackPressedTime=curTime;
				Util.instance().showToast(R.string.action_back);
				return;
				}
		//Show interstitial ad
			if(_interstitialAd.isLoaded())
				_interstitialAd.show();	//Show for all header fragments
			}
		else
			{
			// Pre-increment: the tenth press shows the ad, if one is loaded, and resets the count.
			if(++_adCount>=10)
				{
				_adCount=0;
				if(_interstitialAd.isLoaded())
					_interstitialAd.show();
				}
			else
				//Check last rate, or ask now
				{
				long last=Util.instance().getPref(Util.PREF_LAST_ASK_RATE,0L);
				// 0 means never asked, so the current time is stored and the first prompt comes
				// five days later; a negative value, written after YES, disables prompting.
				if(last==0)
					Util.instance().setPref(Util.PREF_LAST_ASK_RATE,
						System.currentTimeMillis());
				else if(last>0)
					{
					long curTime=System.currentTimeMillis();
					// Five days pass between rating prompts.
					if(curTime-last>=5*Util.MILLISECONDS_PER_DAY)
						{
						Util.instance().setPref(Util.PREF_LAST_ASK_RATE,
							curTime);
						AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
						builder.setMessage(R.string.rate_me)
							.setCancelable(true)
							.setPositiveButton("YES",new DialogInterface.OnClickListener()
								{
								public void onClick(DialogInterface dialog,int id)
									{
									Util.instance().setPref(
										Util.PREF_LAST_ASK_RATE,-1L);
									String appId=PApp.instance().getPackageName();
									try
										{
										// Opens the store app page; if no app handles the market
										// scheme, the web page for the same package is opened
										// instead.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
										}
									catch(ActivityNotFoundException e)
										{
										startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
										}
									}
								})
							.setNegativeButton("NO",new DialogInterface.OnClickListener()
								{
								public void onClick(DialogInterface dialog,int id)
									{
									dialog.cancel();
									}
								});
						AlertDialog alertDialog=builder.create();
						alertDialog.show();
						}
					}
				}
			}
		// Reached on every path except a first press on HeaderFragment, so ads and prompts appear
		// as back navigation goes ahead.
		super.onBackPressed();
	}

	public void popFragment()
	{
		getSupportFragmentManager().popBackStack();
	}

	void replaceFragment(Fragment fragment)
	{
		FragmentManager fm=getSupportFragmentManager();
		// Clears the whole back stack first and commits without adding to it, so the new fragment
		// becomes the only entry.
		fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);	//Pop all
		fm.beginTransaction().replace(R.id.container, fragment).commit();
	}

	void addFragment(Fragment fragment)
	{
		FragmentManager fm=getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.container,fragment)
			.addToBackStack(null).commit();
		// Runs the transaction immediately, so getCurrentFragment returns the new fragment once
		// this method returns.
		fm.executePendingTransactions();
		if(!_interstitialAd.isLoaded())
			_interstitialAd.loadAd(_adRequest);
	}
}
