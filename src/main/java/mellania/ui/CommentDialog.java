/*
 * A dialog for writing a comment on a news or blog article and posting it. The constructor takes a
 * header id and an article id, where 0 means a new post; otherwise the dialog prefills a quote of
 * the replied-to article and restores any saved draft. It also reads the interstitial-ad state
 * from MainActivity. Pressing post runs post(), which builds the final text, shows a
 * ProgressDialog and hands the text to NewsCommentor or BlogCommentor by category type. Those
 * report through _postListener, whose callbacks all need the _progress that post() creates first.
 * Each text edit can also be stored as a draft preference through the TextWatcher.
 */
package mellania.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.data.ReplyTable;
import mellania.net.NetProcessListener;
import mellania.net_local.BlogCommentor;
import mellania.net_local.NewsCommentor;

public class CommentDialog extends Dialog implements View.OnClickListener, TextWatcher
{
    public final static String TAG = "ReplyNewsDialog";

    public final static String PREF_SAVED_DRAFT = "PREF_SAVED_DRAFT";

    private MainActivity _activity;
    private ArticleFragment _articleFragment;

    private int _header_id;
    /**
     * Stays 0 for a new post; set from the article row when replying, and passed only to
     * NewsCommentor.
     */
    private int _reply_id = 0;

    private EditText _edit_text;
    private CheckBox _cb_show_ad, _cb_save_draft, _cb_save_sent;

    /**
     * Set once the interstitial is shown, so later progress steps are also shown as toasts.
     */
    private boolean _showingAd = false;
    private ProgressDialog _progress;
    private NetProcessListener _postListener = new NetProcessListener()
    {
        // Closes both dialogs, then requeries the article fragment so it can pick up the new
        // comment.
        @Override
        public void onSuccess()
        {
            _progress.dismiss();
            _progress = null;
            CommentDialog.this.dismiss();
            Util.instance().showToast(R.string.comment_comment_done);
            _articleFragment.requery(false);
        }

        @Override
        public void onStep(String message)
        {
            if(_showingAd)
            {
                Util.instance().showToast(message);
            }
            _progress.setMessage(message);
        }

        // Only the progress dialog closes, so the comment dialog and its text stay open for
        // another try.
        @Override
        public void onFailure(String reason)
        {
            Util.instance().showToast(reason);
            _progress.dismiss();
            _progress = null;
        }
    };

    public CommentDialog(MainActivity activity, ArticleFragment articleFragment, int header_id, int article_id)
    {
        super(activity);
        _activity = activity;
        _articleFragment = articleFragment;
        _header_id = header_id;

        setContentView(R.layout.d_reply_news);
        // An article id of 0 gives the post title; any other value gives the reply title.
        setTitle((article_id==0)?R.string.comment_post:R.string.comment_reply);
        _edit_text = findViewById(R.id.edit_text);
        if(article_id>0) {
            _reply_id = DB.instance().getInt(DB._article, "reply_id", article_id);
            String floor = DB.instance().getString(DB._reply,  "_floor", _reply_id);
            // Only replies whose floor is not ReplyTable.FLOOR_NEWS_0 get a quote. A missing floor
            // (null) gets none.
            if(floor != null && !floor.equals(ReplyTable.FLOOR_NEWS_0)) {
                String user = DB.instance().getString(DB._reply, "_user", _reply_id);
                String text = DB.instance().getString(DB._article, "_text", article_id);
                // Quotes at most 100 characters; a 250-character text becomes its first 100 plus
                // "...", 103 in all.
                if(text.length() > 100) {
                    text = text.substring(0, 100) + "...";
                }
                // Ensures the closing dashes start on their own line.
                if(!text.endsWith("\n")) {
                    text += "\n";
                }
                _edit_text.setText(PApp.instance().getString(R.string.comment_reply) + " " + user + " -----------\n" + text + "-----------------\n");
            }
        }

        EditText edit_owner = findViewById(R.id.edit_owner);
        edit_owner.setText(Util.instance().getPref(Util.PREF_SEND_FROM_OWNER, PApp.instance().getString(R.string.comment_send_from_owner)));
        findViewById(R.id.btn_post).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        _cb_show_ad = findViewById(R.id.cb_show_ad);
        // If no ad is loaded yet, the box is disabled and a load starts; a loaded ad pre-checks
        // it.
        if( ! _activity._interstitialAd.isLoaded())
        {
            _cb_show_ad.setEnabled(false);
            _activity._interstitialAd.loadAd(_activity._adRequest);
        }
        else
        {
            _cb_show_ad.setChecked(true);
        }
        _cb_save_draft = findViewById(R.id.cb_save_draft);
        // The quote above is set before this listener exists, so it is never saved as a draft. The
        // restore below fires afterTextChanged, though.
        _edit_text.addTextChangedListener(this);
        String saved = Util.instance().getPref(PREF_SAVED_DRAFT, "");
        // A non-empty saved draft replaces any quote set above.
        if( ! saved.isEmpty())
        {
            _edit_text.setText(saved);
        }
        _cb_save_sent = findViewById(R.id.cb_save_sent);
    }

