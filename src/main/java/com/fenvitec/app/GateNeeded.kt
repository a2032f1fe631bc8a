package com.fenvitec.app

/** Asks the backend whether the profile gate has to be shown. */
internal suspend fun gateNeeded(): Boolean = Api.profileGateNeeded()
