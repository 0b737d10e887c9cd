/*
 * Plays whatever track a server says is on air now. A play press starts a background thread that
 * asks the server for the current track, sending the device ID and model in the query. The reply
 * sets the shared player's source, and preparation runs asynchronously. When ready, the player
 * seeks to the server's position and starts only if the button still shows the pause label. On
 * completion the query repeats, so tracks follow one another. The button label is the play/pause
 * state read by both the click handler and the prepared listener.
 */
package muye.myradio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * 网络电台播放器，播放服务器当前指定的radio
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends Activity {
    private static final String TAG = "此处写您要设置的tag";

    // 网络电台服务
    private static final String SERVICE_URL_PREFIX = System.getProperty("radio.url", "https://radio.example");

    //测试用，局域网ip
    private static final String SECOND_DOMAIN = "http://192.168.50.218:8080/radio";

    /**
     * One instance is reused for every track: serviceMediaPlayer resets it before each new source,
     * and onDestroy releases it.
     */
    private MediaPlayer mp = new MediaPlayer();
    private TelephonyManager telephonyManager; // 读取手机信息

    @ViewById
    public TextView songName; // 播放的歌名

    @ViewById
    public Button btnPlayOrPause; // 播放或暂停


    /**
     * Passed to seekTo, so it is in milliseconds; each successful server reply overwrites it
     * before preparation begins.
     */
    private int currSeek = 1; // 播放时间点，初始为1，访问服务器后取服务器的当前播放时间点

    // 更新界面常量
    private static final int UPDATE_TITLE = 1;
    private static final int UPDATE_SEEKTO = 2;
    private static final int UPDATE_CONTENT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.i(TAG, "mtype=" + Build.MODEL);
    }

    /**
     * 播放/暂停
     */
    @Click
    void btnPlayOrPause() {
        try {
            // A label that matches neither text makes the click do nothing. Setting the pause
            // label before runPlay is what lets the prepared listener start playback.
            if (btnPlayOrPause.getText().equals(" 播  放 ")) {
                btnPlayOrPause.setText(" 暂  停 ");
                runPlay();
            } else if (btnPlayOrPause.getText().equals(" 暂  停 ")) {
                btnPlayOrPause.setText(" 播  放 ");
                // A stopped player must be prepared again; the next play press gets there through
                // serviceMediaPlayer's reset.
                mp.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出播放器
     */
    @Click
    void btnBack() {
        try {
            // Ends the whole process with status 1 instead of finishing only this activity.
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放在线音乐，并且循环
     */
    private void runPlay() {
        // serviceMediaPlayer makes a blocking network call, so it runs here on a new thread; each
        // play press and each completion spawns one.
        new Thread(new Runnable() {
            public void run() {
                try {
                    onlineRadioPlay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 关闭此Activity时，关闭media对象
     */
    @Override
    protected void onDestroy() {
        if (mp != null) {
            mp.stop();
            mp.release();
        }
        super.onDestroy();
    }

    /**
     * 播放在线音乐
     */
    private void onlineRadioPlay() {
        try {
            mp = serviceMediaPlayer();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    try {
                        mp.getDuration();
                        // Joins the track mid-stream, e.g. currTime 30000 starts 30 seconds in;
                        // pressing pause during preparation leaves the prepared track silent.
                        mp.seekTo(currSeek);
                        if (btnPlayOrPause.getText().equals(" 暂  停 ")) {
                            mp.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // 设置播放完毕的监听器
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {
                    Log.d(TAG, "play mp3 complete!");
                    // Asks the server again, so playback moves on to whatever the server plays
                    // next.
                    runPlay();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过okHttp同步请求服务端的radio，并更新页面
     */
    private MediaPlayer serviceMediaPlayer() {
        try {
            String deviceInfo = getDeviceInfo();
            String url = SERVICE_URL_PREFIX + "/server/currentPlay" + deviceInfo;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String playJson = response.body().string();//服务端获取当前播放的json
                JSONObject jsonObj = new JSONObject(playJson);
                updateUI(jsonObj);
                // A missing name, currTime or path key throws, lands in the catch, and the player
                // is returned without a new source.
                currSeek = jsonObj.getInt("currTime");//歌曲播放点或计时点
                // Returns the player to idle so setDataSource is allowed after earlier playback.
                mp.reset();
                mp.setDataSource(SERVICE_URL_PREFIX + jsonObj.getString("path"));//歌曲资源路径
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.prepareAsync();
                updateUI(jsonObj);
            } else {
                Log.i(TAG, "okHttp is request error");
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mp;
    }

    /**
     * 在UI线程中更新歌名
     */
    private void updateUI(final JSONObject jsonObj) {
        // Runs from the background thread, and views may only be changed on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    songName.setText(jsonObj.getString("name"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取手机串码、型号
     */
    public String getDeviceInfo() {
        TelephonyManager mTm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Needs the phone-state permission; a SecurityException here reaches serviceMediaPlayer's
        // catch, and no request is sent.
        String imei = mTm.getDeviceId();
        String mtype = Build.MODEL;// 手机型号
        return "?imei=" + imei + "&mtype=" + mtype;
    }
}
