/*
 * Sign-in screen: it checks that both fields are filled, signs in with Firebase email and
 * password, and on success records this device under shops/<uid>/token before opening Loading.
 * Loading then chooses between the main screen and the approval wait in Token.
 */
package com.evsavo.root.ublock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.evsavo.root.ublock.Api.getuid;

public class Login extends Activity{
    /**
     * Looked up again on every button press in log_in rather than once in onCreate.
     */
    private EditText UserId, userPass;
    private Button Login;
    private ProgressDialog progress;
    private FirebaseAuth auth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Login = findViewById(R.id.login);
        progress = new ProgressDialog(this);

        Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log_in();
            }
        });

    }

    /**
     * The user id field is passed as the email; both values are trimmed first, so input of only
     * spaces counts as empty and shows a toast instead of starting a sign-in.
     */
    public void log_in(){
        UserId = findViewById(R.id.userId);
        userPass = findViewById(R.id.password);
        String userid = UserId.getText().toString().trim();
        String password = userPass.getText().toString().trim();

        if(TextUtils.isEmpty(userid)){
            Toast.makeText(this,"User id Required", Toast.LENGTH_LONG).show();
        }else if(TextUtils.isEmpty(password)){
            Toast.makeText(this,"Password Required", Toast.LENGTH_LONG).show();
        }else{
            progress.setMessage("Loging.......");
            progress.show();
            auth = FirebaseAuth.getInstance();
            // The completion listener runs on the main thread, so it may dismiss the dialog and
            // start activities directly.
            auth.signInWithEmailAndPassword(userid, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if(task.isSuccessful()){
                        progress.dismiss();
                        // finish only marks this activity to close; the rest of the callback still
                        // runs and starts Loading.
                        finish();

                        // The uid is read only after sign-in has succeeded, when a current user
                        // exists.
                        DatabaseReference fb = FirebaseDatabase.getInstance().getReference("shops/"+ new getuid().uid());
                        String android_id = Settings.Secure.getString(getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                        // Both writes are started but not awaited, so Loading opens without
                        // waiting for them; ServerValue.TIMESTAMP is replaced by the server's time
                        // in milliseconds since the epoch.
                        fb.child("token").child(android_id).child("id").setValue(android_id);
                        fb.child("token").child(android_id).child("time").setValue(ServerValue.TIMESTAMP);


                        startActivity(new Intent(Login.this, Loading.class));
                        Toast.makeText(Login.this, "Login sucess", Toast.LENGTH_LONG).show();
                    }else{
                        progress.dismiss();
                        Toast.makeText(Login.this, "Unnable to Login", Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

    }
}
