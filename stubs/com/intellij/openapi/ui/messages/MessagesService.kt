// Stand-in for the host's message dialogs: each reports what it was asked to show and answers with option 0.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import com.intellij.openapi.components.service
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, message: String, title: String, options: Array<String>, icon: Icon?,
                        doNotAskOption: Any?): Int {
    println("Message dialog \"$title\": $message ${options.toList()}")
    return 0
  }

  companion object {
    fun getInstance(): MessagesService = service()
  }
}
