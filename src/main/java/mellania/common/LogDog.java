/*
 * Logs messages to logcat and to a file on external storage, with each output switched by a flag
 * set in init. It is also the process's default uncaught exception handler. init must run first,
 * because it records the package details used for the file name and the crash report, and installs
 * the handler while keeping the previous one. Logging and crash dumps share one lazily opened
 * writer. A crash writes a device and version report, closes the writer and renames the file.
 */
package mellania.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;

public class LogDog implements Thread.UncaughtExceptionHandler {
	public static String TAG = "mellania.Log";
	private static boolean _adb = false;
	private static boolean _file = false;
	private static LogDog _instance =  new LogDog();
	private Thread.UncaughtExceptionHandler _defaultHandler;
	private static final String PATH = Environment.getExternalStorageDirectory().getPath()+"/log";
	private String _pkgName;
	private String _fileName;
	private PackageManager _pkgManager;
	/**
	 * Filters file logging by tag; while the set is empty, every tag is written.
	 */
	private static HashSet<String> _tags = new HashSet<String>();
	
	private PrintWriter _writer = null;
	
	public static LogDog instance() {
		return _instance;
	}
	
	public void init(String pkgName, PackageManager pkgManager, boolean adb, boolean file) {
		_adb = adb;
		_file = file;
		
		_pkgName = pkgName;
		_pkgManager = pkgManager;
		
		_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		_fileName = pkgName+".txt";
	}
	
	public void enableFile(boolean file) {
		_file = file;
	}
	
	public static void i(String tag, String msg) {

		if (_adb && msg != null)
			Log.i(tag, msg);
		
		// File output needs the flag, a writer (getWriter opens one on first use) and a tag that
		// passes the filter. A null message is still written, as "null".
		if (_file && _instance.getWriter() != null && (_tags.isEmpty() || _tags.contains(tag)) ) {
			_instance._writer.println(Util.instance().getTimeString()+" i:"+tag+":"+msg);
			_instance._writer.flush();
		}
	}
	
	public static void e(String tag, String msg) {
		if (_adb && msg != null)
			Log.e(tag,  msg);
		
		if (_file && _instance.getWriter() != null && (_tags.isEmpty() || _tags.contains(tag)) ) {
			_instance._writer.println(Util.instance().getTimeString()+" e:"+tag+":"+msg);
			_instance._writer.flush();
		}
	}
	public void close() {
		if (_writer != null) {
			_writer.close();
			_writer = null;
		}
	}
	
	private LogDog() {
		
	}
	public PrintWriter getWriter() {
		if (_writer != null)
			return _writer;

		// Returns null without caching anything when storage is not mounted, so a later call tries
		// again.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.w(TAG, "sdcard unmounted,skip dump exception");
			return null;
		}
		
		File dir = new File (PATH);
		if (!dir.exists())
		{
		    dir.mkdirs();
		}
		File file = new File(PATH + "/" +_fileName);

	    try {
	    	// FileWriter without append empties any existing log file when the writer is first
	    	// opened.
	    	_writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
	    } catch (IOException ex) {
	    	Log.e(TAG, "Failed to open "+PATH+"/"+_fileName);
	    	_writer = null;
	    }
	    
	    return _writer;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		// A Toast needs a thread with a Looper, so this new thread prepares one before asking Util
		// to show the message.
		new Thread() {
			public void run() {
				Looper.prepare();
				Util.instance().showToast("Sorry for the trouble, dumping uncaught exeption to SD card");
			}
		}.start();
		
		try {
			dump(ex);
		} catch (Exception e) {
			Log.e(TAG, "Failed to dump because "+e.getMessage());
			e.printStackTrace();
		}
		
		// Passing the crash to the previous handler keeps the platform's usual crash behaviour;
		// only when there is none is the process killed here, after a three-second pause.
		if (_defaultHandler != null) {
			_defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000);
				//To make sure users notice the system message, force termination after several seconds
			} catch (InterruptedException e) {
				;
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	private void dump(Throwable ex ) throws IOException, PackageManager.NameNotFoundException {
		//Open crash file at anytime
		if (_instance.getWriter() == null){
			return;
		}
		
		String time = Util.instance().getTimeString();
		_writer.println(time);
		PackageInfo pkgInfo = _pkgManager.getPackageInfo(_pkgName, PackageManager.GET_ACTIVITIES);
		
		_writer.print("App Version: ");
		_writer.print(pkgInfo.versionName);
		_writer.print('_');
		_writer.println(pkgInfo.versionCode);
		
		
		_writer.print("OS Version: ");
		_writer.print(Build.VERSION.RELEASE);
		_writer.print("_");
		_writer.println(Build.VERSION.SDK_INT);
		
		_writer.print("Vendor: ");
		_writer.println(Build.MANUFACTURER);
		
		_writer.print("Model: ");
		_writer.println(Build.MODEL);
		
		_writer.println();
		ex.printStackTrace(_writer);
		_writer.flush();
		close();

		// With package "a.b", the file "a.b.txt" becomes "a.b.txt." plus the time string plus
		// ".txt". Each crash keeps its own file, and the next log starts a fresh one.
		File old = new File(PATH + "/" +_fileName);
		File newFile = new File(PATH+ "/" +_fileName+"."+time+".txt");
		old.renameTo(newFile);
	}

}
