/*
 * Rewrites one streamed LLM response event by event. apply dispatches each canonical event: text,
 * refusal and tool-argument deltas go through the frame transformer wrapped as assistant turns,
 * and the later done events, finished items and final response are rebuilt from what those calls
 * produced. The three maps are per-stream state shared across apply calls, so one instance serves
 * one response. Deltas must reach apply before the done, item and response events that read their
 * accumulated values.
 */
package com.mineza.entrypoint.llm_proxy.llmcontext;

import io.gravitee.gateway.reactive.api.context.llm.Frame;
import io.gravitee.gateway.reactive.api.context.llm.Role;
import io.gravitee.gateway.reactive.api.context.llm.Turn;
import io.gravitee.llmbridge4j.core.or.v1.event.OrEvent;
import io.gravitee.llmbridge4j.core.or.v1.model.ContentPart;
import io.gravitee.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.gravitee.llmbridge4j.core.or.v1.model.Item;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse;
import io.gravitee.llmbridge4j.core.or.v1.model.MessageItem;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NullMarked;

/**
 * Patches one streaming response through a frame transformer. Text, refusal and
 * tool-argument deltas are each run through the transformer as an assistant turn
 * and replaced by the transformed value; the patched values are accumulated so the
 * matching {@code done} events, finished items and final response carry them too.
 */
@NullMarked
final class StreamTextPatch {

    private final FlowableTransformer<Frame, Frame> transformer;
    /**
     * Tool names by item id, handed to CanonicalDeltas.rememberToolName and read when a
     * function-call delta is wrapped as a tool-call turn.
     */
    private final Map<String, String> toolNames = new HashMap<>();
    /**
     * Patched text and refusal output, keyed by key(outputIndex, contentIndex); for example,
     * output 1, part 0 is "1:0". A slot exists only after the transformer has returned at least
     * one turn for it.
     */
    private final Map<String, StringBuilder> texts = new HashMap<>();
    // Patched tool-call arguments, keyed by output index.
    private final Map<Integer, StringBuilder> arguments = new HashMap<>();

    StreamTextPatch(FlowableTransformer<Frame, Frame> transformer) {
        this.transformer = transformer;
    }

    /**
     * Runs one canonical event through the transformer. A delta becomes one event per
     * turn the transformer emits; other events are rebuilt from the accumulated values
     * or passed through unchanged.
     */
    Flowable<OrEvent> apply(OrEvent event) {
        // Runs on every event before dispatch, so anything recorded from this event is already in
        // toolNames for the delta branches.
        CanonicalDeltas.rememberToolName(event, toolNames);
        return switch (event) {
            // Each turn the transformer emits becomes its own delta with the same ids; if it emits
            // none, the delta vanishes from the stream.
            case OrEvent.OutputTextDelta d -> patchedText(d.delta(), key(d.outputIndex(), d.contentIndex()))
                .map(text -> (OrEvent) new OrEvent.OutputTextDelta(d.itemId(), d.outputIndex(), d.contentIndex(), text, d.providerMetadata()));
            case OrEvent.RefusalDelta d -> patchedText(d.delta(), key(d.outputIndex(), d.contentIndex()))
                .map(text -> (OrEvent) new OrEvent.RefusalDelta(d.itemId(), d.outputIndex(), d.contentIndex(), text, d.providerMetadata()));
            case OrEvent.FunctionCallArgumentsDelta d -> patchedArguments(d).map(args -> (OrEvent) new OrEvent.FunctionCallArgumentsDelta(d.itemId(), d.outputIndex(), args, d.providerMetadata()));
            case OrEvent.OutputTextDone d -> Flowable.just(new OrEvent.OutputTextDone(d.itemId(), d.outputIndex(), d.contentIndex(), accumulated(key(d.outputIndex(), d.contentIndex()), d.text())));
            case OrEvent.RefusalDone d -> Flowable.just(new OrEvent.RefusalDone(d.itemId(), d.outputIndex(), d.contentIndex(), accumulated(key(d.outputIndex(), d.contentIndex()), d.refusal())));
            // Argument slots are keyed by output index alone, since a function call has no content
            // index.
            case OrEvent.FunctionCallArgumentsDone d -> Flowable.just(new OrEvent.FunctionCallArgumentsDone(d.itemId(), d.outputIndex(), arguments.containsKey(d.outputIndex()) ? arguments.get(d.outputIndex()).toString() : d.arguments()));
            // Example: deltas "He" and "llo" transformed to "HE" and "LLO" leave slot "0:0" at
            // "HELLO", so the finished part, the done event and the completed item all carry
            // "HELLO" instead of the backend's own text.
            case OrEvent.ContentPartDone d -> Flowable.just(new OrEvent.ContentPartDone(d.itemId(), d.outputIndex(), d.contentIndex(), withText(d.part(), accumulated(key(d.outputIndex(), d.contentIndex()), ContentPart.textOf(d.part())))));
            case OrEvent.OutputItemDone d -> Flowable.just(new OrEvent.OutputItemDone(d.outputIndex(), patched(d.outputIndex(), d.item())));
            case OrEvent.Completed d -> Flowable.just(new OrEvent.Completed(patched(d.response())));
            case OrEvent.Failed d -> Flowable.just(new OrEvent.Failed(patched(d.response())));
            default -> Flowable.just(event);
        };
    }

