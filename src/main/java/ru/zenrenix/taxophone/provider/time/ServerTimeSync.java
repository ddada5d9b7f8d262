/*
 * Keeps the offset between the server and device clocks, learned by syncServerTime, and uses it to
 * shift dates and flag clock drift. syncServerTime must succeed first: until then serverTime is
 * null and the offset is 0, so the shift methods return their input unchanged. The drift check and
 * formatting read the order session's state and order time.
 */
package ru.zenrenix.taxophone.provider.time;

import android.content.Context;
import android.text.format.DateFormat;

import io.reactivex.Single;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.time.server.ServerTimeFetcher;

/**
 * Синхронизация времени сервера с системными
 */

public class ServerTimeSync {

    private Date serverTime;

    /**
     * Server time minus device time in hours, positive when the server is ahead.
     */
    private double hourOffset;

    private static ServerTimeSync instance;

    /**
     * Returns without locking once created; creation itself happens under the class lock.
     */
    public static ServerTimeSync getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized(ServerTimeSync.class) {
            if (instance == null) {
                instance = new ServerTimeSync();
            }
        }

        return instance;
    }

    /**
     * Fetches only when subscribed. A fetch failure surfaces as a SyncException error and leaves
     * both fields unchanged.
     */
    public Single<Date> syncServerTime() {
        return Single
                .fromCallable(ServerTimeFetcher::fetchServerTime)
                .doOnSuccess(serverTime ->
                {
                    this.serverTime = serverTime;
                    Date systemTime = new Date();
                    // Example: a server 5,400,000 ms ahead of the device gives 1.5 hours.
                    hourOffset = ((double)(serverTime.getTime() - systemTime.getTime()))/3600000;
                });
    }

    /**
     * Needs a prior successful sync, since serverTime is set only there.
     */
    public boolean isDeviceTimeBehind() {
        boolean isActiveOrder = OrderManager.getInstance().getSession().isActive();
        Date orderTime = OrderManager.getInstance().getSession().getOrderTime();

        return !isActiveOrder && orderTime.compareTo(serverTime) < 0;
    }

    /**
     * Метод для проверки большого расхождения системного времени и серверного.
     *
     * @return true, если расброс больше получаса
     */
    public boolean hasLargeOffset() {
        return !OrderManager.getInstance().getSession().isActive() && Math.abs(hourOffset) > 0.5;
    }

    /**
     * Formats the session's order time plus 25 seconds, using the device locale's date and time
     * formats joined by a space.
     */
    public String formatServerTime(Context context)
    {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(OrderManager.getInstance().getSession().getOrderTime());

        Date date = calendar.getTime();
        date = new Date(date.getTime() + 25 * 1000);

        return new
                StringBuilder(DateFormat.getDateFormat(context).format(date))
                .append(" ").append(DateFormat.getTimeFormat(context).format(date))
                .toString();
    }

    public Date addOffset(Date date) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);
        // Truncation keeps hours and minutes the same sign: 1.5 gives 1 hour and 30 minutes, and
        // -1.75 gives -1 hour and -45 minutes.
        int hoursToAdd = (int) hourOffset;
        dateCal.add(Calendar.HOUR_OF_DAY, hoursToAdd);
        int minutesToAdd = (int) Math.round((hourOffset - hoursToAdd) * 60.0D);
        dateCal.add(Calendar.MINUTE, minutesToAdd);
        return dateCal.getTime();
    }

    public Date subtractOffset(Date date) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);
        int hoursToSubtract = (int) hourOffset;
        dateCal.add(Calendar.HOUR_OF_DAY, -1 * hoursToSubtract);
        int minutesToSubtract = (int) Math.round((hourOffset - hoursToSubtract) * 60.0D);
        dateCal.add(Calendar.MINUTE, -1 * minutesToSubtract);
        return dateCal.getTime();
    }

    /**
     * Uses the device clock, not the offset. 12:07 becomes 12:10, and seconds are kept.
     */
    public Date roundUpToFiveMinutes() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int remainder = calendar.get(Calendar.MINUTE) % 5;
        if (remainder != 0) {
            calendar.add(Calendar.MINUTE, 5 - remainder);
        }
        return calendar.getTime();
    }

    public static class SyncException extends RuntimeException {

    }
}
