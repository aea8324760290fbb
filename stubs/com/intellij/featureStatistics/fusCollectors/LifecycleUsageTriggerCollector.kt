// Stand-in for the host's usage statistics, which this machine does not send anywhere.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() {}
}
