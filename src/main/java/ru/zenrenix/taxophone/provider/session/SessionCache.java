package ru.zenrenix.taxophone.provider.session;

/**
 * Значение, живущее только до конца сеанса пользователя: сбрасывается при выходе и перезапуске.
 */
public class SessionCache {

    private static SessionCache instance;

    private Object value;

    public static synchronized SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    public void clear() {
        value = null;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
