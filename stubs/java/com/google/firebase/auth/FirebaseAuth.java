// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication): users are kept in
// memory for the process. A sign-up fails for a malformed e-mail, a password under 6 characters or
// an e-mail already registered, as the real service does; otherwise the new user is signed in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseAuth {

    private static final FirebaseAuth instancia = new FirebaseAuth();
    private static final Pattern CORREO = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final Map<String, FirebaseUser> usuarios = new HashMap<>();
    private FirebaseUser actual;

    public static FirebaseAuth getInstance() {
        return instancia;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!CORREO.matcher(email).matches() || password.length() < 6 || usuarios.containsKey(email))
            return Task.terminada(false, null);

        final FirebaseUser usuario = new FirebaseUser(UUID.randomUUID().toString(), email);
        usuarios.put(email, usuario);
        actual = usuario;
        return Task.<AuthResult>terminada(true, new AuthResult() {});
    }

    public synchronized FirebaseUser getCurrentUser() {
        return actual;
    }

    public synchronized void signOut() {
        actual = null;
    }
}
