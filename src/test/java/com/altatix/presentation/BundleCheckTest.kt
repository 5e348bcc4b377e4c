/*
 * Tests the check that a presentation bundle is fit to show and the check of a single repository
 * path, BundleCheck.problems and BundleCheck.path. The top-level fixtures build one valid bundle,
 * goodBundle, which PresentationPageTest in this package also uses. Each case copies it with one
 * fault, so exactly one reason is expected and the helper only asserts that count along with a
 * piece of the reason's text. Several cases stack extra faults to show that only the first one
 * found is reported.
 */
package com.altatix.presentation

import com.altatix.client.response.DiffEdit
import com.altatix.client.response.DiffFunction
import com.altatix.client.response.PresentationBundle
import com.altatix.client.response.PresentationFile
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.client.response.RevisionResponse
import com.altatix.client.response.SneakChapter
import com.altatix.client.response.SneakChecks
import com.altatix.client.response.SneakFile
import com.altatix.client.response.SneakResponse
import com.altatix.client.response.SneakStory
import com.altatix.client.response.SneakTag
import com.altatix.client.response.SneakTesting
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

private val diff = ReviewDiffResponse(
  base = "a\n\nc\n", head = "a\nb\nc\n",
  edits = listOf(DiffEdit(2, 1, 2, 1)), functions = listOf(DiffFunction("f", 1, 3, 1, 3)),
)
private val file = PresentationFile("src/a.kt", status = "modified", added = 1, removed = 0, diff = diff)
private val chapter = SneakChapter("Chapter", "Why", files = listOf(SneakFile("src/a.kt")), tags = listOf(SneakTag("t", "w")))
private val sneak = SneakResponse(listOf(SneakStory("Story", listOf(chapter), SneakChecks())), testing = SneakTesting())

/** A bundle that passes the check, for the tests to change one thing at a time. */
val goodBundle = PresentationBundle(
  1, "A change", "repo", "2026-01-01T00:00:00Z", 3,
  RevisionResponse("main", "1a2b3c4"), RevisionResponse("topic"), listOf(file), sneak,
)

class BundleCheckTest {

  /** Asserts that [bundle] gives exactly one reason, and that it holds [part]. */
  private fun only(part: String, bundle: PresentationBundle, limits: BundleLimits = BundleLimits()) {
    val found = BundleCheck.problems(bundle, limits)
    // The list is the message, so a failing count shows every reason found.
    assertEquals(1, found.size, "$found")
    assertContains(found[0], part)
  }

  private fun withFile(file: PresentationFile) = goodBundle.copy(files = listOf(file))

  // Keeps the fixture file's path, status and counts, so only the diff can fail.
  private fun withDiff(diff: ReviewDiffResponse) = withFile(file.copy(diff = diff))

  private fun withChapter(chapter: SneakChapter, checks: SneakChecks = SneakChecks()) =
    goodBundle.copy(sneak = sneak.copy(stories = listOf(SneakStory("Story", listOf(chapter), checks))))

  @Test
  fun `a good bundle has no problems`() {
    assertEquals(emptyList(), BundleCheck.problems(goodBundle))
  }

  @Test
  fun `a good path has none`() {
    assertNull(BundleCheck.path("src/main/a.kt"))
  }

  @Test
  fun `another schema is the one reason even when the rest is bad`() {
    // An empty title and a context of 99 would each fail on their own, yet the schema is the only
    // reason expected.
    only("shape (2) is not one this viewer draws (1 to 1)", goodBundle.copy(schema = 2, title = "", context = 99))
  }

  @Test
  fun `bundle-level faults each give their reason`() {
    only("The title is empty", goodBundle.copy(title = " "))
    only("The repository is named, not located", goodBundle.copy(repository = "me/repo"))
    only("not an instant", goodBundle.copy(createdAt = "2026-01-01T00:00:00"))
    only("between 0 and 20", goodBundle.copy(context = 21))
    only("The base revision has no name", goodBundle.copy(base = RevisionResponse("")))
    // The lowercase "1a2b3c4" passes in goodBundle, so the uppercase "ABCDEF1" is refused as a
    // commit id.
    only("The head revision's commit is not a commit id", goodBundle.copy(head = RevisionResponse("topic", "ABCDEF1")))
  }

