/*
 * Builds and submits a forum post from a subject field and a column of text editors and picked
 * images. The post is either a new thread in a category or a reply to a row of DB._reply. Picking
 * a photo adds an image view tagged with its file path, followed by a fresh editor, and _edits
 * keeps the same order as the views on screen. Submitting runs a chain of asynchronous steps that
 * share _progress, _htmlPost and _nextStep: log in, walk _edits turning text into paragraphs and
 * uploading each image in turn, append an optional signature, then post. On success, a reply
 * refreshes its thread header before closing, while a new thread starts a category text refresh
 * and closes at once.
 */
package mellania.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.MenuDialog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.BBSTextRefresher;
import mellania.net.NetProcessListener;
import mellania.net_local.BBSHeaderRefresher;
import mellania.net_local.BBSPoster;
import mellania.net_local.FileUploader;
import mellania.net_local.Login;

public class BBSPostFragment extends Fragment implements View.OnClickListener
{
    public static final String	TAG			  = "BBSPostFragment";
    static final String	ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    static final String ARG_REPLY_ID = "ARG_REPLY_ID";

    /**
     * Request code that ties the photo picker's result back to onActivityResult.
     */
    private static final int	SELECT_PHOTO	= 100;

    private View		_root;
    private LinearLayout	_container ;
    /**
     * Holds the editors and image views in display order. doNextStep walks this list by index to
     * build the post body, so its order must match the screen.
     */
    private ArrayList<View>	_edits	   = new ArrayList<View>();
    private int			_category_id;
    /**
     * A positive value means the post replies to this row of DB._reply. Zero or less posts a new
     * thread in _category_id.
     */
    private int                 _reply_id;
    private String		_title;
    /**
     * The HTML body being assembled. It is recreated on each successful login, so a retry starts
     * empty.
     */
    private StringBuffer	_htmlPost;
    /**
     * Index into _edits of the next item to serialise. It is reset to 0 after login.
     */
    private int			_nextStep;
    /**
     * One progress dialog serves the whole submit chain. Each callback that ends the chain
     * dismisses it and sets it to null.
     */
    private ProgressDialog	_progress;

