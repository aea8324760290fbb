// Stand-in for the host's reactive library: properties, lists and signals that tell their subscribers of changes.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IPropertyView<T> {
  val value: T
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IProperty<T> : IPropertyView<T> {
  fun set(value: T)
}

typealias IOptPropertyView<T> = IPropertyView<T>
typealias IOptProperty<T> = IProperty<T>
typealias OptProperty<T> = Property<T>

/** A value that calls each handler with the current value when advised, then on every change while its lifetime lasts. */
class Property<T>(initial: T) : IProperty<T> {
  private val handlers = mutableListOf<Pair<Lifetime, (T) -> Unit>>()
  override var value: T = initial
    private set

  override fun set(value: T) {
    if (value == this.value) return
    this.value = value
    handlers.removeAll { !it.first.isAlive }
    handlers.toList().forEach { (lifetime, handler) -> if (lifetime.isAlive) handler(value) }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(lifetime to handler)
    handler(value)
  }
}

class Maybe<out T>(val asNullable: T?)

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe(null)
  advise(lifetime) { cur ->
    handler(prev, cur)
    prev = Maybe(cur)
  }
}

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.set(it) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  advise(lifetime) { if (it) action(lifetime) }

class Signal<T> {
  private val handlers = mutableListOf<(T) -> Unit>()
  fun fire(value: T) = handlers.toList().forEach { it(value) }
  /**
   * Ignores the lifetime, so a handler stays subscribed after the lifetime ends, unlike rd's
   * Signal, which drops the handler on termination.
   */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
  }
}

/** A list that tells its subscribers of every element added, replaced or removed, with its index. */
class ViewableList<T> : AbstractMutableList<T>() {
  private val items = ArrayList<T>()
  private val changed = Signal<Int>()

  override val size: Int get() = items.size
  override fun get(index: Int): T = items[index]
  override fun add(index: Int, element: T) = items.add(index, element).also { changed.fire(index) }
  override fun set(index: Int, element: T): T = items.set(index, element).also { changed.fire(index) }
  override fun removeAt(index: Int): T = items.removeAt(index).also { changed.fire(index) }

  /**
   * Tells only of later changes and passes just the index; rd's ViewableList first replays its
   * current elements as additions and passes the kind of change with the value.
   */
  fun advise(lifetime: Lifetime, handler: (Int) -> Unit) = changed.advise(lifetime, handler)
}
