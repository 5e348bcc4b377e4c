/*
 * Tests PresentationPage: render puts the bundle's JSON into a viewer page's slot, and embed
 * escapes that JSON for a script.
 */
package com.altatix.presentation

import com.altatix.client.Json
import com.altatix.client.response.PresentationBundle
import com.fasterxml.jackson.module.kotlin.readValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PresentationPageTest {

  @Test
  fun `render embeds the bundle in the first slot only`() {
    val slot = PresentationPage.SLOT
    val bundle = goodBundle.copy(title = "</script><b>")
    // The slot is in the page twice; only the first is replaced.
    val page = PresentationPage.render("<script>b = $slot;</script>$slot", bundle)
    assertTrue(page.endsWith(";</script>$slot"))
    val json = page.removePrefix("<script>b = ").removeSuffix(";</script>$slot")
    // Stripping the wrapper must leave JSON that reads back to the same bundle.
    assertEquals(bundle, Json.mapper.readValue<PresentationBundle>(json))
    assertFalse("</script><b>" in page)
    assertFailsWith<IllegalArgumentException> { PresentationPage.render("<p></p>", bundle) }
    assertTrue(PresentationPage.fits(slot))
    assertFalse(PresentationPage.fits("<p></p>"))
  }

  @Test
  fun `embed escapes what can end the script and nothing else`() {
    assertEquals("\\u003c/a\\u003e \\u0026 \\u2028\\u2029 é\"\\n", PresentationPage.embed("</a> & \u2028\u2029 é\"\\n"))
  }
}
