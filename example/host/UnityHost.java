/*
 * Runs the game's plug-in code under Robolectric from a text script. run calls start, then splits
 * each script line with tokens and hands it to exec. exec either plays the device through device,
 * or resolves a class with find and calls a constructor or method by reflection, turning each
 * textual argument into a value with convert. A result is either kept under a $name in the shared
 * kept map for later lines or printed with describe. After every line settle advances the main
 * looper until no other thread runs plug-in code, and report then prints what the device showed
 * since the previous report; the static fields carry this record across lines, so start must run
 * first to reset them.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import gameserver.GameServer;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity (and the device, where Robolectric does not) for the plug-ins: it starts the game's
 * activity, then runs the script named by -Dscript, one Unity call a line, and prints all that
 * Unity and the device receive. Run: mvn -q test -Dtest=UnityHost -Dscript=example/start.txt
 */
@RunWith(UnityHost.Runner.class)
public class UnityHost {

    /** Robolectric, with the app's Apache HttpClient whole: android-all's few org.apache.http classes stay out. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Builds on the default configuration for this test method and only adds the
            // exclusion; the trailing dot limits it to org.apache.http and its subpackages.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
        }
    }

    /**
     * Tried in this order by find, so an earlier package wins when a simple name exists in
     * several; the empty first entry lets a script give a fully qualified name.
     */
    private static final String[] PACKAGES = {"", "gameserver.", "com.ixsafen.", "com.syvitia.iggsdkbusiness.", "com.syvitia.sdk.payment.",
            "com.syvitia.sdk.incident.", "com.syvitia.sdk.push.", "com.syvitia.sdk.account.", "com.syvitia.sdk.service."};
    /**
     * Class-name prefixes that busy looks for on other threads' stacks; a thread with a frame from
     * any of them counts as still doing plug-in work, so settle keeps waiting.
     */
    private static final String[] PLUGIN_CODE = {"com.ixsafen", "com.syvitia", "com.google", "com.tapjoy", "com.tapcash",
            "com.flurry", "com.igexin", "org.apache.http", "android.os.AsyncTask"};

    /**
     * Built by start; convert passes it for an unquoted activity argument, and device foreground
     * uses its component.
     */
    public static UnityPlayerActivity activity;
    /**
     * The activity most recently created by start, device start or device open; device result
     * delivers to it.
     */
    private static Activity top;
    /**
     * Activity launches gathered by report in the order seen; device start and device result each
     * take the last one.
     */
    public static final List<Intent> started = new ArrayList<Intent>();
    /**
     * Keys are stored exactly as written before =, but exec and convert look up only tokens
     * starting with $, so only such names can be read back.
     */
    private static final Map<String, Object> kept = new HashMap<String, Object>();
    /**
     * Compared by identity, so each posted Notification object is printed once even if another one
     * equals it.
     */
    private static final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
    /**
     * How many broadcasts and toasts report has already covered; only later ones are printed.
     */
    private static int broadcastsSeen, toastsSeen;
    /**
     * The dialog last printed, so a dialog that stays the latest is not printed again.
     */
    private static AlertDialog shownDialog;

    @Test
    public void run() throws Exception {
        start();
        // The whole script is read up front; without -Dscript it falls back to example/start.txt.
        for (String line : Files.readAllLines(new File(System.getProperty("script", "example/start.txt")).toPath())) {
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            System.out.println("> " + line.trim());
            try {
                exec(tokens(line));
            } catch (Exception e) {
                // Method.invoke and Constructor.newInstance wrap the plug-in's own exception, so
                // its cause is printed when there is one; a failing line does not stop the script.
                System.out.println("!! " + (e.getCause() != null ? e.getCause() : e));
            }
            // Runs after failed lines too, so work a failure left queued is still reported.
            settle();
        }
    }

