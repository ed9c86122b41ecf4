/*
 * Builds the list of own-app promotions to show: for each known app it records a layout id, a
 * store link and the preference that hides it. The singleton's constructor either schedules the
 * first display two days ahead or, once that time has passed, fills the lists through checkAll;
 * until then size returns 0.
 */
package mellania.ui;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;

class MyAds
{
//Attributes:
	private HashMap<Integer,String> _myAdMap=new HashMap<>();
	private HashMap<Integer,String> _myAdPref=new HashMap<>();
	private ArrayList<Integer> _myAdArray=new ArrayList<>();
	private static MyAds _instance=null;

//Operations:
	static MyAds instance()
	{
		if(_instance==null)
			_instance=new MyAds();
		return _instance;
	}

	private MyAds()
	{
	//First run: start showing own ads 2 days later
		long last=Util.instance().getPref(PREF_MYAD_START,0L);
		long now=System.currentTimeMillis();
		// The first run stores the start time; later runs before that time leave the lists empty.
		if(last==0L)
			{
			Util.instance().setPref(PREF_MYAD_START,now+2*Util.MILLISECONDS_PER_DAY);
			}
		else if(now>last)
			checkAll();
	}

	int size(){return _myAdMap.size();}
	int getLayout(int i){return _myAdArray.get(i);}
	String getUrl(int i){return _myAdMap.get(i);}
	String getPref(int i){return _myAdPref.get(i);}

	void checkAll()
	{
		// Clearing first lets checkAll be called again without duplicate entries.
		_myAdArray.clear();
		_myAdMap.clear();
		_myAdPref.clear();
		check("PREF_TYHISTORY_DENY","ty.history",R.layout.s_tyhistory,"market://details?id=ty.history");
		check("PREF_PSVG_DENY","p.svg",R.layout.s_psvg,"market://details?id=p.svg");
		check("PREF_TYCHINA_DENY","ty.china",R.layout.s_tychina,"market://details?id=ty.china");
		check("PREF_TYGLOBAL_DENY","ty.global",R.layout.s_tyglobal,"market://details?id=ty.global");
	}

//Private operations:
	private void check(String denyPref,String pkgName,int layoutId,String url)
	{
		boolean ok=false;
		// An app is listed when its deny preference is unset and either the test preference forces
		// it or the package lookup throws, meaning it is not installed.
		if(!Util.instance().getPref(denyPref,false))	//Check deny
			{
			if(!Util.instance().getPref(PREF_ALWAYS_SHOW_MYAD,false))	//Show even exists
				{
				try
					{
					PApp.instance().getPackageManager()
						.getPackageInfo(pkgName,PackageManager.GET_META_DATA);
					}
				catch(Exception e){ok=true;}
				}
			else
				ok=true;
			}
		if(ok)
			{
			LogDog.i("MyAd","Add "+pkgName+", "+denyPref);
			_myAdMap.put(layoutId,url);
			_myAdPref.put(layoutId,denyPref);
			_myAdArray.add(layoutId);
			}
	}
	//Time after which own ads are shown
	static String PREF_MYAD_START="PREF_MYAD_START";

//Test:
	static String PREF_ALWAYS_SHOW_MYAD="PREF_ALWAYS_SHOW_MYAD";
}
