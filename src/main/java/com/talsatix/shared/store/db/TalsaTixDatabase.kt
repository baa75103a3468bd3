package com.talsatix.shared.store.db

import app.cash.sqldelight.db.SqlDriver

/**
 * The local store's database, written by hand in the shape SQLDelight generates (its generator
 * does not run under Maven). Every table keys its rows by `account` (an AccountId value) except
 * the device-wide `rb_station`. [Schema] creates the tables and migrates by SQLite user_version.
 */
class TalsaTixDatabase(driver: SqlDriver) : SqlDatabase(driver) {

    object Schema : Tables(
        listOf(
            """CREATE TABLE setting (
              account TEXT NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL,
              updated_at_ms INTEGER NOT NULL, PRIMARY KEY (account, key))""",
            """CREATE TABLE library_row (
              account TEXT NOT NULL, list TEXT NOT NULL, id TEXT NOT NULL, kind TEXT NOT NULL,
              slug TEXT, title TEXT, artwork TEXT, added_at_ms INTEGER NOT NULL, PRIMARY KEY (account, list, id))""",
            """CREATE TABLE download (
              account TEXT NOT NULL, item_id TEXT NOT NULL, item TEXT NOT NULL, state TEXT NOT NULL,
              failure TEXT NOT NULL, bytes_done INTEGER NOT NULL, bytes_total INTEGER,
              added_at_ms INTEGER NOT NULL, origin TEXT NOT NULL, parent_id TEXT,
              PRIMARY KEY (account, item_id))""",
            "CREATE INDEX download_item ON download (item_id)",
            """CREATE TABLE auto_seen (
              account TEXT NOT NULL, podcast_id TEXT NOT NULL, episode_id TEXT NOT NULL,
              at_ms INTEGER NOT NULL, PRIMARY KEY (account, episode_id))""",
            """CREATE TABLE play (
              play_id TEXT NOT NULL PRIMARY KEY, account TEXT NOT NULL, item_id TEXT NOT NULL,
              item TEXT NOT NULL, started_at_ms INTEGER NOT NULL)""",
            "CREATE INDEX play_account ON play (account, started_at_ms)",
            """CREATE TABLE position (
              account TEXT NOT NULL, kind TEXT NOT NULL, id TEXT NOT NULL,
              position_ms INTEGER NOT NULL, duration_ms INTEGER, completed INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL, PRIMARY KEY (account, kind, id))""",
            """CREATE TABLE source_feed (
              account TEXT NOT NULL, feed_url TEXT NOT NULL, podcast_id TEXT NOT NULL,
              next_due_at_ms INTEGER NOT NULL, PRIMARY KEY (account, feed_url))""",
            """CREATE TABLE rb_station (
              uuid TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, url TEXT NOT NULL,
              favicon TEXT, country_code TEXT, tags TEXT, at_ms INTEGER NOT NULL)""",
            // Saved episodes and bookmarks (an item at a position, with a note).
            """CREATE TABLE saved (
              account TEXT NOT NULL, kind TEXT NOT NULL, id TEXT NOT NULL, item TEXT NOT NULL,
              note TEXT, position_ms INTEGER, added_at_ms INTEGER NOT NULL, PRIMARY KEY (account, kind, id))""",
            // Local changes the server has not yet taken; one row per changed record.
            """CREATE TABLE pending_change (
              account TEXT NOT NULL, entity TEXT NOT NULL, key TEXT NOT NULL,
              at_ms INTEGER NOT NULL, PRIMARY KEY (account, entity, key))""",
        ),
    )
}
