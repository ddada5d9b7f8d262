package ru.zenrenix.taxophone.provider.crews;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.processors.BehaviorProcessor;
import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderStore;

/**
 * Экипажи для карты: свободные рядом с клиентом и назначенные на его заказы.
 */
public class CrewRepository {
    private static CrewRepository instance;

    private final BehaviorProcessor<List<CrewInfo>> available = BehaviorProcessor.createDefault(new ArrayList<>());
    private final BehaviorProcessor<List<CrewInfo>> ordered = BehaviorProcessor.createDefault(new ArrayList<>());

    public static synchronized CrewRepository getInstance() {
        if (instance == null) {
            instance = new CrewRepository();
        }
        return instance;
    }

    public List<CrewInfo> getAvailableCrews() {
        return available.getValue();
    }

    public void setAvailableCrews(List<CrewInfo> crews) {
        available.onNext(new ArrayList<>(crews));
    }

    /**
     * The crews the map shows: those of the client's active orders while an order is selected,
     * else the free crews near the departure.
     */
    public List<CrewInfo> getCrews() {
        return isOrderCrewsMode() ? ordered.getValue() : available.getValue();
    }

    public void setCrews(List<CrewInfo> crews) {
        ordered.onNext(new ArrayList<>(crews));
    }

    public boolean hasCrews() {
        return !getCrews().isEmpty();
    }

    /**
     * The map shows the ordered crews while an order is selected.
     */
    public boolean isOrderCrewsMode() {
        return OrderStore.getInstance().getCurrentOrder() != null;
    }

    public Observable<List<CrewInfo>> getCrewsObservable() {
        return ordered.toObservable();
    }

    public Flowable<List<CrewInfo>> getOrderedCrewsObservable() {
        return ordered;
    }

    public Flowable<List<CrewInfo>> getAvailableCrewsObservable() {
        return available;
    }

    public void clear() {
        available.onNext(new ArrayList<>());
        ordered.onNext(new ArrayList<>());
    }
}
