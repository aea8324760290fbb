// Stand-in for the host: projects with their user data, and the project manager that opens them.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class Project(val name: String, val basePath: String?) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
}

class ProjectManager {
  val defaultProject = Project("Default", null)
  val openProjects = mutableListOf<Project>()

  /**
   * Reads nothing and never fails or returns null, unlike the host, which loads the project from
   * disk.
   */
  fun loadAndOpenProject(path: Path): Project {
    val project = Project(path.fileName.toString(), path.toString())
    openProjects.add(project)
    println("Project opened: ${project.basePath}")
    return project
  }
}
