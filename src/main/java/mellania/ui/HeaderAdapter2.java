/*
 * Feeds a RecyclerView with header rows read from a database cursor, inserting an ad slot after
 * every fifteen headers. Each ad slot is either a network banner or one of the house ads that
 * MyAds supplies, and the choice is cached per position. Rows bind straight from the cursor. Once
 * a header has been reported updated, its row instead re-reads that header's own record from the
 * database. Holders are tracked by header id, so later font or header changes can be pushed as
 * payload updates to just the visible rows.
 */
package mellania.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.LongSparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashSet;
import java.util.List;

import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.HeaderTable;

public class HeaderAdapter2 extends RecyclerView.Adapter<HeaderAdapter2.VHHeader>
{
  private static final String TAG="HeaderAdapter";
  /**
   * Number of header rows between ad slots. The slot is the sixteenth item of every group of
   * sixteen, at positions 15, 31, 47 and so on.
   */
  private static final int AD_ROWS=15;

  private int _fontSize;
  private Cursor _cursor=null;
  private Activity _activity;
  /**
   * Maps a header id to the holder that last bound it. A recycled holder stays under its old key,
   * so callers check the holder's current id before using it.
   */
  private LongSparseArray<VHHeader> _boundVH=new LongSparseArray<VHHeader>();
  /**
   * Ids reported changed since the last cursor swap. Their rows bind from a fresh database query
   * instead of from the possibly stale cursor.
   */
  private HashSet<Long> _updatedHeader=new HashSet<Long>();
  /**
   * Counts ad slots that needed a fresh layout choice. The modulo-7 test on it decides which of
   * those slots get a house ad.
   */
  private int _myAdCount=0;
  private int _myAdRota=0;
  /**
   * Ad layout chosen for each ad position, so a slot keeps the same ad whenever it is rebound or
   * re-measured.
   */
  private SparseIntArray _layouts=new SparseIntArray();
  private boolean _isDarkTheme;
  private int _index_id, _index_sticky, _index_status, _index_title, _index_read, _index_source, _index_time;
  private int _index_image_pending, _index_image_good, _index_image_bad;

  static class VHHeader extends RecyclerView.ViewHolder
  {
    long _headerId;
    int _layout;
    int _boundPosition;

    ImageView _iv_sticky, _iv_bookmark;
    TextView _tv_title;
    TextView _tv_user;
    TextView _tv_time;
    TextView _tv_image_pending;
    TextView _tv_image_good;
    TextView _tv_image_bad;

    /**
     * Only the header layout has its views looked up. The banner layout starts loading its ad as
     * soon as the holder is created, and house-ad layouts need no lookups. The holder is stored as
     * the view's tag because each click listener recovers it from the clicked view.
     */
    VHHeader(int layout, View itemView)
    {
      super(itemView);
      _layout=layout;

      if (layout==R.layout.r_header)
      {
        _iv_sticky = (ImageView)itemView.findViewById(R.id.iv_sticky);
        _iv_bookmark = (ImageView)itemView.findViewById(R.id.iv_bookmark);
        _tv_title = (TextView)itemView.findViewById(R.id.tv_title);
        _tv_user = (TextView)itemView.findViewById(R.id.tv_user);
        _tv_time=(TextView)itemView.findViewById(R.id.tv_time);
        _tv_image_pending=(TextView)itemView.findViewById(R.id.tv_image_pending);
        _tv_image_good=(TextView)itemView.findViewById(R.id.tv_image_good);
        _tv_image_bad=(TextView)itemView.findViewById(R.id.tv_image_bad);
      }
      else if (layout==R.layout.s_adview)
      {
        AdRequest adRequest=new AdRequest.Builder().build();
        AdView av=(AdView)itemView.findViewById(R.id.adview2);
        av.loadAd(adRequest);
      }

      itemView.setTag(this);
    }
  }

  HeaderAdapter2(Activity activity, Cursor cursor)
  {
    _activity = activity;
    _fontSize=Util.instance().getPref(Util.PREF_FONT_SIZE, 14);
    _isDarkTheme=Util.instance().isDarkTheme();
    setCursor(cursor);
  }

  /**
   * Requests a payload update for every tracked holder. The payload path goes through bindDB,
   * which applies the new text size without a full rebind.
   */
  void onFontSizeChange()
  {
    _fontSize=Util.instance().getPref(Util.PREF_FONT_SIZE, 14);

    for (int i=_boundVH.size()-1; i>=0; i--)
    {
      VHHeader vh=_boundVH.valueAt(i);
      if (vh==null) continue;
      notifyItemChanged(vh._boundPosition, vh._headerId);
    }
  }

  /**
   * The id is recorded even when it is not on screen, so a later normal bind of that row reads the
   * database. A visible row is refreshed only if its holder still shows that same header.
   */
  void onHeaderUpdate(long headerId)
  {
    _updatedHeader.add(headerId);
    VHHeader vh=_boundVH.get(headerId);
    if (vh==null) return;
    if (vh._headerId!=headerId) return;
    notifyItemChanged(vh._boundPosition, headerId);
  }

