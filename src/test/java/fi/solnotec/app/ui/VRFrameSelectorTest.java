/*
 * Tests the VR viewer selector screen under Robolectric against a local TestHttpServer. setUp
 * loads the stub viewer list and moves its image addresses under the server's base. It registers
 * that list and the generic viewer image on the server and sets the
 * vr_frame_selector_server_uri_base property to the served files folder. tearDown clears the
 * property and stops the server, so no test inherits another's address. open builds the activity
 * and finds the fragment by its tag, productIds and page read the fragment's items and pager
 * children, and the last tests call VRFrameItemList and the JSON listener base directly.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.solnotec.app.R;
import fi.solnotec.app.TestApp;
import fi.solnotec.app.TestHttpServer;
import fi.solnotec.app.json.VRFrameItem;
import fi.solnotec.app.json.VRFrameItemList;
import fi.solnotec.app.json.VRFrameJSONContent;
import fi.solnotec.app.json.VRFrameJSONUpdateListenerBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * L11: the VR viewer selector. The viewer list that ships in stubs/files is served from a local
 * server, with its image addresses pointed at that server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class VRFrameSelectorTest {

    private TestHttpServer server;
    /**
     * The stub list text after the address rewrite, kept so a test can serve an altered copy in
     * place of it.
     */
    private String list;
    /**
     * Set by each open call; tests check it for finishing and for the intents it started.
     */
    private VRFrameSelectorActivity screen;

    @Before
    public void setUp() throws IOException {
        server = new TestHttpServer();
        // Every address in the stub under the fixed local base is rewritten to this server's base,
        // so the viewer image requests reach the server started above.
        list = new String(TestApp.read("stubs/files/vrframes.json"), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:8080/files/", server.base() + "/files/");
        // Registered under the same path the property below points to, so the list is found at
        // base plus vrframes.json.
        server.files.put("/files/vrframes.json", list.getBytes(StandardCharsets.UTF_8));
        server.files.put("/files/images/vr_viewer_generic.png", TestApp.read("stubs/files/images/vr_viewer_generic.png"));
        System.setProperty("vr_frame_selector_server_uri_base", server.base() + "/files/");
    }

    @After
    public void tearDown() {
        System.clearProperty("vr_frame_selector_server_uri_base");
        server.stop();
    }

    private VRFrameSelectorFragment open() {
        // setup drives the activity through create, start and resume, so the fragment is attached
        // by the time it is looked up.
        screen = Robolectric.buildActivity(VRFrameSelectorActivity.class).setup().get();
        // Yields null if no fragment carries that tag; the tests then fail on first use of the
        // selector.
        return (VRFrameSelectorFragment) screen.getFragmentManager().findFragmentByTag(VRFrameSelectorFragment.TAG_FRAGMENT);
    }

    private static List<String> productIds(VRFrameSelectorFragment selector) {
        List<String> ids = new ArrayList<String>();
        for (VRFrameItem item : selector.mVRFrames.getVRFrameItems()) {
            ids.add(item.productId);
        }
        return ids;
    }

    /**
     * Pager children need not follow item order, so each child's tag is compared with the item by
     * reference; the result is null when that item's page is not currently a child.
     */
    private static View page(VRFrameSelectorFragment selector, int index) {
        VRFrameItem item = selector.mVRFrames.getVRFrameItems().get(index);
        for (int i = 0; i < selector.mSelectorPager.getChildCount(); i++) {
            if (selector.mSelectorPager.getChildAt(i).getTag() == item) {
                return selector.mSelectorPager.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits until the list request has been answered and handled. */
    private static void settle(TestHttpServer server, int requests) {
        // The first wait only proves the request arrived, so the count compared is cumulative over
        // the server's recorded requests.
        TestApp.waitFor("the list request", () -> server.requests.size() >= requests);
        // The reply is parsed after the request is logged and leaves no state a condition could
        // watch, so a fixed second is spent waiting instead.
        long end = System.currentTimeMillis() + 1000;
        TestApp.waitFor("the reply", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void serverListIsMergedWithTheBuiltInViewersAndOneIsSelected() {
        VRFrameSelectorFragment selector = open();
        // Two built-in viewers plus the one new entry from the server list give three pages.
        TestApp.waitFor("the server list", () -> selector.mSelectorPager.getAdapter().getCount() == 3);

        // The built-in pair keep the first two places and the server-only viewer is appended after
        // them.
        assertEquals(Arrays.asList("google_cardboard_original", "durovis_dive_original", "generic_plastic_viewer"), productIds(selector));
        assertEquals("Google Cardboard (original)", selector.mTitle.getText().toString());
        assertNotNull(((ImageView) page(selector, 0).findViewById(R.id.vr_frame_model_local_image)).getDrawable());
        // On the first page the left button is hidden, and clicking it anyway leaves the pager at
        // page zero.
        assertEquals(View.INVISIBLE, selector.mLeftButton.getVisibility());
        assertEquals(View.VISIBLE, selector.mRightButton.getVisibility());
        selector.mLeftButton.performClick();
        assertEquals(0, selector.mSelectorPager.getCurrentItem());

        selector.mRightButton.performClick();
        // This title comes from the server list, so its Durovis entry replaced the built-in item
        // with the same id instead of adding a fourth page.
        TestApp.waitFor("the title", () -> selector.mTitle.getText().toString().equals("Durovis Dive (server list)"));
        LinearLayout specs = (LinearLayout) page(selector, 1).findViewById(R.id.specs_list);
        // The seventh spec row holds the rating taken from the server entry.
        assertEquals("Rating:", ((TextView) specs.getChildAt(6).findViewById(R.id.specs_label)).getText().toString());
        assertEquals("4.0", ((TextView) specs.getChildAt(6).findViewById(R.id.specs_value)).getText().toString());

        selector.mRightButton.performClick();
        // Two clicks from page one stop at the last page, index two, rather than moving past it.
        selector.mRightButton.performClick();
        assertEquals(2, selector.mSelectorPager.getCurrentItem());
        ImageContentView remote = (ImageContentView) page(selector, 2).findViewById(R.id.vr_frame_model_remote_image);
        ImageView remoteImage = (ImageView) remote.findViewById(R.id.image_content_view_image);
        // The remote image arrives asynchronously from the server, so its drawable is polled
        // before the size is read.
        TestApp.waitFor("the viewer image", () -> remoteImage.getDrawable() != null);
        assertEquals(160, ((BitmapDrawable) remoteImage.getDrawable()).getBitmap().getWidth());
        assertEquals("Generic Plastic Viewer", selector.mTitle.getText().toString());

        // The test button leaves the screen open, while the select button stores the shown viewer
        // as selected and then finishes.
        selector.mTestButton.performClick();
        assertFalse(screen.isFinishing());
        selector.mSelectButton.performClick();
        assertEquals("generic_plastic_viewer", selector.mVRFrames.getSelected().productId);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linkOpensTheViewersPageAndCloseLeaves() {
        VRFrameSelectorFragment selector = open();
        selector.mLinkButton.performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://vr-viewers.example/"), link.getData());

        selector.mCloseButton.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnusableListLeavesTheBuiltInViewers() {
        // A version string the parser does not accept makes the whole list unusable, and the log
        // line names that version.
        server.files.put("/files/vrframes.json", list.replace("\"1.0.0\"", "\"9.9.9\"").getBytes(StandardCharsets.UTF_8));
        VRFrameSelectorFragment selector = open();
        settle(server, 1);
        assertEquals(Arrays.asList("google_cardboard_original", "durovis_dive_original"), productIds(selector));
        assertEquals(2, selector.mSelectorPager.getAdapter().getCount());
        assertTrue(ShadowLog.getLogs().toString().contains("JSON version 9.9.9 is not supported!"));

        // Without the list file the server has nothing to return; clearing the request log first
        // makes settle count only requests made after this point.
        server.files.remove("/files/vrframes.json");
        server.requests.clear();
        selector = open();
        settle(server, 2);
        assertEquals(Arrays.asList("google_cardboard_original", "durovis_dive_original"), productIds(selector));
    }

    @Test
    public void recreatingTheScreenKeepsOneSelector() {
        ActivityController<VRFrameSelectorActivity> controller = Robolectric.buildActivity(VRFrameSelectorActivity.class).setup();
        // After recreate the fragment manager still holds exactly one fragment, so restoring the
        // activity does not add a second selector.
        controller.recreate();
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
    }

    @Test
    public void anItemFromJsonReplacesTheOneWithTheGivenIdAndStaysSelected() {
        Context context = RuntimeEnvironment.getApplication();
        VRFrameItemList list = new VRFrameItemList(context);
        VRFrameItem builtIn = new VRFrameItem(context);
        builtIn.productId = "viewer";
        list.addVRFrameItem(builtIn);
        list.setSelected(builtIn);

        // The item from JSON has no product id yet; addReplaceVRFrameItem gives it the id it
        // replaces.
        VRFrameItem fromJson = new VRFrameItem(context, "1.0.0", null);
        list.addReplaceVRFrameItem("viewer", fromJson);
        // The built-in item is removed and the new one takes its place and its selected mark.
        assertEquals(Collections.singletonList(fromJson), list.getVRFrameItems());
        assertEquals("viewer", fromJson.productId);
        assertSame(fromJson, list.getSelected());

        // Removing the selected item clears the selection to null.
        list.removeVRFrameItem(fromJson);
        assertNull(list.getSelected());
    }

    /** A listener whose list handler keeps the default answer: not consumed. */
    private static class UnhandledListener extends VRFrameJSONUpdateListenerBase {
        /**
         * Calls the inherited onJSONReady directly so the base class's default answer can be
         * checked.
         */
        boolean ready(VRFrameJSONContent content) {
            return onJSONReady(content);
        }
    }

    @Test
    public void aListTheListenerDoesNotHandleIsNotReportedConsumed() {
        // The content is built for the served list address, and only its response type is set
        // before the listener sees it.
        VRFrameJSONContent content = new VRFrameJSONContent(RuntimeEnvironment.getApplication(), null, server.base() + "/files/vrframes.json", null);
        content.setResponseType(VRFrameJSONContent.ResponseType.VR_FRAME_ITEM_LIST);
        assertFalse(new UnhandledListener().ready(content));
    }
}
