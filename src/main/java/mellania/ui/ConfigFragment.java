/*
 * A settings screen that copies stored preferences into checkboxes and number fields when its view
 * is created, and writes them back in onStop. The refresh interval is stored in milliseconds but
 * edited in whole hours. Each keep-days field has its own default. Bad numeric input is dropped,
 * not reported. Toggling the retry-picture box counts clicks in _count, and set counts unlock
 * debug switches.
 */
package mellania.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Monitor;
import mellania.common.Util;

public class ConfigFragment extends Fragment implements CompoundButton.OnCheckedChangeListener
{
    private CheckBox _cb_mobile_text, _cb_mobile_image, _cb_wifi_image;
    private CheckBox _cb_mobile_image_on_demand, _cb_wifi_image_on_demand;
    private CheckBox _cb_sd_card, _cb_local_time, _cb_retry_picture, _cb_pull_refresh;
    private CheckBox _cb_bbs_refresh_old;
    private CheckBox _cb_show_voise, _cb_tts_continue, _cb_read_comment;
    private CheckBox _cb_swipe_delete;
    private EditText _edit_interval;
    private EditText _edit_keep_days_news, _edit_keep_days_bbs, _edit_keep_days_blog;
    /**
     * Counts retry-picture toggles for this fragment instance only; a new instance starts again at
     * 0.
     */
    private int _count = 0;

