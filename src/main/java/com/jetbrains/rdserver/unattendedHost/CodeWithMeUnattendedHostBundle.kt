/*
 * Message bundle for this module's localized strings, loaded from
 * messages.CodeWithMeUnattendedHostBundle.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.DynamicBundle

object CodeWithMeUnattendedHostBundle : DynamicBundle("messages.CodeWithMeUnattendedHostBundle")
