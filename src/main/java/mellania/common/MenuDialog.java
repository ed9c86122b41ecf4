/*
 * Shows menu items in a dialog list, each an icon and a label given as resource ids, and reports
 * the tapped item to a MenuListener. The constructor turns the parallel res and labels arrays into
 * row maps, which a SimpleAdapter binds through a custom ViewBinder. A tap dismisses the dialog
 * before the listener is called.
 */
package mellania.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuDialog extends Dialog implements AdapterView.OnItemClickListener {
    public static final String TAG = "mellania.MenuDialog";
    private static final String RESOURCE_ID = "RESOURCE_ID";
    private static final String LABEL = "LABEL";
    private List<HashMap<String, Object>> _data = new ArrayList<HashMap<String, Object>>();

    public interface MenuListener {
        public void menuSelectd(int seq, int res,int label);
    }

    private MenuListener _listener = null;

    /**
     * The layout must contain a ListView with id android.R.id.list, and labels needs at least as
     * many entries as res. streamView is the row layout, and resView and labelView are found
     * inside it.
     */
    public MenuDialog(Context context, int layout, int[] res, int labels[], int streamView, int resView, int labelView) {
        super(context);

        setContentView(layout);
        final ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(this);

        HashMap<String, Object> map;
        for (int i = 0; i < res.length; i++)
        {
            map = new HashMap<String, Object>();
            map.put(RESOURCE_ID, res[i]);
            map.put(LABEL, labels[i]);
            _data.add(map);
        }

        MenuAdapter adapter = new MenuAdapter(context, streamView, resView, labelView);
        lv.setAdapter(adapter);
    }

    public void setListener(MenuListener listener) {
        _listener = listener;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        this.dismiss();
        if (_listener != null) {
            // Reports the row position plus that row's ids: with res {A, B} and labels {X, Y},
            // tapping the second row calls menuSelectd(1, B, Y).
            _listener.menuSelectd(position, (Integer)_data.get(position).get(RESOURCE_ID),(Integer)_data.get(position).get(LABEL));
        }
    }


    private class MenuAdapter extends SimpleAdapter{
        public MenuAdapter(Context context,int streamView, int resView, int labelView) {
            super(context, _data, streamView, new String[]{RESOURCE_ID,  LABEL},  new int[]{resView,  labelView});

            setViewBinder(new ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data,
                        String textRepresentation) {
                    // The values are resource ids, so images load through setImageResource and
                    // text through setText(int). Returning true for every view skips
                    // SimpleAdapter's default binding.
                    if (view instanceof ImageView) {
                        ImageView iv = (ImageView) view;
                        iv.setImageResource((Integer) data);
                    }else if (view instanceof TextView) {
                        TextView tv = (TextView) view;
                        tv.setText((Integer) data);
                    }
                    return true;
                }
                });
        }

    }
}
