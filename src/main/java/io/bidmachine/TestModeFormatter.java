/*
 * Takes the superclass's result for the same arguments and prefixes "(TEST MODE) " when the SDK
 * state's testMode flag is set at call time.
 */
package io.bidmachine;

import io.bidmachine.utils.lazy.LazyValue;

public final class TestModeFormatter extends io.bidmachine.media3.extractor.text.i {
    public TestModeFormatter(int kind) {
        super(kind);
    }

    @Override
    public final String h(Object source, String text, LazyValue lazyValue, Throwable throwable) {
        String formatted = super.h(source, text, lazyValue, throwable);
        return SdkState.getInstance().testMode ? "(TEST MODE) ".concat(formatted) : formatted;
    }
}
