package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.talsatix.app.ui.MoreRow
import com.talsatix.app.ui.MoreSection
import com.talsatix.app.ui.MoreSheet
import com.talsatix.app.ui.MoreStatus
import com.talsatix.app.ui.MoreTarget
import com.talsatix.app.ui.OcAvatar
import com.talsatix.app.ui.moreOpenCounts
import com.talsatix.app.ui.moreSections
import com.talsatix.app.ui.youInitial
import com.talsatix.desktop.packaging.noticesFile
import com.talsatix.desktop.packaging.openNotices
import com.talsatix.shared.account.resolveAvatar
import com.talsatix.shared.auth.SignedInAccount
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr

/**
 * Desktop overflow sheet ("Menu"), built from the shared MoreRows sections. A "Surf
 * &amp; play" row is prepended to Browse, and when the bundled third-party notices file is
 * available an "OPEN SOURCE · Notices" row is appended to Legal; tapping it opens that file
 * locally. Other paths are handed to the site opener.
 */
@Composable
fun DesktopMore(
    signedIn: Boolean,
    who: SignedInAccount?,
    onDismiss: () -> Unit,
    push: (Screen) -> Unit,
    onTab: ((Tab) -> Unit)? = {},
) {
    val openSite = LocalSiteOpener.current
    val (rows, sections) = remember(signedIn) { moreOpenCounts(signedIn) }
    // Keyed on Unit, so this logs once when the sheet enters composition, with the signedIn and
    // counts from that first pass.
    LaunchedEffect(Unit) {
        UiLog.i("OcMore", "open signedIn=${if (signedIn) 1 else 0} rows=$rows sections=$sections")
    }
    // Keyed only on signedIn, so the notices check runs once per sign-in state and a file that
    // appears or vanishes later won't change the rows. The tap handler re-checks noticesFile(), so
    // a vanished file makes the Notices row do nothing.
    val sheetSections = remember(signedIn) { desktopMoreSections(signedIn, notices = noticesFile() != null) }
    MoreSheet(
        sections = sheetSections,
        onDismiss = onDismiss,
        onNativeTab = push,
        onTab = onTab,
        onOpenPath = { openSite?.open(it) },
        onOpenLocal = { path ->
            if (path == "oc-local:notices") noticesFile()?.let { openNotices(it) } else openSite?.open(path)
        },
        accountLeading = who?.let { account ->
            {
                // Only built when an account is present; with no account, accountLeading is null.
                OcAvatar(
                    image = resolveAvatar(account.image, "https://site.example"),
                    initial = youInitial(account.displayName, account.username),
                    size = 32.dp,
                )
            }
        },
    )
}

/** Adds the Surf row to Browse and, when [notices] is true, the open-source Notices row
 * to Legal. Pure. */
internal fun desktopMoreSections(
    signedIn: Boolean,
    notices: Boolean,
): List<Pair<MoreSection, List<MoreRow>>> = moreSections(signedIn)
    .surfFirst()
    .map { (section, sectionRows) ->
        if (section == MoreSection.LEGAL && notices)
            // `to` binds looser than `+`, so the Notices row is appended after Legal's own rows.
            // Its path must match the literal tested in onOpenLocal. Without a LEGAL section, no
            // row is added.
            section to sectionRows + MoreRow(
                key = "notices",
                label = OcStr.desktop_app_open_source_notices,
                target = MoreTarget.Page("oc-local:notices"),
                status = MoreStatus.NATIVE,
                section = MoreSection.LEGAL,
            )
        else section to sectionRows
    }

private fun List<Pair<MoreSection, List<MoreRow>>>.surfFirst(): List<Pair<MoreSection, List<MoreRow>>> =
    map { (section, sectionRows) ->
        if (section == MoreSection.BROWSE)
            // The Surf row goes before Browse's own rows. Without a BROWSE section, it is dropped.
            section to listOf(
                MoreRow(
                    key = "surf",
                    label = OcStr.home_surf_play,
                    target = MoreTarget.Native(Screen.Surf),
                    status = MoreStatus.NATIVE,
                    section = MoreSection.BROWSE,
                ),
            ) + sectionRows
        else section to sectionRows
    }
