/*
 * Spawns expanding, fading wave views inside a container on a repeating timer until stopped. start
 * subscribes an RxJava interval that, every 3.7 s on the main thread, adds one wave and schedules
 * a second 400 ms later, so waves come in pairs. Each wave is inflated, grows from 0 to 1000 in
 * width and height while fading from 1 to 0 over 7 s, and the height animator's listener removes
 * it. All subscriptions go into one CompositeDisposable, which stop clears.
 */
package ru.zenrenix.taxophone.animation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;

/**
 * Класс анимации расходящихся волн на переданном контейнере
 */
public class RippleWaveAnimator {
    /**
     * Holds the interval and every delayed second-wave subscription. clear disposes them but keeps
     * the composite usable, so start can run again after stop.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private ViewGroup container;

    private Flowable<Long> timer;

    /**
     * Package-private; ViewAnimations.createRippleAnimator constructs it.
     */
    RippleWaveAnimator(ViewGroup container) {
        this.container = container;
    }

    /**
     * Добавление новой волны к анимации
     */
    private void addRippleWave() {
        // The wave is inflated with attachToRoot false and then added, so it takes layout params
        // generated for this container.
        View waveView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_animation_ripple_wave, container, false);
        container.addView(waveView);

        // Each wave lives 7000 ms while pairs start every 3700 ms, so up to about four waves can
        // be on screen at once.
        PropertyAnimator heightAnimator = ViewAnimations.createPropertyAnimator(waveView, ViewAnimations.AnimatedProperty.HEIGHT, 0, 1000, 7000);
        PropertyAnimator widthAnimator = ViewAnimations.createPropertyAnimator(waveView, ViewAnimations.AnimatedProperty.WIDTH, 0, 1000, 7000);
        PropertyAnimator alphaAnimator = ViewAnimations.createPropertyAnimator(waveView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 7000);

        heightAnimator.addListener(() -> container.removeView(waveView));

        heightAnimator.start();
        widthAnimator.start();
        alphaAnimator.start();
    }

    /**
     * Запуск анимации
     */
    public void start() {
        // An RxJava interval first emits after one full period, so the first pair appears 3.7 s
        // after start. Ticks the subscriber cannot keep up with are dropped, and observeOn keeps
        // view changes on the main thread.
        timer = Flowable.interval(3_700L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread());

        // An error is logged and ends the interval, which stops new waves.
        Disposable disposable = timer.subscribe(
                tick -> {
                    addRippleWave();
                    Disposable secondWaveDisposable = Flowable.timer(400L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    delayEnd ->
                                            addRippleWave()
                                    , error -> ErrorLogger.getInstance().logError(error)
                            );
                    // The delayed second wave goes into the same composite so stop also cancels a
                    // pending second wave.
                    disposables.add(secondWaveDisposable);
                }, error -> ErrorLogger.getInstance().logError(error)
        );

        disposables.add(disposable);
    }


    /**
     * Остановка анимации
     */
    public void stop() {
        // Disposing stops future ticks and pending second waves; waves already on screen keep
        // animating, since their animators are not tied to these subscriptions.
        disposables.clear();
        if (timer != null) {
            timer = null;
        }
    }
}
