/*
 * Replacement for the maker's licence library (net.dallefen.auth), which no registry serves.
 * It keeps the install date, the id and a registered key with java.util.prefs under the package of
 * the class it is given. The licence server it stands for always refuses, so no key is ever
 * accepted: once the trial is over, the check stays NG.
 */
package net.dallefen.auth;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class AuthenticationImpl {

    public enum Auth {
        OK, NG, NEED_INSTALL
    }

    private static final String INSTALL_DATE = "installDate";
    private static final String ID = "id";
    private static final String KEY = "key";

    private final Preferences prefs;

    public AuthenticationImpl(Class<?> cls) {
        prefs = Preferences.userNodeForPackage(cls);
    }

    /**
     * Records the install date and a new id. Returns false when already installed.
     */
    public boolean install(String prefix) throws BackingStoreException {
        if (prefs.get(INSTALL_DATE, null) != null) {
            return false;
        }
        prefs.putLong(INSTALL_DATE, System.currentTimeMillis());
        prefs.put(ID, prefix + UUID.randomUUID());
        prefs.flush();
        return true;
    }

    /**
     * NEED_INSTALL before install, OK from the install date for trialDays days, NG otherwise.
     */
    public Auth check(int trialDays, String version) {
        long installed = prefs.getLong(INSTALL_DATE, -1);
        if (installed == -1) {
            return Auth.NEED_INSTALL;
        }
        long now = System.currentTimeMillis();
        if (installed <= now && now < installed + TimeUnit.DAYS.toMillis(trialDays)) {
            return Auth.OK;
        }
        return Auth.NG;
    }

    public String getId() {
        return prefs.get(ID, "");
    }

    /**
     * Stores the key. The licence server refuses every key, so it never turns NG into OK.
     */
    public void regist(String key) throws BackingStoreException {
        prefs.put(KEY, key);
        prefs.flush();
    }

    /**
     * Removes the stored key. Returns false when no key was stored.
     */
    public boolean unregist() throws BackingStoreException {
        if (prefs.get(KEY, null) == null) {
            return false;
        }
        prefs.remove(KEY);
        prefs.flush();
        return true;
    }
}