    /**
     * Holds no arguments, so every instance starts from the stored preferences alone.
     */
    public static Fragment newInstance() { return new ConfigFragment(); }
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle savedInstanceState)
    {
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        View v = li.inflate(R.layout.f_config, vg, false);

        _cb_mobile_text = v.findViewById(R.id.cb_mobile_text);
        _cb_mobile_text.setChecked(Util.instance().getPref(Util.PREF_MOBILE_TEXT, true));
        _cb_mobile_image = v.findViewById(R.id.cb_mobile_image);
        _cb_mobile_image.setChecked(Util.instance().getPref(Util.PREF_MOBILE_IMAGE, false));
        _cb_wifi_image = v.findViewById(R.id.cb_wifi_image);
        _cb_wifi_image.setChecked(Util.instance().getPref(Util.PREF_WIFI_IMAGE, false));
        _cb_mobile_image_on_demand = v.findViewById(R.id.cb_mobile_image_on_demand);
        _cb_mobile_image_on_demand.setChecked(Util.instance().getPref(Util.PREF_MOBILE_IMAGE_ON_DEMAND, true));
        _cb_wifi_image_on_demand = v.findViewById(R.id.cb_wifi_image_on_demand);
        _cb_wifi_image_on_demand.setChecked(Util.instance().getPref(Util.PREF_WIFI_IMAGE_ON_DEMAND, true));
        _cb_swipe_delete = v.findViewById(R.id.cb_swipe_delete);
        _cb_swipe_delete.setChecked(Util.instance().getPref(Util.PREF_SWIPE_DELETE, true));

        _edit_interval = v.findViewById(R.id.edit_interval);
        // Converts stored milliseconds to hours with integer division, so a stored 90 minutes
        // shows as 1 and an unset value shows as 1.
        int interval = (int)(Util.instance().getPref(Util.PREF_INTERVAL, Util.MILLISECONDS_PER_HOUR)/Util.MILLISECONDS_PER_HOUR);
        _edit_interval.setText(Integer.toString(interval));
        _edit_keep_days_news = v.findViewById(R.id.edit_keep_days_news);
        // Defaults differ per kind: news 1 day, bbs 2, blog 5.
        int keep_days = Util.instance().getPref(Util.PREF_KEEP_DAYS, 1);
        _edit_keep_days_news.setText(Integer.toString(keep_days));
        _edit_keep_days_bbs = v.findViewById(R.id.edit_keep_days_bbs);
        keep_days = Util.instance().getPref(Util.PREF_KEEP_DAYS_BBS, 2);
        _edit_keep_days_bbs.setText(Integer.toString(keep_days));
        _edit_keep_days_blog = v.findViewById(R.id.edit_keep_days_blog);
        keep_days = Util.instance().getPref(Util.PREF_KEEP_DAYS_BLOG, 5);
        _edit_keep_days_blog.setText(Integer.toString(keep_days));
        _cb_sd_card = v.findViewById(R.id.cb_sd_card);
        _cb_sd_card.setChecked(Util.instance().getPref(Util.PREF_SAVE_TO_SD, true));
        _cb_local_time = v.findViewById(R.id.cb_local_time);
        _cb_local_time.setChecked(Util.instance().getPref(Util.PREF_SHOW_LOCAL_TIME, true));
        _cb_retry_picture = v.findViewById(R.id.cb_retry_picture);
        _cb_retry_picture.setChecked(Util.instance().getPref(Util.PREF_RETRY_PICTURE, true));
        // The listener is attached after the initial setChecked, so loading the saved state does
        // not count toward _count.
        _cb_retry_picture.setOnCheckedChangeListener(this);
        _cb_pull_refresh = v.findViewById(R.id.cb_pull_refresh);
        _cb_pull_refresh.setChecked(Util.instance().getPref(Util.PREF_PULL_REFRESH, true));
        _cb_bbs_refresh_old = v.findViewById(R.id.cb_bbs_refresh_old);
        _cb_bbs_refresh_old.setChecked(Util.instance().getPref(PApp.PREF_BBS_REFRESH_OLD, true));
        _cb_show_voise = v.findViewById(R.id.cb_show_voise);
        _cb_show_voise.setChecked(Util.instance().getPref(Util.PREF_SHOW_VOISE, true));
        _cb_tts_continue = v.findViewById(R.id.cb_tts_continue);
        _cb_tts_continue.setChecked(Util.instance().getPref(Util.PREF_TTS_CONTINUE, true));
        _cb_read_comment = v.findViewById(R.id.cb_read_comment);
        _cb_read_comment.setChecked(Util.instance().getPref(Util.PREF_READ_COMMENT, true));

        return v;
    }
    /**
     * Saves on onStop and not on each change, so edits are stored whenever the fragment stops, not
     * only when leaving the screen.
     */
    public void onStop()
    {
        super.onStop();

        Util.instance().setPref(Util.PREF_MOBILE_IMAGE, _cb_mobile_image.isChecked());
        Util.instance().setPref(Util.PREF_MOBILE_TEXT, _cb_mobile_text.isChecked());
        Util.instance().setPref(Util.PREF_WIFI_IMAGE, _cb_wifi_image.isChecked());
        // An empty or non-numeric entry throws inside parseInt and is ignored, leaving the stored
        // preference unchanged. The same holds for the three keep-days fields.
        try
        {
            int hours = Integer.parseInt(_edit_interval.getText().toString());
            long ms = hours*Util.MILLISECONDS_PER_HOUR;
            // Monitor.setInterval is called only when the new hour count differs from the stored
            // interval, so saving an unchanged value does not call it again.
            if(ms != Util.instance().getPref(Util.PREF_INTERVAL, Util.MILLISECONDS_PER_HOUR))
            {
                Monitor.setInterval(PApp.instance(), ms);
            }
        }
        catch(Exception e){}
        try
        {
            int keep_days = Integer.parseInt(_edit_keep_days_news.getText().toString());
            // Any value that parses is stored, including zero.
            Util.instance().setPref(Util.PREF_KEEP_DAYS, keep_days);
        }
        catch(Exception e){}
        try
        {
            int keep_days = Integer.parseInt(_edit_keep_days_bbs.getText().toString());
            Util.instance().setPref(Util.PREF_KEEP_DAYS_BBS, keep_days);
        }
        catch(Exception e){}
        try
        {
            int keep_days = Integer.parseInt(_edit_keep_days_blog.getText().toString());
            Util.instance().setPref(Util.PREF_KEEP_DAYS_BLOG, keep_days);
        }
        catch(Exception e){}
        Util.instance().setPref(Util.PREF_SAVE_TO_SD, _cb_sd_card.isChecked());
        Util.instance().setPref(Util.PREF_RETRY_PICTURE, _cb_retry_picture.isChecked());
        Util.instance().setPref(Util.PREF_SHOW_LOCAL_TIME, _cb_local_time.isChecked());
        Util.instance().setPref(Util.PREF_WIFI_IMAGE_ON_DEMAND, _cb_wifi_image_on_demand.isChecked());
        Util.instance().setPref(Util.PREF_MOBILE_IMAGE_ON_DEMAND, _cb_mobile_image_on_demand.isChecked());
        Util.instance().setPref(Util.PREF_PULL_REFRESH, _cb_pull_refresh.isChecked());
        Util.instance().setPref(PApp.PREF_BBS_REFRESH_OLD, _cb_bbs_refresh_old.isChecked());
        Util.instance().setPref(Util.PREF_SHOW_VOISE, _cb_show_voise.isChecked());
        Util.instance().setPref(Util.PREF_TTS_CONTINUE, _cb_tts_continue.isChecked());
        Util.instance().setPref(Util.PREF_READ_COMMENT, _cb_read_comment.isChecked());
        Util.instance().setPref(Util.PREF_SWIPE_DELETE, _cb_swipe_delete.isChecked());
    }
    // Toggling the retry-picture box repeatedly unlocks hidden debug switches
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        _count += 1;
        // At the 10th toggle, file logging is turned on. At the 20th, the always-show-own-ad
        // preference flips. Later toggles do nothing, since _count only grows.
        if(_count == 10)
        {
            LogDog.instance().enableFile(true);
            Util.instance().showToast("File mode=true");
        }
        else if(_count == 20)
        {
            // Flips the stored value rather than setting true, so reaching 20 again on a new
            // fragment instance switches it back.
            boolean mode = !Util.instance().getPref(MyAds.PREF_ALWAYS_SHOW_MYAD, false);
            Util.instance().setPref(MyAds.PREF_ALWAYS_SHOW_MYAD, mode);
            Util.instance().showToast("Always show myAd="+mode);
        }
    }
}
