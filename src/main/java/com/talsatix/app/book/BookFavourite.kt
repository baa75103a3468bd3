/*
 * Treats a book as a favourite when its id appears in the library's book list. Setting it adds or
 * removes a row built from the page, under LibraryList.BOOK.
 */
package com.talsatix.app.book

import com.talsatix.app.store.LibraryController
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind

/** Favourite books, kept as the library's book list. */
class BookFavourite(private val library: LibraryController) {
    fun isOn(bookId: String): Boolean = library.view.books.any { it.id == bookId }

    fun set(book: BookPage, on: Boolean) =
        library.setListed(LibraryList.BOOK, LibraryRow(book.id, RecordKind.SHOW, book.slug, book.title, book.cover), on)
}

fun bookFavourite(library: LibraryController): BookFavourite = BookFavourite(library)
