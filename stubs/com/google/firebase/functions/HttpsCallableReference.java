// Stand-in for the unserved Firebase Functions library: the app's callables, done in this process on the database and auth stand-ins.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctionsException.Code;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the named callable in this process instead of sending the call to a deployed function. call
 * reads the whole database once through a listener that removes itself. run checks for a signed-in
 * user and a subscriber_id, then does that function's work and collects its writes in updates. Any
 * writes are applied in one updateChildren before the task's result is set. Failures come back as
 * FirebaseFunctionsException with a Code. The two message callables only append to
 * FirebaseFunctions.sent and send nothing.
 */
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /** Reads the database once, does the callable's work, and completes on the main thread. */
    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        db.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot root) {
                db.removeEventListener(this);
                Map<String, Object> updates = new HashMap<>();
                try {
                    // Data that is not a map is replaced by an empty map here, so the call then
                    // fails the subscriber_id check, whereas the real client passes any
                    // serialisable data on to the function.
                    Object result = run(root, data instanceof Map ? (Map<?, ?>) data : new HashMap<>(), updates);
                    if (!updates.isEmpty()) db.updateChildren(updates);
                    source.setResult(new HttpsCallableResult(result));
                } catch (FirebaseFunctionsException e) {
                    source.setException(e);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                source.setException(new FirebaseFunctionsException("INTERNAL", Code.INTERNAL, null));
            }
        });
        return source.getTask();
    }

    private Object run(DataSnapshot root, Map<?, ?> in, Map<String, Object> updates) throws FirebaseFunctionsException {
        FirebaseUser caller = FirebaseAuth.getInstance().getCurrentUser();
        if (caller == null) throw fail(Code.UNAUTHENTICATED, "The request is not signed in");
        String sid = text(in.get("subscriber_id"));
        if (sid.isEmpty()) throw fail(Code.INVALID_ARGUMENT, "subscriber_id is missing");
        String subscriber = "subscribers/" + sid;
        switch (name) {
            case "sendPayrollMessage": {
                // Goes to the payroll address in the subscriber's general settings.
                String to = text(root.child(subscriber + "/general/payrollEmail").getValue());
                if (to.isEmpty()) throw fail(Code.FAILED_PRECONDITION, "The subscriber has no payroll email address");
                record(in, to);
                return "Payroll message sent to " + to;
            }
            case "sendContractorInductionMessage": {
                String to = text(in.get("operator_email"));
                if (to.isEmpty()) throw fail(Code.INVALID_ARGUMENT, "operator_email is missing");
                return record(in, to);
            }
            case "switchSub": {
                // Makes the given subscription the caller's current one (users_pub/<uid>).
                String uid = caller.getUid();
                DataSnapshot user = member(root, subscriber, uid);
                if (Boolean.TRUE.equals(user.child("archived").getValue()))
                    throw fail(Code.PERMISSION_DENIED, "The user is archived in this subscription");
                updates.put("users_pub/" + uid, sid);
                return updates;
            }
            case "addToUsersSubList": {
                // Adds an existing account to the subscription and to its list of subscriptions (users_subs/<uid>).
                String uid = FirebaseAuth.uidForEmail(text(in.get("user_email")));
                if (uid == null) throw fail(Code.NOT_FOUND, "There is no account for " + in.get("user_email"));
                updates.put(subscriber + "/users/" + uid, in.get("user_payload"));
                updates.put("users_subs/" + uid + "/" + sid, in.get("subscriber_name"));
                String home = text(root.child("users_pub/" + uid).getValue());
                if (home.isEmpty()) updates.put("users_pub/" + uid, sid);
                else if (!root.hasChild("users_subs/" + uid + "/" + home))
                    updates.put("users_subs/" + uid + "/" + home, root.child("subscribers/" + home + "/general/name").getValue());
                return updates;
            }
            case "archiveUserInSub":
            case "deleteUserInSub": {
                // Takes the user out of the subscription; if it was their current one they move to another
                // of theirs, or, having none, their account is disabled (archive) or deleted (delete).
                String uid = text(in.get("user_id"));
                member(root, subscriber, uid);
                boolean delete = name.equals("deleteUserInSub");
                updates.put(subscriber + "/users/" + uid + (delete ? "" : "/archived"), delete ? null : true);
                updates.put("users_subs/" + uid + "/" + sid, null);
                if (sid.equals(root.child("users_pub/" + uid).getValue())) {
                    String other = null;
                    for (DataSnapshot sub : root.child("users_subs/" + uid).getChildren())
                        if (!sid.equals(sub.getKey())) other = sub.getKey();
                    if (other != null) updates.put("users_pub/" + uid, other);
                    else if (delete) {
                        updates.put("users_pub/" + uid, null);
                        FirebaseAuth.deleteAccount(uid);
                    } else FirebaseAuth.setDisabled(uid, true);
                }
                return updates;
            }
            case "restoreUserInSub": {
                String uid = text(in.get("user_id"));
                member(root, subscriber, uid);
                updates.put(subscriber + "/users/" + uid + "/archived", false);
                updates.put("users_subs/" + uid + "/" + sid, in.get("subscriber_name"));
                if (!root.hasChild("users_pub/" + uid)) updates.put("users_pub/" + uid, sid);
                FirebaseAuth.setDisabled(uid, false);
                return updates;
            }
            default:
                throw fail(Code.NOT_FOUND, "No callable named " + name);
        }
    }

    private static DataSnapshot member(DataSnapshot root, String subscriber, String uid) throws FirebaseFunctionsException {
        DataSnapshot user = root.child(subscriber + "/users/" + uid);
        if (uid.isEmpty() || user.getValue() == null) throw fail(Code.NOT_FOUND, "The user is not in this subscription");
        return user;
    }

    private Map<String, Object> record(Map<?, ?> in, String to) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("function", name);
        message.put("to", to);
        for (Map.Entry<?, ?> e : in.entrySet()) message.put(String.valueOf(e.getKey()), e.getValue());
        FirebaseFunctions.sent.add(message);
        return message;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static FirebaseFunctionsException fail(Code code, String message) {
        return new FirebaseFunctionsException(message, code, null);
    }
}