  @Test
  fun `a file gives the first reason it fails`() {
    // The status and negative count are faults too, but only the path is reported, prefixed by the
    // path itself.
    only("/a.kt: its path is a place on a disk", withFile(file.copy(path = "/a.kt", status = "Bad", added = -1)))
    only("no lines and no reason why", withFile(file.copy(diff = null)))
    only("both its lines and a reason", withFile(file.copy(omitted = "too big")))
    only("it is at neither revision", withDiff(ReviewDiffResponse()))
    only("it carries review findings", withDiff(diff.copy(notes = listOf("a finding"))))
    only("starts before the first line", withDiff(diff.copy(edits = listOf(DiffEdit(0, 1, 1, 1)))))
    only("runs past the end", withDiff(diff.copy(edits = listOf(DiffEdit(3, 2, 1, 1)))))
    // With zero lines, an edit may start one past the last line, 4 of 3, and still pass.
    assertEquals(emptyList(), BundleCheck.problems(withDiff(diff.copy(edits = listOf(DiffEdit(4, 0, 1, 1))))))
    only("a function in it has a line before the first", withDiff(diff.copy(functions = listOf(DiffFunction("f", 0)))))
  }

  @Test
  fun `limits are counted over the whole bundle`() {
    val bad = file.copy(path = "src/b.kt", diff = null)
    // The second file also lacks a diff and a reason, yet only the count over the limit is
    // expected.
    only("2 files: a page holds at most 1.", goodBundle.copy(files = listOf(file, bad)), BundleLimits(files = 1))
    only("A file is listed twice.", goodBundle.copy(files = listOf(file, file)))
    // The blank line of the base text is not counted: 2 + 3 lines.
    assertEquals(emptyList(), BundleCheck.problems(goodBundle, BundleLimits(lines = 5)))
    // The limit is inclusive: 5 lines pass at 5 and fail at 4.
    only("5 lines of source: a page holds at most 4.", goodBundle, BundleLimits(lines = 4))
    only("1 chapters: a page holds at most 0.", goodBundle, BundleLimits(chapters = 0))
  }

  @Test
  fun `the reading is held to the page's rules`() {
    only("a model's captions", goodBundle.copy(sneak = sneak.copy(captionModel = "m")))
    only("a model's steps", withChapter(chapter, SneakChecks(listOf("Run it"))))
    val named = chapter.copy(files = listOf(SneakFile("../a"), SneakFile("/b")), tests = listOf(SneakFile("C:c")))
    // Three names are bad, but only the first, ../a, is expected in the reason.
    only("not a path in the repository: ../a.", withChapter(named))
    only("longer than 500 characters", withChapter(chapter.copy(tags = listOf(SneakTag("t", "w".repeat(501))))))
  }

  @Test
  fun `the list is capped and paths are shown safely`() {
    val bad = (1..30).map { file.copy(path = "f$it", diff = null) }
    // Thirty failing files give no more than MAX_PROBLEMS reasons.
    assertEquals(BundleCheck.MAX_PROBLEMS, BundleCheck.problems(goodBundle.copy(files = bad)).size)
    val path = "a".repeat(119) + "\u0001" + "b".repeat(10)
    // The shown path keeps its first 120 characters, the control character becoming "?", then "…".
    only("${"a".repeat(119)}?…: its path holds a control character.", withFile(file.copy(path = path)))
  }

  @Test
  fun `path refuses what is not a path in a repository`() {
    // Empty segments, as in "a//b" and "a/", count as stepping out, just as "." and ".." do.
    val reasons = mapOf(
      " " to "has no path",
      "a".repeat(1_001) to "longer than 1000 characters",
      "/a" to "a place on a disk", "~/a" to "a place on a disk", "C:a" to "a place on a disk",
      "a\\b" to "backslashes",
      "../a" to "steps out", "./a" to "steps out", "a//b" to "steps out", "a/" to "steps out",
      "a\tb" to "a control character",
    )
    // orEmpty turns a null result into "", so assertContains fails with the path as its message.
    for ((path, reason) in reasons) assertContains(BundleCheck.path(path).orEmpty(), reason, message = path)
  }
}
