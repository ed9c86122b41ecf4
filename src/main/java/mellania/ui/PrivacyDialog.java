/*
 * Simple dialog titled with the app name that shows the privacy layout and closes when its OK
 * button is clicked.
 */
package mellania.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import mellania.app.R;

//Show privacy
public class PrivacyDialog extends Dialog implements View.OnClickListener
{
	public PrivacyDialog(Context context)
	{
		super(context);
		setTitle(R.string.app_name);
		setContentView(R.layout.d_privacy);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	public void onClick(View source) {dismiss();}
}
