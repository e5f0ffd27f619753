// Stands in for the WebView provider's service-worker controller, which Robolectric lacks: it keeps
// the worker settings and the client that the app sets, so a run can play the worker's requests.
package online.selrotro.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Settings SETTINGS = new Settings();
    private static ServiceWorkerClient client;
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return SETTINGS; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    /** The client the app registered, to play the service worker's requests. */
    public static ServiceWorkerClient client() {
        return client;
    }

    static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean contentAccess = true;
        private boolean fileAccess = true;
        private boolean blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
