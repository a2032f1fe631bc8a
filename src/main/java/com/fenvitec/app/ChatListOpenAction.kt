package com.fenvitec.app

/**
 * Binds one group to onOpen, giving a no-argument action.
 */
internal class ChatListOpenAction(private val onOpen: Function1<Group, Unit>, private val group: Group) :
  Function0<Unit> {
  override fun invoke() {
    onOpen(group)
  }
}
