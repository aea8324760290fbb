package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager

/** The session of the client that controls this host. */
val Application.controllerSession: ClientAppSession
  get() = getService(ClientSessionsManager::class.java).getAppSessions().first { it.isController }
