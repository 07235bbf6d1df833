// Replacement for the outside logging library (not served by any registry): the two calls this
// project makes, written to standard error.
package com.maxrave.common.logging

fun d(tag: String, message: String) = System.err.println("D/$tag: $message")

fun wLog(tag: String, message: String, error: Throwable) = System.err.println("W/$tag: $message: $error")
