// Stand-in for the unserved Firebase Auth library: only the members this app calls, with email/password accounts held in this process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/** One instance per FirebaseApp, each with its own signed-in user; the accounts are shared. */
public class FirebaseAuth {
    private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final List<String> resetEmails = new ArrayList<>();
    private static final List<String> verificationEmails = new ArrayList<>();
    private static Map<String, FirebaseUser> accounts;
    private static Map<String, ?> seedOverride;
    private FirebaseUser current;

    public static FirebaseAuth getInstance() {
        return instance(FirebaseApp.DEFAULT_APP_NAME);
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return instance(app.getName());
    }

    private static synchronized FirebaseAuth instance(String appName) {
        return INSTANCES.computeIfAbsent(appName, name -> new FirebaseAuth());
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    /**
     * Only this instance's user is cleared. The real class also notifies auth state listeners,
     * which this stub does not have.
     */
    public void signOut() {
        current = null;
    }

    /**
     * The account is looked up among the accounts held in this process and the password is
     * compared as stored, with no service call. A bad email, an unknown or disabled account, or a
     * wrong password makes the task fail with a FirebaseAuthException carrying the matching
     * ERROR_* code.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return later(() -> {
            FirebaseUser user = existing(email);
            if (!user.password.equals(password))
                throw error("ERROR_WRONG_PASSWORD", "The password is wrong for this account.");
            current = user;
            return () -> user;
        });
    }

    /** Like the real service, a successful sign-up signs the new account in. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return later(() -> {
            if (find(checkEmail(email)) != null)
                throw error("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already used by another account.");
            checkPassword(password);
            FirebaseUser user = new FirebaseUser(newUid(), email, password, false);
            accounts().put(user.uid, user);
            current = user;
            return () -> user;
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        // The real call makes the service send mail, but nothing is sent here. The account's
        // stored address is only appended to the list returned by sentPasswordResetEmails, after
        // the same format, existence and disabled checks as sign-in.
        return later(() -> {
            resetEmails.add(existing(email).email);
            return null;
        });
    }

    // ---- stand-in only: what was "sent", account admin for the functions stand-in, and test reset ----

    public static List<String> sentPasswordResetEmails() {
        return resetEmails;
    }

    public static List<String> sentEmailVerifications() {
        return verificationEmails;
    }

    public static String uidForEmail(String email) {
        FirebaseUser user = find(email);
        return user == null ? null : user.uid;
    }

    public static void setDisabled(String uid, boolean disabled) {
        FirebaseUser user = accounts().get(uid);
        if (user != null) user.disabled = disabled;
    }

    public static void deleteAccount(String uid) {
        FirebaseUser user = accounts().remove(uid);
        for (FirebaseAuth auth : INSTANCES.values())
            if (user != null && user == auth.current) auth.current = null;
    }

    /** Signs out and forgets all accounts and sent emails; accounts come back from authSection
     * ({"users": {uid: {"email", "password", "emailVerified"?}}}), or from the seed's "_auth" section when it is null. */
    public static void reset(Map<String, ?> authSection) {
        for (FirebaseAuth auth : INSTANCES.values()) auth.current = null;
        accounts = null;
        seedOverride = authSection;
        resetEmails.clear();
        verificationEmails.clear();
    }

    // ---- internals ----

    static Map<String, FirebaseUser> accounts() {
        if (accounts == null) {
            accounts = new LinkedHashMap<>();
            Map<String, ?> section = seedOverride != null ? seedOverride : FirebaseDatabase.seedSection("_auth");
            Object users = section == null ? null : section.get("users");
            if (users instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) users).entrySet()) {
                    Map<?, ?> u = (Map<?, ?>) e.getValue();
                    String uid = e.getKey().toString();
                    accounts.put(uid, new FirebaseUser(uid, (String) u.get("email"), (String) u.get("password"),
                            Boolean.TRUE.equals(u.get("emailVerified"))));
                }
            }
        }
        return accounts;
    }

    static FirebaseUser find(String email) {
        for (FirebaseUser user : accounts().values())
            if (user.email != null && user.email.equalsIgnoreCase(email)) return user;
        return null;
    }

    static FirebaseUser existing(String email) throws FirebaseAuthException {
        FirebaseUser user = find(checkEmail(email));
        if (user == null)
            throw error("ERROR_USER_NOT_FOUND", "There is no account for this email address. It may have been deleted.");
        if (user.disabled) throw error("ERROR_USER_DISABLED", "This account has been disabled.");
        return user;
    }

    static String checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !EMAIL.matcher(email).matches())
            throw error("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        return email;
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6)
            throw error("ERROR_WEAK_PASSWORD", "The password is too weak: it needs at least 6 characters.");
    }

    static FirebaseAuthException error(String code, String message) {
        return new FirebaseAuthException(code, message);
    }

    private static String newUid() {
        SecureRandom random = new SecureRandom();
        String uid;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 28; i++) b.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            uid = b.toString();
        } while (accounts().containsKey(uid));
        return uid;
    }

    /** Runs the work on the main thread after the caller returns, as the service's answer would arrive. */
    static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // The real service does its work off the device, but here the work itself runs on the main
        // thread. It runs when the looper reaches the posted message, which is never before the
        // calling method returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