    /** Starts the game as Unity does: its activity becomes UnityPlayer.currentActivity. */
    public static UnityPlayerActivity start() throws java.io.IOException {
        // The server is started before the activity is built, so whatever the activity does during
        // setup finds it running.
        GameServer.start(new File("example/server"));
        // With checking on, Robolectric makes startActivity throw for an intent no installed
        // activity resolves, which is what device install provides.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // setup drives the activity from creation through to resumed and visible, as a launch
        // would.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        top = activity;
        // Everything recorded for a previous run is dropped, so a second start begins with an
        // empty record.
        started.clear();
        kept.clear();
        broadcastsSeen = toastsSeen = 0;
        notified.clear();
        return activity;
    }

    /**
     * A double-quoted run becomes one token that keeps a single leading " as a marker and loses
     * the closing quote: foo "a b" 3 gives [foo, "a b, 3]. convert strips the marker, so a quoted
     * word is never read as $name, null, activity or listener.
     */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<String>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find())
            out.add(m.group(1) != null ? "\"" + m.group(1) : m.group(2));
        return out;
    }

    /**
     * Line forms: device ACTION ARGS; CLASS METHOD ARGS (static, or on the singleton); $name
     * METHOD ARGS; new CLASS ARGS; and any of the last three after NAME =, e.g. $i = new
     * IGGIncident "t" "d" "x".
     */
    static void exec(List<String> t) throws Exception {
        if (t.get(0).equals("device")) {
            device(t.get(1), t.subList(2, t.size()));
            return;
        }
        String keep = null;
        // An assignment needs a name, =, and at least one more token, hence more than two tokens.
        if (t.size() > 2 && t.get(1).equals("=")) {
            keep = t.get(0);
            t = t.subList(2, t.size());
        }
        Object result;
        if (t.get(0).equals("new")) {
            result = construct(find(t.get(1)), t.subList(2, t.size()));
        } else if (t.get(0).startsWith("$")) {
            Object target = kept.get(t.get(0));
            // The method is looked up on the stored object's runtime class; an unknown $name gives
            // a null target and the line fails with NullPointerException, which run prints.
            result = call(target.getClass(), target, t.get(1), t.subList(2, t.size()));
        } else {
            result = call(find(t.get(0)), null, t.get(1), t.subList(2, t.size()));
        }
        if (keep != null)
            kept.put(keep, result);
        else if (result != NOTHING)
            System.out.println("-> " + describe(result));
    }

    /**
     * A sentinel, compared by identity, that marks a void call so nothing is printed; a method
     * that returns null still prints -> null.
     */
    private static final Object NOTHING = new Object();

    /**
     * Class.forName also initializes the class it loads. IGGIncident, for example, fails as a bare
     * name and under the earlier prefixes, then loads as com.syvitia.sdk.incident.IGGIncident.
     */
    static Class<?> find(String name) throws ClassNotFoundException {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException e) {
            }
        }
        throw new ClassNotFoundException(name);
    }

    static Object construct(Class<?> cls, List<String> args) throws Exception {
        // Only public constructors are tried; the first whose parameter types accept the arguments
        // is used.
        for (java.lang.reflect.Constructor<?> c : cls.getConstructors()) {
            Object[] values = convert(c.getParameterTypes(), args);
            if (values != null)
                return c.newInstance(values);
        }
        throw new NoSuchMethodException("new " + cls.getName() + args);
    }

    /** Calls the method on the class's singleton (instance() or sharedInstance()), or statically. */
    static Object call(Class<?> cls, Object target, String name, List<String> args) throws Exception {
        // getMethods includes public inherited methods; overloads are told apart only by whether
        // convert accepts the arguments for their parameter types, and the first that fits is
        // invoked.
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name))
                continue;
            Object[] values = convert(m.getParameterTypes(), args);
            if (values == null)
                continue;
            // Only instance methods called by class name need a receiver; a static method is
            // invoked with null, and a $name target is used as given.
            if (target == null && !Modifier.isStatic(m.getModifiers()))
                target = singleton(cls);
            Object result = m.invoke(target, values);
            return m.getReturnType() == void.class ? NOTHING : result;
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + args);
    }

    /**
     * Tries public no-argument instance() and then sharedInstance(), as IGGSDKPlugin and IGGSDK
     * offer; failing both, a new object is made from a public no-argument constructor and is not
     * kept, so each call gets a fresh one.
     */
    static Object singleton(Class<?> cls) throws Exception {
        for (String name : new String[] {"instance", "sharedInstance"}) {
            try {
                return cls.getMethod(name).invoke(null);
            } catch (NoSuchMethodException e) {
            }
        }
        return cls.getConstructor().newInstance();
    }

    /** Converts script arguments as AndroidJavaObject would pass them; null where they do not fit. */
    static Object[] convert(Class<?>[] types, List<String> args) {
        // Arity must match exactly; a wrong count rejects the overload before any conversion.
        if (types.length != args.size())
            return null;
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            String a = args.get(i);
            String text = a.startsWith("\"") ? a.substring(1) : a;
            try {
                // $name is tested first so a kept value is used whatever the parameter type; the
                // type check after the chain then decides whether it fits.
                if (a.startsWith("$"))
                    values[i] = kept.get(a);
                else if (a.equals("null") && !type.isPrimitive())
                    values[i] = null;
                else if (type == String.class)
                    values[i] = text;
                else if (type == int.class || type == Integer.class)
                    values[i] = Integer.parseInt(text);
                else if (type == long.class || type == Long.class)
                    values[i] = Long.parseLong(text);
                else if (type == float.class || type == Float.class)
                    values[i] = Float.parseFloat(text);
                else if (type == double.class || type == Double.class)
                    values[i] = Double.parseDouble(text);
                else if (type == boolean.class || type == Boolean.class) {
                    // Boolean.parseBoolean turns any other word into false, so only exact true or
                    // false are accepted and other words let a different overload be tried.
                    if (!text.equals("true") && !text.equals("false"))
                        return null;
                    values[i] = Boolean.parseBoolean(text);
                } else if (type.isEnum())
                    values[i] = enumValue(type, text);
                else if (type.isAssignableFrom(UnityPlayerActivity.class) && a.equals("activity"))
                    values[i] = activity;
                else if (type.isAssignableFrom(HashMap.class) && text.contains("=")) {
                    // Any parameter type HashMap can be assigned to, such as Map or Object, takes
                    // text like a=1,b=2 as {a=1, b=2}; the limit of 2 keeps later = signs in the
                    // value, so k=a=b maps k to a=b. A pair without = throws
                    // ArrayIndexOutOfBoundsException, which is not caught here and fails the whole
                    // line.
                    Map<String, String> map = new HashMap<String, String>();
                    for (String pair : text.split(","))
                        map.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                    values[i] = map;
                } else if (type.isInterface() && a.equals("listener"))
                    values[i] = listener(type);
                else
                    return null;
            } catch (IllegalArgumentException e) {
                // NumberFormatException and Enum.valueOf's error are both
                // IllegalArgumentException, so unparsable text rejects this overload instead of
                // failing the line.
                return null;
            }
            // Primitive types are boxed for the check, so an int parameter accepts the Integer
            // just parsed; null skips the check.
            if (values[i] != null && !box(type).isInstance(values[i]))
                return null;
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        // The raw cast is needed because the enum type is only known at run time.
        return Enum.valueOf((Class<Enum>) type, name);
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive())
            return type;
        // The two lists are parallel: a primitive's index picks its wrapper, e.g. long at 1 gives
        // Long.
        return Arrays.asList(Integer.class, Long.class, Float.class, Double.class, Boolean.class)
                .get(Arrays.asList(int.class, long.class, float.class, double.class, boolean.class).indexOf(type));
    }

    /** Answers a listener as Unity's AndroidJavaProxy does: each callback is printed. */
    static Object listener(Class<?> type) {
        // The proxy implements only the given interface; callbacks must return void or a reference
        // type, since the null returned for a primitive return type makes the proxy throw
        // NullPointerException.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            // args is null for a callback without parameters, hence the empty array.
            // onBindFinished(true, false, false) prints listener <- onBindFinished[true, false,
            // false].
            System.out.println("listener <- " + method.getName() + describe(args == null ? new Object[0] : args));
            return null;
        });
    }

    static String describe(Object value) {
        // Arrays and lists are described element by element, recursively.
        if (value instanceof Object[])
            return Arrays.toString(Arrays.stream((Object[]) value).map(UnityHost::describe).toArray());
        if (value instanceof List)
            return describe(((List<?>) value).toArray());
        // Values outside a com. package, enums, Contexts and null are printed with their own
        // toString.
        if (value == null || !value.getClass().getName().startsWith("com.") || value.getClass().isEnum() || value instanceof Context)
            return String.valueOf(value);
        StringBuilder out = new StringBuilder(value.getClass().getSimpleName()).append("{");
        // Every public no-argument getter not declared by Object is shown without its get prefix,
        // in the order getMethods yields them, e.g. IGGIncident{Title=t Description=d Type=x}; a
        // getter that throws is left out, and getter values use toString rather than describe.
        for (Method m : value.getClass().getMethods())
            if (m.getName().startsWith("get") && m.getParameterTypes().length == 0 && m.getDeclaringClass() != Object.class) {
                try {
                    out.append(m.getName().substring(3)).append("=").append(m.invoke(value)).append(" ");
                } catch (Exception e) {
                }
            }
        return out.toString().trim() + "}";
    }

    /** The device's part, where Robolectric does not play it. */
    public static void device(String action, List<String> args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (action) {
            case "install": {
                // device install PACKAGE [SCHEME|ACTION ...]: an app whose activity views the schemes and handles the actions
                PackageInfo info = new PackageInfo();
                // device install PKG https com.x.GO registers PKG, a filter for ACTION_VIEW with
                // scheme https, and one for action com.x.GO, both on PKG.Main; an argument with a
                // dot is an action, one without a scheme. With no further arguments no activity is
                // added.
                info.packageName = args.get(0);
                shadowOf(app.getPackageManager()).installPackage(info);
                ComponentName handler = new ComponentName(args.get(0), args.get(0) + ".Main");
                for (String s : args.subList(1, args.size())) {
                    IntentFilter filter = new IntentFilter(s.contains(".") ? s : Intent.ACTION_VIEW);
                    // Implicit startActivity only resolves to filters with CATEGORY_DEFAULT, so
                    // every filter carries it.
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    if (!s.contains("."))
                        filter.addDataScheme(s);
                    shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
                    shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
                }
                break;
            }
            case "push": {
                // device push MSG QID: GCM delivers a message; the services the receivers asked for start and run
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                        .putExtra("msg", args.get(0).substring(1)).putExtra("m_qid", args.get(1));
                app.sendBroadcast(push);
                // Robolectric hands every receiver the same intent: keep each service start as it was made
                List<Intent> services = new ArrayList<Intent>();
                // Service starts are drained after every single looper task, so each copy is taken
                // before the next receiver runs.
                for (Intent service; !shadowOf(Looper.getMainLooper()).isIdle(); ) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                    while ((service = shadowOf(app).getNextStartedService()) != null)
                        services.add(new Intent(service));
                }
                // Each service is created and started with flags 0 and start id 1, and settle runs
                // after each so its work ends before the next starts.
                for (Intent service : services) {
                    System.out.println("device: service started " + service.getComponent().getClassName());
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
                            .create().startCommand(0, 1);
                    settle();
                }
                break;
            }
            case "foreground": {
                // device foreground true|false: whether the game's activity is the top task
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                // true makes the game's activity the one top task; false leaves no tasks at all.
                task.topActivity = activity.getComponentName();
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                        .setTasks(args.get(0).equals("true") ? Arrays.asList(task) : new ArrayList<ActivityManager.RunningTaskInfo>());
                break;
            }
            case "account":
                // device account EMAIL: a Google account is added to the device
                shadowOf(AccountManager.get(app)).addAccount(new Account(args.get(0), "com.google"));
                break;
            case "start": {
                // device start: the activity last asked for is created, as Android would
                Intent intent = started.remove(started.size() - 1);
                top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                break;
            }
            case "result": {
                // device result OK|CANCELED: the activity last started for a result answers it
                Intent request = started.remove(started.size() - 1);
                // The answer goes to top with an empty data intent, and only to the request taken
                // from started.
                shadowOf(top).receiveResult(request, args.get(0).equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                break;
            }
            case "open":
                // device open CLASS: an activity of the app is started, as Android would
                top = Robolectric.buildActivity(find(args.get(0)).asSubclass(Activity.class)).setup().get();
                break;
            case "pick":
                // device pick N: the user taps item N of the dialog on screen
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(args.get(0)));
                break;
            case "server":
                // device server up|down: whether the game's server can be reached
                if (args.get(0).equals("up"))
                    GameServer.start(new File("example/server"));
                else
                    GameServer.stop();
                break;
            case "setting":
                // device setting NAME: a system setting as the device holds it
                System.out.println("device: setting " + args.get(0) + "=" + android.provider.Settings.System.getString(app.getContentResolver(), args.get(0)));
                break;
            default:
                throw new IllegalArgumentException("unknown device action " + action);
        }
    }

    /** Lets time pass: runs the main looper and waits until no other thread runs plug-in code. */
    public static void settle() throws InterruptedException {
        // Each round moves the main looper's clock 500 ms, running due tasks, and needs five quiet
        // rounds in a row; so at least 2.5 s of looper time pass, and at the cap of 2000 rounds
        // 1000 s of looper time and about 60 s of real sleep.
        for (int quiet = 0, rounds = 0; quiet < 5 && rounds < 2000; rounds++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            quiet = busy() ? 0 : quiet + 1;
            // The real sleep gives background threads time to run between checks.
            Thread.sleep(30);
        }
        report();
    }

    private static boolean busy() {
        // The calling thread is skipped because its own stack runs inside the test.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread())
                continue;
            for (StackTraceElement frame : e.getValue())
                for (String prefix : PLUGIN_CODE)
                    if (frame.getClassName().startsWith(prefix))
                        return true;
        }
        return false;
    }

    /** Prints what the device shows or was asked for since the last report. */
    private static void report() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Every launch since the last report is moved into started and printed as a URI.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
            System.out.println("device: activity started " + intent.toUri(0));
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only broadcasts past broadcastsSeen are printed, each with its extras.
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++)
            System.out.println("device: broadcast " + broadcasts.get(broadcastsSeen).getAction() + extras(broadcasts.get(broadcastsSeen)));
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // add returns false for a notification already printed.
            if (!notified.add(n))
                continue;
            // tap names the component of the intent the notification's PendingIntent was made for.
            System.out.println("device: notification title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " text="
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " icon=" + app.getResources().getResourceName(n.icon)
                    + " tap=" + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is looked at, so of two dialogs shown between reports only the
        // second is printed.
        if (dialog != null && dialog != shownDialog) {
            shownDialog = dialog;
            System.out.println("device: dialog " + Arrays.toString(shadowOf(dialog).getItems()));
        }
        // Only the latest toast's text is printed: if the count went from 2 to 4, one line with
        // the fourth toast appears.
        if (toastsSeen < ShadowToast.shownToastCount())
            System.out.println("device: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        toastsSeen = ShadowToast.shownToastCount();
    }

    private static String extras(Intent intent) {
        // Each extra is written as " key=value", so the result follows the action directly; an
        // intent without extras adds nothing.
        Bundle extras = intent.getExtras();
        if (extras == null)
            return "";
        StringBuilder out = new StringBuilder();
        for (String key : extras.keySet())
            out.append(" ").append(key).append("=").append(extras.get(key));
        return out.toString();
    }
}
