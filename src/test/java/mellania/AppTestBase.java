package mellania;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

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
import java.util.function.BooleanSupplier;

import mellania.app.PApp;
import mellania.data.DB;
import mellania.ui.MainActivity;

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
    for (int i=0; i<300; i++)
    {
      try (Socket s=new Socket("bbs.creaders.net", 80)) { return; }
      catch (Exception e) { Thread.sleep(100); }
    }
  }

  protected MainActivity launch()
  {
    ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class).setup();
    ShadowLooper.idleMainLooper();
    return c.get();
  }

  /** Clicks OK on every first-run feature dialog still open. */
  protected void dismissFeatureDialog()
  {
    Dialog d=ShadowDialog.getLatestDialog();
    if (d!=null && d.isShowing() && d.findViewById(mellania.app.R.id.btn_ok)!=null) d.findViewById(mellania.app.R.id.btn_ok).performClick();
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
    NetworkInfo info=ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
      wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf(cm).setActiveNetworkInfo(info);
  }

  protected static void click(View v)
  {
    assertTrue(v.performClick());
    ShadowLooper.idleMainLooper();
  }
}
