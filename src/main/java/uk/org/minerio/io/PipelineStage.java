/*
 * Abstract step in a singly linked processing chain. Each stage accepts image buffers through
 * enqueue, may stop the pipeline with StopPipelineException, is closed on teardown, and holds an
 * Option link to the next stage, which its owner rewires.
 */
package uk.org.minerio.io;

import fj.data.Option;

import org.jetbrains.annotations.NotNull;

public abstract class PipelineStage {

    @NotNull
    private Option<PipelineStage> nextStage = Option.none();

    public abstract void enqueue( final ImageBuffer iBuffer ) throws StopPipelineException;
    public abstract void close();

    @NotNull
    public final Option<PipelineStage> nextStage() {
        return nextStage;
    }

    public final void setNextStage(@NotNull final Option<PipelineStage> stage) {
        nextStage = stage;
    }
}