  /**
   * The adapter owns the cursor: the previous one is closed before it is replaced. Tracked holders
   * and updated ids are reset because the new cursor already reflects the database. Column indexes
   * are resolved once here so each bind reads by index.
   */
  void setCursor(Cursor cursor)
  {
    if (_cursor!=null) { _cursor.close(); _cursor=null; }
    if (cursor!=null)
    {
      _cursor=cursor;
      _index_id=_cursor.getColumnIndex("_id");
      _index_sticky=_cursor.getColumnIndex("_sticky");
      _index_status=_cursor.getColumnIndex("_status");
      _index_title=_cursor.getColumnIndex("_title");
      _index_read=_cursor.getColumnIndex("_read");
      _index_source=_cursor.getColumnIndex("_source");
      _index_time=_cursor.getColumnIndex("_time");
      _index_image_pending=_cursor.getColumnIndex("_imagepending");
      _index_image_good=_cursor.getColumnIndex("_imagegood");
      _index_image_bad=_cursor.getColumnIndex("_imagebad");
    }

    _boundVH.clear();
    _updatedHeader.clear();
  }

  @Override
  public int getItemViewType(int position)
  {
    // With AD_ROWS of 15, (position+1)%16 is zero at positions 15, 31 and so on. Every other
    // position is a header.
    if ((position+1)%(AD_ROWS+1)==0)
    {
      if (_layouts.get(position, 0)>0)
      {
        return _layouts.get(position);
      }

      int cnt=MyAds.instance().size();
      // The counter is post-incremented, so house ads go to the 2nd, 9th, 16th and later fresh
      // slots (counts 1, 8, 15). This only happens when MyAds has at least one ad. The rotation
      // advances before it is read and wraps to 0 when it reaches the ad count.
      if (cnt>0 && _myAdCount++%7==1)
      {
        if ( ++_myAdRota>=cnt ) _myAdRota=0;
        int layout=MyAds.instance().getLayout(_myAdRota);
        _layouts.put(position, layout);
        return layout;
      }

      _layouts.put(position, R.layout.s_adview);
      return R.layout.s_adview;
    }
    else
    {
      return R.layout.r_header;
    }
  }

