/*
 * Shows a tall local image as a vertical list of screen-shaped strips, decoding each strip on
 * demand so the whole bitmap is never loaded at once. onCreate opens a region decoder on the file
 * named by the intent and calls calculateList, which sizes one strip and counts the strips.
 * onStart then attaches the adapter, whose getView decodes the strip for each row position.
 */
package mellania.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;

public class LongImageActivity extends Activity
{
//Attributes:
	private String TAG="LongImageActivity";

	private ListView _list;
	private BitmapRegionDecoder _decoder;
	private String _fileName;
	/**
	 * Number of list rows; it stays 0 when the decoder cannot be opened, so the adapter then shows
	 * no rows and getView never touches the null decoder.
	 */
	private int _count=0;
	private Point _full;
	private Point _region=new Point();	//One region

//Operations:
	protected void onCreate(Bundle savedInstanceState) 
	{
		if(Util.instance().isDarkTheme())
			setTheme(R.style.AppTheme_Dark);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.f_header);	//Find the one with listview
		_list=(ListView)findViewById(android.R.id.list);
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_FULLSCREEN);
		_fileName=getIntent().getStringExtra(PApp.ARG_LOCAL_FILE);
		try
			{
			_decoder=BitmapRegionDecoder.newInstance(_fileName,true);
			LogDog.i(TAG,"full: "+_decoder.getWidth()+","+_decoder.getHeight());
			calculateList();
			}
		catch(IOException e)
			{
			LogDog.e(TAG,e.getMessage());
			_decoder=null;
			}
	}

	protected void onStart()
	{
		super.onStart();
		_list.setAdapter(new LongImageAdapter());
	}

////////////////////////////////////////////////////
//Private operations:
	private void calculateList()
	{
		Display display=((WindowManager)getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();
		Point screenSize=new Point();
		display.getSize(screenSize);

		File file=new File(_fileName);
		_full=Util.instance().getBitmapSize(file);	//Full
		_region.x=_full.x;
		// Strip height keeps the screen's aspect ratio at the image's full width; e.g. a 1080x1920
		// screen and a 1000-wide image give 1000*1920/1080 = 1777 in integer math.
		_region.y=_region.x*screenSize.y/screenSize.x;
		_count=_full.y/_region.y;
		// Rounds up so the remainder gets its own row: a height of 5000 gives 5000/1777 = 2 with
		// 1446 left over, so 3 rows.
		if(_full.y%_region.y>0)
			_count++;
		LogDog.i(TAG,"Full:"+_full+", region:"+_region+", count="+_count);
	}

////////////////////////////////////////////////////
//Inner classes:
	private class LongImageAdapter extends BaseAdapter
	{
		public int getCount()	{return _count;}
		public Object getItem(int i)	{return null;}
		public long getItemId(int i)	{return i;}
		public View getView(int pos,View v,ViewGroup parent)
		{
			if(v==null)
				{
				v=getLayoutInflater().inflate(R.layout.r_long_image,parent,false);
				v.setTag(new LongImageVH(v));
				}
			LongImageVH vh=(LongImageVH)v.getTag();
			ImageView ivImage=vh._iv_image;
			Rect out=new Rect();
			out.left=0;
			out.right=_region.x;
			out.top=_region.y*pos;
			out.bottom=_region.y*(pos+1);
			// The last strip is clipped to the image: row 2 spans 3554..5331 and is cut to end at
			// 5000.
			if(out.bottom>_full.y)
				out.bottom=_full.y;
			LogDog.i(TAG,"Rect: "+out);
			Bitmap b=_decoder.decodeRegion(out,null);
			ivImage.setImageBitmap(b);
			return v;
		}
	}

	private class LongImageVH
	{
		ImageView _iv_image;
		LongImageVH(View v)
		{
		_iv_image=(ImageView)v.findViewById(R.id.iv_image);
		}
	}
}
