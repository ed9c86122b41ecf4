/*
 * A dialog that lets the user choose which part of a stored item to show (everything, the header
 * text, the comments, or one selected reply) and copy the shown text to the clipboard. Each radio
 * option's listener rebuilds the text view through DB queries when it is clicked, and the all
 * option runs once during construction to fill in the first text. The copy button puts the current
 * text on the clipboard as plain text, shows a toast and dismisses the dialog.
 */
package mellania.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import mellania.app.R;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.data.ReplyTable;

class CopyTextDialog extends Dialog {
    private Activity _activity;
    private int _header_id;
    private int _reply_id;
    private boolean _isBBS;
    private TextView _tv_text;

    CopyTextDialog(Activity activity, int header_id, int reply_id) {
        super(activity);
        _activity = activity;
        _header_id = header_id;
        _reply_id = reply_id;
        setTitle(R.string.app_name);
        setContentView(R.layout.d_copy_text);

        _tv_text = (TextView) findViewById(R.id.tv_text);
        // The font size comes from the stored preference, or 14 when it is unset.
        _tv_text.setTextSize(Util.instance().getPref(Util.PREF_FONT_SIZE, 14));

        // With a reply id of 0 the selected option is hidden, so its listener cannot be reached
        // from the UI.
        if (_reply_id == 0) {
            findViewById(R.id.rb_selected).setVisibility(View.GONE);
        }

        int category_id = DB.instance().getInt(DB._header, "category_id", _header_id);
        // Taken from the header's category type, this flag drives the header-floor test and the
        // sort order used below.
        _isBBS = (DB.instance().getInt(DB._category, "_type", category_id) == CategoryTable.CTYPE_BBS);

        View.OnClickListener rbAllOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _tv_text.setText(DB.instance().extractText(_header_id, true));
            }
        };
        // Called directly with a null view, which the listener ignores, so the full text shows
        // before any choice is made.
        rbAllOnClick.onClick(null);
        findViewById(R.id.rb_all).setOnClickListener(rbAllOnClick);

        View.OnClickListener rbTextOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header row has an empty floor for BBS items and FLOOR_NEWS_0 for others; its
                // id is looked up and only that row is extracted.
                String floor = (_isBBS ? "" : ReplyTable.FLOOR_NEWS_0);
                String where_clause = "_header_id" + "=" + _header_id + " AND ";
                if (_isBBS)
                     where_clause += "_floor" + "=" + "\'\'";
                else
                     where_clause += "_floor" + "=" + "\'" + ReplyTable.FLOOR_NEWS_0 + "\'";

                int reply_id = DB.instance().getInt(DB._reply, "_id", where_clause);
                StringBuilder sb = new StringBuilder();
                DB.instance().extractReply(_header_id, floor, reply_id, sb, _isBBS);
                _tv_text.setText(sb.toString());
            }
        };
        findViewById(R.id.rb_text).setOnClickListener(rbTextOnClick);

        View.OnClickListener rbCommentsOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb = new StringBuilder();
                String where_clause = "_header_id" + "=" + _header_id + " AND ";
                // Comments are the rows past the header floor: any non-empty floor for BBS items,
                // and otherwise any floor that sorts below FLOOR_NEWS_0, compared as SQL strings.
                if (_isBBS)
                    where_clause += "_floor" + ">" + "\'\'";
                else
                    where_clause += "_floor" + "<" + "\'" + ReplyTable.FLOOR_NEWS_0 + "\'";

                String orderBy = (_isBBS ? "_floor" : ("_floor" + " DESC ")); /* BBS floors ascend, others descend */

                Cursor cc = DB.instance().query(DB._reply, where_clause, orderBy);
                int col_reply_id = cc.getColumnIndex("_id");
                int col_floor = cc.getColumnIndex("_floor");
                while (cc.moveToNext()) {
                    String floor = cc.getString(col_floor);
                    int replyId = cc.getInt(col_reply_id);
                    DB.instance().extractReply(_header_id, floor, replyId, sb, _isBBS);
                }
                cc.close();

                _tv_text.setText(sb.toString());
            }
        };
        findViewById(R.id.rb_comments).setOnClickListener(rbCommentsOnClick);

        View.OnClickListener rbSelectedOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb = new StringBuilder();
                // The selected reply's own floor is fetched, so extractReply gets the same kind of
                // floor argument that the comments listener passes for each row.
                String floor = DB.instance().getString(DB._reply, "_floor", _reply_id);
                DB.instance().extractReply(_header_id, floor, _reply_id, sb, _isBBS);
                _tv_text.setText(sb.toString());
            }
        };

        findViewById(R.id.rb_selected).setOnClickListener(rbSelectedOnClick);

        View.OnClickListener onCopy = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) _activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever the text view currently shows, so the last option clicked
                // decides the clipboard content.
                ClipData clip = ClipData.newPlainText("simple text", _tv_text.getText());
                clipboard.setPrimaryClip(clip);

                Util.instance().showToast(R.string.copytext_done);
                dismiss();
            }
        };
        findViewById(R.id.btn_copy).setOnClickListener(onCopy);
    }
}
