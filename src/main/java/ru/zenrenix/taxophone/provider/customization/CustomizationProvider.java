/*
 * Keeps one shared stream of service settings: code that loads or checks them calls publish, and
 * subscribers to observeCustomization receive the newest value at once and every later one.
 */
package ru.zenrenix.taxophone.provider.customization;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;

import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;

/**
 * Передаёт подписчикам каждую загруженную или проверенную версию настроек службы (AppSettings).
 */
public class CustomizationProvider {

    private static CustomizationProvider instance;

    /**
     * Created without a default, so a subscriber gets nothing until the first publish; after that
     * each new subscriber starts from the last published value.
     */
    private final BehaviorProcessor<CustomizationInfo> processor = BehaviorProcessor.create();

    public static synchronized CustomizationProvider getInstance() {
        if (instance == null) {
            instance = new CustomizationProvider();
        }
        return instance;
    }

    public Flowable<CustomizationInfo> observeCustomization() {
        return processor;
    }

    /**
     * RxJava 2 rejects a null item, so info must not be null.
     */
    public void publish(CustomizationInfo info) {
        processor.onNext(info);
    }
}
