/*
 * Exercises the article screen from the list click to its menus. open picks a category in the
 * drawer and clicks one header's row, list and row locate rows in the article's ListView, and each
 * test then asserts what the rows, started intents, clipboard, speech and database show. Data
 * comes from refreshing fixture categories before launch, and pictures, sharing and speech are
 * checked through Robolectric shadows. LegacyMediaStore answers the media authority with a
 * provider that accepts inserts, so a picture saved for sharing gets back a URI.
 */
package mellania.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Locale;

import mellania.AppTestBase;
import mellania.app.PApp;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArticleTest extends AppTestBase
{
  /** Shows the category from the drawer, then clicks the header's row in the list. */
  static ArticleFragment open(MainActivity a, String category, int headerId)
  {
    // Each drawer child is searched for its tv_cname; when several match, the last wins, and tv
    // stays null when none does.
    TextView tv=null;
    android.view.ViewGroup host=a.findViewById(R.id.layout_container);
    for (int i=0; i<host.getChildCount(); i++)
    {
      TextView c=host.getChildAt(i).findViewById(R.id.tv_cname);
      if (c!=null && c.getText().toString().equals(category)) tv=c;
    }
    click(tv);
    RecyclerView rv=a.findViewById(R.id.rv);
    // Laying the list out 20000 pixels tall binds a holder for each item of a short list, so
    // findViewHolderForAdapterPosition is non-null for each; items beyond that height would get no
    // holder and could not be clicked.
    rv.measure(0, 0);
    rv.layout(0, 0, 1080, 20000);
    for (int i=0; i<rv.getAdapter().getItemCount(); i++)
    {
      RecyclerView.ViewHolder vh=rv.findViewHolderForAdapterPosition(i);
      // Only header holders are compared by _headerId; other holder types in the list are passed
      // over.
      if (vh instanceof HeaderAdapter2.VHHeader && ((HeaderAdapter2.VHHeader)vh)._headerId==headerId)
        click(vh.itemView);
    }
    // If no row matched, the current fragment is still the list, and this cast throws
    // ClassCastException.
    return (ArticleFragment)a.getCurrentFragment();
  }

  static ListView list(ArticleFragment f)
  {
    return f.getView().findViewById(android.R.id.list);
  }

  static int row(ListView lv, String start)
  {
    List<String> rows=rows(lv);
    // Returns the index of the first row starting with start; an absent row fails the test with
    // the whole row list in the message.
    for (int i=0; i<rows.size(); i++) if (rows.get(i).startsWith(start)) return i;
    throw new AssertionError(start+" not in "+rows);
  }

  @Test
  public void newsArticleShowsTextPicturesAndComments() throws Exception
  {
    setWifi(true);
    refresh("/breaking/");
    MainActivity a=launch();
    dismissFeatureDialog();
    int hid=headerId("美联储宣布维持利率不变");
    ArticleFragment f=open(a, "即时新闻", hid);
    assertEquals("即时新闻", a.getSupportActionBar().getTitle());
    List<String> rows=rows(list(f));
    // Row order is 0 title with source, 1 first paragraph, 2 a picture not yet downloaded, 3 a
    // link, then the comments, whose header rows start with the reply label.
    assertTrue(rows.get(0), rows.get(0).startsWith("美联储宣布维持利率不变\n来源：路透社 "));
    assertTrue(rows.get(1).startsWith("美联储周三宣布维持基准利率不变。"));
    assertEquals("点击下载图片", rows.get(2));
    assertEquals("声明全文", rows.get(3));
    assertTrue(rows.toString(), rows.contains("意料之中\n继续观望") && rows.get(5).startsWith("跟帖：路人甲"));
    // Opening marks the header read and stores it as the header being read.
    assertEquals(1, DB.instance().getInt(DB._header, "_read", hid));
    assertEquals(hid, Util.instance().getPref(Util.PREF_READING_HEADER, 0));

    // Clicking the link row starts an activity whose data is the link's address.
    list(f).performItemClick(null, 3, 3);
    assertEquals("https://www.example.org/fed", shadowOf(a).getNextStartedActivity().getDataString());

    // a picture whose host can't be reached fails; a click tries again
    final int pid=DB.instance().getInt(DB._article, "_id", "_mime=1 AND reply_id IN (SELECT _id FROM Reply WHERE _header_id="+hid+")");
    String src=DB.instance().getString(DB._article, "_text", pid);
    android.content.ContentValues cv=new android.content.ContentValues();
    cv.put("_text", "http://pictures.example.com/p.jpg");
    DB.instance().getWritableDatabase().update(DB._article._T, cv, "_id="+pid, null);
    list(f).performItemClick(null, 2, 2);
    waitUntil("failure", () -> DB.instance().getInt(DB._article, "_imagestatus", pid)==3);
    cv.put("_text", src);
    DB.instance().getWritableDatabase().update(DB._article._T, cv, "_id="+pid, null);

    // a picture left for later downloads in place when clicked, then opens full screen
    list(f).performItemClick(null, 2, 2);
    final ArticleFragment article=f;
    // A downloaded picture's row text is empty, so that marks the download done; a further click
    // opens ViewImageActivity on the local file.
    waitUntil("picture", () -> rows(list(article)).get(2).isEmpty());
    list(f).performItemClick(null, 2, 2);
    Intent view=shadowOf(a).getNextStartedActivity();
    assertEquals(ViewImageActivity.class.getName(), view.getComponent().getClassName());
    assertTrue(new File(view.getStringExtra(PApp.ARG_LOCAL_FILE)).length()>0);
  }

  @Test
  public void bbsThreadAndBlogDiaryShowTheirTrees() throws Exception
  {
    refresh("/politics/");
    refresh("focus");
    MainActivity a=launch();
    dismissFeatureDialog();
    List<String> rows=rows(list(open(a, "时政", headerId("谈谈今年的经济形势"))));
    assertTrue(rows.get(0).startsWith("谈谈今年的经济形势\n来源：老读者"));
    assertTrue(rows.get(1).startsWith("今年经济形势复杂"));
    // Forum rows put each reply's header row before its text; the last two rows belong to the
    // reply whose text came from its title alone.
    assertTrue(rows.toString(), rows.get(3).startsWith("跟帖：路人甲") && rows.get(4).equals("我觉得还行") && rows.get(6).startsWith("跟帖：张三"));
    assertTrue(rows.toString(), rows.get(rows.size()-2).startsWith("跟帖：李四") && rows.get(rows.size()-1).equals("顶一下"));

    // Back returns to the list, and idling the looper lets the fragment pop finish before the
    // drawer is clicked again.
    a.onBackPressed();
    ShadowLooper.idleMainLooper();
    rows=rows(list(open(a, "博客焦点", headerId("冬日随想"))));
    assertTrue(rows.get(0).startsWith("冬日随想\n来源：东方观察"));
    assertTrue(rows.toString(), rows.contains("窗外下起了雪。") && rows.contains("写得真好"));
  }

  @Test
  public void headerWithoutRepliesIsFetchedWhenOpened() throws Exception
  {
    int cid=categoryId("/politics/");
    new mellania.net_local.BBSCategoryRefresher().run(cid, "http://bbs.creaders.net/politics/");
    Util.instance().setPref("PREF_LAST_CATEGORY", cid);
    MainActivity a=launch();
    dismissFeatureDialog();
    int hid=headerId("周末聊聊旅游");
    assertEquals(0, count("Reply", "_header_id="+hid));
    RecyclerView rv=a.findViewById(R.id.rv);
    // Opens the article directly for a header stored only by the category refresher, so the
    // fragment must fetch the thread itself.
    a.addFragment(ArticleFragment.newInstance(hid));
    final ArticleFragment f=(ArticleFragment)a.getCurrentFragment();
    waitUntil("thread", () -> rows(list(f)).size()>1);
    assertTrue(rows(list(f)).get(1).startsWith("推荐几个好地方"));

    // a blog page without its diary is a failure
    android.content.ContentValues cv=new android.content.ContentValues();
    // Inserts by hand a header at status 1 in the blog category pointing at a blogger's home page
    // instead of a diary; the insert's row id serves as the header id.
    cv.put("category_id", categoryId("focus"));
    cv.put("_url", "http://blog.creaders.net/u/11/");
    cv.put("_title", "东方观察");
    cv.put("_status", 1);
    a.addFragment(ArticleFragment.newInstance((int)DB.instance().getWritableDatabase().insert(DB._header._T, null, cv)));
    waitUntil("failure", () -> ShadowToast.showedToast(a.getString(R.string.e_failure)));
  }

  @Test
  public void menuSharesCopiesReadsAloudAndBookmarks() throws Exception
  {
    // Registers Simplified Chinese with the speech shadow so the engine's language check succeeds.
    ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
    setWifi(true);
    Util.instance().setPref(Util.PREF_WIFI_IMAGE, true);
    refresh("/breaking/");
    // Waits for the single mime-1 picture to reach image status 1, so the full share has a picture
    // to attach.
    waitUntil("pictures", () -> count("Article", "_mime=1 AND _imagestatus=1")==1);
    // Mounted storage plus a provider under the media authority let the picture be written and
    // inserted for the full share.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(LegacyMediaStore.class));
    MainActivity a=launch();
    dismissFeatureDialog();
    int hid=headerId("美联储宣布维持利率不变");
    open(a, "即时新闻", hid);

    menu(a);
    pick(R.string.article_share_link);
    // The started activity wraps the actual share in EXTRA_INTENT, the way a chooser does, so the
    // test unwraps it.
    Intent share=shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The shared link is the category address followed by the header's _nid and .html.
    assertEquals("https://news.creaders.net/breaking/"+DB.instance().getInt(DB._header, "_nid", hid)+".html", share.getStringExtra(Intent.EXTRA_TEXT));
    menu(a);
    pick(R.string.article_share_text);
    share=shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("市场反应平稳") && share.getStringExtra(Intent.EXTRA_TEXT).contains("利率还会再降吗"));
    menu(a);
    pick(R.string.article_share_full);
    share=shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/*", share.getType());
    assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    // Each of the three app-specific shares first asks for confirmation, then sends an intent
    // addressed to the package of one of two messaging apps.
    for (int label : new int[]{R.string.article_share_wechat, R.string.article_share_moment, R.string.article_share_weibo})
    {
      menu(a);
      pick(label);
      click(((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
      share=shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertTrue(share.getPackage().startsWith("com.tencent.mm") || share.getPackage().equals("com.sina.weibo"));
    }
    // without storage no picture can go: the full text goes as text, a moment without a picture
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    // With storage unmounted, the full share falls back to plain text.
    menu(a);
    pick(R.string.article_share_full);
    assertEquals("text/plain", ((Intent)shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    menu(a);
    pick(R.string.article_share_moment);
    click(((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    share=shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

    menu(a);
    pick(R.string.article_copy);
    // The copy dialog's button puts the whole article, starting with the title and source line, on
    // the clipboard.
    click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_copy));
    ClipboardManager cm=(ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE);
    assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith("美联储宣布维持利率不变\n来源：路透社"));

    // the engine reports ready
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
    // Read aloud after init speaks title, source and body as separate utterances.
    menu(a);
    pick(R.string.article_read_aloud);
    List<String> spoken=shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    assertTrue(spoken.toString(), spoken.contains("美联储宣布维持利率不变") && spoken.contains("路透社") && spoken.toString().contains("市场反应平稳"));

    menu(a);
    pick(R.string.article_bookmark);
    // Bookmarking sets the header's status to 5, and the favourites list then holds that single
    // header under its own title.
    assertEquals(5, DB.instance().getInt(DB._header, "_status", hid));
    a.onBackPressed();
    click(a.findViewById(R.id.tv_favorite));
    RecyclerView rv=a.findViewById(R.id.rv);
    assertEquals(1, rv.getAdapter().getItemCount());
    assertEquals("收藏夹", a.getSupportActionBar().getTitle());
  }

  /** The read-aloud button of the action bar, or null when the bar has none. */
  static View readAloudButton(View v)
  {
    // Depth-first search of the view tree; the button is recognised by an item id equal to the
    // string resource R.string.article_read_aloud.
    if (v instanceof ActionMenuItemView && ((ActionMenuItemView)v).getItemData().getItemId()==R.string.article_read_aloud) return v;
    for (int i=0; v instanceof ViewGroup && i<((ViewGroup)v).getChildCount(); i++)
    {
      View b=readAloudButton(((ViewGroup)v).getChildAt(i));
      if (b!=null) return b;
    }
    return null;
  }

  @Test
  public void readAloudButtonSpeaksAndGoesWithItsSetting() throws Exception
  {
    ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
    refresh("/breaking/");
    MainActivity a=launch();
    dismissFeatureDialog();
    int hid=headerId("北方迎来今冬首场大雪");
    open(a, "即时新闻", hid);
    // Calls the shadow's init listener with SUCCESS, as the engine would, before the button is
    // clicked.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
    click(readAloudButton(a.getWindow().getDecorView()));
    List<String> spoken=shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    assertTrue(spoken.toString(), spoken.contains("北方迎来今冬首场大雪") && spoken.toString().contains("多地发布暴雪预警"));

    a.onBackPressed();
    click(a.findViewById(R.id.tv_config));
    ((CheckBox)a.getCurrentFragment().getView().findViewById(R.id.cb_show_voise)).setChecked(false);
    // With cb_show_voise unchecked, the article opened next must have no read-aloud button in the
    // action bar.
    a.onBackPressed();
    ShadowLooper.idleMainLooper();
    open(a, "即时新闻", hid);
    assertNull(readAloudButton(a.getWindow().getDecorView()));
  }

  /** The media store as an app of the manifest's old target sees it: it takes file paths. */
  public static class LegacyMediaStore extends android.content.ContentProvider
  {
    /**
     * query answers with an empty cursor of the requested columns, and delete and update change
     * nothing.
     */
    public boolean onCreate() { return true; }
    public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return new android.database.MatrixCursor(p); }
    public String getType(android.net.Uri u) { return "image/*"; }
    /**
     * The new URI ends in the low 16 bits of the _data path's hash, for example a hash of
     * 0x12345678 gives 22136 (0x5678); a missing _data throws NullPointerException.
     */
    public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return android.net.Uri.withAppendedPath(u, String.valueOf(v.getAsString("_data").hashCode() & 0xffff)); }
    public int delete(android.net.Uri u, String s, String[] a) { return 0; }
    public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void blogMenuSubscribesTheBloggerAndDownloadsPictures() throws Exception
  {
    setWifi(true);
    refresh("focus");
    MainActivity a=launch();
    dismissFeatureDialog();
    int hid=headerId("冬日随想");
    ArticleFragment f=open(a, "博客焦点", hid);
    menu(a);
    pick(R.string.article_subscribe_blogger);
    // Subscribing from a diary stores the blogger as a subscribed category of type 3 with the
    // blogger's name, and the drawer then lists it.
    assertEquals(1, DB.instance().getInt(DB._category, "_subscribed", "_ename='/u/11/' AND _name='东方观察' AND _type=3"));
    assertTrue(texts(a.findViewById(R.id.layout_container)).contains("东方观察"));

    menu(a);
    pick(R.string.article_download_images);
    // The picture is expected in the row right after the paragraph, and its text empties once it
    // is downloaded.
    final int row=row(list(f), "窗外下起了雪")+1;
    final ArticleFragment article=f;
    waitUntil("pictures", () -> rows(list(article)).get(row).isEmpty());

    // the full-screen picture: save, share and long view
    list(f).performItemClick(null, row, row);
    Intent intent=shadowOf(a).getNextStartedActivity();
    // Storage must be mounted for the save to export the picture.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ViewImageActivity v=Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
    // A click on the image opens its menu, and each pick then saves, shares or opens the long
    // view.
    click(v.findViewById(R.id.tiv));
    pick(R.string.image_save);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exported as "));
    click(v.findViewById(R.id.tiv));
    pick(R.string.image_share);
    assertEquals(Intent.ACTION_SEND, ((Intent)shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    click(v.findViewById(R.id.tiv));
    pick(R.string.image_long);
    Intent longView=shadowOf(v).getNextStartedActivity();
    // Choosing the long view finishes the full-screen activity.
    assertTrue(v.isFinishing());
    LongImageActivity l=Robolectric.buildActivity(LongImageActivity.class, longView).setup().get();
    assertTrue(((ListView)l.findViewById(android.R.id.list)).getAdapter().getCount()>0);
  }

  @Test
  public void commentLongClickRepliesOrCopies() throws Exception
  {
    refresh("/breaking/");
    refresh("/politics/");
    MainActivity a=launch();
    dismissFeatureDialog();
    ArticleFragment f=open(a, "即时新闻", headerId("美联储宣布维持利率不变"));
    int r=row(list(f), "意料之中");
    // The long-click listener returns true on a comment row and false on a body row such as
    // position 1.
    assertTrue(list(f).getOnItemLongClickListener().onItemLongClick(list(f), null, r, r));
    pick(R.string.comment_reply);
    CommentDialog d=(CommentDialog)ShadowDialog.getLatestDialog();
    String quote=((TextView)d.findViewById(R.id.edit_text)).getText().toString();
    // The reply quote starts with the commenter's name and a rule, followed by the comment's text.
    assertTrue(quote, quote.startsWith("回复 老读者 -----------\n") && quote.contains("意料之中"));
    d.dismiss();
    assertTrue(list(f).getOnItemLongClickListener().onItemLongClick(list(f), null, r, r));
    pick(R.string.article_copy);
    // Copy from a comment offers rb_selected, and choosing it shows only that comment.
    assertEquals(android.view.View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.rb_selected).getVisibility());
    click(ShadowDialog.getLatestDialog().findViewById(R.id.rb_selected));
    assertTrue(((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.tv_text)).getText().toString().startsWith("跟帖：老读者"));
    assertFalse(list(f).getOnItemLongClickListener().onItemLongClick(list(f), null, 1, 1));

    a.onBackPressed();
    ShadowLooper.idleMainLooper();
    f=open(a, "时政", headerId("谈谈今年的经济形势"));
    r=row(list(f), "就业数据不错");
    list(f).getOnItemLongClickListener().onItemLongClick(list(f), null, r, r);
    pick(R.string.comment_reply);
    // On a forum thread, reply opens BBSPostFragment with the chosen reply's title as its re
    // title.
    BBSPostFragment p=(BBSPostFragment)a.getCurrentFragment();
    assertEquals("我觉得还行", ((TextView)p.getView().findViewById(R.id.tv_re_title)).getText().toString());
  }

  @Test
  public void fontAndLineSpacingRedrawTheArticle() throws Exception
  {
    refresh("/breaking/");
    MainActivity a=launch();
    dismissFeatureDialog();
    ArticleFragment f=open(a, "即时新闻", headerId("北方迎来今冬首场大雪"));
    // Row 1 is built fresh through the adapter before and after the clicks, so the two views
    // reflect the settings at each moment.
    TextView before=(TextView)list(f).getAdapter().getView(1, null, list(f)).findViewById(R.id.tv_text);
    new FontLinespaceDialog(a).show();
    click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_font_plus));
    click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_linespace_plus));
    TextView after=(TextView)list(f).getAdapter().getView(1, null, list(f)).findViewById(R.id.tv_text);
    assertTrue(after.getTextSize()>before.getTextSize());
    assertTrue(after.getLineSpacingMultiplier()>before.getLineSpacingMultiplier());
    // One click raises the font preference, read with default 14, to 15.
    assertEquals(15, Util.instance().getPref(Util.PREF_FONT_SIZE, 14));
  }
}
