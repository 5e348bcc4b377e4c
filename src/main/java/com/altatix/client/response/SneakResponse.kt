package com.altatix.client.response

/**
 * The guided reading of a change: its stories, and the files to skim or skip.
 */
public data class SneakResponse(
  val stories: List<SneakStory> = emptyList(),
  val skim: List<SneakFile> = emptyList(),
  val skip: List<SneakFile> = emptyList(),
  /** The model that wrote the chapters' captions, if one did. */
  val captionModel: String? = null,
  val testing: SneakTesting,
)

/** A story of the reading, told in chapters. */
public data class SneakStory(
  val title: String,
  val chapters: List<SneakChapter> = emptyList(),
  val checks: SneakChecks,
)

/** A chapter: the files and tests to read together, and why. */
public data class SneakChapter(
  val title: String,
  val why: String,
  val files: List<SneakFile> = emptyList(),
  val tests: List<SneakFile> = emptyList(),
  val tags: List<SneakTag> = emptyList(),
  val caption: String? = null,
  val captionAt: String? = null,
)

/** A label on a chapter, with its reason. */
public data class SneakTag(
  val label: String,
  val why: String,
)

/** The steps to check a story's change by hand. */
public data class SneakChecks(
  val steps: List<String> = emptyList(),
)

/** How the change is to be tested: the model that wrote the steps, if one did. */
public data class SneakTesting(
  val stepsModel: String? = null,
)

/** A file the reading names. */
public data class SneakFile(
  val path: String,
)
