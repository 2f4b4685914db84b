/*
 * Runs Main interactively inside a single Robolectric test and serves commands from standard input
 * until it closes. A reader thread queues input lines; each pass of the main loop advances the
 * main looper by the real time elapsed, calls Host.services, sends an update when more widgets are
 * placed, and prints started activities before taking at most one line. Page calls are dispatched
 * by reflection to the @JavascriptInterface object attached under the named bridge and run on a
 * single executor thread, while lines starting with ':' go to android(). The fields until and
 * placed carry over between passes.
 */
package com.quadanex.covery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start (build/start.sh): runs Main under Robolectric from the app's own manifest, resources
 * and assets. It reads page calls typed on standard input, one a line, in the page's own form
 * (`Native.search("abba",7)`), calls them on the objects Main added to its WebView and prints
 * every script the app evaluates in its page ("< "), each activity the app opens ("> ") and what
 * a call returns ("= "). Lines starting with ':' do Android's part; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class Start {
    /**
     * Groups are the bridge name, the method name and the raw argument text; the trailing
     * semicolon is optional, and the argument text is later parsed as a JSON array.
     */
    static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\);?");
    /**
     * A distinct String instance compared by identity in run, so an input line that reads end is
     * not taken as end of input.
     */
    static final String END = new String("end");
    final PrintStream out = System.out;
    // A WebView calls its bridges on a thread of their own.
    final ExecutorService bridge = Executors.newSingleThreadExecutor();
    /**
     * Set once in run; perform gets the current Main through it.
     */
    ActivityController<Main> controller;
    /**
     * The last list the car browser returned; ':car N' plays entry N counted from 1.
     */
    List<MediaBrowser.MediaItem> car = new ArrayList<>();
    /**
     * A System.nanoTime deadline set by ':wait'; until it passes, the loop keeps time running but
     * reads no input.
     */
    long until;
    /**
     * The number of widgets an update has already been sent for; it only ever grows.
     */
    int placed;

    static int[] widgets() { return AppWidgetManager.getInstance(Host.app()).getAppWidgetIds(new ComponentName(Host.app(), Widget.class)); }

    @Test public void run() throws Exception {
        Host.prepare();
        // The home screen takes the app's requests to pin its widget.
        shadowOf(AppWidgetManager.getInstance(Host.app())).setRequestPinAppWidgetSupported(true);
        // Every script the app evaluates is printed as soon as it is evaluated, through the Page
        // shadow's hook.
        Page.out = script -> out.println("< " + script);
        controller = Robolectric.buildActivity(Main.class).setup();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Blocking reads happen on a daemon thread so the main loop keeps the looper moving while
        // no input arrives; end of input or a read error queues END.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
            lines.add(END);
        });
        reader.setDaemon(true); reader.start();
        out.println("ready: " + shadowOf(MainTest.web(controller.get())).getLastLoadedUrl());
        long clock = System.nanoTime();
        while (true) {
            // Android's clock follows the wall clock.
            long now = System.nanoTime();
            // Idles the main looper by exactly the real time since the previous pass: after 37 ms
            // of wall time, tasks due within those 37 ms run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock)); clock = now;
            Host.services();
            // A launcher that placed a widget tells its provider to draw it.
            int[] widgets = widgets();
            // Only growth sends an update, and the broadcast names every current widget id, not
            // just the new one.
            if (widgets.length > placed) {
                placed = widgets.length;
                Host.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, Host.app(), Widget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgets));
            }
            // Drains the app's queue of started activities, printing each one as an intent URI.
            for (Intent opened; (opened = shadowOf(Host.app()).getNextStartedActivity()) != null; ) out.println("> " + opened.toUri(0));
            // During a wait the loop sleeps 20 ms and skips input, so simulated time advances
            // while no command runs.
            if (now < until) { Thread.sleep(20); continue; }
            // A null line just means the 20 ms poll timed out.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == END) break;
            if (line == null || line.isBlank() || line.startsWith("#")) continue;
            // Any failure is printed with a ! prefix, and the loop carries on with the next line.
            try { perform(line.trim()); } catch (Exception e) { out.println("! " + e); }
        }
        // shutdown still lets bridge calls already queued finish.
        bridge.shutdown();
    }

    void perform(String line) throws Exception {
        Main main = controller.get();
        // Splits into the command word and the remainder, so ':say dancing queen' keeps the space
        // inside the spoken text.
        if (line.startsWith(":")) { android(main, line.substring(1).split("\\s+", 2)); return; }
        Matcher call = CALL.matcher(line);
        if (!call.matches()) { out.println("! not a page call: " + line); return; }
        WebView web = MainTest.web(main);
        // Bridges are looked up under the name the page uses, through the shadow that recorded
        // them.
        Object target = web == null ? null : shadowOf(web).getJavascriptInterface(call.group(1));
        if (target == null) { out.println("! the page has no " + call.group(1)); return; }
        // The argument text is wrapped in brackets and parsed as JSON, so strings need double
        // quotes: "abba",7 becomes a two-element array.
        JSONArray args = new JSONArray("[" + call.group(3) + "]");
        for (Method method : target.getClass().getMethods()) {
            // A method is chosen by name, annotation and argument count only; the first public
            // method that fits is called, and argument types are converted afterwards.
            if (!method.getName().equals(call.group(2)) || !method.isAnnotationPresent(JavascriptInterface.class) || method.getParameterCount() != args.length()) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < values.length; i++) values[i] = value(types[i], args.get(i));
            // The call is queued and perform returns at once; the result is printed from the
            // executor thread, and only for non-void methods.
            bridge.execute(() -> {
                try {
                    Object back = method.invoke(target, values);
                    if (method.getReturnType() != void.class) out.println("= " + back);
                } catch (Exception e) { out.println("! " + (e.getCause() == null ? e : e.getCause())); }
            });
            return;
        }
        out.println("! " + call.group(1) + " has no " + call.group(2) + " taking " + args.length());
    }

    /**
     * Converts one JSON argument to a parameter type: JSON null becomes a null String and any
     * other value becomes its text; boolean needs a JSON boolean; any other type is read as a
     * number, with double as the fallback. A mismatched JSON type throws ClassCastException, which
     * run prints.
     */
    static Object value(Class<?> type, Object arg) {
        if (type == String.class) return arg == JSONObject.NULL ? null : arg.toString();
        if (type == boolean.class) return (Boolean) arg;
        Number number = (Number) arg;
        if (type == int.class) return number.intValue();
        if (type == long.class) return number.longValue();
        if (type == float.class) return number.floatValue();
        return number.doubleValue();
    }

    /** What Android and the user do outside the page. */
    void android(Main main, String[] command) throws Exception {
        String rest = command.length > 1 ? command[1] : "";
        switch (command[0]) {
            // ':wait 3' holds back input for three seconds of wall time.
            case "wait": until = System.nanoTime() + TimeUnit.SECONDS.toNanos(Long.parseLong(rest)); break;
            case "pick": {
                Intent data = new Intent();
                String[] files = rest.split("\\s+");
                // Each path becomes a document URI through Host.document; one file goes in the
                // intent's data, several go in ClipData with the first as its opening item.
                Uri first = Host.document(new File(files[0]));
                if (files.length == 1) data.setData(first);
                else {
                    ClipData clip = ClipData.newRawUri("", first);
                    for (String file : Arrays.copyOfRange(files, 1, files.length)) clip.addItem(new ClipData.Item(Host.document(new File(file))));
                    data.setClipData(clip);
                }
                Host.result(main, Activity.RESULT_OK, data); break;
            }
            case "cancel": Host.result(main, Activity.RESULT_CANCELED, null); break;
            // The whole remainder is delivered as a single recognition result.
            case "say": Host.result(main, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(rest)))); break;
            // ':fix lat lng' passes two decimal numbers to Host.fix as a location.
            case "fix": { String[] at = rest.split("\\s+"); Host.fix(main, Double.parseDouble(at[0]), Double.parseDouble(at[1])); break; }
            // Delivers a VIEW intent to the running activity as a new intent, the way an opened
            // link arrives.
            case "open": controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
            case "tap": {
                int[] widgets = widgets();
                // Any name other than queue is sent as a widget button; queue opens the list of
                // the first placed widget.
                if (!rest.equals("queue")) Widget.ctrl(Host.app(), rest).send();
                else if (widgets.length == 0) out.println("! no widget placed");
                else Widget.action(Host.app(), Widget.SHOW, widgets[0]).send();
                break;
            }
            case "widget": {
                int[] widgets = widgets();
                if (widgets.length == 0) out.println("! no widget placed");
                for (int id : widgets) {
                    List<String> shown = new ArrayList<>();
                    // Takes each widget's current view from the shadow and flattens it with shows,
                    // one entry a line.
                    shows(shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(id), shown);
                    out.println("widget " + id + ":\n  " + String.join("\n  ", shown));
                }
                break;
            }
            case "car":
                if (rest.isEmpty()) {
                    // Android Auto's package from its own uid.
                    car = Host.car("com.google.android.projection.gearhead", 10077);
                    if (car == null) { out.println("! the car browser refused"); car = new ArrayList<>(); }
                    for (int i = 0; i < car.size(); i++) out.println("car " + (i + 1) + ": " + car.get(i).getDescription().getTitle());
                } else Host.controls().onPlayFromMediaId(car.get(Integer.parseInt(rest) - 1).getMediaId(), null);
                break;
            case "notification": {
                List<Notification> notifications = shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications();
                if (notifications.isEmpty()) out.println("! no notification");
                for (Notification shown : notifications) {
                    StringBuilder line = new StringBuilder("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " · " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
                    if (shown.actions != null) for (Notification.Action action : shown.actions) line.append(" [").append(action.title).append("]");
                    out.println(line);
                }
                break;
            }
            case "media":
                // The media session's transport controls, as a headset or the lock screen sends them.
                if (rest.equals("pause")) Host.controls().onPause();
                else if (rest.equals("play")) Host.controls().onPlay();
                else if (rest.equals("next")) Host.controls().onSkipToNext();
                else if (rest.equals("prev")) Host.controls().onSkipToPrevious();
                else out.println("! :media pause|play|next|prev"); break;
            case "job":
                // The job runs only if one is pending, and then onStartJob is called on a newly
                // created CatalogJob with null parameters.
                if (Host.app().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty()) { out.println("! no job scheduled"); break; }
                Robolectric.buildService(CatalogJob.class).create().get().onStartJob(null); break;
            case "back": main.onBackPressed(); break;
            case "tv": {
                // The cast receiver's own remote; the session is the one the cast dialog started.
                com.google.android.gms.cast.framework.CastSession tv = com.google.android.gms.cast.framework.CastContext.getSharedInstance(Host.app()).getSessionManager().getCurrentCastSession();
                // Without a current cast session there is no receiver to control.
                if (tv == null) { out.println("! no cast session"); break; }
                if (rest.equals("pause")) tv.getRemoteMediaClient().pause();
                else if (rest.equals("play")) tv.getRemoteMediaClient().play();
                else if (rest.equals("next")) tv.getRemoteMediaClient().queueNext(null);
                else out.println("! :tv pause|play|next"); break;
            }
            default: out.println("! unknown :" + command[0]);
        }
    }

    /** What a placed widget shows: its texts, the descriptions of its card and buttons, and the rows of its open queue list, a row a line. */
    static void shows(View view, List<String> into) {
        // Hidden views and everything below them are skipped.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // A text view with text contributes that text; any other view with a content description
        // contributes it in brackets.
        if (view instanceof TextView && ((TextView) view).length() > 0) into.add(((TextView) view).getText().toString());
        else if (view.getContentDescription() != null) into.add("[" + view.getContentDescription() + "]");
        if (view instanceof ListView) {
            // A ListView's rows are taken from Host.queueList; each row's RemoteViews is applied
            // and flattened into one space-joined line.
            RemoteViewsService.RemoteViewsFactory rows = Host.queueList();
            for (int i = 0; i < rows.getCount(); i++) {
                List<String> row = new ArrayList<>();
                shows(rows.getViewAt(i).apply(Host.app(), null), row);
                into.add(String.join(" ", row));
            }
        }
        // Recurses into children in order, so the lines follow layout order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shows(((ViewGroup) view).getChildAt(i), into);
    }
}
