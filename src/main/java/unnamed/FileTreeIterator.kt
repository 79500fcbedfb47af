/*
 * Walks a file tree lazily with a stack of per-directory nodes. computeNext asks the top node for
 * its next file, pushes a new node when that file is a subdirectory within the depth limit, and
 * pops nodes that are exhausted. The stack size serves as the current depth, so maxDepth caps how
 * many directories are open at once.
 */
package unnamed

import java.io.File
import java.util.ArrayDeque

import kotlin.collections.AbstractIterator

/**
 * An [AbstractIterator] that gives [File]s for every file and directory in or under the [config].[start][FileWalkConfig.start]
 * directory depending on the [config].[direction][FileWalkConfig.direction]. Also respects
 * [config].[maxDepth][FileWalkConfig.maxDepth].
 */
class FileTreeIterator(
    val config: FileWalkConfig,
) : AbstractIterator<File>() {
    val pending = ArrayDeque<WalkNode>()

    init {
        val start: File = config.start
        // A start that is neither a directory nor a file, such as a missing path, yields nothing.
        when {
            start.isDirectory -> pending.push(
                createNode(start),
            )
            start.isFile -> pending.push(SingleFileNode(start))
            else -> done()
        }
    }

    override fun computeNext() {
        while (true) {
            val node = pending.peek() ?: break
            val current = node.step()
            if (current == null) {
                pending.pop()
            } else if (current != node.root &&
                current.isDirectory &&
                pending.size < config.maxDepth
            ) {
                pending.push(
                    createNode(current),
                )
            } else {
                // Reached for plain files, for a node's own root, and for directories at the depth
                // limit. For example, with maxDepth 1 the start node fills the stack, so its
                // subdirectories are returned but not entered.
                setNext(current)
                return
            }
        }
        done()
    }

    fun createNode(root: File): DirectoryNode =
        when (config.direction) {
            FileWalkDirection.ENTER -> TopDownDirectoryNode(this, root)
            FileWalkDirection.BOTTOM_UP -> BottomUpDirectoryNode(this, root)
        }
}
