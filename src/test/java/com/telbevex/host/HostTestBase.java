package com.telbevex.host;

import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.robolectric.Robolectric;

/** Boots the host app (MainActivity) under Robolectric and runs actions through its PluginManager's plugins. */
public abstract class HostTestBase {
    protected MainActivity activity;
    protected CordovaWebView webView;
    protected PluginManager pluginManager;

    @Before
    public void bootHost() {
        // setup() runs onCreate through onResume, so the plugins from config.xml exist once it
        // returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CordovaActivity.createViews gives the web view the id 100
        webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        pluginManager = webView.getPluginManager();
    }

    /** Runs the action on the host-created plugin; the queue receives its answers. */
    protected BlockingQueue<PluginResult> exec(String service, String action, Object... args) throws Exception {
        // A thread-safe queue is used because a plugin may answer from another thread.
        BlockingQueue<PluginResult> answers = new LinkedBlockingQueue<>();
        CallbackContext callback = new CallbackContext(action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(result);
            }
        };
        // Each argument becomes one element of the JSONArray the plugin reads.
        pluginManager.getPlugin(service).execute(action, new JSONArray(args), callback);
        return answers;
    }

    /** Runs the action and waits, with a bound, for its first answer. */
    protected PluginResult answer(String service, String action, Object... args) throws Exception {
        // poll gives null after 10 seconds without an answer, which the assertion reports with the
        // service and action.
        PluginResult result = exec(service, action, args).poll(10, TimeUnit.SECONDS);
        assertNotNull(service + "." + action + " gave no answer", result);
        return result;
    }

    /** A sound package as the app's server holds it: a MessagePack array of name, Base64 content, name, ... */
    protected static byte[] soundPackage(String... namesAndContents) throws IOException {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        // The header counts names and contents alike, so two pairs make an array of 4. An odd
        // count throws at i + 1.
        packer.packArrayHeader(namesAndContents.length);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            packer.packString(namesAndContents[i]);
            packer.packString(Base64.encodeToString(namesAndContents[i + 1].getBytes("UTF-8"), Base64.DEFAULT));
        }
        return packer.toByteArray();
    }
}
