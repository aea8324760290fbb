// Stand-in for the host's dialogs: each reports what it was asked to show.
package com.intellij.openapi.ui


object Messages {
  fun showErrorDialog(message: String, title: String) = println("Error dialog \"$title\": $message")
}
