/*
 * Shows one local image file full screen. onCreate decides whether the file decodes as a GIF
 * movie; if so, Glide plays it in a plain ImageView, otherwise a bitmap sized by calcGlideSize is
 * loaded into the zoomable view through ASimpleTarget. Tapping either view opens a menu to export,
 * share, or open the file in LongImageActivity.
 */
package mellania.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.MenuDialog;
import mellania.common.TouchImageView;
import mellania.common.Util;
import mellania.data.ArticleTable;

//Activity to view a local image file
public class ViewImageActivity extends Activity
{
	public static final String TAG="WXC.ViewImageActivity";

//Attributes:
	private String _fileName;
	private TouchImageView _tiv;

//Operations:
	protected void onCreate(Bundle savedInstanceState) 
	{
		if(Util.instance().isDarkTheme())
			setTheme(R.style.AppTheme_Dark);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_image);
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_FULLSCREEN);
		_fileName=getIntent().getStringExtra(PApp.ARG_LOCAL_FILE);

	//Decide whether it is GIF or not
		ImageView gifView=(ImageView)findViewById(R.id.gif);
		gifView.setOnClickListener(_clicker);
		_tiv=(TouchImageView)findViewById(R.id.tiv);
		_tiv.setOnClickListener(_clicker);
		_tiv.setMaxZoom(6);
		File localFile=new File(_fileName);
		if(isAnimatedGif(localFile))
			{
			gifView.setVisibility(View.VISIBLE);
			// Only one of the two views is visible, and both share the same click menu.
			_tiv.setVisibility(View.INVISIBLE);
			Glide.with(this)
				.asGif()
				.load(localFile)
				.into(gifView);
			}
		else	//Use simple target
			{
			Point size=Util.instance().calcGlideSize(localFile);
			// Overrides Glide's target size with the computed dimensions instead of the view's
			// size.
			RequestOptions options=RequestOptions.overrideOf(size.x,size.y);
			Glide.with(this)
				.setDefaultRequestOptions(options)
				.asBitmap()
				.load(localFile)
				.into(new ASimpleTarget());
			}
	}

////////////////////////////
//Private operations:
	private boolean isAnimatedGif(File localFile)
	{
		try	{
			// Only names ending in .gif or .pic are examined; any other file is treated as a still
			// image without being read.
			if(localFile.getName().endsWith(".gif")
			|| localFile.getName().endsWith(".pic"))
				{
				RandomAccessFile f=new RandomAccessFile(localFile,"r");
				// The whole file is read into memory; Movie returning non-null counts as a GIF,
				// and any exception is logged and yields false.
				int size=(int)f.length();
				byte[] buffer=new byte[size];
				f.readFully(buffer);
				f.close();
				Movie movie=Movie.decodeByteArray(buffer,0,size);
				return (movie!=null);
				}
		} catch(Exception e) { LogDog.e(TAG, e.getMessage()); }
		return false;
	}

////////////////////////////
//Private operations:
	private View.OnClickListener _clicker=new View.OnClickListener()
		{
			public void onClick(View source)
			{
				// icons and names are parallel lists, so each menu row pairs the entries at the
				// same index; the switch in menuSelectd matches the same string ids.
				ArrayList<Integer> icons=new ArrayList<>();
				ArrayList<Integer> names=new ArrayList<>();
				icons.add(android.R.drawable.ic_menu_save);
				names.add(R.string.image_save);
				icons.add(android.R.drawable.ic_menu_share);
				names.add(R.string.image_share);
				icons.add(android.R.drawable.ic_menu_more);
				names.add(R.string.image_long);
				MenuDialog md=new MenuDialog(ViewImageActivity.this,
					R.layout.d_list,
					Util.instance().list2IntArray(icons),
					Util.instance().list2IntArray(names),
					R.layout.r_op_menu,
					R.id.iv_item,
					R.id.tv_item);
				md.setTitle(R.string.op_title);
				md.setListener(_menuListener);
				md.show();
			}
		};
	
	private MenuDialog.MenuListener _menuListener=new MenuDialog.MenuListener()
		{
			public void menuSelectd(int pos,int icon,int id)
			{
				String extFile;
				switch(id)
					{
				case R.string.image_save:
					extFile=ArticleTable.getExternalFileName(_fileName);
					// An empty name is taken as failure, and nothing is shown.
					if(!extFile.isEmpty())
						Util.instance().showToast("Exported as "+extFile);
					break;
				case R.string.image_share:
					extFile=ArticleTable.getExternalFileName(_fileName);
					if(!extFile.isEmpty())
						{
						Intent intent=new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						// Shares the external copy rather than the private file, typed as JPEG
						// whatever the actual format.
						intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(extFile)));
					//Show Activity chooser
						ViewImageActivity.this.startActivity(Intent.createChooser(intent,
							getResources().getText(R.string.op_share_from)));
						}
					break;
				case R.string.image_long:
					Intent intent=new Intent(ViewImageActivity.this,LongImageActivity.class);
					intent.putExtra(PApp.ARG_LOCAL_FILE,_fileName);
					startActivity(intent);
					// Closing this activity means back from the strip view returns to the screen
					// before it.
					finish();	//Back
					break;
					}
			}
		};

	private class ASimpleTarget extends SimpleTarget<Bitmap>
	{
		public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
		{
			// Called by Glide once the sized bitmap is decoded.
			_tiv.setImageBitmap(bitmap);
		}
	}
}
