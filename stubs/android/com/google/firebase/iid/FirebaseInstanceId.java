/*
 * STAND-IN, not the Firebase library: the Firebase push service (firebase-iid) can't be had in
 * this build, so this is a small replacement with only what the app calls. getInstanceId()
 * answers through the real Task classes of play-services-tasks with a token made on the device:
 * a random UUID kept in SharedPreferences, so it stays the same across launches until the app's
 * data is cleared. No message is ever pushed to a token made here.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Method;
import java.util.UUID;

public class FirebaseInstanceId {

    static final String PREFS_NAME = "com.google.firebase.iid.standin";
    static final String KEY_ID = "instanceId";
    static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * Like the real library, which finds the application through its init provider, this takes
     * the running application from the framework; there is no Context argument to pass.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        Context app = currentApplication();
        if (instance == null || instance.context == null || instance.context != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /**
     * The id and token of this installation. Fails (task not successful) only when no
     * application context could be found.
     */
    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        if (context == null) {
            source.setException(new IllegalStateException("No application context for the instance id"));
            return source.getTask();
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id;
        String token;
        synchronized (FirebaseInstanceId.class) {
            id = prefs.getString(KEY_ID, null);
            token = prefs.getString(KEY_TOKEN, null);
            if (id == null || token == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
                token = id + ":" + UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).commit();
            }
        }
        source.setResult(new Result(id, token));
        return source.getTask();
    }

    private static Context currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            Object application = method.invoke(null);
            return application instanceof Context ? ((Context) application).getApplicationContext() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static final class Result implements InstanceIdResult {
        private final String id;
        private final String token;

        Result(String id, String token) {
            this.id = id;
            this.token = token;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getToken() {
            return token;
        }
    }
}
