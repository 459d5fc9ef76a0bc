/*
 * Gates book pages, codes and lessons behind a single in-app purchase and talks to a billing
 * service over raw binder transactions. The constructor reads the product id and RSA public key
 * from an asset and binds the service. Once connected, restore() lists owned purchases on one
 * worker thread, verifies each signature and stores a valid one in the book-purchase preferences.
 * buy() saves a random nonce, gets a purchase intent and launches it; the activity passes the
 * outcome to result(), which checks that nonce before storing. The static checks re-read the asset
 * and re-verify the stored purchase on every call, and close() unbinds and stops the worker.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class BookBilling implements AutoCloseable {
    /**
     * Pages are zero-based in allowed, so indices 0 to 70 are free; allowedCode compares an end
     * page against this same bound.
     */
    static final int FREE_PAGES = 71;
    /**
     * Request code used when launching the purchase intent, so its outcome can be told apart in
     * the activity's result callback.
     */
    static final int REQUEST = 7041;
    private final Activity activity;
    /**
     * A single thread runs billing calls one at a time and off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Run on the UI thread after purchases are restored, and by result() after a purchase is
     * accepted, so the caller can refresh access.
     */
    private final Runnable changed;
    private String product = "study_book_full";
    /**
     * These defaults remain when the asset can't be read; an empty key keeps the service unbound
     * and makes buy() refuse.
     */
    private String key = "";
    /**
     * Written by the connection callbacks and read from the worker thread, hence volatile; null
     * means not connected.
     */
    private volatile IBinder service;
    /**
     * bound records whether close() must unbind; busy stops overlapping restore and buy requests.
     */
    private boolean bound, busy;
    /**
     * Set by close() and checked from both threads to drop late results and messages.
     */
    private volatile boolean closed;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder;
            // Restores on every connection, so the stored purchase is refreshed or cleared each
            // time the service comes up.
            restore();
        }
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    BookBilling(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
        try (InputStream in = activity.getAssets().open("study/billing.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            for (int n; (n = in.read(data)) != -1;) output.write(data, 0, n);
            JSONObject root = new JSONObject(output.toString("UTF-8"));
            product = root.getString("productId");
            key = root.getString("rsaPublicKey");
        } catch (Exception ignored) {
            // Without a readable configuration the key stays empty and billing is not bound
        }
        // Both values must be non-empty before binding; a failed bind leaves bound false and
        // service null, so buy() and restore() only show a message.
        if (!product.isEmpty() && !key.isEmpty()) try {
            Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND")
                    .setPackage("com.farsitel.bazaar");
            bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) { }
    }

    /**
     * Unlike the constructor, blank values count as empty here, and a missing asset or bad JSON
     * gives false.
     */
    static boolean configured(Context context) {
        try (InputStream in = context.getAssets().open("study/billing.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            for (int n; (n = in.read(data)) != -1;) output.write(data, 0, n);
            JSONObject root = new JSONObject(output.toString("UTF-8"));
            return !root.optString("productId").trim().isEmpty()
                    && !root.optString("rsaPublicKey").trim().isEmpty();
        } catch (Exception ignored) { return false; }
    }

    /** Verifies the stored purchase against the configured product and public key. */
    static boolean unlocked(Context context) {
        // Reads the asset on each call rather than using instance state, so it works from any
        // context without a BookBilling; every failure counts as locked.
        try (InputStream config = context.getAssets().open("study/billing.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            for (int n; (n = config.read(data)) != -1;) output.write(data, 0, n);
            JSONObject root = new JSONObject(output.toString("UTF-8"));
            SharedPreferences prefs = context.getSharedPreferences("book-purchase", Context.MODE_PRIVATE);
            // The stored purchase is checked again on each call, so preference values without a
            // matching signature fail.
            return valid(context, root.getString("productId"), root.getString("rsaPublicKey"),
                    prefs.getString("data", ""), prefs.getString("signature", ""));
        } catch (Exception ignored) { return false; }
    }

    static boolean allowed(Context context, int page) {
        // Negative pages are always refused; page 70 is free, while page 71 needs a verified
        // purchase.
        return page >= 0 && (page < FREE_PAGES || unlocked(context));
    }

    /** Codes 1 to 110 are free; other codes are allowed when their source pages lie within the free pages. */
    static boolean allowedCode(Context context, int code) {
        // unlocked is only consulted for codes outside 1 to 110; if that also fails, the entry's
        // page span decides.
        if ((code >= 1 && code <= 110) || unlocked(context)) return true;
        try {
            JSONObject entry = OriginalBookDocument.code(context, code);
            int start = entry.getInt("sourcePage");
            // Without endSourcePage the end is start plus count: sourcePage 60 and count 5 give
            // end 65, within 71, so the code is allowed; a missing entry or count throws and
            // refuses.
            int end = entry.optInt("endSourcePage", start + entry.getInt("count"));
            return start >= 0 && end <= FREE_PAGES;
        } catch (Exception ignored) { return false; }
    }

    /** A lesson may be shown only when every page it uses is either free or the user owns the whole book. */
    static boolean allowedLesson(Context context, JSONObject lesson) {
        JSONArray pages = lesson.optJSONArray("pages");
        if (pages == null || pages.length() == 0) return false;
        for (int index = 0; index < pages.length(); index++)
            if (!allowed(context, pages.optInt(index) - 1)) return false;
        return true;
    }

    static int responseCode(Bundle result) {
        // A null bundle or absent key yields 0, which callers treat as success; any number type is
        // accepted, and a non-number gives -1.
        Object raw = result == null ? null : result.get("RESPONSE_CODE");
        if (raw == null) return 0;
        return raw instanceof Number ? ((Number) raw).intValue() : -1;
    }

    /** Verifies the signed purchase data and that it belongs to this application and product. */
    static boolean valid(Context context, String product, String key, String data, String signature) {
        try {
            // Empty inputs fail early, which also covers the blank stored values when nothing was
            // ever bought.
            if (key.isEmpty() || data.isEmpty() || signature.isEmpty()) return false;
            Signature verifier = Signature.getInstance("SHA1withRSA");
            java.security.PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, 0)));
            verifier.initVerify(publicKey);
            verifier.update(data.getBytes("UTF-8"));
            // The signature must cover the exact UTF-8 bytes of the JSON text, so it is checked
            // before the text is parsed.
            if (!verifier.verify(Base64.decode(signature, 0))) return false;
            JSONObject root = new JSONObject(data);
            // The purchase must also name this app and the configured product, have purchaseState
            // 0, and carry a non-empty purchaseToken or token field.
            return context.getPackageName().equals(root.getString("packageName"))
                    && product.equals(root.getString("productId"))
                    && root.getInt("purchaseState") == 0
                    && !root.optString("purchaseToken", root.optString("token")).isEmpty();
        } catch (Exception ignored) { return false; }
    }

    private void message(String text) {
        activity.runOnUiThread(() -> {
            // Posted to the UI thread so workers can call it; skipped once closed or while the
            // activity is finishing.
            if (!closed && !activity.isFinishing()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        });
    }

    /** Calls the billing service directly through its binder interface. */
    private Bundle call(int transaction, String... values) throws Exception {
        // Read once so a disconnect during the call cannot null the field midway.
        IBinder remote = service;
        if (remote == null) throw new IllegalStateException();
        Parcel request = Parcel.obtain(), reply = Parcel.obtain();
        try {
            // The request is the interface token, the int 3, this package name, then each value in
            // order.
            request.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
            request.writeInt(3);
            request.writeString(activity.getPackageName());
            for (String value : values) request.writeString(value);
            // A false return means the transaction was not handled; readException rethrows a
            // remote failure before the reply is read.
            if (!remote.transact(transaction, request, reply, 0)) throw new RemoteException();
            reply.readException();
            // The reply's leading int says whether a bundle follows; 0 yields null, which callers
            // treat as failure.
            return reply.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(reply);
        } finally { request.recycle(); reply.recycle(); }
    }

    private boolean accept(String data, String signature) {
        // Only verified data is written, and nothing is stored after close.
        if (closed || !valid(activity, product, key, data, signature)) return false;
        activity.getSharedPreferences("book-purchase", Context.MODE_PRIVATE).edit()
                .putString("data", data).putString("signature", signature).apply();
        return true;
    }

    void restore() {
        // busy keeps a second restore or a buy from overlapping a running one.
        if (closed || busy) return;
        if (service == null) {
            message(product.isEmpty() || key.isEmpty()
                    ? "خرید در این نسخه هنوز فعال نشده است." : "ابتدا بازار را نصب یا به‌روز کنید و وارد حساب شوید.");
            return;
        }
        busy = true;
        worker.execute(() -> {
            try {
                String token = null; Set<String> tokens = new HashSet<>(); boolean saved = false;
                do {
                    // Transaction 4 returns one page of purchases; a null token asks for the first
                    // page and a continuation token for the next.
                    Bundle response = call(4, "inapp", token);
                    if (response == null || responseCode(response) != 0)
                        throw new IllegalStateException();
                    ArrayList<String> data = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    if (data == null || signatures == null || data.size() != signatures.size())
                        throw new IllegalStateException();
                    // Malformed/tampered rows are only ignored, not allowed to abort restoring a valid sibling row.
                    for (int index = 0; index < data.size(); index++)
                        if (accept(data.get(index), signatures.get(index))) saved = true;
                    token = response.getString("INAPP_CONTINUATION_TOKEN");
                    // A repeated continuation token would loop forever, so it aborts the restore
                    // instead.
                    if (token != null && !tokens.add(token)) throw new IllegalStateException();
                } while (token != null && !token.isEmpty());
                // When no row verified, the stored purchase is cleared, so a purchase no longer
                // listed locks the book again; a failed call throws before this and leaves the
                // stored data as it was.
                if (!saved)
                    activity.getSharedPreferences("book-purchase", Context.MODE_PRIVATE).edit().clear().apply();
                activity.runOnUiThread(() -> { if (!closed) changed.run(); });
            } catch (Exception error) {
                // Any failed or malformed listing keeps the previously stored purchase.
                message("بازیابی خرید انجام نشد؛ اتصال اینترنت و حساب بازار را بررسی کنید.");
            } finally { activity.runOnUiThread(() -> busy = false); }
        });
    }

    void buy() {
        // The order of checks picks the message: missing configuration first, then no connection,
        // then a request already running.
        if (product.isEmpty() || key.isEmpty()) {
            message("خرید در این نسخه هنوز فعال نشده است."); return;
        }
        if (service == null) { message("ابتدا بازار را نصب یا به‌روز کنید و وارد حساب شوید."); return; }
        if (busy) { message("در حال بررسی خرید؛ کمی صبر کنید."); return; }
        busy = true;
        // The random nonce is sent as the developer payload and saved before the request, so
        // result() can match the returned purchase to this request.
        String nonce = UUID.randomUUID().toString();
        activity.getSharedPreferences("book-purchase", Context.MODE_PRIVATE).edit()
                .putString("pending", nonce).apply();
        worker.execute(() -> {
            try {
                // Transaction 3 asks for a purchase intent for the configured product, with the
                // nonce as the last value.
                Bundle result = call(3, product, "inapp", nonce);
                int code = result == null ? -1 : responseCode(result);
                // Code 7 switches to restoring existing purchases; busy is cleared first because
                // restore returns early while it is set.
                if (code == 7) {
                    activity.runOnUiThread(() -> { busy = false; restore(); }); return;
                }
                if (code != 0) throw new IllegalStateException();
                PendingIntent intent = result.getParcelable("BUY_INTENT");
                if (intent == null) throw new IllegalStateException();
                activity.runOnUiThread(() -> {
                    // busy stays set while the payment screen is open and is cleared in result(),
                    // so another buy is refused until then.
                    if (closed) return;
                    try {
                        activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST, new Intent(), 0, 0, 0);
                    } catch (Exception error) { busy = false; message("باز کردن پرداخت ممکن نشد."); }
                });
            } catch (Exception error) {
                // Also reached for a null bundle (code -1), any other non-zero code, or a missing
                // BUY_INTENT.
                activity.runOnUiThread(() -> busy = false);
                message("درخواست پرداخت انجام نشد؛ دوباره تلاش کنید.");
            }
        });
    }

    void result(int code, Intent data) {
        // Cleared first so any outcome, including cancellation, allows a new attempt.
        busy = false;
        if (code != Activity.RESULT_OK || data == null) {
            message("خرید تکمیل نشد."); return;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            SharedPreferences store = activity.getSharedPreferences("book-purchase", Context.MODE_PRIVATE);
            String nonce = store.getString("pending", "");
            // Absent purchase data or payload gives an empty string, which fails the nonce match.
            String actualNonce = purchaseData == null ? ""
                    : new JSONObject(purchaseData).optString("developerPayload");
            Bundle extras = data.getExtras();
            // The extras' response code, the saved nonce and the signature check must all pass; a
            // missing RESPONSE_CODE counts as 0, and a null signature makes valid return false.
            if (responseCode(extras) != 0 || nonce.isEmpty() || !nonce.equals(actualNonce)
                    || !accept(purchaseData, signature)) throw new IllegalStateException();
            // The nonce is removed only after the purchase is stored; here changed runs directly
            // rather than being posted.
            store.edit().remove("pending").apply(); changed.run();
            message("دسترسی کامل کتاب فعال شد.");
        } catch (Exception error) {
            // Failures keep the nonce and point to restore, which verifies purchases without
            // needing a nonce.
            message("اعتبارسنجی خرید موفق نبود؛ از بازیابی خرید استفاده کنید.");
        }
    }

    @Override public void close() {
        // closed is set first so posted UI callbacks and worker results see it and stop.
        closed = true;
        if (bound) { activity.unbindService(connection); bound = false; }
        // shutdownNow drops queued work; a task already running still meets the closed checks
        // before storing or notifying.
        service = null; worker.shutdownNow();
    }
}