  private View.OnClickListener _myAdClicker=new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      VHHeader vh=(VHHeader)v.getTag();
      int layout=vh._layout;
      String url= MyAds.instance().getUrl(layout);
      Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      ContextCompat.startActivity(_activity, intent, null);
    }
  };

  /**
   * Stores the ad's preference flag as true and lets MyAds re-check its list. It then drops the
   * cached layout for this position, so the change notification makes getItemViewType choose the
   * slot's ad again.
   */
  private View.OnClickListener _myAdRemover=new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      int layout=((VHHeader)v.getTag())._layout;
      String name= MyAds.instance().getPref(layout);

      Util.instance().setPref(name, true);
      MyAds.instance().checkAll();

      int position=((VHHeader)v.getTag())._boundPosition;
      _layouts.delete(position);
      notifyItemChanged(position);
    }
  };

  private View.OnClickListener _rowClicker=new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      VHHeader vh=(VHHeader)v.getTag();
      ((MainActivity)_activity).addFragment(ArticleFragment.newInstance((int)vh._headerId));
    }
  };

  /**
   * The view type is the layout resource id itself, so it is inflated directly. The remove button
   * gets the holder as its tag because the remover reads it from the clicked view.
   */
  @Override
  public VHHeader onCreateViewHolder(ViewGroup parent, int layout)
  {
    View itemView = _activity.getLayoutInflater().inflate(layout, parent, false);
    VHHeader vh=new VHHeader(layout, itemView);

    if (layout==R.layout.r_header)
    {
      itemView.setOnClickListener(_rowClicker);
    }
    else if ( layout==R.layout.s_tyhistory || layout==R.layout.s_tychina || layout==R.layout.s_psvg || layout==R.layout.s_tyglobal)
    {
      itemView.setOnClickListener(_myAdClicker);
      View vRemove=itemView.findViewById(R.id.iv_remove);
      if (vRemove!=null)
      {
        vRemove.setTag(vh);
        vRemove.setOnClickListener(_myAdRemover);
      }
    }

    return vh;
  }

  /**
   * Re-reads one header by id and fills the row exactly as the cursor path in onBindViewHolder
   * does. Nothing is changed if the row is gone. The query cursor is closed either way.
   */
  private void bindDB(VHHeader vh)
  {
    Cursor c=DB.instance().query(DB._header, "_id="+vh._headerId);
    if (c.moveToNext())
    {
      int sticky=c.getInt(c.getColumnIndex("_sticky"));
      if (sticky==0)
        vh._iv_sticky.setImageDrawable(null);
      else
        vh._iv_sticky.setImageResource(R.drawable.ding);

      int status=c.getInt(c.getColumnIndex("_status"));
      if (status==HeaderTable.STATUS_BOOKMARKED)
        vh._iv_bookmark.setImageResource(R.drawable.bookmark);
      else
        vh._iv_bookmark.setImageDrawable(null);

      vh._tv_title.setTextSize(_fontSize);

      String title=c.getString(c.getColumnIndex("_title"));
      vh._tv_title.setText(title);

      int color;
      int read=c.getInt(c.getColumnIndex("_read"));
      if (read>0)
        color= _isDarkTheme? R.color.dk_read :R.color.lt_read;
      else
        color= _isDarkTheme? R.color.dk_unread : R.color.lt_unread;
      vh._tv_title.setTextColor(_activity.getResources().getColor(color));

      String source=c.getString(c.getColumnIndex("_source"));
      vh._tv_user.setText(source);

      long time=c.getLong(c.getColumnIndex("_time"));

      String s=Util.instance().getTimeString(time);
      vh._tv_time.setText(s);

      int p=c.getInt(c.getColumnIndex("_imagepending"));
      vh._tv_image_pending.setText(String.valueOf(p));
      int g=c.getInt(c.getColumnIndex("_imagegood"));
      vh._tv_image_good.setText(String.valueOf(g));
      int b=c.getInt(c.getColumnIndex("_imagebad"));
      vh._tv_image_bad.setText(String.valueOf(b));

      int bg=R.color.back_ready;
      if (status==HeaderTable.STATUS_ERROR || status==HeaderTable.STATUS_TO_DELETE) bg=R.color.back_error;
      else if (status==HeaderTable.STATUS_WAITING) bg= _isDarkTheme? R.color.dk_back_waiting :R.color.lt_back_waiting;
      vh.itemView.setBackgroundColor(_activity.getResources().getColor(bg));
    }
    c.close();
  }
  @Override
  public void onBindViewHolder(VHHeader vh, int position, List<Object> payload)
  {
    // An empty payload means a full bind. A payload comes only from the font and header-update
    // notifications, which need fresh data for an already-bound header row.
    if (payload.size()==0)
    {
      onBindViewHolder(vh, position);
      return;
    }

    bindDB(vh);
  }

  @Override
  public void onBindViewHolder(VHHeader vh, int position)
  {
    // The position is stored before the early return, so ad holders also know their slot for the
    // remover.
    vh._boundPosition=position;

    if (vh._layout!=R.layout.r_header) return;

    // skip the ad rows that precede this position
    position=position - position/(AD_ROWS+1);
    _cursor.moveToPosition(position);

    // Registering the holder under its header id lets onHeaderUpdate and onFontSizeChange find it
    // later. A header already reported updated is bound from the database instead.
    vh._headerId=_cursor.getLong(_index_id);
    _boundVH.put(vh._headerId, vh);
    if (_updatedHeader.contains(vh._headerId))
    {
      bindDB(vh);
      return;
    }

    int sticky= _cursor.getInt(_index_sticky);
    if (sticky==0)
      vh._iv_sticky.setImageDrawable(null);
    else
      vh._iv_sticky.setImageResource(R.drawable.ding);

    int status=_cursor.getInt(_index_status);
    if (status==HeaderTable.STATUS_BOOKMARKED)
      vh._iv_bookmark.setImageResource(R.drawable.bookmark);
    else
      vh._iv_bookmark.setImageDrawable(null);

    vh._tv_title.setTextSize(_fontSize);

    String title= _cursor.getString(_index_title);
    vh._tv_title.setText(title);

    int color;
    int read= _cursor.getInt(_index_read);
    if (read>0)
      color= _isDarkTheme? R.color.dk_read :R.color.lt_read;
    else
      color= _isDarkTheme? R.color.dk_unread : R.color.lt_unread;
    vh._tv_title.setTextColor(_activity.getResources().getColor(color));

    String source= _cursor.getString(_index_source);
    vh._tv_user.setText(source);

    long time= _cursor.getLong(_index_time);
    String s=Util.instance().getTimeString(time);
    vh._tv_time.setText(s);

    int p=_cursor.getInt(_index_image_pending);
    vh._tv_image_pending.setText(String.valueOf(p));
    int g=_cursor.getInt(_index_image_good);
    vh._tv_image_good.setText(String.valueOf(g));
    int b=_cursor.getInt(_index_image_bad);
    vh._tv_image_bad.setText(String.valueOf(b));

    int bg=R.color.back_ready;
    // Error and to-delete rows share one background. Waiting rows get a theme-dependent one, and
    // every other status keeps the ready background.
    if (status==HeaderTable.STATUS_ERROR || status==HeaderTable.STATUS_TO_DELETE) bg=R.color.back_error;
    else if (status==HeaderTable.STATUS_WAITING) bg= _isDarkTheme? R.color.dk_back_waiting :R.color.lt_back_waiting;
    vh.itemView.setBackgroundColor(_activity.getResources().getColor(bg));
  }

  @Override
  public int getItemCount()
  {
    // Adds one ad slot per full group of fifteen rows: m-1 equals n/15. For 30 rows that gives 32
    // items, with ads at 15 and 31. For 14 rows it gives 14 items and no ad.
    int n=_cursor==null ? 0 : _cursor.getCount();
    int m=n/AD_ROWS +1;
    return n+m-1;
  }
}
