/*
 * Reads both fields on every click. Login passes them to AuthenticationController, and signup
 * passes them as the mail and pwd extras so SignupActivity can prefill its fields. The activity
 * registers on the default EventBus in onCreate and unregisters in onDestroy. Its
 * AuthenticationEvent handler replaces the whole task with MainActivity when LOGGED_WITH_PARSE
 * arrives, and every other event type is ignored.
 */
package fr.zaldevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import fr.zaldevex.R;
import fr.zaldevex.controller.AuthenticationController;
import fr.zaldevex.event.AuthenticationEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Email and password login. It stays registered while SignupActivity runs above it, so the login
 * that ends a signup, and the signup's errors, land here.
 */
public class LoginActivity extends BaseActivity {

    private EditText emailEdit;
    private EditText passwordEdit;
    private View loginButton;
    private View signupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailEdit = (EditText) findViewById(R.id.email_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        signupButton = findViewById(R.id.signup_button);
        signupButton.setOnClickListener(this);

        // Registering is also what lets BaseActivity's UiEvent handler show this screen's toasts
        // and progress.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        String mail = emailEdit.getText().toString();
        String pwd = passwordEdit.getText().toString();
        if (v == loginButton) {
            hideKeyboard();
            AuthenticationController.getInstance().parseLogin(mail, pwd);
        } else if (v == signupButton) {
            Intent i = new Intent(this, SignupActivity.class);
            i.putExtra("mail", mail);
            i.putExtra("pwd", pwd);
            startActivity(i);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onEvent(AuthenticationEvent e) {
        if (e.getType() == AuthenticationEvent.LOGGED_WITH_PARSE) {
            Intent i = new Intent(this, MainActivity.class);
            // Clearing the task removes this screen and any SignupActivity above it, so back from
            // the main screen does not return to login.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }
}
