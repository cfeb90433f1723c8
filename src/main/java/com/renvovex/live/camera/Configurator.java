/*
 * Reads a JSON table of camera settings, keyed by function name, once at construction, then writes
 * or reads those settings on the camera. put sends one setting either through the camera's local
 * store or as a CGI request. It uses query parameters or a JSON body depending on the setting's
 * method. get groups the requested functions by endpoint so each endpoint is fetched once, and
 * waits for every fetch through a jdeferred manager. It then fills each fetched value into a
 * per-function copy of its setting.
 */
package com.renvovex.live.camera;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.renvovex.live.R;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.Json;
import com.renvovex.live.util.Raw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;

public class Configurator {
    /**
     * Function name to setting map; each setting carries keys such as cgi, local, param, value,
     * method and secure, and the LinkedHashMap keeps the JSON's order.
     */
    private Map<String, Object> settings;
    private Camera camera;

    public Configurator(Context context, Camera camera) {
        this.camera = camera;
        settings = (Map<String, Object>) Json.toType(
                Raw.stringFromResourceId(context, R.raw.egols_configurator), LinkedHashMap.class);
        Log.i("renvovex", settings.toString());
    }

    public AsyncOperation<Map<String, Object>> put(Map<String, Object> setting) {
        AsyncOperation<Map<String, Object>> op;
        String cgi = (String)setting.get("cgi");
        // The setting must hold a boolean local, and a method when not local; a missing flag
        // unboxes null and throws NullPointerException.
        if ((Boolean)setting.get("local")) {
            Map<String, Object> params = new HashMap<>();
            params.put((String)setting.get("param"), setting.get("value"));
            op = this.camera.localPut(params);
        } else {
            if (setting.get("method").equals("PUT")) {
                Gson gson = new Gson();
                // PUT sends the whole value as a JSON body with no query parameters, so a map
                // value {mode=auto} goes out as {"mode":"auto"}.
                String data = gson.toJson(setting.get("value"));
                op = this.camera.cgiPut(cgi, null, data,
                        (Boolean) setting.get("secure"),
                        Map.class);
            } else {
                final String param = (String)setting.get("param");
                // Any other method sends one param=value query pair with the value stringified, so
                // Boolean true becomes "true".
                final String value = setting.get("value").toString();
                op = this.camera.cgiPut(cgi, new HashMap<String, String>() {{put(param, value);}}, null,
                        (Boolean) setting.get("secure"),
                        Map.class);
            }
        }

        return op;
    }

    public DeferredObject<Map<String, Object>, Exception, Void> get(String ... functions) {
        final DeferredObject<Map<String, Object>, Exception, Void> deferred = new DeferredObject<>();

        try {
            // Groups are keyed by CGI name, or "_local" for local settings, and hold setting
            // copies plus a "_secure" flag; functions a and b on cgi x with params p and q form
            // one group, so x is fetched once.
            final Map<String, Object> cgiGroups = new HashMap<>();
            for (String function: functions) {
                // An unknown function yields null here, the unboxing below throws, and the catch
                // turns that into a rejection.
                Map<String, Object> setting = (Map<String, Object>)settings.get(function);
                String cgi;
                if ((Boolean)setting.get("local")) {
                    cgi = "_local";
                } else {
                    cgi = (String)setting.get("cgi");
                }

                Map<String, Object> cgiGroup = (Map<String, Object>)cgiGroups.get(cgi);
                if (cgiGroup == null) {
                    cgiGroup = new HashMap<>();
                    cgiGroup.put("_secure", false);
                    cgiGroups.put(cgi, cgiGroup);
                }
                // Copied so filling in value later leaves the loaded table unchanged.
                cgiGroup.put(function, new HashMap<String, Object>(setting));

                // One secure non-local member makes the whole group's request secure.
                if (!(Boolean)setting.get("local") && (Boolean)setting.get("secure")) {
                    cgiGroup.put("_secure", true);
                }
            }

            List<Promise<Map<String, Object>, Exception, Void>> promises = new ArrayList<>();
            for (Map.Entry<String, Object> entry: cgiGroups.entrySet()) {
                final DeferredObject<Map<String, Object>, Exception, Void> deferredCgi = new DeferredObject<>();
                AsyncOperation<Map<String, Object>> op;

                if (entry.getKey().equals("_local")) {
                   op = Configurator.this.camera.localGet();
                } else {
                    boolean secure = (Boolean)((Map<String,Object>)entry.getValue()).get("_secure");
                    op = camera.cgiGet(
                            entry.getKey(),
                            secure,
                            Map.class);
                }

                // Each AsyncOperation is bridged into a DeferredObject so the manager can combine
                // all group fetches.
                op.onDone(new DoneCallback<Map<String, Object>>() {
                    @Override
                    public void onDone(Map<String, Object> result) {
                        deferredCgi.resolve(result);
                    }
                });

                op.onFail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                       deferredCgi.reject(result);
                    }
                });

                promises.add(deferredCgi.promise());
            }

            DeferredManager dm = new DefaultDeferredManager();
            // Resolves once every fetch resolves, with results in promise order; the first
            // rejection fails the whole call instead.
            dm.when(promises.toArray(new Promise[promises.size()])
            ).done(new DoneCallback<MultipleResults>() {
                @Override

                public void onDone(MultipleResults results) {
                    Map<String, Object> allSettings = new HashMap<>();
                    Iterator<OneResult> resultIter = results.iterator();
                    // Iterating the same unchanged HashMap repeats the order used to build the
                    // promises, so each next result belongs to this group.
                    for (Map.Entry<String, Object> entry: cgiGroups.entrySet()) {
                        HashMap<String, Object> settings = (HashMap<String, Object>)entry.getValue();
                        Map<String, Object> result = (Map<String, Object>) resultIter.next().getResult();

                        for (Map.Entry<String, Object> functionEntry: settings.entrySet()) {

                            if (functionEntry.getKey().startsWith("_")) {
                                continue;
                            }

                            HashMap<String, Object> function = (HashMap<String, Object>)functionEntry.getValue();

                            String method = (String) function.get("method");
                            // GET settings take the field named by param, so a result {p=1, q=2}
                            // gives a the value 1 and b the value 2; PUT settings receive the
                            // whole response map.
                            if (method.equals("GET")) {
                                function.put("value", result.get(function.get("param")));
                            } else if (method.equals("PUT")) {
                                function.put("value", result);
                            }
                        }
                        allSettings.putAll(settings);
                    }
                    deferred.resolve(allSettings);
                }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject reject) {
                    deferred.reject((Exception)reject.getReject());
                }
            });

        } catch (Exception e) {
            Log.e("renvovex", e.toString());
            deferred.reject(e);
        }

        return deferred;
    }
}
