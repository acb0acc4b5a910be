/*
 * Stand-in for the patched logback FileAppender the app was built with, whose patch adds
 * generateAesKey(): a fresh AES key for each end-user logging session, with which the log files
 * are written encrypted (AES/CTR, a random IV at the head of each file). It takes the place of
 * logback-core's FileAppender on the class path, with the members that RollingFileAppender and
 * the rolling policies use.
 */
package ch.qos.logback.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FileAppender<E> extends OutputStreamAppender<E> {
    protected static String COLLISION_WITH_EARLIER_APPENDER_URL =
            CoreConstants.CODES_URL + "#earlier_fa_collision";
    private static SecretKey sAesKey;

    protected boolean append = true;
    protected String fileName;
    private boolean prudent;

    public static synchronized void generateAesKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            sAesKey = generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setFile(String file) {
        fileName = file == null ? null : file.trim();
    }

    public final String rawFileProperty() {
        return fileName;
    }

    public String getFile() {
        return fileName;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public boolean isPrudent() {
        return prudent;
    }

    /**
     * Only stored here; logback's FileAppender in prudent mode forces append on and locks the file
     * for each write.
     */
    public void setPrudent(boolean prudent) {
        this.prudent = prudent;
    }

    /**
     * Unlike logback, start does not check for another appender on the same file.
     */
    @Override
    public void start() {
        if (fileName == null) {
            addError("\"File\" property not set for appender named [" + name + "].");
            return;
        }
        try {
            openFile(getFile());
        } catch (IOException e) {
            addError("openFile(" + fileName + ") failed", e);
            return;
        }
        super.start();
    }

    protected void addErrorForCollision(String optionName, String optionValue, String appenderName) {
        addError("'" + optionName + "' option has the same value \"" + optionValue
                + "\" as that given for appender [" + appenderName + "] defined earlier.");
    }

    /**
     * Logback writes plain text. Here, once a key exists, each open writes a fresh IV and then
     * encrypts; before that, files are plain.
     */
    public void openFile(String file) throws IOException {
        lock.lock();
        try {
            File logFile = new File(file);
            if (logFile.getParentFile() != null) {
                logFile.getParentFile().mkdirs();
            }
            OutputStream out = new FileOutputStream(logFile, append);
            SecretKey key = sAesKey;
            if (key != null) {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                out.write(iv);
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                out = new CipherOutputStream(out, cipher);
            }
            setOutputStream(out);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            lock.unlock();
        }
    }
}
