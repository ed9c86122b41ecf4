/*
 * Shows a titled dialog built from a layout the caller supplies. Pressing its OK button closes the
 * dialog and then notifies the listener, if one was given.
 */
package mellania.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import mellania.app.R;

public class AdvertiseDialog extends Dialog implements View.OnClickListener
{
    public interface OkListener
    {
	void okClicked();
    }

    private OkListener _listener;

    public AdvertiseDialog(Context context, int layout_id, OkListener listener)
    {
        super(context);
        setContentView(layout_id);
        _listener = listener;
        setTitle(R.string.app_name);

        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // The dialog is dismissed before the callback runs, so the listener can open other UI
        // without this dialog still showing.
        dismiss();
        if (_listener != null)
        {
            _listener.okClicked();
        }
    }
}
