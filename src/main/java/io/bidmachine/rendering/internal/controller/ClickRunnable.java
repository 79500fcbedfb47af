/*
 * Task that forwards one resolved click's URL and ad model to the AdView2 it targets when the
 * executor runs it.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.AdView2;
import io.bidmachine.rendering.internal.TaskRunnable;
import io.bidmachine.rendering.model.AdModel;
import io.bidmachine.util.ClickParams;

import kotlinx.coroutines.CoroutineScope;

public final class ClickRunnable implements TaskRunnable {

    public final Object target;
    public final ClickParams click;
    public final AdModel model;
    public final CoroutineScope scope;

    /**
     * target must be an AdView2, because run casts it without a check; ClickCommand builds this
     * task only after an isInstance test.
     */
    public ClickRunnable(Object target, CoroutineScope scope, ClickParams click, AdModel model) {
        this.target = target;
        this.click = click;
        this.model = model;
        this.scope = scope;
    }

    @Override
    public final void run() {
        ((AdView2) target).handleClick(click.url, model);
    }

}
