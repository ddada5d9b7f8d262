package ru.zenrenix.taxophone.provider.auth.data;

import java.util.UUID;

import io.reactivex.Single;

/**
 * One code check at a time: beginAuth opens a session with a new id, finishAuth closes it.
 */
public class AuthSession {

    private String sessionId;
    private boolean inProgress;

    /**
     * Emits true when a check is already running (nothing is changed then), else opens a session
     * and emits false.
     */
    public Single<Boolean> beginAuth() {
        return Single.fromCallable(this::open);
    }

    private synchronized boolean open() {
        if (inProgress) {
            return true;
        }
        inProgress = true;
        sessionId = UUID.randomUUID().toString();
        return false;
    }

    public synchronized void finishAuth() {
        inProgress = false;
    }

    /**
     * Id of the last opened session, or null before the first one.
     */
    public synchronized String getSessionId() {
        return sessionId;
    }

    public static class AuthInProgressException extends RuntimeException {
    }

    /**
     * The server answered code 117: the session has expired.
     */
    public static class SessionExpiredException extends RuntimeException {
    }
}
