/*
 * Runs RecordManager end to end under Robolectric, with a shadow microphone and the page's script
 * list as the only outputs. setUp builds an activity and a WebPage for app "app1", installs a
 * microphone source that fills each read with a byte ramp and sleeps 5 ms, and grants
 * RECORD_AUDIO. Each test starts a recording with params(), waits through awaitData until the
 * output file has bytes, then stops and/or releases. It then checks the file and the callback
 * script the manager appended to page.scripts. tearDown removes the microphone source.
 */
package io.dcloud.feature.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.core.WebApp;
import io.dcloud.common.core.WebPage;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.audio.recorder.RecordParams;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** Recording through RecordManager, with Robolectric's AudioRecord and MediaCodec as the device. */
@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {
    private Activity activity;
    private WebPage page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo.initPath(activity);
        page = new WebPage(new WebApp(activity, "app1"), "index.html");
        // a microphone that delivers a ramp in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read is filled with i cast to a byte, so the values wrap every 256 bytes: 0
                // to 127, then -128 to -1.
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) i;
                }
                try {
                    // The 5 ms pause paces reads like a live device, so the file grows gradually
                    // and awaitData has something to wait for.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Re-sets the interrupt flag so the recording thread can still see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                // Always reports a full read of the requested size, never a short read or an error
                // code.
                return size;
            }
        });
        // Permission is granted for every test; the mp3 test later denies it to reach the
        // permission-error path.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private RecordParams params(String format, String name) {
        RecordParams params = new RecordParams();
        params.format = format;
        // The absolute path lies under app1/doc; the success callback reports it as "_doc/<name>",
        // which the assertions match.
        params.path = BaseInfo.sBaseFsAppsPath + "app1/doc/" + name;
        // Setting webview to page is what routes the callback scripts into page.scripts.
        params.webview = page;
        return params;
    }

    private String lastScript() {
        // Takes the newest callback script and turns the JSON-escaped "\/" back into "/", so a
        // check such as "_doc/rec.aac" can match.
        return page.scripts.get(page.scripts.size() - 1).replace("\\/", "/");
    }

    /** Waits until the recorder has written something, as a user would speak before stopping. */
    private static void awaitData(File file) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about 5 s, and returns quietly on timeout, so
        // the assertions that follow are what fail.
        for (int i = 0; i < 500 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void aacRecordingWritesAdtsFramesAndReportsTheRelativePath() throws Exception {
        File file = new File(BaseInfo.sBaseFsAppsPath + "app1/doc/rec.aac");
        RecordManager manager = RecordManager.start(params("aac", "rec.aac"), "cb1");
        awaitData(file);
        // The extra 50 ms gives the encoder time to emit more frames before stop.
        Thread.sleep(50);
        manager.stop();
        manager.release();

        byte[] aac = Files.readAllBytes(file.toPath());
        // Walks the file frame by frame: each step must start on a header and jump by that
        // header's own frame length.
        int pos = 0; // the file is a chain of ADTS frames, each headed by its own length
        while (pos < aac.length) {
            // The first 16 bits of an ADTS header hold the 12-bit sync word plus the ID, layer and
            // protection bits, which together read 0xFFF1.
            assertEquals(0xFFF1, ((aac[pos] & 0xFF) << 8) | (aac[pos + 1] & 0xFF));
            // The 13-bit frame length is the low 2 bits of byte 3, all of byte 4 and the top 3
            // bits of byte 5. For example, byte3&3 = 0, byte4 = 0x20 and byte5 = 0xE0 give 256 + 7
            // = 263.
            pos += ((aac[pos + 3] & 3) << 11) | ((aac[pos + 4] & 0xFF) << 3) | ((aac[pos + 5] & 0xFF) >> 5);
        }
        // More than 7 bytes means the file holds more than a single bare header.
        assertTrue(aac.length > 7);
        // pos must land exactly on the file end; a truncated last frame would overshoot it.
        assertEquals(aac.length, pos);
        // Status 1 is the success callback, carrying the relative path.
        assertTrue(lastScript(), lastScript().contains("(\"cb1\",1,\"_doc/rec.aac\""));
    }

    @Test
    public void releaseCancelsAPcmRecordingAndDeletesItsFile() throws Exception {
        File file = new File(BaseInfo.sBaseFsAppsPath + "app1/doc/rec.pcm");
        RecordManager manager = RecordManager.start(params("pcm", "rec.pcm"), "cb2");
        awaitData(file);
        assertTrue(file.length() > 0);
        // release without a prior stop cancels the recording: the partial file is deleted and no
        // callback is sent.
        manager.release();
        assertFalse(file.exists());
        assertTrue(page.scripts.isEmpty());
    }

    @Test
    public void aSecondStartCancelsTheRecordingStillRunning() throws Exception {
        File first = new File(BaseInfo.sBaseFsAppsPath + "app1/doc/first.pcm");
        RecordManager.start(params("pcm", "first.pcm"), "cb1");
        awaitData(first);
        // Starting a new recording while one runs cancels the old one, which removes its file.
        RecordManager manager = RecordManager.start(params("pcm", "second.pcm"), "cb2");
        assertFalse(first.exists());
        manager.release();
    }

    @Test
    public void pcmRecordingStopsOnceAndReportsTheRelativePath() throws Exception {
        File file = new File(BaseInfo.sBaseFsAppsPath + "app1/doc/rec.pcm");
        RecordManager manager = RecordManager.start(params("pcm", "rec.pcm"), "cb1");
        awaitData(file);
        manager.stop();
        long length = file.length();
        Thread.sleep(50);
        // A second stop must neither change the file nor send a second callback; the length taken
        // after the first stop is the reference.
        manager.stop();
        manager.release();
        assertTrue(length > 0);
        assertEquals(length, file.length());
        assertEquals(1, page.scripts.size());
        assertTrue(lastScript(), lastScript().contains("(\"cb1\",1,\"_doc/rec.pcm\""));
    }

    @Test
    public void mp3WithoutEncoderAndDeniedPermissionReportErrors() throws Exception {
        // mp3 is not enabled in this configuration, so start fails at once. The result is one
        // error callback (status 2, code 3), an alert dialog naming mp3, and no output file.
        RecordManager.start(params("mp3", "rec.mp3"), "cb3").stop();
        assertEquals(1, page.scripts.size());
        assertTrue(lastScript(), lastScript().contains("(\"cb3\",2,{code:3,message:'当前应用配置不支持mp3'}"));
        AlertDialog loss = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loss.isShowing());
        assertTrue(shadowOf(loss).getMessage().toString().contains("mp3"));
        assertFalse(new File(BaseInfo.sBaseFsAppsPath + "app1/doc/rec.mp3").exists());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission denied, start asks for it; the request code is read back so the
        // denial can be fed through PermissionUtil.
        RecordManager manager = RecordManager.start(params("aac", "denied.aac"), "cb4");
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        PermissionUtil.onRequestPermissionsResult(activity, code, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Running the main looper delivers the error callback, which is posted rather than sent
        // inline.
        shadowOf(Looper.getMainLooper()).idle();
        manager.stop();
        assertEquals(2, page.scripts.size());
        assertTrue(lastScript(), lastScript().contains("(\"cb4\",2,{code:3,message:'No Permission'}"));
        manager.release();
    }
}
