/*
 * Builds the navigation drawer's content and routes its clicks. The content is a header row per
 * category type and a row plus separator per subscribed category from the database, followed by a
 * panel of command buttons. Clicks open fragments or dialogs in MainActivity, or start background
 * work, and each click then closes the drawer. setUp ties an ActionBarDrawerToggle to the
 * DrawerLayout and opens the drawer automatically until the user has opened it once.
 * onOptionsItemSelected and onConfigurationChanged use the toggle, so setUp must run before either
 * is called.
 */
package mellania.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import mellania.app.R;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.net.NetProcessListener;
import mellania.net.NewsTextRefresher;
import mellania.ui_local.LoginDialog;
import mellania.ui_local.SubscribeDialog;

public class DrawerFragment extends Fragment implements View.OnClickListener {
	/**
	 * Preference that stays false until the user first opens the drawer; while it is false, setUp
	 * opens the drawer on its own.
	 */
	private final static String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private static final String TAG = "Drawer";

	private ActionBarDrawerToggle _toggle;
	private DrawerLayout _layout;
	private View _view;
	private LinearLayout _host;
	/**
	 * Shown on the UI thread during a cleanup, then dismissed and cleared by the worker thread
	 * that runs the cleanup.
	 */
	private ProgressDialog _progressDialog = null;

