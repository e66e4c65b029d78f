/*
 * Activity lifecycle hub that, on the first created activity, builds a Volley request queue and
 * finds plugins by reflection: a master registry lists packages, each package's PluginRegistry
 * lists class names, and each class's AetherPlugin annotation decides whether it becomes a service
 * or a plugin of one. Services go into mServices and receive the queue, while plugins wait in
 * mServicePlugins until injectDependencies runs initializer methods and hands each plugin to its
 * parent service. bootstrap must be called first with the Application, and every later lifecycle
 * event is forwarded to each service's listener.
 */
package com.dordenix.aether;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherServicePlugin;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.discovery.AetherSDKRoot;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@AetherSDKRoot
public class AetherSDK implements Application.ActivityLifecycleCallbacks {
    public static final String VERSION = "1.0.6";
    private static final String LOG_TAG = "aether";

    /**
     * Services keyed by annotation id; filled only by registerService and read by getService and
     * every lifecycle callback.
     */
    private  HashMap<String, AetherServicePlugin>  mServices = new HashMap<String, AetherServicePlugin>();

    /**
     * Staged plugins keyed "parentId:.:pluginId", each holding its class and instance; empty again
     * once injectDependencies has wired them.
     */
    private HashMap<String, AbstractMap.SimpleEntry<Class<?>, Object>> mServicePlugins = new HashMap<String, AbstractMap.SimpleEntry<Class<?>, Object>>();

    private static AetherSDK _instance = null;


    /**
     * Null until the first onActivityCreated; every registered service receives this same queue.
     */
    private RequestQueue mRequestQueue;

    /**
     * Guards the one-time setup; it is set even when plugin loading failed, since those errors are
     * caught inside, so loading is never retried.
     */
    private boolean initialized = false;

    /**
     * Until bootstrap has run and the first activity has been created the map is empty, so every
     * call throws ServiceNotFoundException; an unknown id throws too.
     */
    public static AetherServicePlugin getService(String serviceName) throws ServiceNotFoundException {
        if(_instance != null && _instance.mServices.containsKey(serviceName))
            return _instance.mServices.get(serviceName);
        throw new ServiceNotFoundException(serviceName + " not found.");
    }

    /**
     * Only the first call has effect; later calls are ignored even with another context. The
     * context must be the Application itself, because the cast throws ClassCastException for an
     * Activity or other Context.
     */
    public static void bootstrap(final Context appContext) {
        if(_instance == null){
            _instance = new AetherSDK();
            ((Application)appContext)
                    .registerActivityLifecycleCallbacks(_instance);
        }
    }

