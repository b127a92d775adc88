/*
 * Turns the device into a full-screen signage player driven by the Firebase Realtime Database node
 * "shops/<uid>". Value listeners copy image, slide, ad, schedule and product data into fields and
 * adapters. Handler loops rotate local videos, downloaded ad videos, remote images and product
 * carousels; the mode string `type`, or the current schedule entry's `schtype`, chooses which loop
 * runs. Each play call saves its index in the "Shared" preferences and sets `duration`, the delay
 * before its loop posts again. A mode change in the database restarts the activity.
 */
package com.evsavo.root.ublock;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.evsavo.root.ublock.Api.getuid;
import com.evsavo.root.ublock.Array.getAds;
import com.evsavo.root.ublock.Array.getMulti;
import com.evsavo.root.ublock.Array.getSchedule;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

public class MainActivity extends AppCompatActivity
{
    /**
     * The media views and the layouts that wrap them are found once in getReference; runvoid and
     * runschevoid switch the layouts' visibility to show one mode at a time.
     */
    VideoView videoview;
    ImageView imageView, bannerView;
    LinearLayout mainlayout, singlelayout, multi3layout, multi6layout;
    LinearLayout imagelayout,videolayout,slidelayout;
    /**
     * path is the local video folder and is joined to file names with no separator added, so it
     * must end in one. videoimage names the next step of an alternating loop ("video", "image" or
     * "ads"); each play method sets it from its `way` argument.
     */
    String path,shopname="",logourl="",videoimage="video";
    /**
     * schtype holds the mode of the schedule entry now running. It starts as the text "null", so
     * equals() checks on it never throw and it matches no mode until runschedule sets it.
     */
    String DBName, schtype = "null";
    DatabaseReference fb;
    FirebaseAuth fbauth = FirebaseAuth.getInstance();
    RequestOptions request;
    /**
     * videofile keeps every listed video file; videoname keeps only the names the video loop
     * plays, in listing order.
     */
    ArrayList<File> videofile = new ArrayList<>();
    ArrayList<String> videoname = new ArrayList<>();
    /**
     * These lists are filled by database listeners and replaced in full on each change; the play
     * methods index into them with the counters below.
     */
    ArrayList<String> imageurl = new ArrayList<>();
    ArrayList<String> bannerurl = new ArrayList<>();
    ArrayList<String> adurl = new ArrayList<>();
    ArrayList<getAds> downads = new ArrayList<>();
    ArrayList<getSchedule> schedule = new ArrayList<>();

