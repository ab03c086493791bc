package com.allevia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import servers.AlleviaDocsServer;
import servers.Ca20Server;
import servers.FileServer;
import servers.MtlsServer;
import servers.OcspServer;
import servers.TlsServer;
import servers.TspServer;

/**
 * The start: builds MainActivity with Robolectric (MainApplication and onCreate run), takes the module
 * named in -Dcall from the host and calls its @ReactMethod with the JSON arguments given, as the JS side
 * would. Callback and Promise arguments print what they receive.
 * mvn -q test -Dtest=Start -Dcall='Main.getMD5String ["abc"]'
 * -Dservers=tsp,ocsp,ca20,docs,mtls (any of them) starts those server stand-ins first, see {@link #servers(String)}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static ActivityController<MainActivity> controller;

    @Test
    public void start() throws Exception {
        // Servers start and placeholders are replaced before the app launches, so every call
        // already carries the real addresses.
        String call = servers(System.getProperty("call", "").trim());
        launch();
        if (call.isEmpty()) {
            for (NativeModule module : context().getNativeModules()) System.out.println("module " + module.getName());
            return;
        }
        // Several calls, separated by " ; " (or " ;" and a line break), run one after another in the same app (a token login lasts for one run)
        for (String one : call.split(" ;\\s")) {
            one = one.trim();
            int space = one.indexOf(' ');
            String name = space < 0 ? one : one.substring(0, space);
            // The text before the first space is Module.method, cut at its first dot; the rest is
            // the JSON argument array, "[]" when absent. A name without a dot throws
            // StringIndexOutOfBoundsException here.
            call(name.substring(0, name.indexOf('.')), name.substring(name.indexOf('.') + 1), space < 0 ? "[]" : one.substring(space + 1));
        }
    }

    /**
     * Starts the server stand-ins named in -Dservers on 127.0.0.1 and prints their addresses, which ${name} stands for
     * in the calls (with ${ca20.folder} and ${docs.accessToken}); ${tlsroot}: the base64 TLS root to trust in ROOT.
     * mtls accepts certificates of the CA 2.0 stand-in's CA; ocsp answers for that CA, whose certificates then name it
     * and the CA certificate's address.
     */
    static String servers(String call) throws Exception {
        // With -Dservers unset the list is [""], which matches no name.
        List<String> names = Arrays.asList(System.getProperty("servers", "").split(","));
        Map<String, String> values = new LinkedHashMap<>();
        Ca20Server ca20 = names.contains("ca20") || names.contains("ocsp") ? new Ca20Server() : null;
        if (ca20 != null) {
            values.put("ca20", ca20.url());
            values.put("ca20.folder", ca20.folder);
        }
        if (names.contains("ocsp")) {
            values.put("ocsp", ca20.ocsp = OcspServer.start(ca20.caCert, ca20.caKeys.getPrivate()).url());
            ca20.caIssuers = new FileServer().put("/ca.cer", ca20.caCert.getEncoded());
        }
        if (names.contains("tsp")) values.put("tsp", TspServer.start().url());
        if (names.contains("docs")) {
            AlleviaDocsServer docs = new AlleviaDocsServer();
            values.put("docs", docs.url());
            values.put("docs.accessToken", docs.accessToken);
        }
        if (names.contains("mtls")) values.put("mtls", (ca20 == null ? new MtlsServer() : new MtlsServer(ca20.caCert)).url());
        // LinkedHashMap prints the servers in the order they started. Keys are replaced as ${key},
        // so ${ca20} leaves ${ca20.folder} alone.
        for (Map.Entry<String, String> value : values.entrySet()) {
            System.out.println(value.getKey() + " " + value.getValue());
            call = call.replace("${" + value.getKey() + "}", value.getValue());
        }
        // ${tlsroot} is replaced whether or not any server was started.
        return call.replace("${tlsroot}", Base64.getEncoder().encodeToString(TlsServer.TLS_ROOT.getEncoded()));
    }

    /** Starts the app as the host does: MainActivity created, started and resumed. */
    public static MainActivity launch() {
        // The app's data folder holds files/ (the code's relative paths resolve against the working directory)
        new java.io.File("files").mkdirs();
        // setup() creates, starts and resumes the activity. controller is static so context() and
        // module() reach the app later; they need launch() to have run first.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public static ReactApplicationContext context() {
        return ((ReactApplication) controller.get().getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    public static NativeModule module(String name) {
        NativeModule module = context().getNativeModule(name);
        if (module == null) throw new IllegalArgumentException("No module " + name);
        return module;
    }

    /**
     * Calls Module.method with the JSON arguments and waits for its first answer: the arguments of its
     * Callback, {value} when its Promise resolves, {Exception("code: message")} when it rejects, or {}
     * for a method that answers nothing.
     */
    public static Object[] call(String moduleName, String methodName, String jsonArgs) throws Exception {
        NativeModule module = module(moduleName);
        JSONArray args = new JSONArray(jsonArgs);
        Method method = null;
        // Only public methods count; with several @ReactMethods of this name, the last one
        // getMethods lists is taken.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class)) method = m;
        }
        if (method == null) throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
        AtomicReference<Object[]> answer = new AtomicReference<>();
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        boolean answers = false;
        // j counts only JSON arguments, because Callback and Promise parameters take none. The
        // JSON array lists the other parameters in order, and a missing one comes through as null
        // and gets its default from convert.
        for (int i = 0, j = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == Callback.class) {
                answers = true;
                values[i] = (Callback) result -> {
                    System.out.println("callback " + Arrays.toString(result));
                    // Only the first answer is kept; later ones are still printed.
                    answer.compareAndSet(null, result);
                };
            } else if (type == Promise.class) {
                answers = true;
                values[i] = new PrintingPromise(answer);
            } else {
                values[i] = convert(args.opt(j++), type);
            }
        }
        method.invoke(module, values);
        // Waits at most 180 s (180_000 ms) for an answer.
        long end = System.currentTimeMillis() + 180_000;
        // The loop runs at least once, even for a method that answers nothing, so work it posted
        // to the main looper is done before returning.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (answer.get() != null) return answer.get();
            Thread.sleep(10);
        } while (answers && System.currentTimeMillis() < end);
        // A method with a Callback or Promise that gives no answer in time fails the test.
        if (answers) throw new AssertionError(moduleName + "." + methodName + " gave no answer");
        return new Object[0];
    }

    /** {@link #call(String, String, String)} with the arguments given as Java values, turned into JSON. */
    public static Object[] callWith(String moduleName, String methodName, Object... args) throws Exception {
        return call(moduleName, methodName, new JSONArray(java.util.Arrays.asList(args)).toString());
    }

    static Object convert(Object value, Class<?> type) throws Exception {
        // A missing argument or JSON null becomes false for boolean, 0 for other primitives and
        // null for objects, so invoke never gets null for a primitive.
        if (value == null || value == JSONObject.NULL) return type == boolean.class ? false : type.isPrimitive() ? 0 : null;
        // A JSON value of the wrong shape fails here with ClassCastException.
        if (type == ReadableMap.class) return toMap((JSONObject) value);
        if (type == ReadableArray.class) return toArray((JSONArray) value);
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        // A String parameter takes any JSON value as text, e.g. 5 becomes "5".
        if (type == String.class) return value.toString();
        return value;
    }

    static WritableNativeMap toMap(JSONObject json) throws Exception {
        WritableNativeMap map = new WritableNativeMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) map.putMap(key, toMap((JSONObject) value));
            else if (value instanceof JSONArray) map.putArray(key, toArray((JSONArray) value));
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) map.putInt(key, (Integer) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value != JSONObject.NULL) map.putString(key, value.toString());
        }
        return map;
    }

    static WritableNativeArray toArray(JSONArray json) throws Exception {
        WritableNativeArray array = new WritableNativeArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) array.pushMap(toMap((JSONObject) value));
            else if (value instanceof String) array.pushString((String) value);
            else array.pushValue(value instanceof JSONArray ? toArray((JSONArray) value) : value);
        }
        return array;
    }

    /**
     * Records the first outcome and prints every one. Each reject form ends in reject(code,
     * message), so a Throwable itself is not kept.
     */
    static class PrintingPromise implements Promise {
        private final AtomicReference<Object[]> answer;

        PrintingPromise(AtomicReference<Object[]> answer) {
            this.answer = answer;
        }

        public void resolve(Object value) {
            System.out.println("resolve " + value);
            answer.compareAndSet(null, new Object[]{value});
        }

        public void reject(String code, String message) {
            System.out.println("reject " + code + ": " + message);
            answer.compareAndSet(null, new Object[]{new Exception(code + ": " + message)});
        }

        public void reject(String code, String message, Throwable throwable) {
            reject(code, message);
        }

        public void reject(Throwable throwable) {
            // Reports code "Error" with the throwable's toString as the message.
            reject("Error", String.valueOf(throwable));
        }
    }
}
