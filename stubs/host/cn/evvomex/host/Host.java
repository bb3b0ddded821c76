/*
 * The host's part under Robolectric (the app's host here), shared by the tests and the start: runs the stand-in
 * server, points the app at it with the JVM's proxy setting, and lets the main looper run until the app has done
 * its work. Nothing here is app code.
 */
package cn.evvomex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import cn.evvomex.MyApplication;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.main.MainActivity;
import cn.evvomex.stub.StubServer;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.pingplusplus.android.PaymentActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberMethod;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public final class Host {

    private static StubServer server;
    /** What the previous test left running: its application, the home pages it launched, its AsyncTasks. */
    private static MyApplication application;
    private static final List<MainActivity> mains = new ArrayList<>();
    private static final List<Runnable> tasks = new CopyOnWriteArrayList<>();

    private Host() {
    }

    /**
     * Ends the previous test's work as the end of its process would, starts the stand-in server once, points the
     * app's plain-HTTP requests at it and seeds its data afresh.
     */
    public static StubServer start() throws IOException {
        endPrevious();
        if (server == null) {
            server = new StubServer();
        }
        // on each start: the JVM's setting is shared, but each Robolectric sandbox (a NATIVE graphics test runs in one
        // of its own) has its own Host and server
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        server.reset(); // the previous test's long polls end with its sessions
        dropReplies();
        application = (MyApplication) RuntimeEnvironment.getApplication();
        PaymentActivity.answerNext(null);
        ((Map<?, ?>) field(RongIM.class, "conversations", RongIM.getInstance())).clear();
        // each test runs in a new application whose databases are never closed (one process lives on on a device);
        // they are finalized here, before a screen can set a strict-mode policy that dies on a leaked closeable
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        System.gc();
        System.runFinalization();
        // the host's media player plays any sound the app gives it (e.g. the scan beep) as one second of sound
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        installEventBus();
        return server;
    }

    /**
     * Pauses the home pages the previous test launched (their ad timers stop), cancels its AsyncTasks (a countdown
     * shows no more) and stops its application's packet channel.
     */
    private static void endPrevious() {
        for (MainActivity main : mains) {
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(main.getLocalActivityManager().getActivity("MainPageActivity"));
        }
        mains.clear();
        for (Runnable task : tasks) { // AsyncTask's future, an inner class of the task
            ((AsyncTask<?, ?, ?>) field(task.getClass(), "this$0", task)).cancel(false);
        }
        tasks.clear();
        if (application != null) {
            application.m_IMCImpl.StopChannel();
        }
    }

    /** Waits until the previous test's calls are answered and drops their replies, which its screens would get. */
    private static void dropReplies() {
        Dispatcher calls = ((OkHttpClient) ((Retrofit) field(UtilHttpRequest.class, "m_retrofit", null)).callFactory()).dispatcher();
        long end = System.currentTimeMillis() + 30_000;
        while (calls.runningCallsCount() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ((Handler) field(UtilHttpRequest.class, "m_handler", null)).removeCallbacksAndMessages(null);
    }

    /** A field's value that the host needs and its owner does not hand out. */
    private static Object field(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An executor for the app's AsyncTasks that runs each on a thread of its own, so that a 60 s countdown does not
     * hold up the shared serial executor; the next start cancels those still running.
     */
    public static Executor ownThreads() {
        return task -> {
            tasks.add(task);
            new Thread(task).start();
        };
    }

    /**
     * A fresh default EventBus for each start. On a device ART lets EventBus call a public @Subscribe method of a
     * private class (e.g. an adapter nested in a fragment); the JVM refuses that, so the host hands EventBus the
     * subscriber methods already made accessible.
     */
    private static void installEventBus() {
        EventBus bus = EventBus.builder().addIndex(Host::subscriberInfo).build();
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, bus);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SubscriberInfo subscriberInfo(Class<?> type) {
        List<SubscriberMethod> methods = new ArrayList<>();
        for (Method method : type.getDeclaredMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterTypes().length == 1 && !method.isBridge()
                    && (method.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC)) == Modifier.PUBLIC) {
                method.setAccessible(true);
                methods.add(new SubscriberMethod(method, method.getParameterTypes()[0], subscribe.threadMode(),
                        subscribe.priority(), subscribe.sticky()));
            }
        }
        return new SubscriberInfo() {
            @Override
            public Class<?> getSubscriberClass() {
                return type;
            }

            @Override
            public SubscriberMethod[] getSubscriberMethods() {
                return methods.toArray(new SubscriberMethod[0]);
            }

            @Override
            public SubscriberInfo getSuperSubscriberInfo() {
                return null;
            }

            @Override
            public boolean shouldCheckSuperclass() {
                return true;
            }
        };
    }

    /** Logs the app in as a user of the stand-in's data (without the RongIM connection) and waits for it. */
    public static MyApplication login(String user, String password) {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        application.Logout();
        application.LoginHttp(user, password, false, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
            }

            @Override
            public void onSuccess(String userId) {
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        waitFor(application::IsLogin);
        return application;
    }

    /**
     * Starts the launcher's MainActivity, which embeds the home page (MainPageActivity) as a child activity. Under
     * Robolectric on SDK 35 the embedding needs the SDK-sandbox flag off, and the child's getParent() answers from
     * Robolectric's shadow, so it is set to the group here.
     */
    public static MainActivity launchMain() throws ReflectiveOperationException {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        field.set(null, flags);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mains.add(main);
        shadowOf(main.getLocalActivityManager().getActivity("MainPageActivity")).setParent(main);
        return main;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper run (network replies arrive on other threads) until the condition holds, 30 s at most
     * (a loaded machine can be slow).
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 30 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Taps a view that opens a popup, then in the popup taps the entry with the given text of each list in turn
     * (the lists by id, one choice each) and returns the popup.
     */
    public static PopupWindow pick(View anchor, int[] lists, String... choices) {
        anchor.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        for (int i = 0; i < choices.length; i++) {
            ListView list = popup.getContentView().findViewById(lists[i]);
            int position = 0;
            while (!choices[i].equals(list.getItemAtPosition(position))) {
                position++;
            }
            list.performItemClick(null, position, position);
        }
        return popup;
    }

    /** Draws a view tree at 480x800 into a PNG. */
    public static void screenshot(View root, File png) throws IOException {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown text views of a view tree, in layout order. */
    public static void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** A packet as a user's app sends it on the IM channel: namespace, command, then keys and values in turn. */
    public static Map<String, String> packet(String xns, String cmd, String... keysAndValues) {
        Map<String, String> packet = new LinkedHashMap<>();
        packet.put("xns", xns);
        packet.put("cmd", cmd);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            packet.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return packet;
    }

    /** Runs the screen a caller started for a result, as the system would, and hands its result back. */
    @SuppressWarnings("unchecked")
    public static void runStartedForResult(Activity caller) throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        ShadowActivity result = shadowOf(Robolectric.buildActivity(screen, started.intent).setup().get());
        shadowOf(caller).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
    }
}
