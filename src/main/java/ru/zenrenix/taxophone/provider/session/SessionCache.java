package ru.zenrenix.taxophone.provider.session;

/**
 * Значение сеанса пользователя, которое сбрасывается при выходе и перезапуске. Его никто не
 * читает, поэтому оно не хранится.
 */
public class SessionCache {

    private static SessionCache instance;

    public static synchronized SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    public void clear() {
    }

    public void setValue(Object value) {
    }
}
