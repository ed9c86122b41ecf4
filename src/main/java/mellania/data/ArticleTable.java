/*
 * Defines the Article table, whose rows are ordered by sequence within a reply and carry a mime
 * code, text and an image status. It also maps each row to a file in the app's local storage,
 * named from the row's _id and mime. Those files, or a JPEG of the launcher icon, can be copied
 * into a folder on external storage named after the last segment of the package name. The copy's
 * path is returned, or "" on any failure.
 */
package mellania.data;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;

public class ArticleTable extends TableDef {
	private static final String FILE_PREFIX = "P";

	public static final int IMAGESTATUS_NA = 0;
	public static final int IMAGESTATUS_GOOD = 1;
	public static final int IMAGESTATUS_PENDING = 2;
	public static final int IMAGESTATUS_BAD = 3;
	public static final int IMAGESTATUS_SKIP = 4;
	public static final int IMAGESTATUS_RUNNING = 5;

	public static final String URL_MAGIC_WORD = "*****";

	public static final String _reply_id = "reply_id";
	public static final String _sequence = "_sequence";
	public static final String _mime = "_mime";
	public static final String _text = "_text";
	public static final String _imagestatus = "_imagestatus";

	ArticleTable() {
		_T = "Article";

		// Parallel to _COLUMNS by position; _text is the only TEXT column.
		_TYPES = new int[]{
				TYPE_INT, TYPE_INT, TYPE_INT, TYPE_TEXT, TYPE_INT

		};
		_COLUMNS = new String[]{
				_reply_id, _sequence, _mime, _text, _imagestatus
		};
		// A reply can hold at most one article row per sequence number; BaseDB builds this as the
		// index Article_ux.
		_UNIQUE_INDEX = new String[]{
				_reply_id, _sequence
		};

	}

	/**
	 * The cursor must include both "_id" and _mime, as the cursors from BaseDB.query do.
	 */
	private static String getPureFileName(Cursor csr) {
		return getPureFileName(csr.getInt(csr.getColumnIndex("_id")), csr.getInt(csr.getColumnIndex(_mime)));
	}

	/**
	 * Example: id 42 with MIME_TYPE_PNG gives "P42.png"; a mime matching none of the four image
	 * types gives "P42" with no extension.
	 */
	private static String getPureFileName(int id, int mime) {
		return FILE_PREFIX + id +
				(mime == HtmlElementParser.MIME_TYPE_JPG ? ".jpg" :
						mime == HtmlElementParser.MIME_TYPE_PNG ? ".png" :
								mime == HtmlElementParser.MIME_TYPE_GIF ? ".gif" :
										mime == HtmlElementParser.MIME_TYPE_PIC ? ".pic" : "");
	}

	public static String getLocalFileName(Cursor csr) {
		return Util.instance().getStorage() + "/" + getPureFileName(csr);
	}

	public static String getExternalFileName(Cursor csr) {
		return getExternalFileName(getLocalFileName(csr));
	}

	/**
	 * Copies the file into the external folder and overwrites any file of the same name there.
	 * Example: package "x.y.reader" and "/data/.../P42.jpg" give "<external root>/reader/P42.jpg".
	 */
	public static String getExternalFileName(String filename) {
		try {
			String myStorage = Environment.getExternalStorageState();
			if(!myStorage.equals(Environment.MEDIA_MOUNTED)) {
				throw new Exception("sdcard unmounted,skip dump exception");
			}
			String pname = PApp.instance().getPackageName();
			// The test i > 0 keeps a package name that has no dot, or only a leading one, whole.
			int i = pname.lastIndexOf(".");
			if(i > 0)
				pname = pname.substring(i+1);
			String dir = Environment.getExternalStorageDirectory().getPath()+"/"+pname;
	        File folder = new File(dir);
	        if (!folder.exists()) {
	            folder.mkdirs();
	        }
			String justname = filename.substring(filename.lastIndexOf("/")+1);
			String newname = folder+"/"+justname;
			File file = new File(filename); 
			try (FileInputStream fis = new FileInputStream(file);
					FileOutputStream fos = new FileOutputStream(newname)) {
				FileChannel f1 = fis.getChannel();
				FileChannel f2 = fos.getChannel(); 
				// Copies the whole source file in one channel transfer, from offset 0 through its
				// current size.
				f1.transferTo(0, f1.size(), f2); 
			}
			return newname;
		} catch (Exception e) {
			// Storage not mounted, a missing source file or a failed write all end here: the
			// exception message is shown as a toast and "" is returned.
			Util.instance().showToast(e.getMessage());
			return "";
		}
	}

	public static String getExternalLogo(Resources rc) {
		String filename = Util.instance().getStorage() + "/logo.jpg";
		File file = new File(filename);
		// The logo is written only once; later calls reuse logo.jpg and just copy it out again.
		if (!file.exists()) {
			Bitmap ico = ((BitmapDrawable) rc.getDrawable(R.mipmap.ic_launcher)).getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			ico.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
			byte[] bytes = baos.toByteArray();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(bytes);
			} catch(Exception e) {
				LogDog.e("ArticleTable", e.getMessage());
				// Removes a partly written logo so that the next call sees no file and tries
				// again.
				file.delete();
			}
		}
		return getExternalFileName(filename);
	}

}
