// Stand-in for the host: the application lifetime, which lasts as long as the process.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime

fun Application.getLifetime(): Lifetime = Lifetime.eternal
