// Stand-in for the unserved Firebase Auth library: one account held in this process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    final String uid;
    String email;
    String password;
    boolean emailVerified;
    boolean disabled;

    FirebaseUser(String uid, String email, String password, boolean emailVerified) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.later(() -> {
            FirebaseUser user = FirebaseAuth.existing(credential.email);
            if (user != this)
                throw FirebaseAuth.error("ERROR_USER_MISMATCH", "The credential does not belong to the signed-in user.");
            if (!password.equals(credential.password))
                throw FirebaseAuth.error("ERROR_WRONG_PASSWORD", "The password is wrong for this account.");
            return null;
        });
    }

    /**
     * Unlike Firebase, where this call, updateEmail and delete fail with
     * FirebaseAuthRecentLoginRequiredException after a stale sign-in, this stub never asks for a
     * recent sign-in.
     */
    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.checkPassword(newPassword);
            password = newPassword;
            return null;
        });
    }

    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.later(() -> {
            FirebaseUser other = FirebaseAuth.find(FirebaseAuth.checkEmail(newEmail));
            if (other != null && other != this)
                throw FirebaseAuth.error("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already used by another account.");
            email = newEmail;
            return null;
        });
    }

    public Task<Void> delete() {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.deleteAccount(uid);
            return null;
        });
    }

    /** Nothing is sent: the address is recorded in FirebaseAuth.sentEmailVerifications(). */
    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.sentEmailVerifications().add(email);
            return null;
        });
    }
}
