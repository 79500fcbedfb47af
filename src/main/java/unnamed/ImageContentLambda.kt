/*
 * Captures the arguments of an image content call so it can be run again later with a Composer;
 * each invoke forwards them to HashUtil.ImageContent.
 */
package unnamed

import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import kotlin.jvm.internal.Lambda

class ImageContentLambda(
    val modifier: Modifier,
    val content: ContentLambda,
    val alignment: Alignment,
    val contentScale: ContentScale,
    val changedFlags: Int
) :
    Lambda<Unit>(2), Function2<Composer?, Int, Unit> {
    /**
     * The flags passed on always have the lowest bit set, whatever changedFlags holds, and the
     * incoming changed argument is ignored.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        HashUtil.ImageContent(
            modifier,
            content,
            alignment,
            contentScale,
            composer,
            changedFlags or 1
        )
    }
}
