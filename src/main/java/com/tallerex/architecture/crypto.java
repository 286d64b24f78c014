package com.tallerex.architecture;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tallerex.architecture.sync.functions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static android.content.Context.MODE_PRIVATE;

/**
 * Cifrado de los datos de licencia que viajan entre la app y el servidor (vigencia.php, status.php)
 * y que se guardan en "vig": AES/CBC/PKCS5Padding con un IV al azar, texto Base64 de IV + cifrado.
 * idUnique() da el mismo id de instalacion que functions.idUnique.
 */
public class crypto {

    private static final String CLAVE_APP = "com.tallerex.architecture/licencias";

    private Context context;

    public crypto(Context context) {
        this.context = context;
    }

    public String encrypt(String texto) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, clave(), new IvParameterSpec(iv));
        byte[] cifrado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));

        byte[] todo = new byte[iv.length + cifrado.length];
        System.arraycopy(iv, 0, todo, 0, iv.length);
        System.arraycopy(cifrado, 0, todo, iv.length, cifrado.length);
        return Base64.encodeToString(todo, Base64.NO_WRAP);
    }

    public String decrypt(String texto) throws Exception {
        byte[] todo = Base64.decode(texto, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, clave(), new IvParameterSpec(Arrays.copyOfRange(todo, 0, 16)));
        return new String(cipher.doFinal(todo, 16, todo.length - 16), StandardCharsets.UTF_8);
    }

    /** El id de esta instalacion: "VarGlobal"/"PREF_UNIQUE_ID", creado una vez (mismo candado que functions). */
    public String idUnique() {
        synchronized (functions.class) {
            SharedPreferences sharedRef = context.getSharedPreferences("VarGlobal", MODE_PRIVATE);
            String uniqueID = sharedRef.getString("PREF_UNIQUE_ID", null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedRef.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueID);
                editor.commit();
            }
            return uniqueID;
        }
    }

    private SecretKeySpec clave() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(CLAVE_APP.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
