package fi.solnotec.pokeloki;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import apiserver.ApiServer;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertTrue;

/**
 * Runs the app as Android starts it, against the replacement API server on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String USER = "anna.aalto@example.com";
    protected static final String PASSWORD = "Vuoro-2030";
    protected static final String USER_SUB = "0b8e4c2a-1f3d-4e5a-9b6c-000000000001";
    /** A worker on event 1's running shift who is not the event's admin. */
    protected static final String WORKER = "ville.virta@example.com";
    protected static final String WORKER_PASSWORD = "Portti-17";
    protected static final String WORKER_SUB = "0b8e4c2a-1f3d-4e5a-9b6c-000000000002";

    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        resetSingleton(Global.class, "singleton");
        resetSingleton(Comms.class, "singleton");
        // Material's snackbar queue is one for the JVM: a snackbar left by an earlier test, whose timeout
        // went with that test's looper, would hold back every later one
        resetSingleton(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        server = ApiServer.start(0, new File("stubs/data/seed.json"));
        System.setProperty("pokeloki.api.url", "http://127.0.0.1:" + server.getPort() + "/api/");
    }

    @After
    public void stopServer() {
        if (controller != null) {
            endAppLoops();
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Ends the app's polling and connection-testing loops, as its process's end would; else they act in later tests. */
    private static void endAppLoops() {
        Comms.getInstance().stopConnectionTesting();
        Comms.getInstance().stopPollingCounters();
    }

    private static void resetSingleton(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts MainActivity through its lifecycle, as the launcher does. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Waits until the calls made so far are answered (the app's AsyncTasks run one at a time, in order). */
    protected void waitForCalls() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor("the app's calls", () -> done.getCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    protected boolean showing(MainActivity.FragmentSets set) {
        return activity.getCurrentFragmentSet() == set.set;
    }

    /** A new holder of the adapter, bound to each position in turn as a scrolled list recycles it. */
    @SuppressWarnings("unchecked")
    protected RecyclerView.ViewHolder bound(RecyclerView.Adapter adapter, int... positions) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(positions[0]));
        for (int position : positions) {
            adapter.bindViewHolder(holder, position);
        }
        return holder;
    }

    /** Items of the model class read from their JSON texts ("null" gives a null item), as the app reads the server's. */
    protected static <T> List<T> items(Class<T> type, String... json) {
        List<T> items = new ArrayList<>();
        for (String item : json) {
            items.add(new Gson().fromJson(item, type));
        }
        return items;
    }

    /**
     * Drags the list down from its top, as a finger pulls to refresh. The layout then starts its
     * spinner and, at the end of the spinner's view animation, calls its OnRefreshListener; Robolectric's
     * simulated view animations never call View.onAnimationEnd, so that last call is made here.
     */
    protected void pullToRefresh(int layoutId) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(layoutId);
        long t = SystemClock.uptimeMillis();
        float[] ys = {50, 60, 150, 250, 350, 450};
        for (int i = 0; i < ys.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
        assertTrue("pull starts the refresh", layout.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Waits for the login page, types the credentials and presses the login button. */
    protected void login(String user, String password) {
        waitFor("login page", () -> showing(MainActivity.FragmentSets.LOGIN));
        ((EditText) activity.findViewById(R.id.login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_login_button).performClick();
    }

    /** Starts the app again as after its process ended: only what the app saved stays. */
    protected void relaunch() throws Exception {
        endAppLoops();
        controller.pause().stop().destroy();
        resetSingleton(Global.class, "singleton");
        resetSingleton(Comms.class, "singleton");
        launch();
    }

    /** Opens the drawer from the title bar's menu button and picks the item, which must be shown. */
    protected void drawerItem(int itemId) {
        activity.findViewById(R.id.title_bar_menu_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        NavigationView drawer = activity.findViewById(R.id.navigation_drawer);
        assertTrue(drawer.getMenu().findItem(itemId).isVisible());
        drawer.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    protected void waitForSnackbar(int resId) {
        String expected = activity.getString(resId);
        waitFor("snackbar " + expected, () -> expected.equals(snackbar()));
    }

    /** The text of the snackbar on screen, or null. */
    protected String snackbar() {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The first view of the tree that passes the test, or null. */
    protected static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown view with this id in the activity, or in the latest dialog when it is open. */
    protected View shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), id) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), id);
    }

    protected static View find(View view, int id) {
        return find(view, v -> v.getId() == id && v.isShown());
    }

    /** The text of the view with this id under root, or null. */
    protected static String text(View root, int id) {
        TextView view = root == null ? null : root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Launches the app and logs in as the admin user, ending on the event list. */
    protected void launchAndLogin() {
        launchAndLogin(USER, PASSWORD);
    }

    protected void launchAndLogin(String user, String password) {
        launch();
        login(user, password);
        waitFor("event list", () -> showing(MainActivity.FragmentSets.EVENT_SELECTION));
        // Events that arrive after the user has left the list bring the list back, so they come first
        eventList();
    }

    /** The event list, once it has its rows. */
    protected RecyclerView eventList() {
        RecyclerView list = activity.findViewById(R.id.event_selection_list);
        waitFor("events", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The event list's card (row view) whose event name is the given one, laid out on screen. */
    protected View eventCard(String name) {
        RecyclerView list = eventList();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (name.equals(text(holder == null ? null : holder.itemView, R.id.event_selection_event_name))) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no event card " + name);
    }

    /** Logs in as the admin and opens her running shift on event 1. */
    protected void openShift() {
        openShift(USER, PASSWORD);
    }

    /** Logs in, presses the running shift's button on event 1's card and waits for the shift menu with the event's users. */
    protected void openShift(String user, String password) {
        launchAndLogin(user, password);
        eventCard("Satamafestivaali").findViewById(R.id.event_selection_show_shift_button).performClick();
        waitFor("the shift menu with the event's users", () -> showing(MainActivity.FragmentSets.EVENT_MENU)
                && !Global.getInstance().getEventUserMap().isEmpty());
    }
}
