/*
 * Provides the sign-up screen shown inside a ShareActivity. onCreate takes the host and its
 * session, and onCreateView builds the progress dialog and wires the register button. A click
 * hides the keyboard, runs validateForm, and only if every check passes starts register. The
 * worker thread reads the EditText contents itself and hands every visible change back through
 * runOnUiThread. After a successful registration it logs in with the same credentials and switches
 * the host to the devices fragment.
 */
package it.calvania.android.register;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.calvania.account.Account;
import it.calvania.android.ShareActivity;
import it.calvania.android.devices.DevicesFragment;
import it.calvania.android.util.DeviceUtils;
import it.calvania.calvania.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Registration form. Fields are checked locally first; then accountClient.register runs on a
 * worker thread, and its result code picks the messages shown.
 */
public class RegisterFragment extends Fragment {

    ShareActivity shareActivity;
    EditText usernameField, passwordField, repeatPasswordField;

    public ProgressDialog progressDialog;

    Button registerButton;

    Account accountClient;

    /**
     * Runs all three checks even after one fails, so every bad field shows its error at once. Only
     * a username error takes focus.
     */
    private boolean validateForm() {
        boolean canLogin = true;

        String usernameError = checkUsername(usernameField.getText().toString());

        if(!usernameError.equals("")) {
            usernameField.setError(usernameError);
            usernameField.requestFocus();
            canLogin = false;
        } else {
            usernameField.setError(null);
            usernameField.clearFocus();
        }

        String passwordError = checkPassword(passwordField.getText().toString());

        if(!passwordError.equals("")) {
            passwordField.setError(passwordError);
            canLogin = false;
        } else {
            passwordField.setError(null);
            passwordField.clearFocus();
        }

        // This compares the raw texts, so an empty password and an empty repeat still match here;
        // checkPassword rejects that case.
        if(!passwordField.getText().toString().equals(repeatPasswordField.getText().toString())) {
            repeatPasswordField.setError("The passwords do not match");
            canLogin = false;
        } else {
            repeatPasswordField.setError(null);
            repeatPasswordField.clearFocus();
        }

        return canLogin;
    }

    /**
     * Runs the registration call off the UI thread. The dialog and toasts go through setLoading and
     * showToast, which post to the UI thread.
     */
    private void register() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                setLoading(true);

                int result = accountClient.register(usernameField.getText()
                                .toString(),
                        passwordField.getText().toString());

                String errorText = "";
                ArrayList<EditText> fieldsToSetError = new ArrayList<>();

                // Result codes -1, -22, -23 and 0 mark fields with a message. Any other code
                // leaves the list empty, so the UI update below changes nothing.
                switch (result) {
                    case -1:
                        fieldsToSetError.add(usernameField);
                        errorText = "Username already used";
                        break;
                    case -22:
                        fieldsToSetError.add(usernameField);
                        errorText = "Error in username: min 4 - max 30 characters";
                        break;
                    case -23:
                        fieldsToSetError.add(passwordField);
                        errorText = "Password too short: min 7 characters";
                        break;
                    case 0:
                        fieldsToSetError.add(usernameField);
                        fieldsToSetError.add(passwordField);
                        errorText = "Please check the data and try again";
                        break;

                }

                // -100 is reported only as a toast, with no field errors.
                if (result == -100) {
                    showToast("Error in registration, check the connection, and try again later");

                }

                // The fields are views, so their errors are set on the UI thread.
                final String fieldError = errorText;
                shareActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (EditText f: fieldsToSetError) {
                            f.setError(fieldError);
                        }
                    }
                });

                // On result 1 the worker thread logs in with the same username, password and
                // device serial, then switches the host to DevicesFragment before the dialog is
                // dismissed.
                if(result == 1) {
                    showToast("Registered successfully");

                    // A failed session.login is only printed. The devices screen is still
                    // shown.
                    try {
                            shareActivity.session.login(usernameField
                                            .getText()
                                            .toString(),
                                    passwordField.getText()
                                            .toString(),
                                    DeviceUtils.getSerialNumber());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    shareActivity.showFragment(DevicesFragment.class);

                }
                // Reached for every result code, so the non-cancelable dialog opened at the start
                // always gets dismissed.
                setLoading(false);
            }
        }).start();
    }

    /**
     * Posts to the UI thread, because register calls this from its worker thread.
     */
    private void setLoading(final boolean loading) {
        shareActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    progressDialog.show();
                } else {
                    progressDialog.dismiss();
                }

            }
        });
    }

    private void showToast(final String msg) {
        shareActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(shareActivity, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Accepts lengths 4 to 30. Example: "abc" (3) fails as too short, and a 31-character name
     * fails as too long. An empty result means the value is valid.
     */
    private String checkUsername(String username) {
        String errorString = "";

        if (username.length() <= 3)
            errorString = "Username is too short: min 4 characters";
        else if (username.length() > 30)
            errorString = "Username is too long: max 30 characters";

        return errorString;
    }

    /**
     * Accepts 7 characters or more. Example: "secret1" (7) passes and "secret" (6) fails.
     */
    private String checkPassword(String password) {
        String errorString = "";

        if (password.length() <= 6)
            errorString = "Password is too short: min 7 characters";

        return errorString;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        // The dialog cannot be cancelled by touch or back, so only setLoading(false) closes it
        // while registration runs.
        progressDialog = new ProgressDialog(shareActivity);
        progressDialog.setMessage("Please wait..");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        usernameField = (EditText) rootView.findViewById(R.id.username);
        passwordField = (EditText) rootView.findViewById(R.id.password);
        repeatPasswordField = (EditText) rootView.findViewById(R.id.repeatpassword);

        registerButton = (Button) rootView.findViewById(R.id.register);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard from whichever view currently has focus, if any, before
                // the form is checked.
                View view = shareActivity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) shareActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                if (validateForm()) {
                    register();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the host is a ShareActivity. Its session is
        // also used after a successful registration.
        shareActivity = (ShareActivity) getActivity();
        accountClient = shareActivity.session;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
