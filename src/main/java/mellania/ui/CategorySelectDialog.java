/*
 * Lets the user choose which categories to subscribe to, one category type at a time, with the
 * type picked by radio buttons. The list is a cursor over DB._category filtered by the current
 * _ctype. Each checkbox writes _subscribed straight to the database and then re-queries. The blog
 * type adds a footer that refreshes the blogger list over the network and re-queries when that
 * finishes. OK releases the cursor, refreshes the main activity's drawer and closes the dialog.
 */
package mellania.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.net.NetProcessListener;
import mellania.net_local.BloggerRefresher;

class CategorySelectDialog extends Dialog
{
    private static final String TAG = "CategorySelectDialog";

    /**
     * The category type currently listed. It starts on news and changes only through the radio
     * buttons.
     */
    private int			_ctype = CategoryTable.CTYPE_NEWS;
    private ListView		_list;
    private CategoryAdapter	_adapter = null;
    private View		_refreshView;
    /**
     * Shared by the footer's icon and its label.
     */
    private View.OnClickListener _bloggerRefreshListener = new View.OnClickListener()
    {
	@Override
	public void onClick(View v)
	{
	    LogDog.i(TAG, "Refreshing blogger list");
	    // The progress dialog is shown on the main activity and closed by whichever
	    // _bloggerListener callback ends the refresh.
	    _progress = ProgressDialog.show(MainActivity._instance,
		    PApp.instance().getString(R.string.app_name),
		    PApp.instance().getString(R.string.action_refresh)
		    );
	    new BloggerRefresher(_bloggerListener).kickOff();
	}
    };
    private ProgressDialog	_progress = null;
    private NetProcessListener	_bloggerListener  = new NetProcessListener()
    {
	@Override
	public void onSuccess()
	{
	    // Re-queries so that newly fetched bloggers appear in the list.
	    refreshList();

	    _progress.dismiss();
	    _progress = null;
	}

	@Override
	public void onFailure(String message)
	{
	    Util.instance().showToast(message);

	    _progress.dismiss();
	    _progress = null;
	}

	@Override
	public void onStep(String progress)
	{
	}
    };
    private CompoundButton.OnCheckedChangeListener _checked = new CompoundButton.OnCheckedChangeListener()
    {
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
	    // The tag holds the category _id set in bindView.
	    int id = (Integer)buttonView.getTag();
	    LogDog.i(TAG, DB.instance().getString(DB._category, "_ename", id) + " becomes " + isChecked);

	    ContentValues values = new ContentValues();
	    values.put("_subscribed", isChecked ? 1 : 0);
	    // The change is saved at once, not when OK is pressed.
	    DB.instance().getWritableDatabase().update(DB._category._T, values, "_id=" + id, null);

	    // Re-queries so the cursor reflects the value just written.
	    refreshList();
	}
    };

    CategorySelectDialog(Context context)
    {
	super(context);

	setContentView(R.layout.d_category_select);
	setTitle(R.string.app_name);

	View.OnClickListener ocl = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		// The type stays 0 for any other view id, and the click then ends without changing the
		// list.
		int type = 0;
		switch (v.getId())
		{
		case R.id.radio_news:
		    type = CategoryTable.CTYPE_NEWS;
		    break;
		case R.id.radio_bbs:
		    type = CategoryTable.CTYPE_BBS;
		    break;
		case R.id.radio_blog:
		    type = CategoryTable.CTYPE_BLOG;
		    break;
		}
		if (type == 0)
		    return;

		_ctype = type;
		LogDog.i(TAG, "Radio clicked:" + _ctype);

		refreshList();
	    }
	};
	findViewById(R.id.radio_news).setOnClickListener(ocl);
	findViewById(R.id.radio_bbs).setOnClickListener(ocl);
	findViewById(R.id.radio_blog).setOnClickListener(ocl);

	_list = (ListView) findViewById(R.id.list_category);

	ocl = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		if (_adapter != null)
		{
		    // Releases the list cursor, then refreshes the main activity's drawer and closes the
		    // dialog.
		    _adapter.changeCursor(null);
		}
		MainActivity._instance.getDrawer().refreshView();
		dismiss();
	    }
	};
	findViewById(R.id.btn_ok).setOnClickListener(ocl);


	// The footer is inflated once, then removed and re-added on each refresh.
	_refreshView = getLayoutInflater().inflate(R.layout.r_blogger_refresh, _list, false);
	_refreshView.findViewById(R.id.iv_blogger_refresh).setOnClickListener(
		_bloggerRefreshListener);
	_refreshView.findViewById(R.id.tv_blogger_refresh).setOnClickListener(
		_bloggerRefreshListener);

	refreshList();
    }

    @Override
    protected void onStop()
    {
	super.onStop();
	// Closed by OK, the back key or a touch outside: the list's cursor goes with the dialog.
	if (_adapter != null)
	    _adapter.changeCursor(null);
    }

    private void refreshList()
    {
	// The filter is built from _ctype, an int, so the where clause contains only digits.
	Cursor c = DB.instance().query(DB._category, "_type=" + _ctype);
	// The first query creates the adapter. Later queries go to changeCursor, which closes the
	// previous cursor.
	if (_adapter == null)
	{
	    _adapter = new CategoryAdapter(c);
	    _list.setAdapter(_adapter);
	} else
	{
	    _adapter.changeCursor(c);
	}
	// the footer may not be attached yet
	try
	{
	    _list.removeFooterView(_refreshView);
	}
	catch(Exception e){}
	// Only the blog type shows the blogger refresh footer. Because it is removed first, it appears
	// at most once.
	if (_ctype == CategoryTable.CTYPE_BLOG)
	    _list.addFooterView(_refreshView);
    }

    private class CategoryAdapter extends CursorAdapter
    {
	CategoryAdapter(Cursor c)
	{
	    // Passing false turns off auto-requery, so the list changes only through refreshList.
	    super(getOwnerActivity(), c, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
	    return getLayoutInflater().inflate(R.layout.r_category_select, _list, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
	    TextView tv = (TextView) view.findViewById(R.id.tv_cname);
	    String cname = cursor.getString(cursor.getColumnIndex("_name"));
	    // A category whose name matches the stored username is shown with the "my blog" label.
	    if (cname.equals(Util.instance().getPref(Util.PREF_USERNAME, "")))
		tv.setText(R.string.category_my_blog);
	    else
		tv.setText(cname);

	    CheckBox cb = (CheckBox) view.findViewById(R.id.cb_subscribed);
	    // The row's _id is stored on the checkbox so _checked can read it back.
	    cb.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
	    // A recycled row still has the listener: it is taken off while setChecked runs, so binding
	    // does not write a change to the database.
	    cb.setOnCheckedChangeListener(null);
	    cb.setChecked(cursor.getInt(cursor.getColumnIndex("_subscribed")) == 1);
	    cb.setOnCheckedChangeListener(_checked);
	}
    }
}
