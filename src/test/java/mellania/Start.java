/*
 * Launches the app under native graphics and lays the window out at a fixed 1080 by 1920 size. It
 * draws the window into a bitmap and writes it as a PNG, printing every visible non-empty text in
 * view-tree order. If a dialog is showing after launch, it is drawn centred over a darkened screen
 * on the same bitmap, and its texts are printed after the screen's.
 */
package mellania;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import mellania.ui.MainActivity;

/**
 * The start: launches the app as a phone would (README: mvn -q test -Dtest=Start), then saves a
 * picture of the screen to target/screen.png and prints the texts on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase
{
  @Test
  public void start() throws Exception
  {
    MainActivity a=launch();
    // Advances the main looper's clock by two seconds and runs what falls due, so tasks delayed
    // during launch have run before the view is measured.
    ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    View decor=a.getWindow().getDecorView();
    int w=1080, h=1920;
    decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, w, h);
    Bitmap bmp=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas=new Canvas(bmp);
    decor.draw(canvas);
    System.out.println("== screen ==");
    print(decor);
    Dialog d=ShadowDialog.getLatestDialog();
    if (d!=null && d.isShowing())
    {
      View dv=d.getWindow().getDecorView();
      // The dialog gets exactly four fifths of the width, 1080*4/5 = 864 pixels, and at most the
      // screen's height, so it can stay shorter than the screen.
      dv.measure(View.MeasureSpec.makeMeasureSpec(w*4/5, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
      dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
      canvas.drawARGB(120, 0, 0, 0);
      // Centres the dialog: with 864 pixels of width the left offset is (1080-864)/2 = 108, and
      // the vertical offset comes from its measured height.
      canvas.translate((w-dv.getMeasuredWidth())/2f, (h-dv.getMeasuredHeight())/2f);
      dv.draw(canvas);
      System.out.println("== dialog ==");
      print(dv);
    }
    try (FileOutputStream out=new FileOutputStream("target/screen.png"))
    {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved target/screen.png");
  }

  static void print(View v)
  {
    // Returning here also skips every child, so a hidden container prints nothing of its subtree.
    if (v.getVisibility()!=View.VISIBLE) return;
    if (v instanceof TextView && ((TextView)v).getText().length()>0) System.out.println(((TextView)v).getText());
    if (v instanceof ViewGroup)
      for (int i=0; i<((ViewGroup)v).getChildCount(); i++) print(((ViewGroup)v).getChildAt(i));
  }
}
