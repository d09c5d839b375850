/*
 * Exception carrying an API error code and message alongside the HTTP status.
 */
package com.jallador.core

import java.io.IOException

class ApiException(val code: String, override val message: String, val status: Int) : IOException(message)