    private AetherSDK(){
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(!initialized) {
            // The queue must exist before plugins load, because registerService passes
            // mRequestQueue to each new service; in the reverse order services would receive null.
            initNetwork(activity);

            loadPluginsFromRegistry(activity);

            initialized = true;
        }
        // Forwarding runs after setup, so services loaded just now also see the creation of the
        // activity that triggered loading.
        Collection<AetherServicePlugin> services = mServices.values();
        for(AetherServicePlugin service : services){
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null){
                listener.onActivityCreated(activity, savedInstanceState);
            }
        }
    }

    /**
     * Like the other callbacks, this fans the event out to every service's listener; HashMap
     * iteration gives no fixed order between services, and a null listener means that service
     * ignores lifecycle events.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Collection<AetherServicePlugin> services = mServices.values();
        for(AetherServicePlugin service : services){
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null){
                listener.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Collection<AetherServicePlugin> services = mServices.values();
        for(AetherServicePlugin service : services){
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null){
                listener.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Collection<AetherServicePlugin> services = mServices.values();
        for(AetherServicePlugin service : services){
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null){
                listener.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Collection<AetherServicePlugin> services = mServices.values();
        for(AetherServicePlugin service : services){
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null){
                listener.onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Collection<AetherServicePlugin> services = mServices.values();
        for(AetherServicePlugin service : services){
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null){
                listener.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Collection<AetherServicePlugin> services = mServices.values();
        for(AetherServicePlugin service : services){
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null){
                listener.onActivityDestroyed(activity);
            }
        }
    }

    /**
     * The Volley cache lives in the app cache directory, HurlStack sends requests through
     * HttpURLConnection, and start launches the queue's dispatcher threads so services can send
     * requests at once.
     */
    private void initNetwork(Context ctx){
        Cache cache = new DiskBasedCache(ctx.getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        mRequestQueue = new RequestQueue(cache, network);
        mRequestQueue.start();
    }

    private void loadPluginsFromRegistry(Context appContext) {
        Log.i(LOG_TAG, "Aether SDK is loading plugins...");
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            // The master registry needs a public no-argument constructor and a getPluginClasses
            // returning package names; if any step here fails, the outer catch logs it and nothing
            // is registered or injected.
            Class<?> masterClazz = classLoader.loadClass("com.dordenix.aether.registry.MasterRegistry");
            Method mm = masterClazz.getMethod("getPluginClasses");
            Object registry = masterClazz.newInstance();
            List<String> masterPackages = (List<String>)mm.invoke(registry);
            for(String packageName : masterPackages){
                // A package without a loadable PluginRegistry is skipped silently, and the
                // remaining packages still load.
                try {
                    Class<?> subregClazz = classLoader.loadClass(packageName + ".PluginRegistry");
                    Method m = subregClazz.getMethod("getPluginClasses");
                    Object subregistry = subregClazz.newInstance();
                    List<String> classList = (List<String>)m.invoke(subregistry);
                    for(String pluginCN : classList) {
                        // Errors for one class, such as a missing class or annotation method, are
                        // swallowed so other classes still load.
                        try {
                            Class<?> clazz = classLoader.loadClass(pluginCN);

                            Annotation[] annotations = clazz.getAnnotations();

                            for (Annotation a : annotations)
                            {
                                Class<?> annoClass = a.annotationType();

                                // The annotation is matched by canonical name and its members
                                // type, id and svc are looked up by name through reflection.
                                if(annoClass.getCanonicalName().equals("com.dordenix.aether.discovery.AetherPlugin")){
                                    Method aetherPlugin_getType = annoClass.getMethod("type");
                                    Method aetherPlugin_getID = annoClass.getMethod("id");
                                    Method aetherPlugin_getSVC = annoClass.getMethod("svc");

                                    Object pluginType = aetherPlugin_getType.invoke(a);
                                    // Calling name() on the enum constant gives a plain string,
                                    // for example AetherPluginType.Service yields "Service", which
                                    // picks the registration path below; any other value registers
                                    // nothing.
                                    Method pluginTypeGetName =  pluginType.getClass().getMethod("name");
                                    String pluginTypeStr = (String)pluginTypeGetName.invoke(pluginType);

                                    String pluginId = (String) aetherPlugin_getID.invoke(a);

                                    if (pluginTypeStr == "Service"){
                                        registerService(pluginId, clazz);
                                    }else if (pluginTypeStr == "ServicePlugin"){
                                        String svcName = (String)aetherPlugin_getSVC.invoke(a);
                                        registerServicePlugin(pluginId, svcName, clazz);
                                    }
                                }
                            }
                        }catch(Exception e){
                        }
                    }
                    
                }catch(Exception e){
                }
            }

            // Injection waits until every package is processed, so initializers can receive
            // services registered by any package.
            injectDependencies();

        }catch(Exception e){
            Log.e(LOG_TAG, "Error loading AetherSDK Plugins.", e);
        }
    }

    /**
     * For a duplicate id the first registration wins. The class must implement AetherServicePlugin
     * and have a no-argument constructor, otherwise the error is logged and the id stays
     * unregistered; the service is stored before setRequestQueue, so it stays registered if that
     * call throws.
     */
    private void registerService(String serviceName, Class<?> clazz){
        try {
            if(mServices.containsKey(serviceName)){
                Log.w(LOG_TAG, "Skipping duplicate service " + serviceName);
            }else {
                Log.i(LOG_TAG, "Registering Aether Service " + serviceName);
                AetherServicePlugin plugin = (AetherServicePlugin) clazz.newInstance();
                mServices.put(serviceName, plugin);
                plugin.setRequestQueue(mRequestQueue);
            }
        }catch(Exception e){
            Log.w(LOG_TAG, "Error loading service " + serviceName, e);
        }
    }

    private void registerServicePlugin(String pluginId, String parentId, Class<?> clazz){
        try {
            // For example, parent "maps" with plugin id "tiles" gives the key "maps:.:tiles",
            // which injectDependencies splits back apart.
            String hashKey = parentId + ":.:" + pluginId;
            
            if(mServicePlugins.containsKey(hashKey)){
                Log.w(LOG_TAG, "Skipping duplicate service plugin " + hashKey);
            }else {
                Log.i(LOG_TAG, "Registering plugin " + hashKey);
                // Only a no-argument constructor is needed; no interface is required, since the
                // parent service receives the instance as Object.
                Object plugin = clazz.newInstance();

                mServicePlugins.put(hashKey, new AbstractMap.SimpleEntry<Class<?>, Object>(clazz, plugin));
            }

        }catch(Exception e){
            Log.w(LOG_TAG, "Error loading service plugin " + pluginId + " of service " + parentId, e);
        }

    }

    /**
     * Runs every service initializer first, then every plugin initializer, and only then hands
     * plugins to their parents, so plugins reach services that are already initialized.
     */
    private void injectDependencies(){

        for(AetherServicePlugin service : mServices.values()){
            runInitializerMethod(service);
        }
        for(AbstractMap.SimpleEntry<Class<?>, Object> plugin : mServicePlugins.values()) {
            runInitializerMethod(plugin.getValue());
        }
        for(String key : mServicePlugins.keySet()){
            AbstractMap.SimpleEntry<Class<?>, Object> value = mServicePlugins.get(key);
            // split takes a regular expression, so the dot matches any character; "maps:.:tiles"
            // splits into "maps" and "tiles".
            String[] keyTuple = key.split(":.:");
            String parentId = keyTuple[0];
            String pluginId = keyTuple[1];
            // A plugin whose parent service is not registered is dropped without a log entry.
            if(mServices.containsKey(parentId)){
                mServices.get(parentId).registerPlugin(pluginId, value.getKey(), value.getValue());
            }
        }

        mServicePlugins.clear();
    }

    /**
     * Only methods declared on the target's own class are searched, in no fixed order. Each
     * parameter gets a registered service whose class is assignable to its type; when several
     * match, the last one iterated wins, and when none matches the argument stays null.
     */
    private void runInitializerMethod(Object target){
        Class<?> clazz = target.getClass();
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getAnnotation(AetherPluginInitializer.class) != null){
                Class<?>[] paramClasses = method.getParameterTypes();
                Object[] params = new Object[paramClasses.length];

                for(int i = 0; i < paramClasses.length; i++){
                    Class<?> paramClass = paramClasses[i];
                    for(AetherServicePlugin service : mServices.values()){
                        if(paramClass.isAssignableFrom(service.getClass())){
                            params[i] = service;
                        }
                    }
                }

                try {
                    // The method is invoked without setAccessible, so the initializer must be
                    // public; a private one throws and is only logged.
                    method.invoke(target, params);
                }catch(Exception e){
                    // Logged, so one failing initializer does not skip the later ones or the wiring.
                    Log.e(LOG_TAG, "Unable to call initializer", e);
                }

                break; // Only the first initializer method found is run.
            }
        }
    }
}
