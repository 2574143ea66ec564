/*
 * Exception carrying a machine-readable failure code alongside its human-readable message.
 */
package ru.evrerex.familyvpn

class ApiFailure(val code: String, override val message: String) : Exception(message)
