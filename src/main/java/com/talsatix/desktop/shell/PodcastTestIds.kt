package com.talsatix.desktop.shell

/**
 * Testing contract ids for the desktop settings controls.
 */
object PodcastTestIds {
    /**
     * Tests find controls by these exact strings, so changing a value breaks them even if the
     * constant name stays.
     */
    const val NOTIFY_SWITCH = "desktop.notify.switch"
    const val AUTO_SWITCH = "desktop.auto.switch"
    const val AUTO_SHOW_SWITCH = "desktop.auto.show"
    const val LOCAL_ENGINE = "desktop.local.engine"
    const val OPML_EXPORT = "desktop.opml.export"
    const val OPML_NOTICE = "desktop.opml.notice"
    const val OPML_SIGNIN = "desktop.opml.signin"
    const val OPML_IMPORT = "desktop.opml.import"
    /**
     * Separate from OPML_NOTICE so import and export messages can be told apart.
     */
    const val OPML_IMPORT_NOTICE = "desktop.opml.import.notice"
    // The one-time "allow notifications?" offer and its Yes/No buttons.
    const val OFFER = "desktop.notify.offer"
    const val OFFER_YES = "desktop.notify.offer.yes"
    const val OFFER_NO = "desktop.notify.offer.no"
    // Transcription toggle and its model download controls.
    const val TRANSCRIBE_SWITCH = "desktop.transcribe.switch"
    const val MODEL_STATUS = "desktop.transcribe.model.status"
    const val MODEL_DOWNLOAD = "desktop.transcribe.model.download"
    const val MODEL_CANCEL = "desktop.transcribe.model.cancel"
    const val MODEL_REMOVE = "desktop.transcribe.model.remove"
}
