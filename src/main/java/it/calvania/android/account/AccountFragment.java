/*
 * Lets a signed-in user change their password, force a network password change, or delete the
 * account. Each button first hides the keyboard, then either validates the form or asks for
 * confirmation in a dialog, and only after that starts a worker thread. Every worker follows the
 * same order: show the blocking progress dialog, make one blocking call on the Account in api with
 * api.sid, report the integer result, then dismiss the dialog. Workers never touch views directly;
 * showProgress, showErrors and showToast each post their work to the UI thread through activity.
 */
package it.calvania.android.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.calvania.account.Account;
import it.calvania.android.ShareActivity;
import it.calvania.calvania.R;

import java.util.ArrayList;

public class AccountFragment extends Fragment {
    EditText oldPassword;
    EditText newPassword;
    EditText repeatPassword;

    Button changePasswordButton;
    Button forceChangeButton;
    Button deleteAccountButton;

    /**
     * Set in onCreate from getActivity(); every post to the UI thread in this class goes through
     * it.
     */
    ShareActivity activity;

    /**
     * Taken from activity.session in onCreate; each worker reads api.sid from it at call time.
     */
    Account api;

    public ProgressDialog progressDialog;

    private void submitPasswordChange(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
                // Results handled below are 1 for success, -1 for a wrong old password, 0 for
                // rejected data and -100 for a connection failure; any other value shows nothing.
                int res = api.changePassword(api.sid, oldPassword.getText().toString(), newPassword.getText().toString());
                String details = "";
                // Holds the fields to flag; for 1 and -100 it stays empty, so the showErrors call
                // below changes nothing.
                ArrayList<EditText> temp = new ArrayList<EditText>();
                switch (res){
                    case -1:  details = "Wrong password"; temp.add(oldPassword); break;
                    // Example: res 0 puts "Please check the data and try again" on both
                    // oldPassword and newPassword, and newPassword ends up focused because it is
                    // flagged last.
                    case  0:  details = "Please check the data and try again"; temp.add(oldPassword); temp.add(newPassword); break;
                }
                if (res == -100){
                    showToast("Error in operation, check the connection, and try again later");
                }
                showErrors(temp, details);
                if (res == 1){
                    showToast("Password changed successfully, please login again");
                }

                showProgress(false);
            }
        }).start();
    }
    /**
     * Checks all three fields without stopping at the first failure, so each field shows its own
     * error at once, and returns true only when every message is empty. Fields that pass have
     * their error cleared and lose focus.
     */
    private boolean validateForm(){
        String oldPasswordErrorMessage = checkPasswordLength(this.oldPassword.getText().toString());
        String newPasswordErrorMessage = checkPasswordLength(this.newPassword.getText().toString());
        // Compares exact strings, so a trailing space in only one field counts as a mismatch.
        String repeatPasswordErrorMessage = !this.newPassword.getText().toString().equals(this.repeatPassword.getText().toString()) ? "The passwords do not match" : "";
        boolean passed = true;
        if (!oldPasswordErrorMessage.equals("")){
            oldPassword.setError(oldPasswordErrorMessage);
            passed = false;
        }
        else {
            oldPassword.setError(null);
            oldPassword.clearFocus();
        }
        if (!newPasswordErrorMessage.equals("")){
            newPassword.setError(newPasswordErrorMessage);
            passed = false;
        }
        else {
            newPassword.setError(null);
            newPassword.clearFocus();
        }
        if (!repeatPasswordErrorMessage.equals("")){
            repeatPassword.setError(repeatPasswordErrorMessage);
            passed = false;
        }
        else {
            repeatPassword.setError(null);
            repeatPassword.clearFocus();
        }
        return passed;
    }
    private void forceChangePassword(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
                // No form input is used here; only api.sid is sent.
                int res = api.remoteLogout(api.sid);
                if (res == -100){
                    showToast("Error in operation, check the connection, and try again later");
                }
                if (res == 1){
                    showToast("Network Password changed successfully, please login again");
                }
                showProgress(false);
            }
        }).start();
    }

    private void showErrors(final ArrayList<EditText> editTexts, final String details){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every field gets the same message, and requestFocus runs in list order, so the
                // last field in the list keeps the focus.
                for (EditText editText: editTexts) {
                    editText.setError(details);
                    editText.requestFocus();
                }
            }
        });
    }

    private void showProgress(final boolean show){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show){
                    progressDialog.show();
                } else {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * password comes from the confirmation dialog and goes straight to api.deleteAccount, without
     * the length check that validateForm applies.
     */
    private void deleteAccount(final String password){
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
                int res = api.deleteAccount(api.sid, password);
                if (res == -1){
                    showToast("Wrong password, please try again");
                }
                if (res == -100){
                    showToast("Error in operation, check the connection, and try again later");
                }
                if (res == 1){
                    showToast("Account deleted successfully");
                }
                showProgress(false);
            }
        }).start();
    }

    private void showToast(final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String checkPasswordLength(String password){
        // Boundary: 6 characters gives the error, while 7 gives the empty string that validateForm
        // treats as passing.
        return (password.length() <= 6) ? "Password is too short: min 7 characters" : "";
    }

    public AccountFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        // Relies on activity being set in onCreate before this runs. The dialog cannot be
        // cancelled by the user; only showProgress(false) closes it, which each worker calls as
        // its last step.
        progressDialog =  new ProgressDialog(activity);
        progressDialog.setMessage("Please wait..");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);


        oldPassword = (EditText) view.findViewById(R.id.oldpassword);
        newPassword = (EditText) view.findViewById(R.id.newpassword);
        repeatPassword = (EditText) view.findViewById(R.id.repeatpassword);

        changePasswordButton = (Button) view.findViewById(R.id.changepassword);
        forceChangeButton = (Button) view.findViewById(R.id.forcechange);
        deleteAccountButton = (Button) view.findViewById(R.id.deleteaccount);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard when a view has focus; the null check avoids calling
                // getWindowToken when no view has focus. The other two button handlers start with
                // the same step.
                View focus = activity.getCurrentFocus();
                if (focus != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                // A failed check only marks fields, and no request is started.
                if (validateForm()){
                    submitPasswordChange();
                }
            }
        });

        forceChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View focus = activity.getCurrentFocus();
                if (focus != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Confirm");
                builder.setMessage("If you Force the network password change, you need to relogin on all your devices,\nAre you sure?");

                // The confirmation dialog is dismissed before the worker starts, so only the
                // progress dialog is on screen while remoteLogout runs.
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        forceChangePassword();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View focus = activity.getCurrentFocus();
                if (focus != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Its text is read only when Delete is pressed; Cancel discards it.
                final EditText passwordInput = new EditText(activity);
                builder.setTitle("Confirm");
                builder.setMessage("This action is not reversible, if you delete your account you lost all your upgrade (if bought),\nAre you sure?" +
                        "\n\nInsert your password here:");
                // Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD masks the typed
                // characters.
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                builder.setView(passwordInput);

                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteAccount(passwordInput.getText().toString());
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The object from getActivity() must be a ShareActivity, or this cast throws
        // ClassCastException.
        // session is read once here and kept in api.
        this.activity = (ShareActivity) this.getActivity();
        this.api = activity.session;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
