/*
 * Adds heartbeat frames to a reactive stream so a quiet connection keeps receiving data. A watcher
 * reads the same shared source as the relay and restarts its timer on every relayed frame.
 */
package com.mineza.entrypoint.llm_proxy;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Scheduler;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.experimental.UtilityClass;

/**
 * Wraps a stream with a keep-alive heartbeat.
 */
@UtilityClass
class KeepAlive {

    /**
     * These two markers drive the switchMap below: WATCHING starts a fresh timer, and OVER swaps
     * in an empty flow that ends the heartbeat.
     */
    private static final Boolean WATCHING = true;

    private static final Boolean OVER = false;

    /**
     * Returns {@code frames} interleaved with a {@code frame} emitted every {@code silence}
     * without a relayed frame; the heartbeat stops once {@code frames} completes, and beats
     * the downstream cannot take yet are dropped.
     */
    static <T> Flowable<T> every(final Duration silence, final Supplier<T> frame, final Scheduler scheduler, final Flowable<T> frames) {
        final long period = silence.toMillis();
        // publish gives the relay and the watcher one shared upstream subscription. With a silence
        // of 15 s, the period is 15000 ms, and a beat appears only after 15000 ms without a frame.
        // Thanks to startWithItem, this also holds before the first frame.
        return frames.publish(shared ->
            Flowable
                .merge(
                    shared,
                    shared
                        .map(relayed -> WATCHING)
                        .startWithItem(WATCHING)
                        // Stop the heartbeat when the input frames end.
                        .concatWith(Flowable.just(OVER))
                        // `switchMap` restarts the `interval` on every relayed frame.
                        .switchMap(watching ->
                            WATCHING.equals(watching)
                                ? Flowable.interval(period, period, TimeUnit.MILLISECONDS, scheduler).map(beat -> frame.get())
                                : Flowable.empty()
                        )
                        .onBackpressureDrop()
                )
        );
    }
}
