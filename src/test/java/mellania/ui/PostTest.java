/*
 * Tests posting from the app: the login dialog, comments on news and blog articles, a BBS reply
 * with a picked picture, a blog post, and the cases where a post is refused. Most tests store an
 * account with account(), load a category with refresh(), launch the main activity, open an
 * article through ArticleTest.open and pick a command from its menu. Posting finishes later, so
 * waitUntil polls for the toast or screen that marks the end. Results are checked in toasts,
 * preferences, article list rows and the Reply and Article tables.
 */
package mellania.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import mellania.AppTestBase;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostTest extends AppTestBase
{
  /**
   * Sets the text of an EditText inside the dialog, found by view id.
   */
  static void type(Dialog d, int id, String text)
  {
    ((EditText)d.findViewById(id)).setText(text);
  }

  /**
   * Stores the username and password that the posting code reads from preferences; the tests then
   * expect rows saved under the user reader.
   */
  static void account()
  {
    Util.instance().setPref("USERNAME", "reader");
    Util.instance().setPref("PASSWORD", "secret123");
  }

  @Test
  public void loginDialogLogsInAndShowsTheName() throws Exception
  {
    final MainActivity a=launch();
    dismissFeatureDialog();
    click(a.findViewById(R.id.iv_logo));
    Dialog d=ShadowDialog.getLatestDialog();
    type(d, R.id.edit_uname, "reader");
    // With a name but no password, the dialog refuses at once with the password toast.
    click(d.findViewById(R.id.btn_login));
    assertTrue(ShadowToast.showedToast(a.getString(R.string.e_passwd)));
    type(d, R.id.edit_passwd, "wrong");
    click(d.findViewById(R.id.btn_login));
    // A wrong password shows the login toast after the attempt ends, and USERNAME stays empty, so
    // a failed login saves nothing.
    waitUntil("refusal", () -> ShadowToast.showedToast(a.getString(R.string.e_login)));
    assertEquals("", Util.instance().getPref("USERNAME", ""));

    type(d, R.id.edit_passwd, "secret123");
    click(d.findViewById(R.id.btn_login));
    // A correct login shows the name in the drawer, saves the password and closes the dialog.
    waitUntil("login", () -> ((TextView)a.findViewById(R.id.tv_username)).getText().toString().equals("reader"));
    assertEquals("secret123", Util.instance().getPref("PASSWORD", ""));
    assertTrue(!d.isShowing());

    // Clicking the shown name reopens the dialog, and an empty name is refused with its own toast.
    click(a.findViewById(R.id.tv_username));
    d=ShadowDialog.getLatestDialog();
    type(d, R.id.edit_uname, "");
    click(d.findViewById(R.id.btn_login));
    assertTrue(ShadowToast.showedToast(a.getString(R.string.e_uname)));
  }

  @Test
  public void newsCommentIsPostedWithSignatureAndShown() throws Exception
  {
    account();
    refresh("/breaking/");
    final MainActivity a=launch();
    dismissFeatureDialog();
    final int hid=headerId("北方迎来今冬首场大雪");
    final ArticleFragment f=ArticleTest.open(a, "即时新闻", hid);
    menu(a);
    pick(R.string.article_comment);
    Dialog d=ShadowDialog.getLatestDialog();
    // An empty text is refused with the message-body toast.
    click(d.findViewById(R.id.btn_post));
    assertTrue(ShadowToast.showedToast(a.getString(R.string.e_msgbody)));
    type(d, R.id.edit_text, "注意出行安全");
    // Typing alone stores the draft, before any post.
    assertEquals("注意出行安全", Util.instance().getPref(CommentDialog.PREF_SAVED_DRAFT, ""));
    type(d, R.id.edit_owner, "小米");
    click(d.findViewById(R.id.btn_post));
    waitUntil("comment", () -> ShadowToast.showedToast(a.getString(R.string.comment_comment_done)));
    // After a successful post the draft is cleared to an empty string; the default x tells a
    // cleared draft apart from a missing one.
    assertEquals("", Util.instance().getPref(CommentDialog.PREF_SAVED_DRAFT, "x"));
    assertEquals("小米", Util.instance().getPref("PREF_SEND_FROM_OWNER", ""));
    // With the attach box left at its default, the shown text gets a second line, a signature that
    // includes the owner typed above, and one Reply row is stored for the user.
    assertTrue(ArticleTest.rows(ArticleTest.list(f)).toString(), ArticleTest.rows(ArticleTest.list(f)).contains("注意出行安全\n(发自小米的安卓手机)"));
    assertEquals(1, count("Reply", "_header_id="+hid+" AND _user='reader'"));

    // a sent text is kept as the next draft when asked
    menu(a);
    pick(R.string.article_comment);
    d=ShadowDialog.getLatestDialog();
    ((CheckBox)d.findViewById(R.id.cb_attach)).setChecked(false);
    ((CheckBox)d.findViewById(R.id.cb_save_sent)).setChecked(true);
    type(d, R.id.edit_text, "再说一句");
    click(d.findViewById(R.id.btn_post));
    assertEquals("再说一句", Util.instance().getPref(CommentDialog.PREF_SAVED_DRAFT, ""));
  }

  @Test
  public void blogCommentIsPostedAndShown() throws Exception
  {
    account();
    refresh("focus");
    final MainActivity a=launch();
    dismissFeatureDialog();
    final int hid=headerId("山中小记");
    final ArticleFragment f=ArticleTest.open(a, "博客焦点", hid);
    menu(a);
    pick(R.string.article_comment);
    Dialog d=ShadowDialog.getLatestDialog();
    ((CheckBox)d.findViewById(R.id.cb_attach)).setChecked(false);
    type(d, R.id.edit_text, "风景真美");
    click(d.findViewById(R.id.btn_post));
    waitUntil("comment", () -> ArticleTest.rows(ArticleTest.list(f)).contains("风景真美"));
    assertEquals(1, count("Reply", "_header_id="+hid+" AND _user='reader'"));
  }

  @Test
  public void commentWithAWrongPasswordFails() throws Exception
  {
    Util.instance().setPref("USERNAME", "reader");
    Util.instance().setPref("PASSWORD", "wrong");
    refresh("focus");
    final MainActivity a=launch();
    dismissFeatureDialog();
    int hid=headerId("山中小记");
    ArticleTest.open(a, "博客焦点", hid);
    menu(a);
    pick(R.string.article_comment);
    Dialog d=ShadowDialog.getLatestDialog();
    type(d, R.id.edit_text, "风景真美");
    click(d.findViewById(R.id.btn_post));
    // The stored wrong password makes the post fail with a Login failed toast, and no Reply row is
    // stored.
    waitUntil("refusal", () -> ShadowToast.showedToast("Login failed"));
    assertEquals(0, count("Reply", "_header_id="+hid+" AND _user='reader'"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void bbsReplyUploadsPicturePostsAndCloses() throws Exception
  {
    account();
    refresh("/politics/");
    final MainActivity a=launch();
    dismissFeatureDialog();
    final int hid=headerId("谈谈今年的经济形势");
    ArticleTest.open(a, "时政", hid);
    menu(a);
    pick(R.string.article_reply_bbs);
    BBSPostFragment p=(BBSPostFragment)a.getCurrentFragment();
    android.view.View v=p.getView();
    // The reply screen shows the title of the header being answered.
    assertEquals("谈谈今年的经济形势", ((TextView)v.findViewById(R.id.tv_re_title)).getText().toString());
    click(v.findViewById(R.id.ib_submit));
    // Submitting with no subject is refused with the subject toast.
    assertTrue(ShadowToast.showedToast(a.getString(R.string.e_subject)));

    ((EditText)v.findViewById(R.id.edit_subject)).setText("经济会好起来");
    ((EditText)v.findViewById(R.id.edit_text)).setText("我很乐观");
    // a picture that gives no file is not added
    click(v.findViewById(R.id.ib_add_image));
    // A content address that the app cannot turn into a file shows the failure toast and adds no
    // picture.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/images/9")));
    assertTrue(ShadowToast.showedToast(a.getString(R.string.e_failure)));
    click(v.findViewById(R.id.ib_add_image));
    // The file is written after the pick intent starts but before its result is delivered, so it
    // exists when the app reads the result.
    File picture=new File(a.getCacheDir(), "pick.png");
    try (FileOutputStream out=new FileOutputStream(picture))
    {
      android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
    }
    Intent pick=shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    ShadowLooper.idleMainLooper();
    click(v.findViewById(R.id.ib_submit));
    // The post fragment closes back to the article once the reply is sent. The saved Reply row has
    // status 2 and a floor of two zeros, a digit and a dot, for example 003.
    waitUntil("reply", () -> a.getCurrentFragment() instanceof ArticleFragment);
    int rid=DB.instance().getInt(DB._reply, "_id", "_header_id="+hid+" AND _user='reader'");
    assertTrue(rid>0);
    assertEquals(2, DB.instance().getInt(DB._reply, "_status", rid));
    String floor=DB.instance().getString(DB._reply, "_floor", rid);
    assertTrue(floor, floor.matches("00[0-9]\\."));
    // The subject is stored as article part 1, and the picture as a part with _mime 2 whose text
    // is the uploaded image's address.
    assertEquals("经济会好起来", DB.instance().getString(DB._article, "_text", "reply_id="+rid+" AND _sequence=1"));
    assertTrue(DB.instance().getString(DB._article, "_text", "reply_id="+rid+" AND _mime=2").startsWith("http://bbs.creaders.net/img/up"));
    assertTrue(ArticleTest.rows(ArticleTest.list((ArticleFragment)a.getCurrentFragment())).contains("我很乐观"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void blogPostIsBuiltOnEachSubmitAndItsDialogGoes() throws Exception
  {
    account();
    final MainActivity a=launch();
    dismissFeatureDialog();
    // The blog post fragment is added directly for the category whose _ename is /bolun/, with no
    // article opened.
    a.addFragment(mellania.ui_local.BlogPostFragment.newInstance(categoryId("/bolun/")));
    android.view.View v=a.getCurrentFragment().getView();
    ((EditText)v.findViewById(R.id.edit_subject)).setText("冬天");
    ((CheckBox)v.findViewById(R.id.cb_attach)).setChecked(false);
    ((EditText)v.findViewById(R.id.edit_text)).setText("下雪了");
    click(v.findViewById(R.id.ib_add_image));
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/images/9")));
    assertTrue(ShadowToast.showedToast(a.getString(R.string.e_failure)));
    // Each submit builds the post again from the fields. Both runs must close the latest dialog,
    // and neither may show the message-body toast.
    for (int i=0; i<2; i++)
    {
      click(v.findViewById(R.id.ib_submit));
      waitUntil("post "+i, () -> !ShadowDialog.getLatestDialog().isShowing());
      assertFalse(ShadowToast.showedToast(a.getString(R.string.e_msgbody)));
    }

    // a picture gone by the time of the submit fails its upload
    File picture=new File(a.getCacheDir(), "gone.png");
    // An empty file is enough here. It is picked and then deleted before the submit, and
    // assertTrue confirms that the delete happened.
    new FileOutputStream(picture).close();
    click(v.findViewById(R.id.ib_add_image));
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    assertTrue(picture.delete());
    click(v.findViewById(R.id.ib_submit));
    // The missing file makes the upload fail with a toast, and the dialog still closes.
    waitUntil("upload failure", () -> ShadowToast.showedToast("File upload failure") && !ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void bbsReplyWithNothingToSendIsRefused() throws Exception
  {
    account();
    refresh("/politics/");
    final MainActivity a=launch();
    dismissFeatureDialog();
    int hid=headerId("谈谈今年的经济形势");
    // The reply targets the first floor, 001., so the fragment shows the reply-to-reply label.
    int rid=DB.instance().getInt(DB._reply, "_id", "_header_id="+hid+" AND _floor='001.'");
    a.addFragment(BBSPostFragment.newInstance(categoryId("/politics/"), rid));
    android.view.View v=a.getCurrentFragment().getView();
    assertEquals(a.getString(R.string.post_bbs_reply_reply), ((TextView)v.findViewById(R.id.tv_re_title_label)).getText().toString());
    ((EditText)v.findViewById(R.id.edit_subject)).setText("空的");
    ((CheckBox)v.findViewById(R.id.cb_attach)).setChecked(false);
    // With only a subject, no text and no signature, the submit is refused with the message-body
    // toast and no Reply row is saved.
    click(v.findViewById(R.id.tv_submit));
    waitUntil("refusal", () -> ShadowToast.showedToast(a.getString(R.string.e_msgbody)));
    assertEquals(0, count("Reply", "_header_id="+hid+" AND _user='reader'"));
  }
}
