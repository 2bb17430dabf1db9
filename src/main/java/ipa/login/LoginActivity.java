/*
 * Runs the login form. Each tap checks the two fields locally, then sends one asynchronous login
 * through the subclass's API client. The callback either hands over to showContent or keeps the
 * form up with a toast.
 */
package ipa.login;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.unfollowallapp.R;

import ipa.callback.LoginCallback;
import ipa.instagram.InstagramApi;
import ipa.object.LoginResponse;

/**
 * The login screen. Subclasses give the API client and the toast, and show their content once
 * somebody is logged in.
 */
public abstract class LoginActivity extends Activity {

    public abstract InstagramApi getInstagram();

    public abstract void toast(String message);

    public abstract void showContent();

    /**
     * Both fields must be filled; an empty one gets its error and no request is made. A response
     * without a logged-in user shows the server's message, or login_error, and the screen stays.
     */
    public void showLoginLayout() {
        // Replaces the content view first, so the field lookups below find this layout's views.
        setContentView(R.layout.login);
        final EditText username = findViewById(R.id.username);
        final EditText password = findViewById(R.id.password);
        Button login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Username is checked first, so with both fields empty only its error shows.
                if (username.getText().toString().isEmpty()) {
                    username.setError(getString(R.string.error_username));
                    return;
                }
                if (password.getText().toString().isEmpty()) {
                    password.setError(getString(R.string.error_password));
                    return;
                }
                // The client is fetched from the subclass on each tap rather than kept, and the
                // fields are read again here.
                getInstagram().loginAsync(LoginActivity.this, username.getText().toString(),
                        password.getText().toString(), new LoginCallback() {
                    @Override
                    public void onResult(LoginResponse response) {
                        // Success means only that logged_in_user is present; a null response falls
                        // through to the generic error.
                        if (response != null && response.getLogged_in_user() != null) {
                            showContent();
                        } else if (response != null && response.getMessage() != null) {
                            toast(response.getMessage());
                        } else {
                            toast(getString(R.string.login_error));
                        }
                    }
                });
            }
        });
    }
}