    /**
     * Both ids travel as fragment arguments and are read back in onCreateView. Pass 0 as reply_id
     * for a new thread.
     */
    static Fragment newInstance(int category_id, int reply_id) {
	Fragment f = new BBSPostFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_ID, category_id);
        args.putInt(ARG_REPLY_ID, reply_id);
        f.setArguments(args);
	return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState)
    {
	_category_id = getArguments().getInt(ARG_CATEGORY_ID);
	_reply_id = getArguments().getInt(ARG_REPLY_ID);

	_root = inflater.inflate(R.layout.f_post_bbs, container, false);
	_container = (LinearLayout) _root.findViewById(R.id.container);
	_root.findViewById(R.id.ib_add_image).setOnClickListener(this);
	_root.findViewById(R.id.tv_add_image).setOnClickListener(this);
	_root.findViewById(R.id.ib_submit).setOnClickListener(this);
	_root.findViewById(R.id.tv_submit).setOnClickListener(this);

	ActionBar bar = ((MainActivity) getActivity()).getSupportActionBar();
	bar.setTitle(DB.instance().getString(DB._category, "_name",
		      _category_id));

	// Reply mode: the header shows the replied user together with either the thread title or the
	// quoted reply text.
	if (_reply_id > 0)
	{
		((TextView) _root.findViewById(R.id.tv_uname_label)).setText(R.string.post_bbs_reply);
		((TextView) _root.findViewById(R.id.tv_uname)).setText(
			  DB.instance().getString(DB._reply, "_user", _reply_id));
		// An empty floor selects the header label and shows the thread title, found through the
		// reply's _header_id. A non-empty floor selects the reply-to-reply label and shows that
		// reply's first article text (_sequence=1).
		String floor = DB.instance().getString(DB._reply, "_floor", _reply_id);
		((TextView) _root.findViewById(R.id.tv_re_title_label)).setText(
			  floor.isEmpty() ? R.string.post_bbs_reply_header :
			  R.string.post_bbs_reply_reply);
		((TextView) _root.findViewById(R.id.tv_re_title)).setText(
			  floor.isEmpty() ?
			  DB.instance().getString(DB._header, "_title",
			    DB.instance().getInt(DB._reply, "_header_id", _reply_id)) :
			  DB.instance().getString(DB._article, "_text",
			    "reply_id=" + _reply_id + " AND _sequence=1")
			  );
	}
	else
	{
		// For a new thread there is no quoted title, so both views are hidden.
		_root.findViewById(R.id.tv_re_title_label).setVisibility(View.GONE);
		_root.findViewById(R.id.tv_re_title).setVisibility(View.GONE);
	}

	// The body starts with one editor; another is appended after each picked image.
	addEditText();

	EditText edit = (EditText) _root.findViewById(R.id.edit_owner);
	// Prefills the signature name with the last saved owner, or with the default string if none is
	// saved.
	edit.setText(Util.instance().getPref(Util.PREF_SEND_FROM_OWNER,
		   PApp.instance().getString(R.string.comment_send_from_owner)));

	return _root;
    }

    @Override
    public void onDestroy()
    {
	super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
	super.onActivityCreated(savedInstanceState);

	// Without this call, onCreateOptionsMenu is never invoked for this fragment.
	setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
	inflater.inflate(R.menu.main, menu);
	super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	// Any options item opens the same two-row menu dialog. The icon and label lists are parallel,
	// so index i of each describes one row.
	ArrayList<Integer> anImg = new ArrayList<Integer>();
	ArrayList<Integer> anMsg = new ArrayList<Integer>();
	anImg.add(android.R.drawable.ic_menu_add);
	anMsg.add(R.string.post_send);
	anImg.add(android.R.drawable.ic_menu_gallery);
	anMsg.add(R.string.post_add_picture);

	MenuDialog menu = new MenuDialog(getActivity(), R.layout.d_list,
		Util.instance().list2IntArray(anImg),
		Util.instance().list2IntArray(anMsg), R.layout.r_op_menu,
		R.id.iv_item, R.id.tv_item);
	menu.setTitle(R.string.op_title);
	menu.setListener(_menuListener);
	menu.show();
	
	return super.onOptionsItemSelected(item);
    }



    @Override
    public void onClick(View view)
    {
	switch (view.getId())
	{
	    // The image button and its label both open the system picker; the result arrives in
	    // onActivityResult.
	    case R.id.ib_add_image:
	    case R.id.tv_add_image:
	    {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	    }
	    break;
	    case R.id.ib_submit:
	    case R.id.tv_submit:
	    {
		// Submitting starts with checkLogin, which validates the subject before any network call.
		checkLogin();
	    }
	    break;
	}
    }

    private void addEditText()
    {
	// Inflates a new editor at the end of the container and records its EditText in _edits, so it
	// is serialised in that position.
	View e = getActivity().getLayoutInflater().inflate(
		R.layout.s_post_bbs_edit, _container, false);
	_edits.add(e.findViewById(R.id.edit_text));
	_container.addView(e, _container.getChildCount());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
	super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	
	// Cancelled picks and other request codes are ignored.
	if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK)
	{
	    Uri selectedImage = imageReturnedIntent.getData();

	    // The preview is inflated before the path is known, but it is attached only once a path is
	    // found.
	    View v = getActivity().getLayoutInflater().inflate(
		    R.layout.s_post_bbs_iv, _container, false);
	    ImageView iv = (ImageView) v.findViewById(R.id.iv);
	    iv.setImageURI(selectedImage);

	    // Stays null if the provider returns no cursor or no file path.
	    String path = null;

	    // Content URIs are resolved to a file path through the MediaStore DATA column. Any other
	    // scheme uses the URI's own path directly.
	    if ("content".equals(selectedImage.getScheme()))
	    {
		Cursor cursor = PApp.instance().getContentResolver()
		        .query(selectedImage, new String[]
		{ android.provider.MediaStore.Images.ImageColumns.DATA }, null,
		        null, null);
		if (cursor != null)
		{
		    cursor.moveToFirst();
		    path = cursor.getString(0);
		    cursor.close();
		}
	    } else
	    {
		path = selectedImage.getPath();
	    }

	    // No file to upload later: the picture is not added.
	    if (path == null)
	    {
		Util.instance().showToast(R.string.e_failure);
		return;
	    }
	    // The file path rides on the view's tag; doNextStep reads it back to build the upload
	    // File.
	    iv.setTag(path);
	    _edits.add(iv);
	    _container.addView(v, _container.getChildCount());
	    // Adding an editor after each image keeps text and pictures alternating, so the user can
	    // write below the picture.
	    addEditText();
	}
    }

    private void checkLogin()
    {
	// The subject is looked up under _container, so the edit_subject view must sit inside that
	// container.
	_title = ((EditText) _container.findViewById(R.id.edit_subject))
            .getText().toString();
	// An empty subject stops here, before any dialog is shown or any network call is made.
	if (_title.isEmpty())
	{
	    Util.instance().showToast(R.string.e_subject);
	    return;
	}

	// The dialog is created before login so that every later callback can update or dismiss it.
	_progress = ProgressDialog.show(getActivity(),
		 PApp.instance().getString(R.string.app_name),
		 PApp.instance().getString(R.string.post_step_login));
	// The saved credentials are passed to Login as they are, as empty strings when none are
	// stored.
	String username = Util.instance().getPref(Util.PREF_USERNAME, "");
	String password = Util.instance().getPref(Util.PREF_PASSWORD, "");
	new Login().testAndLogin(username, password, _loginListener);
    }

    /**
     * Advances one item at a time. A text item is appended synchronously and the method recurses,
     * while an image item starts an upload and returns; _fileUploadListener.onStep resumes the
     * chain. Example: _edits = [text "a\nb", image, empty text] yields <p>a<br />b</p>, then an
     * upload and its image paragraph, and the empty editor adds nothing.
     */
    private void doNextStep()
    {
	if (_nextStep < _edits.size())
	{
	    View v = _edits.get(_nextStep++);
	    if (v instanceof EditText)
	    {
		String text = ((EditText) v).getText().toString();
		if (!text.isEmpty())
		{
		    _htmlPost.append("<p>");
		    // Newlines become <br /> so line breaks survive in HTML; all other characters are
		    // appended as typed.
		    _htmlPost.append(text.replaceAll("\n", "<br />"));
		    _htmlPost.append("</p>");
		}
		doNextStep();
	    } else if (v instanceof ImageView)
	    {
		// The tag set in onActivityResult holds the local file path.
		File f = new File((String) v.getTag());
		_progress.setMessage(PApp.instance().getString(
		        R.string.post_step_uploading));
		new FileUploader().upload(_category_id, f, _fileUploadListener);
	    }
	} else
	{
	    // After the last item, an optional signature paragraph is added: comment_send_from_1, then
	    // the owner, then comment_send_from_2, all inside parentheses.
	    if (((CheckBox) _root.findViewById(R.id.cb_attach)).isChecked())
	    {
		_htmlPost.append("<p>(");
		_htmlPost.append(PApp.instance().getString(R.string.comment_send_from_1));
		String owner = ((EditText) _root.findViewById(R.id.edit_owner)).getText().toString();
		// A blank owner falls back to the default name and is not saved. A typed owner is stored
		// for next time.
		if (owner.isEmpty())
		{
		    owner = PApp.instance().getString(R.string.comment_send_from_owner);
		}
		else
		{
		    Util.instance().setPref(Util.PREF_SEND_FROM_OWNER, owner);
		}
		_htmlPost.append(owner);
		_htmlPost.append(PApp.instance().getString(R.string.comment_send_from_2));
		_htmlPost.append(")</p>");
	    }

	    // With no text, no image and no signature, an empty-body error is shown and the chain ends
	    // without posting.
	    if (_htmlPost.length() == 0)
	    {
		Util.instance().showToast(R.string.e_msgbody);
		_progress.dismiss();
		_progress = null;
		return;
	    }

	    // Both ids go to the poster, and the assembled HTML is sent as one string.
	    new BBSPoster(_category_id, _reply_id)
			.post(_title, _htmlPost.toString(), _postListener);
	}
    }

    private MenuDialog.MenuListener _menuListener = new MenuDialog.MenuListener()
    {
    	public void menuSelectd(int position, int icon_id, int text_id)
    	{
	    // Matches on the label id rather than the position, so these cases must use the same ids
	    // added in onOptionsItemSelected.
	    switch (text_id)
	    {
	    	case R.string.post_send:
	    		checkLogin();
	    		break;
	    	case R.string.post_add_picture:
	    	{
	    		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	    	}
	    	break;
	    }
	}
    };

    private NetProcessListener _loginListener = new NetProcessListener()
    {
	@Override
	public void onSuccess()
	{
	    // Resetting the body and the index here means a second submit after a failure does not
	    // repeat earlier content.
	    _htmlPost = new StringBuffer();
	    _nextStep = 0;
	    doNextStep();
	}
	
	@Override
    	public void onStep(String progress)
    	{
	    _progress.setMessage(progress);
    	}

	@Override
	public void onFailure(String message)
	{
	    // A login failure ends the chain and shows a generic login error in place of the given
	    // message.
	    Util.instance().showToast(R.string.e_login);
	    _progress.dismiss();
	    _progress = null;
	}
    };

    private NetProcessListener _fileUploadListener = new NetProcessListener()
    {
	@Override
	public void onSuccess()
	{
	}

	@Override
	public void onFailure(String message)
	{
	    // An upload failure shows its message and stops the chain: remaining items are skipped and
	    // nothing is posted.
	    Util.instance().showToast(message);
	    _progress.dismiss();
	    _progress = null;
	}

	// Receives the uploaded file's name, inserts it as an image paragraph and resumes the walk
	// with the next item of _edits.
	@Override
	public void onStep(String name)
	{
	    _htmlPost.append("<p><img border=\"0\" src=");
	    _htmlPost.append(name);
	    _htmlPost.append(" /></p>");
	    doNextStep();
	}
    };

    private NetProcessListener _postListener = new NetProcessListener()
    {
	@Override
	public void onSuccess()
	{
            // For a reply, the thread header that the reply belongs to is refreshed from its
            // stored _url. The fragment closes only after that refresh succeeds.
            if (_reply_id > 0)
            {
                final int headerId = DB.instance().getInt(DB._reply, "_header_id", _reply_id);
		LogDog.i(TAG, "Post done, refreshing header " + headerId);
		new BBSHeaderRefresher().runAsync(headerId, DB.instance().getString(DB._header, "_url", headerId),
			new NetProcessListener()
                        {
                            @Override
                            public void onSuccess()
                            {
				((MainActivity) getActivity()).popFragment();
                                _progress.dismiss();
                                _progress = null;
                            }
                            @Override
                            public void onFailure(String x)
                            {
				LogDog.e(TAG, "Failure");
				// The post itself has already succeeded here; only the header refresh failed, and
				// the fragment stays open.
				Util.instance().showToast(R.string.e_failure);
                                _progress.dismiss();
                                _progress = null;
                            }
                            @Override
                            public void onStep(String s){}
			}
		);
            }
            else
            {
		// For a new thread, the category's text refresher is started, then the dialog and the
		// fragment are closed right away.
		new BBSTextRefresher(true, _category_id).kickOff();
                _progress.dismiss();
                _progress = null;
                ((MainActivity) getActivity()).popFragment();
            }
	}

	@Override
	public void onFailure(String message)
	{
	    // A failed post keeps the fragment and its content, so the user can submit again.
	    Util.instance().showToast(R.string.e_failure);
	    _progress.dismiss();
	    _progress = null;
	}

	@Override
	public void onStep(String progress)
	{
	    _progress.setMessage(progress);
	}
    };
}
