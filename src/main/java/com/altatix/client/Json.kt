package com.altatix.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * The JSON mapper the client reads and writes the server's responses with.
 */
public object Json {
  /** Jackson with the Kotlin module, so data classes and their defaults round-trip. */
  public val mapper: ObjectMapper = jacksonObjectMapper()
}
