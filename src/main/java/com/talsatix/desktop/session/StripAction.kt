/*
 * Each stripe control and its label. SWITCH_YES and SWITCH_NO show the same strings as SIGN_IN and
 * CANCEL but stay distinct actions.
 */
package com.talsatix.desktop.session

import com.talsatix.ui.strings.OcStr

/** A stripe control and its label. */
enum class StripAction(val label: OcStr) {
    SIGN_IN(OcStr.you_sign_in),
    CANCEL(OcStr.sign_in_cancel),
    COPY_LINK(OcStr.desktop_sign_in_copy_link),
    SIGN_OUT(OcStr.sign_out),
    CONFIRM_SIGN_OUT(OcStr.sign_out_confirm),
    SWITCH_YES(OcStr.you_sign_in),
    SWITCH_NO(OcStr.sign_in_cancel),
}
