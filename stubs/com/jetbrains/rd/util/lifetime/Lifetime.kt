// Stand-in for the host's reactive library: the lifetime that scopes subscriptions; the eternal one never ends.
package com.jetbrains.rd.util.lifetime

class Lifetime private constructor() {
  companion object {
    val eternal = Lifetime()
  }
}
