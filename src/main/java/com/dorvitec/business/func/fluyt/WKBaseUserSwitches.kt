package com.dorvitec.business.func.fluyt

/** The user's switches of the framework's materials (FluytManager.userSwitches). */
class WKBaseUserSwitches
