/*
 * Dialog that asks for a username and password, prefilled from saved preferences, checks them with
 * Login.testAndLogin and passes the result to the listener given to the constructor. On success
 * the dialog closes before the listener is told; on failure it stays open so the user can try
 * again.
 */
package mellania.ui_local;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.Util;
import mellania.net.NetProcessListener;
import mellania.net_local.Login;
import mellania.ui.MainActivity;

public class LoginDialog extends Dialog implements View.OnClickListener {
    public static final String TAG = "LoginDialog";

    private ProgressDialog _progress;
    /**
     * May be null; each callback checks before forwarding.
     */
    private NetProcessListener _external_listener;

    public LoginDialog(Context context, NetProcessListener listener) {
        super(context);

        _external_listener = listener;
        setContentView(R.layout.d_login_native);
        setTitle(R.string.app_name);

        String username = Util.instance().getPref(Util.PREF_USERNAME, "");
        if(!username.isEmpty()) {
            EditText edit = (EditText)findViewById(R.id.edit_uname);
            edit.setText(username);
            // With a saved username the field is filled and its input type set to TYPE_NULL, so
            // the soft keyboard offers no typing for it.
            edit.setInputType(InputType.TYPE_NULL);
        }

        EditText edit = (EditText)findViewById(R.id.edit_passwd);
        String password = Util.instance().getPref(Util.PREF_PASSWORD, "");
        edit.setText(password);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_cancel){
            dismiss();
            return;
        }
        String username = ((EditText)findViewById(R.id.edit_uname))
                .getText().toString();
        String password = ((EditText)findViewById(R.id.edit_passwd))
                .getText().toString();

        // Both fields are checked before any network call or progress dialog.
        if(username.isEmpty()){
            Util.instance().showToast(R.string.e_uname);
            return;
        }
        if(password.isEmpty()){
            Util.instance().showToast(R.string.e_passwd);
            return;
        }

        CheckBox chk_remember = (CheckBox)findViewById(R.id.cb_passwd_remember);
        // The password is stored only when the box is checked; leaving it unchecked does not clear
        // a password saved earlier.
        if(chk_remember.isChecked()) {
            Util.instance().setPref(Util.PREF_PASSWORD, password);
        }

        // The progress dialog uses MainActivity._instance as its context rather than this dialog's
        // context.
        _progress = ProgressDialog.show(MainActivity._instance,
                PApp.instance().getString(R.string.app_name),
                PApp.instance().getString(R.string.comment_test_login));
        new Login().testAndLogin(username, password, new NetProcessListener() {
            @Override
            public void onSuccess() {
                _progress.dismiss();
                _progress = null;
                // Progress is closed first, then this dialog, then the caller is notified.
                dismiss();
                if(_external_listener != null)
                    _external_listener.onSuccess();
            }

            @Override
            public void onFailure(String msg) {
                _progress.dismiss();
                _progress = null;
                if(_external_listener != null)
                    _external_listener.onFailure(msg);
            }

            @Override
            public void onStep(String msg) {
                // Step messages from Login replace the progress dialog's text.
                _progress.setMessage(msg);
            }
        });
    }
}
