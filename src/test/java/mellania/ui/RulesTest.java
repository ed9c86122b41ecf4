/*
 * Checks data and utility rules without using the main screen. It covers the categories made when
 * the database is created, the upgrade from a version 7 file, automatic and manual cleanup,
 * vacuuming of deleted headers, time parsing and display, the network checks, the header adapter's
 * ad slots and post ids. header() builds one header with one reply row and one article row at a
 * chosen age. Cleanup can then be judged by the header's status and by whether its child rows
 * remain.
 */
package mellania.ui;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;

import mellania.AppTestBase;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.HeaderTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTestBase
{
  /**
   * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
   */
  static final long DAY=24*3600000L;

  @Test
  public void categoriesComeFromTheArraysWithDefaultSubscriptions()
  {
    // Category types 1, 2 and 3 have two, two and three rows; category id 1 is /breaking/, and
    // exactly three categories start out subscribed.
    assertEquals(2, count("Category", "_type=1"));
    assertEquals(2, count("Category", "_type=2"));
    assertEquals(3, count("Category", "_type=3"));
    assertEquals(1, categoryId("/breaking/"));
    assertEquals("即时新闻", DB.instance().getString(DB._category, "_name", 1));
    assertEquals(3, count("Category", "_subscribed=1 AND _ename IN ('/breaking/','hot','/bolun/')"));
    assertEquals(3, count("Category", "_subscribed=1"));
    // Two blog groups exist, with named subgroups under them.
    assertEquals(2, DB.instance().getInt(DB._blogcat, "COUNT(*)", null));
    assertEquals("中国", DB.instance().getString(DB._blogcatsub, "_name", "_blogcat_id=1 AND _blogcatsub_id=2"));
  }

  @Test
  public void aVersion7DatabaseIsUpgradedWhenOpened() throws Exception
  {
    // The open database is closed and its file is replaced by one that has only two tables, at
    // version 7.
    DB.instance().close();
    _app.deleteDatabase("OFF.DB");
    android.database.sqlite.SQLiteDatabase old=_app.openOrCreateDatabase("OFF.DB", 0, null);
    old.execSQL("CREATE TABLE Category (_id INTEGER PRIMARY KEY, _type INTEGER, _name TEXT, _ename TEXT, _subscribed INTEGER)");
    old.execSQL("CREATE TABLE Header (_id INTEGER PRIMARY KEY, category_id INTEGER, _url TEXT, _title TEXT, _time INTEGER, _source TEXT,"
      +" _status INTEGER, _imagepending INTEGER, _imagebad INTEGER, _imagegood INTEGER, _read INTEGER, _sticky INTEGER, _bytes INTEGER)");
    old.setVersion(7);
    old.close();
    // Clearing the private singleton field makes DB.instance(_app) open the file anew, which runs
    // the upgrade.
    java.lang.reflect.Field f=DB.class.getDeclaredField("_instance");
    f.setAccessible(true);
    f.set(null, null);
    DB.instance(_app);
    assertEquals(3, count("Category", "_type=3"));
    // This condition names _hot and _nid, columns the version 7 table lacks, so it only runs once
    // the upgrade has added them; no upgraded row has either one set.
    assertEquals(0, count("Header", "_hot=1 OR _nid=1"));
  }

  static int header(String ename, long age, int status, int sticky)
  {
    ContentValues cv=new ContentValues();
    cv.put("category_id", categoryId(ename));
    // The random suffix keeps URLs distinct when two headers share all arguments, as oldNews and
    // readingNews do.
    cv.put("_url", ename+age+"/"+status+"/"+sticky+"/"+Math.random());
    // Times are placed relative to timeStampLimit(): age 0 gives a time one DAY after it, and age
    // 2*DAY gives one DAY before it.
    cv.put("_time", Util.instance().timeStampLimit()+DAY-age);
    cv.put("_status", status);
    cv.put("_sticky", sticky);
    int id=(int)DB.instance().getWritableDatabase().insert(DB._header._T, null, cv);
    cv.clear();
    cv.put("_header_id", id);
    // Each header gets one reply and one article, so cleanup can be seen removing child rows.
    cv.put("_floor", "zzzzz");
    cv.put("_url", "");
    long rid=DB.instance().getWritableDatabase().insert(DB._reply._T, null, cv);
    cv.clear();
    cv.put("reply_id", rid);
    cv.put("_sequence", 1);
    cv.put("_mime", 0);
    cv.put("_text", "x");
    DB.instance().getWritableDatabase().insert(DB._article._T, null, cv);
    return id;
  }

  @Test
  public void autoCleanupSparesStickyReadingAndRecentHeadersByType()
  {
    // ages are counted from the news limit (keep 1 day plus 1)
    int oldNews=header("/breaking/", 2*DAY, 2, 0), stickyNews=header("/breaking/", 2*DAY, 2, 1),
      readingNews=header("/breaking/", 2*DAY, 2, 0), newNews=header("/breaking/", 0, 2, 0),
      bookmarked=header("/breaking/", 2*DAY, 5, 0), waiting=header("/breaking/", 2*DAY, 1, 0);
    int bbsWithinTwoDays=header("/politics/", DAY/2, 2, 0), oldBbs=header("/politics/", 3*DAY, 2, 0);
    int oldFocus=header("focus", 6*DAY, 2, 0), oldBlog=header("/bolun/", 6*DAY, 2, 0);
    Util.instance().setPref("PREF_READING_HEADER", readingNews);
    // Each type is cleaned in turn. Old news, BBS past its window and old focus posts get status 3
    // and lose their replies. Sticky, currently read, new, bookmarked and waiting news keep
    // theirs, as do recent BBS and the six-day-old /bolun/ blog.
    for (int t=1; t<=3; t++) DB.instance().autoCleanup(t);
    for (int id : new int[]{oldNews, oldBbs, oldFocus})
    {
      assertEquals(3, DB.instance().getInt(DB._header, "_status", id));
      assertEquals(0, count("Reply", "_header_id="+id));
    }
    for (int id : new int[]{stickyNews, readingNews, newNews, bookmarked, waiting, bbsWithinTwoDays, oldBlog})
      assertTrue(DB.instance().getInt(DB._header, "_status", id)!=3 && count("Reply", "_header_id="+id)==1);
    // Ten headers had one article each and three were cleaned, leaving 10 − 3 = 7, so cleanup also
    // removes articles.
    assertEquals(7, count("Article", null));

    DB.instance().manualCleanupAll();
    // Manual cleanup also takes the waiting header, but the bookmark keeps status 5.
    assertEquals(3, DB.instance().getInt(DB._header, "_status", waiting));
    assertEquals(5, DB.instance().getInt(DB._header, "_status", bookmarked));
  }

  @Test
  public void vacuumPurgesDeletedHeadersPastTheirLimits()
  {
    int news=header("/breaking/", 2*DAY, 3, 0), recentNews=header("/breaking/", DAY/2, 3, 0);
    int bbs=header("/politics/", 40*DAY, 3, 0), recentBbs=header("/politics/", 10*DAY, 3, 0);
    int focus=header("focus", 8*DAY, 3, 0), blog=header("/bolun/", 8*DAY, 3, 0), live=header("/breaking/", 40*DAY, 2, 0);
    // Vacuum deletes status 3 rows that are past their type's limit. News at two days and BBS at
    // forty days go, while news at half a day and BBS at ten days stay. Focus at eight days goes,
    // the /bolun/ blog at eight days stays, and a status 2 header at forty days is untouched.
    DB.instance().vacuum();
    for (int id : new int[]{news, bbs, focus}) assertEquals(0, count("Header", "_id="+id));
    for (int id : new int[]{recentNews, recentBbs, blog, live}) assertEquals(1, count("Header", "_id="+id));
  }

  @Test
  public void timesParseInEveryFormAndShowInLocalTime() throws Exception
  {
    Util u=Util.instance();
    SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    long t=f.parse("2026-03-04 05:06:00").getTime();
    // All four forms, with or without seconds and with two- or four-digit years, give the same
    // instant.
    for (String s : new String[]{"2026-03-04 05:06", "2026-03-04 05:06:00", "03/04/2026 05:06:00", "03/04/26 05:06"})
      assertEquals(s, t, u.getTimestamp(s));
    // Date-only forms give midnight, and text that does not parse gives 0.
    assertEquals(f.parse("2026-03-04 00:00:00").getTime(), u.getTimestamp("2026-03-04"));
    assertEquals(f.parse("2026-03-04 00:00:00").getTime(), u.getTimestamp("03/04/26"));
    assertEquals(0, u.getTimestamp("yesterday"));

    // the sites' UTC-8 shown in UTC (the tests' zone) is eight hours later; the year only past a year
    long recent=System.currentTimeMillis()-DAY;
    assertEquals(new SimpleDateFormat("MM/dd HH:mm").format(recent+8*3600000L), u.getTimeString(recent));
    // Past a year the year is shown: 05:06 in the sites' zone shows as 13:06. With local time off,
    // the clock time is shown unshifted.
    assertEquals("2020-03-04 13:06", u.getTimeString(f.parse("2020-03-04 05:06:00").getTime()));
    u.setPref(Util.PREF_SHOW_LOCAL_TIME, false);
    assertEquals("2020-03-04 05:06", u.getTimeString(f.parse("2020-03-04 05:06:00").getTime()));
  }

  @Test
  public void networkOkFollowsTheNetworkTypeAndSettings()
  {
    Util u=Util.instance();
    setWifi(false);
    // On mobile data the defaults allow text and on-demand images but not automatic images;
    // turning off the two mobile preferences refuses text and on-demand images.
    assertTrue(u.networkOk(Util.CHECK_NET_TEXT));
    assertFalse(u.networkOk(Util.CHECK_NET_IMAGE));
    assertTrue(u.networkOk(Util.CHECK_NET_IMAGE_ON_DEMAND));
    u.setPref(Util.PREF_MOBILE_TEXT, false);
    u.setPref(Util.PREF_MOBILE_IMAGE_ON_DEMAND, false);
    assertFalse(u.networkOk(Util.CHECK_NET_TEXT));
    assertFalse(u.networkOk(Util.CHECK_NET_IMAGE_ON_DEMAND));
    setWifi(true);
    // On wifi, text is allowed, automatic images wait for PREF_WIFI_IMAGE, and on-demand images
    // follow PREF_WIFI_IMAGE_ON_DEMAND.
    assertTrue(u.networkOk(Util.CHECK_NET_TEXT));
    assertFalse(u.networkOk(Util.CHECK_NET_IMAGE));
    u.setPref(Util.PREF_WIFI_IMAGE, true);
    assertTrue(u.networkOk(Util.CHECK_NET_IMAGE));
    u.setPref(Util.PREF_WIFI_IMAGE_ON_DEMAND, false);
    assertFalse(u.networkOk(Util.CHECK_NET_IMAGE_ON_DEMAND));
    shadowOf((ConnectivityManager)_app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    // With no active network, hasNetwork is false and even the text check fails.
    assertFalse(u.hasNetwork());
    assertFalse(u.networkOk(Util.CHECK_NET_TEXT));
  }

  static MatrixCursor cursor(int n)
  {
    // A cursor with the columns the header adapter reads; each row is an unread, non-sticky header
    // of status 2, with ids from 1 to n.
    MatrixCursor c=new MatrixCursor(new String[]{"_id", "_sticky", "_status", "_title", "_read", "_source", "_time", "_imagepending", "_imagegood", "_imagebad"});
    for (int i=0; i<n; i++) c.addRow(new Object[]{i+1, 0, 2, "t"+i, 0, "s", 0L, 0, 0, 0});
    return c;
  }

  @Test
  public void adapterPutsAnAdAfterEveryFifteenHeaders()
  {
    MainActivity a=Robolectric.buildActivity(MainActivity.class).get();
    // An ad follows every fifteenth header, even the last one: 14 headers stay 14 items, 15 become
    // 16, and 30 become 32 with ads at positions 15 and 31.
    assertEquals(0, new HeaderAdapter2(a, cursor(0)).getItemCount());
    assertEquals(14, new HeaderAdapter2(a, cursor(14)).getItemCount());
    assertEquals(16, new HeaderAdapter2(a, cursor(15)).getItemCount());
    HeaderAdapter2 h=new HeaderAdapter2(a, cursor(30));
    assertEquals(32, h.getItemCount());
    assertEquals(R.layout.r_header, h.getItemViewType(14));
    assertEquals(R.layout.s_adview, h.getItemViewType(15));
    assertEquals(R.layout.r_header, h.getItemViewType(16));
    assertEquals(R.layout.s_adview, h.getItemViewType(31));
  }

  @Test
  public void postIdDropsTheFolderSuffixAndBoardName()
  {
    // Both a file name carrying the type and an underscore, and a board path, give only the
    // number.
    assertEquals("123", HeaderTable.getPostId("news", "a/b/news_123.html"));
    assertEquals("456", HeaderTable.getPostId("news", "http://bbs.creaders.net/politics/456.html"));
  }
}
