package com.altatix.presentation

import com.altatix.client.Json
import com.altatix.client.response.PresentationBundle
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File

/**
 * The caller's part, run from the README: reads the bundle at args[0], checks it, and writes the
 * page built from the viewer at args[1] to args[2].
 */
fun main(args: Array<String>) {
  require(args.size == 3) { "Give a bundle's JSON, a viewer page and where to write the page" }
  val bundle: PresentationBundle = Json.mapper.readValue(File(args[0]))
  val problems = BundleCheck.problems(bundle)
  // With any problem the reasons are printed and no page is written.
  if (problems.isNotEmpty()) {
    problems.forEach(::println)
    return
  }
  val viewer = File(args[1]).readText()
  // Checked first because render throws when the viewer has no slot.
  if (!PresentationPage.fits(viewer)) {
    println("${args[1]} has no slot for a bundle (${PresentationPage.SLOT}).")
    return
  }
  File(args[2]).writeText(PresentationPage.render(viewer, bundle))
  println("The page is in ${args[2]}.")
}
