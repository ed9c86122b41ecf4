package mellania;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import mellania.app.PApp;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.BBSTextRefresher;
import mellania.net.BlogRefresher;
import mellania.net.NewsTextRefresher;
import mellania.ui.MainActivity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Robolectric hosts it (PApp from the manifest, then MainActivity), against the
 * creaders.net stand-in that the build starts (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
  protected PApp _app;

  @Before
  public void setUpApp() throws Exception
  {
    _app=(PApp)RuntimeEnvironment.getApplication();
    waitForSite();
  }

  /** The stand-in starts beside the tests; wait until it answers. */
  static void waitForSite() throws Exception
  {
    // This waits up to about 30 s (300 tries, 100 ms apart). If the site never answers, it returns
    // anyway and the test fails on the network.
    for (int i=0; i<300; i++)
    {
      try (Socket s=new Socket("bbs.creaders.net", 80)) { return; }
      catch (Exception e) { Thread.sleep(100); }
    }
  }

  /**
   * Each test is a new process to the app: the background work it started ends first, so none of
   * it writes into the next test's DB; then its singletons go, and Glide forgets its view tag id,
   * which PApp sets again.
   */
  @After
  public void resetProcess() throws Exception
  {
    // quiet five times in a row: a task just handed to a pool's idle thread shows once it starts
    long end=System.currentTimeMillis()+60000;
    String work=null;
    // This needs five quiet checks 20 ms apart, within 60 s. Any busy check starts the count
    // again.
    for (int quiet=0; quiet<5 && System.currentTimeMillis()<end; Thread.sleep(20))
      quiet=(work=backgroundWork())==null ? quiet+1 : 0;
    assertNull("still running: "+work, work);
    // The DB is closed before its singleton is cleared, so no open handle is left behind.
    DB.instance().close();
    String[][] statics={{"mellania.data.DB", "_instance"}, {"mellania.common.Util", "_instance"}, {"mellania.ui.MyAds", "_instance"},
      {"mellania.net.NewsTextRefresher", "_instance"}, {"mellania.net.BBSTextRefresher", "_instance"}, {"mellania.net.BlogRefresher", "_instance"},
      {"mellania.net.ImageDownloader", "_instance"}, {"com.bumptech.glide.request.target.ViewTarget", "isTagUsedAtLeastOnce"}};
    for (String[] s : statics)
    {
      java.lang.reflect.Field f=Class.forName(s[0]).getDeclaredField(s[1]);
      f.setAccessible(true);
      // Boolean fields go back to false, all others to null.
      f.set(null, f.getType()==boolean.class ? (Object)false : null);
    }
  }

  /**
   * What of the app still runs in the background: an AsyncTask, a request of its HTTP clients or a
   * thread in its code; null when nothing does.
   */
  static String backgroundWork()
  {
    ThreadPoolExecutor tasks=(ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
    // Queued tasks count as well as running ones.
    if (tasks.getActiveCount()>0 || !tasks.getQueue().isEmpty()) return "an AsyncTask";
    for (AsyncHttpClient c : new AsyncHttpClient[]{PApp.instance().getAsyncHttpClient(), Util.instance().getAsyncHttpClient()})
      if (((ThreadPoolExecutor)c.getThreadPool()).getActiveCount()>0) return "an HTTP request";
    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
      for (StackTraceElement e : t.getValue())
        if (t.getKey()!=Thread.currentThread() && e.getClassName().startsWith("mellania."))
          return t.getKey().getName()+" at "+e;
    return null;
  }

  protected MainActivity launch()
  {
    // setup() takes the activity through create, start and resume.
    ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class).setup();
    ShadowLooper.idleMainLooper();
    return c.get();
  }

  /** Closes the first-run feature dialog without its OK, which would start a refresh. */
  protected void dismissFeatureDialog()
  {
    Dialog d=ShadowDialog.getLatestDialog();
    if (d!=null && d.isShowing()) d.dismiss();
  }

  /** Refreshes one category through its refresher, as its pull-to-refresh does, and waits. */
  protected static void refresh(String ename) throws Exception
  {
    final int id=categoryId(ename);
    int type=DB.instance().getInt(DB._category, "_type", id);
    ContentValues cv=new ContentValues();
    cv.put("_subscribed", 1);
    DB.instance().getWritableDatabase().update(DB._category._T, cv, "_id="+id, null);
    // The refresher's task must have ended too: a BBS header is briefly ready, with no reply
    // pending, between its first post and the listing of its replies.
    final AsyncTask<Void, Void, Void> task;
    // Type 1 is refreshed as news, 2 as BBS, and any other type as a blog.
    if (type==1) { NewsTextRefresher r=new NewsTextRefresher(false, id); task=r; r.kickOff(); }
    else if (type==2) { BBSTextRefresher r=new BBSTextRefresher(false, id); task=r; r.kickOff(); }
    else { BlogRefresher r=new BlogRefresher(false, id); task=r; r.kickOff(); }
    // Done means the task ended and the category has headers. No non-sticky header and no reply of
    // the category may still be at _status 1.
    waitUntil("refresh of "+ename, () -> task.getStatus()==AsyncTask.Status.FINISHED && count("Header", "category_id="+id)>0 && count("Header", "category_id="+id+" AND _status=1 AND ifnull(_sticky,0)=0")==0
      && count("Reply", "_status=1 AND _header_id IN (SELECT _id FROM Header WHERE category_id="+id+")")==0);
  }

  protected static int categoryId(String ename)
  {
    // The name goes into the SQL between quotes, so it must not contain a quote; the same holds
    // for the title below.
    return DB.instance().getInt(DB._category, "_id", "_ename='"+ename+"'");
  }

  protected static int headerId(String title)
  {
    return DB.instance().getInt(DB._header, "_id", "_title='"+title+"'");
  }

  /** Opens the options menu of the current screen. */
  protected static void menu(Activity a)
  {
    shadowOf(a).clickMenuItem(mellania.app.R.id.action_menu);
    ShadowLooper.idleMainLooper();
  }

  /** Picks the entry with this label in the menu dialog on top. */
  protected static void pick(int label)
  {
    ListView lv=ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    for (int i=0; i<lv.getAdapter().getCount(); i++)
    {
      // Menu dialog items are maps whose "LABEL" is the string resource id.
      if (((Map<?, ?>)lv.getAdapter().getItem(i)).get("LABEL").equals(label))
      {
        // The click goes through the list's listener without a row view.
        lv.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
        return;
      }
    }
    throw new AssertionError("no menu entry "+RuntimeEnvironment.getApplication().getString(label));
  }

  /** Every text shown under a view, in layout order. */
  protected static List<String> texts(View v)
  {
    ArrayList<String> texts=new ArrayList<String>();
    if (v instanceof TextView) texts.add(((TextView)v).getText().toString());
    if (v instanceof android.view.ViewGroup)
      for (int i=0; i<((android.view.ViewGroup)v).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup)v).getChildAt(i)));
    return texts;
  }

  /** The texts that a list shows, one string a row. */
  protected static List<String> rows(ListView lv)
  {
    ArrayList<String> texts=new ArrayList<String>();
    for (int i=0; i<lv.getAdapter().getCount(); i++)
    {
      // A fresh view is built for each row, so rows off screen are read too.
      View v=lv.getAdapter().getView(i, null, lv);
      TextView tv=v instanceof TextView ? (TextView)v : (TextView)v.findViewById(mellania.app.R.id.tv_text);
      // A hidden text, such as on a loaded image row, reads as an empty string.
      texts.add(tv!=null && tv.getVisibility()==View.VISIBLE ? tv.getText().toString() : "");
    }
    return texts;
  }

  /** Runs the main looper and lets background work go on until the condition holds. */
  protected static void waitUntil(String what, BooleanSupplier condition) throws Exception
  {
    long end=System.currentTimeMillis()+60000;
    while (System.currentTimeMillis()<end)
    {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) return;
      Thread.sleep(50);
    }
    // The condition is checked once more after the deadline, so a success at the last moment still
    // passes.
    assertTrue("timed out waiting for "+what, condition.getAsBoolean());
  }

  protected static int count(String table, String where)
  {
    return DB.instance().getInt(tableDef(table), "COUNT(*)", where);
  }

  static mellania.data.TableDef tableDef(String table)
  {
    return table.equals("Header") ? DB._header : table.equals("Reply") ? DB._reply : table.equals("Article") ? DB._article : DB._category;
  }

  protected void setWifi(boolean wifi)
  {
    ConnectivityManager cm=(ConnectivityManager)_app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The network always reads as connected; only its type changes.
    NetworkInfo info=ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
      wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf(cm).setActiveNetworkInfo(info);
  }

  protected static void click(View v)
  {
    // The click must have had a listener.
    assertTrue(v.performClick());
    ShadowLooper.idleMainLooper();
  }
}
