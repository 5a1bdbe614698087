/*
 * Maps the push protocol's action type onto one of four click actions, each tied to the status
 * info reported for the click.
 */
package com.dorvitec.business.func.opa

import com.nip.e.ActStatus
import com.nip.proto.PushProto

// push 点击后的动作
enum class OpaAction(val actStatusInfo: ActStatus.Info?) {
    OPEN_APP(ActStatus.Info.OPEN_APP),
    OPEN_URL(ActStatus.Info.OPEN_URL),
    DEEP_LINK(ActStatus.Info.DEEP_LINK),
    OPEN_MARKET(ActStatus.Info.OPEN_MARKET);

    companion object {
        /**
         * Matches by enum constant name: a type named DEEP_LINK gives DEEP_LINK, while a null type
         * or a name with no match falls back to OPEN_APP.
         */
        fun convert(actionType: PushProto.ActionType?): OpaAction {
            return values().firstOrNull { it.name == actionType?.name } ?: OPEN_APP
        }
    }
}