	public DrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.f_drawer, container, false);

		_host = (LinearLayout) view.findViewById(R.id.layout_container);

		// Empty when no user is stored, in which case the label keeps the text from the layout.
		String u = Util.instance().getPref(Util.PREF_USERNAME, "");
		TextView tv = (TextView) view.findViewById(R.id.tv_username);
		if(!u.isEmpty()) tv.setText(u);
		tv.setOnClickListener(this);
		view.findViewById(R.id.iv_logo).setOnClickListener(this);

		// Must come after _host is assigned, since refreshView removes and adds children of _host.
		refreshView();

		return view;
	}

	/**
	 * Each call rebuilds the list below the fixed children. The query is sorted by _type, so rows
	 * of one type are contiguous and each type gets a single heading. For types 1,1,2 the headings
	 * go before the first and third rows.
	 */
	public void refreshView() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// the first two children are fixed; everything after them is rebuilt
		_host.removeViews(2, _host.getChildCount() - 2);
		Cursor cur = DB.instance().query(DB._category, "_subscribed=1 ", "_type");

		String mypage = Util.instance().getPref(Util.PREF_USERNAME, "");

		// Starting at 0 means the first row always gets a heading, unless its type is 0, which
		// never gets one.
		int lastType = 0;

		while(cur.moveToNext()) {

			int type = cur.getInt(cur.getColumnIndex("_type"));
			if(type != lastType) {
				View view = inflater.inflate(R.layout.r_category_type, _host, false);
				int rid;
				if(type == CategoryTable.CTYPE_NEWS) {
					rid = R.string.category_type_news;
				} else if(type == CategoryTable.CTYPE_BBS) {
					rid = R.string.category_type_bbs;
				} else if(type == CategoryTable.CTYPE_BLOG) {
					rid = R.string.category_type_blog;
				} else {
					// Any type not matched above is labelled with the app name.
					rid = R.string.app_name;
				}
				TextView v = (TextView) view.findViewById(R.id.tv_category_type);
				v.setText(rid);
				_host.addView(view);
				lastType = type;
			}

			int id = cur.getInt(cur.getColumnIndex("_id"));
			View view = inflater.inflate(R.layout.r_category, _host, false);
			TextView tv = (TextView) view.findViewById(R.id.tv_cname);
			String n = cur.getString(cur.getColumnIndex("_name"));
			// A category named like the logged-in user is shown with the "my blog" label. With no
			// user stored, mypage is empty, so only an empty name would match.
			if(n.equals(mypage)) {
				tv.setText(R.string.category_my_blog);
			} else {
				tv.setText(n);
			}
			// onClick reads this tag back as the category id. Ids of 0 or less are ignored there.
			tv.setTag(id);
			tv.setOnClickListener(this);
			_host.addView(view);

			view = inflater.inflate(R.layout.r_separator, _host, false);
			_host.addView(view);
		}
		cur.close();

		// Each command has an icon and a text view. Both get this listener, and onClick treats the
		// two ids of a pair alike.
		View view = inflater.inflate(R.layout.s_drawer_commands, _host, false);

		view.findViewById(R.id.ib_category_select).setOnClickListener(this);
		view.findViewById(R.id.tv_category_select).setOnClickListener(this);

		view.findViewById(R.id.ib_subscribe).setOnClickListener(this);
		view.findViewById(R.id.tv_subscribe).setOnClickListener(this);

		view.findViewById(R.id.ib_theme).setOnClickListener(this);
		view.findViewById(R.id.tv_theme).setOnClickListener(this);

		view.findViewById(R.id.ib_favorite).setOnClickListener(this);
		view.findViewById(R.id.tv_favorite).setOnClickListener(this);

		view.findViewById(R.id.ib_refresh).setOnClickListener(this);
		view.findViewById(R.id.tv_refresh).setOnClickListener(this);

		view.findViewById(R.id.ib_config).setOnClickListener(this);
		view.findViewById(R.id.tv_config).setOnClickListener(this);

		view.findViewById(R.id.ib_obsolete).setOnClickListener(this);
		view.findViewById(R.id.tv_obsolete).setOnClickListener(this);

		view.findViewById(R.id.ib_font_linespace).setOnClickListener(this);
		view.findViewById(R.id.tv_font_linespace).setOnClickListener(this);

		view.findViewById(R.id.ib_stopreading).setOnClickListener(this);
		view.findViewById(R.id.tv_stopreading).setOnClickListener(this);

		view.findViewById(R.id.ib_privacy).setOnClickListener(this);
		view.findViewById(R.id.tv_privacy).setOnClickListener(this);

		_host.addView(view);
	}

	/**
	 * id names the drawer's content view in the activity. It is kept with the layout so onClick
	 * can close the drawer, and getActivity must be non-null when this is called.
	 */
	public void setUp(int id, DrawerLayout layout) {
		_view = getActivity().findViewById(id);
		_layout = layout;

		_layout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		_toggle = new ActionBarDrawerToggle(
				getActivity(),
				_layout,
				R.string.app_name,
				R.string.app_name
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The callback can fire after the fragment is detached, when getActivity would
				// return null.
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				boolean userhaschanged = Util.instance().getPref(PREF_USER_LEARNED_DRAWER, false);

				// The first open records that the user has seen the drawer, so later setUp calls
				// no longer open it automatically.
				if(!userhaschanged) {
					Util.instance().setPref(PREF_USER_LEARNED_DRAWER, true);
				}
				getActivity().supportInvalidateOptionsMenu();
			}
		};

		boolean userhaschanged = Util.instance().getPref(PREF_USER_LEARNED_DRAWER, false);
		if (!userhaschanged) {
			_layout.openDrawer(_view);
		}

		// Posted so that syncState runs after the current setup, including any openDrawer above,
		// and the toggle icon matches the drawer's state.
		_layout.post(new Runnable() {
			@Override
			public void run() {
				_toggle.syncState();
			}
		});
		_layout.setDrawerListener(_toggle);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, the home button press would not reach onOptionsItemSelected and the
		// toggle.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home-button press that opens or closes the drawer.
		if (_toggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		_toggle.onConfigurationChanged(newConfig);
	}

	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.tv_cname) {
			// The tag set in refreshView is an Integer. It is unboxed here.
			int cid = (int) v.getTag();
			if(cid > 0) {
				Fragment fr = HeaderFragment.newInstance(cid, false);
				((MainActivity) getActivity()).replaceFragment(fr);
			}
		} else if(id == R.id.ib_category_select || id == R.id.tv_category_select) {
			new CategorySelectDialog(getActivity()).show();
		} else if(id == R.id.ib_favorite || id == R.id.tv_favorite) {
			// Passes -1 and true in place of a category id.
			Fragment fr = HeaderFragment.newInstance(-1, true);
			((MainActivity) getActivity()).replaceFragment(fr);
		} else if(id == R.id.ib_refresh || id == R.id.tv_refresh) {
			NewsTextRefresher ntr = new NewsTextRefresher(true, -1);
			ntr.kickOff();
		} else if(id == R.id.ib_config || id == R.id.tv_config) {
			Fragment fr = ConfigFragment.newInstance();
			((MainActivity) getActivity()).addFragment(fr);
		} else if(id == R.id.ib_subscribe || id == R.id.tv_subscribe) {
			new SubscribeDialog(getActivity()).show();
		} else if(id == R.id.ib_font_linespace || id == R.id.tv_font_linespace) {
			new FontLinespaceDialog((MainActivity) getActivity()).show();
		} else if(id == R.id.ib_stopreading || id == R.id.tv_stopreading) {
			((MainActivity) getActivity())._mytts.stop();
		} else if(id == R.id.ib_privacy || id == R.id.tv_privacy) {
			new PrivacyDialog(getActivity()).show();
		} else if(id == R.id.ib_obsolete || id == R.id.tv_obsolete) {
			String aname = getResources().getString(R.string.app_name);
			String msg = getResources().getString(R.string.action_cleaning);
			// The dialog blocks the UI while manualCleanupAll runs on the thread below.
			_progressDialog = ProgressDialog.show(getActivity(), aname, msg);
			new Thread(new Runnable() {
				public void run() {
					DB.instance().manualCleanupAll();
					if (_progressDialog != null) {
						_progressDialog.dismiss();
						_progressDialog = null;
					}
					// After cleanup, a HeaderFragment on screen is notified with -1 and false so
					// it can reload its list.
					if(MainActivity._instance != null) {
						Fragment f = MainActivity._instance.getCurrentFragment();
						if(f != null && f instanceof HeaderFragment) {
							((HeaderFragment) f).onCategoryUpdated(-1, false);
						}
					}
				}
			}).start();
		} else if(id == R.id.ib_theme || id == R.id.tv_theme) {
			// Toggles between the dark and the default theme; any stored value other than dark becomes dark.
			int theme = Util.instance().getPref(Util.PREF_THEME, Util.THEME_DEFAULT);
			if(theme == Util.THEME_DARK) {
				theme = Util.THEME_DEFAULT;
			} else {
				theme = Util.THEME_DARK;
			}
			Util.instance().setPref(Util.PREF_THEME, theme);

			// The new theme is applied by finishing this activity and starting a fresh
			// MainActivity.
			MainActivity activity = (MainActivity) getActivity();
			activity.finish();
			Intent i = new Intent(activity, MainActivity.class);
			startActivity(i);
		} else if(id == R.id.iv_logo || id == R.id.tv_username) {

			// On a successful login, the new username is read from preferences and shown in the
			// label found under _host. A failure only shows a toast.
			NetProcessListener l = new NetProcessListener() {
				@Override
				public void onSuccess() {
					String u = Util.instance().getPref(Util.PREF_USERNAME, "");
					TextView tv = (TextView) _host.findViewById(R.id.tv_username);
					tv.setText(u);
				}

				@Override
				public void onFailure(String msg) {
					Util.instance().showToast(R.string.e_login);
				}

				@Override
				public void onStep(String step) {
				}
			};
			LoginDialog lg = new LoginDialog(getActivity(), l);
			lg.show();
		}

		// _layout stays null until setUp runs, so clicks before that do not try to close the
		// drawer.
		if(_layout != null) {
			_layout.closeDrawer(_view);
		}
	}
}
