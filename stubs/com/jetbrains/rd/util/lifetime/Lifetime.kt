// Stand-in for the host's reactive library: the lifetime that scopes subscriptions; the eternal one never ends,
// a nested one ends when terminated or with its parent.
package com.jetbrains.rd.util.lifetime

class Lifetime internal constructor(private val parent: Lifetime?) {
  internal var terminated = false
  val isAlive: Boolean get() = !terminated && parent?.isAlive != false

  companion object {
    val eternal = Lifetime(null)
  }
}

/** Hands out one lifetime nested in [parent] at a time: [next] ends the one it handed out before. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: Lifetime? = null

  fun next(): Lifetime {
    current?.terminated = true
    return Lifetime(parent).also { current = it }
  }
}
