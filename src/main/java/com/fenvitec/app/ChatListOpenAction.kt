/*
 * Binds a group to onOpen; each invoke passes that group.
 */
package com.fenvitec.app

internal class ChatListOpenAction(private val onOpen: (Group) -> Unit, private val group: Group) :
  () -> Unit {
  override fun invoke() {
    onOpen(group)
  }
}
