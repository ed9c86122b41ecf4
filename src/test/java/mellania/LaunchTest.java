/*
 * Launches the main activity once and checks the first screen. The drawer container lists the
 * news, forum and blog category labels, the current fragment is a HeaderFragment whose list has an
 * adapter, and the action bar shows the breaking-news category's title.
 */
package mellania;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;

import mellania.app.R;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestBase
{
  @Test
  public void launchShowsDrawerCategoriesAndHeaderList() throws Exception
  {
    MainActivity a=launch();
    ViewGroup host=a.findViewById(R.id.layout_container);
    ArrayList<String> texts=new ArrayList<String>();
    // Only direct TextView children of the container are collected, so a label nested inside a
    // child layout would not be seen by this loop.
    for (int i=0; i<host.getChildCount(); i++)
      if (host.getChildAt(i) instanceof TextView) texts.add(((TextView)host.getChildAt(i)).getText().toString());
    assertTrue(texts.toString(), texts.contains("新闻") && texts.contains("即时新闻") && texts.contains("论坛") && texts.contains("热帖") && texts.contains("博客") && texts.contains("博论"));
    assertTrue(a.getCurrentFragment() instanceof HeaderFragment);
    RecyclerView rv=a.findViewById(R.id.rv);
    assertTrue(rv.getAdapter()!=null);
    assertEquals("即时新闻", a.getSupportActionBar().getTitle());
  }
}