    public void onClick(View v)
    {
        int id = v.getId();
        if(id == R.id.btn_post)
        {
            post();
        }
        else if(id == R.id.btn_cancel)
        {
            this.dismiss();
        }
    }
    private void post()
    {
        String text = _edit_text.getText().toString();
        // Empty text only raises a toast; no ad, preference change or network call follows.
        if(text.isEmpty())
        {
            Util.instance().showToast(R.string.e_msgbody);
            return;
        }

        if(_cb_show_ad.isChecked())
        {
            _showingAd = true;
            _activity._interstitialAd.show();
        }

        boolean attach = ((CheckBox)findViewById(R.id.cb_attach)).isChecked();
        // Appends "\n(" + send_from_1 + owner + send_from_2 + ")" to the body.
        if(attach)
        {
            text += "\n(";
            text += PApp.instance().getString(R.string.comment_send_from_1);
            EditText edit_owner = findViewById(R.id.edit_owner);
            String owner = edit_owner.getText().toString();
            // A blank owner uses the default string and is not stored; a typed owner is remembered
            // for next time.
            if( owner.isEmpty())
            {
                owner = PApp.instance().getString(R.string.comment_send_from_owner);
            }
            else
            {
                Util.instance().setPref(Util.PREF_SEND_FROM_OWNER, owner);
            }
            text += owner;
            text += PApp.instance().getString(R.string.comment_send_from_2);
            text += ")";
        }
        // Runs after the edit-time draft saving and overrides it. Checked stores the final text,
        // footer included; unchecked clears the draft.
        if(_cb_save_sent.isChecked())
        {
            Util.instance().setPref(PREF_SAVED_DRAFT, text);
        }
        else
        {
            Util.instance().setPref(PREF_SAVED_DRAFT, "");
        }
        // Must be created before either commentor runs, since every _postListener callback uses
        // _progress.
        _progress = ProgressDialog.show(_activity, PApp.instance().getString(R.string.app_name), PApp.instance().getString(R.string.comment_login));
        int category_id = DB.instance().getInt(DB._header, "category_id", _header_id);
        // The category type is found by going from the header's category_id to the category row's
        // _type.
        int category_type = DB.instance().getInt(DB._category, "_type", category_id);
        // type 1: news, type 3: blog
        if(category_type == CategoryTable.CTYPE_NEWS)
        {
            // News comments carry _reply_id, so a reply is tied to its thread; blog comments send
            // only header and text.
            NewsCommentor commentor = new NewsCommentor();
            commentor.comment(_header_id, _reply_id, text, _postListener);

        }
        else if(category_type == CategoryTable.CTYPE_BLOG)
        {
            BlogCommentor commentor = new BlogCommentor();
            commentor.comment(_header_id, text, _postListener);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public void afterTextChanged(Editable s)
    {
        // Each edit is saved while the box is checked; unchecking leaves the last saved draft in
        // place.
        if(_cb_save_draft.isChecked())
        {
            Util.instance().setPref(PREF_SAVED_DRAFT, s.toString());
        }
    }
}
