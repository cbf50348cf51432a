/*
 * Runs the game's web interface in a full-screen WebView that serves only bundled or
 * pack-delivered assets from one fixed virtual HTTPS origin and blocks every other request. A
 * JavaScript bridge lets the page save profiles, speak text, and manage voice packs. Voice packs
 * are single files holding a JSON index followed by audio; they are fetched over HTTP on one
 * background worker or installed from a Play-delivered source, checked for size and SHA-256, then
 * moved into place, and single clips are sliced from them on request. Billing and family-account
 * providers are loaded by class name when present and answer the page through script calls posted
 * to the main thread.
 */
package es.lanrelor.saga.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
    /**
     * Together with URL, this is the only origin the page may load from, and it is the address
     * onPageFinished compares against.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String URL = "https://" + HOST + "/assets/gaia/index.html";
    private SharedPreferences prefs;
    private WebView web;
    private FrameLayout frame;
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * True only while the last finished page is exactly URL. It gates provider resume, wallet and
     * account replies, and the adult gate.
     */
    private boolean webReady;
    private TextToSpeech tts;
    /**
     * Volatile because it is set in the speech engine's init callback and read by bridge calls,
     * which run off the main thread.
     */
    private volatile boolean voiceReady;
    /**
     * Guards the HTTP download path so only one download runs at a time. The Play delivery path
     * never sets it.
     */
    private volatile boolean packBusy;
    /**
     * Polled once per chunk by the download loop. It is shared by all languages, so a cancel for
     * any valid language stops whatever download is running.
     */
    private volatile boolean cancelPack;
    /**
     * Held so that a cancel can disconnect a read that is blocked on the network and make it
     * throw.
     */
    private volatile HttpURLConnection packConnection;
    /**
     * Set when an asset lookup fell through to an absent art root, so that artArrived reloads the
     * page once the art is available.
     */
    private volatile boolean artMissed;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs HTTP downloads and Play installs one after another, so two jobs never
     * write the same .part file at the same time.
     */
    private final ExecutorService packWorker = Executors.newSingleThreadExecutor();
    private PlayBillingProvider playBilling;
    private FamilyAccountProvider familyAccount;
    private PlayPackProvider playPacks;

    public interface PlayPackProvider {
        boolean download(String lang);
        void cancel(String lang);
        boolean remove(String lang);
        /**
         * Null means no art pack is present, and artStream then records a miss.
         */
        default File artRoot() { return null; }
        void close();
    }

    public interface FamilyAccountProvider {
        void resume();
        void request(String requestId, String action, String payload);
        default void cancelLinking() {}
        void close();
    }

    public interface PlayBillingProvider {
        void resume();
        void request(String requestId, String kind, String payload);
        void close();
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Optional providers are only present in some builds; they are loaded by name.
        try {
            // Each provider gets this activity through its constructor. A missing class leaves the
            // feature off, but any other reflection failure stops startup.
            playPacks = (PlayPackProvider) Class.forName("es.lanrelor.saga.chess.PlayVoicePacks").getConstructor(MainActivity.class).newInstance(this);
        } catch (ClassNotFoundException ignored) { playPacks = null; } catch (ReflectiveOperationException e) { throw new IllegalStateException("Play voice delivery unavailable", e); }
        prefs = getSharedPreferences("gaia-progress-v1", MODE_PRIVATE);
        try {
            playBilling = (PlayBillingProvider) Class.forName("es.lanrelor.saga.chess.PlayBilling").getConstructor(MainActivity.class).newInstance(this);
        } catch (ClassNotFoundException ignored) { playBilling = null; } catch (ReflectiveOperationException e) { throw new IllegalStateException("Play billing unavailable", e); }
        try {
            familyAccount = (FamilyAccountProvider) Class.forName("es.lanrelor.saga.chess.FamilyAccount").getConstructor(MainActivity.class).newInstance(this);
        } catch (ClassNotFoundException ignored) { familyAccount = null; } catch (ReflectiveOperationException e) { throw new IllegalStateException("Family account unavailable", e); }
        frame = new FrameLayout(this);
        // Uses the same color as the WebView, so the space left by inset padding matches the page.
        frame.setBackgroundColor(Color.rgb(8, 57, 77));
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(8, 57, 77));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The page only reads through shouldInterceptRequest, so direct file and content access
        // are switched off.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Methods of the bridge are called on a WebView background thread, not the main thread.
        web.addJavascriptInterface(new LocalBridge(), "GaiaAndroid");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Any other finished URL clears the flag, which suspends all page callbacks that
                // need a ready page.
                webReady = URL.equals(url);
                if (webReady && familyAccount != null) familyAccount.resume();
                if (webReady && playBilling != null) playBilling.resume();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so the WebView never leaves the local
                // asset path.
                return !local(request.getUrl());
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!local(uri)) return denied();
                // For example, "/assets/gaia/index.html" becomes "gaia/index.html", which is the
                // name looked up in the APK assets.
                String path = uri.getPath().substring("/assets/".length());
                // Rejects traversal segments and backslashes before the path reaches the asset
                // manager or the art root.
                if (path.contains("..") || path.indexOf('\\') >= 0) return denied();
                // A voice URL such as "/assets/gaia/assets/gaia/voice/es/<12 hex>.m4a" is answered
                // from the installed pack, not from the assets.
                String[] voice = voicePath(path);
                if (voice != null) {
                    byte[] audio = readVoice(voice[0], voice[1]);
                    if (audio == null) return denied();
                    HashMap<String, String> headers = new HashMap<>();
                    // Voice clips are never cached, so deleting or replacing a pack takes effect
                    // right away.
                    headers.put("Cache-Control", "no-store");
                    headers.put("X-Content-Type-Options", "nosniff");
                    return new WebResourceResponse("audio/mp4", "UTF-8", 200, "OK", headers, new ByteArrayInputStream(audio));
                }
                // The content type comes only from the file extension. Unknown extensions are sent
                // as octet-stream.
                String mime = path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".html") ? "text/html" : path.endsWith(".png") ? "image/png" : path.endsWith(".webp") ? "image/webp" : (path.endsWith(".jpg") || path.endsWith(".jpeg")) ? "image/jpeg" : path.endsWith(".json") ? "application/json" : path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".m4a") ? "audio/mp4" : "application/octet-stream";
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-cache");
                headers.put("X-Content-Type-Options", "nosniff");
                InputStream stream;
                // Files missing from the APK may come from the art pack delivered by Play.
                try { stream = getAssets().open(path); } catch (IOException missingBuiltIn) { stream = artStream(path); }
                if (stream == null) return denied();
                return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, stream);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view may be shown. A second request is dismissed at once so
                // the caller does not wait.
                if (fullscreen != null) { callback.onCustomViewHidden(); return; }
                fullscreen = view; fullscreenCallback = callback;
                frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                web.setVisibility(View.GONE);
            }
            @Override public void onHideCustomView() { leaveFullscreen(); }
        });
        frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
        // The insets become padding on the frame, so the page stays clear of system bars and
        // cutouts. The insets are returned unconsumed.
        frame.setOnApplyWindowInsetsListener((v, insets) -> {
            int l, t, r, b;
            // From API 30 the IME inset is included, so the on-screen keyboard shrinks the page
            // instead of covering it. Older versions use the system window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                l = i.left; t = i.top; r = i.right; b = i.bottom;
            } else {
                l = insets.getSystemWindowInsetLeft(); t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight(); b = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(l, t, r, b);
            return insets;
        });
        frame.requestApplyInsets();
        // From API 33 back gestures go through the dispatcher. onBackPressed covers older
        // versions, and both call handleBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                Locale spanish = new Locale("es", "ES");
                // The result is kept to check after the voice search, since setting a voice does
                // not report missing language data.
                int result = tts.setLanguage(spanish);
                Set<Voice> voices = tts.getVoices();
                // Prefer the first Spanish voice that works offline.
                if (voices != null) for (Voice voice : voices) {
                    if (voice.getLocale().getLanguage().equals("es") && !voice.isNetworkConnectionRequired()) {
                        tts.setVoice(voice);
                        voiceReady = true;
                        break;
                    }
                }
                // Both conditions must hold. For example, an offline "es" voice found together
                // with LANG_MISSING_DATA leaves voiceReady false, and speak then refuses.
                voiceReady = voiceReady && result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
            }
        });
        // Both completion and error notify the page, so it gets one speechDone for every utterance
        // that started.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) {}
            public void onDone(String id) { speechDone(id); }
            public void onError(String id) { speechDone(id); }
        });
        web.loadUrl(URL);
    }

    private static boolean local(Uri uri) {
        // uri.getPort is -1 only when no port is written, so even an explicit ":443" fails. The
        // path must lie under /assets/gaia/.
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getPort() == -1 && uri.getPath() != null && uri.getPath().startsWith("/assets/gaia/");
    }

    /**
     * Does nothing unless a lookup missed. The flag is cleared before reloading, so repeated
     * arrivals reload only once.
     */
    public void artArrived() {
        if (!artMissed) return;
        artMissed = false;
        // Posted because the caller may be on any thread, while the WebView must be touched on the
        // main thread.
        ui.post(() -> { if (web != null) web.reload(); });
    }

    private InputStream artStream(String path) {
        File root = playPacks == null ? null : playPacks.artRoot();
        // A miss is recorded only when there is no art root. A root without the requested file
        // returns null without setting the flag.
        if (root == null) { artMissed = true; return null; }
        try {
            File rootCanonical = root.getCanonicalFile();
            // Canonical paths resolve ".." and symbolic links. The check adds a separator, so a
            // sibling such as "art-other" does not pass as a prefix of "art".
            File candidate = new File(rootCanonical, path).getCanonicalFile();
            // Reject anything that resolves outside the art root.
            if (!candidate.getPath().startsWith(rootCanonical.getPath() + File.separator) || !candidate.isFile()) return null;
            return new FileInputStream(candidate);
        } catch (IOException ignored) { return null; }
    }

    private static WebResourceResponse denied() {
        // Every rejection becomes a 403 with an empty body, so the page sees a failed load rather
        // than a navigation.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", null, new ByteArrayInputStream(new byte[0]));
    }

    private void speechDone(String id) {
        // JSONObject.quote turns the id into a quoted, escaped JS string literal before it is
        // placed in the script.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript("window.GaiaMobile?.speechDone(" + JSONObject.quote(id) + ")", null); });
    }

    public final class LocalBridge {
        /**
         * Returns an empty string when nothing was ever saved.
         */
        @JavascriptInterface public String load() { return prefs.getString("gaia-profiles-v1", ""); }
        @JavascriptInterface public void save(String value) {
            // Values longer than 2,000,000 characters, or null values, are dropped without any
            // error reaching the page.
            if (value == null || value.length() > 2_000_000) return;
            try {
                JSONObject wrapper = new JSONObject(value);
                JSONObject profiles = wrapper.getJSONObject("profiles");
                // The value is stored only if its "profiles" object has both expected keys. Parse
                // failures are also discarded without notice.
                if (!profiles.has("nora") || !profiles.has("teo")) return;
                // The raw string is stored as received, not re-serialized. apply writes to disk
                // asynchronously.
                prefs.edit().putString("gaia-profiles-v1", value).apply();
            } catch (Exception ignored) {}
        }
        @JavascriptInterface public boolean speak(String text, String id, float rate) {
            if (!voiceReady || text == null || text.length() > 2_000) return false;
            // The rate is clamped to 0.60–1.50. For example, 2.0 becomes 1.50 and 0.3 becomes
            // 0.60.
            tts.setSpeechRate(Math.max(0.60f, Math.min(1.50f, rate)));
            // QUEUE_FLUSH drops any speech in progress. The id comes back later through
            // speechDone.
            return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS;
        }
        @JavascriptInterface public void cancelSpeech() { if (tts != null) tts.stop(); }
        @JavascriptInterface public String languagePackAudio(String lang, String filename) {
            // Accepts twelve lowercase hex characters, or "num-" plus es, en or pl and a lowercase
            // suffix, always ending in ".m4a".
            if (filename == null || !filename.matches("(?:[a-f0-9]{12}|num-(?:es|en|pl)-[a-z0-9-]+)\\.m4a")) return null;
            try {
                byte[] audio = readVoice(lang, filename);
                // NO_WRAP yields a single line that the page can decode directly. Anything over
                // 2,000,000 bytes returns null.
                return audio == null || audio.length > 2_000_000 ? null : Base64.encodeToString(audio, Base64.NO_WRAP);
            } catch (Exception ignored) { return null; }
        }
        /**
         * Returns an empty string instead of throwing when the config asset is missing or invalid.
         */
        @JavascriptInterface public String languagePackConfig() { try { return packConfig().toString(); } catch (Exception ignored) { return ""; } }
        @JavascriptInterface public void cancelFamilyLink() {
            ui.post(() -> { if (familyAccount != null) familyAccount.cancelLinking(); });
        }
        /**
         * Commerce follows the same rule as commerceAllowed: a family account must be present and
         * Play billing absent.
         */
        @JavascriptInterface public boolean commerceAvailable() { return familyAccount != null && playBilling == null; }
        @JavascriptInterface public boolean familyAccountAvailable() { return familyAccount != null; }
        @JavascriptInterface public void accountRequest(String requestId, String action, String payload) {
            // Posted to the main thread because requireAdult runs a script. If the gate fails, the
            // page gets "ADULT_GATE_REQUIRED"; if the gate passes without a provider, it gets
            // "ACCOUNT_UNAVAILABLE".
            ui.post(() -> requireAdult(() -> {
                if (familyAccount != null) familyAccount.request(requestId, action, payload);
                else accountReply(requestId, null, "ACCOUNT_UNAVAILABLE");
            }, () -> accountReply(requestId, null, "ADULT_GATE_REQUIRED")));
        }
        @JavascriptInterface public boolean billingVerificationRequired() { return playBilling != null; }
        @JavascriptInterface public boolean billingEnabled() { return playBilling != null; }
        @JavascriptInterface public void billingRequest(String kind, String requestId, String productId) {
            // Posted to the main thread and skipped after the WebView is destroyed.
            ui.post(() -> { if (playBilling != null && web != null) playBilling.request(requestId, kind, productId); });
        }
        /**
         * Only checks that the final file exists. The index is not read here.
         */
        @JavascriptInterface public boolean languagePackInstalled(String lang) { return validLang(lang) && packFile(lang).isFile(); }
        @JavascriptInterface public String languagePackManifest(String lang) { JSONObject index = packIndex(lang); return index == null ? "" : index.toString(); }
        @JavascriptInterface public boolean deleteLanguagePack(String lang) {
            if (!validLang(lang)) return false;
            // With Play delivery the provider must agree to remove the pack first; otherwise the
            // local files are kept.
            if (playPacks != null && !playPacks.remove(lang)) return false;
            new File(packDir(), "gaia-" + lang + ".part").delete();
            // Returns true when the final file is gone afterward, including when it never existed.
            return !packFile(lang).exists() || packFile(lang).delete();
        }
        @JavascriptInterface public boolean downloadLanguagePack(String lang) { return startPackDownload(lang); }
        @JavascriptInterface public void cancelLanguagePackDownload(String lang) {
            if (!validLang(lang)) return;
            if (playPacks != null) playPacks.cancel(lang);
            cancelPack = true;
            HttpURLConnection connection = packConnection;
            // Disconnecting makes a blocked read throw, so the worker reaches its cancel message
            // without waiting for a timeout.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Created on every call, so later file operations can assume the directory exists.
     */
    private File packDir() { File dir = new File(getFilesDir(), "language-packs"); dir.mkdirs(); return dir; }
    /**
     * For example, "es" maps to "gaia-es-v1.gpk" inside the pack directory.
     */
    private File packFile(String lang) { return new File(packDir(), "gaia-" + lang + "-v1.gpk"); }
    private boolean validLang(String lang) { return "es".equals(lang) || "en".equals(lang); }
    private JSONObject packConfig() throws Exception {
        byte[] bytes;
        // Read from the APK on every call, with no caching.
        try (InputStream input = getAssets().open("gaia/language-pack-config.json")) { bytes = readAll(input); }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }
    private JSONObject packSpec(String lang) throws Exception {
        if (!validLang(lang)) throw new IOException("Idioma no válido");
        // Throws if the config has no "packages" entry for the language.
        return packConfig().getJSONObject("packages").getJSONObject(lang);
    }
    private static byte[] readAll(InputStream input) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[16384]; int count; while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count); return out.toByteArray(); }
    }
    // Pack layout: "GAIAPACK" magic, a 4-byte big-endian index length, the JSON index, then the audio data.
    private JSONObject packIndex(String lang) {
        if (!validLang(lang)) return null;
        File file = packFile(lang);
        try (RandomAccessFile random = new RandomAccessFile(file, "r")) {
            // Twelve bytes: eight for the magic and four for the index length.
            byte[] header = new byte[12]; random.readFully(header);
            if (!"GAIAPACK".equals(new String(header, 0, 8, StandardCharsets.US_ASCII))) return null;
            // ByteBuffer reads big-endian by default.
            int length = ByteBuffer.wrap(header, 8, 4).getInt();
            // The index must fit in the file. For example, a length of 1000 needs a file of at
            // least 1012 bytes.
            if (length <= 0 || length > 16_000_000 || 12L + length > random.length()) return null;
            byte[] index = new byte[length]; random.readFully(index);
            JSONObject value = new JSONObject(new String(index, StandardCharsets.UTF_8));
            // Accepted only with schema 1, a matching "lang" and an "entries" array. Any read or
            // parse error gives null.
            return value.optInt("schema") == 1 && lang.equals(value.optString("lang")) && value.optJSONArray("entries") != null ? value : null;
        } catch (Exception ignored) { return null; }
    }
    private byte[] readVoice(String lang, String filename) {
        // Checked again here because both the URL route and the bridge reach this method.
        if (!validLang(lang) || filename == null || !filename.matches("(?:[a-f0-9]{12}|num-(?:es|en|pl)-[a-z0-9-]+)\\.m4a")) return null;
        // The index is parsed again for every clip.
        JSONObject index = packIndex(lang);
        if (index == null) return null;
        try {
            JSONArray entries = index.getJSONArray("entries");
            // Linear search where the first entry with a matching name decides. A bad offset or
            // size on that entry returns null, and later entries are not tried.
            for (int i = 0; i < entries.length(); i += 1) {
                JSONObject entry = entries.getJSONObject(i);
                if (!filename.equals(entry.optString("filename"))) continue;
                int offset = entry.getInt("offset");
                int size = entry.getInt("size");
                if (offset < 0 || size < 1 || size > 2_000_000) return null;
                try (RandomAccessFile random = new RandomAccessFile(packFile(lang), "r")) {
                    byte[] header = new byte[12]; random.readFully(header);
                    // Entry offsets are relative to the end of the JSON index.
                    long dataOffset = 12L + ByteBuffer.wrap(header, 8, 4).getInt() + offset;
                    // Rejects entries that would read past the end of the file.
                    if (dataOffset + size > random.length()) return null;
                    byte[] audio = new byte[size]; random.seek(dataOffset); random.readFully(audio); return audio;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
    private String[] voicePath(String path) {
        // Group 1 is the language and group 2 the file name. The same name pattern is used by
        // readVoice.
        Matcher voice = Pattern.compile("^gaia/assets/gaia/voice/(es|en)/((?:[a-f0-9]{12}|num-(?:es|en|pl)-[a-z0-9-]+)\\.m4a)$").matcher(path);
        return voice.matches() ? new String[] { voice.group(1), voice.group(2) } : null;
    }
    private void packCallback(String method, String args) {
        // Arguments are inserted as raw script text, so callers must pass quoted strings or JSON.
        ui.post(() -> { if (web != null) web.evaluateJavascript("window.GaiaLanguagePacks?." + method + "(" + args + ")", null); });
    }
    private String baseUrl(String lang) throws Exception {
        JSONObject config = packConfig();
        String base = config.getString("baseUrl");
        URL parsedBase = new URL(base);
        String fileName = packSpec(lang).getString("file");
        // The base must end in "/" and carry no user info, query or fragment. The file name must
        // be lowercase letters, digits and hyphens ending in ".gpk".
        if (!fileName.matches("[a-z0-9-]+\\.gpk") || !base.endsWith("/") || parsedBase.getUserInfo() != null || parsedBase.getQuery() != null || parsedBase.getRef() != null) throw new IOException("Base de paquete no válida");
        if (!("https".equals(parsedBase.getProtocol()) || ("http".equals(parsedBase.getProtocol()) && ("127.0.0.1".equals(parsedBase.getHost()) || "localhost".equals(parsedBase.getHost()))))) throw new IOException("Android requiere HTTPS o loopback local");
        URL destination = new URL(parsedBase, fileName);
        if (!parsedBase.getProtocol().equals(destination.getProtocol()) || !parsedBase.getHost().equals(destination.getHost()) || parsedBase.getPort() != destination.getPort()) throw new IOException("Destino fuera de la dirección base");
        return destination.toString();
    }
    private boolean startPackDownload(String lang) {
        if (!validLang(lang) || packBusy) return false;
        try {
            // With Play delivery the request is handed to the provider and returns false when
            // there is none. packBusy is not set on this path.
            if ("play".equals(packConfig().optString("delivery"))) return playPacks != null && playPacks.download(lang);
        } catch (Exception ignored) { return false; }
        // Set before the job is queued, so a second call returns false at once.
        packBusy = true; cancelPack = false;
        packWorker.execute(() -> {
            File partial = new File(packDir(), "gaia-" + lang + ".part");
            try {
                JSONObject spec = packSpec(lang);
                int total = spec.getInt("bytes");
                String expectedSha = spec.getString("sha256");
                // Resumes from the current partial length. For example, with a total of 5000 and a
                // partial of 5000 or more, the partial is deleted and the download starts over.
                long resumeAt = partial.exists() ? partial.length() : 0;
                if (resumeAt >= total) { partial.delete(); resumeAt = 0; }
                URL endpoint = new URL(baseUrl(lang));
                HttpURLConnection connection;
                boolean resumed;
                InputStream remote;
                // When embedded packages are enabled and the endpoint is loopback, the pack is
                // read from the APK instead of the network.
                if (packConfig().optBoolean("embeddedPackages", false) && ("127.0.0.1".equals(endpoint.getHost()) || "localhost".equals(endpoint.getHost()))) {
                    connection = null; resumed = resumeAt > 0;
                    remote = getAssets().open("gaia/voice-packs/" + spec.getString("file"));
                    // skip may return 0 before the end. Reading one byte tells a real end, which
                    // is an error, apart from a stall.
                    long skipped = 0; while (skipped < resumeAt) { long result = remote.skip(resumeAt - skipped); if (result == 0) { if (remote.read() == -1) { remote.close(); throw new IOException("Paquete local incompleto"); } result = 1; } skipped += result; }
                } else {
                    connection = (HttpURLConnection) endpoint.openConnection();
                    packConnection = connection;
                    // Redirects are not followed, so a 3xx fails at the status check below.
                    connection.setInstanceFollowRedirects(false); connection.setRequestMethod("GET"); connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000); connection.setUseCaches(false);
                    if (resumeAt > 0) connection.setRequestProperty("Range", "bytes=" + resumeAt + "-");
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) throw new IOException("El servidor devolvió " + status);
                    // Only a 206 reply to a ranged request counts as a resume. A 200 reply means
                    // the full body, so the partial file is overwritten rather than appended.
                    resumed = status == HttpURLConnection.HTTP_PARTIAL && resumeAt > 0;
                    String contentRange = connection.getHeaderField("Content-Range");
                    // A 206 reply must have a Content-Range starting at the requested byte, such
                    // as "bytes 4096-" when resuming at 4096.
                    if (status == HttpURLConnection.HTTP_PARTIAL && (!resumed || contentRange == null || !contentRange.startsWith("bytes " + resumeAt + "-"))) throw new IOException("Rango de descarga no válido");
                    remote = connection.getInputStream();
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256"); long done = resumed ? resumeAt : 0;
                // When resuming, the bytes already on disk must be part of the hash.
                if (resumed) try (FileInputStream prior = new FileInputStream(partial)) { byte[] buffer = new byte[65536]; int count; while ((count = prior.read(buffer)) != -1) digest.update(buffer, 0, count); }
                // Reports the starting point before any new byte arrives, so a resumed download
                // shows its prior progress.
                packCallback("_progress", JSONObject.quote(lang) + "," + done + "," + total);
                try (InputStream input = new BufferedInputStream(remote); BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(partial, resumed))) {
                    byte[] buffer = new byte[65536]; int count;
                    // Cancellation is checked once per 64 KB chunk, and progress is posted for
                    // every chunk.
                    while ((count = input.read(buffer)) != -1) { if (cancelPack) throw new IOException("Descarga cancelada"); output.write(buffer, 0, count); digest.update(buffer, 0, count); done += count; packCallback("_progress", JSONObject.quote(lang) + "," + done + "," + total); }
                }
                // Lowercase hex. The comparison below ignores case.
                StringBuilder actual = new StringBuilder(); for (byte value : digest.digest()) actual.append(String.format(Locale.US, "%02x", value));
                // A size or hash mismatch deletes the partial file, so the next attempt starts
                // from zero.
                if (done != total || !actual.toString().equalsIgnoreCase(expectedSha)) { partial.delete(); throw new IOException("El paquete no pasó la comprobación SHA-256"); }
                JSONObject index = indexFrom(partial, lang);
                // The index must also pass the header checks and list between 1 and 100000 entries
                // before the file is installed.
                if (index == null || index.getJSONArray("entries").length() < 1 || index.getJSONArray("entries").length() > 100000) throw new IOException("El índice del paquete no es válido");
                if (!partial.renameTo(packFile(lang))) throw new IOException("No se pudo guardar el paquete");
                packCallback("_downloadComplete", JSONObject.quote(lang) + "," + index.toString());
            } catch (Exception ignored) {
                // The partial file is kept after a cancel or network error, so a later call can
                // resume from it.
                packCallback("_error", JSONObject.quote(lang) + "," + JSONObject.quote(cancelPack ? "Descarga en pausa. Pulsa Reanudar para continuar." : "No se pudo instalar el paquete. Comprueba la conexión e inténtalo otra vez."));
            } finally {
                // Always clears the busy flag and drops the connection, whether the job succeeded,
                // failed or was cancelled.
                packBusy = false; HttpURLConnection current = packConnection; packConnection = null; if (current != null) current.disconnect();
            }
        });
        return true;
    }

    private JSONObject indexFrom(File file, String lang) { try { return packIndexFrom(file, lang); } catch (Exception ignored) { return null; } }

    void playPackProgress(String lang, long done, long total) {
        // A total of zero or less is reported as 1.
        packCallback("_progress", JSONObject.quote(lang) + "," + done + "," + Math.max(1, total));
    }

    void playPackError(String lang, String message) {
        packCallback("_error", JSONObject.quote(lang) + "," + JSONObject.quote(message));
    }

    /**
     * Queued on the same worker as HTTP downloads, so it never overlaps with one.
     */
    void installPlayPack(String lang, File source, BooleanSupplier cancelled, Runnable finished) {
        packWorker.execute(() -> {
            File partial = new File(packDir(), "gaia-" + lang + ".part");
            try {
                JSONObject spec = packSpec(lang);
                // The expected size and SHA-256 come from the same config entry the HTTP path
                // uses. Progress is forwarded through playPackProgress.
                VoicePackVerifier.copyToPart(source, partial, spec.getLong("bytes"), spec.getString("sha256"), cancelled, (done, total) -> playPackProgress(lang, done, total));
                JSONObject index = indexFrom(partial, lang);
                if (index == null || index.optJSONArray("entries") == null || index.optJSONArray("entries").length() < 1 || index.optJSONArray("entries").length() > 100_000) { partial.delete(); throw new IOException("Invalid voice pack index"); }
                // Checked again before the move, so a cancelled install never replaces the current
                // pack.
                if (cancelled.getAsBoolean()) throw new IOException("Canceled");
                // Replaces any existing pack in one atomic move.
                Files.move(partial.toPath(), packFile(lang).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                if (!cancelled.getAsBoolean()) packCallback("_downloadComplete", JSONObject.quote(lang) + "," + index.toString());
            } catch (Exception ignored) {
                // Cancelled installs end without any message to the page.
                if (!cancelled.getAsBoolean()) playPackError(lang, "El paquete no pasó la comprobación. Pulsa Reintentar.");
            } finally {
                // Always runs, so the provider learns the job ended whatever the outcome.
                finished.run();
            }
        });
    }

    private JSONObject packIndexFrom(File file, String lang) throws Exception {
        try (RandomAccessFile random = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[12]; random.readFully(header);
            if (!"GAIAPACK".equals(new String(header, 0, 8, StandardCharsets.US_ASCII))) return null;
            int length = ByteBuffer.wrap(header, 8, 4).getInt();
            if (length <= 0 || length > 16_000_000 || 12L + length > random.length()) return null;
            byte[] index = new byte[length]; random.readFully(index);
            JSONObject value = new JSONObject(new String(index, StandardCharsets.UTF_8));
            // Unlike packIndex, this does not require "entries". Both callers check it themselves.
            return value.optInt("schema") != 1 || !lang.equals(value.optString("lang")) ? null : value;
        }
    }

    public void billingReply(String requestId, Object result, String error) {
        // result is inserted as raw script, so it must already be JSON text or null.
        ui.post(() -> { if (web != null) web.evaluateJavascript("window.GaiaBilling?._complete(" + JSONObject.quote(requestId) + "," + (result == null ? "null" : result.toString()) + "," + (error == null ? "null" : JSONObject.quote(error)) + ")", null); });
    }
    public void billingEntitlement(boolean active) {
        ui.post(() -> { if (web != null) web.evaluateJavascript("window.GaiaBilling?._entitlement(" + active + ")", null); });
    }
    public void billingEntitlements(JSONObject active) {
        String encoded = active.toString();
        // The same page hook as billingEntitlement, but it receives a JSON object instead of a
        // boolean.
        ui.post(() -> { if (web != null) web.evaluateJavascript("window.GaiaBilling?._entitlement(" + encoded + ")", null); });
    }
    public void walletCache(JSONObject wallet) {
        // Dropped when the page is not ready. Nothing is queued for later.
        ui.post(() -> { if (web != null && webReady) web.evaluateJavascript("window.GaiaCommerce?._cached(" + wallet.toString() + ")", null); });
    }
    public void accountReply(String requestId, Object result, String error) {
        ui.post(() -> { if (web != null && webReady) web.evaluateJavascript("window.GaiaFamily?._complete(" + JSONObject.quote(requestId) + "," + (result == null ? "null" : result.toString()) + "," + (error == null ? "null" : JSONObject.quote(error)) + ")", null); });
    }
    public boolean commerceAllowed() { return familyAccount != null && playBilling == null; }
    public FamilyAccountProvider familyAccountProvider() { return familyAccount; }

    // Runs allowed only while the adult gate dialog is open in the visible page.
    public void requireAdult(Runnable allowed, Runnable denied) {
        // Denies at once when the page is not the ready game page.
        if (!webReady || web == null) { denied.run(); return; }
        String script = "document.getElementById('family-dialog')?.open===true&&!document.hidden";
        // The callback runs on the main thread with the JSON-encoded result. Only the literal
        // "true" passes the gate.
        web.evaluateJavascript(script, result -> { if ("true".equals(result)) allowed.run(); else denied.run(); });
    }

    public void openCommerceURL(String value) {
        ui.post(() -> requireAdult(() -> {
            Uri uri = Uri.parse(value);
            // Opens an external view only after the adult gate, while commerce is allowed, and
            // only for https on one fixed checkout host with no explicit port. Any other value is
            // ignored.
            if (commerceAllowed() && "https".equals(uri.getScheme()) && "checkout.stripe.com".equals(uri.getHost()) && uri.getPort() == -1) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }, () -> {}));
    }

    private void leaveFullscreen() {
        if (fullscreen == null) return;
        // The view is removed before the page is shown again. The callback is then notified once
        // and cleared, so it never fires twice.
        frame.removeView(fullscreen);
        fullscreen = null;
        web.setVisibility(View.VISIBLE);
        if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
    }

    @Override public void onBackPressed() { handleBack(); }
    private void handleBack() {
        if (fullscreen != null) { leaveFullscreen(); return; }
        // If the page's back hook handles the press by returning true, nothing more happens. Any
        // other result asks whether to exit.
        web.evaluateJavascript("window.GaiaMobile?.back()===true", value -> { if (!"true".equals(value)) askExit(); });
    }
    private void askExit() {
        // The page returns a string holding JSON. evaluateJavascript encodes it again, so it is
        // decoded once into a String and then parsed as an object. Missing keys keep the resource
        // texts.
        web.evaluateJavascript("window.GaiaMobile?.exitTexts?.()||''", value -> {
            String message = getString(R.string.exit_message);
            String leave = getString(R.string.exit_leave);
            String stay = getString(R.string.exit_stay);
            try {
                Object decoded = new JSONTokener(value == null ? "" : value).nextValue();
                if (decoded instanceof String && !((String) decoded).isEmpty()) {
                    JSONObject texts = new JSONObject((String) decoded);
                    message = texts.optString("message", message);
                    leave = texts.optString("leave", leave);
                    stay = texts.optString("stay", stay);
                }
            } catch (Exception ignored) {}
            new AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton(leave, (dialog, choice) -> finish())
                    .setNegativeButton(stay, null).show();
        });
    }

    @Override protected void onPause() {
        super.onPause();
        // Linking is cancelled before the page is paused, and any speech is stopped.
        if (familyAccount != null) familyAccount.cancelLinking();
        web.evaluateJavascript("window.GaiaMobile?.pause()", null);
        web.onPause();
        if (tts != null) tts.stop();
    }
    @Override protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            // Resumes the WebView and asks the page to sync its music. The providers resume only
            // when the page is ready.
            web.evaluateJavascript("window.GaiaMusic?.sync?.()", null);
            if (webReady && familyAccount != null) familyAccount.resume();
            if (webReady && playBilling != null) playBilling.resume();
        }
    }
    @Override protected void onDestroy() {
        // The cancel flag is set before the worker is shut down, so a running download stops at
        // its next chunk. shutdownNow also drops queued installs.
        cancelPack = true; if (playPacks != null) playPacks.close(); if (playBilling != null) playBilling.close(); if (familyAccount != null) familyAccount.close(); packWorker.shutdownNow();
        if (tts != null) tts.shutdown();
        // Clearing the field makes posted callbacks that check web for null skip their scripts
        // after destruction.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
