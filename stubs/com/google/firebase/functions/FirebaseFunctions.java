// Stand-in for the unserved Firebase Functions library: only the members this app calls; callables run in this process.
package com.google.firebase.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();
    static final List<Map<String, Object>> sent = new ArrayList<>();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    /** Stand-in only: the messages the callables would have emailed, oldest first (keys "function", "to" and the call's data). */
    public static List<Map<String, Object>> sentMessages() {
        return sent;
    }

    /** Stand-in only, for tests: forgets the sent messages. */
    public static void reset() {
        sent.clear();
    }
}
