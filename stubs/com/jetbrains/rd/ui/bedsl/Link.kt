// Stand-in for the host's UI model: a link that opens a URL or runs an action.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(text: String, lifetime: Lifetime, url: String? = null, action: (() -> Unit)? = null): BeLink = BeLink(text, url, action)
