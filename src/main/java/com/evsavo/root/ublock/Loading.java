/*
 * Splash screen that decides where the app goes at start. With no signed-in user it opens Login;
 * otherwise it shows the logo, reads shops/<uid>/allowed once and calls move() only when this
 * device's Android ID is a key there. move() waits ten seconds, reads the shop's storage choice,
 * saves a matching video folder under "location" and opens MainActivity. Unlisted devices and
 * refused reads go to Token. fb and fbAuth are set in onCreate and reused by move(), so move()
 * depends on onCreate reaching its signed-in branch.
 */
package com.evsavo.root.ublock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evsavo.root.ublock.Api.getuid;

public class Loading extends Activity {

    /**
     * Points at shops/<uid> for the signed-in user; set only on the signed-in path and read by
     * both database listeners.
     */
    DatabaseReference fb;
    FirebaseAuth fbAuth;
    /**
     * Created by move(); stays null when move() is never reached, which onDestroy checks before
     * using it.
     */
    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        fbAuth = FirebaseAuth.getInstance();
        // The uid lookup below needs a current user, so this check must come first; finish keeps
        // the splash out of the back stack.
        if(fbAuth.getCurrentUser() == null){
            startActivity(new Intent(Loading.this, Login.class));
            finish();
        }else {

            fb = FirebaseDatabase.getInstance().getReference("shops/" + new getuid().uid());
            ImageView logo = findViewById(R.id.ublock);
            // DATA keeps the unmodified source data in Glide's disk cache rather than transformed
            // copies.
            RequestOptions request = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);


            Glide.with(this)
                    .load(R.drawable.starup)
                    .apply(request)
                    .into(logo);


            // Hide the status and navigation bars.
            hide();

            // Reads once per launch, so later changes to allowed are not seen by this screen.
            fb.child("allowed").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The Android ID is the key looked up under allowed, the same value Login
                    // writes under token and Token displays.
                    String android_id = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (dataSnapshot != null){
                        // A missing allowed node gives a snapshot with no children, so it lands in
                        // the else branch like an unlisted device.
                        if(dataSnapshot.hasChild(android_id)){
                            move();
                        }else{
                           finish();
                           startActivity(new Intent(getApplicationContext(), Token.class));
                        }

                    }else {
                        finish();
                        startActivity(new Intent(getApplicationContext(), Token.class));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A refused read counts as not approved yet.
                    finish();
                    startActivity(new Intent(getApplicationContext(), Token.class));
                }
            });

        }

    }


    /**
     * Delays 10000 ms (ten seconds) before any navigation, then checks sign-in again because the
     * user may have signed out during the wait.
     */
    public void move(){
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(fbAuth.getCurrentUser() != null) {
                    // storage holds the shop's media location choice as a string, which selects
                    // the folder path saved below.
                    fb.child("storage").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String check = dataSnapshot.getValue(String.class);
                            SharedPreferences store = getSharedPreferences("storage", MODE_PRIVATE);
                            SharedPreferences.Editor editor = store.edit();
                            Intent i;

                            // An absent value behaves like "internal": both save <external
                            // storage>/Download/videos/.
                            if (check == null) {
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/videos/";
                                editor.putString("location", path);
                                // commit writes synchronously, so the path is stored before
                                // MainActivity is started.
                                editor.commit();
                                i = new Intent(Loading.this, MainActivity.class);
                                startActivity(i);
                                finish();

                            } else if (check.equals("internal")) {

                                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/videos/";
                                editor.putString("location", path);
                                editor.commit();
                                i = new Intent(Loading.this, MainActivity.class);
                                startActivity(i);
                                finish();

                            } else if (check.equals("usb")) {
                                // Reaches the USB disk by climbing one level above the primary
                                // external storage directory; a root of /storage/emulated/0 gives
                                // /storage/emulated/0/../usb_storage/USB_DISK0/udisk0/Download/videos/.
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/../usb_storage/USB_DISK0/udisk0/Download/videos/";
                                editor.putString("location", path);
                                editor.commit();
                                i = new Intent(Loading.this, MainActivity.class);
                                startActivity(i);
                                finish();

                            } else if (check.equals("sdcard")) {
                                i = new Intent(Loading.this, MainActivity.class);
                                // Same one-level climb as the usb case, but into external_sd.
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/../external_sd/Download/videos/";
                                editor.putString("location", path);
                                editor.commit();
                                startActivity(i);
                                finish();

                            } else {
                                // Any other string writes no path, so MainActivity opens with
                                // whatever location an earlier launch stored, if any.
                                i = new Intent(Loading.this, MainActivity.class);
                                startActivity(i);
                                finish();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // As for an unknown value: the saved location stays.
                            startActivity(new Intent(Loading.this, MainActivity.class));
                            finish();
                        }
                    });
                }else{
                    startActivity(new Intent(Loading.this, Login.class));
                    finish();
                }
            }
        }, 10000);
    }
    /**
     * A splash left during the wait opens nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Passing null clears every pending runnable and message on this handler, including
            // the ten-second task.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void hide(){
        View decorView = getWindow().getDecorView();
        // With no immersive flag set, the system shows the bars again on the first user touch.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

}
