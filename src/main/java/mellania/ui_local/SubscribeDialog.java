/*
 * Adds a blog to the category table as a subscribed row of blog type, either from a numeric id
 * typed into the dialog or from the URL of a stored header. Both paths fill the same four columns,
 * insert with insertOrThrow and show a toast whether the insert works or fails.
 */
package mellania.ui_local;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.ui.MainActivity;

public class SubscribeDialog extends Dialog implements View.OnClickListener{
	public static final String TAG = "Subscribe";

	public SubscribeDialog(Context context) {
		super(context);
		setTitle(R.string.subscribe_title);
		setContentView(R.layout.d_blog_subscribe);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_cancel:
				dismiss();
				break;

			case R.id.btn_ok:
				try {
					EditText edit_blog = (EditText)findViewById(R.id.edit_blogid);
					// Empty or non-numeric text makes parseInt throw; the catch below shows its
					// message and the dialog stays open. Example: 42 gives _ename "/u/42/" and a
					// name of the unknown-name string, a dash and 42.
					int blog_id = Integer.parseInt(edit_blog.getText().toString());
					ContentValues values = new ContentValues();
					String url = "/u/" + Integer.toString(blog_id);
					values.put("_ename", url + "/");
					values.put("_name",
							PApp.instance().getString(R.string.subscribe_unknown)
							+ "-" + blog_id);
					values.put("_subscribed", 1);
					values.put("_type", CategoryTable.CTYPE_BLOG);
					SQLiteDatabase db = DB.instance().getWritableDatabase();
					db.insertOrThrow(DB._category._T, null, values);
					Util.instance().showToast(R.string.op_subscribed);
					// The drawer is refreshed so the new category shows at once.
					MainActivity._instance.getDrawer().refreshView();
					dismiss();
				} catch(Exception e){
					Util.instance().showToast(e.getMessage());
				}
				break;
		}
	}

	public static void subscribeFromHeader(int header_id) {
		ContentValues values = new ContentValues();
		// Example: a URL of the prefix followed by "/u/12/post" gives ename "/u/12/", since the
		// cut ends just after the second-to-last slash.
		String url = DB.instance().getString(DB._header, "_url", header_id);

		// Strip the host prefix and keep the path up to the second-to-last slash
		String ename = url.substring(PApp.URL_PREFIX_BLOG.length(),
				url.lastIndexOf("/", url.lastIndexOf("/") - 1) + 1);

		values.put("_ename", ename);
		values.put("_name",
				DB.instance().getString(DB._header, "_source", header_id));
		values.put("_subscribed", 1);
		values.put("_type", CategoryTable.CTYPE_BLOG);
		try {
			SQLiteDatabase db = DB.instance().getWritableDatabase();
			// Any failure of the insert is caught, logged and shown as a toast.
			db.insertOrThrow(DB._category._T, null, values);
			Util.instance().showToast(R.string.op_subscribed);
		} catch (Exception e) {
			LogDog.e(TAG, "Failed subscribe:" + e.getMessage());
			Util.instance().showToast("Failure:" + e.getMessage());
		}
	}
}
