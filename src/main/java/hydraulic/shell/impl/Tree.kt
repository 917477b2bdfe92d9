/*
 * Renders a directory as a text tree: every path from walkImpl gets a node, linked to its parent's
 * node through a path-keyed map, then each level is sorted by name, optionally annotated, and
 * rendered from the root node. walkImpl picks how symbolic links are handled from the shell's
 * symlink setting.
 */
package hydraulic.shell.impl

import hydraulic.shell.Shell
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedList
import java.util.stream.Stream
import kotlin.io.path.div
import kotlin.io.path.isSymbolicLink
import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.Node
import org.barfuin.texttree.api.TextTree
import org.barfuin.texttree.api.TreeOptions
import org.barfuin.texttree.api.style.TreeStyles

internal fun Shell.treeImpl(root: Path, annotator: Shell.TreeAnnotator?, ansiColors: Boolean): String {
  // a node of the rendered tree, labelled with the file name of its path
  class TreeNode(val path: Path) : DefaultNode(path.fileName?.toString())

  val treeNodes = HashMap<Path, TreeNode>()
  treeNodes[root] = TreeNode(root).also {
    it.text = "."
  }

  val paths = walkImpl(root).use { stream -> stream.toList() }
  for (path in paths) {
    if (path != root) {
      val node = treeNodes.getOrPut(path) { TreeNode(path) }
      // Parents are created on demand, so paths re-rooted under an external link still attach to
      // the tree.
      val parent = treeNodes.getOrPut(path.parent) { TreeNode(path.parent) }
      parent.addChild(node)
    }
  }

  // sort each node's children alphabetically
  LinkedList<Node>().apply { add(treeNodes[root]!!) }.also { queue ->
    while (queue.isNotEmpty()) {
      (queue.pop() as DefaultNode).run {
        if (children.isNotEmpty()) {
          queue += children
          // Queue order does not matter here, since every node reached gets its own children
          // sorted in turn.
          setChildren(children.sortedBy { it.text })
        }
      }
    }
  }

  if (annotator != null) {
    // Annotation runs after sorting and in parallel, so annotate must tolerate concurrent calls;
    // root itself is passed as the empty relative path.
    treeNodes.values.parallelStream().forEach { node -> annotator.annotate(root.relativize(node.path), node) }
  }
  return TreeOptions()
    .apply {
      setStyle(TreeStyles.UNICODE_ROUNDED)
      if (ansiColors) {
        setEnableDefaultColoring(true)
      }
    }
    .let(TextTree::newInstance)
    .render(treeNodes[root])
}

/**
 * NEVER_FOLLOW and FOLLOW_ARGUMENTS walk alike here, without following links.
 */
internal fun Shell.walkImpl(base: Path): Stream<Path> = when (symLinkFollowing) {
  Shell.SymlinkFollowing.NEVER_FOLLOW,
  Shell.SymlinkFollowing.FOLLOW_ARGUMENTS,
    -> Files.walk(base)

  Shell.SymlinkFollowing.ALWAYS_FOLLOW ->
    Files.walk(base, FileVisitOption.FOLLOW_LINKS)

  Shell.SymlinkFollowing.FOLLOW_EXTERNAL ->
    Files.walk(base)
      .flatMap { path ->
        if (!path.isSymbolicLink()) {
          Stream.of(path)
        } else {
          // Example: a link base/lib to an external /opt/x yields base/lib for /opt/x itself and
          // base/lib/a for /opt/x/a.
          val (target, isExternal) = doesSymlinkPointOutsideRoot(path, base)
          if (isExternal) {
            // report entries of the external target as if they were under the link itself
            Files.walk(target)
              .map { linked -> path.div(target.relativize(linked).toString()) }
          } else {
            Stream.of(path)
          }
        }
      }
}
