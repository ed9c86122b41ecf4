/*
 * Builds a blog post editor as a vertical list of text boxes and picked pictures, then on submit
 * logs in and turns that list into an HTML body. The views in _edits are kept in screen order, and
 * doNextStep walks them by the index _nextStep. Text becomes paragraphs at once, while each
 * picture is uploaded and the upload listener appends its image tag and resumes the walk. The walk
 * starts only after login succeeds, because _loginListener resets _htmlPost and _nextStep.
 * _progress is shown from login onward and dismissed on every failure path and when the walk ends.
 */
package mellania.ui_local;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.MenuDialog;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.net.NetProcessListener;
import mellania.net_local.FileUploader;
import mellania.net_local.Login;
import mellania.ui.MainActivity;

public class BlogPostFragment extends Fragment
implements View.OnClickListener{
	public static final String TAG = "BlogPostFragment";
	public static final boolean ENABLED = true;

	/**
	 * Request code that onActivityResult matches to recognise a result from the image picker.
	 */
	private static final int SELECT_PHOTO = 100;

	private View _root;
	private LinearLayout _container;
	/**
	 * Body pieces in screen order: EditText views for text and ImageView views whose tag holds the
	 * picture's file path; doNextStep converts them in this order.
	 */
	private ArrayList<View> _edits = new ArrayList<View>();

	private int _category_id;
	private String _title;
	private StringBuilder _htmlPost;

	private ProgressDialog _progress;
	/**
	 * Index into _edits of the next piece to convert.
	 */
	private int _nextStep;

	/**
	 * The category id travels in the arguments bundle, which Android keeps when it re-creates the
	 * fragment; onCreateView reads it back.
	 */
	public static Fragment newInstance(int category_id){
		BlogPostFragment f = new BlogPostFragment();
		Bundle args = new Bundle();
		args.putInt(PApp.ARG_CATEGORY_ID, category_id);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Bundle args = getArguments();
		_category_id = args.getInt(PApp.ARG_CATEGORY_ID);

		_root = inflater.inflate(R.layout.f_post_blog, container, false);

		_container = (LinearLayout)_root.findViewById(R.id.container);

		_root.findViewById(R.id.ib_add_image).setOnClickListener(this);
		_root.findViewById(R.id.ib_submit).setOnClickListener(this);
		_root.findViewById(R.id.tv_add_image).setOnClickListener(this);
		_root.findViewById(R.id.tv_submit).setOnClickListener(this);

		MainActivity a = (MainActivity)getActivity();
		a.getSupportActionBar().setTitle(R.string.category_my_blog);

		// The body starts with one empty text box, and each added picture is followed by a new
		// one, so text and pictures alternate.
		addEditText();

		return _root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ArrayList<Integer> icons = new ArrayList<Integer>();
		ArrayList<Integer> texts = new ArrayList<Integer>();

		icons.add(android.R.drawable.ic_menu_add);
		texts.add(R.string.post_send);
		icons.add(android.R.drawable.ic_menu_gallery);
		texts.add(R.string.post_add_picture);

		MenuDialog dlg = new MenuDialog(getActivity(), R.layout.d_list,
				Util.instance().list2IntArray(icons),
				Util.instance().list2IntArray(texts), R.layout.r_op_menu,
				R.id.iv_item, R.id.tv_item);
		dlg.setTitle(R.string.op_title);
		dlg.setListener(_menuListener);
		dlg.show();
		// Any menu item opens the same choice dialog; the choice itself is handled by
		// _menuListener.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ib_add_image:
			case R.id.tv_add_image:
				Intent picker = new Intent(Intent.ACTION_PICK);
				picker.setType("image/*");
				startActivityForResult(picker, SELECT_PHOTO);
				break;

			case R.id.ib_submit:
			case R.id.tv_submit:
				checkLogin();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == SELECT_PHOTO
				&& resultCode == Activity.RESULT_OK){
			Uri img_uri = data.getData();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.s_post_bbs_iv, _container, false);
			ImageView iv = (ImageView)v.findViewById(R.id.iv);
			iv.setImageURI(img_uri);

			String path = null;
			// Content URIs get a file path from the media store's DATA column, while other schemes
			// such as file give their path directly.
			if("content".equals(img_uri.getScheme())){
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				ContentResolver resolver = PApp.instance().getContentResolver();
				Cursor cursor = resolver.query(img_uri, filePathColumn,
						null, null, null);
				if(cursor != null){
					cursor.moveToFirst();
					path = cursor.getString(0);
					cursor.close();
				}
			} else {
				path = img_uri.getPath();
			}

			// No file to upload later: the picture is not added.
			if(path == null){
				Util.instance().showToast(R.string.e_failure);
				return;
			}
			// The path is kept in the view tag so doNextStep can build the File to upload.
			iv.setTag(path);
			_edits.add(iv);
			// Adding at getChildCount() places the picture after every existing view, matching its
			// place in _edits.
			_container.addView(v, _container.getChildCount());

			addEditText();
		}
	}

	private MenuDialog.MenuListener _menuListener
			= new MenuDialog.MenuListener() {
		@Override
		public void menuSelectd(int position, int icon_id, int text_id) {
			// Choices are told apart by string resource id, so these cases must match the texts
			// list built in onOptionsItemSelected.
			switch(text_id){
				case R.string.post_send:
					checkLogin();
					break;

				case R.string.post_add_picture:
					Intent picker = new Intent(Intent.ACTION_PICK);
					picker.setType("image/*");
					startActivityForResult(picker, SELECT_PHOTO);
					break;
			}
		}
	};

	private void addEditText(){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.s_post_bbs_edit, _container, false);
		EditText edit = (EditText)v.findViewById(R.id.edit_text);
		_edits.add(edit);
		_container.addView(v, _container.getChildCount());
	}

	private NetProcessListener _loginListener = new NetProcessListener() {
		@Override
		public void onSuccess() {
			_progress.setMessage(
					PApp.instance().getString(R.string.post_step_prepare));
			// A fresh builder and index on each successful login mean a repeated submit never
			// appends to an earlier attempt's HTML.
			_htmlPost = new StringBuilder();
			_nextStep = 0;
			doNextStep();
		}

		@Override
		public void onStep(String msg) {
		}

		@Override
		public void onFailure(String msg) {
			Util.instance().showToast(msg);
			_progress.dismiss();
			_progress = null;
		}
	};

	private void checkLogin(){
		// The subject box is found inside _container; an empty subject stops before any login or
		// progress dialog.
		_title = ((EditText)_container.findViewById(R.id.edit_subject))
				.getText().toString();

		if (_title.isEmpty()) {
			Util.instance().showToast(R.string.e_subject);
			return;
		}

		_progress = ProgressDialog.show(getActivity(),
				PApp.instance().getString(R.string.app_name),
				PApp.instance().getString(R.string.post_step_login));

		// Credentials come from saved preferences, with an empty string when none is saved.
		String uname = Util.instance().getPref(Util.PREF_USERNAME, "");
		String password = Util.instance().getPref(Util.PREF_PASSWORD, "");

		new Login().testAndLogin(uname, password, _loginListener);
	}

	private void doNextStep(){
		// Text pieces recurse straight on; a picture ends the chain until _fileUploadListener
		// calls back. Example: pieces [text "a\nb", picture, empty text] give "<p>a<br />b</p>",
		// then the uploaded image tag, and the empty text adds nothing.
		if(_nextStep < _edits.size()){
			View v = _edits.get(_nextStep++);
			if(v instanceof EditText){
				String message = ((EditText)v).getText().toString();
				if(!message.isEmpty()) {
					_htmlPost.append("<p>");
					message = message.replaceAll("\n", "<br />");
					_htmlPost.append(message);
					_htmlPost.append("</p>");
				}
				doNextStep();
			} else if(v instanceof ImageView){
				// Upload the image; the listener appends it and continues
				File img_file = new File((String)v.getTag());
				FileUploader uploader = new FileUploader();
				uploader.upload(CategoryTable.CTYPE_BLOG, img_file,
						_fileUploadListener);
			}
		} else {
			CheckBox chk_attach
					= (CheckBox)_root.findViewById(R.id.cb_attach);
			// Optional signature paragraph: a blank name falls back to a default string, and a
			// typed name is saved as a preference.
			if(chk_attach.isChecked()){
				_htmlPost.append("<p>");
				_htmlPost.append(
						PApp.instance().getString(R.string.comment_send_from_1));
				String from = ((EditText)
						_root.findViewById(R.id.edit_owner))
						.getText().toString();
				if(from.isEmpty())
					from = PApp.instance().getString(
							R.string.comment_send_from_owner);
				else
					Util.instance().setPref(Util.PREF_SEND_FROM_OWNER, from);
				_htmlPost.append(from);
				_htmlPost.append(
						PApp.instance().getString(R.string.comment_send_from_2));
				_htmlPost.append("</p>");
			}
			// The empty-body check runs after the signature, so a signature alone counts as
			// content.
			if(_htmlPost.length() == 0) {
				Util.instance().showToast(R.string.e_msgbody);
				_progress.dismiss();
				_progress = null;
				return;
			}
			doPostBlog();
			_progress.dismiss();
			_progress = null;
		}
	}

	private NetProcessListener _fileUploadListener = new NetProcessListener() {
		@Override
		public void onSuccess() {
		}

		@Override
		public void onStep(String message) {
			// onStep carries the uploaded picture's source in message; after appending the tag the
			// walk continues with the next piece.
			_htmlPost.append("<p><img border=\"0\" src=");
			_htmlPost.append(message);
			_htmlPost.append(" /></p>");
			doNextStep();
		}

		@Override
		public void onFailure(String reason) {
			// The walk stops here, and no later piece is converted.
			Util.instance().showToast("File upload failure");
			_progress.dismiss();
			_progress = null;
		}
	};

	private void doPostBlog(){
	}
}
