/*
 * Defines an IOException that also carries an integer code.
 */
package me.showmax.tv.data

import java.io.IOException

class EmbyException(val code: Int, message: String) : IOException(message)
