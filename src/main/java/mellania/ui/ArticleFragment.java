/*
 * Takes the header id from its arguments, looks up the header's category and the category's type,
 * and uses the type to pick the refresher, the reply order and the menu entries. onStart builds
 * the rows from the DB and fetches from the site when no replies are stored yet. Refreshes and
 * image downloads end in requery, which rebuilds _rows for the adapter. Taps open links or images,
 * or start downloads. A long press on a comment offers reply and copy. The options menu opens a
 * MenuDialog whose choices are dispatched by label id.
 */
package mellania.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.HtmlElementParser;
import mellania.common.MenuDialog;
import mellania.common.Util;
import mellania.data.ArticleTable;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.data.ReplyTable;
import mellania.net.InPlaceImageDownloader;
import mellania.net.NetProcessListener;
import mellania.net_local.BBSHeaderRefresher;
import mellania.net_local.BlogHeaderRefresher;
import mellania.net_local.NewsReplyRefresher;
import mellania.ui_local.SubscribeDialog;

/**
 * Shows one header: the title row of each reply followed by its text, links and images, in the
 * order DB.extractText reads them.
 */
public class ArticleFragment extends Fragment
{
  private static final String TAG="ArticleFragment";

  /**
   * Set in onCreateView from the header row and its category row.
   */
  private int _header_id=0;
  private int _category_id=0;
  private int _category_type=0;
  private ListView _list=null;
  private ArticleAdapter _adapter=null;
  /**
   * Flat list that requery rebuilds; the adapter and both click listeners index into it by list
   * position.
   */
  private ArrayList<Row> _rows=new ArrayList<Row>();
  private int _fontSize;
  private int _lineSpace;
  /**
   * The no-argument Handler binds to the looper of the thread that creates the fragment.
   */
  private Handler _handler=new Handler();

  /**
   * One list row: the title of a reply (mime -1) or one of its article pieces.
   */
  private static class Row
  {
    int _replyId;
    int _articleId;
    /**
     * -1 marks a title row; article rows overwrite it with the stored mime.
     */
    int _mime=-1;
    int _imageStatus;
    String _text;
    String _file;
    /**
     * False for the main post. Long presses act only on rows where this is true.
     */
    boolean _comment;
  }

