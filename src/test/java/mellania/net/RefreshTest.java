/*
 * Drives the refresh chains end to end against the app database. The chains are started from the
 * drawer's refresh button, a single category's refresher, pull-to-refresh and the category menu,
 * the monitor alarm broadcast, and the blog subscription dialogs. Each test acts through the UI or
 * a refresher's kickOff, then polls with waitUntil until a preference or a row count changes, and
 * asserts counts by category, status and reply. subscribe and pull set up state by writing the
 * database directly and by calling the list's listener directly.
 */
package mellania.net;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import mellania.AppTestBase;
import mellania.app.PApp;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;
import mellania.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RefreshTest extends AppTestBase
{
  /**
   * Sets _subscribed on the category whose _ename matches; an ename with no row updates nothing
   * and raises no error.
   */
  static void subscribe(String ename)
  {
    ContentValues cv=new ContentValues();
    cv.put("_subscribed", 1);
    DB.instance().getWritableDatabase().update(DB._category._T, cv, "_ename=?", new String[]{ename});
  }

  @Test
  public void drawerRefreshRunsTheWholeChain() throws Exception
  {
    // With wifi on and the wifi-picture preference on, the chain below is expected to download
    // pictures; the second test leaves the preference unset and sees them held back.
    setWifi(true);
    Util.instance().setPref(Util.PREF_WIFI_IMAGE, true);
    subscribe("/politics/");
    subscribe("/world/");
    MainActivity a=launch();
    dismissFeatureDialog();
    click(a.findViewById(R.id.tv_refresh));
    assertTrue(ShadowToast.showedToast(a.getString(R.string.refresh_news_start_text)));
    // The whole chain counts as finished once LAST_UPDATE is non-empty, and every assertion below
    // relies on each stage having run by then.
    waitUntil("LAST_UPDATE", () -> !Util.instance().getPref("LAST_UPDATE", "").isEmpty());

    int news=categoryId("/breaking/");
    // Both breaking and subscribed world categories get two headers each; the subscribed politics
    // forum is checked below through its thread by title.
    assertEquals(2, count("Header", "category_id="+news));
    assertEquals(2, count("Header", "category_id="+categoryId("/world/")));
    int fed=DB.instance().getInt(DB._header, "_id", "_title='美联储宣布维持利率不变'");
    assertEquals("路透社", DB.instance().getString(DB._header, "_source", fed));
    assertEquals(3, count("Reply", "_header_id="+fed));
    int thread=DB.instance().getInt(DB._header, "_id", "_title='谈谈今年的经济形势'");
    assertEquals(4, count("Reply", "_header_id="+thread));
    assertEquals(2, DB.instance().getInt(DB._header, "_status", thread));
    assertTrue(count("Header", "category_id="+categoryId("/bolun/"))>0);
    assertTrue(ShadowToast.showedToast(a.getString(R.string.refresh_blog_end)));

    // Waits until no picture article of mime 1, 2, 3 or 5 has image status 2, 4 or 5; the next
    // line then requires all of them to be at status 1.
    waitUntil("images", () -> count("Article", "_mime IN (1,2,3,5) AND _imagestatus IN (2,4,5)")==0);
    assertEquals(0, count("Article", "_mime IN (1,2,3,5) AND _imagestatus<>1"));
    // A downloaded picture is stored as P followed by its article id and .jpg in the app storage,
    // and the file must not be empty.
    assertTrue(new File(Util.instance().getStorage(), "P"+DB.instance().getInt(DB._article, "_id", "_mime=1")+".jpg").length()>0);
    assertEquals(1, DB.instance().getInt(DB._header, "_imagegood", fed));
    RecyclerView rv=a.findViewById(R.id.rv);
    assertEquals(2, rv.getAdapter().getItemCount());

    // a refresh with no new pictures ends too, and leaves a hold that other work took meanwhile
    waitUntil("wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    // Clearing LAST_UPDATE gives the second wait a fresh signal, and the acquire just after takes
    // a hold of the lock from outside the refresh.
    Util.instance().setPref("LAST_UPDATE", "");
    Util.instance().acquireWakeLock();
    click(a.findViewById(R.id.tv_refresh));
    waitUntil("LAST_UPDATE again", () -> !Util.instance().getPref("LAST_UPDATE", "").isEmpty());
    // The first wait saw the lock free, so it is held here only through the test's own acquire,
    // and the matching release then frees it.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    Util.instance().releaseWakeLock();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void picturesStayPendingWithoutTheWifiPictureSetting() throws Exception
  {
    setWifi(true);
    // Refreshes only the breaking category, started directly, with wifi on but the wifi-picture
    // preference never set.
    new NewsTextRefresher(false, categoryId("/breaking/")).kickOff();
    waitUntil("news", () -> count("Header", "_status=2")==2);
    // The single mime-1 picture stays at image status 4, and its header gets _imagepending set to
    // 1 instead of a download.
    assertEquals(1, count("Article", "_mime=1 AND _imagestatus=4"));
    int fed=DB.instance().getInt(DB._header, "_id", "_title='美联储宣布维持利率不变'");
    assertEquals(1, DB.instance().getInt(DB._header, "_imagepending", fed));
    // The test ends only after the refresher has released its wake lock.
    waitUntil("wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  /** Pull-to-refresh, as the list's SwipeRefreshLayout hands the gesture on. */
  static void pull(MainActivity a) throws Exception
  {
    // The swipe layout keeps its OnRefreshListener in the private field mListener, and calling it
    // directly runs what a finished swipe would without simulating touches.
    SwipeRefreshLayout l=a.findViewById(R.id.swiperefresh);
    // If the library renames this field, getDeclaredField throws NoSuchFieldException and every
    // test that uses pull fails.
    java.lang.reflect.Field f=SwipeRefreshLayout.class.getDeclaredField("mListener");
    f.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener)f.get(l)).onRefresh();
  }

  @Test
  public void categoryMenuRefreshesClearsAndRescues() throws Exception
  {
    subscribe("/politics/");
    // Repeats the same cycle for a news, a forum and a blog category; each pass stores the
    // last-category preference and launches again so the list opens on that category.
    for (String ename : new String[]{"/breaking/", "/politics/", "/bolun/"})
    {
      final int cid=categoryId(ename);
      Util.instance().setPref("PREF_LAST_CATEGORY", cid);
      final MainActivity a=launch();
      dismissFeatureDialog();
      pull(a);
      waitUntil("pull "+ename, () -> count("Header", "category_id="+cid+" AND _status=2")>0);
      final RecyclerView rv=a.findViewById(R.id.rv);
      // Headers of status 1, 2, 5 or 6 are the ones the list is expected to show; rescue must
      // later bring back exactly this many at status 2.
      int shown=count("Header", "category_id="+cid+" AND _status IN (1,2,5,6)");
      waitUntil("list of "+ename, () -> rv.getAdapter().getItemCount()==shown);

      menu(a);
      pick(R.string.header_clear_category);
      // Confirms the clear with the dialog's positive button, after which the list must empty and
      // no reply may remain under the category's headers.
      click(((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
      waitUntil("clear "+ename, () -> rv.getAdapter().getItemCount()==0);
      assertEquals(0, count("Reply", "_header_id IN (SELECT _id FROM Header WHERE category_id="+cid+")"));

      // a cleared category stays empty on refresh, and comes back on rescue
      menu(a);
      pick(R.string.header_refresh);
      // Either condition ends the wait, so the assertion below checks that a cleared category
      // gained no header other than status 3.
      waitUntil("refresh "+ename, () -> !Util.instance().getPref("LAST_UPDATE", "").isEmpty() || count("Header", "category_id="+cid+" AND _status=1")==0);
      assertEquals(0, count("Header", "category_id="+cid+" AND _status<>3"));
      menu(a);
      pick(R.string.header_rescue);
      waitUntil("rescue "+ename, () -> count("Header", "category_id="+cid+" AND _status=2")==shown);
    }
  }

  @Test
  public void monitorBroadcastCleansImagesAndRefreshesQuietly() throws Exception
  {
    android.app.AlarmManager am=(android.app.AlarmManager)_app.getSystemService(android.content.Context.ALARM_SERVICE);
    // The app schedules the monitor alarm on start, and its PendingIntent must carry the monitor
    // action.
    assertEquals(PApp.ARG_MONITOR_ACTION, shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getAction());
    // Two empty files go into storage: the P-named one must be deleted by the monitor's cleanup
    // and logo.jpg kept.
    File orphan=new File(Util.instance().getStorage(), "P4242.jpg");
    File other=new File(Util.instance().getStorage(), "logo.jpg");
    new FileOutputStream(orphan).close();
    new FileOutputStream(other).close();
    _app.sendBroadcast(new Intent(PApp.ARG_MONITOR_ACTION));
    waitUntil("auto refresh", () -> count("Header", "_status=2")>0 && !orphan.exists());
    assertTrue(other.exists());
    waitUntil("chain", () -> !Util.instance().getPref("LAST_UPDATE", "").isEmpty());
    // The automatic refresh runs without any toast, unlike the drawer refresh.
    assertEquals(0, ShadowToast.shownToastCount());

    // a second alarm within half the interval is skipped
    long stamp=Util.instance().getPref(PApp.PREF_LAST_AUTO_UPDATE, 0L);
    // A new file with the same P name shows whether the second broadcast ran the cleanup; it must
    // survive.
    new FileOutputStream(orphan).close();
    _app.sendBroadcast(new Intent(PApp.ARG_MONITOR_ACTION));
    ShadowLooper.idleMainLooper();
    // A skipped run leaves nothing to poll for, so a fixed half-second sleep gives any background
    // work time before the checks.
    Thread.sleep(500);
    assertTrue(orphan.exists());
    assertEquals(stamp, Util.instance().getPref(PApp.PREF_LAST_AUTO_UPDATE, 0L));
  }

  @Test
  public void bloggersAreListedAndASubscribedOneGetsItsDiaries() throws Exception
  {
    final MainActivity a=launch();
    dismissFeatureDialog();
    // a blog subscribed by number is renamed after its blogger
    click(a.findViewById(R.id.tv_subscribe));
    android.app.Dialog d=ShadowDialog.getLatestDialog();
    ((EditText)d.findViewById(R.id.edit_blogid)).setText("11");
    // Subscribing by number 11 adds a blog category with ename /u/11/, which the blog refresher
    // below renames after its blogger.
    click(d.findViewById(R.id.btn_ok));
    new BlogRefresher(false, categoryId("/u/11/")).kickOff();
    waitUntil("renamed", () -> "东方观察".equals(DB.instance().getString(DB._category, "_name", categoryId("/u/11/"))));
    waitUntil("diaries", () -> count("Header", "category_id="+categoryId("/u/11/")+" AND _status=2")==2);

    click(a.findViewById(R.id.tv_category_select));
    d=ShadowDialog.getLatestDialog();
    click(d.findViewById(R.id.radio_blog));
    click(d.findViewById(R.id.tv_blogger_refresh));
    // The blogger refresh stores bloggers as categories of type 3, and the appearance of /u/33/
    // marks the list as loaded.
    waitUntil("bloggers", () -> count("Category", "_type=3 AND _ename='/u/33/'")==1);
    ListView lv=d.findViewById(R.id.list_category);
    View row=null;
    // A row view is built for every adapter position but the last, and the one named after the
    // wanted blogger is kept.
    for (int i=0; i<lv.getAdapter().getCount()-1; i++)
    {
      View v=lv.getAdapter().getView(i, null, lv);
      if (((TextView)v.findViewById(R.id.tv_cname)).getText().toString().equals("山间清泉")) row=v;
    }
    ((CheckBox)row.findViewById(R.id.cb_subscribed)).setChecked(true);
    click(d.findViewById(R.id.btn_ok));
    assertTrue(texts(a.findViewById(R.id.layout_container)).contains("山间清泉"));
    // Passing category id -1 must still fetch the one diary of the newly subscribed /u/33/.
    new BlogRefresher(false, -1).kickOff();
    waitUntil("diaries", () -> count("Header", "category_id="+categoryId("/u/33/")+" AND _status=2")==1);
  }
}
