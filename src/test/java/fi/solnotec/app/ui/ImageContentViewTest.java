/*
 * Drives an ImageContentView against a local test HTTP server that serves two PNG files, and
 * checks what the view shows during and after a download. The listener records the content that
 * became ready or failed. It also records whether the progress bar was visible when the first
 * progress report arrived. Downloads complete asynchronously, so tests poll those fields with
 * TestApp.waitFor. Priority calls are expected to start, hide or release the image, and the
 * server's request list shows whether a new download took place.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import fi.solnotec.app.R;
import fi.solnotec.app.TestApp;
import fi.solnotec.app.TestHttpServer;
import fi.solnotec.content.ImageContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

/** L7: ImageContentView shows an image that the content system downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ImageContentViewTest {

    private TestHttpServer server;
    private ImageContentView view;
    private ImageContent ready;
    private ImageContent failed;
    /**
     * Written only from the loaded == 0 progress callback, so it captures the progress bar state
     * at the very start of a download.
     */
    private boolean progressShownAtStart;

    private final ImageContentView.UpdateListener listener = new ImageContentView.UpdateListener() {
        @Override
        public void onImageDownloadProgress(ImageContentView v, ImageContent ic, int loaded, int total) {
            if (loaded == 0) {
                progressShownAtStart = v.findViewById(R.id.image_content_view_progressbar_layout).getVisibility() == View.VISIBLE;
            }
        }

        @Override
        public void onImageDownloadRedirected(ImageContentView v, ImageContent ic, String newURI) {
        }

        @Override
        public void onImageReady(ImageContentView v, ImageContent ic) {
            ready = ic;
        }

        @Override
        public void onImageRetrievalError(ImageContentView v, ImageContent ic) {
            failed = ic;
        }
    };

    @Before
    public void setUp() throws IOException {
        server = new TestHttpServer();
        // The sizes in the trailing comments are what shownWidth is compared against: 120 for the
        // logo and 160 for the viewer image.
        server.files.put("/logo.png", TestApp.read("src/main/res/drawable/splash_logo.png"));           // 120 x 120
        server.files.put("/viewer.png", TestApp.read("stubs/files/images/vr_viewer_generic.png"));    // 160 x 100
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        view = new ImageContentView(screen);
        // Match-parent layout params give the view a size inside the plain FragmentActivity.
        screen.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Set before any URI is given so no callback can be missed.
        view.setImageContentUpdateListener(listener);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ImageView image() {
        return (ImageView) view.findViewById(R.id.image_content_view_image);
    }

    private int shownWidth() {
        // Returns 0 when there is no drawable, so waits on a width keep polling until a bitmap
        // appears; the cast expects the view to hold a BitmapDrawable.
        return image().getDrawable() == null ? 0 : ((BitmapDrawable) image().getDrawable()).getBitmap().getWidth();
    }

    private void showLogo() {
        // Sets the URI, then ACTIVE priority, and returns once onImageReady has stored the content
        // in ready.
        view.setImageContentURI(server.base() + "/logo.png");
        view.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
        TestApp.waitFor("the logo", () -> ready != null);
    }

    @Test
    public void showsTheDownloadedImageWithAProgressBarMeanwhile() {
        showLogo();

        assertTrue(progressShownAtStart);
        assertEquals(View.GONE, view.findViewById(R.id.image_content_view_progressbar_layout).getVisibility());
        assertEquals(120, shownWidth());
        assertEquals(View.VISIBLE, image().getVisibility());
    }

    @Test
    public void aNewUriReplacesTheShownImage() {
        showLogo();
        view.setImageContentURI(server.base() + "/viewer.png");

        // ready still holds the logo's content, so the test instead polls the shown bitmap width
        // until it becomes the viewer image's 160.
        TestApp.waitFor("the second image", () -> shownWidth() == 160);
        assertTrue(server.requests.contains("/viewer.png"));
    }

    @Test
    public void aRequestedWidthSizesTheViewToTheImagesAspectRatio() {
        // Worked numbers: the viewer image is 160 x 100, so a requested width of 320 should give a
        // height of 320 * 100 / 160 = 200.
        view.setLayoutRequestWidth(320);
        view.setImageContentURI(server.base() + "/viewer.png");
        view.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
        TestApp.waitFor("the image", () -> ready != null);

        assertEquals(320, view.getLayoutParams().width);
        assertEquals(200, view.getLayoutParams().height);
    }

    @Test
    public void lowerPrioritiesHideOrReleaseTheImage() {
        showLogo();
        // DOWNLOAD priority is expected to hide the image and drop its drawable at once, with no
        // looper idle needed.
        view.setImageContentPriority(ImageContentView.PRIORITY_DOWNLOAD);
        assertEquals(View.INVISIBLE, image().getVisibility());
        assertNull(image().getDrawable());

        // A release taken back before it runs keeps the image, without a new download.
        view.setImageContentPriority(ImageContentView.PRIORITY_RELEASE);
        view.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
        // Idling runs whatever the two priority calls posted; the image must still be 120 wide and
        // ready, and the single logged request shows there was no second download.
        ShadowLooper.idleMainLooper();
        assertEquals(120, shownWidth());
        assertTrue(ready.isReady());
        assertEquals(1, server.requests.size());

        // This time the release is left to run, so the drawable goes and the content reports that
        // it is no longer ready.
        view.setImageContentPriority(ImageContentView.PRIORITY_RELEASE);
        ShadowLooper.idleMainLooper();
        assertNull(image().getDrawable());
        assertFalse(ready.isReady());
    }

    @Test
    public void aMissingImageIsReportedAndNothingShows() {
        view.setImageContentURI(server.base() + "/missing.png");
        view.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);

        TestApp.waitFor("the error", () -> failed != null);
        // The failed content carries the requested URI, so the listener can tell which image could
        // not be fetched.
        assertEquals(server.base() + "/missing.png", failed.getURI());
        assertNull(ready);
        assertNull(image().getDrawable());
    }

    @Test
    public void anImageClearedBeforeItArrivesIsGivenBackAndNotShown() {
        view.setImageContentURI(server.base() + "/logo.png");
        view.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
        // The URI is cleared straight after the download was started, before it can finish.
        view.setImageContentURI(null);

        // No callback marks the end of this case, so the test waits a fixed second and then checks
        // that onImageReady never fired and nothing was drawn.
        long end = System.currentTimeMillis() + 1000;
        TestApp.waitFor("the download time", () -> System.currentTimeMillis() > end);
        assertNull(ready);
        assertNull(image().getDrawable());
    }
}
