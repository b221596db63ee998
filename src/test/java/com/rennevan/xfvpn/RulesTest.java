/*
 * Unit tests, run under Robolectric, for the helpers in Common, the OkHttpUtils request builders
 * and callbacks, DownLoadFileTask and FileUtil. Each test either asserts plain return values or
 * sends real requests to the MockWebServer `web`. After a request it runs the Host, built on
 * stubs/backend.json, with runUntil until a callback or listener has stored its result in the
 * shared `answer` field or the time limit passes. The callbacks and the download listener all
 * write to the same fields, so a test resets `answer` to null before each new request; otherwise a
 * stale value would satisfy the next wait.
 */
package com.rennevan.xfvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennevan.xfvpn.common.Common;
import com.rennevan.xfvpn.common.DownLoadFileTask;
import com.rennevan.xfvpn.common.FileUtil;
import com.rennevan.xfvpn.entity.Result;
import com.rennevan.xfvpn.entity.VersionResponse;
import com.rennevan.xfvpn.okhttp.OkHttpUtils;
import com.rennevan.xfvpn.okhttp.callback.GsonGenericsCallback;
import com.rennevan.xfvpn.okhttp.utils.HttpException;

import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Serves the queued MockResponses in the order they were enqueued, one per request, and is
     * shut down in tearDown.
     */
    private final MockWebServer web = new MockWebServer();
    private Host host;
    /**
     * Last result handed to a callback or listener: a parsed response, an HttpException, the
     * string "finished" or a download error code; null means nothing has arrived yet.
     */
    private Object answer;
    /**
     * Set only by the download listener's onCancel.
     */
    private boolean cancelled;

    @Before
    public void setUp() throws Exception {
        host = new Host(new File("stubs/backend.json"));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        web.shutdown();
    }

    /**
     * Builds a new callback whose success and error branches both store into answer, so a test
     * tells them apart by the stored type.
     */
    private GsonGenericsCallback<Result<VersionResponse>> callback() {
        return new GsonGenericsCallback<Result<VersionResponse>>() {
            @Override
            public void onError(Call call, HttpException e, int id) {
                answer = e;
            }

            @Override
            public void onResponse(Result<VersionResponse> response, int id) {
                answer = response;
            }
        };
    }

    @Test
    public void vpnStatusIsMappedAndKept() {
        assertEquals(1, Common.getVPNStatus(ConnectionStatus.LEVEL_CONNECTED));
        // A null level returns the value mapped by the previous call: here 1 after CONNECTED,
        // later 4 and 2. The null checks therefore depend on the order of the calls before them.
        assertEquals(1, Common.getVPNStatus(null));
        for (ConnectionStatus level : new ConnectionStatus[]{ConnectionStatus.LEVEL_START, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT}) {
            assertEquals(3, Common.getVPNStatus(level));
        }
        assertEquals(4, Common.getVPNStatus(ConnectionStatus.LEVEL_AUTH_FAILED));
        assertEquals(4, Common.getVPNStatus(ConnectionStatus.LEVEL_NONETWORK));
        assertEquals(4, Common.getVPNStatus(null));
        assertEquals(2, Common.getVPNStatus(ConnectionStatus.LEVEL_NOTCONNECTED));
        assertEquals(2, Common.getVPNStatus(null));
    }

    @Test
    public void pingAnswersOnlyWhereAServerListens() throws Exception {
        // The Host's backend server is listening, so the ping succeeds; the second address uses a
        // port the mock server held and then released, so nothing listens there.
        assertTrue(Common.pingIpAddress(host.server.getAddress()));
        web.start();
        String address = "127.0.0.1:" + web.getPort();
        web.shutdown();
        assertFalse(Common.pingIpAddress(address));
    }

    @Test
    public void formatMissShowsHoursMinutesSeconds() {
        // 1800 s is 0 h 30 min 0 s, and 3661 s is 3600 + 60 + 1, one of each unit; every field is
        // padded to two digits.
        assertEquals("00:30:00", Common.formatMiss(1800));
        assertEquals("01:01:01", Common.formatMiss(3661));
        assertEquals("00:00:00", Common.formatMiss(0));
    }

    @Test
    public void getSendsParamsInQueryAndPostInForm() throws Exception {
        web.enqueue(new MockResponse().setBody("{\"ret\":200,\"data\":{\"android_url\":\"a\"}}"));
        web.enqueue(new MockResponse().setBody("{\"ret\":400,\"data\":{}}"));
        // The tag lets the call be cancelled later with cancelTag; GET appends the added params
        // after the query the URL already holds, joined with &.
        OkHttpUtils.get().tag("t").addParams("platform", "android").url(web.url("/p/?service=s").toString()).build().execute(callback());
        // takeRequest blocks until the server has received a request, so the method and path can
        // be checked before the response is awaited.
        RecordedRequest get = web.takeRequest();
        assertEquals("GET", get.getMethod());
        assertEquals("/p/?service=s&platform=android", get.getPath());
        assertTrue(host.runUntil(() -> answer != null, 5000));
        // A ret of 200 counts as success, and the data object is parsed into VersionResponse.
        assertTrue(((Result<VersionResponse>) answer).isSuccess());
        assertEquals("a", ((Result<VersionResponse>) answer).getData().getAndroid_url());

        answer = null;
        // POST leaves the URL's query as it is and sends the params as a form body in the order
        // they were added; the space in "d 1" is encoded as %20.
        OkHttpUtils.post().tag("t").addParams("platform", "android").addParams("deviceId", "d 1").url(web.url("/p/?service=s").toString()).build().execute(callback());
        RecordedRequest post = web.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("/p/?service=s", post.getPath());
        assertEquals("platform=android&deviceId=d%201", post.getBody().readUtf8());
        assertTrue(host.runUntil(() -> answer != null, 5000));
        // A ret of 400 still reaches onResponse, not onError; only isSuccess tells the two
        // responses apart.
        assertFalse(((Result<VersionResponse>) answer).isSuccess());
    }

    @Test
    public void requestErrorsReachOnErrorAndCancelledCallsNothing() throws Exception {
        // A 404 status goes to onError with an HttpException that still carries the response.
        web.enqueue(new MockResponse().setResponseCode(404));
        OkHttpUtils.get().url(web.url("/").toString()).build().execute(callback());
        assertTrue(host.runUntil(() -> answer != null, 5000));
        assertEquals(404, ((HttpException) answer).getResponse().code());

        answer = null;
        // A 200 response whose body is not JSON also ends in onError as an HttpException.
        web.enqueue(new MockResponse().setBody("<html>"));
        OkHttpUtils.get().url(web.url("/").toString()).build().execute(callback());
        assertTrue(host.runUntil(() -> answer != null, 5000));
        assertTrue(answer instanceof HttpException);

        answer = null;
        // The body is held back 500 ms, so the call is still in flight when it is cancelled.
        web.enqueue(new MockResponse().setBody("{\"ret\":200}").setBodyDelay(500, TimeUnit.MILLISECONDS));
        OkHttpUtils.get().tag("slow").url(web.url("/").toString()).build().execute(callback());
        // Waiting until the request reaches the server makes the cancel hit a running call rather
        // than one not yet sent.
        web.takeRequest();
        OkHttpUtils.getInstance().cancelTag("slow");
        // Runs for 1500 ms with a condition that never holds, three times the body delay, so any
        // callback fired despite the cancel would have set answer.
        host.runUntil(() -> false, 1500);
        assertNull(answer);
    }

    /**
     * Records onFinished as "finished" and onError as its code in answer, and sets cancelled on
     * onCancel; prepare and progress events are ignored.
     */
    private DownLoadFileTask.DownLoadListener listener() {
        return new DownLoadFileTask.DownLoadListener() {
            public void onPrepare() {
            }

            public void onFinished() {
                answer = "finished";
            }

            public void onError(int code) {
                answer = code;
            }

            public void onUpdate(int percent) {
            }

            public void onCancel() {
                cancelled = true;
            }
        };
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadEndsInTheNamedFileOrReportsTheError() throws Exception {
        web.enqueue(new MockResponse().setBody("remote a 1"));
        web.enqueue(new MockResponse().setResponseCode(404));
        DownLoadFileTask task = new DownLoadFileTask();
        task.setDownloadUrl(web.url("/c.ovpn").toString());
        task.setFileName("c");
        task.setFileSuffix(".ovpn");
        task.setDownLoadListener(listener());
        for (int i = 0; i < 2; i++) {
            answer = null;
            task.start();
            assertTrue(host.runUntil(() -> answer != null, 5000));
            // The target path is the default root folder plus file name plus suffix, here
            // "c.ovpn"; the download's .temp file must not remain after either run.
            File file = new File(DownLoadFileTask.getDefaultRootDir() + "c.ovpn");
            assertEquals(file.getPath(), task.getDownloadFilePath());
            assertFalse(new File(file.getPath().replace(".ovpn", ".temp")).exists());
            if (i == 0) {
                assertEquals("finished", answer);
                assertEquals("remote a 1", read(file));
                // Deleting the file here makes the second run's check prove that a failed download
                // does not create it.
                file.delete();
            } else {
                assertEquals(DownLoadFileTask.ERROR_FILENOTFOUND, answer);
                assertFalse(file.exists());
            }
        }
    }

    @Test
    public void restartCancelsTheRunningDownloadAndOneWithNoListenerStillLands() throws Exception {
        // Throttled to one byte per 100 ms, the 12-byte body takes about 1.2 s, so the first
        // download is still writing old.temp when the task is restarted.
        web.enqueue(new MockResponse().setBody("remote old 1").throttleBody(1, 100, TimeUnit.MILLISECONDS));
        web.enqueue(new MockResponse().setBody("remote new 1"));
        web.enqueue(new MockResponse().setBody("remote quiet 1"));
        String dir = DownLoadFileTask.getDefaultRootDir();
        DownLoadFileTask task = new DownLoadFileTask();
        task.setDownloadUrl(web.url("/c.ovpn").toString());
        task.setFileSuffix(".ovpn");
        task.setDownLoadListener(listener());
        task.setFileName("old");
        task.start();
        // Waiting for old.temp to exist ensures the first download has begun before the restart.
        assertTrue(host.runUntil(() -> new File(dir + "old.temp").exists(), 5000));
        // Restarting the same task under a new name must cancel the running download (onCancel)
        // and finish the second one, which is served the next queued response.
        task.setFileName("new");
        task.start();
        assertTrue(host.runUntil(() -> cancelled && answer != null, 10000));
        assertEquals("finished", answer);
        // The cancelled download's temporary file is removed.
        assertFalse(new File(dir + "old.temp").exists());
        assertEquals("remote new 1", read(new File(dir + "new.ovpn")));

        // A task with no listener set still downloads and renames its file; the third queued
        // response serves it.
        DownLoadFileTask quiet = new DownLoadFileTask();
        quiet.setDownloadUrl(web.url("/c.ovpn").toString());
        quiet.setFileName("quiet");
        quiet.setFileSuffix(".ovpn");
        quiet.start();
        assertTrue(host.runUntil(() -> new File(dir + "quiet.ovpn").exists(), 5000));
        assertEquals("remote quiet 1", read(new File(dir + "quiet.ovpn")));
    }

    @Test
    public void fileSizeKeepsItsFractionAndFileHelpersReportWhatHappened() throws Exception {
        // 1536 bytes / 1024 = 1.5, shown with two decimals and the unit.
        assertEquals("1.50KB", FileUtil.formetFileSize(1536));
        File dir = new File(DownLoadFileTask.getDefaultRootDir(), "fresh");
        // The folder gets a subfolder first, so the later check shows that getFile with true
        // leaves the folder in place but empty.
        new File(dir, "old").mkdirs();
        // createFile returns false when the parent folder does not exist.
        assertFalse(FileUtil.createFile(new File(dir, "missing/file").getPath()));
        FileUtil.getFile(dir.getPath(), true);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
    }
}
