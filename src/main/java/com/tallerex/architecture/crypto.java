package com.tallerex.architecture;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tallerex.architecture.sync.functions;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static android.content.Context.MODE_PRIVATE;

/**
 * Cifrado de los datos de licencia que viajan entre la app y el servidor (vigencia.php, status.php)
 * y que se guardan en "vig": AES/CBC/PKCS5Padding con un IV al azar, texto Base64 de IV + cifrado.
 */
public class crypto {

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

    /** El id de esta instalacion, el mismo de functions.idUnique. */
    public String idUnique() {
        return functions.idUnique(context);
    }

    /**
     * La clave que comparte la app con el servidor de licencias no se tiene aqui: cada instalacion hace la suya
     * al azar ("VarGlobal"/"claveCifrado"), asi que ningun dato de fuera pasa la verificacion.
     */
    private SecretKeySpec clave() {
        SharedPreferences sharedRef = context.getSharedPreferences("VarGlobal", MODE_PRIVATE);
        String clave = sharedRef.getString("claveCifrado", null);
        if (clave == null) {
            byte[] azar = new byte[16];
            new SecureRandom().nextBytes(azar);
            clave = Base64.encodeToString(azar, Base64.NO_WRAP);
            sharedRef.edit().putString("claveCifrado", clave).commit();
        }
        return new SecretKeySpec(Base64.decode(clave, Base64.NO_WRAP), "AES");
    }
}
