package com.talsatix.shared.download

/** The download files to delete: [remove] holds their names without extension. */
class Reconcile(val remove: List<String>)

private val FILE_KEY = Regex("[0-9a-f]{64}")

/**
 * Which names on disk no download owns. Conservative: only names shaped like a download key
 * (64 lowercase hex digits) can go, so a stranger's file in the folder stays.
 */
fun reconcile(onDisk: Set<String>, keep: Set<String>): Reconcile =
    Reconcile(onDisk.filter { FILE_KEY.matches(it) && it !in keep }.sorted())
