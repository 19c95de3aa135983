/*
 * Lets the user set, change or clear the password kept in the shared database's userInfo. When no
 * password is stored, the old-password field is hidden; otherwise Save first checks that field
 * against the stored value. With an old password entered and both new fields empty,
 * ClearPasswordDialog asks for confirmation. If the new fields match and are not empty, a hint is
 * required; saveNewPassword then writes on a background thread behind a progress dialog and closes
 * the screen. Each failed check puts an error on one field and moves focus to it.
 */
package app.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dv.pv.activity.EditPasswordActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.gs.saveitplus.R;

import java.lang.ref.WeakReference;

public class PasswordFragment extends Fragment {
	EditText oldPassword;
	EditText newPassword;
	EditText confirmPassword;
	EditText hint;
	/**
	 * Built in onCreateView; shown while the save thread runs and dismissed on the UI thread
	 * afterwards.
	 */
	ProgressDialog progressDialog;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.change_password, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Assigned on each failing path before the shared requestFocus call below; the paths that
		// save or open a dialog break out first.
		EditText requestFocus;
		switch (item.getItemId()) {
            case R.id.menu_password_discard:
                Activity activity = getActivity();
                // An EditPasswordActivity host closes through closePasswordScreen; any other host
                // is finished.
                if (activity instanceof EditPasswordActivity) {
                    ((EditPasswordActivity) activity).closePasswordScreen();
                } else {
                    activity.finish();
                }
                break;
            case R.id.menu_password_save:

                String old = oldPassword.getText().toString();
                // The comparison runs only when the field is visible; with no stored password the
                // field is gone, so any old text passes.
                if (oldPassword.getVisibility() == View.VISIBLE && !old.equals(RecordsListActivity.database.userInfo.password))
                {
                    // Empty input gets the "enter old password" error instead of the mismatch
                    // error.
                    if (TextUtils.isEmpty(old))
                        oldPassword.setError(getString(R.string.enter_old_password));
                    else
                        oldPassword.setError(getString(R.string.password_mismatch));
                    requestFocus = oldPassword;
                }
                else
                {


                    String newpass = newPassword.getText().toString();
                    String confirm = confirmPassword.getText().toString();
                    String hintText = hint.getText().toString();
                    // For example, old "abc" with new and confirm blank opens the dialog; with old
                    // also blank, the next branch finds "" equal to "" and saves an empty
                    // password.
                    if (TextUtils.isEmpty(newpass) && TextUtils.isEmpty(confirm) && !TextUtils.isEmpty(old)) {
                        ClearPasswordDialog dlg = new ClearPasswordDialog();
                        // The weak reference lets the dialog reach this fragment without keeping
                        // it alive; the target fragment is the fallback when the dialog is
                        // recreated and owner starts null.
                        dlg.owner = new WeakReference<>(this);
                        dlg.setTargetFragment(this, 0);
                        dlg.show(getActivity().getSupportFragmentManager(), "");
                        break;

                    } else if(newpass.equals(confirm)){

                        // A non-empty new password needs a hint; an empty one is saved without a
                        // hint.
                        if ((!TextUtils.isEmpty(newpass) && TextUtils.isEmpty(hintText))) {
                            requestFocus = hint;
                            hint.setError(getString(R.string.give_hint));
                        } else {
                            saveNewPassword();
                            break;
                        }

                    }
                    else {
                        // Reached when the two entries differ, for example new "abc" and confirm
                        // "abd".
                        requestFocus = confirmPassword;
                        confirmPassword.setError(getString(R.string.pwd_err_msg));
                    }
                }
                // Reached only by the failing paths, each of which has set requestFocus.
                requestFocus.requestFocus();
                break;
        }
			return super.onOptionsItemSelected(item);
	}

    public static class ClearPasswordDialog extends DialogFragment {

        WeakReference<PasswordFragment> owner;

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // After recreation this field is null, so the fragment set as the target in
            // onOptionsItemSelected is used.
            if (owner == null) owner = new WeakReference<>((PasswordFragment) getTargetFragment());
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.confirm))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.password_cleared_alert)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Saves the empty new-password field, which clears the password.
                            owner.get().saveNewPassword();
                        }

                    })
                    .create();
        }
    }

    private void saveNewPassword() {
        // The text is read on the UI thread before the worker starts, because views must not be
        // touched from another thread.
        final String newpass = newPassword.getText().toString();
        final String hintText = hint.getText().toString();
        progressDialog.show();
        // The screen that asked is kept, as the fragment may be detached before the save ends.
        final Activity host = getActivity();
        new Thread() {
            public void run() {

                // Runs off the UI thread; the closing step below is queued only after this call
                // returns.
                RecordsListActivity.database.updateUserInfo(null, newpass, hintText);
                host.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Activity a = host;
                        // Same closing rule as the Discard action.
                        if (a instanceof EditPasswordActivity)
                            ((EditPasswordActivity) a).closePasswordScreen();
                        else
                            a.finish();
                    }
                });
            }

            ;
        }.start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.set_password);

        View frag = inflater.inflate(R.layout.changepassword, null);
        oldPassword = (EditText) frag.findViewById(R.id.old_password);
        newPassword = (EditText) frag.findViewById(R.id.new_password);
        confirmPassword = (EditText) frag.findViewById(R.id.confirm_password);
        hint = (EditText) frag.findViewById(R.id.hint);

        String password = RecordsListActivity.database.userInfo.password;
        // A null or empty stored password hides the old field and its container, which also skips
        // the old-password check in Save.
        if (password == null || password.equals("")) {
            frag.findViewById(R.id.old_pwd_container).setVisibility(View.GONE);
            oldPassword.setVisibility(View.GONE);
        }

        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss it while the save is still running.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.saving));

        return frag;
    }
}
