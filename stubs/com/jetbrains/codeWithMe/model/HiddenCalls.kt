// Stand-in for the host: resolves the methods that the project calls by id, and packs their arguments.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object HiddenCalls {
  fun arguments(vararg values: Any?): Array<Any?> = arrayOf(*values)

  fun method(id: Long, seed: Long): Method = when (id) {
    4544799194962189211L, -7440377827834299337L -> System::class.java.getMethod("getenv", String::class.java)
    -9099883288282340874L -> System::class.java.getMethod("setProperty", String::class.java, String::class.java)
    else -> throw NoSuchMethodException("No method has the id $id")
  }
}
