/*
 * Wraps one PipelinePhase. The constructor throws NullPointerException on null, so task is never
 * null.
 */
package unnamed;

import java.util.Objects;

public final class TaskHandle extends ResultKt
{
    public final PipelinePhase task;
    
    public TaskHandle(final PipelinePhase pipelinePhase) {
        super();
        Objects.requireNonNull(pipelinePhase);
        this.task = pipelinePhase;
    }
}
