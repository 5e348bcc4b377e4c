package com.altatix.presentation

import com.altatix.client.response.PresentationBundle
import com.altatix.client.response.PresentationFile
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.client.response.RevisionResponse
import com.altatix.client.response.SneakFile
import java.time.Instant

/**
 * Checks the shape of a [PresentationBundle] before it is built or shown, against the
 * bounds in [BundleLimits].
 */
object BundleCheck {

    /**
     * Lowercase hex only, 7 to 64 characters. This admits abbreviated ids as well as full-length
     * ones; uppercase hex is refused.
     */
    private val SHA = Regex("[0-9a-f]{7,64}")
    /**
     * One lowercase letter, then up to 39 letters, underscores or hyphens, so at most 40
     * characters.
     */
    private val STATUS = Regex("[a-z][a-z_-]{0,39}")

    /** Most problems surfaced in one pass. */
    const val MAX_PROBLEMS = 20

    private const val MAX_CONTEXT = 20
    private const val MAX_NAME = 1_000
    private const val MAX_SHOWN = 120

    /**
     * The reasons [bundle] cannot be built or shown, most of one each, capped at
     * [MAX_PROBLEMS]. Empty when it is fine.
     */
    fun problems(bundle: PresentationBundle, limits: BundleLimits = BundleLimits()): List<String> {
        val found = mutableListOf<String>()
        // Only the shapes from PresentationSchema.OLDEST to CURRENT are accepted. Any other shape
        // skips every later check, so the list then holds just this one reason.
        if (bundle.schema !in PresentationSchema.OLDEST..PresentationSchema.CURRENT) {
            found += "The bundle's shape (${bundle.schema}) is not one this viewer draws " +
                "(${PresentationSchema.OLDEST} to ${PresentationSchema.CURRENT})."
        } else {
            short("The title", bundle.title, limits)?.let(found::add)
            short("The repository's name", bundle.repository, limits)?.let(found::add)
            // The name names the repository, it does not locate it.
            if ('/' in bundle.repository || '\\' in bundle.repository) {
                found += "The repository is named, not located: its name holds no path."
            }
            // Instant.parse takes only the ISO-8601 UTC form, such as "2020-01-01T00:00:00Z". A
            // local time without an offset fails.
            runCatching { Instant.parse(bundle.createdAt) }.onFailure {
                found += "The time the bundle was made is not an instant."
            }
            if (bundle.context !in 0..MAX_CONTEXT) {
                found += "The lines kept around a change must be between 0 and $MAX_CONTEXT."
            }
            revision("base", bundle.base, limits)?.let(found::add)
            revision("head", bundle.head, limits)?.let(found::add)

            if (bundle.files.size > limits.files) {
                found += "${bundle.files.size} files: a page holds at most ${limits.files}."
            }
            // Paths are compared exactly, so duplicates that differ only in case are not caught.
            if (bundle.files.map { it.path }.toSet().size != bundle.files.size) {
                found += "A file is listed twice."
            }
            // Files past the page limit are not checked one by one; their count was already
            // reported. Stopping at the cap keeps a huge bundle from being walked in full.
            for (file in bundle.files.take(limits.files)) {
                file(file, limits)?.let(found::add)
                if (found.size >= MAX_PROBLEMS) break
            }
            // Once the cap is reached, the remaining whole-bundle checks are skipped, because
            // their reasons would be dropped anyway.
            if (found.size < MAX_PROBLEMS) {
                // Lines the change carries, counted once per file and side.
                val readings = bundle.files.sumOf { lines(it.diff?.base) + lines(it.diff?.head) }
                if (readings > limits.lines) {
                    found += "$readings lines of source: a page holds at most ${limits.lines}."
                }
                val sneak = bundle.sneak
                val chapters = sneak.stories.flatMap { it.chapters }
                if (chapters.size > limits.chapters) {
                    found += "${chapters.size} chapters: a page holds at most ${limits.chapters}."
                }
                // Model output this shape of page does not draw.
                if (sneak.captionModel != null || chapters.any { it.caption != null || it.captionAt != null }) {
                    found += "The bundle carries a model's captions, which this shape of page does not show."
                }
                if (sneak.testing.stepsModel != null || sneak.stories.any { it.checks.steps.isNotEmpty() }) {
                    found += "The bundle carries a model's steps to check the change, which this shape of page does not show."
                }
                // Every file the reading names is held to the same path rule as the bundle's files.
                val named = chapters.flatMap { it.files + it.tests } + sneak.skim + sneak.skip
                // Only the first bad path is reported, so that one reading cannot fill the list.
                named.firstOrNull { path(it.path, limits) != null }?.let {
                    found += "The reading names a file by something that is not a path in the repository: ${show(it)}."
                }
                // Titles and reasons in the reading are bounded like the bundle's own text.
                val words = buildList {
                    addAll(sneak.stories.map { it.title })
                    for (chapter in chapters) {
                        add(chapter.title)
                        add(chapter.why)
                        chapter.tags.forEach { tag -> add(tag.label); add(tag.why) }
                    }
                }
                if (words.any { it.length > limits.text }) {
                    found += "A title or reason in the reading is longer than ${limits.text} characters."
                }
            }
        }
        // The checks before the loop can add more reasons after it breaks, so the list is cut here
        // too.
        return found.take(MAX_PROBLEMS)
    }

