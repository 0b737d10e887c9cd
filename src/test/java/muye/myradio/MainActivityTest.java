/*
 * Robolectric tests drive the radio screen against a local HTTP server that answers each request
 * with a song record numbered by a running counter. The server starts once per class and publishes
 * its address in the radio.url system property. Before each test the counter and status are reset,
 * every media source is given a 1000 ms duration, the device id is set to 8601 and the launcher
 * activity is built. Tests click buttons, then call settle and check the button text, the song
 * name and the shadow player's state and data source. The nested Launcher plays in real time, with
 * durations read from the served audio headers.
 */
package muye.myradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.*;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.security.Permission;
import java.time.Duration;
import javax.sound.sampled.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The labels include their inner spaces, so button text must match them exactly; the 8601 in
     * DEVICE is the id set in openScreen.
     */
    static final String PLAY = " 播  放 ", PAUSE = " 暂  停 ", DEVICE = "?imei=8601&mtype=" + Build.MODEL;
    /**
     * These are static because the server's handler, running on its own thread, writes them and
     * the tests read them.
     */
    static String asked;
    static int answers, status;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    static ActivityController<MainActivity> open() throws Exception {
        var intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("muye.myradio");
        // The activity class comes from the package's launch intent rather than being named;
        // setup() takes it through create, start and resume.
        return Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    @BeforeClass
    public static void serve() throws Exception { // answer N: songN, 400 ms into its 1000 ms
        // Port 0 lets the system choose a free port, which is then read back for radio.url.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            asked = exchange.getRequestURI().toString();
            // A length of 0 sends a chunked body, and the body is written even when status is 500.
            exchange.sendResponseHeaders(status, 0);
            // The pre-increment makes the first answer song1 with path '/1'; the third request
            // gets song3 and '/3', always at 400 ms.
            exchange.getResponseBody().write(("{name:song" + ++answers + ",path:'/" + answers + "',currTime:400}").getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("radio.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Before
    public void openScreen() throws Exception {
        answers = 0;
        status = 200;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("8601");
        controller = open();
        activity = controller.get();
    }

    ShadowMediaPlayer player() {
        // The player is read from the private field mp by reflection.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(activity, "mp"));
    }

    // joins the app's worker threads, then runs what they posted
    void settle() throws Exception {
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker.getName().startsWith("Thread-")) {
                // Only default-named threads are joined, each for at most 5000 ms; the main looper
                // is idled afterwards so that results they posted are run.
                worker.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void assertShown(String button, String song) {
        assertEquals(button + song, activity.btnPlayOrPause.getText() + "" + activity.songName.getText());
    }

    @Test
    public void startAndClose() {
        assertShown(PLAY, "");
        // The device id must not appear in any log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("8601")));
        controller.destroy();
        assertEquals(State.END, player().getState());
    }

    @Test
    public void playGoOnAndPause() throws Exception {
        activity.btnPlayOrPause.performClick();
        settle();
        assertShown(PAUSE, "song1");
        assertEquals("/server/currentPlay" + DEVICE, asked);
        assertEquals(System.getProperty("radio.url") + "/1", ReflectionHelpers.getField(player().getDataSource(), "dataSource"));
        assertEquals(400, player().getCurrentPositionRaw());
        // 400 ms already played plus 600 ms reaches the 1000 ms end, so completion fetches song2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        assertShown(PAUSE, "song2");
        assertEquals(State.STARTED, player().getState());
        activity.btnPlayOrPause.performClick();
        assertShown(PLAY, "song2");
        assertEquals(State.STOPPED, player().getState());
    }

    @Test
    public void serverError() throws Exception {
        status = 500;
        activity.btnPlayOrPause.performClick();
        settle();
        assertShown(PAUSE, "");
        // With status 500 the button still shows pause, but no source is set and no name is shown.
        assertNull(player().getDataSource());
    }

    @Test
    public void exit() {
        int[] code = {0};
        // checkPermission allows everything, while checkExit records the status and throws so that
        // System.exit cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                code[0] = status;
                throw new SecurityException();
            }
        });
        activity.findViewById(R.id.btnBack).performClick();
        System.setSecurityManager(null);
        assertEquals(1, code[0]);
    }

    // the README's start, for -Dseconds (30); mvn test skips it
    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {
        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                try {
                    var wav = AudioSystem.getAudioFileFormat(new URL(ReflectionHelpers.getField(source, "dataSource")));
                    // For example, 44100 frames at 44100 frames per second gives 1000 ms.
                    return new ShadowMediaPlayer.MediaInfo((int) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate()), 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            var controller = open();
            MainActivity activity = controller.get();
            activity.btnPlayOrPause.performClick();
            String shown = "";
            // There are ten ticks per second, so the default of 30 seconds gives 300 ticks.
            for (int tick = 0; tick < 10 * Integer.getInteger("seconds", 30); tick++) {
                // The real sleep lets network threads progress while idleFor advances the looper's
                // clock by the same 100 ms.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                String now = activity.btnPlayOrPause.getText() + "| " + activity.songName.getText();
                // Only changes are printed, so each song change shows once.
                if (!now.equals(shown)) {
                    System.out.println(shown = now);
                }
            }
            activity.btnPlayOrPause.performClick();
            System.out.println(activity.btnPlayOrPause.getText());
            controller.destroy();
        }
    }
}
