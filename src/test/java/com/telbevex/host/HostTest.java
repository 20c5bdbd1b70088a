/*
 * Checks that booting MainActivity lets Cordova create both plugins named in config.xml, each
 * bound to this activity and web view, and that one of them answers through the shared
 * PluginManager.
 */
package com.telbevex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telbevex.download.Downloader;
import com.telbevex.speaker.sPlayer;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest extends HostTestBase {
    @Test
    public void hostCreatesBothPluginsFromConfigXml() throws Exception {
        CordovaPlugin downloader = pluginManager.getPlugin("Downloader");
        CordovaPlugin player = pluginManager.getPlugin("sPlayer");
        assertTrue(downloader instanceof Downloader);
        assertTrue(player instanceof sPlayer);
        for (CordovaPlugin plugin : new CordovaPlugin[] {downloader, player}) {
            assertSame(activity, plugin.cordova.getActivity());
            assertSame(webView, plugin.webView);
        }

        PluginResult status = answer("Downloader", "getPDStatus");
        assertEquals(PluginResult.Status.OK.ordinal(), status.getStatus());
        // "null!!" is getPDStatus's answer before any package download has run, unlike the "n,n"
        // reported after one.
        assertEquals("null!!", status.getStrMessage());
    }
}
