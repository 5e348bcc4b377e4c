package com.altatix.presentation

import com.altatix.client.Json
import com.altatix.client.response.PresentationBundle

/**
 * Builds a presentation page from a bundle and a viewer.
 */
public object PresentationPage {

  /** The token a viewer carries where the bundle is injected. */
  public const val SLOT: String = "__WTFCODE_PRESENTATION__"

  /** Whether a viewer carries the injection point, so an asset can be checked before use. */
  public fun fits(viewer: String): Boolean = SLOT in viewer

  /**
   * Embeds [bundle] as escaped JSON into [viewer] in place of [SLOT] and returns the finished page.
   */
  public fun render(viewer: String, bundle: PresentationBundle): String {
    // Only the first occurrence of the slot is replaced; any later copies stay in the page as
    // literal text.
    val at = viewer.indexOf(SLOT)
    require(at >= 0) { "The viewer has no slot for a bundle" }
    // The JSON is escaped by embed before insertion, so a value containing "</script>" cannot
    // close the surrounding script block.
    val json = Json.mapper.writeValueAsString(bundle)
    return viewer.substring(0, at) + embed(json) + viewer.substring(at + SLOT.length)
  }

  /**
   * Escapes the characters that can close the script block or the string around it.
   *
   * `<`, `>` and `&` become unicode escapes so that markup such as `</script>` cannot end
   * the block early; U+2028 and U+2029 are escaped because they break JavaScript strings.
   */
  public fun embed(json: String): String {
    // The extra 64 characters leave room for escapes; each escaped character grows from one
    // character to six.
    val escaped = StringBuilder(json.length + 64)
    // The escapes stay valid JSON, so the parsed data is unchanged.
    for (c in json) {
      when (c) {
        '<' -> escaped.append("\\u003c")
        '>' -> escaped.append("\\u003e")
        '&' -> escaped.append("\\u0026")
        '\u2028' -> escaped.append("\\u2028")
        '\u2029' -> escaped.append("\\u2029")
        else -> escaped.append(c)
      }
    }
    return escaped.toString()
  }
}
