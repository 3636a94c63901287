package com.lannenix.waletsuper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the Android host does for the app under Robolectric, and no more: it launches a screen as
 * the launcher does, creates the services that the app starts or binds, hands each its start
 * intents, destroys an IntentService once it has stopped itself, and runs the loopers so that
 * broadcasts and posted work are delivered. MediaPlayer's data sources get media info here, as
 * a device's decoder would supply it, and external storage is mounted.
 */
final class Host
{
    static final int TRACK_MS = 5000;

    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<Class<?>, Integer>();
    private final Map<Looper, Thread> waiters = new HashMap<Looper, Thread>();
    private int startId;

    Host()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Service player = service(AudioService.class);
        Service cache = service(AudioCacheService.class);
        // The screens bind the cache service with a plain intent, the player with action intents.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type);
        if(service == null)
        {
            service = IntentService.class.isAssignableFrom(type)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>)type).create().get()
                    : Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T)service;
    }

    /** Opens the screen as the launcher does and lets it settle. */
    <T extends Activity> T launch(Class<T> type)
    {
        return open(type).get();
    }

    /** As launch, handing back the screen's lifecycle, so that the user can leave it and come back. */
    <T extends Activity> ActivityController<T> open(Class<T> type)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** Runs started services and all loopers until nothing has happened for a while. */
    void settle()
    {
        long quietSince = System.currentTimeMillis();
        long deadline = System.currentTimeMillis() + 15000;
        while(System.currentTimeMillis() < deadline)
        {
            boolean busy = step();
            if(busy)
                quietSince = System.currentTimeMillis();
            else if(System.currentTimeMillis() - quietSince > 300)
                return;
            sleep();
        }
    }

    /** Runs the host until the condition holds; fails after 15 s. */
    void runUntil(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 15000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > deadline)
                throw new AssertionError("the condition did not hold within 15 s");
            step();
            sleep();
        }
    }

    private boolean step()
    {
        boolean busy = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while((intent = shadowOf(app).getNextStartedService()) != null)
        {
            busy = true;
            try
            {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // Robolectric lists bind intents too; the app binds no IntentService, and starts the
                // services that it binds only with actions.
                if(intent.getAction() == null && !IntentService.class.isAssignableFrom(type))
                    continue;
                Service service = service(type.asSubclass(Service.class));
                lastStartIds.put(type, ++startId);
                service.onStartCommand(intent, 0, startId);
            }
            catch(ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
        for(Looper looper : ShadowLooper.getAllLoopers())
        {
            if(looper != Looper.getMainLooper() && looper.getThread().isAlive() && !idle(looper))
                busy = true;
        }
        if(!shadowOf(Looper.getMainLooper()).isIdle())
            busy = true;
        shadowOf(Looper.getMainLooper()).idle();
        for(Map.Entry<Class<?>, Integer> started : lastStartIds.entrySet())
        {
            Service service = services.get(started.getKey());
            ShadowService shadow = shadowOf(service);
            if(service instanceof IntentService && shadow.isStoppedBySelf()
                    && shadow.getStopSelfId() == started.getValue())
            {
                service.onDestroy();
                services.remove(started.getKey());
                lastStartIds.remove(started.getKey());
                return true;
            }
        }
        return busy;
    }

    /**
     * Waits a little for a worker looper to run what it has. A long task, such as a download, goes
     * on while the main thread runs, as on a device; false while it is still running.
     */
    private boolean idle(Looper looper)
    {
        Thread waiter = waiters.get(looper);
        if(waiter == null || !waiter.isAlive())
        {
            waiter = new Thread(() -> {
                try
                {
                    shadowOf(looper).idle();
                }
                catch(IllegalStateException e)
                {
                    // the looper quit meanwhile
                }
            });
            waiters.put(looper, waiter);
            waiter.start();
        }
        try
        {
            waiter.join(200);
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return !waiter.isAlive();
    }

    private static void sleep()
    {
        try
        {
            Thread.sleep(20);
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