    private Flowable<String> patchedText(String delta, String slot) {
        // Non-Turn frames from the transformer are filtered out. A turn with null content
        // contributes an empty string, which still creates the slot, so the done event then
        // reports the accumulated text even if it is empty.
        return Flowable.just(assistantText(delta)).compose(transformer)
            .ofType(Turn.class)
            .map(transformed -> transformed.content() == null ? "" : transformed.content())
            .doOnNext(text -> texts.computeIfAbsent(slot, ignored -> new StringBuilder()).append(text));
    }

    private Flowable<String> patchedArguments(OrEvent.FunctionCallArgumentsDelta event) {
        // The delta becomes the call's arguments, and the name comes from toolNames; the name is
        // null when nothing was recorded for this item id.
        Turn.ToolCall call = new Turn.ToolCall(event.itemId(), toolNames.get(event.itemId()), event.delta(), java.util.Map.of());
        Turn turn = new Turn(Role.ASSISTANT, null, call.name(), null, List.of(call), java.util.Map.of());
        // Only the first tool call of each returned turn is used. A turn without calls, or with
        // null arguments, yields an empty delta that is still appended.
        return Flowable.just(turn).compose(transformer)
            .ofType(Turn.class)
            .map(transformed -> transformed.toolCalls().isEmpty() || transformed.toolCalls().getFirst().arguments() == null
                ? ""
                : transformed.toolCalls().getFirst().arguments())
            .doOnNext(text -> arguments.computeIfAbsent(event.outputIndex(), ignored -> new StringBuilder()).append(text));
    }

    private LlmResponse patched(LlmResponse response) {
        ArrayList<Item> output = new ArrayList<>(response.output().size());
        // Position in the output list is taken as the output index, so it must match the
        // outputIndex values the streamed events used for their slots.
        for (int index = 0; index < response.output().size(); index++) {
            output.add(patched(index, response.output().get(index)));
        }
        return response.toBuilder().output(output).build();
    }

    private Item patched(int outputIndex, Item item) {
        return switch (item) {
            case MessageItem message -> {
                ArrayList<ContentPart> content = new ArrayList<>(message.content().size());
                for (int index = 0; index < message.content().size(); index++) {
                    ContentPart part = message.content().get(index);
                    // Content position serves as the slot's content index; parts with no patched
                    // slot keep their original text.
                    content.add(withText(part, accumulated(key(outputIndex, index), ContentPart.textOf(part))));
                }
                yield new MessageItem(message.id(), message.role(), content, message.status(), message.phase(), message.providerMetadata());
            }
            // A function call whose arguments were never patched is returned as the same instance.
            case FunctionCallItem call -> arguments.containsKey(outputIndex)
                ? new FunctionCallItem(call.id(), call.callId(), call.name(), arguments.get(outputIndex).toString(), call.status(), call.providerMetadata())
                : call;
            default -> item;
        };
    }

    private static ContentPart withText(ContentPart part, String text) {
        // Only text-bearing part types are rebuilt; other parts pass through untouched and the
        // computed text is discarded for them.
        return switch (part) {
            case ContentPart.OutputText value -> new ContentPart.OutputText(text, value.annotations(), value.logprobs(), value.providerMetadata());
            case ContentPart.InputText value -> new ContentPart.InputText(text, value.providerMetadata());
            case ContentPart.Text value -> new ContentPart.Text(text, value.providerMetadata());
            case ContentPart.Refusal value -> new ContentPart.Refusal(text, value.providerMetadata());
            default -> part;
        };
    }

    // Once a slot has received patched deltas, the accumulated text replaces the
    // original value; otherwise the original is kept.
    private String accumulated(String slot, String original) {
        StringBuilder patched = texts.get(slot);
        return patched == null ? original : patched.toString();
    }

    private static Turn assistantText(String content) {
        return new Turn(Role.ASSISTANT, content, null, null, List.of(), java.util.Map.of());
    }

    private static String key(int outputIndex, int contentIndex) {
        // Joins the two indices with a colon, so output 2, content 3 gives "2:3". The separator
        // keeps pairs such as 1,23 and 12,3 apart.
        return outputIndex + ":" + contentIndex;
    }

}
