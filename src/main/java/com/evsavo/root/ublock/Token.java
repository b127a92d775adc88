/*
 * Approval wait screen: it shows this device's Android ID as a reference and listens on
 * shops/<uid>/allowed until that ID appears as a key, then hands over to Loading, which reads
 * allowed again before going on. Without a signed-in user it opens Login instead.
 */
package com.evsavo.root.ublock;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evsavo.root.ublock.Api.getuid;

public class Token extends AppCompatActivity {

    FirebaseAuth fbAuth;
    /**
     * Kept as fields so onDestroy can detach the listener from the same reference it was added to.
     */
    DatabaseReference allowed;
    ValueEventListener approval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);
        check();
    }

    public void check(){

        fbAuth = FirebaseAuth.getInstance();
        // Guards the uid lookup below, which needs a signed-in user.
        if(fbAuth.getCurrentUser() == null){
            startActivity(new Intent(getApplicationContext(), Login.class));
            finish();
        }else {
            TextView ref_id = findViewById(R.id.ref_id);
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            ref_id.setText("Reference ID: " + android_id);
            String useruid = new getuid().uid();

            // addValueEventListener keeps listening, so adding the ID under allowed moves this
            // screen on without a restart; onDestroy removes the listener.
            allowed = FirebaseDatabase.getInstance().getReference("shops/" + useruid).child("allowed");
            approval = allowed.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Called with the current data at once and again on each change; until the key
                    // exists nothing happens and the screen keeps waiting.
                    if (dataSnapshot != null && dataSnapshot.hasChild(android_id)) {
                        finish();
                        startActivity(new Intent(getApplicationContext(), Loading.class));
                    }

                }
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // allowed stays null when check sent the user to Login, so there is no listener to remove.
        if (allowed != null) {
            allowed.removeEventListener(approval);
        }
    }
}
