/*
 * Drives the main screen in Robolectric. Header rows are inserted straight into the database and
 * the activity is launched. Assertions then read the laid-out RecyclerView rows, dialogs, toasts,
 * stored preferences and started intents. The helpers are used in order: headers() before
 * launch(), then list() to force a layout, then row() to find a bound row by its title. The later
 * tests cover drawer commands, settings, first-run dialogs and the back-button rules, and they use
 * waitUntil where a result arrives from background work.
 */
package mellania.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import mellania.AppTestBase;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTestBase
{
  /** Headers of the first news category, newest last: status, read, sticky by index. */
  static void headers(int n)
  {
    ContentValues cv=new ContentValues();
    for (int i=0; i<n; i++)
    {
      // One ContentValues is reused, so clearing it at the top of each pass keeps keys from the
      // previous row out of the next insert.
      cv.clear();
      cv.put("category_id", 1);
      cv.put("_url", "https://news.creaders.net/breaking/"+(9000+i)+".html");
      cv.put("_title", "标题"+i);
      cv.put("_source", "来源"+i);
      // Times come from the clock at insert, so later indexes are never older; the list shows the
      // last one first, which is why headers(16) puts the title ending in 15 at position 0.
      cv.put("_time", System.currentTimeMillis());
      // Index 0 gets status 5, index 1 gets 6, index 2 gets 1 and all others get 2. The first test
      // expects a bookmark icon for 5, the error background for 6 and the waiting background for
      // 1. RulesTest treats 3 as deleted, so no header here starts out deleted.
      cv.put("_status", i==0 ? 5 : i==1 ? 6 : i==2 ? 1 : 2);
      cv.put("_read", i==3 ? 1 : 0);
      cv.put("_sticky", i==4 ? 1 : 0);
      // Fixed image counts of 1, 2 and 3 let a row's three image fields be checked as the texts
      // "1", "2" and "3".
      cv.put("_imagepending", 1);
      cv.put("_imagegood", 2);
      cv.put("_imagebad", 3);
      DB.instance().getWritableDatabase().insert(DB._header._T, null, cv);
    }
  }

  static RecyclerView list(MainActivity a)
  {
    RecyclerView rv=a.findViewById(R.id.rv);
    // An exact 1080 by 40000 layout makes the RecyclerView lay out and bind the rows, which
    // findViewHolderForAdapterPosition needs; positions that were never laid out have no view
    // holder.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
    rv.layout(0, 0, 1080, 40000);
    return rv;
  }

  static HeaderAdapter2.VHHeader row(RecyclerView rv, String title)
  {
    // Each call scans every adapter position, so it must come after list() has laid the rows out.
    for (int i=0; i<rv.getAdapter().getItemCount(); i++)
    {
      HeaderAdapter2.VHHeader vh=(HeaderAdapter2.VHHeader)rv.findViewHolderForAdapterPosition(i);
      // Ad and own-app rows carry a different _layout, so the layout check skips them before the
      // title is read.
      if (vh._layout==R.layout.r_header && vh._tv_title.getText().toString().equals(title)) return vh;
    }
    // If no header row carries the title, the test fails with that title as the message.
    throw new AssertionError(title);
  }

  @Test
  public void headerRowsShowStateAndAnAdRowAfterFifteen() throws Exception
  {
    // Sixteen headers pass the fifteen mark, so one ad row is added: 16 + 1 = 17 items, with the
    // ad at position 15 right after the first fifteen headers.
    headers(16);
    MainActivity a=launch();
    dismissFeatureDialog();
    RecyclerView rv=list(a);
    assertEquals(17, rv.getAdapter().getItemCount());
    assertEquals(R.layout.s_adview, rv.getAdapter().getItemViewType(15));
    assertEquals("标题15", ((HeaderAdapter2.VHHeader)rv.findViewHolderForAdapterPosition(0))._tv_title.getText().toString());

    // Titles map to the flags set in headers(): index 0 is bookmarked, 1 is an error, 2 is
    // waiting, 3 is read and 4 is sticky.
    HeaderAdapter2.VHHeader bookmarked=row(rv, "标题0"), error=row(rv, "标题1"), waiting=row(rv, "标题2"), read=row(rv, "标题3"), sticky=row(rv, "标题4");
    assertNotNull(bookmarked._iv_bookmark.getDrawable());
    assertNull(error._iv_bookmark.getDrawable());
    assertNotNull(sticky._iv_sticky.getDrawable());
    assertNull(read._iv_sticky.getDrawable());
    assertEquals(a.getResources().getColor(R.color.lt_read), read._tv_title.getCurrentTextColor());
    // The sticky row is unread, so its title takes the unread colour while the read row takes
    // lt_read.
    assertEquals(a.getResources().getColor(R.color.lt_unread), sticky._tv_title.getCurrentTextColor());
    assertEquals(a.getResources().getColor(R.color.back_error), ((ColorDrawable)error.itemView.getBackground()).getColor());
    assertEquals(a.getResources().getColor(R.color.lt_back_waiting), ((ColorDrawable)waiting.itemView.getBackground()).getColor());
    assertEquals("来源3", read._tv_user.getText().toString());
    assertEquals("1", read._tv_image_pending.getText().toString());
    assertEquals("2", read._tv_image_good.getText().toString());
    assertEquals("3", read._tv_image_bad.getText().toString());
    assertFalse(read._tv_time.getText().toString().isEmpty());
  }

  @Test
  public void ownAppRowOpensItsStoreAndCanBeRemoved() throws Exception
  {
    // These two preferences make the own-app row appear. With 40 headers the list has 40 + 2 = 42
    // items: an ad at 15, fifteen headers at 16 to 30, the own-app row at 31, then the remaining
    // ten headers.
    Util.instance().setPref("PREF_MYAD_START", 1L);
    Util.instance().setPref("PREF_ALWAYS_SHOW_MYAD", true);
    headers(40);
    MainActivity a=launch();
    dismissFeatureDialog();
    RecyclerView rv=list(a);
    assertEquals(42, rv.getAdapter().getItemCount());
    HeaderAdapter2.VHHeader own=(HeaderAdapter2.VHHeader)rv.findViewHolderForAdapterPosition(31);
    assertEquals(R.layout.s_psvg, own._layout);
    click(own.itemView);
    // Clicking the row starts an intent whose data is the store page for that app.
    assertEquals("market://details?id=p.svg", shadowOf(a).getNextStartedActivity().getDataString());
    click(own.itemView.findViewById(R.id.iv_remove));
    // The remove button records the refusal in PREF_PSVG_DENY, after which MyAds returns no URL
    // for that layout.
    assertTrue(Util.instance().getPref("PREF_PSVG_DENY", false));
    assertFalse(MyAds.instance().getUrl(R.layout.s_psvg)!=null);
  }

  @Test
  public void swipeDeletesAHeader() throws Exception
  {
    headers(3);
    MainActivity a=launch();
    dismissFeatureDialog();
    RecyclerView rv=list(a);
    HeaderAdapter2.VHHeader vh=row(rv, "标题1");
    // The swipe callback is a private field of HeaderFragment, so reflection reads it and the test
    // calls onSwiped directly.
    java.lang.reflect.Field f=HeaderFragment.class.getDeclaredField("_swipeDeleteCallback");
    f.setAccessible(true);
    ((ItemTouchHelper.Callback)f.get(a.getCurrentFragment())).onSwiped(vh, ItemTouchHelper.LEFT);
    // A left swipe sets the header's status to 3 rather than deleting its row, shows the deleted
    // toast and drops the row from the adapter, going from 3 items to 2.
    assertEquals(3, DB.instance().getInt(DB._header, "_status", (int)vh._headerId));
    assertTrue(ShadowToast.showedToast(a.getString(R.string.e_deleted)));
    assertEquals(2, rv.getAdapter().getItemCount());
  }

  @Test
  public void categorySelectSubscribesAndUnsubscribes() throws Exception
  {
    MainActivity a=launch();
    dismissFeatureDialog();
    click(a.findViewById(R.id.tv_category_select));
    Dialog d=ShadowDialog.getLatestDialog();
    // The BBS tab lists two categories. Checking a box writes _subscribed=1 at once, before OK is
    // pressed.
    click(d.findViewById(R.id.radio_bbs));
    ListView lv=d.findViewById(R.id.list_category);
    assertEquals(2, lv.getAdapter().getCount());
    View politics=lv.getAdapter().getView(1, null, lv);
    assertEquals("时政", ((TextView)politics.findViewById(R.id.tv_cname)).getText().toString());
    ((CheckBox)politics.findViewById(R.id.cb_subscribed)).setChecked(true);
    assertEquals(1, DB.instance().getInt(DB._category, "_subscribed", categoryId("/politics/")));
    click(d.findViewById(R.id.btn_ok));
    // After OK, the newly subscribed category's name appears in the main container.
    assertTrue(texts(a.findViewById(R.id.layout_container)).contains("时政"));

    click(a.findViewById(R.id.tv_category_select));
    d=ShadowDialog.getLatestDialog();
    click(d.findViewById(R.id.radio_news));
    lv=d.findViewById(R.id.list_category);
    // a row's view bound again to a row of another state changes nothing and keeps the list's cursor
    android.database.Cursor c=((android.widget.CursorAdapter)lv.getAdapter()).getCursor();
    lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv);
    assertFalse(c.isClosed());
    ((CheckBox)lv.getAdapter().getView(0, null, lv).findViewById(R.id.cb_subscribed)).setChecked(false);
    click(d.findViewById(R.id.btn_ok));
    assertFalse(texts(a.findViewById(R.id.layout_container)).contains("即时新闻"));
  }

  @Test
  public void subscribeDialogTakesABlogNumber() throws Exception
  {
    MainActivity a=launch();
    dismissFeatureDialog();
    click(a.findViewById(R.id.tv_subscribe));
    Dialog d=ShadowDialog.getLatestDialog();
    ((EditText)d.findViewById(R.id.edit_blogid)).setText("abc");
    click(d.findViewById(R.id.btn_ok));
    assertTrue(ShadowToast.getTextOfLatestToast().contains("abc"));
    assertTrue(d.isShowing());
    ((EditText)d.findViewById(R.id.edit_blogid)).setText("33");
    click(d.findViewById(R.id.btn_ok));
    // A valid number gives a subscribed category whose _ename wraps the number in the /u/ path and
    // whose name ends in -33.
    assertEquals("未知博客-33", DB.instance().getString(DB._category, "_name", "_ename='/u/33/' AND _subscribed=1"));
    assertTrue(texts(a.findViewById(R.id.layout_container)).contains("未知博客-33"));
  }

  @Test
  public void settingsAreShownAndSaved() throws Exception
  {
    MainActivity a=launch();
    dismissFeatureDialog();
    click(a.findViewById(R.id.tv_config));
    View v=a.getCurrentFragment().getView();
    // The values shown by default are an interval of 1 and two keep days for BBS, with text over
    // mobile data allowed.
    assertEquals("1", ((EditText)v.findViewById(R.id.edit_interval)).getText().toString());
    assertEquals("2", ((EditText)v.findViewById(R.id.edit_keep_days_bbs)).getText().toString());
    assertTrue(((CheckBox)v.findViewById(R.id.cb_mobile_text)).isChecked());
    ((EditText)v.findViewById(R.id.edit_interval)).setText("2");
    ((EditText)v.findViewById(R.id.edit_keep_days_news)).setText("x");
    ((EditText)v.findViewById(R.id.edit_keep_days_blog)).setText("7");
    ((CheckBox)v.findViewById(R.id.cb_wifi_image)).setChecked(true);
    CheckBox retry=v.findViewById(R.id.cb_retry_picture);
    // Ten toggles leave the box as it was, but the latest toast reports that file mode is on. Ten
    // more toggles report the always-show-myAd setting, which is later read back as stored.
    for (int i=0; i<10; i++) retry.toggle();
    assertEquals("File mode=true", ShadowToast.getTextOfLatestToast());
    for (int i=0; i<10; i++) retry.toggle();
    assertEquals("Always show myAd=true", ShadowToast.getTextOfLatestToast());
    // Leaving the settings screen saves the fields, and idling the main looper runs any posted
    // work before the checks.
    a.onBackPressed();
    ShadowLooper.idleMainLooper();
    // An interval of 2 is stored in milliseconds, 2 × 3,600,000 = 7,200,000, and the same value
    // becomes the repeating alarm's interval.
    assertEquals(7200000L, Util.instance().getPref("INTERVAL", 0L));
    assertEquals(7200000L, (long)shadowOf((android.app.AlarmManager)a.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm().interval);
    // The news keep-days field held x, which is not a number, so KEEP_DAYS still reads as 1, while
    // the blog field's 7 is saved.
    assertEquals(1, Util.instance().getPref("KEEP_DAYS", 1));
    assertEquals(7, Util.instance().getPref("KEEP_DAYS_BLOG", 5));
    assertTrue(Util.instance().getPref("PREF_WIFI_IMAGE", false));
    assertTrue(Util.instance().getPref("PREF_ALWAYS_SHOW_MYAD", false));
  }

  @Test
  public void fontDialogRedrawsTheHeaderList() throws Exception
  {
    headers(2);
    MainActivity a=launch();
    dismissFeatureDialog();
    // The row is looked up again after the font change because the list is laid out and bound
    // anew. Two plus clicks leave FONT_SIZE at 16.
    float before=row(list(a), "标题1")._tv_title.getTextSize();
    click(a.findViewById(R.id.tv_font_linespace));
    click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_font_plus));
    click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_font_plus));
    assertTrue(row(list(a), "标题1")._tv_title.getTextSize()>before);
    assertEquals(16, Util.instance().getPref("FONT_SIZE", 14));
  }

  @Test
  public void drawerCommandsThemePrivacyObsoleteAndStopReading() throws Exception
  {
    headers(4);
    MainActivity a=launch();
    dismissFeatureDialog();
    click(a.findViewById(R.id.tv_privacy));
    assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.privacy_text)));
    ShadowDialog.getLatestDialog().dismiss();

    click(a.findViewById(R.id.tv_obsolete));
    // Cleanup runs in the background, so the test polls. Of the four headers, with statuses 5, 6,
    // 1 and 2, two end up with status 3, and the list then shrinks to the other two.
    waitUntil("cleanup", () -> count("Header", "_status=3")==2);
    // bookmarked and to-delete headers stay
    waitUntil("reload", () -> list(a).getAdapter().getItemCount()==2);

    click(a.findViewById(R.id.tv_stopreading));
    // The stop-reading command stops the most recent text-to-speech instance.
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());

    click(a.findViewById(R.id.tv_theme));
    // The theme command stores PREF_THEME as 1, finishes the activity and starts it again.
    // Building an activity from that restart intent shows the dark theme in use.
    assertTrue(a.isFinishing());
    assertEquals(1, Util.instance().getPref("PREF_THEME", 0));
    Intent restart=shadowOf(a).getNextStartedActivity();
    MainActivity dark=Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    assertEquals(R.style.AppTheme_Dark, (int)shadowOf(dark).callGetThemeResId());
  }

  @Test
  public void firstRunDialogsShowOncePerStartAndTheirOkRefreshes() throws Exception
  {
    // With wifi on, OK on the first dialog may refresh at once. The refresh is done when
    // LAST_UPDATE is no longer empty.
    setWifi(true);
    MainActivity a=launch();
    Dialog d=ShadowDialog.getLatestDialog();
    assertTrue(texts(d.getWindow().getDecorView()).contains(a.getString(R.string.ad_56_text)));
    click(d.findViewById(R.id.btn_ok));
    assertTrue(ShadowToast.showedToast(a.getString(R.string.refresh_news_start_text)));
    waitUntil("refresh", () -> !Util.instance().getPref("LAST_UPDATE", "").isEmpty());

    // Each of the next two launches shows a different feature dialog, with the second and then the
    // third text.
    launch();
    assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.ad_63_text)));
    launch();
    assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.ad_140_text)));
    // later starts show no dialog, and say when the data was last updated
    ShadowDialog.reset();
    ShadowToast.reset();
    launch();
    assertNull(ShadowDialog.getLatestDialog());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.app_last_update)));
  }

  @Test
  public void onMobileDataTheFirstRefreshAsksFirst() throws Exception
  {
    // Mobile data with text refresh off and the terminated-on-network flag set makes the launch
    // show that toast. OK on the feature dialog then asks before refreshing, and the positive
    // answer turns PREF_MOBILE_TEXT on and starts the refresh.
    setWifi(false);
    Util.instance().setPref("PREF_MOBILE_TEXT", false);
    Util.instance().setPref("PREF_TERMINATED_ON_NET", true);
    MainActivity a=launch();
    assertEquals(a.getString(R.string.e_terminate_on_network), ShadowToast.getTextOfLatestToast());
    click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
    AlertDialog ask=(AlertDialog)ShadowDialog.getLatestDialog();
    assertEquals(a.getString(R.string.refresh_no_wifi), shadowOf(ask).getMessage().toString());
    click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
    assertTrue(Util.instance().getPref("PREF_MOBILE_TEXT", false));
    assertTrue(ShadowToast.showedToast(a.getString(R.string.refresh_news_start_text)));
    waitUntil("refresh", () -> !Util.instance().getPref("LAST_UPDATE", "").isEmpty());
  }

  @Test
  public void backTwiceLeavesTheListAndInnerBacksAskForARating() throws Exception
  {
    MainActivity a=launch();
    dismissFeatureDialog();
    // From the list, the first back only shows a toast and does not finish the activity.
    a.onBackPressed();
    assertTrue(ShadowToast.showedToast(a.getString(R.string.action_back)));
    assertFalse(a.isFinishing());

    // the first back from an inner screen starts the five days
    for (int i=1; i<=9; i++)
    {
      click(a.findViewById(R.id.tv_config));
      a.onBackPressed();
      ShadowLooper.idleMainLooper();
    }
    // Nine trips to settings and back record a start time for the rating wait, and no rating
    // dialog has shown yet.
    assertTrue(Util.instance().getPref("PREF_LAST_ASK_RATE", 0L)>0);
    assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    // the tenth inner back is the interstitial's, the next one asks
    Util.instance().setPref("PREF_LAST_ASK_RATE", System.currentTimeMillis()-6*24*3600000L);
    click(a.findViewById(R.id.tv_config));
    a.onBackPressed();
    assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    click(a.findViewById(R.id.tv_config));
    a.onBackPressed();
    AlertDialog rate=(AlertDialog)ShadowDialog.getLatestDialog();
    assertEquals(a.getString(R.string.rate_me), shadowOf(rate).getMessage().toString());
    click(rate.getButton(DialogInterface.BUTTON_POSITIVE));
    // Agreeing stores -1 and opens the app's store page.
    assertEquals(-1L, Util.instance().getPref("PREF_LAST_ASK_RATE", 0L));
    assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://details?id="));

    ShadowLooper.idleMainLooper();
    // From the list, the first back only warns again and the second finishes the activity.
    a.onBackPressed();
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }
}
