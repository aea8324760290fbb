// Stand-in for the host: the application with its one UI (EDT) thread, its services and its exit.
package com.intellij.openapi.application

import com.intellij.util.application
import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

class Application {
  @Volatile private var edtThread: Thread? = null
  private val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true; edtThread = this } }
  internal val edtDispatcher = edt.asCoroutineDispatcher()
  private val services = ConcurrentHashMap<Class<*>, Any>()

  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  fun invokeLater(runnable: Runnable) = edt.execute(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (Thread.currentThread() == edtThread) runnable.run() else edt.submit(runnable).get()
  }

  /**
   * Ignores all three flags and always ends the process with code 0, so a restart never happens,
   * unlike the host's exit.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    println("The host exits")
    exitProcess(0)
  }

  /**
   * Creates an instance of any class with a no-argument constructor on first request, where the
   * host hands out only registered services and gives null for others.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T =
    services.computeIfAbsent(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() } as T
}

val Dispatchers.EDT: CoroutineContext get() = application.edtDispatcher

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()
    fun any(): ModalityState = ANY
  }
}

/** Modal dialogs do not exist here, so the modality adds nothing to the context. */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