  public static Fragment newInstance(int headerId)
  {
    Fragment f=new ArticleFragment();
    Bundle args=new Bundle();
    // Arguments survive recreation of the fragment, which is why the id is read back in
    // onCreateView.
    args.putInt(PApp.ARG_HEADER_ID, headerId);
    f.setArguments(args);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    _header_id=getArguments().getInt(PApp.ARG_HEADER_ID);
    _category_id=DB.instance().getInt(DB._header, "category_id", _header_id);
    _category_type=DB.instance().getInt(DB._category, "_type", _category_id);
    ((MainActivity)getActivity()).getSupportActionBar().setTitle(
      DB.instance().getString(DB._category, "_name", _category_id));

    View v=inflater.inflate(R.layout.f_header, container, false);
    _list=(ListView)v.findViewById(android.R.id.list);
    // Each onCreateView makes a new ListView, so requery must attach a new adapter to it rather
    // than notify the old one.
    _adapter=null;
    _list.setOnItemClickListener(_rowClicker);
    _list.setOnItemLongClickListener(_rowLongClicker);
    return v;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    requery(true);
    // Fetches from the site only when nothing is stored for this header.
    if (DB.instance().getInt(DB._reply, "COUNT(*)", "_header_id="+_header_id)==0)
      refresh();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Util.instance().setPref(Util.PREF_READING_HEADER, _header_id);
    ContentValues cv=new ContentValues();
    cv.put("_read", 1);
    // Every resume remembers this header as the one being read and marks it read.
    DB.instance().getWritableDatabase().update(DB._header._T, cv, "_id="+_header_id, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Shown as an action icon only when the preference is on; the menu dialog lists it as well.
    if (Util.instance().getPref(Util.PREF_SHOW_VOISE, true))
      menu.add(Menu.NONE, R.string.article_read_aloud, Menu.NONE, R.string.article_read_aloud)
        .setIcon(android.R.drawable.ic_lock_silent_mode_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    inflater.inflate(R.menu.main, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Fetches the header from its site: the whole thread or diary, or the comments of a news
   * article; the list is rebuilt when it ends.
   */
  private void refresh()
  {
    String url=DB.instance().getString(DB._header, "_url", _header_id);
    // BBS threads and blogs report through a NetProcessListener; other types report on news
    // comments through an HTTP response handler.
    if (_category_type==CategoryTable.CTYPE_BBS)
      new BBSHeaderRefresher().runAsync(_header_id, url, _refreshListener);
    else if (_category_type==CategoryTable.CTYPE_BLOG)
      new BlogHeaderRefresher().runAsync(_header_id, url, _refreshListener);
    else
      new NewsReplyRefresher().runAsync(_header_id, new AsyncHttpResponseHandler()
      {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
        {
          // false keeps the scroll position after the comments arrive.
          requery(false);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
        {
          Util.instance().showToast(R.string.e_failure);
        }
      });
  }

  private NetProcessListener _refreshListener=new NetProcessListener()
  {
    @Override
    public void onSuccess()
    {
      // The rebuild runs on the handler's thread and keeps the current scroll position.
      _handler.post(_requeryRunnable);
    }

    @Override
    public void onFailure(String reason)
    {
      Util.instance().showToast(R.string.e_failure);
    }

    // Progress steps are not shown.
    @Override
    public void onStep(String step)
    {
    }
  };

  private Runnable _requeryRunnable=new Runnable()
  {
    @Override
    public void run()
    {
      requery(false);
    }
  };

  // Download tasks report from their own threads, so the list is rebuilt on the handler's thread.
  private InPlaceImageDownloader.DownloadListener _downloadListener=new InPlaceImageDownloader.DownloadListener()
  {
    @Override
    public void downloaded()
    {
      _handler.post(_requeryRunnable);
    }
  };

  /**
   * Rebuilds the rows from the DB; true scrolls back to the top, false keeps the position.
   */
  void requery(boolean top)
  {
    // Does nothing until onCreateView has set the list.
    if (_list==null) return;
    _fontSize=Util.instance().getPref(Util.PREF_FONT_SIZE, 14);
    _lineSpace=Util.instance().getPref(Util.PREF_LINE_SPACE, 1);
    _rows.clear();

    boolean isbbs=(_category_type==CategoryTable.CTYPE_BBS);
    // BBS replies are in ascending floor order; others are in descending floor order.
    Cursor c=DB.instance().query(DB._reply, "_header_id="+_header_id, isbbs ? "_floor" : "_floor DESC ");
    while (c.moveToNext())
    {
      int replyId=c.getInt(c.getColumnIndex("_id"));
      String floor=c.getString(c.getColumnIndex("_floor"));
      // The main post is the reply with an empty floor for BBS, and FLOOR_NEWS_0 otherwise. Its
      // title comes from extractTextTitle; every other reply is a comment titled by
      // extractCommentTitle.
      boolean comment=!(isbbs && floor.equals("") || !isbbs && floor.equals(ReplyTable.FLOOR_NEWS_0));
      StringBuilder sb=new StringBuilder();
      if (comment)
        DB.instance().extractCommentTitle(replyId, sb);
      else
        DB.instance().extractTextTitle(_header_id, sb);
      Row title=new Row();
      title._replyId=replyId;
      title._text=sb.toString().trim();
      title._comment=comment;
      _rows.add(title);

      // A reply's pieces come in _sequence order.
      Cursor ca=DB.instance().query(DB._article, ArticleTable._reply_id+"="+replyId, ArticleTable._sequence);
      while (ca.moveToNext())
      {
        Row r=new Row();
        r._replyId=replyId;
        r._comment=comment;
        r._articleId=ca.getInt(ca.getColumnIndex("_id"));
        r._mime=ca.getInt(ca.getColumnIndex(ArticleTable._mime));
        r._text=ca.getString(ca.getColumnIndex(ArticleTable._text));
        // Blank text pieces get no row.
        if (r._mime==HtmlElementParser.MIME_TYPE_TEXT && r._text.trim().isEmpty()) continue;
        r._imageStatus=ca.getInt(ca.getColumnIndex(ArticleTable._imagestatus));
        r._file=ArticleTable.getLocalFileName(ca);
        _rows.add(r);
      }
      ca.close();
    }
    c.close();

    // The first requery after onCreateView attaches the adapter; later ones only notify it.
    if (_adapter==null)
    {
      _adapter=new ArticleAdapter();
      _list.setAdapter(_adapter);
    }
    else
      _adapter.notifyDataSetChanged();
    if (top) _list.setSelection(0);
  }

  void fontChanged()
  {
    requery(false);
  }

  void lineSpaceChanged()
  {
    requery(false);
  }

  private class ArticleAdapter extends BaseAdapter
  {
    public int getCount() {return _rows.size();}
    public Object getItem(int i) {return _rows.get(i);}
    public long getItemId(int i) {return i;}

    public View getView(int pos, View v, ViewGroup parent)
    {
      if (v==null)
        v=getActivity().getLayoutInflater().inflate(R.layout.r_article, parent, false);
      Row r=_rows.get(pos);
      TextView tv=(TextView)v.findViewById(R.id.tv_text);
      ImageView iv=(ImageView)v.findViewById(R.id.iv);
      // Title rows are 2 sizes smaller: font 14 gives 12.
      tv.setTextSize(r._mime==-1 ? _fontSize-2 : _fontSize);
      // Multiplier 1 + 0.25 * (n - 1): setting 1 gives 1.0, and setting 3 gives 1.5.
      tv.setLineSpacing(0, 1+0.25f*(_lineSpace-1));
      // Recycled views keep their old visibility, so both are reset on every call.
      tv.setVisibility(View.VISIBLE);
      iv.setVisibility(View.GONE);
      if (r._mime==-1 || r._mime==HtmlElementParser.MIME_TYPE_TEXT)
        tv.setText(r._text.trim());
      else if (r._mime==HtmlElementParser.MIME_TYPE_URL)
        tv.setText(r._text.substring(r._text.indexOf(ArticleTable.URL_MAGIC_WORD)+ArticleTable.URL_MAGIC_WORD.length()));
      else
      {
        iv.setVisibility(View.VISIBLE);
        if (r._imageStatus==ArticleTable.IMAGESTATUS_GOOD)
        {
          tv.setVisibility(View.GONE);
          File f=new File(r._file);
          // Loads at the size calcGlideSize works out for the file.
          Point size=Util.instance().calcGlideSize(f);
          Glide.with(ArticleFragment.this).load(f).apply(RequestOptions.overrideOf(size.x, size.y)).into(iv);
        }
        else
        {
          // Cancels any earlier load into a recycled view, so it can't overwrite the placeholder.
          Glide.with(ArticleFragment.this).clear(iv);
          iv.setImageResource(android.R.drawable.ic_menu_gallery);
          tv.setText(R.string.article_image_tap);
        }
      }
      return v;
    }
  }

  private AdapterView.OnItemClickListener _rowClicker=new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      Row r=_rows.get(position);
      if (r._mime==HtmlElementParser.MIME_TYPE_URL)
      {
        // The part before URL_MAGIC_WORD is opened by whatever handles ACTION_VIEW.
        String url=r._text.substring(0, r._text.indexOf(ArticleTable.URL_MAGIC_WORD));
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      }
      else if (r._mime>0 && r._imageStatus==ArticleTable.IMAGESTATUS_GOOD)
      {
        Intent intent=new Intent(getActivity(), ViewImageActivity.class);
        intent.putExtra(PApp.ARG_LOCAL_FILE, r._file);
        startActivity(intent);
      }
      else if (r._mime>0)
        new InPlaceImageDownloader(_header_id, _downloadListener).downloadAll();
    }
  };

  /**
   * Set by the long press and read when the comment menu entry is chosen.
   */
  private int _selectedReply=0;

  private AdapterView.OnItemLongClickListener _rowLongClicker=new AdapterView.OnItemLongClickListener()
  {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      Row r=_rows.get(position);
      // Returning false leaves the long press unhandled for non-comment rows.
      if (!r._comment) return false;
      _selectedReply=r._replyId;

      ArrayList<Integer> iconList=new ArrayList<Integer>();
      ArrayList<Integer> stringList=new ArrayList<Integer>();
      // The reply entry depends on the flag of the category type; types other than BBS and news
      // use the blog flag.
      if (_category_type==CategoryTable.CTYPE_BBS ? PApp.FEATURE_BBS_REPLY : _category_type==CategoryTable.CTYPE_NEWS ? PApp.FEATURE_NEWS_REPLY : PApp.FEATURE_BLOG_REPLY)
      {
        iconList.add(android.R.drawable.ic_menu_edit);
        stringList.add(R.string.comment_reply);
      }
      iconList.add(android.R.drawable.ic_menu_agenda);
      stringList.add(R.string.article_copy);
      showMenu(iconList, stringList, _commentMenuListener);
      return true;
    }
  };

  private MenuDialog.MenuListener _commentMenuListener=new MenuDialog.MenuListener()
  {
    @Override
    public void menuSelectd(int position, int iconId, int menuId)
    {
      // Copy acts on the selected reply; any other entry is a reply. BBS opens the post screen for
      // it, and other types open the comment dialog.
      if (menuId==R.string.article_copy)
        new CopyTextDialog(getActivity(), _header_id, _selectedReply).show();
      else if (_category_type==CategoryTable.CTYPE_BBS)
        ((MainActivity)getActivity()).addFragment(BBSPostFragment.newInstance(_category_id, _selectedReply));
      else
      {
        // The comment's text piece is quoted in the new comment.
        int articleId=DB.instance().getInt(DB._article, "_id", "reply_id="+_selectedReply+" AND _mime=0");
        new CommentDialog((MainActivity)getActivity(), ArticleFragment.this, _header_id, articleId).show();
      }
    }
  };

  private void showMenu(ArrayList<Integer> iconList, ArrayList<Integer> stringList, MenuDialog.MenuListener listener)
  {
    // Icons and labels are parallel lists, so each entry adds to both. The listeners compare
    // menuId with string ids, so the label id identifies the choice.
    MenuDialog dialog=new MenuDialog(getActivity(), R.layout.d_list, Util.instance().list2IntArray(iconList), Util.instance().list2IntArray(stringList), R.layout.r_op_menu, R.id.iv_item, R.id.tv_item);
    dialog.setTitle(R.string.op_title);
    dialog.setListener(listener);
    dialog.show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The read-aloud action queues the header directly; any other item opens the menu dialog.
    if (item.getItemId()==R.string.article_read_aloud)
    {
      ((MainActivity)getActivity())._mytts.queue(_header_id);
      return true;
    }
    ArrayList<Integer> iconList=new ArrayList<Integer>();
    ArrayList<Integer> stringList=new ArrayList<Integer>();

    iconList.add(android.R.drawable.ic_menu_rotate);
    stringList.add(R.string.header_refresh);
    if (_category_type==CategoryTable.CTYPE_NEWS && PApp.FEATURE_NEWS_REPLY || _category_type==CategoryTable.CTYPE_BLOG && PApp.FEATURE_BLOG_REPLY)
    {
      iconList.add(android.R.drawable.ic_menu_edit);
      stringList.add(R.string.article_comment);
    }
    if (_category_type==CategoryTable.CTYPE_BBS && PApp.FEATURE_BBS_REPLY)
    {
      iconList.add(android.R.drawable.ic_menu_edit);
      stringList.add(R.string.article_reply_bbs);
    }
    // Six share entries, all with the same icon.
    int[] shares={R.string.article_share_link, R.string.article_share_text, R.string.article_share_full,
      R.string.article_share_wechat, R.string.article_share_moment, R.string.article_share_weibo};
    for (int s : shares)
    {
      iconList.add(android.R.drawable.ic_menu_share);
      stringList.add(s);
    }
    iconList.add(android.R.drawable.ic_menu_agenda);
    stringList.add(R.string.article_copy);
    iconList.add(android.R.drawable.ic_lock_silent_mode_off);
    stringList.add(R.string.article_read_aloud);
    boolean bookmarked=DB.instance().getInt(DB._header, "_status", _header_id)==HeaderTable.STATUS_BOOKMARKED;
    iconList.add(android.R.drawable.btn_star);
    // The entry shows the opposite of the header's current bookmark state.
    stringList.add(bookmarked ? R.string.article_unbookmark : R.string.article_bookmark);
    iconList.add(android.R.drawable.ic_menu_gallery);
    stringList.add(R.string.article_download_images);
    if (_category_type==CategoryTable.CTYPE_BLOG && PApp.FEATURE_BLOG_SUBSCRIBE)
    {
      iconList.add(android.R.drawable.ic_menu_add);
      stringList.add(R.string.article_subscribe_blogger);
    }
    showMenu(iconList, stringList, _menuListener);

    return super.onOptionsItemSelected(item);
  }

  private MenuDialog.MenuListener _menuListener=new MenuDialog.MenuListener()
  {
    @Override
    public void menuSelectd(int position, int iconId, int menuId)
    {
      MainActivity activity=(MainActivity)getActivity();
      // Made on every choice; the flag tells the sharer whether the header is a BBS thread.
      ContentSharer sharer=new ContentSharer(activity, _header_id, _category_type==CategoryTable.CTYPE_BBS);
      switch (menuId)
      {
        case R.string.header_refresh:
          refresh();
          break;
        case R.string.article_comment:
          // Article id 0 comments on the header itself, unlike the comment menu, which passes the
          // quoted piece.
          new CommentDialog(activity, ArticleFragment.this, _header_id, 0).show();
          break;
        case R.string.article_reply_bbs:
        {
          // A reply to the thread goes under the main post, the reply with an empty floor.
          int replyId=DB.instance().getInt(DB._reply, "_id", "_header_id="+_header_id+" AND _floor=''");
          activity.addFragment(BBSPostFragment.newInstance(_category_id, replyId));
        }
          break;
        case R.string.article_share_link:
          sharer.shareLink();
          break;
        case R.string.article_share_text:
          sharer.shareText(true);
          break;
        case R.string.article_share_full:
          sharer.shareFull(null, true);
          break;
        case R.string.article_share_wechat:
          sharer.shareWechat(true);
          break;
        case R.string.article_share_moment:
          sharer.shareMoment(true);
          break;
        case R.string.article_share_weibo:
          sharer.shareWeibo(true);
          break;
        case R.string.article_copy:
          new CopyTextDialog(activity, _header_id, 0).show();
          break;
        case R.string.article_read_aloud:
          activity._mytts.queue(_header_id);
          break;
        case R.string.article_bookmark:
        case R.string.article_unbookmark:
        {
          ContentValues cv=new ContentValues();
          // Removing a bookmark sets the status to STATUS_READY.
          cv.put("_status", menuId==R.string.article_bookmark ? HeaderTable.STATUS_BOOKMARKED : HeaderTable.STATUS_READY);
          DB.instance().getWritableDatabase().update(DB._header._T, cv, "_id="+_header_id, null);
        }
          break;
        case R.string.article_download_images:
          new InPlaceImageDownloader(_header_id, _downloadListener).downloadAll();
          break;
        case R.string.article_subscribe_blogger:
          // After subscribing, the drawer view is refreshed.
          SubscribeDialog.subscribeFromHeader(_header_id);
          activity.getDrawer().refreshView();
          break;
      }
    }
  };
}
