/*
 * Shows one category's headers, or the bookmarked headers in favorite mode, through
 * HeaderAdapter2. It queries a fresh cursor in onStart and closes it in onStop. Category and
 * header change callbacks can arrive from any thread; they are queued and handed through a Handler
 * to requery or to the adapter's payload refresh. It also offers swipe-to-delete, pull-to-refresh
 * via the refresher that matches the category type, and an options dialog for refreshing, clearing
 * or resetting the category.
 */
package mellania.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.MenuDialog;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.net.BBSTextRefresher;
import mellania.net.BlogRefresher;
import mellania.net.NewsTextRefresher;
import mellania.ui_local.BlogPostFragment;

public class HeaderFragment extends Fragment
{
  private static final String TAG="HeaderFragment";

  private int _category_id=0;
  private int _category_type=0;
  private boolean _hot=false;
  private boolean _favorite=false;
  private HeaderAdapter2 _adapter=null;
  private RecyclerView _rv=null;
  private SwipeRefreshLayout _swipeRefresh=null;
  private Cursor _cursor=null;
  /**
   * Created with the fragment, so it posts to the looper of the thread that constructed the
   * fragment. Worker threads such as the one in doClean reach requery through it.
   */
  private Handler _handler=new Handler();

  private ProgressDialog _progressDialog = null;

