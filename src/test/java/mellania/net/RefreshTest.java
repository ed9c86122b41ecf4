package mellania.net;

import android.content.ContentValues;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mellania.AppTestBase;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;
import mellania.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RefreshTest extends AppTestBase
{
  static void subscribe(String ename)
  {
    ContentValues cv=new ContentValues();
    cv.put("_subscribed", 1);
    DB.instance().getWritableDatabase().update(DB._category._T, cv, "_ename=?", new String[]{ename});
  }

  @Test
  public void drawerRefreshRunsTheWholeChain() throws Exception
  {
    setWifi(true);
    Util.instance().setPref(Util.PREF_WIFI_IMAGE, true);
    subscribe("/politics/");
    subscribe("/world/");
    MainActivity a=launch();
    dismissFeatureDialog();
    click(a.findViewById(R.id.tv_refresh));
    assertTrue(ShadowToast.showedToast(a.getString(R.string.refresh_news_start_text)));
    waitUntil("LAST_UPDATE", () -> !Util.instance().getPref("LAST_UPDATE", "").isEmpty());

    int news=categoryId("/breaking/");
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

    waitUntil("images", () -> count("Article", "_mime IN (1,2,3,5) AND _imagestatus IN (2,4,5)")==0);
    assertEquals(0, count("Article", "_mime IN (1,2,3,5) AND _imagestatus<>1"));
    assertTrue(new File(Util.instance().getStorage(), "P"+DB.instance().getInt(DB._article, "_id", "_mime=1")+".jpg").length()>0);
    assertEquals(1, DB.instance().getInt(DB._header, "_imagegood", fed));
    RecyclerView rv=a.findViewById(R.id.rv);
    assertEquals(2, rv.getAdapter().getItemCount());
  }

  @Test
  public void picturesStayPendingWithoutTheWifiPictureSetting() throws Exception
  {
    setWifi(true);
    new NewsTextRefresher(false, categoryId("/breaking/")).kickOff();
    waitUntil("news", () -> count("Header", "_status=2")==2);
    assertEquals(1, count("Article", "_mime=1 AND _imagestatus=4"));
    int fed=DB.instance().getInt(DB._header, "_id", "_title='美联储宣布维持利率不变'");
    assertEquals(1, DB.instance().getInt(DB._header, "_imagepending", fed));
  }
}
