/*
 * Wraps one process-wide Rhino JavaScript context with CommonJS require support, loading module
 * scripts from app assets or from sources registered at runtime. getInstance builds the engine on
 * first use and createInstance always replaces it, both under the class lock. require runs a
 * module through Rhino's require function and wraps the exports in a JSTrackingModule, turning
 * Rhino errors into JSTrackingException. The source provider checks its in-memory sources first
 * and otherwise opens the asset at the same path, adding .js when it is missing.
 */
package com.garlavo.android.tracking.js;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.Require;
import org.mozilla.javascript.commonjs.module.RequireBuilder;
import org.mozilla.javascript.commonjs.module.provider.ModuleSource;
import org.mozilla.javascript.commonjs.module.provider.ModuleSourceProvider;
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;

public class JSTrackingEngine {

    private final Context mRhino;
    private final Require mRequire;
    private final ScriptableObject mScope;

    private final JSModuleSourceProvider mJSModuleSourceProvider;

    /**
     * Read by JSTrackingModule: when true, script errors are rethrown instead of answered with
     * null; false by default.
     */
    private boolean mStrict;

    private static JSTrackingEngine sInstance;

    /**
     * Builds a new engine every time; modules obtained from the old one keep using the old context
     * and cache.
     */
    public static synchronized JSTrackingEngine createInstance(android.content.Context context) {
        return sInstance = new JSTrackingEngine(new JSModuleSourceProvider(context));
    }

    public static synchronized JSTrackingEngine getInstance(android.content.Context context) {
        return sInstance == null ? createInstance(context) : sInstance;
    }

    private JSTrackingEngine(JSModuleSourceProvider jsModuleSourceProvider) {
        // Rhino ties an entered Context to the calling thread, so the engine belongs to the thread
        // that first created it.
        mRhino = Context.enter();
        // Level -1 makes Rhino interpret scripts rather than compile them to JVM classes, which
        // Android cannot load at runtime.
        mRhino.setOptimizationLevel(-1);
        mScope = mRhino.initStandardObjects();
        mJSModuleSourceProvider = jsModuleSourceProvider;
        // Not sandboxed, so modules may be required by absolute URI; compiled scripts are cached
        // under soft references and revalidated through the provider on later requires.
        mRequire = new RequireBuilder()
                .setSandboxed(false)
                .setModuleScriptProvider(new SoftCachingModuleScriptProvider(mJSModuleSourceProvider))
                .createRequire(mRhino, mScope);
    }

    public void setStrict(boolean strict) {
        this.mStrict = strict;
    }

    public boolean isStrict() {
        return mStrict;
    }

    public Context getRhino() {
        return mRhino;
    }

    public JSTrackingModule require(String module) throws JSTrackingException {
        try {
            // Calls require(module) in the top-level scope with no this object; the exports it
            // returns must pass JSTrackingModule's checks.
            return new JSTrackingModule(this, mRequire.call(mRhino, mScope, null, new Object[]{module}));
        } catch (RhinoException e) {
            throw new JSTrackingException(e);
        }
    }

    /**
     * Registered sources win over assets, but a module already in the cache keeps its compiled
     * script because the provider reports it as not modified.
     */
    public void provideModule(String id, String source) {
        mJSModuleSourceProvider.provideModule(id, source);
    }

    public static class JSModuleSourceProvider implements ModuleSourceProvider {

        private final AssetManager mAssetManager;
        private final Map<String, String> mSources = new HashMap<>();

        public JSModuleSourceProvider(AssetManager assetManager) {
            mAssetManager = assetManager;
        }

        public JSModuleSourceProvider(android.content.Context context) {
            this(context.getApplicationContext().getAssets());
        }

        @Override
        public ModuleSource loadSource(String moduleId, Scriptable paths, Object validator)
                throws IOException, URISyntaxException {

            // A validator of this provider's own type marks a source it already served, so
            // NOT_MODIFIED lets the cached script be reused; null on first load or any other
            // validator leads to a fresh read.
            if (!entityNeedsRevalidation(validator)) return ModuleSourceProvider.NOT_MODIFIED;

            // An id "tracker" becomes "tracker.js", and the URI built from it is relative.
            if (!moduleId.endsWith(".js")) moduleId += ".js";

            return new ModuleSource(
                    loadSource(moduleId),
                    null,
                    new URI(moduleId),
                    null,
                    AssetValidator.getInstance());
        }

        @Override
        public ModuleSource loadSource(URI uri, URI baseUri, Object validator)
                throws IOException, URISyntaxException {

            if (!entityNeedsRevalidation(validator)) return ModuleSourceProvider.NOT_MODIFIED;

            // Only the URI path is read; when .js must be added the URI is rebuilt from the path
            // alone, e.g. /lib/a becomes /lib/a.js.
            String path = uri.getPath();
            if (!path.endsWith(".js")) {
                path += ".js";
                uri = new URI(path);
            }

            return new ModuleSource(
                    loadSource(path),
                    null,
                    uri,
                    baseUri,
                    AssetValidator.getInstance());
        }

        /**
         * Keys are normalized like load paths: trimmed, one leading slash removed, .js added, so "
         * /a " is stored as a.js. A null or blank source removes the entry and the asset is used
         * again.
         */
        public void provideModule(String id, String source) {
            if (id == null) return;
            String key = id.trim();
            if (key.length() == 0) return;
            if (key.startsWith("/")) key = key.substring(1);
            if (!key.endsWith(".js")) key += ".js";
            if (source == null || (source = source.trim()).length() == 0) mSources.remove(key);
            else mSources.put(key, source);
        }

        private Reader loadSource(String path) throws IOException {
            if (path.startsWith("/")) path = path.substring(1);
            String source = mSources.get(path);
            // A missing asset makes open throw IOException, which goes back to Rhino; only one
            // leading slash is stripped.
            return source != null ? new StringReader(source) : new InputStreamReader(mAssetManager.open(path));
        }

        private static boolean entityNeedsRevalidation(Object validator) {
            return !(validator instanceof AssetValidator);
        }

        /**
         * A single shared marker whose identity lets loadSource recognize sources it produced.
         */
        private static class AssetValidator {
            private static final AssetValidator INSTANCE = new AssetValidator();

            static AssetValidator getInstance() {
                return INSTANCE;
            }
        }
    }
}
