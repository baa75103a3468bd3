package com.talsatix.desktop.record.ui

/** The terms page, linked at its personal-recording section. */
const val TERMS_URL: String = "https://radio-app.example/terms#sec-personal-recording"
