/*
 * Exception that carries an HTTP status code and puts that code at the start of its message.
 */
package com.fenvitec.app

class ApiException(val status: Int, msg: String) : Exception("HTTP $status: $msg")
