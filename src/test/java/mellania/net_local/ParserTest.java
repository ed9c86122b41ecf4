/*
 * Runs the local-site refreshers for news, forum and blog categories and checks what their parsers
 * store. The tests cover which rows are kept or skipped, how a forum thread's reply tree becomes
 * floors, and how a header whose page lacks its content block is left. floor rebuilds the body of
 * the reply with a given floor key by joining the mime-0 articles stored under it.
 */
package mellania.net_local;

import org.junit.Test;

import mellania.AppTestBase;
import mellania.data.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ParserTest extends AppTestBase
{
  static String floor(int hid, String floor)
  {
    // group_concat with an empty separator joins every mime-0 article of the reply; the floor is
    // spliced into the SQL inside quotes, so it must contain no quote. An empty floor selects the
    // thread's own post.
    return DB.instance().getString(DB._article, "group_concat(_text, '')", "_mime=0 AND reply_id=(SELECT _id FROM Reply WHERE _header_id="+hid+" AND _floor='"+floor+"')").trim();
  }

  @Test
  public void newsListsOfBothStylesSkipVideoAndOldRows() throws Exception
  {
    refresh("/breaking/");
    refresh("/world/");
    assertEquals(2, count("Header", "category_id="+categoryId("/breaking/")));
    assertEquals(2, count("Header", "category_id="+categoryId("/world/")));
    // Video links and the old item must be dropped from every category, not only from the two just
    // refreshed.
    assertEquals(0, count("Header", "_url LIKE 'https://video.%' OR _title='一周前的旧闻'"));
  }

  @Test
  public void bbsTreeGivesFloorsStickyAndEmptyReplies() throws Exception
  {
    refresh("/politics/");
    int hid=headerId("谈谈今年的经济形势");
    assertEquals("今年经济形势复杂，大家怎么看？", floor(hid, ""));
    assertEquals("我觉得还行就业数据不错。", floor(hid, "001."));
    assertTrue(floor(hid, "001.001.").startsWith("同意楼上"));
    // a reply without a body is done from the tree alone, its title as its text
    assertEquals("顶一下", floor(hid, "002."));
    assertEquals(2, DB.instance().getInt(DB._reply, "_status", "_header_id="+hid+" AND _floor='002.'"));
    assertEquals(1, DB.instance().getInt(DB._header, "_sticky", headerId("版规：请文明发言")));
    // headerId gives 0 here, so the old thread was never stored.
    assertEquals(0, headerId("十天前的老帖"));
  }

  @Test
  public void aThreadListedAgainUnderAnotherAddressIsSkipped() throws Exception
  {
    int cid=categoryId("/politics/");
    BBSCategoryRefresher r=new BBSCategoryRefresher();
    // Fills the category first so the stored thread's _nid can be used in the crafted page.
    r.run(cid, "http://bbs.creaders.net/politics/");
    int n=count("Header", "category_id="+cid);
    int nid=DB.instance().getInt(DB._header, "_nid", headerId("周末聊聊旅游"));
    // A one-row thread table in the listing's layout whose link points at the same trd_id with an
    // extra page parameter, giving a new address for a thread already stored.
    String page="<table id=\"thread_content\"><tbody><tr><td><table class=\"thread_bgcolor\"><tbody><tr><td></td></tr>"
      +"<tr><td></td><td><a href=\"bbsviewer.php?trd_id="+nid+"&page=2\">周末聊聊旅游</a><a href=\"/u\">张三</a></td><td>2099-01-01</td><td>5</td></tr>"
      +"</tbody></table></td></tr></tbody></table>";
    // The page is fed straight to the response callback, encoded as GBK, without any network; the
    // header count must not change.
    r.onSuccess(200, null, page.getBytes("GBK"));
    assertEquals(n, count("Header", "category_id="+cid));
  }

  @Test
  public void pagesWithoutTheirBlockLeaveTheHeaderForLater() throws Exception
  {
    int cid=categoryId("/breaking/");
    new NewsCategoryRefresher().run(cid, "https://news.creaders.net/breaking/");
    int hid=headerId("北方迎来今冬首场大雪");
    // The category page is given as the header's page; it lacks the article block, so the header
    // stays at status 1 with no replies.
    new NewsHeaderRefresher().run(hid, "https://news.creaders.net/breaking/");
    assertEquals(1, DB.instance().getInt(DB._header, "_status", hid));
    assertEquals(0, count("Reply", "_header_id="+hid));

    int bid=categoryId("/politics/");
    new BBSCategoryRefresher().run(bid, "http://bbs.creaders.net/politics/");
    int tid=headerId("周末聊聊旅游");
    // runSync fetches the thread synchronously from an address with no page, which leaves the
    // header at status 4.
    new BBSHeaderRefresher().runSync(tid, "http://bbs.creaders.net/politics/missing.php");
    // the error status is fetched again by the next refresh
    assertEquals(4, DB.instance().getInt(DB._header, "_status", tid));
  }
}
