package com.altatix.client.response

/**
 * A reviewed change as the server sends it for presentation: its revisions, its files with their
 * diffs and a guided reading of them.
 */
public data class PresentationBundle(
  val schema: Int,
  val title: String,
  val repository: String,
  /** An ISO-8601 instant, such as "2020-01-01T00:00:00Z". */
  val createdAt: String,
  /** The lines kept around each change. */
  val context: Int,
  val base: RevisionResponse,
  val head: RevisionResponse,
  val files: List<PresentationFile> = emptyList(),
  val sneak: SneakResponse,
)

/** One side of the change: a name for it and, where known, its commit. */
public data class RevisionResponse(
  val label: String,
  val sha: String? = null,
)

/** A file of the change: either its [diff] or the reason it is [omitted]. */
public data class PresentationFile(
  val path: String,
  /** The path before a rename. */
  val oldPath: String? = null,
  val status: String,
  val added: Int,
  val removed: Int,
  val diff: ReviewDiffResponse? = null,
  val omitted: String? = null,
)

/** A file's text at each revision, where it is there, with the changes between the two. */
public data class ReviewDiffResponse(
  val base: String? = null,
  val head: String? = null,
  /** Review findings. */
  val notes: List<String> = emptyList(),
  val edits: List<DiffEdit> = emptyList(),
  val functions: List<DiffFunction> = emptyList(),
)

/** A change, by the first line and the count of lines it covers on each side. */
public data class DiffEdit(
  val baseStart: Int,
  val baseLines: Int,
  val headStart: Int,
  val headLines: Int,
)

/** A function the change touches, with the lines it spans on each side it is on. */
public data class DiffFunction(
  val name: String,
  val baseStart: Int? = null,
  val baseEnd: Int? = null,
  val headStart: Int? = null,
  val headEnd: Int? = null,
)
