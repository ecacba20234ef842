/*
 * Exposes ad configuration values from an AdParams2 instance through typed getters and a readiness
 * callback. The constructor records itself in the static instance field. It then creates AdParams2
 * on the UI thread and either reports readiness at once or registers as its listener.
 * paramsChanged reposts to the UI thread, so SFLAdParamsLiteCallback.OnAdParamsReady runs there on
 * both paths. Until the UI-thread runnable has run, adParams is null and every getter returns the
 * caller's default.
 */
package com.cyreno.sflnativeandroidutils;

import com.cyreno.advertising.AdParams2;
import com.cyreno.advertising.ParamListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SFLAdParamsLite implements ParamListener {
    protected static SFLAdParamsLite instance;
    /**
     * Optional; when it is null, readiness is simply not reported.
     */
    private SFLAdParamsLiteCallback cb;
    /**
     * Assigned only inside the constructor's UI-thread runnable, so it is still null for a short
     * time after construction.
     */
    private AdParams2 adParams;

    //--------------------------------------------------------------------------------------------
    //
    // ctor
    //
    //--------------------------------------------------------------------------------------------
    public SFLAdParamsLite(final String argAppName, SFLAdParamsLiteCallback argCallback) {
        // The runnable below reaches the object through the enclosing reference, not through this
        // static field, so it acts on the instance that queued it.
        instance = this;
        cb = argCallback;

        SFLUtils.GetCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SFLAdParamsLite.this.adParams = new AdParams2(SFLUtils.GetContext(), argAppName);

                // When the params are already loaded the callback fires right away; otherwise this
                // object waits for paramsChanged.
                if (SFLAdParamsLite.this.adParams.ready) {
                    SFLAdParamsLite.this.OnAdParamsReady();
                } else {
                    SFLAdParamsLite.this.adParams.addListener(SFLAdParamsLite.this);
                }
            }
        });
    }
    //--------------------------------------------------------------------------------------------
    //
    // paramsChanged
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public void paramsChanged() {
        // Called by AdParams2 once this object is registered as its listener. The listener is not
        // removed in this class, so each later change fires the callback again.
        SFLUtils.GetCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnAdParamsReady();
            }
        });
    }
    //--------------------------------------------------------------------------------------------
    //
    // OnAdParamsReady
    //
    //--------------------------------------------------------------------------------------------
    private void OnAdParamsReady() {
        // The null check lets the class work without a callback.
        if (cb != null) {
            cb.OnAdParamsReady();
        }
    }
    //--------------------------------------------------------------------------------------------
    //
    // GetAdParamLiteBool
    //
    //--------------------------------------------------------------------------------------------
    public boolean GetAdParamLiteBool(String argKey, boolean argDefault) {
        boolean result = argDefault;
        // Before adParams exists the default is returned directly; afterwards AdParams2 is given
        // the same default to fall back on.
        if (adParams != null) {
            result = adParams.getBool(argKey, argDefault);
        }
        return result;
    }
    //--------------------------------------------------------------------------------------------
    //
    // GetAdParamLiteString
    //
    //--------------------------------------------------------------------------------------------
    public String GetAdParamLiteString(String argKey, String argDefault) {
        String result = argDefault;
        if (adParams != null) {
            result = adParams.getString(argKey, argDefault);
        }
        return result;
    }
    //--------------------------------------------------------------------------------------------
    //
    // GetAdParamLiteInt
    //
    //--------------------------------------------------------------------------------------------
    public int GetAdParamLiteInt(String argKey, int argDefault) {
        int result = argDefault;
        if (adParams != null) {
            result = adParams.getInt(argKey, argDefault);
        }
        return result;
    }
    //--------------------------------------------------------------------------------------------
    //
    // GetAdParamLiteArray
    //
    //--------------------------------------------------------------------------------------------
    public String GetAdParamLiteArray(String argKey, String argDefault) {
        String result = argDefault;
        if (adParams != null) {
            ArrayList<String> data = adParams.getArray(argKey);
            // A null list leaves argDefault as passed, not wrapped in JSON.
            if (data != null) {
                result = ConvertArrayToJSON(data);
            }
        }
        return result;
    }
    //--------------------------------------------------------------------------------------------
    //
    // ConvertArrayToJSON
    //
    //--------------------------------------------------------------------------------------------
    private String ConvertArrayToJSON(ArrayList argData) {
        // Wraps the list under one key so the result is a JSON object rather than a bare array;
        // for example the list a, b becomes {"arraydata":["a","b"]}.
        JSONObject obj = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Object a : argData) {
                array.put(a);
            }
            obj.put("arraydata", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }
}
