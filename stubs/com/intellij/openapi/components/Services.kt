// Stand-in for the host: application services, one instance of each class.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application
import com.intellij.util.application

inline fun <reified T : Any> service(): T = application.getService(T::class.java)

/**
 * Never suspends and gets the service at once, where the host may wait for the service to be
 * created.
 */
suspend inline fun <reified T : Any> Application.serviceAsync(): T = getService(T::class.java)