    private fun revision(role: String, revision: RevisionResponse, limits: BundleLimits): String? = when {
        revision.label.isBlank() || revision.label.length > limits.text ->
            "The $role revision has no name, or one longer than ${limits.text} characters."
        revision.sha != null && !SHA.matches(revision.sha) ->
            "The $role revision's commit is not a commit id."
        else -> null
    }

    private fun file(file: PresentationFile, limits: BundleLimits): String? {
        // Each file yields at most one reason, the first it fails, in this order.
        path(file.path, limits)?.let { return "${show(file.path)}: $it" }
        file.oldPath?.let { old ->
            path(old, limits)?.let { return "${show(file.path)} (before): $it" }
        }
        if (!STATUS.matches(file.status)) {
            return "${show(file.path)}: its status is not a word."
        }
        if (file.added < 0 || file.removed < 0) {
            return "${show(file.path)}: it counts fewer than no lines."
        }
        val diff = file.diff
        // The bundle carries either the lines or the reason they are not there.
        if (diff == null) {
            // A missing diff needs a reason that is non-blank and no longer than the text limit.
            // Either failure gives the same message.
            return if (file.omitted.isNullOrBlank() || file.omitted.length > limits.text) {
                "${show(file.path)}: it has no lines and no reason why."
            } else {
                null
            }
        }
        if (file.omitted != null) {
            return "${show(file.path)}: it has both its lines and a reason it has none."
        }
        return diff(diff)?.let { "${show(file.path)}: $it" }
    }

    private fun diff(diff: ReviewDiffResponse): String? {
        if (diff.base == null && diff.head == null) return "it is at neither revision."
        // Review findings have no place in a presented change.
        if (diff.notes.isNotEmpty()) return "it carries review findings."

        val left = count(diff.base)
        val right = count(diff.head)
        for (edit in diff.edits) {
            if (edit.baseStart < 1 || edit.headStart < 1 || edit.baseLines < 0 || edit.headLines < 0) {
                return "a change starts before the first line or has fewer than no lines."
            }
            // A change covers the lines start through start + lines - 1. With base start 3 and 2
            // lines it ends at line 4, so base needs at least 4 lines. A zero-line change may
            // start one past the end.
            if (edit.baseStart - 1 + edit.baseLines > left || edit.headStart - 1 + edit.headLines > right) {
                return "a change runs past the end of the text it is in."
            }
        }
        for (function in diff.functions) {
            // Absent bounds are left out, so only the bounds that are given must be at least 1.
            val spans = listOfNotNull(function.baseStart, function.baseEnd, function.headStart, function.headEnd)
            if (spans.any { it < 1 } || function.name.length > MAX_NAME) {
                return "a function in it has a line before the first, or no bounded name."
            }
        }
        return null
    }

    /** The reason [path] cannot name a file in a repository, or null. */
    fun path(path: String, limits: BundleLimits = BundleLimits()): String? = when {
        path.isBlank() -> "a file has no path."
        path.length > limits.path -> "its path is longer than ${limits.path} characters."
        // A second character of ':' catches drive-letter forms such as "C:".
        path.startsWith('/') || path.startsWith('~') ||
            (path.length > 1 && path[1] == ':') -> "its path is a place on a disk, not a path in the repository."
        '\\' in path -> "its path is written with backslashes."
        // Splitting on '/' also turns a trailing slash or "a//b" into an empty part.
        path.split('/').any { it == ".." || it == "." || it.isEmpty() } ->
            "its path steps out of the repository or has an empty part."
        path.any { it.isISOControl() } -> "its path holds a control character."
        else -> null
    }

    private fun short(what: String, text: String, limits: BundleLimits): String? =
        if (text.isBlank() || text.length > limits.text) "$what is empty or longer than ${limits.text} characters." else null

    /**
     * One trailing newline is not a line: "a\nb\n" is 2, "a\n\n" is 2 and "" is 0. Blank lines
     * count here, as the edit positions need them.
     */
    private fun count(text: String?): Int =
        text?.takeIf { it.isNotEmpty() }?.removeSuffix("\n")?.split('\n')?.size ?: 0

    /** Reading counts: an empty line is not a line of source. */
    private fun lines(text: String?): Int = text?.split('\n')?.count { it.isNotEmpty() } ?: 0

    /** Shown truncated and with control characters replaced, never printed as they arrive. */
    private fun show(path: String): String {
        // The path is cut to 120 characters before control characters become '?'. The ellipsis is
        // added only when something was cut.
        val safe = path.take(MAX_SHOWN).map { if (it.isISOControl()) '?' else it }.joinToString("")
        return if (path.length > MAX_SHOWN) "$safe…" else safe
    }

    private fun show(file: SneakFile): String = show(file.path)
}