  /**
   * The last category is remembered only for normal categories, not for the favorite view.
   */
  static Fragment newInstance(int categoryId, boolean favorite)
  {
    Fragment f = new HeaderFragment();

    Bundle args = new Bundle();
    args.putInt(PApp.ARG_CATEGORY_ID, categoryId);
    args.putBoolean(PApp.ARG_FAVORITE, favorite);
    f.setArguments(args);

    if (!favorite) Util.instance().setPref(PApp.PREF_LAST_CATEGORY, categoryId);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    _favorite=getArguments().getBoolean(PApp.ARG_FAVORITE);
    if (_favorite)
    {
      ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.header_favorite);
    }
    else
    {
      _category_id=getArguments().getInt(PApp.ARG_CATEGORY_ID);
      // A category id that no longer exists falls back to the smallest existing id, so the rest of
      // setup reads a real row.
      int count=DB.instance().getInt(DB._category, "COUNT(*)", "_id="+_category_id);
      if (count==0)
      {
        _category_id=DB.instance().getInt(DB._category, "MIN(_id)", null);
      }

      //using _hot flag to indicate if the category is hot category
      _category_type=DB.instance().getInt(DB._category, "_type", _category_id);
      String ename=DB.instance().getString(DB._category, "_ename", _category_id);
      // Hot status is decided by the category's _ename, and it widens both the query and which
      // update callbacks trigger a requery.
      _hot=ename.equals("hot") || ename.equals("/newspark/index.php?act=gold");

      String title=DB.instance().getString(DB._category, "_name", "_id="+_category_id);
      if (_category_type==CategoryTable.CTYPE_BLOG)
      {
        String me= Util.instance().getPref(Util.PREF_USERNAME, "");
        // A blog category whose name equals the logged-in username is titled with the "my blog"
        // string instead.
        if (title.equals(me))
          title=PApp.instance().getString(R.string.category_my_blog);
      }

      ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);
    }

    boolean pullRefresh= Util.instance().getPref(Util.PREF_PULL_REFRESH, true);
    View v= inflater.inflate(pullRefresh? R.layout.f_header2_pull_refresh : R.layout.f_header2, container, false);

    if (pullRefresh)
    {
      _swipeRefresh=(SwipeRefreshLayout)v.findViewById(R.id.swiperefresh);
      _swipeRefresh.setOnRefreshListener(_swipeListener);
    }

    _rv=(RecyclerView)v.findViewById(R.id.rv);
    _rv.setLayoutManager(new LinearLayoutManager(getActivity()));
    _rv.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

    // Swipe-to-delete is attached only when its preference is on, which it is by default.
    if (Util.instance().getPref(Util.PREF_SWIPE_DELETE, true))
    {
      ItemTouchHelper ith = new ItemTouchHelper(_swipeDeleteCallback);
      ith.attachToRecyclerView(_rv);
    }

    return v;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Creates the cursor and attaches the adapter. onStop closes that cursor, so every start needs
    // this requery.
    requery(true);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Util.instance().setPref(Util.PREF_READING_HEADER, 0);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    _cursor.close(); _cursor=null;
  }

  public void onCategoryUpdated(int categoryId, boolean hot)
  {
    // A categoryId of -1 means all categories. A hot update also matches while this fragment shows
    // the hot list.
    if (_category_id==categoryId || categoryId==-1 || (hot && _hot))
      _handler.post(_requeryRunnable);
  }

  public void onHeaderUpdated(int headerId)
  {
    // Ids are collected under a lock and the runnable drains them in one batch. Several posts may
    // run against an already emptied list, which is harmless.
    synchronized (_updatedHeaders) { _updatedHeaders.add(headerId); }
    _handler.post(_updateHeaderRunnable);
  }

  private Runnable _requeryRunnable=new Runnable()
  {
    @Override
    public void run()
    {
      requery(true);
    }
  };

  /**
   * The attach flag is false only on the swipe path, where re-setting the adapter would discard
   * the item-removal animations that follow.
   */
  private void requery(boolean attach)
  {
    // Favorites select status 5, the hot list selects _hot=1, and any other view selects by
    // category. Only statuses 1, 2, 5 and 6 are shown.
    String selection = _favorite? "_status=5" : ( _hot? "_hot=1" : "category_id="+_category_id ) ;
    selection+=" AND _status IN (1,2,6,5 ) ";

    // Favorites sort by ascending id, news by newest id, BBS by sticky first and then newest id,
    // and blogs by newest time. Any other type gets no sort clause.
    String sort=_favorite? "_id" : (
      _category_type==CategoryTable.CTYPE_NEWS? "_id DESC " : ( _category_type==CategoryTable.CTYPE_BBS? ("_sticky DESC, _id DESC ") : (_category_type==CategoryTable.CTYPE_BLOG? "_time DESC" : "") ) );
    _cursor= DB.instance().query(DB._header, selection, sort);

    if (_adapter==null)
      _adapter=new HeaderAdapter2(getActivity(), _cursor);
    else
      _adapter.setCursor(_cursor);

    if (attach)
    {
      _rv.setAdapter(_adapter);
    }
  }

  private ArrayList<Integer> _updatedHeaders=new ArrayList<Integer>();
  private Runnable _updateHeaderRunnable=new Runnable()
  {
    @Override
    public void run()
    {
      synchronized (_updatedHeaders)
      {
        for (int i=0; i<_updatedHeaders.size(); i++)
        {
          _adapter.onHeaderUpdate(_updatedHeaders.get(i));
        }
        _updatedHeaders.clear();
      }
    }
  };

  private ItemTouchHelper.Callback _swipeDeleteCallback=new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT)
  {
    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh1, RecyclerView.ViewHolder vh2)
    {
      return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder vh, int direction)
    {
      HeaderAdapter2.VHHeader vhh=(HeaderAdapter2.VHHeader)vh;
      // Ad slots can be swiped but are ignored.
      if (vhh._layout!=R.layout.r_header) return;

      final long id=vhh._headerId;
      int oldCount=_adapter.getItemCount();

      DB.instance().deleteHeader((int)id);
      Util.instance().showToast(R.string.e_deleted);
      requery(false);

      // The counts before and after the requery show whether an ad slot vanished along with the
      // row.
      int newCount=_adapter.getItemCount();

      // an ad row disappeared together with the deleted header
      if (oldCount-2==newCount)
      {
        LogDog.i(TAG, "OldCount="+oldCount+",newCount="+newCount+",cursorCount="+_cursor.getCount());
        _adapter.notifyItemRemoved(oldCount-1);
      }
      _adapter.notifyItemRemoved(vh.getAdapterPosition());
    }
  };

  private SwipeRefreshLayout.OnRefreshListener _swipeListener=new SwipeRefreshLayout.OnRefreshListener()
  {
    @Override
    public void onRefresh()
    {
        // Chooses the refresher by category type. Other types start nothing. The indicator is
        // switched off again as soon as kickOff returns.
        if (_swipeRefresh!=null) _swipeRefresh.setRefreshing(true);
        if (_category_type==CategoryTable.CTYPE_NEWS) (new NewsTextRefresher(true, _category_id)).kickOff();
        else if (_category_type==CategoryTable.CTYPE_BBS) (new BBSTextRefresher(true, _category_id)).kickOff();
        else if (_category_type==CategoryTable.CTYPE_BLOG) (new BlogRefresher(true, _category_id)).kickOff();
        if (_swipeRefresh!=null) _swipeRefresh.setRefreshing(false);
    }
  };

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.main, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  private void doClean()
  {
    String appName = getResources().getString(R.string.app_name);
    String msg = getResources().getString(R.string.action_cleaning);
    // The category is deleted on a worker thread. The follow-up requery is posted through the
    // handler by onCategoryUpdated.
    _progressDialog = ProgressDialog.show(getActivity(), appName, msg);
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        DB.instance().deleteCategory(_category_id);
        if (_progressDialog != null)
        {
          _progressDialog.dismiss();
          _progressDialog = null;
        }
        onCategoryUpdated(_category_id, _hot);
      }
    }).start();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // In favorite mode the dialog is never shown. Otherwise any menu item opens the same
    // three-entry dialog, whose entries are identified by their string ids.
    if (_favorite) return super.onOptionsItemSelected(item);

    ArrayList<Integer> iconList=new ArrayList<Integer>();
    ArrayList<Integer> stringList=new ArrayList<Integer>();

    iconList.add(android.R.drawable.ic_menu_rotate);
    stringList.add(R.string.header_refresh);

    iconList.add(android.R.drawable.ic_menu_delete);
    stringList.add(R.string.header_clear_category);

    iconList.add(android.R.drawable.ic_menu_more);
    stringList.add(R.string.header_rescue);

    MenuDialog dialog=new MenuDialog(getActivity(), R.layout.d_list, Util.instance().list2IntArray(iconList), Util.instance().list2IntArray(stringList), R.layout.r_op_menu, R.id.iv_item, R.id.tv_item);
    dialog.setTitle(R.string.op_title);
    dialog.setListener(_menuListener);
    dialog.show();

    return super.onOptionsItemSelected(item);
  }

  private MenuDialog.MenuListener _menuListener=new MenuDialog.MenuListener()
  {
    @Override
    public void menuSelectd(int position, int iconId, int menuId)
    {
      switch (menuId)
      {
        // Each menu id handled here matches a string resource id passed to the dialog.
        case R.string.header_refresh:
          _swipeListener.onRefresh();
          break;

        case R.string.header_post:
        {
          String username=Util.instance().getPref(Util.PREF_USERNAME, "");
          // Posting needs a stored username. BBS categories open the BBS editor, and every other
          // type opens the blog editor.
          if (username.isEmpty()) {Util.instance().showToast(R.string.e_not_login); return;}

          Fragment f= _category_type==CategoryTable.CTYPE_BBS ? BBSPostFragment.newInstance(_category_id, 0) : BlogPostFragment.newInstance(_category_id);
          MainActivity._instance.addFragment(f);
        }
          break;

        case R.string.header_clear_category:
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setMessage(R.string.header_clear_alert)
            .setCancelable(true)
            .setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                doClean();
              }
            })
            .setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                dialog.cancel();
              }
            });
          AlertDialog alert = builder.create();
          alert.show();
        }
        break;

        case R.string.header_rescue:
          // The category is reset in the database first, and then a refresh runs exactly as a
          // pull-to-refresh would.
          DB.instance().resetCategory(_category_id);
          _swipeListener.onRefresh();
          break;
      }
    }
  };

  void fontChanged()
  {
    _adapter.onFontSizeChange();
  }
}
