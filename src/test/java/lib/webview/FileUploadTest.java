/*
 * Follows a page's file input through the root web view's chrome client. onShowFileChooser first
 * asks for the camera and storage permissions. Once they are granted it starts a chooser for a
 * result, and its result becomes the Uri array handed to the page's callback. A cancel, a denial
 * or a replaced input is answered with null. fileInput plays the page, chooser takes the next
 * started intent and checks it, and answer delivers a result and runs the looper. Every callback
 * value lands in answers in order.
 */
package lib.webview;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brabezo.april30.android.MainActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testing.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: a page's file input -> permissions -> chooser -> activity result -> the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    /**
     * Kept in the order the code requests them, which the denied test's results array matches
     * position by position.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity activity;
    private WebView webView;
    /**
     * Each call of the page's callback appends here, and a null entry means the input was answered
     * as cancelled.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void launch() {
        Host.countryChosen("https://example.org/");
        activity = Host.launch(new Intent().putExtra("url", "https://example.org/"));
        webView = Host.root(activity).getWebView();
    }

    /** The page's file input, as the web view reports it to its chrome client. */
    private void fileInput(String accept) {
        // answers::add stands for the page's callback. Multiple mode allows ClipData results, and
        // createIntent returns null, so the chooser is built by the code under test.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // Runs the work that onShowFileChooser posted.
        Host.idle();
    }

    private ShadowActivity.IntentForResult chooser() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("chooser started", started);
        // This request code must match, or onActivityResult would not route the result back to the
        // page.
        assertEquals(51426, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started;
    }

    private void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // Delivers the result for the intent that was started, as the system would after the
        // chooser closes.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        Host.idle();
    }

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void photoFromTheCameraReachesThePageAfterThePermissionsAreGranted() throws Exception {
        fileInput("image/*");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));
        // Robolectric records the permission prompt as a started activity, so it is taken off the
        // queue before the chooser is looked for.
        assertEquals("the permission prompt, no chooser before the grant", "android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // No chooser yet: it waits for the grant.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The grant makes later permission checks pass, and the result callback is then called by
        // hand, as the system would call it.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = new int[PERMISSIONS.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, PERMISSIONS, granted);
        Host.idle();

        ShadowActivity.IntentForResult started = chooser();
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent carries the Uri of the file the photo is to be written to.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The photo is only handed over once the file has content, so bytes are written before the
        // result arrives.
        Files.write(new File(photo.getPath()).toPath(), new byte[]{1, 2, 3}); // the camera app fills the file
        answer(started, Activity.RESULT_OK, null);
        // The answer arrives asynchronously, so the test steps the looper for up to 1 s.
        assertTrue(Host.runUntil(() -> !answers.isEmpty(), 1000));
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
    }

    @Test
    public void deniedPermissionOpensNoChooser() {
        fileInput("image/*");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivityForResult(); // the permission prompt
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        // A single denial among the three is enough for no chooser to open and for the page to get
        // null.
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(asked.requestCode, PERMISSIONS, results);
        Host.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, answers.size());
        assertNull("the page hears the input was cancelled", answers.get(0));
    }

    @Test
    public void pickedContentSingleOrClipDataOrCancelReachesThePage() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        Uri a = Uri.parse("content://docs/a.pdf"), b = Uri.parse("content://docs/b.pdf");

        fileInput("application/pdf");
        ShadowActivity.IntentForResult started = chooser();
        // A PDF input adds no camera intent.
        assertEquals(0, started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // A single data Uri becomes a one-element array.
        answer(started, Activity.RESULT_OK, new Intent().setData(a));

        fileInput("application/pdf");
        ClipData clip = ClipData.newRawUri(null, a);
        clip.addItem(new ClipData.Item(b));
        Intent multiple = new Intent();
        multiple.setClipData(clip);
        // ClipData with two items becomes [a, b] in item order.
        answer(chooser(), Activity.RESULT_OK, multiple);

        fileInput("application/pdf");
        // A cancel gives null.
        answer(chooser(), Activity.RESULT_CANCELED, null);

        fileInput("application/pdf");
        // After this, four answers exist: a, [a, b], null for the cancel, and null for the
        // replaced input. The second input is still open.
        fileInput("application/pdf"); // a second input while one waits: the first is answered null

        assertEquals(4, answers.size());
        assertArrayEquals(new Uri[]{a}, answers.get(0));
        assertArrayEquals(new Uri[]{a, b}, answers.get(1));
        assertNull(answers.get(2));
        assertNull(answers.get(3));
    }

    /**
     * For an image input, a picked Uri does not end the wait for the camera file. Only when that
     * wait times out is the picked Uri handed to the page.
     */
    @Test
    public void contentPickedInsteadOfThePhotoIsHandedOverWhenThePhotoTimesOut() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        fileInput("image/*");
        Uri picked = Uri.parse("content://media/images/7");
        answer(chooser(), Activity.RESULT_OK, new Intent().setData(picked));
        // 500 ms of looper time is not enough to end the wait.
        Host.run(500);
        assertTrue("waits for the photo file", answers.isEmpty());

        // The timeout is measured in real time, so the looper clock alone cannot end it.
        Thread.sleep(10_000); // the wait runs on wall-clock time
        Host.run(300);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }
}
