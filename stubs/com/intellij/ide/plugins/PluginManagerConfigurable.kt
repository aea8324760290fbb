// Stand-in for the host: the plugins page of the settings.
package com.intellij.ide.plugins

class PluginManagerConfigurable {
  fun disposeUIResources() {}
  override fun toString() = "Plugins"
}
