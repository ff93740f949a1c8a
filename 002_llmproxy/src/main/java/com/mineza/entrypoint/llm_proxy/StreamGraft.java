/*
 * Defines three hooks on the response stream pipeline: raw pivot lines, canonical events and
 * client frames. Each hook defaults to identity. A combinator chains two grafts so several
 * transformations can share one pipeline.
 */
package com.mineza.entrypoint.llm_proxy;

import io.gravitee.llmbridge4j.core.or.v1.event.OrEvent;
import io.reactivex.rxjava3.core.Flowable;

/**
 * The streaming transformations of a response-direction egress, as named seams
 * on the generic engine's pipeline.
 *
 * <p>Every seam defaults to the identity: an egress with no stream
 * transformation overrides nothing.
 */
public interface StreamGraft {

    /**
     * The identity graft; composing another graft with it leaves that graft's behaviour unchanged.
     */
    StreamGraft NONE = new StreamGraft() {};

    /**
     * The pivot-line seam, before the lines are decoded into canonical events.
     *
     * @param lines the pivot-format SSE lines read from the upstream stream
     *
     * @return the transformed lines
     */
    default Flowable<String> onPivotLines(final Flowable<String> lines) {
        return lines;
    }

    /**
     * The canonical-event seam, after the pivot ingest and before the
     * client-format emission.
     *
     * @param events the canonical events decoded from the pivot stream
     *
     * @return the transformed events
     */
    default Flowable<OrEvent> onCanonicalEvents(final Flowable<OrEvent> events) {
        // Receives the canonical event stream, which an override may add to, filter or change
        // before the client format is emitted.
        return events;
    }

    /**
     * The client-frame seam, before the frames are turned into buffers.
     *
     * @param frames the client-format SSE frames
     *
     * @return the transformed frames
     */
    default Flowable<String> onClientFrames(final Flowable<String> frames) {
        return frames;
    }

    /**
     * Composes two grafts into one — {@code first} transforms before
     * {@code second} at every seam.
     *
     * @param first  the graft whose transformations run first
     * @param second the graft whose transformations run last
     *
     * @return the composed graft
     */
    static StreamGraft of(final StreamGraft first, final StreamGraft second) {
        // The composed graft applies first and then second at each seam independently. For
        // example, of(a, b).onClientFrames(f) equals b.onClientFrames(a.onClientFrames(f)).
        return new StreamGraft() {
            @Override
            public Flowable<String> onPivotLines(final Flowable<String> lines) {
                // The inner call runs first, so its output is what second transforms; swapping the
                // arguments reverses the order.
                return second.onPivotLines(first.onPivotLines(lines));
            }

            @Override
            public Flowable<OrEvent> onCanonicalEvents(final Flowable<OrEvent> events) {
                return second.onCanonicalEvents(first.onCanonicalEvents(events));
            }

            @Override
            public Flowable<String> onClientFrames(final Flowable<String> frames) {
                return second.onClientFrames(first.onClientFrames(frames));
            }
        };
    }
}
