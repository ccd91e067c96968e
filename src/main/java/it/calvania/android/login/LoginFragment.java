/*
 * Runs the sign-in screen: the sign-in button disables the form, shows a blocking spinner and
 * calls the session login on a background thread. The login result picks the next step, opening
 * the devices screen on success or clearing the password after a rejection. Register swaps in the
 * registration fragment, and the username field is prefilled with the session's last username.
 */
package it.calvania.android.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.calvania.android.ShareActivity;
import it.calvania.android.devices.DevicesFragment;
import it.calvania.android.register.RegisterFragment;
import it.calvania.android.util.DeviceUtils;
import it.calvania.calvania.R;

import java.io.IOException;

public class LoginFragment extends Fragment {
	
	ShareActivity shareActivity;
	
    public AutoCompleteTextView usernameField;
    public EditText passwordField;
    public Button signInButton;
    public Button registerButton;
    public ProgressDialog progressDialog;
    
    
    
    private void openDevicesScreen(){
    	shareActivity.showFragment(DevicesFragment.class);
    	shareActivity.updateMenuForAccount();
    }    
        
    
    private void attemptLogin(){
    	
    	// Stays 0 if login throws IOException, which only re-enables the form, with no message.
    	int status = 0;
    	
    	try{
            // Blocking network call, run on the thread started by the sign-in button; the device
            // serial is sent along with the credentials.
            status = shareActivity.session.login(usernameField.getText().toString(), passwordField.getText().toString(),DeviceUtils.getSerialNumber());        	            
    	} catch (IOException e){
    		e.printStackTrace();
    	}
        
        
        // Re-enables the form after every outcome, success included, before any screen change.
        setLoading(false);
        
        // 1 means accepted and -1 rejected credentials; any other value just leaves the form
        // usable.
        if (status == 1){
        	      	
        	openDevicesScreen();
        	
        } else if (status == -1){
                    	
        	showToast("Invalid username or password, try again.");        	
        	// This runs on the worker thread, so the view change must be posted to the UI thread.
        	shareActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					passwordField.setText("");
				}
			});
        	
        }
        
        
        
    }	    

    
    private void showToast(final String message){
    	shareActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(shareActivity,message,Toast.LENGTH_LONG).show();
			}
		});
    }
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		
        // The dialog cannot be cancelled by the user, so only setLoading(false) dismisses it.
        progressDialog = new ProgressDialog(shareActivity);
        progressDialog.setMessage("Please wait..");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        
        System.out.println("ewdwdadwadaw");
		
		
		usernameField = (AutoCompleteTextView) v.findViewById(R.id.username);
		passwordField = (EditText) v.findViewById(R.id.password);
		registerButton = (Button) v.findViewById(R.id.register);
		signInButton = (Button) v.findViewById(R.id.sign_in);
		
		signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	                            	
              // Called on the UI thread, so runOnUiThread disables the form at once, before the
              // thread starts, and a second tap cannot launch another login.
              setLoading(true);
              (new Thread(new Runnable() {
				@Override
				public void run() {
					attemptLogin();
				}
              })).start();
              
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	
            	shareActivity.showFragment(RegisterFragment.class);
            }
        });
        
        
        String lastUsername = shareActivity.session.username;        
        // session.username must be non-null here; an empty one leaves the field blank.
        if (!lastUsername.equals("")){
        	usernameField.setText(lastUsername);
        	usernameField.clearFocus();
        }
		
		
		
		
		
		return v;
	}
	
	
	@Override
	public void onAttach(Context context) {		
		super.onAttach(context);		
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Set before onCreateView, which needs it for the dialog and the session; the host must be
		// a ShareActivity.
		shareActivity = (ShareActivity) getActivity();				
	}	
	
	
	public void setLoading(final boolean loading){
		// Callable from any thread because all view work is posted to the UI thread.
		shareActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {				
				if (loading){
	                usernameField.setEnabled(false);
	                passwordField.setEnabled(false);
	                signInButton.setEnabled(false);
	                registerButton.setEnabled(false);
	                progressDialog.show();	       	
				} else {
	                usernameField.setEnabled(true);
	                passwordField.setEnabled(true);
	                signInButton.setEnabled(true);
	                registerButton.setEnabled(true);
	                progressDialog.dismiss();				
				}
				
				
			}
		});

	}

	@Override
	public void onStart() {		
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	
}