    /**
     * intv, inti, intb and inta point at the next local video, image, slide and ad. duration is
     * the delay in ms that the video and alternating loops use before their next run; it starts at
     * 1000 and each play call overwrites it.
     */
    int videoposition = 0, intv = 0, inti = 0, intb = 0,inta = 0,duration = 1000;
    File videoroot;
    RecyclerView recyclermulti3, recyclermulti6top, recyclermulti6bottom, recyclersingle;
    LinearLayoutManager layrecyclermulti3, layrecyclersingle, layrecyclermulti6top, layrecyclermulti6bottom;
    /**
     * Each loop stores its Handler, and on its first run its Runnable, in one of these pairs, so
     * restart() can find and repost them.
     */
    Handler videohandler, adhandler, imagehandler, bannerHandler, singlehandler, multi3handler, multi6handler, namehandler;
    Runnable videorunnable, adrunnable, imagerunnable, bannerrunnable, singlerunnable, multi3runnable, multi6runnable, namerunnable;
    String type;
    /**
     * intsch is the next schedule entry; durschedule is the delay in ms before the next schedule
     * step (30000 until an entry sets it); intr counts non-null type values received; intdad is
     * the position in downads for downloadads.
     */
    int intsch = 0, durschedule = 30000, intr = 0, intdad = 0;
    Handler schhandler;
    Runnable schrunnable;
    ScheduledExecutorService schedulerTask;
    Handler videoimagehandler;
    Runnable videoimagerunnable;
    Handler videoadhandler;
    Runnable videoadrunnable;
    Handler videoimageadhandler;
    Runnable videoimageadrunnable;
    Handler adimagehandler;
    Runnable adimagerunnable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        getReference();
    }

    /**
     * Without a signed-in user, the method hands over to Login and finishes, so no view below is
     * looked up and the view fields stay null. Otherwise it wires the views, lists local videos,
     * attaches the database listeners, and then starts the mode loop and the slide loop.
     */
    public void getReference() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            startActivity(new Intent(MainActivity.this, Login.class));
            finish();
        } else {
            // Glide requests made with these options keep the fetched source data in the disk
            // cache, so rotating images can be shown again without a new download.
            request = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
            videoview = findViewById(R.id.video);
            imageView = findViewById(R.id.imageview);
            bannerView = findViewById(R.id.bannerview);
            imagelayout = findViewById(R.id.imagelayout);
            videolayout = findViewById(R.id.videolayout);
            slidelayout = findViewById(R.id.slidelayout);
            mainlayout = findViewById(R.id.main_layout);
            singlelayout = findViewById(R.id.singlelayout);
            multi3layout = findViewById(R.id.multi3);
            multi6layout = findViewById(R.id.multi6);
            recyclermulti3 = findViewById(R.id.recyclerViewmulti3);
            // Every carousel scrolls horizontally; the run loops read findLastVisibleItemPosition
            // from these managers to step forward.
            layrecyclermulti3 = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
            recyclermulti3.setLayoutManager(layrecyclermulti3);
            recyclersingle = findViewById(R.id.recyclerViewSingle);
            layrecyclersingle = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
            recyclersingle.setLayoutManager(layrecyclersingle);
            recyclermulti6top = findViewById(R.id.recyclerViewmulti6top);
            recyclermulti6bottom = findViewById(R.id.recyclerViewmulti6bottom);
            layrecyclermulti6top = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
            layrecyclermulti6bottom = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
            recyclermulti6top.setLayoutManager(layrecyclermulti6top);
            recyclermulti6bottom.setLayoutManager(layrecyclermulti6bottom);
            // A folder saved under "location" in the "storage" preferences replaces the default;
            // either way getVideoList fills videoname and restores intv before any loop plays.
            path = getSharedPreferences("storage", Context.MODE_PRIVATE).getString("location", null);
            if (path != null) {
                videoroot = new File(path);
                getVideoList(videoroot);
            } else {
                // The default folder ends with a slash, which playvideo needs because it appends
                // file names directly.
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/videos/";
                videoroot = new File(path);
                getVideoList(videoroot);
            }
            // All per-shop reads and writes go under this reference; keepSynced keeps a local copy
            // of the node current, so listeners can still answer from the cache while offline.
            fb = FirebaseDatabase.getInstance().getReference("shops/" + new getuid().uid());
            fb.keepSynced(true);
            // The listeners are attached before the loops start, but their data arrives later.
            // Until then the lists are empty, and the play methods take their empty branch with a
            // 1000 ms delay.
            getlogo();
            status();
            getSchedule();
            getmulti3();
            getSingle();
            getmulti6();
            getImage();
            getBanner();
            getvideoads();
            getview();
            scrollview();
            getSlideVisible();
            getdownloadableads();
            hide();
            // The mode last saved by getType lets a relaunch resume without waiting for the
            // database; with nothing saved, local video ("v") plays. A saved "schedule" starts
            // runschedule, as runvoid would.
            String Sd = getSharedPreferences("Shared", Context.MODE_PRIVATE).getString("type", null);
            if (Sd == null) {
                type = "v";
                runvoid();
            } else {
                type = Sd;
                if (type.equals("schedule")) {
                    runschedule();
                } else {
                    runvoid();
                }
            }
            // getType is attached after a loop has already started, so its first callback only
            // records the mode instead of restarting.
            getType();
            // The slide loop runs beside every mode and never checks type.
            runBanner();
        }
    }

    /**
     * Keeps the schedule list in the order of each entry's "id" and rebuilds it on every change;
     * runschedule reads the entry at intsch on each step, so an edit takes effect at the next
     * step.
     */
    private void getSchedule()
    {
        fb.child("schedule").orderByChild("id").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                schedule.clear();
                for (DataSnapshot data:dataSnapshot.getChildren()){
                    getSchedule sche = data.getValue(getSchedule.class);
                    schedule.add(sche);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * The null check covers the signed-out path, where getReference never looks up the view; the
     * saved position is used again by onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoview != null) {
            videoposition = videoview.getCurrentPosition();
            videoview.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeks back to the position saved in onPause and restarts the clip, so a pause resumes
        // mid-video instead of from the start.
        if (videoview != null) {
            videoview.seekTo(videoposition);
            videoview.start();
        }
    }

    /**
     * Alternates ads and images while the mode is "ai". Each run shows the side named by
     * videoimage and passes the other side as the next step. Trace: videoimage "video" plays an
     * ad, sets it to "image" and makes duration the ad length; the next run shows an image, sets
     * it to "video" and makes duration 10000.
     */
    public void playadsimage() {
        final Handler ha = new Handler();
        adimagehandler = ha;
        ha.postDelayed(new Runnable() {

            @Override
            public void run() {
                adimagerunnable = this;
                // The loop keeps going while the direct mode or the schedule mode is "ai".
                // Otherwise it stops; outside schedule mode runvoid starts the loop for the new
                // type, while in schedule mode runschedule starts the next one.
                if (type.equals("ai") || schtype.equals("ai")) {
                    if (videoimage.equals("video")) {
                        videolayout.setVisibility(View.VISIBLE);
                        imagelayout.setVisibility(View.GONE);
                        playads("image");
                    } else {
                        videolayout.setVisibility(View.GONE);
                        imagelayout.setVisibility(View.VISIBLE);
                        playimage("video");
                    }
                    // The repost delay is whatever the play call just set, so the switch comes
                    // when the ad ends or the 10-second image time is up.
                    ha.postDelayed(this, duration);
                } else {
                    ha.removeCallbacks(this);
                    if (!type.equals("schedule")) {
                        runvoid();
                    }
                }
            }
        }, duration);
    }

    /**
     * Cycles through three sources while the mode is "vai": "video" plays a local clip and sets
     * "image" as next, "image" shows a picture and sets "ads", and any other value plays an ad and
     * sets "video". The first run plays a local clip, because videoimage starts as "video".
     */
    public void playvideoimageads() {
        final Handler ha = new Handler();
        videoimageadhandler = ha;
        ha.postDelayed(new Runnable() {

            @Override
            public void run() {
                videoimageadrunnable = this;
                if (type.equals("vai") || schtype.equals("vai")) {
                    if (videoimage.equals("video")) {
                        videolayout.setVisibility(View.VISIBLE);
                        imagelayout.setVisibility(View.GONE);
                        playvideo("image");
                    } else if (videoimage.equals("image")) {
                        videolayout.setVisibility(View.GONE);
                        imagelayout.setVisibility(View.VISIBLE);
                        playimage("ads");
                    } else {
                        videolayout.setVisibility(View.VISIBLE);
                        imagelayout.setVisibility(View.GONE);
                        playads("video");
                    }
                    ha.postDelayed(this, duration);
                } else {
                    ha.removeCallbacks(this);
                    if (!type.equals("schedule")) {
                        runvoid();
                    }
                }
            }
        }, duration);
    }

    /**
     * Alternates local clips and ads while the mode is "va", both in the video layout; each run's
     * delay is the length of the clip just started, or 1000 ms if none could play.
     */
    public void playvideoads() {
        final Handler ha = new Handler();
        videoadhandler = ha;
        ha.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoadrunnable = this;
                if (type.equals("va") || schtype.equals("va")) {
                    if (videoimage.equals("video")) {
                        videolayout.setVisibility(View.VISIBLE);
                        playvideo("ads");
                    } else {
                        videolayout.setVisibility(View.VISIBLE);
                        playads("video");
                    }
                    ha.postDelayed(this, duration);
                } else {
                    ha.removeCallbacks(this);
                    if (!type.equals("schedule")) {
                        runvoid();
                    }
                }
            }
        }, duration);
    }

    /**
     * Alternates a local clip and an image while the mode is "vi", switching layout visibility
     * each time; the Log lines show which side each run took.
     */
    public void playvideoimage() {
        final Handler ha = new Handler();
        videoimagehandler = ha;
        ha.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoimagerunnable = this;
                if (type.equals("vi") || schtype.equals("vi")) {
                    if (videoimage.equals("video")) {
                        Log.d("position", "video");
                        videolayout.setVisibility(View.VISIBLE);
                        imagelayout.setVisibility(View.GONE);
                        playvideo("image");
                    } else {
                        Log.d("position", "image");
                        videolayout.setVisibility(View.GONE);
                        imagelayout.setVisibility(View.VISIBLE);
                        playimage("video");
                    }
                    ha.postDelayed(this, duration);
                } else {
                    ha.removeCallbacks(this);
                    if (!type.equals("schedule")) {
                        runvoid();
                    }
                }
            }
        }, duration);
    }

    /**
     * Holds the names of downloaded ad files, which playads looks up under Download/videoAds. inta
     * is taken from the "videoads" preference on each change; playads wraps it to 0 if the list is
     * now shorter.
     */
    public void getvideoads() {
        fb.child("ucustomer").child("adlist").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                adurl.clear();
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    adurl.add(snap.getValue(String.class));
                }
                String Sd = getSharedPreferences("Shared", Context.MODE_PRIVATE).getString("videoads", null);
                if (Sd == null) {
                    inta = 0;
                } else {
                    inta = Integer.parseInt(Sd);
                }
                Date d = new Date();
                // Writes the local time (day/month/year, then 12-hour time and an AM/PM marker) to
                // "adUpdate", so the database shows when the device last received the list.
                SimpleDateFormat smp = new SimpleDateFormat("dd/MM/yyyy:hh:mm:a");
                String dv = smp.format(d);
                fb.child("adUpdate").setValue(dv);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Only the exact text "false" hides the slide strip; any other value shows it, and a missing
     * node leaves the current visibility as it is.
     */
    public void getSlideVisible() {
        fb.child("slidevisible").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String check = dataSnapshot.getValue(String.class);
                if(check != null) {
                    if (check.equals("false")) {
                        slidelayout.setVisibility(View.GONE);
                    } else {
                        slidelayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Slide image URLs for the banner loop. intb is restored from the "slide" preference, and
     * playBanner wraps it when it is out of range.
     */
    public void getBanner() {
        DatabaseReference fbref = fb.child("ucustomer").child("slide");
        fbref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                bannerurl.clear();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    bannerurl.add(data.getValue(String.class));
                }
                String Sd = getSharedPreferences("Shared", Context.MODE_PRIVATE).getString("slide", null);
                if (Sd == null) {
                    intb = 0;
                } else {
                    intb = Integer.parseInt(Sd);
                }
                Date d = new Date();
                SimpleDateFormat smp = new SimpleDateFormat("dd/MM/yyyy:hh:mm:a");
                String dv = smp.format(d);
                fb.child("slideUpdate").setValue(dv);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Image URLs for the image loops, with inti restored from the "image" preference and the
     * receive time written to "imageUpdate".
     */
    public void getImage() {
        DatabaseReference fbref = fb.child("ucustomer").child("image");
        fbref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                imageurl.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    imageurl.add(snapshot.getValue(String.class));
                }
                String Sd = getSharedPreferences("Shared", Context.MODE_PRIVATE).getString("image", null);
                if (Sd == null) {
                    inti = 0;
                } else {
                    inti = Integer.parseInt(Sd);
                }

                Date d = new Date();
                SimpleDateFormat smp = new SimpleDateFormat("dd/MM/yyyy:hh:mm:a");
                String dv = smp.format(d);
                fb.child("imageUpdate").setValue(dv);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Every 3000 ms the shop-name view switches between two fixed labels: the first label becomes
     * the second, and any other text becomes the first. The loop also calls hide() again to keep
     * the system bars hidden.
     */
    public void getview() {
        final Handler ha = new Handler();
        namehandler = ha;
        ha.postDelayed(new Runnable() {
            @Override
            public void run() {
                namerunnable = this;
                final TextView s = findViewById(R.id.shopname);
                if (s.getText().equals("U-Cast")) {
                    s.setText("Maple Signage");
                } else {
                    s.setText("U-Cast");
                }
                hide();
                ha.postDelayed(this, 3000);
            }
        }, 3000);
    }

    /**
     * logourl is kept so the single-product rows can load the shop logo when they bind; the logo
     * view at the top is loaded straight from each new value.
     */
    public void getlogo() {
        fb.child("logo_url").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ImageView logo = findViewById(R.id.logo);
                logourl = dataSnapshot.getValue(String.class);
                Glide.with(getApplicationContext()).load(dataSnapshot.getValue(String.class)).apply(request).into(logo);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        fb.child("shop_name").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                shopname = dataSnapshot.getValue(String.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Plays videoname[intv], wrapping to 0, and sets duration to the clip's length read with
     * MediaMetadataRetriever, so the caller's next post comes as the clip ends. A 45-second clip
     * gives duration 45000. The saved index is the clip now playing, so a relaunch starts with it
     * again.
     */
    public void playvideo(String way) {
        if (videoname.size()!=0) {
            if (intv >= videoname.size()) {
                intv = 0;
            }
            videoimage = way;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getApplicationContext(), Uri.parse(path + videoname.get(intv)));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long timeInMillisec = Long.parseLong(time);
            try {
                retriever.release();
            } catch (IOException e) {
                // release() declares IOException from API 29; the length has been read already.
            }
            duration = (int) timeInMillisec;
            videoview.setVideoPath(path +
                    videoname.get(intv));
            // A playback error moves intv one step further, so the next run goes past the failing
            // clip; returning false leaves VideoView's own error handling to run as well.
            videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    intv++;
                    return false;
                }
            });
            // A clip that reports a length of 0 or -1 is not started, and the loop moves on after
            // 1000 ms.
            if (duration == -1 || duration == 0) {
                duration = 1000;
                intv++;
            } else
                videoview.start();
            saveint("video", intv);
            intv++;
        }else{
            // With no local videos, the step only advances the alternation and sets a 1-second
            // delay, so mixed loops move straight to their other source.
            videoimage = way;
            duration = 1000;
            intv++;
        }
    }

    /**
     * Plays the ad named by adurl[inta] from Download/videoAds, with duration set to its length.
     * Each ad moves inta forward even when it is skipped, so a missing file costs one 1000 ms step
     * rather than stopping the loop.
     */
    public void playads(String way) {
        if (adurl.size()!=0) {
            if(inta >= adurl.size()){
                inta = 0;
            }
            String adpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/videoAds/";
            File root = new File(adpath + adurl.get(inta));
            // The file must exist, and its canonical path must lie inside the ads folder, so a
            // database name such as "../x.mp4" is not played.
            if (root.exists() && isInsideFolder(new File(adpath), root)) {
                videoimage = way;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getApplicationContext(), Uri.parse(adpath + adurl.get(inta)));
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long timeInMillisec = Long.parseLong(time);
                duration = (int) timeInMillisec;
                try {
                    retriever.release();
                } catch (IOException e) {
                    // release() declares IOException from API 29; the length has been read already.
                }
                videoview.setVideoPath(adpath + adurl.get(inta));
                videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        Log.d("error","error");
                        inta++;
                        return false;
                    }
                });
                if (duration == -1 || duration == 0) {
                    duration = 1000;
                } else
                    videoview.start();
                // Saves the index of the ad now playing before moving on, so a relaunch replays
                // this ad first.
                saveint("videoads", inta);
                inta++;
                Log.d("ads",String.valueOf(inta));
            } else {
                videoimage = way;
                duration = 1000;
                inta++;
            }
        }else{
            videoimage = way;
            duration = 1000;
            inta++;
        }
    }

    /**
     * Shows the next slide with a fade-in and saves its index; on an empty list it does nothing,
     * and runBanner tries again 10 seconds later.
     */
    public void playBanner() {
        if (bannerurl.size()!=0) {
            if (intb >= bannerurl.size()) {
                intb = 0;
            }
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
            bannerView.setAnimation(anim);
            Log.d("banner", "playBanner: "+bannerurl.get(intb));
            Glide.with(getApplicationContext()).load(bannerurl.get(intb)).apply(request).into(bannerView);
            saveint("slide", intb);
            intb++;
        }
    }


    /**
     * Each image stays 10000 ms whatever the caller passed. An empty list gives a 1000 ms step and
     * leaves inti unchanged.
     */
    private void playimage(String way) {
        if (imageurl.size()!=0) {
            videoimage = way;
            duration = 10000;
            if (inti >= imageurl.size()) {
                inti = 0;
            }
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
            imageView.setAnimation(anim);
            Glide.with(getApplicationContext()).load(imageurl.get(inti)).apply(request).into(imageView);
            Log.d("history", "playimage: "+imageurl.get(inti));
            saveint("image", inti);
            inti++;
        }else{
            duration = 1000;
            videoimage = way;
        }
    }

    /**
     * Runs every 10 seconds, starting 10 seconds after launch, whatever the mode is.
     */
    private void runBanner() {
        final Handler ha = new Handler();
        bannerHandler = ha;
        ha.postDelayed(new Runnable() {
            @Override
            public void run() {
                playBanner();
                bannerrunnable = this;
                ha.postDelayed(this, 10000);
            }
        }, 10000);
    }

    /**
     * The first run waits for the current duration (1000 at launch); later runs wait for the
     * length of the clip each one started, so clips play back to back.
     */
    public void runvideo() {
        final Handler ha = new Handler();
        videohandler = ha;
        {
            ha.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videorunnable = this;
                    if (type.equals("v") || schtype.equals("v")) {
                        videolayout.setVisibility(View.VISIBLE);
                        imagelayout.setVisibility(View.GONE);
                        playvideo("video");
                        ha.postDelayed(this, duration);
                    } else {
                        ha.removeCallbacks(this);
                        if (!type.equals("schedule")) {
                            runvoid();
                        }
                    }
                }
            }, duration);
        }
    }

    /**
     * Same loop shape as runvideo, but for downloaded ads while the mode is "a".
     */
    public void runvideoads() {
        final Handler ha = new Handler();
        adhandler = ha;
        {
            ha.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adrunnable = this;
                    if (type.equals("a") || schtype.equals("a")) {
                        videolayout.setVisibility(View.VISIBLE);
                        imagelayout.setVisibility(View.GONE);
                        playads("video");
                        ha.postDelayed(this, duration);
                    } else {
                        ha.removeCallbacks(this);
                        if (!type.equals("schedule")) {
                            runvoid();
                        }
                    }
                }
            }, duration);
        }
    }

    /**
     * Unlike the video loops, the image loop uses a fixed 10000 ms for the first and every later
     * run, not duration.
     */
    public void runImage() {
        final Handler ha = new Handler();
        imagehandler = ha;
        {
            ha.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imagerunnable = this;
                    if (type.equals("i") || schtype.equals("i")) {
                        videolayout.setVisibility(View.GONE);
                        imagelayout.setVisibility(View.VISIBLE);
                        playimage("image");
                        ha.postDelayed(this, 10000);
                    } else {
                        ha.removeCallbacks(this);
                        if (!type.equals("schedule")) {
                            runvoid();
                        }
                    }
                }
            }, 10000);
        }
    }

    /**
     * Every 10 s the product carousel moves one item forward, going back to 0 once the last item
     * is visible. With 5 items, last visible 2 scrolls to 3; last visible 4 scrolls to 0.
     */
    public void runsingle() {
        final Handler ha = new Handler();
        singlehandler = ha;
        {
            ha.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide();
                    singlerunnable = this;
                    if (type.equals("single") || schtype.equals("single")) {
                        if (layrecyclersingle.findLastVisibleItemPosition() == layrecyclersingle.getItemCount() - 1) {
                            recyclersingle.getLayoutManager().scrollToPosition(0);
                        } else {
                            recyclersingle.getLayoutManager().scrollToPosition(layrecyclersingle.findLastVisibleItemPosition() + 1);
                        }
                        ha.postDelayed(this, 10000);
                    } else {
                        if (!type.equals("schedule")) {
                            runvoid();
                        }
                        ha.removeCallbacks(this);

                    }
                }
            }, 10000);

        }
    }

    /**
     * Same stepping as runsingle, applied to the slide carousel while the mode is "m3".
     */
    public void runmulti3() {
        final Handler ha = new Handler();
        multi3handler = ha;
        {
            ha.postDelayed(new Runnable() {
                @Override
                public void run() {
                    multi3runnable = this;
                    hide();
                    if (type.equals("m3") || schtype.equals("m3")) {
                        if ((layrecyclermulti3.getItemCount() - 1) == layrecyclermulti3.findLastVisibleItemPosition()) {
                            recyclermulti3.getLayoutManager().scrollToPosition(0);
                        } else {
                            recyclermulti3.getLayoutManager().scrollToPosition(layrecyclermulti3.findLastVisibleItemPosition() + 1);
                        }

                        ha.postDelayed(this, 10000);
                    } else {
                        ha.removeCallbacks(this);
                        if (!type.equals("schedule")) {
                            runvoid();
                        }
                    }
                }
            }, 10000);
        }
    }

    /**
     * Both product rows step on their own each 10 s, so rows of different lengths wrap at
     * different times.
     */
    public void runmulti6() {
        final Handler ha = new Handler();
        multi6handler = ha;
        {
            ha.postDelayed(new Runnable() {
                @Override
                public void run() {
                    multi6runnable = this;
                    hide();
                    if (type.equals("m6") || schtype.equals("m6")) {
                        if (layrecyclermulti6top.findLastVisibleItemPosition() == layrecyclermulti6top.getItemCount() - 1) {
                            recyclermulti6top.getLayoutManager().scrollToPosition(0);
                        } else {
                            recyclermulti6top.getLayoutManager().scrollToPosition(layrecyclermulti6top.findLastVisibleItemPosition() + 1);
                        }
                        if (layrecyclermulti6bottom.findLastVisibleItemPosition() == layrecyclermulti6bottom.getItemCount() - 1) {
                            recyclermulti6bottom.getLayoutManager().scrollToPosition(0);
                        } else {
                            recyclermulti6bottom.getLayoutManager().scrollToPosition(layrecyclermulti6bottom.findLastVisibleItemPosition() + 1);
                        }
                        ha.postDelayed(this, 10000);
                    } else {
                        ha.removeCallbacks(this);
                        if (!type.equals("schedule")) {
                            runvoid();
                        }
                    }
                }
            }, 10000);
        }
    }

    /**
     * Indices are stored as text because every reader parses them with Integer.parseInt; commit()
     * writes synchronously, so the value is on disk before restart() ends the process.
     */
    public void saveint(String db, int position) {
        SharedPreferences slidesp = getSharedPreferences("Shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = slidesp.edit();
        edit.putString(db, String.valueOf(position));
        edit.commit();
    }

    /**
     * Stops the current clip, moves each loop that has run at least once to 5 seconds ahead, asks
     * for a fresh MainActivity, then finishes and calls System.exit(0). The new instance reads the
     * saved type and indices from preferences.
     */
    public void restart() {
        videoview.stopPlayback();
        // Both members of each pair are checked because a loop stores its Runnable only on its
        // first run, and a mode never started has neither.
        if (imagehandler != null && imagerunnable != null) {
            imagehandler.removeCallbacks(imagerunnable);
            imagehandler.postDelayed(imagerunnable, 5000);
        }
        if (bannerHandler != null && bannerrunnable != null) {
            bannerHandler.removeCallbacks(bannerrunnable);
            bannerHandler.postDelayed(bannerrunnable, 5000);
        }
        if (videohandler != null && videorunnable != null) {
            videohandler.removeCallbacks(videorunnable);
            videohandler.postDelayed(videorunnable, 5000);
        }
        if (adhandler != null && adrunnable != null) {
            adhandler.removeCallbacks(adrunnable);
            adhandler.postDelayed(adrunnable, 5000);
        }


        if (singlehandler != null && singlerunnable != null) {
            singlehandler.removeCallbacks(singlerunnable);
            singlehandler.postDelayed(singlerunnable,5000);
        }
        if (multi3handler != null && multi3runnable != null) {
            multi3handler.removeCallbacks(multi3runnable);
            multi3handler.postDelayed(multi3runnable,5000);
        }
        if (multi6handler != null && multi6runnable != null) {
            multi6handler.removeCallbacks(multi6runnable);
            multi6handler.postDelayed(multi6runnable,5000);
        }

        if (namehandler != null && namerunnable != null) {
            namehandler.removeCallbacks(namerunnable);
            namehandler.postDelayed(namerunnable,5000);
        }
        if (videoadhandler!=null && videoadrunnable!=null) {
            videoadhandler.removeCallbacks(videoadrunnable);
            videoadhandler.postDelayed(videoadrunnable, 5000);
        }
        if (videoimagehandler!=null && videoimagerunnable!=null) {
            videoimagehandler.removeCallbacks(videoimagerunnable);
            videoimagehandler.postDelayed(videoimagerunnable, 5000);
        }
        if (adimagehandler!=null && adimagerunnable!=null) {
            adimagehandler.removeCallbacks(adimagerunnable);
            adimagehandler.postDelayed(adimagerunnable, 5000);
        }

        if (videoimageadhandler!=null && videoimageadrunnable!=null) {
            videoimageadhandler.removeCallbacks(videoimageadrunnable);
            videoimageadhandler.postDelayed(videoimageadrunnable, 5000);
        }
        if (schhandler!=null && schrunnable!=null){
            schhandler.removeCallbacks(schrunnable);
            schhandler.postDelayed(schrunnable,5000);
        }

        startActivity(new Intent(this, MainActivity.class));
        finish();
        System.exit(0);
    }

    /**
     * Restores intv from the "video" preference and collects files ending in ".mp4", ".3gp" or
     * ".mkv" (case-sensitive) in listFiles order. A missing or unreadable folder gives null from
     * listFiles, so both lists stay empty.
     */
    public ArrayList<File> getVideoList(File dir) {
        File[] listFile = dir.listFiles();
        String Sd = getSharedPreferences("Shared", Context.MODE_PRIVATE).getString("video", null);
        if (Sd == null) {
            intv = 0;
        } else {
            intv = Integer.parseInt(Sd);
        }
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].getName().endsWith(".mp4")
                        || listFile[i].getName().endsWith(".3gp")
                        || listFile[i].getName().endsWith(".mkv")) {
                    videofile.add(listFile[i]);
                    try {
                        String name = listFile[i].getName();
                        // Names containing '#' go into videofile but not videoname; playvideo
                        // builds a Uri from path plus name, where '#' would begin a fragment.
                        if (!name.contains("#")) {
                            if (duration != -1 || duration != 0) {
                                videoname.add(name);
                            }
                        }
                    }
                    catch (Exception e){

                    }

                }
            }
        }
        return videofile;
    }

    /**
     * Holder for one slide in the three-item carousel; it has only an image.
     */
    public static class viewmulti3 extends RecyclerView.ViewHolder {
        ImageView img;

        public viewmulti3(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.image);
        }
    }

    /**
     * Holder for a single-product row; hide is the info block that populateViewHolder makes
     * visible.
     */
    public static class viewsingle extends RecyclerView.ViewHolder {
        ImageView image, logo;
        TextView name, price, offer;
        LinearLayout hide;

        View view;

        public viewsingle(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            logo = itemView.findViewById(R.id.logo);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
            offer = itemView.findViewById(R.id.offer);
            hide = itemView.findViewById(R.id.hide);
            view = itemView;
        }
    }

    /**
     * Holder for one product tile in the two-row carousel, with a sticker image beside the product
     * image.
     */
    public static class viewTop extends RecyclerView.ViewHolder {
        ImageView image, sticker;
        TextView name, price, offer;
        RelativeLayout hide;
        View view;

        public viewTop(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            sticker = itemView.findViewById(R.id.sticker);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
            offer = itemView.findViewById(R.id.offer);
            hide = itemView.findViewById(R.id.hide);
            view = itemView;
        }
    }

    /**
     * Uses the same "ucustomer/slide" URLs as the banner. The FirebaseUI adapter, built with model
     * class, layout, holder class and reference, keeps itself updated with the node and loads each
     * URL into its tile.
     */
    private void getmulti3() {
        DatabaseReference myref = fb.child("ucustomer/slide");
        FirebaseRecyclerAdapter<String, viewmulti3> adapter = new FirebaseRecyclerAdapter<String, viewmulti3>
                (String.class, R.layout.multi3, viewmulti3.class, myref) {
            @Override
            protected void populateViewHolder(viewmulti3 viewHolder, String model, int position) {
                Glide.with(getApplicationContext()).load(model).apply(request).into(viewHolder.img);
            }
        };
        recyclermulti3.setAdapter(adapter);
    }

    private void getmulti6() {
        // Only products whose "visible" child equals "show" reach the adapter.
        Query myquerytop = fb.child("ucustomer/multitop").orderByChild("visible").equalTo("show");
        FirebaseRecyclerAdapter<getMulti, viewTop> topadapter = new FirebaseRecyclerAdapter<getMulti, viewTop>
                (getMulti.class, R.layout.multislide, viewTop.class, myquerytop) {
            @Override
            protected void populateViewHolder(viewTop viewHolder, getMulti model, int position) {
                Glide.with(getApplicationContext()).load(model.getImage()).apply(request).into(viewHolder.image);
                Glide.with(getApplicationContext()).load(model.getSticker()).apply(request).into(viewHolder.sticker);
                viewHolder.name.setText(model.getName());
                // An MRP of "0" hides the price line with INVISIBLE, which keeps its space in the
                // tile.
                if (model.getMrp().equals("0")) {
                    viewHolder.price.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.price.setText("MRP Price Rs." + model.getMrp());
                }
                viewHolder.offer.setText("₹ " + model.getPrice());
            }
        };
        recyclermulti6top.setAdapter(topadapter);
        Query myquerybottom = fb.child("ucustomer/multibottom").orderByChild("visible").equalTo("show");
        FirebaseRecyclerAdapter<getMulti, viewTop> bottomadapter = new FirebaseRecyclerAdapter<getMulti, viewTop>
                (getMulti.class, R.layout.multislide, viewTop.class, myquerybottom) {
            @Override
            protected void populateViewHolder(viewTop viewHolder, getMulti model, int position) {
                Glide.with(getApplicationContext()).load(model.getImage()).apply(request).into(viewHolder.image);
                Glide.with(getApplicationContext()).load(model.getSticker()).apply(request).into(viewHolder.sticker);
                viewHolder.name.setText(model.getName());
                if (model.getMrp().equals("0")) {
                    viewHolder.price.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.price.setText("MRP Price Rs." + model.getMrp());
                }
                viewHolder.offer.setText("₹ " + model.getPrice());
            }
        };
        recyclermulti6bottom.setAdapter(bottomadapter);
    }

    /**
     * Merges the visible top and bottom products into one carousel, top list first. Each row loads
     * logourl when it binds, so rows bound before the logo arrives show no logo until they bind
     * again.
     */
    private void getSingle() {
        Query myreftop = fb.child("ucustomer/multitop").orderByChild("visible").equalTo("show");
        FirebaseRecyclerAdapter<getMulti, viewsingle> adaptertop = new FirebaseRecyclerAdapter<getMulti, viewsingle>
                (getMulti.class, R.layout.single, viewsingle.class, myreftop) {
            @Override
            protected void populateViewHolder(viewsingle viewHolder, getMulti model, int position) {
                Glide.with(getApplicationContext()).load(model.getImage()).apply(request).into(viewHolder.image);
                Glide.with(getApplicationContext()).load(logourl).apply(request).into(viewHolder.logo);
                viewHolder.name.setText(model.getName());
                if (model.getMrp().equals("0")) {
                    viewHolder.price.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.price.setText("MRP Price Rs." + model.getMrp());
                }
                viewHolder.offer.setText("₹ " + model.getPrice());
                viewHolder.hide.setVisibility(View.VISIBLE);
            }
        };
        Query myrefbottom = fb.child("ucustomer/multibottom").orderByChild("visible").equalTo("show");
        FirebaseRecyclerAdapter<getMulti, viewsingle> adapterbottom = new FirebaseRecyclerAdapter<getMulti, viewsingle>
                (getMulti.class, R.layout.single, viewsingle.class, myrefbottom) {
            @Override
            protected void populateViewHolder(viewsingle viewHolder, getMulti model, int position) {
                Glide.with(getApplicationContext()).load(model.getImage()).apply(request).into(viewHolder.image);
                Glide.with(getApplicationContext()).load(logourl).apply(request).into(viewHolder.logo);
                viewHolder.name.setText(model.getName());
                if (model.getMrp().equals("0")) {
                    viewHolder.price.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.price.setText("MRP Price Rs." + model.getMrp());
                }
                viewHolder.offer.setText("₹ " + model.getPrice());
                viewHolder.hide.setVisibility(View.VISIBLE);
            }
        };
        RecyclerViewMergeAdapter merge = new RecyclerViewMergeAdapter();
        merge.addAdapter(adaptertop);
        merge.addAdapter(adapterbottom);
        recyclersingle.setAdapter(merge);
    }

    /**
     * Reads "title" once. When present, it watches ".info/connected", and on each connect marks
     * the shop online and registers server-side disconnect actions: "Last_Seen" gets the server
     * time, "Status" becomes "offline", the "online" entry is removed and the "offline" entry is
     * added back.
     */
    public void status() {
        fb.child("title").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                DBName = dataSnapshot.getValue(String.class);
                if (DBName != null) {
                    final FirebaseDatabase database = FirebaseDatabase.getInstance();
                    DatabaseReference connectedRef = database.getReference(".info/connected");
                    connectedRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // ".info/connected" holds a boolean; it is unboxed straight into a
                            // primitive.
                            boolean connected = snapshot.getValue(Boolean.class);
                            if (connected) {
                                DatabaseReference con = fb.child("Status");
                                DatabaseReference constart = fb.child("Login_time");
                                DatabaseReference cont = fb.child("Last_Seen");
                                // onDisconnect actions run once per lost connection, so they are
                                // registered again on every reconnect.
                                cont.onDisconnect().setValue(ServerValue.TIMESTAMP);
                                constart.setValue(ServerValue.TIMESTAMP);
                                DatabaseReference cons = database.getReference("offline").child(DBName);
                                // The "offline" entry is set up to return on disconnect before
                                // being removed now, so the shop stays listed under exactly one of
                                // "online" and "offline".
                                cons.onDisconnect().setValue(DBName);
                                cons.removeValue();
                                con.setValue("online");
                                database.getReference().child("online").child(DBName).setValue(DBName);
                                database.getReference().child("online").child(DBName).onDisconnect().removeValue();
                                con.onDisconnect().setValue("offline");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            System.err.println("Listener was cancelled at .info/connected");
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows the database "scrollText" as a marquee and applies "scrollspeed" to it.
     * setSelected(true) is what lets a marquee TextView scroll, so it is set even when no text is
     * stored.
     */
    public void scrollview() {
        final TextView scroll = findViewById(R.id.scrollview);
        fb.child("scrollText").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String check = dataSnapshot.getValue(String.class);
                if (check != null) {
                    scroll.setText(check);

                    scroll.setSelected(true);
                    Date d = new Date();
                    SimpleDateFormat smp = new SimpleDateFormat("dd/MM/yyyy:hh:mm:a");
                    String dv = smp.format(d);
                    fb.child("scrollUpdate").setValue(dv);
                } else {
                    scroll.setSelected(true);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        fb.child("scrollspeed").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String check = dataSnapshot.getValue(String.class);
                if (check != null) {
                    Date d = new Date();
                    scroll.setSelected(true);
                    // The stored speed must be an integer string; setMarqueeSpeed converts it to
                    // the unit of the platform level.
                    setMarqueeSpeed(scroll, Integer.parseInt(check));
                    SimpleDateFormat smp = new SimpleDateFormat("dd/MM/yyyy:hh:mm:a");
                    String dv = smp.format(d);
                    fb.child("scrollUpdate").setValue(dv);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    // Changes the marquee scroll speed by writing TextView's private marquee fields through reflection.
    public static void setMarqueeSpeed(TextView tv, float speed) {
        try {
            if (tv != null) {
                Field f;
                // getDeclaredField sees only fields declared by that exact class, so for
                // AppCompatTextView the lookup goes one level up to TextView.
                if (tv instanceof AppCompatTextView) {
                    f = tv.getClass().getSuperclass().getDeclaredField("mMarquee");
                } else {
                    f = tv.getClass().getDeclaredField("mMarquee");
                }
                if (f != null) {
                    f.setAccessible(true);
                    Object marquee = f.get(tv);

                    if (marquee != null) {
                        String scrollSpeedFieldName = "mScrollUnit";
                        // The speed field name differs by platform level. From Lollipop onward the
                        // value is taken as pixels per second, and from Pie as pixels per ms.
                        // Any reflection failure is printed and ignored, and the default speed
                        // remains.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            scrollSpeedFieldName = "mPixelsPerSecond";
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            scrollSpeedFieldName = "mPixelsPerMs";
                            // Pie reads the speed in pixels per ms, so a stored 100 becomes 0.1.
                            speed = speed / 1000;
                        }

                        final Field mf = marquee.getClass().getDeclaredField(
                                scrollSpeedFieldName);
                        mf.setAccessible(true);
                        mf.setFloat(marquee, speed);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * These flags, without an immersive flag, are cleared by the system on user interaction, so
     * the carousel and name loops call hide() again each run.
     */
    public void hide() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Every type change is saved to the "Shared" preferences so the next launch resumes in the
     * same mode before the database answers. onCreate has already started the loop for the saved
     * type, so the first callback only records the value, and starts the schedule when the value is
     * "schedule" and no schedule runs yet. Every later change goes through restart().
     */
    public void getType() {
        fb.child("type").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue(String.class) != null) {
                    type = dataSnapshot.getValue(String.class);
                    Date d = new Date();
                    SimpleDateFormat smp = new SimpleDateFormat("dd/MM/yyyy:hh:mm:a");
                    String dv = smp.format(d);
                    // "type_Update" records when the device took the new mode, in the same time
                    // format as the other update stamps.
                    fb.child("type_Update").setValue(dv);
                    SharedPreferences slidesp = getSharedPreferences("Shared", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = slidesp.edit();
                    edit.putString("type", type);
                    edit.commit();
                    // The first value sets the type and starts a schedule that is not running yet;
                    // later changes restart the activity.
                    if (intr != 0) {
                        restart();
                    } else if (type.equals("schedule") && schhandler == null) {
                        runschedule();
                    }
                    // Only non-null values increase intr, so a missing type node at launch does
                    // not use up the first-call slot.
                    intr++;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Starts the loop for the direct mode and shows its layout: media modes use mainlayout, and
     * carousel modes show their own layout. The values are distinct, so at most one branch runs;
     * an unknown type starts nothing.
     */
    private void runvoid() {
        if (type.equals("schedule")) {
            runschedule();
        }
        if (type.equals("i")) {
            mainlayout.setVisibility(View.VISIBLE);
            multi6layout.setVisibility(View.GONE);
            multi3layout.setVisibility(View.GONE);
            singlelayout.setVisibility(View.GONE);
            runImage();
        }
        if (type.equals("a")) {
            mainlayout.setVisibility(View.VISIBLE);
            multi6layout.setVisibility(View.GONE);
            multi3layout.setVisibility(View.GONE);
            singlelayout.setVisibility(View.GONE);
            runvideoads();
        }
        if (type.equals("v")) {
            mainlayout.setVisibility(View.VISIBLE);
            multi6layout.setVisibility(View.GONE);
            multi3layout.setVisibility(View.GONE);
            singlelayout.setVisibility(View.GONE);
            runvideo();
        }
        if (type.equals("vi")) {
            mainlayout.setVisibility(View.VISIBLE);
            multi6layout.setVisibility(View.GONE);
            multi3layout.setVisibility(View.GONE);
            singlelayout.setVisibility(View.GONE);
            playvideoimage();
        }
        if (type.equals("va")) {
            mainlayout.setVisibility(View.VISIBLE);
            multi6layout.setVisibility(View.GONE);
            multi3layout.setVisibility(View.GONE);
            singlelayout.setVisibility(View.GONE);
            playvideoads();
        }
        if (type.equals("ai")) {
            mainlayout.setVisibility(View.VISIBLE);
            multi6layout.setVisibility(View.GONE);
            multi3layout.setVisibility(View.GONE);
            singlelayout.setVisibility(View.GONE);
            playadsimage();
        }
        if (type.equals("vai")) {
            mainlayout.setVisibility(View.VISIBLE);
            multi6layout.setVisibility(View.GONE);
            multi3layout.setVisibility(View.GONE);
            singlelayout.setVisibility(View.GONE);
            playvideoimageads();
        }

        if (type.equals("single")) {
            mainlayout.setVisibility(View.GONE);
            multi6layout.setVisibility(View.GONE);
            multi3layout.setVisibility(View.GONE);
            singlelayout.setVisibility(View.VISIBLE);
            runsingle();
        }
        if (type.equals("m6")) {
            mainlayout.setVisibility(View.GONE);
            multi6layout.setVisibility(View.VISIBLE);
            multi3layout.setVisibility(View.GONE);
            singlelayout.setVisibility(View.GONE);
            runmulti6();
        }
        if (type.equals("m3")) {
            mainlayout.setVisibility(View.GONE);
            multi6layout.setVisibility(View.GONE);
            multi3layout.setVisibility(View.VISIBLE);
            singlelayout.setVisibility(View.GONE);
            runmulti3();
        }
    }

    /**
     * The first step comes after 1000 ms. Each step stops the clip, sets schtype from the next
     * entry and starts that mode, then waits duration×60000 ms. Entries [v,5],[i,2] play videos
     * for 300000 ms, then images for 120000 ms, then wrap. An empty schedule is checked again
     * after the current durschedule.
     */
    private void runschedule() {
        final Handler ha = new Handler();
        schhandler = ha;
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                schrunnable = this;
                if (schedule.size() != 0) {
                    // Stopping playback ends the clip of the outgoing mode; its loop stops on its
                    // next run, because schtype no longer matches.
                    videoview.stopPlayback();
                    if (intsch >= schedule.size()) {
                        intsch = 0;
                    }
                    // If the direct mode has left "schedule", control passes to runvoid, and the
                    // early return stops this loop by not posting it again.
                    if (!type.equals("schedule")) {
                        runvoid();
                        intsch = 0;
                        if (schedulerTask != null) {
                            schedulerTask.shutdown();
                        }
                        return;
                    } else {
                        // An entry of the mode already running keeps that mode's loop, so no
                        // second loop of it starts.
                        if (!schtype.equals(schedule.get(intsch).getType())) {
                            schtype = schedule.get(intsch).getType();
                            runschevoid();
                        }
                        // Schedule durations are given in minutes.
                        durschedule = Integer.parseInt(schedule.get(intsch).getDuration()) * 60000;
                        Log.d("typevalue",schedule.get(intsch).getType() + String.valueOf(durschedule));
                        intsch++;
                    }
                }
                ha.postDelayed(this, durschedule);
            }
        };
        ha.postDelayed(run, 1000);
    }

    /**
     * Applies the same dispatch as runvoid to the schedule entry's mode, and falls back to runvoid
     * when the direct mode is no longer "schedule".
     */
    private void runschevoid() {
        if (type.equals("schedule")) {
            if (schtype.equals("i")) {
                mainlayout.setVisibility(View.VISIBLE);
                multi6layout.setVisibility(View.GONE);
                multi3layout.setVisibility(View.GONE);
                singlelayout.setVisibility(View.GONE);
                runImage();
            }
            if (schtype.equals("a")) {
                mainlayout.setVisibility(View.VISIBLE);
                multi6layout.setVisibility(View.GONE);
                multi3layout.setVisibility(View.GONE);
                singlelayout.setVisibility(View.GONE);
                runvideoads();
            }
            if (schtype.equals("v")) {
                mainlayout.setVisibility(View.VISIBLE);
                multi6layout.setVisibility(View.GONE);
                multi3layout.setVisibility(View.GONE);
                singlelayout.setVisibility(View.GONE);
                runvideo();
            }
            if (schtype.equals("vi")) {
                mainlayout.setVisibility(View.VISIBLE);
                multi6layout.setVisibility(View.GONE);
                multi3layout.setVisibility(View.GONE);
                singlelayout.setVisibility(View.GONE);
                playvideoimage();
            }
            if (schtype.equals("va")) {
                mainlayout.setVisibility(View.VISIBLE);
                multi6layout.setVisibility(View.GONE);
                multi3layout.setVisibility(View.GONE);
                singlelayout.setVisibility(View.GONE);
                playvideoads();
            }
            if (schtype.equals("ai")) {
                mainlayout.setVisibility(View.VISIBLE);
                multi6layout.setVisibility(View.GONE);
                multi3layout.setVisibility(View.GONE);
                singlelayout.setVisibility(View.GONE);
                playadsimage();
            }
            if (schtype.equals("vai")) {
                mainlayout.setVisibility(View.VISIBLE);
                multi6layout.setVisibility(View.GONE);
                multi3layout.setVisibility(View.GONE);
                singlelayout.setVisibility(View.GONE);
                playvideoimageads();
            }

            if (schtype.equals("single")) {
                mainlayout.setVisibility(View.GONE);
                multi6layout.setVisibility(View.GONE);
                multi3layout.setVisibility(View.GONE);
                singlelayout.setVisibility(View.VISIBLE);
                runsingle();
            }
            if (schtype.equals("m6")) {
                mainlayout.setVisibility(View.GONE);
                multi6layout.setVisibility(View.VISIBLE);
                multi3layout.setVisibility(View.GONE);
                singlelayout.setVisibility(View.GONE);
                runmulti6();
            }
            if (schtype.equals("m3")) {
                mainlayout.setVisibility(View.GONE);
                multi6layout.setVisibility(View.GONE);
                multi3layout.setVisibility(View.VISIBLE);
                singlelayout.setVisibility(View.GONE);
                runmulti3();
            }
        } else {
            runvoid();
        }
    }

    /**
     * Works through downads from intdad, one file at a time, with DownloadManager; each success,
     * failure or skip moves intdad on and calls downloadads again. With no active network the
     * chain stops where it is.
     */
    public void downloadads() {
        if (downads.size() > 0) {
            if (intdad < downads.size()) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo ninfo = cm.getActiveNetworkInfo();
                if (ninfo != null && ninfo.isConnected()) {
                    getAds ads = downads.get(intdad);
                    final String url = ads.getUrl();
                    final String key = ads.getKey();
                    final String name = ads.getName();
                    // The ad's status goes to "Processing" first, then "Downloaded" or "Unsuccess"
                    // with the DownloadManager reason when the download completes.
                    fb.child("ucustomer").child("Ads").child(key).child("status").setValue("Processing");
                    File root = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Download/videoAds/" + name);
                    File adsFolder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Download/videoAds/");
                    if (root.exists()) {
                        intdad++;
                        downloadads();
                        Log.d("available", name);
                    } else {
                        // An empty URL, or a name that would resolve outside the ads folder, is
                        // skipped rather than requested.
                        if (!url.isEmpty() && isInsideFolder(adsFolder, root)) {
                            Uri uri = Uri.parse(url);
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            // The file lands at external storage plus "/Download/videoAds/" plus
                            // the name, the same path that root checks, so a later pass finds it
                            // and skips it.
                            request.setDestinationInExternalPublicDir("/Download/videoAds/", name);
                            final DownloadManager download = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            final long referencef = download.enqueue(request);
                            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                            // A new receiver is registered for each download; it hears every
                            // completed download and acts only on the id this request got.
                            BroadcastReceiver receiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                                    if (referencef == reference) {
                                        DownloadManager.Query query = new DownloadManager.Query();
                                        query.setFilterById(reference);
                                        Cursor cursor = download.query(query);
                                        // The cursor row gives the status and the reason; statuses
                                        // other than success and failure are ignored.
                                        cursor.moveToFirst();
                                        int columIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                        int status = cursor.getInt(columIndex);
                                        int getreson = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                                        String reason = cursor.getString(getreson);
                                        switch (status) {
                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                fb.child("ucustomer").child("Ads").child(key).child("status").setValue("Downloaded");
                                                // Adding the name under "adlist" fires getvideoads,
                                                // which puts the new file into the ad rotation.
                                                fb.child("ucustomer").child("adlist").child(key).setValue(name);
                                                intdad++;
                                                downloadads();
                                                break;
                                            case DownloadManager.STATUS_FAILED:
                                                fb.child("ucustomer").child("Ads").child(key).child("status").setValue("Unsuccess");
                                                fb.child("ucustomer").child("Ads").child(key).child("reason").setValue(reason);
                                                intdad++;
                                                downloadads();
                                                break;
                                        }
                                    }
                                }
                            };
                            registerReceiver(receiver, filter);
                        } else {
                            intdad++;
                            downloadads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches one ad into Download/videoAds with PRDownloader when a network is up, the name stays
     * inside that folder, the file is missing and the URL is not empty. It runs for every entry on
     * each "Ads" change, so the existence check keeps finished files from being fetched again.
     */
    public void Download(final String url, final String name) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = cm.getActiveNetworkInfo();
        if (ninfo != null && ninfo.isConnected()) {
            final File root = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Download/videoAds/" + name);
            File adsFolder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Download/videoAds/");
            if (!isInsideFolder(adsFolder, root)) {
                return;
            }
            if (!root.exists()) {
                if (!url.isEmpty()) {
                    // The downloader is initialized again on each call, the second time with a
                    // config that turns on its database.
                    PRDownloader.initialize(getApplicationContext());
                    PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                            .setDatabaseEnabled(true)
                            .build();
                    PRDownloader.initialize(getApplicationContext(), config);
                    PRDownloader.download(url, Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Download/videoAds/", name)
                            .build().start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            Toast.makeText(MainActivity.this,"Downloaded " + name, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(com.downloader.Error error) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symlinks. Adding the separator makes a sibling
     * folder fail the prefix test: with base "/s/videoAds", the file "/s/videoAds2/a" does not
     * start with "/s/videoAds/". The base folder itself also fails, and an IOException gives
     * false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rebuilds downads from the "Ads" node on each change and calls Download for each entry. Each
     * entry is read as getAds through getUrl and getName; downloadads also uses getKey.
     */
    public void getdownloadableads() {
        downads.clear();
        fb.child("ucustomer").child("Ads").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                downads.clear();
                for (DataSnapshot data:dataSnapshot.getChildren()){
                    getAds sche = data.getValue(getAds.class);
                    downads.add(sche);
                    Download(sche.getUrl(),sche.getName());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

}
